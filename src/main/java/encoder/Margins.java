/*
 * Read-only holder of four integer margins: left, right, top and bottom.
 */
package encoder;

public final class Margins
{
	private int left;
	private int right;
	private int bottom;
	private int top;
	
	public int getLeft()
	{
	    return left;
	}
	
	public int getRight()
	{
	    return right;
	}
	
	public int getTop()
	{
	    return top;
	}
	
	public int getBottom()
	{
	    return bottom;        
	}    
  };
