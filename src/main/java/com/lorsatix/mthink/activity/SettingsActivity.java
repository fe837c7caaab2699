/*
 * Hosts a stack of settings pages in one activity, picks the first page from the intent extras,
 * and pushes further pages from listener callbacks as the user moves deeper. Notification,
 * notice-center and ringtone changes are written to the local Preferences store and sent to the
 * server in the same callback. The management options captured in onCreate are compared with the
 * store only when the activity closes. Every page's close or cancel callback goes through
 * onBackPressed, which pops one page or, with one page left, runs onInit to send the option diff
 * and finish.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

import app.settings.AppConfig;
import app.dialog.DialogHelper;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.settings2.Preferences;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.response.UserIdResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listeners are instance fields built in the constructor, so they can reach navigator,
 * settingsStore and onBackPressed whenever a page calls back.
 */
public class SettingsActivity extends TTTalkActivity {
    private static final String TAG = "SettingsActivity";

    private final boolean enabled = false;
    /**
     * Holds the logout request while it runs; onLogoutClick checks it with TaskUtils.isRunning, so
     * a tap during a running request opens no new dialog. Null until the first confirmed logout.
     */
    private HttpRequests.HttpTaskAsync pendingRequest3 = null;
    /**
     * Assigned only in getLayoutId. onCreate, onBackPressed and every listener dereference it, so
     * getLayoutId must have run before any of them.
     */
    private PageStack navigator = null;
    /**
     * Listener for the top-level SettingsFragment; it is attached only when onCreate shows the
     * main menu.
     */
    private final SettingsFragment.SettingsListener menuListener;
    /**
     * One listener shared by every NotificationSettingsFragment this activity pushes, whether
     * account-wide, per group or themed. Each callback therefore branches on whether groupId is
     * null.
     */
    private final NotificationSettingsFragment.NotificationSettingsListener groupListener;
    /**
     * Chooses the exit animation in onInit. It is true when the first page came in from below (the
     * profile page, or a group's themed notification page), so the activity slides back down on
     * exit.
     */
    private boolean closeFromBottom = false;

    /**옵션 변경에 사용되는 변수*/
    private String groupId = null;
    /**
     * Obtained in onCreate. The listeners write to it before building their server payloads, and
     * onInit reads it to find changed options.
     */
    private Preferences settingsStore = null;
    /**
     * Values read from settingsStore in onCreate; checkOptionUpdates compares against them on
     * close to find what changed during this session.
     */
    private OptionSnapshot originalOptions = null;

