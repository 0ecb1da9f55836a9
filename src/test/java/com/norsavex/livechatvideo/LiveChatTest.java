/*
 * Tests the text chat screen that a find match opens, backed by Firestore. Each test starts with
 * the local user Mia matched into Pat's waiting room, with the room id taken from the find
 * screen's intent. Messages, the Left and LeftBy fields and waiting documents are read and written
 * straight through the Firestore instance. settle() advances the main looper so listener callbacks
 * reach the screen. Leaving by back, block or report goes through a confirm dialog and returns to
 * the find screen, while a Left written by the partner does the same without a dialog. Voice
 * typing is checked from the microphone permission request to the recognizer result filling the
 * box.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.norsavex.livechatvideo.Adapters.EB_OutgoingChat;
import com.norsavex.livechatvideo.activity.EB_FindUserActivity;
import com.norsavex.livechatvideo.activity.EB_LiveChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The text chat a match opens: messages both ways, leaving, the partner leaving, voice. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    private Intent intent;
    private String roomId;
    private EB_LiveChatActivity chat;

    /** Mia joins Pat's waiting document; the chat opens with the find screen's intent. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        intent = FindUserTest.matchWithPat(Robolectric.buildActivity(EB_FindUserActivity.class).setup().get());
        // The room id names the Chats document, so tests can read it and write the partner's side
        // of the room.
        roomId = intent.getStringExtra("ChatRoomId");
        chat = open();
    }

    private EB_LiveChatActivity open() {
        EB_LiveChatActivity a = Robolectric.buildActivity(EB_LiveChatActivity.class, intent).setup().get();
        // Settling after setup lets the room listeners deliver their first update before the test
        // looks.
        settle();
        return a;
    }

    private static void settle() {
        // One hundred milliseconds of looper time runs the callbacks Firestore posts for a write
        // or a listener update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private DocumentSnapshot roomDoc() {
        return FindUserTest.read("Chats", roomId);
    }

    private static DocumentReference room(String id) {
        return FirebaseFirestore.getInstance().collection("Chats").document(id);
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.messageBox)).setText(text);
        chat.findViewById(R.id.send_btn).performClick();
        settle();
    }

    /**
     * Writes as Pat, id p1, into the room's Messages subcollection. The time is either a server
     * timestamp or a fixed Timestamp, so ordering can be checked.
     */
    private void partnerSays(String text, Object time) {
        room(roomId).collection("Messages").add(Map.of(
                "Message", text, "Message_user_name", "Pat", "Message_user_id", "p1", "Message_time", time));
        settle();
    }

    /** The rows top to bottom, own (outgoing) ones marked "me:". */
    private List<String> rows() {
        // findViewHolderForAdapterPosition is null for rows not laid out, so this needs every
        // message to fit on screen.
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Own messages bind to EB_OutgoingChat view holders, which is how the "me:" mark is
            // decided.
            out.add((row instanceof EB_OutgoingChat ? "me:" : "")
                    + ((TextView) row.itemView.findViewById(R.id.message_text)).getText());
        }
        return out;
    }

    private static void confirmAndAssertBackToFind(Activity a) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        GirlsCallTest.assertWentTo(EB_FindUserActivity.class, a);
    }

    @Test
    public void messagesBothWaysInTimeOrderThenExit() {
        assertEquals("Pat", ((TextView) chat.findViewById(R.id.other_user_name)).getText().toString());
        // Matching wrote both names into the room and removed Pat's waiting document.
        assertEquals("Mia Pat", roomDoc().getString("User1") + " " + roomDoc().getString("User2"));
        assertFalse(FindUserTest.read("WaitingRoom", "p1").exists());

        // A blank message is rejected with a toast and adds no row, as the row list below shows.
        send("  ");
        assertEquals("Type Message", ShadowToast.getTextOfLatestToast());
        send("hi");
        partnerSays("hey", FieldValue.serverTimestamp());
        // Timestamp(1, 0) is one second after the epoch, earlier than the server time given to
        // "hey". So although it is added last it sorts first: rows follow Message_time, not
        // arrival.
        partnerSays("first", new Timestamp(1, 0));
        assertEquals(List.of("first", "me:hi", "hey"), rows());

        chat.getOnBackPressedDispatcher().onBackPressed();
        confirmAndAssertBackToFind(chat);
        assertEquals("Chat ended", ShadowToast.getTextOfLatestToast());
        // Leaving marks the room Left, with LeftBy set to the local user's id, "me".
        assertEquals(true, roomDoc().getBoolean("Left"));
        assertEquals("me", roomDoc().getString("LeftBy"));
    }

    @Test
    public void blockAndReportLeaveAndPartnerLeavingReturns() {
        chat.findViewById(R.id.block).performClick();
        confirmAndAssertBackToFind(chat);
        assertEquals("Pat blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(true, roomDoc().getBoolean("Left"));

        // The same intent reopens the same room, which already has Left set from the block.
        EB_LiveChatActivity again = open();
        again.findViewById(R.id.report).performClick();
        confirmAndAssertBackToFind(again);
        assertEquals("Reported Successfully", ShadowToast.getTextOfLatestToast());

        // Mia's own Left is ignored; Pat's sends her back.
        EB_LiveChatActivity third = open();
        assertFalse(third.isFinishing());
        // Merge keeps the room's other fields while adding Pat's leave.
        room(roomId).set(Map.of("Left", true, "LeftBy", "p1"), SetOptions.merge());
        settle();
        assertEquals("Partner left the chat", ShadowToast.getTextOfLatestToast());
        GirlsCallTest.assertWentTo(EB_FindUserActivity.class, third);
    }

    @Test
    public void ownerLeftByThePartnerDeletesItsWaitingDocument() {
        // Clearing Firestore drops the room built in setUp, so this test makes its own match with
        // the local user as the waiting owner.
        FirebaseFirestore.resetForTesting();
        EB_FindUserActivity find = Robolectric.buildActivity(EB_FindUserActivity.class).setup().get();
        find.getSharedPreferences("eb_ads", 0).edit().putInt("rewarded_chat_count", 0).commit();
        FindUserTest.tapFind(find, true);
        // Writing a joiner into the local user's own waiting document, id "me", is what makes the
        // find screen start the chat for chatroom_8.
        FirebaseFirestore.getInstance().collection("WaitingRoom").document("me").set(
                Map.of("ChatRoomId", "chatroom_8", "JoinerId", "p2", "JoinerName", "Zed"), SetOptions.merge());
        settle();
        intent = shadowOf(find).getNextStartedActivity();
        roomId = intent.getStringExtra("ChatRoomId");
        chat = open();

        // When partner p2 leaves, the owner goes back to find, and the owner's waiting document is
        // deleted.
        room(roomId).set(Map.of("Left", true, "LeftBy", "p2"), SetOptions.merge());
        settle();
        GirlsCallTest.assertWentTo(EB_FindUserActivity.class, chat);
        assertFalse(FindUserTest.read("WaitingRoom", "me").exists());
    }

    @Test
    public void voiceTypingAsksForTheMicThenFillsTheBox() {
        // A speech recognizer is installed.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "speech";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        chat.findViewById(R.id.btnMic).performClick();
        // The mic tap asks for RECORD_AUDIO only. It is granted in the shadow before the result is
        // delivered, so a later permission check agrees with the result.
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant the screen starts speech recognition for a result; the first entry of
        // the returned results list goes into the message box.
        Intent speech = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(chat).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello there"))));
        assertEquals("hello there", ((EditText) chat.findViewById(R.id.messageBox)).getText().toString());
    }
}
