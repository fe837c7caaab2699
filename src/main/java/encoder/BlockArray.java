/*
 * Holds one Block per column and turns them into a byte matrix.
 */
package encoder;

import java.lang.reflect.Array;

public final class BlockArray 
{
	  private final Block[] blocks;
	  private int index;
	  private final int size;
	  private final int columns;

	  BlockArray(int noOfColumns, int initialWidth) 
	  {
	    blocks = new Block[noOfColumns];
	    for (int i = 0, length = blocks.length; i < length; i++) 
	    {
	      blocks[i] = new Block(17 * (initialWidth + 4) + 1);
	    }
	    this.size = 17 * initialWidth;
	    this.columns = noOfColumns;
	    // Starts at -1, so advance must be called before the first current.
	    this.index = -1;
	  }

	  public byte[][] toMatrix(int moduleWidth, int rowHeight) 
	  {
	    byte[][] matrix = (byte[][]) Array.newInstance(byte.class, columns * rowHeight, size * moduleWidth);
	    for (int i = 0, len = columns * rowHeight; i < len; i++) 
	    {
	      // Rows fill bottom-up, and each block is repeated rowHeight times. With 2 columns and
	      // rowHeight 3, block 0 fills rows 5, 4 and 3, and block 1 fills rows 2, 1 and 0.
	      int row = len - i - 1;
	      Block block = blocks[i/rowHeight];
	      matrix[row] = block.scale(moduleWidth);
	    }
	    return matrix;
	  }

	  Block current() 
	  {
	    return blocks[index];
	  }

	  void advance() 
	  {
	    index++;
	  }
}
