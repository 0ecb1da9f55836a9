/*
 * Runs the live video call screen end to end in Robolectric, starting from the intent
 * EB_BetweenActivity sends on a connect press. setUp grants camera and microphone, points clip
 * URLs at a local server and registers a front camera 0 and a back camera 1. press() decides the
 * partner: the clip numbers passed as used decide whether a clip plays or a live peer connects,
 * and EB_Config.video_call reports which. Two activities started from one intent reach each other
 * through the room server. The tests read private fields of the WebRTC objects by reflection to
 * check tracks, sinks and capturer state.
 */
package com.norsavex.livechatvideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.norsavex.livechatvideo.activity.EB_BetweenActivity;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.norsavex.livechatvideo.webrtccode.LiveChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import java.util.List;

import standin.StandInServer;

/** LiveChatActivity with LiveChatFragment, started with EB_BetweenActivity's intent. */
@RunWith(RobolectricTestRunner.class)
public class LiveCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EB_BetweenActivity between;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        // Clip URLs are built on this base; clip partner 3 plays the base plus "3.mp4".
        EB_Config.mediaUrl = "http://localhost:8787/clips/";
        // Camera 0 faces front and camera 1 keeps the default facing, which is back; the swap test
        // expects to move from the first to the second.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps its camera list statically, so it is cleared here to keep the next
        // setUp from adding to it.
        ShadowCamera.clearCameraInfo();
    }

    /** A connect press with checkLive true; returns the intent EB_BetweenActivity starts. */
    private Intent press(int... used) throws Exception {
        // used lists clip numbers counted as already played. With all of 1 to 5 in it a live
        // partner is forced, while leaving out 3 makes clip 3 the partner.
        between = TestSupport.openConnect(true, used);
        EB_Config.percent = 1; // never a live partner by chance
        between.connect_button.performClick();
        // An even press waits for the rewarded ad's outcome first.
        TestSupport.waitFor(() -> shadowOf(between).peekNextStartedActivity() != null);
        // The wait only peeks, so this get is the first to take the intent off the queue.
        return shadowOf(between).getNextStartedActivity();
    }

    private static LiveChatActivity start(Intent call) {
        return Robolectric.buildActivity(LiveChatActivity.class, call).setup().get();
    }

    /**
     * Returns the drawable resource the button shows after the click, which is how each toggle's
     * on or off state is read.
     */
    private static int click(Activity a, int id) {
        ImageView v = a.findViewById(id);
        v.performClick();
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static boolean connected(Activity a) {
        // The tests poll for the name label to start with "connected to ", which marks that a
        // partner was reached.
        return ((TextView) a.findViewById(R.id.textName)).getText().toString().startsWith("connected to ");
    }

    private static View shown(Activity a, int id) {
        // The container holds the renderer as its first child: a SurfaceViewRenderer for live
        // video, a StyledPlayerView for a clip.
        return ((ViewGroup) a.findViewById(id)).getChildAt(0);
    }

    @Test
    public void twoCallersSendTheirTracksRenderEachOtherToggleAndHangUpEndsBoth() throws Exception {
        // Every clip used: a live partner is forced.
        Intent call = press(1, 2, 3, 4, 5);
        // True here means a live partner was chosen rather than a clip.
        assertTrue(EB_Config.video_call);
        LiveChatActivity a = start(call);
        LiveChatActivity b = start(call);
        TestSupport.waitFor(() -> connected(a) && connected(b));

        // Each side must send its own audio and video tracks, render the other side full screen
        // and show its own camera in the small view.
        for (LiveChatActivity side : new LiveChatActivity[]{a, b}) {
            Object video = getField(side, "localVideoTrack");
            List<Object> sent = getField(getField(side, "peerConnection"), "tracks");
            assertTrue(sent.contains(getField(side, "localAudioTrack")) && sent.contains(video));
            Object remote = getField(side, "remoteVideoTrack");
            // The remote track must be the partner's, not the local track looped back.
            assertNotSame(video, remote);
            List<Object> remoteSinks = getField(remote, "sinks");
            List<Object> localSinks = getField(video, "sinks");
            assertTrue(remoteSinks.contains(shown(side, R.id.fullscreen_video_view)));
            assertTrue(localSinks.contains(shown(side, R.id.pip_video_view)));
        }

        // Mute changes the icon, the static micEnabled flag and the audio track's enabled field; a
        // second press restores the icon and the track.
        Object audioTrack = getField(a, "localAudioTrack");
        assertEquals(R.drawable.ic_micoff, click(a, R.id.mutebtn));
        assertFalse(LiveChatActivity.micEnabled);
        assertFalse(getField(audioTrack, "enabled"));
        assertEquals(R.drawable.ic_mic, click(a, R.id.mutebtn));
        assertTrue(getField(audioTrack, "enabled"));
        AudioManager audio = a.getSystemService(AudioManager.class);
        // The speaker starts on, so one press turns it off.
        assertEquals(R.drawable.ic_speakeroff, click(a, R.id.speakerbtn));
        assertFalse(audio.isSpeakerphoneOn());
        Object videoTrack = getField(a, "localVideoTrack");
        // Turning the camera off disables the track and hides the small self view; turning it on
        // shows the view again.
        assertEquals(R.drawable.ic_camoff, click(a, R.id.camonbtn));
        assertFalse(getField(videoTrack, "enabled"));
        assertEquals(View.GONE, a.findViewById(R.id.pip_video_view).getVisibility());
        assertEquals(R.drawable.ic_camon, click(a, R.id.camonbtn));
        assertTrue(getField(videoTrack, "enabled"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pip_video_view).getVisibility());

        // Read before hanging up, so its state can still be checked once the activity is
        // finishing.
        Object capturer = getField(a, "videoCapturer");
        a.findViewById(R.id.disconectbtn).performClick();
        // Confirming the hang-up dialog on one side ends the other side too, and both finish with
        // RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> a.isFinishing() && b.isFinishing());
        assertTrue(getField(capturer, "disposed"));
        assertFalse(getField(capturer, "capturing"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // Passing that result back to EB_BetweenActivity makes it finish as well.
        shadowOf(between).receiveResult(call, Activity.RESULT_OK, null);
        assertTrue(between.isFinishing());
    }

    @Test
    public void clipPartnerPlaysSwitchesCameraAndReportHangsUp() throws Exception {
        // Clip 3 is the only one not marked used, so the partner plays 3.mp4 from the base URL set
        // in setUp.
        LiveChatActivity c = start(press(1, 2, 4, 5));
        TestSupport.waitFor(() -> connected(c));
        assertEquals("http://localhost:8787/clips/3.mp4", ((StyledPlayerView) shown(c, R.id.fullscreen_video_view))
                .getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        Object capturer = getField(c, "videoCapturer");
        SurfaceViewRenderer pip = (SurfaceViewRenderer) shown(c, R.id.pip_video_view);
        // The capturer opens camera 0, the front one. A swap moves it to camera 1, and the self
        // view stops mirroring because that camera faces back.
        assertEquals("Camera 0", getField(capturer, "cameraName"));
        c.findViewById(R.id.camswapbtn).performClick();
        assertEquals("Camera 1", getField(capturer, "cameraName"));
        assertFalse(getField(pip, "mirror"));

        c.findViewById(R.id.block).performClick();
        // The mmdl_tv_4 entry of the block dialog blocks the partner, ends the call and returns
        // RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.mmdl_tv_4).performClick();
        assertEquals("User blocked successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void afterLimitClipPartnersTheNextConnectGoesLive() throws Exception {
        // With no clips marked used, each of five presses gets a clip partner, and the sixth press
        // goes live, so clips played must be remembered across calls.
        for (int i = 0; i < 5; i++) {
            LiveChatActivity c = start(press());
            assertFalse(EB_Config.video_call);
            TestSupport.waitFor(() -> connected(c));
            c.findViewById(R.id.disconectbtn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The sixth press is only checked through video_call; its intent is never started.
        press();
        assertTrue(EB_Config.video_call);
    }

    @Test
    public void roomServerDownEndsTheCall() throws Exception {
        Intent call = press(1, 2, 3, 4, 5);
        // The room server is stopped before the call starts, so the activity cannot reach it; it
        // shows a toast and finishes with RESULT_OK. The finally block restarts the server so
        // later tests find it running.
        StandInServer.stop();
        try {
            LiveChatActivity a = start(call);
            TestSupport.waitFor(a::isFinishing);
            assertEquals("Connection lost, try again please", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        } finally {
            StandInServer.start();
        }
    }
}
