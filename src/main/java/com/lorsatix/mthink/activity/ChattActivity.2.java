package com.lorsatix.mthink.activity;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import ui.adapter.ListAdapterBase;
import app.profile.ChatConnection;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.UiListView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import config.AppSettings;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.UploadCallback;
import java.util.ArrayList;
import java.util.Collections;
import log.Logger;
import popup.AttachPopup;
import app.response.ChatRoomPostResponse;
import app.response.ContentListResponse;
import app.response.ErrorResponse;
import response.MemberAddResponse;
import app.response.ResponseBase;
import app.response.ResponseChatSaveList;
import app.response.SsoResponse;
import app.response.StatusResponse;
import app.util.AppUtils;

public class ChattActivity extends TTTalkActivity {
    private SlidingPageStack chatPanel = null;
    private Button attachButton = null;
    private Button attachButton2 = null;
    private View editPanel = null;
    private EditText messageInput = null;
    UiListView chatListView = null;
    private Button galleryButton = null;
    private Button attachButton4 = null;
    private View attachButton3 = null;
    private ImageView attachImage = null;
    private EditTextInputChatt chatInput = null;
    private AttachPopup keyboardHelper = null;
    private DrawerLayout drawerLayout = null;
    TTTalkContent.ChatRoom chatRoom = null;
    ListAdapterBase messageAdapter = null;
    private ListAdapterBase memberAdapter = null;
    final ArrayList<TTTalkContent.ChatMessage> messages
            = new ArrayList<TTTalkContent.ChatMessage>();
    private ArrayList<TTTalkContent.ChatMember> counsellingMenus = new ArrayList<>();
    final TTTalkContent.ContentStore chatStore
            = TTTalkContent.ContentStore.getInstance();
    private ChatConnection chatLoader = null;
    private boolean hasMoreHistory = true;
    boolean draftLoaded = false;
    boolean memberPopOpened = false;
    private BaseDialog progressDialog = null;
    private final ArrayList<MessageLoadTask> memberTasks
            = new ArrayList<MessageLoadTask>();
    private final View.OnClickListener memberClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TTTalkContent.ChatMessage message
                    = (TTTalkContent.ChatMessage) v.getTag();
            if (message.unread > 0) {
                MemberPopActivity.startWithChatRead(ChattActivity.this, message, 16);
                memberPopOpened = true;
            }
        }
    };


    /**
     * Callback for every HTTP request this screen issues; reqCode selects both the response type
     * built in parseResponse and the branch taken in onSuccess, so a new code needs an entry in
     * both places or onSuccess gets a null or wrongly cast response.
     */
    private final UploadCallback httpListener
            = new UploadCallback() {
        @Override
        public void onSuccess(final int reqCode, String reqTag, ResponseBase response) {
            // The progress dialog is dismissed before any branch runs, so every return below
            // leaves it closed.
            progressDialog.dismiss();

            // Any exception in a branch, including a ClassCastException from a response type that
            // does not match its reqCode, is caught and only logged, so the user sees no dialog in
            // that case.
            try {
                if (response.isFailed()) {
                    DialogHelper.createResourceDialog(ChattActivity.this, 4278190080L
                            , R.string.error_network_invalid_reponse, null).show();
                } else {
                    // Codes 0 and 2 both create or fetch the room; 0 then sends the pending
                    // message, 2 instead runs the queued member tasks.
                    if (reqCode == 0 || reqCode == 2) {
                        ChatRoomPostResponse result = (ChatRoomPostResponse) response;
                        TTTalkContent.ChatRoom newRoom = result.room;
                        // A returned room with status 10 is treated as unusable: the error dialog
                        // is shown and the room is neither attached nor stored.
                        if (newRoom.status == 10) {
                            DialogHelper.createResourceDialog(ChattActivity.this, 4278190080L
                                    , R.string.error_network_invalid_reponse, null).show();
                            return;
                        }

                        newRoom.attach(ChattActivity.this);
                        chatRoom = result.room;
                        // Statuses 50 and 51 switch the header into its end-session form: the
                        // second button is hidden, the first becomes the exit action, and the
                        // drawer is locked closed so the member list cannot be opened.
                        if (chatRoom.status == 50 || chatRoom.status == 51) {
                            attachButton2.setVisibility(View.GONE);
                            attachButton.setText("\uc0c1\ub2f4\uc885\ub8cc ");
                            attachButton.setTextColor(Color.WHITE);
                            attachButton.setBackgroundResource(0);
                            attachButton.setOnClickListener(exitClickListener);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                        // The loader must be pointed at the new room before the info update and
                        // the delayed send, which both work against the current room.
                        chatLoader.attachRoom(chatRoom);
                        sendRoomInfoUpdate(chatRoom.getMembers(), result);
                        if (reqCode == 0) {
                            // The send is posted 100 ms later on the list view rather than run
                            // inline, so it happens after the room attach and list updates in this
                            // callback.
                            chatListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            }, 100);
                        } else {
                            if (!memberTasks.isEmpty()) {
                                for (MessageLoadTask messageTask : memberTasks) {
                                    AppUtils.executeTask(messageTask, new Void[0]);
                                }
                                // Queued tasks run once; clearing the list keeps a later room
                                // response from executing them again.
                                memberTasks.clear();
                            }
                        }
                    } else if (reqCode == 1 || reqCode == 3) { // 전체 생성 후 메시지 전송 또는 채팅방 갱신
                        ChatRoomPostResponse result = (ChatRoomPostResponse) response;
                        TTTalkContent.ChatRoom newRoom = result.room;
                        if (newRoom.status == 10) {
                            DialogHelper.createResourceDialog(ChattActivity.this, 4278190080L
                                    , R.string.error_network_invalid_reponse, null).show();
                            return;
                        }

                        newRoom.attach(ChattActivity.this);
                        chatRoom = result.room;
                        // Codes 1 and 3 replace the room wholesale: it is reloaded, the member
                        // list and title are refreshed, and the shown messages are cleared before
                        // anything is sent.
                        chatRoom.reload();

                        chatLoader.attachRoom(chatRoom);
                        updateTitle();
                        memberAdapter.setItems(chatRoom.getMembers());
                        memberAdapter.notifyDataSetChanged();

                        messages.clear();
                        messageAdapter.notifyDataSetChanged();

                        // The room info update is only sent when the room reports pending items.
                        if (chatRoom.getPendingCount() > 0) {
                            sendRoomInfoUpdate(chatRoom.getMembers(), result);
                        }

                        chatListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // reqCode is captured as a final parameter so the delayed runnable
                                // can still tell the send case (1) from the task-running case (3).
                                if (reqCode == 1) {
                                    sendMessage();
                                } else {
                                    if (!memberTasks.isEmpty()) {
                                        for (MessageLoadTask messageTask : memberTasks) {
                                            AppUtils.executeTask(messageTask, new Void[0]);
                                        }
                                        memberTasks.clear();
                                    }
                                }
                            }
                        }, 100);
                    } else if (reqCode == 4) {
                        MemberAddResponse result = (MemberAddResponse) response;
                        // Adding a member revives a room in status 40 or 51 by moving it back to
                        // 20 before the invite and the message are sent.
                        if (chatRoom.status == 40 || chatRoom.status == 51) {
                            chatRoom.setStatus(ChattActivity.this, 20);
                        }

                        sendInviteUsers(chatRoom.getMembers(), result);
                        chatListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage();
                            }
                        }, 100);
                    } else if (reqCode == 7) {
                        // Code 7 is parsed as MemberAddResponse but used through its
                        // ChatRoomPostResponse type for the room and invite data.
                        ChatRoomPostResponse httpResp = (MemberAddResponse) response;
                        if (chatRoom.status == 40 || chatRoom.status == 51) {
                            chatRoom.setStatus(ChattActivity.this, 20);
                        }

                        httpResp.room.attach(ChattActivity.this);
                        sendInviteUsers(chatRoom.getMembers(), httpResp);

                        if (!memberTasks.isEmpty()) {
                            for (MessageLoadTask messageTask : memberTasks) {
                                AppUtils.executeTask(messageTask, new Void[0]);
                            }
                            memberTasks.clear();
                        }
                    } else if (reqCode == 5) {
                        final MemberAddResponse memberResponse = (MemberAddResponse) response;
                        final ArrayList<TTTalkContent.UserInfo> newMembers = new ArrayList<>();
                        ArrayList<TTTalkContent.UserInfo> members = memberResponse.room.getMembers();
                        // An empty or null member list from the server leaves the room, title and
                        // invites untouched.
                        if (members != null && !members.isEmpty()) {
                            // collect only the members that the room does not have yet
                            for (TTTalkContent.UserInfo member : members) {
                                if (!chatRoom.hasMember(member)) {
                                    newMembers.add(member);
                                }
                            }
                            // The full member list is passed to addMembers, while only the members
                            // found new above get an invite; the difference is computed before
                            // addMembers changes what hasMember returns.
                            chatRoom.addMembers(ChattActivity.this, members);
                            chatLoader.updateRoom(chatRoom);
                            updateTitle();
                            chatListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendInviteUsers(newMembers, memberResponse);
                                }
                            }, 100);
                        }
                    } else if (reqCode == 6) { //대화방 나가기
                        StatusResponse httpResp = (StatusResponse) response;
                        if (httpResp.isSuccess()) {
                            exitRoom();
                        }
                    } else if (reqCode == 8) { // 채팅 화면 1:N 메뉴
                        ContentListResponse listResponse = (ContentListResponse) response;
                        // The field is replaced even when the new list is null, so a null response
                        // also drops any menus held from an earlier request.
                        counsellingMenus = listResponse.items;
                        if (counsellingMenus == null) {
                            Logger.debug("ChattActivity", "onHttpSendSuccess - ResponseCounsellingMenu null");
                            return;
                        }
                        showMemberPicker();
                    } else if (reqCode == 9) { //대화방 종료
                        StatusResponse httpResp = (StatusResponse) response;
                        if (httpResp.isSuccess()) {
                            sendExitUser();
                        }
                    } else if (reqCode == 10) { //SSO URL 연동
                        SsoResponse httpResp = (SsoResponse) response;
                        if(!TextUtils.isEmpty(httpResp.ssoUrl)){
                            TTTalkWebview.startWithSso(ChattActivity.this, "\uc0c1\ub2f4", httpResp.ssoUrl, httpResp.ssoId);
                        }
                    } else if (reqCode == 11) { // 대화 내용 저장
                        ResponseChatSaveList httpResp = (ResponseChatSaveList) response;
                        // History paging: each saved message not already in the store is
                        // prepended, then the list is re-sorted, so the insertion order does not
                        // matter.
                        if (httpResp.messages != null && httpResp.messages.size() > 0) {
                            for (TTTalkContent.ChatMessage message : httpResp.messages) {
                                if (chatStore.contains(message.id)) {
                                    continue;
                                }

                                message.attach(ChattActivity.this);
                                messages.add(0, message);
                            }

                            Collections.sort(messages, new TTTalkContent.OutgoingMessage());
                            // A page shorter than 50 is taken as the last one and stops further
                            // loading; a page of exactly 50 leaves loading enabled even if nothing
                            // older remains.
                            if (httpResp.messages.size() < 50)
                                hasMoreHistory = false;

                            messageAdapter.notifyDataSetChanged();
                            // Selecting position 50 keeps the view near the messages that were on
                            // screen before the older page was inserted above them.
                            chatListView.setSelection(50);
                            chatListView.onLoadMoreComplete();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ChattActivity", "onHttpSendSuccess - [requestChattRoomMake] Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int reqCode, int httpStatus, ErrorResponse errResp) {
            progressDialog.dismiss();
            Logger.debug("ChattActivity", "onHttpSendFailure - reqCode=" + reqCode
                    + ", errCode=" + errResp.code
                    + ", errMessage=" + errResp.message);

            if (reqCode == 4) {
                // For code 4, error 40005 on a room in status 40 or 51 means the member is already
                // in the room, so the room is revived to 20 and the message is sent as if the add
                // had succeeded.
                if (errResp.code == 40005 &&
                        (chatRoom.status == 40
                                || chatRoom.status == 51)) {
                    chatRoom.setStatus(ChattActivity.this, 20);
                    chatListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage();
                        }
                    }, 100);

                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_ADD_MEMBER_1VS1 | ROOM_TYPE_MEMBER_LEAVE] room member is already added, i will just send message !!!");

                    return;
                }
            } else if (reqCode == 6) {
                // For code 6, error 40023 means the user has already left, so the exit proceeds as
                // normal.
                if (errResp.code == 40023) {
                    exitRoom();

                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_EXIT_ROOM] I'm already exited !!!");

                    return;
                }
            } else if (reqCode == 5) {
                // For code 5, error 40005 is ignored without a dialog, since the member is already
                // in the room.
                if (errResp.code == 40005) {
                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_ADD_MEMBER_1VS2] room member is alread added !!!");
                    return;
                }
            }

            try {
                DialogHelper.createMessageDialog(ChattActivity.this, 4278190080L
                        , errResp.message, null).show();
            } catch (Exception e) {
                Logger.debug("ChattActivity", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
            }
        }

        @Override
        public ResponseBase parseResponse(int reqCode, String reqTag, String body) {
            // Codes 0 to 3 also set draftLoaded here, on the network thread's parse step, before
            // onSuccess runs and whether or not the response turns out to be a failure.
            if (reqCode == 0
                    || reqCode == 1
                    || reqCode == 2
                    || reqCode == 3) {
                draftLoaded = true;
                return ResponseBase.create(ChatRoomPostResponse.class, body);
            } else if (reqCode == 4
                    || reqCode == 5
                    || reqCode == 7) {
                return ResponseBase.create(MemberAddResponse.class, body);
            } else if (reqCode == 6) {
                return ResponseBase.create(StatusResponse.class, body);
            } else if (reqCode == 8)
                return ResponseBase.create(ContentListResponse.class, body);
            else if (reqCode == 9) {
                return ResponseBase.create(StatusResponse.class, body);
            } else if (reqCode == 10) {
                return ResponseBase.create(SsoResponse.class, body);
            } else if (reqCode == 11) {
                return ResponseBase.create(ResponseChatSaveList.class, body);
            }

            // An unknown reqCode yields null, which onSuccess would dereference and then only log.
            return null;
        }

        @Override
        public void onCancel(int reqCode, String reqTag) {
        }
    };
    /**
     * Attachment menu handler; itemId 10 is photo, 12 camera, 13 video, 14 file and 15 video call,
     * as the switch below dispatches them.
     */
    private final PanelGridMenu.OnItemClickListener attachmentMenuListener
            = new PanelGridMenu.OnItemClickListener() {
        @Override
        public void onItemClick(final int itemId) {
            // The work is delayed 200 ms and memberPopOpened is set at once, before the delayed
            // check runs.
            chatListView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    ArrayList<String> extension_list = AppSettings.DeviceInfo.getTabList();

                    // The first tab entry restricts attachments: FILE_VIDEO allows only photo (10)
                    // and camera (12), ALL blocks every item, and any other value or an empty list
                    // allows everything.
                    if (extension_list != null && !extension_list.isEmpty() && extension_list.get(0).equalsIgnoreCase("FILE_VIDEO")) {
                        if (itemId != 10 && itemId != 12) {
                            Toast.makeText(ChattActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
                            Logger.info("ChattActivity", "onItemClick - EXCEPT_EXTENSION_FILE_VIDEO ");
                            return;
                        }
                    } else if (extension_list != null && !extension_list.isEmpty() && extension_list.get(0).equalsIgnoreCase("ALL")) {
                        Toast.makeText(ChattActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
                        Logger.info("ChattActivity", "onItemClick - EXCEPT_EXTENSION_ALL ");
                        return;
                    }

                    // From API 33 each item asks only for its own media or camera permission;
                    // items 14 and 15 need none there.
                    if (Build.VERSION.SDK_INT >= 33) {

                        if (itemId == 12) {
                            // When the permission is missing, the request is made and the click
                            // ends; onGranted is empty, so the user has to pick the item again
                            // after granting it.
                            if (!Permissions.b(ChattActivity.this, Manifest.permission.CAMERA)) {
                                String[] permission = new String[]{
                                        Manifest.permission.CAMERA};

                                Permissions.Options options = new Permissions.Options();

                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.c(getResources().getString(R.string.permission_title));
                                options.d(getResources().getString(R.string.settings_title));
                                options.b(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }
                                });
                                return;
                            }
                        } else if (itemId == 10) {
                            if (!Permissions.b(ChattActivity.this, Manifest.permission.READ_MEDIA_IMAGES)) {
                                String[] permission = new String[]{
                                        Manifest.permission.READ_MEDIA_IMAGES};

                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.c(getResources().getString(R.string.permission_title));
                                options.d(getResources().getString(R.string.settings_title));
                                options.b(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }

                                });
                                return;
                            }
                        } else if (itemId == 13) {
                            if (!Permissions.b(ChattActivity.this, Manifest.permission.READ_MEDIA_VIDEO)) {
                                String[] permission = new String[]{
                                        Manifest.permission.READ_MEDIA_VIDEO};

                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.c(getResources().getString(R.string.permission_title));
                                options.d(getResources().getString(R.string.settings_title));
                                options.b(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {

                                    }
                                });
                                return;
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= 23) {
                        // On API 23 to 32 the camera needs its own grant first, and every item,
                        // camera included, then also needs WRITE_EXTERNAL_STORAGE.
                        if (itemId == 12) {

                            if (!Permissions.b(ChattActivity.this, Manifest.permission.CAMERA)) {
                                String[] permission = new String[]{
                                        Manifest.permission.CAMERA};
                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.c(getResources().getString(R.string.permission_title));
                                options.d(getResources().getString(R.string.settings_title));
                                options.b(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }
                                });
                                return;
                            }
                        }

                        if (!Permissions.b(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String[] permission = new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            Permissions.Options options = new Permissions.Options();
                            String reason = String.format(getResources().getString(
                                    R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                            options.c(getResources().getString(R.string.permission_title));
                            options.d(getResources().getString(R.string.settings_title));
                            options.b(reason);

                            Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                }

                            });
                            return;
                        }
                    }

                    // This point is reached only when every permission needed for this SDK level
                    // is already held; unknown item ids do nothing.
                    switch (itemId) {
                        case 10:
                            openPhotoPicker();
                            break;

                        case 12:
                            pickPhotoFromCamera();
                            break;

                        case 13:
                            pickVideoFromGallery();
                            break;

                        case 14:
                            openFilePicker();
                            break;

                        case 15:
                            sendVideoCall();
                            break;
                    }
                }
            }, 200);
            memberPopOpened = true;
        }
    };
}
