/*
 * Shows a chat conversation in a RecyclerView, choosing for each message between an outgoing and
 * an incoming bubble layout. A message counts as outgoing when its user id equals the user id
 * stored in EB_SharedPreferences. getItemViewType makes that choice, onCreateViewHolder inflates
 * the matching layout into an EB_OutgoingChat or EB_IncomingChat holder, and onBindViewHolder
 * passes the message to that holder's bind. setMessagesModelClass swaps in a whole new list and
 * redraws every row.
 */
package com.norsavex.livechatvideo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_ChatModel;
import com.norsavex.livechatvideo.videochat.EB_SharedPreferences;

import java.util.ArrayList;

public class EB_ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int DESIGN_INCOMING = 1;
    private static final int DESIGN_OUTGOING = 2;
    private final Context context;
    private ArrayList<EB_ChatModel> ebChatModels = new ArrayList<>();
    private final EB_SharedPreferences ebSharedPreferences;

    public EB_ChatAdapter(Context context) {
        this.context = context;
        ebSharedPreferences = new EB_SharedPreferences(context);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show only after
     * another notify call; null becomes an empty list.
     */
    public void setMessagesModelClass(ArrayList<EB_ChatModel> chatModelClasses) {
        if(chatModelClasses == null){
            ebChatModels = new ArrayList<>();
        }else {
            ebChatModels = chatModelClasses;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        EB_ChatModel ebChatModel = ebChatModels.get(position);
        // A null message or a null sender id falls back to incoming. For example, with stored id
        // "u1", a message from "u1" gives 2 and one from "u2" gives 1.
        if (ebChatModel!=null && ebChatModel.getMessageUserId()!=null && ebChatModel.getMessageUserId().equals(ebSharedPreferences.getUserId())){
            return DESIGN_OUTGOING;
        }
        return DESIGN_INCOMING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType==DESIGN_OUTGOING){
            View view = inflater.inflate(R.layout.eb_outgoing_chat, parent, false);
           return new EB_OutgoingChat(view);
        }else {
            View view = inflater.inflate(R.layout.eb_incoming_chat, parent, false);
           return new EB_IncomingChat(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EB_ChatModel ebChatModel = ebChatModels.get(position);
        // A null entry binds nothing, so a recycled holder keeps whatever text it last showed.
        if (ebChatModel != null) {
            if (holder instanceof EB_IncomingChat) {
                ((EB_IncomingChat) holder).bind(ebChatModel);
            } else if (holder instanceof EB_OutgoingChat) {
                ((EB_OutgoingChat) holder).bind(ebChatModel);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (ebChatModels==null){
            return 0;
        }
        return ebChatModels.size();
    }


}
