/*
 * Opens web pages for the native SDK in a browser Custom Tab and keeps string values in encrypted
 * shared preferences. init stores the application context that every other method relies on, then
 * binds to the Custom Tabs service of a browser picked by getPackageNameToUse. The binding
 * completes later in mConnection, which warms up the client and creates mCustomTabsSession with
 * mCallback. PrewarmURL needs that session and builds mCustomTabsIntent, and LaunchURL uses that
 * intent only while mPrewarmed is true; otherwise it falls back to a plain VIEW intent. When the
 * tab is hidden before LoginCompleted has been called, mCallback reports a cancellation through
 * the native auth method.
 */
package com.evrivel.mobile.eossdk;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.ArrayList;
import java.util.List;

public class EOSSDK {

    // Log tags
    private final static String LOG_TAG = "EOSSDK";

    // Chrome package name
    static final String STABLE_PACKAGE = "com.android.chrome";

    // Package name for testing development version of chrome
    static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";

    // Custom Tabs action for services
    static private final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    // Error constants
    static private final int ERR_NO_ERROR = 0;
    /**
     * Non-zero codes that PrewarmURL and LaunchURL return to the caller; ERR_NO_ERROR (0) means
     * the request was handed off.
     */
    static private final int ERR_NONVALID_URL = 1;
    static private final int ERR_RESOLVEACTIVITY_NULL = 2;
    static private final int ERR_ACTIVITYNOTFOUND_EXCEPTION = 3;
    static private final int ERR_GENERIC_EXCEPTION = 4;

    // Settings files
    static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";

    // Application context
    static Context ApplicationContext = null;

    // Custom tab service objects
    static CustomTabsClient mCustomTabsClient = null;
    /**
     * Stays null until the service connects and both warmup and newSession succeed; PrewarmURL
     * checks it before doing anything.
     */
    static CustomTabsSession mCustomTabsSession = null;

    // Used to track whether we prewarmed
    static boolean mPrewarmed = false;

    // Used to track if the login has completed, so hiding the tab is not reported as a cancellation
    static boolean mLoginCompleted = false;

    // Used to launch custom tab
    static CustomTabsIntent mCustomTabsIntent = null;

    // The package name to use to bind to the chrome custom tabs service
    private static String sPackageNameToUse;

    /**
     * Attached to the session in onCustomTabsServiceConnected, so it only receives events for tabs
     * opened through mCustomTabsIntent.
     */
    static CustomTabsCallback mCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            super.onNavigationEvent(navigationEvent, extras);

