package com.qualavia.music_cube.handlers;

import android.content.ContentUris;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.fragments.FragmentFiles;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.ListType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The files face on the stand-in storage and media database, played by the real service. */
@RunWith(RobolectricTestRunner.class)
public class FilePresenterTest {
    private FragmentFiles files;

    /**
     * Waits for the folder to load. With the choreographer paused the progress dialog's first
     * layout pass holds back the main looper's posts until the clock moves on by a frame.
     */
    private List<Object> loaded() {
        Phone.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = this.files.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    private List<Object> open(int position) {
        this.files.getListView().performItemClick(null, position, position);
        return loaded();
    }

    private String header() {
        return ((TextView) this.files.getView().findViewById(R.id.fragment_files_dirs)).getText().toString();
    }

    @Test
    public void browsesFoldersPlaysAFileWithItsFolderAndGoesBackToTheRoot() throws Exception {
        Phone.install();
        Phone.allowRead(true);
        File storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        // Beside the album folders: an audio file the media database does not know, and a text file.
        assertTrue(new File(music, "00 Intro.mp3").createNewFile());
        assertTrue(new File(music, "00 Intro.txt").createNewFile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_files).performClick();
        Phone.settle();
        this.files = (FragmentFiles) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The progress dialog's animation would keep the main looper busy.
        ShadowChoreographer.setPaused(true);

        List<Object> root = loaded();
        assertEquals(singletonList(storage.getName()), root);
        // Documents holds only notes.txt.
        assertEquals(singletonList("Music"), open(0));
        assertEquals(asList("Late Trains", "Northern Lights", "Rust and Rain", "00 Intro.mp3"), open(0));
        assertEquals(music.getPath(), header());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("01 Morning Tide.mp3", "02 Paper Boats.mp3", "03 Glass Harbour.mp3"), open(1));

        open(1);
        MusicService service = Phone.service();
        List<String> titles = new ArrayList<>();
        for (Song song : service.getPlayingSongList()) {
            titles.add(song.getTitle());
        }
        assertEquals(ListType.DIRECTORY, service.getPlayingListType());
        assertEquals(asList("Morning Tide", "Paper Boats", "Glass Harbour"), titles);
        assertEquals("Paper Boats", service.getPlayingSong().getTitle());
        assertEquals(DataSource.toDataSource(main, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
                service.getPlayingSong().getID())), shadowOf(service.getMediaPlayer()).getDataSource());
        assertTrue(service.getMediaPlayer().isPlaying());

        // The header's button and the activity's Back each go up a folder, until the root.
        this.files.getView().findViewById(R.id.fragment_files_back).performClick();
        assertEquals(asList("Late Trains", "Northern Lights", "Rust and Rain", "00 Intro.mp3"), loaded());
        main.onBackPressed();
        loaded();
        main.onBackPressed();
        assertEquals(root, loaded());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
