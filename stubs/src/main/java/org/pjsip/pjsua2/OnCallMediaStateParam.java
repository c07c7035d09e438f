// Stand-in for PJSIP's pjsua2 Java binding (no native code): a media state change.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
