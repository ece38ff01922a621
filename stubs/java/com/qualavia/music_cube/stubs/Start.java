/*
 * Stand-in for the user at the launcher: starts the app on the stand-in phone (Phone, sample library) under
 * Robolectric, outside the test suite, goes from the splash through the intro to the main screen and three
 * more faces, and prints each screen it shows. Run: mvn -q test-compile exec:java
 */
package com.qualavia.music_cube.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // A phone tall enough to show every row of the sample library.
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h1000dp")
    public static class Run {
        @Test
        public void run() throws Exception {
            Phone.install();
            print(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
            Phone.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity intro = follow();
            print(intro);
            intro.findViewById(R.id.intro_btn_start).performClick();
            Activity main = follow();
            // The user answers the permission dialog with "Allow".
            Phone.allowRead(true);
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Phone.deliver();
            print(main);
            for (int button : new int[]{R.id.main_btn_albums, R.id.main_btn_genres, R.id.main_btn_playlists}) {
                main.findViewById(button).performClick();
                Phone.settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                print(main);
            }
        }

        // The activity the last one started, brought up as the system would.
        private static Activity follow() throws ClassNotFoundException {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Phone.settle();
            return activity;
        }

        // The activity and its texts; on the main screen the face shown and its rows, with the art a row shows.
        private static void print(Activity activity) throws InterruptedException {
            View face = activity.findViewById(R.id.main_container);
            View top = face == null ? activity.findViewById(android.R.id.content)
                    : (View) activity.findViewById(R.id.main_btn_songs).getParent();
            System.out.println("\n== " + activity.getClass().getSimpleName() + (face == null ? "" : ", face "
                    + ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_container)
                    .getClass().getSimpleName()) + "\n   " + String.join(" | ", Phone.texts(top)));
            AdapterView<?> rows = face == null ? null : find(face, AdapterView.class);
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                ImageView art = find(rows.getChildAt(i), ImageView.class);
                int from = art == null ? 0 : Phone.art(art);
                System.out.println("   - " + String.join(" | ", Phone.texts(rows.getChildAt(i)))
                        + (from == -1 ? " [album art]" : from == R.drawable.default_albumart ? " [default art]" : ""));
            }
        }

        private static <T extends View> T find(View view, Class<T> type) {
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
            return type.isInstance(view) ? type.cast(view) : null;
        }
    }
}
