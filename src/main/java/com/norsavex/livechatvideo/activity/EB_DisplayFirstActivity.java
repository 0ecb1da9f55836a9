/*
 * Plays a video clip, streamed from a URL built from EB_Config, full screen as a call-style
 * screen, with the device camera's preview in a small inset and on-screen controls above it.
 * onCreate builds the player, opens the front camera and wires the buttons. The player's READY
 * state labels the screen "Connected", starts a running mm:ss counter and arms a five-second
 * auto-hide of the controls. An ended clip, a playback error, the disconnect button, a back press
 * or any report choice moves on to EB_BetweenActivity. The camera is released in onPause and
 * reopened in onResume, and playback pauses and resumes in step with it.
 */
package com.norsavex.livechatvideo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.norsavex.livechatvideo.videochat.EB_VMI_Video;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class EB_DisplayFirstActivity extends AppCompatActivity {

    /**
     * One entry of names, picked at random in onCreate.
     */
    public String randomText;
    /**
     * Set by randomNumber to a value from 1 to 10000.
     */
    public int random_number;
    public String[] names;
    public String label;
    public Random randomGenerator;
    public Context context;
    public LinearLayout main_progress, Preview;
    public ImageView Block, Disconnect;
    /**
     * Player volume captured just before the speaker button mutes, so unmuting restores that level
     * rather than full volume.
     */
    public float savedVolume;
    public EB_VMI_Video eb_vmi_video;
    /**
     * Whole hours of the call counter, recomputed as minutes / 60 at each minute rollover.
     */
    public int hour;
    public EB_AppController appController;

    private ExoPlayer exoPlayer;
    private StyledPlayerView playerView;
    private TextView timerValue;
    private TextView userName;

    private ImageView unMute;
    private ImageView unVisible;
    private Boolean speakerOff = false;
    private Boolean unmuted = false;
    private ImageView Visible;
    private ImageView Speaker;
    private Camera camera;
    /**
     * Written only by the two find methods, and only when they find a match; switchCamera reads it
     * to decide which facing to look for next.
     */
    private boolean isFrontCamera = true;
    /**
     * Null whenever no counter is running; stopTimer cancels the timer and resets this field.
     */
    private Timer callTimer;
    /**
     * Counter state is never reset, so a restarted timer carries on from the last shown value.
     */
    private int seconds = 0;
    private int minutes = 0;
    /**
     * Tracks whether the controls were last shown or hidden, so a tap on the video toggles between
     * the two.
     */
    private boolean controlsVisible = true;
    /**
     * Set once by goBackToBetween so that later exit triggers in the same screen do nothing.
     */
    private boolean isLeaving = false;
    /**
     * True only if the clip was playing when onPause ran, so onResume does not restart a clip the
     * report dialog had paused.
     */
    private boolean pausedInBackground = false;
    private String mediaUrl;

    /**
     * Bound to the main looper, so hideControls always runs on the UI thread.
     */
    private final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the exact runnable that postDelayed
     * queued.
     */
    private final Runnable hideControlsRunnable = this::hideControls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_display);

        context = EB_DisplayFirstActivity.this;

        playerView = findViewById(R.id.video_view);
        Preview = findViewById(R.id.cPreview);
        main_progress = findViewById(R.id.main_progress);
        timerValue = findViewById(R.id.texttimer);
        userName = findViewById(R.id.textName);

        unMute = findViewById(R.id.unmute);
        Block = findViewById(R.id.block);
        Visible = findViewById(R.id.visible);
        unVisible = findViewById(R.id.unvisible);
        Disconnect = findViewById(R.id.disconect);
        Speaker = findViewById(R.id.speaker);

        appController = (EB_AppController) getApplicationContext();

        // Without either view the screen cannot work, so it leaves at once; the return stops the
        // setup below from using null views.
        if (playerView == null || Preview == null) {
            goBackToBetween();
            return;
        }

        // Each tap on the video flips the control overlay; showing it again restarts the auto-hide
        // countdown.
        playerView.setOnClickListener(v -> {
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
            }
        });

        names = new String[]{
                "Priya", "Ananya", "Riya", "Aditi", "Diya",
                "Meera", "Simran", "Kavya", "Naina", "Ishita",
                "Emma", "Sophia", "Olivia", "Ava", "Mia",
                "Zara", "Chloe", "Emily", "Layla", "Grace",
                "Sara", "Elena", "Amelia", "Hannah", "Victoria",
                "Anika", "Kiara", "Tanya", "Sanya", "Ritika"
        };

        randomGenerator = new Random();
        // nextInt(30) gives an index from 0 to 29, one per name in the array.
        int index = randomGenerator.nextInt(names.length);
        randomText = names[index];

        randomNumber();

        // The number is appended to the base URL, so a media_number of 3 gives the base followed
        // by "3.mp4".
        mediaUrl = EB_Config.mediaUrl + EB_Config.media_number + ".mp4";

        Log.i("52525", mediaUrl);

        startPlayer();

        // The camera is opened before EB_VMI_Video is built, so the view receives it; camera stays
        // null if opening failed.
        openFrontCameraSafely();

        // Sizes the inset before the camera view is added to it.
        previewLayoutParams();

        eb_vmi_video = new EB_VMI_Video(context, camera);

        if (Preview != null) {
            Preview.addView(eb_vmi_video);
        }

        ImageView swipe = findViewById(R.id.swipe);

        if (swipe != null) {
            swipe.setOnClickListener(v -> {
                // Switching needs a second camera; on a device with one camera the tap does
                // nothing.
                if (Camera.getNumberOfCameras() > 1) {
                    releaseCamera();
                    switchCamera();
                }
            });
        }

        try {
            // The preview starts only if a camera was opened; a failure is logged and the screen
            // keeps playing the clip.
            if (camera != null) {
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e("EB_DisplayFirst", "Preview start failed", e);
        }

        if (Visible != null) {
            Visible.setOnClickListener(v -> {
                try {
                    // Hiding removes the camera view from the inset rather than changing its
                    // visibility; the two icons swap so only one shows.
                    Preview.removeView(eb_vmi_video);
                    unVisible.setVisibility(View.VISIBLE);
                    Visible.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("EB_DisplayFirst", "Hide preview failed", e);
                }
            });
        }

        if (unVisible != null) {
            unVisible.setOnClickListener(v -> {
                try {
                    // addView throws if the view already has a parent, so it is re-added only
                    // after an earlier removal.
                    if (eb_vmi_video.getParent() == null) {
                        Preview.addView(eb_vmi_video);
                    }

                    Visible.setVisibility(View.VISIBLE);
                    unVisible.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("EB_DisplayFirst", "Show preview failed", e);
                }
            });
        }

        if (unMute != null) {
            unMute.setOnClickListener(v -> {
                // This handler flips only the unmuted flag and the icon.
                if (unmuted) {
                    unmuted = false;
                    unMute.setImageResource(R.drawable.ic_mute);
                } else {
                    unmuted = true;
                    unMute.setImageResource(R.drawable.ic_unmute);
                }
            });
        }

        if (Block != null) {
            Block.setOnClickListener(v -> reportDialog());
        }

        if (Disconnect != null) {
            Disconnect.setOnClickListener(v -> goBackToBetween());
        }

        if (Speaker != null) {
            Speaker.setOnClickListener(v -> {
                if (exoPlayer != null) {
                    try {
                        // Muting stores the current volume first; e.g. a volume of 0.8 becomes 0
                        // and returns to 0.8 on the next tap.
                        if (speakerOff) {
                            speakerOff = false;
                            exoPlayer.setVolume(savedVolume);

                            if (Speaker != null) {
                                Speaker.setImageResource(R.drawable.ic_speakeron);
                            }
                        } else {
                            savedVolume = exoPlayer.getVolume();
                            speakerOff = true;
                            exoPlayer.setVolume(0.0f);

                            if (Speaker != null) {
                                Speaker.setImageResource(R.drawable.ic_speakeroff);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("EB_DisplayFirst", "Speaker toggle failed", e);
                    }
                }
            });
        }

        // Back presses go through goBackToBetween, so leaving always opens EB_BetweenActivity and
        // stops the player first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackToBetween();
            }
        });
    }

    public void randomNumber() {
        random_number = 1;
        // nextInt(10000) yields 0 to 9999, so the +1 gives a range of 1 to 10000.
        random_number = new Random().nextInt(10000) + 1;
    }

    private void startTimer() {
        timerValue.setVisibility(View.VISIBLE);

        // Cancels any earlier timer, so repeated READY states never leave two timers ticking at
        // once.
        stopTimer();

        callTimer = new Timer();
        // The task runs on the Timer's thread and only posts to the UI thread, so the counters and
        // the text are only touched there. The delay of 0 makes the first tick show 00:01 at once.
        callTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rollover happens on the tick after 60 is reached: 00:59 becomes 00:60,
                        // and on the next tick minutes becomes 1, seconds becomes 0 and then 1,
                        // and 01:01 is shown.
                        if (seconds == 60) {
                            timerValue.setText(
                                    String.format("%02d", minutes)
                                            + ":" +
                                            String.format("%02d", seconds)
                            );

                            minutes += seconds / 60;
                            seconds = seconds % 60;
                            hour = minutes / 60;
                        }

                        seconds++;

                        timerValue.setText(
                                String.format("%02d", minutes)
                                        + ":" +
                                        String.format("%02d", seconds)
                        );

                        Log.d("SignallingClient", "Local Peer => ");
                    }
                });
            }
        }, 0, 1000);
    }

    private void previewLayoutParams() {
        if (Preview == null) {
            return;
        }

        ViewGroup.LayoutParams params = Preview.getLayoutParams();
        double screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Width is 30% of the screen and height is width / 2 * 3 in integer steps; a 1080 px
        // screen gives 324 by 486, and a width of 325 also gives 486.
        params.width = (int) (screenWidth * 0.3);
        params.height = params.width / 2 * 3;

        Preview.setLayoutParams(params);
    }

    /**
     * Returns the first front-facing camera's index or -1, and marks isFrontCamera true only when
     * one is found.
     */
    private int findFrontCameraIndex() {
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                isFrontCamera = true;
                return i;
            }
        }

        return -1;
    }

    /**
     * Mirror of findFrontCameraIndex for the back camera; a match sets isFrontCamera to false.
     */
    private int findBackCameraIndex() {
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                isFrontCamera = false;
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback that onPause stopped goes on.
        if (pausedInBackground) {
            pausedInBackground = false;
            playPlayer();
        }

        // onPause releases the camera, so this reopens it. It always reopens the front camera, and
        // the new camera is handed to the existing preview view.
        if (camera == null) {
            openFrontCameraSafely();

            if (eb_vmi_video != null && camera != null) {
                eb_vmi_video.setCamera(camera);
            }

            Log.d("nu", "camera reopened safely");
        } else {
            Log.d("nu", "camera already active");
        }
    }

    public void switchCamera() {
        try {
            int cameraIndex;

            // Looks for the facing opposite to the current one; if none exists, the user sees a
            // toast and no camera is opened here.
            if (isFrontCamera) {
                cameraIndex = findBackCameraIndex();
            } else {
                cameraIndex = findFrontCameraIndex();
            }

            if (cameraIndex < 0) {
                Toast.makeText(this, "Camera switch not available", Toast.LENGTH_SHORT).show();
                return;
            }

            // The old camera must be released before Camera.open, which fails while the device is
            // held.
            releaseCamera();

            camera = Camera.open(cameraIndex);
            // A rotation of 90 degrees shows the camera image upright in a portrait layout.
            camera.setDisplayOrientation(90);

            if (eb_vmi_video != null) {
                eb_vmi_video.setCamera(camera);
            }

            camera.startPreview();
        } catch (Exception e) {
            Log.e("EB_DisplayFirst", "Camera switch failed", e);
            Toast.makeText(this, "Camera switch failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void startPlayer() {
        // With no view to render into there is no playback, so the screen leaves instead.
        if (playerView == null) {
            goBackToBetween();
            return;
        }

        playerView.requestFocus();

        // The player is built on the main thread, so its listener callbacks arrive there too.
        exoPlayer = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(exoPlayer);

        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);

                // When the clip ends, the screen leaves. The first READY hides the progress view
                // and starts the auto-hide countdown.
                if (state == Player.STATE_ENDED) {
                    Log.i("20155", "STATE_ENDED");
                    goBackToBetween();
                } else if (state == Player.STATE_READY) {
                    if (userName != null) {
                        userName.setText("Connected");
                    }
                    startTimer();

                    if (main_progress != null) {
                        main_progress.setVisibility(View.GONE);
                    }

                    scheduleAutoHide();
                }
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                Toast.makeText(EB_DisplayFirstActivity.this, "User not found try again please", Toast.LENGTH_SHORT).show();
                goBackToBetween();
                Log.i("20155", "onPlayerError");
            }
        });

        // A blank URL is never handed to the player; the screen leaves instead.
        if (mediaUrl != null && !mediaUrl.trim().isEmpty()) {
            Log.i("201333", "random != null");

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mediaUrl));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
        } else {
            Log.i("201333", "random != null else");
            goBackToBetween();
        }
    }

    public void reportDialog() {
        // Playback is paused while the dialog is open. The close button or back resumes it, and
        // every other choice leaves the screen.
        pausePlayer();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.eb_report_dialog, null);

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        // Outside taps cannot close the dialog; the back key still cancels it, and the cancel
        // listener then resumes playback.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(dialog -> playPlayer());

        // The dialog is shown and wired only while the activity is alive, since showing a window
        // for a finishing activity can throw.
        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();

            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialogView.findViewById(R.id.close_dialog).setOnClickListener(v -> {
                alertDialog.dismiss();
                playPlayer();
            });

            // All seven options do the same steps, differing only in the toast text: dismiss, stop
            // playback, finish and open EB_BetweenActivity. These do not pass through
            // goBackToBetween, so isLeaving stays false.
            dialogView.findViewById(R.id.mmdl_tv_1).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User report successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_2).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User blocked successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_3).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User report successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_4).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User blocked successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_5).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User report successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_6).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User report successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });

            dialogView.findViewById(R.id.mmdl_tv_7).setOnClickListener(v -> {
                Toast.makeText(EB_DisplayFirstActivity.this, "User blocked successfully", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }

                finish();
                startActivity(new Intent(EB_DisplayFirstActivity.this, EB_BetweenActivity.class));
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here leaves camera null, and that null is what makes onResume open it again.
        releaseCamera();
        // The clip stops with the screen too, so it neither plays nor ends in the background.
        pausedInBackground = exoPlayer != null && exoPlayer.getPlayWhenReady();
        pausePlayer();
    }

    /**
     * Pausing uses playWhenReady, so the player keeps its position and buffer and playPlayer
     * resumes from the same spot.
     */
    private void pausePlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    private void playPlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Each step has its own try so that a failing stopPreview or callback reset still lets the
     * camera be released.
     */
    public void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            try {
                camera.setPreviewCallback(null);
            } catch (Exception ignored) {
            }

            try {
                camera.release();
            } catch (Exception ignored) {
            }

            // Clearing the field marks the camera as gone for onResume, switchCamera and the
            // preview start checks.
            camera = null;
        }
    }

    /**
     * Any failure is logged and leaves camera unchanged, so callers must check for null.
     */
    private void openFrontCameraSafely() {
        try {
            int cameraIndex = findFrontCameraIndex();

            if (cameraIndex >= 0) {
                camera = Camera.open(cameraIndex);
                camera.setDisplayOrientation(90);
            } else {
                Log.e("EB_DisplayFirst", "Front camera not found");
            }
        } catch (Exception e) {
            Log.e("EB_DisplayFirst", "Camera open failed", e);
        }
    }

    private void hideControls() {
        View topUserCard = findViewById(R.id.topUserCard);
        View liveBadge = findViewById(R.id.liveBadge);
        View bottomControlPanel = findViewById(R.id.bottomControlPanel);

        // If any overlay view is missing, nothing is hidden and controlsVisible keeps its value.
        if (topUserCard == null || liveBadge == null || bottomControlPanel == null) {
            return;
        }

        // Each view fades over 250 ms and only becomes GONE when the fade ends.
        topUserCard.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction(() -> topUserCard.setVisibility(View.GONE));

        liveBadge.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction(() -> liveBadge.setVisibility(View.GONE));

        bottomControlPanel.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction(() -> bottomControlPanel.setVisibility(View.GONE));

        controlsVisible = false;
    }

    /**
     * Unlike hiding, showing is instant: visibility and full alpha are set at once, then the
     * countdown is re-armed.
     */
    private void showControls() {
        View topUserCard = findViewById(R.id.topUserCard);
        View liveBadge = findViewById(R.id.liveBadge);
        View bottomControlPanel = findViewById(R.id.bottomControlPanel);

        if (topUserCard == null || liveBadge == null || bottomControlPanel == null) {
            return;
        }

        topUserCard.setVisibility(View.VISIBLE);
        liveBadge.setVisibility(View.VISIBLE);
        bottomControlPanel.setVisibility(View.VISIBLE);

        topUserCard.setAlpha(1f);
        liveBadge.setAlpha(1f);
        bottomControlPanel.setAlpha(1f);

        controlsVisible = true;

        scheduleAutoHide();
    }

    private void scheduleAutoHide() {
        // Removing first means repeated calls restart a single 5000 ms countdown instead of
        // queueing several hides.
        autoHideHandler.removeCallbacks(hideControlsRunnable);
        autoHideHandler.postDelayed(hideControlsRunnable, 5000);
    }

    private void goBackToBetween() {
        // Several triggers can fire close together, such as an error and a back press; the guard
        // makes sure only the first one opens the next screen.
        if (isLeaving || isFinishing() || isDestroyed()) {
            return;
        }

        isLeaving = true;

        // Stopping here silences the clip at once; releasing the player is left to onDestroy.
        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
        } catch (Exception ignored) {
        }

        startActivity(new Intent(this, EB_BetweenActivity.class));
        finish();
    }

    /**
     * Safe to call when no timer is running; afterwards startTimer can create a fresh one.
     */
    private void stopTimer() {
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (Exception ignored) {
        }

        // Drops any pending auto-hide so hideControls cannot run after the screen is destroyed.
        autoHideHandler.removeCallbacksAndMessages(null);
        stopTimer();
        releaseCamera();

        // Player, timer and camera are all released before the superclass teardown.
        super.onDestroy();
    }
}
