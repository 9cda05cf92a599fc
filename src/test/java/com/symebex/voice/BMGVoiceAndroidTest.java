package com.symebex.voice;

import static example.Example.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import example.Example;
import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BMGVoiceAndroidTest {
    private static final String URL = "wss://voice.example.com";
    private static final String TOKEN = "header.claims.signature";
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Example.launch();
    }

    @After
    public void stop() {
        // Also ends any wait for the microphone permission that a test left running.
        BMGVoiceAndroid.disconnect(activity);
        idle(0);
    }

    private void grantMicrophone() {
        // Granted on the shadow application, so permission checks from any of its activities see
        // RECORD_AUDIO as held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private Room connect(boolean microphone, boolean speakers) {
        BMGVoiceAndroid.connect(activity, URL, TOKEN, microphone, speakers);
        Room room = BMGVoiceAndroid.room;
        idle(0);
        return room;
    }

    @Test
    public void connectJoinsTheRoomWithTheFlagsGiven() {
        grantMicrophone();
        Room room = connect(true, false);
        assertTrue(BMGVoiceAndroid.isConnected());
        assertTrue(BMGVoiceAndroid.isMicPublishing());
        // Speakers false leaves the room's speakers muted. Microphone true, with the permission
        // already held, publishes at once.
        assertTrue(room.getConnected());
        assertTrue(room.getSpeakerMuted());
        assertTrue(room.getLocalParticipant().getMicrophoneEnabled());
    }

    @Test
    public void aBadUrlOrTokenIsRefused() {
        // An https URL and a token with only two dot-separated parts are both refused without
        // creating a room.
        BMGVoiceAndroid.connect(activity, "https://voice.example.com", TOKEN, false, true);
        BMGVoiceAndroid.connect(activity, URL, "header.claims", false, true);
        idle(0);
        assertNull(BMGVoiceAndroid.room);
        assertFalse(BMGVoiceAndroid.isConnected());
    }

    @Test
    public void theMicrophoneWaitsForThePermission() {
        // Without the permission, connect requests RECORD_AUDIO with request code 9352 and holds
        // the microphone back. After the grant, it is published within the 500 ms the looper is
        // advanced.
        Room room = connect(true, true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9352, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertFalse(BMGVoiceAndroid.isMicPublishing());

        grantMicrophone();
        idle(500);
        assertTrue(BMGVoiceAndroid.isMicPublishing());
        assertTrue(room.getLocalParticipant().getMicrophoneEnabled());
    }

    @Test
    public void disconnectStopsThePermissionChecks() throws Exception {
        connect(true, true);
        // The new activity must get its own permission request from the second connect, so the
        // first connect's wait did not carry over.
        BMGVoiceAndroid.disconnect(activity);
        activity = Example.launch();
        connect(true, true);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void setSpeakersMutesAndUnmutes() {
        Room room = connect(false, true);
        // The flag is the inverse of speakerMuted: false mutes and true unmutes.
        BMGVoiceAndroid.setSpeakers(activity, false);
        assertTrue(room.getSpeakerMuted());
        BMGVoiceAndroid.setSpeakers(activity, true);
        assertFalse(room.getSpeakerMuted());
    }

    @Test
    public void disconnectClosesTheRoomAndAPendingConnectClosesItsOwn() {
        grantMicrophone();
        Room room = connect(true, true);
        // The room is disconnected and every flag and the field are cleared without idling the
        // looper.
        BMGVoiceAndroid.disconnect(activity);
        assertFalse(room.getConnected());
        assertFalse(BMGVoiceAndroid.isConnected());
        assertFalse(BMGVoiceAndroid.isMicPublishing());
        assertNull(BMGVoiceAndroid.room);

        // A connect that has not yet run on the looper is dropped by a disconnect, so that room
        // never connects.
        BMGVoiceAndroid.connect(activity, URL, TOKEN, false, true);
        Room pending = BMGVoiceAndroid.room;
        BMGVoiceAndroid.disconnect(activity);
        idle(0);
        assertFalse(pending.getConnected());
        assertNull(BMGVoiceAndroid.room);

        // A second connect while the first is pending replaces it: only the newer room connects
        // and stays in the field.
        BMGVoiceAndroid.connect(activity, URL, TOKEN, false, true);
        pending = BMGVoiceAndroid.room;
        Room newer = connect(false, true);
        assertFalse(pending.getConnected());
        assertTrue(newer.getConnected());
        assertSame(newer, BMGVoiceAndroid.room);
        assertTrue(BMGVoiceAndroid.isConnected());
    }

    @Test
    public void aFailedConnectLeavesNothingConnected() {
        BMGVoiceAndroid.connect(activity, "wss:///room", TOKEN, false, true);
        idle(0);
        assertFalse(BMGVoiceAndroid.isConnected());
        assertNull(BMGVoiceAndroid.room);
    }

    @Test
    public void reconnectEventsFollowTheRoom() {
        grantMicrophone();
        Room room = connect(true, true);
        // Events go straight into the room's flow. Reconnecting clears both flags, and Reconnected
        // restores them and reapplies the speakers setting, which undoes the mute set just before.
        room.getEvents().getEvents().tryEmit(new RoomEvent.Reconnecting(room));
        idle(0);
        assertFalse(BMGVoiceAndroid.isConnected());
        assertFalse(BMGVoiceAndroid.isMicPublishing());

        room.setSpeakerMute(true);
        room.getEvents().getEvents().tryEmit(new RoomEvent.Reconnected(room));
        idle(0);
        assertTrue(BMGVoiceAndroid.isConnected());
        assertTrue(BMGVoiceAndroid.isMicPublishing());
        assertFalse(room.getSpeakerMuted());
    }
}
