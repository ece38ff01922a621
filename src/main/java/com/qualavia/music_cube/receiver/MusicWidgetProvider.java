/*
 * Builds the home-screen widget so that its buttons send play/pause, previous and next to
 * MusicService and a tap on the background opens MainActivity. onUpdate rebuilds the same views
 * for each widget id it is given. When the first widget is enabled, a running service is told so
 * it can react to the new widget.
 */
package com.qualavia.music_cube.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.Utilities;

public class MusicWidgetProvider extends AppWidgetProvider {
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.status_widget);

        Intent playIntent = new Intent(context, MusicService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);

        Intent prevIntent = new Intent(context, MusicService.class);
        prevIntent.setAction(Constants.ACTION.PREV_ACTION);

        Intent nextIntent = new Intent(context, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);

        Intent mainIntent = new Intent(context, MainActivity.class);
        // With these flags, an existing MainActivity at the top of its task is reused instead of
        // having a new copy stacked on it.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // All three service PendingIntents use request code 0, but their intents carry different
        // actions, so Android keeps them as separate PendingIntents and not one shared one.
        PendingIntent playbtn = PendingIntent.getService(context, 0, playIntent, 0);
        PendingIntent prevbtn = PendingIntent.getService(context, 0, prevIntent, 0);
        PendingIntent nextbtn = PendingIntent.getService(context, 0, nextIntent, 0);
        PendingIntent widgetbg = PendingIntent.getActivity(context, 0, mainIntent, 0);

        views.setOnClickPendingIntent(R.id.status_widget_bar_play, playbtn);
        views.setOnClickPendingIntent(R.id.status_widget_bar_prev, prevbtn);
        views.setOnClickPendingIntent(R.id.status_widget_bar_next, nextbtn);
        views.setOnClickPendingIntent(R.id.widgetBg, widgetbg);


        // Replaces the widget's whole view set; only click handlers are set, so it does not change
        // the widget's displayed text or images.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Only a running service is notified; enabling a widget never starts the service on its
        // own.
        super.onEnabled(context);
        if (new Utilities().isServiceRunning(context)) {
            Intent intent = new Intent(context, MusicService.class);
            intent.setAction(Constants.ACTION.WIDGET_ENABLED);
            context.startService(intent);
        }
    }
}
