// Stand-in for PJSIP's pjsua2 Java binding (no native code): the local SDP (changeable) and the remote one.
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
  private SdpSession sdp = new SdpSession();
  private SdpSession remSdp = new SdpSession();

  public SdpSession getSdp() {
    return sdp;
  }

  public void setSdp(SdpSession value) {
    sdp = value;
  }

  public SdpSession getRemSdp() {
    return remSdp;
  }

  public void setRemSdp(SdpSession value) {
    remSdp = value;
  }
}
