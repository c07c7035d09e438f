// Stand-in for PJSIP's pjsua2 Java binding (no native code): TLS settings.
package org.pjsip.pjsua2;

public class TlsConfig {
  private String caListFile = "";
  private boolean verifyServer = false;

  public String getCaListFile() {
    return caListFile;
  }

  public void setCaListFile(String value) {
    caListFile = value;
  }

  public boolean getVerifyServer() {
    return verifyServer;
  }

  public void setVerifyServer(boolean value) {
    verifyServer = value;
  }
}
