package com.ixlator.mv.webrtcsdk.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ixlator.mv.webrtcsdk.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple audio manager that handles all the audio streams for the call. It
 * will keep some global state about the devices driver states, and set the
 * necessary states to the audio devices. It is an Android-only component.
 *
 * When the manager starts ({@link #startCall()}) the audio routes will be enumerated and enabled that
 * are currently available (speakerphone, wired headset and bluetooth headset), the current audio
 * route will be set to EARPIECE but it will be configured as it depends on plugged audio devices.
 * It will also register a {@link BroadcastReceiver} for wired headset
 * and bluetooth headset connect/disconnect events, to update the available audio routes on the fly.
 * When the manager stops, ({@link #stopCall()}) it will restore the previous values for the devices
 * drivers.
 */
public class WebRTCAudioManager {

    /**
     * Device default audio devices or routes.
     */
    public enum AudioRoute {
        /**
         * Build in speaker on the phone
         */
        SPEAKER_PHONE,

        /**
         * Wired headphones with speakers and microphone
         */
        WIRED_HEADSET,

        /**
         * Earpiece while the normal device audio mode.
         */
        EARPIECE,

        /**
         * A Bluetooth headset if detected to be connected.
         */
        BLUETOOTH,
    }

    // singleton instance
    private static WebRTCAudioManager instance = null;

    private static final String TAG = "WebRTCAudioManager";
    private AudioManager audioManager;
    private int audioModeSaveState = AudioManager.MODE_INVALID;
    private boolean speakerSaveState = false;
    private boolean micSaveState = false;
    private boolean bluetoothSCOSaveState = false;
    private AudioRoute currentAudioRoute = AudioRoute
            .EARPIECE; // by default call starts with earpiece active
    private ArrayList<AudioRoute> audioRoutes = new ArrayList<AudioRoute>();
    private Context context;
    private BroadcastReceiver wiredHeadsetReceiver = new MyBroadcastReceiver();
    @SuppressWarnings("FieldCanBeLocal")
    private boolean hasHeadset;
    private int callCounter;
    private WebRTCAudioRouteListener webRTcAudioRouteListener;

    /**
     * Get this SDK instant
     *
     * @return one and only instance of WebRTCAudioManager
     */
    public static WebRTCAudioManager getInstance() {
        // Created on first use; every caller shares one manager, including its call counter and
        // saved device state.
        if (instance == null) {
            instance = new WebRTCAudioManager();
        }
        return instance;
    }

    // constructor
    private WebRTCAudioManager() {
    }

    /**
     * @param context - set context (Context)
     */
    public void init(Context context) {
        // Must run before startCall or stopCall, which both use this context and audio manager.
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Get current WebRTcAudioRouteListener
     *
     * @return current WebRTcAudioRouteListener
     */
    public WebRTCAudioRouteListener getWebRTcAudioRouteListener() {
        return webRTcAudioRouteListener;
    }

    /**
     * Set WebRTcAudioRouteListener.
     * <p>Remark: Set only one listener.</p>
     *
     * @param webRTcAudioRouteListener audio route interface listener
     */
    public void setWebRTcAudioRouteListener(WebRTCAudioRouteListener webRTcAudioRouteListener) {
        this.webRTcAudioRouteListener = webRTcAudioRouteListener;
        // A newly set listener is told the current route at once, so it needn't query it
        // separately.
        if (webRTcAudioRouteListener != null) {
            webRTcAudioRouteListener.currentAudioRouteChanged(currentAudioRoute);
        }
    }

    /**
     * Start the call, will save the current phone state and override it using the
     * {@link AudioManager}. When unhooking the call, it will restore the device to the state
     * it was before, see {@link #stopCall()}
     */
    public void startCall() {
        Log.d(TAG, "startCall: " + callCounter);
        // Only the first of nested calls resets the route and clears the list, so
        // updateAudioRoutes re-adds every route and reports the change.
        if (callCounter == 0) {
            // first call started, set audiroute to EARPIECE, else keep current route
            currentAudioRoute = AudioRoute.EARPIECE;
            audioRoutes.clear();
            // Read before setMode below, so the saved mode is the one in effect before the first
            // call. Nested calls keep the saved values, and the last stopCall restores them.
            audioModeSaveState = audioManager.getMode();
            //save old audio mode (speaker, mics & bluetooth)
            speakerSaveState = audioManager.isSpeakerphoneOn();
            micSaveState = audioManager.isMicrophoneMute();
            bluetoothSCOSaveState = audioManager.isBluetoothScoOn();
            // the earpiece route plays with the speaker off; stopCall turns it back on if it was
            setSpeakerphoneOn(false);
        }
        callCounter++;

        // Focus is requested without a listener, so focus loss is not reported; stopCall abandons
        // it with the same null.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The microphone is always unmuted at start; the saved mute state comes back in stopCall.
        setMicrophoneMute(false);

        // Runs before the receiver is registered; a headset already plugged in switches the route
        // here.
        updateAudioRoutes(audioManager.isWiredHeadsetOn());


        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        context.registerReceiver(wiredHeadsetReceiver, filter);
    }

    private boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter or a disabled adapter counts as no headset.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                        == BluetoothHeadset.STATE_CONNECTED);
    }

    /**
     * Stop the audio session, will restore the saved state onto the {@link AudioManager}.
     * Without this call, the device will remain in a call phone state.
     */
    public void stopCall() {
        // Calling stopCall without a matching startCall drives the counter below zero, and nothing
        // is restored then.
        callCounter--;
        Log.d(TAG, "stopCall: " + callCounter);
        if (callCounter == 0) {
            // Any exception is logged and swallowed, and the steps after the failing one are
            // skipped.
            try {
                setSpeakerphoneOn(this.speakerSaveState);
                setMicrophoneMute(this.micSaveState);
                setBluetoothSCO(this.bluetoothSCOSaveState);
                audioManager.setMode(this.audioModeSaveState);
                this.audioManager.abandonAudioFocus(null);
                context.unregisterReceiver(wiredHeadsetReceiver);
                Log.d(TAG, "end stopCall");
            } catch (Exception e) {
                Log.d(TAG, "oops: " + e.getMessage());
            }
        }
    }

    /**
     * Will set the audio route according to the parameter. If you use the SDK it would be necessary
     * to always set the route based on the reported audio route in {@link WebRTCAudioRouteListener}.
     *
     * @param audioRoute audio route
     * @return <true> if requested route is available, <false> otherwise
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean setAudioRoute(AudioRoute audioRoute) {
        Log.d(TAG, "Setting audioroute from: " + this.currentAudioRoute + " to: " + audioRoute);
        // A request for the current route returns true without checking availability or notifying
        // the listener.
        if (audioRoute == this.currentAudioRoute) {
            Log.d(TAG, "current aduio route is already set");
            return true;
        }
        boolean available = false;
        for (AudioRoute tmpAudioRoute : getAvailableAudioRoutes()) {
            if (tmpAudioRoute == audioRoute) {
                // found the requested audio route in the available ones
                available = true;
                break;
            }
        }

        // Unavailable routes leave device state untouched.
        if (!available) {
            Log.d(TAG, "requested audio route is not available");
            return false;
        }

        // Every branch sets both speaker and SCO, so only one output stays active. EARPIECE and
        // WIRED_HEADSET make the same calls; which is heard depends on whether a headset is
        // plugged in.
        switch (audioRoute) {
            case SPEAKER_PHONE:
                this.setSpeakerphoneOn(true);
                this.setBluetoothSCO(false);
                this.currentAudioRoute = AudioRoute.SPEAKER_PHONE;
                break;
            case EARPIECE:
                this.setSpeakerphoneOn(false);
                this.setBluetoothSCO(false);
                this.currentAudioRoute = AudioRoute.EARPIECE;
                break;
            case WIRED_HEADSET:
                this.setSpeakerphoneOn(false);
                this.setBluetoothSCO(false);
                this.currentAudioRoute = AudioRoute.WIRED_HEADSET;
                break;
            case BLUETOOTH:
                this.setSpeakerphoneOn(false);
                this.setBluetoothSCO(true);
                this.currentAudioRoute = AudioRoute.BLUETOOTH;
                break;
            default:
                break;
        }
        if (webRTcAudioRouteListener != null) {
            webRTcAudioRouteListener.currentAudioRouteChanged(currentAudioRoute);
        }

        return true;
    }

    /**
     * Get current AudioRoute
     *
     * @return current audio route
     */
    public AudioRoute getCurrentAudioRoute() {
        return currentAudioRoute;
    }

    /**
     * Get available audio routes. If a device does not have a certain audio route, it won't be added
     * in the list of available audio routes. Also, this list re-enumerates each time a new audio
     * device newly plugged or if it unplugged.
     *
     * @return available audio routes
     */
    public List<AudioRoute> getAvailableAudioRoutes() {
        // A copy, so callers cannot change the internal list.
        return new ArrayList<>(audioRoutes); // return copy of list
    }

    /**
     * SCO is always started or stopped; setBluetoothScoOn is called only when the reported state
     * still differs.
     */
    private void setBluetoothSCO(boolean on) {
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }

        boolean stateChanged = (audioManager.isBluetoothScoOn() != on);
        if (!stateChanged) {
            return;
        }
        audioManager.setBluetoothScoOn(on);
    }

    private void setSpeakerphoneOn(boolean on) {
        boolean stateChanged = (audioManager.isSpeakerphoneOn() != on);
        if (!stateChanged) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    private void setMicrophoneMute(boolean on) {
        boolean stateChanged = (audioManager.isMicrophoneMute() != on);
        if (!stateChanged) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    /**
     * Brings the route list in line with the devices present. The listener hears of list changes
     * once at the end, after any currentAudioRouteChanged caused by the switches below.
     */
    private void updateAudioRoutes(boolean isHeadset) {
        // always has the speaker route and maybe the earpiece one if the device is a phone
        boolean audioRoutesChanged = false;
        hasHeadset = isHeadset;

        boolean hasBluetooth = isBluetoothHeadsetConnected();

        Log.d(TAG, "hasBluetooth " + hasBluetooth);

        Log.d(TAG, "isBluetoothScoOn: " + audioManager.isBluetoothScoOn());
        Log.d(TAG, "isBluetoothScoAvailableOffCall: " + audioManager
                .isBluetoothScoAvailableOffCall());
        Log.d(TAG, "isBluetoothA2dpOn: " + audioManager.isBluetoothA2dpOn());
        Log.d(TAG, "isWiredHeadsetOn: " + audioManager.isWiredHeadsetOn());


        // speaker is always available
        if (!audioRoutes.contains(AudioRoute.SPEAKER_PHONE)) {
            audioRoutesChanged = true;
            audioRoutes.add(AudioRoute.SPEAKER_PHONE);
        }

        // need to check if device is phone with a receiver
        boolean isDevicePhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (isDevicePhone) {
            if (!audioRoutes.contains(AudioRoute.EARPIECE)) {
                audioRoutesChanged = true;
                audioRoutes.add(AudioRoute.EARPIECE);
            }
        } else {
            // if before device was sensed as a phone remove ear piece from the available list
            if (audioRoutes.contains(AudioRoute.EARPIECE)) {
                audioRoutesChanged = true;
                audioRoutes.remove(AudioRoute.EARPIECE);
            }
        }

        // if user is in the middle of a call and plugged in a headset, shift
        if (isHeadset) {
            // A route is added before switching to it, because setAudioRoute refuses routes
            // missing from the list.
            if (!audioRoutes.contains(AudioRoute.WIRED_HEADSET)) {
                audioRoutesChanged = true;
                audioRoutes.add(AudioRoute.WIRED_HEADSET);
                setAudioRoute(AudioRoute.WIRED_HEADSET);
            }
        } else {
            if (audioRoutes.contains(AudioRoute.WIRED_HEADSET)) {
                audioRoutesChanged = true;
                audioRoutes.remove(AudioRoute.WIRED_HEADSET);
                if (this.currentAudioRoute == AudioRoute.WIRED_HEADSET) {
                    // On a device without telephony EARPIECE is not in the list, so the speaker
                    // takes the route.
                    if (!setAudioRoute(AudioRoute.EARPIECE)) { // jump to earpiece initially
                        setAudioRoute(AudioRoute.SPEAKER_PHONE);
                    }
                }
            }
        }

        if (hasBluetooth) {
            if (!audioRoutes.contains(AudioRoute.BLUETOOTH)) {
                audioRoutesChanged = true;
                audioRoutes.add(AudioRoute.BLUETOOTH);
                // A plugged wired headset takes precedence; a new Bluetooth headset then is only
                // added to the list.
                if (!isHeadset) {
                    // if user is in the middle of a call and plugged in a bluetooth headset
                    // and there is no wired headset, shift
                    setAudioRoute(AudioRoute.BLUETOOTH);
                }
            }
        } else {
            if (audioRoutes.contains(AudioRoute.BLUETOOTH)) {
                audioRoutesChanged = true;
                audioRoutes.remove(AudioRoute.BLUETOOTH);
                if (this.currentAudioRoute == AudioRoute.BLUETOOTH) {
                    if (!setAudioRoute(AudioRoute.EARPIECE)) { // jump to earpiece
                        setAudioRoute(AudioRoute.SPEAKER_PHONE);
                    }
                }
            }
        }

        for (AudioRoute tmpRoute : audioRoutes) {
            Log.d(TAG, "Audio route: " + tmpRoute);
        }

        if (audioRoutesChanged && webRTcAudioRouteListener != null) {
            // The listener receives the internal list itself, not a copy as from
            // getAvailableAudioRoutes.
            webRTcAudioRouteListener.audioRoutesChanged(this.audioRoutes);
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive: action=" + action);

            boolean bluetoothConnected = false;
            if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                // A missing extra reads as the disconnected value compared below.
                int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(TAG, "Audio connected");
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    Log.d(TAG, "Audio disconnected");
                }

            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int connectState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

                if (connectState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Bluetooth connected");
                    bluetoothConnected = true;
                } else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "Bluetooth disconnected");
                }
            } else if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
                // For ACTION_HEADSET_PLUG, state is 1 when plugged and 0 when unplugged; a missing
                // extra reads as unplugged.
                int headsetState = intent.getIntExtra("state", 0);
                Log.d(TAG, "Headeset headsetState: " + headsetState);

                WebRTCAudioManager.this.hasHeadset = (headsetState == 1);
            }


            // updateAudioRoutes reads Bluetooth state from the adapter, not from this intent, so
            // the wait delays that query. The wait is posted, so the main thread, which runs this
            // receiver, is not held.
            if( bluetoothConnected) {
                // wait 3 s after a bluetooth headset connects before re-enumerating the routes
                Log.d(TAG, "SLEEP");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "WAKE");
                        // the call may have ended meanwhile
                        if (callCounter > 0) {
                            updateAudioRoutes(WebRTCAudioManager.this.hasHeadset);
                        }
                    }
                }, 3000);
                return;
            }
            // Runs for every received action, including ones that changed nothing.
            updateAudioRoutes(WebRTCAudioManager.this.hasHeadset);
        }
    }
}
