/*
 * Runs music playback as a started and bound Android service that owns one MediaPlayer with
 * equalizer, bass boost and virtualizer effects on its audio session, plus a media session, a
 * foreground notification and a home-screen widget. Commands reach onStartCommand as intents from
 * several sources: the notification and widget buttons, media keys routed through the session
 * callback, and headset and Bluetooth plug actions. Bound activities call the public methods
 * directly through MusicBinder. A song plays through playSong, prepareAsync, onPrepared, then
 * onCompletion and playNext, and each state change redraws the notification, widget and session
 * through updateNotifications and updateMediaSessionMetaData. The queue, index, repeat and shuffle
 * flags and the player state are shared fields touched by all these paths, and two AsyncTasks load
 * the queue and deliver their results on the main thread.
 */
package com.qualavia.music_cube.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.NotificationTarget;
import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.handlers.PreferenceHandler;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.receiver.HeadPhonesReceiver;
import com.qualavia.music_cube.receiver.MusicWidgetProvider;
import com.qualavia.music_cube.receiver.SleepTimer;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.ListType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the player's prepared, error and completion listener and as the audio focus
 * listener, so all of those callbacks land on the methods below.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Built again by initMusicPlayer on each run of onCreate and set to null by relaxResources;
     * onStartCommand treats null as the sign to run onCreate again.
     */
    private MediaPlayer mPlayer;

    /**
     * Tracks the player apart from MediaPlayer.isPlaying: Preparing while prepareAsync runs,
     * Playing after start, Paused by pausePlayer, Lost when a focus loss paused it, Stopped after
     * an error or destroy. Retrieving is only the start value.
     */
    private enum State {
        Retrieving,
        Stopped,
        Preparing,
        Playing,
        Paused,
        Lost
    }
    private State mState = State.Retrieving;

    /**
     * Read again from the cursor handler by audio id, so it can be a fresh object even when the
     * queue holds an equal song; the notification, session metadata, seek and duration all read
     * it.
     */
    private Song playingSong;
    private ListType playingListType;

    /**
     * Library loaded by FetchUserSongs; when that task queues it, playingSongList points at this
     * same list object, so queue additions also show up here.
     */
    private List<Song> userSongList;
    private List<Song> playingSongList;

    /**
     * Returned to every bind, so all clients share one binder for this service instance.
     */
    private final IBinder musicBind = new MusicBinder();

    /**
     * True from a successful setDataSource until completion or a failed source; playAfterPause
     * uses it to choose between resuming with start and loading the song again through playSong.
     */
    private boolean isDataUriSetOnMPlayer = false;
    /**
     * Last position read while playing, in milliseconds as MediaPlayer reports it, kept so a
     * paused player still reports where it stopped; playSong sets it back to 0.
     */
    private int mPlayerPositionStream = 0;

    /**
     * Kept mutually exclusive by their setters; playNext reads both to choose the next index.
     */
    private boolean repeatOn = false;
    private boolean shuffleOn = false;
    /**
     * The user's effect choice, stored only when all three effects exist; playSong applies it
     * again for each new song because onCompletion switches the effects off.
     */
    private boolean userEnabledEQ = false;
    /**
     * Position of playingSong within playingSongList; initMusicPlayer sets it to 0 and playPrev,
     * playNext and the fetch tasks move it.
     */
    private int songIndex;
    private Equalizer mEqualizer;
    private BassBoost mBassboost;
    private Virtualizer mVirtualizer;
    /**
     * Only ever set to true, by requestUserPermission when storage read access is granted or by a
     * caller of the public setter; while false, playPrev, playNext and playAfterPause only show a
     * toast and loadSongsOnStartUp does nothing.
     */
    private boolean serviceHasPermission = false;

    private CursorHandler cursorHandler;
    private PreferenceHandler preferenceHandler;

    /**
     * The builder and both RemoteViews are kept and rebuilt into status on each update;
     * RemoteViews keep every action set on them, so a call that changes only the play icon keeps
     * the earlier title and art.
     */
    private NotificationManager mNM;
    private Notification status;
    private NotificationCompat.Builder notiBuilder;
    private NotificationTarget notificationTargetSmall;
    private NotificationTarget notificationTargetBig;
    private RemoteViews bigContentView;
    private RemoteViews contentView;

    /**
     * thisWidget names the provider, so each updateAppWidget call pushes widgetViews to every
     * placed instance of it.
     */
    private AppWidgetManager mWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews widgetViews;
    private AppWidgetTarget appWidgetTarget;

    private SleepTimer sleepTimer;

    private AudioManager mAudioManager;

    private MediaSessionCompat mediaSession;

    /**
     * Volume factor used while another app holds ducking focus; 0.1 is a tenth of full volume on
     * each channel.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Focus as last granted or reported: Focused after a grant or a gain, NoFocusCanDuck while
     * playing at DUCK_VOLUME, NoFocusNoDuck at start, after a full or transient loss and after
     * giving focus up.
     */
    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    private HeadPhonesReceiver headPhonesReceiver;

    /**
     * Sets up the permission flag, player, effects, session, focus, notification, widget, headset
     * receiver, helpers, saved sleep timer and shuffle mode, in that order. The effects need the
     * player's audio session id and the notification needs the session token, so those steps
     * cannot be reordered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Sets the flag that loadSongsOnStartUp and the play methods check before they act.
        requestUserPermission();

        initMusicPlayer();

        initEqualizer();

        // onCreate can run again from onStartCommand; a session is created only when there is
        // none, on the first run and after relaxResources released it.
        if (mediaSession == null) {
            initMediaSession();
        }

        // Must be set before tryToGetAudioFocus, which skips the request while mAudioManager is
        // null.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        tryToGetAudioFocus();

        // Starts the service in the foreground with its notification; the builder reads the
        // session token, so initMediaSession must already have run.
        initNotification();

        initWidget();

        // The receiver of an earlier run of onCreate is still registered, as onDestroy has not run.
        if (this.headPhonesReceiver != null) {
            unregisterReceiver(this.headPhonesReceiver);
        }
        this.headPhonesReceiver = new HeadPhonesReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(this.headPhonesReceiver, filter);

        // Replaced on each run of onCreate, together with cursorHandler and sleepTimer.
        preferenceHandler = new PreferenceHandler(this);

        cursorHandler = new CursorHandler(this);

        sleepTimer = new SleepTimer();

        try {
            // A saved time with both hours and minutes at 0 means no timer; any other value arms
            // the alarm again, so 1 h 0 min counts because the hour is not 0.
            if (preferenceHandler.getSleepTimeHour() != 0 || preferenceHandler.getSleepTimeMinutes() != 0)
                setSleepTimer(preferenceHandler.getSleepTimeHour(), preferenceHandler.getSleepTimeMinutes());
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        // Restores the shuffle mode saved in onDestroy; setShuffleOn also clears repeat, so repeat
        // is off after every run of onCreate.
        setShuffleOn(preferenceHandler.getShuffleModeWasOn());
    }

    /**
     * Maps each action to a player call and returns START_STICKY so the system restarts the
     * service after killing it. Such a restart can deliver a null intent, which gets
     * START_NOT_STICKY and no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();

        // relaxResources sets mPlayer to null, so a command that arrives after stop_service
        // rebuilds player, effects, session, notification, widget and receiver by running onCreate
        // again.
        if (mPlayer == null) {
            onCreate();
        }

        switch (intent.getAction()) {
            // Toggles between pausing while playing and resuming or starting the current song
            // otherwise. With no queue, the fetch tasks fill it later on the main thread, so this
            // same call may still find it empty.
            case Constants.ACTION.PLAY_PAUSE_ACTION:
                if (getPlayingSongList() == null) {
                    loadSongsOnStartUp();
                }
                if (isPlaying()) {
                    pausePlayer();
                }
                else {
                    playAfterPause();
                }
                break;
            // Resumes only a song that is loaded and not playing; unlike the toggle, it never
            // loads a new song.
            case Constants.ACTION.PLAY_ONLY:
                if (mPlayer != null && isDataUriSetOnMPlayer && !isPlaying())
                    playAfterPause();
                break;
            // Pauses only while playing, so a repeated pause key does nothing.
            case Constants.ACTION.PAUSE_ONLY:
                if (isPlaying())
                    pausePlayer();
                break;
            // Starts playback on plug-in only when the user preference allows it, then refreshes
            // the session with the new state.
            case Constants.ACTION.HEADSET_PLUGGED:
                if (preferenceHandler != null) {
                    if (preferenceHandler.getHeadsetPluggedStartPlaying()) {
                        playAfterPause();
                        updateMediaSessionMetaData();
                    }
                }
                break;

            case Constants.ACTION.BLUETOOTH_PLUGGED:
                if (preferenceHandler != null) {
                    if (preferenceHandler.getBluetoothPluggedStartPlaying()) {
                        playAfterPause();
                        updateMediaSessionMetaData();
                    }
                }
                break;
            // Previous and next first load the saved queue when none is set, then step through it.
            case Constants.ACTION.PREV_ACTION:
                if (getPlayingSongList() == null) {
                    loadSongsOnStartUp();
                }
                playPrev();
                break;
            case Constants.ACTION.NEXT_ACTION:
                if (getPlayingSongList() == null) {
                    loadSongsOnStartUp();
                }
                playNext();
                break;
            // Loads the queue and shows the restored song without starting playback.
            case Constants.ACTION.START_SERVICE_NORMAL:
                loadSongsOnStartUp();
                break;
            // Plays one song chosen by audio id as a one-item queue of type SINGLE, and also
            // fetches the library without replacing that queue. playSong is posted 200 ms later on
            // the main looper, so it runs after this command returns.
            case Constants.ACTION.START_SERVICE_SINGLE:
                try {
                    if (userSongList == null) {
                        fetchUserSongs(false);
                    }
                    if (extras != null) {
                        // A missing audioId extra gives null, and unboxing it throws; the catch
                        // below then skips the song.
                        int audioId = (Integer) extras.get("audioId");
                        List<Song> oneSongList = new ArrayList<>();
                        oneSongList.add(cursorHandler.getSongByAudioId(audioId));
                        setPlayingSongList(oneSongList, ListType.SINGLE);
                        setSongIndex(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSong();
                            }
                        }, 200);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error ex) {
                    ex.printStackTrace();
                }
                break;
            // The extras carry the new flag, and its setter also turns the other mode off.
            case Constants.ACTION.REPEAT_ACTION:
                if (extras != null) {
                    boolean repeatOn = (boolean) extras.get("repeat");
                    setRepeatOn(repeatOn);
                }
                break;
            case Constants.ACTION.SHUFFLE_ACTION:
                if (extras != null) {
                    boolean shuffleOn = (boolean) extras.get("shuffle");
                    setShuffleOn(shuffleOn);
                }
                break;
            // progress is a position in milliseconds, passed straight to MediaPlayer.seekTo.
            case Constants.ACTION.SEEKBAR_PROGRESS_ACTION:
                if (extras != null) {
                    int progress = (int) extras.get("progress");
                    seek(progress);
                }
                break;
            // Redraws a newly added widget with the current song; with no song set, the widget
            // keeps what initWidget drew.
            case Constants.ACTION.WIDGET_ENABLED:
                if (getPlayingSong() != null)
                    updateNotifications("update", getPlayingSong(), isPlaying());
                break;
            // Releases player, session and effects, removes the notification and stops the
            // service, then broadcasts stopMain to any receiver of that action. onDestroy follows
            // and calls relaxResources again, where the null checks skip the player and session.
            case Constants.ACTION.STOP_SERVICE:
                relaxResources();
                stopForeground(true);
                stopSelf();
                Intent intentStop = new Intent("stopMain");
                sendBroadcast(intentStop);
                break;
        }
        return START_STICKY;
    }

    /**
     * With a saved last-played list, that list becomes the queue and the library loads beside it
     * without queuing; otherwise the library is loaded and queued. Neither task replaces a queue
     * that already exists.
     */
    private void loadSongsOnStartUp() {
        if (serviceHasPermission) {
            if (preferenceHandler.getLastPlayedSongList() != null) {
                fetchLastPlayedSongs();
                fetchUserSongs(false);
            }
            else {
                fetchUserSongs(true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Returning false asks the system not to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Resets the widget to its idle text and icon first, then tears down: receiver, sleep alarm,
     * saved shuffle mode, player resources and audio focus.
     */
    @Override
    public void onDestroy() {
        updateNotifications("stop", null, false);

        unregisterReceiver(headPhonesReceiver);

        mState = State.Stopped;

        try {
            // The alarm is cancelled whenever a time is saved; the next onCreate arms it again
            // from the same saved time.
            if (sleepTimer != null && isSleepTimerActivated())
                sleepTimer.cancelAlarm(this);

            // Saved here so the next onCreate restores it through setShuffleOn.
            preferenceHandler.saveShuffleModeWasOn(isShuffleOn());
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        relaxResources();
        giveUpAudioFocus();
    }

    /**
     * Frees the player and session and sets both to null, so the next command rebuilds them
     * through onCreate.
     */
    private void relaxResources() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
            // The next command runs onCreate again, which makes a new session.
            mediaSession = null;
        }

        if (mEqualizer != null) {
            mEqualizer.release();
        }
        if (mBassboost != null) {
            mBassboost.release();
        }
        if (mVirtualizer != null) {
            mVirtualizer.release();
        }
    }

    /**
     * Builds a fresh player that holds a partial wake lock while playing, so the CPU keeps running
     * with the screen off, plays on the music stream and reports back to this service. songIndex
     * goes back to 0 along with it.
     */
    private void initMusicPlayer() {
        mPlayer = new MediaPlayer();
        songIndex = 0;
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Reached after prepareAsync in playSong; starts the player, records the song as recently
     * played and refreshes the notification, widget and session with the new title.
     */
    public void onPrepared(MediaPlayer mp) {
        mState = State.Playing;

        configAndStartMediaPlayer();

        if (getPlayingSong() != null) {
            preferenceHandler.savedRecentlyPlayedSong(getPlayingSong());
        }

        updateNotifications("update", getPlayingSong(), isPlaying());
        updateMediaSessionMetaData();
    }

    /**
     * Also reached after onError, because that method returns false. Resets the player, turns the
     * effects off and clears the loaded flag, then advances with playNext, whose playSong resets
     * again and applies userEnabledEQ again.
     */
    public void onCompletion(MediaPlayer mp) {
        //check if playback has reached the end of a track
        try {
            // Resets only when the position is past 0, as it is at the end of a track that played.
            if (mp.getCurrentPosition() > 0) {
                mp.reset();
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        try {
            if (mEqualizer != null)
                mEqualizer.setEnabled(false);
            if (mBassboost != null)
                mBassboost.setEnabled(false);
            if (mVirtualizer != null)
                mVirtualizer.setEnabled(false);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        // Makes a later play command load the song again through playSong instead of calling start
        // on the reset player.
        isDataUriSetOnMPlayer = false;

        playNext();
    }

    /**
     * Resets the player to idle and marks it Stopped; returning false makes MediaPlayer call
     * onCompletion as well, so playback moves on to the next song.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        mState = State.Stopped;
        return false;
    }

    /**
     * Loads and prepares the song at songIndex: reset to idle, look the song up by id, set its
     * content URI, get focus, apply the effects, then prepareAsync, after which onPrepared starts
     * playback. A null or empty queue stops after the reset; a failed lookup or source shows a
     * toast and leaves the player idle.
     */
    public void playSong() {
        try {
            mPlayer.reset();
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        // The reported position restarts at 0 for the new song until the player reports its own.
        mPlayerPositionStream = 0;

        if (playingSongList != null && playingSongList.size() > 0) {
            try {
                // Expects songIndex to lie within the queue; an index outside it throws and is
                // handled like a failed source below.
                setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                long currSong = playingSong.getID();
                Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currSong);
                mPlayer.setDataSource(getApplicationContext(), trackUri);
                isDataUriSetOnMPlayer = true;
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.service_error_source), Toast.LENGTH_LONG).show();
                isDataUriSetOnMPlayer = false;
                return;
            }

            // Focus may have been given up or lost since the last song; the request is skipped
            // when focus is already Focused.
            tryToGetAudioFocus();

            // onCompletion switched the effects off, and this restores the user's choice for the
            // new song.
            setEqualizerSettingsEnabled(userEnabledEQ);

            // Stays Preparing until onPrepared moves it to Playing.
            mState = State.Preparing;

            try {
                mPlayer.prepareAsync();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            catch (Error ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Steps back one place and wraps from the first song to the last; with 5 songs, index 0
     * becomes 4. Shuffle and repeat are not consulted here.
     */
    private void playPrev() {
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else if (isSongListSet()) {
            songIndex--;
            if (songIndex < 0)
                songIndex = playingSongList.size() - 1;
            playSong();
        }
    }

    /**
     * Chooses the next index by mode, then plays it. Shuffle draws a random index other than the
     * current one, repeat keeps the index so the same song plays again, and with neither mode on
     * the index steps forward with wrap-around. onCompletion also calls this at the end of each
     * track.
     */
    public void playNext() {
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else if (isSongListSet()) {
            // Shuffle needs at least 2 songs to find a different index; with 1 song the index
            // stays, and because the step below is skipped under shuffle, that song plays again.
            if (shuffleOn && playingSongList.size() > 1) {
                Random rand = new Random();
                try {
                    int index = songIndex;
                    // Draws again until the index differs; with 3 songs and index 1, draws of 1
                    // repeat until 0 or 2 comes up. The range test keeps the loop from running
                    // when songIndex lies outside the queue.
                    while (index == songIndex && songIndex >= 0 && songIndex <= playingSongList.size() - 1)
                        index = rand.nextInt(playingSongList.size());
                    songIndex = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The setters keep repeat and shuffle exclusive, so this branch runs only when both
            // are off; with 3 songs, index 2 becomes 3 and wraps to 0.
            if (!repeatOn && !shuffleOn) {
                songIndex++;
                if (songIndex >= playingSongList.size())
                    songIndex = 0;
            }
            playSong();
        }
    }

    /**
     * Calls MediaPlayer.pause only from Playing, but redraws the notification, widget and session
     * with the paused look in every case.
     */
    private void pausePlayer() {
        if (mState == State.Playing) {
            mState = State.Paused;
            mPlayer.pause();
        }

        updateNotifications("pause", null, false);
        updateMediaSessionMetaData();
    }

    /**
     * Resumes a loaded song with start, which keeps its position, or loads the current queue entry
     * through playSong when none is loaded. The resume path changes only the icons, while after
     * playSong the full redraw comes from onPrepared.
     */
    private void playAfterPause() {
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else if (mPlayer != null && isDataUriSetOnMPlayer) {
            mState = State.Playing;
            mPlayer.start();
            updateNotifications("play", null, true);
            updateMediaSessionMetaData();
        } else {
            playSong();
        }
    }

    /**
     * Ignored until a song has been chosen; the position is in milliseconds.
     */
    private void seek(int posn) {
        if (mPlayer != null && playingSong != null) {
            mPlayer.seekTo(posn);
        }
    }

    public Song getPlayingSong() {
        return this.playingSong;
    }

    public ListType getPlayingListType() {
        return this.playingListType;
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public boolean isRepeatOn() {
        return repeatOn;
    }

    /**
     * Turning repeat on or off always clears shuffle.
     */
    private void setRepeatOn(boolean on) {
        repeatOn = on;
        shuffleOn = false;
    }

    public boolean isShuffleOn() {
        return shuffleOn;
    }

    /**
     * Turning shuffle on or off always clears repeat.
     */
    private void setShuffleOn(boolean on) {
        shuffleOn = on;
        repeatOn = false;
    }

    /**
     * Widened to long for callers, while the field itself stays an int.
     */
    public long getSongIndex() {
        return this.songIndex;
    }

    /**
     * Not checked against the queue; playSong relies on the value being in range.
     */
    public void setSongIndex(int songIndex) {
        this.songIndex = songIndex;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change the queue too;
     * songIndex and playingSong are left as they are.
     */
    public void setPlayingSongList(List<Song> theSongs, ListType type) {
        playingSongList = theSongs;
        playingListType = type;
    }

    public List<Song> getPlayingSongList() {
        return this.playingSongList;
    }

    /**
     * Appends to the end of the current queue and returns false only when no queue exists;
     * songIndex and the playing song stay unchanged.
     */
    public boolean addSongToQueue(Song song) {
        if (this.playingSongList == null)
            return false;
        try {
            this.playingSongList.add(song);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Follows the same rules as addSongToQueue for a whole list, appended in its own order.
     */
    public boolean addSongListToQueue(List<Song> list) {
        if (this.playingSongList == null)
            return false;
        try {
            this.playingSongList.addAll(list);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        return true;
    }

    private boolean isSongListSet() {
        return playingSongList != null;
    }

    public List<Song> getUserSongList() {
        return this.userSongList;
    }

    /**
     * Reads the live position only while playing and caches it, so a paused or stopped player
     * reports the last value read; a player last read at 30000 ms keeps returning 30000 after a
     * pause.
     */
    public int getSongStreamPosition() {
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayerPositionStream = mPlayer.getCurrentPosition();
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }
        return mPlayerPositionStream;
    }

    /**
     * Returns the duration stored on the song, not the one the player reports.
     */
    public int getSongDuration() {
        return playingSong.getDuration();
    }

    /**
     * An exception from the player, such as IllegalStateException in a state where isPlaying is
     * not allowed, counts as not playing.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                isPlaying = true;
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }

        return isPlaying;
    }

    /**
     * Lets a client bound in the same process call this service's public methods directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Reads the saved time, not the alarm itself; any hour or minute other than 0 counts as
     * active.
     */
    private boolean isSleepTimerActivated() {
        if (preferenceHandler != null) {
            return preferenceHandler.getSleepTimeMinutes() != 0 || preferenceHandler.getSleepTimeHour() != 0;
        }
        return false;
    }

    /**
     * Hands the alarm to SleepTimer; any exception or error it throws is printed and does not
     * reach the caller.
     */
    public void setSleepTimer(int hours, int minutes) {
        try {
            sleepTimer.setAlarm(this, hours, minutes);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }
    }

    public void cancelSleepTimer() {
        try {
            sleepTimer.cancelAlarm(this);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A transient loss pauses just like a full loss; only the can-duck loss keeps playing at lower
     * volume. Other codes are ignored.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                onLostAudioFocus(false);
                break;
        }
    }

    /**
     * Asks for lasting focus on the music stream and is true only when the request is granted at
     * once.
     */
    private boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Resumes only a player that a no-duck loss paused, setting full volume first; a ducked player
     * that kept playing just gets full volume back. Focus is recorded as Focused in every case.
     */
    private void onGainedAudioFocus() {
        if (mPlayer != null) {
            if (mState == State.Lost && mAudioFocus == AudioFocus.NoFocusNoDuck) {
                mAudioFocus = AudioFocus.Focused;
                // A duck may have come before the loss.
                mPlayer.setVolume(1.0f, 1.0f);
                configAndStartMediaPlayer();
            } else {
                if (mState == State.Playing && mPlayer.isPlaying() && mAudioFocus == AudioFocus.NoFocusCanDuck) {
                    mPlayer.setVolume(1.0f, 1.0f);
                }
            }
        }
        mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Acts only on a playing player: a no-duck loss pauses it and marks it Lost so a later gain
     * restarts it, while ducking lowers both channels to DUCK_VOLUME. A user pause sets Paused,
     * not Lost, so a later gain does not resume it.
     */
    private void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (mPlayer != null && mPlayer.isPlaying()) {
            if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
                mPlayer.pause();
                mState = State.Lost;
            } else {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        }
    }

    /**
     * Requests focus only when it is not already held and the audio manager exists.
     */
    private void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioManager != null && requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Starting is skipped for a player that is already playing, so repeated calls change nothing.
     */
    private void configAndStartMediaPlayer() {
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            mState = State.Playing;
        }
    }

    /**
     * Abandons focus only when it is held, and records NoFocusNoDuck only when the abandon
     * succeeds.
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioManager != null && abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Public, so a component that obtains the permission later can enable playback; nothing resets
     * it to false.
     */
    public void setServiceHasPermission(boolean hasPermission) {
        serviceHasPermission = hasPermission;
    }

    /**
     * Only checks the permission and never asks for it; a denial leaves the flag as it was.
     */
    private void requestUserPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            setServiceHasPermission(true);
        }
    }

    private void showPermissionDeniedToast() {
        Toast.makeText(this, getString(R.string.main_permission_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches all three effects together and records the choice; if any effect could not be
     * built, nothing changes and userEnabledEQ keeps its old value.
     */
    public void setEqualizerSettingsEnabled(boolean enable) {
        if (mPlayer != null && mEqualizer != null && mBassboost != null && mVirtualizer != null) {
            mEqualizer.setEnabled(enable);
            mBassboost.setEnabled(enable);
            mVirtualizer.setEnabled(enable);
            userEnabledEQ = enable;
        }
    }

    public boolean areEqualizerSettingsEnabled() {
        return this.userEnabledEQ;
    }

    /**
     * Attaches each effect to the player's audio session with priority 0 and enables it only long
     * enough to set its defaults, then leaves it off until the user turns it on. An exception
     * stops the remaining effects from being built.
     */
    private boolean initEqualizer() {
        if (mPlayer != null) {
            try {
                mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
                mEqualizer.setEnabled(true);
                // Preset 0 is the first preset the device's equalizer offers.
                mEqualizer.usePreset((short) 0);
                mEqualizer.setEnabled(false);

                mBassboost = new BassBoost(0, mPlayer.getAudioSessionId());
                mBassboost.setEnabled(true);
                // Strength runs from 0 to 1000, so 100 is a tenth of the maximum; the virtualizer
                // below uses the same scale.
                mBassboost.setStrength((short) 100);
                mBassboost.setEnabled(false);

                mVirtualizer = new Virtualizer(0, mPlayer.getAudioSessionId());
                mVirtualizer.setEnabled(true);
                mVirtualizer.setStrength((short) 100);
                mVirtualizer.setEnabled(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    public Equalizer getEqualizer() {
        return mEqualizer;
    }

    /**
     * band is an equalizer band index and level is in millibels, as the platform Equalizer defines
     * them.
     */
    public void setEqBandlevel(short band, short level) {
        if (mEqualizer != null) {
            mEqualizer.setBandLevel(band, level);
        }
    }

    public BassBoost getBassBoost() {
        return mBassboost;
    }

    public void setBassBoost(short strength) {
        mBassboost.setStrength(strength);
    }

    public Virtualizer getVirtualizer() {
        return mVirtualizer;
    }

    public void setVirtualizerStrength(short strength) {
        mVirtualizer.setStrength(strength);
    }

    /**
     * Creates the session that receives hardware media keys and turns each key press into a
     * service intent, so media keys, the notification and the widget all share the onStartCommand
     * paths.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "MusicService");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    // Only key-down events become commands, so one press with its key-up yields
                    // one action.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        Intent intentAction = new Intent(getApplicationContext(), MusicService.class);
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                intentAction.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                intentAction.setAction(Constants.ACTION.PLAY_ONLY);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                intentAction.setAction(Constants.ACTION.PAUSE_ONLY);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                intentAction.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                intentAction.setAction(Constants.ACTION.NEXT_ACTION);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                intentAction.setAction(Constants.ACTION.PREV_ACTION);
                                break;
                        }

                        // Keys not mapped above leave the action null, and nothing is sent for
                        // them.
                        if (intentAction.getAction() != null) {
                            getApplicationContext().startService(intentAction);
                        }
                    }
                }
                // The session's default handling of the event still runs after the intent is sent.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
    }

    /**
     * Posts the work to the current thread's looper, so it runs after the caller's present work.
     * It then sets title, artist, album, art and duration, plus a playback state built from
     * isPlaying and the cached position; nothing happens while no song is set.
     */
    private void updateMediaSessionMetaData() {
        if (playingSong != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An album without art gives null art; the metadata and the playback
                        // state are still set.
                        Bitmap albumArt = null;
                        try {
                            albumArt = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Uri.parse(playingSong.getAlbumBmpUri()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playingSong.getArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playingSong.getAlbum())
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playingSong.getTitle())
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playingSong.getDuration())
                                .build());

                        // Speed 1 while playing and 0 while paused, so controllers move the shown
                        // position forward only during playback.
                        int state = PlaybackStateCompat.STATE_PLAYING;
                        if (!isPlaying()) {
                            state = PlaybackStateCompat.STATE_PAUSED;
                        }

                        // Offers controllers only play-pause, next and previous, the actions that
                        // onStartCommand handles.
                        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setState(state, getSongStreamPosition(), state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0)
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                        )
                                .build());

                        synchronized (mediaSession) {
                            mediaSession.notify();
                        }
                    }

                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    catch (Error ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Starts FetchUserSongs; setInQueue asks it to make the library the queue when none exists.
     */
    public void fetchUserSongs(boolean setInQueue) {
        new FetchUserSongs(setInQueue).execute();
    }

    /**
     * Loads the whole library off the main thread into userSongList, then, on the main thread, may
     * make it the queue positioned at the last saved song.
     */
    public class FetchUserSongs extends AsyncTask<Void, Void, Void> {
        private boolean setToQueue = false;

        FetchUserSongs(boolean toQueue) {
            this.setToQueue = toQueue;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Overwrites userSongList even when the queue is not replaced, so each fetch refreshes
            // the library.
            userSongList = cursorHandler.getLibrarySongs();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Queues the library only when no queue exists, queuing was asked for and the library
            // is not empty.
            if (getPlayingSongList() == null) {
                if (setToQueue && userSongList.size() > 0) {
                    setPlayingSongList(userSongList, ListType.LIBRARY);

                    try {
                        int songListPosition = 0;
                        // -1 means no song id was saved; the loop keeps the last match, and an id
                        // that is not found leaves index 0. A saved id 42 stored at index 3 gives
                        // songIndex 3.
                        int lastSongId = preferenceHandler.getLastSongId();
                        if (lastSongId != -1) {
                            for (int i = 0; i < userSongList.size(); i++) {
                                if (userSongList.get(i).getID() == lastSongId) {
                                    songListPosition = i;
                                }
                            }
                        }
                        setSongIndex(songListPosition);

                        setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                    } catch (Exception ex) {
                        // Falls back to the first song when the lookup throws.
                        if (userSongList.size() > 0) {
                            setSongIndex(0);
                            setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                        }
                    }
                    // Shows the restored song in the notification and widget without starting
                    // playback.
                    updateNotifications("update", getPlayingSong(), isPlaying());
                    updateMediaSessionMetaData();
                }
            }
        }
    }

    private void fetchLastPlayedSongs() {
        new FetchLastPlayedSongs().execute();
    }

    /**
     * Reads the saved last-played list off the main thread and, on the main thread, restores it as
     * the queue at the last saved song; when nothing can be restored, it starts a library fetch
     * with queuing asked for.
     */
    private class FetchLastPlayedSongs extends AsyncTask<Void, Void, Void> {
        private List<Song> lastPlayedSongList;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            lastPlayedSongList = preferenceHandler.getLastPlayedSongList();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A queue set by another path while this task ran is not replaced. The check and the
            // set run here, on the main thread, where the other paths set the queue too.
            if (playingSongList == null) {
                setPlayingSongList(lastPlayedSongList, ListType.LAST_PLAYED);
            }
            // Works on whichever list is the queue now, either the restored one or one set
            // meanwhile.
            if (getPlayingSongList() != null) {
                try {
                    int songListPosition = 0;
                    int lastSongId = preferenceHandler.getLastSongId();
                    if (lastSongId != -1) {
                        for (int i = 0; i < getPlayingSongList().size(); i++) {
                            if (getPlayingSongList().get(i).getID() == lastSongId) {
                                songListPosition = i;
                            }
                        }
                    }
                    setSongIndex(songListPosition);

                    setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                }

                catch (Exception ex) {
                    // A non-empty queue falls back to its first song; an empty one, whose get(0)
                    // threw, starts a library fetch with queuing asked for and skips the redraw.
                    if (getPlayingSongList().size() > 0) {
                        setSongIndex(0);
                        setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                    }
                    else {
                        fetchUserSongs(true);
                        return;
                    }
                }

                updateNotifications("update", getPlayingSong(), isPlaying());
                updateMediaSessionMetaData();
            }
            else {
                // No saved list was read, so a library fetch with queuing asked for starts
                // instead.
                fetchUserSongs(true);
            }
        }
    }

    /**
     * Narrows the id to int for the cursor lookup; the song comes back from the media store, not
     * from the queue.
     */
    private void setPlayingSongByAudioId(long audioId) {
        playingSong = cursorHandler.getSongByAudioId((int)audioId);
    }

    /**
     * Redraws by flag: play and pause swap only the play icon, update sets icon, texts and art for
     * songToUpdate or clears them when it is null, and stop resets only the widget. Every branch
     * except stop rebuilds status from the kept builder and posts it under the foreground id.
     * isPlaying is read only by update, and any failure is printed and skipped.
     */
    private void updateNotifications(String flag, Song songToUpdate, boolean isPlaying) {
        switch(flag) {
            case "play":
                try {
                    // The pause icon shows while playing, so the button offers the opposite
                    // action.
                    contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);
                    bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);

                    status = notiBuilder
                            .setCustomContentView(contentView)
                            .setCustomBigContentView(bigContentView)
                            .build();
                    mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);

                    widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_pause_player);
                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error ex) {
                    ex.printStackTrace();
                }
                break;
            case "pause":
                try {
                    contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);
                    bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);

                    status = notiBuilder
                            .setCustomContentView(contentView)
                            .setCustomBigContentView(bigContentView)
                            .build();
                    mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);

                    widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_play_player);
                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error ex) {
                    ex.printStackTrace();
                }
                break;
            case "update":
                try {
                    if (isPlaying) {
                        contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);
                        bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);

                        widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_pause_player);
                    }
                    else {
                        contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);
                        bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);

                        widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_play_player);
                    }

                    if (songToUpdate != null) {
                        contentView.setTextViewText(R.id.status_bar_track_name, songToUpdate.getTitle());
                        bigContentView.setTextViewText(R.id.status_bar_track_name, songToUpdate.getTitle());

                        contentView.setTextViewText(R.id.status_bar_artist_name, songToUpdate.getArtist());
                        bigContentView.setTextViewText(R.id.status_bar_artist_name, songToUpdate.getArtist());

                        bigContentView.setTextViewText(R.id.status_bar_album_name, songToUpdate.getAlbum());

                        // The default art stays for a song without art, as the targets below
                        // ignore a failed load.
                        contentView.setImageViewResource(R.id.status_bar_album_art, R.drawable.default_albumart);
                        bigContentView.setImageViewResource(R.id.status_bar_album_art_large, R.drawable.default_albumart);
                        widgetViews.setImageViewResource(R.id.status_bar_album_art2, R.drawable.default_albumart);

                        status = notiBuilder
                                .setCustomContentView(contentView)
                                .setCustomBigContentView(bigContentView)
                                .build();
                        mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);

                        widgetViews.setTextViewText(R.id.status_bar_track_name, songToUpdate.getTitle());
                        widgetViews.setTextViewText(R.id.status_bar_artist_name, songToUpdate.getArtist());
                        widgetViews.setTextViewText(R.id.status_bar_album_name, songToUpdate.getAlbum());

                        mWidgetManager.updateAppWidget(thisWidget, widgetViews);

                        // Glide loads the art asynchronously, and each target sets its view and
                        // posts again when the bitmap arrives. The sizes 64, 128 and 108 pixels
                        // serve the small, expanded and widget views.
                        Glide
                                .with(getApplicationContext())
                                .load(songToUpdate.getAlbumBmpUri())
                                .asBitmap()
                                .override(64, 64)
                                .into(notificationTargetSmall);

                        Glide
                                .with(getApplicationContext())
                                .load(songToUpdate.getAlbumBmpUri())
                                .asBitmap()
                                .override(128, 128)
                                .into(notificationTargetBig);

                        Glide
                                .with(getApplicationContext())
                                .load(songToUpdate.getAlbumBmpUri())
                                .asBitmap()
                                .override(108, 108)
                                .into(appWidgetTarget);
                    }
                    else {
                        // Empty strings clear the notification texts, while the widget shows the
                        // thanks strings and the app icon instead.
                        contentView.setTextViewText(R.id.status_bar_track_name, "");
                        bigContentView.setTextViewText(R.id.status_bar_track_name, "");

                        contentView.setTextViewText(R.id.status_bar_artist_name, "");
                        bigContentView.setTextViewText(R.id.status_bar_artist_name, "");

                        bigContentView.setTextViewText(R.id.status_bar_album_name, "");

                        status = notiBuilder
                                .setCustomContentView(contentView)
                                .setCustomBigContentView(bigContentView)
                                .build();
                        mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);

                        widgetViews.setTextViewText(R.id.status_bar_track_name, getString(R.string.widget_thanks_1));
                        widgetViews.setTextViewText(R.id.status_bar_artist_name, getString(R.string.widget_thanks_2));
                        widgetViews.setTextViewText(R.id.status_bar_album_name, getString(R.string.widget_thanks_3));

                        mWidgetManager.updateAppWidget(thisWidget, widgetViews);

                        Glide
                                .with(getApplicationContext())
                                .load(R.drawable.ic_music_cube)
                                .asBitmap()
                                .fitCenter()
                                .into(appWidgetTarget);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error ex) {
                    ex.printStackTrace();
                }
                break;
            case "stop":
                try {
                    // Leaves the notification untouched and returns only the widget to its idle
                    // look with a play icon.
                    widgetViews.setTextViewText(R.id.status_bar_track_name, getString(R.string.widget_thanks_1));
                    widgetViews.setTextViewText(R.id.status_bar_artist_name, getString(R.string.widget_thanks_2));
                    widgetViews.setTextViewText(R.id.status_bar_album_name, getString(R.string.widget_thanks_3));
                    widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_play_player);

                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);

                    Glide
                            .with(getApplicationContext())
                            .load(R.drawable.ic_music_cube)
                            .asBitmap()
                            .fitCenter()
                            .into(appWidgetTarget);
                }

                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (Error ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds the two notification layouts with their button intents, the builder and the Glide
     * targets bound to them, then starts the service in the foreground.
     */
    private void initNotification() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        contentView = new RemoteViews(getPackageName(), R.layout.status_bar);
        bigContentView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The service PendingIntents all use request code 0 but differ by action, so each button
        // gets its own; flag 0 reuses a matching existing one unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, MusicService.class);
        previousIntent.setAction(Constants.ACTION.PREV_ACTION);
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, MusicService.class);
        closeIntent.setAction(Constants.ACTION.STOP_SERVICE);
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        contentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        contentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        contentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        contentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        notiBuilder = new NotificationCompat.Builder(this);

        // MediaStyle with the session token links the notification to the session, which is why
        // initMediaSession must run first; public visibility lets the full notification show on
        // the lock screen.
        status = notiBuilder
                .setSmallIcon(R.drawable.app_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCustomContentView(contentView)
                .setCustomBigContentView(bigContentView)
                // Every notification built from here is ongoing, so it cannot be swiped away
                // while the service runs, and a tap opens MainActivity.
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        // Targets for the small and expanded art views, each posting under the foreground id once
        // its bitmap loads.
        notificationTargetSmall = new NotificationTarget(
                getApplicationContext(),
                contentView,
                R.id.status_bar_album_art,
                status,
                Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);

        notificationTargetBig = new NotificationTarget(
                getApplicationContext(),
                bigContentView,
                R.id.status_bar_album_art_large,
                status,
                Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);

        // The id FOREGROUND_SERVICE must match the id used by every mNM.notify call and both
        // NotificationTargets; otherwise Glide and the updates would post to a different
        // notification than the foreground one.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
    }

    /**
     * Prepares the widget's views, the Glide target for its art and its three button intents, then
     * pushes them to every placed widget.
     */
    private void initWidget() {
        thisWidget = new ComponentName(this, MusicWidgetProvider.class);
        mWidgetManager = AppWidgetManager.getInstance(this);
        widgetViews = new RemoteViews(getPackageName(), R.layout.status_widget);

        appWidgetTarget = new AppWidgetTarget(
                getApplicationContext(),
                widgetViews,
                R.id.status_bar_album_art2,
                thisWidget);

        Intent previousIntent = new Intent(this, MusicService.class);
        previousIntent.setAction(Constants.ACTION.PREV_ACTION);
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        // These intents equal the ones built in initNotification, so the same PendingIntents come
        // back; FLAG_UPDATE_CURRENT on the play intent replaces its extras, and it carries none.
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_play, pplayIntent);
        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_next, pnextIntent);
        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_prev, ppreviousIntent);

        // Pushes the buttons at once, so a fresh widget responds before any song is loaded.
        mWidgetManager.updateAppWidget(thisWidget, widgetViews);
    }
}
