/*
 * Two Robolectric checks on startup. The first reads the Application and the launcher from the
 * merged manifest and idles the main looper so work queued during Application creation has run
 * before the SDK flags are read. The second clears the EB_Config fields that api_call_alt fills,
 * calls it, and waits until limit becomes 5 before comparing every field.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.norsavex.livechatvideo.activity.EB_HomeActivity;
import com.norsavex.livechatvideo.videochat.EB_Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's Application starts the SDKs and the launcher is the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestStartsSdksAndLauncherIsHome() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EB_AppController);

        // Runs the work posted during Application creation, which the two SDK checks below depend
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EB_AppController.unitySDKInitial);
        assertTrue(AudienceNetworkAds.isInitialized(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EB_HomeActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void apiCallAltFillsConfigFromHolaUrl() throws Exception {
        TestSupport.freshProcess();
        // Reset to values the response has to overwrite, so each assertion below proves a write.
        EB_Config.user = EB_Config.pass = EB_Config.wsUrl = EB_Config.turn = null;
        EB_Config.percent = EB_Config.limit = 0;
        // Starts true, so the false expected at the end shows the response turned it off.
        EB_Config.video_call = true;
        ((EB_AppController) RuntimeEnvironment.getApplication()).api_call_alt();
        // The answer arrives on another thread; the other fields are only compared once limit has
        // reached 5.
        TestSupport.waitFor(() -> EB_Config.limit == 5);
        assertEquals("standin", EB_Config.user);
        assertEquals("standin-secret", EB_Config.pass);
        assertEquals("ws://localhost:8788", EB_Config.wsUrl);
        assertEquals("turn:localhost:3478", EB_Config.turn);
        assertEquals(4, EB_Config.percent);
        assertEquals(false, EB_Config.video_call);
    }
}
