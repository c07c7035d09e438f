// Stand-in for PJSIP's pjsua2 Java binding (no native code): a received instant message.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
  private String fromUri = "";
  private String msgBody = "";

  public String getFromUri() {
    return fromUri;
  }

  public void setFromUri(String value) {
    fromUri = value;
  }

  public String getMsgBody() {
    return msgBody;
  }

  public void setMsgBody(String value) {
    msgBody = value;
  }
}
