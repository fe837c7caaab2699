/*
 * Shows a list of notification settings, either app-wide when the arguments carry no group id or
 * for one group, and keeps the user's edits in the settingsFlags bitmask until the screen is left.
 * onCreate reads the arguments and seeds settingsFlags from Preferences. onCreateView then builds
 * the PagedRequest rows in items, choosing them by Android version and AppConfig switches, and
 * hands them to the list adapter. Row taps and switch changes flip bits in settingsFlags and
 * update the row models, while ringtone, invite and group-header taps go to the
 * NotificationSettingsListener. On back, or when isLoadMoreEnabled is asked, a difference from the
 * stored flags is passed to onSaveSettings, because the fragment only reads Preferences and never
 * writes them.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChatRequests.PagedRequest;
import com.lorsatix.mthink.activity.RingtonePickerFragment.RingtoneItem;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;
import com.lorsatix.mthink.store.TTTalkContent.GroupSettings;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import java.util.ArrayList;

import ui.adapter.ListAdapterBase;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests.HttpTaskAsync;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.settings2.Preferences;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.NoticeStatusResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import chat.ChatRepository;
import app.util.AppUtils;

/**
 * Extends ChatBaseFragment and overrides its isLoadMoreEnabled and getInvalidId hooks below.
 * Everything else is driven by the fragment lifecycle and by the list's click and binding
 * callbacks.
 */
public class NotificationSettingsFragment extends ChatBaseFragment {
    private static String TAG = "SettingsNotificationFragment";
    /**
     * Host callback. Every call to it is null-checked, so with no listener set the back button,
     * the ringtone, invite and header taps, and the save request all do nothing.
     */
    private NotificationSettingsListener listener = null;
    /**
     * Saved in onCreateView so the adapter's createView can inflate rows. It stays null until the
     * view is first created.
     */
    private LayoutInflater inflater = null;
    /**
     * Host activity captured in onCreate. It is used for resources, dialogs, ringtone lookups and
     * server requests for the rest of the fragment's life.
     */
    private Activity activity = null;
    /**
     * Taken from the arguments. When true the title shows the group's name, otherwise it shows the
     * fixed on/off title.
     */
    private boolean titleHasText = false;
	/**
	 * Resolved from contentStore in onCreate when a group id is given. It stays null on the
	 * app-wide screen or when the group cannot be found.
	 */
	private GroupInfo group = null;
    private ContentStore contentStore = ContentStore.getInstance();

    private View titleBackground = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private View groupHeader = null;
    private UiListView listView = null;
    private ListAdapterBase adapter = null;
    /**
     * Backing list of the adapter. A row is identified by its limit field: 1 on/off, 2 ringtone, 3
     * vibration, 4 feed, 5 comment, 7 chat, 8 invite, and 9 to 12 system channels. findItem looks
     * rows up by that id, and onCreateView clears and refills the list.
     */
    private ArrayList<PagedRequest> items = new ArrayList<>();

    private RequestManager requestManager = null;
    private Preferences settingsStore = null;
    /**
     * Null for the app-wide screen. Otherwise it selects the group's GroupSettings in every read
     * of flags or ringtone.
     */
    private String groupId;
    /**
     * Set only by newGroupThemedInstance. It tints the title bar with the group color and is
     * passed as the chatRoom argument of onInviteClick.
     */
    private boolean groupTheme = false;
    /**
     * Working copy of the notification bitmask, seeded in onCreate from the stored value. This
     * screen uses bits 0x01 on/off, 0x02 vibration, 0x04 feed, 0x08 comment and 0x20 chat, and
     * never touches 0x10. It is compared with getSavedFlags() to decide whether a save must be
     * requested.
     */
    private int settingsFlags = 0;
    /**
     * Handle of the latest leave or delete request started from the footer button. It is only ever
     * assigned in this class.
     */
    private HttpTaskAsync pendingRequest = null;

    /**
     * Callbacks to the host. onSaveSettings receives groupId (null for the app-wide screen) and
     * the edited flags. The fragment neither stores them nor calls onFinish afterwards, so saving
     * and closing are the host's job.
     */
    public interface NotificationSettingsListener {
        void onFinish(NotificationSettingsFragment fragment);
        void onGroupHeaderClick(NotificationSettingsFragment fragment, String groupId);
        void onSaveSettings(NotificationSettingsFragment fragment, String groupId, int flags);
        void onRingtoneClick(NotificationSettingsFragment fragment, String groupId);
        void onInviteClick(NotificationSettingsFragment fragment, String groupId, boolean chatRoom);
    }

