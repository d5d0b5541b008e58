/*
 * Works out when an alarm or a run of beeps should next fire and hands that time to the system
 * alarm service. Repeat builds a broadcast for the alarm and calls Next, which walks forward from
 * the start time checking weekday flags and the time window, up to an eight-day horizon. Repeat
 * stores the result as HH:mm in default preferences and schedules it. When the alarm is off or
 * App.State() is false, the payload is empty and the scheduled entry is cancelled.
 */
package calbero.beep.pro.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import calbero.beep.pro.App;
import calbero.beep.pro.Deep;
import calbero.beep.pro.Note;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Loop {


    //ПЕРЕСЧЕТ СЛЕДУЮЩЕГО БУДИЛЬНИКА (ИЛИ БИПОВ) ДЛЯ УСТАНОВКИ В СИСТЕМЕ
    private static Calendar Next(Alarm alarm) {
    
        // Returns the first matching slot strictly later than now. If the alarm is off or
        // App.State() is false, it returns the current time with milliseconds cleared. If no slot
        // comes before the horizon, it returns the first step past it, so the result is never
        // null.
        Calendar clock = Calendar.getInstance();
        clock.set(Calendar.MILLISECOND, 0);
        long end_limit = 0;
        // Reference point for the past: now with milliseconds cleared but seconds kept, so a slot
        // at the current minute's :00 already counts as past once that minute has begun.
        long check = clock.getTimeInMillis();
        int daysDeltaMax = 8; //максимальное ограничение по дате
        int mins_hours_start = (alarm.startHour * 60) + alarm.startMin;
        int mins_hours_end = (alarm.stopHour * 60) + alarm.stopMin;
        int mins = mins_hours_start;

        if(alarm.enabled && App.State()) {
            //точка отсечки - дата через 8 дней во время окончания
            clock.set(Calendar.SECOND, 0);
            clock.set(Calendar.HOUR_OF_DAY, alarm.stopHour);
            clock.set(Calendar.MINUTE, alarm.stopMin);
            // Horizon is eight days ahead at the stop time: called on a Monday with stop 06:00,
            // the search ends the following Tuesday at 06:00.
            clock.add(Calendar.DAY_OF_YEAR, daysDeltaMax);
            end_limit = clock.getTimeInMillis();
            //передвижение по времени
            clock = Calendar.getInstance();
            clock.set(Calendar.MILLISECOND, 0);
            clock.set(Calendar.SECOND, 0);
            clock.set(Calendar.HOUR_OF_DAY, alarm.startHour);
            clock.set(Calendar.MINUTE, alarm.startMin);
            // From here mins tracks the clock's minute within the hour rather than minutes of the
            // day, so the loop can see it cross into a new hour.
            mins = alarm.startMin;
            //если старт раньше модификации с суток (если не будильник)
            if(!alarm.alarm && mins_hours_start >= mins_hours_end) {
                clock.add(Calendar.DAY_OF_YEAR, -1);
            }

            // Each pass moves one minute when nothing matches, or one interval when a match is
            // already past; a match later than now returns at once.
            while (clock.getTimeInMillis() <= end_limit) {
                    
                int calendar_day = clock.get(Calendar.DAY_OF_WEEK);
                boolean day_cond = false;
                boolean time_cond = false;
                                
                //проверка по времени
                if(alarm.alarm){
                    time_cond = (clock.get(Calendar.HOUR_OF_DAY) == alarm.startHour) && (clock.get(Calendar.MINUTE) == alarm.startMin);
                } else {
                    // In beep mode any minute that App.Range accepts against the start and stop
                    // bounds qualifies; alarm mode needs exactly the start hour and minute.
                    time_cond = App.Range(clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), alarm.startHour, alarm.startMin, alarm.stopHour, alarm.stopMin);
                }
                //проверка на день
                day_cond = (calendar_day == Calendar.MONDAY && alarm.dayMon) || (calendar_day == Calendar.TUESDAY && alarm.dayTue)
                            || (calendar_day == Calendar.WEDNESDAY && alarm.dayWed) || (calendar_day == Calendar.THURSDAY && alarm.dayThu)
                            || (calendar_day == Calendar.FRIDAY && alarm.dayFri) || (calendar_day == Calendar.SATURDAY && alarm.daySat)
                            || (calendar_day == Calendar.SUNDAY && alarm.daySun);
                //ЕСЛИ ОБА УСЛОВИЯ ИСТИНА
                //проверка не в прошлом?
                if(time_cond && day_cond) {
                    if(check < clock.getTimeInMillis()) {
                        //НАШЛИ БЛИЖАЙШЕЕ, ВЫХОДИМ
                        clock.set(Calendar.SECOND, alarm.alarm ? 2 : 1); //буль на всплывающий чтоб запустил окно
                        return clock;
                    } else {
                        // A past match jumps by the interval so beeps stay on a grid aligned to
                        // the start: start 08:00 with interval 25 gives 08:00, 08:25, 08:50.
                        clock.add(Calendar.MINUTE, alarm.interval);
                        mins = mins + alarm.interval;
                    }
                } else {
                    clock.add(Calendar.MINUTE, 1); //плюс 1 мин на начальном времени для бипов
                    mins = mins + 1;
                }
                // Hour roll-over, continuing the example: 08:50 plus 25 gives mins 75, wrapped to
                // 15 at 09:15. With begin set, the clock snaps back to 09:00 so the grid restarts
                // at the top of each hour.
                if(mins > 59) {
                    mins = mins - 60;
                    if(alarm.begin) {
                        //начало нового часа - сначала с 00 минут
                        if(mins != 0) {
                            clock.set(Calendar.MINUTE, 0);
                            mins = 0;
                        }
                    }
                }
            }
        }
        return clock;
    }


    //УСТАНОВКА СЛЕДУЮЩЕГО БУДИЛЬНИКА (ИЛИ БИПОВ) ДЛЯ УСТАНОВКИ В СИСТЕМЕ
    synchronized public static void Repeat(Alarm alarm) {
        
        // Synchronized on the class, so concurrent calls don't interleave the preference write and
        // the scheduling. Any exception is swallowed silently.
        try {
            // The id-based action and request code give each alarm its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            Intent loop_start = new Intent(App.This, Deep.class).setAction("ID_" + alarm.id);
            String save = ""; //заблокировано, или сброс всех будильников

            if(alarm.enabled && App.State()) {
                // The serialized alarm travels in the SAVE extra; it stays empty when the alarm is
                // off or App.State() is false.
                save = alarm.save();
            }
            loop_start.putExtra(App.SAVE, save);
            PendingIntent operation = PendingIntent.getBroadcast(App.This, (int) alarm.id, loop_start,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            AlarmManager alarmManager = (AlarmManager) App.This.getSystemService(Context.ALARM_SERVICE);
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(App.This).edit();
            
            // Stores the next time as HH:mm under next_ plus the id. For a disabled alarm this is
            // the current time.
            ed.putString("next_" + alarm.id, new SimpleDateFormat("HH:mm").format(Next(alarm).getTime())).apply();


            // ОБРАБОТКА для версий ОС
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(App.This, Note.class).setAction("none");
                // The request code is offset by 1000000 from the broadcast's id-based code,
                // keeping the two intents apart.
                PendingIntent clickIntent = PendingIntent.getActivity(App.This, (int) alarm.id + 1000000, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                long triggerTime = Next(alarm).getTimeInMillis();

                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(triggerTime, clickIntent);
                // setAlarmClock takes the firing time plus an intent that opens Note when the user
                // taps the system's alarm indicator.
                alarmManager.setAlarmClock(ac, operation);


            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, Next(alarm).getTimeInMillis(), operation);
            }
            
            // and clear previous
            if(!alarm.enabled || !App.State()) {
                alarmManager.cancel(operation); //системный бипер
            }

        } catch (Throwable ex) {}
    }


    //END CLASS
}
