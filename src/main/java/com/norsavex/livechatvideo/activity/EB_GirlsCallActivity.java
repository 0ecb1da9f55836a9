/*
 * Shows a swipeable pager of video cards loaded from a JSON array and opens the chosen video in
 * the stream screen, with a rewarded ad before every second counted open. onCreate starts the
 * banner and rewarded preload, sends the request, and hides the loading animation after four
 * seconds. The response listener refills the shared model list and attaches a fresh adapter. The
 * adapter's isOpening flag ignores further card taps until a blank video resets it or onResume
 * calls resetOpening. The back arrow and the back press both go through goBack, which replaces
 * this screen with the more-shows screen.
 */
package com.norsavex.livechatvideo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.model.EB_SliderModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EB_GirlsCallActivity extends AppCompatActivity {

    private static final String TAG = "EB_GirlsCallActivity";
    private static final String GIRLS_CALL_URL =
            "https://data.example/json/livevideochat/live_girls_call.json";

    /**
     * The adapter holds this same list by reference, so clearing and refilling it in onResponse
     * changes the adapter's data. A new adapter is still attached after each refill.
     */
    private final ArrayList<EB_SliderModel> EBSliderModels = new ArrayList<>();
    private ViewPager2 viewPager2;
    private SliderAdapter sliderAdapter;
    private ProgressDialog progressDialog;
    private LottieAnimationView lottieAnimationView;
    private LinearLayout fbBannerContainer;
    private RelativeLayout unityBannerContainer;

    /**
     * Bound to the main looper so the delayed hide runs on the UI thread. onDestroy removes its
     * pending callbacks so the hide never reaches a destroyed screen.
     */
    private final Handler loadingHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Stops the back arrow and a back press from each starting the next screen and finishing
     * twice. onResume sets it back to false, so a screen the user returns to can be left again.
     */
    private boolean isLeaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_girls_call);

        progressDialog = new ProgressDialog(EB_GirlsCallActivity.this);

        EBAdManager.get().preloadRewarded(this);

        fbBannerContainer = findViewById(R.id.fb_banner_container);
        unityBannerContainer = findViewById(R.id.bannerAd);

        // The banner is requested when at least one container was found. A missing container is
        // passed on as null.
        if (fbBannerContainer != null || unityBannerContainer != null) {
            EBAdManager.get().showBanner(
                    this,
                    fbBannerContainer,
                    unityBannerContainer
            );
        }

        viewPager2 = findViewById(R.id.cards);
        lottieAnimationView = findViewById(R.id.loadingAnimation);

        ImageView back = findViewById(R.id.back);

        if (back != null) {
            back.setOnClickListener(v -> goBack());
        }

        serverRequest();

        // Hides the loading animation 4000 ms after creation, whether or not the request has
        // answered. The empty-result path in onResponse hides it sooner.
        loadingHandler.postDelayed(() -> {
            if (!isFinishing()) {
                if (lottieAnimationView != null) {
                    lottieAnimationView.setVisibility(View.INVISIBLE);
                }
            }
        }, 4000);

        // Routes the system back press to goBack, so back opens the more-shows screen instead of
        // just finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    private void goBack() {
        if (isLeaving) return;

        isLeaving = true;

        Intent intent = new Intent(
                EB_GirlsCallActivity.this,
                EB_MoreShowActivity.class
        );

        startActivity(intent);
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog, then queues a Volley array request on the app
     * controller's shared queue. Both listeners dismiss the dialog before anything else.
     */
    private void serverRequest() {
        if (progressDialog != null) {
            progressDialog.setMessage("Loading..");
            progressDialog.setCancelable(false);

            if (!isFinishing()) {
                try {
                    // Showing can throw if the window can no longer host a dialog. Loading then
                    // goes on without the dialog.
                    progressDialog.show();
                } catch (Exception ignored) {
                }
            }
        }

        JsonArrayRequest arrReq = new JsonArrayRequest(
                GIRLS_CALL_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Dismissed before the liveness check, so the dialog is closed even when
                        // the result is dropped.
                        dismissProgress();

                        if (isFinishing() || isDestroyed()) return;

                        // Clearing first stops a second response from duplicating cards.
                        EBSliderModels.clear();

                        if (response != null) {
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    // optJSONObject gives null for an element that is not an
                                    // object, and that element is skipped. optString with a ""
                                    // default turns a missing key into an empty string. For
                                    // example, {"name":"A"} becomes a card with name "A" and an
                                    // empty image and video.
                                    JSONObject obj = response.optJSONObject(i);
                                    if (obj == null) continue;

                                    EB_SliderModel slider = new EB_SliderModel();
                                    slider.setName(obj.optString("name", ""));
                                    slider.setImage(obj.optString("image", ""));
                                    slider.setVideo(obj.optString("video", ""));

                                    EBSliderModels.add(slider);

                                } catch (Exception e) {
                                    Log.e(TAG, "JSON parse error", e);
                                }
                            }
                        }

                        // Without a pager the list is still filled, but nothing is shown.
                        if (viewPager2 == null) {
                            return;
                        }

                        sliderAdapter = new SliderAdapter(
                                EB_GirlsCallActivity.this,
                                EBSliderModels
                        );

                        viewPager2.setAdapter(sliderAdapter);

                        // An empty result shows a toast and hides the animation at once instead of
                        // waiting for the four-second hide.
                        if (EBSliderModels.isEmpty()) {
                            Toast.makeText(
                                    EB_GirlsCallActivity.this,
                                    "No videos available",
                                    Toast.LENGTH_SHORT
                            ).show();

                            if (lottieAnimationView != null) {
                                lottieAnimationView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();

                        Log.e(TAG, "Girls call server error", error);

                        // The error is logged even after the screen has closed. The toast appears
                        // only while the screen is alive.
                        if (isFinishing() || isDestroyed()) return;

                        Toast.makeText(
                                EB_GirlsCallActivity.this,
                                "Unable to load videos",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );

        EB_AppController.getInstance().addToRequestQueue(arrReq);
    }

    /**
     * Acts only while the dialog is showing and swallows exceptions from dismissing, so the
     * listeners and onDestroy can each call it.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the leave guard so that a later back press or back-arrow tap works again.
        isLeaving = false;

        EBAdManager.get().preloadRewarded(this);

        if (sliderAdapter != null) {
            // Clears the adapter's tap guard so cards respond again when the user comes back to
            // this screen.
            sliderAdapter.resetOpening();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending four-second hide before the views go away.
        loadingHandler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Binds each model to a card and handles the tap: it counts the tap, decides whether a
     * rewarded ad comes first, then opens the stream screen.
     */
    private static class SliderAdapter
            extends RecyclerView.Adapter<SliderAdapter.Holder> {

        private static final String PREF_NAME = "eb_ads";
        /**
         * The count is kept in shared preferences, so it carries over from one launch to the next.
         * The "eb_ads" file also holds the home screen's start counter under a different key.
         */
        private static final String PREF_GIRLS_VIDEO_COUNT = "girls_video_open_count";

        // Show rewarded ad every 2nd click
        private static final int REWARDED_AD_CLICK_INTERVAL = 2;

        private final Activity activity;
        private final ArrayList<EB_SliderModel> EBSliderModels;

        /**
         * Set on the first accepted tap so that later taps are ignored. It is cleared by a blank
         * video or by resetOpening.
         */
        private boolean isOpening = false;

        public SliderAdapter(
                Activity activity,
                ArrayList<EB_SliderModel> EBSliderModels
        ) {
            this.activity = activity;
            this.EBSliderModels = EBSliderModels;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType
        ) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.slide_item, parent, false);

            return new Holder(view);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(
                @NonNull Holder holder,
                int position
        ) {
            final EB_SliderModel model = EBSliderModels.get(position);

            if (holder.helloText != null) {
                holder.helloText.setVisibility(View.GONE);
            }

            if (holder.album_image != null) {
                // Loads the image URL as a bitmap. frame takes microseconds, so for a video URL
                // the frame at one second is drawn. The profile drawable is shown while loading
                // and on failure.
                Glide.with(holder.album_image.getContext())
                        .asBitmap()
                        .load(model.getImage())
                        .frame(1000000L)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(holder.album_image);
            }

            if (holder.cardview != null) {
                holder.cardview.setOnClickListener(v -> {
                    if (isOpening) return;
                    // A tap that arrives while the activity is closing is ignored before the guard
                    // is set, so the guard is not left stuck.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                    isOpening = true;

                    SharedPreferences prefs =
                            activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

                    // The stored count is read, incremented, and written back before deciding. A
                    // first tap gives 0+1=1, so there is no ad. With 3 stored, the tap gives 4,
                    // and 4 % 2 == 0, so the rewarded ad is shown.
                    int clickCount = prefs.getInt(PREF_GIRLS_VIDEO_COUNT, 0) + 1;
                    prefs.edit()
                            .putInt(PREF_GIRLS_VIDEO_COUNT, clickCount)
                            .apply();

                    boolean shouldShowRewarded =
                            clickCount % REWARDED_AD_CLICK_INTERVAL == 0;

                    if (shouldShowRewarded) {
                        // openVideoStream is handed to the ad manager as the callback to run for
                        // this model.
                        EBAdManager.get().showRewarded(
                                activity,
                                () -> openVideoStream(model)
                        );
                    } else {
                        // On taps without an ad, a rewarded ad is preloaded for the next
                        // even-numbered tap.
                        EBAdManager.get().preloadRewarded(activity);
                        openVideoStream(model);
                    }
                });
            }
        }

        /**
         * Rechecks the activity because this can run as the ad callback, after the tap has passed.
         * A null model also returns without opening anything.
         */
        private void openVideoStream(EB_SliderModel model) {
            if (activity == null
                    || activity.isFinishing()
                    || activity.isDestroyed()
                    || model == null) {
                return;
            }

            String videoUrl = model.getVideo();

            // A blank or whitespace-only video URL shows a toast and clears isOpening, so another
            // card can be tapped.
            if (videoUrl == null || videoUrl.trim().isEmpty()) {
                Toast.makeText(
                        activity,
                        "Video not available",
                        Toast.LENGTH_SHORT
                ).show();

                isOpening = false;
                return;
            }

            Intent intent = new Intent(
                    activity,
                    EB_VideoStreamActivity.class
            );

            // The stream screen receives the image and video URLs under the keys "image" and
            // "video".
            intent.putExtra("image", model.getImage());
            intent.putExtra("video", videoUrl);

            activity.startActivity(intent);
            // This screen finishes, so back from the stream screen does not return here. isOpening
            // stays set because this activity is ending.
            activity.finish();
        }

        @Override
        public int getItemCount() {
            if (EBSliderModels == null) {
                return 0;
            }

            return EBSliderModels.size();
        }

        private void resetOpening() {
            isOpening = false;
        }

        /**
         * Any of these views is null when the inflated layout lacks its id. onBindViewHolder
         * checks each one before use.
         */
        private static class Holder extends RecyclerView.ViewHolder {
            TextView helloText;
            ImageView album_image;
            CardView cardview;

            public Holder(@NonNull View itemView) {
                super(itemView);

                helloText = itemView.findViewById(R.id.helloText);
                album_image = itemView.findViewById(R.id.card_image);
                cardview = itemView.findViewById(R.id.cardview);
            }
        }
    }
}
