/*
 * Runs a two-step profile setup, showing a name fragment and then an age fragment, for users with
 * no Firebase uid; signed-in users are sent straight on. The shared static
 * EB_AppController.backCount is read as the current step. Back presses use it to walk the steps in
 * reverse, and at the first step they ask whether to leave for the home screen. The isNavigating
 * flag lets only one outgoing navigation start before finish. The static
 * EB_HomeActivity.checkNewFeature chooses the screen that follows for signed-in users.
 */
package com.norsavex.livechatvideo.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.activity.details.EB_AgeFragment;
import com.norsavex.livechatvideo.activity.details.EB_NameFragment;
import com.google.firebase.auth.FirebaseAuth;

public class EB_AgeSelectActivity extends AppCompatActivity {

    public FirebaseAuth firebaseAuth;

    private AlertDialog leaveDialog;
    private boolean isNavigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eb_age);

        firebaseAuth = FirebaseAuth.getInstance();

        // Returning early here also skips registering the back callback, since the activity
        // finishes at once.
        if (firebaseAuth != null && firebaseAuth.getUid() != null) {
            openNextActivity();
            return;
        }

        // Resetting the shared counter makes the back logic treat the name step as current.
        EB_AppController.backCount = 0;
        rePlaceFragment(new EB_NameFragment(this));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
    }

    private void openNextActivity() {
        // Once a navigation has begun, later calls do nothing, so at most one next activity is
        // launched.
        if (isNavigating || isFinishing() || isDestroyed()) {
            return;
        }

        isNavigating = true;

        // The flag's value at call time picks the target; it is not re-checked later.
        if (EB_HomeActivity.checkNewFeature) {
            startActivity(new Intent(this, EB_FindUserActivity.class));
        } else {
            startActivity(new Intent(this, EB_MoreShowActivity.class));
        }

        finish();
    }

    private void handleBackNavigation() {
        if (isNavigating || isFinishing() || isDestroyed()) {
            return;
        }

        // Trace: backCount 2 sets it to 1 and shows the age step, the next back sets 0 and shows
        // the name step, and the one after that opens the dialog. Negative values also open the
        // dialog.
        if (EB_AppController.backCount <= 0) {
            showLeaveDialog();
        } else if (EB_AppController.backCount == 1) {
            EB_AppController.backCount = 0;
            rePlaceFragment(new EB_NameFragment(this));
        } else {
            EB_AppController.backCount = 1;
            rePlaceFragment(new EB_AgeFragment(this));
        }
    }

    public void showLeaveDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Repeated back presses while the dialog is up would otherwise stack a second dialog.
        if (leaveDialog != null && leaveDialog.isShowing()) {
            return;
        }

        leaveDialog = new AlertDialog.Builder(this)
                .setTitle("Leave profile setup?")
                .setMessage("Your profile is not complete yet. Do you want to continue setup or leave?")
                .setCancelable(true)
                .setPositiveButton("Continue", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("Leave", (dialog, which) -> {
                    dialog.dismiss();
                    // goHome re-checks isNavigating and the lifecycle, so a tap after finishing
                    // starts nothing.
                    goHome();
                })
                .create();

        leaveDialog.show();
    }

    private void goHome() {
        if (isNavigating || isFinishing() || isDestroyed()) {
            return;
        }

        isNavigating = true;
        startActivity(new Intent(this, EB_HomeActivity.class));
        finish();
    }

    private void rePlaceFragment(Fragment fragment) {
        if (fragment == null || isFinishing() || isDestroyed()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Once state is saved the swap is skipped entirely, so the commit below only runs while
        // state is not saved.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_section, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Below Q the back step is handled here directly; on Q and above, super routes through
        // the dispatcher to the callback registered in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            handleBackNavigation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving its activity.
        if (leaveDialog != null && leaveDialog.isShowing()) {
            leaveDialog.dismiss();
        }

        leaveDialog = null;

        super.onDestroy();
    }
}
