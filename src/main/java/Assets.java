/**
 * The campaign's fixed data: the world-map markers of the 26 stages and the extra marker, the
 * stage table, the stage sequence of each day and the item lists of the collection browser.
 */
public final class Assets {
    /**
     * Per stage: columns 0 to 3 unused, 4 level id, 5 terrain 1 to 4, 6 reward A, 7 reward B
     * (-1 none), 8 and 9 an extra marker whose visibility a win toggles (-1 none).
     */
    private static final byte[][] STAGES = {
        {0, 0, 0, 0, 22, 1, 45, 46, -1, -1},
        {0, 0, 0, 0, 1, 2, 54, 5, -1, -1},
        {0, 0, 0, 0, 2, 3, 56, 31, -1, -1},
        {0, 0, 0, 0, 3, 4, 52, 55, 0, -1},
        {0, 0, 0, 0, 4, 1, 20, 50, -1, -1},
        {0, 0, 0, 0, 5, 2, 22, 51, -1, -1},
        {0, 0, 0, 0, 6, 3, 53, 49, -1, 0},
        {0, 0, 0, 0, 7, 4, 37, 7, -1, -1},
        {0, 0, 0, 0, 8, 1, 38, 32, -1, -1},
        {0, 0, 0, 0, 9, 2, 16, 40, -1, -1},
        {0, 0, 0, 0, 10, 3, 23, 33, -1, -1},
        {0, 0, 0, 0, 11, 4, 24, 34, -1, -1},
        {0, 0, 0, 0, 12, 1, 17, 42, -1, -1},
        {0, 0, 0, 0, 13, 2, 25, 43, -1, -1},
        {0, 0, 0, 0, 14, 3, 18, 44, -1, -1},
        {0, 0, 0, 0, 15, 4, 26, 1, -1, -1},
        {0, 0, 0, 0, 0, 1, -1, -1, -1, -1},
        {0, 0, 0, 0, 17, 2, -1, 47, -1, -1},
        {0, 0, 0, 0, 0, 1, -1, -1, -1, -1},
        {0, 0, 0, 0, 0, 1, -1, -1, -1, -1},
        {0, 0, 0, 0, 20, 1, 27, 2, -1, -1},
        {0, 0, 0, 0, 21, 3, 48, -1, -1, -1},
        {0, 0, 0, 0, 0, 1, -1, -1, -1, -1},
        {0, 0, 0, 0, 0, 1, -1, -1, -1, -1},
        {0, 0, 0, 0, 9, 2, 39, 41, -1, -1},
        {0, 0, 0, 0, 20, 1, 28, 3, -1, -1}
    };
    /**
     * One row a day: row 0 is the prologue, rows 3/4, 6 to 9, 10/11, 12/13 and 14 to 17 are the
     * alternatives the day choices pick, row 18 holds the final.
     */
    private static final byte[][] SEQUENCES = {
        {0}, {1, 2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {24}, {10}, {11}, {12}, {13}, {14}, {15},
        {20}, {25}, {17, 21}
    };

    public static void load() {
        for (int s = 0; s < 26; s++) {
            Column c = new Column(61);
            c.offset = 12 + 12 * s;
            c.offsetY = 30 + s % 5 * 28;
            c.unload();
            GameCanvas.columns[s] = c;
        }
        Column extra = new Column(62);
        extra.offset = 150;
        extra.offsetY = 100;
        extra.unload();
        GameCanvas.extraColumns = new Column[] {extra};
        GameCanvas.stageTable = STAGES;
        GameCanvas.stageSequences = SEQUENCES;
        // Item ids of the eight collection categories, in the order of strings[77] to [84].
        int[] first = {0, 19, 30, 36, 40, 45, 49, 52, 57};
        for (int row = 0; row < 8; row++) {
            byte[] ids = new byte[first[row + 1] - first[row]];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = (byte) (first[row] + i);
            }
            GameCanvas.iconLists[row] = ids;
        }
    }
}
