// Stand-in for PJSIP's pjsua2 Java binding (no native code): account NAT settings.
package org.pjsip.pjsua2;

public class AccountNatConfig {
  private long contactRewriteUse = 1;
  private boolean iceEnabled = false;

  public long getContactRewriteUse() {
    return contactRewriteUse;
  }

  public void setContactRewriteUse(long value) {
    contactRewriteUse = value;
  }

  public void setIceEnabled(boolean value) {
    iceEnabled = value;
  }
}
