import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
     * Per hero: power, skill, defense, aiMode, kind (portrait page 40 + kind), class
     * (Hero.unitClass).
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
            h.unitClass = r[5];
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

    // ---- The fight ----
    /**
     * Receives Animation's frame events: the running battle (onFrame does nothing).
     */
    public static Battle events;
    /**
     * The route moveCursor plans: moveDirs[23] is the first step, -1 ends it; 0 left, 1 right,
     * 2 up, 3 down.
     */
    public static byte[] moveDirs = new byte[24];
    /**
     * Set by script ops 15 and 16: above 0, the party wins once it has held out that many turns.
     */
    public static int turnLimit;
    /**
     * Script op 14 moves it from 17 to 18 and from 19 to 20; the battle itself leaves it at 0.
     */
    public static int phase;
    /**
     * Dialogs to open, each (speaker << 8) | index into GameCanvas.extraTexts.
     */
    private static Vector dialogs = new Vector();
    private static final String[] KINDS = {"Raider", "Gunner", "Brute", "Sniper"};
    /**
     * Floor colour per terrain 1 to 4: woods, plains, town, hills.
     */
    private static final int[] FLOOR = {0x2e5d2a, 0x6b8a3a, 0x6a6a6a, 0x8a7040};
    private GameCanvas game;
    /**
     * True while a dialog is up; input shows it, and Battle.pauseRequested closes it.
     */
    boolean active;
    Menu input;
    Column overlay;
    /**
     * 0 nothing selected, 1 a unit shows where it can go, 2 it has moved and may act.
     */
    int selection;
    /**
     * Per cell: -1 free, 0 to 3 party place, 4 to 29 computer unit 0 to 25, 30 up map object.
     */
    byte[] tiles;
    UnitTable[] columns;
    int unitCount = 4;
    short shooterCol;
    short shooterRow;
    int aimEndX;
    int aimEndY;
    /**
     * Attacks the party has made; script condition 7 holds while it is 0.
     */
    int alertLevel;
    boolean scriptFlag;
    /**
     * Per cell: 0 floor, 1 wall, 2 brush (cover from fire), 3 water.
     */
    private byte[] ground;
    private int width;
    private int height;
    private int terrain;
    private int left;
    private byte[] starts = new byte[8];
    private PathGrid grid;
    private UnitAi ai;
    private Hero[] party = new Hero[4];
    private Hero[] cpu = new Hero[0];
    /**
     * Stands in the empty party places, with health 0.
     */
    private Hero dummy;
    private boolean[] acted = new boolean[4];
    /**
     * 0 the player's turn, 1 the party's computer-led members, 2 the computer's side.
     */
    private int side;
    private int turn = 1;
    private int next;
    private int wait;
    private Hero sel;
    private boolean useOff;
    private Hero actor;
    private boolean ordered;
    private boolean actionDone;
    private boolean walking;
    private byte[] route = new byte[24];
    private int walkStep;
    private int walkTick;
    private int cx;
    private int cy;
    private int key;
    private int action;
    private int lastKey;
    private int lastAction;
    private boolean held;
    private int heldTicks;
    private boolean locked = true;
    private String note;
    private int noteX;
    private int noteY;
    private int noteTime;
    private int speaker = -1;
    private int frames;
    private boolean released;

    /**
     * Loads the level GameCanvas.progress and the item icons; the party comes in setScreenSize.
     */
    public Battle(GameCanvas game) {
        this.game = game;
        events = this;
        killScore = timeScore = hitScore = outcome = turnLimit = phase = hitTime = 0;
        battleDone = pauseRequested = false;
        GameCanvas.battleRunning = GameCanvas.battleReady = false;
        dialogs.removeAllElements();
        GameCanvas.setLoadProgress(0);
        try {
            // "/lv" holds one record per level id 0 to 22, each led by its length.
            DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/lv"));
            for (int i = GameCanvas.progress; --i >= 0; ) {
                d.skipBytes(d.readUnsignedShort());
            }
            d.readUnsignedShort();
            width = d.read();
            height = d.read();
            terrain = d.read();
            ground = new byte[width * height];
            d.readFully(ground);
            tiles = new byte[ground.length];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = -1;
            }
            grid = new PathGrid(tiles, ground, width);
            columns = UnitTable.columns = new UnitTable[d.read()];
            for (int i = 0; i < columns.length; i++) {
                UnitTable o = columns[i] = new UnitTable();
                o.x = d.readByte();
                o.y = d.readByte();
                o.columnType = d.readByte();
                tiles[o.y * width + o.x] = (byte) (30 + i);
            }
            d.readFully(starts);
            cpu = new Hero[d.read()];
            for (int i = 0; i < cpu.length; i++) {
                // kind (page 16 + kind), cell, mode, unitType, weapons, health, skill, defense
                int kind = d.read();
                Hero h = cpu[i] = new Hero(16 + kind, 0);
                h.kind = (byte) kind;
                h.unitClass = (byte) (kind + 1);
                h.fired = true;
                int x = d.read();
                int y = d.read();
                h.mode = d.readByte();
                h.unitType = d.readByte();
                h.mainWeapon = d.readByte();
                h.offHand = d.readByte();
                h.maxHealth = d.readByte();
                h.skill = d.readByte();
                h.defense = d.readByte();
                h.gear = -1;
                // facing left, towards the party's start (a turret only sees that way)
                h.target = 6;
                // A unit at x 0 waits off the map for a script to spawn it.
                if (x > 0) {
                    h.health = h.maxHealth;
                    place(h, x, y, 4 + i);
                }
            }
            UnitAi.loadScripts(d);
            short[] order = new short[d.read()];
            for (int i = 0; i < order.length; i++) {
                order[i] = d.readShort();
            }
            UnitAi.setScriptOrder(order);
            d.close();
        } catch (Exception e) {
        }
        GameCanvas.setLoadProgress(20480);
        // The prologue has no party screen, so its item icons are loaded here.
        Image[] im = GameCanvas.images;
        boolean missing = im[28] == null;
        for (int i = 49; i < 94; i++) {
            missing |= im[i] == null;
        }
        if (missing) {
            try {
                DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/i"));
                GameCanvas.skipImages(d, 28 + GameCanvas.imageSet);
                im[28] = GameCanvas.readImage(d, 0, true);
                GameCanvas.skipImages(d, 20);
                for (int i = 49; i < 94; i++) {
                    im[i] = GameCanvas.readImage(d, 0, true);
                }
                d.close();
            } catch (Exception e) {
            }
        }
        GameCanvas.setLoadProgress(61440);
    }

    /**
     * Queues a dialog: GameCanvas.extraTexts[text] beside the portrait of hero who (none if who
     * is not 0 to 15). The next tick opens it.
     */
    public static void queueEvent(int who, int text) {
        dialogs.addElement(new Integer(who << 8 | text & 255));
    }

    /**
     * Turns the unit to face the offset dx, dy: 0 up, 1 up-right, 2 right and so on clockwise.
     */
    public static void faceToward(Hero unit, int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax > ay << 1) {
            unit.target = (byte) (dx > 0 ? 2 : 6);
        } else if (ay > ax << 1) {
            unit.target = (byte) (dy > 0 ? 4 : 0);
        } else {
            unit.target = (byte) (dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7));
        }
    }

    public static void settle(Hero unit, int pose) {
        if (unit.health > 0) {
            unit.setState(pose);
        }
    }

    /**
     * Script op 11: a dialog, as queueEvent.
     */
    public static void trigger(int who, int text) {
        queueEvent(who, text);
    }

    /**
     * Animation's event for an animation with chains 1 that has ended; the battle's pages have
     * none.
     */
    void onFrame(Column col, int page) {
    }

    /**
     * Places the party of GameCanvas.equippedSlots on the level's start cells and readies the
     * computer's side.
     */
    void setScreenSize(int w, int h) {
        left = (w - width * 22) / 2;
        dummy = new Hero(16, 0);
        overlay = new Column(20);
        for (int p = 0; p < 4; p++) {
            int id = GameCanvas.equippedSlots[p];
            party[p] = dummy;
            if (id >= 0 && heroes[id].health > 0 && slotOf(heroes[id]) < 0) {
                Hero u = party[p] = heroes[id];
                u.visible = false;
                if (u.sprite == null) {
                    u.prepare();
                }
                place(u, starts[p * 2], starts[p * 2 + 1], p);
            }
        }
        ai = new UnitAi(this, grid, width, height);
        ai.setMyUnits(party);
        ai.setEnemyUnits(cpu);
        Animation.load();
        cx = (party[0].xPos >> 10) / 22;
        cy = (party[0].yPos >> 10) / 22;
    }

    /**
     * One frame: dialogs first, then hit reactions, walks and the turn of the side in play.
     */
    void tick() {
        frames++;
        for (int i = 4 + cpu.length; --i >= 0; ) {
            if (unit(i).health > 0) {
                unit(i).tick();
            }
        }
        if (noteTime > 0) {
            noteTime--;
        }
        if (active) {
            if (pauseRequested) {
                pauseRequested = false;
                active = false;
            }
            return;
        }
        pauseRequested = false;
        if (dialogs.size() > 0) {
            openDialog();
            return;
        }
        if (hitTime > 0) {
            hitTime--;
            return;
        }
        if (walking) {
            walk();
            return;
        }
        // an enabled object opens, freeing its cell
        for (int i = 0; i < columns.length; i++) {
            int c = columns[i].y * width + columns[i].x;
            if (columns[i].enabled && tiles[c] == 30 + i) {
                tiles[c] = -1;
            }
        }
        if (isOver()) {
            return;
        }
        if (wait > 0) {
            wait--;
        } else if (side == 0) {
            playerTurn();
        } else {
            aiTurn();
        }
    }

    /**
     * Ends the battle once a side has no one standing, or the party has held out turnLimit
     * turns: buffs go, the counters stay for GameCanvas, then the banner and endBattle.
     */
    private boolean isOver() {
        boolean foes = false;
        boolean friends = false;
        for (int i = 4 + cpu.length; --i >= 0; ) {
            if (unit(i).health > 0) {
                if (i < 4) {
                    friends = true;
                } else {
                    foes = true;
                }
            }
        }
        if (turnLimit > 0 && turn > turnLimit) {
            foes = false;
        }
        if (foes && friends) {
            return false;
        }
        for (int p = 0; p < 4; p++) {
            strip(party[p]);
        }
        hitScore = turn;
        game.showBanner();
        game.endBattle(friends);
        return true;
    }

    private void playerTurn() {
        int k = key;
        int a = action;
        key = action = 0;
        // a held arrow repeats
        if (k == 0 && held && ++heldTicks > 4
                && (lastAction == Canvas.UP || lastAction == Canvas.LEFT || lastAction == Canvas.RIGHT
                || lastAction == Canvas.DOWN)) {
            k = lastKey;
            a = lastAction;
        }
        if (selection == 0) {
            sel = null;
            boolean done = true;
            for (int p = 0; p < 4; p++) {
                if (party[p].health > 0 && party[p].aiMode == 0 && !acted[p]) {
                    done = false;
                }
            }
            if (done) {
                endTurn();
                return;
            }
        }
        if (a == Canvas.FIRE || k == Canvas.KEY_NUM5) {
            fire();
        } else if (a == Canvas.UP || k == Canvas.KEY_NUM2) {
            moveBy(0, -1);
        } else if (a == Canvas.DOWN || k == Canvas.KEY_NUM8) {
            moveBy(0, 1);
        } else if (a == Canvas.LEFT || k == Canvas.KEY_NUM4) {
            moveBy(-1, 0);
        } else if (a == Canvas.RIGHT || k == Canvas.KEY_NUM6) {
            moveBy(1, 0);
        } else if (k == Canvas.KEY_NUM1) {
            useOff = !useOff;
        } else if (k == Canvas.KEY_NUM0) {
            if (sel != null) {
                endAction();
            } else {
                endTurn();
            }
        } else if (k == -7 && selection == 1) {
            selection = 0;
        }
    }

    private void moveBy(int dx, int dy) {
        if (cx + dx >= 0 && cx + dx < width && cy + dy >= 0 && cy + dy < height) {
            cx += dx;
            cy += dy;
        }
    }

    /**
     * FIRE: selects a party unit the player leads, then walks it to a lit cell, attacks or heals
     * the unit under the cursor, or waits when the cursor is on the unit itself.
     */
    private void fire() {
        int c = cy * width + cx;
        Hero u = unitAt(c);
        if (selection == 0) {
            int p = slotOf(u);
            if (p >= 0 && u.aiMode == 0 && !acted[p]) {
                sel = actor = u;
                useOff = false;
                selection = 1;
                grid.mark(u.xPos >> 10, u.yPos >> 10, false);
            }
            return;
        }
        ordered = false;
        int w = weaponFor(sel, u);
        if (u == sel) {
            endAction();
        } else if (w >= 40) {
            assist(u, w);
        } else if (w >= 0) {
            attack(u, w);
        } else if (selection == 1 && u == null && grid.open[c]) {
            moveCursor(cx * 22, cy * 22);
            confirmMove();
            selection = 2;
        } else if (selection == 1) {
            selection = 0;
        }
    }

    private void endTurn() {
        side = 1;
        next = 0;
        sel = actor = null;
        selection = 0;
    }

    /**
     * The acting unit is through: a party unit the player leads is marked as done.
     */
    private void endAction() {
        actionDone = true;
        if (side == 0 && sel != null) {
            acted[slotOf(sel)] = true;
            sel = null;
            selection = 0;
        }
    }

    /**
     * One computer-led unit at a time: first the party's members with aiMode other than 0, then
     * the computer's side, then a new turn.
     */
    private void aiTurn() {
        key = 0;
        if (actor != null) {
            actor = null;
            wait = 6;
            return;
        }
        Hero[] list = side == 1 ? party : cpu;
        while (next < list.length) {
            Hero u = list[next++];
            if (u.health > 0 && (side == 2 || u.aiMode != 0)) {
                act(u);
                return;
            }
        }
        if (side == 1) {
            side = 2;
            next = 0;
            return;
        }
        turn++;
        for (int p = 0; p < 4; p++) {
            acted[p] = false;
            if (party[p].buffTurns == 1) {
                strip(party[p]);
            } else if (party[p].buffTurns > 1) {
                party[p].buffTurns--;
            }
        }
        side = 0;
        // the cursor goes back to the first unit the player leads
        for (int p = 4; --p >= 0; ) {
            if (party[p].health > 0 && party[p].aiMode == 0) {
                cx = (party[p].xPos >> 10) / 22;
                cy = (party[p].yPos >> 10) / 22;
            }
        }
    }

    /**
     * Lets UnitAi choose and start the unit's action. For a party member the computer leads,
     * every unit is made visible, which turns UnitAi's targets to the computer's side, and a
     * medkit is used on an adjacent wounded ally first, then hidden so UnitAi does not heal foes.
     */
    private void act(Hero u) {
        actor = u;
        ordered = actionDone = false;
        if (locked) {
            cx = (u.xPos >> 10) / 22;
            cy = (u.yPos >> 10) / 22;
        }
        byte off = u.offHand;
        if (side == 1) {
            u.mode = u.aiMode;
            for (int i = 4 + cpu.length; --i >= 0; ) {
                unit(i).visible = true;
            }
            if (off >= 40 && off <= 44) {
                for (int p = 0; p < 4 && !ordered; p++) {
                    if (canHit(u, off, party[p])) {
                        assist(party[p], off);
                    }
                }
                u.offHand = -1;
            }
        }
        if (!ordered) {
            ai.chooseAction(u, side == 1 ? cpu : party);
        }
        u.offHand = off;
        for (int i = 4 + cpu.length; --i >= 0; ) {
            unit(i).visible = false;
        }
        if (!ordered) {
            endAction();
        }
    }

    /**
     * Four ticks a cell along route; each cell is taken on entering it, and a blocked one ends
     * the walk early.
     */
    private void walk() {
        int d = walkStep >= 0 ? route[walkStep] : -1;
        if (walkTick == 0) {
            int c = cellOf(actor);
            int m = d < 0 ? -1 : c + grid.step(d);
            if (!grid.passable(m) || tiles[m] >= 0) {
                walking = false;
                if (side == 0) {
                    acted[slotOf(actor)] = true;
                } else {
                    ordered = false;
                    ai.executeOrders();
                    if (!ordered) {
                        endAction();
                    }
                }
                return;
            }
            tiles[m] = tiles[c];
            tiles[c] = -1;
        }
        actor.xPos += d == 0 ? -5632 : d == 1 ? 5632 : 0;
        actor.yPos += d == 2 ? -5632 : d == 3 ? 5632 : 0;
        if (++walkTick == 4) {
            walkTick = 0;
            walkStep--;
        }
    }

    void draw() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        boolean reach = side == 0 && selection == 1 && sel != null;
        for (int i = 0; i < tiles.length; i++) {
            int x = left + i % width * 22;
            int y = i / width * 22;
            int gr = ground[i];
            int c = gr == 1 ? 0x383838 : gr == 3 ? 0x2850a0 : FLOOR[terrain + 3 & 3];
            if (gr == 2) {
                c -= 0x141414;
            }
            if (reach && grid.open[i]) {
                c += 0x283040;
            }
            g.setColor(c);
            g.fillRect(x, y, 22, 22);
            g.setColor(c >> 1 & 0x7f7f7f);
            g.drawLine(x + 21, y, x + 21, y + 21);
            g.drawLine(x, y + 21, x + 21, y + 21);
            if (gr == 2) {
                g.fillRect(x + 5, y + 5, 3, 3);
                g.fillRect(x + 13, y + 12, 3, 3);
            }
            if (tiles[i] >= 30) {
                g.setColor(columns[tiles[i] - 30].columnType >= 61 ? 0x8b5a2b : 0x9a9a9a);
                g.fillRect(x + 2, y + 2, 18, 18);
                g.setColor(0x302010);
                g.drawRect(x + 2, y + 2, 17, 17);
            }
        }
        for (int i = 0; i < 4 + cpu.length; i++) {
            Hero h = unit(i);
            if (h.health <= 0) {
                continue;
            }
            int x = left + (h.xPos >> 10);
            int y = h.yPos >> 10;
            g.setColor(i < 4 ? slotColors[i] : 0x401010);
            g.fillRect(x, y, 22, 22);
            h.draw(left, 0);
            g.setColor(i < 4 ? slotBorderColors[i] : 0xff5050);
            g.drawRect(x, y, 21, 21);
            if (sel != null && selection > 0 && weaponFor(sel, h) >= 0) {
                g.setColor(h.fired ? 0xff2020 : 0x40ff40);
                g.drawRect(x + 1, y + 1, 19, 19);
            }
            g.setColor(0);
            g.fillRect(x + 2, y + 19, 18, 2);
            g.setColor(h.health << 1 > h.maxHealth ? 0x40e040 : 0xe04040);
            g.fillRect(x + 2, y + 19, 18 * h.health / h.maxHealth, 2);
            if (i < 4 && acted[i] && side == 0) {
                g.setColor(0x202020);
                g.fillRect(x + 15, y + 1, 6, 6);
            }
        }
        g.setColor((frames & 4) == 0 ? 0xffff40 : 0xffffff);
        g.drawRect(left + cx * 22, cy * 22, 21, 21);
        g.drawRect(left + cx * 22 + 1, cy * 22 + 1, 19, 19);
        if (noteTime > 0) {
            TextRenderer.drawText(1, note, noteX, noteY - 20 + noteTime,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // status line: the acting or pointed-at unit, and the turn or the odds of an attack
        g.setColor(0x101828);
        g.fillRect(0, 220, 320, 20);
        Hero t = unitAt(cy * width + cx);
        Hero h = sel != null ? sel : side != 0 && actor != null ? actor : t;
        if (h != null) {
            StringBuffer b = new StringBuffer(h.fired ? KINDS[h.kind & 3]
                    : GameCanvas.heroNames[h.id]).append("  ").append(h.health).append('/')
                    .append(h.maxHealth);
            int w = h == sel && useOff ? h.offHand : h.mainWeapon;
            if (w >= 0) {
                b.append("  ").append(GameCanvas.itemNames[w]);
            }
            TextRenderer.drawText(3, b.toString(), 4, 223, Graphics.TOP | Graphics.LEFT);
        }
        String r = side == 1 ? "Allies" : side == 2 ? "Enemy"
                : turnLimit > 0 ? "Turn " + turn + "/" + turnLimit : "Turn " + turn;
        int w = sel != null && selection > 0 ? weaponFor(sel, t) : -1;
        if (w >= 40) {
            r = "Heal +" + itemStats[w].defense;
        } else if (w >= 0) {
            r = "Hit " + chance(sel, w, distance(sel, t), isCovered(t)) + "%  Dmg "
                    + damage(sel, t, w);
        }
        TextRenderer.drawText(3, r, 316, 223, Graphics.TOP | Graphics.RIGHT);
        if (active) {
            game.drawPanel(8, 150, 304, 82, false, false);
            if (speaker >= 0 && speaker < 16 && heroes[speaker].sprite != null) {
                heroes[speaker].sprite.draw(36, 226);
            }
            input.paint(g);
        }
    }

    private void openDialog() {
        int e = ((Integer) dialogs.elementAt(0)).intValue();
        dialogs.removeElementAt(0);
        speaker = e >> 8;
        String[] texts = GameCanvas.extraTexts;
        String text = texts != null && (e & 255) < texts.length ? texts[e & 255] : "";
        Menu m = new Menu(158, 72, 1);
        m.add((byte) 2, TextRenderer.wrap(text, 236, 3));
        // text centred on x 184, right of the speaker's portrait
        m.width = 368;
        m.mode = 1;
        m.layout();
        input = m;
        active = true;
    }

    void onKeyPressed(int keyCode, int gameAction) {
        key = lastKey = keyCode;
        action = lastAction = gameAction;
        held = true;
        heldTicks = 0;
    }

    void onKeyReleased(int keyCode, int gameAction) {
        held = false;
    }

    /**
     * Codes typed in battle: the battle has none of its own, so they are ignored.
     */
    void handleCheat(String code) {
    }

    /**
     * Frees the item icons nobody needs: the party's gear and the stage rewards stay, for the
     * pause menu's party screen and the result screens.
     */
    void releaseImages() {
        boolean[] keep = new boolean[45];
        for (int p = 0; p < 4; p++) {
            int id = GameCanvas.equippedSlots[p];
            if (id >= 0) {
                Hero h = heroes[id];
                int[] items = {h.mainWeapon, h.offHand, h.gear};
                for (int i = 0; i < 3; i++) {
                    if (items[i] >= 0 && items[i] < 45) {
                        keep[items[i]] = true;
                    }
                }
            }
        }
        if (GameCanvas.pickedItemA >= 0 && GameCanvas.pickedItemA < 45) {
            keep[GameCanvas.pickedItemA] = true;
        }
        if (GameCanvas.pickedItemB >= 0 && GameCanvas.pickedItemB < 45) {
            keep[GameCanvas.pickedItemB] = true;
        }
        for (int i = 0; i < 45; i++) {
            if (!keep[i]) {
                GameCanvas.images[49 + i] = null;
            }
        }
    }

    /**
     * Strips the party's buffs and releases the battle's own sprites; safe to call twice. The
     * counters and images stay for the screens that follow.
     */
    void finish(boolean freeImages, boolean leave) {
        for (int p = 0; p < 4; p++) {
            if (party[p] != null) {
                strip(party[p]);
            }
        }
        if (released || dummy == null) {
            return;
        }
        released = true;
        active = false;
        for (int i = 0; i < cpu.length; i++) {
            cpu[i].release();
        }
        dummy.release();
        overlay.release();
    }

    private static void strip(Hero h) {
        if (h.buffTurns > 0) {
            h.buffTurns = 0;
            h.skill -= h.skillBuff;
            h.maxHealth -= h.maxHealthBuff;
            h.defense -= h.defenseBuff;
            if (h.health > 0 && (h.health -= h.healthBuff) <= 0) {
                h.health = 1;
            }
        }
    }

    // ---- rules ----

    /**
     * Cells a weapon reaches (Manhattan distance): melee 21 to 27 one, ranged 3 + 2 * ammoCost,
     * 0 for items that do not attack.
     */
    static int reach(int w) {
        if (w < 0 || w > 28 || itemStats[w].attack == 0) {
            return 0;
        }
        return itemStats[w].ammoCost == 0 ? 1 : 3 + 2 * itemStats[w].ammoCost;
    }

    /**
     * Hit chance in percent: accuracy + skill / 2, minus 4 per cell past the first and 20 for a
     * target in brush, kept within 5 and 95.
     */
    static int chance(Hero a, int w, int d, boolean cover) {
        int c = (itemStats[w].accuracy & 255) + a.skill / 2 - 4 * (d - 1) - (cover ? 20 : 0);
        return c < 5 ? 5 : c > 95 ? 95 : c;
    }

    /**
     * Damage of a hit: attack (+ skill / 2 for melee), +50% when the weapon's element is the
     * terrain's bonus element and -50% for its penalty element, minus a quarter of the target's
     * defense and shield; at least 1.
     */
    int damage(Hero a, Hero t, int w) {
        ItemStats s = itemStats[w];
        int v = s.attack & 255;
        if (w >= 21 && w <= 27) {
            v += a.skill / 2;
        }
        if (s.element == Hero.bonusElement[terrain]) {
            v += v >> 1;
        }
        if (s.element == Hero.penaltyElement[terrain]) {
            v -= v >> 1;
        }
        int armour = t.defense;
        if (t.offHand >= 19 && t.offHand < 40) {
            armour += itemStats[t.offHand].defense;
        }
        v -= armour >> 2;
        return v < 1 ? 1 : v;
    }

    /**
     * Whether a can use item w on t from where it stands: a medkit on a wounded orthogonal
     * neighbour of its side, a weapon on a foe in reach with a clear line (melee: orthogonal
     * neighbours only).
     */
    boolean canHit(Hero a, int w, Hero t) {
        if (t == null || t == a || t.health <= 0 || w < 0) {
            return false;
        }
        int d = distance(a, t);
        if (w >= 40 && w <= 44) {
            return d == 1 && t.fired == a.fired && t.health < t.maxHealth;
        }
        if (t.fired == a.fired || d > reach(w)) {
            return false;
        }
        if (d == 1) {
            return true;
        }
        // the line starts where UnitAi aims from: the edge of the cell the shooter turns to
        faceToward(a, t.xPos - a.xPos, t.yPos - a.yPos);
        int f = a.target;
        int x = a.xPos >> 10;
        int y = a.yPos >> 10;
        shooterCol = (short) (x / 22);
        shooterRow = (short) (y / 22);
        x += f == 0 || f == 4 ? 11 : f > 0 && f < 4 ? 22 : 0;
        y += f == 2 || f == 6 ? 11 : f > 2 && f < 6 ? 22 : 0;
        aimAt(x, y, (t.xPos >> 10) + 11, (t.yPos >> 10) + 11);
        return aimEndX == (t.xPos >> 10) / 22 && aimEndY == (t.yPos >> 10) / 22;
    }

    /**
     * The item of a (the chosen one first, key 1 swaps) it can use on t, or -1.
     */
    private int weaponFor(Hero a, Hero t) {
        int first = useOff ? a.offHand : a.mainWeapon;
        int second = useOff ? a.mainWeapon : a.offHand;
        return canHit(a, first, t) ? first : canHit(a, second, t) ? second : -1;
    }

    private boolean isCovered(Hero t) {
        return isBlocked(0, grid.regionAt(t.xPos >> 10, t.yPos >> 10));
    }

    /**
     * Follows the line of fire in pixels and leaves in aimEndX, aimEndY the cell where it stops:
     * the first wall, object or unit other than the shooter's, else the end cell. The shooter's
     * cell is shooterCol, shooterRow.
     */
    void aimAt(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int n = ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy)) / 4 + 1;
        int self = codeOf(actor);
        for (int i = 0; i <= n; i++) {
            int x = aimEndX = (x0 + dx * i / n) / 22;
            int y = aimEndY = (y0 + dy * i / n) / 22;
            if (x < 0 || y < 0 || x >= width || y >= height) {
                return;
            }
            int c = y * width + x;
            if ((x != shooterCol || y != shooterRow)
                    && (ground[c] == 1 || tiles[c] >= 0 && tiles[c] != self)) {
                return;
            }
        }
    }

    /**
     * Partial cover: the target stands in brush (ground 2).
     */
    boolean isBlocked(int from, int to) {
        return to == 2;
    }

    /**
     * UnitAi's hit score: the hit chance of a ranged weapon on cell px, py, 0 out of reach.
     */
    int rangeScore(Hero shooter, int px, int py, int weapon) {
        if (weapon < 0 || weapon > 28 || itemStats[weapon].ammoCost == 0) {
            return 0;
        }
        int dx = (shooter.xPos >> 10) / 22 - px / 22;
        int dy = (shooter.yPos >> 10) / 22 - py / 22;
        int d = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
        return d == 0 || d > reach(weapon) ? 0 : chance(shooter, weapon, d, false);
    }

    int damageEstimate(Hero attacker, Hero defender, int weapon, boolean roll) {
        return reach(weapon) == 0 ? 0 : damage(attacker, defender, weapon);
    }

    /**
     * The acting unit attacks t with weapon w if it can from where it stands; then its turn ends.
     */
    void attack(Hero t, int w) {
        if (ordered) {
            return;
        }
        ordered = true;
        Hero a = actor;
        // a foe standing in the line of fire takes a shot meant for the one behind it
        if (a != null && t.fired != a.fired && distance(a, t) <= reach(w) && !canHit(a, w, t)
                && aimEndX >= 0 && aimEndY >= 0 && aimEndX < width && aimEndY < height) {
            Hero b = unitAt(aimEndY * width + aimEndX);
            if (b != null && canHit(a, w, b)) {
                t = b;
            }
        }
        if (a != null && canHit(a, w, t)) {
            if (!a.fired) {
                alertLevel++;
            }
            if (randomRange(0, 99) < chance(a, w, distance(a, t), isCovered(t))) {
                int v = damage(a, t, w);
                setNote(t, "-" + v);
                t.takeHit(v, a.xPos, a.yPos);
                if (t.health <= 0) {
                    fall(t);
                }
            } else {
                setNote(t, "Miss");
            }
        }
        endAction();
    }

    /**
     * The acting unit uses medkit item (40 to 44) on an adjacent wounded ally, healing it by the
     * item's defense value; then its turn ends.
     */
    void assist(Hero t, int item) {
        if (ordered) {
            return;
        }
        ordered = true;
        if (actor != null && item >= 40 && item <= 44 && canHit(actor, item, t)) {
            int v = itemStats[item].defense;
            t.health = (byte) (t.health + v > t.maxHealth ? t.maxHealth : t.health + v);
            setNote(t, "+" + v);
        }
        endAction();
    }

    /**
     * A felled unit leaves its cell; it counts as a kill or as a party member lost.
     */
    private void fall(Hero t) {
        int c = cellOf(t);
        if (tiles[c] == codeOf(t)) {
            tiles[c] = -1;
        }
        if (t.fired) {
            killScore++;
        } else {
            timeScore++;
        }
    }

    private void setNote(Hero t, String s) {
        note = s;
        noteX = left + (t.xPos >> 10) + 11;
        noteY = t.yPos >> 10;
        noteTime = 20;
    }

    /**
     * Puts the cursor on cell px / 22, py / 22 and plans the acting unit's route there into
     * moveDirs; a cell out of its reach gives an empty route.
     */
    void moveCursor(int px, int py) {
        if (ordered) {
            return;
        }
        moveDirs[23] = -1;
        if (px < 0 || py < 0 || px / 22 >= width || py / 22 >= height || actor == null) {
            return;
        }
        cx = px / 22;
        cy = py / 22;
        grid.mark(actor.xPos >> 10, actor.yPos >> 10, false);
        grid.route(cy * width + cx, moveDirs);
    }

    /**
     * Starts the walk along moveDirs. Only the first order of a unit's action counts.
     */
    void confirmMove() {
        if (ordered) {
            return;
        }
        ordered = true;
        System.arraycopy(moveDirs, 0, route, 0, 24);
        walkStep = 23;
        walkTick = 0;
        walking = true;
    }

    void cancelMove() {
        if (!ordered) {
            ordered = true;
            endAction();
        }
    }

    /**
     * Script op 8: spawnSide 1 brings roster hero unit into the first free party place, at full
     * health; otherwise computer unit unit enters, in mode unitMode unless unitMode is negative.
     * Both land on the free cell nearest to x, y.
     */
    void spawn(int unit, int x, int y, int spawnSide, int unitMode) {
        int code = 0;
        Hero h;
        if (spawnSide == 1) {
            if (unit < 0 || unit > 15 || slotOf(heroes[unit]) >= 0) {
                return;
            }
            while (code < 4 && party[code] != dummy) {
                code++;
            }
            if (code == 4) {
                return;
            }
            h = party[code] = heroes[unit];
            h.visible = false;
        } else {
            if (unit < 0 || unit >= cpu.length || cpu[unit].health > 0) {
                return;
            }
            h = cpu[unit];
            code = 4 + unit;
            if (unitMode >= 0) {
                h.mode = (byte) unitMode;
            }
        }
        h.health = h.maxHealth;
        place(h, x, y, code);
    }

    /**
     * Moves the cursor to cell px / 22, py / 22.
     */
    void warpTo(int px, int py) {
        if (px >= 0 && py >= 0 && px / 22 < width && py / 22 < height) {
            cx = px / 22;
            cy = py / 22;
        }
    }

    /**
     * Script op 15: while locked (the default) the cursor follows each computer-led unit.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
    }

    // ---- helpers ----

    /**
     * Unit i: party places 0 to 3, then the computer's units; the index is the tile code.
     */
    private Hero unit(int i) {
        return i < 4 ? party[i] : cpu[i - 4];
    }

    private Hero unitAt(int c) {
        int t = tiles[c];
        return t >= 0 && t < 4 + cpu.length ? unit(t) : null;
    }

    private int codeOf(Hero h) {
        for (int i = 4 + cpu.length; --i >= 0; ) {
            if (h != null && unit(i) == h) {
                return i;
            }
        }
        return -2;
    }

    private int slotOf(Hero h) {
        for (int p = 0; p < 4; p++) {
            if (h != null && party[p] == h) {
                return p;
            }
        }
        return -1;
    }

    private int cellOf(Hero h) {
        return (h.yPos >> 10) / 22 * width + (h.xPos >> 10) / 22;
    }

    private static int distance(Hero a, Hero b) {
        int dx = (a.xPos - b.xPos) / 22528;
        int dy = (a.yPos - b.yPos) / 22528;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    /**
     * Puts h with tile code on the free passable cell nearest to x, y.
     */
    private void place(Hero h, int x, int y, int code) {
        int best = 0;
        for (int i = tiles.length, bd = 999; --i >= 0; ) {
            int dx = i % width - x;
            int dy = i / width - y;
            int d = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
            if (d <= bd && tiles[i] < 0 && grid.passable(i)) {
                bd = d;
                best = i;
            }
        }
        h.xPos = best % width * 22 << 10;
        h.yPos = best / width * 22 << 10;
        tiles[best] = (byte) code;
        h.setState(0);
    }
}
