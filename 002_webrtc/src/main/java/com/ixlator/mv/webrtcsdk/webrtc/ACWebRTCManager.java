/*
 * Keeps one shared WebRTC setup (peer connection factory, EGL context, RTC configuration, log
 * level) and runs every task that touches it on one single-thread executor. initWebRTC queues the
 * setup and returns at once. initCall, setLogLevel and deinitWebRTC submit their work and block
 * until it finishes, so it runs after any setup already queued. Settings such as the ICE server
 * list and hardware codec flag are read only when the setup task runs, so they must be set before
 * it. Each call from initCall is handed the factory, EGL base, executor and configuration.
 */
package com.ixlator.mv.webrtcsdk.webrtc;

import android.content.Context;

import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.log.LogLevel;
import com.ixlator.mv.webrtcsdk.webrtc.listeners.WebRTCCallEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class ACWebRTCManager {

    private static final String TAG = "ACWebRTCManager";

    /*
     * variables
     */
    private static ACWebRTCManager instance = null;
    /**
     * Read once, when the setup task builds rtcConfiguration, so replacing the list afterwards
     * does not change that configuration.
     */
    private List<PeerConnection.IceServer> iceServerList;
    private PeerConnectionFactory factory;
    private EglBase rootEglBase;
    private PeerConnection.RTCConfiguration rtcConfiguration;
    private LogLevel logLevel = LogLevel.DEBUG;
    /**
     * With one thread, tasks run in the order they are submitted, and factory, rootEglBase and
     * rtcConfiguration are written only from that thread.
     */
    private ScheduledExecutorService executor;
    /**
     * Holds the most recent call; a later initCall overwrites it.
     */
    private ACWebRTCCall webRTCCall;
    public static Context context;

    /**
     * The executor is created once and deinitWebRTC does not shut it down, so initWebRTC can queue
     * setup again after teardown.
     */
    private ACWebRTCManager() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance.
     */
    public synchronized static ACWebRTCManager getInstance() {
        if (instance == null) {
            instance = new ACWebRTCManager();
        }

        return instance;
    }

    /**
     * The static context is stored on the caller's thread before the setup is queued; the factory
     * does not exist yet when this returns.
     */
    public void initWebRTC(final Context context) {
        ACWebRTCManager.context = context;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initWebRTCInternal(context);
            }
        });
    }

    private void initWebRTCInternal(Context context) {
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        PeerConnectionFactory.InitializationOptions.Builder initOptionsBuilder = PeerConnectionFactory.InitializationOptions.builder(context);
        PeerConnectionFactory.InitializationOptions initOptions = initOptionsBuilder.createInitializationOptions();
        // Global initialization has to run before the factory builder below is used.
        PeerConnectionFactory.initialize(initOptions);

        AudioDeviceModule adm = createJavaAudioDevice(context);

        // Create peer connection factory.
        rootEglBase = EglBase.create();
        VideoEncoderFactory videoEncoderFactory;
        VideoDecoderFactory videoDecoderFactory;
        // With the default false this picks the software encoder and decoder factories; the flag
        // must be set before the setup task runs to take effect.
        if (videoCodecHwAcceleration) {
            Log.d(TAG, "DefaultVideoEncoderFactory");
            // The shared EGL context is passed so the codecs work with the same context that
            // release later frees; H.264 High Profile follows enableH264HighProfile, which
            // defaults to true.
            videoEncoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, enableH264HighProfile);
            videoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        } else {
            Log.d(TAG, "SoftwareVideoEncoderFactory");
            videoEncoderFactory = new SoftwareVideoEncoderFactory();
            videoDecoderFactory = new SoftwareVideoDecoderFactory();
        }
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
        Log.d(TAG, "Peer connection factory created.");
        // The audio module is released once the factory has been built from it.
        adm.release();

        //set the current log level
        setLogLevelInternal(logLevel);

        // RTCP muxing is negotiated and Unified Plan SDP is used; this object is passed to every
        // call made by initCall.
        rtcConfiguration = new PeerConnection.RTCConfiguration(iceServerList);
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    }

    /**
     * Null becomes an empty list; any other list is kept by reference, so the caller's later edits
     * show through until setup reads it.
     */
    public void setIceServerList(List<PeerConnection.IceServer> iceServerList) {
        if (iceServerList == null) {
            this.iceServerList = new ArrayList<>();
        } else {
            this.iceServerList = iceServerList;
        }
    }

    /**
     * Blocks until teardown finishes; an exception from the task is caught around get and only its
     * message is logged. It must not be called from the executor thread, because get would wait
     * for a task queued behind the running one.
     */
    public void deinitWebRTC() {
        Log.d(TAG, "begin of deinitWebRTC");

        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deinitWebRTCInternal();
                Log.d(TAG, "end of deinitWebRTC internal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }

        Log.d(TAG, "end of deinitWebRTC");
    }

    /**
     * The null checks let a second teardown skip disposal. After it, factory and rootEglBase are
     * null, so an initCall before a new initWebRTC hands those nulls to the call.
     */
    private void deinitWebRTCInternal() {
        Log.d(TAG, "deinitWebRTCInternal");
        Log.d(TAG, "Closing peer connection factory.");
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // init creates a new EGL context each time
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        // Stops WebRTC's internal trace capture and shuts down its tracer as the last teardown
        // step.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    public ACWebRTCCall initCall(final boolean withVideo, WebRTCCallEventListener webRTCCallEventListener) {
        // The task and the return use the call created here, even when another initCall replaces
        // the field meanwhile.
        final ACWebRTCCall webRTCCall = this.webRTCCall = new ACWebRTCCall(webRTCCallEventListener);
        Log.d(TAG, "Init webrtc call: " + withVideo);
        // The call is set up on the shared executor and receives that same executor, so its own
        // tasks line up in this queue. If setup throws, the error is only logged and the call is
        // still returned.
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                webRTCCall.initCall(factory, rootEglBase, executor, rtcConfiguration, withVideo);
                Log.d(TAG, "end of init call internal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }

        Log.d(TAG, "end of init call");
        return webRTCCall;
    }

    /**
     * The level is stored before the null check, so a level set while setup is still queued is
     * applied by initWebRTCInternal, which reads logLevel when it runs.
     */
    public void setLogLevel(final LogLevel logL) {
        logLevel = logL;
        Log.d(TAG, "setLogLevel: " + logLevel);
        // factory is read on the caller's thread, so right after initWebRTC it may still be null;
        // this path only logs and leaves applying the level to setup.
        if (factory == null) {
            Log.d(TAG, "Log level for WebRTC can only be set after initializing WebRTC");
            return;
        }
        // Applying on the executor keeps this in order with setup and teardown tasks.
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setLogLevelInternal(logLevel);
                Log.d(TAG, "end of setLogLevel internal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }

        Log.d(TAG, "end of setLogLevel");
    }

    /**
     * Each case picks a severity, which then becomes WebRTC's debug output level.
     */
    private void setLogLevelInternal(LogLevel logLevel) {
        // LS_INFO is the fallback when no case matches. VERBOSE and DEBUG both give LS_VERBOSE,
        // and ERROR and ASSERT both give LS_ERROR, so DEBUG and VERBOSE produce the same WebRTC
        // output.
        Logging.Severity logL = Logging.Severity.LS_INFO;
        switch (logLevel) {
            case VERBOSE:
                logL = Logging.Severity.LS_VERBOSE;
                break;
            case DEBUG:
                logL = Logging.Severity.LS_VERBOSE;
                break;
            case INFO:
                logL = Logging.Severity.LS_INFO;
                break;
            case WARN:
                logL = Logging.Severity.LS_WARNING;
                break;
            case ERROR:
                logL = Logging.Severity.LS_ERROR;
                break;
            case ASSERT:
                logL = Logging.Severity.LS_ERROR;
                break;
            case NONE:
                logL = Logging.Severity.LS_NONE;
                break;
            default:
                break;

        }
        Logging.enableLogToDebugOutput(logL);
    }

    /**
     * Of these flags only videoCodecHwAcceleration has a setter here; the rest keep their
     * defaults, and they are all read during setup.
     */
    private boolean useOpenSLES = true;
    private boolean disableBuiltInAEC = false;
    private boolean disableBuiltInNS = false;
    private boolean enableH264HighProfile = true;
    private boolean videoCodecHwAcceleration = false;

    public void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    /**
     * The callbacks only log each audio record or playback failure; they do not stop or restart
     * anything.
     */
    private AudioDeviceModule createJavaAudioDevice(Context context) {
        if (!useOpenSLES) {
            Log.w(TAG, "External OpenSLES ADM not implemented yet.");
            // TODO: Add support for external OpenSLES ADM.
        }

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);

            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);

            }
        };

        // With both disable flags false, the hardware echo canceller and noise suppressor are
        // requested (true, true).
        return JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(!disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!disableBuiltInNS)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }
}
