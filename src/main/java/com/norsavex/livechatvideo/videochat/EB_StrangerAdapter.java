/*
 * Shows stranger rooms from three parallel string lists, one row each with a name, a description
 * and "<count> online". Tapping any row plays a push animation, starts EB_BetweenActivity and
 * finishes the host activity. The isOpening flag lets only the first tap through.
 */
package com.norsavex.livechatvideo.videochat;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.activity.EB_BetweenActivity;

import java.util.ArrayList;

public class EB_StrangerAdapter extends RecyclerView.Adapter<EB_StrangerAdapter.ViewHolder> {

    /**
     * getItemCount uses this list's size, so descriptions and counts need at least as many
     * entries, or binding throws IndexOutOfBoundsException.
     */
    private final ArrayList<String> names;
    private final ArrayList<String> descriptions;
    private final ArrayList<String> counts;
    private final Activity activity;
    /**
     * Never reset, so after the first tap every row ignores clicks for the adapter's lifetime.
     */
    private volatile boolean isOpening = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvDescription, tvCount;
        RelativeLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.vi_cl_MainBackground);
            tvName = itemView.findViewById(R.id.name);
            tvDescription = itemView.findViewById(R.id.des);
            tvCount = itemView.findViewById(R.id.vi_tv_Count);
        }
    }

    public EB_StrangerAdapter(Activity activity,
                              ArrayList<String> names,
                              ArrayList<String> descriptions,
                              ArrayList<String> counts) {

        this.activity = activity;
        this.names = names;
        this.descriptions = descriptions;
        this.counts = counts;
    }

    @NonNull
    @Override
    public EB_StrangerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity)
                .inflate(R.layout.eb_stranger_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EB_StrangerAdapter.ViewHolder holder, int position) {

        holder.tvName.setText(names.get(position));
        holder.tvDescription.setText(descriptions.get(position));
        // A count of "12" shows as "12 online".
        holder.tvCount.setText(counts.get(position) + " online");

        // Set again on each bind, replacing the listener of a recycled holder. The listener
        // ignores position, so every row opens the same screen.
        holder.layout.setOnClickListener(v -> {

            if (isOpening) return;
            isOpening = true;

            v.startAnimation(
                    AnimationUtils.loadAnimation(activity, R.anim.viewpush)
            );

            activity.startActivity(
                    new Intent(activity, EB_BetweenActivity.class)
            );

            activity.finish();
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }
}
