/*
 * Routes PJSIP log entries into the SDK Log under the PJSIP tag, mapping numeric levels to error
 * through verbose.
 */
package com.ixlator.mv.webrtcsdk.sip.pjsip;

import com.ixlator.mv.webrtcsdk.log.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class MyLogWriter extends LogWriter {

    public static final String TAG = "PJSIP";

    @Override
    public void write(LogEntry log) {
        // Levels 2 to 6 map to e, w, i, d and v in turn, and the engine's fatal (0) and error (1)
        // entries to e too. Concatenating an empty string turns a null message into the text
        // "null".
        switch (log.getLevel()) {
            case 0:
            case 1:
            case 2:
                Log.e(TAG, log.getMsg() + "");
                break;
            case 3:
                Log.w(TAG, log.getMsg() + "");
                break;
            case 4:
                Log.i(TAG, log.getMsg() + "");
                break;
            case 5:
                Log.d(TAG, log.getMsg() + "");
                break;
            case 6:
                Log.v(TAG, log.getMsg() + "");
                break;
        }
    }
}
