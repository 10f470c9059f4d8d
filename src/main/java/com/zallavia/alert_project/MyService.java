/*
 * Runs a countdown as a foreground service with an ongoing notification. A start without extras
 * creates the channel, posts the notification, schedules an exact alarm broadcast to AlarmReceiver
 * seconds from now, takes a partial wake lock and starts a 100 ms ticker that rewrites the
 * notification with the time left. A start whose _START_AUDIO extra equals "yes" shows the ready
 * text and loops a sound. Bound clients talk through mMessenger: IncomingHandler answers status,
 * remaining-time and length queries, accepts a new length or language, and on STOP_SERVICE tears
 * everything down. These values live in static fields that the ticker and the handler share.
 */
package com.zallavia.alert_project;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

public class MyService extends Service {
    private static final String CHANNEL_ID = "MyServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Timer length in seconds; 570 puts the alarm 570,000 ms after the start. Being static, a
     * value set by SET_INITIAL_SECONDS carries over to later starts in the same process.
     */
    public static int seconds = 570;

    public static MediaPlayer mediaPlayer;
    public static int milliseconds;
    /**
     * Shown in the notification and returned for GET_SECONDS. It holds "mm:ss" while counting,
     * ready_Text at the end and "" after a stop.
     */
    public static String remainingTime = "";
    private Handler handler;
    private Runnable countdownRunnable;
    public static String serviceStatus = "dead";
    private PowerManager.WakeLock wakeLock;
    // Каждые 100 мс обновляет оставшееся время в уведомлении
    private Runnable timeUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick recomputes the time left from the wall clock rather than counting down, so
            // a late tick does not drift. Minutes are not wrapped at 60: 95,400 ms gives 1 and 95
            // % 60 = 35, so "01:35", while 3,720,000 ms gives "62:00". Fractions are truncated, so
            // the last 999 ms show "00:00".
            long currentTimeMillis = System.currentTimeMillis();
            long timeLeftMillis = triggerTimeMillis - currentTimeMillis;
            if (timeLeftMillis > 0) {
                int minutes = (int) (timeLeftMillis / 60000);
                int secs = (int) (timeLeftMillis / 1000 % 60);
                remainingTime = String.format("%02d:%02d", minutes, secs);
                updateNotification();
                // Reposts itself only while time remains. Once the trigger time has passed, it
                // shows ready_Text one time and stops ticking.
                Timer_handler.postDelayed(this, 100);
            } else {
                remainingTime = ready_Text;
                updateNotification();
            }
        }
    };
    /**
     * Wall-clock time of the alarm, set by scheduleAlarm and cleared to 0 by StopAll.
     */
    public long triggerTimeMillis ;
    private final int countdownMillis = 10000;
    /**
     * Bound to the looper of the thread that builds the service, the main thread, so ticks and
     * IncomingHandler never run at the same time.
     */
    private final Handler Timer_handler = new Handler();
    /**
     * Replaced by SET_LANGUAGE; shown once the countdown ends or audio starts.
     */
    public static String ready_Text = "00:00";
    public static int index_Language = 0;
    /**
     * Kept so that the audio start can pass the same notification to startForeground again.
     */
    public static Notification notification;


    //переменные для сообщений с сервисом
    static final int GET_SERVICE_STATUS = 1;
    static final int GET_SECONDS = 2;
    static final int STOP_SERVICE = 3;
    static final int RECEIVE_STATUS = 4;
    static final int RECEIVE_SECONDS = 5;
    static final int SET_LANGUAGE = 6;
    static final int SET_INITIAL_SECONDS = 7;
    static final int GET_INITIAL_SECONDS_FROM_SERVICE = 8;
    static final int RECEIVE_INITIAL_SECONDS_FROM_SERVICE = 9;


    //методы для сообщений с сервисом
    @Override
    public IBinder onBind(Intent intent) {
            // Every client gets the same messenger, so all requests are handled in order on one
            // handler.
            return mMessenger.getBinder();
     }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

     @Override
     public void onDestroy() {
         super.onDestroy();

         serviceStatus = "dead";

         // Releasing frees the player, and nulling it lets the next audio start create a fresh
         // one.
         if (mediaPlayer != null) {
             mediaPlayer.stop();
             mediaPlayer.release();
             mediaPlayer = null;
             Log.d(null, "The mediaPlayer is stopped and released");
         }

         if(wakeLock != null && wakeLock.isHeld()) {
             wakeLock.release(); }
     }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, so a restart also rebuilds the
        // notification and schedules a new alarm for the full length, counted from the restart.
        if(intent == null || intent.getExtras() == null){

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only call createNotificationChannel on Android 8+ API 26+
            createNotificationChannel();}

        // Запускаем foreground notification
            startNotification();

            serviceStatus = "alive";
            Log.d(null, "The service is started");
       }else if (intent.getExtras() != null){



            // Extras where _START_AUDIO is not "yes" change nothing.
            if(Objects.equals(intent.getExtras().getString("_START_AUDIO"), "yes")){

                remainingTime = ready_Text;
                //для новых обработчиков уведомления
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    // Reuses the stored notification; from API 34 startForeground requires a
                    // service type.
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else{
                    startForeground(NOTIFICATION_ID, notification);
                }
                // Сигнализируем об окончании работы таймера
                remainingTime = ready_Text;

                Log.d(null, "ready_Text is - ");
                Log.d(null, ready_Text);
            updateNotification();



            // Loops until onDestroy stops and releases it.
            mediaPlayer = MediaPlayer.create(this, R.raw.notification_sound);

                Log.d(null, "The audio is prepared");
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                Log.d(null, "The mediaPlayer is started");

               }
        }

        super.onCreate();

        // Asks the system to recreate the service after it is killed, which leads into the
        // null-intent branch above.
        return START_STICKY;
    }


    public void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means this channel makes no sound. The same string serves as both the
            // channel id and its visible name.
            NotificationChannel serviceChannel = new NotificationChannel( CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.createNotificationChannel(serviceChannel);

        }

    }
    /**
     * The order matters: startForeground has to follow startForegroundService promptly, then the
     * alarm is set and the ticker starts, then the wake lock is taken. The lock has no timeout, so
     * it stays held until StopAll or onDestroy.
     */
    private void startNotification(){
            // Создаем  Intent для возврата в Activity
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName("com.zallavia.eggtimer", "com.unity3d.player.UnityPlayerActivity");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT means this and reStartNotification share one
            // PendingIntent. Its target is an activity in another package, named by string.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Egg Timer")
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(true) // делает нотификацию непроходящей
                    .setContentIntent(pendingIntent)
                    .build();
            //для новых обработчиков уведомления
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);

            } else{
                startForeground(NOTIFICATION_ID, notification);
            }

            scheduleAlarm();


            //Создаем на время работы сервиса wakelock/ Captures the power manager service
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:MyServiceWakeLock");
            wakeLock.acquire();
    }

    // Создаем Alarm в Android SDK.
    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Built the same way as in StopAll (same component, request code 0), so that cancel there
        // finds this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Время, через которое сработает AlarmManager
        triggerTimeMillis = System.currentTimeMillis() + seconds*1000 ;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the alarm fires even in Doze, from API 19 it is exact, and before that
            // the system may deliver it late.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
            }else{
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
            }
        }

        // Starts the ticker, which then reposts itself every 100 ms.
        Timer_handler.postDelayed(timeUpdaterRunnable, 100);
    }

    private void StopAll(){
        // Called only from the STOP_SERVICE case.
        triggerTimeMillis =  0;

        Timer_handler.removeCallbacks(timeUpdaterRunnable);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // cancel matches an equal PendingIntent, so this removes the alarm set in scheduleAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),  PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        Log.d(null, "Alarm Intent is cancelled");


        //Освобождаем wakelock
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();}

        serviceStatus = "dead";
        remainingTime = "";

        //Убираем сервис Unity из строки состояния
        stopForeground(true);
        stopSelf();
        Log.d(null, "The service is stopped");
    }

    /**
     * Posting with NOTIFICATION_ID replaces the foreground notification in place.
     */
    private void updateNotification() {
        //оновляем уведомление
        // Update the existing notification
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, reStartNotification());
    }

    /**
     * Rebuilt on every tick, using remainingTime as the text.
     */
    Notification reStartNotification(){
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName("com.zallavia.eggtimer", "com.unity3d.player.UnityPlayerActivity");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Egg Timer")
                .setContentText(remainingTime)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true) // делает нотификацию непроходящей
                .setContentIntent(pendingIntent)
                .build();
    }

    //объединенный обработчик сообщений с сервисом

        class IncomingHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle;
                Message reply;




                // The query cases expect msg.replyTo to be set, as Bridge does, and answer on it
                // with the matching RECEIVE_ code.
                switch (msg.what) {

                    // Передаем статус сервиса
                    case GET_SERVICE_STATUS:
                        bundle = new Bundle();
                        bundle.putString("stringValue", serviceStatus);

                        reply = Message.obtain(null, RECEIVE_STATUS, 0, 0);
                        reply.setData(bundle);
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Передаем время, оставшееся до pop-up
                    case GET_SECONDS:
                        bundle = new Bundle();
                        bundle.putString("stringValue", MyService.remainingTime);

                        reply = Message.obtain(null, MyService.RECEIVE_SECONDS, 0, 0);
                        reply.setData(bundle);
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Получаем в сервис сообщение на остановку
                    // Главным образом, для отключения сервиса от состояния форграунда
                    case STOP_SERVICE:
                        // StopAll then sets remainingTime to "".
                        MyService.serviceStatus = "dead";
                        MyService.remainingTime = " ";
                        StopAll();
                        break;

                    // Передаем исходное количество секунд таймера
                    case GET_INITIAL_SECONDS_FROM_SERVICE:
                        bundle = new Bundle();
                        bundle.putInt("intValue", seconds);

                        reply = Message.obtain(null, RECEIVE_INITIAL_SECONDS_FROM_SERVICE, 0, 0);
                        reply.setData(bundle);
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;

                    case SET_INITIAL_SECONDS:
                        // Only stored here: the running alarm stays where it is, and the new value
                        // is read at the next startNotification.
                        seconds = msg.getData().getInt("intValue");
                        Log.d(null, "SET_INITIAL_SECONDS - ");
                        Log.d(null, String.valueOf(seconds));
                        break;
                    case SET_LANGUAGE:
                        index_Language = msg.getData().getInt("intValue");
                        // Indices 0 to 14 select a ready text; any other index keeps the previous
                        // text.
                        if (index_Language == 0) {ready_Text = "Яйца готовы!";
                        } else if (index_Language == 1) { ready_Text = "Eggs are cooked!";
                        } else if (index_Language == 2) { ready_Text = "¡Los huevos están cocidos!";
                        } else if (index_Language == 3) { ready_Text = "Le uova sono cotte!";
                        } else if (index_Language == 4) { ready_Text = "Les œufs sont cuits!";
                        } else if (index_Language == 5) { ready_Text = "Die Eier sind gekocht!";
                        } else if (index_Language == 6) { ready_Text = "Jajka są gotowane!";
                        } else if (index_Language == 7) { ready_Text = "Munat ovat kypsiä!";
                        } else if (index_Language == 8) { ready_Text = "Eggene er kokt!";
                        } else if (index_Language == 9) { ready_Text = "Äggen är kokta!";
                        } else if (index_Language == 10) { ready_Text = "Yumurtalar pişirildi!";
                        } else if (index_Language == 11) { ready_Text = "अंडे पक गए हैं!";
                        } else if (index_Language == 12) { ready_Text = "鸡蛋煮熟了!";
                        } else if (index_Language == 13) { ready_Text = "계란이 익었습니다!";
                        } else if (index_Language == 14) { ready_Text = "卵が調理されました!";
                        }
                        Log.d(null, "ready_Text is sent - ");
                        Log.d(null, ready_Text);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
        /**
         * Built as the service is constructed, so its handler uses the main thread's looper.
         */
        final Messenger mMessenger = new Messenger(new IncomingHandler());

}
