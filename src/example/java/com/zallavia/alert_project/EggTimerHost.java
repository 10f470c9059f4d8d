/*
 * Plays one egg-timer session from the host's side and prints what it sees. It checks notification
 * permission and exact-alarm support, opens the notification settings, starts the service, sets
 * the language and length, counts down second by second, fires the alarm and stops. Each Bridge
 * request is followed by android.run, which delivers started intents and queued callbacks. Only
 * then is the matching Update_ method read, so each printed reply reflects the step just taken.
 */
package com.zallavia.alert_project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host's part, as the game runs the plug-in: its script calls Bridge, and ServiceHost plays
 * Android. Run it with: mvn test -Dtest=EggTimerHost -Dlanguage=1 -Dseconds=5
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zallavia.alert_project")
public class EggTimerHost {
    @Test
    public void run() {
        // Both values come from -D system properties; without them the ready text uses index 1 and
        // the timer runs 5 s.
        int language = Integer.getInteger("language", 1);
        int seconds = Integer.getInteger("seconds", 5);
        ServiceHost android = new ServiceHost();
        // Granted before the first query, so areNotificationsEnabled prints the allowed answer,
        // which BridgeTest shows is 1.
        shadowOf(android.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Bridge.receiveUnityActivity(activity);
        Bridge bridge = new Bridge();
        System.out.println("areNotificationsEnabled: " + bridge.areNotificationsEnabled());
        System.out.println("canScheduleExactAlarms: " + bridge.canScheduleExactAlarms());
        bridge.showNotificationSettings("MyServiceChannel");
        System.out.println("showNotificationSettings opens: " + shadowOf(activity).getNextStartedActivity().getAction());

        Bridge.StartForegroundService();
        // Delivers the start intent and the binding it requested, so the requests after it reach
        // the running service.
        android.run();
        bridge.Set_Language(language);
        bridge.Set_Initial_Seconds(seconds);
        bridge.Get_Initial_Seconds_From_Service();
        android.run();
        // Prints the length the service reported back, which is the seconds value given on the
        // command line.
        System.out.println("timer length: " + Bridge.Update_Initial_Seconds_In_Service() + " s");

        // The next start counts the length just set.
        Bridge.StartForegroundService();
        android.run();
        for (int i = 0; i < seconds; i++) {
            android.pass(1000);
            bridge.Get_Service_Status();
            bridge.Get_Seconds();
            android.run();
            System.out.println("status: " + Bridge.Update_ServiceStatus() + ", left: " + Bridge.Update_Seconds());
        }
        // Runs the clock to the alarm and fires it; the receiver's start makes the service show
        // the ready text and loop the sound.
        android.fireAlarm();
        bridge.Get_Seconds();
        android.run();
        System.out.println("time's up: " + Bridge.Update_Seconds() + ", notification: "
                + android.notificationText()
                + ", sound playing: " + MyService.mediaPlayer.isPlaying());

        Bridge.StopServiceAndRemoveFromForeground();
        android.run();
        System.out.println("after stop: status " + Bridge.Update_ServiceStatus() + ", sound "
                + (MyService.mediaPlayer == null ? "released" : "still held"));
    }
}
