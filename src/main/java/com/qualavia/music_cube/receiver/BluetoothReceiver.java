/*
 * Forwards Bluetooth A2DP connection changes to MusicService, but only while that service is
 * already running. A connect sends the Bluetooth-plugged action, and a disconnect sends a pause so
 * playback does not move to the phone speaker. Other states, and broadcasts that have no extras,
 * are ignored.
 */
package com.qualavia.music_cube.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;
import com.qualavia.music_cube.utils.Utilities;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Default for a missing state extra; it matches no A2DP state, so the switch falls to default
     * and nothing happens.
     */
    private final static int FAIL = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null && action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            a2dpStateChanged(context, extras.getInt(BluetoothProfile.EXTRA_STATE, FAIL));
        }
    }

    private void a2dpStateChanged(Context context, int state) {
        switch (state) {
            case BluetoothA2dp.STATE_CONNECTED:
                // Only a running service is signalled, so a headset connecting never starts
                // playback from scratch.
                if (new Utilities().isServiceRunning(context)) {
                    Intent intentplugged = new Intent(context, MusicService.class);
                    intentplugged.setAction(Constants.ACTION.BLUETOOTH_PLUGGED);
                    context.startService(intentplugged);
                }
                break;
            case BluetoothA2dp.STATE_DISCONNECTED:
                if (new Utilities().isServiceRunning(context)) {
                    Intent intent = new Intent(context, MusicService.class);
                    intent.setAction(Constants.ACTION.PAUSE_ONLY);
                    context.startService(intent);
                }
                break;
            default:
                break;
        }
    }
}
