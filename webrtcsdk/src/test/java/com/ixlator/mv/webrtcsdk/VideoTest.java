/*
 * Checks video calls in the Robolectric environment. The tests cover placing the local and remote
 * renderers in the SDK's video layout while ringing and once connected, mirroring and camera
 * switching, and stopping video. They also cover adding video to an audio call from either side,
 * and the geometry of PercentFrameLayout. The place helpers measure and lay out a layout in an
 * area 1000 pixels wide and report a child's bounds, so a percent reads as ten pixels: 25% of 1000
 * is 250.
 */
package com.ixlator.mv.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ixlator.mv.webrtcsdk.session.ACCallStatistics;
import com.ixlator.mv.webrtcsdk.session.CallState;
import com.ixlator.mv.webrtcsdk.session.IxlaTorSession;
import com.ixlator.mv.webrtcsdk.session.ui.PercentFrameLayout;
import com.ixlator.mv.webrtcsdk.useragent.ACConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.VideoConfiguration;
import com.ixlator.mv.webrtcsdk.useragent.WebRTCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends SdkRun {

    @Test
    public void videoCallShowsPlacedViewsSwitchesCameraAndStops() throws Exception {
        login();
        FarEnd.answerNext("INVITE", 180, "Ringing");
        IxlaTorSession session = ua.call(contact("bob"), true, null);
        session.addSessionEventListener(sessionListener);
        awaitThat(() -> session.getCallState() == CallState.RINGING);
        // An activity built by Robolectric gives showVideo a view tree holding the SDK's video
        // layout with both renderers.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.ac_webrtc_video);
        SurfaceViewRenderer local = activity.findViewById(R.id.local_video_view);
        SurfaceViewRenderer remote = activity.findViewById(R.id.remote_video_view);
        session.showVideo(activity);
        // While ringing only local video runs: it fills the whole area with aspect-fill and is
        // mirrored.
        awaitThat(() -> local.getFrameCount() > 0 && local.getScalingType() == ScalingType.SCALE_ASPECT_FILL);
        assertEquals(new Rect(0, 0, 1000, 1000), place(activity, R.id.local_video_layout));
        assertTrue(local.isMirror());

        FarEnd.answer(null, 200, "OK");
        // Once answered, remote takes the full area and local shrinks to a corner box:
        // (720,720)-(970,970) in a 1000 square is 72% in and 25% wide.
        awaitThat(() -> remote.getFrameCount() > 0
                && place(activity, R.id.local_video_layout).equals(new Rect(720, 720, 970, 970)));
        assertEquals(new Rect(0, 0, 1000, 1000), place(activity, R.id.remote_video_layout));
        assertEquals(ScalingType.SCALE_ASPECT_FIT, local.getScalingType());
        assertEquals(ScalingType.SCALE_ASPECT_FILL, remote.getScalingType());
        assertFalse(remote.isMirror());
        // setLocaLRenderPosition writes the connected position into the shared video
        // configuration, so the old values are saved here and restored in finally for later tests.
        VideoConfiguration config = ACConfiguration.getConfiguration().getVideoConfiguration();
        int x = config.LOCAL_X_CONNECTED;
        int y = config.LOCAL_Y_CONNECTED;
        try {
            session.setLocaLRenderPosition(10, 20);
            // Position 10,20 with the 25% size gives (100,200)-(350,450) in the 1000 square.
            awaitThat(() -> place(activity, R.id.local_video_layout).equals(new Rect(100, 200, 350, 450)));
        } finally {
            config.LOCAL_X_CONNECTED = x;
            config.LOCAL_Y_CONNECTED = y;
        }

        session.switchCamera();
        // Switching away from the front camera turns the local mirror off.
        awaitEvent("camera front false");
        assertFalse(local.isMirror());
        session.stopVideo();
        assertTrue(session.isVideoMuted());
        long localFrames = local.getFrameCount();
        long remoteFrames = remote.getFrameCount();
        ACCallStatistics stats = session.getStats();
        int sent = stats.rtpOutboundStats.packetsSent;
        // Outbound RTP keeps counting, 50 more packets, while neither renderer gains a frame, so
        // the call goes on without video.
        awaitThat(() -> stats.rtpOutboundStats.packetsSent >= sent + 50);
        assertEquals(localFrames, local.getFrameCount());
        assertEquals(remoteFrames, remote.getFrameCount());
    }

    @Test
    public void audioCallTakesVideoWhenEitherSideAddsIt() throws Exception {
        login();
        IxlaTorSession session = connectedCall("bob", false);
        SurfaceViewRenderer local = new SurfaceViewRenderer(context);
        SurfaceViewRenderer remote = new SurfaceViewRenderer(context);
        try {
            // An audio-only call refuses showVideo with VIDEO_NOT_ENABLED until video is added.
            session.showVideo(local, remote);
            fail();
        } catch (WebRTCException e) {
            assertEquals(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED, e.code);
        }
        // The SDK's re-INVITE carries an m=video line, fires the video callback and then lets
        // showVideo work with plain renderers.
        session.reinviteWithVideo();
        awaitEvent("video");
        assertTrue(FarEnd.last("INVITE").contains("m=video"));
        assertTrue(session.hasVideo());
        session.showVideo(local, remote);
        awaitThat(() -> local.getFrameCount() > 0 && remote.getFrameCount() > 0);
        session.terminate();
        awaitThat(() -> ua.getSessionList().isEmpty());

        // Events from the first call are cleared so the wait for "video" below only passes on the
        // second call's callback.
        events.clear();
        IxlaTorSession second = connectedCall("carol", false);
        // Audio is muted first to check that taking the far end's video offer leaves the mute in
        // place.
        second.muteAudio(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.ac_webrtc_video);
        try {
            second.showVideo(activity);
            fail();
        } catch (WebRTCException e) {
            assertEquals(WebRTCException.WebRTCExceptionCode.VIDEO_NOT_ENABLED, e.code);
        }
        // This time the far end adds video, and the SDK's 200 answer must include m=video.
        FarEnd.addVideo(null);
        awaitEvent("video");
        assertTrue(second.hasVideo());
        String ok = FarEnd.await("SIP/2.0 200", 15000);
        assertTrue(ok, ok.contains("m=video"));
        assertTrue(second.isAudioMuted());
    }

    @Test
    public void percentFrameLayoutPlacesItsChildrenInItsRectangle() {
        PercentFrameLayout layout = new PercentFrameLayout(context);
        View full = new View(context);
        // Always measures 100 by 50, to show how a child smaller than the rectangle is centered in
        // it.
        View small = new View(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(100, 50);
            }
        };
        // A GONE child is not laid out, so its bounds stay empty.
        View gone = new View(context);
        gone.setVisibility(View.GONE);
        layout.addView(full);
        layout.addView(small);
        layout.addView(gone);
        // With no position set, a child fills the whole 1000 by 800 area.
        assertEquals(new Rect(0, 0, 1000, 800), place(layout, 800, 0));
        // 10% in, 20% down, 50% wide and 25% high of 1000 by 800 gives (100,160)-(600,360).
        layout.setPosition(10, 20, 50, 25);
        layout.requestLayout();
        assertEquals(new Rect(100, 160, 600, 360), place(layout, 800, 0));
        // The layout itself still measures to the full area it is given.
        assertEquals(1000, layout.getMeasuredWidth());
        assertEquals(800, layout.getMeasuredHeight());
        // The 100 by 50 child is centered in the 500 by 200 rectangle: left 100+(500-100)/2=300,
        // top 160+(200-50)/2=235.
        assertEquals(new Rect(300, 235, 400, 285), place(layout, 800, 1));
        assertEquals(new Rect(), place(layout, 800, 2));
    }

    /**
     * Lays out an activity's layout in a 1000 square and returns the bounds of its first child.
     */
    private static Rect place(Activity activity, int layoutId) {
        return place(activity.findViewById(layoutId), 1000, 0);
    }

    /** The bounds of a child of the layout placed in a 1000 wide area of this height. */
    private static Rect place(ViewGroup layout, int height, int child) {
        // EXACTLY specs force this size, and laying out at the origin makes the child bounds read
        // as positions in the area.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, height);
        View view = layout.getChildAt(child);
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
