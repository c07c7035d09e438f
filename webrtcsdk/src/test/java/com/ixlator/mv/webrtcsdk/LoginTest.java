/*
 * Tests for registration and logout. Login sends a REGISTER with the account, the display name,
 * digest credentials and the UDP proxy. Other tests cover a separate authorization name, login
 * without auto refresh, and a missing password. Refused registrations surface as "login false CODE
 * REASON" events. Logout sends an unregister and makes further calls fail with LOGGED_OUT, and
 * each WebRTCException code has a fixed message.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlator.mv.webrtcsdk.log.Log;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException.WebRTCExceptionCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkRun {

    @Test
    public void loginRegistersWithTheAccountAndTheProxy() {
        // The far end challenges with these credentials, so username="alice" on the REGISTER shows
        // that the digest challenge was answered.
        FarEnd.addAccount("alice", "secret");
        login();
        assertTrue(ua.isRegistered());
        String register = FarEnd.last("REGISTER");
        assertTrue(register, register.contains("\"Alice\" <sip:alice@localhost>"));
        assertTrue(register, register.contains("username=\"alice\""));
        assertTrue(register, register.contains("sip:localhost:5060;transport=udp"));
    }

    @Test
    public void fourArgumentAccountSendsAuthorizationNameAndPassword() {
        // The fourth argument is the authorization name used for the digest, while the SIP URI
        // keeps the user alice.
        ua.setAccount("alice", "Alice Smith", "secret", "alice-auth");
        FarEnd.addAccount("alice-auth", "secret");
        login();
        String register = FarEnd.last("REGISTER");
        assertTrue(register, register.contains("\"Alice Smith\" <sip:alice@localhost>"));
        assertTrue(register, register.contains("username=\"alice-auth\""));
    }

    @Test
    public void loginWithoutAutoRefreshRegistersNothing() {
        try {
            // With auto refresh off, the account is still created (accountConfig becomes
            // non-null), but no REGISTER is sent.
            ua.login(context, false);
            awaitThat(() -> FarEnd.accountConfig() != null);
            assertTrue(FarEnd.awaitIdle(5000));
            assertNull(FarEnd.last("REGISTER"));
            assertFalse(ua.isRegistered());
        } finally {
            ua.setSessionExpiresTimeout(-1); // the account without registrar set it to 600
        }
    }

    @Test
    public void missingPasswordIsRefusedAndLogged() {
        LoggingTest.RecordingLog log = new LoggingTest.RecordingLog();
        ua.setLogger(log);
        try {
            ua.setAccount("alice", "Alice", null);
            ua.login(context);
            // The refusal is reported through the logger, under the tag as it stands, and it is
            // awaited because login runs asynchronously.
            awaitThat(() -> log.has("d ACACPjSipMananger", "User credentials not set"));
            assertTrue(FarEnd.awaitIdle(5000));
            assertNull(FarEnd.last("REGISTER"));
            assertFalse(ua.isRegistered());
        } finally {
            Log.setLogger(null);
        }
    }

    @Test
    public void refusedRegistrationReportsCodeAndReason() {
        // Here the reason is the status text of the 401.
        FarEnd.answerNext("REGISTER", 401, "Unauthorized", "www-authenticate: Digest realm=\"localhost\"");
        ua.login(context);
        awaitEvent("login false 401 Unauthorized");
        ua.logout();
        assertTrue(FarEnd.awaitIdle(5000));
        configure(Transport.UDP); // logout forgets the account
        // Clearing the events stops awaitEvent from matching the first login's event again.
        events.clear();
        FarEnd.answerNext("REGISTER", 403, "Forbidden", "www-authenticate: Bearer error=\"invalid_token\"");
        ua.login(context);
        // With a Bearer challenge, the reason comes from its error parameter, invalid_token, and
        // not from the text "Forbidden".
        awaitEvent("login false 403 invalid_token");
        assertFalse(ua.isRegistered());
    }

    @Test
    public void logoutUnregistersAndRefusesCalls() {
        login();
        // Clearing first means the await below can only find the unregister.
        FarEnd.clear();
        ua.logout();
        // Logout reports its result synchronously, so this is asserted without waiting.
        assertTrue(events.contains("login false 603 user logged out"));
        assertFalse(ua.isRegistered());
        assertTrue(FarEnd.await("REGISTER", 5000).contains("Expires: 0"));
        try {
            ua.call(contact("bob"), false, null);
            fail();
        } catch (WebRTCException e) {
            assertEquals(WebRTCExceptionCode.LOGGED_OUT, e.code);
        }
    }

    @Test
    public void exceptionMessagesFollowTheCode() {
        String[][] messages = {
            {"ACCOUNT_NOT_SET", "Account not set"},
            {"USER_CREDENTIALS_NOT_SET", "User credentials not set"},
            {"SERVER_CONFIGURATION_NOT_SET", "Server configuraion not set"},
            {"UNKNOWN", "An unknown error has occured"},
            {"MAX_NR_OF_SESSIONS_REACHED", "Maximum number of sessions reached"},
            {"VIDEO_NOT_ENABLED", "Video is not available for this call"},
            {"CONFERENCE_2ND_SESSION_NOT_ON_HOLD", "CONFERENCE_2ND_SESSION_NOT_ON_HOLD"},
            {"CONFERENCE_1ST_SESSION_NOT_ACTIVE", "CONFERENCE_1ST_SESSION_NOT_ACTIVE"}};
        for (String[] m : messages) {
            // Each message is expected word for word, including its spelling. The last two codes
            // use their own names as messages.
            assertEquals(m[1], new WebRTCException(WebRTCExceptionCode.valueOf(m[0])).getMessage());
        }
    }
}