    /**
     * Both listeners are only created here. navigator and settingsStore are read when a callback
     * fires, by which time getLayoutId and onCreate have set them.
     */
    public SettingsActivity() {
        super();

        groupListener = new NotificationSettingsFragment.NotificationSettingsListener() {
        	
            @Override
            public void onInviteClick(NotificationSettingsFragment currentFragment, String groupId,boolean isGroupTheme) {
            	// The themed and plain branches differ only in the factory used; in both, closing
            	// the invite page pops back to the notification page.
            	if(isGroupTheme){
            		GroupInviteOutsideFragment newFragment = GroupInviteOutsideFragment.newThemedInstance(groupId);
            		newFragment.setListener(new GroupInviteOutsideFragment.OnCloseListener() {

            			@Override
            			public void onClose(GroupInviteOutsideFragment currentFragment) {
            				onBackPressed();
            			}
            		});
            		navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            	}else{
            		GroupInviteOutsideFragment newFragment = GroupInviteOutsideFragment.newInstance(groupId);
            		newFragment.setListener(new GroupInviteOutsideFragment.OnCloseListener() {
            			@Override
            			public void onClose(GroupInviteOutsideFragment currentFragment) {
            				onBackPressed();
            			}
            		});
            		navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            	}
            }

            @Override
            public void onGroupHeaderClick(NotificationSettingsFragment currentFragment, final String groupId) {
                // Inside onGroupUpdated, currentFragment still means the outer
                // NotificationSettingsFragment, whose header is rebound. In onMembersSelected, a
                // parameter of the same name shadows it and means the GroupMakeFragment.
                final GroupMakeFragment makeFragment = GroupMakeFragment.newInstance(groupId);
                makeFragment.setListener(new GroupMakeFragment.GroupMakeListener() {

                    @Override
                    public void onGroupUpdated(GroupMakeFragment groupFragment, TTTalkContent.GroupInfo group) {
                        currentFragment.bindGroupHeader(group);

                        onBackPressed();
                    }
                    
                    @Override
                    public void onMembersSelected(GroupMakeFragment currentFragment, ArrayList<String> members) {
                        // The picker starts with the members already chosen and is pushed from the
                        // bottom with a hold animation, unlike the side slide used for the other
                        // pages.
                        MemberPickerFragment newFragment = MemberPickerFragment.newInstance(groupId, members);
                        newFragment.setMode(currentFragment.getInvalidId());
                        newFragment.setListener(new MemberPickerFragment.MemberPickerListener() {
                            
                        	@Override
							public void onSelected(MemberPickerFragment pickerFragment, ArrayList<TTTalkContent.UserInfo> pickedMembers) {
								// An empty pick leaves the edit page's members as they were; in
								// either case the picker is popped.
								if(pickedMembers.isEmpty() ==false) {
									currentFragment.addMembers(pickedMembers);
								}
								onBackPressed();
							}
                        	
							@Override
                            public void onClose(MemberPickerFragment page) {
                                onBackPressed();
                            }
                        });
                        navigator.pushPage(newFragment, R.anim.slide_from_bottom, R.anim.hold);
                    }

                    @Override
                    public void onGroupCancel(GroupMakeFragment currentFragment) {
                        onBackPressed();
                    }
                });
                navigator.pushPage(makeFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            @Override
            public void onFinish(NotificationSettingsFragment currentFragment) {
                onBackPressed();
            }

            @Override
            public void onRingtoneClick(final NotificationSettingsFragment currentFragment, final String groupId) {
                RingtonePickerFragment newFragment = null;
                String currentFile = null;

                // A null groupId means the account-wide ringtone; otherwise the group's own option
                // supplies the current file passed to the picker.
                if(groupId == null){
                    currentFile = settingsStore.getRingtone();
                }else{
                    currentFile = settingsStore.getGroupSettings(groupId).getRingtone();
                }
            	// The picker's theming follows the calling page, so a group-themed notification
            	// page opens the themed picker.
            	if(currentFragment.isGroupTheme()){
            		newFragment = RingtonePickerFragment.newInstance(groupId, currentFile);
            	}else{
            		newFragment = RingtonePickerFragment.newInstanceWithoutTheme(groupId, currentFile);
            	}
                newFragment.setListener(new RingtonePickerFragment.RingtonePickerListener() {
                    
                    @Override
                    public void onRingtoneSelected(RingtonePickerFragment pickerFragment, String localName) {
                        // Detaches this listener first so the picker can no longer call back into
                        // it while the save and the pop below run.
                        pickerFragment.setListener(null);
                        
                        // The group branch saves locally and then sends a flat object through
                        // updateGroupOption. The account branch wraps the value in userOption and
                        // goes through requestOptionUpdate. Example: localName x gives
                        // {"alarmSound":"x"} for a group and {"userOption":{"alarmSound":"x"}}
                        // otherwise.
                        if(groupId != null){    
                            TTTalkContent.GroupOption opt = settingsStore.getGroupSettings(groupId);
                            
                            settingsStore.setGroupRingtone(opt, localName);

                            try {
                                JSONObject ringtone = new JSONObject();
                                ringtone.put("alarmSound",localName);
                                if(Logger.DEBUG){
                                    Logger.debug("SettingsActivity", "onRingToneChanged - ringtone="+ringtone);
                                }
                                updateGroupOption(groupId, ringtone.toString());
                            } catch (JSONException jsone) {
                                Logger.error("SettingsActivity","onRingToneChanged - Exception="+ jsone.getMessage(), jsone);
                            }
                        }else{
                            JSONObject json = new JSONObject();
                            JSONObject userOption = new JSONObject();
                             try {
                                userOption.put("alarmSound",localName);
                                json.put("userOption", userOption);
                                if(Logger.DEBUG){
                                    Logger.debug("SettingsActivity", "onRingToneChanged - ringtone="+json);
                                }

                                requestOptionUpdate(json.toString());
                            } catch (JSONException jsone) {
                                Logger.error("SettingsActivity","onRingToneChanged - Exception="+ jsone.getMessage(), jsone);
                            }
                            // These lines sit outside the try, so the account ringtone is
                            // committed locally even when building the JSON threw.
                            SharedPreferences.Editor edtr = settingsStore.edit();
                            settingsStore.setRingtone(edtr, localName);
                            settingsStore.commit(edtr);
                        }
                        if(Logger.DEBUG){
                            Logger.debug("SettingsActivity", "onRingToneChanged - ringToneLocalName="+localName);
                        }
                        // Refreshes the notification page that is still on the stack before the
                        // picker is popped back to it.
                        currentFragment.updateRingtone(localName);
                        
                        onBackPressed();
                    }

                    @Override
                    public void onCancel(RingtonePickerFragment currentFragment) {
                        onBackPressed();
                    }
                });
                
                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            @Override
            public void onSaveSettings(NotificationSettingsFragment currentFragment, String groupId, int flags) {
                // Detaches the listener so the closing page sends no further callbacks into the
                // shared groupListener.
                currentFragment.setListener(null);
                
                if(groupId != null){
                    TTTalkContent.GroupOption opt = settingsStore.getGroupSettings(groupId);
                    // XOR of the old and new flags leaves a 1 only in the bits that changed, and
                    // only those keys are sent. Example: stored 0x5 and new 0x1 give diffN 0x4, so
                    // only feedAlarmYn is added, with its value read from the updated option.
                    int diffN = (opt.getFlags() ^ flags);
                    
                    // Keep this write after diffN and before the reads below. The diff needs the
                    // old flags, while the values sent are read back from the store and must
                    // reflect the new ones.
                    settingsStore.setGroupFlags(opt, flags);
                    try {
                        JSONObject json = new JSONObject();
                        
                        // Only bits 0x1, 0x4, 0x8 and 0x20 produce keys here. A change in any
                        // other bit is saved locally but not sent, and with no watched change
                        // updateGroupOption still receives an empty object.
                        if((diffN & 0x1) != 0){
                            json.put("pushAlarmYn", settingsStore.getGroupSettings(groupId).isPushAlarm()?"1":"0");
                        }
                        if((diffN & 0x4) != 0){
                            json.put("feedAlarmYn", settingsStore.getGroupSettings(groupId).isFeedAlarm()?"1":"0");
                        }
                        if((diffN & 0x8) != 0){
                            json.put("cmntAlarmYn", settingsStore.getGroupSettings(groupId).isCmntAlarm()?"1":"0");
                        }
                        if((diffN & 0x20) != 0){
                            json.put("chatAlarmYn", settingsStore.getGroupSettings(groupId).isChatAlarm()?"1":"0");
                        }
                        if(Logger.DEBUG){
                            Logger.debug(TAG, "onNotificationChanged - json GroupAlaram ="+json);
                        }
                        
                        
                        updateGroupOption(groupId, json.toString());
                    } catch (JSONException jsone) {
                        Logger.error(TAG,"onNotificationChanged - Exception="+ jsone.getMessage(), jsone);
                    }
                }else{
                    SharedPreferences.Editor edtr = settingsStore.edit();
                    // Uses the same diff scheme over the account-wide notification value, which
                    // also watches bit 0x2 for vibOnOff. The value is committed before the
                    // isNotificationBit getters run, so they report the new state.
                    int diffN = (settingsStore.getNotification() ^ flags);
                    settingsStore.setNotification(edtr, flags);
                    settingsStore.commit(edtr);

                    JSONObject json = new JSONObject();
                    JSONObject userOption = new JSONObject();
                    try {
                        if((diffN & 0x1) != 0){
                            userOption.put("pushOnOff", settingsStore.isNotificationBit0()?"1":"0");
                        }
                        if((diffN & 0x2) != 0){
                            userOption.put("vibOnOff", settingsStore.isNotificationBit1()?"1":"0");
                        }
                        if((diffN & 0x4) != 0){
                            userOption.put("feedAlarmYn", settingsStore.isNotificationBit2()?"1":"0");
                        }
                        if((diffN & 0x8) != 0){
                            userOption.put("cmntAlarmYn", settingsStore.isNotificationBit3()?"1":"0");
                        }
                        if((diffN & 0x20) != 0){
                            userOption.put("chatAlarmYn", settingsStore.isNotificationBit5()?"1":"0");
                        }
                        // userOption is attached even when empty, so a save with no watched change
                        // still sends a request.
                        json.put("userOption", userOption);
                        if(Logger.DEBUG){
                            Logger.debug(TAG, "onNotificationChanged - userOption="+json);
                        }
                        
                        requestOptionUpdate(json.toString());
                    } catch (JSONException jsone) {
                        Logger.error(TAG,"onNotificationChanged - Exception="+ jsone.getMessage(), jsone);
                    }
                    if(!navigator.isSingle()){
                        // Page id 16 is looked up and cast to SettingsFragment, so that id must
                        // belong to the menu page whenever the stack holds more than one page.
                        SettingsFragment fragment = (SettingsFragment) navigator.findPageById(16);
                        if(fragment != null){
                        	// 푸시 허용 기능의 상태를 동기화 해온다.
                        	fragment.refreshNotificationState(settingsStore.isNotificationBit0());
                        }
                    }
                }
                
                // Both branches end here, popping the notification page after its changes are
                // stored and sent.
                onBackPressed();
            }
        };

        menuListener = new SettingsFragment.SettingsListener() {

            @Override
            public void onBackClick(SettingsFragment currentFragment) {
                SettingsActivity.this.onBackPressed();
            }

            @Override
            public void onIntervalSelected(SettingsFragment currentFragment, long agreementType) {
                // Opens the agreement page for the chosen type; its close callback only pops back
                // to the menu.
                AgreementFragment newFragment = AgreementFragment.newInstance();
                newFragment.setListener((AgreementFragment fragment) -> onAgreementClosed(fragment));
                newFragment.setAgreementType(agreementType);
                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            private void onAgreementClosed(AgreementFragment currentFragment) {
                SettingsActivity.this.onBackPressed();
            }
            
            @Override
            public void onProfileClick(final SettingsFragment currentFragment) {
                MyProfileFragment newFragment = MyProfileFragment.newInstance();
                newFragment.setProfileListener(new MyProfileFragment.ProfileListener() {
                    @Override
                    public void onProfileSaved(MyProfileFragment profileFragment, TTTalkContent.UserInfo user) {
                        // Coming from the menu, a saved profile also refreshes the menu's profile
                        // display; a null user pops without touching it.
                        if (user != null) {
                            currentFragment.updateProfile(user);
                        }
                        SettingsActivity.this.onBackPressed();
                    }

                    @Override
                    public void onCancel(MyProfileFragment currentFragment) {
                        SettingsActivity.this.onBackPressed();
                    }

                    @Override
                    public void onPasswordChangeRequested(MyProfileFragment currentFragment) {
                        // The password page is pushed on top of the profile page, so closing it
                        // returns to the profile rather than to the menu.
                        SettingsPasswordFragment newFragment = SettingsPasswordFragment.newInstance();
                        newFragment.setListener(new SettingsPasswordFragment.PasswordFragmentListener() {

                            @Override
                            public void onClose(SettingsPasswordFragment currentFragment) {
                                SettingsActivity.this.onBackPressed();
                            }
                        });
                        navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
                    }
                });
                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
            
            @Override
            public void onNotificationClick(SettingsFragment currentFragment) {
                NotificationSettingsFragment newFragment = NotificationSettingsFragment.newInstance();
                newFragment.setListener(groupListener);
                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
            
            @Override
            public void onChangePasswordClick(SettingsFragment currentFragment) {
                SettingsPasswordFragment newFragment = SettingsPasswordFragment.newInstance();
                newFragment.setListener(new SettingsPasswordFragment.PasswordFragmentListener() {
                    
                    @Override
                    public void onClose(SettingsPasswordFragment currentFragment) {
                        SettingsActivity.this.onBackPressed();
                    }
                });
                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
            
            
            @Override
            public void onLogoutClick(SettingsFragment currentFragment) {
                // A tap while the earlier logout request is still running does nothing, so at most
                // one logout request is in flight.
                if (!TaskUtils.isRunning(pendingRequest3)) {

                    // The onlyGroup text is the default. The plain logout text is chosen only when
                    // type three is enabled and both backup and type four are off.
                    int msgId = R.string.onlyGroup_settings_notification_logout_info;
                    
                    if (AppConfig.DeviceInfo.isTypeThreeEnabled()) {
                        if (AppConfig.UserSettings.isBackupEnabled() || AppConfig.DeviceInfo.isTypeFourEnabled()) {
                            msgId = R.string.onlyGroup_settings_notification_logout_info;
                        } else {
                            msgId = R.string.settings_notification_logout_info;
                        }
                    }
                    
                    // The click handler dismisses the dialog for any button, but it starts the
                    // request only for the positive one.
                    DialogHelper.create(SettingsActivity.this, 4278190335L, 
                                             msgId, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface currentFragment, int buttontype) {

                            if(buttontype == DialogInterface.BUTTON_POSITIVE){
                                // The handle is stored in pendingRequest3 so the isRunning guard
                                // above can see it.
                                pendingRequest3 = ServerApis.fetchAuth(SettingsActivity.this, 1, AppConfig.DeviceInfo.getEmail(), new UploadCallback() {

                                    @Override
                                    public ResponseBase parseResponse(int statusCode, String failMsg, String rsltMsg) {
                                        return ResponseBase.create(UserIdResponse.class, rsltMsg);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, String failMsg, ResponseBase response) {
                                        if (!response.isFailed()) {
                                            // A response not marked failed resets app state before
                                            // the login intent is built.
                                            AppConfig.DeviceInfo.resetAppState();
                                            Intent loginIntent = TTTalkApplication.AppSettingsProvider.getAppSettings().createLoginIntent(SettingsActivity.this);

                                            // If the app-wide settings provider returns no login
                                            // intent, DefaultSettings supplies one.
                                            if(loginIntent == null) {
                                                loginIntent = new DefaultSettings().createLoginIntent(SettingsActivity.this);
                                            }

                                            // Starts the login screen; this activity is not
                                            // finished here.
                                            startActivity(loginIntent);
                                            
                                        } else {
                                            // A parsed response marked failed shows a generic
                                            // network error text, while onFailure below shows the
                                            // message carried by the error response.
                                            String errorMsg = getResources().getString(R.string.error_network_result_state_error);
                                            DialogHelper.create(SettingsActivity.this, 4278190080L, errorMsg, null).show();
                                        }
                                    }
                                    @Override
                                    public void onStart(int statusCode, String url) {
                                    	
                                    }

                                    @Override
                                    public void onFailure(int statusCode, int errorType, ErrorResponse err) {
                                        DialogHelper.create(SettingsActivity.this, 4278190080L, err.message, null).show();
                                    }
                                });
                            }
                            currentFragment.dismiss();
                        }
                    }).show();

                }
            }

            @Override
            public void onNotificationCenterClick(SettingsFragment currentFragment) {

                SettingsNotificationFragment newFragment = SettingsNotificationFragment.newInstance();
                newFragment.setListener(new SettingsNotificationFragment.NotificationFragmentListener() {
                    @Override
                    public void onUnsavedChanges(SettingsNotificationFragment currentFragment, int flags) {
                        // Follows the same detach-then-diff pattern as onSaveSettings, and only
                        // bits 0x1, 0x2 and 0x4 produce keys. Example: stored 0x3 and new 0x1 give
                        // diffN 0x2, so only notiCmntYn is sent, with its value read after the
                        // commit.
                        currentFragment.setListener(null);

                        SharedPreferences.Editor edtr = settingsStore.edit();
                        int diffN = (settingsStore.getNoticeCenter() ^ flags);
                        settingsStore.setNoticeCenter(edtr, flags);
                        settingsStore.commit(edtr);

                        JSONObject json = new JSONObject();
                        JSONObject userOption = new JSONObject();
                        try {
                            if((diffN & 0x1) != 0){
                                userOption.put("notiFeedYn", settingsStore.isNoticeCenterBit0()?"1":"0");
                            }
                            if((diffN & 0x2) != 0){
                                userOption.put("notiCmntYn", settingsStore.isNoticeCenterBit1()?"1":"0");
                            }
                            if((diffN & 0x4) != 0){
                                userOption.put("notiProfileYn", settingsStore.isNoticeCenterBit2()?"1":"0");
                            }
                            json.put("userOption", userOption);
                            if(Logger.DEBUG){
                                Logger.debug(TAG, "onNotificationChanged - userOption="+json);
                            }

                            requestOptionUpdate(json.toString());
                        } catch (JSONException jsone) {
                            Logger.error(TAG,"onNotificationChanged - Exception="+ jsone.getMessage(), jsone);
                        }

                        onBackPressed();
                    }

                    @Override
                    public void onDone(SettingsNotificationFragment currentFragment) {
                        // onDone only pops; nothing is written or sent on this path.
                        onBackPressed();
                    }
                });

                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            @Override
            public void onEtcClick(SettingsFragment currentFragment) {

                // Each chosen group opens a group notification page wired to the shared
                // groupListener, so saves there take its non-null groupId branch.
                GroupSettingsFragment newFragment = GroupSettingsFragment.newInstance();
                newFragment.setOnGroupListener(new GroupSettingsFragment.GroupListener() {
                    @Override
                    public void onGroupSelected(GroupSettingsFragment currentFragment, String groupId) {
                        NotificationSettingsFragment newFragment = NotificationSettingsFragment.newGroupInstance(groupId);
                        newFragment.setListener(groupListener);
                        navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
                    }

                    @Override
                    public void onClose(GroupSettingsFragment currentFragment) {
                        onBackPressed();
                    }
                });

                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);

            }

            @Override
            public void onProgramClick(SettingsFragment currentFragment) {
                // The debug page is just pushed and popped; none of its settings pass through this
                // activity.
                DebugSettingsFragment newFragment = DebugSettingsFragment.newInstance();
                newFragment.setOnCloseListener(new DebugSettingsFragment.CloseListener() {

                    @Override
                    public void onClose(DebugSettingsFragment currentFragment) {
                        onBackPressed();
                    }
                });

                navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }
        };
    }

    /**
     * Sends id 22 and the group id so onCreate opens that group's themed notification page; an
     * empty group id falls back to the account-wide page. With CLEAR_TOP, activities above an
     * existing instance in the task are closed.
     */
    public static void startWithGroup(Activity currentActivity, String groupId) {
        Intent intent = new Intent(currentActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 22);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);

    }
    
    /**
     * Id 19 makes onCreate show the profile page alone, and closeFromBottom makes it leave by
     * sliding down.
     */
    public static void startProfileSettings(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 19);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);

    }
    

    /**
     * No fragment id extra is set, so onCreate reads -1 and shows the main menu. The side slide
     * matches the non-bottom exit in onInit.
     */
    public static void startSettings(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    public void onInit() {
        // Runs when the last page is backed out. It sends the management-option diff first, then
        // finishes with the exit animation that matches how the first page came in.
        checkOptionUpdates();
        finish();
        if(closeFromBottom){
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        }else{
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected int getLayoutId() {
        // Creates the navigator as a side effect of supplying the layout. Nothing else assigns it,
        // so this must run before onCreate calls findViews.
        navigator = new OnePaneStack(this);
        return navigator.getLayoutId();
    }
    
    @Override
    public void onBackPressed() {
        // With one page left, back closes the whole activity by running onInit through
        // runOnUiThread.
        if (navigator.isSingle()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onInit();
                }
            });
        } else {
            ChatBaseFragment page = navigator.getFirstPage();
            // A missing page, or one whose isLoadMoreEnabled is false, swallows the back press and
            // leaves the stack unchanged.
            if (page == null || !page.isLoadMoreEnabled()) {
                return;
            }

            // Every page except id 17 has the keyboard re-hidden before it is popped.
            if (page.getInvalidId() != 17) {
                setSoftInputMode2();
            }
            // Pages with auto refresh enabled, other than page index 2, hand the pop to
            // TTTalkApplication.UiThreadPoster as a Runnable instead of popping inline.
            if (page.isAutoRefreshEnabled() && page.getPageIndex() != 2) {
                TTTalkApplication.UiThreadPoster.post(new Runnable() {

                    @Override
                    public void run() {
                        navigator.popWithDefaultAnimation();
                    }
                });
            } else {
                navigator.popWithDefaultAnimation();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The snapshot is taken before any page is pushed, so checkOptionUpdates on close sees
        // only the changes from this session.
        originalOptions = new OptionSnapshot();

        settingsStore = Preferences.getInstance(this);
        originalOptions.setAlarmOffRepeatYn(settingsStore.isNoDisturbRepeat());
        originalOptions.setAlarmOffRepeatStarttime(settingsStore.getNoDisturbStart());
        originalOptions.setAlarmOffRepeatEndtime(settingsStore.getNoDisturbEnd());
        originalOptions.setFileSizeType(settingsStore.getFileSizeType());
        originalOptions.setPreviewCnt(settingsStore.getPreviewLine());
        originalOptions.setGrpDispCnt(settingsStore.getSideMenuGroupCount());
        originalOptions.setChnlDispCnt(settingsStore.getSideMenuChannelCount());
        // These two counts have no setter and are written straight to the inner class's fields.
        originalOptions.notiDispCnt = settingsStore.getSideMenuNoticeCount();
        originalOptions.linkDispCnt = settingsStore.getSideMenuLinkCount();
        originalOptions.setChnlIncludeYn(settingsStore.isFeedAllWithChannel());

        // The same keyboard mode is reapplied by onBackPressed when pages are popped.
        setSoftInputMode2();

        navigator.findViews();

        Intent intent = getIntent();
        // A missing extra reads as -1 and falls through to the main-menu branch; ids 18 and 22
        // choose the group list and notification pages.
        int fragmentId = intent.getIntExtra("tttalk_fragment_id", -1);

        // Id 19 opens the profile directly. startProfileSettings passes 19, so it lands here.
        if(fragmentId == 19){
            closeFromBottom = true;
            MyProfileFragment page = MyProfileFragment.newInstance();
            page.setProfileListener( new MyProfileFragment.ProfileListener() {

                @Override
                public void onProfileSaved(MyProfileFragment profileFragment, TTTalkContent.UserInfo user) {
                    // In this direct entry a saved profile just closes, because no menu sits below
                    // it to refresh.
                    onBackPressed();
                }

                @Override
                public void onCancel(MyProfileFragment currentFragment) {
                    onBackPressed();
                }

                @Override
                public void onPasswordChangeRequested(MyProfileFragment currentFragment) {
                    SettingsPasswordFragment newFragment = SettingsPasswordFragment.newInstance();
                    newFragment.setListener(new SettingsPasswordFragment.PasswordFragmentListener() {

                        @Override
                        public void onClose(SettingsPasswordFragment currentFragment) {
                            SettingsActivity.this.onBackPressed();
                        }
                    });
                    navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }
            });
            // The first page is pushed with 0, 0, so it appears without a page animation.
            navigator.pushPage(page, 0, 0);
        }else if(fragmentId == 18){
            // The group-list entry leaves closeFromBottom at its default false, so it exits with
            // the side slide.
            GroupSettingsFragment newFragment = GroupSettingsFragment.newInstance();
            newFragment.setOnGroupListener(new GroupSettingsFragment.GroupListener() {

                @Override
                public void onGroupSelected(GroupSettingsFragment currentFragment, String groupId) {
                    NotificationSettingsFragment newFragment = NotificationSettingsFragment.newGroupInstance(groupId);
                    newFragment.setListener(groupListener);
                    navigator.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }

                @Override
                public void onClose(GroupSettingsFragment currentFragment) {
                    onBackPressed();
                }
            });
            navigator.pushPage(newFragment, 0, 0);
        }else if(fragmentId == 22){
            // This is the only place groupId is set, and getScreenName returns it; for every other
            // entry it stays null.
            groupId = intent.getStringExtra("tttalk_fragment_group_id");

            // A null or empty group id shows the account-wide notification page instead, without
            // the bottom exit.
            if(!TextUtils.isEmpty(groupId)){
                closeFromBottom = true;
                NotificationSettingsFragment newFragment = NotificationSettingsFragment.newGroupThemedInstance(groupId);
                newFragment.setListener(groupListener);
                navigator.pushPage(newFragment, 0, 0);
            }else{
                NotificationSettingsFragment newFragment = NotificationSettingsFragment.newInstance();
                newFragment.setListener(groupListener);
                navigator.pushPage(newFragment, 0, 0);
            }
        }else{
            closeFromBottom = false;
            SettingsFragment newFragment = SettingsFragment.newInstance();
            newFragment.setListener(menuListener);
            navigator.pushPage(newFragment, 0, 0);
        }
    }

    /**
     * Keeps the soft keyboard hidden and stops the window from resizing or panning for it while
     * settings pages are shown.
     */
    private void setSoftInputMode2() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public int getInvalidId() {
        return 60;
    }

    @Override
    public String getScreenName() {
        return groupId;
    }

    /**
     * @brief 그룹 옵션 update
     * @param groupOption
     *              {"pushAlarmYn":"1", "feedAlarmYn":"1", "cmntAlarmYn":"1", "chatAlarmYn":"1"}
     */
    public void updateGroupOption(String groupId, String groupOption){
        // Fire and forget: success is ignored and a failure is logged only in debug builds. The
        // locally saved value stays even when the server call fails, and groupOption is passed
        // through as given.
        ServerApis.fetchGroupOptionList(this, 0, groupId, groupOption, new UploadCallback() {

            @Override
            public void onStart(int statusCode, String url) {

            }

            @Override
            public void onSuccess(int statusCode, String failMsg, ResponseBase response) {
            }

            @Override
            public void onFailure(int statusCode, int errorType, ErrorResponse err) {
                if(Logger.DEBUG){
                    Logger.warn("SettingsActivity", "[updateGroupOption] onHttpSendFailure, error="+err.message);
                }
            }

            @Override
            public ResponseBase parseResponse(int statusCode, String failMsg, String rsltMsg) {
                return ResponseBase.create(StatusResponse.class, rsltMsg);
            }
        });
    }

    /** Sends the user options that differ from the values captured in onCreate. */
    private void checkOptionUpdates() {
        // Each snapshot field is compared with the store's current value, and only differences
        // become keys. Booleans go as "1"/"0", counts as decimal strings and the two times as
        // numbers. Example: previewCnt 2 at creation and 3 now gives
        // {"userOption":{"previewCnt":"3"}}.
        JSONObject json = new JSONObject();
        JSONObject userOption = new JSONObject();
        try {
            if(originalOptions.alarmOffRepeatYn != settingsStore.isNoDisturbRepeat())
                userOption.put("alarmOffRepeatYn", settingsStore.isNoDisturbRepeat() ? "1" : "0");

            if(originalOptions.fileSizeType != settingsStore.getFileSizeType())
                userOption.put("fileSizeType", Integer.toString(settingsStore.getFileSizeType()));

            if(originalOptions.previewCnt != settingsStore.getPreviewLine())
                userOption.put("previewCnt", Integer.toString(settingsStore.getPreviewLine()));

            if(originalOptions.grpDispCnt != settingsStore.getSideMenuGroupCount())
                userOption.put("grpDispCnt", Integer.toString(settingsStore.getSideMenuGroupCount()));

            if(originalOptions.chnlDispCnt != settingsStore.getSideMenuChannelCount())
                userOption.put("chnlDispCnt", Integer.toString(settingsStore.getSideMenuChannelCount()));

            if(originalOptions.notiDispCnt != settingsStore.getSideMenuNoticeCount())
                userOption.put("notiDispCnt", Integer.toString(settingsStore.getSideMenuNoticeCount()));

            if(originalOptions.linkDispCnt != settingsStore.getSideMenuLinkCount())
                userOption.put("linkDispCnt", Integer.toString(settingsStore.getSideMenuLinkCount()));

            if(originalOptions.chnlIncludeYn != settingsStore.isFeedAllWithChannel())
                userOption.put("chnlIncludeYn", settingsStore.isFeedAllWithChannel() ? "1" : "0");

            if(originalOptions.alarmOffRepeatStarttime != settingsStore.getNoDisturbStart())
                userOption.put("alarmOffRepeatStarttime", settingsStore.getNoDisturbStart());

            if(originalOptions.alarmOffRepeatEndtime != settingsStore.getNoDisturbEnd())
                userOption.put("alarmOffRepeatEndtime", settingsStore.getNoDisturbEnd());
            
            // When nothing differs, no request is made at all.
            if(userOption.length() > 0 ){
                json.put("userOption", userOption);
                if (Logger.DEBUG) {
                    Logger.debug("SettingsActivity", "optionUpdateCheck - userOption=" + json);
                }
                requestOptionUpdate(json.toString());
            }
        } catch (JSONException jsone) {
            Logger.error("SettingsActivity", "optionUpdateCheck - Exception="+ jsone.getMessage(), jsone);
        }
    }

    public void requestOptionUpdate(String userOptions){
        // Same fire-and-forget pattern as updateGroupOption; every caller passes JSON text holding
        // a userOption object.
        ServerApis.fetchOptions(this, 0, userOptions, new UploadCallback() {

            @Override
            public void onStart(int statusCode, String url) {

            }

            @Override
            public void onSuccess(int statusCode, String failMsg, ResponseBase response) {}

            @Override
            public void onFailure(int statusCode, int errorType, ErrorResponse err) {
                if(Logger.DEBUG){
                    Logger.warn("SettingsActivity", "[requestOptionUpdate] onHttpSendFailure, error="+err.message);
                }
            }

            @Override
            public ResponseBase parseResponse(int statusCode, String failMsg, String rsltMsg) {
                return ResponseBase.create(StatusResponse.class, rsltMsg);
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /** Option values captured when the activity is created. */
    class OptionSnapshot {
        // notification setting
        private long alarmOffRepeatStarttime;
        /**
         * Start and end times are kept as long and compared with != against getNoDisturbStart and
         * getNoDisturbEnd on close.
         */
        private long alarmOffRepeatEndtime;

        // management setting
        private int fileSizeType;
        private int previewCnt;
        private int grpDispCnt;
        private int chnlDispCnt;
        /**
         * This field and linkDispCnt have no setter; onCreate assigns both directly.
         */
        private int notiDispCnt;
        private int linkDispCnt;

        /**
         * Compared on close with isFeedAllWithChannel and isNoDisturbRepeat respectively, then
         * sent as "1" or "0" when changed.
         */
        private boolean chnlIncludeYn;
        private boolean alarmOffRepeatYn;

        public void setChnlDispCnt(int chnlDispCnt) {
            this.chnlDispCnt = chnlDispCnt;
        }

        public void setAlarmOffRepeatYn(boolean alarmOffRepeatYn) {
            this.alarmOffRepeatYn = alarmOffRepeatYn;
        }

        public void setAlarmOffRepeatEndtime(long alarmOffRepeatEndtime) {
            this.alarmOffRepeatEndtime = alarmOffRepeatEndtime;
        }

        public void setAlarmOffRepeatStarttime(long alarmOffRepeatStarttime) {
            this.alarmOffRepeatStarttime = alarmOffRepeatStarttime;
        }

        public void setChnlIncludeYn(boolean chnlIncludeYn) {
            this.chnlIncludeYn = chnlIncludeYn;
        }

        public void setGrpDispCnt(int grpDispCnt) {
            this.grpDispCnt = grpDispCnt;
        }

        public void setFileSizeType(int fileSizeType) {
            this.fileSizeType = fileSizeType;
        }

        public void setPreviewCnt(int previewCnt) {
            this.previewCnt = previewCnt;
        }

    }
}
