// Stand-in for the Audience Network SDK's NativeAdListener: AdListener plus the media download.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
