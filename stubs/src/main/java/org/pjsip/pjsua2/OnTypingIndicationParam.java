// Stand-in for PJSIP's pjsua2 Java binding (no native code): a typing indication.
package org.pjsip.pjsua2;

public class OnTypingIndicationParam {
  private String fromUri = "";

  public String getFromUri() {
    return fromUri;
  }

  public void setFromUri(String value) {
    fromUri = value;
  }
}
