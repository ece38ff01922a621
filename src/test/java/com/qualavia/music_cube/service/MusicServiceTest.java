/*
 * Runs the real MusicService through start commands, binder calls and direct callbacks. It checks
 * the outcome on the shadowed MediaPlayer, the notification, the media session, alarms, toasts and
 * preferences. A typical test calls start(), steers playback with further commands, and reads the
 * player back through playing() and state(). Two shadows are installed by @Config. SessionService
 * records what the service publishes to its MediaSession in static fields the tests read
 * afterwards. ImageReader makes album art depend on data actually readable through the content
 * resolver. The sleep timer tests either seed the sleep time preferences before start() or call
 * setSleepTimer, then inspect the shadow AlarmManager.
 */
package com.qualavia.music_cube.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.ListType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's commands and calls, notification and media session, sleep timer, recently played
 * and audio focus through the real MusicService; commands go as the app and the phone send
 * them: startService, then Phone.deliver().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicServiceTest.SessionService.class, MusicServiceTest.ImageReader.class})
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stands for the system's media session service: keeps the metadata and the playback state the app's
     * session publishes and the callback that media keys reach.
     */
    @Implements(MediaSession.class)
    public static class SessionService extends ShadowMediaSession {
        /**
         * The fields are static so tests can read them without the session instance. Each set call
         * overwrites them, so they hold the latest value published.
         */
        static MediaSession.Callback callback;
        static MediaMetadata metadata;
        static PlaybackState state;

        @Implementation
        protected void setPlaybackState(PlaybackState playbackState) {
            state = playbackState;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler handler) {
            callback = cb;
        }

        @Implementation
        protected void setMetadata(MediaMetadata data) {
            metadata = data;
        }
    }

    // Reads the image at the address as the framework does (Robolectric's answers any address with a bitmap).
    @Implements(MediaStore.Images.Media.class)
    public static class ImageReader {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() {
        Phone.install();
    }

    private Intent command(String action) {
        // An explicit intent to MusicService carrying only the action; callers add extras with
        // putExtra.
        return new Intent(app, MusicService.class).setAction(action);
    }

    private void send(Intent intent) {
        app.startService(intent);
        Phone.deliver();
    }

    // As the splash starts it: the library (by title) becomes the queue at the last song, else the first.
    private MusicService start() {
        // Permission is granted before the start command, so the play, next and previous commands
        // that follow can play.
        Phone.allowRead(true);
        send(command(Constants.ACTION.START_SERVICE_NORMAL));
        return Phone.service();
    }

    // The title the real MediaPlayer plays: its source is that song's content URI and it is started.
    private String playing(MusicService s) {
        // Fails unless the player is started and its data source is exactly the playing song's
        // content URI, i.e. EXTERNAL_CONTENT_URI with the song's ID appended; only then is the
        // title returned.
        ShadowMediaPlayer player = shadowOf(s.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
                s.getPlayingSong().getID())), player.getDataSource());
        return s.getPlayingSong().getTitle();
    }

    private ShadowMediaPlayer.State state(MusicService s) {
        return shadowOf(s.getMediaPlayer()).getState();
    }

    @Test
    public void commandsTakeEffectInTheService() {
        MusicService s = start();
        // A fresh start sits on the first title, Blue Platform. The first toggle starts it and the
        // second pauses it.
        send(command(Constants.ACTION.PLAY_PAUSE_ACTION));
        assertEquals("Blue Platform", playing(s));
        send(command(Constants.ACTION.PLAY_PAUSE_ACTION));
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s));
        // PLAY_ONLY resumes the paused song rather than toggling it.
        send(command(Constants.ACTION.PLAY_ONLY));
        assertEquals("Blue Platform", playing(s));
        // The progress extra is in milliseconds: 30000 seeks to 0:30.
        send(command(Constants.ACTION.SEEKBAR_PROGRESS_ACTION).putExtra("progress", 30000));
        assertEquals(30000, s.getMediaPlayer().getCurrentPosition());
        send(command(Constants.ACTION.PAUSE_ONLY));
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s));

        // Index 3 of the user's list is Last Call. Starting with its audioId replaces the queue
        // with that one song, typed SINGLE.
        send(command(Constants.ACTION.START_SERVICE_SINGLE).putExtra("audioId", (int) s.getUserSongList().get(3).getID()));
        // Advances the main looper clock by 200 ms, so work posted with a delay up to that runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Last Call", playing(s));
        assertEquals(ListType.SINGLE, s.getPlayingListType());
        assertEquals(1, s.getPlayingSongList().size());

        // Stopping releases the player, so getMediaPlayer() is null, and the first recorded
        // broadcast is stopMain.
        send(command(Constants.ACTION.STOP_SERVICE));
        assertNull(s.getMediaPlayer());
        assertEquals("stopMain", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void nextAndPrevWrapShuffleNeverRepeatsRepeatReplays() {
        MusicService s = start();
        // The index is set to the last queued song, Static Fields, so NEXT must wrap to index 0,
        // Blue Platform, and PREV from there must wrap back.
        s.setSongIndex(s.getPlayingSongList().size() - 1);
        send(command(Constants.ACTION.NEXT_ACTION));
        assertEquals("Blue Platform", playing(s));
        send(command(Constants.ACTION.PREV_ACTION));
        assertEquals("Static Fields", playing(s));

        send(command(Constants.ACTION.SHUFFLE_ACTION).putExtra("shuffle", true));
        // With shuffle on, each of ten NEXT commands must land on an index other than the current
        // one.
        for (int i = 0; i < 10; i++) {
            long before = s.getSongIndex();
            send(command(Constants.ACTION.NEXT_ACTION));
            assertNotEquals(before, s.getSongIndex());
        }
        // With repeat on, NEXT replays the current song instead of advancing.
        send(command(Constants.ACTION.REPEAT_ACTION).putExtra("repeat", true));
        String title = playing(s);
        send(command(Constants.ACTION.NEXT_ACTION));
        assertEquals(title, playing(s));
    }

    @Test
    public void withoutReadPermissionPlayNextPrevToastAndPlayNothing() {
        // Read permission is never granted here, so each of the three commands shows the
        // permission-denied toast and none gives the player a source.
        send(command(Constants.ACTION.START_SERVICE_NORMAL));
        MusicService s = Phone.service();
        for (String action : new String[]{Constants.ACTION.PLAY_PAUSE_ACTION, Constants.ACTION.NEXT_ACTION,
                Constants.ACTION.PREV_ACTION}) {
            send(command(action));
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.main_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s.getMediaPlayer()).getDataSource());
    }

    @Test
    public void binderCallsSetTheQueueEffectsAndPermission() {
        Phone.allowRead(true);
        final MusicService[] bound = new MusicService[1];
        // With BIND_AUTO_CREATE the binding creates the service. The connection callback runs only
        // when the main looper idles, so bound[0] stays null until then.
        app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((MusicService.MusicBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        MusicService s = bound[0];
        List<Song> library = new CursorHandler(app).getLibrarySongs();
        // The queue becomes the first two library titles, Blue Platform and Glass Harbour. Index 1
        // makes playSong play Glass Harbour.
        s.setPlayingSongList(new ArrayList<>(library.subList(0, 2)), ListType.ALBUM);
        s.setSongIndex(1);
        s.playSong();
        Phone.settle();
        assertEquals("Glass Harbour", playing(s));
        assertEquals(ListType.ALBUM, s.getPlayingListType());
        // One song and then two more are appended, giving 2 + 1 + 2 = 5. playNext then moves from
        // index 1 to index 2, the appended Iron Bridge.
        s.addSongToQueue(library.get(2));
        s.addSongListToQueue(library.subList(3, 5));
        assertEquals(5, s.getPlayingSongList().size());
        s.playNext();
        Phone.settle();
        assertEquals("Iron Bridge", playing(s));

        // Each effect setting is read back from the effect object itself: band 0 at 300, bass
        // boost at 500, virtualizer at 700.
        s.setEqualizerSettingsEnabled(true);
        s.setEqBandlevel((short) 0, (short) 300);
        s.setBassBoost((short) 500);
        s.setVirtualizerStrength((short) 700);
        assertTrue(s.areEqualizerSettingsEnabled() && s.getEqualizer().getEnabled());
        assertEquals(300, s.getEqualizer().getBandLevel((short) 0));
        assertEquals(500, s.getBassBoost().getRoundedStrength());
        assertEquals(700, s.getVirtualizer().getRoundedStrength());

        // With permission revoked through the binder, playNext only toasts and the player keeps
        // playing Iron Bridge.
        s.setServiceHasPermission(false);
        s.playNext();
        assertEquals(app.getString(R.string.main_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("Iron Bridge", playing(s));
    }

    private Notification notification() {
        // Reads the notification posted under the foreground service ID, so it shows the service's
        // latest update.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }

    // The resource the notification's large art was made from: -1 for an album's own art.
    private int bigArt() {
        // The expanded RemoteViews is inflated into a throwaway FrameLayout to reach the large art
        // view. No drawable gives 0; otherwise the result is the resource the drawable was made
        // from.
        ImageView art = (ImageView) notification().bigContentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_album_art_large);
        return art.getDrawable() == null ? 0 : shadowOf(art.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationAndMediaSessionShowTheSongAndSendCommands() throws InterruptedException {
        MusicService s = start();
        send(command(Constants.ACTION.NEXT_ACTION));
        assertEquals("Glass Harbour", playing(s));
        // Polls until the large art is the album's own image before asserting on it.
        Phone.await(() -> bigArt() == -1);
        assertEquals(-1, bigArt());
        Notification n = notification();
        // The collapsed view shows title and artist; the expanded view adds the album.
        assertEquals(Arrays.asList("Glass Harbour", "Ada Lane"), Phone.texts(n.contentView.apply(app, new FrameLayout(app))));
        View big = n.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(Arrays.asList("Glass Harbour", "Ada Lane", "Northern Lights"), Phone.texts(big));
        // While the song plays, the play button shows the pause icon.
        assertEquals(R.drawable.ic_pause_player, shadowOf(((ImageView) big.findViewById(R.id.status_bar_play))
                .getDrawable()).getCreatedFromResId());
        // Buttons and actions are index-aligned; the collapse button starts the service with
        // STOP_SERVICE.
        int[] buttons = {R.id.status_bar_prev, R.id.status_bar_play, R.id.status_bar_next, R.id.status_bar_collapse};
        String[] actions = {Constants.ACTION.PREV_ACTION, Constants.ACTION.PLAY_PAUSE_ACTION,
                Constants.ACTION.NEXT_ACTION, Constants.ACTION.STOP_SERVICE};
        for (int i = 0; i < buttons.length; i++) {
            big.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
        }

        assertEquals("Glass Harbour", SessionService.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // Calling the recorded callback routes a NEXT key through the session; once delivered,
        // Glass Harbour advances to Iron Bridge.
        SessionService.callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        Phone.deliver();
        assertEquals("Iron Bridge", playing(s));
        // Iron Bridge's album has no art: the default art, and still the song's metadata and state.
        assertEquals(R.drawable.default_albumart, bigArt());
        n = notification();
        // The notification is ongoing, and its content intent opens MainActivity.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Iron Bridge", SessionService.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The session state follows the player: PLAYING after the key, then PAUSED after
        // PAUSE_ONLY.
        assertEquals(PlaybackState.STATE_PLAYING, SessionService.state.getState());
        send(command(Constants.ACTION.PAUSE_ONLY));
        assertEquals(PlaybackState.STATE_PAUSED, SessionService.state.getState());
    }

    @Test
    public void savedSleepTimeArmsAlarmThatPausesAndReArms() {
        // The target is two minutes ahead at a whole minute, e.g. 14:37:20 gives 14:39:00. At
        // 23:58:10 it would be 0:00, so the code below moves it to 0:01 the next day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // 0:00 means no sleep time: aim a minute later then.
        if (at.get(Calendar.HOUR_OF_DAY) == 0 && at.get(Calendar.MINUTE) == 0) {
            at.add(Calendar.MINUTE, 1);
        }
        // The preferences are written with commit() before start() and the play command, which
        // must then arm the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_time_hour", at.get(Calendar.HOUR_OF_DAY))
                .putInt("sleep_time_minutes", at.get(Calendar.MINUTE)).commit();
        MusicService s = start();
        send(command(Constants.ACTION.PLAY_PAUSE_ACTION));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due exactly at the saved hour and minute.
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

        // Firing the alarm must pause the player and toast. Afterwards one alarm is still
        // scheduled, and cancelSleepTimer removes it.
        alarms.fireAlarm(alarm);
        Phone.deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s));
        assertEquals("Sleep Timer: Music stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());
        s.cancelSleepTimer();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void sleepTimeAlreadyPastTodayLandsTomorrow() {
        // The current minute with its seconds cleared is not in the future. For example, at
        // 09:15:42 the target 09:15:00 has passed, so the alarm is expected at 09:15:00 the next
        // day.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        start().setSleepTimer(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        at.add(Calendar.DATE, 1);
        assertEquals(at.getTimeInMillis(), shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void playedSongsAndShuffleAreRestoredOnTheNextStart() {
        MusicService s = start();
        // Blue Platform plays, then NEXT plays Glass Harbour, so two songs are recorded as played;
        // shuffle is turned on before the stop.
        send(command(Constants.ACTION.PLAY_PAUSE_ACTION));
        send(command(Constants.ACTION.NEXT_ACTION));
        send(command(Constants.ACTION.SHUFFLE_ACTION).putExtra("shuffle", true));
        send(command(Constants.ACTION.STOP_SERVICE));

        // The second start restores those two as the LAST_PLAYED queue, playing Glass Harbour at
        // index 1, with shuffle still on.
        s = start();
        assertEquals(ListType.LAST_PLAYED, s.getPlayingListType());
        assertEquals(2, s.getPlayingSongList().size());
        assertEquals("Glass Harbour", s.getPlayingSong().getTitle());
        assertEquals(1, s.getSongIndex());
        assertTrue(s.isShuffleOn());
    }

    @Test
    public void audioFocusLossPausesDuckingLowersAndGainRestores() {
        MusicService s = start();
        send(command(Constants.ACTION.PLAY_PAUSE_ACTION));
        // A full loss pauses the player, and GAIN resumes the same song.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s));
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Blue Platform", playing(s));
        // Ducking keeps the song playing at volume 0.1; GAIN sets it back to 1.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(s.getMediaPlayer()).getLeftVolume(), 0);
        assertEquals("Blue Platform", playing(s));
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(s.getMediaPlayer()).getLeftVolume(), 0);
        // A transient loss after a duck pauses the player. The next GAIN both resumes and restores
        // full volume, so the ducked level does not persist.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s));
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Blue Platform", playing(s));
        assertEquals(1f, shadowOf(s.getMediaPlayer()).getLeftVolume(), 0);
    }
}
