/*
 * Lets the Unity side start, stop and query the timer service. Static methods start MyService in
 * the foreground and bind to it through one shared ServiceConnection. Once onServiceConnected has
 * supplied mService, the instance methods send numbered Messenger requests. The service's replies
 * reach IncomingHandler on the main looper, which stores them in static caches that the Update_
 * getters return. Replies come back later, so a Get_ call refreshes a cache and a later Update_
 * call reads it. receiveUnityActivity must run first, because every path uses the stored activity.
 */
package com.zallavia.alert_project;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

public class Bridge {
    /**
     * Set true as soon as binding is requested, before the connection exists, so the senders also
     * check mService for null.
     */
    static boolean mIsBound;

    static Activity unityActivity;
    AlertDialog.Builder builder;

    // Messenger для отправки сообщений в сервис
    static Messenger mService;
    /**
     * Cached reply text. "Br_unknown" stays until the first status reply arrives, or until
     * Update_ServiceStatus sees that there is no binding.
     */
    private static String service_Status = "Br_unknown";
    private static String service_Seconds = "";
    private static int service_Seconds_Initial;

    // Настройка точного планирования из metadata (-1 — ещё не прочитана)
    private int mExactSchedulingSetting = -1;

    // Флаги статусов разрешений приложения
    private static final int PERMISSION_STATUS_ALLOWED = 1;
    private static final int PERMISSION_STATUS_DENIED = 2;
    private static final int PERMISSION_STATUS_NOTIFICATIONS_BLOCKED_FOR_APP = 5;

    private int seconds;
    private PowerManager.WakeLock wakeLock;

