/*
 * Shows the alarm prompt with dismiss and snooze buttons, and posts or cancels the matching
 * status-bar notifications. onCreate reads the shared alarm state in Play.Active. It computes the
 * snooze time as the alarm's start time plus alarmRestart minutes, then decides whether to appear
 * at all. Snooze reschedules the alarm via Loop.Repeat under its id plus 10000. It also posts a
 * notification whose tap broadcasts the saved alarm to Deep. The screen closes on a button, after
 * 320 s via a Handler, or when a polling thread sees Play.Active.Passed or hits its limit. Closing
 * a shown prompt sets Passed.
 */
package calbero.beep.pro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import calbero.beep.pro.data.Loop;
import calbero.beep.pro.data.Play;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Note extends AppCompatActivity {

    private Handler mHandler;
    private boolean mVisible;

    /**
     * Can be called from any thread because the work is posted to the main looper. It posts a
     * notification titled with the active alarm's name and the current time. Its Dismiss action
     * broadcasts to CancelNotification with the same id.
     */
    public static void notify(final Context context, final int id) {
        final Handler handle = new Handler(Looper.getMainLooper());
        handle.post(() -> {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat();
            String pattern = sdf.toLocalizedPattern();
            String format = "HH:mm";
            // Follows the locale's default pattern. E.g. "M/d/yy h:mm a" contains 'h', giving
            // "h:mm a" and "7:05 AM"; otherwise 24-hour "HH:mm".
            if (pattern.contains("h")) {
                format = "h:mm a";
            }
            sdf = new SimpleDateFormat(format);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            @SuppressLint("InvalidWakeLockTag") final PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    context.getString(R.string.alarm_notification_channel_id));
            // The 30 s timeout releases the lock even if building the notification throws before
            // release.
            wl.acquire(30000);

            int importance = 0;
            // On O and later this is always IMPORTANCE_HIGH, because those releases are also N or
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) importance = NotificationManager.IMPORTANCE_HIGH;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(
                        context.getString(R.string.alarm_notification_channel_id), context.getString(R.string.app_name),
                        importance);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The channel is silent and does not vibrate. Re-creating an existing channel id
                // leaves the user's settings for it untouched.
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, CancelNotification.class);
            Bundle extras = new Bundle();
            extras.putInt("notification_id", id);
            intent.putExtras(extras);
            PendingIntent pendingIntent;
            // The request code is the id, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when an id repeats. FLAG_IMMUTABLE exists
            // from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_close, context.getString(R.string.alarm_dismiss), pendingIntent).build();
            Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.alarm_notification_channel_id))
                    .setContentTitle(Play.Active.Alarm.name)
                    .setContentText(sdf.format(calendar.getTime()))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .setSmallIcon(R.drawable.ic_alarm)
                    .setOnlyAlertOnce(true)
                    .addAction(action)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(id, notification);
            wl.release();
        });
    }

    /**
     * Cancels notification id on the main thread; safe to call from any thread.
     */
    public static void notifyCancel(Context context, int id) {
        final Handler handle = new Handler(Looper.getMainLooper());
        handle.post(() -> {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.This = getApplicationContext();
        // calendar becomes today at the alarm's start time plus alarmRestart minutes, the moment a
        // snooze will fire. E.g. 7:50 plus 15 gives 8:05, and add rolls over the hour or day. Each
        // read has its own try, so an absent active alarm keeps the 8:00 default.
        Calendar calendar = Calendar.getInstance();
        int shour = 8;
        int smin = 0;
        try {
            shour = Play.Active.Alarm.startHour;
        } catch (Throwable th) {
        } try {
            smin = Play.Active.Alarm.startMin;
        } catch (Throwable th) {
        } try {
            calendar.set(Calendar.HOUR_OF_DAY, shour);
        } catch (Throwable th) {
        } try {
            calendar.set(Calendar.MINUTE, smin);
        } catch (Throwable th) {
        } try {
            calendar.add(Calendar.MINUTE, Play.Active.Alarm.alarmRestart);
        } catch (Throwable th) {
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat();
        String pattern = sdf1.toLocalizedPattern();
        String format = "HH:mm";
        if (pattern.contains("h")) {
            format = "h:mm a";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        NotificationManager notificationManager = (NotificationManager) App.This
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Back.Update();
        Log.i("---", "Alarm Note");
        Intent intent = getIntent();
        if (intent != null) {
            try {
                String action = intent.getAction();
                // An intent with action "none" closes the screen without showing anything.
                if (action != null && action.equals("none")) {
                    finish();
                    return;
                }
            } catch (Throwable th) {
            }
        }
        // Shown when something is playing and either it is not a snooze or the alarm allows
        // dismiss or snooze. E.g. Snooze true with both flags false hides it. mVisible also gates
        // what onDestroy and onResume do.
        mVisible = Play.Active != null && (!Play.Active.Snooze || Play.Active.Alarm.alarmDismiss || Play.Active.Alarm.alarmSnooze);
        if (!mVisible) {
            finish();
            return;
        }
        setTheme((App.Theme() ? R.style.ThemeDialogDark : R.style.ThemeDialogLight));
        setContentView(R.layout.activity_note);
        getWindow().setBackgroundDrawableResource(App.Theme() ? R.drawable.dialog_dark
                : R.drawable.abc_popup_background_mtrl_mult);
        // Lets the prompt appear over the lock screen, wake the display and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The pending notification for this alarm is removed because the prompt now stands in
            // for it.
            notificationManager.cancel((int) Play.Active.Alarm.id);
        } catch (Throwable e) {
        }
        TextView tv = findViewById(R.id.note_title);
        Button butOk = findViewById(R.id.note_dismiss);
        Button butNot = findViewById(R.id.note_snooze);
        tv.setTextColor(getResources().getColor(
                App.Theme() ? R.color.dark_text_regular
                        : R.color.light_text_regular));
        butNot.setTextColor(getResources().getColor(
                App.Theme() ? R.color.material_deep_teal_200
                        : R.color.material_deep_teal_500));
        try {
            // An empty name falls back to alarm_alarm during a snooze and to butt_check otherwise.
            tv.setText(Play.Active.Alarm.name.length()!=0 ? Play.Active.Alarm.name
                    : App.String(Play.Active.Snooze ? R.string.alarm_alarm : R.string.butt_check));
        } catch (Throwable e) {
        }
        // Dismiss is hidden only for a snooze without alarmDismiss. Snooze is shown only for a
        // snooze with alarmSnooze.
        butOk.setVisibility((Play.Active.Snooze && !Play.Active.Alarm.alarmDismiss) ? Button.GONE
                : Button.VISIBLE);
        butNot.setVisibility((Play.Active.Snooze && Play.Active.Alarm.alarmSnooze) ? Button.VISIBLE
                : Button.GONE);
        butOk.setOnClickListener(v -> {
            NotificationManager notificationManager1 = (NotificationManager) App.This
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted, not only the alarm's own.
            notificationManager1.cancelAll();
            finish();
        });
        butNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new time and the id shifted by 10000 are set before Loop.Repeat and save().
                // That way both the schedule and the saved copy carry them, and the snoozed run
                // does not reuse the original id.
                Play.Active.Alarm.startHour = calendar.get(Calendar.HOUR_OF_DAY);
                Play.Active.Alarm.startMin = calendar.get(Calendar.MINUTE);
                Play.Active.Alarm.id += 10000;
                Loop.Repeat(Play.Active.Alarm);
                Intent mainIntent = new Intent(App.This, Deep.class)
                        .setPackage(getString(R.string.default_notification_channel_id))
                        .setAction("ID_" + hashCode())
                        .putExtra(App.SAVE, Play.Active.Alarm.save());
                // Cleared after save(), so the copy sent in mainIntent keeps its own enabled
                // value.
                Play.Active.Alarm.enabled = false;
                PowerManager pm = (PowerManager) App.This.getSystemService(Context.POWER_SERVICE);
                @SuppressLint("InvalidWakeLockTag") final PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        getString(R.string.alarm_notification_channel_id));
                wl.acquire(30000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    @SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(
                            getString(R.string.alarm_notification_channel_id), getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);
                    mChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(mChannel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(App.This, getString(R.string.default_notification_channel_id))
                    .setContentIntent(PendingIntent.getBroadcast(App.This, hashCode(),
                            mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(App.String(R.string.alarm_alarm) + " - " + Play.Active.Alarm.name)
                    .setContentText(sdf.format(calendar.getTime()))
                    .setSmallIcon(R.drawable.ic_alarm)
                    .setOnlyAlertOnce(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setChannelId(getString(R.string.alarm_notification_channel_id));
                    notificationManager.notify((int) Play.Active.Alarm.id, builder.build());
                } else {
                    Notification.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder = new Notification.Builder(App.This)
                            .setContentIntent(PendingIntent.getBroadcast(App.This, hashCode(),
                                    mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setContentTitle(App.String(R.string.alarm_alarm) + " - " + Play.Active.Alarm.name)
                            .setContentText(sdf.format(calendar.getTime()))
                            .setSmallIcon(R.drawable.ic_alarm)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true);
                    }
                    try {
                        notificationManager.notify((int) Play.Active.Alarm.id, builder.build());
                    } catch (Throwable th) { }
                }
                wl.release();
                finish();
            }
        });

        // Created on the main thread, so finish runs there after 320 s. onDestroy removes the
        // callback when the prompt was shown.
        mHandler = new Handler();
        mHandler.postDelayed(this::finish, 320000);

        new Thread() {
            public void run() {
                // Checks Passed every 25 ms for up to 2200 rounds, about 55 s, then finishes
                // either way.
                for (int i = 0; i < 2200; i++) {
                    if (Play.Active.Passed) break;
                    App.Sleep(25);
                }
                finish();
            }
        }.start();

        // On O and later, when App.NotifyCheck() allows it, a notification is also posted under
        // the fixed id 2003. That is the same id CancelNotification falls back to.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && App.NotifyCheck()) {
            notify(App.This, 2003);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Snooze disables the alarm and posts its notice under the new id: that one stays.
            if (Play.Active.Alarm.enabled) notifyCancel(App.This, (int) Play.Active.Alarm.id);
        } catch (Throwable th) { }
        if (mVisible) {
            // Marks the active alarm as handled, which also ends this prompt's polling loop.
            Play.Active.Passed = true;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock-screen and screen-on flags are re-applied each time a shown prompt returns to
        // the front.
        if (mVisible) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Receives the Dismiss action. It cancels the tapped notification (2003 if the extra is
     * missing), then the active alarm's own notification, then sets Passed so an open prompt's
     * polling loop closes it.
     */
    public static class CancelNotification extends BroadcastReceiver {
        private int id;
        @Override
        public void onReceive(Context context, Intent intent) {
            id = intent.getIntExtra("notification_id", 2003);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            try {
                notifyCancel(App.This, (int) Play.Active.Alarm.id);
            } catch (Throwable th) { }
            Play.Active.Passed = true;
        }
    }

}
