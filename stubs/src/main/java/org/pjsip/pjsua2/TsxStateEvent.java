// Stand-in for PJSIP's pjsua2 Java binding (no native code): transaction event.
package org.pjsip.pjsua2;

public class TsxStateEvent {
  private TsxStateEventSrc src = new TsxStateEventSrc();

  public TsxStateEventSrc getSrc() {
    return src;
  }

}