            switch (navigationEvent) {
                case NAVIGATION_STARTED:
                    // Each new navigation clears the flag, so a LoginCompleted from an earlier
                    // login cannot hide the cancellation of a later one.
                    mLoginCompleted = false;
                    Log.d(LOG_TAG, "Custom Tab: Navigation started");
                    break;

                case NAVIGATION_FINISHED:
                    Log.d(LOG_TAG, "Custom Tab: Navigation finished");
                    break;

                case NAVIGATION_FAILED:
                    Log.d(LOG_TAG, "Custom Tab: Navigation failed");
                    break;

                case NAVIGATION_ABORTED:
                    Log.d(LOG_TAG, "Custom Tab: Navigation aborted");
                    break;

                case TAB_SHOWN:
                    Log.d(LOG_TAG, "Custom Tab: Tab shown");
                    break;

                case TAB_HIDDEN:
                    // EOSAuthHandlerActivity calls LoginCompleted before the tab closes, so only a
                    // tab closed without that redirect is sent to native code as a cancellation.
                    if (!mLoginCompleted) {
                        auth("auth?error=cancelled");
                    }

                    Log.d(LOG_TAG, "Custom Tab: Tab hidden");
                    break;

                default:
                    Log.d(LOG_TAG, "Custom Tab: Unknown event");
                    break;
            }
        }

        @Override
        public void extraCallback(
                String callbackName,
                Bundle args
        ) {
            super.extraCallback(callbackName, args);

            Log.d(LOG_TAG, "Custom Tab: extra callback called - " + callbackName);
        }
    };

    /**
     * Must run before any other method here, because all of them read ApplicationContext; the
     * session is still null right after this returns.
     */
    public static void init(Context applicationContext) {
        ApplicationContext = applicationContext;

        initCustomTabClient();
    }

    public static native void auth(String data);

    public static void LoginCompleted() {
        mLoginCompleted = true;
    }

    // Provide the OS version
    public static String GetOSVersion() {
        // Returns the user-visible release string, not the API level number.
        return Build.VERSION.RELEASE;
    }

    // Recalls key values from secure preferences. Returns the key value if successful, else empty
    public static String Keychain_ReadValue(String KeyName) {
        // An empty string is returned both for a missing key and for any failure, so callers
        // cannot tell the two apart.
        String KeyValue = "";

        try {
            // Opens the encrypted file on every call; the master key is created on first use. Keys
            // are encrypted with AES256-SIV, which is deterministic, so the same name always maps
            // to the same stored entry.
            SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(
                    KEYCHAIN_PREFS_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    ApplicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            KeyValue = sharedPrefs.getString(KeyName, "");
        } catch (Exception e) {
            Log.d(LOG_TAG, "[JAVA} Keychain_ReadValue: Failed with exception " + e.getMessage());
        }

        return KeyValue;
    }

    // Stores key value pairs into secure preferences. Returns true if successful, else false
    public static boolean Keychain_WriteValue(String KeyName, String KeyValue) {
        boolean bSuccess = false;

        try {
            SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(
                    KEYCHAIN_PREFS_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    ApplicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // commit writes synchronously and returns whether the value was persisted; an
            // exception leaves bSuccess false.
            bSuccess = sharedPrefs.edit().putString(KeyName, KeyValue).commit();

        } catch (Exception e) {
            Log.d(LOG_TAG, "[JAVA} Keychain_WriteValue: Failed with exception " + e.getMessage());
        }

        return bSuccess;
    }

    // Binds the service to our custom tabs client service
    static void initCustomTabClient() {
        String packageName = getPackageNameToUse();

        if (packageName == null) {
            Log.d(LOG_TAG, "No package found for binding custom tab service");
            return;
        }

        // A true result only means the bind started; the client arrives later in
        // onCustomTabsServiceConnected.
        boolean bSuccessfulBind = CustomTabsClient.bindCustomTabsService(ApplicationContext, packageName, mConnection);
        if (bSuccessfulBind) {
            Log.d(LOG_TAG, "Custom tab bind successful");
        } else {
            Log.d(LOG_TAG, "Custom tab bind fail");
        }
    }

    // Called when the service is connected.
    static CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // Pre-warming
            mCustomTabsClient = client;
            // If warmup fails, mCustomTabsSession stays null and every later PrewarmURL returns
            // ERR_GENERIC_EXCEPTION.
            boolean bWarmup = mCustomTabsClient.warmup(0L); // 0 means default behavior

            if (bWarmup == false) {
                Log.e(LOG_TAG, "Custom Tab Client warmup failed");
                return;
            }

            Log.d(LOG_TAG, "Custom Tab Client warmup successful");

            mCustomTabsSession = mCustomTabsClient.newSession(mCallback);
            if (mCustomTabsSession == null) {
                Log.e(LOG_TAG, "Custom Tab Session failed");
                return;
            }

            Log.d(LOG_TAG, "Custom Tab Session successful");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "Custom Tab service disconnected");
            // With the session gone and mPrewarmed false, PrewarmURL returns an error and
            // LaunchURL uses the plain browser intent.
            mCustomTabsClient = null;
            mCustomTabsSession = null;
            mCustomTabsIntent = null;
            mPrewarmed = false;
        }
    };

    static String getPackageNameToUse() {
        // Only a non-null result is cached; when no browser supports Custom Tabs, every call
        // repeats the scan.
        if (sPackageNameToUse != null) return sPackageNameToUse;

        // Get default VIEW intent handler.
        PackageManager pm = ApplicationContext.getPackageManager();
        // A bare http URI with an empty host matches any installed browser without naming a real
        // site.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
        // and service calls.
        if (packagesSupportingCustomTabs.isEmpty()) {
            sPackageNameToUse = null;
        } else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
            sPackageNameToUse = STABLE_PACKAGE;
        } else if (packagesSupportingCustomTabs.contains(LOCAL_PACKAGE)) {
            sPackageNameToUse = LOCAL_PACKAGE;
        } else {
            sPackageNameToUse = packagesSupportingCustomTabs.get(0);
        }

        return sPackageNameToUse;
    }

    // Prewarm the URL, allowing it to load seemingly instantly
    public static int PrewarmURL(String URL) {
        // Happens before the service has connected or after a disconnect.
        if (mCustomTabsSession == null) {
            return ERR_GENERIC_EXCEPTION;
        }

        Uri uri = Uri.parse(URL);

        // mayLaunchUrl only hints that the browser should preload; its result decides which branch
        // LaunchURL takes.
        mPrewarmed = mCustomTabsSession.mayLaunchUrl(uri, null, null);

        // Configure custom tab
        mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(Color.parseColor("#272727"))
                .setShowTitle(true)
                .build();
        // NEW_TASK is required because the tab is started from the application context, not from
        // an activity.
        mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tells the browser which app opened the tab, using the android-app scheme with this
        // package name.
        mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + ApplicationContext.getPackageName()));

        // The intent is built even when mayLaunchUrl returned false, but LaunchURL ignores it in
        // that case.
        return mPrewarmed ? ERR_NO_ERROR : ERR_GENERIC_EXCEPTION;
    }

    // Open the URL, mPrewarmed has already loaded the URL beforehand. So it looks instantaneous
    public static int LaunchURL(String URL) {
        if (!URL.startsWith("https://")) {
            return ERR_NONVALID_URL;
        }

        try {
            if (mPrewarmed) {
                // Uses the intent configured in PrewarmURL; the URL opened here need not be the
                // one that was prewarmed.
                mCustomTabsIntent.launchUrl(ApplicationContext, Uri.parse(URL));
            } else {
                Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                // NO_HISTORY keeps the browser page out of the back stack once the user leaves it.
                BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BrowserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is required for startActivity from a non-activity context.
                BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                PackageManager pm = ApplicationContext.getPackageManager();
                // resolveActivity returns null when no installed app handles the URL, giving
                // ERR_RESOLVEACTIVITY_NULL (2).
                ComponentName componentName = BrowserIntent.resolveActivity(pm);
                if (componentName == null) {
                    Log.e(LOG_TAG, "No activity found for intent");
                    return ERR_RESOLVEACTIVITY_NULL;
                }

                // Check to see if the matching activity belongs to the system's
                // forwarding activity. If it is, then there's no matching activity in the
                // current profile.
                String className = componentName.getClassName();
                if (className.endsWith("ForwardIntentToParent")) {
                    // Android user IDs come from the UID divided by 100000; for example, UID
                    // 1010123 gives user 10.
                    int userId = android.os.Process.myUid() / 100000;
                    Log.e(LOG_TAG, "No matching activity found in current profile " + userId);
                    return ERR_ACTIVITYNOTFOUND_EXCEPTION;
                }

                ApplicationContext.startActivity(BrowserIntent);
            }
        } catch (ActivityNotFoundException e) {
            // Either branch can throw this, and it maps to 3; any other exception maps to 4.
            return ERR_ACTIVITYNOTFOUND_EXCEPTION;
        } catch (Exception e) {
            return ERR_GENERIC_EXCEPTION;
        }

        // Zero only means the activity start was requested, not that the page has loaded.
        return ERR_NO_ERROR;
    }
}
