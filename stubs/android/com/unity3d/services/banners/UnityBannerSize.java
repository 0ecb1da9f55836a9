// Stand-in for Unity Ads' UnityBannerSize: a banner's width and height in dp.
package com.unity3d.services.banners;

public class UnityBannerSize {
    /**
     * The width and height are dropped; the real class returns them from getWidth() and
     * getHeight().
     */
    public UnityBannerSize(int width, int height) {
    }
}
