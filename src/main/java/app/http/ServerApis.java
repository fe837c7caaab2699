/*
 * Builds and sends the app's requests to its REST server, one static method per call, and holds
 * the request-side models used to post, edit, share and upload feeds, comments and groups. Most
 * methods fill a QueryParams with form fields, build a URL with apiUrl or a small path builder,
 * and hand both to an HttpRequests sender or to MultipartUploader, returning the task that sender
 * gives back. Edits that carry attachments run in two stages. First, a model's uploadAttachments
 * or uploadImage starts one multipart upload per attachment under a shared uploadKey. Then the
 * edit request, which carries that key as fileKey, is sent from the upload callback once the
 * uploads report success. The base URL and the current user's email are read from
 * AppConfig.DeviceInfo on every call.
 */
package app.http;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.http.HttpRequests.DataSyncTask;
import app.http.HttpRequests.DataSyncTaskCompat;
import app.http.HttpRequests.HttpTaskAsync;
import debug.Logger;
import app.profile.BackgroundTask;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.settings2.ScreenNavigator;
import app.util.AppUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader.FileImage;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ChatFileMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatImage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ChatUpload;
import com.lorsatix.mthink.store.TTTalkContent.ChatVideo;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachUpload;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachVideo;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachment;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.FeedShare;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApis {

    private static final String TAG = "ServerAPIs";

    // [사용자 정보 관련]

    /** 로그인 - AES */
    public static HttpTaskAsync loginAes(Context context, int requestId, String emailAddress, String password
                                        , boolean per_require, String per_option, UploadCallback callback) {
        // Builds the credential login form. per_require always goes out as "1" or "0". per_option
        // is left out when it is null or empty, so the server sees no key at all rather than a
        // blank value.
        final QueryParams params = new QueryParams();

        params.addParam("loginAccnt", emailAddress);
        params.addParam("passwd", password);
        // devicePlatform is the fixed "A" and deviceModel comes from Build.MODEL, so each login
        // reports the handset model the app is running on.
        params.addParam("devicePlatform", "A");
        params.addParam("deviceModel", Build.MODEL);

        params.addParam("per_require", String.valueOf(per_require ? 1 : 0));
        if (!TextUtils.isEmpty(per_option)) params.addParam("per_option", per_option);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/auth/aes"), params, callback);
    }

    /** 로그인 - AES, 강제 로그인 */
    public static HttpTaskAsync loginAesForce(Context context, int requestId, String emailAddress, String password
                                        , boolean per_require, String per_option, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("loginAccnt", emailAddress);
        params.addParam("passwd", password);
        params.addParam("devicePlatform", "A");
        params.addParam("deviceModel", Build.MODEL);
        // forceYn "1" is the only field that sets this request apart from loginAes. The endpoint,
        // credentials and per_* handling are otherwise identical.
        params.addParam("forceYn", intToString(1));

        params.addParam("per_require", String.valueOf(per_require ? 1 : 0));
        if (!TextUtils.isEmpty(per_option)) params.addParam("per_option", per_option);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/auth/aes"), params, callback);
    }

    /** 사용자 정보 - 단일조회 */
    public static HttpTaskAsync fetchUserProfile(Context context, int requestId, String emailAddress, UploadCallback callback) {
        // The params stay empty. The user is named only by the path segment that userUrl appends.
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, userUrl(emailAddress), params, callback);
    }

    public static String userUrl(String emailAddress) {
        return Uri.decode(Uri.parse(apiUrl("/rest/user")).buildUpon()
                .appendPath(emailAddress)
                .build().toString());
    }

    /** 사용자 정보 - 수정 */
    public static HttpTaskAsync updateUserProfile(Context context, int requestId
            , String emailAddress, String fileKey, UserInfo src, UploadCallback callback) {
        // userId and userName are always sent. Which of tel, telOpenYn, chattingAllowYn and
        // telModifyYn follow depends on the settings checks below.
        final QueryParams params = new QueryParams();

        params.addParam("userId", emailAddress);
        params.addParam("userName", src.userName);

        final ScreenNavigator settings = TTTalkApplication.AppSettingsProvider.getAppSettings();

        // telModifyYn "0" is added exactly when one of the first two branches below will run.
        // Those are: option 13 allowed, or option 13 not allowed with the typing-indicator setting
        // off. When option 13 is not allowed and the typing indicator is on, telModifyYn is left
        // out.
        if (!AppConfig.UserSettings.isTypingIndicatorEnabled() || settings.isOptionAllowed(13)) {
            params.addParam("telModifyYn", "0");
        }

        // Traced: with option 13 allowed, only chattingAllowYn and fileKey are sent. With it not
        // allowed and the typing indicator off, telOpenYn is added. Otherwise tel, telOpenYn and
        // chattingAllowYn are all sent. tel itself is therefore sent only from the last branch.
        if (settings.isOptionAllowed(13) ) {
            params.addParam("chattingAllowYn", ServerApis.intToString(src.chattingAllowed ? 1 : 0));
            // In every branch fileKey is added only when non-null, so passing null sends the
            // update without that field.
            if (fileKey != null) params.addParam("fileKey", fileKey);

        } else if (!AppConfig.UserSettings.isTypingIndicatorEnabled()) {
            params.addParam("chattingAllowYn", ServerApis.intToString(src.chattingAllowed ? 1 : 0));
            params.addParam("telOpenYn", ServerApis.intToString(src.telOpen ? 1 : 0));
            if (fileKey != null) params.addParam("fileKey", fileKey);

        } else {
            params.addParam("tel", src.tel);
            params.addParam("telOpenYn", ServerApis.intToString(src.telOpen ? 1 : 0));
            params.addParam("chattingAllowYn", ServerApis.intToString(src.chattingAllowed ? 1 : 0));
            if (fileKey != null) params.addParam("fileKey", fileKey);
        }

        // email depends only on the location setting and is added on top of whichever branch ran
        // above.
        if (AppConfig.UserSettings.isLocationEnabled()) {
            params.addParam("email", src.email);
        }

        return HttpRequests.sendPut(context, requestId, apiUrl("/rest/user"), params, callback);
    }

    /** 사용자 프로필 - 옵션 */
    public static HttpTaskAsync fetchUserProfileOpt(Context context, int requestId, String emailAddress, String option, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Both the email and the option travel as path segments from userProfileOptUrl, in that
        // order. The query params stay empty.
        return HttpRequests.sendGet(context, requestId, userProfileOptUrl(emailAddress, option), params, callback);
    }

    public static String userProfileOptUrl(String emailAddress, String option) {
        return Uri.decode(Uri.parse(apiUrl("/rest/user/profile/opt")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(option)
                .build().toString());
    }

    /** 부서 검색 */
    public static HttpTaskAsync searchOrg(Context context, int requestId, String values, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The search text is sent unchanged as searchWord. This method does no trimming or empty
        // check.
        params.addParam("searchWord", values);

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/orgv2/searchOrgAll"), params, callback);
    }

    /** 부서 조회 */
    public static HttpTaskAsync fetchOrgDept(Context context, int requestId, String deptId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The department id is a path segment under getDeptUser. The GET carries no query fields.
        return HttpRequests.sendGet(context, requestId, deptUserUrl(deptId), params, callback);
    }

    public static String deptUserUrl(String deptId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/orgv2/getDeptUser/")).buildUpon()
                .appendPath(deptId)
                .build().toString());
    }


    /** 사용자 검색 */
    public static HttpTaskAsync searchUsers(Context context, int requestId, String srchValue, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("srchValue", srchValue);

        // Shares the /rest/user base with userUrl, but sends the term as a srchValue field instead
        // of a path segment.
        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/user"), params, callback);
    }



    public static HttpTaskAsync fetchSsoBu(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/sso/bu"), params, callback);
    }


    public static HttpTaskAsync agreeSiteTerms(Context context, int requestId, String emailAddress, UploadCallback callback) {
        // Posts to an absolute URL rather than going through apiUrl, so the configured server base
        // has no effect on this call. infoSys is the fixed "CM".
        final QueryParams params = new QueryParams();

        params.addParam("userId", emailAddress);
        params.addParam("infoSys", "CM");

        return HttpRequests.sendPost(context, requestId, "https://auth.example/common/auth/registerSiteAgree.api", params, callback);
    }


    /** 비밀번호 변경 */
    public static HttpTaskAsync changePassword(Context context, int requestId
            , String originalPass, String changedPass, String confirmPass, UploadCallback callback) {
        // The original, new and confirmation passwords go out as three separate fields via PUT.
        // This method does not compare the new password with the confirmation.
        final QueryParams params = new QueryParams();

        params.addParam("oPasswd", originalPass);
        params.addParam("nPasswd", changedPass);
        params.addParam("cPasswd", confirmPass);

        return HttpRequests.sendPut(context, requestId, apiUrl("/rest/user/password"), params, callback);
    }


    // [인증 관련]

    public static HttpTaskAsync fetchAuth(Context context, int requestId, String paramValue, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Issues a DELETE, not a GET, to /rest/auth/<paramValue>. The value travels only in the
        // path.
        return HttpRequests.sendDelete(context, requestId, authUrl(paramValue), params, callback);
    }

    public static String authUrl(String paramValue) {
        return Uri.decode(Uri.parse(apiUrl("/rest/auth")).buildUpon()
                .appendPath(paramValue)
                .build().toString());
    }


    public static HttpTaskAsync fetchCode910(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/code/910"), params, callback);
    }

    /** Push 상세 조회 */
    public static HttpTaskAsync fetchPushDetail(Context context, int requestId
            , String emailAddress, String pushId, int pushCategory, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The push id, email and category all travel in the path built by pushUrl. Nothing is sent
        // as a query field.
        return HttpRequests.sendGet(context, requestId, pushUrl(emailAddress, pushId, pushCategory), params, callback);
    }

    public static String pushUrl(String emailAddress, String pushId, int pushCategory) {
        // The segment order is email, pushId, then the category as decimal text. For example,
        // category 3 gives ".../push/<email>/<pushId>/3".
        return Uri.decode(Uri.parse(apiUrl("/restasync/push/")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(pushId)
                .appendPath(intToString(pushCategory))
                .build().toString());
    }

    /** 알람 상세 조회 */
    public static HttpTaskAsync fetchAlarm(Context context, int requestId, long alarmId, UploadCallback callback) {
        final QueryParams params = new QueryParams();
        return HttpRequests.sendGet(context, requestId, alarmUrl(alarmId), params, callback);
    }

    public static String alarmUrl(long alarmId) {
        // Reads the email from AppConfig.DeviceInfo at call time instead of taking it as a
        // parameter. alarmId is a long rendered in decimal, giving ".../alarm/<email>/<alarmId>".
        return Uri.decode(Uri.parse(apiUrl("/restasync/alarm")).buildUpon()
                .appendPath(AppConfig.DeviceInfo.getEmail())
                .appendPath(longToString(alarmId))
                .build().toString());
    }

    /** 뱃지 카운트 조회 */
    public static HttpTaskAsync fetchBadgeCount(Context context, int requestId, String userId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, badgeCountUrl(userId), params, callback);
    }

    public static String badgeCountUrl(String userId) {
        return Uri.decode(Uri.parse(apiUrl("/restasync/badge/count")).buildUpon()
                .appendPath(userId)
                .build().toString());
    }



    // [ 공지사항 ]

    /** 공지사항 목록 */
    public static HttpTaskAsync fetchNotices(Context context, int requestId
            , int page, int pageSize, String srchValue, String notiCatId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // page and pageSize go out as decimal query fields, not path segments as in the feed list
        // builders.
        params.addParam("page", Integer.toString(page));
        params.addParam("pageSize", Integer.toString(pageSize));

        // srchValue is added when it is null or has non-blank text after trim(). A string of only
        // whitespace, such as "  ", is left out.
        if (srchValue == null || !TextUtils.isEmpty(srchValue.trim())) {
            params.addParam("srchValue", srchValue);
        }

        // TextUtils.isEmpty treats null and "" alike, so notiCatCd is sent only for a non-empty
        // category.
        if (!TextUtils.isEmpty(notiCatId)) {
            params.addParam("notiCatCd", notiCatId);
        }

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/notice"), params, callback);
    }

    /** 공지사항 삭제 */
    public static HttpTaskAsync fetchNotice(Context context, int requestId, String notiId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Sends a DELETE, not a GET, to /rest/notice/<notiId>.
        return HttpRequests.sendDelete(context, requestId, noticeUrl(notiId), params, callback);
    }

    public static String noticeUrl(String notiId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/notice")).buildUpon()
                .appendPath(notiId)
                .build().toString());
    }

    /** 공지 본문 접근시 사용 */
    public static HttpTaskAsync fetchNoticeContent(Context context, int requestId
            , String notiId, String notiKind, String buySeq, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, noticeContentUrl(notiId, notiKind, buySeq), params, callback);
    }

    public static String noticeContentUrl(String notiId, String notiKind, String buySeq) {
        // The three segments go in the order notiId, notiKind, buySeq, each percent-encoded by
        // appendPath and then decoded back by Uri.decode.
        return Uri.decode(Uri.parse(apiUrl("/rest/notice/content")).buildUpon()
                .appendPath(notiId)
                .appendPath(notiKind)
                .appendPath(buySeq)
                .build().toString());
    }

    /** 공지사항 모두 삭제 */
    public static HttpTaskAsync deleteAllNotices(Context context, int requestId, String notiCatId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Unlike fetchNotices, notiCatCd is added here without an emptiness check.
        params.addParam("notiCatCd", notiCatId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/notice/deleteall"), params, callback);
    }

    /** 공지사항 모두 읽음 */
    public static HttpTaskAsync readAllNotices(Context context, int requestId, String notiCatId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("notiCatCd", notiCatId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/notice/readall"), params, callback);
    }

    /** 알람 삭제 */
    public static HttpTaskAsync deleteAlarm(Context context, int requestId, String notiId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Uses PUT on /rest/alarm/del/<notiId>, not an HTTP DELETE.
        return HttpRequests.sendPut(context, requestId, alarmDeleteUrl(notiId), params, callback);
    }

    public static String alarmDeleteUrl(String notiId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/alarm/del")).buildUpon()
                .appendPath(notiId)
                .build().toString());
    }

    /** 알람 모두 삭제 */
    public static HttpTaskAsync deleteAllAlarms(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // No user or id is sent. Only the endpoint separates delete-all from read-all.
        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/alarm/delall"), params, callback);
    }

    /** 알람 모두 읽음 */
    public static HttpTaskAsync readAllAlarms(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/alarm/readall"), params, callback);
    }

    // 공지사항 [ End ]



    // [ 채널 관련 ]

    /* 채널 피드 정보 조회 */
    public static DataSyncTask fetchChannelFeeds(int requestId
            , String emailAddress, String channelId, int pageSize, int pageNo, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // Goes through sendDataSync, which takes no Context and reports through a ResponseListener
        // rather than an UploadCallback, returning a DataSyncTask.
        return HttpRequests.sendDataSync(requestId, channelFeedUrl(emailAddress, channelId, pageSize, pageNo), params, callback);
    }

    public static String channelFeedUrl(String emailAddress, String channelId, int pageSize, int pageNo) {
        // Puts channelId before emailAddress, the reverse of the parameter order. For example, (e,
        // "c1", 20, 2) gives ".../rest/feed/channel/c1/e/20/2".
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/channel")).buildUpon()
                .appendPath(channelId)
                .appendPath(emailAddress)
                .appendPath(intToString(pageSize))
                .appendPath(intToString(pageNo))
                .build().toString());
    }

    /** 채널 피드 모두 삭제 */
    public static HttpTaskAsync deleteAllChannelFeeds(Context context, int requestId, String channelId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Sends only chnlId, as a POST field rather than a path segment.
        params.addParam("chnlId", channelId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/feed/channel/deleteall"), params, callback);
    }

    /** 채널 구독 해지 */
    public static HttpTaskAsync unsubscribeChannel(Context context, int requestId, String emailAddress, String channelId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDelete(context, requestId, unsubscribeUrl(emailAddress, channelId), params, callback);
    }

    public static String unsubscribeUrl(String emailAddress, String channelId) {
        // As in channelFeedUrl, channelId comes before the email in the path.
        return Uri.decode(Uri.parse(apiUrl("/rest/channel/unsubscribe")).buildUpon()
                .appendPath(channelId)
                .appendPath(emailAddress)
                .build().toString());
    }

    /** 채널 구독 */
    public static HttpTaskAsync subscribeChannel(Context context, int requestId, String channelId, String channelUserId, String flag, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Sends chnlId and chnlUserId. subscribeChannelById posts to the same endpoint with chnlId
        // alone.
        params.addParam("chnlId", channelId);
        params.addParam("chnlUserId", channelUserId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/channel/subscribe"), params, callback);
    }

    /** 채널 구독 - 채널 ID 만 전달 */
    public static HttpTaskAsync subscribeChannelById(Context context, int requestId, String channelId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("chnlId", channelId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/channel/subscribe"), params, callback);
    }

    // 채널 관련 [ END ]


    // [ 피드 ]

    /** 게시물 목록 */
    public static DataSyncTask fetchFeeds(int requestId
            , String emailAddress, boolean isBacK, int pageSize, int pageNo, ResponseListener callback) {
        // Passes a null feedId, which requestFeedList turns into the literal "0" segment.
        return requestFeedList(requestId, emailAddress, null, isBacK, pageSize, pageNo, callback);
    }

    private static DataSyncTask requestFeedList(int requestId, String emailAddress
            , String feedId, boolean isBack, int pageSize, int pageNo, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // A null or empty feedId falls through to "0", so the URL always has all five segments.
        if (!TextUtils.isEmpty(feedId)) {
            return HttpRequests.sendDataSync(requestId, feedUrl(emailAddress, feedId, isBack, pageSize, pageNo), params, callback);
        }

        return HttpRequests.sendDataSync(requestId, feedUrl(emailAddress, "0", isBack, pageSize, pageNo), params, callback);
    }

    public static String feedUrl(String emailAddress, String feedId, boolean isBack, int pageSize, int pageNo) {
        // The segment order is email, back flag ("1" or "0"), feedId, pageSize, pageNo. For
        // example, ("a@b", "0", false, 20, 1) gives ".../rest/feed/a@b/0/0/20/1".
        return Uri.decode(Uri.parse(apiUrl("/rest/feed")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(isBack ? "1" : "0")
                .appendPath(feedId)
                .appendPath(intToString(pageSize))
                .appendPath(intToString(pageNo))
                .build().toString());
    }

    /** 게시물 목록 - 기준 게시물 지정 */
    public static DataSyncTask fetchFeedsByGroup(int requestId
            , String emailAddress, String feedId, int pageSize, int pageNo, ResponseListener callback) {
        // The back flag is always false here. Only the reference feedId and paging vary.
        return requestFeedList(requestId, emailAddress, feedId, false, pageSize, pageNo, callback);
    }

    /** 그룹 수정 */
    public static HttpTaskAsync updateGroup(Context context, int requestId, String emailAddress, GroupEdit src, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", emailAddress);
        params.addParam("grpId", src.groupId);
        // grpName and skinColor are read from src. The GroupEdit constructor does not copy them
        // from the original, so they must be set before this call.
        params.addParam("grpName", src.name);
        params.addParam("skinColor", ServerApis.intToString(src.skinColor));
        // grpIntro is always a single space.
        params.addParam("grpIntro", " ");

        // hasImage is true only after GroupEdit.setImage. Starting GroupEdit.uploadImage alone
        // does not make this method send fileKey.
        if(src.hasImage()) {
            params.addParam("fileKey", src.uploadKey);
        }

        final String[] memberIds = src.getMemberIds();
        // Each id is added under the repeated key addMemberIds. A null or empty array adds none.
        if (memberIds != null && memberIds.length > 0) {
            for (String memberId: memberIds) {
                params.addParam("addMemberIds", memberId);
            }
        }

        return HttpRequests.sendPut(context, requestId, apiUrl("/rest/group"), params, callback);
    }

    /** 게시물 생성 */
    public static HttpTaskAsync postFeed(Context context, int requestId, String selfId, FeedPost post, boolean skipSame, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", selfId);
        params.addParam("feedContent", post.content);

        // groupIds and userIds come from the split done in the FeedPost constructor or
        // setRecipients. Each id is added under its own repeated key.
        for (String groupId : post.groupIds) {
            params.addParam("groupIds", groupId);
        }

        for (String userId : post.userIds) {
            params.addParam("userIds", userId);
        }

        // Each tag is sent as a separate hashtags field.
        if (!post.isHashtagsEmpty()) {
            for (String tag : post.getHashtags()) {
                params.addParam("hashtags", tag);
            }
        }

        if (post.hasUploads()) {
            // post.uploadKey is the same key that FeedPost.uploadAttachments sends as fileKey with
            // every upload. Sending it here is what ties the post to those files.
            params.addParam("fileKey", post.uploadKey);
        }

        if (post.hasSchedule()) {
            // startDate and endDate are the longs rendered in decimal. alldayYn is "1" or "0".
            // alarmOpt is always "0".
            params.addParam("startDate", longToString(post.startTime));
            params.addParam("endDate", longToString(post.endTime));
            params.addParam("alldayYn", intToString(post.allDay ? 1 : 0));
            params.addParam("repeatOpt", intToString(post.repeatType));
            params.addParam("alarmOpt", intToString(0));
            // retryYn "1" goes out only when skipSame is set and the post has a schedule. Without
            // a schedule, skipSame has no effect.
            if (skipSame) params.addParam("retryYn", intToString(1));
        }

        if (post.hasPlace()) {
            final FeedAttachPlace location = post.getPlace();
            // Locale.getCountry gives the default locale's region, such as "KR" for ko_KR. It is
            // "" for a locale with no region.
            final String country = Locale.getDefault().getCountry();

            params.addParam("countryCode", country);
            // Coordinates go through Double.toString, so 37.5 becomes "37.5".
            params.addParam("latitude", toDecimalString(location.latitude));
            params.addParam("longitude", toDecimalString(location.longitude));
            params.addParam("addr", location.address);
        }

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/feed"), params, callback);
    }

    /** 게시물 수정 */
    public static void updateFeed(Context context, int requestId, String userId, FeedDraft draft, UploadCallback callback) {
        // Returns void. The outcome reaches the caller only through callback, either from the
        // final PUT or from a failed upload.
        final QueryParams params = new QueryParams();

        params.addParam("userId", userId);
        params.addParam("feedId", draft.feedId);
        params.addParam("feedContent", draft.content);

        for (String groupId : draft.groupIds) {
            params.addParam("groupIds", groupId);
        }

        for (String each : draft.userIds) {
            params.addParam("userIds", each);
        }

        if (!draft.isHashtagsEmpty()) {
            for (String tag : draft.getHashtags()) {
                params.addParam("hashtags", tag);
            }
        }

        // Sends the same schedule fields as postFeed, but no retryYn.
        if (draft.hasSchedule()) {
            params.addParam("startDate", longToString(draft.startTime));
            params.addParam("endDate", longToString(draft.endTime));
            params.addParam("alldayYn", intToString(draft.allDay ? 1 : 0));
            params.addParam("repeatOpt", intToString(draft.repeatType));
            params.addParam("alarmOpt", intToString(0));
        }

        // The ids come from FeedDraft.addDeletedFileId and are sent one per delFileIds field.
        if (draft.hasDeletedFiles()) {
            for (String fileId : draft.getDeletedFileIds()) {
                params.addParam("delFileIds", fileId);
            }
        }

        if (draft.hasPlace()) {
            final FeedAttachPlace location = draft.getPlace();

            params.addParam("countryCode", Locale.getDefault().getCountry());
            params.addParam("latitude", toDecimalString(location.latitude));
            params.addParam("longitude", toDecimalString(location.longitude));
            params.addParam("addr", location.address);
        }

        if (draft.hasUploads()) {
            params.addParam("fileKey", draft.uploadKey);
            // The request id is copied because the callback methods take their own requestId
            // parameter, which shadows it and carries the attachment's seq instead.
            final int editRequestId = requestId;

            // uploadAttachments registers each attachment under its seq and uses that seq as the
            // upload's request id. That is why onSuccess can look the attachment up by requestId.
            draft.uploadAttachments(context, userId, new ProgressUploadCallback() {
                @Override
                public void onSuccess(int requestId, String url, ResponseBase baseResponse) {
                    // A finished upload's seq is dropped from the map. A seq that is not in the
                    // map removes nothing.
                    draft.removeAttachment(requestId);

                    // 모든 첨부 업로드가 끝나면 게시물 수정 요청
                    if (draft.isAttachmentMapEmpty()) {
                        // This PUT is built from the `params` captured when `updateFeed` was
                        // called, and it uses the request id the caller passed to `updateFeed`.
                        HttpRequests.sendPut(context, editRequestId, apiUrl("/rest/feed"), params, callback);
                    }
                }

                @Override
                public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
                    // A failed upload is reported with the upload's request id, which is the
                    // attachment's seq and not the edit's id. That attachment stays in the map, so
                    // its success never empties the map and the PUT is not sent.
                    if (callback != null) callback.onFailure(requestId, statusCode, errorResponse);
                }

                @Override
                public void onProgress(int requestId, String url, float value) {
                }

                @Override
                public void onStart(int requestId, String url) {
                }

                @Override
                public ResponseBase parseResponse(int requestId, String url, String responseText) {
                    return null;
                }
            });

        } else {
            // With no uploads, the PUT goes out at once under the caller's request id.
            HttpRequests.sendPut(context, requestId, apiUrl("/rest/feed"), params, callback);
        }
    }

    /** 게시물 공유 */
    public static HttpTaskAsync shareFeed(Context context, int requestId, FeedShareRequest request, UploadCallback callback) {
        // Without a share object nothing is sent and the method returns null, so callers must
        // handle null. One second later a failure with statusCode 200 and error code 40000 is
        // posted through UiThreadPoster. callback is called there without a null check.
        if (!request.hasShareObject()) {
            TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ErrorResponse response = new ErrorResponse();
                    response.code = 40000;
                    callback.onFailure(requestId, 200, response);
                }
            }, 1000L);
            return null;
        }

        final FeedShare share = request.getShareObject();
        final QueryParams params = new QueryParams();

        // Only the shared feed's id and the recipient ids are sent. The content copied into
        // FeedShareRequest does not go out with this request.
        params.addParam("shareFeedId", share.feedId);

        for (String groupId : request.getGroupIds()) {
            params.addParam("groupIds", groupId);
        }

        for (String userId : request.getUserIds()) {
            params.addParam("userIds", userId);
        }

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/feed/share"), params, callback);
    }

    /** 게시물 삭제 */
    public static HttpTaskAsync deleteFeed(Context context, int requestId, String emailAddress, String feedId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDelete(context, requestId, feedByIdUrl(emailAddress, feedId), params, callback);
    }

    /**
     * The path is feedId then email, the reverse of the order feedUrl uses.
     */
    public static String feedByIdUrl(String emailAddress, String feedId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed")).buildUpon()
                .appendPath(feedId)
                .appendPath(emailAddress)
                .build().toString());
    }

    /** 게시물 본문 */
    public static HttpTaskAsync fetchFeedDetail(Context context, int requestId, String emailAddress, String feedId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, feedPathUrl(emailAddress, feedId), params, callback);
    }

    /**
     * Builds the same path as feedByIdUrl. fetchFeedDetail GETs it, while deleteFeed DELETEs it.
     */
    public static String feedPathUrl(String emailAddress, String feedId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed")).buildUpon()
                .appendPath(feedId)
                .appendPath(emailAddress)
                .build().toString());
    }

    /** 게시물 공감 추가 */
    public static HttpTaskAsync likeFeed(Context context, int requestId, String emailAddress, String feedId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // POSTs with "10" as the joinType segment. deleteFeedSymp DELETEs the two-segment path
        // without a joinType.
        return HttpRequests.sendPost(context, requestId, feedSympUrl(emailAddress, feedId, "10"), params, callback);
    }

    public static String feedSympUrl(String emailAddress, String feedId, String joinType) {
        // The segment order is email, feedId, joinType, for example
        // ".../rest/feed/symp/<email>/<feedId>/10".
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/symp")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(feedId)
                .appendPath(joinType)
                .build().toString());
    }

    /** 게시물 공감 제거 */
    public static HttpTaskAsync deleteFeedSymp(Context context, int requestId, String emailAddress, String feedId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDelete(context, requestId, feedSympPathUrl(emailAddress, feedId), params, callback);
    }

    public static String feedSympPathUrl(String emailAddress, String feedId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/symp")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(feedId)
                .build().toString());
    }

    /** 게시물 댓글 조회 */
    public static HttpTaskAsync fetchFeedComments(Context context, int requestId, String feedId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The feedId is passed into commentByIdUrl, whose parameter is named commentId. It becomes
        // the only segment after /rest/feed/comment.
        return HttpRequests.sendGet(context, requestId, commentByIdUrl(feedId), params, callback);
    }

    public static String commentByIdUrl(String commentId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/comment")).buildUpon()
                .appendPath(commentId)
                .build().toString());
    }

    /** 게시물 댓글 등록 */
    public static HttpTaskAsync postComment(Context context, int requestId, String emailAddress, CommentDraft comment, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", emailAddress);
        params.addParam("feedId", comment.feedId);
        params.addParam("commentContent", comment.content);

        // fileKey is sent only when the draft has an image. This method does not start or wait for
        // that upload; CommentDraft.uploadImage does the upload under the same uploadKey, and the
        // caller decides the order.
        if (comment.hasImage()) params.addParam("fileKey", comment.uploadKey);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/feed/comment"), params, callback);
    }

    /** 게시물 댓글 수정 */
    public static void updateComment(Context context, int requestId, String userId, String remFileId, CommentEdit comment, UploadCallback callback) {
        if (Logger.enabled) Logger.info(TAG, "requestFeedCommentUpdate - hasAttachments="+comment.hasImage());

        final FeedComment origin = comment.original;
        final QueryParams params = new QueryParams();

        params.addParam("userId", userId);
        // feedCmntId comes from the original comment that CommentEdit keeps, not from the edit's
        // own copied commentId.
        params.addParam("feedCmntId", origin.commentId);

        // remFileId is sent only when non-empty.
        if (!TextUtils.isEmpty(remFileId)) {
            params.addParam("remFileId", remFileId);
        }

        params.addParam("commentContent", comment.content);

        // With an image, fileKey is added first and the PUT is sent from onSuccess under
        // editRequestId. There is only one image, so the first success triggers the edit.
        if (comment.hasImage()) {
            params.addParam("fileKey", comment.uploadKey);
            final int editRequestId = requestId;

            comment.uploadImage(context, userId, new ProgressUploadCallback() {
                @Override
                public void onStart(int requestId, String url) {
                    // onStart is forwarded with the upload's request id, which
                    // CommentEdit.uploadImage always sets to 0, not the edit's id.
                    if (callback != null) callback.onStart(requestId, url);
                }

                @Override
                public void onSuccess(int requestId, String url, ResponseBase baseResponse) {
                    HttpRequests.sendPut(context, editRequestId, apiUrl("/rest/feed/comment"), params, callback);
                }

                @Override
                public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
                    // On failure the PUT is never sent. The caller receives the upload's status
                    // and error instead.
                    if (callback != null) callback.onFailure(requestId, statusCode, errorResponse);
                }

                @Override
                public void onProgress(int requestId, String url, float value) {
                }

                @Override
                public ResponseBase parseResponse(int requestId, String url, String responseText) {
                    return null;
                }
            });

        } else {
            // Without an image, the PUT goes out at once under the caller's request id.
            HttpRequests.sendPut(context, requestId, apiUrl("/rest/feed/comment"), params, callback);
        }
    }

    /** 게시물 댓글 삭제 */
    public static HttpTaskAsync deleteComment(Context context, int requestId, String userId, String feedCmntId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDelete(context, requestId, commentUrl(userId, feedCmntId), params, callback);
    }

    /**
     * The path is commentId then userId, the reverse of the parameter order.
     */
    public static String commentUrl(String userId, String feedCmntId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/comment")).buildUpon()
                .appendPath(feedCmntId)
                .appendPath(userId)
                .build().toString());
    }

    /** 게시물 해시태그 - 게시물 목록 */
    public static DataSyncTask fetchHashtagFeeds(int requestId, String searchWord, int page, int pageSize, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // Unlike the other feed lists, the tag and the paging travel as query fields, not path
        // segments.
        params.addParam("hashtag", searchWord);
        params.addParam("page", intToString(page));
        params.addParam("pageSize", intToString(pageSize));

        return HttpRequests.sendDataSync(requestId, apiUrl("/rest/feed/hashtag"), params, callback);
    }



    // [ 일정 ]

    /** 내 게시물 목록 */
    public static DataSyncTask fetchMyFeeds(int requestId, String emailAddress, int pageSize, int pageNo, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDataSync(requestId, myFeedsUrl(emailAddress, pageSize, pageNo), params, callback);
    }

    public static String myFeedsUrl(String emailAddress, int pageSize, int pageNo) {
        // The segment order is email, pageSize, pageNo, for example
        // ".../rest/feed/my/<email>/20/1".
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/my")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(intToString(pageSize))
                .appendPath(intToString(pageNo))
                .build().toString());
    }

    /** 일정 본문 */
    public static DataSyncTask fetchSchedule(int requestId, String emailAddress, String scheduleId, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendDataSync(requestId, scheduleUrl(emailAddress, scheduleId), params, callback);
    }

    public static String scheduleUrl(String emailAddress, String scheduleId) {
        // The path is the email then the schedule id.
        return Uri.decode(Uri.parse(apiUrl("/rest/schedule/")).buildUpon()
                .appendPath(emailAddress)
                .appendPath(scheduleId)
                .build().toString());
    }


    // 게시물 [ END ]



    // [ 파일 업로드 ]

    public static MultipartUploader.UploadTask uploadFeedImage(Context context, int requestId, String requestTag, String fileKey, FeedAttachImage attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        // requestTag is sent as userId. The request id doubles as fileSeq, so the id the callback
        // later reports equals the attachment's sequence number sent to the server.
        params.addParam("userId", requestTag);
        params.addParam("fileKey", fileKey);
        params.addParam("fileSeq", ServerApis.intToString(requestId));
        params.addParam("contentType", "20");
        params.addParam("thumbType", "20");
        params.addParam("width", ServerApis.intToString(attachment.width));
        params.addParam("height", ServerApis.intToString(attachment.height));
        params.addParam("uploadFileName", attachment.fileName);
        // The local path is passed through QueryParams.toContentUri before being added as the file
        // field.
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadFeedFile(Context context, int requestId, String requestTag, String fileKey, FeedAttachFile attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        params.addParam("fileKey", fileKey);
        params.addParam("fileSeq", ServerApis.intToString(requestId));
        // File uploads send contentType and thumbType "10" and always report width and height as
        // 0.
        params.addParam("contentType", "10");
        params.addParam("thumbType", "10");
        params.addParam("width", ServerApis.intToString(0));
        params.addParam("height", ServerApis.intToString(0));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadFeedVideo(Context context, int requestId, String requestTag, String fileKey, FeedAttachVideo attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        params.addParam("fileKey", fileKey);
        params.addParam("fileSeq", ServerApis.intToString(requestId));
        // Video uploads send both the video as file and its thumbnail as thumbFile. contentType is
        // "30" with thumbType "20".
        params.addParam("contentType", "30");
        params.addParam("thumbType", "20");
        params.addParam("width", ServerApis.intToString(attachment.width));
        params.addParam("height", ServerApis.intToString(attachment.height));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));
        params.addParam("thumbFile", ServerApis.fileParamValue(attachment.thumbPath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadPlaceFile(Context context, int requestId, String requestTag, String fileKey, FeedAttachPlace attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        params.addParam("fileKey", fileKey);
        params.addParam("fileSeq", ServerApis.intToString(requestId));
        params.addParam("contentType", "50");
        params.addParam("thumbType", "10");
        // Dimensions come from the place attachment's imageWidth and imageHeight. contentType is
        // "50".
        params.addParam("width", ServerApis.intToString(attachment.imageWidth));
        params.addParam("height", ServerApis.intToString(attachment.imageHeight));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadChatImage(Context context, int requestId, String requestTag, ChatImage attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Chat uploads go to /rest/file/chat and send neither fileKey nor fileSeq.
        params.addParam("userId", requestTag);
        params.addParam("contentType", "20");
        params.addParam("thumbType", "20");
        params.addParam("width", ServerApis.intToString(attachment.imageWidth));
        params.addParam("height", ServerApis.intToString(attachment.imageHeight));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.imagePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file/chat"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadChatVideo(Context context, int requestId, String requestTag, ChatVideo attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        params.addParam("contentType", "30");
        params.addParam("thumbType", "20");
        params.addParam("width", ServerApis.intToString(attachment.videoWidth));
        params.addParam("height", ServerApis.intToString(attachment.videoHeight));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));
        params.addParam("thumbFile", ServerApis.fileParamValue(attachment.thumbPath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file/chat"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadChatFile(Context context, int requestId, String requestTag, ChatUpload attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        // This one goes to /rest/file with a fresh key from AppUtils.generateKey on each call and
        // a fixed fileSeq of "0".
        params.addParam("fileKey", AppUtils.generateKey());
        params.addParam("fileSeq", "0");
        // The ""+ concatenation renders whatever type contentType has as text.
        params.addParam("contentType", ""+attachment.contentType);	// Media Type
        // thumbType is "10" only when contentType equals the string "10". Any other value,
        // including null, gives "20".
        params.addParam("thumbType", "10".equals(attachment.contentType) ? "10" : "20");	// Thumbnail Size
        params.addParam("width", ServerApis.intToString(attachment.width));	// Image Width
        params.addParam("height", ServerApis.intToString(attachment.height));	// Image Height
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadChatThumb(Context context, int requestId, String requestTag, ChatFileMessage attachment, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Sends attachment.filePath with contentType and thumbType "10" and zero dimensions, to
        // the chat upload endpoint.
        params.addParam("userId", requestTag);
        params.addParam("contentType", "10");
        params.addParam("thumbType", "10");
        params.addParam("width", ServerApis.intToString(0));
        params.addParam("height", ServerApis.intToString(0));
        params.addParam("uploadFileName", attachment.fileName);
        params.addParam("file", ServerApis.fileParamValue(attachment.filePath));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file/chat"), params, callback);
    }

    public static HttpTaskAsync fetchCustomMenu(Context context, int requestId, UploadCallback callback) {
        QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/menu/custom-links"), params, callback);
    }

    // 파일 [ END ]


    // [ 그룹 ]

    /** 그룹 생성 */
    public static HttpTaskAsync createGroup(Context context, int requestId, String userId, GroupCreate request, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", userId);
        params.addParam("custId", request.custId);
        // custId and grpName are always sent. fileKey follows only for a profile image.
        params.addParam("grpName", request.name);

        // hasProfileImage becomes true only after uploadProfileImage has accepted an image, so
        // fileKey matches the key that upload used.
        if (request.hasProfileImage()) {
            params.addParam("fileKey", request.uploadKey);
        }

        // getMemberIds defaults to an empty array. A null array given to setMemberIds would fail
        // here, because it is iterated without a check.
        for (String memberId : request.getMemberIds()) {
            params.addParam("memberIds", memberId);
        }

        params.addParam("skinColor", intToString(request.skinColor));

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/group"), params, callback);
    }

    /** 그룹 본문 */
    public static HttpTaskAsync fetchGroupInfo(Context context, int requestId, String id, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, groupInfoUrl(id), params, callback);
    }

    public static String groupInfoUrl(String id) {
        return Uri.decode(Uri.parse(apiUrl("/rest/group/info")).buildUpon()
                .appendPath(id)
                .build().toString());
    }

    /** 그룹 리더 삭제 */
    public static HttpTaskAsync deleteGroupLeader(Context context, int requestId, String emailAddress, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The leader is removed with DELETE and set with PUT (setGroupLeader) on the same
        // groupLeaderUrl path.
        return HttpRequests.sendDelete(context, requestId, groupLeaderUrl(groupId, emailAddress), params, callback);
    }

    public static String groupLeaderUrl(String groupId, String userId) {
        // The path is groupId then userId, the reverse of the parameter order in deleteGroupLeader
        // and setGroupLeader.
        return Uri.decode(Uri.parse(apiUrl("/rest/group/leader")).buildUpon()
                .appendPath(groupId)
                .appendPath(userId)
                .build().toString());
    }

    /** 리더 그룹 목록 */
    public static HttpTaskAsync fetchLeaderGroups(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Passes "4" as the segment named groupId. leaderGroupUrl puts the DeviceInfo email before
        // it, giving ".../restasync/group/leader/<email>/4".
        return HttpRequests.sendGet(context, requestId, leaderGroupUrl(intToString(4)), params, callback);
    }


    public static String leaderGroupUrl(String groupId) {
        return Uri.decode(Uri.parse(apiUrl("/restasync/group/leader")).buildUpon()
                .appendPath(AppConfig.DeviceInfo.getEmail())
                .appendPath(groupId)
                .build().toString());
    }

    /** 그룹 리더 업데이트 */
    public static HttpTaskAsync setGroupLeader(Context context, int requestId, String emailAddress, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendPut(context, requestId, groupLeaderUrl(groupId, emailAddress), params, callback);
    }

    /** 그룹 멤버 초대 */
    public static HttpTaskAsync inviteEmails(Context context, int requestId, String groupId, ArrayList<String> emails, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("grpId", groupId);

        // emails must be non-null. Each address is added under a repeated emails key.
        for (String each: emails) {
            params.addParam("emails", each);
        }

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/join/invite"), params, callback);
    }

    /** 그룹 멤버 목록 */
    public static DataSyncTaskCompat fetchCachedGroupMembers(BackgroundTask.TaskExecutor executor, String custId, String groupId, String memberId, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // Runs through sendDataSyncCompat on the given executor, with no request id and no
        // Context.
        return HttpRequests.sendDataSyncCompat(executor, groupMemberCacheUrl(custId, groupId, memberId), params, callback);
    }

    public static String groupMemberCacheUrl(String custId, String groupId, String memberId) {
        return Uri.decode(Uri.parse(apiUrl("/restasync/cache/app/groupmember")).buildUpon()
                .appendPath(custId)
                .appendPath(groupId)
                .appendPath(memberId)
                .build().toString());
    }

    /** 그룹 멤버 목록 */
    public static DataSyncTask fetchGroupMemberSecurity(int requestId, String custId, String groupId, String memberId, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // Same three segments as fetchCachedGroupMembers, under the security path, sent through
        // sendDataSync with a request id.
        return HttpRequests.sendDataSync(requestId, groupMemberSecurityUrl(custId, groupId, memberId), params, callback);
    }

    public static String groupMemberSecurityUrl(String custId, String groupId, String memberId) {
        return Uri.decode(Uri.parse(apiUrl("/restasync/cache/app/groupmember/security")).buildUpon()
                .appendPath(custId)
                .appendPath(groupId)
                .appendPath(memberId)
                .build().toString());
    }


    /** 그룹 멤버 삭제 */
    public static HttpTaskAsync withdrawMember(Context context, int requestId
            , String memberId, String groupId, String str, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // All five member-status methods PUT to groupMemberUrl(groupId, memberId). They differ
        // only in mbrStatus: withdraw 1, hold 2, reject 3, block 4, approve 5. Only withdraw and
        // approve also send pushId.
        params.addParam("mbrStatus", intToString(1));
        params.addParam("pushId", str);

        return HttpRequests.sendPut(context, requestId, groupMemberUrl(groupId, memberId), params, callback);
    }

    public static String groupMemberUrl(String groupId, String memberId) {
        // The path is groupId then memberId, the reverse of the order the calling methods take
        // them in.
        return Uri.decode(Uri.parse(apiUrl("/rest/group/member")).buildUpon()
                .appendPath(groupId)
                .appendPath(memberId)
                .build().toString());
    }

    /** 그룹 그룹 멤버 승인 */
    public static HttpTaskAsync approveMemberPush(Context context, int requestId
            , String memberId, String groupId, String str, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("mbrStatus", intToString(5));
        params.addParam("pushId", str);

        return HttpRequests.sendPut(context, requestId, groupMemberUrl(groupId, memberId), params, callback);
    }

    /** 그룹 그룹 멤버 거부 */
    public static HttpTaskAsync rejectMember(Context context, int requestId
            , String memberId, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("mbrStatus", intToString(3));

        return HttpRequests.sendPut(context, requestId, groupMemberUrl(groupId, memberId), params, callback);
    }

    /** 그룹 그룹 멤버 차단 */
    public static HttpTaskAsync blockMember(Context context, int requestId
            , String memberId, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("mbrStatus", intToString(4));

        return HttpRequests.sendPut(context, requestId, groupMemberUrl(groupId, memberId), params, callback);
    }

    /** 그룹 그룹 멤버 숨김 */
    public static HttpTaskAsync holdMember(Context context, int requestId
            , String memberId, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("mbrStatus", intToString(2));

        return HttpRequests.sendPut(context, requestId, groupMemberUrl(groupId, memberId), params, callback);
    }

    /** 그룹 삭제 */
    public static HttpTaskAsync deleteGroup(Context context, int requestId, String groupId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Sends a DELETE to /rest/group/<groupId> with no body fields.
        return HttpRequests.sendDelete(context, requestId, groupUrl(groupId), params, callback);
    }

    public static String groupUrl(String groupId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/group")).buildUpon()
                .appendPath(groupId)
                .build().toString());
    }

    public static MultipartUploader.UploadTask uploadGroupImage(Context context
            , int requestId, String requestTag, String fileKey, FileImage image, ProgressUploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("userId", requestTag);
        params.addParam("fileKey", fileKey);
        // Group images always use fileSeq "0" and thumbType "30". GroupEdit and GroupCreate also
        // start them with request id 0.
        params.addParam("fileSeq", ServerApis.intToString(0));
        params.addParam("contentType", "20");
        params.addParam("thumbType", "30");
        params.addParam("width", ServerApis.intToString(image.width));
        params.addParam("height", ServerApis.intToString(image.height));
        params.addParam("uploadFileName", image.name);
        params.addParam("file", ServerApis.fileParamValue(image.path));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    public static MultipartUploader.UploadTask uploadGroupImageThumb40(Context context
        , int requestId, String requestTag, String fileKey, FileImage image, ProgressUploadCallback callback) {
            final QueryParams params = new QueryParams();

            params.addParam("userId", requestTag);
            params.addParam("fileKey", fileKey);
            params.addParam("fileSeq", ServerApis.intToString(0));
            params.addParam("contentType", "20");
            // Same fields as uploadGroupImage except thumbType "40".
            params.addParam("thumbType", "40");
            params.addParam("width", ServerApis.intToString(image.width));
            params.addParam("height", ServerApis.intToString(image.height));
            params.addParam("uploadFileName", image.name);
            params.addParam("file", ServerApis.fileParamValue(image.path));

        return MultipartUploader.upload(context, requestId, apiUrl("/rest/file"), params, callback);
    }

    // 그룹 [ End ]



    /** 앱 캐시 조회 */
    public static DataSyncTaskCompat fetchAppCache(BackgroundTask.TaskExecutor executor, String custId, String path, int exceptionType, ResponseListener callback) {
        final QueryParams params = new QueryParams();

        // The query string is glued onto path and passed as one segment. appendPath escapes the
        // "?", "&" and "=", and Uri.decode restores them. For example, path "x" with exceptionType
        // 2 ends in ".../rest/cache/app/<custId>/x?apsm=1&whitelisting=1&bgnet=2".
        return HttpRequests.sendDataSyncCompat(executor, cacheAppUrl(custId, path+"?apsm=1&whitelisting=1&bgnet="+exceptionType), params, callback);
    }

    public static String cacheAppUrl(String custId, String path) {
        return Uri.decode(Uri.parse(apiUrl("/rest/cache/app")).buildUpon()
                .appendPath(custId)
                .appendPath(path)
                .build().toString());
    }

    /** 투표 등록 */
    public static HttpTaskAsync createPoll(Context context, int requestId, String json, UploadCallback callback) {
        // The JSON text is posted as the body through postJson, unchanged.
        return HttpRequests.postJson(context, requestId, apiUrl("/rest/poll"), json, callback);
    }

    /** 투표 목록 */
    public static HttpTaskAsync fetchPollPage(Context context, int requestId, int finishYn, int page, int pageSize, UploadCallback callback) {
        QueryParams params = new QueryParams();

        // finishYn, page and pageSize are decimal query fields. fetchGroupPolls sends the same
        // fields plus grpId.
        params.addParam("finishYn", intToString(finishYn));
        params.addParam("page", intToString(page));
        params.addParam("pageSize", intToString(pageSize));

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/poll"), params, callback);
    }

    public static HttpTaskAsync fetchGroupPolls(Context context, int requestId, String groupId, int finishYn, int page, int pageSize, UploadCallback callback) {
        QueryParams params = new QueryParams();

        params.addParam("grpId", groupId);
        params.addParam("finishYn", intToString(finishYn));
        params.addParam("page", intToString(page));
        params.addParam("pageSize", intToString(pageSize));

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/poll"), params, callback);
    }

    /** 투표 조회 */
    public static HttpTaskAsync fetchPollItem(Context context, int requestId, String pollId, String userId, UploadCallback callback) {
        QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, pollItemUrl(pollId, userId), params, callback);
    }

    public static String pollItemUrl(String pollId, String myMail) {
        // The path is pollId then the user's mail.
        return Uri.decode(Uri.parse(apiUrl("/rest/poll")).buildUpon()
                .appendPath(pollId)
                .appendPath(myMail)
                .build().toString());
    }

    /** 투표 참여 */
    public static HttpTaskAsync fetchPollJoin(Context context, int requestId, String pollId, UploadCallback callback) {
        // The pollId argument becomes the request body of postJson, unchanged.
        return HttpRequests.postJson(context, requestId, apiUrl("/rest/poll/join"), pollId, callback);
    }

    public static HttpTaskAsync deletePollSymp(Context context, int requestId, String pollId, String myMail, UploadCallback callback) {
        QueryParams params = new QueryParams();

        // deletePollSymp passes "S" and fetchPollDone passes "D" as the usage type. Both send a
        // DELETE.
        return HttpRequests.sendDelete(context, requestId, pollUrl(pollId, myMail, "S"), params, callback);
    }

    public static HttpTaskAsync fetchPollDone(Context context, int requestId, String pollId, String myMail, UploadCallback callback) {
        QueryParams params = new QueryParams();

        return HttpRequests.sendDelete(context, requestId, pollUrl(pollId, myMail, "D"), params, callback);
    }

    public static String pollUrl(String pollId, String grpId, String pollUsageType) {
        // The second argument comes first in the path, then pollId, then the type. For example,
        // pollUrl("p1", "g1", "S") ends in ".../rest/poll/g1/p1/S".
        return Uri.decode(Uri.parse(apiUrl("/rest/poll")).buildUpon()
                .appendPath(grpId)
                .appendPath(pollId)
                .appendPath(pollUsageType)
                .build().toString());
    }

    /** 설문 참여 */
    public static HttpTaskAsync joinPoll(Context context, int requestId, String pollId, String joinYn, UploadCallback callback) {
        QueryParams params = new QueryParams();

        // A GET whose pollId and joinYn go out as query fields.
        params.addParam("pollId", pollId);
        params.addParam("joinYn", joinYn);

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/poll/joinUnJoin"), params, callback);
    }

    /** 즐겨찾기 조회 */
    public static DataSyncTask fetchBookmarks(int requestId, String userId, int pageSize, int pageNo, ResponseListener callback) {
        QueryParams params = new QueryParams();
        return HttpRequests.sendDataSync(requestId, bookmarkPageUrl(userId, pageSize, pageNo), params, callback);
    }

    public static String bookmarkPageUrl(String userId, int pageSize, int pageNo) {
        // The segment order is userId, pageSize, pageNo.
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/bookmark")).buildUpon()
                .appendPath(userId)
                .appendPath(intToString(pageSize))
                .appendPath(intToString(pageNo))
                .build().toString());
    }

    /** 즐겨찾기 저장/삭제 */
    public static HttpTaskAsync setFeedBookmark(Context context, int requestId, String myMail, String feedId, boolean isAdd, UploadCallback callback) {
        QueryParams params = new QueryParams();

        // Adding a bookmark is a POST and removing one is a DELETE, both on the same bookmarkUrl
        // path.
        if (isAdd) {
            return HttpRequests.sendPost(context, requestId, bookmarkUrl(myMail, feedId), params, callback);
        }

        return HttpRequests.sendDelete(context, requestId, bookmarkUrl(myMail, feedId), params, callback);
    }

    public static String bookmarkUrl(String userId, String feedId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/feed/bookmark")).buildUpon()
                .appendPath(userId)
                .appendPath(feedId)
                .build().toString());
    }




    public static HttpTaskAsync fetchOptions(Context context, int requestId, String str, UploadCallback callback) {
        // str is PUT as the JSON body. fetchGroupOptionList does the same against
        // /rest/option/group/<groupId>.
        return HttpRequests.putJson(context, requestId, apiUrl("/rest/option"), str, callback);
    }

    public static HttpTaskAsync fetchGroupOptionList(Context context, int requestId, String groupId, String str, UploadCallback callback) {
        return HttpRequests.putJson(context, requestId, groupOptionUrl(groupId), str, callback);
    }

    public static String groupOptionUrl(String groupId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/option/group")).buildUpon()
                .appendPath(groupId)
                .build().toString());
    }


    /** 메일 티켓 취득 */
    public static HttpTaskAsync fetchMailTicket(Context context, int requestId, String id, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // The id is sent as rcvMailSn on a GET.
        params.addParam("rcvMailSn", id);

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/ticket/mailTicket"), params, callback);
    }

    /** 티켓 취득 */
    public static HttpTaskAsync newTicket(Context context, int requestId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, apiUrl("/rest/ticket/newTicket"), params, callback);
    }

    /** 디바이스 토큰 등록 */
    public static HttpTaskAsync registerDeviceToken(Context context, int requestId
            , String emailAddress, String deviceToken, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        // Registers the token with a PUT to /rest/client, pairing it with the given email as
        // userId.
        params.addParam("userId", emailAddress);
        params.addParam("deviceToken", deviceToken);

        return HttpRequests.sendPut(context, requestId, apiUrl("/rest/client"), params, callback);
    }

    /** 채팅방 멤버 추가 */
    public static HttpTaskAsync addChatMembers(Context context, int requestId, String userId, String topic, String[] members, UploadCallback callback) {
        // members must be non-null, because its length is logged here and it is iterated below.
        if (Logger.enabled) Logger.debug(TAG, "requestChattMemberAdd - request Add ChattMembers, memembers="+members.length);

        final String chattRoomId = ChatRoom.roomIdFor(topic);
        // When the topic maps to no room id, the method logs, returns null and sends nothing, so
        // callback is never called.
        if (TextUtils.isEmpty(chattRoomId)) {
            Logger.warn(TAG, "requestChattRoom - roomId is NULL, topic=" + topic);
            return null;
        }

        final QueryParams params = new QueryParams();

        params.addParam("userId", userId);
        params.addParam("roomId", chattRoomId);

        for (String each : members) {
            params.addParam("members", each);
        }

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/chatt/room/member"), params, callback);
    }


    // [ 장소 ]

    /** 장소 상세 조회 */
    public static HttpTaskAsync fetchPlaceDetails(Context context, int requestId, String placeId, UploadCallback callback) {
        final Locale locale = Locale.getDefault();
        final QueryParams params = new QueryParams();

        params.addParam("placeid", placeId);
        params.addParam("language", locale.getLanguage());
        // The key comes from the map_google_api string resource. The language is the default
        // locale's language code, such as "ko".
        params.addParam("key", context.getString(R.string.map_google_api));

        // The base is getPlacesUrl from the app settings rather than apiUrl, followed by the
        // Places API details JSON path.
        return HttpRequests.sendGet(context, requestId, TTTalkApplication.AppSettingsProvider.getAppSettings().getPlacesUrl() + "/maps/api/place/details/json", params, callback);
    }

    /** 장소 자동완성 */
    public static HttpTaskAsync fetchPlaceAutocomplete(Context context, int requestId, String input, UploadCallback callback) {
        final Locale locale = Locale.getDefault();
        final QueryParams params = new QueryParams();

        params.addParam("input", input);
        params.addParam("language", locale.getLanguage());
        params.addParam("key", context.getString(R.string.map_google_api));

        // Same base, key and language as fetchPlaceDetails, with the typed text sent as input.
        return HttpRequests.sendGet(context, requestId, TTTalkApplication.AppSettingsProvider.getAppSettings().getPlacesUrl() + "/maps/api/place/autocomplete/json", params, callback);
    }



    // [채팅방]

    /** 채팅방 생성 */
    public static HttpTaskAsync createChatRoom(Context context, int requestId, int type, String userId, String[] ids, UploadCallback callback) {
        if (Logger.enabled) Logger.debug(TAG, "requestChattRoomMake - request Make ChattRoom, roomType="+type);

        final QueryParams params = new QueryParams();

        // roomType is sent in decimal. ids must be non-null and each id becomes a members field.
        params.addParam("roomType", intToString(type));
        params.addParam("userId", userId);

        for (String each : ids) {
            params.addParam("members", each);
        }

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/chatt/room"), params, callback);
    }

    /** 채팅방 본문 - Topic */
    public static HttpTaskAsync fetchChatRoom(Context context, int requestId, String emailAddress, String topic, UploadCallback callback) {
        if (Logger.enabled) Logger.debug(TAG, "requestChattRoom - request ChattRoom info");

        // The topic is converted to a room id. An empty result returns null with no request and no
        // callback.
        final String chattRoomId = ChatRoom.roomIdFor(topic);

        if (TextUtils.isEmpty(chattRoomId)) {
            Logger.warn(TAG, "requestChattRoom - roomId is NULL, topic=" + topic);
            return null;
        }

        final QueryParams params = new QueryParams();
        return HttpRequests.sendGet(context, requestId, chattRoomIdUrl(emailAddress, chattRoomId), params, callback);
    }

    /** 채팅방 멤버 삭제 */
    public static HttpTaskAsync removeChatRoomMember(Context context, int requestId
            , String userId, int roomType, String topic, UploadCallback callback) {
        if (Logger.enabled) Logger.debug(TAG, "requestChattRoomExit - request exit ChattRoom, roomType="+roomType);

        // 40, 50, 51 유형은 20 으로 보냄
        int type = 20;
        // Traced: roomType 40 or 51 is rewritten to 20 and copied to type. 50 skips the copy, so
        // type keeps its default 20. Any other value, such as 30, is sent unchanged.
        if (roomType == 40 || roomType == 51) {
            roomType = 20;
        }
        if (roomType != 50) {
            type = roomType;
        }

        final String chattRoomId = ChatRoom.roomIdFor(topic);
        // This check runs after the type mapping. An empty room id returns null with no request
        // sent.
        if (TextUtils.isEmpty(chattRoomId)) {
            Logger.warn(TAG, "requestChattRoomExit - roomId is NULL, topic=" + topic);
            return null;
        }

        final QueryParams params = new QueryParams();
        return HttpRequests.sendDelete(context, requestId, chattRoomMemberUrl(userId, chattRoomId, type), params, callback);
    }

    public static String chattRoomMemberUrl(String userId, String chattRoomId, int type) {
        // The segment order is userId, room id, type, for example
        // ".../rest/chatt/room/member/<user>/<room>/20".
        return Uri.decode(Uri.parse(apiUrl("/rest/chatt/room/member")).buildUpon()
                .appendPath(userId)
                .appendPath(chattRoomId)
                .appendPath(intToString(type))
                .build().toString());
    }

    /** 채팅방 여러 개 나가기 (DELETE) */
    public static HttpTaskAsync leaveChatRooms(Context context, int requestId, String[] roomIds, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        for (String topic : roomIds) {
            // Each topic is converted with ChatRoom.roomIdFor, and the result is added under a
            // repeated roomIds field.
            final String chattRoomId = ChatRoom.roomIdFor(topic);

            params.addParam("roomIds", chattRoomId);
        }

        final ArrayList<BasicHeader> list = new ArrayList<BasicHeader>();
        // The form content type is passed explicitly because this call goes through
        // sendWithHeaders with a custom header list.
        list.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

        return HttpRequests.sendWithHeaders(context, requestId, apiUrl("/rest/chatt/room/list"), params, list, callback);
    }

    /** 채팅방 상담종료 */
    public static HttpTaskAsync closeCounsel(Context context, int requestId
            , String subject, String message, String cselKind, String chattRoomId, String studentUserId, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        params.addParam("cselTitle", subject);
        params.addParam("cselContent", message);
        params.addParam("cselKind", cselKind);
        params.addParam("chattRoomId", chattRoomId);
        // cselUserId is the email in AppConfig.DeviceInfo, not a parameter.
        params.addParam("cselUserId", AppConfig.DeviceInfo.getEmail());
        params.addParam("studUserId", studentUserId);

        return HttpRequests.sendPost(context, requestId, apiUrl("/rest/chatt/room/closecounsel"), params, callback);
    }

    /** 채팅 기록 접근 */
    public static HttpTaskAsync saveChatList(Context context, int requestId
            , String topic, long saveDaty, int chatFlag, int pageSize, UploadCallback callback) {
        final QueryParams params = new QueryParams();

        return HttpRequests.sendGet(context, requestId, chattSaveUrl(topic, saveDaty, chatFlag, pageSize), params, callback);
    }

    public static String chattSaveUrl(String topic, long saveDaty, int chatFlag, int pageSize) {
        // Uses the topic itself as the first segment without converting it through
        // ChatRoom.roomIdFor. It is followed by saveDaty, chatFlag and pageSize in decimal.
        return Uri.decode(Uri.parse(apiUrl("/rest/chatt/room/savechatlist")).buildUpon()
                .appendPath(topic)
                .appendPath(longToString(saveDaty))
                .appendPath(intToString(chatFlag))
                .appendPath(intToString(pageSize))
                .build().toString());
    }

    public static String chattRoomIdUrl(String userId, String chattRoomId) {
        // The path is userId then the room id.
        return Uri.decode(Uri.parse(apiUrl("/rest/chatt/room")).buildUpon()
                .appendPath(userId)
                .appendPath(chattRoomId)
                .build().toString());
    }

    /** 채팅방 본문 - Id */
    public static HttpTaskAsync fetchChatRoomById(Context context, int requestId, String chattRoomId, UploadCallback callback) {
        final QueryParams params = new QueryParams();
        // Takes a room id directly, so there is no topic conversion and no null return.
        return HttpRequests.sendGet(context, requestId, chattRoomUrl(chattRoomId), params, callback);
    }

    public static String chattRoomUrl(String chattRoomId) {
        return Uri.decode(Uri.parse(apiUrl("/rest/chatt/room")).buildUpon()
                .appendPath(chattRoomId)
                .build().toString());
    }

    // 채팅방 [ End ]


    public static String apiUrl(String endpoint) {
        return AppConfig.DeviceInfo.getAppToken() + endpoint;
    }

    private static String fileParamValue(String uriString) {
        // Converts a local path with QueryParams.toContentUri for the multipart file fields.
        return QueryParams.toContentUri(uriString);
    }

    private static String intToString(int value) {
        return Integer.toString(value);
    }

    private static String longToString(long value) {
        return Long.toString(value);
    }

    private static String toDecimalString(double value) {
        // Double.toString switches to exponent form below 0.001. For example, 0.0005 becomes
        // "5.0E-4", while 37.5 stays "37.5".
        return Double.toString(value);
    }

    public static String getPhotoUrl(String endpoint) {
        // Delegates to resolveUrl, so relative photo paths get the server base and port.
        return resolveUrl(endpoint);
    }

    public static String resolveUrl(String endpoint) {
        // Only strings starting with "/" are rewritten. Null and absolute URLs are returned
        // unchanged.
        if (endpoint != null && endpoint.startsWith("/")) {
            final int port;

            // The https check is case-insensitive because of toLowerCase. An https base takes its
            // port from getFollowerCount(), and any other base from getUnreadCount().
            if (AppConfig.DeviceInfo.getAppToken().toLowerCase().startsWith("https")) {
                port = AppConfig.DeviceInfo.getFollowerCount();

            } else {
                port = AppConfig.DeviceInfo.getUnreadCount();
            }

            if (port == 80) {
                return AppConfig.DeviceInfo.getAppToken() + endpoint;
            }

            return AppConfig.DeviceInfo.getAppToken() + ":" + port + endpoint;
        }

        return endpoint;
    }

    /** Whether the url is on the server's own host, the one host that a ticket is handed to. */
    public static boolean isServerUrl(String url) {
        // The host comes from resolveUrl("/"), and Uri.getHost ignores any port. The match is
        // therefore by host name alone, case-insensitive, and false when either URL is null or has
        // no host.
        String host = Uri.parse(resolveUrl("/")).getHost();
        return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }



    /**
     * The model for a new post. It is built from the device user's identity, holds the recipient
     * ids split by type, and tracks in-flight attachment uploads by seq under a single uploadKey.
     */
    public static class FeedPost extends FeedItem {
        public final String uploadKey;
        protected ArrayList<String> userIds = new ArrayList<String>();
        protected ArrayList<String> groupIds = new ArrayList<String>();
        /**
         * Filled by uploadAttachments and keyed by attachment seq. Entries are removed through
         * removeAttachment as uploads finish.
         */
        protected ConcurrentHashMap<Integer, FeedAttachUpload> attachments = new ConcurrentHashMap<Integer, FeedAttachUpload>();

        public FeedPost(FeedItem src, String content) {
            // Everything is copied from src first, then the author is replaced by the DeviceInfo
            // user. The counters, like and share flags are reset, and both dates are set to now.
            copyFrom(src);

            final long lastTime = System.currentTimeMillis();
            uploadKey = AppUtils.generateKey();

            authorId = AppConfig.DeviceInfo.getEmail();
            authorName = AppConfig.DeviceInfo.getSignature();
            authorAvatar = AppConfig.DeviceInfo.getAvatarUrl();

            state = 1;
            this.content = content;
            feedType = 0;
            category = 0;
            liked = false;
            shared = false;
            likeCount = 0;
            commentCount = 0;
            createDate = lastTime;
            updateDate = lastTime;

            // Recipients of type 0 go to userIds and every other type goes to groupIds. These are
            // the lists postFeed sends.
            for (FeedRecipient each : recipients) {
                if (each.type == 0) {
                    userIds.add(each.id);
                } else {
                    groupIds.add(each.id);
                }
            }
        }

        /**
         * Sets the same defaults as the copying constructor. content and the recipient lists keep
         * their initial values.
         */
        public FeedPost() {
            final long lastTime = System.currentTimeMillis();
            uploadKey = AppUtils.generateKey();

            authorId = AppConfig.DeviceInfo.getEmail();
            authorName = AppConfig.DeviceInfo.getSignature();
            authorAvatar = AppConfig.DeviceInfo.getAvatarUrl();

            state = 1;
            feedType = 0;
            category = 0;
            liked = false;
            shared = false;
            likeCount = 0;
            commentCount = 0;
            createDate = lastTime;
            updateDate = lastTime;
        }

        public void uploadAttachments(Context context, String requestTag, ProgressUploadCallback callback) {
            // The map is cleared first. Each attachment is then put under its seq before its
            // upload starts, so a callback can find it by request id.
            attachments.clear();

            for (FeedAttachUpload each : getImages()) {
                attachments.put(each.seq, each);

                // An image entry whose getType() is 30 is cast to FeedAttachVideo and sent through
                // uploadFeedVideo. Anything else from getImages() is cast to FeedAttachImage.
                if (each.getType() == 30)
                    each.request = ServerApis.uploadFeedVideo(context, each.seq, requestTag, uploadKey, (FeedAttachVideo) each, callback);
                else
                    each.request = ServerApis.uploadFeedImage(context, each.seq, requestTag, uploadKey, (FeedAttachImage) each, callback);
            }

            for (FeedAttachUpload each : getFiles()) {
                attachments.put(each.seq, each);
                each.request = ServerApis.uploadFeedFile(context, each.seq, requestTag, uploadKey, (FeedAttachFile) each, callback);
            }

            // The place attachment is registered and uploaded like the others, under its own seq.
            if (hasPlace()) {
                final FeedAttachPlace place = getPlace();
                attachments.put(place.seq, place);
                place.request = ServerApis.uploadPlaceFile(context, place.seq, requestTag, uploadKey, place, callback);
            }
        }

        public void setRecipients(FeedRecipient[] recipients) {
            // Clears recipients and rebuilds it from the array, adding each id to userIds when its
            // type is 0 and to groupIds otherwise.
            this.recipients.clear();

            for (FeedRecipient entry : recipients) {
                if (entry.type == 0) userIds.add(entry.id);
                else groupIds.add(entry.id);

                this.recipients.add(entry);
            }
        }

        /**
         * True before any uploadAttachments call, and again once removeAttachment has taken out
         * every registered seq.
         */
        public boolean isAttachmentsEmpty() {
            return attachments.isEmpty();
        }

        public ArrayList<String> getUserIds() {
            return userIds;
        }

        public ArrayList<String> getGroupIds() {
            return groupIds;
        }

        public FeedAttachUpload getAttachment(int seq) {
            return attachments.get(seq);
        }

        /**
         * Returns the removed attachment, or null when seq was not registered.
         */
        public FeedAttachUpload removeAttachment(int seq) {
            return attachments.remove(seq);
        }
    }



    /**
     * The model for editing an existing post. It keeps the source item as original, copies its
     * identity and counters, tracks uploads and deleted file ids, and can write the edited state
     * back through ContentResolver.
     */
    public static class FeedDraft extends FeedItem {
        public final FeedItem original;
        public final String uploadKey;
        private ArrayList<String> userIds = new ArrayList<String>();
        private ArrayList<String> groupIds = new ArrayList<String>();
        /**
         * Filled by addDeletedFileId. It is read both by updateFeed, as delFileIds, and by
         * saveToCalendar, to skip original attachments.
         */
        private ArrayList<String> deletedFileIds = new ArrayList<String>();
        private ConcurrentHashMap<Integer, FeedAttachUpload> attachmentMap = new ConcurrentHashMap<Integer, FeedAttachUpload>();

        /**
         * Stays 0 when the source has no attachments. The constructor raises it to the highest seq
         * among the source's images, files and place. For example, image seqs 1 and 3, a file at 2
         * and a place at 5 give 5.
         */
        public int maxAttachmentIndex = 0;

        public FeedDraft(FeedItem src) {
            uploadKey = AppUtils.generateKey();
            original = src;

            authorId = AppConfig.DeviceInfo.getEmail();
            authorName = AppConfig.DeviceInfo.getSignature();
            authorAvatar = AppConfig.DeviceInfo.getAvatarUrl();

            // state starts at 0 here, where FeedPost uses 1. createDate is kept from src while
            // updateDate becomes now, and syncState is reset to 0.
            state = 0;
            rowId = src.rowId;
            feedId = src.feedId;
            feedType = src.feedType;
            category = src.category;
            liked = src.liked;
            shared = src.shared;
            likeCount = src.likeCount;
            commentCount = src.commentCount;
            createDate = src.createDate;
            updateDate = System.currentTimeMillis();
            syncState = 0;

            if (src.hasImages()) {
                for (FeedAttachImage each : src.getImages()) {
                    if (maxAttachmentIndex < each.seq) maxAttachmentIndex = each.seq;
                }
            }

            if (src.hasFiles()) {
                // original is the same object as src, so these are the source's files.
                for (FeedAttachFile each : original.getFiles()) {
                    if (maxAttachmentIndex < each.seq) maxAttachmentIndex = each.seq;
                }
            }

            if (src.hasPlace()) {
                final FeedAttachPlace location = src.getPlace();
                if (maxAttachmentIndex < location.seq) maxAttachmentIndex = location.seq;
            }
        }

        /**
         * Works like FeedPost.uploadAttachments: it clears attachmentMap, registers each
         * attachment by seq, then starts its upload with that seq as request id.
         */
        public void uploadAttachments(Context context, String requestTag, ProgressUploadCallback callback) {
            attachmentMap.clear();

            for (FeedAttachUpload each : getImages()) {
                attachmentMap.put(each.seq, each);

                if (each.getType() == 30) {
                    each.request = ServerApis.uploadFeedVideo(context, each.seq, requestTag, uploadKey, (FeedAttachVideo) each, callback);

                } else {
                    each.request = ServerApis.uploadFeedImage(context, each.seq, requestTag, uploadKey, (FeedAttachImage) each, callback);
                }
            }

            for (FeedAttachUpload each : getFiles()) {
                attachmentMap.put(each.seq, each);
                each.request = ServerApis.uploadFeedFile(context, each.seq, requestTag, uploadKey, (FeedAttachFile) each, callback);
            }

            if (hasPlace()) {
                final FeedAttachPlace place = getPlace();
                attachmentMap.put(place.seq, place);
                place.request = ServerApis.uploadPlaceFile(context, place.seq, requestTag, uploadKey, place, callback);
            }
        }

        public void setRecipients(FeedRecipient[] recipients) {
            this.recipients.clear();
            for (FeedRecipient entry : recipients) {
                if (entry.type == 0) userIds.add(entry.id);
                else groupIds.add(entry.id);

                this.recipients.add(entry);
            }
        }

        public boolean saveToCalendar(Context context) {
            // This throw sits outside the try below, so an unavailable calendar surfaces as an
            // UnsupportedOperationException instead of a false return.
            if (!isCalendarAvailable()) {
                throw new UnsupportedOperationException();
            }

            try {
                final ContentResolver resolver = context.getContentResolver();
                final ContentValues values = new ContentValues();

                // Copies the text, schedule and update time into columns. event_allday is stored
                // as the boolean itself.
                values.put("message", content);
                values.put("sumuptext", sumupText);
                values.put("event_start", startTime);
                values.put("event_end", endTime);
                values.put("event_start_date", startDate);
                values.put("event_end_date", endDate);
                values.put("event_repeat", repeatType);
                values.put("event_allday", allDay);
                values.put("update_date", updateDate);

                {
                    // 수신자
                    final JSONArray array = new JSONArray();

                    // Each recipient is written into its own JSONObject through toJson, and the
                    // array is stored as text in recipients.
                    for (FeedRecipient each : recipients) {
                        final JSONObject jsonData = new JSONObject();
                        each.toJson(jsonData);

                        array.put(jsonData);
                    }

                    values.put("recipients", array.toString());
                }

                {
                    // 삭제되지 않은 원본 첨부를 다시 추가
                    if (original.hasFiles()) {
                        final List<FeedAttachFile> files = original.getFiles();
                        for (int index = files.size() - 1; index >= 0; --index) {
                            final FeedAttachFile attachment = files.get(index);

                            // Original files, images and the place are added back unless their
                            // fileId is in deletedFileIds. The lists are walked from the last
                            // index down, and each record is added with index 0.
                            if (!deletedFileIds.contains(attachment.fileId)) {
                                addFileRecord(0, attachment);
                            }
                        }
                    }

                    if (original.hasImages()) {
                        final List<FeedAttachImage> images = original.getImages();
                        for (int index = images.size() - 1; index >= 0; --index) {
                            final FeedAttachImage attachment = images.get(index);

                            if (!deletedFileIds.contains(attachment.fileId)) {
                                addImageRecord(0, attachment);
                            }
                        }
                    }

                    if (original.hasPlace()) {
                        final FeedAttachPlace attachment = original.getPlace();

                        if (!deletedFileIds.contains(attachment.fileId)) {
                            addPlaceRecord(attachment);
                        }
                    }

                    // Serializes this draft's files, then images, then the place into one array
                    // stored as attachments text.
                    final JSONArray array = new JSONArray();

                    if (hasFiles()) {
                        for (FeedAttachFile each : getFiles()) {
                            final JSONObject jsonData = each.toJson();
                            array.put(jsonData);
                        }
                    }

                    if (hasImages()) {
                        for (FeedAttachImage each : getImages()) {
                            final JSONObject jsonData = each.toJson();
                            array.put(jsonData);
                        }
                    }

                    if (hasPlace()) {
                        final JSONObject jsonData = getPlace().toJson();
                        array.put(jsonData);
                    }

                    values.put("attachments", array.toString());
                }

                {
                    final String hashTags = getHashTagString();
                    // hash_tags is put only when the tag string is non-empty.
                    if (!TextUtils.isEmpty(hashTags)) values.put("hash_tags", hashTags);
                }

                // The row count returned by update is not checked. Reaching this point returns
                // true.
                resolver.update(getUri(), values, null, null);
                return true;

            } catch (Exception e) {
                // Any exception inside the try, including from JSON building or the update, is
                // logged and reported as false.
                Logger.error(TAG, "save - Exception=" + e.getMessage(), e);
                return false;
            }
        }

        public boolean isAttachmentMapEmpty() {
            return attachmentMap.isEmpty();
        }

        public void addDeletedFileId(String id) {
            deletedFileIds.add(id);
        }

        public boolean hasDeletedFiles() {
            return !deletedFileIds.isEmpty();
        }

        public ArrayList<String> getDeletedFileIds() {
            return deletedFileIds;
        }

        public boolean isAttachmentBlank(FeedAttachment data) {
            // True only for a non-null attachment whose fileId is null or empty. A null attachment
            // gives false.
            return data != null && (data.fileId == null || TextUtils.isEmpty(data.fileId));
        }

        public FeedAttachUpload removeAttachment(int seq) {
            return attachmentMap.remove(seq);
        }
    }

    /**
     * The edit model for an existing group. It copies the identity fields from the source, keeps
     * the source as original, and holds a pending image flag and member ids for updateGroup.
     */
    public static class GroupEdit extends GroupInfo {
        public final String uploadKey;
        public final GroupInfo original;
        private FileImage image = null;
        private String[] memberIds = new String[0];

        public GroupEdit(Context context, GroupInfo src) {
            // Only the row id, group id, type, join option, owner and registration date are
            // copied. context is not used by this constructor.
            uploadKey = AppUtils.generateKey();

            rowId = src.rowId;
            groupId = src.groupId;
            groupType = src.groupType;
            joinOption = src.joinOption;
            ownerId = src.ownerId;
            regDate = src.regDate;

            original = src;
        }

        public boolean uploadImage(Context context, String requestTag, FileImage image, ProgressUploadCallback callback) {
            if (image == null) {
                return false;
            }

            // Starts the upload with request id 0 under uploadKey. It does not store image, so
            // hasImage depends on setImage alone.
            ServerApis.uploadGroupImage(context, 0, requestTag, uploadKey, image, callback);

            return true;
        }

        public void setImage(FileImage image) {
            this.image = image;
        }

        public void setMemberIds(String[] ids) {
            memberIds = ids;
        }

        public boolean hasImage() {
            return image != null;
        }

        public String[] getMemberIds() {
            return memberIds;
        }
    }

    /**
     * The model for a new group. It fixes groupType 20 and joinOption 0 and carries custId, member
     * ids and an optional profile image for createGroup.
     */
    public static class GroupCreate extends GroupInfo {
        public final String uploadKey;
        public final String custId;

        private String[] memberIds = new String[0];
        private FileImage profileImage = null;

        public GroupCreate(Context context, String custId) {
            this.custId = custId;
            this.uploadKey = AppUtils.generateKey();

            groupType = 20;
            joinOption = 0;
        }

        public void setMemberIds(String[] ids) {
            memberIds = ids;
        }

        public String[] getMemberIds() {
            return memberIds;
        }

        public boolean hasProfileImage() {
            return profileImage != null;
        }

        public boolean uploadProfileImage(Context context, String requestTag, FileImage profileImage, ProgressUploadCallback callback) {
            // Refuses a null image or an empty custId and returns false without starting anything.
            if (profileImage == null || TextUtils.isEmpty(custId)) {
                return false;
            }

            // The image is stored before the upload starts, so hasProfileImage, and with it
            // createGroup's fileKey, is true once this returns true.
            this.profileImage = profileImage;
            ServerApis.uploadGroupImage(context, 0, requestTag, uploadKey, profileImage, callback);

            return true;
        }
    }

    /**
     * The model for sharing a post. feedType is 2, and the source's text, schedule, attachments
     * and hashtags are copied so the share carries the same content.
     */
    public static class FeedShareRequest extends FeedPost {
        public FeedShareRequest() {
            feedType = 2;	// Feed Share
        }

        public FeedShareRequest(FeedItem src) {
            this();

            // Sharing a feed that is itself a share (feedType 2) reuses that feed's share object.
            // Otherwise init is called with the source's id, category, author and creation date.
            if (src.feedType == 2) {
                if (src.hasShareObject()) {
                    // Feed Share를 공유하는 경우, 원본 Feed를 공유
                    shareObject = src.getShareObject();

                } else {
                    // When a share source lacks a share object, this constructor sets none. Only a
                    // warning is logged.
                    Logger.warn(TAG, "FeedSharePost - NAVER GET HERE, Doesn't have FeedShare !!!!");
                }

            } else {
                init(src.feedId, src.category, src.authorId, src.authorName, src.authorAvatar, src.createDate);
            }

            shared = true;
            category = src.category;
            subject = src.subject;
            content = src.content;
            sumupText = src.sumupText;
            startTime = src.startTime;
            endTime = src.endTime;
            startDate = src.startDate;
            endDate = src.endDate;
            repeatType = src.repeatType;
            allDay = src.allDay;

            // files and images are appended with addAll. place and the hashtags are replaced from
            // src.
            files.addAll(src.getFiles());
            images.addAll(src.getImages());
            place = src.getPlace();
            setHashtags(src.getHashtags().toArray(new String[src.getHashtags().size()]));
        }
    }

    /**
     * A new comment by the DeviceInfo user, with state 1 and createDate now. Its uploadKey is the
     * fileKey postComment sends.
     */
    public static class CommentDraft extends FeedComment {
        public final String uploadKey;

        public CommentDraft() {
            final long lastTime = System.currentTimeMillis();
            uploadKey = AppUtils.generateKey();

            authorId = AppConfig.DeviceInfo.getEmail();
            authorName = AppConfig.DeviceInfo.getSignature();
            authorAvatar = AppConfig.DeviceInfo.getAvatarUrl();

            state = 1;
            createDate = lastTime;
        }

        public CommentDraft(FeedComment src) {
            // Copies src, then replaces the author with the DeviceInfo user and resets state and
            // createDate.
            copyFrom(src);

            final long lastTime = System.currentTimeMillis();
            uploadKey = AppUtils.generateKey();

            authorId = AppConfig.DeviceInfo.getEmail();
            authorName = AppConfig.DeviceInfo.getSignature();
            authorAvatar = AppConfig.DeviceInfo.getAvatarUrl();

            state = 1;
            createDate = lastTime;
        }

        public void uploadImage(Context context, String requestTag, ProgressUploadCallback callback) {
            final FeedAttachImage image = getImage();

            if (image != null) {
                // The upload always uses request id 0. seq is set to 0 and the task is stored on
                // the image after the upload has been started.
                final MultipartUploader.UploadTask task = ServerApis.uploadFeedImage(context, 0, requestTag, uploadKey, image, callback);
                image.seq = 0;
                image.request = task;
            }
        }
    }

    /**
     * The edit model for an existing comment. It keeps the source as original, copies its
     * identity, author, state and createDate, and sets updateDate to now.
     */
    public static class CommentEdit extends FeedComment {
        public final String uploadKey;
        public final FeedComment original;

        public CommentEdit(FeedComment src) {
            original = src;

            final long lastTime = System.currentTimeMillis();
            uploadKey = AppUtils.generateKey();

            rowId = src.rowId;
            feedId = src.feedId;
            commentId = src.commentId;
            authorId = src.authorId;

            authorName = src.authorName;
            authorAvatar = src.authorAvatar;

            state = src.state;
            createDate = src.createDate;
            updateDate = lastTime;
        }

        public void uploadImage(Context context, String requestTag, ProgressUploadCallback callback) {
            final FeedAttachImage image = getImage();

            if (image != null) {
                // Like CommentDraft.uploadImage, this uses request id 0 under this edit's own
                // uploadKey, which updateComment sends as fileKey.
                final MultipartUploader.UploadTask task = ServerApis.uploadFeedImage(context, 0, requestTag, uploadKey, image, callback);
                image.seq = 0;
                image.request = task;
            }
        }
    }
}
