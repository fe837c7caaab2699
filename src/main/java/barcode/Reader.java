/*
 * Declares one decode operation that turns a path, format, size and hints into a BitMatrix, or
 * fails with ReaderException.
 */
package barcode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitMatrix;

/**
 * a Reader's 'decode' methods
 * 
 *
 */
public interface Reader 
{
	public BitMatrix decode(String path, BarcodeFormat image, int width, int height, Map<DecodeHintType,?> hints) throws ReaderException;
}
