/*
 * Holds the settings of one alarm as public volatile fields and converts them to and from a single
 * text line of 82 values, joined by the separator in a fixed order. The constructor fills in
 * defaults, some of which depend on the app's package name and version. load overwrites the fields
 * from such a line in that same order. save first refreshes number from the object's position in
 * the Alarms list and then writes the line. compareTo orders alarms by that number, which is how a
 * loaded list gets back its saved order.
 */
package calbero.beep.pro.data;

import calbero.beep.pro.App;

public class Alarm implements Comparable<Alarm> {

    /**
     * Separator between values in the saved line. load passes it to String.split as a regular
     * expression, but it has no special characters, so it matches literally. Text fields must not
     * contain it: if one did, the split would give extra parts and every later value would be read
     * from the wrong position.
     */
    private static final String DIV = "<l>";

    /**
     * Stays -1 until a database row id is assigned. Alarmd sets it on insert and again after load,
     * and its updates and deletes find the row by this value.
     */
    public volatile long id = -1;

    public volatile String name;
    /**
     * Index of this alarm in the Alarms list, rewritten by Alarms.Number and by save; compareTo
     * sorts on it.
     */
    public volatile int number;

    public volatile boolean enabled;
    public volatile boolean alarm;
    public volatile boolean begin;

    public volatile int startHour;
    public volatile int startMin;
    public volatile int stopHour;
    public volatile int stopMin;
    public volatile int interval;

    public volatile boolean alarmDismiss;
    public volatile boolean alarmSnooze;
    public volatile int alarmRestart;
    public volatile int alarmRepeat;
    public volatile int alarmPause;

    public volatile boolean dayMon;
    public volatile boolean dayTue;
    public volatile boolean dayWed;
    public volatile boolean dayThu;
    public volatile boolean dayFri;
    public volatile boolean daySat;
    public volatile boolean daySun;

    public volatile boolean vibra;
    public volatile boolean melody;
    public volatile boolean voice;

    public volatile boolean vibraBefore;
    public volatile boolean melodyBefore;

    public volatile int vibraDuration;
    public volatile int vibraNumber;
    public volatile int vibraPause;
    public volatile boolean vibraHours;

    public volatile int melodyNumber;
    public volatile int melodyPause;
    public volatile boolean melodyHours;
    public volatile String melodyName;
    public volatile String melodyData;
    public volatile String androidName;

    public volatile String voiceName;
    public volatile String voiceData;

    public volatile boolean voiceHour;
    public volatile boolean voiceMin;
    public volatile boolean voiceAmPm;
    /**
     * sayName has no slot in the saved line, so after load it keeps the constructor value false.
     */
    public volatile boolean sayName;
    public volatile boolean voiceNow;
    public volatile boolean voiceExactly;
    public volatile boolean voiceExBefore;
    public volatile boolean voiceExAfter;
    public volatile int voicePause;

    public volatile boolean volumeSystem;
    public volatile int volumeChannel;
    public volatile int volumeLevel;
    public volatile boolean volumeRange;
    public volatile int volumeStartHour;
    public volatile int volumeStartMin;
    public volatile int volumeStopHour;
    public volatile int volumeStopMin;

    public volatile boolean ignoreSilent;
    public volatile boolean ignoreMedia;
    /**
     * Written to the line in order hour0 to hour23, each empty by default.
     */
    public volatile String hour0, hour1, hour2, hour3;
    public volatile String hour4, hour5, hour6, hour7;
    public volatile String hour8, hour9, hour10, hour11;
    public volatile String hour12, hour13, hour14, hour15;
    public volatile String hour16, hour17, hour18, hour19;
    public volatile String hour20, hour21, hour22, hour23;

    /**
     * Not part of the saved line, so both a new and a loaded alarm have false here.
     */
    public volatile boolean changed;

