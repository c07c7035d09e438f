// Stand-in for PJSIP's pjsua2 Java binding (no native code): account call settings: session timer.
package org.pjsip.pjsua2;

public class AccountCallConfig {
  private long timerUse = 1;
  private long timerSessExpiresSec = 1800;

  public long getTimerUse() {
    return timerUse;
  }

  public void setTimerUse(long value) {
    timerUse = value;
  }

  public long getTimerSessExpiresSec() {
    return timerSessExpiresSec;
  }

  public void setTimerSessExpiresSec(long value) {
    timerSessExpiresSec = value;
  }
}
