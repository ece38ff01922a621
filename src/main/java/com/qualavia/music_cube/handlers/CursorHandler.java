package com.qualavia.music_cube.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's media database through the ContentResolver. The load methods return cursors
 * for the adapters; every song cursor carries the audio columns that getSongs reads.
 */
public class CursorHandler {

    /**
     * Member tables of genres and playlists carry the audio id as audio_id; _id is the member row.
     */
    private static final String[] MEMBERS_COLS = new String[]{Playlists.Members._ID, Playlists.Members.AUDIO_ID,
            Media.ARTIST, Media.ALBUM, Media.TITLE, Media.ALBUM_ID, Media.DURATION, Media.DATA};

    private final ContentResolver contentResolver;

    public CursorHandler(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public Cursor loadAlbumsCursor() {
        return contentResolver.query(Constants.SQL_TABLES.ALBUMS, Constants.SQL_PROJECTION.ALBUMS_COLS, null, null,
                Constants.SQL_SORT.ALBUM_ASC);
    }

    /**
     * Every music track by title, as the songs list shows them.
     */
    public Cursor loadSongsCursor() {
        return contentResolver.query(Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                Media.IS_MUSIC + " =1", null, Constants.SQL_SORT.TITLE_ASC);
    }

    /**
     * The rows of loadSongsCursor in the same order, so a tapped row's position is its index here.
     */
    public List<Song> getLibrarySongs() {
        return readAndClose(loadSongsCursor());
    }

    /**
     * Returns null when no row has that id, e.g. after the file was deleted.
     */
    public Song getSongByAudioId(int audioId) {
        List<Song> songs = readAndClose(contentResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL, Constants.SQL_SORT.FILTER_AUDIO_ID,
                new String[]{String.valueOf(audioId)}, null));
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * True when the files table knows an audio file anywhere below the folder.
     */
    public boolean dirHasAcceptedFiles(String path) {
        Cursor cursor = contentResolver.query(Constants.SQL_TABLES.FILES, Constants.SQL_PROJECTION.FILES_COLS,
                MediaStore.Files.FileColumns.DATA + " LIKE ? AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " =?",
                new String[]{path + "/%", String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)}, null);
        boolean hasFiles = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasFiles;
    }

    public Cursor loadAlbumSongsCursor(String albumId) {
        return contentResolver.query(Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                Media.ALBUM_ID + " =?", new String[]{albumId}, Media.TRACK + ", " + Constants.SQL_SORT.TITLE_ASC);
    }

    public List<Song> getArtistSongs(String artist) {
        return readAndClose(contentResolver.query(Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                Media.IS_MUSIC + " =1 AND " + Media.ARTIST + " =?", new String[]{artist}, Constants.SQL_SORT.TITLE_ASC));
    }

    public Cursor loadArtistAlbumsCursor(String artist) {
        return contentResolver.query(Constants.SQL_TABLES.ALBUMS, new String[]{Albums._ID, Albums.ALBUM},
                Albums.ARTIST + " =?", new String[]{artist}, Constants.SQL_SORT.ALBUM_ASC);
    }

    public Cursor loadGenresCursor() {
        return contentResolver.query(Constants.SQL_TABLES.GENRES, Constants.SQL_PROJECTION.GENRE_COLS, null, null,
                Genres.NAME + Constants.SQL_SORT.ASC);
    }

    public Cursor loadGenreSongsCursor(long genreId) {
        return contentResolver.query(Genres.Members.getContentUri("external", genreId), MEMBERS_COLS, null, null,
                Constants.SQL_SORT.TITLE_ASC);
    }

    public Cursor loadPlaylistsCursor() {
        return contentResolver.query(Constants.SQL_TABLES.PLAYLISTS, Constants.SQL_PROJECTION.PLAYLISTS_COLS, null, null,
                Playlists.NAME + Constants.SQL_SORT.ASC);
    }

    public List<Song> getPlaylistSongs(long playlistId) {
        return readAndClose(contentResolver.query(Playlists.Members.getContentUri("external", playlistId), MEMBERS_COLS,
                null, null, Playlists.Members.PLAY_ORDER));
    }

    /**
     * The audio files directly in the folder, not in its sub-folders, ordered by path as the file
     * list shows them.
     */
    public List<Song> getDirSongs(String dirPath) {
        return readAndClose(contentResolver.query(Constants.SQL_TABLES.SONGS, Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                Media.DATA + " LIKE ? AND " + Media.DATA + " NOT LIKE ?", new String[]{dirPath + "/%", dirPath + "/%/%"},
                Media.DATA));
    }

    /**
     * Reads every row of a song cursor in order and puts the cursor back where it was, so an
     * adapter's cursor can be read this way.
     */
    public List<Song> getSongs(Cursor cursor) {
        List<Song> songs = new ArrayList<>();
        if (cursor != null) {
            int position = cursor.getPosition();
            int idColumn = cursor.getColumnIndex(Playlists.Members.AUDIO_ID);
            if (idColumn < 0) {
                idColumn = cursor.getColumnIndexOrThrow(Media._ID);
            }
            int titleColumn = cursor.getColumnIndexOrThrow(Media.TITLE);
            int artistColumn = cursor.getColumnIndexOrThrow(Media.ARTIST);
            int albumColumn = cursor.getColumnIndexOrThrow(Media.ALBUM);
            int albumIdColumn = cursor.getColumnIndexOrThrow(Media.ALBUM_ID);
            int durationColumn = cursor.getColumnIndexOrThrow(Media.DURATION);
            int dataColumn = cursor.getColumnIndexOrThrow(Media.DATA);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(idColumn), cursor.getString(titleColumn), cursor.getString(artistColumn),
                        cursor.getString(albumColumn), cursor.getLong(albumIdColumn), cursor.getInt(durationColumn),
                        cursor.getString(dataColumn)));
            }
            cursor.moveToPosition(position);
        }
        return songs;
    }

    private List<Song> readAndClose(Cursor cursor) {
        List<Song> songs = getSongs(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }
}
