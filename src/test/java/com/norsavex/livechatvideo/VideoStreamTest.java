/*
 * Drives EB_VideoStreamActivity with the intent GirlsCallTest captures when its first card is
 * tapped. The first test checks the clip URI and playback, the restart after completion, Glide's
 * picture replacing the placeholder, the chat list scrolling to its last message and the sending
 * of a new one. The second covers the block dialog and an intent with no video. Leaving is checked
 * each time with GirlsCallTest.assertWentTo against EB_GirlsCallActivity.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.activity.EB_GirlsCallActivity;
import com.norsavex.livechatvideo.activity.EB_VideoStreamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The girl's video loops with her picture and a scrolling chat; end call or report leave. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {

    private EB_VideoStreamActivity stream;

    /** The stream as the girls call screen starts it from its first card. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // The stream gets the same extras the girls call screen puts in the intent it starts.
        Intent intent = GirlsCallTest.tapFirstCard(GirlsCallTest.open());
        stream = Robolectric.buildActivity(EB_VideoStreamActivity.class, intent).setup().get();
    }

    /**
     * The count is read right after the click with no looper idle, so a new row must be added
     * synchronously to show up in it.
     */
    private int sendAndCount(String text) {
        ((EditText) stream.findViewById(R.id.etComment)).setText(text);
        stream.findViewById(R.id.send).performClick();
        return ((RecyclerView) stream.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void videoLoopsWithPictureAndChatThenEndCallLeaves() throws Exception {
        VideoView video = stream.findViewById(R.id.videoView);
        assertEquals("http://localhost:8787/clips/1.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // Pausing first makes the next isPlaying check meaningful: only the completion listener
        // can have started playback again.
        video.pause();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isPlaying());

        // Glide's picture replaces the ic_profile placeholder (cropped to the 48dp view).
        ImageView profile = stream.findViewById(R.id.imgprofile);
        // Compared by bitmap width, so a downloaded picture exactly as wide as ic_profile would
        // never end the wait below.
        int placeholder = ((BitmapDrawable) stream.getDrawable(R.drawable.ic_profile)).getBitmap().getWidth();
        // waitFor gives real time because the picture arrives from another thread.
        TestSupport.waitFor(() -> ((BitmapDrawable) profile.getDrawable()).getBitmap().getWidth() != placeholder);

        RecyclerView chat = stream.findViewById(R.id.recyclerview);
        // Nine messages at first; 3 s of looper time later the list has scrolled so that position
        // 8, the last, is visible.
        assertEquals(9, chat.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(8, ((LinearLayoutManager) chat.getLayoutManager()).findLastVisibleItemPosition());

        // Only spaces is not sent, so the count stays 9; "hello there" makes it 10 at once.
        assertEquals(9, sendAndCount("  "));
        assertEquals(10, sendAndCount("hello there"));
        // Another 3 s lets the list scroll to and bind the new row; before that
        // findViewHolderForAdapterPosition can give null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Position 9 is the new message, titled with the sender "You".
        RecyclerView.ViewHolder last = chat.findViewHolderForAdapterPosition(9);
        assertEquals("You hello there", ((TextView) last.itemView.findViewById(R.id.title)).getText() + " "
                + ((TextView) last.itemView.findViewById(R.id.description)).getText());

        stream.findViewById(R.id.endCall).performClick();
        GirlsCallTest.assertWentTo(EB_GirlsCallActivity.class, stream);
    }

    @Test
    public void reportLeavesAndMissingVideoGoesBack() {
        stream.findViewById(R.id.block).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mmdl_tv_2).performClick();
        assertEquals("User blocked successfully", ShadowToast.getTextOfLatestToast());
        GirlsCallTest.assertWentTo(EB_GirlsCallActivity.class, stream);

        // Only the image extra, no video: setup itself shows the toast and leaves.
        EB_VideoStreamActivity noVideo = Robolectric.buildActivity(EB_VideoStreamActivity.class,
                new Intent().putExtra("image", "http://localhost:8787/images/girl1.png")).setup().get();
        assertEquals("Video not available", ShadowToast.getTextOfLatestToast());
        GirlsCallTest.assertWentTo(EB_GirlsCallActivity.class, noVideo);
    }
}
