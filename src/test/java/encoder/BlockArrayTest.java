/*
 * Checks that toMatrix repeats each module across 2 columns and 3 rows, and that it places the
 * first block in the bottom rows.
 */
package encoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlockArrayTest {

	@Test
	public void toMatrixScalesEachModuleAndStacksBlocksBottomUp() {
		BlockArray blocks = new BlockArray(2, 1);
		blocks.advance();
		blocks.current().appendBits(true, 2);
		blocks.current().appendBits(false, 1);
		blocks.advance();
		blocks.current().appendBits(false, 1);
		blocks.current().appendBits(true, 1);

		byte[][] matrix = blocks.toMatrix(2, 3);

		assertEquals(6, matrix.length);
		assertEquals((17 * 5 + 1) * 2, matrix[0].length);
		// Block 0 holds bits 1,1,0, so its rows start 1,1,1,1,0,0. Block 1 holds 0,1, so its rows
		// start 0,0,1,1 and then unset zeros.
		for (int row = 0; row < 6; row++) {
			// block 0 fills rows 3..5, block 1 rows 0..2
			byte[] start = row >= 3 ? new byte[] { 1, 1, 1, 1, 0, 0 } : new byte[] { 0, 0, 1, 1, 0, 0 };
			for (int x = 0; x < start.length; x++) {
				assertEquals(start[x], matrix[row][x]);
			}
		}
	}
}
