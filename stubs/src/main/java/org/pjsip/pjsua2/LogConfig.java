// Stand-in for PJSIP's pjsua2 Java binding (no native code): log settings (level filters entries).
package org.pjsip.pjsua2;

public class LogConfig {
  private long level = 5;
  private long consoleLevel = 4;
  private long decor = 0;
  private LogWriter writer;

  public long getLevel() {
    return level;
  }

  public void setLevel(long value) {
    level = value;
  }

  public void setConsoleLevel(long value) {
    consoleLevel = value;
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long value) {
    decor = value;
  }

  public LogWriter getWriter() {
    return writer;
  }

  public void setWriter(LogWriter value) {
    writer = value;
  }
}
