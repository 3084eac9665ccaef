/*
 * Runs the whole game on one thread. run loads the text tables, the packed image resource, the
 * saved settings and the menus, and then gameLoop repeats a 55 ms frame until stopped is set.
 * keyPressed only records keyCode and gameAction. gameLoop applies them, Menu calls back into
 * onItemSelected and onOptionChanged, and the byte state selects both the per-frame work and what
 * paint draws. Screen changes go through a panel slide (startSlide, startClosingSlide, onSlideEnd,
 * stepped in paint) and through blocking fades (runFade with drawFade). Progress, heroes and items
 * persist in RecordStore stores: one common record plus one record per save slot.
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
 * run() is the body of the game thread. The platform callbacks keyPressed, keyReleased, paint,
 * hideNotify and sizeChanged share the fields below with it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Used for getAppProperty and platformRequest, and for destroyApp and notifyDestroyed once
	 * gameLoop ends.
	 */
	private Main midlet;
	/**
	 * Set at the start of run(). repaintNow depends on it, and so do setLoadProgress and runFade
	 * through it.
	 */
	private static GameCanvas instance;
	/**
	 * The Graphics of the paint call in progress. drawPanel and the other draw helpers write
	 * through it, so they only run from paint.
	 */
	static Graphics graphics;
	/**
	 * Non-null only while a fight exists. Several menu branches test it to return to stageMenu
	 * instead of mainMenu.
	 */
	private Battle battle;
	/**
	 * Drives both gameLoop and paint: -1 black, 0 sound prompt, 1 logo, 2 and 4 picture screens, 6
	 * menus, 7 fight. Values 8 to 24 are one-shot steps that gameLoop runs, and most of them leave
	 * state at 6 or 7.
	 */
	private byte state = -1;
	/**
	 * Ends gameLoop at the next frame. It is set by state 15, by openUrl, and after naming a slot
	 * with slotMode 3.
	 */
	private boolean stopped;
	/**
	 * Slots mostly follow record order in the /i resource. Slots 49 to 93 hold the 45 item icons
	 * (49 + item), 94 to 96 hold the map pictures, and 0 and 47 are refilled for each splash,
	 * panel or ending picture.
	 */
	public static Image[] images = new Image[97];
	/**
	 * Added to resource record indexes when a skip count is built. It stays -1 until showSplash
	 * sets it to 3, after which images[28] is read from record 31.
	 */
	public static byte imageSet = -1;
	/**
	 * Collects key codes between the # key and the * key; see keyPressed.
	 */
	private StringBuffer cheatBuffer = new StringBuffer(10);
	private boolean cheatPending;
	/**
	 * Once set, loadMap makes every map column visible.
	 */
	private static boolean cheatUnlockAll = false;
	public static boolean debugFlag = false;
	/**
	 * When set, the type 4 text page gets versionInfo appended.
	 */
	private static boolean versionFlag = false;
	/**
	 * Chosen on the sound prompt and changed in settings. Every SoundPlayer start and stop in this
	 * class is guarded by it.
	 */
	public static boolean soundEnabledFlag;
	public static boolean vibrationOn = true;
	/**
	 * keyPressed writes keyCode and gameAction, gameLoop and showSplash read them, and keyReleased
	 * zeroes them. A held key therefore stays visible frame after frame.
	 */
	public int keyCode;
	public int gameAction;
	/**
	 * Set by keyPressed when a menu is shown, so that gameLoop processes that key exactly once.
	 */
	private boolean inputPending = false;
	/**
	 * The menu being shown and fed keys. It is null while a fight is played in state 7.
	 */
	Menu currentMenu;
	private Menu mainMenu;
	private Menu settingsMenu;
	private Menu stageMenu;
	private Menu hiscoreMenu;
	private Menu battleResultsMenu;
	private Menu summaryMenu;
	private Menu mapMenu;
	private Menu partySetupMenu;
	private Menu partyViewMenu;
	private Menu columnMenu;
	private Menu equipMenu;
	private Menu levelUpMenu;
	private Menu dialogMenu;
	private Menu noticeMenu;
	/**
	 * Shown after the game is hidden. FIRE or 5 on it returns to savedMenu.
	 */
	private Menu pauseMenu;
	/**
	 * The menu to restore after the pause menu or the rotate notice.
	 */
	private Menu savedMenu;
	/**
	 * The menu that onSlideEnd switches to when a closing slide ends.
	 */
	private Menu pendingMenu;
	/**
	 * Type 127 notice, shown when the screen is not 320 x 240 landscape.
	 */
	private Menu rotateNoticeMenu;
	private MenuItem startItem;
	private MenuItem continueItem;
	private MenuItem settingsItem;
	private MenuItem helpItem;
	private MenuItem hiscoreItem;
	private MenuItem quitItem;
	private MenuItem columnsItem;
	/**
	 * One entry per icon column in iconLists. updateColumnEnabled makes columns without an owned
	 * item unselectable.
	 */
	private MenuItem[] columnItems = new MenuItem[8];
	private MenuItem webItem;
	private MenuItem backItem;
	private MenuItem stageItem;
	private MenuItem retryItem;
	private MenuItem upgradeItem;
	private MenuItem infoItem;
	private MenuItem saveItem;
	private MenuItem soundItem;
	private MenuItem soundModeItem;
	private MenuItem vibrationItem;
	private MenuItem toggleItem;
	private MenuItem leftArrow;
	private MenuItem rightArrow;
	/**
	 * The five best scores in descending order, with their slot names. createResultMenu inserts
	 * into them and buildHiscoreMenu lays them out.
	 */
	private static String[] hiscoreNames = { "", "", "", "", "" };
	private static int[] hiscoreScores = { 0, 0, 0, 0, 0 };
	/**
	 * Selects the text resource named /l followed by this number.
	 */
	private static byte language = 0;
	public static String[] strings;
	private static String footerText;
	private static String headerText;
	public static String[] heroNames;
	static String[] itemNames;
	public static String[] stageTexts;
	private static String[] dialogueTexts;
	private static String[] helpTexts;
	private static String[] summaryTexts;
	public static String[] extraTexts;
	private static String[] choiceTexts;
	/**
	 * fadeIn and fadeOut mark a running fade in drawFade. fadeLevel 0 is solid black, 1 to 7 use
	 * fadeMasks[level - 1], and 8 or -1 end the fade. fadeBusy holds the overlay at fadeLevel
	 * without stepping while data loads.
	 */
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static byte fadeLevel;
	private static boolean fadeBusy;
	/**
	 * Seven 16 x 16 tiles, each filled with one ARGB value. Alpha runs from 224 at index 0 to 32
	 * at index 6, and drawFade tiles them over the screen.
	 */
	public static int[][] fadeMasks = new int[7][256];
	/**
	 * -1 means no run is in progress and hides continueItem. Other values come from column 4 of
	 * stageTable. 21 leads to the ending, and 22 takes its own path through the map, startBattle
	 * and endBattle.
	 */
	public static int progress = -1;
	/**
	 * The 26 stage markers on the map, indexed by stage number. State 0 marks the selected stage,
	 * 1 an open stage, and 2 or more a cleared stage.
	 */
	public static Column[] columns = new Column[26];
	private Column stageSprite;
	private Column mapDecorTop;
	private Column mapDecorBottom;
	private Column dialogueSprite;
	/**
	 * Picture variant used for images[96]; see loadMap.
	 */
	private byte backdropIndex = 0;
	/**
	 * Active save slot 0 to 2, or -1 before any slot was chosen. Slot stores are addressed as
	 * currentSlot + 1.
	 */
	private static byte currentSlot = -1;
	private static boolean[] slotSaved = new boolean[3];
	private static String[] slotNames = new String[3];
	private static int[] slotMoney = new int[3];
	/**
	 * Milliseconds played per slot; updatePlayTime adds to them.
	 */
	private static long[] playTimes = new long[3];
	/**
	 * Percentage of the 19 battles won, per slot.
	 */
	private static byte[] slotProgress = new byte[3];
	/**
	 * The low 32 bits of the clock when the current play period started.
	 */
	private static int sessionStart;
	private String timeHours;
	private String timeMinutes;
	private String timeSeconds;
	/**
	 * Percentage of the 49 collectable items owned, per slot. endBattle and resetProgress set it.
	 */
	private static byte[] slotRank = new byte[3];
	/**
	 * The hero index in each of the four party places, or -1 when the place is empty. Place 0 is
	 * the leader, which prepareFight fills with an aiMode 0 hero.
	 */
	public static byte[] equippedSlots = new byte[4];
	private static Column emptySlotSprite;
	/**
	 * Per item: itemUnlocked limits what can be equipped, and itemOwned limits what the column
	 * browser lists and what counts toward rank.
	 */
	private static boolean[] itemUnlocked = new boolean[57];
	private static boolean[] itemOwned = new boolean[57];
	/**
	 * While true, paint draws the progress bar and keyPressed ignores keys.
	 */
	public static boolean loading = false;
	/**
	 * Width of the filled bar in pixels, barWidth out of barMaxWidth; see setLoadProgress.
	 */
	private static short barWidth;
	private static short barMaxWidth;
	/**
	 * Per stageIndex, the stage numbers fought in that sequence. stepIndex counts wins inside the
	 * current sequence, and dayCount counts finished sequences.
	 */
	public static byte[][] stageSequences;
	/**
	 * One row per stage. Column 4 is the progress value, 5 the element, 6 and 7 the reward items,
	 * and 8 and 9 the extra columns to toggle. Negative entries mean none.
	 */
	public static byte[][] stageTable;
	private static byte stageIndex = 0;
	private static byte stepIndex = 0;
	private static byte dayCount;
	private static byte battlesWon;
	/**
	 * Extra map markers drawn after the 26 stages. endBattle toggles their visibility, and hidden
	 * ones are saved with 10 added to their state.
	 */
	public static Column[] extraColumns;
	/**
	 * The answer to the question asked at each dayCount from 2 to 11, indexed by dayCount - 2.
	 * answerChoice turns these answers into the next stageIndex.
	 */
	private static boolean[] choiceMade = new boolean[10];
	/**
	 * Position in the equipment browser: iconColumn selects a list in iconLists and iconIndex an
	 * entry in it. iconHasNext is false when the list holds no other owned item.
	 */
	private byte iconColumn;
	private byte iconIndex;
	private boolean iconHasNext;
	public static byte[][] iconLists = new byte[8][];
	/**
	 * Horizontal offset and speed of the item page slide, 32 pixels per frame. iconAtEdge is set
	 * once the page has wrapped to the far side.
	 */
	private short iconSlideX;
	private short iconSlideVel;
	private boolean iconAtEdge;
	private byte tickTimer;
	/**
	 * Overlay level for the ending scroller, counting down from 7 to 3.
	 */
	private byte fadeStep;
	/**
	 * warnAvailable is recomputed on each party screen paint. It is true when an equipped item
	 * needs 11 or more skill than the hero has. warnTimer counts the blink toggles left, and
	 * warnBlink shows the warning icon.
	 */
	private boolean warnAvailable;
	private byte warnTimer;
	private boolean warnBlink;
	private static final String versionInfo = ("~||No_E61 19-11-2010 10:09"
			.toUpperCase())
			+ ("|tester".toUpperCase()) + "|EXAMPLE STUDIO TEST";
	/**
	 * Record store names by save index: 0 is the common data and 1 to 3 are the slots. saveGame
	 * and loadGame handle index 4 with no fields.
	 */
	private static final String[] saveStoreNames = { "COMMON", "SLOT_1",
			"SLOT_2", "SLOT_3", "QUICK_SLOT" };
	/**
	 * 2 when the slot list is opened from settings. 3 makes the name screen end the game instead
	 * of returning to settings.
	 */
	private byte slotMode;
	/**
	 * The name being typed, at most 12 characters.
	 */
	private String newName;
	/**
	 * Reward items of the current stage, taken from stageTable columns 6 and 7, or -1. endBattle
	 * sets pickedItemB to -1 after any battle that is not the first of a sequence.
	 */
	public static byte pickedItemA;
	public static byte pickedItemB;
	/**
	 * An item forced into the detail panel in place of the browser entry, or -1 to show the
	 * browser's own entry.
	 */
	private static byte previewItem = -1;
	/**
	 * Party screen cursor: selectedSlot is the party place 0 to 3, and selectedField is the item
	 * row (0 main, 1 off-hand, 2 gear). slotPanelOpen moves the cursor into the item rows, and
	 * panelLocked makes those rows read-only.
	 */
	private byte selectedSlot = 0;
	private byte selectedField = 0;
	private boolean slotPanelOpen = false;
	private boolean panelLocked = false;
	/**
	 * Arrow wobble of 0 to 2 pixels, stepped every sixth frame through blinkCounter.
	 */
	private byte scrollPhase = 0;
	private byte blinkDir = 1;
	private static byte blinkCounter = 0;
	/**
	 * True while the opening text of stage 0 or 1 plays inside the map panel.
	 */
	private boolean scrollActive;
	/**
	 * True while a hint text covers the party setup screen. The left key dismisses it.
	 */
	private boolean pendingNotice;
	/**
	 * One-time events: 0 and 1 are the map texts of stages 0 and 1, 2 to 4 are the party screen
	 * hints, and 5 is the first level-up notice with progress 22.
	 */
	private static boolean[] eventDone = new boolean[6];
	/**
	 * State of the typed text. dialogueLines holds the wrapped lines, lineStart is the first line
	 * on the page, lineIndex is the line being typed, and charIndex is how much of it shows.
	 */
	private String[] dialogueLines;
	private short charIndex;
	private short lineIndex;
	private boolean typing;
	private short lineStart;
	/**
	 * Block cursor after the last line while more pages follow. It toggles every 8 frames.
	 */
	private boolean cursorOn;
	private byte cursorBlink;
	private static byte currentStage;
	/**
	 * True while the description panel of the selected stage is open on the map.
	 */
	private boolean dialogueShown;
	/**
	 * scrollX is where images[96] is drawn, and a stage column sits at screen x offset + scrollX.
	 * The map repeats every mapWidth pixels.
	 */
	private int scrollX;
	private int mapWidth;
	private boolean scrolling;
	private boolean scrollRight;
	/**
	 * Y position and step of the highlight band in drawPanel. Every panel that draws the band
	 * shares them.
	 */
	private short bandY;
	private byte bandDir;
	private int frameColor = 7339620;
	private int borderColor = 3900491;
	/**
	 * The current panel rectangle, changed on each frame of a slide.
	 */
	private short panelX;
	private short panelY;
	private short panelW;
	private short panelH;
	/**
	 * Target rectangle of an opening slide. During a closing slide, panelStartX and panelStartY
	 * hold the centre the panel shrinks to.
	 */
	private short panelStartX;
	private short panelStartY;
	private short panelStartW;
	private short panelStartH;
	private boolean panelAnimating;
	private boolean panelOpening;
	/**
	 * Set once a question is answered, so the next confirm leaves the dialog for the map.
	 */
	private boolean choiceLocked;
	/**
	 * Y position of the banner caption in showBanner.
	 */
	private int bannerTextY;
	/**
	 * Banner flags. battleRunning is set while the banner shows. battleReady decides whether the
	 * banner draws below or above the fade. battleFadeOut is set while the caption still falls,
	 * and battleFadeFlag blacks out the fight behind it.
	 */
	public static boolean battleRunning;
	public static boolean battleReady;
	private static boolean battleFadeOut;
	private static boolean battleFadeFlag;
	/**
	 * Logo tune from /g. showSplash starts it and the end of run closes it.
	 */
	private Player music;
	/**
	 * Picture row for each of the three logo reels in state 1. Rows 1 to 3 spin; 0 and 4 are fixed
	 * frames.
	 */
	private byte[] animFrames = new byte[3];

	/**
	 * Main.current is set here because showSplash loads the tune through it.
	 */
	public GameCanvas(Main midlet) {
		this.midlet = midlet;
		Main.current = midlet;
	}

	/**
	 * Sleeps for half the time, then yields until the deadline. A negative ms makes sleep throw;
	 * that is ignored and the loop ends at once, which runFade relies on when a frame ran long.
	 */
	private static void delay(int ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			Thread.sleep(ms >> 1);
		} catch (Exception e) {
		}
		while (System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	/**
	 * The cast keeps the low 32 bits, so the value wraps about every 24.8 days.
	 */
	public static int timeMillis() {
		return (int) System.currentTimeMillis();
	}

	/**
	 * Setup runs in order behind the loading bar. gameLoop then runs until stopped, and the MIDlet
	 * is destroyed.
	 */
	public final void run() {
		// Must be set first, because repaintNow, called just below, goes through it.
		instance = this;
		barMaxWidth = 280;
		this.state = -1;
		repaintNow();
		try {
			DataInputStream d;
			// The text resource holds two UTF strings followed by ten arrays in a fixed order. A
			// read error leaves the remaining arrays null.
			headerText = (d = new DataInputStream(this.getClass()
					.getResourceAsStream(
							new StringBuffer().append("/l").append(language)
									.toString()))).readUTF();
			footerText = d.readUTF();
			strings = readStringArray(d);
			heroNames = readStringArray(d);
			itemNames = readStringArray(d);
			stageTexts = readStringArray(d);
			dialogueTexts = readStringArray(d);
			helpTexts = readStringArray(d);
			summaryTexts = readStringArray(d);
			extraTexts = readStringArray(d);
			choiceTexts = readStringArray(d);
			d.close();
		} catch (Exception e) {
		}
		TextRenderer.load();
		// Fade masks: each level is a fully black pixel row with decreasing alpha
		for (int i = 1; i < 8; i++) {
			// (8 - i) << 5 is the alpha. i = 1 gives 224 in fadeMasks[0] and i = 7 gives 32 in
			// fadeMasks[6], so higher fade levels are lighter.
			int c = 8 - i << 5 << 24;
			for (int j = 0; j < fadeMasks[i - 1].length; j++) {
				fadeMasks[i - 1][j] = c;
			}
		}
		// Blocks through the sound prompt and the logo animation, and leaves state 4 and imageSet
		// 3 behind.
		this.showSplash(new DataInputStream(this.getClass()
				.getResourceAsStream("/i")));
		DataInputStream i;
		// Opens a new stream from the start. The first three records are skipped, and the fourth
		// becomes the loading picture that state 4 shows.
		skipImages(i = new DataInputStream(this.getClass()
				.getResourceAsStream("/i")), 3);
		images[0] = readImage(i, 0, false);
		this.state = 4;
		setLoadProgress(0);
		// Records from the fifth onward fill images 1 to 96. Records flagged as deferred come back
		// null and are read later with force. k * 633 reaches 60768 at k = 96, a bar of 166 of 280
		// pixels.
		for (int k = 1; k < 97; k++) {
			images[k] = readImage(i, 0, false);
			setLoadProgress(k * 633);
		}
		try {
			i.close();
		} catch (Exception e) {
		}
		// Fixed values out of 102400 mark the later steps; 61440 is 168 pixels.
		setLoadProgress(61440);
		Animation.loadAll();
		(emptySlotSprite = new Column(54)).setState(0);
		setLoadProgress(65536);
		Assets.load();
		setLoadProgress(69632);
		// Reset before resetProgress, which writes loadouts and health into Battle.heroes.
		Battle.resetBattle(false);
		resetProgress(true);
		// saveGame calls length() on each slot name, so empty slots need an empty string rather
		// than null.
		for (int j = 0; j < 3; j++) {
			slotNames[j] = "";
		}
		setLoadProgress(71680);
		// On first start the common record is written with defaults. Otherwise the common record
		// is read first, because it supplies currentSlot for the second call. A stored -1 makes
		// that second call read the common record again.
		if (!hasSavedGame()) {
			saveGame(0);
		} else {
			loadGame(0);
			loadGame(currentSlot + 1);
		}
		SoundPlayer.load();
		setLoadProgress(100352);
		// Built after the saves load, because continueItem's visibility and the sound mode come
		// from them.
		this.initMenus();
		setLoadProgress(102400);
		this.runFade(false);
		loading = false;
		// Frees the loading picture before the menus start.
		images[0] = null;
		this.state = 6;
		// No slot was ever chosen, so slot 0 becomes active with a fresh run.
		if (currentSlot == -1) {
			currentSlot = 0;
			startDialogue(0, true, true);
		}
		currentMenu = mainMenu;
		if (soundEnabledFlag) {
			SoundPlayer.play(2, -1);
		}
		// Opening slide for the main menu: 300 pixels wide from x 10, starting 10 pixels above its
		// text and 14 pixels taller than it.
		startSlide(10, currentMenu.scrollY - 10, 300,
				currentMenu.contentHeight + 14);
		// Any screen other than 320 x 240 is treated as portrait and gets the rotate notice.
		if (super.getWidth() != 320 || super.getHeight() != 240) {
			// Takes the portrait branch, which stores the main menu behind the pause menu and
			// shows the rotate notice. Clearing panelAnimating lets the notice paint at once.
			sizeChanged(240, 320);
			panelAnimating = false;
		}
		if (soundEnabledFlag) {
			// Volume 0 to 100 maps to tally index 0 to 4; for example, 75 gives 3.
			soundItem.selectedIndex = (byte) (SoundPlayer.getVolume() / 25);
		}
		runFade(true);
		// Returns only after stopped is set.
		gameLoop();
		// The intro tune's player is released when the game ends.
		if (music != null) {
			music.close();
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Reads a short count, that many UTF strings and a short checksum. The checksum is the sum of
	 * each non-empty entry's first character, kept in a short, so "Ab", "C" and "" sum to 132. A
	 * mismatch returns null. A read error after the count returns the array with the unread
	 * entries null.
	 */
	private static String[] readStringArray(DataInputStream d) {
		String[] r = null;
		try {
			short size;
			r = new String[size = d.readShort()];
			short sum = 0;
			for (int i = 0; i < size; i++) {
				r[i] = d.readUTF();
				if (r[i].length() > 0) {
					sum += r[i].charAt(0);
				}
			}
			// checksum over the first characters of all entries
			if (sum != d.readShort()) {
				r = null;
			}
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Builds the fixed menus. levelUpMenu must exist before battleResultsMenu points at it.
	 * hiscoreMenu is built before mainMenu and linked back once mainMenu exists.
	 */
	private void initMenus() {
		// Shared soft-key arrows; several menus hold these same two objects.
		leftArrow = new MenuItem((byte) 3, images[3]);
		rightArrow = new MenuItem((byte) 3, images[5]);
		settingsMenu = new Menu(0, 240, 1);
		// The first tally label, shown for index 0, which onOptionChanged treats as sound off,
		// comes from strings[18].
		MenuItem.tallyMarks[0] = strings[18];
		this.soundItem = new MenuItem((byte) 4, MenuItem.tallyMarks);
		this.soundItem.setCaption(14);
		this.settingsMenu.addItem(this.soundItem);
		this.soundModeItem = new MenuItem(
				(byte) 4, new String[] { strings[23], strings[24],
						strings[25] });
		this.soundModeItem.setCaption(22);
		this.soundModeItem.selectedIndex = SoundPlayer.mode;
		this.settingsMenu.addItem(this.soundModeItem);
		// Index 1 means vibration on, matching vibrationOn.
		this.vibrationItem = new MenuItem((byte) 4, new int[] { 18, 17 });
		this.vibrationItem.setCaption(15);
		this.vibrationItem.selectedIndex = (byte) (vibrationOn ? 1 : 0);
		this.settingsMenu.addItem(this.vibrationItem);
		// Opens the save slot list; see case 6 of onItemSelected.
		this.toggleItem = new MenuItem(35);
		this.settingsMenu.addItem(this.toggleItem);
		settingsMenu.leftItem = leftArrow;
		settingsMenu.rightItem = rightArrow;
		settingsMenu.menuType = 6;
		settingsMenu.handler = this;
		settingsMenu.layout();
		// Centres the text at (240 - contentHeight) >> 1, so 120 pixels of items start at 60. The
		// shift binds after the subtraction.
		settingsMenu.scrollY = 240 - settingsMenu.contentHeight >> 1;
		buildHiscoreMenu();
		startItem = new MenuItem(1);
		continueItem = new MenuItem(2);
		settingsItem = new MenuItem(3);
		helpItem = new MenuItem(4);
		hiscoreItem = new MenuItem(5);
		quitItem = new MenuItem(7);
		backItem = new MenuItem(19);
		// continueItem is hidden when no slot is active or no run is in progress.
		if (currentSlot == -1 || progress == -1) {
			continueItem.setVisible(false);
		}
		mainMenu = new Menu(0, 240, 1);
		mainMenu.addItem(continueItem);
		if (progress == -1) {
			continueItem.setVisible(false);
		}
		mainMenu.addItem(startItem);
		columnsItem = new MenuItem(37);
		mainMenu.addItem(columnsItem);
		webItem = new MenuItem((byte) 0, strings[26]);
		webItem.font = 6;
		mainMenu.addItem(webItem);
		mainMenu.addItem(settingsItem);
		// In the main menu, backItem leads to hiscoreMenu; see case 2 of onItemSelected.
		mainMenu.addItem(backItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(hiscoreItem);
		mainMenu.addItem(quitItem);
		mainMenu.leftItem = leftArrow;
		mainMenu.rightItem = rightArrow;
		mainMenu.menuType = 2;
		mainMenu.handler = this;
		mainMenu.layout();
		stageItem = new MenuItem(8);
		retryItem = new MenuItem(40);
		saveItem = new MenuItem(21);
		// Pause menu of a fight. It shares settingsItem, helpItem, columnsItem and quitItem with
		// mainMenu, and onItemSelected tells them apart by menuType.
		stageMenu = new Menu(0, 240, 1);
		stageMenu.addItem(stageItem);
		infoItem = new MenuItem(39);
		stageMenu.addItem(infoItem);
		stageMenu.addItem(retryItem);
		upgradeItem = new MenuItem(41);
		stageMenu.addItem(upgradeItem);
		stageMenu.addItem(settingsItem);
		stageMenu.addItem(helpItem);
		stageMenu.addItem(columnsItem);
		stageMenu.addItem(saveItem);
		stageMenu.addItem(quitItem);
		stageMenu.leftItem = leftArrow;
		stageMenu.menuType = 5;
		stageMenu.handler = this;
		stageMenu.layout();
		stageMenu.scrollY = 240 - stageMenu.contentHeight >> 1;
		// hiscoreMenu was built before mainMenu existed, so its back target is set only now.
		hiscoreMenu.rightItem.owner = mainMenu;
		// Level-up list, filled by endBattle. Its selection does not wrap.
		levelUpMenu = new Menu(128, 112, 1);
		levelUpMenu.leftItem = new MenuItem(
				(byte) 3, images[3]);
		levelUpMenu.leftItem.owner = levelUpMenu;
		levelUpMenu.menuType = 28;
		levelUpMenu.wraps = false;
		levelUpMenu.handler = this;
		levelUpMenu.layout();
		battleResultsMenu = new Menu(0, 240, 1);
		battleResultsMenu.leftItem = new MenuItem((byte) 3, images[3]);
		battleResultsMenu.rightItem = new MenuItem((byte) 3, images[36]);
		battleResultsMenu.leftItem.owner = battleResultsMenu;
		// The right key of the results screen leads on to the level-up list.
		battleResultsMenu.rightItem.owner = levelUpMenu;
		battleResultsMenu.menuType = 10;
		battleResultsMenu.handler = this;
		battleResultsMenu.layout();
		summaryMenu = new Menu(0, 240, 1);
		summaryMenu.leftItem = new MenuItem((byte) 3, images[3]);
		summaryMenu.rightItem = new MenuItem((byte) 3, images[4]);
		summaryMenu.leftItem.owner = summaryMenu;
		summaryMenu.rightItem.owner = summaryMenu;
		summaryMenu.menuType = 11;
		summaryMenu.handler = this;
		summaryMenu.layout();
		mapMenu = new Menu(0, 240, 1);
		mapMenu.leftItem = new MenuItem((byte) 3, images[3]);
		mapMenu.rightItem = new MenuItem((byte) 3, images[5]);
		mapMenu.leftItem.owner = mapMenu;
		mapMenu.rightItem.owner = mapMenu;
		mapMenu.menuType = 15;
		mapMenu.handler = this;
		mapMenu.wraps = false;
		mapMenu.layout();
		partySetupMenu = new Menu(0, 240, 1);
		partySetupMenu.leftItem = new MenuItem((byte) 3, images[3]);
		partySetupMenu.rightItem = new MenuItem((byte) 3,
				images[37]);
		partySetupMenu.leftItem.owner = partySetupMenu;
		partySetupMenu.rightItem.owner = partySetupMenu;
		partySetupMenu.menuType = 16;
		partySetupMenu.handler = this;
		partySetupMenu.layout();
		partyViewMenu = new Menu(0, 240, 1);
		partyViewMenu.rightItem = new MenuItem(
				(byte) 3, images[5]);
		// The party view has only a right key, which leads back to the stage menu.
		partyViewMenu.rightItem.owner = stageMenu;
		partyViewMenu.menuType = 17;
		partyViewMenu.handler = this;
		partyViewMenu.layout();
		columnMenu = new Menu(0, 240, 1);
		columnMenu.leftItem = new MenuItem((byte) 3, images[3]);
		columnMenu.rightItem = new MenuItem((byte) 3, images[5]);
		for (int i = 0; i < 8; i++) {
			this.columnItems[i] = new MenuItem(i + 77);
			columnMenu.addItem(this.columnItems[i]);
		}
		columnMenu.menuType = 18;
		columnMenu.handler = this;
		columnMenu.layout();
		columnMenu.scrollY = 240 - columnMenu.contentHeight >> 1;
		equipMenu = new Menu(0, 240, 1);
		equipMenu.leftItem = new MenuItem((byte) 3,
				images[35]);
		equipMenu.rightItem = new MenuItem((byte) 3, images[5]);
		equipMenu.menuType = 19;
		equipMenu.anchor = Graphics.TOP | Graphics.LEFT;
		equipMenu.wraps = false;
		equipMenu.handler = this;
		equipMenu.layout();
		dialogMenu = new Menu(0, 240, 1);
		dialogMenu.leftItem = new MenuItem((byte) 3, images[3]);
		dialogMenu.rightItem = new MenuItem((byte) 3, images[4]);
		dialogMenu.leftItem.owner = dialogMenu;
		dialogMenu.rightItem.owner = dialogMenu;
		dialogMenu.menuType = 29;
		dialogMenu.handler = this;
		dialogMenu.layout();
		noticeMenu = new Menu(0, 240, 1);
		noticeMenu.leftItem = new MenuItem((byte) 3, images[3]);
		noticeMenu.menuType = 30;
		noticeMenu.wraps = false;
		noticeMenu.handler = this;
		noticeMenu.layout();
		pauseMenu = new Menu(0, 240, 1);
		// Wrapped to 280 pixels in font 3, like every text panel here.
		String[] lines = TextRenderer.wrap(GameCanvas.strings[86],
				280, 3);
		this.pauseMenu.add((byte) 2, lines);
		this.pauseMenu.menuType = 31;
		this.pauseMenu.handler = this;
		this.pauseMenu.layout();
		this.pauseMenu.scrollY = 240 - this.pauseMenu.contentHeight >> 1;
		// Laid out for a portrait 240 x 320 screen: shifted 120 pixels right and centred in 320
		// pixels of height.
		rotateNoticeMenu = new Menu(0, 240, -1);
		String[] lines2 = TextRenderer.wrap(GameCanvas.strings[87],
				280, 3);
		this.rotateNoticeMenu.add((byte) 2, lines2);
		this.rotateNoticeMenu.menuType = 127;
		this.rotateNoticeMenu.handler = this;
		this.rotateNoticeMenu.layout();
		this.rotateNoticeMenu.offsetX = 120;
		this.rotateNoticeMenu.scrollY = 320 - lines2.length
				* TextRenderer.fontHeight(3) >> 1;
	}

	/**
	 * Looks up the text by index and delegates. The first argument is not used.
	 */
	private Menu createPanel(int unusedWidth, int y, int textIdx, Menu leftTarget,
			Menu rightTarget, byte type) {
		return createPanel(
				320, y, strings[textIdx], leftTarget, rightTarget, type);
	}

	/**
	 * Builds a centred panel with one text, a left key to leftTarget and a right key to
	 * rightTarget. A null target leaves that key out.
	 */
	private Menu createPanel(int unusedWidth, int y, String text, Menu leftTarget,
			Menu rightTarget, byte type) {
		Menu m = new Menu(0, 240, y);
		String[] lines = TextRenderer.wrap(text, 280, 3);
		m.addItem(new MenuItem((byte) 2, lines));
		MenuItem leftItem = new MenuItem((byte) 3, images[3]);
		MenuItem rightItem = new MenuItem((byte) 3,
				images[4]);
		leftItem.owner = leftTarget;
		rightItem.owner = rightTarget;
		if (leftTarget != null) {
			m.leftItem = leftItem;
		}
		if (rightTarget != null) {
			m.rightItem = rightItem;
		}
		m.handler = this;
		m.menuType = type;
		m.layout();
		m.scrollY = 240 - m.contentHeight >> 1;
		return m;
	}

	/**
	 * Builds a full-screen text page. Type 3 shows footerText, 4 headerText, 27 strings[85], and
	 * 33 the ending text summaryTexts[24]; other types show nothing. Types 27 and 33, and any page
	 * built in state 18, get a left key; all others get a right key.
	 */
	private Menu createMenu(byte type) {
		Menu m = new Menu(20, 220, 1);
		String text = "";
		if (type == 3) {
			text = footerText;
		} else if (type == 4) {
			text = headerText;
			if (versionFlag) {
				text = new StringBuffer().append(text).append(versionInfo).toString();
			}
		} else if (type == 27) {
			text = new StringBuffer().append(strings[85]).append("|")
					.toString();
		} else if (type == 33) {
			text = summaryTexts[24];
		}
		m.add((byte) 2, TextRenderer.wrap(text, 280, 3));
		m.wraps = false;
		if (type == 27 || type == 33 || state == 18) {
			m.leftItem = new MenuItem((byte) 3, images[3]);
		} else {
			m.rightItem = new MenuItem((byte) 3, images[5]);
		}
		m.handler = this;
		m.menuType = type;
		m.style = 2;
		m.layout();
		return m;
	}

	/**
	 * Reads one image record: a flag byte, a variant count when bit 1 is set, the length-prefixed
	 * image data, then one length-prefixed block per variant. Bit 7 marks an empty record and
	 * returns null at once. Bit 0 marks a deferred image, which is skipped unless force is set.
	 * target 0 gives the base image, and target n gives the base with variant n applied.
	 */
	public static Image readImage(DataInputStream d, int target, boolean force) {
		byte nVariants = 0;
		try {
			byte flags;
			if (((flags = d.readByte()) & 0x80) != 0) {
				return null;
			}
			if ((flags & 0x2) != 0) {
				nVariants = d.readByte();
			}
			// Skipping still consumes every block, so the stream stops on the next record.
			boolean skip = (flags & 0x1) != 0 && !force;
			byte[] data;
			if (skip) {
				d.skipBytes(d.readUnsignedShort());
				for (int i = 0; i < nVariants; i++) {
					d.skipBytes(d.readUnsignedShort());
				}
				return null;
			}
			data = new byte[d.readUnsignedShort()];
			d.readFully(data);
			// a variant overwrites the palette part of the base image
			for (int i = 0; i < nVariants; i++) {
				// With three variants and target 2, the first and third are skipped and the second
				// is read over the data from offset 41. A variant longer than the rest of the
				// buffer throws, and the method returns null.
				if (i + 1 == target) {
					d.readFully(data, 41, d.readUnsignedShort());
				} else {
					d.skipBytes(d.readUnsignedShort());
				}
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Advances past n records in the same format as readImage, deferred ones included. A read
	 * error is ignored and the loop moves on to the next count.
	 */
	public static void skipImages(DataInputStream d, int n) {
		if (n <= 0) {
			return;
		}
		for (int i = 0; i < n; i++) {
			byte nVariants = 0;
			try {
				byte flags;
				if (((flags = d.readByte()) & 0x80) == 0) {
					if ((flags & 0x2) != 0) {
						nVariants = d.readByte();
					}
					d.skipBytes(d.readUnsignedShort());
					for (int j = 0; j < nVariants; j++) {
						d.skipBytes(d.readUnsignedShort());
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * One pass per frame: key handling, the step for the current state, a synchronous repaint, and
	 * a wait that stretches the frame to 55 ms.
	 */
	private void gameLoop() {
		long frameStart = System.currentTimeMillis();
		while (!this.stopped) {
			// In an active fight, every frame passes the current key, or 0, to battle.input. The
			// right soft key always requests the pause menu. The left soft key, FIRE and 5 do so
			// too, unless battle.input reports overflow.
			if (this.state == 7 && this.battle.active) {
				if ((this.keyCode != -6 && this.gameAction != FIRE && this.keyCode != KEY_NUM5
						|| this.battle.input.hasOverflow()) && this.keyCode != -7) {
					this.battle.input.handleKey(this.keyCode, this.gameAction);
					this.keyCode = 0;
					this.gameAction = 0;
				} else {
					Battle.pauseRequested = true;
					this.keyCode = 0;
					this.gameAction = 0;
				}
			}
			// Consumes the key recorded by keyPressed exactly once; without the flag the menu
			// would repeat it every frame.
			if (this.inputPending && this.currentMenu != null) {
				this.inputPending = false;
				if (this.currentMenu.menuType == 31
						&& (this.gameAction == FIRE || this.keyCode == KEY_NUM5)) {
					if (soundEnabledFlag) {
						SoundPlayer.play(2, -1);
					}
					this.currentMenu = this.savedMenu;
					this.keyCode = 0;
					this.gameAction = 0;
				} else {
					// Handles party setup (16, unless a hint covers it) and party view (17). LEFT
					// and RIGHT move between places 0 to 3 with wrap, or cycle the selected item
					// when the item rows are open and not locked.
					if (this.currentMenu.menuType == 16 && !this.pendingNotice
							|| this.currentMenu.menuType == 17) {
						if (this.gameAction == RIGHT) {
							if (this.slotPanelOpen && !this.panelLocked) {
								this.cycleHeroItem(true);
							} else {
								this.selectedSlot++;
								if (this.selectedSlot == 4) {
									this.selectedSlot = 0;
								}
							}
						} else if (this.gameAction == LEFT) {
							if (this.slotPanelOpen && !this.panelLocked) {
								this.cycleHeroItem(false);
							} else {
								this.selectedSlot--;
								if (this.selectedSlot < 0) {
									this.selectedSlot = 3;
								}
							}
						} else if (this.gameAction == DOWN) {
							// Moves the place to the next living hero outside the party. Place 0
							// wraps within heroes 0 to 9. Other places run to the end of the list
							// and then become empty (-1). If the search comes back to the starting
							// hero, that hero stays.
							if (!this.slotPanelOpen) {
								byte startSlot;
								int slotIdx = startSlot = equippedSlots[this.selectedSlot];
								boolean found = false;
								while (true) {
									slotIdx++;
									if (this.selectedSlot == 0 && slotIdx > 9) {
										slotIdx = 0;
									} else if (slotIdx >= Battle.heroes.length) {
										slotIdx = -1;
										break;
									}
									if (startSlot == slotIdx) {
										break;
									}
									if (slotIdx != equippedSlots[0]
											&& slotIdx != equippedSlots[1]
											&& slotIdx != equippedSlots[2]
											&& slotIdx != equippedSlots[3]
											&& Battle.heroes[slotIdx].health > 0) {
										found = true;
										break;
									}
								}
								// Heroes 10 and above keep the fixed loadouts that resetProgress
								// gives them.
								if (slotIdx >= 10) {
									found = false;
								}
								equippedSlots[this.selectedSlot] = (byte) slotIdx;
								if (found) {
									autoAssignWeapons(Battle.heroes[slotIdx]);
								}
							} else if (++this.selectedField >= 3) {
								this.selectedField = 0;
							}
						} else if (this.gameAction == UP) {
							// Mirror of DOWN. Place 0 wraps from hero 0 to hero 9. Another place
							// stepping below hero 0 becomes empty, and an empty place steps to the
							// last hero.
							if (!this.slotPanelOpen) {
								byte startSlot;
								int slotIdx = startSlot = equippedSlots[this.selectedSlot];
								boolean found = false;
								while (true) {
									if (--slotIdx < 0) {
										if (this.selectedSlot == 0) {
											slotIdx = 9;
										} else {
											if (slotIdx == -1) {
												break;
											}
											slotIdx = Battle.heroes.length - 1;
										}
									}
									if (startSlot == slotIdx) {
										break;
									}
									if (slotIdx != equippedSlots[0]
											&& slotIdx != equippedSlots[1]
											&& slotIdx != equippedSlots[2]
											&& slotIdx != equippedSlots[3]
											&& Battle.heroes[slotIdx].health > 0) {
										found = true;
										break;
									}
								}
								if (slotIdx >= 10) {
									found = false;
								}
								equippedSlots[this.selectedSlot] = (byte) slotIdx;
								if (found) {
									autoAssignWeapons(Battle.heroes[slotIdx]);
								}
							} else if (--this.selectedField < 0) {
								this.selectedField = 2;
							}
						} else if ((this.gameAction == FIRE || this.keyCode == KEY_NUM5)
								&& !this.panelLocked) {
							// FIRE toggles the item rows, but only for a placed hero with aiMode
							// 0. While an open row shows a skill warning, the rows stay open and
							// the warning blinks for eight toggles instead.
							this.gameAction = 0;
							this.keyCode = 0;
							byte slotByte;
							if ((slotByte = equippedSlots[this.selectedSlot]) >= 0
									&& Battle.heroes[slotByte].aiMode == 0) {
								if (this.slotPanelOpen && this.warnAvailable) {
									this.warnTimer = 8;
								} else {
									this.slotPanelOpen = !this.slotPanelOpen;
									this.selectedField = 0;
									this.warnBlink = true;
									this.warnTimer = 0;
								}
							}
						}
					}
					// Outside the map (15) and the dialog (29), and on any menu while the map
					// scrolls or a slide runs, only the equipment browser reacts here.
					if (this.currentMenu.menuType != 15 && this.currentMenu.menuType != 29
							|| this.scrolling || this.panelAnimating) {
						// RIGHT or the left soft key sets iconSlideVel to +32, and LEFT sets it to
						// -32. A slide already in progress ignores both.
						if (this.currentMenu.menuType == 19 && this.iconHasNext) {
							if (this.gameAction != RIGHT && this.keyCode != -6
									|| this.iconSlideVel != 0) {
								if (this.gameAction == LEFT && this.iconSlideVel == 0) {
									this.iconSlideVel = -32;
									this.iconAtEdge = false;
								}
							} else {
								this.iconSlideVel = 32;
								this.iconAtEdge = false;
							}
						}
					} else if (this.currentMenu.menuType != 29
							&& (this.gameAction == LEFT || this.gameAction == RIGHT)
							&& !this.dialogueShown) {
						// Moves to the next or previous stage that is visible and in state 0 or 1,
						// wrapping between 0 and 25.
						boolean right = this.gameAction == RIGHT;
						int next;
						byte origin = (byte) (next = currentStage);
						do {
							if (right) {
								next++;
							} else {
								next--;
							}
							if (next >= 26) {
								next = 0;
							} else if (next < 0) {
								next = 25;
							}
						} while (!columns[next].visible
								|| columns[next].state != 0 && columns[next].state != 1);
						if (currentStage != next) {
							columns[currentStage].setState(1);
							currentStage = (byte) next;
							columns[currentStage].setState(0);
						}
						// Chooses the shorter way round the repeating map. delta is the old offset
						// minus the new one. scrollRight, which makes scrollX grow, is kept unless
						// delta is at least half the map, or negative and at most half. With
						// mapWidth 600 and an old offset of 100, a new offset of 400 gives delta
						// -300 and scrollX shrinks. A new offset of 450 gives -350, and scrollX
						// grows and wraps.
						if (origin != currentStage) {
							this.scrolling = true;
							this.scrollRight = true;
							int delta = columns[origin].offset
									- columns[currentStage].offset;
							int absDist = delta;
							if (delta < 0) {
								absDist = -absDist;
							}
							if (delta >= this.mapWidth >> 1
									|| delta < 0 && absDist <= this.mapWidth >> 1) {
								this.scrollRight = false;
							}
							this.stageSprite.facing = (byte) (currentStage % 3);
							this.stageSprite.setState(0);
						}
					} else if (this.gameAction == DOWN) {
						// DOWN while text is typing shows the whole page at once: 108 /
						// fontHeight(3) lines after lineStart, which is 6 lines with 18-pixel
						// lines, clamped to the last line. The cursor restarts if more text
						// follows.
						if (this.typing) {
							this.typing = false;
							this.dialogueSprite.setState(1);
							this.lineIndex = (short) (this.lineStart + 108 / TextRenderer
									.fontHeight(3));
							if (this.lineIndex >= this.dialogueLines.length) {
								this.lineIndex = (short) (this.dialogueLines.length - 1);
							}
							if (this.lineIndex < this.dialogueLines.length - 1) {
								this.cursorBlink = 0;
								this.cursorOn = true;
							}
						} else if (this.dialogueLines != null
								&& this.lineIndex < this.dialogueLines.length - 1) {
							this.typing = true;
							this.dialogueSprite.setState(0);
							this.lineIndex++;
							this.lineStart = this.lineIndex;
							this.charIndex = 0;
						}
					} else if (this.gameAction == UP) {
						if (this.typing) {
							this.typing = false;
							this.dialogueSprite.setState(1);
							this.lineIndex = (short) (this.lineStart + 108 / TextRenderer
									.fontHeight(3));
							if (this.lineIndex >= this.dialogueLines.length) {
								this.lineIndex = (short) (this.dialogueLines.length - 1);
							}
							if (this.lineIndex < this.dialogueLines.length - 1) {
								this.cursorBlink = 0;
								this.cursorOn = true;
							}
						} else if (this.lineStart > 0) {
							this.typing = true;
							this.dialogueSprite.setState(0);
							this.lineStart -= 108 / TextRenderer.fontHeight(3) + 1;
							if (this.lineStart < 0) {
								this.lineStart = 0;
							}
							this.lineIndex = this.lineStart;
							this.charIndex = 0;
						}
					}
				}
				// After the handling above, the menu itself gets the key, except while a slide
				// runs or data loads.
				if (!this.panelAnimating && !loading) {
					this.currentMenu.handleKey(this.keyCode, this.gameAction);
				}
				// The slot list recomputes the selected slot's play time every frame. For example,
				// 3725000 ms is 3725 s: 1 hour, 125 s left, so 2 minutes and 5 seconds, shown as
				// 01:02:05. The right key shows for saved slots, and for empty slots unless
				// slotMode is 3.
				if (this.currentMenu != null
						&& this.currentMenu.menuType == 13) {
					int slot = this.currentMenu.selected;
					if (slotSaved[slot]) {
						int total;
						int hours = (total = (int) (playTimes[slot] / 1000L)) / 3600;
						int rest;
						int minutes = (rest = total - hours * 3600) / 60;
						int seconds = rest - minutes * 60;
						this.timeHours = "";
						if (hours < 10) {
							this.timeHours = new StringBuffer().append(this.timeHours).append("0")
									.append(hours).toString();
						} else {
							this.timeHours = new StringBuffer().append("")
									.append(hours).toString();
						}
						this.timeMinutes = "";
						if (minutes < 10) {
							this.timeMinutes = new StringBuffer().append(this.timeMinutes)
									.append("0").append(minutes).toString();
						} else {
							this.timeMinutes = new StringBuffer().append("")
									.append(minutes).toString();
						}
						this.timeSeconds = "";
						if (seconds < 10) {
							this.timeSeconds = new StringBuffer().append(this.timeSeconds)
									.append("0").append(seconds).toString();
						} else {
							this.timeSeconds = new StringBuffer().append("")
									.append(seconds).toString();
						}
						this.currentMenu.rightItem.setVisible(true);
					} else if (this.slotMode != 3) {
						this.currentMenu.rightItem.setVisible(true);
					}
				}
			}
			switch (state) {
			case 6:
				// Text pages get gameAction every frame with no key code, so holding a direction
				// keeps scrolling until keyReleased clears it.
				if (this.currentMenu.menuType == 3
						|| this.currentMenu.menuType == 4
						|| this.currentMenu.menuType == 33
						|| this.currentMenu.menuType == 27) {
					this.currentMenu.handleKey(0, this.gameAction);
				}
				// Keys 1 and 3 pan the map 2 pixels per frame while held. The wrap keeps scrollX -
				// 160 between -mapWidth and just below 0.
				if (this.currentMenu.menuType == 15 && !this.scrolling && !this.panelAnimating) {
					if (keyCode == KEY_NUM1) {
						this.scrollX += 2;
					}
					if (keyCode == KEY_NUM3) {
						this.scrollX -= 2;
					}
					if (this.scrollX - 160 < -this.mapWidth) {
						this.scrollX += this.mapWidth - 1;
					}
					if (this.scrollX - 160 >= 0) {
						this.scrollX -= this.mapWidth - 1;
					}
				}
				// Ending scroller. The text rises 2 pixels every frame while it overflows. Once it
				// stops, the left key appears.
				if (this.currentMenu.menuType == 33) {
					if (this.currentMenu.hasOverflow()) {
						if (++this.tickTimer >= 1) {
							this.currentMenu.scrollY -= 2;
							this.tickTimer = 0;
						}
					} else if (this.currentMenu.leftItem != null
							&& !this.currentMenu.leftItem.isVisible()) {
						this.currentMenu.leftItem.setVisible(true);
						this.currentMenu.yOffset = 24;
					}
					// Once the top of the text reaches 216, the overlay is held at fadeStep.
					// fadeStep falls from 7 to 3, which darkens the picture from alpha 32 to alpha
					// 160.
					if (this.currentMenu.menuType == 33 && this.currentMenu.scrollY <= 216) {
						fadeBusy = true;
						fadeLevel = this.fadeStep;
						if (this.fadeStep >= 4) {
							this.fadeStep--;
						}
					}
				}
				break;
			case 7:
				this.battle.tick();
				break;
			case 8:
				startBattle();
				break;
			// Map entry: loadMap builds the map behind the loading bar. Without an opening text,
			// the map panel opens from onSlideEnd; with one, a larger panel opens for it. Tune 4
			// is stopped if it is playing, and the menu tune starts if nothing plays.
			case 10:
				this.state = 6;
				loadMap(true);
				loading = false;
				this.runFade(false);
				this.currentMenu = this.mapMenu;
				if (!this.scrollActive) {
					pendingMenu = this.mapMenu;
					onSlideEnd(false);
				} else {
					startSlide(10, 20, 300, 190);
				}
				if (soundEnabledFlag && SoundPlayer.currentId == 4) {
					SoundPlayer.stop();
				}
				runFade(true);
				if (soundEnabledFlag && SoundPlayer.currentId == -1) {
					SoundPlayer.play(2, -1);
				}
				break;
			// Fight preparation: loads heroes and item icons, fills the party, frees the map, and
			// opens party setup.
			case 11:
				this.state = 6;
				this.prepareFight();
				loading = false;
				this.runFade(false);
				loadMap(false);
				this.currentMenu = this.partySetupMenu;
				runFade(true);
				break;
			// Icons load only when the column browser comes next; otherwise they are freed. The
			// closing slide then switches to pendingMenu.
			case 12:
				if (this.pendingMenu.equals(this.columnMenu)) {
					this.loadItemImages(true);
					this.updateColumnEnabled();
				} else {
					this.loadItemImages(false);
				}
				loading = false;
				this.startClosingSlide();
				this.state = 6;
				break;
			// Back from the map to the main menu: play time is added and saved, and the map is
			// freed.
			case 13:
				this.state = 6;
				this.runFade(false);
				updatePlayTime(true);
				loadMap(false);
				this.currentMenu = this.mainMenu;
				startSlide(60, this.currentMenu.scrollY - 10, 200,
						this.currentMenu.contentHeight + 14);
				this.runFade(true);
				break;
			// Starts a new run for the active slot, then shows the type 27 page.
			case 14:
				this.runFade(false);
				startDialogue(currentSlot, true, false);
				this.currentMenu = this.createMenu((byte) 27);
				this.state = 6;
				startSlide(
						10, 10, 300, 230 - GameCanvas.images[42].getHeight()
								- 8);
				this.runFade(true);
				break;
			case 15:
				runFade(false);
				stopped = true;
				break;
			// From dayCount 2 on, the first battle of a sequence asks that day's question using
			// text (dayCount - 2) * 3, which is 6 at dayCount 4. Otherwise the map loads.
			case 16:
				if (stepIndex == 0 && dayCount >= 2) {
					choiceLocked = false;
					showChoiceText(true, (dayCount - 2) * 3);
					currentMenu = dialogMenu;
					state = 6;
					break;
				}
				state = 10;
				break;
			// Loads the ending picture into images[47] with force and starts its text below the
			// screen. The left key stays hidden until the text has scrolled.
			case 17:
				runFade(false);
				try {
					DataInputStream d;
					skipImages(
							d = new DataInputStream(getClass()
									.getResourceAsStream("/i")), 47
									+ GameCanvas.imageSet);
					GameCanvas.images[47] = readImage(d, 0, true);
					d.close();
				} catch (Exception e) {
				}
				this.currentMenu = this.createMenu((byte) 33);
				this.currentMenu.scrollY = 240;
				this.currentMenu.leftItem.setVisible(false);
				this.currentMenu.layout();
				this.state = 6;
				this.fadeStep = 7;
				if (soundEnabledFlag) {
					SoundPlayer.play(2, -1);
				}
				runFade(true);
				break;
			// Frees the ending picture and shows the score page.
			case 18:
				runFade(false);
				GameCanvas.images[47] = null;
				this.currentMenu = this.createResultMenu();
				this.startSlide(10, this.currentMenu.scrollY - 10, 300,
						TextRenderer.fontHeight(1) * 3 + 14);
				this.state = 6;
				runFade(true);
				break;
			// Loads record 2 into images[0] as the backdrop that paint draws behind the link panel
			// (type 126).
			case 19: {
				runFade(false);
				try {
					DataInputStream d;
					skipImages(
							d = new DataInputStream(getClass()
									.getResourceAsStream(
											"/i")), 2);
					images[0] = readImage(d, 0, false);
					d.close();
				} catch (Exception e) {
				}
				this.state = 6;
				this.currentMenu = this.createPanel(0, -1, 119, this.mainMenu,
						this.mainMenu, (byte) 22);
				this.currentMenu.leftItem = new MenuItem((byte) 1, strings[117]);
				this.currentMenu.rightItem = new MenuItem((byte) 1, strings[6]);
				this.currentMenu.menuType = 126;
				this.currentMenu.layout();
				runFade(true);
				break;
			}
			// Leaves the link panel. Copying the current rectangle into the slide target leaves
			// nothing for paint to animate.
			case 20:
				this.state = 6;
				runFade(false);
				images[0] = null;
				this.currentMenu = this.mainMenu;
				this.panelStartX = this.panelX;
				this.panelStartY = this.panelY;
				this.panelStartW = this.panelW;
				this.panelStartH = this.panelH;
				runFade(true);
				break;
			// Same picture and panel as state 19, but as type 50, reached from the quit
			// confirmation.
			case 22: {
				runFade(false);
				try {
					DataInputStream d;
					skipImages(
							d = new DataInputStream(getClass()
									.getResourceAsStream(
											"/i")), 2);
					images[0] = readImage(d, 0, false);
					d.close();
				} catch (Exception e) {
				}
				this.state = 6;
				this.currentMenu = this.createPanel(0, -1, 119, this.mainMenu,
						this.mainMenu, (byte) 22);
				this.currentMenu.leftItem = new MenuItem((byte) 1, strings[117]);
				this.currentMenu.rightItem = new MenuItem((byte) 1, strings[6]);
				this.currentMenu.menuType = 50;
				this.currentMenu.layout();
				runFade(true);
				break;
			}
			// Quit confirmation (type 22), with the keys strings[10] and strings[91].
			case 23: {
				runFade(false);
				this.state = 6;
				this.currentMenu = this.createPanel(0, -1, 118, this.mainMenu,
						this.mainMenu, (byte) 22);
				this.currentMenu.leftItem = new MenuItem((byte) 1, strings[10]);
				this.currentMenu.rightItem = new MenuItem((byte) 1, strings[91]);
				this.currentMenu.menuType = 22;
				this.currentMenu.layout();
				runFade(true);
				break;
			}
			// Quit was declined: back to the stage menu during a fight, otherwise to the main
			// menu, without a slide.
			case 24:
				this.state = 6;
				runFade(false);
				if (this.battle == null) {
					this.currentMenu = this.mainMenu;
				} else {
					this.currentMenu = this.stageMenu;
				}
				this.panelStartX = this.panelX;
				this.panelStartY = this.panelY;
				this.panelStartW = this.panelW;
				this.panelStartH = this.panelH;
				runFade(true);
				break;
			default:
				break;
			}
			// serviceRepaints makes paint finish before the frame timer is read.
			repaint();
			serviceRepaints();
			int wait;
			// A frame that took 20 ms waits 35 ms more. A frame that took over 55 ms starts the
			// next frame at once.
			if ((wait = (int) (55L - (System.currentTimeMillis() - frameStart))) > 0) {
				delay(wait);
			}
			frameStart = System.currentTimeMillis();
		}
	}

	protected final void showNotify() {
	}

	/**
	 * Runs when the canvas is hidden after startup. Sound stops. In a fight, the stage menu
	 * replaces play, state returns to 6, and play time is added without saving. Any menu other
	 * than type 0, the rotate notice or the pause menu is kept in savedMenu behind the pause menu.
	 */
	protected final void hideNotify() {
		if (this.state > 5) {
			if (soundEnabledFlag) {
				SoundPlayer.stop();
			}
			if (this.battle != null) {
				if (this.currentMenu == null) {
					this.currentMenu = this.stageMenu;
				}
				this.stageMenu.layout();
				this.state = 6;
				updatePlayTime(false);
				if (battleRunning) {
					battleRunning = false;
				}
			}
			if (this.currentMenu.menuType != 0
					&& !this.currentMenu.equals(this.rotateNoticeMenu)
					&& !this.currentMenu.equals(this.pauseMenu)) {
				this.savedMenu = this.currentMenu;
				this.currentMenu = this.pauseMenu;
			}
		}
	}

	/**
	 * Landscape 320 x 240 restores the stored menu and then hides it again through hideNotify.
	 * Portrait 240 x 320 switches to the rotate notice (type 127), after hideNotify has stored the
	 * old menu.
	 */
	protected final void sizeChanged(int width, int height) {
		if (width == 320 && height == 240) {
			this.currentMenu = this.savedMenu;
			this.hideNotify();
		} else if (width == 240 && height == 320) {
			// A type 0 menu is only remembered, not replaced.
			if (this.currentMenu != null && this.currentMenu.menuType == 0) {
				this.savedMenu = this.currentMenu;
				return;
			}
			if (this.currentMenu == null
					|| !this.currentMenu.equals(this.rotateNoticeMenu)) {
				this.hideNotify();
				this.currentMenu = this.rotateNoticeMenu;
				return;
			}
		}
	}

	/**
	 * Draws one frame for the current state, then the overlays in this order: a held fade, the
	 * ending text, the loading bar, the banner when ready, a running fade, and the banner while
	 * waiting. The slide steps also advance here, once per painted frame.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		TextRenderer.graphics = g;
		switch (state) {
		case -1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			break;
		// Sound prompt: only a 44 x 44 window of images[0] shows, its pixels from 174, 120 to 218,
		// 164.
		case 0:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[2], 160, 4, 17);
			graphics.drawImage(images[1], 160, 236, 33);
			graphics.setClip(138, 98, 44, 44);
			graphics.drawImage(images[0], -36, -22, 20);
			graphics.setClip(0, 0, 320, 240);
			break;
		// Logo: three 52-pixel reels at x 81, 133 and 185, each showing a 51 x 60 window. Frames 1
		// to 3 shift the picture 60 pixels per step (y 88, 28, -32). Frames 0 and 4 show still
		// pictures taken from other parts of images[0].
		case 1: {
			Graphics gfx = graphics;
			gfx.setColor(1842204);
			gfx.fillRect(0, 0, 320, 240);
			gfx.setClip(72, 0, 9, 240);
			gfx.drawImage(images[0], 72, 16, 20);
			for (int i = 0; i < 3; i++) {
				gfx.setClip(81 + i * 52, 0, 52, 240);
				gfx.drawImage(images[0], 81 + i * 52 - 20, 16, 20);
				gfx.setClip(81 + i * 52, 88, 51, 60);
				switch (this.animFrames[i]) {
				case 0:
					if (i == 0) {
						gfx.drawImage(images[0], 81 + i * 52 - 174, 88, 20);
					}
					if (i == 1) {
						gfx.drawImage(images[0], 81 + i * 52 - 123, 28, 20);
					}
					if (i == 2) {
						gfx.drawImage(images[0], 81 + i * 52 - 123, -32, 20);
					}
					break;
				case 1:
					gfx.drawImage(images[0], 81 + i * 52 - 72, 88, 20);
					break;
				case 2:
					gfx.drawImage(images[0], 81 + i * 52 - 72, 28, 20);
					break;
				case 3:
					gfx.drawImage(images[0], 81 + i * 52 - 72, -32, 20);
					break;
				case 4:
					if (i == 0) {
						gfx.drawImage(images[0], 81 + i * 52 - 174, 28, 20);
					}
					if (i == 1) {
						gfx.drawImage(images[0], 81 + i * 52 - 174, 88, 20);
					}
					if (i == 2) {
						gfx.drawImage(images[0], 81 + i * 52 - 123, 88, 20);
					}
					break;
				default:
					break;
				}
			}
			gfx.setClip(236, 0, 11, 240);
			gfx.drawImage(images[0], 227, 16, 20);
			gfx.setClip(0, 0, 320, 240);
			break;
		}
		case 2:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 4:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 6: {
			// break content skips the shared item panel that follows the switch. A plain break
			// leaves only the switch, which is how types 19 and 30 reach that panel.
			content: {
				if (this.currentMenu.menuType == 127) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				} else if (this.currentMenu.menuType == 22) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				} else {
					// Backdrop images[9] is drawn behind all menus except types 0, 15 and 33. A
					// headerIndex below 0 drops the header picture.
					if (this.currentMenu.menuType != 0
							&& this.currentMenu.menuType != 15
							&& this.currentMenu.menuType != 33) {
						graphics.drawImage(images[9], 160, 120, 3);
						if (this.currentMenu.headerIndex >= 0) {
							graphics.drawImage(images[1], 160, 2, 17);
						}
					}
					// Opening slide, one step per painted frame. The width grows 32 pixels (16 on
					// each side) until it passes the target and snaps, then the height grows the
					// same way and ends in onSlideEnd(true). From startSlide(60, y, 200, h), x
					// runs 144, 128 ... 64, then 48 snaps to 60 on the seventh frame. The soft-key
					// bar then rises 4 pixels a frame.
					if (this.panelOpening) {
						if (this.panelX != this.panelStartX) {
							this.panelX -= 16;
							this.panelW += 32;
							if (this.panelX <= this.panelStartX) {
								this.panelX = this.panelStartX;
								this.panelW = this.panelStartW;
							}
						} else if (this.panelY != this.panelStartY) {
							this.panelY -= 16;
							this.panelH += 32;
							if (this.panelY <= this.panelStartY) {
								this.panelY = this.panelStartY;
								this.panelH = this.panelStartH;
								this.onSlideEnd(true);
								this.panelAnimating = false;
							}
						} else if (this.currentMenu.yOffset > 0) {
							this.currentMenu.yOffset -= 4;
							if (this.currentMenu.yOffset < 0) {
								this.currentMenu.yOffset = 0;
							}
						}
					} else {
						// Closing runs in reverse: soft-key bar down, then height, then width,
						// shrinking to the centre that startClosingSlide stored. At the end,
						// onSlideEnd swaps in pendingMenu; sizes of -1 leave nothing drawn.
						if (this.currentMenu.yOffset < 24) {
							this.currentMenu.yOffset += 4;
							if (this.currentMenu.yOffset > 24) {
								this.currentMenu.yOffset = 24;
							}
						}
						if (this.panelY < this.panelStartY) {
							this.panelY += 16;
							this.panelH -= 32;
							if (this.panelY >= this.panelStartY) {
								this.panelY = this.panelStartY;
								this.panelH = -1;
							}
						} else if (this.panelX < this.panelStartX) {
							this.panelX += 16;
							this.panelW -= 32;
							if (this.panelX >= this.panelStartX) {
								this.panelX = this.panelStartX;
								this.panelW = -1;
								this.panelAnimating = false;
								this.onSlideEnd(false);
							}
						}
					}
					switch (this.currentMenu.menuType) {
					// Battle results: the kill, time and hit scores as endBattle left them, the
					// slot money, and the two reward items. Icons exist only for items below 45,
					// at images[49 + item].
					case 10: {
						this.drawPanel(5, 5, 310, 120, true, false);
						TextRenderer.drawText(1, strings[56],
										160, 10, 17);
						int y1 = 10 + (TextRenderer.fontHeight(1) + 10);
						TextRenderer.drawText(0, strings[57], 20,
								y1, 20);
						TextRenderer.drawText(
								1, new StringBuffer().append("").append(Battle.killScore)
										.toString(), 300, y1, 24);
						int y2 = y1 + TextRenderer.fontHeight(1);
						TextRenderer.drawText(0, strings[58], 20,
								y2, 20);
						TextRenderer.drawText(
								1, new StringBuffer().append("").append(Battle.timeScore)
										.toString(), 300, y2, 24);
						int y3 = y2 + TextRenderer.fontHeight(1);
						TextRenderer.drawText(0, strings[59], 20,
								y3, 20);
						TextRenderer.drawText(
								1, new StringBuffer().append("").append(Battle.hitScore).toString(),
								300, y3, 24);
						int y4 = y3 + TextRenderer.fontHeight(1);
						TextRenderer.drawText(0, strings[60], 20,
								y4, 20);
						TextRenderer.drawText(
								1, new StringBuffer().append("").append(slotMoney[currentSlot]).toString(),
								300, y4, 24);
						// The lower panel starts at y 132 and is 103 pixels minus the height of
						// images[42] tall.
						this.drawPanel(5, 132, 310, 240 - (120 + GameCanvas.images[42].getHeight() + 17), false,
								false);
						TextRenderer.drawText(0, strings[61], 77,
								140, 17);
						int y5 = 140 + TextRenderer.fontHeight(0);
						if (pickedItemA >= 0) {
							TextRenderer.drawText(4, itemNames[pickedItemA],
									77, y5, 17);
							if (pickedItemA < 45) {
								int iconY = y5 + (TextRenderer.fontHeight(0) + 5);
								graphics.drawImage(
										images[49 + pickedItemA], 77, iconY, 17);
							}
						} else {
							TextRenderer.drawText(4, strings[63], 77,
									y5, 17);
						}
						TextRenderer.drawText(0, strings[62], 232,
								140, 17);
						int y6 = 140 + TextRenderer.fontHeight(0);
						if (pickedItemB >= 0) {
							TextRenderer.drawText(4, itemNames[pickedItemB],
									232, y6, 17);
							if (pickedItemB < 45) {
								int y7 = y6 + (TextRenderer.fontHeight(0) + 5);
								graphics.drawImage(
										images[49 + pickedItemB], 232, y7, 17);
							}
							break content;
						}
						TextRenderer.drawText(4, strings[63], 232,
								y6, 17);
						break content;
					}
					// Slot details: labels are right-aligned and values left-aligned at x 178. An
					// empty slot shows strings[28].
					case 13: {
						int slot = this.currentMenu.selected;
						int lineH = TextRenderer.fontHeight(0);
						this.drawMenuPanel();
						this.drawPanel(10, 120, 300, 88, true, false);
						TextRenderer.drawText(1, strings[34],
								160, 20, 17);
						if (slotSaved[slot]) {
							TextRenderer.drawText(
									0, new StringBuffer().append(strings[29]).append(": ").toString(), 178,
									125, 24);
							TextRenderer.drawText(
									0, new StringBuffer().append(" ").append(slotNames[slot]).toString(),
									178, 125, 20);
							int y1 = lineH + 125;
							TextRenderer.drawText(0,
									new StringBuffer().append(strings[30]).append(": ").toString(),
									178, y1, 24);
							TextRenderer.drawText(0,
									new StringBuffer()
											.append(" ").append(this.timeHours)
											.append(":")
											.append(this.timeMinutes)
											.append(":")
											.append(this.timeSeconds)
											.toString(), 178, y1, 20);
							int y2 = y1 + lineH;
							TextRenderer.drawText(0,
									new StringBuffer().append(strings[31]).append(": ").toString(),
									178, y2, 24);
							TextRenderer.drawText(0,
									new StringBuffer().append(" ").append(slotProgress[slot])
											.append("%").toString(), 178, y2, 20);
							int y3 = y2 + lineH;
							TextRenderer.drawText(0,
									new StringBuffer().append(strings[32]).append(": ").toString(),
									178, y3, 24);
							TextRenderer.drawText(0,
									new StringBuffer().append(" ").append(slotMoney[slot]).toString(),
									178, y3, 20);
							int y4 = y3 + lineH;
							TextRenderer.drawText(0,
									new StringBuffer().append(strings[37]).append(": ").toString(),
									178, y4, 24);
							TextRenderer.drawText(0, new StringBuffer()
											.append(" ").append(slotRank[slot])
											.append("%").toString(), 178, y4, 20);
							break content;
						}
						TextRenderer.drawText(0, strings[28],
								160, 125 + (lineH << 1), 17);
						break content;
					}
					case 14:
						TextRenderer.drawText(0, strings[29], 160, 90, 17);
						TextRenderer.drawText(1, new StringBuffer().append(this.newName)
								.append("_").toString(), 160, 120, 17);
						break content;
					case 15:
						this.drawMap();
						break content;
					case 16:
					case 17:
						this.drawPartyScreen();
						if (this.pendingNotice) {
							TextRenderer.setFont(3, 4);
						}
						break content;
					// Item page slide. At +320 or -320 the page jumps to the other side, the index
					// steps and the text is rebuilt, then the page slides in until it reaches 0.
					// At 32 pixels per frame, that takes 10 frames out and 10 frames in.
					case 19:
						if (this.iconSlideVel != 0) {
							this.iconSlideX += this.iconSlideVel;
							if (this.iconSlideVel > 0) {
								if (this.iconSlideX >= 320) {
									this.iconSlideX = -320;
									this.iconAtEdge = true;
									this.stepIconIndex(true);
									showItemText(
											iconLists[this.iconColumn][this.iconIndex],
											this.equipMenu);
									break;
								}
								if (this.iconSlideX >= 0 && this.iconAtEdge) {
									this.iconSlideVel = 0;
									this.iconSlideX = 0;
								}
								break;
							}
							if (this.iconSlideX <= -320) {
								this.iconSlideX = 320;
								this.iconAtEdge = true;
								this.stepIconIndex(false);
								showItemText(
										iconLists[this.iconColumn][this.iconIndex],
										this.equipMenu);
								break;
							}
							if (this.iconSlideX <= 0 && this.iconAtEdge) {
								this.iconSlideVel = 0;
								this.iconSlideX = 0;
							}
						}
						break;
					case 28:
						this.drawLevelUp();
						break content;
					case 29:
						this.drawDialogueMenu(false);
						break content;
					case 30:
						break;
					case 31:
					case 35:
						this.drawPanel(20, this.currentMenu.scrollY - 10, 280,
								this.currentMenu.contentHeight + 14, false, false);
						TextRenderer.setFont(3, 4);
						break content;
					case 33:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 240);
						graphics.drawImage(images[47], 160, 120, 3);
						break content;
					case 50:
					case 126:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 240);
						graphics.drawImage(images[0], 160, 120, 3);
						break content;
					default:
						this.drawMenuPanel();
						break content;
					}
					// item detail panel shared by the equipment browser and the notice screen
					this.drawPanel(this.panelX + this.iconSlideX, this.panelY, this.panelW,
							this.panelH, !this.panelAnimating, false);
					this.equipMenu.offsetX = this.iconSlideX + 20;
					byte item = iconLists[this.iconColumn][this.iconIndex];
					// The notice screen shows reward items through previewItem rather than through
					// the browser list.
					if (previewItem >= 0) {
						item = previewItem;
					}
					int textX = 20 + this.iconSlideX;
					if (!this.panelAnimating) {
						TextRenderer.drawText(1, itemNames[item], 160 + this.iconSlideX, 16, 17);
						int y1 = 16 + (TextRenderer.lineHeight(1) + 4);
						// Items below 45 have stats and an icon. Items 0 to 27 show six lines, 30
						// to 35 show one line under strings[50], and the rest show defense.
						if (item < 45) {
							ItemStats stats = Battle.itemStats[item];
							Image frame = images[28];
							graphics.drawImage(frame, 300 + this.iconSlideX, y1, 24);
							graphics.drawImage(images[item + 49], 300 - (frame.getWidth() >> 1)
									+ this.iconSlideX, y1 + (frame.getHeight() >> 1) + 5, 3);
							TextRenderer.setFont(3, 4);
							TextRenderer.drawString(new StringBuffer().append(strings[42]).append(": ~")
									.append(stats.requiredPower & 0xff).toString(), textX, y1, 20);
							int y2 = y1 + TextRenderer.fontHeight(3);
							TextRenderer.setFont(3, 4);
							TextRenderer.drawString(new StringBuffer().append(strings[49]).append(": ~")
									.append(stats.requiredSkill & 0xff).toString(), textX, y2, 20);
							int y3 = y2 + TextRenderer.fontHeight(3);
							if (item >= 0 && item < 28) {
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[45]).append(": ~")
										.append(stats.attack & 0xff).toString(), textX, y3, 20);
								int y4 = y3 + TextRenderer.fontHeight(3);
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[47]).append(": ~")
										.append(stats.accuracy & 0xff).toString(), textX, y4, 20);
								int y5 = y4 + TextRenderer.fontHeight(3);
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[46]).append(": ~")
										.append(stats.defense & 0xff).toString(), textX, y5, 20);
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[48]).append(": ~")
										.append(strings[65 + stats.element]).toString(),
										300 - (frame.getWidth() >> 1) + this.iconSlideX, y5, 17);
							} else if (item >= 30 && item < 36) {
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[50]).append(": ~")
										.append(stats.attack & 0xff).toString(), textX, y3, 20);
								TextRenderer.fontHeight(3);
							} else {
								TextRenderer.setFont(3, 4);
								TextRenderer.drawString(new StringBuffer().append(strings[46]).append(": ~")
										.append(stats.defense & 0xff).toString(), textX, y3, 20);
								TextRenderer.fontHeight(3);
							}
						}
						// blinkCounter is shared with drawPartyScreen and drawMap. Every sixth
						// frame, scrollPhase steps 0, 1, 2, 1, 0 for the arrow wobble.
						if (++blinkCounter > 5) {
							blinkCounter = 0;
							this.scrollPhase += this.blinkDir;
							if (this.scrollPhase == 2 || this.scrollPhase == 0) {
								this.blinkDir = (byte) -this.blinkDir;
							}
						}
						// The side arrows show only when the page is still and another owned item
						// exists.
						if (this.iconSlideVel == 0 && this.iconHasNext) {
							Image arrows = images[25];
							graphics.drawRegion(arrows, 0, 0, 8, 14, 0, 3 - this.scrollPhase, 113, 20);
							graphics.drawRegion(arrows, 8, 0, 8, 14, 0, 317 + this.scrollPhase - 8, 113, 20);
						}
					}
					TextRenderer.setFont(3, 4);
				}
			}
			// Menus draw over the screen unless a slide runs. Type 33 is drawn later, above the
			// fade.
			if (!this.panelAnimating) {
				if (this.currentMenu.menuType != 33) {
					this.currentMenu.paint(graphics);
				}
				break;
			}
			// While a slide runs, only the soft keys draw, on bar images 42 and 43 lowered by
			// yOffset.
			Menu menu = this.currentMenu;
			Graphics gfx = graphics;
			if (menu.leftItem != null && menu.leftItem.isVisible()) {
				gfx.drawImage(
						GameCanvas.images[42], 0,
						menu.top + menu.height + menu.yOffset, 36);
				menu.leftItem.draw(gfx, 7, menu.top + menu.height - 1
								+ menu.yOffset, 36);
			}
			if (menu.rightItem != null && menu.rightItem.isVisible()) {
				gfx.drawImage(
						GameCanvas.images[43], menu.width,
						menu.top + menu.height + menu.yOffset, 40);
				menu.rightItem.draw(gfx, 0 + menu.width
						- 7, menu.top + menu.height - 1 + menu.yOffset, 40);
			}
			break;
		}
		case 7:
			// Black while the banner plays after its fade-out.
			if (battleRunning && battleFadeFlag) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				break;
			}
			this.battle.draw();
			break;
		default:
			break;
		}
		// A held overlay is drawn before the bar and the banner so they stay readable. A running
		// fade is drawn after them instead.
		if (fadeBusy) {
			drawFade(graphics);
		}
		// The ending text draws above its overlay, so only the picture darkens. After a fade-out
		// fadeLevel is -1, and the text stops drawing.
		if (this.currentMenu != null && this.currentMenu.menuType == 33
				&& fadeLevel != -1) {
			this.currentMenu.paint(graphics);
		}
		// On the loading screen and behind the banner, the bar sits alone at y 224. Elsewhere it
		// sits in a panel under the loading caption.
		if (loading) {
			short barMax = barMaxWidth;
			int barY;
			if (this.state != 4 && !battleRunning) {
				drawPanel(10, 95, 300, 50, false, false);
				TextRenderer.drawText(1, strings[20],
						160, 105, 17);
				barY = 125;
			} else {
				barY = 224;
			}
			graphics.setColor(16384);
			graphics.fillRect(20, barY, barMax, 10);
			graphics.setColor(40960);
			graphics.fillRect(20, barY, barWidth, 10);
			graphics.setColor(this.borderColor);
			graphics.drawRect(20, barY, barMax, 10);
			graphics.setColor(this.frameColor);
			graphics.drawRoundRect(19, barY - 1, barMax + 2, 12, 2, 2);
			graphics.setColor(this.borderColor);
			graphics.drawLine(21, barY - 2, barMax + 20 - 1, barY - 2);
			graphics.drawLine(21, barY + 10 + 2, barMax + 20 - 1, barY + 10
					+ 2);
			graphics.drawLine(18, barY + 1, 18, barY + 10 - 1);
			graphics.drawLine(barMax + 20 + 2, barY + 1, barMax + 20 + 2, barY
					+ 10 - 1);
		}
		if (battleRunning && battleReady) {
			this.battle.overlay.draw(160, 120);
			this.battle.overlay.tick();
			TextRenderer.drawText(1, new StringBuffer().append(strings[51]).append(" ").toString(),
					160, this.bannerTextY, 17);
		}
		if (!fadeBusy) {
			drawFade(graphics);
		}
		if (battleRunning && !battleReady && this.currentMenu == null) {
			this.battle.overlay.draw(160, 120);
			this.battle.overlay.tick();
			TextRenderer.drawText(1, new StringBuffer().append(strings[51]).append(" ").toString(),
					160, this.bannerTextY, 17);
		}
	}

	/**
	 * Covers the screen with mask tiles, 20 by 15 tiles of 16 x 16 pixels, or with black at level
	 * 0. After each draw, a fade-in steps fadeLevel up and a fade-out steps it down, until 8 or -1
	 * ends the fade. A held overlay does not step.
	 */
	private static void drawFade(Graphics graphics) {
		if (fadeIn || fadeOut || fadeBusy) {
			if (fadeLevel == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
			} else {
				for (int y = 224; y > -16; y -= 16) {
					for (int x = 304; x > -16; x -= 16) {
						graphics.drawRGB(fadeMasks[fadeLevel - 1], 0,
								16, x, y, 16, 16, true);
					}
				}
			}
			if (!fadeBusy && ((fadeLevel += fadeIn ? 1 : -1) >= 8 || fadeLevel < 0)) {
				fadeIn = false;
				fadeOut = false;
			}
		}
	}

	/**
	 * Repaints synchronously; the blocking loops that run outside gameLoop use it.
	 */
	private static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Ignores keys while loading or during a fade, except that the ending scroller still takes
	 * them under its held overlay. Otherwise it records the key for gameLoop, or, in a fight with
	 * no menu shown, hands the key to the battle.
	 */
	public final void keyPressed(int key) {
		if (!loading && !fadeIn && !fadeOut
				&& (!fadeBusy || this.currentMenu.menuType == 33)) {
			// Cheat entry: # arms it, following keys are appended as characters, and * compares.
			// Two codes toggle flags anywhere. The other codes go to the battle during a fight, or
			// on the help page (type 3) they unlock the map, unlock all items, or make all items
			// owned and save. The same keys still act as normal input below.
			if (key == KEY_STAR && this.cheatPending) {
				String code;
				if ((code = this.cheatBuffer.toString()).equals("28453")) {
					versionFlag = !versionFlag;
				} else if (code.equals("4636633")) {
					debugFlag = !debugFlag;
				}
				if (this.battle != null) {
					this.battle.handleCheat(code);
				} else if (this.currentMenu.menuType == 3) {
					if (code.equals("865625")) {
						cheatUnlockAll = true;
					} else if (code.equals("48367")) {
						for (int i = 0; i < itemUnlocked.length; i++) {
							itemUnlocked[i] = true;
						}
					} else if (code.equals("723342")) {
						for (int i = 0; i < itemOwned.length; i++) {
							itemOwned[i] = true;
						}
						saveGame(currentSlot + 1);
					}
				}
				this.cheatPending = false;
				this.cheatBuffer.setLength(0);
			} else if (this.cheatPending) {
				this.cheatBuffer.append((char) key);
			} else if (key == KEY_POUND && !this.cheatPending) {
				this.cheatPending = true;
			}
			// The name screen takes the keys as typed: a printable key adds its character and the
			// clear key (-8) deletes the last one; the soft keys and FIRE still reach the menu.
			if (this.currentMenu != null && this.currentMenu.menuType == 14
					&& (key >= 32 && key < 127 || key == -8 || key == 8)) {
				if (key >= 32) {
					if (this.newName.length() < 12) {
						this.newName = new StringBuffer().append(this.newName)
								.append((char) key).toString();
					}
				} else if (this.newName.length() > 0) {
					this.newName = this.newName.substring(0, this.newName.length() - 1);
				}
				return;
			}
			// map QWERTY letters to the keypad digits
			switch (key) {
			case 98:
				key = KEY_NUM8;
				break;
			case 102:
				key = KEY_NUM4;
				break;
			case 103:
				key = KEY_NUM5;
				break;
			case 104:
				key = KEY_NUM6;
				break;
			case 106:
				key = KEY_POUND;
				break;
			case 109:
				key = KEY_NUM0;
				break;
			case 110:
				key = KEY_NUM9;
				break;
			case 114:
				key = KEY_NUM1;
				break;
			case 116:
				key = KEY_NUM2;
				break;
			case 117:
				key = KEY_STAR;
				break;
			case 118:
				key = KEY_NUM7;
				break;
			case 121:
				key = KEY_NUM3;
				break;
			default:
				break;
			}
			this.keyCode = key;
			this.gameAction = 0;
			// The soft keys keep gameAction at 0.
			if (key != -6 && key != -7) {
				this.gameAction = getGameAction(key);
				if (this.gameAction == 0) {
					switch (key) {
					case 98:
						this.gameAction = 56;
						break;
					case 102:
						this.gameAction = 52;
						break;
					case 104:
						this.gameAction = 54;
						break;
					case 116:
						this.gameAction = 50;
						break;
					default:
						break;
					}
				}
			}
			// With a menu shown, the key is left for gameLoop.
			if (this.currentMenu != null) {
				this.inputPending = true;
				return;
			}
			// When the battle is not active, the left soft key opens the stage menu at its resting
			// rectangle with no slide, adds play time, and restarts the menu tune. Other keys go
			// to the battle.
			if (this.state == 7 && !this.battle.active) {
				if (this.keyCode == -6 && !battleRunning) {
					this.currentMenu = this.stageMenu;
					this.stageMenu.layout();
					this.panelX = 60;
					this.panelY = (short) (this.currentMenu.scrollY - 10);
					this.panelW = 200;
					this.panelH = (short) (this.currentMenu.contentHeight + 14);
					this.panelStartX = this.panelX;
					this.panelStartY = this.panelY;
					this.panelStartW = this.panelW;
					this.panelStartH = this.panelH;
					this.state = 6;
					updatePlayTime(false);
					if (soundEnabledFlag) {
						SoundPlayer.stop();
						SoundPlayer.play(2, -1);
						return;
					}
				} else {
					this.battle.onKeyPressed(this.keyCode,
							this.gameAction);
				}
			}
			return;
		}
	}

	/**
	 * Maps the same letter keys as keyPressed, passes the release to the battle in state 7, and
	 * clears keyCode and gameAction so held-key checks stop.
	 */
	public final void keyReleased(int key) {
		switch (key) {
		case 98:
			key = KEY_NUM8;
			break;
		case 102:
			key = KEY_NUM4;
			break;
		case 103:
			key = KEY_NUM5;
			break;
		case 104:
			key = KEY_NUM6;
			break;
		case 106:
			key = KEY_POUND;
			break;
		case 109:
			key = KEY_NUM0;
			break;
		case 110:
			key = KEY_NUM9;
			break;
		case 114:
			key = KEY_NUM1;
			break;
		case 116:
			key = KEY_NUM2;
			break;
		case 117:
			key = KEY_STAR;
			break;
		case 118:
			key = KEY_NUM7;
			break;
		case 121:
			key = KEY_NUM3;
			break;
		default:
			break;
		}
		if (this.state == 7) {
			this.battle.onKeyReleased(key, getGameAction(key));
		}
		this.keyCode = 0;
		this.gameAction = 0;
	}

	/**
	 * Handles a selection or soft key on any menu, switching on menuType. Most transitions set
	 * pendingMenu and call startClosingSlide, and onSlideEnd swaps menus when the closing slide
	 * ends. Transitions that load data set state and leave the work to gameLoop.
	 */
	public final void onItemSelected(Menu menu, MenuItem item) {
		switch (menu.menuType) {
		// Type 1: the right key turns sound off, and anything else turns it on and starts the menu
		// tune. Both return to the main menu.
		case 1:
			if (item.equals(menu.rightItem)) {
				soundEnabledFlag = false;
				this.pendingMenu = this.mainMenu;
				this.startClosingSlide();
				return;
			}
			soundEnabledFlag = true;
			SoundPlayer.play(2, -1);
			this.soundItem.selectedIndex = (byte) (SoundPlayer.getVolume() / 25);
			this.pendingMenu = this.mainMenu;
			this.startClosingSlide();
			return;
		case 2:
			// Continue loads the map and starts the play clock.
			if (item.equals(this.continueItem)) {
				this.state = 10;
				sessionStart = (int) System.currentTimeMillis();
				return;
			}
			if (item.equals(this.startItem)) {
				// With no run in progress, a new one starts at once; otherwise a confirmation
				// (type 25) comes first.
				if (progress == -1) {
					this.state = 14;
					return;
				}
				this.pendingMenu = this.createPanel(320, 1, strings[36],
						this.mainMenu, this.mainMenu, (byte) 25);
				this.startClosingSlide();
				return;
			}
			// The column browser needs the item icons, which load in state 12.
			if (item.equals(this.columnsItem)) {
				this.pendingMenu = this.columnMenu;
				this.columnMenu.layout();
				this.state = 12;
				return;
			}
			if (item.equals(this.settingsItem)) {
				this.startClosingSlide();
				this.pendingMenu = this.settingsMenu;
				this.toggleItem.setVisible(true);
				this.settingsMenu.layout();
				return;
			}
			if (item.equals(this.helpItem)) {
				this.startClosingSlide();
				this.pendingMenu = this.createMenu((byte) 3);
				return;
			}
			if (item.equals(this.hiscoreItem)) {
				this.startClosingSlide();
				this.pendingMenu = this.createMenu((byte) 4);
				return;
			}
			// Quit and the right soft key both open the quit confirmation. backItem opens the
			// hiscore table and webItem opens the link panel.
			if (!item.equals(this.quitItem) && !item.equals(menu.rightItem)) {
				if (item.equals(this.backItem)) {
					this.startClosingSlide();
					this.currentMenu = menu;
					this.pendingMenu = this.hiscoreMenu;
					return;
				}
				if (item.equals(this.webItem)) {
					this.state = 19;
					return;
				}
				break;
			}
			this.state = 23;
			return;
		case 3:
		case 4:
			// Ignored while the left key is hidden. Back goes to the stage menu during a fight, to
			// the score page when progress is 21, and otherwise to the main menu.
			if (menu.leftItem != null && !menu.leftItem.isVisible()) {
				break;
			}
			if (this.battle != null) {
				this.pendingMenu = this.stageMenu;
			} else if (progress == 21) {
				this.pendingMenu = this.createResultMenu();
				this.state = 6;
			} else {
				this.pendingMenu = this.mainMenu;
			}
			this.startClosingSlide();
			return;
		case 5:
			// Resumes the fight, playing tune 1 when Battle.outcome is 0 and tune 0 otherwise.
			if (item.equals(this.stageItem)) {
				this.state = 7;
				this.currentMenu = null;
				this.battle.selection = 0;
				sessionStart = (int) System.currentTimeMillis();
				if (soundEnabledFlag) {
					int track = 0;
					if (Battle.outcome == 0) {
						track = 1;
					}
					SoundPlayer.stop();
					SoundPlayer.play(track, -1);
					return;
				}
				break;
			}
			if (item.equals(this.helpItem)) {
				this.startClosingSlide();
				this.pendingMenu = this.createMenu((byte) 3);
				return;
			}
			if (item.equals(this.settingsItem)) {
				this.pendingMenu = this.settingsMenu;
				this.startClosingSlide();
				this.toggleItem.setVisible(false);
				this.settingsMenu.layout();
				return;
			}
			// The party view opens directly, without a slide.
			if (item.equals(this.infoItem)) {
				this.currentMenu = this.partyViewMenu;
				return;
			}
			// Retry and upgrade share confirmation type 32, which later checks which of the two
			// was selected. Save opens type 23.
			if (!item.equals(this.retryItem) && !item.equals(this.upgradeItem)) {
				if (item.equals(this.columnsItem)) {
					this.pendingMenu = this.columnMenu;
					this.columnMenu.layout();
					this.state = 12;
					return;
				}
				if (item.equals(this.quitItem)) {
					this.state = 23;
					return;
				}
				if (item.equals(this.saveItem)) {
					this.pendingMenu = this.createPanel(0, 1, 13,
							this.stageMenu, this.stageMenu, (byte) 23);
					this.startClosingSlide();
					return;
				}
				break;
			}
			this.pendingMenu = this.createPanel(0, 1, 12, this.stageMenu,
					this.stageMenu, (byte) 32);
			this.startClosingSlide();
			return;
		case 6: {
			// The right arrow saves settings to the common record and leaves.
			if (item.equals(this.rightArrow)) {
				saveGame(0);
				if (this.battle != null) {
					this.pendingMenu = this.stageMenu;
				} else {
					this.pendingMenu = this.mainMenu;
				}
				this.startClosingSlide();
				return;
			}
			// Builds the slot list (type 13) and the selected slot's time strings the same way
			// gameLoop does. It then shows the list in a fixed 260 x 100 panel without a slide.
			if (item.equals(this.toggleItem)) {
				Menu previous = this.currentMenu;
				Menu slots = new Menu(0, 240, 1);
				for (int i = 0; i < 3; i++) {
					slots.addItem(new MenuItem((byte) 0, new StringBuffer()
							.append(strings[27]).append(" ").append(i + 1)
							.toString()));
				}
				slots.scrollY = 50;
				slots.leftItem = new MenuItem((byte) 3, images[3]);
				slots.rightItem = new MenuItem((byte) 3, images[39]);
				slots.leftItem.owner = slots;
				if (previous != null) {
					this.slotMode = 2;
				} else {
					slots.rightItem.setVisible(false);
				}
				slots.menuType = 13;
				slots.handler = this;
				slots.layout();
				if (currentSlot != -1) {
					slots.selected = currentSlot;
				}
				int slot = slots.selected;
				int total;
				int hours = (total = (int) (playTimes[slot] / 1000L)) / 3600;
				int rest;
				int minutes = (rest = total - hours * 3600) / 60;
				int seconds = rest - minutes * 60;
				this.timeHours = "";
				if (hours < 10) {
					this.timeHours = new StringBuffer()
							.append(this.timeHours).append("0").append(hours)
							.toString();
				} else {
					this.timeHours = new StringBuffer().append("")
							.append(hours).toString();
				}
				this.timeMinutes = "";
				if (minutes < 10) {
					this.timeMinutes = new StringBuffer()
							.append(this.timeMinutes).append("0")
							.append(minutes).toString();
				} else {
					this.timeMinutes = new StringBuffer().append("")
							.append(minutes).toString();
				}
				this.timeSeconds = "";
				if (seconds < 10) {
					this.timeSeconds = new StringBuffer()
							.append(this.timeSeconds).append("0")
							.append(seconds).toString();
				} else {
					this.timeSeconds = new StringBuffer().append("")
							.append(seconds).toString();
				}
				this.panelX = 30;
				this.panelY = 8;
				this.panelW = 260;
				this.panelH = 100;
				this.panelStartX = this.panelX;
				this.panelStartY = this.panelY;
				this.panelStartW = this.panelW;
				this.panelStartH = this.panelH;
				this.currentMenu = slots;
				return;
			}
			// Any other setting advances one option as if 6 were pressed, then applies it.
			MenuItem option;
			(option = (MenuItem) menu.items.elementAt(menu.selected)).cycleOption(KEY_NUM6);
			onOptionChanged(option, option.selectedIndex);
			return;
		}
		case 7:
			this.startClosingSlide();
			this.pendingMenu = this.mainMenu;
			this.currentMenu = menu;
			return;
		// Left continues: straight to the map when progress is 22, otherwise through state 16,
		// which may ask the day's question.
		case 10:
			if (item.equals(menu.leftItem)) {
				if (progress == 22) {
					this.state = 10;
					return;
				}
				this.state = 16;
				return;
			}
			break;
		case 11: {
			if (item.equals(menu.leftItem)) {
				// After a defeat, the left key reloads the slot from its store, dropping what the
				// lost fight changed, and returns to the map. After a win, it goes to the ending
				// when progress is 21, and to the results otherwise.
				if (menu.leftItem.owner.equals(this.summaryMenu)) {
					loadGame(currentSlot + 1);
					this.state = 10;
					return;
				}
				if (progress == 21) {
					this.state = 17;
					return;
				}
				if (soundEnabledFlag) {
					SoundPlayer.play(2, -1);
				}
				this.currentMenu = this.battleResultsMenu;
				return;
			}
			// A total defeat ends the run: progress -1 is saved, continue is hidden, and
			// summaryTexts[27] follows.
			if (menu.rightItem.owner.equals(this.mainMenu)) {
				this.continueItem.setVisible(false);
				this.mainMenu.layout();
				progress = -1;
				saveGame(currentSlot + 1);
				Menu summary = new Menu(0, 240, 1);
				summary.add((byte) 2, TextRenderer
						.wrap(summaryTexts[27], 280, 3));
				summary.menuType = 12;
				summary.handler = this;
				summary.leftItem = this.leftArrow;
				summary.layout();
				summary.scrollY = 240 - summary.contentHeight >> 1;
				this.pendingMenu = summary;
				this.currentMenu = menu;
				this.startClosingSlide();
				return;
			}
			// Otherwise the right key saves and returns to the map.
			saveGame(currentSlot + 1);
			this.state = 10;
			return;
		}
		case 12:
			this.pendingMenu = this.mainMenu;
			this.startClosingSlide();
			if (soundEnabledFlag) {
				SoundPlayer.stop();
				SoundPlayer.play(2, -1);
				return;
			}
			break;
		case 13: {
			// Left picks the selected slot. The active saved slot just returns to settings.
			// Another saved slot saves the common record and then loads that slot. An empty slot
			// asks for a name.
			if (item.equals(menu.leftItem)) {
				int slot = menu.selected;
				if (currentSlot == slot && slotSaved[slot]) {
					this.currentMenu = this.settingsMenu;
					this.panelX = 60;
					this.panelY = (short) (this.currentMenu.scrollY - 10);
					this.panelW = 200;
					this.panelH = (short) (this.currentMenu.contentHeight + 14);
					this.panelStartX = this.panelX;
					this.panelStartY = this.panelY;
					this.panelStartW = this.panelW;
					this.panelStartH = this.panelH;
					return;
				}
				currentSlot = (byte) slot;
				if (slotSaved[slot]) {
					saveGame(0);
					loadGame(slot + 1);
					if (progress == -1) {
						this.continueItem.setVisible(false);
					} else {
						this.continueItem.setVisible(true);
					}
					this.mainMenu.layout();
					this.currentMenu = this.settingsMenu;
					this.panelX = 60;
					this.panelY = (short) (this.currentMenu.scrollY - 10);
					this.panelW = 200;
					this.panelH = (short) (this.currentMenu.contentHeight + 14);
					this.panelStartX = this.panelX;
					this.panelStartY = this.panelY;
					this.panelStartW = this.panelW;
					this.panelStartH = this.panelH;
					return;
				}
				this.currentMenu = createNameMenu(menu);
				this.gameAction = 0;
				progress = -1;
				return;
			}
			// Right asks for confirmation (type 35) before naming the selected slot.
			Menu nameMenu = createNameMenu(this.currentMenu);
			this.currentMenu = createPanel(320, -1, strings[33], nameMenu,
					this.currentMenu, (byte) 35);
			return;
		}
		case 14:
			// A non-empty name claims the slot and starts a fresh run in it. An empty name turns
			// the press into FIRE.
			if (item.equals(menu.leftItem) && !this.newName.equals("")) {
				slotNames[currentSlot] = this.newName;
				slotSaved[currentSlot] = true;
				if (this.slotMode != 3) {
					this.continueItem.setVisible(false);
					this.mainMenu.layout();
					this.currentMenu = this.settingsMenu;
					this.panelX = 60;
					this.panelY = (short) (this.currentMenu.scrollY - 10);
					this.panelW = 200;
					this.panelH = (short) (this.currentMenu.contentHeight + 14);
					this.panelStartX = this.panelX;
					this.panelStartY = this.panelY;
					this.panelStartW = this.panelW;
					this.panelStartH = this.panelH;
					startDialogue(currentSlot, true, true);
					return;
				}
				startDialogue(currentSlot, false, true);
				this.stopped = true;
				return;
			}
			if (item.equals(menu.leftItem)) {
				this.gameAction = FIRE;
				return;
			}
			break;
		case 15: {
			// Left on the map. While the opening text plays, it pages through the text. Past the
			// last page the panel closes and event 0 or 1 is marked.
			if (item.equals(menu.leftItem)) {
				if (this.scrollActive) {
					if (this.typing) {
						this.typing = false;
						this.dialogueSprite.setState(1);
						this.lineIndex = (short) (this.lineStart + 108 / TextRenderer
								.fontHeight(3));
						if (this.lineIndex >= this.dialogueLines.length) {
							this.lineIndex = (short) (this.dialogueLines.length - 1);
						}
						if (this.lineIndex < this.dialogueLines.length - 1) {
							this.cursorBlink = 0;
							this.cursorOn = true;
							return;
						}
						break;
					}
					if (this.lineIndex == this.dialogueLines.length - 1) {
						menu.items.removeAllElements();
						menu.layout();
						this.scrollActive = false;
						this.pendingMenu = this.mapMenu;
						this.startClosingSlide();
						if (currentStage == 0) {
							eventDone[0] = true;
							return;
						}
						eventDone[1] = true;
						return;
					}
					this.typing = true;
					this.dialogueSprite.setState(0);
					this.lineIndex++;
					this.lineStart = this.lineIndex;
					this.charIndex = 0;
					return;
				}
				// First press: scrolls to the selected stage and opens its description. Stage n
				// uses text 2n, plus text 2n + 1 on the first battle of a sequence. Stage 24 takes
				// extra text 19, stage 25 uses text 49, and stages 20 to 23 and 25 never add the
				// extra text. Stage 3, for example, uses texts 6 and 7.
				if (!this.dialogueShown) {
					this.scrolling = true;
					this.scrollRight = true;
					int delta;
					// Same direction rule as for map panning, measured from the screen centre to
					// the stage.
					int absDist = delta = -this.scrollX + 160 - columns[currentStage].offset;
					if (delta < 0) {
						absDist = -delta;
					}
					if (delta >= this.mapWidth >> 1
							|| delta < 0 && absDist <= this.mapWidth >> 1) {
						this.scrollRight = false;
					}
					this.dialogueShown = true;
					int textIdx = currentStage << 1;
					int extraIdx = (currentStage << 1) + 1;
					if (currentStage == 24) {
						extraIdx = 19;
					}
					if (currentStage == 25) {
						extraIdx = 41;
						textIdx--;
					}
					String text = dialogueTexts[textIdx];
					boolean showExtra = stepIndex == 0;
					if (currentStage >= 20 && currentStage <= 23 || currentStage == 25) {
						showExtra = false;
					}
					if (showExtra) {
						text = new StringBuffer().append(text).append("||")
								.append(dialogueTexts[extraIdx]).toString();
					}
					this.dialogueLines = TextRenderer.wrap(text, 284, 3);
					this.lineIndex = 0;
					this.charIndex = 0;
					this.lineStart = 0;
					this.typing = true;
					this.dialogueSprite.setState(0);
					return;
				}
				if (this.typing) {
					this.typing = false;
					this.dialogueSprite.setState(1);
					this.lineIndex = (short) (this.lineStart + 108 / TextRenderer
							.fontHeight(3));
					if (this.lineIndex >= this.dialogueLines.length) {
						this.lineIndex = (short) (this.dialogueLines.length - 1);
					}
					if (this.lineIndex < this.dialogueLines.length - 1) {
						this.cursorBlink = 0;
						this.cursorOn = true;
						return;
					}
					break;
				}
				if (this.lineIndex < this.dialogueLines.length - 1) {
					this.typing = true;
					this.dialogueSprite.setState(0);
					this.lineIndex++;
					this.lineStart = this.lineIndex;
					this.charIndex = 0;
					return;
				}
				// After the last page, the stage's progress value is stored. Any value other than
				// 22 goes to party setup. 22 fights at once, with hero 4 alone and fixed loadouts
				// for heroes 1, 4 and 5.
				if ((progress = stageTable[currentStage][4]) != 22) {
					this.state = 11;
					return;
				}
				this.upgradeItem.setVisible(false);
				this.stageMenu.layout();
				Battle.heroes[4].mainWeapon = 0;
				Battle.heroes[4].offHand = 36;
				Battle.heroes[4].gear = 30;
				Battle.heroes[1].mainWeapon = 0;
				Battle.heroes[1].offHand = 21;
				Battle.heroes[1].gear = 30;
				Battle.heroes[5].mainWeapon = 0;
				Battle.heroes[5].offHand = 19;
				Battle.heroes[5].gear = 30;
				equippedSlots[0] = 4;
				equippedSlots[1] = -1;
				equippedSlots[2] = -1;
				equippedSlots[3] = -1;
				this.state = 8;
				return;
			}
			// Right closes the description, or returns to the main menu if none is open.
			if (item.equals(menu.rightItem)) {
				if (this.dialogueShown) {
					this.dialogueShown = false;
					return;
				}
				this.state = 13;
				return;
			}
			break;
		}
		case 16: {
			// Left dismisses the hint, blinks the skill warning, or starts the fight.
			if (item.equals(menu.leftItem)) {
				if (this.pendingNotice) {
					this.pendingNotice = false;
					menu.rightItem.setVisible(true);
					menu.items.removeAllElements();
					menu.layout();
					return;
				}
				if (this.warnAvailable) {
					this.warnTimer = 8;
					this.warnBlink = true;
					return;
				}
				this.state = 8;
				return;
			}
			// the most skilled hero picks a main weapon first
			byte best = -1;
			int bestSkill = 0;
			// Every controllable member's main weapon is cleared first, which keeps their old
			// choices out of the one-holder limit on items 16 to 18 in autoAssignWeapons.
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0 && Battle.heroes[slot].aiMode == 0) {
					Hero hero;
					(hero = Battle.heroes[slot]).mainWeapon = -1;
					if ((hero.skill & 0xff) > bestSkill) {
						bestSkill = hero.skill & 0xff;
						best = slot;
					}
				}
			}
			if (best >= 0) {
				autoAssignWeapons(Battle.heroes[best]);
			}
			// the weakest hero picks an off-hand item next
			byte weakest = -1;
			int lowest = 32767;
			// Clearing off-hands keeps old shields 36 to 39 out of the one-per-party check.
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0 && Battle.heroes[slot].aiMode == 0) {
					Hero hero;
					(hero = Battle.heroes[slot]).offHand = -1;
					int sum;
					if ((sum = (hero.defense & 0xff) + (hero.skill & 0xff)) < lowest) {
						lowest = sum;
						weakest = slot;
					}
				}
			}
			if (weakest >= 0) {
				autoAssignWeapons(Battle.heroes[weakest]);
			}
			// Every other member below hero 10 is assigned in place order. The weakest is skipped
			// because it was just assigned.
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0 && slot != weakest && slot < 10) {
					autoAssignWeapons(Battle.heroes[slot]);
				}
			}
			return;
		}
		case 18: {
			// Right leaves through state 12, which frees the icons.
			if (item.equals(menu.rightItem)) {
				if (this.battle != null) {
					this.pendingMenu = this.stageMenu;
				} else {
					this.pendingMenu = this.mainMenu;
				}
				this.state = 12;
				return;
			}
			// Starting from index -1, the first step finds the first owned item. The second step
			// sets iconHasNext by looking for another one, and the index then returns to the
			// first.
			this.iconColumn = (byte) menu.selected;
			this.iconIndex = -1;
			previewItem = -1;
			stepIconIndex(true);
			byte first = this.iconIndex;
			stepIconIndex(true);
			this.iconIndex = first;
			showItemText(iconLists[this.iconColumn][this.iconIndex], this.equipMenu);
			this.pendingMenu = this.equipMenu;
			this.iconSlideX = 0;
			this.iconAtEdge = false;
			this.startClosingSlide();
			return;
		}
		case 19:
			if (item.equals(menu.rightItem)) {
				this.pendingMenu = this.columnMenu;
				this.startClosingSlide();
				return;
			}
			break;
		case 22:
			// Quit confirmation: right returns through state 24, and left opens the link panel
			// through state 22.
			if (item.equals(menu.rightItem)) {
				this.state = 24;
				return;
			}
			this.state = 22;
			this.currentMenu = menu;
			return;
		case 23:
			// Right goes back. Left abandons the fight for the main menu, frees the item icons and
			// heals the party.
			if (item.equals(menu.rightItem)) {
				this.pendingMenu = menu.rightItem.owner;
				this.currentMenu = menu;
				this.startClosingSlide();
				return;
			}
			this.pendingMenu = this.mainMenu;
			this.currentMenu = menu;
			this.startClosingSlide();
			this.battle.finish(true, true);
			this.battle = null;
			for (int i = 0; i < 45; i++) {
				images[i + 49] = null;
			}
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0) {
					Hero hero = Battle.heroes[slot];
					hero.health = hero.maxHealth;
				}
			}
			return;
		case 25:
			// Left confirms overwriting the current run with a new one.
			if (item.equals(menu.rightItem)) {
				this.pendingMenu = menu.rightItem.owner;
				this.currentMenu = menu;
				this.startClosingSlide();
				return;
			}
			this.state = 14;
			this.currentMenu = menu;
			return;
		case 27:
			this.state = 10;
			this.continueItem.setVisible(true);
			this.mainMenu.layout();
			sessionStart = (int) System.currentTimeMillis();
			return;
		case 28:
			// The first level-up with progress 22 clears its notice first. After that, reward A,
			// if any, shows in the notice screen; otherwise state 16 continues.
			if (!eventDone[5] && progress == 22) {
				eventDone[5] = true;
				menu.items.removeAllElements();
				menu.layout();
				return;
			}
			if (pickedItemA >= 0) {
				previewItem = pickedItemA;
				showItemText(pickedItemA, this.noticeMenu);
				this.iconHasNext = false;
				this.currentMenu = this.noticeMenu;
				this.panelX = 10;
				this.panelY = 10;
				this.panelW = 300;
				this.panelH = (short) (230 - images[42].getHeight() - 8);
				this.panelStartX = this.panelX;
				this.panelStartY = this.panelY;
				this.panelStartW = this.panelW;
				this.panelStartH = this.panelH;
				return;
			}
			previewItem = -1;
			this.state = 16;
			return;
		case 29:
			// Confirm finishes the typed page or starts the next one. On the last page, an open
			// question takes left as yes and right as no. An answered question goes to the map.
			if (this.typing) {
				this.typing = false;
				this.dialogueSprite.setState(1);
				this.lineIndex = (short) (this.lineStart + 108 / TextRenderer
						.fontHeight(3));
				if (this.lineIndex >= this.dialogueLines.length) {
					this.lineIndex = (short) (this.dialogueLines.length - 1);
				}
				if (this.lineIndex < this.dialogueLines.length - 1) {
					this.cursorBlink = 0;
					this.cursorOn = true;
					return;
				}
				break;
			}
			if (this.lineIndex < this.dialogueLines.length - 1) {
				this.typing = true;
				this.dialogueSprite.setState(0);
				this.lineIndex++;
				this.lineStart = this.lineIndex;
				this.charIndex = 0;
				return;
			}
			if (!this.choiceLocked) {
				if (item.equals(menu.leftItem)) {
					this.answerChoice(true);
					return;
				}
				this.answerChoice(false);
				return;
			}
			this.state = 10;
			return;
		case 30:
			// After reward A, the notice shows reward B if there is one.
			if (previewItem == pickedItemA && pickedItemB != -1) {
				previewItem = pickedItemB;
				showItemText(pickedItemB, this.noticeMenu);
				this.iconHasNext = false;
				return;
			}
			this.state = 16;
			return;
		case 32:
			// Right returns. Left heals the placed heroes, then either retries in state 8 or
			// leaves to the map.
			if (item.equals(menu.rightItem)) {
				this.pendingMenu = menu.rightItem.owner;
				this.currentMenu = menu;
				this.startClosingSlide();
				return;
			}
			// remove temporary battle buffs and heal the party
			for (int i = 0; i < equippedSlots.length; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0) {
					Hero hero;
					if ((hero = Battle.heroes[slot]).buffTurns > 0) {
						hero.buffTurns = 0;
						hero.skill -= hero.skillBuff;
						hero.maxHealth -= hero.maxHealthBuff;
						hero.health -= hero.healthBuff;
						hero.defense -= hero.defenseBuff;
					}
					hero.health = hero.maxHealth;
				}
			}
			// stageMenu's selection tells retry apart from upgrade.
			if (((MenuItem) this.stageMenu.items
					.elementAt(this.stageMenu.selected)).equals(this.retryItem)) {
				this.state = 8;
				this.battle.finish(false, false);
			} else {
				this.state = 10;
				this.battle.finish(true, true);
				this.battle = null;
			}
			this.currentMenu = menu;
			// With progress 22, the party is reset to hero 4 alone.
			if (progress == 22) {
				equippedSlots[0] = 4;
				equippedSlots[1] = -1;
				equippedSlots[2] = -1;
				equippedSlots[3] = -1;
				return;
			}
			break;
		case 33:
			// The ending leaves only once its left key is visible.
			if (menu.leftItem.isVisible()) {
				this.state = 18;
				return;
			}
			break;
		case 34:
			this.pendingMenu = this.mainMenu;
			this.startClosingSlide();
			return;
		case 35:
			// Confirming remembers the slot selected in the list that the right key leads back to.
			if (item.equals(menu.leftItem)) {
				currentSlot = (byte) this.currentMenu.rightItem.owner.selected;
				return;
			}
			break;
		case 50: {
			// Right quits. Left opens the WAP-LINK application property, after which openUrl stops
			// the game.
			if (item.equals(this.currentMenu.rightItem)) {
				this.state = 15;
				this.currentMenu = menu;
				return;
			}
			String link;
			if ((link = this.midlet.getAppProperty("WAP-LINK")) != null) {
				this.openUrl(link);
			}
			break;
		}
		case 126: {
			String link;
			if (!item.equals(menu.rightItem)
					&& (link = this.midlet.getAppProperty("WAP-LINK")) != null) {
				this.openUrl(link);
			}
			// Right goes back to the main menu (state 20); left opens the link and quits.
			this.state = (byte) (item.equals(menu.rightItem) ? 20 : 15);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Applies a changed setting. Sound index n sets volume n * 25, and index 0 turns sound off;
	 * the tune starts or stops only when that state changes. Sound modes 0 and 2 play the menu
	 * tune, and other modes stop it. Turning vibration on buzzes for 500 ms.
	 */
	public final void onOptionChanged(MenuItem item, int value) {
		if (item.equals(this.soundItem)) {
			boolean wasOn = soundEnabledFlag;
			if (value > 0) {
				SoundPlayer.setVolume(value * 25);
				soundEnabledFlag = true;
			} else {
				soundEnabledFlag = false;
			}
			if (soundEnabledFlag && !wasOn) {
				SoundPlayer.play(2, -1);
				return;
			}
			if (!soundEnabledFlag && wasOn) {
				SoundPlayer.stop();
			}
			return;
		}
		if (item.equals(this.soundModeItem)) {
			SoundPlayer.mode = (byte) value;
			if (soundEnabledFlag) {
				if (SoundPlayer.mode != 0 && SoundPlayer.mode != 2) {
					SoundPlayer.stop();
					return;
				}
				SoundPlayer.play(2, -1);
				return;
			}
		} else if (item.equals(this.vibrationItem)) {
			if (vibrationOn = value != 0) {
				Main.vibrate(500);
				return;
			}
			Main.vibrate(0);
		}
	}

	/**
	 * Creates the fight behind an overlay held at level 4, saves the slot, and opens the fight in
	 * state 7 with no menu.
	 */
	private void startBattle() {
		this.state = 6;
		fadeBusy = true;
		fadeLevel = 4;
		this.battle = new Battle(this);
		if (progress == 22) {
			Battle.heroes[1].prepare();
			Battle.heroes[4].prepare();
			Battle.heroes[5].prepare();
		}
		pickedItemA = stageTable[currentStage][6];
		pickedItemB = stageTable[currentStage][7];
		// close gaps in the party order, from the back so that two empty places in a row close too
		for (int i = 2; i >= 1; i--) {
			// For example, 4, -1, -1, 7 becomes 4, -1, 7, -1 and then 4, 7, -1, -1.
			if (equippedSlots[i] == -1) {
				for (int j = i; j < 3; j++) {
					equippedSlots[j] = equippedSlots[j + 1];
				}
				equippedSlots[3] = -1;
			}
		}
		this.battle.setScreenSize(320, 240);
		// The slot is saved before the fight; the defeat path reloads this record.
		saveGame(currentSlot + 1);
		updatePlayTime(true);
		setLoadProgress(102400);
		loading = false;
		if (soundEnabledFlag) {
			SoundPlayer.stop();
		}
		runFade(false);
		if (progress == 22) {
			loadMap(false);
		}
		this.currentMenu = this.stageMenu;
		this.currentMenu.layout();
		// The slide is prepared and then overwritten with the resting rectangle, so the stage menu
		// later opens without animating.
		startSlide(60, this.currentMenu.scrollY - 10, 200,
				this.currentMenu.contentHeight + 14);
		this.panelX = 60;
		this.panelY = (short) (this.currentMenu.scrollY - 10);
		this.panelW = 200;
		this.panelH = (short) (this.currentMenu.contentHeight + 14);
		this.panelAnimating = false;
		// The party view opened from the fight shows the item rows read-only.
		this.slotPanelOpen = true;
		this.panelLocked = true;
		this.state = 7;
		this.currentMenu = null;
		if (soundEnabledFlag) {
			SoundPlayer.play(1, -1);
		}
		runFade(true);
		if (progress == 22) {
			Battle.queueEvent(1, 16);
		}
		this.keyCode = 0;
		this.gameAction = 0;
	}

	/**
	 * Returns true when the common store holds a record. Opening the store creates it if it is
	 * missing.
	 */
	private static boolean hasSavedGame() {
		boolean flag = false;
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(saveStoreNames[0], true))
					.getNumRecords() > 0) {
				flag = true;
			}
			rs.closeRecordStore();
			return flag;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Serialises either index 0 (settings, slot summaries, hiscores) or a slot 1 to 3 (run state)
	 * into one record, replacing record 1 or adding it. Any error drops the write.
	 */
	private static void saveGame(int slot) {
		byte[] rec = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1000);
			DataOutputStream out = new DataOutputStream(bout);
			if (slot == 0) {
				out.writeByte(language);
				out.writeByte(SoundPlayer.getVolume());
				out.writeByte(SoundPlayer.mode);
				out.writeBoolean(vibrationOn);
				out.writeByte(currentSlot);
				for (int i = 0; i < 3; i++) {
					out.writeBoolean(slotSaved[i]);
					// A name is stored as a length byte and then one byte per character, so
					// characters above 255 lose their high byte.
					out.writeByte(slotNames[i].length());
					for (int j = 0; j < slotNames[i].length(); j++) {
						out.writeByte(slotNames[i].charAt(j));
					}
					out.writeByte(slotProgress[i]);
					out.writeInt(slotMoney[i]);
					out.writeLong(playTimes[i]);
					out.writeByte(slotRank[i]);
				}
				for (int i = 0; i < 5; i++) {
					out.writeByte(hiscoreNames[i].length());
					for (int j = 0; j < hiscoreNames[i].length(); j++) {
						out.writeByte(hiscoreNames[i].charAt(j));
					}
					out.writeInt(hiscoreScores[i]);
				}
			} else if (slot != 4) {
				out.writeByte(progress);
				out.writeByte(stageIndex);
				out.writeByte(stepIndex);
				out.writeByte(dayCount);
				out.writeByte(battlesWon);
				// Eight bytes per hero, in the order loadGame reads them back.
				for (int i = 0; i < Battle.heroes.length; i++) {
					Hero hero = Battle.heroes[i];
					out.writeByte(hero.power);
					out.writeByte(hero.health);
					out.writeByte(hero.maxHealth);
					out.writeByte(hero.skill);
					out.writeByte(hero.defense);
					out.writeByte(hero.gear);
					out.writeByte(hero.mainWeapon);
					out.writeByte(hero.offHand);
				}
				out.write(equippedSlots);
				for (int i = 0; i < itemUnlocked.length; i++) {
					out.writeBoolean(itemUnlocked[i]);
				}
				for (int i = 0; i < 26; i++) {
					// write(int) keeps only the low byte of the state.
					out.write(columns[i].state);
				}
				for (int i = 0; i < choiceMade.length; i++) {
					out.writeBoolean(choiceMade[i]);
				}
				// hidden extra columns are stored with an offset of 10
				for (int i = 0; i < extraColumns.length; i++) {
					Column column;
					int mode = (column = extraColumns[i]).state;
					if (!column.visible) {
						mode += 10;
					}
					out.writeByte(mode);
				}
				for (int i = 0; i < eventDone.length; i++) {
					out.writeBoolean(eventDone[i]);
				}
				for (int i = 0; i < 57; i++) {
					out.writeBoolean(itemOwned[i]);
				}
			}
			out.close();
			bout.close();
			rec = bout.toByteArray();
		} catch (Exception e) {
		}
		if (rec != null) {
			RecordStore rs = null;
			try {
				if ((rs = RecordStore.openRecordStore(saveStoreNames[slot],
						true)).getNumRecords() == 0) {
					rs.addRecord(rec, 0, rec.length);
				} else {
					rs.setRecord(1, rec, 0, rec.length);
				}
				rs.closeRecordStore();
				return;
			} catch (Exception e) {
				// a failed write still closes the store
				try {
					rs.closeRecordStore();
				} catch (Exception closeError) {
				}
				return;
			}
		}
	}

	/**
	 * getRecord throws when the store has no record or the record does not fit the 1000-byte
	 * buffer. The error is ignored, the store is closed, and the fields are then parsed from the
	 * zero-filled buffer.
	 */
	private static void loadGame(int slot) {
		byte[] rec = new byte[1000];
		RecordStore rs = null;
		try {
			(rs = RecordStore.openRecordStore(saveStoreNames[slot], true))
					.getRecord(1, rec, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					rec));
			// Fields must be read in exactly saveGame's order. The slot part also assumes the same
			// hero count and extraColumns length as when the record was saved.
			if (slot == 0) {
				language = in.readByte();
				SoundPlayer.setVolume(in.readByte());
				SoundPlayer.mode = in.readByte();
				vibrationOn = in.readBoolean();
				currentSlot = in.readByte();
				for (int i = 0; i < 3; i++) {
					slotSaved[i] = in.readBoolean();
					slotNames[i] = "";
					int len = in.readUnsignedByte();
					for (int j = 0; j < len; j++) {
						slotNames[i] = new StringBuffer()
								.append(slotNames[i])
								.append((char) in.readUnsignedByte())
								.toString();
					}
					slotProgress[i] = in.readByte();
					slotMoney[i] = in.readInt();
					playTimes[i] = in.readLong();
					slotRank[i] = in.readByte();
				}
				for (int i = 0; i < 5; i++) {
					int nLen = in.readUnsignedByte();
					hiscoreNames[i] = "";
					for (int j = 0; j < nLen; j++) {
						hiscoreNames[i] = new StringBuffer()
								.append(hiscoreNames[i])
								.append((char) in.readUnsignedByte())
								.toString();
					}
					hiscoreScores[i] = in.readInt();
				}
				return;
			}
			if (slot != 4) {
				progress = in.readByte();
				stageIndex = in.readByte();
				stepIndex = in.readByte();
				dayCount = in.readByte();
				battlesWon = in.readByte();
				for (int i = 0; i < Battle.heroes.length; i++) {
					Hero hero;
					(hero = Battle.heroes[i]).power = in.readByte();
					hero.health = in.readByte();
					hero.maxHealth = in.readByte();
					hero.skill = in.readByte();
					hero.defense = in.readByte();
					hero.gear = in.readByte();
					hero.mainWeapon = in.readByte();
					hero.offHand = in.readByte();
				}
				in.readFully(equippedSlots);
				for (int i = 0; i < itemUnlocked.length; i++) {
					itemUnlocked[i] = in.readBoolean();
				}
				for (int i = 0; i < 26; i++) {
					columns[i].setState(in.readByte());
				}
				for (int i = 0; i < choiceMade.length; i++) {
					choiceMade[i] = in.readBoolean();
				}
				for (int i = 0; i < extraColumns.length; i++) {
					Column column = extraColumns[i];
					int mode;
					// A value of 10 or more marks a hidden column.
					if ((mode = in.readByte()) >= 10) {
						mode -= 10;
						column.visible = false;
					} else {
						column.visible = true;
					}
					column.setState(mode);
				}
				for (int i = 0; i < eventDone.length; i++) {
					eventDone[i] = in.readBoolean();
				}
				for (int i = 0; i < 57; i++) {
					itemOwned[i] = in.readBoolean();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Turns a finished fight into money, training, rewards, map changes and the summary page. It
	 * then saves and opens the summary with the win or loss tune.
	 */
	public final void endBattle(boolean won) {
		this.runFade(false);
		if (won) {
			// Money is kills times 1000, minus 2500 per time unit, minus hits, and never below 0.
			// 12 kills, time 2 and 300 hits earn 12000 - 5000 - 300 = 6700.
			Battle.killScore *= 1000;
			Battle.timeScore = -Battle.timeScore * 2500;
			Battle.hitScore = -Battle.hitScore;
			int earned;
			if ((earned = Battle.killScore + Battle.timeScore + Battle.hitScore) < 0) {
				earned = 0;
			}
			slotMoney[currentSlot] += earned;
			if (slotMoney[currentSlot] < 0) {
				slotMoney[currentSlot] = 0;
			}
			for (int i = 0; i < Battle.heroes.length; i++) {
				Hero hero = Battle.heroes[i];
				// Living party members (except id 13) train with their items; living heroes outside
				// the party gain a level.
				boolean reserve = true;
				for (int j = 0; j < 4; j++) {
					if (equippedSlots[j] >= 0
							&& Battle.heroes[equippedSlots[j]].equals(hero)
							&& hero.health > 0 && hero.id != 13) {
						hero.levelUp();
						reserve = false;
						break;
					}
				}
				if (reserve && hero.health > 0 && hero.id != 13) {
					hero.gainExperience();
				}
			}
			// Reward A is granted whenever it is present. Reward B is granted only on the first
			// battle of a sequence.
			if ((pickedItemA = stageTable[currentStage][6]) >= 0) {
				itemUnlocked[pickedItemA] = true;
				itemOwned[pickedItemA] = true;
			}
			if (stepIndex == 0) {
				if ((pickedItemB = stageTable[currentStage][7]) >= 0) {
					itemUnlocked[pickedItemB] = true;
					itemOwned[pickedItemB] = true;
				}
			} else {
				pickedItemB = -1;
			}
			int owned = 0;
			for (int i = 0; i < 57; i++) {
				if (itemOwned[i]) {
					owned++;
				}
			}
			// Rank is the percentage of 49 items owned: 5 owned give 10, and 49 give 100.
			int rank = owned * 100 / 49;
			slotRank[currentSlot] = (byte) rank;
			// Rewards 52, 53, 54 and 56 revive heroes 8, 9, 10 and 12 at full health. Reward 55
			// revives hero 11 and unlocks item 28. Rewards 50 and 51 strengthen heroes 13 to 15
			// and give them main weapon 8 or gear 33.
			if (pickedItemA == 52) {
				Battle.heroes[8].health = Battle.heroes[8].maxHealth;
			} else if (pickedItemA == 53) {
				Battle.heroes[9].health = Battle.heroes[9].maxHealth;
			} else if (pickedItemA == 54) {
				Battle.heroes[10].health = Battle.heroes[10].maxHealth;
			} else if (pickedItemA == 56) {
				Battle.heroes[12].health = Battle.heroes[12].maxHealth;
			}
			if (pickedItemB != 50 && pickedItemB != 51) {
				if (pickedItemB == 55) {
					Battle.heroes[11].health = Battle.heroes[11].maxHealth;
					itemUnlocked[28] = true;
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Battle.heroes[i + 13].power += 5;
					Battle.heroes[i + 13].defense += 10;
					Battle.heroes[i + 13].skill += 10;
					Battle.heroes[i + 13].health += 15;
					if (pickedItemB == 50) {
						Battle.heroes[i + 13].mainWeapon = 8;
					} else {
						Battle.heroes[i + 13].gear = 33;
					}
				}
			}
			// Columns 8 and 9 of the stage row toggle extra map markers.
			for (int i = 0; i < 2; i++) {
				byte columnIdx;
				if ((columnIdx = stageTable[currentStage][i + 8]) >= 0) {
					Column column = extraColumns[columnIdx];
					column.visible = !column.visible;
				}
			}
			// The cleared stage is hidden. Completing a sequence starts a new day.
			columns[currentStage].setState(2);
			columns[currentStage].visible = false;
			if (++stepIndex >= stageSequences[stageIndex].length) {
				stepIndex = 0;
				dayCount++;
			}
			battlesWon++;
			this.summaryMenu.items.removeAllElements();
			MenuItem winLabel;
			(winLabel = new MenuItem((byte) 5, strings[54])).font = 1;
			this.summaryMenu.addItem(winLabel);
			byte summaryStage;
			// Stages 24 and 25 reuse the texts and labels of stages 9 and 20.
			if ((summaryStage = currentStage) == 24) {
				summaryStage = 9;
			}
			if (summaryStage == 25) {
				summaryStage = 20;
			}
			String[] summaryLines = TextRenderer.wrap(
					summaryTexts[summaryStage], 280, 3);
			this.summaryMenu.add((byte) 2, summaryLines);
			int summaryH = summaryLines.length
					* TextRenderer.fontHeight(3);
			this.summaryMenu.scrollY = 240 - summaryH >> 1;
			this.summaryMenu.leftItem.owner = this.battleResultsMenu;
			this.summaryMenu.rightItem.setVisible(false);
			this.summaryMenu.layout();
			// Centred again, once layout knows contentHeight.
			this.summaryMenu.scrollY = 240 - this.summaryMenu.contentHeight >> 1;
			this.currentMenu = this.summaryMenu;
			// With progress 22, the next sequence follows and upgrade becomes available.
			if (progress == 22) {
				stageIndex++;
				this.upgradeItem.setVisible(true);
				this.stageMenu.layout();
			}
			// Once item 49 is unlocked, heroes 13 to 15 are healed after every fight.
			if (itemUnlocked[49]) {
				for (int i = 0; i < 3; i++) {
					Battle.heroes[i + 13].health = Battle.heroes[i + 13].maxHealth;
				}
			}
			// Fallen heroes leave the party.
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0
						&& Battle.heroes[slot].health <= 0) {
					equippedSlots[i] = -1;
				}
			}
			saveGame(currentSlot + 1);
			updatePlayTime(true);
		} else {
			// Text 26 is used when heroes 0 to 9 are all down, and the right key then ends the
			// run. Otherwise text 25 is used, and the right key saves and returns to the map.
			int defeatedIdx = 26;
			boolean allDown = true;
			for (int i = 0; i < 10; i++) {
				if (Battle.heroes[i].health > 0) {
					allDown = false;
				}
			}
			if (!allDown) {
				defeatedIdx = 25;
			}
			this.summaryMenu.items.removeAllElements();
			MenuItem lostLabel;
			(lostLabel = new MenuItem((byte) 5, strings[55])).font = 1;
			this.summaryMenu.addItem(lostLabel);
			String[] defeatLines = TextRenderer.wrap(
					summaryTexts[defeatedIdx], 280, 3);
			this.summaryMenu.add((byte) 2, defeatLines);
			int defeatH = defeatLines.length
					* TextRenderer.fontHeight(3);
			this.summaryMenu.scrollY = 240 - defeatH >> 1;
			this.summaryMenu.leftItem.owner = this.summaryMenu;
			if (allDown) {
				this.summaryMenu.rightItem.owner = this.mainMenu;
			} else {
				this.summaryMenu.rightItem.owner = this.summaryMenu;
			}
			this.summaryMenu.rightItem.setVisible(true);
			this.summaryMenu.layout();
			this.summaryMenu.scrollY = 240 - this.summaryMenu.contentHeight >> 1;
			this.currentMenu = this.summaryMenu;
			if (itemUnlocked[49]) {
				for (int i = 0; i < 3; i++) {
					Battle.heroes[i + 13].health = Battle.heroes[i + 13].maxHealth;
				}
			}
			for (int i = 0; i < 4; i++) {
				byte slot;
				if ((slot = equippedSlots[i]) >= 0
						&& Battle.heroes[slot].health <= 0) {
					equippedSlots[i] = -1;
				}
			}
		}
		this.battle.finish(true, true);
		this.battle = null;
		Battle.battleDone = true;
		if (won) {
			// A win with progress 22 hides the left key of the results screen and fills the
			// level-up list with stageTexts[29].
			if (progress == 22) {
				this.battleResultsMenu.leftItem.setVisible(false);
				this.levelUpMenu.items.removeAllElements();
				String[] thanksLines = TextRenderer.wrap(stageTexts[29],
						280, 3);
				this.levelUpMenu.add(
						(byte) 2, thanksLines);
				this.levelUpMenu.layout();
			} else {
				this.battleResultsMenu.leftItem.setVisible(true);
				this.levelUpMenu.items.removeAllElements();
			}
		}
		if (soundEnabledFlag) {
			if (won) {
				SoundPlayer.play(3, 1);
			} else {
				SoundPlayer.play(4, 1);
			}
		}
		// Opening slide for the summary.
		this.startSlide(10, this.currentMenu.scrollY - 10, 300,
				this.currentMenu.contentHeight + 14);
		this.state = 6;
		this.runFade(true);
	}

	/**
	 * Starts a new run. Items 0, 19, 21, 30 and 36 are always unlocked and owned;
	 * cycleHeroItem needs 0 and 30 to find an entry. full also clears the other owned items;
	 * without it they carry over. Heroes from 8 on start at zero health until rewards revive them.
	 * Heroes 10 to 15 get fixed loadouts.
	 */
	private static void resetProgress(boolean full) {
		for (int i = 0; i < itemUnlocked.length; i++) {
			itemUnlocked[i] = false;
		}
		if (full) {
			for (int i = 0; i < 57; i++) {
				itemOwned[i] = false;
			}
		}
		itemUnlocked[0] = true;
		itemUnlocked[19] = true;
		itemUnlocked[21] = true;
		itemUnlocked[36] = true;
		itemUnlocked[30] = true;
		itemOwned[0] = true;
		itemOwned[19] = true;
		itemOwned[21] = true;
		itemOwned[36] = true;
		itemOwned[30] = true;
		// 10 matches the rank that five owned items give in endBattle.
		if (currentSlot >= 0) {
			slotRank[currentSlot] = 10;
		}
		// Every stage starts open but hidden; loadMap shows the current sequence.
		for (int i = 0; i < 26; i++) {
			columns[i].setState(1);
			columns[i].visible = false;
		}
		stageIndex = 0;
		stepIndex = 0;
		dayCount = 0;
		battlesWon = 0;
		progress = -1;
		Battle.heroes[10].mainWeapon = 17;
		Battle.heroes[10].offHand = 41;
		Battle.heroes[10].gear = 35;
		Battle.heroes[11].mainWeapon = 28;
		Battle.heroes[11].offHand = 41;
		Battle.heroes[11].gear = 35;
		Battle.heroes[12].mainWeapon = 8;
		Battle.heroes[12].offHand = 24;
		Battle.heroes[12].gear = -1;
		for (int i = 0; i < 3; i++) {
			Battle.heroes[i + 13].mainWeapon = 5;
			Battle.heroes[i + 13].offHand = -1;
			Battle.heroes[i + 13].gear = 31;
		}
		for (int i = 0; i < eventDone.length; i++) {
			eventDone[i] = false;
		}
		for (int i = 8; i < Battle.heroes.length; i++) {
			Battle.heroes[i].health = 0;
		}
	}

	/**
	 * With load true, builds the map for stageIndex behind the loading bar. With load false, frees
	 * the map's pictures and sprites.
	 */
	private void loadMap(boolean load) {
		if (load) {
			fadeBusy = true;
			fadeLevel = 4;
			setLoadProgress(0);
			// Markers reload hidden unless cheatUnlockAll is set. Cleared markers face 0.
			for (int i = 0; i < columns.length; i++) {
				columns[i].load();
				if (cheatUnlockAll) {
					columns[i].visible = true;
					columns[i].setState(1);
					columns[i].facing = -1;
				}
				columns[i].visible = cheatUnlockAll;
				if (columns[i].state >= 2) {
					columns[i].facing = 0;
				}
			}
			for (int i = 0; i < extraColumns.length; i++) {
				extraColumns[i].load();
			}
			// Shows each uncleared stage of the sequence and selects the first one. The stages
			// face -1 while more than one battle of the sequence remains, and 0 for the last; a
			// sequence of 3 at stepIndex 2 leaves 1.
			currentStage = -1;
			int remaining = stageSequences[stageIndex].length - stepIndex;
			for (int i = 0; i < stageSequences[stageIndex].length; i++) {
				byte stage = stageSequences[stageIndex][i];
				if (columns[stage].state < 2) {
					columns[stage].visible = true;
					if (remaining > 1) {
						columns[stage].facing = -1;
					} else {
						columns[stage].facing = 0;
					}
					if (currentStage == -1) {
						currentStage = stage;
						columns[stage].setState(0);
					} else {
						columns[stage].setState(1);
					}
				}
			}
			this.dialogueShown = false;
			this.scrollActive = false;
			this.stageSprite = new Column(37);
			this.stageSprite.setState(0);
			this.mapDecorTop = new Column(38);
			this.mapDecorBottom = new Column(39);
			if (this.dialogueSprite == null) {
				this.dialogueSprite = new Column(60);
			}
			setLoadProgress(10240);
			Animation.load();
			setLoadProgress(51200);
			// The opening text of stage 0, or of stage 1 once, plays inside the map panel. The
			// right key stays hidden until the text ends.
			if (currentStage == 0 || currentStage == 1 && !eventDone[1]) {
				if (currentStage == 0) {
					this.dialogueLines = TextRenderer.wrap(stageTexts[0], 284, 3);
				} else {
					this.dialogueLines = TextRenderer.wrap(stageTexts[25], 284, 3);
				}
				this.mapMenu.rightItem.setVisible(false);
				this.scrollActive = true;
				this.typing = true;
				this.lineIndex = 0;
				this.lineStart = 0;
				this.charIndex = 0;
				this.dialogueSprite.setState(0);
			}
			// Variant stageIndex - 4, held within 0 to 6: stageIndex 2 gives 0, 8 gives 4, and 12
			// gives 6.
			this.backdropIndex = (byte) (stageIndex - 4);
			if (this.backdropIndex < 0) {
				this.backdropIndex = 0;
			}
			if (this.backdropIndex > 6) {
				this.backdropIndex = 6;
			}
			try {
				DataInputStream d;
				// Records 94 + imageSet to 96 + imageSet fill images 94 to 96; the last one is
				// read with the backdrop variant.
				skipImages(d = new DataInputStream(getClass().getResourceAsStream("/i")),
						94 + imageSet);
				setLoadProgress(61440);
				images[94] = readImage(d, 0, true);
				setLoadProgress(71680);
				images[95] = readImage(d, 0, true);
				setLoadProgress(81920);
				images[96] = readImage(d, this.backdropIndex, true);
				d.close();
			} catch (Exception e) {
			}
			setLoadProgress(92160);
			this.mapWidth = images[96].getWidth();
			// Puts the selected stage at screen x 160: an offset of 400 gives scrollX -240.
			this.scrollX = 160 - columns[currentStage].offset;
			this.scrolling = false;
			setLoadProgress(102400);
			return;
		}
		images[94] = null;
		images[95] = null;
		images[96] = null;
		for (int i = 0; i < columns.length; i++) {
			columns[i].unload();
		}
		for (int i = 0; i < extraColumns.length; i++) {
			extraColumns[i].unload();
		}
		if (this.stageSprite != null) {
			this.stageSprite.release();
			this.stageSprite = null;
		}
		if (this.dialogueSprite != null) {
			this.dialogueSprite.release();
			this.dialogueSprite = null;
		}
		if (this.mapDecorTop != null) {
			this.mapDecorTop.release();
			this.mapDecorTop = null;
		}
		if (this.mapDecorBottom != null) {
			this.mapDecorBottom.release();
			this.mapDecorBottom = null;
		}
	}

	/**
	 * With load true, reads the item frame into images[28] and the 45 icons into images 49 to 93,
	 * skipping the 20 records in between. The bar ends at 20480 + 44 * 1820 = 100560. With load
	 * false, the fight releases its images, or outside a fight the slots are cleared.
	 */
	private void loadItemImages(boolean load) {
		if (load) {
			this.state = 6;
			fadeBusy = true;
			fadeLevel = 4;
			setLoadProgress(0);
			try {
				DataInputStream d;
				skipImages(d = new DataInputStream(getClass().getResourceAsStream("/i")),
						28 + imageSet);
				setLoadProgress(10240);
				images[28] = readImage(d, 0, true);
				skipImages(d, 20);
				setLoadProgress(20480);
				for (int i = 0; i < 45; i++) {
					images[i + 49] = readImage(d, 0, true);
					setLoadProgress(20480 + i * 1820);
				}
				d.close();
			} catch (Exception e) {
			}
			fadeBusy = false;
			return;
		}
		if (this.battle != null) {
			this.battle.releaseImages();
			return;
		}
		images[28] = null;
		for (int i = 0; i < 45; i++) {
			images[i + 49] = null;
		}
	}

	/**
	 * Name entry (type 14): left confirms, and right is hidden and leads to back. newName starts
	 * empty.
	 */
	private Menu createNameMenu(Menu back) {
		Menu m;
		(m = new Menu(0, 240, -1)).leftItem = new MenuItem((byte) 3, images[3]);
		m.rightItem = new MenuItem((byte) 3, images[5]);
		m.leftItem.owner = m;
		m.rightItem.owner = back;
		m.rightItem.setVisible(false);
		m.menuType = 14;
		m.handler = this;
		m.layout();
		this.newName = "";
		return m;
	}

	/**
	 * Loads heroes, animations and item icons. It then makes sure place 0 holds a living aiMode 0
	 * hero, fills the empty places, and may add one hint text to party setup.
	 */
	private void prepareFight() {
		fadeBusy = true;
		fadeLevel = 4;
		setLoadProgress(0);
		for (int i = 0; i < Battle.heroes.length; i++) {
			Battle.heroes[i].prepare();
		}
		Animation.load();
		setLoadProgress(10240);
		try {
			DataInputStream d;
			skipImages(d = new DataInputStream(getClass().getResourceAsStream("/i")),
					28 + imageSet);
			images[28] = readImage(d, 0, true);
			skipImages(d, 20);
			setLoadProgress(30720);
			for (int i = 0; i < 45; i++) {
				images[i + 49] = readImage(d, 0, true);
				setLoadProgress(30720 + i * 1592);
			}
			d.close();
		} catch (Exception e) {
		}
		// the leader slot must hold a controllable hero
		pickLeader: {
			// Takes the last living aiMode 0 hero that is not in the party.
			if (equippedSlots[0] == -1) {
				byte found = -1;
				for (int i = 0; i < Battle.heroes.length; i++) {
					Hero hero;
					if ((hero = Battle.heroes[i]).health > 0 && hero.aiMode == 0) {
						// a hero already in the party keeps the free one found before
						byte before = found;
						found = (byte) i;
						for (int j = 0; j < 4; j++) {
							if (equippedSlots[j] == i) {
								found = before;
								break;
							}
						}
					}
				}
				// If none is free, the last party place holding such a hero moves to place 0. If
				// there is no such hero at all, the leader stays empty.
				if (found < 0) {
					int i = 4;
					byte slot;
					Hero hero;
					do {
						if (--i < 0) {
							break pickLeader;
						}
					} while ((slot = equippedSlots[i]) < 0
							|| (hero = Battle.heroes[slot]).health <= 0 || hero.aiMode != 0);
					equippedSlots[0] = equippedSlots[i];
					equippedSlots[i] = -1;
				} else {
					equippedSlots[0] = found;
					autoAssignWeapons(Battle.heroes[found]);
				}
			}
		}
		// Empty places 1 to 3 take the first living hero not yet placed. Only aiMode 0 heroes get
		// their equipment chosen.
		for (int i = 1; i < 4; i++) {
			if (equippedSlots[i] < 0) {
				for (int j = 0; j < Battle.heroes.length; j++) {
					Hero hero;
					if ((hero = Battle.heroes[j]).health > 0) {
						boolean free = true;
						for (int k = 0; k < 4; k++) {
							if (equippedSlots[k] == j) {
								free = false;
								break;
							}
						}
						if (free) {
							equippedSlots[i] = (byte) j;
							if (hero.aiMode == 0) {
								autoAssignWeapons(hero);
							}
						}
					}
					if (equippedSlots[i] >= 0) {
						break;
					}
				}
			}
		}
		this.panelLocked = false;
		this.selectedSlot = 0;
		this.selectedField = 0;
		this.slotPanelOpen = false;
		// At most one hint per fight, the first not yet seen: hint 2 always, hint 3 once hero 10,
		// 11 or 12 is alive, and hint 4 once hero 13 is alive. Hint n uses stageTexts[n + 24].
		int hint = -1;
		if (!eventDone[2]) {
			hint = 2;
		} else if (!eventDone[3]) {
			if (Battle.heroes[11].health > 0 || Battle.heroes[10].health > 0
					|| Battle.heroes[12].health > 0) {
				hint = 3;
			}
		} else if (!eventDone[4] && Battle.heroes[13].health > 0) {
			hint = 4;
		}
		if (hint >= 0) {
			eventDone[hint] = true;
			String[] lines = TextRenderer.formatLines(TextRenderer.wrap(
					stageTexts[hint + 26 - 2], 229, 3));
			this.partySetupMenu.add((byte) 2, lines);
			// The hint fills the screen from y 116 down.
			this.partySetupMenu.top = 116;
			this.partySetupMenu.height = 240 - this.partySetupMenu.top;
			this.partySetupMenu.top = 240 - this.partySetupMenu.height;
			this.partySetupMenu.rightItem.setVisible(false);
			this.partySetupMenu.wraps = false;
			this.partySetupMenu.layout();
			this.pendingNotice = true;
		}
		setLoadProgress(102400);
	}

	/**
	 * Draws the party screen: place tabs, hero stats and sprite, the three item rows with skill
	 * warnings, and the detail text of the selected row.
	 */
	private void drawPartyScreen() {
		emptySlotSprite.tick();
		// Every sixth frame also counts the warning blink down. warnTimer 8 gives eight toggles
		// and ends with the warning shown.
		if (++blinkCounter > 5) {
			blinkCounter = 0;
			this.scrollPhase += this.blinkDir;
			if (this.scrollPhase == 2 || this.scrollPhase == 0) {
				this.blinkDir = (byte) -this.blinkDir;
			}
			if (this.warnTimer > 0) {
				this.warnTimer--;
				this.warnBlink = !this.warnBlink;
				if (this.warnTimer == 0) {
					this.warnBlink = true;
				}
			}
		}
		// tabs are drawn so that the selected side overlaps the others
		if (this.selectedSlot < 2) {
			int i = 4;
			while (--i >= 0) {
				int x = 50 + (i << 3);
				drawPanel(x, 10, 16, 5, false, false);
				graphics.setColor(Battle.slotColors[i]);
				graphics.fillRect(x, 10, 16, 5);
				graphics.setColor(Battle.slotBorderColors[i]);
				graphics.drawRect(x, 10, 16, 5);
			}
		} else {
			for (int i = 0; i < 4; i++) {
				int x = 50 + (i << 3);
				drawPanel(x, 10, 16, 5, false, false);
				graphics.setColor(Battle.slotColors[i]);
				graphics.fillRect(x, 10, 16, 5);
				graphics.setColor(Battle.slotBorderColors[i]);
				graphics.drawRect(x, 10, 16, 5);
			}
		}
		int tabX = 50 + (this.selectedSlot << 3);
		drawPanel(tabX, 9, 16, 5, false, false);
		drawPanel(40, 16, 239, 90, false, !this.slotPanelOpen);
		graphics.setColor(this.frameColor);
		graphics.drawLine(tabX - 1, 14, tabX + 16 + 1, 14);
		graphics.setColor(Battle.slotColors[this.selectedSlot]);
		graphics.fillRect(tabX, 9, 16, 5);
		graphics.setColor(Battle.slotBorderColors[this.selectedSlot]);
		graphics.drawRect(tabX, 9, 16, 5);
		byte heroIdx;
		// A dead or empty place shows the placeholder sprite.
		if ((heroIdx = equippedSlots[this.selectedSlot]) >= 0
				&& Battle.heroes[heroIdx].health > 0) {
			Hero hero;
			(hero = Battle.heroes[heroIdx]).sprite.setFrame(0, 0);
			hero.sprite.draw(153, 46);
		} else {
			emptySlotSprite.draw(153, 46);
		}
		if (heroIdx >= 0) {
			Hero hero = Battle.heroes[heroIdx];
			TextRenderer.drawText(4, heroNames[equippedSlots[this.selectedSlot]], 45, 19, 20);
			TextRenderer.drawText(4, strings[42], 45, 48, 20);
			TextRenderer.drawText(3, new StringBuffer().append("").append(hero.power & 0xff)
					.toString(), 150, 48, 17);
			int y1 = 48 + TextRenderer.lineHeight(3);
			TextRenderer.drawText(4, strings[43], 45, y1, 20);
			TextRenderer.drawText(3, new StringBuffer().append("").append(hero.defense & 0xff)
					.toString(), 150, y1, 17);
			int y2 = y1 + TextRenderer.lineHeight(3);
			TextRenderer.drawText(4, strings[44], 45, y2, 20);
			TextRenderer.drawText(3, new StringBuffer().append("").append(hero.skill & 0xff)
					.toString(), 150, y2, 17);
		}
		this.warnAvailable = false;
		// Item rows are at y 18, 43 and 68. The icon beside a row depends on the skill gap, the
		// required skill minus the hero's. A gap of 1 to 10 draws images[19]; a gap of 11 or more
		// blinks images[15] and sets warnAvailable. Skill 20 against a requirement of 33 is a gap
		// of 13.
		drawPanel(189, 16, 90, 90, false, this.slotPanelOpen);
		byte equipIdx;
		if ((equipIdx = equippedSlots[this.selectedSlot]) >= 0) {
			Hero hero = Battle.heroes[equipIdx];
			Image slots = images[29];
			graphics.drawRegion(slots, 0, 0, slots.getWidth(), slots.getHeight() >> 1, 0, 191, 18, 20);
			int gap;
			if ((gap = (Battle.itemStats[hero.mainWeapon].requiredSkill & 0xff)
					- (hero.skill & 0xff)) > 0 && gap < 11) {
				graphics.drawImage(images[19], 277, 18, 24);
			} else if (gap >= 11) {
				if (this.warnBlink) {
					graphics.drawImage(images[15], 277, 18, 24);
				}
				this.warnAvailable = true;
			}
			graphics.drawImage(images[49 + hero.mainWeapon], 234, 32, 3);
			graphics.drawRegion(slots, 0, slots.getHeight() >> 1, slots.getWidth(),
					slots.getHeight() >> 1, 0, 191, 43, 20);
			if (hero.offHand >= 0) {
				int offGap;
				if ((offGap = (Battle.itemStats[hero.offHand].requiredSkill & 0xff)
						- (hero.skill & 0xff)) > 0 && offGap < 11) {
					graphics.drawImage(images[19], 277, 43, 24);
				} else if (offGap >= 11) {
					if (this.warnBlink) {
						graphics.drawImage(images[15], 277, 43, 24);
					}
					this.warnAvailable = true;
				}
				graphics.drawImage(images[49 + hero.offHand], 234, 57, 3);
			} else {
				graphics.drawImage(images[30], 234, 57, 3);
			}
			graphics.drawImage(images[14], 191, 68, 20);
			if (hero.gear >= 0) {
				int gearGap;
				if ((gearGap = (Battle.itemStats[hero.gear].requiredSkill & 0xff)
						- (hero.skill & 0xff)) > 0 && gearGap < 11) {
					graphics.drawImage(images[19], 277, 68, 24);
				} else if (gearGap >= 11) {
					if (this.warnBlink) {
						graphics.drawImage(images[15], 277, 68, 24);
					}
					this.warnAvailable = true;
				}
			}
			if (hero.gear >= 0) {
				graphics.drawImage(images[49 + hero.gear], 234, 82, 3);
			}
			if (this.slotPanelOpen && this.selectedSlot == this.selectedSlot) {
				// The cursor row sits at 16 + field * 25 + 16, which is 32, 57 or 82.
				int y = 16 + this.selectedField * 25 + 12 + 4;
				if (!this.panelLocked) {
					Image arrows = images[25];
					// images[27] replaces the arrows on the main row unless item 5 or 7 is
					// unlocked, and on the gear row unless item 31 or 32 is unlocked.
					if (this.selectedField != 1) {
						byte field;
						boolean hasChoice;
						if ((field = this.selectedField) == 0) {
							if (itemUnlocked[5] || itemUnlocked[7]) {
								hasChoice = true;
							} else {
								hasChoice = false;
							}
						} else if (field == 2 && (itemUnlocked[31] || itemUnlocked[32])) {
							hasChoice = true;
						} else {
							hasChoice = false;
						}
						if (!hasChoice) {
							arrows = images[27];
						}
					}
					graphics.drawRegion(arrows, 0, 0, 8, 14, 0, 184 - this.scrollPhase, y, 6);
					graphics.drawRegion(arrows, 8, 0, 8, 14, 0, 277 + this.scrollPhase, y, 6);
				} else {
					// Locked rows draw the two arrow halves swapped.
					graphics.drawRegion(images[25], 8, 0, 8, 14, 0, 184 - this.scrollPhase, y, 6);
					graphics.drawRegion(images[25], 0, 0, 8, 14, 0, 277 + this.scrollPhase, y, 6);
				}
			}
		}
		// With the rows closed, the arrows show that LEFT and RIGHT change the place and UP and
		// DOWN change the hero.
		if (!this.slotPanelOpen) {
			Image arrows = images[2];
			graphics.drawRegion(images[25], 0, 0, 8, 14, 0, 35 - this.scrollPhase, 60, 6);
			graphics.drawRegion(images[25], 8, 0, 8, 14, 0, 258 + this.scrollPhase + 20, 60, 6);
			graphics.drawRegion(arrows, 0, 0, arrows.getWidth(), arrows.getHeight() >> 1, 0, 100,
					16 - this.scrollPhase - 6, 33);
			graphics.drawRegion(arrows, 0, arrows.getHeight() >> 1, arrows.getWidth(),
					arrows.getHeight() >> 1, 0, 100, 107 + this.scrollPhase - 2, 17);
		}
		drawPanel(40, 114, 239, 99, true, false);
		byte detailIdx;
		if (this.slotPanelOpen && (detailIdx = equippedSlots[this.selectedSlot]) >= 0) {
			Hero hero = Battle.heroes[detailIdx];
			byte itemIdx = 0;
			if (this.selectedField == 0) {
				itemIdx = hero.mainWeapon;
			} else if (this.selectedField == 1) {
				itemIdx = hero.offHand;
			} else if (this.selectedField == 2) {
				itemIdx = hero.gear;
			}
			if (itemIdx >= 0) {
				ItemStats stats = Battle.itemStats[itemIdx];
				TextRenderer.drawText(1, itemNames[itemIdx], 159, 115, 17);
				int y1 = 115 + (TextRenderer.lineHeight(1) + 8);
				TextRenderer.setFont(3, 4);
				TextRenderer.drawString(new StringBuffer().append(strings[42]).append(": ~")
						.append(stats.requiredPower & 0xff).toString(), 44, y1, 20);
				int y2 = y1 + TextRenderer.lineHeight(3);
				TextRenderer.setFont(3, 4);
				TextRenderer.drawString(new StringBuffer().append(strings[49]).append(": ~")
						.append(stats.requiredSkill & 0xff).toString(), 44, y2, 20);
				int y3 = y2 + TextRenderer.lineHeight(3);
				if (itemIdx >= 0 && itemIdx < 28) {
					TextRenderer.setFont(3, 4);
					// Off-hand items 21 to 27 show attack plus half the hero's skill: attack 10
					// and skill 30 give 25.
					if (itemIdx >= 21) {
						TextRenderer.drawString(new StringBuffer().append(strings[45]).append(": ~")
								.append((stats.attack & 0xff)
										+ ((Battle.heroes[equippedSlots[this.selectedSlot]].skill & 0xff) >> 1))
								.toString(), 44, y3, 20);
					} else {
						TextRenderer.drawString(new StringBuffer().append(strings[45]).append(": ~")
								.append(stats.attack & 0xff).toString(), 44, y3, 20);
					}
					// The second stat column starts two lines up, level with the power line, at x
					// 153.
					int y4 = y3 - (TextRenderer.lineHeight(3) << 1);
					TextRenderer.setFont(3, 4);
					TextRenderer.drawString(new StringBuffer().append(strings[47]).append(": ~")
							.append(stats.accuracy & 0xff).toString(), 153, y4, 20);
					int y5 = y4 + TextRenderer.lineHeight(3);
					TextRenderer.setFont(3, 4);
					TextRenderer.drawString(new StringBuffer().append(strings[46]).append(": ~")
							.append(stats.defense & 0xff).toString(), 153, y5, 20);
					int y6 = y5 + TextRenderer.lineHeight(3);
					TextRenderer.setFont(3, 4);
					TextRenderer.drawString(new StringBuffer().append(strings[48]).append(": ~")
							.append(strings[65 + stats.element]).toString(), 153, y6, 20);
					return;
				}
				if (itemIdx >= 30 && itemIdx < 36) {
					TextRenderer.setFont(3, 4);
					TextRenderer.drawString(new StringBuffer().append(strings[50]).append(": ~")
							.append(stats.attack & 0xff).toString(), 44, y3, 20);
					return;
				}
				TextRenderer.setFont(3, 4);
				TextRenderer.drawString(new StringBuffer().append(strings[46]).append(": ~")
						.append(stats.defense & 0xff).toString(), 44, y3, 20);
			}
		}
	}

	/**
	 * Ends a run: enters the slot money into the hiscores, saves with progress -1, and builds the
	 * score page.
	 */
	private Menu createResultMenu() {
		this.continueItem.setVisible(false);
		this.mainMenu.layout();
		int score = slotMoney[currentSlot];
		int rank = 0;
		// insert the score into the hiscore table
		while (rank < 5) {
			if (score <= hiscoreScores[rank]) {
				rank++;
				continue;
			}
			int i = 5;
			while (--i > rank) {
				hiscoreScores[i] = hiscoreScores[i - 1];
				hiscoreNames[i] = hiscoreNames[i - 1];
			}
			hiscoreScores[rank] = score;
			hiscoreNames[rank] = slotNames[currentSlot];
			break;
		}
		buildHiscoreMenu();
		updatePlayTime(false);
		progress = -1;
		saveGame(currentSlot + 1);
		saveGame(0);
		Menu m = new Menu(0, 240, 1);
		m.add((byte) 5, new StringBuffer().append(strings[88]).append(" ")
				.append(score).toString());
		int total;
		int hours = (total = (int) (playTimes[currentSlot] / 1000L)) / 3600;
		int rest;
		int minutes = (rest = total - hours * 3600) / 60;
		int seconds = rest - minutes * 60;
		this.timeHours = "";
		if (hours < 10) {
			this.timeHours = new StringBuffer().append(this.timeHours).append("0").append(hours).toString();
		} else {
			this.timeHours = new StringBuffer().append("").append(hours).toString();
		}
		this.timeMinutes = "";
		if (minutes < 10) {
			this.timeMinutes = new StringBuffer().append(this.timeMinutes).append("0").append(minutes).toString();
		} else {
			this.timeMinutes = new StringBuffer().append("").append(minutes).toString();
		}
		this.timeSeconds = "";
		if (seconds < 10) {
			this.timeSeconds = new StringBuffer().append(this.timeSeconds).append("0").append(seconds).toString();
		} else {
			this.timeSeconds = new StringBuffer().append("").append(seconds).toString();
		}
		m.add((byte) 5, new StringBuffer().append(strings[30]).append(": ").append(this.timeHours)
				.append(":").append(this.timeMinutes).append(":").append(this.timeSeconds).toString());
		m.add((byte) 5, new StringBuffer().append(strings[37]).append(": ")
				.append(slotRank[currentSlot]).append("%").toString());
		m.scrollY = 240 - TextRenderer.fontHeight(1) * 3 >> 1;
		m.menuType = 34;
		m.leftItem = new MenuItem((byte) 3, images[3]);
		m.leftItem.owner = m;
		m.handler = this;
		m.layout();
		return m;
	}

	/**
	 * Draws the map: auto-scroll, the looping backdrop, the markers, the top pictures, and the
	 * bottom panel with stage details or text.
	 */
	private void drawMap() {
		if (this.scrolling) {
			// Auto-scroll moves 2 pixels per frame until scrollX - 160 is within 1 of -offset,
			// using the same wrap as panning.
			int target = -columns[currentStage].offset;
			if (Math.abs(this.scrollX - 160 - target) <= 1) {
				this.scrolling = false;
			} else {
				if (this.scrollRight) {
					this.scrollX += 2;
				} else {
					this.scrollX -= 2;
				}
				if (this.scrollX - 160 < -this.mapWidth) {
					this.scrollX += this.mapWidth - 1;
				}
				if (this.scrollX - 160 >= 0) {
					this.scrollX -= this.mapWidth - 1;
				}
			}
		}
		if (++blinkCounter > 5) {
			blinkCounter = 0;
			this.scrollPhase += this.blinkDir;
			if (this.scrollPhase == 2 || this.scrollPhase == 0) {
				this.blinkDir = (byte) -this.blinkDir;
			}
		}
		graphics.setColor(6185);
		graphics.fillRect(0, 0, 320, 240);
		// the map wraps around, so it is drawn three times
		graphics.drawImage(images[96], this.scrollX, 17, 20);
		graphics.drawImage(images[96], this.scrollX + this.mapWidth, 17, 20);
		graphics.drawImage(images[96], this.scrollX - this.mapWidth, 17, 20);
		// Marker 17 is left out here and drawn later, above the top pictures, when visible. Every
		// other marker is drawn at up to three copies, those lying between x -10 and 330.
		int total = 26 + extraColumns.length;
		for (int i = 0; i < total; i++) {
			if (i != 17) {
				Column column;
				if (i < 26) {
					column = columns[i];
				} else {
					column = extraColumns[i - 26];
				}
				column.tick();
				int x1;
				if ((x1 = column.offset + this.scrollX) > -10 && x1 < 330) {
					column.draw(this.scrollX, 17);
				}
				int x2;
				if ((x2 = column.offset + this.scrollX + this.mapWidth) > -10 && x2 < 330) {
					column.draw(this.scrollX + this.mapWidth, 17);
				}
				int x3;
				if ((x3 = column.offset + this.scrollX - this.mapWidth) > -10 && x3 < 330) {
					column.draw(this.scrollX - this.mapWidth, 17);
				}
			}
		}
		graphics.drawImage(images[95], 160, 0, 17);
		graphics.drawImage(images[94], 0, images[95].getHeight(), 20);
		this.mapDecorTop.setFrame(4, 0);
		this.mapDecorBottom.setFrame(2, 0);
		this.mapDecorTop.draw(200, 25);
		this.mapDecorBottom.draw(50, 180);
		Column special;
		if ((special = columns[17]).visible) {
			special.tick();
			special.draw(200 - special.offset, -special.offsetY + 25);
		}
		if (!this.dialogueShown) {
			drawMenuPanel();
			if (!this.panelAnimating && !this.scrollActive) {
				TextRenderer.setFont(3, 4);
				byte label;
				// Stages 24 and 25 are labelled 9 and 20, and stage 0 shows strings[76].
				if ((label = currentStage) == 24) {
					label = 9;
				} else if (label == 25) {
					label = 20;
				}
				if (currentStage > 0) {
					TextRenderer.drawString(new StringBuffer().append(strings[53]).append(":~ ")
							.append(label).toString(), 50, 190, 20);
				} else {
					TextRenderer.drawString(new StringBuffer().append(strings[53]).append(":~ ")
							.append(strings[76]).toString(), 50, 190, 20);
				}
				TextRenderer.setFont(3, 4);
				// The element name is strings[70 + element].
				TextRenderer.drawString(new StringBuffer().append(strings[75]).append(":~ ")
						.append(strings[71 + stageTable[currentStage][5] - 1]).toString(), 50, 212, 20);
			}
			if (!this.scrollActive) {
				graphics.drawImage(images[44], this.scrollPhase, 10, 6);
				graphics.drawImage(images[45], 320 - this.scrollPhase, 10, 10);
				return;
			}
			if (!this.panelAnimating) {
				drawDialogueMenu(false);
				return;
			}
		} else {
			drawDialogueMenu(true);
		}
	}

	/**
	 * Draws the typed text panel and advances the typing by one character per call. withHeader
	 * adds the stage number and element lines of the description.
	 */
	private void drawDialogueMenu(boolean withHeader) {
		if (!this.scrollActive) {
			drawPanel(10, 20, 300, 190, true, false);
		}
		this.dialogueSprite.draw(270, 90);
		this.dialogueSprite.tick();
		if (withHeader) {
			TextRenderer.setFont(0, 1);
			byte label;
			if ((label = currentStage) == 24) {
				label = 9;
			} else if (label == 25) {
				label = 20;
			}
			if (currentStage > 0) {
				TextRenderer.drawString(new StringBuffer().append(strings[53]).append(":~ ")
						.append(label).toString(), 18, 48, 20);
			} else {
				TextRenderer.drawString(new StringBuffer().append(strings[53]).append(":~ ")
						.append(strings[76]).toString(), 18, 48, 20);
			}
			TextRenderer.setFont(3, 4);
			TextRenderer.drawString(new StringBuffer().append(strings[75]).append(": ~")
					.append(strings[71 + stageTable[currentStage][5] - 1]).toString(), 18, 65, 20);
		}
		// typewriter effect: reveal one character per frame
		if (this.typing) {
			// A line counts as done one character early, at length - 1, and typing moves on to the
			// next line.
			if (this.lineIndex < this.dialogueLines.length
					&& ++this.charIndex >= this.dialogueLines[this.lineIndex].length() - 1) {
				this.charIndex = 0;
				this.lineIndex++;
			}
		} else if (this.lineIndex < this.dialogueLines.length - 1 && ++this.cursorBlink >= 8) {
			this.cursorOn = !this.cursorOn;
			this.cursorBlink = 0;
		}
		short lastLine;
		// A page is 108 pixels: lines lineStart to lineStart + 108 / fontHeight(3), clamped to the
		// last line.
		if ((lastLine = (short) (this.lineStart + 108 / TextRenderer.fontHeight(3))) >= this.dialogueLines.length) {
			lastLine = (short) (this.dialogueLines.length - 1);
		}
		TextRenderer.setFont(3, 4);
		int y = 92;
		// Lines up to lineIndex draw from y 92. The line being typed shows its prefix with a block
		// cursor after it.
		for (int line = this.lineStart; line < this.lineIndex + 1; line++) {
			if (line >= this.lineIndex && this.typing) {
				if (line != this.lineIndex) {
					break;
				}
				TextRenderer.drawString(this.dialogueLines[line].substring(0, this.charIndex), 18, y, 20);
				graphics.setColor(13696976);
				graphics.fillRect(18 + TextRenderer.textWidth(3,
						this.dialogueLines[line].substring(0, this.charIndex)), y + 2, 14, 16);
			} else {
				if (line < this.dialogueLines.length) {
					TextRenderer.drawString(this.dialogueLines[line], 18, y, 20);
				}
				int cursorX;
				if (line == this.lineIndex && this.lineIndex < this.dialogueLines.length - 1 && this.cursorOn
						&& (cursorX = 18 + TextRenderer.textWidth(3, this.dialogueLines[line]) + 1) + 8 < 310) {
					graphics.setColor(13696976);
					graphics.fillRect(cursorX, y + 2, 14, 16);
				}
			}
			y += TextRenderer.fontHeight(3);
			// Typing stops when the page's last line, or the last line of the text, is nearly
			// complete, or when lineIndex has passed the end.
			if (this.dialogueSprite.state == 0
					&& (this.lineIndex >= lastLine && this.lineIndex < this.dialogueLines.length
							&& this.charIndex >= this.dialogueLines[this.lineIndex].length() - 2
							|| this.lineIndex >= this.dialogueLines.length
							|| this.lineIndex >= this.dialogueLines.length - 1
									&& this.charIndex == this.dialogueLines[this.lineIndex].length() - 2)) {
				this.typing = false;
				this.dialogueSprite.setState(1);
			}
		}
		// The up and down halves of images[24] show at the bottom when earlier or later lines
		// exist.
		if (!this.typing) {
			boolean canScrollUp = false;
			boolean canScrollDown = false;
			if (this.lineStart > 0) {
				canScrollUp = true;
			}
			if (this.lineIndex < this.dialogueLines.length - 1) {
				canScrollDown = true;
			}
			Image arrows;
			int half = (arrows = images[24]).getHeight() >> 1;
			int arrowY = 240 - (half << 1) - 1;
			if (canScrollUp) {
				graphics.setClip(0, arrowY - 1, 320, half);
				graphics.drawImage(arrows, 160, arrowY - 1, 17);
				graphics.setClip(0, 0, 320, 240);
			}
			if (canScrollDown) {
				graphics.setClip(0, arrowY + half, 320, half);
				graphics.drawImage(arrows, 160, arrowY, 17);
				graphics.setClip(0, 0, 320, 240);
			}
		}
	}

	/**
	 * Starts an opening slide from a 1 x 1 point at the rectangle's centre. yOffset 24 keeps the
	 * soft-key bar lowered until the full size is reached.
	 */
	private void startSlide(int x, int y, int w, int h) {
		this.panelStartX = (short) x;
		this.panelStartY = (short) y;
		this.panelStartW = (short) w;
		this.panelStartH = (short) h;
		this.panelX = (short) (x + (w >> 1));
		this.panelY = (short) (y + (h >> 1));
		this.panelW = 1;
		this.panelH = 1;
		this.panelAnimating = true;
		this.panelOpening = true;
		this.currentMenu.yOffset = 24;
	}

	/**
	 * Starts the closing slide toward the panel centre. pendingMenu must be set before it ends,
	 * because onSlideEnd then swaps it in.
	 */
	private void startClosingSlide() {
		this.panelAnimating = true;
		this.panelOpening = false;
		// The centre is stored as the end point, so a panel at x 60 that is 200 wide shrinks
		// toward 160.
		this.panelStartX = (short) (this.panelX + (this.panelW >> 1));
		this.panelStartY = (short) (this.panelY + (this.panelH >> 1));
	}

	/**
	 * Runs when a slide ends. After closing, it switches to pendingMenu and starts that menu's
	 * opening slide, with a rectangle chosen by menu type. After opening, it only adjusts the
	 * map menu's right key.
	 */
	private void onSlideEnd(boolean opened) {
		if (!opened) {
			this.currentMenu = this.pendingMenu;
		}
		switch (this.currentMenu.menuType) {
		// Menus 2, 5, 6 and 18 open in a 200-wide panel at x 60.
		case 2:
		case 5:
		case 6:
		case 18:
			if (!opened) {
				startSlide(60, this.currentMenu.scrollY - 10, 200, this.currentMenu.contentHeight + 14);
				return;
			}
			break;
		// Text pages and the item browser use a fixed 300-wide panel from y 10 down to 8 pixels
		// above the soft-key bar.
		case 3:
		case 4:
		case 19:
			if (!opened) {
				startSlide(10, 10, 300, 230 - images[42].getHeight() - 8);
				return;
			}
			break;
		// Confirmation panels are 300 wide and fitted around their text.
		case 7:
		case 12:
		case 22:
		case 23:
		case 25:
		case 32:
		case 126:
			if (!opened) {
				startSlide(10, this.currentMenu.scrollY - 10, 300, this.currentMenu.contentHeight + 14);
				return;
			}
			break;
		case 15:
			if (!opened) {
				// The map panel holds two text lines at the bottom, ending at y 232, with the
				// bar's width plus 8 left clear on each side. A 40-pixel bar gives x 48 and width
				// 224.
				int h = (TextRenderer.fontHeight(3) << 1) + 4;
				int y = 232 - h;
				int x = images[42].getWidth() + 8;
				startSlide(x, y, 320 - (x << 1), h);
				return;
			}
			// Once the map panel is open, its right key shows unless the opening text is playing.
			if (!this.scrollActive) {
				this.mapMenu.rightItem.setVisible(true);
				return;
			}
			break;
		case 34:
			// The score page has three rows of font 1.
			if (!opened) {
				startSlide(10, this.currentMenu.scrollY - 10, 300, TextRenderer.fontHeight(1) * 3 + 14);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current panel rectangle. The band shows only when no slide runs, and never behind
	 * the slot list.
	 */
	private void drawMenuPanel() {
		boolean band;
		if (this.currentMenu.menuType == 13) {
			band = false;
		} else {
			band = !this.panelAnimating;
		}
		drawPanel(this.panelX, this.panelY, this.panelW, this.panelH, band, false);
	}

	/**
	 * Tiles a 16-pixel pattern (images[21] when dark) clipped to the rectangle. The band steps 2
	 * pixels per call between 0 and h, using images[22] going down and images[23] going up. A
	 * double frame is drawn 1 and 2 pixels outside the rectangle.
	 */
	public final void drawPanel(int x, int y, int w, int h, boolean band, boolean dark) {
		graphics.setClip(x, y, w, h);
		Image tile = dark ? images[21] : images[20];
		for (int ty = y; ty < y + h; ty += 16) {
			for (int tx = x; tx < x + w; tx += 16) {
				graphics.drawImage(tile, tx, ty, 20);
			}
		}
		// a highlight band bouncing up and down inside the panel
		if (band) {
			Image bandImage = images[22];
			this.bandY += this.bandDir;
			if (this.bandY <= 0) {
				this.bandDir = 2;
			} else if (this.bandY >= h) {
				this.bandY = (short) h;
				this.bandDir = -2;
			}
			if (this.bandDir < 0) {
				bandImage = images[23];
			}
			for (int tx = x; tx < x + w; tx += 16) {
				graphics.drawImage(bandImage, tx, y + this.bandY, 20);
			}
		}
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(this.borderColor);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(this.frameColor);
		graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 2, 2);
		graphics.setColor(this.borderColor);
		graphics.drawLine(x + 1, y - 2, x + w - 1, y - 2);
		graphics.drawLine(x + 1, y + h + 2, x + w - 1, y + h + 2);
		graphics.drawLine(x - 2, y + 1, x - 2, y + h - 1);
		graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h - 1);
	}

	/**
	 * Steps iconIndex to the next or previous owned item of the column, with wrap. Coming back to
	 * the start means no other owned item exists. With list 3, 7, 9 where only 7 is owned,
	 * stepping from index 1 tries 2 and 0 and returns to 1, so iconHasNext turns false and the
	 * browser's left key hides.
	 */
	private void stepIconIndex(boolean forward) {
		byte index = this.iconIndex;
		this.iconHasNext = true;
		byte count = (byte) iconLists[this.iconColumn].length;
		do {
			if (forward) {
				if (++index >= count) {
					index = 0;
				}
			} else if (--index < 0) {
				index = (byte) (count - 1);
			}
		} while (index != this.iconIndex && !itemOwned[iconLists[this.iconColumn][index]]);
		if (this.iconIndex == index) {
			this.iconHasNext = false;
		}
		this.iconIndex = index;
		if (!this.iconHasNext) {
			this.equipMenu.leftItem.setVisible(false);
			return;
		}
		this.equipMenu.leftItem.setVisible(true);
	}

	/**
	 * A column is enabled only when it holds at least one owned item, which stepIconIndex needs
	 * to stop on a valid entry.
	 */
	private void updateColumnEnabled() {
		for (int i = 0; i < 8; i++) {
			boolean anyOwned = false;
			for (int j = 0; j < iconLists[i].length; j++) {
				byte item = iconLists[i][j];
				if (itemOwned[item]) {
					anyOwned = true;
					break;
				}
			}
			this.columnItems[i].setSelectable(anyOwned);
		}
	}

	/**
	 * Puts helpTexts[index] into menu as left-anchored lines. For items with stats (below 45) the
	 * text starts 8 lines down, and for others 4 lines down, leaving room for the stats above.
	 */
	private static void showItemText(int index, Menu menu) {
		menu.items.removeAllElements();
		menu.add((byte) 2, TextRenderer.formatLines(TextRenderer.wrap(
				helpTexts[index], 280, 3)));
		if (index < 45) {
			menu.top = TextRenderer.lineHeight(3) << 3;
			menu.height = 240 - menu.top;
		} else {
			menu.top = TextRenderer.lineHeight(3) << 2;
			menu.height = 240 - menu.top;
		}
		menu.anchor = Graphics.TOP | Graphics.LEFT;
		menu.layout();
		menu.offsetX = 20;
	}

	/**
	 * Draws the level-up page: one row per party place, showing previous > new power, defense and
	 * skill. The rows split 208 minus the title and bar heights into quarters. The first time with
	 * progress 22, only two rows show, and a band panel below them holds the notice.
	 */
	private void drawLevelUp() {
		TextRenderer.drawText(0, strings[64], 160, 10, 17);
		TextRenderer.fontHeight(3);
		TextRenderer.lineHeight(3);
		int y = 10 + TextRenderer.fontHeight(1) + 4;
		emptySlotSprite.tick();
		int rowH = 208 - y - images[42].getHeight() >> 2;
		int labelH = TextRenderer.lineHeight(4);
		int rows = 4;
		if (!eventDone[5] && progress == 22) {
			rows = 2;
			drawPanel(5, y + rowH + rowH + 8 + 8, 310, rowH + rowH + 8, true, false);
		}
		for (int i = 0; i < rows; i++) {
			drawPanel(5, y, 310, rowH, false, false);
			byte slot;
			if ((slot = equippedSlots[i]) >= 0) {
				int spriteY = y + (rowH >> 1) + 5;
				Hero hero = Battle.heroes[slot];
				TextRenderer.drawText(1, heroNames[slot], 53, y + 2, 17);
				if (hero.health >= 0) {
					hero.sprite.draw(23, spriteY + 10);
					int textY = y + 2;
					TextRenderer.drawText(4, strings[42], 115, textY, 17);
					TextRenderer.drawText(3, new StringBuffer().append(hero.previousPower).append(" > ")
							.append(hero.power).toString(), 115, textY + labelH, 17);
					TextRenderer.drawText(4, strings[43], 192, textY, 17);
					TextRenderer.drawText(3, new StringBuffer().append(hero.previousDefense).append(" > ")
							.append(hero.defense).toString(), 192, textY + labelH, 17);
					TextRenderer.drawText(4, strings[44], 269, textY, 17);
					TextRenderer.drawText(3, new StringBuffer().append(hero.previousSkill).append(" > ")
							.append(hero.skill).toString(), 269, textY + labelH, 17);
				} else {
					emptySlotSprite.draw(43, spriteY);
				}
			}
			y += rowH + 8;
		}
		TextRenderer.setFont(3, 4);
	}

	/**
	 * Shows the bar at value out of 102400; for example, 51200 draws 140 of 280 pixels. A negative
	 * value hides the bar. Repaints at once.
	 */
	public static void setLoadProgress(int value) {
		if (value >= 0) {
			loading = true;
			barWidth = (short) (barMaxWidth * value / 102400);
		} else {
			loading = false;
		}
		repaintNow();
	}

	/**
	 * Cycles the selected row's item to the next unlocked item in its range. Main weapons run 0 to
	 * 18 with wrap. Off-hands run through none (-1), 19 to 29 and 36 to 44, skipping 28 and the
	 * gear range 30 to 35. Gear runs 30 to 34. Going forward from off-hand 27, item 28 is passed
	 * over and 29 is taken if unlocked.
	 */
	private void cycleHeroItem(boolean forward) {
		Hero hero = Battle.heroes[equippedSlots[this.selectedSlot]];
		int item = 0;
		if (this.selectedField == 0) {
			item = hero.mainWeapon;
		} else if (this.selectedField == 1) {
			item = hero.offHand;
		} else if (this.selectedField == 2) {
			item = hero.gear;
		}
		do {
			if (forward) {
				item++;
				if (this.selectedField == 0 && item == 19) {
					item = 0;
				} else if (this.selectedField == 1 && item == 30) {
					item = 36;
				} else if (this.selectedField == 1 && item > 44) {
					item = -1;
				} else if (this.selectedField == 1 && item == 0) {
					item = 19;
				} else if (this.selectedField == 2 && item == 36) {
					item = 30;
				}
			} else {
				item--;
				if (this.selectedField == 0 && item < 0) {
					item = 18;
				} else if (this.selectedField == 1 && item == -2) {
					item = 44;
				} else if (this.selectedField == 1 && item < 19) {
					item = -1;
				} else if (this.selectedField == 1 && item == 35) {
					item = 29;
				} else if (this.selectedField == 2 && item < 30) {
					item = 35;
				}
			}
		} while ((this.selectedField != 0 || !itemUnlocked[item])
				&& (this.selectedField == 1 && item != 28 ? item != -1 && (item < 0 || !itemUnlocked[item])
						: this.selectedField != 2 || !itemUnlocked[item] || item == 35));
		if (this.selectedField == 0) {
			hero.mainWeapon = (byte) item;
			return;
		}
		if (this.selectedField == 1) {
			hero.offHand = (byte) item;
			return;
		}
		if (this.selectedField == 2) {
			hero.gear = (byte) item;
		}
	}

	/**
	 * Chooses main weapon, off-hand and gear for hero from unlocked items, weighted by the stage's
	 * element. An item is usable when hero skill + 11 exceeds its required skill, a gap of at most
	 * 10, and the hero's power meets its required power.
	 */
	private static void autoAssignWeapons(Hero hero) {
		byte element = stageTable[currentStage][5];
		boolean rareTaken = false;
		// Only one party member may hold main weapons 16 to 18. If another member holds one, the
		// search stops at 15.
		for (int i = 0; i < 4; i++) {
			byte slot;
			if ((slot = equippedSlots[i]) >= 0 && Battle.heroes[slot].mainWeapon >= 16
					&& Battle.heroes[slot].mainWeapon <= 18 && slot != hero.id) {
				rareTaken = true;
				break;
			}
		}
		byte best = 0;
		int bestValue = 0;
		int limit = 16;
		if (!rareTaken) {
			limit = 19;
		}
		// pick the strongest usable weapon, weighted by the stage element
		for (int i = 0; i < limit; i++) {
			if (itemUnlocked[i]) {
				ItemStats stats = Battle.itemStats[i];
				if ((hero.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && hero.power >= stats.requiredPower) {
					// Matching the stage's bonus element adds half, and matching its penalty
					// element removes half, so attack 20 becomes 30 or 10. Ties keep the lower
					// index, and item 0 remains when nothing qualifies.
					int value = stats.attack & 0xff;
					if (stats.element == Hero.bonusElement[element]) {
						value += value >> 1;
					}
					if (stats.element == Hero.penaltyElement[element]) {
						value -= value >> 1;
					}
					if (value > bestValue) {
						best = (byte) i;
						bestValue = value;
					}
				}
			}
		}
		hero.mainWeapon = best;
		boolean shieldTaken = false;
		// Shields 36 to 39 are also limited to one per party. When one is taken, a hero whose
		// defense is at least its skill gets item 19, or item 20 when usable; otherwise the
		// strongest usable item of 21 to 27, or none. When no shield is taken, the hero gets the
		// last usable item of 36 to 39, defaulting to 36.
		for (int i = 0; i < 4; i++) {
			byte slot;
			if ((slot = equippedSlots[i]) >= 0 && Battle.heroes[slot].offHand >= 36
					&& Battle.heroes[slot].offHand <= 39 && slot != hero.id) {
				shieldTaken = true;
				break;
			}
		}
		byte offHand;
		if (shieldTaken) {
			if ((hero.defense & 0xff) >= (hero.skill & 0xff)
					&& (hero.skill & 0xff) + 11 > (Battle.itemStats[19].requiredSkill & 0xff)) {
				offHand = 19;
				if (itemUnlocked[20] && (hero.skill & 0xff) + 11 > (Battle.itemStats[20].requiredSkill & 0xff)) {
					offHand = 20;
				}
			} else {
				offHand = -1;
				for (int i = 21; i < 28; i++) {
					if (itemUnlocked[i]) {
						ItemStats stats = Battle.itemStats[i];
						if ((hero.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && hero.power >= stats.requiredPower
								&& (offHand == -1 || (stats.attack & 0xff) > (Battle.itemStats[offHand].attack & 0xff))) {
							offHand = (byte) i;
						}
					}
				}
			}
		} else {
			offHand = 36;
			for (int i = 36; i <= 39; i++) {
				if (itemUnlocked[i]) {
					ItemStats stats = Battle.itemStats[i];
					if ((hero.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && hero.power >= stats.requiredPower) {
						offHand = (byte) i;
					}
				}
			}
		}
		hero.offHand = offHand;
		// Gear is the strongest usable item of 30 to 35, starting from 30.
		byte gear = 30;
		for (int i = 30; i < 36; i++) {
			if (itemUnlocked[i]) {
				ItemStats stats = Battle.itemStats[i];
				if ((hero.skill & 0xff) + 11 > (stats.requiredSkill & 0xff) && hero.power >= stats.requiredPower
						&& (stats.attack & 0xff) > (Battle.itemStats[gear].attack & 0xff)) {
					gear = (byte) i;
				}
			}
		}
		hero.gear = gear;
	}

	/**
	 * Starts typing a question text. Before the answer, both keys show. After it, the right key
	 * hides, and days 6 and 9 may add a line depending on the answer and on whether hero 11 or
	 * hero 12 is alive.
	 */
	private void showChoiceText(boolean flag, int textIdx) {
		if (this.dialogueSprite == null) {
			this.dialogueSprite = new Column(60);
			Animation.load();
		}
		String suffix = "";
		if (this.choiceLocked) {
			this.dialogMenu.rightItem.setVisible(false);
			if (dayCount == 6 && choiceMade[4] && Battle.heroes[11].health > 0) {
				suffix = new StringBuffer().append("||").append(choiceTexts[24]).toString();
			} else if (dayCount == 9 && !choiceMade[7] && Battle.heroes[12].health > 0) {
				suffix = new StringBuffer().append("||").append(choiceTexts[25]).toString();
			}
		} else {
			this.dialogMenu.rightItem.setVisible(true);
		}
		this.dialogueShown = true;
		this.dialogueLines = TextRenderer.wrap(new StringBuffer().append(choiceTexts[textIdx])
				.append(suffix).toString(), 284, 3);
		this.lineIndex = 0;
		this.lineStart = 0;
		this.charIndex = 0;
		this.typing = true;
		this.dialogueSprite.setState(0);
	}

	/**
	 * Records the answer for dayCount and shows text choice * 3 + 1 for yes or choice * 3 + 2 for
	 * no (day 5, no gives 11). It picks the next stageIndex from this answer and earlier ones. A
	 * yes on day 6 removes hero 11, and a no on day 9 removes hero 12. Saves afterwards.
	 */
	private void answerChoice(boolean accepted) {
		this.choiceLocked = true;
		int choice = dayCount - 2;
		choiceMade[choice] = accepted;
		showChoiceText(true, choice * 3 + (accepted ? 1 : 2));
		// the choices decide which stage sequence follows
		switch (dayCount) {
		case 3:
			if (choiceMade[0]) {
				stageIndex = 3;
				break;
			}
			stageIndex = 4;
			break;
		case 4:
			stageIndex = 5;
			break;
		case 5:
			if (choiceMade[0]) {
				stageIndex = 6;
			} else {
				stageIndex = 7;
			}
			if (choiceMade[3]) {
				stageIndex += 2;
			}
			break;
		case 6:
			if (choiceMade[4]) {
				stageIndex = 10;
				Battle.heroes[11].health = 0;
				break;
			}
			stageIndex = 11;
			break;
		case 7:
			if (choiceMade[5]) {
				stageIndex = 12;
				break;
			}
			stageIndex = 13;
			break;
		case 8:
			if (choiceMade[5]) {
				stageIndex = 14;
			} else {
				stageIndex = 15;
			}
			if (choiceMade[6]) {
				stageIndex += 2;
			}
			break;
		case 9:
			if (!choiceMade[7]) {
				Battle.heroes[12].health = 0;
			}
			stageIndex = 18;
			break;
		default:
			stageIndex++;
			break;
		}
		saveGame(currentSlot + 1);
		updatePlayTime(true);
	}

	/**
	 * sessionStart holds the low 32 bits of the clock, and the int subtraction wraps the same way.
	 * The added interval is therefore correct unless a period spans more than about 24 days.
	 * currentSlot must be 0 to 2 here. slotProgress is a percentage of 19 battles: battlesWon 7
	 * gives 700 / 19 = 36.
	 */
	private static void updatePlayTime(boolean save) {
		playTimes[currentSlot] += (int) System.currentTimeMillis() - sessionStart;
		sessionStart = (int) System.currentTimeMillis();
		slotProgress[currentSlot] = (byte) (100 * battlesWon / 19);
		if (save) {
			saveGame(0);
		}
	}

	/**
	 * Blocks while the battle banner plays. bannerTextY falls from 250 by 10 per 30 ms frame and
	 * stops falling at 130 after 12 frames; the loop also waits for the overlay animation. Setting
	 * battleFadeFlag after the fade keeps the battle screen black behind the banner.
	 */
	public final void showBanner() {
		this.bannerTextY = 250;
		this.battle.overlay.setState(0);
		battleRunning = true;
		battleReady = false;
		battleFadeOut = true;
		battleFadeFlag = false;
		runFade(false);
		battleFadeFlag = true;
		do {
			if (battleFadeOut) {
				this.bannerTextY -= 10;
			}
			repaintNow();
			delay(30);
			if (this.bannerTextY <= 130) {
				battleFadeOut = false;
			}
		} while ((this.battle.overlay.animating || battleFadeOut) && battleRunning);
		battleRunning = true;
	}

	/**
	 * Starts a new run in slot: an optional battle reset, resetProgress, and cleared money, time
	 * and progress for the slot, then both records are saved. The slot record written is
	 * currentSlot + 1, so callers pass currentSlot.
	 */
	private static void startDialogue(int slot, boolean resetBattle, boolean full) {
		if (resetBattle) {
			Battle.resetBattle(true);
		}
		resetProgress(full);
		slotMoney[slot] = 0;
		playTimes[slot] = 0L;
		slotProgress[slot] = 0;
		saveGame(0);
		saveGame(currentSlot + 1);
	}

	/**
	 * Rebuilds the hiscore table: a title, then five lines of rank, name, padding and score,
	 * padded to 280 pixels.
	 */
	private void buildHiscoreMenu() {
		this.hiscoreMenu = new Menu(0, 240, 1);
		MenuItem hiscoreTitle;
		(hiscoreTitle = new MenuItem((byte) 5, strings[19])).font = 1;
		this.hiscoreMenu.addItem(hiscoreTitle);
		for (int i = 0; i < 5; i++) {
			String label;
			int remainWidth;
			// the degree sign marks a padding run whose width follows as a char
			if ((remainWidth = 280
					- TextRenderer.textWidth(
							0,
							new StringBuffer().append(hiscoreNames[i])
									.append(hiscoreScores[i]).append(i + 1)
									.append(". ").toString())) > 50) {
				// Above 50 pixels, the label carries an extra degree-delimited 2 before a run of
				// remainWidth - 50; for remainWidth 170, that run is 120.
				label = new StringBuffer().append(i + 1)
						.append(". ")
						.append(hiscoreNames[i])
						.append('\u00b0')
						.append('2')
						.append('\u00b0')
						.append((char) (remainWidth - 50))
						.append(hiscoreScores[i])
						.toString();
			} else {
				label = new StringBuffer().append(i + 1)
						.append(". ")
						.append(hiscoreNames[i])
						.append('\u00b0')
						.append((char) remainWidth)
						.append(hiscoreScores[i])
						.toString();
			}
			MenuItem item = new MenuItem((byte) 5, label);
			this.hiscoreMenu.addItem(item);
		}
		this.hiscoreMenu.rightItem = new MenuItem((byte) 3,
				images[5]);
		this.hiscoreMenu.menuType = 7;
		this.hiscoreMenu.handler = this;
		this.hiscoreMenu.layout();
		this.hiscoreMenu.scrollY = 240 - this.hiscoreMenu.contentHeight >> 1;
	}

	/**
	 * Blocks while a fade runs: eight repaints about 30 ms apart, with drawFade stepping the level
	 * on each. When fadeBusy holds an overlay, the fade starts from that level and takes fewer
	 * frames; held at 4, a fade-in paints levels 4, 5, 6 and 7. A fade-in ends with one more
	 * repaint without the overlay.
	 */
	public final void runFade(boolean in) {
		if (in) {
			fadeIn = true;
			fadeOut = false;
			if (!fadeBusy) {
				fadeLevel = 0;
			}
		} else {
			fadeOut = true;
			fadeIn = false;
			if (!fadeBusy) {
				fadeLevel = 7;
			}
		}
		int level = 0;
		if (fadeBusy) {
			level = fadeLevel;
			fadeBusy = false;
		}
		for (; level < 8; level++) {
			long frameStart = System.currentTimeMillis();
			repaintNow();
			delay((int) (30L - (System.currentTimeMillis() - frameStart)));
		}
		if (in) {
			repaintNow();
		}
	}

	/**
	 * Asks the platform to open url, ignoring any failure, and then stops the game.
	 */
	private void openUrl(String url) {
		try {
			this.midlet.platformRequest(url);
		} catch (Exception e) {
		}
		this.stopped = true;
	}

	/**
	 * Sound prompt and logo. Reads the prompt pictures, waits for a soft key or FIRE, and
	 * prefetches the tune from /g. It then spins the three reels for about 1.8 s and stops them
	 * from left to right.
	 */
	private void showSplash(DataInputStream d) {
		this.animFrames[0] = 0;
		this.animFrames[1] = 0;
		this.animFrames[2] = 0;
		this.state = 0;
		images[0] = readImage(d, 0, false);
		images[1] = readImage(d, 0, false);
		skipImages(d, 2);
		images[2] = readImage(d, 0, false);
		this.runFade(true);
		// wait for the player to choose sound on or off
		while (true) {
			// The left soft key, 5 or FIRE turns sound on; the right soft key turns it off.
			if (this.keyCode == -6
					|| this.keyCode == KEY_NUM5
					|| this.gameAction == FIRE) {
				soundEnabledFlag = true;
				break;
			}
			if (this.keyCode == -7) {
				soundEnabledFlag = false;
				break;
			}
			long frameStart = System.currentTimeMillis();
			repaintNow();
			delay((int) (30L - (System.currentTimeMillis() - frameStart)));
		}
		this.runFade(false);
		try {
			d.close();
			DataInputStream d2 = new DataInputStream(
					Main.current.getClass()
							.getResourceAsStream("/g"));
			this.music = Manager.createPlayer(d2, "audio/midi");
			this.music.realize();
			this.music.prefetch();
			// The loop yields until the player is prefetched.
			while (this.music.getState() != Player.PREFETCHED) {
				Thread.yield();
			}
			// The tune plays once.
			this.music.setLoopCount(1);
			d2.close();
		} catch (Exception e) {
		}
		this.state = 1;
		this.runFade(true);
		delay(2000);
		if (soundEnabledFlag) {
			try {
				this.music.start();
			} catch (Exception e) {
			}
		}
		this.animFrames[0] = 0;
		this.animFrames[1] = 1;
		this.animFrames[2] = 2;
		// All reels spin for 28 frames. Reel 0 then stops on frame 4, reel 1 after 16 more frames,
		// and reel 2 after another 16, about 60 frames of 30 ms in all.
		for (int iFrame = 0; iFrame < 28; iFrame++) {
			if (++this.animFrames[0] >= 4) {
				this.animFrames[0] = 1;
			}

			if (++this.animFrames[1] >= 4) {
				this.animFrames[1] = 1;
			}

			if (++this.animFrames[2] >= 4) {
				this.animFrames[2] = 1;
			}

			long frameStart = System.currentTimeMillis();

			repaintNow();
			delay((int) (30L - (System.currentTimeMillis() - frameStart)));
		}
		this.animFrames[0] = 4;
		for (int i = 0; i < 16; i++) {
			if (++this.animFrames[1] >= 4) {
				this.animFrames[1] = 1;
			}
			if (++this.animFrames[2] >= 4) {
				this.animFrames[2] = 1;
			}
			long frameStart = System.currentTimeMillis();
			repaintNow();
			delay((int) (30L - (System.currentTimeMillis() - frameStart)));
		}
		this.animFrames[0] = 4;
		this.animFrames[1] = 4;
		for (int i = 0; i < 16; i++) {
			if (++this.animFrames[2] >= 4) {
				this.animFrames[2] = 1;
			}
			long frameStart = System.currentTimeMillis();
			repaintNow();
			delay((int) (30L - (System.currentTimeMillis() - frameStart)));
		}
		this.animFrames[0] = 4;
		this.animFrames[1] = 4;
		this.animFrames[2] = 4;
		repaintNow();
		delay(2000);
		this.runFade(false);
		this.state = 4;
		images[1] = null;
		images[2] = null;
		// From here on, later record indexes are offset by 3.
		imageSet = 3;
	}
}
