/*
 * Parses the logged-in user reply into identity and client credential fields, then stores
 * server-sent options in app preferences. From the option block, userOption becomes alarm and
 * notice bit flags plus side-menu counts, and groupOptions become per-group alarm flags. Each
 * top-level custOpts entry goes through applyCustomOptions into the settings store. Errors while
 * storing options are only logged; an earlier parse error marks the response failed, and isFailed
 * also requires userId, clientId and accessKey.
 */
package app.response;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import debug.Logger;
import app.settings2.Preferences;
import app.settings2.SettingsStore;

public class ResponseLoginUser extends ResponseBase {

	public String loginAccnt;
	public String userId;
	public String userNameReal;
	public String userName;
	public String thumbUrl;
	public String custId;
	public String userNo;
	public long serverTime;
	public String clientId;
	public String accessKey;

	/**
	 * Maps one optCode/optValue entry to a settings setter and commits it through one editor. Most
	 * codes treat optValue 1 as true and any other integer as false; e.g. code 82 with "0" stores
	 * the phone number option as off. A non-integer optValue throws NumberFormatException, which
	 * this JSONException catch does not stop, so it reaches parse's settings handler and the
	 * remaining entries are skipped.
	 */
	private void applyCustomOptions(JSONObject data) {
		try {
			int optCode = data.getInt("optCode");
			String optValue = data.getString("optValue");
			SettingsStore options = SettingsStore.getInstance(TTTalkApplication.appContext);
			SharedPreferences.Editor editor = options.edit();
			boolean flag = false;
			switch(optCode) {
				case 81: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionName(editor, flag);
					break;
				}

				case 82: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionPhoneNumber(editor, flag);
					break;
				}

				case 83: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionEmail(editor, flag);
					break;
				}

