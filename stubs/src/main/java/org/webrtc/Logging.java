// Stand-in for the WebRTC Android library: its logging switch. The level is kept for runs to read.
package org.webrtc;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Severity debugOutputSeverity;

  public static void enableLogToDebugOutput(Severity severity) {
    debugOutputSeverity = severity;
  }

  /** For runs: the level last given to enableLogToDebugOutput, or null if never called. */
  public static Severity getDebugOutputSeverity() {
    return debugOutputSeverity;
  }
}
