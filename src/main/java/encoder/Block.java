/*
 * Holds one row of modules as one byte each, 1 for set, filled from the left by appendBits. scale
 * widens the row by a module width.
 */
package encoder;

final class Block 
{
	private final byte[] data;
	private int position;

	Block(int lengthOfBlock) 
	{
		data = new byte[lengthOfBlock];
		position = 0;
	}

	byte[] scale(int moduleWidth) 
	{
		int size = data.length * moduleWidth;
		byte[] scaled = new byte[size];
		for (int i = 0; i < size; i++) 
		{
			// Each byte repeats moduleWidth times; with width 2, data {1,0} becomes {1,1,0,0}.
			scaled[i] = data[i / moduleWidth];
		}
		return scaled;
	}

	private void setBit(int position, boolean bit) 
	{
		data[position] = (byte) (bit ? 1 : 0);
	}

	void appendBits(boolean bit, int noOfTimes) 
	{
		for (int i = 0; i < noOfTimes; i++) 
		{
			setBit(position++, bit);
		}
	}
}
