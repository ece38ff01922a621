/*
 * Exercises MainActivity under Robolectric: the read permission request, the cube turn between
 * faces, back navigation in the files face, closing on a service stop action, and the about dialog
 * with its sub-dialogs and links. launch creates the activity with read access allowed or refused
 * and then settles. tap clicks a view and settles. turn and shiftX read the horizontal shift from
 * each fragment's animation to tell which way the faces move.
 */
package com.qualavia.music_cube.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.fragments.FragmentAlbums;
import com.qualavia.music_cube.fragments.FragmentFiles;
import com.qualavia.music_cube.fragments.FragmentGenres;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.install();
    }

    /**
     * Sets the read permission state before the activity is created, so anything the activity
     * checks while starting up already sees it.
     */
    private static MainActivity launch(boolean allowRead) {
        Phone.allowRead(allowRead);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Phone.settle();
        return main;
    }

    /**
     * The fragment in main_container is the face currently shown.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Phone.settle();
    }

    /** Shift of the coming face at its start and of the leaving face at its end, for 100 px wide faces. */
    private static float[] turn(MainActivity main, int button) {
        // Taken before the click, because after the transaction the container holds the new
        // fragment and the old view is reachable only through this reference.
        View leaving = shown(main).getView();
        main.findViewById(button).performClick();
        // Runs the fragment transaction at once so both views carry their animations; the shifts
        // are read before settling, while both animations are still attached.
        main.getSupportFragmentManager().executePendingTransactions();
        float[] shifts = {shiftX(shown(main).getView().getAnimation(), 0), shiftX(leaving.getAnimation(), 1)};
        Phone.settle();
        return shifts;
    }

    private static float shiftX(Animation animation, int end) {
        // Uses 100 px faces, so a shift of one whole face reads as 100.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        // With the start time at 0, asking for time end * duration gives the first frame when end
        // is 0 and the last frame when end is 1.
        animation.getTransformation(end * animation.getDuration(), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // A positive X shift places the face to the right of the front, a negative one to the
        // left.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void grantingReadFillsTheShownFaceRefusingShowsTheToast() {
        // Without read access the activity asks for the permission at once, and the face stays
        // without library rows.
        MainActivity main = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        View face = shown(main).getView();
        assertFalse(Phone.texts(face).contains("Blue Platform"));

        // A denied result only shows the toast; the face is still empty.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.main_permission_denied), ShadowToast.getTextOfLatestToast());

        // Read access is allowed before the granted result is delivered, so whatever loads in
        // response can read the library.
        Phone.allowRead(true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The service checks come only after Phone.deliver has run.
        Phone.deliver();
        assertSame(Phone.service(), main.getMusicService());
        // After the grant the service queue holds the seven library songs.
        assertEquals(7, Phone.service().getPlayingSongList().size());
        // face is the view captured before the grant, so the same face is filled in place rather
        // than replaced.
        assertTrue(Phone.texts(face).containsAll(List.of("Blue Platform", "Milo Vance", "2:47")));
    }

    @Test
    public void switchingFacesShowsTheChosenOneTurningRightOrLeft() {
        MainActivity main = launch(true);
        // Going right the coming face enters from the right and the leaving one goes left.
        assertArrayEquals(new float[]{100f, -100f}, turn(main, R.id.main_btn_albums), 0.01f);
        assertTrue(shown(main) instanceof FragmentAlbums);
        // Files also lies to the right of albums, so the signs are the same as in the first turn.
        assertArrayEquals(new float[]{100f, -100f}, turn(main, R.id.main_btn_files), 0.01f);
        assertTrue(shown(main) instanceof FragmentFiles);
        // Genres lies to the left of files, so the signs flip: the coming face starts at -100 and
        // the leaving one ends at +100.
        assertArrayEquals(new float[]{-100f, 100f}, turn(main, R.id.main_btn_genres), 0.01f);
        assertTrue(shown(main) instanceof FragmentGenres);
    }

    /**
     * For the files face the adapter items are the file name strings, so rows can be compared as
     * plain lists.
     */
    private static List<Object> rows(FragmentFiles files) {
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = files.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    @Test
    public void backInFilesFirstLeavesTheFolder() {
        MainActivity main = launch(true);
        tap(main, R.id.main_btn_files);
        FragmentFiles files = (FragmentFiles) shown(main);
        List<Object> root = rows(files);
        // Row 0 of the root listing is expected to be a folder holding "Music"; its listing is
        // filled on a background thread, hence the settle before checking.
        files.getListView().performItemClick(null, 0, 0);
        Phone.settle();
        assertTrue(rows(files).contains("Music"));

        // The first back returns the files face to the root listing instead of closing; the
        // second, with no folder history left, finishes the activity.
        main.onBackPressed();
        Phone.settle();
        assertEquals(root, rows(files));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void stopServiceClosesTheMainScreen() {
        MainActivity main = launch(true);
        // The stop action reaches the service through an intent, and the main screen must finish
        // in response.
        main.startService(new Intent(main, MusicService.class).setAction(Constants.ACTION.STOP_SERVICE));
        Phone.deliver();
        assertTrue(main.isFinishing());
    }

    /**
     * The latest dialog is the one the click just opened.
     */
    private static Dialog open(View about, int button) {
        about.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aboutShowsTheFreeVersionItsDialogsAndLinksAndCloses() {
        MainActivity main = launch(true);
        tap(main, R.id.main_btn_about);
        View about = main.getSupportFragmentManager().findFragmentByTag("DialogAbout").getView();
        // The version text must begin with the version number followed by the free marker.
        assertTrue(((TextView) about.findViewById(R.id.dg_about_version)).getText().toString().startsWith("1.0 (Free)"));

        Dialog changelog = open(about, R.id.dg_about_btn_changelog);
        assertTrue(Phone.texts(changelog.findViewById(R.id.dg_changelog_text)).get(0).contains("Version 1.0"));
        changelog.findViewById(R.id.dg_changelog_close).performClick();
        assertFalse(changelog.isShowing());
        Dialog licences = open(about, R.id.dg_about_btn_licences);
        assertTrue(Phone.texts(licences.findViewById(R.id.dg_licenses_text)).get(0).contains("Glide 3.7.0"));
        licences.findViewById(R.id.dg_licenses_close).performClick();

        // The intro button opens IntroActivity, and the next button starts an ACTION_VIEW intent
        // whose data is the address string resource.
        about.findViewById(R.id.dg_about_btn_intro).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.dg_about_btn_twitter).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(main.getString(R.string.dg_about_twitter_address), view.getDataString());

        // Closing removes the about fragment, so it can no longer be found by its tag.
        about.findViewById(R.id.dg_about_close).performClick();
        Phone.settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogAbout"));
    }
}
