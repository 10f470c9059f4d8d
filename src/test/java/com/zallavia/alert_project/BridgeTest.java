/*
 * Checks each plug-in job through the calls a host makes. A test sends a request to Bridge and
 * lets the service handle it and reply with android.run or android.pass. It then reads an Update_
 * method or inspects Robolectric's shadows of the notification manager, alarm manager, wake lock
 * and media player. setUp clears the static state that Bridge and MyService share, builds a fresh
 * ServiceHost and hands Bridge a new activity. Each test therefore starts from a 570 s timer with
 * no binding.
 */
package com.zallavia.alert_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

/** The jobs, driven as the host drives Bridge, with ServiceHost playing Android. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zallavia.alert_project")
public class BridgeTest {
    private ServiceHost android;
    private UnityPlayerActivity activity;
    private final Bridge bridge = new Bridge();

    @Before
    public void setUp() {
        // The sandbox keeps static fields from one test to the next.
        Bridge.mIsBound = false;
        Bridge.mService = null;
        // 570 s is the default length the tests rely on, so a start schedules the alarm 570_000 ms
        // ahead.
        MyService.seconds = 570;
        MyService.ready_Text = "00:00";
        MyService.mediaPlayer = null;
        // Built after the reset, since it creates a new MyService and wires bindService to that
        // instance's binder.
        android = new ServiceHost();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Bridge.receiveUnityActivity(activity);
    }

    /**
     * Starting also requests a binding; run delivers both, so the calls after this helper find the
     * service bound.
     */
    private void start() {
        Bridge.StartForegroundService();
        android.run();
    }

    private NotificationManager notifications() {
        return android.app.getSystemService(NotificationManager.class);
    }

    @Test
    public void startCountsDownInTheForegroundUntilTheAlarm() {
        long now = ShadowSystem.currentTimeMillis();
        start();
        android.pass(1000);

        Notification shown = shadowOf(android.service.get()).getLastForegroundNotification();
        assertEquals("Egg Timer", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MyServiceChannel", shown.getChannelId());
        assertEquals("MyServiceChannel", notifications().getNotificationChannel("MyServiceChannel").getId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // 570 s less the 1 s passed leaves 569 s, shown as 09:29.
        assertEquals("09:29", android.notificationText());
        ShadowAlarmManager.ScheduledAlarm alarm = android.alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm counts the full length from the start time, not from after the 1 s pass.
        assertEquals(now + 570_000, alarm.getTriggerAtMs());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void statusIsAliveWhileRunningAndDeadOnceStopped() {
        start();
        bridge.Get_Service_Status();
        android.run();
        assertEquals("alive", Bridge.Update_ServiceStatus());

        Bridge.StopServiceAndRemoveFromForeground();
        android.run();
        assertEquals("dead", Bridge.Update_ServiceStatus());
    }

    @Test
    public void remainingTimeCountsDownThenShowsTheReadyText() {
        start();
        // At 61.5 s in, 508.5 s remain; the reply reads 08:28, so the half second is dropped.
        android.pass(61_500);
        bridge.Get_Seconds();
        android.run();
        assertEquals("08:28", Bridge.Update_Seconds());

        // Brings the total to exactly 570 s, when the remaining-time reply becomes the ready text.
        android.pass(570_000 - 61_500);
        bridge.Get_Seconds();
        android.run();
        assertEquals(MyService.ready_Text, Bridge.Update_Seconds());
    }

    @Test
    public void timerLengthIsReadBackAndCountedByTheNextStart() {
        start();
        // The read-back shows 42 at once, and the next start schedules its alarm 42_000 ms ahead.
        bridge.Set_Initial_Seconds(42);
        bridge.Get_Initial_Seconds_From_Service();
        android.run();
        assertEquals(42, Bridge.Update_Initial_Seconds_In_Service());

        long now = ShadowSystem.currentTimeMillis();
        start();
        assertEquals(now + 42_000, android.alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void languagePicksTheReadyTextAndOtherIndicesKeepIt() {
        start();
        bridge.Set_Language(2);
        // Index 2 picks the Spanish ready text; as the assertion shows, 15 and -1 leave that
        // choice in place.
        bridge.Set_Language(15);
        bridge.Set_Language(-1);
        android.pass(570_000);
        assertEquals("¡Los huevos están cocidos!", android.notificationText());
    }

    @Test
    public void alarmShowsTheReadyTextAndLoopsTheSoundUntilStopped() {
        start();
        // Setting index 1 before the alarm fires makes the receiver's start show the English text.
        bridge.Set_Language(1);
        android.fireAlarm();
        assertEquals("Eggs are cooked!", android.notificationText());
        MediaPlayer player = MyService.mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        Bridge.StopServiceAndRemoveFromForeground();
        android.run();
        assertTrue(shadowOf(android.service.get()).isStoppedBySelf());
        // END means the player was released, and the static reference is cleared as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(MyService.mediaPlayer);
        assertTrue(android.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopEndsWhatTheStartBegan() {
        start();
        Bridge.StopServiceAndRemoveFromForeground();
        // The extra second gives any leftover tick a chance to post again before the checks.
        android.pass(1000);

        assertTrue(android.alarms().getScheduledAlarms().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(android.service.get()).isStoppedBySelf());
        assertEquals("dead", Bridge.Update_ServiceStatus());
        // With the service stopped, the status reads "dead" and the remaining time reads a single
        // space.
        assertEquals(" ", Bridge.Update_Seconds());
    }

    @Test
    public void stopWhileUnboundSendsNothing() {
        // Binding requested, connection not made yet.
        Bridge.StartForegroundService();
        // Sent before the connection exists, so it must not reach the service.
        Bridge.StopServiceAndRemoveFromForeground();
        android.run();
        // run has connected the binding by now; dropping it makes the second stop reach nothing
        // too.
        Bridge.unbindService();
        Bridge.StopServiceAndRemoveFromForeground();
        android.run();

        assertFalse(shadowOf(android.service.get()).isStoppedBySelf());
        // The one alarm from the start remains, so neither stop reached the service.
        assertEquals(1, android.alarms().getScheduledAlarms().size());
    }

    @Test
    public void unboundReadsDeadAndRebindingReachesTheServiceAgain() {
        start();
        Bridge.unbindService();
        android.run();
        // Reads "dead" because no connection is held, even though the service is still running.
        assertEquals("dead", Bridge.Update_ServiceStatus());

        Bridge.bindService();
        android.run();
        bridge.Get_Service_Status();
        android.run();
        assertEquals("alive", Bridge.Update_ServiceStatus());
    }

    @Test
    public void restartWithoutAnIntentTakesThePlainStartPath() {
        MyService service = android.service.get();
        // A sticky service is restarted with a null intent; it still returns START_STICKY, goes to
        // the foreground and schedules one alarm.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, android.alarms().getScheduledAlarms().size());
    }

    @Test
    public void notificationPermissionAnswersDeniedBlockedOrAllowed() {
        // Without the runtime permission the answer is 2, with it 1, and with the permission but
        // notifications switched off 5.
        assertEquals(2, bridge.areNotificationsEnabled());
        shadowOf(android.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(1, bridge.areNotificationsEnabled());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals(5, bridge.areNotificationsEnabled());
    }

    @Test
    public void notificationSettingsOpenTheChannelOrTheAppPage() {
        bridge.showNotificationSettings("MyServiceChannel");
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("MyServiceChannel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // The extras name the app's package and the channel, so the settings page opens on that
        // channel.
        assertEquals("com.zallavia.eggtimer", channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // An empty channel id falls back to the app-wide notification page.
        bridge.showNotificationSettings("");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exactAlarmsFollowAlarmManagerUnlessTheMetaDataTurnsThemOff() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(new Bridge().canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(new Bridge().canScheduleExactAlarms());

        Bundle metaData = new Bundle();
        // A value of 0 under this metadata key turns exact alarms off even when AlarmManager
        // allows them.
        metaData.putInt("com.zallavia.alert_project.exact_scheduling", 0);
        shadowOf(android.app.getPackageManager())
                .getInternalMutablePackageInfo("com.zallavia.eggtimer").applicationInfo.metaData = metaData;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertFalse(new Bridge().canScheduleExactAlarms());
    }
}
