/*
 * States of a call as reported to the session listeners through callProgress.
 */
package com.ixlator.mv.webrtcsdk.session;

public enum CallState {
    NULL,
    CALLING,
    RINGING,
    CONNECTING,
    CONNECTED,
    HOLD,
    TRANSFER,
    REDIRECT,
    REDIRECT_STOP,
    CONFERENCE_CONNECTING
}
