package com.qualavia.music_cube.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;

/**
 * Forwards headset plug and unplug events to the music service, which registers this receiver.
 * The sticky broadcast delivered at registration only tells the current state, so it sends nothing.
 */
public class HeadPhonesReceiver extends BroadcastReceiver {

    /**
     * Used when the state extra is absent; it matches no case, so nothing is sent.
     */
    private final static int FAIL = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast() && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            headsetStateChanged(context, intent.getIntExtra("state", FAIL));
        }
    }

    private void headsetStateChanged(Context context, int state) {
        switch (state) {
            case 1:
                Intent intentplugged = new Intent(context, MusicService.class);
                intentplugged.setAction(Constants.ACTION.HEADSET_PLUGGED);
                context.startService(intentplugged);
                break;
            case 0:
                Intent intent = new Intent(context, MusicService.class);
                intent.setAction(Constants.ACTION.PAUSE_ONLY);
                context.startService(intent);
                break;
            default:
                break;
        }
    }
}
