// Stand-in for PJSIP's pjsua2 Java binding (no native code): buddy settings.
package org.pjsip.pjsua2;

public class BuddyConfig {
  private String uri = "";

  public String getUri() {
    return uri;
  }

  public void setUri(String value) {
    uri = value;
  }
}
