/*
 * Checks that settings put on the user agent before login show up where they take effect: in the
 * REGISTER it sends, in the account and endpoint configs the far end records, in the media factory
 * and in later SIP responses. It also checks that the version and the default User-Agent come from
 * string resources. The field initializers capture the UA's registration expiry and User-Agent
 * before any test changes them, and restoreSettings puts these and every other touched setting
 * back, so the shared UA from getInstance does not carry them into the next test.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.PeerConnectionFactory;

@RunWith(RobolectricTestRunner.class)
public class StackSettingsTest extends SdkRun {

    private final int regExpires = ua.getRegExpires();
    private final String userAgent = ua.getUserAgent();

    /** Runs while still logged in (before SdkRun's logout), so the session timer can re-register. */
    @After
    public void restoreSettings() {
        ua.setUseSessionTimer(true);
        ua.setSessionExpiresTimeout(-1);
        ua.setRegExpires(regExpires);
        ua.setUserAgent(userAgent);
        ua.setContactRewrite(false);
        ua.setNameServers(new ArrayList<>(), true);
        // Restores the three Allow-Events entries; the test narrows the list to two.
        ua.setAllowHeader(new String[] {"talk", "hold", "conference"});
        ua.setVideoCodecHardwareAceleration(false);
    }

    @Test
    public void settingsReachTheSipAndMediaEngines() {
        // Every setting is made before login so it is in place when the engine starts and
        // registers.
        ua.setSessionExpiresTimeout(120);
        ua.setRegExpires(90);
        ua.setUserAgent("Probe/1");
        ua.setContactRewrite(false); // the engine's own default is on
        ua.setNameServers(new ArrayList<>(List.of("ns.example")), false);
        ua.setAllowHeader(new String[] {"talk", "hold"});
        ua.setVideoCodecHardwareAceleration(true);
        login();
        String register = FarEnd.last("REGISTER");
        // Expires 90 and User-Agent Probe/1 in the REGISTER show that setRegExpires and
        // setUserAgent reached the SIP message.
        assertTrue(register, register.contains("Expires: 90") && register.contains("User-Agent: Probe/1"));
        int port = ACConfiguration.getConfiguration().getLocalServerPort(); // taken when the engine first starts
        assertTrue(register, register.contains("Contact: <sip:alice@localhost:" + port + ";"));
        AccountConfig account = FarEnd.accountConfig();
        // setContactRewrite(false) arrives as 0 in the account's NAT config.
        assertEquals(0, account.getNatConfig().getContactRewriteUse());
        assertEquals(120, account.getCallConfig().getTimerSessExpiresSec());
        assertEquals(List.of("ns.example"), FarEnd.endpointConfig().getUaConfig().getNameserver());
        // Polled because the factory may not exist right after login; with hardware acceleration
        // on, the newest live factory's encoder factory must be a DefaultVideoEncoderFactory.
        awaitThat(() -> {
            List<PeerConnectionFactory> live = PeerConnectionFactory.getLive();
            return !live.isEmpty() && live.get(live.size() - 1).getVideoEncoderFactory() instanceof DefaultVideoEncoderFactory;
        });

        // Turning the session timer off while logged in must reach the account config as timer use
        // 0.
        ua.setUseSessionTimer(false);
        awaitThat(() -> FarEnd.accountConfig().getCallConfig().getTimerUse() == 0);
        // An incoming call lets the 180 response show the narrowed Allow-Events list, joined by
        // commas as talk,hold.
        FarEnd.callIn("sip:bob@localhost", FarEnd.offer(false));
        assertTrue(FarEnd.await("SIP/2.0 180", 5000).contains("Allow-Events: talk,hold"));
    }

    @Test
    public void versionAndDefaultUserAgentComeFromTheResources() {
        // An empty User-Agent makes the UA fall back to the default built from the version.
        ua.setUserAgent("");
        login();
        assertEquals(context.getString(R.string.version), ACConfiguration.version());
        assertEquals("IxlaTor-WebRTC Android SDK V" + ACConfiguration.version(), ua.getUserAgent());
        // The REGISTER carries the default with V1.0.0, so this test also pins the resource
        // version to 1.0.0.
        assertTrue(FarEnd.last("REGISTER").contains("User-Agent: IxlaTor-WebRTC Android SDK V1.0.0"));
    }
}
