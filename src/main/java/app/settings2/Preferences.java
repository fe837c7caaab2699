/*
 * Caches app settings from the AppSettingPreferences file in fields of one shared instance and
 * hands them out through getters. Each setter updates its field at once but only writes the key
 * into an editor the caller supplies. The value reaches storage only after that editor is
 * committed, for example through commit. Channel and group alarm objects are loaded through
 * TTTalkContent and kept in per-id maps.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.concurrent.ConcurrentHashMap;

public class Preferences
{
  private static Preferences instance;
  private SharedPreferences preferences;

  /**
   * The constructor always calls loadSettings, which overwrites these initial values with its own
   * defaults. For example, ringtone becomes "default" rather than null.
   */
  private int notificationFlags = 0x3F;
  private String ringtone = null;
  private int noticeCenterFlags = 7;
  private boolean askAppFinish = false;
  private int previewLine = 3;
  private int imageQuality = 2;
  private int sideMenuGroupCount = 3;
  private int sideMenuChannelCount = 3;
  private int sideMenuNoticeCount = 3;
  private int sideMenuLinkCount = 3;
  private boolean feedAllWithChannel = true;
  private boolean legacyFlag = false;
  private boolean qrShake = false;
  private boolean noDisturbRepeat = false;
  private long noDisturbStart = 0;
  private long noDisturbEnd = 0;
  private long createDebugFile = 0;
  private int fileSizeType = 2;
  private int fontSize = 2;
  private boolean optionEnabled = false;
  private boolean sideMenuEnabled = false;
  private TTTalkContent.ContentStore channelStore = TTTalkContent.ContentStore.getInstance();
  /**
   * Per-id caches filled on first lookup or by the channel setters. This class never removes
   * entries, so a cached object is reused until the instance is replaced.
   */
  private ConcurrentHashMap<String, TTTalkContent.Channel> channelCache = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, TTTalkContent.GroupSettings> groupCache = new ConcurrentHashMap<>();

  private void loadSettings() {
    // Key strings must match the ones the setters write exactly. Changing one here leaves the old
    // stored value unread and puts the default in its place.
    this.notificationFlags = this.preferences.getInt("NOTIFICATION", 63);
    this.ringtone = this.preferences.getString("RINGTONE", "default");
    this.noticeCenterFlags = this.preferences.getInt("NOTICENTER", 7);
    this.noDisturbRepeat = this.preferences.getBoolean("NODISTURB_REPEAT", false);
    this.noDisturbStart = this.preferences.getLong("NODISTURB_START", 0L);
    this.noDisturbEnd = this.preferences.getLong("NODISTURB_END", 0L);
    this.askAppFinish = this.preferences.getBoolean("ASK_APP_FINISH", false);
    this.previewLine = this.preferences.getInt("PREVIEW_LINE", 3);
    this.imageQuality = this.preferences.getInt("IMAGE_QUALITY", 2);
    this.feedAllWithChannel = this.preferences.getBoolean("FEED_ALL_WITH_CHANNEL", true);
    this.createDebugFile = this.preferences.getLong("KEY_CREATE_DEBUGFILE", 0L);
    this.qrShake = this.preferences.getBoolean("KEY_QR_SHAKE", false);
    this.fileSizeType = this.preferences.getInt("FILE_SIZE_TYPE", 2);
    this.fontSize = this.preferences.getInt("FONT_SIZE", 2);
    this.optionEnabled = this.preferences.getBoolean("OPTION_ENABLED", false);
    this.sideMenuEnabled = this.preferences.getBoolean("SIDE_MENU_ENABLED", false);
    
    this.sideMenuGroupCount = preferences.getInt("SIDE_MENU_GROUP_COUNT", 3);
    this.sideMenuChannelCount = preferences.getInt("SIDE_MENU_CHANNEL_COUNT", 3);
    this.sideMenuNoticeCount = preferences.getInt("KEY_SIDE_MENU_NOTICE_COUNT", 3);
    this.sideMenuLinkCount = preferences.getInt("KEY_SIDE_MENU_LINK_COUNT", 3);
  }

  private Preferences(Context context)
  {
    this.preferences = context.getApplicationContext().getSharedPreferences("AppSettingPreferences", 0);

    // Settings are read only once, here. Changes written to the file other than through the
    // setters are not seen until a new instance is built.
    loadSettings();
  }

  public static synchronized Preferences getInstance(Context context) {
    if (instance == null) {
      instance = new Preferences(context);
    }
    return instance;
  }

  /**
   * commit writes synchronously and reports failure. On false, apply queues the same edits
   * asynchronously, and its outcome is not reported.
   */
  public void commit(SharedPreferences.Editor editor) {
    if (!editor.commit()) {
      editor.apply();
    }
  }

  /**
   * Typical use: get an editor from edit(), pass it to one or more setters, then hand it to
   * commit.
   */
  public void setAskAppFinish(SharedPreferences.Editor editor, boolean value) {
    this.askAppFinish = value;
    editor.putBoolean("ASK_APP_FINISH", value);
  }

  public void setCreateDebugFile(SharedPreferences.Editor editor, long value) {
    this.createDebugFile = value;
    editor.putLong("KEY_CREATE_DEBUGFILE", value);
  }

  public void setFeedAllWithChannel(SharedPreferences.Editor editor, boolean value) {
    this.feedAllWithChannel = value;
    editor.putBoolean("FEED_ALL_WITH_CHANNEL", value);
  }

  public void setImageQuality(SharedPreferences.Editor editor, int value) {
    this.imageQuality = value;
    editor.putInt("IMAGE_QUALITY", value);
  }

  public void setPreviewLine(SharedPreferences.Editor editor, int value) {
    this.previewLine = value;
    editor.putInt("PREVIEW_LINE", value);
  }

  public void setNoDisturbEnd(SharedPreferences.Editor editor, long value) {
    this.noDisturbEnd = value;
    editor.putLong("NODISTURB_END", value);
  }

  public void setNoDisturbRepeat(SharedPreferences.Editor editor, boolean value) {
    this.noDisturbRepeat = value;
    editor.putBoolean("NODISTURB_REPEAT", value);
  }

  public void setNoDisturbStart(SharedPreferences.Editor editor, long value) {
    this.noDisturbStart = value;
    editor.putLong("NODISTURB_START", value);
  }

  public void setNoticeCenter(SharedPreferences.Editor editor, int value) {
    this.noticeCenterFlags = value;
    editor.putInt("NOTICENTER", value);
  }
  
  public void setNotification(SharedPreferences.Editor editor, int flags) {
      this.notificationFlags = flags;
      editor.putInt("NOTIFICATION", flags);
  }
  
  public void setChannelFlags(TTTalkContent.Channel channel, int flags) {
    // An unloaded channel is loaded before its flags are set. Either way the object is then cached
    // under channel.id, so getChannel returns this same instance.
    if (channel.isLoaded())
    	channel.setFlags(flags);
    else
    {
    	channel.load(TTTalkApplication.appContext);
    	channel.setFlags(flags);
    }
    channelCache.put(channel.id, channel);
  }

  public void setFileSizeType(SharedPreferences.Editor editor, int value) {
    this.fileSizeType = value;
    editor.putInt("FILE_SIZE_TYPE", value);
  }

  public void setFontSize(SharedPreferences.Editor editor, int value) {
    this.fontSize = value;
    editor.putInt("FONT_SIZE", value);
  }

  public void setOptionEnabled(SharedPreferences.Editor editor, boolean value) {
    this.optionEnabled = value;
    editor.putBoolean("OPTION_ENABLED", value);
  }

  public void setSideMenuEnabled(SharedPreferences.Editor editor, boolean value) {
    this.sideMenuEnabled = value;
    editor.putBoolean("SIDE_MENU_ENABLED", value);
  }

  /**
   * A group's alarm settings (its TTT_GROUP_ALARM row), loaded once and then cached. A group with
   * no stored row has every alarm on and no sound of its own.
   */
  public TTTalkContent.GroupSettings getGroupSettings(String groupId) {
    // ConcurrentHashMap refuses null values, so GroupOption.load must return an object or the put
    // throws.
    TTTalkContent.GroupSettings group = this.groupCache.get(groupId);
    if (group == null) {
      group = TTTalkContent.GroupOption.load(TTTalkApplication.appContext, groupId);
      this.groupCache.put(groupId, group);
    }
    return group;
  }

  public void setGroupFlags(TTTalkContent.GroupOption group, int flags) {
    // Unlike the channel setters, these save at once and leave groupCache alone. Only the group
    // object passed in is changed.
    group.setFlags(flags);
    group.save(TTTalkApplication.appContext);
  }

  public void setGroupRingtone(TTTalkContent.GroupOption group, String ringtone) {
    group.setRingtone(ringtone);
    group.save(TTTalkApplication.appContext);
  }

  public void setQrShake(SharedPreferences.Editor editor, boolean value) {
    this.qrShake = value;
    editor.putBoolean("KEY_QR_SHAKE", value);
  }

  public void setRingtone(SharedPreferences.Editor editor, String value) {
    this.ringtone = value;
    editor.putString("RINGTONE", value);
  }

  public void setChannelRingtone(TTTalkContent.Channel channel, String uri) {
	// Same load-then-cache steps as setChannelFlags, applied to the ringtone.
	if (channel.isLoaded())
    	channel.setRingtone(uri);
    else
    {
    	channel.load(TTTalkApplication.appContext);
    	channel.setRingtone(uri);
    }
    channelCache.put(channel.id, channel);
  }

  public void setSideMenuChannelCount(SharedPreferences.Editor editor, int value) {
    this.sideMenuChannelCount = value;
    editor.putInt("SIDE_MENU_CHANNEL_COUNT", value);
  }

  public void setSideMenuGroupCount(SharedPreferences.Editor editor, int value) {
    this.sideMenuGroupCount = value;
    editor.putInt("SIDE_MENU_GROUP_COUNT", value);
  }
  
  public void setSideMenuLinkCount(SharedPreferences.Editor editor, int value) {
	    this.sideMenuLinkCount = value;
	    editor.putInt("KEY_SIDE_MENU_LINK_COUNT", value);
  }
  
  public void setSideMenuNoticeCount(SharedPreferences.Editor editor, int value) {
	    this.sideMenuNoticeCount = value;
	    editor.putInt("KEY_SIDE_MENU_NOTICE_COUNT", value);
  }

  public void clearPreferences()
  {
    // Only the stored file is cleared. The fields and caches keep their values until reset and a
    // new getInstance reload the defaults.
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.clear();
    if (!editor.commit())
      editor.apply();
  }

  public TTTalkContent.Channel getChannel(String channelId) {
    // On a cache miss the channel is fetched from the store, loaded if needed, then cached. Later
    // calls for the same id reuse that object.
    TTTalkContent.Channel channel = this.channelCache.get(channelId);
    if (channel == null) {
      channel = this.channelStore.getChannel(channelId);
      if (!channel.isLoaded())
        channel.load(TTTalkApplication.appContext);
      this.channelCache.put(channelId, channel);
    }
    return channel;
  }

  public boolean isNoDisturbRepeat() {
    return this.noDisturbRepeat;
  }

  public boolean isQrShake() {
    return this.qrShake;
  }
  
  public void reset(){
	  // Only clears the static reference. Holders of the old instance keep using it, and the next
	  // getInstance rereads the file into a new instance with empty caches.
	  instance 	= null;
  }
  
  public long getCreateDebugFile() {
    return this.createDebugFile;
  }

  public SharedPreferences.Editor edit() {
    // Returns a new editor for the same file, for use with the setters.
    return preferences.edit();
  }

  public int getFileSizeType() {
    return this.fileSizeType;
  }

  public int getFontSize() {
    return this.fontSize;
  }

  public boolean isOptionEnabled() {
    return this.optionEnabled;
  }

  public boolean isSideMenuEnabled() {
    return this.sideMenuEnabled;
  }

  public int getImageQuality() {
    return this.imageQuality;
  }

  public int getPreviewLine() {
    return this.previewLine;
  }

  public long getNoDisturbEnd() {
    return this.noDisturbEnd;
  }

  public long getNoDisturbStart() {
    return this.noDisturbStart;
  }

  public int getNoticeCenter() {
    return this.noticeCenterFlags;
  }

  public int getNotification() {
    return this.notificationFlags;
  }

  public String getRingtone() {
    return this.ringtone;
  }

  public int getSideMenuChannelCount() {
    return this.sideMenuChannelCount;
  }

  public int getSideMenuGroupCount() {
    return this.sideMenuGroupCount;
  }
  
  public int getSideMenuLinkCount() {
	  return this.sideMenuLinkCount;
  }
  
  public int getSideMenuNoticeCount() {
	  return this.sideMenuNoticeCount;
  }

  public boolean isAskAppFinish() {
    return this.askAppFinish;
  }

  public boolean isNoticeCenterBit0() {
    // Each bit test masks one flag. With the default 7 (binary 111), all three notice center bits
    // read true. A value of 5 (binary 101) makes only isNoticeCenterBit1 false.
    return (this.noticeCenterFlags & 0x1) == 1;
  }

  public boolean isNoticeCenterBit1() {
    return (this.noticeCenterFlags & 0x2) == 2;
  }

  public boolean isNoticeCenterBit2() {
    return (this.noticeCenterFlags & 0x4) == 4;
  }

  public boolean isNotificationBit5() {
    // The masks 32, 8, 4, 1 and 2 test bits 5, 3, 2, 0 and 1. The default 63 (binary 111111) sets
    // all of them. A value of 55 (binary 110111) clears bit 3, so only isNotificationBit3 reads
    // false.
    return (this.notificationFlags & 32) == 32;
  }

  public boolean isNotificationBit3() {
    return (this.notificationFlags & 8) == 8;
  }

  public boolean isNotificationBit2() {
    return (this.notificationFlags & 4) == 4;
  }

  public boolean isNotificationBit0() {
    return (this.notificationFlags & 0x1) == 1;
  }

  public boolean isNotificationBit1() {
    return (this.notificationFlags & 0x2) == 2;
  }

  public boolean isFeedAllWithChannel() {
    return this.feedAllWithChannel;
  }
}
