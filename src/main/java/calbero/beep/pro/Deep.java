/*
 * Acts as both the home-screen widget provider and the app's broadcast receiver. onReceive takes a
 * 30-second wake lock, handles boot and the on/off toggle (each ending in a widget redraw), plays
 * and reschedules an alarm delivered in the SAVE extra, and carries out enable, disable, remove,
 * play and tell-me commands for alarms looked up by the name extra. onUpdate draws one RemoteViews
 * showing the current App.State and applies it to every widget instance. State changes are
 * announced with a broadcast whose action is App.DIMON.
 */
package calbero.beep.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;
import calbero.beep.pro.data.Play;

import java.util.ArrayList;

public class Deep extends AppWidgetProvider {

    /**
     * Every action that starts with this prefix, including ACTION_PLAY and ACTION_TELLME, goes
     * through the alarm-command branch of onReceive; the two com.dv.beep actions do not.
     */
    private final static String ACTION_BEEP = "dvbeep.";
    private final static String ACTION_NAME = "name";

    public static final String ACTION_ENABLE = ACTION_BEEP
            + "ACTION_ENABLE";
    public static final String ACTION_DISABLE = ACTION_BEEP
            + "ACTION_DISABLE";
    public static final String ACTION_REMOVE = ACTION_BEEP
            + "ACTION_REMOVE";
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * Sent by both the widget icon and the service notification; each receipt flips App.State.
     */
    public static final String ACTION_WIDGET_RECEIVER = "com.dv.beep.ACTION_WIDGET_RECEIVER";
    public static final String ACTION_WIDGET_UPDATE = "com.dv.beep.ACTION_WIDGET_UPDATE";
    public static final String ACTION_PLAY = "dvbeep.ACTION_PLAY";
    public static final String ACTION_TELLME = "dvbeep.ACTION_TELLME";

