package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.response.ErrorResponse;
import app.response.ResponseBase;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploaderTest {

  @Test
  public void bodyCarriesTextAndFilePartsAndReportsProgressUpTo100() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    byte[] content = new byte[50000];
    Arrays.fill(content, (byte) 'x');
    File photo = new File(context.getFilesDir(), "a b.jpg");
    Files.write(photo.toPath(), content);

    QueryParams params = new QueryParams();
    params.addParam("uploadFileName", "사진.jpg");
    params.addParam("file", QueryParams.toContentUri(photo.getAbsolutePath()));
    params.addParam("thumbFile", QueryParams.toContentUri(null));
    final List<Float> progress = new ArrayList<Float>();
    ProgressUploadCallback callback = new ProgressUploadCallback() {
      @Override public void onProgress(int requestId, String url, float percent) { progress.add(percent); }
      @Override public void onStart(int requestId, String url) { }
      @Override public ResponseBase parseResponse(int requestId, String url, String body) { return null; }
      @Override public void onSuccess(int requestId, String url, ResponseBase response) { }
      @Override public void onFailure(int requestId, int httpStatus, ErrorResponse error) { }
    };
    MultipartUploader.UploadTask task = new MultipartUploader.UploadTask(context, 7, "http://h/rest/file", params, callback);
    MultipartUploader.MultipartEntity entity = new MultipartUploader.MultipartEntity(task, context.getContentResolver(), params);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    entity.writeTo(out);
    shadowOf(Looper.getMainLooper()).idle();

    byte[] body = out.toByteArray();
    assertEquals(entity.getContentLength(), body.length);
    String boundary = entity.getContentType().getValue().replace("multipart/form-data; boundary=", "");
    String text = new String(body, StandardCharsets.UTF_8);
    assertTrue(text.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFileName\"\r\n"
        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n사진.jpg\r\n--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"file\"; filename=\"a b.jpg\"\r\n"));
    assertTrue(text.contains("\r\n\r\n" + new String(content, StandardCharsets.UTF_8) + "\r\n--" + boundary + "--\r\n"));
    assertFalse(text.contains("thumbFile"));

    assertTrue(progress.size() > 2);
    assertEquals(100f, progress.get(progress.size() - 1), 0f);
    for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
  }
}
