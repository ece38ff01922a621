/*
 * Sleep timer built on a one-shot AlarmManager alarm. When the alarm fires, the receiver pauses
 * MusicService, shows a toast, and schedules the same time again for the next day using the hour
 * and minute stored in preferences. setAlarm and cancelAlarm build the same broadcast
 * PendingIntent, so a later cancel finds and removes the alarm that was set. Every method catches
 * all exceptions and errors and only prints them.
 */
package com.qualavia.music_cube.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualavia.music_cube.handlers.PreferenceHandler;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;

import java.util.Calendar;

public class SleepTimer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Intent pauseIntent = new Intent(context, MusicService.class);
            pauseIntent.setAction(Constants.ACTION.PAUSE_ONLY);
            context.startService(pauseIntent);

            Toast.makeText(context, "Sleep Timer: Music stopped", Toast.LENGTH_LONG).show();
            PreferenceHandler preferenceHandler = new PreferenceHandler(context.getApplicationContext());
            //reset for next day if repeating on same time
            setAlarm(context, preferenceHandler.getSleepTimeHour(), preferenceHandler.getSleepTimeMinutes());
        }catch (Exception | Error e){e.printStackTrace();}
    }

    /**
     * Schedules the next time today or tomorrow that matches hour:minutes. For example, a call at
     * 23:30 with 23:00 finds today's 23:00 already past, so it adds one day and sets the alarm for
     * tomorrow at 23:00.
     */
    public void setAlarm(Context context, int hour, int minutes) {
        try {
            Calendar calSet = Calendar.getInstance();
            calSet.setTimeInMillis(System.currentTimeMillis());
            calSet.set(Calendar.HOUR_OF_DAY, hour);
            calSet.set(Calendar.MINUTE, minutes);
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);

           Calendar calNow = Calendar.getInstance();
            // A time equal to now also rolls over, so an alarm is never set for the present
            // moment.
            if (calSet.compareTo(calNow) <= 0) {
                //Today Set time passed, count to tomorrow
                calSet.add(Calendar.DATE, 1);
            }

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, SleepTimer.class);
            // Matches the PendingIntent in cancelAlarm, so a new set replaces any earlier alarm
            // from this receiver instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            am.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pi);
        }catch (Exception | Error e){e.printStackTrace();}
    }

    public void cancelAlarm(Context context) {
        try {
            Intent intent = new Intent(context, SleepTimer.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
