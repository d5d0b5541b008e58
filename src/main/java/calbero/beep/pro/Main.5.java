package calbero.beep.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Alarmd;
import calbero.beep.pro.data.Alarms;
import calbero.beep.pro.data.Loop;
import calbero.beep.pro.helper.Ads;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ArrayList<Alarm> mSelect = new ArrayList<>();

    private ListView mList;
    private ListAdapter mAdapter;

    private Alarm Alarm;

    private Calendar mCalendar;
    private SimpleDateFormat mFormat;

    private StringBuilder mBuilder;
    private String mString;
    private String[] mDays;

    private AlertDialog Dialog_2;

    private int mRegular;
    private int mAccent;
    private int mColors;
    private int mCaption;

    private class Dialog {
        private final int NONE = 0;

        private final int LOAD = 1;

        private final int NEXT = 2;

        private final int MELODY = 3;
        private final int VOICE = 4;
        private final int ANDROID = 5;

        private View mRoot;

        private TextView mTitle;
        private TextView mText;
        private ListView mList;
        private TimePicker mTime;
        private Button mOk;
        private Button mNo;
        private RelativeLayout mCheck;
        private CheckBox mCheckBox;
        private TextView mCheckText;
        private LinearLayout mSeek;
        private TextView mSeekLeft;
        private TextView mSeekValue;
        private TextView mSeekRight;
        private SeekBar mSeekBar;
        private RatingBar mRate;

        private ListAdapter mAdapter;

        private int id = NONE;

        public Dialog(int ID) {
            id = ID;

            mRoot = (View) getLayoutInflater().inflate(R.layout.dialog, null);

            // dialog_tp replaces the default layout when App.TimepickerCheck() holds. Both layouts
            // must provide every view id looked up below.
            if (App.TimepickerCheck()) mRoot = (View) getLayoutInflater().inflate(R.layout.dialog_tp, null);

            mTitle = mRoot.findViewById(R.id.dialog_title);
            mText = mRoot.findViewById(R.id.dialog_text);
            mList = mRoot.findViewById(R.id.dialog_list);
            mTime = mRoot.findViewById(R.id.dialog_time);
            mOk = mRoot.findViewById(R.id.dialog_butt_ok);
            mNo = mRoot.findViewById(R.id.dialog_butt_no);
            mSeek = mRoot.findViewById(R.id.dialog_seek);
            mSeekLeft = mRoot.findViewById(R.id.dialog_seek_left);
            mSeekValue = mRoot.findViewById(R.id.dialog_seek_value);
            mSeekRight = mRoot.findViewById(R.id.dialog_seek_right);
            mSeekBar = mRoot.findViewById(R.id.dialog_seek_bar);
            mCheck = mRoot.findViewById(R.id.dialog_check);
            mCheckBox = mRoot.findViewById(R.id.dialog_check_box);
            mCheckText = mRoot.findViewById(R.id.dialog_check_text);
            mRate = mRoot.findViewById(R.id.dialog_rate);

            // Colours come from the activity fields, so those must be set before any Dialog is
            // built.
            mTitle.setTextColor(mRegular);
            mText.setTextColor(mCaption);
            mSeekLeft.setTextColor(mCaption);
            mSeekValue.setTextColor(mRegular);
            mSeekRight.setTextColor(mCaption);
            mCheckText.setTextColor(mRegular);
            mOk.setTextColor(mAccent);
            mNo.setTextColor(mAccent);

            mList.setDividerHeight(0);
            mAdapter = new ListAdapter();

            mNo.setOnClickListener((View v) -> {
                dismiss();
            });

            Ads.showBanner(App.This, Main.this, mRoot, 1);

            // Makes the label a tap target for its checkbox.
            mCheckText.setOnClickListener((View v) -> {
                mCheckBox.setChecked(!mCheckBox.isChecked());
            });
        }

        /**
         * The dialog closes after 100 ms, but the checks and texts are saved at once, and only
         * while an alarm is being edited.
         */
        public void dismiss() {
            mRoot.postDelayed(() -> {
                if (Dialog_2 != null) {
                    Dialog_2.dismiss();
                    Dialog_2 = null;
                }
                if (mAdapter.play != null) mAdapter.play.Passed = true;
            }, 100);

            if (Alarm != null) {
                // Raises the pause flag first, so views toggled in the next 300 ms switch at once
                // instead of animating.
                Visibility.setPause();
                saveChecks();
                saveTexts();
            }
        }

        /**
         * Fills mText with the trigger times from the alarm's start to its stop, one line per
         * hour. The step is min + 1 minutes, so min = 14 from 8:30 gives "8:30, 8:45" and then
         * 9:00 on a new line. Needs Alarm, mCalendar and mFormat set, and it overwrites the shared
         * mCalendar.
         */
        public void interval(boolean alarm, int min) {
            min++;

            // A fixed date is used so only the time of day counts.
            mCalendar.set(2020, 1, 2, Alarm.stopHour, Alarm.stopMin, 0);
            long stop = mCalendar.getTimeInMillis();
            mCalendar.set(2020, 1, 2, Alarm.startHour, Alarm.startMin, 0);
            // mine follows the calendar's minute so the loop can tell when an hour boundary is
            // crossed.
            int mine = Alarm.startMin;

            // A start not before the stop means the range begins on the previous day.
            if (Alarm.startHour * 60 + Alarm.startMin >= Alarm.stopHour * 60 + Alarm.stopMin) {
                mCalendar.add(Calendar.DAY_OF_YEAR, -1);
            }

            boolean hits = false;

            StringBuilder builder = new StringBuilder(0);
            ArrayList<String> builderList = new ArrayList<>();

            // The stop time is inclusive: a time landing exactly on it is still listed.
            while (mCalendar.getTimeInMillis() <= stop) {
                if (!hits) {
                    builder.append(mFormat.format(mCalendar.getTime()));

                    // Once a line passes 30 characters it gets " ..." and the rest of that hour is
                    // left out of the text, though the loop keeps stepping.
                    if (builder.length() > 30) {
                        hits = true;
                        builder.append(" ...");
                    }
                }

                mCalendar.add(Calendar.MINUTE, min);

                mine += min;
                
                if (mine > 59) {
                    mine -= 60;

                    // For an alarm each new hour restarts at minute 0 instead of carrying the
                    // overflow, so 8:50 plus 20 minutes shows as 9:00, not 9:10.
                    if (alarm) {
                        mCalendar.set(Calendar.MINUTE, 0);
                        mine = 0;
                    }

                    builder.append("\r\n");

                    builderList.add(builder.toString());
                    builder.setLength(0);

                    hits = false;
                } else {
                    if (!hits) {
                        builder.append(", ");
                    }
                }
            }

            if (builder.length() > 0) builderList.add(builder.toString());

            builder.setLength(0);

            int b = 0;
            int s = builderList.size();

            // Long lists keep the first two lines and the last two.
            for (b = 0; b < s; b++) {
                if (b >= 2 && s >= 6) {
                    builder.append("...\r\n");
                    builder.append(builderList.get(s - 2));
                    builder.append(builderList.get(s - 1));
                    break;
                }

                builder.append(builderList.get(b));
            }

            // Each fragment ends in a two-character separator that the substring trims. The ", "
            // placeholder turns an empty result into empty text instead of a negative end index.
            String text = builder.length() == 0 ? ", " : builder.toString();

            mText.setText(text.substring(0, text.length() - 2));
        }
    }

    /**
     * Shows or hides a view with a fade, except during the pause window, when the change applies
     * instantly.
     */
    private static class Visibility {

        /**
         * Static, so one pause covers every Visibility instance.
         */
        private static boolean Pause;

        private View mLayout;

        public Visibility(View view) {
            mLayout = view;
        }

        public static boolean getPause() {
            return Pause;
        }

        /**
         * The flag is cleared about 300 ms later on a background thread, not on the UI thread.
         */
        public static void setPause() {
            Pause = true;

            new Thread() {
                @Override
                public void run() {
                    App.Sleep(300L);
                    Pause = false;
                }
            }.start();
        }

        public void setVisibility(boolean visible) {
            if (Pause) {
                mLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                mLayout.setAlpha(visible ? 1 : 0);

                return;
            }

            // Only a GONE view fades in. It is made visible at alpha 0 when the animation starts,
            // so it does not flash at full opacity.
            if (visible) {
                if (mLayout.getVisibility() == View.GONE) {
                    mLayout.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator p1) {
                            super.onAnimationStart(p1);
                            mLayout.setVisibility(View.VISIBLE);
                            mLayout.setAlpha(0f);
                        }
                    });
                }
            } else {
                // Only a VISIBLE view fades out. It becomes GONE when the fade ends, so it keeps
                // its space until then.
                if (mLayout.getVisibility() == View.VISIBLE) {
                    mLayout.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator p1) {
                            super.onAnimationEnd(p1);
                            mLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    private class ListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private boolean mChanged;

        @Override
        public int getCount() {
            return Alarms.Size();
        }

        @Override
        public Object getItem(int position) {
            return Alarms.Get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_alarm, null);
                item = newView(convertView);
                convertView.setTag(item);
            } else {
                item = (ListItem) convertView.getTag();
            }

            // Row highlight follows whether this alarm is in mSelect.
            convertView.setActivated(mSelect.contains(Alarms.Get(position)));

            bindView(item, position);

            return convertView;
        }

        public ListItem newView(View view) {
            ListItem item = new ListItem();

            item.start = (TextView) view.findViewById(R.id.item_start);
            item.stop = (TextView) view.findViewById(R.id.item_stop);
            item.name = (TextView) view.findViewById(R.id.item_title);
            item.days = (TextView) view.findViewById(R.id.item_days);
            item.note = (TextView) view.findViewById(R.id.item_notes);
            item.check = (CheckBox) view.findViewById(R.id.item_check);

            item.check.setOnCheckedChangeListener(this);

            item.start.setBackgroundColor(mColors);
            item.stop.setBackgroundColor(mColors);
            item.days.setTextColor(mAccent);
            item.note.setTextColor(mCaption);

            item.back = (RelativeLayout) view.findViewById(R.id.item_check_back);
            item.back.setOnClickListener(this);

            return item;
        }

        public void bindView(ListItem item, int position) {
            final Alarm ai = Alarms.Get(position);

            // Ignore check changes made while binding.
            mChanged = false;

            final int p = position;
            // Recycled rows reuse the checkbox, so the position tag must be refreshed on every
            // bind; onCheckedChanged reads it.
            item.check.setTag(p);
            item.check.setChecked(ai.enabled);
            item.back.setContentDescription(ai.enabled ? getString(R.string.butt_on) : getString(R.string.butt_off));
            
            item.check.setEnabled(App.State());
            // A tap on the row's check area reaches the checkbox through this tag.
            item.back.setTag(item.check);

            // From here on, checkbox changes count as user actions and are saved.
            mChanged = true;

            // Rows are dimmed with the caption colour when App.State() is false or the alarm is
            // off.
            int color = App.State() && ai.enabled ? mRegular : mCaption;

            item.name.setTextColor(color);
            item.start.setTextColor(color);
            item.stop.setTextColor(color);

            String name;

            // Unnamed entries get a generic title. Row 0 shows it bare, and later rows add "
            // #position", so position 3 ends in " #3".
            if (ai.name.length() == 0) {
                if (ai.alarm) {
                    String alarm = getResources().getString(R.string.alarm_alarm);
                    name = position > 0 ? getResources().getString(R.string.alarm_alarm) + " #" + position : alarm;

                    item.name.setVisibility(View.VISIBLE);
                    item.name.setText(name);
                } else {
                    String says = getResources().getString(R.string.alarm_says);
                    name = position > 0 ? getResources().getString(R.string.alarm_says) + " #" + position : says;

                    item.name.setVisibility(View.VISIBLE);
                    item.name.setText(name);
                }
            } else {
                item.name.setVisibility(View.VISIBLE);
                item.name.setText(ai.name);
            }

            mCalendar.set(0, 0, 0, ai.startHour, ai.startMin, 0);
            mString = mFormat.format(mCalendar.getTime());

            if (mString.length() == 0) {
                item.start.setVisibility(View.GONE);
            } else {
                item.start.setVisibility(View.VISIBLE);
                item.start.setText(mString);
            }

            mCalendar.set(0, 0, 0, ai.stopHour, ai.stopMin, 0);
            mString = mFormat.format(mCalendar.getTime());

            // Alarms show only a start time.
            if (mString.length() == 0 || ai.alarm) {
                item.stop.setVisibility(View.GONE);
            } else {
                item.stop.setVisibility(View.VISIBLE);
                item.stop.setText(mString);
            }

            mBuilder.setLength(0);

            // Days are listed Monday first and Sunday last. mDays is indexed like Calendar day
            // constants, where 1 is Sunday and 2 is Monday.
            if (ai.dayMon) mBuilder.append(mDays[2]).append(", ");
            if (ai.dayTue) mBuilder.append(mDays[3]).append(", ");
            if (ai.dayWed) mBuilder.append(mDays[4]).append(", ");
            if (ai.dayThu) mBuilder.append(mDays[5]).append(", ");
            if (ai.dayFri) mBuilder.append(mDays[6]).append(", ");
            if (ai.daySat) mBuilder.append(mDays[7]).append(", ");
            if (ai.daySun) mBuilder.append(mDays[1]).append(", ");

            mString = mBuilder.toString();

            if (mString.length() == 0) {
                item.days.setVisibility(View.GONE);
            } else {
                item.days.setVisibility(View.VISIBLE);
                item.days.setText(mString.substring(0, mString.length() - 2));
            }

            ArrayList<String> notes = new ArrayList<String>();

            if (ai.voice) notes.add(App.String(R.string.alarm_voice).toLowerCase() + " - " + ai.voiceName.toLowerCase());
            // Voice goes in first. Melody and vibration go to the front when their Before flag is
            // set, otherwise to the end, so with both flags set the order is vibration, melody,
            // voice.
            if (ai.melody) notes.add(ai.melodyBefore ? 0 : notes.size(), App.String(R.string.alarm_melody).toLowerCase() + " " + ai.melodyData);
            if (ai.vibra) notes.add(ai.vibraBefore ? 0 : notes.size(), App.String(R.string.alarm_vibra).toLowerCase());
            if (ai.interval > 0 && !ai.alarm) notes.add(App.String(R.string.alarm_interval).toLowerCase() + " - " + ai.interval + App.String(R.string.alarm_minutes).toLowerCase());

            // The next-run text is stored per alarm id in default preferences; "---" shows when
            // none is stored.
            String next = PreferenceManager.getDefaultSharedPreferences(App.This).getString("next_" + ai.id, "---");

            notes.add(App.String(R.string.butt_on).toLowerCase() + " " + next);

            mBuilder.setLength(0);

            for (String o : notes) {
                mBuilder.append(o).append("\n");
            }

            mString = mBuilder.toString();

            if (mString.length() == 0) {
                item.note.setVisibility(View.GONE);
            } else {
                item.note.setVisibility(View.VISIBLE);
                item.note.setText(mString.substring(0, mString.length() - 1));
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_check_back) {
                CheckBox check = (CheckBox) v.getTag();

                // Hands the inverted state straight to the handler without touching the checkbox;
                // the rebind after notifyDataSetChanged then shows the new state.
                onCheckedChanged(check, !check.isChecked());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Drops changes fired while bindView sets the box.
            if (!mChanged) return;

            Alarm ai = Alarms.Get((int) buttonView.getTag());

            ai.enabled = isChecked;

            // The alarm at the tagged position is changed in place and passed to Loop and Alarmd,
            // then every row is rebound.
            Loop.Repeat(ai);
            Alarmd.Update(ai);
            notifyDataSetChanged();
        }
    }

    private class ListItem {
        public RelativeLayout back;
        public CheckBox check;
        public TextView start;
        public TextView stop;
        public TextView name;
        public TextView days;
        public TextView note;
    }
}
