// Stand-in for a device's browser app with a Custom Tabs service, installed on the Robolectric device.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class Browser extends CustomTabsService {
    private final List<CustomTabsSessionToken> sessions = new ArrayList<>();

    /** Installs a browser under this package name: its VIEW activity, its service and the binder bindService hands out. */
    public static Browser install(Context context, String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, view);

        ComponentName service = new ComponentName(packageName, Browser.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Browser browser = Robolectric.setupService(Browser.class);
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(bind, service, browser.onBind(bind));
        return browser;
    }

    /** Sends a navigation event to every session, as a tab does. */
    public void send(int navigationEvent) {
        // Events reach callbacks only when the test calls send, and with null extras; in a
        // browser, the tab raises them itself.
        for (CustomTabsSessionToken session : sessions) {
            session.getCallback().onNavigationEvent(navigationEvent, null);
        }
    }

    @Override
    protected boolean warmup(long flags) {
        // Returns true without starting anything, where a browser's warmup loads its engine.
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        return sessions.add(session);
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Only checks that the session is known and loads nothing ahead, unlike a browser, which
        // may start loading the URL.
        return sessions.contains(session);
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
