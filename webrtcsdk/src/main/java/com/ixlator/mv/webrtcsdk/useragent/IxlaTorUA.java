/*
 * Single process-wide entry point that couples the SIP manager with the WebRTC manager, forwards
 * configuration to both, and tracks up to two live sessions. Configuration setters are meant to
 * run before login, which wires the SIP event and instant-message callbacks, initializes the SIP
 * stack, WebRTC and audio, and only then marks the SDK logged in so call can proceed. SIP events
 * come back through the inner UASipEventListener, which updates the registration flag, adds
 * incoming sessions to the same sessionList that outgoing calls use, and passes results to the
 * application's IxlaTorEventListener.
 */
package com.ixlator.mv.webrtcsdk.useragent;

import android.content.Context;

import com.ixlator.mv.webrtcsdk.audio.WebRTCAudioManager;
import com.ixlator.mv.webrtcsdk.im.InstanceMessageStatus;
import com.ixlator.mv.webrtcsdk.im.InstantMessageCallback;
import com.ixlator.mv.webrtcsdk.log.ILog;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.log.LogLevel;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSessionImpl;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;
import com.ixlator.mv.webrtcsdk.sip.ACSipManager;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.sip.listeners.SipEventListener;
import com.ixlator.mv.webrtcsdk.sip.pjsip.ACPjSipManager;
import com.ixlator.mv.webrtcsdk.webrtc.ACWebRTCCall;
import com.ixlator.mv.webrtcsdk.webrtc.ACWebRTCManager;
import com.ixlator.mv.webrtcsdk.webrtc.SdpUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Applications using the WebRTC SDK can establish new calls by instantiating an IxlaTorUA object and
 * invoking the call method. If the UA should also be able  to receive incoming calls, the UA must open a local port.
 * Integrating the IxlaTor SDK at the first step requires creating a global IxlaTorUA instance (singleton)
 * that holds and manages all interactions with the SIP proxy.
 */
public final class IxlaTorUA {

    private static final String TAG = "IxlaTorUA";
    /**
     * Caps outgoing and incoming sessions together: call throws once it is reached, and incoming
     * calls are rejected.
     */
    private static final int MAX_SESSIONS = 2;

    /**
     * Extra REGISTER headers; initOauthHeaders adds the bearer entry here and hands the table to
     * the SIP manager.
     */
    private Hashtable<String, String> registerHeaders;
    /**
     * Extra INVITE headers that call merges into each outgoing request's headers, overriding
     * caller entries with the same name.
     */
    private Hashtable<String, String> inviteHeaders;
    /**
     * Live sessions; a session's ID is the lowest one free when it is added, and an entry stays
     * until removeSession is called.
     */
    private ArrayList<IxlaTorSession> sessionList = new ArrayList<>();
    private ACSipManager acSipManager;
    private ACWebRTCManager aCWebRTCManager;
    private UASipEventListener uaSipEventListener = new UASipEventListener();
    /**
     * Last registration result reported by the SIP layer, returned by isRegistered; separate from
     * sdkLoggedIn.
     */
    private boolean loginState = false;
    private IxlaTorEventListener eventListener;
    private boolean oauthEnabled = false;
    private boolean autoLogin = false;
    private String accessToken;
    /**
     * True from the end of login until logout starts; call and handleNetworkChange check it.
     */
    private boolean sdkLoggedIn = false;

    /**
     * Set by login or setContext and cleared by logout.
     */
    private Context context;

    /**
     * Only fetches the two manager singletons; no SIP or WebRTC work happens until login.
     */
    private IxlaTorUA() {
        acSipManager = ACSipManager.getSipManager();
        aCWebRTCManager = ACWebRTCManager.getInstance();
        Log.d(TAG, "IxlaTorUA created");
    }

    private static IxlaTorUA instance = null;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public synchronized static IxlaTorUA getInstance() {
        if (instance == null)
            instance = new IxlaTorUA();

        return instance;
    }

