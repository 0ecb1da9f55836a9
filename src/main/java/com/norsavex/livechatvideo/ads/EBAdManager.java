/*
 * Manages fullscreen, banner and native ads from Facebook Audience Network and Unity Ads through
 * one shared instance. Interstitial requests try Facebook first and fall back to Unity once
 * Facebook has failed or is not loading. Rewarded requests use Unity only, and if no rewarded ad
 * is shown they fall through to the interstitial path. Each show call puts up a loading dialog,
 * stores the caller's follow-up Runnable in pendingAction and polls on the main thread until an ad
 * is ready, the 6 s timeout passes or no load is in flight. Shared loading flags and failure
 * timestamps throttle retries, and banners and natives fill the given layouts and hide them on
 * failure.
 */
package com.norsavex.livechatvideo.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsavex.livechatvideo.EB_AppController;
import com.norsavex.livechatvideo.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Quản lý Ad: Native / Banner / Interstitial / Rewarded
 * <p>
 * Quy tắc:
 * - Banner -> Facebook trước, Unity sau
 * - Native -> dùng Facebook
 * - Interstitial -> gọi qua đây (Facebook trước, Unity sau)
 * - Rewarded -> Unity
 * - Không dùng Facebook rewarded
 * - Fullscreen ad không hiện quá dày
 */
public class EBAdManager {

    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = "5757";

    /**
     * Upper bound on how long a show request waits for an ad; at one poll per SHOW_WAIT_STEP_MS
     * that is at most 6000 / 250 = 24 polls, the first one 250 ms after the request.
     */
    private static final long SHOW_WAIT_TIMEOUT_MS = 6000;
    private static final long SHOW_WAIT_STEP_MS = 250;

    /**
     * Read by canRetry: a load that failed at t=100000 may be retried from t=130000 on.
     */
    private static final long FAILED_LOAD_RETRY_COOLDOWN_MS = 30 * 1000;
    /**
     * Only reached through cooldownForUnityError, which turns the normal 30 s wait into 60 s when
     * a Unity error message mentions "internal".
     */
    private static final long UNITY_INTERNAL_ERROR_COOLDOWN_MS = 60 * 1000; // 1p

    /**
     * Measured from markFullScreenShown, which runs when an ad starts displaying, not when it is
     * dismissed, so a 10 s ad leaves only about 2 s of gap after it closes.
     */
    private static final long FULLSCREEN_AD_GAP_MS = 12000;

    private static EBAdManager instance;

    /**
     * Every wait-loop poll is posted here, so polling and ad showing run on the UI thread;
     * destroy() removes all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the latest activity passed to a preload or show call without keeping it alive;
     * callbacks that have no activity of their own, such as Facebook dismissal or error, read it
     * through getActivity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * At most one loading dialog exists; showLoading dismisses the previous one before creating a
     * new one.
     */
    private Dialog loadingDialog;

    /**
     * The only Facebook interstitial object; it is destroyed and nulled before each new load,
     * after dismissal and on every error path.
     */
    private InterstitialAd fbInterstitial;

    /**
     * Follow-up for the fullscreen request in progress; runPendingAction clears it before running
     * it, so the action runs at most once even when several callbacks end the same request.
     */
    private Runnable pendingAction;

    /**
     * True only while a load is in flight; it stops duplicate loads and tells the wait loops that
     * waiting longer can still succeed.
     */
    private boolean fbInterstitialLoading = false;
    private boolean unityInterstitialLoading = false;
    private boolean unityRewardedLoading = false;

    /**
     * Set by the Facebook error paths and cleared when a new load starts or succeeds; the
     * interstitial wait loop reads it to decide when to switch to Unity.
     */
    private boolean fbInterstitialFailed = false;
    /**
     * Unity keeps no ad object here, so these flags are the only record that a placement is ready;
     * they are cleared after a show completes or fails.
     */
    private boolean unityInterstitialLoaded = false;
    private boolean unityRewardedLoaded = false;

