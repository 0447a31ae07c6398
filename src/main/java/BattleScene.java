/*
 * Runs a turn-based battle screen for a MIDP canvas. startBattle lays out up to three heroes from
 * the context's party and up to three monsters from context.enemyIds; update advances one tick of
 * a numeric state machine using the latched keyCode; paint draws the current frame from the same
 * fields. Every combatant lives in units, with heroes in slots 0 to 2 and monsters from slot 3,
 * and per-slot arrays such as actionQueue, effectSprites and the number-animation arrays are
 * indexed by that slot. An action moves each unit through actionState codes: the actor animates,
 * an effect plays on each queued target, the target shakes, and a number rises for 12 ticks before
 * hp changes; endTurn then picks the next side. Victory, defeat and escape go through state 50,
 * where each confirm press advances a chain of popups until finishBattle returns the outcome to
 * the context and drops the battle images.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves many battles. The constructor loads the images and animations every battle
 * shares, and startBattle rebuilds every per-battle array. startBattle must run before update,
 * which indexes units and actionQueue directly; paint returns early until loaded is set at the end
 * of startBattle.
 */
public final class BattleScene {
    public int imageDrawMode = 1;
    /**
     * Battle phase read by update. 0 is the command menu; 1, 2 and 3 pick a target for an attack,
     * skill or item; 20 and 21 are the skill and item lists; 12 runs a hero action; 13 and 14
     * choose and run a monster action; 16 to 19 handle status damage, regeneration and
     * counterattacks; 50 shows result popups, 51 checks level-ups, and 102 and 103 start a hero or
     * monster turn.
     */
    public int state = 0;
    private MainCanvas context;
    /**
     * Shared by the whole battle. nextRandom passes its values through Math.abs before callers
     * reduce them with %.
     */
    public static Random random = new Random();
    private Image[] indicatorIcons;
    private Image background;
    private Image[] monsterImages;
    private Image[] headPortraits;
    private Image blueLeftFringe;
    private Image blueLeftMiddle;
    private Image yellowLeftFringe;
    private Image yellowLeftMiddle;
    private Image blueMidFringe;
    private Image blueMidMiddle;
    private Image blackMidFringe;
    private Image blackMidMiddle;
    private Image choiceRim;
    /**
     * Digit strips. Strip 0 is used for damage and hp heals, strip 1 for mp heals, and strip 2 is
     * the small set in the status panel. digitWidths and digitHeights give the cell size of each
     * strip at the same index.
     */
    private Image[] numberImages = new Image[3];
    private Image menuSign;
    private Image signRimBlue;
    private Image signRimYellow;
    private Image[] specialIcons;
    private Image dodgeImage;
    private int[] digitWidths = {14, 14, 5};
    private int[] digitHeights = {13, 13, 7};
    private ActorSprite[] effectSprites;
    public ActorSprite[] heroSprites;
    private int backgroundId;
    /**
     * Maps context.stage to a background image number. startBattle indexes it without a bounds
     * check and raises any value of 0 or less to 1, so stages listed here as 0 load
     * background1.png.
     */
    private int[] backgroundTable = {0, 0, 0, 0, 3, 3, 4, 1, 1, 0, 0, 0, 4, 0, 0, 0, 1, 4, 4, 4, 2, 1, 1, 4, 0};
    private boolean showMenuRing = false;
    private int arenaHeight;
    private int statusPanelHeight;
    private int tick;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyConfirm;
    private boolean keyCancel;
    public int menuCursor;
    private boolean ready;
    private int menuX;
    private int menuY;
    /**
     * Highest lift of the selected command cell, as a negative y offset. drawCommandMenu lowers
     * that cell's offset by one pixel per frame until it reaches this value.
     */
    private int menuBounceLimit = -5;
    private int menuCellWidth = 19;
    private int menuCellHeight = 19;
    private int menuIconWidth = 13;
    private int menuIconHeight = 13;
    private int menuIconInsetX = 3;
    private int menuIconInsetY = 3;
    /**
     * Current vertical offset of each of the four command cells. It is reset to 0 whenever a cell
     * is not selected, so a newly selected cell rises again from its resting place.
     */
    private int[] menuBounce;
    /**
     * Slot of the hero whose turn it is. startBattle sets it to 0 and nextHero keeps it below
     * partySize. Every route in state 12 uses it as the acting unit.
     */
    private int activeIndex;
    private int statusY;
    private int portraitMargin = 18;
    /**
     * Left edges of the three 40-pixel portraits, computed in startBattle from portraitMargin and
     * portraitSpacing.
     */
    private int[] portraitX = new int[3];
    private int portraitSpacing;
    public int keyCode;
    private boolean loaded;
    /**
     * Combatants by slot. Slots 0 to 2 are heroes, with empty placeholders when the party has
     * fewer than three. Slots from 3 are monsters in enemyIds order. The array length is
     * totalSlots.
     */
    public Combatant[] units;
    /**
     * Equal to 3 + enemyCount. The layout tables have three rows, so at most three enemies fit and
     * totalSlots is at most 6; the constructor sizes the per-slot number arrays to 6 for that
     * reason.
     */
    private int totalSlots;
    /**
     * Filled by startBattle as 320 * percent / 100, indexed [number of units - 1][position].
     * Heroes use 240 minus the value so they stand on the right. Example: three units at 18, 26
     * and 14 percent give 57, 83 and 44, so heroes stand at x 183, 157 and 196.
     */
    private final int[][] xPositions = {{0}, {0, 0}, {0, 0, 0}};
    private final int[][] xPercents = {{26}, {18, 14}, {18, 26, 14}};
    private final int[][] yPositions = {{0}, {0, 0}, {0, 0, 0}};
    /**
     * For three units, 30, 48 and 66 percent of 320 give y values of 96, 153 and 211. A unit's y
     * is its baseline: monster images and number popups are drawn upward from it.
     */
    private final int[][] yPercents = {{48}, {35, 60}, {30, 48, 66}};
    /**
     * Target slots for the current action, packed from index 0 and ended by the first -1.
     * selectTarget writes it. The state-12 loop sets each entry back to -1 as its target finishes,
     * and the action is over once no entry is pending.
     */
    private int[] actionQueue;
    private int[] actorX;
    private int[] actorY;
    /**
     * Where a unit stops when it steps out to act: 10 pixels left of home for heroes and 10 pixels
     * right for monsters. actorX and actorY keep the home position the unit returns to.
     */
    private int[] approachX;
    private int[] targetIndex;
    private int[] numberOffsets;
    private int[] statusOffsets;
    /**
     * Shared horizontal bob of the cursor arrows. Each draw subtracts from it, and it returns to 0
     * once it passes -6, so the arrow slides back and forth every few frames.
     */
    private int indicatorSlide;
    private int targetType;
    private int pendingAction = -1;
    private int actionStep;
    /**
     * Sprite action the acting hero plays. It is set on confirm and replaced in state 12 by the
     * strike action once the hero reaches the target.
     */
    private int heroAction;
    private int skillCost;
    /**
     * Effect animation started on the targets. It is 1 for plain attacks, 8 for items, and the
     * skill's entry in skillEffectIds otherwise.
     */
    private int effectId;
    /**
     * startEffect sets this flag and the target's state-4 or state-12 handler clears it after one
     * update. The effect's first frame is therefore shown for a tick before advanceOnce first
     * moves it.
     */
    private boolean[] effectStarted;
    private boolean[] effectVisible;
    /**
     * Shake countdown per slot, starting at 3. Each tick moves the unit to a fixed offset from
     * savedX. When it drops below 0, it resets to 3 and the hit is resolved.
     */
    private int[] animTimers = {3, 3, 3, 3, 3, 3};
    /**
     * x position of each unit before the shake, restored when the countdown reaches 0.
     */
    private int[] savedX = new int[6];
    private boolean[] animating;
    /**
     * Rising-number state per slot. showNumber sets the value, capped at 99, and the position. The
     * handlers move the number up 2 pixels per tick and count animFrames to 12 before applying the
     * value to hp or mp.
     */
    private int[] damageValues;
    private boolean[] numberIsHeal;
    private int[] numberX;
    private int[] numberY;
    private int[] animFrames;
    /**
     * When this is set, drawNumbers shows the dodge image instead of digits, and the damage
     * handlers skip the hp change.
     */
    private boolean[] dodged;
    private int[] numberSet;
    /**
     * Hero heights used to place status icons above the sprite, indexed by partyIndex.
     */
    private int[] unitHeights;
    /**
     * Zero-based index of the acting monster; its slot is 3 + monsterTurn.
     */
    private int monsterTurn;
    /**
     * Makes the first nextMonster call of a battle start at monster 0 instead of moving past it.
     */
    private boolean firstTurn;
    private int targetSlot;
    /**
     * Ticks a monster pauses at its approach point before its effect starts. Only entry 0 is read.
     */
    private int[] waitFrames;
    private int monsterWaitCounter;
    /**
     * Rows indexed by enemy id from context.enemyIds; the column layout is listed in the static
     * initializer.
     */
    public static final int[][] monsterStats;
    public static final String[] monsterNames;
    /**
     * Names shown in the enemy skill popup, indexed by a monster skill's name id from columns 14
     * and 15 of monsterStats.
     */
    private String[] monsterSkillNames;
    private boolean battleEnded;
    private boolean skillMenuOpen;
    private boolean itemMenuOpen;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listTextIndent;
    private int listPadding;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int textBaseY;
    private int listTopY;
    private int visibleRows;
    private int rowHeight;
    private int cursorRow;
    private int rowCount;
    private int listPaddingTop;
    private int listPaddingBottom;
    private int charWidth;
    private int lineHeight;
    private int scrollOffset;
    /**
     * Read only by the escape command: 0 gives a 50 percent chance to flee, and any other value
     * makes every escape attempt pass the turn to a monster.
     */
    private int battleType;
    /**
     * Indexed [partyIndex][skill row] like the other per-hero skill tables. The row under the
     * cursor is fed to setScrollText whenever the skill list cursor moves.
     */
    private String[][] skillDescriptions;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int innerPadX;
    private int innerPadY;
    private int boxMargin;
    /**
     * Packed RGB ints passed to Graphics.setColor: the fill behind black and blue frames, the fill
     * of yellow panels, the info box text, and the popup and list text.
     */
    private int frameColor;
    private int panelColor;
    private int scrollTextColor;
    private int highlightColor;
    private int scrollClipX;
    private int scrollClipY;
    private int scrollClipWidth;
    private int scrollClipHeight;
    /**
     * Marquee state for the info box. setScrollText resets it, updateScrollText moves it once per
     * update while a list is open, and drawScrollText draws it inside its clip.
     */
    private String scrollText;
    private int scrollDelay;
    private int scrollSpeed;
    private int scrollX;
    private int scrollTextWidth;
    private boolean scrolling;
    /**
     * Turn counts set when a status lands. Outcome handlers give status 1 entry 0, status 3 entry
     * 1 and status 2 entry 2.
     */
    private int[] statusDurations;
    /**
     * Per-hero skill tables indexed [partyIndex][skill row]: MP cost, hit bonus, outcome code read
     * in state 12, and effect id. Row 1 has four entries and the other rows have three, which
     * bounds how many skills a hero at that position can list.
     */
    private int[][] skillMpCosts;
    private int[][] hitBonuses;
    private int[][] heroSkillOutcomes;
    private int[][] heroSkillEffectIds;
    /**
     * Sprite actions for a plain attack: attackActions plays at home and specialActions plays at
     * the target after the hero jumps there.
     */
    private int[] attackActions;
    private int[] specialActions;
    /**
     * Hero sprite action played for each skill, indexed like the other skill tables.
     */
    private int[][] skillActions;
    /**
     * Indexed [partyIndex][0 for attack, 1 for skills][row]. The value is the actionState the hero
     * starts in, which picks the route through state 12. 7 strikes at the target; 10 and -1 play
     * in place and then hit one target; 1 steps forward and hits every queued target.
     */
    private int[][][] actionCodes;
    /**
     * Rule that selectTarget applies once a skill is chosen; the codes are described in
     * selectTarget.
     */
    private int[][] skillTargetTypes;
    private String[] itemDescriptions;
    /**
     * Built by loadItemList from the owned items with ids 28 to 39. itemIds keeps each row's id
     * and itemCounts its count; both are null when nothing is owned.
     */
    private String[] itemNames;
    private int[] itemIds;
    private int[] itemCounts;
    /**
     * Indexed by item id - 28. Each type picks the result in state 12 case 13: 0-3 restore hp, 4-7
     * restore mp, 8-10 clear statuses, and 11 revives.
     */
    private int[] itemTypeIndices;
    /**
     * Target rules for selectTarget by item type: every type targets one living ally (1), except
     * the revive type, which targets a dead ally (5).
     */
    private int[] itemTargetTypes;
    /**
     * Amount restored by types 0 to 7. healAmount clamps the amount to what is missing, so 100
     * fully restores any unit whose maximum is 100 or less.
     */
    private int[] itemPowers;
    /**
     * Index into specialIcons per slot, or -1 for none. The left icon shows the status and the
     * right icon shows the power boost.
     */
    public int[] leftStatusIcons;
    private int[] rightStatusIcons;
    /**
     * Bob offset shared by every status icon. It moves between -1 and 1 by bobStep, and bobStep
     * flips sign at each end.
     */
    private int iconBob;
    private int bobStep;
    /**
     * Kind of the running hero action: 1 attack, 2 skill, 3 item. It decides MP spending, damage
     * formula and critical tripling.
     */
    private int actionKind;
    /**
     * Slot handled by the status-damage and regeneration states 16, 17 and 18.
     */
    private int actingIndex;
    private int expGained;
    /**
     * Factors applied to awarded exp and gold. The popups add a "*n" suffix whenever a factor is
     * not 1.
     */
    private int expMultiplier;
    /**
     * Party position of the hero that qualified in checkLevelUp, read by the level-up popup and by
     * the confirm that applies the growth.
     */
    private int levelUpIndex;
    /**
     * Rows of {item id, count} from collectDrops. rewardIndex is the row whose popup is showing.
     */
    private int[][] rewardTable;
    private int rewardIndex;
    private int goldGained;
    private int goldMultiplier;
    public int partySize;
    private int enemyCount;
    /**
     * Popup shown in state 50: 1 defeat, 2 victory, 3 escape, 4 an item reward, 5 gold, 6 exp, 7 a
     * level-up. Each confirm press in state 50 moves it along.
     */
    public int resultType;
    /**
     * Order in which drawUnits paints the slots. It is identity except while a hero strikes, when
     * that hero is moved to just after its target.
     */
    private int[] drawOrder;
    /**
     * Monster action chosen in state 13: 1 plain attack, 2 skill. Only plain attacks can trigger a
     * counterattack.
     */
    private int enemyActionType;
    private boolean showItemPopup;
    /**
     * Ticks the item popup stays up, counted down in state 12 case 24.
     */
    private int popupTimer;
    private int itemCount;
    private int itemIndex;
    private boolean showCounterPopup;
    private boolean showEnemyPopup;
    private int enemySkillIndex;
    private boolean[] numberIsCritical;
    /**
     * Hero slot and monster slot of a running counterattack in state 19.
     */
    private int counterAttacker;
    private int counterTarget;
    /**
     * Keyed by animation name for its image, and by name + "frame", "action" or "module" for its
     * tables. Nothing in this class removes entries, so animations load once per instance.
     */
    public Hashtable cache;
    /**
     * Last tables and image produced by a cache lookup or loadAnimation. The public getters return
     * these fields, so each call overwrites the previous call's result.
     */
    public int[][] actionTable;
    public int[][][] frameTable;
    public int[][] moduleTable;
    public Image cachedImage;

