// Stand-in for the Audience Network SDK's AdOptionsView, the AdChoices badge of a native ad: a
// plain, empty Android view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    /**
     * Both ad arguments are ignored, whereas the SDK's view draws the AdChoices icon for that ad.
     */
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
