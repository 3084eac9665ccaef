/**
 * The objects on a battle map, tile codes 30 and up: columnType 61 to 86 are cover (crates,
 * rocks), others block until enabled. Script op 12 enables one; an enabled object is opened,
 * leaving its cell free.
 */
public final class UnitTable {
    static UnitTable[] columns;
    byte columnType;
    boolean enabled;
    byte x;
    byte y;

    /**
     * The index of the object on cell (x, y), or 0 when none is there.
     */
    static int findColumn(int x, int y) {
        for (int i = columns.length; --i > 0; ) {
            if (columns[i].x == x && columns[i].y == y) {
                return i;
            }
        }
        return 0;
    }
}
