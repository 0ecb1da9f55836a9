package com.norsavex.livechatvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.AdSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared by the tests: a process as at its start, and waiting on what other threads deliver. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server up, signed out, an empty Firestore, no ad fill, a new EBAdManager. */
    public static void freshProcess() throws Exception {
        StandInServer.start();
        FirebaseAuth.resetForTesting();
        FirebaseFirestore.resetForTesting();
        AdSettings.setTestFill(false);
        UnityAds.setTestFill(false);
        Field instance = EBAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, letting real time pass for other threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
