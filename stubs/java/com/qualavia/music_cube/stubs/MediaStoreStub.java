/*
 * Stand-in for the phone's media database (the MediaStore provider, authority "media"): the external
 * volume's audio media, albums, genres, playlists, files and album art, in an in-memory SQLite database,
 * queried with real SQL as the real provider did for apps of this target.
 */
package com.qualavia.music_cube.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStub extends ContentProvider {

    // Audio rows live in the files table (media_type 2), as on the phone; the rest are views over it.
    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER DEFAULT 0, title TEXT,"
                    + " artist TEXT, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER, year INTEGER,"
                    + " mime_type TEXT, is_music INTEGER DEFAULT 1, date_added INTEGER)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE genre_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)",
            "CREATE VIEW audio AS SELECT _id, title, artist, album, album_id, track, duration, _data, year, mime_type,"
                    + " is_music, date_added FROM files WHERE media_type = 2",
            "CREATE VIEW albums AS SELECT album_id AS _id, album, artist, (SELECT _data FROM album_art WHERE"
                    + " album_art.album_id = audio.album_id) AS album_art, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                    + " MAX(year) AS maxyear FROM audio GROUP BY album_id",
            "CREATE VIEW genre_members AS SELECT a.*, m.audio_id, m.genre_id FROM audio a JOIN genre_map m ON a._id = m.audio_id",
            "CREATE VIEW playlist_members AS SELECT m.*, a.title, a.artist, a.album, a.album_id, a.duration, a._data"
                    + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id"};

    // URI match code / 2 indexes both; an odd code is the path with a row id appended (albumart: the album id).
    private static final String[] PATHS = {"audio/media", "audio/albums", "audio/genres", "audio/genres/#/members",
            "audio/playlists", "audio/playlists/#/members", "file", "audio/albumart"};
    private static final String[] TABLES = {"audio", "albums", "genres", "genre_members",
            "playlists", "playlist_members", "files", "album_art"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            URIS.addURI("media", "external/" + PATHS[i], 2 * i);
            URIS.addURI("media", "external/" + PATHS[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory and starts empty at each onCreate in this stub, unlike the
        // phone's media database, which is kept on disk across runs.
        this.db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            this.db.execSQL(sql);
        }
        return true;
    }

    private static String table(Uri uri) {
        int code = URIS.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[code / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (table.endsWith("_members")) {
            where.add(table.replace("_members", "_id") + " = ?");
            args.add(uri.getPathSegments().get(3));
        }
        if (URIS.match(uri) % 2 == 1) {
            where.add((table.equals("album_art") ? "album_id" : "_id") + " = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // The URI's own terms first, then the caller's selection in parentheses, as on the phone.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        if (!where.isEmpty()) {
            builder.appendWhere(String.join(" AND ", where));
        }
        return builder.query(this.db, projection, selection, args.toArray(new String[0]), null, null,
                sortOrder == null && table.equals("playlist_members") ? "play_order" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (table.equals("audio")) {
            table = "files";
            row.put("media_type", 2);
            // One album id per album name, as the scanner gave it.
            row.put("album_id", DatabaseUtils.longForQuery(this.db, "SELECT IFNULL((SELECT album_id FROM files WHERE"
                    + " album = ?), (SELECT IFNULL(MAX(album_id), 0) + 1 FROM files))", new String[]{row.getAsString("album")}));
            row.put("date_added", System.currentTimeMillis() / 1000);
        } else if (table.endsWith("_members")) {
            row.put(table.replace("_members", "_id"), Long.parseLong(uri.getPathSegments().get(3)));
            table = table.replace("_members", "_map");
        } else if (table.equals("albums")) {
            throw new UnsupportedOperationException("Albums come from the audio rows: " + uri);
        }
        return ContentUris.withAppendedId(uri, this.db.insertOrThrow(table, null, row));
    }

    /**
     * albumart/<album id>: the album's art file; FileNotFoundException when it has none.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (table(uri).equals("album_art") && URIS.match(uri) % 2 == 1) {
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                path = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // The app neither updates nor deletes media rows.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and returns 0 for any URI, values or selection in this stub, unlike the
        // real media provider, which updates the matching rows and returns how many changed.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and returns 0 here, whereas the real media provider deletes the matching
        // rows and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the real media provider, which reports a
        // MIME type for the URIs it serves.
        return null;
    }
}
