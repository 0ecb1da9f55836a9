/*
 * Lets the user edit a display name, with the field prefilled from EB_SharedPreferences. The
 * trimmed text is checked, then written with a merge as the Name field of the user's document in
 * the Firestore Users collection. Only after the server write succeeds is the local copy updated
 * and the screen closed; on failure the button is re-enabled. isSaving and the disabled button
 * keep a second write from starting while one is in flight.
 */
package com.norsavex.livechatvideo.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class EB_UpdateUserNameActivity extends AppCompatActivity {

    private static final String TAG = "EB_UpdateUserNameActivity";

    public EditText userName;

    private ImageView backIcon;
    private RelativeLayout saveUserName;

    public FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    public EB_SharedPreferences ebSharedPreferences;

    /**
     * True from the start of a write until it fails. On success the activity finishes, so the flag
     * is not reset there.
     */
    private boolean isSaving = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_update_user_name);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        ebSharedPreferences = new EB_SharedPreferences(this);

        findViews();
        setExistingUserName();
        clickListeners();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void findViews() {
        userName = findViewById(R.id.name);
        saveUserName = findViewById(R.id.btn_save);
        backIcon = findViewById(R.id.ivBack);
    }

    private void setExistingUserName() {
        if (userName == null || ebSharedPreferences == null) return;

        try {
            String currentUserName = ebSharedPreferences.getUserName();

            if (currentUserName != null) {
                userName.setText(currentUserName);
                // Moves the cursor to the end of the prefilled name so typing appends to it.
                userName.setSelection(userName.getText().length());
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read saved username", e);
        }
    }

    public void clickListeners() {
        if (saveUserName != null) {
            saveUserName.setOnClickListener(view -> {
                // Ignores taps while a write is pending, in addition to the button being disabled.
                if (isSaving) return;

                view.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.viewpush)
                );

                validateAndUpdateUserName();
            });
        }

        if (backIcon != null) {
            backIcon.setOnClickListener(view -> finish());
        }
    }

    private void validateAndUpdateUserName() {
        if (userName == null) {
            Toast.makeText(this, "Please Enter Valid Username", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimming means surrounding spaces are neither stored nor counted; for example, "  Sam  "
        // is saved as "Sam".
        String finalText = userName.getText().toString().trim();

        if (finalText.isEmpty()) {
            Toast.makeText(this, "Enter Your Username", Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit counts characters after trimming: 22 passes, while 23 is rejected with a toast
        // and nothing is written.
        if (finalText.length() > 22) {
            Toast.makeText(this, "Username Should Not Exceed 22 Chars", Toast.LENGTH_SHORT).show();
            return;
        }

        updateUserName(finalText);
    }

    public void updateUserName(String userNameText) {
        String userId = getCurrentUserId();

        // A missing id or service stops here before isSaving is set, so the button stays usable.
        if (firebaseFirestore == null || ebSharedPreferences == null || userId == null) {
            Toast.makeText(this, "Unable to update username. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        isSaving = true;

        if (saveUserName != null) {
            saveUserName.setEnabled(false);
        }

        Map<String, Object> usernameObj = new HashMap<>();
        // Only the Name field is sent, and SetOptions.merge keeps the document's other fields
        // while creating the document if it does not exist.
        usernameObj.put("Name", userNameText);

        firebaseFirestore.collection("Users")
                .document(userId)
                .set(usernameObj, SetOptions.merge())
                .addOnSuccessListener(result -> {
                    // If the user has already left, the callback returns early, and the local name
                    // is not updated either.
                    if (isFinishing() || isDestroyed()) return;

                    ebSharedPreferences.setUserName(userNameText);

                    Toast.makeText(this, "Update Successfully", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .addOnFailureListener(e -> {
                    if (isFinishing() || isDestroyed()) return;

                    isSaving = false;

                    if (saveUserName != null) {
                        saveUserName.setEnabled(true);
                    }

                    Log.e(TAG, "Username update failed", e);

                    Toast.makeText(this, "Unable to update username. Please try again.", Toast.LENGTH_SHORT).show();
                });
    }

    private String getCurrentUserId() {
        try {
            // The id saved in EB_SharedPreferences takes priority over the signed-in FirebaseAuth
            // user. If either lookup throws, the method returns null, which updateUserName turns
            // into an error toast.
            if (ebSharedPreferences != null && ebSharedPreferences.getUserId() != null) {
                return ebSharedPreferences.getUserId();
            }

            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                return firebaseAuth.getCurrentUser().getUid();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read user id", e);
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
