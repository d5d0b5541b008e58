package calbero.beep.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;
import calbero.beep.pro.data.Play;
import java.util.Objects;

public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Resources mResources;
    private Alarm Alarm;

    private ListAdapter mAdapter;
    private CheckBox cVibra;
    private CheckBox cVoice;
    private CheckBox cMelody;
    private CheckBox cRange;
    private CheckBox cAlarm;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // App.This must be set first, because the service intent below and Back.Update() use it.
        App.This = getApplicationContext();

        Intent intent = new Intent(App.This, Back.class);
        Back.Update();
        // The service receives the action string "true".
        intent.setAction(String.valueOf(true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            // The request is made only while the permission is missing and no rationale is due.
            // The result comes back under the same request code, 1337, which is handled in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS, 1337);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a background-started service must use startForegroundService. Any failure
            // to start is swallowed so the screen still opens.
            try {
                App.This.startForegroundService(intent);
            } catch (Throwable e) {
                // Сервис может быть не запущен
            }
        } else {
            try {
                App.This.startService(intent);
            } catch (Throwable e) {
                // Сервис может быть не запущен
            }
        }

        mainCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainResume();
    }

    @Override
    public void onPause() {
        // The activity's own pause work runs before the framework's onPause.
        mainPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The activity's own teardown runs before the framework's onDestroy.
        mainDestroy();
        super.onDestroy();
    }

    // Кнопка Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Просмотр
        if (Alarm == null) {

            // Добавить
            menu.add(0, R.drawable.ic_add, 0, R.string.butt_add)
                .setIcon(R.drawable.ic_add).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu prefsMenu = menu.addSubMenu(0, 0, 0, R.string.menu_prefs);
            prefsMenu.setIcon(R.drawable.ic_pref);
            prefsMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            prefsMenu.add(0, R.string.menu_sleep, 0, App.String(R.string.menu_sleep)+ "   ")
                .setCheckable(true).setChecked(!App.State());
            // Settings that need the user's attention have their titles painted red: sleep on,
            // notices off, battery optimization active, or exact alarms not allowed.
            if (!App.State()) {
                MenuItem item = prefsMenu.findItem(R.string.menu_sleep);
                CharSequence text = item.getTitle();
                SpannableString sString = new SpannableString(text);
                sString.setSpan(new
                    ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                item.setTitle(sString);
            }

            // Before API 26 the older notice toggle is offered. From API 26 only the menu_note_2
            // toggle below is offered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.menu_note, 1, App.String(R.string.menu_note)+ "   ") 
                    .setCheckable(true).setChecked(App.Notice());
                if (!App.Notice()) {
                    MenuItem item = prefsMenu.findItem(R.string.menu_note);
                    CharSequence text = item.getTitle();
                    SpannableString sString = new SpannableString(text);
                    sString.setSpan(new
                            ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                    item.setTitle(sString);
                }
            }
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.menu_note_2, 2, App.String(R.string.menu_note_2)+ "   ")
                    .setCheckable(true).setChecked(App.Notice2());
            }

            // Тема
            prefsMenu.add(0, R.string.menu_dark, 3, App.String(R.string.menu_dark)+ "   ")
                .setCheckable(true).setChecked(App.Theme());
            
            // Оптимизация батареи
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // requireNonNull turns a missing PowerManager into an exception. The catch
                    // below then leaves the doze item out of the menu.
                    boolean ignoreOptimization = ((PowerManager)
                        Objects.requireNonNull(getSystemService(POWER_SERVICE))).isIgnoringBatteryOptimizations(getPackageName());
                    
                    // The item is checked while optimization is still applied, meaning the app is
                    // not exempt. Tapping it opens the system exemption list.
                    prefsMenu.add(0, R.string.menu_doze, 4, App.String(R.string.menu_doze)+ "   ")
                    .setCheckable(true).setChecked(!ignoreOptimization);

                    if (!ignoreOptimization) {
                        MenuItem item = prefsMenu.findItem(R.string.menu_doze);
                        CharSequence text = item.getTitle();
                        SpannableString sString = new SpannableString(text);
                        sString.setSpan(new
                                ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                        item.setTitle(sString);
                    }
                } catch (Throwable e) {
                    // Пункт не добавляется
                }
            }

            prefsMenu.add(0, R.string.app_tellme, 5, App.String(R.string.app_tellme)).setCheckable(true).setChecked(App.TellCheck());

            //6 Время
            prefsMenu.add(0, R.string.app_timepicker, 6, App.String(R.string.app_timepicker)).setCheckable(true).setChecked(App.TimepickerCheck());

            //7 Напоминание
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                prefsMenu.add(0, R.string.app_notifycheck, 7, App.String(R.string.app_notifycheck)).setCheckable(true).setChecked(App.NotifyCheck());
            }

            prefsMenu.add(0, R.string.menu_call, 8, App.String(R.string.menu_call)).setCheckable(true).setChecked(App.PhoneCall());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefsMenu.add(0, R.string.play_speed, 9, App.String(R.string.play_speed)).setCheckable(true).setChecked(App.PlaySpeed());
            }

            prefsMenu.add(0, R.string.audiofocus, 10, App.String(R.string.audiofocus)).setCheckable(true).setChecked(App.PlayFocus());

            prefsMenu.add(0, R.string.googleplaysupport, 11, App.String(R.string.googleplaysupport)).setCheckable(true).setChecked(App.GooglePlaySupport());
            
             //Точные Будильники
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // canScheduleExactAlarms exists from API 31, which is why this block is guarded by
                // the S check.
                boolean mSys = alarmManager.canScheduleExactAlarms();
                prefsMenu.add(0, R.string.menu_sys, 12, App.String(R.string.menu_sys)+ "   ")
                .setCheckable(true).setChecked(mSys);
                if (!mSys) {
                    MenuItem item = prefsMenu.findItem(R.string.menu_sys);
                    CharSequence text = item.getTitle();
                    SpannableString sString = new SpannableString(text);
                    sString.setSpan(new
                            ForegroundColorSpan(Color.parseColor("#D32F2F")), 0, text.length(), 0);
                    item.setTitle(sString);
                }
            }

            // О приложении
            SubMenu listMenu = menu.addSubMenu(0, 0, 0, R.string.menu_2);
            listMenu.setIcon(R.drawable.abc_ic_menu_overflow_material);
            listMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Help is listed only when the help string for the current locale is longer than two
            // characters.
            if (mResources.getString(R.string.info_help).length() > 2) {
                listMenu.add(0,R.string.menu_help,0,R.string.menu_help);}
            listMenu.add(0,R.string.menu_about,0,R.string.menu_about);
            listMenu.add(0,R.string.menu_export,0,R.string.menu_export);
            listMenu.add(0,R.string.menu_news,0,R.string.menu_news);
            listMenu.add(0,R.string.menu_send,0,R.string.menu_send);
            listMenu.add(0,R.string.menu_tg,0,R.string.menu_tg);
            listMenu.add(0,R.string.menu_rate,0,R.string.menu_rate);

            // The licence item appears only for Russian and only when the pro check fails.
            if (getCurrentLanguage().equals("ru")) {
                if (!App.ProCheck()) {
                    listMenu.add(0, R.string.menu_ads, 0, R.string.menu_ads);
                }
            }

            listMenu.add(0, R.string.menu_about2, 0, R.string.menu_about2);

        } else {
            // With an alarm open, the action button depends on its state. An id of -1 marks a new
            // alarm (see openAlarm(-1)) and always shows Add. An existing alarm shows Save once it
            // has been changed, and Remove otherwise.
            int id = R.string.butt_add;
            if (Alarm.id != -1) {
                if (Alarm.changed) {
                    id = R.string.butt_save;
                }
                else {
                    id = R.string.butt_remove;
                }
            }
            menu.add(0, id, 0, id).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Испытать
            menu.add(0, R.string.butt_check, 0, "  " + App.String(R.string.butt_check)+ "  ").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public void onClick(final View view) {
        // The action runs 100 ms after the tap. The view is captured as final so its id can be
        // read inside the lambda.
        view.postDelayed(() -> {
            switch (view.getId()) {
                case R.id.check_alarm_l:
                    cAlarm.setChecked(!cAlarm.isChecked());
                    break;
                case R.id.check_voice_l:
                    // Речь
                    cVoice.setChecked(!cVoice.isChecked());
                    break;
                case R.id.check_vibra_l:
                    // Вибра
                    cVibra.setChecked(!cVibra.isChecked());
                    break;
                case R.id.check_melody_l:
                    // Мелодия
                    cMelody.setChecked(!cMelody.isChecked());
                    break;
                case R.id.check_range_l:
                    // Время
                    cRange.setChecked(!cRange.isChecked());
                    break;
                default:
                    // Диалог для остальных полей, будильник помечается изменённым
                    new Dialog(view.getId()).load().show();
                    // The first edit of any field sets the changed flag and rebuilds the menu, so
                    // an existing alarm's Remove button turns into Save. Later edits skip the
                    // rebuild.
                    if (!Alarm.changed) {
                        Alarm.changed = true;
                        invalidateOptionsMenu();
                    }
            }
        }, 100);
    }

    @Override
    public boolean onKeyLongPress(int key, KeyEvent _event)   {
        if (key == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyLongPress(key, _event);
    }

    // Выбор меню
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Item ids here are the resource ids given in onCreateOptionsMenu, so they are positive.
        // Both submenu headers were added with id 0 and fall through to super, which keeps a tap
        // on a header from entering the switch.
        if (item.getItemId() > 0) {
            // All menu actions also run 100 ms later on the main thread. True is returned at once,
            // so the selection counts as handled before the action runs.
            new android.os.Handler().postDelayed(() -> {
                switch (item.getItemId()) {
                    case R.string.menu_sleep:
                        // Sleep mode changes state in Deep, Back and the repeat schedule. The menu
                        // and the list are then redrawn, because the list items depend on the new
                        // state.
                        App.State(!App.State());
                        Deep.Update();
                        Back.Update();
                        Alarms.Repeat();
                        // After the toggle, Notice2 always becomes the opposite of State.
                        // Switching State off turns Notice2 on, and switching it back on turns
                        // Notice2 off.
                        if (!App.State()) App.Notice2(true);
                        else App.Notice2(false);
                        invalidateOptionsMenu();
                        mAdapter.notifyDataSetChanged();
                        break;
                    case R.string.menu_note:
                        App.Notice(!App.Notice());
                        Back.Update();
                        invalidateOptionsMenu();
                        break;
                    case R.string.menu_note_2:
                        App.Notice2(!App.Notice2());

                        Intent intent = new Intent(this, Back.class);
                        // The foreground service keeps running while either Notice2 or State is
                        // on. Only when both are off is it sent the stop action, and a failure to
                        // deliver that is ignored.
                        if (App.Notice2() || App.State()) Back.Update(); else {
                            intent.setAction("dv.beep.STOP_FOREGROUND_ACTION");
                            try {
                                startService(intent);
                            } catch (Throwable e) {
                                // Сервис может быть не запущен
                            }
                        }
                        invalidateOptionsMenu();
                        break;
                    case R.string.menu_dark:
                        // Тема
                        App.Theme(!App.Theme());
                        Back.Update();
                        // The theme change restarts the activity with its own intent. The
                        // transitions before finish and before startActivity are both zeroed, so
                        // neither the close nor the reopen is animated.
                        Intent intentT = getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        overridePendingTransition(0, 0);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intentT);
                        break;
                    case R.string.menu_doze:
                        // Оптимизация батареи
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                @SuppressLint("BatteryLife")
                                Intent intentA = new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(intentA);
                            } catch (Throwable e) {
                                // Настройки недоступны
                            }
                        }
                        break;

                    case R.string.menu_sys:
                        // Точные Будильники
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // The "package:" URI opens the exact-alarm setting for this app
                                // only.
                                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
                            }
                        } catch (Throwable e) {
                            // Настройки недоступны
                        }
                        break;

                    case R.string.menu_send:
                        // Написать
                        sendMail();
                        break;
                    case R.string.menu_news:
                        // Новости
                        new Dialog(R.string.menu_news).load().show();
                        break;
                    case R.string.menu_export:
                        // Импорт / Экспорт БД
                        try {
                            Intent intentImp = new Intent(App.This, ExportImportDB.class);
                            startActivity(intentImp);
                            // Main closes after opening import/export, so returning does not land
                            // on a list that may be outdated.
                            finish();
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    case R.string.menu_rate:
                        // Оценить в PlayMarket
                        App.Pack_Rate("calbero.beep.pro");
                        break;
                    case R.string.menu_tg:
                        // Telegram
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram-channel.example/"));
                            startActivity(i);
                        } catch (Exception e) {
                                   /*ignore */
                        }
                        break;
                    case R.string.menu_ads:
                        // Лицензия
                        try {
                            startActivity(new Intent(App.This, License.class));
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    case R.string.menu_about:
                        // О программе
                        new Dialog(R.string.menu_about).load().show();
                        break;

                    case R.string.menu_about2:
                        try {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                            startActivity(intent2);
                        } catch (Throwable e) {
                            // Магазин недоступен
                        }
                        break;
                    case R.string.menu_help:
                        // Справка
                        try {
                            startActivity(new Intent(App.This, Help.class));
                        } catch (Throwable e) {
                            // Экран недоступен
                        }
                        break;
                    case R.string.menu_call:
                        App.PhoneCall(!App.PhoneCall());
                        if (ContextCompat.checkSelfPermission(App.This, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 1 gets no branch in onRequestPermissionsResult. The
                            // PhoneCall flag is flipped before the permission outcome is known,
                            // and a denial leaves it flipped.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        }
                        invalidateOptionsMenu();
                        break;

                    case R.string.play_speed:
                        App.PlaySpeed(!App.PlaySpeed());
                        invalidateOptionsMenu();
                        break;

                    case R.string.audiofocus:
                        App.PlayFocus(!App.PlayFocus());
                        invalidateOptionsMenu();
                        break;

                    case R.string.googleplaysupport:
                        App.GooglePlaySupport(!App.GooglePlaySupport());
                        invalidateOptionsMenu();
                        break;

                    case R.string.app_tellme:
                        App.TellCheck(!App.TellCheck());
                        if (App.TellCheck()) {
                            // This enables or disables the Tell component to match the flag.
                            // DONT_KILL_APP keeps the process alive while the setting changes.
                            getPackageManager().setComponentEnabledSetting(new ComponentName(App.This, Tell.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } else {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(App.This, Tell.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        invalidateOptionsMenu();
                        break;

                        case R.string.app_timepicker:
                            App.TimepickerCheck(!App.TimepickerCheck());
                            invalidateOptionsMenu();
                            break;

                    case R.string.app_notifycheck:
                        App.NotifyCheck(!App.NotifyCheck());
                        invalidateOptionsMenu();
                        break;
                    case R.drawable.ic_add:
                        // Добавить
                        openAlarm(-1);
                        break;
                    case android.R.id.home:
                        editorFinish();
                        break;
                    // A new alarm is written to both stores, then its repeat is scheduled through
                    // Loop before the list is shown again.
                    case R.string.butt_add:
                        // Добавлять
                        Alarms.Insert(Alarm);
                        Alarmd.Insert(Alarm);
                        Loop.Repeat(Alarm);
                        showList();
                        break;
                    case R.string.butt_save:
                        // Сохранить
                        try {
                            Alarms.Update(Alarm);
                            Alarmd.Update(Alarm);
                            Loop.Repeat(Alarm);
                        } catch (Throwable e) {
                            // Ошибка сохранения не прерывает возврат к списку
                        }
                        showList();
                        break;
                    case R.string.butt_remove:
                        // Удалении
                        new Dialog(R.string.butt_remove).load().show();
                        break;
                    case R.string.butt_check:
                        // Испытать
                        Play mPlay = new Play(Alarm, 21);
                        mPlay.start();
                        break;
                }
            }, 100);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This handles only request code 1337 with a grant. It then updates Back and starts it
        // with the same "true" action used in onCreate. The start happens on API 26+ only, so
        // earlier versions rely on the startService call in onCreate.
        if (requestCode == 1337 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(App.This, Back.class);
            Back.Update();
            intent.setAction(String.valueOf(true));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.This.startForegroundService(intent);
            }
        }
    }

}
