/*
 * Runs a top-down tile action game on a canvas from one thread: run calls handleState for input,
 * then update for logic, then repaints, about every 50 ms. screenState picks the live branch of
 * all three: loading, menus, info pages, level wipes, play, pause, win and loss. During play the
 * hero's action state, the Monster list and the effects array advance, and the camera follows the
 * hero. The visible tiles are kept in a 9x11-tile ring-buffer image. Images load from packed .bin
 * resources, often one per frame, and progress lives in one record-store record. keyPressed ORs
 * keys into the static keyState bit set, which the screen handlers test and clear.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Actor, Runnable {
  /**
   * World pixel position of the top-left of the 128x160 view. updateCamera keeps the hero's centre
   * 64 px from the left and 80 px from the top, except near the map edges where the camera clamps.
   */
  static int cameraX;
  static int cameraY;
  int textSpacing;
  String[] speakerNames;
  int lives;
  /**
   * moveSpeed is the hero's pixels per move step. Timed pickups swap it between normalSpeed 4 and
   * boostSpeed 6, and knockback in updateHurt raises it by 2 each frame before resetting it to 4.
   */
  int boostSpeed;
  int moveSpeed;
  int normalSpeed;
  /**
   * Hero world position in pixels. resolveMove clamps the hero as a 16x32 box, and only its lower
   * 16 px, the feet, are tested against tiles.
   */
  int playerX;
  int playerY;
  /**
   * Frame count after which the active pickup (effectKind) expires; updateGameState compares
   * effectAge against it.
   */
  int effectDuration;
  int mapHeight;
  int mapWidth;
  public static byte unusedModeA;
  public static byte unusedModeB;
  int damageBoost;
  public static TextField nameField;
  int[][] animFrames;
  int magicPoints;
  int menuState;
  /**
   * Source rectangles {x, y, w, h} in bombImage for type-0 effects, chosen by the effect's
   * direction 0..3.
   */
  private static final int[][] frameRects;
  /**
   * Up to 50 hazard slots, null when free. Each row is {x, y, dir, speed, type, age} in world
   * pixels, as updateEffects and drawEffects read it.
   */
  int[][] effects;
  int effectFrame;
  int enemyCount;
  static int skillRange;
  int attackDamage;
  /**
   * Values 42 and 71 mark a knockback hit that updateHurt stretches to 5 frames and ends with 8
   * more damage. updateEffects sets 71 for a lightning hit.
   */
  int attackState;
  int hitEffectType;
  int hitFrames;
  int[] levelDamage;
  int idleCounter;
  public static boolean paused;
  int comboCount;
  boolean firstLoad;
  boolean soundEnabled;
  int scrollIndex;
  /**
   * Ring buffer of 9x11 tiles (144x176 px), one tile larger than the 128x160 view each way so
   * partly visible edge tiles fit. mapTileX and mapTileY name the buffer column and row that hold
   * the camera's top-left tile.
   */
  static Image mapBuffer;
  static Graphics mapGraphics;
  int[] levelHealthBonus;
  boolean[] bossPresent;
  int[] bossHealth;
  boolean[] levelVisited;
  boolean hasCheckpoint;
  /**
   * checkLevelExit sets these back to true every play frame, and handlePlayInput moves only in a
   * direction whose flag is true.
   */
  static boolean canMoveDown;
  static boolean canMoveLeft;
  static boolean canMoveRight;
  static boolean canMoveUp;
  int textEndX;
  int textStartX;
  int textY;
  public static Command exitCmd;
  int hitFlashCount;
  /**
   * The hero dies only when this drops below 0, not at 0, and only without healthCheat.
   */
  int playerHealth;
  int bossStage;
  int playerScore;
  int currentLevel;
  String currentLine;
  int charIndex;
  /**
   * Per-slot frame counters for a charging skill, 4 slots, matching skillReady and skillCharging.
   */
  long[] chargeTimer;
  int rectX;
  /**
   * Ring-buffer origin column 0..8 and row 0..10. The scrollTiles methods and updateCamera move
   * them, and setPlayerPosition resets them to 0 before a full redraw.
   */
  int mapTileX;
  int mapTileY;
  int coinCount;
  int skillPickups;
  int kills;
  int razerIndex;
  int[] frameStarts;
  int unusedFlagB;
  int fadeTimer;
  Graphics screenGraphics;
  boolean inGame;
  int spawnSlot;
  int pageCount;
  int linesPerPage;
  Image scratchImage;
  int[] walkFramesDown;
  int flyingSkill;
  int moveStep;
  /**
   * Hero action state. 0 is idle or walking, 1 the sword sweep skill, 2 an icon flying to the
   * skill bar, 3 the arm skill, 4 the heal popup, 5 the plain swing, 6 hurt, 7 the bursts skill
   * and 9 the big swords skill. handleState runs handlePlayInput only in state 0.
   */
  int state;
  int moveDX;
  int moveDY;
  int targetX;
  int targetY;
  int enemyTotal;
  int enemyCounter;
  int frameCounter;
  boolean textDone;
  int[][] startPositions;
  int[] triggerLevels;
  int[][] doorRects;
  int[] checkLevels;
  public static Form inputForm;
  /**
   * Set when a new dialog chunk starts so the next paint redraws the full scene, box and label
   * once; drawDialogText clears it.
   */
  boolean needRedraw;
  /**
   * Frame counter inside the current hero state. Each update method advances it and resets it to 0
   * when its state ends.
   */
  int stateFrame;
  boolean waiting;
  int[][] smallSwordRects;
  public static final Font font = Font.getFont(0, 0, 8);
  boolean state_worldmap;
  int[][] burstRects;
  static boolean unusedFlag;
  int frameIndex;
  public static boolean unusedFlagC;
  /**
   * Per map, whether the kind-8 and kind-7 spawns still appear. saveGame stores both arrays and
   * spawnSprites reads them.
   */
  boolean[] figurePresent;
  int playerLevel;
  boolean dirty;
  int eventIndex;
  String speakerLabel;
  int labelLength;
  int scrollOffset;
  int lineCount;
  int[][] bodySheetRects;
  int[][] smallBodyRects;
  public static short screenHeight;
  public static byte modeFlag;
  public static int animTick;
  public static short screenWidth;
  int unusedInt;
  static Image hudIcons;
  public static Image logo;
  static Image buttonIcons;
  static Image pauseBackground;
  static Image dialogBox;
  static Image kind1Frames;
  static Image bombImage;
  static Image kind1Slash;
  static Image kind2Windup;
  static Image kind3Slash;
  static Image hitFlashImage;
  static Image grenadeFrames;
  static Image lightningImage;
  static Image kind2Frames;
  static Image kind5Frames;
  static Image kind4Frames;
  static Image kind3Frames;
  static Image kind6Frames;
  static Image figureImage;
  static Image bossFrames;
  static Image menuBackground;
  static Image cursorImage;
  static Image titleText;
  static Image statusBarImage;
  static Image heroIconJump;
  static Image heroJump;
  static Image enemyBlue;
  static Image helpImage;
  static Image swingFrames;
  static Image hurtFrames;
  static Image idleFrames;
  static Image potionImage;
  static Image settingsBackground;
  static Image settingsImage;
  static Image digitImage;
  static Image soundImage;
  public static Image cachedTitleImage;
  static Image itemImage;
  static Image smallSwordImage;
  static Image armImage;
  static Image bigSwordImage;
  static Image burstImage;
  static Image bodySheetImage;
  static Image smallBodyImage;
  public static Image titleBackground;
  boolean cutsceneOver;
  boolean autoFire;
  boolean textPending;
  /**
   * One-shot story flags per level. checkMapTriggers and spawnSprites test them, and saveGame
   * writes them in row order.
   */
  boolean[][] storyFlags;
  boolean[] skillReady;
  boolean skillCheat;
  boolean[] skillCharging;
  boolean visible;
  boolean collected;
  boolean healthCheat;
  boolean enemyRespawn;
  private boolean exitRequested;
  int unusedCount;
  /**
   * Bit set of held keys written by keyPressed. 8192 is up, 32768 down, 4096 left, 16384 right and
   * 65536 fire; 1024 and 2048 are the two keys used to confirm, open the in-game menu, go back and
   * pause; digit key n sets bit 1 << n.
   */
  public static int keyState;
  int[] walkFramesLeft;
  int attackIndex;
  int unusedIndex;
  int[] idleFrameDelays;
  /**
   * Per map, which flag table governs blocking and front tiles; see the constructor's table.
   */
  int[] terrainType;
  int loadStep;
  int effectKind;
  long effectAge;
  String[] dialogLines;
  int lineIndex;
  int[] terrainFlagsA;
  int[] terrainFlagsB;
  int[] terrainFlagsC;
  int menuChoice;
  int menuSelection;
  int[][] menuRects;
  private GameMidlet midlet;
  int targetIndex;
  boolean isMoving;
  int struckMonster;
  int hitFlashFrame;
  int bossPattern;
  int unusedB;
  /**
   * The screen that the sound and info menus return to: 46 for the main menu or 47 for the in-game
   * menu.
   */
  private int nextMenu;
  /**
   * Arrival guards for the two exit zones. startLevel sets one when it places the hero inside a
   * zone, and checkDoors clears it once the hero steps out. This keeps a fresh arrival from
   * bouncing straight back.
   */
  boolean startOnLeft;
  boolean endOnRight;
  int[] pngHeader;
  int textLength;
  int[][] projectilePos;
  /**
   * Camera position after the previous move. When its tile index differs from the new camera's, a
   * ring-buffer row or column has to be redrawn.
   */
  int lastCameraX;
  int lastCameraY;
  int[] walkFramesRight;
  public static Random random;
  int playerDeaths;
  static int lastFireBullet;
  static int animFrame;
  int screenX;
  int screenY;
  static boolean allowMove;
  int[][] bigSwordRects;
  /**
   * Current map cells, row-major with mapWidth per row, each packing a ground tile, an overlay
   * tile and a spawn kind as decimal digits.
   */
  static int[] mapData;
  int timer;
  public static int[] levelsData;
  public static String[] levelNames;
  public static int[] attackCosts;
  static int[] mapHeights;
  static int currentMap;
  static int[] mapWidths;
  static Image tileSet;
  static boolean bossAlive;
  int[][] armRects;
  static boolean transition;
  Player music;
  int menuIndex;
  /**
   * Up to 80 Monster slots, null when empty. spawnSprites fills them from index 0, and
   * updateSprites frees a slot when its sprite dies or is removed.
   */
  Monster[] sprites;
  int spriteCount;
  public static byte unusedModeC;
  /**
   * Current screen. Each of handleState, update and paint switches on it, so adding a screen means
   * adding a case to each.
   */
  public int screenState = 1;
  public static byte unusedModeD;
  int wrappedLineCount;
  int charPos;
  int lineOffset;
  String fullText;
  int lineCharIndex;
  int charsPerLine;
  int spawnCounter;
  int hitType;
  /**
   * Wrapped text lines filled by wrapText and read by the story, help, skill and credits pages.
   */
  String[] lineBuffer;
  private long frameStart;
  private long frameEnd;
  InputStream resourceStream;
  int maxHealth;
  int levelUpScore;
  int dialogCount;
  int[] walkFramesUp;
  int walkFrameIndex;
  boolean unusedToggle;
  static int clipX;
  static int unusedE;
  static int clipY;
  static int unusedF;

  static {
    mapBuffer = null;
    mapGraphics = null;
    animFrame = 1;
    lastFireBullet = 79;
    // Bomb rects by direction: entries 0 and 3 are tall and narrow (6x21 and 8x21), and entries 1
    // and 2 are wide and flat.
    frameRects = new int[][]{{0, 0, 6, 21}, {6, 0, 22, 8}, {6, 12, 22, 9}, {27, 0, 8, 21}};
    canMoveLeft = true;
    canMoveRight = true;
    canMoveUp = true;
    canMoveDown = true;
  }

  public GameCanvas(GameMidlet midlet) {
    nextMenu = 1;
    effects = null;
    effectFrame = 0;
    sprites = new Monster[80];
    inGame = true;
    exitRequested = false;
    loadStep = 0;
    timer = 0;
    menuIndex = 0;
    soundEnabled = true;
    // readImage and readSizedImage write these bytes in front of every packed image before
    // decoding it.
    pngHeader = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
    resourceStream = null;
    fadeTimer = 0;
    unusedFlagB = 0;
    needRedraw = false;
    scrollIndex = 0;
    lineBuffer = null;
    maxHealth = 500;
    playerHealth = 500;
    playerLevel = 1;
    levelUpScore = 1000;
    playerScore = 0;
    // Four skill slots. chargeTimer counts frames while skillCharging is true, and skillReady
    // marks a slot that its key can spend.
    chargeTimer = new long[]{0L, 0L, 0L, 0L};
    skillReady = new boolean[]{false, false, false, false};
    skillCharging = new boolean[]{false, false, false, false};
    frameIndex = 0;
    // Attack damage by level, read at index playerLevel - 1. Its 30 entries also cap the level in
    // updateGameState.
    levelDamage = new int[]{100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285, 305, 325,
        345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620};
    damageBoost = 50;
    lives = 2;
    normalSpeed = 4;
    boostSpeed = 6;
    moveSpeed = 4;
    effectDuration = 0;
    attackDamage = 100;
    // maxHealth gained when leaving level L is entry L. For example, going from level 1 to 2 adds
    // 25, and going from level 5 to 6 adds 40.
    levelHealthBonus = new int[]{0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85, 85, 85,
        85, 90, 90, 90, 90, 90};
    moveStep = 0;
    flyingSkill = 0;
    state = 0;
    magicPoints = 20;
    effectKind = 0;
    effectAge = 0L;
    // {srcY, height} of each of the six main-menu labels in settingsImage, indexed by
    // menuSelection; drawMainMenu clips a 61 px wide strip.
    menuRects = new int[][]{{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};
    scrollOffset = 0;
    lineCount = 0;
    scratchImage = null;
    screenGraphics = null;
    eventIndex = 0;
    speakerNames = new String[]{"Bruce Lee:", "The Princess:", "Leader:", "West Viper:", "Dinosaur monster:"};
    coinCount = 0;
    charIndex = 0;
    charPos = 0;
    lineOffset = 0;
    bossStage = 0;
    rectX = 0;
    textPending = true;
    linesPerPage = 0;
    textStartX = 0;
    textY = 0;
    textEndX = 0;
    textSpacing = 5;
    charsPerLine = 0;
    hasCheckpoint = false;
    cutsceneOver = false;
    // Hit points of the kind-7 boss on each map. spawnSprites passes the entry as that sprite's
    // first stat.
    bossHealth = new int[]{0, 1500, 0, 0, 1500, 2625, 0, 3000};
    hitEffectType = -1;
    hitFrames = 0;
    // Forward-exit zone {x, y, w, h} per level, tested at the hero's feet. The last entry has zero
    // size, so level 7 has no forward exit. When arriving backwards, startLevel places the hero 16
    // px above this zone's corner.
    doorRects = new int[][]{{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16},
        {464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};
    // Backward-exit zone per level. Shifted up 16 px, it is also the arrival point on forward
    // entry. Level 0's entry has zero size, so it can never match.
    startPositions = new int[][]{{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16}, {0, 80, 16, 16},
        {384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};
    // animFrame set on arriving at level L going forward (triggerLevels[L]) or back
    // (checkLevels[L]). 1, 4 and 7 are the first frames of the down, left and right walk cycles.
    triggerLevels = new int[]{7, 7, 1, 1, 7, 4, 7, 4};
    checkLevels = new int[]{4, 1, 4, 4, 4, 1, 4, 0};
    firstLoad = true;
    currentLevel = 0;
    startOnLeft = true;
    endOnRight = true;
    frameCounter = 0;
    figurePresent = new boolean[]{true, true, true, true, true, true, true, true};
    bossPresent = new boolean[]{true, true, true, true, true, true, true, true};
    levelVisited = new boolean[8];
    comboCount = 0;
    autoFire = false;
    // Frames tickIdle waits before each automatic swing, indexed by attackIndex; longer waits come
    // first.
    idleFrameDelays = new int[]{5, 4, 3, 2, 1, 1};
    attackIndex = 0;
    idleCounter = 0;
    attackState = 0;
    enemyRespawn = true;
    enemyCounter = 0;
    razerIndex = 0;
    frameStarts = new int[]{1, 4, 7, 10};
    skillPickups = 0;
    hitFlashCount = 0;
    hitFlashFrame = 0;
    struckMonster = -1;
    menuState = 0;
    collected = false;
    lastCameraX = 0;
    lastCameraY = 0;
    // Four-step walk cycles. Each direction owns three frames (1-3 down, 4-6 left, 7-9 right,
    // 10-12 up), so (animFrame - 1) / 3 recovers direction 0..3 in the same order as the
    // movePlayer codes.
    walkFramesUp = new int[]{10, 11, 10, 12};
    walkFramesDown = new int[]{1, 2, 1, 3};
    walkFramesLeft = new int[]{4, 5, 4, 6};
    walkFramesRight = new int[]{7, 8, 7, 9};
    walkFrameIndex = 0;
    menuChoice = 0;
    dialogCount = 0;
    dialogLines = null;
    fullText = null;
    currentLine = null;
    speakerLabel = null;
    lineIndex = 0;
    lineCharIndex = 0;
    labelLength = 0;
    pageCount = 0;
    textLength = 0;
    skillCheat = false;
    healthCheat = false;
    targetIndex = -1;
    // Source rectangles {x, y, w, h} for each frame of the skill images, indexed by each skill's
    // draw method.
    smallSwordRects = new int[][]{{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};
    bigSwordRects = new int[][]{{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};
    burstRects = new int[][]{{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};
    armRects = new int[][]{{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};
    bodySheetRects = new int[][]{{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};
    smallBodyRects = new int[][]{{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41}, {22, 39, 23, 33},
        {45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};
    // {lift, part} for stateFrame 0..15 of the bursts skill. The body rises to 112 px at frames
    // 7-8 and comes back down to 0, and part picks the drawSmallBody pose.
    animFrames = new int[][]{{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2}, {96, 2}, {112, 3}, {112, 3}, {96, 3},
        {80, 3}, {64, 3}, {48, 3}, {32, 3}, {8, 4}, {0, 5}};
    // Row lengths are 2, 4, 2, 3, 3, 4, 1 and 3. saveGame and loadSaveData walk each row's length,
    // so resizing a row changes the save layout.
    storyFlags = new boolean[][]{{false, false}, {false, false, false, false}, {false, false}, {false, false, false},
        {false, false, false}, {false, false, false, false}, {false}, {false, false, false}};
    // Flag table per map: 0 uses A, 1 uses B, 2 uses C. loadTileImages picks tileset image 3 plus
    // this value for the same maps.
    terrainType = new int[]{0, 0, 0, 1, 2, 1, 2, 2};
    // Indexed by overlay tile number. 1 blocks movement (collidesTile) and 2 draws in front of
    // sprites (isFrontTile). Tile numbers past the end of a table count as neither.
    terrainFlagsA = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1,
        1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
    terrainFlagsB = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1,
        1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
    terrainFlagsC = new int[]{0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0, 1,
        1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};
    projectilePos = null;
    visible = true;
    unusedIndex = 0;
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    keyState = 0;
    random = new Random();
    unusedFlagC = false;
    // Sized at 9x11 tiles of 16 px; the scrollTiles methods and drawBackground assume these
    // counts.
    mapBuffer = Image.createImage(144, 176);
    mapGraphics = mapBuffer.getGraphics();
    this.screenState = 1;
    mapWidths = new int[]{25, 30, 25, 30, 30, 25, 30, 32};
    mapHeights = new int[]{25, 25, 25, 30, 30, 30, 30, 32};
    // Must run before any dialog, because setupLine derives charsPerLine from linesPerPage.
    initTextLayout();
    cameraX = 0;
    cameraY = 0;
    lineBuffer = new String[100];
    // Group 8 loads the title background, hudIcons and buttonIcons rather than a tileset.
    loadTileImages(8);
    unusedModeD = 1;
    animTick = 0;
    effects = new int[50][];
  }
  /**
   * Reports whether any tile the box touches carries a blocking flag, including the tiles under
   * its right and bottom edges. resolveMove passes a 14 px box inset by 1 px, so a tile-aligned
   * hero at x 32 spans only column 2: 33 / 16 and 47 / 16 are both 2.
   */
  private boolean collidesTile(int x, int y, int w, int h, int terrain) {
    int startCol = x / 16;
    int startRow = y / 16;
    int endCol = (x + w) / 16;
    int endRow = (y + h) / 16;
    for (int col = startCol; col <= endCol; col++) {
      for (int row = startRow; row <= endRow; row++) {
        // Cells past the end of mapData are skipped and count as open.
        int index = col + row * mapWidth;
        if (index < mapData.length) {
          if (terrain == 0) {
            if (mapData[index] / 100 % 100 < this.terrainFlagsA.length && this.terrainFlagsA[mapData[index] / 100 % 100] == 1) {
              return true;
            }
          } else if (terrain == 1) {
            if (mapData[index] / 100 % 100 < this.terrainFlagsB.length && this.terrainFlagsB[mapData[index] / 100 % 100] == 1) {
              return true;
            }
          } else if (terrain == 2) {
            if (mapData[index] / 100 % 100 < this.terrainFlagsC.length && this.terrainFlagsC[mapData[index] / 100 % 100] == 1) {
              return true;
            }
            // On map 7 the ground tile is also checked against table C, not just the overlay.
            if (currentMap == 7 && mapData[index] % 100 < this.terrainFlagsC.length && this.terrainFlagsC[mapData[index] % 100] == 1) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  /**
   * Input for the name list (screen 54). The back key returns to the main menu, and up (or key 2)
   * and down (or key 8) scroll one line while keeping four visible. Any scroll clears all keys, so
   * one press moves one line.
   */
  public void scrollMenu() {
    if ((keyState & 2048) != 0) {
      scrollOffset = 0;
      lineCount = 0;
      screenState = 46;
      keyState &= ~2048;
    }
    if ((keyState & 8192) != 0 || (keyState & 4) != 0) {
      if (scrollOffset > 0) {
        scrollOffset--;
      }
      keyState = 0;
    }
    if ((keyState & 32768) != 0 || (keyState & 256) != 0) {
      if (scrollOffset < lineCount - 4) {
        scrollOffset++;
      }
      keyState = 0;
    }
  }
  /**
   * Each effect is {x, y, dir, speed, type, age}. Types 0-2 hurt on contact with the 8x32 player
   * box. Type 3 uses the wide strip test in hitsLightning. Damage applies only while the player is
   * idle or firing; the hitFrames check guards the first branch only. A type-0 hit removes the
   * effect and returns, which skips the remaining effects this frame.
   */
  public void updateEffects() {
    for (int index = 0; index < 50; index++) {
      if (effects[index] != null) {
        if (effects[index][4] != 3 && hitsHero(effects[index][0], effects[index][1])) {
          if ((state == 0 || state == 5) && hitFrames == 0) {
            state = 6;
            playerHealth -= 6;
            hitEffectType = effects[index][2];
            stateFrame = 0;
            effectFrame = 0;
            attackState = 0;
          }
          if (effects[index][4] == 0) {
            effects[index] = null;
            return;
          }
          hitFrames++;
          if (hitFrames > 6) {
            hitFrames = 0;
            effects[index] = null;
          }
        } else if (effects[index][4] == 3 && hitsLightning(effects[index][0], effects[index][1])) {
          if ((state == 0 || state == 5) && state != 6) {
            state = 6;
            playerHealth -= 12;
            hitEffectType = effects[index][2];
            attackState = 71;
          }
          stateFrame = 0;
          effectFrame = 0;
        } else {
          if (effects[index][4] == 0) {
            // Type 0 gains 2 px of speed per frame and is dropped once speed passes 20, so its
            // lifetime depends on its starting speed.
            effects[index][3] += 2;
            if (effects[index][3] > 20) {
              effects[index] = null;
            }
          } else if (effects[index][4] == 1) {
            // Types 1, 2 and 3 move at a fixed 3 px per frame.
            effects[index][3] = 3;
            // effectFrame is one counter shared by every type-1 effect, and hits also reset it.
            effectFrame++;
            if (effectFrame > 30) {
              effects[index] = null;
              effectFrame = 0;
            }
          } else if (effects[index][4] == 2) {
            effects[index][3] = 3;
            effects[index][5]++;
            if (effects[index][5] > 40) {
              effects[index] = null;
            }
          } else if (effects[index][4] == 3) {
            effects[index][3] = 3;
            effects[index][5]++;
            if (effects[index][5] > 40) {
              effects[index] = null;
            }
          }
          // Types 0 and 1 move every frame. Types 2 and 3 move only for their first 30 frames,
          // then stay in place until removal after 40.
          if (effects[index] != null && (effects[index][4] <= 1 || effects[index][4] == 2 && effects[index][5] < 30 || effects[index][4] == 3 && effects[index][5] < 30)) {
            // Direction codes match movePlayer: 0 down, 1 left, 2 right, 3 up.
            switch (effects[index][2]) {
              case 0:
                effects[index][1] += effects[index][3];
                break;
              case 1:
                effects[index][0] -= effects[index][3];
                break;
              case 2:
                effects[index][0] += effects[index][3];
                break;
              case 3:
                effects[index][1] -= effects[index][3];
            }
          }
        }
      }
    }
  }
  /**
   * Draws the 30x32 plain-swing frame; frame is direction + 1, and frame 4 (up) is drawn 2 px left
   * and 1 px higher.
   */
  public void drawSwordSwing(Graphics graphics, int frame) {
    int x = screenX;
    int y = screenY;
    if (frame == 4) {
      y--;
      x = screenX - 2;
    }
    drawImageFrame(graphics, swingFrames, x, y, frame, 30, 32);
  }
  /**
   * Automatic swing: while autoFire is set and the hero is idle, waits
   * idleFrameDelays[attackIndex] frames and then enters state 5.
   */
  private void tickIdle() {
    if (!autoFire || state != 0) {
      return;
    }
    idleCounter++;
    if (idleCounter > idleFrameDelays[attackIndex]) {
      idleCounter = 0;
      state= 5;
    }
  }
  /**
   * Opening half of the level wipe. It repaints the scene, then covers it with 11 stripes 16 px
   * apart of the given width. As paint passes fadeTimer down from 15 to 0, the stripes narrow and
   * the scene shows through.
   */
  public void drawWipe(Graphics graphics, int width) {
    drawBackground(graphics);
    for (int col = 0; col < 11; col++) {
      graphics.fillRect(col * 16, 0, width, 208);
    }
  }
  /**
   * Closing half of the wipe. The scene is painted only at step 0 or 1, and the stripes widen each
   * frame over it; at step 16 they meet and cover the screen.
   */
  public void drawWipeIn(Graphics graphics, int step) {
    if (step <= 1) {
      drawBackground(graphics);
    }
    for (int col = 0; col < 11; col++) {
      graphics.fillRect(col * 16, 0, step, 208);
    }
  }
  /**
   * Greedy pixel wrap into lineBuffer using the class font. Characters are added while the line
   * stays within maxWidth, and the one that would overflow starts the next line. Returns the
   * number of lines stored. lineBuffer holds 100 entries, so the text must wrap to fewer lines
   * than that.
   */
  public int wrapText(String text, int maxWidth) {
    int charsInLine = 0;
    int lines = 0;
    int lineWidth = 0;
    int line = 0;
    int start = 0;
    for (int pos = 0; pos < text.length(); pos++) {
      int charWidth = this.font.charWidth(text.charAt(pos));
      // At the last character the rest of the text becomes the final line. Only this path records
      // wrappedLineCount, which the credits crawl reads.
      if (pos == text.length() - 1) {
        this.lineBuffer[line] = text.substring(start);
        lines++;
        this.wrappedLineCount = lines;
        return lines;
      }
      if (lineWidth < 0 || lineWidth + charWidth > maxWidth) {
        this.lineBuffer[line] = text.substring(start, start + charsInLine);
        start += charsInLine;
        charsInLine = 1;
        lineWidth = charWidth;
        line++;
        lines++;
      } else {
        lineWidth += charWidth;
        charsInLine++;
      }
    }
    return lines;
  }
  /**
   * The packed resources omit the 8-byte PNG signature, so it is restored in front of length bytes
   * of data. readFully loops until the buffer is filled.
   */
  public Image readImage(InputStream stream, int length) throws IOException {
    byte[] bytes = new byte[length + 8];
    // the PNG signature is stripped from the packed resources
    for (int index = 0; index < 8; index++) {
      bytes[index] = (byte) this.pngHeader[index];
    }
    new DataInputStream(stream).readFully(bytes, 8, bytes.length - 8);
    return Image.createImage(bytes, 0, bytes.length);
  }
  /**
   * Like readImage, but first reads the image length as a 4-byte big-endian int, which is the
   * layout of the menu and run packs.
   */
  public Image readSizedImage(InputStream stream) throws IOException {
    byte[] bytes = new byte[readInt(stream) + 8];
    for (int index = 0; index < 8; index++) {
      bytes[index] = (byte) this.pngHeader[index];
    }
    new DataInputStream(stream).readFully(bytes, 8, bytes.length - 8);
    return Image.createImage(bytes, 0, bytes.length);
  }
  /**
   * Loads one step per call, advanced by the caller through loadStep. This spreads loading over
   * frames. Step 0 opens the file and step 8 closes the stream. Steps must run in order because
   * each image follows the previous one in the stream.
   */
  public void loadMenuImages() throws IOException {
    switch (this.loadStep) {
      case 0:
        this.resourceStream = openResource("/images/menu.bin");
        break;
      case 1:
        settingsBackground = readSizedImage(this.resourceStream);
        break;
      case 2:
        settingsImage = readSizedImage(this.resourceStream);
        break;
      case 3:
        menuBackground = readSizedImage(this.resourceStream);
        break;
      case 4:
        titleText = readSizedImage(this.resourceStream);
        break;
      case 5:
        cursorImage = readSizedImage(this.resourceStream);
        break;
      case 6:
        helpImage = readSizedImage(this.resourceStream);
        break;
      case 7:
        soundImage = readSizedImage(this.resourceStream);
        break;
      case 8:
        this.resourceStream.close();
        this.resourceStream = null;
        System.gc();
    }
    
  }
  /**
   * Same one-step-per-call scheme as loadMenuImages, for the play images in run.bin, steps 0..22;
   * step 13 reads two images back to back. update's screen 56 keeps calling it until loadStep
   * passes 24.
   */
  private void loadRunImages() throws IOException {
    switch (this.loadStep) {
      case 0:
        this.resourceStream = openResource("/images/run.bin");
        break;
      case 1:
        idleFrames = readSizedImage(this.resourceStream);
        break;
      case 2:
        swingFrames = readSizedImage(this.resourceStream);
        break;
      case 3:
        hurtFrames = readSizedImage(this.resourceStream);
        break;
      case 4:
        kind1Frames = readSizedImage(this.resourceStream);
        break;
      case 5:
        kind2Frames = readSizedImage(this.resourceStream);
        break;
      case 6:
        kind5Frames = readSizedImage(this.resourceStream);
        break;
      case 7:
        kind4Frames = readSizedImage(this.resourceStream);
        break;
      case 8:
        kind3Frames = readSizedImage(this.resourceStream);
        break;
      case 9:
        kind6Frames = readSizedImage(this.resourceStream);
        break;
      case 10:
        figureImage =  readSizedImage(this.resourceStream);
        break;
      case 11:
        bossFrames = readSizedImage(this.resourceStream);
        break;
      case 12:
        kind1Slash = readSizedImage(this.resourceStream);
        break;
      case 13:
        kind2Windup = readSizedImage(this.resourceStream);
        kind3Slash = readSizedImage(this.resourceStream);
        break;
      case 14:
        grenadeFrames = readSizedImage(this.resourceStream);
        break;
      case 15:
        lightningImage = readSizedImage(this.resourceStream);
        break;
      case 16:
        bombImage = readSizedImage(this.resourceStream);
        break;
      case 17:
        hitFlashImage = readSizedImage(this.resourceStream);
        break;
      case 18:
        potionImage = readSizedImage(this.resourceStream);
        break;
      case 19:
        digitImage = readSizedImage(this.resourceStream);
        break;
      case 20:
        statusBarImage = readSizedImage(this.resourceStream);
        break;
      case 21:
        itemImage = readSizedImage(this.resourceStream);
        break;
      case 22:
        this.resourceStream.close();
        this.resourceStream = null;
        System.gc();
    }
    
  }
  /**
   * Ten projectile spots around the player, each with a start delay 0..3 in column 2 that
   * drawBursts staggers by.
   */
  public void initProjectiles() {
    this.projectilePos = new int[10][3];
    // Spots are in screen pixels around baseX, baseY, which is 20 px up and left of the hero. For
    // example, spot 0 is at (baseX + 40, baseY + 40), spot 2 straight below at (baseX, baseY +
    // 50), and spots 5 and 9 far left at baseX - 70.
    int range = 50;
    int baseX = this.screenX - 20;
    int baseY = this.screenY - 20;
    int gap = 10;
    this.projectilePos[0][0] = baseX + range - 10;
    this.projectilePos[0][1] = baseY + range - gap;
    this.projectilePos[0][2] = 0;
    this.projectilePos[8][0] = baseX + range + gap + 10;
    this.projectilePos[8][1] = baseY + 15;
    this.projectilePos[8][2] = 0;
    this.projectilePos[1][0] = baseX + range + gap + 10;
    this.projectilePos[1][1] = baseY - 15;
    this.projectilePos[1][2] = 1;
    this.projectilePos[3][0] = baseX + range - 10;
    this.projectilePos[3][1] = baseY - range + gap;
    this.projectilePos[3][2] = 1;
    this.projectilePos[6][0] = baseX;
    this.projectilePos[6][1] = baseY - range;
    this.projectilePos[6][2] = 2;
    this.projectilePos[7][0] = baseX - range + 10;
    this.projectilePos[7][1] = baseY - range + gap;
    this.projectilePos[7][2] = 2;
    this.projectilePos[5][0] = baseX - range - gap - 10;
    this.projectilePos[5][1] = baseY - 15;
    this.projectilePos[5][2] = 2;
    this.projectilePos[9][0] = baseX - range - gap - 10;
    this.projectilePos[9][1] = baseY + 15;
    this.projectilePos[9][2] = 3;
    this.projectilePos[4][0] = baseX - range + 10;
    this.projectilePos[4][1] = baseY + range - gap;
    this.projectilePos[4][2] = 3;
    this.projectilePos[2][0] = baseX;
    this.projectilePos[2][1] = baseY + range;
    this.projectilePos[2][2] = 3;
  }
  /**
   * During dialog any held key advances the text once, and all keys are cleared so one press moves
   * one step.
   */
  public void processTextInput() {
    if (keyState != 0) {
      advanceDialog();
      keyState = 0;
    }
  }
  /**
   * Draws four entries of characterNames starting at scrollOffset, so the array needs at least
   * scrollOffset + 4 entries. Arrows appear when more lines lie below or above.
   */
  public void drawCharacterList(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    for (int index = 0; index < 4; index++) {
      graphics.setFont(this.font);
      graphics.drawString(characterNames[index + this.scrollOffset], 15, 50 + 18 * index, 20);
    }
    if (this.scrollOffset < this.lineCount - 4) {
      drawArrowDown(graphics, 50, 145, 65280);
    }
    if (this.scrollOffset > 0) {
      drawArrowUp(graphics, 70, 145, 65280);
    }
    drawButtonIcons(graphics, 1);
  }
  /**
   * Positions are world pixels, so the camera is subtracted. Types 1 and 2 cycle three 16 px
   * grenade frames drawn 20 px higher, and type 3 shows lightning row age / 10, moving to a new 20
   * px row every 10 frames.
   */
  public void drawEffects(Graphics graphics) {
    for (int index = 0; index < 50; index++) {
      if (effects[index] != null) {
        if (effects[index][4] == 0) {
          drawImageFromRect(graphics, bombImage, effects[index][0] - cameraX, effects[index][1] - cameraY, frameRects[effects[index][2]]);
        } else if (effects[index][4] == 1) {
          drawClippedImage(graphics, grenadeFrames, effects[index][0] - cameraX, effects[index][1] - cameraY - 20, (effectFrame + hitFrames) % 3 * 16, 0, 16, 33, 20);
        } else if (effects[index][4] == 2) {
          drawClippedImage(graphics, grenadeFrames, effects[index][0] - cameraX, effects[index][1] - cameraY - 20, (effects[index][5] + hitFrames) % 3 * 16, 0, 16, 33, 20);
        } else if (effects[index][4] == 3) {
          drawClippedImage(graphics, lightningImage, effects[index][0] - cameraX, effects[index][1] - cameraY, 0, effects[index][5] / 10 * 20, 144, 20, 20);
        }
      }
    }
  }
  /**
   * Draws maxHealth, then a separator glyph from digitImage source x 70 (the cell after the ten
   * digits), then playerHealth. With maxHealth 500, drawNumber returns 3, so the glyph lands at 18
   * + 21 = 39 and the health value at 19 + 24 = 43.
   */
  private void drawHud(Graphics graphics) {
    int digitsWidth;
    drawClippedImage(graphics, statusBarImage, 0, 1, 22, 0, 21, 11, 20);
    digitsWidth = drawNumber(graphics, 18, 2, this.maxHealth);
    drawClippedImage(graphics, digitImage, 18 + digitsWidth * 7, 2, 70, 0, 7, 7, 20);
    drawNumber(graphics, 19 + digitsWidth * 8, 2, this.playerHealth);
  }
  /**
   * Draws one quarter-height row of a four-row image at a world position and leaves the clip set
   * for the caller.
   */
  public void drawImageRow(Graphics graphics, Image image, int x, int y, int row) {
    int width = image.getWidth();
    int frameHeight = image.getHeight() / 4;
    graphics.setClip(x - cameraX, y - cameraY, width, frameHeight);
    graphics.drawImage(image, x - cameraX, y - row * frameHeight - cameraY, 20);
  }
  /**
   * frame is 1-based and counted row by row across the sheet. For a 64 px wide sheet with w 16 and
   * h 16 there are 4 columns, so frame 6 is column 1, row 1, and the sheet is drawn at x - 16, y -
   * 16.
   */
  public void drawImageFrame(Graphics graphics, Image image, int x, int y, int frame, int w, int h) {
    graphics.setClip(x, y, w, h);
    int cols = image.getWidth() / w;
    graphics.drawImage(image, x - (frame - 1) % cols * w, y - (frame - 1) / cols * h, 20);
    graphics.setClip(clipX, clipY, 176, 208);
  }
  public void drawImageFromRect(Graphics graphics, Image image, int x, int y, int[] rect) {
    drawClippedImage(graphics, image, x, y, rect[0], rect[1], rect[2], rect[3], 20);
  }
  /**
   * The clip is always reset to 0,0,176,208 afterwards, not to the caller's previous clip.
   */
  public void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
    graphics.setClip(x, y, w, h);
    graphics.drawImage(image, x - srcX, y - srcY, anchor);
    graphics.setClip(0, 0, 176, 208);
  }
  /**
   * Draws the coin icon from hudIcons; each 10 of coinCount moves it 4 px lower.
   */
  public void drawCoin(Graphics graphics) {
    drawClippedImage(graphics, hudIcons, 102, 132 + this.coinCount / 10 * 4, 28, 0, 14, 14, 20);
  }
  /**
   * Called on every paint while a chunk is being typed, and draws one more character. After the
   * label from drawDialogText, row 0 holds linesPerPage minus the label length and row 1 a full
   * 16. Typing stops after two rows or at the chunk's end, clearing textPending so advanceDialog
   * can act.
   */
  public void drawTypewriterText(Graphics graphics) {
    int charWidth = 0;
    if (this.textPending) {
      if (this.charPos >= this.linesPerPage) {
        this.lineOffset++;
        this.charPos = 0;
        this.rectX = 0;
        if (this.lineOffset == 2) {
          this.textPending = false;
          this.lineOffset = 0;
          this.charPos = 0;
          this.charIndex = 0;
          this.rectX = 0;
          return;
        }
      }
      if (this.charIndex == this.currentLine.length()) {
        this.textPending = false;
        this.lineOffset = 0;
        this.charPos = 0;
        this.charIndex = 0;
        this.rectX = 0;
        return;
      }
      charWidth = this.font.charWidth(this.currentLine.charAt(this.charIndex));
      graphics.setColor(107, 23, 1);
      graphics.setFont(this.font);
      // Row 0 is at y 123, the same baseline as the speaker label, and row 1 is at y 139.
      graphics.drawString(String.valueOf(this.currentLine.charAt(this.charIndex)), this.textStartX + this.rectX, this.lineOffset * 16 + 8 + 160 - 45, 20);
      this.rectX += charWidth;
      this.charIndex++;
      this.charPos++;
    }
  }
  /**
   * Three blades follow one another out from the hero along dir (0 down, 1 left, 2 right, 3 up).
   * The first shows on frames 0-11, the second on 5-15 and the third on 9-19, at 16, 48 and 80 px
   * out plus 0-24 px of jitter from stateFrame % 4 * 8.
   */
  public void drawSwordSweep(Graphics graphics, int dir) {
    if (dir == 0) {
      if (this.stateFrame < 12) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY + 16 + 8 * (this.stateFrame % 4), this.smallSwordRects[1]);
      }
      if (this.stateFrame > 4 && this.stateFrame < 16) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY + 48 + 8 * (this.stateFrame % 4), this.smallSwordRects[1]);
      }
      if (this.stateFrame > 8 && this.stateFrame < 20) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY + 80 + 8 * (this.stateFrame % 4), this.smallSwordRects[1]);
      }
    } else if (dir == 3) {
      if (this.stateFrame < 12) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY - 16 - 8 * (this.stateFrame % 4), this.smallSwordRects[0]);
      }
      if (this.stateFrame > 4 && this.stateFrame < 16) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY - 48 - 8 * (this.stateFrame % 4), this.smallSwordRects[0]);
      }
      if (this.stateFrame > 8 && this.stateFrame < 20) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX, this.screenY - 80 - 8 * (this.stateFrame % 4), this.smallSwordRects[0]);
      }
    } else if (dir == 1) {
      if (this.stateFrame < 12) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX - 16 - 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[2]);
      }
      if (this.stateFrame > 4 && this.stateFrame < 16) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX - 48 - 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[2]);
      }
      if (this.stateFrame > 8 && this.stateFrame < 20) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX - 80 - 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[2]);
      }
    } else if (dir == 2) {
      if (this.stateFrame < 12) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX + 16 + 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[3]);
      }
      if (this.stateFrame > 4 && this.stateFrame < 16) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX + 48 + 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[3]);
      }
      if (this.stateFrame > 8 && this.stateFrame < 20) {
        drawImageFromRect(graphics, smallSwordImage, this.screenX + 80 + 8 * (this.stateFrame % 4), this.screenY + 8, this.smallSwordRects[3]);
      }
    }
  }
  /**
   * Draws skill flyingSkill's 16 px icon from itemImage row 0 at the screen point that
   * updateIconFlight moves.
   */
  public void drawFlyingIcon(Graphics graphics){
    drawClippedImage(graphics, itemImage, this.targetX, this.targetY, this.flyingSkill * 16, 0, 16, 16, 20);
  }
  /**
   * The body alternates frames 1 and 2 of bodySheetRects, and the arm cycles four frames; both are
   * keyed on stateFrame.
   */
  public void drawArm(Graphics graphics,int pose){
    int frame = this.stateFrame % 2 + 1;
    drawImageFromRect(graphics, bodySheetImage, this.screenX, this.screenY - 8, this.bodySheetRects[frame]);
    drawImageFromRect(graphics, armImage, this.screenX - 16, this.screenY - 16, this.armRects[this.stateFrame % 4]);
  }
  /**
   * Drawn while state 4 rises: a status-bar label, the glyph at digitImage x 84, then magicPoints.
   */
  public void drawHealPopup(Graphics graphics) {
    drawClippedImage(graphics, statusBarImage, this.targetX, this.targetY, 21, 0, 21, 11, 20);
    drawClippedImage(graphics, digitImage, this.targetX + 22, this.targetY, 84, 0, 7, 7, 20);
    drawNumber(graphics, this.targetX + 30, this.targetY, this.magicPoints);
  }
  /**
   * Picks the 32 px row of hurtFrames for the facing direction (animFrame - 1) / 3.
   */
  public void drawHurtPose(Graphics graphics){
    drawClippedImage(graphics, hurtFrames, this.screenX, this.screenY, 0, (animFrame - 1) / 3 * 32, 27, 32, 20);
  }
  /**
   * For stateFrame 0-15 the body follows the animFrames arc. From 16 on it holds the last pose,
   * and each spot plays four burst frames, one every two stateFrames, delayed by its start step.
   * At stateFrame 22 the step is 3, so a delay-1 spot shows burstRects[2]. updateBursts stops at
   * 30 (step 7), after the last delay-3 frame at step 6.
   */
  public void drawBursts(Graphics graphics) {
    if (this.stateFrame >= 16) {
      drawSmallBody(graphics, animFrames[15][1], this.screenX, this.screenY);
      for (int index = 0; index < this.projectilePos.length; index++) {
        int step = (this.stateFrame - 16) / 2;
        int startStep = this.projectilePos[index][2];
        int endStep = startStep + 4;
        int frameIndex = step - startStep;
        if (step >= startStep && step < endStep) {
          drawImageFromRect(graphics, burstImage, this.projectilePos[index][0], this.projectilePos[index][1], this.burstRects[frameIndex]);
        }
      }
    } else {
      drawSmallBody(graphics, animFrames[this.stateFrame][1], this.screenX, this.screenY - animFrames[this.stateFrame][0]);
    }
  }
  /**
   * Three sword columns at x 20, 80 and 140, shifted by screenX % 20 - 10, play 4 frames on an
   * 8-frame phase: column 1 on phases 0-3, column 2 on 2-5, column 3 on 4-7. At stateFrame 5,
   * column 2 draws rect 3 and column 3 draws rect 1.
   */
  public void drawBigSwords(Graphics graphics, int step) {
	  int frame = this.stateFrame % 2 + 1;
	  drawImageFromRect(graphics, bodySheetImage, this.screenX, this.screenY, this.bodySheetRects[frame]);

	  int offsetX = this.screenX % 20 - 10;
	  if (this.stateFrame % 8 < 4) {
		  drawImageFromRect(graphics, bigSwordImage, 20 + offsetX, 0, this.bigSwordRects[this.stateFrame % 8]);
	  }

	  if (this.stateFrame % 8 > 1 && this.stateFrame % 8 < 6) {
		  drawImageFromRect(graphics, bigSwordImage, 80 + offsetX, 0, this.bigSwordRects[this.stateFrame % 8 - 2]);
	  }

	  if (this.stateFrame % 8 > 3) {
		  drawImageFromRect(graphics, bigSwordImage, 140 + offsetX, 0, this.bigSwordRects[this.stateFrame % 8 - 4]);
	  }

  }
  private void drawEmpty(Graphics graphics, int unusedX, int unusedY) {
  }
  /**
   * Draws only sprites near the view (see onScreen), then all effects on top.
   */
  public void drawSprites(Graphics gra) {
    for (int index = 0; index < this.sprites.length; index++) {
      if (this.sprites[index] != null && onScreen(this.sprites[index].posX, this.sprites[index].posY)) {
        this.sprites[index].draw(gra);
      }
    }
    drawEffects(gra);
  }
  /**
   * The two hudIcons arrows beside the selected row step 2 px outward while animTick is 10-19;
   * update wraps animTick at 20 on menu screens, which makes them bob.
   */
  public void drawInGameMenu(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    graphics.drawImage(cursorImage, 20, 38 + this.menuSelection * 15, 20);
    graphics.drawImage(titleText, 40, 45, 20);
    drawClippedImage(graphics, hudIcons, 20 - animTick / 10 * 2, 45 + this.menuSelection * 15, 0, 0, 13, 14, 20);
    drawClippedImage(graphics, hudIcons, 100 + animTick / 10 * 2, 45 + this.menuSelection * 15, 14, 0, 15, 14, 20);
    drawButtonIcons(graphics, 0);
  }
  /**
   * Draws the level, then levelUpScore, a separator glyph at digitImage x 77, and playerScore
   * placed after however many digits the first number had.
   */
  private void drawStatusBar(Graphics graphics) {
    drawClippedImage(graphics, statusBarImage, 2, 126, 0, 0, 21, 11, 20);
    drawNumber(graphics, 28, 129, this.playerLevel);
    int xpDigits = drawNumber(graphics, 3, 140, this.levelUpScore);
    drawClippedImage(graphics, digitImage, 4 + xpDigits * 7, 140, 77, 0, 7, 7, 20);
    drawNumber(graphics, 6 + xpDigits * 8, 140, this.playerScore);
  }
  /**
   * Shows up to four lines of lineBuffer from scrollOffset; scrollInfoPage keeps scrollOffset at
   * most lineCount - 4.
   */
  public void drawStoryPage(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    if (this.lineCount >= 4) {
      for (int index = 0; index < 4; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 20, 20);
      }
    } else {
      for (int index = 0; index < this.lineCount; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 20, 20);
      }
    }
    if (this.scrollOffset < this.lineCount - 4) {
      drawArrowDown(graphics, 50, 145, 65280);
    }
    if (this.scrollOffset > 0) {
      drawArrowUp(graphics, 70, 145, 65280);
    }
    drawButtonIcons(graphics, 1);
  }
  /**
   * Same layout as drawStoryPage for the help text on screen 50.
   */
  public void drawHelpPage(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    if (this.lineCount >= 4) {
      for (int index = 0; index < 4; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 20, 20);
      }
    } else {
      for (int index = 0; index < this.lineCount; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 20, 20);
      }
    }
    if (this.scrollOffset < this.lineCount - 4) {
      drawArrowDown(graphics, 50, 145, 65280);
    }
    if (this.scrollOffset > 0) {
      drawArrowUp(graphics, 70, 145, 65280);
    }
    drawButtonIcons(graphics, 1);
  }
  /**
   * Lists four roleNames entries from scrollOffset, so the array needs at least scrollOffset + 4
   * entries.
   */
  public void drawKeyList(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    for (int index = 0; index < 4; index++) {
      graphics.setFont(this.font);
      graphics.drawString(roleNames[index + this.scrollOffset], 20, 50 + index * 20, 20);
    }
    if (this.scrollOffset < this.lineCount - 4) {
      drawArrowDown(graphics, 50, 145, 65280);
    }
    if (this.scrollOffset > 0) {
      drawArrowUp(graphics, 70, 145, 65280);
    }
    drawButtonIcons(graphics, 1);
  }
  /**
   * Same as drawStoryPage with rows 18 px apart instead of 20.
   */
  public void drawSkillPage(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    if (this.lineCount >= 4) {
      for (int index = 0; index < 4; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 18, 20);
      }
    } else {
      for (int index = 0; index < this.lineCount; index++) {
        graphics.setFont(this.font);
        graphics.drawString(this.lineBuffer[index + this.scrollOffset], 10, 50 + index * 18, 20);
      }
    }
    if (this.scrollOffset < this.lineCount - 4) {
      drawArrowDown(graphics, 50, 145, 65280);
    }
    if (this.scrollOffset > 0) {
      drawArrowUp(graphics, 70, 145, 65280);
    }
    drawButtonIcons(graphics, 1);
  }
  /**
   * Info menu: cursor and bobbing arrows on rows 16 px apart for the four options drawn in
   * helpImage.
   */
  public void drawInfoMenu(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    graphics.drawImage(cursorImage, 17, 50 + this.menuSelection * 16, 20);
    graphics.drawImage(helpImage, 14, 55, 20);
    drawClippedImage(graphics, hudIcons, 0 - animTick / 10 * 2, 55 + this.menuSelection * 16, 0, 0, 13, 14, 20);
    drawClippedImage(graphics, hudIcons, 118 + animTick / 10 * 2, 55 + this.menuSelection * 16, 14, 0, 15, 14, 20);
    drawButtonIcons(graphics, 3);
  }
  /**
   * States 1 and 5 use swing frames; in state 1 only on two of every four of its first 12 frames.
   * States 2 and 4 keep the walk frame, and state 6 uses the hurt pose. States 3, 7 and 9 draw
   * nothing here, because drawMap adds their figures after the front tiles.
   */
  public void drawPlayer(Graphics graphics) {
    if (this.state == 0) {
      drawImageFrame(graphics, idleFrames, this.screenX, this.screenY, animFrame, 21, 32);
    } else if (this.state == 1) {
      if (this.stateFrame < 12 && this.stateFrame % 4 < 2) {
        drawImageFrame(graphics, swingFrames, this.screenX, this.screenY, (animFrame - 1) / 3 + 1, 30, 32);
      } else {
        drawImageFrame(graphics, idleFrames, this.screenX, this.screenY, animFrame, 21, 32);
      }
      // (animFrame - 1) / 3 turns the walk frame into the sweep direction 0..3.
      drawSwordSweep(graphics, (animFrame - 1) / 3);
    } else if (this.state == 2) {
      drawImageFrame(graphics, idleFrames, this.screenX, this.screenY, animFrame, 21, 32);
    } else if (this.state == 4) {
      drawImageFrame(graphics, idleFrames, this.screenX, this.screenY, animFrame, 21, 32);
    } else if (this.state == 6) {
      drawHurtPose(graphics);
    } else if (this.state == 5) {
      drawSwordSwing(graphics, (animFrame - 1) / 3 + 1);
    }
  }
  /**
   * Draws only front tiles (flag 2) over the sprites, then the overlay of any skill state. Here
   * col counts the 11 screen rows and row the 9 columns.
   */
  public void drawMap(Graphics graphics) {
    int col;
    int row;
    int tile;
    int index;
    int offsetX = cameraX % 16;
    int offsetY = cameraY % 16;
    for (col = 0; col < 11; col++) {
      for (row = 0; row < 9; row++) {
        index = cameraX / 16 + row + (cameraY / 16 + col) * mapWidth;
        tile = mapData[index] / 100 % 100;
        if (isFrontTile(currentMap, tile)) {
          drawImageFrame(graphics, tileSet, -offsetX + row * 16, -offsetY + col * 16, tile, 16, 16);
        }
      }
    }
    if (this.state == 2) {
      drawFlyingIcon(graphics);
    } else if (this.state == 3) {
      drawArm(graphics,(animFrame - 1) / 3);
    } else if (this.state == 4) {
      drawHealPopup(graphics);
    } else if (this.state == 7) {
      drawBursts(graphics);
    } else if (this.state == 9) {
      drawBigSwords(graphics, (animFrame - 1) / 3);
    }
  }
  /**
   * Shows the active pickup's icon, itemImage row 0 for kind 1 and row 16 for kind 2.
   */
  private void drawWeaponIcon(Graphics graphics) {
    if (this.effectKind != 0) {
      drawClippedImage(graphics, itemImage, 108, 130, 64, (this.effectKind - 1) * 16, 16, 16, 20);
    }
  }
  /**
   * Shows the selected option's label strip from settingsImage and two arrows that bob with
   * animTick.
   */
  public void drawMainMenu(Graphics graphics) {
    graphics.drawImage(settingsBackground, 0, 0, 20);
    drawClippedImage(graphics, settingsImage, 51, 141, 0, this.menuRects[this.menuSelection][0], 61, this.menuRects[this.menuSelection][1], 20);
    drawClippedImage(graphics, hudIcons, 35 - animTick / 10 * 2, 142, 0, 0, 13, 14, 20);
    drawClippedImage(graphics, hudIcons, 115 + animTick / 10 * 2, 142, 14, 0, 15, 14, 20);
  }
  /**
   * Unwraps the ring buffer in four pieces. The part from the origin (mapTileX, mapTileY) to the
   * buffer's end goes to the top-left, and the wrapped parts follow right and below. cameraX % 16
   * and cameraY % 16 shift all four for sub-tile scrolling. With mapTileX 3, buffer columns 3-8
   * appear first, then columns 0-2.
   */
  public void drawBackground(Graphics graphics) {
    int offsetX = cameraX % 16;
    int offsetY = cameraY % 16;
    drawClippedImage(graphics, mapBuffer, 0 - offsetX, 0 - offsetY, this.mapTileX * 16, this.mapTileY * 16, (9 - this.mapTileX) * 16, (11 - this.mapTileY) * 16, 20);
    drawClippedImage(graphics, mapBuffer, (9 - this.mapTileX) * 16 - offsetX, 0 - offsetY, 0, this.mapTileY * 16, this.mapTileX * 16, (11 - this.mapTileY) * 16, 20);
    drawClippedImage(graphics, mapBuffer, 0 - offsetX, (11 - this.mapTileY) * 16 - offsetY, this.mapTileX * 16, 0, (9 - this.mapTileX) * 16, this.mapTileY * 16, 20);
    drawClippedImage(graphics, mapBuffer, (9 - this.mapTileX) * 16 - offsetX, (11 - this.mapTileY) * 16 - offsetY, 0, 0, this.mapTileX * 16, this.mapTileY * 16, 20);
  }
  public void drawSoundMenu(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    graphics.drawImage(cursorImage, 15, 55 + this.menuIndex * 18, 20);
    graphics.drawImage(soundImage, 35, 60, 20);
    drawClippedImage(graphics, hudIcons, 15 - animTick / 10 * 2, 60 + this.menuIndex * 18, 0, 0, 13, 14, 20);
    drawClippedImage(graphics, hudIcons, 95 + animTick / 10 * 2, 60 + this.menuIndex * 18, 14, 0, 15, 14, 20);
    drawButtonIcons(graphics, 0);
  }
  /**
   * Four lines of lineBuffer from scrollIndex, clipped to the text area; update advances
   * scrollIndex every 21 ticks.
   */
  public void drawCredits(Graphics graphics) {
    graphics.drawImage(menuBackground, 0, 0, 20);
    graphics.setClip(0, 32, 128, 96);
    for (int index = 0; index < 4; index++) {
      graphics.setFont(this.font);
      graphics.drawString(this.lineBuffer[this.scrollIndex + index], 10, 50 + 20 * index, 20);
    }
    graphics.setClip(0, 0, 128, 160);
    drawButtonIcons(graphics, 5);
  }
  /**
   * Mode 0 shows the left icon, modes 1 and 5 the right one, and modes 2-4 both; each is a 12 px
   * cell of buttonIcons.
   */
  private void drawButtonIcons(Graphics graphics, int mode) {
    switch (mode) {
      case 0:
        drawClippedImage(graphics, buttonIcons, 0, 148, 0, 0, 12, 12, 20);
        break;
      case 1:
        drawClippedImage(graphics, buttonIcons, 116, 148, 12, 0, 12, 12, 20);
        break;
      case 2:
        drawClippedImage(graphics, buttonIcons, 0, 148, 0, 0, 12, 12, 20);
        drawClippedImage(graphics, buttonIcons, 116, 148, 12, 0, 12, 12, 20);
        break;
      case 3:
        drawClippedImage(graphics, buttonIcons, 0, 148, 0, 0, 12, 12, 20);
        drawClippedImage(graphics, buttonIcons, 116, 148, 12, 0, 12, 12, 20);
        break;
      case 4:
        drawClippedImage(graphics, buttonIcons, 0, 148, 0, 0, 12, 12, 20);
        drawClippedImage(graphics, buttonIcons, 116, 148, 12, 0, 12, 12, 20);
        break;
      case 5:
        drawClippedImage(graphics, buttonIcons, 116, 148, 12, 0, 12, 12, 20);
    }
  }
  /**
   * Parts 0, 1, 4 and 5 are single segments. Parts 2 and 3 stack three segments 4 px apart,
   * downward for 2 and upward for 3.
   */
  public void drawSmallBody(Graphics graphics, int part, int x, int y) {
    switch (part) {
      case 0:
        drawSegment(graphics, x, y, 0);
        break;
      case 1:
        drawSegment(graphics, x, y, 1);
        break;
      case 2:
        drawSegment(graphics, x, y + 8, 3);
        drawSegment(graphics, x, y + 4, 2);
        drawSegment(graphics, x, y , 1);
        break;
      case 3:
        drawSegment(graphics, x, y - 8, 6);
        drawSegment(graphics, x, y - 4, 5);
        drawSegment(graphics, x, y , 4);
        break;
      case 4:
        drawSegment(graphics, x, y , 4);
        break;
      case 5:
        drawSegment(graphics, x, y , 7);
    }
  }
  /**
   * The empty bar is itemImage row 32. A ready skill's icon switches between rows 0 and 16 as
   * frameIndex crosses 10.
   */
  private void drawSkillIcons(Graphics graphics) {
    drawClippedImage(graphics, itemImage, 64, 0, 0, 32, 64, 16, 20);
    for (int index = 0; index < 4; index++) {
      if (this.skillReady[index]) {
        drawClippedImage(graphics, itemImage, index * 16 + 64, 0, index * 16, this.frameIndex / 10 * 16, 16, 16, 20);
      } else if (this.skillCharging[index]) {
        drawClippedImage(graphics, itemImage, index * 16 + 64, 0, index * 16, 16, (int) (this.chargeTimer[index] / 50L), 16, 20);
      }
    }
  }


  public void drawSegment(Graphics graphics, int x, int y, int segment) {
    drawClippedImage(graphics, smallBodyImage, x, y, this.smallBodyRects[segment][0], this.smallBodyRects[segment][1], this.smallBodyRects[segment][2], this.smallBodyRects[segment][3], 20);
  }
  /**
   * Draws the decimal digits of value as 7 px glyphs, digit d from source x d * 7. Returns how
   * many were drawn so callers can place what follows.
   */
  private int drawNumber(Graphics graphics, int x, int y, int value) {
    int digitValue;
    String digits = String.valueOf(value);
    for (int index = 0; index < digits.length(); index++) {
      digitValue = digits.charAt(index) - 48;
      drawClippedImage(graphics, digitImage, x + index * 7, y, digitValue * 7, 0, 7, 7, 20);
    }
    return digits.length();
  }
  /**
   * A 9 px wide, 5 px tall filled triangle built from shrinking horizontal lines.
   */
  public void drawArrowDown(Graphics graphics, int x, int y, int color) {
    graphics.setColor(color);
    graphics.drawLine(x, y, x + 8, y);
    graphics.drawLine(x + 1, y + 1, x + 7, y + 1);
    graphics.drawLine(x + 2, y + 2, x + 6, y + 2);
    graphics.drawLine(x + 3, y + 3, x + 5, y + 3);
    graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
  }
  /**
   * Same triangle as drawArrowDown, pointing up.
   */
  public void drawArrowUp(Graphics graphics, int x, int y, int color) {
    graphics.setColor(color);
    graphics.drawLine(x + 4, y, x + 4, y);
    graphics.drawLine(x + 3, y + 1, x + 5, y + 1);
    graphics.drawLine(x + 2, y + 2, x + 6, y + 2);
    graphics.drawLine(x + 1, y + 3, x + 7, y + 3);
    graphics.drawLine(x, y + 4, x + 8, y + 4);
  }
  private void drawOverlays(Graphics graphics) {
    drawHud(graphics);
    drawSkillIcons(graphics);
    drawStatusBar(graphics);
    drawWeaponIcon(graphics);
  }
  public void drawTitle(Graphics graphics) {
    graphics.drawImage(titleBackground, 0, 0, 20);
  }
  /**
   * The skill animation lasts 20 frames, then hands off through finishSkill.
   */
  private void updateSwordSweep() {
    this.stateFrame++;
    if (this.stateFrame == 20) {
      this.stateFrame = 0;
      this.waiting = false;
      finishSkill(0);
    }
  }
  /**
   * Exactly 10 steps, matching the divisor in flyToSkillBar.
   */
  private void updateIconFlight() {
    this.targetX += this.moveDX;
    this.targetY += this.moveDY;
    this.moveStep++;
    if (this.moveStep == 10) {
      this.state = 0;
      this.skillReady[this.flyingSkill] = true;
      this.flyingSkill = 0;
      this.moveStep = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.moveDX = 0;
      this.moveDY = 0;
    }
  }
  /**
   * State 3 runs 13 frames. Then one enemy is counted off, bossAlive is cleared and phase 1 is
   * finished.
   */
  private void updateArm() {
    this.stateFrame++;
    if (this.stateFrame > 12) {
      this.stateFrame = 0;
      this.enemyCount--;
      bossAlive = false;
      finishSkill(1);
    }
  }
  /**
   * State 4: the popup rises 4 px a frame for 15 frames (60 px), then heals 30% of maxHealth up to
   * the cap. With maxHealth 500 that is 150.
   */
  private void updateRecover() {
    this.targetY -= 4;
    this.moveStep++;
    if (this.moveStep == 15) {
      this.targetX = 0;
      this.targetY = 0;
      this.moveStep = 0;
      this.state = 0;
      this.playerHealth += this.maxHealth * 3 / 10;
      if (this.playerHealth > this.maxHealth) {
        this.playerHealth = this.maxHealth;
      }
    }
  }
  /**
   * State 5, the plain swing, lasts 4 frames and then returns to idle.
   */
  private void updateAttack2() {
    this.stateFrame++;
    if (this.stateFrame >= 4) {
      this.stateFrame = 0;
      this.waiting = false;
      this.state= 0;
    }
  }
  /**
   * Ordinary hits hold the hurt pose for 3 frames. Knockback hits (attackState 42 or 71) last 5
   * frames and push the hero along hitEffectType, with speed rising 2 a frame. From moveSpeed 4
   * that is 6 + 8 + 10 + 12 + 14 = 50 px, followed by 8 more damage.
   */
  private void updateHurt() {
    this.stateFrame++;
    if (this.attackState != 42 && this.attackState != 71 && this.stateFrame > 3 || (this.attackState == 42 || this.attackState == 71) && this.stateFrame > 5) {
      this.stateFrame = 0;
      this.state = 0;
      this.moveSpeed = 4;
      this.hitEffectType = -1;
      if (this.attackState == 42) {
        this.playerHealth -= 8;
      } else if (this.attackState == 71) {
        this.playerHealth -= 8;
      }
      return;
    }
    if (this.attackState == 42 || this.attackState == 71) {
      this.moveSpeed += 2;
      movePlayer(this.hitEffectType);
    }
  }
  /**
   * State 7 runs 31 frames, then drops the projectile layout and finishes phase 2, the slot that
   * key 7 checks.
   */
  private void updateBursts() {
    this.stateFrame++;
    if (this.stateFrame > 30) {
      this.stateFrame = 0;
      this.projectilePos = null;
      finishSkill(2);
    }
  }
  /**
   * State 9 runs 25 frames, counts one enemy off and finishes phase 3, the slot that key 9 checks.
   */
  private void updateBigSwords() {
    this.stateFrame++;
    if (this.stateFrame > 24) {
      this.stateFrame = 0;
      this.enemyCount--;
      allowMove = false;
      finishSkill(3);
    }
  }
  /**
   * Runs one frame of a non-idle hero state. State 0 goes through handlePlayInput instead, and
   * state 8 has no case here.
   */
  private void updateStateAction(int action) {
    switch (action) {
      case 1:
        updateSwordSweep();
        break;
      case 2:
        updateIconFlight();
        break;
      case 3:
        updateArm();
        break;
      case 4:
        updateRecover();
        break;
      case 5:
        updateAttack2();
        break;
      case 6:
        updateHurt();
        break;
      case 7:
        updateBursts();
        break;
      case 9:
        updateBigSwords();
    }
  }
  /**
   * If the skill was ready, it is consumed: charging starts, its images are freed and play returns
   * to idle. Otherwise a state-2 flight animation runs, and updateIconFlight marks the skill ready
   * when it lands.
   */
  private void finishSkill(int phase) {
    if (this.skillReady[phase]) {
      this.skillReady[phase]= false;
    	  this.skillCharging[phase] = true;
    	  freeSkillImages(phase);
      this.state= 0;
    } else {
      flyToSkillBar(phase);
    }
  }
  /**
   * Applies what a dead sprite leaves, keyed on its roll, then adds its rewardValue and frees its
   * slot. Roll 0 gives effectKind 2 (+50 damage for 1000 frames) and roll 1 gives effectKind 1
   * (speed 6 for 100 frames), both only when no effect is active and no skill animates. Roll 2
   * starts the heal popup, and roll 3 a skill pickup when the hero is idle.
   */
  private void handleSpriteHit(int index) {
    if (this.sprites[index].roll < 2) {
      if (this.state != 1 && this.state != 3 && this.state != 7 && this.state != 9 && this.effectKind == 0) {
        this.effectKind = 1 - this.sprites[index].roll + 1;
        if (this.effectKind == 1) {
          this.moveSpeed = this.boostSpeed;
          this.effectDuration = 100;
        } else if (this.effectKind == 2) {
          this.attackDamage += this.damageBoost;
          this.effectDuration = 1000;
        }
      }
    } else if (this.sprites[index].roll == 2) {
      if (this.state != 1 && this.state != 3 && this.state != 7 && this.state != 9) {
        // The popup starts 8 px left of the hero, in screen pixels.
        this.targetX = this.playerX - cameraX - 8;
        this.targetY = this.playerY - cameraY;
        this.state = 4;
      }
    } else if (this.sprites[index].roll == 3) {
      this.collected = false;
      if (this.state == 0) {
        // The skill icon starts at the dead sprite's screen position, offset to its middle.
        this.targetX = this.sprites[index].posX - cameraX + 8;
        this.targetY = this.sprites[index].posY - cameraY + 16;
        // After the first two pickups the skill index counts down: skillPickups 2 gives 3 and
        // skillPickups 3 gives 2.
        if (this.skillPickups > 1) {
          startSkill(5 - this.skillPickups);
        } else {
        	 startSkill(this.skillPickups);
        }
        this.skillPickups++;
      }
    }
    this.playerScore += this.sprites[index].rewardValue;
    this.sprites[index] = null;
  }
  /**
   * Runs once per play frame. Living sprites run their AI toward the hero, and an on-screen sprite
   * that overlaps a later on-screen sprite is put into state 4. A sprite whose deathTimer reached
   * 15 is counted and resolved by handleSpriteHit. Effects update last.
   */
  public void updateSprites() {
    for (int index = 0; index < this.sprites.length; index++) {
      if (this.sprites[index] != null && this.sprites[index].deathTimer != 15) {
        // Kind-7 sprites are removed once cutsceneOver is set.
        if (this.sprites[index].kind == 7 && this.cutsceneOver) {
          this.sprites[index] = null;
        } else {
          this.sprites[index].updateAi(this.playerX, this.playerY);
          if (onScreen(this.sprites[index].posX, this.sprites[index].posY)) {
            for (int other = index + 1; other < this.sprites.length; other++) {
              if (other < this.sprites.length && this.sprites[other] != null && onScreen(this.sprites[other].posX, this.sprites[other].posY) && this.sprites[index].overlaps(this.sprites[other].posX, this.sprites[other].posY, 16, 32)) {
                this.sprites[index].state = 4;
              }
            }
          }
        }
      }
      if (this.sprites[index] != null && this.sprites[index].deathTimer == 15) {
        this.enemyTotal--;
        this.enemyCounter++;
        if (this.sprites[index].kind == 7 && currentMap == 7) {
          this.screenState = 35;
          if (this.soundEnabled) {
            stopMusic();
          }
          // The boss dying on map 7 switches to the win screen at once and skips the remaining
          // sprites and effects this frame.
          return;
        }
        handleSpriteHit(index);
      } else if (this.sprites[index] != null && this.sprites[index].kind == 8 && !this.enemyRespawn) {
        this.sprites[index] = null;
      }
    }
    updateEffects();
  }
  /**
   * Drops the dialog images and scratch buffers; advanceDialog calls it when a dialog ends.
   */
  public void freeMapImages() {
    this.scratchImage = null;
    this.screenGraphics = null;
    dialogBox = null;
    heroIconJump = null;
    heroJump = null;
    enemyBlue = null;
  }
  /**
   * Drops one screen's image group (1 title, 34 play, 46 menus) so the collector can reclaim it
   * before the next group loads.
   */
  private void freeImagesForScreen(int screen) {
    switch (screen) {
      case 1:
        titleBackground = null;
        cachedTitleImage = null;
        break;
      case 34:
        idleFrames = null;
        swingFrames = null;
        hurtFrames = null;
        kind1Frames = null;
        kind2Frames = null;
        kind5Frames = null;
        kind4Frames = null;
        kind3Frames = null;
        kind6Frames = null;
        figureImage = null;
        bossFrames = null;
        kind1Slash = null;
        kind2Windup = null;
        grenadeFrames = null;
        lightningImage = null;
        bombImage = null;
        hitFlashImage = null;
        potionImage = null;
        digitImage = null;
        statusBarImage = null;
        itemImage = null;
        break;
      case 46:
        settingsBackground = null;
        settingsImage = null;
        menuBackground = null;
        titleText = null;
        cursorImage = null;
        helpImage = null;
        soundImage = null;
        break;
    }
    System.gc();
  }
  /**
   * Scripted scroll used by the intro pan, 2 px per held direction. In the middle band the camera
   * and hero move together, and the ring buffer gets a new row or column at each tile boundary.
   * Near the map edges only the hero moves on screen.
   */
  public void scrollMap() {
    if ((keyState & 8192) != 0) {
      if (this.playerY > 80 && this.playerY <= mapHeight * 16 - 80 && cameraY > 0) {
        cameraY -= 2;
        this.playerY -= 2;
        if (this.lastCameraY / 16 != cameraY / 16) {
          scrollTilesUp();
        }
        this.lastCameraY = cameraY;
      } else if (this.playerY > 0) {
        this.playerY -= 2;
        this.screenY -= 2;
      }
    }
    if ((keyState & 32768) != 0) {
      if (this.playerY > 80 && this.playerY <= mapHeight * 16 - 80 && 160 + cameraY < mapHeight * 16) {
        cameraY += 2;
        this.playerY += 2;
        if (this.lastCameraY / 16 != cameraY / 16) {
          scrollTilesDown();
        }
        this.lastCameraY = cameraY;
      } else if (this.playerY < mapHeight * 16 - 32) {
        this.playerY += 2;
        this.screenY += 2;
      }
    }
    if ((keyState & 4096) != 0) {
      if (this.playerX > 64 && this.playerX <= mapWidth * 16 - 64 && cameraX > 0) {
        cameraX -= 2;
        this.playerX -= 2;
        if (this.lastCameraX / 16 != cameraX / 16) {
          scrollTilesLeft();
        }
        this.lastCameraX = cameraX;
      } else if (this.playerX > 0) {
        this.playerX -= 2;
        this.screenX -= 2;
      }
    }
    if ((keyState & 16384) != 0) {
      if (this.playerX >= 64 && this.playerX <= mapWidth * 16 - 64 && 128 + cameraX < mapWidth * 16) {
        cameraX += 2;
        this.playerX += 2;
        if (this.lastCameraX / 16 != cameraX / 16) {
          scrollTilesRight();
        }
        this.lastCameraX = cameraX;
      } else if (this.playerX < mapWidth * 16 - 16) {
        this.playerX += 2;
        this.screenX += 2;
      }
    }
  }
  /**
   * Releases the images loadSkillImages loaded for a skill group, then requests collection.
   */
  public void freeSkillImages(int group) {
    switch (group) {
      case 0:
        smallSwordImage = null;
        break;
      case 1:
        armImage = null;
        bodySheetImage = null;
        break;
      case 2:
        bodySheetImage = null;
        bigSwordImage = null;
        break;
      case 3:
        burstImage = null;
        smallBodyImage = null;
        break;
      default:
        break;
    }
    System.gc();
  }
  /**
   * Per-frame logic of the current screen. Startup runs 1, 11, 46; a new game runs 46, 10, 56, 58,
   * 34; loading a save or leaving the in-game menu runs 56, 8, 34. Level changes run 7, 8, 34, and
   * loss or the final boss lead through 36 or 35 back to 46.
   */
  public void update() {
    switch (this.screenState) {
      case 1:
        animTick++;
        // Waits 10 ticks with the title showing, then loads menu.bin one step per frame, steps
        // 0-8.
        if (animTick > 10) {
          animTick++;
          loadResources(46);
          this.loadStep++;
          if (this.loadStep > 8) {
            animTick = 0;
            this.loadStep = 0;
            freeImagesForScreen(1);
            this.screenState = 11;
          }
        }
        break;

      // fadeTimer climbs while the wipe closes. Past 20 it switches to screen 8, which counts back
      // down from 20.
      case 7:
        this.fadeTimer++;
        if (this.fadeTimer > 20) {
          this.screenState = 8;
          this.fadeTimer = 20;
        }
        break;
      case 8:
        this.fadeTimer--;
        // At 18, with the level title covering the screen, choices other than 2 save progress,
        // free skill images and the tileset, and rebuild the level. Choice 2 returns to the map
        // already in memory.
        if (this.fadeTimer == 18) {
          if (this.menuChoice != 2) {
            saveGame();
            for (int index = 0; index < 4; index++) {
              freeSkillImages(index);
            }
            tileSet = null;
            System.gc();
            startLevel(this.currentLevel);
          }
          this.menuChoice= 0;
        } else if (this.fadeTimer < 0) {
          this.fadeTimer= 0;
          this.unusedFlagB= 0;
          this.menuState = 0;
          this.state = 0;
          this.hitFlashCount = 0;
          this.struckMonster = -1;
          this.screenState = 34;
          if (this.soundEnabled) {
            playMidi("/images/run.mid", true);
          }
        }
        break;
      case 10:
        animTick++;
        // The story crawl advances a line every 21 ticks and ends when fewer than four lines
        // remain; with 12 lines it ends at scrollIndex 9. It then frees the menu images and loads
        // the game.
        if (animTick > 20) {
          animTick= 0;
          this.scrollIndex++;
        }
        if (this.scrollIndex + 4 > this.wrappedLineCount) {
          freeImagesForScreen(46);
          this.scrollIndex= 0;
          this.screenState= 56;
        }
        break;

      // Shows pauseBackground for 41 ticks, then frees it and opens the main menu.
      case 11:
        animTick++;
        if (animTick > 40) {
          animTick= 0;
          pauseBackground = null;
          this.screenState= 46;
        }
        break;

      // Order matters. checkLevelExit can start a dialog through checkMapTriggers by clearing
      // inGame, and loadDialogIfNeeded, called last, loads it in that same frame; later frames
      // skip this block.
      case 34:
        if (this.inGame) {
          checkLevelExit();
          updateSprites();
          updateGameState();
          loadDialogIfNeeded();
        }
        break;
      case 35:
      case 36:
        // Win (35) and loss (36). After 60 frames of the bar animation, play images are freed at
        // tick 10 and menu.bin then loads a step per frame. A win returns to main-menu option 0
        // and a loss to option 1.
        this.timer++;
        if (this.timer > 60) {
          animTick++;
          if (animTick == 10) {
            freeImagesForScreen(34);
            for (int index = 0; index < 4; index++) {
              freeSkillImages(index);
            }
          }
          if (animTick > 10) {
            animTick++;
            loadResources(46);
            this.loadStep++;
            if (this.loadStep > 8) {
              animTick= 0;
              this.loadStep= 0;
              if (this.screenState == 35) {
                this.menuSelection= 0;
              } else {
                this.menuSelection= 1;
              }
              this.screenState= 46;
              this.timer= 0;
            }
          }
        }
        break;

      case 46:
        // Menu screens only cycle animTick through 0..19 for the bobbing arrows.
        animTick++;
        animTick %= 20;
        break;
      case 47:
        animTick++;
        animTick %= 20;
        break;
      case 48:
        animTick++;
        animTick %= 20;
        break;
      case 53:
        animTick++;
        animTick %= 20;
        break;
      // Loads run.bin one step per frame. Once loadStep passes 24, choice 0 resets and starts a
      // new game with the intro pan, and choices 1 and 2 go to the opening wipe at fadeTimer 20.
      case 56:
        loadResources(34);
        this.loadStep++;
        if (this.loadStep > 24) {
          if (this.menuChoice == 0) {
            resetGame();
            startGame();
            this.screenState = 58;
            playMidi("/images/start.mid", false);
          } else if (this.menuChoice == 1) {
            this.screenState = 8;
            this.fadeTimer= 20;
          } else if (this.menuChoice == 2) {
            this.screenState = 8;
            this.fadeTimer= 20;
          }
          this.loadStep= 0;
        }
        break;

      // Loads the menu images before the in-game menu; loadMenuImages acts only on steps 0-8, and
      // steps 9-15 do nothing.
      case 57:
        loadResources(46);
        this.loadStep++;
        if (this.loadStep > 15) {
          this.loadStep= 0;
          this.screenState= 47;
        }
        break;

      // Intro pan: left and down are forced on for 196 frames so scrollMap pans from the start
      // point. Then the keys are released, the hero faces right (animFrame 7) and play begins.
      case 58:
        keyState |= 4096;
        keyState |= 32768;
        this.timer++;
        scrollMap();
        if (this.timer > 195) {
          this.screenState= 34;
          stopMusic();
          playMidi("/images/run.mid", true);
          this.timer= 0;
          keyState &= ~4096;
          keyState &= ~32768;
          animFrame= 7;
        }
        break;

  
    }
  }
  /**
   * Six options that wrap up and down. Confirm is fire, 1024 or key 5. Option 0 reloads the play
   * images and returns to the current map, 1 loads the save, 2 and 3 open the sound and info menus
   * (which return here), 4 goes to the main menu and 5 ends the run loop.
   */
  private void updateInGameMenu() {
    if ((keyState & 8192) != 0) {
      this.menuSelection = this.menuSelection == 0 ? 5 : this.menuSelection - 1;
      keyState &= ~8192;
    } else if ((keyState & 32768) != 0) {
      this.menuSelection = this.menuSelection == 5 ? 0 : this.menuSelection + 1;
      keyState &= ~32768;
    } else if ((keyState & 65536) != 0 || (keyState & 1024) != 0 || (keyState & 32) != 0) {
      switch (this.menuSelection) {
        case 0:
          freeImagesForScreen(46);
          checkCheatCodes();
          this.screenState = 56;
          this.menuChoice = 2;
          break;
        case 1:
          if (loadSaveData()) {
            freeImagesForScreen(46);
            checkCheatCodes();
            this.screenState = 56;
            this.menuSelection = 0;
            this.menuChoice = 1;
          }
          break;
        case 2:
          this.nextMenu = 47;
          this.screenState= 53;
          break;
        case 3:
          this.menuSelection= 0;
          this.nextMenu= 47;
          this.screenState= 48;
          break;
        case 4:
          this.menuSelection= 0;
          this.screenState= 46;
          break;
        case 5:
          this.exitRequested = true;
          break;
      }
      keyState &= ~65536;
      keyState &= ~1024;
      keyState &= ~32;
    }
  }
  /**
   * Random offset of -15..15 on each axis.
   */
  public int[] randomOffset() {
    int[] offset = new int[2];
    offset[0] = randomInRange(0, 30) - 15;
    offset[1] = randomInRange(0, 30) - 15;
    return offset;
  }
  /**
   * Fisher-Yates shuffle of 0..total-1 that returns its first resultSize entries, so the results
   * are distinct; resultSize must not exceed total.
   */
  public int[] shuffleIndices(int resultSize, int total) {
    int[] swaps = new int[total];
    int[] result = new int[resultSize];
    for (int index = 0; index < total; index++) {
      swaps[index] = index;
    }
    for (int index = total - 1; index > 0; index--) {
      int swapIndex = randomInRange(0, index);
      int swapped = swaps[index];
      swaps[index] = swaps[swapIndex];
      swaps[swapIndex] = swapped;
    }
    for (int index = 0; index < resultSize; index++) {
      result[index] = swaps[index];
    }
    return result;
  }
  public int randomInRange(int min, int max) {
    // >>> 1 clears the sign bit so the remainder is never negative; randomInRange(0, 30) gives
    // 0..30 inclusive.
    return (random.nextInt() >>> 1) % (max - min + 1) + min;
  }
  public static int randomBelow(int bound) {
    // Math.abs of the remainder gives 0..bound-1.
    return Math.abs(random.nextInt() % bound);
  }
  private void unusedHook() {
  }
  /**
   * Returns the index of the first ':' and stores the text up to and including it in speakerLabel.
   * The text must contain a colon, or charAt runs past the end and throws.
   */
  private int findColon(String text) {
    int index = 0;
    while (text.charAt(index) != ':') {
      index++;
    }
    this.speakerLabel = text.substring(0, index + 1);
    return index;
  }
  /**
   * Four options. The back key returns to nextMenu. Confirm wraps the matching text into
   * lineBuffer at 108 px and opens pages 49-52; option 2 lists roleNames instead.
   */
  private void updateInfoMenu() {
    if ((keyState & 8192) != 0) {
      this.menuSelection = this.menuSelection == 0 ? 3 : this.menuSelection - 1;
      keyState &= ~8192;
    } else if ((keyState & 32768) != 0) {
      this.menuSelection = this.menuSelection == 3 ? 0 : this.menuSelection + 1;
      keyState &= ~32768;
    } else if ((keyState & 65536) == 0 && (keyState & 1024) == 0) {
      if ((keyState & 2048) != 0) {
        if (this.nextMenu == 46) {
          this.menuSelection= 0;
          this.screenState= 46;
        } else {
          this.menuSelection= 0;
          this.screenState= 47;
        }
      }
    } else {
      switch (this.menuSelection) {
        case 0:
          this.screenState = 49;
          this.lineCount = wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before…", 108);
          break;
        case 1:
          this.lineCount = wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player’s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.", 108);
          this.screenState = 50;
          break;
        case 2:
          this.lineCount = roleNames.length;
          this.screenState = 51;
          break;
        case 3:
          this.lineCount = wrapText("The player has four magic skills: monomer attack、colony attack、closing attack、full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.", 108);
          this.screenState = 52;
          break;
      }
      keyState &= ~65536;
      keyState &= ~1024;
    }
  }
  /**
   * Death happens only when health drops below 0 and healthCheat is off. With the cheat on,
   * updateGameState clamps health back to 0.
   */
  public void checkLevelExit() {
    if (this.playerHealth < 0 && !this.healthCheat) {
      this.screenState = 36;
      if (this.soundEnabled) {
        stopMusic();
      }
    } else {
      checkDoors();
      checkMapTriggers(this.currentLevel);
      this.autoFire= false;
      canMoveLeft = true;
      canMoveRight = true;
      canMoveUp = true;
      canMoveDown = true;
    }
  }
  /**
   * Losing the display during play pauses it (screen 55) and stops music. visible false also stops
   * run from calling handleState and update.
   */
  public void hideNotify() {
    this.visible= false;
    if (this.screenState == 34) {
      if (this.soundEnabled) {
        stopMusic();
      }
      this.screenState= 55;
    }
  }
  /**
   * Half-open test: the right and bottom edges lie outside, so a zero-size rect never matches.
   */
  public boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
    if (x >= rx && y >= ry) {
      return x < rx + rw && y < ry + rh;
    }
    return false;
  }
  /**
   * Starts the script: the first line's label and first chunk are prepared, typing is switched on,
   * and the next paint does a full redraw.
   */
  private void loadDialog(int dialog) {
    this.dialogLines = dialogScripts[dialog];
    setupLine();
    prepareDialogLine();
    this.textPending = true;
    this.needRedraw= true;
  }
  /**
   * linesPerPage = (92 - 15) / 5 + 1 = 16 character slots per dialog row, which setupLine doubles
   * for the two rows.
   */
  private void initTextLayout() {
    this.textStartX = 15;
    this.textY = 90;
    this.textEndX = 92;
    this.linesPerPage = (this.textEndX - this.textStartX) / this.textSpacing + 1;
  }
  public void loadDialogImage() {
    try {
      dialogBox = Image.createImage("/images/dialog.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Loads the skill's images and enters its state. Skill 0 gives state 1, skill 1 state 3, skill 2
   * state 9 and skill 3 state 7. Skill 3 also lays out the projectiles.
   */
  private void startSkill(int skill) {
    loadSkillImages(skill);
    this.stateFrame = 0;
    switch (skill) {
      case 0:
        this.state = 1;
        break;
      case 1:
        this.state = 3;
        break;
      case 2:
        this.state = 9;
        break;
      case 3:
        this.state = 7;
        initProjectiles();
    }
  }
  /**
   * Splits the trip to skill slot position (64 + slot * 16, 0) into ten equal integer steps. From
   * targetX 40 to slot 1 at x 80 that is 4 px a step. Integer division can leave the icon a few
   * pixels short of the slot.
   */
  private void flyToSkillBar(int slot) {
    this.moveDX = (64 + slot * 16 - this.targetX) / 10;
    this.moveDY = (0 - this.targetY) / 10;
    this.flyingSkill = slot;
    this.state = 2;
  }
  /**
   * Clears all sprite slots, then scans the map row by row and creates a Monster for each cell
   * with a spawn kind, filling slots from 0.
   */
  public void spawnSprites() {
    for (int index = 0; index < 80; index++) {
      this.sprites[index] = null;
    }
    this.hasCheckpoint = false;
    this.cutsceneOver= false;
    this.spriteCount = 0;
    this.enemyCounter = 0;
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        int index = col + row * mapWidth;
        // Cells whose kind digits (value / 10000) are 1..9 spawn.
        int kind = mapData[index] / 10000;
        int spawnOk = 1;
        if (kind != 0 && kind < 10) {
          // From a fresh counter, spawnSlot runs 0, 1, 2, 3, repeats 3 once while the counter
          // resets, then starts at 0 again.
          if (this.spawnCounter < 4) {
            this.spawnSlot = this.spawnCounter++ % 4;
          } else {
            this.spawnCounter = 0;
          }
          int level = 0;
          if (kind < 7) {
            // Kinds 1-6 use this map's level for the kind, minus 1 and floored at 0, as the row
            // index into the stat tables.
            level = monsterLevels[currentMap][kind - 1] - 1;
            if (level < 0) {
              level = 0;
            }
          }
          int statA = 0;
          int statB = 0;
          int statC = 0;
          if (kind == 1) {
            // The first two stats come from the kind's table divided by 10, and the third as
            // stored. Kinds 3-4 share one table and kinds 5-6 another.
            statA = monsterStatsA[0][level] / 10;
            statB = monsterStatsA[1][level] / 10;
            statC = monsterStatsA[2][level];
          } else if (kind == 2) {
            statA = monsterStatsB[0][level] / 10;
            statB = monsterStatsB[1][level] / 10;
            statC = monsterStatsB[2][level];
          } else if (kind < 5) {
            statA = monsterStatsC[0][level] / 10;
            statB = monsterStatsC[1][level] / 10;
            statC = monsterStatsC[2][level];
          } else if (kind < 7) {
            statA = monsterStatsD[0][level] / 10;
            statB = monsterStatsD[1][level] / 10;
            statC = monsterStatsD[2][level];
          } else if (kind == 7) {
            // The boss uses this map's bossHealth with fixed stats 100 and 300. On maps 1 and 7 it
            // stops spawning once the matching story flag is set.
            statA = this.bossHealth[currentMap];
            statB = 100;
            statC = 300;
            if (currentMap == 1 && this.storyFlags[1][3] || currentMap == 7 && this.storyFlags[7][2]) {
              spawnOk = 0;
            }
          }
          if (kind == 8) {
            if (!this.figurePresent[currentMap]) {
              spawnOk = 0;
            }
          } else if (kind == 7 && !this.bossPresent[currentMap]) {
            spawnOk = 0;
          }
          if (spawnOk != 0) {
            this.sprites[this.spriteCount] = new Monster(this, kind, col * 16, row * 16, this.spawnSlot, statA, statB, statC, this.spriteCount);
            this.spriteCount++;
            // Removing the kind digits keeps the cell's ground and overlay tiles but stops it from
            // spawning again while this map stays loaded.
            mapData[index] -= kind * 10000;
          }
        }
      }
    }
  }
  /**
   * Puts progress back to a new game: level flags from startLevelVisited, every boss and figure
   * present, story flags cleared, level 1 stats and empty skill slots.
   */
  public void resetGame() {
    for (int index = 0; index < 8; index++) {
      this.levelVisited[index]= startLevelVisited[index];
      this.bossPresent[index] = true;
      this.figurePresent[index] = true;
    }
    for (int index = 0; index < 8; index++) {
      for (int sub = 0; sub < this.storyFlags[index].length; sub++) {
        this.storyFlags[index][sub] = false;
      }
    }
    this.playerLevel = 1;
    this.maxHealth = 500;
    this.playerHealth = 500;
    this.levelUpScore = 1000;
    this.playerScore = 0;
    this.bossStage = 0;
    this.currentLevel = 0;
    // Skipping the intro pan starts level 0 at its arrival point, even after a way back.
    this.firstLoad = true;
    for (int index = 0; index < 4; index++) {
      this.chargeTimer[index] = 0L;
      this.skillReady[index] = false;
      this.skillCharging[index] = false;
    }
    this.attackDamage = this.levelDamage[this.playerLevel - 1];
  }
  /**
   * Touching counts: the effect's 8x32 box and the hero's 8x32 box overlap when their edges meet.
   */
  public boolean hitsHero(int x, int y) {
    return this.playerX <= x + 8 && this.playerX + 8 >= x && this.playerY <= y + 32 && this.playerY + 32 >= y;
  }
  /**
   * Same test with the lightning effect as a 144x20 strip.
   */
  public boolean hitsLightning(int x, int y) {
    return this.playerX <= x + 144 && this.playerX + 8 >= x && this.playerY <= y + 20 && this.playerY + 32 >= y;
  }
  /**
   * Loads the dialog box and the script numbered bossStage once inGame has been cleared.
   */
  private void loadDialogIfNeeded() {
    if (!this.inGame) {
      loadDialogImage();
      loadDialog(this.bossStage);
    }
  }
  /**
   * Tested at (x + 8, y + 24), the middle of the hero's 16x16 feet area.
   */
  public boolean isInZone(int x, int y, int zone) {
    if (inRect(x + 8, y + 16 + 8, this.startPositions[zone][0], this.startPositions[zone][1], this.startPositions[zone][2], this.startPositions[zone][3])) {
      return true;
    }
    return false;
  }
  public boolean inDoorZone(int x, int y, int level) {
    if (inRect(x + 8, y + 16 + 8, this.doorRects[level][0], this.doorRects[level][1], this.doorRects[level][2], this.doorRects[level][3])) {
      return true;
    }
    return false;
  }
  /**
   * Covers the 128x160 view plus a 32 px margin left and above, because a sprite's position is its
   * top-left corner.
   */
  public boolean onScreen(int x, int y) {
    if (x >= cameraX - 32 && y >= cameraY - 32) {
      return x < cameraX + 128 && y < cameraY + 160;
    }
    return false;
  }
  /**
   * Probes the 14x14 feet box moved extra px in dir and returns true if no blocking tile is there;
   * hitType is reset to 0 on every call.
   */
  public boolean canMoveDir(int x, int y, int dir, int extra) {
    boolean canMove = false;
    this.hitType = 0;
    int nx = 0;
    int ny = 0;
    switch (dir) {
      case 0:
        if (y <= mapHeight * 16 - 32) {
          nx = x;
          ny = y + 16 + extra;
        }
        break;
      case 1:
        if (x >= 16 && y >= 16) {
          nx = x - extra;
          ny = y + 16;
        }
        break;
      case 2:
        if (x <= mapWidth * 16 - 16 && y >= 16) {
          nx = x + extra;
          ny = y + 16;
        }
        break;
      case 3:
        if (y >= 16) {
          nx = x;
          ny = y + 16 - extra;
        }
    }
    if (!collidesTile(nx + 1, ny + 1, 14, 14, terrainType[currentMap])) {
      canMove = true;
    }
    return canMove;
  }
  /**
   * Checks both exit zones at the hero's feet. The forward zone needs this level's visited flag,
   * and the back zone needs a level above 0. Each zone acts only after the hero has left it once
   * since arriving.
   */
  public void checkDoors() {
    if (inDoorZone(this.playerX, this.playerY, this.currentLevel)) {
      // levelVisited comes from resetGame, the save, or checkMapTriggers after a level 3-5 dialog.
      // currentLevel < 7 keeps the last level from exiting forward.
      if (!this.startOnLeft && (this.currentLevel < 7 && this.levelVisited[this.currentLevel])) {
        this.currentLevel++;
        animFrame = this.triggerLevels[this.currentLevel];
        this.firstLoad = true;
        this.state= 0;
        if (this.soundEnabled) {
          stopMusic();
        }
        System.gc();
        this.screenState = 7;
      }
    } else {
      // Leaving the forward zone arms it; startLevel disarms it when the hero arrives standing
      // inside.
      this.startOnLeft = false;
    }
    if (isInZone(this.playerX, this.playerY, this.currentLevel)) {
      if (!this.endOnRight && this.currentLevel > 0) {
        this.currentLevel--;
        animFrame = this.checkLevels[this.currentLevel];
        this.firstLoad = false;
        this.state = 0;
        System.gc();
        this.screenState = 7;
      }
    } else {
      // Leaving the back zone arms it; startLevel disarms it on forward arrival at that zone.
      this.endOnRight = false;
    }
  }
  /**
   * True when the map's flag table marks tile as 2 (drawn over sprites); tiles past the table are
   * not front tiles.
   */
  public boolean isFrontTile(int map, int tile) {
    int terrain = terrainType[map];
    if (terrain == 0) {
      if (tile < this.terrainFlagsA.length && this.terrainFlagsA[tile] == 2) {
        return true;
      }
    } else if (terrain == 1) {
      if (tile < this.terrainFlagsB.length && this.terrainFlagsB[tile] == 2) {
        return true;
      }
    } else if (terrain == 2 && (tile < this.terrainFlagsC.length && this.terrainFlagsC[tile] == 2)) {
      return true;
    }
    return false;
  }
  /**
   * Acts only after typing finishes. When every chunk of the current line has shown, it moves to
   * the next line, or ends the dialog and returns to play after the last line. Otherwise it
   * prepares the next chunk of the same line.
   */
  private void advanceDialog() {
    if (!this.textPending) {
      if (this.lineCharIndex == this.pageCount) {
        this.lineIndex++;
        if (this.lineIndex == this.dialogLines.length) {
          this.inGame = true;
          this.textPending = false;
          this.textDone = true;
          this.dialogLines= null;
          this.fullText= null;
          this.lineIndex= 0;
          this.lineCharIndex= 0;
          this.textLength= 0;
          this.rectX = 0;
          freeMapImages();
          return;
        }
        this.lineCharIndex= 0;
        this.rectX= 0;
        setupLine();
        prepareDialogLine();
        this.textPending= true;
        this.needRedraw= true;
      } else {
        prepareDialogLine();
        this.textPending= true;
        this.needRedraw= true;
      }
    }
  }
  /**
   * Maps a key code to a keyState bit. Unlisted codes are ignored, and the bit stays set until a
   * handler or keyReleased clears it.
   */
  public void keyPressed(int keyCode) {
    switch (keyCode) {
      case -7:
        keyState |= 2048;
        break;
      case -6:
        keyState |= 1024;
        break;
      case -5:
        keyState |= 65536;
        break;
      case -4:
        keyState |= 16384;
        break;
      case -3:
        keyState |= 4096;
        break;
      case -2:
        keyState |= 32768;
        break;
      case -1:
        keyState |= 8192;
        break;
      // Digit key n sets bit 1 << n, from 1 for key 0 to 512 for key 9.
      case 48://0
        keyState |= 1;
        break;
      case 49://1
        keyState |= 2;
        break;
      case 50://2
        keyState |= 4;
        break;
      case 51://3
        keyState |= 8;
        break;
      case 52://4
        keyState |= 16;
        break;
      case 53://5
        keyState |= 32;
        break;
      case 54://6
        keyState |= 64;
        break;
      case 55://7
        keyState |= 128;
        break;
      case 56://8
        keyState |= 256;
        break;
      case 57://9
        keyState |= 512;
        break;
    }
  }
  /**
   * Per-frame input of the current screen; run calls it before update.
   */
  public void handleState() {
    switch (this.screenState) {
      case 10:
        if ((keyState & 2048) != 0) {
          freeImagesForScreen(46);
          this.scrollIndex= 0;
          this.screenState= 56;
          keyState &= ~2048;
        }
        break;
      case 34:
        if (this.inGame) {
          // 1024 frees the play images and opens the in-game menu through loading screen 57; 2048
          // pauses.
          if ((keyState & 1024) != 0) {
            freeImagesForScreen(34);
            this.screenState= 57;
            keyState &= ~1024;
            if (this.soundEnabled) {
              stopMusic();
            }
          } else if ((keyState & 2048) != 0) {
            this.screenState= 55;
            keyState &= ~2048;
            if (this.soundEnabled) {
              stopMusic();
            }
          } else if (this.state == 0) {
            handlePlayInput();
          } else {
            updateStateAction(this.state);
          }
        } else {
          processTextInput();
        }
        break;
	case 46:
        updateMainMenu();
        break;
      case 47:
        updateInGameMenu();
        break;
      case 48:
        updateInfoMenu();
        break;
      case 49:
      case 50:
      case 51:
      case 52:
        scrollInfoPage();
        break;

      case 53:
        updateSoundMenu();
        break;
      case 54:
        scrollMenu();
        break;

      case 55:
        if ((keyState & 2048) != 0) {
          this.screenState= 34;
          keyState &= ~2048;
          if (this.soundEnabled) {
            playMidi("/images/run.mid", true);
          }
        }
        break;

      // The back key during the intro pan skips it by loading the level directly and starting
      // play.
      case 58:
        if ((keyState & 2048) != 0) {
          startLevel(this.currentLevel);
          this.screenState= 34;
          stopMusic();
          playMidi("/images/run.mid", true);
          this.timer= 0;
          animFrame= 7;
          keyState= 0;
        }
    }
  }
  /**
   * Any key release clears every key bit, except on the main menu (46).
   */
  public void keyReleased(int keyCode) {
    if (this.screenState != 46) {
      keyState = 0;
    }
  }
  /**
   * The name is relative to /images/ with .png appended. If loading fails, the image passed in is
   * returned unchanged, so a caller's fallback survives.
   */
  private Image loadNamedImage(Image image, String name) {
    try {
      image = Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
    } catch (Exception ex) {
      System.err.println(new StringBuffer().append("load image error,image::").append(name).append(".png").toString());
      ex.printStackTrace();
    }
    return image;
  }
  private void loadResources(int screen) {
    try {
      switch (screen) {
        case 34:
          loadRunImages();
          break;
        case 46:
          loadMenuImages();
          break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * skill.bin starts with a one-byte image count and a 4-byte size per image, followed by the
   * images back to back. offsets[i] is where image i ends, so offsets[i] - sizes[i] is where it
   * starts; with sizes 100, 200, 300, image 2 starts at 300. Groups 1 and 2 both read image 2 as
   * bodySheetImage.
   */
  public void loadSkillImages(int group) {
    try {
      InputStream stream = openResource("/images/skill.bin");
      int read = stream.read();
      int[] sizes = new int[read];
      int[] offsets = new int[read];
      int total = 0;
      for (int index = 0; index < sizes.length; index++) {
        sizes[index] = readInt(stream);
        total += sizes[index];
        offsets[index] = total;
      }
      switch (group) {
        case 0:
          smallSwordImage = readImage(stream, sizes[0]);
          break;
        case 1:
          skipBytes(stream, offsets[1] - sizes[1]);
          armImage = readImage(stream, sizes[1]);
          bodySheetImage = readImage(stream, sizes[2]);
          break;
        case 2:
          skipBytes(stream, offsets[2] - sizes[2]);
          bodySheetImage = readImage(stream, sizes[2]);
          bigSwordImage = readImage(stream, sizes[3]);
          break;
        case 3:
          skipBytes(stream, offsets[4] - sizes[4]);
          burstImage = readImage(stream, sizes[4]);
          smallBodyImage = readImage(stream, sizes[5]);
          break;
        default:
          break;
      }
      stream.close();
      stream = null;
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Same layout as skill.bin. The selector sends groups 0-2 to tileset image 3, groups 3 and 5 to
   * image 4, and groups 4, 6 and 7 to image 5, which is 3 plus terrainType. Group 8 loads the
   * title, hudIcons and buttonIcons.
   */
  public void loadTileImages(int group) {
    try {
      InputStream stream = openResource("/images/tile.bin");
      int read = stream.read();
      int[] sizes = new int[read];
      int[] offsets = new int[read];
      int total = 0;
      for (int index = 0; index < sizes.length; index++) {
        sizes[index] = readInt(stream);
        total += sizes[index];
        offsets[index] = total;
      }
      switch ((new int[]{1, 1, 1, 2, 3, 2, 3, 3, 0})[group]) {
        case 0:
          titleBackground = readImage(stream, sizes[0]);
          // The named cp image replaces the packed title when it loads; otherwise the packed one
          // stays.
          titleBackground = loadNamedImage(titleBackground, "cp");
          hudIcons = readImage(stream, sizes[1]);
          buttonIcons = readImage(stream, sizes[2]);
          break;
        case 1:
          skipBytes(stream, offsets[3] - sizes[3]);
          tileSet = readImage(stream, sizes[3]);
          break;
        case 2:
          skipBytes(stream, offsets[4] - sizes[4]);
          tileSet = readImage(stream, sizes[4]);
          break;
        case 3:
          skipBytes(stream, offsets[5] - sizes[5]);
          tileSet = readImage(stream, sizes[5]);
        default:
      }
      stream.close();
      stream = null;
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Each of levels 3, 4 and 5 runs its dialog once when the player reaches that level's door zone.
   * The story flag prevents a repeat, and the visited flag unlocks the forward door.
   */
  public void checkMapTriggers(int level) {
    if (level == 3) {
      if (!this.storyFlags[3][2] && inDoorZone(this.playerX, this.playerY, 3)) {
        this.storyFlags[3][2] = true;
        this.bossStage = 10;
        this.inGame = false;
        this.levelVisited[3] = true;
      }
    } else if (level == 4) {
      if (!this.storyFlags[4][2] && inDoorZone(this.playerX, this.playerY, 4)) {
        this.storyFlags[4][2] = true;
        this.bossStage = 13;
        this.inGame = false;
        this.levelVisited[4] = true;
      }
    } else if (level == 5 && (!this.storyFlags[5][3] && inDoorZone(this.playerX, this.playerY, 5))) {
      this.storyFlags[5][3] = true;
      this.bossStage = 17;
      this.inGame = false;
      this.levelVisited[5] = true;
    }
  }
  /**
   * Index of name in speakerNames, with anything above 2, including an unmatched name, reported as
   * 2.
   */
  private int speakerIndex(String name) {
    int index = 0;
    while (index < this.speakerNames.length && !name.equals(this.speakerNames[index])) {
      index++;
    }
    if (index > 2) {
      index = 2;
    }
    return index;
  }
  /**
   * Same six entries as updateInGameMenu, but left and right move through them. Option 0 shows
   * the story crawl (screen 10) before a new game.
   */
  private void updateMainMenu() {
    if ((keyState & 4096) != 0) {
      this.menuSelection = this.menuSelection == 0 ? 5 : this.menuSelection - 1;
      keyState &= ~4096;
    } else if ((keyState & 16384) != 0) {
      this.menuSelection = this.menuSelection == 5 ? 0 : this.menuSelection + 1;
      keyState &= ~16384;
    } else if ((keyState & 65536) != 0 || (keyState & 32) != 0) {
      switch (this.menuSelection) {
        case 0:
          this.screenState = 10;
          checkCheatCodes();
          this.wrappedLineCount = wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before…", 108);
          this.menuChoice = 0;
          break;
        case 1:
          if (loadSaveData()) {
            checkCheatCodes();
            this.screenState = 56;
            this.menuSelection = 0;
            this.menuChoice = 1;
          }
          break;
        case 2:
          this.nextMenu = 46;
          this.screenState = 53;
          break;
        case 3:
          this.nextMenu = 46;
          this.menuSelection = 0;
          this.screenState = 48;
          break;
        case 4:
          this.menuSelection = 0;
          this.scrollOffset = 0;
          this.lineCount = characterNames.length;
          this.screenState = 54;
          break;
        case 5:
          this.exitRequested = true;
          break;
      }
      keyState &= ~65536;
      keyState &= ~32;
    }
  }
  /**
   * Called after the camera enters a lower tile row. Buffer row mapTileY, which held the old top
   * row, is refilled with map row baseRow + 10, the new bottom row. It is drawn in two parts so
   * that buffer column mapTileX still gets the camera's left column. The origin then moves down
   * one row.
   */
  public void scrollTilesDown() {
    int baseCol = cameraX / 16;
    int baseRow = cameraY / 16;
    for (int col = 0; col < 9 - this.mapTileX; col++) {
      int index = baseCol + col + (baseRow + 11 - 1) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, (this.mapTileX + col) * 16, this.mapTileY * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, (this.mapTileX + col) * 16, this.mapTileY * 16, overlay, 16, 16);
      }
    }
    for (int col = 9 - this.mapTileX; col < 9; col++) {
      int index = baseCol + col + (baseRow + 11 - 1) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, (col - (9 - this.mapTileX)) * 16, this.mapTileY * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, (col - (9 - this.mapTileX)) * 16, this.mapTileY * 16, overlay, 16, 16);
      }
    }
    this.mapTileY = (this.mapTileY + 1) % 11;
  }
  /**
   * Moves the origin left one column first, then fills that buffer column with map column baseCol,
   * the new left edge, splitting the 11 rows where the row index wraps.
   */
  public void scrollTilesLeft() {
    this.mapTileX = (this.mapTileX + 9 - 1) % 9;
    int baseCol = cameraX / 16;
    int baseRow = cameraY / 16;
    for (int row = 0; row < 11 - this.mapTileY; row++) {
      int index = baseCol + (baseRow + row) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row + this.mapTileY) * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row + this.mapTileY) * 16, overlay, 16, 16);
      }
    }
    for (int row = 11 - this.mapTileY; row < 11; row++) {
      int index = baseCol + (baseRow + row) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row - (11 - this.mapTileY)) * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row - (11 - this.mapTileY)) * 16, overlay, 16, 16);
      }
    }
  }
  /**
   * Fills buffer column mapTileX, the old left edge, with map column baseCol + 8, the new right
   * edge, then advances the origin. From mapTileX 0, column 0 takes the new tiles and
   * drawBackground then shows buffer columns 1-8 followed by 0.
   */
  public void scrollTilesRight() {
    int baseCol = cameraX / 16;
    int baseRow = cameraY / 16;
    for (int row = 0; row < 11 - this.mapTileY; row++) {
      int index = baseCol + 9 - 1 + (baseRow + row) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row + this.mapTileY) * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row + this.mapTileY) * 16, overlay, 16, 16);
      }
    }
    for (int row = 11 - this.mapTileY; row < 11; row++) {
      int index = baseCol + 9 - 1 + (baseRow + row) * mapWidth;
      drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row - (11 - this.mapTileY)) * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, this.mapTileX * 16, (row - (11 - this.mapTileY)) * 16, overlay, 16, 16);
      }
    }
    this.mapTileX = (this.mapTileX + 1) % 9;
  }
  /**
   * Up, down, left and right come from the arrow bits or keys 2, 8, 4 and 6. Only one direction is
   * handled per frame, and each step advances that direction's four-step walk cycle.
   */
  private void handlePlayInput() {
    if ((keyState & 8192) != 0 || (keyState & 4) != 0) {
      if (canMoveUp && state == 0) {
        movePlayer(3);
      }
      if (state == 0) {
        this.walkFrameIndex = (this.walkFrameIndex + 1) % 4;
        animFrame = this.walkFramesUp[this.walkFrameIndex];
      }
    } else if ((keyState & 32768) != 0 || (keyState & 256) != 0) {
      if (canMoveDown && state == 0) {
        movePlayer(0);
      }
      if (state == 0) {
        this.walkFrameIndex = (this.walkFrameIndex + 1) % 4;
        animFrame = this.walkFramesDown[this.walkFrameIndex];
      }
    } else if ((keyState & 4096) != 0 || (keyState & 16) != 0) {
      if (canMoveLeft && this.state == 0) {
        movePlayer(1);
      }
      if (this.state == 0) {
        this.walkFrameIndex = (this.walkFrameIndex + 1) % 4;
        animFrame = this.walkFramesLeft[this.walkFrameIndex];
      }
    } else if ((keyState & 16384) != 0 || (keyState & 64) != 0) {
      if (canMoveRight && state== 0) {
        movePlayer(2);
      }
      if (state== 0) {
        this.walkFrameIndex= (this.walkFrameIndex + 1) % 4;
        animFrame = this.walkFramesRight[this.walkFrameIndex];
      }
    } else {
      // With no direction held, the frame snaps to the first frame of its direction group; for
      // example, 8 becomes 7.
      animFrame -= (animFrame - 1) % 3;
    }
    // Skill keys 1, 3, 7 and 9 check slots 0, 1, 2 and 3. Keys 7 and 9 start skills 3 and 2, whose
    // animations finish as phases 2 and 3, so each key spends the slot it checked. skillCheat
    // skips the ready check.
    if ((keyState & 65536) == 0 && (keyState & 32) == 0) {
      if ((keyState & 2) != 0) {
        if (this.skillReady[0] || this.skillCheat) {
          startSkill(0);
        }
        keyState &= ~2;
      } else if ((keyState & 8) != 0) {//3
        if (this.skillReady[1] || this.skillCheat) {
          startSkill(1);
        }
        keyState &= ~8;
      } else if ((keyState & 128) != 0) {//7
        if (this.skillReady[2] || this.skillCheat) {
          startSkill(3);
        }
        keyState &= ~128;
      } else if ((keyState & 512) != 0) {//9
        if (this.skillReady[3] || this.skillCheat) {
          startSkill(2);
        }
        keyState &= ~512;
      }
    } else if (state == 0) {
      this.state= 5;
      keyState &= ~65536;
      keyState &= ~32;
    }
  }
  public void movePlayer(int dir) {
    int[] result = resolveMove(this.playerX, this.playerY, dir, this.moveSpeed);
    this.playerX= result[0];
    this.playerY= result[1];
    updateCamera();
    this.screenX = this.playerX - cameraX;
	this.screenY = this.playerY - cameraY;
    
  }
  /**
   * Moves by spd, clamps the 16x32 hero inside the map, then tests the feet box and on a hit snaps
   * back to the tile edge. Moving right from x 30 at spd 4 gives 34, which is column 2, and a
   * blocked move lands at 32. result[2] is 1 after a clamp or a snap.
   */
  public int[] resolveMove(int x, int y, int dir, int spd) {
    int hit = 0;
    switch (dir) {
      case 0:
        y += spd;
        break;
      case 1:
        x -= spd;
        break;
      case 2:
        x += spd;
        break;
      case 3:
        y -= spd;
    }
    if (y < 0) {
      y = 0;
      hit = 1;
    } else if (y > mapHeight * 16 - 32) {
      y = mapHeight * 16 - 32;
      hit = 1;
    }
    if (x < 0) {
      x = 0;
      hit = 1;
    } else if (x > mapWidth * 16 - 16) {
      x = mapWidth * 16 - 16;
      hit = 1;
    }
    int col = x / 16;
    int row = y / 16;
    if (collidesTile(x + 1, y + 16 + 1, 14, 14, this.terrainType[currentMap])) {
      switch (dir) {
        case 0:
          y = row * 16;
          break;
        case 1:
          x = (col + 1) * 16;
          break;
        case 2:
          x = col * 16;
          break;
        case 3:
          y = (row + 1) * 16;
      }
      hit = 1;
    }
    int[] result = new int[3];
    result[0] = x;
    result[1] = y;
    result[2] = hit;
    return result;
  }
  /**
   * Moves the origin up one row first, then fills that buffer row with map row baseRow, the new
   * top row, splitting the 9 columns where the column index wraps.
   */
  public void scrollTilesUp() {
    this.mapTileY = (this.mapTileY + 11 - 1) % 11;
    int baseCol = cameraX / 16;
    int baseRow = cameraY / 16;
    for (int col = 0; col < 9 - this.mapTileX; col++) {
      int index = baseCol + col + baseRow * mapWidth;
      drawImageFrame(mapGraphics, tileSet, (this.mapTileX + col) * 16, this.mapTileY * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, (this.mapTileX + col) * 16, this.mapTileY * 16, overlay, 16, 16);
      }
    }
    for (int col = 9 - this.mapTileX; col < 9; col++) {
      int index = baseCol + col + baseRow * mapWidth;
      drawImageFrame(mapGraphics, tileSet, (col - (9 - this.mapTileX)) * 16, this.mapTileY * 16, mapData[index] % 100, 16, 16);
      int overlay = mapData[index] / 100 % 100;
      if (overlay != 0) {
        drawImageFrame(mapGraphics, tileSet, (col - (9 - this.mapTileX)) * 16, this.mapTileY * 16, overlay, 16, 16);
      }
    }
  }
  public static void log(String message) {
    System.out.println(message);
  }

  /**
   * Cheat detection reads the keys held while the start option is chosen. 2,4,6,8 without 1,3,7,9
   * sets skillCheat, and the reverse set sets healthCheat. keyState is then cleared in every
   * case.
   */
  private void checkCheatCodes() {
    if ((keyState & 4) != 0 && (keyState & 16) != 0 && (keyState & 64) != 0 && (keyState & 256) != 0 && (keyState & 2) == 0 && (keyState & 8) == 0 && (keyState & 128) == 0 && (keyState & 512) == 0) {
      this.skillCheat = true;
    }
    if ((keyState & 2) != 0 && (keyState & 8) != 0 && (keyState & 128) != 0 && (keyState & 512) != 0 && (keyState & 4) == 0 && (keyState & 16) == 0 && (keyState & 64) == 0 && (keyState & 256) == 0) {
      this.healthCheat = true;
    }
    keyState = 0;
  }
  /**
   * Two entries: entry 0 turns sound on and entry 1 turns it off, then the menu returns to
   * nextMenu.
   */
  private void updateSoundMenu() {
    if ((keyState & 8192) != 0) {
      this.menuIndex = this.menuIndex == 0 ? 1 : this.menuIndex - 1;
      keyState &= ~8192;
    } else if ((keyState & 32768) != 0) {
      this.menuIndex = this.menuIndex == 1 ? 0 : this.menuIndex + 1;
      keyState &= ~32768;
    } else if ((keyState & 65536) != 0 || (keyState & 1024) != 0) {
      this.soundEnabled = this.menuIndex == 0;
      if (this.nextMenu == 46) {
        this.menuSelection= 0;
        this.screenState= 46;
      } else {
        this.menuSelection= 0;
        this.screenState= 47;
      }
      keyState &= ~65536;
      keyState &= ~1024;
    }
  }
  /**
   * Draws the current screen. Only the dialog paths change text counters, and screen 39 sets
   * exitRequested.
   */
  public void paint(Graphics gra) {
    switch (this.screenState) {
      case 1:
        drawTitle(gra);
        break;

      case 7:
        if (this.fadeTimer < 17) {
          drawWipeIn(gra, this.fadeTimer);
        }
        break;
      case 8:
        // fadeTimer 16-20 shows the centred level title on black; lower values open the wipe.
        if (this.fadeTimer >= 16) {
          gra.setColor(0);
          gra.fillRect(0, 0, 176, 208);
          gra.setFont(this.font);
          gra.setColor(65280);
          int charsWidth = this.font.charsWidth(levelTitles[this.currentLevel].toCharArray(), 0, levelTitles[this.currentLevel].length());
          gra.drawString(levelTitles[this.currentLevel], 64 - charsWidth / 2, 100, 20);
        }
        if (this.fadeTimer < 16 && this.fadeTimer >= 0) {
          drawWipe(gra, this.fadeTimer);
        }
        break;
      case 10:
        drawCredits(gra);
        break;

      case 11:
        gra.setColor(16777215);
        gra.fillRect(0, 0, 128, 160);
        // Shift binds more loosely than minus, so this is (128 - width) >> 1, which centres the
        // image.
        gra.drawImage(pauseBackground, 128 - pauseBackground.getWidth() >> 1, 160 - pauseBackground.getHeight() >> 1, 20);
        break;
      case 34:
        if (this.inGame) {
          drawBackground(gra);
          drawPlayer(gra);
          drawSprites(gra);
          drawMap(gra);
          drawOverlays(gra);
          drawButtonIcons(gra, 2);
        } else if (this.needRedraw) {
          drawBackground(gra);
          drawPlayer(gra);
          drawSprites(gra);
          drawMap(gra);
          drawOverlays(gra);
          drawDialogText(gra);
        } else {
          drawCoin(gra);
          drawTypewriterText(gra);
        }
        break;
      case 35:
        // Bars close from the top and bottom at 4 px a frame for 30 frames (120 px each) before
        // the message.
        if (this.timer < 30) {
          gra.setColor(0);
          gra.fillRect(0, 0, 176, this.timer * 4);
          gra.fillRect(0, 208 - this.timer * 4, 176, this.timer * 4);
        } else {
          gra.setFont(this.font);
          gra.setColor(65280);
          gra.drawString("Game Win！", 34, 70, 20);
        }
        break;
      case 36:
        if (this.timer < 30) {
          gra.setColor(0);
          gra.fillRect(0, 0, 176, this.timer * 4);
          gra.fillRect(0, 208 - this.timer * 4, 176, this.timer * 4);
        } else {
          gra.setFont(this.font);
          gra.setColor(65280);
          gra.drawString("Game Over！", 34, 70, 20);
        }
        break;
      case 39:
        this.exitRequested = true;
        break;
      case 46:
        drawMainMenu(gra);
        break;
      case 47:
        drawInGameMenu(gra);
        break;
      case 48:
        drawInfoMenu(gra);
        break;
      case 49:
        drawStoryPage(gra);
        break;
      case 50:
        drawHelpPage(gra);
        break;
      case 51:
        drawKeyList(gra);
        break;
      case 52:
        drawSkillPage(gra);
        break;
      case 53:
        drawSoundMenu(gra);
        break;
      case 54:
        drawCharacterList(gra);
        break;
      case 55:
        drawBackground(gra);
        drawPlayer(gra);
        drawSprites(gra);
        drawMap(gra);
        drawOverlays(gra);
        drawButtonIcons(gra, 2);
        gra.setFont(this.font);
        gra.setColor(65280);
        gra.drawString("Pause", 54, 70, 20);
        break;
      case 56:
        if (this.loadStep < 2) {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 160);
        }
        // Loading bar: '>>>>' moves 4 px per step for the first 15 steps; after that, a new game
        // shows the level title.
        if (this.loadStep < 15) {
          gra.setColor(255);
          gra.drawString(">>>>", 4 + this.loadStep * 4, 132, 20);
          return;
        }
        if (this.menuChoice== 0) {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 160);
          gra.setColor(65280);
          gra.setFont(this.font);
          int charsWidth = this.font.charsWidth(levelTitles[this.currentLevel].toCharArray(), 0, levelTitles[this.currentLevel].length());
          gra.drawString(levelTitles[this.currentLevel], 64 - charsWidth / 2, 70, 20);
          break;
        }
        break;

      case 57:
        if (this.loadStep < 2) {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 160);
        }
        gra.setColor(255);
        gra.drawString("<<<<<", 140 - this.loadStep * 5, 132, 20);
        break;

      case 58:
        drawBackground(gra);
        drawSprites(gra);
        drawMap(gra);
        // Letterbox: the bars open over the first 17 frames, hold 30 px high, then shrink after
        // frame 180.
        if (this.timer < 17) {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 80 - this.timer * 2);
          gra.fillRect(0, 80 + this.timer * 2, 128, 80 - this.timer);
        } else if (this.timer < 180) {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 30);
          gra.fillRect(0, 130, 128, 30);
        } else {
          gra.setColor(0);
          gra.fillRect(0, 0, 128, 30 - (this.timer * 2 - 360));
          gra.fillRect(0, 130 + (this.timer * 2 - 360), 128, 30 - (this.timer * 2 - 360));
        }
        drawButtonIcons(gra, 5);

    }
  }
  /**
   * Replaces any tune already playing. repeat loops it forever (loop count -1), otherwise it plays
   * once. Any failure is swallowed and leaves the game silent.
   */
  public void playMidi(String resource, boolean repeat) {
    if (this.soundEnabled) {
      try {
        InputStream resourceAsStream = String.class.getResourceAsStream(resource);
        if (this.music != null) {
          stopMusic();
        }
        this.music = Manager.createPlayer(resourceAsStream, "audio/midi");
        if (repeat) {
          this.music.setLoopCount(-1);
        } else {
          this.music.setLoopCount(1);
        }
        this.music.realize();
        this.music.prefetch();
        this.music.start();
        resourceAsStream.close();
      } catch (Exception ex) {
      }
    }
  }
  /**
   * Splits the current script line into a label and typed chunks. With a 10-character label,
   * charsPerLine is 32 - 10 = 22, and a 60-character line gives pageCount (60 - 10 - 1) / 22 + 1 =
   * 3 chunks.
   */
  private void setupLine() {
    this.dialogCount++;
    this.fullText = this.dialogLines[this.lineIndex];
    this.labelLength = findColon(this.fullText) + 1;
    this.charsPerLine = this.linesPerPage * 2 - this.labelLength;
    this.pageCount = (this.fullText.length() - this.labelLength - 1) / this.charsPerLine + 1;
    this.textLength = this.labelLength;
    this.lineCharIndex = 0;
  }
  /**
   * Must read fields in exactly the order saveGame writes them. maxHealth and levelUpScore are
   * rebuilt by adding each level's bonus onto their level-1 values, with health capped at 999.
   * Returns false if the store or record is missing or a read fails.
   */
  public boolean loadSaveData() {
    boolean ok = true;
    RecordStore store;
    try {
      store = RecordStore.openRecordStore("dbname", false);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      for (int index = 0; index < 8; index++) {
        this.levelVisited[index] = input.readBoolean();
        this.bossPresent[index] = input.readBoolean();
        this.figurePresent[index] = input.readBoolean();
      }
      for (int index = 0; index < 8; index++) {
        for (int sub = 0; sub < this.storyFlags[index].length; sub++) {
          this.storyFlags[index][sub] = input.readBoolean();
        }
      }
      for (int index = 0; index < 4; index++) {
        this.skillCharging[index] = input.readBoolean();
      }
      this.playerLevel = input.readInt();
      this.playerHealth = input.readInt();
      this.playerScore = input.readInt();
      this.bossStage = input.readInt();
      this.currentLevel = input.readInt();
      this.skillPickups= input.readInt();
      this.hasCheckpoint = input.readBoolean();
      this.maxHealth = 500;
      this.levelUpScore = 1000;
      // For level 3, maxHealth becomes 500 + 25 + 25 = 550 and levelUpScore 1000 + 1100 + 1200 =
      // 3300.
      for (int index = 1; index < this.playerLevel; index++) {
        this.maxHealth += this.levelHealthBonus[index];
        if (this.maxHealth >= 1000) {
          this.maxHealth = 999;
        }
        this.levelUpScore += 1000 + 100 * index;
      }
      // Charge progress is not stored, so a charging skill restarts from 0 after loading.
      for (int index = 0; index < 4; index++) {
        this.chargeTimer[index] = 0L;
        this.skillReady[index] = false;
      }
      this.attackDamage = this.levelDamage[this.playerLevel - 1];
      this.firstLoad = true;
      this.menuState = 0;
      this.hitFlashCount = 0;
      this.struckMonster = -1;
    } catch (Exception ex) {
      ok = false;
      store = null;
    }
    if (store == null) {
      ok = false;
    }
    return ok;
  }

  /**
   * Big-endian 4-byte int; bytes 0, 0, 1, 2 give 258.
   */
  public int readInt(InputStream stream) throws IOException {
    return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
  }
  /**
   * map.bin starts with eight 4-byte sizes, then each map's cells. The sizes of earlier maps are
   * summed and skipped, and this map's cells fill mapData row by row, three bytes per cell.
   */
  public void loadMap(int map) {
    int offset = 0;
    currentMap = map;
    mapWidth = mapWidths[map];
    mapHeight = mapHeights[map];
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream("/images/map.bin");
      int[] sizes = new int[8];
      for (int i = 0; i < 8; i++) {
        sizes[i] = readInt(resourceAsStream);
        if (i < map) {
          offset += sizes[i];
        }
      }
      skipBytes(resourceAsStream, offset);
      int col = 0;
      int row = 0;
      // One extra row and column of slack beyond the map's cells.
      mapData = new int[(mapWidth + 1) * (mapHeight + 1)];
      int consumed = 0;
      // each cell: ground tile (% 100), overlay tile (/ 100 % 100), spawn kind (/ 10000)
      while (consumed <= sizes[map]) {
        consumed += 3;
        int cell = resourceAsStream.read() + resourceAsStream.read() * 100;
        int read;
        if ((read = resourceAsStream.read()) != 0) {
          // enemyTotal counts cells that carry a spawn kind and is not reset here.
          this.enemyTotal++;
        }
        mapData[row * mapWidth + col++] = cell + read * 10000;
        if (col == mapWidth) {
        	col = 0;
        	row++;
        }
      }
      resourceAsStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  private void unusedEmpty() {
  }
  public void drawEmptyScene(Graphics graphics) {
  }
  
  /**
   * Frame loop at about 50 ms, or 20 fps: input and logic while visible, then a synchronous
   * repaint, then a sleep for what remains of the 50 ms. Leaving the loop hands control to the
   * midlet's exitGame.
   */
  public void run() {
    pauseBackground = loadNamedImage(pauseBackground, "cp");
    while (!this.exitRequested) {
      this.frameStart = System.currentTimeMillis();
      if (this.visible) {
        handleState();
        update();
      }
      repaint();
      serviceRepaints();
      this.frameEnd = System.currentTimeMillis();
      if (this.frameEnd - this.frameStart < 50L) {
        try {
          Thread.sleep(50L - (this.frameEnd - this.frameStart));
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
    this.midlet.exitGame();
  }
  /**
   * Writes a single record with id 1. The layout is 3 flags per level, the story flags, 4
   * charging flags, 6 ints and the checkpoint flag. Failures are silently ignored.
   */
  public void saveGame() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    try {
      for (int index = 0; index < 8; index++) {
        dos.writeBoolean(this.levelVisited[index]);
        dos.writeBoolean(this.bossPresent[index]);
        dos.writeBoolean(this.figurePresent[index]);
      }
      for (int index = 0; index < 8; index++) {
        for (int sub = 0; sub < this.storyFlags[index].length; sub++) {
          dos.writeBoolean(this.storyFlags[index][sub]);
        }
      }
      for (int index = 0; index < 4; index++) {
        dos.writeBoolean(this.skillCharging[index]);
      }
      dos.writeInt(this.playerLevel);
      dos.writeInt(this.playerHealth);
      dos.writeInt(this.playerScore);
      dos.writeInt(this.bossStage);
      dos.writeInt(this.currentLevel);
      dos.writeInt(this.skillPickups);
      dos.writeBoolean(this.hasCheckpoint);
      byte[] data = out.toByteArray();
      RecordStore store = RecordStore.openRecordStore("dbname", true);
      // The first save adds the record, which gets id 1 in a new store, and later saves overwrite
      // record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }
  /**
   * Keeps the hero's centre at (64, 80) in the 128x160 view until a map edge, where the camera
   * clamps. When the camera's tile changes away from the edges, one buffer row or column is
   * redrawn in the direction of travel.
   */
  private void updateCamera() {
    if (this.playerX + 8 < 64) {
      cameraX = 0;
    } else if (mapWidth * 16 - (this.playerX + 8) < 64) {
      cameraX = mapWidth * 16 - 128;
      if (this.lastCameraX / 16 != cameraX / 16) {
        this.mapTileX = (this.mapTileX + 1) % 9;
      }
      this.lastCameraX = cameraX;
    } else {
      cameraX = this.playerX + 8 - 64;
      if (this.lastCameraX / 16 != cameraX / 16) {
        if (this.lastCameraX / 16 > cameraX / 16) {
          scrollTilesLeft();
        } else {
          scrollTilesRight();
        }
      }
      this.lastCameraX = cameraX;
    }
    if (this.playerY + 8 < 80) {
      cameraY = 0;
    } else if (mapHeight * 16 - (this.playerY + 8) < 80) {
      cameraY = mapHeight * 16 - 160;
      if (this.lastCameraY / 16 != cameraY / 16) {
        this.mapTileY = (this.mapTileY + 1) % 11;
      }
      this.lastCameraY = cameraY;
    } else {
      cameraY = this.playerY + 8 - 80;
      if (this.lastCameraY / 16 != cameraY / 16) {
        if (this.lastCameraY / 16 > cameraY / 16) {
          scrollTilesUp();
        } else {
          scrollTilesDown();
        }
      }
      this.lastCameraY = cameraY;
    }
  }
  /**
   * Same camera clamp as updateCamera without incremental redraws. The origin resets to 0 because
   * startGame and startLevel redraw the whole buffer with drawMapTiles right after.
   */
  private void setPlayerPosition(int x, int y) {
    this.mapTileX = 0;
    this.mapTileY = 0;
    this.playerX= x;
    this.playerY= y;
    if (this.playerX + 8 < 64) {
      cameraX= 0;
    } else if (mapWidth * 16 - (this.playerX + 8) < 64) {
      cameraX= mapWidth * 16 - 128;
    } else {
      cameraX= this.playerX + 8 - 64;
    }
    if (this.playerY + 8 < 80) {
      cameraY= 0;
    } else if (mapHeight * 16 - (this.playerY + 8) < 80) {
      cameraY= mapHeight * 16 - 160;
    } else {
      cameraY= this.playerY + 8 - 80;
    }
    this.screenX = this.playerX - cameraX;
    this.screenY = this.playerY - cameraY;
    this.lastCameraX = cameraX;
    this.lastCameraY = cameraY;
  }
  /**
   * New game on map 0, with the hero at x = 25 * 16 - 64 + 61 = 397, y = 20, from where the intro
   * pan moves down and left. Map, tileset, position and spawns must come before drawMapTiles,
   * which reads all of them.
   */
  private void startGame() {
    loadMap(0);
    loadTileImages(currentMap);
    setPlayerPosition(mapWidth * 16 - 64 + 61,  20);
    spawnSprites();
    drawMapTiles(mapGraphics);
  }
  /**
   * Forward arrival (firstLoad) puts the hero 16 px above the level's start zone and disarms that
   * zone; backward arrival uses the door zone and disarms it instead.
   */
  private void startLevel(int level) {
    loadMap(level);
    loadTileImages(currentMap);
    if (this.firstLoad) {
      setPlayerPosition(this.startPositions[level][0], this.startPositions[level][1] - 16);
      this.endOnRight= true;
    } else {
      setPlayerPosition(this.doorRects[level][0], this.doorRects[level][1] - 16);
      this.startOnLeft= true;
    }
    spawnSprites();
    drawMapTiles(mapGraphics);
  }
  public void showNotify() {
    this.visible= true;
  }
  /**
   * skip may skip fewer bytes than asked, so it repeats until count reaches 0.
   */
  public void skipBytes(InputStream stream, int count) throws IOException {
    while (count != 0) {
      count -= (int)stream.skip(count);
    }
  }
  public void stopMusic() {
    if (this.music != null) {
      try {
        this.music.stop();
        this.music.close();
        this.music = null;
      } catch (Exception ex) {
        // A tune played once may have closed its player at its end: stop() then throws
        // IllegalStateException, which must not end the loop.
      }
    }
  }
  /**
   * Keeps asking for the resource until a stream comes back, so callers get a non-null stream.
   */
  public InputStream openResource(String path) {
    InputStream resourceAsStream = getClass().getResourceAsStream(path);
    while (resourceAsStream == null) {
      resourceAsStream = getClass().getResourceAsStream(path);
    }
    return resourceAsStream;
  }
  /**
   * Back returns to the info menu. Up and down scroll one line within 0..lineCount - 4, and any
   * scroll clears all keys so one press scrolls one line.
   */
  public void scrollInfoPage() {
    if ((keyState & 2048) != 0) {
      this.lineCount= 0;
      this.scrollOffset= 0;
      this.screenState= 48;
      keyState &= ~2048;
    }
    if ((keyState & 8192) != 0 || (keyState & 4) != 0) {
      if (this.scrollOffset > 0) {
        this.scrollOffset--;
      }
      keyState = 0;
    }
    if ((keyState & 32768) != 0 || (keyState & 256) != 0) {
      if (this.scrollOffset < this.lineCount - 4) {
        this.scrollOffset++;
      }
      keyState = 0;
    }
  }
  /**
   * Level-up costs 1000 + 100*level more score. For example, level 1 at 1000 moves to 2100. Only
   * one level is gained per frame, up to the tables' last level, 30.
   */
  private void updateGameState() {
    if (this.playerScore > this.levelUpScore && this.playerLevel < this.levelDamage.length) {
      this.levelUpScore += 1000 + 100 * this.playerLevel;
      this.maxHealth += this.levelHealthBonus[this.playerLevel];
      this.playerLevel += 1;
      this.attackDamage = this.levelDamage[this.playerLevel - 1];
    }
    if (this.playerHealth < 0 && this.healthCheat) {
      this.playerHealth = 0;
    }
    for (int index = 0; index < 4; index++) {
      if (this.skillReady[index]) {
        // frameIndex advances once for each ready slot and wraps after 19; drawSkillIcons animates
        // ready icons from it.
        this.frameIndex = ((this.frameIndex > 18) ? 0 : (this.frameIndex + 1));
      } else if (this.skillCharging[index]) {
        this.chargeTimer[index] += 1L;
        // A charging skill becomes ready after 800 frames, since 800/50 = 16. At 20 fps that is
        // about 40 s. drawSkillIcons uses chargeTimer/50 as a 0..15 px progress bar.
        if (this.chargeTimer[index] / 50L == 16L) {
          this.chargeTimer[index] = 0L;
          this.skillReady[index] = true;
          this.skillCharging[index] = false;
        }
      }
    }
    // Timed pickups. Kind 1 is a speed boost and kind 2 raises attackDamage. Both are undone when
    // effectAge passes effectDuration, counted in frames.
    if (this.effectKind != 0) {
      this.effectAge += 1L;
      if (this.effectAge > this.effectDuration) {
        this.effectAge = 0L;
        this.effectDuration = 0;
        if (this.effectKind == 1) {
          this.moveSpeed = this.normalSpeed;
          this.effectKind = 0;
        } else if (this.effectKind == 2) {
          this.attackDamage -= this.damageBoost;
          this.effectKind = 0;
        }
      }
    }
  }
  /**
   * Cuts the next chunk from fullText at textLength. The last chunk takes the rest; the others
   * take charsPerLine + 1 characters and move textLength on by charsPerLine.
   */
  private void prepareDialogLine() {
    if (this.lineCharIndex == this.pageCount - 1) {
      this.currentLine = this.fullText.substring(this.textLength);
    } else {
      this.currentLine = this.fullText.substring(this.textLength, this.textLength + this.charsPerLine + 1);
      this.textLength += this.charsPerLine;
    }
    this.lineCharIndex++;
  }
  /**
   * Draws the box at y 115 and the speaker label at y 123. rectX and charPos end just past the
   * label, so typing continues on the same row.
   */
  public void drawDialogText(Graphics graphics) {
    graphics.drawImage(dialogBox, 0, 115, 20);
    graphics.setFont(this.font);
    this.rectX = 0;
    int charWidth = 0;
    for (int index = 0; index < this.labelLength; ++index) {
        charWidth = this.font.charWidth(this.speakerLabel.charAt(index));
        graphics.setColor(107, 23, 1);
        graphics.drawString(String.valueOf(this.speakerLabel.charAt(index)), this.textStartX + this.rectX, 123, 20);
        this.rectX += charWidth;
        ++this.charPos;
    }

    this.needRedraw= false;
  }
  /**
   * Redraws the whole 9x11 buffer from the camera's top-left tile, ground then any overlay. It
   * needs the ring origin at 0, as setPlayerPosition leaves it.
   */
  public void drawMapTiles(Graphics graphics) {
    for (int row = 0; row < 11; row++) {
      for (int col = 0; col < 9; col++) {
        int index = cameraX / 16 + col + (cameraY / 16 + row) * mapWidth;
        drawImageFrame(graphics, tileSet, col * 16, row * 16, mapData[index] % 100, 16, 16);
        int overlay = mapData[index] / 100 % 100;
        if (overlay != 0) {
          drawImageFrame(graphics, tileSet, col * 16, row * 16, overlay , 16, 16);
        }
      }
    }
  }
}
