/*
 * Shows the age step of a profile form, keeping the NumberPicker value in the static selectedAge;
 * continue moves to EB_GenderFragment and close goes back to EB_NameFragment. Both routes go
 * through rePlaceFragment, which sets EB_AppController.backCount (0 for name, 2 for gender) and
 * then swaps the fragment in R.id.fragment_section. isNavigating lets only the first navigation
 * through, so double taps do not stack transactions.
 */
package com.norsavex.livechatvideo.activity.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.shawnlin.numberpicker.NumberPicker;

public class EB_AgeFragment extends Fragment {

    private Activity activity;
    private boolean isNavigating = false;
    public static NumberPicker numberPicker;
    /**
     * Static so EB_GenderFragment can read it after this fragment is replaced; it is 18 until init
     * reads the picker.
     */
    public static int selectedAge = 18;

    public EB_AgeFragment() {
    }

    public EB_AgeFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull Activity act) {
        super.onAttach(act);
        // Replaces any activity passed to the constructor, and is the only source for instances
        // made with the no-arg constructor.
        activity = act;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_age, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View view) {
        if (view == null) {
            return;
        }

        numberPicker = view.findViewById(R.id.number_picker);
        if (numberPicker != null) {
            // The picker's starting value is read at once, so selectedAge is set even if continue
            // is never tapped.
            selectedAge = numberPicker.getValue();
        }

        ImageView closeIcon = view.findViewById(R.id.closeIcon);
        RelativeLayout continueButton = view.findViewById(R.id.aContinue);

        // backCount 1 marks the age step as on screen.
        EB_AppController.backCount = 1;

        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> rePlaceFragment(new EB_NameFragment(getSafeActivity())));
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(v -> {
                Activity safeActivity = getSafeActivity();

                if (isNavigating || safeActivity == null) {
                    return;
                }

                if (numberPicker != null) {
                    selectedAge = numberPicker.getValue();
                }

                v.startAnimation(AnimationUtils.loadAnimation(safeActivity, R.anim.viewpush));
                rePlaceFragment(new EB_GenderFragment(safeActivity));
            });
        }
    }

    private void rePlaceFragment(Fragment fragment) {
        Activity safeActivity = getSafeActivity();

        if (fragment == null || safeActivity == null || isNavigating) {
            return;
        }

        if (!(safeActivity instanceof FragmentActivity)) {
            return;
        }

        FragmentManager fragmentManager =
                ((FragmentActivity) safeActivity).getSupportFragmentManager();

        // Once state is saved, navigation is dropped, so commitAllowingStateLoss below only runs
        // before onSaveInstanceState.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // Set before the commit and never reset, so one instance navigates at most once.
        isNavigating = true;

        if (fragment instanceof EB_NameFragment) {
            EB_AppController.backCount = 0;
        } else if (fragment instanceof EB_GenderFragment) {
            EB_AppController.backCount = 2;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_section, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private Activity getSafeActivity() {
        // The stored activity is preferred over getActivity, and a finishing activity counts as
        // none.
        Activity act = activity != null ? activity : getActivity();

        if (act == null || act.isFinishing()) {
            return null;
        }

        return act;
    }
}
