/*
 * Drives the hub, the room choice screen and the stranger room list in Robolectric, asserting
 * which activity each tap or back press starts. Each activity is built through create, start and
 * resume, and helpers turn started intents into class names. getNextStartedActivity consumes the
 * intent it returns, so each check builds a fresh activity or reads the queue once per action.
 * Interstitial timing is checked by peeking right after a tap, then advancing the main looper's
 * clock so delayed starts run. Permissions decide the random call path: granted, it opens the
 * stranger rooms; denied, a Dexter prompt and a settings dialog come first.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.norsavex.livechatvideo.activity.EB_BetweenActivity;
import com.norsavex.livechatvideo.activity.EB_FindUserActivity;
import com.norsavex.livechatvideo.activity.EB_GirlsCallActivity;
import com.norsavex.livechatvideo.activity.EB_MoreShowActivity;
import com.norsavex.livechatvideo.activity.EB_RoomActivity;
import com.norsavex.livechatvideo.activity.EB_StrangerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** The hub, the room choice and the stranger rooms. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test, so every test starts from the state it sets up; the alternating
        // ad expectations below depend on that starting point.
        TestSupport.freshProcess();
    }

    private static <T extends ComponentActivity> T start(Class<T> cls) {
        // setup() takes the activity through create, start, resume and visible, so views exist and
        // click listeners are bound when the test gets it.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The stranger rooms as the hub (value 0) or the room screen (value 1) starts them. */
    private static EB_StrangerActivity strangers(int value) {
        // The "value" extra tells the stranger screen where back leads: 0 returns to the hub and 1
        // to the room screen, as the last test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EB_StrangerActivity.class);
        return Robolectric.buildActivity(EB_StrangerActivity.class, intent.putExtra("value", value)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so a second call on the
     * same activity sees the next start, or null.
     */
    private static String next(ComponentActivity a) {
        return cls(shadowOf(a).getNextStartedActivity());
    }

    /** Taps an entry on a new hub: with an interstitial first, nothing starts until its wait ends. */
    private static Intent tapHub(int id, boolean adFirst) {
        // A new hub per tap keeps the started-activity queue down to this tap's intent. The
        // expected ad pattern alternates across these separate hubs, so the tap count behind it
        // outlives each activity.
        EB_MoreShowActivity hub = start(EB_MoreShowActivity.class);
        hub.findViewById(id).performClick();
        // peek does not consume the intent. When no ad comes first, the intent is still there for
        // the get below; with an ad first, nothing has started yet.
        assertEquals(adFirst, shadowOf(hub).peekNextStartedActivity() == null);
        // Ten seconds of main looper clock lets the interstitial's wait run out, so its delayed
        // start fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return shadowOf(hub).getNextStartedActivity();
    }

    /**
     * getComponent is null for an implicit intent, so this is only used on intents that name a
     * class.
     */
    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void hubOpensEachScreenWithInterstitialOnEverySecondTap() {
        // Granting camera and microphone first keeps the random call tap from going to the Dexter
        // permission prompt, which the next test shows happens otherwise.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Tap one gets no ad, tap two does, and so on: the four entries expect false, true, false,
        // true.
        assertEquals(EB_RoomActivity.class.getName(), cls(tapHub(R.id.videoCall, false)));
        Intent random = tapHub(R.id.randomCall, true);
        assertEquals(EB_StrangerActivity.class.getName(), cls(random));
        // The hub starts the stranger rooms with value 0, so their back press returns to the hub.
        assertEquals(0, random.getIntExtra("value", -1));
        assertEquals(EB_GirlsCallActivity.class.getName(), cls(tapHub(R.id.liveGirlCall, false)));
        assertEquals(EB_FindUserActivity.class.getName(), cls(tapHub(R.id.liveGirlChat, true)));
    }

    @Test
    public void deniedCameraAndMicShowSettingsDialog() {
        EB_MoreShowActivity hub = start(EB_MoreShowActivity.class);
        hub.findViewById(R.id.randomCall).performClick();
        // With no permissions granted, the tap starts Dexter's own activity instead of the
        // stranger rooms.
        Intent dexter = shadowOf(hub).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), cls(dexter));

        // Building Dexter's activity from that intent makes it issue the real permission request,
        // which the shadow records.
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        // Denying both permissions leads to a dialog that sends the user to the app's settings.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling runs Dexter's posted callbacks so the dialog is shown; anything the prompt itself
        // started is then dropped, so only the hub's queue is read below.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(prompt).clearNextStartedActivities();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started from the hub, not from the Dexter prompt, and the prompt
        // is finishing by then.
        Intent settings = shadowOf(hub).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI naming this app, which the application details screen uses to
        // pick the app it shows.
        assertEquals("package:" + hub.getPackageName(), settings.getDataString());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void roomScreenRoutesToCallStrangersAndBack() {
        // Each check uses a new room screen, so the started-activity queue holds only that
        // action's intent.
        EB_RoomActivity room = start(EB_RoomActivity.class);
        room.findViewById(R.id.videoCall).performClick();
        assertEquals(EB_BetweenActivity.class.getName(), next(room));

        room = start(EB_RoomActivity.class);
        room.findViewById(R.id.strangerCall).performClick();
        Intent strangers = shadowOf(room).getNextStartedActivity();
        assertEquals(EB_StrangerActivity.class.getName(), cls(strangers));
        // Value 1 marks the room screen as the source, so back from the stranger list returns
        // there.
        assertEquals(1, strangers.getIntExtra("value", -1));

        room = start(EB_RoomActivity.class);
        room.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(EB_MoreShowActivity.class.getName(), next(room));
    }

    @Test
    public void strangerRoomsListThirteenRoomsOpenCallAndGoBackByValue() {
        EB_StrangerActivity list = strangers(0);
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // Thirteen rooms, so adapter positions run from 0 to 12.
        assertEquals(13, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("Global Friends", text(first, R.id.name));
        assertEquals("1462 online", text(first, R.id.vi_tv_Count));
        // Only rows in view are laid out. Scrolling to the last position and idling lets the
        // RecyclerView bind it, so its view holder can be found.
        rows.scrollToPosition(12);
        shadowOf(Looper.getMainLooper()).idle();
        View last = rows.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("Hollywood", text(last, R.id.name));
        assertEquals("3131 online", text(last, R.id.vi_tv_Count));
        last.performClick();
        assertEquals(EB_BetweenActivity.class.getName(), next(list));

        list = strangers(0);
        // The same screen's back target differs only by the value extra.
        list.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(EB_MoreShowActivity.class.getName(), next(list));
        list = strangers(1);
        list.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(EB_RoomActivity.class.getName(), next(list));
    }
}
