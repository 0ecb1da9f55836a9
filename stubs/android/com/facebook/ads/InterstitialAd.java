// Stand-in for the Audience Network SDK's InterstitialAd. loadAd reports no fill (onError with
// AdError.NO_FILL), posted to the main looper, unless AdSettings.setTestFill(true): then it posts
// onAdLoaded and isAdLoaded() becomes true. show() on a loaded ad returns true, consumes it and
// posts onInterstitialDisplayed, onLoggingImpression, then onInterstitialDismissed; otherwise it
// returns false. After destroy() no callback is delivered.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    /**
     * Context and placement id are ignored; the SDK loads ads for that placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        loaded = false;
        AdSettings.postLoad(this, listener, () -> loaded = true, () -> destroyed);
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    /**
     * No screen opens here: display and dismissal are simply posted one after the other, whereas
     * the SDK opens a full-screen activity and dismissal waits for the user.
     */
    public boolean show() {
        if (!isAdLoaded()) {
            return false;
        }
        loaded = false;
        InterstitialAdListener l = listener;
        AdSettings.post(() -> {
            if (!destroyed && l != null) {
                l.onInterstitialDisplayed(this);
                l.onLoggingImpression(this);
            }
        });
        AdSettings.post(() -> {
            if (!destroyed && l != null) {
                l.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
