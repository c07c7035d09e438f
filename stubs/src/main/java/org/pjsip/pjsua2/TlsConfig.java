// Stand-in for PJSIP's pjsua2 Java binding (no native code): TLS settings.
package org.pjsip.pjsua2;

public class TlsConfig {
  private String caListFile = "";
  private boolean verifyServer = false;

  public void setCaListFile(String value) {
    caListFile = value;
  }

  public void setVerifyServer(boolean value) {
    verifyServer = value;
  }
}
