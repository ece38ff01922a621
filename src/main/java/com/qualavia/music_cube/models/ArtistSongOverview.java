/*
 * Immutable holder that pairs a list type with an album id and name; the constructor stores its
 * three arguments unchanged and the getters only return them.
 */
package com.qualavia.music_cube.models;

import com.qualavia.music_cube.utils.ListType;

public class ArtistSongOverview {
    private final ListType type;
    private final int albumId;
    private final String albumName;
    public ArtistSongOverview(ListType type, int id, String name) {
        this.type = type;
        this.albumId = id;
        this.albumName = name;
    }

    public ListType getType() {
        return type;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }
}
