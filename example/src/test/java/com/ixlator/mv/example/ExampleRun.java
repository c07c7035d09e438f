/*
 * Runs the example app under Robolectric against the stand-ins; run it with -Dtest=ExampleRun (see
 * README). The runner plays Android's main loop (the main looper's clock follows real time until
 * the app finishes) and the far end, which rings and answers once the app's call() has returned.
 * At the end it prints what the far side got: the video frames drawn and the DTMF tones heard.
 */
package com.ixlator.mv.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixlator.mv.webrtcsdk.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        FarEnd.answerNext("INVITE", 100, "Trying");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra(VideoCallActivity.EXTRA_SERVER, "localhost"); // where the stand-in far end is
        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 30000;
        PeerConnection media = null;
        while (!activity.isFinishing()) {
            assertTrue("the example did not finish within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (media == null && FarEnd.last("INVITE") != null) {
                // call() ran on this thread and has returned, so the app's listener is on
                FarEnd.answer(null, 180, "Ringing");
                FarEnd.answer(null, 200, "OK");
                List<PeerConnection> live = PeerConnection.getLive();
                media = live.get(live.size() - 1);
            }
        }
        assertTrue("the app placed no call", media != null);
        SurfaceViewRenderer remote = activity.findViewById(R.id.remote_video_view);
        SurfaceViewRenderer local = activity.findViewById(R.id.local_video_view);
        System.out.println("[run] frames drawn: remote view " + remote.getFrameCount() + ", local view "
                + local.getFrameCount() + "; DTMF the far end heard: " + media.getDtmfSent());
    }
}
