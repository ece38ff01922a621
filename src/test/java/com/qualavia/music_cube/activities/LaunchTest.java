/*
 * Drives the splash screen under Robolectric to check the launch path. The first launch starts the
 * music service and opens the intro, whose start button opens the main screen. A later launch goes
 * straight to main without asking for the service again. The application shadow records the
 * services the splash asks for, so each launch's request can be read back.
 */
package com.qualavia.music_cube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.stubs.Phone;
import com.qualavia.music_cube.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Records the services started through the application during the test.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // JUnit calls this before each test method, so every test begins after Phone.install.
        Phone.install();
    }

    /** Splash after 2 s: the first launch opens the intro (whose button opens main), later ones main. */
    private Intent launch() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Advances the main looper by two seconds so the splash's delayed step runs; without it
        // the splash would not be finishing and no next activity would be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchGoesThroughTheIntroAndLaterOnesStraightToMain() {
        Intent next = launch();
        assertEquals(Constants.ACTION.START_SERVICE_NORMAL, app.peekNextStartedService().getAction());
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        assertTrue(Phone.texts(intro.getWindow().getDecorView()).contains(intro.getString(R.string.intro_text)));
        intro.findViewById(R.id.intro_btn_start).performClick();
        next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals compares the whole flag value, so both flags must be set and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(intro.isFinishing());

        // The service runs now, so the second splash does not start it again.
        Phone.deliver();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertNull(app.peekNextStartedService());
    }
}
