/*
 * Collects the user's name during profile setup and moves on either to the age step or back to the
 * home screen. onCreateView inflates the layout, and init wires the continue and close buttons.
 * Continue stores the trimmed name in EB_AppController.userName and swaps EB_AgeFragment into
 * R.id.fragment_section. Close opens a leave dialog whose Leave button starts EB_HomeActivity and
 * finishes the host. Every action first resolves a usable activity through getSafeActivity and
 * checks the shared isNavigating flag, so at most one navigation runs per fragment instance.
 */
package com.norsavex.livechatvideo.activity.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.activity.EB_HomeActivity;

public class EB_NameFragment extends Fragment {

    private Activity activity;
    private AlertDialog leaveDialog;
    /**
     * Set when a navigation starts and never cleared, so taps after a replace or a leave do
     * nothing.
     */
    private boolean isNavigating = false;

    public EB_NameFragment() {
    }

    /**
     * Stores the activity so that getSafeActivity works before attach; onAttach later overwrites
     * it.
     */
    public EB_NameFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        if (view == null) return;

        EditText userName = view.findViewById(R.id.userName);
        RelativeLayout btnContinue = view.findViewById(R.id.Continue);
        ImageView backbutton = view.findViewById(R.id.closeIcon);

        if (userName != null) {
            userName.requestFocus();
        }

        // Resets the shared back counter on entering this step; rePlaceFragment sets it to 1 when
        // moving to the age step.
        EB_AppController.backCount = 0;

        if (backbutton != null) {
            backbutton.setOnClickListener(v -> showLeaveDialog());
        }

        if (btnContinue != null) {
            btnContinue.setOnClickListener(v -> {

                Activity safeActivity = getSafeActivity();

                // The flag is checked first, so once navigation has begun, taps return without
                // playing the animation.
                if (isNavigating || safeActivity == null || userName == null) return;

                v.startAnimation(AnimationUtils.loadAnimation(safeActivity, R.anim.viewpush));

                // Trimming makes input that is only spaces count as empty, so it triggers the
                // toast.
                String enteredName = userName.getText().toString().trim();

                if (TextUtils.isEmpty(enteredName)) {
                    userName.requestFocus();
                    Toast.makeText(safeActivity, "Please Enter Your Name", Toast.LENGTH_SHORT).show();
                    return;
                }

                EB_AppController.userName = enteredName;

                rePlaceFragment(new EB_AgeFragment(safeActivity));
            });
        }
    }

    private void showLeaveDialog() {

        Activity safeActivity = getSafeActivity();

        if (safeActivity == null || isNavigating) return;

        // Repeated close taps reuse the dialog already on screen instead of stacking a second one.
        if (leaveDialog != null && leaveDialog.isShowing()) return;

        leaveDialog = new AlertDialog.Builder(safeActivity)
                .setTitle("Leave profile setup?")
                .setMessage("Your profile is not complete yet. Do you want to continue setup or leave?")
                .setCancelable(true)
                .setPositiveButton("Continue", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("Leave", (dialog, which) -> {
                    dialog.dismiss();
                    goBackHome();
                })
                .create();

        leaveDialog.show();
    }

    private void goBackHome() {

        Activity safeActivity = getSafeActivity();
        if (isNavigating || safeActivity == null) return;

        // Set before startActivity, so a second Leave tap while the activity is finishing is
        // ignored.
        isNavigating = true;

        startActivity(
                new Intent(safeActivity, EB_HomeActivity.class)
        );

        safeActivity.finish();
    }

    private void rePlaceFragment(Fragment fragment) {

        Activity safeActivity = getSafeActivity();

        if (fragment == null || safeActivity == null || isNavigating) return;

        if (safeActivity instanceof FragmentActivity) {

            FragmentManager fragmentManager =
                    ((FragmentActivity) safeActivity).getSupportFragmentManager();

            // Returns before isNavigating is set, so the user can tap Continue again once the
            // state is no longer saved.
            if (fragmentManager.isStateSaved()) return;

            isNavigating = true;
            EB_AppController.backCount = 1;

            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.fragment_section, fragment);

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private Activity getSafeActivity() {

        // Prefers the stored activity over getActivity; a missing or finishing activity yields
        // null, and every caller then does nothing.
        Activity safeActivity = activity != null ? activity : getActivity();

        if (safeActivity == null || safeActivity.isFinishing()) {
            return null;
        }

        return safeActivity;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog with the view so that it is not left attached to a destroyed view.
        if (leaveDialog != null && leaveDialog.isShowing()) {
            leaveDialog.dismiss();
        }
        leaveDialog = null;
        super.onDestroyView();
    }
}
