/*
 * onCreate saves the audio state, builds the EGL context and small-view renderer, creates the
 * local tracks, attaches the control fragment, and then picks the clip path or the room path. On
 * the room path, socket messages are posted to the UI thread and handled by onSignal, which drives
 * the PeerConnection through paired, offer, answer, candidate and bye. sdpObserver and
 * peerObserver send descriptions and candidates back out through signal. Every ending passes
 * through endCall, which frees things in dependency order and nulls each field, so onDestroy can
 * call it again without harm.
 */
package com.norsavex.livechatvideo.webrtccode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.norsavex.livechatvideo.R;
import com.norsavex.livechatvideo.videochat.EB_Config;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The call screen EB_BetweenActivity starts for result. The partner is the clip
 * EB_Config.mediaUrl + media_number + ".mp4" when EB_Config.video_call is false, otherwise a
 * stranger paired by the room server at EB_Config.wsUrl and reached over a PeerConnection that
 * carries this side's camera and microphone tracks and renders the stranger's video full screen.
 * Either way the own camera shows in the small view. The controls are LiveChatFragment's. Every
 * way out ends the call through hangUp, so EB_BetweenActivity closes too.
 */
public class LiveChatActivity extends AppCompatActivity implements LiveChatFragment.OnCallEvents {

    private static final String TAG = "LiveChatActivity";

    // LiveChatFragment reads these before each toggle to choose the button's icon.
    public static boolean camEnabled = true;
    public static boolean micEnabled = true;
    public static boolean speakerenabled = true;

    /**
     * Both local tracks are added under this one stream id, so the partner receives them as a
     * single stream.
     */
    private static final List<String> STREAM_IDS = Collections.singletonList("ARDAMS");

