/*
 * Shows a menu of four tiles that each lead to another screen, and a shared isNavigating flag
 * makes sure each tap is acted on only once. The two call tiles first ask for camera and
 * microphone through Dexter, and they reach openWithInterstitialPolicy only after both are
 * granted. The two live-girl tiles go straight to openWithInterstitialPolicy. That method bumps a
 * click counter kept in shared preferences and, on every second tap, hands the navigation to
 * EBAdManager's interstitial as a callback; otherwise it runs the navigation at once.
 * runNavigationAction drops the step if the activity is already finishing, and onResume clears the
 * flag and preloads the next ad.
 */
package com.norsavex.livechatvideo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class EB_MoreShowActivity extends AppCompatActivity {

    private static final String TAG = "EB_MoreShowActivity";

    /**
     * Set on the first tap of any tile and checked by all four. Double taps, or a second tile
     * tapped while a permission check or ad is pending, are ignored. It is cleared on denied
     * permissions, on "Not Now" and in onResume.
     */
    private boolean isNavigating = false;

    private static final String PREF_NAME = "eb_ads";
    private static final String PREF_MORE_CLICK_COUNT = "more_show_click_count";
    /**
     * A tap shows an interstitial when its persisted count is a multiple of this value; with 2
     * that is the 2nd, 4th, 6th tap and so on.
     */
    private static final int INTERSTITIAL_AD_CLICK_INTERVAL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_show);

        // Preloading in onCreate lets the ad load before the first tap that may need it.
        EBAdManager.get().preloadInterstitial(this);

        init();
    }

    private void init() {
        ImageView ivBack = findViewById(R.id.ivBack);
        LinearLayout videoCall = findViewById(R.id.videoCall);
        LinearLayout randomCall = findViewById(R.id.randomCall);
        LinearLayout liveGirlCall = findViewById(R.id.liveGirlCall);
        LinearLayout liveGirlChat = findViewById(R.id.liveGirlChat);

        if (ivBack != null) {
            ivBack.setOnClickListener(v -> goBackHome());
        }

        if (videoCall != null) {
            videoCall.setOnClickListener(v -> {
                if (isNavigating) return;
                isNavigating = true;
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));

                // The permission check runs before the ad policy, so a denied request neither
                // shows an ad nor bumps the click counter.
                checkPermissionsThenOpen(() ->
                        openWithInterstitialPolicy(() -> {
                            startActivity(new Intent(this, EB_RoomActivity.class));
                            finish();
                        })
                );
            });
        }

        if (randomCall != null) {
            randomCall.setOnClickListener(v -> {
                if (isNavigating) return;
                isNavigating = true;
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));

                checkPermissionsThenOpen(() ->
                        openWithInterstitialPolicy(() -> {
                            Intent intent = new Intent(this, EB_StrangerActivity.class);
                            // value 0 tells EB_StrangerActivity to come back here on back;
                            // EB_RoomActivity sends 1.
                            intent.putExtra("value", 0);
                            startActivity(intent);
                            finish();
                        })
                );
            });
        }

        if (liveGirlCall != null) {
            liveGirlCall.setOnClickListener(v -> {
                if (isNavigating) return;
                isNavigating = true;
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));

                openWithInterstitialPolicy(() -> {
                    startActivity(new Intent(this, EB_GirlsCallActivity.class));
                    finish();
                });
            });
        }

        if (liveGirlChat != null) {
            liveGirlChat.setOnClickListener(v -> {
                if (isNavigating) return;
                isNavigating = true;
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));

                openWithInterstitialPolicy(() -> {
                    startActivity(new Intent(this, EB_FindUserActivity.class));
                    finish();
                });
            });
        }

        // Back, like the back icon, starts EB_HomeActivity explicitly and finishes instead of
        // popping the stack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackHome();
            }
        });
    }

    private void goBackHome() {
        // Skips starting a new screen from an activity already finishing, so back pressed right
        // after a tile navigated does not open a second screen.
        if (isFinishing() || isDestroyed()) return;

        startActivity(new Intent(this, EB_HomeActivity.class));
        finish();
    }

    private void checkPermissionsThenOpen(Runnable action) {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                )
                .withListener(permissionListener(action))
                .check();
    }

    private MultiplePermissionsListener permissionListener(Runnable action) {
        return new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report != null && report.areAllPermissionsGranted()) {
                    Log.i(TAG, "Permissions granted");

                    if (action != null) {
                        action.run();
                    }
                } else {
                    // Any outcome other than all granted, including a null report, clears the
                    // guard so the tiles respond again, then offers the settings dialog.
                    isNavigating = false;
                    openSettings();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(
                    List<PermissionRequest> permissions,
                    PermissionToken token
            ) {
                // Continues straight to the system prompt without showing a rationale of its own.
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        };
    }

    public void openSettings() {
        if (isFinishing() || isDestroyed()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");
        builder.setMessage("Please enable Camera and Microphone permissions to use video call features.");
        // Not cancelable, so the user must pick a button. Only "Not Now" clears isNavigating here;
        // the settings path relies on onResume clearing it when the user returns.
        builder.setCancelable(false);

        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNavigating = false;
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openWithInterstitialPolicy(Runnable action) {
        int clickCount = getNextInterstitialClickCount();

        // Example: a stored count of 3 becomes 4, and 4 % 2 == 0, so the ad manager is called with
        // the navigation as its callback. The next tap gives 5 and navigates directly.
        if (clickCount % INTERSTITIAL_AD_CLICK_INTERVAL == 0) {
            EBAdManager.get().showInterstitial(
                    this,
                    () -> runNavigationAction(action)
            );
        } else {
            runNavigationAction(action);
        }
    }

    private int getNextInterstitialClickCount() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // The counter is shared by all four tiles and survives restarts. A missing key starts at
        // 0, so the first tap yields 1 and skips the ad. apply writes asynchronously, but the
        // value returned is already incremented.
        int clickCount = prefs.getInt(PREF_MORE_CLICK_COUNT, 0) + 1;

        prefs.edit()
                .putInt(PREF_MORE_CLICK_COUNT, clickCount)
                .apply();

        return clickCount;
    }

    private void runNavigationAction(Runnable action) {
        // The ad callback may arrive after the activity has started finishing; the action is then
        // dropped rather than starting another screen.
        if (isFinishing() || isDestroyed()) return;

        if (action != null) {
            action.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the guard re-enables the tiles when the user comes back, for instance from the
        // app settings screen.
        isNavigating = false;

        EBAdManager.get().preloadInterstitial(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
