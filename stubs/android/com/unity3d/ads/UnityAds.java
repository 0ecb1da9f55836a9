// Stand-in for Unity Ads' UnityAds, with no ad server behind it. Every callback is posted to the
// main looper. initialize() reports onInitializationComplete. By default no ad fills: load()
// reports onUnityAdsFailedToLoad with UnityAdsLoadError.NO_FILL, and show() of a placement that
// is not loaded reports onUnityAdsShowFailure with UnityAdsShowError.NOT_READY.
// Test hook: UnityAds.setTestFill(true) makes later loads succeed (onUnityAdsAdLoaded); a loaded
// placement serves one show(), which reports onUnityAdsShowStart, then onUnityAdsShowComplete
// with COMPLETED. The same switch makes BannerView loads succeed. Calling setTestFill (either
// way) also forgets placements already loaded.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    private static volatile boolean testFill;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {
    }

    /** Never reported: initialize() always completes. */
    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    /** Test hook: true makes later loads fill, false (the default) makes them report no fill. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
        synchronized (loadedPlacements) {
            loadedPlacements.clear();
        }
    }

    /** True when test fill is on; read by the banner stand-in. */
    public static boolean isTestFill() {
        return testFill;
    }

    /**
     * The context, gameId and testMode are never read, so even a game ID the real SDK would reject
     * reports completion here.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        post(() -> {
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        boolean fill = testFill;
        post(() -> {
            if (fill) {
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                if (listener != null) {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            } else if (listener != null) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no ad");
            }
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions,
                            IUnityAdsShowListener listener) {
        boolean loaded;
        synchronized (loadedPlacements) {
            loaded = loadedPlacements.remove(placementId);
        }
        if (!loaded) {
            post(() -> {
                if (listener != null) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
                }
            });
            return;
        }
        post(() -> {
            if (listener != null) {
                listener.onUnityAdsShowStart(placementId);
            }
        });
        post(() -> {
            if (listener != null) {
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
