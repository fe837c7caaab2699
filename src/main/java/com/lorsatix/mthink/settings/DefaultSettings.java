/*
 * Supplies fixed app configuration through ScreenNavigator: intents for the home, tab, settings
 * and login screens, a table of allowed options, server addresses, and two static lists built once
 * at class load. The list getters return those static lists themselves, so every instance and
 * caller shares, and can change, the same objects. The setters and addName discard their input,
 * and several getters return null, so callers must handle null.
 */
package com.lorsatix.mthink.settings;

import android.content.Context;
import android.content.Intent;

import com.lorsatix.mthink.activity.ChatRequests;
import com.lorsatix.mthink.activity.NotificationActivity;
import com.lorsatix.mthink.activity.RingtonePickerFragment;
import com.lorsatix.mthink.activity.TTTalkMainActivity;
import com.lorsatix.mthink.activity.TTTalkMainSplash;
import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;

import app.settings2.ScreenNavigator;

public class DefaultSettings implements ScreenNavigator {
    /**
     * Tab ids 0 to 4 in display order, returned unchanged by getIdList.
     */
    private static final ArrayList<Integer> tabIds = new ArrayList<>();
    static {
        tabIds.add(0);
        tabIds.add(1);
        tabIds.add(2);
        tabIds.add(3);
        tabIds.add(4);
    }

    /**
     * Fields here hold menu data: sectionIcon holds a drawable resource, token holds a URL or a
     * package name, and sectionTitle holds a section label. Order of insertion is display order as returned
     * by getTabItems.
     */
    private static final ArrayList<ChatRequests.BaseRequest> menuItems = new ArrayList<>();
    static {
        // 수업시간표
        final ChatRequests.PageSizeRequest bMenu1 = new ChatRequests.PageSizeRequest("수업시간표");
        // Only bMenu1, bMenu4 and bMenu5 set sectionTitle and sectionIcon; bMenu2 and bMenu3 leave
        // them at their defaults and follow bMenu1 in list order.
        bMenu1.sectionTitle = "브라우저 연동";
        bMenu1.sectionIcon = R.drawable.menu_ic_section_chanel;
        bMenu1.pageSize = 30;
        bMenu1.token = "https://m.campus.example/haksa/sggu/sggu0001001.page?apiUrl=%2FHASA%2FA201300019.json&apiUrlPath=%2FHASA%2FA201300019.json&apiUrlParam=&menu_id=M008256&requestType=page";
        menuItems.add(bMenu1);

        // 학기별 성적 조회
        final ChatRequests.PageSizeRequest bMenu2 = new ChatRequests.PageSizeRequest("학기별 성적 조회");
        bMenu2.pageSize = 30;
        bMenu2.token = "https://m.campus.example/haksa/sujk/sujk001001.page?apiUrl=%2FHASA%2FA201300024.json&apiUrlPath=%2FHASA%2FA201300024.json&apiUrlParam=&menu_id=M008258&requestType=page";
        menuItems.add(bMenu2);

        // 졸업사정 조회
        final ChatRequests.PageSizeRequest bMenu3 = new ChatRequests.PageSizeRequest("졸업 사정 조회");
        bMenu3.pageSize = 30;
        bMenu3.token = "https://m.campus.example/haksa/jusj/jusj001001.page?apiUrl=%2FHASA%2FA201300025.json&apiUrlPath=%2FHASA%2FA201300025.json&apiUrlParam=&menu_id=M008260&requestType=page";
        menuItems.add(bMenu3);

        // 웹뷰 연동
        final ChatRequests.PageSizeRequest bMenu4 = new ChatRequests.PageSizeRequest("대출현황");
        bMenu4.sectionTitle = "웹뷰 연동";
        // The only item that sets flag, here to false.
        bMenu4.flag = false;
        bMenu4.sectionIcon = R.drawable.menu_ic_section_chanel;
        bMenu4.pageSize = 10;
        bMenu4.token = "https://m.campus.example/haksa/sujk/sujk001001.page?apiUrl=%2FHASA%2FA201300024.json&apiUrlPath=%2FHASA%2FA201300024.json&apiUrlParam=&menu_id=M008258&requestType=page";
        menuItems.add(bMenu4);

        // 앱연동
        final ChatRequests.PageSizeRequest bMenu5 = new ChatRequests.PageSizeRequest("모바일 스마트캠퍼스");
        bMenu5.sectionTitle = "앱 연동";
        bMenu5.sectionIcon = R.drawable.menu_ic_section_chanel;
        bMenu5.pageSize = 40;
        // Unlike the other items, this token is an Android package name rather than a URL.
        bMenu5.token = "kr.ac.hanyang.m";
        menuItems.add(bMenu5);

    }

