/*
 * Checks EB_UpdateUserNameActivity against a Users/u1 document and saved preferences that setUp
 * seeds with the name Ann and the age 25. Each test types into R.id.name, clicks R.id.btn_save and
 * idles the main looper, then compares the document read back, the saved name and the latest
 * toast. An accepted name must replace Name and finish the activity; a refused one must leave the
 * document, the preferences and the open activity as seeded.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norsavex.livechatvideo.activity.EB_UpdateUserNameActivity;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Changing the user name, merged into Users/{id} and then saved locally. */
@RunWith(RobolectricTestRunner.class)
public class UserNameTest {

    /**
     * Exactly 22 characters, the longest accepted; adding one more gives the 23-character name
     * that is refused.
     */
    private static final String NAME_22 = "Abcdefghijklmnopqrstuv";

    private EB_SharedPreferences prefs;
    private DocumentReference user;
    private EB_UpdateUserNameActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // What profile setup leaves behind.
        prefs = new EB_SharedPreferences(RuntimeEnvironment.getApplication());
        prefs.setUserName("Ann");
        prefs.setUserId("u1");
        user = FirebaseFirestore.getInstance().collection("Users").document("u1");
        Map<String, Object> profile = new HashMap<>();
        profile.put("Name", "Ann");
        profile.put("Age", "25");
        user.set(profile);
        a = Robolectric.buildActivity(EB_UpdateUserNameActivity.class).setup().get();
    }

    private void save(String name) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        a.findViewById(R.id.btn_save).performClick();
        // Runs whatever the click posted to the main looper before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DocumentSnapshot stored() {
        Task<DocumentSnapshot> get = user.get();
        shadowOf(Looper.getMainLooper()).idle();
        // getResult is read only after idling, once the get task has been given the chance to
        // complete.
        return get.getResult();
    }

    @Test
    public void newNameIsMergedIntoUserThenSavedLocally() {
        assertEquals("Ann", ((EditText) a.findViewById(R.id.name)).getText().toString());
        // Padded to 24 characters, yet accepted and stored as the 22 inside, so trimming happens
        // before the length check.
        save(" " + NAME_22 + " ");
        assertEquals(NAME_22, stored().getString("Name"));
        // Age was only written in setUp, so finding it still there shows the save merged Name into
        // the document instead of replacing it.
        assertEquals("25", stored().getString("Age"));
        assertEquals(NAME_22, prefs.getUserName());
        assertEquals("Update Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void blankOrOver22CharsIsRefusedWithToast() {
        // Only spaces counts as blank, so the text is trimmed before the empty check too.
        save("   ");
        assertEquals("Enter Your Username", ShadowToast.getTextOfLatestToast());
        // 23 characters, one over the limit.
        save(NAME_22 + "w");
        assertEquals("Username Should Not Exceed 22 Chars", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", stored().getString("Name"));
        assertEquals("Ann", prefs.getUserName());
        assertFalse(a.isFinishing());
    }
}
