package com.qualavia.music_cube.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.handlers.PreferenceHandler;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.Utilities;

/**
 * <h1>SPLASH SCREEN ACTIVITY</h1>
 * <p>
 * This is the SplashScreen Activity, who shows a splash screen to the user
 * for 2 sec.
 * Meanwhile the music service is started if it isn't running yet.
 */
public class SplashScreenActivity extends Activity {
    private final Handler handler = new Handler();

    /**
     * Shows the splash for 2 seconds, starts the music service if it is not running yet, then
     * opens the intro on the first launch and the main screen on later ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        TextView appName = (TextView) findViewById(R.id.splash_title);

        //INIZIALIZE VARIABLE FOR TYPEFACE
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_splash));
        appName.setTypeface(tf);

        /**
         * Check if this activity is the root of its task.
         * If taskRoot is false the activity was started on top of an existing task
         */
        if (!isTaskRoot()) {
            // Finishing here keeps a second splash from being stacked on a task that is already
            // running, for example when the launcher icon is tapped again.
            finish();
        } else {

            //INITIALIZE DEPENDENCES
            final PreferenceHandler preferenceHandler = new PreferenceHandler(this);

            final Intent intentService = new Intent(this, MusicService.class);


            //START SERVICE
            if (!new Utilities().isServiceRunning(this)) {
                // The start request is sent only when the service is not running, so reopening the
                // app does not start it twice.
                intentService.setAction(Constants.ACTION.START_SERVICE_NORMAL);
                startService(intentService);
            }

            //LINK IS SPLASH_TIME_MILLIS with DELAY
            int SPLASH_TIME_MILLIS = 2000;
            // The Handler is created on the main thread, so the runnable runs there after 2000 ms.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    if (!preferenceHandler.getIntroWasShown()) {
                        // The flag is saved before the intro opens, so the intro is shown only
                        // once even if the user leaves it early.
                        preferenceHandler.saveIntroWasShown(true);
                        intent = new Intent(SplashScreenActivity.this, IntroActivity.class);
                    } else {
                        intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    }
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    finish();
                }
            }, SPLASH_TIME_MILLIS);
        }
    }

    // Leaving the splash with Back cancels the pending opening of the next screen.
    @Override
    protected void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
