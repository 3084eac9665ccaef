/*
 * Drives the running game through Driver from New game into the prologue battle, then checks a
 * move and attack, the pause menu, defeat and victory, a later stage and a medic's move. JUnit
 * runs the tests by name (a_, ab_, ac_, b_ to g_), and each test starts from the game state the
 * one before it left, so renaming or reordering tests changes what each one sees. The helpers read
 * Battle's fields by name through Driver.battleField and send key codes: 50/52/54/56 and 53 and 48
 * are the digit keys 2, 4, 6, 8, 5 and 0, and -5, -6, -7 are FIRE and the soft keys. The waits
 * poll the game state instead of sleeping for fixed times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle, through the Battle GameCanvas creates: the prologue from New game, then a later
 * stage; then the rules the fights rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void start() {
        Driver.boot();
        Driver.choose(Driver.item("startItem"));
        toBattle();
    }

    /** Left soft key through the intro, the map and the briefing until the fight is on. */
    private static void toBattle() {
        // Sends at most 40 keys. It presses -7 instead of -6 only when the current menu has a left
        // item that is hidden.
        for (int i = 0; i < 40 && state() != 7; i++) {
            Menu m = Driver.canvas.currentMenu;
            Driver.key(m != null && m.leftItem != null && !m.leftItem.isVisible() ? -7 : -6);
        }
        Driver.waitFor("the battle", () -> state() == 7);
        closeDialogs();
    }

    /** FIRE closes the in-battle dialogs until none has been up for half a second. */
    private static void closeDialogs() {
        // quiet goes back to 0 after every FIRE, so the loop ends only after ten 50 ms polls in a
        // row with no active dialog. That is at least 500 ms, and longer while dialogs keep
        // coming.
        for (int quiet = 0; quiet < 10; quiet++) {
            Driver.pause(50);
            if (state() == 7 && Driver.battle() != null && Driver.battle().active) {
                Driver.key(-5);
                quiet = 0;
            }
        }
    }

    /** Waits for the condition, closing the dialogs that come up meanwhile. */
    private static void playUntil(String what, Driver.Condition c) {
        // The 30 s deadline is checked only between rounds of closeDialogs. A round can run past
        // the deadline before the timeout is thrown.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            closeDialogs();
        }
    }

    /** Waits until the second turn begins with the player's side. */
    private static void playUntilTurn2() {
        playUntil("turn 2", () -> ((Number) Driver.battleField("turn")).intValue() == 2 && ((Number) Driver.battleField("side")).intValue() == 0);
    }

    private static int state() {
        return ((Number) Driver.get("state")).intValue();
    }

    private static Hero[] party() {
        return (Hero[]) Driver.battleField("party");
    }

    private static Hero[] cpu() {
        return (Hero[]) Driver.battleField("cpu");
    }

    private static int cell(Hero h) {
        // Positions are pixels shifted left by 10, and cells are 22 pixels wide. For example, xPos
        // 66 << 10 gives pixel 66 and column 3.
        return (h.yPos >> 10) / 22 * width() + (h.xPos >> 10) / 22;
    }

    private static int width() {
        return ((Number) Driver.battleField("width")).intValue();
    }

    /** Walks the battle cursor to cell c with the 2/4/6/8 keys. */
    private static void cursorTo(int c) {
        // Moves along x first and then along y. It rereads cx and cy after each key, so each loop
        // stops on the target row or column.
        while (((Number) Driver.battleField("cx")).intValue() < c % width()) {
            Driver.key(54);
        }
        while (((Number) Driver.battleField("cx")).intValue() > c % width()) {
            Driver.key(52);
        }
        while (((Number) Driver.battleField("cy")).intValue() < c / width()) {
            Driver.key(56);
        }
        while (((Number) Driver.battleField("cy")).intValue() > c / width()) {
            Driver.key(50);
        }
    }

    /** Every hit roll succeeds. */
    private static void sureHits() throws Exception {
        // Puts in a Random whose nextInt() always returns 0. The other Random methods keep their
        // normal behaviour.
        Field f = Battle.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
    }

    /**
     * Manhattan distance in cells. With width 10, cells 12 and 35 give |2-5| + |1-3| = 5.
     */
    private static int distance(int a, int b) {
        return Math.abs(a % width() - b % width()) + Math.abs(a / width() - b / width());
    }

    @Test
    public void a_thePlayersUnitMovesAndAttacksThenTheComputerPlays() throws Exception {
        // The prologue runs with progress 22, and the party's first unit has id 4.
        sureHits();
        assertEquals(22, GameCanvas.progress);
        Hero ellis = party()[0];
        assertEquals(4, ellis.id);
        Hero dummy = cpu()[0];
        cursorTo(cell(ellis));
        // FIRE on Ellis's own cell selects him (selection 1) and fills grid.open with his
        // reachable cells.
        Driver.key(53);
        assertEquals(1, Driver.battle().selection);
        boolean[] open = ((PathGrid) Driver.battleField("grid")).open;
        int to = -1;
        // Picks the open cell nearest the dummy, other than Ellis's own. The strict < keeps the
        // lower index on a tie.
        for (int c = 0; c < open.length; c++) {
            if (open[c] && c != cell(ellis) && (to < 0 || distance(c, cell(dummy)) < distance(to, cell(dummy)))) {
                to = c;
            }
        }
        cursorTo(to);
        Driver.key(53);
        final int dest = to;
        Driver.waitFor("the walk", () -> cell(ellis) == dest && !((Boolean) Driver.battleField("walking")).booleanValue());
        // After the walk the destination cell in tiles holds 0.
        assertEquals(0, Driver.battle().tiles[dest]);
        int before = dummy.health;
        // The expected damage is taken before the attack. With the rolls forced, the hit lands,
        // and the assert floors the health at -1.
        int expected = Driver.battle().damage(ellis, dummy, ellis.mainWeapon);
        cursorTo(cell(dummy));
        Driver.key(53);
        playUntil("the hit", () -> dummy.health < before);
        assertEquals(Math.max(before - expected, -1), dummy.health);
        // Ellis has acted: the computer's side plays, then the second turn begins.
        playUntilTurn2();
        closeDialogs();
    }

    @Test
    public void b_theCheatFlagShieldsThePlayersUnits() {
        Hero ellis = party()[0];
        int health = ellis.health;
        GameCanvas.debugFlag = true;
        // The same 5-point hit is blocked while debugFlag is set and subtracted once the flag is
        // cleared.
        ellis.takeHit(5, 0, 0);
        assertEquals(health, ellis.health);
        GameCanvas.debugFlag = false;
        ellis.takeHit(5, 0, 0);
        assertEquals(health - 5, ellis.health);
    }

    @Test
    public void c_pauseMenuResumesShowsThePartyAndRetries() {
        Battle first = Driver.battle();
        Driver.key(-6);
        Driver.waitFor("the pause menu", () -> Driver.menuType() == 5);
        // The info item opens the party screen (menu 17), and -7 returns to the pause menu (menu
        // 5).
        Driver.choose(Driver.item("infoItem"));
        Driver.waitFor("the party", () -> Driver.menuType() == 17);
        Driver.key(-7);
        Driver.waitFor("the pause menu", () -> Driver.menuType() == 5);
        assertFalse("no retreat from the prologue", Driver.item("upgradeItem").isVisible());
        Driver.choose(Driver.item("stageItem"));
        Driver.waitFor("the battle", () -> state() == 7);
        assertEquals(0, Driver.battle().selection);
        Driver.key(-6);
        Driver.waitFor("the pause menu", () -> Driver.menuType() == 5);
        Driver.choose(Driver.item("retryItem"));
        Driver.waitFor("the confirmation", () -> Driver.menuType() == 32);
        Driver.key(-6);
        // After the retry is confirmed, a new Battle instance has to replace the old one. The
        // first party unit starts it at full health.
        Driver.waitFor("a new battle", () -> state() == 7 && Driver.battle() != first);
        closeDialogs();
        assertEquals(party()[0].maxHealth, party()[0].health);
    }

    @Test
    public void d_aBattleWithNoPartyUnitStandingIsLost() {
        // Setting the only checked party unit to 0 health is enough to trigger the defeat screen
        // (menu 11), whose first item shows strings[55].
        party()[0].health = 0;
        playUntil("the defeat", () -> Driver.menuType() == 11);
        assertTrue(Battle.battleDone);
        assertEquals(GameCanvas.strings[55], Driver.value((MenuItem) Driver.canvas.currentMenu.items.elementAt(0)));
        // Left reloads the save made before the fight.
        Driver.key(-6);
        Driver.waitFor("the map", () -> Driver.menuType() == 15 && state() == 6);
        // After the save is reloaded, the first map marker is back in animation state 0.
        assertEquals(0, GameCanvas.columns[0].state);
    }

    @Test
    public void e_aBattleWithNoComputerUnitStandingIsWon() {
        // Starts again from the map. With every computer unit at 0 health, the victory screen
        // shows strings[54], and the first marker goes to state 2.
        toBattle();
        Hero[] cpu = cpu();
        for (int i = 0; i < cpu.length; i++) {
            cpu[i].health = 0;
        }
        playUntil("the victory", () -> Driver.menuType() == 11);
        assertEquals(GameCanvas.strings[54], Driver.value((MenuItem) Driver.canvas.currentMenu.items.elementAt(0)));
        assertEquals(2, GameCanvas.columns[0].state);
    }

    @Test
    public void f_aLaterStageFightsBackAndThePauseMenuLeaves() {
        toBattle();
        // After the prologue victory, progress is 1.
        assertEquals(1, GameCanvas.progress);
        Hero[] cpu = cpu();
        Hero[] party = party();
        int[] cells = new int[cpu.length];
        int health = 0;
        for (int i = 0; i < cpu.length; i++) {
            cells[i] = cell(cpu[i]);
        }
        // Sums the health of the first four party units, counting each below 0 as 0. The sum after
        // turn 2 is then subtracted, so a positive result means the party lost health.
        for (int p = 0; p < 4; p++) {
            health += Math.max(0, party[p].health);
        }
        // 0 with nothing selected ends the player's turn: the computer's units move or fire.
        Driver.key(48);
        playUntilTurn2();
        boolean acted = false;
        for (int i = 0; i < cpu.length; i++) {
            acted |= cell(cpu[i]) != cells[i];
        }
        for (int p = 0; p < 4; p++) {
            health -= Math.max(0, party[p].health);
        }
        assertTrue("a computer unit moved or hit", acted || health > 0);
        Driver.key(-6);
        Driver.waitFor("the pause menu", () -> Driver.menuType() == 5);
        // The upgrade item, once confirmed (menu 32), leaves the battle for the map (menu 15,
        // state 6). The save item's confirmation (menu 23) leads to the main menu (menu 2).
        Driver.choose(Driver.item("upgradeItem"));
        Driver.waitFor("the confirmation", () -> Driver.menuType() == 32);
        Driver.key(-6);
        Driver.waitFor("the map", () -> Driver.menuType() == 15 && state() == 6);
        toBattle();
        Driver.key(-6);
        Driver.waitFor("the pause menu", () -> Driver.menuType() == 5);
        Driver.choose(Driver.item("saveItem"));
        Driver.waitFor("the confirmation", () -> Driver.menuType() == 23);
        Driver.key(-6);
        Driver.waitFor("the main menu", () -> Driver.menuType() == 2);
    }

    @Test
    public void g_aMedicStepsBesideAWoundedAlly() {
        Driver.choose(Driver.item("continueItem"));
        Driver.waitFor("the map", () -> Driver.menuType() == 15 && state() == 6);
        // Key -4 on the map has to make currentStage become 2 before the battle is entered.
        Driver.key(-4);
        Driver.waitFor("stage 2", () -> ((Number) Driver.get("currentStage")).intValue() == 2);
        toBattle();
        Hero[] cpu = cpu();
        Hero medic = cpu[3];
        Hero hurt = cpu[2];
        assertEquals(1 * width() + 12, cell(medic));
        assertEquals(4 * width() + 11, cell(hurt));
        // Takes out the first two computer units and lowers the hurt unit's health by 1. The medic
        // starts at (12, 1) and the hurt unit at (11, 4).
        cpu[0].health = cpu[1].health = 0;
        hurt.health--;
        // a turret, so that it stays where it stands
        hurt.unitType = 8;
        Driver.key(48);
        playUntilTurn2();
        // Of the wounded unit's open sides, above and to the right, the one above is taken.
        assertEquals(3 * width() + 11, cell(medic));
    }

    @Test
    public void ab_rules() {
        Battle b = Driver.battle();
        assertNotNull(b);
        // Reach: melee 21 to 27 one cell, ranged weapons 3 + 2 * ammoCost, medkits none.
        assertEquals(1, Battle.reach(21));
        assertEquals(5, Battle.reach(0));
        assertEquals(7, Battle.reach(16));
        assertEquals(0, Battle.reach(40));
        Hero a = new Hero(0, 0);
        Hero t = new Hero(1, 0);
        t.fired = true;
        t.health = 10;
        // 44 << 10 is pixel 44, which is cell (2, 2). The target at (66, 44) is cell (3, 2), the
        // cell beside it, and at (66, 66) it is cell (3, 3), the diagonal.
        a.xPos = 44 << 10;
        a.yPos = 44 << 10;
        // Melee only next to the target, not across a corner.
        t.xPos = 66 << 10;
        t.yPos = 44 << 10;
        assertTrue(b.canHit(a, 21, t));
        t.yPos = 66 << 10;
        assertFalse(b.canHit(a, 21, t));
        t.fired = false;
        // The element bonus and penalty of the terrain: +50% and -50%.
        int terrain = ((Number) Driver.battleField("terrain")).intValue();
        a.skill = 0;
        t.defense = 0;
        t.offHand = -1;
        // With skill, defense and off-hand cleared, damage is exactly the weapon's attack,
        // adjusted by the terrain. An attack of 9 gives 13 with the bonus element (9 + 4) and 5
        // with the penalty element (9 - 4).
        for (int w = 0; w < 16; w++) {
            int attack = Battle.itemStats[w].attack;
            int e = Battle.itemStats[w].element;
            int expected = e == Hero.bonusElement[terrain] ? attack + attack / 2
                    : e == Hero.penaltyElement[terrain] ? attack - attack / 2 : attack;
            assertEquals("weapon " + w, expected, b.damage(a, t, w));
        }
    }

    @Test
    public void ac_pathsRunFromTheGoalBackToTheStart() {
        PathGrid grid = (PathGrid) Driver.battleField("grid");
        int w = width();
        int from = -1;
        int to = -1;
        // from is the first free passable cell and to is the last one, so the path crosses as much
        // of the map as possible.
        for (int c = 0; c < Driver.battle().tiles.length; c++) {
            if (grid.passable(c) && Driver.battle().tiles[c] < 0) {
                if (from < 0) {
                    from = c;
                }
                to = c;
            }
        }
        assertTrue(grid.findPath(from % w * 22, from / w * 22, to % w * 22, to / w * 22));
        // Entries are packed as (y << 8) | x, so y is the value >> 8 and x is the value & 255.
        int first = ((Short) grid.path.firstElement()).shortValue();
        int last = ((Short) grid.path.lastElement()).shortValue();
        assertEquals(to, (first >> 8) * w + (first & 255));
        assertEquals(from, (last >> 8) * w + (last & 255));
        for (int i = 1; i < grid.path.size(); i++) {
            int p = ((Short) grid.path.elementAt(i - 1)).shortValue();
            int q = ((Short) grid.path.elementAt(i)).shortValue();
            assertEquals(1, Math.abs((p & 255) - (q & 255)) + Math.abs((p >> 8) - (q >> 8)));
        }
        // The path holds both end cells, so it has at least the Manhattan distance plus one
        // entries.
        assertTrue(distance(from, to) + 1 <= grid.path.size());
    }
}
