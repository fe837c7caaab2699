/*
 * Builds and runs a settings screen as a list of PagedRequest rows, backed by the shared
 * Preferences instance and forwarding navigation choices to a SettingsListener. onCreate must run
 * first: it captures the activity and Preferences that every later step uses. onCreateView then
 * fills the items list, with a shorter row set when DeviceInfo.isTypeFourEnabled() is true. The
 * adapter draws each row through createView, choosing the row style from offset. A row click is
 * dispatched on limit: it toggles a switch, opens a picker or calls the listener. Picker and
 * toggle results are committed only when they differ from the stored value, and the list is then
 * redrawn with notifyDataSetChanged.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.app.TimePickerDialog;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import com.lorsatix.mthink.activity.BadgeUpdater;
import app.settings.AppConfig.DeviceInfo;
import app.settings.AppConfig.UserSettings;
import app.util.AppUtils;
import app.http.ServerApis;
import ui.adapter.ListAdapterBase;
import debug.Logger;
import com.lorsatix.mthink.activity.NumberPickerDialog;
import com.lorsatix.mthink.activity.NumberPickerDialog.NumberPickerListener;
import app.ui.popup.ActionMenu;
import app.ui.popup.ActionMenu.ActionMenuItem;
import app.ui.popup.ActionMenu.ActionMenuListener;
import app.settings2.Preferences;
import app.settings2.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows are PagedRequest objects kept in items. findItem looks them up by their limit key, and
 * createView reads offset, payload, message, notify, enabled, timestamp and sectionTitle to draw
 * them.
 */
