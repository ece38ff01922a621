package com.qualavia.music_cube.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.qualavia.music_cube.models.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings and playback memory in the default SharedPreferences.
 */
public class PreferenceHandler {
    private static final String INTRO_WAS_SHOWN = "intro_was_shown";
    private static final String SHUFFLE_MODE_WAS_ON = "shuffle_mode_was_on";
    private static final String SLEEP_TIME_HOUR = "sleep_time_hour";
    private static final String SLEEP_TIME_MINUTES = "sleep_time_minutes";
    private static final String HEADSET_PLUGGED_START_PLAYING = "headset_plugged_start_playing";
    private static final String BLUETOOTH_PLUGGED_START_PLAYING = "bluetooth_plugged_start_playing";
    /**
     * Audio ids joined by commas, in the order they were first played.
     */
    private static final String RECENTLY_PLAYED = "recently_played";
    private static final String LAST_SONG_ID = "last_song_id";

    private final Context context;
    private final SharedPreferences preferences;

    public PreferenceHandler(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getIntroWasShown() {
        return preferences.getBoolean(INTRO_WAS_SHOWN, false);
    }

    public void saveIntroWasShown(boolean shown) {
        preferences.edit().putBoolean(INTRO_WAS_SHOWN, shown).apply();
    }

    public boolean getShuffleModeWasOn() {
        return preferences.getBoolean(SHUFFLE_MODE_WAS_ON, false);
    }

    public void saveShuffleModeWasOn(boolean on) {
        preferences.edit().putBoolean(SHUFFLE_MODE_WAS_ON, on).apply();
    }

    /**
     * 0 hours and 0 minutes means no sleep timer.
     */
    public int getSleepTimeHour() {
        return preferences.getInt(SLEEP_TIME_HOUR, 0);
    }

    public int getSleepTimeMinutes() {
        return preferences.getInt(SLEEP_TIME_MINUTES, 0);
    }

    public boolean getHeadsetPluggedStartPlaying() {
        return preferences.getBoolean(HEADSET_PLUGGED_START_PLAYING, true);
    }

    public boolean getBluetoothPluggedStartPlaying() {
        return preferences.getBoolean(BLUETOOTH_PLUGGED_START_PLAYING, true);
    }

    /**
     * Adds the song to the recently played list unless it is already there, and stores it as the
     * last song.
     */
    public void savedRecentlyPlayedSong(Song song) {
        String ids = preferences.getString(RECENTLY_PLAYED, "");
        String id = String.valueOf(song.getID());
        if (!Arrays.asList(TextUtils.split(ids, ",")).contains(id)) {
            ids = ids.isEmpty() ? id : ids + "," + id;
        }
        preferences.edit().putString(RECENTLY_PLAYED, ids).putInt(LAST_SONG_ID, (int) song.getID()).apply();
    }

    /**
     * The recently played songs that the media database still holds, in the order they were first
     * played; null when none.
     */
    public List<Song> getLastPlayedSongList() {
        CursorHandler cursorHandler = new CursorHandler(context);
        List<Song> songs = new ArrayList<>();
        for (String id : TextUtils.split(preferences.getString(RECENTLY_PLAYED, ""), ",")) {
            Song song = cursorHandler.getSongByAudioId(Integer.parseInt(id));
            if (song != null) {
                songs.add(song);
            }
        }
        return songs.isEmpty() ? null : songs;
    }

    /**
     * -1 when no song was played yet.
     */
    public int getLastSongId() {
        return preferences.getInt(LAST_SONG_ID, -1);
    }
}
