/*
 * Runs a foreground service whose only job is the ongoing on/off notification; tapping it sends
 * Deep the same toggle broadcast as the widget. Update starts or refreshes the service, and both
 * onCreate and onStartCommand recreate the channel and rebuild the notification from the current
 * App.State. On Android O and later startMyOwnForeground builds the notification with
 * NotificationCompat, and on older versions the builder kept in notice is shown. Notification id 1
 * is shared by startForeground and onDestroy.
 */
package calbero.beep.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class Back extends Service {
    /**
     * Sending this action makes onStartCommand stop the service after it has refreshed the
     * notification.
     */
    public static final String STOP_FOREGROUND_ACTION = "dv.beep.STOP_FOREGROUND_ACTION";
    public static final boolean ACTION_START_FOREGROUND_SERVICE = true;
    /**
     * Non-null only while a notification was built, which is how onDestroy knows to cancel id 1.
     */
    private Notification.Builder notice;
    /**
     * Pending-intent flags set in onCreate; FLAG_IMMUTABLE is added only from Android S.
     */
    int flags;

    public static void Update(){
        Intent startIntent = new Intent(App.This, Back.class);
        // String.valueOf(true) gives "true", which never equals STOP_FOREGROUND_ACTION, so this
        // intent only refreshes the notification.
        startIntent.setAction(String.valueOf(ACTION_START_FOREGROUND_SERVICE));
        try {
            // From Android O a service started this way must call startForeground within a short
            // time, which onCreate and onStartCommand do through startMyOwnForeground. The catch
            // swallows a refused start, such as one attempted from the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                App.This.startForegroundService(startIntent);
            } else {
                App.This.startService(startIntent);
            }
        } catch (Throwable ignored){}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else because App.Notice and App.State read preferences through
        // This.
        App.This = getApplicationContext();

        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // taps never use a stale one; Android S and later reject pending intents without a
        // mutability flag.
        flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        NotificationManager notificationManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel;

            // Creating a channel whose id already exists keeps the existing channel and its user
            // settings, so repeating this on every start does not reset them.
            channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id), //String id
                    getString(R.string.default_notification_channel_name), //String name
                    importance //int importance
            );

            // Hidden on the lock screen, silent, no vibration and no badge, because the
            // notification only shows state.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // On Android O and later App.Notice always returns true, so the stop branch below is
        // reached only on older versions when the user has turned the notification off.
        if (App.Notice()) {

            notice = new Notification.Builder(App.This);

            // A tap broadcasts ACTION_WIDGET_RECEIVER to Deep, which flips App.State and calls
            // Update, so the icon and text are redrawn. hashCode() serves as the request code.
            notice.setContentIntent(PendingIntent.getBroadcast(
                            App.This,
                            hashCode(),
                            new Intent(App.This, Deep.class)
                                    .setAction(Deep.ACTION_WIDGET_RECEIVER),
                            flags
                    )
            )
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(App.State() ? R.string.butt_on
                            : R.string.butt_off))
                    .setSmallIcon(App.State() ? R.drawable.ic_on
                            : R.drawable.ic_off)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);


            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the notice builder is not shown; startMyOwnForeground builds
                    // its own notification.
                    startMyOwnForeground();
                } else {
                    startForeground(1, notice.build());
                }
            } catch (Throwable ignored) {
            }

        } else {
            // Ends the service when the notification is switched off, so nothing stays in the
            // foreground.
            stopSelf();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set again because onStartCommand also runs for each later Update call, after the service
        // already exists.
        App.This = getApplicationContext();

        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id), //String id
                    getString(R.string.default_notification_channel_name), //String name
                    importance //int importance
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        if (App.Notice()) {

            notice = new Notification.Builder(App.This);

            // Both flags are always passed here, unlike the version checks used in onCreate and
            // startMyOwnForeground.
            notice.setContentIntent(PendingIntent.getBroadcast(
                            App.This,
                            hashCode(),
                            new Intent(App.This, Deep.class)
                                    .setAction(Deep.ACTION_WIDGET_RECEIVER),
                            (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT)
                    )
            )
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(App.State() ? R.string.butt_on
                            : R.string.butt_off))
                    .setSmallIcon(App.State() ? R.drawable.ic_on
                            : R.drawable.ic_off)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setSound(null)
                    .setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notice.setChannelId(App.This.getString(R.string.default_notification_channel_name));
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startMyOwnForeground();
                } else {
                    startForeground(1, notice.build());
                }
            } catch (Throwable ignored) {
            }

        } else {
            stopSelf();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }

        // The stop request is handled after the notification has been refreshed, so the service
        // first re-enters the foreground and then stops.
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equals(STOP_FOREGROUND_ACTION)){
            Log.i("tag", "Received Stop Foreground Intent");
            stopSelf();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelfResult(startId);
        }

        // The base Service returns START_STICKY, so the system restarts the service after killing
        // it, which reruns onCreate and onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Cancels notification id 1 only when a builder was made, that is, when the notification
        // setting was on.
        if (notice != null) {
            NotificationManager mNotifyMgr;
            mNotifyMgr = (NotificationManager) App.This
                    .getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(1);
        }

        notice = null;

        super.onDestroy();
    }

    private void startMyOwnForeground(){

        App.This = getApplicationContext();

        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        int flags;
        // FLAG_IMMUTABLE exists from API 23, so it is added from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id), //String id
                    getString(R.string.default_notification_channel_name), //String name
                    importance //int importance
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder uses the channel id created just above.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.This, getString(R.string.default_notification_channel_id));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks Android S and later to show the notification at once instead of delaying
            // foreground-service notifications.
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // Here the state goes in the title and the channel name fills the expanded text; the tap
        // action is the same toggle broadcast as in onCreate.
        notificationBuilder.setContentIntent(PendingIntent.getBroadcast(
                                App.This,
                                hashCode(),
                                new Intent(App.This, Deep.class)
                                        .setAction(Deep.ACTION_WIDGET_RECEIVER),
                                flags
                        )
                )
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                getResources(),
                                R.drawable.icon
                        )
                )
                .setSmallIcon(App.State() ? R.drawable.ic_on
                                : R.drawable.ic_off)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.default_notification_channel_name)))
                .setContentTitle(getString(App.State() ? R.string.butt_on
                        : R.string.butt_off))
                .setPriority(importance)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSound(null);

        Notification notification = notificationBuilder.build();

        try {
            // A failed startForeground is swallowed, so the service keeps running without a
            // foreground notification.
            startForeground(1, notification);
        } catch (Throwable ignored){}
    }

}
