/*
 * Drives the full-screen call interface for the WebRTC plugin. setState clears the shared views,
 * then looks up the config's state and runs one of four handlers that set up the outgoing,
 * incoming, conversation or failed-call screen. Buttons pass user actions to the plugin's Commands
 * object. startTimer runs a background Timer that counts seconds, posts the mm:ss text to the UI
 * thread, asks for stats and hides the controls after an idle timeout. Minimizing swaps the UI for
 * a draggable floating icon layer whose tap restores it. Ringtones play through one MediaPlayer,
 * and the sound and control-visibility state that timer threads share with the UI is guarded by
 * the instance lock.
 */
package com.midavel.android.webrtc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.functional.Fn;
import com.midavel.android.graphics.BackgroundDrawable;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.MathUtils;
import com.midavel.android.view.ViewUtils;

import flexjson.JSONSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class ConversationUi
{
    private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());

    // host activity and plugin commands
    private final Activity activity;
    /**
     * Receives every user action from this screen: answer, decline, callback, microphone toggling
     * and the per-second stats request.
     */
    private final MobileWebrtcCordovaPlugin.Commands commands;

    // UI elements
    private ViewGroup ui = null;
    private TextView collocutorNameView = null;
    private TextView messageView = null;
    private ImageView avatarView = null;
    private StreamView streamView = null;
    private ProgressBar localStreamProgressBar = null;
    private ProgressBar remoteStreamProgressBar = null;
    private ImageView qualityMeter = null;
    private ViewGroup callControlPanel = null;
    private ViewGroup informationPanel = null;
    private Button answerButton = null;
    private Button declineButton = null;
    private ViewGroup conversationControlPanel = null;
    private ToggleButton speakerModeButton = null;
    private Button minimizeButton = null;
    private ToggleButton microphoneModeButton = null;
    private ViewGroup endCallButtonContainer = null;
    private Button endCallButton = null;

    /**
     * Transparent area whose taps toggle the conversation controls in and out.
     */
    private final View uiHideClickDetector;
    /**
     * Full-screen overlay shown while the call is minimized; its background is
     * minimizedCallDrawable, and it claims only touches that land on that drawable.
     */
    private final View minimizedIconLayer;
    /**
     * Distance in pixels a press on the minimized icon must travel before it counts as a drag
     * rather than a tap.
     */
    private final int minimizedIconDragThreshold;
    private final MinimizedCallDrawable minimizedCallDrawable;

    private Timer timeCounterTimer = null;
    /**
     * Written by the timer thread and read by updateTimerUi, so every access is synchronized on
     * this box.
     */
    private final Fn.Box<Integer> secondsElapsed = new Fn.Box<Integer>();

    private final int autoHideTimeoutInSeconds;
    /**
     * Seconds the controls have stayed visible; it counts only while
     * conversationControlsAreVisible is true and is reset to zero whenever they are shown again.
     * Both fields are guarded by the instance lock.
     */
    private int autoHideSecondsElapsed = 0;
    private boolean conversationControlsAreVisible = true;

    /**
     * Raw resource for each Sound, passed to MediaPlayer.create by loadAndPlaySound.
     */
    private final Map<Sound, Integer> soundResourceIds = new HashMap<Sound, Integer>() { {
        put(Sound.INCOMING, R.raw.call_incoming);
        put(Sound.OUTGOING, R.raw.call_outgoing);
        put(Sound.DECLINE, R.raw.call_decline);
    } };

    /**
     * Only OUTGOING ever gets an entry; a repeat task compares its own Timer with the entry to
     * learn whether stopSound has cancelled it.
     */
    private Map<Sound, Timer> soundRepeatTimers = new HashMap<Sound, Timer>();
    /**
     * At most one player exists at a time; loadAndPlaySound replaces it and stopSound releases it
     * and sets it to null.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Set by the outgoing and incoming handlers; the conversation state's minimize button reads
     * its avatar, so it depends on an earlier one of those states.
     */
    private MobileWebrtcCordovaPlugin.UiConfig.UserInfo collocutor;

    /**
     * Lets the state table hold handlers that take the plugin's UiConfig.
     */
    private abstract class StateHandler implements Fn.VoidUnary<MobileWebrtcCordovaPlugin.UiConfig> {
    }

    /**
     * Wraps each downloaded avatar bitmap in a BackgroundDrawable with FIT_WITH_CROP fill mode
     * before it reaches the avatar view.
     */
    private static final ImageUpdater.DrawableFactory CROPPED_DRAWABLE_FACTORY = new ImageUpdater.DrawableFactory() {
        @Override
        public Drawable createDrawable(Context context, Bitmap bitmap) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            return new BackgroundDrawable(context.getResources(), bitmapDrawable, BackgroundDrawable.FillMode.FIT_WITH_CROP);
        }
    };

    /**
     * Outgoing call: shows the conversation panel with the end-call button, names the recipient,
     * points the minimized icon's arrow right and starts the repeating outgoing tone.
     */
    private final StateHandler onStateOutgoingCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateOutgoingCall()");

            setupCommonControls(params);
            // Replaces the message that setState has just set from params.message.
            messageView.setText(R.string.videoCallOutgoingMessage);
            conversationControlPanel.setVisibility(View.VISIBLE);
            endCallButton.setVisibility(View.VISIBLE);
            collocutor = params.recipient;
            showUserInfo(collocutor);
            minimizedCallDrawable.setArrowDirection(MinimizedCallDrawable.ArrowDirection.RIGHT);
            playSound(Sound.OUTGOING);
        }
    };

    /**
     * Incoming call: shows the answer/decline panel with the caller's details and rings once with
     * the incoming sound.
     */
    private final StateHandler onStateIncomingCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateIncomingCall()");

            setupCommonControls(params);
            messageView.setText(R.string.videoCallIncomingMessage);
            callControlPanel.setVisibility(View.VISIBLE);
            // The fail state reuses this button with the close image, so the decline image is set
            // again on every incoming call.
            declineButton.setBackgroundResource(R.drawable.call_decline);
            collocutor = params.caller;
            showUserInfo(collocutor);
            minimizedCallDrawable.setArrowDirection(MinimizedCallDrawable.ArrowDirection.LEFT);
            answerButton.setVisibility(View.VISIBLE);
            // Rebound on every incoming call so the click sends this call's data; the fail state
            // rebinds the same button to onCallback.
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commands.onAnswer(params.data);
                }
            });
            playSound(Sound.INCOMING);
        }
    };

    /**
     * Conversation: does not call setupCommonControls, so the decline and end-call listeners, the
     * speaker state and the panel offsets carry over from the outgoing or incoming state before
     * it.
     */
    private final StateHandler onStateConversation = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateConversation()");

            conversationControlPanel.setVisibility(View.VISIBLE);
            endCallButton.setVisibility(View.VISIBLE);
            qualityMeter.setVisibility(View.VISIBLE);
            qualityMeter.setImageDrawable(activity.getResources().getDrawable(R.drawable.webrtc_quality_level_0));
            minimizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the collocutor's avatar from the HTTP disk cache when present;
                    // otherwise the drawable keeps the default avatar it was built with.
                    Bitmap avatarBitmap = CacheManager.getDiskHttpStorage().get(collocutor.avatar, Bitmap.class);
                    if (avatarBitmap != null) {
                        minimizedCallDrawable.setAvatar(avatarBitmap);
                    }

                    // Rendering stops before the UI is detached; the icon layer's click handler
                    // restarts it when the UI returns.
                    streamView.stopRendering();
                    hide();
                    ViewUtils.show(minimizedIconLayer, Utils.getAppTopMostViewGroup());
                }
            });
            // Spinners cover both video areas until hideLocalStreamProgress and
            // hideRemoteStreamProgress are called, and the avatar gives way to the video.
            if (params.video) {
                localStreamProgressBar.setVisibility(View.VISIBLE);
                remoteStreamProgressBar.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            }
            streamView.setVisibility(params.video ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Failed call: brings back the avatar and the call panel, shows the decline button as a close
     * button and turns the answer button into a call-back button. The answer button's visibility
     * is left as the earlier state set it.
     */
    private final StateHandler onStateFailCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateFailCall()");

            avatarView.setVisibility(View.VISIBLE);
            callControlPanel.setVisibility(View.VISIBLE);
            declineButton.setBackgroundResource(R.drawable.call_close);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commands.onCallback();
                }
            });
        }
    };

    /**
     * setState picks the handler from this table; a state with no entry makes get return null and
     * apply throw NullPointerException.
     */
    private final Map<MobileWebrtcCordovaPlugin.UiConfig.UiState, StateHandler> stateHandlers;

    /**
     * Inflates the layout, finds the views, wires the toggle buttons and the app-wide headset
     * listener, builds the floating icon layer and fills the state table. The headset listener
     * sets the speaker toggle off when a headset is plugged in and on when it is unplugged.
     */
    @SuppressWarnings("deprecation")
    public ConversationUi(final Activity activity, MobileWebrtcCordovaPlugin.Commands commands) {
        Utils.assertArgumentNotNull(activity, "activity");
        Utils.assertArgumentNotNull(commands, "callbacks");

        this.activity = activity;
        this.commands = commands;

        // Inflate UI frame
        ui = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.conversation_ui, null);

        // Initialize UI views links
        collocutorNameView = (TextView)ui.findViewById(R.id.collocutorNameView);
        messageView = (TextView)ui.findViewById(R.id.messageView);
        avatarView = (ImageView)ui.findViewById(R.id.avatarView);
        streamView = (StreamView)ui.findViewById(R.id.streamView);
        localStreamProgressBar = (ProgressBar)ui.findViewById(R.id.localStreamProgressBar);
        remoteStreamProgressBar = (ProgressBar)ui.findViewById(R.id.remoteStreamProgressBar);
        qualityMeter = (ImageView)ui.findViewById(R.id.qualityMeter);
        informationPanel = (ViewGroup)ui.findViewById(R.id.informationPanel);
        callControlPanel = (ViewGroup)ui.findViewById(R.id.callControlPanel);
        answerButton = (Button)ui.findViewById(R.id.answerButton);
        declineButton = (Button)ui.findViewById(R.id.declineButton);
        conversationControlPanel = (ViewGroup)ui.findViewById(R.id.conversationControlPanel);
        speakerModeButton = (ToggleButton)ui.findViewById(R.id.speakerModeButton);

        // Checked switches the audio mode to MODE_IN_CALL with the speakerphone on, and unchecked
        // switches to MODE_NORMAL with it off. This runs only on a user click, because setChecked
        // from the headset listener does not fire an OnClickListener.
        speakerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                final boolean enableSpeaker = ((ToggleButton)view).isChecked();
                audioManager.setMode(enableSpeaker ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(enableSpeaker);
            }
        });

        AppActivity.instance.headsetStateReceiver.registerListener(new HeadsetStateReceiver.Listener() {
            @Override
            public void onStateChanged(boolean pluggedIn) {
                speakerModeButton.setChecked(!pluggedIn);
            }
        });

        minimizeButton = (Button)ui.findViewById(R.id.minimizeButton);

        microphoneModeButton = (ToggleButton)ui.findViewById(R.id.microphoneModeButton);

        // Forwards the toggle's new checked state as the wanted microphone state.
        microphoneModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean enableMicrophone = ((ToggleButton)view).isChecked();
                commands.setAudioEnabled(enableMicrophone);
            }
        });

        endCallButtonContainer = (ViewGroup)ui.findViewById(R.id.endCallButtonContainer);

        endCallButton = (Button)ui.findViewById(R.id.endCallButton);

        uiHideClickDetector = ui.findViewById(R.id.uiHideClickDetector);

        uiHideClickDetector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConversationControlsVisible(!conversationControlsAreVisible);
            }
        });

        // Shared by the touch handler and the click listener, because onClick gets no coordinates
        // and must test the press position against the icon.
        final PointF lastTouchDownPoint = new PointF();

        minimizedIconLayer = new LinearLayout(activity) {
            private boolean isTouchPressed;
            private boolean isDragging;
            {
                isTouchPressed = false;
                isDragging = false;
            }
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // On ACTION_DOWN the layer claims the gesture only when the press hits the icon.
                // Returning false for any other press means the layer gets no later events for it,
                // so that gesture passes to the views beneath.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchDownPoint.set(event.getX(), event.getY());
                        if (minimizedCallDrawable.touchHits(lastTouchDownPoint.x, lastTouchDownPoint.y)) {
                            isTouchPressed = true;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        final float x = event.getX();
                        final float y = event.getY();
                        // Dragging starts once the finger has moved the threshold from the down
                        // point; for example, with a 20 px threshold a press at (100,100) that
                        // moves to (112,116) has gone 20 px and starts a drag.
                        if (!isDragging && isTouchPressed) {
                            float distanceMoved = PointF.length(lastTouchDownPoint.x - x, lastTouchDownPoint.y - y);
                            if (distanceMoved >= minimizedIconDragThreshold) {
                                isDragging = true;
                            }
                        }
                        if (isDragging) {
                            minimizedCallDrawable.updatePosition(x, y);
                            return true;
                        }
                        break;
                    // Ending a drag consumes the release so it is not treated as a tap; a release
                    // without dragging that still hits the icon fires the click listener through
                    // callOnClick.
                    case MotionEvent.ACTION_UP:
                        isTouchPressed = false;
                        final boolean wasDragging = isDragging;
                        isDragging = false;
                        if (!wasDragging) {
                            if (minimizedCallDrawable.touchHits(event.getX(), event.getY())) {
                                callOnClick();
                                return true;
                            }
                        } else {
                            return true;
                        }
                        break;
                }

                return false;
            }
        };

        minimizedIconLayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        minimizedIconLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        minimizedIconLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the full UI only when the remembered press point is on the icon, then
                // restarts the video that the minimize button stopped.
                if (minimizedCallDrawable.touchHits(lastTouchDownPoint.x, lastTouchDownPoint.y)) {
                    ViewUtils.hide(minimizedIconLayer);
                    show();
                    streamView.restartRendering();
                }
            }
        });

        // These fields are assigned after the layer is built; its handlers read them only when
        // touch events arrive, after the constructor has finished.
        minimizedIconDragThreshold = (int)activity.getResources().getDimension(R.dimen.callMinimizedIconDragThreshold);
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar);
        minimizedCallDrawable = new MinimizedCallDrawable(activity, icon);
        AndroidCompatibility.setViewBackground(minimizedIconLayer, minimizedCallDrawable);

        autoHideTimeoutInSeconds = activity.getResources().getInteger(R.integer.callControlsAutoHideTimeoutInSeconds);

        stateHandlers = new HashMap<MobileWebrtcCordovaPlugin.UiConfig.UiState, StateHandler>() { {
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.outgoing_call, onStateOutgoingCall);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.incoming_call, onStateIncomingCall);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.conversation, onStateConversation);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.fail_call, onStateFailCall);
        } };
    }

    /**
     * Attaches the UI to the app's top-most view group and resumes the stream view; isShowing
     * reports true while the UI has a parent.
     */
    public void show() {
        logger.log("-- show()");

        ViewUtils.show(ui, Utils.getAppTopMostViewGroup());
        streamView.onResume();
    }

    // Close conversation UI and stop all with it's component
    public void close() {
        logger.log("-- close()");

        // Removes the floating icon too, so closing from the minimized state leaves nothing on
        // screen.
        ViewUtils.hide(minimizedIconLayer);
        streamView.stopRendering();
        streamView.removeTracks();
        streamView.onPause();
        hide();
        stopTimer();
        stopSound();
    }

    public boolean isShowing() {
        return (ui != null && ui.getParent() != null);
    }

    /**
     * Detaches only the main UI; minimizing relies on this to leave the floating icon layer in
     * place.
     */
    private void hide() {
        logger.log("-- hide()");
        if (ui != null) {
            ViewUtils.hide(ui);
        }
    }

    public StreamView getStreamView() {
        logger.log("-- getStreamView()");
        return streamView;
    }

    public void showStreamView() {
        logger.log("-- showVideo()");
        streamView.setVisibility(View.VISIBLE);
    }

    /**
     * Stopping first keeps a second call from leaving two timers that both count; the counter
     * restarts at zero and 00:00 appears at once.
     */
    public void startTimer() {
        logger.log("-- startTimer()");
        stopTimer();
        secondsElapsed.put(0);
        timeCounterTimer = new Timer();
        // The first tick comes one second after the start, then once per second. Each tick also
        // asks for fresh stats.
        timeCounterTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks run on the Timer's own thread, so the counter is updated under its lock
                // and the view update is posted to the UI thread.
                synchronized (secondsElapsed) {
                    secondsElapsed.put(secondsElapsed.get() + 1);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimerUi();
                    }
                });
                commands.updateStats();

                // Runs under the same lock as setConversationControlsVisible, which re-enters it.
                // With a timeout of 5 the controls hide on the fifth tick after they were last
                // shown; ticks while they are hidden do not count.
                synchronized (ConversationUi.this) {
                    if (conversationControlsAreVisible) {
                        ++autoHideSecondsElapsed;
                        if (autoHideSecondsElapsed >= autoHideTimeoutInSeconds) {
                            setConversationControlsVisible(false);
                        }
                    }
                }
            }
        }, 1000, 1000);

        updateTimerUi();
    }

    private void updateTimerUi() {
        logger.log("updateTimerUi()");
        int seconds;
        synchronized (secondsElapsed) {
            seconds = secondsElapsed.get();
        }
        // For example, 125 seconds gives 2 minutes and 125 % 60 = 5, shown as "02:05"; minutes are
        // not capped at an hour, so 3725 seconds shows "62:05".
        String timeText = String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(seconds), seconds % 60);
        messageView.setText(timeText);
        minimizedCallDrawable.showText(timeText);
    }

    public void stopTimer() {
        logger.log("-- stopTimer()");
        if (timeCounterTimer != null) {
            // cancel stops later ticks, but a tick already running still finishes.
            timeCounterTimer.cancel();
            timeCounterTimer = null;
        }
    }

    /**
     * Any sound that is playing or repeating stops first. OUTGOING plays at once and then every
     * 4000 ms on its own Timer until stopSound; the other sounds play once.
     */
    public synchronized void playSound(Sound sound) {
        stopSound();
        if (sound == Sound.OUTGOING) {
            Timer repeatTimer = new Timer(); //repeat every 4000 ms
            soundRepeatTimers.put(sound, repeatTimer);
            repeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // A tick that waited while stopSound cancelled this timer plays nothing.
                    synchronized (ConversationUi.this) {
                        if (soundRepeatTimers.get(sound) == repeatTimer) {
                            loadAndPlaySound(sound);
                        }
                    }
                }
            }, 0, 4000);
        } else {
            loadAndPlaySound(sound);
        }
    }

    /**
     * Every call holds the instance lock, either from synchronized playSound or from the repeat
     * task's synchronized block, so the player is never swapped by two threads at once. The
     * previous player is released before the new one is created, and an IllegalStateException is
     * only printed.
     */
    private void loadAndPlaySound(Sound sound) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        try {
            mediaPlayer = MediaPlayer.create(activity, soundResourceIds.get(sound));
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling and removing each repeat timer means a tick that was waiting for the lock finds
     * no matching entry and plays nothing. The player is stopped, released and set to null so the
     * next load does not release it a second time.
     */
    public synchronized void stopSound() {
        for (Sound sound : soundRepeatTimers.keySet()) {
            Timer timer = soundRepeatTimers.get(sound);
            if (timer != null) {
                timer.cancel();
                timer.purge();
                soundRepeatTimers.remove(sound);
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Hides the spinner that the conversation state shows over the local video.
     */
    public void hideLocalStreamProgress() {
        localStreamProgressBar.setVisibility(View.GONE);
    }

    public void hideRemoteStreamProgress() {
        remoteStreamProgressBar.setVisibility(View.GONE);
    }

    /**
     * Slide direction comes from wasVisible. Both callers pass the opposite of the current flag
     * (the hide-click toggle, and the timer only while the controls are visible), so this always
     * matches the requested visibility.
     */
    private synchronized void setConversationControlsVisible(final boolean visible) {
        final boolean wasVisible = conversationControlsAreVisible;
        conversationControlsAreVisible = visible;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int duration = activity.getResources().getInteger(R.integer.callInterfaceShowHideAnimationDuration);

                // Hide/show call information panel
                ViewPropertyAnimator animator = informationPanel.animate().setDuration(duration);
                int height = informationPanel.getHeight();
                // The information panel slides up by its own height to leave the screen, and back
                // to zero offset to return.
                animator.translationY(wasVisible ? -1 * height : 0).start();

                // The bottom panels slide down by the control panel's height plus 1.5 button
                // heights; for example, 120 px and 80 px give 120 + 120 = 240 px.
                int bottomSlideAmount = (int)(conversationControlPanel.getHeight() + 1.5 * endCallButtonContainer.getHeight());
                conversationControlPanel.animate().setDuration(duration).translationY(wasVisible ? bottomSlideAmount : 0).start();
                endCallButtonContainer.animate().setDuration(duration).translationY(bottomSlideAmount * (wasVisible ? 1 : 0)).start();
            }
        });

        // Restarts the idle count, so controls that come back get the full timeout again before
        // auto-hiding.
        if (visible) {
            autoHideSecondsElapsed = 0;
        }
    }

    /**
     * Maps the measured speed to a quality level from 0 to the highest configured level. For
     * example, with a top rate of 100000, a highest level of 4 and a speed of 50000, the quality
     * is 0.5 and Math.round(5 * 0.5) = 3; at or above the top rate, round(5) = 5 is clamped to 4.
     */
    @SuppressWarnings("deprecation")
    public void updateNetworkQualityMeter(float transmissionSpeed) {
        final int highestQualityTransmissionRate = activity.getResources().getInteger(R.integer.callHighestQualityTransmissionRateInBytesPerSecond);
        final int highestNetworkQualityLevel = activity.getResources().getInteger(R.integer.callHighestQualityLevel);
        final float quality = MathUtils.constrain(transmissionSpeed / highestQualityTransmissionRate, 0, 1);
        final int qualityLevel = MathUtils.constrain(Math.round((highestNetworkQualityLevel + 1) * quality), 0, highestNetworkQualityLevel);

        // name-based drawable lookup
        String drawableName = String.format("webrtc_quality_level_%d", qualityLevel);
        // getIdentifier returns 0 when no drawable has that name, so a missing level image falls
        // back to level 0.
        int drawableResourceId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
        if (drawableResourceId == 0) {
            drawableResourceId = R.drawable.webrtc_quality_level_0;
        }

        qualityMeter.setImageDrawable(activity.getResources().getDrawable(drawableResourceId));
    }

    /**
     * Every state change begins from the cleared layout; the message defaults to empty text when
     * params.message is null, and the outgoing and incoming handlers then replace it.
     */
    public void setState(final MobileWebrtcCordovaPlugin.UiConfig params) {
        logger.log("-- setState(): %s", new JSONSerializer().deepSerialize(params));

        reset();

        messageView.setText(params.message != null ? params.message : "");
        stateHandlers.get(params.state).apply(params);
    }

    @SuppressWarnings("deprecation")
    private void setupCommonControls(final MobileWebrtcCordovaPlugin.UiConfig params) {
        logger.log("setupCommonControls()");

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.onDecline(params.data);
            }
        });

        speakerModeButton.setChecked(true);
        AppActivity.instance.headsetStateReceiver.queryHeadsetState();
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.onDecline(params.data);
            }
        });
        minimizedCallDrawable.showArrow();

        informationPanel.setTranslationY(0);
        conversationControlPanel.setTranslationY(0);
        endCallButtonContainer.setTranslationY(0);
        conversationControlsAreVisible = true;

        localStreamProgressBar.setVisibility(View.GONE);
        remoteStreamProgressBar.setVisibility(View.GONE);
    }

    /**
     * The old avatar is cleared before the new one loads, so the last person's picture is not
     * shown while the download runs.
     */
    private void showUserInfo(MobileWebrtcCordovaPlugin.UiConfig.UserInfo userInfo) {
        logger.log("showUserInfo()");

        collocutorNameView.setText(userInfo.name);

        avatarView.setVisibility(View.VISIBLE);
        avatarView.setImageDrawable(null);

        new ImageUpdater().updateSilently(userInfo.avatar, avatarView, ImageUpdater.TagChecking.DISABLE, CROPPED_DRAWABLE_FACTORY);
    }

    /**
     * Hides every view that the state handlers show and ends any ringtone from the previous state.
     * The end-call button is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     * The call timer keeps running.
     */
    private void reset() {
        logger.log("reset()");

        streamView.setVisibility(View.GONE);
        qualityMeter.setVisibility(View.GONE);
        callControlPanel.setVisibility(View.GONE);
        conversationControlPanel.setVisibility(View.GONE);
        endCallButton.setVisibility(View.INVISIBLE);

        stopSound();
    }

    /**
     * Keys of soundResourceIds; only OUTGOING repeats.
     */
    public enum Sound {
        INCOMING,
        OUTGOING,
        DECLINE
    }
}
