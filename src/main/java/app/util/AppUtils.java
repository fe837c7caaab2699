/*
 * Static helpers used across the app; none of them keep state except the message id clock.
 * Formatting follows the device's locale, time zone and 12/24-hour setting through Android's
 * DateFormat and DateUtils. Search highlighting and StringMatcher work on plain strings. The login
 * encoding and App-Hash share the SHA-256 helper. The picked-file helpers copy content uris into a
 * cache folder that clearPendingUri empties.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Patterns;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.lorsatix.mthink.common.FileLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-wide helpers: running tasks on the shared pool, date/time, name and count formatting, search
 * highlighting, HTML wrapping for the web views, message ids and upload keys, request header
 * values, device checks and picked-file handling.
 */
public final class AppUtils {

    /** Colour of highlighted search words. */
    public static final int HIGHLIGHT_COLOR = 0xFF85AB70;

    /** Key of the login encoding (encode); the server decrypts loginAccnt/passwd with the same. */
    private static final byte[] LOGIN_KEY = sha256("com.lorsatix.mthink/login".getBytes(StandardCharsets.UTF_8));

    /**
     * The last time part given by buildMessageId; it is read and written only under the AppUtils
     * class lock.
     */
    private static long lastMessageTime = 0;

    private AppUtils() {
    }

