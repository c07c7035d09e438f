// Stand-in for PJSIP's pjsua2 Java binding (no native code): a list of strings.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
