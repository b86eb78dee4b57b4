/*
 * Runs a whole handheld action game on one full-screen canvas: a logo, a menu, story dialogs, and
 * scrolling tile maps where the hero fights enemies and collects items. The game thread in run
 * repeats three steps at most once per 80 ms: updateState handles keys, updateAnimation runs timed
 * logic, and a blocking repaint draws the frame; the key callbacks only latch codes for it. The
 * field mode picks the top level, and subState or gameState picks the screen inside it;
 * changeState, enterSubState and applyState switch them and load or drop images. Loads are spread
 * over the frames of gameState 6, a progress screen that then hands over to returnState and
 * transitionTarget. Map tiles are drawn into sceneBuffer, which also serves to erase sprites
 * between frames.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	/**
	 * Number-key codes are the characters '0' to '9' (48 to 57) as keyPressed receives them; the
	 * handlers treat 2, 4, 6 and 8 as directions, 5 as fire and 3 as the special attack.
	 */
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;

	/**
	 * Direction, fire and soft-key codes are the negative values this canvas receives in
	 * keyPressed; by the labels drawn for them, KEY_SELECT is the left soft key and KEY_BACK the
	 * right one.
	 */
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_FIRE = -5;
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';
	public static final int KEY_SELECT = -6;
	public static final int KEY_BACK = -7;

	/**
	 * Top-level modes held in mode; paint, updateState and updateAnimation each dispatch on it. In
	 * MODE_MENU the screen is chosen by subState, in MODE_GAME by gameState.
	 */
	public static final int MODE_LOGO = 0;
	public static final int MODE_MENU = 1;
	public static final int MODE_GAME = 2;
	public static final int MODE_EXIT = 3;

	public static final int SUB_MAIN = 7;

	/**
	 * Menu sub-states for subState. SUB_MAIN is 7, so the sub 7 case in applyState, which resets
	 * fadeStep, also runs on entering the main menu.
	 */
	public static final int SUB_IDLE = 0;
	public static final int SUB_FINAL = 999;
	public static final int SUB_INTRO = 1;
	public static final int SUB_SETTINGS = 2;
	public static final int SUB_SPECIAL = 9999;
	public static final int SUB_HELP = 3;
	public static final int SUB_ABOUT = 4;
	public static final int SUB_SELECT = 5;
	public static final int SUB_LOAD = 6;

	public static final int OPTION_0 = 0;
	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;
	public static final int OPTION_3 = 3;
	public static final int OPTION_4 = 4;
	public static final int OPTION_5 = 5;
	public static final int OPTION_6 = 6;
	public static final int OPTION_7 = 7;
	public static final int OPTION_8 = 8;
	public static final int OPTION_9 = 9;
	public static final int OPTION_10 = 10;

	public static final int STEP_0 = 0;
	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_3 = 3;
	public static final int STEP_4 = 4;
	public static final int STEP_5 = 5;
	public static final int STEP_6 = 6;

	public static final int CHOICE_0 = 0;
	public static final int CHOICE_1 = 1;
	public static final int CHOICE_2 = 2;
	public static final int CHOICE_3 = 3;
	public static final int CHOICE_4 = 4;
	public static final int CHOICE_5 = 5;
	public static final int CHOICE_6 = 6;
	public static final int CHOICE_7 = 7;
	public static final int CHOICE_8 = 8;
	public static final int CHOICE_9 = 9;
	public static final int CHOICE_10 = 10;
	public static final int CHOICE_11 = 11;
	public static final int CHOICE_12 = 12;
	public static final int CHOICE_13 = 13;
	public static final int CHOICE_14 = 14;

	public static final int PHASE_0 = 0;
	public static final int PHASE_1 = 1;
	public static final int PHASE_2 = 2;
	public static final int PHASE_4 = 4;
	public static final int PHASE_5 = 5;
	public static final int PHASE_6 = 6;

	public static final int SLIDE_FRAMES = 40;
	public static final int LONG_DELAY = 200;
	public static final int ENTRY_FRAMES = 40;
	/**
	 * Screen y past which the hero's bottom edge makes scrollMap move the view down; the left,
	 * right and top margins are written in as 40 px and 200 px.
	 */
	public static final int SCROLL_LIMIT = 280;
	public static final int SCROLL_STEP = 4;
	/**
	 * Value fadeStep takes on entering gameState 7. While it is 4, drawTransition closes the view
	 * with growing squares; once updateStageClear sets it to 0, kind 0 reopens the view with
	 * shrinking ones.
	 */
	public static final int TRANSITION_STEP = 4;
	public static final int MENU_SPACING = 30;
	public static final int LINE_SPACING = 30;
	public static final int FONT_SIZE = 16;
	public static final int FONT_SIZE_ALT = 16;
	public static final int DIGIT_LIMIT = 10;
	public static final int OFF = 0;
	public static final int ON = 1;
	public static final int SPAWN_NONE = 999;
	/**
	 * Target frame time for run: a frame that takes 30 ms sleeps the other 50, and a slower one
	 * does not sleep, so the loop runs at most about 12.5 frames a second.
	 */
	public static final int FRAME_MS = 80;
	/**
	 * Once stageNumber reaches this value, the end of a dialog or the skip key returns to the menu
	 * instead of starting a stage; clearing stage 4 raises stageNumber to 5.
	 */
	public static final int MAX_LEVEL = 5;
	public static final int ICON_COUNT = 4;
	public static final int COUNT_2 = 2;
	/**
	 * Frames without an attack after which updateComboKeys drops the combo chain.
	 */
	public static final int COMBO_MAX = 10;
	/**
	 * Size of sortedRows: an (x, foot y) pair for the hero and one for each of the four enemies.
	 */
	public static final int ROW_COUNT = 10;
	public static final int TIER_MAX = 3;
	/**
	 * Capacity of comboKeys; updateComboKeys resets the chain before a sixth entry would be
	 * stored.
	 */
	public static final int SLOT_COUNT = 5;
	public static final int ENEMY_COUNT = 4;
	public static final int ROUND_TIME = 10;
	/**
	 * The width × height in tiles of the current map must fit in tileData, plus two padding rows
	 * for map 2; a store past the end ends in the catch of loadMap.
	 */
	public static final int BUFFER_SIZE = 1500;  // 1500 bytes
	public static final int ROW_HEIGHT = 16;  // row height in pixels (tile row)
	public static final int COL_WIDTH = 16;  // column width in pixels (tile col)
	public static final int WAIT_FRAMES = 20;
	public static final int LAST_STAGE = 9;
	/**
	 * Tile edge in pixels for map indexing, collision and rendering; the tile sheet holds 8 such
	 * tiles per row.
	 */
	public static final int CELL_SIZE = 16;
	public static final int MAX_ARG = 21;
	/**
	 * renderMap walks these cells row-major, 16 to a row, so cell c lands at column c % 16 and row
	 * c / 16; the extra column and row cover the partial tiles left by an offset that is not
	 * tile-aligned.
	 */
	public static final int TILE_COUNT = 336;  // tiles drawn per screen (16 x 21)
	public static final int WAIT_SHORT = 50;

	private Image logoImage = null;
	private Image logoTextImage = null;
	private Image menuSpriteSheet = null;
	/**
	 * Small animation counter shared by several screens: the cursor wobble (0 to 2), the logo
	 * sequence, the hero entry (0 to 4) and the colour pulse of the pause prompt; applyState and
	 * leaveState reset it.
	 */
	private int animFrame;
	/**
	 * Main-menu choice, wrapping over 0 to 5: new game, load, settings, help, about and exit. It
	 * is kept across menu visits.
	 */
	private int menuIndex;
	/**
	 * Menu screen shown in MODE_MENU, one of the SUB_ values; it is set through applyState or by
	 * the loader's hand-over.
	 */
	private int subState;
	/**
	 * Settings row under the cursor; updateSettings treats 0 as sound and 1 as effects.
	 */
	private int optionIndex;
	/**
	 * Help page from 0 to 4; the scroll bar in drawHelp is drawn from it.
	 */
	private int helpPage;
	private Image cursorImage = null;
	private Image backgroundImage = null;
	private Image menuTitleImage = null;
	private Image menuBottomImage = null;
	private Image settingsBgImage = null;
	private Image sparkleImage = null;

	/**
	 * Enemy slot 0 to 3 that is pushed back when the blocked hero is in state 2, or 4 when there
	 * is none; checkEnemyCollisions sets it.
	 */
	private int hitActorIndex;
	/**
	 * Screen within MODE_GAME: 0 play, 1 game over, 3 pause menu, 4 dialog, 6 loading, 7
	 * map-change fade, 8 suspended, 9 hero entry, 10 death delay.
	 */
	private int gameState;
	/**
	 * Current stage from 1 to 4; it becomes 5 after the last stage so the final dialog ends in the
	 * menu.
	 */
	private int stageNumber;
	/**
	 * Current map from 1 to 12, three per stage; 999 marks the end of stage 4. wallLines,
	 * floorLines and enemySpawnPoints are indexed by mapId - 1.
	 */
	private int mapId;
	/**
	 * Map the hero left through a portal; with exitDirection it picks the arrival spot in
	 * setHeroPosition. It is 0 on a fresh game.
	 */
	private int previousMapId;
	/**
	 * Number of the dialog block that loadDialog searches for as "level = N". initStage sets it
	 * from stageNumber, and it rises by one when a dialog hands over to play.
	 */
	private int levelNumber;
	/**
	 * Transition kind passed to drawTransition in gameState 7, and the phase flag of
	 * updateStageClear.
	 */
	private int fadeStep;
	private int comboTimeout;
	private int idleFrames;
	/**
	 * Number of attacks in the current chain, which is also the next free slot of comboKeys.
	 */
	private int comboCount;
	/**
	 * Tally lowered when enemies die or leave the view; initStage and clearEnemies reset it.
	 */
	private int remainingEnemies;
	/**
	 * Horizontal view offset into the map in pixels: a map x minus this value gives the screen x.
	 * scrollMap keeps it within 0 and mapWidthPixels - 240.
	 */
	private int mapOffsetX;
	/**
	 * Vertical view offset into the map, in pixels.
	 */
	private int mapOffsetY;
	/**
	 * This frame's view movement on each axis, -4, 0 or 4; renderMap uses it to shift the previous
	 * frame and then resets it.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Map size in pixels, which loadMap derives as the tile counts times CELL_SIZE; scrollMap
	 * clamps the view against it.
	 */
	private int mapWidthPixels;
	private int mapHeightPixels;
	private int mapWidthTiles;
	private int mapHeightTiles;
	private int mapTileCount;
	/**
	 * Items collected on the current stage; the HUD shows it, and the tenth item ends the stage.
	 */
	private int itemCount;
	/**
	 * 30 entries: ten (mapId, x, y) triples, filled by loadItemSpawns for the current stage.
	 */
	private int[] itemSpawns;
	/**
	 * One byte per map tile, row-major. A negative value marks a blocked tile and its absolute
	 * value is the sheet index; -100 is a blocked tile drawn as tile 0.
	 */
	private byte[] tileData = null;
	private int[] comboKeys = null;
	/**
	 * Hero pair at indices 0 and 1 and enemy i at 2i + 2 and 2i + 3, each an x and a foot y;
	 * sortEnemyRows orders the foot values for drawActors.
	 */
	private int[] sortedRows = null;
	/**
	 * needFullRedraw forces renderMap to draw every cell without the shifted copy. needRedraw, set
	 * by a scroll, makes drawWorld call renderMap, which then draws only the exposed edge.
	 */
	private boolean needFullRedraw;
	private boolean needRedraw;
	/**
	 * Set by updateGameInput in a frame where the hero began a normal attack; updateComboKeys
	 * records that attack only then.
	 */
	private boolean comboActive;
	/**
	 * Held-key flags: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 special. updateGameInput sets them
	 * and keyReleased clears them.
	 */
	private boolean[] keyHeld = null;
	private String dialogText;
	/**
	 * Open streams on the dialog file, kept between frames while a dialog runs and closed when the
	 * dialog hands over to the stage.
	 */
	private InputStream dialogStream = null;
	private DataInputStream dialogDataStream = null;
	private Actor hero = null;
	private Actor spareActor = null;
	/**
	 * Four enemy slots, rebuilt by createEnemies for each stage; a slot in state 4 is free.
	 */
	private Actor[] enemies = null;
	/**
	 * sceneBuffer holds the rendered map view without actors and is used to erase sprites;
	 * sceneBuffer2 keeps a copy of the last frame for the shifted reuse in renderMap.
	 */
	private javax.microedition.lcdui.Graphics sceneGraphics = null;
	private Image sceneBuffer = null;
	private javax.microedition.lcdui.Graphics sceneGraphics2 = null;
	private Image sceneBuffer2 = null;
	private Image[] spareImages = null;
	private Image mapTileSheet = null;
	private Image[] npcImages = null;
	private Image[] enemyImages = null;
	private Image itemImage = null;
	private Image hudIcon = null;
	private Image dialogBackImage = null;
	private Image healthBar = null;
	private Image hudIcon2 = null;
	private Image portraitImage = null;
	private Image portraitFrames = null;
	private Image gameOverImage = null;
	private Image dialogBoxImage = null;
	private Image heroSprite = null;
	private Image trapImage = null;
	private Image doorImage = null;
	public static Image blinkImage = null;
	/**
	 * Frame count of the current loading screen; the hand-over happens on the first frame past it,
	 * and the progress-bar segments are 120 / transitionLength px wide.
	 */
	private int transitionLength;
	private int mode;
	/**
	 * gameState to return to from the suspended screen (gameState 8); pause and the back key in
	 * play save it.
	 */
	private int savedState;
	/**
	 * Last key code from the key callbacks, which the game thread reads once per frame; a handler
	 * clears it to 0 when it acts on it.
	 */
	private int keyCode;
	/**
	 * Frames since the last state change; the loader, the typed-out text, the fades and the
	 * blinking all count on it.
	 */
	private int stateFrames;
	private boolean exitRequested;
	private boolean introActive;
	private boolean soundOn;
	/**
	 * Settings flag; in play it gates the checkHook call.
	 */
	private boolean effectsOn;
	private boolean unusedFlag;
	private RanMinMidlet midlet = null;
	private Display display = null;
	private Thread gameThread = null;
	private Player musicPlayer = null;
	private RecordStore recordStore;
	private Image buttonSheet = null;
	private Image digitSheet = null;
	/**
	 * Pack stream that readImage reads from; it may stay open over several loader frames.
	 */
	InputStream resourceStream = null;
	/**
	 * Holds each image's 4-byte length header.
	 */
	byte[] headerBuffer = new byte[4];
	public static DirectGraphics directGraphics = null;
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	     Font.SIZE_MEDIUM);//设定字体
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	     Font.SIZE_SMALL);
	/**
	 * Set from the host's callbacks and read by the game thread, hence volatile.
	 */
	private volatile boolean suspended = false;
	private int lastKey;
	private int unusedCounter;
	private int settingsIndex;
	/**
	 * Loader hand-over targets: returnState is the mode to set, and transitionTarget is the
	 * gameState or subState to enter.
	 */
	private int returnState;
	private int transitionTarget;
    /**
     * Animation frame of each trap, 0 (hidden) to 5, and its tick count; updateTraps drives both.
     */
    private int[] trapFrame = { 0, 0, 0, 0, 0, 0 };
    private int[] trapTimer = { 0, 0, 0, 0, 0, 0 };
    private int trapCount = 6;
    /**
     * Which of two doors on one edge the hero used, 0 or 1; setHeroPosition places the hero at the
     * matching door of the next map.
     */
    private int exitDirection;
    /**
     * State of the menu's two random effects: sparkleIndex and sparkleVisible drive the blink,
     * while sparkleTimer, flashVisible and the position drive the sparkle.
     */
    private int sparkleIndex = 0;
    private boolean sparkleVisible = false;
    private int sparkleTimer = 0;
    private boolean flashVisible = false;
    private int sparkleX = 0;
    private int sparkleY = 0;
    public static final int MENU_TEXT_X = 85;
	public static final int MENU_TEXT_Y = 240;
	public static final int HELP_TEXT_X = 15;
	public static final int HELP_TEXT_Y = 15;
	public static final int LOGO_X = 32;
	public static final int LOGO_Y = 50;
	public static final int ABOUT_TEXT_X = 5;
	public static final int ABOUT_TEXT_Y = 10;
	private int selectIndex = 0;
	private int digitCount;
	private boolean confirmQuestion;
	private boolean itemPicked;
    /**
     * Six traps on map 2, ten ints each: the (x, y) map point for each trap frame from 1 to 5.
     * updateTraps tests the frame-5 pair, and restoreTrapAreas uses the frame-3 x and the frame-1
     * y.
     */
    private static final int[] trapPoints = { 141, 50, 145, 60, 137,
			    60, 149, 60, 148, 60, 285, 50, 289, 60,
			    281, 60, 293, 60, 292, 60, 445, 50, 449,
			    60, 441, 60, 453, 60, 452, 60, 110, 204,
			    113, 204, 105, 204, 117, 204, 116, 204,
			    285, 204, 289, 204, 281, 204, 293, 204,
			    292, 204, 461, 220, 465, 220, 457, 220,
			    469, 220, 468, 220 };
	
	/**
	 * Five source rectangles (x, y, w, h) in trapImage, one for each trap frame from 1 to 5.
	 */
	private static final int[] trapFrameRects = { 0, 0, 26, 24, 26, 0,
		19, 30, 45, 0, 27, 26, 72, 0, 5, 24, 77, 0, 7, 24 };
	
	/**
	 * Colours for wall marks with even and odd indices; updateColors swaps them.
	 */
	private int evenMarkColor = COLOR_YELLOW;
	private int oddMarkColor = 0xff00ff;
	
	/**
	 * Wall marks for maps 1 to 3, one row per map: (x, y) points in map pixels, each drawn as a 2
	 * px line.
	 */
	public static final int[][] wallLines = new int[][] { {
			53,
			58,
			53,
			60,
			85,
			60,
			85,
			58,
			325,
			58,
			325,
			60,
			357,
			60,
			357,
			58,
			565,
			58,
			565,
			60,
			37,
			217,
			37,
			220,
			101,
			217,
			101,
			220,
			309,
			234,
			309,
			237,
			357,
			234,
			357,
			237,
			533,
			234,
			533,
			237,
			581,
			234,
			581,
			237 }, {
			37,
			58,
			37,
			60,
			245,
			58,
			245,
			60,
			37,
			202,
			37,
			204,
			213,
			202,
			213,
			204 }, {
			37,
			122,
			37,
			124,
			52,
			106,
			52,
			108,
			229,
			58,
			229,
			60,
			261,
			58,
			261,
			60,
			453,
			90,
			453,
			92,
			229,
			186,
			229,
			188,
			277,
			186,
			277,
			188,
			53,
			282,
			53,
			284,
			453,
			282,
			453,
			284 } };
	
	/**
	 * Colour pair for the floor marks, which updateColors cycles.
	 */
	private int floorMarkColor = COLOR_GREEN;
	private int floorShadeColor = 0x88ee88;
	
	private static final int COLOR_GREEN = 0xff00;
	private static final int COLOR_LIGHT_GREEN = 0x6fff6f;
	private static final int COLOR_YELLOW = 0xffff00;
	private static final int COLOR_PALE_YELLOW = 0xffff6f;
	private static final int COLOR_BLACK = 0x000000;
	private static final int COLOR_GREY = 0xd5d5d5;
	
	/**
	 * Floor marks for maps 1 to 3 as (x, y) map points, each drawn as a two-toned mark.
	 */
	public static final int[][] floorLines = new int[][] { {
			26,
			52,
			36,
			52,
			138,
			52,
			148,
			52,
			282,
			52,
			292,
			52,
			410,
			52,
			420,
			52,
			522,
			52,
			532,
			52,
			10,
			212,
			20,
			212,
			137,
			212,
			147,
			212,
			266,
			228,
			276,
			228,
			410,
			228,
			420,
			228,
			442,
			228,
			452,
			228,
			474,
			228,
			484,
			228,
			506,
			228,
			516,
			228 }, {
			10,
			52,
			20,
			52,
			106,
			52,
			116,
			52,
			202,
			52,
			212,
			52,
			330,
			52,
			340,
			52,
			490,
			52,
			500,
			52,
			522,
			52,
			532,
			52,
			10,
			196,
			20,
			196,
			74,
			196,
			84,
			196,
			154,
			196,
			164,
			196,
			250,
			196,
			260,
			196,
			330,
			196,
			340,
			196 }, {
			90,
			84,
			100,
			84,
			186,
			52,
			196,
			52,
			314,
			52,
			324,
			52,
			410,
			84,
			420,
			84,
			474,
			84,
			484,
			84,
			186,
			180,
			196,
			180,
			314,
			180,
			324,
			180,
			26,
			276,
			36,
			276,
			90,
			276,
			100,
			276,
			410,
			276,
			420,
			276,
			506,
			276 } };
	
	public static final int TILE_HALF = 32;
	public static final int TILE_FULL = 48;
	
	/**
	 * Portrait position in the dialog; dialogY drops by one each dialog frame, so the portrait
	 * moves up.
	 */
	private int dialogX = 105;
	private int dialogY = 280;
	/**
	 * One row per map from 1 to 12: four (x, y) map points, one per enemy slot, which spawnEnemies
	 * uses.
	 */
	private int[][] enemySpawnPoints = {
			{ 64, 112, 336, 80, 48, 256, 320, 272 },
	        { 112, 96, 304, 96, 256, 240, 80, 240 },
	        { 416, 160, 272, 96, 48, 160, 240,224 },
	        { 384, 160, 352, 304, 96, 96, 144, 320 },
	        { 400, 112, 368, 304, 192, 192, 48, 128 },
			{ 288, 64, 96, 64, 288, 240, 128, 224 },
			{ 208, 112, 176, 304, 336, 240, 368, 48 },
			{ 352, 112, 352, 304, 80, 96, 80, 304 },
			{ 96, 128, 272, 80, 480, 128, 496, 192 },
			{ 256, 112, 432, 96, 528, 240, 256 ,304 },
			{ 560, 160, 656, 272, 384, 128, 64, 208 },
	        { 208, 112, 384, 144, 48, 256, 384, 352 } };

	/**
	 * Sets MODE_LOGO through changeState, which loads the logo images; mode is still 0 at that
	 * point, so leaveState only clears the empty logo slots. It then loads the four shared images
	 * and a looping MIDI player. An exception stops loading where it happened and is only printed,
	 * leaving the remaining fields null.
	 */
	public GameCanvas(RanMinMidlet midlet) {
		this.midlet = midlet;
		changeState(MODE_LOGO);
		display = Display.getDisplay(midlet);
		soundOn = true;
		effectsOn = true;
		keyHeld = new boolean[6];
		try {
			// The 1.yu pack holds the soft-key button, the digit sheet, the blink image and the
			// cursor in this order; readImage reads them in sequence, so the order must match the
			// pack.
			resourceStream = getClass().getResourceAsStream("/image/1.yu");
			buttonSheet = readImage();
			digitSheet = readImage();
			blinkImage = readImage();
			cursorImage = readImage();
			resourceStream.close();
			resourceStream = null;
			musicPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/sound/battle.mid"),
					"audio/midi");
			// A loop count of -1 repeats the music without end, and prefetch readies the player so
			// updateMusic can start it at once.
			musicPlayer.setLoopCount(-1);
			musicPlayer.prefetch();
		} catch (Exception e) {
			System.out.println("error");
		}
	}

	/**
	 * Reads the index-th 4-byte group of bytes as a big-endian int; masking with 0xFF keeps
	 * negative bytes from spreading sign bits. For bytes 00 00 01 2C at index 0 the result is 300.
	 */
	private int readBigEndianInt(byte[] bytes, int index) {
		return ((bytes[index * 4 + 0] & 0xFF) << 24)
				| ((bytes[index * 4 + 1] & 0xFF) << 16)
				| ((bytes[index * 4 + 2] & 0xFF) << 8)
				| (bytes[index * 4 + 3] & 0xFF);
	}

	public void show() {
		display.setCurrent(this);
	}

	/**
	 * Clears the suspend flag so run does work again, starts the game thread on the first call
	 * only, and rebuilds the music player that pause closed. Play stays in gameState 8 until key 5
	 * is pressed.
	 */
	public void resume() {
		suspended = false;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		try {
			if (musicPlayer == null) {
				musicPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream("/sound/battle.mid"),
						"audio/midi");
				musicPlayer.setLoopCount(-1);
				musicPlayer.prefetch();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized with the music block in run, so the player is not closed while updateMusic is
	 * using it. keyHeld is cleared because keyReleased is what normally clears it, and a held
	 * direction would otherwise keep moving the hero after the return.
	 */
	public synchronized void pause() {
		suspended = true;

		for (int i = 0; i < keyHeld.length; i++) {
			keyHeld[i] = false;
		}
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception e) {
			}
		}

		// Puts play in gameState 8, the pause screen. The check keeps a second pause from
		// overwriting savedState with 8, which would lose the state to return to. This runs in
		// every mode, though gameState is read only in MODE_GAME.
		if (gameState != 8) {
			savedState = gameState;
			gameState = 8;
		}

	}

	/**
	 * Runs when the canvas leaves the screen; the suspended check keeps pause from running a
	 * second time when the host has already paused.
	 */
	protected void hideNotify() {
		if (!suspended) {
			suspended = true;
			pause();
		}
	}

	/**
	 * Restarts the loop when the canvas is shown again, but only if it was suspended.
	 */
	protected void showNotify() {
		if (suspended) {
			suspended = false;
			resume();
		}
	}

	/**
	 * exitRequested makes run leave its loop right after the updateState that called exit, before
	 * any further drawing.
	 */
	public void exit() {
		exitRequested = true;
		if (musicPlayer != null)
			try {
				musicPlayer.close();
			} catch (Exception e) {
				System.out.println("关闭声音出错！");
			}
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Leaves the current mode, dropping its images, then enters the new one. Two switches to
	 * MODE_MENU go through the loading screen instead: gameState 6 with returnState MODE_MENU,
	 * transitionTarget SUB_MAIN and length 7, so the menu images load over frames 1 to 6 and the
	 * menu appears at frame 8.
	 */
	private void changeState(int newMode) {
		leaveState();
		if (mode == MODE_GAME && newMode == MODE_MENU) {
			gameState = 6;
			returnState = MODE_MENU;
			transitionTarget = SUB_MAIN;
			transitionLength = 7;
			return;			
		}
		// From the logo to the menu, mode is set to MODE_GAME only so that updateScene runs the
		// loader and drawGame shows the progress bar; the loader's last step sets mode to
		// MODE_MENU.
		if (mode == MODE_LOGO && newMode == MODE_MENU) {
			mode = MODE_GAME;
			gameState = 6;
			returnState = MODE_MENU;
			transitionTarget = SUB_MAIN;
			transitionLength = 7;
			return;
		}
		mode = newMode;
		enterState();
	}

	/**
	 * Switches the mode and then its sub-state; the sub-state is applied after enterState, so it
	 * sees the new mode.
	 */
	private void enterStateWithSub(int newMode, int newSub) {
		changeState(newMode);
		enterSubState(newSub);
	}

	private void enterSubState(int sub) {
		applyState(mode, sub);
	}

	/**
	 * Sets up a sub-state within stateMode and resets the frame counters. In the menu it just
	 * stores sub. In the game, sub 9 after a dialog and sub 4 are rerouted through the loader, sub
	 * 1 loads the game-over picture first, and any other sub becomes gameState directly.
	 */
	private void applyState(int stateMode, int sub) {
		animFrame = 0;
		stateFrames = 0;
		switch (stateMode) {
		case MODE_MENU:
			helpPage = 0;
			selectIndex = 0;
			subState = sub;
			break;
		case MODE_GAME:
			// Returning to play: a player left unrealized or realized, and so not yet prefetched,
			// is readied again so updateMusic can start it.
			if (sub == 0) {
				if (musicPlayer != null && (musicPlayer.getState() == Player.UNREALIZED
						|| musicPlayer.getState() == Player.REALIZED)) {
					try {
						musicPlayer.realize();
						musicPlayer.setLoopCount(-1);
						musicPlayer.prefetch();
					} catch (Exception e) {
					}
				}

			} else if (gameState == 4 && sub == 9) {
				dialogText = null;
				needFullRedraw = true;
				levelNumber++;
				dialogBackImage = null;
				portraitImage = null;
				portraitFrames = null;
				dialogBoxImage = null;
				backgroundImage = null;
				try {
					dialogStream.close();
					dialogDataStream.close();
				} catch (Exception e) {
				}
				dialogStream = null;
				dialogDataStream = null;
			} else if (sub == 4) {
				dialogX = 105;
				dialogY = 280;
			} else if (sub == 1) {
				try {
					resourceStream = getClass().getResourceAsStream(
							"/image/over.yu");
					gameOverImage = readImage();
					resourceStream.close();
					resourceStream = null;
					System.gc();
				} catch (Exception e) {
				}
			}
			// Both reroutes set gameState 6, and the loader hands over once stateFrames passes
			// transitionLength. Stage loading therefore ends at frame 20 in entry state 9, and
			// dialog loading ends at frame 7 in state 4.
			if (gameState == 4 && sub == 9) {
				gameState = 6;
				returnState = MODE_GAME;
				transitionTarget = 9;
				transitionLength = 19;
				break;
			}
			if (sub == 4) {
				gameState = 6;
				returnState = MODE_GAME;
				transitionTarget = 4;
				transitionLength = 6;
				break;
			}
			gameState = sub;
			break;
		default:
			break;
		}
		// Sub 7 is the map-change fade in the game and SUB_MAIN in the menu; in both cases
		// fadeStep starts at TRANSITION_STEP.
		switch (sub) {
		case 7:
			fadeStep = TRANSITION_STEP;
			break;
		default:
			break;
		}
	}

	/**
	 * Key handlers only record the code. The game thread reads keyCode once per frame and most
	 * handlers clear it, so one press acts once; keyRepeated feeds the same code again while the
	 * key is held.
	 */
	protected void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		lastKey = keyCode;
	}

	protected void keyRepeated(int keyCode) {
		this.keyCode = keyCode;
		lastKey = keyCode;
	}

	/**
	 * Releasing a game key clears its keyHeld flag, and that is what stops continued walking;
	 * keyCode is cleared in every mode.
	 */
	protected void keyReleased(int code) {
		if (mode == MODE_GAME) {
			if (code == KEY_LEFT || code == KEY_NUM4) {
				keyHeld[2] = false;
			}
			if (code == KEY_RIGHT || code == KEY_NUM6) {
				keyHeld[3] = false;
			}
			if (code == KEY_UP || code == KEY_NUM2) {
				keyHeld[0] = false;
			}
			if (code == KEY_DOWN || code == KEY_NUM8) {
				keyHeld[1] = false;
			}
			if (code == KEY_FIRE || code == KEY_NUM5) {
				keyHeld[4] = false;
			}
			if (code == KEY_NUM3) {
				keyHeld[5] = false;
			}
		}
		keyCode = 0;
	}

	/**
	 * Draws the screen of the current mode. The DirectGraphics wrapper is fetched afresh from each
	 * paint's Graphics and kept in a static field.
	 */
	public void paint(Graphics graphics) {
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(smallFont);

		switch (mode) {
		case MODE_LOGO:
			drawLogo(graphics);
			break;
		case MODE_MENU:
			drawState(graphics);
			break;
		case MODE_GAME:
			drawGame(graphics);
			break;
		case MODE_EXIT:
			drawEmpty(graphics);
			break;
		}
	}

	/**
	 * The game loop skips all work while suspended and ends when mode becomes MODE_EXIT or exit is
	 * requested. Each frame handles input, then timed logic, then paints and waits for the paint
	 * to finish before updating the music and sleeping out the rest of FRAME_MS.
	 */
	public void run() {
		long codeStartTime;
		while (mode != MODE_EXIT) {
			if (suspended)
				continue;
			codeStartTime = System.currentTimeMillis();
			updateState();
			// exit has already closed the player and destroyed the app, so the frame stops before
			// drawing.
			if (exitRequested)
				break;
			updateAnimation();
			repaintFrame();
			// pause() runs on the host's thread and closes and drops the player; the lock keeps it
			// from doing so in the midst of this.
			synchronized (this) {
				if (musicPlayer != null && soundOn)
					updateMusic();
			}
			long elapsedTime = System.currentTimeMillis()
					- codeStartTime;
			if (elapsedTime < FRAME_MS)
				sleepMs(FRAME_MS - (int) elapsedTime);
		}
	}

	/**
	 * Drops the images of the mode being left and requests garbage collection before the next mode
	 * loads its own.
	 */
	private void leaveState() {
		animFrame = 0;
		stateFrames = 0;
		switch (mode) {
		case MODE_LOGO:
			releaseLogoImages();
			break;
		case MODE_MENU:
			releaseMenuImages();
			break;
		case MODE_GAME:
			releaseGameImages();
			break;
		}
		System.gc();
	}

	/**
	 * loadMenu loads nothing; the menu images are read by the loading screen in updateScene.
	 */
	private void enterState() {
		animFrame = 0;
		stateFrames = 0;
		switch (mode) {
		case MODE_LOGO:
			loadLogo();
			break;
		case MODE_MENU:
			loadMenu();
			break;
		case MODE_GAME:
			initGame();
			break;
		}
	}

	/**
	 * Input step of each frame, chosen by mode.
	 */
	private void updateState() {
		switch (mode) {
		case MODE_LOGO:
			updateNothing();
			break;
		case MODE_MENU:
			updateMenu();
			break;
		case MODE_GAME:
			updateByState();
			break;
		case MODE_EXIT:
			updateReturn();
			break;
		}
	}

	/**
	 * Timed step of each frame: stateFrames counts frames since the last state change and drives
	 * most animations and delays.
	 */
	private void updateAnimation() {
		stateFrames++;
		switch (mode) {
		case MODE_LOGO:
			updateLogoScene();
			break;
		case MODE_MENU:
			updateSubState();
			break;
		case MODE_GAME:
			updateScene();
			break;
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so a frame's drawing finishes before the next
	 * update starts.
	 */
	private void repaintFrame() {
		repaint();
		serviceRepaints();
	}

	private void releaseLogoImages() {
		logoImage = null;
		logoTextImage = null;
		backgroundImage = null;
		menuSpriteSheet = null;
	}

	private void releaseMenuImages() {
		flashVisible = false;
		sparkleVisible = false;
		backgroundImage = null;
		menuTitleImage = null;
		menuBottomImage = null;
		settingsBgImage = null;
		sparkleImage = null;
	}

	/**
	 * Drops every game image, the actors and both scene buffers. previousMapId goes back to 0, so
	 * the next game's first map uses the starting spot in setHeroPosition.
	 */
	private void releaseGameImages() {
		previousMapId = 0;
	    for (int i = 0; i < ENEMY_COUNT; i++) {
	      if (enemies[i] != null) {
	          enemies[i] = null;
	      }
	    }
	    enemies = null;
	    hero = null;
		mapTileSheet = null;
		trapImage = null;
		doorImage = null;
		npcImages = null;
		enemyImages = null;
		itemImage = null;
		hudIcon2 = null;
		hudIcon = null;
		dialogBackImage = null;
		healthBar = null;
		sceneBuffer = null;
		sceneGraphics = null;
		sceneBuffer2 = null;
		sceneGraphics2 = null;
		portraitImage = null;
		portraitFrames = null;
		gameOverImage = null;
		dialogBoxImage = null;
		heroSprite = null;
	}

	/**
	 * logo.yu holds the logo, its text and the intro sprite sheet in that order; bg.yu holds the
	 * background.
	 */
	private void loadLogo() {
		try {
			resourceStream = getClass().getResourceAsStream(
					"/image/logo.yu");
			logoImage = readImage();
			logoTextImage = readImage();
			menuSpriteSheet = readImage();
			resourceStream.close();
			resourceStream = null;
			resourceStream = getClass().getResourceAsStream("/image/bg.yu");
			backgroundImage = readImage();
			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("init logo error!");
		}
	}

	private void loadMenu() {
	}

	/**
	 * Allocates the per-game buffers and the hero on each entry into MODE_GAME; images and enemies
	 * come later through the loader.
	 */
	private void initGame() {
        needFullRedraw = true;
        needRedraw = true;
        fadeStep = 0;
        tileData = new byte[BUFFER_SIZE];
        comboKeys = new int[SLOT_COUNT];
        sortedRows = new int[ROW_COUNT];
        itemSpawns = new int[30];
        hero = new Actor(0, 10);
	}

	/**
	 * Picks the stage's first map, 3 × (stage - 1) + 1 for stages 1 to 4 (any other value keeps
	 * the current mapId). It then resets the counters and held keys and starts the stage's dialog
	 * through enterSubState(4), which runs the loader.
	 */
	private void initStage() {
        if (stageNumber == 1)
          mapId = 1;
        else if (stageNumber == 2)
          mapId = 4;
        else if (stageNumber == 3)
          mapId = 7;
        else if (stageNumber == 4)
          mapId = 10;
        levelNumber = stageNumber;
        comboCount = 0;
        remainingEnemies = 0;
        itemCount = 0;
        for (int i = 0; i < 6; i++) {
          keyHeld[i] = false;
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
          comboKeys[i] = -1;
        }
        for (int i = 0; i < ROW_COUNT; i++)
        {
          // Seeds each pair with 241, just past the screen width, and 321, just past its height;
          // sortEnemyRows overwrites the pairs of actors that are on screen.
          sortedRows[i] = (i % 2 == 0 ? 241 : 321);
        }
        enterSubState(4);
	}

	/**
	 * Fills the ten item triples for the stage, three or four items on each of its three maps,
	 * with positions in map pixels. A collected item has mapId 0, and this reset restores all ten.
	 */
	private void loadItemSpawns() {
	    itemCount = 0;
	    if (stageNumber==3) {
	        itemSpawns[0] = 7;
	        itemSpawns[1] = 128;
	        itemSpawns[2] = 176;
	        itemSpawns[3] = 7;
	        itemSpawns[4] = 384;
	        itemSpawns[5] = 400;
	        itemSpawns[6] = 7;
	        itemSpawns[7] = 240;
	        itemSpawns[8] = 384;
	        itemSpawns[9] = 8;
	        itemSpawns[10] = 432;
	        itemSpawns[11] = 176;
	        itemSpawns[12] = 8;
	        itemSpawns[13] = 32;
	        itemSpawns[14] = 384;
	        itemSpawns[15] = 8;
	        itemSpawns[16] = 368;
	        itemSpawns[17] = 16;
	        itemSpawns[18] = 8;
	        itemSpawns[19] = 160;
	        itemSpawns[20] = 32;
	        itemSpawns[21] = 9;
	        itemSpawns[22] = 208;
	        itemSpawns[23] = 240;
	        itemSpawns[24] = 9;
	        itemSpawns[25] = 96;
	        itemSpawns[26] = 64;
	        itemSpawns[27] = 9;
	        itemSpawns[28] = 480;
	        itemSpawns[29] = 256;
	    } else if (stageNumber==2) {
	        itemSpawns[0] = 4;
	        itemSpawns[1] = 160;
	        itemSpawns[2] = 48;
	        itemSpawns[3] = 4;
	        itemSpawns[4] = 304;
	        itemSpawns[5] = 384;
	        itemSpawns[6] = 4;
	        itemSpawns[7] = 160;
	        itemSpawns[8] = 272;
	        itemSpawns[9] = 4;
	        itemSpawns[10] = 80;
	        itemSpawns[11] = 240;
	        itemSpawns[12] = 4;
	        itemSpawns[13] = 208;
	        itemSpawns[14] = 352;
	        itemSpawns[15] = 5;
	        itemSpawns[16] = 160;
	        itemSpawns[17] = 112;
	        itemSpawns[18] = 5;
	        itemSpawns[19] = 432;
	        itemSpawns[20] = 272;
	        itemSpawns[21] = 6;
	        itemSpawns[22] = 48;
	        itemSpawns[23] = 80;
	        itemSpawns[24] = 6;
	        itemSpawns[25] = 304;
	        itemSpawns[26] = 192;
	        itemSpawns[27] = 6;
	        itemSpawns[28] = 256;
	        itemSpawns[29] = 400;
	    } else if (stageNumber==1) {
	        itemSpawns[0] = 1;
	        itemSpawns[1] = 288;
	        itemSpawns[2] = 144;
	        itemSpawns[3] = 1;
	        itemSpawns[4] = 560;
	        itemSpawns[5] = 80;
	        itemSpawns[6] = 1;
	        itemSpawns[7] = 80;
	        itemSpawns[8] = 272;
	        itemSpawns[9] = 1;
	        itemSpawns[10] = 320;
	        itemSpawns[11] = 240;
	        itemSpawns[12] = 2;
	        itemSpawns[13] = 224;
	        itemSpawns[14] = 96;
	        itemSpawns[15] = 2;
	        itemSpawns[16] = 528;
	        itemSpawns[17] = 112;
	        itemSpawns[18] = 2;
	        itemSpawns[19] = 144;
	        itemSpawns[20] = 256;
	        itemSpawns[21] = 3;
	        itemSpawns[22] = 240;
	        itemSpawns[23] = 96;
	        itemSpawns[24] = 3;
	        itemSpawns[25] = 256;
	        itemSpawns[26] = 208;
	        itemSpawns[27] = 3;
	        itemSpawns[28] = 32;
	        itemSpawns[29] = 144;
	    } else if (stageNumber==4) {
	        itemSpawns[0] = 10;
	        itemSpawns[1] = 304;
	        itemSpawns[2] = 208;
	        itemSpawns[3] = 10;
	        itemSpawns[4] = 416;
	        itemSpawns[5] = 208;
	        itemSpawns[6] = 10;
	        itemSpawns[7] = 448;
	        itemSpawns[8] = 48;
	        itemSpawns[9] = 11;
	        itemSpawns[10] = 416;
	        itemSpawns[11] = 176;
	        itemSpawns[12] = 11;
	        itemSpawns[13] = 432;
	        itemSpawns[14] = 336;
	        itemSpawns[15] = 11;
	        itemSpawns[16] = 256;
	        itemSpawns[17] = 208;
	        itemSpawns[18] = 11;
	        itemSpawns[19] = 48;
	        itemSpawns[20] = 208;
	        itemSpawns[21] = 12;
	        itemSpawns[22] = 240;
	        itemSpawns[23] = 192;
	        itemSpawns[24] = 12;
	        itemSpawns[25] = 144;
	        itemSpawns[26] = 368;
	        itemSpawns[27] = 12;
	        itemSpawns[28] = 368;
	        itemSpawns[29] = 80;
	    }
	}

	/**
	 * Places the hero on the new map next to the door it came through, using mapId, previousMapId
	 * and exitDirection, and sets the view offsets to match. The facing codes follow the setWalk
	 * calls in updateGameInput: 0 left, 1 right, 2 up, 3 down. A branch sets only the fields it
	 * names; the rest keep their values from the previous map.
	 */
	private void setHeroPosition() {
	    // State 0 is the state in which updateGameInput lets the hero start walking or attacking.
	    hero.state = 0;
	    if (mapId==7) {
	        if (previousMapId==8) {
	            if (exitDirection == 0) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundX = 61;
	                hero.boundY = 64;
	                mapOffsetX = 0;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundX = 61;
	                hero.boundY = 240;
	                mapOffsetX = 0;
	                mapOffsetY = 128;
	            }
	        } else if (previousMapId==9) {
	            hero.facing = 0;
	            hero.boundX = 224;
	            hero.boundY = 64;
	            mapOffsetX = 240;
	            mapOffsetY = 0;
	        } else {
	            hero.facing = 3;
	            hero.posX = 96;
	            hero.boundX = 141;
	            hero.posY = 36;
	            hero.boundY = 80;
	            mapOffsetX = 0;
	            mapOffsetY = 0;
	        }
	    } else if (mapId==8) {
	        if (previousMapId==7) {
	            if (exitDirection == 0) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.boundY = 64;
	                mapOffsetX = 240;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.boundY = 240;
	                mapOffsetX = 240;
	                mapOffsetY = 128;
	            }
	        } else if (previousMapId==9) {
	        }
	    } else if (mapId==9) {
	        if (previousMapId==7) {
	            hero.facing = 1;
	            hero.posX = 16;
	            hero.boundX = 61;
	            mapOffsetX = 0;
	            hero.boundY = 240;
	            mapOffsetY = 0;
	        }
	    } else if (mapId==4) {
	        if (previousMapId==5) {
	            hero.facing = 2;
	            hero.posX = 112;
	            hero.boundX = 157;
	            hero.boundY = 304;
	            mapOffsetX = 240;
	            mapOffsetY = 128;
	        } else if (previousMapId==6) {
	            if (exitDirection == 0) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundY = 144;
	                mapOffsetX = 0;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundY = 288;
	                mapOffsetX = 0;
	                mapOffsetY = 128;
	            }
	        } else {
	            hero.facing = 3;
	            hero.posX = 65;
	            hero.boundX = 110;
	            hero.posY = 64;
	            mapOffsetX = 304;
	            mapOffsetY = 0;
	        }
	    } else if (mapId==5) {
	        if (previousMapId==4) {
	            hero.facing = 3;
	            hero.posX = 144;
	            hero.boundX = 188;
	            hero.posY = 16;
	            mapOffsetX = 272;
	            mapOffsetY = 0;
	        } else if (previousMapId==6) {
	            hero.facing = 3;
	            hero.posX = 51;
	            hero.boundX = 96;
	            hero.posY = 16;
	            mapOffsetX = 0;
	            mapOffsetY = 0;
	        }
	    } else if (mapId==6) {
	        if (previousMapId==4) {
	            if (exitDirection == 0) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.boundY = 80;
	                mapOffsetX = 192;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.boundY = 224;
	                mapOffsetX = 192;
	                mapOffsetY = 128;
	            }
	        } else if (previousMapId==5) {
	            hero.facing = 2;
	            hero.posX = 30;
	            hero.boundX = 75;
	            hero.boundY = 304;
	            mapOffsetX = 50;
	            mapOffsetY = 128;
	        }
	    } else if (mapId==1) {
	        if (previousMapId==2) {
	            if (exitDirection == 0) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.boundY = 112;
	                mapOffsetX = 368;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 0;
	                hero.boundX = 224;
	                hero.posY = 240;
	                // The hero's bound coordinates sit 45 px right of posX and 44 px below posY.
	                hero.boundY = hero.posY + 44;
	                mapOffsetX = 368;
	                mapOffsetY = 0;
	            }
	        } else if (previousMapId==3) {
	            hero.facing = 1;
	            hero.posX = 16;
	            hero.boundX = 61;
	            hero.boundY = 268;
	            mapOffsetY = 0;
	            mapOffsetX = 0;
	        } else {
	            hero.facing = 3;
	            hero.posX = 48;
	            hero.boundX = 77;
	            hero.posY = 80;
	            mapOffsetX = 0;
	            mapOffsetY = 0;
	        }
	    } else if (mapId==2) {
	        if (previousMapId==1) {
	            if (exitDirection == 0) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundX = 61;
	                hero.boundY = 112;
	                mapOffsetX = 0;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.facing = 1;
	                hero.posX = 16;
	                hero.boundX = 61;
	                hero.boundY = 268;
	                mapOffsetY = 0;
	                mapOffsetX = 0;
	            }
	        }
	    } else if (mapId==3) {
	        hero.facing = 0;
	        hero.boundX = 224;
	        hero.boundY = 160;
	        mapOffsetY = 0;
	        mapOffsetX = 272;
	    }
	    if (mapId==10) {
	        if (previousMapId==11) {
	            hero.facing = 2;
	            if (exitDirection == 1) {
	                hero.posX = 160;
	                hero.boundX = 205;
	                hero.boundY = 304;
	                mapOffsetX = 368;
	                mapOffsetY = 48;
	            } else if (exitDirection == 0) {
	                hero.posX = 80;
	                hero.boundX = 125;
	                hero.boundY = 304;
	                mapOffsetX = 64;
	                mapOffsetY = 48;
	            }
	        } else {
	            hero.facing = 1;
	            hero.posX = 40;
	            hero.boundY = 160;
	            mapOffsetX = 0;
	            mapOffsetY = 40;
	        }
	    } else if (mapId==11) {
	        if (previousMapId==10) {
	            hero.facing = 3;
	            if (exitDirection == 0) {
	                hero.posX = 80;
	                hero.boundX = 125;
	                hero.posY = 16;
	                mapOffsetX = 96;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.posX = 80;
	                hero.boundX = 125;
	                hero.posY = 16;
	                mapOffsetX = 448;
	                mapOffsetY = 0;
	            }
	        } else if (previousMapId==12) {
	            hero.facing = 2;
	            if (exitDirection == 1) {
	                hero.posX = 96;
	                hero.boundX = 141;
	                hero.boundY = 304;
	                mapOffsetX = 496;
	                mapOffsetY = 48;
	            } else if (exitDirection == 0) {
	                hero.posX = 112;
	                hero.boundX = 157;
	                hero.boundY = 304;
	                mapOffsetX = 48;
	                mapOffsetY = 48;
	            }
	        }
	    } else if (mapId==12) {
	        if (previousMapId==11) {
	            hero.facing = 3;
	            if (exitDirection == 0) {
	                hero.posX = 80;
	                hero.boundX = 125;
	                hero.posY = 16;
	                mapOffsetX = 48;
	                mapOffsetY = 0;
	            } else if (exitDirection == 1) {
	                hero.posX = 64;
	                hero.boundX = hero.posX + 45;
	                hero.posY = 16;
	                mapOffsetX = 464;
	                mapOffsetY = 0;
	            }
	        }
	    }
	    // syncBounds receives the new view offsets after every branch has set its positions.
	    hero.syncBounds(mapOffsetX, mapOffsetY);
	}

	private void updateNothing() {
	}

	/**
	 * Menu key handling by subState; keyCode is cleared after each screen's handler so that a
	 * press acts once.
	 */
	private void updateMenu() {
		switch (subState) {
		case SUB_SETTINGS:
			updateSettings();
			keyCode = 0;
			break;
		case SUB_HELP:
			updateHelp();
			keyCode = 0;
			break;
		case SUB_ABOUT:
		case SUB_SPECIAL:
			// The about screen and the special screen close on fire, 5 or back; up and down move
			// selectIndex within 0 to 2.
			if (keyCode == KEY_FIRE || keyCode == KEY_NUM5
					|| keyCode == KEY_BACK) {
				enterSubState(SUB_MAIN);
				keyCode = 0;
				sleepMs(100);
				break;
			}
			if (keyCode == KEY_NUM2 || keyCode == KEY_UP) {
				selectIndex--;
				if (selectIndex < 0) {
					selectIndex++;
				}
				keyCode = 0;
			} else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
				selectIndex++;
				if (selectIndex > 2) {
					selectIndex--;
				}
				keyCode = 0;
			}
			break;
		case SUB_MAIN:
			updateMainMenu();
			keyCode = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Left and right cycle menuIndex over 0 to 5 with wraparound, so left from 0 gives 5; fire, 5
	 * or the left soft key acts on the choice. New game and load both go to SUB_LOAD, whose
	 * transition then starts the game. The 100 ms sleeps stall the whole game thread, which slows
	 * repeated presses.
	 */
	private void updateMainMenu() {
		if (keyCode == KEY_LEFT || keyCode == KEY_NUM4) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 5;
			}
			sleepMs(100);
		} else if (keyCode == KEY_RIGHT || keyCode == KEY_NUM6) {
			menuIndex++;
			if (menuIndex > 5) {
				menuIndex = 0;
			}
			sleepMs(100);
		} else if (keyCode == KEY_FIRE || keyCode == KEY_NUM5
				|| keyCode == KEY_SELECT) {
			switch (menuIndex) {
			case 0:
			case 1:
			case SUB_FINAL:
				enterSubState(SUB_LOAD);
				break;
			case 2:
				enterSubState(SUB_SETTINGS);
				break;
			case 3:
				enterSubState(SUB_HELP);
				break;
			case 4:
				enterSubState(SUB_ABOUT);
				break;
			case 5:
				exit();
				break;
			case SUB_SPECIAL:
				enterSubState(SUB_SPECIAL);
				break;
			}
			sleepMs(100);
		}
	}

	/**
	 * Help pages run from 0 to 4; up and down stop at the ends instead of wrapping.
	 */
	private void updateHelp() {
		if (keyCode == KEY_FIRE || keyCode == KEY_NUM5
				|| keyCode == KEY_BACK) {
			enterSubState(SUB_MAIN);
			sleepMs(100);
		} else if (keyCode == KEY_NUM2 || keyCode == KEY_UP) {
			helpPage--;
			if (helpPage < 0) {
				helpPage++;
			}
			sleepMs(100);
		} else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
			helpPage++;
			if (helpPage > 4) {
				helpPage--;
			}
			sleepMs(100);
		}
	}

	/**
	 * Only the back key leaves. The select keys flip the flag chosen by optionIndex: 0 for sound,
	 * 1 for effects.
	 */
	private void updateSettings() {
		if (keyCode == KEY_BACK) {
			enterSubState(SUB_MAIN);
			sleepMs(100);
		} else if (keyCode == KEY_FIRE || keyCode == KEY_NUM5
				|| keyCode == KEY_SELECT) {
			if (optionIndex == 0)
				soundOn = !soundOn;
			else if (optionIndex == 1)
				effectsOn = !effectsOn;
			sleepMs(100);
		}
	}

	/**
	 * Game key handling by gameState; the states without a case here (6, 7, 9 and 10) ignore keys.
	 */
	private void updateByState() {
		switch (gameState) {
		case 0:
			updateGameInput();
			break;
		case 1:
			// Game over: after 20 frames any key returns to the menu through the loader.
			if (keyCode != 0 && stateFrames > 20) {
				changeState(MODE_MENU);
				introActive = false;
				sleepMs(100);
			}
			break;
		case 3:
			updatePauseMenu();
			keyCode = 0;
			break;
		case 4:
			updateDialog();
			break;
		case 8:
			// Key 5 ends the pause screen. gameState returns to the state pause saved, the view is
			// redrawn in full because the pause screen covered it, and the music player is rebuilt
			// if pause closed it.
			if (keyCode == KEY_NUM5) {
				gameState = savedState;
				needRedraw = true;
				needFullRedraw = true;
				stateFrames = 0;
				try {
					if (musicPlayer == null) {
						musicPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/sound/battle.mid"),
								"audio/midi");
					}
				} catch (Exception e) {
				}
				// A player past the realized state only needs its loop count and prefetch; an
				// unrealized or realized one is realized first.
				if (musicPlayer != null && musicPlayer.getState() != Player.UNREALIZED
						&& musicPlayer.getState() != Player.REALIZED) {
					try {
						musicPlayer.setLoopCount(-1);
						musicPlayer.prefetch();
					} catch (Exception e) {
					}
				} else if (musicPlayer != null) {
					try {
						musicPlayer.realize();
						musicPlayer.setLoopCount(-1);
						musicPlayer.prefetch();
					} catch (Exception e) {
					}
				}
				sleepMs(200);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pause menu with three entries: 0 resumes, 1 returns to the menu after a yes or no, and 2
	 * toggles sound; up and down wrap over 0 to 2. While confirmQuestion is set only the soft keys
	 * count: the left one leaves for the menu and the right one goes back to the list.
	 */
	private void updatePauseMenu() {
		if (confirmQuestion) {
			if (keyCode == KEY_SELECT) {
				confirmQuestion = false;
				changeState(MODE_MENU);
			} else if (keyCode == KEY_BACK) {
				confirmQuestion = false;
				needFullRedraw = true;
			}
			return;
		}
		if (keyCode == KEY_NUM2 || keyCode == KEY_UP) {
			settingsIndex--;
			if (settingsIndex < 0) {
				settingsIndex = 2;
			}
			sleepMs(100);
		} else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
			settingsIndex++;
			if (settingsIndex > 2) {
				settingsIndex = 0;
			}
			sleepMs(100);
		} else if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE
				|| keyCode == KEY_SELECT) {
			// Returning to play goes through enterSubState(0) with a full redraw, because the
			// pause list was drawn over the view.
			if (settingsIndex == 0) {
				enterSubState(0);
				needFullRedraw = true;
			} else if (settingsIndex == 1)
				confirmQuestion = true;
			else if (settingsIndex == 2)
				soundOn = !soundOn;
			sleepMs(200);
		} else if (keyCode == KEY_BACK) {
			enterSubState(0);
			needFullRedraw = true;
			sleepMs(200);
		}
	}

	/**
	 * Turns the frame's key code into held flags and starts hero actions. Direction flags stay set
	 * until keyReleased clears them, so walking continues while a key is down. The fire flag is
	 * cleared at the end of each call, so each press or repeat event gives one attack. The checks
	 * run in priority order: fire, special, up, down, left, right.
	 */
	private void updateGameInput() {
		comboActive = false;
		if (keyCode == KEY_NUM4 || keyCode == KEY_LEFT)
			keyHeld[2] = true;
		else if (keyCode == KEY_NUM6 || keyCode == KEY_RIGHT)
			keyHeld[3] = true;
		else if (keyCode == KEY_NUM2 || keyCode == KEY_UP)
			keyHeld[0] = true;
		else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN)
			keyHeld[1] = true;
		else if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)
			keyHeld[4] = true;
		else if (keyCode == KEY_NUM3)
			keyHeld[5] = true;
		else if (keyCode == KEY_SELECT) {
			settingsIndex = 0;
			enterSubState(3);
			keyCode = 0;
		} else if (keyCode == KEY_BACK) {
			savedState = gameState;
			gameState = 8;
			keyCode = 0;
		}
		// comboActive tells updateComboKeys that an attack began this frame.
		if (keyHeld[4]) {
			if (hero.state == 0 || hero.state == 1) {
				hero.setAttack(0);
				comboActive = true;
			}
		} else if (keyHeld[5]) {
			// special attack costs one point of health
			if ((hero.state == 0 || hero.state == 1) && hero.health > 1) {
				hero.health--;
				hero.setAttack(6);
			}
		} else if (keyHeld[0]) {
			// && binds tighter than ||: an idle hero (state 0) always starts walking, but a
			// walking one (state 1) only when turning to a new direction, so setWalk is not called
			// again for the direction it already walks.
			if (hero.state == 0 || hero.state == 1 && hero.facing != 2) {
				hero.setWalk(2);
			}
		} else if (keyHeld[1]) {
			if (hero.state == 0 || hero.state == 1 && hero.facing != 3) {
				hero.setWalk(3);
			}
		} else if (keyHeld[2]) {
			if (hero.state == 0 || hero.state == 1 && hero.facing != 0) {
				hero.setWalk(0);
			}
		} else if (keyHeld[3] && (hero.state == 0 || hero.state == 1 && hero.facing != 1)) {
			hero.setWalk(1);
		}
		if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)
			keyCode = 0;
		keyHeld[4] = false;
	}

	/**
	 * Dialog text appears at one character per three frames. Fire on a line that is still
	 * appearing jumps stateFrames to its full length, and fire on a complete line reads the next.
	 * A 12-character line is complete at frame 36, and the next press reads on from frame 39, when
	 * stateFrames / 3 exceeds 12. Key 0 skips the rest of the dialog.
	 */
	private void updateDialog() {
		if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
			if (stateFrames / 3 > dialogText.length()) {
				nextDialogLine();
				stateFrames = 0;
				sleepMs(100);
			} else {
				stateFrames = dialogText.length() * 3;
				sleepMs(100);
			}
		} else if (keyCode == KEY_NUM0) {
			if (stageNumber >= MAX_LEVEL)
				changeState(MODE_MENU);
			else
				enterSubState(9);
			sleepMs(100);
		}
	}

	private void updateReturn() {
		if (keyCode != 0)
			changeState(savedState);
	}

	/**
	 * The logo runs for 60 frames, about 4.8 seconds at FRAME_MS, and then changeState(MODE_MENU)
	 * hands over to the loading screen. From then on mode is MODE_GAME, so this method is not
	 * called again.
	 */
	private void updateLogoScene() {
		if (stateFrames == 60)
			animFrame = 0;
		if (stateFrames >= 60) {
			changeState(MODE_MENU);
			if (stateFrames % 3 == 1)
				animFrame++;
		}
		if (animFrame >= 13)
			changeState(MODE_MENU);
	}

	/**
	 * Timed menu logic: the cursor wobble cycles animFrame through 0 to 2, one step every 3
	 * frames.
	 */
	private void updateSubState() {
		switch (subState) {
		case SUB_SETTINGS:
			if (stateFrames > 2) {
				stateFrames = 0;
				animFrame++;
				if (animFrame >= 3)
					animFrame = 0;
			}
			break;
		case SUB_LOAD:
			// After 10 frames of closing squares the game starts, at stage 1 for a new game or at
			// the saved stage for a load. changeState runs first because its initGame allocates
			// the buffers that initStage fills.
			if (stateFrames > 10) {
				switch (menuIndex) {
				case 0:
					changeState(MODE_GAME);
					stageNumber = 1;
					initStage();
					break;
				case 1:
					changeState(MODE_GAME);
					loadProgress();
					initStage();
					break;
				case SUB_FINAL:
					changeState(MODE_GAME);
					break;
				}
			}
			break;
		case SUB_MAIN:
			if (stateFrames > 2) {
				stateFrames = 0;
				animFrame++;
				if (animFrame >= 3)
					animFrame = 0;
			}
			break;
		}
	}

	/**
	 * Timed game logic by gameState.
	 */
	private void updateScene() {
		switch (gameState) {
		case 0:
			updateGameplay();
			break;
		case 3:
			if (stateFrames > 2) {
				stateFrames = 0;
				animFrame++;
				if (animFrame >= 3) {
					animFrame = 0;
				}
			}
			break;
		case 4:
			dialogY--;
			// A line left alone moves on 10 character-times (30 frames) after it is fully shown.
			if (stateFrames / 3 >= dialogText.length() + 10) {
				nextDialogLine();
				stateFrames = 0;
			}
			break;
		case 6:
			// resources are loaded a piece per frame while the progress bar is shown
			try {
				// Dialog load, length 6: frame 2 opens the dialog file and reads the first line
				// and the background, frames 3 to 6 read the dialog pack in order, and at frame 7
				// play passes to gameState 4.
				if (transitionTarget == 4) {
					if (stateFrames == 2) {
						loadDialog();
						nextDialogLine();
						resourceStream = getClass().getResourceAsStream(
								"/image/bg.yu");
						backgroundImage = readImage();
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
					if (stateFrames == 3) {
						resourceStream = getClass().getResourceAsStream(
								"/image/dialog.yu");
						dialogBackImage = readImage();
					}
					if (stateFrames == 4)
						portraitImage = readImage();
					if (stateFrames == 5)
						portraitFrames = readImage();
					if (stateFrames == 6) {
						dialogBoxImage = readImage();
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
				}
				// Stage load, length 19: frames 3 to 7 read the shared pack 2.yu, frame 8 reads
				// the 42 character images while npcImages is null, and frames 9 to 12 make the two
				// scene buffers. Frame 13 reads the stage's map pack and frames 14 to 18 build the
				// map; at frame 20 the entry animation (gameState 9) starts. The pack stream stays
				// open between frames.
				if (transitionTarget == 9) {
					if (stateFrames == 2) {
					}
					if (stateFrames == 3) {
						resourceStream = getClass().getResourceAsStream(
								"/image/2.yu");
						hudIcon = readImage();
					}
					if (stateFrames == 4)
						trapImage = readImage();
					if (stateFrames == 5)
						heroSprite = readImage();
					if (stateFrames == 7) {
						healthBar = readImage();
						doorImage = readImage();
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
					if (stateFrames == 8 && npcImages == null) {
						resourceStream = getClass().getResourceAsStream(
								"/image/npc.yu");
						npcImages = new Image[42];
						for (int i = 1; i < npcImages.length + 1; i++) {
							npcImages[i - 1] = readImage();
						}
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
					if (stateFrames == 9)
						sceneBuffer = Image.createImage(SCREEN_WIDTH,
								SCREEN_HEIGHT);
					if (stateFrames == 10)
						sceneGraphics = sceneBuffer.getGraphics();
					if (stateFrames == 11)
						sceneBuffer2 = Image.createImage(SCREEN_WIDTH,
								SCREEN_HEIGHT);
					if (stateFrames == 12)
						sceneGraphics2 = sceneBuffer2.getGraphics();
					if (stateFrames == 13)
						if (stageNumber==1) {
				            resourceStream = getClass().getResourceAsStream("/image/map1.yu");
				            mapTileSheet = readImage();
				            hudIcon2 = readImage();
				            itemImage = readImage();
				            resourceStream.close();
				            resourceStream = null;
				            System.gc();
				          } else if (stageNumber==2) {
				            resourceStream = getClass().getResourceAsStream("/image/map2.yu");
				            mapTileSheet = readImage();
				            hudIcon2 = readImage();
				            itemImage = readImage();
				            resourceStream.close();
				            resourceStream = null;
				            System.gc();
				          } else if (stageNumber==3) {
				            resourceStream = getClass().getResourceAsStream("/image/map3.yu");
				            mapTileSheet = readImage();
				            hudIcon2 = readImage();
				            itemImage = readImage();
				            resourceStream.close();
				            resourceStream = null;
				            System.gc();
				          } else if (stageNumber==4) {
				            resourceStream = getClass().getResourceAsStream("/image/map4.yu");
				            mapTileSheet = readImage();
				            hudIcon2 = readImage();
				            itemImage = readImage();
				            resourceStream.close();
				            resourceStream = null;
				            System.gc();
				          }
					// The order is required. createEnemies creates the enemies array that
					// clearEnemies at 16 writes to. setHeroPosition needs mapOffsetX and
					// mapOffsetY, which the last map left behind. loadMap comes last and sets the
					// full redraw flag.
					if (stateFrames == 14)
				          createEnemies();
				        else if (stateFrames == 15)
				          setHeroPosition();
				        else if (stateFrames == 16)
				          clearEnemies();
				        else if (stateFrames == 17)
				          loadItemSpawns();
				        else if (stateFrames == 18)
				          loadMap();

				} else if (returnState == 1) {
					if (stateFrames == 1) {
						resourceStream = getClass().getResourceAsStream(
								"/image/bg.yu");
						backgroundImage = readImage();
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
					if (stateFrames == 2) {
					}
					if (stateFrames == 3) {
						resourceStream = getClass().getResourceAsStream(
								"/image/menu.yu");
						menuTitleImage = readImage();
					}
					if (stateFrames == 4)
						menuBottomImage = readImage();
					if (stateFrames == 5)
						settingsBgImage = readImage();
					if (stateFrames == 6) {
						sparkleImage = readImage();
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
				}
			} catch (Exception e) {
			}
			// Hand-over: in the game the target becomes gameState, in the menu it becomes
			// subState.
			if (stateFrames > transitionLength) {
				mode = returnState;
				if (mode == MODE_GAME) {
					gameState = transitionTarget;
					break;
				}
				subState = transitionTarget;
			}
			break;
		case 7:
			updateStageClear();
			break;
		case 9:
			// The entry animation moves one step every other frame. After step 4, about 10 frames
			// in, play begins with a full redraw.
			if (stateFrames % 2 == 1)
				animFrame++;
			if (animFrame > 4) {
				enterSubState(0);
				needFullRedraw = true;
			}
			break;
		case 10:
			// Death: the scene stays up for 10 frames, then the game-over screen (sub 1) loads its
			// picture.
			if (stateFrames > 10) {
				enterSubState(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the fade of a map change in two halves of 10 frames. Entering gameState 7 set fadeStep
	 * to 4, so the first half closes the view. At its end fadeStep becomes 0, the new map is
	 * loaded and the hero placed, and the second half reopens the view before play resumes with
	 * fadeStep back at 4.
	 */
	private void updateStageClear() {
	      if (stateFrames > 10)
	      {
	        stateFrames = 0;
	        if (fadeStep == 0)
	        {
	          enterSubState(0);
	          fadeStep = TRANSITION_STEP;
	        }
	        else
	        {
	          fadeStep = 0;
	          // 999 marks the end of stage 4: stageNumber becomes 5 and the final dialog runs, and
	          // its end returns to the menu because 5 reaches MAX_LEVEL.
	          if (mapId == 999)
	          {
	            stageNumber++;
	            repaint();
	            enterSubState(4);
	            repaint();
	            return;
	          }
	          // Portals stay within a stage, so mapId names the next stage's first map only after
	          // collectItems has finished a stage. In that case the stage advances, its dialog is
	          // queued through the loader, and the new stage number is saved.
	          if (((stageNumber == 1) && (mapId == 4)) || ((stageNumber == 2) && (mapId == 7)) || ((stageNumber == 3) && (mapId == 10)))
	          {
	            stageNumber++;
	            repaint();
	            enterSubState(4);
	            repaint();
	            saveProgress();
	            repaint();
	          }
	          // A plain map change: the tiles are loaded before setHeroPosition places the hero,
	          // and the enemies are cleared so spawnEnemies fills the new map.
	          loadMap();
	          setHeroPosition();
	          clearEnemies();
	        }
	      }
	}

	/**
	 * evenMarkColor and oddMarkColor swap every 5 frames. floorMarkColor and floorShadeColor
	 * cycle through three pairs over 45 frames.
	 */
	private void updateColors() {
	      if (stateFrames % 10 == 0)
	      {
	        evenMarkColor = COLOR_YELLOW;
	        oddMarkColor = 0xFF00FF;
	      }
	      else if (stateFrames % 10 == 5)
	      {
	        oddMarkColor = COLOR_YELLOW;
	        evenMarkColor = 0xFF00FF;
	      }
	      if (stateFrames % 45 == 14)
	      {
	        floorMarkColor = COLOR_GREEN;
	        floorShadeColor = COLOR_LIGHT_GREEN;
	      }
	      else if (stateFrames % 45 == 29)
	      {
	        floorMarkColor = COLOR_YELLOW;
	        floorShadeColor = COLOR_PALE_YELLOW;
	      }
	      else if (stateFrames % 45 == 44)
	      {
	        floorMarkColor = COLOR_BLACK;
	        floorShadeColor = COLOR_GREY;
	      }
	}

	/**
	 * Each of the six traps on map 2 has its own timer, and all of them tick together on odd
	 * frames. Ticks 0 to 10 show nothing, 11 to 14 show frames 1 to 4, 15 to 24 hold frame 5, and
	 * 25 starts over, giving a period of 50 frames. All timers start at 0, so the traps move
	 * together.
	 */
	private void updateTraps() {
	      for (int i = 0; i < trapCount; i++)
	      {
	        if (stateFrames % 2 == 1)
	          trapTimer[i] += 1;
	        if (trapTimer[i] <= 10) {
	          trapFrame[i] = 0;
	        } else if (trapTimer[i] == 11) {
	          trapFrame[i] = 1;
	        } else if (trapTimer[i] == 12) {
	          trapFrame[i] = 2;
	        } else if (trapTimer[i] == 13) {
	          trapFrame[i] = 3;
	        } else if (trapTimer[i] == 14) {
	          trapFrame[i] = 4;
	        } else if (trapTimer[i] >= 15) {
	          trapFrame[i] = 5;
	        } else if (trapTimer[i] >= 16) {
	          trapFrame[i] = 0;
	        }
	        if (trapTimer[i] >= 25)
	          trapTimer[i] = 0;
	        // Damage check on frame 5: the trap's box runs 12 px right and 84 px down from its
	        // frame-5 point, shifted into screen coordinates like the hero's hit box.
	        if ((trapFrame[i] == 5) && (trapPoints[i * 10 + 8] + 12 - mapOffsetX > hero.hitX - hero.hitHalfW) && (trapPoints[i * 10 + 8] - mapOffsetX < hero.hitX + hero.hitHalfW) && (trapPoints[(i * 10 + 8 + 1)] + 84 - mapOffsetY > hero.hitY - hero.hitHalfH) && (trapPoints[(i * 10 + 8 + 1)] - mapOffsetY < hero.hitY + hero.hitHalfH))
	        {
	          // A hero facing up or down is turned left or right at random before taking the hit.
	          if ((hero.facing != 0) && (hero.facing != 1)) {
	            hero.facing = Math.abs(Actor.RANDOM.nextInt()) % 2;
	          }
	          hero.takeDamage();
	        }
	      }
	}

	/**
	 * One frame of play. Enemies are spawned and culled first, then the combo and every actor are
	 * updated. Collisions set hitActorIndex before the wall checks use it, the view scrolls once
	 * positions are final, and portals, deaths and items are checked last against the scrolled
	 * view.
	 */
	private void updateGameplay() {
	    updateColors();
	    spawnEnemies();
	    removeOffscreenEnemies();

	    updateComboKeys();
	    hero.update();
	    hero.syncBounds(mapOffsetX, mapOffsetY);
	    for (int i = 0; i < ENEMY_COUNT; i++) {
	      // State 4 marks a free enemy slot, which is skipped until spawnEnemies revives it.
	      if (enemies[i].state != 4) {
	          enemies[i].updateAI(hero);
	          enemies[i].update();
	          enemies[i].syncBounds(mapOffsetX, mapOffsetY);
	      }
	    }
	    checkEnemyCollisions();
	    for (int i = 0; i < ENEMY_COUNT; i++)
	    {
	      if (enemies[i].state != 4) {
	          moveActorWithCollision(enemies[i]);
	      }
	    }
	    moveActorWithCollision(hero);
	    scrollMap();
	    if (mapId == 2) {
	        updateTraps();
	    }
	    checkPortals();

	    checkPlayerDeath();
	    collectItems();
	    if (effectsOn) {
	        checkHook();
	    }
	}

	/**
	 * Tests the hero's hit box, shifted into map pixels, against each 16 × 16 item whose mapId is
	 * the current map. A pickup heals 5, capped at maxHealth. The tenth item ends the stage:
	 * gameState 7 starts the fade, and mapId becomes the next stage's first map, or 999 after
	 * stage 4.
	 */
	private void collectItems() {
	    for (int i = 0; i < 30; i += 3) {
	      if ((mapId == itemSpawns[i]) && (hero.hitX - hero.hitHalfW + mapOffsetX < itemSpawns[(i + 1)] + COL_WIDTH) && (hero.hitX + hero.hitHalfW + mapOffsetX > itemSpawns[(i + 1)]) && (hero.hitY - hero.hitHalfH + mapOffsetY < itemSpawns[(i + 2)] + COL_WIDTH) && (hero.hitY + hero.hitHalfH + mapOffsetY > itemSpawns[(i + 2)])) {
	        hero.health += 5;
	        if (hero.health > hero.maxHealth)
	          hero.health = hero.maxHealth;
	        // Setting the item's mapId to 0 stops it from matching any map again.
	        itemCount += 1;
	        itemPicked = true;
	        itemSpawns[i] = 0;
	        if (itemCount >= 10) {
	          enterSubState(7);
	          if (stageNumber == 1)
	            mapId = 4;
	          else if (stageNumber == 2)
	            mapId = 7;
	          else if (stageNumber == 3)
	            mapId = 10;
	          else if (stageNumber == 4)
	            mapId = 999;
	        }
	      }
	    }
	}
	/**
	 * The hero's death starts gameState 10; each active enemy that dies this frame lowers
	 * remainingEnemies by one.
	 */
	private void checkPlayerDeath() {
	    if (hero.checkDeath())
	      enterSubState(10);
	    for (int i = 0; i < ENEMY_COUNT; i++) {
	        if ((enemies[i].state != 4) && (enemies[i].state != 7) && enemies[i].checkDeath())
	        remainingEnemies -= 1;
	    }
	}
	  /**
	   * Leaves a map when the hero's hit box, in map pixels, crosses an edge: 8 px from the left
	   * or top, or a right or bottom limit set per map. Each exit starts the fade with
	   * enterSubState(7) and records previousMapId before changing mapId; the new map loads when
	   * updateStageClear ends the first half of the fade. exitDirection chooses between two doors
	   * on one edge: by y below 160 on side doors, and by x below 320 on maps 10 to 12.
	   */
	  private void checkPortals()
	  {
	    if (mapId == 7) {
	      if (hero.hitX - hero.hitHalfW + mapOffsetX < 8)
	      {
	        if (hero.hitY + hero.hitHalfH + mapOffsetY < 160)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 8;
	      }
	      else if (hero.hitX + hero.hitHalfW + mapOffsetX > 472)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 9;
	      }
	    }
	    else if (mapId == 8) {
	      if (hero.hitX + hero.hitHalfW + mapOffsetX > 472)
	      {
	        if (hero.hitY + hero.hitHalfH + mapOffsetY < 160)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 7;
	      }
	      else if (hero.hitX - hero.hitHalfW + mapOffsetX < 8) {
	      }
	    }
	    else if (mapId == 9) {
	      if (hero.hitX - hero.hitHalfW + mapOffsetX < 8)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 7;
	      }
	    }
	    else if (mapId == 4) {
	      if (hero.hitX - hero.hitHalfW + mapOffsetX < 8)
	      {
	        if (hero.hitY + hero.hitHalfH + mapOffsetY < 160)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 6;
	      }
	      else if (hero.hitY + hero.hitHalfH + mapOffsetY > 440)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 5;
	      }
	    }
	    else if (mapId == 5) {
	      if (hero.hitY - hero.hitHalfH + mapOffsetY < 8) {
	        if (hero.hitX - hero.hitHalfW + mapOffsetX < 160) {
	          enterSubState(7);
	          previousMapId = mapId;
	          mapId = 6;
	        } else {
	          enterSubState(7);
	          previousMapId = mapId;
	          mapId = 4;
	        }
	      }
	    }
	    else if (mapId == 6) {
	      if (hero.hitX + hero.hitHalfW + mapOffsetX > 424)
	      {
	        if (hero.hitY + hero.hitHalfH + mapOffsetY < 160)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 4;
	      }
	      else if (hero.hitY + hero.hitHalfH + mapOffsetY > 440)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 5;
	      }
	    }
	    else if (mapId == 1) {
	      // Map 1's right edge has two doors to map 2, and a bottom edge above y 192 takes the
	      // upper one. A hero at map y 100 leaves with exitDirection 0 and arrives on map 2 at
	      // boundY 112.
	      if ((hero.hitX + hero.hitHalfW + mapOffsetX > 584) && (hero.hitY + hero.hitHalfH + mapOffsetY < 192))
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 2;
	        exitDirection = 0;
	      }
	      else if (hero.hitX + hero.hitHalfW + mapOffsetX > 584)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 2;
	        exitDirection = 1;
	      }
	      else if (hero.hitX - hero.hitHalfW + mapOffsetX < 8) {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 3;
	      }
	    }
	    else if (mapId == 2) {
	      if ((hero.hitX - hero.hitHalfW + mapOffsetX < 8) && (hero.hitY + hero.hitHalfH + mapOffsetY < 160))
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 1;
	        exitDirection = 0;
	      }
	      else if (hero.hitX - hero.hitHalfW + mapOffsetX < 8)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 1;
	        exitDirection = 1;
	      }
	    }
	    else if (mapId == 3) {
	      if (hero.hitX + hero.hitHalfW + mapOffsetX > 488)
	      {
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 1;
	      }
	    }
	    else if (mapId == 10) {
	      if (hero.hitY + hero.hitHalfH + mapOffsetY > 344)
	      {
	        if (hero.hitX + hero.hitHalfW + mapOffsetX < 320)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 11;
	      }
	    }
	    else if (mapId == 11) {
	      if (hero.hitY - hero.hitHalfH + mapOffsetY < 8)
	      {
	        if (hero.hitX + hero.hitHalfW + mapOffsetX < 320)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 10;
	      }
	      else if (hero.hitY + hero.hitHalfH + mapOffsetY > 360)
	      {
	        if (hero.hitX + hero.hitHalfW + mapOffsetX < 320)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 12;
	      }
	    }
	    else if (mapId == 12) {
	      if (hero.hitY - hero.hitHalfH + mapOffsetY < 8)
	      {
	        if (hero.hitX + hero.hitHalfW + mapOffsetX < 320)
	          exitDirection = 0;
	        else
	          exitDirection = 1;
	        enterSubState(7);
	        previousMapId = mapId;
	        mapId = 11;
	      }
	    }
	  }
	  // pushes the actor back when one of its corners stands on a blocked (negative) tile
	  private boolean moveActorWithCollision(Actor actor)
	  {
	    // Each corner's tile index is column + row × mapWidthTiles. With the box's left edge at
	    // screen x 30 and its top at y 50, offsets of 0 and 40 tiles per row, the top-left corner
	    // is tile 1 + 3 × 40 = 121.
	    int topLeft = (actor.hitX - actor.hitHalfW + mapOffsetX) / CELL_SIZE + (actor.hitY - actor.hitHalfH + mapOffsetY) / CELL_SIZE * mapWidthTiles;
	    int topRight = (actor.hitX + actor.hitHalfW + mapOffsetX) / CELL_SIZE + (actor.hitY - actor.hitHalfH + mapOffsetY) / CELL_SIZE * mapWidthTiles;
	    int bottomLeft = (actor.hitX - actor.hitHalfW + mapOffsetX) / CELL_SIZE + (actor.hitY + actor.hitHalfH + mapOffsetY) / CELL_SIZE * mapWidthTiles;
	    int bottomRight = (actor.hitX + actor.hitHalfW + mapOffsetX) / CELL_SIZE + (actor.hitY + actor.hitHalfH + mapOffsetY) / CELL_SIZE * mapWidthTiles;
	    if ((tileData[topLeft] >= 0) && (tileData[topRight] >= 0) && (tileData[bottomLeft] >= 0) && (tileData[bottomRight] >= 0))
	    {
	      return false;
	    }
	    // If any corner is blocked, moveStep is called with the negated moveX and moveY of this
	    // frame's step.
	    actor.moveStep(actor.facing, -actor.moveX, -actor.moveY);
	    // In state 2 a blocked actor also pushes its opponent back. An actor of kind other than 0
	    // moves the hero back by twice the hero's step; the hero (kind 0) moves the enemy at
	    // hitActorIndex back by one step, unless the hero's own strike (4) was the last hit.
	    if (actor.state == 2) {
	      if (actor.kind != 0) {
	        hero.moveStep(hero.facing, -hero.moveX * 2, -hero.moveY * 2);
	      } else if (hitActorIndex < ENEMY_COUNT) {
	      	enemies[hitActorIndex].moveStep(enemies[hitActorIndex].facing, -enemies[hitActorIndex].moveX, -enemies[hitActorIndex].moveY);
	      }
	    }
	    return true;
	  }
	  /**
	   * Keeps the hero's hit box 40 px from the left, right and top screen edges and above
	   * SCROLL_LIMIT. It does so by moving the view SCROLL_STEP pixels and giving the hero a
	   * compensating moveStep. At the map's edges the offset is clamped to 0 or to map size minus
	   * screen size, and the hero is held on screen by undoing its step instead.
	   */
	  private void scrollMap() {
		scrollX = 0;
		scrollY = 0;

		int horizontal = 0;
		int vertical = 0;

		if (hero.hitX - hero.hitHalfW < 40) {
			horizontal = 1;
			mapOffsetX -= SCROLL_STEP;
			scrollX = -SCROLL_STEP;
			if (mapOffsetX < 0) {
				horizontal = 0;
				scrollX = 0;
				mapOffsetX = 0;
				if (hero.hitX - hero.hitHalfW < 0)
					hero.moveStep(hero.facing, -hero.moveX, 0);
			} else {
				hero.moveStep(0, scrollX, 0);
			}
		} else if (hero.hitX + hero.hitHalfW > 200) {
			horizontal = 1;
			mapOffsetX += SCROLL_STEP;
			scrollX = SCROLL_STEP;
			// For a 480 px map at offset 240, the step gives 244 + 240 > 480, so the offset is
			// clamped back to 240 and no scroll happens.
			if (mapOffsetX + 240 > mapWidthPixels) {
				horizontal = 0;
				scrollX = 0;
				mapOffsetX = mapWidthPixels - 240;
				if (hero.hitX + hero.hitHalfW > 240)
					hero.moveStep(hero.facing, -hero.moveX, 0);
			} else {
				hero.moveStep(1, -scrollX, 0);
			}
		}

		if (hero.hitY - hero.hitHalfH < 40) {
			vertical = 1;
			mapOffsetY -= SCROLL_STEP;
			scrollY = -SCROLL_STEP;
			if (mapOffsetY < 0) {
				vertical = 0;
				scrollY = 0;
				mapOffsetY = 0;
				if (hero.hitY - hero.hitHalfH < 0)
					hero.moveStep(hero.facing, 0, -hero.moveY);
			} else {
				hero.moveStep(2, 0, scrollY);
			}
		} else if (hero.hitY + hero.hitHalfH > SCROLL_LIMIT) {
			vertical = 1;
			mapOffsetY += SCROLL_STEP;
			scrollY = SCROLL_STEP;
			// Maps shorter than the screen are pinned to mapOffsetY 0.
			if (mapOffsetY + 320 > mapHeightPixels) {
				if (scrollX == 0)
					vertical = 0;
				scrollY = 0;
				if (mapHeightPixels - 320 < 0)
					mapOffsetY = 0;
				else
					mapOffsetY = mapHeightPixels - 320;
				if (hero.hitY + hero.hitHalfH > 320)
					hero.moveStep(hero.facing, 0, -hero.moveY);
			} else {
				hero.moveStep(3, 0, -scrollY);
			}
		}

		// Enemies are shifted with the view so their map positions stay fixed, on both axes.
		for (int i = 0; i < ENEMY_COUNT; i++) {
			if (scrollX < 0) {
				enemies[i].moveStep(0, -Math.abs(scrollX), 0);
			} else if (scrollX > 0) {
				enemies[i].moveStep(1, -Math.abs(scrollX), 0);
			}
			if (scrollY < 0) {
				enemies[i].moveStep(2, 0, -Math.abs(scrollY));
			} else if (scrollY > 0) {
				enemies[i].moveStep(3, 0, -Math.abs(scrollY));				
			}
		}

		// needRedraw is set only when the view really moved, so drawWorld repaints the whole view
		// only on those frames.
		if (horizontal != 0 || vertical != 0)
			needRedraw = true;
	}

	/**
	 * hitActorIndex ends up as the last enemy that strikes the hero. The hero's own strike on an
	 * enemy writes 4, which a hit on the hero later in the same loop overrides.
	 */
	private void checkEnemyCollisions() {
		for (int i = 0; i < ENEMY_COUNT; i++) {
			if (enemies[i].state != 4
					&& enemies[i].state != 7) {
				if (enemies[i].collidesWith(hero)) {
					hitActorIndex = 4;
				}
				if (hero.collidesWith(enemies[i])) {
					hitActorIndex = i;
				}
			}
		}
	}

	/**
	 * Builds attack combos. Each frame with an attack stores the hero's actionKind, as that
	 * frame's setAttack left it, in the next slot. When a pair or triple matches a pattern and the
	 * hero's level is high enough, the stronger attack replaces it and its actionKind is stored in
	 * place; a miss drops the chain, as do more than COMBO_MAX frames without an attack. Two quick
	 * attacks with actionKind 0 at level 3 turn the second into attack 2.
	 */
	private void updateComboKeys() {
		if (!comboActive) {
			idleFrames++;
			comboTimeout++;
			if (comboTimeout > COMBO_MAX) {
				comboTimeout = 0;
				comboCount = 0;
			}
			return;
		} else {
			// comboCount is 0 to 4 here, and storing a fifth entry resets the chain, so the index
			// stays within the five comboKeys slots.
			comboKeys[comboCount] = hero.actionKind;
			comboCount += 1;
			comboTimeout = 0;
			idleFrames = 0;
			if (comboCount == 1) {
				return;
			} else if (comboCount == 2) {
				if (comboKeys[0] == 0  && comboKeys[1] == 0 && hero.level>2) {
					hero.setAttack(2);
					comboKeys[1] = hero.actionKind;
				} else if (comboKeys[0] == 0 && comboKeys[1] == 7 && hero.level>3) {
					hero.setAttack(1);
					comboKeys[1] = hero.actionKind;
				} else if (comboKeys[0] == 7 && comboKeys[1] == 0 && hero.level>4) {
					hero.setAttack(4);
					comboKeys[1] = hero.actionKind;					
				} else {
					comboCount = 0;
					return;
				}
			} else if (comboCount == 3) {
				if (comboKeys[0] == 0  && comboKeys[1] == 2 && comboKeys[2] == 0 && hero.level>5) {
					hero.setAttack(3);
					comboKeys[2] = hero.actionKind;
				} else if (comboKeys[0] == 0 && comboKeys[1] == 2 && comboKeys[2] == 7 && hero.level>6) {
					hero.setAttack(5);
					comboKeys[2] = hero.actionKind;
				} else {
					comboCount = 0;
					return;
				}				
			} else if (comboCount == 4) {
				if (comboKeys[0] == 0  && comboKeys[1] == 2 && comboKeys[2] == 3 && comboKeys[3] == 7 && hero.level>7) {
					hero.setAttack(6);
					comboKeys[2] = hero.actionKind;
				}				
			} else if (comboCount > 4) {
				comboCount = 0;
				return;				
			}	
			
		}
	}

	/**
	 * Intro on white: the logo for frames 0 to 39 and its text from frame 40. Later frames draw
	 * the background with a piece of the sprite sheet chosen by animFrame.
	 */
	private void drawLogo(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 240, 320);
		if (stateFrames < 40) {
			graphics.drawImage(logoImage, LOGO_X, LOGO_Y, 0);
		} else if (stateFrames < 80) {
			graphics.drawImage(logoTextImage, 59, 70, 0);
		} else {
			graphics.drawImage(backgroundImage, 0, 0, 0);
			if (animFrame == 1) {
				drawImageClipped(graphics, menuSpriteSheet, 91, 7, 0, 0,
						61, 43);
			} else if (animFrame == 2) {
				drawImageClipped(graphics, menuSpriteSheet, 101, 14, 61,
						0, 42, 36);
			} else if (animFrame == 3 || animFrame == 4) {
				drawImageClipped(graphics, menuSpriteSheet, 106, 13, 103,
						0, 35, 38);
			} else if (animFrame == 5) {
				drawImageClipped(graphics, menuSpriteSheet, 53, 11, 0, 43,
						154, 45);
			} else if (animFrame == 6) {
				drawImageClipped(graphics, menuSpriteSheet, 32, 24, 1, 88,
						176, 19);
			} else if (animFrame == 7) {
				drawImageClipped(graphics, menuSpriteSheet, 32, 25, 0,
						107, 176, 17);
			} else if (animFrame == 8) {
				drawImageClipped(graphics, menuSpriteSheet, 32, 27, 0,
						124, 176, 15);
			} else if (animFrame == 9) {
				drawImageClipped(graphics, menuSpriteSheet, 32, 31, 0,
						139, 176, 6);
			} else if (animFrame == 10) {
				drawImageClipped(graphics, menuSpriteSheet, 99, 30, 0,
						145, 54, 13);
			} else if (animFrame == 11) {
				drawImageClipped(graphics, menuSpriteSheet, 70, 24, 54,
						145, 102, 25);
			} else if (animFrame == 13) {
				graphics.fillRect(0, 0, 240, 320);
			}
		}
	}

	/**
	 * Menu screen by subState; SUB_LOAD draws the main menu under growing squares while the game
	 * starts.
	 */
	private void drawState(Graphics graphics) {
		switch (subState) {
		case SUB_SETTINGS:
			drawSettings(graphics);
			break;
		case SUB_HELP:
			drawHelp(graphics);
			break;
		case SUB_ABOUT:
			drawAbout(graphics);
			break;
		case SUB_LOAD:
			drawMainMenu(graphics);
			drawTransition(graphics, 5);
			break;
		case SUB_MAIN:
			drawMainMenu(graphics);
			break;
		}
	}

	/**
	 * A blink starts with a 1 in 10 chance per paint. sparkleIndex then steps once per paint
	 * through three frames and an empty fourth before it resets.
	 */
	private void drawBlink(Graphics graphics) {
		if (sparkleIndex == 0 && Math.abs(Actor.RANDOM.nextInt()) % 10 == 5) {
			sparkleVisible = true;
		}
		if (sparkleVisible) {
			if (sparkleIndex == 0) {
				drawImageClipped(graphics, blinkImage, 106, 50, 59, 0, 32,
						29);
			} else if (sparkleIndex == 1) {
				drawImageClipped(graphics, blinkImage, 131, 45, 91, 0, 30,
						29);
			} else if (sparkleIndex == 2) {
				drawImageClipped(graphics, blinkImage, 153, 42, 94, 29,
						30, 29);
			}
			sparkleIndex++;
			if (sparkleIndex > 3) {
				sparkleIndex = 0;
				sparkleVisible = false;
			}
		}
	}

	/**
	 * A sparkle starts with a 1 in 15 chance at a random spot within x 0 to 214 and y 0 to 294, so
	 * its 23 × 25 frame stays on screen. The frame advances on odd frames, and the sparkle ends
	 * after frame 5.
	 */
	private void drawSparkle(Graphics graphics) {
		if (sparkleTimer == 0 && Math.abs(Actor.RANDOM.nextInt()) % 15 == 5) {
			flashVisible = true;
			sparkleX = Math.abs(Actor.RANDOM.nextInt()) % 215;
			sparkleY = Math.abs(Actor.RANDOM.nextInt()) % 295;
		}
		if (flashVisible) {
			drawImageClipped(graphics, sparkleImage, sparkleX, sparkleY,
					sparkleTimer * 23, 0, 23, 25);
			if (stateFrames % 2 == 1)
				sparkleTimer++;
			if (sparkleTimer > 5) {
				sparkleX = 0;
				sparkleY = 0;
				sparkleTimer = 0;
				flashVisible = false;
			}
		}
	}

	/**
	 * Main menu: the label of the current choice between two cursor arrows, with the left soft
	 * key.
	 */
	private void drawMainMenu(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.drawImage(menuTitleImage, 23, 27, 0);
		graphics.drawImage(menuBottomImage, 0, 236, 0);
		drawBlink(graphics);
		drawSparkle(graphics);
		drawImageClipped(graphics, cursorImage, 65, 243, 0, 0, 11, 19);
		drawImageClipped(graphics, cursorImage, 163, 243, 11, 0, 11, 19);
		graphics.setFont(mediumFont);
		graphics.setColor(0xFFFF00);
		switch (menuIndex) {
		case 0:
			drawOutlinedText(graphics, "新游戏", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		case 1:
			drawOutlinedText(graphics, "读    取", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		case 2:
			drawOutlinedText(graphics, "设    置", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		case 3:
			drawOutlinedText(graphics, "帮    助", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		case 4:
			drawOutlinedText(graphics, "关    于", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		case 5:
			drawOutlinedText(graphics, "退    出", MENU_TEXT_X, MENU_TEXT_Y, 0xFFFF00,
					0xFF);
			break;
		}
		graphics.setFont(smallFont);
		drawSoftKey(graphics, "确定", 0);
	}

	/**
	 * Help text, one page per helpPage. The red bar on the right is a 280 px track split into five
	 * parts of 56 px; page 2 fills y 116 to 171.
	 */
	private void drawHelp(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFF00);
		// The page arrows show on 2 of every 4 frames.
		if (stateFrames % 4 > 1) {
			if (helpPage != 0)
				graphics.drawRegion(cursorImage, 0, 0, 11, 19, Sprite.TRANS_ROT90, 100, 10, 0);
			if (helpPage != 4)
				graphics.drawRegion(cursorImage, 0, 0, 11, 19, Sprite.TRANS_ROT270, 100, 300, 0);
		}
		if (helpPage == 0) {
			graphics.drawString("游戏描述：", 15, 15, 0);
			graphics.drawString("讲述了星际的一名流浪", 15, 35, 0);
			graphics.drawString("者为了生存与荣耀在各", 15, 55, 0);
			graphics.drawString("个星球冒险的故事！", 15, 75, 0);
		}
		if (helpPage == 1) {
			graphics.drawString("使用规则：", 15, 15, 0);
			graphics.drawString("游戏类型属于科幻ARPG，", 15, 35, 0);
			graphics.drawString("有华丽的打斗效果！主", 15, 55, 0);
			graphics.drawString("要任务为收集，只要收", 15, 75, 0);
			graphics.drawString("集满10个任务物品就可", 15, 95, 0);
			graphics.drawString("过关。", 15, 115, 0);
		} else if (helpPage == 2) {
			graphics.drawString("操作方法：", 15, 15, 0);
			graphics.drawString("游戏中", 15, 35, 0);
			graphics.drawString("移动：方向键，数字键", 15, 55, 0);
			graphics.drawString("2，4，6，8", 15, 75, 0);
			graphics.drawString("攻击：数字键5", 15, 95, 0);
			graphics.drawString("必杀技：数字键3", 15, 115, 0);
			graphics.drawString("(会消耗一定生命值)", 15, 135, 0);
			graphics.drawString("左软键：调出菜单", 15, 155, 0);
		} else if (helpPage == 3) {
			graphics.drawString("菜单中：", 15, 15, 0);
			graphics.drawString("光标移动：方向键，", 15, 35, 0);
			graphics.drawString("数字键2，4，6，8", 15, 55, 0);
			graphics.drawString("确认：左软键，数字键5", 15, 75, 0);
			graphics.drawString("取消：右软键", 15, 95, 0);
		} else if (helpPage == 4) {
			graphics.drawString("客服电话：", 15, 15, 0);
			graphics.drawString("13800000000、", 15, 35, 0);
			graphics.drawString("13800000001、", 15, 55, 0);
			graphics.drawString("010-00000000", 15, 75, 0);
			graphics.drawString("客服E-MAIL：support", 15, 95, 0);
			graphics.drawString("@studio.example", 15, 115, 0);
		}
		graphics.setColor(0xFF0000);
		graphics.drawRect(234, 4, 5, 280);
		graphics.fillRect(234, 4 + 56 * helpPage, 5, 56);
		drawSoftKey(graphics, "返回", 1);
	}

	/**
	 * Settings screen. The cursor sits at x 67 + animFrame and y 120 + animFrame + 30 ×
	 * optionIndex, so option 0 lines up with the sound row at y 120.
	 */
	private void drawSettings(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(settingsBgImage, 55, 77, 0);
		graphics.setColor(0xFFFF00);
		drawOutlinedText(graphics, "设  置", 94, 81, 0xFFFF00, 0xFF);
		drawOutlinedText(graphics, "声音", 92, 120, 0xFFFF00, 0xFF);
		if (soundOn)
			drawOutlinedText(graphics, "开", 147, 120, 0xFFFF00, 0xFF);
		else
			drawOutlinedText(graphics, "关", 147, 120, 0xFFFF00, 0xFF);
		drawImageClipped(graphics, cursorImage, 35 + animFrame + 32, 70
				+ animFrame + optionIndex * 30 + 50, 11, 0, 11, 19);
		drawSoftKey(graphics, "选择", 0);
		drawSoftKey(graphics, "返回", 1);
	}

	private void drawAbout(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFF00);
		graphics.drawString("游戏名称：星际浪子", 5, 10, 0);
		graphics.drawString("公司名称：示例互动", 5, 30, 0);
		graphics.drawString("娱乐软件工作室", 5, 50, 0);
		graphics.drawString("公司网址：", 5, 70, 0);
		graphics.drawString("www.studio.example", 5, 90, 0);
		graphics.drawString("客服电话：13800000001、", 5, 110, 0);
		graphics.drawString("13800000000、", 5, 130, 0);
		graphics.drawString("010-00000000", 5, 150, 0);
		graphics.drawString("客服E-MAIL：support", 5, 170, 0);
		graphics.drawString("@studio.example", 5, 190, 0);
		graphics.drawString("版本号：1.41.0", 5, 210, 0);
		drawSoftKey(graphics, "返回", 1);
	}

	/**
	 * Side 0 draws a soft-key button at the bottom left and side 1 at the bottom right.
	 */
	private void drawSoftKey(Graphics graphics, String text, int side) {
		if (side == 0)
			drawButton(graphics, text, 1, 297);
		else if (side == 1)
			drawButton(graphics, text, 187, 297);
	}

	/**
	 * The button image is drawn first and the label goes on top with a dark-yellow outline.
	 */
	private void drawButton(Graphics graphics, String text, int x, int y) {
		graphics.drawImage(buttonSheet, x, y, 0);
		graphics.setColor(0xFFFF00);
		drawOutlinedText(graphics, text, x + 7, y + 2, 0x808000, 0xFFFF00);
	}

	/**
	 * Draws the game screen for gameState. In play the layers are world, trap restore, wall and
	 * floor marks, items, actors, traps, doors, HUD and soft keys, each later layer covering the
	 * earlier ones.
	 */
	private void drawGame(Graphics graphics) {
		switch (gameState) {
		case 0:
			drawWorld(graphics);
			if (mapId == 2)
				restoreTrapAreas(graphics);
			if (mapId >= 1 && mapId <= 3)
				drawMapLines(graphics);
			drawItems(graphics);
			drawActors(graphics);
			if (mapId == 2)
				drawTraps(graphics);
			drawDoors(graphics);
			drawHud(graphics);
			drawSoftKey(graphics, "菜单", 0);
			drawSoftKey(graphics, "暂停", 1);
			break;
		case 1:
			// For 20 frames after death the scene is covered by growing squares, and then the
			// game-over picture shows.
			if (stateFrames < 20) {
				drawWorld(graphics);
				drawActors(graphics);
				drawTransition(graphics, 4);
				break;
			}
			graphics.drawImage(gameOverImage, 0, 0, 0);
			drawOutlinedText(graphics, "失  败", 90, 150, 8421504, 16777215);
			break;
		case 3:
			drawWorld(graphics);
			drawItems(graphics);
			drawActors(graphics);
			drawPause(graphics);
			break;
		case 4:
			drawDialog(graphics);
			break;
		case 6:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("游戏读取中……", 42, 100, 0);
			graphics.setColor(16711680);
			graphics.drawRect(51, 149, 121, 9);
			// One segment is drawn per elapsed frame, each 120 / transitionLength wide. With
			// length 19 the segments start at x 52, 6 px apart and 5 px wide.
			for (int i = 0; i < stateFrames; i++)
				graphics.fillRect(20 + i * (120 / transitionLength) + 32,
						151, 120 / transitionLength - 1, 6);
			break;
		case 7:
			drawWorld(graphics);
			drawActors(graphics);
			drawTransition(graphics, fadeStep);
			break;
		case 8:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			drawOutlinedText(graphics, "暂停 . . . ", 82, 140, 8421504,
					16777215);
			// The resume prompt blinks by showing on even frames only.
			if (stateFrames % 2 == 0)
				graphics.drawString("按5键继续", 52, 160, 0);
			break;
		case 9:
			drawWorld(graphics);
			// Hero entry: animFrame 0 draws two 5 px strips, one at the top and one above the
			// hero, and steps 1 to 4 draw the hero's sprite frames. Step 2 sets needFullRedraw, so
			// the next drawWorld repaints the view and clears the strips.
			if (animFrame == 0) {
				digitCount = hero.posY / 5 + 1;
				drawImageClipped(graphics, heroSprite, 20 + hero.posX, 0, 0, 0, 5, 40);
				drawImageClipped(graphics, heroSprite, 20 + hero.posX, -54 + hero.posY, 0, 0, 5, 40);
				break;
			}
			if (animFrame == 1) {
				drawImageClipped(graphics, heroSprite, 16 + hero.posX, -16 + hero.posY, 5, 0, 13, 39);
				break;
			}
			if (animFrame == 2) {
				drawImageClipped(graphics, heroSprite, -1 + hero.posX, -3 + hero.posY, 18, 0, 46, 43);
				needFullRedraw = true;
				break;
			}
			if (animFrame == 3) {
				drawImageClipped(graphics, heroSprite, -1 + hero.posX, -3 + hero.posY, 64, 0, 46, 43);
				break;
			}
			if (animFrame == 4) {
				drawImageClipped(graphics, heroSprite, 6 + hero.posX, -2 + hero.posY, 110, 0, 31, 45);
			}
			break;
		case 10:
			drawWorld(graphics);
			if (mapId >= 1 && mapId <= 3)
				drawMapLines(graphics);
			drawItems(graphics);
			drawActors(graphics);
			drawHud(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Door markers blink on even frames. Each is a 14 × 13 piece of doorImage drawn at its map
	 * position minus the view offset; source x chooses one of four pieces, and in these calls 0
	 * goes with doors at map x 0 and 14 with doors 20 px below the top.
	 */
	private void drawDoors(Graphics graphics) {
	      if (stateFrames % 2 == 0)
	      {
	        if (mapId == 1) {
	          drawImageClipped(graphics, doorImage, 592 - mapOffsetX, 96 - mapOffsetY, 28, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 592 - mapOffsetX, 256 - mapOffsetY, 28, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 256 - mapOffsetY, 0, 0, 14, 13);
	        } else if (mapId == 2) {
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 96 - mapOffsetY, 0, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 240 - mapOffsetY, 0, 0, 14, 13);
	        } else if (mapId == 3) {
	          drawImageClipped(graphics, doorImage, 496 - mapOffsetX, 144 - mapOffsetY, 28, 0, 14, 13);
	        } else if (mapId == 4) {
	          drawImageClipped(graphics, doorImage, 352 - mapOffsetX, 432 - mapOffsetY, 42, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 112 - mapOffsetY, 0, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 400 - mapOffsetY, 0, 0, 14, 13);
	        } else if (mapId == 5) {
	          drawImageClipped(graphics, doorImage, 432 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 48 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	        } else if (mapId == 6) {
	          drawImageClipped(graphics, doorImage, 416 - mapOffsetX, 64 - mapOffsetY, 28, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 112 - mapOffsetX, 432 - mapOffsetY, 42, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 416 - mapOffsetX, 352 - mapOffsetY, 28, 0, 14, 13);
	        } else if (mapId == 7) {
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 48 - mapOffsetY, 0, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 352 - mapOffsetY, 0, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 464 - mapOffsetX, 32 - mapOffsetY, 28, 0, 14, 13);
	        } else if (mapId == 8) {
	          drawImageClipped(graphics, doorImage, 464 - mapOffsetX, 48 - mapOffsetY, 28, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 464 - mapOffsetX, 352 - mapOffsetY, 28, 0, 14, 13);
	        } else if (mapId == 9) {
	          drawImageClipped(graphics, doorImage, 0 - mapOffsetX, 224 - mapOffsetY, 0, 0, 14, 13);
	        } else if (mapId == 10) {
	          drawImageClipped(graphics, doorImage, 192 - mapOffsetX, 352 - mapOffsetY, 42, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 544 - mapOffsetX, 352 - mapOffsetY, 42, 0, 14, 13);
	        } else if (mapId == 11) {
	          drawImageClipped(graphics, doorImage, 192 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 544 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 592 - mapOffsetX, 336 - mapOffsetY, 42, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 160 - mapOffsetX, 352 - mapOffsetY, 42, 0, 14, 13);
	        } else if (mapId == 12) {
	          drawImageClipped(graphics, doorImage, 128 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	          drawImageClipped(graphics, doorImage, 560 - mapOffsetX, 0 - mapOffsetY + 20, 14, 0, 14, 13);
	        }
	      }
	}

	/**
	 * Builds a 102 px button from slices of buttonSheet: a 40 px left part, middle fills of 30 and
	 * 20 px, and a 12 px right end.
	 */
	private void drawButtonSmall(Graphics graphics, String text, int x, int y) {
		drawImageClipped(graphics, buttonSheet, x, y, 0, 0, 40, 23);
		drawImageClipped(graphics, buttonSheet, x + 40, y, 10, 0, 30, 23);
		drawImageClipped(graphics, buttonSheet, x + 70, y, 10, 0, 20, 23);
		drawImageClipped(graphics, buttonSheet, x + 90, y, 40, 0, 12, 23);
		drawOutlinedText(graphics, text, x + 10, y + 3, 0xFFFF00, 0xFF);
	}

	/**
	 * The same construction with three 30 px fills and a 22 px end, 152 px wide, with plain text.
	 */
	private void drawButtonWide(Graphics graphics, String text, int x, int y) {
		drawImageClipped(graphics, buttonSheet, x, y, 0, 0, 40, 23);
		drawImageClipped(graphics, buttonSheet, x + 40, y, 10, 0, 30, 23);
		drawImageClipped(graphics, buttonSheet, x + 70, y, 10, 0, 30, 23);
		drawImageClipped(graphics, buttonSheet, x + 100, y, 10, 0, 30, 23);
		drawImageClipped(graphics, buttonSheet, x + 130, y, 30, 0, 22, 23);
		graphics.drawString(text, x + 10, y + 5, 0);
	}

	/**
	 * Pause list: three buttons 30 px apart from y 90, with the cursor at y 90 + 30 ×
	 * settingsIndex plus the wobble. When confirmQuestion is set, a yes/no prompt whose colour
	 * pulses with animFrame replaces the list.
	 */
	private void drawPause(Graphics graphics) {
		if (!confirmQuestion) {
			graphics.setColor(0);
			graphics.setColor(0xFFFF00);
			drawButtonSmall(graphics, "返回游戏", 60, 90);
			drawButtonSmall(graphics, "回主菜单", 60, 120);
			drawButtonSmall(graphics, "声音  " + (soundOn ? "开" : "关"), 60, 150);
			drawImageClipped(graphics, cursorImage, 60 + animFrame, 40
					+ animFrame + settingsIndex * 30 + 50, 11, 0, 11, 19);
			drawSoftKey(graphics, "确定", 0);
			drawSoftKey(graphics, "返回", 1);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (animFrame == 0)
				graphics.setColor(0xFFFF00);
			else if (animFrame == 1)
				graphics.setColor(0xDDDD00);
			else
				graphics.setColor(0xBBBB00);
			drawButtonWide(graphics, "是否返回主菜单", 42, 70);
			drawSoftKey(graphics, " 是", 0);
			drawSoftKey(graphics, " 否", 1);
		}
	}

	/**
	 * HUD: the health bar draws its empty row (sheet y 11), then the full row (sheet y 0) cut to
	 * 48 × health / maxHealth px, so 15 of 30 shows 24 px. Digit cell 10 is drawn before the item
	 * count, which follows as tens and ones.
	 */
	private void drawHud(Graphics graphics) {
	    graphics.drawImage(hudIcon, 3, 1, 0);
	    drawImageClipped(graphics, healthBar, 33, 1, 0, 11, 48, 11);
	    drawImageClipped(graphics, healthBar, 33, 1, 0, 0, 48 * hero.health / hero.maxHealth, 11);
	    graphics.drawImage(hudIcon2, 127, 1, 0);
	    drawDigit(graphics, 149, 7, 10);
	    drawDigit(graphics, 163, 7, itemCount / 10);
	    // Play repaints only around actors, so the old ones digit would show under the new one;
	    // after a pickup its 12 × 12 cell is first restored from sceneBuffer.
	    if (itemPicked) {
			itemPicked = false;
			drawImageClipped(graphics, sceneBuffer, 177, 7, 177, 7, 12, 12);
		}
	    drawDigit(graphics, 177, 7, itemCount % 10);
	}

	/**
	 * Digits sit 12 px apart in digitSheet, so cell n starts at x 12n.
	 */
	private void drawDigit(Graphics graphics, int baseX, int baseY, int digit) {
		drawImageClipped(graphics, digitSheet, baseX, baseY, digit * 12, 0, 12, 12);
	}

	/**
	 * Play repaints only around actors, so a trap sprite from an earlier frame would stay on
	 * screen. This copies a 40 × 112 area of the map back over each trap, starting at the x of its
	 * frame-3 point and the y of its frame-1 point.
	 */
	private void restoreTrapAreas(Graphics graphics) {
	      for (int i = 0; i < trapCount; i++) {
	        drawImageClipped(graphics, sceneBuffer, trapPoints[(i * 10 + 4)] - mapOffsetX, trapPoints[(i * 10 + 1)] - mapOffsetY, trapPoints[(i * 10 + 4)] - mapOffsetX, trapPoints[(i * 10 + 1)] - mapOffsetY, 40, 112);
	      }
	}

	/**
	 * Frame s uses the trap's pair s - 1 in trapPoints and rect s - 1 in trapFrameRects.
	 */
	private void drawTraps(Graphics graphics) {
	    for (int i = 0; i < trapCount; i++) {
	        if (trapFrame[i] != 0) {
	          drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	          // On frame 5 a trap repeats its sprite downward to form a column. Traps 0, 1 and 5
	          // add copies at +24, +48 and +60, trap 2 at +24, +48, +72 and +76, and the rest at
	          // +24 and +44. Frame 5 uses the rect 77, 0, 7, 24 of trapImage.
	          if ((trapFrame[i] == 5) && (i < 2)) {
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 48 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 84 - 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	          } else if ((trapFrame[i] == 5) && (i == 2)) {
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 48 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 72 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 100 - 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	          } else if ((trapFrame[i] == 5) && (i == 5)) {
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 48 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 84 - 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	          } else if (trapFrame[i] == 5) {
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	            drawImageClipped(graphics, trapImage, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2)] - mapOffsetX, trapPoints[(i * 10 + (trapFrame[i] - 1) * 2 + 1)] + 68 - 24 - mapOffsetY, trapFrameRects[((trapFrame[i] - 1) * 4)], trapFrameRects[((trapFrame[i] - 1) * 4 + 1)], trapFrameRects[((trapFrame[i] - 1) * 4 + 2)], trapFrameRects[((trapFrame[i] - 1) * 4 + 3)]);
	          }
	        }
	    }
	}

	/**
	 * Draws the wall and floor marks of maps 1 to 3, the only maps the mapId - 1 index reaches. A
	 * mark is skipped when it lies wholly left or right of the view or at or above its top, and it
	 * is drawn only above the view's bottom. Wall marks alternate colour by index, so neighbouring
	 * marks blink opposite each other.
	 */
	private void drawMapLines(Graphics graphics) {
		for (int i = 0; i < wallLines[(mapId - 1)].length / 2; i++) {
			if (wallLines[(mapId - 1)][(i * 2)] + 1 <= mapOffsetX
					|| wallLines[(mapId - 1)][(i * 2)] >= mapOffsetX + 240
					|| wallLines[(mapId - 1)][(i * 2 + 1)] <= mapOffsetY)
				continue;
			if (wallLines[(mapId - 1)][(i * 2 + 1)] < mapOffsetY + 320) {
				graphics.setColor(i % 2 == 0 ? evenMarkColor : oddMarkColor);
				graphics.drawLine(wallLines[(mapId - 1)][(i * 2)] - mapOffsetX,
						wallLines[(mapId - 1)][(i * 2 + 1)] - mapOffsetY,
						wallLines[(mapId - 1)][(i * 2)] + 1 - mapOffsetX,
						wallLines[(mapId - 1)][(i * 2 + 1)] - mapOffsetY);
			}
		}

		for (int i = 0; i < floorLines[(mapId - 1)].length / 2; i++) {
			if (floorLines[(mapId - 1)][(i * 2)] + 1 <= mapOffsetX
					|| floorLines[(mapId - 1)][(i * 2)] >= mapOffsetX + 240
					|| floorLines[(mapId - 1)][(i * 2 + 1)] <= mapOffsetY)
				continue;
			if (floorLines[(mapId - 1)][(i * 2 + 1)] < mapOffsetY + 320) {
				graphics.setColor(floorMarkColor);
				graphics.drawLine(floorLines[(mapId - 1)][(i * 2)] - mapOffsetX,
						floorLines[(mapId - 1)][(i * 2 + 1)] - mapOffsetY,
						floorLines[(mapId - 1)][(i * 2)] + 1 - mapOffsetX,
						floorLines[(mapId - 1)][(i * 2 + 1)] - mapOffsetY);
				graphics.setColor(floorShadeColor);
				// Floor marks are two-toned: a 2 px line in floorMarkColor, then a 5 px line in
				// floorShadeColor 2 px lower.
				graphics.drawLine(floorLines[(mapId - 1)][(i * 2)] - 1
						- mapOffsetX,
						floorLines[(mapId - 1)][(i * 2 + 1)] + 2
								- mapOffsetY,
						floorLines[(mapId - 1)][(i * 2)] + 3
								- mapOffsetX,
						floorLines[(mapId - 1)][(i * 2 + 1)] + 2
								- mapOffsetY);
			}
		}
	}

	/**
	 * The world is drawn one of two ways. After a scroll or a forced redraw, renderMap rebuilds
	 * sceneBuffer and the whole view is copied. Otherwise sceneBuffer is copied back only over the
	 * hero's saved rectangle widened by 30 px and each active on-screen enemy's widened by 50 px,
	 * erasing last frame's sprites. In gameState 3 with no redraw pending, nothing is drawn here.
	 */
	private void drawWorld(Graphics graphics) {
	      if (!needRedraw && !needFullRedraw) {
	        if (gameState != 3) {
	    	  drawImageClipped(graphics, sceneBuffer, hero.savedX - 30, hero.savedY - 30, hero.savedX - 30, hero.savedY - 30, hero.savedW + 60, hero.savedH + 60);
	          for (int i = 0; i < ENEMY_COUNT; i++) {
	              if ((enemies[i].state != 4) && (enemies[i].boundX > 0) && (enemies[i].posX < 240) && (enemies[i].boundY > 0) && (enemies[i].posY < 320)) {
	            	  drawImageClipped(graphics, sceneBuffer, enemies[i].savedX - 50, enemies[i].savedY - 50, enemies[i].savedX - 50, enemies[i].savedY - 50, enemies[i].savedW + 100, enemies[i].savedH + 100);
	              }
	          }
	          return;
	        }
	      } else {
	        renderMap();
	        graphics.drawImage(sceneBuffer, 0, 0, 0);
	      }
	}
	  /**
	   * Draws the items of the current map, except during a fade, when it draws those of
	   * previousMapId because a portal has already set mapId to the next map.
	   */
	  private void drawItems(Graphics graphics)
	  {
	    for (int i = 0; i < 30; i += 3) {
	      if (((mapId == itemSpawns[i]) && (gameState != 7)) || ((previousMapId == itemSpawns[i]) && (gameState == 7)))
	        graphics.drawImage(itemImage, itemSpawns[(i + 1)] - mapOffsetX, itemSpawns[(i + 2)] - mapOffsetY, 0);
	    }
	  }
	  /**
	   * Paints the visible tiles into sceneBuffer, then copies the result to sceneBuffer2 for the
	   * next frame's shifted reuse. The first column and the pixel remainder come from the
	   * offsets: mapOffsetX 37 gives column 2 and a 5 px shift, so cells are drawn at x -5, 11, 27
	   * and so on.
	   */
	  private void renderMap()
	  {
	    int startCol = mapOffsetX / CELL_SIZE;
	    int offsetX = mapOffsetX % CELL_SIZE;
	    int row = mapOffsetY / CELL_SIZE;
	    int offsetY = mapOffsetY % CELL_SIZE;
	    // reuse the previous frame shifted by the scroll, so only the exposed edge needs new tiles
	    if (!needFullRedraw && (scrollX == 0 || scrollY == 0))
	      sceneGraphics.drawImage(sceneBuffer2, -scrollX, -scrollY, 0);
	    int col = startCol;
	    for (int cell = 0; cell < TILE_COUNT; cell++)
	    {
	      byte tileId = tileData[(col + row * mapWidthTiles)];
	      // -100 stands for a blocked tile drawn as tile 0, because -0 could not mark it blocked.
	      // Other blocked tiles are stored negated, so the absolute value is the sheet index;
	      // index 13 comes from sheet x 80, y 16, with 8 tiles per row.
	      byte tileValue = tileId == -100 ? 0 : tileId;
	      int tileIdx = tileValue < 0 ? -tileValue : tileValue;
	      boolean visible;
	      // A 4 px scroll step can expose parts of two tile columns or rows, so two are redrawn.
	      // Scrolling right redraws columns 14 and 15, left redraws 0 and 1, down redraws rows 19
	      // and 20 (cells 304 to 335), and up redraws rows 0 and 1 (cells 0 to 31). Without the
	      // shifted copy (a full redraw, or both axes at once) every cell is drawn.
	      if (needFullRedraw || (scrollX != 0 && scrollY != 0))
	        visible = true;
	      else if (scrollX > 0)
	        visible = ((cell + 1) % 16 == 0) || ((cell + 2) % 16 == 0);
	      else if (scrollX < 0)
	        visible = (cell % 16 == 0) || ((cell - 1) % 16 == 0);
	      else if (scrollY > 0)
	        visible = TILE_COUNT - cell <= 32;
	      else if (scrollY < 0)
	        visible = cell < 32;
	      else
	        visible = true;
	      if (visible)
	      {
	        drawImageClipped(sceneGraphics, mapTileSheet, cell % 16 * CELL_SIZE - offsetX, cell / 16 * CELL_SIZE - offsetY, tileIdx % 8 * CELL_SIZE, tileIdx / 8 * CELL_SIZE, CELL_SIZE, CELL_SIZE);
	      }
	      // Cells run row-major: after 16 columns the row advances and the column returns to the
	      // view's first.
	      col++;
	      if (col - mapOffsetX / CELL_SIZE >= 16)
	      {
	        row++;
	        col = mapOffsetX / CELL_SIZE;
	      }
	    }
	    sceneGraphics2.drawImage(sceneBuffer, 0, 0, 0);
	    needFullRedraw = false;
	    needRedraw = false;
	    scrollX = 0;
	    scrollY = 0;
	  }
	  /**
	   * Shows the dialog text typed out at one character per three frames. Up to 9 characters fit
	   * on a row: longer text uses rows at y 272 and 292, and shorter text one row at y 282. At
	   * stateFrames 33, 11 characters show, 9 on the first row and 2 on the second.
	   */
	  private void drawDialog(Graphics graphics)
	  {
	    drawDialogBox(graphics);
	    graphics.setColor(16776960);
	    if (stateFrames / 3 >= dialogText.length()) {
	      if (dialogText.length() > 9) {
	        graphics.drawString(dialogText.substring(0, 9), 32, 272, 0);
	        graphics.drawString(dialogText.substring(9), 32, 292, 0);
	      } else {
	        graphics.drawString(dialogText, 32, 282, 0);
	      }
	    }
	    else if (stateFrames / 3 > 9) {
	      graphics.drawString(dialogText.substring(0, 9), 32, 272, 0);
	      graphics.drawString(dialogText.substring(9, stateFrames / 3), 32, 292, 0);
	    }
	    else {
	      graphics.drawString(dialogText.substring(0, stateFrames / 3), 32, 282, 0);
	    }
	  }

	/**
	 * The portrait's animated part alternates between two 15 × 30 frames, changing each frame, and
	 * is drawn under the portrait. The text box is three slices of 100, 100 and 40 px that span
	 * the 240 px screen.
	 */
	private void drawDialogBox(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		drawImageClipped(graphics, portraitFrames, dialogX + 7, dialogY + 25,
				stateFrames % 2 * 15, 0, 15, 30);
		graphics.drawImage(portraitImage, dialogX, dialogY, 0);
		graphics.drawImage(dialogBackImage, 0, 222, 0);
		drawImageClipped(graphics, dialogBoxImage, 0, 267, 0, 0, 100, 53);
		drawImageClipped(graphics, dialogBoxImage, 100, 267, 50, 0, 100, 53);
		drawImageClipped(graphics, dialogBoxImage, 200, 267, 135, 0, 40, 53);
	}

	/**
	 * Fills sortedRows with the hit-box left x and bottom (foot) y of the hero and of each
	 * on-screen enemy. It then bubble-sorts only the foot values at odd indices in ascending
	 * order, so drawActors can paint from the top of the screen down. The sort stops early after a
	 * pass without swaps.
	 */
	private void sortEnemyRows() {
	    sortedRows[0] = (hero.hitX - hero.hitHalfW);
	    sortedRows[1] = (hero.hitY + hero.hitHalfH);
	    for (int i = 0; i < ENEMY_COUNT; i++) {
	        if ((enemies[i].state != 4) && (enemies[i].posX <= 240) && (enemies[i].posY < 320) && (enemies[i].boundX >= 0) && (enemies[i].boundY >= 0)) {
	          sortedRows[(i * 2 + 2)] = (enemies[i].hitX - enemies[i].hitHalfW);
	          sortedRows[(i * 2 + 3)] = (enemies[i].hitY + enemies[i].hitHalfH);
	        }
	    }

    for (int i = 0; i < ENEMY_COUNT; i++) {
      boolean swapped = false;
      for (int j = 0; j < ENEMY_COUNT - i; j++) {
        if (sortedRows[(j * 2 + 1)] > sortedRows[(j * 2 + 3)]) {
          int tmp = sortedRows[(j * 2 + 1)];
          sortedRows[(j * 2 + 1)] = sortedRows[(j * 2 + 3)];
          sortedRows[(j * 2 + 3)] = tmp;
          swapped = true;
        }
      }
      if (!swapped) {
        return;
      }
    }
  }

	/**
	 * Paints actors in sorted foot order: for each of the five values it draws every actor whose
	 * foot y equals it, so an actor lower on screen is drawn later and covers one behind it. In
	 * state 5 the hero's head pose is drawn last, over every actor.
	 */
	private void drawActors(Graphics graphics) {
	    sortEnemyRows();
	    for (int i = 0; i < 5; i++) {
	        if (hero.hitY + hero.hitHalfH == sortedRows[(i * 2 + 1)]) {
	          hero.paint(graphics,npcImages);
	        }
	        for (int j = 0; j < ENEMY_COUNT; j++) {
	            if (enemies[j].hitY + enemies[j].hitHalfH == sortedRows[(i * 2 + 1)]) {
	              enemies[j].paint(graphics,enemyImages);
	            }
	        }
	    }
	    if (hero.state == 5) {
	        hero.drawHeadPose(graphics,npcImages);
	    }
	}

	private void drawEmpty(Graphics graphics) {
	}

	/**
	 * Black transitions drawn over the scene; needFullRedraw is set because they overwrite the
	 * view. Kinds 4 and 5 grow 48 squares (6 × 8 cells of 40 px) from each cell centre by 4 px a
	 * frame and close the view at frame 10. Kind 0 shrinks the squares to nothing by frame 10, and
	 * kind 1 draws two bars that shrink 34 px a frame.
	 */
	private void drawTransition(Graphics graphics, int kind) {
		graphics.setColor(0);
		needFullRedraw = true;
		switch (kind) {
		case 0:
			for (int i = 0; i < 48; i++)
				graphics.fillRect(stateFrames * 2 + 40 * (i % 6),
						stateFrames * 2 + 40 * (i / 6),
						40 - stateFrames * 4, 40 - stateFrames * 4);
			break;
		case 1: {
			int i = 17;
			graphics.fillRect(stateFrames * 2 * i, 0, 160 - stateFrames
					* 2 * i, 320);
			graphics.fillRect(160, 0, 160 - stateFrames * 2 * i, 320);
			break;
		}
		case 4:
			for (int i = 0; i < 48; i++)
				graphics.fillRect(20 - stateFrames * 2 + 40 * (i % 6),
						20 - stateFrames * 2 + 40 * (i / 6),
						stateFrames * 4, stateFrames * 4);
			break;
		case 5:
			for (int j = 0; j < 48; j++)
				graphics.fillRect(20 - stateFrames * 2 + 40 * (j % 6),
						20 - stateFrames * 2 + 40 * (j / 6),
						stateFrames * 4, stateFrames * 4);
			break;
		default:
			break;
		}
	}

	// map.txt holds blocks "< l <id> ... w w<width> w h<height> m <tiles> >"; blocked tiles are stored negative
	public void loadMap() {
		try {
			StringBuffer buffer = new StringBuffer();
			int blockMapId = 0;
			needFullRedraw = true;
			InputStream mapStream = getClass().getResourceAsStream("/txt/map.txt");
			while (true) {
				if ((char) mapStream.read() != '<')
					continue;
				while (true) {
					char tag = (char) mapStream.read();
					if ((tag < 'a' || tag > 'z') && tag != '>')
						continue;
					if (tag == 'l') {
						buffer = readNumber(mapStream);
						blockMapId = Integer.parseInt(buffer.toString());
						buffer.delete(0, buffer.length());
						// A block for another map falls through to the break below, so the search
						// moves on to the next '<' without reading the rest of that block.
						if (mapId == blockMapId)
							continue;
					} else if (tag == 'i') {
						mapStream.skip(4);
						continue;
					} else if (tag == 'w') {
						mapStream.skip(5);
						tag = (char) mapStream.read();
						if (tag == 'w') {
							buffer = readNumber(mapStream);
							mapWidthTiles = Integer.parseInt(buffer.toString());
							mapWidthPixels = mapWidthTiles * CELL_SIZE;
							buffer.delete(0, buffer.length());
							continue;
						}
						if (tag == 'h') {
							buffer = readNumber(mapStream);
							mapHeightTiles = Integer.parseInt(buffer.toString());
							// Map 2 is counted two rows taller than the file says; the padding
							// rows are added after its tiles are read.
							if (mapId == 2) {
								mapHeightTiles += 2;
							}
							mapHeightPixels = mapHeightTiles * CELL_SIZE;
							buffer.delete(0, buffer.length());
						}
						continue;
					} else if (tag == 'm') {
						mapStream.skip(2);
						if (mapId == 2) {
							mapTileCount = mapWidthTiles * (mapHeightTiles - 2);
						} else {
							mapTileCount = mapWidthTiles * mapHeightTiles;
						}
						for (int index = 0; index < mapTileCount; index++) {
							buffer = readNumber(mapStream);
							// readNumber returns digits only, so the file holds no signs and every
							// negative value comes from the conversion below. A number above 127
							// makes parseByte throw, which ends in the catch.
							tileData[index] = Byte.parseByte(buffer.toString());
							if ((stageNumber == 1)
									&& ((tileData[index] < 1) || (tileData[index] >= 22)) && ((tileData[index] < 24) || (tileData[index] > 26))
									&& (tileData[index] != 33) && (tileData[index] != 34)) {
								if (tileData[index] == 1) {
									tileData[index] =  -100;
								} else {
									tileData[index] = (byte) -(tileData[index] - 1);
								}
							} else if ((stageNumber == 3)
									&& (tileData[index] != 10) && (tileData[index] != 11) && (tileData[index] != 12)
									&& (tileData[index] != 19) && (tileData[index] != 33) && (tileData[index] != 37)
									&& (tileData[index] != 41)) {
								if (tileData[index] == 1) {
									tileData[index] =  -100;
								} else {
									tileData[index] = (byte) -(tileData[index] - 1);
								}
							} else if ((stageNumber == 2)
									&& (tileData[index] != 8) && (tileData[index] != 10) && (tileData[index] != 11)
									&& (tileData[index] != 12) && (tileData[index] != 16) && (tileData[index] != 19)
									&& (tileData[index] != 30) && (tileData[index] != 33)) {
								if (tileData[index] == 1) {
									tileData[index] =  -100;
								} else {
									tileData[index] = (byte) -(tileData[index] - 1);
								}
							} else if ((stageNumber == 4)
									&& (tileData[index] != 1) && (tileData[index] != 2) && (tileData[index] != 15)
									&& (tileData[index] != 54) && (tileData[index] != 56) && (tileData[index] != 59)
									&& (tileData[index] != 62) && (tileData[index] != 5) && (tileData[index] != 8) 
									&& (tileData[index] != 11) && (tileData[index] != 14)) {
								if (tileData[index] == 1) {
									tileData[index] =  -100;
								} else {
									tileData[index] = (byte) -(tileData[index] - 1);
								}
							} else {
								tileData[index] -= 1;
							}
						}
						if (mapId == 2) {
							int pad = mapTileCount;
							for (; pad < mapTileCount + mapWidthTiles * 2; pad++) {
								tileData[pad] =  -100;
							}
							mapTileCount = mapWidthTiles * mapHeightTiles;
						}
						continue;
					} else if (tag != '>') {
						continue;
					}
					// end of the wanted block, or a block of another map
					if (mapId == blockMapId) {
						buffer = null;
						mapStream.close();
						System.gc();
						return;
					}
					break;
				}
			}
		} catch (Exception e) {
			// On failure the view is still rendered from whatever tileData holds.
			System.out.println("get map error!");
			needFullRedraw = true;
			renderMap();
			needFullRedraw = true;
			return;
		}
	}	
	/**
	 * Skips to the first lowercase letter and returns the run of lowercase letters and dots that
	 * follows; the character that ends the run is consumed.
	 */
	private String readWord(InputStream mapStream) {
	      StringBuffer buffer = new StringBuffer();
		try {
			while (true) {
				char tmp = (char) mapStream.read();
				if (tmp < 'a' || tmp > 'z') {
					continue;
				}
				while ((tmp >= 'a' && tmp <= 'z') || tmp == '.') {
					buffer.append(tmp);
					tmp = (char) mapStream.read();
				}
				break;
			}
		} catch (Exception e) {
		}
		return buffer.toString();
	}

    /**
     * Skips to the first digit and returns the digits that follow; the character ending the number
     * is consumed, so callers do not see separators.
     */
    private StringBuffer readNumber(InputStream mapStream) {
          StringBuffer buffer = new StringBuffer();
		try {
			while (true) {
				char tmp = (char) mapStream.read();
				if (tmp < '0' || tmp > '9')
					continue;
				
				while (tmp >= '0' && tmp <= '9') {
					buffer.append(tmp);
					tmp = (char) mapStream.read();					
				}
				
				return buffer;
			}
		} catch (Exception e) {
		}
		return buffer;		
	}
	
	/**
	 * Music plays only during active play (gameState 0): there a prefetched player is started, and
	 * anywhere else a started one is stopped. run calls this only with sound on and under the lock
	 * that pause takes.
	 */
	private void updateMusic() {
		if (mode == MODE_GAME && gameState == 0) {
			if (musicPlayer.getState() == Player.PREFETCHED) {
				try {
					musicPlayer.start();
				} catch (Exception e) {
					System.out.println("播放声音出错！");
				}
			}
		} else {
			if (musicPlayer.getState() == Player.STARTED)
				try {
					musicPlayer.stop();
				} catch (Exception e) {
					System.out.println("关闭声音出错！");
				}
		}
	}

	/**
	 * Sleeps the calling game thread. The menu handlers use it to slow repeated keys, which stalls
	 * the whole loop meanwhile.
	 */
	private void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the text eight times, one pixel off in each direction, in the outline colour, then
	 * once on top in the fill colour, giving a 1 px outline.
	 */
	private void drawOutlinedText(Graphics graphics, String text, int x, int y,
			int outlineColor, int fillColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y - 1, 0);
		graphics.drawString(text, x + 1, y - 1, 0);
		graphics.drawString(text, x - 1, y + 1, 0);
		graphics.drawString(text, x + 1, y + 1, 0);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Draws a region of a sheet by clipping to the destination rectangle and drawing the whole
	 * image shifted by the source corner. A 14 × 13 piece at source (28, 0) drawn at (100, 50)
	 * puts the image at (72, 50) under a clip from x 100 to 113. The clip is trimmed at the right
	 * and bottom screen edges and reset to the full screen afterwards.
	 */
	public static void drawImageClipped(Graphics graphics, Image image, int x,
			int y, int srcX, int srcY, int width, int height) {
		if (x + width > SCREEN_WIDTH) {
			width = SCREEN_WIDTH - x;
		}

		if (y + height > SCREEN_HEIGHT) {
			height = SCREEN_HEIGHT - y;
		}

		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * dialog.ch is a run of UTF strings grouped into blocks opened by "<" and closed by ">". The
	 * search returns with the stream just past the "level = N" line that matches levelNumber, so
	 * nextDialogLine reads that block's lines. Both streams stay open in fields until applyState
	 * closes them.
	 */
	public void loadDialog() {
		try {
			dialogStream = getClass().getResourceAsStream(
					"/txt/dialog.ch");
			dialogDataStream = new DataInputStream(dialogStream);
			for (;;) {
				String lineText = dialogDataStream.readUTF();
				if(lineText.equals("<")) {
					for(;;) {
						lineText = dialogDataStream.readUTF();
						if(lineText.equals(">"))
							break;
						if(lineText.equals("level = " + levelNumber))
							return;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("read dialog text error!");
			return;
		}
	}

	/**
	 * Reads the next dialog line. The line "/end" finishes the dialog, leading to the menu after
	 * the last stage and to the stage loader otherwise.
	 */
	private void nextDialogLine() {
		try {
			dialogText = dialogDataStream.readUTF();
			if (dialogText.equals("/end")) {
				if (stageNumber >= MAX_LEVEL) {
					dialogDataStream.close();
					changeState(MODE_MENU);
				} else
					enterSubState(9);
			}
		} catch (Exception e) {
			System.out.println("get line error!");
		}
	}

	 /**
	  * Marks every enemy slot free (state 4) so spawnEnemies refills the map over the following
	  * frames.
	  */
	 private void clearEnemies() {
		remainingEnemies = 0;
		for (int i = 0; i < ENEMY_COUNT; i++)
			enemies[i].state = 4;
	}

	 /**
	  * Frees an active enemy that has drifted more than 50 px past any screen edge.
	  */
	 private void removeOffscreenEnemies() {
		for (int i = 0; i < ENEMY_COUNT; i++) {
			if (enemies[i].state != 4
					&& enemies[i].state != 7
					&& (enemies[i].posX < -50 || enemies[i].posX > 290
							|| enemies[i].posY < -50 || enemies[i].posY > 370)) {
				enemies[i].state = 4;
				remainingEnemies--;
			}
		}
	}
	 
	/**
	 * Stores the stage number as text in record 1 of the "ranmin" store; writeChars gives two
	 * bytes per character. The first save adds the record and later saves overwrite record 1.
	 */
	private void saveProgress() {
	      ByteArrayOutputStream byteStream;
	      DataOutputStream dataStream;
		byteStream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(byteStream);
		try {
			recordStore = RecordStore.openRecordStore("ranmin", true);
			dataStream.writeChars(stageNumber + "");
			byte[] record = byteStream.toByteArray();
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(record, 0, record.length);
			} else {
				recordStore.setRecord(1, record, 0,
						record.length);
			}
			byteStream.close();
			dataStream.close();
			recordStore.closeRecordStore();
			dataStream = null;
			byteStream = null;
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("存储数据库抛出异常");
		}
	}

	/**
	 * Reads record 1 into a 256-byte buffer and deletes the character at each checked position
	 * that is neither a digit nor ';'. It then trims the text and parses the stage number; with no
	 * record the game starts at stage 1.
	 */
	private void loadProgress() {
	      byte[] buffer = new byte[256];
	      StringBuffer stringBuffer;
		try {
			recordStore = RecordStore.openRecordStore("ranmin", true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.getRecord(1, buffer, 0);
				stringBuffer = new StringBuffer(new String(buffer));
				for (int i = 0; i < stringBuffer.length(); i++)
					if ((stringBuffer.charAt(i) > '9'
							|| stringBuffer.charAt(i) < '0')
							&& stringBuffer.charAt(i) != ';') {
						stringBuffer.deleteCharAt(i);
					}
				stageNumber = Integer.parseInt(stringBuffer.toString().trim());
			} else {
				stageNumber = 1;
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			System.out.println("load error!读取数据库抛出异常");
		}
		System.gc();
	}

	private void checkHook() {
	      if (hero.state == 2) {
	      } 
	}
	
	  /**
	   * Rebuilds the four enemy slots for the stage with Actor(1, 10), Actor(6, 10), Actor(4, 10)
	   * or Actor(5, 10) for stages 1 to 4, then loads the stage's enemy images. Stages 1 and 3
	   * take image slots 2 to 4 from destroy.yu and the rest from their own pack, each pack read
	   * in order. itemCount is reset here too.
	   */
	  private void createEnemies()
	  {
	    releaseEnemies();
	    itemCount = 0;
	    if (stageNumber==3) {
	        enemies = new Actor[ENEMY_COUNT];
	        for (int i = 0; i < ENEMY_COUNT; i++)
	        {
	            enemies[i] = new Actor(4, 10);
	        }
	        enemyImages = new Image[9];
	        try {
	              resourceStream = getClass().getResourceAsStream("/image/enemy3.yu");
	              for(int i =1; i <enemyImages.length+1; i++) {
	            	  if(i < 3 || i > 5)
	            		  enemyImages[i-1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	              resourceStream = getClass().getResourceAsStream("/image/destroy.yu");
	              for(int i =1; i <enemyImages.length+1; i++) {
	            	  if(i >= 3 && i <= 5)
	            		  enemyImages[i-1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	            System.gc();
	            return;
	        } catch (Exception e) {
	            return;
	        }
	    }
	    if (stageNumber==2) {
	      enemies = new Actor[ENEMY_COUNT];
	      for (int i = 0; i < ENEMY_COUNT; i++)
	        enemies[i] = new Actor(6, 10);
	        enemyImages = new Image[17];
	        try {
	              resourceStream = getClass().getResourceAsStream("/image/enemy2.yu");
	              for(int i =1; i <enemyImages.length+1; i++) {
	            		  enemyImages[i-1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	            System.gc();
	            return;
	        } catch (Exception e) {
	            return;
	        }
	    }
	    if(stageNumber==1) {
	        enemies = new Actor[ENEMY_COUNT];
	        for (int i = 0; i < ENEMY_COUNT; i++)
	          enemies[i] = new Actor(1, 10);
	        enemyImages = new Image[11];
	        try {
	              resourceStream = getClass().getResourceAsStream("/image/enemy1.yu");
	              for(int i =1; i <enemyImages.length+1; i++) {
	            	  if(i < 3 || i > 5)
	            		  enemyImages[i-1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	              resourceStream = getClass().getResourceAsStream("/image/destroy.yu");
	              for(int i =1; i <enemyImages.length+1; i++) {
	            	  if(i >= 3 && i <= 5)
	            		  enemyImages[i-1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	            System.gc();
	            return;
	        } catch (Exception e) {
	            return;
	        }
	    }
	    if (stageNumber==4) {
	      enemies = new Actor[ENEMY_COUNT];
	      for (int i = 0; i < ENEMY_COUNT; i++)
	        enemies[i] = new Actor(5, 10);
	        enemyImages = new Image[17];
	        try {
	              resourceStream = getClass().getResourceAsStream("/image/enemy4.yu");
	              for (int i = 1; i < enemyImages.length + 1; i++) {
	            	  enemyImages[i - 1] = readImage();
	              }
	              resourceStream.close();
	              resourceStream = null;
	            System.gc();
	            return;
	        } catch (Exception e) {
	            return;
	        }
	    } 
	  }
	  /**
	   * Drops the old enemies and images before the new ones are made, so both sets are not held
	   * at once.
	   */
	  private void releaseEnemies()
	  {
	    enemies = null;
	    enemyImages = null;
	    System.gc();
	  }
	  /**
	   * Each free slot respawns with a 1 in 5 chance per frame at its fixed map point, but only
	   * when the 40 × 40 box there lies wholly outside the view, so enemies appear off screen.
	   * With mapOffsetX 0 the point (336, 80) lies past x 240 and qualifies, and the enemy starts
	   * at screen x 336.
	   */
	  private void spawnEnemies()
	  {
	    for (int i = 0; i < ENEMY_COUNT; i++) {
	      if ((enemies[i].state == 4) && (Math.abs(Actor.RANDOM.nextInt()) % 5 == 1) && ((enemySpawnPoints[(mapId - 1)][(i * 2)] + 40 <= mapOffsetX) || (enemySpawnPoints[(mapId - 1)][(i * 2)] >= mapOffsetX + 240) || (enemySpawnPoints[(mapId - 1)][(i * 2 + 1)] + 40 <= mapOffsetY) || (enemySpawnPoints[(mapId - 1)][(i * 2 + 1)] >= mapOffsetY + 320)))
	      {
	        enemies[i].posX = (enemySpawnPoints[(mapId - 1)][(i * 2)] - mapOffsetX);
	        enemies[i].posY = (enemySpawnPoints[(mapId - 1)][(i * 2 + 1)] - mapOffsetY);
	        enemies[i].facing = 1;
	        enemies[i].respawn(10);
	      }
	    }
	  }
	// each image in a .yu pack is a 4-byte big-endian length followed by the PNG bytes
	private Image readImage(){
		try{
		resourceStream.read(headerBuffer);
		byte[] imageBuffer = new byte[readBigEndianInt(headerBuffer, 0)];
		for(int i = 0; i < imageBuffer.length; i++) {
			imageBuffer[i] = (byte)resourceStream.read();
		}
		return Image.createImage(imageBuffer, 0, imageBuffer.length);
		}catch(Exception e) {
			System.out.println("load image errors!");
			return null;
		}
	}
}
