// Stand-in for the Audience Network SDK's AudienceNetworkAds: SDK initialization. initialize()
// succeeds: the init listener's onInitialized gets a successful InitResult, posted to the main
// looper, and isInitialized() is true from then on.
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

    public interface InitResult {
        boolean isSuccess();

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
                    l.onInitialized(new InitResult() {
                        @Override
                        public boolean isSuccess() {
                            return true;
                        }

                        @Override
                        public String getMessage() {
                            return "Initialized";
                        }
                    });
                }
            });
        }
    }
}
