/*
 * Exercises EBAdManager against Audience Network and Unity Ads classes whose fill each test
 * switches with setTestFill, stepping the main looper clock with idle. showsAd and skipped are the
 * probes: a shown full-screen ad starts a 12 s gap during which further requests run their action
 * at once, so skipped right after a request tells whether an ad showed. freshProcess between
 * phases gives a new manager, so gap and cool-down state do not carry over. Banners are checked on
 * EB_RoomActivity, which requests one when created.
 */
package com.norsavex.livechatvideo.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.TestSupport;
import com.norsavex.livechatvideo.activity.EB_RoomActivity;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** EBAdManager's banner, interstitial, rewarded and native ads, its gap and cool-downs. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Never reset between phases, so expected counts keep rising across a test, as the 1, 2, 3 of
     * the rewarded test.
     */
    private final AtomicInteger done = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void interstitialTriesFacebookThenUnityAndAlwaysRunsTheAction() throws Exception {
        Activity a = room();
        AdSettings.setTestFill(true);
        assertTrue(showsAd(a));
        // Lets the shown ad's posted callbacks run before the next phase.
        idle(1000);

        TestSupport.freshProcess();
        UnityAds.setTestFill(true);
        assertTrue(showsAd(a));
        idle(1000);

        TestSupport.freshProcess();
        // Neither network fills: the action still runs once within the 500 ms inside showsAd, but
        // no gap follows, so it returns false.
        assertFalse(showsAd(a));
    }

    @Test
    public void rewardedShowsUnityElseFallsBackToInterstitial() throws Exception {
        Activity a = room();
        UnityAds.setTestFill(true);
        EBAdManager.get().showRewarded(a, done::incrementAndGet);
        idle(300); // the rewarded ad shows on the first check, 250 ms in
        assertEquals(1, done.get());
        // True: the rewarded ad counts as a show and starts the same 12 s gap as an interstitial.
        assertTrue(skipped(a));
        idle(1000);

        TestSupport.freshProcess();
        AdSettings.setTestFill(true);
        EBAdManager.get().showRewarded(a, done::incrementAndGet);
        idle(300);
        // Still 1, the count from the first phase: Unity has no fill here, so the action waits for
        // the Facebook interstitial used instead, which runs it by 1.3 s.
        assertEquals(1, done.get());
        idle(1000); // the Facebook interstitial stands in
        assertEquals(2, done.get());
        assertTrue(skipped(a));
        idle(1000);

        TestSupport.freshProcess();
        EBAdManager.get().showRewarded(a, done::incrementAndGet);
        idle(1000);
        // Neither network fills, yet the action still runs, making 3.
        assertEquals(3, done.get());
    }

    @Test
    public void twelveSecondGapBetweenFullScreenAds() {
        Activity a = room();
        AdSettings.setTestFill(true);
        EBAdManager.get().showInterstitial(a, done::incrementAndGet);
        idle(1000); // shown 250 ms in
        assertEquals(1, done.get());

        // 1 s after the first request and 0.75 s after its show, well inside the gap.
        EBAdManager.get().showRewarded(a, done::incrementAndGet);
        assertEquals("turned away at once, its action runs", 2, done.get());
        idle(11000); // 11.75 s after the show
        assertTrue(skipped(a));
        idle(500); // 12.25 s
        assertTrue(showsAd(a));
    }

    @Test
    public void failedLoadIsNotRetriedFor30Seconds() {
        Activity a = room();
        assertFalse(showsAd(a)); // both networks fail at once
        AdSettings.setTestFill(true);
        UnityAds.setTestFill(true);
        // Fill is now on, but the failed loads' 30 s cool-down still applies: 28.5 s plus the 500
        // ms inside showsAd puts the next request at 29 s.
        idle(28500);
        assertFalse("29 s: still cooling down", showsAd(a));
        // The next request comes 30 s after the failed loads, when the cool-down is over.
        idle(500);
        assertTrue("30 s: loads again", showsAd(a));
    }

    @Test
    public void bannerFacebookFirstThenUnity() {
        AdSettings.setTestFill(true);
        UnityAds.setTestFill(true);
        Activity a = room();
        ViewGroup fb = a.findViewById(R.id.fb_banner_container);
        ViewGroup unity = a.findViewById(R.id.bannerAd);
        assertEquals(View.VISIBLE, fb.getVisibility());
        assertTrue(fb.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, unity.getVisibility());

        // A new activity each time with the same EBAdManager; only the fill settings change
        // between them.
        AdSettings.setTestFill(false);
        a = room();
        fb = a.findViewById(R.id.fb_banner_container);
        unity = a.findViewById(R.id.bannerAd);
        assertEquals(View.GONE, fb.getVisibility());
        assertEquals(View.VISIBLE, unity.getVisibility());
        assertTrue(unity.getChildAt(0) instanceof BannerView);

        UnityAds.setTestFill(false);
        a = room();
        assertEquals(View.GONE, a.findViewById(R.id.fb_banner_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bannerAd).getVisibility());
    }

    @Test
    public void nativeAdFillsTheFacebookCard() {
        Activity a = room();
        NativeAdLayout slot = new NativeAdLayout(a);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(slot);
        EBAdManager.get().showFacebookNative(a, slot);
        idle(100);
        // With no fill the slot is hidden.
        assertEquals(View.GONE, slot.getVisibility());

        AdSettings.setTestFill(true);
        EBAdManager.get().showFacebookNative(a, slot);
        idle(100);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(1, slot.getChildCount());
        // Every text getter of the NativeAd used here gives null, so this label is not taken from
        // the ad.
        assertEquals("Sponsored", ((TextView) slot.findViewById(R.id.native_ad_sponsored_label)).getText());
        assertTrue(((ViewGroup) slot.findViewById(R.id.ad_choices_container)).getChildAt(0) instanceof AdOptionsView);
        // INVISIBLE rather than GONE: the ad reports no call to action, and the button is hidden
        // while keeping its layout space.
        assertEquals(View.INVISIBLE, slot.findViewById(R.id.native_ad_call_to_action).getVisibility());
    }

    /** The room screen, which requests its banner on create, with every posted callback run. */
    private static Activity room() {
        Activity a = Robolectric.buildActivity(EB_RoomActivity.class).setup().get();
        // Runs callbacks posted during setup, such as the banner's load result, before the test
        // reads the views.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Requests an interstitial: its action waits for the ad or the empty wait, then runs once.
     * True when an ad was shown, seen as the 12 s gap turning the next request away.
     */
    private boolean showsAd(Activity a) {
        int before = done.get();
        EBAdManager.get().showInterstitial(a, done::incrementAndGet);
        // Fails if the 12 s gap turned the request away, since that runs the action at once; a
        // cool-down does not, it only ends the wait without an ad.
        assertEquals(before, done.get());
        // 500 ms is enough in every phase here for the action to run, whether an ad showed or none
        // came.
        idle(500);
        assertEquals(before + 1, done.get());
        return skipped(a);
    }

    /** True when a full-screen request is turned away at once (its action runs synchronously). */
    private static boolean skipped(Activity a) {
        // An array so the lambda can set it; it is true only if the action ran before
        // showInterstitial returned. This is a real request: when not turned away, it goes on like
        // any other.
        boolean[] ran = {false};
        EBAdManager.get().showInterstitial(a, () -> ran[0] = true);
        return ran[0];
    }
}
