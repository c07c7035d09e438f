/*
 * Tests for the SDK's logging path. The static Log facade checks the level, adds the tag prefix
 * and then forwards to an app logger that implements ILog. ua.setLogLevel also pushes the level to
 * the PJSIP endpoint log config and to the WebRTC Logging severity. MyLogWriter maps PJSIP's
 * numeric levels onto Log methods. RecordingLog captures the forwarded lines, and restoreLog puts
 * Log's static level, prefix and logger back after every test.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.log.ILog;
import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.log.LogLevel;
import com.ixlator.mv.webrtcsdk.sip.pjsip.MyLogWriter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.LogEntry;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.Logging;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest extends SdkRun {

    /** An app's logger: keeps "level tag message" lines. */
    static final class RecordingLog implements ILog {
        /**
         * The list can be read safely while other threads are still appending lines.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        private int add(String level, String tag, String msg) {
            lines.add(level + " " + tag + " " + msg);
            // The fixed return value 7 lets a test tell a call that was forwarded (7) from one the
            // level filter dropped (0).
            return 7;
        }

        List<String> with(String part) {
            return lines.stream().filter(l -> l.contains(part)).collect(Collectors.toList());
        }

        boolean has(String start, String part) {
            // An empty start matches any line: has("", "MESSAGE") finds MESSAGE anywhere, and
            // has("d ", "") finds any debug line.
            return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
        }

        public int v(String tag, String msg) { return add("v", tag, msg); }
        /**
         * The throwable's message is added after a space, giving for example "e ACProbe failed
         * cause".
         */
        public int v(String tag, String msg, Throwable tr) { return add("v", tag, msg + " " + tr.getMessage()); }
        public int d(String tag, String msg) { return add("d", tag, msg); }
        public int d(String tag, String msg, Throwable tr) { return add("d", tag, msg + " " + tr.getMessage()); }
        public int i(String tag, String msg) { return add("i", tag, msg); }
        public int i(String tag, String msg, Throwable tr) { return add("i", tag, msg + " " + tr.getMessage()); }
        public int w(String tag, String msg) { return add("w", tag, msg); }
        public int w(String tag, String msg, Throwable tr) { return add("w", tag, msg + " " + tr.getMessage()); }
        public int e(String tag, String msg) { return add("e", tag, msg); }
        public int e(String tag, String msg, Throwable tr) { return add("e", tag, msg + " " + tr.getMessage()); }
    }

    private final RecordingLog log = new RecordingLog();
    /**
     * The level and prefix are read when the test object is built, before any test changes them,
     * so restoreLog can bring them back.
     */
    private final LogLevel level = Log.getLogLevel();
    private final String prefix = Log.getTagPrefix();

    @After
    public void restoreLog() {
        ua.setLogLevel(LogLevel.DEBUG); // the SIP and WebRTC managers' default
        Log.setLogLevel(level);
        Log.setTagPrefix(prefix);
        Log.setLogger(null);
    }

    @Test
    public void loggerGetsSdkAndSipMessagesFilteredByLevel() {
        ua.setLogger(log);
        login();
        // With the default prefix the SDK's tags show up as ACIxlaTorUA and ACPJSIP.
        assertTrue(log.lines.toString(), log.has("d ACIxlaTorUA", "login"));
        assertTrue(log.has("i ACPJSIP", "REGISTER sip:localhost"));

        ua.setLogLevel(LogLevel.WARN);
        // WARN maps to PJSIP log level 3 and to LS_WARNING in WebRTC. The WebRTC severity is
        // awaited rather than asserted at once.
        assertEquals(3, FarEnd.endpointConfig().getLogConfig().getLevel());
        awaitThat(() -> Logging.getDebugOutputSeverity() == Logging.Severity.LS_WARNING);
        log.lines.clear();
        ua.sendInstantMessage(contact("bob"), "hi");
        awaitThat(() -> events.stream().anyMatch(e -> e.startsWith("im-status")));
        // After WARN, neither the SIP MESSAGE trace nor any debug line may reach the logger.
        assertFalse(log.lines.toString(), log.has("", "MESSAGE") || log.has("d ", ""));
    }

    @Test
    public void levelFilterAndTagPrefix() {
        Log.setLogger(log);
        Log.setLogLevel(LogLevel.INFO);
        // Calls below the level return 0 and never reach the logger, even when they carry a
        // throwable.
        assertEquals(0, Log.d("Probe", "dropped"));
        assertEquals(0, Log.v("Probe", "dropped", new Exception("x")));
        assertEquals(7, Log.i("Probe", "kept"));
        Log.e("Probe", "failed", new Exception("cause"));
        Log.setTagPrefix("XY");
        Log.w("Probe", "warned");
        // A null tag is passed on as "null" with no prefix in front of it.
        Log.w(null, "Probe without tag");
        Log.setLogLevel(LogLevel.NONE);
        // NONE drops errors too.
        assertEquals(0, Log.e("Probe", "dropped"));
        assertEquals(List.of("i ACProbe kept", "e ACProbe failed cause", "w XYProbe warned", "w null Probe without tag"),
                log.with("Probe"));
    }

    @Test
    public void sipLogLevelsMapToLogMethods() {
        Log.setLogger(log);
        Log.setLogLevel(LogLevel.VERBOSE);
        MyLogWriter writer = new MyLogWriter();
        // PJSIP levels 1 and 2 map to e, 3 to w, 4 to i, 5 to d and 6 to v. Level 7 is never
        // forwarded, so only six lines are expected.
        for (int level = 1; level <= 7; level++) {
            LogEntry entry = new LogEntry();
            entry.setLevel(level);
            entry.setMsg("m" + level);
            writer.write(entry);
        }
        assertEquals(List.of("e ACPJSIP m1", "e ACPJSIP m2", "w ACPJSIP m3", "i ACPJSIP m4", "d ACPJSIP m5", "v ACPJSIP m6"),
                log.with("PJSIP m"));
    }
}
