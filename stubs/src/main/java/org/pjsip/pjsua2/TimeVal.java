// Stand-in for PJSIP's pjsua2 Java binding (no native code): a duration.
package org.pjsip.pjsua2;

public class TimeVal {
  private int sec = 0;

  public int getSec() {
    return sec;
  }

  public void setSec(int value) {
    sec = value;
  }
}
