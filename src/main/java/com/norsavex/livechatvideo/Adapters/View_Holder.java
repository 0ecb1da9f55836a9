/*
 * Looks up the title and description views once, when the row is created, so binding only sets
 * their text; either field is null if the inflated layout lacks that id.
 */
package com.norsavex.livechatvideo.Adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;

/**
 * Holder for one item_comment row of RecyclerViewAdapter: its title and description.
 */
public class View_Holder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TextView description;

    public View_Holder(@NonNull View view) {
        super(view);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
    }
}
