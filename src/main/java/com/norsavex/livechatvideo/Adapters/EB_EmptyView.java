/*
 * A RecyclerView view holder that only wraps the given item view, adding no fields or binding
 * logic.
 */
package com.norsavex.livechatvideo.Adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EB_EmptyView extends RecyclerView.ViewHolder{
    public EB_EmptyView(View itemView) {
        super(itemView);
    }
}
