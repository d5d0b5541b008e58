package calbero.beep.pro;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class Main extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * One row of a dialog list. stat is set per dialog: 1 for a missing, disabled voice pack, 2
     * for hour rows and the present engine, 3 for melodies, 4 for present packs and "none" rows, 5
     * for system locales.
     */
    private class DialogListItem {
        public int stat = 0;
        public boolean enabled = true;
        public String name;
        public String data;
        public boolean checked;
        public TextView text;
        public CheckBox check;
        public RadioButton radio;
        public ImageView draw;
        public RelativeLayout butt;
        public ImageView draw2;
        public RelativeLayout butt2;
        public ImageView draw3;
        public RelativeLayout butt3;

        /**
         * Constructor for picker rows, where data is the value that gets stored.
         */
        public DialogListItem(String name, String data) {
            this.name = name;
            this.data = data;
        }

        /**
         * Constructor for plain option rows, where only the checked state matters.
         */
        public DialogListItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }

        public DialogListItem() {
        }
    }

    /**
     * One configurable popup. id selects the content and may be a view, string or drawable
     * resource id, or the literal 4 for the locale list. Generated resource ids carry the package
     * in their high bits, so 4 cannot clash with them. load() returns this so calls can chain into
     * show().
     */
    private class Dialog {

        private int id;

        private TextView mTitle;
        private TextView mText;
        private TimePicker mTime;
        private Button mOk;
        private Button mNo;
        private ListView mList;
        private ListAdapter mAdapter;
        private View mRoot;
        private LinearLayout mSeek;
        private TextView mSeekLeft;
        private TextView mSeekValue;
        private TextView mSeekRight;
        private SeekBar mSeekBar;
        private RelativeLayout mCheck;
        private CheckBox mCheckBox;
        private TextView mCheckText;
        private RatingBar mRate;

        public Dialog load() {

            switch (id) {
                case R.id.text_voice_format_l:

                    mTitle.setText(R.string.alarm_format);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_12hours), Alarm.voiceAmPm));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_24hours), !Alarm.voiceAmPm));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        // voiceAmPm is true exactly when the 12-hour row is checked.
                        Alarm.voiceAmPm = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_voice_says_l:

                    mTitle.setText(R.string.alarm_says);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_saynow), Alarm.voiceNow));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactly), Alarm.voiceExactly));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactlybefore), Alarm.voiceExBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_sayhour), Alarm.voiceHour));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_saymin), Alarm.voiceMin));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_exactlyafter), Alarm.voiceExAfter));
                    // Rows 1, 2 and 5 are linked. While row 1 is checked, exactly one of rows 2
                    // and 5 is checked. While row 1 is unchecked, rows 2 and 5 may both be off but
                    // never both on. The tag is the row index.
                    mAdapter.onChange = (view, checked) -> {
                        int tag = (int) view.getTag();
                        mAdapter.list.get(tag).checked = checked;

                        // Checking row 1 with neither neighbour set turns on row 5, so the rule
                        // above holds at once.
                        if (tag == 1 && !mAdapter.list.get(2).checked && !mAdapter.list.get(5).checked) {
                            mAdapter.list.get(5).checked = true;
                            mAdapter.notifyDataSetChanged();
                        }
                        if (tag == 2) {
                            if (mAdapter.list.get(1).checked) {
                                // Row 1 is on, so row 5 must be the inverse of row 2. The list is
                                // refreshed only when row 5 actually changes.
                                if (mAdapter.list.get(5).checked != !checked) {
                                    mAdapter.list.get(5).checked = !checked;
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Row 1 is off, so checking row 2 clears row 5; unchecking row 2
                                // leaves row 5 alone.
                                if (checked && mAdapter.list.get(5).checked) {
                                    mAdapter.list.get(5).checked = false;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        if (tag == 5) {
                            if (mAdapter.list.get(1).checked) {
                                // Mirror of the row-2 rule: row 2 follows as the inverse of row 5
                                // while row 1 is on.
                                if (mAdapter.list.get(2).checked != !checked) {
                                    mAdapter.list.get(2).checked = !checked;
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                if (checked && mAdapter.list.get(2).checked) {
                                    mAdapter.list.get(2).checked = false;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.voiceNow = mAdapter.list.get(0).checked;
                        Alarm.voiceExactly = mAdapter.list.get(1).checked;
                        Alarm.voiceExBefore = mAdapter.list.get(2).checked;
                        Alarm.voiceHour = mAdapter.list.get(3).checked;
                        Alarm.voiceMin = mAdapter.list.get(4).checked;
                        Alarm.voiceExAfter = mAdapter.list.get(5).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_voice_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.voicePause);

                    mSeekBar.setMax(198);
                    // Progress p stands for 10 + 10·p, giving 10..1990 over 199 steps; 500 gives p
                    // = 49. A stored value that is not a multiple of 10 rounds down, so 505 is
                    // saved back as 500. Below 10 the progress goes negative and SeekBar clamps it
                    // to 0.
                    mSeekBar.setProgress((Alarm.voicePause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.voicePause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });

                    break;

                case R.id.text_volume_l:

                    mTitle.setText(R.string.alarm_volume);
                    // The level range depends on the stream currently chosen in the channel
                    // dialog. requireNonNull throws if the audio service is unavailable.
                    final int maxLevel = Objects.requireNonNull((AudioManager) App.This.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(Alarm.volumeChannel);

                    // A stream reporting no levels would divide by zero below. The bar stays
                    // hidden and the checkbox is disabled.
                    if (maxLevel != 0) {
                        mSeek.setVisibility(View.VISIBLE);

                        // The lowest bar position is level 1. For a maximum of 15 this label reads
                        // 6% (integer division).
                        mSeekLeft.setText((100 / maxLevel) + "%");
                        mSeekRight.setText("100%");
                        // For example, level 7 of 15 shows 46%.
                        mSeekValue.setText(Alarm.volumeLevel * 100 / maxLevel + "%");

                        // Progress 0..max−1 stands for levels 1..max, so level 0 cannot be chosen.
                        mSeekBar.setMax(maxLevel - 1);
                        mSeekBar.setProgress(Alarm.volumeLevel - 1);
                        mSeekBar.incrementProgressBy(1);
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                mSeekValue.setText((progress+1)*100/maxLevel + "%");
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        mCheckBox.setChecked(Alarm.volumeSystem == false);
                        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            mSeekBar.setEnabled(isChecked == false);
                            mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                        });
                    } else mCheckBox.setEnabled(false);

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_system);
                    mCheckBox.setChecked(Alarm.volumeSystem);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeLevel = mSeekBar.getProgress() + 1;
                        Alarm.volumeSystem = mCheckBox.isChecked();

                        dismiss();

                        // The scroll is posted with a delay so it runs after the dialog has
                        // closed. It happens only when a fixed level is kept instead of the system
                        // volume.
                        if(Alarm.volumeSystem == false) mRoot.postDelayed(() -> mScroll.fullScroll(View.FOCUS_DOWN), 200);
                    });

                    break;

                case R.id.text_voice_name_l:

                    mTitle.setText(R.string.alarm_voice);
                    mList.setVisibility(View.VISIBLE);
                    mAdapter.icon = true;

                    // Returning from the locale dialog: reuse the same row list and scroll
                    // position saved before it opened. Then drop the cache so the next opening
                    // rebuilds the list and re-checks which packs are installed.
                    if (mCache != null) {
                        mAdapter.list = mCache;
                        mList.setAdapter(mAdapter);
                        mList.setSelection(mFirst);
                        mCache = null;
                    } else {

                        ArrayList<DialogListItem> languages1 = new ArrayList<>();
                        languages1.add(new DialogListItem("Алёна", "rua"));
                        languages1.add(new DialogListItem("Алёна_2", "ruapro"));
                        languages1.add(new DialogListItem("Алиса", "rualisa"));
                        languages1.add(new DialogListItem("Александр", "rualexandr"));
                        languages1.add(new DialogListItem("Алексей", "rualex"));
                        languages1.add(new DialogListItem("Анастасия", "ruanastasia"));
                        languages1.add(new DialogListItem("Ангелина", "ruangel"));
                        languages1.add(new DialogListItem("Анна", "ruanna"));
                        languages1.add(new DialogListItem("Анюта", "ruanuta"));
                        languages1.add(new DialogListItem("Борис", "ruboris"));
                        languages1.add(new DialogListItem("Буратино", "ruburatino"));
                        languages1.add(new DialogListItem("Валера", "ruvalera"));
                        languages1.add(new DialogListItem("Валюха", "ruvaluha"));
                        languages1.add(new DialogListItem("Вера", "ruv"));
                        languages1.add(new DialogListItem("Вероника", "ruveronika"));
                        languages1.add(new DialogListItem("Вероника (веселый)", "ruveronikahumor"));
                        languages1.add(new DialogListItem("Вероника (грустный)", "ruveronikasad"));
                        languages1.add(new DialogListItem("Вероника (флирт)", "ruveronikasexy"));
                        languages1.add(new DialogListItem("Виктор", "ruviktor"));
                        languages1.add(new DialogListItem("Вика", "ruvika"));
                        languages1.add(new DialogListItem("Виктория", "ruvictoria"));
                        languages1.add(new DialogListItem("Владимир", "ruvladimir"));
                        languages1.add(new DialogListItem("Галина", "rugalina"));
                        languages1.add(new DialogListItem("ДартВейдер", "rudartweider"));
                        languages1.add(new DialogListItem("Дарья", "rudaria"));
                        languages1.add(new DialogListItem("Диктор (мужской)", "rudictor"));
                        languages1.add(new DialogListItem("Даша", "rudasha"));
                        languages1.add(new DialogListItem("Диана", "rudiana"));
                        languages1.add(new DialogListItem("Дигало Николай", "digalonik"));
                        languages1.add(new DialogListItem("Джейн", "rujane"));
                        languages1.add(new DialogListItem("Дмитрий", "rudimon"));
                        languages1.add(new DialogListItem("Дорофеев", "rudorofeev"));
                        languages1.add(new DialogListItem("Дорофеев (деловой)", "rudorofeevbiseness"));
                        languages1.add(new DialogListItem("Дорофеев (веселый)", "rudorofeevcomedy"));
                        languages1.add(new DialogListItem("Дорофеев (драматичный)", "rudorofeevdrama"));
                        languages1.add(new DialogListItem("Дорофеев (трагичный)", "rudorofeevtragic"));
                        languages1.add(new DialogListItem("Евгений", "ruevgeniy"));
                        languages1.add(new DialogListItem("Ермил", "ruermil"));
                        languages1.add(new DialogListItem("Захар", "ruzahar"));
                        languages1.add(new DialogListItem("Иван", "ruivan"));
                        languages1.add(new DialogListItem("Иваныч", "ruivanuch"));
                        languages1.add(new DialogListItem("Ирина", "ruir"));
                        languages1.add(new DialogListItem("Иринка", "ruirinka"));
                        languages1.add(new DialogListItem("Катя", "rukat"));
                        languages1.add(new DialogListItem("Константин", "rukonstantin"));
                        languages1.add(new DialogListItem("Кристина", "ruk"));
                        languages1.add(new DialogListItem("Левитан", "rulevitan"));
                        languages1.add(new DialogListItem("Левитан (раздраженный)", "rulevitan2"));
                        languages1.add(new DialogListItem("Ленка", "rulenka"));
                        languages1.add(new DialogListItem("Максим", "rumaksim"));
                        languages1.add(new DialogListItem("Макс (детский)", "rumax"));
                        languages1.add(new DialogListItem("Макс (взрослый)", "rumaxx"));
                        languages1.add(new DialogListItem("Марина", "rum"));
                        languages1.add(new DialogListItem("Мария", "rumaria"));
                        languages1.add(new DialogListItem("Матильда", "rumatilda"));
                        languages1.add(new DialogListItem("МикельАнджелло", "rumikelangello"));
                        languages1.add(new DialogListItem("Михаил", "rumihail"));
                        languages1.add(new DialogListItem("Мужской (Жириновский)", "rumy"));
                        languages1.add(new DialogListItem("Настя", "runast"));
                        languages1.add(new DialogListItem("Наталья", "run"));
                        languages1.add(new DialogListItem("Ника", "runik"));
                        languages1.add(new DialogListItem("Николай", "rumnik"));
                        languages1.add(new DialogListItem("Оксана", "ruoksana"));
                        languages1.add(new DialogListItem("Олег", "ruoleg"));
                        languages1.add(new DialogListItem("Ольга", "ruo"));
                        languages1.add(new DialogListItem("Оленька", "ruolenka"));
                        languages1.add(new DialogListItem("Петр", "rupetr"));
                        languages1.add(new DialogListItem("Путин", "ruputin"));
                        languages1.add(new DialogListItem("Раиса", "ruraisa"));
                        languages1.add(new DialogListItem("Рита", "rurita"));
                        languages1.add(new DialogListItem("Робот", "rurob"));
                        languages1.add(new DialogListItem("Робот (быстрый)", "rurob2"));
                        languages1.add(new DialogListItem("Робот (Коля)", "rurobotkolya"));
                        languages1.add(new DialogListItem("Робот (Маша)", "rurobotmasha"));
                        languages1.add(new DialogListItem("Сергей", "ruserg"));
                        languages1.add(new DialogListItem("Света", "rusveta"));
                        languages1.add(new DialogListItem("Славик", "ruslavik"));
                        languages1.add(new DialogListItem("Смешной (мужской)", "ruhumor"));
                        languages1.add(new DialogListItem("Татьяна", "rut"));
                        languages1.add(new DialogListItem("Ужастик", "ruhorror"));
                        languages1.add(new DialogListItem("Филипп", "rufilip"));
                        languages1.add(new DialogListItem("Экскортница", "rusexy"));
                        languages1.add(new DialogListItem("Яна", "ruyana"));
                        languages1.add(new DialogListItem("Юля (детский)", "rujul"));
                        languages1.add(new DialogListItem("Юлия", "rujulia"));

                        ArrayList<DialogListItem> languages2 = new ArrayList<>();
                        languages2.add(new DialogListItem("Украинский", "ua"));
                        languages2.add(new DialogListItem("Украинский Google", "ua2"));
                        languages2.add(new DialogListItem("Украинский Владимир", "ua3"));
                        languages2.add(new DialogListItem("Украинский Остап", "ua4"));
                        languages2.add(new DialogListItem("Украинский Полина", "ua5"));
                        languages2.add(new DialogListItem("Украинский Робот", "ua6"));
                        languages2.add(new DialogListItem("Украинский Мужской", "ua7"));
                        languages2.add(new DialogListItem("Белорусский", "by"));
                        languages2.add(new DialogListItem("Белорусский Галина", "bygalina"));
                        languages2.add(new DialogListItem("Белорусский Славик", "byslavik"));
                        languages2.add(new DialogListItem("Татарский", "tt"));
                        languages2.add(new DialogListItem("Таджикский", "tjmale"));
                        languages2.add(new DialogListItem("Казахский", "kz"));

                        ArrayList<DialogListItem> languages3 = new ArrayList<>();
                        String pack = App.This.getPackageName();
                        languages3.add(new DialogListItem("English 24hrs (male)", "enuk"));
                        languages3.add(new DialogListItem("English 24hrs (female)", "en2female"));
                        languages3.add(new DialogListItem("English UK (female)", "enbr"));
                        languages3.add(new DialogListItem("Deutsch", "de"));
                        languages3.add(new DialogListItem("Espanol", "es"));
                        languages3.add(new DialogListItem("Espanol (male)", "esmale"));
                        languages3.add(new DialogListItem("Polszczyzna", "enpl"));
                        languages3.add(new DialogListItem("Čeština", "cz"));
                        languages3.add(new DialogListItem("Magyar", "magyar"));
                        languages3.add(new DialogListItem("Latviešu", "lat"));
                        languages3.add(new DialogListItem("Brazilian", "enbrasil"));
                        languages3.add(new DialogListItem("Filipino", "ph"));
                        languages3.add(new DialogListItem("Arabic", "arabic"));
                        languages3.add(new DialogListItem("Arabic (male)", "arabics"));
                        languages3.add(new DialogListItem("Persian", "persian"));
                        languages3.add(new DialogListItem("Kannada (India)", "kannada"));
                        languages3.add(new DialogListItem("Hindi (India)", "hindi"));
                        languages3.add(new DialogListItem("Marathi (India)", "marathi"));
                        languages3.add(new DialogListItem("Turkish (male)", "trmale"));
                        languages3.add(new DialogListItem("Turkish (female)", "trfemale"));
                        languages3.add(new DialogListItem("Turkish2 (male)", "trmale2"));
                        languages3.add(new DialogListItem("Turkish2 (female)", "trfemale2"));
                        languages3.add(new DialogListItem("Indonesian (female)", "indo"));
                        languages3.add(new DialogListItem("Indonesian2 (female)", "indo3"));
                        languages3.add(new DialogListItem("Indonesian3 (male)", "indo2"));
                        languages3.add(new DialogListItem("Indonesian4 (male)", "indo4"));
                        languages3.add(new DialogListItem("Indonesian5 (male)", "indo5"));
                        languages3.add(new DialogListItem("Indonesian6 (female)", "indo6"));
                        languages3.add(new DialogListItem("Indonesian7 (female)", "indo7"));
                        languages3.add(new DialogListItem("Indonesian8 (female)", "indo8"));
                        languages3.add(new DialogListItem("Indonesian9 (female)", "indo9"));
                        languages3.add(new DialogListItem("Indonesian10 (female)", "indo10"));
                        languages3.add(new DialogListItem("Indonesian11 (female)", "indo11"));
                        languages3.add(new DialogListItem("Indonesian12 (female)", "indo12"));
                        languages3.add(new DialogListItem("Slovak (female)", "slovak"));
                        languages3.add(new DialogListItem("\u05e2\u05b4\u05d1\u05b0\u05e8\u05b4\u05d9\u05ea", "ruhw"));

                        DialogListItem google = new DialogListItem("TTS >>>", "com.google.android.tts");
                        // Whether the built-in Russian and English rows are usable depends on this
                        // package name and on the version string. Otherwise their data is "none".
                        DialogListItem russian = new DialogListItem("Русский", (!pack.startsWith("calbero.beep.pro") && !App.Version().contains("b")) ? "ru" : "none");
                        DialogListItem english = new DialogListItem("English (female)", pack.startsWith("com.dv.beep") ? "none" : "en");

                        mAdapter.list.add(google);
                        mAdapter.list.add(russian);
                        // The head of the list is always the engine row and then Russian. Under a
                        // Russian UI the Russian voices follow; under any other UI, English and
                        // the other languages come first.
                        if (App.String(R.string.language).compareTo("Русский")==0) {
                        mAdapter.list.addAll(languages1);
                        mAdapter.list.addAll(languages2);
                        mAdapter.list.add(english);
                        mAdapter.list.addAll(languages3);
                        } else {
                        mAdapter.list.add(english);
                        mAdapter.list.addAll(languages3);
                        mAdapter.list.addAll(languages2);
                        mAdapter.list.addAll(languages1);
                        }

                        PackageManager manager = App.This.getPackageManager();
                        int position = 0;
                        for (DialogListItem item : mAdapter.list) {
                            // Rows match the stored voice by data, ignoring case, so
                            // Alarm.voiceData must not be null. If no row matches, nothing is
                            // checked and position stays 0.
                            item.checked = (item.data.compareToIgnoreCase(Alarm.voiceData) == 0);
                            // DialogListItem keeps Object.equals, so indexOf finds this exact row.
                            if (item.checked) position = mAdapter.list.indexOf(item);
                            // "none" rows skip the package check and get stat 4 directly.
                            if (item.data.compareTo("none") == 0) {
                                item.stat = 4;
                            } else
                                try {
                                    // The engine row counts as present only from this versionCode
                                    // up. An older version takes the same path as a missing
                                    // package: stat 1 and disabled.
                                    if (item.data.compareTo("com.google.android.tts") == 0) {
                                        int code = manager.getPackageInfo(item.data, 0).versionCode;
                                        if (code >= 210303120)
                                            item.stat = 2;
                                        else
                                            throw new PackageManager.NameNotFoundException();
                                    } else {
                                        // A voice is offered only when a package named
                                        // "calbero.beep." plus the row's data is installed.
                                        // Only presence is checked.
                                        manager.getApplicationInfo("calbero.beep." + item.data, 0);
                                        item.stat = 4;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    item.stat = 1;
                                    item.enabled = false;
                                    item.data.compareTo("en");
                                }
                        }
                        mList.setAdapter(mAdapter);
                        // The list scrolls only when the checked row lies past the first four, so
                        // short jumps to the top are avoided.
                        if (position > 3) mList.setSelection(position);
                    }
                    // The engine is created per tap. Its init callback runs later, collects the
                    // locales, saves this list and scroll position into mCache/mFirst, and opens
                    // dialog 4. If the constructor throws, only the toast appears.
                    mAdapter.onClick = v -> {
                        try {
                            mSpeech = new TextToSpeech(App.This, status -> {

                                mLocales = new ArrayList<>();
                                // If the engine failed to start, mLocales stays empty and case 4
                                // returns without filling the dialog.
                                if (status == TextToSpeech.SUCCESS) {
                                    for (Locale locale : Locale.getAvailableLocales()) {
                                        try {
                                            // 1 is TextToSpeech.LANG_COUNTRY_AVAILABLE, so locales
                                            // the engine supports only by language (0) or with a
                                            // variant (2) are left out. An exception from one
                                            // locale is swallowed so the scan continues.
                                            int result = mSpeech.isLanguageAvailable(locale);
                                            if (result == 1)
                                                mLocales.add(locale);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }
                                mCache = mAdapter.list;
                                mFirst = mList.getFirstVisiblePosition();
                                new Dialog(4).load().show();
                            });
                        } catch(Throwable e) {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.tts_error, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    };

                    mOk.setOnClickListener(v -> {
                        // The first checked row wins. With no row checked, the stored voice stays
                        // as it was.
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                try {
                                    Alarm.voiceName = item.name;
                                } catch (Throwable e) {
                                }
                                try {
                                    Alarm.voiceData = item.data;
                                } catch (Throwable e) {
                                }
                                break;
                            }
                        }
                        dismiss();
                    });
                    break;

                // choice of a locale offered by the system TTS engine
                case 4: {

                    // mLocales is set only by the callback above, so this case must be reached
                    // through it. An empty list means nothing to offer.
                    if(mLocales.size()==0) break;
                    mTitle.setText(R.string.alarm_voice);
                    mList.setVisibility(View.VISIBLE);

                    // Preselection matches by display name. With no stored name, the current
                    // default locale is the one checked. Display names follow the device language,
                    // so a name saved under another language will not match.
                    String name = Alarm.androidName.length() != 0 ? Alarm.androidName : Locale.getDefault().getDisplayName();
                    int position = 0;
                    for (Locale locale : mLocales) {
                        DialogListItem item = new DialogListItem(locale.getDisplayName(), "");
                        item.checked = (item.name.compareToIgnoreCase(name) == 0);
                        item.stat = 5;
                        mAdapter.list.add(item);
                        if (item.checked) position = mAdapter.list.indexOf(item);
                    }
                    mAdapter.icon = true;
                    mList.setAdapter(mAdapter);
                    if (position > 3) mList.setSelection(position);

                    mOk.setOnClickListener(v -> {
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                try {
                                    Alarm.androidName = item.name;
                                } catch (Throwable e) {
                                }
                                break;
                            }
                        }
                        // The voice dialog reopens after the delay and, because mCache is still
                        // set, shows the same rows and scroll position as before.
                        mOk.postDelayed(() -> new Dialog(R.id.text_voice_name_l).load().show(), 300);
                        dismiss();
                    });

                    mNo.setOnClickListener(v -> {
                        // Cancel also goes back to the voice dialog, with the stored locale
                        // unchanged.
                        mNo.postDelayed(() -> new Dialog(R.id.text_voice_name_l).load().show(), 300);
                        dismiss();
                    });
                    break;
                }

                case R.id.text_start_l:

                    mTitle.setText(R.string.alarm_start);
                    mTime.setVisibility(View.VISIBLE);
                    // The 24-hour picker follows the voice format: 24-hour unless the 12-hour
                    // reading is chosen.
                    mTime.setIs24HourView(!Alarm.voiceAmPm);

                    // setHour/setMinute exist from API 23. Older systems use the deprecated
                    // setCurrentHour/setCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTime.setHour(Alarm.startHour);
                        mTime.setMinute(Alarm.startMin);
                    } else {
                        mTime.setCurrentHour(Alarm.startHour);
                        mTime.setCurrentMinute(Alarm.startMin);
                    }

                    mOk.setOnClickListener(v -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Alarm.startHour = mTime.getHour();
                            Alarm.startMin = mTime.getMinute();

                        } else {
                            Alarm.startHour = mTime.getCurrentHour();
                            Alarm.startMin = mTime.getCurrentMinute();

                        }
                        dismiss();
                    });
                    break;

                case R.string.audiofocus:
                    mTitle.setText(R.string.menu_help);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    // The OK button is hidden, and cancel moves to the right edge and becomes
                    // "close". The same layout is used by the other text-only dialogs.
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    mText.setText(R.string.info_system);
                    break;

                case R.string.menu_news:
                    mTitle.setText(R.string.menu_news);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    mText.setText(R.string.info_news);
                    break;

                case R.string.menu_rate:
                    mTitle.setText(R.string.menu_rate);
                    mRate.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    // RatingBar reports a float, so any rating above 3 goes on to Pack_Rate,
                    // including 3.5 if the bar allows half steps.
                    mRate.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> mRoot.postDelayed(() -> {
                        dismiss();
                        appMain(rating);
                        if (rating > 3) App.Pack_Rate(App.This.getPackageName());
                    }, 200));
                    // This runs as soon as the rating dialog is built, whether or not a rating is
                    // given.
                    appSave(9);
                    break;

                case R.string.menu_about:
                    mTitle.setText(R.string.menu_about);
                    mText.setVisibility(View.VISIBLE);

                    mOk.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mNo.getLayoutParams();
                    params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mNo.setText(R.string.butt_close);

                    String text = App.String(R.string.dialog_version) + "\n   ";
                    text = text + App.Version() + "\n\n";
                    text = text + App.String(R.string.dialog_author) + "\n   ";
                    text = text + App.String(R.string.dialog_authorname) + "\n\n";
                    text = text + App.String(R.string.dialog_thank) + "\n   ";
                    text = text + App.String(R.string.dialog_thankname);

                    mText.setText(text);
                    break;

                case R.string.dialog_cancel:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_cancel);
                    mText.setTextColor(mRegular);

                    mOk.setOnClickListener(v -> {
                        dismiss();
                        showList();
                    });
                    break;

                case R.string.butt_remove:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_remove);
                    mText.setTextColor(mRegular);

                    // enabled is cleared before Loop.Repeat so that call sees the alarm as off.
                    // Then it is removed from both stores. Any exception is swallowed so the list
                    // still shows.
                    mOk.setOnClickListener(v -> {
                        dismiss();

                        try {
                            Alarm.enabled = false;
                            Loop.Repeat(Alarm);
                            Alarms.Remove(Alarm);
                            Alarmd.Remove(Alarm);
                        } catch (Throwable e) {
                        }
                        showList();
                    });
                    break;

                case R.drawable.ic_remove:
                    mTitle.setVisibility(View.GONE);
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(R.string.dialog_remove);
                    mText.setTextColor(mRegular);

                    // Removes every alarm in mSelect. Unlike the single removal, nothing here is
                    // caught.
                    mOk.setOnClickListener(v -> {
                        dismiss();
                        Alarms.Disable(mSelect);
                        Alarms.Remove(mSelect);
                        Alarmd.Remove(mSelect);
                        contextFinish();
                    });
                    break;

                case R.id.text_volume_start_l:

                    mTitle.setText(R.string.alarm_start);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!mAmPm);
                    mTime.setCurrentHour(Alarm.volumeStartHour);
                    mTime.setCurrentMinute(Alarm.volumeStartMin);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeStartHour = mTime.getCurrentHour();
                        Alarm.volumeStartMin = mTime.getCurrentMinute();

                        dismiss();
                    });
                    break;

                case R.id.text_volume_stop_l:

                    mTitle.setText(R.string.alarm_stop);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!mAmPm);
                    mTime.setCurrentHour(Alarm.volumeStopHour);
                    mTime.setCurrentMinute(Alarm.volumeStopMin);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeStopHour = mTime.getCurrentHour();
                        Alarm.volumeStopMin = mTime.getCurrentMinute();

                        dismiss();
                    });
                    break;

                case R.id.text_stop_l:

                    mTitle.setText(R.string.alarm_stop);
                    mTime.setVisibility(View.VISIBLE);
                    mTime.setIs24HourView(!Alarm.voiceAmPm);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mTime.setHour(Alarm.stopHour);
                        mTime.setMinute(Alarm.stopMin);
                    } else {
                        mTime.setCurrentHour(Alarm.stopHour);
                        mTime.setCurrentMinute(Alarm.stopMin);
                    }

                    mOk.setOnClickListener(v -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Alarm.stopHour = mTime.getHour();
                            Alarm.stopMin = mTime.getMinute();

                        } else {
                            Alarm.stopHour = mTime.getCurrentHour();
                            Alarm.stopMin = mTime.getCurrentMinute();

                        }
                        dismiss();
                    });
                    break;

                case R.id.text_channel_l:

                    mTitle.setText(R.string.alarm_channel);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chalarm), Alarm.volumeChannel == AudioManager.STREAM_ALARM));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chmedia), Alarm.volumeChannel == AudioManager.STREAM_MUSIC));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chnotice), Alarm.volumeChannel == AudioManager.STREAM_NOTIFICATION));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chringtone), Alarm.volumeChannel == AudioManager.STREAM_RING));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_dtmf), Alarm.volumeChannel == AudioManager.STREAM_DTMF));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chsystem), Alarm.volumeChannel == AudioManager.STREAM_SYSTEM));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_chcall), Alarm.volumeChannel == AudioManager.STREAM_VOICE_CALL));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.volumeChannel = AudioManager.STREAM_ALARM;

                        if (mAdapter.list.get(0).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_ALARM;
                        else if (mAdapter.list.get(1).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_MUSIC;
                        else if (mAdapter.list.get(2).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_NOTIFICATION;
                        else if (mAdapter.list.get(3).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_RING;
                        else if (mAdapter.list.get(4).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_DTMF;
                        else if (mAdapter.list.get(5).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_SYSTEM;
                        else if (mAdapter.list.get(6).checked)
                            Alarm.volumeChannel = AudioManager.STREAM_VOICE_CALL;
                        dismiss();
                    });
                    break;

                case R.id.text_days_l:

                    mTitle.setText(R.string.alarm_days);
                    mList.setVisibility(View.VISIBLE);

                    String[] days = DateFormatSymbols.getInstance().getWeekdays();
                    mAdapter.list.add(new DialogListItem(days[Calendar.MONDAY], Alarm.dayMon));
                    mAdapter.list.add(new DialogListItem(days[Calendar.TUESDAY], Alarm.dayTue));
                    mAdapter.list.add(new DialogListItem(days[Calendar.WEDNESDAY], Alarm.dayWed));
                    mAdapter.list.add(new DialogListItem(days[Calendar.THURSDAY], Alarm.dayThu));
                    mAdapter.list.add(new DialogListItem(days[Calendar.FRIDAY], Alarm.dayFri));
                    mAdapter.list.add(new DialogListItem(days[Calendar.SATURDAY], Alarm.daySat));
                    mAdapter.list.add(new DialogListItem(days[Calendar.SUNDAY], Alarm.daySun));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.dayMon = mAdapter.list.get(0).checked;
                        Alarm.dayTue = mAdapter.list.get(1).checked;
                        Alarm.dayWed = mAdapter.list.get(2).checked;
                        Alarm.dayThu = mAdapter.list.get(3).checked;
                        Alarm.dayFri = mAdapter.list.get(4).checked;
                        Alarm.daySat = mAdapter.list.get(5).checked;
                        Alarm.daySun = mAdapter.list.get(6).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_ignore_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_silent), Alarm.ignoreSilent));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_media), Alarm.ignoreMedia));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        try {
                            Alarm.ignoreSilent = mAdapter.list.get(0).checked;
                        } catch (Throwable e) {
                        }
                        Alarm.ignoreMedia = mAdapter.list.get(1).checked;

                        // On API 23 and later, every OK opens the Do Not Disturb access screen
                        // until access is granted, whatever was checked. A missing settings screen
                        // is ignored.
                        NotificationManager notificationManager = (NotificationManager) App.This.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Throwable e) {
                                }
                            }

                        dismiss();
                    });
                    break;

                case R.id.text_melody_name_l:

                    mTitle.setText(R.string.alarm_melody);
                    mList.setVisibility(View.VISIBLE);

                    ArrayList<DialogListItem> melodies = new ArrayList<>();
                    ArrayList<DialogListItem> external = new ArrayList<>();
                    melodies.add(new DialogListItem("DV - Beep", "beep"));
                    melodies.add(new DialogListItem("DV - Beep2", "beep2"));
                    melodies.add(new DialogListItem("DV - Melody", "start"));
                    melodies.add(new DialogListItem("DV - Cuckoo", "kuku"));
                    melodies.add(new DialogListItem("DV - ICQ", "icq"));
                    melodies.add(new DialogListItem("DV - Siren", "siren"));
                    melodies.add(new DialogListItem("DV - Old clock", "oldclock"));
                    melodies.add(new DialogListItem("DV - Cool", "chix"));
                    melodies.add(new DialogListItem("DV - Bell", "bell"));
                    melodies.add(new DialogListItem("DV - Bell 1", "bell1"));
                    melodies.add(new DialogListItem("DV - Bell 2", "bell2"));
                    melodies.add(new DialogListItem("DV - Bell 3", "bell3"));
                    melodies.add(new DialogListItem("DV - Bell 4", "bell4"));
                    melodies.add(new DialogListItem("DV - Bell 5", "bell5"));
                    melodies.add(new DialogListItem("DV - Bell 6", "bell6"));
                    melodies.add(new DialogListItem("DV - Bell 7", "bell7"));
                    melodies.add(new DialogListItem("DV - Bell 8", "bell8"));
                    melodies.add(new DialogListItem("DV - Bell 9", "bell9"));
                    melodies.add(new DialogListItem("DV - Bell 10", "bell10"));
                    melodies.add(new DialogListItem("DV - Bell 11", "bell11"));
                    melodies.add(new DialogListItem("DV - Bell 12", "bell12"));
                    melodies.add(new DialogListItem("DV - Bell 13", "bell13"));
                    melodies.add(new DialogListItem("DV - Bell 14", "bell14"));
                    melodies.add(new DialogListItem("DV - Bell 15", "bell15"));
                    melodies.add(new DialogListItem("DV - Guitar", "gutar"));
                    melodies.add(new DialogListItem("DV - Robot", "robot"));
                    melodies.add(new DialogListItem("DV - Ship", "sklyanki"));
                    melodies.add(new DialogListItem("DV - USSR", "mayak"));
                    melodies.add(new DialogListItem("DV - USSR 2", "ussr2"));
                    melodies.add(new DialogListItem("DV - USSR 3", "mayak2"));
                    melodies.add(new DialogListItem("DV - USSR 4", "ussr3"));
                    melodies.add(new DialogListItem("DV - USSR 5", "ussr4"));
                    melodies.add(new DialogListItem("DV - USSR 6", "ussr5"));
                    melodies.add(new DialogListItem("DV - NEWS 1", "news1"));
                    melodies.add(new DialogListItem("DV - NEWS 2", "news2"));

                    Cursor cursor = null;
                    ArrayList<String> names = new ArrayList<>();
                    String path = "" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/";
                    try {
                        cursor = App.This.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        // On an empty cursor isAfterLast is already true and the loop does
                        // nothing. A null cursor throws inside the try, leaving only the built-in
                        // melodies.
                        cursor.moveToFirst();

                        while (cursor.isAfterLast() == false) {
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                            // One names list serves both queries. A display name seen earlier is
                            // skipped, so an external file with the same name as an internal tone
                            // never appears.
                            if (!names.contains(name)) {
                                names.add(name);
                                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                melodies.add(new DialogListItem(name, path + data));
                            }
                            cursor.moveToNext();
                        }
                    } catch (Throwable e) {
                    }
                    if (cursor != null) cursor.close();
                    try {
                        cursor = App.This.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        cursor.moveToFirst();

                        while (cursor.isAfterLast() == false) {
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                            if (!names.contains(name)) {
                                names.add(name);
                                String data = "EXTERNAL://" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                external.add(new DialogListItem(name, data));
                            }
                            cursor.moveToNext();
                        }
                    } catch (Throwable e) {
                    }
                    if (cursor != null) cursor.close();

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_external);
                    mCheckBox.setChecked(App.External() == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Both lists were filled before the dialog opened. A permission
                            // granted in response to this request shows its files only the next
                            // time the dialog is built.
                            if (canAccessStorage() == false) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM, 0, 0);
                                toast.show();
                            }
                            if (canAccessStorage() == false || canReadStorage() == false) {
                                try {
                                    String[] permissions = INITIAL_PERMS;
                                    // From API 33, audio files are read under READ_MEDIA_AUDIO
                                    // instead of the storage permissions.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        permissions = INITIAL_PERMS_33;
                                    }
                                    requestPermissions(permissions, 1337);
                                } catch (Throwable e) {
                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        }

                        App.External(isChecked);
                        mAdapter.list.clear();
                        mAdapter.list.addAll(isChecked ? external : melodies);

                        int position = 0;
                        for (DialogListItem item : mAdapter.list) {
                            item.stat = 3;
                            // When a single hour is being edited, that hour's current melody is
                            // preselected instead of the alarm's own melody. An empty string
                            // matches no row.
                            String data = mHour != -1 && mCache != null ? mCache.get(mHour).data : Alarm.melodyData;
                            item.checked = (item.data.compareToIgnoreCase(data) == 0);
                            if (item.checked) position = mAdapter.list.indexOf(item);
                        }
                        mAdapter.icon = true;
                        mList.setAdapter(mAdapter);
                        if (position > 3) mList.setSelection(position);
                    });
                    mCheckBox.setChecked(App.External());

                    mOk.setOnClickListener(v -> {
                        for (DialogListItem item : mAdapter.list) {
                            if (item.checked) {
                                // mHour of -1 means the picker edits the alarm's own melody.
                                // Otherwise the choice goes into the cached hour row, which is
                                // marked checked.
                                if (mHour == -1) {
                                    try {
                                        Alarm.melodyName = item.name;
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        Alarm.melodyData = item.data;
                                    } catch (Throwable e) {
                                    }
                                } else {
                                    try {
                                        mCache.get(mHour).data = item.data;
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        mCache.get(mHour).checked = true;
                                    } catch (Throwable e) {
                                    }
                                }
                                break;
                            }
                        }
                        // mHour is reset before the per-hour list reopens. That list picks up the
                        // edited rows from mCache.
                        if (mHour != -1) {
                            mHour = -1;
                            mOk.postDelayed(() -> new Dialog(R.id.text_melody_every_l).load().show(), 200);
                        }
                        dismiss();
                    });
                    // Only in per-hour mode does cancel return to the hour list. Otherwise the
                    // default cancel is kept.
                    if (mHour != -1) mNo.setOnClickListener(v -> {
                        mHour = -1;
                        mNo.postDelayed(() -> new Dialog(R.id.text_melody_every_l).load().show(), 200);
                        dismiss();
                    });
                    break;

                case R.id.text_melody_number_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.melodyNumber);

                    mSeekBar.setMax(8);
                    // Progress 0..8 stands for counts 1..9.
                    mSeekBar.setProgress(Alarm.melodyNumber - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_hours);
                    // Same two-step setChecked as the volume dialog. The opposite value comes
                    // first and the stored value after the listener, so the listener fires once
                    // and sets the bar's enabled state and colour.
                    mCheckBox.setChecked(Alarm.melodyHours == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mSeekBar.setEnabled(isChecked == false);
                        mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                    });
                    mCheckBox.setChecked(Alarm.melodyHours);

                    mOk.setOnClickListener(v -> {
                        Alarm.melodyNumber = mSeekBar.getProgress() + 1;
                        Alarm.melodyHours = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;

                case R.id.text_melody_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.melodyPause);

                    mSeekBar.setMax(198);
                    // Same 10..1990 mapping in steps of 10: p = (value − 10) / 10.
                    mSeekBar.setProgress((Alarm.melodyPause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.melodyPause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                case R.id.text_melody_before_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_before), Alarm.melodyBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_after), Alarm.melodyBefore == false));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        // True only when the "before" row is checked.
                        Alarm.melodyBefore = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_melody_every_l:

                    mTitle.setText(R.string.alarm_every);
                    mList.setVisibility(View.VISIBLE);
                    mAdapter.icon = true;
                    mAdapter.single = false;

                    // Returning from the per-hour melody picker: reuse the edited rows and scroll
                    // position, then clear the cache. Otherwise the rows are rebuilt from the
                    // stored hour fields.
                    if (mCache != null) {
                        mAdapter.list = mCache;
                        mList.setAdapter(mAdapter);
                        mList.setSelection(mFirst);
                        mCache = null;
                    } else {

                        // Only minute and hour are set, so the label shows the whole hour in
                        // mFormat. For example, i = 13 under a 12-hour format gives "1:00 PM".
                        int position = -1;
                        mCalendar.set(Calendar.MINUTE, 0);
                        String[] hours = {Alarm.hour0, Alarm.hour1, Alarm.hour2, Alarm.hour3, Alarm.hour4, Alarm.hour5, Alarm.hour6, Alarm.hour7, Alarm.hour8, Alarm.hour9, Alarm.hour10,
                                Alarm.hour11, Alarm.hour12, Alarm.hour13, Alarm.hour14, Alarm.hour15, Alarm.hour16, Alarm.hour17, Alarm.hour18, Alarm.hour19, Alarm.hour20, Alarm.hour21, Alarm.hour22, Alarm.hour23};
                        for (int i = 0; i < 24; i++) {
                            mCalendar.set(Calendar.HOUR_OF_DAY, i);
                            DialogListItem item = new DialogListItem(mFormat.format(mCalendar.getTime()), hours[i]);
                            // An hour counts as on exactly when it has a melody string.
                            item.checked = (hours[i].length() != 0);
                            item.stat = 2;
                            mAdapter.list.add(item);
                            // position keeps the first checked hour, not the last.
                            if ((position == -1) && item.checked) position = mAdapter.list.indexOf(item);
                        }
                        mList.setAdapter(mAdapter);
                        if (position > 3) mList.setSelection(position);
                    }
                    // Each hour row's tag is its index 0..23. It is kept in mHour while the melody
                    // picker is open, together with the rows and scroll position.
                    mAdapter.onClick = v -> {
                        mHour = (int) v.getTag();
                        mCache = mAdapter.list;
                        mFirst = mList.getFirstVisiblePosition();
                        new Dialog(R.id.text_melody_name_l).load().show();
                    };

                    mOk.setOnClickListener(new View.OnClickListener() {

                        // Unchecked rows save "". A row that was checked with no melody also saves
                        // "", so it loads unchecked next time.
                        private String getData(int i) {
                            return mAdapter.list.get(i).checked ? mAdapter.list.get(i).data : "";
                        }

                        @Override
                        public void onClick(View v) {

                            Alarm.hour0 = getData(0);
                            Alarm.hour1 = getData(1);
                            Alarm.hour2 = getData(2);
                            Alarm.hour3 = getData(3);
                            Alarm.hour4 = getData(4);
                            Alarm.hour5 = getData(5);
                            Alarm.hour6 = getData(6);
                            Alarm.hour7 = getData(7);
                            Alarm.hour8 = getData(8);
                            Alarm.hour9 = getData(9);
                            Alarm.hour10 = getData(10);
                            Alarm.hour11 = getData(11);
                            Alarm.hour12 = getData(12);
                            Alarm.hour13 = getData(13);
                            Alarm.hour14 = getData(14);
                            Alarm.hour15 = getData(15);
                            Alarm.hour16 = getData(16);
                            Alarm.hour17 = getData(17);
                            Alarm.hour18 = getData(18);
                            Alarm.hour19 = getData(19);
                            Alarm.hour20 = getData(20);
                            Alarm.hour21 = getData(21);
                            Alarm.hour22 = getData(22);
                            Alarm.hour23 = getData(23);

                            dismiss();
                        }
                    });
                    break;

                case R.id.text_alarm_buttons_l:

                    mTitle.setText(R.string.alarm_buttons);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_dismiss), Alarm.alarmDismiss));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_snooze), Alarm.alarmSnooze));
                    mAdapter.single = false;
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmDismiss = mAdapter.list.get(0).checked;
                        Alarm.alarmSnooze = mAdapter.list.get(1).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_alarm_repeat_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.alarmRepeat);

                    mSeekBar.setMax(8);
                    mSeekBar.setProgress(Alarm.alarmRepeat - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmRepeat = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                case R.id.text_alarm_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("30");
                    mSeekValue.setText("" + Alarm.alarmPause);

                    mSeekBar.setMax(29);
                    // Progress 0..29 stands for 1..30.
                    mSeekBar.setProgress(Alarm.alarmPause - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmPause = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                case R.id.text_alarm_restart_l:

                    mTitle.setText(R.string.alarm_snooze_after);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("30");
                    mSeekValue.setText("" + Alarm.alarmRestart);

                    mSeekBar.setMax(29);
                    // Progress 0..29 stands for 1..30.
                    mSeekBar.setProgress(Alarm.alarmRestart - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.alarmRestart = mSeekBar.getProgress() + 1;

                        dismiss();
                    });
                    break;

                case R.id.text_vibra_before_l:

                    mTitle.setText(R.string.alarm_ignore);
                    mList.setVisibility(View.VISIBLE);

                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_before), Alarm.vibraBefore));
                    mAdapter.list.add(new DialogListItem(App.String(R.string.alarm_after), Alarm.vibraBefore == false));
                    mList.setAdapter(mAdapter);

                    mOk.setOnClickListener(v -> {
                        // True only when the "before" row is checked.
                        Alarm.vibraBefore = mAdapter.list.get(0).checked;

                        dismiss();
                    });
                    break;

                case R.id.text_vibra_number_l:

                    mTitle.setText(R.string.alarm_number);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("9");
                    mSeekValue.setText("" + Alarm.vibraNumber);

                    mSeekBar.setMax(8);
                    // Progress 0..8 stands for 1..9.
                    mSeekBar.setProgress(Alarm.vibraNumber - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_hours);
                    // Set to the opposite first, so the setChecked after the listener is a real
                    // change and applies the bar state once.
                    mCheckBox.setChecked(Alarm.vibraHours == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mSeekBar.setEnabled(isChecked == false);
                        mSeekValue.setTextColor(isChecked ? mCaption : mRegular);
                    });
                    mCheckBox.setChecked(Alarm.vibraHours);

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraNumber = mSeekBar.getProgress() + 1;
                        Alarm.vibraHours = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;

                case R.id.text_vibra_pause_l:

                    mTitle.setText(R.string.alarm_pause);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.vibraPause);

                    mSeekBar.setMax(198);
                    // Same 10..1990 step-10 mapping as the other pause bars.
                    mSeekBar.setProgress((Alarm.vibraPause - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraPause = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                case R.id.text_vibra_duration_l:

                    mTitle.setText(R.string.alarm_duration);
                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("10");
                    mSeekRight.setText("1990");
                    mSeekValue.setText("" + Alarm.vibraDuration);

                    mSeekBar.setMax(198);
                    // Same 10..1990 step-10 mapping.
                    mSeekBar.setProgress((Alarm.vibraDuration - 10) / 10);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress * 10 + 10));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mOk.setOnClickListener(v -> {
                        Alarm.vibraDuration = mSeekBar.getProgress() * 10 + 10;

                        dismiss();
                    });
                    break;

                case R.id.text_interval_l:

                    mTitle.setText(R.string.alarm_interval_desc);
                    mText.setVisibility(View.VISIBLE);

                    mSeek.setVisibility(View.VISIBLE);

                    mSeekLeft.setText("1");
                    mSeekRight.setText("60");
                    mSeekValue.setText("" + Alarm.interval);

                    mSeekBar.setMax(59);
                    // Progress 0..59 stands for 1..60.
                    mSeekBar.setProgress(Alarm.interval - 1);
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            mSeekValue.setText("" + (progress + 1));
                            // interval() receives the 0-based progress, not the shown value.
                            interval(mCheckBox.isChecked(), progress);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    mCheck.setVisibility(View.VISIBLE);
                    mCheckText.setText(R.string.alarm_begin);
                    // Opposite value first, then the stored value after the listener, so
                    // interval() is called once with the starting state.
                    mCheckBox.setChecked(Alarm.begin == false);
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        interval(isChecked, mSeekBar.getProgress());
                    });
                    mCheckBox.setChecked(Alarm.begin);

                    mOk.setOnClickListener(v -> {
                        Alarm.interval = mSeekBar.getProgress() + 1;
                        Alarm.begin = mCheckBox.isChecked();

                        dismiss();
                    });
                    break;
            }
            return this;
        }
    }

    /**
     * Requested below API 33 when picking external melodies.
     */
    private static final String[] INITIAL_PERMS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    public static String[] INITIAL_PERMS_33 = {"android.permission.READ_MEDIA_AUDIO"};
    /**
     * The field is named like its type, and in expressions such as Alarm.voicePause Java resolves
     * the name to this field rather than the class. Every "Alarm." in the dialogs therefore reads
     * and writes this one instance.
     */
    private Alarm Alarm;
    private ListView mList;
    private ScrollView mScroll;
    /**
     * Alarms marked for removal by the ic_remove dialog.
     */
    private ArrayList<Alarm> mSelect = new ArrayList<>();
    private int mCaption;
    private int mRegular;
    private SimpleDateFormat mFormat;
    private ArrayList<Locale> mLocales;
    /**
     * First visible row, saved before a nested dialog opens and restored on return.
     */
    private int mFirst;
    private ListAdapter mAdapter;
    private boolean mAmPm;
    /**
     * Rows kept while a nested dialog is open. It is shared by the voice/locale pair and the
     * hour/melody pair, and cleared once restored.
     */
    private ArrayList<DialogListItem> mCache;
    private Calendar mCalendar;
    /**
     * Index of the hour row being given a melody, or −1 while the picker edits the alarm itself.
     */
    private int mHour;
    /**
     * Kept in a field so the init callback can query the same engine.
     */
    private TextToSpeech mSpeech;

}
