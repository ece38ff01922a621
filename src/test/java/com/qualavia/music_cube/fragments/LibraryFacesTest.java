/*
 * Opens each library face of MainActivity, checks the rows shown and the dialogs behind them, and
 * taps rows to confirm what the music service queues and plays. setUp inserts an extra genre with
 * no songs before the activity is created, so the genres face can show an empty one. assertPlays
 * compares, for the running service, the queue's list type, its titles in order, the current song,
 * the media player's data source and whether the player is playing.
 */
package com.qualavia.music_cube.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.ListType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The songs, albums, artists, genres and playlists faces and their dialogs on the stand-in library, played
 * by the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFacesTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.install();
        Phone.allowRead(true);
        // Inserted before the activity is built, so the genres face already lists it; it has no
        // member songs, which the last part of the genre test depends on.
        ContentValues genre = new ContentValues();
        genre.put(Genres.NAME, "Zydeco");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Genres.EXTERNAL_CONTENT_URI, genre);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
    }

    /**
     * Clicks the face's main button, settles, then finds that face's list by id.
     */
    private AbsListView face(int button, int list) {
        activity.findViewById(button).performClick();
        Phone.settle();
        return (AbsListView) activity.findViewById(list);
    }

    private View dialog(String tag) {
        Phone.settle();
        // The dialog fragment is looked up only after settling, because DialogFragment.show
        // commits its transaction to run later.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void tap(AbsListView list, int position) {
        // Passes the child view, position and adapter item id, as a real tap would hand them to
        // the item click listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Phone.settle();
    }

    private void assertPlays(ListType type, List<String> queue, String title) {
        MusicService service = Phone.service();
        List<String> titles = new ArrayList<>();
        for (Song song : service.getPlayingSongList()) {
            titles.add(song.getTitle());
        }
        assertEquals(type, service.getPlayingListType());
        assertEquals(queue, titles);
        assertEquals(title, service.getPlayingSong().getTitle());
        assertEquals(DataSource.toDataSource(activity, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
                service.getPlayingSong().getID())), shadowOf(service.getMediaPlayer()).getDataSource());
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void songsFaceListsTheLibraryWithArtAndPlaysItAsTheQueue() throws InterruptedException {
        AbsListView list = face(R.id.main_btn_songs, R.id.fm_songs_listview);
        // Each song row yields three texts, title, artist and duration as m:ss, so the first six
        // texts cover the first two rows.
        assertEquals(asList("Blue Platform", "Milo Vance", "2:47", "Glass Harbour", "Ada Lane", "2:56"),
                Phone.texts(list).subList(0, 6));
        // The first row shows the default album art drawable, while for the second Phone.art
        // returns -1 instead of that drawable's id.
        assertEquals(R.drawable.default_albumart, Phone.art((ImageView) list.getChildAt(0).findViewById(R.id.list_item_songs_bitmap)));
        assertEquals(-1, Phone.art((ImageView) list.getChildAt(1).findViewById(R.id.list_item_songs_bitmap)));
        // Tapping row 1 queues the whole library in the listed order and starts playback at that
        // row's song.
        tap(list, 1);
        assertPlays(ListType.LIBRARY, asList("Blue Platform", "Glass Harbour", "Iron Bridge", "Last Call",
                "Morning Tide", "Paper Boats", "Static Fields"), "Glass Harbour");
    }

    @Test
    public void albumOpensItsSongsAndPlaysTheAlbum() {
        // The second album opens DialogAlbum with three song rows; tapping its row 1 queues the
        // album and plays that song.
        tap(face(R.id.main_btn_albums, R.id.fragment_album_grid), 1);
        View album = dialog("DialogAlbum");
        assertEquals(asList("Morning Tide", "Ada Lane", "3:05", "Paper Boats", "Ada Lane", "3:23",
                "Glass Harbour", "Ada Lane", "2:56"), Phone.texts(album));
        tap((AbsListView) album.findViewById(R.id.dg_album_listview), 1);
        assertPlays(ListType.ALBUM, asList("Morning Tide", "Paper Boats", "Glass Harbour"), "Paper Boats");
    }

    @Test
    public void artistPlaysAllItsSongsOrOpensAnAlbum() {
        AbsListView artists = face(R.id.main_btn_artists, R.id.fm_artists_listview);
        assertEquals(asList("Ada Lane", "Milo Vance", "The Copper Owls"), Phone.texts(artists));
        // The artist dialog shows the name, an all-songs row, then one row per album: row 0 plays
        // every song of the artist, and row 1 opens that album's dialog.
        tap(artists, 1);
        View artist = dialog("DialogArtist");
        assertEquals(asList("Milo Vance", "All songs", "Late Trains"), Phone.texts(artist));
        AbsListView rows = (AbsListView) artist.findViewById(R.id.dg_artist_listview);
        tap(rows, 0);
        assertPlays(ListType.ARTIST, asList("Blue Platform", "Last Call"), "Blue Platform");
        tap(rows, 1);
        assertEquals(asList("Last Call", "Milo Vance", "3:44", "Blue Platform", "Milo Vance", "2:47"),
                Phone.texts(dialog("DialogAlbum")));
    }

    @Test
    public void genreShowsSongsAlbumsArtistsAndAnEmptyGenreSaysSo() {
        AbsListView genres = face(R.id.main_btn_genres, R.id.fm_genres_grid);
        assertEquals(asList("Pop", "Rock", "Zydeco"), Phone.texts(genres));
        tap(genres, 1);
        View genre = dialog("DialogGenre");
        List<String> texts = Phone.texts(genre);
        // The first nine texts are the genre's three song rows; its album and artist names follow
        // later in the same dialog.
        assertEquals(asList("Iron Bridge", "The Copper Owls", "4:01", "Last Call", "Milo Vance", "3:44",
                "Static Fields", "The Copper Owls", "3:18"), texts.subList(0, 9));
        assertTrue(texts.containsAll(asList("Late Trains", "Rust and Rain", "Milo Vance", "The Copper Owls")));
        tap((AbsListView) genre.findViewById(R.id.dg_genre_listview), 2);
        assertPlays(ListType.GENRE, asList("Iron Bridge", "Last Call", "Static Fields"), "Static Fields");
        // The cursors are kept before dismissing, so the test can check that opening another genre
        // closed them.
        Cursor albums = ((CursorAdapter) ((AbsListView) genre.findViewById(R.id.fm_genre_albums_grid)).getAdapter()).getCursor();
        Cursor artists = ((CursorAdapter) ((AbsListView) genre.findViewById(R.id.fm_genre_artist_listview)).getAdapter()).getCursor();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogGenre")).dismiss();
        // Position 2 is the genre with no songs, whose dialog shows only the two messages for
        // missing albums and artists.
        tap(genres, 2);
        assertTrue(albums.isClosed() && artists.isClosed());
        assertEquals(asList(activity.getString(R.string.fm_genre_no_albums), activity.getString(R.string.fm_genre_no_artists)),
                Phone.texts(dialog("DialogGenre")));
    }

    @Test
    public void playlistPlaysItsMembersFromTheFirst() {
        AbsListView playlists = face(R.id.main_btn_playlists, R.id.fm_playlists_grid);
        assertEquals(asList("Favourites", "Road Trip"), Phone.texts(playlists));
        tap(playlists, 1);
        // Tapping a playlist plays its members in playlist order, starting from the first.
        assertPlays(ListType.PLAYLIST, asList("Paper Boats", "Iron Bridge", "Last Call"), "Paper Boats");
    }
}
