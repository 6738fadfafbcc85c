package unnamed;

// A track segment; its points lie in points as x, y pairs relative to its origin
public final class Route {
    /**
     * This is shared by all segments. The bytes for a segment run from pointOffset for 2 × length
     * bytes.
     */
    public static byte[] points;
    public Creature occupant;
    public boolean forward;
    public boolean isFirst;
    public Route next, previous;
    public int length;
    public int originX, originY;
    public int pointOffset;

    /**
     * This is a byte index into points, not a point index.
     */
    public final int getPointOffset() {
        return this.pointOffset;
    }

    public final int getPointCount() {
        return this.length;
    }
}
