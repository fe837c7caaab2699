package barcode;

import com.google.zxing.common.detector.MathUtils;

public class Point2 {
	
	private final float x;
	private final float y;
	
	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	// z component of the cross product of (p3 - p2) and (p1 - p2)
	private static float crossProduct(Point2 p1, Point2 p2, Point2 p3) {
		
		float x1 = p2.x;
		float y1 = p2.y;
		float x2 = p3.x - x1;
		float y2 = p3.y - y1;
		return x2 * (p1.y - y1) - y2 * (p1.x - x1);
	}
	/**
	 * 
	 * @param patterns array of three points
	 */
	public static void orderPoints(Point2[] patterns) {
	      // Find distances between pattern centers
	      float ab = distance(patterns[0], patterns[1]);
	      float bc = distance(patterns[1], patterns[2]);
	      float ac = distance(patterns[0], patterns[2]);
	      
	      Point2 topLeft;
	      Point2 topRight;
	      Point2 bottomLeft;
	      // Assume the one closest to the other two is the top-left pattern
	      if (bc >= ab && bc >= ac) {
	        // bc is the longest side, so patterns[0], opposite it, is the corner between the other
	        // two. Ties fall to the earlier branch.
	        topLeft = patterns[0];
	        topRight = patterns[1];
	        bottomLeft = patterns[2];
	      } else if (ac >= bc && ac >= ab) {
	        topLeft = patterns[1];
	        topRight = patterns[0];
	        bottomLeft = patterns[2];
	      } else {
	        topLeft = patterns[2];
	        topRight = patterns[0];
	        bottomLeft = patterns[1];
	      }
	      
	      // Use cross product to figure out whether bottomLeft and topRight are correct or flipped
	      float area = crossProduct(topRight, topLeft, bottomLeft);
	      // A negative value means topRight and bottomLeft were picked in the opposite turn order,
	      // so they swap. Zero, for collinear points, leaves them unchanged.
	      if (area < 0f) {
	        Point2 temp = topRight;
	        topRight = bottomLeft;
	        bottomLeft = temp;
	      }
	      
	      // Results go back into the caller's array in the order topRight, topLeft, bottomLeft.
	      // The array must hold at least three points.
	      patterns[0] = topRight;
	      patterns[1] = topLeft;
	      patterns[2] = bottomLeft;    		
	  }
	
  @Override
  public final boolean equals(Object o) {
    if (o instanceof Point2) {
      Point2 other = (Point2) o;
      return this.x == other.x && this.y == other.y;
    }
    return false;
  }	

	public static float distance(Point2 point1, Point2 point2) {
		
		return MathUtils.distance(point1.x, point1.y, point2.x, point2.y);
	}
	
    public final float getX() {
      return x;
    }

    public final float getY() {
      return y;
    }
    
    @Override
    public final int hashCode() {
      return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
    @Override
    public final String toString() {
      return "(" + x + ',' + y + ')';
    }
}
