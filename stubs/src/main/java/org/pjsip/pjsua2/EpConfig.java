// Stand-in for PJSIP's pjsua2 Java binding (no native code): endpoint settings given to libInit.
package org.pjsip.pjsua2;

public class EpConfig {
  private UaConfig uaConfig = new UaConfig();
  private LogConfig logConfig = new LogConfig();

  public UaConfig getUaConfig() {
    return uaConfig;
  }

  public LogConfig getLogConfig() {
    return logConfig;
  }

}
