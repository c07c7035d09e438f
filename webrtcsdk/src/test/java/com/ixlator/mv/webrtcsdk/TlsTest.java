/*
 * Checks TLS login. A server certificate naming another host makes login fail with 503 and leaves
 * the UA unregistered. After the far end is reset, login with server verification on succeeds over
 * a TLS request URI, and the default CA list is found in the cache directory.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.sip.enums.Transport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest extends SdkRun {

    @Before
    public void useTheDefaultCaList() {
        // Null selects the default CA list, which the last assertion finds copied into the cache
        // directory.
        ua.setCaCertFilePath(null);
    }

    @Test
    public void serverCertificateMustNameTheProxy() {
        // verified by default
        configure(Transport.TLS);
        FarEnd.setCertificate("other.example", 0, "other.example");
        ua.login(context);
        // The failure arrives as a login event with status 503; the reason text is not checked.
        awaitThat(() -> events.stream().anyMatch(e -> e.startsWith("login false 503")));
        assertFalse(ua.isRegistered());
        ua.logout();

        FarEnd.reset();
        configure(Transport.TLS); // logout forgets the account
        ua.setVerifyServer(true);
        login();
        assertTrue(FarEnd.last("REGISTER").contains("sip:localhost:5060;transport=tls"));
        // the default CA list: the cacert.pem asset copied to the cache
        assertTrue(new File(context.getCacheDir(), "cacert.pem").length() > 0);
    }
}
