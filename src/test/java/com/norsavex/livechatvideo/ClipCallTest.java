/*
 * Drives EB_DisplayFirstActivity, the clip call screen, under Robolectric. Each test resets
 * process state, points EB_Config at clip 2 on a local server, and opens the screen with the plain
 * intent EB_BetweenActivity uses. Private members, namely the call Timer, its queue and the
 * seconds counter, are reached by reflection so the clock can be ticked by hand. Every way out
 * (clip end, load error, disconnect, back, each report reason) must start EB_BetweenActivity and
 * finish.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.norsavex.livechatvideo.activity.EB_BetweenActivity;
import com.norsavex.livechatvideo.activity.EB_DisplayFirstActivity;
import com.norsavex.livechatvideo.videochat.EB_Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

/** The clip call screen EB_DisplayFirstActivity. */
@RunWith(RobolectricTestRunner.class)
public class ClipCallTest {

    private EB_DisplayFirstActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        EB_Config.mediaUrl = "http://localhost:8787/clips/";
        // Clip 2 plays; the second test switches to 9, a clip that fails to load.
        EB_Config.media_number = "2";
    }

    /** Started as EB_BetweenActivity starts it: a plain intent, the clip chosen in EB_Config. */
    private ActivityController<EB_DisplayFirstActivity> open() {
        ActivityController<EB_DisplayFirstActivity> controller = Robolectric.buildActivity(EB_DisplayFirstActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EB_DisplayFirstActivity.class)).setup();
        a = controller.get();
        return controller;
    }

    private View click(int id) {
        View v = a.findViewById(id);
        v.performClick();
        return v;
    }

    /**
     * The resource id the ImageView's drawable was created from, as recorded by Robolectric's
     * shadow.
     */
    private static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads a private field declared on cls, which may be a superclass of the owner's runtime
     * type.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a fresh start.
     */
    private void assertBackToConnect() {
        assertEquals(EB_BetweenActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void clipPlaysWithTimerControlsAndReportLeadsBack() throws Exception {
        open();
        TextView timer = a.findViewById(R.id.texttimer);
        TextView name = a.findViewById(R.id.textName);
        // Waits for the screen to show it is connected before reading the player.
        TestSupport.waitFor(() -> "Connected".contentEquals(name.getText()));
        Player player = ((StyledPlayerView) a.findViewById(R.id.video_view)).getPlayer();
        assertEquals("http://localhost:8787/clips/2.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, timer.getVisibility());

        // The timer's task, taken from its Timer and run 121 times here instead of once a second.
        Timer callTimer = (Timer) field(a, EB_DisplayFirstActivity.class, "callTimer");
        Object queue = field(callTimer, Timer.class, "queue");
        // java.util.Timer keeps its tasks in a heap indexed from 1, so [1] is the earliest, and
        // only, task: the clock tick.
        Runnable tick = ((Runnable[]) field(queue, queue.getClass(), "queue"))[1];
        // Cancelled so the real timer stops ticking; idle then drains the UI updates already
        // posted, and seconds is reset to 0.
        callTimer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Field seconds = EB_DisplayFirstActivity.class.getDeclaredField("seconds");
        seconds.setAccessible(true);
        seconds.setInt(a, 0);
        for (int i = 0; i < 121; i++) {
            tick.run();
        }
        // 121 ticks from 0 give 121 s, which is 2 min 1 s and is shown as 02:01.
        assertEquals("02:01", timer.getText().toString());

        // A volume other than 1 shows that the speaker toggle restores the previous level.
        player.setVolume(0.6f);
        assertEquals(R.drawable.ic_speakeroff, icon(click(R.id.speaker)));
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(R.drawable.ic_speakeron, icon(click(R.id.speaker)));
        assertEquals(0.6f, player.getVolume(), 0f);
        // For the microphone only the icons are checked.
        assertEquals(R.drawable.ic_unmute, icon(click(R.id.unmute)));
        assertEquals(R.drawable.ic_mute, icon(click(R.id.unmute)));

        ViewGroup preview = a.findViewById(R.id.cPreview);
        // visible removes the EB_VMI_Video preview, and unvisible puts the same instance back.
        click(R.id.visible);
        assertEquals(0, preview.getChildCount());
        click(R.id.unvisible);
        assertEquals(a.eb_vmi_video, preview.getChildAt(0));

        // The report dialog pauses the clip, so the clock can pass the 5 s auto-hide.
        click(R.id.block);
        assertFalse(player.getPlayWhenReady());
        Dialog report = ShadowDialog.getLatestDialog();
        View panel = a.findViewById(R.id.bottomControlPanel);
        // 5.4 s of looper clock passes the 5 s hide; a tap on the video brings the panel back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5400));
        assertEquals(View.GONE, panel.getVisibility());
        click(R.id.video_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        int[] reasons = {R.id.mmdl_tv_1, R.id.mmdl_tv_2, R.id.mmdl_tv_3, R.id.mmdl_tv_4,
                R.id.mmdl_tv_5, R.id.mmdl_tv_6, R.id.mmdl_tv_7};
        String[] toasts = {"report", "blocked", "report", "blocked", "report", "report", "blocked"};
        // The same dialog is clicked seven times; each click must toast and start
        // EB_BetweenActivity again, which can be checked each time because assertBackToConnect
        // took the previous start.
        for (int i = 0; i < 7; i++) {
            report.findViewById(reasons[i]).performClick();
            assertEquals("User " + toasts[i] + " successfully", ShadowToast.getTextOfLatestToast());
            assertBackToConnect();
        }
        // After the reasons the dialog has been dismissed.
        assertFalse(report.isShowing());
    }

    @Test
    public void clipEndErrorDisconnectAndBackLeadBack() throws Exception {
        // Left untouched, clip 2 plays to its end and the screen finishes on its own.
        open();
        TestSupport.waitFor(a::isFinishing);
        assertBackToConnect();

        // Clip 9 fails to load, which gives the not-found toast and the same way back.
        EB_Config.media_number = "9";
        open();
        TestSupport.waitFor(a::isFinishing);
        assertEquals("User not found try again please", ShadowToast.getTextOfLatestToast());
        assertBackToConnect();

        open();
        click(R.id.disconect);
        assertBackToConnect();

        open();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertBackToConnect();
    }

    @Test
    public void backgroundPausesTheClipAndBackOnTheReportDialogResumesIt() throws Exception {
        ActivityController<EB_DisplayFirstActivity> controller = open();
        TextView name = a.findViewById(R.id.textName);
        TestSupport.waitFor(() -> "Connected".contentEquals(name.getText()));
        Player player = ((StyledPlayerView) a.findViewById(R.id.video_view)).getPlayer();

        // Going to the background clears playWhenReady, and coming back sets it again.
        controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        controller.start().resume();
        assertTrue(player.getPlayWhenReady());

        click(R.id.block);
        assertFalse(player.getPlayWhenReady());
        // Back on the dialog dismisses it; idling lets the dismiss listener resume the clip
        // without ending the call.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getPlayWhenReady());
        assertFalse(a.isFinishing());
    }
}
