/*
 * Lists thirteen chat rooms in a RecyclerView, built from three parallel lists of names,
 * descriptions and counts that EB_StrangerAdapter receives together. The int extra "value" records
 * which screen opened this one and decides where back leads. A value of 0, also the default when
 * the extra is absent, returns to EB_MoreShowActivity, and any other value returns to
 * EB_RoomActivity.
 */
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

public class EB_StrangerActivity extends AppCompatActivity {

    /**
     * names, descriptions and counts are parallel: entry i in each describes the same room, so all
     * three must keep equal length and the same order.
     */
    public ArrayList<String> names = new ArrayList<>();
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> counts = new ArrayList<>();

    public RecyclerView recycler;
    public EB_StrangerAdapter strangerAdapter;
    public Activity activity;

    private int value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_stranger);

        // EB_MoreShowActivity sends 0 and EB_RoomActivity sends 1; goBack reads the stored value
        // later.
        value = getIntent().getIntExtra("value", 0);

        activity = this;

        recycler = findViewById(R.id.recyclerview);

        // The lists are filled before the adapter is built, so it starts with all thirteen rows.
        populateArrayList();

        recycler.setLayoutManager(new LinearLayoutManager(this));
        strangerAdapter = new EB_StrangerAdapter(
                this,
                names,
                descriptions,
                counts
        );

        recycler.setAdapter(strangerAdapter);


        // Back starts the calling screen explicitly and finishes rather than popping the stack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    private void goBack() {
        // Example: opened from the room screen with value 1, back starts EB_RoomActivity; with no
        // extra, value is 0 and back goes to EB_MoreShowActivity.
        if (value == 0) {
            startActivity(new Intent(this, EB_MoreShowActivity.class));
        } else {
            startActivity(new Intent(this, EB_RoomActivity.class));
        }

        finish();
    }

    private void populateArrayList() {
        // Clearing first keeps a repeated call from doubling the rows.
        names.clear();
        descriptions.clear();
        counts.clear();

        names.add("Global Friends");
        names.add("Family & Home");
        names.add("Open Chat");
        names.add("Regional");
        names.add("Social Chat");
        names.add("Friendly Chat");
        names.add("Conference");
        names.add("Business");
        names.add("Desi Chats");
        names.add("Stranger");
        names.add("Trending Chat");
        names.add("Bollywood");
        names.add("Hollywood");

        // Descriptions follow the order of the names one to one; for example, the fourth describes
        // Regional.
        descriptions.add("Meet new people worldwide and enjoy safe friendly conversations.");
        descriptions.add("Join friendly family-style discussions with respectful users.");
        descriptions.add("Explore open conversations and meet people with different interests.");
        descriptions.add("Meet chatters from nearby regions and local communities.");
        descriptions.add("Join light social conversations and make new online friends.");
        descriptions.add("A friendly space to talk, share thoughts, and connect online.");
        descriptions.add("Enjoy group conversations with multiple people in one room.");
        descriptions.add("Discuss business ideas, work, networking, and opportunities.");
        descriptions.add("Connect with desi users and enjoy casual community chats.");
        descriptions.add("Talk with random strangers and discover new conversations.");
        descriptions.add("Join trending rooms and see what people are talking about.");
        descriptions.add("Discuss Hindi movies, actors, songs, and entertainment updates.");
        descriptions.add("Chat about movies, shows, celebrities, and entertainment news.");

        // Counts are fixed strings in the same order, e.g. "1462" belongs to Global Friends; they
        // are display text only and are not computed.
        counts.add("1462");
        counts.add("2793");
        counts.add("3197");
        counts.add("1188");
        counts.add("1324");
        counts.add("2807");
        counts.add("3343");
        counts.add("1708");
        counts.add("2664");
        counts.add("3162");
        counts.add("1284");
        counts.add("2586");
        counts.add("3131");
    }
}
