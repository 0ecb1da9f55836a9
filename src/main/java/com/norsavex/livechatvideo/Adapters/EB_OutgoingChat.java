/*
 * Holds the views of one outgoing chat bubble and fills them by the same rules as the incoming
 * holder: the message text as given, and the message time as a 12-hour clock with AM or PM.
 */
package com.norsavex.livechatvideo.Adapters;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_ChatModel;

import java.util.Date;

public class EB_OutgoingChat extends RecyclerView.ViewHolder {
    private final TextView messageText;
    public final LinearLayout messageLayout;
    private final TextView time;


    public EB_OutgoingChat(@NonNull View view) {
        super(view);

        messageLayout = view.findViewById(R.id.message_container);
        messageText = view.findViewById(R.id.message_text);
        time = view.findViewById(R.id.time);
    }

    public void bind(EB_ChatModel ebMessageChat) {
        // A null message leaves the views untouched, and a missing text or time view is skipped by
        // itself.
        if (ebMessageChat!=null){
            if (messageText!=null){
                messageText.setText(ebMessageChat.getMessage());
            }
            if (time!=null){
                // The time is formatted in the device's time zone, and "hh" pads the hour, so 9:30
                // in the morning shows as "09:30 AM".
                Date date = new Date(ebMessageChat.getMessageTime());
                CharSequence timeText = DateFormat.format("hh:mm a", date);
                time.setText(timeText.toString());
            }
        }
    }
}
