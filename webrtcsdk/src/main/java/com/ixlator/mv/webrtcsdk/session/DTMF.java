/*
 * The twelve keypad keys that IxlaTorSession.sendDTMF sends.
 */
package com.ixlator.mv.webrtcsdk.session;

public enum DTMF {
    ZERO("0"),
    ONE("1"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE("5"),
    SIX("6"),
    SEVEN("7"),
    EIGHT("8"),
    NINE("9"),
    STAR("*"),
    POUND("#");

    /**
     * The one-character keypad symbol sent for this key, returned unchanged by getDTMFString, for
     * example "#" for POUND.
     */
    private final String key;

    DTMF(String key) {
        this.key = key;
    }

    public String getDTMFString() {
        return key;
    }
}
