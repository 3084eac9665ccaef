/*
 * Runs the whole game on one full-screen canvas. run() loads the text tables and images, plays the
 * intro, restores saved settings and progress, builds every menu and then spins gameLoop until
 * exit. keyPressed only records a key and sets keyPending. gameLoop applies that key to the
 * current MenuScreen, whose listener calls back into menuAction. menuAction mostly sets
 * screenState or activeScreen instead of switching screens directly, and one-shot screenState
 * values are consumed by gameLoop, which loads resources, fades and returns the state to 6 or 7.
 * Settings, slots and campaign progress go to record stores through saveData and come back through
 * loadData in the same field order, while screen changes usually pass through closePanel,
 * onPanelAnimated and openPanel so one frame shrinks before the next grows.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the loading sequence and the frame loop, while the platform calls paint, keyPressed,
 * keyReleased, hideNotify and sizeChanged, which all read and write the same fields.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Used to end the application, to read application properties and to pass a link to
     * platformRequest.
     */
    private Main                midlet;

    /**
     * Set at the start of run() and used by the static repaintNow, so setProgress and other static
     * repainting helpers only work after run() has started.
     */
    private static GameScreen   instance;
    /**
     * Holds the Graphics of the paint call in progress so helpers such as paintPanel and
     * paintSquad can draw without a parameter; it is only meaningful while paint is running.
     */
    static Graphics             graphics;
    private Battle              battleSession;
    /**
     * Values seen here: -1 black screen, 0 sound prompt, 1 intro reels, 4 loading picture, 6 menu
     * screens, 7 battle; 8 and above are one-shot requests that gameLoop handles once and then
     * replaces.
     */
    private byte                screenState         = -1;
    /**
     * Ends gameLoop at the top of its next pass, after which run() releases the intro player and
     * destroys the application.
     */
    private boolean             exitRequested;

    /**
     * Slot k is filled from entry k + imageGroup of the "/i" resource, except that slot 0 is
     * reused for whichever full-screen picture is current. Deferred entries stay null until a
     * screen that needs them loads them with loadDeferred set.
     */
    public static Image[]       images              = new Image[97];
    /**
     * Set to 3 at the end of playIntro; later loaders skip k + imageGroup entries to land on the
     * entry that belongs in images[k].
     */
    public static byte          imageGroup          = -1;
    /**
     * Collects the characters typed between '#' and '*'; keyPressed appends key codes as chars, so
     * number keys arrive as their digit characters.
     */
    private StringBuffer        cheatBuffer         = new StringBuffer(10);
    private boolean             cheatEntry;
    /**
     * When set, loadMap makes every map tile active instead of only the tiles of the current stage
     * sequence.
     */
    private static boolean      cheatGodMode        = false;
    public static boolean       cheatDebug          = false;
    /**
     * When set, the credits text built by createTextScreen gets versionSuffix appended.
     */
    private static boolean      cheatVersion        = false;
    /**
     * Chosen at the intro prompt and later changed by the volume slider or the sound question
     * screen; every music call here is guarded by it.
     */
    public static boolean       soundOn;
    public static boolean       vibrationOn           = true;
    /**
     * Raw code of the last pressed key, or 0 after release or once a handler has consumed it; soft
     * keys arrive as -6 and -7.
     */
    public int                  lastKeyCode;
    /**
     * Game action of the last key, left at 0 for the soft keys -6 and -7 because keyPressed does
     * not ask the platform for their actions.
     */
    public int                  lastGameAction;
    /**
     * Set by keyPressed when a menu screen is showing, so the key is handled once on the loop
     * thread instead of inside the event callback.
     */
    private boolean             keyPending          = false;
    /**
     * The screen that receives keys and is painted in state 6; it is null while a battle is being
     * played, which sends keys to the battle instead.
     */
    MenuScreen                  currentScreen;
    private MenuScreen          mainMenu;
    private MenuScreen          settingsMenu;
    private MenuScreen          levelMenu;
    private MenuScreen          shopMenu;
    private MenuScreen          confirmMenu;
    private MenuScreen          endMenu;
    private MenuScreen          mapMenu;
    private MenuScreen          upgradeMenu;
    private MenuScreen          passMenu;
    private MenuScreen          planningMenu;
    private MenuScreen          stageMenu;
    private MenuScreen          saveMenu;
    private MenuScreen          loadMenu;
    private MenuScreen          winMenu;
    private MenuScreen          helpMenu;
    /**
     * The screen parked by hideNotify or sizeChanged and restored when the id 31 screen is
     * confirmed or the display returns to 240 by 320.
     */
    private MenuScreen          savedScreen;
    /**
     * The screen to show next; onPanelAnimated copies it into currentScreen once the closing panel
     * has shrunk away.
     */
    private MenuScreen          activeScreen;
    private MenuScreen          aboutMenu;
    private MenuItem            newGameButton;
    private MenuItem            continueButton;
    private MenuItem            optionsButton;
    private MenuItem            helpButton;
    private MenuItem            creditsButton;
    private MenuItem            exitButton;
    private MenuItem            rankingButton;
    /**
     * One item for each of the eight unitLayouts groups; updateCategoryToggles enables an item
     * only when its group has a seen entry.
     */
    private MenuItem[]          categoryToggles     = new MenuItem[ 8 ];
    private MenuItem            moreGamesButton;
    private MenuItem            backButton;
    private MenuItem            nextButton;
    private MenuItem            prevButton;
    private MenuItem            rebuildButton;
    private MenuItem            playButton;
    private MenuItem            quitButton;
    private MenuItem            volumeSlider;
    private MenuItem            soundModeToggle;
    private MenuItem            vibrationToggle;
    private MenuItem            pauseToggle;
    private MenuItem            arrowIcon;
    private MenuItem            backIcon;
    /**
     * High-score names in rank order; kept beside slotScores and shifted together by
     * createGameOverScreen.
     */
    private static String[]     slotNames           = {
        "", "", "", "", ""
    };
    /**
     * High scores in descending order; a new score is inserted before the first entry it beats.
     */
    private static int[]        slotScores          = {
        0, 0, 0, 0, 0
    };
    /**
     * Chooses the "/l" + language text resource read in run() and is stored in the common record.
     */
    private static byte         language            = 0;
    public static String[]      strings;
    private static String       helpText;
    private static String       aboutText;
    public static String[]      unitNames;
    private static String[]     weaponNames;
    public static String[]      levelTexts;
    private static String[]     skillNames;
    private static String[]     infoTexts;
    private static String[]     hintTexts;
    public static String[]      dataTexts;
    private static String[]     tipTexts;
    private static boolean      fadeIn;
    private static boolean      fadeOut;
    private static byte         fadeStep;
    private static boolean      fadeActive;
    /**
     * Seven rows of 256 identical ARGB pixels with decreasing alpha, built in run() and stamped as
     * 16 by 16 blocks by paintFade.
     */
    public static int[][]       fadeTables          = new int[ 7 ][ 256 ];
    /**
     * -1 means no game is in progress (the Continue item is hidden). Levels 21 and 22 take special
     * paths in the battle, menu and reward code.
     */
    public static int           currentLevel        = - 1;
    /**
     * The 26 map nodes. Their state is 0 for the selected node, 1 for an open node and 2 or more
     * for a finished node, and they are saved with the slot.
     */
    public static Tile[]        tiles               = new Tile[ 26 ];
    private Tile                scoreTile;
    private Tile                mapTile;
    private Tile                stageTile;
    private Tile                cursorTile;
    private int                 scrollX;
    private int                 stageScrollX;
    /**
     * Picks the variant of the map background in loadMap: campaignIndex - 4, clamped to 0..6.
     */
    private byte                scrollRow           = 0;
    /**
     * Index of the save slot in use, -1 when none has been chosen; slot n is stored in
     * recordStoreNames[n + 1].
     */
    private static byte         selectedSlot        = -1;
    /**
     * True when the slot has been named and holds a game; the slot list shows details only for
     * such slots.
     */
    private static boolean[]    slotCleared         = new boolean[ 3 ];
    private static String[]     slotPlayerNames     = new String[ 3 ];
    private static int[]        slotBudget          = new int[ 3 ];
    private static long[]       slotPlayTime        = new long[ 3 ];
    /**
     * Campaign progress percentage, recomputed by updatePlayTime from budgetStep.
     */
    private static byte[]       slotPercent         = new byte[ 3 ];
    /**
     * Truncated millisecond clock value at which play time last started counting; updatePlayTime
     * adds the time since then to the slot.
     */
    private static int          playStartTime;
    private String              hoursText;
    private String              minutesText;
    private String              secondsText;
    /**
     * Share of entries seen, as a percentage, recomputed after each victory.
     */
    private static byte[]       slotCompletion      = new byte[ 3 ];
    /**
     * The four squad places as indices into Battle.units, -1 for an empty place. Place 0 only ever
     * takes units 0..9 when cycled from the squad screen.
     */
    public static byte[]        squadSlots          = new byte[ 4 ];
    private static Tile         cursorSprite;
    /**
     * Unlock flags indexed by equipment number (0..44) and by the reward numbers above that;
     * resetProgress unlocks a fixed starter set.
     */
    private static boolean[]    unlockedUnits       = new boolean[ 57 ];
    private static boolean[]    seenUnits           = new boolean[ 57 ];
    /**
     * Set by setProgress with a non-negative value; while set, paint draws the progress bar and
     * keyPressed ignores keys.
     */
    public static boolean       loading             = false;
    private static short        loadProgress;
    /**
     * Full width of the progress bar in pixels; loadProgress is scaled so that 102400 fills it.
     */
    private static short        loadMax;
    /**
     * Indexed by campaignIndex; each row lists the map nodes of one stage sequence, and
     * missionIndex counts how many of them are done.
     */
    public static byte[][]      stageSequences; // Stage sequences
    /**
     * Indexed by map node. Column 4 is the level, column 5 the terrain, columns 6 and 7 the reward
     * entries, and columns 8 and 9 the extra tiles that a victory toggles.
     */
    public static byte[][]      stageSettings;  // Stage settings
    /**
     * Chooses the row of stageSequences; answerChoice and the level 22 victory move it forward.
     */
    private static byte         campaignIndex       = 0;
    /**
     * How many nodes of the current sequence are finished; it wraps to 0 and bumps dayCount when
     * the sequence is done.
     */
    private static byte         missionIndex        = 0;

    /**
     * Counts completed sequences; from 2 on, a new sequence opens with a question screen and
     * answerChoice branches on it.
     */
    private static byte         dayCount;
    /**
     * Counts victories; updatePlayTime turns it into slotPercent as 100 * budgetStep / 19.
     */
    private static byte         budgetStep;
    /**
     * Map tiles beyond the 26 nodes; victories toggle their active flag through stageSettings
     * columns 8 and 9.
     */
    public static Tile[]        extraTiles;
    /**
     * Answers to the campaign questions, indexed by dayCount - 2.
     */
    private static boolean[]    bonusFlags          = new boolean[ 10 ];
    /**
     * Which unitLayouts group the entry viewer is showing.
     */
    private byte                unitGroup;
    /**
     * Position inside unitLayouts[unitGroup] of the entry shown.
     */
    private byte                unitIndex;
    /**
     * True when the group has another seen entry to slide to; it shows the left soft key and the
     * side arrows.
     */
    private boolean             hasUnitAlt;
    /**
     * Eight groups of entry numbers for the viewer; an entry number indexes infoTexts, weaponNames
     * and seenUnits.
     */
    public static byte[][]      unitLayouts         = new byte[ 8 ][];
    /**
     * Horizontal offset of the sliding entry panel, between -240 and 240.
     */
    private short               slideX;
    /**
     * Pixels per frame for the slide, ±32 while moving and 0 when still.
     */
    private short               slideSpeed;
    /**
     * Set once the panel has wrapped to the other side and the new entry is loaded, so the slide
     * stops when it crosses 0.
     */
    private boolean             slideDone;
    /**
     * Frame counter for the ending text scroll.
     */
    private byte                blinkCounter;
    /**
     * Counts the fade level of the ending picture down from 7 toward 3.
     */
    private byte                fadeCounter;
    /**
     * Set by paintSquad when some squad gear needs more attack than its holder has.
     */
    private boolean             hasOverload;
    /**
     * Set by paintSquad when some squad gear needs 11 or more skill points above its holder's
     * skill.
     */
    private boolean             hasDanger;
    /**
     * Number of remaining blink toggles of the gear warnings; paintSquad counts it down every
     * sixth frame.
     */
    private byte                flashTimer;
    /**
     * Visibility of the flashing gear warnings; it ends as true when flashTimer runs out.
     */
    private boolean             flashOn;
    private static final String versionSuffix       = "~||No_N81 19-11-2010 10:10".toUpperCase() + "|builder".toUpperCase() + "|STUDIO TEST";

    /**
     * Index 0 holds settings, slots and high scores; indexes 1 to 3 hold the save slots; index 4
     * is written empty by saveData.
     */
    private static final String[] recordStoreNames  = {
        "COMMON", "SLOT_1", "SLOT_2", "SLOT_3", "QUICK_SLOT"
    };
    /**
     * Set to 2 when the slot list is opened while a screen is current; values other than 3 take
     * the normal path in the slot and name screens.
     */
    private byte                menuMode;
    /**
     * Name typed on the name entry screen; createNameEntry resets it to an empty string.
     */
    private String              enteredName;
    /**
     * First reward entry of the last stage, or -1; endBattle unlocks it and the reward viewer
     * shows it.
     */
    public static byte          rewardUnitA;
    /**
     * Second reward entry, only given when the stage is the first of its sequence, otherwise -1.
     */
    public static byte          rewardUnitB;
    /**
     * Entry forced into the item detail panel instead of the viewer's current entry; -1 means
     * none.
     */
    private static byte         previewUnit         = -1;
    /**
     * Squad column selected on the squad screen, 0..3.
     */
    private byte                selectedUnit        = 0;
    /**
     * Gear row selected in the gear view: 0 weapon, 1 armor, 2 item.
     */
    private byte                selectedStat        = 0;
    /**
     * True while the squad screen shows the gear of the selected unit instead of the unit row.
     */
    private boolean             showPortrait        = false;
    /**
     * Set by startBattle and cleared by prepareSquad; while set, the gear arrows are drawn in the
     * other arrangement and the gear view cannot be toggled or changed.
     */
    private boolean             drawingUnit         = false;
    /**
     * Offset of 0..2 pixels that makes selection arrows pulse; pulseDir reverses at either end.
     */
    private byte                pulseStep           = 0;
    private byte                pulseDir            = 1;
    /**
     * Shared frame divider; each painter that pulses advances pulseStep only every sixth call.
     */
    private static byte         timerA              = 0;
    /**
     * True while the map shows its opening text, which hides the map's right soft key and the node
     * panel.
     */
    private boolean             busy;
    /**
     * True while the squad screen shows a first-visit help text; the left soft key dismisses it
     * before anything else.
     */
    private boolean             needsAttention;
    /**
     * One-time text flags: 0 and 1 for the map openings, 2 to 4 for squad help texts, 5 for the
     * level 22 level-up text.
     */
    private static boolean[]    levelUnlocked       = new boolean[ 6 ];
    private String[]            textLines;
    /**
     * Story text state. textLines holds the wrapped text, nameWidth is the first visible line,
     * typeIndex is the line being typed, and typePhase is how many of its characters are shown.
     * typing is true while typing is still running.
     */
    private short               typePhase;
    private short               typeIndex;
    private boolean             typing;
    private short               nameWidth;
    private boolean             cursorVisible;
    /**
     * Frame counter that blinks the text cursor every eighth frame once typing has stopped.
     */
    private byte                timerB;
    /**
     * Index of the map node currently selected, or -1 while loadMap is still searching; it also
     * picks the stageSettings row.
     */
    private static byte         rewardValue;
    /**
     * True while the map shows a node card or a question text instead of the map controls.
     */
    private boolean             cardShowing;
    /**
     * Horizontal scroll of the map background; the node under screen x 120 is at
     * -(cardScrollOffset - 120).
     */
    private int                 cardScrollOffset;
    /**
     * Width in pixels of the map background image; the map wraps around with this period.
     */
    private int                 selectedGridIndex;
    /**
     * True while paintMap is scrolling the map toward the selected node.
     */
    private boolean             teamFullyUpgraded;
    /**
     * Direction of that automatic scroll: true moves cardScrollOffset up by 2 each frame, false
     * moves it down.
     */
    private boolean             wrongTurn;
    /**
     * Vertical position of the bouncing scan line inside the current panel, moved by scanLineStep
     * (±2) each paint.
     */
    private short               scanLineY;
    private byte                scanLineStep;
    /**
     * Colours of the double frame drawn around panels and the progress bar.
     */
    private int                 colorLine           = 7339620;
    private int                 colorBorder         = 3900491;
    /**
     * Current rectangle of the animated panel frame; a width or height of -1 means the panel is
     * fully closed.
     */
    private short               panelX;
    private short               panelY;
    private short               panelWidth;
    private short               panelHeight;
    /**
     * Rectangle the panel is growing toward, or the centre point it is shrinking to.
     */
    private short               targetX;
    private short               targetY;
    private short               targetWidth;
    private short               targetHeight;
    /**
     * True while the panel frame is animating; menus ignore keys and only their soft keys are
     * drawn.
     */
    private boolean             cameraBusy;
    /**
     * Direction of the panel animation: true grows toward the target, false shrinks.
     */
    private boolean             panelOpening;
    /**
     * Whether the question on the choice screen has been answered; the next confirm then returns
     * to the map.
     */
    private boolean             choiceMade;
    /**
     * Vertical position of the result banner text; it slides from 330 up to 170.
     */
    private int                 bannerY;
    /**
     * True while the battle result sequence is on screen; hideNotify clears it, which also ends
     * the slide loop in showBattleResult.
     */
    public static boolean       resultShowing;
    /**
     * Chooses whether the result sprite and banner are drawn under or over the final fade layer.
     */
    public static boolean       resultOverlay;
    private static boolean      bannerSliding;
    /**
     * Once set, paint clears the screen to black instead of drawing the battle while the result is
     * showing.
     */
    private static boolean      resultFaded;
    /**
     * MIDI player for the intro tune, prefetched in playIntro.
     */
    private Player              introPlayer;
    /**
     * Picture shown by each of the three intro reels; 1 to 3 are the spinning frames and 0 and 4
     * are still pictures.
     */
    private byte[]              introReels          = new byte[ 3 ];

    public GameScreen( Main midlet ) {
        // Main.instance is set here because playIntro loads its music resource through
        // Main.instance.
        this.midlet = midlet;
        Main.instance = midlet;
    }

    private static void pause( int millis ) {
        // The deadline is taken before sleeping so the sleep and the spin share one budget.
        long end = System.currentTimeMillis() + millis;
        try {
            // Sleeps half the time and spins with yield for the rest to land close to the
            // deadline. A negative time makes sleep throw, and that is caught; the loop below then
            // ends at once because the deadline has already passed.
            Thread.sleep( millis >> 1 );
        } catch( Exception e ) {
        }
        while( System.currentTimeMillis() < end ) { Thread.yield(); }
    }

    public static int timeMillis() {
        // Truncates the clock to int, so values wrap about every 24.8 days; differences are still
        // right across one wrap when both values are taken as int.
        return (int) System.currentTimeMillis();
    }

    public final void run() {
        // Must come first: repaintNow and setProgress work through this static reference.
        instance = this;
        // The progress bar is 200 pixels wide, so setProgress(61440) draws 200 * 61440 / 102400 =
        // 120 pixels.
        loadMax = 200;
        screenState = -1;
        // With screenState -1 this paints a plain black screen while the text tables load.
        repaintNow();
        try {
            DataInputStream input;
            // Resource "/l" + language holds two UTF strings followed by nine counted string
            // tables in this order; a failure leaves the rest of the fields null.
            aboutText = (input = new DataInputStream(this.getClass()
                    .getResourceAsStream("/l" + language))).readUTF();
            helpText = input.readUTF();
            strings = readStringArray(input);
            unitNames = readStringArray(input);
            weaponNames = readStringArray(input);
            levelTexts = readStringArray(input);
            skillNames = readStringArray(input);
            infoTexts = readStringArray(input);
            hintTexts = readStringArray(input);
            dataTexts = readStringArray(input);
            tipTexts = readStringArray(input);
            input.close();
        } catch (Exception exception) {
        }
        // Must follow the text load and precede all drawing of text.
        TextRenderer.init();
        // Row i - 1 gets alpha (8 - i) * 32 with black colour: i = 1 gives 224, nearly opaque, and
        // i = 7 gives 32. The shifts bind after the subtraction, and 224 shifted by 24 sets the
        // sign bit, which is only the pixel's bit pattern.
        for (int i = 1; i < 8; i++) {
            int alpha = 8 - i << 5 << 24;
            for (int j = 0; j < fadeTables[i - 1].length; j++) {
                fadeTables[i - 1][j] = alpha;
            }
        }
        // Blocks until the sound prompt is answered and the reel animation has finished; it also
        // sets imageGroup to 3.
        this.playIntro(new DataInputStream(this.getClass().getResourceAsStream("/i")));
        DataInputStream input;
        // Reopens the resource and skips entries 0 to 2, so entry 3 becomes the loading picture
        // and the loop below puts entry k + 3 into images[k].
        skipImages(input = new DataInputStream(this.getClass().getResourceAsStream("/i")), 3);
        images[0] = readImage(input, 0, false);
        // State 4 paints images[0] on white with the progress bar at the bottom.
        this.screenState = 4;
        setProgress(0);
        // Entries flagged as deferred come back null here and are loaded later by the screens that
        // need them. 96 * 633 = 60768, which keeps the bar just under the 61440 mark set next.
        for (int i = 1; i < 97; i++) {
            images[i] = readImage(input, 0, false);
            setProgress(i * 633);
        }
        try {
            input.close();
        } catch (Exception exception) {
        }
        setProgress(61440);
        // The progress marks go up in a fixed order to 102400, which fills the bar.
        ResourceLoader.loadCommon();
        // Used as the empty-place marker on the squad and level-up screens.
        cursorSprite = new Tile(54);
        cursorSprite.setState(0);
        setProgress(65536);
        Bootstrap.init();
        setProgress(69632);
        // Clears the battle data and unlocks the starter set before any save is loaded, so a
        // missing or short record still leaves usable defaults.
        Battle.resetData(false);
        resetProgress(true);
        for (int i = 0; i < 3; i++) {
            slotPlayerNames[i] = "";
        }
        setProgress(71680);
        // Opening the common store creates it, so a first run saves defaults. Otherwise the common
        // record, which includes selectedSlot, is loaded first and then that slot's record.
        if( !hasSavedGame() )
             saveData( 0 /*SAVE_COMMON*/ );
        else {
             loadData( 0 /* LOAD_COMMON */ );
             // When the stored slot is -1 this reads store 0 a second time.
             loadData( selectedSlot + 1 );
        }
        // Runs after loadData so the stored volume and mode are already set.
        SoundManager.init();
        setProgress(100352);
        this.buildMenus();
        setProgress(102400);
        // Fades the loading picture out before it is dropped from images[0].
        this.fade(false);
        loading = false;
        images[0] = null;
        // State 6 is the menu state; the first menu frame is drawn by the loop.
        screenState = 6;
        // No slot has been chosen yet: slot 0 is taken and reset, which writes both the common
        // store and slot store 1.
        if (selectedSlot == -1) {
            selectedSlot = 0;
            resetSlot(0, true, true);
        }
        currentScreen = mainMenu;
        if (soundOn) {
            SoundManager.play(2, -1);
        }
        // Starts the frame opening from a 1 by 1 point at the centre of the main menu's rectangle.
        openPanel(10, currentScreen.y - 10, 220, currentScreen.height + 14);
        // Any size other than 240 by 320 is treated as landscape: the landscape screen is shown
        // without animation.
        if (super.getWidth() != 240 || super.getHeight() != 320) {
            sizeChanged(320, 240);
            cameraBusy = false;
        }
        if (soundOn) {
            // The volume from SoundManager is 0..100 and the slider has steps of 25, so 75 shows
            // as 3.
            volumeSlider.value = (byte) (SoundManager.getVolume() / 25);
        }
        fade(true);
        // Returns only after exitRequested is set.
        gameLoop();
        // The intro tune's player is released when the game ends.
        if (introPlayer != null) {
            introPlayer.close();
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // A string table ends with a checksum of the first characters of its entries.
    private static String[] readStringArray(DataInputStream input) {
        // A checksum mismatch makes the whole table null. An exception after the array is made
        // returns it with the entries read so far and nulls in the rest, and a negative count
        // fails at allocation and returns null.
        String[] result = null;
        try {
            short count;
            result = new String[count = input.readShort()];
            // A short sum of the first characters that wraps like the stored short. Entries "Ab",
            // "" and "C" give 65 + 67 = 132, and the empty entry adds nothing.
            short checksum = 0;
            for (int i = 0; i < count; i++) {
                result[i] = input.readUTF();
                if (result[i].length() > 0) {
                    checksum += result[i].charAt(0);
                }
            }
            if (checksum != input.readShort()) {
                result = null;
            }
        } catch (Exception exception) {
        }
        return result;
    }

    private void buildMenus() {
        // The arrow and back icons are shared by several screens, so menuAction can tell them
        // apart by reference.
        arrowIcon = new MenuItem((byte) 3, images[3]);
        backIcon = new MenuItem((byte) 3, images[5]);
        settingsMenu = new MenuScreen(0, 320, 1);
        String[] labels;
        (labels = MenuItem.sharedLabels)[0] = strings[18];
        this.volumeSlider = new MenuItem((byte) 4, labels);
        this.volumeSlider.setLabel(14);
        this.settingsMenu.addItem(this.volumeSlider);
        this.soundModeToggle = new MenuItem((byte) 4, new String[]{strings[23], strings[24], strings[25]});
        this.soundModeToggle.setLabel(22);
        this.soundModeToggle.value = SoundManager.mode;
        this.settingsMenu.addItem(this.soundModeToggle);
        // Two string indexes label the off and on values, and value 1 means vibration is on.
        this.vibrationToggle = new MenuItem((byte) 4, new int[]{18, 17});
        this.vibrationToggle.setLabel(15);
        this.vibrationToggle.value = (byte) (vibrationOn ? 1 : 0);
        this.settingsMenu.addItem(this.vibrationToggle);
        // Not added to the settings list; menuAction compares against it and toggles its
        // visibility when settings are opened from the main menu or the level menu.
        this.pauseToggle = new MenuItem(35);
        settingsMenu.leftButton = arrowIcon;
        settingsMenu.rightButton = backIcon;
        settingsMenu.id = 6;
        settingsMenu.listener = this;
        settingsMenu.layout();
        // The shift binds after the subtraction, so this centres the menu: a height of 200 gives y
        // = 60.
        settingsMenu.y = 320 - settingsMenu.height >> 1;
        // Must run before shopMenu.rightButton is used below, because buildHighScores creates
        // shopMenu.
        buildHighScores();
        newGameButton = new MenuItem(1);
        continueButton = new MenuItem(2);
        optionsButton = new MenuItem(3);
        helpButton = new MenuItem(4);
        creditsButton = new MenuItem(5);
        exitButton = new MenuItem(7);
        backButton = new MenuItem(19);
        // Continue is only shown when a slot is chosen and it has a level in progress.
        if (selectedSlot == -1 || currentLevel == -1) {
            continueButton.setVisible(false);
        }
        mainMenu = new MenuScreen(0, 320, 1);
        mainMenu.addItem(continueButton);
        if (currentLevel == -1) {
            continueButton.setVisible(false);
        }
        mainMenu.addItem(newGameButton);
        rankingButton = new MenuItem(37);
        mainMenu.addItem(rankingButton);
        moreGamesButton = new MenuItem((byte) 0, strings[26]);
        moreGamesButton.style = 6;
        mainMenu.addItem(moreGamesButton);
        mainMenu.addItem(optionsButton);
        // This item opens the high score screen (shopMenu) in menuAction.
        mainMenu.addItem(backButton);
        mainMenu.addItem(helpButton);
        mainMenu.addItem(creditsButton);
        mainMenu.addItem(exitButton);
        mainMenu.leftButton = arrowIcon;
        mainMenu.rightButton = backIcon;
        mainMenu.id = 2;
        mainMenu.listener = this;
        mainMenu.layout();
        // Items of the in-battle menu, which is shown when the left soft key pauses a battle and
        // after a battle starts.
        nextButton = new MenuItem(8);
        prevButton = new MenuItem(40);
        quitButton = new MenuItem(21);
        levelMenu = new MenuScreen(0, 320, 1);
        levelMenu.addItem(nextButton);
        playButton = new MenuItem(39);
        levelMenu.addItem(playButton);
        levelMenu.addItem(prevButton);
        rebuildButton = new MenuItem(41);
        levelMenu.addItem(rebuildButton);
        levelMenu.addItem(optionsButton);
        levelMenu.addItem(helpButton);
        levelMenu.addItem(rankingButton);
        levelMenu.addItem(quitButton);
        levelMenu.addItem(exitButton);
        levelMenu.leftButton = arrowIcon;
        levelMenu.id = 5;
        levelMenu.listener = this;
        levelMenu.layout();
        levelMenu.y = 320 - levelMenu.height >> 1;
        // The high score screen's back key returns to the main menu.
        shopMenu.rightButton.target = mainMenu;
        // Screen id 28 shows unit stat gains; endBattle fills it with text for level 22 only.
        saveMenu = new MenuScreen(170, 150, 1);
        saveMenu.leftButton = new MenuItem((byte) 3, images[3]);
        saveMenu.leftButton.target = saveMenu;
        saveMenu.id = 28;
        saveMenu.framed = false;
        saveMenu.listener = this;
        saveMenu.layout();
        // Screen id 10 shows the battle summary; its right key leads to the level-up screen.
        confirmMenu = new MenuScreen(0, 320, 1);
        confirmMenu.leftButton = new MenuItem((byte) 3, images[3]);
        confirmMenu.rightButton = new MenuItem((byte) 3, images[36]);
        confirmMenu.leftButton.target = confirmMenu;
        confirmMenu.rightButton.target = saveMenu;
        confirmMenu.id = 10;
        confirmMenu.listener = this;
        confirmMenu.layout();
        // Screen id 11 is the battle end message; endBattle sets its key targets to tell a victory
        // from a defeat.
        endMenu = new MenuScreen(0, 320, 1);
        endMenu.leftButton = new MenuItem((byte) 3, images[3]);
        endMenu.rightButton = new MenuItem((byte) 3, images[4]);
        endMenu.leftButton.target = endMenu;
        endMenu.rightButton.target = endMenu;
        endMenu.id = 11;
        endMenu.listener = this;
        endMenu.layout();
        // Screen id 15 is the map; it has no frame because paintMap draws the map itself.
        mapMenu = new MenuScreen(0, 320, 1);
        mapMenu.leftButton = new MenuItem((byte) 3, images[3]);
        mapMenu.rightButton = new MenuItem((byte) 3, images[5]);
        mapMenu.leftButton.target = mapMenu;
        mapMenu.rightButton.target = mapMenu;
        mapMenu.id = 15;
        mapMenu.listener = this;
        mapMenu.framed = false;
        mapMenu.layout();
        // Screen id 16 is the squad setup shown before a battle.
        upgradeMenu = new MenuScreen(0, 320, 1);
        upgradeMenu.leftButton = new MenuItem((byte) 3, images[3]);
        upgradeMenu.rightButton = new MenuItem((byte) 3, images[37]);
        upgradeMenu.leftButton.target = upgradeMenu;
        upgradeMenu.rightButton.target = upgradeMenu;
        upgradeMenu.id = 16;
        upgradeMenu.listener = this;
        upgradeMenu.layout();
        // Screen id 17 shows the same squad view from the in-battle menu, and its only key returns
        // there.
        passMenu = new MenuScreen(0, 320, 1);
        passMenu.rightButton = new MenuItem((byte) 3, images[5]);
        passMenu.rightButton.target = levelMenu;
        passMenu.id = 17;
        passMenu.listener = this;
        passMenu.layout();
        // Screen id 18 lists the eight entry groups; the item ids start at 77.
        planningMenu = new MenuScreen(0, 320, 1);
        planningMenu.leftButton = new MenuItem((byte) 3, images[3]);
        planningMenu.rightButton = new MenuItem((byte) 3, images[5]);
        for (int i = 0; i < 8; i++) {
            categoryToggles[i] = new MenuItem(i + 77);
            planningMenu.addItem(categoryToggles[i]);
        }
        planningMenu.id = 18;
        planningMenu.listener = this;
        planningMenu.layout();
        planningMenu.y = 320 - planningMenu.height >> 1;
        // Screen id 19 shows one entry of a group; the item detail block in paint draws its stats.
        stageMenu = new MenuScreen(0, 320, 1);
        stageMenu.leftButton = new MenuItem((byte) 3, images[35]);
        stageMenu.rightButton = new MenuItem((byte) 3, images[5]);
        stageMenu.id = 19;
        stageMenu.padding = 20;
        stageMenu.framed = false;
        stageMenu.listener = this;
        stageMenu.layout();
        // Screen id 29 shows the question text between stage sequences.
        loadMenu = new MenuScreen(0, 320, 1);
        loadMenu.leftButton = new MenuItem((byte) 3, images[3]);
        loadMenu.rightButton = new MenuItem((byte) 3, images[4]);
        loadMenu.leftButton.target = loadMenu;
        loadMenu.rightButton.target = loadMenu;
        loadMenu.id = 29;
        loadMenu.listener = this;
        loadMenu.layout();
        // Screen id 30 shows the reward entries after a victory.
        winMenu = new MenuScreen(0, 320, 1);
        winMenu.leftButton = new MenuItem((byte) 3, images[3]);
        winMenu.id = 30;
        winMenu.framed = false;
        winMenu.listener = this;
        winMenu.layout();
        // Screen id 31 is shown by hideNotify; confirming it in gameLoop returns to the parked
        // screen.
        helpMenu = new MenuScreen(0, 320, 1);
        String[] lines = TextRenderer.wrap(strings[86], 206, 3);
        this.helpMenu.addLines((byte) 2, lines);
        this.helpMenu.id = 31;
        this.helpMenu.listener = this;
        this.helpMenu.layout();
        this.helpMenu.y = 320 - this.helpMenu.height >> 1;
        // Screen id 127 is shown in landscape: it is placed at x 160 and centred in a 240-pixel
        // height.
        aboutMenu = new MenuScreen(0, 320, -1);
        String[] aboutLines = TextRenderer.wrap(strings[87], 206, 3);
        this.aboutMenu.addLines((byte) 2, aboutLines);
        this.aboutMenu.id = 127;
        this.aboutMenu.listener = this;
        this.aboutMenu.layout();
        this.aboutMenu.x = 160;
        this.aboutMenu.y = 240 - aboutLines.length * TextRenderer.lineHeight(3) >> 1;
    }

    /**
     * Looks the text up by index and hands it to createDialog with a fixed width of 240.
     */
    private MenuScreen createStringDialog(int width, int type, int stringIndex, MenuScreen leftTarget,
            MenuScreen rightTarget, byte id) {
        return createDialog(240, type, strings[stringIndex], leftTarget, rightTarget, id);
    }

    private MenuScreen createDialog(int width, int type, String text, MenuScreen leftTarget,
            MenuScreen rightTarget, byte id) {
        // Both buttons are built, but each is attached only when its target is non-null, so a null
        // target leaves that soft key off.
        MenuScreen dialog = new MenuScreen(0, 320, type);
        String[] lines = TextRenderer.wrap(text, 206, 3);
        dialog.addItem(new MenuItem((byte) 2, lines));
        MenuItem leftItem = new MenuItem((byte) 3, images[3]);
        MenuItem rightItem = new MenuItem((byte) 3, images[4]);
        leftItem.target = leftTarget;
        rightItem.target = rightTarget;
        if (leftTarget != null) {
            dialog.leftButton = leftItem;
        }
        if (rightTarget != null) {
            dialog.rightButton = rightItem;
        }
        dialog.listener = this;
        dialog.id = id;
        dialog.layout();
        // Centred vertically from the laid-out height, as in buildMenus.
        dialog.y = 320 - dialog.height >> 1;
        return dialog;
    }

    private MenuScreen createTextScreen(byte id) {
        // Ids: 3 help text, 4 credits, 27 new-game text, 33 ending text. Any other id gives an
        // empty text screen.
        MenuScreen screen = new MenuScreen(20, 300, 1);
        String text = "";
        if (id == 3) {
            text = helpText;
        } else if (id == 4) {
            text = aboutText;
            if (cheatVersion) {
                // versionSuffix is only shown after the matching key code has been entered.
                text = text + versionSuffix;
            }
        } else if (id == 27) {
            text = strings[85] + "|";
        } else if (id == 33) {
            text = hintTexts[24];
        }
        screen.addLines((byte) 2, TextRenderer.wrap(text, 206, 3));
        screen.framed = false;
        // Screens 27 and 33, and any text screen built while screenState is 18, get the left key
        // that continues; the others get a back key on the right.
        if (id != 27 && id != 33 && screenState != 18) {
            screen.rightButton = new MenuItem((byte) 3, images[5]);
        } else {
            screen.leftButton = new MenuItem((byte) 3, images[3]);
        }
        screen.listener = this;
        screen.id = id;
        screen.alignment = 2;
        screen.layout();
        return screen;
    }

    // Variant blocks overwrite the image data from byte 41 on (palette swap).
    public static Image readImage(DataInputStream input, int variant, boolean loadDeferred) {
        byte variantCount = 0;
        try {
            byte flags;
            // A set top bit marks an entry with no data after its flag byte.
            if (((flags = input.readByte()) & 0x80) != 0) {
                return null;
            }
            // Bit 1 means a variant count follows; each variant is a separate length-prefixed
            // block after the base data.
            if ((flags & 2) != 0) {
                variantCount = input.readByte();
            }
            // Bit 0 marks a deferred entry: unless the caller asks for deferred entries it is
            // skipped whole, variants included, and null is returned.
            if ((flags & 1) != 0 && !loadDeferred) {
                input.skipBytes(input.readUnsignedShort());
                for (int i = 0; i < variantCount; i++) {
                    input.skipBytes(input.readUnsignedShort());
                }
                return null;
            }
            byte[] data = new byte[input.readUnsignedShort()];
            input.readFully(data);
            // Variant 0 keeps the base bytes. Variant n reads the n-th block over the base from
            // offset 41 on and skips every other block, so the stream always ends just after this
            // entry.
            for (int i = 0; i < variantCount; i++) {
                if (i + 1 == variant) {
                    input.readFully(data, 41, input.readUnsignedShort());
                } else {
                    input.skipBytes(input.readUnsignedShort());
                }
            }
            // Any read or decode failure returns null, so callers must expect null images.
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    public static void skipImages(DataInputStream input, int count) {
        // Walks the same entry layout as readImage without decoding, so a following readImage
        // starts at the right entry.
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            byte variantCount = 0;
            try {
                byte flags;
                // An entry with the top flag bit set takes only its flag byte. Deferred and normal
                // entries are skipped the same way, and errors are swallowed so a short stream
                // just ends early.
                if (((flags = input.readByte()) & 0x80) == 0) {
                    if ((flags & 2) != 0) {
                        variantCount = input.readByte();
                    }
                    input.skipBytes(input.readUnsignedShort());
                    for (int j = 0; j < variantCount; j++) {
                        input.skipBytes(input.readUnsignedShort());
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    private void gameLoop() {
        // Frame start time used to hold each pass at about 55 ms, roughly 18 frames a second.
        long frameStart = System.currentTimeMillis();
        while (!exitRequested) {
            // While a battle dialog is open it gets every key, including the (0, 0) that arrives
            // when nothing is pressed. The right soft key, or confirm when the dialog is not
            // scrolling, asks the battle to pause instead.
            if (screenState == 7 && battleSession.dialogActive) {
                if ((lastKeyCode != -6 && lastGameAction != FIRE && lastKeyCode != KEY_NUM5
                        || battleSession.dialog.isScrolling()) && lastKeyCode != -7) {
                    battleSession.dialog.handleKey(lastKeyCode, lastGameAction);
                    lastKeyCode = 0;
                    lastGameAction = 0;
                } else {
                    Battle.pauseRequested = true;
                    lastKeyCode = 0;
                    lastGameAction = 0;
                }
            }
            // Only one recorded key is handled per frame, and keyPending is cleared first so a key
            // pressed during handling is kept for the next frame.
            if (keyPending && currentScreen != null) {
                keyPending = false;
                // Screen 31 is left only by confirm, and the parked screen comes back with the
                // menu music.
                if (currentScreen.id == 31 && (lastGameAction == FIRE || lastKeyCode == KEY_NUM5)) {
                    if (soundOn) {
                        SoundManager.play(2, -1);
                    }
                    currentScreen = savedScreen;
                    lastKeyCode = 0;
                    lastGameAction = 0;
                } else {
                    // The squad screen after its help text is gone, or the squad view opened from
                    // the in-battle menu.
                    if (currentScreen.id == 16 && !this.needsAttention || this.currentScreen.id == 17) {
                        if (this.lastGameAction == RIGHT) {
                            // In the gear view left and right step through the selected row's
                            // gear; otherwise they move the column selection around 0..3.
                            if (this.showPortrait && !this.drawingUnit) {
                                this.cycleEquipment(true);
                            } else {
                                this.selectedUnit++;
                                if (this.selectedUnit == 4) {
                                    this.selectedUnit = 0;
                                }
                            }
                        } else if (this.lastGameAction == LEFT) {
                            if (this.showPortrait && !this.drawingUnit) {
                                this.cycleEquipment(false);
                            } else {
                                this.selectedUnit--;
                                if (this.selectedUnit < 0) {
                                    this.selectedUnit = 3;
                                }
                            }
                        } else if (this.lastGameAction == DOWN) {
                            // Searches for the next unit that is alive and not already in the
                            // squad. Place 0 wraps within units 0..9, while places 1 to 3 run to
                            // the end of the list and then become empty (-1). If the search comes
                            // back to the start the place is unchanged.
                            if (!this.showPortrait) {
                                byte start;
                                int index = start = squadSlots[this.selectedUnit];
                                int found = 0;
                                while (true) {
                                    index++;
                                    if (this.selectedUnit == 0 && index > 9) {
                                        index = 0;
                                    } else if (index >= Battle.units.length) {
                                        index = -1;
                                        break;
                                    }
                                    if (start == index) {
                                        break;
                                    }
                                    if (index != squadSlots[0] && index != squadSlots[1] && index != squadSlots[2]
                                            && index != squadSlots[3] && Battle.units[index].health > 0) {
                                        found = 1;
                                        break;
                                    }
                                }
                                // Units 10 and up are placed without autoEquip, so they keep the
                                // gear resetProgress gave them.
                                if (index >= 10) {
                                    found = 0;
                                }
                                squadSlots[this.selectedUnit] = (byte) index;
                                if (found != 0) {
                                    autoEquip(Battle.units[index]);
                                }
                            } else if (++this.selectedStat >= 3) {
                                this.selectedStat = 0;
                            }
                        } else if (this.lastGameAction == UP) {
                            // Mirror of the search above. For places 1 to 3, going up from unit 0
                            // gives -1 (empty) and going up from empty starts at the last unit;
                            // place 0 wraps from 0 to 9.
                            if (!this.showPortrait) {
                                byte start;
                                int index = start = squadSlots[this.selectedUnit];
                                int found = 0;
                                while (true) {
                                    if (--index < 0) {
                                        if (this.selectedUnit == 0) {
                                            index = 9;
                                        } else {
                                            if (index == -1) {
                                                break;
                                            }
                                            index = Battle.units.length - 1;
                                        }
                                    }
                                    if (start == index) {
                                        break;
                                    }
                                    if (index != squadSlots[0] && index != squadSlots[1] && index != squadSlots[2]
                                            && index != squadSlots[3] && Battle.units[index].health > 0) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (index >= 10) {
                                    found = 0;
                                }
                                squadSlots[this.selectedUnit] = (byte) index;
                                if (found != 0) {
                                    autoEquip(Battle.units[index]);
                                }
                            } else if (--this.selectedStat < 0) {
                                this.selectedStat = 2;
                            }
                        } else if ((this.lastGameAction == FIRE || this.lastKeyCode == KEY_NUM5) && !this.drawingUnit) {
                            this.lastGameAction = 0;
                            this.lastKeyCode = 0;
                            byte member;
                            if ((member = squadSlots[this.selectedUnit]) >= 0 && Battle.units[member].type == 0) {
                                if (this.showPortrait && (this.hasDanger || this.hasOverload)) {
                                    this.flashTimer = 8;
                                } else {
                                    this.showPortrait = !this.showPortrait;
                                    this.selectedStat = 0;
                                    this.flashOn = true;
                                    this.flashTimer = 0;
                                }
                            }
                        }
                    }
                    // Outside the map and the question screen, or while the map scrolls or a panel
                    // animates, only the entry viewer's slide keys are handled here.
                    if (this.currentScreen.id != 15 && this.currentScreen.id != 29 || this.teamFullyUpgraded
                            || this.cameraBusy) {
                        if (this.currentScreen.id == 19 && this.hasUnitAlt) {
                            // Right or the left soft key starts a forward slide and left starts a
                            // backward one, but only while no slide is running.
                            if (this.lastGameAction != RIGHT && this.lastKeyCode != -6 || this.slideSpeed != 0) {
                                if (this.lastGameAction == LEFT && this.slideSpeed == 0) {
                                    this.slideSpeed = -32;
                                    this.slideDone = false;
                                }
                            } else {
                                this.slideSpeed = 32;
                                this.slideDone = false;
                            }
                        }
                    } else if (this.currentScreen.id != 29 && (this.lastGameAction == LEFT || this.lastGameAction == RIGHT)
                            && !this.cardShowing) {
                        int forward = this.lastGameAction == RIGHT ? 1 : 0;
                        int node;
                        byte previous = (byte) (node = rewardValue);
                        // Steps around the 26 nodes with wrap-around and stops on an active node
                        // whose state is 0 or 1. At least the current node must qualify, or this
                        // loop never ends.
                        do {
                            if (forward != 0) {
                                node++;
                            } else {
                                node--;
                            }
                            if (node >= 26) {
                                node = 0;
                            } else if (node < 0) {
                                node = 25;
                            }
                        } while (!tiles[node].active || tiles[node].state != 0 && tiles[node].state != 1);
                        if (rewardValue != node) {
                            tiles[rewardValue].setState(1);
                            rewardValue = (byte) node;
                            tiles[rewardValue].setState(0);
                        }
                        // Starts the automatic scroll toward the new node and picks its direction.
                        // With a 480-pixel map, going from x 100 to x 300 gives delta -200; 200 is
                        // at most 240, so the offset moves down, which brings x 300 toward the
                        // centre.
                        if (previous != rewardValue) {
                            this.teamFullyUpgraded = true;
                            this.wrongTurn = true;
                            int delta = tiles[previous].x - tiles[rewardValue].x;
                            int signedDelta = delta;
                            int absDelta = delta;
                            if (delta < 0) {
                                absDelta = -absDelta;
                            }
                            if (signedDelta >= this.selectedGridIndex >> 1
                                    || signedDelta < 0 && absDelta <= this.selectedGridIndex >> 1) {
                                this.wrongTurn = false;
                            }
                            // The node panel's sprite variant cycles with the node number: node 7
                            // uses variant 1.
                            this.scoreTile.variant = (byte) (rewardValue % 3);
                            this.scoreTile.setState(0);
                        }
                    } else if (this.lastGameAction == DOWN) {
                        if (this.typing) {
                            this.typing = false;
                            this.cursorTile.setState(1);
                            this.typeIndex = (short) (this.nameWidth + 188 / TextRenderer.lineHeight(3));
                            if (this.typeIndex >= this.textLines.length) {
                                this.typeIndex = (short) (this.textLines.length - 1);
                            }
                            if (this.typeIndex < this.textLines.length - 1) {
                                this.timerB = 0;
                                this.cursorVisible = true;
                            }
                        } else if (this.textLines != null && this.typeIndex < this.textLines.length - 1) {
                            this.typing = true;
                            this.cursorTile.setState(0);
                            this.typeIndex++;
                            this.nameWidth = this.typeIndex;
                            this.typePhase = 0;
                        }
                    } else if (this.lastGameAction == UP) {
                        if (this.typing) {
                            this.typing = false;
                            this.cursorTile.setState(1);
                            this.typeIndex = (short) (this.nameWidth + 188 / TextRenderer.lineHeight(3));
                            if (this.typeIndex >= this.textLines.length) {
                                this.typeIndex = (short) (this.textLines.length - 1);
                            }
                            if (this.typeIndex < this.textLines.length - 1) {
                                this.timerB = 0;
                                this.cursorVisible = true;
                            }
                        } else if (this.nameWidth > 0) {
                            this.typing = true;
                            this.cursorTile.setState(0);
                            this.nameWidth -= 188 / TextRenderer.lineHeight(3) + 1;
                            if (this.nameWidth < 0) {
                                this.nameWidth = 0;
                            }
                            this.typeIndex = this.nameWidth;
                            this.typePhase = 0;
                        }
                    }
                }
                // Menus take no keys while the panel animates or a load is running; the key is
                // still cleared when it is released.
                if (!cameraBusy && !loading) {
                    currentScreen.handleKey(lastKeyCode, lastGameAction);
                }
                // On the slot list the time strings follow the highlighted slot. 3725000 ms is
                // 3725 s, giving 1 hour, 125 s left, 2 minutes and 5 seconds, shown as 01, 02 and
                // 05.
                if (currentScreen != null && currentScreen.id == 13) {
                    int slot = currentScreen.selectedIndex;
                    if (slotCleared[slot]) {
                        int seconds;
                        int hours = (seconds = (int) (slotPlayTime[slot] / 1000L)) / 3600;
                        int rest;
                        int minutes = (rest = seconds - hours * 3600) / 60;
                        int secs = rest - minutes * 60;
                        hoursText = "";
                        if (hours < 10) {
                            hoursText = hoursText + "0" + hours;
                        } else {
                            hoursText = "" + hours;
                        }
                        minutesText = "";
                        if (minutes < 10) {
                            minutesText = minutesText + "0" + minutes;
                        } else {
                            minutesText = "" + minutes;
                        }
                        secondsText = "";
                        if (secs < 10) {
                            secondsText = secondsText + "0" + secs;
                        } else {
                            secondsText = "" + secs;
                        }
                        currentScreen.rightButton.setVisible(true);
                    } else if (menuMode != 3) {
                        currentScreen.rightButton.setVisible(true);
                    }
                }
            }
            switch (screenState) {
                case 6:
                    // Text screens are passed a (0, action) call every frame while they are shown,
                    // not just when a key is pressed.
                    if (currentScreen.id == 3 || currentScreen.id == 4 || currentScreen.id == 33
                            || currentScreen.id == 27) {
                        currentScreen.handleKey(0, lastGameAction);
                    }
                    // On the idle map keys 1 and 3 pan the background by 2 pixels. The two
                    // corrections keep cardScrollOffset - 120 inside [-width, 0) by shifting it
                    // one period (width - 1).
                    if (currentScreen.id == 15 && !teamFullyUpgraded && !cameraBusy) {
                        if (lastKeyCode == KEY_NUM1) {
                            cardScrollOffset += 2;
                        }
                        if (lastKeyCode == KEY_NUM3) {
                            cardScrollOffset -= 2;
                        }
                        if (cardScrollOffset - 120 < -selectedGridIndex) {
                            cardScrollOffset += selectedGridIndex - 1;
                        }
                        if (cardScrollOffset - 120 >= 0) {
                            cardScrollOffset -= selectedGridIndex - 1;
                        }
                    }
                    // The ending text rises 2 pixels every frame; blinkCounter reaches 1 after
                    // each increment, so every frame counts. When it stops, its continue key
                    // appears.
                    if (currentScreen.id == 33) {
                        if (currentScreen.isScrolling()) {
                            if (++blinkCounter >= 1) {
                                currentScreen.y -= 2;
                                blinkCounter = 0;
                            }
                        } else if (currentScreen.leftButton != null && !currentScreen.leftButton.isVisible()) {
                            currentScreen.leftButton.setVisible(true);
                            currentScreen.softKeyOffset = 24;
                        }
                        // Once the text is on screen the picture behind it is dimmed, from fade
                        // level 7 down to 3, where it stays. Level 3 uses fadeTables[2], alpha (8
                        // - 3) * 32 = 160.
                        if (currentScreen.id == 33 && currentScreen.y <= 296) {
                            fadeActive = true;
                            fadeStep = fadeCounter;
                            if (fadeCounter >= 4) {
                                fadeCounter--;
                            }
                        }
                    }
                    break;
                case 7:
                    battleSession.update();
                    break;
                case 8:
                    // startBattle sets screenState itself, to 7.
                    startBattle();
                    break;
                // Opens the map: loads it behind the dimmed screen, then either plays the closing
                // step into the map directly or, when the opening text is pending, opens the text
                // panel.
                case 10:
                    screenState = 6;
                    loadMap(true);
                    loading = false;
                    fade(false);
                    currentScreen = mapMenu;
                    if (!busy) {
                        activeScreen = mapMenu;
                        onPanelAnimated(false);
                    } else {
                        openPanel(10, 20, 220, 270);
                    }
                    // Track 4 is the one endBattle plays after a defeat; it is stopped before the
                    // menu music is restored.
                    if (soundOn && SoundManager.currentTrack == 4) {
                        SoundManager.stop();
                    }
                    fade(true);
                    if (soundOn && SoundManager.currentTrack == -1) {
                        SoundManager.play(2, -1);
                    }
                    break;
                // Opens the squad screen: loads sprites and gear icons, refills the squad, and
                // frees the map.
                case 11:
                    screenState = 6;
                    prepareSquad();
                    loading = false;
                    fade(false);
                    loadMap(false);
                    currentScreen = upgradeMenu;
                    fade(true);
                    break;
                // Loads or frees the gear icons depending on whether the entry list or another
                // screen is next, then closes the panel so onPanelAnimated can switch screens.
                case 12:
                    if (activeScreen.equals(planningMenu)) {
                        loadEncyclopedia(true);
                        updateCategoryToggles();
                    } else {
                        loadEncyclopedia(false);
                    }
                    loading = false;
                    closePanel();
                    screenState = 6;
                    break;
                // Map back to the main menu: banks play time, frees the map and reopens the menu
                // frame.
                case 13:
                    screenState = 6;
                    fade(false);
                    updatePlayTime(true);
                    loadMap(false);
                    currentScreen = mainMenu;
                    openPanel(30, currentScreen.y - 10, 180, currentScreen.height + 14);
                    fade(true);
                    break;
                // New game: resets the chosen slot but keeps the seen flags, then shows the
                // opening text, which leads to the map through menuAction case 27.
                case 14:
                    fade(false);
                    resetSlot(selectedSlot, true, false);
                    currentScreen = createTextScreen((byte) 27);
                    screenState = 6;
                    openPanel(5, 10, 230, 310 - images[42].getHeight() - 8);
                    fade(true);
                    break;
                case 15:
                    fade(false);
                    exitRequested = true;
                    break;
                // At the start of a new sequence, from the third on, the question screen is shown
                // first; otherwise the map opens.
                case 16:
                    if (missionIndex == 0 && dayCount >= 2) {
                        choiceMade = false;
                        // Question tip index is (dayCount - 2) * 3: dayCount 4 shows tip 6, and
                        // answerChoice then shows tip 7 or 8.
                        showTip(true, (dayCount - 2) * 3);
                        currentScreen = loadMenu;
                        screenState = 6;
                        break;
                    }
                    screenState = 10;
                    break;
                // Level 21 victory: loads the ending picture and starts the ending text below the
                // screen so it scrolls up.
                case 17:
                    fade(false);
                    try {
                        DataInputStream input;
                        // Skipping 47 + imageGroup entries lands on the entry that belongs in
                        // images[47].
                        skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")),
                                47 + imageGroup);
                        images[47] = readImage(input, 0, true);
                        input.close();
                    } catch (Exception exception) {
                    }
                    currentScreen = createTextScreen((byte) 33);
                    currentScreen.y = 320;
                    currentScreen.leftButton.setVisible(false);
                    currentScreen.layout();
                    screenState = 6;
                    fadeCounter = 7;
                    if (soundOn) {
                        SoundManager.play(2, -1);
                    }
                    fade(true);
                    break;
                // Leaves the ending for the final score screen and drops the ending picture.
                case 18:
                    fade(false);
                    images[47] = null;
                    currentScreen = createGameOverScreen();
                    openPanel(10, currentScreen.y - 10, 220, TextRenderer.lineHeight(1) * 3 + 14);
                    screenState = 6;
                    fade(true);
                    break;
                // Shows a picture with a two-button question; screen id 126 makes both answers
                // exit, and one of them first opens the link.
                case 19:
                    {
                        fade(false);
                        try {
                            DataInputStream input;
                            // Entry 2 of "/i", skipped at start-up, becomes the full-screen
                            // picture for this question.
                            skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")), 2);
                            images[0] = readImage(input, 0, false);
                            input.close();
                        } catch (Exception exception) {
                        }
                        screenState = 6;
                        currentScreen = createStringDialog(0, -1, 119, mainMenu, mainMenu, (byte) 22);
                        MenuItem leftItem = new MenuItem((byte) 1, strings[117]);
                        MenuItem rightItem = new MenuItem((byte) 1, strings[6]);
                        currentScreen.leftButton = leftItem;
                        currentScreen.rightButton = rightItem;
                        currentScreen.id = 126;
                        currentScreen.layout();
                        fade(true);
                        break;
                    }
                // Returns to the main menu with the panel already at its final size, so no frame
                // animation is played.
                case 20:
                    screenState = 6;
                    fade(false);
                    images[0] = null;
                    currentScreen = mainMenu;
                    targetX = panelX;
                    targetY = panelY;
                    targetWidth = panelWidth;
                    targetHeight = panelHeight;
                    fade(true);
                    break;
                // Same question as state 19 but with id 50, where the right answer exits and the
                // other opens the link without exiting here.
                case 22:
                    {
                        fade(false);
                        try {
                            DataInputStream input;
                            skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")), 2);
                            images[0] = readImage(input, 0, false);
                            input.close();
                        } catch (Exception exception) {
                        }
                        screenState = 6;
                        currentScreen = createStringDialog(0, -1, 119, mainMenu, mainMenu, (byte) 22);
                        MenuItem leftItem = new MenuItem((byte) 1, strings[117]);
                        MenuItem rightItem = new MenuItem((byte) 1, strings[6]);
                        currentScreen.leftButton = leftItem;
                        currentScreen.rightButton = rightItem;
                        currentScreen.id = 50;
                        currentScreen.layout();
                        fade(true);
                        break;
                    }
                // Exit question over a black screen; menuAction case 22 either cancels through
                // state 24 or goes on to state 22.
                case 23:
                    {
                        fade(false);
                        screenState = 6;
                        currentScreen = createStringDialog(0, -1, 118, mainMenu, mainMenu, (byte) 22);
                        MenuItem leftItem = new MenuItem((byte) 1, strings[10]);
                        MenuItem rightItem = new MenuItem((byte) 1, strings[91]);
                        currentScreen.leftButton = leftItem;
                        currentScreen.rightButton = rightItem;
                        currentScreen.id = 22;
                        currentScreen.layout();
                        fade(true);
                        break;
                    }
                // Cancelled exit: back to the in-battle menu if a battle exists, else to the main
                // menu, with no frame animation.
                case 24:
                    screenState = 6;
                    fade(false);
                    if (battleSession == null) {
                        currentScreen = mainMenu;
                    } else {
                        currentScreen = levelMenu;
                    }
                    targetX = panelX;
                    targetY = panelY;
                    targetWidth = panelWidth;
                    targetHeight = panelHeight;
                    fade(true);
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            int remaining;
            // Sleeps only for what is left of the 55 ms frame, so a slow frame is not padded.
            if ((remaining = (int) (55L - (System.currentTimeMillis() - frameStart))) > 0) {
                pause(remaining);
            }
            frameStart = System.currentTimeMillis();
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Only acts once loading is over. A running battle is paused into the in-battle menu with
        // its play time banked, and the screen in front is parked behind screen 31 until it is
        // confirmed.
        if (screenState > 5) {
            if (soundOn) {
                SoundManager.stop();
            }
            if (battleSession != null) {
                if (currentScreen == null) {
                    currentScreen = levelMenu;
                }
                levelMenu.layout();
                screenState = 6;
                updatePlayTime(false);
                // Clearing this also ends the banner loop in showBattleResult.
                if (resultShowing) {
                    resultShowing = false;
                }
            }
            if (currentScreen.id != 0 && !currentScreen.equals(aboutMenu) && !currentScreen.equals(helpMenu)) {
                savedScreen = currentScreen;
                currentScreen = helpMenu;
            }
        }
    }

    protected final void sizeChanged(int width, int height) {
        // Back in portrait: the parked screen comes back and is parked again behind screen 31.
        if (width == 240 && height == 320) {
            currentScreen = savedScreen;
            hideNotify();
        } else if (width == 320 && height == 240) {
            if (currentScreen != null && currentScreen.id == 0) {
                savedScreen = currentScreen;
                return;
            }
            if (currentScreen == null || !currentScreen.equals(aboutMenu)) {
                hideNotify();
                currentScreen = aboutMenu;
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        // The shared Graphics fields are set for every helper called during this paint.
        graphics = g;
        TextRenderer.graphics = g;
        switch (screenState) {
            case -1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Sound prompt: a centre window of 44 by 44 pixels shows one region of images[0],
                // placed through a negative offset under the clip.
                graphics.drawImage(images[2], 120, 4, 17);
                graphics.drawImage(images[1], 120, 316, 33);
                graphics.setClip(98, 138, 44, 44);
                graphics.drawImage(images[0], -76, 18, 20);
                graphics.setClip(0, 0, 240, 320);
                break;
            case 1:
                {
                    // Each reel is a 52-pixel column with its own clip. Values 1 to 3 show three
                    // different 60-pixel-high bands of the same strip, and 0 and 4 give each reel
                    // its own still picture.
                    Graphics gfx = graphics;
                    gfx.setColor(1842204);
                    gfx.fillRect(0, 0, 240, 320);
                    gfx.setClip(32, 0, 9, 320);
                    gfx.drawImage(images[0], 32, 56, 20);
                    for (int reel = 0; reel < 3; reel++) {
                        gfx.setClip(41 + reel * 52, 0, 52, 320);
                        gfx.drawImage(images[0], 41 + reel * 52 - 20, 56, 20);
                        gfx.setClip(41 + reel * 52, 128, 51, 60);
                        switch (this.introReels[reel]) {
                            case 0:
                                if (reel == 0) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 174, 128, 20);
                                }
                                if (reel == 1) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 123, 68, 20);
                                }
                                if (reel == 2) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 123, 8, 20);
                                }
                                break;
                            case 1:
                                gfx.drawImage(images[0], 41 + reel * 52 - 72, 128, 20);
                                break;
                            case 2:
                                gfx.drawImage(images[0], 41 + reel * 52 - 72, 68, 20);
                                break;
                            case 3:
                                gfx.drawImage(images[0], 41 + reel * 52 - 72, 8, 20);
                                break;
                            case 4:
                                if (reel == 0) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 174, 68, 20);
                                }
                                if (reel == 1) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 174, 128, 20);
                                }
                                if (reel == 2) {
                                    gfx.drawImage(images[0], 41 + reel * 52 - 123, 128, 20);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    gfx.setClip(196, 0, 11, 320);
                    gfx.drawImage(images[0], 187, 56, 20);
                    gfx.setClip(0, 0, 240, 320);
                    break;
                }
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(images[0], 120, 160, 3);
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(images[0], 120, 160, 3);
                break;
            case 6:
                {
                    content: {
                        // Screens 127 and 22 only need black behind them.
                        if (this.currentScreen.id == 127) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        } else if (this.currentScreen.id == 22) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        } else {
                            // The map, the ending text and screen 0 paint their own background;
                            // every other screen gets the common backdrop and, when it has a
                            // header, the header picture.
                            if (this.currentScreen.id != 0 && this.currentScreen.id != 15
                                    && this.currentScreen.id != 33) {
                                graphics.drawImage(images[9], 120, 160, 3);
                                if (this.currentScreen.headerIndex >= 0) {
                                    graphics.drawImage(images[1], 120, 2, 17);
                                }
                            }
                            // Opening grows the width first, 16 pixels per side per frame, then
                            // the height, and then slides the soft keys in. Opening to x 30 and
                            // width 180 starts at x 120, width 1, and goes 104, 88, 72, 56, 40,
                            // 24, which is clamped to 30 and 180 after six frames.
                            if (this.panelOpening) {
                                if (this.panelX != this.targetX) {
                                    this.panelX -= 16;
                                    this.panelWidth += 32;
                                    if (this.panelX <= this.targetX) {
                                        this.panelX = this.targetX;
                                        this.panelWidth = this.targetWidth;
                                    }
                                } else if (this.panelY != this.targetY) {
                                    this.panelY -= 16;
                                    this.panelHeight += 32;
                                    if (this.panelY <= this.targetY) {
                                        this.panelY = this.targetY;
                                        this.panelHeight = this.targetHeight;
                                        // Called when the height reaches its target, so the
                                        // screen's own action runs once and the frame is no longer
                                        // busy.
                                        this.onPanelAnimated(true);
                                        this.cameraBusy = false;
                                    }
                                } else if (this.currentScreen.softKeyOffset > 0) {
                                    this.currentScreen.softKeyOffset -= 4;
                                    if (this.currentScreen.softKeyOffset < 0) {
                                        this.currentScreen.softKeyOffset = 0;
                                    }
                                }
                            } else {
                                // Closing hides the soft keys first, then removes height and then
                                // width. The last step hands over to onPanelAnimated, which swaps
                                // in activeScreen and usually opens its frame.
                                if (this.currentScreen.softKeyOffset < 24) {
                                    this.currentScreen.softKeyOffset += 4;
                                    if (this.currentScreen.softKeyOffset > 24) {
                                        this.currentScreen.softKeyOffset = 24;
                                    }
                                }
                                if (this.panelY < this.targetY) {
                                    this.panelY += 16;
                                    this.panelHeight -= 32;
                                    if (this.panelY >= this.targetY) {
                                        this.panelY = this.targetY;
                                        // -1 marks the axis as collapsed, so paintPanel's loops
                                        // draw nothing.
                                        this.panelHeight = -1;
                                    }
                                } else if (this.panelX < this.targetX) {
                                    this.panelX += 16;
                                    this.panelWidth -= 32;
                                    if (this.panelX >= this.targetX) {
                                        this.panelX = this.targetX;
                                        this.panelWidth = -1;
                                        this.cameraBusy = false;
                                        this.onPanelAnimated(false);
                                    }
                                }
                            }
                            // Cases that end with break content skip the item detail block below;
                            // ids 19 and 30 use a plain break and so fall into it.
                            switch (this.currentScreen.id) {
                                case 10:
                                    {
                                        this.paintPanel(5, 5, 230, 120, true, false);
                                        TextRenderer.drawString(1, strings[56], 120, 10, 17);
                                        // Battle summary; the score fields already hold the
                                        // weighted values from endBattle.
                                        int rowY = 10 + (TextRenderer.lineHeight(1) + 10);
                                        TextRenderer.drawString(0, strings[57], 20, rowY, 20);
                                        TextRenderer.drawString(1, "" + Battle.scoreKills, 220, rowY, 24);
                                        rowY += TextRenderer.lineHeight(1);
                                        TextRenderer.drawString(0, strings[58], 20, rowY, 20);
                                        TextRenderer.drawString(1, "" + Battle.scoreLosses, 220, rowY, 24);
                                        rowY += TextRenderer.lineHeight(1);
                                        TextRenderer.drawString(0, strings[59], 20, rowY, 20);
                                        TextRenderer.drawString(1, "" + Battle.scoreTurns, 220, rowY, 24);
                                        rowY += TextRenderer.lineHeight(1);
                                        TextRenderer.drawString(0, strings[60], 20, rowY, 20);
                                        TextRenderer.drawString(1, "" + slotBudget[selectedSlot], 220, rowY, 24);
                                        // Fills the space down to the soft key bar, whose height
                                        // comes from images[42].
                                        int boxHeight = 320 - (120 + images[42].getHeight() + 17);
                                        this.paintPanel(5, 132, 230, boxHeight, false, false);
                                        TextRenderer.drawString(0, strings[61], 120, 140, 17);
                                        int rewardY = 140 + TextRenderer.lineHeight(0);
                                        // Reward entries below 45 have a gear icon at images[49 +
                                        // entry]; a missing reward shows a placeholder string.
                                        if (rewardUnitA >= 0) {
                                            TextRenderer.drawString(1, weaponNames[rewardUnitA], 120, rewardY, 17);
                                            if (rewardUnitA < 45) {
                                                int iconY = rewardY + (TextRenderer.lineHeight(0) + 5);
                                                graphics.drawImage(images[49 + rewardUnitA], 120, iconY, 17);
                                            }
                                        } else {
                                            TextRenderer.drawString(1, strings[63], 120, rewardY, 17);
                                        }
                                        // The second reward heading starts halfway down the lower
                                        // box.
                                        int secondY = 130 + (boxHeight >> 1);
                                        TextRenderer.drawString(0, strings[62], 120, secondY, 17);
                                        int secondRewardY = secondY + TextRenderer.lineHeight(0);
                                        if (rewardUnitB >= 0) {
                                            TextRenderer.drawString(1, weaponNames[rewardUnitB], 120, secondRewardY, 17);
                                            if (rewardUnitB < 45) {
                                                int iconY = secondRewardY + (TextRenderer.lineHeight(0) + 5);
                                                graphics.drawImage(images[49 + rewardUnitB], 120, iconY, 17);
                                            }
                                            break content;
                                        }
                                        TextRenderer.drawString(1, strings[63], 120, secondRewardY, 17);
                                        break content;
                                    }
                                case 13:
                                    {
                                        int slot = this.currentScreen.selectedIndex;
                                        int lineHeight = TextRenderer.lineHeight(0);
                                        this.paintCurrentPanel();
                                        this.paintPanel(10, 180, 220, 88, true, false);
                                        TextRenderer.drawString(1, strings[34], 120, 80, 17);
                                        // Details are only shown for a slot in use; otherwise a
                                        // single empty-slot line.
                                        if (slotCleared[slot]) {
                                            TextRenderer.drawString(0, strings[29] + ": ", 138, 185, 24);
                                            TextRenderer.drawString(0, " " + slotPlayerNames[slot], 138, 185, 20);
                                            int rowY = lineHeight + 185;
                                            TextRenderer.drawString(0, strings[30] + ": ", 138, rowY, 24);
                                            TextRenderer.drawString(0, " " + this.hoursText + ":" + this.minutesText
                                                    + ":" + this.secondsText, 138, rowY, 20);
                                            rowY += lineHeight;
                                            TextRenderer.drawString(0, strings[31] + ": ", 138, rowY, 24);
                                            TextRenderer.drawString(0, " " + slotPercent[slot] + "%", 138, rowY, 20);
                                            rowY += lineHeight;
                                            TextRenderer.drawString(0, strings[32] + ": ", 138, rowY, 24);
                                            TextRenderer.drawString(0, " " + slotBudget[slot], 138, rowY, 20);
                                            rowY += lineHeight;
                                            TextRenderer.drawString(0, strings[37] + ": ", 138, rowY, 24);
                                            TextRenderer.drawString(0, " " + slotCompletion[slot] + "%", 138, rowY, 20);
                                            break content;
                                        }
                                        TextRenderer.drawString(0, strings[28], 120, 185 + (lineHeight << 1), 17);
                                        break content;
                                    }
                                case 14:
                                    break content;
                                case 15:
                                    this.paintMap();
                                    break content;
                                case 16:
                                case 17:
                                    this.paintSquad();
                                    if (this.needsAttention) {
                                        TextRenderer.setFont(3, 4);
                                    }
                                    break content;
                                case 19:
                                    // Moves the entry panel by slideSpeed. When it passes ±240 it
                                    // jumps to the other edge, the next or previous seen entry is
                                    // loaded, and the slide continues until it crosses 0. Going
                                    // right: 0, 32, … 224, 256 wraps to -240, then -208 … -16, 16,
                                    // which snaps to 0.
                                    if (this.slideSpeed != 0) {
                                        this.slideX += this.slideSpeed;
                                        if (this.slideSpeed > 0) {
                                            if (this.slideX >= 240) {
                                                this.slideX = -240;
                                                this.slideDone = true;
                                                this.stepUnitIndex(true);
                                                showUnitInfo(unitLayouts[this.unitGroup][this.unitIndex], this.stageMenu);
                                                break;
                                            }
                                            if (this.slideX >= 0 && this.slideDone) {
                                                this.slideSpeed = 0;
                                                this.slideX = 0;
                                            }
                                            break;
                                        }
                                        if (this.slideX <= -240) {
                                            this.slideX = 240;
                                            this.slideDone = true;
                                            this.stepUnitIndex(false);
                                            showUnitInfo(unitLayouts[this.unitGroup][this.unitIndex], this.stageMenu);
                                            break;
                                        }
                                        if (this.slideX <= 0 && this.slideDone) {
                                            this.slideSpeed = 0;
                                            this.slideX = 0;
                                        }
                                    }
                                    break;
                                case 28:
                                    this.paintLevelUp();
                                    break content;
                                case 29:
                                    this.paintStory(false);
                                    break content;
                                case 30:
                                    break;
                                case 31:
                                case 35:
                                    this.paintPanel(17, this.currentScreen.y - 10, 206, this.currentScreen.height + 14,
                                            false, false);
                                    TextRenderer.setFont(3, 4);
                                    break content;
                                case 33:
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    graphics.drawImage(images[47], 120, 160, 3);
                                    break content;
                                case 50:
                                case 126:
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    graphics.drawImage(images[0], 120, 160, 3);
                                    break content;
                                default:
                                    this.paintCurrentPanel();
                                    break content;
                            }
                            // Item detail block for ids 19 and 30: a frame that moves with the
                            // slide, the entry name and, for gear entries, icon and stats.
                            this.paintPanel(this.panelX + this.slideX, this.panelY, this.panelWidth, this.panelHeight,
                                    !this.cameraBusy, false);
                            this.stageMenu.x = this.slideX + 17;
                            byte itemIndex = unitLayouts[this.unitGroup][this.unitIndex];
                            // The reward viewer forces its entry through previewUnit instead of
                            // the group layout.
                            if (previewUnit >= 0) {
                                itemIndex = previewUnit;
                            }
                            int textX = 17 + this.slideX;
                            if (!this.cameraBusy) {
                                TextRenderer.drawString(1, weaponNames[itemIndex], 120 + this.slideX, 16, 17);
                                int rowY = 16 + (TextRenderer.fontHeight(1) + 4);
                                // Only entries below 45 are gear with stats and an icon.
                                if (itemIndex < 45) {
                                    Equipment stats = Battle.equipment[itemIndex];
                                    Image frame = images[28];
                                    graphics.drawImage(frame, 223 + this.slideX, rowY, 24);
                                    graphics.drawImage(images[itemIndex + 49], 223 - (frame.getWidth() >> 1) + this.slideX,
                                            rowY + (frame.getHeight() >> 1) + 5, 3);
                                    TextRenderer.setFont(3, 4);
                                    TextRenderer.drawText(strings[42] + ": ~" + (stats.requiredAttack & 0xff), textX,
                                            rowY, 20);
                                    rowY += TextRenderer.lineHeight(3);
                                    TextRenderer.setFont(3, 4);
                                    TextRenderer.drawText(strings[49] + ": ~" + (stats.requiredSkill & 0xff), textX,
                                            rowY, 20);
                                    rowY += TextRenderer.lineHeight(3);
                                    // Entries 0..27 show power, accuracy, weight and element;
                                    // 30..35 show one power value under another label; the rest
                                    // show weight.
                                    if (itemIndex >= 0 && itemIndex < 28) {
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[45] + ": ~" + (stats.power & 0xff), textX, rowY, 20);
                                        rowY += TextRenderer.lineHeight(3);
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[47] + ": ~" + (stats.accuracy & 0xff), textX, rowY,
                                                20);
                                        rowY += TextRenderer.lineHeight(3);
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[46] + ": ~" + (stats.weight & 0xff), textX, rowY, 20);
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[48] + ": ~" + strings[65 + stats.element],
                                                223 - (frame.getWidth() >> 1) + this.slideX, rowY, 17);
                                    } else if (itemIndex >= 30 && itemIndex < 36) {
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[50] + ": ~" + (stats.power & 0xff), textX, rowY, 20);
                                        TextRenderer.lineHeight(3);
                                    } else {
                                        TextRenderer.setFont(3, 4);
                                        TextRenderer.drawText(strings[46] + ": ~" + (stats.weight & 0xff), textX, rowY, 20);
                                        TextRenderer.lineHeight(3);
                                    }
                                }
                                if (++timerA > 5) {
                                    timerA = 0;
                                    this.pulseStep += this.pulseDir;
                                    if (this.pulseStep == 2 || this.pulseStep == 0) {
                                        this.pulseDir = (byte) -this.pulseDir;
                                    }
                                }
                                // The pulsing side arrows only appear when the group has another
                                // entry and no slide is running.
                                if (this.slideSpeed == 0 && this.hasUnitAlt) {
                                    Image arrows = images[25];
                                    graphics.drawRegion(arrows, 0, 0, 8, 14, 0, 3 - this.pulseStep, 153, 20);
                                    graphics.drawRegion(arrows, 8, 0, 8, 14, 0, 237 + this.pulseStep - 8, 153, 20);
                                }
                            }
                            TextRenderer.setFont(3, 4);
                        }
                    }
                    // Once the frame has settled the whole menu is painted, except the ending
                    // text, which is painted after the fade so it stays bright.
                    if (!cameraBusy) {
                        if (this.currentScreen.id != 33) {
                            this.currentScreen.paint(graphics);
                        }
                        break;
                    }
                    // While the frame animates, only the soft key bars and buttons are drawn,
                    // shifted by softKeyOffset as they slide.
                    MenuScreen screen = this.currentScreen;
                    Graphics gfx = graphics;
                    MenuScreen panel = screen;
                    if (screen.leftButton != null && panel.leftButton.isVisible()) {
                        gfx.drawImage(images[42], 0, panel.top + panel.areaHeight + panel.softKeyOffset, 36);
                        panel.leftButton.paint(gfx, 16, panel.top + panel.areaHeight - 1 + panel.softKeyOffset, 36);
                    }
                    if (panel.rightButton != null && panel.rightButton.isVisible()) {
                        gfx.drawImage(images[43], panel.right, panel.top + panel.areaHeight + panel.softKeyOffset, 40);
                        panel.rightButton.paint(gfx, 0 + panel.right - 16,
                                panel.top + panel.areaHeight - 1 + panel.softKeyOffset, 40);
                    }
                    break;
                }
            case 7:
                // After the result fade the battle is no longer drawn.
                if (resultShowing && resultFaded) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                battleSession.paint();
                break;
            default:
                break;
        }
        // With fadeActive set the dim layer goes under the loading bar and the result banner;
        // otherwise it is drawn last, over everything.
        if (fadeActive) {
            paintFade(graphics);
        }
        // fadeStep is -1 after a completed fade-out, which hides the ending text.
        if (this.currentScreen != null && this.currentScreen.id == 33 && fadeStep != -1) {
            this.currentScreen.paint(graphics);
        }
        // A panel with the loading text in normal states; on the loading picture and during
        // results the bar sits near the bottom at y 302.
        if (loading) {
            short barWidth = loadMax;
            int barY;
            if (screenState != 4 && !resultShowing) {
                paintPanel(10, 135, 220, 50, false, false);
                TextRenderer.drawString(1, strings[20], 120, 145, 17);
                barY = 165;
            } else {
                barY = 302;
            }
            graphics.setColor(16384);
            graphics.fillRect(20, barY, barWidth, 10);
            graphics.setColor(40960);
            // loadProgress is already scaled to bar pixels by setProgress.
            graphics.fillRect(20, barY, loadProgress, 10);
            graphics.setColor(colorBorder);
            graphics.drawRect(20, barY, barWidth, 10);
            graphics.setColor(colorLine);
            graphics.drawRoundRect(19, barY - 1, barWidth + 2, 12, 2, 2);
            graphics.setColor(colorBorder);
            graphics.drawLine(21, barY - 2, barWidth + 20 - 1, barY - 2);
            graphics.drawLine(21, barY + 10 + 2, barWidth + 20 - 1, barY + 10 + 2);
            graphics.drawLine(18, barY + 1, 18, barY + 10 - 1);
            graphics.drawLine(barWidth + 20 + 2, barY + 1, barWidth + 20 + 2, barY + 10 - 1);
        }
        if (resultShowing && resultOverlay) {
            battleSession.resultSprite.draw(120, 160);
            battleSession.resultSprite.update();
            TextRenderer.drawString(1, strings[51] + " ", 120, bannerY, 17);
        }
        if (!fadeActive) {
            paintFade(graphics);
        }
        if (resultShowing && !resultOverlay && this.currentScreen == null) {
            battleSession.resultSprite.draw(120, 160);
            battleSession.resultSprite.update();
            TextRenderer.drawString(1, strings[51] + " ", 120, bannerY, 17);
        }
    }

    private static void paintFade(Graphics g) {
        // Level 0 is solid black, and levels 1 to 7 lay fadeTables[level - 1] as 16 by 16 blocks
        // over all 15 by 20 cells of the screen.
        if (fadeIn || fadeOut || fadeActive) {
            if (fadeStep == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            } else {
                for (int y = 304; y > -16; y -= 16) {
                    for (int x = 224; x > -16; x -= 16) {
                        g.drawRGB(fadeTables[fadeStep - 1], 0, 16, x, y, 16, 16, true);
                    }
                }
            }
            // A running fade moves one level per paint: fading in goes 0 to 7 and ends at 8,
            // fading out goes 7 to 0 and ends at -1. A held fade (fadeActive) never moves; level 4
            // gives alpha 128.
            if (!fadeActive && ((fadeStep += fadeIn ? 1 : -1) >= 8 || fadeStep < 0)) {
                fadeIn = false;
                fadeOut = false;
            }
        }
    }

    private static void repaintNow() {
        // Forces a paint now, for code that runs outside the frame loop and blocks it.
        instance.repaint();
        instance.serviceRepaints();
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored while loading or fading, except the ending text, which takes keys while
        // its picture is held dimmed.
        if (!loading && !fadeIn && !fadeOut && (!fadeActive || currentScreen.id == 33)) {
            // '#' starts a code and '*' ends it. The buffer is compared with fixed codes, and a
            // running battle gets it through applyCheat.
            if (keyCode == KEY_STAR && cheatEntry) {
                String code;
                if ((code = cheatBuffer.toString()).equals("28453")) {
                    cheatVersion = !cheatVersion;
                } else if (code.equals("4636633")) {
                    cheatDebug = !cheatDebug;
                }
                if (battleSession != null) {
                    battleSession.applyCheat(code);
                } else if (currentScreen.id == 3) {
                    if (code.equals("865625")) {
                        cheatGodMode = true;
                    } else if (code.equals("48367")) {
                        for (int i = 0; i < unlockedUnits.length; i++) {
                            unlockedUnits[i] = true;
                        }
                    } else if (code.equals("723342")) {
                        for (int i = 0; i < seenUnits.length; i++) {
                            seenUnits[i] = true;
                        }
                        saveData(selectedSlot + 1);
                    }
                }
                cheatEntry = false;
                cheatBuffer.setLength(0);
            } else if (cheatEntry) {
                cheatBuffer.append((char) keyCode);
            } else if (keyCode == KEY_POUND && !cheatEntry) {
                cheatEntry = true;
            }
            this.lastKeyCode = keyCode;
            lastGameAction = 0;
            // The soft keys -6 and -7 keep game action 0.
            if (keyCode != -6 && keyCode != -7) {
                lastGameAction = getGameAction(keyCode);
            }
            // With a menu showing, the key is left for gameLoop.
            if (currentScreen != null) {
                keyPending = true;
                return;
            }
            if (screenState == 7 && !battleSession.dialogActive) {
                // The left soft key pauses the battle: the in-battle menu appears at its final
                // size at once and play time is banked.
                if (this.lastKeyCode == -6 && !resultShowing) {
                    currentScreen = levelMenu;
                    levelMenu.layout();
                    panelX = 30;
                    panelY = (short) (currentScreen.y - 10);
                    panelWidth = 180;
                    panelHeight = (short) (currentScreen.height + 14);
                    targetX = panelX;
                    targetY = panelY;
                    targetWidth = panelWidth;
                    targetHeight = panelHeight;
                    screenState = 6;
                    updatePlayTime(false);
                    if (soundOn) {
                        SoundManager.stop();
                        SoundManager.play(2, -1);
                        return;
                    }
                } else {
                    battleSession.keyPressed(this.lastKeyCode, lastGameAction);
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // A battle gets releases for key-up handling; for everyone else the release only clears
        // the recorded key.
        if (screenState == 7) {
            battleSession.keyReleased(keyCode, getGameAction(keyCode));
        }
        lastKeyCode = 0;
        lastGameAction = 0;
    }

    public final void menuAction(MenuScreen screen, MenuItem item) {
        // Cases are screen ids. Most branches set activeScreen and closePanel (animated change),
        // set currentScreen directly (instant change), or set screenState for gameLoop to act on.
        switch (screen.id) {
            case 1:
                // The sound prompt screen: the right key turns music off, the other turns it on.
                if (item.equals(screen.rightButton)) {
                    soundOn = false;
                    activeScreen = mainMenu;
                    closePanel();
                    return;
                }
                soundOn = true;
                SoundManager.play(2, -1);
                volumeSlider.value = (byte) (SoundManager.getVolume() / 25);
                activeScreen = mainMenu;
                closePanel();
                return;
            case 2:
                // Continue opens the map and restarts the play-time clock.
                if (item.equals(continueButton)) {
                    screenState = 10;
                    playStartTime = (int) System.currentTimeMillis();
                    return;
                }
                if (item.equals(newGameButton)) {
                    // Without a game in progress a new game starts at once; otherwise a confirm
                    // dialog (id 25) comes first.
                    if (currentLevel == -1) {
                        screenState = 14;
                        return;
                    }
                    activeScreen = createDialog(240, 1, strings[36], mainMenu, mainMenu, (byte) 25);
                    closePanel();
                    return;
                }
                if (item.equals(rankingButton)) {
                    activeScreen = planningMenu;
                    planningMenu.layout();
                    screenState = 12;
                    return;
                }
                if (item.equals(optionsButton)) {
                    closePanel();
                    activeScreen = settingsMenu;
                    pauseToggle.setVisible(true);
                    settingsMenu.layout();
                    return;
                }
                if (item.equals(helpButton)) {
                    closePanel();
                    activeScreen = createTextScreen((byte) 3);
                    return;
                }
                if (item.equals(creditsButton)) {
                    closePanel();
                    activeScreen = createTextScreen((byte) 4);
                    return;
                }
                // Exit and the right soft key both open the exit question through state 23.
                if (!item.equals(exitButton) && !item.equals(screen.rightButton)) {
                    if (item.equals(backButton)) {
                        closePanel();
                        this.currentScreen = screen;
                        activeScreen = shopMenu;
                        return;
                    }
                    if (item.equals(moreGamesButton)) {
                        screenState = 19;
                        return;
                    }
                    break;
                }
                screenState = 23;
                return;
            case 3:
            case 4:
                // A text screen whose continue key is still hidden ignores confirm.
                if (screen.leftButton != null && !screen.leftButton.isVisible()) {
                    break;
                }
                if (battleSession != null) {
                    activeScreen = levelMenu;
                } else if (currentLevel == 21) {
                    activeScreen = createGameOverScreen();
                    screenState = 6;
                } else {
                    activeScreen = mainMenu;
                }
                closePanel();
                return;
            case 5:
                // Resumes the battle with no menu in front and restarts the play-time clock;
                // battleType 0 gets track 1 and the others track 0.
                if (item.equals(nextButton)) {
                    screenState = 7;
                    this.currentScreen = null;
                    battleSession.state = 0;
                    playStartTime = (int) System.currentTimeMillis();
                    if (soundOn) {
                        int track = 0;
                        if (Battle.battleType == 0) {
                            track = 1;
                        }
                        SoundManager.stop();
                        SoundManager.play(track, -1);
                        return;
                    }
                    break;
                }
                if (item.equals(helpButton)) {
                    closePanel();
                    activeScreen = createTextScreen((byte) 3);
                    return;
                }
                if (item.equals(optionsButton)) {
                    activeScreen = settingsMenu;
                    closePanel();
                    pauseToggle.setVisible(false);
                    settingsMenu.layout();
                    return;
                }
                // Shows the squad view at once, without a frame animation.
                if (item.equals(playButton)) {
                    this.currentScreen = passMenu;
                    return;
                }
                // Both the restart and the rebuild items open the same dialog; menuAction case 32
                // tells them apart by the in-battle menu's selection.
                if (!item.equals(prevButton) && !item.equals(rebuildButton)) {
                    if (item.equals(rankingButton)) {
                        activeScreen = planningMenu;
                        planningMenu.layout();
                        screenState = 12;
                        return;
                    }
                    if (item.equals(exitButton)) {
                        screenState = 23;
                        return;
                    }
                    if (item.equals(quitButton)) {
                        activeScreen = createStringDialog(0, 1, 13, levelMenu, levelMenu, (byte) 23);
                        closePanel();
                        return;
                    }
                    break;
                }
                activeScreen = createStringDialog(0, 1, 12, levelMenu, levelMenu, (byte) 32);
                closePanel();
                return;
            case 6:
                {
                    // Leaving the settings saves them to the common store right away.
                    if (item.equals(backIcon)) {
                        saveData(0);
                        if (battleSession != null) {
                            activeScreen = levelMenu;
                        } else {
                            activeScreen = mainMenu;
                        }
                        closePanel();
                        return;
                    }
                    // Builds the three-slot list (id 13) and shows it at once. With no current
                    // screen it has no right key; otherwise menuMode 2 is set.
                    if (item.equals(pauseToggle)) {
                        MenuScreen previous = this.currentScreen;
                        MenuScreen slotList = new MenuScreen(0, 320, 1);
                        for (int i = 0; i < 3; i++) {
                            slotList.addItem(new MenuItem((byte) 0, strings[27] + " " + (i + 1)));
                        }
                        slotList.y = images[1].getHeight() + 40 + 10;
                        slotList.leftButton = new MenuItem((byte) 3, images[3]);
                        slotList.rightButton = new MenuItem((byte) 3, images[39]);
                        slotList.leftButton.target = slotList;
                        if (previous != null) {
                            this.menuMode = 2;
                        } else {
                            slotList.rightButton.setVisible(false);
                        }
                        slotList.id = 13;
                        slotList.listener = this;
                        slotList.layout();
                        if (selectedSlot != -1) {
                            slotList.selectedIndex = selectedSlot;
                        }
                        // Same hours, minutes and seconds breakdown as in gameLoop, for the slot
                        // selected first.
                        int slot = slotList.selectedIndex;
                        int seconds;
                        int hours = (seconds = (int) (slotPlayTime[slot] / 1000L)) / 3600;
                        int rest;
                        int minutes = (rest = seconds - hours * 3600) / 60;
                        int secs = rest - minutes * 60;
                        this.hoursText = "";
                        if (hours < 10) {
                            this.hoursText = this.hoursText + "0" + hours;
                        } else {
                            this.hoursText = "" + hours;
                        }
                        this.minutesText = "";
                        if (minutes < 10) {
                            this.minutesText = this.minutesText + "0" + minutes;
                        } else {
                            this.minutesText = "" + minutes;
                        }
                        this.secondsText = "";
                        if (secs < 10) {
                            this.secondsText = this.secondsText + "0" + secs;
                        } else {
                            this.secondsText = "" + secs;
                        }
                        // Target equals current size, so the frame is shown at once without
                        // animation.
                        this.panelX = 30;
                        this.panelY = 70;
                        this.panelWidth = 180;
                        this.panelHeight = 100;
                        this.targetX = this.panelX;
                        this.targetY = this.panelY;
                        this.targetWidth = this.panelWidth;
                        this.targetHeight = this.panelHeight;
                        this.currentScreen = slotList;
                        return;
                    }
                    // Any other item is stepped by a KEY_NUM6 press, and whatever value it then
                    // holds is applied.
                    MenuItem selected;
                    (selected = (MenuItem) screen.items.elementAt(screen.selectedIndex)).handleKey(KEY_NUM6);
                    onValueChanged(selected, selected.value);
                    return;
                }
            case 7:
                closePanel();
                activeScreen = mainMenu;
                this.currentScreen = screen;
                return;
            case 10:
                if (item.equals(screen.leftButton)) {
                    // For level 22 the summary goes straight to the map; otherwise state 16 may
                    // show a question first.
                    if (currentLevel == 22) {
                        screenState = 10;
                        return;
                    }
                    screenState = 16;
                    return;
                }
                break;
            case 11:
                if (item.equals(screen.leftButton)) {
                    // After a defeat the slot is reloaded from the record startBattle wrote, which
                    // undoes the lost battle, and the map opens.
                    if (screen.leftButton.target.equals(endMenu)) {
                        loadData(selectedSlot + 1);
                        screenState = 10;
                        return;
                    }
                    // After the level 21 victory the ending starts.
                    if (currentLevel == 21) {
                        screenState = 17;
                        return;
                    }
                    if (soundOn) {
                        SoundManager.play(2, -1);
                    }
                    this.currentScreen = confirmMenu;
                    return;
                }
                // A defeat with no usable unit left ends the game: the slot's level is cleared and
                // saved and a message leads back to the main menu.
                if (screen.rightButton.target.equals(mainMenu)) {
                    continueButton.setVisible(false);
                    mainMenu.layout();
                    currentLevel = -1;
                    saveData(selectedSlot + 1);
                    MenuScreen message = new MenuScreen(0, 320, 1);
                    message.addLines((byte) 2, TextRenderer.wrap(hintTexts[27], 206, 3));
                    message.id = 12;
                    message.listener = this;
                    message.leftButton = this.arrowIcon;
                    message.layout();
                    message.y = 320 - message.height >> 1;
                    activeScreen = message;
                    this.currentScreen = screen;
                    closePanel();
                    return;
                }
                // The other defeat path saves the slot as it is and returns to the map.
                saveData(selectedSlot + 1);
                screenState = 10;
                return;
            case 12:
                activeScreen = mainMenu;
                closePanel();
                if (soundOn) {
                    SoundManager.stop();
                    SoundManager.play(2, -1);
                    return;
                }
                break;
            case 13:
                {
                    // Choosing the slot already in use just returns to the settings; another used
                    // slot is loaded after the settings are saved, and an empty one asks for a
                    // name first.
                    if (item.equals(screen.leftButton)) {
                        int slot = screen.selectedIndex;
                        if (selectedSlot == slot && slotCleared[slot]) {
                            this.currentScreen = settingsMenu;
                            panelX = 30;
                            panelY = (short) (this.currentScreen.y - 10);
                            panelWidth = 180;
                            panelHeight = (short) (this.currentScreen.height + 14);
                            targetX = panelX;
                            targetY = panelY;
                            targetWidth = panelWidth;
                            targetHeight = panelHeight;
                            return;
                        }
                        selectedSlot = (byte) slot;
                        if (slotCleared[slot]) {
                            saveData(0);
                            loadData(slot + 1);
                            if (currentLevel == -1) {
                                continueButton.setVisible(false);
                            } else {
                                continueButton.setVisible(true);
                            }
                            mainMenu.layout();
                            this.currentScreen = settingsMenu;
                            panelX = 30;
                            panelY = (short) (this.currentScreen.y - 10);
                            panelWidth = 180;
                            panelHeight = (short) (this.currentScreen.height + 14);
                            targetX = panelX;
                            targetY = panelY;
                            targetWidth = panelWidth;
                            targetHeight = panelHeight;
                            return;
                        }
                        this.currentScreen = createNameEntry(screen);
                        lastGameAction = 0;
                        currentLevel = -1;
                        return;
                    }
                    // The right key asks for confirmation through dialog 35, whose left key leads
                    // to a fresh name entry.
                    MenuScreen nameEntry = createNameEntry(this.currentScreen);
                    this.currentScreen = createDialog(240, -1, strings[33], nameEntry, this.currentScreen, (byte) 35);
                    return;
                }
            case 14:
                // A non-empty name claims the slot. The normal path resets the slot with battle
                // data and returns to the settings.
                if (item.equals(arrowIcon) && !enteredName.equals("")) {
                    slotPlayerNames[selectedSlot] = enteredName;
                    slotCleared[selectedSlot] = true;
                    if (menuMode != 3) {
                        continueButton.setVisible(false);
                        mainMenu.layout();
                        this.currentScreen = settingsMenu;
                        panelX = 30;
                        panelY = (short) (this.currentScreen.y - 10);
                        panelWidth = 180;
                        panelHeight = (short) (this.currentScreen.height + 14);
                        targetX = panelX;
                        targetY = panelY;
                        targetWidth = panelWidth;
                        targetHeight = panelHeight;
                        resetSlot(selectedSlot, true, true);
                        return;
                    }
                    resetSlot(selectedSlot, false, true);
                    exitRequested = true;
                    return;
                }
                // The left key on the name screen turns into a FIRE action for the next frame.
                if (item.equals(screen.leftButton)) {
                    lastGameAction = FIRE;
                    return;
                }
                break;
            case 15:
                if (item.equals(screen.leftButton)) {
                    // While the map opening text runs, the left key pages through it. On its last
                    // line the map takes over and the matching opening flag is set.
                    if (busy) {
                        if (typing) {
                            typing = false;
                            cursorTile.setState(1);
                            typeIndex = (short) (nameWidth + 188 / TextRenderer.lineHeight(3));
                            if (typeIndex >= textLines.length) {
                                typeIndex = (short) (textLines.length - 1);
                            }
                            if (typeIndex < textLines.length - 1) {
                                timerB = 0;
                                cursorVisible = true;
                                return;
                            }
                            break;
                        }
                        if (typeIndex == textLines.length - 1) {
                            screen.items.removeAllElements();
                            screen.layout();
                            busy = false;
                            activeScreen = mapMenu;
                            closePanel();
                            if (rewardValue == 0) {
                                levelUnlocked[0] = true;
                                return;
                            }
                            levelUnlocked[1] = true;
                            return;
                        }
                        typing = true;
                        cursorTile.setState(0);
                        typeIndex++;
                        nameWidth = typeIndex;
                        typePhase = 0;
                        return;
                    }
                    if (!cardShowing) {
                        teamFullyUpgraded = true;
                        wrongTurn = true;
                        int delta;
                        // Opening a card first scrolls the selected node to the centre, with the
                        // same direction rule as node selection.
                        int absDelta = delta = -cardScrollOffset + 120 - tiles[rewardValue].x;
                        if (delta < 0) {
                            absDelta = -delta;
                        }
                        if (delta >= selectedGridIndex >> 1 || delta < 0 && absDelta <= selectedGridIndex >> 1) {
                            wrongTurn = false;
                        }
                        cardShowing = true;
                        // Card text is skillNames[2 * node], plus skillNames[2 * node + 1] on the
                        // first mission of a sequence. Node 7 uses 14 and 15. Node 24 takes detail
                        // 19, node 25 takes title 49, and nodes 20 to 23 and 25 never add the
                        // detail.
                        int titleIndex = rewardValue << 1;
                        int detailIndex = (rewardValue << 1) + 1;
                        if (rewardValue == 24) {
                            detailIndex = 19;
                        }
                        if (rewardValue == 25) {
                            detailIndex = 41;
                            titleIndex--;
                        }
                        String text = skillNames[titleIndex];
                        int withDetail = missionIndex == 0 ? 1 : 0;
                        if (rewardValue >= 20 && rewardValue <= 23 || rewardValue == 25) {
                            withDetail = 0;
                        }
                        if (withDetail != 0) {
                            text = text + "||" + skillNames[detailIndex];
                        }
                        this.textLines = TextRenderer.wrap(text, 204, 3);
                        this.typeIndex = 0;
                        this.typePhase = 0;
                        this.nameWidth = 0;
                        this.typing = true;
                        this.cursorTile.setState(0);
                        return;
                    }
                    // With the card open, confirm finishes the typing, then pages, and on the last
                    // line starts the stage.
                    if (typing) {
                        typing = false;
                        cursorTile.setState(1);
                        typeIndex = (short) (nameWidth + 188 / TextRenderer.lineHeight(3));
                        if (typeIndex >= textLines.length) {
                            typeIndex = (short) (textLines.length - 1);
                        }
                        if (typeIndex < textLines.length - 1) {
                            timerB = 0;
                            cursorVisible = true;
                            return;
                        }
                        break;
                    }
                    if (typeIndex < textLines.length - 1) {
                        typing = true;
                        cursorTile.setState(0);
                        typeIndex++;
                        nameWidth = typeIndex;
                        typePhase = 0;
                        return;
                    }
                    // Level 22 skips the squad screen: unit 4 goes alone with fixed gear, and
                    // units 1 and 5 get fixed gear too.
                    if ((currentLevel = stageSettings[rewardValue][4]) != 22) {
                        screenState = 11;
                        return;
                    }
                    rebuildButton.setVisible(false);
                    levelMenu.layout();
                    Battle.units[4].weapon = 0;
                    Battle.units[4].armor = 36;
                    Battle.units[4].item = 30;
                    Battle.units[1].weapon = 0;
                    Battle.units[1].armor = 21;
                    Battle.units[1].item = 30;
                    Battle.units[5].weapon = 0;
                    Battle.units[5].armor = 19;
                    Battle.units[5].item = 30;
                    squadSlots[0] = 4;
                    squadSlots[1] = -1;
                    squadSlots[2] = -1;
                    squadSlots[3] = -1;
                    screenState = 8;
                    return;
                }
                // The right key closes an open card; without a card it returns to the main menu
                // through state 13.
                if (item.equals(screen.rightButton)) {
                    if (cardShowing) {
                        cardShowing = false;
                        return;
                    }
                    screenState = 13;
                    return;
                }
                break;
            case 16:
                {
                    if (item.equals(screen.leftButton)) {
                        // The first confirm only removes the help text and brings the right key
                        // back.
                        if (needsAttention) {
                            needsAttention = false;
                            screen.rightButton.setVisible(true);
                            screen.items.removeAllElements();
                            screen.layout();
                            return;
                        }
                        // A battle can only start when no gear warnings are active; otherwise the
                        // warnings flash.
                        if (!hasDanger && !hasOverload) {
                            screenState = 8;
                            return;
                        }
                        flashTimer = 8;
                        flashOn = true;
                        return;
                    }
                    // Auto-equip order matters because autoEquip refuses one-per-squad gear a
                    // teammate already holds. Weapons are cleared and the most skilled unit picks
                    // first; armor is cleared and the unit with the lowest defense plus skill
                    // picks next; then the rest.
                    byte best = -1;
                    int bestSkill = 0;
                    for (int i = 0; i < 4; i++) {
                        byte member;
                        if ((member = squadSlots[i]) >= 0 && Battle.units[member].type == 0) {
                            Unit unit;
                            (unit = Battle.units[member]).weapon = -1;
                            if ((unit.skill & 0xff) > bestSkill) {
                                bestSkill = unit.skill & 0xff;
                                best = member;
                            }
                        }
                    }
                    if (best >= 0) {
                        autoEquip(Battle.units[best]);
                    }
                    byte weakest = -1;
                    int lowest = 32767;
                    for (int i = 0; i < 4; i++) {
                        byte member;
                        if ((member = squadSlots[i]) >= 0 && Battle.units[member].type == 0) {
                            Unit unit;
                            (unit = Battle.units[member]).armor = -1;
                            int total;
                            if ((total = (unit.defense & 0xff) + (unit.skill & 0xff)) < lowest) {
                                lowest = total;
                                weakest = member;
                            }
                        }
                    }
                    if (weakest >= 0) {
                        autoEquip(Battle.units[weakest]);
                    }
                    for (int i = 0; i < 4; i++) {
                        byte member;
                        // The weakest is left out because it was just equipped. Units 10 and up
                        // keep their own gear.
                        if ((member = squadSlots[i]) >= 0 && member != weakest && member < 10) {
                            autoEquip(Battle.units[member]);
                        }
                    }
                    return;
                }
            case 18:
                {
                    if (item.equals(screen.rightButton)) {
                        if (battleSession != null) {
                            activeScreen = levelMenu;
                        } else {
                            activeScreen = mainMenu;
                        }
                        screenState = 12;
                        return;
                    }
                    // Finds the first seen entry of the group, then steps again only to learn
                    // whether a second one exists (hasUnitAlt), and goes back to the first.
                    unitGroup = (byte) screen.selectedIndex;
                    this.unitIndex = -1;
                    previewUnit = -1;
                    stepUnitIndex(true);
                    byte savedIndex = this.unitIndex;
                    stepUnitIndex(true);
                    this.unitIndex = savedIndex;
                    showUnitInfo(unitLayouts[unitGroup][this.unitIndex], stageMenu);
                    activeScreen = stageMenu;
                    slideX = 0;
                    slideDone = false;
                    closePanel();
                    return;
                }
            case 19:
                if (item.equals(screen.rightButton)) {
                    activeScreen = planningMenu;
                    closePanel();
                    return;
                }
                break;
            case 22:
                if (item.equals(screen.rightButton)) {
                    screenState = 24;
                    return;
                }
                screenState = 22;
                this.currentScreen = screen;
                return;
            case 23:
                if (item.equals(screen.rightButton)) {
                    // Cancel returns to the screen the dialog's right key points at.
                    activeScreen = screen.rightButton.target;
                    this.currentScreen = screen;
                    closePanel();
                    return;
                }
                activeScreen = mainMenu;
                this.currentScreen = screen;
                closePanel();
                // Leaving a battle frees it and its gear icons, and heals the squad to full.
                battleSession.dispose(true, true);
                battleSession = null;
                for (int i = 0; i < 45; i++) {
                    images[i + 49] = null;
                }
                for (int i = 0; i < 4; i++) {
                    byte member;
                    if ((member = squadSlots[i]) >= 0) {
                        Unit unit = Battle.units[member];
                        unit.health = unit.maxHealth;
                    }
                }
                return;
            case 25:
                if (item.equals(screen.rightButton)) {
                    activeScreen = screen.rightButton.target;
                    this.currentScreen = screen;
                    closePanel();
                    return;
                }
                screenState = 14;
                this.currentScreen = screen;
                return;
            case 27:
                screenState = 10;
                continueButton.setVisible(true);
                mainMenu.layout();
                playStartTime = (int) System.currentTimeMillis();
                return;
            case 28:
                // The first confirm on level 22 only clears the help text, which paintLevelUp then
                // replaces with all four rows.
                if (!levelUnlocked[5] && currentLevel == 22) {
                    levelUnlocked[5] = true;
                    screen.items.removeAllElements();
                    screen.layout();
                    return;
                }
                // After the level-up screen the rewards are shown one at a time in the reward
                // viewer; without rewards the flow goes on through state 16.
                if (rewardUnitA >= 0) {
                    previewUnit = rewardUnitA;
                    showUnitInfo(rewardUnitA, winMenu);
                    hasUnitAlt = false;
                    this.currentScreen = winMenu;
                    panelX = 5;
                    panelY = 10;
                    panelWidth = 230;
                    panelHeight = (short) (310 - images[42].getHeight() - 8);
                    targetX = panelX;
                    targetY = panelY;
                    targetWidth = panelWidth;
                    targetHeight = panelHeight;
                    return;
                }
                previewUnit = -1;
                screenState = 16;
                return;
            case 29:
                // Question screen: confirm finishes or pages the text; on the last line the first
                // confirm answers the question (left yes, right no) and the next goes to the map.
                if (typing) {
                    typing = false;
                    cursorTile.setState(1);
                    typeIndex = (short) (nameWidth + 188 / TextRenderer.lineHeight(3));
                    if (typeIndex >= textLines.length) {
                        typeIndex = (short) (textLines.length - 1);
                    }
                    if (typeIndex < textLines.length - 1) {
                        timerB = 0;
                        cursorVisible = true;
                        return;
                    }
                    break;
                }
                if (typeIndex < textLines.length - 1) {
                    typing = true;
                    cursorTile.setState(0);
                    typeIndex++;
                    nameWidth = typeIndex;
                    typePhase = 0;
                    return;
                }
                if (!choiceMade) {
                    if (item.equals(screen.leftButton)) {
                        answerChoice(true);
                        return;
                    }
                    answerChoice(false);
                    return;
                }
                screenState = 10;
                return;
            case 30:
                // Shows the second reward after the first, then continues through state 16.
                if (previewUnit == rewardUnitA && rewardUnitB != -1) {
                    previewUnit = rewardUnitB;
                    showUnitInfo(rewardUnitB, winMenu);
                    hasUnitAlt = false;
                    return;
                }
                screenState = 16;
                return;
            case 32:
                if (item.equals(screen.rightButton)) {
                    activeScreen = screen.rightButton.target;
                    this.currentScreen = screen;
                    closePanel();
                    return;
                }
                // Undo every active buff by subtracting what it added, then heal to full.
                for (int i = 0; i < squadSlots.length; i++) {
                    byte member;
                    if ((member = squadSlots[i]) >= 0) {
                        Unit unit;
                        if ((unit = Battle.units[member]).buffTurns > 0) {
                            unit.buffTurns = 0;
                            unit.skill -= unit.buffSkill;
                            unit.maxHealth -= unit.buffMaxHealth;
                            unit.health -= unit.buffHealth;
                            unit.defense -= unit.buffDefense;
                        }
                        unit.health = unit.maxHealth;
                    }
                }
                // Restart keeps the battle's resources and runs state 8 again; rebuild frees the
                // battle and returns to the map.
                if (((MenuItem) levelMenu.items.elementAt(levelMenu.selectedIndex)).equals(prevButton)) {
                    screenState = 8;
                    battleSession.dispose(false, false);
                } else {
                    screenState = 10;
                    battleSession.dispose(true, true);
                    battleSession = null;
                }
                this.currentScreen = screen;
                // Level 22 always goes back to unit 4 alone.
                if (currentLevel == 22) {
                    squadSlots[0] = 4;
                    squadSlots[1] = -1;
                    squadSlots[2] = -1;
                    squadSlots[3] = -1;
                    return;
                }
                break;
            case 33:
                if (screen.leftButton.isVisible()) {
                    screenState = 18;
                    return;
                }
                break;
            case 34:
                activeScreen = mainMenu;
                closePanel();
                return;
            case 35:
                if (item.equals(screen.leftButton)) {
                    // The dialog's right key points at the slot list, so its highlighted row
                    // becomes the chosen slot.
                    selectedSlot = (byte) this.currentScreen.rightButton.target.selectedIndex;
                    return;
                }
                break;
            case 50:
                {
                    if (item.equals(this.currentScreen.rightButton)) {
                        screenState = 15;
                        this.currentScreen = screen;
                        return;
                    }
                    String link;
                    // The link comes from an application property and is only opened when that
                    // property is present.
                    if ((link = midlet.getAppProperty("WAP-LINK")) != null) {
                        openUrl(link);
                    }
                    break;
                }
            case 126:
                {
                    String link;
                    if (!item.equals(screen.rightButton) && (link = midlet.getAppProperty("WAP-LINK")) != null) {
                        openUrl(link);
                    }
                    screenState = 15;
                    return;
                }
            default:
                break;
        }
    }

    public final void onValueChanged(MenuItem item, int value) {
        if (item.equals(volumeSlider)) {
            boolean wasOn = soundOn;
            // Slider steps are scaled by 25, so step 3 sets volume 75. Step 0 turns sound off
            // instead, and music starts or stops only when on/off actually changes.
            if (value > 0) {
                SoundManager.setVolume(value * 25);
                soundOn = true;
            } else {
                soundOn = false;
            }
            if (soundOn && !wasOn) {
                SoundManager.play(2, -1);
                return;
            }
            if (!soundOn && wasOn) {
                SoundManager.stop();
            }
            return;
        }
        if (item.equals(soundModeToggle)) {
            SoundManager.mode = (byte) value;
            if (soundOn) {
                // Modes 0 and 2 keep music playing; any other mode stops it.
                if (SoundManager.mode != 0 && SoundManager.mode != 2) {
                    SoundManager.stop();
                    return;
                }
                SoundManager.play(2, -1);
                return;
            }
        } else if (item.equals(vibrationToggle)) {
            // Turning vibration on gives a 500 ms buzz as feedback, and turning it off stops any
            // vibration.
            if (vibrationOn = value != 0) {
                Main.vibrate(500);
                return;
            }
            Main.vibrate(0);
        }
    }

    private void startBattle() {
        screenState = 6;
        // A held dim level (4) covers the screen during the load.
        fadeActive = true;
        fadeStep = 4;
        battleSession = new Battle(this);
        if (currentLevel == 22) {
            Battle.units[1].loadSprite();
            Battle.units[4].loadSprite();
            Battle.units[5].loadSprite();
        }
        // Rewards are read before the battle so the summary after it knows them.
        rewardUnitA = stageSettings[rewardValue][6];
        rewardUnitB = stageSettings[rewardValue][7];
        // Close gaps in the squad, from the back so that two empty places in a row close too
        for (int i = 2; i >= 1; i--) {
            if (squadSlots[i] == -1) {
                for (int j = i; j < 3; j++) {
                    squadSlots[j] = squadSlots[j + 1];
                }
                squadSlots[3] = -1;
            }
        }
        // Saving right after the battle is set up is what lets a defeat reload the pre-battle
        // slot.
        battleSession.init(240, 320);
        saveData(selectedSlot + 1);
        updatePlayTime(true);
        setProgress(102400);
        loading = false;
        if (soundOn) {
            SoundManager.stop();
        }
        fade(false);
        // Level 22 comes straight from the map, so the map is freed here.
        if (currentLevel == 22) {
            loadMap(false);
        }
        // The in-battle menu's panel size is prepared now for when a pause opens it without
        // animation.
        currentScreen = levelMenu;
        currentScreen.layout();
        openPanel(30, currentScreen.y - 10, 180, currentScreen.height + 14);
        panelX = 30;
        panelY = (short) (currentScreen.y - 10);
        panelWidth = 180;
        panelHeight = (short) (currentScreen.height + 14);
        cameraBusy = false;
        showPortrait = true;
        drawingUnit = true;
        // Battle play starts with no menu in front, so keys go to the battle.
        screenState = 7;
        currentScreen = null;
        if (soundOn) {
            SoundManager.play(1, -1);
        }
        fade(true);
        if (currentLevel == 22) {
            Battle.showHint(1, 16);
        }
        lastKeyCode = 0;
        lastGameAction = 0;
    }

    private static boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store;
            // Opening with create set makes the store if it does not exist, so an empty store
            // means no saved data.
            if ((store = RecordStore.openRecordStore(recordStoreNames[0], true)).getNumRecords() > 0) {
                found = true;
            }
            store.closeRecordStore();
            return found;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void saveData(int store) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1000);
            DataOutputStream output = new DataOutputStream(bytes);
            // Common record: settings, chosen slot, the three slot summaries and the five high
            // scores. The field order must match loadData.
            if (store == 0) {
                output.writeByte(language);
                output.writeByte(SoundManager.getVolume());
                output.writeByte(SoundManager.mode);
                output.writeBoolean(vibrationOn);
                output.writeByte(selectedSlot);
                for (int i = 0; i < 3; i++) {
                    output.writeBoolean(slotCleared[i]);
                    output.writeByte(slotPlayerNames[i].length());
                    // Each name character is written as one byte, so only characters below 256
                    // come back unchanged, and a name must stay under 256 characters.
                    for (int j = 0; j < slotPlayerNames[i].length(); j++) {
                        output.writeByte(slotPlayerNames[i].charAt(j));
                    }
                    output.writeByte(slotPercent[i]);
                    output.writeInt(slotBudget[i]);
                    output.writeLong(slotPlayTime[i]);
                    output.writeByte(slotCompletion[i]);
                }
                for (int i = 0; i < 5; i++) {
                    output.writeByte(slotNames[i].length());
                    for (int j = 0; j < slotNames[i].length(); j++) {
                        output.writeByte(slotNames[i].charAt(j));
                    }
                    output.writeInt(slotScores[i]);
                }
            } else if (store != 4) {
                output.writeByte(currentLevel);
                output.writeByte(campaignIndex);
                output.writeByte(missionIndex);
                output.writeByte(dayCount);
                output.writeByte(budgetStep);
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit = Battle.units[i];
                    output.writeByte(unit.attack);
                    output.writeByte(unit.health);
                    output.writeByte(unit.maxHealth);
                    output.writeByte(unit.skill);
                    output.writeByte(unit.defense);
                    output.writeByte(unit.item);
                    output.writeByte(unit.weapon);
                    output.writeByte(unit.armor);
                }
                output.write(squadSlots);
                for (int i = 0; i < unlockedUnits.length; i++) {
                    output.writeBoolean(unlockedUnits[i]);
                }
                for (int i = 0; i < 26; i++) {
                    output.write(tiles[i].state);
                }
                for (int i = 0; i < bonusFlags.length; i++) {
                    output.writeBoolean(bonusFlags[i]);
                }
                for (int i = 0; i < extraTiles.length; i++) {
                    Tile tile;
                    int state = (tile = extraTiles[i]).state;
                    // An inactive extra tile is stored as state + 10, so state 2 inactive is
                    // written as 12. States must stay below 10.
                    if (!tile.active) {
                        state += 10;
                    }
                    output.writeByte(state);
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    output.writeBoolean(levelUnlocked[i]);
                }
                for (int i = 0; i < 57; i++) {
                    output.writeBoolean(seenUnits[i]);
                }
            }
            output.close();
            bytes.close();
            data = bytes.toByteArray();
        } catch (Exception exception) {
        }
        if (data != null) {
            int index = store;
            RecordStore recordStore = null;
            try {
                // The data always lives in record 1: added the first time, replaced afterwards.
                if ((recordStore = RecordStore.openRecordStore(recordStoreNames[index], true)).getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                recordStore.closeRecordStore();
                return;
            } catch (Exception exception) {
                // A failed write still closes the store.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
                return;
            }
        }
    }

    /**
     * Reads record 1 into a fixed 1000-byte buffer, so a record must stay under that size. The
     * read and the decoding are in separate try blocks, so the buffer is decoded even when the
     * read fails; the store is closed either way.
     */
    private static void loadData(int store) {
        byte[] data;
        byte[] buffer = data = new byte[1000];
        RecordStore recordStore = null;
        try {
            (recordStore = RecordStore.openRecordStore(recordStoreNames[store], true)).getRecord(1, buffer, 0);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            if (store == 0) {
                // Fields are read back in exactly the order saveData writes them; an exception
                // returns with the fields read so far kept.
                language = input.readByte();
                SoundManager.setVolume(input.readByte());
                SoundManager.mode = input.readByte();
                vibrationOn = input.readBoolean();
                selectedSlot = input.readByte();
                for (int i = 0; i < 3; i++) {
                    slotCleared[i] = input.readBoolean();
                    slotPlayerNames[i] = "";
                    int length = input.readUnsignedByte();
                    for (int j = 0; j < length; j++) {
                        slotPlayerNames[i] = slotPlayerNames[i] + (char) input.readUnsignedByte();
                    }
                    slotPercent[i] = input.readByte();
                    slotBudget[i] = input.readInt();
                    slotPlayTime[i] = input.readLong();
                    slotCompletion[i] = input.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    int length = input.readUnsignedByte();
                    slotNames[i] = "";
                    for (int j = 0; j < length; j++) {
                        slotNames[i] = slotNames[i] + (char) input.readUnsignedByte();
                    }
                    slotScores[i] = input.readInt();
                }
                return;
            }
            if (store != 4) {
                currentLevel = input.readByte();
                campaignIndex = input.readByte();
                missionIndex = input.readByte();
                dayCount = input.readByte();
                budgetStep = input.readByte();
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit;
                    (unit = Battle.units[i]).attack = input.readByte();
                    unit.health = input.readByte();
                    unit.maxHealth = input.readByte();
                    unit.skill = input.readByte();
                    unit.defense = input.readByte();
                    unit.item = input.readByte();
                    unit.weapon = input.readByte();
                    unit.armor = input.readByte();
                }
                input.readFully(squadSlots);
                for (int i = 0; i < unlockedUnits.length; i++) {
                    unlockedUnits[i] = input.readBoolean();
                }
                for (int i = 0; i < 26; i++) {
                    tiles[i].setState(input.readByte());
                }
                for (int i = 0; i < bonusFlags.length; i++) {
                    bonusFlags[i] = input.readBoolean();
                }
                for (int i = 0; i < extraTiles.length; i++) {
                    Tile tile = extraTiles[i];
                    int state;
                    // 12 becomes state 2 with the tile inactive, the inverse of saveData.
                    if ((state = input.readByte()) >= 10) {
                        state -= 10;
                        tile.active = false;
                    } else {
                        tile.active = true;
                    }
                    tile.setState(state);
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = input.readBoolean();
                }
                for (int i = 0; i < 57; i++) {
                    seenUnits[i] = input.readBoolean();
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void endBattle(boolean won) {
        fade(false);
        if (won) {
            // Score is kills × 1000 minus losses × 2500 minus turns, floored at 0. For 5 kills, 1
            // loss and 40 turns that is 5000 - 2500 - 40 = 2460. The Battle fields keep these
            // weighted values for the summary screen.
            Battle.scoreKills *= 1000;
            Battle.scoreLosses = -Battle.scoreLosses * 2500;
            Battle.scoreTurns = -Battle.scoreTurns;
            int total;
            if ((total = Battle.scoreKills + Battle.scoreLosses + Battle.scoreTurns) < 0) {
                total = 0;
            }
            slotBudget[selectedSlot] += total;
            if (slotBudget[selectedSlot] < 0) {
                slotBudget[selectedSlot] = 0;
            }
            // Living squad members train in the squad, other living units train in reserve, and a
            // unit with id 13 does neither.
            for (int i = 0; i < Battle.units.length; i++) {
                Unit unit = Battle.units[i];
                int inReserve = 1;
                for (int j = 0; j < 4; j++) {
                    if (squadSlots[j] >= 0 && Battle.units[squadSlots[j]].equals(unit) && unit.health > 0
                            && unit.id != 13) {
                        unit.trainInSquad();
                        inReserve = 0;
                        break;
                    }
                }
                if (inReserve != 0 && unit.health > 0 && unit.id != 13) {
                    unit.trainInReserve();
                }
            }
            if ((rewardUnitA = stageSettings[rewardValue][6]) >= 0) {
                unlockedUnits[rewardUnitA] = true;
                seenUnits[rewardUnitA] = true;
            }
            // The second reward is only given on the first mission of a sequence; missionIndex is
            // checked before it moves on.
            if (missionIndex == 0) {
                if ((rewardUnitB = stageSettings[rewardValue][7]) >= 0) {
                    unlockedUnits[rewardUnitB] = true;
                    seenUnits[rewardUnitB] = true;
                }
            } else {
                rewardUnitB = -1;
            }
            int seenCount = 0;
            for (int i = 0; i < 57; i++) {
                if (seenUnits[i]) {
                    seenCount++;
                }
            }
            // Seen entries as a share of 49: the five starter entries give 10.
            int percent = seenCount * 100 / 49;
            slotCompletion[selectedSlot] = (byte) percent;
            // Some rewards bring a unit back at full health; 50 and 51 strengthen units 13 to 15
            // and give them fixed gear.
            if (rewardUnitA == 52) {
                Battle.units[8].health = Battle.units[8].maxHealth;
            } else if (rewardUnitA == 53) {
                Battle.units[9].health = Battle.units[9].maxHealth;
            } else if (rewardUnitA == 54) {
                Battle.units[10].health = Battle.units[10].maxHealth;
            } else if (rewardUnitA == 56) {
                Battle.units[12].health = Battle.units[12].maxHealth;
            }
            if (rewardUnitB != 50 && rewardUnitB != 51) {
                if (rewardUnitB == 55) {
                    Battle.units[11].health = Battle.units[11].maxHealth;
                    unlockedUnits[28] = true;
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].attack += 5;
                    Battle.units[i + 13].defense += 10;
                    Battle.units[i + 13].skill += 10;
                    Battle.units[i + 13].health += 15;
                    if (rewardUnitB == 50) {
                        Battle.units[i + 13].weapon = 8;
                    } else {
                        Battle.units[i + 13].item = 33;
                    }
                }
            }
            // Columns 8 and 9 name up to two extra tiles whose active flag each victory flips.
            for (int i = 0; i < 2; i++) {
                byte extraIndex;
                if ((extraIndex = stageSettings[rewardValue][i + 8]) >= 0) {
                    Tile extra = extraTiles[extraIndex];
                    extra.active = !extra.active;
                }
            }
            // State 2 marks the node finished and it can no longer be selected.
            tiles[rewardValue].setState(2);
            tiles[rewardValue].active = false;
            // Finishing the last node of a sequence moves on to the next day.
            if (++missionIndex >= stageSequences[campaignIndex].length) {
                missionIndex = 0;
                dayCount++;
            }
            budgetStep++;
            endMenu.items.removeAllElements();
            MenuItem title;
            (title = new MenuItem((byte) 5, strings[54])).style = 1;
            endMenu.addItem(title);
            byte hintIndex;
            // Nodes 24 and 25 reuse the hints of nodes 9 and 20.
            if ((hintIndex = rewardValue) == 24) {
                hintIndex = 9;
            }
            if (hintIndex == 25) {
                hintIndex = 20;
            }
            String[] lines = TextRenderer.wrap(hintTexts[hintIndex], 206, 3);
            endMenu.addLines((byte) 2, lines);
            int textHeight = lines.length * TextRenderer.lineHeight(3);
            endMenu.y = 320 - textHeight >> 1;
            // Victory: the left key leads on to the summary, and the right key is hidden.
            endMenu.leftButton.target = confirmMenu;
            endMenu.rightButton.setVisible(false);
            endMenu.layout();
            endMenu.y = 320 - endMenu.height >> 1;
            currentScreen = endMenu;
            if (currentLevel == 22) {
                campaignIndex++;
                rebuildButton.setVisible(true);
                levelMenu.layout();
            }
            if (unlockedUnits[49]) {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].health = Battle.units[i + 13].maxHealth;
                }
            }
            // Dead units leave the squad so the squad screen refills the place.
            for (int i = 0; i < 4; i++) {
                byte member;
                if ((member = squadSlots[i]) >= 0 && Battle.units[member].health <= 0) {
                    squadSlots[i] = -1;
                }
            }
            saveData(selectedSlot + 1);
            updatePlayTime(true);
        } else {
            // Defeat: one hint if any of units 0 to 9 is alive, another if all are dead. All dead
            // points the right key at the main menu, which ends the game.
            int hintIndex = 26;
            int allDead = 1;
            for (int i = 0; i < 10; i++) {
                if (Battle.units[i].health > 0) {
                    allDead = 0;
                }
            }
            if (allDead == 0) {
                hintIndex = 25;
            }
            endMenu.items.removeAllElements();
            MenuItem title;
            (title = new MenuItem((byte) 5, strings[55])).style = 1;
            endMenu.addItem(title);
            String[] lines = TextRenderer.wrap(hintTexts[hintIndex], 206, 3);
            endMenu.addLines((byte) 2, lines);
            int textHeight = lines.length * TextRenderer.lineHeight(3);
            endMenu.y = 320 - textHeight >> 1;
            endMenu.leftButton.target = endMenu;
            if (allDead != 0) {
                endMenu.rightButton.target = mainMenu;
            } else {
                endMenu.rightButton.target = endMenu;
            }
            endMenu.rightButton.setVisible(true);
            endMenu.layout();
            endMenu.y = 320 - endMenu.height >> 1;
            currentScreen = endMenu;
            if (unlockedUnits[49]) {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].health = Battle.units[i + 13].maxHealth;
                }
            }
            for (int i = 0; i < 4; i++) {
                byte member;
                if ((member = squadSlots[i]) >= 0 && Battle.units[member].health <= 0) {
                    squadSlots[i] = -1;
                }
            }
        }
        // Done after the text is built because the battle is no longer needed, and Battle.finished
        // marks that for the battle code.
        battleSession.dispose(true, true);
        battleSession = null;
        Battle.finished = true;
        if (won) {
            // Level 22 gets its own text on the level-up screen; other levels clear it.
            if (currentLevel == 22) {
                confirmMenu.leftButton.setVisible(false);
                saveMenu.items.removeAllElements();
                String[] lines = TextRenderer.wrap(levelTexts[29], 206, 3);
                saveMenu.addLines((byte) 2, lines);
                saveMenu.layout();
            } else {
                confirmMenu.leftButton.setVisible(true);
                saveMenu.items.removeAllElements();
            }
        }
        if (soundOn) {
            if (won) {
                SoundManager.play(3, 1);
            } else {
                SoundManager.play(4, 1);
            }
        }
        // The end message opens in a frame sized to it.
        openPanel(10, currentScreen.y - 10, 220, currentScreen.height + 14);
        screenState = 6;
        fade(true);
    }

    private static void resetProgress(boolean full) {
        // Only the five starter entries stay unlocked and seen. A full reset also clears the seen
        // flags that drive completion.
        for (int i = 0; i < unlockedUnits.length; i++) {
            unlockedUnits[i] = false;
        }
        if (full) {
            for (int i = 0; i < 57; i++) {
                seenUnits[i] = false;
            }
        }
        unlockedUnits[0] = true;
        unlockedUnits[19] = true;
        unlockedUnits[21] = true;
        unlockedUnits[36] = true;
        unlockedUnits[30] = true;
        seenUnits[0] = true;
        seenUnits[19] = true;
        seenUnits[21] = true;
        seenUnits[36] = true;
        seenUnits[30] = true;
        if (selectedSlot >= 0) {
            slotCompletion[selectedSlot] = 10;
        }
        // Nodes become open but inactive; loadMap activates those of the current sequence.
        for (int i = 0; i < 26; i++) {
            tiles[i].setState(1);
            tiles[i].active = false;
        }
        campaignIndex = 0;
        missionIndex = 0;
        dayCount = 0;
        budgetStep = 0;
        currentLevel = -1;
        // Fixed starting gear for units 10 to 15, which autoEquip never touches through the squad
        // fill.
        Battle.units[10].weapon = 17;
        Battle.units[10].armor = 41;
        Battle.units[10].item = 35;
        Battle.units[11].weapon = 28;
        Battle.units[11].armor = 41;
        Battle.units[11].item = 35;
        Battle.units[12].weapon = 8;
        Battle.units[12].armor = 24;
        Battle.units[12].item = -1;
        for (int i = 0; i < 3; i++) {
            Battle.units[i + 13].weapon = 5;
            Battle.units[i + 13].armor = -1;
            Battle.units[i + 13].item = 31;
        }
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
        // Units from 8 on start dead, that is, not yet recruited.
        for (int i = 8; i < Battle.units.length; i++) {
            Battle.units[i].health = 0;
        }
    }

    private void loadMap(boolean load) {
        if (load) {
            fadeActive = true;
            fadeStep = 4;
            setProgress(0);
            // tiles[i].active is set to cheatGodMode after the cheat block, so every node starts
            // inactive unless that cheat is on. Finished nodes use variant 0.
            for (int i = 0; i < tiles.length; i++) {
                tiles[i].load();
                if (cheatGodMode) {
                    tiles[i].active = true;
                    tiles[i].setState(1);
                    tiles[i].variant = -1;
                }
                tiles[i].active = cheatGodMode;
                if (tiles[i].state >= 2) {
                    tiles[i].variant = 0;
                }
            }
            for (int i = 0; i < extraTiles.length; i++) {
                extraTiles[i].load();
            }
            rewardValue = -1;
            // Open nodes of the current sequence are activated and the first one found is
            // selected. Variant -1 is used while more than one mission remains; the last remaining
            // mission uses variant 0.
            int remaining = stageSequences[campaignIndex].length - missionIndex;
            for (int i = 0; i < stageSequences[campaignIndex].length; i++) {
                byte node = stageSequences[campaignIndex][i];
                if (tiles[node].state < 2) {
                    tiles[node].active = true;
                    if (remaining > 1) {
                        tiles[node].variant = -1;
                    } else {
                        tiles[node].variant = 0;
                    }
                    if (rewardValue == -1) {
                        rewardValue = (byte) node;
                        tiles[node].setState(0);
                    } else {
                        tiles[node].setState(1);
                    }
                }
            }
            cardShowing = false;
            busy = false;
            scoreTile = new Tile(37);
            scoreTile.setState(0);
            mapTile = new Tile(38);
            stageTile = new Tile(39);
            if (cursorTile == null) {
                cursorTile = new Tile(60);
            }
            setProgress(10240);
            ResourceLoader.loadMapSprites();
            setProgress(51200);
            // Node 0 always shows its opening text, and node 1 only until levelUnlocked[1] is set;
            // the text hides the map's right key.
            if (rewardValue == 0 || rewardValue == 1 && !levelUnlocked[1]) {
                if (rewardValue == 0) {
                    textLines = TextRenderer.wrap(levelTexts[0], 204, 3);
                } else {
                    textLines = TextRenderer.wrap(levelTexts[25], 204, 3);
                }
                mapMenu.rightButton.setVisible(false);
                busy = true;
                typing = true;
                typeIndex = 0;
                nameWidth = 0;
                typePhase = 0;
                cursorTile.setState(0);
            }
            // Background variant follows the campaign: campaignIndex 7 gives scrollRow 3, which
            // readImage turns into the third variant block.
            scrollRow = (byte) (campaignIndex - 4);
            if (scrollRow < 0) {
                scrollRow = 0;
            }
            if (scrollRow > 6) {
                scrollRow = 6;
            }
            try {
                DataInputStream input;
                // Skips to the entries for images[94] to images[96]; the last one is read with
                // scrollRow as its variant.
                skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")), 94 + imageGroup);
                setProgress(61440);
                images[94] = readImage(input, 0, true);
                setProgress(71680);
                images[95] = readImage(input, 0, true);
                setProgress(81920);
                images[96] = readImage(input, scrollRow, true);
                input.close();
            } catch (Exception exception) {
            }
            setProgress(92160);
            // The map's wrap period is the background width, and the selected node starts centred
            // at screen x 120.
            selectedGridIndex = images[96].getWidth();
            cardScrollOffset = 120 - tiles[rewardValue].x;
            teamFullyUpgraded = false;
            setProgress(102400);
            return;
        }
        // Unloading drops the map images and releases every map sprite so the memory is free for
        // the next screen.
        images[94] = null;
        images[95] = null;
        images[96] = null;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].unload();
        }
        for (int i = 0; i < extraTiles.length; i++) {
            extraTiles[i].unload();
        }
        if (scoreTile != null) {
            scoreTile.release();
            scoreTile = null;
        }
        if (cursorTile != null) {
            cursorTile.release();
            cursorTile = null;
        }
        if (mapTile != null) {
            mapTile.release();
            mapTile = null;
        }
        if (stageTile != null) {
            stageTile.release();
            stageTile = null;
        }
    }

    private void loadEncyclopedia(boolean load) {
        if (load) {
            screenState = 6;
            fadeActive = true;
            fadeStep = 4;
            setProgress(0);
            try {
                DataInputStream input;
                // Loads images[28] and the 45 gear icons images[49..93]; the 20 skipped entries
                // lie between them.
                skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")), 28 + imageGroup);
                setProgress(10240);
                images[28] = readImage(input, 0, true);
                skipImages(input, 20);
                setProgress(20480);
                for (int i = 0; i < 45; i++) {
                    images[i + 49] = readImage(input, 0, true);
                    // 20480 + 44 × 1820 = 100560, just under a full bar.
                    setProgress(20480 + i * 1820);
                }
                input.close();
            } catch (Exception exception) {
            }
            fadeActive = false;
            return;
        }
        // During a battle the icons belong to the battle, which releases its own images.
        if (battleSession != null) {
            battleSession.releaseImages();
            return;
        }
        images[28] = null;
        for (int i = 0; i < 45; i++) {
            images[i + 49] = null;
        }
    }

    private MenuScreen createNameEntry(MenuScreen back) {
        MenuScreen entry;
        (entry = new MenuScreen(0, 320, -1)).leftButton = new MenuItem((byte) 3, images[3]);
        entry.rightButton = new MenuItem((byte) 3, images[5]);
        entry.leftButton.target = entry;
        entry.rightButton.target = back;
        entry.rightButton.setVisible(false);
        entry.id = 14;
        entry.listener = this;
        entry.layout();
        enteredName = "";
        return entry;
    }

    private void prepareSquad() {
        fadeActive = true;
        fadeStep = 4;
        setProgress(0);
        // Every unit sprite is loaded because any unit can be cycled into the squad.
        for (int i = 0; i < Battle.units.length; i++) {
            Battle.units[i].loadSprite();
        }
        ResourceLoader.loadMapSprites();
        setProgress(10240);
        try {
            DataInputStream input;
            skipImages(input = new DataInputStream(getClass().getResourceAsStream("/i")), 28 + imageGroup);
            images[28] = readImage(input, 0, true);
            skipImages(input, 20);
            setProgress(30720);
            for (int i = 0; i < 45; i++) {
                images[i + 49] = readImage(input, 0, true);
                // 30720 + 44 × 1592 = 100768, just under a full bar.
                setProgress(30720 + i * 1592);
            }
            input.close();
        } catch (Exception exception) {
        }
        findLeader: {
            // An empty first place takes the last living type 0 unit not already in the squad. If
            // there is none, a living type 0 unit is moved from places 3, 2 or 1 into place 0.
            if (squadSlots[0] == -1) {
                byte candidate = -1;
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit;
                    if ((unit = Battle.units[i]).health > 0 && unit.type == 0) {
                        // a unit already in the squad keeps the free one found before
                        byte before = candidate;
                        candidate = (byte) i;
                        for (int j = 0; j < 4; j++) {
                            if (squadSlots[j] == i) {
                                candidate = before;
                                break;
                            }
                        }
                    }
                }
                if (candidate < 0) {
                    int slot = 4;
                    byte member;
                    Unit unit;
                    do {
                        if (--slot < 0) {
                            break findLeader;
                        }
                    } while ((member = squadSlots[slot]) < 0
                            || ((unit = Battle.units[member]).health <= 0 || unit.type != 0));
                    squadSlots[0] = squadSlots[slot];
                    squadSlots[slot] = -1;
                } else {
                    squadSlots[0] = candidate;
                    autoEquip(Battle.units[candidate]);
                }
            }
        }
        // Each other empty place takes the first living unit not already in the squad; only type 0
        // units are auto-equipped.
        for (int slot = 1; slot < 4; slot++) {
            if (squadSlots[slot] < 0) {
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit;
                    if ((unit = Battle.units[i]).health > 0) {
                        int free = 1;
                        for (int j = 0; j < 4; j++) {
                            if (squadSlots[j] == i) {
                                free = 0;
                                break;
                            }
                        }
                        if (free != 0) {
                            squadSlots[slot] = (byte) i;
                            if (unit.type == 0) {
                                autoEquip(unit);
                            }
                        }
                    }
                    if (squadSlots[slot] >= 0) {
                        break;
                    }
                }
            }
        }
        drawingUnit = false;
        selectedUnit = 0;
        selectedStat = 0;
        showPortrait = false;
        // At most one help text per visit: the first squad visit, then the first visit with unit
        // 10, 11 or 12 alive, then the first with unit 13 alive.
        int tutorial = -1;
        if (!levelUnlocked[2]) {
            tutorial = 2;
        } else if (!levelUnlocked[3]) {
            if (Battle.units[11].health > 0 || Battle.units[10].health > 0 || Battle.units[12].health > 0) {
                tutorial = 3;
            }
        } else if (!levelUnlocked[4] && Battle.units[13].health > 0) {
            tutorial = 4;
        }
        if (tutorial >= 0) {
            levelUnlocked[tutorial] = true;
            // Text index is tutorial + 24, so help texts 26 to 28 of levelTexts.
            String[] lines = TextRenderer.compact(TextRenderer.wrap(levelTexts[tutorial + 26 - 2], 206, 3));
            upgradeMenu.addLines((byte) 2, lines);
            // The text area is put at y 203 and runs to the bottom of the screen.
            upgradeMenu.top = 203;
            upgradeMenu.areaHeight = 320 - upgradeMenu.top;
            upgradeMenu.top = 320 - upgradeMenu.areaHeight;
            upgradeMenu.rightButton.setVisible(false);
            upgradeMenu.framed = false;
            upgradeMenu.layout();
            needsAttention = true;
        }
        setProgress(102400);
    }

    private void paintSquad() {
        cursorSprite.update();
        // Every sixth paint the arrows pulse and a pending warning flash toggles.
        if (++timerA > 5) {
            timerA = 0;
            pulseStep += pulseDir;
            if (pulseStep == 2 || pulseStep == 0) {
                pulseDir = (byte) -pulseDir;
            }
            if (flashTimer > 0) {
                flashTimer--;
                flashOn = !flashOn;
                if (flashTimer == 0) {
                    flashOn = true;
                }
            }
        }
        int columnX = 6;
        paintPanel(6, 3, 36, 178, false, false);
        TextRenderer.drawString(4, strings[42], 24, 37, 17);
        int labelY = 37 + TextRenderer.fontHeight(5);
        TextRenderer.drawString(4, strings[43], 24, labelY, 17);
        labelY += TextRenderer.fontHeight(5);
        TextRenderer.drawString(4, strings[44], 24, labelY, 17);
        TextRenderer.drawString(4, "1.", 24, 105, 17);
        TextRenderer.drawString(4, "2.", 24, 130, 17);
        TextRenderer.drawString(4, "3.", 24, 155, 17);
        columnX += 38;
        // Four columns 46 pixels wide, 48 apart from x 44; each shows the unit's sprite or the
        // empty marker, and below it attack, defense and skill as unsigned bytes.
        for (int slot = 0; slot < 4; slot++) {
            if (selectedUnit == slot && !showPortrait) {
                paintPanel(columnX, 3, 46, 90, false, true);
            } else {
                paintPanel(columnX, 3, 46, 90, false, false);
            }
            byte member;
            if ((member = squadSlots[slot]) >= 0 && Battle.units[member].health > 0) {
                Unit unit;
                (unit = Battle.units[member]).sprite.setFrame(0, 0);
                unit.sprite.draw(columnX + 23, 37);
            } else {
                cursorSprite.draw(columnX + 23, 37);
            }
            if (member >= 0) {
                Unit unit = Battle.units[member];
                TextRenderer.drawString(4, "" + (unit.attack & 0xff), columnX + 23, 37, 17);
                int statY = 37 + TextRenderer.fontHeight(4);
                TextRenderer.drawString(4, "" + (unit.defense & 0xff), columnX + 23, statY, 17);
                statY += TextRenderer.fontHeight(4);
                TextRenderer.drawString(4, "" + (unit.skill & 0xff), columnX + 23, statY, 17);
            }
            columnX += 48;
        }
        int gearX = 44;
        hasDanger = false;
        hasOverload = false;
        for (int slot = 0; slot < 4; slot++) {
            if (showPortrait && selectedUnit == slot) {
                paintPanel(gearX, 97, 46, 84, false, true);
            } else {
                paintPanel(gearX, 97, 46, 84, false, false);
            }
            byte member;
            if ((member = squadSlots[slot]) >= 0) {
                Unit unit = Battle.units[member];
                // A gap of 1 to 10 skill with enough attack gets a steady marker. 11 or more is a
                // flashing warning and sets hasDanger, the same line autoEquip draws with skill +
                // 11. Missing attack flashes and sets hasOverload.
                int skillGap = (Battle.equipment[unit.weapon].requiredSkill & 0xff) - (unit.skill & 0xff);
                int attackGap = (Battle.equipment[unit.weapon].requiredAttack & 0xff) - (unit.attack & 0xff);
                if (skillGap > 0 && skillGap < 11 && attackGap <= 0) {
                    graphics.drawImage(images[19], gearX + 46 - 2, 99, 24);
                } else if (skillGap >= 11) {
                    if (flashOn) {
                        graphics.drawImage(images[15], gearX + 46 - 2, 99, 24);
                    }
                    hasDanger = true;
                }
                if (attackGap > 0) {
                    if (flashOn && skillGap < 11) {
                        graphics.drawImage(images[15], gearX + 46 - 2, 99, 24);
                    }
                    hasOverload = true;
                }
                // Gear icons sit at images[49 + entry]; a unit with no armor gets the placeholder
                // images[30].
                graphics.drawImage(images[49 + unit.weapon], gearX + 23, 113, 3);
                if (unit.armor >= 0) {
                    int armorSkillGap = (Battle.equipment[unit.armor].requiredSkill & 0xff) - (unit.skill & 0xff);
                    int armorAttackGap = (Battle.equipment[unit.armor].requiredAttack & 0xff) - (unit.attack & 0xff);
                    if (armorSkillGap > 0 && armorSkillGap < 11 && armorAttackGap <= 0) {
                        graphics.drawImage(images[19], gearX + 46 - 2, 124, 24);
                    } else if (armorSkillGap >= 11) {
                        if (flashOn) {
                            graphics.drawImage(images[15], gearX + 46 - 2, 124, 24);
                        }
                        hasDanger = true;
                    }
                    if (armorAttackGap > 0) {
                        if (flashOn && armorSkillGap < 11) {
                            graphics.drawImage(images[15], gearX + 46 - 2, 124, 24);
                        }
                        hasOverload = true;
                    }
                    graphics.drawImage(images[49 + unit.armor], gearX + 23, 138, 3);
                } else {
                    graphics.drawImage(images[30], gearX + 23, 138, 3);
                }
                if (unit.item >= 0) {
                    int itemSkillGap = (Battle.equipment[unit.item].requiredSkill & 0xff) - (unit.skill & 0xff);
                    int itemAttackGap = (Battle.equipment[unit.item].requiredAttack & 0xff) - (unit.attack & 0xff);
                    if (itemSkillGap > 0 && itemSkillGap < 11 && itemAttackGap <= 0) {
                        graphics.drawImage(images[19], gearX + 46 - 2, 149, 24);
                    } else if (itemSkillGap >= 11) {
                        if (flashOn) {
                            graphics.drawImage(images[15], gearX + 46 - 2, 149, 24);
                        }
                        hasDanger = true;
                    }
                    if (itemAttackGap > 0) {
                        if (flashOn && itemSkillGap < 11) {
                            graphics.drawImage(images[15], gearX + 46 - 2, 149, 24);
                        }
                        hasOverload = true;
                    }
                }
                if (unit.item >= 0) {
                    graphics.drawImage(images[49 + unit.item], gearX + 23, 163, 3);
                }
            }
            gearX += 48;
        }
        int arrowX = 44;
        // In the unit row the selected column gets pulsing side arrows and a marker split above
        // and below it. In the gear view the arrows point at the selected gear row, y = 97 + row ×
        // 25 + 16.
        for (int slot = 0; slot < 4; slot++) {
            if (!showPortrait && selectedUnit == slot) {
                Image marker = images[2];
                graphics.drawRegion(images[25], 0, 0, 8, 14, 0, arrowX - 3 - pulseStep, 30, 20);
                graphics.drawRegion(images[25], 8, 0, 8, 14, 0, arrowX + 46 - 4 + pulseStep, 30, 20);
                graphics.drawRegion(marker, 0, 0, marker.getWidth(), marker.getHeight() >> 1, 0,
                        arrowX + 23 - (marker.getWidth() >> 1), 7 - pulseStep - (marker.getHeight() >> 1), 20);
                graphics.drawRegion(marker, 0, marker.getHeight() >> 1, marker.getWidth(), marker.getHeight() >> 1, 0,
                        arrowX + 23 - (marker.getWidth() >> 1), 90 + pulseStep, 20);
            } else if (showPortrait && selectedUnit == slot) {
                int rowY = 97 + this.selectedStat * 25 + 12 + 4;
                if (!drawingUnit) {
                    Image arrows = images[25];
                    // The weapon row shows grey arrows unless entry 5 or 7 is unlocked, and the
                    // item row unless 31 or 32 is; the armor row always uses the normal arrows.
                    if (this.selectedStat != 1) {
                        byte stat;
                        int hasChoice;
                        if ((stat = this.selectedStat) == 0) {
                            if (unlockedUnits[5] || unlockedUnits[7]) {
                                hasChoice = 1;
                            } else {
                                hasChoice = 0;
                            }
                        } else if (stat == 2 && (unlockedUnits[31] || unlockedUnits[32])) {
                            hasChoice = 1;
                        } else {
                            hasChoice = 0;
                        }
                        if (hasChoice == 0) {
                            arrows = images[27];
                        }
                    }
                    graphics.drawRegion(arrows, 0, 0, 8, 14, 0, arrowX - 3 - pulseStep, rowY, 6);
                    graphics.drawRegion(arrows, 8, 0, 8, 14, 0, arrowX + 46 - 4 + pulseStep, rowY, 6);
                } else {
                    graphics.drawRegion(images[25], 8, 0, 8, 14, 0, arrowX - 5 - pulseStep, rowY, 6);
                    graphics.drawRegion(images[25], 0, 0, 8, 14, 0, arrowX + 46 - 2 + pulseStep, rowY, 6);
                }
            }
            arrowX += 48;
        }
        paintPanel(6, 187, 228, 105, false, false);
        // Bottom panel with the stats of the selected gear, vertically centred for five text rows.
        if (showPortrait) {
            graphics.drawImage(images[28], 232, 264, 40);
            byte member;
            if ((member = squadSlots[selectedUnit]) >= 0) {
                Unit unit = Battle.units[member];
                byte itemIndex = 0;
                if (this.selectedStat == 0) {
                    itemIndex = unit.weapon;
                } else if (this.selectedStat == 1) {
                    itemIndex = unit.armor;
                } else if (this.selectedStat == 2) {
                    itemIndex = unit.item;
                }
                if (itemIndex >= 0) {
                    Equipment stats = Battle.equipment[itemIndex];
                    int rowY = 187 + (105 - TextRenderer.fontHeight(3) * 5 >> 1);
                    TextRenderer.drawString(1, weaponNames[itemIndex], 173, rowY, 17);
                    TextRenderer.setFont(3, 4);
                    TextRenderer.drawText(strings[42] + ": ~" + (stats.requiredAttack & 0xff), 10, rowY, 20);
                    rowY += TextRenderer.lineHeight(3);
                    TextRenderer.setFont(3, 4);
                    TextRenderer.drawText(strings[49] + ": ~" + (stats.requiredSkill & 0xff), 10, rowY, 20);
                    rowY += TextRenderer.lineHeight(3);
                    if (itemIndex >= 0 && itemIndex < 28) {
                        TextRenderer.setFont(3, 4);
                        // Entries 21 to 27 show power plus half the holder's skill: power 10 and
                        // skill 30 show 25.
                        if (itemIndex >= 21) {
                            TextRenderer.drawText(strings[45] + ": ~"
                                    + ((stats.power & 0xff) + ((Battle.units[squadSlots[selectedUnit]].skill & 0xff) >> 1)),
                                    10, rowY, 20);
                        } else {
                            TextRenderer.drawText(strings[45] + ": ~" + (stats.power & 0xff), 10, rowY, 20);
                        }
                        rowY += TextRenderer.lineHeight(3);
                        TextRenderer.setFont(3, 4);
                        TextRenderer.drawText(strings[47] + ": ~" + (stats.accuracy & 0xff), 10, rowY, 20);
                        rowY += TextRenderer.lineHeight(3);
                        TextRenderer.setFont(3, 4);
                        TextRenderer.drawText(strings[46] + ": ~" + (stats.weight & 0xff), 10, rowY, 20);
                        TextRenderer.setFont(3, 4);
                        TextRenderer.drawText(strings[48] + ": ~" + strings[65 + stats.element], 173, rowY, 17);
                    } else if (itemIndex >= 30 && itemIndex < 36) {
                        TextRenderer.setFont(3, 4);
                        TextRenderer.drawText(strings[50] + ": ~" + (stats.power & 0xff), 10, rowY, 20);
                    } else {
                        TextRenderer.setFont(3, 4);
                        TextRenderer.drawText(strings[46] + ": ~" + (stats.weight & 0xff), 10, rowY, 20);
                    }
                    graphics.drawImage(images[itemIndex + 49], 173, 245, 3);
                }
            }
        }
    }

    private MenuScreen createGameOverScreen() {
        continueButton.setVisible(false);
        mainMenu.layout();
        // Inserts the slot's budget into the five high scores. Lower entries shift down one place,
        // and a score equal to an entry goes below it.
        int score = slotBudget[selectedSlot];
        int rank = 0;
        while (rank < 5) {
            if (score <= slotScores[rank]) {
                rank++;
                continue;
            }
            int i = 5;
            while (--i > rank) {
                slotScores[i] = slotScores[i - 1];
                slotNames[i] = slotNames[i - 1];
            }
            slotScores[rank] = score;
            slotNames[rank] = slotPlayerNames[selectedSlot];
            break;
        }
        buildHighScores();
        // Banks play time and closes the game in this slot, saving both the slot and the common
        // store.
        updatePlayTime(false);
        currentLevel = -1;
        saveData(selectedSlot + 1);
        saveData(0);
        MenuScreen screen = new MenuScreen(0, 320, 1);
        screen.addText((byte) 5, strings[88] + " " + score);
        int seconds;
        int hours = (seconds = (int) (slotPlayTime[selectedSlot] / 1000L)) / 3600;
        int rest;
        int minutes = (rest = seconds - hours * 3600) / 60;
        int secs = rest - minutes * 60;
        hoursText = "";
        if (hours < 10) {
            hoursText = hoursText + "0" + hours;
        } else {
            hoursText = "" + hours;
        }
        minutesText = "";
        if (minutes < 10) {
            minutesText = minutesText + "0" + minutes;
        } else {
            minutesText = "" + minutes;
        }
        secondsText = "";
        if (secs < 10) {
            secondsText = secondsText + "0" + secs;
        } else {
            secondsText = "" + secs;
        }
        screen.addText((byte) 5, strings[30] + ": " + hoursText + ":" + minutesText + ":" + secondsText);
        screen.addText((byte) 5, strings[37] + ": " + slotCompletion[selectedSlot] + "%");
        screen.y = 320 - TextRenderer.lineHeight(1) * 3 >> 1;
        screen.id = 34;
        screen.leftButton = new MenuItem((byte) 3, images[3]);
        screen.leftButton.target = screen;
        screen.listener = this;
        screen.layout();
        return screen;
    }

    private void paintMap() {
        if (teamFullyUpgraded) {
            // Scrolls 2 pixels per frame toward the centred position and stops within 1 pixel; the
            // wrap keeps the offset inside one period as in gameLoop.
            int targetOffset = -tiles[rewardValue].x;
            if (Math.abs(this.cardScrollOffset - 120 - targetOffset) <= 1) {
                this.teamFullyUpgraded = false;
            } else {
                if (this.wrongTurn) {
                    this.cardScrollOffset += 2;
                } else {
                    this.cardScrollOffset -= 2;
                }
                if (this.cardScrollOffset - 120 < -this.selectedGridIndex) {
                    this.cardScrollOffset += this.selectedGridIndex - 1;
                }
                if (this.cardScrollOffset - 120 >= 0) {
                    this.cardScrollOffset -= this.selectedGridIndex - 1;
                }
            }
        }
        if (++timerA > 5) {
            timerA = 0;
            pulseStep += pulseDir;
            if (pulseStep == 2 || pulseStep == 0) {
                pulseDir = (byte) -pulseDir;
            }
        }
        graphics.setColor(6185);
        graphics.fillRect(0, 0, 240, 320);
        // The background is drawn at the offset and one period to each side so it covers the
        // screen however it wraps.
        graphics.drawImage(images[96], cardScrollOffset, 12, 20);
        graphics.drawImage(images[96], cardScrollOffset + selectedGridIndex, 12, 20);
        graphics.drawImage(images[96], cardScrollOffset - selectedGridIndex, 12, 20);
        // Each node is drawn at the same three positions when its x lies between -10 and 250. Node
        // 17 is skipped here and drawn with mapTile.
        int tileCount = 26 + extraTiles.length;
        for (int i = 0; i < tileCount; i++) {
            if (i != 17) {
                Tile tile;
                if (i < 26) {
                    tile = tiles[i];
                } else {
                    tile = extraTiles[i - 26];
                }
                tile.update();
                int screenX;
                if ((screenX = tile.x + cardScrollOffset) > -10 && screenX < 250) {
                    tile.draw(cardScrollOffset, 12);
                }
                if ((screenX = tile.x + cardScrollOffset + selectedGridIndex) > -10 && screenX < 250) {
                    tile.draw(cardScrollOffset + selectedGridIndex, 12);
                }
                if ((screenX = tile.x + cardScrollOffset - selectedGridIndex) > -10 && screenX < 250) {
                    tile.draw(cardScrollOffset - selectedGridIndex, 12);
                }
            }
        }
        graphics.drawImage(images[95], 120, 0, 17);
        graphics.drawImage(images[94], 0, images[95].getHeight(), 20);
        // The frame column uses the previous scrollX, and negative positions are mirrored: scrollX
        // -30 becomes 30.
        int column = scrollX / 34 + 1;
        scrollX = cardScrollOffset + 120;
        if (scrollX < 0) {
            scrollX = 240 - (240 + scrollX);
            column = 0;
            mapTile.active = true;
            if (scrollX >= 65 && scrollX <= 176) {
                mapTile.active = false;
            }
            if (scrollX > 176) {
                column = 8;
            }
        }
        mapTile.setFrame(column, 0);
        mapTile.draw(scrollX, 25);
        Tile marker;
        // Node 17 follows mapTile and only shows while mapTile's state is 1 to 7.
        if ((marker = tiles[17]).active && mapTile.state >= 1 && mapTile.state < 8) {
            marker.update();
            marker.draw(-marker.x + scrollX, -marker.y + 25);
        }
        stageScrollX = cardScrollOffset - 12 + 120 + 240;
        int stageColumn;
        if ((stageColumn = stageScrollX / 34 + 1) > 8) {
            stageColumn = 8;
        }
        stageTile.active = true;
        if (stageScrollX < 0) {
            stageScrollX = 240 - (240 + stageScrollX);
            stageColumn = 0;
        }
        // Positions past the right edge are mirrored back, and the sprite is hidden below 212.
        if (stageScrollX > 240) {
            stageScrollX = 240 + (240 - stageScrollX);
            if (stageScrollX < 212) {
                stageTile.active = false;
            }
        }
        stageTile.setFrame(stageColumn, 0);
        stageTile.draw(stageScrollX, 180);
        // Without a card the node panel shows the node number, using the same 24→9 and 25→20
        // mapping as the hints, and the terrain name. Without the opening text, pulsing arrows
        // mark both edges.
        if (!cardShowing) {
            paintCurrentPanel();
            if (!cameraBusy && !busy) {
                TextRenderer.setFont(0, 1);
                byte node;
                if ((node = rewardValue) == 24) {
                    node = 9;
                } else if (node == 25) {
                    node = 20;
                }
                if (rewardValue > 0) {
                    TextRenderer.drawText(strings[53] + ":~ " + node, 15, 235, 20);
                } else {
                    TextRenderer.drawText(strings[53] + ":~ " + strings[76], 15, 235, 20);
                }
                TextRenderer.setFont(3, 4);
                TextRenderer.drawText(strings[75] + ":~ " + strings[71 + stageSettings[rewardValue][5] - 1], 15, 255, 20);
                scoreTile.update();
                scoreTile.draw(170, 230);
            }
            if (!busy) {
                graphics.drawImage(images[44], pulseStep, 10, 6);
                graphics.drawImage(images[45], 240 - pulseStep, 10, 10);
                return;
            }
            if (!cameraBusy) {
                paintStory(false);
                return;
            }
        } else {
            paintStory(true);
        }
    }

    private void paintStory(boolean withHeader) {
        if (!busy) {
            paintPanel(10, 20, 220, 270, true, false);
        }
        // The cursor sprite sits in the top right of the text box; its state 0 shows typing and 1
        // shows a finished page.
        cursorTile.draw(190, 90);
        cursorTile.update();
        if (withHeader) {
            TextRenderer.setFont(0, 1);
            byte node;
            if ((node = rewardValue) == 24) {
                node = 9;
            } else if (node == 25) {
                node = 20;
            }
            if (rewardValue > 0) {
                TextRenderer.drawText(strings[53] + ":~ " + node, 18, 48, 20);
            } else {
                TextRenderer.drawText(strings[53] + ":~ " + strings[76], 18, 48, 20);
            }
            TextRenderer.setFont(3, 4);
            TextRenderer.drawText(strings[75] + ": ~" + strings[71 + stageSettings[rewardValue][5] - 1], 18, 65, 20);
        }
        if (typing) {
            // Each paint reveals one more character and moves to the next line near its end, so
            // typing speed depends on the frame rate.
            if (typeIndex < this.textLines.length && ++this.typePhase >= this.textLines[this.typeIndex].length() - 1) {
                this.typePhase = 0;
                this.typeIndex++;
            }
        } else if (typeIndex < textLines.length - 1 && ++timerB >= 8) {
            cursorVisible = !cursorVisible;
            timerB = 0;
        }
        short lastLine;
        // Last line of the page, using the same 188-pixel page height as the key handlers.
        if ((lastLine = (short) (this.nameWidth + 188 / TextRenderer.lineHeight(3))) >= textLines.length) {
            lastLine = (short) (textLines.length - 1);
        }
        TextRenderer.setFont(3, 4);
        int rowY = 92;
        for (int line = this.nameWidth; line < typeIndex + 1; line++) {
            if (line >= typeIndex && typing) {
                if (line != typeIndex) {
                    break;
                }
                TextRenderer.drawText(textLines[line].substring(0, typePhase), 18, rowY, 20);
                graphics.setColor(13696976);
                graphics.fillRect(18 + TextRenderer.stringWidth(3, textLines[line].substring(0, typePhase)), rowY + 2, 14,
                        16);
            } else {
                if (line < textLines.length) {
                    TextRenderer.drawText(textLines[line], 18, rowY, 20);
                }
                int cursorX;
                if (line == typeIndex && typeIndex < textLines.length - 1 && cursorVisible
                        && (cursorX = 18 + TextRenderer.stringWidth(3, textLines[line]) + 1) + 8 < 230) {
                    graphics.setColor(13696976);
                    graphics.fillRect(cursorX, rowY + 2, 14, 16);
                }
            }
            rowY += TextRenderer.lineHeight(3);
            // Typing stops at the end of the page or of the text.
            if (cursorTile.state == 0 && (typeIndex >= lastLine && typeIndex < textLines.length
                    && typePhase >= textLines[typeIndex].length() - 2 || typeIndex >= textLines.length
                    || typeIndex >= textLines.length - 1 && typePhase == textLines[typeIndex].length() - 2)) {
                typing = false;
                cursorTile.setState(1);
            }
        }
        // Top and bottom halves of images[24] are the up and down arrows; each is clipped out and
        // shown only when there is more text that way.
        if (!typing) {
            int canScrollUp = 0;
            int canScrollDown = 0;
            if (this.nameWidth > 0) {
                canScrollUp = 1;
            }
            if (typeIndex < textLines.length - 1) {
                canScrollDown = 1;
            }
            Image arrows;
            int half = (arrows = images[24]).getHeight() >> 1;
            int arrowY = 320 - (half << 1) - 1;
            if (canScrollUp != 0) {
                graphics.setClip(0, arrowY - 1, 240, half);
                graphics.drawImage(arrows, 120, arrowY - 1, 17);
                graphics.setClip(0, 0, 240, 320);
            }
            if (canScrollDown != 0) {
                graphics.setClip(0, arrowY + half, 240, half);
                graphics.drawImage(arrows, 120, arrowY, 17);
                graphics.setClip(0, 0, 240, 320);
            }
        }
    }

    private void openPanel(int x, int y, int width, int height) {
        targetX = (short) x;
        targetY = (short) y;
        targetWidth = (short) width;
        targetHeight = (short) height;
        // The frame starts as a 1 by 1 point at the target's centre and keeps the soft keys hidden
        // (offset 24) until it has fully opened.
        panelX = (short) (x + (width >> 1));
        panelY = (short) (y + (height >> 1));
        panelWidth = 1;
        panelHeight = 1;
        cameraBusy = true;
        panelOpening = true;
        currentScreen.softKeyOffset = 24;
    }

    private void closePanel() {
        cameraBusy = true;
        panelOpening = false;
        // The target becomes the current centre, which paint shrinks toward.
        targetX = (short) (panelX + (panelWidth >> 1));
        targetY = (short) (panelY + (panelHeight >> 1));
    }

    private void onPanelAnimated(boolean opened) {
        // After a close the waiting screen becomes current and its frame is opened at the size its
        // id needs. Ids not listed get no frame.
        if (!opened) {
            currentScreen = activeScreen;
        }
        switch (currentScreen.id) {
            case 2:
            case 5:
            case 6:
            case 18:
                if (!opened) {
                    openPanel(30, currentScreen.y - 10, 180, currentScreen.height + 14);
                    return;
                }
                break;
            case 3:
            case 4:
            case 19:
                if (!opened) {
                    openPanel(5, 10, 230, 310 - images[42].getHeight() - 8);
                    return;
                }
                break;
            case 7:
            case 12:
            case 22:
            case 23:
            case 25:
            case 32:
            case 126:
                if (!opened) {
                    openPanel(10, currentScreen.y - 10, 220, currentScreen.height + 14);
                    return;
                }
                break;
            case 15:
                if (!opened) {
                    int boxHeight = TextRenderer.lineHeight(1) << 2;
                    openPanel(10, 320 - images[42].getHeight() - 8 - boxHeight, 220, boxHeight);
                    return;
                }
                // After the map frame has opened the right key comes back, unless the opening text
                // is running.
                if (!busy) {
                    mapMenu.rightButton.setVisible(true);
                    return;
                }
                break;
            case 34:
                if (!opened) {
                    openPanel(10, currentScreen.y - 10, 220, TextRenderer.lineHeight(1) * 3 + 14);
                }
                break;
            default:
                break;
        }
    }

    private void paintCurrentPanel() {
        GameScreen game;
        short x;
        short y;
        short width;
        short height;
        boolean scanLine;
        // The slot list never gets a scan line; other screens only get one once the frame has
        // stopped animating.
        if (currentScreen.id == 13) {
            game = this;
            x = this.panelX;
            y = this.panelY;
            width = this.panelWidth;
            height = this.panelHeight;
            scanLine = false;
        } else {
            game = this;
            x = this.panelX;
            y = this.panelY;
            width = this.panelWidth;
            height = this.panelHeight;
            if (!cameraBusy) {
                scanLine = true;
            } else {
                scanLine = false;
            }
        }
        game.paintPanel(x, y, width, height, scanLine, false);
    }

    public final void paintPanel(int x, int y, int width, int height, boolean scanLine, boolean highlighted) {
        // Tiles a 16-pixel background, highlighted or plain, inside the clip. A height or width of
        // -1 draws no tiles.
        graphics.setClip(x, y, width, height);
        Image background = highlighted ? images[21] : images[20];
        for (int row = y; row < y + height; row += 16) {
            for (int col = x; col < x + width; col += 16) {
                graphics.drawImage(background, col, row, 20);
            }
        }
        if (scanLine) {
            Image line = images[22];
            // One shared scan line bounces between 0 and the panel height in steps of 2, with a
            // different image for each direction.
            scanLineY += scanLineStep;
            if (scanLineY <= 0) {
                scanLineStep = 2;
            } else if (scanLineY >= height) {
                scanLineY = (short) height;
                scanLineStep = -2;
            }
            if (scanLineStep < 0) {
                line = images[23];
            }
            for (int col = x; col < x + width; col += 16) {
                graphics.drawImage(line, col, y + scanLineY, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(colorBorder);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(colorLine);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
        graphics.setColor(colorBorder);
        graphics.drawLine(x + 1, y - 2, x + width - 1, y - 2);
        graphics.drawLine(x + 1, y + height + 2, x + width - 1, y + height + 2);
        graphics.drawLine(x - 2, y + 1, x - 2, y + height - 1);
        graphics.drawLine(x + width + 2, y + 1, x + width + 2, y + height - 1);
    }

    /**
     * Searches cyclically for the next seen entry of the group. Coming back to the start means it
     * is the only one, which hides the left key and the side arrows.
     */
    private void stepUnitIndex(boolean forward) {
        byte index = this.unitIndex;
        hasUnitAlt = true;
        byte count = (byte) unitLayouts[unitGroup].length;
        do {
            if (forward) {
                if (++index >= count) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = (byte) (count - 1);
            }
        } while (index != this.unitIndex && !seenUnits[unitLayouts[unitGroup][index]]);
        if (this.unitIndex == index) {
            hasUnitAlt = false;
        }
        this.unitIndex = index;
        if (!hasUnitAlt) {
            stageMenu.leftButton.setVisible(false);
            return;
        }
        stageMenu.leftButton.setVisible(true);
    }

    private void updateCategoryToggles() {
        for (int group = 0; group < 8; group++) {
            boolean anySeen = false;
            for (int i = 0; i < unitLayouts[group].length; i++) {
                byte itemIndex = unitLayouts[group][i];
                if (seenUnits[itemIndex]) {
                    anySeen = true;
                    break;
                }
            }
            categoryToggles[group].setEnabled(anySeen);
        }
    }

    private static void showUnitInfo(int itemIndex, MenuScreen screen) {
        screen.items.removeAllElements();
        screen.addLines((byte) 2, TextRenderer.compact(TextRenderer.wrap(infoTexts[itemIndex], 206, 3)));
        // Gear entries leave eight text lines of room at the top for the stats block, and other
        // entries four.
        if (itemIndex < 45) {
            screen.top = TextRenderer.fontHeight(3) << 3;
            screen.areaHeight = 320 - screen.top;
        } else {
            screen.top = TextRenderer.fontHeight(3) << 2;
            screen.areaHeight = 320 - screen.top;
        }
        screen.padding = 20;
        screen.layout();
        screen.x = 17;
    }

    private void paintLevelUp() {
        TextRenderer.drawString(0, strings[64], 120, 10, 17);
        TextRenderer.lineHeight(3);
        TextRenderer.fontHeight(3);
        int rowY = 10 + TextRenderer.lineHeight(1) + 4;
        cursorSprite.update();
        // The shift binds after the subtractions: with rowY 34 and a 24-pixel soft key bar, each
        // row is 230 / 4 = 57 pixels.
        int rowHeight = 288 - rowY - images[42].getHeight() >> 2;
        int smallHeight = TextRenderer.fontHeight(4);
        int rows = 4;
        // The first level 22 visit shows two rows and a scan-lined box below them for the help
        // text.
        if (!levelUnlocked[5] && currentLevel == 22) {
            rows = 2;
            paintPanel(5, rowY + rowHeight + rowHeight + 8 + 8, 230, rowHeight + rowHeight + 8, true, false);
        }
        for (int slot = 0; slot < rows; slot++) {
            paintPanel(5, rowY, 230, rowHeight, false, false);
            byte member;
            if ((member = squadSlots[slot]) >= 0) {
                int centerY = rowY + (rowHeight >> 1) + 5;
                Unit unit = Battle.units[member];
                // Stat changes are drawn as "before > after" using the prev fields set by
                // training.
                TextRenderer.drawString(1, unitNames[member], 33, centerY, 17);
                if (unit.health >= 0) {
                    unit.sprite.draw(33, centerY - 1);
                    int labelY = rowY + 10;
                    TextRenderer.drawString(4, strings[42], 85, labelY, 17);
                    TextRenderer.drawString(3, unit.prevAttack + " > " + unit.attack, 85, labelY + smallHeight, 17);
                    TextRenderer.drawString(4, strings[43], 142, labelY, 17);
                    TextRenderer.drawString(3, unit.prevDefense + " > " + unit.defense, 142, labelY + smallHeight, 17);
                    TextRenderer.drawString(4, strings[44], 199, labelY, 17);
                    TextRenderer.drawString(3, unit.prevSkill + " > " + unit.skill, 199, labelY + smallHeight, 17);
                } else {
                    cursorSprite.draw(33, centerY);
                }
            }
            rowY += rowHeight + 8;
        }
        TextRenderer.setFont(3, 4);
    }

    public static void setProgress(int progress) {
        if (progress >= 0) {
            loading = true;
            // The 0..102400 scale maps onto loadMax pixels: 51200 gives 100. A negative value
            // hides the bar.
            loadProgress = (short) (loadMax * progress / 102400);
        } else {
            loading = false;
        }
        repaintNow();
    }

    private void cycleEquipment(boolean forward) {
        Unit unit = Battle.units[squadSlots[selectedUnit]];
        int itemIndex = 0;
        if (selectedStat == 0) {
            itemIndex = unit.weapon;
        } else if (selectedStat == 1) {
            itemIndex = unit.armor;
        } else if (selectedStat == 2) {
            itemIndex = unit.item;
        }
        // Steps through the row's range with wrap-around. Weapons are 0..18; armor is 19..29 and
        // 36..44 without 28, plus -1 for none; items are 30..34. It stops on the first unlocked
        // entry, or on -1 for armor.
        do {
            if (forward) {
                itemIndex++;
                if (selectedStat == 0 && itemIndex == 19) {
                    itemIndex = 0;
                } else if (selectedStat == 1 && itemIndex == 30) {
                    itemIndex = 36;
                } else if (selectedStat == 1 && itemIndex > 44) {
                    itemIndex = -1;
                } else if (selectedStat == 1 && itemIndex == 0) {
                    itemIndex = 19;
                } else if (selectedStat == 2 && itemIndex == 36) {
                    itemIndex = 30;
                }
            } else {
                itemIndex--;
                if (selectedStat == 0 && itemIndex < 0) {
                    itemIndex = 18;
                } else if (selectedStat == 1 && itemIndex == -2) {
                    itemIndex = 44;
                } else if (selectedStat == 1 && itemIndex < 19) {
                    itemIndex = -1;
                } else if (selectedStat == 1 && itemIndex == 35) {
                    itemIndex = 29;
                } else if (selectedStat == 2 && itemIndex < 30) {
                    itemIndex = 35;
                }
            }
        } while ((selectedStat != 0 || !unlockedUnits[itemIndex])
                && (selectedStat == 1 && itemIndex != 28
                        ? itemIndex != -1 && (itemIndex < 0 || !unlockedUnits[itemIndex])
                        : selectedStat != 2 || !unlockedUnits[itemIndex] || itemIndex == 35));
        if (selectedStat == 0) {
            unit.weapon = (byte) itemIndex;
            return;
        }
        if (selectedStat == 1) {
            unit.armor = (byte) itemIndex;
            return;
        }
        if (selectedStat == 2) {
            unit.item = (byte) itemIndex;
        }
    }

    private static void autoEquip(Unit unit) {
        // Terrain of the selected node decides which element gets a bonus or a penalty.
        byte terrain = stageSettings[rewardValue][5];
        int heavyTaken = 0;
        // Entries 16 to 18 are one per squad: if another member holds one, only weapons 0 to 15
        // are considered.
        for (int i = 0; i < 4; i++) {
            byte member;
            if ((member = squadSlots[i]) >= 0 && Battle.units[member].weapon >= 16 && Battle.units[member].weapon <= 18
                    && member != unit.id) {
                heavyTaken = 1;
                break;
            }
        }
        byte bestWeapon = 0;
        int bestPower = 0;
        int weaponLimit = 16;
        if (heavyTaken == 0) {
            weaponLimit = 19;
        }
        for (int i = 0; i < weaponLimit; i++) {
            if (unlockedUnits[i]) {
                Equipment stats = Battle.equipment[i];
                // A weapon qualifies when the unit's skill + 11 exceeds the requirement and its
                // attack meets it. Power is scaled: 20 becomes 30 for the favoured element and 10
                // for the other, and on a tie the earlier index stays. With nothing qualifying the
                // result is weapon 0.
                if ((unit.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && unit.attack >= stats.requiredAttack) {
                    int power = stats.power & 0xff;
                    if (stats.element == Unit.favoredElement[terrain]) {
                        power += power >> 1;
                    }
                    if (stats.element == Unit.unfavoredElement[terrain]) {
                        power -= power >> 1;
                    }
                    if (power > bestPower) {
                        bestWeapon = (byte) i;
                        bestPower = power;
                    }
                }
            }
        }
        unit.weapon = bestWeapon;
        int shieldTaken = 0;
        // Entries 36 to 39 are also one per squad: when a teammate holds one, a defensive unit
        // gets 19 or 20 and any other unit the strongest usable of 21 to 27, or none.
        for (int i = 0; i < 4; i++) {
            byte member;
            if ((member = squadSlots[i]) >= 0 && Battle.units[member].armor >= 36 && Battle.units[member].armor <= 39
                    && member != unit.id) {
                shieldTaken = 1;
                break;
            }
        }
        byte armor;
        if (shieldTaken != 0) {
            if ((unit.defense & 0xff) >= (unit.skill & 0xff)
                    && (unit.skill & 0xff) + 11 > (Battle.equipment[19].requiredSkill & 0xff)) {
                armor = 19;
                if (unlockedUnits[20] && (unit.skill & 0xff) + 11 > (Battle.equipment[20].requiredSkill & 0xff)) {
                    armor = 20;
                }
            } else {
                armor = -1;
                for (int i = 21; i < 28; i++) {
                    if (unlockedUnits[i]) {
                        Equipment stats = Battle.equipment[i];
                        if ((unit.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && unit.attack >= stats.requiredAttack
                                && (armor == -1 || (stats.power & 0xff) > (Battle.equipment[armor].power & 0xff))) {
                            armor = (byte) i;
                        }
                    }
                }
            }
        } else {
            // Otherwise the last usable unlocked entry of 36 to 39 is taken, and 36 is the default
            // even if it fails the tests.
            armor = 36;
            for (int i = 36; i <= 39; i++) {
                if (unlockedUnits[i]) {
                    Equipment stats = Battle.equipment[i];
                    if ((unit.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && unit.attack >= stats.requiredAttack) {
                        armor = (byte) i;
                    }
                }
            }
        }
        unit.armor = armor;
        // Item is the strongest usable unlocked entry of 30 to 35, defaulting to 30.
        byte item = 30;
        for (int i = 30; i < 36; i++) {
            if (unlockedUnits[i]) {
                Equipment stats = Battle.equipment[i];
                if ((unit.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && unit.attack >= stats.requiredAttack
                        && (stats.power & 0xff) > (Battle.equipment[item].power & 0xff)) {
                    item = (byte) i;
                }
            }
        }
        unit.item = item;
    }

    private void showTip(boolean unused, int tipIndex) {
        // The cursor sprite is made here when the map is not loaded.
        if (cursorTile == null) {
            cursorTile = new Tile(60);
            ResourceLoader.loadMapSprites();
        }
        String extra = "";
        // After an answer the right key is hidden, and some answers add a follow-up tip depending
        // on the day, the answer given and which units are alive.
        if (choiceMade) {
            loadMenu.rightButton.setVisible(false);
            if (dayCount == 6 && bonusFlags[4] && Battle.units[11].health > 0) {
                extra = "||" + tipTexts[24];
            } else if (dayCount == 9 && !bonusFlags[7] && Battle.units[12].health > 0) {
                extra = "||" + tipTexts[25];
            }
        } else {
            loadMenu.rightButton.setVisible(true);
        }
        cardShowing = true;
        textLines = TextRenderer.wrap(tipTexts[tipIndex] + extra, 204, 3);
        typeIndex = 0;
        nameWidth = 0;
        typePhase = 0;
        typing = true;
        cursorTile.setState(0);
    }

    private void answerChoice(boolean accepted) {
        choiceMade = true;
        // The answer is stored at dayCount - 2, and the tip after it is index + 1 for yes or + 2
        // for no. Day 4 shows tip 6, then 7 or 8.
        int choice = dayCount - 2;
        bonusFlags[choice] = accepted;
        showTip(true, choice * 3 + (accepted ? 1 : 2));
        // Picks the next sequence from the day and past answers: day 5 yields 6 to 9 and day 8
        // yields 14 to 17. Some answers also remove a unit.
        switch (dayCount) {
            case 3:
                if (bonusFlags[0]) {
                    campaignIndex = 3;
                    break;
                }
                campaignIndex = 4;
                break;
            case 4:
                campaignIndex = 5;
                break;
            case 5:
                if (bonusFlags[0]) {
                    campaignIndex = 6;
                } else {
                    campaignIndex = 7;
                }
                if (bonusFlags[3]) {
                    campaignIndex += 2;
                }
                break;
            case 6:
                if (bonusFlags[4]) {
                    campaignIndex = 10;
                    Battle.units[11].health = 0;
                    break;
                }
                campaignIndex = 11;
                break;
            case 7:
                if (bonusFlags[5]) {
                    campaignIndex = 12;
                    break;
                }
                campaignIndex = 13;
                break;
            case 8:
                if (bonusFlags[5]) {
                    campaignIndex = 14;
                } else {
                    campaignIndex = 15;
                }
                if (bonusFlags[6]) {
                    campaignIndex += 2;
                }
                break;
            case 9:
                if (!bonusFlags[7]) {
                    Battle.units[12].health = 0;
                }
                campaignIndex = 18;
                break;
            default:
                campaignIndex++;
                break;
        }
        saveData(selectedSlot + 1);
        updatePlayTime(true);
    }

    private static void updatePlayTime(boolean save) {
        // Both clock values are truncated to int the same way, so the difference is right across a
        // wrap. The percentage is budgetStep out of 19, so 10 victories give 52.
        slotPlayTime[selectedSlot] += (int) System.currentTimeMillis() - playStartTime;
        playStartTime = (int) System.currentTimeMillis();
        slotPercent[selectedSlot] = (byte) (100 * budgetStep / 19);
        if (save) {
            saveData(0);
        }
    }

    public final void showBattleResult() {
        // The banner starts below the screen and rises 10 pixels every 30 ms until it reaches 170,
        // which takes 16 steps. The loop blocks until the sprite animation has ended too, or until
        // hideNotify clears resultShowing.
        bannerY = 330;
        battleSession.resultSprite.setState(0);
        resultShowing = true;
        resultOverlay = false;
        bannerSliding = true;
        resultFaded = false;
        fade(false);
        resultFaded = true;
        do {
            if (bannerSliding) {
                bannerY -= 10;
            }
            repaintNow();
            pause(30);
            if (bannerY <= 170) {
                bannerSliding = false;
            }
        } while ((battleSession.resultSprite.animating || bannerSliding) && resultShowing);
        resultShowing = true;
    }

    private static void resetSlot(int slot, boolean resetBattle, boolean full) {
        // Writes the common store and the store of selectedSlot, not of the slot argument, so
        // callers pass the chosen slot.
        if (resetBattle) {
            Battle.resetData(true);
        }
        resetProgress(full);
        slotBudget[slot] = 0;
        slotPlayTime[slot] = 0L;
        slotPercent[slot] = 0;
        saveData(0);
        saveData(selectedSlot + 1);
    }

    // Rows carry layout codes after '\u00b0' that the text renderer reads.
    private void buildHighScores() {
        shopMenu = new MenuScreen(0, 320, 1);
        MenuItem title;
        (title = new MenuItem((byte) 5, strings[19])).style = 1;
        shopMenu.addItem(title);
        for (int i = 0; i < 5; i++) {
            int gap;
            String row;
            // Rows carry the free width: gap = 206 minus the text width. A gap of 86 adds the code
            // '2' followed by the character of value 36; a gap of 50 or less adds only the gap's
            // character.
            if ((gap = 206
                    - TextRenderer.stringWidth(0, slotNames[i] + slotScores[i] + (i + 1) + ". ")) > 50) {
                row = (i + 1) + ". " + slotNames[i] + '\u00b0' + '2' + '\u00b0' + (char) (gap - 50) + slotScores[i];
            } else {
                row = (i + 1) + ". " + slotNames[i] + '\u00b0' + (char) gap + slotScores[i];
            }
            MenuItem entry = new MenuItem((byte) 5, row);
            shopMenu.addItem(entry);
        }
        shopMenu.rightButton = new MenuItem((byte) 3, images[5]);
        shopMenu.id = 7;
        shopMenu.listener = this;
        shopMenu.layout();
        shopMenu.y = 320 - shopMenu.height >> 1;
    }

    public final void fade(boolean in) {
        // A running fade starts from its end value (0 or 7); a held dim level is kept as the start
        // and is released here.
        if (in) {
            fadeIn = true;
            fadeOut = false;
            if (!fadeActive) {
                fadeStep = 0;
            }
        } else {
            fadeOut = true;
            fadeIn = false;
            if (!fadeActive) {
                fadeStep = 7;
            }
        }
        int step = 0;
        if (fadeActive) {
            step = fadeStep;
            fadeActive = false;
        }
        // Eight paints about 30 ms apart, or fewer when resuming from a held level: fadeStep 4
        // gives four.
        for (; step < 8; step++) {
            long start = System.currentTimeMillis();
            repaintNow();
            pause((int) (30L - (System.currentTimeMillis() - start)));
        }
        if (in) {
            repaintNow();
        }
    }

    private void openUrl(String url) {
        try {
            // Failure of the request is ignored; the game exits either way.
            midlet.platformRequest(url);
        } catch (Exception exception) {
        }
        exitRequested = true;
    }

    private void playIntro(DataInputStream input) {
        introReels[0] = 0;
        introReels[1] = 0;
        introReels[2] = 0;
        screenState = 0;
        // Entries 0, 1 and 4 of "/i" make the sound prompt; entries 2 and 3 are skipped.
        images[0] = readImage(input, 0, false);
        images[1] = readImage(input, 0, false);
        skipImages(input, 2);
        images[2] = readImage(input, 0, false);
        fade(true);
        // Wait for the player to choose sound on or off
        while (true) {
            // The left soft key, 5 or fire means sound on, and the right soft key means off.
            // Nothing else leaves the prompt.
            if (lastKeyCode == -6 || lastKeyCode == KEY_NUM5 || lastGameAction == FIRE) {
                soundOn = true;
                break;
            }
            if (lastKeyCode == -7) {
                soundOn = false;
                break;
            }
            long start = System.currentTimeMillis();
            repaintNow();
            pause((int) (30L - (System.currentTimeMillis() - start)));
        }
        fade(false);
        try {
            input.close();
            DataInputStream music = new DataInputStream(Main.instance.getClass().getResourceAsStream("/g"));
            introPlayer = Manager.createPlayer(music, "audio/midi");
            introPlayer.realize();
            introPlayer.prefetch();
            // The loop spins until the music is ready, so it can start without delay.
            while (introPlayer.getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            introPlayer.setLoopCount(1);
            music.close();
        } catch (Exception exception) {
        }
        // The reel screen fades in and waits 2 seconds, and the tune starts only if sound was
        // chosen.
        screenState = 1;
        fade(true);
        pause(2000);
        if (soundOn) {
            try {
                introPlayer.start();
            } catch (Exception exception) {
            }
        }
        introReels[0] = 0;
        introReels[1] = 1;
        introReels[2] = 2;
        // All three reels spin for 28 frames, then the first stops on picture 4, the second 16
        // frames later and the third after 16 more.
        for (int i = 0; i < 28; i++) {
            if (++introReels[0] >= 4) {
                introReels[0] = 1;
            }
            if (++introReels[1] >= 4) {
                introReels[1] = 1;
            }
            if (++introReels[2] >= 4) {
                introReels[2] = 1;
            }
            long start = System.currentTimeMillis();
            repaintNow();
            pause((int) (30L - (System.currentTimeMillis() - start)));
        }
        introReels[0] = 4;
        for (int i = 0; i < 16; i++) {
            if (++introReels[1] >= 4) {
                introReels[1] = 1;
            }
            if (++introReels[2] >= 4) {
                introReels[2] = 1;
            }
            long start = System.currentTimeMillis();
            repaintNow();
            pause((int) (30L - (System.currentTimeMillis() - start)));
        }
        introReels[0] = 4;
        introReels[1] = 4;
        for (int i = 0; i < 16; i++) {
            if (++introReels[2] >= 4) {
                introReels[2] = 1;
            }
            long start = System.currentTimeMillis();
            repaintNow();
            pause((int) (30L - (System.currentTimeMillis() - start)));
        }
        introReels[0] = 4;
        introReels[1] = 4;
        introReels[2] = 4;
        repaintNow();
        pause(2000);
        fade(false);
        screenState = 4;
        images[1] = null;
        images[2] = null;
        // From here on images[k] is loaded from entry k + 3 of "/i".
        imageGroup = 3;
    }
}
