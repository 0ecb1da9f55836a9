package com.norsavex.livechatvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_StrangerAdapter;

import java.util.ArrayList;

/**
 * Lists chat rooms. Three parallel lists, matched by index, feed the adapter.
 */
public class EB_StrangerActivity extends AppCompatActivity {

    public ArrayList<String> arrayListOne = new ArrayList<>();
    public ArrayList<String> arrayListTwo = new ArrayList<>();
    public ArrayList<String> arrayListFour = new ArrayList<>();

    public RecyclerView recycler;
    public EB_StrangerAdapter strangerAdapter;
    public Activity activity;

    private int value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_stranger);

        // Chooses the back target. A missing extra reads as 0, which leads back to
        // EB_MoreShowActivity.
        value = getIntent().getIntExtra("value", 0);

        activity = this;

        recycler = findViewById(R.id.recyclerview);

        populateArrayList();

        recycler.setLayoutManager(new LinearLayoutManager(this));
        strangerAdapter = new EB_StrangerAdapter(
                this,
                arrayListOne,
                arrayListTwo,
                arrayListFour
        );

        recycler.setAdapter(strangerAdapter);


        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    private void goBack() {
        // 0 comes from EB_MoreShowActivity. Any other value returns to EB_RoomActivity.
        if (value == 0) {
            startActivity(new Intent(this, EB_MoreShowActivity.class));
        } else {
            startActivity(new Intent(this, EB_RoomActivity.class));
        }

        finish();
    }

    private void populateArrayList() {
        // Clearing first keeps a repeated call from doubling the entries.
        arrayListOne.clear();
        arrayListTwo.clear();
        arrayListFour.clear();

        // The three lists must stay the same length, 13 each, and in the same order. Entry i of
        // each describes one room. For example, index 0 pairs "Global Friends" with the first
        // description and "1462".
        arrayListOne.add("Global Friends");
        arrayListOne.add("Family & Home");
        arrayListOne.add("Open Chat");
        arrayListOne.add("Regional");
        arrayListOne.add("Social Chat");
        arrayListOne.add("Friendly Chat");
        arrayListOne.add("Conference");
        arrayListOne.add("Business");
        arrayListOne.add("Desi Chats");
        arrayListOne.add("Stranger");
        arrayListOne.add("Trending Chat");
        arrayListOne.add("Bollywood");
        arrayListOne.add("Hollywood");

        arrayListTwo.add("Meet new people worldwide and enjoy safe friendly conversations.");
        arrayListTwo.add("Join friendly family-style discussions with respectful users.");
        arrayListTwo.add("Explore open conversations and meet people with different interests.");
        arrayListTwo.add("Meet chatters from nearby regions and local communities.");
        arrayListTwo.add("Join light social conversations and make new online friends.");
        arrayListTwo.add("A friendly space to talk, share thoughts, and connect online.");
        arrayListTwo.add("Enjoy group conversations with multiple people in one room.");
        arrayListTwo.add("Discuss business ideas, work, networking, and opportunities.");
        arrayListTwo.add("Connect with desi users and enjoy casual community chats.");
        arrayListTwo.add("Talk with random strangers and discover new conversations.");
        arrayListTwo.add("Join trending rooms and see what people are talking about.");
        arrayListTwo.add("Discuss Hindi movies, actors, songs, and entertainment updates.");
        arrayListTwo.add("Chat about movies, shows, celebrities, and entertainment news.");

        // The counts are stored as strings and handed to the adapter as such.
        arrayListFour.add("1462");
        arrayListFour.add("2793");
        arrayListFour.add("3197");
        arrayListFour.add("1188");
        arrayListFour.add("1324");
        arrayListFour.add("2807");
        arrayListFour.add("3343");
        arrayListFour.add("1708");
        arrayListFour.add("2664");
        arrayListFour.add("3162");
        arrayListFour.add("1284");
        arrayListFour.add("2586");
        arrayListFour.add("3131");
    }
}
