// Stand-in for PJSIP's pjsua2 Java binding (no native code): registration settings.
package org.pjsip.pjsua2;

/**
 * Only the registrar URI, timeout and headers of pjsua2's registration settings are kept.
 */
public class AccountRegConfig {
  private String registrarUri = "";
  private long timeoutSec = 300;
  private SipHeaderVector headers = new SipHeaderVector();

  public String getRegistrarUri() {
    return registrarUri;
  }

  public void setRegistrarUri(String value) {
    registrarUri = value;
  }

  public long getTimeoutSec() {
    return timeoutSec;
  }

  public void setTimeoutSec(long value) {
    timeoutSec = value;
  }

  public SipHeaderVector getHeaders() {
    return headers;
  }

  public void setHeaders(SipHeaderVector value) {
    headers = value;
  }
}
