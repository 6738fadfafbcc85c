package unnamed;

// The six slot positions around a creature's centre, one a colour
public final class Offsets {
    /**
     * Index i is slot i. Slot 0 is above the centre, and the rest follow clockwise in screen
     * coordinates.
     */
    public static final int[] slotOffsetX = {0, 5, 5, 0, -5, -5};
    public static final int[] slotOffsetY = {-6, -3, 3, 6, 3, -3};
}
