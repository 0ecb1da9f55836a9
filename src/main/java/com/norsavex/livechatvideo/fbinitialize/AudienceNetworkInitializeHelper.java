/*
 * Starts the Audience Network SDK only while it does not yet report itself initialized, so
 * repeated calls skip the build once startup is done. Each start attaches a new instance of this
 * class as its listener, and that listener logs the SDK's result message.
 */
package com.norsavex.livechatvideo.fbinitialize;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Initializes the Audience Network SDK once per process and logs the result.
 */
public class AudienceNetworkInitializeHelper implements AudienceNetworkAds.InitListener {
    private static final String TAG = "AudienceNetwork";

    public static void initialize(Context context) {
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AudienceNetworkInitializeHelper())
                    .initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d(TAG, result.getMessage());
    }
}
