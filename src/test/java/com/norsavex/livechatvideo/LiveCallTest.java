package com.norsavex.livechatvideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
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

import standin.StandInServer;

/** Job 12: LiveChatActivity with LiveChatFragment, started with EB_BetweenActivity's intent. */
@RunWith(RobolectricTestRunner.class)
public class LiveCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EB_BetweenActivity between;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        EB_Config.mediaUrl = "http://localhost:8787/clips/";
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    /** A connect press with checkLive true; returns the intent EB_BetweenActivity starts. */
    private Intent press(int... used) throws Exception {
        for (int n : used) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(n + "", true).commit();
        }
        EB_AppController.checkLive = true;
        EB_Config.limit = 0;
        between = Robolectric.buildActivity(EB_BetweenActivity.class,
                new Intent(app, EB_BetweenActivity.class)).setup().get();
        TestSupport.waitFor(() -> EB_Config.limit == 5);
        EB_Config.percent = 1; // never a live partner by chance
        between.connect_button.performClick();
        return shadowOf(between).getNextStartedActivity();
    }

    private static LiveChatActivity start(Intent call) {
        return Robolectric.buildActivity(LiveChatActivity.class, call).setup().get();
    }

    private static int click(Activity a, int id) {
        ImageView v = a.findViewById(id);
        v.performClick();
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static boolean connected(Activity a) {
        return ((TextView) a.findViewById(R.id.textName)).getText().toString().startsWith("connected to ");
    }

    @Test
    public void twoCallersPairToggleAndHangUpEndsBoth() throws Exception {
        // Every clip used: a live partner is forced.
        Intent call = press(1, 2, 3, 4, 5);
        assertTrue(EB_Config.video_call);
        LiveChatActivity a = start(call);
        LiveChatActivity b = start(call);
        TestSupport.waitFor(() -> connected(a) && connected(b));

        AudioManager audio = a.getSystemService(AudioManager.class);
        assertEquals(R.drawable.ic_micoff, click(a, R.id.mutebtn));
        assertFalse(LiveChatActivity.micEnabled);
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_mic, click(a, R.id.mutebtn));
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_speakeroff, click(a, R.id.speakerbtn));
        assertFalse(LiveChatActivity.speakerenabled);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_camoff, click(a, R.id.camonbtn));
        assertFalse(LiveChatActivity.camEnabled);
        assertEquals(View.GONE, a.findViewById(R.id.pip_video_view).getVisibility());
        assertEquals(R.drawable.ic_camon, click(a, R.id.camonbtn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pip_video_view).getVisibility());

        a.findViewById(R.id.disconectbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> a.isFinishing() && b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        shadowOf(between).receiveResult(call, Activity.RESULT_OK, null);
        assertTrue(between.isFinishing());
    }

    @Test
    public void clipPartnerPlaysSwitchesCameraAndReportHangsUp() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        LiveChatActivity c = start(press(1, 2, 4, 5));
        TestSupport.waitFor(() -> connected(c));
        assertEquals("http://localhost:8787/clips/3.mp4", ((StyledPlayerView) c.findViewById(
                R.id.fullscreen_video_view)).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        c.findViewById(R.id.camswapbtn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        c.findViewById(R.id.block).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mmdl_tv_4).performClick();
        assertEquals("User blocked successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void roomServerDownEndsTheCall() throws Exception {
        Intent call = press(1, 2, 3, 4, 5);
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