    static {
        // Each row has 23 columns, as read by initMonsters: 0 hp and max hp, 1 agility, 2 attack,
        // 3 defense, 4 magic attack, 5 magic defense, 6 exp, 7 attack effect id, 8 and 9 skill
        // effect ids with -1 for none, 10 and 11 hit bonuses, 12 and 13 skill outcomes, 14 and 15
        // skill name indices, 16 gold, 17 gold chance in percent, 18 drop item id, 19 drop count,
        // 20 drop chance in percent, 21 image id and 22 name index.
        monsterStats = new int[][] {
            new int[]{5, 2, 4, 3, 0, 2,  4, 0, -1, -1, -1, -1, -1, -1, -1, -1, 10, 90, -1, 0,  0, 3, 0},
            new int[]{7, 1, 5, 5, 0, 5,  5, 0, -1, -1, -1, -1, -1, -1, -1, -1, 10, 80, 28, 1, 10, 11, 1},
            new int[]{6, 1, 5, 5, 7, 3,  3, 0,  9, -1,  5, -1,  1, -1,  0, -1, 10, 80, 32, 2, 10, 11, 2},
            new int[]{15, 4, 5, 3, 0, 0, 5, 0, -1, -1, -1, -1, -1, -1, -1, -1,  0,  0, 47, 1,100,  3, 0},
            new int[]{30, 6, 17, 10, 10, 10, 15,  0,  0, -1,  5, -1,  3, -1,  2, -1,  0,  0,  51, 1, 100, 16, 3},
            new int[]{30, 7, 25, 20, 10, 10, 20, 0, 12, -1, 5, -1, 0, -1, 3, -1, 0, 0, 49, 1, 100, 9, 4 },
            new int[]{25, 4, 18, 10, 10,  7, 13, 0, 12,  -1,  5, -1, 0, -1, 4, -1,40, 100, -1, 0,100,  3, 0 },
            new int[]{20, 4, 20,  8, 10,  5, 15, 0,  9, -1,  5, -1,  1, -1,  0, -1, 40,  80, 28, 2, 10,  6, 5},
            new int[]{25, 5, 25, 10,  8,  6, 12, 0,  0, -1,  5, -1,  3, -1,  2, -1, 20,  30, 39, 1,  30, 11, 1},
            new int[]{20, 3, 20, 10, 10,  5, 14, 0, 12,-1, 5, -1, 0, -1, 5, -1, 30, 30, 14, 1, 30,  7, 6 },
            new int[]{30, 4, 20,  9, 10, 10, 15, 0, 10,-1, 5, -1, 0, -1, 6, -1, 30, 30, 37, 1, 30, 10, 7 },
            new int[]{50, 4, 30, 20, 20, 10, 17, 0,  9, -1,  5, -1,  1, -1,  0, -1, 50, 30, 38, 1, 40,  2, 8 },
            new int[]{40, 4, 34, 28, 20, 10, 20, 0, 11, -1, 5, -1, 0, -1, 7, -1, 0, 0, 52, 1, 100, 15, 9 },
            new int[]{80, 5, 41, 40, 30, 20, 40, 3, 7, -1, 5, -1, 0, -1, 8, -1, 0, 0, -1, 0, 0, 18, 10},
            new int[]{30, 3, 37, 26, 25, 15, 45, 0, 10, -1, 5, -1, 0, -1, 9, -1, 0, 0, 43, 1, 100,10, 11},
            new int[]{40, 6, 35, 25, 25, 10, 45, 0,  9, -1,  5, -1,  1, -1,  0, -1, 50, 80, 35, 1, 20,  1, 12},
            new int[]{30, 3, 40, 25, 30, 25, 40, 0,   0, -1,  5, -1,  3, -1,  2, -1, 60, 80, 31, 1, 10, 11, 1 },
            new int[]{45, 3, 35, 20, 20, 27, 50, 0,  12,-1,  5, -1,  0, -1,  4, -1, 40,100, -1, 0,100,  3, 0 },
            new int[]{70, 3, 55, 35, 50, 40, 80, 0,   12,  9,  5, 10,  0,  1,  4, 0,100,80, 35, 1, 10,  5, 13 },
            new int[]{50, 3, 55, 45, 60, 50, 70, 0,  9, 12,  5, 10,  1,  0,  1, 4,0, 0, 44, 1,100,14,14},
            new int[]{30, 4, 75, 30, 30, 30, 80, 0,  12, 9,  5, 10,  0,  1,  4, 0,100,40, 19, 1, 40,13,15},
            new int[]{40, 5, 65, 40, 30, 30, 80, 0,  12, 9,  5, 10,  0,  1,  4, 0,100,30, 34, 1, 30,4, 16},
            new int[]{60, 6, 35, 20, 30, 20, 60, 0,   0, -1, 5, -1,  3, -1,  2, -1,  0, 0, 56, 1, 100,12, 17},
            new int[]{80, 6,  70,  60,  60,  60,  5000,  0, 9, -1, 5,-1, 1, -1, 0, -1, 0, 0, 36, 1, 30, 19, 18},
            new int[]{99, 8,  90,  90,  90,  70,  5000,  0, 9, 7, 5,10, 1, 0, 0, 8, 0, 0, -1, 0, 0, 8,  19}
        };
        // Indexed by column 22 of monsterStats, whose values run from 0 to 19 and so fit these
        // twenty names.
        monsterNames = new String[] {"\u8463\u5353\u58eb\u5175", "\u6d41\u5bc7", "\u5c71\u8d3c", "\u5c71\u8d3c\u9996\u9886", "\u725b\u8f85", 
            "\u9ec4\u5dfe\u8d3c  ", "\u72fc", "\u9053\u58eb", "\u9093\u8302", "\u718a", 
            "\u5173\u7fbd", "\u6f58\u8f89", "\u7a0b\u8fdc\u5fd7", "\u534e\u96c4", "\u590f\u4faf\u6e0a", 
            "\u5b8b\u5baa", "\u4faf\u6210", "\u8eab\u6bd2\u5546\u4eba", "\u5415\u5e03", "\u53d8\u8eab\u5415\u5e03"
        };
        String[][] heroSkillNames = {{"\u8865\u7ed9", "\u661f\u9f99\u65a9", "\u9f99\u5e1d\u65a9"},
                {"\u7a81\u523a", "\u96c6\u6c14", "\u7206\u88c2\u5927\u96f7\u86c7",
                "\u771f. \u7206\u88c2\u5927\u96f7\u86c7"},
                {"\u88c2\u98ce\u65a9", "\u9b3c\u7259\u88c2\u98ce\u51fb", "\u5a01\u5413"}};
    }

