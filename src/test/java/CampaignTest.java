/*
 * Plays the campaign through the real game in the emulator, pressing keys through Driver and
 * reading or setting the canvas's private fields by reflection. The tests run in name order on one
 * booted game, so each starts where the last stopped: a and b end on the main menu, c and e leave
 * the map for d and f, and d returns to the main menu. resume sets up a point in the campaign and
 * passes it through the game's save and load of slot 1 before Continue. fight ends a battle by
 * zeroing one side's health until the state leaves 7, and typed, on and shows compare text with
 * whitespace, pipes and tildes removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign around the battles, a job a test. From b on a test starts from a slot set up
 * through the game's own save and continued from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void start() {
        // Driver.boot hands back the same canvas once booted, so every test works on this one
        // running game.
        Driver.boot();
    }

    @Test
    public void a_newGameRunsThePrologue() {
        // On a fresh boot New game goes straight to screen 27, without the question it asks later
        // in this test.
        pick("startItem", 27);
        go(-6, 15);
        toBattle();
        // After the prologue starts, progress is 22 and only slot 0 holds a hero, index 4, with
        // the other three slots at -1.
        assertEquals(22, GameCanvas.progress);
        assertEquals("[4, -1, -1, -1]", Arrays.toString(slots()));
        Hero ellis = Battle.heroes[4];
        assertEquals("0 36 30", ellis.mainWeapon + " " + ellis.offHand + " " + ellis.gear);
        assertFalse("no party screen", bool("eventDone", 2));
        Battle b = Driver.battle();
        // The battle is only active once its opening dialog is up, and that dialog's text sits in
        // the battle's input menu.
        Driver.waitFor("the opening dialog", () -> b.active);
        assertTrue(shows(b.input, GameCanvas.extraTexts[16]));
        fight(true);
        assertTrue(said(0));
        go(-6, 10);
        assertFalse(menu().leftItem.isVisible());
        go(-7, 28);
        assertTrue(on(GameCanvas.stageTexts[29]));
        // Two left presses move on, then one more takes previewItem from 45 to 46.
        Driver.keys(-6, -6);
        int a = num("previewItem");
        Driver.key(-6);
        assertEquals("45 46", a + " " + num("previewItem"));
        go(-6, 15);
        assertEquals("1 1 1", num("stageIndex") + " " + num("dayCount") + " " + num("currentStage"));
        // With a game in progress New game asks first; the right key keeps the game.
        toMainMenu();
        // progress is still 22 from the prologue, so New game now stops at screen 25 with the
        // question in strings[36].
        pick("startItem", 25);
        assertTrue(on(GameCanvas.strings[36]));
        go(-7, 2);
        assertEquals(22, GameCanvas.progress);
        pick("startItem", 25);
        // The left key confirms: progress drops to -1 and the intro, screen 27, runs again.
        go(-6, 27);
        assertEquals(-1, GameCanvas.progress);
        Driver.key(-6);
        toMainMenu();
    }

    @Test
    public void b_afterABattleComeScoreLevelUpRewardsOrTheLosses() {
        resume(2, 2, 0, 1, 2);
        toBattle();
        // Set to 3 before the win, killScore reads 3000 on the score screen, and slot 0's money is
        // then the sum of the kill, time and hit scores.
        Battle.killScore = 3;
        fight(true);
        assertTrue(said(3));
        go(-6, 10);
        assertEquals(3000, Battle.killScore);
        assertEquals(Battle.killScore + Battle.timeScore + Battle.hitScore, ((int[]) Driver.get("slotMoney"))[0]);
        go(-7, 28);
        Hero lead = Battle.heroes[slots()[0]];
        // On screen 28 the leading hero's power is above its previous power.
        assertTrue(lead.power > lead.previousPower);
        Driver.key(-6);
        int a = num("previewItem");
        Driver.key(-6);
        assertEquals("52 55", a + " " + num("previewItem"));
        assertTrue(Battle.heroes[8].health > 0 && Battle.heroes[11].health > 0 && bool("itemUnlocked", 28));
        go(-6, 29);
        toMap();
        // Lost with survivors: the left key reloads the slot as saved before the fight,
        toBattle();
        int hero = slots()[0];
        fight(false);
        assertTrue(said(25));
        go(-6, 15);
        assertTrue(Battle.heroes[hero].health > 0);
        // the right key carries on with the losses, saved.
        toBattle();
        hero = slots()[0];
        fight(false);
        go(-7, 15);
        // Loading slot 1 again shows the loss was saved, with the lead hero at zero health.
        slot("loadGame");
        assertEquals(0, Battle.heroes[hero].health);
        // With heroes 0 to 9 all down the game is over.
        toBattle();
        for (int i = 0; i < 10; i++) {
            Battle.heroes[i].health = 0;
        }
        fight(false);
        assertTrue(said(26));
        // The right key on summary 26 leads to summary 27, and the left key ends at the main menu
        // with progress reset and Continue hidden.
        go(-7, 12);
        assertTrue(said(27));
        go(-6, 2);
        assertEquals(-1, GameCanvas.progress);
        assertFalse(Driver.item("continueItem").isVisible());
    }

    @Test
    public void c_theMapOffersTheStagesOfTheDay() {
        resume(1, 1, 0);
        assertTrue(typed(GameCanvas.stageTexts[25]));
        Driver.pressUntil(-6, () -> !Driver.flag("scrollActive"));
        String seen = "";
        // currentStage is read before each key, so the reads give 1, 2, 1, 2: at stage 2 the key
        // -4 wraps back to 1, and the final code 0 only gives the loop its fourth read.
        for (int k : new int[] {-4, -4, -3, 0}) {
            Driver.waitFor("the map to stop", () -> !Driver.flag("scrolling"));
            seen += num("currentStage");
            Driver.key(k);
        }
        assertEquals("1212", seen);
        int x = num("scrollX");
        // Keys 49, 49 and 51 scroll the map, leaving scrollX larger.
        Driver.keys(49, 49, 51);
        assertTrue(num("scrollX") > x);
        Driver.key(-6);
        assertTrue(typed(text("dialogueTexts", 4) + "||" + text("dialogueTexts", 5)));
        Driver.key(-7);
        assertFalse(Driver.flag("dialogueShown"));
        go(-7, 2);
        // Continue from the main menu lands on the map with stage 1 still selected.
        pick("continueItem", 15);
        assertEquals(1, num("currentStage"));
    }

    @Test
    public void d_thePartyScreenEquipsTheHeroesBeforeTheFight() {
        Driver.pressUntil(-6, () -> Driver.menuType() == 16);
        Menu screen = menu();
        // The party screen opens with stageTexts[26] and its right item hidden until the left key
        // is pressed once.
        assertTrue(on(GameCanvas.stageTexts[26]) && !screen.rightItem.isVisible());
        Driver.key(-6);
        assertTrue(screen.rightItem.isVisible());
        byte[] party = slots();
        Driver.key(-4);
        assertEquals(1, num("selectedSlot"));
        Driver.key(-3);
        int leader = party[0];
        // The leader is read after -3; then -2 puts a different hero in slot 0, one with aiMode 0.
        Driver.key(-2);
        assertTrue(party[0] != leader && Battle.heroes[party[0]].aiMode == 0);
        Hero h = Battle.heroes[party[0]];
        boolean[] unlocked = (boolean[]) Driver.get("itemUnlocked");
        // Items 5 and 18 are unlocked directly so the weapon cycle has known choices: -5 then -4
        // equips 5, and a further -4 equips 18.
        unlocked[5] = unlocked[18] = true;
        Driver.keys(-5, -4);
        assertEquals(5, h.mainWeapon);
        Driver.key(-4);
        assertEquals(18, h.mainWeapon);
        Driver.waitFor("the warning", () -> Driver.flag("warnAvailable"));
        // With weapon 18 and its warning up, the left key does not start the fight but leaves the
        // slot panel open in state 6; the right key then takes weapon 18 off.
        Driver.keys(-5, -6);
        assertTrue("blocked", Driver.flag("slotPanelOpen") && num("state") == 6);
        Driver.key(-7);
        assertTrue(h.mainWeapon != 18);
        Driver.waitFor("no warning", () -> !Driver.flag("warnAvailable"));
        Driver.key(-6);
        Driver.waitFor("the fight", () -> num("state") == 7);
        fight(true);
        Driver.keys(-6, -6);
        // The next party screen has the next hint, not the first again.
        Driver.pressUntil(-6, () -> Driver.menuType() == 16);
        assertTrue(on(GameCanvas.stageTexts[27]));
        // Going on through the map to the main menu leaves e a main menu to resume from.
        toChoice();
        toMap();
        toMainMenu();
    }

    @Test
    public void e_dayChoicesPickTheNextRowAndWhoStays() {
        int[] won = {0, 1, 2, 3, 4, 5, 6};
        resume(6, 5, won);
        // Hero 11 is healed first so that its health falling to 0 can only come from the choice.
        Hero lowe = Battle.heroes[11];
        lowe.health = lowe.maxHealth;
        toChoice();
        assertTrue(typed(text("choiceTexts", 12)) && menu().rightItem.isVisible());
        // Accepting choice 12 sets choiceMade[4], drops hero 11 to zero health, and the map then
        // opens on stage 10.
        Driver.pressUntil(-6, () -> Driver.flag("choiceLocked"));
        assertTrue(bool("choiceMade", 4));
        assertEquals(0, lowe.health);
        assertTrue(typed(text("choiceTexts", 13) + "||" + text("choiceTexts", 24)));
        toMap();
        assertEquals("10 10", num("stageIndex") + " " + num("currentStage"));
        // Declining on day 9 loses Mason; the last row follows.
        toMainMenu();
        resume(16, 8, won);
        Hero mason = Battle.heroes[12];
        mason.health = mason.maxHealth;
        toChoice();
        assertTrue(typed(text("choiceTexts", 21)));
        // The right key declines choice 21: choiceMade[7] stays false, hero 12 drops to zero and
        // the map moves to row 18 with columns 17 and 21 visible.
        Driver.pressUntil(-7, () -> Driver.flag("choiceLocked"));
        assertFalse(bool("choiceMade", 7));
        assertEquals(0, mason.health);
        assertTrue(typed(text("choiceTexts", 23) + "||" + text("choiceTexts", 25)));
        toMap();
        assertEquals(18, num("stageIndex"));
        assertTrue(GameCanvas.columns[17].visible && GameCanvas.columns[21].visible);
    }

    @Test
    public void f_winningTheFinalEndsTheGameWithAHighScore() {
        // From e's map, -4 selects stage 21.
        Driver.key(-4);
        assertEquals(21, num("currentStage"));
        toBattle();
        Battle.killScore = 7;
        fight(true);
        assertTrue(said(21));
        // After summary 21, screen 33 loads image 47 and shows summary 24; once its left item
        // appears, the left key leads to screen 34 with the score.
        go(-6, 33);
        assertTrue(GameCanvas.images[47] != null && on(text("summaryTexts", 24)));
        Driver.waitFor("the closing text", () -> menu().leftItem.isVisible());
        go(-6, 34);
        int score = ((int[]) Driver.get("slotMoney"))[0];
        assertTrue(score > 0 && on(GameCanvas.strings[88] + " " + score));
        // The score tops the high score list and shows on the high score menu, and progress is
        // reset to -1.
        assertEquals(score, ((int[]) Driver.get("hiscoreScores"))[0]);
        assertTrue(shows((Menu) Driver.get("hiscoreMenu"), "" + score));
        assertEquals(-1, GameCanvas.progress);
        go(-6, 2);
        assertFalse(Driver.item("continueItem").isVisible());
    }

    /** New game's reset, then the row, day and won stages, saved, loaded and continued. */
    private static void resume(int row, int day, int... won) {
        Driver.call("startDialogue", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(0), Boolean.TRUE, Boolean.FALSE});
        Driver.set("stageIndex", new Byte((byte) row));
        Driver.set("dayCount", new Byte((byte) day));
        GameCanvas.progress = 1;
        for (int i = 0; i < won.length; i++) {
            // Setting state 2 on a column is how these tests mark a stage as won.
            GameCanvas.columns[won[i]].setState(2);
        }
        // Saving then loading slot 1 runs the state through the game's own save format before
        // continuing.
        slot("saveGame");
        slot("loadGame");
        // Continue is made visible and the main menu laid out again so choose can reach it by
        // moving down.
        Driver.item("continueItem").setVisible(true);
        ((Menu) Driver.get("mainMenu")).layout();
        pick("continueItem", 15);
    }

    private static void slot(String io) {
        // Saves and loads here always use slot 1.
        Driver.call(io, new Class[] {int.class}, new Object[] {new Integer(1)});
    }

    private static void pick(String item, int menu) {
        // Waits for a steady screen of the given menu type, not just any screen.
        Driver.choose(Driver.item(item));
        Driver.steady(menu);
    }

    private static void toMap() {
        Driver.pressUntil(-6, () -> Driver.menuType() == 15);
    }

    private static boolean bool(String array, int i) {
        return ((boolean[]) Driver.get(array))[i];
    }

    private static void go(int key, int menu) {
        Driver.key(key);
        Driver.steady(menu);
    }

    private static boolean said(int summary) {
        return on(text("summaryTexts", summary));
    }

    /** From the map through the stage card and the party screen. */
    private static void toBattle() {
        // Presses the left key until the battle state 7 is reached, through whatever screens lie
        // between.
        Driver.pressUntil(-6, () -> num("state") == 7);
    }

    private static void toMainMenu() {
        Driver.pressUntil(-6, () -> !Driver.flag("scrollActive"));
        // The right key leads from the map to the main menu, screen 2.
        go(-7, 2);
    }

    /** Wins the stage selected on the map; the score screen's left key leads to the choice. */
    private static void toChoice() {
        toBattle();
        fight(true);
        // Two left presses after the win lead on to screen 29.
        Driver.keys(-6, -6);
        Driver.steady(29);
    }

    /** One side falls; Battle ends the fight. The flag is what FIRE sets on a dialog. */
    private static void fight(boolean won) {
        Battle b = Driver.battle();
        // The losing side is zeroed on every pass, 100 ms apart, until Battle leaves state 7; then
        // screen 11 with the summary is awaited.
        while (num("state") == 7) {
            if (b.active) {
                Battle.pauseRequested = true;
            }
            // A win zeroes the cpu side, a loss the party.
            Hero[] side = (Hero[]) Driver.battleField(won ? "cpu" : "party");
            for (int i = 0; i < side.length; i++) {
                side[i].health = 0;
            }
            Driver.pause(100);
        }
        Driver.steady(11);
    }

    private static Menu menu() {
        return Driver.canvas.currentMenu;
    }

    private static String text(String table, int i) {
        return ((String[]) Driver.get(table))[i];
    }

    private static int num(String name) {
        return ((Number) Driver.get(name)).intValue();
    }

    private static byte[] slots() {
        return (byte[]) Driver.get("equippedSlots");
    }

    private static boolean typed(String text) {
        // The whole flattened dialogue must equal the text, not just contain it.
        return flat(String.join("", (String[]) Driver.get("dialogueLines"))).equals(flat(text));
    }

    private static boolean on(String text) {
        return shows(menu(), text);
    }

    /** Whether the menu's lines hold the text, however it was wrapped. */
    private static boolean shows(Menu m, String text) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < m.items.size(); i++) {
            // A value may be a String[] of wrapped lines, joined here, or anything else in its
            // string form.
            Object v = Driver.value((MenuItem) m.items.elementAt(i));
            b.append(v instanceof String[] ? String.join("", (String[]) v) : String.valueOf(v));
        }
        return flat(b.toString()).indexOf(flat(text)) >= 0;
    }

    private static String flat(String s) {
        // Strips whitespace, | and ~, so "A|B ~C" and "ABC" compare equal; "||" in expected texts
        // only joins two entries.
        return s.replaceAll("[\\s|~]", "");
    }
}