    /**
     * Set server configuration. Must be called before any SIP interaction must be started.
     *
     * @param proxyAddress  IP address or URL of the SIP inrerface
     * @param proxyPort     Port of the SIP interface
     * @param layerDomain   Domain to be set
     * @param transport     {@link Transport}
     * @param iceServerList list of stun/turn servers to get candidates for ICE
     */
    public void setServerConfig(String proxyAddress, int proxyPort, String layerDomain, Transport transport, List<PeerConnection.IceServer> iceServerList) {
        // Proxy and transport go to the SIP manager and ICE servers to the WebRTC manager, so one
        // call configures both stacks.
        acSipManager.setServerConfig(proxyAddress, proxyPort, layerDomain, transport);
        aCWebRTCManager.setIceServerList(iceServerList);
    }

    /**
     * Set account configuration. Must be called before any SIP interaction must be started.
     *
     * @param username    SIP username
     * @param displayname Display name of the SIP account
     * @param password    Password to be set
     */
    public void setAccount(String username, String displayname, String password) {
        // The authorization name defaults to the SIP username.
        setAccount(username, displayname, password, username);
    }

    /**
     * Set account configuration. Must be called before any SIP interaction must be started.
     *
     * @param username          SIP username
     * @param displayname       Display name of the SIP account
     * @param password          Password to be set
     * @param authorizationName Auth user name credentials of the SIP account
     */

    public void setAccount(String username, String displayname, String password, String authorizationName) {
        acSipManager.setAccount(username, displayname, password, authorizationName);
    }

    /**
     * Set logging level. Must be called before any SIP interaction must be started.
     *
     * @param logLevel level enum lower levels included the higher level information
     */
    public void setLogLevel(LogLevel logLevel) {
        // The level goes to the SDK logger and to both managers, so all three filter the same way.
        Log.setLogLevel(logLevel);
        acSipManager.setLogLevel(logLevel);
        aCWebRTCManager.setLogLevel(logLevel);
    }

    /**
     * Set Logger. Must be called before any SIP interaction must be started.
     *
     * @param logger The logger that will be used by the SDK
     */
    public void setLogger(ILog logger) {
        Log.setLogger(logger);
    }


    /**
     * Call this method before any interaction with the SDK is performed.
     *
     * @param context context of the activity
     */

    public void login(Context context) {
        login(context, true);
    }

    /**
     * Call this method before any interaction with the SDK is performed.
     *
     * @param context     context of the activity
     * @param autoRefresh automatically refresh registration
     */
    public void login(Context context, boolean autoRefresh) {
        // Order matters: the SIP event and instant-message callbacks are attached before init, so
        // events raised during initialization already reach this object, and sdkLoggedIn is set
        // last, so call is refused until SIP, WebRTC and audio are all initialized. autoRefresh is
        // passed to the SIP manager's init.
        Log.d(TAG, "login");
        this.context = context;
        this.autoLogin = autoRefresh;
        ACConfiguration.getConfiguration().init(context);
        acSipManager.setSipEventListener(uaSipEventListener);
        acSipManager.setInstantMessageCallback(instantMessageCallback);
        Log.d(TAG, "init sip stack");
        acSipManager = ACSipManager.getSipManager();
        acSipManager.init(autoRefresh);
        Log.d(TAG, "init webrtc");
        aCWebRTCManager.initWebRTC(context);
        WebRTCAudioManager.getInstance().init(context);
        sdkLoggedIn = true;
    }

    /**
     * Writes an Authorization entry with the Bearer prefix into both header tables, creating
     * either table if absent. The register table goes to the SIP manager at once; the invite table
     * is read only by the next call. Tables the application supplied through the extra-header
     * setters are these same objects and gain the entry. A null token yields the text "Bearer
     * null".
     */
    private void initOauthHeaders() {
        if (registerHeaders == null)
            registerHeaders = new Hashtable<String, String>();
        registerHeaders.put("Authorization", "Bearer " + accessToken);
        acSipManager.setRegisterHeaders(registerHeaders);
        if (inviteHeaders == null)
            inviteHeaders = new Hashtable<String, String>();
        inviteHeaders.put("Authorization", "Bearer " + accessToken);
    }

    /**
     * Call this method before the application is closed.
     */
    public void logout() {
        Log.d(TAG, "logout");
        // Clearing the flag first makes call and handleNetworkChange refuse work while the stacks
        // are torn down; sessionList is left as it is.
        sdkLoggedIn = false;
        context = null;
        acSipManager.deinit();
        aCWebRTCManager.deinitWebRTC();
    }

