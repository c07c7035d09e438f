/*
 * Carries a WebRTCExceptionCode in a public field, and getMessage builds fixed text from that code
 * instead of using a message given to the superclass; the no-argument constructor yields UNKNOWN.
 */
package com.ixlator.mv.webrtcsdk.useragent;

/**
 * WebRTC Exception class
 *
 * The exception used to indicate a WebRTC SDK error, identified by its code
 */

public class WebRTCException extends Exception {

    public enum WebRTCExceptionCode {
        ACCOUNT_NOT_SET,
        USER_CREDENTIALS_NOT_SET,
        SERVER_CONFIGURATION_NOT_SET,
        LOGGED_OUT,
        UNKNOWN,
        MAX_NR_OF_SESSIONS_REACHED,
        VIDEO_NOT_ENABLED,
        CONFERENCE_2ND_SESSION_NOT_ON_HOLD,
        CONFERENCE_1ST_SESSION_NOT_ACTIVE
    }

    /**
     * Public and mutable, so a catcher may change it; getMessage reads it on every call, so a
     * changed code changes the message.
     */
    public WebRTCExceptionCode code = WebRTCExceptionCode.UNKNOWN;

    public  WebRTCException() {
        super();
        this.code = WebRTCExceptionCode.UNKNOWN;
    }

    public  WebRTCException( WebRTCExceptionCode code ) {
        super();
        this.code = code;
    }

    @Override
    public String getMessage() {
        // Every current constant has its own case; a null code makes this switch throw
        // NullPointerException, so default is not reached for null.
        switch (code) {
            case ACCOUNT_NOT_SET:
            {
                return "Account not set";
            }

            case USER_CREDENTIALS_NOT_SET:
            {
                return "User credentials not set";
            }

            case SERVER_CONFIGURATION_NOT_SET:
            {
                return "Server configuraion not set";
            }

            case LOGGED_OUT: {
                return "Logged out";
            }

            case UNKNOWN: {
                return "An unknown error has occured";
            }

            case MAX_NR_OF_SESSIONS_REACHED: {
                return "Maximum number of sessions reached";
            }

            case VIDEO_NOT_ENABLED: {
                return "Video is not available for this call";
            }

            // The two conference codes return their constant names rather than prose.
            case CONFERENCE_2ND_SESSION_NOT_ON_HOLD: {
                return "CONFERENCE_2ND_SESSION_NOT_ON_HOLD";
            }
            case CONFERENCE_1ST_SESSION_NOT_ACTIVE: {
                return "CONFERENCE_1ST_SESSION_NOT_ACTIVE";
            }
            default:
                return "No error";
        }
    }

}
