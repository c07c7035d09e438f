/*
 * Tests for the headers the user agent adds to REGISTER and INVITE. An OAuth bearer token goes on
 * both, and a changed token triggers a new REGISTER. Extra headers go on both as well, and the
 * UA's INVITE headers win over per-call headers with the same name. Push token parameters go on
 * the Contact, are saved to Storage, and cause a new REGISTER only when they change. registersFrom
 * and awaitRegisterWith look only at messages received after a given index.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.useragent.Storage;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterHeadersTest extends SdkRun {

    /**
     * These Storage keys are cleared after each test because the values are saved in the context's
     * storage.
     */
    private static final String[] PUSH_KEYS = {Storage.PN_REGISTRATION_TOKEN, Storage.PN_PROJECT_ID, Storage.PN_PROVIDER};
    /**
     * This is set only by the test that installs a token, so only that test clears it.
     */
    private boolean oauth;

    /** Runs while still logged in (before SdkRun's logout), so the SIP manager can re-register. */
    @After
    public void restoreHeadersAndPushToken() {
        if (oauth) {
            ua.setOauthToken(null);
        }
        ua.setRegisterExtraHeaders(null);
        ua.setInviteExtraHeaders(null);
        for (String key : PUSH_KEYS) {
            Storage.saveString(context, key, null);
        }
    }

    /** The REGISTERs (not unregisters) the far end got from the index'th message on. */
    private static List<String> registersFrom(int index) {
        List<String> all = FarEnd.received();
        // Unregisters (Expires: 0) are skipped, so only real registrations are counted.
        return all.subList(index, all.size()).stream()
                .filter(m -> m.startsWith("REGISTER") && !m.contains("Expires: 0"))
                .collect(Collectors.toList());
    }

    private void awaitRegisterWith(int index, String text) {
        awaitThat(() -> registersFrom(index).stream().anyMatch(m -> m.contains(text)));
    }

    @Test
    public void oauthTokenGoesOnRegisterAndInviteAndANewOneReRegisters() throws Exception {
        oauth = true;
        ua.setOauthToken("t1");
        login();
        assertTrue(FarEnd.last("REGISTER").contains("Authorization: Bearer t1"));
        call("bob", false);
        assertTrue(FarEnd.last("INVITE").contains("Authorization: Bearer t1"));

        // Messages up to here are ignored. Setting t1 again must not send a REGISTER with t1,
        // while t2 must send one.
        int index = FarEnd.received().size();
        ua.setOauthToken("t1");
        ua.setOauthToken("t2");
        awaitRegisterWith(index, "Bearer t2");
        assertFalse(registersFrom(index).stream().anyMatch(m -> m.contains("Bearer t1")));
    }

    @Test
    public void extraHeadersGoOnRegisterAndInviteWithTheUaWinning() throws Exception {
        Hashtable<String, String> register = new Hashtable<>();
        register.put("X-Reg", "r1");
        ua.setRegisterExtraHeaders(register);
        Hashtable<String, String> invite = new Hashtable<>();
        invite.put("X-Inv", "ua");
        invite.put("X-Both", "ua");
        ua.setInviteExtraHeaders(invite);
        login();
        assertTrue(FarEnd.last("REGISTER").contains("X-Reg: r1"));

        Hashtable<String, String> given = new Hashtable<>();
        given.put("X-Call", "app");
        given.put("X-Both", "app");
        IxlaTorSession session = ua.call(contact("bob"), false, given);
        // The call is placed with ua.call directly, so the test listener has to be attached by
        // hand to see the state change.
        session.addSessionEventListener(sessionListener);
        awaitThat(() -> session.getCallState() == CallState.CONNECTED);
        String sent = FarEnd.last("INVITE");
        // X-Both is set by both the UA and the call, and the UA's value "ua" is the one sent.
        assertTrue(sent, sent.contains("X-Inv: ua") && sent.contains("X-Call: app") && sent.contains("X-Both: ua"));
        assertFalse(sent, sent.contains("X-Both: app"));
    }

    @Test
    public void pushTokenGoesOnContactAndANewTokenReRegisters() {
        // Set before login, the token is stored straight away and then goes into the first
        // REGISTER's Contact.
        ua.setPushToken(context, "tok1", "proj1");
        assertEquals("tok1", Storage.loadString(context, Storage.PN_REGISTRATION_TOKEN));
        login();
        assertTrue(FarEnd.last("REGISTER").contains(";pn-provider=fcm;pn-param=proj1;pn-prid=tok1>"));

        int index = FarEnd.received().size();
        // updatePushToken keeps the saved project and changes only the token.
        ua.updatePushToken(context, "tok2");
        awaitRegisterWith(index, "pn-param=proj1;pn-prid=tok2");
        assertEquals("tok2", Storage.loadString(context, Storage.PN_REGISTRATION_TOKEN));
    }

    @Test
    public void onlyAChangedPushTokenOrProjectReRegisters() {
        login();
        ua.setPushToken(context, "tok1", "proj1");
        // Setting the token after login sends a new REGISTER. Index 0 searches every message
        // received so far.
        awaitRegisterWith(0, "pn-param=proj1;pn-prid=tok1");
        int index = FarEnd.received().size();
        // Repeating the same token and project, through either method, sends nothing. Only the
        // project change to proj2 sends a REGISTER, so exactly one is counted.
        ua.setPushToken(context, "tok1", "proj1");
        ua.updatePushToken(context, "tok1");
        ua.setPushToken(context, "tok1", "proj2");
        awaitRegisterWith(index, "pn-param=proj2;pn-prid=tok1");
        assertEquals(1, registersFrom(index).size());
    }
}
