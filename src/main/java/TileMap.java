/*
 * Draws a scrolling tile map for a 240x320 screen and loads the data for it. loadMap reads a
 * per-map binary resource into the layer-0 tile grid, the layer-1 animation and actor markers, and
 * the lookup tables, and adds an Actor to the canvas list for each actor marker. loadFlips then
 * builds transformed images for the frame ids that the map lists. Each paint call clamps the
 * camera to the map and draws the visible layer-0 tiles. It then walks a wider window row by row,
 * drawing animations, the hero and actors so later rows cover earlier ones, and last adds the
 * location label and the hand cursor. Every drawn piece is looked up through frameTable, whose
 * entries point into the shared static sheets array, so sheets must be filled before paint or
 * loadFlips runs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap {
    /**
     * Grid indexed [row][col][layer], sized mapRows by mapCols by 2 in loadMap. Layer 0 holds a
     * 1-based tile id, where 0 means empty. On layer 1, a positive value is a 1-based index into
     * animFrames, and a value from -5 down to -239 marks a cell where an actor was added and where
     * actors are drawn.
     */
    public short[][][] cells;
    public int tileSize;
    /**
     * Shared by every TileMap and never assigned in this class. The first element of each
     * frameTable entry indexes it, so it must hold an image for every sheet index the used entries
     * name.
     */
    public static Image[] sheets;
    /**
     * Top row and left column of the layer-0 window, recomputed on every active paint from the
     * camera offset.
     */
    public int firstRow;
    public int firstCol;
    /**
     * Pixel offset added to map coordinates to get screen coordinates. After paint's clamping it
     * lies between -(mapCols*16-240) and 0 on a map at least as wide as the screen, so -camX is
     * the map x shown at the left screen edge. camY works the same way with mapRows and 320.
     */
    public int camX;
    public int camY;
    public int viewRows;
    public int viewCols;
    public short mapRows;
    public short mapCols;
    /**
     * One extra row or column is drawn while the view is not pinned to the bottom or right map
     * edge, because a scroll offset that is not a multiple of 16 leaves a partly visible row or
     * column past the last full one. paint sets these to 0 at the edge, and colExtra goes negative
     * on narrow maps.
     */
    public int rowExtra;
    public int colExtra;
    private MainCanvas canvas;
    /**
     * Cycles 0, 1, 2 while canvas.collided is set; phase 0 draws the cursor 5 pixels lower than
     * phases 1 and 2.
     */
    private int indicatorPhase = 0;
    /**
     * Filled by loadMap from a one-byte count followed by one signed byte per entry.
     */
    public int[] levelIds;
    public Image bufferA;
    public Image bufferB;
    /**
     * Animation clock advanced once per active paint and wrapped to 0..11. Each animation takes
     * its frame as animTick modulo its own frame count, so all animations advance on the same
     * ticks.
     */
    private int animTick;
    /**
     * Indexed by canvas.stage when the location label is drawn, so stage must stay within these 25
     * entries.
     */
    public String[] locationNames = {
        "佛土之村", "佛土之村", "武器店", "杂货店", "唐家岭", "董军大阵", "民宅", "聚铁山",
        "申屠岭", "汜水关前", "楼桑村北", "客栈大厅", "村长家", "客栈里间", "桃园", "楼桑村南",
        "大禹山山寨", "无尘观大厅", "无尘观二楼", "无尘观内室", "山洞", "河东庄", "陈留城",
        "议事厅", "汜水关内"
    };
    /**
     * Each entry describes one image piece as {index into sheets, source x, source y, width,
     * height}, with an optional sixth value. Layer-0 tiles and animation parts both refer to
     * entries by position, so inserting or removing an entry shifts every id stored in the map
     * files. A sixth value makes drawAnimFrame use the frameImages slot built by loadFlips instead
     * of cutting the piece from the sheet, while drawTile passes that value on to
     * MainCanvas.drawImageClipped.
     */
    public short[][] frameTable = {
        {12, 16, 16, 16, 16}, {12, 0, 96, 16, 16}, {12, 16, 96, 16, 16}, {12, 32, 96, 16, 16},
        {12, 0, 112, 16, 16}, {12, 16, 112, 16, 16}, {12, 32, 112, 16, 16}, {12, 0, 128, 16, 16},
        {12, 16, 128, 16, 16}, {12, 32, 128, 16, 16}, {12, 80, 128, 16, 16}, {12, 0, 48, 16, 16},
        {12, 0, 64, 16, 16}, {12, 0, 80, 16, 16}, {12, 16, 80, 16, 16}, {12, 16, 64, 16, 16},
        {12, 16, 48, 16, 16}, {12, 0, 48, 16, 16, 4}, {12, 0, 64, 16, 16, 4}, {12, 0, 80, 16, 16, 4},
        {12, 80, 16, 16, 16}, {12, 80, 16, 16, 16, 4}, {12, 80, 32, 16, 16},
        {12, 80, 32, 16, 16, 4}, {25, 0, 0, 82, 70}, {30, 0, 0, 25, 20}, {26, 84, 15, 13, 15},
        {26, 70, 15, 13, 16}, {26, 28, 30, 12, 13}, {8, 0, 0, 61, 56}, {48, 0, 0, 33, 28, 4},
        {13, 0, 0, 30, 32}, {26, 28, 0, 16, 13}, {26, 56, 0, 16, 14}, {26, 73, 0, 17, 14},
        {76, 0, 0, 30, 36}, {76, 0, 0, 30, 37}, {76, 31, 1, 30, 36}, {76, 62, 1, 30, 36},
        {76, 93, 1, 30, 36}, {76, 124, 1, 30, 36}, {76, 0, 38, 30, 37}, {76, 31, 39, 30, 36},
        {76, 62, 39, 30, 36}, {76, 93, 39, 30, 36}, {76, 124, 39, 30, 36}, {76, 6, 76, 19, 37, 4},
        {76, 36, 77, 20, 36, 4}, {76, 67, 77, 22, 36, 4}, {76, 97, 77, 23, 36, 4},
        {76, 128, 77, 24, 36, 4}, {76, 6, 76, 19, 37}, {76, 36, 77, 20, 36},
        {76, 67, 77, 22, 36}, {76, 97, 77, 23, 36}, {76, 128, 77, 24, 36},
        {77, 0, 0, 30, 36}, {77, 31, 1, 30, 35}, {77, 62, 1, 30, 35}, {77, 93, 1, 30, 35},
        {77, 124, 1, 30, 35}, {77, 0, 37, 30, 36}, {77, 31, 38, 30, 35}, {77, 62, 38, 30, 35},
        {77, 93, 38, 30, 35}, {77, 124, 38, 30, 35}, {77, 4, 74, 17, 36, 4},
        {77, 33, 74, 20, 36, 4}, {77, 64, 75, 22, 35, 4}, {77, 92, 74, 21, 36, 4},
        {77, 123, 75, 22, 35, 4}, {77, 4, 74, 17, 36}, {77, 33, 74, 23, 36},
        {77, 64, 75, 22, 35}, {77, 92, 74, 21, 36}, {77, 123, 75, 22, 35},
        {26, 84, 14, 13, 16}, {26, 28, 30, 13, 13}, {48, 0, 0, 33, 28}, {28, 0, 0, 31, 19},
        {26, 43, 32, 36, 11}, {46, 0, 0, 65, 37}, {46, 0, 0, 65, 37, 4}, {47, 0, 0, 32, 42, 4},
        {47, 0, 0, 32, 42}, {26, 11, 0, 16, 18}, {26, 27, 14, 13, 10}, {64, 64, 0, 16, 16},
        {64, 80, 0, 16, 16}, {64, 64, 16, 16, 16}, {64, 64, 32, 16, 16}, {64, 80, 32, 16, 16},
        {64, 64, 32, 16, 16, 4}, {64, 64, 16, 16, 16, 4}, {64, 64, 0, 16, 16, 4},
        {64, 64, 48, 16, 16}, {64, 64, 64, 16, 16}, {64, 80, 64, 16, 16}, {64, 80, 48, 16, 16},
        {64, 64, 48, 16, 16, 4}, {64, 64, 64, 16, 16, 4}, {64, 0, 64, 16, 16, 4},
        {64, 0, 64, 16, 16}, {64, 16, 64, 16, 16}, {64, 16, 64, 16, 16, 4}, {63, 0, 0, 82, 70},
        {64, 33, 64, 29, 32}, {62, 0, 0, 14, 15}, {62, 14, 0, 14, 15}, {32, 0, 0, 30, 34},
        {32, 31, 0, 30, 35}, {32, 62, 1, 30, 34}, {32, 93, 0, 30, 35}, {32, 125, 1, 29, 34},
        {32, 0, 35, 30, 36}, {32, 31, 35, 30, 36}, {32, 62, 36, 30, 35}, {32, 93, 35, 30, 36},
        {32, 124, 36, 30, 35}, {32, 0, 71, 29, 35, 4}, {32, 0, 71, 30, 35, 4},
        {32, 31, 71, 30, 35, 4}, {32, 62, 72, 30, 34, 4}, {32, 93, 71, 30, 35, 4},
        {32, 123, 71, 31, 35, 4}, {32, 0, 71, 29, 35}, {32, 31, 71, 30, 35},
        {32, 62, 72, 30, 34}, {32, 93, 71, 30, 35}, {32, 123, 71, 31, 35},
        {78, 0, 0, 34, 37}, {78, 35, 1, 34, 36}, {78, 70, 1, 34, 36}, {78, 105, 1, 34, 36},
        {78, 140, 1, 34, 36}, {78, 0, 37, 34, 37}, {78, 35, 38, 34, 36}, {78, 70, 37, 34, 36},
        {78, 105, 37, 34, 36}, {78, 140, 37, 34, 36}, {78, 8, 75, 20, 36, 4}, {78, 45, 76, 20, 35, 4},
        {78, 79, 76, 20, 35, 4}, {78, 112, 76, 21, 35, 4}, {78, 145, 76, 23, 35, 4},
        {78, 8, 75, 20, 36}, {78, 45, 76, 20, 35}, {78, 79, 76, 20, 35}, {78, 112, 76, 21, 35},
        {78, 145, 76, 23, 35}, {64, 32, 0, 16, 16}, {64, 32, 16, 16, 16}, {64, 48, 0, 16, 16},
        {64, 48, 16, 16, 16}, {64, 32, 32, 16, 16}, {64, 48, 32, 16, 16}, {64, 32, 48, 16, 16},
        {64, 48, 48, 16, 16}, {11, 48, 0, 16, 16}, {33, 16, 16, 16, 16}, {33, 0, 16, 16, 16},
        {33, 32, 16, 16, 16}, {33, 16, 0, 16, 16}, {33, 32, 0, 16, 16, 4}, {33, 0, 16, 16, 16, 4},
        {33, 16, 16, 16, 16, 4}, {33, 32, 0, 16, 16}, {31, 15, 42, 16, 17}, {31, 0, 15, 16, 25},
        {31, 17, 16, 14, 24}, {27, 0, 1, 31, 23}, {11, 16, 0, 16, 64}, {11, 0, 0, 16, 64},
        {11, 32, 0, 16, 64}, {11, 40, 16, 8, 33}, {18, 0, 0, 55, 44}, {34, 0, 6, 17, 44},
        {34, 15, 6, 17, 44}, {31, 38, 0, 11, 12}, {34, 32, 12, 17, 38}, {34, 32, 12, 17, 18},
        {34, 32, 0, 17, 18}, {36, 0, 0, 19, 23}, {37, 0, 0, 29, 40}, {31, 13, 0, 24, 15},
        {38, 0, 0, 38, 21}, {39, 0, 0, 37, 25}, {40, 0, 0, 22, 29}, {41, 0, 0, 26, 24},
        {42, 0, 0, 16, 18}, {43, 0, 0, 44, 32}, {55, 0, 16, 16, 64}, {55, 0, 16, 16, 64, 4},
        {55, 0, 0, 16, 16}, {11, 0, 0, 16, 8}, {81, 0, 0, 30, 34}, {35, 0, 32, 16, 16},
        {35, 16, 32, 16, 16}, {35, 32, 32, 16, 16}, {35, 0, 48, 16, 16}, {35, 16, 48, 16, 16},
        {35, 32, 48, 16, 16}, {35, 0, 16, 16, 16}, {35, 0, 0, 16, 16}, {35, 16, 16, 16, 16},
        {35, 0, 16, 16, 16, 4}, {35, 0, 0, 16, 16, 4}, {35, 16, 0, 16, 16, 4},
        {11, 80, 0, 16, 64}, {11, 64, 0, 16, 64}, {11, 96, 0, 16, 64}, {31, 50, 0, 12, 12},
        {6, 0, 0, 42, 33}, {31, 58, 15, 20, 31}, {19, 0, 0, 53, 50}, {22, 0, 0, 19, 29},
        {4, 0, 0, 32, 47}, {82, 0, 0, 30, 37}, {82, 0, 0, 30, 34}, {79, 1, 0, 29, 37},
        {79, 0, 0, 30, 37}, {79, 31, 1, 30, 36}, {79, 62, 1, 30, 36}, {79, 93, 1, 30, 36},
        {79, 124, 1, 30, 36}, {79, 0, 37, 30, 37}, {79, 1, 37, 29, 37}, {79, 31, 38, 30, 36},
        {79, 62, 38, 30, 36}, {79, 93, 38, 30, 36}, {79, 124, 38, 30, 36}, {79, 7, 74, 17, 35, 4},
        {79, 7, 74, 17, 36, 4}, {79, 37, 75, 18, 34, 4}, {79, 68, 75, 19, 34, 4},
        {79, 97, 75, 20, 34, 4}, {79, 127, 75, 21, 34, 4}, {79, 7, 74, 17, 35},
        {79, 37, 75, 18, 34}, {79, 68, 75, 19, 34}, {79, 97, 75, 20, 34}, {79, 127, 75, 21, 34},
        {12, 32, 160, 16, 16, 4}, {12, 0, 0, 16, 16}, {12, 32, 0, 16, 16}, {12, 32, 16, 16, 16},
        {12, 32, 32, 16, 16}, {12, 48, 16, 16, 16}, {12, 48, 0, 16, 16}, {12, 48, 32, 16, 16},
        {12, 32, 0, 16, 16, 4}, {12, 32, 16, 16, 16, 4}, {12, 32, 32, 16, 16, 4},
        {12, 64, 64, 16, 16}, {12, 64, 80, 16, 16}, {12, 64, 80, 16, 16, 4},
        {12, 64, 64, 16, 16, 4}, {12, 80, 112, 16, 16}, {12, 16, 0, 16, 16}, {12, 0, 16, 16, 16},
        {12, 0, 32, 16, 16}, {12, 16, 32, 16, 16}, {12, 0, 0, 16, 16, 4}, {12, 0, 16, 16, 16, 4},
        {12, 0, 32, 16, 16, 4}, {12, 32, 144, 16, 16}, {12, 32, 160, 16, 16},
        {12, 80, 48, 16, 16}, {12, 80, 64, 16, 16}, {12, 32, 144, 16, 16, 4},
        {12, 64, 144, 16, 16}, {12, 80, 160, 16, 16}, {12, 80, 144, 16, 16, 5},
        {12, 80, 144, 16, 16}, {12, 48, 64, 16, 16}, {17, 0, 0, 63, 61}, {61, 0, 0, 61, 56},
        {26, 28, 0, 14, 13}, {26, 42, 32, 37, 11}, {65, 32, 0, 16, 16}, {65, 48, 0, 16, 16},
        {65, 32, 16, 16, 16}, {65, 32, 32, 16, 16}, {65, 48, 32, 16, 16},
        {65, 32, 32, 16, 16, 4}, {65, 32, 16, 16, 16, 4}, {65, 32, 0, 16, 16, 4},
        {65, 32, 48, 16, 16}, {65, 32, 64, 16, 16}, {65, 48, 64, 16, 16},
        {65, 48, 48, 16, 16}, {65, 32, 48, 16, 16, 4}, {65, 32, 64, 16, 16, 4},
        {65, 21, 0, 11, 11}, {65, 13, 0, 8, 9}, {65, 22, 11, 9, 8}, {65, 12, 10, 9, 8},
        {97, 0, 0, 18, 22}, {10, 38, 0, 26, 17, 4}, {29, 0, 0, 30, 36}, {29, 31, 0, 30, 36},
        {29, 62, 1, 30, 36}, {29, 93, 0, 30, 36}, {29, 124, 1, 30, 36}, {29, 0, 36, 31, 35},
        {29, 31, 36, 30, 35}, {29, 61, 37, 31, 34}, {29, 93, 36, 30, 35}, {29, 124, 37, 30, 34},
        {29, 4, 71, 25, 35, 4}, {29, 36, 71, 24, 35, 4}, {29, 64, 72, 27, 34, 4},
        {29, 97, 71, 25, 35, 4}, {29, 126, 72, 28, 34, 4}, {29, 4, 71, 25, 35},
        {29, 35, 71, 25, 35}, {29, 64, 72, 27, 34}, {29, 97, 71, 25, 35},
        {29, 126, 72, 28, 34}, {73, 0, 0, 33, 35}, {73, 0, 0, 33, 34}, {73, 32, 1, 33, 34},
        {73, 66, 1, 32, 34}, {73, 99, 1, 32, 34}, {73, 132, 1, 32, 34}, {73, 0, 35, 32, 35},
        {73, 33, 36, 32, 34}, {73, 66, 36, 32, 34}, {73, 99, 36, 32, 34}, {73, 132, 36, 32, 34},
        {73, 0, 0, 32, 35}, {80, 0, 0, 30, 37}, {11, 48, 16, 16, 16}, {11, 16, 64, 16, 16},
        {11, 64, 80, 16, 16}, {11, 0, 64, 16, 32}, {11, 16, 80, 16, 16}, {11, 48, 32, 16, 32},
        {11, 80, 0, 16, 32}, {11, 64, 0, 16, 16}, {11, 96, 0, 16, 32}, {26, 11, 20, 16, 19},
        {26, 45, 0, 11, 16}, {20, 0, 0, 21, 29}, {83, 0, 0, 30, 37}, {12, 0, 144, 16, 16},
        {12, 16, 144, 16, 16}, {12, 0, 160, 16, 16}, {12, 48, 160, 16, 16}, {12, 64, 160, 16, 16},
        {12, 64, 48, 16, 16, 4}, {12, 48, 128, 16, 16}, {12, 48, 112, 16, 16, 4},
        {12, 16, 160, 16, 16}, {12, 48, 160, 16, 16, 4}, {12, 48, 112, 16, 16},
        {12, 64, 128, 16, 16}, {12, 0, 144, 16, 16, 4}, {12, 64, 48, 16, 16},
        {12, 64, 32, 16, 16}, {12, 64, 32, 16, 16, 4}, {12, 64, 112, 16, 16},
        {12, 80, 144, 16, 16, 4}, {60, 0, 0, 16, 16}, {60, 16, 0, 16, 16},
        {60, 0, 16, 16, 16}, {60, 16, 16, 16, 16}, {12, 80, 0, 16, 16},
        {12, 64, 0, 16, 16}, {12, 64, 16, 16, 16}, {10, 0, 0, 8, 17}, {10, 8, 0, 10, 31},
        {65, 22, 0, 8, 9}, {65, 14, 0, 7, 9}, {65, 11, 10, 9, 9}, {61, 0, 0, 61, 56, 4},
        {92, 0, 0, 32, 38}, {92, 33, 1, 32, 37}, {92, 66, 1, 32, 37}, {92, 99, 1, 32, 37},
        {92, 132, 1, 32, 37}, {99, 1, 0, 17, 15}, {12, 64, 112, 16, 16, 4}, {84, 0, 0, 31, 37},
        {5, 0, 0, 61, 86}, {10, 37, 0, 27, 26}, {26, 0, 0, 10, 31}, {9, 0, 0, 76, 67},
        {65, 22, 0, 8, 10}, {50, 0, 0, 10, 20}, {10, 38, 0, 26, 17}, {10, 17, 0, 21, 25},
        {93, 0, 36, 30, 37}, {53, 16, 0, 16, 16}, {53, 0, 0, 16, 16}, {53, 0, 16, 16, 16},
        {53, 16, 16, 16, 16}, {53, 0, 32, 16, 16}, {53, 16, 32, 16, 16}, {31, 42, 13, 15, 7},
        {31, 32, 15, 9, 8}, {34, 32, 12, 15, 18}, {34, 32, 0, 16, 18}, {0, 0, 0, 40, 36},
        {31, 1, 0, 11, 9}, {31, 32, 24, 9, 8}, {44, 0, 0, 24, 16}, {31, 42, 21, 16, 14},
        {31, 63, 0, 10, 14}, {31, 58, 15, 20, 14}, {21, 0, 0, 21, 25}, {22, 0, 0, 19, 29, 4},
        {20, 0, 0, 21, 29, 4}, {94, 0, 0, 30, 37}, {94, 31, 0, 17, 36, 4}, {70, 0, 0, 30, 37},
        {70, 31, 1, 30, 36}, {70, 62, 1, 30, 36}, {70, 93, 1, 30, 36}, {70, 124, 1, 30, 36},
        {70, 0, 38, 30, 37}, {70, 31, 39, 30, 36}, {70, 62, 39, 30, 36}, {70, 93, 39, 30, 36},
        {70, 124, 39, 30, 36}, {70, 5, 76, 19, 36, 4}, {70, 38, 77, 20, 35, 4},
        {70, 70, 77, 19, 35, 4}, {70, 101, 77, 20, 35, 4}, {70, 130, 77, 21, 35, 4},
        {70, 5, 76, 19, 36}, {70, 38, 77, 20, 35}, {70, 70, 77, 19, 35}, {70, 101, 77, 20, 35},
        {70, 130, 77, 21, 35}, {35, 32, 16, 16, 16}, {35, 32, 0, 16, 16}, {34, 0, 6, 17, 44, 4},
        {95, 0, 0, 32, 37}, {95, 33, 1, 32, 36}, {95, 66, 1, 32, 36}, {95, 99, 1, 32, 36},
        {95, 132, 1, 32, 36}, {95, 0, 38, 32, 37}, {95, 33, 39, 32, 36}, {95, 66, 39, 32, 36},
        {95, 99, 39, 32, 36}, {95, 132, 39, 32, 36}, {95, 7, 76, 17, 35, 4}, {95, 41, 77, 18, 34, 4},
        {95, 75, 77, 18, 34, 4}, {95, 108, 77, 19, 34, 4}, {95, 141, 77, 19, 34, 4},
        {95, 7, 76, 17, 35}, {95, 41, 77, 18, 34}, {95, 75, 77, 18, 34}, {95, 108, 77, 19, 34},
        {95, 141, 77, 19, 34}, {71, 0, 0, 30, 36}, {54, 0, 0, 48, 32}, {51, 1, 1, 60, 60},
        {52, 0, 0, 39, 58}, {10, 37, 0, 27, 17}, {45, 0, 0, 48, 26}, {24, 0, 0, 76, 67},
        {65, 22, 11, 9, 9}, {65, 12, 10, 9, 9}, {58, 19, 0, 14, 42}, {65, 48, 48, 16, 10},
        {87, 0, 0, 30, 37}, {33, 48, 0, 16, 16}, {11, 64, 16, 16, 16}, {33, 0, 0, 16, 16, 4},
        {33, 48, 16, 16, 16}, {33, 0, 0, 16, 16}, {35, 16, 0, 16, 16}, {11, 48, 64, 16, 64},
        {11, 64, 96, 16, 32}, {11, 32, 64, 16, 64}, {11, 42, 89, 8, 33}, {11, 46, 74, 8, 33},
        {56, 0, 0, 22, 19}, {57, 0, 0, 33, 64}, {57, 0, 0, 33, 64, 4}, {11, 0, 96, 32, 32, 4},
        {11, 64, 64, 16, 16, 4}, {11, 32, 80, 16, 48}, {11, 32, 64, 16, 32}, {11, 48, 80, 16, 48},
        {11, 48, 64, 16, 32}, {57, 0, 0, 32, 64, 4}, {31, 46, 39, 15, 21}, {85, 0, 0, 30, 38},
        {64, 0, 32, 16, 16}, {64, 16, 32, 16, 16}, {64, 0, 48, 16, 16},
        {64, 16, 48, 16, 16}, {12, 80, 160, 16, 16, 4}, {65, 64, 0, 16, 16}, {65, 80, 0, 16, 16},
        {65, 64, 16, 16, 16}, {65, 64, 32, 16, 16}, {65, 80, 32, 16, 16}, {65, 64, 32, 16, 16, 4},
        {65, 64, 16, 16, 16, 4}, {65, 64, 0, 16, 16, 4}, {65, 64, 48, 16, 16},
        {65, 64, 64, 16, 16}, {65, 80, 64, 16, 16}, {65, 80, 48, 16, 16},
        {65, 64, 48, 16, 16, 4}, {65, 64, 64, 16, 16, 4}, {65, 0, 21, 16, 16, 4},
        {65, 0, 20, 16, 16}, {65, 16, 21, 16, 16}, {65, 16, 21, 16, 16, 4},
        {65, 0, 39, 32, 34, 4}, {65, 81, 18, 14, 12}, {31, 0, 41, 14, 19}, {31, 0, 46, 14, 14},
        {65, 0, 39, 32, 34}, {98, 0, 0, 32, 43}, {15, 0, 0, 56, 35}, {14, 0, 0, 62, 39},
        {16, 0, 0, 48, 25}, {12, 0, 160, 16, 16, 4}, {1, 0, 0, 56, 86}, {2, 0, 0, 32, 76},
        {3, 0, 0, 32, 76}, {2, 33, 1, 10, 59}, {7, 0, 0, 97, 88}, {23, 0, 0, 81, 84},
        {58, 0, 0, 18, 42}, {2, 33, 1, 10, 59, 4}, {26, 50, 16, 19, 12}, {10, 8, 0, 9, 31, 4},
        {49, 0, 0, 10, 19}, {90, 0, 0, 30, 37}, {74, 0, 0, 34, 37}, {91, 0, 0, 32, 37},
        {96, 0, 0, 32, 37}, {35, 32, 0, 16, 16, 4}, {11, 96, 64, 16, 64},
        {11, 80, 64, 16, 64}, {59, 0, 0, 16, 64}, {72, 0, 0, 28, 37}, {75, 0, 0, 32, 37},
        {86, 0, 0, 33, 37}, {69, 0, 0, 16, 16}, {69, 0, 16, 16, 16}, {69, 16, 0, 16, 16},
        {69, 0, 0, 16, 16, 4}, {69, 0, 16, 16, 16, 4}, {69, 16, 16, 16, 16, 4},
        {69, 32, 0, 16, 16}, {69, 32, 0, 16, 16, 4}, {69, 48, 0, 16, 16}, {66, 0, 0, 16, 80},
        {66, 32, 0, 16, 80}, {66, 16, 0, 16, 80}, {66, 48, 0, 32, 32}, {66, 48, 32, 32, 48},
        {67, 1, 0, 17, 46, 4}, {67, 1, 0, 17, 46}, {68, 0, 16, 16, 80}, {68, 0, 0, 16, 16},
        {68, 0, 16, 16, 80, 4}, {89, 0, 0, 28, 37}, {88, 0, 0, 50, 43}
    };
    /**
     * One cache slot per frameTable entry, filled only by loadFlips. Its size comes from
     * frameTable, so frameTable must stay declared above it: field initializers run in textual
     * order, and frameTable would still be null otherwise.
     */
    public Image[] frameImages = new Image[frameTable.length];
    /**
     * frameTable ids whose transformed images loadFlips builds; loadMap reads them as a four-byte
     * count followed by shorts.
     */
    public short[] flipIds;
    /**
     * Maps a layer-0 tile id v to a frameTable index stored at position (v-1)*2. paint reads only
     * these even positions, so for tile id 3 the entry is tileFrameIndex[4].
     */
    public short[] tileFrameIndex;
    /**
     * Indexed [animation][frame], each frame being a flat list of triples (frameTable id, x
     * offset, y offset). The offsets place the part's center relative to the center of its
     * 16-pixel cell.
     */
    public short[][][] animFrames;
    /**
     * Loaded as four nested levels, each preceded by its own short count.
     */
    public short[][][][] animSets;

    public TileMap() {
    }

    /**
     * The screen shows viewRows (20) rows and viewCols (15) columns of 16-pixel tiles.
     */
    public TileMap(MainCanvas canvas) {
        this.canvas = canvas;
        tileSize = 16;
        rowExtra = 1;
        colExtra = 1;
        viewRows = 20;
        viewCols = 15;
        bufferA = Image.createImage(240, 320);
        bufferA.getGraphics();
        bufferB = Image.createImage(240, 320);
        bufferB.getGraphics();
    }

    /**
     * Sets the camera so the map point (focusX, focusY) lands at the screen center (120, 160); for
     * example, focus (300, 200) gives camX -180 and camY -40. It does no edge clamping, and the
     * next active paint recomputes both values.
     */
    public final void centerOn(int focusX, int focusY) {
        camX = -(focusX - 120);
        camY = -(focusY - 160);
    }

    /**
     * Draws the map only while canvas.pageActive is set; the collision cursor is drawn whenever
     * canvas.collided is set. The order is fixed: layer-0 tiles first so everything else covers
     * them, then layer-1 animations, hero and actors, then the label and cursor on top.
     */
    public final void paint(Graphics graphics, int focusX, int focusY) {
        if (canvas.pageActive) {
            camX = -(focusX - 120);
            camY = -(focusY - 160);

            // Clamp at the top and left edges so no area before the map origin is shown.
            if (camX >= 0) {
                camX = 0;
            }
            if (camY >= 0) {
                camY = 0;
            }

            // Clamp at the bottom edge. With mapRows 30 the limit is -(480-320) = -160: a focusY
            // of 400 gives camY -240, which is pinned to -160 with no extra row, so rows 10 to 29
            // fill the screen exactly. On a map shorter than the screen the limit is positive; for
            // 15 rows camY becomes 80, which places the map against the bottom of the screen.
            if (camY > -(mapRows * 16 - 320)) {
                rowExtra = 1;
            } else {
                camY = -(mapRows * 16 - 320);
                rowExtra = 0;
            }

            // Same clamp for the right edge. A map narrower than 15 columns gets a positive camX
            // and sits against the right side of the screen.
            if (camX > -(mapCols * 16 - 240)) {
                colExtra = 1;
            } else {
                camX = -(mapCols * 16 - 240);
                colExtra = 0;
            }

            // camX and camY are never positive after clamping, except on a map shorter or narrower
            // than the screen, so the tile index is the magnitude of the pixel offset divided by 16.
            firstRow = toTileIndex(camY);
            firstCol = toTileIndex(camX);
            // Maps narrower than the screen are drawn from column 0 to the last column.
            if (mapCols < viewCols) {
                firstCol = 0;
                // colExtra becomes negative; 10 columns gives -5, so the column loop bound 0 + 15
                // - 5 stops after the last column, 9.
                colExtra = mapCols - viewCols;
            }

            // A map shorter than the screen is drawn from row 0 to its last row; the column bounds
            // still come from firstCol and colExtra.
            if (mapRows < viewRows) {
                firstRow = 0;
                for (int row = firstRow; row < mapRows; row++) {
                    for (int col = firstCol; col < firstCol + viewCols + colExtra; col++) {
                        // Empty cells (0) are skipped. The stored tile id is 1-based and goes
                        // through tileFrameIndex before reaching frameTable.
                        if (cells[row][col][0] > 0) {
                            drawTile(graphics,
                                    camX + tileSize * col,
                                    camY + tileSize * row,
                                    frameTable[tileFrameIndex[(cells[row][col][0] - 1) * 2]],
                                    sheets);
                        }
                    }
                }
            } else {
                // A camY of -100 gives firstRow 6 and rowExtra 1, so rows 6 to 26 are drawn. That
                // is 21 rows, because the 4-pixel remainder of 100 over 16 leaves row 26 partly
                // visible.
                for (int row = firstRow; row < firstRow + viewRows + rowExtra; row++) {
                    for (int col = firstCol; col < firstCol + viewCols + colExtra; col++) {
                        if (cells[row][col][0] > 0) {
                            drawTile(graphics,
                                    camX + tileSize * col,
                                    camY + tileSize * row,
                                    frameTable[tileFrameIndex[(cells[row][col][0] - 1) * 2]],
                                    sheets);
                        }
                    }
                }
            }

            // The overlay pass scans a wider window than the tiles, starting 2 rows above and 3
            // columns to the left. An animation part or sprite anchored on an off-screen cell can
            // be larger than a tile and still reach into view.
            int startRow = firstRow - 2;
            int startCol = firstCol - 3;
            if (startRow <= 0) {
                startRow = 0;
            }
            if (startCol <= 0) {
                startCol = 0;
            }

            // When the start is not clamped, +6 after a top margin of 2 leaves 4 rows below the
            // tile window, and +5 after a left margin of 3 leaves 2 columns past it. Both bounds
            // are then cut to the map size.
            int endRow = startRow + viewRows + rowExtra + 6;
            int endCol = startCol + viewCols + colExtra + 5;
            if (endRow >= mapRows) {
                endRow = mapRows;
            }
            if (endCol >= mapCols) {
                endCol = mapCols;
            }

            // animTick wraps at 12. A 4-frame animation at tick 9 shows frame 1, and a 5-frame one
            // shows frames 0 and 1 at ticks 10 and 11 before restarting at 0.
            animTick++;
            animTick %= 12;

            // Row-major order gives depth: whatever is drawn for a later row covers what was drawn
            // for earlier rows. Within a cell, the animation comes before the hero and actors.
            for (int row = startRow; row < endRow; row++) {
                for (int col = startCol; col < endCol; col++) {
                    if (cells[row][col][1] > 0) {
                        // frameIdx is chosen per cell from the shared clock, so all cells using
                        // the same animation show the same frame.
                        int frameIdx = animTick % animFrames[cells[row][col][1] - 1].length;
                        for (int k = 0; k < animFrames[cells[row][col][1] - 1][frameIdx].length / 3; k++) {
                            short w = frameTable[animFrames[cells[row][col][1] - 1][frameIdx][k * 3]][3];
                            short h = frameTable[animFrames[cells[row][col][1] - 1][frameIdx][k * 3]][4];
                            // Visibility is tested in map coordinates, part by part, using the
                            // same centering as drawAnimFrame: cell origin plus offset, minus half
                            // the size, plus 8. Each part that passes causes drawAnimFrame to be
                            // called for the whole frame of this cell, with all its parts.
                            if (isOnScreen(
                                    tileSize * col + animFrames[cells[row][col][1] - 1][frameIdx][k * 3 + 1] - w / 2 + 8,
                                    tileSize * row + animFrames[cells[row][col][1] - 1][frameIdx][k * 3 + 2] - h / 2 + 8,
                                    w, h)) {
                                drawAnimFrame(graphics,
                                        camX + tileSize * col,
                                        camY + tileSize * row,
                                        animFrames[cells[row][col][1] - 1],
                                        sheets, frameIdx);
                            }
                        }
                    }

                    // The hero is drawn at the cell containing its camX, camY pixel position. It
                    // appears only while that cell lies inside the scanned window, and it is
                    // layered among the rows by its own row.
                    int heroRow = canvas.hero.camY / 16;
                    int heroCol = canvas.hero.camX / 16;
                    if (canvas.heroVisible && row == heroRow && col == heroCol) {
                        canvas.hero.draw(graphics);
                    }

                    // Actors are drawn only at cells whose layer-1 value is an actor marker, the
                    // same range loadMap adds actors from. Each such cell checks every actor in
                    // canvas.actors and draws those whose pixel position falls in it, so an actor
                    // standing on a cell without a marker is not drawn by this loop.
                    if (cells[row][col][1] <= -5 && cells[row][col][1] > -240) {
                        for (int i = 0; i < canvas.actors.size(); i++) {
                            Actor actor = (Actor) canvas.actors.elementAt(i);
                            int actorRow = actor.pixelY / 16;
                            int actorCol = actor.pixelX / 16;
                            if (actorRow == row && actorCol == col) {
                                actor.draw(graphics);
                            }
                        }
                    }
                }
            }
        }

        // The label box is sized from the current location name: its width is the font width of
        // the name plus 8 and its height is lineHeight plus 6, with an inner rounded border 1
        // pixel inside the outer one.
        if (canvas.pageActive && canvas.sceneState != 0) {
            // drawAnimFrame can leave the clip set to the last prebuilt-image part it drew, so the
            // clip is reset to the full screen before the label is drawn.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFF0000);
            graphics.setFont(MainCanvas.font);
            graphics.setColor(0x6D6D63);
            graphics.fillRect(1, 1,
                    MainCanvas.font.stringWidth(locationNames[canvas.stage]) + 8,
                    MainCanvas.lineHeight + 6);
            graphics.setColor(0x004BA7);
            graphics.drawRoundRect(1, 1,
                    MainCanvas.font.stringWidth(locationNames[canvas.stage]) + 8,
                    MainCanvas.lineHeight + 6, 2, 2);
            graphics.setColor(0xAAE6FF);
            graphics.drawRoundRect(2, 2,
                    MainCanvas.font.stringWidth(locationNames[canvas.stage]) + 6,
                    MainCanvas.lineHeight + 4, 2, 2);
            MainCanvas.drawOutlinedText(graphics,
                    locationNames[canvas.stage],
                    5, 5, 0xBE5A13, 0xFFFFFF, 0);
        }

        if (canvas.collided) {
            if (indicatorPhase == 0) {
                // Anchored by its bottom-left corner. At y 325 the bottom 5 pixels fall below the
                // 320-pixel screen, so the cursor sits lower on one call in three.
                graphics.drawImage(canvas.handCursor, 4, 325, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawImage(canvas.handCursor, 4, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Pre-increment then modulo: 0 becomes 1, 1 becomes 2, and 2 becomes 0.
            indicatorPhase = ++indicatorPhase % 3;
        }
    }

    /**
     * Converts a pixel offset to a whole-tile count, ignoring sign. Division truncates toward
     * zero, so -100 gives -6 and then 6, and 80 gives 5.
     */
    private static int toTileIndex(int pixel) {
        int tile;
        return ((tile = pixel / 16) < 0) ? -tile : tile;
    }

    /**
     * Replaces the current map with the resource map<mapIdx>.bin, read in big-endian order. The
     * sections are tile frame indices, a skipped short, animations, another skipped short,
     * animation sets, the two grid layers, level ids and flip ids, each preceded by its count. A
     * read failure is caught and printed: sections reached before it hold new, possibly partly
     * filled data, and later fields keep their previous values. loadFlips should run afterwards so
     * the new flipIds get images.
     */
    public final void loadMap(int mapIdx) {
        canvas.fadingOut = true;
        // Old cells and actor list are released before reading so the collector can reclaim them
        // before the new arrays are allocated.
        cells = null;
        canvas.actors = new Vector();
        System.gc();

        // mapIdx 3 reads map3.bin, resolved relative to this class.
        InputStream is = getClass().getResourceAsStream("map" + mapIdx + ".bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            // tileFrameIndex[]
            short n = dis.readShort();
            tileFrameIndex = new short[n];
            for (int i = 0; i < n; i++) tileFrameIndex[i] = dis.readShort();

            n = dis.readShort(); // unused

            // animFrames[][][]
            n = dis.readShort();
            animFrames = new short[n][][];
            for (int i = 0; i < n; i++) {
                // Counts and lengths are read as signed shorts, so each level holds at most 32767
                // entries.
                int frameCount = dis.readShort();
                animFrames[i] = new short[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    int len = dis.readShort();
                    animFrames[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        animFrames[i][j][k] = dis.readShort();
                    }
                }
            }

            n = dis.readShort(); // unused

            // animSets[][][][]
            n = dis.readShort();
            animSets = new short[n][][][];
            for (int i = 0; i < n; i++) {
                int groupCount = dis.readShort();
                animSets[i] = new short[groupCount][][];
                for (int j = 0; j < groupCount; j++) {
                    int partCount = dis.readShort();
                    animSets[i][j] = new short[partCount][];
                    for (int k = 0; k < partCount; k++) {
                        int len = dis.readShort();
                        animSets[i][j][k] = new short[len];
                        for (int m = 0; m < len; m++) {
                            animSets[i][j][k][m] = dis.readShort();
                        }
                    }
                }
            }

            // cells map
            mapRows = dis.readShort();
            mapCols = dis.readShort();
            // Both layers are allocated together; layer 1 stays 0 until the second grid pass fills
            // it.
            cells = new short[mapRows][mapCols][2];

            // Layer 0 is stored as a complete row-major grid before any layer-1 value.
            for (int i = 0; i < mapRows; i++) {
                for (int j = 0; j < mapCols; j++) {
                    cells[i][j][0] = dis.readShort(); // layer0
                }
            }

            // actors on layer1
            for (int i = 0; i < mapRows; i++) {
                for (int j = 0; j < mapCols; j++) {
                    cells[i][j][1] = dis.readShort();
                    // Markers from -5 to -239 map through -(v+5) to 0 through 234. The new Actor
                    // gets the cell's column and row times 16 and the current canvas.idBase, which
                    // is incremented for each actor added. The marker stays in the cell because
                    // paint uses it to decide where actors are drawn.
                    if (cells[i][j][1] <= -5 && cells[i][j][1] > -240) {
                        canvas.actors.addElement(new Actor(canvas, -(cells[i][j][1] + 5), j * 16, i * 16, 0, canvas.idBase++));
                    }
                }
            }

            // levelIds
            levelIds = new int[dis.readByte()];
            for (int i = 0; i < levelIds.length; i++) {
                levelIds[i] = dis.readByte();
                System.out.println("level: " + levelIds[i]);
            }

            // flipIds
            flipIds = new short[dis.readInt()];
            for (int i = 0; i < flipIds.length; i++) {
                flipIds[i] = dis.readShort();
                System.out.println("flipNums: " + flipIds[i]);
            }

            System.gc();
            System.out.println("loadMap ok!");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loadMap error!");
        } finally {
            // Closing is attempted even after a failure; an exception while closing is ignored.
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mode 0 extracts one image from a packed resource starting at a byte offset, mode 1 decodes
     * the whole resource as an image, and any other mode returns null. Only an IOException from
     * mode 1 is caught here, turned into a printed message and a null result; loadImageAt handles
     * its own read failures by returning null.
     */
    public final Image loadImage(String path, int mode, int offset) {
        Image img = null;
        try {
            switch (mode) {
                case 0:
                    img = loadImageAt(path, offset);
                    break;
                case 1:
                    img = Image.createImage(path);
                    break;
            }
        } catch (IOException ioe) {
            System.out.println("can not find picture " + path);
        }
        return img;
    }

    /**
     * Skips seekPos bytes, then reads a four-byte big-endian length and that many bytes of encoded
     * image data; bytes 00 00 10 00 give a length of 4096. Read failures print the trace and
     * return null. Decoding happens after the stream is closed, outside the try block.
     */
    private Image loadImageAt(String resourcePath, long seekPos) {
        byte[] buf;
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            // The skip reads seekPos bytes into a throwaway array, so the whole skipped span is
            // held in memory at once, and the offset must fit in an int.
            is.readFully(new byte[(int)seekPos]);
            long size = ((long)(is.read() & 0xFF) << 24)
                      | ((long)(is.read() & 0xFF) << 16)
                      | ((long)(is.read() & 0xFF) << 8)
                      | ((long)(is.read() & 0xFF));
            buf = new byte[(int)size];
            is.readFully(buf, 0, buf.length);
            is.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Tests a rectangle in map coordinates against the visible area from -camX to -camX+240 and
     * from -camY to -camY+320, using strict bounds. With camX -100, a 30-pixel-wide part at x 75
     * passes because 75 > 100 - 30, while one at x 70 does not, as it ends exactly at the left
     * edge.
     */
    public final boolean isOnScreen(int x, int y, int w, int h) {
        if (x < -camX + 240 && x > -camX - w
         && y < -camY + 320 && y > -camY - h) {
            return true;
        }
        return false;
    }

    /**
     * Draws a frameTable entry with its top-left at screen point (dx, dy). Its sixth value, or 0
     * when there is none, is passed as the last argument of MainCanvas.drawImageClipped.
     */
    private static void drawTile(Graphics g, int dx, int dy, short[] tile, Image[] imgs) {
        Image img = imgs[tile[0]];
        short sx = tile[1];
        short sy = tile[2];
        short sw = tile[3];
        short sh = tile[4];
        short trans = 0;
        if (tile.length > 5) {
            trans = tile[5];
        }
        MainCanvas.drawImageClipped(g, img, sx, sy, sw, sh, dx, dy, 0, trans);
    }

    /**
     * Draws every part of one animation frame relative to the cell's screen origin (baseX, baseY).
     * A 20x30 part with offset (0, -10) on a cell at (32, 48) lands at x 32 + 0 - 10 + 8 = 30 and
     * y 48 - 10 - 15 + 8 = 31.
     */
    private void drawAnimFrame(Graphics g, int baseX, int baseY, short[][] anim, Image[] imgs, int frameIdx) {
        for (int k = 0; k < anim[frameIdx].length / 3; k++) {
            Image img = imgs[frameTable[anim[frameIdx][k * 3]][0]];
            short sx = frameTable[anim[frameIdx][k * 3]][1];
            short sy = frameTable[anim[frameIdx][k * 3]][2];
            int sw = frameTable[anim[frameIdx][k * 3]][3];
            int sh = frameTable[anim[frameIdx][k * 3]][4];
            int x = baseX + anim[frameIdx][k * 3 + 1] - sw / 2 + 8;
            int y = baseY + anim[frameIdx][k * 3 + 2] - sh / 2 + 8;

            // The width and height are trimmed so the part stops at the right and bottom screen
            // edges; for x 230 and width 20 the width becomes 10. Overhang past the left and top
            // edges is not trimmed.
            if (x + sw > 240) {
                sw -= (x + sw - 240);
            }
            if (y + sh > 320) {
                sh -= (y + sh - 320);
            }

            // Entries with a sixth value use the image built by loadFlips and rely on the clip to
            // hide anything past the trimmed size. This expects loadFlips to have filled the slot
            // for every such id the map animates.
            if (frameTable[anim[frameIdx][k * 3]].length == 6) {
                g.setClip(x, y, sw, sh);
                g.drawImage(frameImages[anim[frameIdx][k * 3]], x, y, 0);
            } else {
                short trans = 0;
                if (frameTable[anim[frameIdx][k * 3]].length > 5) {
                    trans = frameTable[anim[frameIdx][k * 3]][5];
                }
                MainCanvas.drawImageClipped(g, img, sx, sy, sw, sh, x, y, 0, trans);
            }
        }
    }

    /**
     * Builds transformed copies of the frameTable entries listed in flipIds and stores them in
     * frameImages; it needs flipIds from loadMap and the images in sheets. Slots already filled
     * are kept, so ids shared with a map loaded earlier on this instance are not rebuilt.
     */
    public final void loadFlips() {
        for (int i = 0; i < flipIds.length; i++) {
            System.out.println("kkkkkk: " + flipIds[i]);
            if (frameImages[flipIds[i]] != null) continue;
            Image img = sheets[frameTable[flipIds[i]][0]];
            short dir = 0;
            if (frameTable[flipIds[i]].length == 6) {
                dir = frameTable[flipIds[i]][5];
            }
            // The sixth value picks the transform for the cut-out region: 3 rotates it by 270
            // degrees, 4 mirrors it and 5 mirrors and rotates it by 180. Any other value, or no
            // sixth value, copies the region unchanged.
            if (dir == 3) {
                frameImages[flipIds[i]] = Image.createImage(img,
                    frameTable[flipIds[i]][1], frameTable[flipIds[i]][2],
                    frameTable[flipIds[i]][3], frameTable[flipIds[i]][4], Sprite.TRANS_ROT270);
            } else if (dir == 4) {
                frameImages[flipIds[i]] = Image.createImage(img,
                    frameTable[flipIds[i]][1], frameTable[flipIds[i]][2],
                    frameTable[flipIds[i]][3], frameTable[flipIds[i]][4], Sprite.TRANS_MIRROR);
            } else if (dir == 5) {
                frameImages[flipIds[i]] = Image.createImage(img,
                    frameTable[flipIds[i]][1], frameTable[flipIds[i]][2],
                    frameTable[flipIds[i]][3], frameTable[flipIds[i]][4], Sprite.TRANS_MIRROR_ROT180);
            } else {
                frameImages[flipIds[i]] = Image.createImage(img,
                    frameTable[flipIds[i]][1], frameTable[flipIds[i]][2],
                    frameTable[flipIds[i]][3], frameTable[flipIds[i]][4], Sprite.TRANS_NONE);
            }
        }
        System.out.println("loadflip ok");
    }
}
