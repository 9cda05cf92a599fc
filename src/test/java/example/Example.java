package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.symebex.voice.BMGVoiceAndroid;
import device.AndroidKeyStore;
import device.Browser;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The game's part, run under Robolectric: loads libEOSSDK, has a launcher activity, calls every entry point
 * with the inputs given as system properties and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static {
        // Runs once, the first time Example is initialized, and that includes a static call to
        // idle or launch from another test class.
        System.loadLibrary("EOSSDK");
    }

    /** The game's launcher activity, which the login redirect brings back to the front. */
    public static class GameActivity extends Activity {
    }

    /** Registers the game's launcher activity and starts it. */
    public static GameActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, GameActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // addActivityIfNotPresent keeps repeated launch calls from adding the activity twice, and
        // the MAIN/LAUNCHER filter marks it as the app's launcher activity.
        packageManager.addActivityIfNotPresent(game);
        packageManager.addIntentFilterForActivity(game, main);
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // like a running game.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Runs what the main thread has queued, up to the given time ahead. */
    public static void idle(long millis) {
        // Posted main-thread work runs only when the test advances the looper. idle(0) runs what
        // is due now, and idle(500) also runs work delayed by up to half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStore.install();
        Browser.install(app, "com.android.chrome");
        GameActivity game = launch();
        // Every input has a default, so run works with no properties set; only the redirect
        // default also needs eos.redirect.scheme.
        String loginUrl = System.getProperty("login.url", "https://login.example.com/auth");

        EOSSDK.init(app);
        idle(0);
        // Counts the Custom Tabs bindings init made once the looper ran.
        System.out.println("EOSSDK.init: bound " + shadowOf(app).getBoundServiceConnections().size() + " Custom Tabs service");
        System.out.println("GetOSVersion: " + EOSSDK.GetOSVersion());
        String key = System.getProperty("keychain.key", "refresh_token");
        System.out.println("Keychain_WriteValue: " + EOSSDK.Keychain_WriteValue(key, System.getProperty("keychain.value", "secret")));
        System.out.println("Keychain_ReadValue: " + EOSSDK.Keychain_ReadValue(key));
        System.out.println("PrewarmURL: " + EOSSDK.PrewarmURL(loginUrl));
        System.out.println("LaunchURL: " + EOSSDK.LaunchURL(loginUrl));
        // The tab, if LaunchURL started one, is the next started activity; its package shows which
        // browser got it.
        Intent tab = shadowOf(app).getNextStartedActivity();
        System.out.println("  started: " + (tab == null ? "nothing" : tab.getData() + " in " + tab.getPackage()));

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("redirect.uri", System.getProperty("eos.redirect.scheme") + "://auth?code=1")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the redirect as a link opened from a browser would be. When nothing claims it,
        // the handler part is skipped.
        ResolveInfo handler = app.getPackageManager().resolveActivity(redirect, 0);
        System.out.println("redirect resolves to: " + (handler == null ? "nothing" : handler.activityInfo.name));
        if (handler != null) {
            // The handler class is loaded by name from the resolve result, so run follows whatever
            // activity the package manager picks rather than a fixed class.
            Activity activity = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), redirect)
                    .create().get();
            Intent launched = shadowOf(app).getNextStartedActivity();
            System.out.println("  native auth received: " + System.getProperty("eossdk.auth"));
            System.out.println("  started: " + launched.getComponent().getClassName() + " flags 0x" + Integer.toHexString(launched.getFlags()));
            System.out.println("  finishing: " + activity.isFinishing());
        }

        // Boolean.getBoolean reads the microphone property as false unless it is set to true,
        // while speakers defaults to true when unset.
        BMGVoiceAndroid.connect(game, System.getProperty("livekit.url", "wss://voice.example.com"),
                System.getProperty("livekit.token", "a.b.c"), Boolean.getBoolean("microphone"),
                Boolean.parseBoolean(System.getProperty("speakers", "true")));
        idle(0);
        // room is null after a refused or failed connect, so the speakers then print as not muted.
        System.out.println("connect: connected " + BMGVoiceAndroid.isConnected() + ", mic publishing " + BMGVoiceAndroid.isMicPublishing()
                + ", speakers muted " + (BMGVoiceAndroid.room != null && BMGVoiceAndroid.room.getSpeakerMuted()));
        // The grant comes after connect, and the 500 ms idle lets a microphone wait started by
        // connect or setMicrophone see it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BMGVoiceAndroid.setMicrophone(game, true);
        idle(500);
        System.out.println("setMicrophone(true): mic publishing " + BMGVoiceAndroid.isMicPublishing());
        BMGVoiceAndroid.setSpeakers(game, false);
        System.out.println("setSpeakers(false): speakers muted " + (BMGVoiceAndroid.room != null && BMGVoiceAndroid.room.getSpeakerMuted()));
        BMGVoiceAndroid.disconnect(game);
        idle(0);
        System.out.println("disconnect: connected " + BMGVoiceAndroid.isConnected() + ", mic publishing " + BMGVoiceAndroid.isMicPublishing());
    }
}
