// Stand-in for PJSIP's pjsua2 Java binding (no native code): user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
  private String userAgent = "";
  private StringVector nameserver = new StringVector();

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String value) {
    userAgent = value;
  }

  public StringVector getNameserver() {
    return nameserver;
  }

  public void setNameserver(StringVector value) {
    nameserver = value;
  }
}
