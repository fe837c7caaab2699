/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the settings area (app.http.ServerApis
 * fetchOptions, fetchGroupOptionList, changePassword, registerDeviceToken). Not the real server.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * User options are kept in the user's "userOption" object and group options in the user's member
 * entry of the group, where login reads them back (AuthApi.login).
 */
public final class SettingsApi {

    /** Letters, digits and one of !@#$%^&*+=-, 9 to 30 characters: the rule the client also checks. */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[a-zA-Z])(?=.*[!@#$%^&*+=-])(?=.*[0-9]).{9,30}");

    private SettingsApi() {
    }

    static void register(TTTalkServer s) {
        s.route("PUT", "/rest/option", 0, SettingsApi::userOptions);
        s.route("PUT", "/rest/option/group/{groupId}", 0, SettingsApi::groupOptions);
        s.route("PUT", "/rest/user/password", 0, SettingsApi::changePassword);
        s.route("PUT", "/rest/client", 0, SettingsApi::registerDeviceToken);
    }

    /** A copy of what the server holds for the user (password, options, token), for a look from outside. */
    public static JSONObject userRecord(TTTalkServer server, String userId) throws Exception {
        synchronized (server.store) {
            JSONObject user = server.store.user(userId);
            return user == null ? null : new JSONObject(user.toString());
        }
    }

    /** Puts back a record taken with userRecord, so what one run changed does not leak into the next. */
    public static void restoreUser(TTTalkServer server, JSONObject record) throws Exception {
        synchronized (server.store) {
            JSONObject user = server.store.user(record.getString("userId"));
            java.util.List<String> names = new java.util.ArrayList<>();
            for (Iterator<String> keys = user.keys(); keys.hasNext(); ) names.add(keys.next());
            for (String name : names) user.remove(name);
            for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, record.get(key));
            }
        }
    }

    /** JSON {"userOption":{changed keys}}: the keys sent are merged into the user's options. */
    static Object userOptions(Request r) throws Exception {
        JSONObject changed = r.json().optJSONObject("userOption");
        if (changed == null) throw new TTTalkServer.ApiError(400, 40000, "userOption is missing");
        JSONObject user = r.user();
        JSONObject options = user.optJSONObject("userOption");
        if (options == null) {
            options = new JSONObject();
            user.put("userOption", options);
        }
        merge(changed, options);
        return obj("status", "200");
    }

    /** JSON {pushAlarmYn, feedAlarmYn, cmntAlarmYn, chatAlarmYn, alarmSound}: kept on the caller's member entry. */
    static Object groupOptions(Request r) throws Exception {
        JSONObject group = r.store.groups.get(r.var("groupId"));
        JSONObject member = group == null ? null : r.store.membership(group, r.session.userId);
        if (member == null) throw new TTTalkServer.ApiError(400, 40034, "not a member of group " + r.var("groupId"));
        merge(r.json(), member);
        return obj("status", "200");
    }

    /**
     * Form oPasswd, nPasswd, cPasswd. 40109 for a wrong current password, 40045 when new and
     * confirmation differ, 40046 for a new one that breaks the password rule, 40110 when it would
     * not change (the same as the current one).
     */
    static Object changePassword(Request r) throws Exception {
        JSONObject user = r.user();
        String oldPassword = r.param("oPasswd", "");
        String newPassword = r.param("nPasswd", "");
        if (!oldPassword.equals(user.optString("password"))) {
            throw new TTTalkServer.ApiError(400, 40109, "the current password is wrong");
        }
        if (!newPassword.equals(r.param("cPasswd"))) {
            throw new TTTalkServer.ApiError(400, 40045, "the new password and its confirmation differ");
        }
        if (!PASSWORD.matcher(newPassword).matches()) {
            throw new TTTalkServer.ApiError(400, 40046, "the new password breaks the password rule");
        }
        if (newPassword.equals(oldPassword)) {
            throw new TTTalkServer.ApiError(400, 40110, "the new password is the current one");
        }
        user.put("password", newPassword);
        return obj("status", "200");
    }

    /** Form userId (the caller), deviceToken: the push token of the session's device. */
    static Object registerDeviceToken(Request r) throws Exception {
        if (!r.session.userId.equals(r.param("userId"))) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in user: " + r.param("userId"));
        }
        String token = r.param("deviceToken", "");
        if (token.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "deviceToken is missing");
        r.user().put("deviceToken", token);
        return obj("status", "200");
    }

    /** Copies the sent keys; the client sends numbers as strings, which are kept as numbers. */
    private static void merge(JSONObject from, JSONObject into) throws Exception {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key);
            if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
                value = Long.parseLong((String) value);
            }
            into.put(key, value);
        }
    }
}
