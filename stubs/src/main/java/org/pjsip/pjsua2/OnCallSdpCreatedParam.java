// Stand-in for PJSIP's pjsua2 Java binding (no native code): the local SDP (changeable) and the remote one.
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
  private SdpSession sdp = new SdpSession();
  private SdpSession remSdp = new SdpSession();

  public SdpSession getSdp() {
    return sdp;
  }

  public SdpSession getRemSdp() {
    return remSdp;
  }

}
