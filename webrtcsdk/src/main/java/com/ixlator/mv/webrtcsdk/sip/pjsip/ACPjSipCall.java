/*
 * Adapts one pjsua2 call to the ACSipCall contract in two directions. User actions such as answer,
 * reject, redirect, hold, transfer, DTMF and INFO become pjsua2 operations, most of them run on
 * the manager's executor. pjsua2 callbacks on the inner PjSipCall become CallDialog state changes
 * and listener events. Local SDP is never built here: remote SDP goes to requestSDPListener, and
 * the string it returns replaces pjsip's own. The action methods and the callbacks share the
 * inherited dialog list and several flags. userTerminated, transferRemoteContact and
 * terminationReason are written by the actions and read when onCallState sees a dialog end.
 */
package com.ixlator.mv.webrtcsdk.sip.pjsip;

import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.CallTermination;
import com.ixlator.mv.webrtcsdk.session.CallTransferState;
import com.ixlator.mv.webrtcsdk.session.DTMF;
import com.ixlator.mv.webrtcsdk.session.InfoAlert;
import com.ixlator.mv.webrtcsdk.session.NotifyEvent;
import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.session.TerminationInfo;
import com.ixlator.mv.webrtcsdk.sip.ACSipCall;
import com.ixlator.mv.webrtcsdk.sip.CallDialog;
import com.ixlator.mv.webrtcsdk.sip.SIPUriParser;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnCallAnsweredParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRedirectedParam;
import org.pjsip.pjsua2.OnCallReplaceRequestParam;
import org.pjsip.pjsua2.OnCallReplacedParam;
import org.pjsip.pjsua2.OnCallRxOfferParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferRequestParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnCallTxOfferParam;
import org.pjsip.pjsua2.SdpSession;
import org.pjsip.pjsua2.SipEventBody;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.TsxStateEvent;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Each instance owns one pjsua2 call through the call field, which onCallReplaced swaps for a new
 * wrapper. The inherited dialog list holds that call's dialog and any dialog added by a received
 * transfer, and the active dialog decides which pjsua call hold and terminateCallInternal act on.
 */
public class ACPjSipCall extends ACSipCall {
    private static final String TAG = "ACPjSipCall";
    /**
     * Public and reassignable; after onCallReplaced it points at the replacing pjsua call, so
     * methods using this field follow the replacement.
     */
    public PjSipCall call;
    /**
     * Set by redirect, reject and terminateCall before they hang up, and never cleared here.
     * onCallState reads it to report a 486 ending, or an otherwise unmatched code, as
     * TERMINATED_LOCAL.
     */
    private boolean userTerminated = false;

    /**
     * A callId of zero or more wraps an existing pjsua call, so its remote URI can be parsed at
     * once; a negative id skips that, leaving remoteContact for makeCall to set.
     */
    public ACPjSipCall(ACPjSipManager.ACPjSipAccount sipAccount, int callId) {
        this.call = new PjSipCall(sipAccount, callId);

        if(callId>=0){
            try {
                // A parse or getInfo failure is only logged, and remoteContact keeps its previous
                // value.
                remoteContact = SIPUriParser.parseSipUri(call.getInfo().getRemoteUri());
            }catch (Exception e){
                Log.d(TAG, "oops: " , e);
            }
        }

        Log.d(TAG, "Call created1: "+ this.call.getId());
        // Registers a dialog under the pjsua id so callbacks can find it with getDialog. If the id
        // is still -1, onCallState later gives this dialog the real id.
        addCallDialog(this.call.getId(), true);
    }


    /**
     * Runs on the caller's thread rather than the executor, and exceptions from pjsua2 propagate
     * to the caller. remoteContact is set first so onCallState can refresh its display name.
     */
    public void makeCall(RemoteContact callTo) throws Exception{
        this.remoteContact = callTo;
        String remoteUserString = SIPUriParser.parseSipContact(callTo);
        // true asks pjsua2 to fill the call settings with its defaults.
        CallOpParam prm = new CallOpParam(true);
        addHeaders(prm);
        this.call.makeCall(remoteUserString, prm);
    }

    /**
     * Releases the native pjsua2 call object behind this wrapper.
     */
    public void delete(){
        this.call.delete();
    }


    /**
     * Setting RINGING first matters: while a dialog is RINGING, onCallSdpCreated passes pjsip's
     * SDP through without asking the listener. The 180 may also carry Allow-Events, see
     * answerInternal.
     */
    @Override
    public void sendRinging() {
        this.getActiveDialog().setCallState(CallState.RINGING);
        answerInternal(180);
    }


    /**
     * Second step of a blind transfer started while the call was not on hold. PRE_HOLD_BLIND, set
     * by transferCall, means the REFER to transferRemoteContact is still owed. In any other state
     * this does nothing.
     */
    @Override
    public void checkForTransfer() {
        if(getActiveDialog().getTransferState() == CallDialog.TransferState.PRE_HOLD_BLIND) {
            getActiveDialog().setTransferState(CallDialog.TransferState.IN_PROGRESS);
            transferCallInternal(transferRemoteContact);
        }
    }

    @Override
    public CallDialog.TransferState getDialogTransferState() {
        return getActiveDialog().getTransferState();
    }

    @Override
    public CallDialog.TransferMode getDialogTransferMode() {
        return getActiveDialog().getTransferMode();
    }

