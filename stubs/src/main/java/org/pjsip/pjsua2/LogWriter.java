// Stand-in for PJSIP's pjsua2 Java binding (no native code): receives the engine's log entries.
package org.pjsip.pjsua2;

public class LogWriter {
  public void write(LogEntry entry) {
  }
}
