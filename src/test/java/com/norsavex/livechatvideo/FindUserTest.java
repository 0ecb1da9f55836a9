/*
 * Exercises EB_FindUserActivity's matchmaking over the Firestore WaitingRoom collection, idling
 * Robolectric's main looper by hand so that Firestore callbacks and started activities can be
 * inspected. A user either joins an existing open document, which writes ChatRoomId, JoinerId and
 * JoinerName into it and opens EB_LiveChatActivity, or publishes a document under their own id and
 * waits for another app to write a join into it. The helpers tapFind, matchWithPat and read are
 * static so that other tests can reuse them. The tests also cover two joiners racing for one
 * document, the 30-second timeout, the rewarded-ad turn on the second tap, and back navigation
 * removing the user's own document.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.norsavex.livechatvideo.activity.EB_FindUserActivity;
import com.norsavex.livechatvideo.activity.EB_LiveChatActivity;
import com.norsavex.livechatvideo.activity.EB_MoreShowActivity;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** WaitingRoom matchmaking in its two roles, the timeout, the ad cadence and back. */
@RunWith(RobolectricTestRunner.class)
public class FindUserTest {

    /**
     * A single Firestore instance shared by every test and helper, so documents written here are
     * the ones the screen's queries read.
     */
    private static final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private EB_FindUserActivity find;

    /**
     * Each test gets a fresh process and a newly built search screen.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        find = Robolectric.buildActivity(EB_FindUserActivity.class).setup().get();
    }

    /** Taps Find, signed up as Mia (as profile setup leaves it) or not; returns the screen started. */
    static Intent tapFind(EB_FindUserActivity a, boolean signedUp) {
        // When signedUp is false no id is stored, which is the case that ends in "Unable to start
        // chat".
        if (signedUp) {
            new EB_SharedPreferences(a).setUserId("me");
            new EB_SharedPreferences(a).setUserName("Mia");
        }
        a.findViewById(R.id.searchLyt).performClick();
        // Idling runs the queued Firestore work and its listeners before the started activity is
        // read, and null means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Pat is waiting; Mia joins him. Returns the chat's intent. */
    static Intent matchWithPat(EB_FindUserActivity a) {
        // The document id equals OwnerId and default is false, which is the shape the screen
        // joins.
        db.collection("WaitingRoom").document("p1").set(Map.of("OwnerId", "p1", "default", false, "OwnerName", "Pat"));
        return tapFind(a, true);
    }

    static DocumentSnapshot read(String collection, String id) {
        // A one-element array lets the listener store the snapshot, and idling runs that listener.
        // The result is null if the read never succeeded.
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        db.collection(collection).document(id).get().addOnSuccessListener(s -> out[0] = s);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    private static String chatExtras(Intent chat) {
        // Checks the target screen, then joins five extras in a fixed order so that one
        // assertEquals compares them all: room id, other user id, deleteId, deleteNow, other user
        // name.
        assertEquals(EB_LiveChatActivity.class.getName(), chat.getComponent().getClassName());
        return String.join(" ", chat.getStringExtra("ChatRoomId"), chat.getStringExtra("OtherUserId"),
                chat.getStringExtra("deleteId"), chat.getStringExtra("deleteNow"), chat.getStringExtra("OtherUserName"));
    }

    @Test
    public void joinsAPartnersOpenDocument() {
        Intent chat = matchWithPat(find);
        DocumentSnapshot joined = read("WaitingRoom", "p1");
        // As joiner, both the other user and deleteId are the owner's id and deleteNow is "false",
        // while the room id is whatever the screen wrote into the document.
        assertEquals(joined.getString("ChatRoomId") + " p1 p1 false Pat", chatExtras(chat));
        assertEquals("me Mia", joined.getString("JoinerId") + " " + joined.getString("JoinerName"));
    }

    @Test
    public void ofTwoJoinersReadingOneDocumentTogetherOnlyOneEntersItsRoom() {
        EB_FindUserActivity other = Robolectric.buildActivity(EB_FindUserActivity.class).setup().get();
        db.collection("WaitingRoom").document("p1").set(Map.of("OwnerId", "p1", "default", false, "OwnerName", "Pat"));
        new EB_SharedPreferences(find).setUserId("me");
        new EB_SharedPreferences(find).setUserName("Mia");
        // Both tap Find before either query returns (the 2nd tap's count reset, so no ad turn).
        find.findViewById(R.id.searchLyt).performClick();
        find.getSharedPreferences("eb_ads", 0).edit().putInt("rewarded_chat_count", 0).commit();
        other.findViewById(R.id.searchLyt).performClick();
        // A single idle delivers both query results. Both screens see the open document, but only
        // one join is allowed to succeed.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chat = shadowOf(find).getNextStartedActivity();
        assertEquals(read("WaitingRoom", "p1").getString("ChatRoomId") + " p1 p1 false Pat", chatExtras(chat));
        // The losing screen starts nothing and reports the failure in a toast.
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals("Unable to join chat. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishesOwnDocumentAndAPartnerJoinsIt() {
        // With no open document the tap starts nothing and instead publishes the user's own
        // document with default set to false.
        assertNull(tapFind(find, true));
        DocumentSnapshot mine = read("WaitingRoom", "me");
        assertEquals("me false Mia", mine.getString("OwnerId") + " " + mine.getBoolean("default") + " "
                + mine.getString("OwnerName"));

        // The partner's app, as joiner, writes into this document.
        db.collection("WaitingRoom").document("me").set(
                Map.of("ChatRoomId", "chatroom_7", "JoinerId", "p2", "JoinerName", "Zed"), SetOptions.merge());
        // Idling delivers the snapshot listener. As owner, the other user comes from JoinerId,
        // deleteId is the user's own id and deleteNow is "true".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("chatroom_7 p2 me true Zed", chatExtras(shadowOf(find).getNextStartedActivity()));
    }

    @Test
    public void noUserIdTimeoutRewardedSecondTapAndBack() throws Exception {
        tapFind(find, false);
        assertEquals("Unable to start chat. Please try again.", ShadowToast.getTextOfLatestToast());
        // A failed start leaves no WaitingRoom document behind.
        assertFalse(read("WaitingRoom", "me").exists());

        // 2nd tap: the search starts only after the rewarded ad (none fills).
        TextView finding = find.findViewById(R.id.findTextView);
        tapFind(find, true);
        assertEquals(View.GONE, finding.getVisibility());
        // The rewarded ad's no-fill is reported asynchronously, so the test waits for the status
        // text to appear instead of idling.
        TestSupport.waitFor(() -> finding.getVisibility() == View.VISIBLE);
        assertTrue(read("WaitingRoom", "me").exists());

        // Advancing the looper 30 seconds with nobody joining triggers the search timeout and its
        // two messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("No users available right now. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("No active users found", finding.getText().toString());

        // Back must both leave for EB_MoreShowActivity and delete the document published by the
        // second tap.
        find.getOnBackPressedDispatcher().onBackPressed();
        GirlsCallTest.assertWentTo(EB_MoreShowActivity.class, find);
        assertFalse(read("WaitingRoom", "me").exists());
    }
}
