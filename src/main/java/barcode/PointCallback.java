/*
 * Receives each point a caller reports as found.
 */
package barcode;

public interface PointCallback 
{
	public void foundPoint(Point2 foundPoint);
}
