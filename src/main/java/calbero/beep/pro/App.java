/*
 * Holds the app-wide constants and a static Context, and wraps every user setting as a pair of
 * static methods: a setter that stores one boolean in the default shared preferences and a getter
 * that reads it back with a fixed default. It also offers helpers the rest of the program calls
 * directly: opening a voice pack or the rating page, the time-window check, sleeping, string and
 * version lookup, and taking or releasing a 30-second partial wake lock. Every preference, string
 * and system-service helper reads the static This, so it has to be assigned before any of them
 * runs.
 */
package calbero.beep.pro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

public class App extends Application {

	/**
	 * Assigned by Back and Deep each time they start or receive a broadcast; App.onCreate leaves
	 * it untouched, so it stays null until one of those components has run.
	 */
	public static Context This;
	// Имя диманда
	public static final String DIMON = "calbero.beep.";
	/**
	 * DIMON is also used by Deep as the action of the broadcast it sends after changing alarms or
	 * the on/off state; DIMON_PRO is the same text as this app's application id.
	 */
	public static final String DIMON_PRO = DIMON + "pro";

	// имя настроек
	public static final String SAVE = "SAVE";
	public static final String MESS = "MESS";
	// типы оповещеия
	public static final int ALL = 0;
	/**
	 * Deep passes ALARM to Play for an alarm whose alarm flag is set and ALL for the others, and
	 * passes VOICE for the spoken report of the next alarm.
	 */
	public static final int VIBRA = 1;
	public static final int MELODY = 2;
	public static final int VOICE = 3;
	public static final int ALARM = 20;
	// время стоп-лейбла кнопок
	public static final int CREATE = 10;
	public static final int DELETE = 11;
	// на проверку уведомлялок
	public static final int CHECK = 21;
	public static final int CHECK_INET = 30;
	// для поиска проги в маркете
	public static final String MARKET = "market://details?id=";
	public static final String NONE = "none";
	public static final String ANDROID = "com.google.android.tts";
	// url на сайт
	public static final String API_URL = "https://api.beep.example/index.php?op=";
	// резерв сайта
	public static final String API_HTTP_URL = "http://api.beep.example/index.php?op=";
	// url на форвард звуков
	public static final String LISTEN_URL = "http://forward.beep.example/apps/voicescheck/";
	// резерв на форвард звуков
	public static final String LISTEN_HTTP_URL = "http://api.beep.example/voicescheck/";
	// ссылка на пакеты для инета
	public static final String EXTERNAL = "EXTERNAL://";
	public static final String EXTERNAL_2 = "EXTERNAL:///";
	public static final String EXTERNAL_3 = "content://";