    /**
     * SystemClock.elapsedRealtime() stamps of the last failure, 0 meaning none; the Unity stamps
     * may lie in the future because of cooldownForUnityError.
     */
    private long lastFbInterstitialFailAtMs = 0;
    private long lastUnityInterstitialFailAtMs = 0;
    private long lastUnityRewardedFailAtMs = 0;
    private long lastUnityBannerFailAtMs = 0;
    /**
     * 0 means no fullscreen ad is holding back the next one, either because none has shown yet or
     * because destroy() or finishRewardedWithoutAd reset it.
     */
    private long lastFullScreenAdShownAtMs = 0;

    /**
     * True from an accepted show call until that request ends; while it is set, further show calls
     * run their onDone at once and show nothing.
     */
    private boolean isShowing = false;

    private EBAdManager() {
    }

    /**
     * Creates the instance on first use; synchronized so that two threads calling at once cannot
     * create two instances.
     */
    public static synchronized EBAdManager get() {
        if (instance == null) {
            instance = new EBAdManager();
        }
        return instance;
    }

    /**
     * Starts both loads without showing anything; each step is skipped by its own guards if that
     * ad is ready, loading or in cooldown.
     */
    public void preloadAll(Activity activity) {
        preloadInterstitial(activity);
        preloadRewarded(activity);
    }

    /**
     * Loads at most one interstitial source: nothing if a Facebook ad is loaded or loading,
     * Facebook if its cooldown has passed, otherwise Unity.
     */
    public void preloadInterstitial(Activity activity) {
        if (!isValidActivity(activity)) {
            return;
        }

        // Recorded before any early return so later callbacks that carry no activity still have a
        // current one to use.
        activityRef = new WeakReference<>(activity);

        if (isFacebookInterstitialReady()) {
            return;
        }

        if (fbInterstitialLoading) {
            return;
        }

        // With no Facebook failure, or one more than 30 s ago, Facebook is tried; inside the
        // cooldown the request goes to Unity instead.
        if (canRetry(lastFbInterstitialFailAtMs)) {
            loadFacebookInterstitial(activity);
            return;
        }

        preloadUnityInterstitial(activity);
    }

    /**
     * Only Unity serves rewarded ads, so this just records the activity and delegates.
     */
    public void preloadRewarded(Activity activity) {
        if (!isValidActivity(activity)) {
            return;
        }

        activityRef = new WeakReference<>(activity);

        preloadUnityRewarded(activity);
    }

    // --------------------------------------------------
    // Facebook interstitial
    // --------------------------------------------------

