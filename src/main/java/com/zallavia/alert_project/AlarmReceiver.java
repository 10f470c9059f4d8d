/*
 * Turns the fired alarm into a foreground start of MyService carrying "_START_AUDIO";
 * ServiceHost.fireAlarm delivers that intent through run.
 */
package com.zallavia.alert_project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that MyService.scheduleAlarm sets. It starts MyService with
 * "_START_AUDIO" = "yes", which shows the ready text and plays the looping sound.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sv = new Intent(context, MyService.class);
        sv.putExtra("_START_AUDIO", "yes");
        context.startForegroundService(sv);
    }
}