    private LiveChatFragment callFragment;
    // Holds the clip's player, or the renderer of the stranger's video.
    private FrameLayout fullscreenView;
    /**
     * Holds pipRenderer; onCameratoggle hides it while the camera is off.
     */
    private FrameLayout pipView;
    /**
     * One GL context is shared by both renderers, the codec factories and the capture texture
     * helper; it is released last in releaseLocalMedia, after everything that uses it.
     */
    private EglBase eglBase;
    /**
     * Created only for a video call and null in clip mode, which is why releaseLocalMedia checks
     * it.
     */
    private SurfaceViewRenderer fullscreenRenderer;
    private SurfaceViewRenderer pipRenderer;
    private PeerConnectionFactory factory;
    /**
     * Null when the device has no camera; every later use checks for that, and localVideoTrack
     * stays null with it.
     */
    private CameraVideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Set on the UI thread once the partner's video arrives; endCall takes it off
     * fullscreenRenderer before the renderer is released.
     */
    private VideoTrack remoteVideoTrack;
    private AudioManager audioManager;
    /**
     * These three hold the audio state found in onCreate, which endCall writes back.
     */
    private int savedAudioMode;
    private boolean savedMicrophoneMute;
    private boolean savedSpeakerphoneOn;
    /**
     * Only set in clip mode; endCall nulls it, so later null checks also cover a call that has
     * already ended.
     */
    private ExoPlayer exoPlayer;
    /**
     * Only set in a video call; endCall nulls it, so a second endCall does not send bye again.
     */
    private WebSocketClient webSocket;
    /**
     * Created on "paired"; code running off the UI thread copies it to a local first, because
     * endCall can null it meanwhile.
     */
    private PeerConnection peerConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eb_live_call);

        // The static flags keep their values from the previous call, so each new call starts with
        // camera, microphone and speaker on, matching the audio settings applied below.
        camEnabled = true;
        micEnabled = true;
        speakerenabled = true;

        fullscreenView = findViewById(R.id.fullscreen_video_view);
        pipView = findViewById(R.id.pip_video_view);

        // The audio settings are given back as they were when the call ends.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedAudioMode = audioManager.getMode();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        // Communication mode, with the microphone unmuted and the speaker on, is the state that
        // micEnabled and speakerenabled start from.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);

        // Created before any renderer or the factory, since all of them take its context.
        eglBase = EglBase.create();
        pipRenderer = new SurfaceViewRenderer(this);
        pipRenderer.init(eglBase.getEglBaseContext(), null);
        // The small view lies over the full-screen one, and shows the front camera as a mirror.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setMirror(true);
        pipView.addView(pipRenderer);
        // Needs eglBase and pipRenderer to be ready, because the camera track is sunk into
        // pipRenderer at once; the own preview shows in both modes.
        createLocalMedia();

        callFragment = new LiveChatFragment();
        // The fragment reads org.appspot.apprtc.ROOMID and VIDEO_CALL from these.
        callFragment.setArguments(getIntent().getExtras());
        // This activity implements the fragment's OnCallEvents, so the fragment's buttons land in
        // the toggle and hang-up methods below.
        getFragmentManager().beginTransaction()
                .add(R.id.call_fragment_container, callFragment)
                .commit();

        // Back ends the call rather than only finishing, so the audio settings are restored and
        // the result is set.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                hangUp();
            }
        });

        // The full-screen renderer must exist before connectToRoom, because onAddTrack sinks the
        // partner's video into it.
        if (EB_Config.video_call) {
            fullscreenRenderer = new SurfaceViewRenderer(this);
            fullscreenRenderer.init(eglBase.getEglBaseContext(), null);
            // Fills the whole view and crops the edges, rather than leaving bars.
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            fullscreenView.addView(fullscreenRenderer);
            connectToRoom();
        } else {
            playClip();
        }
    }

    /**
     * The microphone's track, and the camera's track shown in the small view. With no camera
     * there is no video track.
     */
    private void createLocalMedia() {
        // The library must be initialized before the builder below creates a factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(getApplicationContext())
                .createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        // The audio track exists even without a camera, so onToggleMic and createPeerConnection
        // can always use it.
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);

        videoCapturer = createCapturer();
        if (videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            // The false argument marks the source as a camera, not a screencast.
            videoSource = factory.createVideoSource(false);
            // The capturer passes its frames to the source's observer; initialize has to come
            // before startCapture.
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(),
                    videoSource.getCapturerObserver());
            // Requests 1280x720 at 30 frames per second; the camera may deliver the nearest format
            // it supports.
            videoCapturer.startCapture(1280, 720, 30);
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            // The own video is shown in the small view before any peer connection exists, and also
            // without one.
            localVideoTrack.addSink(pipRenderer);
        }
    }

    /** The front camera, else the first one; null when the device has none. */
    private CameraVideoCapturer createCapturer() {
        // Passing true captures into textures, which matches the SurfaceTextureHelper that
        // createLocalMedia gives the capturer.
        Camera1Enumerator enumerator = new Camera1Enumerator(true);
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null);
            }
        }
        // With cameras [back, front], the loop returns front; with [back] only, back is returned
        // here; with no cameras the result is null and no video track is made.
        return names.length > 0 ? enumerator.createCapturer(names[0], null) : null;
    }

    private void playClip() {
        // Plain concatenation: with media_number "2", "2.mp4" is appended directly to
        // EB_Config.mediaUrl, so that value has to end with its own separator.
        String mediaUrl = EB_Config.mediaUrl + EB_Config.media_number + ".mp4";

        exoPlayer = new ExoPlayer.Builder(this).build();
        StyledPlayerView playerView = new StyledPlayerView(this);
        // No on-screen player controls; the clip is steered only by the call controls and the
        // report dialog.
        playerView.setUseController(false);
        // Zoom fills the view by cropping, like the video call's ASPECT_FILL renderer.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setPlayer(exoPlayer);
        fullscreenView.addView(playerView);
        // The player's callbacks arrive on the main looper it was built on, so they can touch
        // views and call hangUp directly.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_READY can come again after rebuffering, so showConnected and the
                // preference write may run more than once.
                if (state == Player.STATE_READY) {
                    callFragment.showConnected(mediaUrl);
                    // EB_BetweenActivity offers a used clip no more.
                    PreferenceManager.getDefaultSharedPreferences(LiveChatActivity.this).edit()
                            .putBoolean(EB_Config.media_number, true).apply();
                } else if (state == Player.STATE_ENDED) {
                    // A clip that plays to its end ends the call just like a hang-up.
                    hangUp();
                }
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                Log.e(TAG, "Clip failed: " + mediaUrl, e);
                // Any load or decode failure counts as no partner: the user gets a toast and the
                // call ends.
                Toast.makeText(LiveChatActivity.this, "User not found try again please", Toast.LENGTH_SHORT).show();
                hangUp();
            }
        });
        // prepare starts loading and play sets the player to start as soon as it is ready, so
        // STATE_READY above fires once buffering allows.
        exoPlayer.setMediaItem(MediaItem.fromUri(mediaUrl));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Joins the room named by the ROOMID extra. The room server pairs its callers two by two and
     * relays every other message to the partner; its callbacks come on the library's thread.
     */
    private void connectToRoom() {
        // A missing extra gives null here, and signal then sends join without the room key.
        String roomId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");

        webSocket = new WebSocketClient(URI.create(EB_Config.wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // join is the first message; the server answers later with "paired".
                signal("join", "room", roomId);
            }

            @Override
            public void onMessage(String message) {
                // Every message is posted to the UI thread in arrival order, so the PeerConnection
                // is only driven from one thread.
                runOnUiThread(() -> onSignal(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Also reached when the server cannot be reached at all. After hangUp the call
                // has already ended and callFailed does nothing.
                callFailed("Room server connection closed: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                // Only logged; ending the call is left to onClose.
                Log.e(TAG, "Room server error", ex);
            }
        };
        // connect returns at once, and the handshake and callbacks run on the library's own
        // thread.
        webSocket.connect();
    }

    private void onSignal(String message) {
        // Messages posted before finish() are dropped, so nothing touches a peer connection that
        // endCall has disposed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            // An unknown cmd matches no case and is ignored; a missing field throws JSONException
            // and is only logged, with the call carrying on.
            switch (json.getString("cmd")) {
                case "paired":
                    // The server decides which side offers; createPeerConnection reads this flag
                    // right after.
                    EB_Config.initiatorcheck = json.getBoolean("initiator");
                    createPeerConnection();
                    break;
                case "offer":
                    // Answering side: the offer is set and the answer requested straight away
                    // rather than from onSetSuccess; sdpObserver then sends the answer and sets it
                    // locally.
                    peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(
                            SessionDescription.Type.OFFER, json.getString("sdp")));
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                    break;
                case "answer":
                    peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(
                            SessionDescription.Type.ANSWER, json.getString("sdp")));
                    break;
                case "candidate":
                    // A candidate the connection refuses is only logged, and the call goes on with
                    // the others.
                    if (!peerConnection.addIceCandidate(new IceCandidate(json.getString("sdpMid"),
                            json.getInt("sdpMLineIndex"), json.getString("candidate")))) {
                        Log.w(TAG, "Candidate refused: " + message);
                    }
                    break;
                case "bye":
                    // The partner left, and hangUp ends this side too; its bye goes out only if
                    // the socket is still open.
                    Toast.makeText(this, "User left the chat", Toast.LENGTH_SHORT).show();
                    hangUp();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad signal: " + message, e);
        }
    }

    /**
     * The connection carries the local tracks. The initiator, chosen by the room server, makes the
     * offer; the other side answers it.
     */
    private void createPeerConnection() {
        // The single TURN server from EB_Config, with its credentials, is the only ICE server
        // given.
        PeerConnection.IceServer turnServer = PeerConnection.IceServer.builder(EB_Config.turn)
                .setUsername(EB_Config.user)
                .setPassword(EB_Config.pass)
                .createIceServer();

        // The factory returns null when it cannot build the connection, and that ends the call.
        peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(Collections.singletonList(turnServer)),
                peerObserver);
        if (peerConnection == null) {
            callFailed("No peer connection with TURN server " + EB_Config.turn);
            return;
        }
        // Tracks are added before createOffer so the offer describes them: audio always, video
        // only with a camera.
        peerConnection.addTrack(localAudioTrack, STREAM_IDS);
        if (localVideoTrack != null) {
            peerConnection.addTrack(localVideoTrack, STREAM_IDS);
        }
        // Only the initiator offers; the other side waits for the "offer" message in onSignal.
        if (EB_Config.initiatorcheck) {
            peerConnection.createOffer(sdpObserver, new MediaConstraints());
        }
    }

    /**
     * Shared by offer and answer creation and by both set calls; its callbacks come on a WebRTC
     * thread, which is why failures go through callFailed.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Read once into a local, because endCall may null the field from the UI thread while
            // this runs.
            PeerConnection connection = peerConnection;
            if (connection != null) {
                // Sent before it is set here, so the partner has it before this side's candidates.
                signal(sdp.type.canonicalForm(), "sdp", sdp.description);
                // Passing this observer routes the set call's success or failure back here.
                connection.setLocalDescription(this, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
            // Nothing waits on it: each description went to the partner when it was created.
        }

        @Override
        public void onCreateFailure(String error) {
            // A failed create or set cannot be retried here, so either failure ends the call.
            callFailed(error);
        }

        @Override
        public void onSetFailure(String error) {
            callFailed(error);
        }
    };

    private final PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is relayed as soon as it is gathered, under the same three keys
            // that onSignal reads back on the other side.
            signal("candidate", "sdpMid", candidate.sdpMid,
                    "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            // Other states are not acted on here; the call ends on bye or when the socket closes.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                runOnUiThread(() -> callFragment.showConnected(newState.name()));
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            // The partner's sound plays by itself; its video is shown full screen.
            if (track instanceof VideoTrack) {
                runOnUiThread(() -> {
                    // Posted work can land after hangUp has released fullscreenRenderer; this
                    // check stops the sink from being added then.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    remoteVideoTrack = (VideoTrack) track;
                    remoteVideoTrack.addSink(fullscreenRenderer);
                });
            }
        }
    };

    /** Sends {"cmd": cmd, key: value, ...} to the room server, if connected. */
    private void signal(String cmd, Object... keysAndValues) {
        // Copied to a local because WebRTC threads call this while endCall can null the field on
        // the UI thread.
        WebSocketClient socket = webSocket;
        // If the socket is not open yet or already closed, the message is dropped without notice.
        if (socket == null || !socket.isOpen()) {
            return;
        }
        try {
            JSONObject json = new JSONObject().put("cmd", cmd);
            // Pairs are read two at a time: signal("candidate", "sdpMid", m, "sdpMLineIndex", 0,
            // "candidate", c) sends
            // {"cmd":"candidate","sdpMid":m,"sdpMLineIndex":0,"candidate":c}. An odd count throws
            // ArrayIndexOutOfBoundsException, and a null value leaves its key out.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            socket.send(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Signal not sent: " + cmd, e);
        }
    }

    /** Any thread: the call cannot go on, so the user is told and the call ends. */
    private void callFailed(String error) {
        // Posted so that socket and WebRTC threads can call it; the check makes a second failure,
        // or one after hangUp, do nothing.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Log.e(TAG, error);
            Toast.makeText(this, "Connection lost, try again please", Toast.LENGTH_SHORT).show();
            hangUp();
        });
    }

    /**
     * Single way out: the partner is told, the call is let go, and EB_BetweenActivity gets the
     * result and closes too. Runs at most once.
     */
    private void hangUp() {
        // finish() makes isFinishing true, and that is what turns every later call into a no-op.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Freed before finish, so the camera and audio are released right away rather than at
        // onDestroy.
        endCall();
        // RESULT_OK is set on every way out, failures included.
        setResult(RESULT_OK);
        finish();
    }

    private void endCall() {
        // bye is sent before close so the partner learns of the hang-up; signal skips it if the
        // socket never opened.
        if (webSocket != null) {
            signal("bye");
            webSocket.close();
            webSocket = null;
        }
        // The remote sink comes off before releaseLocalMedia releases the renderer.
        if (remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(fullscreenRenderer);
            remoteVideoTrack = null;
        }
        // The connection is disposed before the factory and the tracks it was built from.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        // Runs after the connection that carried the local tracks is gone.
        releaseLocalMedia();
        // Not guarded, so when onDestroy follows hangUp this runs again and writes the same saved
        // values.
        audioManager.setMode(savedAudioMode);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
    }

    @Override
    public void onCallHangUp() {
        hangUp();
    }

    @Override
    public boolean onToggleSpeaker() {
        // Each toggle flips its static flag first, so the returned value is the new state, which
        // the fragment uses to pick the icon.
        speakerenabled = !speakerenabled;
        audioManager.setSpeakerphoneOn(speakerenabled);
        return speakerenabled;
    }

    @Override
    public boolean onToggleMic() {
        micEnabled = !micEnabled;
        // A disabled audio track sends silence and stays on the connection, so no renegotiation is
        // needed.
        localAudioTrack.setEnabled(micEnabled);
        return micEnabled;
    }

    @Override
    public boolean onCameratoggle() {
        camEnabled = !camEnabled;
        // The small view is hidden even without a camera; the track, which sends black frames
        // while disabled, is only touched when it exists.
        pipView.setVisibility(camEnabled ? View.VISIBLE : View.GONE);
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(camEnabled);
        }
        return camEnabled;
    }

    @Override
    public void report_pop() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The clip waits while the dialog is open.
        if (exoPlayer != null) {
            exoPlayer.pause();
        }

        // Inflated with no parent, because AlertDialog supplies the container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.eb_report_dialog, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        // Only the close button, a reason or back can dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        // Every dismissal resumes the clip; the null check covers a dismissal that arrives after
        // hangUp has released the player.
        alertDialog.setOnDismissListener(dialog -> {
            if (exoPlayer != null) {
                exoPlayer.play();
            }
        });
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            // The transparent window background leaves only the inflated layout visible.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialogView.findViewById(R.id.close_dialog).setOnClickListener(v -> alertDialog.dismiss());

        int[] reasons = {R.id.mmdl_tv_1, R.id.mmdl_tv_2, R.id.mmdl_tv_3, R.id.mmdl_tv_4,
                R.id.mmdl_tv_5, R.id.mmdl_tv_6, R.id.mmdl_tv_7};
        for (int i = 0; i < reasons.length; i++) {
            // As on the clip screen, the 2nd, 4th and 7th reasons block and the others report.
            String done = i == 1 || i == 3 || i == 6
                    ? "User blocked successfully" : "User report successfully";
            dialogView.findViewById(reasons[i]).setOnClickListener(v -> {
                Toast.makeText(this, done, Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
                // Reporting and blocking both end the call.
                hangUp();
            });
        }
    }

    @Override
    public void onCameraSwitch() {
        if (videoCapturer == null) {
            Toast.makeText(this, "Camera switch not available", Toast.LENGTH_SHORT).show();
            return;
        }
        // Moves to the next camera; the handler runs on the camera thread, so UI changes are
        // posted.
        videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // Only the front camera is mirrored, so the back camera's picture reads the right
                // way round.
                runOnUiThread(() -> pipRenderer.setMirror(isFrontCamera));
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Log.e(TAG, "Camera switch failed: " + errorDescription);
                runOnUiThread(() -> Toast.makeText(LiveChatActivity.this, "Camera switch not available",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Scaling and capture-format changes from the fragment are accepted and ignored, in both this
     * method and the next.
     */
    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    /** Stops the camera and lets go of the local media, the renderers and the factory. Once only. */
    private void releaseLocalMedia() {
        // factory doubles as the released flag; it is nulled below, so a second call returns here.
        if (factory == null) {
            return;
        }
        if (videoCapturer != null) {
            try {
                // stopCapture waits for the camera to stop and may be interrupted; dispose runs in
                // either case.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "Camera stop interrupted", e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
            // The source and texture helper are freed only after the capturer that feeds them has
            // stopped.
            videoSource.dispose();
            surfaceTextureHelper.dispose();
        }
        audioSource.dispose();
        pipRenderer.release();
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
        }
        // The factory goes after every source made from it, and eglBase goes after everything that
        // uses its context.
        factory.dispose();
        factory = null;
        eglBase.release();
    }

    @Override
    protected void onDestroy() {
        // Covers a destroy that did not come through hangUp; after hangUp nothing is left to end.
        endCall();
        super.onDestroy();
    }
}
