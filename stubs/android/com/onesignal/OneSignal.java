// Stand-in for the OneSignal push SDK's OneSignal entry point: initWithContext does nothing, as
// no push service is reachable here.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {
    }

    public static void initWithContext(Context context, String appId) {
    }
}
