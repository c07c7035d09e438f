// Stand-in for PJSIP's pjsua2 Java binding (no native code): the outcome of a sent instant message.
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {
  private SWIGTYPE_p_void userData;
  private int code = 0;

  public SWIGTYPE_p_void getUserData() {
    return userData;
  }

  public void setUserData(SWIGTYPE_p_void value) {
    userData = value;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int value) {
    code = value;
  }
}
