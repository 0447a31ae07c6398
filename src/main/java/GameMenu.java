/*
 * Runs the in-game menu and the shops on a 240x320 canvas. keyPressed sends each key to
 * handleMenuKey or handleShopKey by mode, and paint sends drawing to drawMenu or drawShop by the
 * same value, so input and drawing share one set of state fields. In the menu, subState,
 * inSubMenu, subMenu and the confirm flags form a state machine covering hero status, equipping,
 * unequipping, item use, the bag, quests and settings. Equipment, potion and shop actions write
 * straight into the hero stat arrays, item counts and money held by MainCanvas. The list builders
 * rerun after each change so cursors index current rows. setMode resets the cursors on entry and,
 * for mode 1, packs the party into heroSlots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenu {
    /**
     * Every piece of game state this class changes goes through this reference: hero stat arrays,
     * item counts, money, party, quests and pressed-key bits.
     */
    private MainCanvas game;
    private Image headBoard;
    private Image headBoardCorner;
    private Image talkBoard;
    private Image talkBoardCorner;
    private Image attribHeader;
    private Image skillBoard;
    private Image skillBoardCorner;
    private Image shopBoard;
    /**
     * Two label strips for the prop menu bar, index 1 for the highlighted tab. Each strip stacks
     * four labels vertically, one per tab, each a quarter of the strip's height. Strip 0 also
     * supplies the small prompt pieces drawn at the bottom-left corner of the equip, unequip and
     * use screens.
     */
    private Image[] propTexts;
    /**
     * Only column 6 is written in this class. It is set to 1 for tab 0 in the constructor and for
     * selectedTab when the settings screen is left.
     */
    public short[][] tabLayout = {{0, 0, 27, 14, 21, 3, 0}, {0, 14, 27, 14, 58, 3, 0}, {0, 28, 27, 14, 93, 3, 0},
            {0, 42, 27, 14, 129, 3, 0}};
    private Image headFlag;
    /**
     * Tab label strips, index 0 normal and 1 highlighted. Each stacks four labels, and drawTab
     * shows the one matching the tab index by shifting the image up by a quarter of its height per
     * index.
     */
    private Image[] chooseTexts;
    /**
     * Tab background images, index 0 normal and 1 highlighted, chosen by drawTab from the
     * selection flag.
     */
    private Image[] chooseBacks;
    private byte selectedTab;
    /**
     * Digit strips. Index 0 holds 5x7 glyphs and index 1 holds 7x7 glyphs. Glyphs 0..9 sit side by
     * side, and drawFraction and drawHeroStatus take the frame after them, at offset 50 or 70, as
     * the separator.
     */
    private Image[] digitImages;
    private Image attributeText;
    private Image playerName;
    /**
     * Portraits indexed by hero id 0..2, the same id stored in heroSlots column 6 and used as the
     * index into game.heroes.
     */
    public Image[] headPortraits = new Image[3];
    private Image infoIcon;
    private Image moneyFlag;
    public Image returnButton;
    private Image menuBorder;
    private Image backBorderCorner;
    private Image backBorder;
    private Image arrowUpRight;
    private Image arrowUp;
    /**
     * Icon sheet read by drawPropIcon as 16x16 cells, seven per row, indexed by the frame numbers
     * iconIndex returns.
     */
    private Image propIcons;
    private Image cancelIcon;
    // per hero slot: clip x, clip y, width, height, unused, y offset, hero id (-1 = empty)
    private int[][] heroSlots = {{0, 0, 41, 30, 12, 0, -1}, {0, 0, 41, 30, 12, 53, -1}, {0, 0, 41, 30, 12, 106, -1}};
    /**
     * Index into the packed heroSlots, not a hero id. With party {2, -1, 0}, setMode packs the
     * slots to ids 2, 0, -1, so heroCursor 1 selects hero id 0.
     */
    public int heroCursor;
    /**
     * Hero id read from heroSlots[heroCursor][6] whenever the cursor moves. Stats, portraits and
     * equipment are looked up by this id.
     */
    private int currentHero;
    // per attribute: label frames, x, y
    private int[][][] attributeLayout = {{{0, 1, 13}, {82}, {18}}, {{2, 13}, {82}, {34}}, {{3, 13}, {82}, {50}},
            {{0, 4, 13}, {82}, {67}}, {{5, 6, 13}, {82}, {84}}, {{7, 13}, {14}, {133}}, {{8, 13}, {14}, {148}},
            {{9, 13}, {14}, {163}}, {{10, 13}, {14}, {180}}, {{11, 13}, {14}, {194}}, {{12, 13}, {103}, {124}}};
    /**
     * The four settings rows, in the order the settingsCursor switch in handleMenuKey acts on
     * them. Entry 2 is rewritten by setMusicLabel.
     */
    private String[] settingsItems = {"\u5b58\u50a8\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u97f3\u4e50: \u5f00",
            "\u56de\u4e3b\u83dc\u5355"};
    private int settingsCursor;
    /**
     * Equipment slot 0..4. Slot k is stored in hero stats[12 + k] and is listed by buildEquipList
     * case k: 0 weapons, 1 armors, 2 shoes, 3 helmets, 4 accessories.
     */
    private int equipSlot;
    /**
     * Per slot: x, y and icon frame. The frames 0, 3, 5, 4 and 11 equal iconIndex for the weapon,
     * armor, shoe, helmet and accessory id ranges, so an empty slot shows its kind's icon.
     */
    private int[][] equipSlotLayout = {{64, 52, 0}, {64, 75, 3}, {64, 98, 5}, {64, 121, 4}, {64, 144, 11}};
    private boolean choosingEquip;
    /**
     * The first five rows give, in columns 1 and 2, the icon x and row y of the visible equip-list
     * rows. drawEquipPanel loops to length - 1, so the last entry is never used as a row.
     */
    private int[][] equipListLayout = {{-1, 8, 11, 0}, {-1, 8, 34, 0}, {-1, 8, 57, 0}, {-1, 8, 80, 0}, {-1, 8, 103, 0},
            {-1, 9, 113, 111, 26}};
    /**
     * Rows of icon frame, held count and item id for the chosen slot and hero. Null when nothing
     * for that slot is owned, which every handler checks before indexing.
     */
    private int[][] equipList;
    /**
     * Visible row 0..4 of the equip list. The selected entry is equipList[equipScroll +
     * equipCursor].
     */
    private int equipCursor;
    private int equipScroll;
    /**
     * X position of the marquee text, shared by every list that scrolls its description. Handlers
     * set it to the panel's right edge whenever the selection changes, so the new text enters from
     * the right.
     */
    private int scrollX;
    /**
     * Marquee text for the current selection, replaced wholesale by describeItem or by a fixed
     * message string.
     */
    private StringBuffer infoText = new StringBuffer();
    /**
     * Second step after choosing from the equip list. While this or another confirm flag is set,
     * drawMenu leaves out the return button.
     */
    private boolean confirmEquip;
    private Image okCancel;
    private boolean confirmUse;
    /**
     * X and y of the five visible rows in the bag and usable-item lists. Its length is the
     * visible-row limit that itemCursor is clamped to.
     */
    private int[][] itemSlots = {{9, 18}, {9, 41}, {9, 64}, {9, 87}, {9, 110}};
    private int itemScroll;
    private int itemCursor;
    /**
     * Rows of icon frame, held count and item id, built by buildAllItemList for the bag or by
     * buildUsableItemList for the use list.
     */
    private int[][] itemList;
    private int settingsX;
    private int settingsY;
    /**
     * Offscreen 240x320 backdrop painted once by loadImages and copied under most menu and shop
     * screens.
     */
    public Image background;
    /**
     * 1 is the in-game menu and 2..5 are shops. handleShopKey passes mode / 5 as the shop kind, so
     * 2..4 give gear shops and 5 gives the potion shop. buildShopItems uses mode - 2 as the gear
     * tier.
     */
    public int mode = 0;
    /**
     * Menu screen: 0 hero status, 1 usable list with keys ignored, 2 prop menu, 3 settings, 4 hero
     * pick before using an item, 5 the tab bar over the map, 6 quests. Starts at 5 and setMode
     * sets it back to 5.
     */
    private byte subState = 5;
    /**
     * When false, subState 2 shows the prop tab bar. When true, subMenu selects the open screen: 0
     * equip, 1 unequip, 2 use, 3 bag.
     */
    private boolean inSubMenu;
    private byte subMenu;
    /**
     * At 2 the tab bar draws its border and accepts input. Key -7 sets it to 3, after which
     * subState 5 ignores keys here.
     */
    public int menuBarState = 2;
    /**
     * Static, so the value is shared by every instance. Flipped from settings together with the
     * row label.
     */
    public static boolean musicOn;
    /**
     * Set after a save so drawSettings shows only the confirmation button. The next -7 or select
     * press clears it.
     */
    public boolean saveDone;
    /**
     * Column k of a weapon row, for k from 1, adds to stats[weaponStatIndices[k - 1]]. Weapons
     * change stats 1 and 5, armors stat 4, and helmets and shoes stat 2. Each array's length is
     * the number of middle columns its rows may have.
     */
    private int[] weaponStatIndices = {1, 5};
    private int[] armorStatIndices = {4};
    private int[] helmetStatIndices = {2};
    private int[] shoeStatIndices = {2};
    // 1 = draw through the Nokia DirectGraphics API
    private int drawMode = 1;
    private boolean confirmUnequip;
    private boolean questListOpen = false;
    private int questIndex;
    private String[] questLines;
    /**
     * Horizontal offset of hero-card portraits. Hero changes set it to 40 or -40, and drawHeroCard
     * moves it 6 toward 0 for each present card drawn, so three cards move it up to 18 per frame.
     */
    public int slideOffset = -40;
    /**
     * Vertical offset of the status-screen portrait, set to 30 or -30 on a hero change.
     * drawPortrait pulls it back to 0, and portraitSpeed grows by 2 each frame so the return
     * speeds up.
     */
    private int portraitOffset = 30;
    private int portraitSpeed = 2;
    /**
     * Frame counter running 1..50. arrowBob % 3 gives a 0..2 pixel bob for the scroll arrows.
     */
    private int arrowBob = 2;
    /**
     * Colour phase 0..254 for drawCursor, advanced on each call so the cursor outline shifts
     * colour over time.
     */
    public int cursorPhase;
    /**
     * Shop main-menu entries. shopCursor 0 opens the buy list, 1 the sell list and 2 leaves.
     */
    private String[] shopOptions = {"\u8d2d\u4e70", "\u51fa\u552e", "\u79bb\u5f00"};
    private int shopCursor;
    private boolean shopMainMenu = true;
    /**
     * X and y of the four visible shop rows. Its length is the visible-row limit for shopRow.
     */
    private int[][] shopSlotLayout = {{7, 20}, {7, 43}, {7, 66}, {7, 89}};
    private int[][] shopItems;
    private int shopRow;
    private int shopScroll;
    private boolean shopListOpen;
    /**
     * Running price of the chosen quantities. drawShop previews money minus this when buying and
     * plus it when selling, and handleShopKey applies it on confirm.
     */
    private int shopTotal;
    public int[] tabX = {40, 81, 122, 163};
    /**
     * X of each of the four tabs drawn by drawMenuBar and drawPropMenuBar. setMode resets every
     * entry to 240, the screen width, and the field is public.
     */
    public int[] panelX = {240, 240, 240, 240};
    /**
     * Tab index 0..3, used by the tab bar in subState 5 and reused by the prop tab bar in subState
     * 2.
     */
    public int menuCursor;

    public GameMenu(MainCanvas game) {
        // Centres the settings box horizontally. The box is the title string's width plus 22, so
        // the menu font in MainCanvas.font must exist before construction.
        settingsX = (240 - (MainCanvas.font.stringWidth("\u6e38\u620f\u8bbe\u7f6e") + 22)) / 2;
        // Centres the four settings rows vertically. Each row is the font height plus 14, and 26
        // extra pixels cover the header pieces.
        settingsY = (320 - (MainCanvas.font.getHeight() + 14) * settingsItems.length - 26) / 2;
        this.game = game;
        // Also sets mode to 1 and paints the backdrop image.
        loadImages(1);
        tabLayout[0][6] = 1;
    }

    /**
     * Rebuilds equipList for one slot and hero from current item counts, leaving it null when
     * nothing fits. Each case counts first to size the arrays, then fills them in the same order,
     * so both passes must use the same test or the fill overruns the array.
     */
    private void buildEquipList(int slot, int hero) {
        equipList = null;
        switch (slot) {
            case 0:
                {
                    int owned = 0;
                    int special = 0;
                    for (int k = 0; k < GameData.weapons[hero].length; k++) {
                        if (game.itemCounts[GameData.weapons[hero][k][0]] > 0) {
                            owned++;
                        }
                    }
                    // Each hero has a pair of extra weapon ids: hero 0 has 40-41, hero 1 has 44-45
                    // and hero 2 has 42-43. These are the same pairs whose fixed bonuses equipItem
                    // and removeBonus apply.
                    switch (hero) {
                        case 0:
                            if (game.itemCounts[40] > 0) {
                                special++;
                            }
                            if (game.itemCounts[41] > 0) {
                                special++;
                            }
                            break;
                        case 1:
                            if (game.itemCounts[44] > 0) {
                                special++;
                            }
                            if (game.itemCounts[45] > 0) {
                                special++;
                            }
                            break;
                        case 2:
                            if (game.itemCounts[42] > 0) {
                                special++;
                            }
                            if (game.itemCounts[43] > 0) {
                                special++;
                            }
                            break;
                        default:
                            break;
                    }
                    if (owned + special == 0) {
                        return;
                    }
                    int[] ids = new int[owned + special];
                    int count = 0;
                    // The three branches all give regular weapons in GameData order, then the
                    // hero's extra ids in ascending order. For hero 1 holding weapon 5 and item
                    // 45, ids becomes {5, 45}.
                    if (owned > 0 && special == 0) {
                        for (int k = 0; k < GameData.weapons[hero].length; k++) {
                            if (game.itemCounts[GameData.weapons[hero][k][0]] > 0) {
                                ids[count++] = GameData.weapons[hero][k][0];
                            }
                        }
                    }
                    if (owned > 0 && special > 0) {
                        for (int k = 0; k < GameData.weapons[hero].length; k++) {
                            if (game.itemCounts[GameData.weapons[hero][k][0]] > 0) {
                                ids[count++] = GameData.weapons[hero][k][0];
                            }
                        }
                        if (hero == 0) {
                            for (int k = 40; k < 42; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                        if (hero == 2) {
                            for (int k = 42; k < 44; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                        if (hero == 1) {
                            for (int k = 44; k < 46; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                    }
                    if (owned == 0 && special > 0) {
                        if (hero == 0) {
                            for (int k = 40; k < 42; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                        if (hero == 2) {
                            for (int k = 42; k < 44; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                        if (hero == 1) {
                            for (int k = 44; k < 46; k++) {
                                if (game.itemCounts[k] > 0) {
                                    ids[count++] = k;
                                }
                            }
                        }
                    }
                    // Each row is icon frame, count and id. Counts are copied now, so equipItem
                    // rebuilds the list after changing counts.
                    equipList = new int[owned + special][3];
                    for (int k = 0; k < equipList.length; k++) {
                        equipList[k][0] = iconIndex(ids[k]);
                        equipList[k][1] = game.itemCounts[ids[k]];
                        equipList[k][2] = ids[k];
                    }
                    return;
                }
            case 1:
                {
                    int owned = 0;
                    for (int k = 0; k < GameData.armors.length; k++) {
                        if (game.itemCounts[GameData.armors[k][0]] > 0) {
                            owned++;
                        }
                    }
                    if (owned == 0) {
                        return;
                    }
                    int[] ids = new int[owned];
                    int count = 0;
                    for (int k = 0; k < GameData.armors.length; k++) {
                        if (game.itemCounts[GameData.armors[k][0]] > 0) {
                            ids[count++] = GameData.armors[k][0];
                        }
                    }
                    equipList = new int[owned][3];
                    for (int k = 0; k < equipList.length; k++) {
                        if (game.itemCounts[ids[k]] > 0) {
                            equipList[k][0] = iconIndex(ids[k]);
                            equipList[k][1] = game.itemCounts[ids[k]];
                            equipList[k][2] = ids[k];
                        }
                    }
                    return;
                }
            case 2:
                {
                    int owned = 0;
                    for (int k = 0; k < GameData.shoes.length; k++) {
                        if (game.itemCounts[GameData.shoes[k][0]] > 0) {
                            owned++;
                        }
                    }
                    int special = 0;
                    // Id 46 is the extra shoe id, listed after the regular shoes.
                    if (game.itemCounts[46] > 0) {
                        special++;
                    }
                    if (owned + special == 0) {
                        return;
                    }
                    int[] ids = new int[owned + special];
                    int count = 0;
                    if (owned > 0 && special == 0) {
                        for (int k = 0; k < GameData.shoes.length; k++) {
                            if (game.itemCounts[GameData.shoes[k][0]] > 0) {
                                ids[count++] = GameData.shoes[k][0];
                            }
                        }
                    }
                    if (owned > 0 && special > 0) {
                        for (int k = 0; k < GameData.shoes.length; k++) {
                            if (game.itemCounts[GameData.shoes[k][0]] > 0) {
                                ids[count++] = GameData.shoes[k][0];
                            }
                        }
                        ids[count++] = 46;
                    }
                    if (owned == 0 && special > 0) {
                        // With no regular shoes the array has one cell, so writing ids[0] without
                        // advancing count fills it.
                        ids[count] = 46;
                    }
                    equipList = new int[owned + special][3];
                    for (int k = 0; k < equipList.length; k++) {
                        if (game.itemCounts[ids[k]] > 0) {
                            equipList[k][0] = iconIndex(ids[k]);
                            equipList[k][1] = game.itemCounts[ids[k]];
                            equipList[k][2] = ids[k];
                        }
                    }
                    return;
                }
            case 3:
                {
                    int owned = 0;
                    for (int k = 0; k < GameData.helmets.length; k++) {
                        if (game.itemCounts[GameData.helmets[k][0]] > 0) {
                            owned++;
                        }
                    }
                    int special = 0;
                    // Id 60 is the extra helmet id, listed after the regular helmets.
                    if (game.itemCounts[60] > 0) {
                        special++;
                    }
                    if (owned + special == 0) {
                        return;
                    }
                    int[] ids = new int[owned + special];
                    int count = 0;
                    if (owned > 0 && special == 0) {
                        for (int k = 0; k < GameData.helmets.length; k++) {
                            if (game.itemCounts[GameData.helmets[k][0]] > 0) {
                                ids[count++] = GameData.helmets[k][0];
                            }
                        }
                    }
                    if (owned > 0 && special > 0) {
                        for (int k = 0; k < GameData.helmets.length; k++) {
                            if (game.itemCounts[GameData.helmets[k][0]] > 0) {
                                ids[count++] = GameData.helmets[k][0];
                            }
                        }
                        ids[count++] = 60;
                    }
                    if (owned == 0 && special > 0) {
                        ids[count] = 60;
                    }
                    equipList = new int[owned + special][3];
                    for (int k = 0; k < equipList.length; k++) {
                        if (game.itemCounts[ids[k]] > 0) {
                            equipList[k][0] = iconIndex(ids[k]);
                            equipList[k][1] = game.itemCounts[ids[k]];
                            equipList[k][2] = ids[k];
                        }
                    }
                    return;
                }
            case 4:
                {
                    int owned = 0;
                    for (int k = 0; k < GameData.accessories.length; k++) {
                        // Accessory ids are 17 plus the index into GameData.accessories, the same
                        // 17..27 range equipItem handles.
                        if (game.itemCounts[17 + k] > 0) {
                            owned++;
                        }
                    }
                    if (owned == 0) {
                        return;
                    }
                    int[] ids = new int[owned];
                    int count = 0;
                    for (int k = 0; k < GameData.accessories.length; k++) {
                        if (game.itemCounts[k + 17] > 0) {
                            ids[count++] = k + 17;
                        }
                    }
                    equipList = new int[owned][3];
                    for (int k = 0; k < equipList.length; k++) {
                        if (game.itemCounts[ids[k]] > 0) {
                            equipList[k][0] = iconIndex(ids[k]);
                            equipList[k][1] = game.itemCounts[ids[k]];
                            equipList[k][2] = ids[k];
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws one attribute label from 23x12 cells of the attributeText strip. layout[0] lists the
     * cell frames, placed left to right from the layout's x and y plus the given offset. Returns
     * the label width minus 15, so {0, 1, 13} gives 3 * 23 - 15 = 54.
     */
    private int drawAttributeLabel(Graphics graphics, int[][] layout, int x, int y) {
        for (int k = 0; k < layout[0].length; k++) {
            graphics.setClip(layout[1][0] + k * 23 + x, layout[2][0] + y, 23, 12);
            // Moving the image up by frame * 12 while clipping to one 23x12 cell shows that
            // frame's row of the strip.
            graphics.drawImage(attributeText, layout[1][0] + k * 23 + x, layout[2][0] - layout[0][k] * 12 + y, 0);
        }
        return layout[0].length * 23 - 15;
    }

    /**
     * Loads every menu image by resource path and stores the mode. Painting the backdrop reads
     * backBorder and backBorderCorner, so it has to stay after these loads.
     */
    private void loadImages(int mode) {
        this.mode = mode;
        chooseTexts = new Image[2];
        chooseTexts[0] = MainCanvas.loadImage("gamingmenu/choosetext0");
        chooseTexts[1] = MainCanvas.loadImage("gamingmenu/choosetext1");
        chooseBacks = new Image[2];
        chooseBacks[0] = MainCanvas.loadImage("gamingmenu/chooseback0");
        chooseBacks[1] = MainCanvas.loadImage("gamingmenu/chooseback1");
        menuBorder = MainCanvas.loadImage("gamingmenu/menuboarder");
        backBorderCorner = MainCanvas.loadImage("gamingmenu/backboarderconer");
        backBorder = MainCanvas.loadImage("gamingmenu/backboarder");
        headBoard = MainCanvas.loadImage("gamingmenu/headboard");
        headBoardCorner = MainCanvas.loadImage("gamingmenu/headboardconer");
        talkBoard = MainCanvas.loadImage("gamingmenu/talkboard");
        talkBoardCorner = MainCanvas.loadImage("gamingmenu/talkboardconer");
        attribHeader = MainCanvas.loadImage("gamingmenu/headboard_attrib");
        skillBoard = MainCanvas.loadImage("gamingmenu/jinengboard");
        skillBoardCorner = MainCanvas.loadImage("gamingmenu/jinengboardconer");
        shopBoard = MainCanvas.loadImage("gamingmenu/shopboard");
        headFlag = MainCanvas.loadImage("gamingmenu/headflag");
        digitImages = new Image[2];
        digitImages[0] = MainCanvas.loadImage("num0");
        digitImages[1] = MainCanvas.loadImage("num1");
        attributeText = MainCanvas.loadImage("gamingmenu/attributetext");
        playerName = MainCanvas.loadImage("playername");
        infoIcon = MainCanvas.loadImage("infoicon");
        moneyFlag = MainCanvas.loadImage("moneyflag");
        returnButton = MainCanvas.loadImage("return");
        arrowUpRight = MainCanvas.loadImage("arrowupright");
        arrowUp = MainCanvas.loadImage("gamingmenu/arrowup");
        propIcons = MainCanvas.loadImage("gamingmenu/props");
        okCancel = MainCanvas.loadImage("okcancel");
        headPortraits[0] = MainCanvas.loadImage("battle/headPortrait1");
        headPortraits[1] = MainCanvas.loadImage("battle/headPortrait2");
        headPortraits[2] = MainCanvas.loadImage("battle/headPortrait3");
        propTexts = new Image[2];
        propTexts[0] = MainCanvas.loadImage("gamingmenu/proptext0");
        propTexts[1] = MainCanvas.loadImage("gamingmenu/proptext1");
        cancelIcon = MainCanvas.loadImage("gamingmenu/cancel");
        // The backdrop is built only while null, so later calls keep the first image.
        if (background == null) {
            background = Image.createImage(240, 320);
            drawBackground(background.getGraphics(), 0, 0, 240, 320);
        }
    }

    /**
     * Resets shop and settings cursors, tab positions and subState. In mode 1 it also repacks
     * heroSlots from game.party so that filled slots come first.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        shopCursor = 0;
        panelX = new int[]{240, 240, 240, 240};
        subState = 5;
        settingsCursor = 0;
        switch (this.mode) {
            case 1:
                {
                    // All three slots are cleared first so a hero no longer in the party does not
                    // remain in a slot. Packing then writes ids in party order: party {-1, 1, 0}
                    // gives slots 1, 0, -1.
                    for (int k = 0; k < 3; k++) {
                        heroSlots[k][6] = -1;
                    }
                    int count = 0;
                    for (int k = 0; k < 3; k++) {
                        if (game.party[k] != -1) {
                            heroSlots[count++][6] = game.party[k];
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Mode 1 is the in-game menu and modes 2..5 are shops. The return value is -1 once a shop has
     * set game.shopState to 1 to leave, else 0.
     */
    public final int keyPressed(int key) {
        switch (mode) {
            case 1:
                handleMenuKey(key);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                handleShopKey(key);
                break;
            default:
                break;
        }
        // handleShopKey sets shopState to 1 on leaving. Clearing it here reports the exit as -1
        // only once.
        if (game.shopState == 1) {
            game.shopState = 0;
            return -1;
        }
        return 0;
    }

    /**
     * Clears to white (0xFFFFFF) and sets the menu font before drawing, so each screen draws over
     * a known state.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(MainCanvas.font);
        switch (mode) {
            case 1:
                drawMenu(graphics);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                drawShop(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key for the menu, switching on subState and, in subState 2, on inSubMenu,
     * subMenu and the confirm flags. Some keys arrive as key codes and others are read as bits
     * through game.isKeyPressed. Each branch updates cursors and flags for drawMenu to render, or
     * acts on game state.
     */
    private void handleMenuKey(int key) {
        switch (subState) {
            case 0:
                // Hero status: -7 returns to the tab bar, and -1 or -2 cycle through the packed
                // hero slots. The modulo needs countHeroes() of at least 1.
                if (key == -7) {
                    subState = 5;
                }
                if (key == -1) {
                    heroCursor--;
                    if (heroCursor < 0) {
                        heroCursor = countHeroes() - 1;
                    }
                    currentHero = heroSlots[heroCursor][6];
                    // The portrait restarts 30 pixels low (or high, on the other key) so
                    // drawPortrait can bounce it back. With one hero it stays put.
                    if (countHeroes() > 1) {
                        portraitOffset = 30;
                    }
                }
                if (key == -2) {
                    heroCursor = (heroCursor + 1) % countHeroes();
                    currentHero = heroSlots[heroCursor][6];
                    if (countHeroes() > 1) {
                        portraitOffset = -30;
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 2:
                // On the prop tab bar, left and right wrap menuCursor over 0..3, and a select key
                // opens subMenu equal to the cursor.
                if (!inSubMenu) {
                    if (key == -7) {
                        subState = 5;
                        menuCursor = 0;
                    }
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 3;
                        }
                    }
                    if (key == -4 || key == Canvas.KEY_NUM6) {
                        menuCursor = (menuCursor + 1) % 4;
                    }
                    if (key != -5 && key != Canvas.KEY_NUM5 && key != -6) {
                        break;
                    }
                    inSubMenu = true;
                    subMenu = (byte) menuCursor;
                    // Opening any prop screen starts on the first hero and slides its portrait in
                    // from -40.
                    currentHero = 0;
                    heroCursor = 0;
                    slideOffset = -40;
                    // The bag lists every owned id, including other heroes' weapons, so its first
                    // entry is described with anyHero set.
                    if (subMenu == 3) {
                        buildAllItemList();
                        itemScroll = 0;
                        itemCursor = 0;
                        if (itemList != null) {
                            describeItem(itemList[0][2], 0, false, false, true);
                        }
                        scrollX = 160;
                    }
                    // Item use first picks a hero in subState 4. inSubMenu stays true so that
                    // returning to subState 2 lands in the use list.
                    if (subMenu == 2) {
                        subState = 4;
                        return;
                    }
                    break;
                }
                // Equip runs in three phases: browsing slots and heroes, choosing from equipList
                // while choosingEquip is set, and confirming while confirmEquip is set.
                switch (subMenu) {
                    case 0:
                        if (!choosingEquip && !confirmEquip) {
                            if (key == -7) {
                                inSubMenu = false;
                                menuCursor = 0;
                            }
                            // Up and down accept either a key bit from isKeyPressed or the number
                            // key, and wrap equipSlot over 0..4.
                            if (game.isKeyPressed(1) || key == Canvas.KEY_NUM2) {
                                equipSlot--;
                                if (equipSlot < 0) {
                                    equipSlot = 4;
                                }
                            }
                            if (game.isKeyPressed(2) || key == Canvas.KEY_NUM8) {
                                equipSlot++;
                                if (equipSlot > 4) {
                                    equipSlot = 0;
                                }
                            }
                            // Left and right cycle through the packed heroes. The slide starts
                            // only when there is more than one hero, since otherwise the same
                            // portrait would slide.
                            if (key == -3 || key == Canvas.KEY_NUM4) {
                                heroCursor--;
                                if (heroCursor < 0) {
                                    heroCursor = countHeroes() - 1;
                                }
                                currentHero = heroSlots[heroCursor][6];
                                if (countHeroes() != 1) {
                                    slideOffset = 40;
                                }
                            }
                            if (key == -4 || key == Canvas.KEY_NUM6) {
                                heroCursor = (heroCursor + 1) % countHeroes();
                                currentHero = heroSlots[heroCursor][6];
                                if (countHeroes() != 1) {
                                    slideOffset = -40;
                                }
                            }
                            if (key != -5 && key != Canvas.KEY_NUM5 && key != -6) {
                                break;
                            }
                            // Select builds the list for this slot and hero and enters choosing.
                            // When nothing is owned, equipList stays null and a fixed message
                            // replaces the description.
                            buildEquipList(equipSlot, currentHero);
                            choosingEquip = true;
                            equipCursor = 0;
                            equipScroll = 0;
                            scrollX = 138;
                            if (equipList != null) {
                                describeItem(equipList[0][2], 1, false, false, false);
                                break;
                            }
                            infoText = new StringBuffer();
                            infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u88c5\u5907!");
                            break;
                        }
                        if (choosingEquip) {
                            if (key == -7) {
                                choosingEquip = false;
                            }
                            if (game.isKeyPressed(1) || key == Canvas.KEY_NUM2) {
                                if (equipList != null) {
                                    scrollX = 138;
                                    // Moving above the first visible row scrolls the window up
                                    // instead, with equipScroll held at 0 or more.
                                    equipCursor--;
                                    if (equipCursor < 0) {
                                        equipCursor = 0;
                                        equipScroll--;
                                        if (equipScroll <= 0) {
                                            equipScroll = 0;
                                        }
                                    }
                                    describeItem(equipList[equipCursor + equipScroll][2], 1, false, false, false);
                                } else {
                                    infoText = new StringBuffer();
                                    infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u88c5\u5907!");
                                }
                            }
                            if (game.isKeyPressed(2) || key == Canvas.KEY_NUM8) {
                                if (equipList != null) {
                                    scrollX = 138;
                                    // Moving below row 4 scrolls, held so the last row stays last.
                                    // With 7 entries, equipScroll stops at 7 - 1 - 4 = 2.
                                    equipCursor++;
                                    if (equipCursor > 4) {
                                        equipCursor = 4;
                                        equipScroll++;
                                        if (equipScroll + equipCursor > equipList.length - 1) {
                                            equipScroll = equipList.length - 1 - equipCursor;
                                        }
                                    }
                                    // Also caps the cursor in lists shorter than five rows. With 3
                                    // entries the cursor stops at 2.
                                    if (equipCursor >= equipList.length - 1) {
                                        equipCursor = equipList.length - 1;
                                    }
                                    describeItem(equipList[equipScroll + equipCursor][2], 1, false, false, false);
                                } else {
                                    infoText = new StringBuffer();
                                    infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u88c5\u5907!");
                                }
                            }
                            // Select moves to confirmation only when there is a list.
                            if (key != -5 && key != Canvas.KEY_NUM5 && key != -6 || equipList == null) {
                                break;
                            }
                            choosingEquip = false;
                            confirmEquip = true;
                            break;
                        }
                        if (confirmEquip) {
                            if (key == -5 || key == Canvas.KEY_NUM5 || key == -6) {
                                if (equipList != null) {
                                    // equipItem rebuilds equipList from the new counts, so the
                                    // entry may disappear. The cursor is then reset to the first
                                    // row, or the fixed message is shown when the list is now
                                    // null.
                                    equipItem(equipList[equipCursor + equipScroll][2], currentHero);
                                    confirmEquip = false;
                                    choosingEquip = false;
                                }
                                if (equipList != null) {
                                    int first = equipList[0][2];
                                    equipCursor = 0;
                                    equipScroll = 0;
                                    describeItem(first, 1, false, false, false);
                                } else {
                                    infoText = new StringBuffer();
                                    infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u88c5\u5907!");
                                }
                                choosingEquip = false;
                                confirmEquip = false;
                            }
                            // -7 while confirming goes back to the list without equipping.
                            if (key == -7) {
                                choosingEquip = true;
                                confirmEquip = false;
                            }
                        }
                        break;
                    // Unequip: -7 leaves only when no question is pending, and browsing keys work
                    // only then.
                    case 1:
                        if (key == -7 && !confirmUnequip) {
                            subMenu = 0;
                            inSubMenu = false;
                            equipSlot = 0;
                        }
                        if (!confirmUnequip) {
                            if (game.isKeyPressed(1) || key == Canvas.KEY_NUM2) {
                                equipSlot--;
                                if (equipSlot < 0) {
                                    equipSlot = 4;
                                }
                            }
                            if (game.isKeyPressed(2) || key == Canvas.KEY_NUM8) {
                                equipSlot++;
                                if (equipSlot > 4) {
                                    equipSlot = 0;
                                }
                            }
                            if (key == -3 || key == Canvas.KEY_NUM4) {
                                heroCursor--;
                                if (heroCursor < 0) {
                                    heroCursor = countHeroes() - 1;
                                }
                                currentHero = heroSlots[heroCursor][6];
                                if (countHeroes() > 0) {
                                    slideOffset = 40;
                                }
                            }
                            if (key == -4 || key == Canvas.KEY_NUM6) {
                                heroCursor = (heroCursor + 1) % countHeroes();
                                currentHero = heroSlots[heroCursor][6];
                                if (countHeroes() > 0) {
                                    slideOffset = -40;
                                }
                            }
                        }
                        // The first confirm press asks and the second press unequips, taking the
                        // item's bonuses back, returning it to the bag and leaving -1 in the slot.
                        if ((key == -6 || key == Canvas.KEY_NUM5 || key == -5) && hasEquipped()) {
                            if (!confirmUnequip) {
                                confirmUnequip = true;
                            } else {
                                confirmUnequip = false;
                                // The bonus is taken back before the slot is cleared, because
                                // removeBonus reads the item id from the slot. For equipSlot 2 it
                                // reads stats[14].
                                removeBonus(currentHero, game.heroes[currentHero].stats[12 + equipSlot]);
                                switch (equipSlot) {
                                    case 0:
                                        {
                                            int item = game.heroes[currentHero].stats[12];
                                            game.itemCounts[item]++;
                                            game.heroes[currentHero].stats[12] = -1;
                                            break;
                                        }
                                    case 1:
                                        {
                                            int item = game.heroes[currentHero].stats[13];
                                            game.itemCounts[item]++;
                                            game.heroes[currentHero].stats[13] = -1;
                                            break;
                                        }
                                    case 2:
                                        {
                                            int item = game.heroes[currentHero].stats[14];
                                            game.itemCounts[item]++;
                                            game.heroes[currentHero].stats[14] = -1;
                                            break;
                                        }
                                    case 3:
                                        {
                                            int item = game.heroes[currentHero].stats[15];
                                            game.itemCounts[item]++;
                                            game.heroes[currentHero].stats[15] = -1;
                                            break;
                                        }
                                    case 4:
                                        {
                                            int item = game.heroes[currentHero].stats[16];
                                            game.itemCounts[item]++;
                                            game.heroes[currentHero].stats[16] = -1;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        // Runs after the first -7 test, which saw confirmUnequip still set, so one
                        // -7 press cancels only the question.
                        if (key == -7 && confirmUnequip) {
                            confirmUnequip = false;
                        }
                        break;
                    case 2:
                        // The use list asks once, then -6 or -5 uses the row under the cursor and
                        // returns to hero pick for the next use.
                        if (confirmUse) {
                            if (key == -7) {
                                confirmUse = false;
                            }
                            if (key != -6 && key != -5) {
                                break;
                            }
                            useItem(itemScroll + itemCursor);
                            confirmUse = false;
                            subState = 4;
                            break;
                        }
                        if (key == -7) {
                            subMenu = 0;
                            inSubMenu = false;
                            equipSlot = 0;
                        }
                        // Only items with ids up to 35 can be used from this list.
                        if (itemList != null && (key == -5 || key == Canvas.KEY_NUM5) && itemList[itemScroll + itemCursor][2] <= 35
                                && itemList != null) {
                            confirmUse = true;
                        }
                        // Same scrolling as the equip list, with a 5-row window over itemList.
                        // Each move restarts the marquee with the new entry's description.
                        if ((key == Canvas.KEY_NUM2 || key == -1) && itemList != null) {
                            itemCursor--;
                            if (itemCursor < 0) {
                                itemCursor = 0;
                                itemScroll--;
                                if (itemScroll <= 0) {
                                    itemScroll = 0;
                                }
                            }
                            scrollX = 160;
                            describeItem(itemList[itemScroll + itemCursor][2], 0, false, false, false);
                        }
                        if (key != Canvas.KEY_NUM8 && key != -2 || itemList == null) {
                            break;
                        }
                        itemCursor++;
                        if (itemCursor > itemList.length - 1) {
                            itemCursor = itemList.length - 1;
                        }
                        // itemSlots has 5 visible rows. Moving past the last one increases
                        // itemScroll, clamped to the end of the list.
                        if (itemCursor > itemSlots.length - 1) {
                            itemCursor = itemSlots.length - 1;
                            itemScroll++;
                            if (itemScroll + itemCursor > itemList.length - 1) {
                                itemScroll = itemList.length - 1 - itemCursor;
                            }
                        }
                        scrollX = 160;
                        describeItem(itemList[itemScroll + itemCursor][2], 0, false, false, false);
                        break;
                    // The bag is browse-only: no select handling, just scrolling and describing
                    // with anyHero set.
                    case 3:
                        if (key == -7 && !confirmUnequip) {
                            subMenu = 0;
                            inSubMenu = false;
                            equipSlot = 0;
                        }
                        if ((key == Canvas.KEY_NUM2 || key == -1) && itemList != null) {
                            itemCursor--;
                            if (itemCursor < 0) {
                                itemCursor = 0;
                                itemScroll--;
                                if (itemScroll <= 0) {
                                    itemScroll = 0;
                                }
                            }
                            scrollX = 160;
                            describeItem(itemList[itemScroll + itemCursor][2], 0, false, false, true);
                            // Ids 47..59 get a fixed message instead of describeItem's text.
                            if (itemList[itemScroll + itemCursor][2] >= 47 && itemList[itemScroll + itemCursor][2] <= 59) {
                                infoText = new StringBuffer();
                                infoText.append("\u4efb\u52a1\u7269\u54c1!");
                            }
                        }
                        if (key != Canvas.KEY_NUM8 && key != -2 || itemList == null) {
                            break;
                        }
                        itemCursor++;
                        if (itemCursor > itemList.length - 1) {
                            itemCursor = itemList.length - 1;
                        }
                        if (itemCursor > itemSlots.length - 1) {
                            itemCursor = itemSlots.length - 1;
                            itemScroll++;
                            if (itemScroll + itemCursor > itemList.length - 1) {
                                itemScroll = itemList.length - 1 - itemCursor;
                            }
                        }
                        scrollX = 160;
                        describeItem(itemList[itemScroll + itemCursor][2], 0, false, false, true);
                        if (itemList[itemScroll + itemCursor][2] >= 47 && itemList[itemScroll + itemCursor][2] <= 59) {
                            infoText = new StringBuffer();
                            infoText.append("\u4efb\u52a1\u7269\u54c1!");
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // In settings, -7 leaves to the tab bar and marks the tab, unless the save
                // confirmation is showing, in which case it only dismisses the confirmation.
                if (key == -7 && !questListOpen && !saveDone) {
                    subState = 5;
                    tabLayout[selectedTab][6] = 1;
                } else if (key == -7 && !questListOpen && saveDone) {
                    saveDone = false;
                }
                if (!questListOpen) {
                    if (game.isKeyPressed(1) || key == Canvas.KEY_NUM2) {
                        settingsCursor--;
                        if (settingsCursor < 0) {
                            settingsCursor = settingsItems.length - 1;
                        }
                    }
                    if (game.isKeyPressed(2) || key == Canvas.KEY_NUM8) {
                        settingsCursor++;
                        if (settingsCursor > settingsItems.length - 1) {
                            settingsCursor = 0;
                        }
                    }
                }
                // Selection accepts the fire key bit 262144, the soft key -6 or the 5 key.
                if (!game.isKeyPressed(262144) && key != -6 && key != Canvas.KEY_NUM5) {
                    break;
                }
                // Actions run only when no confirmation is showing. Saving sets saveDone so
                // drawSettings shows the confirmation next frame.
                if (!questListOpen && !saveDone) {
                    switch (settingsCursor) {
                        case 0:
                            game.saveGame();
                            saveDone = true;
                            break;
                        case 1:
                            // Loading goes the way of the main menu's Continue, which reloads the
                            // saved stage's map and script as well.
                            game.pendingMode = 1;
                            game.startNewGame();
                            break;
                        case 2:
                            // Only flips the static flag and the row label.
                            musicOn = !musicOn;
                            setMusicLabel(musicOn);
                            break;
                        case 3:
                            game.enterMenu();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Any select press while the confirmation is showing just dismisses it.
                if (saveDone) {
                    saveDone = false;
                }
                break;
            case 4:
                // Hero pick for item use: either of two key bits moves the cursor in each
                // direction, wrapping over the packed slots.
                if (game.isKeyPressed(64) || game.isKeyPressed(1)) {
                    heroCursor--;
                    if (heroCursor < 0) {
                        heroCursor = countHeroes() - 1;
                    }
                }
                if (game.isKeyPressed(4096) || game.isKeyPressed(2)) {
                    heroCursor = (heroCursor + 1) % countHeroes();
                }
                // Select builds the usable list for the chosen hero's id and returns to subState
                // 2, which routes to the use list because inSubMenu and subMenu were left set.
                if (game.isKeyPressed(512) || key == -5 || key == -6) {
                    itemScroll = 0;
                    itemCursor = 0;
                    subState = 2;
                    currentHero = heroSlots[heroCursor][6];
                    buildUsableItemList();
                    if (itemList != null) {
                        scrollX = 8;
                        describeItem(itemList[0][2], 0, false, false, false);
                    } else {
                        infoText = new StringBuffer();
                        infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u7269\u54c1!");
                    }
                }
                // -7 abandons item use and goes back to the prop tab bar.
                if (key == -7) {
                    subState = 2;
                    inSubMenu = false;
                    menuCursor = 0;
                    return;
                }
                break;
            case 5:
                // The tab bar takes input only while menuBarState is 2. Key bits 4 and 8 move the
                // cursor, and a select key opens 0 status, 1 quests, 2 props or 3 settings.
                if (menuBarState == 2) {
                    if (key == -7) {
                        menuBarState = 3;
                    }
                    if (game.isKeyPressed(4)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = panelX.length - 1;
                        }
                    }
                    if (game.isKeyPressed(8)) {
                        menuCursor = (menuCursor + 1) % 4;
                    }
                    if (!game.isKeyPressed(262144) && key != -6 && key != Canvas.KEY_NUM5) {
                        break;
                    }
                    if (menuCursor == 3) {
                        subState = 3;
                        return;
                    }
                    if (menuCursor == 0) {
                        subState = 0;
                        currentHero = 0;
                        heroCursor = 0;
                        portraitOffset = 30;
                        return;
                    }
                    if (menuCursor == 2) {
                        subState = 2;
                        menuCursor = 0;
                        return;
                    }
                    if (menuCursor == 1) {
                        subState = 6;
                        questIndex = 0;
                        // questLines is built only when quests exist. The first two characters of
                        // the entry are skipped, and the rest is wrapped to 109 pixels: an entry
                        // "07abc" wraps "abc".
                        if (game.quests.size() > 0) {
                            String quest = game.quests.elementAt(questIndex).toString();
                            questLines = game.wrapText(quest.substring(2), 109);
                        }
                        return;
                    }
                }
                break;
            case 6:
                if (key == -7) {
                    subState = 5;
                }
                // Quest view: bits 4 and 8 cycle questIndex with wrap-around and rewrap the new
                // entry's text.
                if (game.isKeyPressed(4) && game.quests != null && game.quests.size() > 0) {
                    questIndex--;
                    if (questIndex < 0) {
                        questIndex = game.quests.size() - 1;
                    }
                    String quest = game.quests.elementAt(questIndex).toString();
                    questLines = game.wrapText(quest.substring(2), 109);
                }
                if (game.isKeyPressed(8) && game.quests != null && game.quests.size() > 0) {
                    questIndex++;
                    if (questIndex > game.quests.size() - 1) {
                        questIndex = 0;
                    }
                    String quest = game.quests.elementAt(questIndex).toString();
                    questLines = game.wrapText(quest.substring(2), 109);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists every owned id in ascending order as rows of icon, count and id, or leaves null when
     * nothing is owned. The counting pass sizes the array for the filling pass, which uses the
     * same test.
     */
    private void buildAllItemList() {
        itemList = null;
        int count = 0;
        for (int k = 0; k < game.itemCounts.length; k++) {
            if (game.itemCounts[k] > 0) {
                count++;
            }
        }
        if (count != 0) {
            itemList = new int[count][3];
            int row = 0;
            for (int k = 0; k < game.itemCounts.length; k++) {
                if (game.itemCounts[k] > 0) {
                    itemList[row][0] = iconIndex(k);
                    itemList[row][1] = game.itemCounts[k];
                    itemList[row][2] = k;
                    row++;
                }
            }
        }
    }

    /**
     * Rewrites settings row 2 with one of two fixed strings, so the row reflects the flag.
     */
    public final void setMusicLabel(boolean on) {
        if (on) {
            settingsItems[2] = "\u97f3\u4e50: \u5f00";
            return;
        }
        settingsItems[2] = "\u97f3\u4e50: \u5173";
    }

    /**
     * Moves an item from the bag into its slot and updates stats. Each id range records the slot's
     * previous id, stores the new one, takes one from the new item's count and returns the
     * previous item to the bag unless the slot held -1. It then rebuilds equipList, adds the new
     * bonuses and takes back the previous ones. HP and MP are clamped at the end.
     */
    private void equipItem(int item, int hero) {
        // Regular weapons fill stats[12]. Swapping weapon 0 for weapon 1 on hero 0 changes
        // stats[1] by weapons[0][1][1] - weapons[0][0][1], and stats[5] the same way with column
        // 2. Re-equipping the same id cancels out.
        if (item >= 0 && item <= 7) {
            int previous = game.heroes[hero].stats[12];
            game.heroes[hero].stats[12] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            // Hero weapon rows are picked by weaponRow. The first and last columns (id and price) are
            // skipped, and each middle column k adds to stats[weaponStatIndices[k-1]].
            for (int k = 1; k < GameData.weapons[hero][weaponRow(item)].length - 1; k++) {
                game.heroes[hero].stats[weaponStatIndices[k - 1]] += GameData.weapons[hero][weaponRow(item)][k];
                if (previous >= 0 && previous <= 7) {
                    game.heroes[hero].stats[weaponStatIndices[k - 1]] -= GameData.weapons[hero][weaponRow(previous)][k];
                }
            }
            // A replaced extra weapon loses its fixed bonus. These amounts are the negatives of
            // removeBonus cases 40..45.
            switch (hero) {
                case 0:
                    if (previous == 40) {
                        game.heroes[hero].stats[1] -= 20;
                        game.heroes[hero].stats[2] += 5;
                    }
                    if (previous == 41) {
                        game.heroes[hero].stats[1] -= 30;
                        game.heroes[hero].stats[2] += 10;
                    }
                    break;
                case 1:
                    if (previous == 44) {
                        game.heroes[hero].stats[1] -= 30;
                        game.heroes[hero].stats[2] += 10;
                    }
                    if (previous == 45) {
                        game.heroes[hero].stats[1] -= 10;
                    }
                    break;
                case 2:
                    if (previous == 42) {
                        game.heroes[hero].stats[1] -= 40;
                        game.heroes[hero].stats[2] += 10;
                    }
                    if (previous == 43) {
                        game.heroes[hero].stats[1] -= 15;
                    }
                    break;
                default:
                    break;
            }
        }
        // Armors 8..10 fill stats[13] and use row id - 8 of GameData.armors.
        if (item >= 8 && item <= 10) {
            int previous = game.heroes[hero].stats[13];
            game.heroes[hero].stats[13] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            for (int k = 1; k < GameData.armors[item - 8].length - 1; k++) {
                game.heroes[hero].stats[armorStatIndices[k - 1]] += GameData.armors[item - 8][k];
                if (previous >= 0) {
                    game.heroes[hero].stats[armorStatIndices[k - 1]] -= GameData.armors[previous - 8][k];
                }
            }
        }
        // Helmets 11..13 fill stats[15]. A replaced regular helmet loses its table bonus, and a
        // replaced id 60 loses its fixed +20 to stat 2 and -10 to stat 1.
        if (item >= 11 && item <= 13) {
            int previous = game.heroes[hero].stats[15];
            game.heroes[hero].stats[15] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            for (int k = 1; k < GameData.helmets[item - 11].length - 1; k++) {
                game.heroes[hero].stats[helmetStatIndices[k - 1]] += GameData.helmets[item - 11][k];
                if (previous >= 0 && previous != 60) {
                    game.heroes[hero].stats[helmetStatIndices[k - 1]] -= GameData.helmets[previous - 11][k];
                }
                if (previous == 60) {
                    game.heroes[hero].stats[2] -= 20;
                    game.heroes[hero].stats[1] += 10;
                }
            }
        }
        // Id 60 shares the helmet slot and gives a fixed bonus instead of a table row. A regular
        // helmet it replaces loses its table bonus.
        if (item == 60) {
            int previous = game.heroes[hero].stats[15];
            game.heroes[hero].stats[15] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            game.heroes[hero].stats[2] += 20;
            game.heroes[hero].stats[1] -= 10;
            if (previous >= 11 && previous <= 13) {
                for (int k = 1; k < GameData.helmets[previous - 11].length - 1; k++) {
                    game.heroes[hero].stats[helmetStatIndices[k - 1]] -= GameData.helmets[previous - 11][k];
                }
            }
            if (previous == 60) {
                game.heroes[hero].stats[2] -= 20;
                game.heroes[hero].stats[1] += 10;
            }
        }
        // Shoes 14..16 fill stats[14]. A replaced id 46 gives back its fixed changes to stats 2, 5
        // and 9.
        if (item >= 14 && item <= 16) {
            int previous = game.heroes[hero].stats[14];
            game.heroes[hero].stats[14] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            for (int k = 1; k < GameData.shoes[item - 14].length - 1; k++) {
                game.heroes[hero].stats[shoeStatIndices[k - 1]] += GameData.shoes[item - 14][k];
                if (previous >= 0 && previous != 46) {
                    game.heroes[hero].stats[shoeStatIndices[k - 1]] -= GameData.shoes[previous - 14][k];
                }
                if (previous == 46) {
                    game.heroes[hero].stats[2] -= 30;
                    game.heroes[hero].stats[5] += 3;
                    game.heroes[hero].stats[9] += 20;
                }
            }
        }
        // Id 46 shares the shoe slot with a fixed bonus: +30 to stat 2, -3 to stat 5 and -20 to
        // stat 9.
        if (item == 46) {
            int previous = game.heroes[hero].stats[14];
            game.heroes[hero].stats[14] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            buildEquipList(equipSlot, hero);
            game.heroes[hero].stats[2] += 30;
            game.heroes[hero].stats[5] -= 3;
            game.heroes[hero].stats[9] -= 20;
            if (previous >= 14 && previous <= 16) {
                for (int k = 1; k < GameData.shoes[previous - 14].length - 1; k++) {
                    game.heroes[hero].stats[shoeStatIndices[k - 1]] -= GameData.shoes[previous - 14][k];
                }
            }
            if (previous == 46) {
                game.heroes[hero].stats[2] -= 30;
                game.heroes[hero].stats[5] += 3;
                game.heroes[hero].stats[9] += 20;
            }
        }
        // Accessories 17..27 share slot stats[16]. Only the ids listed in the switch change stats;
        // the others only occupy the slot. A replaced accessory's bonuses are taken back first.
        if (item >= 17 && item <= 27) {
            int previous = game.heroes[hero].stats[16];
            game.heroes[hero].stats[16] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            removeBonus(hero, previous);
            buildEquipList(equipSlot, hero);
            switch (item) {
                case 17:
                    game.heroes[hero].stats[1] += 3;
                    break;
                case 18:
                    game.heroes[hero].stats[2] += 3;
                    break;
                case 21:
                    game.heroes[hero].stats[1] += 10;
                    break;
                case 23:
                    game.heroes[hero].stats[2] += 5;
                    break;
                case 25:
                    game.heroes[hero].stats[9] += 10;
                    break;
                case 26:
                    game.heroes[hero].stats[7] += 10;
                    break;
                case 27:
                    game.heroes[hero].stats[1] += 5;
                    game.heroes[hero].stats[2] += 15;
                    game.heroes[hero].stats[9] += 20;
                    game.heroes[hero].stats[7] += 40;
                    break;
                default:
                    break;
            }
        }
        // Extra weapons 40..45 share slot stats[12] with regular weapons. A replaced regular
        // weapon's row is prev % 3 for hero 0 (ids 0..2), prev % 5 for hero 1 (ids 5..7) and prev
        // % 3 for hero 2 (ids 3..4), the same rows weaponRow gives.
        if (item >= 40 && item <= 45) {
            int previous = game.heroes[hero].stats[12];
            game.heroes[hero].stats[12] = item;
            game.itemCounts[item]--;
            if (previous >= 0) {
                game.itemCounts[previous]++;
            }
            switch (hero) {
                case 0:
                    if (item == 40) {
                        game.heroes[hero].stats[1] += 20;
                        game.heroes[hero].stats[2] -= 5;
                    }
                    if (item == 41) {
                        game.heroes[hero].stats[1] += 30;
                        game.heroes[hero].stats[2] -= 10;
                    }
                    // previous <= 7 also admits -1, and the inner test skips it, so an empty slot
                    // takes nothing back.
                    if (previous <= 7) {
                        for (int k = 1; k < GameData.weapons[hero][item % 3].length - 1; k++) {
                            if (previous >= 0 && previous <= 7) {
                                game.heroes[hero].stats[weaponStatIndices[k - 1]] -= GameData.weapons[hero][previous % 3][k];
                            }
                        }
                    }
                    if (previous == 40) {
                        game.heroes[hero].stats[1] -= 20;
                        game.heroes[hero].stats[2] += 5;
                    }
                    if (previous == 41) {
                        game.heroes[hero].stats[1] -= 30;
                        game.heroes[hero].stats[2] += 10;
                    }
                    break;
                case 1:
                    if (item == 44) {
                        game.heroes[hero].stats[1] += 30;
                        game.heroes[hero].stats[2] -= 10;
                    }
                    if (item == 45) {
                        game.heroes[hero].stats[1] += 10;
                    }
                    if (previous <= 7) {
                        for (int k = 1; k < GameData.weapons[hero][0].length - 1; k++) {
                            if (previous >= 0 && previous <= 7) {
                                game.heroes[hero].stats[weaponStatIndices[k - 1]] -= GameData.weapons[hero][previous % 5][k];
                            }
                        }
                    }
                    if (previous == 44) {
                        game.heroes[hero].stats[1] -= 30;
                        game.heroes[hero].stats[2] += 10;
                    }
                    if (previous == 45) {
                        game.heroes[hero].stats[1] -= 10;
                    }
                    break;
                case 2:
                    if (item == 42) {
                        game.heroes[hero].stats[1] += 40;
                        game.heroes[hero].stats[2] -= 10;
                    }
                    if (item == 43) {
                        game.heroes[hero].stats[1] += 15;
                    }
                    if (previous <= 7) {
                        for (int k = 1; k < GameData.weapons[hero][item % 3].length - 1; k++) {
                            if (previous >= 0 && previous <= 7) {
                                game.heroes[hero].stats[weaponStatIndices[k - 1]] -= GameData.weapons[hero][previous % 3][k];
                            }
                        }
                    }
                    if (previous == 42) {
                        game.heroes[hero].stats[1] -= 40;
                        game.heroes[hero].stats[2] += 10;
                    }
                    if (previous == 43) {
                        game.heroes[hero].stats[1] -= 15;
                    }
                    break;
                default:
                    break;
            }
            buildEquipList(equipSlot, hero);
        }
        // A lowered maximum drags the current value down: HP 80 with max now 70 becomes 70. MP in
        // stats[8] and [9] is clamped the same way.
        if (game.heroes[hero].stats[6] > game.heroes[hero].stats[7]) {
            game.heroes[hero].stats[6] = game.heroes[hero].stats[7];
        }
        if (game.heroes[hero].stats[8] > game.heroes[hero].stats[9]) {
            game.heroes[hero].stats[8] = game.heroes[hero].stats[9];
        }
    }

    /**
     * Takes a worn item's bonuses off the hero's stats, the amounts equipItem gave, and clamps HP
     * and MP to the lowered maxima. -1 (an empty slot) changes nothing.
     */
    private void removeBonus(int hero, int item) {
        // A local alias of the hero's stat array, so every change below writes straight to the
        // hero.
        int[] stats = game.heroes[hero].stats;
        if (item >= 0 && item <= 7) {
            for (int k = 1; k < GameData.weapons[hero][weaponRow(item)].length - 1; k++) {
                stats[weaponStatIndices[k - 1]] -= GameData.weapons[hero][weaponRow(item)][k];
            }
        }
        // Armor, helmet and shoe rows take back only their first middle column, through entry 0 of
        // their stat index arrays.
        if (item >= 8 && item <= 10) {
            stats[armorStatIndices[0]] -= GameData.armors[item - 8][1];
        }
        if (item >= 11 && item <= 13) {
            stats[helmetStatIndices[0]] -= GameData.helmets[item - 11][1];
        }
        if (item >= 14 && item <= 16) {
            stats[shoeStatIndices[0]] -= GameData.shoes[item - 14][1];
        }
        // The fixed amounts mirror equipItem exactly. For id 27: -5 to stat 1, -15 to stat 2, -20
        // to stat 9 and -40 to stat 7.
        switch (item) {
            case 17:
                stats[1] -= 3;
                break;
            case 18:
                stats[2] -= 3;
                break;
            case 21:
                stats[1] -= 10;
                break;
            case 23:
                stats[2] -= 5;
                break;
            case 25:
                stats[9] -= 10;
                break;
            case 26:
                stats[7] -= 10;
                break;
            case 27:
                stats[1] -= 5;
                stats[2] -= 15;
                stats[9] -= 20;
                stats[7] -= 40;
                break;
            case 40:
                stats[1] -= 20;
                stats[2] += 5;
                break;
            case 41:
            case 44:
                stats[1] -= 30;
                stats[2] += 10;
                break;
            case 42:
                stats[1] -= 40;
                stats[2] += 10;
                break;
            case 43:
                stats[1] -= 15;
                break;
            case 45:
                stats[1] -= 10;
                break;
            case 46:
                stats[2] -= 30;
                stats[5] += 3;
                stats[9] += 20;
                break;
            case 60:
                stats[2] -= 20;
                stats[1] += 10;
                break;
            default:
                break;
        }
        if (stats[6] > stats[7]) {
            stats[6] = stats[7];
        }
        if (stats[8] > stats[9]) {
            stats[8] = stats[9];
        }
    }

    /**
     * index is a row of itemList. Ids 28..31 add column 1 of their hpPotions row to stats[6],
     * capped at stats[7]. Ids 32..35 do the same for stats[8] with mpPotions. One is consumed and
     * the list is rebuilt. Other ids change nothing. HP 90 of 100 with a +30 potion ends at 100.
     */
    private void useItem(int index) {
        if (itemList[index][2] >= 28 && itemList[index][2] <= 31) {
            game.heroes[currentHero].stats[6] += GameData.hpPotions[itemList[index][2] - 28][1];
            if (game.heroes[currentHero].stats[6] >= game.heroes[currentHero].stats[7]) {
                game.heroes[currentHero].stats[6] = game.heroes[currentHero].stats[7];
            }
            game.itemCounts[itemList[index][2]]--;
            if (game.itemCounts[itemList[index][2]] <= 0) {
                game.itemCounts[itemList[index][2]] = 0;
            }
            buildUsableItemList();
        } else if (itemList[index][2] >= 32 && itemList[index][2] <= 35) {
            game.heroes[currentHero].stats[8] += GameData.mpPotions[itemList[index][2] - 32][1];
            if (game.heroes[currentHero].stats[8] >= game.heroes[currentHero].stats[9]) {
                game.heroes[currentHero].stats[8] = game.heroes[currentHero].stats[9];
            }
            game.itemCounts[itemList[index][2]]--;
            if (game.itemCounts[itemList[index][2]] <= 0) {
                game.itemCounts[itemList[index][2]] = 0;
            }
            buildUsableItemList();
        }
    }

    /**
     * Draws all three slots as cards at y 71, 124 and 177. Empty slots (id -1) are drawn as not
     * present, and the card under heroCursor is highlighted.
     */
    private void drawHeroSelect(Graphics graphics) {
        for (int k = 0; k < heroSlots.length; k++) {
            drawHeroCard(graphics, 44, 71 + heroSlots[k][5], heroSlots[k][2], heroSlots[k][3], heroSlots[k][6],
                    heroCursor == k, heroSlots[k][6] >= 0);
        }
    }

    /**
     * Draws the bottom border only while menuBarState is 2. It tiles 6-pixel slices from the right
     * part of menuBorder across the bottom, then the left end piece and a mirrored right end
     * piece, and then draws every tab at its panelX.
     */
    private void drawMenuBar(Graphics graphics) {
        if (menuBarState == 2) {
            // Enough 5-pixel steps to span the gap between the end pieces. With a 40-pixel border
            // image that is 33 slices.
            for (int k = 0; k < (240 - menuBorder.getWidth() * 2) / 5 + 1; k++) {
                drawRegion(graphics, menuBorder, menuBorder.getWidth() - 5, 0, 6, menuBorder.getHeight(),
                        menuBorder.getWidth() - 5 + 5 * k, 320 - menuBorder.getHeight());
            }
            drawRegion(graphics, menuBorder, 0, 0, menuBorder.getWidth(), menuBorder.getHeight(), 0,
                    320 - menuBorder.getHeight());
            drawRegionTransformed(graphics, menuBorder, 0, 0, menuBorder.getWidth(), menuBorder.getHeight(),
                    240 - menuBorder.getWidth(), 320 - menuBorder.getHeight(), drawMode, 1);
        }
        for (int k = 0; k < panelX.length; k++) {
            drawTab(graphics, k == menuCursor, k, panelX[k], 320);
        }
    }

    /**
     * Draws one tab with its bottom edge at bottom. The background is chosen by selection, and the
     * label row for index is clipped from a strip of four: with a 56-pixel strip, index 2 shifts
     * the image up 28.
     */
    private void drawTab(Graphics graphics, boolean selected, int index, int x, int bottom) {
        int frame = 0;
        if (selected) {
            frame = 1;
        }
        graphics.setClip(x, bottom - chooseBacks[frame].getHeight(), chooseBacks[frame].getWidth(),
                chooseBacks[frame].getHeight());
        graphics.drawImage(chooseBacks[frame], x, bottom - chooseBacks[frame].getHeight(), 0);
        graphics.setClip(x + (chooseBacks[frame].getWidth() - chooseTexts[frame].getWidth()) / 2,
                bottom - chooseBacks[frame].getHeight() + 4, chooseTexts[frame].getWidth(),
                chooseTexts[frame].getHeight() / 4);
        graphics.drawImage(chooseTexts[frame], x + (chooseBacks[frame].getWidth() - chooseTexts[frame].getWidth()) / 2,
                bottom - chooseBacks[frame].getHeight() + 4 - index * (chooseTexts[frame].getHeight() / 4), 0);
    }

    /**
     * Draws a 63x23 money box: the amount in 5x7 digits from x + 9 and the money icon at x + 41.
     */
    private void drawMoney(Graphics graphics, int amount, int x, int y) {
        drawFrame(graphics, talkBoard, talkBoardCorner, x, y, 63, 23);
        drawNumber(graphics, digitImages[0], amount, x + 9, y + 8, 5, 7);
        graphics.setClip(x + 41, y + 5, moneyFlag.getWidth(), moneyFlag.getHeight());
        drawTransformed(graphics, moneyFlag, x + 41, y + 5, drawMode, 0);
    }

    /**
     * Draws the quest screen for questIndex. It needs questLines already wrapped for that entry,
     * which handleMenuKey does when the screen opens and when the index changes.
     */
    private void drawQuestPanel(Graphics graphics, int x, int y) {
        drawRegion(graphics, attribHeader, 0, 0, 37, 9, x + 55, y);
        drawFrame(graphics, headBoard, headBoardCorner, x + 42, y + 9, 64, 28);
        drawTransformed(graphics, attribHeader, x + 55, y + 37, drawMode, 2);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("\u4efb\u52a1", x + 42 + (64 - MainCanvas.font.stringWidth("\u4efb\u52a1")) / 2,
                y + 9 + (28 - MainCanvas.font.getHeight()) / 2, 0);
        drawFrame(graphics, talkBoard, talkBoardCorner, x + 7, y + 47, 135, 137);
        drawTransformed(graphics, shopBoard, x, y + 37, drawMode, 0);
        drawTransformed(graphics, shopBoard, x + 114, y + 37, drawMode, 1);
        drawTransformed(graphics, shopBoard, x, y + 166, drawMode, 2);
        drawTransformed(graphics, shopBoard, x + 114, y + 166, drawMode, 3);
        drawFrame(graphics, headBoard, headBoardCorner, x + 22, y + 53, 104, 28);
        graphics.setClip(0, 0, 240, 320);
        // The side arrows bob only when more than one quest exists, and sit still otherwise.
        if (game.quests.size() > 1) {
            arrowBob++;
            if (arrowBob > 50) {
                arrowBob = 1;
            }
        } else {
            arrowBob = 0;
        }
        // The two arrow images are rotated opposite ways, one to each side.
        drawTransformed(graphics, arrowUp, x + 14 - arrowBob % 3, y + 62, drawMode, 5);
        drawTransformed(graphics, arrowUp, x + 127 + arrowBob % 3, y + 62, drawMode, 4);
        if (game.quests.size() != 0) {
            // the first two characters of a quest entry hold its id
            int questId = Integer.parseInt(game.quests.elementAt(questIndex).toString().substring(0, 2));
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString(GameData.questNames[questId],
                    x + 22 + (104 - MainCanvas.font.stringWidth(GameData.questNames[questId])) / 2,
                    y + 53 + (28 - MainCanvas.font.getHeight()) / 2, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            for (int k = 0; k < questLines.length; k++) {
                graphics.drawString(questLines[k], x + 20, y + 88 + MainCanvas.lineHeight * k, 0);
            }
            // Three quest ids add a progress line under the text, counting held items of ids 47,
            // 58 and 50 against 5, 5 and 10.
            if (questId == 0) {
                graphics.drawString(new StringBuffer().append("\u5df2\u5b8c\u6210: ").append(game.itemCounts[47])
                        .append("/").append(5).toString(), x + 20, y + 88 + MainCanvas.lineHeight * questLines.length, 0);
            }
            if (questId == 14) {
                graphics.drawString(new StringBuffer().append("\u5df2\u5b8c\u6210: ").append(game.itemCounts[58])
                        .append("/").append(5).toString(), x + 20, y + 88 + MainCanvas.lineHeight * questLines.length, 0);
            }
            if (questId == 19) {
                graphics.drawString(new StringBuffer().append("\u5df2\u5b8c\u6210: ").append(game.itemCounts[50])
                        .append("/").append(10).toString(), x + 20, y + 88 + MainCanvas.lineHeight * questLines.length, 0);
            }
            return;
        }
        graphics.drawString("\u65e0\u4efb\u52a1!", x + 22 + (104 - MainCanvas.font.stringWidth("\u65e0\u4efb\u52a1!")) / 2,
                y + 53 + (28 - MainCanvas.font.getHeight()) / 2, 0);
    }

    /**
     * Draws the screen for subState, then the return button in the corner unless a confirm prompt
     * is showing. The quest screen draws its own return button.
     */
    private void drawMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                clearBlack(graphics);
                graphics.drawImage(background, 0, 0, 0);
                drawHeroStatus(graphics, currentHero);
                break;
            case 1:
                clearBlack(graphics);
                graphics.drawImage(background, 0, 0, 0);
                drawUsableList(graphics, 41, 67);
                break;
            case 2:
                // The prop tab bar is drawn over the live map at the game's camera position rather
                // than the backdrop.
                if (!inSubMenu) {
                    game.mapView.paint(graphics, game.cameraX, game.cameraY);
                    drawPropMenuBar(graphics, 0, 320);
                    break;
                }
                graphics.drawImage(background, 0, 0, 0);
                switch (subMenu) {
                    case 0:
                        drawEquipPanel(graphics, currentHero, 39, 73);
                        // The bottom-left prompt is hidden while choosing or confirming with the
                        // fixed message showing, so it depends on infoText's content.
                        if (infoText.toString().equals("\u60a8\u6ca1\u6709\u4efb\u4f55\u88c5\u5907!")
                                && (choosingEquip || confirmEquip)) {
                            break;
                        }
                        drawRegion(graphics, propTexts[0], 0, 0, 27, 14, 0, 306);
                        break;
                    case 1:
                        drawEquipSlots(graphics, currentHero, 39, 73);
                        // The unequip prompt appears only when the slot holds something or a
                        // question is pending.
                        if (hasEquipped() || confirmUnequip) {
                            drawRegion(graphics, propTexts[0], 0, 14, 27, 14, 0, 306);
                        }
                        if (confirmUnequip) {
                            drawRegion(graphics, cancelIcon, 0, 0, cancelIcon.getWidth(), cancelIcon.getHeight(),
                                    240 - cancelIcon.getWidth(), 320 - cancelIcon.getHeight());
                        }
                        break;
                    case 2:
                        drawUsableList(graphics, 41, 67);
                        break;
                    case 3:
                        drawBagList(graphics, 41, 67);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    clearBlack(graphics);
                    graphics.drawImage(background, 0, 0, 0);
                    if (questListOpen) {
                        if (game.quests != null && game.quests.size() > 0) {
                            break;
                        }
                        drawText(graphics, "\u65e0\u4efb\u4f55\u4efb\u52a1!", 74, 138, 16777215);
                        break;
                    }
                    drawSettings(graphics, settingsX, settingsY);
                    break;
                }
            case 4:
                graphics.drawImage(background, 0, 0, 0);
                drawHeroSelect(graphics);
                drawMoney(graphics, game.money, 76, 270);
                break;
            case 5:
                game.mapView.paint(graphics, game.cameraX, game.cameraY);
                drawMenuBar(graphics);
                break;
            case 6:
                graphics.drawImage(background, 0, 0, 0);
                drawQuestPanel(graphics, 45, 63);
                drawRegion(graphics, returnButton, 0, 0, returnButton.getWidth(), returnButton.getHeight(),
                        240 - returnButton.getWidth(), 320 - returnButton.getHeight());
                break;
            default:
                break;
        }
        if (!confirmEquip && !confirmUse && !confirmUnequip) {
            switch (subState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    drawRegion(graphics, returnButton, 0, 0, returnButton.getWidth(), returnButton.getHeight(),
                            240 - returnButton.getWidth(), 320 - returnButton.getHeight());
                    break;
                case 5:
                    drawRegion(graphics, returnButton, 0, 0, returnButton.getWidth(), returnButton.getHeight(),
                            240 - returnButton.getWidth(), 320 - returnButton.getHeight());
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * True when the current hero has something in equipSlot. Slot 0 tests above -1 because weapon
     * id 0 is valid. The other slots hold ids of 8 or more, so a test above 0 is enough.
     */
    private boolean hasEquipped() {
        if (equipSlot == 0 && game.heroes[currentHero].stats[12] > -1) {
            return true;
        }
        if (equipSlot == 1 && game.heroes[currentHero].stats[13] > 0) {
            return true;
        }
        if (equipSlot == 2 && game.heroes[currentHero].stats[14] > 0) {
            return true;
        }
        if (equipSlot == 3 && game.heroes[currentHero].stats[15] > 0) {
            return true;
        }
        if (equipSlot == 4 && game.heroes[currentHero].stats[16] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same layout as drawMenuBar, but the border is always drawn and the labels come from
     * propTexts 2 pixels lower. Backgrounds always use the unselected image, and only the label
     * marks the cursor.
     */
    private void drawPropMenuBar(Graphics graphics, int x, int bottom) {
        for (int k = 0; k < (240 - menuBorder.getWidth() * 2) / 5 + 1; k++) {
            drawRegion(graphics, menuBorder, menuBorder.getWidth() - 5, 0, 6, menuBorder.getHeight(),
                    menuBorder.getWidth() - 5 + 5 * k, 320 - menuBorder.getHeight());
        }
        drawRegion(graphics, menuBorder, 0, 0, menuBorder.getWidth(), menuBorder.getHeight(), 0,
                320 - menuBorder.getHeight());
        drawRegionTransformed(graphics, menuBorder, 0, 0, menuBorder.getWidth(), menuBorder.getHeight(),
                240 - menuBorder.getWidth(), 320 - menuBorder.getHeight(), drawMode, 1);
        for (int k = 0; k < panelX.length; k++) {
            graphics.setClip(x + panelX[k], bottom - chooseBacks[0].getHeight(), chooseBacks[0].getWidth(),
                    chooseBacks[0].getHeight());
            graphics.drawImage(chooseBacks[0], x + panelX[k], bottom - chooseBacks[0].getHeight(), 0);
            int frame = 0;
            if (k == menuCursor) {
                frame = 1;
            }
            graphics.setClip(x + panelX[k] + (chooseBacks[0].getWidth() - propTexts[frame].getWidth()) / 2,
                    bottom - chooseBacks[0].getHeight() + 2, propTexts[frame].getWidth(), propTexts[frame].getHeight() / 4);
            graphics.drawImage(propTexts[frame], x + panelX[k] + (chooseBacks[0].getWidth() - propTexts[frame].getWidth()) / 2,
                    bottom - chooseBacks[0].getHeight() + 2 - k * (propTexts[frame].getHeight() / 4), 0);
        }
    }

    /**
     * Lists owned ids above 20, in ascending order, as rows of icon, count and id, or leaves null
     * when there are none. countUsableItems uses the same test, so the rows fill the array
     * exactly.
     */
    private void buildUsableItemList() {
        itemList = null;
        if (countUsableItems() != 0) {
            itemList = new int[countUsableItems()][3];
            int row = 0;
            for (int k = 0; k < game.itemCounts.length; k++) {
                if (game.itemCounts[k] > 0 && k > 20) {
                    itemList[row][0] = iconIndex(k);
                    itemList[row][1] = game.itemCounts[k];
                    itemList[row][2] = k;
                    row++;
                }
            }
        }
    }

    /**
     * Maps an item id to its propIcons frame. Weapons are split by owner (0..2 to 0, 3..4 to 2,
     * 5..7 to 1), and the extra weapons reuse their owner's frame: 40..41 to 0, 42..43 to 2,
     * 44..45 to 1. Id 46 uses the shoe frame, id 60 the helmet frame, and unmapped ids give -1.
     */
    private static int iconIndex(int item) {
        if (item >= 0 && item <= 2) {
            return 0;
        }
        if (item >= 3 && item <= 4) {
            return 2;
        }
        if (item >= 5 && item <= 7) {
            return 1;
        }
        if (item >= 8 && item <= 10) {
            return 3;
        }
        if (item >= 11 && item <= 13) {
            return 4;
        }
        if (item >= 14 && item <= 16) {
            return 5;
        }
        if (item >= 17 && item <= 27) {
            return 11;
        }
        if (item >= 28 && item <= 31) {
            return 9;
        }
        if (item >= 32 && item <= 35) {
            return 7;
        }
        if (item >= 36 && item <= 39) {
            return 8;
        }
        if (item >= 40 && item <= 41) {
            return 0;
        }
        if (item >= 42 && item <= 43) {
            return 2;
        }
        if (item >= 44 && item <= 45) {
            return 1;
        }
        if (item == 46) {
            return 5;
        }
        if (item >= 47 && item <= 59) {
            return 13;
        }
        if (item == 60) {
            return 4;
        }
        return -1;
    }

    private int countUsableItems() {
        int count = 0;
        for (int k = 0; k < game.itemCounts.length; k++) {
            if (game.itemCounts[k] > 0 && k > 20) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts owned ids 0..16 plus id 60, the same ids the gear sell list fills.
     */
    private int countSellableGear() {
        int count = 0;
        for (int k = 0; k < 17; k++) {
            if (game.itemCounts[k] > 0) {
                count++;
            }
        }
        if (game.itemCounts[60] > 0) {
            count++;
        }
        return count;
    }

    /**
     * Counts owned ids 28..39 except 31, 35 and 36, the same ids the potion sell list fills.
     */
    private int countSellablePotions() {
        int count = 0;
        for (int k = 0; k < game.itemCounts.length; k++) {
            if (k >= 28 && k <= 39 && k != 31 && k != 35 && k != 36 && game.itemCounts[k] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the ids 28..39 that fall inside itemCounts, whether owned or not, and drops three.
     * When itemCounts reaches id 39 this gives 12 - 3 = 9, one for each row of the potion buy
     * list.
     */
    private int countShopPotions() {
        int count = 0;
        for (int k = 0; k < game.itemCounts.length; k++) {
            if (k >= 28 && k <= 39) {
                count++;
            }
        }
        return count - 3;
    }

    /**
     * Draws the bag frame, five row frames, up to five entries from itemScroll and the marquee box
     * below. Ids 47..59 are drawn in a second colour.
     */
    private void drawBagList(Graphics graphics, int x, int y) {
        drawFrame(graphics, headBoard, headBoardCorner, x, y, 157, 151);
        for (int k = 0; k < itemSlots.length; k++) {
            drawFrame(graphics, headBoard, headBoardCorner, x + itemSlots[k][0], y + itemSlots[k][1], 22, 22);
            drawFrame(graphics, skillBoard, skillBoardCorner, x + 33, y + itemSlots[k][1], 100, 22);
        }
        if (itemList != null) {
            int length = itemList.length;
            if (itemList.length > 5) {
                length = 5;
            }
            // Rows are drawn at slot row - itemScroll, so with itemScroll 3 the entries 3..7 fill
            // slots 0..4.
            for (int row = this.itemScroll; row < this.itemScroll + length; row++) {
                drawPropIcon(graphics, itemList[row][0], x + itemSlots[row - this.itemScroll][0],
                        y + itemSlots[row - this.itemScroll][1], 16, 16);
                int color = 16777215;
                if (itemList[row][2] >= 47 && itemList[row][2] <= 59) {
                    color = 7405311;
                }
                drawText(graphics, GameData.itemNames[itemList[row][2]], x + itemSlots[row - this.itemScroll][0] + 38,
                        y + (22 - MainCanvas.font.getHeight()) / 2 + itemSlots[row - this.itemScroll][1], color);
                drawNumber(graphics, digitImages[0], itemList[row][1], x + 135,
                        y + (22 - MainCanvas.font.getHeight()) / 2 + itemSlots[row - this.itemScroll][1]
                                + (22 - MainCanvas.font.getHeight()) / 2, 5, 7);
                if (itemCursor + this.itemScroll == row) {
                    drawCursor(graphics, x + itemSlots[row - this.itemScroll][0], y + itemSlots[row - this.itemScroll][1],
                            24, 24);
                }
                // The up arrow shows unless the first entry is selected, and the down arrow unless
                // the last is.
                if (this.itemScroll + itemCursor != 0) {
                    drawRegion(graphics, arrowUp, 0, 0, 11, 7, x + 77, y + 10);
                }
                if (this.itemScroll + itemCursor != itemList.length - 1) {
                    drawRegionTransformed(graphics, arrowUp, 0, 0, 11, 7, x + 77, y + 133, drawMode, 2);
                }
            }
        }
        drawFrame(graphics, headBoard, headBoardCorner, x, y + 152, 157, 34);
        drawFrame(graphics, skillBoard, skillBoardCorner, x + 3, y + 155, 151, 28);
        // The marquee restarts at x + 146 once the text has passed fully left of x + 8.
        drawScrollingText(graphics, infoText.toString(), x + 8, y + 152, 137, 34, x + 146);
        if (confirmUse) {
            drawRegion(graphics, okCancel, 0, 0, 13, 10, 0, 310);
            drawRegion(graphics, okCancel, 14, 0, 11, 10, 229, 310);
        }
    }

    /**
     * Same layout as drawBagList. Potions 28..35 are white (0xFFFFFF) and other usable ids use the
     * second colour. While confirmUse is set, the prompt pieces replace the return button.
     */
    private void drawUsableList(Graphics graphics, int x, int y) {
        drawFrame(graphics, headBoard, headBoardCorner, x, y, 157, 151);
        for (int k = 0; k < itemSlots.length; k++) {
            drawFrame(graphics, headBoard, headBoardCorner, x + itemSlots[k][0], y + itemSlots[k][1], 22, 22);
            drawFrame(graphics, skillBoard, skillBoardCorner, x + 33, y + itemSlots[k][1], 100, 22);
        }
        if (itemList != null) {
            int length = itemList.length;
            if (itemList.length > 5) {
                length = 5;
            }
            for (int row = this.itemScroll; row < this.itemScroll + length; row++) {
                drawPropIcon(graphics, itemList[row][0], x + itemSlots[row - this.itemScroll][0],
                        y + itemSlots[row - this.itemScroll][1], 16, 16);
                int color = 7405311;
                if (itemList[row][2] >= 28 && itemList[row][2] <= 35) {
                    color = 16777215;
                }
                drawText(graphics, GameData.itemNames[itemList[row][2]], x + itemSlots[row - this.itemScroll][0] + 38,
                        y + (22 - MainCanvas.font.getHeight()) / 2 + itemSlots[row - this.itemScroll][1], color);
                drawNumber(graphics, digitImages[0], itemList[row][1], x + 135,
                        y + (22 - MainCanvas.font.getHeight()) / 2 + itemSlots[row - this.itemScroll][1]
                                + (22 - MainCanvas.font.getHeight()) / 2, 5, 7);
                if (itemCursor + this.itemScroll == row) {
                    drawCursor(graphics, x + itemSlots[row - this.itemScroll][0], y + itemSlots[row - this.itemScroll][1],
                            24, 24);
                }
                if (this.itemScroll + itemCursor != 0) {
                    drawRegion(graphics, arrowUp, 0, 0, 11, 7, x + 77, y + 10);
                }
                if (this.itemScroll + itemCursor != itemList.length - 1) {
                    drawRegionTransformed(graphics, arrowUp, 0, 0, 11, 7, x + 77, y + 133, drawMode, 2);
                }
            }
        }
        drawFrame(graphics, headBoard, headBoardCorner, x, y + 152, 157, 34);
        drawFrame(graphics, skillBoard, skillBoardCorner, x + 3, y + 155, 151, 28);
        drawScrollingText(graphics, infoText.toString(), x + 8, y + 152, 137, 34, x + 146);
        if (confirmUse) {
            drawRegion(graphics, propTexts[0], 0, 28, 27, 14, 0, 306);
            drawRegion(graphics, cancelIcon, 0, 0, cancelIcon.getWidth(), cancelIcon.getHeight(),
                    240 - cancelIcon.getWidth(), 320 - cancelIcon.getHeight());
        }
    }

    /**
     * Fills the whole screen with black (0) so the backdrop starts from a known state.
     */
    private static void clearBlack(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws one party card: portrait frame, the name row for heroId, an info panel highlighted
     * when selected, and HP and MP bars with value/max. A card with present false skips the
     * portrait and shows full bars with 0/0.
     */
    private void drawHeroCard(Graphics graphics, int x, int y, int width, int height, int heroId, boolean selected,
            boolean present) {
        drawFrame(graphics, headBoard, headBoardCorner, x, y, width, height);
        if (present) {
            // Each present card moves slideOffset 6 toward 0, clamped at 0.
            if (this.slideOffset < 0) {
                this.slideOffset += 6;
                if (this.slideOffset >= 0) {
                    this.slideOffset = 0;
                }
            }
            if (this.slideOffset > 0) {
                this.slideOffset -= 6;
                if (this.slideOffset <= 0) {
                    this.slideOffset = 0;
                }
            }
            // setClip then clipRect keeps only the overlap of the portrait box and the shifted
            // portrait, so a sliding portrait never draws outside the box.
            graphics.setClip(x + 3, y + 3, 35, this.headPortraits[heroId].getHeight());
            graphics.clipRect(x + 3 + this.slideOffset, y + 3, 35, this.headPortraits[heroId].getHeight());
            graphics.drawImage(this.headPortraits[heroId], x + 3 + this.slideOffset, y + 3, 0);
            graphics.setClip(x + 10, y + 30, 34, 12);
            // Names are 12-pixel rows of one strip, so the strip is raised 12 pixels per hero id.
            graphics.drawImage(playerName, x + 10, y + 30 - 12 * heroId, 0);
        }
        if (!selected) {
            drawFrame(graphics, talkBoard, talkBoardCorner, x + width, y, 111, 43);
        } else {
            drawFrame(graphics, headBoard, headBoardCorner, x + width, y, 111, 43);
        }
        graphics.setClip(x + 47, y + 10, 9, 22);
        graphics.drawImage(infoIcon, x + 47, y + 10, 0);
        graphics.setClip(x + 58, y + 11, 59, 9);
        graphics.setColor(16711683);
        if (present) {
            int hp = game.heroes[heroId].stats[6];
            int maxHp = game.heroes[heroId].stats[7];
            if (hp >= maxHp) {
                graphics.fillRect(x + 60, y + 13, 55, 5);
            } else {
                // Bar width is hp * 55 / maxHp in integers. HP 30 of 120 gives 1650000 / 120 /
                // 1000 = 13 pixels.
                graphics.fillRect(x + 60, y + 13, hp * 55000 / maxHp / 1000, 5);
            }
            drawFraction(graphics, hp, maxHp, x + 121, y + 11);
        } else {
            graphics.fillRect(x + 60, y + 13, 55, 5);
            drawFraction(graphics, 0, 0, x + 121, y + 11);
        }
        graphics.setClip(x + 58, y + 11, 59, 9);
        graphics.setColor(9002261);
        graphics.drawRect(x + 58, y + 11, 57, 7);
        graphics.setColor(12674846);
        graphics.drawRect(x + 59, y + 12, 55, 5);
        graphics.setClip(x + 58, y + 24, 59, 9);
        graphics.setColor(26367);
        if (present) {
            int mp = game.heroes[heroId].stats[8];
            int maxMp = game.heroes[heroId].stats[9];
            if (mp >= maxMp) {
                graphics.fillRect(x + 60, y + 26, 55, 5);
            } else {
                graphics.fillRect(x + 60, y + 26, mp * 55000 / maxMp / 1000, 5);
            }
            drawFraction(graphics, mp, maxMp, x + 121, y + 24);
        } else {
            graphics.fillRect(x + 60, y + 26, 55, 5);
            drawFraction(graphics, 0, 0, x + 121, y + 24);
        }
        graphics.setClip(x + 58, y + 24, 59, 9);
        graphics.setColor(9002261);
        graphics.drawRect(x + 58, y + 24, 57, 7);
        graphics.setColor(12674846);
        graphics.drawRect(x + 59, y + 25, 55, 5);
        if (selected) {
            graphics.setClip(x - 4, y + 22, headFlag.getWidth(), headFlag.getHeight());
            drawTransformed(graphics, headFlag, x - 4, y + 22, drawMode, 0);
        }
    }

    /**
     * Draws a whole image with one of six transforms through the Nokia DirectGraphics API. Nothing
     * is drawn unless drawMode is 1. Any clip the caller set is replaced by a 240x320 window
     * starting at (x, y).
     */
    private static void drawTransformed(Graphics graphics, Image image, int x, int y, int drawMode, int transform) {
        graphics.setClip(x, y, 240, 320);
        if (drawMode == 1) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            switch (transform) {
                case 0:
                    directGraphics.drawImage(image, x, y, 0, 0);
                    return;
                case 1:
                    // Transform 1 mirrors, 2 flips vertically and 3 rotates 180. DirectGraphics
                    // rotates counter-clockwise, so its 270 and 90 match clockwise quarter turns
                    // of 90 and 270.
                    directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 2:
                    directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_VERTICAL);
                    return;
                case 3:
                    directGraphics.drawImage(image, x, y, 0, DirectGraphics.ROTATE_180);
                    return;
                case 4:
                    directGraphics.drawImage(image, x, y, 0, DirectGraphics.ROTATE_270);
                    return;
                case 5:
                    directGraphics.drawImage(image, x, y, 0, DirectGraphics.ROTATE_90);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a bordered panel. The inside is filled with one of two colours, edge tiles run along
     * the four sides using the edge image's width as the step, and a corner image is drawn at each
     * corner in a matching orientation.
     */
    private void drawFrame(Graphics graphics, Image edge, Image corner, int x, int y, int width, int height) {
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        int fillColor = 7776746;
        // Image.equals compares references, so the fill colour depends on which edge image the
        // caller passed.
        if (edge.equals(talkBoard) || edge.equals(skillBoard)) {
            fillColor = 813518;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setClip(x + edge.getWidth(), y, width - edge.getWidth() * 2, height);
        for (int k = 0; k < width / edge.getWidth(); k++) {
            drawTransformed(graphics, edge, x + k * edge.getWidth(), y, drawMode, 0);
        }
        graphics.setClip(x + edge.getWidth(), y + height - edge.getWidth(), width - edge.getWidth() * 2, height);
        for (int k = 0; k < width / edge.getWidth(); k++) {
            drawTransformed(graphics, edge, x + k * edge.getWidth(), y + height - edge.getHeight(), drawMode, 3);
        }
        graphics.setClip(x, y + edge.getWidth(), width, height - edge.getWidth() * 2);
        for (int k = 0; k < height / edge.getWidth(); k++) {
            drawTransformed(graphics, edge, x, y + k * edge.getWidth(), drawMode, 5);
        }
        graphics.setClip(x + width - edge.getHeight(), y + edge.getWidth(), width, height - edge.getWidth() * 2);
        for (int k = 0; k < height / edge.getWidth(); k++) {
            drawTransformed(graphics, edge, x + width - edge.getHeight(), y + k * edge.getWidth(), drawMode, 4);
        }
        drawRegionTransformed(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), x, y, drawMode, 0);
        drawRegionTransformed(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), x,
                y + height - corner.getHeight(), drawMode, 5);
        drawRegionTransformed(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(),
                x + width - corner.getWidth(), y, drawMode, 1);
        drawRegionTransformed(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(),
                x + width - corner.getWidth(), y + height - corner.getHeight(), drawMode, 3);
    }

    /**
     * Draws value as two digits from a strip of width-wide glyphs and returns the width used. 37
     * places the strip so glyph 3 shows at x and glyph 7 at x + width.
     */
    private static int drawTwoDigits(Graphics graphics, Image digits, int value, int x, int y, int width, int height) {
        int tens = value / 10;
        int ones = value % 10;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(digits, x - tens * width, y, 0);
        graphics.setClip(x + width, y, width, height);
        graphics.drawImage(digits, x + width - ones * width, y, 0);
        return width * 2;
    }

    /**
     * Counts filled hero slots. handleMenuKey uses the count for wrap-around and modulo.
     */
    private int countHeroes() {
        int count = 0;
        for (int k = 0; k < 3; k++) {
            if (heroSlots[k][6] > -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills the backdrop colour, tiles backBorder along all four edges with one extra tile to
     * cover any remainder, then draws the 21x17 corner piece in four orientations.
     */
    private void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(2469279);
        graphics.fillRect(x, y, width, height);
        for (int k = 0; k < width / backBorder.getWidth() + 1; k++) {
            drawRegionTransformed(graphics, backBorder, 0, 0, backBorder.getWidth(), backBorder.getHeight(),
                    x + k * backBorder.getWidth(), y, drawMode, 0);
        }
        for (int k = 0; k < width / backBorder.getWidth() + 1; k++) {
            drawRegionTransformed(graphics, backBorder, 0, 0, backBorder.getWidth(), backBorder.getHeight(),
                    x + k * backBorder.getWidth(), y + height - backBorder.getHeight(), drawMode, 3);
        }
        for (int k = 0; k < height / backBorder.getWidth() + 1; k++) {
            drawRegionTransformed(graphics, backBorder, 0, 0, backBorder.getWidth(), backBorder.getHeight(), x,
                    y + k * backBorder.getWidth(), drawMode, 5);
        }
        for (int k = 0; k < height / backBorder.getWidth() + 1; k++) {
            drawRegionTransformed(graphics, backBorder, 0, 0, backBorder.getWidth(), backBorder.getHeight(),
                    x + width - backBorder.getHeight(), y + k * backBorder.getWidth(), drawMode, 4);
        }
        drawRegion(graphics, backBorderCorner, 0, 0, 21, 17, x, y);
        drawRegionTransformed(graphics, backBorderCorner, 0, 0, 21, 17, x + width - 21, y, drawMode, 1);
        drawRegionTransformed(graphics, backBorderCorner, 0, 0, 21, 17, x, y + height - 17, drawMode, 2);
        drawRegionTransformed(graphics, backBorderCorner, 0, 0, 21, 17, x + width - 21, y + height - 17, drawMode, 3);
    }

    // draws "value/max" with two-digit numbers and the slash glyph from the digit strip
    private int drawFraction(Graphics graphics, int value, int max, int x, int y) {
        // With 5-pixel glyphs the first number takes 10 pixels. The separator (frame 10, at offset
        // 50) goes at x + 10 and max at x + 15, for 25 in total.
        int width = drawTwoDigits(graphics, digitImages[0], value, x, y, 5, 7);
        graphics.setClip(x + width, y, 5, 7);
        graphics.drawImage(digitImages[0], x + width - 50, y, 0);
        return width + 5 + drawTwoDigits(graphics, digitImages[0], max, x + width + 5, y, 5, 7);
    }

    /**
     * Draws each decimal digit of value by offsetting the strip, since character code minus 48 is
     * the digit. 305 uses three cells and returns 3 * width.
     */
    private static int drawNumber(Graphics graphics, Image digits, int value, int x, int y, int width, int height) {
        String text = Integer.toString(value);
        for (int k = 0; k < text.length(); k++) {
            int digit = text.charAt(k) - 48;
            graphics.setClip(x + k * width, y, width, height);
            graphics.drawImage(digits, x + k * width - digit * width, y, 0);
        }
        return width * text.length();
    }

    /**
     * Draws the status portrait with its headers, bounce and name. From 30, the offset steps 28,
     * 24, 18, 10 and then clamps to 0 as the step grows by 2 each frame. Both blocks reset the
     * speed to 2 on reaching 0.
     */
    private void drawPortrait(Graphics graphics, int x, int y) {
        graphics.setClip(x + 2, y + 12, attribHeader.getWidth(), attribHeader.getHeight());
        drawTransformed(graphics, attribHeader, x + 2, y + 12, drawMode, 0);
        drawFrame(graphics, headBoard, headBoardCorner, x, y + 22, 41, 30);
        if (portraitOffset >= 0) {
            portraitOffset -= portraitSpeed;
            portraitSpeed += 2;
            if (portraitOffset <= 0) {
                portraitOffset = 0;
                portraitSpeed = 2;
            }
        }
        if (portraitOffset <= 0) {
            portraitOffset += portraitSpeed;
            portraitSpeed += 2;
            if (portraitOffset >= 0) {
                portraitOffset = 0;
                portraitSpeed = 2;
            }
        }
        graphics.setClip(x + 3, y + 25, 35, 24);
        // currentHero picks the portrait and name row, so this ignores drawHeroStatus's hero
        // parameter.
        graphics.drawImage(headPortraits[currentHero], x + 3, y + 25 + portraitOffset, 0);
        drawFrame(graphics, talkBoard, talkBoardCorner, x, y + 52, 41, 23);
        drawRegion(graphics, playerName, 0, currentHero * (playerName.getHeight() / 3), playerName.getWidth(),
                playerName.getHeight() / 3, x + 10, y + 58);
        graphics.setClip(x + 2, y + 75, attribHeader.getWidth(), attribHeader.getHeight());
        drawTransformed(graphics, attribHeader, x + 2, y + 75, drawMode, 3);
    }

    // numbers starting with a 1 are drawn slightly further left
    private static int adjustDigitX(int value, int x) {
        if (value != 1 && value / 10 != 1) {
            return x;
        }
        return x - 3;
    }

    /**
     * Draws the status screen: portrait, bobbing arrows, two panels, labelled values for attribute
     * rows 0..9 (row 10 is a label only), and description lines that grow with level.
     */
    private void drawHeroStatus(Graphics graphics, int hero) {
        drawPortrait(graphics, 46, 50);
        if (countHeroes() > 1) {
            arrowBob++;
            if (arrowBob > 50) {
                arrowBob = 1;
            }
        }
        drawTransformed(graphics, arrowUp, 61, 52 - arrowBob % 3, drawMode, 0);
        drawTransformed(graphics, arrowUp, 61, 137 + arrowBob % 3, drawMode, 3);
        drawFrame(graphics, headBoard, headBoardCorner, 101, 60, 108, 96);
        drawFrame(graphics, headBoard, headBoardCorner, 31, 166, 178, 120);
        for (int row = 0; row < attributeLayout.length; row++) {
            // labelEnd includes the 31-pixel shift, so numbers start after the label. Row 0's
            // label {0, 1, 13} is 54 wide, so labelEnd is 85 and the number starts at x 82 + 85.
            int labelEnd = drawAttributeLabel(graphics, attributeLayout[row], 31, 50) + 31;
            switch (row) {
                case 0:
                    {
                        int value = game.heroes[hero].stats[10];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 1:
                    {
                        int value = game.heroes[hero].stats[6];
                        int offset = adjustDigitX(value, labelEnd);
                        int width = drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        graphics.setClip(attributeLayout[row][1][0] + offset + width, attributeLayout[row][2][0] + 4 + 50,
                                7, 7);
                        // The separator is frame 10 of the 7-pixel strip, 70 pixels in, placed
                        // right after the current value.
                        graphics.drawImage(digitImages[1], attributeLayout[row][1][0] + offset + width - 70,
                                attributeLayout[row][2][0] + 4 + 50, 0);
                        int max = game.heroes[hero].stats[7];
                        drawNumber(graphics, digitImages[1], max, attributeLayout[row][1][0] + offset + 7 + width,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 2:
                    {
                        int value = game.heroes[hero].stats[8];
                        int offset = adjustDigitX(value, labelEnd);
                        int width = drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        graphics.setClip(attributeLayout[row][1][0] + offset + width, attributeLayout[row][2][0] + 4 + 50,
                                7, 7);
                        graphics.drawImage(digitImages[1], attributeLayout[row][1][0] + offset + width - 70,
                                attributeLayout[row][2][0] + 4 + 50, 0);
                        int max = game.heroes[hero].stats[9];
                        drawNumber(graphics, digitImages[1], max, attributeLayout[row][1][0] + offset + 7 + width,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 3:
                    {
                        int value = game.heroes[hero].stats[11];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 1,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 4:
                    {
                        // Experience comes from levelExp at level - 1, so level has to be 1 or
                        // more.
                        int value = GameData.levelExp[game.heroes[hero].stats[10] - 1];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 1,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 5:
                    {
                        int value = game.heroes[hero].stats[1];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 7,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 6:
                    {
                        int value = game.heroes[hero].stats[2];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 7,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 7:
                    {
                        int value = game.heroes[hero].stats[3];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 7,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 8:
                    {
                        int value = game.heroes[hero].stats[4];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 7,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                case 9:
                    {
                        int value = game.heroes[hero].stats[5];
                        int offset = adjustDigitX(value, labelEnd);
                        drawNumber(graphics, digitImages[1], value, attributeLayout[row][1][0] + offset + 7,
                                attributeLayout[row][2][0] + 4 + 50, 7, 7);
                        break;
                    }
                default:
                    break;
            }
        }
        drawFrame(graphics, skillBoard, skillBoardCorner, 100, 191, 104, 82);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        int level = game.heroes[hero].stats[10];
        if (level >= 29) {
            level = 29;
        }
        for (int k = 0; k <= level / 5; k++) {
            // The anchor centres each description line on x 153.
            graphics.drawString(GameData.heroDescriptions[hero][k], 153, 197 + MainCanvas.font.getHeight() * k,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the settings box at x, y: a nested rectangle border, header pieces above and below,
     * and one button per row with the cursor row highlighted. After a save it draws only the
     * confirmation button, centred vertically.
     */
    private void drawSettings(Graphics graphics, int x, int y) {
        if (saveDone) {
            drawButton(graphics, "\u4fdd\u5b58\u5b8c\u6210!", x, (320 - (MainCanvas.font.getHeight() + 14)) / 2, true);
            return;
        }
        int width = MainCanvas.font.stringWidth("\u6e38\u620f\u8bbe\u7f6e") + 22;
        int height = (MainCanvas.font.getHeight() + 14) * settingsItems.length + 8;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Four rectangles one pixel apart form the border, alternating between colours.
        graphics.drawRect(x + (width - attribHeader.getWidth()) / 2 - 1, y + attribHeader.getHeight(),
                attribHeader.getWidth(), height);
        graphics.setColor(11200255);
        graphics.drawRect(x + (width - attribHeader.getWidth()) / 2, y + attribHeader.getHeight() + 1,
                attribHeader.getWidth() - 2, height - 2);
        graphics.setColor(19367);
        graphics.drawRect(x + (width - attribHeader.getWidth()) / 2 + 1, y + attribHeader.getHeight() + 2,
                attribHeader.getWidth() - 4, height - 4);
        graphics.setColor(0);
        graphics.drawRect(x + (width - attribHeader.getWidth()) / 2 + 2, y + attribHeader.getHeight() + 3,
                attribHeader.getWidth() - 6, height - 6);
        drawTransformed(graphics, attribHeader,
                x + (MainCanvas.font.stringWidth("\u6e38\u620f\u8bbe\u7f6e") + 22 - attribHeader.getWidth()) / 2, y,
                drawMode, 0);
        for (int k = 0; k < settingsItems.length; k++) {
            // Rows step by font height plus 16 while buttons are font height plus 14, leaving a
            // 2-pixel gap.
            drawButton(graphics, settingsItems[k], x, y + 9 + (MainCanvas.font.getHeight() + 16) * k, k == settingsCursor);
        }
        graphics.setClip(0, 0, 240, 320);
        drawTransformed(graphics, attribHeader,
                x + (MainCanvas.font.stringWidth("\u6e38\u620f\u8bbe\u7f6e") + 22 - attribHeader.getWidth()) / 2,
                y + (MainCanvas.font.getHeight() + 14) * settingsItems.length + 8 + attribHeader.getHeight(), drawMode, 3);
    }

    /**
     * All buttons share one width taken from a fixed reference string plus 22, so rows line up
     * whatever their text. Selection picks the frame style.
     */
    private void drawButton(Graphics graphics, String text, int x, int y, boolean selected) {
        int textWidth = MainCanvas.font.stringWidth(text);
        int fontHeight = MainCanvas.font.getHeight();
        int width = MainCanvas.font.stringWidth("\u6e38\u620f\u4efb\u52a1") + 22;
        int height = fontHeight + 14;
        if (!selected) {
            drawFrame(graphics, talkBoard, talkBoardCorner, x, y, width, height);
        } else {
            drawFrame(graphics, headBoard, headBoardCorner, x, y, width, height);
        }
        graphics.setClip(x, y, width, height);
        // Text is centred on (textWidth+22)/2 with a top, horizontally centred anchor.
        MainCanvas.drawOutlinedText(graphics, text, x + (textWidth + 22) / 2, y + (height - fontHeight) / 2, 7487777,
                16777215, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Outside the list phases it shows the slot view. While choosing or confirming it draws the
     * list box, five row frames, up to five entries from equipScroll with the cursor, and the
     * description marquee. Confirming adds the prompt pieces.
     */
    private void drawEquipPanel(Graphics graphics, int hero, int x, int y) {
        if (!choosingEquip && !confirmEquip) {
            drawEquipSlots(graphics, hero, x, y);
        } else {
            drawFrame(graphics, headBoard, headBoardCorner, 55, 79, 130, 162);
            drawFrame(graphics, skillBoard, skillBoardCorner, 63, 207, 114, 24);
            for (int k = 0; k < equipListLayout.length - 1; k++) {
                drawFrame(graphics, skillBoard, skillBoardCorner, 87, 79 + equipListLayout[k][2], 90, 22);
                drawFrame(graphics, headBoard, headBoardCorner, 55 + equipListLayout[k][1], 79 + equipListLayout[k][2],
                        22, 22);
            }
            if (equipList != null) {
                int length = equipList.length;
                if (equipList.length > 5) {
                    length = 5;
                }
                // Held at 0 or more before indexing rows.
                if (equipScroll <= 0) {
                    equipScroll = 0;
                }
                for (int row = equipScroll; row < equipScroll + length; row++) {
                    drawPropIcon(graphics, equipList[row][0], 55 + equipListLayout[row - equipScroll][1],
                            79 + equipListLayout[row - equipScroll][2], 16, 16);
                    drawText(graphics, GameData.itemNames[equipList[row][2]], 92,
                            79 + (22 - MainCanvas.font.getHeight()) / 2 + equipListLayout[row - equipScroll][2], 16777215);
                    drawNumber(graphics, digitImages[0], equipList[row][1], 162,
                            79 + (22 - MainCanvas.font.getHeight()) / 2 + equipListLayout[row - equipScroll][2] + 6, 5, 7);
                    if (equipScroll + equipCursor == row) {
                        drawCursor(graphics, 63, 79 + equipListLayout[row - equipScroll][2], 22, 22);
                    }
                }
            }
            drawScrollingText(graphics, infoText.toString(), 63, 207, 106, 24, 171);
        }
        if (confirmEquip) {
            drawRegion(graphics, propTexts[0], 0, 0, 27, 13, 0, 307);
            drawRegion(graphics, cancelIcon, 0, 0, cancelIcon.getWidth(), cancelIcon.getHeight(),
                    240 - cancelIcon.getWidth(), 320 - cancelIcon.getHeight());
        }
    }

    /**
     * Draws the slot view: the hero card, bobbing arrows, attribute rows 5..10 with values, and
     * the five slots with icon, item name and cursor.
     */
    private void drawEquipSlots(Graphics graphics, int hero, int x, int y) {
        drawHeroCard(graphics, x + 5, y, heroSlots[0][2], heroSlots[0][3], hero, false, true);
        if (countHeroes() > 1) {
            arrowBob++;
            if (arrowBob > 50) {
                arrowBob = 1;
            }
        }
        drawTransformed(graphics, arrowUp, x + 39 - arrowBob % 3, y + 31, drawMode, 4);
        drawTransformed(graphics, arrowUp, x + 5 + arrowBob % 3, y + 31, drawMode, 5);
        int boardX = x - 14;
        drawFrame(graphics, headBoard, headBoardCorner, boardX, y + 67, 200, 128);
        int labelX = boardX - 10;
        for (int row = 5; row < attributeLayout.length; row++) {
            int labelEnd = drawAttributeLabel(graphics, attributeLayout[row], labelX, y - 32);
            switch (row) {
                case 5:
                    {
                        int value = game.heroes[hero].stats[1];
                        // Numbers go after the label: labelX plus the layout x plus the label
                        // width from drawAttributeLabel plus 7.
                        drawNumber(graphics, digitImages[1], value, labelX + attributeLayout[row][1][0] + labelEnd + 7,
                                attributeLayout[row][2][0] + 4 + y - 32, 7, 7);
                        break;
                    }
                case 6:
                    {
                        int value = game.heroes[hero].stats[2];
                        drawNumber(graphics, digitImages[1], value, labelX + attributeLayout[row][1][0] + labelEnd + 7,
                                attributeLayout[row][2][0] + 4 + y - 32, 7, 7);
                        break;
                    }
                case 7:
                    {
                        int value = game.heroes[hero].stats[3];
                        drawNumber(graphics, digitImages[1], value, labelX + attributeLayout[row][1][0] + labelEnd + 7,
                                attributeLayout[row][2][0] + 4 + y - 32, 7, 7);
                        break;
                    }
                case 8:
                    {
                        int value = game.heroes[hero].stats[4];
                        drawNumber(graphics, digitImages[1], value, labelX + attributeLayout[row][1][0] + labelEnd + 7,
                                attributeLayout[row][2][0] + 4 + y - 32, 7, 7);
                        break;
                    }
                case 9:
                    {
                        int value = game.heroes[hero].stats[5];
                        drawNumber(graphics, digitImages[1], value, labelX + attributeLayout[row][1][0] + labelEnd + 7,
                                attributeLayout[row][2][0] + 4 + y - 32, 7, 7);
                        break;
                    }
                default:
                    break;
            }
        }
        int slotX = labelX + 15;
        int slotY = y + 20;
        drawFrame(graphics, skillBoard, skillBoardCorner, slotX + 88, slotY + 52, 95, 118);
        for (int k = 0; k < equipSlotLayout.length; k++) {
            drawFrame(graphics, headBoard, headBoardCorner, slotX + equipSlotLayout[k][0], slotY + equipSlotLayout[k][1],
                    22, 22);
        }
        for (int k = 0; k < equipSlotLayout.length; k++) {
            drawPropIcon(graphics, equipSlotLayout[k][2], slotX + equipSlotLayout[k][0], slotY + equipSlotLayout[k][1],
                    16, 16);
            if (k == 0) {
                // Slot names read currentHero's slots. Both callers pass currentHero as hero, so
                // names and stats describe the same hero.
                int item = game.heroes[currentHero].stats[12];
                if (item > -1) {
                    drawText(graphics, GameData.itemNames[item], slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                } else {
                    drawText(graphics, "\u65e0", slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                }
            }
            if (k == 1) {
                int item = game.heroes[currentHero].stats[13];
                if (item > -1) {
                    drawText(graphics, GameData.itemNames[item], slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                } else {
                    drawText(graphics, "\u65e0", slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                }
            }
            if (k == 2) {
                int item = game.heroes[currentHero].stats[14];
                if (item > -1) {
                    drawText(graphics, GameData.itemNames[item], slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                } else {
                    drawText(graphics, "\u65e0", slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                }
            }
            if (k == 3) {
                int item = game.heroes[currentHero].stats[15];
                if (item > -1) {
                    drawText(graphics, GameData.itemNames[item], slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                } else {
                    drawText(graphics, "\u65e0", slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                }
            }
            if (k == 4) {
                int item = game.heroes[currentHero].stats[16];
                if (item > -1) {
                    drawText(graphics, GameData.itemNames[item], slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                } else {
                    drawText(graphics, "\u65e0", slotX + 93, slotY + equipSlotLayout[k][1] + 2, 16777215);
                }
            }
            if (k == equipSlot) {
                drawCursor(graphics, slotX + equipSlotLayout[k][0], slotY + equipSlotLayout[k][1], 22, 22);
            }
        }
    }

    /**
     * Draws text in the given colour, clipped to its width plus 10, and returns that width plus 2.
     */
    private static int drawText(Graphics graphics, String text, int x, int y, int color) {
        int width = MainCanvas.font.stringWidth(text) + 10;
        graphics.setClip(x, y, width, MainCanvas.font.getHeight());
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
        return width + 2;
    }

    /**
     * Rebuilds infoText for an item. view 1 is the equip list and 0 any other list. showPrice adds
     * the price from each row's last column, halved when selling. With anyHero false, weapons are
     * matched only against the current hero's id range. With it true, the owner is worked out from
     * the id.
     */
    private void describeItem(int item, int view, boolean showPrice, boolean selling, boolean anyHero) {
        infoText = new StringBuffer();
        if (!anyHero) {
            if (currentHero == 0) {
                if (item >= 0 && item <= 2 && view == 1) {
                    // Column 0 adds count and name. Each later non-zero column, except the last
                    // (price), adds stat name, sign and value. In view 1 a negative value is
                    // preceded by "*", in view 0 by nothing but its own minus sign.
                    for (int k = 0; k < GameData.weapons[currentHero][item % 3].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item % 3][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item % 3][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item % 3][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "*";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign)
                                    .append(GameData.weapons[currentHero][item % 3][k]);
                        }
                    }
                    return;
                }
                if (item >= 0 && item <= 2 && view == 0) {
                    for (int k = 0; k < GameData.weapons[currentHero][item % 3].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item % 3][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item % 3][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item % 3][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign)
                                    .append(GameData.weapons[currentHero][item % 3][k]);
                        }
                    }
                    // The price is the row's last column. Selling halves it with integer division,
                    // so 301 becomes 150.
                    if (showPrice) {
                        infoText.append("\u4ef7\u683c:");
                        if (!selling) {
                            infoText.append(GameData.weapons[currentHero][item % 3][GameData.weapons[item / 3][item % 3].length - 1]);
                        } else {
                            infoText.append(GameData.weapons[currentHero][item % 3][GameData.weapons[item / 3][item % 3].length - 1] / 2);
                        }
                        infoText.append("\u4e24");
                    }
                    return;
                }
            }
            if (currentHero == 2) {
                if (item >= 3 && item <= 4 && view == 1) {
                    for (int k = 0; k < GameData.weapons[currentHero][item - 3].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item - 3][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item - 3][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item - 3][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "*";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign)
                                    .append(GameData.weapons[currentHero][item - 3][k]);
                        }
                    }
                    return;
                }
                if (item >= 3 && item <= 4 && view == 0) {
                    for (int k = 0; k < GameData.weapons[currentHero][item - 3].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item - 3][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item - 3][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item - 3][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign).append(GameData.weapons[currentHero][item - 3][k]);
                        }
                    }
                    if (showPrice) {
                        infoText.append("\u4ef7\u683c:");
                        if (!selling) {
                            infoText.append(GameData.weapons[currentHero][item - 3][GameData.weapons[currentHero][item - 3].length - 1]);
                        } else {
                            infoText.append(GameData.weapons[currentHero][item - 3][GameData.weapons[currentHero][item - 3].length - 1] / 2);
                        }
                        infoText.append("\u4e24");
                    }
                    return;
                }
            }
            if (currentHero == 1) {
                if (item >= 5 && item <= 7 && view == 1) {
                    for (int k = 0; k < GameData.weapons[currentHero][item - 5].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item - 5][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item - 5][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item - 5][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "*";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign)
                                    .append(GameData.weapons[currentHero][item - 5][k]);
                        }
                    }
                    return;
                }
                if (item >= 5 && item <= 7 && view == 0) {
                    for (int k = 0; k < GameData.weapons[currentHero][item - 5].length - 1; k++) {
                        if (k == 0) {
                            infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[currentHero][item - 5][0]])
                                    .append(GameData.itemNames[item]).append(":");
                        } else if (GameData.weapons[currentHero][item - 5][k] != 0) {
                            String sign;
                            if (GameData.weapons[currentHero][item - 5][k] > 0) {
                                sign = "+";
                            } else {
                                sign = "";
                            }
                            infoText.append(GameData.weaponStatNames[k]).append(sign)
                                    .append(GameData.weapons[currentHero][item - 5][k]);
                        }
                    }
                    if (showPrice) {
                        infoText.append("\u4ef7\u683c:");
                        if (!selling) {
                            infoText.append(GameData.weapons[currentHero][item - 5][GameData.weapons[currentHero][item - 5].length - 1]);
                        } else {
                            infoText.append(GameData.weapons[currentHero][item - 5][GameData.weapons[currentHero][item - 5].length - 1] / 2);
                        }
                        infoText.append("\u4e24");
                    }
                    return;
                }
            }
        } else if (item <= 7) {
            // Owner and row come from the id: 3..4 are hero 2's rows id - 3, 5..7 hero 1's rows id
            // - 5, and the rest hero 0's rows id. Id 6 reads weapons[1][1].
            int base = 0;
            int owner = 0;
            if (item >= 3 && item <= 4) {
                owner = 2;
                base = 3;
            }
            if (item >= 5 && item <= 7) {
                owner = 1;
                base = 5;
            }
            for (int k = 0; k < GameData.weapons[owner][item - base].length - 1; k++) {
                if (k == 0) {
                    infoText.append("\u6570\u91cf:").append(game.itemCounts[GameData.weapons[owner][item - base][0]])
                            .append(GameData.itemNames[item]).append(":");
                } else if (GameData.weapons[owner][item - base][k] != 0) {
                    String sign;
                    if (GameData.weapons[owner][item - base][k] > 0) {
                        sign = "+";
                    } else {
                        sign = "";
                    }
                    infoText.append(GameData.weaponStatNames[k]).append(sign).append(GameData.weapons[owner][item - base][k]);
                }
            }
            if (showPrice) {
                infoText.append("\u4ef7\u683c:");
                if (!selling) {
                    infoText.append(GameData.weapons[owner][item - base][GameData.weapons[owner][item - base].length - 1]);
                } else {
                    infoText.append(GameData.weapons[owner][item - base][GameData.weapons[owner][item - base].length - 1] / 2);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        if (item >= 8 && item <= 10) {
            for (int k = 0; k < GameData.armors[item - 8].length - 1; k++) {
                if (k == 0) {
                    infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(":");
                } else if (GameData.armors[item - 8][k] != 0) {
                    String sign;
                    if (GameData.armors[item - 8][k] > 0) {
                        sign = "+";
                    } else {
                        sign = "";
                    }
                    infoText.append(GameData.armorStatNames[k]).append(sign).append(GameData.armors[item - 8][k]);
                }
            }
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.armors[item - 8][GameData.armors[item - 8].length - 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.armors[item - 8][GameData.armors[item - 8].length - 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        if (item >= 11 && item <= 13) {
            for (int k = 0; k < GameData.helmets[item - 11].length - 1; k++) {
                if (k == 0) {
                    infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(":");
                } else if (GameData.helmets[item - 11][k] != 0) {
                    String sign;
                    if (GameData.helmets[item - 11][k] > 0) {
                        sign = "+";
                    } else {
                        sign = "";
                    }
                    infoText.append(GameData.helmetStatNames[k]).append(sign).append(GameData.helmets[item - 11][k]);
                }
            }
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.helmets[item - 11][GameData.helmets[item - 11].length - 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.helmets[item - 11][GameData.helmets[item - 11].length - 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        if (item >= 14 && item <= 16) {
            for (int k = 0; k < GameData.shoes[item - 14].length - 1; k++) {
                if (k == 0) {
                    infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(":");
                } else if (GameData.shoes[item - 14][k] != 0) {
                    String sign;
                    if (GameData.shoes[item - 14][k] > 0) {
                        sign = "+";
                    } else {
                        sign = "";
                    }
                    infoText.append(GameData.shoeStatNames[k]).append(sign).append(GameData.shoes[item - 14][k]);
                }
            }
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.shoes[item - 14][GameData.shoes[item - 14].length - 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.shoes[item - 14][GameData.shoes[item - 14].length - 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        // Accessories show their GameData.accessories entry as is.
        if (item >= 17 && item <= 27) {
            infoText.append(GameData.accessories[item - 17]);
            return;
        }
        // Ids 40..46 show only their name.
        if (item >= 40 && item <= 46) {
            infoText.append(GameData.itemNames[item]);
            return;
        }
        // Potions show count, name, a fixed label and the amount from column 1.
        if (item >= 28 && item <= 31) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(":")
                    .append("\u751f\u547d +");
            infoText.append(GameData.hpPotions[item - 28][1]);
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.hpPotions[item - 28][GameData.hpPotions[item - 28].length - 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.hpPotions[item - 28][GameData.hpPotions[item - 28].length - 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        if (item >= 32 && item <= 35) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(":")
                    .append("\u9b54\u6cd5 +");
            infoText.append(GameData.mpPotions[item - 32][1]);
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.mpPotions[item - 32][GameData.mpPotions[item - 32].length - 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.mpPotions[item - 32][GameData.mpPotions[item - 32].length - 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        // Ids 37..39 use description and price index id - 36, the same index sellPrice and the
        // potion buy list use.
        if (item >= 37 && item <= 39) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append(GameData.otherItemDescriptions[item - 37 + 1]);
            if (showPrice) {
                if (selling) {
                    infoText.append("\u4ef7\u683c:").append(GameData.otherItemPrices[item - 37 + 1] / 2);
                } else {
                    infoText.append("\u4ef7\u683c:").append(GameData.otherItemPrices[item - 37 + 1]);
                }
                infoText.append("\u4e24");
            }
            return;
        }
        if (item == 40) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+20\u653b\u51fb -5\u9632\u5fa1");
        }
        if (item == 41) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+30\u653b\u51fb -10\u751f\u547d");
        }
        if (item == 42) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+40\u653b\u51fb -10\u9632\u5fa1");
        }
        if (item == 43) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+15\u653b\u51fb");
        }
        if (item == 44) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+30\u653b\u51fb -10\u751f\u547d");
        }
        if (item == 45) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+10\u653b\u51fb");
        }
        if (item == 46) {
            infoText.append("\u6570\u91cf:").append(game.itemCounts[item]).append(GameData.itemNames[item]).append(": ");
            infoText.append("+30\u9632\u5fa1 -3\u654f\u6377 -20\u80fd\u91cf");
        }
        if (item == 60) {
            infoText.append("\u6570\u91cf:").append(new StringBuffer().append(game.itemCounts[60]).append("  ").toString())
                    .append(GameData.itemNames[item]).append(": ");
            infoText.append("+20\u9632\u5fa1 -10\u653b\u51fb");
        }
    }

    // marquee: the text moves left 5 pixels per frame and restarts at resetX
    private void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height, int resetX) {
        // Moves 5 pixels left per frame. With text 100 wide at x 49, the text restarts at resetX
        // once scrollX drops below -51.
        scrollX -= 5;
        if (scrollX < x - MainCanvas.font.stringWidth(text)) {
            scrollX = resetX;
        }
        graphics.setClip(x + 4, y, width, height);
        graphics.setColor(16777215);
        graphics.drawString(text, scrollX, y + (height - MainCanvas.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an animated outline of short marks along all four edges. Red is full and blue zero,
     * while green steps along each edge offset by cursorPhase, so the colours drift each call. A
     * width of 22 advances the phase by 255 / 22 = 11 per call.
     */
    private void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        this.cursorPhase = (this.cursorPhase + 255 / width) % 255;
        int phase = this.cursorPhase;
        if (width != height) {
            // For non-square boxes the phase is rescaled by width / height in 10-bit fixed point,
            // so the side edges drift at a matching rate.
            phase = (phase << 10) * width / height >> 10;
        }
        graphics.setClip(x, y, width, height);
        for (int k = width; k > 0; k--) {
            graphics.setColor(255, (255 / width * k + this.cursorPhase) % 255, 0);
            graphics.drawRect(x + k, y, 1, 2);
        }
        for (int k = height; k > 0; k--) {
            graphics.setColor(255, (255 / height * k + phase) % 255, 0);
            graphics.drawRect(x + width - 3, y + k, 2, 1);
        }
        for (int k = width; k > 0; k--) {
            graphics.setColor(255, (255 / width * (width - k) + this.cursorPhase) % 255, 0);
            graphics.drawRect(x + k, y + height - 3, 1, 2);
        }
        for (int k = height; k > 0; k--) {
            graphics.setColor(255, (255 / height * (width - k) + phase) % 255, 0);
            graphics.drawRect(x, y + k, 2, 1);
        }
    }

    // the prop sheet holds 7 icons per row
    private void drawPropIcon(Graphics graphics, int icon, int x, int y, int width, int height) {
        // Icon 9 is row 1, column 2, so the sheet is shifted 32 left and 16 up behind a 16x16
        // clip, inset 3 pixels.
        int row = icon / 7;
        int column = icon % 7;
        graphics.setClip(x + 3, y + 3, width, height);
        graphics.drawImage(propIcons, x + 3 - column * width, y + 3 - row * height, 0);
    }

    /**
     * Copies a width x height region from (srcX, srcY) to (x, y) by clipping the destination and
     * offsetting the whole image.
     */
    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x,
            int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Draws a region with a transform: Graphics.drawRegion with a Sprite transform when drawMode
     * is 0, DirectGraphics when drawMode is 1. Sprite rotations are clockwise and DirectGraphics
     * rotations counter-clockwise, so TRANS_ROT90 pairs with ROTATE_270. In the DirectGraphics
     * branch the image is moved left by W - srcX - width, where the region sits once a horizontal
     * flip mirrors the image. For full-image regions this offset is 0.
     */
    private static void drawRegionTransformed(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int x, int y, int drawMode, int transform) {
        if (transform == 0) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, 0);
            }
        }
        if (transform == 1) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        if (transform == 4) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT90, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_270);
            }
        }
        if (transform == 3) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_180);
            }
        }
        if (transform == 5) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT270, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_90);
            }
        }
        if (transform == 2) {
            if (drawMode == 0) {
                graphics.setClip(x, y, width, height);
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            }
            if (drawMode == 1) {
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - width),
                        y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
            }
        }
    }

    /**
     * Draws the shop over the backdrop. The main menu is a centred box with four corner pieces and
     * three options, the cursor one in a highlight colour. The list view shows up to four rows,
     * each with icon, name, unit price, the chosen quantity between arrows and the cursor, plus
     * the marquee and a money preview. The return button is drawn last.
     */
    private void drawShop(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        if (shopMainMenu) {
            graphics.setClip(0, 0, 240, 320);
            // The box width is three option widths plus 5 each, plus 27, centred on 240. Corner
            // pieces sit 6 pixels outside it.
            drawTransformed(graphics, shopBoard,
                    (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2 - 6,
                    (320 - (MainCanvas.font.getHeight() + 25)) / 2 - 8, drawMode, 0);
            drawTransformed(graphics, shopBoard,
                    (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2
                            + (MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27 - 29,
                    (320 - (MainCanvas.font.getHeight() + 25)) / 2 - 8, drawMode, 1);
            drawTransformed(graphics, shopBoard,
                    (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2
                            + (MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27 - 29,
                    (320 - (MainCanvas.font.getHeight() + 25)) / 2 + MainCanvas.font.getHeight() + 25 - 20, drawMode, 3);
            drawTransformed(graphics, shopBoard,
                    (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2 - 6,
                    (320 - (MainCanvas.font.getHeight() + 25)) / 2 + MainCanvas.font.getHeight() + 25 - 20, drawMode, 2);
            drawFrame(graphics, headBoard, headBoardCorner,
                    (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2,
                    (320 - (MainCanvas.font.getHeight() + 25)) / 2,
                    (MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27, MainCanvas.font.getHeight() + 25);
            for (int k = 0; k < shopOptions.length; k++) {
                int color = 16777215;
                if (shopCursor == k) {
                    color = 7405311;
                }
                graphics.setClip(0, 0, 240, 320);
                MainCanvas.drawOutlinedText(graphics, shopOptions[k],
                        13 + (240 - ((MainCanvas.font.stringWidth(shopOptions[0]) + 5) * 3 + 27)) / 2
                                + (MainCanvas.font.stringWidth(shopOptions[0]) + 5) * k + 14,
                        (320 - (MainCanvas.font.getHeight() + 25)) / 2
                                + ((MainCanvas.font.getHeight() + 25) / 2 - MainCanvas.font.getHeight() / 2),
                        7487777, color, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (shopListOpen) {
            drawFrame(graphics, headBoard, headBoardCorner, 20, 68, 199, 128);
            switch (shopCursor) {
                case 0:
                case 1:
                    for (int k = 0; k < shopSlotLayout.length; k++) {
                        drawFrame(graphics, headBoard, headBoardCorner, 20 + shopSlotLayout[k][0], 68 + shopSlotLayout[k][1],
                                22, 22);
                        drawFrame(graphics, skillBoard, skillBoardCorner, 51, 68 + shopSlotLayout[k][1], 130, 22);
                    }
                    if (shopItems != null) {
                        int length = shopItems.length;
                        if (shopItems.length > 4) {
                            length = 4;
                        }
                        for (int row = this.shopScroll; row < this.shopScroll + length; row++) {
                            drawPropIcon(graphics, shopItems[row][0], 20 + shopSlotLayout[row - this.shopScroll][0],
                                    68 + shopSlotLayout[row - this.shopScroll][1], 16, 16);
                            drawText(graphics,
                                    new StringBuffer().append(GameData.itemNames[shopItems[row][3]]).append(":")
                                            .append(shopItems[row][2]).toString(),
                                    56, 68 + shopSlotLayout[row - this.shopScroll][1] + (22 - MainCanvas.font.getHeight()) / 2,
                                    16777215);
                            // A mirrored arrow at x 182 and a plain one after the number frame the
                            // quantity the left and right keys change.
                            drawRegionTransformed(graphics, arrowUpRight, 10, 0, 10, 10, 182,
                                    68 + (22 - arrowUpRight.getHeight()) / 2 + shopSlotLayout[row - this.shopScroll][1],
                                    drawMode, 1);
                            int width = drawNumber(graphics, digitImages[0], shopItems[row][1], 192,
                                    68 + shopSlotLayout[row - this.shopScroll][1] + 7, 5, 7);
                            drawRegion(graphics, arrowUpRight, 10, 0, 10, 10, 192 + width,
                                    68 + shopSlotLayout[row - this.shopScroll][1] + (22 - arrowUpRight.getHeight()) / 2);
                            if (shopRow + this.shopScroll == row) {
                                drawCursor(graphics, 20 + shopSlotLayout[row - this.shopScroll][0],
                                        68 + shopSlotLayout[row - this.shopScroll][1], 22, 22);
                            }
                            if (this.shopScroll + shopRow != 0) {
                                drawRegion(graphics, arrowUp, 0, 0, 11, 7, 88, 80);
                            }
                            if (this.shopScroll + shopRow != shopItems.length - 1) {
                                drawRegionTransformed(graphics, arrowUp, 0, 0, 11, 7, 88, 180, drawMode, 2);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            drawFrame(graphics, headBoard, headBoardCorner, 24, 198, 192, 34);
            drawFrame(graphics, skillBoard, skillBoardCorner, 28, 202, 184, 26);
            drawScrollingText(graphics, infoText.toString(), 28, 198, 170, 34, 200);
            graphics.setClip(0, 0, 240, 320);
            if (shopCursor == 0) {
                // Previews the balance after the pending purchase or sale without changing money.
                drawMoney(graphics, game.money - shopTotal, 86, 250);
            } else {
                drawMoney(graphics, game.money + shopTotal, 86, 250);
            }
        }
        drawRegion(graphics, returnButton, 0, 0, returnButton.getWidth(), returnButton.getHeight(),
                240 - returnButton.getWidth(), 320 - returnButton.getHeight());
    }

    /**
     * Handles shop keys. On the main menu, left and right choose buy, sell or leave and select
     * opens the list. In the list, up and down move the row, left and right change its quantity,
     * select commits every chosen quantity at once, and -7 returns to the main menu.
     */
    private void handleShopKey(int key) {
        if (shopMainMenu) {
            if (key == -3 || key == Canvas.KEY_NUM4) {
                shopCursor--;
                if (shopCursor < 0) {
                    shopCursor = 2;
                }
            }
            if (key == -4 || key == Canvas.KEY_NUM6) {
                shopCursor++;
                if (shopCursor > 2) {
                    shopCursor = 0;
                }
            }
            // This key bit leaves the shop immediately.
            if (game.isKeyPressed(131072)) {
                game.shopState = 1;
            }
            if (game.isKeyPressed(262144) || key == -6 || key == Canvas.KEY_NUM5) {
                shopTotal = 0;
                shopRow = 0;
                shopScroll = 0;
                switch (shopCursor) {
                    case 0:
                        shopListOpen = true;
                        shopMainMenu = false;
                        // mode / 5 picks the list: modes 2..4 give 0 (gear) and mode 5 gives 1
                        // (potions).
                        buildShopItems(1, mode / 5);
                        if (shopItems != null) {
                            describeItem(shopItems[0][3], 0, true, false, true);
                        }
                        scrollX = 166;
                        break;
                    case 1:
                        {
                            shopListOpen = true;
                            shopMainMenu = false;
                            buildShopItems(0, mode / 5);
                            if (shopItems != null) {
                                describeItem(shopItems[0][3], 0, true, true, true);
                                break;
                            }
                            infoText = new StringBuffer();
                            infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u7269\u54c1\u80fd\u51fa\u552e.");
                            break;
                        }
                    case 2:
                        game.shopState = 1;
                        break;
                    default:
                        break;
                }
                game.keyMask = 0;
                return;
            }
        } else if (shopListOpen) {
            // Checked before the null test below, so -7 returns to the main menu even when the
            // sell list is empty.
            if (key == -7) {
                shopListOpen = false;
                shopMainMenu = true;
            }
            switch (shopCursor) {
                case 0:
                case 1:
                    if (shopItems != null) {
                        if (key == -1 || key == Canvas.KEY_NUM2) {
                            shopRow--;
                            if (shopRow < 0) {
                                shopRow = 0;
                                shopScroll--;
                                if (shopScroll <= 0) {
                                    shopScroll = 0;
                                }
                            }
                            scrollX = 166;
                            describeItem(shopItems[shopRow + shopScroll][3], 0, true, shopCursor == 1, true);
                        }
                        if (key == -2 || key == Canvas.KEY_NUM8) {
                            shopRow++;
                            if (shopRow > shopItems.length - 1) {
                                shopRow = shopItems.length - 1;
                            }
                            if (shopRow > shopSlotLayout.length - 1) {
                                shopRow = shopSlotLayout.length - 1;
                                shopScroll++;
                                // Holds the window so the last item stays in the last visible row.
                                // With 6 items, shopScroll stops at 6 - 1 - 3 = 2.
                                if (shopScroll + shopRow >= shopItems.length - 1) {
                                    shopScroll = shopItems.length - 1 - shopRow;
                                }
                            }
                            scrollX = 166;
                            if (shopItems != null) {
                                describeItem(shopItems[shopRow + shopScroll][3], 0, true, shopCursor == 1, true);
                            }
                        }
                        // Only ids 28..39, ids up to 16 and id 60 can change quantity. These cover
                        // every id either list holds.
                        if ((key == -3 || key == Canvas.KEY_NUM4) && (shopItems[shopRow + shopScroll][3] >= 28
                                && shopItems[shopRow + shopScroll][3] <= 39 || shopItems[shopRow + shopScroll][3] <= 16
                                || shopItems[shopRow + shopScroll][3] == 60)) {
                            // When the quantity was already 0, the decrement goes to -1, no price
                            // is taken off, and the value is set back to 0.
                            shopItems[shopRow + shopScroll][1]--;
                            if (shopItems[shopRow + shopScroll][1] >= 0) {
                                if (shopCursor == 0) {
                                    shopTotal -= shopItems[shopRow + shopScroll][2];
                                }
                                if (shopCursor == 1) {
                                    shopTotal -= shopItems[shopRow + shopScroll][2];
                                }
                            }
                            if (shopItems[shopRow + shopScroll][1] <= 0) {
                                shopItems[shopRow + shopScroll][1] = 0;
                            }
                            if (shopTotal <= 0) {
                                shopTotal = 0;
                            }
                        }
                        if ((key == -4 || key == Canvas.KEY_NUM6) && (shopItems[shopRow + shopScroll][3] >= 28
                                && shopItems[shopRow + shopScroll][3] <= 39 || shopItems[shopRow + shopScroll][3] <= 16
                                || shopItems[shopRow + shopScroll][3] == 60)) {
                            // Selling can add only up to the number owned.
                            if (shopCursor == 1 && shopItems[shopRow + shopScroll][1] < game.itemCounts[shopItems[shopRow
                                    + shopScroll][3]]) {
                                shopTotal += shopItems[shopRow + shopScroll][2];
                                shopItems[shopRow + shopScroll][1]++;
                            }
                            // Buying allows up to 99 of an item. Selling is capped at the number
                            // owned.
                            int limit = 99;
                            if (shopCursor == 1) {
                                limit = game.itemCounts[shopItems[shopRow + shopScroll][3]];
                            }
                            if (shopItems[shopRow + shopScroll][1] >= limit) {
                                shopItems[shopRow + shopScroll][1] = limit;
                            }
                            // A purchase is added only if it still fits the money. With price 50
                            // and money 120, presses give totals 50 and 100, and the third press
                            // shows a message instead.
                            if (shopCursor == 0 && shopItems[shopRow + shopScroll][1] < limit) {
                                if (shopTotal + shopItems[shopRow + shopScroll][2] <= game.money) {
                                    shopItems[shopRow + shopScroll][1]++;
                                    shopTotal += shopItems[shopRow + shopScroll][2];
                                    if (shopTotal >= game.money) {
                                        shopTotal = game.money;
                                    }
                                } else {
                                    infoText = new StringBuffer();
                                    infoText.append("\u91d1\u94b1\u4e0d\u591f");
                                }
                            }
                        }
                        // Commit needs at least one row with a quantity above 0. Money and item
                        // counts change by the pending totals in one step.
                        if ((key == -5 || key == -6 || key == Canvas.KEY_NUM5) && hasShopSelection()) {
                            if (shopCursor == 0) {
                                game.money -= shopTotal;
                                shopTotal = 0;
                                for (int k = 0; k < shopItems.length; k++) {
                                    if (shopItems[k][1] > 0) {
                                        game.itemCounts[shopItems[k][3]] += shopItems[k][1];
                                    }
                                }
                            }
                            if (shopCursor == 1) {
                                game.money += shopTotal;
                                shopTotal = 0;
                                for (int k = 0; k < shopItems.length; k++) {
                                    if (shopItems[k][1] > 0) {
                                        game.itemCounts[shopItems[k][3]] -= shopItems[k][1];
                                    }
                                }
                                // After a sale the list is rebuilt, since sold-out items drop out
                                // and counts changed.
                                buildShopItems(0, mode / 5);
                            }
                            shopTotal = 0;
                            shopRow = 0;
                            shopScroll = 0;
                            if (shopItems != null) {
                                for (int k = 0; k < shopItems.length; k++) {
                                    shopItems[k][1] = 0;
                                }
                                describeItem(shopItems[0][3], 0, true, shopCursor == 1, true);
                            } else {
                                infoText = new StringBuffer();
                                infoText.append("\u60a8\u6ca1\u6709\u4efb\u4f55\u7269\u54c1\u80fd\u51fa\u552e.");
                            }
                        }
                        // Quantities are cleared on leaving. shopTotal is reset when a list is
                        // opened again.
                        if (key == -7) {
                            for (int k = 0; k < shopItems.length; k++) {
                                shopItems[k][1] = 0;
                            }
                            shopListOpen = false;
                            shopMainMenu = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when any row has a chosen quantity above 0.
     */
    private boolean hasShopSelection() {
        int count = 0;
        for (int k = 0; k < shopItems.length; k++) {
            if (shopItems[k][1] > 0) {
                count++;
            }
        }
        if (count > 0) {
            return true;
        }
        return false;
    }

    // rows: icon, chosen quantity, unit price, item id
    private void buildShopItems(int buying, int shopKind) {
        shopItems = null;
        // Buy lists use fixed rows with price from each row's last column and id from column 0.
        // Gear takes tier mode - 2. The potion shop ignores the tier.
        if (buying == 1) {
            if (shopKind == 0) {
                // The mode-4 shop has 5 rows: weapons of heroes 0 and 1, then armour, helmet and
                // shoes. The other gear shops list all three heroes' weapons. The tier is mode-2.
                if (mode == 4) {
                    shopItems = new int[5][4];
                    for (int row = 0; row < shopItems.length; row++) {
                        if (row == 0) {
                            shopItems[row][0] = iconIndex(GameData.weapons[row][mode - 2][0]);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = GameData.weapons[row][mode - 2][GameData.weapons[row][mode - 2].length - 1];
                            shopItems[row][3] = GameData.weapons[row][mode - 2][0];
                        }
                        if (row == 1) {
                            shopItems[row][0] = iconIndex(GameData.weapons[row][mode - 2][0]);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = GameData.weapons[row][mode - 2][GameData.weapons[row][mode - 2].length - 1];
                            shopItems[row][3] = GameData.weapons[row][mode - 2][0];
                        }
                        if (row == 2) {
                            shopItems[row][0] = iconIndex(GameData.armors[mode - 2][0]);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = GameData.armors[mode - 2][GameData.armors[mode - 2].length - 1];
                            shopItems[row][3] = GameData.armors[mode - 2][0];
                        }
                        if (row == 3) {
                            shopItems[row][0] = iconIndex(GameData.helmets[mode - 2][0]);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = GameData.helmets[mode - 2][GameData.helmets[mode - 2].length - 1];
                            shopItems[row][3] = GameData.helmets[mode - 2][0];
                        }
                        if (row == 4) {
                            shopItems[row][0] = iconIndex(GameData.shoes[mode - 2][0]);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = GameData.shoes[mode - 2][GameData.shoes[mode - 2].length - 1];
                            shopItems[row][3] = GameData.shoes[mode - 2][0];
                        }
                    }
                    return;
                }
                // Gear modes other than 4 list all three heroes' weapons at the tier, then armor,
                // helmet and shoes: 6 rows.
                shopItems = new int[6][4];
                for (int row = 0; row < shopItems.length; row++) {
                    if (row < 3) {
                        shopItems[row][0] = iconIndex(GameData.weapons[row][mode - 2][0]);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = GameData.weapons[row][mode - 2][GameData.weapons[row][mode - 2].length - 1];
                        shopItems[row][3] = GameData.weapons[row][mode - 2][0];
                    }
                    if (row == 3) {
                        shopItems[row][0] = iconIndex(GameData.armors[mode - 2][0]);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = GameData.armors[mode - 2][GameData.armors[mode - 2].length - 1];
                        shopItems[row][3] = GameData.armors[mode - 2][0];
                    }
                    if (row == 4) {
                        shopItems[row][0] = iconIndex(GameData.helmets[mode - 2][0]);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = GameData.helmets[mode - 2][GameData.helmets[mode - 2].length - 1];
                        shopItems[row][3] = GameData.helmets[mode - 2][0];
                    }
                    if (row == 5) {
                        shopItems[row][0] = iconIndex(GameData.shoes[mode - 2][0]);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = GameData.shoes[mode - 2][GameData.shoes[mode - 2].length - 1];
                        shopItems[row][3] = GameData.shoes[mode - 2][0];
                    }
                }
                return;
            }
            shopItems = new int[countShopPotions()][4];
            for (int row = 0; row < shopItems.length; row++) {
                // Rows 0..2 are hpPotions rows 0..2 (ids 28..30), rows 3..5 are mpPotions rows
                // 0..2 (row + 29 gives 32..34), and rows 6..8 are ids 37..39 priced from
                // otherItemPrices[row - 5].
                if (row + 28 >= 28 && row + 28 <= 30) {
                    shopItems[row][0] = iconIndex(GameData.hpPotions[row][0]);
                    shopItems[row][1] = 0;
                    shopItems[row][2] = GameData.hpPotions[row][GameData.hpPotions[row].length - 1];
                    shopItems[row][3] = GameData.hpPotions[row][0];
                }
                if (row + 29 >= 32 && row + 29 <= 34) {
                    shopItems[row][0] = iconIndex(GameData.mpPotions[row - 3][0]);
                    shopItems[row][1] = 0;
                    shopItems[row][2] = GameData.mpPotions[row - 3][GameData.mpPotions[row - 3].length - 1];
                    shopItems[row][3] = GameData.mpPotions[row - 3][0];
                }
                if (row + 31 >= 37 && row + 31 <= 39) {
                    shopItems[row][0] = iconIndex(row + 31);
                    shopItems[row][1] = 0;
                    shopItems[row][2] = GameData.otherItemPrices[row - 5];
                    shopItems[row][3] = row + 31;
                }
            }
            return;
        }
        // Sell lists hold owned ids in ascending order, priced by sellPrice. They stay null when
        // nothing qualifies, and handleShopKey then shows a fixed message.
        if (buying == 0) {
            if (shopKind == 0) {
                if (countSellableGear() > 0) {
                    shopItems = new int[countSellableGear()][4];
                    int row = 0;
                    for (int k = 0; k < game.itemCounts.length; k++) {
                        if (game.itemCounts[k] > 0 && k < 17) {
                            shopItems[row][0] = iconIndex(k);
                            shopItems[row][1] = 0;
                            shopItems[row][2] = sellPrice(k);
                            shopItems[row][3] = k;
                            row++;
                        }
                    }
                    if (game.itemCounts[60] > 0) {
                        shopItems[row][0] = iconIndex(60);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = sellPrice(60);
                        shopItems[row][3] = 60;
                    }
                    return;
                }
            } else if (countSellablePotions() > 0) {
                shopItems = new int[countSellablePotions()][4];
                int row = 0;
                for (int k = 0; k < game.itemCounts.length; k++) {
                    if (game.itemCounts[k] > 0 && k >= 28 && k <= 39 && k != 31 && k != 35 && k != 36) {
                        shopItems[row][0] = iconIndex(k);
                        shopItems[row][1] = 0;
                        shopItems[row][2] = sellPrice(k);
                        shopItems[row][3] = k;
                        row++;
                    }
                }
            }
        }
    }

    // Weapons 0..2 are hero 0's rows 0..2, 3..4 hero 2's rows 0..1 and 5..7 hero 1's rows 0..2.
    private static int weaponRow(int item) {
        // 6 gives row 1 and 4 gives row 1, and 0..2 stay as they are.
        return item >= 5 ? item - 5 : item >= 3 ? item - 3 : item;
    }

    /**
     * Returns half the list price with integer division, for the ids the sell lists hold. Id 60
     * has a fixed 1000 and sells for 500, and unmapped ids give 0.
     */
    private static int sellPrice(int item) {
        int price = 0;
        if (item >= 0 && item <= 2) {
            price = GameData.weapons[0][item % 3][GameData.weapons[0][item % 3].length - 1];
        }
        if (item == 3) {
            price = GameData.weapons[2][0][GameData.weapons[2][0].length - 1];
        }
        if (item == 4) {
            price = GameData.weapons[2][1][GameData.weapons[2][1].length - 1];
        }
        if (item >= 5 && item <= 7) {
            // Weapons 5..7 are rows 0..2 of hero 1's weapons[1].
            price = GameData.weapons[1][item % 5][GameData.weapons[1][item % 5].length - 1];
        }
        if (item >= 8 && item <= 10) {
            price = GameData.armors[item - 8][GameData.armors[item - 8].length - 1];
        }
        if (item >= 11 && item <= 13) {
            price = GameData.helmets[item - 11][GameData.helmets[item - 11].length - 1];
        }
        if (item >= 14 && item <= 16) {
            price = GameData.shoes[item - 14][GameData.shoes[item - 14].length - 1];
        }
        if (item >= 28 && item <= 31) {
            price = GameData.hpPotions[item - 28][GameData.hpPotions[item - 28].length - 1];
        }
        if (item >= 32 && item <= 34) {
            price = GameData.mpPotions[item - 32][GameData.mpPotions[item - 32].length - 1];
        }
        if (item >= 36 && item <= 39) {
            // Ids 37..39 read otherItemPrices 1..3, the same entries the potion buy list charges.
            price = GameData.otherItemPrices[item - 36];
        }
        if (item == 60) {
            price = 1000;
        }
        return price / 2;
    }
}
