package com.rentarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.MirrorApi;

/**
 * Starts the app in its host, Robolectric: `mvn -B -q test -Dtest=Start`. The mirror API stand-in
 * is saved as the last working mirror; the launcher probes, and what it opens is followed. Prints
 * what a user sees and saves the last screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (MirrorApi api = new MirrorApi()) {
            Launcher.prefs().edit().putString("last", api.origin).commit();
            System.out.println("Mirror API stand-in: " + api.origin);
            Activity shown = Launcher.start().get();
            Activity launcher = shown;
            Launcher.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null
                || !(Launcher.content(launcher) instanceof SplashView));
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) {
                System.out.println("Error screen: " + ((TextView) Launcher.part(launcher, 1)).getText());
            } else {
                shown = Robolectric.buildActivity(WebActivity.class, next).setup().get();
                System.out.println("WebActivity loads: "
                    + shadowOf((WebView) Launcher.content(shown)).getLastLoadedUrl());
            }
            View screen = shown.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
