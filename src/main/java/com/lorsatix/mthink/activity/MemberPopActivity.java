/*
 * Shows a popup list of people that slides up from the bottom. Each static start method writes a
 * pop type and a payload under fixed intent keys. onCreate reads the type back and sets the title.
 * For recipient lists it builds the adapter at once; for the other types it starts a background
 * task that loads users from ContentStore and installs the adapter in onPostExecute. The same
 * popType field then decides how adapterListener binds each row and how itemClickListener casts
 * the row item to open a profile. Back and outside taps close the popup through onInit.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.ImageLoader.BitmapPool;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.DrawerPopLayout;
import com.lorsatix.mthink.ui.view.UiListView;

import ui.adapter.ListAdapterBase;
import app.settings.AppConfig;
import app.http.ServerApis;
import debug.Logger;
import app.profile.ProfileViewer;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MemberPopActivity extends TTTalkActivity

{
    /**
     * Set in onCreate and used for the list header and, through adapterListener, for every row, so
     * no row can be created before onCreate has run.
     */
    private LayoutInflater inflater                  = null;

    /**
     * Glide manager bound to this activity in onCreate; it is passed to every thumbnail load and
     * to ProfileViewer.openProfile.
     */
    private RequestManager glideManager             = null;

    //  ==============================
    //  popup  UI components

    private TextView           titleText  = null;

    /**
     * Its top offset decides whether the list or the drawer handles a touch, and taps outside its
     * content close the popup.
     */
    private DrawerPopLayout drawerLayout        = null;
    private UiListView         listView         = null;

    /**
     * Replaced whenever a data set is ready: directly in onCreate for type 4, or in either task's
     * onPostExecute.
     */
    private ListAdapterBase adapter            = null;

    //  ==============================

    private ContentStore contentStore          = ContentStore.getInstance();

    /**
     * Supplies the thumbnail bitmap that an item click hands to ProfileViewer; cleared in
     * onDestroy.
     */
    private BitmapPool   imageLoader            = new BitmapPool();

    //  피팝 타입을 저장한다.
    private int          popType = 0;

    /**
     * Keyed by userId and filled only for pop types 2 and 3. MemberListTask reads it on its
     * background thread to build fallback users for ids that ContentStore does not return.
     */
    private HashMap<String, FeedRecipient> recipientMap = new HashMap<>();

    //  ==============================
    //  ==============================
    //
    //  참고: 파라미터는 모두 userId 이다
    //

    public static void startWithTitle(Activity activity, ArrayList<String> userIds, String title) {

        Intent intent = new Intent(activity, MemberPopActivity.class);

        // CLEAR_TOP removes any activities above an existing instance of this popup in the task
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Type 0 is the reads list; a non-empty title written here replaces the default title in
        // onCreate.
        intent.putExtra("popfragment_put_type", 0);

        intent.putExtra("extra_title", title);

        intent.putStringArrayListExtra("popfragment_put_bundle", userIds);

        activity.startActivity(intent);

        // The popup slides in from the bottom while the caller holds still; onInit plays the
        // reverse animation on close.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    //  ==============================
    //  ==============================
    //
    //  참고: 파라미터는 모두 userId 이다
    //

    public static void startWithUserIds(Activity activity, ArrayList<String> userIds) {

        Intent intent = new Intent(activity, MemberPopActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Type 1 shows the same user-id list under the likes title; no title extra is written, so
        // the default title stays.
        intent.putExtra("popfragment_put_type", 1);

        intent.putStringArrayListExtra("popfragment_put_bundle", userIds);

        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    //  ==============================
    //  ==============================
    //
    //  참고:
    //      - ArrayList<String>  userIds 파라미터는 userId 이다
    //      - ArrayList<Recipients> recipients 파라미터는 Recipients 이다
    //

    public static void startWithRecipients(Activity activity, ArrayList<String> userIds, ArrayList<FeedRecipient> recipients) {

        Intent intent = new Intent(activity, MemberPopActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Type 2 sends ids and recipients under separate keys, so onCreate can index recipients by
        // userId and still show ids that are missing from the store.
        intent.putExtra("popfragment_put_type", 2);

        intent.putStringArrayListExtra("popfragment_put_bundle", userIds);

        intent.putParcelableArrayListExtra("popfragment_put_recipients", recipients);

        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    //  ==============================
    //  ==============================
    //
    //  참고:
    //      - ArrayList<Recipients> recipients 파라미터는 Recipients 이다
    //

    public static void startWithRecipientList(Activity activity, ArrayList<FeedRecipient> recipients) {

        Intent intent = new Intent(activity, MemberPopActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Type 4 stores FeedRecipient objects under the key the other types use for userId
        // strings, so only this type reads that key as parcelables.
        intent.putExtra("popfragment_put_type", 4);

        intent.putParcelableArrayListExtra("popfragment_put_bundle", recipients);

        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    //  ==============================
    //  ==============================
    //
    //  참고:
    //      - ChatMessage 의 chatId, roomId 로 읽은 멤버를 조회한다
    //

    public static void startWithChatRead(Activity activity, ChatMessage chatMessage, int reqCode) {

        Intent intent = new Intent(activity, MemberPopActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("popfragment_put_type", 5);

        // Only the two ids travel in the intent, wrapped in a Parcelable; ReadMembersTask fetches
        // the reader list later.
        intent.putExtra("popfragment_put_bundle", new BundleChattRead(chatMessage.chatId, chatMessage.roomId));

        // Started for a result with reqCode. This class never calls setResult, so the caller gets
        // the default result when the popup closes.
        activity.startActivityForResult(intent,reqCode);

        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    //  ======================
    //  ======================

    private static class BundleChattRead implements Parcelable {
        //Chat Id
        public String chatId;
        //Room ID
        public String roomId;

        public BundleChattRead(String chat, String room) {
            this.chatId = chat;
            this.roomId = room;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes chatId and then roomId; the Parcel constructor reads them back in this same
         * order, and changing either order would swap the two values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.chatId);
            dest.writeString(this.roomId);
        }

        public BundleChattRead(Parcel in) {
            this.chatId = in.readString();
            this.roomId = in.readString();
        }

        /**
         * Lets getParcelableExtra rebuild the object from the intent in onCreate.
         */
        public static final Parcelable.Creator<BundleChattRead> CREATOR = new Parcelable.Creator<BundleChattRead>() {
            @Override
            public BundleChattRead createFromParcel(Parcel source) {
                return new BundleChattRead(source);
            }

            @Override
            public BundleChattRead[] newArray(int size) {
                return new BundleChattRead[size];
            }
        };
    }
    //  ======================
    //  ======================

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind. The click listener casts it according to popType: it is a
         * FeedRecipient for type 4 and a UserInfo for the other types.
         */
        public TTTalkContent item;

        public CircleImageView photoView;
        public TextView        nameView;
        public TextView        deptView;

        public MemberViewHolder(View view) {
            super(view);

            // Child views are looked up once per inflated row and reused each time the row is
            // recycled.
            this.photoView = (CircleImageView) ViewFinder.findChildView(view, R.id.user_photo_image);
            this.nameView  = (TextView) ViewFinder.findChildView(view, R.id.user_name_text);
            this.deptView  = (TextView) ViewFinder.findChildView(view, R.id.user_dept_text);
        }
    }

    //  ======================
    //  ======================

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            Logger.d("MemberPopFragment", "onItemClick - position=" + position);

            // The holder comes from the tag set in createView. The header view added in onCreate
            // gets no tag here, so a tap on it returns null and does nothing.
            MemberViewHolder holder = (MemberViewHolder) view.getTag();

            if (holder != null && holder.item != null) {

                CircleImageView photoView = holder.photoView;

                switch (popType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:

                        UserInfo user = (UserInfo) holder.item;

                        // A profile opens only when the pool returns a bitmap for this photo view;
                        // a null thumbnail makes the tap do nothing.
                        Bitmap thumb = imageLoader.getOrCreateBitmap(user.userId, photoView);

                        if (thumb != null) {

                            ProfileViewer viewer = ProfileViewer.getInstance();
                            viewer.attach(MemberPopActivity.this);
                            viewer.openProfile(glideManager, photoView, thumb, user);
                        }
                        break;

                    case 4:

                        FeedRecipient r = (FeedRecipient) holder.item;

                        // Only type-0 recipients open a profile, and only when ContentStore knows
                        // their userId; all other recipients ignore the tap.
                        if (r.type == 0) {

                            user = contentStore.getUser(r.userId);

                            if (user != null) {

                                thumb = imageLoader.getOrCreateBitmap(user.userId, photoView);

                                if (thumb != null) {

                                    ProfileViewer viewer = ProfileViewer.getInstance();
                                    viewer.attach(MemberPopActivity.this);
                                    viewer.openProfile(glideManager, photoView, thumb, user);
                                }
                            }
                        }
                        break;

                    case 5:

                        // Type 5 rows hold the UserInfo objects returned by getChatReaders, so
                        // they open a profile the same way as types 0 to 3.
                        user = (UserInfo) holder.item;

                        thumb = imageLoader.getOrCreateBitmap(user.userId, photoView);

                        if (thumb != null) {

                            ProfileViewer viewer = ProfileViewer.getInstance();
                            viewer.attach(MemberPopActivity.this);
                            viewer.openProfile(glideManager, photoView, thumb, user);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private ListAdapterBase.ViewProvider adapterListener = new ListAdapterBase.ViewProvider()
    {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {

            // Reuses convertView when one is given; a new row is inflated and its holder stored in
            // the tag only when there is nothing to reuse.
            View view = convertView;

            MemberViewHolder holder = null;

            if (view == null) {

                view   = inflater.inflate(R.layout.item_list_member_pop, parent, false);
                holder = new MemberViewHolder(view);

                view.setTag(holder);

            } else {
                holder = (MemberViewHolder) view.getTag();
            }

            TTTalkContent item = (TTTalkContent) adapter.getItem(position);

            holder.item = item;

            switch (popType) {
                case 0:
                case 1:
                case 2:
                case 3:

                    // An empty display name falls back to the unknown-user string.
                    UserInfo user = (UserInfo) item;

                    if (!TextUtils.isEmpty(user.getDisplayName())) {
                        holder.nameView.setText(user.getDisplayName());
                    } else {
                        holder.nameView.setText(R.string.user_unknown);
                    }

                    holder.deptView.setText(user.deptName);

                    //  =====================
                    //  아이콘 표시
                    //
                    ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(user.photoUrl), holder.photoView);
                    break;

                case 4:

                    FeedRecipient r = (FeedRecipient) item;

                    // Starts from the recipient's own name. When auto-save is on and a type-0
                    // recipient is known to ContentStore, the name is replaced by the stored name
                    // formatted with the stored position.
                    holder.nameView.setText(r.name);

                    if (AppConfig.UserSettings.isAutoSaveEnabled()) {
                        if (r.type == 0) {

                            UserInfo userAutoSave = ContentStore.getInstance().getUser(r.userId);

                            if (userAutoSave != null) {
                                holder.nameView.setText(AppUtils.formatName(userAutoSave.name, userAutoSave.position));
                            }
                        }
                    }

                    // Checked after both name sources, so an empty result from either one shows
                    // the unknown-user string.
                    if(TextUtils.isEmpty(holder.nameView.getText().toString())){
                        holder.nameView.setText(R.string.user_unknown);
                    }

                    holder.deptView.setText(r.deptName);

                    //  =====================
                    //  아이콘 표시
                    //
                    ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(r.photoUrl), holder.photoView);
                    break;

                case 5:

                    // Type 5 binds a UserInfo the same way as types 0 to 3.
                    UserInfo u = (UserInfo) item;

                    if (!TextUtils.isEmpty(u.getDisplayName())) {
                        holder.nameView.setText(u.getDisplayName());
                    } else {
                        holder.nameView.setText(R.string.user_unknown);
                    }

                    holder.deptView.setText(u.deptName);

                    //  =====================
                    //  아이콘 표시
                    //
                    ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(u.photoUrl), holder.photoView);
                    break;

                default:
                    break;
            }

            return view;
        }
    };

    //  =====================
    //  클래스 이벤트 처리
    //

    @Override
    public void onInit() {
        // Back presses and outside taps both end here; the exit slides down, the reverse of the
        // entry animation used by the start methods.
        this.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    public void onBackPressed() {

        ProfileViewer viewer = ProfileViewer.getInstance();

        // While a profile is open, back closes only the profile; a later press closes the popup.
        if (viewer.isOpened()) {
            viewer.close();

        } else {
            onInit();
        }
    }

    /**
     * 액티비티가 처음 생성될 때 호출된다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Any exception from the orientation lock is ignored, and on API 26 the override below
            // skips the lock entirely.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } catch (Exception exc) {
            //
        }

        glideManager = ImageLoader.requestManagerFor(this);

        inflater = this.getLayoutInflater();

        //  =====================
        //  UI 컴포넌트 생성
        //

        drawerLayout = (DrawerPopLayout) ViewFinder.findActivityView(this, R.id.content_panel);

        // Taps outside the drawer content close the popup through onInit.
        drawerLayout.setOnClickOutsideListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Logger.enabled) {
                    Logger.d("MemberPopFragment", "setOnClickOutsideListener.onClick - clicked !!!");
                }

                onInit();
            }
        });

        // Inflated without a parent and then added as the list header, so the title scrolls with
        // the rows.
        View headerView = inflater.inflate(R.layout.header_member_pop, null);

        titleText = (TextView) ViewFinder.findChildView(headerView, R.id.pop_title_text);

        listView = (UiListView) ViewFinder.findActivityView(this, R.id.list_member);

        listView.addHeaderView(headerView);

        // Rows are bound by adapterListener, which reads popType. popType is set further down
        // before any adapter is installed, so every row binds with the final type.
        listView.setOnGetListViewEventListener(adapterListener);
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            // Y position of the last ACTION_DOWN, used to tell the direction of later moves.
            private float lastY = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener acts only while the drawer's top offset is 0 or less; otherwise it
                // returns false and leaves the touch to the normal handling.
                int topOff = drawerLayout.getTopOffset();

                if (topOff <= 0) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Logger.d("MemberPopFragment", "onTouch [ACTION_DOWN] - **************************");

                            lastY = event.getY();
                            // Blocks the drawer from intercepting while the list owns the gesture;
                            // ACTION_UP clears this block again.
                            drawerLayout.requestDisallowInterceptTouchEvent(true);

                            //  여기서 리스트의 터치를 풀어놓는다
                            MotionEvent cancelEvent = MotionEvent.obtain(event);

                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            v.dispatchTouchEvent(cancelEvent);
                            cancelEvent.recycle();

                            return true;

                        case MotionEvent.ACTION_UP:

                            Logger.d("MemberPopFragment", "onTouch [ACTION_UP] - **************************");
                            drawerLayout.requestDisallowInterceptTouchEvent(false);
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // Positive when the finger moves up and negative when it moves down.
                            // For example, lastY 300 and a current Y of 340 give -40, a downward
                            // drag.
                            float yDiff = (lastY - event.getY());

                            Logger.d("MemberPopFragment", "onTouch [ACTION_MOVE] - **************************" + " yDiff="+yDiff);

                            // A downward drag while the first visible child sits at top 0 lets the
                            // drawer intercept again; any other move keeps the gesture in the
                            // list.
                            if (yDiff < 0 && (listView.getChildAt(0).getTop() == 0)) {
                                //  스크롤에서 맨 위에 도달할 경우 슬라이드 모드로 전환
                                drawerLayout.requestDisallowInterceptTouchEvent(false);

                            } else {
                                drawerLayout.requestDisallowInterceptTouchEvent(true);
                            }
                            // Returns false so the list still handles its own move events.
                            return false;

                        default:
                            // Every other action, including cancel, is consumed here.
                            return true;
                    }
                }

                return false;
            }
        });

        listView.setOnItemClickListener(itemClickListener);

        //  =====================
        //  인텐트 데이터 처리
        //

        Intent intent = getIntent();

        // A missing extra defaults to 0, the reads list.
        popType = intent.getIntExtra("popfragment_put_type", 0);

        switch (popType) {
            case 0:
            case 1:
                //  =====================
                //  UserId 요청 처리
                //

                ArrayList<String> userIds = intent.getStringArrayListExtra("popfragment_put_bundle");
                String            title   = intent.getStringExtra("extra_title");

                if (userIds == null || userIds.isEmpty()) {
                }

                if (popType == 0) {
                    titleText.setText(R.string.popup_title_member_reads);
                } else {
                    titleText.setText(R.string.popup_title_member_likes);
                }

                // Only startWithTitle writes this extra; when it is non-empty it replaces the
                // default title.
                if (!TextUtils.isEmpty(title)) {
                    titleText.setText(title);
                }

                new MemberListTask(userIds).start();
                break;

            case 2:
            case 3:
                //  =====================
                //  UserId 요청 처리
                //

                ArrayList<FeedRecipient> recipients = intent.getParcelableArrayListExtra("popfragment_put_recipients");

                // Recipients are indexed before the task starts, so the background lookup sees the
                // complete map. A duplicate userId keeps the last recipient.
                if (recipients != null && !recipients.isEmpty()) {

                    for (FeedRecipient r: recipients) {
                        this.recipientMap.put(r.userId, r);
                    }
                }

                ArrayList<String> userIds2 = intent.getStringArrayListExtra("popfragment_put_bundle");

                if (this.popType == 2) {
                    titleText.setText(R.string.popup_title_member_reads);
                } else {
                    titleText.setText(R.string.popup_title_member_likes);
                }

                new MemberListTask(userIds2).start();
                break;

            case 4:
                //  =====================
                //  FeedRecipient 요청 처리
                //

                ArrayList<FeedRecipient> recipients2 = intent.getParcelableArrayListExtra("popfragment_put_bundle");

                if (recipients2 == null || recipients2.isEmpty()) {
                }

                titleText.setText(R.string.popup_title_member_recipients);

                // Recipients need no store lookup, so the adapter is built here directly.
                this.adapter = listView.createListAdapter(this, recipients2);
                listView.setAdapter(this.adapter);
                break;
            case 5:
                //  =====================
                //  ChatRead 요청 처리
                //

                BundleChattRead bundleChattRead = intent.getParcelableExtra("popfragment_put_bundle");

                String chatId = bundleChattRead.chatId;
                String roomId = bundleChattRead.roomId;

                if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(roomId)){
                }

                titleText.setText(R.string.popup_title_member_reads);

                // The task checks both ids again and loads nothing when either one is empty.
                new ReadMembersTask(bundleChattRead).start();

                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the shared ProfileViewer that item clicks attached to this activity, then frees
        // the pooled bitmaps.
        ProfileViewer.getInstance().release();
        this.imageLoader.clear();
    }

    //  =======================
    //  최소 버전 8.0 이슈 처리

    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        // On API 26 the orientation request is dropped; on every other level it is passed to the
        // base class.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){

        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    //  =======================
    //  =======================
    //  데이터 베이스 데이터 읽기
    //

    public class MemberListTask extends AsyncTask<Void, Void, ArrayList<UserInfo>> {
        /**
         * The constructor copies the ids into this own list, so later changes to the caller's list
         * do not reach the background read.
         */
        private ArrayList<String> ids = new ArrayList<>();

        public MemberListTask(ArrayList<String> ids) {
            this.ids.addAll(ids);
        }

        @Override
        protected ArrayList<UserInfo> doInBackground(Void... args) {

            // Users found in the store come first, in the order getUsers returns them, and found
            // collects their ids.
            ArrayList<UserInfo> users = contentStore.getUsers(this.ids);
            HashSet<String> found = new HashSet<>();
            for (UserInfo user : users) found.add(user.getUserId());

            //  ==================================
            //  리시버스 리스트에 누락된 데이터를 추가한다.
            //

            for (String userId: ids) {

                // An id unknown to the store but present in recipientMap gets a minimal UserInfo
                // (id, name, department) appended at the end. Ids with neither are dropped. For
                // example, ids [a, b, c] with a in the store and b in the map give rows a then b.
                FeedRecipient r = recipientMap.get(userId);

                if (r != null && !found.contains(userId)) {
                    UserInfo user = new UserInfo();

                    user.userId = r.userId;
                    user.name = r.name;
                    user.deptName = r.deptName;

                    users.add(user);
                }
            }

            return users;
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> items) {
            // Runs on the UI thread and replaces the adapter with one built from the loaded users.
            if (items != null) {
                MemberPopActivity.this.adapter = listView.createListAdapter(MemberPopActivity.this, items);
                listView.setAdapter(MemberPopActivity.this.adapter);
            }
        }

        public void start() {
            AppUtils.execute(this, new Void[0]);
        }
    }

    //  =======================
    //  =======================
    //  데이터 베이스 데이터 읽기
    //

    private class ReadMembersTask extends AsyncTask<Void, Void, ArrayList<UserInfo>> {
        private final String chatId;
        private final String roomId;

        public ReadMembersTask(BundleChattRead bundleChattRead){
            this.chatId = bundleChattRead.chatId;
            this.roomId = bundleChattRead.roomId;
        }

        @Override
        protected ArrayList<UserInfo> doInBackground(Void... args) {

            // Returns null when either id is empty; onPostExecute then installs nothing, and the
            // list keeps only its header.
            if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(roomId))
                return contentStore.getChatReaders(chatId, roomId);
            else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> items) {
            if (items != null) {
                MemberPopActivity.this.adapter = listView.createListAdapter(MemberPopActivity.this, items);
                listView.setAdapter(MemberPopActivity.this.adapter);
            }
        }

        public void start() {
            AppUtils.execute(this, new Void[0]);
        }
    }



    @Override
    public int getInvalidId() {
        return 140;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.member_pop_activity;
    }
}