public class SettingsFragment extends ChatRequests {
    /**
     * Stays null until setListener is called. Every callback site checks for null, so clicks that
     * need the host do nothing until it is set.
     */
    private SettingsListener listener = null;
    /**
     * Captured in onCreateView and reused by createView to inflate row layouts, so rows cannot be
     * drawn before onCreateView has run.
     */
    private LayoutInflater inflater = null;
    private Activity activity = null;
    private View titleBarView = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    /**
     * Receives the user thumbnail in onCreateView and updateProfile. It is found in the header
     * view even when that header is never added to the list.
     */
    private CircleImageView avatarImage = null;
    private TextView nameText = null;
    private UiListView listView = null;
    /**
     * Created in onCreateView over the items list. Every handler calls notifyDataSetChanged on it
     * after changing a row, so it must exist before any click arrives.
     */
    private ListAdapterBase adapter = null;
    /**
     * Holds every settings row. It is cleared and rebuilt each time onCreateView runs, so a
     * recreated view does not collect duplicate rows.
     */
    private final ArrayList<PagedRequest> items = new ArrayList<>();
    private final ContentStore contentStore = ContentStore.getInstance();
    private RequestManager requestManager = null;
    /**
     * Shared preferences wrapper set in onCreate. Each handler reads the current value from it and
     * writes through settings.edit() followed by settings.commit(editor).
     */
    private Preferences settings = null;
    /**
     * One Calendar shared by both do-not-disturb time pickers. Only the hour and minute are
     * overwritten, so the date and seconds stay at whatever the calendar held when the fragment
     * was created.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Serves both the title bar back button and the profile header and tells them apart by view
     * id. Any other id is ignored.
     */
    private final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.title_left_button) {
                if (listener != null) {
                    listener.onBackClick(SettingsFragment.this);
                }
            } else if (viewId == R.id.layout_profile_header) {
                if (listener != null) {
                    listener.onProfileClick(SettingsFragment.this);
                }
            }
        }
    };
    /**
     * Central dispatcher for row clicks, keyed on the row's limit value rather than its position.
     * The switch listener in createView also ends up here, so all toggle logic lives in this one
     * place.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions here are list positions, which may include the header. The null check
            // skips any position that carries no PagedRequest.
            PagedRequest item = (PagedRequest) parent.getItemAtPosition(position);
            if (item != null) {
                switch (item.limit) {
                    case 0:
                        if (listener != null) {
                            listener.onNotificationClick(SettingsFragment.this);
                        }
                        break;
                    case 1:
                        if (listener != null) {
                           listener.onNotificationCenterClick(SettingsFragment.this);
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onEtcClick(SettingsFragment.this);
                        }
                        break;
                    case 3:
                        if (settings.getNoDisturbStart() == 0) {
                            SharedPreferences.Editor editor = settings.edit();
                            settings.setNoDisturbStart(editor, System.currentTimeMillis());
                        }
                        if (settings.getNoDisturbEnd() == 0) {
                            SharedPreferences.Editor editor = settings.edit();
                            long timestamp = settings.getNoDisturbStart() + DateUtils.HOUR_IN_MILLIS;
                            settings.setNoDisturbEnd(editor, timestamp);
                        }
                        // The new state is the inverse of the row's current notify flag rather
                        // than the switch's checked state. A tap on the row and a tap on the
                        // switch therefore both flip it.
                        boolean notify = !item.notify;
                        findItem(3).setNotify(notify);
                        findItem(4).setEnabled(item.notify);
                        findItem(5).setEnabled(item.notify);
                        // Writes only when the new state differs from the stored flag, so a
                        // repeated toggle with no real change does not commit.
                        if (notify != settings.isNoDisturbRepeat()) {
                            SharedPreferences.Editor editor = settings.edit();
                            settings.setNoDisturbRepeat(editor, notify);
                            settings.commit(editor);
                        }
                        // Redrawing re-runs createView, which applies the updated notify and
                        // enabled flags to the switch, the text colours and the row background.
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        // The picker opens on the stored start time. The OK check compares `which`
                        // with the R.string.action_ok resource passed to createDialog, not with
                        // DialogInterface.BUTTON_POSITIVE.
                        TimePickerDialog dialog = TimePickerDialog.createDialog(activity, settings.getNoDisturbStart(), R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                TimePickerDialog dialog = (TimePickerDialog) dialogInterface;
                                if (which == R.string.action_ok) {
                                    // Only the hour and minute are replaced. For example, picking
                                    // 22:30 gives the shared calendar's date at 22:30, and that
                                    // millisecond value becomes both the row timestamp and the
                                    // stored start.
                                    calendar.set(Calendar.HOUR_OF_DAY, dialog.getHour());
                                    calendar.set(Calendar.MINUTE, dialog.getMinute());
                                    long timestamp = calendar.getTimeInMillis();
                                    findItem(4).setTimestamp(timestamp);
                                    adapter.notifyDataSetChanged();
                                    if (settings.getNoDisturbStart() != timestamp) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setNoDisturbStart(editor, timestamp);
                                        settings.commit(editor);
                                    }
                                }
                                // Dismisses on every button, so Cancel closes the dialog without
                                // touching the row or the preferences.
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    case 5:
                        // Same flow as the start picker but bound to the stored end time and row
                        // 5. It reuses the same calendar, so both times carry the same date part.
                        dialog = TimePickerDialog.createDialog(activity, settings.getNoDisturbEnd(), R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                TimePickerDialog dialog = (TimePickerDialog) dialogInterface;
                                if (which == R.string.action_ok) {
                                    calendar.set(Calendar.HOUR_OF_DAY, dialog.getHour());
                                    calendar.set(Calendar.MINUTE, dialog.getMinute());
                                    long timestamp = calendar.getTimeInMillis();
                                    findItem(5).setTimestamp(timestamp);
                                    adapter.notifyDataSetChanged();
                                    if (settings.getNoDisturbEnd() != timestamp) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setNoDisturbEnd(editor, timestamp);
                                        settings.commit(editor);
                                    }
                                }
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    case 6:
                        notify = !item.notify;
                        findItem(6).setNotify(notify);
                        if (notify != settings.isOptionEnabled()) {
                            SharedPreferences.Editor editor = settings.edit();
                            settings.setOptionEnabled(editor, notify);
                            settings.commit(editor);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 7:
                        ActionMenu fontSizeMenu = new ActionMenu(activity);
                        fontSizeMenu.addItem(new ActionMenuItem(R.string.settings_value_small));
                        fontSizeMenu.addItem(new ActionMenuItem(R.string.settings_value_normal));
                        fontSizeMenu.addItem(new ActionMenuItem(R.string.settings_value_large));
                        fontSizeMenu.setListener(new ActionMenuListener() {
                            @Override
                            public void onItemSelected(ActionMenu dialog, ActionMenuItem item) {
                                // Maps the chosen label to a stored size: small gives 1, large
                                // gives 3, and anything else gives 2.
                                int fontSize = 2;
                                if (item.id == R.string.settings_value_small) {
                                    fontSize = 1;
                                } else if (item.id == R.string.settings_value_large) {
                                    fontSize = 3;
                                } else {
                                    fontSize = 2;
                                }
                                if (settings.getFontSize() != fontSize) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    settings.setFontSize(editor, fontSize);
                                    settings.commit(editor);
                                }
                                // The row label is taken from the chosen menu item's string id, so
                                // it is refreshed even when the stored size did not change.
                                findItem(7).setMessage(activity.getResources().getString(item.id));
                                adapter.notifyDataSetChanged();
                            }
                        });
                        fontSizeMenu.show(view);
                        break;
                    case 8:
                        ActionMenu previewMenu = new ActionMenu(activity);
                        previewMenu.addItem(new ActionMenuItem(R.string.settings_preview_1_line));
                        previewMenu.addItem(new ActionMenuItem(R.string.settings_preview_2_line));
                        previewMenu.addItem(new ActionMenuItem(R.string.settings_preview_3_line));
                        previewMenu.addItem(new ActionMenuItem(R.string.settings_preview_4_line));
                        previewMenu.addItem(new ActionMenuItem(R.string.settings_preview_5_line));
                        previewMenu.setListener(new ActionMenuListener() {
                            @Override
                            public void onItemSelected(ActionMenu dialog, ActionMenuItem item) {
                                // Maps the chosen label to a stored line count from 1 to 5. Any
                                // unmatched id falls back to 3, the same default that
                                // getPreviewLabel shows.
                                int previewLines = 3;
                                if (item.id == R.string.settings_preview_1_line) {
                                    previewLines = 1;
                                } else if (item.id == R.string.settings_preview_2_line) {
                                    previewLines = 2;
                                } else if (item.id == R.string.settings_preview_4_line) {
                                    previewLines = 4;
                                } else if (item.id == R.string.settings_preview_5_line) {
                                    previewLines = 5;
                                } else {
                                    previewLines = 3;
                                }
                                if (settings.getPreviewLine() != previewLines) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    settings.setPreviewLine(editor, previewLines);
                                    settings.commit(editor);
                                    // BadgeUpdater is notified only when the preview setting
                                    // really changed, after the commit, so it sees the new value.
                                    BadgeUpdater.getInstance(activity).update(8);
                                }
                                findItem(8).setMessage(activity.getResources().getString(item.id));
                                adapter.notifyDataSetChanged();
                            }
                        });
                        previewMenu.show(view);
                        break;

                    case 9:
                        // The picker is created with 3 and 30 and seeded with the stored group
                        // count. The result is handled in onNumberSelected.
                        NumberPickerDialog groupNumberPicker = NumberPickerDialog.create(activity, 3, 30, settings.getSideMenuGroupCount(), new NumberPickerListener() {
                            @Override
                            public void onNumberSelected(DialogInterface dialog, int which, int selectedNumber) {
                                // Dismisses before checking the button, so every choice closes the
                                // picker. Only BUTTON_POSITIVE with a changed number is saved.
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (settings.getSideMenuGroupCount() != selectedNumber) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setSideMenuGroupCount(editor, selectedNumber);
                                        settings.commit(editor);
                                        BadgeUpdater.getInstance(activity).update(9);
                                        // The label is rebuilt from settings after the commit, so
                                        // the row shows the stored value rather than the picker's
                                        // argument.
                                        String groupCountMsg = getGroupCountLabel(activity.getResources());
                                        findItem(9).setMessage(groupCountMsg);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        groupNumberPicker.show();
                        break;

                    case 10:
                        // Same picker flow as the group count, but it reads and writes the
                        // side-menu channel count and refreshes row 10.
                        NumberPickerDialog channelNumberPicker = NumberPickerDialog.create(activity, 3, 30, settings.getSideMenuChannelCount(), new NumberPickerListener() {
                            @Override
                            public void onNumberSelected(DialogInterface dialog, int which, int selectedNumber) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (settings.getSideMenuChannelCount() != selectedNumber) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setSideMenuChannelCount(editor, selectedNumber);
                                        settings.commit(editor);
                                        BadgeUpdater.getInstance(activity).update(9);
                                        String channelCountMsg = getChannelCountLabel(activity.getResources());
                                        findItem(10).setMessage(channelCountMsg);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        channelNumberPicker.show();
                        break;
                    case 11:
                        // Uses the same toggle pattern as row 3. The flipped notify flag is
                        // committed only when it differs from the stored feed flag, and only then
                        // is BadgeUpdater notified.
                        notify = !item.notify;
                        findItem(11).setNotify(notify);
                        if (notify != settings.isFeedAllWithChannel()) {
                            SharedPreferences.Editor editor = settings.edit();
                            settings.setFeedAllWithChannel(editor, notify);
                            settings.commit(editor);
                            BadgeUpdater.getInstance(activity).update(11);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 13:
                        if (listener != null) {
                            listener.onProgramClick(SettingsFragment.this);
                        }
                        break;
                    case 14:
                        if (listener != null) {
                            listener.onChangePasswordClick(SettingsFragment.this);
                        }
                        break;
                    case 15:
                        if (listener != null) {
                            listener.onLogoutClick(SettingsFragment.this);
                        }
                        break;
                    case 16:
                        // Picker for the side-menu notice count, using the same 3 and 30
                        // arguments. It is reached only when onCreateView added row 16, which
                        // needs a non-empty notice section title.
                        NumberPickerDialog notiPicker = NumberPickerDialog.create(activity, 3, 30, settings.getSideMenuNoticeCount(), new NumberPickerListener() {
                            @Override
                            public void onNumberSelected(DialogInterface dialog, int which, int selectedNumber) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (settings.getSideMenuNoticeCount() != selectedNumber) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setSideMenuNoticeCount(editor, selectedNumber);
                                        settings.commit(editor);
                                        BadgeUpdater.getInstance(activity).update(16);
                                        String notiMsg = getNotiCountLabel(activity.getResources());
                                        findItem(16).setMessage(notiMsg);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        notiPicker.show();
                        break;
                    case 17:
                        // Picker for the side-menu link count. Row 17 exists only when the link
                        // section title from SettingsStore is non-empty.
                        NumberPickerDialog linkPicker = NumberPickerDialog.create(activity, 3, 30, settings.getSideMenuLinkCount(), new NumberPickerListener() {
                            @Override
                            public void onNumberSelected(DialogInterface dialog, int which, int selectedNumber) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (settings.getSideMenuLinkCount() != selectedNumber) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        settings.setSideMenuLinkCount(editor, selectedNumber);
                                        settings.commit(editor);
                                        BadgeUpdater.getInstance(activity).update(17);
                                        String linkMsg = getLinkCountLabel(activity.getResources());
                                        findItem(17).setMessage(linkMsg);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        linkPicker.show();
                        break;
                    case 18:
                        notify = !item.notify;
                        findItem(18).setNotify(notify);
                        if (notify != settings.isSideMenuEnabled()) {
                            SharedPreferences.Editor editor = settings.edit();
                            settings.setSideMenuEnabled(editor, notify);
                            settings.commit(editor);
                            BadgeUpdater.getInstance(activity).update(18);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    // Rows 19 and 20 carry no state of their own. They pass the fixed values 240
                    // and 15 to onIntervalSelected and leave the handling to the host.
                    case 19:
                        if (listener != null) {
                            listener.onIntervalSelected(SettingsFragment.this, 240);
                        }
                        break;
                    case 20:
                        if (listener != null) {
                            listener.onIntervalSelected(SettingsFragment.this, 15);
                        }
                        break;
                }
            }
        }
    };
    /**
     * Binds a PagedRequest to a row view, recycling convertView together with the
     * SettingViewHolder stored in its tag. Every branch resets the visibility of the value area
     * and the switch, so a recycled row does not keep the previous row's style.
     */
    private final ListAdapterBase.ViewProvider listViewEventListener = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            SettingViewHolder viewHolder;
            if (itemView == null) {
                // Inflates without a parent. The holder is attached as the tag so later binds can
                // skip the view lookups.
                itemView = inflater.inflate(R.layout.item_list_setting, null);
                viewHolder = new SettingViewHolder(itemView);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (SettingViewHolder) itemView.getTag();
            }
            PagedRequest item = (PagedRequest) adapter.getItem(position);
            // A row shows a section heading only when it has a non-empty sectionTitle. Rows that
            // follow it in the same section leave the title empty and hide the heading.
            if (!TextUtils.isEmpty(item.sectionTitle)) {
                viewHolder.sectionLayout.setVisibility(View.VISIBLE);
                viewHolder.sectionText.setText(item.sectionTitle);
            } else {
                viewHolder.sectionLayout.setVisibility(View.GONE);
            }
            viewHolder.itemText.setText(item.payload);
            viewHolder.valueLayout.setVisibility(View.VISIBLE);
            viewHolder.itemSwitch.setVisibility(View.GONE);
            // A disabled row is made clickable so that the row view itself takes the touch. The
            // list's item click listener is then not reached, which blocks the handler for
            // greyed-out rows.
            itemView.setClickable(!item.enabled);
            viewHolder.itemSwitch.setClickable(true);
            viewHolder.itemSwitch.setEnabled(item.enabled);
            // Without the profile header the list positions are not shifted by one.
            if(DeviceInfo.isTypeFourEnabled()) {
                // The tag stores the list position the switch listener passes to performItemClick.
                // For example, the third item, at adapter position 2, is tagged 3 when the header
                // occupies list position 0.
                viewHolder.itemSwitch.setTag(position);
            }else{
                viewHolder.itemSwitch.setTag(position+1);
            }
            if (item.enabled) {
                itemView.setBackgroundResource(R.drawable.item_list_selector);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
            } else {
                itemView.setBackgroundResource(R.color.item_background_color);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
            }
            // offset chooses the row style. 0 shows an empty value, 1 shows the message text, 2
            // swaps the value area for the switch checked from notify, and 3 shows the timestamp
            // formatted by AppUtils.format.
            switch (item.offset) {
                case 0:
                    viewHolder.valueText.setText("");
                    break;
                case 1:
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(item.message);
                    break;
                case 2:
                    viewHolder.valueLayout.setVisibility(View.GONE);
                    viewHolder.itemSwitch.setVisibility(View.VISIBLE);
                    viewHolder.itemSwitch.setChecked(item.notify);
                    break;
                case 3:
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(AppUtils.format(activity, item.timestamp));
                    break;
            }
            // A new listener is attached on every bind, so it always reads the tag belonging to
            // the row's current position.
            viewHolder.itemSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch checkView, boolean isChecked) {
                    // The tag is parsed back from its string form. Both tag branches above store
                    // an Integer, so parseInt always receives a number.
                    int viewFlag=(Integer.parseInt(checkView.getTag().toString()));
                    // Builds a fresh row view from the list's adapter and fires a normal item
                    // click at the tagged position. The toggle then runs in itemClickListener,
                    // which flips the stored flag and redraws the list.
                    listView.performItemClick(listView.getAdapter().getView(viewFlag, null, null),viewFlag,listView.getAdapter().getItemId(viewFlag));
                }
            });
            return itemView;
        }
    };

    /**
     * Linear scan over items that returns the first row whose limit matches, or null when none
     * does. Callers that chain a setter directly expect the key to have been added by
     * onCreateView.
     */
    private PagedRequest findItem(int limit) {
        for (PagedRequest item : items) {
            if (item.limit == limit) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns the stored line count into its menu label. Values 1, 2, 4 and 5 map directly, and any
     * other value, including 0, shows the 3-line label.
     */
    private String getPreviewLabel(Resources resources) {
        int previewLines = settings.getPreviewLine();
        String previewLabel = null;
        if (previewLines == 1) {
            previewLabel = resources.getString(R.string.settings_preview_1_line);
        } else if (previewLines == 2) {
            previewLabel = resources.getString(R.string.settings_preview_2_line);
        } else if (previewLines == 4) {
            previewLabel = resources.getString(R.string.settings_preview_4_line);
        } else if (previewLines == 5) {
            previewLabel = resources.getString(R.string.settings_preview_5_line);
        } else {
            previewLabel = resources.getString(R.string.settings_preview_3_line);
        }
        return previewLabel;
    }

    /**
     * Updates the notification row's On/Off text and enables the do-not-disturb rows to match. It
     * returns early when the fragment is not attached, because getResources needs an attached
     * host.
     */
    public void refreshNotificationState(boolean noti) {
        if (!isAdded()) {
            return;
        }
        PagedRequest notiItem = findItem(0);
        if (notiItem != null) {
            if (noti) {
                notiItem.message = getResources().getString(R.string.settings_value_on);
            } else {
                notiItem.message = getResources().getString(R.string.settings_value_off);
            }
            boolean bUseDndTime = settings.isNoDisturbRepeat();
            // The toggle row follows the notification state alone. The From and To rows also need
            // the stored do-not-disturb flag, so with notifications on but the flag off, only the
            // toggle is enabled.
            findItem(3).setEnabled(noti);
            findItem(5).setEnabled(noti && bUseDndTime);
            findItem(4).setEnabled(noti & bUseDndTime);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Overrides the ChatRequests hook with the fixed value 16.
     */
    @Override
    public int getInvalidId() {
        return 16;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here; every handler and label builder later uses this activity for
        // resources and dialogs.
        activity = getActivity();
        settings = Preferences.getInstance(activity);
        // Image requests are bound to this fragment, and the same manager serves both onCreateView
        // and updateProfile.
        requestManager = ImageLoader.requestManagerFor(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.settings_fragment, container, false);
        // Must be stored before the adapter is created below, because createView inflates rows
        // through it.
        this.inflater = inflater;
        if (Logger.enabled) {
            Logger.debug("SettingsFragment", "onCreateView - create view of ChattListFragment");
        }
        titleBarView = ViewFinder.findChildView(fragmentView, R.id.layout_title);
        titleBarView.setVisibility(View.VISIBLE);
        titleText = (TextView) ViewFinder.findChildView(titleBarView, R.id.title_title_text);
        leftButton = (Button) ViewFinder.findChildView(titleBarView, R.id.title_left_button);
        rightButton = (Button) ViewFinder.findChildView(titleBarView, R.id.title_right_button);
        // The right title button is kept in the layout but hidden, leaving the back button and the
        // title text.
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(toolbarClickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        titleText.setText(R.string.settings_title);
        View headerView = inflater.inflate(R.layout.header_setting_profile, null);
        avatarImage = (CircleImageView) ViewFinder.findChildView(headerView, R.id.user_photo_image);
        nameText = (TextView) ViewFinder.findChildView(headerView, R.id.user_name_text);
        nameText.setText(R.string.settings_my_profile);
        // The header uses the same listener as the back button. Its clicks reach onProfileClick
        // only when the header's id is R.id.layout_profile_header.
        headerView.setOnClickListener(toolbarClickListener);
        listView = (UiListView) ViewFinder.findChildView(fragmentView, R.id.list_view);
        listView.setOnGetListViewEventListener(listViewEventListener);
        // The profile header is added only outside type-four mode. This is what decides the
        // position offset used for switch tags in createView.
        if (!DeviceInfo.isTypeFourEnabled()) {
            listView.addHeaderView(headerView);
        }
        listView.setOnItemClickListener(itemClickListener);
        Resources resources = activity.getResources();
        SettingsStore sideMenuSetting = SettingsStore.getInstance(activity);
        String textString = null;
        PagedRequest request = null;
        // onCreateView can run again on the same fragment instance, so the old rows are dropped
        // before the new set is built.
        items.clear();
        // Type-four mode builds a shorter list: the notification row, the do-not-disturb rows,
        // rows 19 and 20, program, an optional password row and logout.
        if (DeviceInfo.isTypeFourEnabled()) {
            boolean noti = settings.isNotificationBit0();
            request = new PagedRequest(1, 0, resources.getString(R.string.settings_notification_onoff));
            if (noti) {
                request.setMessage(resources.getString(R.string.settings_value_on));
            } else {
                request.setMessage(resources.getString(R.string.settings_value_off));
            }

            items.add(request);
            boolean dndEnabled = settings.isNoDisturbRepeat();
            // The do-not-disturb switch starts from the stored repeat flag and can only be changed
            // while notifications are on.
            request = new PagedRequest(2, 3, resources.getString(R.string.settings_do_not_disturb)).setNotify(dndEnabled);
            request.sectionTitle = resources.getString(R.string.settings_section_do_not_disturb);
            request.setEnabled(noti);
            items.add(request);
            long from = settings.getNoDisturbStart();
            long to = settings.getNoDisturbEnd();
            // When no start time is stored, the rows show the current time and one hour later, for
            // example 09:15 and 10:15. Nothing is saved until the user picks a time or toggles the
            // switch.
            if (from == 0) {
                from = System.currentTimeMillis();
                to = from + DateUtils.HOUR_IN_MILLIS;
            }
            // The From and To rows are enabled only when both notifications and do-not-disturb are
            // on, the same rule refreshNotificationState applies.
            request = new PagedRequest(3, 4, resources.getString(R.string.settings_do_not_disturb_from)).setTimestamp(from).setEnabled(dndEnabled && noti);
            items.add(request);
            request = new PagedRequest(3, 5, resources.getString(R.string.settings_do_not_disturb_to)).setTimestamp(to).setEnabled(dndEnabled && noti);
            items.add(request);
            textString = resources.getString(R.string.agree_personal_information_used_title_2);
            request = new PagedRequest(0, 19, textString);
            request.sectionTitle = resources.getString(R.string.settings_section_etc);
            items.add(request);
            textString = resources.getString(R.string.agree_service_title_2);
            request = new PagedRequest(0, 20, textString);
            items.add(request);
            textString = resources.getString(R.string.settings_etc_program);
            request = new PagedRequest(0, 13, textString);
            items.add(request);
            // The change-password row is added only when UserSettings.isReadReceiptEnabled() is
            // true. Without it, limit 14 is never present.
            if(UserSettings.isReadReceiptEnabled()) {
                textString = resources.getString(R.string.settings_my_profile_change_password);
                request = new PagedRequest(0, 14, textString);
                items.add(request);
            }
            textString = resources.getString(R.string.settings_etc_logout);
            request = new PagedRequest(0, 15, textString);
            items.add(request);
        } else {
            boolean noti = settings.isNotificationBit0();
            request = new PagedRequest(1, 0, resources.getString(R.string.settings_notification_onoff));
            if (noti) {
                request.setMessage(resources.getString(R.string.settings_value_on));
            } else {
                request.setMessage(resources.getString(R.string.settings_value_off));
            }

            request.sectionTitle = resources.getString(R.string.settings_section_notification);
            items.add(request);
            textString = resources.getString(R.string.settings_notification_center);
            request = new PagedRequest(0, 1, textString);
            items.add(request);
            boolean dndEnabled = settings.isNoDisturbRepeat();
            request = new PagedRequest(2, 3, resources.getString(R.string.settings_do_not_disturb)).setNotify(dndEnabled);
            request.sectionTitle = resources.getString(R.string.settings_section_do_not_disturb);
            request.setEnabled(noti);
            items.add(request);
            long from = settings.getNoDisturbStart();
            long to = settings.getNoDisturbEnd();
            if (from == 0) {
                from = System.currentTimeMillis();
                to = from + DateUtils.HOUR_IN_MILLIS;
            }
            request = new PagedRequest(3, 4, resources.getString(R.string.settings_do_not_disturb_from)).setTimestamp(from).setEnabled(dndEnabled);
            request.setEnabled(noti);
            items.add(request);
            request = new PagedRequest(3, 5, resources.getString(R.string.settings_do_not_disturb_to)).setTimestamp(to).setEnabled(dndEnabled);
            request.setEnabled(noti);
            items.add(request);
            // The preview row's label comes from getPreviewLabel, so it matches the text the
            // preview menu writes back after a choice.
            request = new PagedRequest(1, 8, resources.getString(R.string.settings_preview)).setMessage(getPreviewLabel(resources));
            request.sectionTitle = resources.getString(R.string.settings_section_general);
            items.add(request);
            request = new PagedRequest(2, 11, resources.getString(R.string.settings_feed_show_all_with_channel)).setNotify(settings.isFeedAllWithChannel());
            items.add(request);

            SettingsStore.getInstance(activity).isOptionEnterUniv();
            request = new PagedRequest(1, 9, resources.getString(R.string.settings_side_menu_group_showcount)).setMessage(getGroupCountLabel(resources));
            request.sectionTitle = getResources().getString(R.string.settings_side_show_menu_count);
            items.add(request);
            // The channel row's title comes from SettingsStore rather than a string resource.
            request = new PagedRequest(1, 10, sideMenuSetting.getSectionChannel()).setMessage(getChannelCountLabel(resources));
            items.add(request);
            String noti_title = sideMenuSetting.getSectionNotice();
            String link_title = sideMenuSetting.getSectionLink();

            // The notice and link count rows are added only when SettingsStore supplies a
            // non-empty section title for them.
            if (!TextUtils.isEmpty(noti_title)) {
                request = new PagedRequest(1, 16, sideMenuSetting.getSectionNotice()).setMessage(getNotiCountLabel(resources));
                items.add(request);
            }
            if (!TextUtils.isEmpty(link_title)) {
                request = new PagedRequest(1, 17, sideMenuSetting.getSectionLink()).setMessage(getLinkCountLabel(resources));
                items.add(request);
            }
            textString = resources.getString(R.string.agree_personal_information_used_title_2);
            request = new PagedRequest(0, 19, textString);
            request.sectionTitle = resources.getString(R.string.settings_section_etc);
            items.add(request);
            textString = resources.getString(R.string.agree_service_title_2);
            request = new PagedRequest(0, 20, textString);
            items.add(request);
            textString = resources.getString(R.string.settings_etc_program);
            request = new PagedRequest(0, 13, textString);
            items.add(request);
        }

        // The adapter is created over the same items list object, so later changes to row fields
        // show up after notifyDataSetChanged without rebuilding the adapter.
        adapter = listView.createListAdapter(activity, items);
        listView.setAdapter(adapter);
        // The avatar is loaded only when the content store knows the user registered under the
        // device email. Otherwise the image keeps its layout default.
        UserInfo user = contentStore.findUser(DeviceInfo.getEmail());
        if (user != null) {
            ImageLoader.displayUserThumb(requestManager, ServerApis.resolveUrl(user.thumbUrl), avatarImage);
        }
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Logger.enabled) {
            Logger.info("SettingsFragment", "onPause - Fragment Chatt");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Logger.enabled) {
            Logger.info("SettingsFragment", "onResume - Fragment Chatt");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Formats the stored side-menu channel count into its label resource. The same pattern serves
     * the group, link and notice labels below.
     */
    private String getChannelCountLabel(Resources resources) {
        String label = resources.getString(R.string.settings_side_menu_channel_showcount_line, settings.getSideMenuChannelCount());
        return label;
    }

    private String getGroupCountLabel(Resources resources) {
        String label = resources.getString(R.string.settings_side_menu_group_showcount_line, settings.getSideMenuGroupCount());
        return label;
    }

    private String getLinkCountLabel(Resources resources) {
        String label = resources.getString(R.string.settings_side_menu_link_showcount_line, settings.getSideMenuLinkCount());
        return label;
    }

    private String getNotiCountLabel(Resources resources) {
        String label = resources.getString(R.string.settings_side_menu_noti_showcount_line, settings.getSideMenuNoticeCount());
        return label;
    }

    /**
     * Creates the fragment with no arguments. All of its state is read from preferences in
     * onCreate and onCreateView.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the avatar for the given user. It needs onCreateView to have run, so that
     * avatarImage and requestManager are set, and a non-null user.
     */
    public void updateProfile(UserInfo user) {
        ImageLoader.displayUserThumb(requestManager, ServerApis.resolveUrl(user.thumbUrl), avatarImage);
    }

    /**
     * Caches the row's child views once per inflated row so that createView can rebind a recycled
     * view without searching for them again.
     */
    private static class SettingViewHolder extends RecyclerView.ViewHolder {
        private final View sectionLayout;
        private final TextView sectionText;
        private final TextView itemText;
        private final Switch itemSwitch;
        private final TextView valueText;
        private final View nextIcon;
        private final View valueLayout;

        public SettingViewHolder(View itemView) {
            super(itemView);
            sectionLayout = ViewFinder.findChildView(itemView, R.id.section_layout);
            sectionText = (TextView) ViewFinder.findChildView(itemView, R.id.section_text);
            itemText = (TextView) ViewFinder.findChildView(itemView, R.id.item_item_text);
            itemSwitch = (Switch) ViewFinder.findChildView(itemView, R.id.item_switch);
            valueText = (TextView) ViewFinder.findChildView(itemView, R.id.item_value_text);
            nextIcon = ViewFinder.findChildView(itemView, R.id.item_next_icon);
            valueLayout = ViewFinder.findChildView(itemView, R.id.item_value_layout);
        }
    }

    /**
     * Host callbacks for actions this fragment does not handle itself. Each one receives the
     * fragment, and none is called while no listener is set.
     */
    public interface SettingsListener {

        /**
         * Receives 240 from row 19 and 15 from row 20.
         */
        void onIntervalSelected(SettingsFragment view, long interval);

        void onProfileClick(SettingsFragment view);

        void onChangePasswordClick(SettingsFragment view);

        void onNotificationClick(SettingsFragment view);

        void onLogoutClick(SettingsFragment view);

        void onNotificationCenterClick(SettingsFragment view);

        void onEtcClick(SettingsFragment view);

        void onBackClick(SettingsFragment view);

        void onProgramClick(SettingsFragment view);
    }
}
