// Stand-in for PJSIP's pjsua2 Java binding (no native code): event body.
package org.pjsip.pjsua2;

public class SipEventBody {
  private TsxStateEvent tsxState = new TsxStateEvent();

  public TsxStateEvent getTsxState() {
    return tsxState;
  }

}
