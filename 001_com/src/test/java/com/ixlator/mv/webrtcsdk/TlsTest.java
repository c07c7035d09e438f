package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.sip.enums.Transport;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest extends SdkRun {

    @After
    public void stopVerifying() {
        ua.setVerifyServer(false);
        ua.setCaCertFilePath(null);
    }

    @Test
    public void serverCertificateMustNameTheProxy() {
        configure(Transport.TLS);
        ua.setVerifyServer(true);
        login();
        assertTrue(FarEnd.last("REGISTER").contains("sip:localhost:5060;transport=tls"));
        // the default CA list: the cacert.pem asset copied to the cache
        assertTrue(new File(context.getCacheDir(), "cacert.pem").length() > 0);
        ua.logout();

        FarEnd.reset();
        configure(Transport.TLS); // logout forgets the account
        FarEnd.setCertificate("other.example", 0, "other.example");
        ua.login(context);
        awaitThat(() -> events.stream().anyMatch(e -> e.startsWith("login false 503")));
        assertFalse(ua.isRegistered());
    }
}
