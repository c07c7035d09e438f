/*
 * An app's use of the SDK in one Activity: it shows the SDK's video layout, logs in, calls a
 * contact with video once registered, shows the video, sends a DTMF key, reads the call's
 * statistics after a few seconds, hangs up, logs out and finishes. It prints what it sees. (On a
 * device, an app first asks the user for the CAMERA and RECORD_AUDIO permissions.)
 */
package com.ixlator.mv.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixlator.mv.webrtcsdk.R;
import com.ixlator.mv.webrtcsdk.im.InstanceMessageStatus;
import com.ixlator.mv.webrtcsdk.session.ACCallStatistics;
import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.DTMF;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSessionEventListener;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorEventListener;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorUA;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;

public class VideoCallActivity extends Activity implements IxlaTorEventListener, IxlaTorSessionEventListener {

    /** Intent extra: the SIP server's host name; "localhost" when absent. */
    public static final String EXTRA_SERVER = "server";

    private static final int SERVER_PORT = 5060;
    private static final String USER = "alice";
    private static final String DISPLAY_NAME = "Alice";
    private static final String PASSWORD = "secret";
    private static final String CALLEE = "bob";
    private static final long DTMF_AFTER_MS = 1000;
    private static final long STATS_AFTER_MS = 3000;

    private final IxlaTorUA ua = IxlaTorUA.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String server;
    private IxlaTorSession session;
    private boolean started;
    private boolean inCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_webrtc_video);

        server = getIntent().getStringExtra(EXTRA_SERVER);
        if (server == null) {
            server = "localhost";
        }
        ua.setServerConfig(server, SERVER_PORT, server, Transport.UDP, null);
        ua.setAccount(USER, DISPLAY_NAME, PASSWORD);
        ua.setListener(this);
        show("login as " + USER + " at " + server + ":" + SERVER_PORT);
        ua.login(this);
    }

    /** Places the video call; runs on the main thread. */
    private void callContact() {
        RemoteContact contact = new RemoteContact();
        contact.setUserName(CALLEE);
        contact.setDomain(server);
        show("calling " + CALLEE + "@" + server + " with video");
        try {
            session = ua.call(contact, true, null);
        } catch (WebRTCException e) {
            show("call failed: " + e.getMessage());
            logoutAndFinish();
            return;
        }
        session.addSessionEventListener(this);
    }

    /** Once connected: video into the layout; once media flows, a DTMF key; later the statistics. */
    private void startInCall() {
        try {
            session.showVideo(this);
            show("video shown in the ac_webrtc_video layout");
        } catch (WebRTCException e) {
            show("no video: " + e.getMessage());
        }
        handler.postDelayed(this::sendKey, DTMF_AFTER_MS);
        handler.postDelayed(this::readStatsAndHangUp, STATS_AFTER_MS);
    }

    private void sendKey() {
        session.sendDTMF(DTMF.FIVE);
        show("sent DTMF " + DTMF.FIVE.getDTMFString());
    }

    private void readStatsAndHangUp() {
        ACCallStatistics stats = session.getStats();
        if (stats != null) {
            show("stats: received " + stats.rtpInboundStats.packetsReceived + " packets / "
                    + stats.rtpInboundStats.bytesReceived + " bytes, lost "
                    + stats.rtpInboundStats.packetsLost + ", jitter " + stats.rtpInboundStats.jitter
                    + "; sent " + stats.rtpOutboundStats.packetsSent + " packets / "
                    + stats.rtpOutboundStats.bytesSent + " bytes");
        }
        show("hanging up after " + session.duration() + " s");
        session.terminate();
    }

    private void logoutAndFinish() {
        ua.logout();
        ua.setListener(null);
        finish();
    }

    private static void show(String text) {
        System.out.println("[app] " + text);
    }

    // IxlaTorEventListener: these run on the SDK's thread, so UI work goes to the main thread.

    @Override
    public void loginStateChanged(boolean loggedIn, int statusCode, String reason) {
        show("login state: " + (loggedIn ? "logged in" : "logged out") + " (" + statusCode + " " + reason + ")");
        if (!started) {
            // the answer to login: call once registered, else give up
            started = true;
            runOnUiThread(loggedIn ? this::callContact : this::logoutAndFinish);
        }
    }

    @Override
    public void incomingCall(IxlaTorSession incoming, InfoAlert infoAlert) {
        show("incoming call from " + incoming.getRemoteNumber().getUserName() + ": rejected");
        incoming.reject(null);
    }

    @Override
    public void onIncomingInstantMessage(RemoteContact remoteContact, String content) {
        show("message from " + remoteContact.getUserName() + ": " + content);
    }

    @Override
    public void onInstantMessageStatus(InstanceMessageStatus status, long messageID) {
    }

    // IxlaTorSessionEventListener

    @Override
    public void callProgress(IxlaTorSession s) {
        CallState state = s.getCallState();
        show("call progress: " + state);
        if (state == CallState.CONNECTED && !inCall) {
            inCall = true;
            runOnUiThread(this::startInCall);
        }
    }

    @Override
    public void callTerminated(IxlaTorSession s, TerminationInfo info) {
        show("call terminated: " + info.callTermination + " (" + info.statusCode + " " + info.reason + ")");
        runOnUiThread(this::logoutAndFinish);
    }

    @Override
    public void reinviteWithVideoCallback(IxlaTorSession s) {
        show("remote video started");
    }

    @Override
    public void cameraSwitched(boolean isFrontFacingNow) {
        show("camera switched, front: " + isFrontFacingNow);
    }

    @Override
    public void mediaFailed(IxlaTorSession s) {
        show("media failed");
    }

    @Override
    public void incomingNotify(NotifyEvent notifyEvent, String notifyNote) {
        show("notify " + notifyEvent + ": " + notifyNote);
    }
}
