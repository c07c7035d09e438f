// Stand-in for PJSIP's pjsua2 Java binding (no native code): a 3xx answer to a call.
package org.pjsip.pjsua2;

public class OnCallRedirectedParam {
  private String targetUri = "";

  public String getTargetUri() {
    return targetUri;
  }

  public void setTargetUri(String value) {
    targetUri = value;
  }
}
