/*
 * Turns a server error code into a user-facing message taken from Android string resources. It can
 * be built directly from a code, or filled by parse from JSON holding code, message and link.
 * Listed codes always map to a fixed resource string and ignore the server's text. Unlisted codes
 * use the server message if it is non-empty, or else a generic runtime-error text prefixed with
 * the code. Resources come from the application context, so that context must be set before either
 * path runs.
 */
package app.response;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

import org.json.JSONObject;

import debug.Logger;

public class ErrorResponse extends ResponseBase {
    /**
     * Stays -1 for the no-arg constructor, and parse also falls back to -1 when the reply has no
     * "code".
     */
    public int code = -1;
    public String message;
    public String link;

    public ErrorResponse () {
    }

    public ErrorResponse (int code) {
        this.code = code;
        // No server text exists on this path, so an unlisted code always ends up with the
        // formatted generic message.
        this.message = defaultMessage(code);
    }

    private String formatError (int code, String msg) {
        // Example: code 50000 with text T gives "[50000]", a newline, then T.
        return String.format("[%d]\n%s", code, msg);
    }
    /**
     * Several codes share one resource: 1001 and 40000, 1002 and 1003, and 40033 and 40038. The
     * msg argument is only consulted in the default branch.
     */
    private String resolveMessage(int code, String msg){
        Resources res = TTTalkApplication.appContext.getResources();

        switch (code) {
            case 1001:
            case 40000:
                return res.getString(R.string.error_network_bad_request);
            case 1002:
            case 1003:
                return res.getString(R.string.error_network_not_available);
            case 40003:
                // 등록된 장치가 한도를 초과했습니다.
                return res.getString(R.string.error_network_device_limited_count);
            case 40006:
                // 설치되어 있지 않은 사용자는 조회 할 수 없습니다.
                return res.getString(R.string.error_network_chatt_not_install_mthink);
            case 40024:
                return res.getString(R.string.error_app_ver_format_app);
            case 40025:
                // 해당 피드가 삭제 되었습니다.
                return res.getString(R.string.error_network_feed_deleted);
            case 40047:
                // 해당 공지사항지아 삭제 되었습니다.
                return res.getString(R.string.error_notice_deleted_error);
            case 40026:
                // 해당 설문이 삭제 되었습니다.
                return res.getString(R.string.error_poll_deleted_error);
            case 40027:
                // 해당 설문이 종료 되었습니다.
                return res.getString(R.string.error_poll_finished_error);
            case 40028:
                // 이미 투표한 설문입니다.
                return res.getString(R.string.error_poll_vote_already_error);
            case 40030:
                // 설문에 투표중인 사용자가 있어서 삭제 할 수 없습니다.
                return res.getString(R.string.error_poll_delete_not_allowed_error);
            case 40031:
                // 투표중인 사용자가 있어서 설문을 종료 할 수 없습니다. 투표가 종료되면 다시 요청주세요.
                return res.getString(R.string.error_poll_stop_not_allowed_error);
            case 40032:
                return res.getString(R.string.error_poll_vote_not_allowed_error);
            case 40033:
            case 40038:
                // 닫힌 그룹입니다.
                return res.getString(R.string.error_network_group_closed);
            case 40101:
                // 아이디 또는 비밀번호가 일치하지 않습니다.
                return res.getString(R.string.error_network_invalid_id_or_password);
            case 40102:
                // 다른 디바이스에서 등록된 E메일 입니다.
                return res.getString(R.string.error_network_device_already_registed);
            case 40106:
                // 업데이드가 필요합니다.
                return res.getString(R.string.error_app_ver_update_notice);
            case 40048:
                return res.getString(R.string.error_network_request_aleady_response);
            case 40034:
                return res.getString(R.string.error_network_user_leaved);
            case 40045:
                return res.getString(R.string.error_password_confirm);
            case 40046:
                return res.getString(R.string.error_password_formate);
            case 40109:
                return res.getString(R.string.error_password_oldpassword);
            case 40110:
                return res.getString(R.string.error_password_fail);
            case 40050:
                return res.getString(R.string.error_join_workgroup);
            case 40061:
                return res.getString(R.string.error_delete_all_fail);
            case 50000:
                // Among the listed codes, 50000 is the only one whose message carries the
                // bracketed code prefix.
                return formatError(code, res.getString(R.string.error_network_server_runtime));
            case 50003:
                return res.getString(R.string.error_app_ver_format_server);
            case 20400:
                return res.getString(R.string.error_empty_data);
            default:
                // Example: an unlisted code 40999 with message "x" returns "x"; with a null or
                // empty message it returns "[40999]" plus the generic runtime text.
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                } else {
                    return formatError(code, res.getString(R.string.error_network_server_runtime));
                }
        }
    }
    private String defaultMessage (int code) {
        return resolveMessage(code, null);
    }
    @Override
    public ErrorResponse parse (String data) {
        try {
            JSONObject json = new JSONObject(data);

            code = json.optInt("code", -1);
            // The null fallback means a reply without "message" goes to the generic formatted text
            // for unlisted codes, including the default -1.
            message = resolveMessage(code, json.optString("message", null));

            // optString without a fallback leaves link as an empty string when the key is absent.
            link = json.optString("link");
        } catch (Exception e) {
            // On invalid JSON, code and message keep their earlier values, which for the no-arg
            // constructor are -1 and null.
            markFailed(e);
            Logger.error("ResponseError", "parse - Exception=" + e.getMessage(), e);
        }

        return this;
    }

}
