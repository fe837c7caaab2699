package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryParamsTest {

  @Test
  public void appendParamsEncodesInOrderAfterTheRightSeparator() {
    QueryParams params = new QueryParams();
    assertEquals("https://h/p", params.appendParams("https://h/p"));

    params.addParam("ids", "a");
    params.addParam("ids", "b");
    params.addParam("q", "x y&z=한");
    params.addParam("empty", null);
    assertEquals("https://h/p?ids=a&ids=b&q=x+y%26z%3D%ED%95%9C&empty", params.appendParams("https://h/p"));
    assertEquals("https://h/p?t=1&ids=a&ids=b&q=x+y%26z%3D%ED%95%9C&empty", params.appendParams("https://h/p?t=1"));
  }

  @Test
  public void toContentUriMarksLocalPathsAsFileUris() {
    assertEquals("file:///sdcard/My%20Pics/a.jpg", QueryParams.toContentUri("/sdcard/My Pics/a.jpg"));
    assertEquals("content://media/external/images/1", QueryParams.toContentUri("content://media/external/images/1"));
    assertNull(QueryParams.toContentUri(""));
  }
}
