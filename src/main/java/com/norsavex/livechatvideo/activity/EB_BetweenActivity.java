/*
 * Lets the user start a live session from an in-between screen, either by opening
 * EB_DisplayFirstActivity for a randomly picked media number or by launching a WebRTC call in
 * LiveChatActivity. onCreate preloads a rewarded ad, checks camera and microphone permission, and
 * fires a config request whose answer fills static EB_Config fields. A connect tap goes through
 * startWithRewardedAdPolicy to sessionStart, which picks videoFirstClick or liveVideoCall from the
 * static EB_AppController.checkLive. liveVideoCall needs both permissions before connectToRoom
 * gathers settings through the sharedPrefGet helpers and starts the call screen for a result. The
 * isConnecting flag blocks repeat taps until onResume, a permission denial or the Not Now button
 * clears it.
 */
package com.norsavex.livechatvideo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.norsavex.livechatvideo.webrtccode.LiveChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EB_BetweenActivity extends AppCompatActivity {

    /**
     * Log tag shared by connectToRoom, the preference helpers and the config request.
     */
    private static final String TAG = "5757";
    public LinearLayout connect_button;
    public EB_AppController appController;
    /**
     * Divisor for the persisted tap counter: every second connect tap shows a rewarded ad first.
     */
    private static final int REWARDED_AD_CLICK_INTERVAL = 2;
    /**
     * Separate private preferences file that holds only the tap counter, apart from the default
     * preferences that hold connection settings and media flags.
     */
    private static final String PREF_NAME = "eb_ads";
    private static final String PREF_GO_LIVE_COUNT = "go_live_count";
    private SharedPreferences sharedPref;
    /**
     * These key names are resolved from string resources in onCreate; connectToRoom looks them up
     * in sharedPref, so onCreate must have run before any connection attempt.
     */
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private String keyprefRoomServerUrl;
    private String keyprefResolution;
    private String keyprefFps;
    /**
     * Static, so the value stored by connectToRoom is still visible in onActivityResult; that
     * method clears it after forwarding the result.
     */
    private static boolean commandLineRun;
    /**
     * Set by a connect tap and cleared by onResume or a permission denial; it also tells
     * onRequestPermissionsResult whether a grant should continue into liveVideoCall.
     */
    private boolean isConnecting = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so the full immersive flag set comes back after another
        // window, such as the permission prompt or a dialog, held focus; onCreate itself sets only
        // the navigation flag.
        if (hasFocus) {
            // Hide both the navigation bar and the status bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the navigation bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        setContentView(R.layout.activity_eb_between);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefRoomServerUrl = getString(R.string.pref_room_server_url_key);

        connect_button = findViewById(R.id.connect_button);
        // The cast requires the application class to be EB_AppController, otherwise it throws
        // ClassCastException.
        appController = (EB_AppController) getApplicationContext();
        // Preloading here gives the ad time to load before the second tap asks for it.
        EBAdManager.get().preloadRewarded(this);
        // This prompt uses the same request code as liveVideoCall, but isConnecting is still
        // false, so a grant here starts nothing, while a denial still shows the settings dialog.
        checkPermission();
        // The request is asynchronous; a tap before its response arrives works with whatever
        // values EB_Config and checkLive already hold.
        callApiForLive();
        View backButton = findViewById(R.id.ivBack);
        if (backButton != null) {
            // The on-screen back button and the system back gesture both end in goBack.
            backButton.setOnClickListener(v -> goBack());
        }
        if (connect_button != null) {
            connect_button.setOnClickListener(v -> {
                // A second tap while a start is in progress is dropped, so two sessions cannot
                // begin from quick taps.
                if (isConnecting) {
                    return;
                }
                isConnecting = true;
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viewpush));
                // Stays disabled until onResume or a permission denial re-enables it.
                connect_button.setEnabled(false);
                startWithRewardedAdPolicy();
            });
        }
        // Back always opens EB_RoomActivity and finishes this screen instead of simply finishing
        // it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    private void goBack() {
        // Prevents starting EB_RoomActivity a second time when back arrives while this screen is
        // already closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        startActivity(new Intent(this, EB_RoomActivity.class));
        finish();
    }

    /**
     * May run later as the rewarded ad's callback, by which time the activity could be closing,
     * hence the guard before any navigation.
     */
    public void sessionStart()
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // checkLive true goes straight to the call; false tries a media number first, and
        // callApiForLive sets it false when the response is null.
        if (EB_AppController.checkLive) {
            Log.i("5121","Video First");
            liveVideoCall();
        } else {
            Log.i("5121","Video Second");
            videoFirstClick();
        }
    }

    /**
     * Keeps every number from 1 to EB_Config.limit whose default-preference boolean, keyed by the
     * number as text, is not true. For example, limit 5 with keys "2" and "4" set true gives [1,
     * 3, 5]; a limit of 0 or less gives an empty list and falls through to liveVideoCall.
     */
    public void videoFirstClick() {

        final SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int limit = EB_Config.limit;

        List<Integer> availableMediaNumbers = new ArrayList<>();
        for (int i = 1; i <= limit; i++) {
            if (!shared_pref.getBoolean(i + "", false)) {
                availableMediaNumbers.add(i);
            }
        }

        if (!availableMediaNumbers.isEmpty()) {
            // Shuffling and taking the first element picks one candidate at random; it is stored
            // as text in the static EB_Config.media_number before the next screen starts.
            Collections.shuffle(availableMediaNumbers);
            EB_Config.media_number = availableMediaNumbers.get(0)+"";
            Log.d("media_number", EB_Config.media_number);
            startActivity(new Intent(EB_BetweenActivity.this, EB_DisplayFirstActivity.class));
            // Finishing here removes this screen from the back stack, and the return skips the
            // call fallback below.
            finish();
            return;
        }

        // If no media is available, fallback to liveVideoCall()
        liveVideoCall();
    }

    /**
     * Fills EB_Config fields, then connects if both permissions are held; otherwise it requests
     * them, and onRequestPermissionsResult calls this method again on a grant while isConnecting
     * is still true.
     */
    public void liveVideoCall() {
        Log.i("777885","liveVideoCall");
        // Reset on every attempt before the call screen is started.
        EB_Config.initiatorcheck = false;

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int limit = EB_Config.limit;

        // Same candidate scan as videoFirstClick, but here a media number is chosen whenever one
        // exists, even if video_call ends up true.
        List<Integer> availableMediaNumbers = new ArrayList<>();
        for (int i = 1; i <= limit; i++) {
            if (!shared_pref.getBoolean(i + "", false)) {
                availableMediaNumbers.add(i);
            }
        }

        // Clamped to 1 because Random.nextInt throws for a bound of 0 or less. video_call is true
        // unless the draw is 0: percent 4 draws 0 to 3, so true three times in four, while percent
        // 1 always draws 0, so false. This replaces the video_call value that callApiForLive
        // stored.
        int percent = Math.max(1, EB_Config.percent);
        boolean randomCheck = new Random().nextInt(percent) != 0;
        EB_Config.video_call = randomCheck;

        if (!availableMediaNumbers.isEmpty()) {
            Collections.shuffle(availableMediaNumbers);
            EB_Config.media_number = availableMediaNumbers.get(0)+"";
        } else {
            // With no candidate left, video_call is forced true whatever the draw was, and
            // media_number keeps its previous value.
            EB_Config.video_call = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // With loopback false the text "Connecting.." becomes the room id as is;
            // useValuesFromIntent false makes every setting come from preferences or resource
            // defaults.
            connectToRoom("Connecting..", false, false, false, 0);
        } else {
            // Request code 123 matches the check in onRequestPermissionsResult, where the outcome
            // is handled.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    123);
        }
    }

    /**
     * Reads each setting from this activity's launch intent when useValuesFromIntent is true, else
     * from default preferences with resource defaults. It packs them as extras for
     * LiveChatActivity and starts it with request code 1, which onActivityResult matches.
     */
    private void connectToRoom(String roomUrl,
                               boolean commandLineRun,
                               boolean loopback,
                               boolean useValuesFromIntent,
                               int runTimeMs) {
        EB_BetweenActivity.commandLineRun = commandLineRun;
        String roomId = roomUrl;
        // Generate room name if in loopback mode.
        if (loopback) {
            // Loopback rooms get a random id from 0 to 99999999.
            roomId = Integer.toString((new Random()).nextInt(100000000));
        }
        // Fetch camera, bitrate, codec, and logging options.
        String roomServerUrl = sharedPref.getString(
                keyprefRoomServerUrl, getString(R.string.pref_room_server_url_default));
        boolean videoCallEnabled = sharedPrefGetBoolean(R.string.pref_videocall_key,
                "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);
        boolean screencaptureEnabled = sharedPrefGetBoolean(R.string.pref_screencapture_key,
                "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);
        boolean useCamera2 = sharedPrefGetBoolean(R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2",
                R.string.pref_camera2_default, useValuesFromIntent);
        String videoCodec = sharedPrefGetString(R.string.pref_videocodec_key,
                "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);
        String audioCodec = sharedPrefGetString(R.string.pref_audiocodec_key,
                "org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default, useValuesFromIntent);
        boolean hwCodec = sharedPrefGetBoolean(R.string.pref_hwcodec_key,
                "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);
        boolean captureToTexture = sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
                "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);
        boolean flexfecEnabled = sharedPrefGetBoolean(R.string.pref_flexfec_key,
                "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);
        boolean noAudioProcessing = sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
                "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);
        boolean aecDump = sharedPrefGetBoolean(R.string.pref_aecdump_key,
                "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);

        boolean useOpenSLES = sharedPrefGetBoolean(R.string.pref_opensles_key,
                "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);
        boolean disableBuiltInAEC = sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AEC", R.string.pref_disable_built_in_aec_default, useValuesFromIntent);
        boolean disableBuiltInAGC = sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AGC", R.string.pref_disable_built_in_agc_default, useValuesFromIntent);
        boolean disableBuiltInNS = sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_NS", R.string.pref_disable_built_in_ns_default, useValuesFromIntent);
        boolean disableWebRtcAGCAndHPF = sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key,
                "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", R.string.pref_disable_webrtc_agc_and_hpf_default,
                useValuesFromIntent);
        boolean captureQualitySlider = sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
                "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", R.string.pref_capturequalityslider_default,
                useValuesFromIntent);

        int videoWidth = 0;
        int videoHeight = 0;
        if (useValuesFromIntent) {
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        // The preference is used only when both sizes are still 0. The value is split on runs of
        // spaces and 'x', so "1280 x 720" gives 1280 and 720. A value that does not split into
        // exactly two parts leaves both at 0, and a non-numeric part resets both to 0 even if the
        // first part parsed.
        if (videoWidth == 0 && videoHeight == 0) {
            String resolution = sharedPref.getString(keyprefResolution,
                    getString(R.string.pref_resolution_default));
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e("ConnectActivity", "Wrong video resolution setting: " + resolution);
                }
            }
        }

        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        // Same split as the resolution, but only the first part is parsed: "30 fps" becomes ["30",
        // "fps"] and gives 30, while a single-token value leaves 0.
        if (cameraFps == 0) {
            String fpsStr = sharedPref.getString(keyprefFps,
                    getString(R.string.pref_fps_default));
            String[] fps = fpsStr.split("[ x]+");
            if (fps.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fps[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    Log.e("ConnectActivity", "Wrong camera fps setting: " + fpsStr);
                }
            }
        }


        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        // A bitrate is read only when the stored bitrate type differs from the resource default
        // type; otherwise 0 is sent. A value of "1700" gives 1700, and unparsable text gives 0 and
        // a log entry.
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                        getString(R.string.pref_maxvideobitratevalue_default));
                try {
                    videoStartBitrate = Integer.parseInt(bitrateValue);
                } catch (Exception e) {
                    videoStartBitrate = 0;
                    Log.e(TAG, "Invalid video bitrate value", e);
                }
            }
        }


        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        // Same rule as the video bitrate: the default audio type sends 0, and any other type
        // parses the stored value.
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
                        getString(R.string.pref_startaudiobitratevalue_default));
                try {
                    audioStartBitrate = Integer.parseInt(bitrateValue);
                } catch (Exception e) {
                    audioStartBitrate = 0;
                    Log.e(TAG, "Invalid audio bitrate value", e);
                }
            }
        }

        boolean displayHud = sharedPrefGetBoolean(R.string.pref_displayhud_key,
                "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);
        boolean tracing = sharedPrefGetBoolean(R.string.pref_tracing_key, "org.appspot.apprtc.TRACING",
                R.string.pref_tracing_default, useValuesFromIntent);

        boolean dataChannelEnabled = sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
                "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);
        boolean dataChannelOrdered = sharedPrefGetBoolean(R.string.pref_ordered_key,
                "org.appspot.apprtc.ORDERED", R.string.pref_ordered_default, useValuesFromIntent);
        boolean dataChannelNegotiated = sharedPrefGetBoolean(R.string.pref_negotiated_key,
                "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);
        // These integer options are stored as text in preferences and parsed by
        // sharedPrefGetInteger.
        int dataChannelMaxRetransmitTimeMs = sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
                "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,
                useValuesFromIntent);
        int dataChannelMaxRetransmits = sharedPrefGetInteger(R.string.pref_max_retransmits_key,
                "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int dataChannelId = sharedPrefGetInteger(R.string.pref_data_id_key,
                "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);
        String dataChannelProtocol = sharedPrefGetString(R.string.pref_data_protocol_key,
                "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        Log.d(TAG, "Connecting to room " + roomId + " at URL " + roomServerUrl);

        // The server URL travels as the intent's data, separate from the room id extra.
        Uri uri = Uri.parse(roomServerUrl);

        Intent intent = new Intent(this, LiveChatActivity.class);
        intent.setData(uri);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", screencaptureEnabled);
        intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        // The one call in this class passes false and a runtime of 0.
        intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
        intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);

        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);

        // Channel detail extras are attached only when the data channel is enabled; with it off,
        // only the enabled flag is sent.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", dataChannelOrdered);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", dataChannelMaxRetransmitTimeMs);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", dataChannelMaxRetransmits);
            intent.putExtra("org.appspot.apprtc.PROTOCOL", dataChannelProtocol);
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", dataChannelNegotiated);
            intent.putExtra("org.appspot.apprtc.ID", dataChannelId);
        }

        // File-related extras are copied only when the launch intent has them and intent values
        // are in use, so absent keys are left out rather than sent empty.
        if (useValuesFromIntent) {
            if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                String videoFileAsCamera = getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                String saveRemoteVideoToFile =
                        getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                int videoOutWidth =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                int videoOutHeight =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
            }

        }
        // When this request returns, onActivityResult closes this screen.
        startActivityForResult(intent, 1);
    }

    /**
     * In intent mode a missing string extra yields the resource default. In preference mode, the
     * default applies when the key is absent.
     */
    private String sharedPrefGetString(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultValue = getString(defaultId);
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } else {
            String attributeName = getString(attributeId);
            String value = sharedPref.getString(attributeName, defaultValue);
            if (value != null) {
                return value;
            }
            return defaultValue;
        }
    }

    /**
     * The default comes from a string resource through Boolean.parseBoolean, which gives true only
     * for "true" in any letter case; every other text means false.
     */
    private boolean sharedPrefGetBoolean(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        boolean defaultValue = Boolean.parseBoolean(getString(defaultId));
        if (useFromIntent) {
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getBoolean(attributeName, defaultValue);
        }
    }

    /**
     * An unparsable default string becomes 0 and is logged. Preference values are stored as text,
     * so "-1" gives -1, while "abc" is logged and yields the parsed default; intent mode reads an
     * int extra directly.
     */
    private int sharedPrefGetInteger(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(defaultString);
        } catch (Exception e) {
            Log.e(TAG, "Invalid default integer value: " + defaultString, e);
        }
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            String value = sharedPref.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(TAG, "Invalid preference value: " + value, e);
                return defaultValue;
            }
        }

    }


    public void callApiForLive(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getString(R.string.holaurl);
        RequestQueue requestQueue = EB_AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response carries TURN credentials, so its content is not logged.
                    Log.e(TAG, "Live config response received");
                    // A null response makes sessionStart take the media path, and the EB_Config
                    // fields keep their earlier values.
                    if (response == null){
                        EB_AppController.checkLive = false;
                    }else {
                        // Each getter throws JSONException when its key is missing; fields
                        // assigned before the failing key keep their new values, later ones keep
                        // their old values, and checkLive is left unchanged.
                        EB_Config.user = response.getString("user");
                        EB_Config.pass = response.getString("pass");
                        EB_Config.wsUrl = response.getString("wsRoom");
                        EB_Config.turn = response.getString("turn");
                        // percent and limit drive the draw and the scan in liveVideoCall and the
                        // scan in videoFirstClick; liveVideoCall recomputes video_call on every
                        // call and replaces the value stored here.
                        EB_Config.percent = response.getInt("percent");
                        EB_Config.video_call = response.getBoolean("video_call");
                        EB_Config.limit = response.getInt("limit");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Live config response parse error", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; EB_Config and checkLive keep whatever they
                // held before.
                Log.e(TAG, String.valueOf(error));
            }
        });

        // Sets an initial timeout of 30000 ms with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Clears the whole shared queue cache, not just this URL, so a new response is fetched
        // from the network.
        requestQueue.getCache().clear();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Collects only the missing permissions and requests them together under code 123; it returns
     * true when both are already granted.
     */
    private boolean checkPermission() {
        List<String> permissions = new ArrayList<>();

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        int recordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 123);
            return false;
        }

        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            // An empty result array, which arrives when the request is interrupted, counts as a
            // denial.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                // Only a request started by a connect tap continues into a call; the prompt from
                // onCreate arrives with isConnecting false.
                if (isConnecting) {
                    liveVideoCall();
                }
            } else {
                // Resetting here lets the user tap connect again after declining.
                isConnecting = false;
                if (connect_button != null) {
                    connect_button.setEnabled(true);
                }

                // The dialog is shown only while the activity is still alive.
                if (!isFinishing() && !isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission required");
                    builder.setMessage("Please allow Microphone and Camera permission")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens this app's details page in system settings; when the
                                    // user returns, onResume resets the connect state.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isConnecting = false;
                                    if (connect_button != null) {
                                        connect_button.setEnabled(true);
                                    }
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }


    private void startWithRewardedAdPolicy() {
        // The counter is incremented before the check. The first tap gives 1, and 1 % 2 = 1, so it
        // preloads and starts at once; the second gives 2, and 2 % 2 = 0, so it shows the ad with
        // sessionStart as the callback; the pattern repeats from there.
        int nextCount = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(PREF_GO_LIVE_COUNT, 0) + 1;
        // apply writes to disk in the background, but the next read in this process already sees
        // the new count from memory.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putInt(PREF_GO_LIVE_COUNT, nextCount).apply();
        if (nextCount % REWARDED_AD_CLICK_INTERVAL == 0) {
            EBAdManager.get().showRewarded(this, this::sessionStart);
        } else {
            // Preloading on the taps without an ad gets one ready for the next even tap.
            EBAdManager.get().preloadRewarded(this);
            sessionStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 only marks this activity's result as OK, with an empty intent, and
        // leaves the screen open.
        if (requestCode == 100) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
        } else if (requestCode == 1 && commandLineRun) {
            Log.d(TAG, "Return: " + resultCode);
            setResult(resultCode);
            commandLineRun = false;
            finish();
        } else if (requestCode == 1) {
            // Close this screen when LiveChatActivity exits.
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, including after the ad or the settings page, so the
        // connect button works again.
        isConnecting = false;
        if (connect_button != null) {
            connect_button.setEnabled(true);
        }
        // Preloads a fresh ad here, since the previous one may have been shown while this screen
        // was covered.
        EBAdManager.get().preloadRewarded(this);
    }

    @Override
    public void onDestroy() {
        Log.i("20144", "onDestroy Between Activity");
        super.onDestroy();
    }

}
