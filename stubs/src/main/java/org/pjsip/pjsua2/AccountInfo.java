// Stand-in for PJSIP's pjsua2 Java binding (no native code): account state.
package org.pjsip.pjsua2;

public class AccountInfo {
  private boolean regIsActive = false;

  public boolean getRegIsActive() {
    return regIsActive;
  }

  public void setRegIsActive(boolean value) {
    regIsActive = value;
  }
}