    private void loadFacebookInterstitial(Activity activity) {
        Log.w(TAG, "119");

        if (!isValidActivity(activity)) {
            return;
        }

        if (isFacebookInterstitialReady()) {
            return;
        }

        if (fbInterstitialLoading) {
            return;
        }

        Log.w(TAG, "122");

        try {
            String placementId = activity.getString(R.string.facebook_interstitial_id);

            // Marking the load as in flight before the SDK call keeps preloadInterstitial from
            // starting a second one and makes waitAndShowInterstitial keep waiting for Facebook
            // instead of switching to Unity.
            fbInterstitialLoading = true;
            fbInterstitialFailed = false;

            // The old object is known not to hold a loaded ad, since isFacebookInterstitialReady
            // returned false above, so it is released before being replaced.
            destroyFacebookInterstitial();

            fbInterstitial = new InterstitialAd(activity, placementId);

            InterstitialAdListener listener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Starts the fullscreen gap when the ad actually appears.
                    markFullScreenShown();
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Dismissal is the normal end of a Facebook request: clear the busy flag,
                    // release the used ad, run the caller's onDone, then preload the next ad with
                    // the activity from activityRef.
                    isShowing = false;

                    destroyFacebookInterstitial();
                    runPendingAction();
                    preloadInterstitialSafe();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // The 30 s stamp keeps preloadInterstitial from retrying Facebook during the
                    // cooldown; Unity is started at once so a waiting show request can still get
                    // an ad.
                    fbInterstitialLoading = false;
                    fbInterstitialFailed = true;
                    lastFbInterstitialFailAtMs = SystemClock.elapsedRealtime();

                    destroyFacebookInterstitial();

                    Log.w(TAG, "Facebook interstitial failed: " + adError.getErrorMessage());

                    Activity currentActivity = getActivity();

                    if (isValidActivity(currentActivity)) {
                        preloadUnityInterstitial(currentActivity);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Only flags change here; a waiting show request notices the ad on its next
                    // poll through isFacebookInterstitialReady.
                    fbInterstitialLoading = false;
                    fbInterstitialFailed = false;
                    Log.d(TAG, "Facebook interstitial loaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            // The load is asynchronous, and its outcome arrives only through the listener above.
            fbInterstitial.loadAd(fbInterstitial.buildLoadAdConfig()
                    .withAdListener(listener)
                    .build());

        } catch (Exception e) {
            // A synchronous failure, such as a missing string resource or an SDK exception, is
            // treated like a load error, including the fallback to Unity.
            fbInterstitialLoading = false;
            fbInterstitialFailed = true;
            lastFbInterstitialFailAtMs = SystemClock.elapsedRealtime();

            destroyFacebookInterstitial();
            Log.e(TAG, "loadFacebookInterstitial error", e);

            preloadUnityInterstitial(activity);
        }
    }

    /**
     * Any exception from the SDK check counts as "not ready", so callers never need their own try
     * block.
     */
    private boolean isFacebookInterstitialReady() {
        try {
            return fbInterstitial != null && fbInterstitial.isAdLoaded();
        } catch (Exception e) {
            return false;
        }
    }

    // --------------------------------------------------
    // Unity interstitial
    // --------------------------------------------------

    private void preloadUnityInterstitial(Activity activity) {
        // Every gate must pass for a load to start. If the EB_AppController.unitySDKInitial flag
        // is false nothing is scheduled, and a later preload call or wait-loop poll has to try
        // again.
        if (!isValidActivity(activity)) {
            return;
        }

        if (unityInterstitialLoaded) {
            return;
        }

        if (unityInterstitialLoading) {
            return;
        }

        if (!EB_AppController.unitySDKInitial) {
            return;
        }

        if (!canRetry(lastUnityInterstitialFailAtMs)) {
            return;
        }

        loadUnityInterstitial(activity);
    }

    /**
     * Unity loads by placement id only, and the outcome is stored in the flags by the listener.
     */
    private void loadUnityInterstitial(Activity activity) {
        try {
            String placementId = activity.getString(R.string.interstitialAdUnitId);

            unityInterstitialLoading = true;

            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    unityInterstitialLoaded = true;
                    unityInterstitialLoading = false;
                    Log.d(TAG, "Unity interstitial loaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    unityInterstitialLoaded = false;
                    unityInterstitialLoading = false;
                    // A normal error stamps the current time, giving a 30 s cooldown; a message
                    // containing "internal" stamps a time 30 s ahead, giving 60 s.
                    lastUnityInterstitialFailAtMs = cooldownForUnityError(message);

                    Log.w(TAG, "Unity interstitial failed: " + message);
                }
            });

        } catch (Exception e) {
            // A synchronous exception uses the plain 30 s cooldown without the internal-error
            // extension.
            unityInterstitialLoaded = false;
            unityInterstitialLoading = false;
            lastUnityInterstitialFailAtMs = SystemClock.elapsedRealtime();

            Log.e(TAG, "loadUnityInterstitial error", e);
        }
    }

    // --------------------------------------------------
    // Unity rewarded
    // --------------------------------------------------

    private void preloadUnityRewarded(Activity activity) {
        // Same gates as the Unity interstitial, kept in separate fields so each placement has its
        // own state and cooldown.
        if (!isValidActivity(activity)) {
            return;
        }

        if (unityRewardedLoaded) {
            return;
        }

        if (unityRewardedLoading) {
            return;
        }

        if (!EB_AppController.unitySDKInitial) {
            return;
        }

        if (!canRetry(lastUnityRewardedFailAtMs)) {
            return;
        }

        loadUnityRewarded(activity);
    }

