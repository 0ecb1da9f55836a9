// Stand-in for the Audience Network SDK's MediaView, the view that shows a native ad's media or icon: a
// plain, empty Android view, inflated from layout XML.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
