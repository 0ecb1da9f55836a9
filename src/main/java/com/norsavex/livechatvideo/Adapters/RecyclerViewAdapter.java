package com.norsavex.livechatvideo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.model.EB_Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists EB_Data titles and descriptions and animates the last row whenever it is bound.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<View_Holder> {
    private final List<EB_Data> dataList;
    private final Context context;

    //get the context and initialize the context and list in constructor
    public RecyclerViewAdapter(Context context, List<EB_Data> dataList) {
        this.context = context;
        // Keeps the caller's list itself, so insert and remove also change that list. A null list
        // is replaced with a private empty one.
        this.dataList = (dataList == null) ? new ArrayList<>() : dataList;
    }

    @NonNull
    @Override
    public View_Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        //inflate the item_comment layout
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_comment, viewGroup, false);
        //view holder get the current view to assign to the view holder
        return new View_Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull View_Holder view_holder, int i) {
        //d is the item at position i in the list
        EB_Data d = dataList.get(i);
        if (d!=null){
            if (view_holder.title!=null){
                view_holder.title.setText(d.title);
            }
            if (view_holder.description!=null){
                view_holder.description.setText(d.description);

            }
            // The last row animates on every bind, including when it scrolls back into view.
            if (i==dataList.size()-1){
                animate(view_holder);
            }

        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    //inserts the item at the given position, or at the end if the position is out of range
    public void insert(int position, EB_Data data) {
        if (data==null){
            return;
        }
        // Example: with size 3, position 7 or -1 inserts at 3.
        if (position < 0 || position > dataList.size()) {
            position = dataList.size();
        }
        dataList.add(position, data);
        notifyItemInserted(position);
    }

    //removes the item from the list and notifies the adapter

    public  void remove(EB_Data data){
        if (data!=null){
            // indexOf uses equals and finds only the first match. An item not in the list changes
            // nothing.
            int position = dataList.indexOf(data);
            if (position >= 0) {
                dataList.remove(position);
                notifyItemRemoved(position);
            }
        }
    }
    private void animate(RecyclerView.ViewHolder viewHolder){
        if (context==null || viewHolder==null || viewHolder.itemView==null){return;}
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce_interpolator);
        viewHolder.itemView.startAnimation(animation);
    }
}
