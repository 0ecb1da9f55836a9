// Stand-in for the Audience Network SDK's AudienceNetworkAds: SDK initialization. initialize()
// succeeds: the init listener's onInitialized gets an InitResult, posted to the main looper, and
// isInitialized() is true from then on.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    /**
     * Only getMessage exists here; the SDK's InitResult also has isSuccess.
     */
    public interface InitResult {
        String getMessage();
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener l = listener;
            AdSettings.post(() -> {
                initialized = true;
                if (l != null) {
                    l.onInitialized(() -> "stand-in ready");
                }
            });
        }
    }
}