    /**
     * Shared by the title back button and the group header view. The id of the clicked view picks
     * the action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId = view.getId();

            switch (resId) {
                case R.id.title_left_button:
                    if (listener != null) {
                        // Only the final bits count. Turning vibration off and on again leaves
                        // settingsFlags equal to the stored value, so the screen just finishes
                        // without a save.
                        if (settingsFlags != getSavedFlags()) {
                            listener.onSaveSettings(NotificationSettingsFragment.this,
                                    groupId, settingsFlags);
                        } else {
                            listener.onFinish(NotificationSettingsFragment.this);
                        }
                    }
                    break;
                case R.id.layout_group_header:
                    if (listener != null) {
                        // The header exists only for members whose role is 1 or 2, so only they
                        // can reach this callback.
                        listener.onGroupHeaderClick(NotificationSettingsFragment.this, groupId);
                    }
                    break;
            }
        }
    };

    /**
     * Handles taps on whole rows. For switch rows the new value is the opposite of the switch's
     * current checked state, read through the row's view holder, so a tap behaves like flipping
     * the switch.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View rowView, int pos, long id) {
            SettingItemViewHolder viewHolder = (SettingItemViewHolder) rowView.getTag();
            // Rows that are not backed by items, such as an added header, yield null here, and the
            // check below skips them.
            PagedRequest item = (PagedRequest) adapterView.getItemAtPosition(pos);

            if (item != null) {
                // limit is the row id described at the items field.
                switch (item.limit) {
                    case 1:
                        boolean notificationEnabled = !viewHolder.itemSwitch.isChecked();

                        // With the type-four switch on, the on/off row also gates the ringtone row
                        // and, on the app-wide screen only, the vibration row. Either row can be
                        // absent depending on mode and Android version, hence the null checks.
                        if (AppConfig.DeviceInfo.isTypeFourEnabled()) {
                            findItem(1).setNotify(notificationEnabled);

                            if (findItem(2) != null) {
                                findItem(2).setEnabled(notificationEnabled);
                            }
                            if (groupId == null && findItem(3) != null) {
                                findItem(3).setEnabled(notificationEnabled);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // OREO 이상에서는 Notification On/Off만 처리한다.
                            findItem(1).setNotify(notificationEnabled);
                        } else {
                            // Before Android O the on/off row also gates the feed and comment
                            // rows, and the chat row when type three is enabled. Both screens add
                            // the feed and comment rows in this mode.
                            findItem(1).setNotify(notificationEnabled);

                            findItem(4).setEnabled(notificationEnabled);
                            findItem(5).setEnabled(notificationEnabled);
                            if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                                if (findItem(2) != null) {
                                    findItem(7).setEnabled(notificationEnabled);
                                }
                            }

                            if (findItem(2) != null) {
                                findItem(2).setEnabled(notificationEnabled);
                            }
                            if (findItem(3) != null && groupId == null) {
                                findItem(3).setEnabled(notificationEnabled);
                            }
                        }

                        // 전체의 On/Off 설정.
                        if (notificationEnabled) {
                            // Example: stored flags 0x0E, switch turned on gives 0x0E | 0x01 =
                            // 0x0F. Turning it off again gives 0x0F & 0xFFFFFFFE = 0x0E, and the
                            // other bits are left as they were.
                            settingsFlags |= 0x01;
                        } else {
                            settingsFlags &= 0xFFFFFFFE;
                        }
                        break;
                    // The ringtone row is only added before Android O. The fragment itself never
                    // picks a ringtone and leaves the choice to the host.
                    case 2:
                        if (listener != null) {
                            listener.onRingtoneClick(NotificationSettingsFragment.this, groupId);
                        }
                        break;
                    case 3: // 진동
                        notificationEnabled = !viewHolder.itemSwitch.isChecked();

                        // The vibration row is only added on the app-wide screen before Android O.
                        // The feed, comment and chat cases below follow the same pattern with
                        // their own bit.
                        findItem(3).setNotify(notificationEnabled);

                        if (notificationEnabled) {
                            settingsFlags |= 0x02;
                        } else {
                            // The mask 0xFFFFFFFD has every bit set except 0x02, so only the
                            // vibration bit is cleared.
                            settingsFlags &= 0xFFFFFFFD;
                        }
                        break;
                    case 4: // BBS Feed
                        notificationEnabled = !viewHolder.itemSwitch.isChecked();

                        findItem(4).setNotify(notificationEnabled);

                        if (notificationEnabled) {
                            settingsFlags |= 0x04;
                        } else {
                            settingsFlags &= 0xFFFFFFFB;
                        }
                        break;
                    case 5: // comment
                        notificationEnabled = !viewHolder.itemSwitch.isChecked();

                        findItem(5).setNotify(notificationEnabled);

                        if (notificationEnabled) {
                            settingsFlags |= 0x08;
                        } else {
                            // 0xFFFFFFF7 clears only 0x08. For example, 0x0F becomes 0x07.
                            settingsFlags &= 0xFFFFFFF7;
                        }
                        break;
                    case 7: // Chat
                        notificationEnabled = !viewHolder.itemSwitch.isChecked();

                        findItem(7).setNotify(notificationEnabled);

                        if (notificationEnabled) {
                            settingsFlags |= 0x20;
                        } else {
                            // 0xFFFFFFDF clears only 0x20. Chat rows are only added when type
                            // three is enabled.
                            settingsFlags &= 0xFFFFFFDF;
                        }
                        break;
                    case 8: // 초대 장
                        // The invite row is only added for groups of type 20 where the current
                        // member's role is 1 or 2 and the microphone setting is on.
                        if (listener != null) {
                            listener.onInviteClick(NotificationSettingsFragment.this,
                                    groupId, isGroupTheme());
                        }
                        break;
                    case 9: //Notice
                        // Rows 9 to 12 are only added on the app-wide screen on Android O and
                        // later, where sound settings live in system notification channels. Each
                        // one opens the system settings page for one channel of this app, and the
                        // channel id comes from a string resource.
                        String noticeChannelId = activity.getResources().getString(R.string.notification_channel_id_notice);

                        Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, noticeChannelId);
                        // ACTION_CHANNEL_NOTIFICATION_SETTINGS is an Android O API, which matches
                        // the version check that adds these rows.
                        startActivity(i);
                        break;
                    case 10: //Post
                        String postChannelId = activity.getResources().getString(R.string.notification_channel_id_post);

                        i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, postChannelId);
                        startActivity(i);
                        break;
                    case 11: //Comment
                        String commentChannelId = activity.getResources().getString(R.string.notification_channel_id_comment);

                        i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, commentChannelId);
                        startActivity(i);
                        break;
                    case 12: //Chat
                        String chatChannelId = activity.getResources().getString(R.string.notification_channel_id_chat);

                        i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, chatChannelId);
                        startActivity(i);
                        break;

                    default:
                        break;
                }

                // Redraws all rows so that changed notify and enabled states appear. It also runs
                // for the listener and channel cases, where no row changed.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Binds one PagedRequest to a list row, reusing convertView and its SettingItemViewHolder when
     * one is supplied.
     */
    private ListAdapterBase.ViewProvider adapterListener = new ListAdapterBase.ViewProvider() {
        @Override
        public android.view.View createView(
                ListAdapter adapter,
                int position,
                android.view.View convertView,
                ViewGroup parent) {
            View content = convertView;
            SettingItemViewHolder viewHolder = null;

            if (convertView == null) {
                content = inflater.inflate(R.layout.item_list_setting, null);
                viewHolder = new SettingItemViewHolder(content);
                // The holder is stored as the tag so that recycling and onItemClick can find the
                // child views without looking them up again.
                content.setTag(viewHolder);
            } else {
                viewHolder = (SettingItemViewHolder) convertView.getTag();
            }

            PagedRequest item = (PagedRequest) adapter.getItem(position);
            // A non-empty sectionTitle shows a section heading above the row, so the first row of
            // each section carries the title.
            if (!TextUtils.isEmpty(item.sectionTitle)) {
                viewHolder.sectionLayout.setVisibility(View.VISIBLE);
                viewHolder.sectionText.setText(item.sectionTitle);
            } else {
                viewHolder.sectionLayout.setVisibility(View.GONE);
            }

            viewHolder.itemText.setText(item.payload);
            // Defaults are reset first because a recycled row may still show the previous item's
            // switch or value area.
            viewHolder.valueLayout.setVisibility(View.VISIBLE);
            viewHolder.itemSwitch.setVisibility(View.GONE);
            // Disabled rows are made clickable so the row view takes the tap itself. In a standard
            // ListView a clickable row does not reach onItemClick, so disabled rows ignore taps.
            content.setClickable(!item.enabled);

            viewHolder.itemSwitch.setClickable(true);
            viewHolder.itemSwitch.setEnabled(item.enabled);
            // The row id travels on the switch tag so that the shared change listener below knows
            // which setting the switch belongs to.
            viewHolder.itemSwitch.setTag(item.limit);
            if (item.enabled) {
                content.setBackgroundResource(R.drawable.item_list_selector);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
            } else {
                content.setBackgroundResource(R.color.item_background_color);
                viewHolder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
                viewHolder.valueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
            }

            // offset chooses how the value is shown: 1 shows message as text (the ringtone title),
            // 2 shows a switch bound to notify, 3 shows a formatted timestamp, and 0 shows an
            // empty value.
            switch (item.offset) {
                case 1:
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(item.message);
                    break;
                case 2:
                    viewHolder.valueLayout.setVisibility(View.GONE);
                    viewHolder.itemSwitch.setVisibility(View.VISIBLE);
                    // setChecked runs while the listener from this view's previous binding is
                    // still attached, because the new listener is only set below.
                    viewHolder.itemSwitch.setChecked(item.notify);
                    break;
                case 3:
                    viewHolder.valueText.setVisibility(View.VISIBLE);
                    viewHolder.valueText.setText(AppUtils.formatTime(activity, item.timestamp));
                    break;
                case 0:
                    viewHolder.valueText.setText("");
                    break;
            }

            // A new listener is made on every bind. Unlike onItemClick, it takes the new state
            // from the checked argument instead of inverting the switch.
            viewHolder.itemSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch compoundButton, boolean checked) {
                    int resId = (Integer) compoundButton.getTag();
                    switch (resId) {
                        case 1:
                            boolean notificationEnabled = checked;

                            // The type-four and Android O branches only update the on/off row
                            // itself. The ringtone and vibration gating after this if-chain runs
                            // in all three branches.
                            if (AppConfig.DeviceInfo.isTypeFourEnabled()) {
                                findItem(1).setNotify(notificationEnabled);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // OREO 이상에서는 Notification On/Off만 처리한다.
                                findItem(1).setNotify(notificationEnabled);
                            } else {
                                findItem(1).setNotify(notificationEnabled);

                                findItem(4).setEnabled(notificationEnabled);
                                findItem(5).setEnabled(notificationEnabled);
                                if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                                    findItem(7).setEnabled(notificationEnabled);
                                }
                            }

                            if (findItem(2) != null) {
                                findItem(2).setEnabled(notificationEnabled);
                            }
                            if (groupId == null && findItem(3) != null) {
                                findItem(3).setEnabled(notificationEnabled);
                            }

                            // 전체의 On/Off 설정.
                            if (notificationEnabled) {
                                settingsFlags |= 0x01;
                            } else {
                                settingsFlags &= 0xFFFFFFFE;
                            }

                            // Only this case redraws, because it changes other rows' enabled
                            // state. The cases below change just the switch that is already on
                            // screen.
                            NotificationSettingsFragment.this.adapter.notifyDataSetChanged();
                            break;
                        case 7:
                            findItem(7).setNotify(checked);

                            if (checked) {
                                settingsFlags |= 0x20;
                            } else {
                                settingsFlags &= 0xFFFFFFDF;
                            }
                            break;
                        case 3: // 진동
                            findItem(3).setNotify(checked);

                            if (checked) {
                                settingsFlags |= 0x02;
                            } else {
                                settingsFlags &= 0xFFFFFFFD;
                            }
                            break;
                        case 4: // BBS Feed
                            findItem(4).setNotify(checked);

                            if (checked) {
                                settingsFlags |= 0x04;
                            } else {
                                settingsFlags &= 0xFFFFFFFB;
                            }
                            break;
                        case 5: // comment
                            findItem(5).setNotify(checked);

                            if (checked) {
                                settingsFlags |= 0x08;
                            } else {
                                settingsFlags &= 0xFFFFFFF7;
                            }
                            break;
                    }
                }
            });
            return content;
        }
    };

    /**
     * Caches a row's child views. It is used here only as the tag on ListView rows, even though it
     * extends RecyclerView.ViewHolder.
     */
    private static class SettingItemViewHolder extends RecyclerView.ViewHolder {
        private View sectionLayout = null;
        private TextView sectionText = null;
        private TextView itemText = null;
        private Switch itemSwitch = null;
        private TextView valueText = null;
        private View valueLayout = null;

        public SettingItemViewHolder(View itemView) {
            super(itemView);

            sectionLayout = ViewFinder.findChildView(itemView, R.id.section_layout);
            sectionText = (TextView) ViewFinder.findChildView(itemView, R.id.section_text);
            itemText = (TextView) ViewFinder.findChildView(itemView, R.id.item_item_text);
            itemSwitch = (Switch) ViewFinder.findChildView(itemView, R.id.item_switch);
            valueText = (TextView) ViewFinder.findChildView(itemView, R.id.item_value_text);
            valueLayout = ViewFinder.findChildView(itemView, R.id.item_value_layout);
        }

    }

    /**
     * Linear scan that returns the first row whose limit equals resId. It returns null when that
     * row was not added for the current mode, for example the ringtone row on Android O and later.
     */
    private PagedRequest findItem(int resId) {
        PagedRequest item = null;

        for (PagedRequest pagedRequest : items) {
            if (pagedRequest.limit == resId) {
                item = pagedRequest;
                break;
            }
        }
        return item;
    }

    /**
     * Reads the stored bitmask again on each call, from the group's settings or the global
     * preference. This way it reflects whatever was last saved, not the value seeded in onCreate.
     */
    private int getSavedFlags() {
        int flags = 0;
        if (groupId != null) {
            flags = settingsStore.getGroupSettings(groupId).getFlags();
        } else {
            flags = settingsStore.getNotification();
        }
        return flags;
    }

    /**
     * Resolves a display title for a ringtone value. The app's own ringtone list is checked first,
     * then the literal string "null" means silent, then the system notification ringtones.
     * Anything else falls back to the default title. A null ringtoneUri also gets the default
     * title unless the app's list has an entry with a null value.
     */
    private String getRingtoneTitle(Resources res, String ringtoneUri) {
        // Entries from the app's own list win even when the same URI is also a system notification
        // sound.
        ArrayList<RingtoneItem> ringtoneItems =
                TTTalkApplication.AppSettingsProvider.getAppSettings().getGroupItems(activity);
        if (ringtoneItems != null) {
            for (RingtoneItem ringtoneItem : ringtoneItems){
                if (TextUtils.equals(ringtoneUri, ringtoneItem.value)) {
					return ringtoneItem.name;
                }
			}
        }
        
        // A fresh manager limited to notification sounds. getRingtonePosition returns -1 when the
        // URI is not in that list, which sends the lookup to the default title.
        RingtoneManager ringtoneManager = new RingtoneManager(activity);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

        // The comparison ignores case, so "NULL" also selects the silent label.
        if(TextUtils.isEmpty(ringtoneUri) == false && ringtoneUri.equalsIgnoreCase("null") == true) {
            return res.getString(R.string.settings_notification_ringtone_silent);
        }
        if(ringtoneUri != null && ringtoneManager.getRingtonePosition(Uri.parse(ringtoneUri)) != -1) {
            Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(ringtoneUri));
            // getRingtone can return null, and in that case the code falls through to the default
            // title.
            if(ringtone != null) {
                return ringtone.getTitle(activity);
            }
        }
        return res.getString(R.string.settings_notification_ringtone_default);
    }

    /**
     * Returns the stored ringtone value, from the group's settings when groupId is set and from
     * the global preference otherwise. It may be null.
     */
    private String getRingtoneUri() {
        String ringtoneUri = null;
        if (groupId != null) {
            ringtoneUri = settingsStore.getGroupSettings(groupId).getRingtoneUri();
        } else {
            ringtoneUri = settingsStore.getRingtone();
        }
        return ringtoneUri;
    }

    /**
     * Group screen that shows the group title and paints the title bar in the group's palette
     * color. The bundle keys match those read in onCreate.
     */
    public static NotificationSettingsFragment newGroupThemedInstance(String groupId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);
        bundle.putString("tttalk_fragment_group_id", groupId);
        bundle.putBoolean("tttalk_fragment_group_theme", true);

        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * App-wide screen. With no group id, groupId stays null, so every read and save targets the
     * global preferences.
     */
    public static NotificationSettingsFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", false);

        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Group screen with the group title but the default title bar color, because the theme key is
     * left out and onCreate defaults it to false.
     */
    public static NotificationSettingsFragment newGroupInstance(String groupId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);
        bundle.putString("tttalk_fragment_group_id", groupId);

        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void bindGroupHeader(GroupInfo group) {
        // Does nothing before the fragment is attached. After that, it also needs a group resolved
        // in onCreate and a header view, which is only created for members whose role is 1 or 2.
        if (!isAdded()) {
            return;
        }

        if (this.group != null && groupHeader != null) {
            ImageView groupImage = (ImageView) ViewFinder.findChildView(
                    groupHeader,
                    R.id.group_photo_image);
            TextView groupName = (TextView) ViewFinder.findChildView(
                    groupHeader,
                    R.id.group_name_text);
            // The title and photo come from the group passed in, not from the group field, so the
            // host can push fresh group data into the header.
            groupName.setText(group.title);

            ImageLoader.displayUserThumb(requestManager,
                    ServerApis.resolveUrl(group.photoKey),
                    groupImage);
        }
    }

    public void updateRingtone(String ringtoneUri) {

        // Called by the host after a ringtone change. A detached fragment has no resources or
        // adapter to update.
        if (!isAdded()) {
            return;
        }

        String ringToneTitle = null;
        // The argument only decides between the silent label and a lookup. The lookup then
        // resolves the currently stored value through getRingtoneUri(), not the argument itself.
        if(TextUtils.isEmpty(ringtoneUri) == false && ringtoneUri.equalsIgnoreCase("null") == false) {
            ringToneTitle = getRingtoneTitle(getResources(), getRingtoneUri());
            if (ringToneTitle == null) {
                Logger.warn(TAG, "setRingTone - ringToneTitle is NULL !!!");
                return;
            }
        } else {
            ringToneTitle = getResources().getString(R.string.settings_notification_ringtone_silent);
        }

        // On Android O and later, or whenever no ringtone row exists, only the redraw below
        // happens.
        PagedRequest item = findItem(2);
        if(item != null){
            item.message = ringToneTitle;
        }
        adapter.notifyDataSetChanged();
    }

    // 변경된 설정이 있으면 저장을 요청하고 false를 반환한다.
    @Override
    public boolean isLoadMoreEnabled() {
        // With no listener set this returns true even when the settings changed, and nothing is
        // saved.
        if (settingsFlags != getSavedFlags()) {
            if (listener != null) {
                listener.onSaveSettings(NotificationSettingsFragment.this,
                        groupId, settingsFlags);
                return false;
            }
        }
        return true;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "onCreate - [SettingsNotificationFragment] create Fragment");
        }
        // The activity and the Preferences instance are taken once here and kept in fields for
        // later callbacks.
        activity = getActivity();
        settingsStore = Preferences.getInstance(activity);
        requestManager = ImageLoader.requestManagerFor(this);

        // The factory methods always set arguments. A bare constructor call would leave this
        // bundle null.
        Bundle bundle = getArguments();
        titleHasText = bundle.getBoolean("tttalk_fragment_title_has", false);
        groupTheme = bundle.getBoolean("tttalk_fragment_group_theme", false);

        groupId = bundle.getString("tttalk_fragment_group_id");
        if (groupId != null) {
            group = contentStore.findGroup(groupId);
            // When the group cannot be found the host is told to finish, and the method returns
            // with settingsFlags still 0 and group still null.
            if (group == null) {
                if (Logger.debugEnabled) {
                    Logger.warn(TAG, "onCreate - mGroup is NULL !!!");
                }
                if (listener != null) {
                    listener.onFinish(NotificationSettingsFragment.this);
                }
                return;
            }

            // This seeds the working copy that the back button later compares with
            // getSavedFlags().
            settingsFlags = settingsStore.getGroupSettings(groupId).getFlags();
        } else {
            settingsFlags = settingsStore.getNotification();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View item = inflater.inflate(R.layout.settings_noti_fragment, container, false);
        this.inflater = inflater;
        // Clearing prevents duplicate rows when the view is created again for the same fragment
        // instance.
        items.clear();
        View titleLayout = ViewFinder.findChildView(item, R.id.layout_title);
        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        // The right title button is hidden but keeps its space, because it is INVISIBLE rather
        // than GONE.
        rightButton.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(clickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

        if (titleHasText) {
            if (group != null) {
                titleText.setText(group.title);
            }

            // The palette color is applied only for themed instances that found their group.
            if (groupTheme) {
                if (group != null) {
                    int color = AppConfig.paletteColor(group.colorCode);
                    titleBackground.setBackgroundColor(color);
                }
            }
        } else {
            titleText.setText(R.string.settings_notification_onoff);
        }

        listView = (UiListView) ViewFinder.findChildView(item, R.id.list_view);
        // The list asks adapterListener to build rows and sends row taps to itemClickListener.
        listView.setOnGetListViewEventListener(adapterListener);
        listView.setOnItemClickListener(itemClickListener);

        Resources resources = activity.getResources();
        if (groupId != null) {
            GroupSettings settings = settingsStore.getGroupSettings(groupId);
            // allFlagsChecked is the global on/off bit and flagChecked is this group's own on/off.
            // The group's on/off row needs only the global bit to be enabled, while every other
            // group row needs both.
            boolean allFlagsChecked = settingsStore.isNotificationBit0();
            boolean flagChecked = settings.isNotifyEnabled();
            String currentEmail = AppConfig.DeviceInfo.getEmail();
            // The current user's membership in this group. Its role decides the invite row, the
            // header and the footer button, and when it is null there is no header or footer at
            // all.
            GroupMember mine = contentStore.findGroupMember(currentEmail, groupId);

            // 그룹채팅방 초대
            if (AppConfig.UserSettings.isMicrophoneEnabled() && mine != null) {
                // Only groups of type 20 whose member role is 1 or 2 get the invite row, and it
                // opens its own invite section.
                boolean chatGroupRoom = group.type == 20;
                if (chatGroupRoom && (mine.role == 1 || mine.role == 2)) {
                    PagedRequest entity = new PagedRequest(1, 8,
                            resources.getString(R.string.settings_notification_center_invite));
                    entity.sectionTitle = resources.getString(R.string.settings_section_invite);
                    items.add(entity);
                }
            }

            // Notification On/Off
            PagedRequest entity = new PagedRequest(2, 1,
                    resources.getString(R.string.settings_notification_center_onoff))
                    .setNotify(settings.isNotifyEnabled());
            entity.sectionTitle = resources.getString(R.string.settings_section_notification);
            entity.setEnabled(allFlagsChecked);
            items.add(entity);

            // The ringtone row exists only before Android O. Later versions handle sound through
            // system channels, so findItem(2) returns null there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                // 벨소리
                entity = new PagedRequest(1, 2,
                        resources.getString(R.string.settings_notification_center_sound))
                        .setMessage(getRingtoneTitle(resources, settings.getRingtoneUri()));
                entity.setEnabled(flagChecked && allFlagsChecked);
                items.add(entity);
            }

            entity = new PagedRequest(2, 4,
                    resources.getString(R.string.settings_notification_center_feed))
                    .setNotify(settings.isFeedEnabled());
            entity.sectionTitle = resources.getString(R.string.settings_notification_center_section_bbs);
            entity.setEnabled(flagChecked && allFlagsChecked);
            items.add(entity);

            entity = new PagedRequest(2, 5,
                    resources.getString(R.string.settings_notification_center_comment))
                    .setNotify(settings.isCommentEnabled());
            entity.setEnabled(flagChecked && allFlagsChecked);
            items.add(entity);

            // The chat row is added only when type three is enabled, matching the checks in the
            // click and switch handlers.
            if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                entity = new PagedRequest(2, 7,
                        resources.getString(R.string.main_title_chat))
                        .setNotify(settings.isChatEnabled());
                entity.setEnabled(flagChecked && allFlagsChecked);
                items.add(entity);
            }

            if (mine != null) {
                // Members whose role is neither 1 nor 2 get no header. In groups of type 20 they
                // get a leave button as a footer.
                if (mine.role != 1 && mine.role != 2) {
                    View footerButton = inflater.inflate(R.layout.layout_footer_button, null);
                    if (group.type == 20) {
                        Button footerBtn = (Button) ViewFinder.findChildView(footerButton, R.id.footer_button);
                        footerBtn.setText(R.string.action_leave);
                        footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Asks for confirmation first. which == -1 is
                                // DialogInterface.BUTTON_POSITIVE, so only the positive button
                                // starts the request, and any button dismisses the dialog.
                                DialogHelper.create(activity, 0xFF0000FFL,
                                        R.string.member_leave_group_member, new DialogHelper.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == -1) {
                                                    // A non-cancelable loading dialog blocks the screen
                                                    // until onSuccess or onFailure dismisses it.
                                                    final BaseDialog deleteDialog = LoadingDialogFactory.create(activity);
                                                    deleteDialog.setCancelable(false);
                                                    deleteDialog.show();

                                                    // holdMember is sent for the current user's email
                                                    // and this group. The returned handle is kept in
                                                    // pendingRequest.
                                                    pendingRequest = ServerApis.holdMember(activity, 0, AppConfig.DeviceInfo.getEmail(), groupId,
                                                            new UploadCallback() {
                                                                @Override
                                                                public void onSuccess(int requestCode, String responseText, ResponseBase responseBase) {

                                                                    try {
                                                                        // A response that fails to parse shows the
                                                                        // invalid-response dialog. A parsed response that is
                                                                        // not successful shows the result-state error
                                                                        // instead.
                                                                        if (responseBase.isFailed()) {
                                                                            DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse,null).show();
                                                                        } else {
                                                                            NoticeStatusResponse response = (NoticeStatusResponse) responseBase;
                                                                            if(response.isSuccess() == true) {
                                                                                if (listener != null) {
                                                                                    // The screen is closed through the host first. The
                                                                                    // group change is then announced on the UI thread
                                                                                    // 400 ms later, using the group field captured in
                                                                                    // this fragment.
                                                                                    listener.onFinish(NotificationSettingsFragment.this);
                                                                                }

                                                                                TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        ChatConnection chatConnection = ChatConnection.getInstance(activity);
                                                                                        chatConnection.notifyGroupChanged(group);
                                                                                    }
                                                                                }, 400L);
                                                                            } else {
                                                                                DialogHelper.create(activity, 0xFF000000L, R.string.error_network_result_state_error,null).show();
                                                                            }
                                                                        }

                                                                        deleteDialog.dismiss();

                                                                    } catch (Exception e) {
                                                                        Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                                                                    }

                                                                }

                                                                @Override
                                                                public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                                                                    // The loading dialog is dismissed before the error
                                                                    // dialog so that the two do not overlap.
                                                                    deleteDialog.dismiss();

                                                                    try {
                                                                        // 오류 다이얼로그 보이기
                                                                        DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
                                                                    } catch (Exception e) {
                                                                        Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onStart(int requestCode, String requestName) {
                                                                }

                                                                @Override
                                                                public ResponseBase parseResponse(int requestCode, String requestName, String responseText) {
                                                                    // Turns the body into a NoticeStatusResponse. Local
                                                                    // state changes only when it parsed, succeeded and
                                                                    // group.canLeave() is true: the group is marked
                                                                    // left, its status becomes 2, and its chat room, if
                                                                    // any, is removed from ChatRepository.
                                                                    NoticeStatusResponse response = ResponseBase.create(NoticeStatusResponse.class, responseText);
                                                                    if (response.isFailed() == false) {
                                                                        if (response.isSuccess() == true) {
                                                                            if(group.canLeave() == true) {
                                                                                ChatRoom chatRoom  = contentStore.findRoom(group.id);
                                                                                group.markLeft(activity);
                                                                                group.status = 2;
                                                                                if(chatRoom != null) {
                                                                                    ChatRepository.getInstance(activity).removeRoom(chatRoom);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    return response;
                                                                }
                                                            });

                                                }

                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                        listView.addFooterView(footerButton);
                    }

                    adapter = listView.createListAdapter(activity, items);
                    listView.setAdapter(adapter);
                } else {
                    // Members whose role is 1 or 2 get a clickable group header, which reports
                    // onGroupHeaderClick through clickListener.
                    groupHeader = inflater.inflate(R.layout.header_setting_group, null);
                    groupHeader.setOnClickListener(clickListener);
                    ImageView groupImage = (ImageView) ViewFinder.findChildView(
                            groupHeader,
                            R.id.group_photo_image);

                    TextView groupName = (TextView) ViewFinder.findChildView(
                            groupHeader,
                            R.id.group_name_text);
                    groupName.setText(group.title);

                    View footerButton = inflater.inflate(R.layout.layout_footer_button, null);
                    Button footerBtn = null;
                    // In groups of type 20, role 1 gets a delete-group button. The next branch
                    // gives any other role, which here can only be 2, the same leave button as
                    // above.
                    if(group.type == 20 && mine.role == 1) {
                        footerBtn = (Button) ViewFinder.findChildView(footerButton, R.id.footer_button);
                        footerBtn.setText(R.string.action_group_drop);
                        footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.create(activity, 0xFF0000FFL,
                                        R.string.group_drop_group, new DialogHelper.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == -1) {
                                                    final BaseDialog deleteDialog = LoadingDialogFactory.create(activity);
                                                    deleteDialog.setCancelable(false);
                                                    deleteDialog.show();

                                                    // The flow matches the leave flow above, with
                                                    // deleteGroup sent instead of holdMember. The same
                                                    // local cleanup in parseResponse depends on
                                                    // group.canLeave().
                                                    pendingRequest = ServerApis.deleteGroup(activity, 0, groupId,
                                                            new UploadCallback() {
                                                                @Override
                                                                public void onSuccess(int requestCode, String responseText, ResponseBase responseBase) {

                                                                    try {
                                                                        if (responseBase.isFailed()) {
                                                                            DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse,null).show();
                                                                        } else {
                                                                            NoticeStatusResponse response = (NoticeStatusResponse) responseBase;
                                                                            if (response.isSuccess() == true) {
                                                                                if (listener != null) {
                                                                                    listener.onFinish(NotificationSettingsFragment.this);
                                                                                }

                                                                                TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        ChatConnection chatConnection = ChatConnection.getInstance(activity);
                                                                                        chatConnection.notifyGroupChanged(group);
                                                                                    }
                                                                                }, 400L);
                                                                            } else {
                                                                                DialogHelper.create(activity, 0xFF000000L, R.string.error_network_result_state_error,null).show();
                                                                            }
                                                                        }

                                                                        deleteDialog.dismiss();

                                                                    } catch (Exception e) {
                                                                        Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                                                                    }

                                                                }

                                                                @Override
                                                                public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                                                                    deleteDialog.dismiss();

                                                                    try {
                                                                        // 오류 다이얼로그 보이기
                                                                        DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
                                                                    } catch (Exception e) {
                                                                        Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onStart(int requestCode, String requestName) {
                                                                }

                                                                @Override
                                                                public ResponseBase parseResponse(int requestCode, String requestName, String responseText) {
                                                                    NoticeStatusResponse response = ResponseBase.create(NoticeStatusResponse.class, responseText);
                                                                    if (response.isFailed() == false) {
                                                                        if (response.isSuccess() == true) {
                                                                            if(group.canLeave() == true) {
                                                                                ChatRoom chatRoom  = contentStore.findRoom(group.id);
                                                                                group.markLeft(activity);
                                                                                group.status = 2;
                                                                                if(chatRoom != null) {
                                                                                    ChatRepository.getInstance(activity).removeRoom(chatRoom);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    return response;
                                                                }
                                                            });

                                                }

                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                        listView.addFooterView(footerButton);
                    } else if(group.type == 20) {
                        footerBtn = (Button) ViewFinder.findChildView(footerButton, R.id.footer_button);
                        footerBtn.setText(R.string.action_leave);
                        footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.create(activity, 0xFF0000FFL,
                                        R.string.member_leave_group_member, new DialogHelper.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == -1) {
                                                    final BaseDialog deleteDialog = LoadingDialogFactory.create(activity);
                                                    deleteDialog.setCancelable(false);
                                                    deleteDialog.show();

                                                    pendingRequest = ServerApis.holdMember(activity, 0, AppConfig.DeviceInfo.getEmail(), groupId,
                                                            new UploadCallback() {
                                                                @Override
                                                                public void onSuccess(int requestCode, String responseText, ResponseBase responseBase) {

                                                                    try {
                                                                        if (responseBase.isFailed()) {
                                                                            DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse,null).show();
                                                                        } else {
                                                                            NoticeStatusResponse response = (NoticeStatusResponse) responseBase;
                                                                            if(response.isSuccess() == true) {
                                                                                if (listener != null) {
                                                                                    listener.onFinish(NotificationSettingsFragment.this);
                                                                                }

                                                                                TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        ChatConnection chatConnection = ChatConnection.getInstance(activity);
                                                                                        chatConnection.notifyGroupChanged(group);
                                                                                    }
                                                                                }, 400L);
                                                                            } else {
                                                                                DialogHelper.create(activity, 0xFF000000L, R.string.error_network_result_state_error,null).show();
                                                                            }
                                                                        }

                                                                        deleteDialog.dismiss();

                                                                    } catch (Exception e) {
                                                                        Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                                                                    }

                                                                }

                                                                @Override
                                                                public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                                                                    deleteDialog.dismiss();

                                                                    try {
                                                                        // 오류 다이얼로그 보이기
                                                                        DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
                                                                    } catch (Exception e) {
                                                                        Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onStart(int requestCode, String requestName) {
                                                                }

                                                                @Override
                                                                public ResponseBase parseResponse(int requestCode, String requestName, String responseText) {
                                                                    NoticeStatusResponse response = ResponseBase.create(NoticeStatusResponse.class, responseText);
                                                                    if (response.isFailed() == false) {
                                                                        if (response.isSuccess() == true) {
                                                                            if(group.canLeave() == true) {
                                                                                ChatRoom chatRoom  = contentStore.findRoom(group.id);
                                                                                group.markLeft(activity);
                                                                                group.status = 2;
                                                                                if(chatRoom != null) {
                                                                                    ChatRepository.getInstance(activity).removeRoom(chatRoom);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    return response;
                                                                }
                                                            });

                                                }

                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                        listView.addFooterView(footerButton);
                    }

                    // The header and footer are both added before setAdapter, which older ListView
                    // versions require. Groups not of type 20 get only the header.
                    adapter = listView.createListAdapter(activity, items);
                    listView.addHeaderView(groupHeader);
                    listView.setAdapter(adapter);
                    ImageLoader.displayUserThumb(requestManager,
                            ServerApis.resolveUrl(group.photoKey), groupImage);
                }
            } else {
                // Reached when the current user's membership was not found. The rows are shown
                // with no header or footer.
                adapter = listView.createListAdapter(activity, items);
                listView.setAdapter(adapter);
            }
        } else {
            // App-wide screen. The type-four layout shows fewer rows than the standard layout in
            // the else branch.
            if (AppConfig.DeviceInfo.isTypeFourEnabled()) {

                // The global on/off bit drives this row's switch and the enabled state of the
                // pre-O rows below it.
                boolean flagChecked = settingsStore.isNotificationBit0();
                PagedRequest entity = new PagedRequest(2, 1,
                        resources.getString(R.string.settings_notification_center_onoff));
                entity.setNotify(flagChecked);
                entity.sectionTitle = resources.getString(R.string.settings_section_notification);
                items.add(entity);



                // On Android O and later, type four offers only the notice channel row in addition
                // to on/off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // 공지채널
                    entity = new PagedRequest(1, 9,
                            resources.getString(R.string.notification_channel_notice));
                    items.add(entity);
                } else {

                    // Before Android O, type four shows ringtone and vibration rows, which are
                    // usable only while global notifications are on.
                    entity = new PagedRequest(1, 2,
                            resources.getString(R.string.settings_notification_center_sound));
                    entity.setMessage(getRingtoneTitle(resources, settingsStore.getRingtone()));
                    entity.setEnabled(flagChecked);
                    items.add(entity);

                    entity = new PagedRequest(2, 3,
                            resources.getString(R.string.settings_notification_center_vibrate));
                    entity.setNotify(settingsStore.isNotificationBit1());
                    entity.setEnabled(flagChecked);
                    items.add(entity);
                }
            } else {

                // Standard app-wide layout. It starts with the same on/off row as the type-four
                // branch.
                boolean flagChecked = settingsStore.isNotificationBit0();
                PagedRequest entity = new PagedRequest(2, 1,
                        resources.getString(R.string.settings_notification_center_onoff));
                entity.setNotify(flagChecked);
                entity.sectionTitle = resources.getString(R.string.settings_section_notification);
                items.add(entity);

                // On Android O and later the per-category rows are replaced by links to the
                // notice, post and comment channels, plus chat when type three is enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 공지채널
                    entity = new PagedRequest(1, 9,
                            resources.getString(R.string.notification_channel_notice));
                    items.add(entity);

                    // 게시판채널
                    entity = new PagedRequest(1, 10,
                            resources.getString(R.string.notification_channel_post));
                    items.add(entity);

                    // 댓글채널
                    entity = new PagedRequest(1, 11,
                            resources.getString(R.string.notification_channel_comment));
                    items.add(entity);

                    if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                        // 채팅채널
                        entity = new PagedRequest(1, 12,
                                resources.getString(R.string.notification_channel_chat));
                        items.add(entity);
                    }
                } else {

                    // Before Android O the rows map directly onto settingsFlags bits: vibration
                    // 0x02, feed 0x04, comment 0x08 and chat 0x20. Each row is enabled only while
                    // the global on/off bit is set.
                    entity = new PagedRequest(1, 2,
                            resources.getString(R.string.settings_notification_center_sound));
                    entity.setMessage(getRingtoneTitle(resources, settingsStore.getRingtone()));
                    entity.setEnabled(flagChecked);
                    items.add(entity);

                    entity = new PagedRequest(2, 3,
                            resources.getString(R.string.settings_notification_center_vibrate));
                    entity.setNotify(settingsStore.isNotificationBit1());
                    entity.setEnabled(flagChecked);
                    items.add(entity);

                    // The feed row opens the bulletin-board section, and the comment and chat rows
                    // follow under the same heading.
                    entity = new PagedRequest(2, 4,
                            resources.getString(R.string.settings_notification_center_feed));
                    entity.setNotify(settingsStore.isNotificationBit2());
                    entity.sectionTitle = resources.getString(R.string.settings_notification_center_section_bbs);
                    entity.setEnabled(flagChecked);
                    items.add(entity);

                    entity = new PagedRequest(2, 5,
                            resources.getString(R.string.settings_notification_center_comment));
                    entity.setNotify(settingsStore.isNotificationBit3());
                    entity.setEnabled(flagChecked);
                    items.add(entity);

                    if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                        entity = new PagedRequest(2, 7,
                                resources.getString(R.string.main_title_chat));
                        entity.setNotify(settingsStore.isNotificationBit5());
                        entity.setEnabled(flagChecked);
                        items.add(entity);
                    }
                }
            }

            // The app-wide screen has no header or footer, so the adapter is attached directly.
            adapter = listView.createListAdapter(activity, items);
            listView.setAdapter(adapter);
        }

        return item;
    }

    /**
     * True only for instances from newGroupThemedInstance. It is forwarded as the chatRoom flag of
     * onInviteClick.
     */
    public boolean isGroupTheme() {
        return groupTheme;
    }

    /**
     * Must be called by the host to receive the back, save, ringtone, invite and header events. A
     * listener set after onCreate misses the finish call made there for a missing group.
     */
    public void setListener(NotificationSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getInvalidId() {
        return 22;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
