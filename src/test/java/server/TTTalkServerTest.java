package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class TTTalkServerTest {

    private TTTalkServer server;

    @Before
    public void start() throws Exception {
        server = TTTalkServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Status and body of one request; headers are name/value pairs; gzip reads the body as DataSync does. */
    private Object[] call(String method, String path, String form, boolean gzip, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
        if (gzip) in = new GZIPInputStream(in);
        return new Object[] {status, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))};
    }

    private Object[] login(String account, String password, String device, boolean force) throws Exception {
        String form = "loginAccnt=" + URLEncoder.encode(LoginCodec.encode(account), "UTF-8")
                + "&passwd=" + URLEncoder.encode(LoginCodec.encode(password), "UTF-8")
                + "&devicePlatform=A&deviceModel=test&per_require=1" + (force ? "&forceYn=1" : "");
        return call("POST", "/rest/auth/aes", form, false, "Device-Id", device);
    }

    private static String[] session(JSONObject login) throws Exception {
        JSONObject client = login.getJSONObject("client");
        return new String[] {"Access-Key", client.getString("accessKey"), "User-Id", login.getString("userId"),
                "Client-Id", client.getString("clientId"), "Cust-Id", login.getString("custId")};
    }

    @Test
    public void loginSessionCheckedRoutesAndLogout() throws Exception {
        Object[] login = login("alice", "alice1234", "device-1", false);
        assertEquals(200, login[0]);
        String[] headers = session((JSONObject) login[1]);

        Object[] rooms = call("GET", "/rest/chatt/room/alice@example.com", null, false, headers);
        assertEquals(200, rooms[0]);
        JSONArray list = ((JSONObject) rooms[1]).getJSONArray("list");
        assertEquals(3, list.length());
        // the 1:1 room lists the other member only
        assertEquals("bob@example.com", list.getJSONObject(1).getJSONArray("members").getJSONObject(0).getString("joinUserId"));

        Object[] users = call("GET", "/rest/cache/app/C001/user?apsm=1&whitelisting=1&bgnet=0", null, true, headers);
        assertEquals(200, users[0]);
        assertEquals(4, ((JSONObject) users[1]).getJSONArray("users").length());

        JSONObject badge = (JSONObject) call("GET", "/restasync/badge/count/alice@example.com", null, false, headers)[1];
        assertEquals(2, badge.getInt("notice"));
        assertEquals(1, badge.getInt("poll"));

        Object[] logout = call("DELETE", "/rest/auth/alice@example.com", null, false, headers);
        assertEquals(200, logout[0]);
        assertEquals("alice@example.com", ((JSONObject) logout[1]).getString("userId"));

        Object[] after = call("GET", "/rest/chatt/room/alice@example.com", null, false, headers);
        assertEquals(401, after[0]);
        assertEquals(40104, ((JSONObject) after[1]).getInt("code"));
    }

    @Test
    public void refusedLoginOtherDeviceAndReplacedSession() throws Exception {
        Object[] wrong = login("alice", "nope", "device-1", false);
        assertEquals(401, wrong[0]);
        assertEquals(40101, ((JSONObject) wrong[1]).getInt("code"));
        assertTrue(((JSONObject) wrong[1]).getString("message").length() > 0);

        String[] first = session((JSONObject) login("bob", "bob1234", "device-1", false)[1]);
        Object[] elsewhere = login("bob", "bob1234", "device-2", false);
        assertEquals(40102, ((JSONObject) elsewhere[1]).getInt("code"));
        assertEquals(200, login("bob", "bob1234", "device-2", true)[0]);

        // the replaced session gets 40108, in gzip on a DataSync route as the client reads it
        Object[] replaced = call("GET", "/rest/cache/app/C001/user", null, true, first);
        assertEquals(401, replaced[0]);
        assertEquals(40108, ((JSONObject) replaced[1]).getInt("code"));
    }
}