    /**
     * Add listener to global IxlaTorUA object to receive state changes and incoming sessions.
     *
     * @param listener event handler to receive callbacks.
     */
    public void setListener(IxlaTorEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Establishing a new outgoing call
     *
     * @param callTo        Remote Contact Information
     * @param withVideo     true when video is intended
     * @param inviteHeaders Optional parameters to be added to the invite
     * @return new IxlaTorSession created
     * @throws WebRTCException when logged out or the maximum number of sessions is reached
     */
    public IxlaTorSession call(RemoteContact callTo, boolean withVideo, Hashtable<String, String> inviteHeaders) throws WebRTCException {
        // Checks run in order, logged-out state first and then the session cap, so a logged-out UA
        // never reaches the hold step.
        if (!sdkLoggedIn) {
            throw new WebRTCException(WebRTCException.WebRTCExceptionCode.LOGGED_OUT);
        }
        if (sessionList.size() >= MAX_SESSIONS)
            throw new WebRTCException(WebRTCException.WebRTCExceptionCode.MAX_NR_OF_SESSIONS_REACHED);

        // Each existing session is asked to hold before the new call is placed.
        for (IxlaTorSession session : sessionList)
            session.hold(true);

        // UA-level headers are copied over the caller's table, so same-named keys take the UA
        // value: caller {X-A=1, Authorization=x} with UA {Authorization=Bearer t} yields {X-A=1,
        // Authorization=Bearer t}. A null caller table is replaced with a new one; a non-null one
        // is changed in place.
        if (this.inviteHeaders != null) {
            if (inviteHeaders == null) {
                inviteHeaders = new Hashtable<>();
            }
            inviteHeaders.putAll(this.inviteHeaders);
        }

        IxlaTorSessionImpl session = IxlaTorSessionImpl.call(callTo, withVideo, inviteHeaders);
        // The ID is the lowest one no other session has: with one session 0 already present, the
        // new one gets 1.
        sessionList.add(session);
        session.setSessionID(freeSessionID(session));
        return session;
    }

    /**
     * Define extra headers for the next register requests
     *
     * @param extraHeaders Optional parameters to be added to the register
     */
    public void setRegisterExtraHeaders(Hashtable<String, String> extraHeaders) {
        // Replaces the stored table reference; a later setOauthToken adds its Authorization entry
        // to this same table.
        registerHeaders = extraHeaders;
        acSipManager.setRegisterHeaders(extraHeaders);
    }

    /**
     * Define extra headers for the next invite
     *
     * @param extraHeaders Optional parameters to be added to the invite
     */
    public void setInviteExtraHeaders(Hashtable<String, String> extraHeaders) {
        // Replaces the table; call merges it into every later INVITE, and setOauthToken adds its
        // Authorization entry to it.
        inviteHeaders = extraHeaders;
    }

    /**
     * Get all extra headers that  will  be added to the invite
     *
     * @return extra headers result
     */
    public Hashtable<String, String> getInviteHeaders() {
        // Returns the stored table itself, so changes the caller makes affect later calls.
        return inviteHeaders;
    }

    /**
     * Get all extra headers that  will  be added to the register
     *
     * @return extra headers result
     */
    public Hashtable<String, String> getRegisterHeaders() {
        return registerHeaders;
    }

    private IxlaTorSession getCallByCallId(String callID) {
        for (IxlaTorSession session : sessionList) {
            if (callID.equals(((IxlaTorSessionImpl) session).getAcCall().getCallID()))
                return session;
        }
        return null;
    }

    /**
     * Remove a specific session from session list.
     *
     * @param session The session to remove
     */
    public void removeSession(IxlaTorSession session) {
        // Sessions count toward MAX_SESSIONS until removed here; removal shifts later entries
        // down, but their stored IDs stay the same.
        sessionList.remove(session);
    }

    /**
     * The lowest ID that no session in the list but this one has, so IDs stay unique when an
     * earlier session was removed.
     */
    private int freeSessionID(IxlaTorSession session) {
        for (int id = 0; ; id++) {
            boolean taken = false;
            for (IxlaTorSession other : sessionList) {
                taken |= other != session && other.getSessionID() == id;
            }
            if (!taken) {
                return id;
            }
        }
    }

    /**
     * Asks every session whose ID differs from the answered one to hold.
     */
    public void answeringCall(IxlaTorSession answerSession) {
        for (IxlaTorSession session : sessionList) {
            if (session.getSessionID() != answerSession.getSessionID()) {
                Log.d(TAG, "Putting call on hold: " + session.getSessionID());
                session.hold(true);
            }
        }
    }

    /**
     * Does nothing unless logged in; otherwise each session handles the change first, then the SIP
     * manager, and only when it reports itself initialized.
     */
    public void handleNetworkChange() {
        Log.d(TAG, "Handle network change");
        if (!sdkLoggedIn) {
            Log.d(TAG, "not handling network change since the SDK is not logged in");
            return;
        }
        for (IxlaTorSession session : sessionList) {
            ((IxlaTorSessionImpl) session).handleNetworkChange();
        }
        if (acSipManager != null && acSipManager.isInitialized())
            acSipManager.handleNetworkChange();
    }

    /**
     * Disconnect call on broken network, this define the default connection behavior. Must be called before calling
     * a new call.
     *
     * @param disconnectOnBroken True if you wan't to disconnect on broken network. If you choose to
     *                           disable this you then need to handle call termination on disconnected state.
     *                           Please note that is is HL application responsibility to not assume that a call is
     *                           terminated, and allow any reconnection mechanism or use get stats to decide to
     *                           terminate call and start a new call to avoid on hold state forever.
     */
    public void disconnectOnBrokenConnection(boolean disconnectOnBroken) {
        // The WebRTC flag takes the opposite value: passing false tells ACWebRTCCall to handle
        // broken connections itself and also turns on contact rewrite; passing true leaves contact
        // rewrite as it was.
        Log.d(TAG, "disconnectOnBrokenConnection");
        ACWebRTCCall.setHandleBrokenConnection(!disconnectOnBroken);
        if (!disconnectOnBroken)
            setContactRewrite(true);
    }

    /**
     * Get the session based on index
     * @param sessionIndex The index of the session
     * @return {@link IxlaTorSession} the session object, or null if the index is beyond the list of sessions
     */
    public IxlaTorSession getSession(int sessionIndex) {
        // Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
        // IndexOutOfBoundsException. With two sessions, index 2 returns null.
        if (sessionIndex >= sessionList.size())
            return null;
        return sessionList.get(sessionIndex);
    }

    /**
     * Return the registration state of the stack.
     * @return boolean  true represent state is registered, otherwise false
     */
    public boolean isRegistered() {
        return loginState;
    }

    /**
     * Define whether SIP session timers are used
     *
     * @param use true to use session timers
     */
    public void setUseSessionTimer(boolean use) {
        acSipManager.setUseSessionTimer(use);
    }

    /**
     * Adapter from SIP-layer events to session handling and application callbacks; login attaches
     * it to the SIP manager, and it runs on the SDK thread.
     */
    private class UASipEventListener implements SipEventListener {
        public void loginStateChanged(boolean isLogin, int statusCode, String reason) {
            // Stored before the callback, so isRegistered already reflects the new state inside
            // it.
            loginState = isLogin;

            if (eventListener != null)
                try {
                    eventListener.loginStateChanged(isLogin, statusCode, reason);
                } catch (Throwable e) {
                    Log.d(TAG, "Error in callback - loginStateChanged. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
                    e.printStackTrace();
                }

        }

        @Override
        public void incomingCall(String sdp, ACSipCall call, InfoAlert infoAlert) {
            // Video is decided from the offered SDP, and the session is created before the
            // redirect decision on either path.
            boolean video = SdpUtils.sdpHasVideo(sdp);
            Log.d(TAG, "Incoming call, video: " + video + " redirect:" + ACConfiguration.getConfiguration().getRedirectEnabled());
            final IxlaTorSessionImpl session = IxlaTorSessionImpl.createIncomingCall(call, video);

            // Redirect path: the redirect runs on a new thread with no extra headers, and the
            // session is neither added to sessionList nor reported to the application.
            if (ACConfiguration.getConfiguration().getRedirectEnabled()) {
                Log.d(TAG, "Redirect enabled: call will be answered with redirect to: " + ACConfiguration.getConfiguration().getRedirectContact().getUserName());
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        session.redirect(ACConfiguration.getConfiguration().getRedirectContact(), null);
                    }
                });
                t.start();
            } else {
                // Over the cap, the call is rejected with no extra headers and the application is
                // not told.
                if (sessionList.size() >= MAX_SESSIONS) {
                    session.reject(null);
                } else {
                    // Order is add, take a free ID, send ringing, then notify, so the
                    // listener sees a session that is already counted and ringing.
                    sessionList.add(session);
                    session.setSessionID(freeSessionID(session));
                    session.sendRinging();
                    if (eventListener != null)
                        try {
                            eventListener.incomingCall(session, infoAlert);
                        } catch (Throwable e) {
                            Log.d(TAG, "Error in callback - loginStateChanged. This method is called from the SDK thread, please make sure not to run UI operations on this tread");
                            e.printStackTrace();
                        }
                }
            }

        }
    }

    /**
     * Get Register Expires default value
     *
     * @return registerExpires value of default registration time
     */
    public int getRegExpires() {
        // Registration expiry, user agent and contact rewrite go straight to the ACPjSipManager
        // singleton rather than through acSipManager.
        return ACPjSipManager.getInstance().getRegExpires();
    }

    /**
     * Register Expires default value
     *
     * @param defaultRegExpires value of default registration time
     */

    public void setRegExpires(int defaultRegExpires) {
        ACPjSipManager.getInstance().setRegExpires(defaultRegExpires);
    }

    /**
     * Get SDK User Agent value
     *
     * @return user agent default value of SDK
     */
    public String getUserAgent() {
        return ACPjSipManager.getInstance().getUserAgent();
    }

    /**
     * Set SDK User Agent value
     *
     * @param userAgent user agent value for SDK, this value will appear on any SIP new request
     */
    public void setUserAgent(String userAgent) {
        ACPjSipManager.getInstance().setUserAgent(userAgent);
    }

    /**
     * Get the session list
     *
     * @return sessionList List of sessions
     */
    public ArrayList<IxlaTorSession> getSessionList() {
        // Returns the live list, not a copy; changes made through it alter the session count that
        // call and incomingCall check.
        return sessionList;
    }

    /**
     * Define if in re-registration to use contact rewrite
     *
     * @param contactRewrite true to enable contact rewrite
     */
    public void setContactRewrite(boolean contactRewrite) {
        ACPjSipManager.getInstance().setContactRewrite(contactRewrite);
    }

    /**
     * Add Push notification Configuration for FCM provider
     *
     * @param context           Application context
     * @param registrationToken The token received from onToken
     * @param projectID         The ID of your Firebase project, it can be found in the project's Firebase console.
     */
    public void setPushToken(Context context, String registrationToken, String projectID) {
        // Compares the new token and project ID with the stored ones, always saves both plus the
        // fixed provider "fcm", and asks the SIP manager to refresh headers only if either
        // differed. With stored token a and project p, new token a and project q gives changed
        // true.
        String tmpRegistrationToken = Storage.loadString(context, Storage.PN_REGISTRATION_TOKEN, null);
        String tmpProjectID = Storage.loadString(context, Storage.PN_PROJECT_ID, null);
        boolean changed = false;

        if (!compare(tmpRegistrationToken, registrationToken))
            changed = true;

        if (!compare(tmpProjectID, projectID))
            changed = true;

        Storage.saveString(context, Storage.PN_REGISTRATION_TOKEN, registrationToken);
        Storage.saveString(context, Storage.PN_PROJECT_ID, projectID);
        Storage.saveString(context, Storage.PN_PROVIDER, "fcm");
        if (changed && acSipManager != null)
            acSipManager.sipHeadersChanged();

    }

    /**
     * Update Registration token for FCM provider
     *
     * @param context           Application context
     * @param registrationToken The token received from onToken
     */
    public void updatePushToken(Context context, String registrationToken) {
        // Same as setPushToken but for the token alone; project ID and provider stay as stored.
        String tmpRegistrationToken = Storage.loadString(context, Storage.PN_REGISTRATION_TOKEN, null);
        boolean changed = false;

        if (!compare(tmpRegistrationToken, registrationToken))
            changed = true;

        Storage.saveString(context, Storage.PN_REGISTRATION_TOKEN, registrationToken);
        if (changed && acSipManager != null)
            acSipManager.sipHeadersChanged();

    }

    /**
     * Get application context
     *
     * @return context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Set a default context if non is provided.
     *
     * @param context context of the application
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Compares two strings, either of which may be null
     *
     * @param str1 first string
     * @param str2 second string
     * @return true if strings equal (taking into count null values), false otherwise.
     */
    private boolean compare(String str1, String str2) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null string.
        return (str1 == null ? str2 == null : str1.equals(str2));
    }

    /**
     * Method to add the ability to turn on \ off video codec hardware acceleration during initialization.
     */
    public void setVideoCodecHardwareAceleration(boolean videoCodecHwAcceleration) {
        aCWebRTCManager.setVideoCodecHwAcceleration(videoCodecHwAcceleration);
    }

    /**
     * Set the OAuth2.0 Token to be used in the headers
     *
     * @param accessToken Access Token
     */

    public void setOauthToken(String accessToken) {
        // changed is computed before the token is overwritten. The Authorization entries are
        // rebuilt on every call, but the SIP manager is asked to refresh headers only when the
        // token differs, so the second of two identical calls triggers no refresh.
        boolean changed = false;

        if (!compare(this.accessToken, accessToken))
            changed = true;
        oauthEnabled = true;
        this.accessToken = accessToken;
        initOauthHeaders();
        if (changed && acSipManager != null)
            acSipManager.sipHeadersChanged();
    }

    /**
     * Sends an instant message to the given remote contact
     *
     * @param remoteContact RemoteContact object
     * @param content       Message contents
     * @return The ID of the instant message
     */
    public long sendInstantMessage(RemoteContact remoteContact, String content) {
        // Returns the message ID from the SIP manager; the delivery result arrives later through
        // onInstantMessageStatus with that ID.
        return acSipManager.sendInstantMessage(remoteContact, content);
    }

    /**
     * Registered with the SIP manager in login; unlike the SIP event listener, these forwards to
     * the application are not wrapped in try blocks.
     */
    private InstantMessageCallback instantMessageCallback = new InstantMessageCallback() {
        @Override
        public void onInstantMessage(RemoteContact remoteContact, String text) {
            if (eventListener != null)
                eventListener.onIncomingInstantMessage(remoteContact, text);
        }

        @Override
        public void onInstantMessageStatus(int statusCode, long messageID) {
            InstanceMessageStatus instanceMessageStatus;
            // Only 200, 202 and 404 have their own statuses; every other code, such as 486 or 500,
            // becomes UNKNOWN_ERROR.
            switch (statusCode) {
                case 200:
                    instanceMessageStatus = InstanceMessageStatus.SUCCESS;
                    break;
                case 202:
                    instanceMessageStatus = InstanceMessageStatus.ACCEPTED;
                    break;
                case 404:
                    instanceMessageStatus = InstanceMessageStatus.NOT_FOUND;
                    break;
                default:
                    instanceMessageStatus = InstanceMessageStatus.UNKNOWN_ERROR;
                    break;
            }
            if (eventListener != null)
                eventListener.onInstantMessageStatus(instanceMessageStatus, messageID);
        }
    };

    /**
     * Enable or disable TLS server verification. Can be used only in TLS
     *
     * @param enabled true to verify the server (the default).
     */

    public void setVerifyServer(boolean enabled) {
        acSipManager.setTlsVerifyServer(enabled);
    }

    /**
     * Set CA file in TLS.
     *
     * @param filePath File path to set
     */
    public void setCaCertFilePath(String filePath) {
        acSipManager.setCaCertFilePath(filePath);
    }

    /**
     * Configure a session timeout value to use for SIP sessions.
     *
     * @param expiresInSeconds Timeout in seconds
     */
    public void setSessionExpiresTimeout(int expiresInSeconds) {
        if (acSipManager != null)
            acSipManager.setSessionExpiresTimeout(expiresInSeconds);
    }

    /**
     * Set name servers to the sip engine.
     *
     * @param nameServerList  List of name servers
     * @param useDefaultFirst Use default name servers
     */
    public void setNameServers(ArrayList<String> nameServerList, boolean useDefaultFirst) {
        if (acSipManager != null)
            acSipManager.setNameServers(nameServerList, useDefaultFirst);
    }

    /**
     * Sets the supported methods (Allow Header).
     *
     * @param methodList List of methods
     */
    public void setAllowHeader(String[] methodList) {
        if (acSipManager != null)
            acSipManager.setAllowHeader(methodList);
    }
}
