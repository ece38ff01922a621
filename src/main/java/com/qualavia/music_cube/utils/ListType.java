/*
 * Enumerates nine kinds of song list, from the whole library to custom.
 */
package com.qualavia.music_cube.utils;

public enum ListType {
    LIBRARY, SINGLE, ARTIST, ALBUM, PLAYLIST, GENRE, DIRECTORY, LAST_PLAYED, CUSTOM
}
