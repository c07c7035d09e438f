// Stand-in for PJSIP's pjsua2 Java binding (no native code): an SDP offer about to be sent.
package org.pjsip.pjsua2;

public class OnCallTxOfferParam {
}
