package com.qualavia.music_cube.models;

/**
 * Immutable track of the media database; every field is fixed at construction.
 */
public class Song {
    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    private final long albumId;
    private final int duration;
    private final String path;

    public Song(long id, String title, String artist, String album, long albumId, int duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.path = path;
    }

    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Duration in milliseconds, as MediaStore stores it.
     */
    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    /**
     * The same album art URI the cursor adapters build, e.g. content://media/external/audio/albumart/3.
     */
    public String getAlbumBmpUri() {
        return "content://media/external/audio/albumart/" + albumId;
    }
}
