/*
 * Log levels of the SDK, from the most verbose to none; Log drops a message when the set level's
 * value is greater than the message's level value.
 */
package com.ixlator.mv.webrtcsdk.log;

public enum LogLevel {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    ASSERT(7),
    NONE(8);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
