package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilTest {

  @Test
  public void stripHtmlGivesTheTextOfAFragment() {
    assertEquals("a & b\nc", HtmlUtil.stripHtml("<p>a &amp; <b>b</b><br>c<img src=\"x.png\"></p>"));
    assertNull(HtmlUtil.stripHtml(null));
  }
}
