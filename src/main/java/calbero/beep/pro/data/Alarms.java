/*
 * Holds the process-wide in-memory list of alarms in display order, guarded by class-level locks.
 * Insert, Remove and the two move methods call Number so that each alarm's number equals its list
 * index, and the moves also save the new order through Alarmd.Save. Enable, Disable and Repeat
 * pass alarms to Loop.Repeat, while Copy and Index return new lists that callers can iterate.
 */
package calbero.beep.pro.data;

import java.util.ArrayList;
import java.util.Collections;

public class Alarms {

    private static ArrayList<Alarm> List = new ArrayList<>();

    public static synchronized void Clear() {
        List.clear();
    }

    public static synchronized ArrayList<Alarm> Copy() {
        ArrayList<Alarm> ret = new ArrayList<>();
        ret.addAll(List);
        return ret;
    }

    /**
     * Only alarms whose flag actually changes are passed to Loop.Repeat; the database is not
     * written here.
     */
    public static synchronized void Disable(ArrayList<Alarm> alarms) {
        for (Alarm alarm : alarms) if (alarm.enabled) {
            alarm.enabled = false;
            Loop.Repeat(alarm);
        }
    }

    public static synchronized void Enable(ArrayList<Alarm> alarms) {
        for (Alarm alarm : alarms) if (!alarm.enabled) {
            alarm.enabled = true;
            Loop.Repeat(alarm);
        }
    }

    /**
     * The number is a list index, so a value out of range throws IndexOutOfBoundsException.
     */
    public static synchronized Alarm Get(int number) {
        return List.get(number);
    }

    /**
     * Matches by identity because equals is not overridden, and returns -1 when the alarm is
     * absent.
     */
    public static synchronized int Index(Alarm alarm) {
        return List.indexOf(alarm);
    }

    /**
     * An empty string returns every alarm; any other value returns the alarms whose name matches
     * exactly, letter case included.
     */
    public static synchronized ArrayList<Alarm> Index(String index) {
        ArrayList<Alarm> ret = new ArrayList<>();
        if (index.length() == 0) {
            ret.addAll(List);
        } else {
            for (Alarm alarm : List) if (alarm.name.compareTo(index) == 0) ret.add(alarm);
        }
        return ret;
    }

    public static synchronized void Insert(Alarm alarm) {
        List.add(alarm);
        Number();
    }

    public static synchronized void Insert(ArrayList<Alarm> alarms) {
        List.addAll(alarms);
        Number();
    }

    /**
     * Sorts the caller's list and then moves each alarm one place down, unless it is already last
     * or the alarm below it is also selected. Going from the bottom up keeps a block together. In
     * A,B,C,D with B and C selected, C swaps with D to give A,B,D,C, then B swaps with D to give
     * A,D,B,C. Handling B first would leave it in place, because C below it is selected.
     */
    public static synchronized void MoveDown(ArrayList<Alarm> alarms) {
        ArrayList<Alarm> copy = new ArrayList<>();
        Collections.sort(alarms);
        Collections.reverse(alarms);
        for (Alarm alarm : alarms) {
            copy.clear();
            copy.addAll(Copy());
            // Positions are looked up in a fresh copy on each pass because earlier swaps have
            // moved entries.
            int i = copy.indexOf(alarm);
            if (i != -1 && i != copy.size() - 1) {
                Alarm alarm2 = copy.get(i + 1);
                if (!alarms.contains(alarm2)) {
                    int i1 = List.indexOf(alarm);
                    int i2 = List.indexOf(alarm2);
                    List.set(i2, alarm);
                    List.set(i1, alarm2);
                }
            }
        }
        // Renumbers only after all swaps, then writes every row so the new order survives a
        // reload.
        Number();
        Alarmd.Save();
    }

    /**
     * The ascending sort moves the topmost selected alarm first, so a selected block rises
     * together.
     */
    public static synchronized void MoveUp(ArrayList<Alarm> alarms) {
        ArrayList<Alarm> copy = new ArrayList<>();
        Collections.sort(alarms);
        for (Alarm alarm : alarms) {
            copy.clear();
            copy.addAll(Copy());
            int i = copy.indexOf(alarm);
            if (i != -1 && i != 0) {
                Alarm alarm2 = copy.get(i - 1);
                if (!alarms.contains(alarm2)) {
                    int i1 = List.indexOf(alarm);
                    int i2 = List.indexOf(alarm2);
                    List.set(i2, alarm);
                    List.set(i1, alarm2);
                }
            }
        }
        Number();
        Alarmd.Save();
    }

    public static synchronized void Number() {
        for (Alarm alarm : List) try {
            alarm.number = List.indexOf(alarm);
        } catch (Throwable ignore) {
        }
    }

    public static synchronized void Remove(Alarm alarm) {
        // Matches by id rather than identity. The break stops iterating right after the removal,
        // before the changed list is iterated further.
        for (Alarm alarm2 : List) if (alarm2.id == alarm.id) {
            List.remove(alarm2);
            break;
        }
        Number();
    }

    public static synchronized void Remove(ArrayList<Alarm> alarms) {
        List.removeAll(alarms);
        Number();
    }

    public static synchronized void Repeat() {
        for (Alarm alarm : List) if (alarm.enabled) Loop.Repeat(alarm);
    }

    public static synchronized int Size() {
        return List.size();
    }

    /**
     * Puts the modified object at the position of the entry with the same id; if no entry matches,
     * the list is unchanged. Number is not called, so the object keeps its own number.
     */
    public static synchronized void Update(Alarm modified) {
        for (Alarm origin : List) try {
            if (origin.id == modified.id) {
                try {
                    List.set(List.indexOf(origin), modified);
                } catch (Throwable ignore) {
                }
                break;
            }
        } catch (Throwable ignore) {
        }
    }

    public static synchronized Alarm First() {
        // Returns the first alarm in list order that has voice on, or null if none has it.
        for (Alarm alarm : List) if (alarm.voice) return alarm;
        return null;
    }
}
