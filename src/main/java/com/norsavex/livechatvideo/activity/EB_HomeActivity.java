/*
 * Runs the home screen: a navigation drawer, a start button and an exit dialog. On create it
 * checks connectivity, then either shows a settings prompt or fetches server settings into static
 * fields in other classes. The start button sends first-run users to the policy screen. Others go
 * to the age-select screen, with an interstitial on every second counted start. canShowAds gates
 * ad work on the app controller's first-run flag, and isStarting ignores repeated start taps until
 * onResume clears it. Back presses open the exit dialog through the dispatcher on Q and later, and
 * through onBackPressed on older versions.
 */
package com.norsavex.livechatvideo.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.util.EB_ConfigVar;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EB_HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "EB_HomeActivity";

    public Toolbar toolbar_home;
    private DrawerLayout drawer_home;
    public NavigationView navigationView;

    private Dialog exitDialog;

    public String vidUrl;
    private ProgressDialog progressDialog;

    /**
     * Static, so its value outlives this activity. It is set true by any fully parsed response
     * entry and set false on a request error.
     */
    public static boolean serverIsReady = false;
    public static boolean checkNewFeature = false;

    // Show START ad every 2nd click
    private static final int START_INTERSTITIAL_CLICK_INTERVAL = 2;
    private int startClickCount = 0;
    /**
     * Set when a start tap begins navigation, so later taps are ignored. onResume sets it back to
     * false.
     */
    private boolean isStarting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_home);

        progressDialog = new ProgressDialog(EB_HomeActivity.this);

        // During the first run no interstitial is preloaded, matching the gate used when the ad
        // would be shown.
        if (canShowAds()) {
            EBAdManager.get().preloadInterstitial(this);
        }

        // The settings request goes to the URL in the vid_url string resource.
        vidUrl = getString(R.string.vid_url);

        initView();
        onClick();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        // With no active network, or one that is not connected, only the settings prompt appears
        // and no request is sent.
        if (networkInfo == null || !networkInfo.isConnected()) {
            createNetErrorDialog();
        } else {
            serverRequest();
        }

        // On Q and later the dispatcher callback handles back. On older versions the onBackPressed
        // override does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    backDialog();
                }
            });
        }
    }

    /**
     * True only when the app controller reports that this is not the first run. Any exception,
     * such as the application not being EB_AppController, gives false, so ads are skipped.
     */
    private boolean canShowAds() {
        try {
            return !((EB_AppController) getApplication()).getFirstRun();
        } catch (Exception e) {
            return false;
        }
    }

    private void initView() {
        toolbar_home = findViewById(R.id.toolbar_home);
        drawer_home = findViewById(R.id.drawer_home);

        navigationView = findViewById(R.id.navigation);
        navigationView.getHeaderView(0);

        navigationView.setNavigationItemSelectedListener(this);
        toolbar_home.setNavigationIcon(R.drawable.iv_navigationmenu);

        setSupportActionBar(toolbar_home);
        setTitle(getResources().getString(R.string.app_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's navigation icon toggles the drawer. Any other options item opens it.
        // Returning true marks every item as handled.
        if (id == android.R.id.home) {
            boolean isDrawerOpen = drawer_home.isDrawerOpen(GravityCompat.START);

            if (isDrawerOpen) {
                drawer_home.closeDrawer(GravityCompat.START);
            } else {
                drawer_home.openDrawer(GravityCompat.START);
            }
        } else {
            drawer_home.openDrawer(GravityCompat.START);
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Tapping the item that is already checked only closes the drawer.
        if (item.isChecked()) {
            drawer_home.closeDrawer(GravityCompat.START);
            return false;
        }

        if (id == R.id.nav_moreapp) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
            startActivity(i);
        } else if (id == R.id.nav_policy) {
            showPrivacyDialog();
        } else if (id == R.id.nav_shareapp) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String shareMessage =
                    "Just met amazing people from different countries on " +
                            getString(R.string.app_name) +
                            "!\n\n" +
                            "Want to try it too?\n\n" +
                            "Random Video Chat\n" +
                            "Live Conversations\n" +
                            "Meet People Worldwide\n\n" +
                            "Download Free:\n" +
                            "https://play.google.com/store/apps/details?id=" +
                            getPackageName();

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            try {
                // The chooser lets the user pick a sharing app. When no activity can handle it, a
                // toast replaces the crash.
                startActivity(Intent.createChooser(shareIntent, "Invite Friends"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No sharing app found", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_rateappp) {
            openRateApp();
        } else if (id == R.id.nav_about) {
            new AlertDialog.Builder(this)
                    .setTitle("About App")
                    .setMessage(
                            getString(R.string.app_name) +
                                    "\n\nConnect with people through live video and chat."
                    )
                    .setPositiveButton("OK", null)
                    .show();
        } else if (id == R.id.nav_exitapp) {
            backDialog();
        }

        drawer_home.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unchecked, so tapping it again runs its action
        // again.
        return false;
    }

    public void onClick() {
        findViewById(R.id.rlStart).setOnClickListener(view -> {
            if (isStarting) return;

            Animation myAnim = AnimationUtils.loadAnimation(
                    EB_HomeActivity.this,
                    R.anim.viewpush
            );

            view.startAnimation(myAnim);
            checkNewFeature = false;

            EB_AppController app = (EB_AppController) getApplication();
            boolean firstRun = app.getFirstRun();

            // A first-run user goes to the policy screen with no ad and no change to the start
            // counter. isStarting stays set because this screen finishes.
            if (firstRun) {
                isStarting = true;

                startActivity(new Intent(
                        EB_HomeActivity.this,
                        EB_PolicyActivity.class
                ));

                finish();
                return;
            }

            openAgeSelectWithOptionalInterstitial();
        });
    }

    /**
     * Counts this start tap in shared preferences, then opens age-select either directly or after
     * an interstitial.
     */
    private void openAgeSelectWithOptionalInterstitial() {
        if (isFinishing() || isDestroyed()) return;

        isStarting = true;

        // Count start clicks
        SharedPreferences prefs = getSharedPreferences("eb_ads", Context.MODE_PRIVATE);
        // The counter increases on every non-first-run start, even when ads cannot show. With 1
        // stored, this tap gives 2, and 2 % 2 == 0, so the interstitial is shown when canShowAds
        // allows it.
        int clickCount = prefs.getInt("start_click_count", 0) + 1;
        prefs.edit().putInt("start_click_count", clickCount).apply();

        boolean showAd = canShowAds() && (clickCount % START_INTERSTITIAL_CLICK_INTERVAL == 0);

        Log.e("AD_CLICK_DEBUG", "Start click count=" + clickCount + " showAd=" + showAd);

        if (showAd) {
            // goToAgeSelect is passed to the ad manager as the callback to run.
            EBAdManager.get().showInterstitial(this, this::goToAgeSelect);
        } else {
            goToAgeSelect();
        }
    }

    private boolean shouldShowStartInterstitial() {
        return canShowAds() && startClickCount % START_INTERSTITIAL_CLICK_INTERVAL == 0;
    }

    private void goToAgeSelect() {
        // Rechecked because this can run as the ad callback, after the screen has started closing.
        if (isFinishing() || isDestroyed()) return;

        startActivity(new Intent(
                EB_HomeActivity.this,
                EB_AgeSelectActivity.class
        ));

        finish();
    }

    /**
     * Unlike the girls-call screen, the dialog is used without a null check, so this relies on
     * onCreate creating it first.
     */
    private void serverRequest() {
        progressDialog.setMessage("Loading..");
        progressDialog.setCancelable(false);

        if (!isFinishing()) {
            progressDialog.show();
        }

        JsonArrayRequest arrReq = new JsonArrayRequest(
                vidUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dismissProgressDialog();

                        // Each element writes the same static fields, so the last fully parsed
                        // entry wins. getBoolean and getString throw when a key is missing or of
                        // the wrong type. The fields set before that key stay changed, but
                        // serverIsReady is not set by that element. An empty array changes
                        // nothing, and serverIsReady keeps its earlier value.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);

                                EB_AppController.checkLive =
                                        jsonObject.getBoolean("changeSever");

                                EB_Config.mediaUrl =
                                        jsonObject.getString("serveridlive");

                                EB_ConfigVar.live_server_id =
                                        jsonObject.getString("liveApiId");

                                serverIsReady = true;

                            } catch (JSONException e) {
                                Log.e(TAG, "Server response parse error", e);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        // Clears readiness before offering a retry.
                        serverIsReady = false;

                        ServerErrorMsg();

                        Log.e(TAG, "Server request error", error);
                    }
                }
        );

        EB_AppController.getInstance().addToRequestQueue(arrReq);
    }

    /**
     * "Try Again" recreates the activity, which runs onCreate and the request again. "Later"
     * finishes every activity of this task below and including this one. The dialog is not
     * cancelable, so the user must choose one.
     */
    public void ServerErrorMsg() {
        android.app.AlertDialog.Builder alertDialog =
                new android.app.AlertDialog.Builder(EB_HomeActivity.this);

        alertDialog.setTitle("Error");
        alertDialog.setMessage("Unable to Connect to Server, try again?");
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                recreate();
            }
        });

        alertDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishAffinity();
            }
        });

        android.app.AlertDialog alert = alertDialog.create();

        // A request that fails after this activity was recreated, as on rotation, answers the old,
        // destroyed one, which has no window to show the dialog in.
        if (!isFinishing() && !isDestroyed()) {
            alert.show();
        }
    }

    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Loads the bundled policy page. The client returns true after loading each link itself,
        // so links open inside this same view.
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/policy.html");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        builder.setView(webView);
        builder.setNegativeButton("Close", (dialog, which) -> dialog.dismiss());

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * "Settings" opens the wireless settings but sends no new request afterwards. "Cancel"
     * finishes this screen. The dialog is not cancelable, so one of the two must be chosen.
     */
    protected void createNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(
                "You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings."
        )
                .setTitle("Unable to connect")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();

        if (!isFinishing()) {
            alert.show();
        }
    }

    public void backDialog() {
        // Each call builds a new dialog, and exitDialog keeps only the latest one for
        // dismissBackDialog.
        exitDialog = new Dialog(EB_HomeActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Taps outside and the back key cannot close the dialog. Only the rate, exit and cancel
        // views close it.
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setCancelable(false);
        exitDialog.setContentView(R.layout.eb_dialog_exit);

        exitDialog.getWindow().getAttributes().windowAnimations =
                R.style.DialogAnimation;

        // The dialog fills the screen over its transparent background.
        exitDialog.getWindow().setLayout(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        RelativeLayout exitLayout = exitDialog.findViewById(R.id.exitLayout);
        RelativeLayout cancelLayout = exitDialog.findViewById(R.id.cancel);
        View rateus = exitDialog.findViewById(R.id.rateus);

        // Closes the dialog before opening the store page, so it is not still showing on return.
        rateus.setOnClickListener(view -> {
            dismissBackDialog();
            openRateApp();
        });

        exitLayout.setOnClickListener(view -> {
            dismissBackDialog();
            finishAffinity();
        });

        cancelLayout.setOnClickListener(view -> dismissBackDialog());

        if (!isFinishing()) {
            exitDialog.show();
        }
    }

    private void openRateApp() {
        // Tries the store app's market scheme first. When no app handles it, the web listing opens
        // instead, and that second start is not guarded.
        Intent marketIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())
        );

        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
            ));
        }
    }

    /**
     * Acts only while the dialog is showing and swallows dismissal exceptions, so the button
     * handlers and onDestroy can each call it.
     */
    public void dismissBackDialog() {
        try {
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void dismissProgressDialog() {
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

        // Clears the start guard so the start button works again when this screen is shown once
        // more.
        isStarting = false;

        if (canShowAds()) {
            // Refreshes the interstitial preload on each return, after the first run.
            EBAdManager.get().preloadInterstitial(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Before Q the exit dialog replaces the default back action. On Q and later, super passes
        // the press to the dispatcher, which runs the registered callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            backDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are closed before the window is destroyed.
        dismissProgressDialog();
        dismissBackDialog();
        super.onDestroy();
    }
}
