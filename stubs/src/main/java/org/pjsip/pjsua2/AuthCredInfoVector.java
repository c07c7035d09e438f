// Stand-in for PJSIP's pjsua2 Java binding (no native code): a list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
