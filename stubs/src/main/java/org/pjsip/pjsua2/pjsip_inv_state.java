// Stand-in for PJSIP's pjsua2 Java binding (no native code): call (INVITE session) states.
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
  public final static int PJSIP_INV_STATE_NULL = 0;
  public final static int PJSIP_INV_STATE_CALLING = 1;
  public final static int PJSIP_INV_STATE_INCOMING = 2;
  public final static int PJSIP_INV_STATE_EARLY = 3;
  public final static int PJSIP_INV_STATE_CONNECTING = 4;
  public final static int PJSIP_INV_STATE_CONFIRMED = 5;
  public final static int PJSIP_INV_STATE_DISCONNECTED = 6;
}
