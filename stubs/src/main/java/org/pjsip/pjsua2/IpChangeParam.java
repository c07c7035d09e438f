// Stand-in for PJSIP's pjsua2 Java binding (no native code): options of handleIpChange.
package org.pjsip.pjsua2;

public class IpChangeParam {
}
