// Stand-in for Unity Ads' BannerErrorInfo: why a banner failed to load. The stand-in's banners
// fail only for lack of fill, and the app reads nothing from it.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    BannerErrorInfo() {
    }
}
