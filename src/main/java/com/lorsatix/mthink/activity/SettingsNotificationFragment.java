/*
 * Shows the notification-center settings as a list and keeps the user's choices in the bitmask
 * mode, which onCreate loads from Preferences.getNoticeCenter(). Tapping a row or flipping its
 * switch ends in itemClickListener, which sets or clears one bit of mode and flips the row's
 * notify flag; other row types ask for confirmation and then delete stored notifications through
 * the content resolver. The fragment does not write the bitmask back itself: the back button and
 * isLoadMoreEnabled compare mode with the stored value and hand a changed mode to the
 * NotificationFragmentListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.widget.Switch;
import ui.adapter.ListAdapterBase;
import com.lorsatix.mthink.activity.BadgeUpdater;
import app.dialog.DialogHelper;
import app.settings2.Preferences;
import app.util.AppUtils;

import java.util.ArrayList;

/**
 * 设置页面中的通知
 */
public class SettingsNotificationFragment extends ChatBaseFragment {
    /**
     * Receives the back and unsaved-change events; while it is null the back button does nothing
     * and isLoadMoreEnabled always returns true.
     */
    private NotificationFragmentListener listener = null;
    /**
     * Kept from onCreateView so adapterItemListener can inflate row layouts later.
     */
    private LayoutInflater inflater = null;
    private Activity activity = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private UiListView listView = null;
    private ListAdapterBase adapter = null;
    /**
     * Backing rows of the adapter, rebuilt in onCreateView; findItemByType searches it by each
     * row's limit value.
     */
    private ArrayList<ChatRequests.PagedRequest> items = new ArrayList<ChatRequests.PagedRequest>();
    private BadgeUpdater notificationSettings = null;
    private Preferences prefs = null;
    /**
     * Working copy of the notice-center bitmask: row limit 1 maps to bit value 1, limit 2 to 2 and
     * limit 3 to 4. For example, mode 3 with the limit 2 row switched off becomes 3 & ~2 = 1.
     */
    private int mode = 0;

    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            // Needs both the title back button and a non-null listener; when mode still equals the
            // stored value the screen finishes via onDone, otherwise the pending mode goes to
            // onUnsavedChanges.
            if (viewId == R.id.title_left_button &&listener != null) {
                if (mode != prefs.getNoticeCenter()) {
                    listener.onUnsavedChanges(SettingsNotificationFragment.this, mode);
                } else {
                    listener.onDone(SettingsNotificationFragment.this);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The holder is built from the clicked view each time, so isChecked() reads the switch
            // as that view renders it, which comes from item.notify before the toggle.
            NotificationViewHolder viewHolder = new NotificationViewHolder(view);
            final ChatRequests.PagedRequest item = (ChatRequests.PagedRequest) parent.getItemAtPosition(position);
            if (item == null) return;

            // Row types are matched on item.limit; types 1 to 3 toggle a bit, types 4 to 6 open a
            // delete confirmation.
            switch (item.limit) {
                case 1: {
                    // Negating the rendered state gives the new value: with notify false the
                    // switch shows unchecked, so checked becomes true, notify is set and bit value
                    // 1 is ORed into mode.
                    boolean checked = !viewHolder.itemSwitch.isChecked();
                    // Looks the row up again in items by its limit, so the first row with that
                    // limit is the one updated.
                    ChatRequests.PagedRequest tempItem = findItemByType(item.limit);
                    tempItem.setNotify(checked);
                    if (checked) {
                        mode |= 1;
                    } else {
                        mode &= (~1);
                    }
                    // Rebinds all rows so each switch reflects its updated notify value.
                    adapter.notifyDataSetChanged();
                }
                break;

                case 2: {
                    boolean checked = !viewHolder.itemSwitch.isChecked();
                    ChatRequests.PagedRequest tempItem = findItemByType(item.limit);
                    tempItem.setNotify(checked);
                    if (checked) {
                        mode |= 2;
                    } else {
                        mode &= (~2);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;

                case 3: {
                    boolean checked = !viewHolder.itemSwitch.isChecked();
                    ChatRequests.PagedRequest tempItem = findItemByType(item.limit);
                    tempItem.setNotify(checked);
                    if (checked) {
                        // The third type uses bit value 4, not 3, so each type owns a separate
                        // bit.
                        mode |= 4;
                    } else {
                        mode &= (~4);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;

                case 4: {
                    DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rows are deleted and the count reset only for the positive button;
                            // any other button just dismisses.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Builds the selection "type IN (1, 2)"; the values are fixed
                                // integers, so no selection arguments are passed.
                                String where = String.format("%s IN (%d, %d)",
                                        "type",
                                        1,
                                        2);
                                activity.getContentResolver().delete(TTTalkContent.Notification2.CONTENT_URI, where, null);

                                notificationSettings.resetNotifications(1);
                            }
                            // Dismissed for every button, including after a delete.
                            dialog.dismiss();
                        }
                    };
                    DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_feed_delete, listener).show();
                }
                break;

                case 5: {
                    DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Same confirm-then-delete flow as type 4, but the selection is
                                // "type=3" and only that type is reset.
                                String where = String.format("%s=%d",
                                        "type",
                                        3);
                                activity.getContentResolver().delete(TTTalkContent.Notification2.CONTENT_URI, where, null);

                                notificationSettings.resetNotifications(3);
                            }
                            dialog.dismiss();
                        }
                    };
                    DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_comment_delete, listener).show();
                }
                break;

                case 6: {
                    DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Selection "type=7"; the reset below receives the same value.
                                String where = String.format("%s=%d",
                                        "type",
                                        7);
                                activity.getContentResolver().delete(TTTalkContent.Notification2.CONTENT_URI, where, null);

                                notificationSettings.resetNotifications(7);
                            }
                            dialog.dismiss();
                        }
                    };
                    DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_profile_delete, listener).show();
                }
                break;
            }
        }
    };

    private ListAdapterBase.ViewProvider adapterItemListener = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter parent, int position, View view, ViewGroup viewGroup) {
            NotificationViewHolder viewHolder = null;

            // Recycled rows carry their holder in the view tag, so child views are looked up only
            // when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_setting, null);
                viewHolder = new NotificationViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (NotificationViewHolder) view.getTag();
            }

            ChatRequests.PagedRequest item = (ChatRequests.PagedRequest) parent.getItem(position);

            // The section header appears only for rows with a non-empty sectionTitle, such as the
            // first row built in onCreateView.
            if (!TextUtils.isEmpty(item.sectionTitle)) {
                viewHolder.sectionLayout.setVisibility(View.VISIBLE);
                viewHolder.sectionText.setText(item.sectionTitle);
            } else {
                viewHolder.sectionLayout.setVisibility(View.GONE);
            }

            viewHolder.itemText.setText(item.payload);

            // Value area shown and switch hidden on every bind, so a recycled row that last showed
            // a switch is reset before item.offset picks the widget.
            viewHolder.valueLayout.setVisibility(View.VISIBLE);
            viewHolder.itemSwitch.setVisibility(View.GONE);
            // Disabled rows are made clickable so they consume taps themselves instead of
            // reporting them as item clicks, and their switch is disabled too.
            view.setClickable(item.enabled ? false : true);
            viewHolder.itemSwitch.setClickable(true);
            viewHolder.itemSwitch.setEnabled(item.enabled ? true : false);
            // The position is stored on the switch so the checked-change listener below can find
            // the row again.
            viewHolder.itemSwitch.setTag(position);

            if (item.enabled) {
                view.setBackgroundResource(R.drawable.item_list_selector);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
            } else {
                view.setBackgroundResource(R.color.item_background_color);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
            }

            // item.offset picks what the value area shows: 0 blank, 1 item.message, 2 the switch
            // set from item.notify, 3 item.timestamp formatted by AppUtils.
            switch (item.offset) {
                case 0: {
                    viewHolder.valueText.setText("");
                }
                break;

                case 1: {
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(item.message);
                }
                break;

                case 2: {
                    viewHolder.valueLayout.setVisibility(View.GONE);
                    viewHolder.itemSwitch.setVisibility(View.VISIBLE);
                    // The old listener is removed first so that setChecked on a recycled view
                    // does not fire it with a stale position tag.
                    viewHolder.itemSwitch.setOnCheckedChangeListener((Switch.OnCheckedChangeListener) null);
                    viewHolder.itemSwitch.setChecked(item.notify);
                }
                break;

                case 3: {
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(AppUtils.formatTime(activity, item.timestamp));
                }
                break;
            }

            // Attached after setChecked so binding does not fire it; a user flip is replayed as an
            // item click on the same position.
            viewHolder.itemSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch buttonView, boolean checked) {
                    int position = Integer.parseInt(buttonView.getTag().toString());
                    // Renders a fresh row for the position so itemClickListener reads the switch
                    // state from item.notify rather than from the switch the user just flipped.
                    View v = listView.getAdapter().getView(position, null, null);
                    listView.performItemClick(v, position, listView.getAdapter().getItemId(position));
                }
            });
            return view;
        }
    };

    /**
     * Holds the child views of one row; it serves as the view-tag cache in createView and as a
     * lookup helper in itemClickListener.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        private View sectionLayout = null;
        private TextView sectionText = null;
        private TextView itemText = null;
        private Switch itemSwitch = null;
        private TextView valueText = null;
        private View valueLayout = null;

        public NotificationViewHolder(View view) {
            super(view);
            sectionLayout = ViewFinder.findChildView(view, R.id.section_layout);
            sectionText = ViewFinder.findChildView(view, R.id.section_text);
            itemText = ViewFinder.findChildView(view, R.id.item_item_text);
            itemSwitch = ViewFinder.findChildView(view, R.id.item_switch);
            valueText = ViewFinder.findChildView(view, R.id.item_value_text);
            valueLayout = ViewFinder.findChildView(view, R.id.item_value_layout);
        }
    }

    /**
     * Returns the first row whose limit equals type, or null when no row matches.
     */
    private ChatRequests.PagedRequest findItemByType(int type) {
        for (ChatRequests.PagedRequest item : items) {
            if (item.limit == type) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        notificationSettings = BadgeUpdater.getInstance(activity);
        prefs = Preferences.getInstance(activity);
        // Seeds mode from the stored bitmask; later comparisons with prefs.getNoticeCenter()
        // detect unsaved changes against this starting point.
        mode = prefs.getNoticeCenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_noti_fragment, container, false);
        // Stored for adapterItemListener, which inflates rows after this method returns.
        this.inflater = inflater;

        View titleView = ViewFinder.findChildView(root, R.id.layout_title);

        titleText = ViewFinder.findChildView(titleView, R.id.title_title_text);
        leftButton = ViewFinder.findChildView(titleView, R.id.title_left_button);
        rightButton = ViewFinder.findChildView(titleView, R.id.title_right_button);

        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(leftClickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        titleText.setText(R.string.settings_notification_center);

        listView = ViewFinder.findChildView(root, R.id.list_view);

        // Rows are bound by adapterItemListener and taps go to itemClickListener.
        listView.setOnGetListViewEventListener(adapterItemListener);
        listView.setOnItemClickListener(itemClickListener);

        Resources resources = activity.getResources();

        // Cleared first so a recreated view does not append the rows a second time.
        items.clear();
        // The first row's initial switch state comes from prefs.isNoticeCenterBit0(), and it
        // carries the section header.
        ChatRequests.PagedRequest item = new ChatRequests.PagedRequest(2, 1, resources.getString(R.string.settings_notification_center_feed)).setNotify(prefs.isNoticeCenterBit0());
        item.sectionTitle = getResources().getString(R.string.settings_notification_section_receive);
        items.add(item);

        // Second row, built the same way, but its switch state comes from
        // prefs.isNoticeCenterBit1() and it has no header.
        item = new ChatRequests.PagedRequest(2, 2, resources.getString(R.string.settings_notification_center_comment)).setNotify(prefs.isNoticeCenterBit1());
        items.add(item);

        // Created from items only after both rows are filled in.
        adapter = listView.createListAdapter(activity, items);

        listView.setAdapter(adapter);
        return root;
    }

    public static SettingsNotificationFragment newInstance() {
        // Takes no arguments; setListener must be called separately for the back button to react.
        SettingsNotificationFragment f = new SettingsNotificationFragment();
        return f;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        // Unsaved notification settings are handed to the listener instead of closing.
        if (mode == prefs.getNoticeCenter()
                || listener == null) {
            return true;
        }
        // false is returned only after the listener has received the pending mode.
        listener.onUnsavedChanges(this, mode);
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setListener(NotificationFragmentListener listener) {
        // Replaces any earlier listener; passing null disables the back button.
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getInvalidId() {
        return 23;
    }

    public interface NotificationFragmentListener {
        /**
         * Receives the changed bitmask, which the fragment has not stored.
         */
        public void onUnsavedChanges(SettingsNotificationFragment fragment, int mode);

        /**
         * Called when the back button is pressed and mode still equals the stored value.
         */
        public void onDone(SettingsNotificationFragment fragment);
    }
}
