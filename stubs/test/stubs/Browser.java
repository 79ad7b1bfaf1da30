/*
 * Stand-in for a browser that offers Trusted Web Activities, a host program that Robolectric
 * doesn't have. install() registers it with Robolectric's package manager under a package of its
 * own: an activity that views http links and this Custom Tabs service, whose binder Robolectric
 * hands back when the app binds to it. It grants the sessions asked of it and nothing more.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

public final class Browser extends CustomTabsService {

    public static final String PACKAGE = "org.example.browser";

    /** Registers the browser and its Custom Tabs service with Robolectric. */
    public static void install(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName view = new ComponentName(PACKAGE, PACKAGE + ".View");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        links.addDataScheme("https");
        pm.addActivityIfNotPresent(view);
        pm.addIntentFilterForActivity(view, links);
        ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).setComponentNameAndServiceForBindService(service,
            Robolectric.setupService(Browser.class).onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean warmup(long flags) {
        return false;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
                                   List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken,
                                                Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation,
                                           Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose,
                                  Bundle extras) {
        return false;
    }
}
