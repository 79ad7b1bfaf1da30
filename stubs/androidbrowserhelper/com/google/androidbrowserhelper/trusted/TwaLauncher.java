/*
 * Stand-in for android-browser-helper's TwaLauncher, which the registry serves only at a version
 * that the app can't compile against. Written from the app's callers: it holds only the
 * FallbackStrategy that LauncherActivity hands the launch to when no browser offers a Trusted Web
 * Activity.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {

    /** Opens the builder's URL some other way; runs completionCallback, if any, when done. */
    public interface FallbackStrategy {
        void launch(Context context, TrustedWebActivityIntentBuilder builder,
                    String providerPackage, Runnable completionCallback);
    }
}