    /**
     * Folds mode and state into one public value; for example mode RECEIVED with state FAILED
     * gives TRANSFER_REQUEST_RECEIVED_FAILED. For RECEIVED and SEND, any state other than FAILED
     * or SUCCESS counts as in progress, and modes not in the switch give NONE.
     */
    @Override
    public CallTransferState getTransferState() {
        CallDialog.TransferMode transferMode = getActiveDialog().getTransferMode();
        CallDialog.TransferState state = getActiveDialog().getTransferState();
        switch (transferMode) {
            case NONE:
                return CallTransferState.NONE;
            case RECEIVED:
                if(state == CallDialog.TransferState.FAILED)
                    return CallTransferState.TRANSFER_REQUEST_RECEIVED_FAILED;
                else if(state == CallDialog.TransferState.SUCCESS)
                    return CallTransferState.TRANSFER_REQUEST_RECEIVED_SUCCEEDED;
                else
                    return CallTransferState.TRANSFER_REQUEST_RECEIVED_IN_PROGRESS;
            case SEND:
                if(state == CallDialog.TransferState.FAILED)
                    return CallTransferState.TRANSFER_REQUEST_SEND_FAILED;
                else if(state == CallDialog.TransferState.SUCCESS)
                    return CallTransferState.TRANSFER_REQUEST_SEND_SUCCEEDED;
                else
                    return CallTransferState.TRANSFER_REQUEST_SEND_IN_PROGRESS;
            case REPLACED:
                return CallTransferState.TRANSFER_REPLACED;
        }

        return CallTransferState.NONE;
    }

    /**
     * Refuses the call with 302 and a Contact header built from the given contact. If the
     * disconnect later reports 302, the chain in onCallState finds no matching code and uses
     * userTerminated to report TERMINATED_LOCAL.
     */
    @Override
    public void redirect(final RemoteContact contact) {

        Log.d(TAG, "Begin of redirect");

        userTerminated = true;

        // The hangup runs on the manager's executor while this thread waits on get(). An exception
        // from hangup comes back wrapped by get() and is only logged, so the caller never sees a
        // failure.
        ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                CallOpParam prm = new CallOpParam();
                Hashtable<String, String> redirectHeaders = new Hashtable<String, String>();
                redirectHeaders.put("Contact", SIPUriParser.parseSipContact(contact));
                addHeaders(prm, redirectHeaders);
                prm.setStatusCode(302);

                call.hangup(prm);
                Log.d(TAG, "Begin of redirect internal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of redirect" );
    }


    /**
     * Returns the SIP Call-ID string of the wrapped call, or null when call info cannot be read.
     */
    @Override
    public String getCallId() {
        String callId = null;

        try {
            callId = this.call.getInfo().getCallIdString();
            Log.d(TAG, "callId: " + callId );
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage() );
        }

