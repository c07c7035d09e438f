package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkRun {

    @Test
    public void loginRegistersWithTheAccountAndTheProxy() {
        FarEnd.addAccount("alice", "secret");
        login();
        assertTrue(ua.isRegistered());
        String register = FarEnd.last("REGISTER");
        assertTrue(register, register.contains("\"Alice\" <sip:alice@localhost>"));
        assertTrue(register, register.contains("username=\"alice\""));
        assertTrue(register, register.contains("sip:localhost:5060;transport=udp"));
    }
}
