/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the web side. The custom menu link
 * (app.http.ServerApis fetchCustomMenu) and the plain HTML pages the app's web views open: the
 * QR entry registration page (side menu / notice list → TTTalkWebview), the dashboard
 * (DashBoardFragment, the URL of custOpts 980), the ticket sign-in page that menu links and bridge
 * calls open, and a public guide page. Addresses in the seed data name this server as "{origin}".
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

final class WebApi {

    private WebApi() {
    }

    static void register(TTTalkServer s) {
        // Pages are loaded by the WebView (or a browser), which sends none of the API headers.
        int open = TTTalkServer.OPEN;
        for (String method : new String[]{"GET", "POST"}) {
            s.route(method, "/web/conn/qr", open, WebApi::qrPage);
            s.route(method, "/web/sso", open, WebApi::ssoPage);
            s.route(method, "/web/guide", open, WebApi::guidePage);
        }
        s.route("GET", "/web/conn/qr/entry", open, WebApi::qrEntry);
        s.route("GET", "/web/dashboard", open, WebApi::dashboard);
    }

    /** A copy of seed data with "{origin}" turned into the address the client reached this server by. */
    static JSONObject resolve(Request r, JSONObject json) throws Exception {
        return new JSONObject(json.toString().replace("{origin}", r.origin()));
    }

    static JSONArray resolve(Request r, JSONArray json) throws Exception {
        return new JSONArray(json.toString().replace("{origin}", r.origin()));
    }

