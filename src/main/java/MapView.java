/*
 * Runs one turn-based battle on a 128x160 screen. startBattle builds party units in slots 0 to 2
 * and monsters from slot 3 onward out of the game's hero and spawn lists. Each update tick reads
 * keyCode and steps the battle state machine held in state, along with every unit's actionState
 * sub-machine, and render draws the result. The current action's targets live in targetIds, ended
 * by -1, and nextAction decides whose turn comes next. Once the result banners are acknowledged,
 * rewards go into the game object, endBattle reports back, and character animation data is cached
 * by name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Selects which branch of drawSprite runs; drawSprite draws only while this is 0, and nothing
     * in this class assigns it another value.
     */
    private int orientation = 0;
    /**
     * Battle phase read by update, handleKeys and the draw methods: 0 command menu, 1 to 3 picking
     * targets for an attack, skill or item, 20 and 21 skill and item lists, 12 a hero's action
     * playing, 13 and 14 a monster's turn, 16 and 17 status-1 damage on a monster or hero, 18
     * regeneration, 19 counterattack, 50 result banners, 51 level-up check, 100 clear targets, 102
     * and 103 start of a hero or monster turn.
     */
    public int state = 0;
    private GameScreen game;
    /**
     * Single generator shared by every battle; nextRandom wraps it so callers can take remainders
     * such as % 100 for percentage rolls or % heroCount for picking a hero.
     */
    public static Random random = new Random();
    /**
     * Three images loaded as indicator1 to indicator3: index 0 is the sliding marker for the
     * current selection, 1 the list pointer and confirmed-target marker, and 2 the scroll arrow
     * that drawScrollArrows rotates for up and down.
     */
    private Image[] indicatorImages;
    /**
     * Indexed by a monster's spriteId (unitStats column 21), not by unit slot; startBattle fills
     * only the entries its monsters use, and releaseImages nulls all twenty when the battle ends.
     */
    private Image[] monsterImages;
    /**
     * One image holding the four command icons side by side, iconWidth pixels apart; drawCommandMenu
     * clips to one cell and shifts the image so that only icon i shows in cell i.
     */
    private Image menuSignImage;
    /**
     * Icons drawn over units: statusIcons values 0 to 2 pick from here for the three statuses, and
     * guardIcons uses index 3 for the guard marker.
     */
    private Image[] specialIconImages;
    /**
     * Vertical gaps for the party bars; drawPartyPanel reads only index 2.
     */
    private int[] barGap;

    /**
     * Sprite players for the heroes, indexed by party slot k (0 to heroCount-1), which is also
     * that hero's index in units.
     */
    public Protagonist[] protagonists;
    /**
     * Taken from speedTable for the current stage and forced to at least 1 when the table holds 0.
     */
    private int turnSpeed;
    private int speedTable[];
    /**
     * Recomputed at the start of every update: true only in the command and target states 0, 1 and
     * 2, and render draws the command icons only while it is set.
     */
    private boolean showCommands = false;
    /**
     * Bottom status panel geometry; startBattle makes it 48 pixels tall with its top at 160 - 48 =
     * 112, the bottom strip of the screen.
     */
    private int panelTop;
    private int panelHeight;
    /**
     * Tick counter advanced once per update and masked to 23 bits so it never turns negative.
     */
    private int frameCounter;
    /**
     * Key flags rebuilt from keyCode at the start of every update; each is true only during the
     * tick in which that code was delivered.
     */
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    private boolean keyBack;
    /**
     * Highlighted command in the state-0 menu, clamped to 0..3: 0 basic attack, 1 skill list, 2
     * item list, 3 attempt to leave the battle.
     */
    public int menuIndex;
    /**
     * Stays false until startBattle has finished its layout; handleKeys, the status icons, the
     * target marker and the command highlight all do nothing while it is false.
     */
    private boolean active;
    /**
     * Top-left of the four-cell command icon row, computed in startBattle from the cell size and
     * the panel top.
     */
    private int hudX;
    private int hudY;
    /**
     * How far the highlighted command icon may rise: drawCommandMenu decrements its offset each frame
     * until it reaches this value.
     */
    private int barMinY;
    private int cellWidth;
    private int cellHeight;
    private int iconWidth;
    private int iconHeight;
    private int iconMarginX;
    private int iconMarginY;
    /**
     * Per-command vertical offset; only the highlighted entry moves, and the others are reset to 0
     * on every frame.
     */
    private int menuOffsets[];
    /**
     * Unit index of the hero whose turn it is; because party units are packed into slots
     * 0..heroCount-1, it also indexes protagonists and the per-unit arrays.
     */
    private int selected;
    /**
     * Top of the hero bar area inside the bottom panel; the HP and MP bars are laid out relative
     * to it.
     */
    private int panelY;
    /**
     * Left edges of the three party bar columns, slotX[k] = slotBase + k * (slotSpacing + 40),
     * filled in startBattle.
     */
    private int slotBase;
    private int slotX[];
    private int slotSpacing;
    /**
     * Raw key code of the last press, set by the caller and cleared at the end of update; besides
     * codes 1 to 7, update also accepts 50, 52, 53, 54 and 56, the MIDP key codes of keypad digits
     * 2, 4, 5, 6 and 8.
     */
    public int keyCode;
    /**
     * Set only once startBattle has built the units and images, and cleared again by endBattle;
     * render returns immediately while it is false.
     */
    private boolean loaded;
    /**
     * All battle units: indexes 0 to 2 are party slots (unused ones hold empty placeholders), and
     * monsters start at 3.
     */
    public Unit units[];
    private int unitCount;
    /**
     * Pixel X positions for 1, 2 or 3 units, indexed [count-1][position]; startBattle overwrites
     * every entry with 160 * ratio / 100 from slotXRatio, so the literal zeros never reach the
     * screen.
     */
    private final int slotXBase[][] = {
            {
                    0
            }, {
            0, 0
    }, {
            0, 0, 0
    }
    };
    /**
     * Percentages for slotXBase; heroes use 128 minus the result to sit on the right, monsters use
     * the result itself on the left.
     */
    private final int slotXRatio[][] = {
            {
                    26
            }, {
            18, 14
    }, {
            18, 26, 14
    }
    };
    /**
     * Pixel Y positions, filled the same way as slotXBase but from slotYRatio.
     */
    private final int slotYBase[][] = {
            {
                    0
            }, {
            0, 0
    }, {
            0, 0, 0
    }
    };
    /**
     * Percentages for slotYBase; with three units the row 30, 48, 66 becomes 48, 76 and 105 pixels
     * after integer division.
     */
    private final int slotYRatio[][] = {
            {
                    48
            }, {
            35, 60
    }, {
            30, 48, 66
    }
    };
    /**
     * Unit indexes the current action affects, filled from the front by selectTargets; -1 marks a
     * free entry and the loops stop at the first -1. Update clears each entry as that target's
     * effect finishes, and state 12 ends once all are -1.
     */
    private int targetIds[];
    
    /**
     * Home position of each unit; units[i].x moves during attacks and is snapped back to this
     * value afterwards.
     */
    private int unitX[];
    private int unitY[];
    /**
     * X a unit walks to before striking: 10 pixels left of home for heroes, 10 pixels right for
     * monsters.
     */
    private int unitHitX[];
    private int unitLockId[];
    /**
     * Extra horizontal shift added to the monster-side target marker; startBattle zeroes it and
     * nothing else here changes it.
     */
    private int unitOffsetX[];
    private int unitOffsetY[];
    /**
     * Bounce offset shared by the list pointer and the sliding target marker; each draw steps it
     * down, and it restarts at 0 once it passes -6.
     */
    private int indicatorSlide;
    /**
     * Targeting mode handed to selectTargets; the codes are listed above selectTargets.
     */
    private int actionType;
    private int pendingAction;
    private int actionTick;
    /**
     * Animation index given to the acting hero's Protagonist.action when its strike or skill
     * animation starts.
     */
    private int actionAnim;
    /**
     * MP cost of the chosen skill, deducted from the hero at the point in the state-12 sequence
     * where its animation completes.
     */
    private int spendAmount;
    /**
     * Per-unit flags checked when a target enters a hit sequence; a set flag delays the target by
     * one tick, since the flag is cleared right after the check.
     */
    private boolean hitFlags[];
    private boolean hitDone[];
    /**
     * Countdown for the shake played on a hit, one entry per unit index up to six; the hit
     * sequence restarts it at 3 afterwards, so each shake visits steps 3, 2, 1 and 0.
     */
    private int animStep[] = {
            3, 3, 3, 3, 3, 3
    };
    /**
     * X a target had when its shake began, so the shake ends exactly where it started.
     */
    private int savedX[] = new int[6];
    /**
     * Per-unit impact state: flashing and impactFrame time the rising number, impactX and impactY
     * place it, damageAmount holds the value to apply, and noDamage marks a hit that changes
     * nothing.
     */
    private boolean flashing[];
    private int damageAmount[];
    private boolean healFlags[];
    private int impactX[];
    private int impactY[];
    private int impactFrame[];
    private boolean noDamage[];
    private int impactTime[];
    /**
     * Height above a hero's Y at which its status icons are drawn, indexed by partyIndex.
     */
    private int unitSpriteOffset[] = {
            42, 42, 42
    };
    /**
     * Acting monster as an offset from 3, so its unit index is 3 + enemyIndex.
     */
    private int enemyIndex;
    /**
     * Makes the first advanceEnemy call of a battle start at monster 0 instead of stepping past
     * it.
     */
    private boolean firstTurn;
    /**
     * Unit index of the hero a monster attacks; state 13 picks it at random and moves it to a
     * living hero.
     */
    private int targetUnit;
    /**
     * Ticks a monster pauses at its strike point; only element 0 is read.
     */
    private int enemyDelay[] = {
            2, 2, 2
    };
    private int enemyTick;
    /**
     * Names shown in the monster skill banner, indexed by a monster's skillNameIds value taken
     * from unitStats column 14.
     */
    private String skillNames[] = {
            "\u6bd2\u96fe", "\u6bd2\u7bad", "\u50ac\u7720", "\u51b2\u649e",
            "\u7a81\u51fb", "\u731b\u6251", "\u8ffd\u98ce\u5251", "\u5f00\u5c71\u722a",
            "\u9b3c\u7259\u70c8\u98ce\u51fb", "\u65ad\u9b42\u5251"
    };
    /**
     * Passed to onMenuResult by endBattle: true after a win or a successful escape, false after a
     * defeat.
     */
    private boolean rewardPending;
    /**
     * Open list panels; update scrolls the description marquee only while one of them is open, and
     * drawInfoBox draws the description box for either.
     */
    private boolean magicMenuOpen;
    private boolean itemMenuOpen;
    /**
     * Bounds of the list panel: as wide as the description box, running from 20 percent of the
     * space above that box down to it.
     */
    private int menuX;
    private int menuY;
    private int menuW;
    private int menuH;
    private int menuPadLeft;
    private int menuPadTop;
    /**
     * Full-width banner strip at the top of the screen used by the result, skill, counter and item
     * banners; popupH fits one text line plus textY padding above and below.
     */
    private int popupX;
    private int popupY;
    private int popupW;
    private int popupH;
    private int textY;
    /**
     * List layout set when a list opens: listY is the first row's top, visibleRows how many rows
     * fit, rowHeight the pitch, and scrollTop the first visible row.
     */
    private int listY;
    private int visibleRows;
    private int rowHeight;
    /**
     * Highlighted row of the open skill or item list, an absolute index into the list rather than
     * an offset from scrollTop.
     */
    private int cursorRow;
    private int rowCount;
    private int listPadTop;
    private int listPadBottom;
    /**
     * Font metrics, replaced in startBattle with GameScreen's values; setScrollText estimates a
     * string's width as its length times fontWidth.
     */
    private int fontWidth;
    private int fontHeight;
    private int scrollTop;
    /**
     * Argument of startBattle; the leave command can succeed only when this is 0.
     */
    private int battleType;
    /**
     * Skill descriptions for the marquee line, row chosen by the acting hero's partyIndex and
     * column by cursorRow.
     */
    private String skillDescriptions[][] = {
            {
                    "\u53ef\u5e2e\u52a9\u672c\u65b9\u5355\u4f53\u56de\u590d\u751f\u547d\u503c\u3002", "\u5c06\u771f\u6c14\u9644\u5728\u5251\u4e0a,\u4ee5\u7ed9\u654c\u4eba\u81f4\u547d\u4e00\u51fb\u3002", "\u661f\u9f99\u65a9\u7684\u5347\u7ea7\u7248,\u53ef\u5bf9\u654c\u4eba\u7fa4\u4f53\u9020\u6210\u6bc1\u706d\u6027\u7684\u6253\u51fb\u3002"
    }, {
                    "\u5f20\u98de\u7684\u770b\u5bb6\u672c\u9886\uff0c\u4f7f\u7528\u86c7\u77db\u7a81\u51fb\u3002", "\u96c6\u5929\u5730\u4e4b\u7cbe\u534e,3\u56de\u5408\u5185\u653b\u51fb\u529b\u7ffb\u500d\u3002", "\u53ec\u5524\u51fa\u4e00\u6761\u95ea\u7535\u5927\u86c7\u7ed9\u4e88\u654c\u4eba\u5f3a\u70c8\u7684\u6253\u51fb\uff01", "\u7206\u88c2\u5927\u96f7\u86c7\u7684\u5f3a\u5316\u7248,\u53ef\u5bf9\u654c\u4eba\u7fa4\u4f53\u9020\u6210\u6bc1\u706d\u6027\u7684\u6253\u51fb\u3002"
    }, {
                    "\u7528\u65cb\u8f6c\u7684\u9f99\u5377\u98ce\u628a\u654c\u4eba\u522e\u4e0a\u5929\u5427\u3002", "\u88c2\u98ce\u65a9\u7684\u5347\u7ea7\u7248,\u53ef\u7528\u731b\u70c8\u7684\u9f99\u5377\u98ce\u5bf9\u654c\u4eba\u7fa4\u4f53\u8fdb\u884c\u6253\u51fb\u3002", "\u5173\u7fbd\u4e00\u58f0\u543c,\u654c\u4eba\u4e5f\u8981\u6296\u4e09\u6296,\u53ef\u4f7f\u654c\u4eba\u4e2a\u4f53\u653b\u51fb\u529b\u51cf\u534a3\u56de\u5408\u3002"
    }
    };
    /**
     * Description box above the bottom panel: boxMargin in from each side, two text lines tall
     * plus boxPadY above and below.
     */
    private int boxW;
    private int boxH;
    private int boxX;
    private int boxY;
    private int boxPadX;
    private int boxPadY;
    private int boxMargin;
    /**
     * Colours as 0xRRGGBB values passed to Graphics.setColor.
     */
    private int boxColor;
    private int panelColor;
    private int textColor;
    private int highlightColor;
    /**
     * Marquee line inside the description box: clip rectangle, text, current x, per-tick speed and
     * a start delay.
     */
    private int scrollClipX;
    private int scrollClipY;
    private int scrollClipW;
    private int scrollClipH;
    private String scrollText;
    private int scrollDelay;
    private int scrollSpeed;
    private int scrollX;
    private int scrollTextWidth;
    /**
     * True only when the text is wider than its clip; shorter text is drawn without moving.
     */
    private boolean scrolling;
    /**
     * Turns each status lasts, indexed by status code minus 1.
     */
    private int statusDurations[];
    /**
     * Per-hero skill tables indexed by [partyIndex][skill]; createPartyUnits hands each row to the
     * unit as skillCosts, skillDamages, skillEffects and skillTypes.
     */
    private int skillCosts[][];
    private int skillDamages[][];
    /**
     * Become a hero unit's skillEffects, read by the update code: 0 and 7 deal damage, 1, 2 and 3
     * inflict status 1, 3 and 2 respectively, 4 takes the target's dropped item, 5 heals by attack
     * plus level, 6 restores 10 HP and revives, 8 guards for four turns.
     */
    private int skillEffects[][];
    private int skillRanges[][];
    /**
     * Animation index used for a hero's basic attack, by partyIndex.
     */
    private int attackAnims[];
    /**
     * Animation index for the second part of the actionState 7-8-9 sequence, played at the
     * target's position; by partyIndex.
     */
    private int targetAnims[];
    /**
     * Animation index for each skill, by [partyIndex][skill].
     */
    private int skillAnims[][];
    /**
     * Starting actionState for a hero's action, [partyIndex][0][0] for the basic attack and
     * [partyIndex][1][skill] for skills: 7 plays an animation, jumps to the target and returns; 1
     * walks up and strikes; 10 and -1 play in place and then start actionState 12 on the first
     * target.
     */
    private int actionCodes[][][];
    /**
     * Targeting mode for each skill, by [partyIndex][skill], copied into actionType when the skill
     * is chosen.
     */
    private int skillTargetModes[][];
    /**
     * Item descriptions for the marquee, indexed by inventory item number 0 to 2.
     */
    private String itemDescriptions[] = {
            "\u5355\u4f53\u751f\u547d\u503c+15", "\u5355\u4f53\u80fd\u91cf\u503c+15", "\u5355\u4f53\u751f\u547d\u503c100"
    };
    /**
     * Rows of the item list, rebuilt by buildItemList each time the list opens: display name,
     * inventory item number and count. All three are null when the inventory holds none of items 0
     * to 2.
     */
    private String itemNames[];
    private int itemIndices[];
    private int itemCounts[];
    /**
     * Maps inventory item 0..2 to an item kind; the kind selects the effect in the state-12 code
     * and indexes itemTargetModes and itemValues. Item 2 has kind 3, so it restores itemValues[3] = 100
     * HP.
     */
    private int itemKinds[] = {
            0, 4, 3
    };
    /**
     * Targeting mode per item kind: every kind targets one ally except kind 11, which targets one
     * fallen ally.
     */
    private int itemTargetModes[] = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5
    };
    /**
     * Restore amount per item kind; for example kind 0 restores 15 HP and kind 4 restores 15 MP,
     * each limited to what is missing.
     */
    private int itemValues[] = {
            15, 15, 20, 100, 15, 15, 20, 100, 1, 1, 1, 1
    };
    /**
     * Status icon per unit index, -1 for none, set through setIcon.
     */
    public int statusIcons[] = new int[6];
    /**
     * Second icon per unit, drawn left of the status icon; setGuardIcon sets it to 3 for guard or
     * -1.
     */
    private int guardIcons[] = new int[6];
    /**
     * Bob animation for status icons: bobStep flips sign whenever bobOffset reaches 1 or -1, so
     * the icons move through 0, 1, 0, -1, 0.
     */
    private int bobOffset;
    private int bobStep;
    /**
     * Kind of hero action in progress, 1 basic attack, 2 skill, 3 item; it decides when MP is
     * deducted, whether a critical triples the damage, and which effect branch runs.
     */
    private int actionKind;
    /**
     * Unit whose start-of-turn status damage or regeneration is playing in states 16 to 18.
     */
    private int actionUnit;
    /**
     * Battle rewards: expReward and goldReward are sums over all monsters, multiplied by their
     * multipliers when paid and shown.
     */
    private int expReward;
    private int expMultiplier;
    /**
     * partyIndex of the hero whose level-up is being shown; used as an index into heroStates.
     */
    private int levelUpHero;
    /**
     * Item rewards as {item number, count} pairs, paid one per fire press while resultCode is 4.
     */
    private int itemRewards[][];
    private int rewardIndex;
    private int goldReward;
    private int goldMultiplier;
    /**
     * Number of heroes taking part; party units 0..heroCount-1 are real and the rest are empty.
     */
    public int heroCount;
    private int monsterCount;
    /**
     * Banner shown in state 50: 1 party defeated, 2 all monsters beaten, 3 escaped, 4 item reward,
     * 5 gold, 6 experience, 7 level-up; 0 shows nothing.
     */
    public int resultCode;
    /**
     * Draw order of units; moveToFront lets a hero draw over its target and resetDrawOrder
     * restores index order.
     */
    private int drawOrder[];
    /**
     * How the current monster attacks, 1 plain hit or 2 skill; only a plain hit can be countered.
     */
    private int hitType;
    /**
     * Banner for an item taken by skill effect 4, shown for itemTimer ticks.
     */
    private boolean itemShown;
    private int itemTimer;
    private int itemCount;
    private int itemIndex;
    /**
     * Counterattack banner, on while state 19 plays.
     */
    private boolean counterShown;
    /**
     * Monster skill banner, shown while the monster strikes and hidden when the hit lands.
     */
    private boolean skillShown;
    private int skillIndex;
    private boolean criticalFlags[] = new boolean[6];
    /**
     * Hero counterattacking and the monster it strikes while state 19 runs.
     */
    private int reactUnit;
    private int reactTarget;
    /**
     * Cache of battle character data: the image under the bare name, and frame, action and module
     * arrays under the name followed by frame, action or module.
     */
    public Hashtable cache;
    /**
     * Results of the last loadBattleData call, returned by the public load methods.
     */
    public int actions[][];
    public int frames[][][];
    public int modules[][];
    public Image image;


    /**
     * Monster definitions by spawn type; createMonsterUnits reads column 0 HP, 1 agility, 2
     * attack, 3 defense, 4 magic, 5 resistance, 6 experience value, 8 and 9 skill types, 10 and 11
     * skill damage, 12 and 13 skill effect, 14 skill name id, 16 gold value, 17 gold chance in
     * percent, 21 sprite id and 22 name index.
     */
    public static final int unitStats[][] = {
            {
                    5, 2, 4, 3, 0, 2, 4, 0, -1, -1, -1, -1, -1, -1, -1, -1, 10, 90, -1, 0, 0, 3, 0
            },
            {
                    7, 1, 5, 5, 0, 5, 5, 0, -1, -1, -1, -1, -1, -1, -1, -1, 10, 80, 28, 1, 10, 11, 1
            },
            {
                    6, 1, 5, 5, 7, 3, 3, 0, 9, -1, 5, -1, 1, -1, 0, -1, 10, 80, 32, 2, 10, 11, 2
            },
            {
                    15, 4, 5, 3, 0, 0, 5, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 47, 1, 100, 3, 0
            },
            {
                    30, 6, 17, 10, 10, 10, 15, 0, 0, -1, 5, -1, 3, -1, 2, -1, 0, 0, 51, 1, 100, 16, 3
            },
            {
                    30, 7, 25, 20, 10, 10, 20, 0, 12, -1, 5, -1, 0, -1, 3, -1, 0, 0, 49, 1, 100, 9, 4
            },
            {
                    25, 4, 18, 10, 10, 7, 13, 0, 12, -1, 5, -1, 0, -1, 4, -1, 40, 100, -1, 0, 100, 3, 0
            },
            {
                    20, 4, 20, 8, 10, 5, 15, 0, 9, -1, 5, -1, 1, -1, 0, -1, 40, 80, 28, 2, 10, 6, 5
            },
            {
                    25, 5, 25, 10, 8, 6, 12, 0, 0, -1, 5, -1, 3, -1, 2, -1, 20, 30, 39, 1, 30, 11, 1
            },
            {
                    20, 3, 20, 10, 10, 5, 14, 0, 12, -1, 5, -1, 0, -1, 5, -1, 30, 30, 14, 1, 30, 7, 6
            },
            {
                    30, 4, 20, 9, 10, 10, 15, 0, 10, -1, 5, -1, 0, -1, 6, -1, 30, 30, 37, 1, 30, 10, 7
            },
            {
                    50, 4, 30, 20, 20, 10, 17, 0, 9, -1, 5, -1, 1, -1, 0, -1, 50, 30, 38, 1, 40, 2, 8
            },
            {
                    40, 4, 34, 28, 20, 10, 20, 0, 11, -1, 5, -1, 0, -1, 7, -1, 0, 0, 52, 1, 100, 15, 9
            },
            {
                    80, 5, 41, 40, 30, 20, 40, 3, 7, -1, 5, -1, 0, -1, 8, -1, 0, 0, -1, 0, 0, 18, 10
            },
            {
                    30, 3, 37, 26, 25, 15, 45, 0, 10, -1, 5, -1, 0, -1, 9, -1, 0, 0, 43, 1, 100, 10, 11
            },
            {
                    40, 6, 35, 25, 25, 10, 45, 0, 9, -1, 5, -1, 1, -1, 0, -1, 50, 80, 35, 1, 20, 1, 12
            },
            {
                    30, 3, 40, 25, 30, 25, 40, 0, 0, -1, 5, -1, 3, -1, 2, -1, 60, 80, 31, 1, 10, 11, 1
            },
            {
                    45, 3, 35, 20, 20, 27, 50, 0, 12, -1, 5, -1, 0, -1, 4, -1, 40, 100, -1, 0, 100, 3, 0
            },
            {
                    70, 3, 55, 35, 50, 40, 80, 0, 12, 9, 5, 10, 0, 1, 4, 0, 100, 80, 35, 1, 10, 5, 13
            },
            {
                    50, 3, 55, 45, 60, 50, 70, 0, 9, 12, 5, 10, 1, 0, 1, 4, 0, 0, 44, 1, 100, 14, 14
            },
            {
                    30, 4, 75, 30, 30, 30, 80, 0, 12, 9, 5, 10, 0, 1, 4, 0, 100, 40, 19, 1, 40, 13, 15
            },
            {
                    40, 5, 65, 40, 30, 30, 80, 0, 12, 9, 5, 10, 0, 1, 4, 0, 100, 30, 34, 1, 30, 4, 16
            },
            {
                    60, 6, 35, 20, 30, 20, 60, 0, 0, -1, 5, -1, 3, -1, 2, -1, 0, 0, 56, 1, 100, 12, 17
            },
            {
                    80, 6, 70, 60, 60, 60, 5000, 0, 9, -1, 5, -1, 1, -1, 0, -1, 0, 0, 36, 1, 30, 19, 18
            },
            {
                    99, 8, 90, 90, 90, 70, 5000, 0, 9, 7, 5, 10, 1, 0, 0, 8, 0, 0, -1, 0, 0, 8, 19
            }
    };
    /**
     * Monster names, indexed by unitStats column 22.
     */
    public static final String unitNames[] = {
            "\u8463\u5353\u58eb\u5175", "\u6d41\u5bc7", "\u5c71\u8d3c", "\u5c71\u8d3c\u9996\u9886", "\u725b\u8f85",
            "\u9ec4\u5dfe\u8d3c  ", "\u72fc", "\u9053\u58eb", "\u9093\u8302", "\u718a",
            "\u5173\u7fbd", "\u6f58\u8f89", "\u7a0b\u8fdc\u5fd7", "\u534e\u96c4", "\u590f\u4faf\u6e0a",
            "\u5b8b\u5baa", "\u4faf\u6210", "\u8eab\u6bd2\u5546\u4eba", "\u5415\u5e03", "\u53d8\u8eab\u5415\u5e03"
    };

    static {
        String skillTitles[][] = {
                {
                        "\u8865\u7ed9", "\u661f\u9f99\u65a9", "\u9f99\u5e1d\u65a9"
                }, {
                "\u7a81\u523a", "\u96c6\u6c14", "\u7206\u88c2\u5927\u96f7\u86c7", "\u771f. \u7206\u88c2\u5927\u96f7\u86c7"
        }, {
                "\u88c2\u98ce\u65a9", "\u9b3c\u7259\u88c2\u98ce\u51fb", "\u5a01\u5413"
        }
        };
    }

    /**
     * Sets fixed tables and defaults, allocates the six-entry per-unit arrays (three heroes plus
     * up to three monsters) and loads the images shared by every battle; loadImages comes last
     * because it fills arrays allocated here.
     */
    public MapView(GameScreen gameScreen) {
    
        keyCode = 0;
        bobOffset = 0;
        bobStep = 1;
        resultCode = 0;
        menuPadLeft = 7;
        menuPadTop = 7;
        textY = 8;
        pendingAction = -1;
        barGap = new int[] {
                7, 7, 7
        };
        // Indexed by game.stageIndex in startBattle to give turnSpeed.
        speedTable = new int[] {
                0, 0, 0, 0, 3, 3, 4, 1, 1, 0,
                0, 0, 4, 0, 0, 0, 1, 4, 4, 4, 2, 1,
                1, 4, 0
        };
        barMinY = -5;
        cellWidth = 19;
        cellHeight = 19;
        iconWidth = 13;
        iconHeight = 13;
        iconMarginX = 3;
        iconMarginY = 3;
        slotBase = 18;
        slotX = new int[3];
        // The argument is only the initial capacity; the table grows as characters are cached.
        cache = new Hashtable(7);
        fontWidth = 16;
        fontHeight = 18;
        boxPadX = 5;
        boxPadY = 5;
        boxMargin = 20;
        boxColor = 0xc69ce;
        panelColor = 0x76a9ea;
        textColor = 0xccffff;
        highlightColor = 0x3366;
        scrollClipX = 0;
        scrollClipY = 0;
        scrollText = " ";
        statusDurations = (new int[] {
                3, 3, 3
        });
        skillCosts = (new int[][] {
                {
                        5, 20, 30
                }, {
                5, 15, 20, 10
        }, {
                10, 15, 20
        }
        });
        skillDamages = (new int[][] {
                {
                        0, 5, 30
                }, {
                5, 0, 20, 25
        }, {
                5, 15, 0
        }
        });
        skillEffects = (new int[][] {
                {
                        5, 0, 7
                }, {
                0, 8, 0, 7
        }, {
                7, 0, 2
        }
        });
        skillRanges = (new int[][] {
                {
                        8, 6, 6
                }, {
                2, 8, 4, 5
        }, {
                7, 2, 2
        }
        });
        attackAnims = (new int[] {
                3, 3, 3
        });
        targetAnims = (new int[] {
                4, 4, 4
        });
        skillAnims = (new int[][] {
                {
                        5, 5, 5
                }, {
                5, 5, 5, 5
        }, {
                7, 7, 5
        }
        });
        // Layout is [partyIndex][0 attack or 1 skills][n]; every hero's basic attack starts at
        // actionState 7, and skill starts range over 10, 1 and -1.
        actionCodes = (new int[][][] {
                {
                        {
                                7
                        }, {
                        10, 1, 1
                }
                }, {
                {
                        7
                }, {
                1, -1, 1, 1
        }
        }, {
                {
                        7
                }, {
                1, 1, 1
        }
        }
        });
        // Example: partyIndex 0 skill 2 gives mode 2, every living enemy, while skill 0 gives mode
        // 1, one ally.
        skillTargetModes = (new int[][] {
                {
                        1, 0, 2
                }, {
                0, 1, 0, 2
        }, {
                0, 0, 2
        }
        });
        // Reward multipliers; startBattle resets both to 1 for every battle.
        expMultiplier = 1;
        goldMultiplier = 1;
        game = gameScreen;
        monsterImages = new Image[20];
        protagonists = new Protagonist[3];
        indicatorImages = new Image[3];
        flashing = new boolean[6];
        damageAmount = new int[6];
        healFlags = new boolean[6];
        impactX = new int[6];
        impactY = new int[6];
        impactTime = new int[6];
        impactFrame = new int[6];
        noDamage = new boolean[6];
        specialIconImages = new Image[4];
        // Must follow the array allocations above, since loadImages writes into specialIconImages
        // and indicatorImages.
        loadImages();
    }

    /**
     * Prepares a battle of type i from the game's current heroes and spawn list: resets per-battle
     * flags, computes the layout, creates Protagonist players, units and per-unit arrays, and
     * loads each monster's image. At most three heroes and three monsters are supported, the row
     * counts of the slot tables.
     */
    public final void startBattle(int i) {
        showCommands = false;
        panelTop = 0;
        panelHeight = 0;
        frameCounter = 0;
        menuIndex = enemyIndex = targetUnit = 0;
        selected = 0;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyBack = false;
        active = false;
        loaded = false;
        rewardPending = false;
        spendAmount = 0;
        scrollText = " ";
        resultCode = 0;
        goldMultiplier = 1;
        expMultiplier = 1;
        // A table value of 0 for this stage becomes 1.
        turnSpeed = speedTable[game.stageIndex];
        if (turnSpeed <= 0) {
            turnSpeed = 1;
        }
        // Counts heroes whose heroStates entry is not -1; createPartyUnits and the slot tables
        // rely on this count.
        heroCount = 0;
        int j = 0;
        for (j = 0; j < game.heroStates.length; j++) {
            if (game.heroStates[j] != -1) {
                heroCount++;
            }
        }

        monsterCount = game.spawnTypes.length;
        unitCount = 3 + monsterCount;
        // battleType is stored before the loops below, which reuse i as a counter.
        battleType = i;
        for (j = 0; j < slotXBase.length; j++) {
            for (i = 0; i < slotXBase[j].length; i++) {
                // Example: ratio 18 gives 160 * 18 / 100 = 28 after integer division; X uses the
                // same 160 multiplier as Y.
                slotXBase[j][i] = (160 * slotXRatio[j][i]) / 100;
            }

        }

        for (j = 0; j < slotYBase.length; j++) {
            for (i = 0; i < slotYBase[j].length; i++) {
                slotYBase[j][i] = (160 * slotYRatio[j][i]) / 100;
            }

        }

        fontWidth = GameScreen.charWidth;
        fontHeight = GameScreen.lineHeight;
        state = 0;
        menuIndex = 0;
        firstTurn = true;
        panelHeight = 48;
        // With panelHeight 48 this is 112.
        panelTop = 160 - panelHeight;
        // Centers four 19-pixel cells on the 128-pixel width: (128 - 76) / 2 = 26.
        hudX = (128 - (cellWidth << 2)) >> 1;
        // Places the icon row just above the panel, lowered by -barMinY so a fully raised icon
        // ends where a resting one would otherwise sit: 112 - 19 + 5 = 98.
        hudY = panelTop - cellHeight - barMinY;
        // Description box 128 - 40 = 88 wide, two font lines plus 5 pixels padding above and
        // below, ending 2 pixels above the panel.
        boxW = 128 - boxMargin * 2;
        boxH = (fontHeight << 1) + (boxPadY << 1);
        boxX = boxMargin;
        boxY = (panelTop - boxH) - 2;
        menuX = boxMargin;
        // The list panel starts at 20 percent of the height above the description box and fills
        // the rest of that space.
        menuY = (boxY - 2) * 20 / 100;
        menuW = 128 - boxMargin * 2;
        menuH = (boxY - 2) - menuY;
        
        // With panelHeight 48: 112 + ((48 - 24 - 26) >> 1) - 4 = 112 - 1 - 4 = 107; the arithmetic
        // shift rounds -2 / 2 to -1.
        panelY = panelTop + (((panelHeight - 24) - 26) >> 1) - 4;
        // (8 - 36) >> 1 = -14, so the three bar columns start at x 18, 44 and 70.
        slotSpacing = (8 - slotBase * 2) >> 1;
        slotX[0] = slotBase;
        slotX[1] = slotBase + slotSpacing + 40;
        slotX[2] = slotBase + slotSpacing * 2 + 80;
        popupX = 0;
        popupY = 0;
        popupW = 128;
        popupH = fontHeight + (textY << 1);
        menuOffsets = new int[4];
        for (j = 0; j < 4; j++) {
            menuOffsets[j] = 0;
        }

        // Layout is complete, so input, markers and the command icons may work from here; render
        // still waits for loaded.
        showCommands = true;
        active = true;
        // A fresh array each battle; hero k gets resources named protagonist followed by its
        // heroStates value plus 1, in the same packed order createPartyUnits uses.
        protagonists = new Protagonist[3];
        int k = 0;
        for (j = 0; j < game.heroStates.length; j++) {
            if (game.heroStates[j] >= 0) {
                protagonists[k] = new Protagonist(this, (new StringBuffer()).append("protagonist").append(game.heroStates[j] + 1).toString(), 100, 150);
                k++;
            }
        }

        // Per-unit arrays are sized to this battle's unit count; statusIcons, guardIcons and the
        // impact arrays stay at six, the most units a battle can hold.
        units = new Unit[unitCount];
        unitX = new int[unitCount];
        unitY = new int[unitCount];
        unitHitX = new int[unitCount];
        unitOffsetX = new int[unitCount];
        unitOffsetY = new int[unitCount];
        targetIds = new int[unitCount];
        unitLockId = new int[unitCount];
        hitFlags = new boolean[unitCount];
        hitDone = new boolean[unitCount];
        drawOrder = new int[unitCount];
        // targetIds and unitLockId start empty (-1) and drawOrder starts in index order.
        for (j = 0; j < unitCount; j++) {
            unitLockId[j] = -1;
            targetIds[j] = -1;
            unitOffsetX[j] = 0;
            unitOffsetY[j] = 0;
            statusIcons[j] = -1;
            guardIcons[j] = -1;
            drawOrder[j] = j;
        }
        // Party units first: createPartyUnits positions the Protagonist objects created above, so
        // it must run after that loop.
        createPartyUnits();
        createMonsterUnits();
        // Monster images are loaded after createMonsterUnits because each file number is the
        // unit's spriteId.
        for (j = 0; j < monsterCount; j++) {
            monsterImages[units[3 + j].spriteId] = loadImage((new StringBuffer()).append("/battle/monster").append(units[3 + j].spriteId).append(".png").toString());
        }
        loaded = true;
    }

    /**
     * Draws one frame and does nothing until startBattle has set loaded. Later calls paint over
     * earlier ones, so sprites go first, then the panel, markers, bars and icons, then lists and
     * banners, and the command icons last.
     */
    public final void render(Graphics g) {
        if (!loaded) {
            return;
        }
        
        g.setFont(GameScreen.font);
        GameScreen.fillScreen(g, 0xff00);
        int i = 0;
        drawUnits(g);
        
        drawPartyPanel(g);
       
        // Sliding marker on the hero whose turn it is; drawTargetMarker hides it in states where
        // no choice is being made.
        drawTargetMarker(g, selected, false);
        
        // HP bars for monsters only; hero bars are drawn in the bottom panel.
        for (i = 3; i < unitCount; i++) {
            drawMonsterHpBar(g, i);
        }

        drawUnitStatus(g);
        
        drawTargetList(g);
        
        drawMagicMenu(g);
        drawSkillBanner(g);
        
        drawItemMenu(g);
        
        drawInfoBox(g);
       
        drawCounterBanner(g);
        
        drawItemBanner(g);
        
        drawResultBanner(g);
        if (showCommands) {
            drawCommandMenu(g);
        }
        
    }

    /**
     * Loads the images shared by every battle and primes the cache with the first hero's battle
     * data.
     */
    private void loadImages() {
        menuSignImage = loadImage("/battle/info/menu_sign.png");

        for (int i = 0; i < 4; i++) {
            specialIconImages[i] = loadImage((new StringBuffer()).append("/battle/SpecialIcon").append(i + 1).append(".png").toString());
        }

        for (int j = 0; j < 3; j++) {
            indicatorImages[j] = loadImage((new StringBuffer()).append("/battle/indicator").append(j + 1).append(".png").toString());
        }
        loadBattleData("protagonist1");
    }

    /**
     * Draws the monster skill name in the top banner while skillShown is set; anchor 17 is
     * Graphics.HCENTER | Graphics.TOP, centered on x 64.
     */
    private void drawSkillBanner(Graphics g) {
        if (!skillShown) {
            return;
        }
        fillPanel(g, popupX, popupY, popupW, popupH, panelColor, true);
        g.setClip(0, 0, 128, 160);
        g.setColor(highlightColor);
        if (skillIndex >= 0) {
            g.drawString(skillNames[skillIndex], 64, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Top banner during a counterattack: the countering unit's name followed by a fixed suffix.
     */
    private void drawCounterBanner(Graphics g) {
        if (!counterShown) {
            return;
        }
        fillPanel(g, popupX, popupY, popupW, popupH, panelColor, true);
        g.setClip(0, 0, 128, 160);
        g.setColor(highlightColor);
        g.drawString((new StringBuffer()).append(units[reactUnit].name).append("\u53cd\u51fb").toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Top banner for skill effect 4; a negative itemIndex, meaning the target had nothing, shows a
     * fixed message instead of a name and count.
     */
    private void drawItemBanner(Graphics g) {
        if (!itemShown) {
            return;
        }
        fillPanel(g, popupX, popupY, popupW, popupH, panelColor, true);
        g.setClip(0, 0, 128, 160);
        g.setColor(highlightColor);
        if (itemIndex < 0) {
            g.drawString("\u6ca1\u6709\u7269\u54c1", 64, textY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString((new StringBuffer()).append("\u83b7\u5f97:").append(GameData.itemNames[itemIndex]).append("*").append(itemCount).toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Resets the clip to the full 128x160 screen before filling, so a clip left by an earlier call
     * cannot cut the rectangle; with enabled false only the clip is reset.
     */
    private static void fillPanel(Graphics g, int x, int y, int width, int height, int fillColor, boolean enabled) {
        g.setClip(0, 0, 128, 160);
        if (enabled) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Draws an image region with one of eight transform codes mapped onto the MIDP Sprite
     * constants: 0 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR_ROT270, 3
     * TRANS_MIRROR_ROT90, 4 TRANS_NONE, 5 TRANS_ROT180, 6 TRANS_ROT270, 7 TRANS_ROT90. Anchor 0
     * puts the region's top-left at destX, destY; codes outside 0..7 draw nothing.
     */
    private void drawSprite(Graphics g, Image img, int srcX, int srcY, 
                            int w, int h, int transform, int destX, int destY) {
        if (orientation == 0) {
            switch (transform) {
            case 0:
                g.drawRegion(img, srcX, srcY, w, h, 2, destX, destY, 0);
                return;

            case 1:
                g.drawRegion(img, srcX, srcY, w, h, 1, destX, destY, 0);
                return;

            case 2:
                g.drawRegion(img, srcX, srcY, w, h, 4, destX, destY, 0);
                return;

            case 3:
                g.drawRegion(img, srcX, srcY, w, h, 7, destX, destY, 0);
                return;

            case 4:
                g.drawRegion(img, srcX, srcY, w, h, 0, destX, destY, 0);
                return;

            case 5:
                g.drawRegion(img, srcX, srcY, w, h, 3, destX, destY, 0);
                return;

            case 6:
                g.drawRegion(img, srcX, srcY, w, h, 6, destX, destY, 0);
                return;

            case 7:
                g.drawRegion(img, srcX, srcY, w, h, 5, destX, destY, 0);
                return;
            }
        }
    }

    /**
     * Draws the banner for the current resultCode; codes 4 to 7 include the reward or hero
     * concerned, and gold and experience show their multiplier only when it is not 1.
     */
    private void drawResultBanner(Graphics g) {
        if (resultCode == 0) {
            return;
        }
        fillPanel(g, popupX, popupY, popupW, popupH, panelColor, true);
        g.setClip(0, 0, 128, 160);
        g.setColor(highlightColor);
        switch (resultCode) {
        default:
            break;

        case 1:
            g.drawString("\u5931\u8d25", 64, textY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 2:
            g.drawString("\u6218\u6597\u80dc\u5229", 64, textY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 3:
            g.drawString("\u9003\u8dd1\u6210\u529f", 64, textY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 4:
            g.drawString((new StringBuffer()).append("\u83b7\u5f97:").append(GameData.itemNames[itemRewards[rewardIndex][0]]).append("*").append(itemRewards[rewardIndex][1]).toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 5:
            if (goldMultiplier == 1) {
                g.drawString((new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1:").append(goldReward).append("\u4e24").toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1:").append(goldReward).append("*").append(goldMultiplier).append("\u4e24").toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 6:
            if (expMultiplier == 1) {
                g.drawString((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c:").append(expReward).toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c:").append(expReward).append("*").append(expMultiplier).toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 7:
            g.drawString((new StringBuffer()).append(GameData.heroNames[game.heroStates[levelUpHero]]).append("\u5347\u7ea7").toString(), 64, textY, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    /**
     * Draws status and guard icons above living units with a one-pixel bob; skipped in the
     * animation-heavy states 10 to 12, 17, 18, 100 and -1, and before the battle is active.
     */
    private void drawUnitStatus(Graphics g) {
        if (state == 12 || state == 10 || state == 11 || state == 100 || state == -1 || !active || state == 17 || state == 18) {
            return;
        }
        
        if (frameCounter % 1 == 0) {
            bobOffset += bobStep;
            // Starting from bobStep 1 the offset runs 0, 1, 0, -1, 0 and so on, reversing at each
            // end.
            if (bobOffset >= 1 || bobOffset <= -1) {
                bobStep = -bobStep;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (!units[i].dead) {
                int drawX = unitX[i];
                // Hero icons sit unitSpriteOffset pixels above the hero's home Y.
                int drawY = unitY[i] - getUnitOffset(units[i].partyIndex);
                if (statusIcons[i] >= 0) {
                    g.drawImage(specialIconImages[statusIcons[i]], drawX, (drawY + bobOffset) - specialIconImages[statusIcons[i]].getHeight(), 0);
                }
                if (guardIcons[i] >= 0) {
                    // The guard icon is placed left of the status icon's x, its own width plus one
                    // pixel away.
                    g.drawImage(specialIconImages[guardIcons[i]], (drawX - (specialIconImages[guardIcons[i]].getWidth() + 1)), (drawY + bobOffset) - specialIconImages[guardIcons[i]].getHeight(), 0);
                }
            }
        }

        for (int j = 3; j < unitCount; j++) {
            if (!units[j].dead) {
                int drawX = unitX[j];
                // Monster icons sit 6 pixels above the top of the monster's image.
                int drawY = (unitY[j] - getMonsterHeight(units[j].spriteId)) - 6;
                if (statusIcons[j] >= 0) {
                    g.drawImage(specialIconImages[statusIcons[j]], drawX, (drawY + bobOffset) - specialIconImages[statusIcons[j]].getHeight(), 0);
                }
            }
        }

    }

    /**
     * Draws the marquee clipped to its line, then restores the full-screen clip for the draws that
     * follow.
     */
    private void drawScrollText(Graphics g) {
        g.setClip(scrollClipX, scrollClipY, scrollClipW, scrollClipH);
        g.setColor(textColor);
        g.drawString(scrollText, scrollX, scrollClipY, 0);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Starts a new marquee: the text begins at the left edge of its clip, waits through the delay,
     * and scrolls only when its estimated width exceeds the clip. Example: boxW 88 minus 10
     * padding gives a 78-pixel clip, so six 16-pixel characters (96) scroll and four (64) stay
     * still.
     */
    private void setScrollText(int x, int y, int width, int speed, String text) {
        scrollClipX = scrollX = x;
        scrollClipY = y;
        scrollClipW = width;
        scrollClipH = fontHeight;
        scrollText = text;
        scrollTextWidth = scrollText.length() * fontWidth;
        scrollSpeed = speed;
        scrollDelay = 10;
        scrolling = scrollTextWidth > scrollClipW;
    }

    /**
     * Moves the marquee left by scrollSpeed per tick after the delay; the delay check counts 10
     * down through 0, so movement begins on the twelfth call.
     */
    private void updateScroll() {
        if (!scrolling) {
            return;
        }
        if (scrollDelay >= 0) {
            scrollDelay--;
            return;
        }
        scrollX -= scrollSpeed;
        // restart from the right edge once the text has fully left the clip
        if ((scrollClipX - scrollX) >= scrollTextWidth + 1) {
            // Example: clip at x 25, width 78, text width 96; once scrollX reaches 25 - 97 = -72
            // or less it jumps to 25 + 78 + 1 = 104, just past the right edge.
            scrollX = (scrollClipX + scrollClipW) + 1;
        }
    }

    /**
     * Skill list panel; its rows come from drawMenuList in skill mode, because state is 20 while
     * this list is open.
     */
    private void drawMagicMenu(Graphics g) {
        if (!magicMenuOpen) {
            return;
        }
        fillPanel(g, menuX, menuY, menuW, menuH, panelColor, true);
        // Scroll arrows are centered at x 64 and anchored to the panel bottom; row text starts at
        // menuX + menuPadLeft + 10.
        drawMenuList(g, selected, 64, menuY + menuH, menuX + menuPadLeft + 10, highlightColor);
    }

    /**
     * Description box shown under either list: in state 20 a fixed label with the highlighted
     * skill's MP cost, then the marquee line.
     */
    private void drawInfoBox(Graphics g) {
        if (!magicMenuOpen && !itemMenuOpen) {
            return;
        }
        fillPanel(g, boxX, boxY, boxW, boxH, boxColor, true);
        if ((state == 20)) {
            drawText(g, 64, boxY + boxPadY,
                    "\u6d88\u8017\u6c14\u529b\uff1a" + units[selected].skillCosts[cursorRow],
                    textColor, Graphics.TOP | Graphics.HCENTER);
        }
        drawScrollText(g);
    }

    private void drawItemMenu(Graphics g) {
        if (!itemMenuOpen) {
            return;
        }
        fillPanel(g, menuX, menuY, menuW, menuH, panelColor, true);
        drawMenuList(g, selected, 64, menuY + menuH, menuX + menuPadLeft + 10, highlightColor);
    }

    /**
     * Draws the open list: in state 20 the skill names for the unit's partyIndex, otherwise item
     * names with counts, or one fixed label when there are no items. The pointer sits on the
     * cursor row relative to scrollTop and bounces by indicatorSlide, which the target marker also
     * steps.
     */
    private void drawMenuList(Graphics g, int unitIdx, int arrowX, int arrowBottom, int listX, int pointerColor) {
        g.setClip(0, 0, 128, 160);
        g.setColor(pointerColor);
        // Example: listY 40, rowHeight 20, cursorRow 2 and scrollTop 1 put the pointer row at 60.
        int pointerY = listY + rowHeight * (cursorRow - scrollTop);
        if (state == 20) {
            for (int i = 0; i < visibleRows; i++) {
                // Shows rows scrollTop to scrollTop + visibleRows - 1; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawString(GameData.skillNames[units[unitIdx].partyIndex][scrollTop + i],
                        listX + indicatorImages[1].getWidth() + 5,
                        listY + (rowHeight * i), Graphics.TOP | Graphics.LEFT);
            }
            // Bottom-aligns the pointer with the text line: its top is the row y plus the font
            // height minus the image height.
            g.drawImage(indicatorImages[1], listX + indicatorSlide, pointerY + (fontHeight - indicatorImages[1].getHeight()), 0);
			indicatorSlide--;
        } else if (itemNames != null) {
            for (int j = 0; j < visibleRows; j++) {
                g.drawString((new StringBuffer()).append(itemNames[scrollTop + j]).append("  *").append(itemCounts[scrollTop + j]).toString(),
                        listX + indicatorImages[1].getWidth() + 5,
                        listY + (rowHeight * j), Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(indicatorImages[1], listX + indicatorSlide, pointerY + (fontHeight - indicatorImages[1].getHeight()), 0);
			indicatorSlide--;
        } else {
            g.drawString("\u9053\u5177", 64, listY, Graphics.TOP | Graphics.HCENTER);
        }
        // Keeps the bounce within 0 to -6: once the decrements pass -6 the offset restarts at 0.
        if (indicatorSlide < -6) {
            indicatorSlide = 0;
        }
        // Up arrow when rows are hidden above, down arrow when rows are hidden below. Example: 3
        // rows with 2 visible and scrollTop 0 shows only the down arrow.
        drawScrollArrows(g, scrollTop > 0, scrollTop + visibleRows < rowCount, arrowX, arrowBottom);
    }

    /**
     * Draws the arrow image rotated: transform 6 (TRANS_ROT270) for the upper arrow and 7
     * (TRANS_ROT90) for the lower one, both three pixels left of centerX.
     */
    private void drawScrollArrows(Graphics g, boolean upActive, boolean downActive, int centerX, int bottomY) {
        if (upActive) {
            drawSprite(g, indicatorImages[2], 0, 0,
                    indicatorImages[2].getWidth(),
                    indicatorImages[2].getHeight(), 6,
                    centerX - 3,
                    (bottomY - indicatorImages[2].getHeight() * 2) + 3);
        }
        if (downActive) {
            drawSprite(g, indicatorImages[2], 0, 0,
                    indicatorImages[2].getWidth(),
                    indicatorImages[2].getHeight(), 7,
                    centerX - 3,
                    bottomY - indicatorImages[2].getHeight() - 1);
        }
    }

    /**
     * HP bar for one monster, 36 pixels wide and centered on its home X, 5 pixels above the top of
     * its image; empty or dead units get none.
     */
    private void drawMonsterHpBar(Graphics g, int i) {
        if (units[i].empty) {
            return;
        }
        if (units[i].dead) {
            return;
        }
        drawHpBar(g, unitX[i] - 18, unitY[i] - monsterImages[units[i].spriteId].getHeight() - 5, 36, 2, units[i].hp, units[i].maxHp, 0);
    }

    /**
     * Draws a marker beside a unit and reports whether it drew. With isPointer false it is the
     * sliding selection marker, skipped when the unit is already in targetIds; with isPointer true
     * it is the fixed marker for a confirmed target. Hero markers sit 30 pixels left of the unit,
     * monster markers 30 pixels right and mirrored.
     */
    private boolean drawTargetMarker(Graphics g, int unitIdx, boolean isPointer) {
        if (state == 12 || state == 13 || state == 14 || state == 50 || state == 51 || state == 102 || state == 103 || state == 17 || state == 19) {
            return false;
        }
        if (!active) {
            return false;
        }
        // A unit's slot equals its index in units for heroes and monsters alike, so it can index
        // unitX and unitY.
        int markerIdx = units[unitIdx].slot;
        int markerX = unitX[markerIdx];
        int markerY = unitY[markerIdx];
        if (markerIdx < 3) {
            markerY -= 25;
            int imageIdx;
            if (!isPointer) {
                for (int slot = 0; targetIds[slot] != -1; slot++) {
                    if (targetIds[slot] == unitIdx) {
                        return false;
                    }
                }
                // Example: indicatorSlide is drawn as 0, -2, -4, -6 before wrapping, so the marker
                // appears 30, 28, 26 and 24 pixels left of the unit, sliding toward it.
                markerX -= 30 + indicatorSlide;
                indicatorSlide -= 2;
                imageIdx = 0;
            } else {
                markerX -= 30;
                imageIdx = 1;
            }
            g.drawImage(indicatorImages[imageIdx], markerX, markerY, 0);
        } else {
            markerY -= 25;
            int imageIdx;
            if (!isPointer) {
                for (int slot = 0; targetIds[slot] != -1; slot++) {
                    if (targetIds[slot] == unitIdx) {
                        return false;
                    }
                }
                // Same slide on the other side: 30, 28, 26 and 24 pixels to the right.
                markerX += 30 - indicatorSlide;
                indicatorSlide -= 2;
                imageIdx = 0;
            } else {
                markerX += 30;
                imageIdx = 1;
            }
            markerX += unitOffsetX[unitIdx];
            // Transform 0 draws the image mirrored; subtracting its width makes markerX the right
            // edge of the drawn image.
            drawSprite(g, indicatorImages[imageIdx], 0, 0,
                    indicatorImages[imageIdx].getWidth(),
                    indicatorImages[imageIdx].getHeight(), 0,
                    markerX - indicatorImages[imageIdx].getWidth(),
                    markerY);
        }
        if (indicatorSlide < -6) {
            indicatorSlide = 0;
        }
        return true;
    }

    /**
     * For every confirmed target, draws the fixed marker and, when it was drawn, the target's name
     * in a column at the top left, one line per list entry.
     */
    private void drawTargetList(Graphics g) {
        if (targetIds[0] == -1) {
            return;
        }
        int saved = selected;
        for (int i = 0; targetIds[i] != -1; i++) {
            int unitIdx = targetIds[i];
            if (!drawTargetMarker(g, unitIdx, true)) {
                continue;
            }
            if (units[unitIdx].name != null) {
                drawText(g, 2, 2 + fontHeight * i, units[unitIdx].name, 0xffffff, 0);
            }
        }
        selected = saved;
    }

    private static void drawText(Graphics g, int x, int y, String text, int color, int anchor) {
        g.setClip(0, 0, 128, 160);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws units in drawOrder so later entries cover earlier ones. Monsters are drawn with x as
     * their bottom-center; heroes paint through their Protagonist, which also advances its idle
     * animation while the hero is alive and idle. The modulo-1 check passes on every frame.
     */
    private void drawUnits(Graphics g) {
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] > 2) {
                if (!units[drawOrder[i]].dead) {
                    g.drawImage(monsterImages[units[drawOrder[i]].spriteId],
                            units[drawOrder[i]].x - (monsterImages[units[drawOrder[i]].spriteId].getWidth() >> 1),
                            units[drawOrder[i]].y - monsterImages[units[drawOrder[i]].spriteId].getHeight(), 0);
                }
            } else if (!units[drawOrder[i]].empty) {
                g.setClip(0, 0, 128, 160);
                protagonists[units[drawOrder[i]].slot].paint(g);
                if (units[drawOrder[i]].hp > 0 && units[drawOrder[i]].actionState == 0 && (frameCounter % 1 == 0)) {
                    protagonists[units[drawOrder[i]].slot].animateIdle();
                }
            }
        }
    }

    /**
     * Fills the bottom panel and draws an HP bar and an MP bar in each real hero's column. Example
     * with panelY 107: the HP bar at y 142 and the MP bar at y 154, both 36 wide and starting two
     * pixels into the column.
     */
    private void drawPartyPanel(Graphics g) {
        fillPanel(g, 0, panelTop, 128, panelHeight, boxColor, true);
        for (int i = 0; i < 3; i++) {
            if (!units[i].empty) {
                int barX = slotX[i] + 2;
                int hpY = panelY + 24 + 4;
                int mpY = hpY + barGap[2] + 5;
                drawHpBar(g, barX, hpY + barGap[2], 36, 2, units[i].hp, units[i].maxHp, 0);
                drawHpBar(g, barX, mpY + barGap[2], 36, 2, units[i].mp, units[i].maxMp, 1);
            }
        }

        for (int j = 0; j < 3; j++) {
            if (!units[j].empty && active && selected == j && (state == 0 || state == 1 || state == 2 || state == 3 || state == 20 || state == 21)) {
                fillPanel(g, slotX[j] - 5, panelY - 5, 50, 34, 0, false);
            }
        }

    }

    /**
     * Draws a bordered bar: a 1-pixel black frame, a dark background, a fill width * current / max
     * wide and a 1-pixel white tick at the fill's end; type 0 uses reds, other types blues. max
     * must not be 0. Example: width 36 with 15 of 40 HP fills 13 pixels.
     */
    private static void drawHpBar(Graphics g, int x, int y, int width, int height, int current, int max, int type) {
        g.setClip(0, 0, 128, 160);
        int filled = (width * current) / max;
        g.setColor(0, 0, 0);
        g.fillRect(x - 1, y - 1, width + 2, height + 2);
        if (type == 0) {
            g.setColor(0x990000);
            g.fillRect(x, y, width, height);
            g.setColor(0xff0000);
            g.fillRect(x, y, filled, height);
        } else {
            g.setColor(0x3366);
            g.fillRect(x, y, width, height);
            g.setColor(0x66ff);
            g.fillRect(x, y, filled, height);
        }
        g.setColor(255, 255, 255);
        g.fillRect((x + filled) - 1, y, 1, height);
    }

    /**
     * Draws the four command icons. Each cell clips to one icon and offsets the strip by iconWidth
     * * i so only icon i shows; the highlighted cell rises one pixel per frame down to barMinY and
     * the rest stay at 0. Example for cell 2: clip x = 26 + 38 + 3 = 67, strip drawn at 67 - 26 =
     * 41.
     */
    private void drawCommandMenu(Graphics g) {
        for (int i = 0; i < 4; i++) {
            g.setClip(0, 0, 128, 160);
            if (menuIndex == i && active) {
                menuOffsets[i]--;
                if (menuOffsets[i] < barMinY) {
                    menuOffsets[i] = barMinY;
                }
                g.setClip(hudX + cellWidth * i + iconMarginX, hudY + iconMarginY + menuOffsets[i], cellWidth - (iconMarginX << 1), cellHeight - (iconMarginY << 1));
                g.drawImage(menuSignImage, hudX + cellWidth * i + iconMarginX - iconWidth * i, hudY + iconMarginY + menuOffsets[i], 0);
            } else {
                menuOffsets[i] = 0;
                g.setClip(hudX + cellWidth * i + iconMarginX, hudY + iconMarginY + menuOffsets[i], iconWidth, iconHeight);
                g.drawImage(menuSignImage, hudX + cellWidth * i + iconMarginX - iconWidth * i, hudY + iconMarginY + menuOffsets[i], 0);
            }
        }

    }

    private void resetDrawOrder() {
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
        }

    }

    /**
     * Rebuilds drawOrder so moveUnit is drawn right after afterUnit and covers it. It writes
     * positions i, which equal unit ids while drawOrder is in index order, as resetDrawOrder
     * leaves it. Example with six units, afterUnit 4 and moveUnit 1: 0, 2, 3, 4, 1, 5.
     */
    private void moveToFront(int afterUnit, int moveUnit) {
        int reordered[] = new int[drawOrder.length];
        int j = 0;
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] == moveUnit) {
                continue;
            }
            reordered[j++] = i;
            if (drawOrder[i] == afterUnit) {
                reordered[j++] = moveUnit;
            }
        }

        for (int k = 0; k < drawOrder.length; k++) {
            drawOrder[k] = reordered[k];
        }

    }

    /**
     * Collects inventory items 0 to 2 with a positive count into the parallel list arrays in
     * inventory order; with none, the arrays become null and the second loop adds nothing.
     */
    private void buildItemList() {
        int count = 0;
        for (int i = 0; i <= 2; i++) {
            if (game.items[i] > 0) {
                count++;
            }
        }

        if (count == 0) {
            itemNames = null;
            itemIndices = null;
            itemCounts = null;
        } else {
            itemNames = new String[count];
            itemIndices = new int[count];
            itemCounts = new int[count];
        }
        int idx = 0;
        for (int i = 0; i <= 2; i++) {
            if (game.items[i] > 0) {
                itemNames[idx] = GameData.itemNames[i];
                itemIndices[idx] = i;
                itemCounts[idx] = game.items[i];
                idx++;
            }
        }

    }

    /**
     * Fills slots 0 to 2 with empty party placeholders, then replaces the first heroCount of them
     * with units built from each active hero's actor stats, packed into slots 0, 1, 2 in
     * heroStates order.
     */
    private void createPartyUnits() {
        for (int i = 0; i < 3; i++) {
            Unit u = new Unit();
            u.empty = true;
            u.friendly = true;
            units[i] = u;
        }

        int k = 0;
        for (int i = 0; i < game.heroStates.length; i++) {
            if (game.heroStates[i] >= 0) {
                Unit u = new Unit();
                u.spriteId = game.heroStates[i];
                // Heroes mirror the monster layout on the right, x = 128 - slotXBase. Example:
                // heroCount 2 and k 1 give x 128 - 22 = 106 and y 96.
                u.x = 128 - slotXBase[heroCount - 1][k];
                u.y = slotYBase[heroCount - 1][k];
                u.slot = k;
                u.name = GameData.heroNames[game.heroStates[i]];
                // partyIndex is the position in heroStates, and the skill tables below are indexed
                // by that same position.
                u.partyIndex = i;
                u.friendly = true;
                u.empty = false;
                // Actor stat indexes read here: 6 HP, 7 max HP, 8 MP, 9 max MP, 1 attack, 2
                // defense, 3 magic, 4 resistance, 5 agility, 10 level.
                u.hp = game.actors[game.heroStates[i]].stats[6];
                u.maxHp = game.actors[game.heroStates[i]].stats[7];
                u.mp = game.actors[game.heroStates[i]].stats[8];
                u.maxMp = game.actors[game.heroStates[i]].stats[9];
                u.attack = game.actors[game.heroStates[i]].stats[1];
                u.defense = game.actors[game.heroStates[i]].stats[2];
                u.magic = game.actors[game.heroStates[i]].stats[3];
                u.resistance = game.actors[game.heroStates[i]].stats[4];
                u.agility = game.actors[game.heroStates[i]].stats[5];
                u.level = game.actors[game.heroStates[i]].stats[10];
                u.skillTypes = skillRanges[i];
                u.skillCosts = skillCosts[i];
                u.skillDamages = skillDamages[i];
                u.skillEffects = skillEffects[i];
                // Stat 16 grants at most one passive: 19 blocks monster skill effect 1, 20 blocks
                // effect 2, 22 restores 5 HP at each turn start, 24 blocks both effects, and 27
                // clears a status after one turn.
                switch (game.actors[game.heroStates[i]].stats[16]) {
				case 19:
					u.poisonImmune = true;
					break;
				case 20:
					u.sleepImmune = true;
					break;
				case 22:
					u.regenerates = true;
					break;
				case 24:
					u.statusImmune = true;
					break;
				case 27:
				    u.quickRecovery = true;
					break;
				default:
					break;
				}
                // Skill count grows with level: 1, plus one each at levels 5, 10 and 15, capped at
                // 3 except for the hero with id 1, who keeps 4. Example: level 12 gives 3.
                u.skillCount = 1;
                if (game.actors[game.heroStates[i]].stats[10] >= 5) {
                    u.skillCount++;
                }
                if (game.actors[game.heroStates[i]].stats[10] >= 10) {
                    u.skillCount++;
                }
                if (game.actors[game.heroStates[i]].stats[10] >= 15) {
                    u.skillCount++;
                }

                if (u.skillCount >= 4) {
                    if (game.heroStates[i] != 1) {
                        u.skillCount = 3;
                    } else {
                        u.skillCount = 4;
                    }
                }
                // Home position matches u.x and u.y; the hero strikes from 10 pixels further left.
                unitX[k] = 128 - slotXBase[heroCount - 1][k];
                unitY[k] = slotYBase[heroCount - 1][k];
                unitHitX[k] = unitX[k] - 10;
                // The Protagonist player for slot k is placed on the hero, set to action 0 and
                // marked running.
                protagonists[k].running = true;
                protagonists[k].x = unitX[k];
                protagonists[k].y = unitY[k];
                protagonists[k].action = 0;
                units[k] = u;
                k++;
            }
        }

    }

    /**
     * Builds one unit per entry of game.spawnTypes in slots 3 onward on the left side of the
     * screen, copying stats from the unitStats row for that spawn type.
     */
    private void createMonsterUnits() {
        for (int i = 0; i < monsterCount; i++) {
            Unit u = new Unit();
            u.spriteId = unitStats[game.spawnTypes[i]][21];
            u.x = slotXBase[monsterCount - 1][i];
            u.y = slotYBase[monsterCount - 1][i];
            u.slot = 3 + i;
            u.name = unitNames[unitStats[game.spawnTypes[i]][22]];
            u.friendly = false;
            u.hp = unitStats[game.spawnTypes[i]][0];
            u.maxHp = unitStats[game.spawnTypes[i]][0];
            u.attack = unitStats[game.spawnTypes[i]][2];
            u.defense = unitStats[game.spawnTypes[i]][3];
            u.magic = unitStats[game.spawnTypes[i]][4];
            u.resistance = unitStats[game.spawnTypes[i]][5];
            u.agility = unitStats[game.spawnTypes[i]][1];
            u.expValue = unitStats[game.spawnTypes[i]][6];
            u.skillTypes = new int[2];
            u.skillDamages = new int[2];
            u.skillEffects = new int[2];
            u.skillNameIds = new int[2];
            u.skillTypes[0] = unitStats[game.spawnTypes[i]][8];
            u.skillTypes[1] = unitStats[game.spawnTypes[i]][9];
            u.skillDamages[0] = unitStats[game.spawnTypes[i]][10];
            u.skillDamages[1] = unitStats[game.spawnTypes[i]][11];
            u.skillEffects[0] = unitStats[game.spawnTypes[i]][12];
            u.skillEffects[1] = unitStats[game.spawnTypes[i]][13];
            u.skillNameIds[0] = unitStats[game.spawnTypes[i]][14];
            u.skillNameIds[1] = unitStats[game.spawnTypes[i]][15];
            // Gold drop roll: a value 0..99 below column 17 gives the column-16 amount. Example:
            // type 0 has 90 and 10, so 90 rolls in 100 yield 10 gold.
            if ((nextRandom() % 100) < unitStats[game.spawnTypes[i]][17]) {
                u.goldValue = unitStats[game.spawnTypes[i]][16];
            } else {
                u.goldValue = 0;
            }
            // A second draw advances the shared generator once more per monster, which shifts
            // every later roll.
            nextRandom();
            unitX[3 + i] = slotXBase[monsterCount - 1][i];
            unitY[3 + i] = slotYBase[monsterCount - 1][i];
            unitHitX[3 + i] = unitX[3 + i] + 10;
            units[3 + i] = u;
        }

    }

    /**
     * Records a pending impact for one unit: where its number appears, the amount (capped at 99,
     * which is also the amount later applied), and whether the hit changes nothing.
     */
    private void setImpact(int x, int y, int damage, boolean heal, int unitIdx, boolean suppressHit, boolean critical) {
        impactX[unitIdx] = x;
        impactY[unitIdx] = y;
        damageAmount[unitIdx] = damage;
        if (damageAmount[unitIdx] > 99) {
            damageAmount[unitIdx] = 99;
        }
        healFlags[unitIdx] = heal;
        noDamage[unitIdx] = suppressHit;
        criticalFlags[unitIdx] = critical;
    }

    private static int offsetValue(int base, int inc, boolean add) {
        if (add) {
            return base + inc;
        } else {
            return base - inc;
        }
    }

    /**
     * Neither adjuster applies bounds, so HP can drop below zero; callers test hp <= 0 and heal
     * only by amounts already limited through clampAmount.
     */
    private int adjustHp(int base, int delta, boolean add) {
        return offsetValue(base, delta, add);
    }

    private int adjustMp(int base, int delta, boolean add) {
        return offsetValue(base, delta, add);
    }

    /**
     * Counts party units among the first upTo slots whose HP is above zero; nextAction passes
     * selected + 1 to count living heroes up to the current one.
     */
    private int countAliveParty(int upTo) {
        int count = 0;
        for (int i = 0; i < upTo; i++) {
            if (units[i].hp > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts living monsters among the first upTo monster slots, starting at unit 3.
     */
    private int countAliveMonsters(int upTo) {
        int count = 0;
        for (int i = 0; i < upTo; i++) {
            if (units[3 + i].hp > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Passes the turn to the next living hero, wrapping past heroCount - 1 back to 0.
     */
    private void advanceSelection() {
        selected++;
        if (selected >= heroCount) {
            selected = 0;
        }
        selected = findNextAliveParty(selected, heroCount);
    }

    /**
     * Recurses forward, wrapping at heroCount, until it reaches a unit with HP above zero; at
     * least one of the first heroCount units must be alive for it to end.
     */
    private int findNextAliveParty(int lastIdx, int heroCount) {
        int result = lastIdx;
        if (units[lastIdx].hp <= 0) {
            if (++lastIdx >= heroCount) {
                lastIdx = 0;
            }
            result = findNextAliveParty(lastIdx, heroCount);
        }
        return result;
    }

    /**
     * Picks the next living monster; the first call of a battle starts at monster 0 rather than 1.
     */
    private void advanceEnemy() {
        if (firstTurn) {
            enemyIndex = 0;
            firstTurn = false;
        } else {
            enemyIndex++;
        }
        if (enemyIndex >= monsterCount) {
            enemyIndex = 0;
        }
        enemyIndex = findNextAliveMonster(enemyIndex, monsterCount);
    }

    /**
     * Same forward search over monster slots, wrapping at monsterCount; at least one monster must
     * be alive for it to end.
     */
    private int findNextAliveMonster(int enemyIndex, int monsterCount) {
        int result = enemyIndex;
        if (units[3 + enemyIndex].hp <= 0) {
            if (++enemyIndex >= monsterCount) {
                enemyIndex = 0;
            }
            result = findNextAliveMonster(enemyIndex, monsterCount);
        }
        return result;
    }

    private int findNextAliveUnit(int heroIndex, int heroCount) {
        int result = heroIndex;
        if (units[heroIndex].hp <= 0) {
            if (++heroIndex >= heroCount) {
                heroIndex = 0;
            }
            result = findNextAliveUnit(heroIndex, heroCount);
        }
        return result;
    }

    private int clampAmount(int cur, int max, int amount) {
        return clampValue(cur, max, amount);
    }

    // limits a restore amount to what is missing up to the maximum
    private static int clampValue(int cur, int max, int amount) {
        int diff = 0;
        // Example: 90 of 100 HP and an amount of 15 give 10, so healing stops at the maximum.
        diff = max - cur;
        if (amount < diff) {
            diff = amount;
        }
        return diff;
    }

    private int getMonsterHeight(int index) {
        return monsterImages[index].getHeight();
    }

    private int getUnitOffset(int index) {
        return unitSpriteOffset[index];
    }

    /**
     * Maps a unit status to its icon: 1 to icon 0, 2 to icon 1, 3 to icon 2; status 0 clears the
     * icon and other values leave it unchanged.
     */
    private void setIcon(int unitIdx, int status) {
        switch (status) {
        case 0:
            statusIcons[unitIdx] = -1;
            break;

        case 1:
            statusIcons[unitIdx] = 0;
            break;

        case 2:
            statusIcons[unitIdx] = 1;
            break;

        case 3:
            statusIcons[unitIdx] = 2;
            break;
        }
    }

    /**
     * 1 shows the guard icon (image 3), 0 clears it.
     */
    private void setGuardIcon(int unitIdx, int status) {
        switch (status) {
        case 0:
            guardIcons[unitIdx] = -1;
            break;

        case 1:
            guardIcons[unitIdx] = 3;
            break;
        }
    }

    /**
     * Decides who acts next, actor 1 after a hero and 2 after a monster; the larger side gets
     * consecutive turns. Example with 3 heroes against 1 monster: after hero 0 the monster acts,
     * after heroes 1 and 2 another hero acts, so turns run hero 0, monster, hero 1, hero 2, hero
     * 0, monster, and each unit acts once per cycle.
     */
    private void nextAction(int actor) {
        switch (actor) {
        case 1:
            int aliveHeroes = countAliveParty(heroCount);
            int aliveEnemies = countAliveMonsters(monsterCount);
            if (aliveHeroes > aliveEnemies && countAliveParty(selected + 1) > aliveEnemies && countAliveParty(selected + 1) <= aliveHeroes) {
                state = 102;
                menuIndex = 0;
                advanceSelection();
            } else {
                state = 103;
                advanceEnemy();
            }
            break;

        case 2:
            aliveHeroes = countAliveParty(heroCount);
            aliveEnemies = countAliveMonsters(monsterCount);
            // Another monster acts only while monsters outnumber living heroes and the living
            // monsters up to this one number at least aliveHeroes but fewer than aliveEnemies.
            if (aliveEnemies > aliveHeroes && countAliveMonsters(enemyIndex + 1) >= aliveHeroes && countAliveMonsters(enemyIndex + 1) < aliveEnemies) {
                state = 103;
                advanceEnemy();
            } else {
                state = 102;
                menuIndex = 0;
                advanceSelection();
            }
            break;
        }
    }

    /**
     * Rolls 0..9 and returns true only when the defender's agility exceeds the attacker's by at
     * least the roll. Callers pass the result as setImpact's suppressHit, so true means the hit
     * deals no damage. Example: attacker 4 against defender 7 gives true on rolls 0 to 3, four
     * times in ten.
     */
    private static boolean isDodged(Unit attacker, Unit defender) {
        int random = nextRandom() % 10;
        boolean faster = false;
        if (attacker.agility >= defender.agility) {
            faster = false;
        } else if (defender.agility - attacker.agility >= random) {
            faster = true;
        } else {
            faster = false;
        }
        return faster;
    }

    /**
     * Advances the battle by one tick: decodes keyCode into key flags, steps the marquee, then
     * runs the branch for the current state, which steps unit actionState sub-machines and may
     * switch state. keyCode is cleared at the end so each press acts only once.
     */
    public final void update() {
        keyUp = (1 == keyCode) | (Canvas.KEY_NUM2 == keyCode);
        keyDown = (2 == keyCode) | (Canvas.KEY_NUM8 == keyCode);
        keyLeft = (3 == keyCode) | (Canvas.KEY_NUM4 == keyCode);
        keyRight = (4 == keyCode) | (Canvas.KEY_NUM6 == keyCode);
        keyFire = (6 == keyCode) | (5 == keyCode) | (Canvas.KEY_NUM5 == keyCode);
        keyBack = (7 == keyCode);
        frameCounter++;
        // The mask keeps the counter within 0..0x7fffff so modulo tests never see a negative
        // value.
        frameCounter &= 0x7fffff;
        showCommands = false;
        // Only the command state and the attack and skill target states show the command icons.
        if (state == 0 || state == 2 || state == 1) {
            showCommands = true;
        }
        if (magicMenuOpen || itemMenuOpen) {
            updateScroll();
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
            // Input states: 0 command menu, 1 to 3 choosing targets, 20 and 21 lists, and 50
            // result banners waiting for fire.
            if (active) {
                handleKeys();
            }
            break;

        // Hero action playback. The acting hero's actionState steps through a sequence started by
        // actionCodes, treating Protagonist.running turning false as the end of an animation; then
        // each target in targetIds runs its own sequence (4 to 6 for hits, 12 onward for effects
        // on allies), and the state ends once every target is cleared.
        case 12:
            switch (units[selected].actionState) {
            // Plays animation actionAnim in place; when it ends, the first target starts
            // actionState 12 and the skill cost is deducted unless an item is being used.
            case -2:
                if (frameCounter % 1 == 0) {
                    protagonists[units[selected].slot].update();
                }
                if (!protagonists[units[selected].slot].running) {
                    protagonists[units[selected].slot].running = true;
                    protagonists[units[selected].slot].action = 0;
                    protagonists[units[selected].slot].frame = 0;
                    units[selected].actionState = 0;
                    units[targetIds[0]].actionState = 12;
                    if (actionKind != 3) {
                        units[selected].mp -= spendAmount;
                    }
                }
                break;

            // Entry for in-place skills: starts animation actionAnim and waits in -2.
            case -1:
                units[selected].actionState = -2;
                protagonists[units[selected].slot].action = actionAnim;
                protagonists[units[selected].slot].frame = 0;
                break;

            // Walk-in at 3 pixels per tick until unitHitX is reached. Example from 100 toward 90:
            // 97, 94, 91, 88, then the strike animation starts.
            case 1:
                units[selected].x -= 3;
                protagonists[units[selected].slot].x = units[selected].x;
                if (units[selected].x <= unitHitX[units[selected].slot]) {
                    units[selected].actionState = 2;
                    protagonists[units[selected].slot].action = actionAnim;
                    protagonists[units[selected].slot].frame = 0;
                }
                break;

            // Strike animation; when it ends the hero starts walking back, a skill's cost is paid,
            // and every target enters its hit sequence at 4.
            case 2:
                if (frameCounter % 1 == 0) {
                    protagonists[units[selected].slot].update();
                }
                if (!protagonists[units[selected].slot].running) {
                    protagonists[units[selected].slot].running = true;
                    protagonists[units[selected].slot].action = 0;
                    protagonists[units[selected].slot].frame = 0;
                    units[selected].actionState = 3;
                    if (actionKind == 2) {
                        units[selected].mp -= spendAmount;
                    }
                    for (int i = 0; i < targetIds.length; i++) {
                        if (targetIds[i] == -1) {
                            break;
                        }
                        units[targetIds[i]].actionState = 4;
                    }

                }
                break;

            // Walks back 3 pixels per tick and snaps exactly to home so the last step's overshoot
            // does not remain.
            case 3:
                units[selected].x += 3;
                protagonists[units[selected].slot].x = units[selected].x;
                if (units[selected].x >= unitX[units[selected].slot]) {
                    units[selected].x = unitX[units[selected].slot];
                    protagonists[units[selected].slot].x = units[selected].x;
                    units[selected].actionState = 0;
                }
                break;

            // Animation played before the hero jumps to the target.
            case 7:
                units[selected].actionState = 8;
                protagonists[units[selected].slot].action = actionAnim;
                protagonists[units[selected].slot].frame = 0;
                break;

            case 8:
                if (frameCounter % 1 == 0) {
                    protagonists[units[selected].slot].update();
                }
                // Moves the hero sprite to the first target, x at the target's x plus half its
                // image width and y at its base, plays the targetAnims animation there, and
                // reorders drawing so the hero covers the target.
                if (!protagonists[units[selected].slot].running) {
                    protagonists[units[selected].slot].running = true;
                    protagonists[units[selected].slot].x = units[targetIds[0]].x + (monsterImages[units[targetIds[0]].spriteId].getWidth() >> 1);
                    protagonists[units[selected].slot].y = units[targetIds[0]].y;
                    actionAnim = targetAnims[units[selected].partyIndex];
                    protagonists[units[selected].slot].action = actionAnim;
                    protagonists[units[selected].slot].frame = 0;
                    units[selected].actionState = 9;
                    moveToFront(units[targetIds[0]].slot, units[selected].slot);
                }
                break;

            case 9:
                if (frameCounter % 1 == 0) {
                    protagonists[units[selected].slot].update();
                }
                // After the second animation the hero sprite returns home, the target starts its
                // hit sequence and draw order is restored.
                if (!protagonists[units[selected].slot].running) {
                    protagonists[units[selected].slot].running = true;
                    protagonists[units[selected].slot].x = unitX[selected];
                    protagonists[units[selected].slot].y = unitY[selected];
                    protagonists[units[selected].slot].action = 0;
                    protagonists[units[selected].slot].frame = 0;
                    units[selected].actionState = 0;
                    units[targetIds[0]].actionState = 4;
                    resetDrawOrder();
                }
                break;

            // Item use and in-place skills: starts animation actionAnim and waits in 11.
            case 10:
                units[selected].actionState = 11;
                protagonists[units[selected].slot].action = actionAnim;
                protagonists[units[selected].slot].frame = 0;
                break;

            case 11:
                if (frameCounter % 1 == 0) {
                    protagonists[units[selected].slot].update();
                }
                // When done, the first target starts actionState 12; MP is deducted only for
                // skills, since item use sets actionKind 3.
                if (!protagonists[units[selected].slot].running) {
                    protagonists[units[selected].slot].running = true;
                    protagonists[units[selected].slot].action = 0;
                    protagonists[units[selected].slot].frame = 0;
                    units[selected].actionState = 0;
                    units[targetIds[0]].actionState = 12;
                    if (actionKind != 3) {
                        units[selected].mp -= spendAmount;
                    }
                }
                break;

            default:
                break;
            }
            // Steps each pending target; a target set to -1 has finished and drops out of the
            // list.
            for (int i = 0; i < targetIds.length; i++) {
                if (targetIds[i] == -1) {
                    continue;
                }
                switch (units[targetIds[i]].actionState) {
                // Entry to the hit sequence: records the x that the shake returns to.
                case 4:
                    if (!hitFlags[targetIds[i]]) {
                        hitDone[targetIds[i]] = false;
                        units[targetIds[i]].actionState = 5;
                        savedX[targetIds[i]] = units[targetIds[i]].x;
                    }
                    hitFlags[targetIds[i]] = false;
                    break;

                case 5:
                    // shake the target around its saved position
                    switch (animStep[targetIds[i]]) {
                    case 0:
                        units[targetIds[i]].x = savedX[targetIds[i]];
                        break;

                    case 1:
                        units[targetIds[i]].x = savedX[targetIds[i]] - 1;
                        break;

                    case 2:
                        units[targetIds[i]].x = savedX[targetIds[i]] + 2;
                        break;

                    case 3:
                        units[targetIds[i]].x = savedX[targetIds[i]] - 3;
                        break;

                    case 4:
                        units[targetIds[i]].x = savedX[targetIds[i]] + 4;
                        break;
                    }
                    // Starting at 3, the shake moves the target to -3, +2, -1 and 0 relative to
                    // savedX over four ticks; step 4 is never reached because the countdown
                    // restarts at 3.
                    animStep[targetIds[i]]--;
                    if (animStep[targetIds[i]] < 0) {
                        animStep[targetIds[i]] = 3;
                        // Skills apply the effect code from skillEffects; a basic attack always
                        // takes the damage branch below.
                        if (actionKind == 2) {
                            switch (units[selected].skillEffects[units[selected].skillIndex]) {
                            case 0:
                                units[targetIds[i]].actionState = 6;
                                setImpact(units[targetIds[i]].x, units[targetIds[i]].y, units[selected].skillDamage(units[targetIds[i]]), false, targetIds[i], false, false);
                                impactTime[targetIds[i]] = 2;
                                flashing[targetIds[i]] = true;
                                break;

                            // Status effects finish the target at once: no number, the status
                            // lasts statusDurations turns, the icon is updated, and the target is
                            // removed from the list.
                            case 1:
                                units[targetIds[i]].actionState = 0;
                                units[targetIds[i]].status = 1;
                                units[targetIds[i]].statusTurns = statusDurations[0];
                                setIcon(targetIds[i], 1);
                                targetIds[i] = -1;
                                break;

                            case 2:
                                units[targetIds[i]].actionState = 0;
                                units[targetIds[i]].status = 3;
                                units[targetIds[i]].statusTurns = statusDurations[1];
                                setIcon(targetIds[i], 3);
                                targetIds[i] = -1;
                                break;

                            case 3:
                                units[targetIds[i]].actionState = 0;
                                units[targetIds[i]].status = 2;
                                units[targetIds[i]].statusTurns = statusDurations[2];
                                setIcon(targetIds[i], 2);
                                targetIds[i] = -1;
                                break;

                            // Effect 4 takes the target's drop: the banner shows it for 20 ticks
                            // through actionState 24, the unit's drop is cleared so it can be
                            // taken only once, and a non-negative item number is added to the
                            // inventory.
                            case 4:
                                units[targetIds[i]].actionState = 24;
                                itemTimer = 20;
                                itemShown = true;
                                itemIndex = units[targetIds[i]].dropItem;
                                itemCount = units[targetIds[i]].dropCount;
                                units[targetIds[i]].dropItem = -1;
                                units[targetIds[i]].dropCount = 0;
                                if (itemIndex >= 0) {
                                    game.items[itemIndex] += itemCount;
                                }
                                break;

                            case 7:
                                units[targetIds[i]].actionState = 6;
                                setImpact(units[targetIds[i]].x, units[targetIds[i]].y, units[selected].skillDamage(units[targetIds[i]]), false, targetIds[i], false, false);
                                impactTime[targetIds[i]] = 2;
                                flashing[targetIds[i]] = true;
                                break;
                            }
                        } else {
                            // Basic attack: damage from attackDamage, a miss when isDodged
                            // rolls true, and the attacker's critical flag.
                            units[targetIds[i]].actionState = 6;
                            setImpact(units[targetIds[i]].x, units[targetIds[i]].y, units[selected].attackDamage(units[targetIds[i]]), false, targetIds[i], isDodged(units[selected], units[targetIds[i]]), units[selected].critical);
                            impactTime[targetIds[i]] = 2;
                            flashing[targetIds[i]] = true;
                        }
                    }
                    break;

                // The number rises 2 pixels a tick; after 12 ticks the damage is applied unless
                // the hit missed, and the target is removed. A critical basic attack subtracts
                // three times the stored amount, so 12 becomes 36.
                case 6:
                    impactFrame[targetIds[i]]++;
                    impactY[targetIds[i]] -= 2;
                    if (impactFrame[targetIds[i]] >= 12) {
                        impactFrame[targetIds[i]] = 0;
                        flashing[targetIds[i]] = false;
                        units[targetIds[i]].actionState = 0;
                        if (!noDamage[targetIds[i]]) {
                            if (actionKind == 1 && units[selected].critical) {
                                units[targetIds[i]].hp = adjustHp(units[targetIds[i]].hp, damageAmount[targetIds[i]] * 3, false);
                            } else {
                                units[targetIds[i]].hp = adjustHp(units[targetIds[i]].hp, damageAmount[targetIds[i]], false);
                            }
                            if (units[targetIds[i]].hp <= 0) {
                                units[targetIds[i]].dead = true;
                            }
                        }
                        targetIds[i] = -1;
                    }
                    break;
                // Ally effects: the same entry as a hit, but always on targetIds[0].
                case 12:
                    if (!hitFlags[targetIds[0]]) {
                        if (frameCounter % 1 == 0) {
                            hitDone[targetIds[0]] = false;
                        }
                        units[targetIds[0]].actionState = 13;
                    }
                    hitFlags[targetIds[0]] = false;
                    break;

                // Selects the restore for an item or skill aimed at an ally; amounts are clamped
                // to what is missing, so the shown and applied value never passes the maximum.
                // Example: item 0 is kind 0 with value 15, so on a hero with 90 of 100 HP it
                // restores 10.
                case 13:
                    if (actionKind == 3) {
                        // Kinds 0 to 3 restore HP and 4 to 7 restore MP by itemValues; 8 clears
                        // any status, 9 clears status 1, 10 clears status 3, and 11 restores 10 HP
                        // and revives.
                        switch (itemKinds[itemIndices[cursorRow]]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            units[targetIds[0]].actionState = 14;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, itemValues[itemKinds[itemIndices[cursorRow]]]), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            units[targetIds[0]].actionState = 15;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].mp, units[targetIds[0]].maxMp, itemValues[itemKinds[itemIndices[cursorRow]]]), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 8:
                            units[targetIds[0]].actionState = 21;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, 1), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 9:
                            units[targetIds[0]].actionState = 20;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, 1), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 10:
                            units[targetIds[0]].actionState = 22;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, 1), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 11:
                            units[targetIds[0]].actionState = 23;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, 10), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;
                        }
                    } else if (actionKind == 2) {
                        switch (units[selected].skillEffects[units[selected].skillIndex]) {
                        case 5:
                            units[targetIds[0]].actionState = 14;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, units[selected].attack + units[selected].level), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 6:
                            units[targetIds[0]].actionState = 23;
                            setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, 10), true, targetIds[0], false, false);
                            impactTime[targetIds[0]] = 2;
                            flashing[targetIds[0]] = true;
                            break;

                        case 8:
                            units[targetIds[0]].actionState = 0;
                            units[targetIds[i]].guarded = true;
                            units[targetIds[i]].guardTurns = 4;
                            setGuardIcon(targetIds[i], 1);
                            targetIds[i] = -1;
                            break;
                        }
                    } else {
                        units[targetIds[0]].actionState = 14;
                        setImpact(units[targetIds[0]].x, units[targetIds[0]].y, clampAmount(units[targetIds[0]].hp, units[targetIds[0]].maxHp, units[selected].attack + spendAmount), true, targetIds[0], false, false);
                        impactTime[targetIds[0]] = 2;
                        flashing[targetIds[0]] = true;
                    }
                    break;
                // The HP restore lands after 12 ticks; nextAction then picks the next turn and
                // replaces the state 0 set here.
                case 14:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        units[targetIds[0]].hp = adjustHp(units[targetIds[0]].hp, damageAmount[targetIds[0]], true);
                        state = 0;
                        units[targetIds[0]].actionState = 0;
                        if (units[targetIds[0]].hp <= 0) {
                            units[targetIds[0]].dead = true;
                        }
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Same timing for MP restores.
                case 15:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        units[targetIds[0]].mp = adjustMp(units[targetIds[0]].mp, damageAmount[targetIds[0]], true);
                        state = 0;
                        units[targetIds[0]].actionState = 0;
                        if (units[targetIds[0]].hp <= 0) {
                            units[targetIds[0]].dead = true;
                        }
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Cures status 1 only; any other status stays.
                case 20:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        state = 0;
                        units[targetIds[0]].actionState = 0;
                        if (units[targetIds[0]].status == 1) {
                            units[targetIds[0]].status = 0;
                            units[targetIds[0]].statusTurns = 0;
                            setIcon(targetIds[0], 0);
                            protagonists[targetIds[0]].action = 0;
                            protagonists[targetIds[0]].frame = 0;
                        }
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Clears whatever status the target has.
                case 21:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        state = 0;
                        units[targetIds[0]].actionState = 0;
                        units[targetIds[0]].status = 0;
                        units[targetIds[0]].statusTurns = 0;
                        setIcon(targetIds[0], 0);
                        protagonists[targetIds[0]].action = 0;
                        protagonists[targetIds[0]].frame = 0;
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Cures status 3 only.
                case 22:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        state = 0;
                        units[targetIds[0]].actionState = 0;
                        if (units[targetIds[0]].status == 3) {
                            units[targetIds[0]].status = 0;
                            units[targetIds[0]].statusTurns = 0;
                            setIcon(targetIds[0], 0);
                            protagonists[targetIds[0]].action = 0;
                            protagonists[targetIds[0]].frame = 0;
                        }
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Revive: adds a flat 10 HP, and a unit with HP above zero afterwards loses its
                // dead flag and status and goes back to its idle animation.
                case 23:
                    impactFrame[targetIds[0]]++;
                    impactY[targetIds[0]] -= 2;
                    if (impactFrame[targetIds[0]] >= 12) {
                        impactFrame[targetIds[0]] = 0;
                        flashing[targetIds[0]] = false;
                        units[targetIds[0]].hp = adjustHp(units[targetIds[0]].hp, 10, true);
                        units[targetIds[0]].actionState = 0;
                        if (units[targetIds[0]].hp > 0) {
                            units[targetIds[0]].dead = false;
                            protagonists[targetIds[0]].action = 0;
                            protagonists[targetIds[0]].frame = 0;
                            units[targetIds[0]].status = 0;
                            resetUnitFlags(targetIds[0]);
                        }
                        nextAction(1);
                        targetIds[0] = -1;
                    }
                    break;

                // Counts down the item banner and removes the target once it closes.
                case 24:
                    itemTimer--;
                    if (itemTimer <= 0) {
                        itemTimer = 20;
                        itemShown = false;
                        units[targetIds[i]].actionState = 0;
                        targetIds[i] = -1;
                    }
                    break;
                }
            }

            // While any target is still playing, state 12 continues on the next tick. An ally
            // effect has already called nextAction and left state 12, so the turn passes once.
            int pending = 0;
            for (int i = 0; i < unitCount; i++) {
                if (targetIds[i] != -1) {
                    pending++;
                }
            }

            if (pending != 0 || state != 12) {
                break;
            }
            // Checked only after every target has finished: no living monster means victory.
            int survivors = 0;
            for (int i = 3; i < unitCount; i++) {
                if (!units[i].dead) {
                    survivors++;
                }
            }

            if (survivors == 0) {
                state = 50;
                resultCode = 2;
                break;
            }
            nextAction(1);
            break;
        // Monster turn setup: picks a living hero, then on a 60 percent roll uses a skill when the
        // monster has one, choosing at random when both skill slots are valid; otherwise a plain
        // hit. The monster starts walking (actionState 1) in state 14.
        case 13:
            state = 14;
            units[3 + enemyIndex].actionState = 1;
            // A random hero index, moved forward to the next living hero.
            targetUnit = nextRandom() % heroCount;
            targetUnit = findNextAliveUnit(targetUnit, heroCount);
            if ((nextRandom() % 100) < 60) {
                if (units[3 + enemyIndex].skillTypes[1] >= 0) {
                    units[3 + enemyIndex].skillIndex = nextRandom() % 2;
                    hitType = 2;
                } else if (units[3 + enemyIndex].skillTypes[0] >= 0) {
                    units[3 + enemyIndex].skillIndex = 0;
                    hitType = 2;
                } else {
                    hitType = 1;
                }
            } else {
                hitType = 1;
            }
            break;
        // Monster turn playback: the monster walks right to its strike point, pauses, marks the
        // hero hit and walks back, while the hero runs its own 4, 5, 6 hit sequence.
        case 14:
            switch (units[3 + enemyIndex].actionState) {
            case 1:
                units[3 + enemyIndex].x += 3;
                if (units[3 + enemyIndex].x >= unitHitX[units[3 + enemyIndex].slot]) {
                    units[3 + enemyIndex].actionState = 2;
                    enemyTick = 0;
                }
                break;

            case 2:
                if (frameCounter % 1 == 0) {
                    enemyTick++;
                    // enemyDelay[0] is 2, so the monster strikes on the third tick of its pause.
                    if (enemyTick > enemyDelay[0]) {
                        units[3 + enemyIndex].actionState = 3;
                        units[targetUnit].actionState = 4;
                        if (hitType == 2) {
                            skillShown = true;
                            skillIndex = units[3 + enemyIndex].skillNameIds[units[3 + enemyIndex].skillIndex];
                        }
                    }
                }
                break;

            case 3:
                units[3 + enemyIndex].x -= 3;
                if (units[3 + enemyIndex].x <= unitX[units[3 + enemyIndex].slot]) {
                    units[3 + enemyIndex].x = unitX[units[3 + enemyIndex].slot];
                    units[3 + enemyIndex].actionState = 0;
                }
                break;
            }
            switch (units[targetUnit].actionState) {
            case 4:
                if (!hitFlags[targetUnit]) {
                    hitDone[targetUnit] = false;
                    units[targetUnit].actionState = 5;
                }
                hitFlags[targetUnit] = false;
                break;

            // Hero shake: savedX is captured on the first step (3), and the Protagonist x follows
            // the unit x so the sprite shakes too.
            case 5:
                switch (animStep[targetUnit]) {
                case 0:
                    units[targetUnit].x = savedX[targetUnit];
                    protagonists[targetUnit].x = units[targetUnit].x;
                    break;

                case 1:
                    units[targetUnit].x = savedX[targetUnit] - 1;
                    protagonists[targetUnit].x = units[targetUnit].x;
                    break;

                case 2:
                    units[targetUnit].x = savedX[targetUnit] + 2;
                    protagonists[targetUnit].x = units[targetUnit].x;
                    break;

                case 3:
                    savedX[targetUnit] = units[targetUnit].x;
                    units[targetUnit].x = savedX[targetUnit] - 3;
                    protagonists[targetUnit].x = units[targetUnit].x;
                    break;

                default:
                    break;
                }
                animStep[targetUnit]--;
                if (animStep[targetUnit] < 0) {
                    animStep[targetUnit] = 3;
                    units[targetUnit].actionState = 6;
                    protagonists[targetUnit].action = 0;
                    protagonists[targetUnit].frame = 0;
                    // Skill effect on the hero: 0 deals damage; 1 sets status 1 unless
                    // poisonImmune or statusImmune; 2 sets status 3 unless sleepImmune or
                    // statusImmune; 3 sets status 2 with no immunity check. A blocked status shows
                    // a no-damage impact instead.
                    if (hitType == 2) {
                        skillShown = false;
                        switch (units[3 + enemyIndex].skillEffects[units[3 + enemyIndex].skillIndex]) {
                        case 0:
                            units[targetUnit].actionState = 6;
                            setImpact(units[targetUnit].x, units[targetUnit].y, units[3 + enemyIndex].skillDamage(units[targetUnit]), false, targetUnit, false, false);
                            impactTime[targetUnit] = 2;
                            flashing[targetUnit] = true;
                            break;

                        case 1:
                            if (!units[targetUnit].poisonImmune && !units[targetUnit].statusImmune) {
                                units[targetUnit].actionState = 0;
                                units[targetUnit].status = 1;
                                units[targetUnit].statusTurns = statusDurations[0];
                                setIcon(targetUnit, 1);
                                break;
                            }
                            units[targetUnit].actionState = 6;
                            setImpact(units[targetUnit].x, units[targetUnit].y, 0, false, targetUnit, true, false);
                            impactTime[targetUnit] = 2;
                            flashing[targetUnit] = true;
                            break;

                        case 2:
                            if (!units[targetUnit].sleepImmune && !units[targetUnit].statusImmune) {
                                units[targetUnit].actionState = 0;
                                units[targetUnit].status = 3;
                                units[targetUnit].statusTurns = statusDurations[1];
                                setIcon(targetUnit, 3);
                            } else {
                                units[targetUnit].actionState = 6;
                                setImpact(units[targetUnit].x, units[targetUnit].y, 0, false, targetUnit, true, false);
                                impactTime[targetUnit] = 2;
                                flashing[targetUnit] = true;
                            }
                            break;

                        case 3:
                            units[targetUnit].actionState = 0;
                            units[targetUnit].status = 2;
                            units[targetUnit].statusTurns = statusDurations[2];
                            setIcon(targetUnit, 2);
                            break;
                        }
                    } else {
                        units[targetUnit].actionState = 6;
                        setImpact(units[targetUnit].x, units[targetUnit].y, units[3 + enemyIndex].attackDamage(units[targetUnit]), false, targetUnit, isDodged(units[3 + enemyIndex], units[targetUnit]), false);
                        impactTime[targetUnit] = 2;
                        flashing[targetUnit] = true;
                    }
                    // When a status was set there is no number to wait for, so the turn passes at
                    // once.
                    if (units[targetUnit].actionState != 6) {
                        nextAction(2);
                    }
                }
                break;

            // Applies the hit after the 12-tick number and ends the battle as a defeat when units
            // 0, 1 and 2 all have HP at or below zero; a downed hero is marked dead with
            // actionState 98 and protagonist action 2.
            case 6:
                impactFrame[targetUnit]++;
                impactY[targetUnit] -= 2;
                if (impactFrame[targetUnit] >= 12) {
                    impactFrame[targetUnit] = 0;
                    flashing[targetUnit] = false;
                    if (!noDamage[targetUnit]) {
                        units[targetUnit].hp = adjustHp(units[targetUnit].hp, damageAmount[targetUnit], false);
                    }
                    if (units[0].hp <= 0 && units[1].hp <= 0 && units[2].hp <= 0) {
                        units[0].hp = 0;
                        units[1].hp = 0;
                        units[2].hp = 0;
                        state = 50;
                        resultCode = 1;
                        GameScreen.gameOver = true;
                        break;
                    }
                    units[targetUnit].actionState = 0;
                    units[3 + enemyIndex].actionState = 0;
                    if (units[targetUnit].hp <= 0) {
                        units[targetUnit].actionState = 98;
                        units[targetUnit].dead = true;
                        units[targetUnit].hp = 0;
                        protagonists[targetUnit].action = 2;
                        protagonists[targetUnit].frame = 0;
                    }
                    // A counter needs a plain hit, a living target not in status 3, and the unit's
                    // canCounter flag; it switches to state 19.
                    if (hitType == 1 && !units[targetUnit].dead && units[targetUnit].status != 3 && units[targetUnit].canCounter) {
                        state = 19;
                        reactUnit = targetUnit;
                        reactTarget = 3 + enemyIndex;
                        units[reactUnit].actionState = 34;
                        counterShown = true;
                    } else {
                        nextAction(2);
                    }
                }
                break;
            }
            break;
        // Monster's status-1 damage at the start of its turn: a 5-point impact, then victory if no
        // monster remains, the next turn if this one died, or its normal action in state 13 if it
        // lives.
        case 16:
            switch (units[actionUnit].actionState) {
            case 30:
                impactTime[actionUnit] = 2;
                flashing[actionUnit] = true;
                setImpact(units[actionUnit].x, units[actionUnit].y, 5, false, actionUnit, false, false);
                units[actionUnit].actionState = 31;
                break;

            case 31:
                impactFrame[actionUnit]++;
                impactY[actionUnit] -= 2;
                if (impactFrame[actionUnit] >= 12) {
                    impactFrame[actionUnit] = 0;
                    flashing[actionUnit] = false;
                    units[actionUnit].hp = adjustHp(units[actionUnit].hp, damageAmount[actionUnit], false);
                    if (units[actionUnit].hp <= 0) {
                        units[actionUnit].dead = true;
                        int monstersLeft = 0;
                        for (int i = 3; i < unitCount; i++) {
                            if (!units[i].dead) {
                                monstersLeft++;
                            }
                        }

                        if (monstersLeft == 0) {
                            state = 50;
                            resultCode = 2;
                        } else {
                            units[actionUnit].actionState = 0;
                            nextAction(1);
                        }
                    } else {
                        state = 13;
                    }
                }
                break;
            }
            break;
        // Hero's status-1 damage: a 5-point impact; if the hero dies the battle is lost when no
        // hero remains, otherwise the turn passes on; if it lives the command menu opens.
        case 17:
            switch (units[actionUnit].actionState) {
            case 30:
                impactTime[actionUnit] = 2;
                flashing[actionUnit] = true;
                setImpact(units[actionUnit].x, units[actionUnit].y, 5, false, actionUnit, false, false);
                units[actionUnit].actionState = 31;
                break;

            case 31:
                impactFrame[actionUnit]++;
                impactY[actionUnit] -= 2;
                if (impactFrame[actionUnit] >= 12) {
                    impactFrame[actionUnit] = 0;
                    flashing[actionUnit] = false;
                    units[actionUnit].hp = adjustHp(units[actionUnit].hp, damageAmount[actionUnit], false);
                    if (units[actionUnit].hp <= 0) {
                        units[actionUnit].dead = true;
                        units[actionUnit].actionState = 98;
                        units[actionUnit].hp = 0;
                        protagonists[actionUnit].action = 2;
                        protagonists[actionUnit].frame = 0;
                        int heroesLeft = 0;
                        for (int i = 0; i < heroCount; i++) {
                            if (!units[i].dead) {
                                heroesLeft++;
                            }
                        }

                        if (heroesLeft == 0) {
                            state = 50;
                            resultCode = 1;
                            GameScreen.gameOver = true;
                        } else {
                            units[actionUnit].actionState = 0;
                            nextAction(2);
                        }
                    } else {
                        units[actionUnit].actionState = 0;
                        state = 0;
                    }
                }
                break;
            }
            break;
        // Regeneration: restores up to 5 HP, clamped to the maximum, then opens the command menu.
        case 18:
            switch (units[actionUnit].actionState) {
            case 32:
                impactTime[actionUnit] = 2;
                flashing[actionUnit] = true;
                setImpact(units[actionUnit].x, units[actionUnit].y, clampAmount(units[actionUnit].hp, units[actionUnit].maxHp, 5), true, actionUnit, false, false);
                units[actionUnit].actionState = 33;
                break;

            case 33:
                impactFrame[actionUnit]++;
                impactY[actionUnit] -= 2;
                if (impactFrame[actionUnit] >= 12) {
                    impactFrame[actionUnit] = 0;
                    flashing[actionUnit] = false;
                    units[actionUnit].hp = adjustHp(units[actionUnit].hp, damageAmount[actionUnit], true);
                    units[actionUnit].actionState = 0;
                    state = 0;
                }
                break;
            }
            break;
        // Counterattack: the hero plays animation 3, then the monster shakes (36, 37), shows the
        // hit number (38) and takes the damage, and the turn passes on, or the battle is won when
        // no monster is left alive.
        case 19:
            switch (units[reactUnit].actionState) {
            case 34:
                protagonists[units[reactUnit].slot].action = 3;
                protagonists[units[reactUnit].slot].frame = 0;
                units[reactUnit].actionState = 35;
                break;

            case 35:
                if (frameCounter % 1 == 0) {
                    protagonists[units[reactUnit].slot].update();
                }
                if (!protagonists[units[reactUnit].slot].running) {
                    protagonists[units[reactUnit].slot].running = true;
                    protagonists[units[reactUnit].slot].action = 0;
                    protagonists[units[reactUnit].slot].frame = 0;
                    units[reactUnit].actionState = 0;
                    units[reactTarget].actionState = 36;
                }
                break;
            }
            switch (units[reactTarget].actionState) {
            case 36:
                if (!hitFlags[reactTarget]) {
                    if (frameCounter % 1 == 0) {
                        hitDone[reactTarget] = false;
                    }
                    units[reactTarget].actionState = 37;
                    savedX[reactTarget] = units[reactTarget].x;
                }
                hitFlags[reactTarget] = false;
                break;

            case 37:
                switch (animStep[reactTarget]) {
                case 0:
                    units[reactTarget].x = savedX[reactTarget];
                    break;

                case 1:
                    units[reactTarget].x = savedX[reactTarget] - 1;
                    break;

                case 2:
                    units[reactTarget].x = savedX[reactTarget] + 2;
                    break;

                case 3:
                    units[reactTarget].x = savedX[reactTarget] - 3;
                    break;

                case 4:
                    units[reactTarget].x = savedX[reactTarget] + 4;
                    break;

                default:
                    break;
                }
                animStep[reactTarget]--;
                if (animStep[reactTarget] < 0) {
                    animStep[reactTarget] = 3;
                    units[reactTarget].actionState = 38;
                    // Damage comes from the hero's attackDamage, with isDodged deciding a
                    // miss.
                    setImpact(units[reactTarget].x, units[reactTarget].y, units[reactUnit].attackDamage(units[reactTarget]), false,  reactTarget, isDodged(units[reactUnit], units[reactTarget]), units[reactUnit].critical);
                    impactTime[reactTarget] = 2;
                    flashing[reactTarget] = true;
                }
                break;
            case 38:
                impactFrame[reactTarget]++;
                impactY[reactTarget] -= 2;
                if (impactFrame[reactTarget] >= 12) {
                    impactFrame[reactTarget] = 0;
                    flashing[reactTarget] = false;
                    units[reactTarget].actionState = 0;
                    if (!noDamage[reactTarget]) {
                        units[reactTarget].hp = adjustHp(units[reactTarget].hp, damageAmount[reactTarget], false);
                        if (units[reactTarget].hp <= 0) {
                            units[reactTarget].dead = true;
                        }
                    }
                    counterShown = false;
                    if (countAliveMonsters(monsterCount) == 0) {
                        state = 50;
                        resultCode = 2;
                    } else {
                        nextAction(2);
                    }
                }
                break;
            }
            break;
        // After experience is paid, each hero is checked for a level-up.
        case 51:
            checkLevelUp();
            break;

        case 100:
            clearTargets();
            break;

        // Start of a hero turn: guard is cleared once guardTurns drops below 0, on the fifth turn
        // start after guard 4. Status 1 still deals 5 damage through state 17 on the turn it wears
        // off, status 2 lets the hero act, status 3 skips the turn. quickRecovery clears a status
        // once its counter drops below the full duration, after one turn. A hero without status
        // that regenerates heals through state 18.
        case 102:
            if (units[selected].guarded) {
                units[selected].guardTurns--;
                if (units[selected].guardTurns < 0) {
                    units[selected].guarded = false;
                    setGuardIcon(selected, 0);
                }
            }
            if (units[selected].status == 1) {
                units[selected].statusTurns--;
                if (units[selected].quickRecovery && units[selected].statusTurns < statusDurations[0]) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                } else if (units[selected].statusTurns < 1) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                }
                state = 17;
                actionUnit = selected;
                units[actionUnit].actionState = 30;
                break;
            }
            if (units[selected].status == 2) {
                units[selected].statusTurns--;
                if (units[selected].quickRecovery && units[selected].statusTurns < statusDurations[1]) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                } else if (units[selected].statusTurns < 1) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                }
                state = 0;
                break;
            }
            if (units[selected].status == 3) {
                units[selected].statusTurns--;
                if (units[selected].quickRecovery && units[selected].statusTurns < statusDurations[2]) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                } else if (units[selected].statusTurns < 1) {
                    units[selected].status = 0;
                    setIcon(selected, 0);
                }
                nextAction(1);
                break;
            }
            if (units[selected].regenerates) {
                state = 18;
                actionUnit = selected;
                units[actionUnit].actionState = 32;
                break;
            }
            state = 0;
            break;

        // Start of a monster turn: the same status handling as for heroes, without guard,
        // regeneration or quickRecovery.
        case 103:
            if (units[3 + enemyIndex].status == 1) {
                units[3 + enemyIndex].statusTurns--;
                if (units[3 + enemyIndex].statusTurns < 1) {
                    units[3 + enemyIndex].status = 0;
                    setIcon(3 + enemyIndex, 0);
                }
                state = 16;
                actionUnit = 3 + enemyIndex;
                units[actionUnit].actionState = 30;
                break;
            }
            if (units[3 + enemyIndex].status == 2) {
                units[3 + enemyIndex].statusTurns--;
                if (units[3 + enemyIndex].statusTurns < 1) {
                    units[3 + enemyIndex].status = 0;
                    setIcon(3 + enemyIndex, 0);
                }
                state = 13;
                break;
            }
            if (units[3 + enemyIndex].status == 3) {
                units[3 + enemyIndex].statusTurns--;
                if (units[3 + enemyIndex].statusTurns < 1) {
                    units[3 + enemyIndex].status = 0;
                    setIcon(3 + enemyIndex, 0);
                }
                nextAction(2);
                break;
            }
            state = 13;
            break;

        default:
            break;
        }
        keyCode = 0;
    }

    /**
     * Revives a party unit: clears dead and status and returns its Protagonist to action 0; the
     * unit index doubles as the protagonists index because heroes are packed from slot 0.
     */
    private void resetUnitFlags(int unitIdx) {
        units[unitIdx].dead = false;
        units[unitIdx].status = 0;
        protagonists[unitIdx].action = 0;
        protagonists[unitIdx].frame = 0;
    }

    /**
     * Empties the whole target list.
     */
    private void clearTargets() {
        for (int i = 0; i < unitCount; i++) {
            targetIds[i] = -1;
        }

    }

    /**
     * Handles at most one key per tick, in the order up, down, left, right, fire, back. Up and
     * left move backward, down and right forward: through commands in state 0, targets in states 1
     * to 3, and list rows in 20 and 21.
     */
    private void handleKeys() {
        if (keyUp) {
            if (state == 0) {
                menuIndex--;
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
            } else if (state == 1 || state == 2 || state == 3) {
                // Cycles the target selection backward.
                selectTargets(-1);
            } else if (state == 20) {
                int prev = cursorRow;
                if (cursorRow > 0) {
                    cursorRow--;
                    // Keeps the cursor visible: moving above the first shown row scrolls the list
                    // up by one.
                    if (cursorRow < scrollTop) {
                        scrollTop--;
                    }
                }
                // The marquee restarts only when the cursor actually moved.
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, skillDescriptions[units[selected].partyIndex][cursorRow]);
                }
            } else if (state == 21 && itemNames != null) {
                int prev = cursorRow;
                if (cursorRow > 0) {
                    cursorRow--;
                    if (cursorRow < scrollTop) {
                        scrollTop--;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, itemDescriptions[itemIndices[cursorRow]]);
                }
            }
            return;
        }
        if (keyDown) {
            if (state == 0) {
                menuIndex++;
                if (menuIndex == 4) {
                    menuIndex = 3;
                }
            } else if (state == 1 || state == 2 || state == 3) {
                selectTargets(1);
            } else if (state == 20) {
                int prev = cursorRow;
                if (cursorRow < rowCount - 1) {
                    cursorRow++;
                    // Example: with 2 visible rows and scrollTop 0, moving the cursor to row 2
                    // makes scrollTop 1.
                    if (cursorRow >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, skillDescriptions[units[selected].partyIndex][cursorRow]);
                }
            } else if (state == 21 && itemNames != null) {
                int prev = cursorRow;
                if (cursorRow < rowCount - 1) {
                    cursorRow++;
                    if (cursorRow >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, itemDescriptions[itemIndices[cursorRow]]);
                }
            }
            return;
        }
        if (keyLeft) {
            if (state == 0) {
                menuIndex--;
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
            } else if (state == 1 || state == 2 || state == 3) {
                selectTargets(-1);
            } else if (state == 20) {
                int prev = cursorRow;
                if (cursorRow > 0) {
                    cursorRow--;
                    if (cursorRow < scrollTop) {
                        scrollTop--;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, skillDescriptions[units[selected].partyIndex][cursorRow]);
                }
            } else if (state == 21 && itemNames != null) {
                int prev = cursorRow;
                if (cursorRow > 0) {
                    cursorRow--;
                    if (cursorRow < scrollTop) {
                        scrollTop--;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, itemDescriptions[itemIndices[cursorRow]]);
                }
            }
            return;
        }
        if (keyRight) {
            if (state == 0) {
                menuIndex++;
                if (menuIndex == 4) {
                    menuIndex = 3;
                }
            } else if (state == 1 || state == 2 || state == 3) {
                selectTargets(1);
            } else if (state == 20) {
                int prev = cursorRow;
                if (cursorRow < rowCount - 1) {
                    cursorRow++;
                    if (cursorRow >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, skillDescriptions[units[selected].partyIndex][cursorRow]);
                }
            } else if (state == 21 && itemNames != null) {
                int prev = cursorRow;
                if (cursorRow < rowCount - 1) {
                    cursorRow++;
                    if (cursorRow >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                }
                if (prev != cursorRow) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, itemDescriptions[itemIndices[cursorRow]]);
                }
            }
            return;
        }
        if (keyFire) {
            if (state == 0) {
                if (menuIndex == 0) {
                    state = 1;
                    actionType = 0;
                    // Seeding slot 0 with 2 makes selectTargets scan from unit 3, so the first
                    // living monster is picked.
                    targetIds[0] = 2;
                    selectTargets(1);
                    return;
                }
                if (menuIndex == 1) {
                    // Opens the skill list for the acting hero, with as many rows as its
                    // skillCount.
                    state = 20;
                    magicMenuOpen = true;
                    scrollTop = 0;
                    listPadTop = menuPadTop;
                    listPadBottom = menuPadTop + 5;
                    rowHeight = fontHeight + 2;
                    rowCount = units[selected].skillCount;
                    listY = menuY + listPadTop;
                    // Rows that fit between the paddings, at most rowCount; half the leftover
                    // space moves the list down. Example: if menuH were 70 and rowHeight 20, (70 -
                    // 7 - 12) / 20 gives 2 rows with 11 pixels left over, so listY moves down 5.
                    visibleRows = Math.min((menuH - listPadTop - listPadBottom) / rowHeight, rowCount);
                    int offset = (menuH - listPadTop - listPadBottom) - visibleRows * rowHeight;
                    if ((offset >>= 1) > 0) {
                        listY += offset;
                    }
                    scrollTop = 0;
                    cursorRow = 0;
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, skillDescriptions[units[selected].partyIndex][cursorRow]);
                    return;
                }
                if (menuIndex == 2) {
                    // Opens the item list built from the current inventory; with no items a fixed
                    // marquee message is shown and the list draws a placeholder label.
                    buildItemList();
                    itemMenuOpen = true;
                    scrollTop = 0;
                    listPadTop = menuPadTop;
                    listPadBottom = menuPadTop + 5;
                    rowHeight = fontHeight + 2;
                    listY = menuY + listPadTop;
                    if (itemNames != null) {
                        rowCount = itemNames.length;
                        visibleRows = Math.min((menuH - listPadTop - listPadBottom) / rowHeight, rowCount);
                        int offset = (menuH - listPadTop - listPadBottom) - visibleRows * rowHeight;
                        if ((offset >>= 1) > 0) {
                            listY += offset;
                        }
                        scrollTop = 0;
                        cursorRow = 0;
                        setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, itemDescriptions[itemIndices[cursorRow]]);
                    } else {
                        setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, "\u6ca1\u6709\u7269\u54c1\uff01");
                    }
                    scrollTop = 0;
                    cursorRow = 0;
                    state = 21;
                    return;
                }
                // Leaving succeeds only in battleType 0 on a 50 percent roll; otherwise the next
                // monster acts in state 13.
                if (menuIndex == 3) {
                    if (battleType == 0 && nextRandom() % 100 < 50) {
                        state = 50;
                        resultCode = 3;
                        return;
                    }
                    advanceEnemy();
                    state = 13;
                    return;
                }
            }
            // Confirming a target starts the action in state 12 with its actionKind, the hero's
            // first actionState and the animation index.
            if (state == 1) {
                actionKind = 1;
                units[selected].actionState = actionCodes[units[selected].partyIndex][0][0];
                actionAnim = attackAnims[units[selected].partyIndex];
                state = 12;
                actionTick = 0;
            } else if (state == 2) {
                actionKind = 2;
                units[selected].actionState = actionCodes[units[selected].partyIndex][1][cursorRow];
                actionAnim = skillAnims[units[selected].partyIndex][cursorRow];
                state = 12;
                actionTick = 0;
            } else if (state == 3) {
                actionKind = 3;
                units[selected].actionState = 10;
                actionAnim = 6;
                state = 12;
                game.items[itemIndices[cursorRow]]--;
            } else if (state == 20) {
                // Picking a skill: when MP is short the marquee shows a fixed message and the list
                // stays open; otherwise target selection starts with the skill's targeting mode.
                spendAmount = units[selected].skillCosts[cursorRow];
                if (units[selected].mp < spendAmount) {
                    setScrollText(boxX + boxPadX, boxY + boxPadY + fontHeight, boxW - (boxPadX << 1), 5, "\u9b54\u6cd5\u91cf\u4e0d\u591f\u554a\uff01");
                } else {
                    magicMenuOpen = false;
                    state = 2;
                    actionType = skillTargetModes[units[selected].partyIndex][cursorRow];
                    units[selected].skillIndex = cursorRow;
                    targetIds[0] = 2;
                    selectTargets(1);
                }
            } else if (state == 21) {
                if (itemNames != null) {
                    // Kind 11 needs a fallen ally; when units 0, 1 and 2 are all alive a fixed
                    // message is shown instead.
                    if (itemKinds[itemIndices[cursorRow]] == 11 && !units[0].dead && !units[1].dead && !units[2].dead) {
                        setScrollText(boxX + boxPadX, boxY + boxPadY + (fontHeight >> 1), boxW - (boxPadX << 1), 5, "\u65e0\u4eba\u6b7b\u4ea1\u554a\uff01");
                    } else {
                        itemMenuOpen = false;
                        state = 3;
                        actionType = itemTargetModes[itemKinds[itemIndices[cursorRow]]];
                        targetIds[0] = 2;
                        selectTargets(1);
                    }
                }
            } else if (state == 50) {
                if (resultCode == 1) {
                    rewardPending = false;
                    endBattle();
                } else if (resultCode == 2) {
                    rewardPending = true;
                    syncHeroStats();
                    itemRewards = null;
                    if (itemRewards != null) {
                        rewardIndex = 0;
                        game.items[itemRewards[rewardIndex][0]] += itemRewards[rewardIndex][1];
                        resultCode = 4;
                    } else {
                        goldReward = 0;
                        goldReward = sumGoldReward();
                        if (goldReward > 0) {
                            // Gold is added multiplied, matching the banner, which shows the
                            // multiplier.
                            game.gold += goldReward * goldMultiplier;
                            resultCode = 5;
                        } else {
                            expReward = 0;
                            expReward = sumExpReward();
                            if (expReward > 0) {
                                awardExp();
                                resultCode = 6;
                            } else {
                                endBattle();
                            }
                        }
                    }
                } else if (resultCode == 3) {
                    rewardPending = true;
                    syncHeroStats();
                    endBattle();
                } else if (resultCode == 4) {
                    rewardIndex++;
                    if (rewardIndex < itemRewards.length) {
                        game.items[itemRewards[rewardIndex][0]] += itemRewards[rewardIndex][1];
                        resultCode = 4;
                    } else {
                        goldReward = 0;
                        goldReward = sumGoldReward();
                        if (goldReward > 0) {
                            game.gold += goldReward * goldMultiplier;
                            resultCode = 5;
                        } else {
                            expReward = 0;
                            expReward = sumExpReward();
                            if (expReward > 0) {
                                awardExp();
                                resultCode = 6;
                            } else {
                                endBattle();
                            }
                        }
                    }
                } else if (resultCode == 5) {
                    expReward = 0;
                    expReward = sumExpReward();
                    if (expReward > 0) {
                        awardExp();
                        resultCode = 6;
                    } else {
                        endBattle();
                    }
                } else if (resultCode == 6) {
                    // After experience, state 51 checks level-ups and the banner is cleared.
                    state = 51;
                    resultCode = 0;
                } else if (resultCode == 7) {
                    // Level-up: adds the hero's gains to attack, defense, magic, resistance, max
                    // HP and max MP, refills HP and MP, raises the level, and returns to state 51
                    // so further level-ups are shown one at a time.
                    game.actors[game.heroStates[levelUpHero]].stats[1] += GameData.levelGains[game.heroStates[levelUpHero]][0];
                    game.actors[game.heroStates[levelUpHero]].stats[2] += GameData.levelGains[game.heroStates[levelUpHero]][1];
                    game.actors[game.heroStates[levelUpHero]].stats[3] += GameData.levelGains[game.heroStates[levelUpHero]][2];
                    game.actors[game.heroStates[levelUpHero]].stats[4] += GameData.levelGains[game.heroStates[levelUpHero]][3];
                    game.actors[game.heroStates[levelUpHero]].stats[7] += GameData.levelGains[game.heroStates[levelUpHero]][4];
                    game.actors[game.heroStates[levelUpHero]].stats[9] += GameData.levelGains[game.heroStates[levelUpHero]][5];
                    game.actors[game.heroStates[levelUpHero]].stats[6] = game.actors[game.heroStates[levelUpHero]].stats[7];
                    game.actors[game.heroStates[levelUpHero]].stats[8] = game.actors[game.heroStates[levelUpHero]].stats[9];
                    game.actors[game.heroStates[levelUpHero]].stats[10]++;
                    state = 51;
                    resultCode = 0;
                }
            }
            return;
        }
        // Back key: from target selection to the list that chose it, or from the attack target or
        // an open list to the command menu, clearing the seeded target.
        if (!keyBack) {
            return;
        }
        if (state == 2) {
            state = 20;
            magicMenuOpen = true;
            targetIds[0] = -1;
        } else if (state == 3) {
            itemMenuOpen = true;
            state = 21;
            targetIds[0] = -1;
        } else if (state == 1 || state == 20 || state == 21) {
            state = 0;
            targetIds[0] = -1;
            if (magicMenuOpen) {
                magicMenuOpen = false;
            }
            if (itemMenuOpen) {
                itemMenuOpen = false;
            }
        }
    }

    /**
     * Finds the first hero below the table's last level whose experience (stat 11) meets the table
     * entry for its level, and shows its level-up banner; with none, the battle ends. Example: a
     * level-1 hero is checked against expTable[0].
     */
    private void checkLevelUp() {
        for (int i = 0; i < heroCount; i++) {
            if (game.actors[game.heroStates[units[i].partyIndex]].stats[10] < GameData.expTable.length - 1 && game.actors[game.heroStates[units[i].partyIndex]].stats[11] >= GameData.expTable[game.actors[game.heroStates[units[i].partyIndex]].stats[10] - 1]) {
                levelUpHero = units[i].partyIndex;
                state = 50;
                resultCode = 7;
                return;
            }
        }

        endBattle();
    }

    /**
     * Sum of every monster's experience value, taken from unitStats column 6.
     */
    private int sumExpReward() {
        int sum = 0;
        for (int i = 3; i < units.length; i++) {
            sum += units[i].expValue;
        }

        return sum;
    }

    /**
     * Sum of the gold each monster rolled in createMonsterUnits.
     */
    private int sumGoldReward() {
        int sum = 0;
        for (int i = 3; i < units.length; i++) {
            sum += units[i].goldValue;
        }

        return sum;
    }

    /**
     * Only heroes alive at the end receive expReward * expMultiplier in stat 11.
     */
    private void awardExp() {
        for (int i = 0; i < heroCount; i++) {
            if (!units[i].dead) {
                game.actors[game.heroStates[units[i].partyIndex]].stats[11] += expReward * expMultiplier;
            }
        }
    }

    /**
     * Writes battle HP and MP back to the actors; a fallen hero is left with 1 HP.
     */
    private void syncHeroStats() {
        for (int i = 0; i < heroCount; i++) {
            if (units[i].hp > 0) {
                game.actors[game.heroStates[units[i].partyIndex]].stats[6] = units[units[i].slot].hp;
            } else {
                game.actors[game.heroStates[units[i].partyIndex]].stats[6] = 1;
            }
            game.actors[game.heroStates[units[i].partyIndex]].stats[8] = units[units[i].slot].mp;
        }
    }

    // actionType: 0 one enemy, 1 one ally, 2 all enemies, 3 all allies, 4 everyone, 5 one fallen ally
    private void selectTargets(int dir) {
        // Scans units circularly from the previous first target in direction dir. Modes 0, 1 and 5
        // stop at the first match; modes 2 to 5 set the stop mark to the first index visited, so a
        // full lap collects every match.
        int inc = dir;
        int n;
        // range is where the lap ends: for single-target modes the previous target, so stepping
        // wraps back round to it.
        int range = n = targetIds[0];
        for (int i = 0; i < unitCount; i++) {
            targetIds[i] = -1;
        }

        int targetCount = 0;
        if (actionType >= 2 && actionType <= 5) {
            range = -1;
        }
        do {
            n += inc;
            if (n >= unitCount) {
                n = 0;
            } else if (n < 0) {
                n = unitCount - 1;
            }
            if (n == range) {
                break;
            }
            if (range == -1) {
                range = n;
            }
            // Dead and empty units are skipped except in mode 5. Example with 3 heroes and 2
            // monsters in mode 0: pressing down from 4 wraps through 0 to 2 and selects 3.
            if ((units[n].dead || units[n].empty) && actionType != 5) {
                continue;
            }
            if (actionType == 0) {
                if (units[n].friendly) {
                    continue;
                }
                targetIds[targetCount] = n;
                targetCount++;
                break;
            }
            if (actionType == 1) {
                if (!units[n].friendly) {
                    continue;
                }
                targetIds[targetCount] = n;
                targetCount++;
                break;
            }
            if (actionType == 2 && units[n].friendly) {
                continue;
            }
            if (actionType == 3 && !units[n].friendly) {
                continue;
            }
            if (actionType == 5) {
                if (units[n].dead && units[n].friendly) {
                    targetIds[targetCount] = n;
                    targetCount++;
                    break;
                }
                continue;
            }
            targetIds[targetCount] = n;
            targetCount++;
        } while (true);
        // When nothing matched, slot 0 receives the last index scanned, which is the stop mark, so
        // a single-target cursor stays where it was.
        if (targetCount == 0) {
            targetIds[targetCount] = n;
        }
    }

    /**
     * Non-negative random int for the % rolls used throughout the battle.
     */
    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Loads an image resource; on IOException it prints the path and returns null.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println((new StringBuffer()).append("error loadImage  ").append(path).toString());
        }
        return image;
    }

    /**
     * Ends the battle: stops rendering first, drops per-battle images, reports rewardPending back
     * to the game screen, then requests garbage collection.
     */
    private void endBattle() {
        loaded = false;
        releaseImages();
        game.onMenuResult(rewardPending);
        System.gc();
    }

    /**
     * The shared icons stay loaded for the next battle; only the hero players and monster images
     * are released.
     */
    private void releaseImages() {
        for (int i = 0; i < protagonists.length; i++) {
            protagonists[i] = null;
        }

        for (int i = 0; i < monsterImages.length; i++) {
            monsterImages[i] = null;
        }

    }

    /**
     * Returns frame data for name, from the cache when name is present, otherwise through
     * loadBattleData, which also stores it; loadActions, loadModules and loadPortrait follow the
     * same pattern.
     */
    public final int[][][] loadFrames(String name) {
        if (cache.get(name) != null) {
            frames = (int[][][]) cache.get((new StringBuffer()).append(name).append("frame").toString());
        } else {
            loadBattleData(name);
        }
        return frames;
    }

    public final int[][] loadActions(String name) {
        if (cache.get(name) != null) {
            actions = (int[][]) cache.get((new StringBuffer()).append(name).append("action").toString());
        } else {
            loadBattleData(name);
        }
        return actions;
    }

    public final int[][] loadModules(String name) {
        if (cache.get(name) != null) {
            modules = (int[][]) cache.get((new StringBuffer()).append(name).append("module").toString());
        } else {
            loadBattleData(name);
        }
        return modules;
    }

    public final Image loadPortrait(String name) {
        if (cache.get(name) != null) {
            image = (Image) cache.get(name);
        } else {
            loadBattleData(name);
        }
        return image;
    }

    /**
     * Loads /battle/name.png and /battle/name.bin and caches both. The .bin holds big-endian
     * shorts read with DataInputStream: a frame count, then per frame a module count and five
     * values per module; an action count, then per action a length and its values; a module count,
     * then per module a length and its values. A read error is printed and leaves whatever was
     * already read in the fields.
     */
    private void loadBattleData(String name) {
        // Cache hit: all four fields are restored from the entries stored under the name and its
        // suffixes.
        if (cache.get(name) != null) {
            actions = (int[][]) cache.get((new StringBuffer()).append(name).append("action").toString());
            frames = (int[][][]) cache.get((new StringBuffer()).append(name).append("frame").toString());
            modules = (int[][]) cache.get((new StringBuffer()).append(name).append("module").toString());
            image = (Image) cache.get(name);
            return;
        }
        image = loadImage((new StringBuffer()).append("/battle/").append(name).append(".png").toString());
        // The image is stored under the bare name, which is also the key every cache check tests.
        cache.put(name, image);
        InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/battle/").append(name).append(".bin").toString());
        DataInputStream dis = new DataInputStream(is);
        try {
            short nf = dis.readShort();
            frames = new int[nf][][];
            for (int i = 0; i < nf; i++) {
                short nm = dis.readShort();
                frames[i] = new int[nm][];
                for (int j = 0; j < nm; j++) {
                    frames[i][j] = new int[5];
                    for (int k = 0; k < 5; k++) {
                        frames[i][j][k] = dis.readShort();
                    }

                }

            }

            cache.put((new StringBuffer()).append(name).append("frame").toString(), frames);
            short na = dis.readShort();
            actions = new int[na][];
            for (int i = 0; i < na; i++) {
                short ns = dis.readShort();
                actions[i] = new int[ns];
                for (int j = 0; j < ns; j++) {
                    actions[i][j] = dis.readShort();
                }

            }

            cache.put((new StringBuffer()).append(name).append("action").toString(), actions);
            short nmod = dis.readShort();
            modules = new int[nmod][];
            for (int i = 0; i < nmod; i++) {
                short nj = dis.readShort();
                modules[i] = new int[nj];
                for (int j = 0; j < nj; j++) {
                    modules[i][j] = dis.readShort();
                }

            }

            cache.put((new StringBuffer()).append(name).append("module").toString(), modules);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }
}