        return callId;
    }

    /**
     * Whole seconds of connected time with the fraction dropped, so 12.8 s gives 12. Returns -1
     * when call info cannot be read.
     */
    @Override
    public int getCallDuration() {
        int duration = -1;

        try {
            TimeVal timeVal = this.call.getInfo().getConnectDuration();
            duration = timeVal.getSec();
            Log.d(TAG, "duration: " + duration);
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage());
        }

        return duration;
    }

    /**
     * Attended transfer. This call becomes the sender (SEND), and the other call is marked
     * TRANSFER with PRE_HOLD_ATTENDED. The REFER with Replaces is then sent at once on the
     * caller's thread, without waiting for either call to be held.
     */
    @Override
    public void transferCall(ACSipCall remoteCall) {
        Log.d(TAG, "Begin of transferCall remoteCall" );
        CallDialog activeDialog = getActiveDialog();
        transferRemoteCall = remoteCall;
        activeDialog.setCallState(CallState.TRANSFER);
        activeDialog.setTransferMode(CallDialog.TransferMode.SEND);
        remoteCall.getActiveDialog().setCallState(CallState.TRANSFER);
        remoteCall.getActiveDialog().setTransferState(CallDialog.TransferState.PRE_HOLD_ATTENDED);
        transferCallInternal(transferRemoteCall);

        Log.d(TAG, "End of transferCall remoteCall" );
    }

    /**
     * The other call must be an ACPjSipCall; the cast happens inside the try, so any failure only
     * reaches the log. The result arrives later through onCallTransferStatus.
     */
    private void transferCallInternal(ACSipCall transferCall){
        // Attended transfer: REFER with Replaces pointing at the other call
        CallOpParam param = new CallOpParam(true);
        addHeaders(param);
        param.setStatusCode(603);
        try {
            call.xferReplaces(((ACPjSipCall)transferCall).call, param);
        } catch (Exception e) {
            Log.d(TAG, "oops: " , e);
        }
    }

    /**
     * Blind transfer to a contact. The target is kept in transferRemoteContact so the REFER can
     * still be sent after the hold completes.
     */
    @Override
    public void transferCall(RemoteContact transferTo) {
        Log.d(TAG, "Begin of transferCall " );
        CallDialog activeDialog = getActiveDialog();
        transferRemoteContact = transferTo;
        activeDialog.setCallState(CallState.TRANSFER);
        if(activeDialog.getCallState() == CallState.HOLD) {
            transferCallInternal(transferRemoteContact);
        } else{
            // Marks the REFER as waiting for hold; checkForTransfer sends it once it sees this
            // state.
            activeDialog.setTransferState(CallDialog.TransferState.PRE_HOLD_BLIND);
            requestSDPListener.onTransferHold(true);
        }

        Log.d(TAG, "End of transferCall" );
    }

    /**
     * Sends a REFER to the parsed contact URI on the calling thread. Errors are only logged, and
     * progress arrives through onCallTransferStatus.
     */
    private void transferCallInternal(RemoteContact transferTo){
        String remoteUser = SIPUriParser.parseSipContact(transferTo);
        Log.d(TAG, "Transferring to contact: " + remoteUser);
        CallOpParam param = new CallOpParam(true);
        addHeaders(param);
        param.setStatusCode(603);
        try {
            call.xfer(remoteUser, param);
        } catch (Exception e) {
            Log.d(TAG, "oops: " , e);
        }
    }

    /**
     * Sets CONNECTING before replying, so a later SDP callback for this dialog is no longer
     * treated as ringing and the listener supplies the local SDP. withVideo is only logged. The
     * caller blocks until the 200 has been handed to pjsua2.
     */
    @Override
    public void answer(boolean withVideo) {
        this.getActiveDialog().setCallState(CallState.CONNECTING);
        Log.d(TAG, "Begin of answer, video: "+withVideo );
        ACPjSipManager pjSipManager = ACPjSipManager.getInstance();
        ScheduledExecutorService executor = pjSipManager.getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                answerInternal(200);

                Log.d(TAG, "End of answer internal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of answer, video: " + withVideo);
    }

    /**
     * Shared by sendRinging (on the caller's thread) and answer (on the executor). Only a 180 gets
     * the Allow-Events header, and only when the manager has allowHeader set; every other code
     * carries just the invite headers. Failures from answer are dropped without a log.
     */
    void answerInternal(int code){
        CallOpParam prm = new CallOpParam();

        if(code == 180 && ACPjSipManager.getInstance().allowHeader != null) {
            Hashtable<String, String> allowHeaders = new Hashtable<String, String>();
            allowHeaders.put("Allow-Events", ACPjSipManager.getInstance().allowHeader);
            addHeaders(prm, allowHeaders);
        }else{
            addHeaders(prm);
        }

        prm.setStatusCode(code);
        try {
            Log.d(TAG, "Replying to call: " + code);
            this.call.answer(prm);
        } catch (Exception ignored) {

        }

        Log.d(TAG, "End of answer internal" );
    }


    /**
     * Adds only the inherited inviteHeaders.
     */
    private void addHeaders(CallOpParam prm){
        addHeaders(prm, null);
    }

    /**
     * The first loop only logs headers already on the params. The new list holds every
     * inviteHeaders entry, then every extra entry, each as its own SipHeader, so a name present in
     * both maps is sent twice. Hashtable order is unspecified, so header order is not fixed. If
     * neither map yields a header, the params keep their existing header list.
     */
    private void addHeaders(CallOpParam prm, Hashtable<String, String> extraHeaders){

        SipHeaderVector tmp = prm.getTxOption().getHeaders();
        for (int i = 0; i < tmp.size(); i++) {
            SipHeader h = tmp.get(i);
            Log.d(TAG, "hname: " + h.getHName());
            Log.d(TAG, "hvalue: " + h.getHValue());
        }

        SipHeaderVector sipHeaderVector = new SipHeaderVector();
        if(inviteHeaders!=null){
            Set<String> keys = inviteHeaders.keySet();
            for (String key : keys){
                SipHeader sipHeader = new SipHeader();
                Log.d(TAG, "Value of "+key+" is: "+inviteHeaders.get(key));
                sipHeader.setHName(key);
                sipHeader.setHValue(inviteHeaders.get(key));
                sipHeaderVector.add(sipHeader);
            }
        }
        if(extraHeaders!=null){
            Set<String> keys = extraHeaders.keySet();
            for (String key : keys){
                SipHeader sipHeader = new SipHeader();
                Log.d(TAG, "Value of "+key+" is: "+extraHeaders.get(key));
                sipHeader.setHName(key);
                sipHeader.setHValue(extraHeaders.get(key));
                sipHeaderVector.add(sipHeader);
            }
        }

        // setHeaders replaces the whole header list, so it is skipped when nothing was built.
        if(sipHeaderVector.size()!=0) {
            prm.getTxOption().setHeaders(sipHeaderVector);
        }
    }


    /**
     * Hangs up with 486 after setting userTerminated. If the disconnect then reports 486,
     * onCallState classifies it as TERMINATED_LOCAL and rewrites the reported status to 200 with
     * an empty reason. Blocks the caller like redirect.
     */
    @Override
    public void reject() {
        Log.d(TAG, "Begin of reject");

        userTerminated = true;

        ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                CallOpParam prm = new CallOpParam();
                addHeaders(prm);
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);

                call.hangup(prm);
                Log.d(TAG, "Begin of reject internal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of reject" );
    }


    /**
     * Resolves the remote party lazily. The pjsua call is looked up by the active dialog's id on
     * the executor, and the result is cached in remoteContact. A failed lookup yields null and
     * leaves the cache empty, so the next call tries again.
     */
    @Override
    public RemoteContact getRemoteNumber() {

        if (this.remoteContact == null) {

            ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
            Future<RemoteContact> result = executor.submit(new Callable<RemoteContact>() {
                @Override
                public RemoteContact call() throws Exception {

                    CallDialog activeCallDialog = getActiveDialog();
                    Call call = Call.lookup(activeCallDialog.getId());
                    try {
                        return SIPUriParser.parseSipUri(call.getInfo().getRemoteUri());
                    } catch (Exception e) {
                        Log.d(TAG, "oops: " + e.getMessage());
                    }

                    return null;
                }
            });
            try {
                this.remoteContact = result.get();
            } catch (Exception e) {
                Log.d(TAG, "Oops: " + e.getMessage());
            }
        }

        return this.remoteContact;
    }


    /**
     * Unlike the other actions, this uses execute and does not wait: it returns before the
     * re-INVITE is sent, and errors are only logged. The target is looked up by the active
     * dialog's id, not the call field, so after a transfer switches the active dialog, hold acts
     * on the new one.
     */
    @Override
    public void hold(final boolean hold) {
        Log.d(TAG, "Begin of hold: "+hold);

        ACPjSipManager pjSipManager = ACPjSipManager.getInstance();
        ScheduledExecutorService executor = pjSipManager.getExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CallOpParam param = new CallOpParam();
                addHeaders(param);
                try {
                    CallDialog dialog = ACPjSipCall.this.getActiveDialog();

                    Log.d(TAG, "hold dialogid: "+dialog.getId());
                    Call call = Call.lookup(dialog.getId());
                    if (hold) {
                        call.setHold(param);
                    } else {
                        CallSetting opt = param.getOpt();
                        opt.setFlag(1L); // PJSUA_CALL_UNHOLD
                        call.reinvite(param);
                        Log.d(TAG, "End of hold" );
                    }
                } catch (Exception exc) {
                    Log.d(TAG, "oops: " + exc.getMessage());
                }
            }
        });
    }


    /**
     * The stored reason takes precedence over the code-based classification in onCallState, unless
     * the ending dialog is in TRANSFER state.
     */
    @Override
    public void terminateCall(CallTermination termination) {
        this.terminationReason = termination;
        terminateCall();
    }

    /**
     * Sets userTerminated and waits for terminateCallInternal to run on the executor.
     */
    @Override
    public void terminateCall() {
        Log.d(TAG, "Begin of terminateCall");

        userTerminated = true;

        ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                terminateCallInternal();

                Log.d(TAG, "End of terminateCallInternal");
                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of terminateCall");
    }

    /**
     * Hangs up the active dialog with 486, looked up by id. It runs on whatever thread calls it;
     * the transfer callbacks call it directly. It leaves userTerminated unchanged.
     */
    public void terminateCallInternal(){
        CallOpParam prm = new CallOpParam();
        addHeaders(prm);
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
        try{
            CallDialog dialog = getActiveDialog();
            Log.d(TAG, "terminateCallInternal dialogid: "+dialog.getId());
            Call call = Call.lookup(dialog.getId());
            call.hangup(prm);
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage() );
        }
    }


    /**
     * Waits for the DTMF INFO request to be handed to pjsua2 on the executor; exceptions are only
     * logged.
     */
    @Override
    public void sendDTMF(final DTMF dtmf){
        Log.d(TAG, "Begin of sendDTMF");

        ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                sendDTMFInternal(dtmf);
                Log.d(TAG, "Begin of sendDTMF internal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of terminateCall");
    }

    /**
     * DTMF goes out as a SIP INFO request on the wrapped call, with a two-line body. For digit
     * string 5 and a configured duration of 160, the body is Signal=5, a newline, then
     * Duration=160.
     */
    private void sendDTMFInternal(DTMF dtmf){
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod("INFO");
        SipTxOption txo = new SipTxOption();
        txo.setContentType(" application/dtmf-relay");
        txo.setMsgBody("Signal="+dtmf.getDTMFString()+"\nDuration="+ACConfiguration.getConfiguration().getDtmfOptions().duration);
        prm.setTxOption(txo);
        try{
            call.sendRequest(prm);
        }catch (Exception e){
            Log.d(TAG, "Oops: "+e.getMessage());
        }
    }

    /**
     * Waits for the JSON INFO request to be handed to pjsua2 on the executor.
     */
    @Override
    public void sendInfo(final String info){
        Log.d(TAG, "Begin of sendInfo");

        ScheduledExecutorService executor = ACPjSipManager.getInstance().getExecutor();
        Future<Void> result = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                sendInfoInternal(info);
                Log.d(TAG, "Begin of sendInfo internal");

                return null;
            }
        });
        try {
            result.get();
        } catch (Exception e) {
            Log.d(TAG, "Oops: " + e.getMessage());
        }
        Log.d(TAG, "End of terminateCall");
    }

    /**
     * The caller's text is sent as given plus a trailing newline; nothing here checks that it is
     * JSON.
     */
    private void sendInfoInternal(String info){
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod("INFO");
        SipTxOption txo = new SipTxOption();
        txo.setContentType(" application/json");
        txo.setMsgBody(info+"\n");
        prm.setTxOption(txo);
        try{
            call.sendRequest(prm);
        }catch (Exception e){
            Log.d(TAG, "Oops: "+e.getMessage());
        }
    }

    /**
     * Receives the pjsua2 callbacks. As an inner class it reaches the outer dialogs, listeners and
     * transfer fields, and it can replace the outer call field. The account is kept so
     * onCallReplaced can build a replacement on the same account.
     */
    private class PjSipCall extends org.pjsip.pjsua2.Call {

        /**
         * Counts dialog-id predictions in onCallSdpCreated and is never reset. Each new PjSipCall,
         * including the one built by onCallReplaced, starts again at zero.
         */
        private int dialogPredictTries;
        private Account account;

        PjSipCall(Account account) {
            super(account);

            this.account = account;
        }

        PjSipCall(Account account, int callId) {
            super(account, callId);

            this.account = account;
        }

        /**
         * Only logs the id before handing the call to pjsua2.
         */
        @Override
        public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
            Log.d(TAG, "makeCall: "+this.getId());
            super.makeCall(dst_uri, prm);
        }

        /**
         * Takes everything from the first v=0 to the end of the raw message as the remote SDP.
         * Headers followed by a blank line and v=0 yield only the SDP part, which goes to the
         * listener before default handling.
         */
        @Override
        public void onCallAnswered(OnCallAnsweredParam prm) {
            Log.d(TAG, "onCallAnswered");

            String wholeMsg = prm.getRdata().getWholeMsg();
            int index = wholeMsg.indexOf("v=0");
            // An answer without SDP has nothing to hand on.
            if (index >= 0) {
                String remoteSDP = wholeMsg.substring(index, wholeMsg.length());
                Log.d(TAG, "whole sdp: "+remoteSDP);
                requestSDPListener.onCallAnswered(remoteSDP);
            }
            super.onCallAnswered(prm);
        }

        /**
         * Incoming REFER. The target is saved in transferRemoteContact and becomes remoteContact
         * once the new dialog is confirmed in onCallState. The active dialog is marked as a
         * received transfer in progress, and both listeners are told before prm is passed on
         * unchanged.
         */
        @Override
        public void onCallTransferRequest(OnCallTransferRequestParam prm) {
            Log.d(TAG, "onCallTransferRequest:" + prm.getStatusCode());
            Log.d(TAG, "onCallTransferRequest:" + prm.getDstUri());
            transferRemoteContact = SIPUriParser.parseSipUri(prm.getDstUri());
            getActiveDialog().setTransferMode(CallDialog.TransferMode.RECEIVED);
            getActiveDialog().setTransferState(CallDialog.TransferState.IN_PROGRESS);
            getActiveDialog().setCallState(CallState.TRANSFER);
            callEventListener.callProgress(getActiveDialog().getCallState());
            callEventListener.incomingTransfer();
            Log.d(TAG, "id: " + this.getId());
            super.onCallTransferRequest(prm);
        }


        /**
         * After default handling, the raw message behind the transaction event is scanned for an
         * Event header or a JSON line; see checkCallTsxStateBody.
         */
        @Override
        public void onCallTsxState(OnCallTsxStateParam prm) {
            Log.d(TAG, "onCallTsxState");
            super.onCallTsxState(prm);
            if(prm!=null && prm.getE().getBody()!=null) {
                String wholeMsg = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg();
                checkCallTsxStateBody(wholeMsg);
            }
        }

        /**
         * Progress of a REFER this side sent. 200 marks success, reports it and hangs up this
         * side's active dialog. 100 and 180 keep the transfer in progress. Any other code, for
         * example 486, marks it FAILED, puts the dialog back to HOLD and calls
         * onTransferHold(false), the reverse of the call blind transfer made.
         */
        @Override
        public void onCallTransferStatus(OnCallTransferStatusParam prm) {
            int statusCode = prm.getStatusCode();
            Log.d(TAG, "onCallTransferStatus:" + statusCode);
            getActiveDialog().setTransferMode(CallDialog.TransferMode.SEND);
            if (statusCode == pjsip_status_code.PJSIP_SC_OK) {
                getActiveDialog().setTransferState(CallDialog.TransferState.SUCCESS);
                callEventListener.callProgress(getActiveDialog().getCallState());
                //dialog will be terminated
                terminateCallInternal();
            } else if (statusCode != 100 && statusCode != 180) {
                Log.d(TAG, "onCallTransferStatus:  transferDialogTerminated");
                getActiveDialog().setCallState(CallState.HOLD);
                getActiveDialog().setTransferState(CallDialog.TransferState.FAILED);
                requestSDPListener.onTransferHold(false);
            } else {
                getActiveDialog().setTransferState(CallDialog.TransferState.IN_PROGRESS);
                callEventListener.callProgress(getActiveDialog().getCallState());
            }

            super.onCallTransferStatus(prm);
        }

        /**
         * Only logs; pjsua2 applies its default handling to the Replaces request.
         */
        @Override
        public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
            Log.d(TAG, "onCallReplaceRequest:" + prm.getStatusCode());

            super.onCallReplaceRequest(prm);
        }

        /**
         * Another dialog has replaced this call. The outer call field moves to a new wrapper for
         * the new pjsua id. The old active dialog is reported as a REPLACED transfer in progress.
         * A new dialog is added as CONNECTED with mode REPLACED, so its next SDP callback is
         * routed to the listener's onCallReplaced.
         */
        @Override
        public void onCallReplaced(OnCallReplacedParam prm) {
            Log.d(TAG, "onCallReplaced old dialog:" + getActiveDialog().getId());
            Log.d(TAG, "onCallReplaced new dialog:" + prm.getNewCallId());
            call = new PjSipCall(call.account, prm.getNewCallId());
            getActiveDialog().setTransferMode(CallDialog.TransferMode.REPLACED);
            getActiveDialog().setTransferState(CallDialog.TransferState.IN_PROGRESS);
            getActiveDialog().setCallState(CallState.TRANSFER);
            if(callEventListener!=null)
                callEventListener.callProgress(getActiveDialog().getCallState());
            addCallDialog(prm.getNewCallId(), true);
            CallDialog dialog = getDialog(prm.getNewCallId());
            dialog.setCallState(CallState.CONNECTED);
            dialog.setTransferMode(CallDialog.TransferMode.REPLACED);
            if(callEventListener!=null)
                callEventListener.callProgress(getActiveDialog().getCallState());
            super.onCallReplaced(prm);
        }

        /**
         * While the dialog is RINGING, pjsip's SDP is left untouched. Otherwise the remote SDP
         * goes to the listener, and the returned string, when not null, replaces the local SDP. A
         * REPLACED dialog also notifies onCallReplaced first, then still requests local SDP.
         */
        @Override
        public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
            Log.d(TAG, "onCallSdpCreated");

            CallDialog dialog = getActiveDialog();
            if(dialog == null) Log.d(TAG, "How can dialog be null?");

            int dialogId = dialog.getId();
            Log.d(TAG, "onCallSdpCreated getId: "+dialogId);
            Log.d(TAG, "onCallSdpCreated getCallState: "+dialog.getCallState());

            if(dialog.getCallState() == CallState.RINGING)
            {
                super.onCallSdpCreated(prm);
                return;
            }
            SdpSession localsdp = prm.getSdp();
            SdpSession remotesdp = prm.getRemSdp();

            String remoteSDPString = remotesdp.getWholeSdp();

            if(dialog.getTransferMode() == CallDialog.TransferMode.REPLACED) {
                requestSDPListener.onCallReplaced(remoteSDPString, dialogId);
            }else if(dialog.getCallState() == CallState.TRANSFER &&
                    dialog.getTransferState() == CallDialog.TransferState.IN_PROGRESS &&
                    dialog.getTransferMode() == CallDialog.TransferMode.RECEIVED){
                // predict the id of the dialog the received transfer will create
                Log.d(TAG, "dialogPredictTries: "+dialogPredictTries);
                // Worked example: active id 1 gives 1+0+1=2 on the first try, then 3 on the
                // second.
                dialogId = dialogId+dialogPredictTries+1;
                Log.d("WEBRTCDialog", "making new dialog id: "+dialogId);
                // Wraps the predicted id: id 3 on its second try gives 3+1+1=5, and 5%4=1.
                if(dialogId>=4){
                    dialogId = dialogId%4;
                    Log.d("WEBRTCDialog", "dialogId is out of limit. setting new id: "+dialogId);
                }

                // Each repeated SDP callback during the same received transfer predicts the next
                // id along.
                dialogPredictTries++;
            }

            // dialogId is the active dialog's own id, or the predicted id when a received transfer
            // is in progress.
            String localSDPString = requestSDPListener.requestLocalSDP(remoteSDPString, dialogId);

            // A null answer keeps the SDP pjsip generated.
            if (localSDPString != null) {
                localsdp.setWholeSdp(localSDPString);
            }

            super.onCallSdpCreated(prm);
        }

        /**
         * Only logs; the offer pjsip built is sent unchanged.
         */
        @Override
        public void onCallTxOffer(OnCallTxOfferParam prm) {
            Log.d(TAG, "onCallTxOffer");
            super.onCallTxOffer(prm);
        }

        /**
         * A re-INVITE offer is shown to the listener before pjsua2 builds the answer with its
         * default handling.
         */
        @Override
        public void onCallRxOffer(OnCallRxOfferParam prm) {
            Log.d(TAG, "onCallRxOffer");
            SdpSession remotesdp = prm.getOffer();
            String remoteSDPString = remotesdp.getWholeSdp();

            Log.d(TAG, "remoteSDPString: "+remoteSDPString);
            requestSDPListener.incomingReinvite(remoteSDPString);
            super.onCallRxOffer(prm);
        }

        /**
         * The target is kept in redirectContact. The configuration flag picks the outcome:
         * automatic redirect sets REDIRECT and returns 2, otherwise REDIRECT_STOP and 4. That
         * state later picks the redirect termination values in onCallState.
         */
        @Override
        public int onCallRedirected(OnCallRedirectedParam prm) {
            Log.d(TAG, "onCallRedirected");

            redirectContact =  SIPUriParser.parseSipUri(prm.getTargetUri());
            Log.d(TAG, "calll redirected to: "+redirectContact.getUserName());
            Log.d(TAG, "automatic redirection: "+ACConfiguration.getConfiguration().getAutomaticCallOnRedirect());
            if(ACConfiguration.getConfiguration().getAutomaticCallOnRedirect()) {
                getActiveDialog().setCallState(CallState.REDIRECT);
                if(callEventListener!=null)
                    callEventListener.callProgress(CallState.REDIRECT);
                return 2;
            }else{
                getActiveDialog().setCallState(CallState.REDIRECT_STOP);
                if(callEventListener!=null)
                    callEventListener.callProgress(CallState.REDIRECT_STOP);

                return 4;
            }
        }


        /**
         * The main state machine: it finds or creates the dialog for the pjsua id, maps the invite
         * state to a CallState and handles the end of a dialog. An exception anywhere, including
         * from getInfo, is logged and ends the handler.
         */
        @Override
        public void onCallState(OnCallStateParam prm) {
            Log.d(TAG, "onCallState"  );

            CallInfo ci;
            try {
                ci = this.getInfo();

                Log.d(TAG, "last reason: "  + ci.getLastReason()  );

                int id = ci.getId();

                Log.d(TAG, "onCallState id:"+id  );
                Log.d(TAG, "onCallState remote uri:" + ci.getRemoteUri());

                // Refreshes only the display name of a known remote contact, read through the
                // outer call field.
                if(remoteContact!=null) {
                    RemoteContact currentContact =  SIPUriParser.parseSipUri(call.getInfo().getRemoteUri());
                    String displayName = currentContact.getDisplayName();
                    Log.d(TAG, "remoteContact set display name:"+displayName);
                    remoteContact.setDisplayName(displayName);
                }

                // An unknown id is either the real id of a dialog registered as -1, or, when the
                // active dialog already has an id, a new dialog treated as coming from a received
                // transfer. That dialog's remote URI becomes the transfer target.
                CallDialog dialog = getDialog(id);
                if(dialog == null) {
                    if(getActiveDialog().getId()==-1) {
                        getActiveDialog().setId(id);
                        dialog = getActiveDialog();
                    }else{
                        Log.d(TAG, "Adding new dialog: "+id);
                        addCallDialog(id, false);
                        dialog = getDialog(id);
                        dialog.setCallState(CallState.TRANSFER);
                        dialog.setTransferState(CallDialog.TransferState.IN_PROGRESS);
                        dialog.setTransferMode(CallDialog.TransferMode.RECEIVED);
                        transferRemoteContact = SIPUriParser.parseSipUri(ci.getRemoteUri());
                    }
                }

                Log.d(TAG, "t mode: "+dialog.getTransferMode());
                Log.d(TAG, "t state: "+dialog.getTransferState());
                Log.d(TAG, "c state: "+dialog.getCallState());

                // True only when the dialog is in TRANSFER and the call has at least two dialogs,
                // for example the original plus one added above.
                boolean transferDialog = false;
                if (dialog.getCallState() == CallState.TRANSFER && getDialogsAmount() > 1) {
                    transferDialog = true;
                }

                Log.d(TAG, "remote contact: "+ci.getRemoteContact());
                CallState newCallState = CallState.NULL;
                int pjsipState = ci.getState();
                Log.d(TAG, "pjsipState: "+pjsipState);

                Log.d(TAG, "transferDialog: "+transferDialog);
                // A confirmed ordinary dialog sets startTime. A confirmed transfer dialog becomes
                // active, is reported as TRANSFER, takes the transfer target as remoteContact and
                // has its transfer fields cleared. Clearing transferDialog lets CONNECTED be
                // stored below.
                if (pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                {
                    if(!transferDialog) {
                        startTime = System.currentTimeMillis();
                    }
                    else {
                        dialog.setTransferState(CallDialog.TransferState.SUCCESS);
                        setActiveDialog(dialog.getId());
                        Log.d(TAG, "new active dialog: "+dialog.getId());

                        if(callEventListener!=null) {
                            Log.d(TAG, "callProgress: "+dialog.getId());
                            callEventListener.callProgress(CallState.TRANSFER);
                        }

                        remoteContact = transferRemoteContact;
                        transferDialog = false;
                        transferRemoteContact = null;
                        dialog.setTransferState(CallDialog.TransferState.NONE);
                        dialog.setTransferMode(CallDialog.TransferMode.NONE);
                    }
                    newCallState = CallState.CONNECTED;
                }
                // A transfer dialog keeps its TRANSFER state. Any other state left unmatched, such
                // as INCOMING, maps to CallState.NULL.
                if (!transferDialog) {
                    if (pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                        newCallState = CallState.CALLING;
                    }
                    if (pjsipState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                        newCallState = CallState.RINGING;
                    }
                    if (pjsipState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                        newCallState = CallState.CONNECTING;
                    }
                }else {
                    newCallState = dialog.getCallState();
                }

                // Classification by last status: 404 or reason Not Found gives a redirect value or
                // NOT_FOUND, 603 gives DECLINED, 486 gives LOCAL if userTerminated and DECLINED
                // otherwise, and 200 gives REMOTE. Any other code falls back to userTerminated,
                // then the redirect states, then UNKNOWN.
                if (pjsipState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                {
                    TerminationInfo terminationInfo = new TerminationInfo();
                    int code = ci.getLastStatusCode();
                    Log.d(TAG, "termination code: " + code);
                    CallTermination termination;
                    if(code==pjsip_status_code.PJSIP_SC_NOT_FOUND || "Not Found".equals(ci.getLastReason()) ) {
                        if(dialog .getCallState()== CallState.REDIRECT_STOP)
                            termination = CallTermination.TERMINATED_REDIRECT_STOP;
                        else if(dialog .getCallState()== CallState.REDIRECT)
                            termination = CallTermination.TERMINATED_REDIRECT;
                        else
                            termination = CallTermination.TERMINATED_NOT_FOUND;
                    }
                    else if(code == pjsip_status_code.PJSIP_SC_DECLINE)
                        termination = CallTermination.TERMINATED_DECLINED;
                    else if (code == pjsip_status_code.PJSIP_SC_BUSY_HERE) {
                        if(userTerminated)
                            termination = CallTermination.TERMINATED_LOCAL;
                        else
                            termination = CallTermination.TERMINATED_DECLINED;
                    }
                    else if(code== pjsip_status_code.PJSIP_SC_OK)
                        termination = CallTermination.TERMINATED_REMOTE;
                    else if(userTerminated)
                        termination = CallTermination.TERMINATED_LOCAL;
                    else if(dialog .getCallState()== CallState.REDIRECT_STOP)
                        termination = CallTermination.TERMINATED_REDIRECT_STOP;
                    else if(dialog .getCallState()== CallState.REDIRECT)
                        termination = CallTermination.TERMINATED_REDIRECT;
                    else
                        termination =  CallTermination.TERMINATED_UNKNOWN;

                    // An explicit reason from terminateCall overrides the code, but a dialog in
                    // TRANSFER state always ends as TERMINATED_TRANSFER.
                    if(terminationReason!=null) termination = terminationReason;
                    if(dialog .getCallState() == CallState.TRANSFER) {
                        termination = CallTermination.TERMINATED_TRANSFER;
                    }

                    // With no listener, a disconnect reports nothing and removes no dialog.
                    if(callEventListener!=null) {
                        if(dialog.isActiveDialog()) {
                            // The transfer dialog ended before it was confirmed. It is removed,
                            // and the dialog now returned as active is set back to HOLD. Both ids
                            // are reported, and the handler returns early so the final
                            // callProgress is not sent.
                            if(transferDialog) {
                                removeDialog(dialog.getId());
                                getActiveDialog().setCallState(CallState.HOLD);
                                callEventListener.transferDialogTerminated(dialog.getId(), getActiveDialog().getId());
                                Log.d(TAG, "SDP1 getDialogTransferMode: " + getDialogTransferMode());
                                Log.d(TAG, "SDP1 getCallState: " + getCallState());
                                return;
                            } else {
                                terminationInfo.callTermination = termination;
                                terminationInfo.pjssipStatusCode = ci.getLastStatusCode();
                                try {
                                    terminationInfo.statusCode = terminationInfo.pjssipStatusCode;

                                    Log.d(TAG, ": " + terminationInfo.statusCode);
                                } catch (Exception e) {}
                                terminationInfo.reason = ci.getLastReason();

                                // 486 is the code this class hangs up with, so after reject or
                                // terminateCall the ending is reported as 200 with an empty
                                // reason.
                                if(termination == CallTermination.TERMINATED_LOCAL &&
                                        terminationInfo.pjssipStatusCode == pjsip_status_code.PJSIP_SC_BUSY_HERE){

                                    terminationInfo.pjssipStatusCode = pjsip_status_code.PJSIP_SC_OK;
                                    terminationInfo.statusCode = pjsip_status_code.PJSIP_SC_OK;
                                    terminationInfo.reason = "";
                                }

                                // reasonHeader is the whole Reason line including its prefix, or
                                // null. Both fields stay unset when the event carries no received
                                // message.
                                SipEventBody body = prm.getE().getBody();
                                if(body!=null) {
                                    TsxStateEvent state = body.getTsxState();
                                    if(state!=null && state.getSrc()!=null && state.getSrc().getRdata()!=null){
                                        String sipMessage = state.getSrc().getRdata().getWholeMsg();
                                        Log.d(TAG, "sipMessage: "+sipMessage);
                                        terminationInfo.reasonHeader = getHeader(sipMessage, "Reason: ");
                                        terminationInfo.sipMessage = sipMessage;
                                    }
                                }

                                // Returning here keeps a progress event from following the
                                // termination.
                                callEventListener.callTerminated(terminationInfo);
                                return;
                            }
                        }else{
                            // a non-active dialog ended: 200 and 410 are normal ends, anything else fails the transfer
                            if(code==pjsip_status_code.PJSIP_SC_OK || code==410){

                                Log.d(TAG, "not sending termination");
                                // Only a received-transfer dialog is removed here; other
                                // non-active dialogs ending with 200 or 410 stay in the list.
                                if(dialog .getCallState() == CallState.TRANSFER &&
                                        dialog.getTransferMode() == CallDialog.TransferMode.RECEIVED){
                                    Log.d(TAG, "transferee hangup");
                                    removeDialog(dialog.getId());
                                }

                            }else{
                                // The transfer fails: the dialog is removed, the active dialog is
                                // marked FAILED and is hung up with 486.
                                Log.d(TAG, "dialog failed");
                                removeDialog(dialog.getId());
                                getActiveDialog().setTransferState(CallDialog.TransferState.FAILED);
                                terminateCallInternal();
                            }
                        }
                    }
                }
                else {
                    dialog.setCallState(newCallState);
                }

                // Reports the active dialog's state, which can differ from the dialog just
                // updated.
                if(callEventListener != null)
                    callEventListener.callProgress(getActiveDialog().getCallState());

            } catch (Exception e) {
                Log.d(TAG, "oops: " + e.getMessage());
            }
        }

        /**
         * Only logs; no pjsua media port is connected here.
         */
        @Override
        public void onCallMediaState(OnCallMediaStateParam prm) {
            Log.d(TAG, "onCallMediaState");
        }
    }

    /**
     * Returns the first line of the raw message that starts with the prefix, including the prefix,
     * or null. Matching is case-sensitive and also covers body lines, which is how Signal= is
     * found. A null message throws from StringReader before the loop.
     */
    public String getHeader(String sipMessage, String prefix){
        BufferedReader br = new BufferedReader(new StringReader(sipMessage));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                Log.d(TAG, "line: " + line);
                if(line.startsWith(prefix)){
                    return line;
                }
            }
        }catch (IOException e){

        }
        return null;
    }

    /**
     * With an Event header, the value is matched case-insensitively against talk, hold, dtmf and
     * conference. A value with parameters, such as talk;x, matches none and is reported as a null
     * event. Any Signal= line supplies the DTMF value, so Signal=5 gives 5. Without an Event
     * header, the first line starting with { is reported as MESSAGE, and nothing is reported when
     * there is none.
     */
    public void checkCallTsxStateBody(String sipMessage) {
        Log.d(TAG, "checkCallTsxStateBody: "+sipMessage);

        String checkHeader = getHeader(sipMessage, "Event: ");
        if (checkHeader != null) {
            Log.d(TAG, "reasonHeader: " + checkHeader);

            String headerValue = checkHeader.replace("Event: ", "");
            Log.d(TAG, "headerValue: " + headerValue);
            NotifyEvent notifyEvent = null;
            if(headerValue.toLowerCase().equals("talk")){
                notifyEvent = NotifyEvent.TALK;
            }else if(headerValue.toLowerCase().equals("hold")){
                notifyEvent = NotifyEvent.HOLD;
            }else if(headerValue.toLowerCase().equals("dtmf")){
                notifyEvent = NotifyEvent.DTMF;
            }else if(headerValue.toLowerCase().equals("conference")){
                notifyEvent = NotifyEvent.CONFERENCE;
            }

            checkHeader = getHeader(sipMessage, "Signal=");
            String dtmfValue = null;
            if(checkHeader != null){
                dtmfValue = checkHeader.replace("Signal=", "");
            }

            Log.d(TAG, "NotifyEvent: "+notifyEvent);
            Log.d(TAG, "NotifyEvent dtmfValue: "+dtmfValue);
            callEventListener.incomingNotify(notifyEvent, dtmfValue);
        } else {
            NotifyEvent notifyEvent = NotifyEvent.MESSAGE;
            String messageValue = getHeader(sipMessage, "{");
            if (messageValue != null) {
                Log.d(TAG, "NotifyEvent: " + notifyEvent);
                Log.d(TAG, "NotifyEvent messageValue: " + messageValue);
                callEventListener.incomingNotify(notifyEvent, messageValue);
            }
        }
    }

    /**
     * Returns null when there is no Alert-Info line. A value containing info=alert-autoanswer in
     * any case, such as <sip:x>;info=alert-autoanswer, sets autoAnswer and a delay of -1. Any
     * other value yields an InfoAlert with its default fields.
     */
    public InfoAlert getInfoAlert(String sipMessage) {
        Log.d(TAG, "checkIncomingCallBody: "+sipMessage);
        String checkHeader = getHeader(sipMessage, "Alert-Info: ");
        InfoAlert infoAlert = null;
        if (checkHeader != null) {
            Log.d(TAG, "checkHeader: " + checkHeader);

            String headerValue = checkHeader.replace("Alert-Info: ", "");
            Log.d(TAG, "headerValue: " + headerValue);
            infoAlert = new InfoAlert();
            if(headerValue.toLowerCase().contains("info=alert-autoanswer")){
                infoAlert.autoAnswer = true;
                infoAlert.delay = -1;
            }
            Log.d(TAG, "infoAlert autoAnswer: " + infoAlert.autoAnswer);
            Log.d(TAG, "infoAlert delay: " + infoAlert.delay);
        }

        return infoAlert;
    }
}
