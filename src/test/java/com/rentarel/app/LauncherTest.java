/*
 * Robolectric tests that start the launcher from the package's MAIN intent and idle the main
 * looper until it starts an activity or swaps its screen. Before each start, the "mirrors"
 * preferences are seeded with a local MirrorApi server's address under "last". The tests check the
 * splash drawing and its minimum time, the WebActivity route with its URL, the error screen and
 * retry button, a result held while paused, the Trusted Web Activity intent, and crash capture.
 * Preference keys "last", "list" and "crash" are the state shared between a test and the launcher.
 */
package com.rentarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.Browser;
import stubs.MirrorApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    private static String launchUrl(MirrorApi api) {
        return api.origin + "/?app=android&v=1.0&site=https%3A%2F%2Fmirror-site.example";
    }

    @Test
    public void splashThenMirrorOpensInWebActivity() throws Exception {
        try (MirrorApi api = new MirrorApi()) {
            // commit() writes synchronously, so the address is stored before the launcher reads
            // it.
            Launcher.prefs().edit().putString("last", api.origin).commit();
            // Taken before the launcher exists, so the 1100 ms check measures the whole splash
            // time on the looper clock that idleFor advances.
            long shown = SystemClock.uptimeMillis();
            Activity launcher = Launcher.start().get();
            // Lets posted work run so the splash has a size before it is drawn into a bitmap.
            shadowOf(Looper.getMainLooper()).idle();

            View splash = Launcher.content(launcher);
            assertTrue(splash instanceof SplashView);
            Bitmap frame = Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888);
            splash.draw(new Canvas(frame));
            Bitmap logo = BitmapFactory.decodeResource(launcher.getResources(), R.drawable.splash_logo);
            // The corner must be the background colour and the centre a logo pixel, so draw()
            // paints both the background and the centred logo.
            assertEquals(launcher.getColor(R.color.bg), frame.getPixel(1, 1));
            assertEquals(logo.getPixel(2, 2), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

            ShadowActivity shadow = shadowOf(launcher);
            Launcher.idleUntil(() -> shadow.peekNextStartedActivity() != null);
            // Even though the server answers at once, the WebActivity intent may not come before
            // 1100 ms have passed.
            assertTrue(SystemClock.uptimeMillis() - shown >= 1100);
            Intent web = shadow.getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(launchUrl(api), web.getDataString());
            // After handing off, the launcher finishes and saves the answering origin both as
            // "last" and as the whole "list", since the server answers with its own address.
            assertTrue(launcher.isFinishing());
            assertEquals(api.origin, Launcher.prefs().getString("last", null));
            assertEquals(api.origin, Launcher.prefs().getString("list", null));

            // Builds the started activity from the captured intent, to check that it loads the
            // same URL with JavaScript on.
            Activity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            WebView view = (WebView) Launcher.content(page);
            assertEquals(launchUrl(api), shadowOf(view).getLastLoadedUrl());
            assertTrue(view.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void noMirrorShowsErrorAndRetryProbesAgain() throws Exception {
        // Closing the server leaves an address whose port refuses connections, so the probe fails
        // and the error screen comes up.
        MirrorApi gone = new MirrorApi();
        gone.close();
        Launcher.prefs().edit().putString("last", gone.origin).commit();
        Activity launcher = Launcher.start().get();
        // The error screen is a LinearLayout; part 1 is the message text inside the scroller.
        Launcher.idleUntil(() -> Launcher.content(launcher) instanceof android.widget.LinearLayout);
        assertTrue(((TextView) Launcher.part(launcher, 1)).getText().toString().startsWith("Нет связи"));

        try (MirrorApi api = new MirrorApi()) {
            // A working server is saved before the click, so the retry's probe reads the new
            // "last".
            Launcher.prefs().edit().putString("last", api.origin).commit();
            Button retry = (Button) Launcher.part(launcher, 2);
            assertTrue(retry.isEnabled());
            retry.performClick();
            // While the probe runs, the button stays disabled and shows the checking label.
            assertFalse(retry.isEnabled());
            assertEquals("Проверяем…", retry.getText().toString());
            ShadowActivity shadow = shadowOf(launcher);
            Launcher.idleUntil(() -> shadow.peekNextStartedActivity() != null);
            assertEquals(launchUrl(api), shadow.getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void resultWhilePausedWaitsForResumeAndRunsOnce() throws Exception {
        // A first saved mirror that takes connections and never answers holds the result back
        // for TIMEOUT_MS, so the launcher is paused before it lands.
        try (MirrorApi api = new MirrorApi();
             ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // "list" holds the silent socket under https, which accepts the connection but never
            // completes a handshake.
            Launcher.prefs().edit().putString("last", api.origin)
                .putString("list", "https://127.0.0.1:" + silent.getLocalPort()).commit();
            ActivityController<? extends Activity> controller = Launcher.start();
            // Paused right after start, before any probe result can arrive.
            controller.pause();
            ShadowActivity shadow = shadowOf(controller.get());
            // "list" becoming the working origin shows the probe has finished in the background.
            Launcher.idleUntil(() -> api.origin.equals(Launcher.prefs().getString("list", null)));
            Thread.sleep(200);
            // Three seconds of looper time with no started activity shows that the result is held
            // while paused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadow.peekNextStartedActivity());

            controller.resume();
            Launcher.idleUntil(() -> shadow.peekNextStartedActivity() != null);
            assertEquals(launchUrl(api), shadow.getNextStartedActivity().getDataString());
            // A second pause and resume must not start anything, so the held result is delivered
            // once.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadow.peekNextStartedActivity());
        }
    }

    @Test
    public void browserWithCustomTabsGetsTrustedWebActivity() throws Exception {
        // Registers a browser with a Custom Tabs service before the start, so the launcher takes
        // the Trusted Web Activity route instead of WebActivity.
        Browser.install(RuntimeEnvironment.getApplication());
        try (MirrorApi api = new MirrorApi()) {
            Launcher.prefs().edit().putString("last", api.origin).commit();
            Activity launcher = Launcher.start().get();
            ShadowActivity shadow = shadowOf(launcher);
            Launcher.idleUntil(() -> shadow.peekNextStartedActivity() != null);
            Intent twa = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, twa.getAction());
            assertEquals(Browser.PACKAGE, twa.getPackage());
            assertEquals(launchUrl(api), twa.getDataString());
            // The TWA flag and a session binder show the intent came from a bound session, not
            // from the fallback.
            assertTrue(twa.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
            assertNotNull(twa.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
            assertTrue(launcher.isFinishing());
            // Only one activity is started.
            assertNull(shadow.getNextStartedActivity());
        }
    }

    @Test
    public void crashIsSavedHandedOnAndShownOnNextStart() throws Exception {
        // The default handler is process-wide, so it is restored in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // The hook is installed once a process; earlier tests in this sandbox may have set it.
        Field hook = MidasLauncherActivity.class.getDeclaredField("crashHook");
        hook.setAccessible(true);
        hook.set(null, false);
        try {
            // This start installs the hook over the recording handler set above.
            Launcher.start();
            Throwable crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The hook passes the crash on exactly once to the handler it replaced.
            assertEquals(Collections.singletonList(crash), handedOn);
            String stack = Launcher.prefs().getString("crash", null);
            // The saved text is the stack trace, which starts with the throwable's toString().
            assertTrue(stack.startsWith("java.lang.IllegalStateException: boom"));

            // The next start shows the saved trace as the error message and deletes the key.
            Activity next = Launcher.start().get();
            assertEquals(stack, ((TextView) Launcher.part(next, 1)).getText().toString());
            assertFalse(Launcher.prefs().contains("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
