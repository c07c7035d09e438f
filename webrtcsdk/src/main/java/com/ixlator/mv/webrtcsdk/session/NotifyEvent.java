/*
 * Events carried by an incoming NOTIFY or INFO (its Event header), or MESSAGE for a JSON line
 * without one.
 */
package com.ixlator.mv.webrtcsdk.session;

public enum NotifyEvent {
    TALK,
    HOLD,
    DTMF,
    CONFERENCE,
    MESSAGE
}
