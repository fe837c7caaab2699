/*
 * Declares the screen, list and option contract that SettingsStore gets from the application's
 * settings provider. SettingsStore uses its isOptionAllowed answers as fallback values for several
 * option flags.
 */
package app.settings2;

import android.content.Context;
import android.content.Intent;

import com.lorsatix.mthink.activity.ChatRequests;
import com.lorsatix.mthink.activity.RingtonePickerFragment;

import java.util.ArrayList;

public interface ScreenNavigator {
    void addName(String name);

    boolean canOpenMessages(Context context);

    Intent createHomeIntent(Context context);

    Intent createLoginIntent(Context context);

    Intent createSettingsIntent(Context context);

    Intent createTabIntent(Context context, int index);

    ArrayList<Integer> getCodeList();

    int getCount();

    int getIndex();

    String getDescription();

    ArrayList<Integer> getIdList();

    ArrayList<String> getNameList();

    String getSubtitle();

    String getTabTitle();

    String getTitle();

    String getUrl();

    /** Base of the Google Places web service (scheme and host) that the place search calls. */
    String getPlacesUrl();

    /**
     * SettingsStore passes small integer codes here, such as 1, 5, 7 to 12 and 14 to 16. It uses
     * the answer only as the default for an option flag that has no stored value yet.
     */
    boolean isOptionAllowed(int option);

    void setCount(int count);

    void setTabTitle(String title);

    ArrayList<RingtonePickerFragment.RingtoneItem> getGroupItems(Context context);

    ArrayList<ChatRequests.BaseRequest> getChannelItems(Context context);
    ArrayList<ChatRequests.BaseRequest> getTabItems();
}
