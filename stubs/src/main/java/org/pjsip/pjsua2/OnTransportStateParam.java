// Stand-in for PJSIP's pjsua2 Java binding (no native code): a TLS connection to the proxy was made.
package org.pjsip.pjsua2;

public class OnTransportStateParam {
  private int hnd = 0;
  private TlsInfo tlsInfo;

  public int getHnd() {
    return hnd;
  }

  public void setHnd(int value) {
    hnd = value;
  }

  public TlsInfo getTlsInfo() {
    return tlsInfo;
  }

  public void setTlsInfo(TlsInfo value) {
    tlsInfo = value;
  }
}
