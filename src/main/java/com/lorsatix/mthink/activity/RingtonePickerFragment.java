/*
 * Shows notification sounds in a titled list, marks one row as chosen, plays a preview when a row
 * is tapped, and reports the choice through RingtonePickerListener. onCreate reads the group id,
 * theme flag and current value from the arguments. onCreateView builds the title bar and binds an
 * adapter over the still-empty items list. onActivityCreated then posts a task that fills items
 * from app settings or from two built-in rows, appends the device notification sounds, matches the
 * current value to set selectedId and rebinds the adapter. The back button and isLoadMoreEnabled
 * report the selected row's value only after a tap, and onDestroy stops and frees any preview
 * playback.
 */
package com.lorsatix.mthink.activity;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppConfig;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import debug.Logger;
import ui.adapter.ListAdapterBase;

import java.util.ArrayList;
import java.util.Iterator;

public class RingtonePickerFragment extends ChatBaseFragment {
    private static final String TAG = "SettingsRingToneFragment";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private RingtonePickerListener listener = null;
    private LayoutInflater inflater = null;
    private TTTalkActivity activity = null;

    // 제목
    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private UiListView listView = null;
    private ListAdapterBase adapter = null;
    /**
     * Backing list for the adapter; empty while the view is first built, then filled or replaced
     * by the task posted in onActivityCreated.
     */
    private ArrayList<RingtoneItem> items = new ArrayList<>();

    private String groupId = null;
    private boolean groupTheme = false;

    private String ringtoneUri = null;
    /**
     * Id of the row drawn with the check icon; starts at 10002, the id the fallback branch gives
     * its default row, and changes when a row's value matches ringtoneUri or a row is tapped.
     */
    private long selectedId = 10002L;

    private RingtoneManager ringtoneManager = null;
    /**
     * Set on the first row tap and never cleared; until then closing reports onCancel, even when
     * selectedId was matched from ringtoneUri.
     */
    private boolean hasUserSelection = false;
    /**
     * Preview player for the last tapped row; replaced on each tap and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    private Cursor cursor = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clicks from the left title button act; any other view sharing this listener is
            // ignored.
            if (v.getId() == R.id.title_left_button) {
                if (listener != null) {
                    // After a tap, the selected row's value goes to the listener; when no tap
                    // happened or no row has selectedId, control falls through to onCancel.
                    if (hasUserSelection == true) {
                        RingtoneItem item = findItem(selectedId);
                        if (item != null) {
                            listener.onRingtoneSelected(RingtonePickerFragment.this, item.value);
                            return;
                        }
                    }
                    listener.onCancel(RingtonePickerFragment.this);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            hasUserSelection = true;

            // The tag is the holder set in createView, so the tapped row is found without using
            // position.
            RingtoneViewHolder holder = (RingtoneViewHolder) v.getTag();
            if (holder != null) {
                RingtoneItem item = holder.item;
                selectedId = item.id;
                // Redraws the rows so the check icon moves to the new selectedId.
                adapter.notifyDataSetChanged();

                // A row whose sound cannot be opened or started ends in the catch below, where it
                // is only logged and nothing plays.
                if (item.uri != null) {
                    try {
                        if (mediaPlayer != null) {
                            // The previous preview is stopped and freed before a new player is
                            // made, so only one plays at a time.
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }

                        mediaPlayer = MediaPlayer.create(activity, Uri.parse(item.uri));
                        mediaPlayer.setLooping(false);
                        mediaPlayer.start();
                    } catch (Exception e) {
                        try {
                            throw new Exception("item.mRingToneUri is NULL");
                        } catch (Exception ex) {
                            // Logs the playback exception e, not the one thrown just above.
                            Logger.error(TAG, "onItemClick - Exception=" + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    };

    private ListAdapterBase.ViewProvider viewFactory = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View itemView, ViewGroup parent) {
            RingtoneViewHolder holder = null;

            // Reuses a recycled row view and its holder when given one; otherwise inflates
            // item_list_ringtone and attaches a new holder as its tag.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_list_ringtone, null);

                holder = new RingtoneViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (RingtoneViewHolder) itemView.getTag();
            }

            RingtoneItem item = (RingtoneItem) adapter.getItem(position);
            // The holder keeps the bound item so a tap can read the row's id and uri.
            holder.item = item;

            holder.nameText.setText(item.name);

            // Rows whose id equals selectedId show the check icon and all others hide it, so a
            // recycled view never keeps a stale mark.
            if (selectedId == item.id) {
                holder.checkedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
            }

            return itemView;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public RingtonePickerFragment() {
    }

    /**
     * The title bar of this picker takes the group's theme colour; the ringtone argument becomes
     * the value to pre-select.
     */
    public static RingtonePickerFragment newInstance(String groupId, String ringtoneUri) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", ringtoneUri);
        args.putBoolean("tttalk_fragment_group_theme", true);

