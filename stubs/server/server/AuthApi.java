/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): sign-in, forced sign-in, site-terms
 * agreement and sign-out (app.http.ServerApis loginAes, loginAesForce, agreeSiteTerms, fetchAuth).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthApi {

    private AuthApi() {
    }

    static void register(TTTalkServer s) {
        s.route("POST", "/rest/auth/aes", TTTalkServer.OPEN, AuthApi::login);
        s.route("DELETE", "/rest/auth/{email}", 0, AuthApi::logout);
        // The client posts this to https://auth.example; pointed here, the same path answers.
        s.route("POST", "/common/auth/registerSiteAgree.api", TTTalkServer.OPEN, AuthApi::agreeSiteTerms);
    }

    /**
     * Form loginAccnt, passwd (LoginCodec), devicePlatform, deviceModel, per_require, [forceYn=1];
     * headers Device-Id, App-Ver. 40106 (with the customer's appUpdateUrl as link) when App-Ver is
     * below the customer's minAppVer; 40101 for a wrong account or password; 40102 when the user is
     * signed in on another device and forceYn is not 1. Otherwise a new session (ending the earlier
     * ones) in the ResponseLoginUser shape.
     */
    static Object login(Request r) throws Exception {
        Store store = r.store;
        String appVer = r.header("App-Ver");
        if (appVer != null && appVer.matches("\\d+") && Integer.parseInt(appVer) < store.customer.optInt("minAppVer")) {
            TTTalkServer.ApiError update = new TTTalkServer.ApiError(400, 40106, "update required");
            update.link = store.customer.optString("appUpdateUrl");
            throw update;
        }
        String account = LoginCodec.decode(r.param("loginAccnt"));
        String password = LoginCodec.decode(r.param("passwd"));
        JSONObject user = account == null ? null : store.userByLogin(account);
        if (user == null || !user.optString("password").equals(password)) {
            throw new TTTalkServer.ApiError(401, 40101, "invalid id or password");
        }
        String userId = user.getString("userId");
        String deviceId = r.header("Device-Id") != null ? r.header("Device-Id") : "";
        if (!"1".equals(r.param("forceYn")) && store.sessionElsewhere(userId, deviceId) != null) {
            throw new TTTalkServer.ApiError(401, 40102, "the account is registered on another device");
        }
        Store.Session session = store.openSession(user, deviceId);
        user.put("appInstallYn", 1);
        if ("1".equals(r.param("per_require"))) store.agree(userId, "terms");

        JSONArray groupOptions = new JSONArray();
        for (JSONObject group : store.groupsOf(userId)) {
            JSONObject m = store.membership(group, userId);
            groupOptions.put(obj("grpId", group.getString("grpId"),
                    "pushAlarmYn", m.optInt("pushAlarmYn", 1), "feedAlarmYn", m.optInt("feedAlarmYn", 1),
                    "cmntAlarmYn", m.optInt("cmntAlarmYn", 1), "chatAlarmYn", m.optInt("chatAlarmYn", 1)));
        }
        JSONObject userOption = user.optJSONObject("userOption");
        return obj("loginAccnt", user.optString("loginAccnt"),
                "userId", userId,
                "userNameReal", user.optString("userNameReal"),
                "userName", user.optString("userName"),
                "thumbUrl", user.optString("thumbUrl"),
                "custId", session.custId,
                "userNo", user.optString("userNo"),
                "serverTime", System.currentTimeMillis(),
                "client", obj("clientId", session.clientId, "accessKey", session.accessKey),
                "option", obj("userOption", userOption != null ? userOption : new JSONObject(),
                        "groupOptions", groupOptions),
                "custOpts", store.customer.optJSONArray("custOpts") != null
                        ? WebApi.resolve(r, store.customer.getJSONArray("custOpts")) : new JSONArray());
    }

    /** DELETE /rest/auth/{own email}: ends the session; UserIdResponse wants the user id back. */
    static Object logout(Request r) {
        String userId = r.self("email");
        r.store.endSession(r.session);
        return obj("userId", userId);
    }

    /** Form userId, infoSys: records the user's agreement; ResponseLogin {rtnCode, msg}. */
    static Object agreeSiteTerms(Request r) throws Exception {
        String userId = r.param("userId");
        JSONObject user = userId == null ? null : r.store.userByLogin(userId);
        if (user == null) return obj("rtnCode", "fail", "msg", "unknown user: " + userId);
        r.store.agree(user.getString("userId"), r.param("infoSys", "CM"));
        return obj("rtnCode", "success", "msg", "");
    }
}