    /**
     * Sets the tables that stay fixed across battles and allocates six-entry per-slot arrays,
     * matching the largest possible totalSlots. It then loads the shared images and animations.
     * Layout and units wait for startBattle.
     */
    public BattleScene(final MainCanvas context) {
        int[] offsets = {30, 38, 50, 36, 37, 43, 26, 26, 37, 38, 36, 48, 45, 41, 40, 35};
        unitHeights = new int[]{42, 42, 42};
        waitFrames = new int[]{2, 2, 2};
        monsterSkillNames = new String[]{"\u6bd2\u96fe", "\u6bd2\u7bad", "\u50ac\u7720", "\u51b2\u649e", "\u7a81\u51fb",
                "\u731b\u6251", "\u8ffd\u98ce\u5251", "\u5f00\u5c71\u722a", "\u9b3c\u7259\u70c8\u98ce\u51fb",
                "\u65ad\u9b42\u5251"};
        listTextIndent = 7;
        listPadding = 7;
        textBaseY = 8;
        charWidth = 16;
        lineHeight = 18;
        skillDescriptions = new String[][]{{"\u53ef\u5e2e\u52a9\u672c\u65b9\u5355\u4f53\u56de\u590d\u751f\u547d\u503c\u3002",
                "\u5c06\u771f\u6c14\u9644\u5728\u5251\u4e0a,\u4ee5\u7ed9\u654c\u4eba\u81f4\u547d\u4e00\u51fb\u3002",
                "\u661f\u9f99\u65a9\u7684\u5347\u7ea7\u7248,\u53ef\u5bf9\u654c\u4eba\u7fa4\u4f53\u9020\u6210\u6bc1\u706d\u6027\u7684\u6253\u51fb\u3002"},
                {"\u5f20\u98de\u7684\u770b\u5bb6\u672c\u9886\uff0c\u4f7f\u7528\u86c7\u77db\u7a81\u51fb\u3002",
                "\u96c6\u5929\u5730\u4e4b\u7cbe\u534e,3\u56de\u5408\u5185\u653b\u51fb\u529b\u7ffb\u500d\u3002",
                "\u53ec\u5524\u51fa\u4e00\u6761\u95ea\u7535\u5927\u86c7\u7ed9\u4e88\u654c\u4eba\u5f3a\u70c8\u7684\u6253\u51fb\uff01",
                "\u7206\u88c2\u5927\u96f7\u86c7\u7684\u5f3a\u5316\u7248,\u53ef\u5bf9\u654c\u4eba\u7fa4\u4f53\u9020\u6210\u6bc1\u706d\u6027\u7684\u6253\u51fb\u3002"},
                {"\u7528\u65cb\u8f6c\u7684\u9f99\u5377\u98ce\u628a\u654c\u4eba\u522e\u4e0a\u5929\u5427\u3002",
                "\u88c2\u98ce\u65a9\u7684\u5347\u7ea7\u7248,\u53ef\u7528\u731b\u70c8\u7684\u9f99\u5377\u98ce\u5bf9\u654c\u4eba\u7fa4\u4f53\u8fdb\u884c\u6253\u51fb\u3002",
                "\u5173\u7fbd\u4e00\u58f0\u543c,\u654c\u4eba\u4e5f\u8981\u6296\u4e09\u6296,\u53ef\u4f7f\u654c\u4eba\u4e2a\u4f53\u653b\u51fb\u529b\u51cf\u534a3\u56de\u5408\u3002"}};
        innerPadX = 5;
        innerPadY = 5;
        boxMargin = 20;
        frameColor = 813518;
        panelColor = 7776746;
        scrollTextColor = 13434879;
        highlightColor = 13158;
        scrollClipX = 0;
        scrollClipY = 0;
        scrollText = " ";
        statusDurations = new int[]{3, 3, 3};
        // Per-hero tables start here. Row i goes to the hero from context.party[i], as initHeroes
        // assigns by party position.
        skillMpCosts = new int[][]{{5, 20, 30}, {5, 15, 20, 10}, {10, 15, 20}};
        hitBonuses = new int[][]{{0, 5, 30}, {5, 0, 20, 25}, {5, 15, 0}};
        heroSkillOutcomes = new int[][]{{5, 0, 7}, {0, 8, 0, 7}, {7, 0, 2}};
        heroSkillEffectIds = new int[][]{{8, 6, 6}, {2, 8, 4, 5}, {7, 2, 2}};
        attackActions = new int[]{3, 3, 3};
        specialActions = new int[]{4, 4, 4};
        skillActions = new int[][]{{5, 5, 5}, {5, 5, 5, 5}, {7, 7, 5}};
        actionCodes = new int[][][]{{{7}, {10, 1, 1}}, {{7}, {1, -1, 1, 1}}, {{7}, {1, 1, 1}}};
        skillTargetTypes = new int[][]{{1, 0, 2}, {0, 1, 0, 2}, {0, 0, 2}};
        itemDescriptions = new String[]{"\u5355\u4f53\u751f\u547d\u503c+10", "\u5355\u4f53\u751f\u547d\u503c+15",
                "\u5355\u4f53\u751f\u547d\u503c+20", "\u5355\u4f53\u6062\u590d\u5168\u90e8\u751f\u547d",
                "\u5355\u4f53\u80fd\u91cf\u503c+10", "\u5355\u4f53\u80fd\u91cf\u503c+15",
                "\u5355\u4f53\u80fd\u91cf\u503c+20", "\u5355\u4f53\u6062\u590d\u5168\u90e8\u80fd\u91cf",
                "\u5355\u4f53\u6240\u6709\u72b6\u6001\u6062\u590d", "\u5355\u4f53\u6062\u590d\u4e2d\u6bd2\u72b6\u6001",
                "\u5355\u4f53\u6062\u590d\u7761\u7720\u72b6\u6001",
                "\u590d\u6d3b\uff0c\u4f46\u662f\u53ea\u56de\u590d10\u70b9\u751f\u547d\u503c"};
        // Identity mapping from id - 28 to item type, so each of the twelve battle items has its
        // own result case.
        itemTypeIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        itemTargetTypes = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5};
        itemPowers = new int[]{10, 15, 20, 100, 10, 15, 20, 100, 1, 1, 1, 1};
        leftStatusIcons = new int[6];
        rightStatusIcons = new int[6];
        iconBob = 0;
        bobStep = 1;
        expMultiplier = 1;
        goldMultiplier = 1;
        resultType = 0;
        numberIsCritical = new boolean[6];
        cache = new Hashtable(7);
        this.context = context;
        headPortraits = new Image[3];
        monsterImages = new Image[20];
        heroSprites = new ActorSprite[3];
        indicatorIcons = new Image[3];
        animating = new boolean[6];
        damageValues = new int[6];
        numberIsHeal = new boolean[6];
        numberX = new int[6];
        numberY = new int[6];
        animFrames = new int[6];
        numberSet = new int[6];
        dodged = new boolean[6];
        specialIcons = new Image[4];
        // Runs last so that cache, created above, already exists when loadAnimation stores into
        // it.
        loadImages();
    }

    /**
     * Prepares one battle from the context's stage, party and enemyIds, and keeps battleType for
     * the escape rule. It resets turn and menu state, computes the layout, loads the background,
     * hero sprites, portraits and monster images, and sets loaded only at the end so paint skips a
     * half-built battle.
     */
    public final void startBattle(int battleType) {
        showMenuRing = false;
        arenaHeight = 0;
        statusPanelHeight = 0;
        tick = 0;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyConfirm = false;
        keyCancel = false;
        menuCursor = 0;
        ready = false;
        activeIndex = 0;
        loaded = false;
        skillCost = 0;
        monsterTurn = 0;
        targetSlot = 0;
        battleEnded = false;
        scrollText = " ";
        resultType = 0;
        goldMultiplier = 1;
        expMultiplier = 1;
        backgroundId = backgroundTable[context.stage];
        if (backgroundId <= 0) {
            backgroundId = 1;
        }
        partySize = 0;
        // partySize counts entries other than -1. Heroes are later packed into slots 0 to
        // partySize - 1 in party order, so gaps in context.party never leave a hole among the hero
        // slots.
        for (int i = 0; i < context.party.length; i++) {
            if (context.party[i] != -1) {
                partySize++;
            }
        }
        enemyCount = context.enemyIds.length;
        // Monster slots start at 3 whatever the party size, so the slot layout never depends on
        // how many heroes there are.
        totalSlots = 3 + enemyCount;
        this.battleType = battleType;
        for (int i = 0; i < xPositions.length; i++) {
            for (int j = 0; j < xPositions[i].length; j++) {
                // Recomputed every battle; the results are the same each time because the percent
                // tables are final and never change.
                xPositions[i][j] = 320 * xPercents[i][j] / 100;
            }
        }
        for (int i = 0; i < yPositions.length; i++) {
            for (int j = 0; j < yPositions[i].length; j++) {
                yPositions[i][j] = 320 * yPercents[i][j] / 100;
            }
        }
        // Replaces the constructor's defaults with the canvas font metrics, which size rows, the
        // popup height and the scroll width.
        charWidth = MainCanvas.charWidth;
        lineHeight = MainCanvas.lineHeight;
        state = 0;
        menuCursor = 0;
        firstTurn = true;
        statusPanelHeight = 96;
        arenaHeight = 320 - statusPanelHeight;
        // The subtraction binds tighter than the shift, so this is (240 - 76) >> 1 = 82: four
        // 19-pixel cells centred on the 240-pixel width.
        menuX = 240 - (menuCellWidth << 2) >> 1;
        // With arenaHeight 224, menuY = 224 - 19 + 5 = 210. The -5 bounce limit leaves room for the
        // selected cell to rise.
        menuY = arenaHeight - menuCellHeight - menuBounceLimit;
        // The info box is two text lines plus padding, 200 pixels wide at a margin of 20, and sits
        // 2 pixels above the status panel. The list panel starts at 20 percent of the height above
        // the box and ends 2 pixels above it.
        boxWidth = 240 - boxMargin * 2;
        boxHeight = (lineHeight << 1) + (innerPadY << 1);
        boxX = boxMargin;
        boxY = arenaHeight - boxHeight - 2;
        panelX = boxMargin;
        panelY = (boxY - 2) * 20 / 100;
        panelWidth = 240 - boxMargin * 2;
        panelHeight = boxY - 2 - panelY;
        // (96 - 24 - 26) >> 1 = 23 centres a 24-pixel portrait plus 26 pixels of numbers in the
        // panel, so statusY is 224 + 23 + 3 = 250.
        statusY = arenaHeight + (statusPanelHeight - 24 - 26 >> 1) + 3;
        // (120 - 36) >> 1 = 42, which places portraits at x 18, 100 and 182 with 40-pixel faces.
        portraitSpacing = 120 - (portraitMargin << 1) >> 1;
        portraitX[0] = portraitMargin;
        portraitX[1] = portraitMargin + portraitSpacing + 40;
        portraitX[2] = portraitMargin + portraitSpacing * 2 + 80;
        popupX = 0;
        popupY = 0;
        popupWidth = 240;
        // One text line with textBaseY padding above and below, matching where the popups draw
        // their string.
        popupHeight = lineHeight + (textBaseY << 1);
        menuBounce = new int[4];
        for (int i = 0; i < 4; i++) {
            menuBounce[i] = 0;
        }
        showMenuRing = true;
        ready = true;
        background = loadImage(new StringBuffer().append("/battle/background").append(backgroundId).append(".png").toString());
        // Recreated every battle because releaseResources nulls the sprite slots at the end of the
        // previous one.
        heroSprites = new ActorSprite[3];
        int slot = 0;
        for (int i = 0; i < context.party.length; i++) {
            if (context.party[i] >= 0) {
                heroSprites[slot] = new ActorSprite(this,
                        new StringBuffer().append("protagonist").append(context.party[i] + 1).toString(), 100, 150);
                headPortraits[slot] = loadImage(new StringBuffer().append("/battle/headPortrait")
                        .append(context.party[i] + 1).append(".png").toString());
                slot++;
            }
        }
        // Sized by totalSlots so that slot numbers index all of these arrays directly. They are
        // rebuilt every battle because enemyCount changes.
        units = new Combatant[totalSlots];
        actorX = new int[totalSlots];
        actorY = new int[totalSlots];
        approachX = new int[totalSlots];
        numberOffsets = new int[totalSlots];
        statusOffsets = new int[totalSlots];
        actionQueue = new int[totalSlots];
        targetIndex = new int[totalSlots];
        effectSprites = new ActorSprite[totalSlots];
        effectStarted = new boolean[totalSlots];
        effectVisible = new boolean[totalSlots];
        drawOrder = new int[totalSlots];
        // Every queue entry starts at -1, so nothing is targeted until a command is chosen. Status
        // icons are cleared, and a fresh effect sprite is made for each slot.
        for (int i = 0; i < totalSlots; i++) {
            targetIndex[i] = -1;
            actionQueue[i] = -1;
            numberOffsets[i] = 0;
            statusOffsets[i] = 0;
            leftStatusIcons[i] = -1;
            rightStatusIcons[i] = -1;
            effectSprites[i] = new ActorSprite(this, "effect", 100, 150);
            drawOrder[i] = i;
        }
        // Heroes go first so slots 0 to 2 are filled before initMonsters fills slot 3 on. The
        // monster loop below needs units filled to read imageId.
        initHeroes();
        initMonsters();
        // monsterImages is indexed by image id, so monsters that share an id load into the same
        // entry.
        for (int i = 0; i < enemyCount; i++) {
            monsterImages[units[3 + i].imageId] = loadImage(new StringBuffer().append("/battle/monster")
                    .append(units[3 + i].imageId).append(".png").toString());
        }
        loaded = true;
    }

    /**
     * Layers back to front: the background, units and their effects, the status panel, target
     * arrows and hp bars, the status icons, numbers, menus and popups. The command menu comes last
     * so it stays on top.
     */
    public final void paint(Graphics graphics) {
        if (!loaded) {
            return;
        }
        graphics.setFont(MainCanvas.font);
        graphics.drawImage(background, 0, 0, 0);
        drawUnits(graphics);
        drawStatusPanel(graphics);
        // The bobbing arrow for the active hero. drawTargetIndicator hides it while that hero is
        // itself queued as a target.
        drawTargetIndicator(graphics, activeIndex, false);
        for (int i = 3; i < totalSlots; i++) {
            drawEnemyHpBar(graphics, i);
        }
        drawStatusIcons(graphics);
        drawTargets(graphics);
        drawNumbers(graphics);
        drawSkillMenu(graphics);
        drawEnemySkillPopup(graphics);
        drawItemMenu(graphics);
        drawInfoBox(graphics);
        drawCounterPopup(graphics);
        drawItemPopup(graphics);
        drawResultPopup(graphics);
        if (showMenuRing) {
            drawCommandMenu(graphics);
        }
    }

    /**
     * Runs once from the constructor. releaseResources clears none of these images, so they stay
     * for every later battle.
     */
    private void loadImages() {
        blueLeftFringe = loadImage("/battle/info/window_blue_l_fringe.png");
        blueLeftMiddle = loadImage("/battle/info/window_blue_l_middle.png");
        yellowLeftFringe = loadImage("/battle/info/window_yellow_l_fringe.png");
        yellowLeftMiddle = loadImage("/battle/info/window_yellow_l_middle.png");
        blueMidFringe = loadImage("/battle/info/window_blue_m_fringe.png");
        blueMidMiddle = loadImage("/battle/info/window_blue_m_middle.png");
        blackMidFringe = loadImage("/battle/info/window_black_m_fringe.png");
        blackMidMiddle = loadImage("/battle/info/window_black_m_middle.png");
        choiceRim = loadImage("/battle/info/choiceRim_blue_s.png");
        numberImages[0] = loadImage("/battle/number_gules_l.png");
        numberImages[1] = loadImage("/battle/number_green_l.png");
        numberImages[2] = loadImage("/battle/number_white_s.png");
        menuSign = loadImage("/battle/info/menu_sign.png");
        signRimBlue = loadImage("/battle/info/signRim_blue_l.png");
        signRimYellow = loadImage("/battle/info/signRim_yellow_l.png");
        dodgeImage = loadImage("/battle/dodge.png");
        for (int i = 0; i < 4; i++) {
            specialIcons[i] = loadImage(new StringBuffer().append("/battle/SpecialIcon").append(i + 1).append(".png").toString());
        }
        for (int i = 0; i < 3; i++) {
            indicatorIcons[i] = loadImage(new StringBuffer().append("/battle/indicator").append(i + 1).append(".png").toString());
        }
        // Puts the effect and the three hero animations into the cache up front, where they stay
        // across battles.
        loadAnimation("effect");
        loadAnimation("protagonist1");
        loadAnimation("protagonist2");
        loadAnimation("protagonist3");
    }

    /**
     * Shown while state 14 plays a monster skill. A negative enemySkillIndex leaves the window
     * with no text.
     */
    private void drawEnemySkillPopup(Graphics graphics) {
        if (!showEnemyPopup) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, popupX, popupY, popupWidth, popupHeight, panelColor, true, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        if (enemySkillIndex >= 0) {
            graphics.drawString(monsterSkillNames[enemySkillIndex], 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows the counterattacking hero's name followed by a fixed suffix while state 19 runs.
     */
    private void drawCounterPopup(Graphics graphics) {
        if (!showCounterPopup) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, popupX, popupY, popupWidth, popupHeight, panelColor, true, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        graphics.drawString(new StringBuffer().append(units[counterAttacker].name).append("\u53cd\u51fb").toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shown while state 12 case 24 counts popupTimer down. A negative itemIndex shows a fixed text
     * instead of an item name and count.
     */
    private void drawItemPopup(Graphics graphics) {
        if (!showItemPopup) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, popupX, popupY, popupWidth, popupHeight, panelColor, true, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        if (itemIndex < 0) {
            graphics.drawString("\u6ca1\u6709\u7269\u54c1", 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        graphics.drawString(new StringBuffer().append("\u83b7\u5f97:").append(GameData.itemNames[itemIndex]).append("*")
                .append(itemCount).toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
    }

    // Frame built from a corner image and a tiled edge image
    private void drawWindow(Graphics graphics, Image corner, Image edge, int x, int y, int width, int height, int color,
            boolean fill, boolean drawEdges) {
        // Resets the clip to the full 240 x 320 screen first, since earlier drawers leave narrow
        // clips behind.
        graphics.setClip(0, 0, 240, 320);
        if (fill) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
        if (drawEdges) {
            // Number of edge tiles needed to cover the span between the corners, rounded up. For
            // example, a 200-pixel width with 8-pixel corners and 8-pixel edge tiles gives 184 / 8
            // = 23 columns, and any remainder adds one more tile.
            int columns = (width - corner.getWidth() * 2) / edge.getWidth()
                    + ((width - corner.getWidth() * 2) % edge.getWidth() > 0 ? 1 : 0);
            int rows = (height - corner.getHeight() * 2) / edge.getHeight()
                    + ((height - corner.getHeight() * 2) % edge.getHeight() > 0 ? 1 : 0);
            for (int i = 0; i < columns; i++) {
                // Each column draws the same tile at the top and the bottom, and each row draws it
                // at the left and the right. The transform code handed to drawImageMode decides
                // how each copy is turned.
                drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 4,
                        x + corner.getWidth() + edge.getWidth() * i, y, 0);
                drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 1,
                        x + corner.getWidth() + edge.getWidth() * i, y + height - edge.getHeight(), 0);
            }
            for (int i = 0; i < rows; i++) {
                drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 6, x,
                        y + corner.getHeight() + edge.getHeight() * i, 0);
                drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 7, x + width - edge.getWidth(),
                        y + corner.getHeight() + edge.getHeight() * i, 0);
            }
        }
        // The corners are drawn after the edges so they cover the edge ends. With drawEdges false,
        // as for the choice rim, edge may be null because only these four calls run.
        drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 4, x, y, 0);
        drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height - corner.getHeight(), 0);
        drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x + width - corner.getWidth(), y, 0);
        drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 5, x + width - corner.getWidth(),
                y + height - corner.getHeight(), 0);
    }

    private void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        context.drawImageMode(graphics, image, transform, x, y);
    }

    /**
     * Draws one line for the current resultType. Cases 4 to 7 read rewardTable, goldGained,
     * expGained and levelUpIndex, which handleInput sets before it switches resultType to those
     * values.
     */
    private void drawResultPopup(Graphics graphics) {
        if (resultType == 0) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, popupX, popupY, popupWidth, popupHeight, panelColor, true, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        switch (resultType) {
            case 1:
                graphics.drawString("\u5931\u8d25", 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 2:
                graphics.drawString("\u6218\u6597\u80dc\u5229", 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 3:
                graphics.drawString("\u9003\u8dd1\u6210\u529f", 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 4:
                graphics.drawString(new StringBuffer().append("\u83b7\u5f97:").append(GameData.itemNames[rewardTable[rewardIndex][0]])
                        .append("*").append(rewardTable[rewardIndex][1]).toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 5:
                // A multiplier of 1 drops the "*n" part, so the common case reads as a plain
                // amount.
                if (goldMultiplier == 1) {
                    graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1:").append(goldGained)
                            .append("\u4e24").toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1:").append(goldGained).append("*")
                        .append(goldMultiplier).append("\u4e24").toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 6:
                if (expMultiplier == 1) {
                    graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c:").append(expGained).toString(),
                            120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c:").append(expGained).append("*")
                        .append(expMultiplier).toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                return;
            case 7:
                graphics.drawString(new StringBuffer().append(GameData.heroNames[context.party[levelUpIndex]])
                        .append("\u5347\u7ea7").toString(), 120, textBaseY, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    private void drawStatusIcons(Graphics graphics) {
        // Hidden while actions, status ticks and target clearing run, and before ready is set.
        // Otherwise iconBob moves one step per frame and flips at ±1, so icons bob through 1, 0,
        // -1, 0 and back.
        if (state != 12 && state != 10 && state != 11 && state != 100 && state != -1 && ready && state != 17 && state != 18) {
            if (tick % 1 == 0) {
                iconBob += bobStep;
                if (iconBob >= 1 || iconBob <= -1) {
                    bobStep = -bobStep;
                }
            }
            // Hero icons sit above the sprite at the height given by unitHeights. The status icon
            // starts at x and the boost icon sits one pixel further left.
            for (int i = 0; i < 3; i++) {
                if (!units[i].dead) {
                    int x = actorX[i];
                    int y = actorY[i] - heroHeight(units[i].partyIndex);
                    if (leftStatusIcons[i] >= 0) {
                        graphics.drawImage(specialIcons[leftStatusIcons[i]], x,
                                y + iconBob - specialIcons[leftStatusIcons[i]].getHeight(), 0);
                    }
                    if (rightStatusIcons[i] >= 0) {
                        graphics.drawImage(specialIcons[rightStatusIcons[i]],
                                x - (specialIcons[rightStatusIcons[i]].getWidth() + 1),
                                y + iconBob - specialIcons[rightStatusIcons[i]].getHeight(), 0);
                    }
                }
            }
            // Monsters show only the status icon, 6 pixels above the top of their image.
            for (int i = 3; i < totalSlots; i++) {
                if (!units[i].dead) {
                    int x = actorX[i];
                    int y = actorY[i] - monsterHeight(units[i].imageId) - 6;
                    if (leftStatusIcons[i] >= 0) {
                        graphics.drawImage(specialIcons[leftStatusIcons[i]], x,
                                y + iconBob - specialIcons[leftStatusIcons[i]].getHeight(), 0);
                    }
                }
            }
            return;
        }
    }

    private void drawScrollText(Graphics graphics) {
        // Clips to the box line so a long text is cut at both edges while it slides, then restores
        // the full clip for later drawers.
        graphics.setClip(scrollClipX, scrollClipY, scrollClipWidth, scrollClipHeight);
        graphics.setColor(scrollTextColor);
        graphics.drawString(scrollText, scrollX, scrollClipY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Text width is estimated as length * charWidth, and scrolling starts only when that exceeds
     * the clip. With the box's 190-pixel clip and 16-pixel characters, 15 characters (240 pixels)
     * scroll and 11 (176 pixels) stand still.
     */
    private void setScrollText(int scrollX, int scrollClipY, int scrollClipWidth, int scrollSpeed, String scrollText) {
        this.scrollX = scrollX;
        scrollClipX = scrollX;
        this.scrollClipY = scrollClipY;
        this.scrollClipWidth = scrollClipWidth;
        scrollClipHeight = lineHeight;
        this.scrollText = scrollText;
        scrollTextWidth = this.scrollText.length() * charWidth;
        this.scrollSpeed = scrollSpeed;
        scrollDelay = 10;
        scrolling = scrollTextWidth > this.scrollClipWidth;
    }

    /**
     * scrollDelay starts at 10 and is lowered once per call down to -1, so the text waits 11 calls
     * before moving. When it has moved fully past the left edge, it restarts just beyond the right
     * edge; the delay is not restored, so it waits only once per setScrollText.
     */
    private void updateScrollText() {
        if (!scrolling) {
            return;
        }
        if (scrollDelay >= 0) {
            scrollDelay--;
            return;
        }
        scrollX -= scrollSpeed;
        if (scrollClipX - scrollX >= scrollTextWidth + 1) {
            scrollX = scrollClipX + scrollClipWidth + 1;
        }
    }

    /**
     * The down and up arrows are placed at x 120 against the panel's bottom edge.
     */
    private void drawSkillMenu(Graphics graphics) {
        if (!skillMenuOpen) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, panelX, panelY, panelWidth, panelHeight, panelColor, true, true);
        drawMenuList(graphics, activeIndex, 120, panelY + panelHeight, panelX + listTextIndent + 10, highlightColor);
    }

    /**
     * In state 20 the first line shows the selected skill's cost, which is why skill descriptions
     * scroll one lineHeight lower than item descriptions.
     */
    private void drawInfoBox(Graphics graphics) {
        if (skillMenuOpen || itemMenuOpen) {
            drawWindow(graphics, blackMidFringe, blackMidMiddle, boxX, boxY, boxWidth, boxHeight, frameColor, true, true);
            if (state == 20) {
                drawText(graphics, 120, boxY + innerPadY,
                        new StringBuffer().append("\u6d88\u8017\u6c14\u529b\uff1a").append(units[activeIndex].skillCosts[cursorRow]).toString(),
                        scrollTextColor, Graphics.TOP | Graphics.HCENTER);
            }
            drawScrollText(graphics);
        }
    }

    private void drawItemMenu(Graphics graphics) {
        if (!itemMenuOpen) {
            return;
        }
        drawWindow(graphics, yellowLeftFringe, yellowLeftMiddle, panelX, panelY, panelWidth, panelHeight, panelColor, true, true);
        drawMenuList(graphics, activeIndex, 120, panelY + panelHeight, panelX + listTextIndent + 10, highlightColor);
    }

    /**
     * Draws rows scrollOffset to scrollOffset + visibleRows - 1 and puts the arrow on cursorRow.
     * For example, with listTopY 60, rowHeight 20, cursorRow 3 and scrollOffset 2, the arrow row
     * is at y 80. Which list is drawn follows state, not which menu flag is set.
     */
    private void drawMenuList(Graphics graphics, int unit, int arrowX, int arrowY, int textX, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        int cursorY = listTopY + rowHeight * (cursorRow - scrollOffset);
        if (state == 20) {
            for (int row = 0; row < visibleRows; row++) {
                graphics.drawString(GameData.skillNames[units[unit].partyIndex][scrollOffset + row],
                        textX + indicatorIcons[1].getWidth() + 5, listTopY + rowHeight * row, Graphics.TOP | Graphics.LEFT);
            }
            // Aligns the arrow's bottom with the bottom of the text line, then slides it with the
            // shared indicatorSlide bob.
            graphics.drawImage(indicatorIcons[1], textX + indicatorSlide, cursorY + (lineHeight - indicatorIcons[1].getHeight()), 0);
            indicatorSlide--;
        } else if (itemNames != null) {
            for (int row = 0; row < visibleRows; row++) {
                graphics.drawString(new StringBuffer().append(itemNames[scrollOffset + row]).append("  *")
                        .append(itemCounts[scrollOffset + row]).toString(),
                        textX + indicatorIcons[1].getWidth() + 5, listTopY + rowHeight * row, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(indicatorIcons[1], textX + indicatorSlide, cursorY + (lineHeight - indicatorIcons[1].getHeight()), 0);
            indicatorSlide--;
        } else {
            graphics.drawString("\u9053\u5177", 120, listTopY, Graphics.TOP | Graphics.HCENTER);
        }
        if (indicatorSlide < -6) {
            indicatorSlide = 0;
        }
        // Arrows appear only when rows are hidden above (scrollOffset > 0) or below (the last
        // visible row is not the last row).
        drawScrollArrows(graphics, scrollOffset > 0, scrollOffset + visibleRows < rowCount, arrowX, arrowY);
    }

    /**
     * Both arrows use the same icon. Two transform codes give the up and down forms, and the up
     * arrow sits one icon height above the down arrow.
     */
    private void drawScrollArrows(Graphics graphics, boolean up, boolean down, int x, int y) {
        if (up) {
            drawRegion(graphics, indicatorIcons[2], 0, 0, indicatorIcons[2].getWidth(), indicatorIcons[2].getHeight(), 6,
                    x - 3, y - indicatorIcons[2].getHeight() * 2 + 3, 0);
        }
        if (down) {
            drawRegion(graphics, indicatorIcons[2], 0, 0, indicatorIcons[2].getWidth(), indicatorIcons[2].getHeight(), 7,
                    x - 3, y - indicatorIcons[2].getHeight() - 1, 0);
        }
    }

    /**
     * A 36-pixel bar centred on the monster (x - 18), placed 5 pixels above the top of its image.
     * Placeholders and dead monsters get none.
     */
    private void drawEnemyHpBar(Graphics graphics, int unit) {
        if (units[unit].empty) {
            return;
        }
        if (units[unit].dead) {
            return;
        }
        drawBar(graphics, actorX[unit] - 18, actorY[unit] - monsterImages[units[unit].imageId].getHeight() - 5, 36, 2,
                units[unit].hp, units[unit].maxHp, 0);
    }

    /**
     * Each strip holds the digits 0-9 in columns 0 to 9, plus extra glyphs. A number is preceded
     * by column 10 for heals or column 11 otherwise, and a critical hit appends column 12 and the
     * digit 3. The clip is one cell wide and the image is shifted left by column * cell width, so
     * only that glyph shows. Example, 14-pixel cells and value 27: the prefix goes at x - 14, the
     * digits at x and x + 14, and a critical glyph at x + 28 with a 3 at x + 42.
     */
    private void drawNumbers(Graphics graphics) {
        for (int i = 0; i < animating.length; i++) {
            if (animating[i]) {
                if (dodged[i]) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(dodgeImage, numberX[i] - (dodgeImage.getWidth() >> 1), numberY[i] - dodgeImage.getHeight(), 0);
                } else {
                    graphics.setClip(numberX[i] - digitWidths[numberSet[i]], numberY[i] - digitHeights[numberSet[i]],
                            digitWidths[numberSet[i]], digitHeights[numberSet[i]]);
                    if (numberIsHeal[i]) {
                        graphics.drawImage(numberImages[numberSet[i]],
                                numberX[i] - digitWidths[numberSet[i]] - digitWidths[numberSet[i]] * 10,
                                numberY[i] - digitHeights[numberSet[i]], 0);
                    } else {
                        graphics.drawImage(numberImages[numberSet[i]],
                                numberX[i] - digitWidths[numberSet[i]] - digitWidths[numberSet[i]] * 11,
                                numberY[i] - digitHeights[numberSet[i]], 0);
                    }
                    int width = drawNumber(graphics, numberImages[numberSet[i]], damageValues[i], numberX[i],
                            numberY[i] - digitHeights[numberSet[i]], digitWidths[numberSet[i]], digitHeights[numberSet[i]]);
                    if (numberIsCritical[i]) {
                        graphics.setClip(numberX[i] + width, numberY[i] - digitHeights[numberSet[i]], digitWidths[numberSet[i]],
                                digitHeights[numberSet[i]]);
                        graphics.drawImage(numberImages[numberSet[i]], numberX[i] + width - digitWidths[numberSet[i]] * 12,
                                numberY[i] - digitHeights[numberSet[i]], 0);
                        drawNumber(graphics, numberImages[numberSet[i]], 3, numberX[i] + width + digitWidths[numberSet[i]],
                                numberY[i] - digitHeights[numberSet[i]], digitWidths[numberSet[i]], digitHeights[numberSet[i]]);
                    }
                }
            }
        }
    }

    private boolean drawTargetIndicator(Graphics graphics, int unit, boolean selected) {
        // Returns whether an arrow was drawn. Both forms are hidden while actions, results and
        // turn starts run. With selected false it is the bobbing arrow at the active hero, skipped
        // when that hero is already queued. With selected true it is the steady arrow drawTargets
        // uses for each queued slot.
        if (state != 12 && state != 13 && state != 14 && state != 50 && state != 51 && state != 102 && state != 103
                && state != 17 && state != 19) {
            if (!ready) {
                return false;
            }
            // For every real unit, slot equals its index in units, because initHeroes and
            // initMonsters store each unit at its own slot.
            int slot = units[unit].slot;
            int x = actorX[slot];
            int y = actorY[slot];
            // Arrows sit 25 pixels above the baseline: 30 pixels to the left of a hero, or 30
            // pixels to the right of a monster with the icon's right edge at that point.
            if (slot < 3) {
                y -= 25;
                int icon;
                if (!selected) {
                    for (int i = 0; actionQueue[i] != -1; i++) {
                        if (actionQueue[i] == unit) {
                            return false;
                        }
                    }
                    x -= 30 + indicatorSlide;
                    indicatorSlide -= 2;
                    icon = 0;
                } else {
                    x -= 30;
                    icon = 1;
                }
                graphics.drawImage(indicatorIcons[icon], x, y, 0);
            } else {
                y -= 25;
                int icon;
                if (!selected) {
                    for (int i = 0; actionQueue[i] != -1; i++) {
                        if (actionQueue[i] == unit) {
                            return false;
                        }
                    }
                    x += 30 - indicatorSlide;
                    indicatorSlide -= 2;
                    icon = 0;
                } else {
                    x += 30;
                    icon = 1;
                }
                drawRegion(graphics, indicatorIcons[icon], 0, 0, indicatorIcons[icon].getWidth(),
                        indicatorIcons[icon].getHeight(), 0, x + numberOffsets[unit] - indicatorIcons[icon].getWidth(), y, 0);
            }
            if (indicatorSlide < -6) {
                indicatorSlide = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the steady arrow on every queued target and lists their names down the top-left
     * corner, one lineHeight per entry.
     */
    private void drawTargets(Graphics graphics) {
        if (actionQueue[0] == -1) {
            return;
        }
        int savedActive = this.activeIndex;
        for (int i = 0; actionQueue[i] != -1; i++) {
            int target = actionQueue[i];
            if (drawTargetIndicator(graphics, target, true) && units[target].name != null) {
                drawText(graphics, 2, 2 + lineHeight * i, units[target].name, 16777215, 0);
            }
        }
        this.activeIndex = savedActive;
    }

    private static void drawText(Graphics graphics, int x, int y, String text, int color, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Paints in drawOrder so moveInDrawOrder can lift a striking hero above its target. Monsters
     * are centred on x with their bottom at y and skipped once dead. Hero sprites are painted
     * whether or not the hero is dead, and each slot's effect sprite is drawn right after its
     * unit.
     */
    private void drawUnits(Graphics graphics) {
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] > 2) {
                if (units[drawOrder[i]].dead) {
                    continue;
                }
                graphics.drawImage(monsterImages[units[drawOrder[i]].imageId],
                        units[drawOrder[i]].x - (monsterImages[units[drawOrder[i]].imageId].getWidth() >> 1),
                        units[drawOrder[i]].y - monsterImages[units[drawOrder[i]].imageId].getHeight(), 0);
            } else {
                if (units[drawOrder[i]].empty) {
                    continue;
                }
                graphics.setClip(0, 0, 240, 320);
                heroSprites[units[drawOrder[i]].slot].paint(graphics);
                // The idle animation advances inside paint, and only for a hero with hp left who
                // is not acting, so it moves once per drawn frame.
                if (units[drawOrder[i]].hp > 0 && units[drawOrder[i]].actionState == 0 && tick % 1 == 0) {
                    heroSprites[units[drawOrder[i]].slot].animateIdle();
                }
            }
            if (effectVisible[drawOrder[i]]) {
                graphics.setClip(0, 0, 240, 320);
                effectSprites[drawOrder[i]].paint(graphics);
            }
        }
    }

    private void drawStatusPanel(Graphics graphics) {
        // Each hero cell shows a portrait frame, then "hp separator max" and "mp separator max" in
        // the small strip, each with a 36-pixel bar underneath. The separator is the strip's
        // column-10 glyph.
        drawWindow(graphics, blueLeftFringe, blueLeftMiddle, 0, arenaHeight, 240, statusPanelHeight, frameColor, true, true);
        for (int i = 0; i < 3; i++) {
            if (!units[i].empty) {
                drawWindow(graphics, blueMidFringe, blueMidMiddle, portraitX[i] - 3, statusY - 3, 46, 30, 0, true, true);
                graphics.setClip(portraitX[i], statusY, 40, 24);
                // The portrait image is a strip of 40-pixel faces. portraitFrame selects one: the
                // code sets 2 when a hero is hit or gets a status, 3 on death, and 0 to reset.
                graphics.drawImage(headPortraits[units[i].slot], portraitX[i] - 40 * units[i].portraitFrame, statusY, 0);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (!units[i].empty) {
                int hpX = portraitX[i] + 2;
                int mpX = hpX;
                int hpY = statusY + 24 + 4;
                int mpY = hpY + digitHeights[2] + 5;
                int hpWidth = drawNumber(graphics, numberImages[2], units[i].hp, hpX, hpY, digitWidths[2], digitHeights[2]);
                graphics.setClip(hpX + hpWidth, hpY, digitWidths[2], digitHeights[2]);
                graphics.drawImage(numberImages[2], hpX + hpWidth - digitWidths[2] * 10, hpY, 0);
                drawNumber(graphics, numberImages[2], units[i].maxHp, hpX + hpWidth + digitWidths[2], hpY, digitWidths[2], digitHeights[2]);
                drawBar(graphics, hpX, hpY + digitHeights[2], 36, 2, units[i].hp, units[i].maxHp, 0);
                int mpWidth = drawNumber(graphics, numberImages[2], units[i].mp, mpX, mpY, digitWidths[2], digitHeights[2]);
                graphics.setClip(mpX + mpWidth, mpY, digitWidths[2], digitHeights[2]);
                graphics.drawImage(numberImages[2], mpX + mpWidth - digitWidths[2] * 10, mpY, 0);
                drawNumber(graphics, numberImages[2], units[i].maxMp, mpX + mpWidth + digitWidths[2], mpY, digitWidths[2], digitHeights[2]);
                drawBar(graphics, mpX, mpY + digitHeights[2], 36, 2, units[i].mp, units[i].maxMp, 1);
            }
        }
        // The choice rim marks the active hero only while the command menu, a target pick or a
        // list is open.
        for (int i = 0; i < 3; i++) {
            if (!units[i].empty && ready && activeIndex == i
                    && (state == 0 || state == 1 || state == 2 || state == 3 || state == 20 || state == 21)) {
                drawWindow(graphics, choiceRim, null, portraitX[i] - 5, statusY - 5, 50, 34, 0, false, false);
            }
        }
    }

    // Draws a number using a strip of digit glyphs, returns the drawn width
    private static int drawNumber(Graphics graphics, Image digits, int value, int x, int y, int digitWidth, int digitHeight) {
        // Expects value >= 0, since each character becomes a column by subtracting 48, the code of
        // '0'. Example with 5-pixel cells and value 205: columns 2, 0 and 5 go at x, x + 5 and x +
        // 10, and the method returns 15.
        String text = Integer.toString(value);
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - 48;
            graphics.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(digits, x + i * digitWidth - digit * digitWidth, y, 0);
        }
        return digitWidth * text.length();
    }

    /**
     * The filled length uses integer division, so max must be non-zero. For example, a 36-pixel
     * bar at 15 of 30 fills 18 pixels. Style 0 gets the hp colours and any other style the mp
     * colours. A one-pixel white tick marks the end of the fill.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int max, int style) {
        graphics.setClip(0, 0, 240, 320);
        int filled = width * value / max;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        if (style == 0) {
            graphics.setColor(10027008);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(16711680);
            graphics.fillRect(x, y, filled, height);
        } else {
            graphics.setColor(13158);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(26367);
            graphics.fillRect(x, y, filled, height);
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x + filled - 1, y, 1, height);
    }

    private void drawCommandMenu(Graphics graphics) {
        // Each cell clips to its icon area and shifts the shared menuSign strip left by
        // menuIconWidth * i, so cell i shows the strip's i-th icon. The selected cell uses the
        // yellow rim and rises by menuBounce.
        for (int i = 0; i < 4; i++) {
            graphics.setClip(0, 0, 240, 320);
            if (menuCursor == i && ready) {
                menuBounce[i]--;
                if (menuBounce[i] < menuBounceLimit) {
                    menuBounce[i] = menuBounceLimit;
                }
                graphics.drawImage(signRimYellow, menuX + menuCellWidth * i, menuY + menuBounce[i], 0);
                graphics.setClip(menuX + menuCellWidth * i + menuIconInsetX, menuY + menuIconInsetY + menuBounce[i],
                        menuCellWidth - (menuIconInsetX << 1), menuCellHeight - (menuIconInsetY << 1));
                graphics.drawImage(menuSign, menuX + menuCellWidth * i + menuIconInsetX - menuIconWidth * i,
                        menuY + menuIconInsetY + menuBounce[i], 0);
            } else {
                menuBounce[i] = 0;
                graphics.drawImage(signRimBlue, menuX + menuCellWidth * i, menuY + menuBounce[i], 0);
                graphics.setClip(menuX + menuCellWidth * i + menuIconInsetX, menuY + menuIconInsetY + menuBounce[i],
                        menuIconWidth, menuIconHeight);
                graphics.drawImage(menuSign, menuX + menuCellWidth * i + menuIconInsetX - menuIconWidth * i,
                        menuY + menuIconInsetY + menuBounce[i], 0);
            }
        }
    }

    /**
     * Restores the identity order after a strike so every unit is painted in slot order again.
     */
    private void resetDrawOrder() {
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
        }
    }

    // Moves a unit in the draw order so it is painted right after the anchor
    private void moveInDrawOrder(int anchor, int mover) {
        // Builds the new order in a scratch array and copies it back. Case 8 is the only caller,
        // and case 9 resets the order after each strike, so drawOrder is the identity here and
        // index i equals drawOrder[i]. Example, anchor 3 and mover 0: the result is 1, 2, 3, 0, 4,
        // 5.
        int[] order = new int[drawOrder.length];
        int count = 0;
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] != mover) {
                order[count] = i;
                count++;
                if (drawOrder[i] == anchor) {
                    order[count] = mover;
                    count++;
                }
            }
        }
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = order[i];
        }
    }

    /**
     * Two passes over ids 28 to 39: the first counts owned items, the second fills the arrays in
     * id order. When nothing is owned, the arrays are null and the second pass writes nothing,
     * because every count it checks is 0. context.itemCounts must have at least 40 entries.
     */
    private void loadItemList() {
        int count = 0;
        for (int id = 28; id <= 39; id++) {
            if (context.itemCounts[id] > 0) {
                count++;
            }
        }
        if (count == 0) {
            itemNames = null;
            itemIds = null;
            itemCounts = null;
        } else {
            itemNames = new String[count];
            itemIds = new int[count];
            itemCounts = new int[count];
        }
        int index = 0;
        for (int id = 28; id <= 39; id++) {
            if (context.itemCounts[id] > 0) {
                itemNames[index] = GameData.itemNames[id];
                itemIds[index] = id;
                itemCounts[index] = context.itemCounts[id];
                index++;
            }
        }
    }

    /**
     * Placeholders fill all three hero slots first, so slots beyond partySize still hold a
     * non-null, empty unit that the draw and count loops can read.
     */
    private void initHeroes() {
        for (int i = 0; i < 3; i++) {
            Combatant placeholder = new Combatant();
            placeholder.empty = true;
            placeholder.ally = true;
            units[i] = placeholder;
        }
        int slot = 0;
        for (int i = 0; i < context.party.length; i++) {
            if (context.party[i] >= 0) {
                Combatant hero = new Combatant();
                hero.imageId = context.party[i];
                // Heroes take the layout row for partySize, mirrored to the right side, and the
                // slot counter packs them without gaps.
                hero.x = 240 - xPositions[partySize - 1][slot];
                hero.y = yPositions[partySize - 1][slot];
                hero.slot = slot;
                hero.name = GameData.heroNames[context.party[i]];
                // partyIndex is the position in context.party. It indexes the per-hero skill
                // tables and the skill descriptions, while context.party[i] is the hero id used
                // for the stats.
                hero.partyIndex = i;
                hero.ally = true;
                hero.empty = false;
                // Hero stats columns: 1 attack, 2 defense, 3 magic attack, 4 magic defense, 5
                // agility, 6 and 7 hp and max hp, 8 and 9 mp and max mp, 10 level. Column 11 (exp)
                // is read in checkLevelUp.
                hero.hp = context.heroes[context.party[i]].stats[6];
                hero.maxHp = context.heroes[context.party[i]].stats[7];
                hero.mp = context.heroes[context.party[i]].stats[8];
                hero.maxMp = context.heroes[context.party[i]].stats[9];
                hero.attack = context.heroes[context.party[i]].stats[1];
                hero.defense = context.heroes[context.party[i]].stats[2];
                hero.magicAttack = context.heroes[context.party[i]].stats[3];
                hero.magicDefense = context.heroes[context.party[i]].stats[4];
                hero.agility = context.heroes[context.party[i]].stats[5];
                hero.level = context.heroes[context.party[i]].stats[10];
                hero.skillEffectIds = heroSkillEffectIds[i];
                hero.skillCosts = skillMpCosts[i];
                hero.hitBonuses = hitBonuses[i];
                hero.skillOutcomes = heroSkillOutcomes[i];
                // Column 16 holds one trait id. Only the listed values set a flag, and each hero
                // gets at most one of them.
                switch (context.heroes[context.party[i]].stats[16]) {
                    case 19:
                        hero.poisonImmune = true;
                        break;
                    case 20:
                        hero.sleepImmune = true;
                        break;
                    case 22:
                        hero.regenerate = true;
                        break;
                    case 24:
                        hero.statusImmune = true;
                        break;
                    case 27:
                        hero.quickRecovery = true;
                        break;
                    default:
                        break;
                }
                // Skills unlock at levels 5, 10 and 15
                hero.skillCount = 1;
                // For example, a level 12 hero passes the first two thresholds and gets skillCount
                // 3.
                if (context.heroes[context.party[i]].stats[10] >= 5) {
                    hero.skillCount++;
                }
                if (context.heroes[context.party[i]].stats[10] >= 10) {
                    hero.skillCount++;
                }
                if (context.heroes[context.party[i]].stats[10] >= 15) {
                    hero.skillCount++;
                }
                // A fourth skill is kept only for hero id 1; any other hero is held at three.
                if (hero.skillCount >= 4) {
                    if (context.party[i] != 1) {
                        hero.skillCount = 3;
                    } else {
                        hero.skillCount = 4;
                    }
                }
                // Heroes step left toward the enemies, so their approach point is 10 pixels left
                // of home.
                actorX[slot] = 240 - xPositions[partySize - 1][slot];
                actorY[slot] = yPositions[partySize - 1][slot];
                approachX[slot] = actorX[slot] - 10;
                heroSprites[slot].playing = true;
                heroSprites[slot].x = actorX[slot];
                heroSprites[slot].y = actorY[slot];
                heroSprites[slot].action = 0;
                units[slot] = hero;
                slot++;
            }
        }
    }

    /**
     * Copies each enemy's monsterStats row into a new Combatant and rolls the gold and drop
     * chances once, at battle start. totalGold and collectDrops later sum only what these rolls
     * granted.
     */
    private void initMonsters() {
        for (int i = 0; i < enemyCount; i++) {
            Combatant monster = new Combatant();
            monster.imageId = monsterStats[context.enemyIds[i]][21];
            monster.x = xPositions[enemyCount - 1][i];
            monster.y = yPositions[enemyCount - 1][i];
            monster.slot = 3 + i;
            monster.name = monsterNames[monsterStats[context.enemyIds[i]][22]];
            monster.ally = false;
            monster.hp = monsterStats[context.enemyIds[i]][0];
            monster.maxHp = monsterStats[context.enemyIds[i]][0];
            monster.attack = monsterStats[context.enemyIds[i]][2];
            monster.defense = monsterStats[context.enemyIds[i]][3];
            monster.magicAttack = monsterStats[context.enemyIds[i]][4];
            monster.magicDefense = monsterStats[context.enemyIds[i]][5];
            monster.agility = monsterStats[context.enemyIds[i]][1];
            monster.expReward = monsterStats[context.enemyIds[i]][6];
            monster.attackEffectId = monsterStats[context.enemyIds[i]][7];
            monster.skillEffectIds = new int[2];
            monster.hitBonuses = new int[2];
            monster.skillOutcomes = new int[2];
            monster.skillNameIds = new int[2];
            monster.skillEffectIds[0] = monsterStats[context.enemyIds[i]][8];
            monster.skillEffectIds[1] = monsterStats[context.enemyIds[i]][9];
            monster.hitBonuses[0] = monsterStats[context.enemyIds[i]][10];
            monster.hitBonuses[1] = monsterStats[context.enemyIds[i]][11];
            monster.skillOutcomes[0] = monsterStats[context.enemyIds[i]][12];
            monster.skillOutcomes[1] = monsterStats[context.enemyIds[i]][13];
            monster.skillNameIds[0] = monsterStats[context.enemyIds[i]][14];
            monster.skillNameIds[1] = monsterStats[context.enemyIds[i]][15];
            // A chance of 90 grants the gold when nextRandom() % 100 falls in 0 to 89; a chance of
            // 0 never grants it. The drop roll below works the same way with column 20.
            if (nextRandom() % 100 < monsterStats[context.enemyIds[i]][17]) {
                monster.goldReward = monsterStats[context.enemyIds[i]][16];
            } else {
                monster.goldReward = 0;
            }
            if (nextRandom() % 100 < monsterStats[context.enemyIds[i]][20]) {
                monster.dropItem = monsterStats[context.enemyIds[i]][18];
                monster.dropCount = monsterStats[context.enemyIds[i]][19];
            } else {
                monster.dropItem = -1;
                monster.dropCount = 0;
            }
            actorX[3 + i] = xPositions[enemyCount - 1][i];
            actorY[3 + i] = yPositions[enemyCount - 1][i];
            // Monsters step right toward the heroes, so their approach point is 10 pixels right of
            // home.
            approachX[3 + i] = actorX[3 + i] + 10;
            units[3 + i] = monster;
        }
    }

    /**
     * Restarts the slot's effect sprite at the given point with the given action. Setting
     * effectStarted makes the handlers hold the first frame for one tick.
     */
    private void startEffect(int x, int y, int action, int unit) {
        effectSprites[unit].playing = true;
        effectSprites[unit].x = x;
        effectSprites[unit].y = y;
        effectSprites[unit].action = action;
        effectSprites[unit].frame = 0;
        effectStarted[unit] = true;
        effectVisible[unit] = true;
    }

    /**
     * damageValues is also what the handlers later add or subtract, so the 99 cap limits the real
     * hp change as well as the display.
     */
    private void showNumber(int x, int y, int value, boolean heal, int unit, boolean dodge, boolean critical) {
        numberX[unit] = x;
        numberY[unit] = y;
        damageValues[unit] = value;
        if (damageValues[unit] > 99) {
            damageValues[unit] = 99;
        }
        numberIsHeal[unit] = heal;
        dodged[unit] = dodge;
        numberIsCritical[unit] = critical;
    }

    /**
     * No clamping: hp can go below zero on damage, and the handlers test for <= 0. Heals rely on
     * healAmount having already limited the amount.
     */
    private static int applyDelta(int value, int amount, boolean add) {
        int result = 0;
        if (add) {
            result = value + amount;
        } else {
            result = value - amount;
        }
        return result;
    }

    private int changeHp(int value, int amount, boolean add) {
        return applyDelta(value, amount, add);
    }

    private int changeMp(int value, int amount, boolean add) {
        return applyDelta(value, amount, add);
    }

    /**
     * Counts living units among the first count hero slots; endTurn uses this with partial counts
     * to see where the active hero stands.
     */
    private int countLivingHeroes(int count) {
        int living = 0;
        for (int i = 0; i < count; i++) {
            if (units[i].hp > 0) {
                living++;
            }
        }
        return living;
    }

    private int countLivingMonsters(int count) {
        int living = 0;
        for (int i = 0; i < count; i++) {
            if (units[3 + i].hp > 0) {
                living++;
            }
        }
        return living;
    }

    /**
     * Moves to the next hero slot, wrapping at partySize, then skips forward past dead heroes.
     */
    private void nextHero() {
        activeIndex++;
        if (activeIndex >= partySize) {
            activeIndex = 0;
        }
        activeIndex = findLivingHero(activeIndex, partySize);
    }

    /**
     * Recurses forward with wrap-around until it finds hp above zero. At least one of the first
     * count slots must be alive for the recursion to end.
     */
    private int findLivingHero(int start, int count) {
        int result = start;
        if (units[start].hp <= 0) {
            if (++start >= count) {
                start = 0;
            }
            result = findLivingHero(start, count);
        }
        return result;
    }

    /**
     * Advances to the next monster with wrap-around and skips dead ones. The first call of a
     * battle starts at monster 0 without advancing.
     */
    private void nextMonster() {
        if (firstTurn) {
            monsterTurn = 0;
            firstTurn = false;
        } else {
            monsterTurn++;
        }
        if (monsterTurn >= enemyCount) {
            monsterTurn = 0;
        }
        monsterTurn = findLivingMonster(monsterTurn, enemyCount);
    }

    private int findLivingMonster(int start, int count) {
        int result = start;
        if (units[3 + start].hp <= 0) {
            if (++start >= count) {
                start = 0;
            }
            result = findLivingMonster(start, count);
        }
        return result;
    }

    /**
     * Used to pick the monster's target: it starts from a random hero slot and walks forward to
     * the first living hero, so the same precondition applies.
     */
    private int findLivingHeroTarget(int start, int count) {
        int result = start;
        if (units[start].hp <= 0) {
            if (++start >= count) {
                start = 0;
            }
            result = findLivingHeroTarget(start, count);
        }
        return result;
    }

    /**
     * Returns the smaller of amount and what is missing. For example, hp 25 of 30 with power 10
     * gives 5, and a full unit gets 0.
     */
    private int healAmount(int value, int max, int amount) {
        return clampHeal(value, max, amount);
    }

    private static int clampHeal(int value, int max, int amount) {
        int result = max - value;
        if (amount < result) {
            result = amount;
        }
        return result;
    }

    /**
     * Monster height is read from its loaded image, so status icons follow each sprite's real
     * size.
     */
    private int monsterHeight(int imageId) {
        return monsterImages[imageId].getHeight();
    }

    private int heroHeight(int partyIndex) {
        return unitHeights[partyIndex];
    }

    /**
     * Maps status codes 1, 2 and 3 to icons 0, 1 and 2, and 0 to no icon. Other values leave the
     * icon unchanged.
     */
    private void setStatusIcon(int unit, int status) {
        switch (status) {
            case 0:
                leftStatusIcons[unit] = -1;
                return;
            case 1:
                leftStatusIcons[unit] = 0;
                return;
            case 2:
                leftStatusIcons[unit] = 1;
                return;
            case 3:
                leftStatusIcons[unit] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Boost 1 shows icon 3 on the right side and 0 clears it.
     */
    private void setBoostIcon(int unit, int status) {
        switch (status) {
            case 0:
                rightStatusIcons[unit] = -1;
                return;
            case 1:
                rightStatusIcons[unit] = 3;
                break;
            default:
                break;
        }
    }

    // Decides who acts next after a hero (side 1) or a monster (side 2) finished
    private void endTurn(int side) {
        switch (side) {
            case 1:
                {
                    int heroes = countLivingHeroes(partySize);
                    int monsters = countLivingMonsters(enemyCount);
                    if (heroes > monsters && countLivingHeroes(activeIndex + 1) > monsters
                            && countLivingHeroes(activeIndex + 1) <= heroes) {
                        this.state = 102;
                        menuCursor = 0;
                        nextHero();
                        return;
                    }
                    this.state = 103;
                    nextMonster();
                    return;
                }
            case 2:
                {
                    int heroes = countLivingHeroes(partySize);
                    int monsters = countLivingMonsters(enemyCount);
                    if (monsters > heroes && countLivingMonsters(monsterTurn + 1) >= heroes
                            && countLivingMonsters(monsterTurn + 1) < monsters) {
                        this.state = 103;
                        nextMonster();
                        return;
                    }
                    this.state = 102;
                    menuCursor = 0;
                    nextHero();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Only a faster defender can dodge. The chance is (difference + 1) in 10, reaching certainty
     * at a difference of 9. Example: agility 4 against 6 dodges on rolls 0 to 2, three times in
     * ten.
     */
    private static boolean isDodged(Combatant attacker, Combatant defender) {
        int roll = nextRandom() % 10;
        boolean dodge;
        if (attacker.agility >= defender.agility) {
            dodge = false;
        } else if (defender.agility - attacker.agility >= roll) {
            dodge = true;
        } else {
            dodge = false;
        }
        return dodge;
    }

    /**
     * One game tick. It decodes the latched keyCode, advances the marquee, runs the handler for
     * the current state, and clears keyCode so a press acts on one tick only.
     */
    public final void update() {
        // Each direction accepts a negative key code or its number-key twin. Confirm takes -5, -6
        // or 5, and cancel only -7.
        keyUp = -1 == keyCode | Canvas.KEY_NUM2 == keyCode;
        keyDown = -2 == keyCode | Canvas.KEY_NUM8 == keyCode;
        keyLeft = -3 == keyCode | Canvas.KEY_NUM4 == keyCode;
        keyRight = -4 == keyCode | Canvas.KEY_NUM6 == keyCode;
        keyConfirm = -6 == keyCode | -5 == keyCode | Canvas.KEY_NUM5 == keyCode;
        keyCancel = -7 == keyCode;
        tick++;
        // Masking with 0x7fffff keeps the tick counter non-negative however long a battle runs.
        tick &= 0x7fffff;
        showMenuRing = false;
        // The command menu is shown only while the command menu or an attack or skill target is
        // being picked. The other states hide it.
        if (state == 0 || state == 2 || state == 1) {
            showMenuRing = true;
        }
        if (skillMenuOpen || itemMenuOpen) {
            updateScrollText();
        }
        if (pendingAction != -1) {
            pendingAction = -1;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 20:
            case 21:
            case 50:
                // Input is read only in the menu, list, target and result states, and only after
                // startBattle has set ready.
                if (ready) {
                    handleInput();
                }
                break;
            case 12:
                {
                    // The acting hero's own route. Each case is one step, and most cases wait for
                    // the sprite's action to end, detected by playing turning false, before moving
                    // on.
                    switch (units[activeIndex].actionState) {
                        // Plays the cast to its end, then returns the hero to idle and starts the
                        // effect on the first queued target in state 12. Skills spend their MP
                        // here; items do not.
                        case -2:
                            if (tick % 1 == 0) {
                                heroSprites[units[activeIndex].slot].advanceOnce();
                            }
                            if (!heroSprites[units[activeIndex].slot].playing) {
                                heroSprites[units[activeIndex].slot].playing = true;
                                heroSprites[units[activeIndex].slot].action = 0;
                                heroSprites[units[activeIndex].slot].frame = 0;
                                units[activeIndex].actionState = 0;
                                units[actionQueue[0]].actionState = 12;
                                startEffect(units[actionQueue[0]].x, units[actionQueue[0]].y, effectId, actionQueue[0]);
                                if (actionKind != 3) {
                                    units[activeIndex].mp -= skillCost;
                                }
                            }
                            break;
                        // Starts the cast animation; the next ticks run case -2.
                        case -1:
                            units[activeIndex].actionState = -2;
                            heroSprites[units[activeIndex].slot].action = heroAction;
                            heroSprites[units[activeIndex].slot].frame = 0;
                            break;
                        // Walks 3 pixels per tick toward approachX. The 10-pixel gap takes four
                        // ticks, and the x check stops the walk even where 3 does not divide the
                        // gap.
                        case 1:
                            units[activeIndex].x -= 3;
                            heroSprites[units[activeIndex].slot].x = units[activeIndex].x;
                            if (units[activeIndex].x <= approachX[units[activeIndex].slot]) {
                                units[activeIndex].actionState = 2;
                                heroSprites[units[activeIndex].slot].action = heroAction;
                                heroSprites[units[activeIndex].slot].frame = 0;
                            }
                            break;
                        // After the attack animation ends, skills spend MP, the hero starts back,
                        // and every queued target enters state 4 with its own effect. This is how
                        // multi-target skills hit all at once.
                        case 2:
                            if (tick % 1 == 0) {
                                heroSprites[units[activeIndex].slot].advanceOnce();
                            }
                            if (!heroSprites[units[activeIndex].slot].playing) {
                                heroSprites[units[activeIndex].slot].playing = true;
                                heroSprites[units[activeIndex].slot].action = 0;
                                heroSprites[units[activeIndex].slot].frame = 0;
                                units[activeIndex].actionState = 3;
                                if (actionKind == 2) {
                                    units[activeIndex].mp -= skillCost;
                                }
                                for (int i = 0; i < actionQueue.length && actionQueue[i] != -1; i++) {
                                    units[actionQueue[i]].actionState = 4;
                                    startEffect(units[actionQueue[i]].x, units[actionQueue[i]].y, effectId, actionQueue[i]);
                                }
                            }
                            break;
                        // Walks back 3 pixels per tick and snaps onto home so the overshoot never
                        // remains.
                        case 3:
                            units[activeIndex].x += 3;
                            heroSprites[units[activeIndex].slot].x = units[activeIndex].x;
                            if (units[activeIndex].x >= actorX[units[activeIndex].slot]) {
                                units[activeIndex].x = actorX[units[activeIndex].slot];
                                heroSprites[units[activeIndex].slot].x = units[activeIndex].x;
                                units[activeIndex].actionState = 0;
                            }
                            break;
                        // Plain attack: first plays the wind-up at home, then case 8 moves on.
                        case 7:
                            units[activeIndex].actionState = 8;
                            heroSprites[units[activeIndex].slot].action = heroAction;
                            heroSprites[units[activeIndex].slot].frame = 0;
                            break;
                        // When the wind-up ends, the hero sprite jumps to the target's right-hand
                        // side at its baseline and plays the strike. The hero is reordered to
                        // paint after the target so the strike is drawn over it.
                        case 8:
                            if (tick % 1 == 0) {
                                heroSprites[units[activeIndex].slot].advanceOnce();
                            }
                            if (!heroSprites[units[activeIndex].slot].playing) {
                                heroSprites[units[activeIndex].slot].playing = true;
                                heroSprites[units[activeIndex].slot].x = units[actionQueue[0]].x
                                        + (monsterImages[units[actionQueue[0]].imageId].getWidth() >> 1);
                                heroSprites[units[activeIndex].slot].y = units[actionQueue[0]].y;
                                heroAction = specialActions[units[activeIndex].partyIndex];
                                heroSprites[units[activeIndex].slot].action = heroAction;
                                heroSprites[units[activeIndex].slot].frame = 0;
                                units[activeIndex].actionState = 9;
                                moveInDrawOrder(units[actionQueue[0]].slot, units[activeIndex].slot);
                            }
                            break;
                        // When the strike ends, the sprite returns home and the target starts its
                        // effect route in state 4. No startEffect runs here, so the effect sprite
                        // is advanced from its current frame.
                        case 9:
                            if (tick % 1 == 0) {
                                heroSprites[units[activeIndex].slot].advanceOnce();
                            }
                            if (!heroSprites[units[activeIndex].slot].playing) {
                                heroSprites[units[activeIndex].slot].playing = true;
                                heroSprites[units[activeIndex].slot].x = actorX[activeIndex];
                                heroSprites[units[activeIndex].slot].y = actorY[activeIndex];
                                heroSprites[units[activeIndex].slot].action = 0;
                                heroSprites[units[activeIndex].slot].frame = 0;
                                units[activeIndex].actionState = 0;
                                units[actionQueue[0]].actionState = 4;
                                resetDrawOrder();
                            }
                            break;
                        // Used by items and by in-place skills: plays the action in place, then
                        // case 11 continues.
                        case 10:
                            units[activeIndex].actionState = 11;
                            heroSprites[units[activeIndex].slot].action = heroAction;
                            heroSprites[units[activeIndex].slot].frame = 0;
                            break;
                        // Same ending as case -2: idle again, single-target effect started, and MP
                        // spent for anything but an item.
                        case 11:
                            if (tick % 1 == 0) {
                                heroSprites[units[activeIndex].slot].advanceOnce();
                            }
                            if (!heroSprites[units[activeIndex].slot].playing) {
                                heroSprites[units[activeIndex].slot].playing = true;
                                heroSprites[units[activeIndex].slot].action = 0;
                                heroSprites[units[activeIndex].slot].frame = 0;
                                units[activeIndex].actionState = 0;
                                units[actionQueue[0]].actionState = 12;
                                startEffect(units[actionQueue[0]].x, units[actionQueue[0]].y, effectId, actionQueue[0]);
                                if (actionKind != 3) {
                                    units[activeIndex].mp -= skillCost;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Target routes run for every queued slot each tick, after the actor's step,
                    // so an effect started this tick is seen in the same update.
                    for (int i = 0; i < actionQueue.length; i++) {
                        if (actionQueue[i] != -1) {
                            switch (units[actionQueue[i]].actionState) {
                                // The tick that started the effect is skipped, so its first frame
                                // shows once. When the effect ends, it is hidden and the shake
                                // begins from the saved x.
                                case 4:
                                    if (!effectStarted[actionQueue[i]]) {
                                        if (tick % 1 == 0) {
                                            effectSprites[actionQueue[i]].advanceOnce();
                                        }
                                        if (!effectSprites[actionQueue[i]].playing) {
                                            effectVisible[actionQueue[i]] = false;
                                            units[actionQueue[i]].actionState = 5;
                                            savedX[actionQueue[i]] = units[actionQueue[i]].x;
                                        }
                                    }
                                    effectStarted[actionQueue[i]] = false;
                                    break;
                                case 5:
                                    // Shake the hit unit
                                    switch (animTimers[actionQueue[i]]) {
                                        case 0:
                                            units[actionQueue[i]].x = savedX[actionQueue[i]];
                                            break;
                                        case 1:
                                            units[actionQueue[i]].x = savedX[actionQueue[i]] - 1;
                                            break;
                                        case 2:
                                            units[actionQueue[i]].x = savedX[actionQueue[i]] + 2;
                                            break;
                                        case 3:
                                            units[actionQueue[i]].x = savedX[actionQueue[i]] - 3;
                                            break;
                                        case 4:
                                            units[actionQueue[i]].x = savedX[actionQueue[i]] + 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    animTimers[actionQueue[i]]--;
                                    if (animTimers[actionQueue[i]] < 0) {
                                        animTimers[actionQueue[i]] = 3;
                                        // For skills the outcome code decides the result. 0 and 7
                                        // deal skillDamage. 1, 2 and 3 set statuses 1, 3 and 2
                                        // with no number. 4 takes the target's drop into the
                                        // inventory and shows the item popup.
                                        if (actionKind == 2) {
                                            switch (units[activeIndex].skillOutcomes[units[activeIndex].skillIndex]) {
                                                case 0:
                                                    units[actionQueue[i]].actionState = 6;
                                                    showNumber(units[actionQueue[i]].x, units[actionQueue[i]].y,
                                                            units[activeIndex].skillDamage(units[actionQueue[i]]), false,
                                                            actionQueue[i], false, false);
                                                    numberSet[actionQueue[i]] = 0;
                                                    animating[actionQueue[i]] = true;
                                                    // continue moves straight to the next queued target,
                                                    // skipping the plain-attack code below.
                                                    continue;
                                                case 1:
                                                    units[actionQueue[i]].actionState = 0;
                                                    units[actionQueue[i]].status = 1;
                                                    units[actionQueue[i]].statusTurns = statusDurations[0];
                                                    setStatusIcon(actionQueue[i], 1);
                                                    // Status outcomes end this target at once by
                                                    // clearing its queue entry, so no number rises.
                                                    actionQueue[i] = -1;
                                                    continue;
                                                case 2:
                                                    units[actionQueue[i]].actionState = 0;
                                                    units[actionQueue[i]].status = 3;
                                                    units[actionQueue[i]].statusTurns = statusDurations[1];
                                                    setStatusIcon(actionQueue[i], 3);
                                                    actionQueue[i] = -1;
                                                    continue;
                                                case 3:
                                                    units[actionQueue[i]].actionState = 0;
                                                    units[actionQueue[i]].status = 2;
                                                    units[actionQueue[i]].statusTurns = statusDurations[2];
                                                    setStatusIcon(actionQueue[i], 2);
                                                    actionQueue[i] = -1;
                                                    continue;
                                                // The drop is cleared on the monster as it is taken,
                                                // so it no longer shows up in collectDrops at
                                                // victory.
                                                case 4:
                                                    units[actionQueue[i]].actionState = 24;
                                                    popupTimer = 20;
                                                    showItemPopup = true;
                                                    itemIndex = units[actionQueue[i]].dropItem;
                                                    itemCount = units[actionQueue[i]].dropCount;
                                                    units[actionQueue[i]].dropItem = -1;
                                                    units[actionQueue[i]].dropCount = 0;
                                                    if (itemIndex >= 0) {
                                                        // A dropItem of -1 means nothing to take. The popup
                                                        // still shows, using the "none" text branch in
                                                        // drawItemPopup.
                                                        context.itemCounts[itemIndex] += itemCount;
                                                    }
                                                    continue;
                                                case 7:
                                                    units[actionQueue[i]].actionState = 6;
                                                    showNumber(units[actionQueue[i]].x, units[actionQueue[i]].y,
                                                            units[activeIndex].skillDamage(units[actionQueue[i]]), false,
                                                            actionQueue[i], false, false);
                                                    numberSet[actionQueue[i]] = 0;
                                                    animating[actionQueue[i]] = true;
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        }
                                        // Plain attacks and counters compute attackDamage and roll
                                        // a dodge per target, and pass the attacker's critical
                                        // flag for display.
                                        units[actionQueue[i]].actionState = 6;
                                        showNumber(units[actionQueue[i]].x, units[actionQueue[i]].y,
                                                units[activeIndex].attackDamage(units[actionQueue[i]]), false, actionQueue[i],
                                                isDodged(units[activeIndex], units[actionQueue[i]]), units[activeIndex].critical);
                                        numberSet[actionQueue[i]] = 0;
                                        animating[actionQueue[i]] = true;
                                    }
                                    break;
                                // After 12 ticks the number has risen 24 pixels and the damage
                                // lands unless the hit was dodged. Emptying the queue entry ends
                                // this target's part.
                                case 6:
                                    animFrames[actionQueue[i]]++;
                                    numberY[actionQueue[i]] -= 2;
                                    if (animFrames[actionQueue[i]] >= 12) {
                                        animFrames[actionQueue[i]] = 0;
                                        animating[actionQueue[i]] = false;
                                        units[actionQueue[i]].actionState = 0;
                                        if (!dodged[actionQueue[i]]) {
                                            // A critical plain attack removes three times the
                                            // shown value. For example, a 12 shown with the
                                            // critical suffix removes 36 hp.
                                            if (actionKind == 1 && units[activeIndex].critical) {
                                                units[actionQueue[i]].hp = changeHp(units[actionQueue[i]].hp,
                                                        damageValues[actionQueue[i]] * 3, false);
                                            } else {
                                                units[actionQueue[i]].hp = changeHp(units[actionQueue[i]].hp,
                                                        damageValues[actionQueue[i]], false);
                                            }
                                            if (units[actionQueue[i]].hp <= 0) {
                                                units[actionQueue[i]].dead = true;
                                            }
                                        }
                                        actionQueue[i] = -1;
                                    }
                                    break;
                                // The single-target route reads only actionQueue[0]. The effect
                                // plays once, and then case 13 picks the result.
                                case 12:
                                    if (!effectStarted[actionQueue[0]]) {
                                        if (tick % 1 == 0) {
                                            effectSprites[actionQueue[0]].advanceOnce();
                                        }
                                        if (!effectSprites[actionQueue[0]].playing) {
                                            effectVisible[actionQueue[0]] = false;
                                            units[actionQueue[0]].actionState = 13;
                                        }
                                    }
                                    effectStarted[actionQueue[0]] = false;
                                    break;
                                case 13:
                                    if (actionKind == 3) {
                                        // cursorRow must still point at the item used. handleInput
                                        // leaves it unchanged between the confirm and this point.
                                        switch (itemTypeIndices[itemIds[cursorRow] - 28]) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                // Item types 0 to 3 restore hp and 4 to 7 restore
                                                // mp, each by itemPowers clamped by healAmount. The
                                                // mp route uses number strip 1 and state 15.
                                                units[actionQueue[0]].actionState = 14;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp,
                                                                itemPowers[itemTypeIndices[itemIds[cursorRow] - 28]]),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                units[actionQueue[0]].actionState = 15;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].mp, units[actionQueue[0]].maxMp,
                                                                itemPowers[itemTypeIndices[itemIds[cursorRow] - 28]]),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 1;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            // Types 8, 9 and 10 show a number of at most 1, but
                                            // their end states 21, 20 and 22 change no hp; they
                                            // only clear statuses.
                                            case 8:
                                                units[actionQueue[0]].actionState = 21;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp, 1),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            case 9:
                                                units[actionQueue[0]].actionState = 20;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp, 1),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            case 10:
                                                units[actionQueue[0]].actionState = 22;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp, 1),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            // The revive item shows at most 10, and case 23 later
                                            // adds a flat 10 hp.
                                            case 11:
                                                units[actionQueue[0]].actionState = 23;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp, 10),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    if (actionKind == 2) {
                                        switch (units[activeIndex].skillOutcomes[units[activeIndex].skillIndex]) {
                                            // A healing skill restores attack + level, clamped to
                                            // the missing hp. For example, attack 12 at level 5
                                            // restores up to 17.
                                            case 5:
                                                units[actionQueue[0]].actionState = 14;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp,
                                                                units[activeIndex].attack + units[activeIndex].level),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            case 6:
                                                units[actionQueue[0]].actionState = 23;
                                                showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                                        healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp, 10),
                                                        true, actionQueue[0], false, false);
                                                numberSet[actionQueue[0]] = 0;
                                                animating[actionQueue[0]] = true;
                                                continue;
                                            // Outcome 8 grants the power boost for a countdown of
                                            // 4 with its icon, and ends the target without a
                                            // number.
                                            case 8:
                                                units[actionQueue[0]].actionState = 0;
                                                units[actionQueue[i]].powered = true;
                                                units[actionQueue[i]].powerTurns = 4;
                                                setBoostIcon(actionQueue[i], 1);
                                                actionQueue[i] = -1;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    // Reached only when actionKind is neither 3 nor 2. It heals by
                                    // attack + skillCost.
                                    units[actionQueue[0]].actionState = 14;
                                    showNumber(units[actionQueue[0]].x, units[actionQueue[0]].y,
                                            healAmount(units[actionQueue[0]].hp, units[actionQueue[0]].maxHp,
                                                    units[activeIndex].attack + skillCost),
                                            true, actionQueue[0], false, false);
                                    numberSet[actionQueue[0]] = 0;
                                    animating[actionQueue[0]] = true;
                                    break;
                                // Applies the heal once the number has risen. state 0 is set
                                // first, then endTurn replaces it with 102 or 103.
                                case 14:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        // Ally-side results end the hero turn here; the pending
                                        // count below skips it once state is back to 0.
                                        units[actionQueue[0]].hp = changeHp(units[actionQueue[0]].hp, damageValues[actionQueue[0]], true);
                                        state = 0;
                                        units[actionQueue[0]].actionState = 0;
                                        if (units[actionQueue[0]].hp <= 0) {
                                            units[actionQueue[0]].dead = true;
                                        }
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Same as case 14 but restores mp.
                                case 15:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        units[actionQueue[0]].mp = changeMp(units[actionQueue[0]].mp, damageValues[actionQueue[0]], true);
                                        state = 0;
                                        units[actionQueue[0]].actionState = 0;
                                        if (units[actionQueue[0]].hp <= 0) {
                                            units[actionQueue[0]].dead = true;
                                        }
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Clears status 1 only if the target has it, resetting its icon,
                                // portrait and sprite.
                                case 20:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        state = 0;
                                        units[actionQueue[0]].actionState = 0;
                                        if (units[actionQueue[0]].status == 1) {
                                            units[actionQueue[0]].status = 0;
                                            units[actionQueue[0]].statusTurns = 0;
                                            setStatusIcon(actionQueue[0], 0);
                                            units[actionQueue[0]].portraitFrame = 0;
                                            heroSprites[actionQueue[0]].action = 0;
                                            heroSprites[actionQueue[0]].frame = 0;
                                        }
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Clears any status whatever it was.
                                case 21:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        state = 0;
                                        units[actionQueue[0]].actionState = 0;
                                        units[actionQueue[0]].status = 0;
                                        units[actionQueue[0]].statusTurns = 0;
                                        setStatusIcon(actionQueue[0], 0);
                                        units[actionQueue[0]].portraitFrame = 0;
                                        heroSprites[actionQueue[0]].action = 0;
                                        heroSprites[actionQueue[0]].frame = 0;
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Clears status 3 only if the target has it.
                                case 22:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        state = 0;
                                        units[actionQueue[0]].actionState = 0;
                                        if (units[actionQueue[0]].status == 3) {
                                            units[actionQueue[0]].status = 0;
                                            units[actionQueue[0]].statusTurns = 0;
                                            setStatusIcon(actionQueue[0], 0);
                                            units[actionQueue[0]].portraitFrame = 0;
                                            heroSprites[actionQueue[0]].action = 0;
                                            heroSprites[actionQueue[0]].frame = 0;
                                        }
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Adds a flat 10 hp, whatever number was shown, and revives the
                                // hero if hp is now above zero.
                                case 23:
                                    animFrames[actionQueue[0]]++;
                                    numberY[actionQueue[0]] -= 2;
                                    if (animFrames[actionQueue[0]] >= 12) {
                                        animFrames[actionQueue[0]] = 0;
                                        animating[actionQueue[0]] = false;
                                        units[actionQueue[0]].hp = changeHp(units[actionQueue[0]].hp, 10, true);
                                        units[actionQueue[0]].actionState = 0;
                                        if (units[actionQueue[0]].hp > 0) {
                                            units[actionQueue[0]].dead = false;
                                            heroSprites[actionQueue[0]].action = 0;
                                            heroSprites[actionQueue[0]].frame = 0;
                                            units[actionQueue[0]].portraitFrame = 0;
                                            units[actionQueue[0]].status = 0;
                                            revive(actionQueue[0]);
                                        }
                                        endTurn(1);
                                        actionQueue[0] = -1;
                                    }
                                    break;
                                // Holds the item popup for popupTimer ticks, 20 by default, before
                                // the target's queue entry is freed.
                                case 24:
                                    popupTimer--;
                                    if (popupTimer <= 0) {
                                        popupTimer = 20;
                                        showItemPopup = false;
                                        units[actionQueue[i]].actionState = 0;
                                        actionQueue[i] = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Once every queued target has finished, the battle is won if no monster is
                    // alive; otherwise the turn passes on. An ally-side result has already ended
                    // the turn and set state to 0, so this runs only while state is still 12.
                    int pending = 0;
                    // Counted over every slot, after all targets have run this tick.
                    for (int i = 0; i < totalSlots; i++) {
                        if (actionQueue[i] != -1) {
                            pending++;
                        }
                    }
                    if (state == 12 && pending == 0) {
                        int alive = 0;
                        for (int i = 3; i < totalSlots; i++) {
                            if (!units[i].dead) {
                                alive++;
                            }
                        }
                        if (alive == 0) {
                            state = 50;
                            resultType = 2;
                            break;
                        }
                        endTurn(1);
                    }
                    break;
                }
            // Runs for one tick. The monster starts its approach and picks a random living hero.
            // With a 60 percent roll it uses a skill: either of two skills at random when the
            // second exists, otherwise the first. Without a skill it makes a plain attack.
            case 13:
                state = 14;
                units[3 + monsterTurn].actionState = 1;
                targetSlot = nextRandom() % partySize;
                targetSlot = findLivingHeroTarget(targetSlot, partySize);
                if (nextRandom() % 100 < 60) {
                    if (units[3 + monsterTurn].skillEffectIds[1] >= 0) {
                        units[3 + monsterTurn].skillIndex = nextRandom() % 2;
                        enemyActionType = 2;
                        break;
                    }
                    if (units[3 + monsterTurn].skillEffectIds[0] >= 0) {
                        units[3 + monsterTurn].skillIndex = 0;
                        enemyActionType = 2;
                        break;
                    }
                    enemyActionType = 1;
                    break;
                }
                enemyActionType = 1;
                break;
            // The monster's own steps run first, and the target hero's steps follow in the same
            // tick.
            case 14:
                switch (units[3 + monsterTurn].actionState) {
                    case 1:
                        units[3 + monsterTurn].x += 3;
                        if (units[3 + monsterTurn].x >= approachX[units[3 + monsterTurn].slot]) {
                            units[3 + monsterTurn].actionState = 2;
                            monsterWaitCounter = 0;
                        }
                        break;
                    case 2:
                        // The counter starts at 0 on arrival and must pass waitFrames[0], so with
                        // 2 the effect starts on the third tick at the approach point.
                        if (tick % 1 == 0 && ++monsterWaitCounter > waitFrames[0]) {
                            units[3 + monsterTurn].actionState = 3;
                            units[targetSlot].actionState = 4;
                            // Skills show the enemy popup and play the skill's effect; plain
                            // attacks play the monster's attack effect.
                            if (enemyActionType == 2) {
                                showEnemyPopup = true;
                                enemySkillIndex = units[3 + monsterTurn].skillNameIds[units[3 + monsterTurn].skillIndex];
                                startEffect(units[targetSlot].x, units[targetSlot].y,
                                        units[3 + monsterTurn].skillEffectIds[units[3 + monsterTurn].skillIndex], targetSlot);
                                break;
                            }
                            startEffect(units[targetSlot].x, units[targetSlot].y, units[3 + monsterTurn].attackEffectId, targetSlot);
                        }
                        break;
                    case 3:
                        units[3 + monsterTurn].x -= 3;
                        if (units[3 + monsterTurn].x <= actorX[units[3 + monsterTurn].slot]) {
                            units[3 + monsterTurn].x = actorX[units[3 + monsterTurn].slot];
                            units[3 + monsterTurn].actionState = 0;
                        }
                        break;
                    default:
                        break;
                }
                switch (units[targetSlot].actionState) {
                    case 4:
                        if (!effectStarted[targetSlot]) {
                            if (tick % 1 == 0) {
                                effectSprites[targetSlot].advanceOnce();
                            }
                            if (!effectSprites[targetSlot].playing) {
                                effectVisible[targetSlot] = false;
                                units[targetSlot].actionState = 5;
                                // Shows the hurt portrait only for a hero without a status, so a
                                // status portrait is not overwritten.
                                if (units[targetSlot].status == 0) {
                                    units[targetSlot].portraitFrame = 2;
                                }
                            }
                        }
                        effectStarted[targetSlot] = false;
                        break;
                    case 5:
                        // Unlike the hero-attack route, savedX is taken at timer 3, the first
                        // shake tick.
                        switch (animTimers[targetSlot]) {
                            case 0:
                                units[targetSlot].x = savedX[targetSlot];
                                heroSprites[targetSlot].x = units[targetSlot].x;
                                break;
                            case 1:
                                units[targetSlot].x = savedX[targetSlot] - 1;
                                heroSprites[targetSlot].x = units[targetSlot].x;
                                break;
                            case 2:
                                units[targetSlot].x = savedX[targetSlot] + 2;
                                heroSprites[targetSlot].x = units[targetSlot].x;
                                break;
                            case 3:
                                savedX[targetSlot] = units[targetSlot].x;
                                units[targetSlot].x = savedX[targetSlot] - 3;
                                heroSprites[targetSlot].x = units[targetSlot].x;
                                break;
                            default:
                                break;
                        }
                        animTimers[targetSlot]--;
                        if (animTimers[targetSlot] < 0) {
                            animTimers[targetSlot] = 3;
                            units[targetSlot].actionState = 6;
                            if (units[targetSlot].status == 0) {
                                units[targetSlot].portraitFrame = 0;
                            }
                            heroSprites[targetSlot].action = 0;
                            heroSprites[targetSlot].frame = 0;
                            // Once the shake ends, the result is chosen. Skill outcome 0 deals
                            // skillDamage. Outcomes 1 and 2 set status 1 or 3 unless the hero is
                            // immune, in which case a dodged 0 is shown. Outcome 3 sets status 2
                            // with no immunity check. Plain attacks deal attackDamage with a dodge
                            // roll.
                            if (enemyActionType == 2) {
                                showEnemyPopup = false;
                                switch (units[3 + monsterTurn].skillOutcomes[units[3 + monsterTurn].skillIndex]) {
                                    case 0:
                                        units[targetSlot].actionState = 6;
                                        showNumber(units[targetSlot].x, units[targetSlot].y,
                                                units[3 + monsterTurn].skillDamage(units[targetSlot]), false, targetSlot, false, false);
                                        numberSet[targetSlot] = 0;
                                        animating[targetSlot] = true;
                                        break;
                                    case 1:
                                        if (!units[targetSlot].poisonImmune && !units[targetSlot].statusImmune) {
                                            units[targetSlot].actionState = 0;
                                            units[targetSlot].portraitFrame = 2;
                                            units[targetSlot].status = 1;
                                            units[targetSlot].statusTurns = statusDurations[0];
                                            setStatusIcon(targetSlot, 1);
                                            break;
                                        }
                                        units[targetSlot].actionState = 6;
                                        showNumber(units[targetSlot].x, units[targetSlot].y, 0, false, targetSlot, true, false);
                                        numberSet[targetSlot] = 0;
                                        animating[targetSlot] = true;
                                        break;
                                    case 2:
                                        if (!units[targetSlot].sleepImmune && !units[targetSlot].statusImmune) {
                                            units[targetSlot].actionState = 0;
                                            units[targetSlot].portraitFrame = 2;
                                            units[targetSlot].status = 3;
                                            units[targetSlot].statusTurns = statusDurations[1];
                                            setStatusIcon(targetSlot, 3);
                                            break;
                                        }
                                        units[targetSlot].actionState = 6;
                                        showNumber(units[targetSlot].x, units[targetSlot].y, 0, false, targetSlot, true, false);
                                        numberSet[targetSlot] = 0;
                                        animating[targetSlot] = true;
                                        break;
                                    case 3:
                                        units[targetSlot].actionState = 0;
                                        units[targetSlot].portraitFrame = 2;
                                        units[targetSlot].status = 2;
                                        units[targetSlot].statusTurns = statusDurations[2];
                                        setStatusIcon(targetSlot, 2);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                units[targetSlot].actionState = 6;
                                showNumber(units[targetSlot].x, units[targetSlot].y,
                                        units[3 + monsterTurn].attackDamage(units[targetSlot]), false, targetSlot,
                                        isDodged(units[3 + monsterTurn], units[targetSlot]), false);
                                numberSet[targetSlot] = 0;
                                animating[targetSlot] = true;
                            }
                            // A status that landed leaves no number to wait for, so the monster's
                            // turn ends here.
                            if (units[targetSlot].actionState != 6) {
                                endTurn(2);
                            }
                        }
                        break;
                    case 6:
                        animFrames[targetSlot]++;
                        numberY[targetSlot] -= 2;
                        if (animFrames[targetSlot] >= 12) {
                            animFrames[targetSlot] = 0;
                            animating[targetSlot] = false;
                            if (!dodged[targetSlot]) {
                                units[targetSlot].hp = changeHp(units[targetSlot].hp, damageValues[targetSlot], false);
                            }
                            // Defeat needs all three hero slots at hp <= 0. MainCanvas.inBattle is
                            // set, and the state-50 confirm does nothing further while it stays
                            // set.
                            if (units[0].hp <= 0 && units[1].hp <= 0 && units[2].hp <= 0) {
                                units[0].hp = 0;
                                units[1].hp = 0;
                                units[2].hp = 0;
                                state = 50;
                                resultType = 1;
                                MainCanvas.inBattle = true;
                            } else {
                                units[targetSlot].actionState = 0;
                                // Resets the acting monster's state.
                                units[3 + monsterTurn].actionState = 0;
                                if (units[targetSlot].hp <= 0) {
                                    // A hero who drops to zero is marked dead, held at hp 0, given
                                    // the fallen sprite action and portrait, and parked in
                                    // actionState 98.
                                    units[targetSlot].actionState = 98;
                                    units[targetSlot].dead = true;
                                    units[targetSlot].hp = 0;
                                    heroSprites[targetSlot].action = 2;
                                    heroSprites[targetSlot].frame = 0;
                                    units[targetSlot].portraitFrame = 3;
                                }
                                // Counterattacks follow only plain attacks, and need a living hero
                                // without status 3 whose counterAttack flag is set.
                                if (enemyActionType == 1 && !units[targetSlot].dead && units[targetSlot].status != 3
                                        && units[targetSlot].counterAttack) {
                                    state = 19;
                                    counterAttacker = targetSlot;
                                    counterTarget = 3 + monsterTurn;
                                    units[counterAttacker].actionState = 34;
                                    showCounterPopup = true;
                                } else {
                                    endTurn(2);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Status 1 on a monster deals a fixed 5 hp. If the monster survives it still acts
            // through state 13. If it dies, victory is checked, and otherwise endTurn(1) picks who
            // goes next.
            case 16:
                switch (units[actingIndex].actionState) {
                    case 30:
                        numberSet[actingIndex] = 0;
                        animating[actingIndex] = true;
                        showNumber(units[actingIndex].x, units[actingIndex].y, 5, false, actingIndex, false, false);
                        units[actingIndex].actionState = 31;
                        break;
                    case 31:
                        animFrames[actingIndex]++;
                        numberY[actingIndex] -= 2;
                        if (animFrames[actingIndex] >= 12) {
                            animFrames[actingIndex] = 0;
                            animating[actingIndex] = false;
                            units[actingIndex].hp = changeHp(units[actingIndex].hp, damageValues[actingIndex], false);
                            if (units[actingIndex].hp <= 0) {
                                units[actingIndex].dead = true;
                                int alive = 0;
                                for (int i = 3; i < totalSlots; i++) {
                                    if (!units[i].dead) {
                                        alive++;
                                    }
                                }
                                if (alive == 0) {
                                    state = 50;
                                    resultType = 2;
                                } else {
                                    units[actingIndex].actionState = 0;
                                    endTurn(1);
                                }
                            } else {
                                state = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Status 1 on a hero deals a fixed 5 hp. A survivor goes on to the command menu. A
            // fallen hero triggers the defeat check, or else passes the turn with endTurn(2).
            case 17:
                switch (units[actingIndex].actionState) {
                    case 30:
                        numberSet[actingIndex] = 0;
                        animating[actingIndex] = true;
                        showNumber(units[actingIndex].x, units[actingIndex].y, 5, false, actingIndex, false, false);
                        units[actingIndex].actionState = 31;
                        break;
                    case 31:
                        animFrames[actingIndex]++;
                        numberY[actingIndex] -= 2;
                        if (animFrames[actingIndex] >= 12) {
                            animFrames[actingIndex] = 0;
                            animating[actingIndex] = false;
                            units[actingIndex].hp = changeHp(units[actingIndex].hp, damageValues[actingIndex], false);
                            if (units[actingIndex].hp <= 0) {
                                units[actingIndex].dead = true;
                                units[actingIndex].actionState = 98;
                                units[actingIndex].portraitFrame = 3;
                                units[actingIndex].hp = 0;
                                heroSprites[actingIndex].action = 2;
                                heroSprites[actingIndex].frame = 0;
                                int alive = 0;
                                for (int i = 0; i < partySize; i++) {
                                    if (!units[i].dead) {
                                        alive++;
                                    }
                                }
                                if (alive == 0) {
                                    state = 50;
                                    resultType = 1;
                                    MainCanvas.inBattle = true;
                                } else {
                                    units[actingIndex].actionState = 0;
                                    endTurn(2);
                                }
                            } else {
                                units[actingIndex].actionState = 0;
                                state = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Regeneration heals up to 5 hp clamped to what is missing, then opens the command
            // menu.
            case 18:
                switch (units[actingIndex].actionState) {
                    case 32:
                        numberSet[actingIndex] = 0;
                        animating[actingIndex] = true;
                        showNumber(units[actingIndex].x, units[actingIndex].y,
                                healAmount(units[actingIndex].hp, units[actingIndex].maxHp, 5), true, actingIndex, false, false);
                        units[actingIndex].actionState = 33;
                        break;
                    case 33:
                        animFrames[actingIndex]++;
                        numberY[actingIndex] -= 2;
                        if (animFrames[actingIndex] >= 12) {
                            animFrames[actingIndex] = 0;
                            animating[actingIndex] = false;
                            units[actingIndex].hp = changeHp(units[actingIndex].hp, damageValues[actingIndex], true);
                            units[actingIndex].actionState = 0;
                            state = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Counterattack: the hero plays sprite action 3, then effect 0 runs on the monster,
            // then the same shake and number steps as a normal hit. After that, endTurn(2)
            // continues as if the monster's turn had ended.
            case 19:
                switch (units[counterAttacker].actionState) {
                    case 34:
                        heroSprites[units[counterAttacker].slot].action = 3;
                        heroSprites[units[counterAttacker].slot].frame = 0;
                        units[counterAttacker].actionState = 35;
                        break;
                    case 35:
                        if (tick % 1 == 0) {
                            heroSprites[units[counterAttacker].slot].advanceOnce();
                        }
                        if (!heroSprites[units[counterAttacker].slot].playing) {
                            heroSprites[units[counterAttacker].slot].playing = true;
                            heroSprites[units[counterAttacker].slot].action = 0;
                            heroSprites[units[counterAttacker].slot].frame = 0;
                            units[counterAttacker].actionState = 0;
                            units[counterTarget].actionState = 36;
                            startEffect(units[counterTarget].x, units[counterTarget].y, 0, counterTarget);
                        }
                        break;
                    default:
                        break;
                }
                switch (units[counterTarget].actionState) {
                    case 36:
                        if (!effectStarted[counterTarget]) {
                            if (tick % 1 == 0) {
                                effectSprites[counterTarget].advanceOnce();
                            }
                            if (!effectSprites[counterTarget].playing) {
                                effectVisible[counterTarget] = false;
                                units[counterTarget].actionState = 37;
                                savedX[counterTarget] = units[counterTarget].x;
                            }
                        }
                        effectStarted[counterTarget] = false;
                        break;
                    case 37:
                        switch (animTimers[counterTarget]) {
                            case 0:
                                units[counterTarget].x = savedX[counterTarget];
                                break;
                            case 1:
                                units[counterTarget].x = savedX[counterTarget] - 1;
                                break;
                            case 2:
                                units[counterTarget].x = savedX[counterTarget] + 2;
                                break;
                            case 3:
                                units[counterTarget].x = savedX[counterTarget] - 3;
                                break;
                            case 4:
                                units[counterTarget].x = savedX[counterTarget] + 4;
                                break;
                            default:
                                break;
                        }
                        animTimers[counterTarget]--;
                        if (animTimers[counterTarget] < 0) {
                            animTimers[counterTarget] = 3;
                            units[counterTarget].actionState = 38;
                            showNumber(units[counterTarget].x, units[counterTarget].y, units[counterAttacker].attackDamage(units[counterTarget]),
                                    false, counterTarget, isDodged(units[counterAttacker], units[counterTarget]), units[counterAttacker].critical);
                            numberSet[counterTarget] = 0;
                            animating[counterTarget] = true;
                        }
                        break;
                    case 38:
                        animFrames[counterTarget]++;
                        numberY[counterTarget] -= 2;
                        if (animFrames[counterTarget] >= 12) {
                            animFrames[counterTarget] = 0;
                            animating[counterTarget] = false;
                            units[counterTarget].actionState = 0;
                            if (!dodged[counterTarget]) {
                                units[counterTarget].hp = changeHp(units[counterTarget].hp, damageValues[counterTarget], false);
                                if (units[counterTarget].hp <= 0) {
                                    units[counterTarget].dead = true;
                                }
                            }
                            showCounterPopup = false;
                            endTurn(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Each pass through state 51 either raises one level-up popup or finishes the battle.
            case 51:
                checkLevelUp();
                break;
            case 100:
                clearTargets();
                break;
            // Start of a hero's turn. The power boost counts down from 4 and clears once the count
            // goes below 0, on the fifth turn start. Each status lowers its count. Status 1 then
            // deals damage, status 2 acts normally, status 3 skips the turn, and a regenerating
            // hero heals.
            case 102:
                if (units[activeIndex].powered) {
                    units[activeIndex].powerTurns--;
                    if (units[activeIndex].powerTurns < 0) {
                        units[activeIndex].powered = false;
                        setBoostIcon(activeIndex, 0);
                    }
                }
                if (units[activeIndex].status == 1) {
                    units[activeIndex].statusTurns--;
                    // quickRecovery clears the status on the first turn start, because the count
                    // is then below its starting duration. For example, 3 drops to 2. Without the
                    // trait, the status clears when the count falls below 1.
                    if (units[activeIndex].quickRecovery && units[activeIndex].statusTurns < statusDurations[0]) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    } else if (units[activeIndex].statusTurns < 1) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    }
                    // State 17 deals its damage even when the status was just cleared above.
                    state = 17;
                    actingIndex = activeIndex;
                    units[actingIndex].actionState = 30;
                    break;
                }
                if (units[activeIndex].status == 2) {
                    units[activeIndex].statusTurns--;
                    if (units[activeIndex].quickRecovery && units[activeIndex].statusTurns < statusDurations[1]) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    } else if (units[activeIndex].statusTurns < 1) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    }
                    state = 0;
                    break;
                }
                if (units[activeIndex].status == 3) {
                    units[activeIndex].statusTurns--;
                    if (units[activeIndex].quickRecovery && units[activeIndex].statusTurns < statusDurations[2]) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    } else if (units[activeIndex].statusTurns < 1) {
                        units[activeIndex].status = 0;
                        units[activeIndex].portraitFrame = 0;
                        setStatusIcon(activeIndex, 0);
                    }
                    endTurn(1);
                    break;
                }
                if (units[activeIndex].regenerate) {
                    state = 18;
                    actingIndex = activeIndex;
                    units[actingIndex].actionState = 32;
                    break;
                }
                state = 0;
                break;
            // Start of a monster's turn, with the same status rules minus the boost, the
            // quickRecovery trait and regeneration.
            case 103:
                if (units[3 + monsterTurn].status == 1) {
                    units[3 + monsterTurn].statusTurns--;
                    if (units[3 + monsterTurn].statusTurns < 1) {
                        units[3 + monsterTurn].status = 0;
                        setStatusIcon(3 + monsterTurn, 0);
                    }
                    state = 16;
                    actingIndex = 3 + monsterTurn;
                    units[actingIndex].actionState = 30;
                    break;
                }
                if (units[3 + monsterTurn].status == 2) {
                    units[3 + monsterTurn].statusTurns--;
                    if (units[3 + monsterTurn].statusTurns < 1) {
                        units[3 + monsterTurn].status = 0;
                        setStatusIcon(3 + monsterTurn, 0);
                    }
                    state = 13;
                    break;
                }
                if (units[3 + monsterTurn].status == 3) {
                    units[3 + monsterTurn].statusTurns--;
                    if (units[3 + monsterTurn].statusTurns < 1) {
                        units[3 + monsterTurn].status = 0;
                        setStatusIcon(3 + monsterTurn, 0);
                    }
                    endTurn(2);
                    break;
                }
                state = 13;
                break;
            default:
                break;
        }
        // Clears the latched key so a held key does not repeat unless the caller sets keyCode
        // again.
        keyCode = 0;
    }

    /**
     * Clears the dead flag, status and portrait, and puts the sprite back to idle. Hp is left to
     * the caller.
     */
    private void revive(int unit) {
        units[unit].dead = false;
        units[unit].portraitFrame = 0;
        units[unit].status = 0;
        heroSprites[unit].action = 0;
        heroSprites[unit].frame = 0;
    }

    private void clearTargets() {
        for (int i = 0; i < totalSlots; i++) {
            actionQueue[i] = -1;
        }
    }

    /**
     * Up and left behave the same, and so do down and right. The command menu clamps its cursor to
     * 0..3, the lists scroll by one row, and the target states step selectTarget. Confirm and
     * cancel follow, so one key is acted on per tick.
     */
    private void handleInput() {
        if (keyUp) {
            if (state == 0) {
                menuCursor--;
                if (menuCursor == -1) {
                    menuCursor = 0;
                }
                return;
            }
            if (state != 1 && state != 2 && state != 3) {
                // Moving above the first visible row scrolls the list up by one. The description
                // is refreshed only when the cursor really moved, so pressing at the top does not
                // restart the marquee.
                if (state == 20) {
                    int previous = this.cursorRow;
                    if (this.cursorRow > 0) {
                        this.cursorRow--;
                        if (this.cursorRow < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    if (previous != this.cursorRow) {
                        // Skill descriptions go one lineHeight below the box top, under the cost
                        // line. Item descriptions sit half a line down because they have no cost
                        // line.
                        setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                                skillDescriptions[units[activeIndex].partyIndex][this.cursorRow]);
                    }
                    return;
                }
                if (state == 21 && itemNames != null) {
                    int previous = this.cursorRow;
                    if (this.cursorRow > 0) {
                        this.cursorRow--;
                        if (this.cursorRow < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                itemDescriptions[itemIds[this.cursorRow] - 28]);
                    }
                    return;
                }
                return;
            }
            // In the target states the direction steps to the previous or next valid slot.
            selectTarget(-1);
            return;
        }
        if (keyDown) {
            if (state == 0) {
                menuCursor++;
                if (menuCursor == 4) {
                    menuCursor = 3;
                }
                return;
            }
            if (state != 1 && state != 2 && state != 3) {
                if (state == 20) {
                    int previous = this.cursorRow;
                    // Moving past the last visible row scrolls down by one, and rowCount - 1 is
                    // the lowest row.
                    if (this.cursorRow < rowCount - 1) {
                        this.cursorRow++;
                        if (this.cursorRow >= scrollOffset + visibleRows) {
                            scrollOffset++;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                                skillDescriptions[units[activeIndex].partyIndex][this.cursorRow]);
                    }
                    return;
                }
                if (state == 21 && itemNames != null) {
                    int previous = this.cursorRow;
                    if (this.cursorRow < rowCount - 1) {
                        this.cursorRow++;
                        if (this.cursorRow >= scrollOffset + visibleRows) {
                            scrollOffset++;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                itemDescriptions[itemIds[this.cursorRow] - 28]);
                    }
                    return;
                }
                return;
            }
            selectTarget(1);
            return;
        }
        if (keyLeft) {
            if (state == 0) {
                menuCursor--;
                if (menuCursor == -1) {
                    menuCursor = 0;
                }
                return;
            }
            if (state != 1 && state != 2 && state != 3) {
                if (state == 20) {
                    int previous = this.cursorRow;
                    if (this.cursorRow > 0) {
                        this.cursorRow--;
                        if (this.cursorRow < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                                skillDescriptions[units[activeIndex].partyIndex][this.cursorRow]);
                    }
                    return;
                }
                if (state == 21 && itemNames != null) {
                    int previous = this.cursorRow;
                    if (this.cursorRow > 0) {
                        this.cursorRow--;
                        if (this.cursorRow < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                itemDescriptions[itemIds[this.cursorRow] - 28]);
                    }
                    return;
                }
                return;
            }
            selectTarget(-1);
            return;
        }
        if (keyRight) {
            if (state == 0) {
                menuCursor++;
                if (menuCursor == 4) {
                    menuCursor = 3;
                }
                return;
            }
            if (state != 1 && state != 2 && state != 3) {
                if (state == 20) {
                    int previous = this.cursorRow;
                    if (this.cursorRow < rowCount - 1) {
                        this.cursorRow++;
                        if (this.cursorRow >= scrollOffset + visibleRows) {
                            scrollOffset++;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                                skillDescriptions[units[activeIndex].partyIndex][this.cursorRow]);
                    }
                    return;
                }
                if (state == 21 && itemNames != null) {
                    int previous = this.cursorRow;
                    if (this.cursorRow < rowCount - 1) {
                        this.cursorRow++;
                        if (this.cursorRow >= scrollOffset + visibleRows) {
                            scrollOffset++;
                        }
                    }
                    if (previous != this.cursorRow) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                itemDescriptions[itemIds[this.cursorRow] - 28]);
                    }
                    return;
                }
                return;
            }
            selectTarget(1);
            return;
        }
        if (keyConfirm) {
            if (state == 0) {
                // Attack targets one living enemy. Seeding actionQueue[0] with 2 makes the first
                // step land on slot 3, the first monster.
                if (menuCursor == 0) {
                    state = 1;
                    targetType = 0;
                    actionQueue[0] = 2;
                    selectTarget(1);
                    return;
                }
                if (menuCursor == 1) {
                    state = 20;
                    skillMenuOpen = true;
                    scrollOffset = 0;
                    listPaddingTop = listPadding;
                    listPaddingBottom = listPadding + 5;
                    rowHeight = lineHeight + 2;
                    // The number of skill rows is the hero's unlocked skillCount, not the size of
                    // the skill tables.
                    rowCount = units[activeIndex].skillCount;
                    listTopY = panelY + listPaddingTop;
                    // As many rows as fit the panel after padding, capped at rowCount. For
                    // example, a 100-pixel panel with 7 + 12 padding and 20-pixel rows fits 4
                    // rows, and leftover space is split above and below through margin.
                    visibleRows = Math.min((panelHeight - listPaddingTop - listPaddingBottom) / rowHeight, rowCount);
                    int margin = panelHeight - listPaddingTop - listPaddingBottom - visibleRows * rowHeight >> 1;
                    if (margin > 0) {
                        listTopY += margin;
                    }
                    scrollOffset = 0;
                    this.cursorRow = 0;
                    setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                            skillDescriptions[units[activeIndex].partyIndex][this.cursorRow]);
                    return;
                }
                if (menuCursor == 2) {
                    // The item list is rebuilt from the inventory on each open, so counts changed
                    // by earlier turns show up.
                    loadItemList();
                    itemMenuOpen = true;
                    scrollOffset = 0;
                    listPaddingTop = listPadding;
                    listPaddingBottom = listPadding + 5;
                    rowHeight = lineHeight + 2;
                    listTopY = panelY + listPaddingTop;
                    if (itemNames != null) {
                        rowCount = itemNames.length;
                        visibleRows = Math.min((panelHeight - listPaddingTop - listPaddingBottom) / rowHeight, rowCount);
                        int margin = panelHeight - listPaddingTop - listPaddingBottom - visibleRows * rowHeight >> 1;
                        if (margin > 0) {
                            listTopY += margin;
                        }
                        scrollOffset = 0;
                        this.cursorRow = 0;
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                itemDescriptions[itemIds[this.cursorRow] - 28]);
                    } else {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                "\u6ca1\u6709\u7269\u54c1\uff01");
                    }
                    scrollOffset = 0;
                    this.cursorRow = 0;
                    state = 21;
                    return;
                }
                if (menuCursor == 3) {
                    // Escape succeeds half of the time, only in ordinary battles
                    if (battleType == 0 && nextRandom() % 100 < 50) {
                        state = 50;
                        resultType = 3;
                        return;
                    }
                    // A failed escape goes straight to state 13, skipping the status step that
                    // state 103 would run for that monster.
                    nextMonster();
                    state = 13;
                    return;
                }
            }
            if (state == 1) {
                // Plain attack: every hero starts in actionState 7 with effect 1, and no MP is
                // spent.
                actionKind = 1;
                units[activeIndex].actionState = actionCodes[units[activeIndex].partyIndex][0][0];
                heroAction = attackActions[units[activeIndex].partyIndex];
                effectId = 1;
                state = 12;
                actionStep = 0;
                return;
            }
            if (state == 2) {
                // The chosen skill's starting actionState, sprite action and effect come from the
                // tables at cursorRow.
                actionKind = 2;
                units[activeIndex].actionState = actionCodes[units[activeIndex].partyIndex][1][this.cursorRow];
                heroAction = skillActions[units[activeIndex].partyIndex][this.cursorRow];
                effectId = units[activeIndex].skillEffectIds[this.cursorRow];
                state = 12;
                actionStep = 0;
                return;
            }
            if (state == 3) {
                // The item is taken from the inventory on confirm, before its animation plays.
                actionKind = 3;
                units[activeIndex].actionState = 10;
                heroAction = 6;
                effectId = 8;
                state = 12;
                context.itemCounts[itemIds[this.cursorRow]]--;
                return;
            }
            if (state == 20) {
                // Not enough MP keeps the list open and puts a fixed message in the info box
                // instead of choosing a target.
                skillCost = units[activeIndex].skillCosts[this.cursorRow];
                if (units[activeIndex].mp < skillCost) {
                    setScrollText(boxX + innerPadX, boxY + innerPadY + lineHeight, boxWidth - (innerPadX << 1), 5,
                            "\u9b54\u6cd5\u91cf\u4e0d\u591f\u554a\uff01");
                    return;
                }
                skillMenuOpen = false;
                state = 2;
                targetType = skillTargetTypes[units[activeIndex].partyIndex][this.cursorRow];
                units[activeIndex].skillIndex = this.cursorRow;
                actionQueue[0] = 2;
                selectTarget(1);
                return;
            }
            if (state == 21) {
                if (itemNames != null) {
                    // The revive item is refused while none of the three hero slots is marked
                    // dead.
                    if (itemTypeIndices[itemIds[this.cursorRow] - 28] == 11 && !units[0].dead && !units[1].dead && !units[2].dead) {
                        setScrollText(boxX + innerPadX, boxY + innerPadY + (lineHeight >> 1), boxWidth - (innerPadX << 1), 5,
                                "\u65e0\u4eba\u6b7b\u4ea1\u554a\uff01");
                        return;
                    }
                    itemMenuOpen = false;
                    state = 3;
                    targetType = itemTargetTypes[itemTypeIndices[itemIds[this.cursorRow] - 28]];
                    actionQueue[0] = 2;
                    selectTarget(1);
                    return;
                }
                return;
            }
            if (state == 50) {
                // On defeat, confirm acts only once MainCanvas.inBattle is cleared elsewhere. It
                // then refills every hero's hp and mp in the saved stats and units, and returns to
                // the command menu.
                if (resultType == 1) {
                    if (!MainCanvas.inBattle) {
                        for (int i = 0; i < partySize; i++) {
                            units[i].hp = context.heroes[context.party[units[i].partyIndex]].stats[6] =
                                    context.heroes[context.party[units[i].partyIndex]].stats[7];
                            units[i].mp = context.heroes[context.party[units[i].partyIndex]].stats[8] =
                                    context.heroes[context.party[units[i].partyIndex]].stats[9];
                            units[i].portraitFrame = 0;
                        }
                        state = 0;
                        menuCursor = 0;
                        resultType = 0;
                    }
                    return;
                }
                // Victory runs a chain of popups, one per confirm press: each item reward, then
                // gold, then exp, then the level-up checks in state 51. Steps with nothing to give
                // are skipped.
                if (resultType == 2) {
                    battleEnded = true;
                    saveHeroStats();
                    rewardTable = null;
                    rewardTable = collectDrops();
                    if (rewardTable != null) {
                        rewardIndex = 0;
                        // Each reward is added to the inventory when its popup appears, not when
                        // the popup is confirmed.
                        context.itemCounts[rewardTable[rewardIndex][0]] += rewardTable[rewardIndex][1];
                        resultType = 4;
                        return;
                    }
                    goldGained = 0;
                    goldGained = totalGold();
                    if (goldGained > 0) {
                        // Gold is added once, scaled by goldMultiplier, when the gold popup
                        // appears.
                        context.money += goldGained * goldMultiplier;
                        resultType = 5;
                        return;
                    }
                    expGained = 0;
                    expGained = totalExp();
                    if (expGained > 0) {
                        awardExp();
                        resultType = 6;
                        return;
                    }
                    finishBattle();
                    return;
                }
                if (resultType == 3) {
                    battleEnded = true;
                    saveHeroStats();
                    finishBattle();
                    return;
                }
                if (resultType == 4) {
                    rewardIndex++;
                    if (rewardIndex < rewardTable.length) {
                        context.itemCounts[rewardTable[rewardIndex][0]] += rewardTable[rewardIndex][1];
                        resultType = 4;
                        return;
                    }
                    goldGained = 0;
                    goldGained = totalGold();
                    if (goldGained > 0) {
                        context.money += goldGained * goldMultiplier;
                        resultType = 5;
                        return;
                    }
                    expGained = 0;
                    expGained = totalExp();
                    if (expGained > 0) {
                        awardExp();
                        resultType = 6;
                        return;
                    }
                    finishBattle();
                    return;
                }
                if (resultType == 5) {
                    expGained = 0;
                    expGained = totalExp();
                    if (expGained > 0) {
                        awardExp();
                        resultType = 6;
                        return;
                    }
                    finishBattle();
                    return;
                }
                // After the exp popup, state 51 checks level-ups one hero at a time.
                if (resultType == 6) {
                    state = 51;
                    resultType = 0;
                    return;
                }
                if (resultType == 7) {
                    // Growth columns 0 to 5 add to attack, defense, magic attack, magic defense,
                    // max hp and max mp. hp and mp are then refilled, and the level rises by one.
                    // Returning to 51 checks again, so several level-ups show one after another.
                    context.heroes[context.party[levelUpIndex]].stats[1] += GameData.levelGrowth[context.party[levelUpIndex]][0];
                    context.heroes[context.party[levelUpIndex]].stats[2] += GameData.levelGrowth[context.party[levelUpIndex]][1];
                    context.heroes[context.party[levelUpIndex]].stats[3] += GameData.levelGrowth[context.party[levelUpIndex]][2];
                    context.heroes[context.party[levelUpIndex]].stats[4] += GameData.levelGrowth[context.party[levelUpIndex]][3];
                    context.heroes[context.party[levelUpIndex]].stats[7] += GameData.levelGrowth[context.party[levelUpIndex]][4];
                    context.heroes[context.party[levelUpIndex]].stats[9] += GameData.levelGrowth[context.party[levelUpIndex]][5];
                    context.heroes[context.party[levelUpIndex]].stats[6] = context.heroes[context.party[levelUpIndex]].stats[7];
                    context.heroes[context.party[levelUpIndex]].stats[8] = context.heroes[context.party[levelUpIndex]].stats[9];
                    context.heroes[context.party[levelUpIndex]].stats[10]++;
                    state = 51;
                    resultType = 0;
                    return;
                }
                return;
            }
        }
        // Cancel from a target pick reopens the skill or item list. From the first target pick or
        // the lists, it returns to the command menu and clears the queued target.
        if (keyCancel) {
            if (state == 2) {
                state = 20;
                skillMenuOpen = true;
                actionQueue[0] = -1;
                return;
            }
            if (state == 3) {
                itemMenuOpen = true;
                state = 21;
                actionQueue[0] = -1;
                return;
            }
            if (state != 1 && state != 20 && state != 21) {
                return;
            }
            state = 0;
            actionQueue[0] = -1;
            if (skillMenuOpen) {
                skillMenuOpen = false;
            }
            if (itemMenuOpen) {
                itemMenuOpen = false;
            }
            return;
        }
    }

    /**
     * Uses the first party member whose exp reaches levelExp[level - 1], below the table's last
     * level. For example, a level 3 hero levels up once stats[11] reaches levelExp[2]. If no hero
     * qualifies, the battle ends.
     */
    private void checkLevelUp() {
        for (int i = 0; i < partySize; i++) {
            if (context.heroes[context.party[units[i].partyIndex]].stats[10] < GameData.levelExp.length - 1
                    && context.heroes[context.party[units[i].partyIndex]].stats[11]
                            >= GameData.levelExp[context.heroes[context.party[units[i].partyIndex]].stats[10] - 1]) {
                levelUpIndex = units[i].partyIndex;
                state = 50;
                resultType = 7;
                return;
            }
        }
        finishBattle();
    }

    /**
     * Sums every monster's exp reward. At victory every monster is dead, so this is the whole
     * encounter's exp.
     */
    private int totalExp() {
        int total = 0;
        for (int i = 3; i < units.length; i++) {
            total += units[i].expReward;
        }
        return total;
    }

    // Merges the monsters' drops into item id / count pairs
    private int[][] collectDrops() {
        // Rows start as {-1, 0}, so no real item id matches them. Equal items add their counts
        // into one row, and new items take the next free row. Three rows are enough for the at
        // most three monsters. Returns null when nothing dropped.
        int[][] drops = {{-1, 0}, {-1, 0}, {-1, 0}};
        int count = 0;
        for (int i = 3; i < units.length; i++) {
            if (units[i].dropItem != -1) {
                int j = 0;
                while (true) {
                    if (j >= drops.length) {
                        drops[count][0] = units[i].dropItem;
                        drops[count][1] = units[i].dropCount;
                        count++;
                        break;
                    }
                    if (drops[j][0] == units[i].dropItem) {
                        drops[j][0] = units[i].dropItem;
                        drops[j][1] += units[i].dropCount;
                        break;
                    }
                    j++;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            result[i][0] = drops[i][0];
            result[i][1] = drops[i][1];
        }
        return result;
    }

    /**
     * Sums the gold each monster rolled in initMonsters, or 0 where the roll failed.
     */
    private int totalGold() {
        int total = 0;
        for (int i = 3; i < units.length; i++) {
            total += units[i].goldReward;
        }
        return total;
    }

    /**
     * Each living hero gets the full exp total times the multiplier; fallen heroes get none.
     */
    private void awardExp() {
        for (int i = 0; i < partySize; i++) {
            if (!units[i].dead) {
                context.heroes[context.party[units[i].partyIndex]].stats[11] += expGained * expMultiplier;
            }
        }
    }

    /**
     * Writes hp and mp back to the hero stats. Fallen heroes are saved with 1 hp rather than 0.
     */
    private void saveHeroStats() {
        for (int i = 0; i < partySize; i++) {
            if (units[i].hp > 0) {
                context.heroes[context.party[units[i].partyIndex]].stats[6] = units[units[i].slot].hp;
            } else {
                context.heroes[context.party[units[i].partyIndex]].stats[6] = 1;
            }
            context.heroes[context.party[units[i].partyIndex]].stats[8] = units[units[i].slot].mp;
        }
    }

    // Moves the target cursor; the target type decides which units can be picked
    private void selectTarget(int direction) {
        // Rebuilds actionQueue from scratch, starting at the previous first target and stepping by
        // direction with wrap-around. targetType 0 picks one living enemy and 1 one living ally; 2, 3
        // and 4 take every living enemy, ally or unit. 5 picks a dead ally and skips the
        // dead/empty filter. If nothing qualifies, the old cursor position is written back so
        // actionQueue[0] is never left at -1 by this method.
        int current;
        int start = current = actionQueue[0];
        for (int i = 0; i < totalSlots; i++) {
            actionQueue[i] = -1;
        }
        int count = 0;
        if (targetType >= 2 && targetType <= 5) {
            // For group rules, start is cleared so the first visited slot becomes the stop marker,
            // and every slot is then visited once.
            start = -1;
        }
        while (true) {
            if ((current += direction) >= totalSlots) {
                current = 0;
            } else if (current < 0) {
                current = totalSlots - 1;
            }
            // Back at the starting slot means a full lap with nothing more to add.
            if (current == start) {
                break;
            }
            if (start == -1) {
                start = current;
            }
            // Dead and empty slots are skipped for every rule except the revive rule, which needs
            // dead allies.
            if ((units[current].dead || units[current].empty) && targetType != 5) {
                continue;
            }
            if (targetType == 0) {
                if (units[current].ally) {
                    continue;
                }
                actionQueue[count] = current;
                count++;
            } else {
                if (targetType != 1) {
                    if (targetType == 2) {
                        if (units[current].ally) {
                            continue;
                        }
                    } else if (targetType == 3) {
                        if (!units[current].ally) {
                            continue;
                        }
                    } else if (targetType != 4 && targetType == 5) {
                        if (units[current].dead && units[current].ally) {
                            actionQueue[count] = current;
                            count++;
                            break;
                        }
                        continue;
                    }
                    actionQueue[count] = current;
                    count++;
                    continue;
                }
                if (!units[current].ally) {
                    continue;
                }
                actionQueue[count] = current;
                count++;
            }
            break;
        }
        // With nothing found, the last visited slot is written back, so drawTargets still has an
        // entry.
        if (count == 0) {
            actionQueue[count] = current;
        }
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * A missing resource prints the path and returns null, so callers get a null image rather than
     * an exception.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("error loadImage  ").append(path).toString());
        }
        return image;
    }

    /**
     * Clears loaded first so paint stops drawing, frees the per-battle images, then reports
     * battleEnded to the context.
     */
    private void finishBattle() {
        loaded = false;
        releaseResources();
        context.onBattleResult(battleEnded);
        System.gc();
    }

    /**
     * Only per-battle images and sprites are dropped. The shared images and the animation cache
     * stay for the next battle.
     */
    private void releaseResources() {
        for (int i = 0; i < heroSprites.length; i++) {
            heroSprites[i] = null;
        }
        for (int i = 0; i < headPortraits.length; i++) {
            headPortraits[i] = null;
        }
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i] = null;
        }
        for (int i = 0; i < monsterImages.length; i++) {
            monsterImages[i] = null;
        }
        background = null;
    }

    /**
     * Returns the named animation's frame table, loading the animation on first use. Each getter
     * checks the name key, which holds the image, and then reads its own suffixed key.
     */
    public final int[][][] getFrames(String name) {
        if (cache.get(name) != null) {
            frameTable = (int[][][]) cache.get(new StringBuffer().append(name).append("frame").toString());
        } else {
            loadAnimation(name);
        }
        return frameTable;
    }

    public final int[][] getActions(String name) {
        if (cache.get(name) != null) {
            actionTable = (int[][]) cache.get(new StringBuffer().append(name).append("action").toString());
        } else {
            loadAnimation(name);
        }
        return actionTable;
    }

    public final int[][] getModules(String name) {
        if (cache.get(name) != null) {
            moduleTable = (int[][]) cache.get(new StringBuffer().append(name).append("module").toString());
        } else {
            loadAnimation(name);
        }
        return moduleTable;
    }

    public final Image getImage(String name) {
        if (cache.get(name) != null) {
            cachedImage = (Image) cache.get(name);
        } else {
            loadAnimation(name);
        }
        return cachedImage;
    }

    // Loads an animation's image and its frame, action and module tables into the cache
    private void loadAnimation(String name) {
        // A cached name sets all four result fields from the cache at once, so any getter that
        // reaches here sees a complete set.
        if (cache.get(name) != null) {
            actionTable = (int[][]) cache.get(new StringBuffer().append(name).append("action").toString());
            this.frameTable = (int[][][]) cache.get(new StringBuffer().append(name).append("frame").toString());
            moduleTable = (int[][]) cache.get(new StringBuffer().append(name).append("module").toString());
            cachedImage = (Image) cache.get(name);
            return;
        }
        // The image is loaded from /battle/<name>.png. The tables come from /battle/<name>.bin,
        // read as big-endian shorts.
        cachedImage = loadImage(new StringBuffer().append("/battle/").append(name).append(".png").toString());
        cache.put(name, cachedImage);
        InputStream resourceAsStream = getClass()
                .getResourceAsStream(new StringBuffer().append("/battle/").append(name).append(".bin").toString());
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Frames section: a count, then for each frame a part count followed by five shorts
            // per part.
            short frameCount = stream.readShort();
            this.frameTable = new int[frameCount][][];
            for (int i = 0; i < frameCount; i++) {
                short partCount = stream.readShort();
                this.frameTable[i] = new int[partCount][];
                for (int j = 0; j < partCount; j++) {
                    this.frameTable[i][j] = new int[5];
                    for (int n = 0; n < 5; n++) {
                        this.frameTable[i][j][n] = stream.readShort();
                    }
                }
            }
            cache.put(new StringBuffer().append(name).append("frame").toString(), this.frameTable);
            // Actions section: a count, then for each action a length followed by that many
            // shorts.
            short actionCount = stream.readShort();
            actionTable = new int[actionCount][];
            for (int i = 0; i < actionCount; i++) {
                short length = stream.readShort();
                actionTable[i] = new int[length];
                for (int j = 0; j < length; j++) {
                    actionTable[i][j] = stream.readShort();
                }
            }
            cache.put(new StringBuffer().append(name).append("action").toString(), actionTable);
            // Modules section, laid out like the actions. Each table is cached as soon as it is
            // read.
            short moduleCount = stream.readShort();
            moduleTable = new int[moduleCount][];
            for (int i = 0; i < moduleCount; i++) {
                short length = stream.readShort();
                moduleTable[i] = new int[length];
                for (int j = 0; j < length; j++) {
                    moduleTable[i][j] = stream.readShort();
                }
            }
            cache.put(new StringBuffer().append(name).append("module").toString(), moduleTable);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // The stream is closed in every case, and a failure while closing is ignored.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}
