/*
 * Collects a gender choice, then on continue signs in anonymously with Firebase Auth and writes
 * Name, ID, Age and Gender to the Firestore "Users" document keyed by the uid. On success it
 * stores the name and id in EB_SharedPreferences and opens EB_MoreShowActivity. Name comes from
 * EB_AppController.userName and age from EB_AgeFragment.selectedAge. isSubmitting blocks a second
 * submit and back navigation while the request runs, and each failure path clears it so the user
 * can retry. A wait dialog covers the request and is dismissed when it ends with the activity
 * still alive, and also in onDestroyView.
 */
package com.norsavex.livechatvideo.activity.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.activity.EB_MoreShowActivity;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;

public class EB_GenderFragment extends Fragment {

    private static final String TAG = "EB_GenderFragment";

    private Activity activity;
    private Dialog dialog;

    public FirebaseAuth firebaseAuth;
    public FirebaseFirestore firebaseFirestore;

    /**
     * Stays "Male" unless the woman option is tapped; only the two select handlers change it.
     */
    private String gender = "Male";
    private boolean isSubmitting = false;
    private boolean isNavigating = false;

    public EB_GenderFragment() {
    }

    public EB_GenderFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull Activity act) {
        super.onAttach(act);
        activity = act;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_gender, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View view) {
        if (view == null) {
            return;
        }

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        ImageView closeIcon = view.findViewById(R.id.closeIcon);

        RelativeLayout selectMan = view.findViewById(R.id.selectMan);
        TextView textMan = view.findViewById(R.id.textMan);

        RelativeLayout selectWoman = view.findViewById(R.id.selectWoman);
        TextView textWoman = view.findViewById(R.id.textWoman);

        RelativeLayout continueButton = view.findViewById(R.id.Continue);

        // backCount 2 marks the gender step as on screen.
        EB_AppController.backCount = 2;

        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> rePlaceFragment(new EB_AgeFragment(getSafeActivity())));
        }

        // The two handlers mirror each other: the tapped option gets the filled circle and white
        // text, and the other goes back to the outline and textUnSelect.
        if (selectMan != null) {
            selectMan.setOnClickListener(v -> {
                if (selectMan != null) {
                    selectMan.setBackgroundResource(R.drawable.gender_circle_fill);
                }

                if (textMan != null) {
                    textMan.setTextColor(getResources().getColor(R.color.white));
                }

                if (selectWoman != null) {
                    selectWoman.setBackgroundResource(R.drawable.gender_circle);
                }

                if (textWoman != null) {
                    textWoman.setTextColor(getResources().getColor(R.color.textUnSelect));
                }

                gender = "Male";
            });
        }

        if (selectWoman != null) {
            selectWoman.setOnClickListener(v -> {
                if (selectMan != null) {
                    selectMan.setBackgroundResource(R.drawable.gender_circle);
                }

                if (textMan != null) {
                    textMan.setTextColor(getResources().getColor(R.color.textUnSelect));
                }

                if (selectWoman != null) {
                    selectWoman.setBackgroundResource(R.drawable.gender_circle_fill);
                }

                if (textWoman != null) {
                    textWoman.setTextColor(getResources().getColor(R.color.white));
                }

                gender = "Female";
            });
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(v -> {
                Activity safeActivity = getSafeActivity();

                // Taps during a pending submit are ignored, and loginUser checks isSubmitting
                // again.
                if (safeActivity == null || isSubmitting) {
                    return;
                }

                v.startAnimation(AnimationUtils.loadAnimation(safeActivity, R.anim.viewpush));
                loginUser();
            });
        }
    }

    public void loginUser() {
        Activity safeActivity = getSafeActivity();

        if (safeActivity == null || firebaseAuth == null || firebaseFirestore == null || isSubmitting) {
            return;
        }

        // Set before the async calls, so repeat taps and the close icon stay blocked until a
        // failure resets it.
        isSubmitting = true;

        // Age is read before sign-in, so a later change to selectedAge does not alter the saved
        // value.
        int age = getSelectedAge();
        Log.i(TAG, "age " + age);

        pleaseWait();

        firebaseAuth
                .signInAnonymously()
                .addOnCompleteListener(task -> {
                    // Each async callback fetches the activity again because it may have finished
                    // during the network call. The listener is not tied to the activity, so a
                    // sign-in that ends while the app is in the background still goes on.
                    Activity currentActivity = getSafeActivity();

                    // If the activity is gone or finishing, the callback stops without resetting
                    // isSubmitting or closing the dialog here.
                    if (currentActivity == null) {
                        return;
                    }

                    if (!task.isSuccessful()) {
                        isSubmitting = false;
                        dismissDialog();
                        Toast.makeText(currentActivity, "Oops something wasn't right", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Anonymous sign in failed", task.getException());
                        return;
                    }

                    // A successful task with no current user is handled like a failed sign-in.
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser == null) {
                        isSubmitting = false;
                        dismissDialog();
                        Toast.makeText(currentActivity, "Oops something wasn't right", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Age is stored as text, so 25 becomes "25"; set without merge replaces the
                    // whole document for this uid.
                    HashMap<String, Object> values = new HashMap<>();
                    values.put("Name", EB_AppController.userName);
                    values.put("ID", firebaseUser.getUid());
                    values.put("Age", String.valueOf(age));
                    values.put("Gender", gender);

                    firebaseFirestore
                            .collection("Users")
                            .document(firebaseUser.getUid())
                            .set(values)
                            .addOnSuccessListener(unused -> {
                                Activity successActivity = getSafeActivity();

                                if (successActivity == null) {
                                    return;
                                }

                                dismissDialog();

                                EB_SharedPreferences sp = new EB_SharedPreferences(successActivity);
                                sp.setUserName(EB_AppController.userName);
                                sp.setUserId(firebaseUser.getUid());

                                Toast.makeText(successActivity, "Submitted Successfully", Toast.LENGTH_SHORT).show();

                                // Blocks back navigation while the next activity starts.
                                isNavigating = true;

                                Intent intent = new Intent(successActivity, EB_MoreShowActivity.class);
                                startActivity(intent);

                                // Finishing the host keeps back in EB_MoreShowActivity from
                                // returning to this form.
                                successActivity.finish();
                            })
                            .addOnFailureListener(e -> {
                                Activity failureActivity = getSafeActivity();

                                if (failureActivity == null) {
                                    return;
                                }

                                // Cleared only on failure so the user can try again; the dialog
                                // closes before the error toast.
                                isSubmitting = false;
                                dismissDialog();

                                Log.e(TAG, "Profile save failed", e);
                                Toast.makeText(failureActivity, "Unable to submit profile. Please try again.", Toast.LENGTH_SHORT).show();
                            });
                });
    }

    private int getSelectedAge() {
        try {
            // Clamps to at least 18: a stored 16 gives 18, and 30 stays 30.
            return EB_AgeFragment.selectedAge >= 18 ? EB_AgeFragment.selectedAge : 18;
        } catch (Exception ignored) {
            return 18;
        }
    }

    private void rePlaceFragment(Fragment fragment) {
        Activity safeActivity = getSafeActivity();

        // Back navigation is refused while a submit is pending.
        if (fragment == null || safeActivity == null || isNavigating || isSubmitting) {
            return;
        }

        if (!(safeActivity instanceof FragmentActivity)) {
            return;
        }

        FragmentManager fragmentManager =
                ((FragmentActivity) safeActivity).getSupportFragmentManager();

        if (fragmentManager.isStateSaved()) {
            return;
        }

        isNavigating = true;
        // Going back sets backCount to 1, the same value EB_AgeFragment.init sets.
        EB_AppController.backCount = 1;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_section, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void pleaseWait() {
        Activity safeActivity = getSafeActivity();

        if (safeActivity == null) {
            return;
        }

        // Any earlier dialog is closed first, so at most one wait dialog is tracked.
        dismissDialog();

        try {
            dialog = new Dialog(safeActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialog.setContentView(R.layout.eb_dialog_wait);
            // Not cancelable, so only dismissDialog can close it during the request.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Unable to show wait dialog", e);
        }
    }

    public void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        // Cleared even if dismiss threw, so the next pleaseWait starts from a fresh dialog.
        dialog = null;
    }

    private Activity getSafeActivity() {
        // The stored activity is preferred over getActivity; a finishing activity returns null, so
        // callbacks stop.
        Activity act = activity != null ? activity : getActivity();

        if (act == null || act.isFinishing()) {
            return null;
        }

        return act;
    }

    @Override
    public void onDestroyView() {
        // Closes the wait dialog when the view is destroyed, including in the middle of a request.
        dismissDialog();
        super.onDestroyView();
    }
}
