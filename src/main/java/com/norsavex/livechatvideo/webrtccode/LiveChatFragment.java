/*
 * Builds the in-call control overlay: it inflates the control layout, wires each button to a
 * callback on the host activity and shows a contact label. The host must implement OnCallEvents,
 * because onAttach casts the activity and every click handler reaches the host through that
 * reference. The toggle handlers read static flags on LiveChatActivity to choose an icon, then ask
 * the host to flip the state. onStart fills the label from the arguments, and showConnected later
 * replaces it with a generated name.
 */
package com.norsavex.livechatvideo.webrtccode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsavex.livechatvideo.R;

import java.util.Random;

import org.webrtc.RendererCommon;

public class LiveChatFragment extends Fragment {
    /**
     * Set by randomNumber to a value from 1 to 10000 and appended to the label in showConnected.
     */
    public int random_number;
    public OnCallEvents callEvents;
    ImageView blockbtn;
    ImageView swapcamerabtn;
    ImageView disconnectbtn;
    ImageView mutebtn;
    ImageView camonbtn;
    public RendererCommon.ScalingType scalingType;
    private TextView contactView;
    private ImageView speakerbtn;
    public String[] contactNames;
    private String randomText;
    public Random random;
    /**
     * Defaults to true, so the camera-swap button stays visible when there are no arguments or the
     * key is absent.
     */
    private boolean videoCallEnabled = true;

    public LiveChatFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View controlView = inflater.inflate(R.layout.fragment_call, container, false);

        // Create UI controls.
        swapcamerabtn = controlView.findViewById(R.id.camswapbtn);
        blockbtn = controlView.findViewById(R.id.block);
        contactView = controlView.findViewById(R.id.textName);
        disconnectbtn = controlView.findViewById(R.id.disconectbtn);
        speakerbtn = controlView.findViewById(R.id.speakerbtn);
        camonbtn = controlView.findViewById(R.id.camonbtn);
        mutebtn = controlView.findViewById(R.id.mutebtn);

        contactNames = new String[]{"Guest", "user"};

        random = new Random();

        // nextInt(2) returns 0 or 1, so each of the two names is picked with equal chance.
        randomText = contactNames[random.nextInt(contactNames.length)];

        randomNumber();

        // Add buttons click events.
        disconnectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // A dialog cannot be shown on a missing or finishing activity, so the call ends at
                // once without asking.
                if (activity == null || activity.isFinishing()) {
                    callend();
                } else {
                    // The "Stay" button has a null listener, so choosing it only closes the
                    // dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Leave Chat?")
                            .setMessage("Find a new user?")
                            .setPositiveButton("Leave", (dialog, which) -> callend())
                            .setNegativeButton("Stay", null)
                            .show();
                }
            }
        });

        blockbtn.setOnClickListener((View view) -> {
            callEvents.report_pop();
        });


        swapcamerabtn.setOnClickListener((View view) -> {
            callEvents.onCameraSwitch();
        });
        camonbtn.setOnClickListener((View view) -> {

            camvisibility();

        });

        mutebtn.setOnClickListener((View view) -> {

            switchMute();

        });
        speakerbtn.setOnClickListener((View view) -> {
            switchspeaker();
        });

        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        return controlView;
    }

    private void camvisibility() {

        // The icon follows the flag as it was before the toggle: if the camera was on, the host is
        // asked to toggle it and the camera-off icon is shown.
        if (LiveChatActivity.camEnabled) {
            callEvents.onCameratoggle();
            camonbtn.setImageResource(R.drawable.ic_camoff);
        } else {
            callEvents.onCameratoggle();
            camonbtn.setImageResource(R.drawable.ic_camon);
        }

    }

    private void switchspeaker() {
        // Same pattern as the camera toggle: a speaker that was on gets the speaker-off icon after
        // the host toggles it.
        if (LiveChatActivity.speakerenabled) {
            callEvents.onToggleSpeaker();
            speakerbtn.setImageResource(R.drawable.ic_speakeroff);
        } else {
            callEvents.onToggleSpeaker();
            speakerbtn.setImageResource(R.drawable.ic_speakeron);

        }

    }

    public void randomNumber() {
        // nextInt(10000) yields 0 to 9999, so adding 1 gives 1 to 10000; for example, a draw of 0
        // becomes 1.
        random_number = new Random().nextInt(10000) + 1;
    }

    private void switchMute() {
        // Same pattern again: a mic that was on gets the mic-off icon after the host toggles it.
        if (LiveChatActivity.micEnabled) {
            callEvents.onToggleMic();
            mutebtn.setImageResource(R.drawable.ic_micoff);
        } else {
            callEvents.onToggleMic();
            mutebtn.setImageResource(R.drawable.ic_mic);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        if (args != null) {
            // The room ID stored under this key is shown as the contact name; it is null if the
            // key is missing.
            String contactName = args.getString("org.appspot.apprtc.ROOMID");
            contactView.setText(contactName);
            videoCallEnabled = args.getBoolean("org.appspot.apprtc.VIDEO_CALL", true);
        }
        // INVISIBLE hides the swap button but keeps its layout space, so the other buttons do not
        // shift.
        if (!videoCallEnabled) {
            swapcamerabtn.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement OnCallEvents; the cast runs on
        // attach, before onCreateView sets up the click handlers.
        callEvents = (OnCallEvents) activity;
    }


    public void showConnected(final String status) {
        // Joins the name picked in onCreateView with the number and no space: "Guest" and 42 give
        // "connected to Guest42".
        contactView.setText("connected to " + randomText + random_number);


    }

    /**
     * Interface for fragment to call host activity functions.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        boolean onToggleSpeaker();

        boolean onToggleMic();

        boolean onCameratoggle();

        void report_pop();

        void onCameraSwitch();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);
    }

    public void callend() {
        // Used both directly and from the dialog's "Leave" button, so either path reaches the same
        // host hang-up.
        callEvents.onCallHangUp();
    }
}
