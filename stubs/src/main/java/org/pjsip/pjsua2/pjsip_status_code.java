// Stand-in for PJSIP's pjsua2 Java binding (no native code): SIP status codes the project names.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
  public final static int PJSIP_SC_OK = 200;
  public final static int PJSIP_SC_NOT_FOUND = 404;
  public final static int PJSIP_SC_BUSY_HERE = 486;
  public final static int PJSIP_SC_DECLINE = 603;
}
