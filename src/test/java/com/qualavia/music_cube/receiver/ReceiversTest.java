/*
 * Drives the app's widget and its broadcast receivers against the real MusicService, checking
 * either the player's state or the service command that each input starts. There are two ways of
 * observing. send() and startPlaying() start the service and let Phone.deliver() run the commands.
 * sent() pops the next recorded service start without running it, so its action can be compared
 * with the one a widget button or media key should issue. The WidgetService shadow, installed by
 * @Config, turns provider-wide widget updates into updates of every widget ID of that provider, so
 * the test's widget view reflects them.
 */
package com.qualavia.music_cube.receiver;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget and the media button, Bluetooth and headphones receivers, fed the broadcasts the phone sends,
 * driving the real MusicService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiversTest.WidgetService.class)
public class ReceiversTest {
    /**
     * The application on which started services, started activities and broadcasts are recorded.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stands for the home screen's widget service: an update for the provider reaches each of its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider-wide overload becomes the per-ID overload over all IDs registered for
            // the provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() {
        Phone.install();
    }

    private void send(String action) {
        app.startService(new Intent(app, MusicService.class).setAction(action));
        // Starting the service only queues the command; delivering it lets the next assertion see
        // its effect.
        Phone.deliver();
    }

    // The service started as the splash starts it, playing the library's first song.
    private MusicService startPlaying() {
        // Without read permission the play command would only toast and leave the player without a
        // source.
        Phone.allowRead(true);
        send(Constants.ACTION.START_SERVICE_NORMAL);
        send(Constants.ACTION.PLAY_PAUSE_ACTION);
        return Phone.service();
    }

    private State state() {
        return shadowOf(Phone.service().getMediaPlayer()).getState();
    }

    private String sent() {
        // getNextStartedService removes the intent it returns, so successive calls read starts in
        // order. Null means nothing was started since the last read.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers' onReceive before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The phone copies an intent when it is sent; Robolectric keeps the object, which the receiver reuses after sending.
    private void key(int action, int code) {
        // The wrapper records a fresh copy of each started intent, so the action that sent() reads
        // stays the one sent for that key.
        new MediaButtonReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                return super.startService(new Intent(service));
            }
        }, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    private void a2dp(int state) {
        // Builds an A2DP connection change carrying only the state extra, e.g. STATE_DISCONNECTED
        // or STATE_CONNECTED.
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    @Test
    public void widgetShowsTheTrackOnceEnabledAndItsButtonsSendCommands() {
        startPlaying();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(MusicWidgetProvider.class, R.layout.status_widget);
        View widget = shadowOf(manager).getViewFor(id);
        // Before any command is delivered, the widget shows the three thank-you strings instead of
        // song information.
        assertEquals(Arrays.asList(app.getString(R.string.widget_thanks_1), app.getString(R.string.widget_thanks_2),
                app.getString(R.string.widget_thanks_3)), Phone.texts(widget));
        Phone.deliver();
        widget = shadowOf(manager).getViewFor(id);
        // After delivery the widget's view is read again and carries the playing song's title,
        // artist and album.
        assertEquals(Arrays.asList("Blue Platform", "Milo Vance", "Late Trains"), Phone.texts(widget));

        // Buttons and actions are index-aligned: clicking the i-th button must start the service
        // with the i-th action.
        int[] buttons = {R.id.status_widget_bar_prev, R.id.status_widget_bar_play, R.id.status_widget_bar_next};
        String[] actions = {Constants.ACTION.PREV_ACTION, Constants.ACTION.PLAY_PAUSE_ACTION, Constants.ACTION.NEXT_ACTION};
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], sent());
        }
        // The background starts the main activity instead of sending a command.
        widget.findViewById(R.id.widgetBg).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaKeysBecomeTheMatchingCommands() {
        startPlaying();
        // Key down on NEXT is delivered, so from the first title, Blue Platform, the queue moves
        // to Glass Harbour and the player is started.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        Phone.deliver();
        assertEquals("Glass Harbour", Phone.service().getPlayingSong().getTitle());
        assertEquals(State.STARTED, state());

        // These keys are only checked for the action they send. PLAY and PAUSE map to one-way
        // commands, while HEADSETHOOK and PLAY_PAUSE both map to the toggle.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        String[] actions = {Constants.ACTION.PLAY_ONLY, Constants.ACTION.PAUSE_ONLY, Constants.ACTION.PLAY_PAUSE_ACTION,
                Constants.ACTION.PLAY_PAUSE_ACTION, Constants.ACTION.PREV_ACTION};
        for (int i = 0; i < keys.length; i++) {
            key(KeyEvent.ACTION_DOWN, keys[i]);
            assertEquals(actions[i], sent());
        }
    }

    @Test
    public void keyUpAndOtherKeysSendNothing() {
        // A release event and a non-media key both leave no service start, so sent() returns null.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertNull(sent());
    }

    @Test
    public void bluetoothDisconnectPausesAndConnectResumes() {
        startPlaying();
        // A disconnect pauses the player; the following connect must start it again.
        a2dp(BluetoothA2dp.STATE_DISCONNECTED);
        Phone.deliver();
        assertEquals(State.PAUSED, state());
        a2dp(BluetoothA2dp.STATE_CONNECTED);
        Phone.deliver();
        assertEquals(State.STARTED, state());
    }

    @Test
    public void bluetoothIsIgnoredWhileTheServiceIsNotRunning() {
        // With the service never started, neither state change starts a command.
        a2dp(BluetoothA2dp.STATE_CONNECTED);
        a2dp(BluetoothA2dp.STATE_DISCONNECTED);
        assertNull(sent());
    }

    @Test
    public void headphonesUnplugPausesPlugResumesButNotTheStateAtRegistration() {
        // The plugged-in broadcast is left sticky before the service starts, so a receiver
        // registered later for ACTION_HEADSET_PLUG is handed it at registration.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Phone.allowRead(true);
        send(Constants.ACTION.START_SERVICE_NORMAL);
        // That sticky plug-in must not start playback: the player stays IDLE.
        assertEquals(State.IDLE, state());

        send(Constants.ACTION.PLAY_PAUSE_ACTION);
        // A state of 0 means unplugged and pauses the player; a state of 1 means plugged in and
        // resumes it.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Phone.deliver();
        assertEquals(State.PAUSED, state());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Phone.deliver();
        assertEquals(State.STARTED, state());
    }
}
