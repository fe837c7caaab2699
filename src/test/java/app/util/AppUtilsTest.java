package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

  @Test
  public void byteLengthFilterKeepsInputWithinTheByteLimit() {
    AppUtils.ByteLengthFilter filter = new AppUtils.ByteLengthFilter(7, "UTF-8");
    SpannableStringBuilder ab = new SpannableStringBuilder("ab");
    assertEquals("가", filter.filter("가나", 0, 2, ab, 2, 2).toString()); // 2 + 3 fits, + 3 more does not
    assertNull(filter.filter("c", 0, 1, ab, 2, 2));                      // fits: accepted as typed
    assertEquals("", filter.filter("가", 0, 1, new SpannableStringBuilder("abcde"), 5, 5).toString());
    assertNull(filter.filter("가", 0, 1, new SpannableStringBuilder("abcde"), 0, 2)); // replaced text frees room
  }

  @Test
  public void stringMatcherMatchesHangulInitials() {
    assertTrue(AppUtils.StringMatcher.matches("홍길동", "ㄱㄷ"));
    assertTrue(AppUtils.StringMatcher.matches("홍길동", "길ㄷ"));
    assertFalse(AppUtils.StringMatcher.matches("홍길동", "ㄷㄱ"));
    assertTrue(AppUtils.StringMatcher.matchesInitial("홍길동", "ㅎㄱ"));
    assertFalse(AppUtils.StringMatcher.matchesInitial("홍길동", "ㄱㄷ"));
    assertTrue(AppUtils.StringMatcher.fuzzyMatch("kim@example.com", "kex"));
    assertFalse(AppUtils.StringMatcher.fuzzyMatch("abc", "cb"));
    assertFalse(AppUtils.StringMatcher.matches("abc", ""));
  }

  @Test
  public void messageIdsAreUniqueOrderedAndCarryClientAndTime() {
    String first = AppUtils.buildMessageId("dev_1");
    String second = AppUtils.buildMessageId("dev_1");
    assertNotEquals(first, second);
    assertTrue(AppUtils.parseTimestamp(second) > AppUtils.parseTimestamp(first));
    assertTrue(Math.abs(AppUtils.parseTimestamp(first) - System.currentTimeMillis()) < 60000);
    assertEquals("dev_1", AppUtils.resolveName("user", first));
    assertEquals("user", AppUtils.resolveName("user", "plain"));
    assertEquals(0, AppUtils.parseTimestamp("dev_x"));
  }

  @Test
  public void highlightColoursEveryMatchAndCutsAroundTheFirst() {
    SpannableString all = AppUtils.highlightKeyword("ab", "xAByab");
    ForegroundColorSpan[] spans = all.getSpans(0, all.length(), ForegroundColorSpan.class);
    assertEquals(2, spans.length);
    assertEquals(Arrays.asList(1, 4), Arrays.asList(all.getSpanStart(spans[0]), all.getSpanStart(spans[1])));

    Spanned excerpt = AppUtils.highlightText("hij", "0123456789abcdefghij", 8);
    assertEquals("…cdefghij", excerpt.toString());
    ForegroundColorSpan[] hit = excerpt.getSpans(0, excerpt.length(), ForegroundColorSpan.class);
    assertEquals(6, excerpt.getSpanStart(hit[0]));
  }

  @Test
  public void urlHelpersPickSeparatorAndReadParameters() {
    assertEquals("?", AppUtils.getQuerySeparator("https://h/p"));
    assertEquals("&", AppUtils.getQuerySeparator("https://h/p?a=1"));
    assertEquals("", AppUtils.getQuerySeparator("https://h/p?"));
    assertEquals("12 3", AppUtils.buildParam("https://m/read?rcvMailSn=12%203&x=1", "rcvMailSn"));
    assertNull(AppUtils.buildParam("mailto:a@b.c", "x"));
  }

  @Test
  public void listTimesShowTheTimeTodayAndTheDateOtherwise() {
    Context context = RuntimeEnvironment.getApplication();
    long now = new GregorianCalendar(2024, Calendar.MAY, 3, 15, 0).getTimeInMillis();
    long morning = new GregorianCalendar(2024, Calendar.MAY, 3, 9, 5).getTimeInMillis();
    long lastYear = new GregorianCalendar(2023, Calendar.DECEMBER, 30, 9, 5).getTimeInMillis();
    assertEquals(AppUtils.formatTime(context, morning), AppUtils.formatTime(context, morning, now));
    assertEquals(AppUtils.formatDate(context, lastYear, now), AppUtils.formatTime(context, lastYear, now));
    assertTrue(AppUtils.formatDate(context, lastYear, now).contains("2023"));
    assertFalse(AppUtils.formatDate(context, morning - 86400000L, now).contains("2024"));
    assertEquals("999+", AppUtils.formatCount(1000));
  }

  @Test
  public void getWeekIsEqualWithinOneCalendarWeekOnly() {
    Calendar us = Calendar.getInstance(Locale.US); // weeks start on Sunday
    long sunday = new GregorianCalendar(2024, Calendar.MAY, 5, 8, 0).getTimeInMillis();
    long saturday = new GregorianCalendar(2024, Calendar.MAY, 11, 23, 0).getTimeInMillis();
    long saturdayBefore = new GregorianCalendar(2024, Calendar.MAY, 4, 23, 0).getTimeInMillis();
    assertEquals(AppUtils.getWeek(us, sunday), AppUtils.getWeek(us, saturday));
    assertNotEquals(AppUtils.getWeek(us, sunday), AppUtils.getWeek(us, saturdayBefore));
  }

  @Test
  public void pickedFilesAreCopiedUnderUniqueNamesAndCleared() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File source = new File(context.getFilesDir(), "in.txt");
    Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

    File first = AppUtils.copyUriToFile(context, Uri.fromFile(source));
    File second = AppUtils.copyUriToFile(context, Uri.fromFile(source));
    assertEquals("in.txt", first.getName());
    assertEquals("in-2.txt", second.getName());
    assertEquals("hello", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));

    AppUtils.clearPendingUri(context);
    assertFalse(first.exists() || second.exists());
    assertTrue(source.exists());
  }

  @Test
  public void loginEncodingDecryptsWithTheSharedKey() throws Exception {
    String sealed = AppUtils.encode("p@ss 비번");
    assertNotEquals(sealed, AppUtils.encode("p@ss 비번")); // fresh IV each time
    byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
    byte[] key = MessageDigest.getInstance("SHA-256").digest("com.lorsatix.mthink/login".getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
    assertEquals("p@ss 비번", new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8));
    assertNull(AppUtils.encode(null));
  }
}
