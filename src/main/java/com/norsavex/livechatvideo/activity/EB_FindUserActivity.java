/*
 * Pairs the current user with another user through a Firestore "WaitingRoom" collection and opens
 * EB_LiveChatActivity once a pair is formed. A tap on the search layout bumps a persisted counter,
 * which decides whether a rewarded ad plays before strangerFind starts the search UI and its
 * timers. findStranger first tries to claim an open waiting document from another user in a
 * transaction. If no candidate is found, createWaitingRoomAndListen writes the user's own document
 * and listens until a joiner writes ChatRoomId into it. The isMatched flag, searchHandler and
 * listenerRegistration are shared by these async callbacks so that late results, the timeout and
 * teardown do not start a second chat.
 */
package com.norsavex.livechatvideo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class EB_FindUserActivity extends AppCompatActivity {

    private static final String TAG = "EB_FindUserActivity";

    public FirebaseAuth firebaseAuth;
    public FirebaseFirestore firebaseFirestore;
    public FirebaseUser firebaseUser;
    public EB_SharedPreferences ebSharedPreferences;
    /**
     * Holds the owner's snapshot listener while this user waits. It is null otherwise and is
     * removed on a match, on timeout, before a new listener is made and in onDestroy.
     */
    public ListenerRegistration listenerRegistration = null;

    private LinearLayout searchLayout;
    public LinearLayout FB_AdContainer;
    private LottieAnimationView find_people;
    private TextView findTextView;
    private TextView findSubText;
    private ImageView backIcon;
    public RelativeLayout bannerLayout;

    /**
     * Every async callback checks this flag and drops its result when a match already happened. It
     * is reset at the start of each search and after a failed join.
     */
    private boolean isMatched = false;

    /**
     * Bound to the main looper, so the posted runnables can touch views.
     * removeCallbacksAndMessages(null) clears the status-text updates and the timeout together,
     * because all of them are posted here.
     */
    private final Handler searchHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Kept in a field only so it can be built per search. It is cancelled through the handler-wide
     * clear, not by reference.
     */
    private Runnable searchTimeoutRunnable;

    /**
     * These keys persist a search counter across launches. With an interval of 2, every second tap
     * goes through a rewarded ad.
     */
    private static final String PREF_NAME = "eb_ads";
    private static final String PREF_CHAT_COUNT =
            "rewarded_chat_count";
    private static final int REWARDED_AD_CLICK_INTERVAL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_find_user);

        // ================= FIREBASE =================
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        firebaseFirestore = FirebaseFirestore.getInstance();
        ebSharedPreferences = new EB_SharedPreferences(this);

        // Preloading here gives the ad a chance to be ready by the time the counter reaches the
        // interval.
        EBAdManager.get().preloadRewarded(this);

        FB_AdContainer = findViewById(R.id.fb_banner_container);
        bannerLayout = findViewById(R.id.bannerAd);

        // ================= ADS =================
        if (FB_AdContainer != null || bannerLayout != null) {
            EBAdManager.get().showBanner(
                    EB_FindUserActivity.this,
                    FB_AdContainer,
                    bannerLayout
            );
        }

        findViews();
        clickListeners();
        // System back is routed through goBack, so the user's waiting document is deleted the same
        // way as with the back icon.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
    }

    private void goBack() {
        // This guard keeps a second back event, while the activity is closing, from starting
        // EB_MoreShowActivity again.
        if (isFinishing() || isDestroyed()) return;
        cleanupWaitingRoom();
        startActivity(new Intent(this, EB_MoreShowActivity.class));
        finish();
    }
    /**
     * createWaitingRoomAndListen uses the user id as the document id, so this delete targets only
     * this user's own waiting entry. The delete is not awaited, and any exception is swallowed.
     */
    private void cleanupWaitingRoom() {
        try {
            String userId = getMyUserId();
            if (firebaseFirestore != null && userId != null) {
                firebaseFirestore.collection("WaitingRoom")
                        .document(userId)
                        .delete();
            }
        } catch (Exception ignored) {}
    }

    // ================= FIND VIEWS =================
    private void findViews() {
        searchLayout = findViewById(R.id.searchLyt);
        find_people = findViewById(R.id.lottieFilesAnim);
        findTextView = findViewById(R.id.findTextView);
        backIcon = findViewById(R.id.ivback);
        findSubText = findViewById(R.id.findSubText);
        // The sub text stays hidden until strangerFind shows it.
        if (findSubText != null) {
            findSubText.setVisibility(View.GONE);
        }
    }

    // ================= CLICK EVENTS =================
    private void clickListeners() {

        if (searchLayout != null) {
            searchLayout.setOnClickListener(view -> {

                // Disabling the layout blocks repeat taps while the ad or the search is starting.
                // onResume and resetSearchUi enable it again.
                searchLayout.setEnabled(false);

                view.startAnimation(
                        AnimationUtils.loadAnimation(
                                this,
                                R.anim.viewpush
                        )
                );

                startWithRewardedAdPolicy();
            });
        }

        if (backIcon != null) {
            backIcon.setOnClickListener(view -> goBack());
        }
    }

    /**
     * Worked example: a stored count of 0 becomes 1, which is odd, so the ad is preloaded and the
     * search starts directly. On the next tap the count becomes 2, and 2 % 2 == 0, so the rewarded
     * ad is shown with strangerFind as its callback.
     */
    private void startWithRewardedAdPolicy() {
        SharedPreferences prefs =getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        int currentCount =prefs.getInt(PREF_CHAT_COUNT, 0)
                        + 1;
        // The new count is saved before the ad or the search runs, so every tap counts whatever
        // its outcome. apply() writes to disk asynchronously.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putInt(PREF_CHAT_COUNT, currentCount).apply();

        if (currentCount % REWARDED_AD_CLICK_INTERVAL == 0) {
            EBAdManager.get().showRewarded(
                    this,
                    this::strangerFind
            );
        } else {
            EBAdManager.get().preloadRewarded(this);
            strangerFind();
        }
    }

    // MAIN FLOW

    public void strangerFind() {

        String userId = getMyUserId();
        if (!isValidUserId(userId)) {
            resetSearchUi("Unable to start chat. Please try again.");
            return;
        }

        // Clears any earlier match state so that the callbacks of this new search are not ignored.
        isMatched = false;

        if (searchLayout != null) {
            searchLayout.setEnabled(false);
            searchLayout.setVisibility(View.GONE);
        }

        if (find_people != null) {
            find_people.setVisibility(View.VISIBLE);
        }

        if (findTextView != null) {
            findTextView.setVisibility(View.VISIBLE);
            findTextView.setText("Finding someone to chat with...");
        }

        if (findSubText != null) {
            findSubText.setVisibility(View.VISIBLE);
            findSubText.setText("Searching active users online");
        }

        // Drops the timers of a previous search before new ones are posted. Otherwise an old
        // timeout could reset this search.
        searchHandler.removeCallbacksAndMessages(null);

        // Timeline of a search: the sub text changes at 10 s and again at 20 s, and the search
        // gives up at 30 s unless isMatched became true first.
        searchHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (findSubText != null && !isMatched) {
                findSubText.setText("Expanding search area...");
            }
        }, 10000);

        searchHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (findSubText != null && !isMatched) {
                findSubText.setText("Looking for active users...");
            }
        }, 20000);

        searchTimeoutRunnable = () -> {
            // isMatched is set as soon as a join transaction starts, so a timeout that fires while
            // the transaction is pending does nothing.
            if (isFinishing() || isDestroyed() || isMatched) return;

            // An owner stops waiting too, so no later joiner pulls this user into a chat.
            if (listenerRegistration != null) {
                listenerRegistration.remove();
                listenerRegistration = null;
            }
            cleanupWaitingRoom();

            // resetSearchUi hides both text views and clears the handler. The views must be shown
            // again after it with the timeout wording; setting them before the call would leave
            // them hidden.
            resetSearchUi("No users available right now. Please try again.");

            if (findTextView != null) {
                findTextView.setVisibility(View.VISIBLE);
                findTextView.setText("No active users found");
            }

            if (findSubText != null) {
                findSubText.setVisibility(View.VISIBLE);
                findSubText.setText(
                        "Network is slow or no users are available.\nPlease try again."
                );
            }
        };

        searchHandler.postDelayed(
                searchTimeoutRunnable,
                30000
        );

        findStranger();
    }

    public void findStranger() {

        if (firebaseFirestore == null ||
                !isValidUserId(getMyUserId())) {

            resetSearchUi("Unable to start chat. Please try again.");
            return;
        }

        // Owners write default=false, so this query finds waiting documents, at most 20 of them.
        // Documents that are already claimed are filtered out on the client by the ChatRoomId
        // check below.
        firebaseFirestore.collection("WaitingRoom")
                .whereEqualTo("default", false)
                .limit(20)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    if (isFinishing() || isDestroyed() || isMatched) {
                        return;
                    }

                    if (queryDocumentSnapshots != null &&
                            !queryDocumentSnapshots.isEmpty()) {

                        for (DocumentSnapshot document :
                                queryDocumentSnapshots.getDocuments()) {

                            // A document with ChatRoomId already has a joiner, so it is skipped.
                            if (document == null ||
                                    document.contains("ChatRoomId")) {
                                continue;
                            }

                            String otherUserId =
                                    document.getString("OwnerId");

                            String myId = getMyUserId();

                            // Skips entries with a missing or placeholder owner id, and the user's
                            // own leftover waiting document.
                            if (!isValidUserId(otherUserId) ||
                                    !isValidUserId(myId) ||
                                    otherUserId.equals(myId)) {
                                continue;
                            }

                            // The id is built from the current time, for example "chatroom_"
                            // followed by the millisecond count. The owner learns the same value
                            // from the merged document.
                            String chatRoomId =
                                    "chatroom_" + System.currentTimeMillis();

                            Map<String, Object> joinData = new HashMap<>();
                            joinData.put("ChatRoomId", chatRoomId);
                            joinData.put("JoinerId", myId);
                            joinData.put("JoinerName", getMyUserName());

                            String waitingRoomId = document.getId();
                            String otherUserName =
                                    document.getString("OwnerName");
                            // The flag is set before the transaction finishes, so the timeout and
                            // any late callback stand down while the claim is in flight.
                            isMatched = true;

                            // Merge keeps the owner's fields and adds the join fields. The owner's
                            // snapshot listener reacts to this write. The transaction writes only
                            // while the document is still there and unclaimed, so of two joiners
                            // that read it together, the second fails instead of overwriting.
                            DocumentReference waitingRef = firebaseFirestore.collection("WaitingRoom")
                                    .document(waitingRoomId);
                            // Firestore may run this function more than once on contention.
                            // Throwing ABORTED ends it without a write, and the failure listener
                            // then runs.
                            firebaseFirestore.runTransaction(transaction -> {
                                        DocumentSnapshot current = transaction.get(waitingRef);
                                        if (!current.exists() || current.contains("ChatRoomId")) {
                                            throw new FirebaseFirestoreException("WaitingRoom no longer open",
                                                    FirebaseFirestoreException.Code.ABORTED);
                                        }
                                        transaction.set(waitingRef, joinData, SetOptions.merge());
                                        return null;
                                    })
                                    .addOnSuccessListener(unused -> {

                                        if (isFinishing() || isDestroyed()) {
                                            return;
                                        }

                                        // Cancels the pending status texts and the 30 s timeout,
                                        // because the chat is about to open.
                                        searchHandler.removeCallbacksAndMessages(null);

                                        Intent intent =
                                                new Intent(EB_FindUserActivity.this,
                                                        EB_LiveChatActivity.class);

                                        intent.putExtra(
                                                "ChatRoomId",
                                                chatRoomId
                                        );

                                        intent.putExtra(
                                                "OtherUserId",
                                                otherUserId
                                        );

                                        intent.putExtra(
                                                "deleteId",
                                                waitingRoomId
                                        );

                                        // The joiner passes "false" here and the owner passes
                                        // "true", both as strings. Both sides also pass the
                                        // waiting document id as deleteId.
                                        intent.putExtra(
                                                "deleteNow",
                                                "false"
                                        );

                                        intent.putExtra(
                                                "OtherUserName",
                                                otherUserName
                                        );

                                        startActivity(intent);
                                        finish();
                                    })
                                    .addOnFailureListener(e -> {

                                        if (isFinishing() || isDestroyed()) {
                                            return;
                                        }

                                        // After a failed claim, the UI is reset instead of trying
                                        // the next candidate, so the user must tap again.
                                        isMatched = false;

                                        resetSearchUi(
                                                "Unable to join chat. Please try again."
                                        );

                                        Log.e(TAG,
                                                "WaitingRoom join failed",
                                                e);
                                    });

                            // Only the first usable candidate is tried per query. Returning here
                            // also keeps createWaitingRoomAndListen from running.
                            return;
                        }
                    }

                    // Reached when the result is empty or every document was skipped; in that case
                    // this user becomes an owner.
                    createWaitingRoomAndListen();

                })
                .addOnFailureListener(e -> {

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    resetSearchUi(
                            "Network is slow. Please try again."
                    );

                    Log.e("14521",
                            "findStranger error",
                            e);
                });
    }

    private void createWaitingRoomAndListen() {

        String userId = getMyUserId();

        if (firebaseFirestore == null || !isValidUserId(userId)) {

            resetSearchUi(
                    "Unable to start chat. Please try again."
            );

            return;
        }

        // Removes any previous listener, so that only one listener waits on this user's document.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }

        Map<String, Object> ownerData = new HashMap<>();

        ownerData.put("OwnerId", userId);
        // default=false is the field that findStranger queries on, so other users can find this
        // entry.
        ownerData.put("default", false);
        ownerData.put("OwnerName", getMyUserName());

        firebaseFirestore.collection("WaitingRoom")
                .document(userId)
                .set(ownerData, SetOptions.merge())
                .addOnSuccessListener(unused -> {

                    // When the search already matched or the screen is closing, no listener is
                    // attached, and nothing is left to remove later.
                    if (isFinishing() || isDestroyed() || isMatched) {
                        return;
                    }

                    // The listener watches a query on OwnerId rather than the document itself. It
                    // fires once with the current state and again on each change, including the
                    // joiner's merge.
                    listenerRegistration =
                            firebaseFirestore.collection("WaitingRoom")
                                    .whereEqualTo("OwnerId", userId)
                                    .addSnapshotListener((value, error) -> {

                                        if (isFinishing() ||
                                                isDestroyed() ||
                                                isMatched) {
                                            return;
                                        }

                                        // Listener errors are ignored here. The 30 s timeout is
                                        // what eventually resets the UI.
                                        if (error != null || value == null) {
                                            return;
                                        }

                                        for (QueryDocumentSnapshot doc : value) {

                                            // Both fields come from one merged write by the
                                            // joiner. Requiring both keeps the listener from
                                            // acting on a document that has only one of them.
                                            if (doc.contains("ChatRoomId") &&
                                                    doc.contains("JoinerId")) {

                                                searchHandler.removeCallbacksAndMessages(null);

                                                // The listener is removed before the chat starts, so
                                                // later changes to the document do not fire again.
                                                ListenerRegistration currentRegistration=listenerRegistration;

                                                if (currentRegistration != null) {
                                                    currentRegistration.remove();
                                                    listenerRegistration = null;
                                                }

                                                Intent intent =new Intent(EB_FindUserActivity.this, EB_LiveChatActivity.class);
                                                String chatRoomId =doc.getString("ChatRoomId");

                                                String joinerId = doc.getString("JoinerId");

                                                String documentId = doc.getId();

                                                intent.putExtra("ChatRoomId",chatRoomId);

                                                intent.putExtra("OtherUserId",joinerId);

                                                intent.putExtra("deleteId", documentId);
                                                intent.putExtra("deleteNow", "true");
                                                intent.putExtra("OtherUserName", doc.getString("JoinerName"));
                                                // Setting the flag stops any snapshot already queued
                                                // from starting a second chat.
                                                isMatched = true;

                                                startActivity(intent);
                                                finish();
                                                return;
                                            }
                                        }
                                    });
                })
                .addOnFailureListener(e -> {

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    resetSearchUi(
                            "Unable to find users. Please try again."
                    );

                    Log.e("14521",
                            "WaitingRoom create failed",
                            e);
                });
    }

    /**
     * Returns null when the preference helper is missing or its read throws. Callers check the
     * result with isValidUserId.
     */
    private String getMyUserId() {
        try {
            if (ebSharedPreferences != null) {
                return ebSharedPreferences.getUserId();
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Rejects null, blank and the literal text "null" in any case, so " NULL " fails and "abc"
     * passes.
     */
    private boolean isValidUserId(String userId) {
        return userId != null &&
                !userId.trim().isEmpty() &&
                !"null".equalsIgnoreCase(userId.trim());
    }

    /**
     * Uses the same blank and "null" rules as isValidUserId, and falls back to "User" so the name
     * fields written to Firestore are never empty.
     */
    private String getMyUserName() {
        try {
            String userName=ebSharedPreferences != null? ebSharedPreferences.getUserName(): null;

            if (userName != null &&
                    !userName.trim().isEmpty() &&
                    !"null".equalsIgnoreCase(userName.trim())) {
                return userName;
            }
        } catch (Exception ignored) {
        }
        return "User";
    }

    /**
     * Restores the search button and hides the loading views. It leaves listenerRegistration and
     * the waiting document as they are, so callers such as the timeout remove those themselves.
     */
    private void resetSearchUi(String message) {
        searchHandler.removeCallbacksAndMessages(null);
        if (searchLayout != null) {
            searchLayout.setEnabled(true);
            searchLayout.setVisibility(View.VISIBLE);
        }
        if (find_people != null) {
            find_people.setVisibility(View.GONE);
        }
        if (findTextView != null) {
            findTextView.setVisibility(View.GONE);
        }
        if (findSubText != null) {
            findSubText.setVisibility(View.GONE);
        }
        // The toast is skipped once the activity is finishing, because callbacks may arrive after
        // the user left.
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(EB_FindUserActivity.this,message,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enables the search layout again when the screen returns to the front, for example after
        // the rewarded ad closes.
        if (searchLayout != null) {
            searchLayout.setEnabled(true);
        }
        EBAdManager.get().preloadRewarded(this);
    }

    @Override
    protected void onDestroy() {
        // Runs also after finish() that follows a match. At that point it cancels the timers,
        // removes the listener and deletes this user's own waiting document.
        searchHandler.removeCallbacksAndMessages(null);
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
        cleanupWaitingRoom();
        super.onDestroy();
    }
}
