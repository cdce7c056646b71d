package com.tordetix.droid.atlas;

/**
 * Represents a Rect (integers).
 */
public final class Rect {
	/**
	 * Create a new rectangle.
	 * @param x The X coordinate.
	 * @param y The Y coordinate.
	 * @param width The width.
	 * @param height The height.
	 */
	public Rect(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public int x;
	
	public int y;
	
	public int width;
	
	public int height;
	
	/**
	 * Return true if the specified rectangle is contained within this one.
	 * @param x X coordinate of the rectangle.
	 * @param y Y coordinate of the rectangle.
	 * @param width Width of the rectangle.
	 * @param height Height of the rectangle.
	 * @return boolean
	 */
	final public boolean contains(int x, int y, int width, int height){
		// Edges are inclusive, so a rect equal to this one is contained. The sums can overflow for
		// very large values.
		return (x >= this.x && y >= this.y
				&& x + width <= this.x + this.width
				&& y + height <= this.y + this.height);
	}
	
	/**
	 * Return true if the specified rectangle intersects this one.
	 * @param x X coordinate of the rectangle.
	 * @param y Y coordinate of the rectangle.
	 * @param width Width of the rectangle.
	 * @param height Height of the rectangle.
	 * @return boolean
	 */
	final public boolean intersects(int x, int y, int width, int height){
		// Comparisons are strict, so rects that only share an edge do not intersect. Example:
		// (0,0,10,10) and x = 10.
		return (x < this.x + this.width && y < this.y + this.height
				&& x + width > this.x && y + height > this.y);
	}
	
	@Override
	final public boolean equals(Object obj){
		if (obj == this){
			return true;
		}
		
		if (!(obj instanceof Rect)){
			return false;
		}
		
		// Check the values.
		Rect r = (Rect) obj;
			
		return (r.x == x && r.y == y && r.width == width && r.height == height);
	}
	
	@Override
	final public int hashCode(){
		// XOR lets swapped fields collide: (1,2,3,4) and (2,1,4,3) hash alike. This is still
		// consistent with equals.
		return (x ^ y ^ width ^ height);
	}
	
	@Override
	final public String toString(){
		return "Rectangle {" + x + ", " + y + ", " + width + ", " + height + "}";
	}
}