    /**
     * App.This must already be set, because the voice default reads its package name. By default
     * the alarm is enabled on all seven days from 8:00 to 20:00, with melody and voice on and
     * vibration off.
     */
    public Alarm() {
        name = "";
        number = 0;

        enabled = true;
        alarm = false;
        begin = true;

        startHour = 8;
        startMin = 0;
        stopHour = 20;
        stopMin = 0;
        interval = 60;

        alarmDismiss = true;
        alarmSnooze = true;
        alarmRestart = 2;
        alarmRepeat = 4;
        alarmPause = 6;

        dayMon = true;
        dayTue = true;
        dayWed = true;
        dayThu = true;
        dayFri = true;
        daySat = true;
        daySun = true;

        vibra = false;
        melody = true;
        voice = true;

        vibraBefore = true;
        melodyBefore = true;

        vibraDuration = 100;
        vibraNumber = 3;
        vibraPause = 300;
        vibraHours = false;

        melodyNumber = 1;
        melodyPause = 300;
        melodyHours = false;
        melodyName = "DV - Melody";
        melodyData = "start";
        androidName = "";

        voiceName = "";
        voiceData = App.NONE;

        voiceHour = true;
        voiceMin = true;
        voiceAmPm = false;
        sayName = false;
        voiceNow = false;
        voiceExactly = false;
        voiceExBefore = false;
        voiceExAfter = false;
        voicePause = 300;

        volumeSystem = true;
        volumeChannel = 4;
        volumeLevel = 1;
        volumeRange = false;
        volumeStartHour = 12;
        volumeStartMin = 0;
        volumeStopHour = 13;
        volumeStopMin = 0;

        ignoreSilent = false;
        ignoreMedia = true;

        hour0 = "";
        hour1 = "";
        hour2 = "";
        hour3 = "";
        hour4 = "";
        hour5 = "";
        hour6 = "";
        hour7 = "";
        hour8 = "";
        hour9 = "";
        hour10 = "";
        hour11 = "";
        hour12 = "";
        hour13 = "";
        hour14 = "";
        hour15 = "";
        hour16 = "";
        hour17 = "";
        hour18 = "";
        hour19 = "";
        hour20 = "";
        hour21 = "";
        hour22 = "";
        hour23 = "";
        changed = false;

        // Default voice language depends on the app flavour
        String pack = App.This.getPackageName();
        // Packages starting with "com.dv.beep" get English. "calbero.beep.pro" packages, or a
        // version string containing "b", get the escaped name. Anything else gets empty.
        voiceName = pack.startsWith("com.dv.beep") ? "English" :
                pack.startsWith("calbero.beep.pro") || App.Version().contains("b") ? "\u0420\u0443\u0441\u0441\u043a\u0438\u0439" : "";

        voiceAmPm = false;

        // Only this exact package name turns alarm mode on by default; any other name, even one
        // with the same prefix, leaves it false.
        if (pack.equals("calbero.beep.pro.alarm")) alarm = true;
    }

    /**
     * Reads exactly 82 values in the order save writes them, and returns this so it can be chained
     * as new Alarm().load(line). Parts after the 82nd are ignored. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and a non-number in an int slot throws
     * NumberFormatException, leaving the fields before it already overwritten.
     * Boolean.parseBoolean never throws: any text other than true, in any letter case, gives
     * false.
     */
    public synchronized Alarm load(String data) {
        // String.split drops trailing empty parts, but the last two values are always true or
        // false, so empty name, melody or hour texts in the middle keep their positions.
        String dat[] = data.split(DIV);

        int i = 0;

        // Alarmd.Load overwrites this with the row's own id right after load returns.
        this.id = Integer.parseInt(dat[i++]);
        this.name = dat[i++];
        // Alarmd.Load sorts on this stored number, which restores the list order that was saved.
        this.number = Integer.parseInt(dat[i++]);

        this.enabled = Boolean.parseBoolean(dat[i++]);
        this.alarm = Boolean.parseBoolean(dat[i++]);
        this.begin = Boolean.parseBoolean(dat[i++]);

        this.startHour = Integer.parseInt(dat[i++]);
        this.startMin = Integer.parseInt(dat[i++]);
        this.stopHour = Integer.parseInt(dat[i++]);
        this.stopMin = Integer.parseInt(dat[i++]);
        this.interval = Integer.parseInt(dat[i++]);

        this.alarmDismiss = Boolean.parseBoolean(dat[i++]);
        this.alarmSnooze = Boolean.parseBoolean(dat[i++]);
        this.alarmRestart = Integer.parseInt(dat[i++]);
        this.alarmRepeat = Integer.parseInt(dat[i++]);
        this.alarmPause = Integer.parseInt(dat[i++]);

        this.dayMon = Boolean.parseBoolean(dat[i++]);
        this.dayTue = Boolean.parseBoolean(dat[i++]);
        this.dayWed = Boolean.parseBoolean(dat[i++]);
        this.dayThu = Boolean.parseBoolean(dat[i++]);
        this.dayFri = Boolean.parseBoolean(dat[i++]);
        this.daySat = Boolean.parseBoolean(dat[i++]);
        this.daySun = Boolean.parseBoolean(dat[i++]);

        this.vibra = Boolean.parseBoolean(dat[i++]);
        this.melody = Boolean.parseBoolean(dat[i++]);
        this.voice = Boolean.parseBoolean(dat[i++]);

        this.vibraBefore = Boolean.parseBoolean(dat[i++]);
        this.melodyBefore = Boolean.parseBoolean(dat[i++]);

        this.vibraDuration = Integer.parseInt(dat[i++]);
        this.vibraNumber = Integer.parseInt(dat[i++]);
        this.vibraPause = Integer.parseInt(dat[i++]);
        this.vibraHours = Boolean.parseBoolean(dat[i++]);

        this.melodyNumber = Integer.parseInt(dat[i++]);
        this.melodyPause = Integer.parseInt(dat[i++]);
        this.melodyHours = Boolean.parseBoolean(dat[i++]);
        this.melodyName = dat[i++];
        this.melodyData = dat[i++];
        this.androidName = dat[i++];

        // Replaces the package-based default chosen by the constructor with the saved value.
        this.voiceName = dat[i++];
        this.voiceData = dat[i++];

        this.voiceHour = Boolean.parseBoolean(dat[i++]);
        this.voiceMin = Boolean.parseBoolean(dat[i++]);
        this.voiceAmPm = Boolean.parseBoolean(dat[i++]);
        // With no slot for sayName, voiceNow follows voiceAmPm directly, matching the order in
        // save.
        this.voiceNow = Boolean.parseBoolean(dat[i++]);
        this.voiceExactly = Boolean.parseBoolean(dat[i++]);
        this.voiceExBefore = Boolean.parseBoolean(dat[i++]);
        this.voiceExAfter = Boolean.parseBoolean(dat[i++]);
        this.voicePause = Integer.parseInt(dat[i++]);

        this.volumeSystem = Boolean.parseBoolean(dat[i++]);
        this.volumeChannel = Integer.parseInt(dat[i++]);
        this.volumeLevel = Integer.parseInt(dat[i++]);
        this.volumeRange = Boolean.parseBoolean(dat[i++]);
        this.volumeStartHour = Integer.parseInt(dat[i++]);
        this.volumeStartMin = Integer.parseInt(dat[i++]);
        this.volumeStopHour = Integer.parseInt(dat[i++]);
        this.volumeStopMin = Integer.parseInt(dat[i++]);

        this.hour0 = dat[i++];
        this.hour1 = dat[i++];
        this.hour2 = dat[i++];
        this.hour3 = dat[i++];
        this.hour4 = dat[i++];
        this.hour5 = dat[i++];
        this.hour6 = dat[i++];
        this.hour7 = dat[i++];
        this.hour8 = dat[i++];
        this.hour9 = dat[i++];
        this.hour10 = dat[i++];
        this.hour11 = dat[i++];
        this.hour12 = dat[i++];
        this.hour13 = dat[i++];
        this.hour14 = dat[i++];
        this.hour15 = dat[i++];
        this.hour16 = dat[i++];
        this.hour17 = dat[i++];
        this.hour18 = dat[i++];
        this.hour19 = dat[i++];
        this.hour20 = dat[i++];
        this.hour21 = dat[i++];
        this.hour22 = dat[i++];
        this.hour23 = dat[i++];

        this.ignoreSilent = Boolean.parseBoolean(dat[i++]);
        // The 82nd value, at index 81, is read without advancing i because nothing follows it.
        this.ignoreMedia = Boolean.parseBoolean(dat[i]);
        
        return this;
    }