    // ---- tasks: every runner starts the task on AsyncTask's shared thread pool, so tasks run in parallel

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // AsyncTask.execute would queue tasks one after another on a serial executor.
        // THREAD_POOL_EXECUTOR lets them overlap.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // Same as execute, as are the other runners below.
        execute(task, params);
    }

    @SafeVarargs
    public static <P> void executeAsync(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, params);
    }

    @SafeVarargs
    public static <P> void executeOnPool(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, params);
    }

    @SafeVarargs
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, params);
    }

    @SafeVarargs
    public static <P> void runTask(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, params);
    }

    // ---- dates and times (device locale, 12/24 hour setting)

    /** Time of day, e.g. "14:05" or "2:05 PM". */
    public static String formatTime(Context context, long millis) {
        // getTimeFormat follows the device's 12/24-hour setting, not the locale alone.
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    public static String formatTime(Context context, Date date) {
        return formatTime(context, date.getTime());
    }

    public static String formatTimeMillis(Context context, long millis) {
        return formatTime(context, millis);
    }

    /** Time of day, preceded by the date when withDate. */
    public static String formatTime(Context context, long millis, boolean withDate) {
        return withDate ? formatDateTime(context, millis) : formatTime(context, millis);
    }

    /** List time: the time for a moment on the day of now, the date otherwise (year only if not now's). */
    public static String formatTime(Context context, long millis, long now) {
        // Fresh calendars in the default zone compare the two moments' midnights. Example: 23:59
        // and 00:01 of the next day differ, so the date is shown.
        if (getDayStart(Calendar.getInstance(), millis) == getDayStart(Calendar.getInstance(), now)) {
            return formatTime(context, millis);
        }
        return formatDate(context, millis, now);
    }

    public static String formatChatTime(Context context, long millis, long now) {
        return formatTime(context, millis, now);
    }

    /** "5 minutes ago", "yesterday", ... seen from now. */
    public static String formatRelativeTime(Context context, long millis, long now) {
        // Minute resolution means seconds are never shown.
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /** Date with year and weekday. */
    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    public static String formatDate(Context context, Date date) {
        return formatDate(context, date.getTime());
    }

    /** Date with weekday; the year is left out when it is the year of now. */
    public static String formatDate(Context context, long millis, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(millis);
        // The year is compared in the default zone. A moment in another year falls back to the
        // form with the year.
        if (calendar.get(Calendar.YEAR) != thisYear) {
            return formatDate(context, millis);
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /** Date, followed by the time of day when withTime. */
    public static String formatDate(Context context, long millis, boolean withTime) {
        return withTime ? formatDateTime(context, millis) : formatDate(context, millis);
    }

    public static String formatDateTime(Context context, long millis) {
        return formatDate(context, millis) + " " + formatTime(context, millis);
    }

    /** Numeric stamp for logs and exports, e.g. "2024-05-03 14:05" (with ":09" seconds when withSeconds). */
    public static String formatTimestamp(Context context, long millis, boolean withSeconds) {
        // The pattern follows the 12/24-hour setting. Example: withSeconds on a 12-hour device
        // gives "yyyy-MM-dd a h:mm:ss".
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "a h:mm";
        String pattern = "yyyy-MM-dd " + time + (withSeconds ? ":ss" : "");
        // A new SimpleDateFormat per call, because instances are not safe to share between
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** A span of time from now, e.g. "in 3 days" for what is left, "2 hours ago" once past. */
    public static String formatDuration(Context context, long millis) {
        long now = System.currentTimeMillis();
        // Positive millis lie ahead of now ("in ..."), negative ones behind it ("... ago").
        return DateUtils.getRelativeTimeSpanString(now + millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Midnight that starts the day of millis, in the calendar's zone (the calendar is moved there). */
    public static long getDayStart(Calendar calendar, long millis) {
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Start of the calendar week (calendar's first weekday) holding millis; equal for two moments of one week. */
    public static long getWeek(Calendar calendar, long millis) {
        // The calendar is first moved to midnight, so the week start carries no time of day.
        getDayStart(calendar, millis);
        // Days back to the first weekday, kept in 0..6 by the +7. Example: a Wednesday (4) with
        // Sunday (1) first gives 3; a Sunday with Monday (2) first gives (1-2+7)%7 = 6.
        int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTimeInMillis();
    }

    // ---- names, counts, sizes

    /** "name detail" (rank, title, department...), or the name alone when there is no detail. */
    public static String formatUserName(String name, String detail) {
        String n = name == null ? "" : name.trim();
        // A null or blank detail gives the trimmed name; a null name counts as empty.
        if (TextUtils.isEmpty(detail) || TextUtils.isEmpty(detail.trim())) {
            return n;
        }
        // An empty name gives the detail alone, so the result never starts with a space.
        return n.isEmpty() ? detail.trim() : n + " " + detail.trim();
    }

    public static String formatName(String name, String detail) {
        return formatUserName(name, detail);
    }

    /** "name (nickname)", or the name alone when the nickname is empty or the same. */
    public static String buildDisplayName(String name, String nickName) {
        // An empty nickname, or one equal to the name, adds nothing.
        if (TextUtils.isEmpty(nickName) || nickName.equals(name)) {
            return name == null ? "" : name;
        }
        if (TextUtils.isEmpty(name)) {
            return nickName;
        }
        return name + " (" + nickName + ")";
    }

    /** The room's display name to send with messages, or the app's name when it has none. */
    public static String resolveDisplayName(Context context, CharSequence displayName) {
        if (displayName != null && displayName.toString().trim().length() > 0) {
            return displayName.toString().trim();
        }
        // Falls back to the label of the application, as the package manager reports it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String createSendInfo(Context context, CharSequence sender) {
        return resolveDisplayName(context, sender);
    }

    /** Badge text: the number, or "999+" above 999. */
    public static String formatCount(int count) {
        // Example: 1000 gives "999+", 999 gives "999". Negative counts are printed as they are.
        return count > 999 ? "999+" : Integer.toString(count);
    }

    public static String formatFileSize(long size) {
        return FileLoader.formatFileSize(size);
    }

    // ---- search highlighting

    public static SpannableString highlightKeyword(String keyword, CharSequence text) {
        return highlightText(keyword, text, 0);
    }

    public static SpannableString highlightText(String keyword, CharSequence text) {
        return highlightText(keyword, text, 0);
    }

    public static SpannableString highlightMatch(String keyword, CharSequence text, int maxLength) {
        return highlightText(keyword, text, maxLength);
    }

    public static SpannableString highlightKeywordExcerpt(String keyword, CharSequence text, int maxLength) {
        return highlightText(keyword, text, maxLength);
    }

    /**
     * The text with every occurrence of keyword (any case) coloured. A maxLength above 0 cuts the
     * text to that many characters, moved so the first occurrence is in view; cut ends show "…".
     */
    public static SpannableString highlightText(String keyword, CharSequence text, int maxLength) {
        String s = text == null ? "" : text.toString();
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        // Only text longer than a positive maxLength is cut; shorter text is coloured as it is.
        if (maxLength > 0 && s.length() > maxLength) {
            int hit = hasKeyword ? indexOfIgnoreCase(s, keyword, 0) : -1;
            int start = 0;
            // If the first match already ends within the first maxLength characters, the window
            // stays at the start.
            if (hit >= 0 && hit + keyword.length() > maxLength) {
                // Puts the match about a quarter of the window in, without running past the end.
                // Example: length 30, maxLength 10, match of 3 at 20: start = min(max(0, 18), 20)
                // = 18, window 18..28, both ends get "…".
                start = Math.min(Math.max(0, hit - maxLength / 4), s.length() - maxLength);
            }
            int end = start + maxLength;
            s = (start > 0 ? "…" : "") + s.substring(start, end) + (end < s.length() ? "…" : "");
        }
        SpannableString result = new SpannableString(s);
        if (hasKeyword) {
            // Matching runs on the cut text, so offsets already include a leading "…". Each search
            // resumes after the previous match, so matches never overlap: "aa" in "aaa" colours
            // only 0..2.
            for (int i = indexOfIgnoreCase(s, keyword, 0); i >= 0; i = indexOfIgnoreCase(s, keyword, i + keyword.length())) {
                result.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    private static int indexOfIgnoreCase(String s, String part, int from) {
        for (int i = from; i + part.length() <= s.length(); i++) {
            // regionMatches with ignoreCase compares character by character, so the cut string's
            // offsets line up with the match.
            if (s.regionMatches(true, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }

    // ---- HTML for the web views

    /** A UTF-8 page for a WebView around an HTML fragment; a whole document is kept as it is. */
    public static String wrapHtml(String body) {
        // The check ignores leading white space and case, so " <HTML>" counts as a whole document.
        if (body != null && body.trim().toLowerCase(Locale.ROOT).startsWith("<html")) {
            return body;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }

    /** Text whose line breaks become <br>, as a page (wrapHtml). */
    public static String toHtml(String text) {
        // "\r\n" becomes a single "\n" first, so a Windows line end gives one <br>, not two.
        String s = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        return wrapHtml(s.replace("\n", "<br>"));
    }

    public static String formatContent(String content) {
        return wrapHtml(content);
    }

    public static String format(Context context, long millis) {
        return formatTime(context, millis);
    }

    public static String formatLeftTime(Context context, long millis) {
        return formatDuration(context, millis);
    }

    // ---- URLs

    /** What goes between url and one more query parameter: "?", "&", or nothing after a trailing "?" or "&". */
    public static String getQuerySeparator(String url) {
        if (url == null || url.indexOf('?') < 0) {
            return "?";
        }
        // Example: "a" gives "?", "a?x=1" gives "&", "a?" and "a?x=1&" give "".
        return url.endsWith("?") || url.endsWith("&") ? "" : "&";
    }

    public static String getPathSuffix(String url) {
        return getQuerySeparator(url);
    }

    public static String queryPrefix(String url) {
        return getQuerySeparator(url);
    }

    /** The (decoded) value of one query parameter of url, or null. */
    public static String buildParam(String url, String name) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Non-hierarchical uris such as "mailto:" have no query, so they give null.
        // getQueryParameter decodes the value.
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    // ---- keys and ids

    /** A new random key (32 hex digits), e.g. the fileKey that ties uploads to what uses them. */
    public static String generateKey() {
        // A UUID has 36 characters; dropping the 4 hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new upload key for the current user's own files (profile photo). */
    public static String getCurrentUserKey() {
        return generateKey();
    }

    /**
     * A message id "clientId_millis". The time part grows with every id made in this process, so
     * two ids are never equal and sort in the order they were made.
     */
    public static String buildMessageId(String clientId) {
        long time;
        synchronized (AppUtils.class) {
            // Example: two calls in the same millisecond 1000 give 1000 and 1001. If the clock
            // steps back, the time keeps counting up from the last value.
            time = lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        }
        return clientId + "_" + time;
    }

    public static String createMessageKey(String clientId) {
        return buildMessageId(clientId);
    }

    /** The time part of a message id from buildMessageId, or 0 when it has none. */
    public static long parseTimestamp(String messageId) {
        if (messageId == null) {
            return 0;
        }
        try {
            // The last '_' is used, so client ids that contain '_' still parse. With no '_' the
            // whole string is parsed, so "abc" gives 0.
            return Long.parseLong(messageId.substring(messageId.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long keyToTime(String messageKey) {
        return parseTimestamp(messageKey);
    }

    /** The client id a message id was made for (see buildMessageId), or userId when it has none. */
    public static String resolveName(String userId, String messageId) {
        int cut = messageId == null ? -1 : messageId.lastIndexOf('_');
        // cut > 0 also rejects an id starting with '_', whose client part would be empty; such ids
        // give userId.
        return cut > 0 ? messageId.substring(0, cut) : userId;
    }

    /** Message text to send: line ends as "\n", outer white space removed; null gives "". */
    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    public static boolean isValidEmail(CharSequence email) {
        // The whole string must match Android's email pattern; null or empty is false.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The login encoding ("/rest/auth/aes"): AES-256/CBC/PKCS5 of the UTF-8 text under LOGIN_KEY,
     * sent as Base64 (no wrap) of a random 16-byte IV followed by the cipher text. Null gives null.
     */
    public static String encode(String text) throws GeneralSecurityException {
        if (text == null) {
            return null;
        }
        // A fresh random IV per call makes the same text encode differently every time. The
        // decoder must take the first 16 bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // PKCS5 padding fills the text to whole 16-byte blocks, so the cipher text is never empty,
        // even for "".
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LOGIN_KEY, "AES"), new IvParameterSpec(iv));
        // The 32-byte SHA-256 digest in LOGIN_KEY is what makes this AES-256.
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the wrapped exception covers a case
            // that should not arise.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request headers

    /** "App-Hash": Base64 (no wrap) of the SHA-256 of the app's signing certificate, or null. */
    @SuppressWarnings("deprecation") // GET_SIGNATURES is the form that works from API 21
    public static String getAppHash(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed.
            return Base64.encodeToString(sha256(signatures[0].toByteArray()), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a missing package or a null signature, gives null.
            return null;
        }
    }

    /** "User-Language": the language code of the app's current configuration, e.g. "ko". */
    @SuppressWarnings("deprecation") // Configuration.locale is the form that works from API 21
    public static String getUserLanguage(Context context) {
        // A null context or a configuration without a locale falls back to the default locale.
        Locale locale = context != null ? context.getResources().getConfiguration().locale : null;
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }

    // ---- device

    /** True when an "su" binary or the Superuser app is present. */
    public static boolean isRooted(Context context) {
        // Only these fixed paths are checked; the first one that exists returns true.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation") // NetworkInfo is the form that works from API 21
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting, so that case counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Other network types, such as mobile or ethernet, give false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Opens the QR code scanner; from an Activity its result comes back to that Activity. */
    public static void startQrScanner(Context context) {
        // From an Activity, IntentIntegrator starts the scan for a result, so it returns through
        // that Activity's onActivityResult.
        if (context instanceof Activity) {
            new IntentIntegrator((Activity) context).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).initiateScan();
        } else {
            Intent intent = new Intent(context, CaptureActivity.class).setAction(Intents.Scan.ACTION);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; no
            // result comes back in this case.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Plays the default notification sound to tell that a message was sent. */
    public static void notifySent(Context context) {
        // getRingtone may return null, for example when no default sound is set, and then nothing
        // plays.
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    // ---- picked files

    /** The name the provider shows for uri, else its last path segment. */
    public static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only the display name column is asked for, so column 0 is that name.
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // A row whose name is null falls through to the path segment.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // not a provider uri: fall back to the path
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // May be null for a uri without a path.
        return uri.getLastPathSegment();
    }

    /** A file path for uri: its own when it has one, else that of a copy in the pending folder; null if neither works. */
    public static String getRealPath(Context context, Uri uri) {
        // When FileLoader finds a path for the uri, that path is returned and no copy is made.
        String path = FileLoader.getRealPath(uri);
        if (path != null) {
            return path;
        }
        try {
            return copyUriToFile(context, uri).getAbsolutePath();
        } catch (IOException e) {
            // Any copy failure gives null rather than an exception.
            return null;
        }
    }

    /** Copies what uri holds into the pending folder under its display name (made unique). */
    public static File copyUriToFile(Context context, Uri uri) throws IOException {
        File dir = pendingDir(context);
        // The folder is created on first use; failing to create it stops the copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = getDisplayName(context, uri);
        // '/' in the name becomes '_' so the name cannot point into a subfolder, and an empty name
        // becomes "file".
        File file = FileLoader.uniqueFile(dir, TextUtils.isEmpty(name) ? "file" : name.replace('/', '_'));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        // try-with-resources closes both streams even when the copy fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy deletes the partial file before rethrowing, so no half file stays in
            // the folder.
            file.delete();
            throw e;
        }
        return file;
    }

    /** Deletes the copies made by copyUriToFile / getRealPath. */
    public static void clearPendingUri(Context context) {
        // listFiles returns null when the folder does not exist, so nothing is deleted then.
        File[] files = pendingDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File pendingDir(Context context) {
        return new File(context.getCacheDir(), "picked");
    }

    /**
     * Caps what an input holds at a number of bytes in a charset: input that would go past it is
     * cut at the last whole character that fits.
     */
    public static class ByteLengthFilter implements InputFilter {
        private final int maxBytes;
        private final Charset charset;

        public ByteLengthFilter(int maxBytes, String charsetName) {
            this.maxBytes = maxBytes;
            this.charset = Charset.forName(charsetName);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Room is the limit minus the bytes of dest kept on both sides of the replaced range
            // dstart..dend.
            int room = maxBytes - byteLength(dest, 0, dstart) - byteLength(dest, dend, dest.length());
            int i = start;
            int used = 0;
            while (i < end) {
                // Steps by code point, so a surrogate pair is never split.
                int next = i + Character.charCount(Character.codePointAt(source, i));
                // Math.min guards a pair cut by end. Example (UTF-8, limit 10, dest 4 bytes): room
                // 6, source "가나다" at 3 bytes each keeps "가나".
                int size = byteLength(source, i, Math.min(next, end));
                if (used + size > room) {
                    break;
                }
                used += size;
                i = next;
            }
            if (i >= end) {
                // Returning null tells the EditText to keep the input unchanged.
                return null;   // all of it fits
            }
            // With no room the result is empty and the input is dropped.
            return source.subSequence(start, i);
        }

        private int byteLength(CharSequence text, int start, int end) {
            // Encodes the range and counts the bytes produced.
            return start >= end ? 0 : charset.encode(CharBuffer.wrap(text, start, end)).remaining();
        }
    }

    /**
     * Search matching where a Hangul initial consonant in the query (e.g. 'ㄱ') also matches any
     * syllable starting with it (e.g. '김'); other characters must be equal. Null or empty strings
     * never match.
     */
    public static class StringMatcher {
        /**
         * The 19 Hangul initial consonants in the order Unicode uses to compose syllables.
         */
        private static final char[] INITIALS = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
                'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

        /** The query matches somewhere in value, character after character. */
        public static boolean matches(String value, String query) {
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(query)) {
                return false;
            }
            // Tries every start where the whole query still fits inside value.
            for (int at = 0; at + query.length() <= value.length(); at++) {
                if (matchesAt(value, query, at)) {
                    return true;
                }
            }
            return false;
        }

        /** The query matches the start of value. */
        public static boolean matchesInitial(String value, String query) {
            return !TextUtils.isEmpty(value) && !TextUtils.isEmpty(query)
                    && query.length() <= value.length() && matchesAt(value, query, 0);
        }

        /** The query's characters match characters of value in order, with anything between. */
        public static boolean fuzzyMatch(String value, String query) {
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(query)) {
                return false;
            }
            int q = 0;
            // Greedy: each query character takes the first matching value character after the
            // previous one.
            for (int v = 0; v < value.length() && q < query.length(); v++) {
                if (same(value.charAt(v), query.charAt(q))) {
                    q++;
                }
            }
            return q == query.length();
        }

        private static boolean matchesAt(String value, String query, int at) {
            for (int i = 0; i < query.length(); i++) {
                if (!same(value.charAt(at + i), query.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        private static boolean same(char v, char q) {
            if (v == q) {
                return true;
            }
            // Syllables run from U+AC00 to U+D7A3, 588 (21 vowels × 28 finals) per initial
            // consonant. Example: '김' is U+AE40; 0x240 = 576, 576 / 588 = 0, so 'ㄱ'.
            return v >= 0xAC00 && v <= 0xD7A3 && INITIALS[(v - 0xAC00) / 588] == q;
        }
    }
}
