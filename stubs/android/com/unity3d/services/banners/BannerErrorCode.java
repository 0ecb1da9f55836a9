// Stand-in for Unity Ads' BannerErrorCode: the kind of a banner load failure.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL
}
