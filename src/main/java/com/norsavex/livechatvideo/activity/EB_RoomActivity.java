/*
 * Offers two entries: a video call that opens EB_BetweenActivity and a stranger chat that opens
 * EB_StrangerActivity. The two entries slide in from opposite sides when the screen starts. A
 * banner is requested from EBAdManager when either container exists in the layout. isNavigating
 * lets only one tap through until onResume clears it, and both back paths return to
 * EB_MoreShowActivity.
 */
package com.norsavex.livechatvideo.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;

public class EB_RoomActivity extends AppCompatActivity {

    /**
     * Either container may be absent from the layout; both are handed to the ad manager, even if
     * one is null.
     */
    private LinearLayout fbBannerContainer;
    private RelativeLayout unityBannerContainer;

    public ObjectAnimator videoCallAnimator, chatAnimator;
    public LinearLayout videoCall, chat;

    private boolean isNavigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_room);

        fbBannerContainer = findViewById(R.id.fb_banner_container);
        unityBannerContainer = findViewById(R.id.bannerAd);

        // The banner is skipped only when both containers are missing.
        if (fbBannerContainer != null || unityBannerContainer != null) {
            EBAdManager.get().showBanner(this, fbBannerContainer, unityBannerContainer);
        }

        videoCall = findViewById(R.id.videoCall);
        chat = findViewById(R.id.strangerCall);

        startEntryAnimation();

        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> goBack());
        }

        clickMethod();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    private void startEntryAnimation() {
        if (videoCall != null) {
            // Starts 300 px right of its laid-out position and settles at 0 over 900 ms; chat
            // below mirrors this from the left, so the two cards slide toward each other.
            videoCallAnimator = ObjectAnimator.ofFloat(videoCall, "translationX", 300f, 0f);
            videoCallAnimator.setDuration(900);
            videoCallAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            videoCallAnimator.start();
        }

        if (chat != null) {
            chatAnimator = ObjectAnimator.ofFloat(chat, "translationX", -300f, 0f);
            chatAnimator.setDuration(900);
            chatAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            chatAnimator.start();
        }
    }

    public void clickMethod() {
        if (videoCall != null) {
            videoCall.setOnClickListener(view -> {
                if (isNavigating) return;

                isNavigating = true;
                view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));
                startActivity(new Intent(this, EB_BetweenActivity.class));
                finish();
            });
        }

        if (chat != null) {
            chat.setOnClickListener(view -> {
                if (isNavigating) return;

                isNavigating = true;
                view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));

                Intent intent = new Intent(this, EB_StrangerActivity.class);
                // value 1 makes EB_StrangerActivity return to this screen on back instead of
                // EB_MoreShowActivity.
                intent.putExtra("value", 1);
                startActivity(intent);
                finish();
            });
        }
    }

    private void goBack() {
        // Skips when already finishing, so a back press right after an icon tap does not start
        // EB_MoreShowActivity twice.
        if (isFinishing() || isDestroyed()) return;

        startActivity(new Intent(this, EB_MoreShowActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isNavigating = false;
    }
}
