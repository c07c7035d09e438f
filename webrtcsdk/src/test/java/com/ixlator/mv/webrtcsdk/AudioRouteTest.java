/*
 * Robolectric tests of WebRTCAudioManager routing. They cover how a call changes the AudioManager
 * mode, speakerphone and microphone state and restores them afterwards, and which routes are
 * offered with or without telephony, a wired headset or a Bluetooth headset. They also check the
 * order in which the route listener hears the changes. Headset and Bluetooth changes are faked as
 * broadcasts, and the main looper is idled after each broadcast so the receivers run before the
 * next assertion. Some tests make whole calls through login and call from SdkRun, while others
 * drive startCall and stopCall directly after init(context).
 */
package com.ixlator.mv.webrtcsdk;

import static com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager.AudioRoute.BLUETOOTH;
import static com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager.AudioRoute.EARPIECE;
import static com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager.AudioRoute.SPEAKER_PHONE;
import static com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager.AudioRoute.WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager;
import com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager.AudioRoute;
import com.ixlator.mv.webrtcsdk.audio.WebRTCAudioRouteListener;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest extends SdkRun {
    private final WebRTCAudioManager audio = WebRTCAudioManager.getInstance();
    private final AudioManager am = context.getSystemService(AudioManager.class);
    /**
     * Each listener callback is recorded as text in arrival order: "current X" for a route change
     * and "routes [...]" for a new route list. One assertEquals then checks both the events and
     * their order.
     */
    private final List<String> routes = new CopyOnWriteArrayList<>();
    private final WebRTCAudioRouteListener routeListener = new WebRTCAudioRouteListener() {
        public void currentAudioRouteChanged(AudioRoute route) {
            routes.add("current " + route);
        }

        public void audioRoutesChanged(List<AudioRoute> list) {
            routes.add("routes " + list);
        }
    };

    @After
    public void dropRouteListener() {
        // Clears the listener on the instance that getInstance returned, so later tests do not
        // record into this test's list.
        audio.setWebRTcAudioRouteListener(null);
    }

    @Test
    public void callsSaveAndRestoreTheAudioStateAndFollowTheHeadset() throws Exception {
        // Telephony is on and the microphone is muted before the call starts. During the call the
        // mode is IN_COMMUNICATION and the mic is unmuted. After the call the mode, speakerphone
        // and mute state return to what they were, and the headset-plug receiver is gone.
        phone(true);
        am.setMicrophoneMute(true);
        login();
        IxlaTorSession session = call("bob", false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isMicrophoneMute());
        assertEquals(List.of(SPEAKER_PHONE, EARPIECE), audio.getAvailableAudioRoutes());
        assertEquals(EARPIECE, audio.getCurrentAudioRoute());
        audio.setWebRTcAudioRouteListener(routeListener);
        plug(1);
        assertEquals(WIRED_HEADSET, audio.getCurrentAudioRoute());
        assertTrue(audio.setAudioRoute(SPEAKER_PHONE));
        assertTrue(am.isSpeakerphoneOn());
        // As the expected lists in this class show, setting the listener reports the current route
        // at once (EARPIECE here). Plugging the headset then reports the new current route before
        // the new route list.
        assertEquals(List.of("current EARPIECE", "current WIRED_HEADSET",
                "routes [SPEAKER_PHONE, EARPIECE, WIRED_HEADSET]", "current SPEAKER_PHONE"), routes);
        session.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertTrue(am.isMicrophoneMute());
        // listening() returning false shows that the ACTION_HEADSET_PLUG receiver was unregistered
        // when the call ended.
        assertFalse(listening());
    }

    /** A call that ended unanswered must not stop the audio session it never started. */
    @Test
    public void audioStateIsRestoredAfterIncomingCallsEndedUnanswered() throws Exception {
        // One unanswered incoming call is rejected locally, and the far end hangs up on the other.
        // Both must leave the mode NORMAL. The outgoing call made afterwards must still switch the
        // mode to IN_COMMUNICATION and back.
        login();
        FarEnd.callIn("sip:carol@localhost", FarEnd.offer(false));
        awaitThat(() -> incoming.size() == 1);
        incoming.get(0).reject(null);
        awaitThat(() -> terminations.size() == 1);
        FarEnd.callIn("sip:dave@localhost", FarEnd.offer(false));
        awaitThat(() -> incoming.size() == 2);
        FarEnd.hangUp(null);
        // The test waits for both the second termination and an empty session list, so the mode is
        // checked only after the session is gone.
        awaitThat(() -> terminations.size() == 2 && ua.getSessionList().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        IxlaTorSession session = call("bob", false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        session.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(listening());
    }

    @Test
    public void routesFollowTelephonyAndTheWiredHeadset() {
        // Without FEATURE_TELEPHONY, SPEAKER_PHONE is the only route offered. With it, EARPIECE is
        // offered too, and WIRED_HEADSET is added when a headset is on at startCall.
        audio.init(context);
        phone(false);
        audio.startCall();
        try {
            assertEquals(List.of(SPEAKER_PHONE), audio.getAvailableAudioRoutes());
            audio.startCall(); // a nested call keeps the state saved by the first
            audio.stopCall();
        } finally {
            // This stopCall matches the first startCall even when an assertion fails, so the rest
            // of the test does not run inside a call that is still open.
            audio.stopCall();
        }
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        phone(true);
        am.setWiredHeadsetOn(true);
        audio.startCall();
        try {
            assertEquals(List.of(SPEAKER_PHONE, EARPIECE, WIRED_HEADSET), audio.getAvailableAudioRoutes());
            assertEquals(WIRED_HEADSET, audio.getCurrentAudioRoute());
            audio.setWebRTcAudioRouteListener(routeListener);
            // Unplugging reports current EARPIECE and a list without WIRED_HEADSET. Plugging again
            // reports current WIRED_HEADSET and then the list with it.
            plug(0);
            assertEquals(List.of(SPEAKER_PHONE, EARPIECE), audio.getAvailableAudioRoutes());
            plug(1);
            assertEquals(List.of("current WIRED_HEADSET", "current EARPIECE", "routes [SPEAKER_PHONE, EARPIECE]",
                    "current WIRED_HEADSET", "routes [SPEAKER_PHONE, EARPIECE, WIRED_HEADSET]"), routes);
        } finally {
            audio.stopCall();
        }
    }

    @Test
    public void bluetoothHeadsetTakesTheRouteUnlessAWiredOneIsPlugged() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The Bluetooth route needs an enabled adapter. At this point the headset profile state is
        // only set on the adapter, with no broadcast, so the manager has to read it when startCall
        // runs.
        shadowOf(adapter).setEnabled(true);
        phone(true);
        audio.init(context);
        am.setWiredHeadsetOn(true);
        bluetooth(adapter, BluetoothProfile.STATE_CONNECTED, false);
        audio.startCall();
        try {
            assertEquals(List.of(SPEAKER_PHONE, EARPIECE, WIRED_HEADSET, BLUETOOTH), audio.getAvailableAudioRoutes());
            // With both headsets present, the wired one is chosen as the current route.
            assertEquals(WIRED_HEADSET, audio.getCurrentAudioRoute());
        } finally {
            audio.stopCall();
        }
        am.setWiredHeadsetOn(false);
        bluetooth(adapter, BluetoothProfile.STATE_DISCONNECTED, false);
        audio.startCall();
        try {
            assertEquals(EARPIECE, audio.getCurrentAudioRoute());
            long start = System.currentTimeMillis();
            bluetooth(adapter, BluetoothProfile.STATE_CONNECTED, true);
            // The connect broadcast, including the looper idle, must return within 3 seconds. The
            // switch to BLUETOOTH and SCO comes from main-looper work that idleFor(3 s) runs
            // before the checks.
            assertTrue("main thread held", System.currentTimeMillis() - start < 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(List.of(SPEAKER_PHONE, EARPIECE, BLUETOOTH), audio.getAvailableAudioRoutes());
            assertEquals(BLUETOOTH, audio.getCurrentAudioRoute());
            assertTrue(am.isBluetoothScoOn());
            // The disconnect is handled within the broadcast's own idle. The routes, current route
            // and SCO state are back without extra waiting.
            bluetooth(adapter, BluetoothProfile.STATE_DISCONNECTED, true);
            assertEquals(List.of(SPEAKER_PHONE, EARPIECE), audio.getAvailableAudioRoutes());
            assertEquals(EARPIECE, audio.getCurrentAudioRoute());
            assertFalse(am.isBluetoothScoOn());
        } finally {
            audio.stopCall();
        }
    }

    @Test
    public void setAudioRouteRefusesUnavailableRoutesAndTellsTheListener() {
        phone(true);
        audio.init(context);
        am.setSpeakerphoneOn(true);
        audio.startCall();
        try {
            audio.setWebRTcAudioRouteListener(routeListener);
            assertTrue(audio.setAudioRoute(EARPIECE));
            assertFalse(audio.setAudioRoute(WIRED_HEADSET));
            assertFalse(audio.setAudioRoute(BLUETOOTH));
            assertEquals(EARPIECE, audio.getCurrentAudioRoute());
            assertTrue(audio.setAudioRoute(SPEAKER_PHONE));
            assertTrue(audio.setAudioRoute(EARPIECE));
            assertFalse(am.isSpeakerphoneOn());
            assertTrue(audio.setAudioRoute(SPEAKER_PHONE));
            assertTrue(am.isSpeakerphoneOn());
            assertEquals(List.of("current EARPIECE", "current SPEAKER_PHONE", "current EARPIECE",
                    "current SPEAKER_PHONE"), routes);
            assertTrue(audio.setAudioRoute(EARPIECE));
        } finally {
            audio.stopCall();
        }
        // Speakerphone was on before startCall. Seeing it on again after stopCall shows the saved
        // state is restored, not reset to off.
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(listening());
    }

    private void phone(boolean telephony) {
        // The Robolectric package-manager shadow toggles FEATURE_TELEPHONY. In these tests that
        // decides whether EARPIECE is offered.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
    }

    private void plug(int state) {
        // The "state" extra of ACTION_HEADSET_PLUG is 1 when a headset is plugged in and 0 when it
        // is unplugged.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    /**
     * With tell false, only the state the adapter reports changes; this is for states read at
     * startCall. With tell true, the connection-state broadcast that a running call reacts to is
     * also sent.
     */
    private void bluetooth(BluetoothAdapter adapter, int state, boolean tell) {
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        if (tell) {
            broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state));
        }
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Runs the receivers queued on the main looper, so the manager has reacted before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean listening() {
        // Returns true while a receiver for ACTION_HEADSET_PLUG is registered on the application.
        return shadowOf((Application) context).hasReceiverForIntent(new Intent(AudioManager.ACTION_HEADSET_PLUG));
    }
}
