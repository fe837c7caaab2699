/*
 * Drives the app's web screens end to end under Robolectric: each test logs in, opens the main
 * screen, the extend menu or the web view, then checks the intents started, the addresses and
 * headers handed to the WebView, and the page text fetched back. The Loading shadow replaces
 * WebView loading with real HTTP fetches, so page contents can be asserted without running
 * JavaScript. The bridge helper calls the page's toNative interface by reflection, the way a page
 * script would. Helpers poll with idle-and-sleep loops because menu rows, uploads and page loads
 * finish in the background, and every test runs between AppSession.start and AppSession.reset.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import server.Host;

/** Web jobs: QR check-in (J08), the dashboard and its bridge (J09), the extend menu (J56), the web view (J57). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = WebJobsTest.Loading.class)
public class WebJobsTest {
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    @Test
    public void qrCheckInOpensTheEntryPageWithATicketAndHandsItTheScan() throws Exception {
        TTTalkMainActivity main = open(logIn());
        View qr = openMenu(main).findViewById(R.id.qr_code_text);
        // Without the camera permission the app asks for it first and requests no ticket.
        qr.performClick();
        assertEquals("com.nabinbhandari.android.permissions.PermissionsActivity",
                AppSession.awaitStartedActivity().getComponent().getClassName());
        // Granting CAMERA on the shadow application is the only change between the two clicks, so
        // the second click can go on to request the ticket.
        shadowOf(AppSession.app()).grantPermissions(Manifest.permission.CAMERA);
        qr.performClick();
        Intent start = AppSession.awaitStartedActivity();
        String url = start.getStringExtra("EXTRA_WEBVIEW_URL");
        // The ticket must be exactly 32 lowercase hex digits; Pattern.quote keeps the dots and
        // colon of the base URL from acting as regex metacharacters.
        assertTrue(url, url.matches(Pattern.quote(base()) + "/web/conn/qr\\?ticket=[0-9a-f]{32}"));

        // The web screen is built from the very intent the menu started, and setup drives it
        // through create, start and resume so that its first load has already run.
        TTTalkWebview web = Robolectric.buildActivity(TTTalkWebview.class, start).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // page is the HTML the Loading shadow fetched over HTTP, so this checks what the server
        // returned for that ticket.
        String page = Loading.of(view).page;
        assertTrue(page, page.contains("Alice Kim") && page.contains("qrhandler://qrreader"));
        // The page's scan link starts the scanner; its result goes back to the page's callNativeDataReturn.
        assertTrue(Loading.of(view).getWebViewClient().shouldOverrideUrlLoading(view, "qrhandler://qrreader"));
        // The scanner is started for a result by the web screen itself, so its answer is fed back
        // through the same activity's shadow.
        Intent scan = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "GATE 7"));
        // The scan text reaches the page URL-encoded, which turns the space in GATE 7 into a plus
        // sign; awaitLoaded polls rather than reading once, since the test does not assume the
        // javascript: load happens inside receiveResult.
        assertEquals("javascript:callNativeDataReturn('GATE+7')", awaitLoaded(view, "javascript:"));
    }

    @Test
    public void dashboardTabShowsTheUsersDashboard() throws Exception {
        Fragment dashboard = dashboard(logIn());
        WebView view = dashboard.getView().findViewById(R.id.webview);
        // The dashboard page must be requested with an auth_token header; the expected value is
        // the fixed string "1001 alice" in Base64 with NO_WRAP, so no line break is compared.
        assertEquals(base() + "/web/dashboard", Loading.of(view).getLastLoadedUrl());
        assertEquals(Base64.encodeToString("1001 alice".getBytes(), Base64.NO_WRAP),
                Loading.of(view).getLastAdditionalHttpHeaders().get("auth_token"));
        assertTrue(Loading.of(view).page, Loading.of(view).page.contains("Alice Kim"));

        // Another screen's download finishing while the main screen is in front reaches the dashboard's receiver.
        dashboard.getActivity().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // Idling delivers the broadcast to the receiver before the latest toast is read.
        AppSession.idle();
        assertEquals(dashboard.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardBridgeOpensTicketPagesTheBrowserAndTheScanner() throws Exception {
        WebView view = dashboard(logIn()).getView().findViewById(R.id.webview);
        String base = base();
        // Only the address up to ticket= is known in advance, since the ticket value is not known
        // to the test, so the load is awaited by prefix.
        bridge(view, "runJWTWebview", base + "/web/sso");
        awaitLoaded(view, base + "/web/sso?ticket=");
        assertTrue(Loading.of(view).page, Loading.of(view).page.contains("CS Department"));

        // Here the address already ends in ticket=, and the browser intent must carry it with a
        // 32-hex-digit ticket filled in.
        bridge(view, "runJWTBrowser", base + "/web/sso?ticket=");
        Intent browser = AppSession.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().matches(Pattern.quote(base) + "/web/sso\\?ticket=[0-9a-f]{32}"));

        // runBrowser hands the address to the browser unchanged, with no ticket added.
        bridge(view, "runBrowser", base + "/web/guide");
        assertEquals(base + "/web/guide", AppSession.awaitStartedActivity().getDataString());

        // With no arguments, bridge looks up runQRCode with an empty parameter list.
        bridge(view, "runQRCode");
        assertEquals("com.google.zxing.client.android.SCAN", AppSession.awaitStartedActivity().getAction());
    }

    @Test
    public void dashboardBridgeReturnsUploadsAndPlacesToThePageAndDownloads() throws Exception {
        // Camera permission is granted before the dashboard opens; the photo step below expects
        // the chooser, not a permission screen, as the next started activity.
        shadowOf(AppSession.app()).grantPermissions(Manifest.permission.CAMERA);
        Fragment dashboard = dashboard(logIn());
        Activity main = dashboard.getActivity();
        WebView view = dashboard.getView().findViewById(R.id.webview);

        // A file from the file picker is uploaded; its address goes to the page's callback.
        File plan = new File(main.getFilesDir(), "plan.txt");
        // Known content is written so the upload can be proved by fetching it back from the
        // server.
        Files.write(plan.toPath(), "capstone plan".getBytes(StandardCharsets.UTF_8));
        // uploadFile gets only the name of the page's callback; the file itself comes from the
        // picker answered below.
        bridge(view, "uploadFile", "onFile");
        FileItem picked = new FileItem();
        picked.name = plan.getName();
        picked.size = plan.length();
        picked.path = plan.getPath();
        ArrayList<FileItem> files = new ArrayList<>(Arrays.asList(picked));
        // The FileItem is filled from the real file so its name, size and path match what is on
        // disk; the picker is answered with RESULT_OK and the one-item list.
        answer(main, FilePickerActivity.class.getName(), new Intent().putParcelableArrayListExtra("filepicker_activity_attach_files", files));
        JSONObject file = sentToPage(view, "onFile");
        assertEquals("plan.txt", file.getString("fileName"));
        // fetch prefixes the status code, so "200 capstone plan" means the stored upload is served
        // back with the exact bytes written.
        assertEquals("200 capstone plan", Loading.fetch(file.getString("fileUrl"), null, null));

        // External storage is marked mounted on the shadow environment before downloadFile runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bridge(view, "downloadFile", file.getString("fileUrl"));
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first request this DownloadManager received, and its URI must be the
        // uploaded file's address.
        assertEquals(Uri.parse(file.getString("fileUrl")), shadowOf(shadowOf(downloads).getRequest(0)).getUri());

        // A camera photo: the camera writes the picture where the app asked.
        bridge(view, "takePhoto", "onPhoto");
        // peek leaves the started intent in the queue, so answer() below can still take and answer
        // it.
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The camera intent is wrapped in a chooser; the inner intent's EXTRA_OUTPUT is the URI
        // the picture has to be written to.
        Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // A 40 by 30 JPEG written to that URI stands in for what the camera would save there.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The chooser is answered with an empty intent, so the image that ends up under /files/
        // can only be the one written to EXTRA_OUTPUT.
        answer(main, Intent.ACTION_CHOOSER, new Intent());
        assertTrue(sentToPage(view, "onPhoto").getString("imgUrl").startsWith(base() + "/files/"));

        // A photo from the gallery.
        File picture = new File(main.getFilesDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bridge(view, "uploadPhoto", "onGallery");
        // A gallery pick comes back as the chooser's result with the picture's file URI as its
        // data.
        answer(main, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(sentToPage(view, "onGallery").getString("imgName").endsWith(".jpg"));

        // A place picked on the map.
        bridge(view, "fetchCurrentLocation", "onPlace");
        TTTalkContent.FeedAttachPlace place = new TTTalkContent.FeedAttachPlace();
        place.address = "1 Campus Road";
        place.latitude = 37.55;
        place.longitude = 127.04;
        answer(main, MapActivity.class.getName(), new Intent().putExtra(MapActivity.EXTRA_PLACE, place));
        JSONObject sent = sentToPage(view, "onPlace");
        assertEquals("1 Campus Road", sent.getString("address"));
        // A delta of 0 requires the latitude to survive the trip through the page's JSON exactly.
        assertEquals(37.55, sent.getDouble("latitude"), 0);
    }

    @Test
    public void extendMenuLinkListOpensAWebPageWithATicket() throws Exception {
        ListView menu = openMenu(open(logIn()));
        // The search starts at the Course Portal row and walks down one adapter position at a time
        // until a row's text contains the show-all label.
        int all = position(menu, "Course Portal");
        while (!text(menu.getChildAt(all - menu.getFirstVisiblePosition())).contains(AppSession.app().getString(R.string.side_menu_all_show))) all++;
        menu.performItemClick(menu.getChildAt(all - menu.getFirstVisiblePosition()), all, 0);
        Intent list = AppSession.awaitStartedActivity();
        // The show-all row must open the extend menu with type 20, the type the link list is
        // opened with below.
        assertEquals(20, list.getIntExtra("tttalk_fragment_extnend_menu_type", 0));

        ListView links = menuList(list);
        // The four links must be laid out in exactly this order.
        assertEquals(Arrays.asList("Course Portal", "Student Portal", "Campus Guide", "Campus App"), rows(links));
        click(links, "Student Portal");
        Intent start = AppSession.awaitStartedActivity();
        assertEquals("Student Portal", start.getStringExtra("EXTRA_WEBVIEW_TITLE"));
        String url = start.getStringExtra("EXTRA_WEBVIEW_URL");
        assertTrue(url, url.matches(Pattern.quote(base()) + "/web/sso\\?ticket=[0-9a-f]{32}"));
        WebView view = Robolectric.buildActivity(TTTalkWebview.class, start).setup().get().findViewById(R.id.webview);
        // The page fetched with the ticket must be the signed-in user's page, which contains
        // Capstone Project.
        assertTrue(Loading.of(view).page, Loading.of(view).page.contains("Capstone Project"));
    }

    /** Link type 30 goes to the browser; 40 launches the app by package, or opens its address when it is missing. */
    @Test
    public void extendMenuBrowserAndAppLinks() throws Exception {
        logIn();
        // The link list is opened directly with type 20, skipping the side menu.
        ListView links = menuList(new Intent(AppSession.app(), ExtendMenuActivity.class).putExtra("tttalk_fragment_extnend_menu_type", 20));
        click(links, "Campus Guide");
        Intent browser = AppSession.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base() + "/web/guide", browser.getDataString());

        // No activity answers the campus package's launcher intent yet, so Campus App falls back
        // to opening its address.
        click(links, "Campus App");
        assertEquals(base() + "/web/guide", AppSession.awaitStartedActivity().getDataString());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.campus");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.campus";
        app.activityInfo.name = "com.example.campus.Main";
        // Registering a launcher activity for that package makes the same click start the app by
        // component instead of the browser.
        shadowOf(AppSession.app().getPackageManager()).addResolveInfoForIntent(launcher, app);
        click(links, "Campus App");
        assertEquals(new ComponentName("com.example.campus", "com.example.campus.Main"), AppSession.awaitStartedActivity().getComponent());
    }

    /** Notice categories open their notice list; a reorder made in edit mode is stored when editing ends. */
    @Test
    public void extendMenuNoticeCategoriesOpenTheirNoticesAndKeepANewOrder() throws Exception {
        logIn();
        Intent intent = new Intent(AppSession.app(), ExtendMenuActivity.class).putExtra("tttalk_fragment_extnend_menu_type", 10);
        ActivityController<ExtendMenuActivity> screen = Robolectric.buildActivity(ExtendMenuActivity.class, intent).setup();
        // awaitRows waits because the notice categories are loaded in the background.
        ListView notices = awaitRows(screen.get());
        assertEquals(Arrays.asList("Academic Notices", "Scholarships"), rows(notices));
        click(notices, "Scholarships");
        Intent opened = AppSession.awaitStartedActivity();
        assertEquals(NoticeActivity.class.getName(), opened.getComponent().getClassName());
        // The notice screen gets the category's code, not its title, as its extra.
        assertEquals("G002", opened.getStringExtra("tttalk_fragment_notice_category"));

        // The title's right button toggles edit mode: pressed once to start editing and once more
        // to end it.
        View edit = screen.get().findViewById(R.id.title_right_button);
        edit.performClick();
        // The list's drop callback, as the drag-sort list calls it when a dragged row is let go.
        Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(notices)).drop(1, 0);
        edit.performClick();
        AppSession.idle();
        // A fresh extend menu screen must show the new order, proving it was stored when editing
        // ended and not only kept in the open list.
        assertEquals(Arrays.asList("Scholarships", "Academic Notices"), rows(menuList(intent)));
    }

    @Test
    public void webViewPostsTheSessionKeyAndShowsThePage() throws Exception {
        TTTalkWebview.start(open(logIn()), "Campus Portal", base() + "/web/sso");
        TTTalkWebview web = Robolectric.buildActivity(TTTalkWebview.class, AppSession.awaitStartedActivity()).setup().get();
        assertEquals("Campus Portal", ((TextView) web.findViewById(R.id.title_title_text)).getText().toString());
        WebView view = web.findViewById(R.id.webview);
        // start posts the session key as the acckey form field; only the field name is checked,
        // not its value.
        assertTrue(Loading.of(view).posted.startsWith("acckey="));
        // The page text starts with "200 " because fetch prefixes the HTTP status, so this also
        // requires a successful POST.
        assertTrue(Loading.of(view).page, Loading.of(view).page.startsWith("200 ") && Loading.of(view).page.contains("Alice Kim"));
    }

    /** The SSO variant posts the SSO id; tel:, mailto:, market: and externalurl:// links go to other apps. */
    @Test
    public void webViewSsoPostAndOutsideLinks() throws Exception {
        TTTalkWebview.startWithSso(open(logIn()), "Counselling", base() + "/web/sso", "S-77");
        TTTalkWebview web = Robolectric.buildActivity(TTTalkWebview.class, AppSession.awaitStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // With startWithSso the whole POST body must be exactly the ssoid field.
        assertEquals("ssoid=S-77", Loading.of(view).posted);

        WebViewClient client = Loading.of(view).getWebViewClient();
        // true means the client handled the link itself instead of letting the view load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, AppSession.awaitStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        // Mail goes through a chooser, so the mail intent is read out of EXTRA_INTENT and its
        // first recipient checked.
        Intent mail = AppSession.awaitStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.campus"));
        assertEquals("market://details?id=com.example.campus", AppSession.awaitStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "externalurl://" + base() + "/web/guide"));
        assertEquals(base() + "/web/guide", AppSession.awaitStartedActivity().getDataString());
        // An ordinary http address returns false, leaving it for the view to load.
        assertFalse(client.shouldOverrideUrlLoading(view, base() + "/web/guide"));
    }

    /**
     * The page's bridge opens a ticket page in the view or the browser; a page's download goes to
     * the DownloadManager under its attachment name with the view's agent, and its end is told;
     * the bridge closes the view.
     */
    @Test
    public void webViewBridgeOpensTicketPagesDownloadsAndCloses() throws Exception {
        ActivityController<TTTalkMainActivity> main = Robolectric.buildActivity(TTTalkMainActivity.class, logIn()).setup();
        TTTalkWebview.start(main.get(), "Campus Portal", base() + "/web/sso");
        main.pause().stop(); // the web view comes in front of the main screen
        TTTalkWebview web = Robolectric.buildActivity(TTTalkWebview.class, AppSession.awaitStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The bridge's runJWTWebview works the same in the web view as on the dashboard: the view
        // loads the address with a ticket appended.
        bridge(view, "runJWTWebview", base() + "/web/conn/qr?ticket=");
        awaitLoaded(view, base() + "/web/conn/qr?ticket=");
        assertTrue(Loading.of(view).page, Loading.of(view).page.contains("Electronic entry registration"));

        bridge(view, "runJWTBrowser", base() + "/web/sso?ticket=");
        assertTrue(AppSession.awaitStartedActivity().getDataString().matches(Pattern.quote(base()) + "/web/sso\\?ticket=[0-9a-f]{32}"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are the address, user agent, Content-Disposition, MIME type and length;
        // the file name must come from the attachment's filename.
        Loading.of(view).getDownloadListener().onDownloadStart(base() + "/web/guide", "UA", "attachment; filename=\"guide.html\"", "text/html", 100);
        DownloadManager downloads = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("guide.html", request.getTitle().toString());
        // The destination must end in the attachment name, not a name derived from the address.
        assertTrue(request.getDestination().toString().endsWith("/guide.html"));
        // The request must carry the app's own header line, checked as text against the request
        // headers.
        assertTrue(request.getRequestHeaders().toString(), request.getRequestHeaders().toString().contains("platForm:A;deviceId="));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast names id 0, the one request enqueued here, and the status set just before
        // lets the receiver find it successful.
        web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppSession.idle();
        assertEquals(web.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        bridge(view, "closeWebview");
        // closeWebview must finish the web screen.
        assertTrue(web.isFinishing());
    }

    private static ListView menuList(Intent intent) throws InterruptedException {
        // A new ExtendMenuActivity is built on every call, so its rows show whatever order is
        // stored at that moment.
        return awaitRows(Robolectric.buildActivity(ExtendMenuActivity.class, intent).setup().get());
    }

    /** The extend-menu list once its rows are laid out. */
    private static ListView awaitRows(Activity screen) throws InterruptedException {
        // At most 50 tries 20 ms apart, plus idle time, before the test gives up.
        for (int i = 0; i < 50; i++) {
            AppSession.idle();
            ViewGroup container = screen.findViewById(R.id.list_container);
            // The list must be the container's first child and have laid-out rows, not just an
            // attached adapter, before it is returned.
            if (container != null && container.getChildCount() > 0 && ((ListView) container.getChildAt(0)).getChildCount() > 0) {
                return (ListView) container.getChildAt(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no extend menu rows");
    }

    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        // Only laid-out children are read; the 2000dp-high screen from @Config gives the whole
        // list room to be laid out.
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i)));
        return names;
    }

    private static String text(View row) {
        TextView name = row.findViewById(R.id.menu_name_text);
        // Rows with a name text return just that; any other row returns all its texts joined with
        // a bar.
        if (name != null) return name.getText().toString();
        ArrayList<String> all = new ArrayList<>();
        AppSession.texts(row, all);
        return String.join("|", all);
    }

    /** Adapter position of the first shown row whose text contains name (the side menu loads its rows in the background). */
    private static int position(ListView list, String name) throws InterruptedException {
        // At most 100 tries 50 ms apart while the menu fills.
        for (int n = 0; n < 100; n++) {
            AppSession.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Adapter position is the first visible position plus the child index; e.g. child
                // 2 with position 3 first visible gives 5.
                if (text(list.getChildAt(i)).contains(name)) return list.getFirstVisiblePosition() + i;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, String name) throws InterruptedException {
        int p = position(list, name);
        // The position is turned back into a child index, because performItemClick wants the row
        // view as well as its position.
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, 0);
        AppSession.idle();
    }

    private static String base() throws IOException {
        // Every expected address in these tests is built on the base URL Host.start() reports.
        return Host.start().baseUrl();
    }

    /** Calls a method of the page's toNative bridge, as the page's script does. */
    private static void bridge(WebView view, String method, String... args) throws Exception {
        Object bridge = Loading.of(view).getJavascriptInterface("toNative");
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method taking only String parameters is assumed, so the signature is built
        // from the argument count.
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        // The cast spreads the array as separate arguments; without it the array would be passed
        // as a single argument.
        m.invoke(bridge, (Object[]) args);
        AppSession.idle();
    }

    /** Answers the screen the activity started for a result (by class name or action) with RESULT_OK. */
    private static void answer(Activity activity, String screen, Intent result) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Explicit intents are matched by their class name, implicit ones such as the chooser by
        // their action.
        String name = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
        assertEquals(screen, name);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    }

    /** The JSON text the app hands to the page's callback. */
    private static JSONObject sentToPage(WebView view, String callback) throws Exception {
        String js = awaitLoaded(view, "javascript:" + callback + "(");
        // The prefix and the final ")" are cut away, leaving the quoted string argument;
        // JSONTokener.nextValue unquotes it (single or double quotes), and that text is parsed
        // again as the JSON object.
        String literal = js.substring(("javascript:" + callback + "(").length(), js.length() - 1);
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    /** The main screen with the dashboard tab tapped; returns the dashboard page. */
    private static Fragment dashboard(Intent main) {
        TTTalkMainActivity activity = open(main);
        ViewGroup tabs = activity.findViewById(R.id.layout_tab_bar);
        // The dashboard is the last tab in the tab bar.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        AppSession.idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page's fragment is found by the tag FragmentPagerAdapter gives it, android:switcher:
        // followed by the pager's id and the item position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    /** Runs the looper until the web view is asked to load a URL starting with prefix; returns it. */
    private static String awaitLoaded(WebView view, String prefix) throws InterruptedException {
        // At most 100 tries 50 ms apart before the wait fails with the last address seen.
        for (int i = 0; i < 100; i++) {
            AppSession.idle();
            String url = Loading.of(view).getLastLoadedUrl();
            // The address is null until the view has been asked to load anything.
            if (url != null && url.startsWith(prefix)) return url;
            Thread.sleep(50);
        }
        throw new AssertionError("no load of " + prefix + "; last " + Loading.of(view).getLastLoadedUrl());
    }

    /**
     * The WebView as the device runs it, without JavaScript: a page load (GET, or POST with the
     * body) fetches the page over HTTP; {@link #page} is the HTML shown last, {@link #posted} the
     * body of the last POST.
     */
    @Implements(WebView.class)
    public static class Loading extends ShadowWebView {
        /**
         * The text of the last fetch: status code, a space, then the body, or an exception's text.
         */
        String page;
        /**
         * Set only by postUrl; stays null while the view has only seen GET loads.
         */
        String posted;

        static Loading of(WebView view) {
            // The cast works because @Config registers Loading as the shadow of every WebView in
            // these tests.
            return (Loading) Shadow.extract(view);
        }

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // Calling super keeps the last address and headers recorded for getLastLoadedUrl;
            // javascript: loads are recorded but never fetched.
            super.loadUrl(url, headers);
            if (url.startsWith("http")) page = fetch(url, null, headers);
        }

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // super is not called, so the address is pushed to the history here.
            pushEntryToHistory(url); // a posted page is the view's current url, as on a device
            posted = new String(body, StandardCharsets.UTF_8);
            page = fetch(url, body, null);
        }

        static String fetch(String url, byte[] body, Map<String, String> headers) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Headers become request properties, so a header such as auth_token reaches the
                // server.
                if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The form content type is set before the body is written, since request
                    // properties cannot be changed once the output stream is open.
                    c.getOutputStream().write(body);
                }
                // Status 400 and above are read from the error stream, where getInputStream would
                // throw; the body is still returned with its code.
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A failed connection comes back as text, so an assertion shows the error in its
                // message instead of the test stopping here.
                return e.toString();
            }
        }
    }

    /** Logs in as alice from the splash; returns the intent of the screen the splash starts. */
    private static Intent logIn() throws Exception {
        Intent next = AppSession.logIn("alice", "alice1234");
        // Logging in must lead to the main screen.
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static TTTalkMainActivity open(Intent intent) {
        return Robolectric.buildActivity(TTTalkMainActivity.class, intent).setup().get();
    }

    /** Opens the drawer with the title's menu button; returns the side menu's list. */
    private static ListView openMenu(TTTalkMainActivity main) {
        // The menu button is looked up inside the title bar layout only.
        main.findViewById(R.id.layout_title).findViewById(R.id.title_left_button).performClick();
        AppSession.idle();
        return main.findViewById(R.id.menu_list);
    }
}
