/*
 * Checks QrDetector against zxing's PDF417 Detector. On a rendered symbol, it must give the same
 * single set of corner points, together with the image's black matrix. On an inverted rendering,
 * it must still find one symbol, on a different matrix. On a QR code, it must give no points
 * rather than throw.
 */
package qrcode.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.qrcode.QRCodeWriter;

// The detector looks for PDF417 start/stop patterns, so a PDF417 symbol is what it finds.
public class QrDetectorTest {

	/**
	 * Renders the symbol as opaque black and white pixels and binarizes them with HybridBinarizer.
	 */
	private static BinaryBitmap bitmap(BitMatrix symbol, boolean inverted) {
		int w = symbol.getWidth();
		int h = symbol.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The != acts as exclusive-or, so inverted swaps which modules come out black.
				pixels[y * w + x] = symbol.get(x, y) != inverted ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
	}

	@Test
	public void findsTheCornersOfAPdf417Symbol() throws Exception {
		BinaryBitmap image = bitmap(new PDF417Writer().encode("hello pdf417 detector", BarcodeFormat.PDF_417, 400, 200), false);

		DetectorResult result = QrDetector.detect(image, null, false);

		List<ResultPoint[]> expected = Detector.detect(image, null, false).getPoints();
		assertEquals(1, result.getPoints().size());
		assertArrayEquals(expected.get(0), result.getPoints().get(0));
		// The result carries the same matrix the detector searched.
		assertEquals(image.getBlackMatrix(), result.getBits());
	}

	@Test
	public void retriesOnTheFlippedMatrixAndFindsNothingInAQrSymbol() throws Exception {
		BinaryBitmap inverted = bitmap(new PDF417Writer().encode("hello pdf417 detector", BarcodeFormat.PDF_417, 400, 200), true);
		DetectorResult flipped = QrDetector.detect(inverted, null, false);
		assertEquals(1, flipped.getPoints().size());
		assertTrue(flipped.getPoints().get(0)[0] != null);
		// The bits differ from the inverted image's black matrix, so the points were found on a
		// flipped copy.
		assertFalse(inverted.getBlackMatrix().equals(flipped.getBits()));

		BinaryBitmap qr = bitmap(new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200), false);
		// A QR symbol has none of the PDF417 start or stop patterns.
		assertTrue(QrDetector.detect(qr, null, false).getPoints().isEmpty());
	}
}
