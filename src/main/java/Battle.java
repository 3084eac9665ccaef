import java.util.Random;

/**
 * One fight on a level map, and the roster and item table the campaign keeps between fights.
 */
public final class Battle {
    /**
     * The 16 heroes; the index is the hero id.
     */
    public static Hero[] heroes = new Hero[16];
    /**
     * Per item id 0 to 44: requiredSkill, requiredPower, attack, accuracy, defense, element,
     * ammoCost, energyGain. 0 to 18 main weapons, 19 to 29 off-hand (21 to 27 melee), 30 to 35
     * gear, 36 to 39 shields, 40 to 44 medkits (defense is the amount healed).
     */
    private static final byte[][] ITEMS = {
        {0, 15, 10, 60, 0, 0, 1, 5}, {1, 16, 13, 62, 0, 1, 1, 5}, {2, 17, 16, 64, 0, 2, 1, 5},
        {3, 18, 19, 66, 0, 3, 1, 5}, {4, 19, 22, 68, 0, 4, 1, 5}, {5, 20, 25, 70, 0, 5, 1, 5},
        {6, 21, 28, 72, 0, 0, 1, 5}, {7, 22, 31, 74, 0, 1, 1, 5}, {8, 23, 34, 76, 0, 2, 1, 5},
        {9, 24, 37, 78, 0, 3, 1, 5}, {10, 25, 40, 80, 0, 4, 1, 5}, {11, 26, 43, 82, 0, 5, 1, 5},
        {12, 27, 46, 84, 0, 0, 1, 5}, {13, 28, 49, 86, 0, 1, 1, 5}, {14, 29, 52, 88, 0, 2, 1, 5},
        {15, 30, 55, 90, 0, 3, 1, 5}, {20, 30, 60, 85, 0, 1, 2, 5}, {25, 33, 65, 85, 0, 2, 2, 5},
        {30, 36, 70, 85, 0, 4, 2, 5},
        {0, 10, 15, 70, 5, 0, 1, 3}, {6, 15, 22, 70, 5, 1, 1, 3},
        {0, 10, 8, 90, 0, 0, 0, 2}, {2, 12, 12, 90, 0, 1, 0, 2}, {4, 14, 16, 90, 0, 2, 0, 2},
        {6, 16, 20, 90, 0, 3, 0, 2}, {8, 18, 24, 90, 0, 4, 0, 2}, {10, 20, 28, 90, 0, 5, 0, 2},
        {12, 22, 32, 90, 0, 0, 0, 2},
        {15, 25, 40, 80, 0, 3, 1, 5}, {0, 10, 0, 0, 20, 0, 0, 0},
        {0, 10, 2, 0, 0, 0, 0, 0}, {4, 12, 5, 0, 0, 0, 0, 0}, {8, 14, 8, 0, 0, 0, 0, 0},
        {12, 16, 11, 0, 0, 0, 0, 0}, {16, 18, 14, 0, 0, 0, 0, 0}, {20, 20, 17, 0, 0, 0, 0, 0},
        {0, 10, 0, 0, 10, 0, 0, 0}, {3, 13, 0, 0, 15, 0, 0, 0}, {6, 16, 0, 0, 20, 0, 0, 0},
        {9, 19, 0, 0, 25, 0, 0, 0},
        {0, 10, 0, 0, 10, 0, 0, 0}, {4, 12, 0, 0, 15, 0, 0, 0}, {8, 14, 0, 0, 20, 0, 0, 0},
        {12, 16, 0, 0, 25, 0, 0, 0}, {16, 18, 0, 0, 30, 0, 0, 0}
    };
    public static ItemStats[] itemStats = new ItemStats[ITEMS.length];
    /**
     * Per hero: power, skill, defense, aiMode, kind (portrait page 40 + kind), class (Hero.stage).
     */
    private static final byte[][] ROSTER = {
        {22, 12, 10, 0, 0, 0}, {20, 10, 14, 0, 1, 0}, {24, 8, 12, 0, 2, 0}, {18, 14, 8, 0, 3, 0},
        {22, 12, 12, 0, 4, 0}, {20, 10, 16, 0, 5, 0}, {26, 6, 14, 0, 6, 0}, {18, 16, 6, 0, 7, 0},
        {25, 15, 10, 0, 8, 0}, {25, 12, 15, 0, 9, 0}, {30, 20, 20, 4, 10, 1}, {30, 20, 20, 4, 11, 1},
        {35, 15, 25, 1, 12, 2}, {28, 10, 20, 2, 13, 7}, {28, 10, 20, 2, 13, 7}, {28, 10, 20, 2, 13, 7}
    };
    /**
     * Fill and border colours of party places 0 to 3.
     */
    public static int[] slotColors = {0x2050c0, 0x20a040, 0xc0a000, 0xa030b0};
    public static int[] slotBorderColors = {0x80a0ff, 0x80f090, 0xfff060, 0xf090ff};
    public static int killScore;
    public static int timeScore;
    public static int hitScore;
    public static int outcome;
    public static boolean battleDone;
    public static boolean pauseRequested;
    public static int hitTime;
    private static Random random = new Random();

