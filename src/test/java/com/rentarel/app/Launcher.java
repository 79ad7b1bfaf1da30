package com.rentarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the launcher as Android does and waits on it, for the tests and for Start. */
final class Launcher {

    private Launcher() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mirrors", Context.MODE_PRIVATE);
    }

    /** Builds the activity that the package's MAIN/LAUNCHER intent names, up to resumed and shown. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
            Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup();
    }

    /** Runs the main looper, its clock 100 ms a step, until done holds; fails after about 15 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The view that the activity set as its content. */
    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The error screen's views: 0 the logo, 1 the scroller with the message, 2 the button. */
    static View part(Activity activity, int index) {
        View view = ((ViewGroup) content(activity)).getChildAt(index);
        return index == 1 ? ((ViewGroup) view).getChildAt(0) : view;
    }
}
