// Stand-in for PJSIP's pjsua2 Java binding (no native code): a step of IP change handling
// (op 3: account re-registered, 5: call re-invited, 6: completed).
package org.pjsip.pjsua2;

public class OnIpChangeProgressParam {
  private int op = 0;
  private int status = 0;

  public int getOp() {
    return op;
  }

  public void setOp(int value) {
    op = value;
  }

  public int getStatus() {
    return status;
  }

}
