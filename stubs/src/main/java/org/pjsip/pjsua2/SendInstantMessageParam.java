// Stand-in for PJSIP's pjsua2 Java binding (no native code): an instant message to send.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
  private String content = "";
  private SWIGTYPE_p_void userData;

  public String getContent() {
    return content;
  }

  public void setContent(String value) {
    content = value;
  }

  public SWIGTYPE_p_void getUserData() {
    return userData;
  }

  public void setUserData(SWIGTYPE_p_void value) {
    userData = value;
  }
}