    static {
        for (int i = 0; i < ITEMS.length; i++) {
            byte[] r = ITEMS[i];
            itemStats[i] = new ItemStats(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
        }
    }

    /**
     * Builds the roster on the first call and resets every hero to its starting values. A new
     * game (newGame true) also restores the extra map markers.
     */
    public static void resetBattle(boolean newGame) {
        for (int i = 0; i < heroes.length; i++) {
            Hero h = heroes[i];
            if (h == null) {
                h = heroes[i] = new Hero(i, 0);
            }
            byte[] r = ROSTER[i];
            h.id = (byte) i;
            h.power = h.previousPower = r[0];
            h.skill = h.previousSkill = r[1];
            h.defense = h.previousDefense = r[2];
            h.aiMode = r[3];
            h.kind = r[4];
            h.stage = r[5];
            h.maxHealth = h.health = (byte) (r[0] / 2 + 10);
            h.baseAttack = 4;
            h.baseDefense = 1;
            h.buffTurns = 0;
            h.mainWeapon = 0;
            h.offHand = (byte) (i == 4 ? 36 : 19);
            h.gear = 30;
        }
        if (newGame) {
            for (int i = 0; i < GameCanvas.extraColumns.length; i++) {
                GameCanvas.extraColumns[i].setState(1);
                GameCanvas.extraColumns[i].visible = true;
            }
        }
    }

    /**
     * A random int from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    // ---- The fight itself: completed by the battle issue; until then only what compiles. ----
    public static Battle events;
    public static byte[] moveDirs = new byte[24];
    public static int pendingValue;
    public static int phase;
    boolean active;
    Menu input;
    Column overlay;
    int selection;
    byte[] tiles;
    UnitTable[] columns;
    int unitCount;
    short cursorCol;
    short cursorRow;
    int hoverX;
    int hoverY;
    int alertLevel;
    boolean scriptFlag;

    public Battle(GameCanvas game) {
    }

    public static void queueEvent(int who, int text) {
    }

    public static void nudge(Hero unit, int dx, int dy) {
    }

    public static void settle(Hero unit, int pose) {
    }

    public static void trigger(int a, int b) {
    }

    void onFrame(Column col, int page) {
    }

    void setScreenSize(int w, int h) {
    }

    void tick() {
    }

    void draw() {
    }

    void onKeyPressed(int keyCode, int gameAction) {
    }

    void onKeyReleased(int keyCode, int gameAction) {
    }

    void handleCheat(String code) {
    }

    void releaseImages() {
    }

    void finish(boolean freeImages, boolean leave) {
    }

    void aimAt(int x0, int y0, int x1, int y1) {
    }

    boolean isBlocked(int from, int to) {
        return false;
    }

    int rangeScore(Hero shooter, int px, int py, int weapon) {
        return 0;
    }

    int damageEstimate(Hero attacker, Hero defender, int weapon, boolean roll) {
        return 0;
    }

    void attack(Hero target, int weapon) {
    }

    void assist(Hero target, int item) {
    }

    void moveCursor(int px, int py) {
    }

    void confirmMove() {
    }

    void cancelMove() {
    }

    void spawn(int unit, int x, int y, int b, int c) {
    }

    void warpTo(int px, int py) {
    }

    void setLocked(boolean locked) {
    }
}
