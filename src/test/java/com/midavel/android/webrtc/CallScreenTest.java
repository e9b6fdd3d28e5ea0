/*
 * Drives the call screen through MobileWebrtc actions on the main page. setState switches between
 * the incoming, outgoing, failed and conversation states, and the buttons each state shows send
 * custom events back to the page. The before-method gives ShadowMediaPlayer a media-info provider
 * so tones can be played, starts the app and keeps its activity for view lookups. The after-method
 * stops the run after every test. Tests cover the timer, the quality meter, minimising to a
 * bubble, the speaker and microphone toggles, a headset plug and the release of the tones.
 */
package com.midavel.android.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calreto.app.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private AppRun run;
    private WebViewFragment page;
    private Activity activity;

    @Before
    public void startTheAppWithSounds() throws Exception {
        // Answers every data source with a default MediaInfo, so the shadow players accept the
        // tones' sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        run = new AppRun(true);
        page = run.startMain();
        activity = run.controller.get();
    }

    @After
    public void stop() {
        run.stop();
    }

    private void call(String action, String args) {
        AppRun.exec(page, "MobileWebrtc", action, args);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Requires the button to be on screen before clicking, then idles the looper so the event's
     * URL is loaded before it is read.
     */
    private String clickAndGetEvent(int id) {
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.url(page);
    }

    /**
     * Builds the exact URL the page gets for a custom event; the argument goes in raw, so an empty
     * string gives an empty array.
     */
    private static String event(String name, String argument) {
        return "javascript: try{BX.onCustomEvent('" + name + "', [" + argument + "]);}catch(e){console.log(e)}";
    }

    @Test
    public void anIncomingCallIsAnsweredOrDeclinedOnThePage() throws Exception {
        call("setState", "[{\"state\":\"incoming_call\",\"caller\":{\"name\":\"Alice\",\"avatar\":\"/images/alice.png\"},\"data\":{\"callId\":7}}]");
        assertEquals("Alice", text(R.id.collocutorNameView));
        assertEquals(activity.getString(R.string.videoCallIncomingMessage), text(R.id.messageView));
        // The call's data object {"callId":7} is the event argument for both answer and decline.
        assertEquals(event("onAnswer", "{\"callId\":7}"), clickAndGetEvent(R.id.answerButton));
        assertEquals(event("onDecline", "{\"callId\":7}"), clickAndGetEvent(R.id.declineButton));
    }

    @Test
    public void anOutgoingCallThatFailsCanBeCalledBackOrClosed() throws Exception {
        call("setState", "[{\"state\":\"outgoing_call\",\"recipient\":{\"name\":\"Bob\",\"avatar\":\"/images/bob.png\"},\"data\":\"c1\"}]");
        assertEquals("Bob", text(R.id.collocutorNameView));
        assertEquals(activity.getString(R.string.videoCallOutgoingMessage), text(R.id.messageView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endCallButton).getVisibility());

        call("setState", "[{\"state\":\"fail_call\",\"message\":\"Bob is busy\",\"data\":\"c1\"}]");
        assertEquals("Bob is busy", text(R.id.messageView));
        // In the failed state, the answer button sends onCallback with no argument, while decline
        // still carries the data "c1" as a JSON string.
        assertEquals(event("onCallback", ""), clickAndGetEvent(R.id.answerButton));
        assertEquals(event("onDecline", "\"c1\""), clickAndGetEvent(R.id.declineButton));

        call("close", "[]");
        // close removes the call screen, so its views are no longer found.
        assertNull(activity.findViewById(R.id.collocutorNameView));
    }

    @Test
    public void theConversationCountsTimeShowsQualityMinimisesAndTogglesSpeakerAndMicrophone() throws Exception {
        // Bob has no avatar: minimising keeps the default one.
        call("setState", "[{\"state\":\"outgoing_call\",\"recipient\":{\"name\":\"Bob\"}}]");
        call("setState", "[{\"state\":\"conversation\",\"video\":false}]");
        call("startTimer", "[]");
        // Some real time passes and the looper is idled, so the first tick shows 00:00; pump then
        // waits up to 2000 for 00:01.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", text(R.id.messageView));
        assertTrue(AppRun.pump(() -> "00:01".equals(text(R.id.messageView)), 2000));
        // The tick also sends updateStats, with no argument, to the page.
        assertEquals(event("updateStats", ""), AppRun.url(page));

        // 32000 must select the level-3 drawable; comparing colours checks which level the meter
        // shows.
        call("updateNetworkQualityMeter", "[32000]");
        GradientDrawable level3 = (GradientDrawable) activity.getResources().getDrawable(R.drawable.webrtc_quality_level_3);
        GradientDrawable meter = (GradientDrawable) ((ImageView) activity.findViewById(R.id.qualityMeter)).getDrawable();
        assertEquals(level3.getColor(), meter.getColor());

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Minimising removes the full screen and adds a bubble with a MinimizedCallDrawable
        // background as the last child of content.
        activity.findViewById(R.id.minimizeButton).performClick();
        assertNull(activity.findViewById(R.id.collocutorNameView));
        View bubble = content.getChildAt(content.getChildCount() - 1);
        assertTrue(bubble.getBackground() instanceof MinimizedCallDrawable);
        // 100 ms of looper time and one draw give the bubble its size and picture before it is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        bubble.draw(new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888)));
        // The tap lands 48 dp in from the bubble's right edge and a third of the way down; it
        // restores the full screen and detaches the bubble.
        float x = bubble.getWidth() - 48 * activity.getResources().getDisplayMetrics().density, y = bubble.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", text(R.id.collocutorNameView));
        assertNull(bubble.getParent());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The first click turns the speakerphone off, so it started on in this conversation; the
        // second turns it back on.
        activity.findViewById(R.id.speakerModeButton).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.speakerModeButton).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(event("setAudioEnabled", "false"), clickAndGetEvent(R.id.microphoneModeButton));

        // A headset plug broadcast with state 1 unchecks the speaker button.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ToggleButton) activity.findViewById(R.id.speakerModeButton)).isChecked());
        call("close", "[]");
    }

    @Test
    public void theTonesAreReleasedWhenStoppedAndWhenTheCallScreenCloses() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every player created from here on is recorded in order: first the incoming tone, then
        // the outgoing one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        call("setState", "[{\"state\":\"incoming_call\",\"caller\":{\"name\":\"Alice\"}}]");
        call("setState", "[{\"state\":\"outgoing_call\",\"recipient\":{\"name\":\"Alice\"}}]");
        assertTrue(AppRun.pump(() -> players.size() == 2, 2000));
        // Switching to the outgoing state ends the incoming tone's player, and closing the screen
        // ends the outgoing one.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        call("close", "[]");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
