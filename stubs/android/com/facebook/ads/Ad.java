// Stand-in for the Audience Network SDK's Ad: the common type of the ad objects (InterstitialAd,
// AdView, NativeAd) that listener callbacks receive.
package com.facebook.ads;

public interface Ad {
}
