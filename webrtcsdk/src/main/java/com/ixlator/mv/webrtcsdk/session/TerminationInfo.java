/*
 * Why and how a call ended, as given to callTerminated.
 */
package com.ixlator.mv.webrtcsdk.session;

public class TerminationInfo {
    public CallTermination callTermination;
    public int pjssipStatusCode;
    public int statusCode;
    public String reason;
    public String reasonHeader;
    public String sipMessage;
}
