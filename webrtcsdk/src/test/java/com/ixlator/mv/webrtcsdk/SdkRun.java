package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixlator.mv.webrtcsdk.im.InstanceMessageStatus;
import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSessionEventListener;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorEventListener;
import com.ixlator.mv.webrtcsdk.useragent.IxlaTorUA;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.pjsip.pjsua2.FarEnd;
import org.webrtc.PeerConnection;

/**
 * Shared setup of the SDK tests: the UA pointed at the stand-in far end on this machine, listeners
 * that record what the app would see, and waits that keep Android's main looper running.
 */
public abstract class SdkRun {
    protected static final String PROXY = "localhost";

    protected final IxlaTorUA ua = IxlaTorUA.getInstance();
    protected final Context context = RuntimeEnvironment.getApplication();
    /** What the app's listeners saw, as text, in order. */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<IxlaTorSession> incoming = new CopyOnWriteArrayList<>();
    protected final List<InfoAlert> infoAlerts = new CopyOnWriteArrayList<>();
    protected final List<TerminationInfo> terminations = new CopyOnWriteArrayList<>();

    protected final IxlaTorEventListener appListener = new IxlaTorEventListener() {
        public void incomingCall(IxlaTorSession session, InfoAlert infoAlert) {
            session.addSessionEventListener(sessionListener);
            incoming.add(session);
            infoAlerts.add(infoAlert);
            events.add("incoming");
        }

        public void loginStateChanged(boolean loggedIn, int statusCode, String reason) {
            events.add("login " + loggedIn + " " + statusCode + " " + reason);
        }

        public void onIncomingInstantMessage(RemoteContact remoteContact, String content) {
            events.add("im " + remoteContact.getUserName() + "@" + remoteContact.getDomain() + " " + content);
        }

        public void onInstantMessageStatus(InstanceMessageStatus status, long messageID) {
            events.add("im-status " + status + " " + messageID);
        }
    };

    protected final IxlaTorSessionEventListener sessionListener = new IxlaTorSessionEventListener() {
        public void callTerminated(IxlaTorSession session, TerminationInfo info) {
            terminations.add(info);
            events.add("terminated " + info.callTermination + " " + info.statusCode + " " + info.reason);
        }

        public void callProgress(IxlaTorSession session) {
            events.add("progress " + session.getSessionID() + " " + session.getCallState());
        }

        public void reinviteWithVideoCallback(IxlaTorSession session) {
            events.add("video");
        }

        public void cameraSwitched(boolean isFrontFacingNow) {
            events.add("camera front " + isFrontFacingNow);
        }

        public void mediaFailed(IxlaTorSession session) {
            events.add("media failed");
        }

        public void incomingNotify(NotifyEvent notifyEvent, String notifyNote) {
            events.add("notify " + notifyEvent + " " + notifyNote);
        }
    };

    @Before
    public void setUpUa() {
        FarEnd.reset();
        configure(Transport.UDP);
        ua.setListener(appListener);
    }

    @After
    public void tearDownUa() {
        for (IxlaTorSession session : new ArrayList<>(ua.getSessionList())) {
            session.terminate();
        }
        awaitThat(() -> ua.getSessionList().isEmpty());
        if (ua.getContext() != null) {
            ua.logout();
        }
        ua.setListener(null);
        FarEnd.reset();
    }

    protected void configure(Transport transport) {
        ua.setServerConfig(PROXY, 5060, PROXY, transport, null);
        ua.setAccount("alice", "Alice", "secret");
    }

    protected void login() {
        ua.login(context);
        awaitEvent("login true 200 null");
    }

    /** An outgoing call the far end answers at once, for tests of the SIP side. */
    protected IxlaTorSession call(String user, boolean video) throws Exception {
        RemoteContact contact = contact(user);
        IxlaTorSession session = ua.call(contact, video, null);
        session.addSessionEventListener(sessionListener);
        awaitThat(() -> session.getCallState() == CallState.CONNECTED);
        return session;
    }

    /** An outgoing call that the far end leaves ringing, with the session listener added. */
    protected IxlaTorSession ringingCall(String user, boolean video, Hashtable<String, String> headers) throws Exception {
        FarEnd.answerNext("INVITE", 180, "Ringing");
        IxlaTorSession session = ua.call(contact(user), video, headers);
        session.addSessionEventListener(sessionListener);
        awaitThat(() -> session.getCallState() == CallState.RINGING);
        return session;
    }

    /**
     * An outgoing call answered once call() has returned, and its media connected. (When the far
     * end answers before call() returns, the SDK drops the SDP answer: its SIP call is not set yet.)
     */
    protected IxlaTorSession connectedCall(String user, boolean video) throws Exception {
        IxlaTorSession session = ringingCall(user, video, null);
        PeerConnection pc = newestPc();
        FarEnd.answer(null, 200, "OK");
        awaitThat(() -> session.getCallState() == CallState.CONNECTED
                && pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        return session;
    }

    /** The peer connection made last. */
    protected static PeerConnection newestPc() {
        List<PeerConnection> live = PeerConnection.getLive();
        return live.get(live.size() - 1);
    }

    /** The first line of text that starts with prefix, or null. */
    protected static String line(String text, String prefix) {
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** How many messages this side sent whose start line begins with startLine. */
    protected static int count(String startLine) {
        return (int) FarEnd.received().stream().filter(m -> m.startsWith(startLine)).count();
    }

    protected static RemoteContact contact(String user) {
        RemoteContact contact = new RemoteContact();
        contact.setUserName(user);
        contact.setDomain(PROXY);
        return contact;
    }

    protected void awaitEvent(String event) {
        awaitThat(() -> events.contains(event));
    }

    /** Waits up to 15 s for the condition, running the main looper meanwhile. */
    protected static void awaitThat(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