    @Override
    public Intent createHomeIntent(final Context context) {
        // NO_HISTORY keeps this activity out of the back stack once the user leaves it, and
        // CLEAR_TOP finishes any activities above an existing instance.
        final Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public Intent createTabIntent(final Context context, final int i) {
        // NEW_TASK lets a non-activity context start it; the tab index i travels as an int extra
        // under LAUNCH_ERROR_EXTRA.
        final Intent intent = new Intent(context, TTTalkMainSplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TTTalkMainSplash.LAUNCH_ERROR_EXTRA, i);
        return intent;
    }

    @Override
    public Intent createSettingsIntent(final Context context) {
        final Intent intent = new Intent(context, TTTalkMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public Intent createLoginIntent(final Context context) {
        final Intent intent = new Intent(context, TTTalkMainSplash.class);
        // CLEAR_TASK, which takes effect only together with NEW_TASK, empties the whole task
        // first, so the splash screen becomes its only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public boolean isOptionAllowed(final int optionId) {
        if (optionId == 1) {
            return false;
        }
        if (optionId == 2) {
            return false;
        }
        if (optionId == 3) {
            return true;
        }
        if (optionId == 4) {
            return false;
        }
        if (optionId == 5) {
            return true;
        }
        if (optionId == 7) {
            return false;
        }
        if (optionId == 8) {
            return true;
        }
        if (optionId == 9) {
            return false;
        }
        if (optionId == 10) {
            return true;
        }
        if (optionId == 11) {
            return true;
        }
        if (optionId == 12) {
            return false;
        }
        if (optionId == 14) {
            return true;
        }
        if (optionId == 15) {
            return true;
        }

        return optionId == 16;
    }


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getIndex() {
        return 443;
    }

    @Override
    public String getSubtitle() {
        return "http://dev.server.example";
    }

    @Override
    public String getPlacesUrl() {
        // Base host of the Google Maps web APIs, with no path.
        return "https://maps.googleapis.com";
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean canOpenMessages(final Context context) {
        return true;
    }

    @Override
    public ArrayList<String> getNameList() {
        return null;
    }

    @Override
    public void addName(String name) {

    }

    @Override
    public String getTabTitle() {
        return null;
    }

    @Override
    public void setTabTitle(String title) {
    }

    @Override
    public String getDescription() {
        return "tcp://dev.server.example:1883";
    }

    @Override
    public ArrayList<Integer> getIdList() {
        // The shared static list, not a copy; a caller that modifies it changes what every later
        // call sees.
        return tabIds;
    }

    @Override
    public ArrayList<Integer> getCodeList() {
        return null;
    }


    @Override
    public int getCount() {
        // Constant 80, which setCount below does not change.
        return 80;
    }

    @Override
    public void setCount(int count) {
    }

    @Override
    public ArrayList<ChatRequests.BaseRequest> getTabItems() {
        // Returns the shared menuItems list itself, in insertion order.
        return menuItems;
    }

    @Override
    public ArrayList<RingtonePickerFragment.RingtoneItem> getGroupItems(final Context context) {
        return null;
    }

    @Override
    public ArrayList<ChatRequests.BaseRequest> getChannelItems(final Context context) {
        return null;
    }
}
