/*
 * Stand-in for android-browser-helper's LauncherActivity, which the registry serves only at a
 * version without launchTwa(), shouldLaunchImmediately() or getCustomTabsCallback(). Written from
 * the app's callers; androidx.browser does the real work: it finds a browser with a Custom Tabs
 * service, makes the session and builds the Trusted Web Activity intent.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {

    /** Meta-data of the activity's manifest entry that holds the default URL. */
    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    private CustomTabsServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected Uri getLaunchingUrl() {
        try {
            Bundle meta = getPackageManager()
                .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return new CustomTabsCallback();
    }

    /** By default the URL opens in a browser as a plain link. */
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        return (context, builder, providerPackage, completionCallback) -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW, builder.getUri()));
            if (completionCallback != null) completionCallback.run();
        };
    }

    /** Opens getLaunchingUrl() as a Trusted Web Activity, else through the fallback; then finishes. */
    protected void launchTwa() {
        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(getLaunchingUrl());
        String browser = CustomTabsClient.getPackageName(this, null);
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsSession session = client.newSession(getCustomTabsCallback());
                if (session == null) {
                    getFallbackStrategy().launch(LauncherActivity.this, builder, browser,
                        LauncherActivity.this::finish);
                    return;
                }
                builder.build(session).launchTrustedWebActivity(LauncherActivity.this);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };
        if (browser == null || !CustomTabsClient.bindCustomTabsService(this, browser, connection)) {
            connection = null;
            getFallbackStrategy().launch(this, builder, browser, this::finish);
        }
    }

    @Override
    protected void onDestroy() {
        if (connection != null) unbindService(connection);
        super.onDestroy();
    }
}
