/*
 * Stand-in for the phone around the app: its media database holding the sample library (library.tsv), the
 * files on mounted external storage, the audio decoder knowing each song, the user's answer to the read
 * permission, and the system running MusicService (startService, stopService, stopSelf, bindService and the
 * running-services list).
 */
package com.qualavia.music_cube.stubs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavia.music_cube.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private static final String MEDIA = "content://media/external/";
    private static ServiceController<MusicService> controller;
    private static boolean created;
    private static int startId;
    private static Set<Thread> oldThreads;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Call first in @Before: registers the media database with the sample library, creates its files under
     * Environment.getExternalStorageDirectory() (mounted), gives Robolectric's MediaPlayer each song's content
     * URI and duration, and runs AsyncTasks at once on the thread that executes them (onPostExecute still
     * waits for the main looper). Read permission stays denied until allowRead(true).
     */
    public static void install() {
        oldThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Phone.class.getResourceAsStream("/library.tsv"), "UTF-8"))) {
            Map<String, Object> seen = new HashMap<>();
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    add(line.split("\t", -1), seen);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        newService();
    }

    // One line of library.tsv, taken in as the media scanner would; seen holds the groups made and counters.
    private static void add(String[] f, Map<String, Object> seen) throws IOException {
        ContentResolver resolver = app().getContentResolver();
        File file = new File(Environment.getExternalStorageDirectory(), f[6]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[f[0].isEmpty() ? 0 : 1]);
        if (f[0].isEmpty()) {
            try (InputStream data = Phone.class.getResourceAsStream("/" + file.getName())) {
                if (data != null) {
                    Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            resolver.insert(Uri.parse(MEDIA + "file"), values("_data", file, "media_type", f[6].endsWith(".png") ? 1 : 0));
            if (file.getName().equals("cover.png")) {
                addArt(resolver, file);
            }
            return;
        }
        Uri song = resolver.insert(Uri.parse(MEDIA + "audio/media"), values("title", f[0], "artist", f[1], "album", f[2],
                "track", count(seen, f[2]), "duration", f[5], "_data", file, "mime_type", "audio/mpeg", "is_music", 1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), song), new MediaInfo(Integer.parseInt(f[5]), 0));
        // The genre, then the playlists; each is made with its first song.
        List<String> groups = new ArrayList<>(Arrays.asList(f[4].split(",")));
        groups.add(0, f[3]);
        for (int i = 0; i < groups.size(); i++) {
            String table = i == 0 ? "audio/genres" : "audio/playlists";
            String key = table + "/" + groups.get(i);
            if (!groups.get(i).isEmpty()) {
                if (!seen.containsKey(key)) {
                    seen.put(key, resolver.insert(Uri.parse(MEDIA + table), values("name", groups.get(i))));
                }
                ContentValues member = values("audio_id", ContentUris.parseId(song));
                if (i > 0) {
                    member.put("play_order", count(seen, key));
                }
                resolver.insert(Uri.withAppendedPath((Uri) seen.get(key), "members"), member);
            }
        }
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static int count(Map<String, Object> seen, String key) {
        return (Integer) seen.merge("count " + key, 1, (a, b) -> (Integer) a + 1);
    }

    // A cover.png is the art of the album whose songs share its folder (the scanner's folder art).
    private static void addArt(ContentResolver resolver, File cover) {
        try (Cursor songs = resolver.query(Uri.parse(MEDIA + "audio/media"), new String[]{"album_id"},
                "_data LIKE ?", new String[]{cover.getParent() + "/%"}, null)) {
            if (songs.moveToFirst()) {
                resolver.insert(Uri.parse(MEDIA + "audio/albumart"), values("album_id", songs.getLong(0), "_data", cover));
            }
        }
    }

    /**
     * The user's answer to the READ_EXTERNAL_STORAGE request (denied until this says otherwise); the
     * activity's onRequestPermissionsResult is still the caller's to make, as the dialog would.
     */
    public static void allowRead(boolean allowed) {
        if (allowed) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    // A MusicService not yet created; bindService of MusicService gets its binder.
    private static void newService() {
        controller = Robolectric.buildService(MusicService.class);
        created = false;
        setRunning(false);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicService.class),
                new Binder(controller.get()));
    }

    // A bound client creates the service when it takes it from the binder (BIND_AUTO_CREATE).
    private static class Binder extends MusicService.MusicBinder {
        Binder(MusicService service) {
            service.super();
        }

        @Override
        public MusicService getService() {
            return create();
        }
    }

    private static MusicService create() {
        if (!created) {
            created = true;
            controller.create();
            setRunning(true);
        }
        return controller.get();
    }

    // What ActivityManager.getRunningServices reports (Utilities.isServiceRunning).
    private static void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), MusicService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running
                ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /**
     * The running MusicService, created by the first start command deliver() hands it or by a bound client's
     * getService(); null before that and once it stopped.
     */
    public static MusicService service() {
        return created ? controller.get() : null;
    }

    /**
     * Runs each startService intent through the service's onStartCommand (creating it first), settling after
     * each, until none is left; stopSelf or stopService destroys it (the next start makes a new one). Delayed
     * posts stay for shadowOf(Looper.getMainLooper()).idleFor(...).
     */
    public static void deliver() {
        settle();
        // MusicService is the app's only service; Robolectric also lists bindService's intent (no action) here.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; settle()) {
            if (intent.getAction() != null) {
                create();
                controller.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    stop();
                }
            }
        }
        while (created && shadowOf(app()).getNextStoppedService() != null) {
            stop();
        }
    }

    private static void stop() {
        controller.destroy();
        newService();
        settle();
    }

    /**
     * Idles the main looper and waits for the threads the app started since install() (new Thread(...), named
     * "Thread-n") to end, until neither has work left, also when a thread posts its work and ends before the scan.
     */
    public static void settle() {
        for (boolean waited = true; waited; ) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!oldThreads.contains(thread) && thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    if (thread.isAlive()) {
                        throw new IllegalStateException(thread + " still runs after 10 s");
                    }
                    waited = true;
                }
            }
            waited |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Glide loads images on its own pool threads and sets them through the main looper: idles it until done holds,
     * for up to 5 s; the caller asserts after.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    /**
     * The resource the image's drawable was made from once Glide has set one: -1 for a loaded image (an album's
     * own art).
     */
    public static int art(ImageView image) throws InterruptedException {
        await(() -> image.getDrawable() != null);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * The texts of the visible TextViews (buttons too) under a view, in layout order, empty ones left out.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }
}
