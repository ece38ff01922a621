package com.qualavia.music_cube.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

/**
 * Small helpers shared by the service, the receivers and the adapters.
 */
public class Utilities {

    /**
     * True while MusicService is among the running services, compared by its class name.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Constants.ACTION.SERVICE_CLASS.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on: 185000 gives "3:05", 3723000
     * gives "1:02:03".
     */
    public String convertTimeToString(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
