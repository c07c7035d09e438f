/*
 * Tests for SIP MESSAGE handling and SIP URI text. Outgoing messages report "im-status STATUS id"
 * events, where the id is the one sendInstantMessage returned, and incoming ones report "im
 * user@domain text". SIPUriParser turns a RemoteContact into a URI string and parses URI strings
 * back into contacts.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.session.RemoteContact;
import com.ixlator.mv.webrtcsdk.sip.SIPUriParser;
import com.ixlator.mv.webrtcsdk.sip.enums.Transport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest extends SdkRun {

    @Test
    public void messagesGoOutWithStatusAndComeIn() {
        login();
        long id = ua.sendInstantMessage(contact("bob"), "hello bob");
        // The id returned by the send is part of the awaited event, which ties the status to this
        // message.
        awaitEvent("im-status SUCCESS " + id);
        String message = FarEnd.last("MESSAGE");
        assertTrue(message, message.startsWith("MESSAGE sip:bob@localhost SIP/2.0") && message.endsWith("hello bob"));
        ua.logout();
        configure(Transport.UDP); // a new login makes a new account
        login();
        long again = ua.sendInstantMessage(contact("bob"), "again");
        awaitEvent("im-status SUCCESS " + again);

        // A contact with only a user name is sent to localhost, the server domain these tests log
        // in to.
        RemoteContact noDomain = new RemoteContact();
        noDomain.setUserName("carol");
        ua.sendInstantMessage(noDomain, "hi");
        assertNotNull(FarEnd.await("MESSAGE sip:carol@localhost SIP/2.0", 5000));

        // The display name is dropped, and the event carries user@domain followed by the body.
        FarEnd.sendMessage("\"Dave\" <sip:dave@far.example>", "hello alice");
        awaitEvent("im dave@far.example hello alice");
    }

    @Test
    public void messageStatusFollowsTheResponseCode() {
        login();
        // Each case has the far end answer with one code and checks the status that results. 486
        // has no status of its own and comes back as UNKNOWN_ERROR.
        String[][] cases = {{"202", "ACCEPTED"}, {"404", "NOT_FOUND"}, {"486", "UNKNOWN_ERROR"}};
        for (String[] c : cases) {
            // answerNext sets the far end's reply for the next MESSAGE only. The message body is
            // the code string itself.
            FarEnd.answerNext("MESSAGE", Integer.parseInt(c[0]), null);
            long id = ua.sendInstantMessage(contact("bob"), c[0]);
            awaitEvent("im-status " + c[1] + " " + id);
        }
    }

    @Test
    public void sipUrisAreWrittenAndRead() {
        RemoteContact contact = contact("bob");
        assertEquals("sip:bob@localhost", SIPUriParser.parseSipContact(contact));
        contact.setDisplayName("Bob Smith");
        assertEquals("\"Bob Smith\" <sip:bob@localhost>", SIPUriParser.parseSipContact(contact));

        // URI parameters such as ;transport=tcp and header parameters such as ;tag are left out of
        // the parsed domain.
        RemoteContact read = SIPUriParser.parseSipUri("\"Bob Smith\" <sip:bob@far.example;transport=tcp>;tag=1");
        assertEquals("Bob Smith", read.getDisplayName());
        assertEquals("sip", read.getScheme());
        assertEquals("bob@far.example", read.getUserName() + "@" + read.getDomain());
        read = SIPUriParser.parseSipUri("sips:carol@far.example;user=phone");
        // A URI without a display name gives null, not an empty string.
        assertNull(read.getDisplayName());
        assertEquals("sips carol far.example", read.getScheme() + " " + read.getUserName() + " " + read.getDomain());
        assertNull(SIPUriParser.parseSipUri(null));
    }
}
