import java.util.Vector;

/**
 * Reachable cells and shortest paths on a battle map. Method arguments are pixels (cell * 22);
 * open[] and the path entries are cells, indexed y * width + x.
 */
public final class PathGrid {
    /**
     * Set by UnitAi around its searches; the searches here do not depend on it.
     */
    static boolean busy;
    /**
     * After mark: the cells the unit at the marked cell can end its move on, its own included.
     */
    boolean[] open;
    /**
     * After findPath: Short entries (y << 8) | x from the goal (index 0) back to the start.
     */
    Vector path = new Vector();
    /**
     * Cells a unit may cross in one move.
     */
    int range = 4;
    private byte[] tiles;
    private byte[] ground;
    private int width;
    private byte[] dist;
    private short[] prev;
    private short[] queue;

    /**
     * tiles holds the units and objects (-1 free) and ground the terrain of each cell; both
     * arrays are shared with the battle, so the grid always sees the current positions.
     */
    PathGrid(byte[] tiles, byte[] ground, int width) {
        this.tiles = tiles;
        this.ground = ground;
        this.width = width;
        int n = tiles.length;
        open = new boolean[n];
        dist = new byte[n];
        prev = new short[n];
        queue = new short[n];
    }

    /**
     * Offset of one step in direction d: 0 left, 1 right, 2 up, 3 down (Battle.moveDirs codes).
     */
    int step(int d) {
        return d == 0 ? -1 : d == 1 ? 1 : d == 2 ? -width : width;
    }

    /**
     * Walls (1) and water (3) stop units; floor (0) and brush (2) do not.
     */
    boolean passable(int i) {
        return i >= 0 && i < ground.length && (ground[i] & 1) == 0;
    }

    /**
     * Fills open[] with the cells within range of (px, py) reachable over passable free cells.
     */
    void mark(int px, int py, boolean allies) {
        int n = tiles.length;
        for (int i = 0; i < n; i++) {
            open[i] = false;
            dist[i] = -1;
        }
        int start = py / 22 * width + px / 22;
        if (start < 0 || start >= n) {
            return;
        }
        dist[start] = 0;
        open[start] = true;
        queue[0] = (short) start;
        for (int head = 0, tail = 1; head < tail; head++) {
            int c = queue[head];
            if (dist[c] >= range) {
                continue;
            }
            for (int d = 0; d < 4; d++) {
                int m = c + step(d);
                if (passable(m) && dist[m] < 0 && tiles[m] < 0) {
                    dist[m] = (byte) (dist[c] + 1);
                    open[m] = true;
                    queue[tail++] = (short) m;
                }
            }
        }
    }

    /**
     * Writes the route of the last mark to cell to into dirs: dirs[23] is the first step,
     * dirs[22] the second, and -1 ends it. An unreachable cell gives no step.
     */
    void route(int to, byte[] dirs) {
        dirs[23] = -1;
        if (to < 0 || to >= open.length || !open[to]) {
            return;
        }
        int steps = dist[to];
        for (int s = steps, c = to; s > 0; s--) {
            for (int d = 0; d < 4; d++) {
                int m = c - step(d);
                if (m >= 0 && m < open.length && dist[m] == s - 1) {
                    dirs[24 - s] = (byte) d;
                    c = m;
                    break;
                }
            }
        }
        if (steps < 24) {
            dirs[23 - steps] = -1;
        }
    }

    /**
     * Shortest path over the whole map, through free passable cells; an occupied goal cannot be
     * reached. open[] is left as it is.
     */
    boolean findPath(int fromPx, int fromPy, int toPx, int toPy) {
        path.removeAllElements();
        int n = tiles.length;
        int start = fromPy / 22 * width + fromPx / 22;
        int goal = toPy / 22 * width + toPx / 22;
        if (start < 0 || start >= n || goal < 0 || goal >= n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            prev[i] = -1;
        }
        prev[start] = (short) start;
        queue[0] = (short) start;
        for (int head = 0, tail = 1; head < tail && prev[goal] < 0; head++) {
            int c = queue[head];
            for (int d = 0; d < 4; d++) {
                int m = c + step(d);
                if (passable(m) && prev[m] < 0 && tiles[m] < 0) {
                    prev[m] = (short) c;
                    queue[tail++] = (short) m;
                }
            }
        }
        if (prev[goal] < 0) {
            return false;
        }
        for (int c = goal; ; c = prev[c]) {
            path.addElement(new Short((short) (c / width << 8 | c % width)));
            if (c == start) {
                return true;
            }
        }
    }

    /**
     * The ground of the cell: 0 floor, 1 wall, 2 brush (cover), 3 water.
     */
    int regionAt(int px, int py) {
        int i = py / 22 * width + px / 22;
        return i >= 0 && i < ground.length ? ground[i] : 1;
    }
}