				case 84: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionUserPhoto(editor, flag);
					break;
				}

				case 85: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionPassword(editor, flag);
					break;
				}

				case 91: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionChannel(editor, flag);
					break;
				}

				case 92: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionInviteOutside(editor, flag);
					break;
				}

				case 93: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionPollPhoto(editor, flag);
					break;
				}

				case 94: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionLogout(editor, flag);
					break;
				}

				case 95: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionShareOutside(editor, flag);
					break;
				}

				case 96: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionCreateWorkgroup(editor, flag);
					break;
				}

				case 320: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionPrivacy(editor, flag);
					break;
				}

				case 330: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionDownload(editor, flag);
					break;
				}

				case 370: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionEnterUniv(editor, flag);
					break;
				}

				case 910: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionWriteFeed(editor, flag);
					break;
				}

				case 920: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionRealName(editor, flag);
					break;
				}

				// Code 930 only clears the chat name when its value is not 1; a value of 1 leaves
				// the stored name as is.
				case 930: {
					if(Integer.valueOf(optValue).intValue() != 1) {
						options.setOptionChatName(editor, null);
					}

					break;
				}

				// Code 940 stores optValue as the chat name text, with no integer parsing.
				case 940: {
					options.setOptionChatName(editor, optValue);
					break;
				}

				case 950: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionRestChatList(editor, flag);
					break;
				}

				// Code 960 enables app reporting whatever optValue holds.
				case 960: {
					options.setOptionAppReport(editor, true);
					break;
				}

				case 970: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionOrganization(editor, flag);
					break;
				}

				case 980: {
					// This and the section codes below store optValue as plain text.
					options.setOptionDashboardUrl(editor, optValue);
					break;
				}

				// The tenant's names of the side menu's sections.
				case 990: {
					options.setSectionBaseGroup(editor, optValue);
					break;
				}

				case 991: {
					options.setSectionWorkGroup(editor, optValue);
					break;
				}

				case 992: {
					options.setSectionChannel(editor, optValue);
					break;
				}

				case 993: {
					options.setSectionNotice(editor, optValue);
					break;
				}

				case 994: {
					options.setSectionLink(editor, optValue);
					break;
				}

				case 100777: {
					if(Integer.valueOf(optValue).intValue() == 1) {
						flag = true;
					}

					options.setOptionDuplicationNoti(editor, flag);
					break;
				}

				// Unknown codes change nothing, yet the empty editor is still committed.
				default:
					break;
			}

			options.commitEditor(editor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ResponseLoginUser parse(String jsonResult) {
		Context context = TTTalkApplication.appContext;
		Preferences prefs = Preferences.getInstance(context);
		RingtoneManager ringtoneManager = new RingtoneManager(context);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		try {
			JSONObject data = new JSONObject(jsonResult);
			// Absent string fields stay null, and a missing serverTime becomes 0.
			this.loginAccnt = data.optString("loginAccnt", null);
			this.userId = data.optString("userId", null);
			this.userNameReal = data.optString("userNameReal", null);
			this.userName = data.optString("userName", null);
			this.thumbUrl = data.optString("thumbUrl", null);
			this.custId = data.optString("custId", null);
			this.userNo = data.optString("userNo", null);
			this.serverTime = data.optLong("serverTime", 0l);
			// Without a client object, clientId and accessKey stay null, which makes isFailed
			// true.
			JSONObject client = data.optJSONObject("client");
			if(client != null) {
				this.clientId = client.optString("clientId", null);
				this.accessKey = client.optString("accessKey", null);
			}

			try {
				JSONObject option = data.optJSONObject("option");
				// A missing option block returns early with identity fields already set, so stored
				// settings stay untouched.
				if(option == null) {
					return this;
				}

				// getJSONObject throws when userOption is missing; the inner handler then logs it,
				// and group and custom options are skipped too.
				JSONObject userOption = option.getJSONObject("userOption");
				if(userOption != null) {
					// Alarm bits are push 1, vibration 2, feed 4, comment 8 and chat 32, each on
					// by default. E.g. vibOnOff 0 with the other keys absent gives 1|4|8|32 = 45.
					int alarmFlags = 0;
					if(userOption.optInt("pushOnOff", 1) == 1) {
						alarmFlags = 0 | 1;
					}

					if(userOption.optInt("vibOnOff", 1) == 1) {
						alarmFlags |= 2;
					}

					if(userOption.optInt("feedAlarmYn", 1) == 1) {
						alarmFlags |= 4;
					}

					if(userOption.optInt("cmntAlarmYn", 1) == 1) {
						alarmFlags |= 8;
					}

					if(userOption.optInt("chatAlarmYn", 1) == 1) {
						alarmFlags |= 32;
					}

					// Notice bits are feed 1, comment 2 and profile 4, all on by default, so an
					// empty userOption gives 7.
					int notiFlags = 0;
					if(userOption.optInt("notiFeedYn", 1) == 1) {
						notiFlags = 0 | 1;
					}

					if(userOption.optInt("notiCmntYn", 1) == 1) {
						notiFlags |= 2;
					}

					if(userOption.optInt("notiProfileYn", 1) == 1) {
						notiFlags |= 4;
					}

					SharedPreferences.Editor editor = prefs.edit();
					prefs.setNotification(editor, alarmFlags);
					prefs.setNoticeCenter(editor, notiFlags);
					// Do-not-disturb start and end default to 0 and repeat defaults to off, while
					// channel inclusion defaults to on.
					prefs.setNoDisturbStart(editor, userOption.optLong("alarmOffRepeatStarttime", 0));
					prefs.setNoDisturbEnd(editor, userOption.optLong("alarmOffRepeatEndtime", 0));
					prefs.setNoDisturbRepeat(editor, userOption.optInt("alarmOffRepeatYn", 0) == 1 ? true : false);
					prefs.setFeedAllWithChannel(editor, userOption.optInt("chnlIncludeYn", 1) == 1 ? true : false);
					// For one specific package name, the group and channel counts and preview
					// lines are fixed at 3 regardless of the server. Notice count, link count and
					// file size type are not written in that case.
					if(context.getPackageName().equalsIgnoreCase("com.lorsatix.mthink.khu")) {
						prefs.setSideMenuGroupCount(editor, 3);
						prefs.setSideMenuChannelCount(editor, 3);
						prefs.setPreviewLine(editor, 3);
					} else {
						// Otherwise each count comes from the server with 3 as the default, and
						// the file size type defaults to 2.
						prefs.setSideMenuGroupCount(editor, userOption.optInt("grpDispCnt", 3));
						prefs.setSideMenuChannelCount(editor, userOption.optInt("chnlDispCnt", 3));
						prefs.setSideMenuNoticeCount(editor, userOption.optInt("notiDispCnt", 3));
						prefs.setSideMenuLinkCount(editor, userOption.optInt("linkDispCnt", 3));
						prefs.setPreviewLine(editor, userOption.optInt("previewCnt", 3));
						prefs.setFileSizeType(editor, userOption.optInt("fileSizeType", 2));
					}

					prefs.commit(editor);
				}

				// Per-group flags reuse the alarm bit values but have no vibration bit, and
				// entries with an empty grpId are skipped; with every key absent a group gets 45.
				JSONArray groupOptions = option.optJSONArray("groupOptions");
				if(groupOptions != null) {
					for(int i = 0; i < groupOptions.length(); ++i) {
						JSONObject groupOption = groupOptions.getJSONObject(i);
						String grpId = groupOption.optString("grpId");
						if(!TextUtils.isEmpty(grpId)) {
							int notiFlags = 0;
							if(groupOption.optInt("pushAlarmYn", 1) == 1) {
								notiFlags = 0 | 1;
							}

							if(groupOption.optInt("feedAlarmYn", 1) == 1) {
								notiFlags |= 4;
							}

							if(groupOption.optInt("cmntAlarmYn", 1) == 1) {
								notiFlags |= 8;
							}

							if(groupOption.optInt("chatAlarmYn", 1) == 1) {
								notiFlags |= 32;
							}

							prefs.setGroupFlags(prefs.getGroupSettings(grpId), notiFlags);
						}
					}
				}

				// custOpts is read from the top-level reply, not from option; if it is absent, the
				// length call throws and the inner handler logs it.
				JSONArray custOpts = data.optJSONArray("custOpts");
				for(int i = 0; i < custOpts.length(); ++i) {
					this.applyCustomOptions(custOpts.getJSONObject(i));
				}
			} catch(Exception e) {
				Logger.error("ResponseLogin", "parse - settings Exception=" + e.getMessage(), e);
			}
		} catch(Exception e2) {
			// Only failures before the option block, such as a body that is not valid JSON, mark
			// the response failed.
			Logger.error("ResponseLogin", "parse - Exception=" + e2.getMessage(), e2);
			this.markFailed(e2);
		}

		return this;
	}

	@Override
	public boolean isFailed() {
		// A login without userId, accessKey or clientId is failed even when parsing succeeded.
		return super.isFailed() || this.userId == null || this.accessKey == null || this.clientId == null;
	}

}
