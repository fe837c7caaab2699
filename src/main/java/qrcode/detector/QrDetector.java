/*
 * Finds barcode guard patterns in a black-and-white image by scanning pixel rows for runs whose
 * widths fit fixed module ratios. detect runs collectPatternGroups, which calls findCornerPatterns
 * once per symbol. That searches the top-width pattern first, then the side-width pattern starting
 * from the first one's top-row end. findEdgePatterns finds each pattern's first and last rows
 * through scatterPoint, whose candidate windows computeRatioError scores. If nothing is found, the
 * scan repeats on an inverted copy.
 */
package qrcode.detector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class QrDetector {

	/**
	 * Edge results arrive as top-row start, top-row end, last-row start and last-row end. So slot
	 * 4 is the first pattern's top-row end and slot 2 the second pattern's.
	 */
	private static final int[] LEFT_ROW_INDEXES = new int[] { 0, 4, 1, 5 };
	private static final int[] RIGHT_ROW_INDEXES = new int[] { 6, 2, 7, 3 };
	/**
	 * Module widths of alternating runs, starting with a set-pixel run; a match needs exactly as
	 * many runs as entries.
	 */
	private static final int[] TOP_PATTERN_WIDTHS = new int[] { 8, 1, 1, 1, 1, 1, 1, 3 };
	private static final int[] SIDE_PATTERN_WIDTHS = new int[] { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

	private static void scatterPoints(ResultPoint[] slots, ResultPoint[] points, int[] indices) {
		for(int i = 0; i < indices.length; ++i) {
			slots[indices[i]] = points[i];
		}
	}

	/**
	 * Scans from the top left and stops after the first group unless multiple is set. With
	 * multiple set, each found group moves the start to its right end to look for a neighbour.
	 * When that search fails, the scan restarts at x 0, five rows below the lowest last row found
	 * so far.
	 */
	private static List<ResultPoint[]> collectPatternGroups(boolean multiple, BitMatrix image) {
		List<ResultPoint[]> result = new ArrayList<ResultPoint[]>();
		boolean moved = false;
		int startX = 0;
		int startY = 0;

		while(startY < image.getHeight()) {
			ResultPoint[] corners = findCornerPatterns(image, startY, startX);
			// A group counts when the first pattern's top-row start or the second pattern's
			// last-row end exists.
			if(corners[0] != null || corners[3] != null) {
				result.add(corners);
				if(multiple) {
					// Prefer the second pattern's top-row end, falling back to the first
					// pattern's.
					if(corners[2] != null) {
						startX = (int)corners[2].getX();
						startY = (int)corners[2].getY();
					} else {
						startX = (int)corners[4].getX();
						startY = (int)corners[4].getY();
					}

					moved = true;
					continue;
				}
			} else if(moved) {
				moved = false;
				startX = 0;
				Iterator<ResultPoint[]> iterator = result.iterator();
				ResultPoint[] e;
				while(iterator.hasNext()) {
					e = iterator.next();
					if(e[1] != null) {
						// Slots 1 and 3 hold the two patterns' last rows, so startY reaches the
						// lowest bottom edge over all groups.
						startY = (int)Math.max((float)startY, (float)e[1].getY());
					}

					if(e[3] != null) {
						startY = Math.max(startY, (int)e[3].getY());
					}
				}

				startY += 5;
				continue;
			}

			break;
		}

		return result;
	}

	// detects the barcode corners, retrying on the inverted matrix when nothing is found
	public static DetectorResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws NotFoundException {
		// Flipping a clone leaves the bitmap's own matrix unchanged, and the result carries
		// whichever matrix produced the points.
		BitMatrix matrix = image.getBlackMatrix();
		List<ResultPoint[]> result = collectPatternGroups(multiple, matrix);
		if(result.isEmpty()) {
			matrix = matrix.clone();
			matrix.flip();
			result = collectPatternGroups(multiple, matrix);
		}

		return new DetectorResult(matrix, result);
	}

	/**
	 * Returns the start and end x of the first window of runs in one row that fits pattern, or
	 * null. counters is a caller buffer that is reset here and reused across calls.
	 */
	private static int[] scatterPoint(BitMatrix image, int startX, int startY, int limit, boolean whiteToBlack, int[] pattern, int[] counters) {
		int counterPosition = 0;
		int numCounters = counters.length;
		Arrays.fill(counters, 0, numCounters, 0);

		// step back over at most three set pixels
		while(image.get(startX, startY) && startX > 0) {
			if(counterPosition++ >= 3) {
				break;
			}

			--startX;
		}

		int patternLength = pattern.length;
		int patternScore = 0;
		int patternStart = startX;

		for(; startX < limit; ++startX) {
			boolean isSet = image.get(startX, startY);
			if(isSet ^ whiteToBlack) {
				++counters[patternScore];
			} else {
				if(patternScore == patternLength - 1) {
					if(computeRatioError(counters, pattern, 0.8F) < 0.42F) {
						return new int[] { patternStart, startX };
					}

					// On a poor fit, drop the first bar and space pair and shift the remaining
					// counts left by two; e.g. start 10 with counts 3 and 2 becomes start 15.
					patternStart += counters[0] + counters[1];
					System.arraycopy(counters, 2, counters, 0, patternLength - 2);
					counters[patternLength - 2] = 0;
					counters[patternLength - 1] = 0;
					--patternScore;
				} else {
					++patternScore;
				}

				counters[patternScore] = 1;
				whiteToBlack = !whiteToBlack;
			}
		}

		// A window that reaches limit is tested once more, ending at the last scanned column.
		if(patternScore == patternLength - 1 && computeRatioError(counters, pattern, 0.8F) < 0.42F) {
			return new int[] { patternStart, startX - 1 };
		}

		return null;
	}

	// sliding window
	private static ResultPoint[] findEdgePatterns(BitMatrix image, int maxY, int maxX, int rowOffset, int offset, int[] dispose) {
		// Yields top-row start and end, then last-row start and end; all are null when no row
		// matches or the match spans fewer than 10 rows.
		ResultPoint[] cornerPoints = new ResultPoint[4];
		int[] counters = new int[dispose.length];
		int startY = rowOffset;
		boolean found = false;

		while(startY < maxY) {
			int[] args = scatterPoint(image, offset, startY, maxX, false, dispose, counters);
			if(args == null) {
				startY += 5;
				continue;
			}

			// move up to the first row that still shows the pattern
			while(startY > 0) {
				--startY;
				int[] previous = scatterPoint(image, offset, startY, maxX, false, dispose, counters);
				if(previous == null) {
					++startY;
					break;
				}

				args = previous;
			}

			cornerPoints[0] = new ResultPoint((float)args[0], (float)startY);
			cornerPoints[1] = new ResultPoint((float)args[1], (float)startY);
			found = true;
			break;
		}

		int i;
		i = startY + 1;
		if(found) {
			// Each downward scan restarts at the previous start x and accepts a row only if both
			// ends stay within 5 pixels. rowOffset counts consecutive misses, and 26 misses end
			// the search.
			int[] args = new int[] { (int)cornerPoints[0].getX(), (int)cornerPoints[1].getX() };
			rowOffset = 0;
			while(i < maxY) {
				int[] args2 = scatterPoint(image, args[0], i, maxX, false, dispose, counters);
				if(args2 != null && Math.abs(args[0] - args2[0]) < 5 && Math.abs(args[1] - args2[1]) < 5) {
					args = args2;
					rowOffset = 0;
				} else {
					if(rowOffset > 25) {
						break;
					}

					++rowOffset;
				}

				++i;
			}

			// Backs off the misses to the last matching row; e.g. a match at row 100 then 26
			// misses stops at i 127, and 127 - 27 = 100.
			i -= rowOffset + 1;
			cornerPoints[2] = new ResultPoint((float)args[0], (float)i);
			cornerPoints[3] = new ResultPoint((float)args[1], (float)i);
		}

		if(i - startY < 10) {
			for(int j = 0; j < 4; ++j) {
				cornerPoints[j] = null;
			}
		}

		return cornerPoints;
	}

	// start pattern corners go to slots 0, 4, 1, 5 and stop pattern corners to 6, 2, 7, 3
	private static ResultPoint[] findCornerPatterns(BitMatrix image, int startY, int startX) {
		// The side pattern search starts at the top pattern's top-row end when one was found, else
		// at the same start point.
		int row = image.getHeight();
		int column = image.getWidth();
		ResultPoint[] result = new ResultPoint[8];
		scatterPoints(result, findEdgePatterns(image, row, column, startY, startX, QrDetector.TOP_PATTERN_WIDTHS), QrDetector.LEFT_ROW_INDEXES);
		int newStartX = startX;
		int newStartY = startY;
		if(result[4] != null) {
			newStartX = (int)result[4].getX();
			newStartY = (int)result[4].getY();
		}

		scatterPoints(result, findEdgePatterns(image, row, column, newStartY, newStartX, QrDetector.SIDE_PATTERN_WIDTHS), QrDetector.RIGHT_ROW_INDEXES);
		return result;
	}

	/**
	 * Scales run widths to modules, returning infinity if any run deviates by more than precision
	 * times pixels per module. Otherwise it returns the summed deviation over total pixels. E.g.
	 * 8,1,1,1,1,1,1,3 against 17,2,2,2,2,2,2,5 gives scale 2 and deviations 1 and 1, so 2/34,
	 * about 0.06.
	 */
	private static float computeRatioError(int[] counters, int[] ratios, float precision_to_count_scale) {
		int size = counters.length;
		int total = 0;
		int total_ratio = 0;
		for(int i = 0; i < size; ++i) {
			total += counters[i];
			total_ratio += ratios[i];
		}

		if(total < total_ratio) {
			return Float.POSITIVE_INFINITY;
		}

		float size_count_scale = (float)total / (float)total_ratio;
		precision_to_count_scale *= size_count_scale;
		float sum = 0.f;

		for(int i2 = 0; i2 < size; ++i2) {
			int count = counters[i2];
			float scaled_ratio = (float)ratios[i2] * size_count_scale;
			float variance = ((float)count) > scaled_ratio ? ((float)count) - scaled_ratio : scaled_ratio - ((float)count);
			if(variance > precision_to_count_scale) {
				return Float.POSITIVE_INFINITY;
			}

			sum += variance;
		}

		return sum / ((float)total);
	}

}