        RingtonePickerFragment fragment = new RingtonePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same arguments without the theme flag, so onCreate reads false and the title keeps its
     * default background.
     */
    public static RingtonePickerFragment newInstanceWithoutTheme(String groupId, String ringtoneUri) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", ringtoneUri);

        RingtonePickerFragment fragment = new RingtonePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isLoadMoreEnabled() {
        // After a tap with a listener set, reports the selected row's value if that row exists and
        // returns false; in every other case returns true and reports nothing.
        if (hasUserSelection == true && listener != null) {
            RingtoneItem item = findItem(selectedId);
            if (item != null) {
                listener.onRingtoneSelected(RingtonePickerFragment.this, item.value);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading runs in a posted task after the view and its empty adapter exist, and rebinds
        // the list once items are ready.
        TTTalkApplication.UiThreadPoster
                .post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A non-empty list from app settings becomes items itself and the
                            // device sounds are appended to it; otherwise two built-in rows are
                            // made first.
                            ArrayList<RingtoneItem> ringtoneList = TTTalkApplication.AppSettingsProvider.getAppSettings().getGroupItems(activity);
                            if (ringtoneList != null && ringtoneList.size() > 0) {
                                items = ringtoneList;

                                ringtoneManager = new RingtoneManager(activity);
                                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                                // Cursor columns are read by position: 0 gives the id, 1 the title
                                // and 2 the base uri.
                                cursor = ringtoneManager.getCursor();
                                if (cursor != null && cursor.moveToFirst()) {
                                    if (Logger.DEBUG) {
                                        Logger.debug(TAG, "onActivityCreated - Load RingTone, RingTone Count=[" + cursor.getCount() + "]");
                                    }

                                    do {
                                        RingtoneItem item = new RingtoneItem();
                                        item.id = cursor.getLong(0);
                                        item.name = cursor.getString(1);
                                        item.uri = cursor.getString(2);
                                        item.value = item.uri = item.uri + "/" + item.id;

                                        items.add(item);
                                    } while (cursor.moveToNext());
                                }
                            } else {
                                RingtoneItem defaultItem = new RingtoneItem();
                                // Silent row: uri and value are the literal text null, not a Java
                                // null, so a tap still runs the preview code.
                                defaultItem.id = 10001L;
                                defaultItem.name = getResources().getString(R.string.settings_notification_ringtone_silent);
                                defaultItem.uri = "null";
                                defaultItem.value = "null";

                                items.add(defaultItem);

                                RingtoneItem noneItem = new RingtoneItem();
                                // Default row: id 10002 equals selectedId's starting value and
                                // value default equals the argument fallback in onCreate, so with
                                // no stored choice this row is checked.
                                noneItem.id = 10002L;
                                noneItem.name = getResources().getString(R.string.settings_notification_ringtone_default);
                                noneItem.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                                noneItem.value = "default";

                                items.add(noneItem);

                                ringtoneManager = new RingtoneManager(activity);
                                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                                cursor = ringtoneManager.getCursor();
                                if (cursor != null && cursor.moveToFirst()) {
                                    if (Logger.DEBUG) {
                                        Logger.debug(TAG, "onActivityCreated - Load RingTone, RingTone Count=[" + cursor.getCount() + "]");
                                    }

                                    do {
                                        RingtoneItem item = new RingtoneItem();
                                        item.id = cursor.getLong(0);
                                        item.name = cursor.getString(1);
                                        item.uri = cursor.getString(2);
                                        item.value = item.uri = item.uri + "/" + item.id;

                                        items.add(item);
                                    } while (cursor.moveToNext());
                                }
                            }

                            // The first row whose value equals ringtoneUri sets selectedId; with
                            // no match selectedId keeps its previous value.
                            for (RingtoneItem item : items) {
                                if (ringtoneUri.equals(item.value)) {
                                    selectedId = item.id;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "onActivityCreated - Exception=[" + e.getMessage() + "]", e);
                        }

                        // Runs even after an exception, so the list shows whatever rows were built
                        // before it.
                        adapter = listView.createListAdapter(activity, items);
                        listView.setAdapter(adapter);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to TTTalkActivity; activity feeds the preview player, the
        // RingtoneManager and the adapter.
        activity = (TTTalkActivity) getActivity();

        Bundle arguments = getArguments();

        groupId = arguments.getString("tttalk_fragment_group_id");
        groupTheme = arguments.getBoolean("tttalk_fragment_group_theme", false);
        // A missing or null ringtone argument falls back to default, the value of the built-in
        // default row.
        ringtoneUri = arguments.getString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", "default");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        this.inflater = inflater;

        if (Logger.DEBUG) {
            Logger.debug(TAG, "onCreateView - create view of ChattListFragment");
        }

        titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);
        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);

        leftButton.setOnClickListener(leftClickListener);
        // Both title buttons share the back listener; the right one is then made invisible.
        rightButton.setOnClickListener(leftClickListener);

        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        rightButton.setVisibility(View.INVISIBLE);

        titleText.setText(R.string.settings_title);

        // Only a themed picker with a group id tints the title, using the group's theme colour
        // from the content store.
        if (groupTheme == true && groupId != null) {
            int paletteColor = AppConfig.paletteColor(TTTalkContent.ContentStore.getInstance().getGroup(groupId).themeColor);
            titleBackground.setBackgroundColor(paletteColor);
        }

        listView = (UiListView) ViewFinder.findChildView(view, R.id.list_view);
        listView.setOnGetListViewEventListener(viewFactory);
        listView.setOnItemClickListener(itemClickListener);
        // Bound now to the still-empty items; the task in onActivityCreated binds a new adapter
        // once rows are loaded.
        adapter = listView.createListAdapter(activity, items);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops any sound RingtoneManager still plays and frees the preview player before the
        // fragment is destroyed.
        if (ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        super.onDestroy();
    }

    public void setListener(RingtonePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Linear search returning the first row with the given id, or null when none matches.
     */
    private RingtoneItem findItem(long itemId) {
        for (RingtoneItem item2 : items) {
            if (item2.id == itemId) {
                return item2;
            }
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public interface RingtonePickerListener {
        /**
         * Receives the chosen row's value: a uri with id, default, or the text null.
         */
        void onRingtoneSelected(RingtonePickerFragment fragment, String ringtoneUri);

        void onCancel(RingtonePickerFragment fragment);
    }

    /**
     * Holds a row's name text, check icon and bound item; the list finds it through the row view's
     * tag.
     */
    private class RingtoneViewHolder extends RecyclerView.ViewHolder {
        public RingtoneItem item = null;

        public TextView nameText;
        public ImageView checkedIcon;

        public RingtoneViewHolder(View v) {
            super(v);

            nameText = (TextView) ViewFinder.findChildView(v, R.id.ringtone_name);
            checkedIcon = (ImageView) ViewFinder.findChildView(v, R.id.checked_icon);
        }
    }

    /**
     * One list row: id decides the check mark, name is shown, uri is previewed and value is what
     * the listener receives.
     */
    public static class RingtoneItem {
        public long id = 0;
        public String name = null;
        public String uri = null;
        public String value = null;
    }
}
