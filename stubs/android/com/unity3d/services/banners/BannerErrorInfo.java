// Stand-in for Unity Ads' BannerErrorInfo: why a banner failed to load. The stand-in reports
// only BannerErrorCode.NO_FILL.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final BannerErrorCode errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
