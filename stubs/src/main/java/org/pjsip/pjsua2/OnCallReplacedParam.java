// Stand-in for PJSIP's pjsua2 Java binding (no native code): a call was replaced by a new one.
package org.pjsip.pjsua2;

public class OnCallReplacedParam {
  private int newCallId = -1;

  public int getNewCallId() {
    return newCallId;
  }

  public void setNewCallId(int value) {
    newCallId = value;
  }
}
