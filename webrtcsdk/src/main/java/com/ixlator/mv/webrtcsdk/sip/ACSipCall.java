/*
 * One call on the SIP layer: its remote party, headers, listeners and SIP dialogs (one active,
 * more while a transfer or replacement is under way), and the operations that the engine
 * (ACPjSipCall) carries out.
 */
package com.ixlator.mv.webrtcsdk.sip;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.CallTransferState;
import com.ixlator.mv.webrtcsdk.session.DTMF;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the per-call state that the engine subclass reads and writes. getCallState and
 * getActiveDialogID both go through the dialogs list, so a dialog must be active before either is
 * called.
 */
public abstract class ACSipCall {

    /**
     * Asks the media side for SDP and tells it of SDP that arrived.
     */
    public interface IRequestSDP {
        String requestLocalSDP(String remoteSDP, int dialogID);

        void incomingReinvite(String remoteSDP);

        void onCallAnswered(String remoteSDP);

        void onCallReplaced(String remoteSDP, int dialogID);

        void onTransferHold(boolean hold);
    }

    /**
     * Call events for the session.
     */
    public interface ICallEventListener {
        void callTerminated(TerminationInfo terminationInfo);

        void callProgress(CallState callState);

        void reinviteWithVideoCallback();

        void incomingTransfer();

        void transferDialogTerminated(int dialogID, int newDialogID);

        void incomingNotify(NotifyEvent notifyEvent, String data);
    }

    protected RemoteContact remoteContact;
    protected Hashtable<String, String> inviteHeaders;
    protected IRequestSDP requestSDPListener;
    protected ICallEventListener callEventListener;
    /**
     * transferRemoteContact, transferRemoteCall, redirectContact and startTime are not written in
     * this class. The getters below return them as they stand, and the object fields are null
     * until a subclass sets them.
     */
    protected RemoteContact transferRemoteContact;
    protected ACSipCall transferRemoteCall;
    protected CallTermination terminationReason;
    protected RemoteContact redirectContact;
    protected long startTime;
    /**
     * Holds the last SDP given to setRemoteSDP, or null before the first call.
     */
    private String remoteSDP;
    /**
     * Each loop below walks a snapshot of the CopyOnWriteArrayList. A dialog added or removed from
     * another thread during a lookup therefore does not throw ConcurrentModificationException.
     * Each add or remove copies the list.
     */
    private final List<CallDialog> dialogs = new CopyOnWriteArrayList<CallDialog>();

    /**
     * The dialog is added inactive. setActiveDialog then sets the flag on every dialog, so the
     * other dialogs lose it. Adding an id that is already present creates a second entry:
     * setActiveDialog would mark both, while getDialog and removeDialog find only the first.
     */
    public void addCallDialog(int id, boolean active) {
        dialogs.add(new CallDialog(id, false));
        if (active) {
            setActiveDialog(id);
        }
    }

    /**
     * Returns the first dialog flagged active. It returns null when none is, for example before
     * any dialog is added, or after the active one is removed.
     */
    public CallDialog getActiveDialog() {
        for (CallDialog dialog : dialogs) {
            if (dialog.isActiveDialog()) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Precondition: an active dialog exists. Otherwise getActiveDialog returns null and this line
     * throws NullPointerException. getCallState below has the same precondition.
     */
    public int getActiveDialogID() {
        return getActiveDialog().getId();
    }

    public CallDialog getDialog(int id) {
        for (CallDialog dialog : dialogs) {
            if (dialog.getId() == id) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Sets each dialog's flag to true only where its id matches. An id that is not in the list
     * leaves no dialog active.
     */
    public void setActiveDialog(int id) {
        for (CallDialog dialog : dialogs) {
            dialog.setActiveDialog(dialog.getId() == id);
        }
    }

    /**
     * For an unknown id, getDialog returns null and removing null changes nothing. Removing the
     * active dialog leaves no dialog active until setActiveDialog is called again.
     */
    public void removeDialog(int id) {
        dialogs.remove(getDialog(id));
    }

    public int getDialogsAmount() {
        return dialogs.size();
    }

    public CallState getCallState() {
        return getActiveDialog().getCallState();
    }

    public String getRemoteSDP() {
        return remoteSDP;
    }

    public void setRemoteSDP(String remoteSDP) {
        this.remoteSDP = remoteSDP;
    }

    public RemoteContact getTransferContact() {
        return transferRemoteContact;
    }

    public ACSipCall getTransferCall() {
        return transferRemoteCall;
    }

    public RemoteContact getRedirectContact() {
        return redirectContact;
    }

    public long getCallStartTime() {
        return startTime;
    }

    public void setInviteHeaders(Hashtable<String, String> inviteHeaders) {
        this.inviteHeaders = inviteHeaders;
    }

    public void setiCallEventListener(ICallEventListener callEventListener) {
        this.callEventListener = callEventListener;
    }

    public void setRequestSDPListener(IRequestSDP requestSDPListener) {
        this.requestSDPListener = requestSDPListener;
    }

    public abstract void sendRinging();

    public abstract void answer(boolean withVideo);

    public abstract void reject();

    public abstract void redirect(RemoteContact contact);

    public abstract void hold(boolean hold);

    public abstract void terminateCall();

    public abstract void terminateCall(CallTermination termination);

    public abstract void sendDTMF(DTMF dtmf);

    public abstract void sendInfo(String info);

    public abstract String getCallId();

    public abstract int getCallDuration();

    public abstract RemoteContact getRemoteNumber();

    public abstract void transferCall(RemoteContact transferTo);

    public abstract void transferCall(ACSipCall remoteCall);

    public abstract void checkForTransfer();

    public abstract CallTransferState getTransferState();

    public abstract CallDialog.TransferState getDialogTransferState();

    public abstract CallDialog.TransferMode getDialogTransferMode();
}
