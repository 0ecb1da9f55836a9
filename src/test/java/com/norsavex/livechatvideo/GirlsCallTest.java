/*
 * Loads the list of girls served by StandInServer into EB_GirlsCallActivity's ViewPager2 of cards,
 * and checks that tapping a card opens EB_VideoStreamActivity with that entry's image and video
 * addresses. The helpers open, tapFirstCard and assertWentTo are static so that other tests can
 * reuse them. open waits until either the adapter is set or a toast has been shown, so a test can
 * check either outcome. Also covered are the rewarded-ad detour on every second tap and the
 * messages for an empty list, a blank video and a stopped server.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norsavex.livechatvideo.activity.EB_GirlsCallActivity;
import com.norsavex.livechatvideo.activity.EB_VideoStreamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** The girls list from its https address into cards; a card opens the video stream. */
@RunWith(RobolectricTestRunner.class)
public class GirlsCallTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    /** The screen as the hub opens it, once the list request is answered. */
    static EB_GirlsCallActivity open() throws Exception {
        // Resetting toasts makes shownToastCount count only this screen's toasts, so the wait ends
        // on this screen's own failure message.
        ShadowToast.reset();
        EB_GirlsCallActivity a = Robolectric.buildActivity(EB_GirlsCallActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.cards);
        TestSupport.waitFor(() -> pager.getAdapter() != null || ShadowToast.shownToastCount() > 0);
        return a;
    }

    /** Taps the first card; returns the screen it started at once, if any. */
    static Intent tapFirstCard(EB_GirlsCallActivity a) throws Exception {
        // ViewPager2 keeps its pages in a RecyclerView as its first child. The wait lets layout
        // create the holder for position 0 before it is clicked.
        RecyclerView pages = (RecyclerView) ((ViewPager2) a.findViewById(R.id.cards)).getChildAt(0);
        TestSupport.waitFor(() -> pages.findViewHolderForAdapterPosition(0) != null);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview).performClick();
        // Returns null when the tap started nothing synchronously, as on the ad-first tap.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The screen finished and opened the given one. */
    static void assertWentTo(Class<?> next, Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listBecomesCardsAndEverySecondTapGoesThroughRewarded() throws Exception {
        EB_GirlsCallActivity a = open();
        // The default list has two entries, giving two cards.
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.cards)).getAdapter().getItemCount());
        Intent next = tapFirstCard(a);
        assertEquals(EB_VideoStreamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://localhost:8787/images/girl1.png", next.getStringExtra("image"));
        assertEquals("http://localhost:8787/clips/1.mp4", next.getStringExtra("video"));

        // The 2nd tap waits for the rewarded ad (none fills), then still opens the stream.
        EB_GirlsCallActivity b = open();
        // This is the second tap overall, so it starts nothing at first, then the screen finishes
        // once the ad reports no fill.
        assertNull(tapFirstCard(b));
        TestSupport.waitFor(b::isFinishing);
        assertWentTo(EB_VideoStreamActivity.class, b);
    }

    @Test
    public void emptyListBlankVideoAndServerDownAreReported() throws Exception {
        // Writing girls.json into the new folder replaces the served list, and the finally
        // restores the default one.
        Path list = TestSupport.serveFromNewFolder().resolve("girls.json");
        try {
            Files.writeString(list, "[]");
            open();
            assertEquals("No videos available", ShadowToast.getTextOfLatestToast());

            // A whitespace-only video still produces a card, but the tap refuses it and starts
            // nothing.
            Files.writeString(list, "[{\"name\":\"C\",\"image\":\"\",\"video\":\" \"}]");
            assertNull(tapFirstCard(open()));
            assertEquals("Video not available", ShadowToast.getTextOfLatestToast());

            // With the server stopped the list request fails, and the screen reports the failure
            // instead of showing cards.
            StandInServer.stop();
            open();
            assertEquals("Unable to load videos", ShadowToast.getTextOfLatestToast());
        } finally {
            TestSupport.serveFromStubs();
        }
    }
}
