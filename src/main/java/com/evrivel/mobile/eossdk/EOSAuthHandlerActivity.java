package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Handles the auth redirect: passes the URI to native code, then brings the app back to the front.
 */
public class EOSAuthHandlerActivity extends Activity {
    static {
        // Loads the library that provides the native auth method before onCreate can call it.
        System.loadLibrary("EOSSDK");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();

        // An intent without data throws here.
        auth(data.toString());

        // Auth is completed; tell the SDK so that hiding the custom tab is not treated as a cancellation.
        EOSSDK.LoginCompleted();

        // Bringing the app forward hides the custom tab, so the completion flag must already be
        // set.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(launchIntent);

        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public native void auth(String data);
}
