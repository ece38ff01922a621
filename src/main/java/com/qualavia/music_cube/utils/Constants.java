/*
 * Gathers the constants the app shares into nested interfaces, whose fields are implicitly public,
 * static and final. ACTION holds intent action strings, and the SQL_ groups supply the MediaStore
 * content URIs, selection clauses, sort orders and column projections that are combined in a
 * ContentResolver query.
 */
package com.qualavia.music_cube.utils;

import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

public class Constants {

    public interface ACTION {
        /**
         * Unlike the other entries here, this is a fully qualified class name rather than an
         * intent action.
         */
        String SERVICE_CLASS = "com.qualavia.music_cube.service.MusicService";
        String MAIN_ACTION = "com.sampledev.music_cube.action.main";
        String SEEKBAR_PROGRESS_ACTION = "com.sampledev.music_cube.action.seekbarprogress";
        String PLAY_PAUSE_ACTION = "com.sampledev.music_cube.action.play";
        String PLAY_ONLY = "com.sampledev.music_cube.action.play_only";
        String PAUSE_ONLY = "com.sampledev.music_cube.action.pause_only";
        String NEXT_ACTION = "com.sampledev.music_cube.action.next";
        String PREV_ACTION = "com.sampledev.music_cube.action.prev";
        String SHUFFLE_ACTION = "com.sampledev.music_cube.action.shuffle";
        String REPEAT_ACTION = "com.sampledev.music_cube.action.repeat";
        String STOP_SERVICE = "com.sampledev.music_cube.action.stop_service";
        String START_SERVICE_NORMAL = "com.sampledev.music_cube.action.start_service_normal";
        String START_SERVICE_SINGLE = "com.sampledev.music_cube.action.start_service_single";
        String HEADSET_PLUGGED = "com.sampledev.music_cube.action.headset_plugged";
        String BLUETOOTH_PLUGGED = "com.sampledev.music_cube.action.bluetooth_plugged";
        String WIDGET_ENABLED = "com.sampledev.music_cube.action.widget.enabled";
    }

    public interface NOTIFICATION_ID {
        /**
         * Android rejects a foreground notification ID of zero, so this value must stay non-zero.
         */
        int FOREGROUND_SERVICE = 1111;
    }

    public interface SQL_SORT {
        /**
         * Has a single placeholder, so the selection args must hold exactly one value: the audio
         * row ID as a string.
         */
        String FILTER_AUDIO_ID = MediaStore.Audio.Media._ID + " =?";
        /**
         * Has three placeholders, so the caller binds the same term, for example "%rock%", three
         * times to match title, album or artist; only rows flagged as music qualify.
         */
        String FILTER_SEARCH = MediaStore.Audio.Media.IS_MUSIC + " =1 AND ( " + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ? OR "
                + MediaStore.Audio.Media.ARTIST + " LIKE ? )";

        /**
         * The leading space lets this suffix be appended directly to a column name, giving "title
         * COLLATE NOCASE ASC" for case-insensitive ordering.
         */
        String ASC = " COLLATE NOCASE ASC";
        String DESC = " COLLATE NOCASE DESC";

        String TITLE_ASC = MediaStore.Audio.Media.TITLE + ASC;
        String TITLE_DESC = MediaStore.Audio.Media.TITLE + DESC;

        String ARTIST_ASC = MediaStore.Audio.Media.ARTIST + ASC;
        String ARTIST_DESC = MediaStore.Audio.Media.ARTIST + DESC;

        String ALBUM_ASC = MediaStore.Audio.Media.ALBUM + ASC;
        String ALBUM_DESC = MediaStore.Audio.Media.ALBUM + DESC;

        String DURATION_ASC = MediaStore.Audio.Media.DURATION + ASC;
        String DURATION_DESC = MediaStore.Audio.Media.DURATION + DESC;
    }

    public interface SQL_TABLES {
        Uri SONGS = Media.EXTERNAL_CONTENT_URI;
        Uri ALBUMS = Albums.EXTERNAL_CONTENT_URI;
        Uri PLAYLISTS = Playlists.EXTERNAL_CONTENT_URI;
        Uri GENRES = Genres.EXTERNAL_CONTENT_URI;
        Uri FILES = MediaStore.Files.getContentUri("external");
    }

    public interface SQL_PROJECTION {
        /**
         * Cursor column indices follow this array order: index 0 is _ID and index 4 is DATE_ADDED,
         * so reordering changes every index.
         */
        String[] AUDIO_COLS = new String[]{Media._ID, Media.ARTIST, Media.TITLE, Media.DURATION, Media.DATE_ADDED};

        /**
         * Adds album, track, album ID, file path, year and MIME type to the basic audio columns,
         * but omits DATE_ADDED.
         */
        String[] AUDIO_COLS_ALL = new String[]{Media._ID, Media.ARTIST, Media.ALBUM, Media.TITLE, Media.TRACK,
                Media.ALBUM_ID, Media.DURATION, Media.DATA, Media.YEAR, Media.MIME_TYPE};

        String[] ALBUMS_COLS = new String[]{Albums._ID, Albums.ALBUM, Albums.ARTIST, Albums.ALBUM_ART, Albums.FIRST_YEAR, Albums.LAST_YEAR,
                Albums.NUMBER_OF_SONGS};

        String[] PLAYLISTS_COLS = new String[]{Playlists._ID, Playlists.NAME};

        /**
         * Each member row carries its own _ID as well as AUDIO_ID, which points to the song row.
         */
        String[] PLAYLISTS_MEMBERS_COLS = new String[]{Playlists.Members._ID,
                Playlists.Members.AUDIO_ID, Playlists.Members.ARTIST, Playlists.Members.TITLE, Playlists.Members.DURATION};

        String[] GENRE_COLS = new String[]{Genres._ID, Genres.NAME};

        String[] FILES_COLS = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE};
    }

}
