/*
 * Plays a looping video from the intent's "video" extra beside a chat list, and sends the user to
 * EB_GirlsCallActivity when the video is missing or fails, on back, on end call, or after any
 * report option. onCreate stops early if setupVideo fails, so the chat, the click handlers and the
 * back callback are only installed once a video URI is set. The data list is shared by the
 * adapter, the send button and the auto-scroll runnable, all on the main thread. goBackToGirlsCall
 * is guarded by isLeaving, so exit paths that fire together start the next screen only once.
 */
package com.norsavex.livechatvideo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norsavex.livechatvideo.Adapters.RecyclerViewAdapter;
import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.model.EB_Data;

import java.util.ArrayList;
import java.util.List;

public class EB_VideoStreamActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerViewAdapter recyclerViewAdapter;
    private ImageView endCall, send, imgprofile, block;
    private TextView tvGirlName;
    private EditText editText;
    private VideoView videoView;

    /**
     * Backing list handed to the adapter in setupChat; every change here must be followed by a
     * notify call on recyclerViewAdapter.
     */
    private final List<EB_Data> data = new ArrayList<>();
    /**
     * Main-looper handler for the auto-scroll loop; onDestroy removes all of its callbacks so the
     * runnable stops re-posting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable autoScrollRunnable;

    private String videoUrl;
    /**
     * Set by goBackToGirlsCall; it blocks repeat navigation and keeps onResume from restarting
     * playback on a screen that is leaving.
     */
    private boolean isLeaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_stream);

        initViews();
        setupIntentData();

        // A false result means setupVideo has already called goBackToGirlsCall, so the rest of
        // setup is skipped for a finishing screen.
        if (!setupVideo()) {
            return;
        }

        setupChat();
        setupClicks();

        // Back takes the same exit as the end-call button, opening EB_GirlsCallActivity instead of
        // only finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackToGirlsCall();
            }
        });
    }

    private void initViews() {
        editText = findViewById(R.id.etComment);
        send = findViewById(R.id.send);
        imgprofile = findViewById(R.id.imgprofile);
        tvGirlName = findViewById(R.id.tvGirlName);
        videoView = findViewById(R.id.videoView);
        endCall = findViewById(R.id.endCall);
        block = findViewById(R.id.block);
        recyclerView = findViewById(R.id.recyclerview);
    }

    private void setupIntentData() {
        String imageUrl = null;

        Intent intent = getIntent();
        if (intent != null) {
            imageUrl = intent.getStringExtra("image");
        }

        // cleanUrl turns a null or blank extra into null, which setupVideo treats as no video.
        videoUrl = cleanUrl(intent != null ? intent.getStringExtra("video") : null);

        if (tvGirlName != null) {
            tvGirlName.setText("Live Now");
        }

        if (imgprofile != null && imageUrl != null && !imageUrl.trim().isEmpty()) {
            // With asBitmap, frame(1000000L) asks Glide for the frame at one second (the value is
            // in microseconds) when the image URL points to a video; ic_profile shows while
            // loading and on error.
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl.trim())
                    .frame(1000000L)
                    .placeholder(R.drawable.ic_profile)
                    .error(R.drawable.ic_profile)
                    .into(imgprofile);
        }
    }

    private boolean setupVideo() {
        // A missing VideoView or URL ends the screen with a toast instead of showing an empty
        // player.
        if (videoView == null || videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "Video not available", Toast.LENGTH_SHORT).show();
            goBackToGirlsCall();
            return false;
        }

        // Parsing and setting the URI are wrapped, so a throw here takes the same exit as a
        // missing URL.
        try {
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this, "Video not available", Toast.LENGTH_SHORT).show();
            goBackToGirlsCall();
            return false;
        }

        // Playback starts only once the player is prepared, and looping is set on the MediaPlayer
        // so the clip repeats.
        videoView.setOnPreparedListener(mp -> {
            try {
                mp.setLooping(true);
                videoView.start();
            } catch (Exception ignored) {
            }
        });

        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog on top of the toast.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(EB_VideoStreamActivity.this, "Unable to play video", Toast.LENGTH_SHORT).show();
            goBackToGirlsCall();
            return true;
        });

        // Playback also restarts on completion, but only while the activity is neither finishing
        // nor destroyed.
        videoView.setOnCompletionListener(mp -> {
            try {
                if (!isFinishing() && !isDestroyed() && videoView != null) {
                    videoView.start();
                }
            } catch (Exception ignored) {
            }
        });

        return true;
    }

    /**
     * Only trims and encodes spaces: " a b.mp4 " becomes "a%20b.mp4", and other characters pass
     * through unchanged.
     */
    private String cleanUrl(String url) {
        if (url == null) {
            return null;
        }

        String cleanUrl = url.trim();
        if (cleanUrl.isEmpty()) {
            return null;
        }

        return cleanUrl.replace(" ", "%20");
    }

    private void setupChat() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this same list object, so items that the send handler adds show up
        // after notifyItemInserted.
        recyclerViewAdapter = new RecyclerViewAdapter(this, data);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
        );

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recyclerViewAdapter);

        // The list is filled after the adapter is attached, so notifyDataSetChanged is needed
        // before auto-scroll begins.
        prepareDemoMessages();
        recyclerViewAdapter.notifyDataSetChanged();
        startAutoScroll();
    }

    private void setupClicks() {
        if (send != null) {
            send.setOnClickListener(v -> {
                if (editText == null || recyclerViewAdapter == null || recyclerView == null) {
                    return;
                }

                // Whitespace-only input trims to empty and adds nothing.
                String message = editText.getText().toString().trim();

                if (!message.isEmpty()) {
                    EB_Data eb_data = new EB_Data("You", message);

                    editText.setText("");
                    // The message is appended, so size-1 is both the insert index and the scroll
                    // target; after the nine seeded rows, the first sent message lands at index 9.
                    data.add(eb_data);
                    recyclerViewAdapter.notifyItemInserted(data.size() - 1);
                    recyclerView.smoothScrollToPosition(data.size() - 1);
                }
            });
        }

        if (endCall != null) {
            endCall.setOnClickListener(v -> goBackToGirlsCall());
        }

        if (block != null) {
            block.setOnClickListener(v -> reportDialog());
        }
    }

    private void prepareDemoMessages() {
        // Clearing first keeps a repeat call from duplicating the nine fixed entries.
        data.clear();

        data.add(new EB_Data("Emily", "Hi everyone"));
        data.add(new EB_Data("Sophia", "Where are you from?"));
        data.add(new EB_Data("Olivia", "Nice to meet you"));
        data.add(new EB_Data("Mia", "Anyone online?"));
        data.add(new EB_Data("Ava", "Let's chat"));
        data.add(new EB_Data("Charlotte", "Hello guys"));
        data.add(new EB_Data("Amelia", "How's your day?"));
        data.add(new EB_Data("Ella", "This is fun"));
        data.add(new EB_Data("Lily", "Say hi"));
    }

    // Keeps the chat scrolled to the latest message, re-posting itself while the activity is alive.
    private void startAutoScroll() {
        // Each run scrolls to the last item and schedules the next one 1600 ms later; if the list
        // is ever empty, it stops re-posting and does not resume on its own.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // The isFinishing check ends the loop once goBackToGirlsCall has run, even before
                // onDestroy clears the handler.
                if (isFinishing() || recyclerView == null || recyclerViewAdapter == null) {
                    return;
                }

                int count = recyclerViewAdapter.getItemCount();

                if (count > 0) {
                    recyclerView.smoothScrollToPosition(count - 1);
                    handler.postDelayed(this, 1600);
                }
            }
        };

        handler.postDelayed(autoScrollRunnable, 1600);
    }

    private void goBackToGirlsCall() {
        // This guard stops repeat calls, for example an error callback and an end-call tap landing
        // together, so only one EB_GirlsCallActivity is started.
        if (isLeaving || isFinishing() || isDestroyed()) {
            return;
        }

        isLeaving = true;

        // No intent flags are set, so a new instance is started and then this screen finishes.
        Intent intent = new Intent(this, EB_GirlsCallActivity.class);
        startActivity(intent);
        finish();
    }

    public void reportDialog() {
        // Playback pauses while the dialog is open. Closing it or back resumes, while every report
        // option leaves the screen instead.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.eb_report_dialog, null);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog are ignored, but back still cancels it, which fires the
        // resume listener.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(dialog -> {
            if (videoView != null) {
                videoView.start();
            }
        });

        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }

        if (alertDialog.getWindow() != null) {
            // The transparent window background lets the inflated layout set the dialog's visible
            // shape.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // dismiss does not fire the cancel listener, so this handler restarts playback itself.
        View closeDialog = view.findViewById(R.id.close_dialog);
        if (closeDialog != null) {
            closeDialog.setOnClickListener(view1 -> {
                alertDialog.dismiss();

                if (videoView != null) {
                    try {
                        videoView.start();
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // All seven options share one handler and differ only in the toast text.
        setReportClick(view, alertDialog, R.id.mmdl_tv_1, "User reported successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_2, "User blocked successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_3, "User reported successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_4, "User blocked successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_5, "User reported successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_6, "User reported successfully");
        setReportClick(view, alertDialog, R.id.mmdl_tv_7, "User blocked successfully");
    }

    private void setReportClick(View parentView, AlertDialog alertDialog, int viewId, String message) {
        View item = parentView.findViewById(viewId);

        if (item != null) {
            item.setOnClickListener(view -> handleReportAction(alertDialog, message));
        }
    }

    /**
     * Sets the shared EB_AppController.checkLive flag and leaves through goBackToGirlsCall;
     * playback stays paused because the screen is closing.
     */
    private void handleReportAction(AlertDialog alertDialog, String message) {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(EB_VideoStreamActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        EB_AppController.checkLive = true;
        goBackToGirlsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This pause pairs with the restart in onResume.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only when a video was set and the screen is not leaving.
        if (!isLeaving && !isFinishing() && !isDestroyed() && videoView != null && videoUrl != null && !videoUrl.isEmpty()) {
            try {
                videoView.start();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed first so the auto-scroll runnable cannot touch views after
        // destroy.
        handler.removeCallbacksAndMessages(null);

        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }
}
