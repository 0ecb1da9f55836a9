/*
 * Runs a one-to-one text chat stored in a Firestore document under "Chats", keyed by a room id
 * passed in the launching intent. onCreate reads the extras, binds views, and starts two snapshot
 * listeners: one on the room's Messages subcollection ordered by Message_time, and one on the room
 * document that watches for a Left flag. It then writes both users' names into the room. Sending
 * adds a document to Messages and leaves redrawing to the message listener. Leaving through exit,
 * back, block, report or the partner's Left flag removes both listeners, may delete the
 * WaitingRoom entry named by deleteId, and opens EB_FindUserActivity, with isFinishingRoom making
 * that happen once.
 */
package com.norsavex.livechatvideo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.Adapters.EB_ChatAdapter;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.videochat.EB_ChatModel;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EB_LiveChatActivity extends AppCompatActivity {

    private static final String TAG = "EB_LiveChatActivity";

    /**
     * These codes tag the microphone permission request and the speech recognizer launch;
     * onRequestPermissionsResult and onActivityResult match on them, so the two values must stay
     * distinct.
     */
    private static final int REQ_RECORD_AUDIO = 501;
    private static final int REQ_VOICE_TYPING = 700;

    public EditText messageBox;
    public RecyclerView recyclerView;
    public EB_ChatAdapter chatAdapter;

    public FirebaseAuth firebaseAuth;
    public FirebaseUser firebaseUser;
    public FirebaseFirestore firebaseFirestore;

    public String otherUid;
    public String chatRoomId;
    public String deleteId;
    /**
     * deleteNow decides when WaitingRoom/deleteId is deleted: "true" defers it until the room is
     * left, "false" deletes it as soon as the room opens, and any other value matches both
     * conditions, so it is deleted at both points.
     */
    public String deleteNow;
    public String otherUserName;

    public EB_SharedPreferences sharedPreferences;

    public TextView other_user_name;

    /**
     * removeListeners detaches these handles and nulls them, so it can be called from several
     * leave paths and from onDestroy without removing a handle twice.
     */
    public ListenerRegistration leftListener = null;
    public ListenerRegistration msgListener = null;

    /**
     * Once set, isFinishingRoom is never cleared: it makes the leave path run once and makes the
     * exit listener ignore later snapshots. isSending blocks repeated send taps until a timer, a
     * send failure or a message snapshot clears it.
     */
    private boolean isFinishingRoom = false;
    private boolean isSending = false;

    private LinearLayout fbBannerContainer;
    private RelativeLayout unityBannerContainer;

    private ImageButton sendMessage;
    private ImageButton blockUser;
    private ImageButton reportUser;
    private ImageView closeChat;
    private ImageButton btnMic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_live_chat);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        firebaseFirestore = FirebaseFirestore.getInstance();

        sharedPreferences = new EB_SharedPreferences(this);

        // Order matters: readIntentData must fill otherUserName and chatRoomId before findViews
        // sets the header and before the listeners and room writes use the room id. setupRecycler
        // creates the chatAdapter that the message callback fills.
        readIntentData();
        findViews();
        setupAds();
        setupRecycler();
        clickListeners();
        messageListener();
        startRoomExitListener();
        setupRoomData();

        // Back is routed to the exit dialog, so leaving always needs a confirmation and goes
        // through the room cleanup instead of a plain finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitDialog();
            }
        });
    }

    /**
     * Missing extras leave their fields null, and later methods treat null as a reason to skip.
     * deleteNow defaults to "false", which makes setupRoomData delete the waiting-room entry at
     * once.
     */
    private void readIntentData() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        otherUid = intent.getStringExtra("OtherUserId");
        chatRoomId = intent.getStringExtra("ChatRoomId");
        deleteId = intent.getStringExtra("deleteId");
        deleteNow = intent.getStringExtra("deleteNow");
        otherUserName = intent.getStringExtra("OtherUserName");

        if (deleteNow == null) {
            deleteNow = "false";
        }
    }

    private void findViews() {
        messageBox = findViewById(R.id.messageBox);
        sendMessage = findViewById(R.id.send_btn);
        btnMic = findViewById(R.id.btnMic);
        other_user_name = findViewById(R.id.other_user_name);
        blockUser = findViewById(R.id.block);
        reportUser = findViewById(R.id.report);
        closeChat = findViewById(R.id.closeChat);
        recyclerView = findViewById(R.id.recycler_view);

        if (other_user_name == null) {
            return;
        }

        // An empty or whitespace-only name counts as absent, so the header shows "Online User"
        // until setupRoomData reads a stored partner name.
        if (otherUserName != null && !otherUserName.trim().isEmpty()) {
            other_user_name.setText(otherUserName);
        } else {
            other_user_name.setText("Online User");
        }
    }

    private void setupAds() {
        fbBannerContainer = findViewById(R.id.fb_banner_container);
        unityBannerContainer = findViewById(R.id.bannerAd);

        // The banner is requested only when the layout has at least one container; EBAdManager
        // still receives both, and one of them may be null.
        if (fbBannerContainer == null && unityBannerContainer == null) {
            return;
        }

        EBAdManager.get().showBanner(this, fbBannerContainer, unityBannerContainer);
    }

    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getApplicationContext());

        // Stacking from the end keeps a short conversation anchored at the bottom, next to the
        // input box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        chatAdapter = new EB_ChatAdapter(this);
        recyclerView.setAdapter(chatAdapter);
    }

    private void setupRoomData() {
        if (firebaseFirestore == null) {
            return;
        }

        // Example: with the default deleteNow "false" and deleteId "abc", WaitingRoom/abc is
        // deleted here; with "true", deletion waits for finishRoomAndGoFindUser or the
        // partner-left branch.
        if (!"true".equals(deleteNow) && deleteId != null) {
            firebaseFirestore.collection("WaitingRoom").document(deleteId).delete();
        }

        if (chatRoomId == null) {
            return;
        }

        // The merge write keeps fields this map does not name, such as Left and LeftBy written by
        // the partner. Both devices write here, so the names from the last writer win.
        Map<String, Object> roomMap = new HashMap<>();
        roomMap.put("User1", getMyUserName());
        roomMap.put("User2", otherUserName);

        firebaseFirestore.collection("Chats")
                .document(chatRoomId)
                .set(roomMap, SetOptions.merge());

        // The name shown is then taken from the stored names; the "Online User" fallback lasts only
        // until this read returns a non-null name.
        firebaseFirestore.collection("Chats")
                .document(chatRoomId)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (other_user_name == null || snapshot == null) {
                        return;
                    }

                    // Both devices write their own name as User1 and the partner's as User2, so
                    // when the partner's write landed last, User1 is the partner's name.
                    String user1 = snapshot.getString("User1");
                    // Example: if my name is "Ana" and User1 is "Ana", the partner is User2; if
                    // User1 is "Ben", the partner is Ben. getMyUserName falls back to "User", so
                    // two fallback names make this pick User2.
                    String partnerName = getMyUserName().equals(user1) ? snapshot.getString("User2") : user1;

                    if (partnerName != null) {
                        other_user_name.setText(partnerName);
                    }
                });
    }

    private void clickListeners() {
        if (sendMessage != null) {
            sendMessage.setOnClickListener(v -> {
                if (isSending) {
                    return;
                }

                if (messageBox == null) {
                    return;
                }

                // Text is trimmed first, so a message made only of spaces gets the "Type Message"
                // toast and is not sent.
                String msg = messageBox.getText().toString().trim();

                if (msg.isEmpty()) {
                    Toast.makeText(EB_LiveChatActivity.this, "Type Message", Toast.LENGTH_SHORT).show();
                    return;
                }

                isSending = true;
                messagesStoring(msg);

                if (recyclerView != null) {
                    // The 500 ms timer releases the send lock even if no snapshot or failure
                    // callback arrives. The message listener may release it earlier.
                    recyclerView.postDelayed(() -> isSending = false, 500);
                } else {
                    isSending = false;
                }
            });
        }

        if (blockUser != null) {
            blockUser.setOnClickListener(v -> blockDialog());
        }

        if (reportUser != null) {
            reportUser.setOnClickListener(v -> reportDialog());
        }

        if (closeChat != null) {
            closeChat.setOnClickListener(v -> exitDialog());
        }

        if (btnMic != null) {
            btnMic.setOnClickListener(v -> startVoiceTyping());
        }
    }

    /**
     * Without the microphone permission, this only requests it and returns.
     * onRequestPermissionsResult calls back in on a grant, and that second pass continues to the
     * recognizer.
     */
    private void startVoiceTyping() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_RECORD_AUDIO
            );
            return;
        }

        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "Voice typing not available on this device", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your message");

        // Launching the recognizer can throw when no activity handles the intent, so the failure
        // shows a toast instead of crashing the chat.
        try {
            startActivityForResult(voiceIntent, REQ_VOICE_TYPING);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to start voice typing", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty grantResults array, which arrives when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceTyping();
            } else {
                Toast.makeText(this, "Microphone permission required", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_VOICE_TYPING && resultCode == RESULT_OK && data != null) {
            if (messageBox == null) {
                return;
            }

            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only the first and best recognition result is used. It replaces whatever was typed,
            // and the cursor moves to the end so typing can continue.
            if (result != null && !result.isEmpty()) {
                messageBox.setText(result.get(0));
                messageBox.setSelection(messageBox.getText().length());
            }
        }
    }

    /**
     * Choosing Yes shows a toast naming the user and leaves the room through the same path as
     * exit, passing false so no "Chat ended" toast appears.
     */
    public void blockDialog() {
        // No dialog is built once the activity is finishing or destroyed; the report and exit
        // dialogs use the same check.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);

        alertdialogbuilder.setTitle("Block");
        alertdialogbuilder.setMessage("Do you want to block this user?");
        alertdialogbuilder.setCancelable(true);
        alertdialogbuilder.setIcon(R.mipmap.ic_launcher);
        alertdialogbuilder.setPositiveButton("Yes", (dialog, id) -> {
            dialog.cancel();

            Toast.makeText(
                    EB_LiveChatActivity.this,
                    (otherUserName != null ? otherUserName : "User") + " blocked",
                    Toast.LENGTH_SHORT
            ).show();

            finishRoomAndGoFindUser(false);
        });

        alertdialogbuilder.setNegativeButton("No", (dialog, id) -> dialog.cancel());

        alertdialogbuilder.create().show();
    }

    /**
     * Report follows the block flow: a confirmation toast, then the shared leave path without the
     * "Chat ended" toast.
     */
    public void reportDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);

        alertdialogbuilder.setTitle("Report");
        alertdialogbuilder.setMessage("Do you want to report this user?");
        alertdialogbuilder.setCancelable(true);
        alertdialogbuilder.setIcon(R.mipmap.ic_launcher);
        alertdialogbuilder.setPositiveButton("Yes", (dialog, id) -> {
            dialog.cancel();

            Toast.makeText(
                    EB_LiveChatActivity.this,
                    "Reported Successfully",
                    Toast.LENGTH_SHORT
            ).show();

            finishRoomAndGoFindUser(false);
        });

        alertdialogbuilder.setNegativeButton("No", (dialog, id) -> dialog.cancel());

        alertdialogbuilder.create().show();
    }

    public void exitDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);

        alertdialogbuilder.setTitle("Confirm?");
        alertdialogbuilder.setMessage("Are you sure you want to exit?");
        alertdialogbuilder.setCancelable(true);
        alertdialogbuilder.setIcon(R.mipmap.ic_launcher);
        alertdialogbuilder.setPositiveButton("Yes", (dialog, id) -> {
            dialog.cancel();
            finishRoomAndGoFindUser(true);
        });

        alertdialogbuilder.setNegativeButton("No", (dialog, id) -> dialog.cancel());

        alertdialogbuilder.create().show();
    }

    /**
     * Shared leave path for the exit, block and report dialogs; the flag set first makes any later
     * call, or the exit listener, do nothing.
     */
    private void finishRoomAndGoFindUser(boolean cameFromExitDialog) {
        if (isFinishingRoom) {
            return;
        }

        isFinishingRoom = true;

        if (cameFromExitDialog) {
            Toast.makeText(EB_LiveChatActivity.this, "Chat ended", Toast.LENGTH_SHORT).show();
        }

        // Listeners are removed before Left is written, so this device's own room listener never
        // sees that write.
        removeListeners();

        // This is the deferred half of the deleteNow rule: it runs for any value except "false",
        // so a value other than "true" or "false" deletes the entry here as well as in
        // setupRoomData.
        if (firebaseFirestore != null && !"false".equals(deleteNow) && deleteId != null) {
            firebaseFirestore.collection("WaitingRoom").document(deleteId).delete();
        }

        // Mark the room as left so the partner's listener can react
        if (firebaseFirestore != null && chatRoomId != null) {
            Map<String, Object> leftMap = new HashMap<>();
            leftMap.put("Left", true);
            leftMap.put("LeftBy", getMyUserId());
            // LeftAt uses the device clock in milliseconds, not a server timestamp like
            // Message_time.
            leftMap.put("LeftAt", System.currentTimeMillis());

            firebaseFirestore.collection("Chats")
                    .document(chatRoomId)
                    .set(leftMap, SetOptions.merge());
        }

        // When the activity is already finishing, the Firestore writes above still go out, but
        // EB_FindUserActivity is not started.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        startActivity(new Intent(EB_LiveChatActivity.this, EB_FindUserActivity.class));
        finish();
    }

    /**
     * The callback fires for every change to the room document, including this device's own name
     * write in setupRoomData. Without a true Left flag it does nothing.
     */
    private void startRoomExitListener() {
        if (firebaseFirestore == null || chatRoomId == null) {
            return;
        }

        leftListener = firebaseFirestore.collection("Chats")
                .document(chatRoomId)
                .addSnapshotListener((snapshot, error) -> {
                    // The isFinishingRoom check drops snapshots that arrive after a local leave
                    // has begun, so the two leave paths never both start EB_FindUserActivity.
                    if (isFinishing() || isDestroyed() || isFinishingRoom) {
                        return;
                    }

                    if (error != null) {
                        Log.e(TAG, "Room exit listener error", error);
                        return;
                    }

                    if (snapshot == null || !snapshot.exists()) {
                        return;
                    }

                    Boolean left = snapshot.getBoolean("Left");
                    String leftBy = snapshot.getString("LeftBy");

                    // A Left flag is ignored when LeftBy equals this device's user id, so a
                    // device never reacts to its own leave, even when both users share a name.
                    boolean leftMe = leftBy != null && leftBy.equals(getMyUserId());

                    // If getMyUserId returns null, leftMe is false, so every true Left flag is
                    // treated as the partner's. This branch does not write Left itself.
                    if (left != null && left && !leftMe) {
                        isFinishingRoom = true;
                        removeListeners();

                        // A deferred waiting-room entry goes here too, as in finishRoomAndGoFindUser.
                        if (!"false".equals(deleteNow) && deleteId != null) {
                            firebaseFirestore.collection("WaitingRoom").document(deleteId).delete();
                        }

                        Toast.makeText(EB_LiveChatActivity.this,
                                "Partner left the chat",
                                Toast.LENGTH_SHORT).show();

                        startActivity(new Intent(EB_LiveChatActivity.this, EB_FindUserActivity.class));
                        finish();
                        Log.i(TAG, "Partner left room");
                    }
                });
    }

    /**
     * Sending is fire-and-forget: the box is cleared right after add is issued, before Firestore
     * confirms. The failure listener only releases isSending and shows a toast.
     */
    public void messagesStoring(String msg) {
        if (firebaseFirestore == null || chatRoomId == null || sharedPreferences == null) {
            isSending = false;
            return;
        }

        if (messageBox == null) {
            isSending = false;
            return;
        }

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("Message", msg);
        messageMap.put("Message_user_name", getMyUserName());
        messageMap.put("Message_user_id", getMyUserId());
        // A server timestamp reads as null in local snapshots until the server confirms the write.
        // The message listener handles this by falling back to the device time.
        messageMap.put("Message_time", FieldValue.serverTimestamp());
        messageMap.put("banner_ad", false);

        firebaseFirestore.collection("Chats")
                .document(chatRoomId)
                .collection("Messages")
                .add(messageMap)
                .addOnFailureListener(e -> {
                    isSending = false;
                    Log.e(TAG, "Message send error", e);

                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(EB_LiveChatActivity.this,
                                "Message failed",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        messageBox.getText().clear();
    }

    public void messageListener() {
        if (firebaseFirestore == null || chatRoomId == null) {
            return;
        }

        // Each snapshot rebuilds the whole message list in Message_time order and hands it to the
        // adapter, rather than applying only the changed documents.
        msgListener = firebaseFirestore.collection("Chats")
                .document(chatRoomId)
                .collection("Messages")
                .orderBy("Message_time")
                .addSnapshotListener((value, error) -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (error != null) {
                        Log.e(TAG, "Message listener error", error);
                        return;
                    }

                    // isSending is released here too, so a missing snapshot or adapter cannot
                    // leave the send button locked.
                    if (value == null || chatAdapter == null) {
                        isSending = false;
                        return;
                    }

                    ArrayList<EB_ChatModel> models = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : value) {
                        String uid = doc.getString("Message_user_id");
                        String name = doc.getString("Message_user_name");
                        String message = doc.getString("Message");

                        // The device time is the default when Message_time is neither a Timestamp
                        // nor a number, for example while a server timestamp is still pending.
                        long time = System.currentTimeMillis();

                        // Server timestamp may be pending locally or stored as a plain number
                        try {
                            Timestamp timestamp = doc.getTimestamp("Message_time");

                            if (timestamp != null) {
                                time = timestamp.toDate().getTime();
                            } else {
                                Long millis = doc.getLong("Message_time");

                                if (millis != null) {
                                    time = millis;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Message time parse error", e);
                        }

                        // Documents without Message text are skipped; the sender id and name may
                        // still be null in the model.
                        if (message != null) {
                            models.add(new EB_ChatModel(uid, name, message, time, false));
                        }
                    }

                    // The adapter's list is replaced as a whole. The view then jumps to the last
                    // index, for example position 11 for 12 messages.
                    chatAdapter.setMessagesModelClass(models);
                    isSending = false;

                    if (!models.isEmpty() && recyclerView != null) {
                        recyclerView.scrollToPosition(models.size() - 1);
                    }
                });
    }

    /**
     * Returns "User" when the preferences are missing, return null or throw. The result is written
     * into room names and messages and compared in setupRoomData.
     */
    private String getMyUserName() {
        try {
            String name = sharedPreferences != null ? sharedPreferences.getUserName() : null;

            if (name != null) {
                return name;
            }
        } catch (Exception ignored) {
        }

        return "User";
    }

    /**
     * May return null. In that case LeftBy and Message_user_id are stored as null, and the exit
     * listener can never match its own id.
     */
    private String getMyUserId() {
        try {
            return sharedPreferences != null ? sharedPreferences.getUserId() : null;
        } catch (Exception ignored) {
        }

        return null;
    }

    private void removeListeners() {
        if (msgListener != null) {
            msgListener.remove();
            msgListener = null;
        }

        if (leftListener != null) {
            leftListener.remove();
            leftListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Listeners are detached so their callbacks stop after destruction, even when the activity
     * closes without going through the leave path; no Left flag is written then.
     */
    @Override
    protected void onDestroy() {
        removeListeners();
        super.onDestroy();
    }
}
