// Stand-in for PJSIP's pjsua2 Java binding (no native code): an SDP offer received in a re-INVITE.
package org.pjsip.pjsua2;

public class OnCallRxOfferParam {
  private SdpSession offer = new SdpSession();

  public SdpSession getOffer() {
    return offer;
  }

  public void setOffer(SdpSession value) {
    offer = value;
  }
}
