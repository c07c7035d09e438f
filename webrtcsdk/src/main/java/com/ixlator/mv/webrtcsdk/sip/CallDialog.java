/*
 * One SIP dialog of a call: its engine call id, whether it is the call's active dialog, its call
 * state and the state and direction of a transfer on it.
 */
package com.ixlator.mv.webrtcsdk.sip;

import com.ixlator.mv.webrtcsdk.session.CallState;

/**
 * Every setter only stores its value, so nothing here keeps call state, transfer state and mode
 * consistent with each other. A new dialog starts in CallState.NULL with TransferState.NONE and
 * TransferMode.NONE.
 */
public class CallDialog {

    public enum TransferState {
        NONE,
        PRE_HOLD_BLIND,
        PRE_HOLD_ATTENDED,
        IN_PROGRESS,
        SUCCESS,
        FAILED
    }

    public enum TransferMode {
        NONE,
        RECEIVED,
        SEND,
        REPLACED
    }

    private int id;
    private boolean active;
    private CallState callState = CallState.NULL;
    private TransferState transferState = TransferState.NONE;
    private TransferMode transferMode = TransferMode.NONE;

    public CallDialog(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing the id in place means ACSipCall lookups by the old id, such as getDialog and
     * removeDialog, no longer find this dialog.
     */
    public void setId(int id) {
        this.id = id;
    }

    public boolean isActiveDialog() {
        return active;
    }

    public void setActiveDialog(boolean active) {
        this.active = active;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public TransferState getTransferState() {
        return transferState;
    }

    public void setTransferState(TransferState transferState) {
        this.transferState = transferState;
    }

    public TransferMode getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(TransferMode transferMode) {
        this.transferMode = transferMode;
    }
}
