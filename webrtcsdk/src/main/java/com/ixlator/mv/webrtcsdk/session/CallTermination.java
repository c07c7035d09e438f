/*
 * Why a call ended, as given in TerminationInfo and by IxlaTorSession.getTermination.
 */
package com.ixlator.mv.webrtcsdk.session;

public enum CallTermination {
    TERMINATED_LOCAL,
    TERMINATED_REMOTE,
    TERMINATED_DECLINED,
    TERMINATED_NOT_FOUND,
    TERMINATED_REDIRECT,
    TERMINATED_REDIRECT_STOP,
    TERMINATED_TRANSFER,
    TERMINATED_MEDIA_FAILED,
    TERMINATED_UNKNOWN
}
