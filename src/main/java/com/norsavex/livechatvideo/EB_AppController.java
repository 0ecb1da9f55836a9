/*
 * Application subclass that, at process start, opens shared preferences and starts the
 * push-notification and ad SDKs, then acts as a process-wide singleton through getInstance. It
 * owns one lazily created Volley request queue, used by addToRequestQueue and api_call_alt. It
 * tracks Unity Ads readiness in the static unitySDKInitial flag, which the initialization
 * callbacks set. api_call_alt fetches a JSON configuration and copies its fields into static
 * EB_Config fields.
 */
package com.norsavex.livechatvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norsavex.livechatvideo.fbinitialize.AudienceNetworkInitializeHelper;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.facebook.ads.AdSettings;
import com.onesignal.OneSignal;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;
import org.json.JSONObject;

public class EB_AppController extends MultiDexApplication implements IUnityAdsInitializationListener {
    public static int adCount;
    public static int backCount;
    private static final boolean TEST_MODE = false;
    public static final String TAG = EB_AppController.class.getSimpleName();
    public Context mContext;
    private RequestQueue mRequestQueue;
    public SharedPreferences mPrefs;
    private static EB_AppController mInstance;
    /**
     * This is reset to false on start and on any init failure, so it is true only after a
     * successful initialization callback.
     */
    public static boolean unitySDKInitial;
    public static boolean checkLive = true;
    public static String userName = "";
    public boolean hasRefreshed;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that getInstance returns this object for the rest of the process;
        // before onCreate runs, getInstance returns null.
        mInstance = this;
        mContext = getApplicationContext();

        unitySDKInitial = false;
        hasRefreshed = false;
        backCount = 0;
        // Preferences are opened before the SDK inits, so getFirstRun and setRunned work even if
        // an SDK throws.
        mPrefs = mContext.getSharedPreferences("myAppPrefs", MODE_PRIVATE);

        // Each init wraps its own call in try/catch, so a failing SDK is only logged and the other
        // SDKs and the app start still go on.
        initOneSignal();
        initFacebookAds();
        initUnityAds();
    }

    private void initOneSignal() {
        try {
            OneSignal.initWithContext(this, getString(R.string.oneSignal_Id));
        } catch (Exception e) {
            Log.e(TAG, "OneSignal init failed", e);
        }
    }

    private void initFacebookAds() {
        try {
            AudienceNetworkInitializeHelper.initialize(mContext);
            AdSettings.addTestDevice("4a4aacde-22c4-4fb3-a17f-2c708feebd68");
        } catch (Exception e) {
            Log.e(TAG, "Facebook Ads init failed", e);
        }
    }

    private void initUnityAds() {
        try {
            // This call returns at once; the outcome arrives later through
            // onInitializationComplete or onInitializationFailed, which is why the flag is set
            // there.
            UnityAds.initialize(getApplicationContext(), getString(R.string.unityGameID), TEST_MODE, this);
        } catch (Exception e) {
            unitySDKInitial = false;
            Log.e(TAG, "Unity Ads init failed", e);
        }
    }

    public static synchronized EB_AppController getInstance() {
        return mInstance;
    }

    public boolean getFirstRun() {
        // Returns true when the key was never written and false once setRunned has run; it also
        // returns false if preferences were not opened.
        return mPrefs != null && mPrefs.getBoolean("firstRun", true);
    }

    public void setRunned() {
        if (mPrefs != null) {
            mPrefs.edit().putBoolean("firstRun", false).apply();
        }
    }

    @Override
    public void onInitializationComplete() {
        unitySDKInitial = true;
        Log.i(TAG, "Unity Ads initialization complete");
    }

    @Override
    public void  onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        unitySDKInitial = false;
        Log.e(TAG, "Unity Ads initialization failed: " + error + " - " + message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run here, before any class from a secondary dex file is loaded, so that older
        // Android versions can find those classes.
        MultiDex.install(this);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The queue is made on first use with the application context, so it does not keep an
            // Activity alive.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        if (req == null) {
            return;
        }
        // The shared tag marks every request sent this way, so they can all be cancelled together
        // with cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public  void api_call_alt() {
        JSONObject postparams = new JSONObject();

        try {
            postparams.put("version", 10);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String alturl = getString(R.string.holaurl);
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(alturl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // the response carries credentials, so its body is not logged
                            Log.e("5757", "config response received");
                            // Fields are assigned in order, and a missing key throws. If "turn" is
                            // absent, user, pass and wsUrl are already updated, while percent,
                            // video_call and limit keep their old values.
                            EB_Config.user = response.getString("user");
                            EB_Config.pass = response.getString("pass");
                            EB_Config.wsUrl = response.getString("wsRoom");
                            EB_Config.turn = response.getString("turn");
                            EB_Config.percent = response.getInt("percent");
                            EB_Config.video_call = response.getBoolean("video_call");
                            EB_Config.limit = response.getInt("limit");

                        } catch (JSONException e) {
                            Log.e("5757", "config response parse error", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("5757", String.valueOf(error));

                    }
                });
        // This sets a 30 second first timeout, one retry and a backoff multiplier of 1, so the
        // retry waits up to 60 seconds (30000 plus 30000 times 1).
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1));
        // Empties the queue's whole response cache for every request, so this one is not answered
        // from a stored copy.
        queue.getCache().clear();
        queue.add(jsonObjectRequest);
    }



}