    private void loadUnityRewarded(Activity activity) {
        try {
            String placementId = activity.getString(R.string.rewardedAdUnitId);

            unityRewardedLoading = true;

            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    unityRewardedLoaded = true;
                    unityRewardedLoading = false;
                    Log.d(TAG, "Unity rewarded loaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    unityRewardedLoaded = false;
                    unityRewardedLoading = false;
                    lastUnityRewardedFailAtMs = cooldownForUnityError(message);

                    Log.w(TAG, "Unity rewarded failed: " + message);
                }
            });

        } catch (Exception e) {
            unityRewardedLoaded = false;
            unityRewardedLoading = false;
            lastUnityRewardedFailAtMs = SystemClock.elapsedRealtime();

            Log.e(TAG, "loadUnityRewarded error", e);
        }
    }

    // --------------------------------------------------
    // Show interstitial
    // --------------------------------------------------

    public void showInterstitial(Activity activity, Runnable onDone) {
        // If the activity is invalid, a request is already showing or the 12 s gap has not passed,
        // onDone runs synchronously and no ad is shown. Otherwise onDone runs later, when the ad
        // closes or the request gives up.
        Log.w(TAG, "357");

        if (!isValidActivity(activity)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        if (isShowing || !canShowFullScreenNow()) {
            Log.w(TAG, "Fullscreen ad skipped");

            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        activityRef = new WeakReference<>(activity);
        // Replaces any stored action rather than queueing it; isShowing is false at this point, so
        // no other request is using the field.
        pendingAction = onDone;
        isShowing = true;

        showLoading(activity);

        // Starts a load if none is ready or in flight; with a Facebook ad already loaded it does
        // nothing, and the first poll shows that ad.
        preloadInterstitial(activity);

        // The start time is fixed here and passed through each repost, so the 6 s timeout counts
        // from the request and not from the latest poll.
        waitAndShowInterstitial(activity, SystemClock.elapsedRealtime());
    }

    private void waitAndShowInterstitial(Activity requestActivity, long startTime) {
        // Each poll checks in order: the activity is still valid, Facebook is ready, Unity is
        // ready, waiting longer can still succeed, and only then gives up. Example: Facebook fails
        // at 1 s; onError starts a Unity load, and because unityInterstitialLoading is true the
        // polls continue until Unity loads or 6 s pass.
        mainHandler.postDelayed(() -> {
            if (!isValidActivity(requestActivity)) {
                // The caller's onDone still runs even though its activity has gone.
                finishInterstitialWithoutAd();
                return;
            }

            if (isFacebookInterstitialReady()) {
                dismissLoading();
                showFacebookInterstitial(requestActivity);
                return;
            }

            /*
             * Nếu Facebook lỗi/chưa sẵn sàng thì thử Unity.
             * Nếu Facebook vẫn đang load thì chờ Facebook đến hết timeout.
             */
            if (fbInterstitialFailed || !fbInterstitialLoading) {
                // Called on every poll; its own guards make it a no-op once Unity is loaded,
                // loading or cooling down.
                preloadUnityInterstitial(requestActivity);
            }

            if (unityInterstitialLoaded && EB_AppController.unitySDKInitial) {
                dismissLoading();
                showUnityInterstitial(requestActivity);
                return;
            }

            long elapsed = SystemClock.elapsedRealtime() - startTime;

            // Polling continues only while a load is in flight. Example: both sources are in
            // cooldown and nothing is loading, so the first poll at 250 ms ends the request
            // without an ad.
            if (elapsed < SHOW_WAIT_TIMEOUT_MS && (fbInterstitialLoading || unityInterstitialLoading)) {
                waitAndShowInterstitial(requestActivity, startTime);
                return;
            }

            // The request ends first so onDone is not delayed, then a preload prepares the next
            // request within whatever cooldowns apply.
            finishInterstitialWithoutAd();
            preloadInterstitial(requestActivity);

        }, SHOW_WAIT_STEP_MS);
    }

    /**
     * Handles three ways the Facebook show can fail (no loaded ad, show() returning false, an
     * exception), and in each one tries a loaded Unity ad before ending the request. When show()
     * returns true the request stays open until onInterstitialDismissed ends it.
     */
    private void showFacebookInterstitial(Activity activity) {
        try {
            if (fbInterstitial == null || !fbInterstitial.isAdLoaded()) {
                destroyFacebookInterstitial();

                if (unityInterstitialLoaded && EB_AppController.unitySDKInitial) {
                    showUnityInterstitial(activity);
                    return;
                }

                finishInterstitialWithoutAd();
                preloadInterstitial(activity);
                return;
            }

            boolean shown = fbInterstitial.show();

            if (!shown) {
                destroyFacebookInterstitial();

                if (unityInterstitialLoaded && EB_AppController.unitySDKInitial) {
                    showUnityInterstitial(activity);
                    return;
                }

                finishInterstitialWithoutAd();
                preloadInterstitial(activity);
            }

        } catch (Exception e) {
            Log.e(TAG, "showFacebookInterstitial error", e);

            destroyFacebookInterstitial();

            if (unityInterstitialLoaded && EB_AppController.unitySDKInitial) {
                showUnityInterstitial(activity);
            } else {
                finishInterstitialWithoutAd();
                preloadInterstitial(activity);
            }
        }
    }

    // --------------------------------------------------
    // Show rewarded
    // --------------------------------------------------

    public void showRewarded(Activity activity, Runnable onDone) {
        // Same entry rules and onDone contract as showInterstitial.
        if (!isValidActivity(activity)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        if (isShowing || !canShowFullScreenNow()) {
            Log.w(TAG, "Fullscreen ad skipped");

            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        activityRef = new WeakReference<>(activity);
        pendingAction = onDone;
        isShowing = true;

        showLoading(activity);

        preloadRewarded(activity);
        // Warms the interstitial as well, because finishRewardedWithoutAd falls back to it when no
        // rewarded ad comes.
        preloadInterstitial(activity);

        waitAndShowRewarded(activity, SystemClock.elapsedRealtime());
    }

    private void waitAndShowRewarded(Activity requestActivity, long startTime) {
        // Simpler than the interstitial loop, with a single source; every way out without an ad
        // goes through finishRewardedWithoutAd, which hands the request to the interstitial path.
        mainHandler.postDelayed(() -> {
            if (!isValidActivity(requestActivity)) {
                finishRewardedWithoutAd();
                return;
            }

            if (unityRewardedLoaded && EB_AppController.unitySDKInitial) {
                dismissLoading();
                showUnityRewarded(requestActivity);
                return;
            }

            long elapsed = SystemClock.elapsedRealtime() - startTime;

            // Example: the rewarded load failed 10 s ago, so nothing is loading and the first poll
            // at 250 ms falls through to the interstitial.
            if (elapsed < SHOW_WAIT_TIMEOUT_MS && unityRewardedLoading) {
                waitAndShowRewarded(requestActivity, startTime);
                return;
            }

            finishRewardedWithoutAd();

        }, SHOW_WAIT_STEP_MS);
    }

    private void showUnityInterstitial(Activity activity) {
        try {
            String placementId = activity.getString(R.string.interstitialAdUnitId);

            // The outcome arrives through the listener; on completion onDone runs whatever the
            // completion state, so a skipped interstitial still continues the caller's flow.
            UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    unityInterstitialLoaded = false;
                    lastUnityInterstitialFailAtMs = cooldownForUnityError(message);

                    Log.w(TAG, "Unity interstitial show failed: " + message);

                    finishInterstitialWithoutAd();
                    preloadInterstitial(activity);
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    // Starts the fullscreen gap when the Unity ad begins, matching the Facebook
                    // onInterstitialDisplayed callback.
                    markFullScreenShown();
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    // A Unity placement serves one show per load, so it must be loaded again
                    // before the next show.
                    unityInterstitialLoaded = false;

                    isShowing = false;
                    runPendingAction();

                    preloadInterstitial(activity);
                }
            });

        } catch (Exception e) {
            unityInterstitialLoaded = false;
            lastUnityInterstitialFailAtMs = SystemClock.elapsedRealtime();

            Log.e(TAG, "showUnityInterstitial error", e);

            finishInterstitialWithoutAd();
            preloadInterstitial(activity);
        }
    }

    private void showUnityRewarded(Activity activity) {
        try {
            String placementId = activity.getString(R.string.rewardedAdUnitId);

            // onDone runs only when the completion state is COMPLETED; a skipped or otherwise
            // ended ad drops it, which is how the caller withholds a reward.
            UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    unityRewardedLoaded = false;
                    lastUnityRewardedFailAtMs = cooldownForUnityError(message);

                    Log.w(TAG, "Unity rewarded show failed: " + message);

                    // A failed rewarded show still ends in the interstitial fallback, and onDone
                    // stays with that request.
                    finishRewardedWithoutAd();
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    markFullScreenShown();
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    unityRewardedLoaded = false;
                    isShowing = false;

                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        runPendingAction();
                    } else {
                        // Dropped without running: the caller's follow-up never happens for this
                        // request. The loading dialog was already dismissed before the show.
                        pendingAction = null;
                    }

                    // Preloads the next rewarded ad with the activity that showed this one.
                    preloadRewarded(activity);
                }
            });

        } catch (Exception e) {
            unityRewardedLoaded = false;
            lastUnityRewardedFailAtMs = SystemClock.elapsedRealtime();

            Log.e(TAG, "showUnityRewarded error", e);

            finishRewardedWithoutAd();
        }
    }

    // --------------------------------------------------
    // Banner
    // --------------------------------------------------

    /**
     * Banner:
     * - Facebook trước
     * - Unity sau khi Facebook fail
     *
     * layoutFacebook: Layout facebook chạy trước.
     * layoutUnity: Layout unity chạy khi không có facebook.
     */
    public void showBanner(Activity activity, LinearLayout layoutFacebook, RelativeLayout layoutUnity) {
        if (!isValidActivity(activity)) {
            return;
        }

        if (layoutFacebook != null) {
            layoutFacebook.removeAllViews();
        }

        if (layoutUnity != null) {
            layoutUnity.removeAllViews();
        }

        if (layoutFacebook == null) {
            showUnityBanner(activity, layoutUnity);
            return;
        }

        try {
            String placementId = activity.getString(R.string.facebook_banner_id);

            // Standard Facebook banner 50 dp high, shown in the container before it has loaded.
            AdView adView = new AdView(activity, placementId, AdSize.BANNER_HEIGHT_50);
            layoutFacebook.setVisibility(View.VISIBLE);
            layoutFacebook.addView(adView);

            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    if (layoutFacebook != null) {
                        layoutFacebook.setVisibility(View.GONE);
                    }

                    // The Unity fallback has its own 30 s cooldown; inside it nothing is loaded
                    // and the Unity container stays empty with its visibility unchanged.
                    showUnityBanner(activity, layoutUnity);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    layoutFacebook.setVisibility(View.VISIBLE);

                    if (layoutUnity != null) {
                        layoutUnity.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            adView.loadAd(adView.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .build());

        } catch (Exception e) {
            if (layoutFacebook != null) {
                layoutFacebook.setVisibility(View.GONE);
            }

            showUnityBanner(activity, layoutUnity);
        }
    }

    /**
     * The container is made visible before loading and hidden on any failure; the failure stamp is
     * one field shared by all banner slots, so one failure holds back Unity banners everywhere for
     * 30 s.
     */
    private void showUnityBanner(Activity activity, RelativeLayout layoutUnity) {
        if (layoutUnity == null) {
            return;
        }

        if (!EB_AppController.unitySDKInitial) {
            return;
        }

        if (!canRetry(lastUnityBannerFailAtMs)) {
            return;
        }

        try {
            String placementId = activity.getString(R.string.bannerAdUnitId);

            layoutUnity.removeAllViews();
            layoutUnity.setVisibility(View.VISIBLE);

            // Fixed 320x50 size, matching the 50-high Facebook banner it replaces.
            BannerView bannerView = new BannerView(activity, placementId, new UnityBannerSize(320, 50));
            layoutUnity.addView(bannerView);

            bannerView.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerAdView) {
                }

                @Override
                public void onBannerShown(BannerView bannerAdView) {
                }

                @Override
                public void onBannerClick(BannerView bannerAdView) {
                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
                    lastUnityBannerFailAtMs = SystemClock.elapsedRealtime();

                    layoutUnity.setVisibility(View.GONE);
                }

                @Override
                public void onBannerLeftApplication(BannerView bannerAdView) {
                }
            });

            bannerView.load();

        } catch (Exception e) {
            lastUnityBannerFailAtMs = SystemClock.elapsedRealtime();

            layoutUnity.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a Facebook native ad and builds its view only after it has loaded; on error or
     * exception the layout is hidden and left empty.
     */
    public void showFacebookNative(Activity activity, NativeAdLayout nativeAdLayout) {
        if (!isValidActivity(activity) || nativeAdLayout == null) {
            return;
        }

        try {
            nativeAdLayout.removeAllViews();

            String placementId = activity.getString(R.string.facebook_native_id);
            NativeAd nativeAd = new NativeAd(activity, placementId);

            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    nativeAdLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ignores callbacks for any ad other than the one created in this call.
                    if (nativeAd != ad) {
                        return;
                    }

                    nativeAdLayout.setVisibility(View.VISIBLE);
                    // Releases earlier view registrations before registerViewForInteraction below
                    // binds the new views.
                    nativeAd.unregisterView();

                    LayoutInflater inflater = LayoutInflater.from(activity);
                    // Inflating with the parent and attachToRoot false gives the view the parent's
                    // layout params without attaching it, so the addView below attaches it exactly
                    // once.
                    LinearLayout adView = (LinearLayout) inflater.inflate(
                            R.layout.ad_unit_facebook,
                            nativeAdLayout,
                            false
                    );

                    nativeAdLayout.addView(adView);

                    LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);

                    // The ad-choices view is placed first in its container, which is emptied
                    // beforehand so it never holds more than this one.
                    AdOptionsView adOptionsView = new AdOptionsView(
                            activity,
                            nativeAd,
                            nativeAdLayout
                    );

                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adOptionsView, 0);

                    MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                    TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                    Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                    nativeAdTitle.setText(nativeAd.getAdvertiserName());
                    nativeAdBody.setText(nativeAd.getAdBodyText());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    // INVISIBLE rather than GONE keeps the button's space in the layout when the
                    // ad has no call to action.
                    nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    sponsoredLabel.setText("Sponsored");

                    // Only the title and the call-to-action button respond to clicks; the media
                    // and icon views are passed separately to the SDK.
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);

                    nativeAd.registerViewForInteraction(
                            adView,
                            nativeAdMedia,
                            nativeAdIcon,
                            clickableViews
                    );
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                }
            };

            nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                    .withAdListener(nativeAdListener)
                    .build());
        } catch (Exception e) {
            nativeAdLayout.setVisibility(View.GONE);
        }
    }

    // --------------------------------------------------
    // Callback sau ad
    // --------------------------------------------------

    private void preloadInterstitialSafe() {
        // Used from callbacks that carry no activity: the activity from activityRef is used only
        // if it is still valid, otherwise nothing is preloaded.
        Activity activity = getActivity();

        if (isValidActivity(activity)) {
            preloadInterstitial(activity);
        }
    }

    private void preloadRewardedSafe() {
        // Rewarded counterpart of preloadInterstitialSafe, with the same activityRef check.
        Activity activity = getActivity();

        if (isValidActivity(activity)) {
            preloadRewarded(activity);
        }
    }

    // --------------------------------------------------
    // Loading
    // --------------------------------------------------

    private void showLoading(Activity activity) {
        // Replaces any existing dialog with a non-cancelable one on a transparent window so the
        // user cannot back out while the request waits; if it throws, the error is logged and the
        // request goes on without a dialog.
        try {
            if (!isValidActivity(activity)) {
                return;
            }

            dismissLoading();

            loadingDialog = new Dialog(activity);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            loadingDialog.setContentView(R.layout.eb_dialog_ad);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

        } catch (Exception e) {
            Log.e(TAG, "showLoading error", e);
        }
    }

    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        // Nulled even when dismiss threw, so a failed dialog is never reused.
        loadingDialog = null;
    }

    // --------------------------------------------------
    // Finish / pending
    // --------------------------------------------------

    private void finishInterstitialWithoutAd() {
        // Ends an interstitial request with no ad. isShowing is cleared before onDone runs, so an
        // onDone that starts another ad is not turned away as busy, though the fullscreen gap
        // still applies.
        dismissLoading();

        isShowing = false;
        runPendingAction();
    }

    /**
     * Không có rewarded thì chuyển sang interstitial (bỏ qua khoảng cách giữa các fullscreen ad).
     */
    private void finishRewardedWithoutAd() {
        dismissLoading();

        // The action is taken and the field cleared before showInterstitial, which stores the same
        // action again as its own pendingAction.
        Runnable doneAction = pendingAction;

        pendingAction = null;
        isShowing = false;

        Activity activity = getActivity();

        if (isValidActivity(activity)) {
            // Resetting the stamp lets the fallback pass canShowFullScreenNow. If that
            // interstitial also ends without an ad, the stamp stays 0 and the next request is not
            // held back by any gap.
            lastFullScreenAdShownAtMs = 0;
            showInterstitial(activity, doneAction);
        } else if (doneAction != null) {
            // With no valid activity there is no fallback, so the caller's action runs directly.
            doneAction.run();
        }
    }

    private void runPendingAction() {
        // Clearing the field before running keeps the action from running twice if it, or a
        // callback it triggers, reaches this method again.
        Runnable action = pendingAction;
        pendingAction = null;

        if (action != null) {
            action.run();
        }
    }

    /**
     * Returns null when no activity was ever recorded, after destroy(), or once the activity has
     * been garbage-collected.
     */
    private Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }

        return null;
    }

    private boolean canShowFullScreenNow() {
        // Example: an ad shown at t=100000 blocks further fullscreen ads until t=112000; a stamp
        // of 0 always passes.
        return lastFullScreenAdShownAtMs == 0 || SystemClock.elapsedRealtime() - lastFullScreenAdShownAtMs >= FULLSCREEN_AD_GAP_MS;
    }

    private void markFullScreenShown() {
        lastFullScreenAdShownAtMs = SystemClock.elapsedRealtime();
    }

    // --------------------------------------------------
    // Helper
    // --------------------------------------------------

    private boolean isValidActivity(Activity activity) {
        // Rejects null, finishing and destroyed activities; every public entry point and every
        // wait-loop poll checks this before touching the UI.
        if (activity == null) {
            return false;
        }

        if (activity.isFinishing()) {
            return false;
        }

        return !activity.isDestroyed();
    }

    private boolean canRetry(long lastFailAtMs) {
        // A stamp of 0 always allows a load; otherwise 30 s must pass since the stamp, and a
        // future stamp makes the difference negative and blocks for longer.
        return lastFailAtMs == 0 || SystemClock.elapsedRealtime() - lastFailAtMs >= FAILED_LOAD_RETRY_COOLDOWN_MS;
    }

    /**
     * Lỗi internal: đẩy mốc lỗi về sau để tổng thời gian chờ (cùng canRetry) là UNITY_INTERNAL_ERROR_COOLDOWN_MS.
     */
    private long cooldownForUnityError(String message) {
        // Example: an internal error at t=100000 returns 130000, and canRetry then needs now -
        // 130000 >= 30000, that is now >= 160000, 60 s after the failure. A null message or one
        // without "internal" (matched case-insensitively) stamps now, giving the plain 30 s.
        if (message != null && message.toLowerCase().contains("internal")) {
            return SystemClock.elapsedRealtime() + (UNITY_INTERNAL_ERROR_COOLDOWN_MS - FAILED_LOAD_RETRY_COOLDOWN_MS);
        }

        return SystemClock.elapsedRealtime();
    }

    private void destroyFacebookInterstitial() {
        // Exceptions from the SDK destroy are ignored so cleanup always reaches the null
        // assignment.
        try {
            if (fbInterstitial != null) {
                fbInterstitial.destroy();
            }
        } catch (Exception ignored) {
        }

        fbInterstitial = null;
    }

    public void destroy() {
        // Removing pending polls ends any request in progress without running its onDone. Failure
        // stamps are not reset, so cooldowns still apply after this call, and the same instance
        // stays in use for later calls.
        dismissLoading();
        mainHandler.removeCallbacksAndMessages(null);
        destroyFacebookInterstitial();

        pendingAction = null;
        activityRef = null;

        isShowing = false;

        fbInterstitialLoading = false;
        unityInterstitialLoading = false;
        unityRewardedLoading = false;

        fbInterstitialFailed = false;
        unityInterstitialLoaded = false;
        unityRewardedLoaded = false;

        lastFullScreenAdShownAtMs = 0;
    }
}
