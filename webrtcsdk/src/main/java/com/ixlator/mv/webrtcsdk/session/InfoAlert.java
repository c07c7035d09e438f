/*
 * What the Alert-Info header of an incoming call asks for.
 */
package com.ixlator.mv.webrtcsdk.session;

public class InfoAlert {
    public boolean autoAnswer = false;
    public int delay = 0;
}
