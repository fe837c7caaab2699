package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest {
    @Test
    public void imageIsDownSampledUnderThePixelLimitAndNonImagesGiveNull() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File image = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap thumb = ThumbnailLoader.loadThumbnail(-1, 40 * 40 * 4, image, RuntimeEnvironment.getApplication().getContentResolver(), false);
        assertEquals(50, thumb.getWidth());
        assertEquals(37, thumb.getHeight());

        File text = new File(dir, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        assertNull(ThumbnailLoader.loadThumbnail(-1, 6400, text, RuntimeEnvironment.getApplication().getContentResolver(), false));
    }
}