    /**
     * Sets number to this object's index in the Alarms list before writing, so saving also
     * renumbers. Alarm does not override equals, so the lookup is by identity, and an object that
     * is not in the list gets -1. Strings are concatenated as they are, so a null text field would
     * be written as the word null.
     */
    public synchronized String save() {
        number = Alarms.Index(this);
        return id + DIV + name + DIV + number + DIV + enabled + DIV + alarm + DIV + begin + DIV +
                startHour + DIV + startMin + DIV + stopHour + DIV + stopMin + DIV + interval + DIV +
                alarmDismiss + DIV + alarmSnooze + DIV + alarmRestart + DIV + alarmRepeat + DIV + alarmPause + DIV +
                dayMon + DIV + dayTue + DIV + dayWed + DIV + dayThu + DIV + dayFri + DIV + daySat + DIV + daySun + DIV +
                vibra + DIV + melody + DIV + voice + DIV + vibraBefore + DIV + melodyBefore + DIV +
                vibraDuration + DIV + vibraNumber + DIV + vibraPause + DIV + vibraHours + DIV +
                melodyNumber + DIV + melodyPause + DIV + melodyHours + DIV + melodyName + DIV + melodyData + DIV + androidName + DIV +
                voiceName + DIV + voiceData + DIV +
                voiceHour + DIV + voiceMin + DIV + voiceAmPm + DIV + voiceNow + DIV +
                voiceExactly + DIV + voiceExBefore + DIV + voiceExAfter + DIV + voicePause + DIV +
                volumeSystem + DIV + volumeChannel + DIV + volumeLevel + DIV + volumeRange + DIV +
                volumeStartHour + DIV + volumeStartMin + DIV + volumeStopHour + DIV + volumeStopMin + DIV +
                hour0 + DIV + hour1 + DIV + hour2 + DIV + hour3 + DIV + hour4 + DIV + hour5 + DIV + hour6 + DIV + hour7 + DIV +
                hour8 + DIV + hour9 + DIV + hour10 + DIV + hour11 + DIV + hour12 + DIV +
                hour13 + DIV + hour14 + DIV + hour15 + DIV + hour16 + DIV +
                hour17 + DIV + hour18 + DIV + hour19 + DIV + hour20 + DIV +
                hour21 + DIV + hour22 + DIV + hour23 + DIV +
                ignoreSilent + DIV + ignoreMedia;
    }

    @Override
    public int compareTo(Alarm another) {
        // Integer.compare avoids the overflow that subtracting the numbers could cause. Equal
        // numbers compare as 0, so a sort keeps those alarms in their existing relative order.
        return Integer.compare(this.number, another.number);
    }
}
