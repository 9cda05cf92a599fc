package com.evrivel.mobile.eossdk;

import static example.Example.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import androidx.browser.customtabs.CustomTabsCallback;
import device.AndroidKeyStore;
import device.Browser;
import example.Example;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest {
    private static final String URL = "https://login.example.com/auth";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierTests() throws Exception {
        // The cached package name is private, so it is cleared by reflection. The package-choice
        // test relies on this: it expects LOCAL_PACKAGE before a reset and STABLE_PACKAGE after
        // one.
        Field packageName = EOSSDK.class.getDeclaredField("sPackageNameToUse");
        packageName.setAccessible(true);
        packageName.set(null, null);
        EOSSDK.mCustomTabsSession = null;
        EOSSDK.mPrewarmed = false;
        EOSSDK.mLoginCompleted = false;
        // The keychain test sets ApplicationContext to null, so it is put back for every test.
        EOSSDK.ApplicationContext = app;
        // Cleared so that a cancellation or redirect left by one test is not read by the next.
        System.clearProperty("eossdk.auth");
    }

    private Browser startLogin() throws Exception {
        Browser browser = Browser.install(app, EOSSDK.STABLE_PACKAGE);
        EOSSDK.init(app);
        // Lets the work that init queued run before prewarm, including the Custom Tabs binding
        // that the other test counts.
        idle(0);
        assertEquals(0, EOSSDK.PrewarmURL(URL));
        assertEquals(0, EOSSDK.LaunchURL(URL));
        return browser;
    }

    @Test
    public void initPrewarmAndLaunchOpenTheTabInTheBrowser() throws Exception {
        startLogin();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(URL, tab.getDataString());
        assertEquals(EOSSDK.STABLE_PACKAGE, tab.getPackage());

        // Once the service connection is dropped, the next launch still returns 0 but sends its
        // intent with no package, so it is no longer tied to STABLE_PACKAGE.
        EOSSDK.mConnection.onServiceDisconnected(null);
        assertEquals(0, EOSSDK.LaunchURL(URL));
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void chromeIsChosenFirstAndNoBrowserMeansNoSession() throws Exception {
        EOSSDK.init(app);
        idle(0);
        // With no browser installed, init binds nothing and prewarm returns 4.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(4, EOSSDK.PrewarmURL(URL));

        // With an unrelated browser and LOCAL_PACKAGE installed, LOCAL_PACKAGE is picked. The
        // package manager keeps both after the reset, so adding STABLE_PACKAGE and still getting
        // it shows that it ranks first.
        Browser.install(app, "org.other.browser");
        Browser.install(app, EOSSDK.LOCAL_PACKAGE);
        assertEquals(EOSSDK.LOCAL_PACKAGE, EOSSDK.getPackageNameToUse());
        forgetEarlierTests();
        Browser.install(app, EOSSDK.STABLE_PACKAGE);
        assertEquals(EOSSDK.STABLE_PACKAGE, EOSSDK.getPackageNameToUse());
    }

    @Test
    public void launchWithoutPrewarmUsesTheDefaultHandler() throws Exception {
        // Without init or prewarm, a plain http URL gives 1, and an https URL with no handler
        // installed gives 2; neither starts an activity.
        assertEquals(1, EOSSDK.LaunchURL("http://login.example.com"));
        assertEquals(2, EOSSDK.LaunchURL(URL));
        assertNull(shadowOf(app).getNextStartedActivity());

        // When the only https VIEW handler is this forwarding activity of the android package,
        // LaunchURL returns 3.
        ComponentName forwarder = new ComponentName("android", "com.android.internal.app.ForwardIntentToParent");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(forwarder);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(forwarder, view);
        assertEquals(3, EOSSDK.LaunchURL(URL));

        // Once that package is gone and an ordinary browser handles https, launch returns 0 and
        // sends a plain VIEW intent with no package, which leaves the choice of app to the system.
        shadowOf(app.getPackageManager()).deletePackage("android");
        Browser.install(app, "org.other.browser");
        assertEquals(0, EOSSDK.LaunchURL(URL));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(URL, started.getDataString());
        assertNull(started.getPackage());
    }

    @Test
    public void osVersionIsTheRelease() {
        assertEquals(Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
    }

    @Test
    public void keychainReadsBackWhatWasWritten() {
        AndroidKeyStore.install();
        assertTrue(EOSSDK.Keychain_WriteValue("token", "secret"));
        assertEquals("secret", EOSSDK.Keychain_ReadValue("token"));
        // An unknown key reads back as an empty string, not null.
        assertEquals("", EOSSDK.Keychain_ReadValue("unknown"));

        // With no application context, writes return false and reads give an empty string, even
        // for a key written earlier.
        EOSSDK.ApplicationContext = null;
        assertFalse(EOSSDK.Keychain_WriteValue("token", "other"));
        assertEquals("", EOSSDK.Keychain_ReadValue("token"));
    }

    @Test
    public void hidingTheTabBeforeTheLoginCompletedIsACancellation() throws Exception {
        Browser browser = startLogin();
        // Hiding the tab before LoginCompleted records a cancellation; after LoginCompleted, the
        // same event leaves the property unset.
        browser.send(CustomTabsCallback.TAB_HIDDEN);
        idle(0);
        assertEquals("auth?error=cancelled", System.getProperty("eossdk.auth"));

        System.clearProperty("eossdk.auth");
        EOSSDK.LoginCompleted();
        browser.send(CustomTabsCallback.TAB_HIDDEN);
        idle(0);
        assertNull(System.getProperty("eossdk.auth"));

        // NAVIGATION_STARTED undoes LoginCompleted, so the next hide is a cancellation again.
        browser.send(CustomTabsCallback.NAVIGATION_STARTED);
        browser.send(CustomTabsCallback.TAB_HIDDEN);
        idle(0);
        assertEquals("auth?error=cancelled", System.getProperty("eossdk.auth"));
    }

    @Test
    public void theRedirectGoesToNativeAuthAndBringsTheGameBack() throws Exception {
        Browser browser = startLogin();
        // The game must be registered as the launcher activity for the handler to bring it back.
        // Its own start is then cleared so that the next started activity read is the one the
        // handler starts.
        Example.launch();
        shadowOf(app).clearNextStartedActivities();
        // The scheme comes from a system property; the assert checks that the package manager
        // resolves such a BROWSABLE VIEW intent to EOSAuthHandlerActivity.
        String uri = System.getProperty("eos.redirect.scheme") + "://auth?code=7";
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(EOSAuthHandlerActivity.class.getName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);

        // Creating the handler with the redirect is enough. After the tab hides, eossdk.auth holds
        // the full redirect URI instead of a cancellation, the game activity is started
        // single-top, and the handler finishes.
        Activity handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create().get();
        browser.send(CustomTabsCallback.TAB_HIDDEN);
        idle(0);
        assertEquals(uri, System.getProperty("eossdk.auth"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Example.GameActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(handler.isFinishing());
    }
}
