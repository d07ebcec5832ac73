/*
 * Per-row or per-column growth flag, sizes and trailing padding.
 */
package unnamed;

public final class TrackInfo {

    //
    // Instance fields
    //

    public boolean growable = false;
    public int minSize = 0;
    public int prefSize = 0;
    public int padding = 0;

}
