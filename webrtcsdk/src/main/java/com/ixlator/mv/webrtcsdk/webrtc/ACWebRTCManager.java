/*
 * Keeps one process-wide manager that owns a PeerConnectionFactory, its EGL context and the peer
 * connection configuration, and runs setup, teardown and call setup on one single-thread executor.
 * initWebRTC queues setup and returns at once, while deinitWebRTC, initCall and setLogLevel submit
 * tasks and block on their futures, so each runs after all earlier queued work. ICE servers,
 * hardware codec choice and log level are read when setup runs, so they count only if set before
 * it.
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

/*
        WebRTC manager. Singleton class that handles WebRTC peerConnection factory.

 */


public class ACWebRTCManager {

    private static final String TAG ="ACWebRTCManager";

    /**
     * Singleton
     */
    private static ACWebRTCManager instance;

    /**
     * Synchronized so threads racing on the first call share one instance; nothing here ever
     * clears it.
     */
    public static synchronized ACWebRTCManager getInstance() {
        if (instance == null) {
            instance = new ACWebRTCManager();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private ACWebRTCManager() {
        // Use SingleThreadExecutor to make sure commands are run in order and that methods are exclusive ( don't require synchronization )
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Read only by the setup task; stays null until setIceServerList is called, and later changes
     * reach rtcConfiguration only at the next setup.
     */
    private List<PeerConnection.IceServer> iceServerList;
    /**
     * Single thread executor running all WebRTC work
     */
    private ScheduledExecutorService executor;
    /**
     * PeerConnectionFactory is a factory for creating WebRTC PeerConnection instances
     */
    private PeerConnectionFactory factory;
    /**
     * Represents an EGL context
     */
    private EglBase rootEglBase;
    /**
     * Represents peer connection parameters
     */
    private PeerConnection.RTCConfiguration rtcConfiguration;
    /**
     * Represents WebRTCCall
     */
    private ACWebRTCCall webRTCCall;

/**
 * Kept across calls so a level chosen before setup is applied when setup runs.
 */
private LogLevel logLevel = LogLevel.DEBUG;

    public static Context context;

    /**
     * Starts WebRTC
     */
    public void initWebRTC(Context context) {
        // Stored on the caller's thread before the task is queued, so it is visible at once
        // although setup runs later.
        ACWebRTCManager.context = context;
        // execute gives the caller no future, so it is not told when setup finishes or fails;
        // later blocking calls still wait for it because the executor runs tasks in order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initWebRTCInternal(context);
            }
        });
    }

    private void initWebRTCInternal(Context context) {
Log.d("BBB", "initWebRTCInternal");
        // Order matters: global initialization, audio module, EGL context, codec factories, the
        // factory, then log level and configuration; PeerConnectionFactory.initialize must precede
        // the factory builder.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        PeerConnectionFactory.InitializationOptions.Builder initOptionsBuilder = PeerConnectionFactory.InitializationOptions.builder(context);
        PeerConnectionFactory.InitializationOptions initOptions = initOptionsBuilder.createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);
        AudioDeviceModule adm = createJavaAudioDevice( context );

        // A new EGL context on each setup; codec factories and calls share it, and deinit releases
        // it.
        rootEglBase = EglBase.create();

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        Log.d("BBB", "videoCodecHwAcceleration: " + videoCodecHwAcceleration);


        // Hardware codecs use the shared EGL context, and the true argument enables the Intel VP8
        // encoder; otherwise software-only codecs are used.
        if (videoCodecHwAcceleration) {
            Log.d( TAG, "DefaultVideoEncoderFactory");
            encoderFactory =
                    new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, enableH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        }else{
            Log.d( TAG, "SoftwareVideoEncoderFactory");
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }


Log.d("BBB", "PeerConnectionFactory");

        // Create peer connection factory.

        try {
            // A failure is logged and swallowed, leaving factory null on a first setup while
            // configuration is still built; setLogLevel then treats WebRTC as not initialized.
            factory = PeerConnectionFactory.builder().setOptions(options)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();

            Log.d(TAG, "Peer connection factory created.");
        } catch ( Throwable  t ) {
            Log.e("BBB", "", t );
        }
        adm.release();

        Log.d("BBB", "logLevel");
        setLogLevelInternal(logLevel);