    // Коннектор к сервису
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is the first moment at which requests can reach the service.
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection is lost while the binding is still held. mIsBound stays
            // true, so senders skip sending until the system reconnects, and Update_ServiceStatus
            // keeps returning the last cached status.
            mService = null;
        }
    };

        // Обработчик полученных сообщений от сервиса
    final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    /**
     * Static, so it keeps no reference to a Bridge. It writes only the static caches, so replies
     * asked for by any Bridge instance land in the same fields. Its codes must match those that
     * MyService sends back.
     */
    private static class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Получаем статус сервиса
                case MyService.RECEIVE_STATUS:
                    service_Status = msg.getData().getString("stringValue");
                    break;

                // Получаем время, оставшееся до pop-up
                case MyService.RECEIVE_SECONDS:
                    service_Seconds = msg.getData().getString("stringValue");
                    break;

                // Получаем из сервиса исходное время таймера
                case MyService.RECEIVE_INITIAL_SECONDS_FROM_SERVICE:
                    service_Seconds_Initial = msg.getData().getInt("intValue");
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    // Функция для связи Метода Bridge c методом IncomingHandler *****************
    // Отдаем статус сервиса
    public static String Update_ServiceStatus() {
        // With no binding nothing can refresh the cache, so an unbound bridge reports "dead"
        // whatever the last reply said.
        if (!mIsBound) {
            service_Status = "dead";
        }
        return service_Status;
    }

    // Отдаем оставшееся до pop-up время
    public static String Update_Seconds () {
        return service_Seconds;
    }

    public static int Update_Initial_Seconds_In_Service () {
        return service_Seconds_Initial;
    }

    // Отправляем Intent  сервису начать работу *****************
    public static void StartForegroundService() {

        // Отправляем в Java Intent на старт Java сервиса
        Intent sv = new Intent(unityActivity, MyService.class);
        // The intent carries no extras, so the service takes its first-start branch: it creates
        // the channel, posts the notification and schedules the alarm. startForegroundService
        // exists only from API 26.
        unityActivity.startForegroundService(sv);

        // Привязываемся к сервису, если связь ещё не установлена
        if(!mIsBound || mService==null) {
            bindService();
        }
    }
    //функция для посылки сообщений в сервис *****************
    public void Get_Seconds () {
        // replyTo lets the service answer. The answer comes later as RECEIVE_SECONDS, so
        // Update_Seconds has to be called after it to read the value. While the connection is
        // pending, nothing is sent.
        if (mIsBound && mService != null) {
            Message msg = Message.obtain(null, MyService.GET_SECONDS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    public void Get_Service_Status () {
        if (mIsBound && mService != null) {
            Message msg = Message.obtain(null, MyService.GET_SERVICE_STATUS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Asks for the service's stored timer length; the reply lands in service_Seconds_Initial.
     */
    public void Get_Initial_Seconds_From_Service () {
        if (mIsBound && mService != null) {
            Message msg = Message.obtain(null, MyService.GET_INITIAL_SECONDS_FROM_SERVICE, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    public static void StopServiceAndRemoveFromForeground () {
        // With no binding, or before the connection is made, nothing is sent, and the caches are
        // left as they are.
        if (!mIsBound || mService == null) return;
        // No replyTo is set, because the service does not answer STOP_SERVICE.
        Message msg = Message.obtain(null, MyService.STOP_SERVICE, 0, 0);
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Unbinding sets "unbound" and "", which the next two lines overwrite. After a stop,
        // Update_ServiceStatus returns "dead" and Update_Seconds returns a single space.
        unbindService();
        service_Status = "dead";
        service_Seconds = " ";
    };

    /**
     * The service uses the index to pick the finished-timer text. It knows indices 0 to 14; any
     * other index leaves the text unchanged.
     */
    public void Set_Language (int index_Language) {
        if (mIsBound && mService != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", index_Language);

            Message msg = Message.obtain(null, MyService.SET_LANGUAGE, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The service keeps this in its static seconds field, which is read only when the alarm is
     * scheduled at a first start. An alarm that is already set is not moved.
     */
    public void Set_Initial_Seconds (int seconds) {
        if (mIsBound && mService != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", seconds);

            Message msg = Message.obtain(null, MyService.SET_INITIAL_SECONDS, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    // Работа с Activity и Service *****************
    public static void receiveUnityActivity(Activity activity) {
        unityActivity = activity;
    }

    public static void bindService() {
        if (!mIsBound) {
            // BIND_AUTO_CREATE creates the service if it is not running. The flag is set before
            // the connection callback, so a second call does not bind twice.
            unityActivity.bindService(new Intent(unityActivity, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
            Log.d(null, "The service is bound");
        }
    }

    public static void unbindService() {  // Отключаем связь приложения с сервисом
        if (mIsBound) {
            //Отсоединяем клиента и отписываемся  от сообщений сервиса
            unityActivity.unbindService(mConnection);
            mIsBound = false;
            service_Status = "unbound";
            service_Seconds = "";
            Log.d(null, "The service is unbound");
        }
    }

    /**
     * Returns 1 (allowed), 2 (denied) or 5 (blocked for the app). The POST_NOTIFICATIONS check
     * runs only from API 33, and a denial there takes precedence. For example, API 33 without the
     * permission gives 2 even if notifications are switched on; with the permission granted but
     * notifications off for the app, the result is 5.
     */
    public int areNotificationsEnabled()
    {
        int state = PERMISSION_STATUS_ALLOWED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) //API 33
        {
            //если разрешение не дано
            if(unityActivity.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                state = PERMISSION_STATUS_DENIED;
            }
        }

        NotificationManager manager = getNotificationManager();
        boolean notificationsEnabled = manager.areNotificationsEnabled();
        if(state == PERMISSION_STATUS_DENIED) {
            return state;
        } else if(notificationsEnabled == false) {
            return PERMISSION_STATUS_NOTIFICATIONS_BLOCKED_FOR_APP;
        } else {
            return state;
        }
    }
    public NotificationManager getNotificationManager() {
        return (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotificationSettings(String channelId) {
        Intent intent;

        // Channel and app notification screens exist only from API 26, so older systems open the
        // app details screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", unityActivity.getPackageName(), null));
        } else {
            // A null or empty id opens the app-wide notification screen instead of a single
            // channel's screen.
            if (channelId != null && channelId.length() > 0) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, unityActivity.getPackageName());
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        unityActivity.startActivity(intent);
    }

    private boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        // Below API 23 the result is reported as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Read once and kept. If the metadata bundle is null the field stays -1, and the next call
        // tries again. A missing key gives the default 1, which counts as enabled.
        if (mExactSchedulingSetting < 0) {
            // Setting wasn't determined yet.
            Bundle appMetaData = getAppMetadata();
            if (appMetaData != null) {
                mExactSchedulingSetting =
                        appMetaData.getInt("com.zallavia.alert_project.exact_scheduling", 1);
            }
        }

        // 0 — точное планирование отключено в metadata
        if (mExactSchedulingSetting == 0) {
            return false;
        }

        // Before API 31 exact alarms need no user grant, so an enabled setting is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        return alarmManager.canScheduleExactAlarms();
    }

    public boolean canScheduleExactAlarms() {
        AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
        return canScheduleExactAlarms(alarmManager);
    }

    private Bundle getAppMetadata() {
        try {
            PackageManager pm = unityActivity.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(
                    unityActivity.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the application declares no meta-data. canScheduleExactAlarms
            // treats that the same as a failed lookup.
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }
}
