/*
 * Drives EB_BetweenActivity under Robolectric against the connect config that TestSupport serves,
 * and checks which EB_Config fields the load sets and where a press of connect_button leads. Every
 * test starts from TestSupport.freshProcess, and setUp seeds EB_Config.wsUrl and video_call with
 * values that the loaded config must overwrite, so an assertion on them proves the load ran. The
 * paths covered are an unused clip number opening EB_DisplayFirstActivity and a fully used clip
 * list waiting and then opening LiveChatActivity with extras taken from preferences. Also covered
 * are a partial config keeping its leading fields, and camera and microphone permission being
 * requested and then refused or granted.
 */
package com.norsavex.livechatvideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norsavex.livechatvideo.activity.EB_BetweenActivity;
import com.norsavex.livechatvideo.activity.EB_DisplayFirstActivity;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.norsavex.livechatvideo.webrtccode.LiveChatActivity;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** EB_BetweenActivity loads the connect config and routes a connect press. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * The Robolectric application, which one test casts to EB_AppController, so these tests rely
     * on that being the application class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test, set by open or built directly by a test, and read for connect_button.
     */
    private EB_BetweenActivity a;

    /**
     * Resets process state and then plants values in EB_Config that a finished config load is
     * expected to replace.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        EB_Config.wsUrl = "";
        EB_Config.video_call = true;
    }

    /**
     * Builds the connect screen through TestSupport.openConnect with the live-check flag and the
     * clip numbers already marked used. It returns the shadow so callers can read started
     * activities and permission requests.
     */
    private ShadowActivity open(boolean checkLive, int... used) throws Exception {
        a = TestSupport.openConnect(checkLive, used);
        return shadowOf(a);
    }

    @Test
    public void configLoadsAndClipPressPicksAnUnusedClip() throws Exception {
        // Granting both permissions first keeps the press from turning into a permission request.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        // With clips 1, 2, 4 and 5 used, 3 is the only free number, which is why media_number is
        // expected to be "3".
        ShadowActivity shadow = open(false, 1, 2, 4, 5);
        // Both setUp values ("" and true) have been replaced, so the served config was applied
        // before the press.
        assertEquals("ws://localhost:8788", EB_Config.wsUrl);
        assertFalse(EB_Config.video_call);

        a.connect_button.performClick();
        assertEquals(EB_DisplayFirstActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", EB_Config.media_number);
    }

    @Test
    public void secondPressWaitsForAdAndAllClipsUsedGoesLiveWithPreferences() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        // Preferences are chosen so that each extra can be traced. "640 x 480" gives width 640 and
        // height 480, "15 fps" gives 15, and a bitrate mode of "Manual" makes the stored 900 the
        // video bitrate. The audio value 64 is stored, yet its extra is expected to be 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("resolution_preference", "640 x 480")
                .putString("fps_preference", "15 fps")
                .putString("maxvideobitrate_preference", "Manual")
                .putString("maxvideobitratevalue_preference", "900")
                .putString("startaudiobitratevalue_preference", "64")
                .putBoolean("displayhud_preference", true).commit();
        // A go_live_count of 1 makes this press the second one, which must hold back navigation
        // first and leave the count at 2.
        app.getSharedPreferences("eb_ads", 0).edit().putInt("go_live_count", 1).commit();
        // All clips 1 to 5 are used, so the press takes the live path instead of opening
        // EB_DisplayFirstActivity.
        ShadowActivity shadow = open(false, 1, 2, 3, 4, 5);
        EB_Config.percent = 1; // never a live partner by chance

        a.connect_button.performClick();
        // Nothing starts straight after the click because navigation waits for the ad attempt,
        // which finishes asynchronously, hence the waitFor.
        assertNull(shadow.peekNextStartedActivity());
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent i = shadow.getNextStartedActivity();
        assertEquals(LiveChatActivity.class.getName(), i.getComponent().getClassName());
        // The live path sets video_call back to true after the config load had set it to false.
        assertTrue(EB_Config.video_call);
        assertEquals(640, i.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0));
        assertEquals(480, i.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0));
        assertEquals(15, i.getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0));
        assertEquals(900, i.getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0));
        assertEquals(0, i.getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", -1));
        assertTrue(i.getBooleanExtra("org.appspot.apprtc.DISPLAY_HUD", false));
        assertEquals(2, app.getSharedPreferences("eb_ads", 0).getInt("go_live_count", 0));
    }

    @Test
    public void configMissingAFieldKeepsTheFieldsBeforeItAndTheRestAsTheyWere() throws Exception {
        // No "turn" and the rest, so parsing stops there.
        Files.writeString(TestSupport.serveFromNewFolder().resolve("connect.json"),
                "{\"user\":\"u2\",\"pass\":\"p2\",\"wsRoom\":7}");
        // The finally restores TestSupport.serveFromStubs, so later tests read the default config
        // even if an assertion here fails.
        try {
            // Clearing user lets the wait below detect the end of the load, since "u2" can only
            // come from the file just written.
            EB_Config.user = null;
            a = Robolectric.buildActivity(EB_BetweenActivity.class, new Intent(app, EB_BetweenActivity.class)).setup().get();
            TestSupport.waitFor(() -> "u2".equals(EB_Config.user));
            assertEquals("p2", EB_Config.pass);

            // Cleared again so the next wait sees api_call_alt's own load and not the earlier one.
            EB_Config.user = null;
            ((EB_AppController) app).api_call_alt();
            TestSupport.waitFor(() -> "u2".equals(EB_Config.user));
            // wsRoom 7 arrives as wsUrl "7", while video_call keeps the true from setUp, because
            // the fields after the missing one are left unchanged.
            assertEquals("7", EB_Config.wsUrl);
            assertTrue(EB_Config.video_call);
        } finally {
            TestSupport.serveFromStubs();
        }
    }

    /** Answers the pending permission request as the system does. */
    private void answer(ShadowActivity shadow, int result) {
        // Completes the permission activity the screen started, using result code -1
        // (Activity.RESULT_OK) and the platform's names and results extras, with one result
        // applied to both permissions.
        shadow.receiveResult(shadow.getNextStartedActivity(), -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {CAMERA, RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
    }

    @Test
    public void missingPermissionIsRequestedAndDenialShowsDialog() throws Exception {
        // No permission is granted and the live check is on, so the screen asks on start, and a
        // denial produces the dialog.
        ShadowActivity shadow = open(true);
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertEquals("Please allow Microphone and Camera permission",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        a.connect_button.performClick();
        // After the denial, a press asks again, and 123 is the request code the screen uses for
        // this request.
        assertEquals(123, shadow.getLastRequestedPermission().requestCode);
        // Granting in the shadow application before answering lets the screen's re-check pass, so
        // it proceeds to LiveChatActivity.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        assertEquals(LiveChatActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
