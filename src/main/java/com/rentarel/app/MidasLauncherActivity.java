/*
 * Shows a splash, reads mirror candidates from the private "mirrors" preferences and build
 * constants, and probes them off the main thread with Mirrors.choose. On success it saves the
 * winner as "last" and its answer list as "list", then launches a Trusted Web Activity at the
 * launch URL built from that origin. The launch waits until the splash has been up SPLASH_MS. UI
 * work is gated by resumed and pending, so it runs only while the activity is in the foreground.
 * Failures and crashes saved from an earlier run show a text screen whose retry button runs probe
 * again.
 */
package com.rentarel.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsCallback;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Экран входа приложения. Запускает Trusted Web Activity на найденном зеркале;
 * если TWA недоступна, открывает WebActivity. Если сайт недоступен после всех
 * попыток, показывает ошибку с кнопкой повторной проверки.
 */
public class MidasLauncherActivity extends LauncherActivity {

    /**
     * Minimum splash time. If the probe ends 400 ms after shownAt, left is 700 and the launch
     * waits 700 ms; at 1500 ms left is negative and Math.max makes it 0.
     */
    private static final long SPLASH_MS = 1100;
    /**
     * Static, so the default handler is installed once per process even when the activity is
     * recreated.
     */
    private static boolean crashHook;

    private SharedPreferences prefs;
    private long shownAt;
    /**
     * Set only after a successful probe; until then getLaunchingUrl defers to super.
     */
    private Uri url;
    private boolean resumed;
    /**
     * Holds at most one deferred action; a newer one replaces an older one.
     */
    private Runnable pending;

    @Override
    protected CustomTabsCallback getCustomTabsCallback() {
        return new CustomTabsCallback();
    }

    @Override
    protected void onCreate(Bundle saved) {
        prefs = getSharedPreferences("mirrors", MODE_PRIVATE);
        if (!crashHook) catchCrashes();
        super.onCreate(saved);
        // super.onCreate may already have finished the activity; nothing below should run then.
        if (isFinishing()) return;
        String crash = prefs.getString("crash", null);
        if (crash != null) {
            // A saved crash is shown once, in place of the splash; its button probes as the error
            // screen's does.
            prefs.edit().remove("crash").apply();
            screen(crash);
            return;
        }
        setContentView(new SplashView(this));
        // Uptime rather than wall time, so clock changes don't alter the splash length.
        shownAt = SystemClock.uptimeMillis();
        probe();
    }

    /** Ищет рабочий адрес. При неудаче показывает причину и кнопку повторной попытки. */
    private void probe() {
        // Only catalog entries are filtered by DEBUG for http; the site, last and extra addresses
        // accept http always.
        List<String> cands = Mirrors.candidates(
            prefs.getString("last", null),
            prefs.getString("list", null),
            BuildConfig.SITE, BuildConfig.MIRRORS, BuildConfig.DEBUG);

        new Thread(() -> {
            // choose blocks on network requests, so it runs on this separate thread.
            Mirrors.Result result = Mirrors.choose(cands, Mirrors::fetch, BuildConfig.DEBUG);
            // pick returns an empty list on every failure path, so emptiness means no mirror
            // answered.
            boolean found = !result.origins.isEmpty();

            // A failed probe leaves the earlier "last" and "list" in place for the next attempt.
            if (found) {
                prefs.edit()
                    .putString("last", result.origin)
                    .putString("list", TextUtils.join(",", result.origins))
                    .apply();
            }

            /* Переход откладывается до показа сплэша. Переход, назначенный во
               время стартовой анимации, не должен сократить время отображения. */
            runOnUiThread(() -> whenOnScreen(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!found) {
                    screen("Нет связи с Midas Drop.\n"
                        + "Проверьте интернет и попробуйте ещё раз.");
                    return;
                }
                url = Uri.parse(Mirrors.launchUrl(
                    result.origin, BuildConfig.VERSION_NAME, BuildConfig.SITE));
                // After a retry, or when started from a crash screen where shownAt stays 0, left
                // is usually negative and the launch goes at once.
                long left = shownAt + SPLASH_MS - SystemClock.uptimeMillis();
                // A second whenOnScreen is needed because the activity may pause during the delay.
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> whenOnScreen(() -> launchTwa()), Math.max(0, left));
            }));
        }).start();
    }

    /** Выполняет действие сразу, если экран на переднем плане, иначе откладывает до onResume. */
    private void whenOnScreen(Runnable run) {
        if (resumed) {
            run.run();
        } else {
            pending = run;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Runnable run = pending;
        // Cleared before running, so the action can queue a new one.
        pending = null;
        if (run != null) run.run();
    }

    @Override
    protected void onPause() {
        // Cleared first, so nothing runs through whenOnScreen once pausing starts.
        resumed = false;
        super.onPause();
    }

    private void screen(String message) {
        // Scales dp to pixels; at density 2.0 the 24 dp padding is 48 px.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getResources().getColor(R.color.bg, getTheme()));
        int pad = (int) (24 * d);
        root.setPadding(pad, (int) (48 * d), pad, (int) (48 * d));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        root.addView(logo, new LinearLayout.LayoutParams((int) (96 * d), (int) (96 * d)));

        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(Color.argb(220, 255, 255, 255));
        // Messages over 200 characters get small, start-aligned text, and their scroller takes the
        // remaining height (weight 1, height 0). Shorter ones wrap their content.
        text.setTextSize(message.length() > 200 ? 11 : 16);
        text.setGravity(message.length() > 200 ? Gravity.START : Gravity.CENTER);
        text.setTextIsSelectable(true);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(text);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0,
            message.length() > 200 ? 1 : 0);
        if (message.length() <= 200) textLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        textLayout.topMargin = pad;
        root.addView(scroller, textLayout);

        Button retry = new Button(this);
        retry.setText("Повторить");
        retry.setOnClickListener(v -> {
            // Disabling blocks parallel probes from repeated taps; a failed probe replaces the
            // whole screen, restoring an enabled button.
            retry.setEnabled(false);
            retry.setText("Проверяем…");
            probe();
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = pad;
        root.addView(retry, bp);

        setContentView(root);
    }

    /** Сохраняет стек необработанного исключения в prefs и передаёт его прежнему обработчику. */
    private void catchCrashes() {
        crashHook = true;
        final SharedPreferences p =
            getApplicationContext().getSharedPreferences("mirrors", MODE_PRIVATE);
        final Thread.UncaughtExceptionHandler prev =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // commit writes synchronously, since the process may end right after the handler
            // returns.
            p.edit().putString("crash", sw.toString()).commit();
            // With no earlier handler, the exception goes no further.
            if (prev != null) prev.uncaughtException(th, ex);
        });
    }

    /** Если TWA недоступна, адрес открывается в WebActivity. */
    @Override
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        // The Intent carries the same launch URL that the TWA would have opened.
        return (context, builder, providerPackage, completionCallback) -> {
            context.startActivity(new Intent(context, WebActivity.class)
                .setData(builder.getUri()));
            if (completionCallback != null) completionCallback.run();
        };
    }

    @Override
    protected Uri getLaunchingUrl() {
        return url != null ? url : super.getLaunchingUrl();
    }

    /** Запуск выполняется из probe после заставки. */
    @Override
    protected boolean shouldLaunchImmediately() {
        return false;
    }
}
