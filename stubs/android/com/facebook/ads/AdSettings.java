// Stand-in for the Audience Network SDK's AdSettings, with no ad server behind it.
// By default no ad fills: every load reports AdError.NO_FILL to its listener,
// posted to the main looper.
// Test hook: AdSettings.setTestFill(true) makes later loads fill instead (onAdLoaded, posted), so
// that an interstitial's show() then posts onInterstitialDisplayed and onInterstitialDismissed.
// setTestFill(false) restores no-fill.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

public class AdSettings {
    private static volatile boolean testFill;

    private AdSettings() {
    }

    /**
     * Ignores the hash, whereas the SDK registers it so that device receives test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
    }

    /** Test hook: true makes later loads fill, false (the default) makes them report no fill. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts the outcome of a load: onAdLoaded after onFilled has run, or onError(NO_FILL). */
    static void postLoad(Ad ad, AdListener listener, Runnable onFilled, BooleanSupplier destroyed) {
        boolean fill = testFill;
        post(() -> {
            if (destroyed.getAsBoolean() || listener == null) {
                return;
            }
            if (fill) {
                onFilled.run();
                listener.onAdLoaded(ad);
            } else {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
