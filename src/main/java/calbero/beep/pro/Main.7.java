package calbero.beep.pro;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import calbero.beep.pro.data.Alarm;
import calbero.beep.pro.data.Play;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;


public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private AppCompatActivity mActivity;
    private int mAccent;
    private int mRegular;
    private AlertDialog Dialog_2;

    private Alarm Alarm;

    private class Dialog {

        private View mRoot;
        private int id;

        public void show() {
            try {
                            Dialog_2 = new AlertDialog.Builder(mActivity).create();
                            // Not cancelable, so back and outside taps do nothing and the dialog
                            // closes only through dismiss().
                            Dialog_2.setCancelable(false);
                            Dialog_2.show();
                            Dialog_2.setContentView(mRoot);
                            // Setting the content after show() matters, because showing an
                            // AlertDialog installs its own layout, which would replace any view
                            // set earlier. Any failure while building or showing leaves Dialog_2
                            // null.
                            Objects.requireNonNull(Dialog_2.getWindow()).setBackgroundDrawableResource((App.Theme() ? R.drawable.dialog_dark : R.drawable.abc_popup_background_mtrl_mult));
                        } catch (Throwable e) {
                           Dialog_2 = null;
                        }
        }
        private class ListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();
            public boolean single = true;
            public boolean icon = false;
            public View.OnClickListener onClick;

            public CompoundButton.OnCheckedChangeListener onChange;

           public Play play;
            // false while binding, so the check listeners ignore programmatic changes
            private boolean mChanged;

            /**
             * Recycled rows keep their holder in the view tag, so each widget is looked up only
             * once per row view.
             */
            public View getView(int position, View view, ViewGroup parent) {
                DialogListItem item;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listitem_dialog, null);
                    item = newView(view);
                    view.setTag(item);
                } else {
                    item = (DialogListItem) view.getTag();
                }
                bindView(item, position);
                return view;
            }

            public void bindView(DialogListItem item, int position) {
                // The flag stays off until every setChecked call below has run. Raising it earlier
                // would let binding overwrite the checked state in the list.
                mChanged = false;
                DialogListItem data = (DialogListItem) list.get(position);
                if (single) {
                    // The position tag is what onCheckedChanged reads to find the entry.
                    item.radio.setTag(Integer.valueOf(position));
                    item.radio.setChecked(data.checked);
                    item.radio.setEnabled(data.enabled);
                } else {
                    item.check.setTag(Integer.valueOf(position));
                    item.check.setChecked(data.checked);
                    item.check.setContentDescription(getString(R.string.butt_on));
                }
                // stat 0 shows no action button. stat 1 shows load plus play, stat 2 shows a next
                // arrow, and 3 or more show play plus a remove button.
                if (data.stat != 0) {
                    item.butt.setTag(Integer.valueOf(position));
                    item.butt.setVisibility(View.VISIBLE);

                    if (data.stat == 1) {
                        item.draw.setBackgroundResource(R.drawable.ic_load);
                        item.draw2.setBackgroundResource(R.drawable.ic_play);
                        item.butt2.setVisibility(View.VISIBLE);
                      item.butt.setContentDescription(getString(R.string.butt_add));
                        item.butt3.setVisibility(View.GONE);
                        item.butt2.setTag(Integer.valueOf(position));
                    } else if (data.stat == 2) {
                        item.draw.setBackgroundResource(R.drawable.ic_next);
                        item.butt2.setVisibility(View.GONE);
                        item.butt3.setVisibility(View.GONE);
                    } else {
                        item.draw.setBackgroundResource(R.drawable.ic_play);
                        item.butt2.setVisibility(View.GONE);
                        item.butt3.setVisibility(View.VISIBLE);
                        item.draw3.setBackgroundResource(R.drawable.ic_remove);
                        item.draw3.getBackground().setColorFilter(mAccent, PorterDuff.Mode.SRC_ATOP);
                        item.butt3.setTag(Integer.valueOf(position));
                       item.butt.setContentDescription(getString(R.string.app_tellme));
                    }
                    item.draw.getBackground().setColorFilter(mAccent, PorterDuff.Mode.SRC_ATOP);
                }
                item.text.setText(data.name);
                // Tagging the name with its radio or check makes a tap on the text toggle that
                // control, through the first branch of onClick.
                item.text.setTag(R.id.list_item_name, (single ? item.radio : item.check));
                mChanged = true;
            }

            /**
             * Only the control matching single is found and wired. single must not change once
             * rows exist, or recycled holders would have a null radio or check.
             */
            public DialogListItem newView(View view) {
                DialogListItem item = new DialogListItem();
                if (single) {
                    item.radio = view.findViewById(R.id.list_item_radio);
                    item.radio.setVisibility(View.VISIBLE);
                    item.radio.setOnCheckedChangeListener(this);
                } else {
                    item.check = view.findViewById(R.id.list_item_check);
                    item.check.setVisibility(View.VISIBLE);
                    item.check.setOnCheckedChangeListener(this);
                }
                // The button and icon fields stay null unless icon is set, so any entry with a
                // nonzero stat needs icon to be true.
                if (icon) {
                    item.draw = view.findViewById(R.id.list_item_draw);
                    item.draw2 = view.findViewById(R.id.list_item_draw2);
                    item.draw3 = view.findViewById(R.id.list_item_draw3);
                    item.butt = view.findViewById(R.id.list_item_butt);
                    item.butt2 = view.findViewById(R.id.list_item_butt_play);
                    item.butt3 = view.findViewById(R.id.list_item_butt_info);
                    item.butt.setOnClickListener(this);
                    item.butt2.setOnClickListener(this);
                    item.butt3.setOnClickListener(this);
                }
                item.text = view.findViewById(R.id.list_item_name);
                item.text.setTextColor(mRegular);
                item.text.setOnClickListener(this);
                return item;
            }
            public int getCount() {
                return this.list.size();
            }

            public Object getItem(int position) {
                return this.list.get(position);
            }

            public long getItemId(int position) {
                // The row id is simply the position, so ids are not stable if the list is
                // reordered.
                return position;
            }

            public void onClick(View v) {
                // Only the name text carries this tag. The action buttons fall through and use
                // their Integer position tag set in bindView.
                CompoundButton rb = (CompoundButton) v.getTag(R.id.list_item_name);
                if (rb != null) {
                    if (rb.isEnabled()) {
                        rb.setChecked(!rb.isChecked());
                    }
                    return;
                }
                int position = ((Integer) v.getTag()).intValue();
                final DialogListItem item = (DialogListItem) this.list.get(position);
                // findViewById on a view returns the view itself when its own id matches, so this
                // works out which button was clicked.
                if (v == ((RelativeLayout) v.findViewById(R.id.list_item_butt_play))) {
                    Alarm alarm;
                    alarm = new Alarm();
                    alarm.voiceData = item.data;
                    Alarm.voiceHour= true;
                    Alarm.voiceMin = true;
                    alarm.voiceAmPm = Alarm.voiceAmPm;
                    alarm.voicePause = Alarm.voicePause;
                    play = new Play(alarm, 30);
                    play.start();
                } else if (v == ((RelativeLayout) v.findViewById(R.id.list_item_butt_info))) {
                    String packageName = "calbero.beep." + item.data;
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Falls back to the general app list when no activity handles the per-app
                        // details screen.
                        startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                    }
                } else if (item.stat >= 3) {
                    Alarm data;
                    data = new Alarm();
                    // If reading the current alarm's volume throws, the preview keeps the new
                    // Alarm's default volume.
                    try {
                        data.volumeSystem = Alarm.volumeSystem;
                        data.volumeChannel = Alarm.volumeChannel;
                        data.volumeLevel = Alarm.volumeLevel;
                    } catch (Throwable th) {
                    }
                    data.melodyData = item.data;
                    if (item.stat == 3) {
                        data.voiceData = Alarm.voiceData;
                        data.melodyPause = Alarm.melodyPause;
                        play = new Play(data, 2);
                    } else {
                        data.voiceAmPm = Alarm.voiceAmPm;
                        data.voicePause = Alarm.voicePause;

                        if (item.stat == 4) {
                            data.voiceData = item.data;
                        } else {
                            data.voiceData = "com.google.android.tts";
                            data.androidName = item.name;
                            play = new Play(data, item.stat);
                        }
                        play = new Play(data, 3);
                    }

                    play.start();
                } else {
                  // The action runs 200 ms later, after the dialog has been dismissed. The view
                  // and item are captured, so they must still be valid then.
                  v.postDelayed(() -> {
                        if (item.stat == 1) {
                            // The TTS package is passed as is. Every other data value gets the
                            // app's package prefix.
                            App.Pack(item.data.compareTo("com.google.android.tts") == 0 ? item.data : "calbero.beep." + item.data);
                        } else {
                            onClick.onClick(v);
                        }
                    },200);
                    dismiss();
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (mChanged) {
                    int position = ((Integer) v.getTag()).intValue();
                    // A caller-supplied onChange takes over fully, and the adapter then leaves the
                    // checked flags alone.
                    if (onChange != null) {
                        onChange.onCheckedChanged(v, checked);
                    } else if (single) {
                        // In single mode, every other entry is cleared and the tapped position is
                        // set. notifyDataSetChanged then redraws the other radios, and the
                        // mChanged guard keeps that redraw from firing this again.
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            DialogListItem item = (DialogListItem) it.next();
                            if (item.radio != v) {
                                item.checked = false;
                            }
                        }
                        ((DialogListItem) list.get(position)).checked = true;
                        notifyDataSetChanged();
                    } else {
                        ((DialogListItem) list.get(position)).checked = checked;
                    }
                }
            }
        }

    }

    /**
     * One class serves both as row data (name, data, stat, checked, enabled) and as the recycled
     * view holder (the widget fields).
     */
    private class DialogListItem {
        public RelativeLayout butt, butt2, butt3;
        public ImageView draw, draw2, draw3;
        public int stat = 0;
        public boolean enabled = true;
        public String name;
        public String data;
        public TextView text;
        public CheckBox check;
        public RadioButton radio;
        public boolean checked;

        public DialogListItem() {
        }

        public DialogListItem(String name, String data) {
            this.name = name;
            this.data = data;
        }

        public DialogListItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
    }

    private class ListItem {
        public RelativeLayout back;
        public CheckBox check;
        public TextView days;
        public TextView name, note;
        public TextView start, stop;
    }
    }
