/*
 * Drives MyService for the example and the tests. One service instance is created once, receives
 * every intent the app starts, and serves bindService through its own binder. It is destroyed
 * after it stops itself. Call run after each Bridge request; pass and fireAlarm move the clock
 * first and then call run.
 */
package com.zallavia.alert_project;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

/**
 * Android's part that Robolectric leaves out, for the example and the tests: it runs MyService for
 * the intents that the plug-in starts and hands its binder to bindService, lets the clock run to
 * the alarm and fires it, and gives the media player its media info.
 */
public class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
    /**
     * Counts delivered starts so each startCommand gets a new id, beginning at 1.
     */
    private int startId;
    /**
     * isStoppedBySelf stays true after stopSelf, so this flag keeps destroy from running a second
     * time.
     */
    private boolean destroyed;

    public ServiceHost() {
        // Gives every data source a 500 ms length with no preparation delay, so the player can
        // load the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.get().onBind(null));
    }

    /**
     * Runs the main looper, hands MyService each intent started meanwhile, and destroys the service
     * once it has stopped itself.
     */
    public void run() {
        // Idling first lets posted callbacks, such as a pending service connection, run before the
        // started intents are collected.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one intent off the queue, so intents started while another is handled
        // are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!destroyed && shadowOf(service.get()).isStoppedBySelf()) {
            destroyed = true;
            service.destroy();
        }
    }

    /** Lets the clock run on by millis, then does what run does. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The text of the notification that MyService shows. */
    public String notificationText() {
        // Looks up the notification posted with id 1; if none was posted, the next line throws.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Lets the clock run to the next alarm, fires it and runs what it starts. */
    public void fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Moves the clock by the gap to the trigger time. For example, an alarm 570_000 ms ahead
        // gives pass(570_000), which also runs the tasks that fall due.
        pass(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis());
        alarms().fireAlarm(alarm);
        run();
    }
}
