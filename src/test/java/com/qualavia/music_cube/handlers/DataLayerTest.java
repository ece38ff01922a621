/*
 * Exercises the app's data helpers under Robolectric: time formatting, song and folder lookups
 * through CursorHandler, the recently played list kept by PreferenceHandler, and the path by which
 * SleepTimer's broadcast reaches a playing MusicService. setUp runs Phone.install() before every
 * test and builds a fresh CursorHandler on the application context, so each test starts from the
 * same library and storage. The recently played test uses two PreferenceHandler objects on one
 * context to check that what the first saves is read back by the second.
 */
package com.qualavia.music_cube.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.receiver.SleepTimer;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer on the stand-in media database: formats, lookups, recently played and the
 * action names shared by senders and the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private CursorHandler cursorHandler;

    @Before
    public void setUp() {
        Phone.install();
        context = RuntimeEnvironment.getApplication();
        cursorHandler = new CursorHandler(context);
    }

    @Test
    public void formatsMinutesAndHours() {
        // 185000 ms is 185 s, which is 3 minutes 5 seconds; the seconds are padded to two digits
        // and there is no hour part.
        assertEquals("3:05", new Utilities().convertTimeToString(185000));
        // 3723000 ms is 3723 s, which is 1 hour 2 minutes 3 seconds; once an hour is present, the
        // minutes are padded to two digits too.
        assertEquals("1:02:03", new Utilities().convertTimeToString(3723000));
    }

    @Test
    public void findsSongsByIdAndFoldersWithKnownAudio() {
        Song first = cursorHandler.getLibrarySongs().get(0);
        // The ID comes back as a long and is narrowed to int for the audio ID lookup.
        Song found = cursorHandler.getSongByAudioId((int) first.getID());
        assertEquals(first.getTitle(), found.getTitle());
        assertEquals(first.getDuration(), found.getDuration());
        // An ID absent from the library yields null rather than a placeholder song.
        assertNull(cursorHandler.getSongByAudioId(9999));

        File storage = Environment.getExternalStorageDirectory();
        // Music contains audio files, while Documents contains only a text file, so only the first
        // counts.
        assertTrue(cursorHandler.dirHasAcceptedFiles(new File(storage, "Music").getPath()));
        assertFalse(cursorHandler.dirHasAcceptedFiles(new File(storage, "Documents").getPath()));
    }

    @Test
    public void recentlyPlayedSurvivesARestartInOrder() {
        List<Song> library = cursorHandler.getLibrarySongs();
        PreferenceHandler before = new PreferenceHandler(context);
        assertNull(before.getLastPlayedSongList());
        assertEquals(-1, before.getLastSongId());
        // Saves happen in the order library 2, unknown ID 9999, library 0, library 2 again. The
        // test expects the reloaded list to be [2, 0]: repeating song 2 moves it to the front
        // instead of adding a second entry, and the song unknown to the library is not in the list
        // read back.
        before.savedRecentlyPlayedSong(library.get(2));
        before.savedRecentlyPlayedSong(new Song(9999, "Gone", "", "", 0, 0, ""));
        before.savedRecentlyPlayedSong(library.get(0));
        before.savedRecentlyPlayedSong(library.get(2));

        PreferenceHandler after = new PreferenceHandler(context);
        List<Song> played = after.getLastPlayedSongList();
        assertEquals(Arrays.asList(library.get(2).getTitle(), library.get(0).getTitle()),
                Arrays.asList(played.get(0).getTitle(), played.get(1).getTitle()));
        assertEquals(2, played.size());
        // The last song ID is that of the most recent save, library song 2.
        assertEquals(library.get(2).getID(), after.getLastSongId());
    }

    @Test
    public void sleepTimersPauseReachesThePlayingService() {
        // Read permission is granted first; without it the play command only toasts and nothing
        // plays.
        Phone.allowRead(true);
        context.startService(new Intent(context, MusicService.class).setAction(Constants.ACTION.START_SERVICE_NORMAL));
        context.startService(new Intent(context, MusicService.class).setAction(Constants.ACTION.PLAY_PAUSE_ACTION));
        Phone.deliver();
        assertTrue(Phone.service().isPlaying());

        // The receiver is called directly rather than broadcast; Phone.deliver() then runs the
        // command it started, which must pause the player.
        new SleepTimer().onReceive(context, new Intent(context, SleepTimer.class));
        Phone.deliver();
        assertFalse(Phone.service().isPlaying());
    }
}
