/*
 * Runs the whole game on one 240x320 Canvas. The constructor starts a thread whose run loop calls
 * updateFrame, repaints, and sleeps out the rest of an 80 ms frame. keyPressed, updateFrame and
 * paint each dispatch first on screenState and, when that is 4, on sceneState. Each map stage has
 * script lines in scripts. runScript finds the first line whose condition part before '@' holds,
 * and executeCommand then plays its commands one per frame unless they are chained with '&'. Those
 * commands switch sceneState into dialog, reward, move, battle, wipe or stage-change states, which
 * all hand back to state 5 when done. Progress lives in flagBytes, itemCounts, party, heroes and
 * openedChestIds, which saveGame and loadGame copy to and from a record store in one fixed order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends Canvas implements Runnable {
   /**
    * Top-level mode used by keyPressed, paint and updateFrame. Values handled are 0 (splash and
    * lazy image loading), 1 (intro), 2 (main menu), 3 (loading animation while the Timer task
    * works), 4 (in-game scene chosen by sceneState), 6 (music prompt) and 20 (payment screens). A
    * value with no case simply draws black and ignores keys.
    */
   public byte screenState = 0;
   /**
    * Only read while screenState is 4. Each value picks one update/paint/key trio, for example 1
    * map walking, 5 running an event script, 6 battle, 7 dialog, 12 a one-frame stage load, 17/18
    * wipes. Script command 'E' can write any parsed byte here directly, so values must stay in
    * step with the switch statements.
    */
   public byte sceneState = 0;
   /**
    * Per-state frame counter that is reset on almost every state change. It has other jobs in some
    * states: during portrait dialog it is the index of the current speaker within words, and
    * during credits it is the pixel scroll offset.
    */
   private int sceneTimer = 0;
   /**
    * Current map index. It selects scripts, scriptBases, stageFlags, chapterLengths and the chest
    * slot range in stageStarts, and 'R' commands overwrite it before a stage change.
    */
   public int stage = 0;
   /**
    * Chooses the enemy id range for random encounters in updateMap (0, 1 or 2). Script command 'K'
    * sets it, and it is saved and loaded with the game.
    */
   public int difficulty = 0;
   public Hero hero;
   public Hero[] heroes;
   /**
    * Three slots, one per hero. Slot i holds i once hero i has joined and -1 otherwise; condition
    * 'H1' tests party[i] == i, and saveGame writes stats only for slots that are not -1.
    */
   public int[] party;
   /**
    * Filled just before startBattle, either randomly in updateMap or from enemyGroups by an 'S'
    * command.
    */
   public int[] enemyIds;
   public Actor targetActor;
   /**
    * Actors moved by the current block of 'M' commands. updateEvent ticks them each frame and
    * empties the vector once eventCount is back to 0.
    */
   public Vector movedActors = new Vector();
   public MidiPlayer audio = new MidiPlayer();
   public TileMap mapView;
   public GameMenu gameMenu;
   public BattleScene fightScene;
   /**
    * Set when the hero stands facing something he can use (a closed chest, or an actor matched by
    * 'U' or 'N'). It is cleared at the start of every map frame and after dialogs and menus.
    */
   public boolean collided;
   public Vector actors;
   public Vector quests;
   /**
    * Offset added to the id of every actor spawned by spawnItem. It is reset to 0 on each stage
    * change.
    */
   public int idBase = 0;
   /**
    * One entry per stage; true means updateMap may start random encounters on that stage once
    * encounterTimer reaches 50.
    */
   public boolean[] stageFlags = {false, false, false, false, true, true, false, true, true, false, false, false, false, false,
         false, false, true, true, false, true, true, false, false, false, false};
   /**
    * Encounter trigger counter. startBattle and startStageChange reset it to 0, and updateMap
    * starts a fight when it is at least 50 on a stage whose stageFlags entry is true.
    */
   public int encounterTimer = 0;
   public Random rng = new Random();
   public int money = 50;
   /**
    * Ids of chests already opened, grouped by stage. Stage s owns slots stageStarts[s-1] up to
    * stageStarts[s]-1, and -1 marks a free slot. The array is filled with -1 at new game and
    * restored from the save on continue.
    */
   public byte[] openedChestIds = new byte[35];
   /**
    * Cumulative chest slot boundaries per stage. Stage 13 owns stageStarts[13]-stageStarts[12] =
    * 14-12 = 2 slots (12 and 13). Stage 3 owns 2-2 = 0 slots, and updateMap skips chest opening
    * there. The last value, 35, equals the length of openedChestIds.
    */
   public byte[] stageStarts = {0, 2, 2, 2, 2, 4, 5, 9, 9, 9, 12, 12, 12, 14, 14, 15, 18, 21, 23, 23, 28, 32, 35, 35, 35};
   /**
    * Bit code of the most recent key from keyToMask. keyReleased clears it to 0, so it describes
    * at most one held key.
    */
   public int keyMask;
   public int shopState;
   private boolean running = true;
   /**
    * Blink counter advanced by paintSplash and paintMenu. It is masked to 23 bits so that it never
    * turns negative and the % tests stay valid.
    */
   public int animTick = 16;
   public Image menuArrow;
   private Image flameOn;
   private Image flameOff;
   public Image logoImage;
   public Image pressImage;
   public int introTimer = 0;
   private String[] helpText = {"\u6e38\u620f\u4ecb\u7ecd", "\u672c\u6e38\u620f\u662f\u4e00\u6b3e\u89d2",
         "\u8272\u626e\u6f14\u7c7b\u6e38\u620f\uff0c", "\u8457\u540d\u7684\u4e09\u56fd\u4eba\u7269",
         "\u5c06\u4f1a\u4ee5\u5168\u65b0\u7684\u673a", "\u7532\u5f62\u8c61\u51fa\u73b0\uff0c\u91cd",
         "\u65b0\u6f14\u7ece\u6843\u56ed\u7ed3\u4e49", "\u4e09\u82f1\u6218\u5415\u5e03\u7b49",
         "\u7ecf\u5178\u6545\u4e8b\uff0c\u5343\u53e4", "\u6d41\u4f20\u7684\u82f1\u96c4\u6545\u4e8b",
         "\u5168\u65b0\u7684\u4eba\u7269\u9020", "\u578b\uff0c\u5b9a\u4f1a\u4f7f\u73a9\u5bb6",
         "\u6709\u4e0d\u4e00\u6837\u7684\u611f\u53d7", "", "\u5728\u57ce\u5e02\u7684",
         "\u6742\u8d27\u5e97\u4e2d\uff0c\u73a9\u5bb6", "\u53ef\u4ee5\u4ece\u8001\u677f\u90a3\u91cc",
         "\u8d2d\u4e70\u836f\u54c1\uff0c\u5e2e\u52a9!", "\u56de\u590d\u751f\u547d\u503c\u548c\u6c14",
         "\u529b\u503c\uff0c\u5f53\u6c14\u529b\u503c", "\u4e3a0\u65f6\uff0c\u5219\u65e0\u6cd5",
         "\u4f7f\u7528\u6280\u80fd\u3002\u5f53\u73a9", "\u5bb6\u64cd\u63a7\u7684\u6240\u6709\u89d2",
         "\u8272\u751f\u547d\u503c\u4e3a0\u65f6", "\u5219\u6e38\u620f\u4ee5\u5931\u8d25", "\u7ed3\u675f\u3002", "",
         "\u6309\u952e\u8bf4\u660e\uff1a", "1.\u5728\u5730\u56fe\u753b\u9762\u4e2d:",
         "\u65b9\u5411\u952e\u548c\u6570\u5b57\u952e", "2\u3001\u6570\u5b57\u952e4\u3001\u6570",
         "\u5b57\u952e6\u3001\u6570\u5b57\u952e8", "\u63a7\u5236\u73a9\u5bb64\u4e2a\u65b9",
         "\u5411\u884c\u8d70\u3002", "", "\u6570\u5b57\u952e1\u3001\u6570\u5b57",
         "\u952e3\u3001\u6570\u5b57\u952e7\u3001", "\u6570\u5b57\u952e9\u63a7\u5236\u73a9",
         "\u5bb6\u659c\u54114\u4e2a\u65b9\u5411", "\u884c\u8d70\u3002", "",
         "\u786e\u5b9a\u952e\u3001\u5de6\u8f6f\u952e", "\u548c\u6570\u5b57\u952e5\u63a7\u5236",
         "\u73a9\u5bb6\u5bf9\u8bdd\uff0c\u5f00\u5b9d", "\u7bb1\u3002", "\u53f3\u8f6f\u952e\u5f39\u51fa\u83dc\u5355",
         "\u9009\u62e9\u7a97\u53e3\u3002", "", "2.\u5bf9\u8bdd\u4e2d\uff1a",
         "\u786e\u5b9a\u952e\u3001\u5de6\u8f6f\u952e", "\u548c\u6570\u5b57\u952e5\u3001\u65b9",
         "\u5411\u952e\u4e0b\u952e\u548c\u6570\u5b57", "\u952e8\u63a7\u5236\u5bf9\u8bdd\u7ffb", "\u9875\u3002", "",
         "3.\u83dc\u5355\u9009\u62e9\u4e2d\uff1a", "\u65b9\u5411\u952e\u548c\u6570\u5b57\u952e",
         "2\u3001\u6570\u5b57\u952e4\u3001\u6570", "\u5b57\u952e6\u3001\u6570\u5b57\u952e8",
         "\u63a7\u5236\u73a9\u5bb6\u9009\u62e9\u83dc", "\u5355\u3002", "\u786e\u5b9a\u952e\u3001\u5de6\u8f6f\u952e",
         "\u548c\u6570\u5b57\u952e5\u63a7\u5236", "\u73a9\u5bb6\u786e\u5b9a\u6240\u9009\u62e9",
         "\u7684\u83dc\u5355\u9009\u9879\uff0c\u8fdb", "\u5165\u4e0b\u4e00\u7ea7\u83dc\u5355\u3002",
         "\u53f3\u8f6f\u952e\u63a7\u5236\u73a9\u5bb6", "\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355", "",
         "4.\u6218\u6597\u4e2d\uff1a", "\u65b9\u5411\u952e\u548c\u6570\u5b57\u952e",
         "2\u3001\u6570\u5b57\u952e4\u3001\u6570", "\u5b57\u952e6\u3001\u6570\u5b57\u952e8",
         "\u63a7\u5236\u73a9\u5bb6\u9009\u62e9\u6218", "\u6597\u6307\u4ee4\u3002",
         "\u786e\u5b9a\u952e\u3001\u5de6\u8f6f\u952e", "\u548c\u6570\u5b57\u952e5\u63a7\u5236",
         "\u73a9\u5bb6\u786e\u5b9a\u6240\u9009\u62e9", "\u7684\u6218\u6597\u6307\u4ee4\u3002",
         "\u53f3\u8f6f\u952e\u63a7\u5236\u73a9\u5bb6", "\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355."};
   private String[] aboutText = {"关于", "", "", "示例工作室", "000－", "00000000"};
   /**
    * Main-menu position. Values 0 to 5 are the highlighted item (also used to offset menuImage),
    * while 10, 11 and 12 are the about, help and music sub-pages.
    */
   public int menuPage;
   public boolean hasSave;
   public Image scrollUpImage;
   public Image scrollDownImage;
   public Image menuImage;
   public Image arrowImage;
   /**
    * Number of help lines shown at once, computed by setupScroll and capped at the text length.
    */
   private int visibleLines;
   /**
    * Index of the first help line drawn. onKeyMenu keeps it between 0 and helpText.length -
    * visibleLines.
    */
   private int scrollTop;
   private int lineCount;
   /**
    * Vertical scroll in pixels shared by the about page and the story intro. Text is drawn at 320
    * - scrollY, so it rises as this grows.
    */
   public int scrollY;
   /**
    * Makes the loader task call loadStageImages only for the first game started in this session,
    * because it creates the battle scene and decodes every tile sheet.
    */
   public boolean firstRun = true;
   /**
    * One-shot Timer created by startNewGame. Its task cancels the timer and nulls this field when
    * it finishes.
    */
   public Timer timer;
   /**
    * When true together with pageActive, updateMap and updateEvent run the wipe counter instead of
    * their normal work, and paintMap and paintEvent draw the fade.
    */
   public boolean fadingOut = false;
   public int pendingMode = 0; // 0:新游戏 1:继续游戏
   /**
    * Source rectangles {x, y, width, height} in lordImage. Entries are referred to by the first
    * number of each animScripts row (0 to 17).
    */
   public static int[][] spriteFrames = {{0, 0, 18, 30}, {18, 0, 18, 30}, {41, 51, 9, 7}, {41, 58, 9, 7}, {0, 30, 12, 23},
         {0, 53, 12, 14}, {12, 53, 12, 14}, {24, 33, 17, 16}, {24, 49, 17, 16}, {47, 0, 11, 17}, {47, 17, 11, 17},
         {52, 34, 8, 12}, {36, 11, 11, 11}, {36, 0, 11, 11}, {36, 22, 9, 11}, {24, 65, 2, 2}, {41, 34, 11, 17},
         {52, 46, 8, 12}};
   /**
    * Twenty scripts of {spriteFrames index, x offset, y offset, +1 or -1} rows. The final one is
    * empty. frameCycles values run from 0 to 19, so they always pick one of these scripts, and 19
    * picks the empty one.
    */
   public static int[][][] animScripts = {{{4, 12, -32, -1}, {4, -12, -32, 1}},
         {{6, 4, -14, 1}, {6, -4, -14, -1}, {4, 12, -32, -1}, {4, -12, -32, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}},
         {{5, 16, -9, -1}, {4, 12, -32, -1}, {5, -16, -9, 1}, {4, -12, -32, 1}},
         {{5, 16, -4, -1}, {4, 12, -32, -1}, {5, -16, -4, 1}, {4, -12, -32, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}, {8, 8, -34, 1}, {3, 11, -26, 1},
               {8, -8, -34, -1}, {3, -11, -26, -1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1},
               {7, -25, -34, 1}, {2, -20, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 30, -34, -1}, {2, 25, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1},
               {7, -30, -34, 1}, {2, -25, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 35, -34, -1}, {2, 30, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1},
               {7, -35, -34, 1}, {2, -30, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1},
               {7, -25, -34, 1}, {2, -20, -25, 1}, {1, 0, -55, 1}, {1, 0, -55, -1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1},
               {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -60, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1},
               {4, -12, -32, 1}, {0, -18, -60, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -65, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1},
               {4, -12, -32, 1}, {0, -18, -65, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {11, 20, -29, -1},
               {2, 20, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1}, {10, -28, -46, 1},
               {11, -20, -29, 1}, {2, -20, -25, 1}, {9, 17, -46, 1}},
         {{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {17, 12, -29, 1}, {2, 20, -25, -1},
               {5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1}, {17, -12, -29, -1},
               {2, -20, -25, 1}, {16, -17, -46, -1}, {16, 17, -46, 1}},
         {{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}, {15, 23, -2, 1}, {15, 29, -2, 1}},
         {{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}, {15, 23, -2, 1}},
         {{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}},
         {{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}}, new int[0][]};
   /**
    * Two looping sequences of animScripts indices. paintTitle draws row 0 (36 entries) with
    * leftFrame and row 1 (5 entries) with rightFrame, and updateTitleAnim wraps each counter by
    * its row length.
    */
   public static int[][] frameCycles = {{19, 0, 0, 4, 3, 2, 1, 2, 8, 7, 6, 5, 6, 12, 11, 10, 9, 10, 14, 13, 13, 13, 13, 13, 10,
         11, 12, 6, 7, 8, 2, 3, 4, 0, 19, 19}, {18, 17, 16, 15, 15}};
   /**
    * Hand-off flag between threads. The Timer task sets it after loading on its own thread, and
    * updateTitleAnim on the game thread clears it and enters the scene.
    */
   public boolean pendingTransition;
   public int leftFrame;
   public int rightFrame;
   /**
    * Loaded during field initialisation, so it is ready before the constructor body and before the
    * loading screen that draws it.
    */
   public Image lordImage = loadImage("LORD");
   public String[] introLines = {"\u968f\u7740\u4f20\u627f\u4e94\u767e\u4f59\u5e74\u7684",
         "\u201c\u7fd4\u4e4b\u56fd\u201d\u8870\u843d\uff0c", "\u4e09\u7483\u7eb1\u5df2\u7ecf\u5931\u53bb\u4e86",
         "\u6614\u65e5\u7684\u7e41\u534e\uff0c", "\u6765\u81ea\u897f\u65b9\u7684\u72ec\u88c1\u7edf\u6cbb\u8005",
         "\u8463\u5353\u8d81\u673a\u5360\u9886\u4e86", "\u4e09\u7483\u7eb1\uff0c",
         "\u5927\u5730\u88ab\u9ed1\u6697\u7b3c\u7f69\uff0c", "\u4eba\u4eec\u671f\u76fc\u4e00\u4f4d",
         "\u65a9\u65ad\u9ed1\u6697\u7684\u82f1\u96c4", "\u51fa\u73b0\u2026\u2026"};
   /**
    * Number of frames the story text scrolls before it stops. loadStory sets it from the line
    * count.
    */
   public int scrollTotal = 0;
   public Image preImage;
   /**
    * True while a script event runs. updateMap then skips actor updates, chest checks and random
    * encounters.
    */
   public boolean inputBlocked;
   /**
    * Set by hideNotify. While it is true, keys go only to onKeyPaused and paint shows only the
    * pause screen, but updateFrame keeps running.
    */
   public boolean paused = false;
   /**
    * Remembers who opened the game menu. 1 means the map, and closeGameMenu returns to sceneState
    * 1; any other value returns to the event state 5.
    */
   public int menuMode;
   public int fightId = 0;
   /**
    * Outcome of a scripted battle with fightType 3 (1 won, 2 lost). Condition 'S' compares it and
    * sets it to -1 once matched, so each result is consumed once.
    */
   public int resultCode;
   /**
    * Frames to wait, set by command 'P'. updateEvent counts it down and runs no command until it
    * reaches 0.
    */
   public int delayFrames = 0;
   /**
    * True while 'M' moves are in progress. updateEvent then ticks the hero and movedActors and
    * holds back the next command.
    */
   public boolean actorsMoving = false;
   public boolean heroVisible = true;
   /**
    * When true, updateEvent copies targetActor's pixel position into the camera every frame.
    * Command 'F' sets and clears it.
    */
   public boolean followTarget = false;
   public int cameraX;
   public int cameraY;
   /**
    * Index into dialogEntries chosen by command 'D'. It is cast through byte, so at most 127
    * entries per chapter are reachable.
    */
   public int dialogIndex;
   public int wordCount = 0;
   public int wordStart = 0;
   public int phraseCount = 0;
   public String sentence;
   public String[] words;
   public String portraitName;
   public int wrappedLineCount = 0;
   public int pageCount = 0;
   public int pageIndex = 0;
   public Image portrait;
   /**
    * Layout of the current portrait dialog, read from the first character of each speaker piece. 0
    * and 1 put the panel at the top, 2 and 3 at the bottom; even values put the portrait on the
    * left (mirrored), odd ones on the right.
    */
   public int side = 0;
   private String[] wordLines;
   public boolean reachEnd = false;
   /**
    * Camera destination for sceneState 15, set by command 'I'.
    */
   public int targetX;
   public int targetY;
   /**
    * Pixels per frame the camera moves in updateMove on each axis.
    */
   public int scrollSpeed = 4;
   /**
    * Shared step of the wipe and fade transitions. It starts at -7 and grows by 1 per frame until
    * wipeStep * 16 reaches 240 (step 15), which is 22 frames, and then goes back to -7.
    */
   public int wipeStep;
   public Image dialogFrame;
   public Image failImage;
   /**
    * Selected option (0 or 1) in a two-way choice. updateChoice adds it to the current script
    * line's flag byte.
    */
   public int choice;
   public boolean confirmPressed;
   /**
    * Only the length of this table (100) is read in the shown code. It sizes TileMap.sheets and
    * sets how many images loadStageImages reads from 1.bin.
    */
   public int[] chapterOffsets;
   private String eventLine;
   /**
    * 250 per-script-line counters indexed by scriptIndex. A finished event line adds 1 to its own
    * byte, choices add 0 or 1 first, 'O' writes any byte, and condition 'E' tests a byte for an
    * exact value. All of them are saved.
    */
   private byte[] flagBytes;
   /**
    * Set by an 'M' hero move with direction 'f'. Later actor moves with a direction then also turn
    * the hero via toHeroFacing.
    */
   public boolean autoStep;
   /**
    * When false, paintMap draws nothing, so the screen stays black. Stage changes clear it,
    * condition 'V' sets it, and transitions toggle it.
    */
   public boolean pageActive;
   /**
    * Running truth value of the condition parser. It is not reset between lines, so a line
    * starting with '|' or '&' sees the result left by the previous token. executeCommand clears it
    * when an event ends.
    */
   private boolean condMet;
   /**
    * Global script line number (scriptBase + local index) of the event being run. It indexes
    * flagBytes.
    */
   private int scriptIndex;
   /**
    * Local line where the next runScript scan starts. It moves just past the last line that fired,
    * so lines are tried in rotation.
    */
   private int scriptPos;
   /**
    * Line that scanning restarts from after passing the last line. loadScript sets it to 0.
    */
   private int scriptLoop;
   /**
    * Count of moves started by 'M' commands. It is static and is read by updateEvent, which drops
    * movedActors when it is 0.
    */
   public static int eventCount = 0;
   /**
    * Scratch value for condition 'K': 1 confirm, 2 down, 3 up or left, 4 right, 0 otherwise. It is
    * reset right after each test.
    */
   private int keyState;
   /**
    * Dialog style from command 'D': 0 paged text with portraits, 1 a single line that closes
    * itself after 16 frames, 2 a two-way choice.
    */
   public int dialogKind;
   /**
    * 0 for a gain and 1 for a loss. Only gains play the sound in applyReward.
    */
   public byte rewardIsLoss;
   /**
    * What a reward changes: 0 an item count, 1 money, 2 a party slot, 3 the quest list ('G' only).
    */
   public byte rewardKind;
   /**
    * Item index, money amount or party slot, depending on rewardKind. For money it carries the sum
    * itself.
    */
   public int rewardId;
   public int rewardAmount;
   public String[] scriptLines;
   /**
    * Global line number of this stage's first script line. It is added to local indices to form
    * scriptIndex.
    */
   public short scriptBase;
   /**
    * Per-stage event scripts. Each line is conditions, '@', commands, then '#'. Worked example for
    * stage 1, line "E040@D100#": E040 holds when flagBytes[4] == 0, then D100 shows dialog entry 0
    * with dialogKind 1. '#' adds 1 to flagBytes[scriptBases[1] + 1] = flagBytes[4], so the line
    * never fires again.
    */
   public static String[][] scripts = {{"T01@FffA00601086A10504084#",
         "V&E010@D000M0103085D001A00003011FffIffffMff03071M01030f1L01D002C0ff3D003F00Mff07083FffD004FeeT1R01191dA0000c163#"},
         {"T01&E051&E070@A0061a134#", "E040@D100#",
               "V&E050@A006181e2M0218163D001C0024D002FffMff16163D003D004IffffG030000L02A0061a134#",
               "E060&H02f5&N02&K01@C002fG102f05D006G130000G030100C0024#",
               "E070&H02d1&N02&K01@C002fG102d01D007A00106041G020100G130100T1A00018130C0022T0A107170d0M0317101D008M03170d3L03D009Mff180dfM021a0d3R091506A00015062#",
               "N02&K01@C002fD005C0024#", "C1d081d08@T1R020a12A0000a120#", "C0e150e15@T1R030a12A0000a120#",
               "C0f060f06@T1R060a12A0000a120#", "C000b0012@T1R04181aA000181a0#", "C1c1e1f1f@T1R070402A00004021#"},
         {"V&E070&C08130d13@T1R011c08A0001c081#", "E790&C08130d13@T1R0a1219A00012191#",
               "C08130d13@T1R162306A00023061#", "E070&U00020a0a0a&K01@D000J02#", "E790&U00020a0a0a&K01@D000J03#",
               "U00020a0a0a&K01@D000J04#"},
         {"T01&E291&E070@A00606106#", "V&N01&K01@C001fD001C0016#", "U00020a0a0a&K01@D000J05#",
               "E070&C09130c13@T1R010d15A0000d151#", "E790&C09130c13@T1R0a0b0dA0000b0d1#", "C09130c13@T1R160518A00005181#"},
         {"T01&Eba1&E210@A1060d010#", "T02&E391&E250@A00518020#", "V&T03&E290&E070@A20705190#", "E205&E210@L01#",
               "C1a1a1b1b@T1R010110A00001103#", "E3a1&C00010005&K03&E300@T1R050f12A0000f120#", "X01&K01@G003a01#",
               "E250&X00&K01&E391@C1001G003001L00#", "E260&N02&K01@C002fD000D206#", "E261&E270@D003G030400C0020#",
               "E262@D001O260C0020#", "E271&H0331&N02&K01@C002fG103301D004G001d02G130400C0020#", "N02&K01@C002fD002C0020#",
               "Ed51&E320C00010005&K03@T1R050f12A0000f120#", "C00010005&K03@D005#"},
         {"T01&E300@A00a0b040#", "V&N02&K01@S00L02#", "T02&Ed51&E320@A1090c090#",
               "N03&K01@C003fV0602V0703D000D001S0aD002S0bL03G131100#",
               "E321&E330@A4080d132M060d0d3D003M060d131L06D004Mff0513fM040613fM0507131T1E10#",
               "C0e131119@T1R040104A00001043#"},
         {"T01&E070@A00805040#", "T02&E781&E400@A0060a0e0#", "V&E390&E061&N01&K01@C001fD000G030200C0010#",
               "H0301&N01&K01@C001fG103001D002G130200G030300C0010#",
               "E3b0&H0311&N01&K01@C001fG103101D003T1D10bT0D004G002d01G130300C0010#",
               "N01&K01&E070@C001fD001T1C3000T0C0010#", "N01&K01&E3d0@C001fD005S03G130800#", "S1@D008G030900C0010#",
               "S2@D006C0010O430#", "N01&K01&H02b1@C001fD009G000901A00206041G020200D00aL01T1R0e0a08A0000a081G130900C0010#",
               "C08130d13&E070@T1R010e07A0000e071#", "C08130d13@T1R150605A00006051#", "N01&K01&E3e0&E430@C001fD007S03#"},
         {"T01&E490&Eb71@A00714010#", "T02&E4b0&Eb71@A10714010#", "T03&E4c0&Ed31@A2060f130#", "V&X04&K01@G003201#",
               "E485&E490@L04#", "X05&K01@G003201#", "E4a5&E4b0@L05#", "N06&K01@S09L06G001b01#",
               "E270&K02&C10271127@D000#", "K02&C10271127@T1R080802A00008021#", "E070&C02010501@T1R011c1dA0001c1d0#",
               "C02010501@T1R161b26A0001b260#"},
         {"T01&E550@A00504112#", "V&N00&K01@S01L00#", "C07010a01@T1R071126A00011260#"},
         {"T01&E580@A00516084A10611074#",
               "V&E590@M010007fF00Mff0506fM0006085L01A20701066A30703066A40701086A50703086D000Mff1606fM031406fM021206fM051408fM041208fM0016087T1FeeR0a0a1eA0000a1e0#"},
         {"T01&E690@A10815096#", "T02&E5d0@A0060c1e2#", "V&E5d0@P02C0064C0ff3D000L06D101#",
               "N04&K01@C004fD003O5e0C0040#", "N01&K01@C001fD002O5f0C0010#", "N02&K01@C002fD004O600C0020#",
               "E5e1&E5f1&E601&E610@T1V0600T0D005L06#", "E780&C04010701&K03@D006#", "E610&C091f0c1f&K02@D006#",
               "C13181318@T1R020a12A0000a120#", "C0c0c0c0c@T1R030a12A0000a120#", "C04010701&K03@T1R151426A00014260#",
               "C091f0c1f&K02@T1R0f0902A00009021#", "E680&N07&K01@C007fD007G003701G030c00C0076#",
               "E841&N07&K01@C007fD009G103701P01L07G130c00#", "N07&K01@C007fD008C0076#"},
         {"V&E791&C130e160e&K02@T1R160809A00008091#", "U0018051c0a&K01@C000fD201#",
               "E6d1&H20c8@G1100c8T1C3000T0O6d0C0000#", "E6d1@D002O6d0C0000#", "E6d2@D003O6d0C0000#",
               "E710&Ed01@Mff15090P02A006150e2M0115073D000M01150e1L01#", "Ed41&E720@T1C3000T0D104#",
               "C12011301@T1R0d1111A00011110#", "E790&C130e160e&K02@T1R0f0304A00003041#"},
         {"T01&E780@A00715060#", "T02&E811&E790@A10915060#", "V&N00&K01&E770@C000fD000G030500C0000#",
               "E780&N00&K01&Ecf1@C000fD002G001f02G130500G030800C0000#",
               "N01&K01@D003S02G001301L01A007140d2M0014093D004G001601FffD005T1R170b05G030a00#",
               "C130e160e&K02@T1R0f110eA000110e0#", "N00&K01@D001#"}, {"V&C10111211&K02@T1R0b1204A00012041#"},
         {"T01@A00508090A1070d090#", "T02@Q00#", "V&E810@A2060a112M020a0b3D000T1R060a0fA0000a0f1G030a00#"},
         {"V&N01&E681&E840&K01@C001fD003C0010#", "N01&K01@C001fD004C0010#",
               "N02&E901&E860&K01@C002fD000D001G003501C0020#", "N02&K01@C002fD005C0020#", "C03030303@T1R0b140dA000140d0#",
               "C0f0e100e@T1R0c140dA000140d0#", "C08000a01@T1R0a0b1eA0000b1e0#", "C08130a13&E770&K02@D002#",
               "C08130a13&K02@T1R100302A00003021#"},
         {"T01&Ece1&E910@A0060a0a0#", "V&N04&K01&Ece1&E900@C004fD000G030700C0040#",
               "N04&K01&H0351@C004fG103501D002G003601G130700C0040#", "N04&K01@C004fD001C0040#",
               "N02&K01&E930@C002fD003G030b00C002f#", "N02&K01&H0341@C002fG103401D004G0101f4G130b00C0020#",
               "N02&K01@C002fD005C0020#", "C201f201f&E930&K03@D006#", "C201f201f&K03@T1R142526A00025261#",
               "C021b031b@T1R170b17A0000b170#", "C00000301@T1R0f0912A00009120#"},
         {"V&C1d191d1b@T1R152206A00022061#", "C05010601@T1R120411A00004110#"},
         {"V&C04110411&K02@T1R110504A00005041#", "C19011a01@T1R130811A00007110#"},
         {"T01&Ea30@A0050c070#", "V&N00&K01@S04L00#", "C07110711&K02@T1R121a04A0001a041#"},
         {"T01&Ea80@A00609260#", "V&N05&K01@S05L05#", "C27272927@T1R102020A00020201#"},
         {"V&C22052205&K03&E3e0@D000#", "C22052205&K03@T1R111c1aA0001c1a2#", "C05040604@T1R060a12A0000a120#",
               "C13271627@T1R0a0503A00005031#"},
         {"V&N00&K01&Eb30@C000fD007D20cG031200#", "Eb40&Eb31@S06G131200C0000#", "Eb50&Eb32@D008C0000#",
               "N00&K01@C000fD009C0000#", "N05&K01&Eb70@C005fD00aG031300C0050#", "N05&K01&H03ca@C005fG103c0aG131200C0050#",
               "N05&K01@C005fD00bC0050#", "N03&K01&Ed11&Eba0@C003fD000G030e00C0030#",
               "N03&K01&H03a5@C003fG103a05D001G130e00G030f00C0030#",
               "N03&K01&H0381@C003fG103801D004T1T0D005G002501G130f00C0030#", "N03&K01@C003fD006C0030#",
               "N02&K01&Ebb1&Ebe0@C002fD002S07C0020#", "N02&K01@C002fD003C0020#", "C12031303@T1R170b17A0000b170#",
               "C06080708@T1R0b140dA000140d0#", "C1a271d27@T1R070402A00004021#", "C08010b01@T1R04181aA000181a2#",
               "C23052305@T1R020a12A0000a120#", "C04180418@T1R030a12A0000a120#"},
         {"T01&Ecd0@A0050b130#", "T02&Ecf0@A1070d070#", "T03&E791@A20a0b050#", "T04&E791@A30808070#",
               "T05&E791@A4090e070#",
               "V&Ecd0@A60609172Mff0b15fM060a153D000S08L00G001701A50c0b182M050b173D001C0ff1C0060P01C0050P01D002M050b181L05D003L06#",
               "N01&K01&Ecd1&Ece0@C001fD004G030600C0010#",
               "N01&K01&H0361@C001fG103601D006G002801G130600C0010T1R0c140dA000140d0#",
               "Ed00&E791@FffF02D008D009A70b0b152M070b093D00aM070b151L07A0000b150Mff0b090D00bMff0b080D00cIffffFee#",
               "N02&K01&Ed10&E711@C002fD010G030d00C0020#",
               "N02&K01&Ebc1&H0251@C002fG102501D011G002901T1FffR180b0bG130d00C0020#",
               "Edd1&Ed30@FffF02A0000b150Mff0b090D012IffffFeeG031000#", "E4c1&Ed40&N02&K01@C002fD013G131000C0020#",
               "E721&Ed50&N02&K01@C002fD014G031100C0020#", "N02&K01@C002fD00fC0020#", "N03&K01@C003fD00eC0030#",
               "N04&K01@C004fD00dC0040#", "C09180e18&E790@T1R10021dA000021d1#", "Eda0&E791@D107#",
               "N01&K01@C001fD005C0010#", "C09180e18@T1R161304A00013041#"}, {"V&Edd0@D000M030b181D001T1R170b05#"}};
   /**
    * Start of each stage's global line numbers. Adding the local index gives the flagBytes slot
    * that the line's '#' increments.
    */
   public short[] scriptBases;
   /**
    * Counter behind condition 'T'. It is raised by 1 on each T test up to 10 and reset on stage
    * entry, so lines headed T01, T02, T03 fire in that order, once each.
    */
   public int turnCounter;
   /**
    * Index into enemyGroups for a scripted fight. Value 3 also turns the fight's outcome into
    * resultCode instead of a fail screen.
    */
   public int fightType;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final int charWidth = font.stringWidth("很"); // 中文字符宽度
   public static final int lineHeight = font.getHeight();
   /**
    * Height of a dialog panel: two text lines plus 16 pixels of border space.
    */
   public static final int panelHeight = lineHeight * 2 + 16;
   public Image panelTile;
   public Image dialogBox;
   public Image handCursor;
   /**
    * Enemy id lists picked by command 'S' through fightType.
    */
   public static int[][] enemyGroups = {{0, 5, 0}, {2, 4, 2}, {7, 15, 7}, {13}, {10, 14, 10}, {12}, {19}, {16, 22, 16}, {7, 11, 7}, {17, 18, 17}, {20, 23, 21}, {24}};
   public int[] itemCounts;
   /**
    * Byte length of each chapter's block in dialog.bin. loadDialogs adds up the earlier ones to
    * skip ahead.
    */
   private int[] chapterLengths;
   public String[] dialogEntries;
   /**
    * Static flag. While true, the battle state paints and handles the payment screens instead of
    * the fight, and updateBattle stops ticking the fight.
    */
   public static boolean inBattle = false;
   /**
    * Value persisted in the "gameMoney4" record store. After any battle result, a value below 4
    * sends the player to the payment screen (screenState 20).
    */
   public static int savedMoney = 0;
   private final String[] promptTexts;
   private SmsPayment payHandler;
   /**
    * Payment screen state: 1 prompt, 0 request in progress, 27 failed, 28 scrollable list, 29
    * cancelled, 30 success. runPayment chooses 27, 29 or 30 from the send result.
    */
   private byte payState;
   /**
    * First visible line of payLines on the list screen, shown payPageSize lines at a time.
    */
   private int payScroll;
   private int payPageSize;
   private String[] payLines;
   /**
    * Mode (12 in battle, 14 otherwise) of the last payment prompt. Retry keys on the failure and
    * list screens reuse it.
    */
   public int payReturn;

   /**
    * Fills the lookup tables, creates the payment handler and switches to full screen.
    * loadSplashImages then moves to screenState 1. Only after that does it start the game thread,
    * because the thread begins updating and painting from these fields at once.
    */
   public MainCanvas() {
      String[] oathLines = {"\u5218\u5907\uff0c\u5173\u7fbd\uff0c\u5f20\u98de",
            "\u4e09\u4eba\u5728\u6b64\u7ed3\u62dc\u4e3a\u5144\u5f1f\u3002",
            "\u8fd9\u5c31\u662f\u4f17\u6240\u5468\u77e5\u7684", "\u201c\u6843\u56ed\u4e09\u7ed3\u4e49\u201d\uff0c",
            "\u4e09\u4eba\u5408\u529b\u5bf9\u6297\u8463\u5353\uff0c",
            "\u7acb\u5fd7\u590d\u5174\u201c\u7fd4\u4e4b\u56fd\u201d\u3002"};
      this.wipeStep = -7;
      this.choice = 0;
      this.confirmPressed = false;
      this.chapterOffsets = new int[]{0, 644, 2436, 3579, 4525, 5180, 8195, 8870, 11487, 12487, 15908, 16505, 19883, 26950, 27457,
            28523, 30766, 32230, 35528, 36458, 37289, 37633, 37964, 38336, 42558, 45641, 47449, 49060, 49482, 49897,
            53462, 53872, 55852, 59159, 59501, 60008, 60643, 60966, 61552, 61972, 62494, 62899, 63320, 63644, 63943,
            64234, 64599, 65659, 66323, 66809, 67211, 67746, 70315, 71220, 71648, 73100, 73528, 73841, 75201, 75885,
            76338, 76875, 80213, 80578, 82386, 85843, 90841, 94676, 95157, 96178, 96492, 98915, 99563, 100211,
            102070, 102720, 103340, 106254, 109032, 112197, 114569, 115660, 116259, 116848, 117825, 118577, 119224,
            123336, 124383, 125496, 129503, 130213, 134546, 135814, 138174, 139065, 141663, 146596, 146990, 147604};
      this.autoStep = false;
      this.pageActive = true;
      this.keyState = 0;
      this.scriptBases = new short[]{0, 3, 16, 23, 30, 47, 55, 69, 84, 88, 91, 108, 117, 125, 127, 132, 143, 156, 159, 162, 166,
            173, 179, 200, 221, 222};
      this.turnCounter = 0;
      this.panelTile = null;
      this.dialogBox = null;
      this.handCursor = null;
      this.chapterLengths = new int[]{280, 1763, 55, 94, 580, 577, 2448, 53, 0, 277, 1235, 231, 1482, 0, 200, 613, 1063, 0, 0, 0, 0,
            68, 1357, 3476, 687};
      this.dialogEntries = null;
      int[] legacyOffsets = {351, 602, 757, 953, 1161, 1221, 1432, 1492, 1556, 2132, 2649, 2713, 3177, 3286, 3538, 3855, 4119,
            4292, 4379};
      this.promptTexts = new String[]{"\u7cbe\u5f69\u6e38\u620f\u4e0d\u5bb9\u9519\u8fc7\uff0c\u673a\u7532\u9ad8\u8fbe\u7b49\u5f85\u7740\u4f60\u7ee7\u7eed\u53bb\u6311\u6218\uff0c\u6309\u786e\u8ba4\u952e\u7ec8\u751f\u514d\u8d39\u6e38\u620f.",
            "\u6218\u6597\u4f24\u4ea1\u5728\u6240\u96be\u514d\uff0c\u6309\u786e\u8ba4\u952e\u7acb\u5373\u590d\u6d3b\u3002"};
      this.payHandler = new SmsPayment();
      this.payState = 1;
      this.payScroll = 0;
      this.payPageSize = 8;
      this.payReturn = 0;
      this.setFullScreenMode(true);
      this.loadSplashImages();
      (new Thread(this)).start();
   }

   /**
    * The mask is stored before dispatch, so the next frame's chest check and 'K' conditions see
    * this key. The pause screen takes priority over every state, and states 1 and 3 ignore key
    * presses.
    */
   public final void keyPressed(int key) {
      this.keyMask = this.keyToMask(key);
      if(this.paused) {
         this.onKeyPaused(key);
      } else {
         switch(this.screenState) {
            case 0:
               this.onKeySplash(key);
               break;
            case 2:
               this.onKeyMenu(key);
               break;
            case 4:
               this.onKeyScene(key);
               break;
            case 6:
               this.onKeyOptions(key);
               break;
            case 20:
               this.onKeyPay(key);
         }

      }
   }

   /**
    * Any release clears the whole mask, so a held key stops counting as soon as any key is
    * released.
    */
   public final void keyReleased(int key) {
      this.keyMask = 0;
   }

   /**
    * Key handler for screenState 4. States with no handler (5, 11 and the transition states) drop
    * keys, so events and wipes cannot be skipped.
    */
   private void onKeyScene(int key) {
      switch(this.sceneState) {
         case 0:
            this.onKeyStory(key);
            return;
         case 1:
            this.onKeyMap(key);
            return;
         case 4:
            this.onKeyGameMenu(key);
            return;
         case 5:
            return;
         case 6:
            this.onBattleKey(key);
            return;
         case 7:
            this.onKeyDialog(key);
            return;
         case 9:
            this.onKeyReward(key);
            return;
         case 11:
            return;
         case 13:
            this.onKeyCredits(key);
            return;
         case 14:
            this.onKeyChoice(key);
            return;
         case 16:
            this.onKeyWin(key);
            return;
         case 19:
            this.onKeyFail(key);
            return;
         default:
            return;
      }
   }

   /**
    * Checks the raw codes -6, -7 and -5 first, then game actions, then digit, star and pound keys.
    * Each key maps to a single bit, for example LEFT to 4 and KEY_NUM5 to 512; unknown keys give
    * 0.
    */
   private int keyToMask(int key) {
      if(key == -6) {
         return 65536;
      } else if(key == -7) {
         return 131072;
      } else if(key == -5) {
         return 262144;
      } else if(this.getGameAction(key) == UP) {
         return 1;
      } else if(this.getGameAction(key) == DOWN) {
         return 2;
      } else if(this.getGameAction(key) == LEFT) {
         return 4;
      } else if(this.getGameAction(key) == RIGHT) {
         return 8;
      } else if(key == KEY_NUM0) {
         return 16;
      } else if(key == KEY_NUM1) {
         return 32;
      } else if(key == KEY_NUM2) {
         return 64;
      } else if(key == KEY_NUM3) {
         return 128;
      } else if(key == KEY_NUM4) {
         return 256;
      } else if(key == KEY_NUM5) {
         return 512;
      } else if(key == KEY_NUM6) {
         return 1024;
      } else if(key == KEY_NUM7) {
         return 2048;
      } else if(key == KEY_NUM8) {
         return 4096;
      } else if(key == KEY_NUM9) {
         return 8192;
      } else if(key == KEY_STAR) {
         return 16384;
      } else {
         return key == KEY_POUND ? 32768 : 0;
      }
   }

   /**
    * keyMask never holds more than one bit, so this is an equality test against one keyToMask
    * code.
    */
   public final boolean isKeyPressed(int code) {
      return (this.keyMask ^ code) == 0;
   }

   /**
    * The full screen is cleared to black before dispatch, so states with no painter (11, 12, or
    * map with pageActive false) show plain black.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if(this.paused) {
         paintPaused(graphics);
      } else {
         switch(this.screenState) {
            case 0:
               this.paintSplash(graphics);
               break;
            case 1:
               this.paintIntro(graphics);
               break;
            case 2:
               this.paintMenuScene(graphics);
               break;
            case 3:
               this.paintTitle(graphics);
               break;
            case 4:
               this.paintScene(graphics);
               break;
            case 6:
               this.paintSoundPrompt(graphics);
               break;
            case 20:
               this.paintPayState(graphics);
         }

      }
   }

   private void paintScene(Graphics graphics) {
      switch(this.sceneState) {
         case 0:
            this.paintStory(graphics);
            return;
         case 1:
            this.paintMap(graphics);
            return;
         case 4:
            this.paintGameMenu(graphics);
            return;
         case 5:
            this.paintEvent(graphics);
            return;
         case 6:
            this.paintBattle(graphics);
            return;
         case 7:
            this.paintDialog(graphics);
            return;
         case 9:
            this.paintReward(graphics);
            return;
         case 11:
         case 12:
            return;
         case 13:
            this.paintCredits(graphics);
            return;
         case 14:
            this.paintChoice(graphics);
            return;
         case 15:
            this.paintMove(graphics);
            return;
         case 16:
            this.paintWin(graphics);
            return;
         case 17:
            this.paintWipe(graphics);
            return;
         case 18:
            this.paintFade(graphics);
            return;
         case 19:
            this.paintFailScreen(graphics);
            return;
         default:
      }
   }

   /**
    * Fixed-step loop: one update, one repaint with serviceRepaints so painting finishes inside the
    * frame, then a sleep for whatever is left of 80 ms. Once running is false, it stops the music
    * and destroys the MIDlet.
    */
   public final void run() {
      while(this.running) {
         long frameStart = System.currentTimeMillis();
         this.updateFrame();
         this.repaint();
         this.serviceRepaints();

         long currentTimeMillis;
         if((currentTimeMillis = System.currentTimeMillis()) - frameStart < 80L) {
            try {
               Thread.sleep(80L - (currentTimeMillis - frameStart));
            } catch (InterruptedException e) {
            }
         }
      }

      MidiPlayer.stop();
      GameMidlet.midlet.notifyDestroyed();
   }

   private void updateFrame() {
      switch(this.screenState) {
         case 0:
            // Called every frame in screenState 0. The null checks make each image load only once.
            this.loadImages();
            return;
         case 1:
            this.updateIntro();
            return;
         case 2:
            this.updateScroll();
            return;
         case 3:
            this.updateTitleAnim();
            return;
         case 4:
            this.updateScene();
            return;
         default:
      }
   }

   /**
    * Frame update for screenState 4. State 12 is stage loading, which enterStage finishes in one
    * frame.
    */
   private void updateScene() {
      switch(this.sceneState) {
         case 0:
            this.updateStoryScroll();
            return;
         case 1:
            this.updateMap();
            return;
         case 4:
            this.updateMenuSlide();
            return;
         case 5:
            this.updateEvent();
            return;
         case 6:
            this.updateBattle();
            return;
         case 7:
            this.updateDialogWait();
            return;
         case 9:
            this.updateReward();
            return;
         case 12:
            this.enterStage();
            return;
         case 13:
            this.updateCredits();
            return;
         case 14:
            this.updateChoice();
            return;
         case 15:
            this.updateMove();
            return;
         case 16:
            this.updateWinTimer();
            return;
         case 17:
            this.updateWipe();
            return;
         case 18:
            this.updateFade();
            return;
         case 19:
            this.updateFailWait();
            return;
         default:
      }
   }

   /**
    * introTimer goes up by 2 per frame (see updateIntro), so flameOn shows for about 15 frames and
    * flameOff for the rest of the intro.
    */
   private void paintIntro(Graphics graphics) {
      clearScreen(graphics, 16777215); // 开机画面
      if(this.introTimer < 30) {
         graphics.drawImage(this.flameOn, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         graphics.drawImage(this.flameOff, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * The press image is drawn on even ticks only, so it blinks each frame. The tick advances
    * inside paint.
    */
   private void paintSplash(Graphics graphics) {
      clearScreen(graphics, 0);
      graphics.drawImage(this.logoImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
      if(this.animTick % 2 == 0) {
         graphics.drawImage(this.pressImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
      }

      ++this.animTick;
      this.animTick &= 8388607;
   }

   private void loadImages() {
      if(this.panelTile == null) {
         this.panelTile = loadImage("Dialog");
      }

      if(this.dialogBox == null) {
         this.dialogBox = loadImage("DialogRead");
      }

      if(this.handCursor == null) {
         this.handCursor = loadImage("hand");
      }

      if(this.menuArrow == null) {
         this.menuArrow = loadImage("menuarrow");
      }

      if(this.arrowImage == null) {
         this.arrowImage = loadImage("arrow");
      }

   }

   /**
    * Any key leaves the splash for the main menu and drops the press image. enterMenu reloads the
    * logo only if it is null.
    */
   private void onKeySplash(int key) {
      if(key != 0) {
         this.enterMenu();
         this.pressImage = null;
      }

   }

   /**
    * The confirm keys (-6, -5, 5) turn music on and start the menu track; -7 turns it off. Both
    * create the TileMap and go to screenState 0, where loadImages runs and the splash waits for a
    * key.
    */
   private void onKeyOptions(int key) {
      if(key == -6 || key == -5 || key == KEY_NUM5) {
         GameMenu.musicOn = true;
         this.audio.load("menu");
         MidiPlayer.play(-1);
         this.mapView = new TileMap(this);
         this.screenState = 0;
      }

      if(key == -7) {
         GameMenu.musicOn = false;
         this.mapView = new TileMap(this);
         this.screenState = 0;
      }

   }

   private void paintSoundPrompt(Graphics graphics) {
      clearScreen(graphics, 0);
      graphics.setColor(16776960);
      graphics.setFont(font);
      graphics.drawString("是否开启音乐", 120, 140, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("是", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("否", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Sets the clip back to the full screen before filling, so an earlier narrow clip cannot leave
    * parts uncleared.
    */
   private static void clearScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * menuImage is a strip of 14-pixel-tall items seen through a 60x14 window at y 290. Drawing it
    * at 320 - menuPage*14 - 30 lines item menuPage up with the window: page 2 draws at y 262, so
    * image rows 28 to 41 appear at 290 to 303. The side arrows move one pixel every two ticks.
    */
   private void paintMenu(Graphics graphics) {
      switch(this.menuPage) {
         case 0: // 主菜单各项
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            clearScreen(graphics, 0);
            graphics.drawImage(this.logoImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            // The window clip has to be set before menuImage is drawn and reset right after, or
            // the whole strip would appear.
            graphics.setClip(90, 290, 60, 14);
            if(this.animTick % 4 <= 1) {
               graphics.drawImage(this.menuImage, 120, 320 - this.menuPage * 14 - 30, Graphics.TOP | Graphics.HCENTER);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(this.arrowImage, 63, 290, 0);
               DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
               directGraphics.drawImage(this.arrowImage, 141, 290, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else {
               graphics.drawImage(this.menuImage, 120, 320 - this.menuPage * 14 - 30, Graphics.TOP | Graphics.HCENTER);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(this.arrowImage, 64, 290, 0);
               DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
               directGraphics.drawImage(this.arrowImage, 140, 290, 0, DirectGraphics.FLIP_HORIZONTAL);
            }

            ++this.animTick;
            this.animTick &= 8388607;
            return;
         case 10: // 关于
            this.paintTextPage(graphics, "关于", this.aboutText);
            return;
         case 11: // 帮助
            this.paintHelpPage(graphics, "帮助", this.helpText);
            return;
         case 12: // 音乐设置
            graphics.setColor(131);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            this.paintFrameBorder(graphics, 0, 0, 240, 320);
            graphics.setFont(font);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("音乐设置: ", 120 - charWidth * 4, 160, 0);
            graphics.drawImage(this.menuArrow, 124 + charWidth + 12, 160, 0);
            // Mode 4 draws the same arrow mirrored on the left of the value, so a single image
            // gives both arrows.
            drawImageClipped(graphics, this.menuArrow, 0, 0, 12, 16, 124, 160, 0, 4);
            if(GameMenu.musicOn) {
               graphics.setColor(16777215);
               graphics.drawString("开", 136, 160, 0);
            } else {
               graphics.setColor(16777215);
               graphics.drawString("关", 136, 160, 0);
            }

            graphics.drawImage(this.gameMenu.returnButton, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
            break;
         default:
            break;
      }
   }

   /**
    * Loads the intro and logo images and enters screenState 1. The fail frame image is loaded here
    * too, because paintFrameBorder needs it on the menu sub-pages before any defeat happens.
    */
   private void loadSplashImages() {
      this.sceneTimer = 0;
      System.currentTimeMillis();
      this.flameOn = loadImage("huoniao");
      this.flameOff = loadImage("yuanhuo");
      this.logoImage = loadImage("logo");
      this.pressImage = loadImage("v1");
      this.screenState = 1;
      if(this.dialogFrame == null) {
         this.dialogFrame = loadImage("fail");
      }
   }

   /**
    * introTimer goes up twice in each pass, so the 60 limit is reached after 30 frames (about 2.4
    * s). At that point it creates the GameMenu, moves to the music prompt and frees the intro
    * images. The & mask keeps the counter positive.
    */
   private void updateIntro() {
      ++this.introTimer;
      if(this.introTimer >= 60) {
         this.gameMenu = new GameMenu(this);
         this.screenState = 6;
         this.flameOn = null;
         this.flameOff = null;
      }

      ++this.introTimer;
      this.introTimer &= 8388607;
   }

   /**
    * Shared entry to the main menu from the splash, the win screen and the fail screen. It starts
    * the menu track only when no player exists, loads images that are still missing, reads
    * savedMoney, and checks for a save so that menu item 1 can be skipped.
    */
   public final void enterMenu() {
      if(MidiPlayer.player == null) {
         this.audio.load("menu");
         MidiPlayer.play(-1);
      }

      if(this.scrollDownImage == null) {
         this.scrollDownImage = loadImage("v53");
      }

      if(this.scrollUpImage == null) {
         this.scrollUpImage = loadImage("v52");
      }

      if(this.menuImage == null) {
         this.menuImage = loadImage("menu");
      }

      if(this.logoImage == null) {
         this.logoImage = loadImage("logo");
      }

      loadMoney();
      this.hasSave = saveExists();
      this.sceneTimer = 0;
      this.screenState = 2;
   }

   private void paintMenuScene(Graphics graphics) {
      this.paintMenu(graphics);
   }

   /**
    * Lines start at the bottom edge and move up as scrollY grows. The clip below the title rule
    * hides them once they pass it.
    */
   private void paintTextPage(Graphics graphics, String title, String[] lines) {
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setFont(font);
      graphics.setColor(16776960);
      graphics.drawString(title, 120, 5, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(12632256);
      graphics.drawLine(0, lineHeight + 5, 240, lineHeight + 5);
      graphics.setClip(0, lineHeight + 10, 240, 320);
      graphics.setColor(16777215);
      int top = 320 - this.scrollY;
      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], 120, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.drawImage(this.gameMenu.returnButton, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Draws visibleLines lines starting at scrollTop, one lineHeight apart from y = 2*lineHeight.
    * The up arrow appears when last > visibleLines, which means scrollTop > 0; the down arrow
    * appears while lines remain below.
    */
   private void paintHelpPage(Graphics g, String title, String[] lines) {
      g.setColor(131);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16776960);
      g.drawString(title, 120, 5, Graphics.TOP | Graphics.HCENTER);
      g.setColor(12632256);
      g.drawLine(0, lineHeight + 5, 240, lineHeight + 5);
      this.paintFrameBorder(g, 0, 0, 240, 320);
      g.setFont(font);
      g.setClip(0, 0, 240, 320);
      int first = this.scrollTop;
      int last = this.scrollTop + this.visibleLines;
      int y = 2 * lineHeight;
      g.setColor(16777215);

      for(int i = first; i < last; ++i) {
         g.drawString(lines[i], 120, y, Graphics.TOP | Graphics.HCENTER);
         y += lineHeight;
      }

      if(last > this.visibleLines) {
         g.drawImage(this.scrollUpImage, 108, 310, 0);
      }

      if(last < lines.length) {
         g.drawImage(this.scrollDownImage, 120, 310, 0);
      }

      g.drawImage(this.gameMenu.returnButton, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Fits as many lines as the screen holds after three lines of header and footer. With a
    * 16-pixel font, (320 - 48) / 16 = 17 lines. A shorter text caps the value at its own length,
    * so the paging loops never index past the array.
    */
   private void setupScroll(String[] lines) {
      this.visibleLines = (320 - 3 * lineHeight) / lineHeight;
      this.scrollTop = 0;
      this.lineCount = lines.length;
      if(this.visibleLines > this.lineCount) {
         this.visibleLines = this.lineCount;
      }

   }

   /**
    * Only the about page scrolls by itself, 2 pixels per frame. It restarts at 0 once scrollY
    * passes aboutText.length*lineHeight + 320 - 2*lineHeight, which is when the last line has left
    * the top.
    */
   private void updateScroll() {
      switch(this.menuPage) {
         case 10: // 关于页面自动滚动
            this.scrollY += 2;
            if(this.scrollY > this.aboutText.length * lineHeight + 320 - 2 * lineHeight) {
               this.scrollY = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * On menu items, -3 and -4 step left and right, and the steps skip item 1 when no save exists.
    * The confirm keys act on the highlighted item. Confirming item 5 clears running, which ends
    * the run loop and destroys the MIDlet.
    */
   private void onKeyMenu(int key) {
      switch(this.menuPage) {
         case 0: // 新游戏
            if(key == -3) {
               this.menuPage = 5;
               this.sceneTimer = 0;
            } else if(key == -4) {
               if(this.hasSave) {
                  this.menuPage = 1;
               } else {
                  this.menuPage = 2;
               }

               this.sceneTimer = 0;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               this.pendingMode = 0;
               this.startNewGame();
            }
            break;
         case 1: // 继续游戏
            if(key == -3) {
               this.menuPage = 0;
               this.sceneTimer = 0;
            } else if(key == -4) {
               this.menuPage = 2;
               this.sceneTimer = 0;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               this.pendingMode = 1;
               this.startNewGame();
            }
            break;
         case 2: // 帮助
            if(key == -3) {
               if(this.hasSave) {
                  this.menuPage = 1;
               } else {
                  this.menuPage = 0;
               }

               this.sceneTimer = 0;
            } else if(key == -4) {
               this.sceneTimer = 0;
               this.menuPage = 3;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               this.menuPage = 11;
               this.setupScroll(this.helpText);
            }
            break;
         case 3: // 关于
            if(key == -3) {
               this.menuPage = 2;
               this.sceneTimer = 0;
            } else if(key == -4) {
               this.menuPage = 4;
               this.sceneTimer = 0;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               this.menuPage = 10;
               this.setupScroll(this.aboutText);
            }
            break;
         case 4: // 音乐设置
            if(key == -3) {
               this.menuPage = 3;
               this.sceneTimer = 0;
            } else if(key == -4) {
               this.menuPage = 5;
               this.sceneTimer = 0;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               this.menuPage = 12;
            }
            break;
         case 5: // 退出
            if(key == -3) {
               this.menuPage = 4;
               this.sceneTimer = 0;
            } else if(key == -4) {
               this.menuPage = 0;
               this.sceneTimer = 0;
            } else if(key == -6 || key == -5 || key == KEY_NUM5) {
               MidiPlayer.stop();
               this.running = false;
            }
            break;
         case 10: // 关于页面
            if(key == -7) {
               this.menuPage = 3;
               this.scrollY = 0;
            }
            break;
         case 11: // 帮助页面
            // -1 and -2 scroll the help text one line at a time, kept between the first line and
            // the last full page.
            if(key == -1) {
               if(this.scrollTop > 0) {
                  this.scrollTop--;
               }
            } else if(key == -2) {
               if(this.scrollTop + this.visibleLines < this.helpText.length) {
                  this.scrollTop++;
               }
            } else if(key == -7) {
               this.menuPage = 2;
            }
            break;
         case 12: // 音乐设置页面
            // Any of the four arrow codes toggles music, and the new state decides whether the
            // menu track is reloaded or stopped.
            if(key == -1 || key == -2 || key == -3 || key == -4) {
               GameMenu.musicOn = !GameMenu.musicOn;
               if(GameMenu.musicOn) {
                  GameMenu.musicOn = true;
                  this.audio.load("menu");
                  MidiPlayer.play(-1);
               } else {
                  GameMenu.musicOn = false;
                  MidiPlayer.stop();
               }
            } else if(key == -7) {
               this.menuPage = 4;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Resets all progress, creates hero 0 at (16, 144) and clears the chest slots to -1. It then
    * schedules a one-shot task for one second later and shows the loading animation (screenState
    * 3). The task does the heavy loading on the Timer thread and signals completion through
    * pendingTransition.
    */
   public final void startNewGame() {
      MidiPlayer.stop();
      this.pageActive = false;
      this.sceneTimer = 0;
      this.difficulty = 0;
      this.heroVisible = true;
      this.turnCounter = 0;
      this.idBase = 0;
      this.money = 50;
      this.condMet = false;
      // These arrays must exist before the task runs, because loadGame in phase 0 writes straight
      // into party, heroes, flagBytes, itemCounts, openedChestIds and quests.
      this.heroes = new Hero[3];
      this.party = new int[3];
      this.party[0] = 0;
      this.party[1] = -1;
      this.party[2] = -1;
      this.heroes[0] = this.hero = new Hero(this, GameData.baseStats[0], 16, 144, 1);
      this.flagBytes = new byte[250];
      this.itemCounts = new int[61];
      this.actors = new Vector();
      this.quests = new Vector();

      for(int i = 0; i < this.openedChestIds.length; ++i) {
         this.openedChestIds[i] = -1;
      }

      this.timer = new Timer();
      this.timer.schedule(new TimerTask() {
         // Only the value 0 is set here, so phase 0 is the branch that runs.
         public int phase;
         private final MainCanvas canvas;

         {
            this.canvas = MainCanvas.this;
            this.phase = 0;
         }

         public final void run() {
            switch(this.phase) {
               case 0:
                  // A new game starts on stage 1. Continuing first reads the save, which
                  // overwrites stage and the hero position, before the map for that stage is
                  // loaded.
                  if(this.canvas.pendingMode == 0) {
                     this.canvas.stage = 1;
                     this.canvas.mapView.loadMap(this.canvas.stage);
                     this.canvas.cameraX = this.canvas.hero.camX;
                     this.canvas.cameraY = this.canvas.hero.camY;
                  } else {
                     this.canvas.loadGame();
                     this.canvas.mapView.loadMap(this.canvas.stage);
                     this.canvas.cameraX = this.canvas.hero.camX;
                     this.canvas.cameraY = this.canvas.hero.camY;
                     if(this.canvas.stage != 0) {
                        // After loading a save, chests listed in openedChestIds for this stage are set
                        // back to opened (animation 1). This stops them from being looted again.
                        int count = this.canvas.stageStarts[this.canvas.stage] - this.canvas.stageStarts[this.canvas.stage - 1];
                        for(int i = 0; i < count; ++i) {
                           for(int m = 0; m < this.canvas.actors.size(); ++m) {
                              Actor actor;
                              if((actor = (Actor)this.canvas.actors.elementAt(m)).group == 0 && actor.actorId == this.canvas.openedChestIds[this.canvas.stageStarts[this.canvas.stage - 1] + i]) {
                                 actor.animIndex = 1;
                              }
                           }
                        }
                     }
                  }

                  // Creates the battle scene and decodes every tile sheet once. Later new games in
                  // the same session reuse them.
                  if(this.canvas.firstRun) {
                     this.canvas.firstRun = false;
                     this.canvas.loadStageImages();
                  }

                  // Order matters: the flip data and centring need the map just loaded, and
                  // loadScriptFor reads this.stage to decide whether to load dialog.
                  this.canvas.refreshLevel();
                  this.canvas.mapView.centerOn(this.canvas.hero.camX, this.canvas.hero.camY);
                  MainCanvas.loadScriptFor(this.canvas, this.canvas.stage);
                  // Raised last, after all loading, so updateTitleAnim on the game thread never
                  // enters a half-loaded scene.
                  this.canvas.pendingTransition = true;
                  // The timer is one-shot, so it is cancelled and dropped here; the next
                  // startNewGame creates a new one.
                  this.canvas.timer.cancel();
                  this.canvas.timer = null;
                  return;
               case 1:
                  this.canvas.mapView.loadMap(this.canvas.stage);
                  this.canvas.refreshLevel();
                  this.canvas.turnCounter = 0;
                  if(this.canvas.stage != 0) {
                     int count = this.canvas.stageStarts[this.canvas.stage] - this.canvas.stageStarts[this.canvas.stage - 1];
                     for(int i = 0; i < count; ++i) {
                        for(int m = 0; m < this.canvas.actors.size(); ++m) {
                           Actor actor;
                           if((actor = (Actor)this.canvas.actors.elementAt(m)).group == 0 && actor.actorId == this.canvas.openedChestIds[this.canvas.stageStarts[this.canvas.stage - 1] + i]) {
                              actor.animIndex = 1;
                           }
                        }
                     }
                  }

                  MainCanvas.loadScriptFor(this.canvas, this.canvas.stage);
                  this.canvas.pendingTransition = true;
                  this.canvas.timer.cancel();
                  this.canvas.timer = null;
                  return;
               case 2:
                  // Starts the fight chosen by fightId, then signals completion and cancels the
                  // timer just like the other phases.
                  this.canvas.fightScene.startBattle(this.canvas.fightId);
                  this.canvas.pendingTransition = true;
                  this.canvas.timer.cancel();
                  this.canvas.timer = null;
                  break;
               default:
                  break;
            }
         }
      }, 1000L);
      this.screenState = 3;
   }

   /**
    * Continuing goes straight to the map (sceneState 1) with the saved stage already loaded. A new
    * game goes to the story scroll instead.
    */
   private void enterStory() {
      this.screenState = 4;
      if(this.pendingMode == 1) {
         this.sceneState = 1;
      } else {
         this.loadStory();
      }

      this.sceneTimer = 0;
   }

   /**
    * Both counters step once per frame and wrap by their frameCycles row length (36 and 5). The
    * loading animation keeps playing until the loader task raises pendingTransition.
    */
   private void updateTitleAnim() {
      this.leftFrame = ++this.leftFrame % frameCycles[0].length;
      this.rightFrame = ++this.rightFrame % frameCycles[1].length;
      if(this.pendingTransition) { // 加载完成后进入场景
         this.sceneTimer = 0;
         this.pendingTransition = false;
         this.enterStory();
      }
   }

   private void paintTitle(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      // Draws the two animation cycles from lordImage, the left one at y 160 and the right one at
      // y 220.
      this.hero.drawAnimation(graphics, this.lordImage, spriteFrames, animScripts, frameCycles, 0, this.leftFrame, 120, 160);
      this.hero.drawAnimation(graphics, this.lordImage, spriteFrames, animScripts, frameCycles, 1, this.rightFrame, 120, 220);
   }

   /**
    * The story text moves 3 pixels per frame, so scrollTotal = lines*lineHeight/3 frames moves it
    * up by the height of all its lines. With 11 lines of 15 pixels that is 55 frames.
    */
   private void loadStory() {
      this.sceneTimer = 0;
      this.heroVisible = false;
      this.pageActive = true;
      this.scrollTotal = this.introLines.length * lineHeight / 3;
      this.sceneState = 0;
      this.preImage = loadImage("pre");
   }

   /**
    * Sets stage to 0 and requests a stage change. enterStage then loads map 0 and its script on
    * the next frame.
    */
   private void enterMap() {
      this.sceneTimer = 0;
      this.stage = 0;
      this.heroVisible = true;
      this.scrollY = 0;
      this.startStageChange();
   }

   private void onKeyStory(int key) {
      if(key == -6 || key == -5 || key == KEY_NUM5) {
         this.enterMap();
      }

   }

   /**
    * Scrolls for scrollTotal frames, holds for 30 more, then goes to the map on its own. A confirm
    * key skips ahead at any time.
    */
   private void updateStoryScroll() {
      ++this.sceneTimer;
      if(this.sceneTimer <= this.scrollTotal) {
         this.scrollY += 3;
      }

      if(this.sceneTimer >= this.scrollTotal + 30) {
         this.enterMap();
      }

   }

   private void paintStory(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(this.preImage, 0, 0, 0);
      graphics.setClip(0, 95, 240, 225);
      graphics.setColor(16777215);
      graphics.setFont(font);
      int top = 320 - this.scrollY;

      for(int i = 0; i < this.introLines.length; ++i) {
         graphics.drawString(this.introLines[i], 120, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.drawImage(this.menuArrow, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * -7 opens the game menu in mode 1 (which returns to the map), and '#' saves at once.
    */
   private void onKeyMap(int key) {
      if(key == -7) {
         this.openGameMenu(1);
      }

      if(key == KEY_POUND) {
         this.saveGame();
      }

   }

   /**
    * Per map frame: finish a pending fade, run the script scan (which may start an event), move
    * the hero and camera, then, if no event blocked input, check chests, tick actors and maybe
    * start a random battle.
    */
   private void updateMap() {
      if(this.fadingOut && this.pageActive) {
         if(this.wipeStep * 16 < 240) {
            ++this.wipeStep;
            return;
         }

         this.wipeStep = -7;
         this.sceneState = 1;
         this.fadingOut = false;
         return;
      }

      this.collided = false;
      // runScript may call beginEvent, which sets inputBlocked. The actor loop below is then
      // skipped in the same frame.
      this.runScript();
      if(this.heroVisible) {
         this.hero.update();
         this.cameraX = this.hero.camX;
         this.cameraY = this.hero.camY;
      }

      if(!this.inputBlocked) {
         for(int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            // A chest can open only on a stage that owns chest slots, only if it is a closed
            // group-0 actor (animIndex 0), only if the hero is inside its tile grown by 8 pixels
            // on every side, and only if the hero faces the tile's centre.
            if(this.stage != 0 && this.stageStarts[this.stage] != this.stageStarts[this.stage - 1] && actor.group == 0 && actor.animIndex == 0
                  && inBounds(this.hero.camX, this.hero.camY, actor.pixelX - 8, actor.pixelY - 8, actor.pixelX + 24, actor.pixelY + 24) && isInDirection(this.hero.camX, this.hero.camY, actor.pixelX + 8, actor.pixelY + 8, this.hero.facing)) {
               this.collided = true;
               // isKeyPressed is true only when this key alone is held. The mask must equal the code
               // exactly.
               if(this.isKeyPressed(512) || this.isKeyPressed(65536) || this.isKeyPressed(262144)) {
                  // Marks the chest open before the reward so it is not matched again on the next
                  // frame.
                  actor.animIndex = 1;
                  this.collided = false;
                  int roll;
                  // The roll decides the reward type: 0 to 49 gives 1 to 10 money, 50 to 94 gives
                  // one item with id 28 to 39, and 95 to 99 gives one item with id 0 to 20.
                  if((roll = Math.abs(this.rng.nextInt()) % 100) < 50) {
                     this.rewardId = Math.abs(this.rng.nextInt()) % 10 + 1;
                     this.rewardIsLoss = 0;
                     this.rewardKind = 1;
                     this.rewardAmount = 0;
                  } else {
                     if(roll < 95) {
                        this.rewardId = Math.abs(this.rng.nextInt()) % 12 + 28;
                     } else if(roll < 100) {
                        this.rewardId = Math.abs(this.rng.nextInt()) % 21;
                     }

                     this.rewardAmount = 1;
                     this.rewardIsLoss = 0;
                     this.rewardKind = 0;
                  }

                  // Applies the reward at once and switches to the reward panel (sceneState 9).
                  // The chest id is still recorded below, because the rest of this loop body runs
                  // before the state change matters.
                  this.applyReward();
                  int slot;
                  // Opened chests are recorded in the stage's own slot range of openedChestIds. Stage
                  // 7 uses slots stageStarts[6]=5 through 8. The first free slot (-1) is taken.
                  for(slot = 0; this.openedChestIds[this.stageStarts[this.stage - 1] + slot] != -1; ++slot) {
                  }

                  // Storing the chest id is what keeps this chest open after a save and reload, or
                  // when the stage is entered again.
                  this.openedChestIds[this.stageStarts[this.stage - 1] + slot] = (byte)actor.actorId;
               }
            }

            actor.update();
         }

         // Starts a battle with 1 to 3 random enemies. Difficulty 0 uses ids 0 to 2, 1 uses ids 6
         // to 10, and 2 uses ids 16 and 17. On stage 4, with difficulty 0, fewer than 5 of item 47
         // and flag 6 still 0, there is a 70% chance the first enemy is id 3.
         if(this.stageFlags[this.stage] && this.encounterTimer >= 50) {
            int count = Math.abs(this.rng.nextInt()) % 3 + 1;
            this.enemyIds = new int[count];
            if(this.stage == 4 && this.itemCounts[47] < 5 && this.difficulty == 0 && this.flagBytes[6] == 0 && Math.abs(this.rng.nextInt()) % 100 < 70) {
               this.enemyIds[0] = 3;

               for(int i = 1; i < count; ++i) {
                  this.enemyIds[i] = Math.abs(this.rng.nextInt()) % 3;
               }
            } else {
               switch(this.difficulty) {
                  case 0:
                     for(int i = 0; i < count; ++i) {
                        this.enemyIds[i] = Math.abs(this.rng.nextInt()) % 3;
                     }
                     break;
                  case 1:
                     for(int i = 0; i < count; ++i) {
                        this.enemyIds[i] = Math.abs(this.rng.nextInt()) % 5 + 6;
                     }
                     break;
                  case 2:
                     for(int i = 0; i < count; ++i) {
                        this.enemyIds[i] = Math.abs(this.rng.nextInt()) % 2 + 16;
                     }
                     break;
                  default:
                     break;
               }
            }

            // fightId 0 marks a random encounter, so onBattleResult sends a win back to the map
            // and not to the event state.
            this.startBattle(0);
         }

      }
   }

   /**
    * With pageActive false, nothing is drawn over the black clear, which hides the map while a
    * stage is set up.
    */
   private void paintMap(Graphics graphics) {
      if(this.fadingOut && this.pageActive) {
         this.paintFade(graphics);
      } else {
         if(this.pageActive) {
            this.mapView.paint(graphics, this.cameraX, this.cameraY);
            drawImageClipped(graphics, this.menuArrow, 0, 0, 12, 16, 228, 304, 0, 4);
         }

      }
   }

   private void stopMusic() {
      MidiPlayer.stop();
   }

   private static void paintPaused(Graphics graphics) {
      graphics.setColor(131);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16776960);
      graphics.setFont(font);
      graphics.drawString("暂停", 120, 140, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("返回游戏", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * hideNotify stopped the music, so the confirm keys reload the track for the current screen
    * (the menu track in states 2 and 6, the fight track in battle) before playing and unpausing.
    */
   private void onKeyPaused(int key) {
      if(key == -6 || key == -5 || key == KEY_NUM5) {
         if(this.screenState == 2 || this.screenState == 6) {
            this.audio.load("menu");
         }

         if(this.sceneState == 6) {
            this.audio.load("fight");
         }

         MidiPlayer.play(-1);
         this.paused = false;
      }

   }

   /**
    * Shows the win screen for 40 frames and then returns to the main menu, unless a key does so
    * sooner.
    */
   private void updateWinTimer() {
      ++this.sceneTimer;
      if(this.sceneTimer >= 40) {
         this.enterMenu();
         this.sceneTimer = 0;
      }

   }

   private void paintWin(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(65280);
      graphics.setFont(font);
      // The message is drawn only on every fifth frame, which makes it flash.
      if(this.sceneTimer % 5 == 0) {
         graphics.drawString("恭喜通关！", 120, 180, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(16711680);
      graphics.setFont(font);
      graphics.drawString("按任意键返回主菜单", 120, 290, Graphics.TOP | Graphics.HCENTER);
   }

   private void onKeyWin(int key) {
      if(key != 0) {
         this.enterMenu();
      }

   }

   /**
    * Starts the menu bar sliding in (state 1 in updateMenuSlide) with the cursor on the first
    * item. menuMode records where to return afterwards.
    */
   private void openGameMenu(int id) {
      this.gameMenu.menuBarState = 1;
      this.gameMenu.menuCursor = 0;
      this.menuMode = id;
      this.gameMenu.setMode(id);
      this.gameMenu.setMusicLabel(GameMenu.musicOn);
      this.sceneState = 4;
      this.collided = false;
   }

   private void closeGameMenu() {
      if(this.menuMode == 1) {
         this.sceneState = 1;
      } else {
         this.sceneState = 5;
      }

      this.sceneTimer = 0;
   }

   /**
    * The game menu returns -1 when it wants to close, and this sends play back to the state named
    * by menuMode.
    */
   private void onKeyGameMenu(int key) {
      if(this.gameMenu.keyPressed(key) == -1) {
         this.closeGameMenu();
      }

   }

   private void paintGameMenu(Graphics graphics) {
      this.gameMenu.paint(graphics);
   }

   /**
    * In bar state 1, panel i slides left by 12 + (4-i)*2 pixels per frame (panel 0 by 20, panel 3
    * by 14) and stops at tabX[i]. It switches to state 2 once panel 0 arrives. In state 3 the
    * panels first gather at tabX[3], then all move right 24 pixels per frame until x 240, and the
    * menu closes.
    */
   private void updateMenuSlide() {
      if(this.gameMenu.menuBarState == 1) {
         for(int i = 0; i < this.gameMenu.panelX.length; ++i) {
            this.gameMenu.panelX[i] -= 12 + (4 - i) * 2;
            if(this.gameMenu.panelX[i] <= this.gameMenu.tabX[i]) {
               this.gameMenu.panelX[i] = this.gameMenu.tabX[i];
            }
         }

         if(this.gameMenu.panelX[0] == this.gameMenu.tabX[0]) {
            this.gameMenu.menuBarState = 2;
         }
      } else if(this.gameMenu.menuBarState == 3) {
         if(this.gameMenu.panelX[0] != this.gameMenu.panelX[3]) {
            for(int i = 0; i < this.gameMenu.panelX.length; ++i) {
               this.gameMenu.panelX[i] += 18 + (4 - i) * 2;
               if(this.gameMenu.panelX[i] >= this.gameMenu.tabX[3]) {
                  this.gameMenu.panelX[i] = this.gameMenu.tabX[3];
               }
            }
         } else {
            for(int i = 0; i < this.gameMenu.panelX.length; ++i) {
               this.gameMenu.panelX[i] += 24;
               if(this.gameMenu.panelX[i] >= 240) {
                  this.gameMenu.panelX[i] = 240;
               }
            }
         }

         if(this.gameMenu.panelX[0] >= 240) {
            this.gameMenu.menuBarState = 2;
            this.closeGameMenu();
         }

      }
   }

   /**
    * Loads and loops the fight track, starts the battle scene and resets the encounter counter, so
    * the next random fight needs another full count.
    */
   private void startBattle(int fightId) {
      this.audio.load("fight");
      MidiPlayer.play(-1);
      this.fightId = fightId;
      this.fightScene.startBattle(this.fightId);
      this.sceneState = 6;
      this.encounterTimer = 0;
   }

   /**
    * Routing after a fight. A random fight won goes back to the map. A scripted fight won goes
    * back to the event, and with fightType 3 also sets resultCode 1. A fightType 3 loss sets
    * resultCode 2 and resumes the event; any other loss shows the fail screen.
    */
   public final void onBattleResult(boolean won) {
      MidiPlayer.stop();
      if(won) {
         if(this.fightId == 0) {
            this.sceneState = 1;
         } else {
            if(this.fightType == 3) {
               this.resultCode = 1;
            }

            this.sceneState = 5;
         }
      } else if(this.fightType == 3) {
         this.resultCode = 2;
         this.sceneState = 5;
      } else {
         this.showFailScreen();
      }

      this.sceneTimer = 0;
      // This check runs after the routing above. With savedMoney below 4, screenState switches to
      // the payment prompt, whatever the outcome was.
      if(savedMoney < 4) {
         this.screenState = 20;
         this.payState = 1;
      }

   }

   private void updateBattle() {
      if(!inBattle) {
         this.fightScene.update();
      }

   }

   private void paintBattle(Graphics graphics) {
      if(inBattle) {
         this.paintPayStateSmall(graphics);
      } else {
         this.fightScene.paint(graphics);
      }

   }

   /**
    * While inBattle is set, keys drive the in-battle payment screens with mode 12. Otherwise the
    * raw key is handed to the battle scene to read on its next update.
    */
   private void onBattleKey(int key) {
      if(inBattle) {
         switch(this.payState) {
            case 1:
               this.onPayKey(key, (byte)12);
               break;
            case 27:
               this.onKeyPayDialog(key);
               break;
            case 28:
               this.onKeyPayList(key);
               break;
            case 29:
               this.onKeyPayBack(key);
               break;
            case 30:
               this.onPayDone(key, (byte)12);
               break;
            default:
               break;
         }
      } else {
         this.fightScene.keyCode = key;
      }

   }

   /**
    * Entering an event blocks map input, resets the hero's frame and camera follow, and switches
    * to state 5, where updateEvent starts running commands on the next frame.
    */
   private void beginEvent() {
      this.inputBlocked = true;
      this.hero.frameIndex = 0;
      this.sceneTimer = 0;
      this.followTarget = false;
      this.sceneState = 5;
   }

   private void endEvent() {
      this.sceneTimer = 0;
      this.inputBlocked = false;
   }

   /**
    * Runs the next command only when no 'M' moves are pending and no 'P' delay is left. Commands
    * that change sceneState (dialog, reward, camera move, battle, transitions) pause this method
    * until their state returns to 5.
    */
   private void updateEvent() {
      if(this.fadingOut && this.pageActive) {
         if(this.wipeStep * 16 < 240) {
            ++this.wipeStep;
            return;
         }

         this.wipeStep = -7;
         this.sceneState = 5;
         this.fadingOut = false;
         return;
      }

      if(!this.actorsMoving && this.delayFrames == 0) {
         this.executeCommand();
      } else if(this.delayFrames > 0) {
         --this.delayFrames;
      }

      if(this.followTarget) {
         this.cameraX = this.targetActor.pixelX;
         this.cameraY = this.targetActor.pixelY;
      }

      if(this.actorsMoving) {
         this.hero.update();

         // Only the actors named in 'M' commands are ticked during an event; other actors stay
         // frozen.
         for(int i = 0; i < this.movedActors.size(); ++i) {
            ((Actor)this.movedActors.elementAt(i)).update();
         }
      }

      // eventCount is only raised in the shown code, so this clear happens whenever it is 0.
      if(eventCount == 0) {
         this.movedActors.removeAllElements();
         this.actorsMoving = false;
      }

   }

   private void paintEvent(Graphics graphics) {
      if(this.fadingOut && this.pageActive) {
         this.paintFade(graphics);
      } else {
         this.mapView.paint(graphics, this.cameraX, this.cameraY);
      }

   }

   /**
    * Splits dialogEntries[dialogIndex] at each '&', and each '&' ends one piece. "ab&cd&" gives
    * ["ab", "cd"]. A text with no '&' gets one appended, so "ab" gives ["ab"]. Text after the last
    * '&' is dropped: "ab&cd" gives ["ab"].
    */
   private void parseDialog() {
      this.wordCount = 0;
      this.phraseCount = 0;
      this.wordStart = 0;
      this.sceneTimer = 0;
      this.pageIndex = 0;
      this.sentence = this.dialogEntries[this.dialogIndex];

      for(int i = 0; i < this.sentence.length(); ++i) {
         if(this.sentence.charAt(i) == '&') {
            ++this.wordCount;
         }
      }

      if(this.wordCount == 0) {
         ++this.wordCount;
         this.sentence = this.sentence + "&";
      }

      this.words = new String[this.wordCount];

      for(int i = 0; i < this.sentence.length(); ++i) {
         if(this.sentence.charAt(i) == '&') {
            this.words[this.phraseCount] = this.sentence.substring(this.wordStart, i);
            ++this.phraseCount;
            this.wordStart = i + 1;
         }
      }

   }

   /**
    * For portrait dialog, each piece starts with one side digit and a two-character image name,
    * and the rest is the text. A piece "1XYtext" gives side 1, portrait XY.png and "text", wrapped
    * to 162 pixels. sceneTimer is the speaker index here, and parseDialog has just reset it to 0.
    */
   private void showDialog() {
      this.collided = false;
      this.parseDialog();
      if(this.dialogKind == 0) {
         this.side = Integer.parseInt(this.words[this.sceneTimer].substring(0, 1));
         this.portraitName = this.words[this.sceneTimer].substring(1, 3);
         this.portrait = loadImage(this.portraitName);
         this.words[this.sceneTimer] = this.words[this.sceneTimer].substring(3);
         this.wordLines = this.wrapText(this.words[this.sceneTimer], 162);
      }

      this.sceneState = 7;
   }

   /**
    * Uses a fixed number of characters per line (width/charWidth) and cuts the text without
    * looking for word breaks. With charWidth 12 and width 162, perLine is 13, so 30 characters
    * give 3 lines (13, 13, 4) and 2 pages of 2 lines. wrappedLineCount and pageCount are left for
    * paintDialogPage and onKeyDialog.
    */
   public final String[] wrapText(String text, int width) {
      int perLine = width / charWidth;
      if(text.length() % perLine == 0) {
         this.wrappedLineCount = text.length() / perLine;
      } else {
         this.wrappedLineCount = text.length() / perLine + 1;
      }

      if(this.wrappedLineCount % 2 == 0) {
         this.pageCount = this.wrappedLineCount / 2;
      } else {
         this.pageCount = this.wrappedLineCount / 2 + 1;
      }

      String[] lines = new String[this.wrappedLineCount];
      for(int i = 0; i < this.wrappedLineCount; ++i) {
         if(i == this.wrappedLineCount - 1) {
            lines[i] = text.substring(perLine * i);
         } else {
            lines[i] = text.substring(perLine * i, perLine * (1 + i));
         }
      }

      return lines;
   }

   private void endDialog() {
      this.sceneState = 5;
      this.sceneTimer = 0;
      this.collided = false;
   }

   /**
    * Only the single-line style counts frames, closing after 16. Portrait dialog waits for keys,
    * and there sceneTimer keeps its role as the speaker index.
    */
   private void updateDialogWait() {
      if(this.dialogKind == 1) {
         ++this.sceneTimer;
      }

      if(this.sceneTimer > 15) {
         this.endDialog();
      }

   }

   /**
    * Down, 8 or confirm advances a page. On the last page of a speaker it moves to the next
    * speaker, parsing the side, portrait and text as showDialog does. After the last speaker it
    * ends the dialog and returns to the event state.
    */
   private void onKeyDialog(int key) {
      if(this.dialogKind == 0 && (key == -2 || key == KEY_NUM8 || key == -6 || key == -5 || key == KEY_NUM5)) {
         if(this.pageIndex == this.pageCount - 1) {
            this.reachEnd = true;
         } else {
            ++this.pageIndex;
         }

         if(this.reachEnd) {
            this.reachEnd = false;
            if(this.sceneTimer == this.wordCount - 1) {
               this.endDialog();
            } else {
               ++this.sceneTimer;
               this.pageIndex = 0;
               this.side = Integer.parseInt(this.words[this.sceneTimer].substring(0, 1));
               this.portraitName = this.words[this.sceneTimer].substring(1, 3);
               this.portrait = loadImage(this.portraitName);
               this.words[this.sceneTimer] = this.words[this.sceneTimer].substring(3);
               this.wordLines = this.wrapText(this.words[this.sceneTimer], 162);
            }
         }
      }

      if(this.dialogKind == 1 && (key == -2 || key == KEY_NUM8 || key == -6 || key == -5 || key == KEY_NUM5)) {
         this.endDialog();
      }

   }

   /**
    * Draws the text four times in shadowColor, offset one pixel left, right, up and down, then
    * once in fillColor on top, giving a one-pixel outline.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int shadowColor, int fillColor, int anchor) {
      graphics.setFont(font);
      graphics.setColor(shadowColor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(fillColor);
      graphics.drawString(text, x, y, anchor);
   }

   private void paintDialog(Graphics graphics) {
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
      graphics.setClip(0, 0, 240, 320);
      switch(this.dialogKind) {
         case 0:
            this.paintDialogPage(graphics, this.pageIndex);
            return;
         case 1:
            this.paintDialogPanel(graphics, 0, 50);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString(this.words[0], 120, 65, Graphics.TOP | Graphics.HCENTER);
            break;
         default:
            break;
      }
   }

   /**
    * Item rewards add or subtract rewardAmount from itemCounts[rewardId]. Money rewards add or
    * subtract rewardId itself. Party rewards set party[rewardId] to its own index (join) or to -1
    * (leave). Every kind ends on the reward panel, sceneState 9.
    */
   private void applyReward() {
      if(this.rewardIsLoss == 0) {
         this.audio.load("getGood");
         MidiPlayer.play(1);
      }

      this.sceneTimer = 0;
      if(this.rewardKind == 0) {
         if(this.rewardIsLoss == 0) {
            this.itemCounts[this.rewardId] += this.rewardAmount;
         } else {
            this.itemCounts[this.rewardId] -= this.rewardAmount;
         }
      }

      if(this.rewardKind == 1) {
         if(this.rewardIsLoss == 0) {
            this.money += this.rewardId;
         } else {
            this.money -= this.rewardId;
         }
      }

      if(this.rewardKind == 2) {
         if(this.rewardIsLoss == 0) {
            this.party[this.rewardId] = this.rewardId;
         } else {
            this.party[this.rewardId] = -1;
         }
      }

      this.sceneState = 9;
   }

   private void endReward() {
      MidiPlayer.stop();
      this.sceneState = 5;
      this.sceneTimer = 0;
   }

   /**
    * A party change closes the next frame without showing a panel. Item and money rewards close
    * after 20 frames or on a confirm key.
    */
   private void updateReward() {
      ++this.sceneTimer;
      if(this.rewardKind == 2) {
         this.endReward();
      }

      if(this.sceneTimer >= 20) {
         this.endReward();
      }

   }

   private void onKeyReward(int key) {
      if(key == -6 || key == KEY_NUM5 || key == -5) {
         this.endReward();
      }

   }

   private void paintReward(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
      if(this.rewardKind == 0) {
         this.paintDialogPanel(graphics, 0, 50);
         graphics.setColor(16777215);
         if(this.rewardIsLoss == 0) {
            graphics.drawString("获得" + GameData.itemNames[this.rewardId] + " " + this.rewardAmount + "个", 120, 65, Graphics.TOP | Graphics.HCENTER);
         }

         if(this.rewardIsLoss == 1) {
            graphics.drawString("失去" + GameData.itemNames[this.rewardId] + " " + this.rewardAmount + "个", 120, 65, Graphics.TOP | Graphics.HCENTER);
         }
      }

      if(this.rewardKind == 1) {
         this.paintDialogPanel(graphics, 0, 50);
         graphics.setColor(16777215);
         if(this.rewardIsLoss == 0) {
            graphics.drawString("获得金钱" + this.rewardId + "两", 120, 65, Graphics.TOP | Graphics.HCENTER);
         }

         if(this.rewardIsLoss == 1) {
            graphics.drawString("花费金钱" + this.rewardId + "两", 120, 65, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   /**
    * sceneState 12 makes the next frame call enterStage. pageActive is cleared so the new map
    * stays hidden until a script 'V' condition shows it.
    */
   private void startStageChange() {
      this.sceneState = 12;
      this.sceneTimer = 0;
      this.encounterTimer = 0;
      this.idBase = 0;
      this.pageActive = false;
   }

   private void resetToMap() {
      this.sceneState = 5;
      this.sceneTimer = 0;
   }

   /**
    * Loads the map, marks this stage's recorded chests as open, loads the stage script and dialog,
    * then moves to the event state so the script can start at once.
    */
   private void enterStage() {
      this.mapView.loadMap(this.stage);
      this.refreshLevel();
      this.turnCounter = 0;
      if(this.stage != 0) {
         int count = this.stageStarts[this.stage] - this.stageStarts[this.stage - 1];

         for(int i = 0; i < count; ++i) {
            for(int m = 0; m < this.actors.size(); ++m) {
               Actor actor;
               if((actor = (Actor)this.actors.elementAt(m)).group == 0 && actor.actorId == this.openedChestIds[this.stageStarts[this.stage - 1] + i]) {
                  actor.animIndex = 1;
               }
            }
         }
      }

      this.loadScript(this.stage);
      this.resetToMap();
   }

   private void setEventMove() {
      this.sceneState = 15;
   }

   private void finishMove() {
      this.sceneState = 5;
      this.sceneTimer = 0;
   }

   /**
    * Steps the camera toward the target by scrollSpeed on each axis and snaps when closer than one
    * step. From 100 to target 110 at speed 4 it goes 104, 108, 110. Arrival is checked before
    * stepping, so the state ends one frame after reaching the target.
    */
   private void updateMove() {
      if(this.cameraX == this.targetX && this.cameraY == this.targetY) {
         this.finishMove();
      }

      if(Math.abs(this.targetX - this.cameraX) < this.scrollSpeed) {
         this.cameraX = this.targetX;
      } else {
         this.cameraX = this.targetX > this.cameraX ? this.cameraX + this.scrollSpeed : this.cameraX - this.scrollSpeed;
      }

      if(Math.abs(this.targetY - this.cameraY) < this.scrollSpeed) {
         this.cameraY = this.targetY;
      } else {
         this.cameraY = this.targetY > this.cameraY ? this.cameraY + this.scrollSpeed : this.cameraY - this.scrollSpeed;
      }

   }

   private void paintMove(Graphics graphics) {
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
   }

   private void startCredits(int arg) {
      this.sceneState = 13;
      this.sceneTimer = 0;
   }

   private void endCredits() {
      this.sceneState = 5;
      this.sceneTimer = 0;
   }

   private void onKeyCredits(int key) {
      if(key == -6 || key == KEY_NUM5 || key == -5) {
         this.endCredits();
      }

   }

   /**
    * Reuses introLines as credits, drawn from 320 - sceneTimer so the text rises 2 pixels per
    * frame.
    */
   private void paintCredits(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.setFont(font);
      int top = 320 - this.sceneTimer;

      for(int i = 0; i < this.introLines.length; ++i) {
         graphics.drawString(this.introLines[i], 120, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.drawImage(this.menuArrow, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Ends after 160 frames, when the start line has moved up 320 pixels.
    */
   private void updateCredits() {
      this.sceneTimer += 2;
      if(this.sceneTimer >= 320) {
         this.endCredits();
      }

   }

   /**
    * Begins the wipe to black. updateWipe runs wipeStep from -7 to 15 and then clears pageActive,
    * so the map stays hidden afterwards.
    */
   private void startTransition() {
      this.sceneTimer = 0;
      this.sceneState = 17;
   }

   private void paintWipe(Graphics graphics) {
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
      this.paintWipeIn(graphics);
   }

   private void updateWipe() {
      if(this.wipeStep * 16 < 240) {
         ++this.wipeStep;
      } else {
         this.wipeStep = -7;
         this.sceneState = 5;
         this.pageActive = false;
      }

   }

   /**
    * Shows the map again (pageActive true) behind the fade that uncovers it.
    */
   private void startFade() {
      this.sceneTimer = 0;
      this.pageActive = true;
      this.sceneState = 18;
   }

   private void paintFade(Graphics graphics) {
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
      this.paintFadeOut(graphics);
   }

   private void updateFade() {
      if(this.wipeStep * 16 < 240) {
         ++this.wipeStep;
      } else {
         this.wipeStep = -7;
         this.sceneState = 5;
      }

   }

   /**
    * In each 16-pixel row, eight squares shrinking by 2 pixels (16, 14, ... 2) are drawn starting
    * at column wipeStep, and everything left of that column is filled. As wipeStep goes from -7 to
    * 15, the black edge crosses the 15 columns of the screen.
    */
   private void paintWipeIn(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);

      for(int row = 0; row < 20; ++row) {
         int size = 16;

         for(int col = 0; col < 8; ++col) {
            graphics.setColor(0);
            graphics.fillRect((col + this.wipeStep) * 16, row * 16, size, size);
            size -= 2;
            if(size <= 0) {
               size = 0;
            }
         }

         graphics.setColor(0);
         // At wipeStep 15 this fill is 240 pixels wide, so the whole row is black when the wipe
         // ends.
         graphics.fillRect(0, row * 16, this.wipeStep * 16, 16);
      }

   }

   /**
    * The reverse of paintWipeIn. Cells near column 7 + wipeStep are covered more (uncovered width
    * 16 - inset goes 0, 2, ... 14), and everything right of that column is black. At wipeStep -7
    * the whole screen is black, and at 15 the fill starts past the right edge.
    */
   private void paintFadeOut(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);

      for(int row = 0; row < 20; ++row) {
         int inset = 16;

         for(int col = 0; col < 8; ++col) {
            graphics.setColor(0);
            graphics.fillRect((col + this.wipeStep) * 16 + inset, row * 16, 16 - inset, 16);
            graphics.fillRect((col + this.wipeStep) * 16, row * 16 + inset, 16, 16 - inset);
            graphics.fillRect((7 + this.wipeStep) * 16, row * 16, 240 - (7 + this.wipeStep) * 16, 16);
            inset -= 2;
            if(inset <= 0) {
               inset = 0;
            }
         }
      }

   }

   /**
    * Loops the fail track and makes sure both fail images are loaded before switching to state 19.
    */
   private void showFailScreen() {
      this.sceneTimer = 0;
      this.audio.load("fail");
      MidiPlayer.play(-1);
      if(this.dialogFrame == null) {
         this.dialogFrame = loadImage("fail");
      }

      if(this.failImage == null) {
         this.failImage = loadImage("FailImg");
      }

      this.sceneState = 19;
   }

   private void onKeyFail(int key) {
      if(key != 0) {
         MidiPlayer.stop();
         this.enterMenu();
         this.failImage = null;
      }

   }

   /**
    * dialogFrame holds a 21x17 corner at (0, 0) and an edge piece beside it. Top and bottom edges
    * are tiled every 21 pixels through clips, the side edges use the edge piece rotated 90
    * degrees, and the three other corners are mirrored or rotated copies of the first.
    */
   private void paintFrameBorder(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      int cols = (width + x - 42) / 21 + 1;
      for(int col = 0; col < cols; ++col) {
         graphics.setClip(x + 21 + 21 * col, y, 21, 17);
         graphics.drawImage(this.dialogFrame, x + 21 + 21 * (col - 1), y, 0);
         graphics.setClip(x + 21 + 21 * col, y + height - 17, 21, 17);
         graphics.drawImage(this.dialogFrame, x + 21 + 21 * (col - 1), y + height - 3, 0);
      }

      int rows = (height - 34) / 17 + 1;
      for(int row = 0; row < rows; ++row) {
         graphics.setClip(x, y + 17 + 17 * row, 3, 21);
         drawImageClipped(graphics, this.dialogFrame, 21, 0, 21, 17, x, y + 17 + 17 * row, 0, 1);
         graphics.setClip(width + x - 3, y + 17 + 17 * row, 3, 21);
         drawImageClipped(graphics, this.dialogFrame, 21, 0, 21, 17, width + x - 3, y + 17 + 17 * row, 0, 1);
      }

      graphics.setClip(x, y, 21, 17);
      graphics.drawImage(this.dialogFrame, x, y, 0);
      graphics.setClip(width + x - 21, y, 21, 17);
      drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, width + x - 21, y, 0, 4);
      graphics.setClip(x, y + height - 17, 21, 17);
      drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, x, y + height - 17, 0, 5);
      graphics.setClip(width + x - 21, y + height - 17, 21, 17);
      drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, width + x - 21, y + height - 17, 0, 2);
      graphics.setClip(x, y, width + x, height);
   }

   private void paintFailScreen(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(this.failImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(16711680);
      graphics.setFont(font);
      graphics.drawString("任意键返回菜单", 120, 40, Graphics.TOP | Graphics.HCENTER);
   }

   private void updateFailWait() {
      if(this.sceneTimer <= 120) {
         this.sceneTimer += 2;
      }

   }

   /**
    * A choice entry is split like a dialog: piece 0 is the question, and pieces 1 and 2 are the
    * two options drawn by paintChoice.
    */
   private void startChoice() {
      this.parseDialog();
      this.sceneState = 14;
      this.sceneTimer = 0;
   }

   private void endChoice() {
      this.sceneState = 5;
      this.sceneTimer = 0;
   }

   /**
    * The choice is added to the running line's flag before the '#' at the end of that line adds 1.
    * A flag that starts at 0 ends at 1 for the first option or 2 for the second, and later 'E'
    * conditions branch on that.
    */
   private void updateChoice() {
      if(this.confirmPressed) {
         this.confirmPressed = false;
         this.flagBytes[this.scriptIndex] += (byte)this.choice;
         this.endChoice();
      }

   }

   /**
    * Left or right (including keys 4 and 6) toggles between the two options. Confirm only sets a
    * flag, which updateChoice handles on the next frame.
    */
   private void onKeyChoice(int key) {
      if(key == -3 || key == -4 || key == KEY_NUM4 || key == KEY_NUM6) {
         this.choice = this.choice == 0 ? 1 : 0;
      }

      if(key == -6 || key == KEY_NUM5 || key == -5) {
         this.confirmPressed = true;
      }

   }

   private void paintChoice(Graphics graphics) {
      this.mapView.paint(graphics, this.cameraX, this.cameraY);
      this.paintDialogPanel(graphics, 0, 50);
      graphics.setColor(16777215);
      graphics.drawString(this.words[0], 10, 60, 0);
      if(this.choice == 0) {
         graphics.setColor(16711680);
         graphics.drawString(this.words[1], 20, 60 + lineHeight, 0);
         graphics.setColor(16777215);
         graphics.drawString(this.words[2], 100, 60 + lineHeight, 0);
      } else {
         graphics.setColor(16777215);
         graphics.drawString(this.words[1], 20, 60 + lineHeight, 0);
         graphics.setColor(16711680);
         graphics.drawString(this.words[2], 100, 60 + lineHeight, 0);
      }

   }

   /**
    * Loads "/name.png" from the application jar. On an IOException it logs the name and returns
    * null, so callers draw with whatever image reference results.
    */
   public static Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage("/" + name + ".png");
      } catch (IOException e) {
         System.out.print("LOAD Image error.........".concat(name));
      }

      return image;
   }

   /**
    * 1.bin is read as a run of int length prefixes, each followed by that many bytes of an image,
    * with one image per entry of chapterOffsets. On an IOException it stops, leaving the remaining
    * sheets null.
    */
   public final void loadStageImages() {
      this.fightScene = new BattleScene(this);
      TileMap.sheets = new Image[this.chapterOffsets.length];
      InputStream resourceAsStream = this.getClass().getResourceAsStream("/1.bin");
      DataInputStream stream = new DataInputStream(resourceAsStream);

      try {
         for(int i = 0; i < this.chapterOffsets.length; ++i) {
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            TileMap.sheets[i] = Image.createImage(data, 0, data.length);
         }
      } catch (IOException e) {
         return;
      } finally {
         try {
            stream.close();
            resourceAsStream.close();
         } catch (IOException e) {
         }

      }

   }

   public final void refreshLevel() {
      this.mapView.loadFlips();
   }

   private void loadScript(int index) {
      int length = scripts[index].length;
      this.scriptLines = new String[length];

      for(int i = 0; i < length; ++i) {
         this.scriptLines[i] = scripts[index][i];
      }

      this.scriptBase = this.scriptBases[index];
      this.scriptLoop = 0;
      this.scriptPos = 0;
      if(this.chapterLengths[this.stage] != 0) {
         this.loadDialogs(index);
      }

   }

   /**
    * Tests lines from scriptPos onward and fires only the first line whose condition holds. The
    * next scan resumes after that line and wraps to scriptLoop after the last, so at most one
    * event starts per frame. Tests can have side effects (the 'T' count, and the hint flags and
    * collided from 'U' and 'N'), even on lines that fail.
    */
   private void runScript() {
      if(this.scriptLines != null) {
         for(int idx = this.scriptPos; idx < this.scriptLines.length; ++idx) {
            if(this.checkScriptLine(idx)) {
               this.scriptIndex = this.scriptBase + idx;
               this.scriptPos = idx + 1;
               if(this.scriptPos == this.scriptLines.length) {
                  this.scriptPos = this.scriptLoop;
               }

               this.eventLine = this.scriptLines[idx];

               int at;
               // Finds '@' so that only the command part is kept in eventLine for executeCommand.
               for(at = 0; this.eventLine.charAt(at) != '@'; ++at) {
               }

               this.eventLine = this.eventLine.substring(at + 1, this.eventLine.length());
               this.beginEvent();
               return;
            }

            if(idx == this.scriptLines.length - 1) {
               this.scriptPos = this.scriptLoop;
            }
         }

      }
   }

   // 解析 '@' 之前的触发条件
   private boolean checkScriptLine(int index) {
      // Tokens are read left to right and cut off the front of line as they are consumed. '&'
      // stops with false unless condMet is true, and '|' stops with true if condMet is true.
      // Example on stage 1, "T01&E051&E070@...": the first test raises turnCounter to 1, so T01
      // holds; then flagBytes[5] must be 1 and flagBytes[7] must be 0.
      String line = this.scriptLines[index];

      char charAt;
      while((charAt = line.charAt(0)) != '@') {
         if(charAt == '|') {
            if(this.condMet) {
               return true;
            }

            line = line.substring(1, line.length());
            continue;
         }

         if(charAt == '&') {
            if(this.condMet) {
               line = line.substring(1, line.length());
               continue;
            }

            return false;
         }

         // 'S' plus one hex digit compares against resultCode and consumes it on a match, so a
         // battle outcome triggers only one line.
         if(charAt == 'S') {
            if(parseHex(line, 1, 1) == this.resultCode) {
               this.resultCode = -1;
               this.condMet = true;
            } else {
               this.condMet = false;
            }

            line = line.substring(2);
            continue;
         }

         // 'V' always holds and also turns map drawing back on. That is how a newly loaded stage
         // becomes visible once its first line runs.
         if(charAt == 'V') {
            this.pageActive = true;
            this.condMet = true;
            line = line.substring(1);
            continue;
         }

         // Each T test counts up to 10 before comparing, so T01 holds only on the first test after
         // entering a stage, T02 on the second, and so on. A line that fails for another reason
         // still uses up its count.
         if(charAt == 'T') {
            if(this.turnCounter < 10) {
               ++this.turnCounter;
            }

            int arg1 = parseHex(line, 1, 2);
            if(this.turnCounter == arg1) {
               this.condMet = true;
            } else {
               this.condMet = false;
            }

            line = line.substring(3);
            continue;
         }

         // 'E' plus a two-digit flag index and a one-digit value holds when the flag is exactly
         // that value. "E070" holds while flagBytes[7] is 0.
         if(charAt == 'E') {
            int arg1 = parseHex(line, 1, 2);
            int arg2 = parseHex(line, 3, 3);
            if(this.flagBytes[arg1] == arg2) {
               this.condMet = true;
            } else {
               this.condMet = false;
            }

            line = line.substring(4);
            continue;
         }

         // Turns the held key into a class: 1 for confirm (keys 5, -6, -5), 2 for down or 8, 3 for
         // up, 2, left or 4, 4 for right. It then compares the class with the two-digit argument.
         // "K01" means the hero is pressing confirm.
         if(charAt == 'K') {
            int arg1 = parseHex(line, 1, 2);
            if(this.keyMask != 512 && this.keyMask != 65536 && this.keyMask != 262144) {
               if(!this.isKeyPressed(2) && !this.isKeyPressed(4096)) {
                  if(!this.isKeyPressed(1) && !this.isKeyPressed(64) && !this.isKeyPressed(4) && !this.isKeyPressed(256)) {
                     if(this.isKeyPressed(8)) {
                        this.keyState = 4;
                     }
                  } else {
                     this.keyState = 3;
                  }
               } else {
                  this.keyState = 2;
               }
            } else {
               this.keyState = 1;
            }

            if(this.keyState == arg1) {
               this.condMet = true;
               line = line.substring(3);
            } else {
               this.condMet = false;
               line = line.substring(3);
            }

            this.keyState = 0;
            continue;
         }

         // 'C' takes four two-digit tile numbers: left, top, right, bottom, all inclusive.
         // "C1d081d08" covers only tile (29, 8), so the hero's pixel position must lie in x 464 to
         // 480 and y 128 to 144.
         if(charAt == 'C') {
            this.condMet = inBounds(this.hero.camX, this.hero.camY, parseHex(line, 1, 2) * 16, parseHex(line, 3, 4) * 16, parseHex(line, 5, 6) * 16 + 16, parseHex(line, 7, 8) * 16 + 16);
            line = line.substring(9);
            continue;
         }

         // 'U' takes an actor id and a tile rectangle like 'C' (11 characters). It holds when the
         // hero is in the rectangle, and it also turns that actor's hint on or off, except for
         // group-0 actors on stages 2, 14 and 15, which never get a hint.
         if(charAt == 'U') {
            int arg1 = parseHex(line, 1, 2);
            int hx = this.hero.camX;
            int hy = this.hero.camY;
            int left = parseHex(line, 3, 4) * 16;
            int top = parseHex(line, 5, 6) * 16;
            int right = parseHex(line, 7, 8) * 16 + 16;
            int bottom = parseHex(line, 9, 10) * 16 + 16;

            for(int m = 0; m < this.actors.size(); ++m) {
               Actor actor;
               if((actor = (Actor)this.actors.elementAt(m)).actorId == arg1) {
                  this.condMet = inBounds(hx, hy, left, top, right, bottom);
                  if(this.condMet) {
                     this.collided = true;
                  }

                  if(this.stage != 2 && this.stage != 14 && this.stage != 15 || actor.group != 0) {
                     actor.hintEnabled = this.condMet;
                  } else {
                     actor.hintEnabled = false;
                  }
               }
            }

            line = line.substring(11);
            continue;
         }

         // 'N' takes an actor id. It holds when the hero is within 16 pixels around that actor's
         // tile and faces its centre, and it then marks collided. It is false when no actor has
         // that id. Group-0 actors on stage 4 get no hint.
         if(charAt == 'N') {
            this.condMet = false;
            int arg1 = parseHex(line, 1, 2);
            int hx = this.hero.camX;
            int hy = this.hero.camY;
            int n = 0;

            while(n < this.actors.size()) {
               Actor actor;
               if((actor = (Actor)this.actors.elementAt(n)).actorId != arg1) {
                  this.condMet = false;
                  ++n;
                  continue;
               }

               this.condMet = inBounds(hx, hy, actor.pixelX - 16, actor.pixelY - 16, actor.pixelX + 32, actor.pixelY + 32) & isInDirection(hx, hy, actor.pixelX + 8, actor.pixelY + 8, this.hero.facing);
               if(this.condMet) {
                  this.collided = true;
               }

               if(this.stage == 4 && actor.group == 0) {
                  actor.hintEnabled = false;
               } else {
                  actor.hintEnabled = this.condMet;
               }
               break;
            }

            line = line.substring(3);
            continue;
         }

         // Same proximity and facing test as 'N', but it leaves the actor's hint alone.
         if(charAt == 'X') {
            this.condMet = false;
            int arg1 = parseHex(line, 1, 2);
            int hx = this.hero.camX;
            int hy = this.hero.camY;
            int n = 0;

            while(n < this.actors.size()) {
               Actor actor;
               if((actor = (Actor)this.actors.elementAt(n)).actorId != arg1) {
                  this.condMet = false;
                  ++n;
                  continue;
               }

               this.condMet = inBounds(hx, hy, actor.pixelX - 16, actor.pixelY - 16, actor.pixelX + 32, actor.pixelY + 32) & isInDirection(hx, hy, actor.pixelX + 8, actor.pixelY + 8, this.hero.facing);
               if(this.condMet) {
                  this.collided = true;
               }
               break;
            }

            line = line.substring(3);
            continue;
         }

         // 'H' is 5 characters. H2nnn holds when money is at least nnn, with fff meaning 5000:
         // "H20c8" needs 200. H0iin holds when itemCounts[ii] >= n: "H02f5" needs 5 of item 47.
         // H1ii? holds when hero ii has joined.
         if(charAt == 'H') {
            int arg1;
            if((arg1 = parseHex(line, 1, 1)) == 2) {
               int arg2;
               if((arg2 = parseHex(line, 2, 4)) == 4095 && this.money >= 5000) {
                  this.condMet = true;
               } else if(arg2 != 4095 && this.money >= arg2) {
                  this.condMet = true;
               } else {
                  this.condMet = false;
               }
            } else {
               int arg2 = parseHex(line, 2, 3);
               int arg3 = parseHex(line, 4, 4);
               if(arg1 == 0) {
                  if(this.itemCounts[arg2] >= arg3) {
                     this.condMet = true;
                  } else {
                     this.condMet = false;
                  }
               } else if(arg1 == 1) {
                  if(this.party[arg2] == arg2) {
                     this.condMet = true;
                  } else {
                     this.condMet = false;
                  }
               }
            }

            line = line.substring(5);
         }
      }

      return this.condMet;
   }

   // 把 from 到 to 位置的十六进制字符解析为整数
   private static int parseHex(String text, int from, int to) {
      // Reads the characters from 'from' to 'to' inclusive as a base-16 number. Only digits and
      // lower-case a to f are expected: a character whose code minus '0' exceeds 16 is treated as
      // a letter. "1d" gives 1*16 + 13 = 29.
      int value = 0;

      for(int idx = from; idx < to + 1; ++idx) {
         int digit;
         if((digit = text.charAt(idx) - 48) > 16) {
            digit = text.charAt(idx) - 97 + 10;
         }

         if(idx != to) {
            digit <<= 4 * (to - idx);
         }

         value += digit;
      }

      return value;
   }

   // 执行 '@' 之后的事件命令，每次只执行一条
   private void executeCommand() {
      // An event with no lines left ends here. Input unblocks and play returns to map walking.
      if(this.eventLine == null) {
         this.endEvent();
         this.sceneState = 1;
         return;
      }

      boolean allowNext = true;
      System.out.println(this.eventLine);

      // Runs the first command and then stops at the next one unless '&' joins them, so
      // "D001C0024" shows the dialog in this call and turns the actor in a later one. A '#' right
      // after the last command is still handled in the same call.
      while(true) {
         char charAt;
         try {
            charAt = this.eventLine.charAt(0);
         } catch (Exception e) {
            break;
         }

         // '#' ends the line and adds 1 to its flag byte, which is what makes conditions such as
         // "E..0" stop matching after the event has run once.
         if(charAt == '#') {
            this.flagBytes[this.scriptIndex]++;
            this.eventLine = null;
            break;
         }

         if(charAt != '&' && !allowNext) {
            return;
         }

         allowNext = false;
         if(charAt == '&') {
            allowNext = true;
            continue;
         }

         switch(charAt) {
            // 'A' is 9 characters: id digit, two-digit kind, tile x, tile y, facing digit. Kinds 0
            // to 2 are hero slots: a missing hero is created at the average level of the current
            // party plus 1 (levels 4 and 6 give 6), and an existing one only moves the leading
            // hero. Larger kinds spawn an actor of type kind - 5.
            case 'A': {
               int arg1 = parseHex(this.eventLine, 1, 1);
               int arg2 = parseHex(this.eventLine, 2, 3);
               int arg3 = parseHex(this.eventLine, 4, 5);
               int arg4 = parseHex(this.eventLine, 6, 7);
               int arg5 = parseHex(this.eventLine, 8, 8);
               if(arg2 <= 2) {
                  if(this.heroes[arg2] == null) {
                     int count = 0;
                     int sum = 0;

                     for(int m = 0; m < this.party.length; ++m) {
                        if(this.party[m] >= 0) {
                           ++count;
                           sum += this.heroes[m].stats[10];
                        }
                     }

                     this.createHero(arg3, arg4, arg5, arg2, sum / count + 1);
                  } else {
                     this.hero.facing = arg5;
                     this.hero.setPosition(arg3 * 16 + 8, arg4 * 16 + 8);
                  }
               } else {
                  this.spawnItem(arg3, arg4, arg5, arg2, arg1);
               }

               this.eventLine = this.eventLine.substring(9);
               continue;
            }
            case 'B':
               // Places both the hero and the camera at the top-left pixel of a tile, with no +8
               // centring.
               this.cameraX = this.hero.camX = parseHex(this.eventLine, 1, 2) * 16;
               this.cameraY = this.hero.camY = parseHex(this.eventLine, 3, 4) * 16;
               this.eventLine = this.eventLine.substring(5);
               continue;
            // 'C' is 5 characters. C0 sets the facing of the hero (id ff) or an actor's animIndex,
            // and direction f turns the actor toward the hero through getDirection. C1 sets the
            // hero's state or an actor's animIndex. C2ff moves the hero up one tile. C3 copies,
            // for each hero, the same stat pairs that createHero sets equal.
            case 'C': {
               int arg1 = parseHex(this.eventLine, 1, 1);
               int arg2 = parseHex(this.eventLine, 2, 3);
               if(arg1 == 0) {
                  int arg3 = parseHex(this.eventLine, 4, 4);
                  if(arg2 == 255) {
                     this.hero.facing = arg3;
                  } else if(arg3 == 15) {
                     for(int m = 0; m < this.actors.size(); ++m) {
                        Actor actor;
                        if((actor = (Actor)this.actors.elementAt(m)).actorId == arg2) {
                           actor.animIndex = getDirection(this.hero.camX, this.hero.camY, actor.pixelX + 8, actor.pixelY + 8);
                        }
                     }
                  } else {
                     for(int m = 0; m < this.actors.size(); ++m) {
                        Actor actor;
                        if((actor = (Actor)this.actors.elementAt(m)).actorId == arg2) {
                           actor.animIndex = arg3;
                        }
                     }
                  }
               } else if(arg1 == 1) {
                  int arg3 = parseHex(this.eventLine, 4, 4);
                  if(arg2 == 255) {
                     this.hero.state = arg3;
                  } else {
                     for(int m = 0; m < this.actors.size(); ++m) {
                        Actor actor;
                        if((actor = (Actor)this.actors.elementAt(m)).actorId == arg2) {
                           actor.animIndex = arg3;
                        }
                     }
                  }
               } else if(arg1 == 2) {
                  if(arg2 == 255) {
                     this.hero.camY -= 16;
                  }
               } else if(arg1 == 3) {
                  for(int m = 0; m < 3; ++m) {
                     if(this.heroes[m] != null) {
                        this.heroes[m].stats[6] = this.heroes[m].stats[7];
                        this.heroes[m].stats[8] = this.heroes[m].stats[9];
                     }
                  }
               }

               this.eventLine = this.eventLine.substring(5);
               continue;
            }
            // 'D' takes a style digit and a two-digit entry index. Dialog or choice states take
            // over from state 5, so the rest of the line waits until the player closes them.
            case 'D':
               this.dialogKind = (byte)parseHex(this.eventLine, 1, 1);
               this.dialogIndex = (byte)parseHex(this.eventLine, 2, 3);
               if(this.dialogKind != 2) {
                  this.showDialog();
               } else {
                  this.startChoice();
               }

               this.eventLine = this.eventLine.substring(4);
               continue;
            // Writes sceneState straight from the script, for example to leave the event state.
            case 'E':
               this.sceneState = (byte)parseHex(this.eventLine, 1, 2);
               this.eventLine = this.eventLine.substring(3);
               continue;
            // 'F' with ff toggles hero visibility, with ee stops the camera follow, and with any
            // other id makes the camera follow the first actor with that id.
            case 'F': {
               int arg1;
               if((arg1 = parseHex(this.eventLine, 1, 2)) == 255) {
                  this.heroVisible = !this.heroVisible;
               } else if(arg1 != 238) {
                  for(int m = 0; m < this.actors.size(); ++m) {
                     Actor actor;
                     if((actor = (Actor)this.actors.elementAt(m)).actorId == arg1) {
                        this.targetActor = actor;
                        this.followTarget = true;
                        break;
                     }
                  }
               } else {
                  this.followTarget = false;
               }

               this.eventLine = this.eventLine.substring(3);
               continue;
            }
            // 'G' is 7 characters: loss digit, kind digit, then arguments. Kind 3 adds
            // storyLines[id] to quests or removes entries whose first two characters give that id,
            // without showing a panel. "G102f05" removes 5 of item 47, and kind 1 reads a
            // four-digit money amount.
            case 'G':
               this.rewardIsLoss = (byte)parseHex(this.eventLine, 1, 1);
               this.rewardKind = (byte)parseHex(this.eventLine, 2, 2);
               if(this.rewardKind == 3) {
                  this.rewardId = parseHex(this.eventLine, 3, 4);
                  if(this.rewardIsLoss == 0) {
                     this.quests.addElement(GameData.storyLines[this.rewardId]);
                  } else {
                     for(int m = 0; m < this.quests.size(); ++m) {
                        if(Integer.parseInt(this.quests.elementAt(m).toString().substring(0, 2)) == this.rewardId) {
                           this.quests.removeElementAt(m);
                        }
                     }
                  }
               } else {
                  if(this.rewardKind == 0) {
                     this.rewardId = parseHex(this.eventLine, 3, 4);
                     this.rewardAmount = parseHex(this.eventLine, 5, 6);
                  } else if(this.rewardKind == 1) {
                     this.rewardId = parseHex(this.eventLine, 3, 6);
                     this.rewardAmount = 0;
                  } else if(this.rewardKind == 2) {
                     this.rewardId = parseHex(this.eventLine, 3, 4);
                     this.rewardAmount = 0;
                  }

                  this.applyReward();
               }

               this.eventLine = this.eventLine.substring(7);
               continue;
            // 'I' moves the camera to a tile position (x at the tile's left edge, y at its
            // centre), or back to the hero for ffff, through sceneState 15.
            case 'I':
               if(parseHex(this.eventLine, 1, 2) == 255 && parseHex(this.eventLine, 3, 4) == 255) {
                  this.targetX = this.hero.camX;
                  this.targetY = this.hero.camY;
               } else {
                  this.targetX = parseHex(this.eventLine, 1, 2) * 16;
                  this.targetY = parseHex(this.eventLine, 3, 4) * 16 + 8;
               }

               this.setEventMove();
               this.eventLine = this.eventLine.substring(5);
               continue;
            case 'J':
               this.openGameMenu(parseHex(this.eventLine, 1, 2));
               this.eventLine = this.eventLine.substring(3);
               continue;
            case 'K':
               this.difficulty = parseHex(this.eventLine, 1, 2);
               this.eventLine = this.eventLine.substring(3);
               continue;
            // 'L' removes every actor with the given id and frees its tile in the map's occupancy
            // layer. ff removes nothing.
            case 'L': {
               int arg1;
               if((arg1 = parseHex(this.eventLine, 1, 2)) != 255) {
                  for(int m = 0; m < this.actors.size(); ++m) {
                     Actor actor;
                     if((actor = (Actor)this.actors.elementAt(m)).actorId == arg1) {
                        this.setTile(actor.pixelX / 16, actor.pixelY / 16, (short)0);
                        this.actors.removeElementAt(m);
                     }
                  }
               }

               this.eventLine = this.eventLine.substring(3);
               continue;
            }
            case 'M': {
               int arg1 = parseHex(this.eventLine, 1, 2);
               int arg2 = parseHex(this.eventLine, 3, 4);
               int arg3 = parseHex(this.eventLine, 5, 6);
               int arg4 = parseHex(this.eventLine, 7, 7);
               // 'M' (8 characters): moves the hero (id 255) or an actor. 255 in a coordinate
               // means the hero's position. A direction of 'f' (15) leaves facing unchanged. Each
               // move raises eventCount, which must return to 0 before movedActors are dropped.
               if(arg1 == 255) {
                  // Hero targets are tile centres (tile*16 + 8). A coordinate of ff keeps the
                  // hero's current value on that axis.
                  int destX;
                  if(arg2 == 255) {
                     destX = this.hero.camX;
                  } else {
                     destX = arg2 * 16 + 8;
                  }

                  int destY;
                  if(arg3 == 255) {
                     destY = this.hero.camY;
                  } else {
                     destY = arg3 * 16 + 8;
                  }

                  this.hero.setGoal(destX, destY);
                  this.hero.state = 13;
                  if(arg4 == 15) {
                     this.autoStep = true;
                     ++eventCount;
                  } else {
                     this.hero.facing = arg4;
                     ++eventCount;
                     this.actorsMoving = true;
                  }
               } else {
                  // The actor is added to movedActors before it is given its target, so the facing
                  // loop below also turns every actor already moved in this event.
                  for(int m = 0; m < this.actors.size(); ++m) {
                     Actor actor;
                     if((actor = (Actor)this.actors.elementAt(m)).actorId == arg1) {
                        this.movedActors.addElement(actor);
                        if(arg2 == 255) {
                           arg2 = this.hero.camX;
                        } else {
                           arg2 = arg2 * 16 + 8;
                        }

                        if(arg3 == 255) {
                           arg3 = this.hero.camY;
                        } else {
                           arg3 = arg3 * 16 + 8;
                        }

                        actor.setTarget(arg2, arg3);
                        actor.state = 2;
                        if(arg4 == 15) {
                           ++eventCount;
                        } else {
                           ++eventCount;

                           for(int k = 0; k < this.movedActors.size(); ++k) {
                              ((Actor)this.movedActors.elementAt(k)).animIndex = arg4;
                           }

                           if(this.autoStep) {
                              this.hero.facing = toHeroFacing(arg4);
                           }

                           this.actorsMoving = true;
                        }
                     }
                  }
               }

               this.eventLine = this.eventLine.substring(8);
               continue;
            }
            // 'O' sets a flag byte to a value outright: "O260" resets flagBytes[0x26].
            case 'O':
               this.flagBytes[parseHex(this.eventLine, 1, 2)] = (byte)parseHex(this.eventLine, 3, 3);
               this.eventLine = this.eventLine.substring(4);
               continue;
            // 'P' holds the next command back by the given number of frames.
            case 'P':
               this.delayFrames = parseHex(this.eventLine, 1, 2);
               this.eventLine = this.eventLine.substring(3);
               continue;
            case 'Q':
               this.startCredits(parseHex(this.eventLine, 1, 2));
               this.eventLine = this.eventLine.substring(3);
               continue;
            // 'R' sets a new stage and puts the camera at the centre of the given tile, then
            // requests a stage change. The map loads on the next frame and the rest of the line
            // runs in the new stage's event state.
            case 'R': {
               this.stage = parseHex(this.eventLine, 1, 2);
               int arg1 = parseHex(this.eventLine, 3, 4);
               int arg2 = parseHex(this.eventLine, 5, 6);
               this.cameraX = arg1 * 16 + 8;
               this.cameraY = arg2 * 16 + 8;
               this.startStageChange();
               this.eventLine = this.eventLine.substring(7);
               continue;
            }
            case 'S':
               this.fightType = parseHex(this.eventLine, 1, 2);
               // 'S' selects an enemy group from enemyGroups by index and starts a scripted battle.
               // fightType 3 turns a loss into result code 2 instead of the fail screen.
               this.enemyIds = enemyGroups[this.fightType];
               // fightId 1 marks a scripted fight, so a win returns to this event and not to free
               // walking.
               this.startBattle(1);
               this.eventLine = this.eventLine.substring(3);
               continue;
            // T0 fades the map in and T1 wipes it out. Both leave state 5 until wipeStep has made
            // its 22 steps.
            case 'T': {
               if(parseHex(this.eventLine, 1, 1) == 0) {
                  this.startFade();
               } else {
                  this.startTransition();
               }

               this.eventLine = this.eventLine.substring(2);
               continue;
            }
            // 'V' spawns an actor of the given kind on a free tile beside the hero, chosen from
            // the hero's facing.
            case 'V': {
               int arg1 = parseHex(this.eventLine, 1, 2);
               int arg2 = parseHex(this.eventLine, 3, 4);
               this.spawnBesideHero(this.hero.facing, arg1, arg2);
               this.eventLine = this.eventLine.substring(5);
               continue;
            }
            default:
               continue;
         }
      }

      // Reached only after a '#' or an empty line. It clears the condition result so the next
      // script scan starts from false.
      this.condMet = false;
   }

   /**
    * Turns an eight-way actor direction into a hero facing: 0 and 1 give 1, 2 and 3 give 0, 4 and
    * 5 give 2, 6 and 7 give 3.
    */
   private static int toHeroFacing(int value) {
      int result;
      if(value / 2 == 0) {
         result = 1;
      } else if(value / 2 == 1) {
         result = 0;
      } else {
         result = value / 2;
      }

      return result;
   }

   /**
    * Fills the panel with one colour, then tiles its edges from panelTile in 21-pixel pieces. Side
    * pieces are drawn rotated 90 and 270 degrees, and corners are mirrored copies of the top-left
    * one. The right edge is fixed at x 219 to 223.
    */
   private void paintDialogPanel(Graphics graphics, int x, int y) {
      graphics.setClip(x, y, 240, panelHeight);
      graphics.setColor(7776746);
      graphics.fillRect(x, y, 240, panelHeight);
      int cols = (240 - x * 2 - 42) / 21 + 1;

      for(int col = 0; col < cols; col++) {
         graphics.setClip(x + 21 * (col + 1), y, 21, 17);
         graphics.drawImage(this.panelTile, x + 21 + 21 * (col - 1), y, 0);
         graphics.setClip(x + 21 * (col + 1), y + panelHeight - 17, 21, 17);
         drawImageClipped(graphics, this.panelTile, 21, 0, 21, 17, x + 21 * (col + 1), y + panelHeight - 17, 0, 5);
      }

      int rows = (panelHeight - 34) / 17 + 1;

      for(int row = 0; row < rows; row++) {
         graphics.setClip(x, y + 17 * (row + 1), 17, 21);
         drawImageClipped(graphics, this.panelTile, 21, 0, 21, 17, x, y + 17 * (row + 1), 0, 1);
         graphics.setClip(223, y + 17 * (row + 1), 17, 21);
         drawImageClipped(graphics, this.panelTile, 21, 0, 21, 17, 223, y + 17 * (row + 1), 0, 3);
      }

      graphics.setClip(x, y, 21, 17);
      graphics.drawImage(this.panelTile, x, y, 0);
      graphics.setClip(223, y, 17, 21);
      drawImageClipped(graphics, this.panelTile, 0, 0, 21, 17, 219, y, 0, 4);
      graphics.setClip(x, y + panelHeight - 17, 21, 17);
      drawImageClipped(graphics, this.panelTile, 0, 0, 21, 17, x, y + panelHeight - 17, 0, 5);
      graphics.setClip(223, y + panelHeight - 17, 21, 17);
      drawImageClipped(graphics, this.panelTile, 0, 0, 21, 17, 219, y + panelHeight - 17, 0, 2);
   }

   private void paintDialogPage(Graphics graphics, int page) {
      graphics.setFont(font);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.setClip(0, 0, 240, 320);
      switch(this.side) {
         case 0:
            this.paintDialogPanel(graphics, 0, 0);
            directGraphics.drawImage(this.portrait, 4, panelHeight - 4, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            if(page == this.pageCount - 1 && this.wrappedLineCount % 2 == 1) {
               graphics.drawString(this.wordLines[page * 2], 66, 8, 0);
            } else {
               graphics.drawString(this.wordLines[page * 2], 66, 8, 0);
               graphics.drawString(this.wordLines[page * 2 + 1], 66, lineHeight + 9, 0);
            }

            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 0, panelHeight - 17, 0, 5);
            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 219, panelHeight - 17, 0, 2);
            return;
         case 1:
            this.paintDialogPanel(graphics, 0, 0);
            graphics.drawImage(this.portrait, 236, panelHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            if(page == this.pageCount - 1 && this.wrappedLineCount % 2 == 1) {
               graphics.drawString(this.wordLines[page * 2], 15, 8, 0);
            } else {
               graphics.drawString(this.wordLines[page * 2], 15, 8, 0);
               graphics.drawString(this.wordLines[page * 2 + 1], 15, lineHeight + 9, 0);
            }

            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 0, panelHeight - 17, 0, 5);
            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 219, panelHeight - 17, 0, 2);
            return;
         case 2:
            this.paintDialogPanel(graphics, 0, 320 - panelHeight);
            directGraphics.drawImage(this.portrait, 4, 316, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            if(page == this.pageCount - 1 && this.wrappedLineCount % 2 == 1) {
               graphics.drawString(this.wordLines[page * 2], 66, 320 - panelHeight + 8, 0);
            } else {
               graphics.drawString(this.wordLines[page * 2], 66, 320 - panelHeight + 8, 0);
               graphics.drawString(this.wordLines[page * 2 + 1], 66, 320 - panelHeight + lineHeight + 9, 0);
            }

            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 0, 303, 0, 5);
            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 219, 303, 0, 2);
            return;
         case 3:
            this.paintDialogPanel(graphics, 0, 320 - panelHeight);
            graphics.drawImage(this.portrait, 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            if(page == this.pageCount - 1 && this.wrappedLineCount % 2 == 1) {
               graphics.drawString(this.wordLines[page * 2], 15, 320 - panelHeight + 8, 0);
            } else {
               graphics.drawString(this.wordLines[page * 2], 15, 320 - panelHeight + 8, 0);
               graphics.drawString(this.wordLines[page * 2 + 1], 15, 320 - panelHeight + lineHeight + 9, 0);
            }

            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 0, 303, 0, 5);
            drawImageClipped(graphics, this.dialogFrame, 0, 0, 21, 17, 219, 303, 0, 2);
            break;
         default:
            break;
      }

   }

   /**
    * Inclusive range test on both axes. If a bound pair is given high to low, it tests the
    * reversed range, so x = 5 with left 10 and right 0 is inside.
    */
   private static boolean inBounds(int x, int y, int left, int top, int right, int bottom) {
      if(left > right) {
         if(x > left || x < right) {
            return false;
         }
      } else if(x < left || x > right) {
         return false;
      }

      if(top > bottom) {
         if(y > top || y < bottom) {
            return false;
         }
      } else if(y < top || y > bottom) {
         return false;
      }

      return true;
   }

   /**
    * Builds the hero from base stats and adds (level - 1) times the growth values to six stats.
    * Level 3 therefore adds growth twice. Stats 6 and 8 are then set equal to 7 and 9, and
    * stats[10] stores the level used for later averages.
    */
   private void createHero(int x, int y, int facing, int index, int level) {
      this.heroes[index] = new Hero(this, GameData.baseStats[index], x, y, facing);
      int steps = level - 1;
      this.heroes[index].stats[1] += GameData.levelGrowth[index][0] * steps;
      this.heroes[index].stats[2] += GameData.levelGrowth[index][1] * steps;
      this.heroes[index].stats[3] += GameData.levelGrowth[index][2] * steps;
      this.heroes[index].stats[4] += GameData.levelGrowth[index][3] * steps;
      this.heroes[index].stats[7] += GameData.levelGrowth[index][4] * steps;
      this.heroes[index].stats[9] += GameData.levelGrowth[index][5] * steps;
      this.heroes[index].stats[6] = this.heroes[index].stats[7];
      this.heroes[index].stats[8] = this.heroes[index].stats[9];
      this.heroes[index].stats[10] = level;
   }

   /**
    * The actor's type is kind - 5 and its id is idBase + extra. The tile's occupancy layer is set
    * to -kind, which spawnBesideHero reads as taken because it is no longer 0.
    */
   private void spawnItem(int tileX, int tileY, int facing, int kind, int extra) {
      Actor actor = new Actor(this, kind - 5, tileX * 16, tileY * 16, facing, this.idBase + extra);
      this.actors.addElement(actor);
      this.setTile(tileX, tileY, (short)(-kind));
   }

   /**
    * Stops the music and pauses when the canvas is hidden. showNotify does nothing, so play
    * resumes only when a key is pressed on the pause screen.
    */
   public final void hideNotify() {
      this.stopMusic();
      this.paused = true;
   }

   public final void showNotify() {
   }

   /**
    * Writes one record in this order: difficulty, money, stage, hero x and y, the 3 party ints,
    * every stat of each joined hero, 250 flag bytes, 61 item ints, 35 chest bytes, the quest
    * count, then each quest's two-digit id. loadGame reads the same order, so both methods must
    * change together.
    */
   public final void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("game1", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeInt(this.difficulty);
            out.writeInt(this.money);
            out.writeInt(this.stage);
            out.writeInt(this.hero.camX);
            out.writeInt(this.hero.camY);

            for(int i = 0; i < this.party.length; ++i) {
               out.writeInt(this.party[i]);
            }

            for(int i = 0; i < this.heroes.length; ++i) {
               if(this.party[i] != -1) {
                  int length = this.heroes[i].stats.length;

                  for(int j = 0; j < length; ++j) {
                     out.writeInt(this.heroes[i].stats[j]);
                  }
               }
            }

            for(int i = 0; i < this.flagBytes.length; ++i) {
               out.writeByte(this.flagBytes[i]);
            }

            for(int i = 0; i < this.itemCounts.length; ++i) {
               out.writeInt(this.itemCounts[i]);
            }

            for(int i = 0; i < this.openedChestIds.length; ++i) {
               out.writeByte(this.openedChestIds[i]);
            }

            out.writeInt(this.quests.size());

            for(int i = 0; i < this.quests.size(); ++i) {
               out.writeInt(Integer.parseInt(this.quests.elementAt(i).toString().substring(0, 2)));
            }
         } catch (IOException e) {
         }

         byte[] data = bytes.toByteArray();
         try {
            // An empty store gets a new record, and otherwise record 1 is overwritten, so exactly
            // one save slot exists.
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }
      System.out.println("save is end");
   }

   /**
    * Returns false only when the store opens and holds no records.
    */
   private static boolean saveExists() {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("game1", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Each joined hero is first recreated at level 1 so the slot exists, and then every stat is
    * overwritten from the record, which assumes the same stats length that saveGame wrote. Quests
    * are rebuilt from storyLines by their stored ids. A read error stops loading at that point and
    * keeps whatever was read so far.
    */
   public final void loadGame() {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("game1", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         try {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream source = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(source);
            this.difficulty = in.readInt();
            this.money = in.readInt();
            this.stage = in.readInt();
            this.hero.camX = in.readInt();
            this.hero.camY = in.readInt();

            for(int i = 0; i < this.party.length; ++i) {
               this.party[i] = in.readInt();
            }

            int length = this.heroes[0].stats.length;

            for(int i = 0; i < this.party.length; ++i) {
               if(this.party[i] != -1) {
                  this.createHero(1, 1, 1, i, 1);

                  for(int j = 0; j < length; ++j) {
                     this.heroes[i].stats[j] = in.readInt();
                  }
               }
            }

            for(int i = 0; i < this.flagBytes.length; ++i) {
               this.flagBytes[i] = in.readByte();
            }

            for(int i = 0; i < this.itemCounts.length; ++i) {
               this.itemCounts[i] = in.readInt();
            }

            for(int i = 0; i < this.openedChestIds.length; ++i) {
               this.openedChestIds[i] = in.readByte();
            }

            int count = in.readInt();
            this.quests.removeAllElements();

            for(int i = 0; i < count; ++i) {
               this.quests.addElement(GameData.storyLines[in.readInt()]);
            }
         } catch (Exception e) {
         }

         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes layer 1 of a map cell, which spawnItem, command 'L' and spawnBesideHero use to mark a
    * tile as taken (non-zero) or free (0).
    */
   public final void setTile(int x, int y, short value) {
      this.mapView.cells[y][x][1] = value;
   }

   // 从 dialog.bin 读取本章对话，以 '*' 分隔
   private void loadDialogs(int chapter) {
      // Skips the byte lengths of all earlier chapters, reads the entry count and one UTF string,
      // and splits it at '*'. Each entry lies between two stars and the last one runs to the end:
      // "*a*b*c" gives "a", "b", "c". Text before the first star is dropped.
      int lastStar = -1;
      int index = 0;
      String content = null;
      InputStream resourceAsStream = this.getClass().getResourceAsStream("/dialog.bin");
      DataInputStream stream = new DataInputStream(resourceAsStream);

      try {
         int offset = 0;
         for(int i = 0; i < chapter; ++i) {
            offset += this.chapterLengths[i];
         }

         stream.readFully(new byte[offset]);
         // A length of 0 in chapterLengths skips loading in loadScript, leaving the previous
         // dialogEntries in place.
         this.dialogEntries = new String[stream.readInt()];
         content = stream.readUTF().trim();
         System.out.println(content);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            resourceAsStream.close();
         } catch (IOException e) {
         }

      }

      for(int i = 0; i < content.length(); ++i) {
         if(i == content.length() - 1) {
            this.dialogEntries[index] = content.substring(lastStar + 1);
         }

         if(content.charAt(i) == '*') {
            if(lastStar >= 0) {
               this.dialogEntries[index] = content.substring(lastStar + 1, i);
               ++index;
            }

            lastStar = i;
         }
      }

   }

   /**
    * Draws the source rectangle (srcX, srcY, width, height) of image at (x, y) after a transform:
    * 0 none, 1, 2 and 3 rotations of 90, 180 and 270, 4 a horizontal mirror, 5 a vertical mirror.
    * The offsets move the transformed image so the wanted part lands in the clip. The clip is
    * reset to the full screen afterwards.
    */
   public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int mode) {
      if(mode == 0) {
         graphics.setClip(x, y, width, height);
         graphics.drawImage(image, x - srcX, y - srcY, anchor);
         graphics.setClip(0, 0, 240, 320);
      } else if(mode == 1) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(x, y, width, height);
         directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), anchor, 90);
         graphics.setClip(0, 0, 240, 320);
      } else if(mode == 2) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(x, y, width, height);
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), anchor, 180);
         graphics.setClip(0, 0, 240, 320);
      } else if(mode == 3) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(x, y, width, height);
         directGraphics.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, anchor, 270);
         graphics.setClip(0, 0, 240, 320);
      } else if(mode == 4) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(x, y, width, height);
         // For a 42-pixel-wide image with srcX 0 and width 21, this draws at x - 21. The mirrored
         // columns that fall inside the clip are source columns 0 to 20, reversed.
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
         graphics.setClip(0, 0, 240, 320);
      } else if(mode == 5) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(x, y, width, height);
         directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), anchor, DirectGraphics.FLIP_VERTICAL);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Does nothing while the battle scene's imageDrawMode is 0. In mode 1 it picks a DirectGraphics
    * transform by mode, and mode 4 is a plain draw.
    */
   public final void drawImageMode(Graphics graphics, Image image, int mode, int x, int y) {
      if(this.fightScene.imageDrawMode == 0) {
         return;
      }

      if(this.fightScene.imageDrawMode == 1) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         switch(mode) {
            case 0:
               directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
               return;
            case 1:
               directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_VERTICAL);
               return;
            case 2:
               directGraphics.drawImage(image, x, y, 0, 16474);
               return;
            case 3:
               directGraphics.drawImage(image, x, y, 0, 16654);
               return;
            case 4:
               graphics.drawImage(image, x, y, 0);
               return;
            case 5:
               directGraphics.drawImage(image, x, y, 0, 180);
               return;
            case 6:
               directGraphics.drawImage(image, x, y, 0, 90);
               return;
            case 7:
               directGraphics.drawImage(image, x, y, 0, 270);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Gives the eight-way value an actor should face to look toward the hero: 2 when the hero is
    * below and at least as far vertically, 6 when the hero is to the right and mainly sideways, 4
    * when to the left, and 0 otherwise. It uses integer division, so |dy/dx| >= 1 means the
    * vertical distance is at least the horizontal one.
    */
   private static int getDirection(int x1, int y1, int x2, int y2) {
      if(y1 < y2 && (x1 == x2 || Math.abs((y1 - y2) / (x1 - x2)) >= 1)) {
         return 2;
      } else if(x1 > x2 && Math.abs((y1 - y2) / (x1 - x2)) < 1) {
         return 6;
      } else if(x1 < x2 && Math.abs((y1 - y2) / (x1 - x2)) < 1) {
         return 4;
      } else {
         return 0;
      }
   }

   /**
    * Tests whether point 2 lies in the hero's facing direction from point 1. Directions 0 and 1
    * need it above or below and mostly vertical, 2 and 3 left or right and mostly sideways, and 4
    * to 7 one diagonal quadrant, edges included. A hero at (100, 100) facing 0 sees (100, 80).
    */
   private static boolean isInDirection(int x1, int y1, int x2, int y2, int dir) {
      if(dir == 0 && y2 < y1 && (x1 == x2 || Math.abs((y1 - y2) / (x1 - x2)) >= 1)) {
         return true;
      } else if(dir == 1 && y2 > y1 && (x1 == x2 || Math.abs((y1 - y2) / (x1 - x2)) >= 1)) {
         return true;
      } else if(dir == 2 && x2 < x1 && Math.abs((y1 - y2) / (x1 - x2)) < 1) {
         return true;
      } else if(dir == 3 && x2 > x1 && Math.abs((y1 - y2) / (x1 - x2)) < 1) {
         return true;
      } else if(dir == 4 && x2 <= x1 && y2 <= y1) {
         return true;
      } else if(dir == 5 && x2 >= x1 && y2 <= y1) {
         return true;
      } else if(dir == 6 && x2 <= x1 && y2 >= y1) {
         return true;
      } else if(dir == 7 && x2 >= x1 && y2 >= y1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tries the hero's neighbouring tiles in a fixed order and takes the first whose occupancy
    * layer is 0, falling back to a third tile without checking it. Facings 0, 4 and 5 try left,
    * right, then below; 1, 6 and 7 try left, right, then above; 2 and 3 try above, below, then a
    * side. The new actor is given a facing for each case.
    */
   private void spawnBesideHero(int facing, int arg2, int arg3) {
      switch(facing) {
         case 0:
         case 4:
         case 5:
            if(this.mapView.cells[this.hero.camY / 16][this.hero.camX / 16 - 1][1] == 0) {
               this.spawnItem(this.hero.camX / 16 - 1, this.hero.camY / 16, 2, arg2, arg3);
            } else if(this.mapView.cells[this.hero.camY / 16][this.hero.camX / 16 + 1][1] == 0) {
               this.spawnItem(this.hero.camX / 16 + 1, this.hero.camY / 16, 2, arg2, arg3);
            } else {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 + 1, 2, arg2, arg3);
            }

            return;
         case 1:
         case 6:
         case 7:
            if(this.mapView.cells[this.hero.camY / 16][this.hero.camX / 16 - 1][1] == 0) {
               this.spawnItem(this.hero.camX / 16 - 1, this.hero.camY / 16, 0, arg2, arg3);
            } else if(this.mapView.cells[this.hero.camY / 16][this.hero.camX / 16 + 1][1] == 0) {
               this.spawnItem(this.hero.camX / 16 + 1, this.hero.camY / 16, 0, arg2, arg3);
            } else {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 - 1, 0, arg2, arg3);
            }

            return;
         case 2:
            if(this.mapView.cells[this.hero.camY / 16 - 1][this.hero.camX / 16][1] == 0) {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 - 1, 4, arg2, arg3);
            } else if(this.mapView.cells[this.hero.camY / 16 + 1][this.hero.camX / 16][1] == 0) {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 + 1, 4, arg2, arg3);
            } else {
               this.spawnItem(this.hero.camX / 16 + 1, this.hero.camY / 16, 4, arg2, arg3);
            }

            return;
         case 3:
            if(this.mapView.cells[this.hero.camY / 16 - 1][this.hero.camX / 16][1] == 0) {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 - 1, 6, arg2, arg3);
            } else if(this.mapView.cells[this.hero.camY / 16 + 1][this.hero.camX / 16][1] == 0) {
               this.spawnItem(this.hero.camX / 16, this.hero.camY / 16 + 1, 6, arg2, arg3);
            } else {
               this.spawnItem(this.hero.camX / 16 - 1, this.hero.camY / 16, 6, arg2, arg3);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Full-screen payment screens. Both 0 (waiting) and 1 (prompt) show the mode 14 prompt.
    */
   private void paintPayState(Graphics graphics) {
      switch(this.payState) {
         case 0:
            this.paintPayMessage(graphics, 14);
            return;
         case 1:
            this.paintPayMessage(graphics, 14);
            return;
         case 27:
            this.paintPayFailed(graphics);
            return;
         case 28:
            this.paintPayMore(graphics);
            return;
         case 29:
            paintCancelled(graphics);
            return;
         case 30:
            paintShare(graphics);
            break;
         default:
            break;
      }

   }

   /**
    * Same screens as paintPayState, but states 0 and 1 show the in-battle prompt text (mode 12).
    */
   private void paintPayStateSmall(Graphics graphics) {
      switch(this.payState) {
         case 0:
            this.paintPayMessage(graphics, 12);
            return;
         case 1:
            this.paintPayMessage(graphics, 12);
            return;
         case 27:
            this.paintPayFailed(graphics);
            return;
         case 28:
            this.paintPayMore(graphics);
            return;
         case 29:
            paintCancelled(graphics);
            return;
         case 30:
            paintShare(graphics);
            break;
         default:
            break;
      }

   }

   /**
    * Payment key handling outside battle, always with mode 14. The in-battle version is
    * onBattleKey.
    */
   private void onKeyPay(int key) {
      switch(this.payState) {
         case 1:
            this.onPayKey(key, (byte)14);
            return;
         case 27:
            this.onKeyPayDialog(key);
            return;
         case 28:
            this.onKeyPayList(key);
            return;
         case 29:
            this.onKeyPayBack(key);
            return;
         case 30:
            this.onPayDone(key, (byte)14);
            break;
         default:
            break;
      }

   }

   /**
    * Uses the same fixed characters-per-line cut as wrapText, drawing each line lineHeight apart
    * without storing any counts.
    */
   private static void drawWrappedText(Graphics graphics, String text, int x, int y, int width) {
      int perLine = width / charWidth;
      int lines;
      if(text.length() % perLine == 0) {
         lines = text.length() / perLine;
      } else {
         lines = text.length() / perLine + 1;
      }

      for(int i = 0; i < lines; ++i) {
         if(i == lines - 1) {
            graphics.drawString(text.substring(i * perLine), x, y + i * lineHeight, 0);
         } else {
            graphics.drawString(text.substring(i * perLine, (i + 1) * perLine), x, y + i * lineHeight, 0);
         }
      }
   }

   /**
    * Stores savedMoney as a single int in its own "gameMoney4" store, separate from the game save,
    * overwriting record 1 once it exists.
    */
   private static void saveMoney() {
      try {
         RecordStore store = RecordStore.openRecordStore("gameMoney4", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeInt(savedMoney);
         } catch (IOException e) {
         }

         byte[] data = bytes.toByteArray();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
         RecordStoreFullException fullError = e;
         ((Throwable)e).printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      System.out.println("moneysave is end");
   }

   /**
    * Reads the single int back into savedMoney. An empty store leaves the current value.
    */
   private static void loadMoney() {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("gameMoney4", true)).getNumRecords() == 0) {
            return;
         }

         try {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream source = new ByteArrayInputStream(record);
            DataInputStream in;
            savedMoney = (in = new DataInputStream(source)).readInt();
         } catch (Exception e) {
         }

         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
         RecordStoreFullException fullError = e;
         ((Throwable)e).printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         RecordStoreNotFoundException notFound = e;
         ((Throwable)e).printStackTrace();
      } catch (RecordStoreException e) {
         RecordStoreException failure = e;
         ((Throwable)e).printStackTrace();
      }

   }

   /**
    * Runs on a worker thread, so the game loop keeps painting payState 0 while the send blocks.
    * Mode 14 uses sendWithRetry and mode 12 uses sendCode. The result becomes 27 (failed, with
    * failureReasons shown), 29 (cancelled) or 30 (succeeded), and savedMoney is persisted
    * afterwards.
    */
   private void runPayment(byte mode) {
      this.payState = 0;
      System.out.println("in run");
      byte result = 0;
      if(mode == 14) {
         result = this.payHandler.sendWithRetry((byte)14);
      }

      if(mode == 12) {
         result = this.payHandler.sendCode((byte)12);
      }

      switch(result) {
         case -1:
            this.payScroll = 0;
            this.payState = 27;
            this.payLines = SmsPayment.failureReasons;
            System.out.println("send SEND_NOREC");
            break;
         case 0:
            this.payState = 30;
            System.out.println("send SEND_SUCCESS");
            break;
         case 1:
            this.payState = 29;
            System.out.println("send SEND_USERCANCLE");
            break;
         case 2:
            this.payScroll = 0;
            this.payState = 27;
            this.payLines = SmsPayment.failureReasons;
            System.out.println("send SEND_FAIL");
            break;
         default:
            break;
      }
      System.out.println("Pay finish");
      saveMoney();
   }

   /**
    * Confirm (-6, -5, or 53, the code for '5') starts the send on a new thread so the game thread
    * is never blocked. -7 on the prompt closes the MIDlet. payReturn keeps the mode for the retry
    * screens.
    */
   private void onPayKey(int key, byte code) {
      this.payReturn = code;
      if(key != -6 && key != -5 && key != 53) {
         if(key == -7) {
            this.payState = 1;
            GameMidlet.midlet.notifyDestroyed();
         }
         return;
      }

      this.payState = 0;
      if(code == 12) {
         (new Thread() {
            private final MainCanvas canvas;

            {
               this.canvas = MainCanvas.this;
            }

            public final void run() {
               MainCanvas.runPaymentFor(this.canvas, (byte)12);
            }
         }).start();
         return;
      }

      (new Thread() {
         private final MainCanvas canvas;

         {
            this.canvas = MainCanvas.this;
         }

         public final void run() {
            MainCanvas.runPaymentFor(this.canvas, (byte)14);
         }
      }).start();
   }

   /**
    * Returns from the cancelled screen to the prompt.
    */
   private void onKeyPayBack(int key) {
      if(key == -7) {
         this.payState = 1;
      }

   }

   /**
    * After a successful in-battle activation, every party unit is refilled and stands again: its
    * action state goes to 0, its portrait and pose to idle, and the fight restarts from state 0.
    */
   private void onPayDone(int key, byte code) {
      if(key == -7) {
         if(code == 12) {
            inBattle = false;

            for(int i = 0; i < this.fightScene.partySize; ++i) {
               // units[i].partyIndex selects a party slot, whose value is the hero index, so the
               // heroes entry and the battle unit get the same refilled values.
               this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[6] = this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[7];
               this.fightScene.units[i].hp = this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[7];
               this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[8] = this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[9];
               this.fightScene.units[i].mp = this.heroes[this.party[this.fightScene.units[i].partyIndex]].stats[9];
               this.fightScene.units[i].actionState = 0;
               this.fightScene.units[i].dead = false;
               this.fightScene.heroSprites[this.fightScene.units[i].slot].action = 0;
               this.fightScene.heroSprites[this.fightScene.units[i].slot].frame = 0;
               this.fightScene.leftStatusIcons[i] = -1;
               this.fightScene.units[i].portraitFrame = 0;
            }

            this.fightScene.state = 0;
            this.fightScene.menuCursor = 0;
            this.fightScene.resultType = 0;
         } else {
            // Outside battle the success screen just returns to the in-game scene that was running
            // before the prompt.
            this.screenState = 4;
         }

         // Resets to the prompt state so the next payment screen starts from the beginning.
         this.payState = 1;
      }

   }

   /**
    * Confirm retries the send with the same mode as the last prompt, and -7 returns to the prompt.
    */
   private void onKeyPayDialog(int keyCode) {
      if(keyCode != -6 && keyCode != -5 && keyCode != 53) {
         if(keyCode == -7) {
            this.payState = 1;
         }
         return;
      }

      this.payState = 0;
      if(this.payReturn == 12) {
         (new Thread() {
            private final MainCanvas canvas;

            {
               this.canvas = MainCanvas.this;
            }

            public final void run() {
               MainCanvas.runPaymentFor(this.canvas, (byte)12);
            }
         }).start();
         return;
      }

      (new Thread() {
         private final MainCanvas canvas;

         {
            this.canvas = MainCanvas.this;
         }

         public final void run() {
            MainCanvas.runPaymentFor(this.canvas, (byte)14);
         }
      }).start();
   }

   /**
    * Scrolls payLines by one line, kept within a window of payPageSize lines. Confirm then retries
    * and -7 goes back, as on the failure screen.
    */
   private void onKeyPayList(int keyCode) {
      switch(((Canvas)this).getGameAction(keyCode)) {
         case -2:
         case 56:
            if(this.payScroll + this.payPageSize < this.payLines.length) {
               ++this.payScroll;
            }
            break;
         case -1:
         case 50:
            if(this.payScroll > 0) {
               --this.payScroll;
            }
            break;
         default:
            break;
      }

      if(keyCode != -6 && keyCode != -5 && keyCode != 53) {
         if(keyCode == -7) {
            this.payState = 1;
         }
         return;
      }

      this.payState = 0;
      if(this.payReturn == 12) {
         (new Thread() {
            private final MainCanvas canvas;

            {
               this.canvas = MainCanvas.this;
            }

            public final void run() {
               MainCanvas.runPaymentFor(this.canvas, (byte)12);
            }
         }).start();
         return;
      }

      (new Thread() {
         private final MainCanvas canvas;

         {
            this.canvas = MainCanvas.this;
         }

         public final void run() {
            MainCanvas.runPaymentFor(this.canvas, (byte)14);
         }
      }).start();
   }

   /**
    * Mode 12 shows the in-battle prompt text and other modes show the general one. Anchor 36 is
    * BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 17 is TOP|HCENTER, which put the two soft-key labels in
    * the bottom corners.
    */
   private void paintPayMessage(Graphics graphics, int mode) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.setFont(font);
      if(mode == 12) {
         drawWrappedText(graphics, this.promptTexts[1], 0, 0, 240);
         graphics.drawString("　", 120, 152, 17);
      } else {
         drawWrappedText(graphics, this.promptTexts[0], 0, 0, 240);
         graphics.drawString("　", 120, 152, 17);
      }

      graphics.drawString("　", 120, 168, 17);
      graphics.drawString("激活", 2, 318, 36);
      graphics.drawString("退出", 238, 318, 40);
   }

   private static void paintCancelled(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawString("用户取消激活", 120, 160, 17);
      graphics.drawString("返回", 238, 318, 40);
   }

   private static void paintShare(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawString("[由示例用户激活分享]", 120, 160, 17);
      graphics.drawString("返回", 238, 318, 40);
   }

   private void paintPayFailed(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawString("激活失败", 120, 10, 17);

      for(int i = 0; i < this.payLines.length; ++i) {
         graphics.drawString(this.payLines[i], 10, 26 + i * 16, 0);
      }

      graphics.drawString("继续", 2, 318, 36);
      graphics.drawString("返回", 238, 318, 40);
   }

   /**
    * Shows payPageSize lines starting at payScroll, so payLines must hold at least payScroll +
    * payPageSize lines.
    */
   private void paintPayMore(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawString("激活更多", 120, 10, 17);

      for(int i = 0; i < this.payPageSize; ++i) {
         graphics.drawString(this.payLines[i + this.payScroll], 10, 26 + i * 16, 0);
      }

      graphics.drawString("继续", 238, 318, 36);
      graphics.drawString("返回", 238, 318, 40);
   }

   /**
    * Static entry that lets the loader Timer task call the private loadScript.
    */
   public static void loadScriptFor(MainCanvas canvas, int index) {
      canvas.loadScript(index);
   }

   /**
    * Static entry that the payment threads use to call the private runPayment.
    */
   public static void runPaymentFor(MainCanvas canvas, byte mode) {
      canvas.runPayment(mode);
   }
}
