/*
 * Pairs the bit matrix that detection ran on, possibly inverted, with the list of eight-slot
 * corner point arrays found in it.
 */
package qrcode.detector;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class DetectorResult {

	private final BitMatrix bits;
	private final List<ResultPoint[]> points;

	public DetectorResult(BitMatrix bits, List<ResultPoint[]> points) {
		this.bits = bits;
		this.points = points;
	}

	public BitMatrix getBits() {
		return this.bits;
	}

	public List<ResultPoint[]> getPoints() {
		return this.points;
	}

}
