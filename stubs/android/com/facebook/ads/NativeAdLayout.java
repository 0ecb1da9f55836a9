// Stand-in for the Audience Network SDK's NativeAdLayout, the layout that holds a native ad: a plain,
// empty Android view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }
}
