package barcode;

import java.util.Map;

import common.DecodeResult;

/**
 * a Reader's 'decode' methods
 * 
 *
 */
public interface Reader 
{
	/**
	 * Failures surface as the checked ReaderException. Hint values may be of any type per key.
	 */
	public DecodeResult decode(String path, CodeFormat image, int width, int height, Map<HintKey,?> hints) throws ReaderException;
}