	// сохранять на карте
	public static void External(boolean state) {
		// Every setter in this class works the same way: apply() updates the in-memory preferences
		// at once and writes them to disk in the background, so a getter called right afterwards
		// already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_EXTERNAL", state).apply();
	}
	/**
	 * Defaults to false while the key has never been written.
	 */
	public static boolean External() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_EXTERNAL", state);
		return state;
	}
	// поддержка гугла
	public static void GooglePlaySupport(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_GP", state).apply();
	}
	public static boolean GooglePlaySupport() {
		// Defaults to true, so until the user turns it off Pack opens the store listing rather
		// than a direct download.
		boolean state = true;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_GP", state);
		return state;
	}

	// вывод ошибок
	public static void Log() {
		Log(MESS);
	}
	public static void Log(String msg) {
		// Logs at error level with an empty tag; the no-argument form logs the MESS constant
		// itself.
		Log.e("", msg);
	}
	// состояние нотиса Кроме O
	public static void Notice(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("ICON_NOTICE", state).apply();
	}
	public static boolean Notice() {
		// From Android O on the stored value is ignored and the notification is always reported as
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return true;
		boolean state = true;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("ICON_NOTICE", state);
		return state;
	}
	// состояние звука в нотисе
	public static void Notice2(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("ICON_NOTICE_2", state).apply();
	}
	public static boolean Notice2() {
		boolean state = true;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("ICON_NOTICE_2", state);
		return state;
	}
	// проверка уведомлялок
	public static void NotifyCheck(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_NOTIFYCHECK", state).apply();
	}
	public static boolean NotifyCheck() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_NOTIFYCHECK", state);
		return state;
	}
	// открыть пак
	public static void Pack(String pack) {

		try {

			// With store support off, the DIMON prefix is stripped from the pack id and the
			// remaining suffix fills both the folder and the apk file name of a direct download
			// link; the toast appears before the browser starts.
			if (!App.GooglePlaySupport()) {
				//вариант для прочего
				String url = "https://files.beep.example/apps/voices/"
						+ pack.replace(App.DIMON, "") + "/release/"
						+ "beep-" + pack.replace(App.DIMON, "") + "-release.apk";
				Toast.makeText(App.This, R.string.please_wait, Toast.LENGTH_SHORT).show();
				This.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}

			// The flag is required because This is not an Activity. If no app handles the market
			// scheme, startActivity throws and the catch below opens the store web page instead; a
			// throw from the direct-download branch lands there too.
			This.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET
							+ pack)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			);

		} catch (Throwable ignored) {
			try {
				// The second failure is swallowed, so when no browser is present Pack does
				// nothing.
				This.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
						+ pack)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				);
			} catch (Throwable ignored1) {}
		}
	}

	// открыть пак для рейта
	public static void Pack_Rate(String pack) {

		try {

			// Unlike Pack, this always goes through the store whatever GooglePlaySupport says,
			// with the same web-page fallback.
			This.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET
							+ pack)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			);

		} catch (Throwable ignored) {
			try {
				This.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
						+ pack)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				);
			} catch (Throwable ignored1) {}
		}
	}

	// состояние телефона в нотисе
	public static void PhoneCall(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("ICON_PHONE_CALL", state).apply();
	}
	public static boolean PhoneCall() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("ICON_PHONE_CALL", state);
		return state;
	}
	// состояние фокуса в нотисе
	public static void PlayFocus(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("ICON_PLAY_FOCUS", state).apply();
	}
	public static boolean PlayFocus() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("ICON_PLAY_FOCUS", state);
		return state;
	}
	// состояние скорости в нотисе
	public static void PlaySpeed(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("ICON_PLAY_SPEED", state).apply();
	}
	public static boolean PlaySpeed() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("ICON_PLAY_SPEED", state);
		return state;
	}
	// текущий режим
	public static boolean ProCheck() {
		// Defaults to false; this class has no setter for "is_pro".
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("is_pro", state);
		return state;
	}
	// диапазон времени 00 - 24 = круглые сутки
	public static boolean Range(int f1, int f2, int t1, int t2, int time1,
								int time2) {
		// Each hour and minute pair is turned into minutes since midnight, so f is the time tested
		// against the window that runs from t to time. Example: 07:30 gives 7*60+30 = 450.
		f1 *= 60;
		f1 += f2;
		t1 *= 60;
		t1 += t2;
		time1 *= 60;
		time1 += time2;
		boolean run = true;
		// The window runs from t up to time, with both ends included. When t is later than time it
		// wraps past midnight: t=22:00 (1320) and time=06:00 (360) reject only 361..1319, so 23:00
		// passes. Otherwise it is a same-day window: t=08:00 and time=20:00 accept 480..1200. The
		// bounds 00:00 and 24:00 give 0..1440, which every time of day passes, and equal bounds
		// also pass every time.
		if (t1 >= time1) {
			if (f1 < t1 && f1 > time1)
				run = false;
		} else {
			if (f1 < t1 || f1 > time1)
				run = false;
		}
		return run;
	}
	// пануза
	public static void Sleep(long time) {
		try {
			// Zero skips the call, and an interrupt or a negative time is swallowed, so the caller
			// just continues.
			if (time != 0)
				//noinspection BusyWait
				Thread.sleep(time);
		} catch (Throwable ignored) {
		}
	}

	// состояние списка
	public static void State(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("LIST_STATE", state).apply();
	}
	public static boolean State() {
		// Defaults to true, so on first run the service, widget and alarm playback all treat the
		// app as switched on.
		boolean state = true;

		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("LIST_STATE", state);

		return state;
	}
	// текстка
	public static String String(int resId) {
		String text = "";

		try {
			// Returns an empty string when the lookup fails, for example for an unknown resource
			// id or a null This.
			text = This.getString(resId);
		} catch (Throwable ignored) {
		}

		return text;
	}
	// информация о системе
	public static void SystemInfo(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_SYSTEM_INFO", state).apply();
	}
	public static boolean SystemInfo() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_SYSTEM_INFO", state);
		return state;
	}
	// тихий телефон
	public static void TellCheck(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_TELL_ICON", state).apply();
	}
	public static boolean TellCheck() {
		boolean state = true;
		SharedPreferences sp0 = PreferenceManager
				.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_TELL_ICON", state);
		return state;
	}
	// стиль приложения
	public static void Theme(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_THEME", state).apply();
	}
	public static boolean Theme() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_THEME", state);
		return state;
	}
	// что выбор времени только через диалог
	public static void TimepickerCheck(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(This).edit()
				.putBoolean("APP_TIMEPICKER", state).apply();
	}
	public static boolean TimepickerCheck() {
		boolean state = false;
		SharedPreferences sp0 = PreferenceManager.getDefaultSharedPreferences(This);
		state = sp0.getBoolean("APP_TIMEPICKER", state);
		return state;
	}
	// версия
	public static String Version() {
		String version = "x.x.x";

		try {
			// Falls back to "x.x.x" if the package info can't be read.
			version = This.getPackageManager().getPackageInfo(This.getPackageName(), 0).versionName;
		} catch (Throwable ignored) {
		}

		return version;
	}
	// не даем телефчику уснуть
	public static PowerManager.WakeLock WakeLock(String ana) {
		PowerManager.WakeLock wl = null;

		try {
			PowerManager pm = (PowerManager) This
					.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ana);
			// The 30-second timeout releases the lock by itself even when the caller never calls
			// WakeLock(wl) to release it.
			wl.acquire(30000);
		} catch (Throwable ignored) {
			// Any failure yields null, which the release overload below accepts.
			wl = null;
		}
		return wl;
	}
	// отпускаем телефонос на самосвоб волю
	public static void WakeLock(PowerManager.WakeLock wl) {
		try {
			// A null lock is skipped, and an exception from releasing an already timed-out lock is
			// swallowed.
			if (null != wl)
				wl.release();
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onCreate() {
		// This is not assigned here; see the This field.
		super.onCreate();
	}

}
