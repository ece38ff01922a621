package com.qualavia.music_cube.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.dialogs.DialogAbout;
import com.qualavia.music_cube.fragments.AnimationFragment;
import com.qualavia.music_cube.fragments.FragmentAlbums;
import com.qualavia.music_cube.fragments.FragmentArtists;
import com.qualavia.music_cube.fragments.FragmentFiles;
import com.qualavia.music_cube.fragments.FragmentGenres;
import com.qualavia.music_cube.fragments.FragmentPlaylists;
import com.qualavia.music_cube.fragments.FragmentSongs;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;

/**
 * <h1>MAIN ACTIVITY</h1>
 * <p>
 * Shows one face of the cube at a time (songs, albums, artists, genres, playlists, files), chosen
 * from the row of buttons. It asks for read permission, binds the music service and closes when
 * the service stops.
 */
public class MainActivity extends FragmentActivity {
    private static final int PERMISSION_REQUEST_READ = 1;
    // The faces in button order; a face with a higher index lies to the right.
    private static final Class<?>[] FACES = {FragmentSongs.class, FragmentAlbums.class,
            FragmentArtists.class, FragmentGenres.class, FragmentPlaylists.class, FragmentFiles.class};
    private static final int[] FACE_BUTTONS = {R.id.main_btn_songs, R.id.main_btn_albums,
            R.id.main_btn_artists, R.id.main_btn_genres, R.id.main_btn_playlists, R.id.main_btn_files};

    private MusicService musicService;

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            musicService = ((MusicService.MusicBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    // MusicService sends "stopMain" after stop_service, so the screen does not outlive it.
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        for (int i = 0; i < FACE_BUTTONS.length; i++) {
            final int face = i;
            findViewById(FACE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFace(face);
                }
            });
        }
        findViewById(R.id.main_btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogAbout dialogAbout = new DialogAbout();
                dialogAbout.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogAbout.show(getSupportFragmentManager(), "DialogAbout");
            }
        });

        // A recreated activity gets its face back from the fragment manager.
        if (savedInstanceState == null) {
            showFace(0);
        }

        if (!hasReadPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ);
        }

        bindService(new Intent(this, MusicService.class), this.musicConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(this.stopReceiver, new IntentFilter("stopMain"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.stopReceiver);
        unbindService(this.musicConnection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_READ) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (this.musicService != null) {
                this.musicService.setServiceHasPermission(true);
            }
            // The service loads the songs it could not read before.
            startService(new Intent(this, MusicService.class).setAction(Constants.ACTION.START_SERVICE_NORMAL));
            Fragment face = getShownFace();
            if (face instanceof FragmentSongs) {
                ((FragmentSongs) face).setSongsInListView();
            } else if (face instanceof FragmentAlbums) {
                ((FragmentAlbums) face).setAlbumsInGrid();
            } else if (face instanceof FragmentArtists) {
                ((FragmentArtists) face).setArtistsInListView();
            } else if (face instanceof FragmentGenres) {
                ((FragmentGenres) face).setGenresInGrid();
            } else if (face instanceof FragmentPlaylists) {
                ((FragmentPlaylists) face).setPlaylistsInGrid();
            } else if (face instanceof FragmentFiles) {
                // The files face makes its presenter only when created, so a new one replaces it.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, new FragmentFiles()).commit();
            }
        } else {
            Toast.makeText(this, R.string.main_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment face = getShownFace();
        // In the files face Back first goes up a folder; only at the root does the activity go back.
        if (face instanceof FragmentFiles && ((FragmentFiles) face).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null until the service is connected.
     */
    public MusicService getMusicService() {
        return this.musicService;
    }

    private Fragment getShownFace() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Replaces the shown face. Going right (to a higher index) the cube turns left (3), going left
     * it turns right (4); the first face comes without a turn.
     */
    private void showFace(int index) {
        Fragment shown = getShownFace();
        int shownIndex = -1;
        for (int i = 0; i < FACES.length; i++) {
            if (FACES[i].isInstance(shown)) {
                shownIndex = i;
            }
        }
        if (index == shownIndex) {
            return;
        }
        Fragment next = Fragment.instantiate(this, FACES[index].getName());
        if (shown != null) {
            int direction = index > shownIndex ? 3 : 4;
            setAnimDirection(shown, direction);
            setAnimDirection(next, direction);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, next).commit();
    }

    // FragmentFiles is a ListFragment, so it carries its own changeAnimDirection.
    private static void setAnimDirection(Fragment fragment, int direction) {
        if (fragment instanceof AnimationFragment) {
            ((AnimationFragment) fragment).changeAnimDirection(direction);
        } else if (fragment instanceof FragmentFiles) {
            ((FragmentFiles) fragment).changeAnimDirection(direction);
        }
    }
}