    /**
     * Whom a page is for: a ticket of /rest/ticket/newTicket (query "ticket"), else the session's
     * access key that TTTalkWebview posts ("acckey"), else the dashboard's header auth_token,
     * base64 of "<userNo> <login id>". 401 when none names a user.
     */
    static JSONObject webUser(Request r) {
        String userId = null;
        String ticket = r.param("ticket");
        if (ticket != null) {
            userId = r.store.tickets.get(ticket);
        } else if (r.param("acckey") != null) {
            Store.Session session = r.store.sessions.get(r.param("acckey"));
            if (session != null) userId = session.userId;
        } else if (r.header("auth_token") != null) {
            String token = new String(java.util.Base64.getMimeDecoder().decode(r.header("auth_token")), StandardCharsets.UTF_8);
            for (JSONObject u : r.store.users.values()) {
                if (token.equals(u.optString("userNo") + " " + u.optString("loginAccnt"))) userId = u.optString("userId");
            }
        }
        JSONObject user = r.store.user(userId);
        if (user == null) throw new TTTalkServer.ApiError(401, 40104, "not signed in");
        return user;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static TTTalkServer.Reply html(String title, String head, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>" + head + "</head><body><h1>" + esc(title) + "</h1>" + body
                + "</body></html>";
        return new TTTalkServer.Reply("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String who(JSONObject user) {
        return "<p id=\"user\">" + esc(user.optString("userName")) + " (" + esc(user.optString("deptName")) + ")</p>";
    }

    /** The ticket a QR page is opened with: it names the user and comes back with each scan. */
    static String qrTicket(Request r) {
        String ticket = r.param("ticket");
        if (ticket == null || r.store.tickets.get(ticket) == null) {
            throw new TTTalkServer.ApiError(401, 40104, "no valid ticket");
        }
        return ticket;
    }

    /**
     * GET|POST /web/conn/qr?ticket=: the entry registration page. Its link qrhandler://qrreader makes
     * TTTalkWebview scan; the app hands the scanned text back to callNativeDataReturn, which
     * registers it as an entry.
     */
    static Object qrPage(Request r) throws Exception {
        String ticket = qrTicket(r);
        JSONObject user = webUser(r);
        StringBuilder body = new StringBuilder(who(user))
                .append("<p><a id=\"scan\" href=\"qrhandler://qrreader\">Scan the entrance QR code</a></p><ul id=\"entries\">");
        JSONArray entries = user.optJSONArray("checkIns");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            body.append("<li>").append(esc(e.optString("place"))).append(" ").append(time(e.optLong("time"))).append("</li>");
        }
        body.append("</ul>");
        String script = "<script>function callNativeDataReturn(code){location.href='/web/conn/qr/entry?ticket="
                + ticket + "&code='+code;}</script>";
        return html("Electronic entry registration", script, body.toString());
    }

    /** GET /web/conn/qr/entry?ticket=&code=: registers the scanned entrance code for the ticket's user. */
    static Object qrEntry(Request r) throws Exception {
        String ticket = qrTicket(r);
        JSONObject user = webUser(r);
        String code = r.param("code", "");
        if (code.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no code scanned");
        long now = System.currentTimeMillis();
        JSONArray entries = user.optJSONArray("checkIns");
        if (entries == null) user.put("checkIns", entries = new JSONArray());
        entries.put(obj("place", code, "time", now));
        return html("Entry registered", "", who(user) + "<p id=\"entry\">" + esc(code) + " " + time(now)
                + "</p><p><a href=\"/web/conn/qr?ticket=" + ticket + "\">Back</a></p>");
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    /** GET|POST /web/sso: the portal signed in by ticket or access key; shows the user's groups. */
    static Object ssoPage(Request r) throws Exception {
        JSONObject user = webUser(r);
        StringBuilder body = new StringBuilder(who(user)).append("<ul id=\"groups\">");
        for (JSONObject g : r.store.groupsOf(user.getString("userId"))) {
            body.append("<li>").append(esc(g.optString("grpName"))).append("</li>");
        }
        return html(r.store.customer.optString("custName") + " portal", "", body.append("</ul>").toString());
    }

    /** GET|POST /web/guide: the customer's public guide page (its channels); needs no sign-in. */
    static Object guidePage(Request r) throws Exception {
        StringBuilder body = new StringBuilder("<ul id=\"channels\">");
        for (JSONObject c : r.store.channels.values()) {
            body.append("<li>").append(esc(c.optString("chnlName"))).append(": ")
                    .append(esc(c.optString("chnlDesc"))).append("</li>");
        }
        return html(r.store.customer.optString("custName") + " guide", "", body.append("</ul>").toString());
    }

    /**
     * GET /web/dashboard (header auth_token): the user's dashboard. Its buttons call the app's
     * toNative bridge; uploads come back to onUploaded and a picked place to onPlace (JSON text);
     * the user's uploaded files are listed for download.
     */
    static Object dashboard(Request r) throws Exception {
        JSONObject user = webUser(r);
        String me = user.getString("userId");
        String origin = r.origin();
        StringBuilder body = new StringBuilder(who(user))
                .append("<p>Unread notices: ").append(SyncApi.unreadNotices(r.store, me))
                .append(", open polls: ").append(SyncApi.unansweredPolls(r.store, me)).append("</p>")
                .append(button("Portal", "runJWTWebview('" + origin + "/web/sso')"))
                .append(button("Portal in the browser", "runJWTBrowser('" + origin + "/web/sso?ticket=')"))
                .append(button("Guide", "runBrowser('" + origin + "/web/guide')"))
                .append(button("Take a photo", "takePhoto('onUploaded')"))
                .append(button("Upload photos", "uploadPhoto('onUploaded')"))
                .append(button("Upload a file", "uploadFile('onUploaded')"))
                .append(button("My place", "fetchCurrentLocation('onPlace')"))
                .append(button("Scan a QR code", "runQRCode()"))
                .append(button("Close", "closeWebview()"))
                .append("<ul id=\"files\">");
        for (Store.Upload u : r.store.uploads.values()) {
            if (me.equals(u.userId)) {
                body.append("<li>").append(button(u.fileName, "downloadFile('" + u.webUrl + "')")).append("</li>");
            }
        }
        String script = "<script>"
                + "function onUploaded(text){var o=JSON.parse(text);var li=document.createElement('li');"
                + "li.textContent=o.imgName||o.fileName;document.getElementById('files').appendChild(li);}"
                + "function onPlace(text){var o=JSON.parse(text);document.getElementById('user').textContent+="
                + "' @ '+o.address;}</script>";
        return html("Dashboard", script, body.append("</ul>").toString());
    }

    static String button(String label, String call) {
        return "<button onclick=\"toNative." + esc(call) + "\">" + esc(label) + "</button>";
    }
}