        Log.d("BBB", "rtcConfiguration");
        // Built from the list stored at this moment, not from later setIceServerList calls.
        rtcConfiguration = new PeerConnection.RTCConfiguration( iceServerList );
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;


    }

    /**
     * A null argument becomes an empty list; a non-null list is kept by reference, so caller
     * changes made before setup runs are seen by it.
     */
    public void setIceServerList( List<PeerConnection.IceServer> iceServerList ) {
        if( iceServerList == null ) {
            this.iceServerList = new ArrayList<>();
        } else {
            this.iceServerList = iceServerList;
        }
    }

    /**
     * Stops WebRTC
     */
    public void deinitWebRTC() {
        Log.d(TAG, "begin of deinitWebRTC" );

        // Queued behind pending setup or call work; get blocks until teardown ends and any
        // exception is only logged. Calling this from a task on the same executor would block
        // forever, since get waits for a task queued behind the running one.
        Future<Void> result = executor.submit( new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deinitWebRTCInternal();
                Log.d(TAG, "end of deinitWebRTC internal" );
                return null;
            }
        } );

        try {
            result.get();
        } catch( Exception e ) {
            Log.d(TAG, "Oops: " + e.getMessage() );
        }

        Log.d(TAG, "end of deinitWebRTC" );
    }

    private void deinitWebRTCInternal() {

        Log.d(TAG, "deinitWebRTCInternal" );

        Log.d(TAG, "Closing peer connection factory.");
        // The null checks let a repeated teardown, or one after a failed setup, skip absent
        // objects; nulling the fields lets a later setup start fresh.
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // init creates a new EGL context each time
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    /**
     * Initializes WebRTC call
     */
    public ACWebRTCCall initCall( boolean withVideo, WebRTCCallEventListener webRTCCallEventListener ) {
        // The field is replaced on the caller's thread. The task and the return use the object
        // created here, even when another initCall replaces the field meanwhile.
        final ACWebRTCCall webRTCCall = this.webRTCCall = new ACWebRTCCall( webRTCCallEventListener );
        Log.d(TAG, "Init webrtc call: " + withVideo );

        Future<Void> result = executor.submit( new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on the executor after any queued setup, so it reads the fields that setup
                // wrote; the executor itself is also handed to the call.
                webRTCCall.initCall(factory, rootEglBase, executor, rtcConfiguration, withVideo);
                Log.d(TAG, "end of init call internal" );
                return null;
            }
        } );

        try {
            // Blocks until the call's setup ends; a failure is only logged and the call object is
            // still returned.
            result.get();
        } catch( Exception e ) {
            Log.d(TAG, "Oops: " + e.getMessage() );
        }
        Log.d(TAG, "end of init call" );
        return webRTCCall;
    }

    /**
     * Sets log level
     *
     * @param logL log level for libwebrtc logging
     */
    public void setLogLevel(LogLevel logL) {
        // Stored before the factory check, so even an early return leaves this level for the next
        // setup to apply.
        this.logLevel = logL;
        Log.d(TAG, "setLogLevel: " + logLevel);

        // factory is read on the caller's thread, so while setup is still queued this returns
        // early and that setup applies the stored level.
        if (factory == null) {
            Log.d(TAG, "Log level for WebRTC can only be set after initializing WebRTC");
            return;
        }

        Future<Void> result = executor.submit( new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setLogLevelInternal( logLevel );
                Log.d(TAG, "end of setLogLevel internal" );
                return null;
            }
        } );

        try {
            result.get();
        } catch( Exception e ) {
            Log.d(TAG, "Oops: " + e.getMessage() );
        }
        Log.d(TAG, "end of setLogLevel" );
    }

    /**
     * ASSERT maps to the same severity as ERROR and DEBUG to VERBOSE; the severity found becomes
     * WebRTC's debug output level.
     */
    private void setLogLevelInternal( LogLevel logLevel ) {
        // LS_INFO stays only for a level matched by no case below.
        Logging.Severity logL = Logging.Severity.LS_INFO;

        switch ( logLevel ) {
            case NONE:
                logL =  Logging.Severity.LS_NONE;
                break;
            case ERROR:
                logL =  Logging.Severity.LS_ERROR;
                break;
            case ASSERT:
                logL = Logging.Severity.LS_ERROR;
                break;
            case WARN:
                logL = Logging.Severity.LS_WARNING;
                break;
            case INFO:
                logL = Logging.Severity.LS_INFO;
                break;
            case VERBOSE:
                logL = Logging.Severity.LS_VERBOSE;
                break;
            case DEBUG:
                logL = Logging.Severity.LS_VERBOSE;
                break;
            default:
                break;
        }
        Logging.enableLogToDebugOutput(logL);
    }

    /**
     * Only videoCodecHwAcceleration has a setter here. useOpenSLES false only logs a warning, and
     * the two disable flags are inverted into the hardware echo canceller and noise suppressor
     * options.
     */
    private boolean useOpenSLES = true;
    private boolean disableBuiltInAEC = false;
    private boolean disableBuiltInNS = false;
    private boolean enableH264HighProfile = true;
    private boolean videoCodecHwAcceleration = false;

    /**
     * Counts only if called before the setup task runs, as the flag is read there once.
     */
    public void setVideoCodecHwAcceleration( boolean videoCodecHwAcceleration ) {
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    /**
     * Its record and playback error callbacks only write to the log and reach no call listener.
     */
    private AudioDeviceModule createJavaAudioDevice( Context applicationContext ) {
        if(!useOpenSLES ) {
            Log.w(TAG, "External OpenSLES ADM not implemented yet.");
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
       return JavaAudioDeviceModule.builder(applicationContext)
                .setUseHardwareAcousticEchoCanceler(!disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!disableBuiltInNS)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();

    }
}
