// Stand-in for PJSIP's pjsua2 Java binding (no native code): one log entry.
package org.pjsip.pjsua2;

public class LogEntry {
  private int level = 0;
  private String msg = "";

  public int getLevel() {
    return level;
  }

  public void setLevel(int value) {
    level = value;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String value) {
    msg = value;
  }
}
