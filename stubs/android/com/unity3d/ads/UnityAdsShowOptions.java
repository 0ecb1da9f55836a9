// Stand-in for Unity Ads' UnityAdsShowOptions: extra options for UnityAds.show (none used).
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
