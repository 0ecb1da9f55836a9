/*
 * Displays the bundled privacy policy from assets in a WebView and requires the checkbox to be
 * ticked before continuing. Accepting calls setRunned on EB_AppController and moves on to
 * EB_AgeSelectActivity. Cancel closes every activity of the task, and back opens EB_HomeActivity.
 */
package com.norsavex.livechatvideo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.google.android.material.snackbar.Snackbar;

public class EB_PolicyActivity extends AppCompatActivity {

    private CheckBox checkBox;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_policy);

        checkBox = findViewById(R.id.checkBox);
        mWebView = findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is enabled for the local asset page, and the transparent background lets the
        // layout show behind it.
        mWebView.loadUrl("file:///android_asset/policy.html");

        findViewById(R.id.bt_accept).setOnClickListener(v -> {
            Animation myAnim = AnimationUtils.loadAnimation(EB_PolicyActivity.this, R.anim.viewpush);
            v.startAnimation(myAnim);

            // With the box unticked only a snackbar appears and the user stays on this screen.
            if (!checkBox.isChecked()) {
                Snackbar.make(v, getString(R.string.error_message_privacy), Snackbar.LENGTH_SHORT).show();
            } else {
                ((EB_AppController) getApplication()).setRunned();
                startActivity(new Intent(EB_PolicyActivity.this, EB_AgeSelectActivity.class));
                finish();
            }
        });

        findViewById(R.id.bt_cancel).setOnClickListener(v -> {
            Animation myAnim = AnimationUtils.loadAnimation(EB_PolicyActivity.this, R.anim.viewpush);
            v.startAnimation(myAnim);
            // finishAffinity closes this activity and those below it in the task, so cancel leaves
            // the app rather than going back.
            finishAffinity();
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goHome();
            }
        });
    }

    private void goHome() {
        startActivity(new Intent(this, EB_HomeActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView before super releases it together with the activity.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
