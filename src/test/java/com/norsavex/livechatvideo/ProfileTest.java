/*
 * Walks profile setup through its three fragment steps, name, age and gender, and checks what
 * finishing them writes. That is a signed-in Firebase user, a Users document keyed by that uid,
 * and the name and uid in EB_SharedPreferences, after which the hub opens. Each tap or back press
 * idles the main looper so fragment transactions and Firebase tasks complete before anything is
 * asserted. The controller is kept so one test can send the activity to the background while
 * sign-in is pending.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norsavex.livechatvideo.activity.EB_AgeSelectActivity;
import com.norsavex.livechatvideo.activity.EB_HomeActivity;
import com.norsavex.livechatvideo.activity.EB_MoreShowActivity;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile setup (name, age, gender) in EB_AgeSelectActivity and its fragments. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private ActivityController<EB_AgeSelectActivity> controller;
    private EB_AgeSelectActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        EB_HomeActivity.checkNewFeature = false;
        controller = Robolectric.buildActivity(EB_AgeSelectActivity.class).setup();
        a = controller.get();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        // Idling after each click commits the next fragment and runs any pending Firebase
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterName(String name) {
        ((EditText) a.findViewById(R.id.userName)).setText(name);
        tap(R.id.Continue);
    }

    private void pickAge(int age) {
        ((NumberPicker) a.findViewById(R.id.number_picker)).setValue(age);
        tap(R.id.aContinue);
    }

    private int color(int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private DocumentSnapshot user() {
        // The document id is the signed-in uid, so this only works once sign-in has finished.
        Task<DocumentSnapshot> get = FirebaseFirestore.getInstance().collection("Users")
                .document(FirebaseAuth.getInstance().getUid()).get();
        // The get completes through main looper callbacks, so getResult is only ready after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        return get.getResult();
    }

    @Test
    public void setupSignsInWritesUserAndOpensHub() {
        // A blank name gives a toast, and the name step stays on screen.
        enterName("  ");
        assertEquals("Please Enter Your Name", ShadowToast.getTextOfLatestToast());
        assertNotNull(a.findViewById(R.id.userName));

        // Surrounding spaces are trimmed before the name is stored, as the Name check below shows.
        enterName(" Ann ");
        pickAge(25);
        tap(R.id.selectWoman);
        // The chosen gender label turns white and the other keeps the unselected colour.
        assertEquals(a.getColor(R.color.white), color(R.id.textWoman));
        assertEquals(a.getColor(R.color.textUnSelect), color(R.id.textMan));
        tap(R.id.Continue);

        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("Ann", user().getString("Name"));
        assertEquals(uid, user().getString("ID"));
        // Age is stored as a string.
        assertEquals("25", user().getString("Age"));
        assertEquals("Female", user().getString("Gender"));
        EB_SharedPreferences sp = new EB_SharedPreferences(a);
        assertEquals("Ann", sp.getUserName());
        assertEquals(uid, sp.getUserId());
        assertEquals(EB_MoreShowActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backStepsGenderToAgeToNameThenLeaveDialogGoesHome() {
        enterName("Bo");
        pickAge(30);
        assertNotNull(a.findViewById(R.id.selectMan));
        back();
        assertNotNull(a.findViewById(R.id.number_picker));
        back();
        assertNotNull(a.findViewById(R.id.userName));
        // Back from the name step does not leave but shows a dialog; its negative button is the
        // one that goes home.
        back();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EB_HomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void underAgeStoredAs18MaleRecoloursAndSignedInUserSkipsSetup() {
        enterName("Cy");
        // Sixteen is below 18 and is stored as "18". Tapping woman then man leaves Male chosen,
        // with the label colours swapped.
        pickAge(16);
        tap(R.id.selectWoman);
        tap(R.id.selectMan);
        assertEquals(a.getColor(R.color.white), color(R.id.textMan));
        assertEquals(a.getColor(R.color.textUnSelect), color(R.id.textWoman));
        tap(R.id.Continue);
        assertEquals("18", user().getString("Age"));
        assertEquals("Male", user().getString("Gender"));

        // A new setup screen with a user already signed in skips the steps and goes straight to
        // the hub.
        Activity again = Robolectric.buildActivity(EB_AgeSelectActivity.class).setup().get();
        assertEquals(EB_MoreShowActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInThatEndsWhileInTheBackgroundStillSavesAndOpensHub() {
        enterName("Di");
        pickAge(20);
        // Clicked without idling, so sign-in is still pending when the activity is paused and
        // stopped. Its result arrives while the activity is stopped, and the test expects the user
        // to be saved and the hub opened after resume.
        a.findViewById(R.id.Continue).performClick();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Di", user().getString("Name"));
        assertEquals(EB_MoreShowActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
