/*
 * Numbers each Marker from a static counter when the instance is created; resetSerial sets the
 * counter back to zero. setIndex stores only the index.
 */
package unnamed;

import java.awt.Point;
import java.util.Vector;

public final class Marker
{
    public static int nextSerial = 0;

    public void setIndex(Point p, int index)
    {
	this.index = index;
    }

    public int serial = nextSerial++;

    static
    {
	String[] labels = {
	    "?", "a", "b", "c", "d", "e", "f", "g" };
    }
    public int index;


    public static final void resetSerial()
    {
	nextSerial = 0;
	Vector markers = new Vector(50);
    }



    public Marker(GoBoard2 board, int index)
    {
    }
}