    /**
     * Sends an explicit broadcast to this receiver, which redraws every widget through onUpdate.
     */
    public static void Update(){

        App.This.sendBroadcast(new Intent(App.This, Deep.class)
                .setAction(ACTION_WIDGET_UPDATE));

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Set first because every App helper used below reads This.
        App.This = context;

        String action = intent.getAction();
        if (action == null)
            return;

        // Held until the last line of onReceive so the device stays awake while alarms are loaded
        // and playback starts; the 30-second timeout caps it.
        PowerManager.WakeLock wl = App.WakeLock(intent.toString());

        // After a reboot, a switched-off app ends its own process at once; otherwise it restarts
        // the service, reloads and reschedules alarms, then falls through to redraw the widget.
        if (action.compareTo(ACTION_BOOT_COMPLETED) == 0) {

            if (!App.State()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {

                Back.Update();
                Alarmd.Load();

                Alarms.Repeat();
                action = ACTION_WIDGET_UPDATE;
            }
        } else if (action.compareTo(ACTION_WIDGET_RECEIVER) == 0) {

            // The state flips first, so the service notification, scheduling and widget redraw all
            // see the new value; the DIMON broadcast tells other listeners about the change.
            App.State(!App.State());
            Back.Update();
            Alarmd.Load();
            Alarms.Repeat();
            App.This.sendBroadcast(new Intent(App.DIMON));
            action = ACTION_WIDGET_UPDATE;
        }

        // Boot and toggle have rewritten action to this value, so the redraw runs for them as
        // well; a failure, such as widget support being absent, is swallowed.
        if (action.compareTo(ACTION_WIDGET_UPDATE) == 0) {
            try {
                ComponentName thisWidget = new ComponentName(context,
                        Deep.class);
                AppWidgetManager manager = AppWidgetManager
                        .getInstance(context);
                int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
                this.onUpdate(context, manager, appWidgetIds);

            } catch (Throwable ignored) {

            }
        }

        // A non-empty SAVE extra carries a saved alarm; an alarm that is off or arrives while the
        // app is switched off stays silent but is still rescheduled below.
        String note = intent.getStringExtra(App.SAVE);
        // обработка пришедшего уведа
        if (note != null && note.length() != 0) {
            Alarm alarm = new Alarm().load(note);

            // проигрываем оповестку для алармв
            if (alarm.enabled)
                if (App.State()) {
                    // Alarms with the alarm flag play with the ALARM type, all others with ALL.
                    new Play(alarm,
                            alarm.alarm ? App.ALARM
                                    : App.ALL).start();
                    // Holds the receiver, and with it the wake lock, for half a second after the
                    // playback thread starts.
                    App.Sleep(500);
                }
            // запускаеи вновь будильнг для повторяйки
            // A snoozed copy (Note adds 10000 to its id) rings once and is not scheduled again.
            if (alarm.id < 10000) Loop.Repeat(alarm);
        }

        // Alarmd.Load runs before any of these commands so they work on loaded data.
        if (action.startsWith(ACTION_BEEP)) {

            Alarmd.Load();

            if (action.compareTo(ACTION_TELLME) == 0) {
                // проиграть детали ближайшего будильника
                Alarm alarm = Alarms
                        .First();
                // With no upcoming alarm a blank Alarm is spoken. Otherwise a copy is made through
                // save and load, so setting the ignore flags does not change the stored alarm.
                if (alarm == null)
                    alarm = new Alarm();
                else{
                    alarm = new Alarm().load(alarm.save());
                    alarm.ignoreSilent = true;
                    alarm.ignoreMedia = true;
                }
                if (App.TellCheck())
                    new Play(alarm, App.VOICE).start();

            } else {

                // A missing name becomes an empty string before the alarms are looked up.
                String name = intent.getStringExtra(ACTION_NAME);
                if (name == null)
                    name = "";
                // собираем весь будильник по удалению времени
                ArrayList<Alarm> alarms = Alarms.Index(name);
                // включить выбранный по времени
                if (action.compareTo(ACTION_ENABLE) == 0) {
                    Alarms.Enable(alarms);

                    Alarmd.Update(alarms);

                    // если включен - то выключить
                } else if (action.compareTo(ACTION_DISABLE) == 0) {
                    Alarms.Disable(alarms);

                    Alarmd.Update(alarms);

                    // удалить выбранный по времени
                } else if (action.compareTo(ACTION_REMOVE) == 0) {
                    // Alarms are disabled before being removed, and then Alarmd.Remove is called
                    // with the same list.
                    Alarms.Disable(alarms);
                    Alarms.Remove(alarms);

                    Alarmd.Remove(alarms);

                } else if (action.compareTo(ACTION_PLAY) == 0) {
                    if (alarms.size() > 0) {
                        new Play(alarms.get(0), App.ALL).start();
                        App.Sleep(500);
                    }

                }

                // Sent after every command except tell-me, so other listeners refresh their alarm
                // view.
                App.This.sendBroadcast(new Intent(App.DIMON));
            }
        }

        // Releases the lock taken at the start; a null lock from a failed acquire is ignored.
        App.WakeLock(wl);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager,
                         int[] appWidgetIds) {
        super.onUpdate(context, manager, appWidgetIds);
        App.This = context;

        // With no widget instances left, onDisabled is called and nothing is drawn.
        if (appWidgetIds.length == 0) {
            this.onDisabled(context);
            return;
        }

        PendingIntent click;
        RemoteViews updateViews = new RemoteViews(App.This.getPackageName(),
                R.layout.widget);


        // FLAG_IMMUTABLE is available from Android M; the tap on the icon sends the same toggle
        // broadcast as the service notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            click = PendingIntent
                    .getBroadcast(App.This, hashCode(), new Intent(
                                    App.This, Deep.class)
                                    .setAction(ACTION_WIDGET_RECEIVER),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else{
            click = PendingIntent
                    .getBroadcast(App.This, hashCode(), new Intent(
                                    App.This, Deep.class)
                                    .setAction(ACTION_WIDGET_RECEIVER),
                            PendingIntent.FLAG_CANCEL_CURRENT);
        }

        updateViews.setOnClickPendingIntent(R.id.widg_icon, click);

        // Text and content descriptions both follow App.State, so screen readers announce the same
        // on or off state that is shown.
        updateViews.setTextViewText(R.id.widg_text,
                App.String(App.State() ? R.string.butt_on
                        : R.string.butt_off));
        updateViews.setContentDescription(R.id.widg_text, App.String(App.State() ? R.string.butt_on
                : R.string.butt_off));

        updateViews.setContentDescription(R.id.widg_icon, App.String(!App.State() ? R.string.butt_off
                : R.string.butt_on));

        // The same RemoteViews is applied to every widget instance, so they all show the same
        // state.
        for (int appWidgetId : appWidgetIds) {
            manager.updateAppWidget(appWidgetId, updateViews);
        }
    }

}
