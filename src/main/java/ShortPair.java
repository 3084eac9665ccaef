/**
 * Holds a mutable pair of shorts, with a shared static array.
 */
public final class ShortPair {

    public short x;
    public short y;
    public static ShortPair[] pool;

    public ShortPair(final short x, final short y) {
        this.x = x;
        this.y = y;
    }
}
