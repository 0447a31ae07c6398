/*
 * Controls and draws the player, whose position is the inherited camX/camY in map pixels. update
 * follows either a scripted walk toward goalX/goalY or the keys; every move computes a candidate
 * in nextX/nextY, probes layer 1 of world.mapView.cells near it, then accepts it or snaps to a
 * cell edge. Each step also advances the walk animation and, on stages flagged in
 * world.stageFlags, world.encounterTimer. draw composes the frame for the current facing from the
 * static tables and outlines a hitbox.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends TileMap to reuse camX/camY as the hero's map position and loadImage for its sheet.
 */
public final class Hero extends TileMap {

    public MainCanvas world;

    public int speed = 7;
    /**
     * Applied to both axes on diagonals, so a diagonal step moves 5 across and 5 down or up.
     */
    public static int diagonalSpeed = 5;
    public int[] stats;
    /**
     * Candidate position of the move in progress; the collision probes read these, not camX/camY.
     */
    public int nextX, nextY;
    public int goalX, goalY;
    /**
     * Row of frameSequences: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7
     * down-right, as handleInput moves them.
     */
    public int facing;

    public int state;

    public static int[][] spriteRects = new int[][]{
        {0, 0, 31, 36}, {31, 0, 30, 36}, {63, 1, 28, 35}, {93, 0, 30, 36},
        {126, 1, 28, 35}, {0, 36, 30, 36}, {31, 36, 31, 36}, {62, 36, 31, 36},
        {93, 36, 31, 36}, {125, 36, 30, 36}, {1, 72, 30, 36}, {32, 72, 31, 36},
        {62, 72, 31, 36}, {93, 72, 31, 36}, {125, 72, 30, 36}, {0, 108, 30, 37},
        {30, 108, 32, 37}, {62, 109, 30, 36}, {92, 108, 30, 37}, {122, 108, 35, 37},
        {0, 145, 28, 35}, {28, 145, 32, 35}, {61, 146, 35, 34}, {97, 145, 30, 34},
        {128, 147, 29, 33}};

    /**
     * Rows of {x offset, y offset, width, height}; drawAnimation indexes this by position within
     * the sequence, not by frame number.
     */
    public static int[][] hitBoxes = new int[][]{
        {9, -13, 13, 0}, {8, -13, 13, 0}, {9, -13, 13, 0}, {8, -13, 13, 0},
        {9, -8, 14, 0}, {8, -8, 15, 0}, {9, -9, 15, 0}, {9, -7, 14, 0},
        {9, -8, 13, 0}, {9, -15, 8, 0}, {9, -16, 8, 0}, {9, -15, 8, 0},
        {9, -16, 7, 0}, {9, -14, 8, 0}, {9, -11, 11, 1}, {9, -11, 11, 1},
        {8, -12, 10, 0}, {9, -11, 11, 0}, {8, -11, 11, 0}, {8, -11, 13, 0},
        {8, -11, 13, -1}, {8, -11, 11, 0}, {8, -10, 12, -1}, {9, -11, 14, -1},
        {8, -11, 12, 0}, {8, -13, 11, -1}, {9, -11, 11, -1}, {8, -9, 11, -1},
        {8, -11, 11, 0}, {8, -10, 12, 0}, {8, -9, 11, -1}, {8, -8, 12, 0},
        {8, -9, 11, 0}, {8, -9, 12, -1}, {8, -10, 9, -1}, {8, -11, 11, -1},
        {8, -13, 9, -1}, {8, -13, 9, -1}, {7, -12, 10, -1}};

    /**
     * Frames as lists of parts {spriteRects row, x offset, y offset, direction}; direction 1 draws
     * as is, -1 mirrors with the x offset as the right edge.
     */
    public static int[][][] frameParts = new int[][][]{
        {{0, -15, -28, 1}}, {{1, -15, -27, 1}}, {{2, -14, -27, 1}},
        {{1, 15, -27, -1}}, {{2, 14, -27, -1}}, {{5, -15, -27, 1}},
        {{6, -15, -27, 1}}, {{7, -15, -27, 1}}, {{8, -15, -27, 1}},
        {{9, -14, -27, 1}}, {{5, 15, -27, -1}}, {{6, 15, -27, -1}},
        {{7, 15, -27, -1}}, {{8, 15, -27, -1}}, {{9, 14, -27, -1}},
        {{10, -15, -27, 1}}, {{11, -15, -27, 1}}, {{12, -16, -28, 1}},
        {{13, -16, -27, 1}}, {{14, -15, -28, 1}}, {{15, -15, -29, 1}},
        {{16, -15, -29, 1}}, {{17, -15, -27, 1}}, {{18, -15, -29, 1}},
        {{19, -17, -28, 1}}, {{15, 15, -29, -1}}, {{16, 15, -29, -1}},
        {{17, 15, -27, -1}}, {{18, 15, -29, -1}}, {{19, 17, -28, -1}},
        {{20, -13, -27, 1}}, {{21, -16, -27, 1}}, {{22, -15, -26, 1}},
        {{23, -13, -26, 1}}, {{24, -13, -25, 1}}, {{20, 13, -27, -1}},
        {{21, 16, -27, -1}}, {{22, 15, -26, -1}}, {{23, 13, -26, -1}},
        {{24, 13, -25, -1}}};

    public static int[][] frameSequences = new int[][]{
        {15, 16, 17, 15, 18, 19}, {0, 1, 2, 0, 3, 4}, {10, 11, 12, 10, 13, 14},
        {5, 6, 7, 5, 8, 9}, {35, 36, 37, 35, 38, 39}, {30, 31, 32, 30, 33, 34},
        {25, 26, 27, 25, 28, 29}, {20, 21, 22, 20, 23, 24}};

    /**
     * Only ever 1, so drawPiece always takes its drawImage branches.
     */
    private byte drawMode = 1;

    public Image heroImage;

    public int frameIndex;

    public Hero(MainCanvas world, int[] initialStats, int initialX, int initialY, int initialFacing) {
        this.world = world;
        // Copied element by element, so later changes to the caller's array do not reach stats.
        this.stats = new int[initialStats.length];
        for (int statIndex = 0; statIndex < initialStats.length; statIndex++) {
            this.stats[statIndex] = initialStats[statIndex];
        }
        this.camX = initialX;
        this.camY = initialY;
        this.nextX = initialX;
        this.nextY = initialY;
        this.facing = initialFacing;
        loadImages(0);
    }

    public final void update() {
        handleInput();
    }

    public final void setPosition(int posX, int posY) {
        this.camX = posX;
        this.camY = posY;
    }

    public final void setGoal(int goalX, int goalY) {
        this.goalX = goalX;
        this.goalY = goalY;
    }

    private void loadImages(int index) {
        switch (index) {
            case 0:
                heroImage = loadImage("/hero01.png", 1, 0);
                break;
        }
    }

    private void handleInput() {
        // Scripted walk: one step per update in the facing direction until the position reaches or
        // passes the goal, then state 1 and one fewer pending event; only facings 0 to 3 move in
        // this branch.
        if (state == 13) {
            if (facing == 0) {
                advanceFrame();
                moveUp(speed);
                if (camY <= goalY) {
                    state = 1;
                    MainCanvas.eventCount--;
                }
            }
            if (facing == 1) {
                advanceFrame();
                moveDown(speed);
                if (camY >= goalY) {
                    state = 1;
                    MainCanvas.eventCount--;

                }
            }
            if (facing == 2) {
                advanceFrame();
                moveLeft(speed);
                if (camX <= goalX) {
                    state = 1;
                    MainCanvas.eventCount--;

                }
            }
            if (facing == 3) {
                advanceFrame();
                moveRight(speed);
                if (camX >= goalX) {
                    state = 1;
                    MainCanvas.eventCount--;

                }
            }
        } else {
            // The first held key in this order wins, so two held directions move only in the
            // earlier one; straight directions accept either of two key codes.
            if (world.isKeyPressed(1) || world.isKeyPressed(64)) {
                // Turning restarts the sequence so the new direction does not begin mid-stride.
                if (facing != 0) {
                    facing = 0;
                    frameIndex = 0;
                }
                advanceFrame();
                moveUp(speed);
            } else if (world.isKeyPressed(2) || world.isKeyPressed(4096)) {
                if (facing != 1) {
                    facing = 1;
                    frameIndex = 0;
                }
                advanceFrame();
                moveDown(speed);
            } else if (world.isKeyPressed(4) || world.isKeyPressed(256)) {
                if (facing != 2) {
                    facing = 2;
                    frameIndex = 0;
                }
                advanceFrame();
                moveLeft(speed);
            } else if (world.isKeyPressed(8) || world.isKeyPressed(1024)) {
                if (facing != 3) {
                    facing = 3;
                    frameIndex = 0;
                }
                advanceFrame();
                moveRight(speed);
            } else if (world.isKeyPressed(32)) {
                if (facing != 4) {
                    facing = 4;
                    frameIndex = 0;
                }
                advanceFrame();
                moveLeft(diagonalSpeed);
                moveUp(diagonalSpeed);
            } else if (world.isKeyPressed(128)) {
                if (facing != 5) {
                    facing = 5;
                    frameIndex = 0;
                }
                advanceFrame();
                moveRight(diagonalSpeed);
                moveUp(diagonalSpeed);
            } else if (world.isKeyPressed(2048)) {
                if (facing != 6) {
                    facing = 6;
                    frameIndex = 0;
                }
                advanceFrame();
                moveLeft(diagonalSpeed);
                moveDown(diagonalSpeed);
            } else if (world.isKeyPressed(8192)) {
                if (facing != 7) {
                    facing = 7;
                    frameIndex = 0;
                }
                advanceFrame();
                moveRight(diagonalSpeed);
                moveDown(diagonalSpeed);
            } else {
                frameIndex = 0;
            }
        }
    }

    /**
     * Serves both vertical moves: the cells at nextX-4 and nextX+4 in row nextY/16 must hold 0. At
     * nextX 46 these are columns 2 and 3; at nextX 40 both fall in column 2.
     */
    private boolean isClearVertical() {
        // Both cells 4px left and right of the probe point must be empty
        if (world.mapView.cells[nextY / 16][(nextX - 4) / 16][1] == 0
                && world.mapView.cells[nextY / 16][(nextX + 4) / 16][1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isClearLeft() {
        // Cell 7px left of the probe point must be empty
        if (world.mapView.cells[nextY / 16][(nextX - 7) / 16][1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isClearRight() {
        // Cell 7px right of the probe point must be empty
        if (world.mapView.cells[nextY / 16][(nextX + 7) / 16][1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When blocked, nextY + pixels is the old camY, so the hero snaps to the top of its current
     * cell: camY 37 with a step of 7 becomes 32.
     */
    private void moveUp(int pixels) {
        nextX = camX;
        nextY = camY - pixels;
        if (isClearVertical()) {
            camY = nextY;
            camX = nextX;
        } else {
            // Blocked: snap to the tile boundary
            camX = nextX;
            camY = (nextY + pixels) - (nextY + pixels) % 16;
        }
        if (camY <= 31) {
            camY = 31;
        }
    }

    private void moveDown(int pixels) {
        nextX = camX;
        nextY = camY + pixels;
        // Keep within the map height
        if (nextY >= world.mapView.mapRows * 16 - 8) {
            nextY = world.mapView.mapRows * 16 - 8;
        }
        if (isClearVertical()) {
            camX = nextX;
            camY = nextY;
        } else {
            camX = nextX;
            // Stop on the last pixel row above the cell being entered: camY 44 with a step of 7
            // gives nextY 51 and stops at 47.
            camY = nextY - nextY % 16 - 1;
        }
        if (camY >= world.mapView.mapRows * 16) {
            camY = world.mapView.mapRows * 16;
        }
    }

    private void moveLeft(int pixels) {
        nextX = camX - pixels;
        nextY = camY;
        if (nextX <= 16) {
            nextX = 16;
        }
        // The probe is 7 pixels left of nextX. If the cell at nextX is itself blocked, the hero
        // goes 7 pixels into the next cell (nextX 35 gives 55); if only the probed cell is, it
        // stops with the probe on that cell's edge (camX 42, step 7, gives 39).
        if (isClearLeft()) {
            camX = nextX;
            camY = nextY;
        } else if (world.mapView.cells[nextY / 16][nextX / 16][1] != 0) {
            // Blocking tile: snap past its right edge
            camX = nextX + 16 - nextX % 16 + 7;
        } else {
            camX = nextX + pixels - nextX % 16;
        }
        if (camX <= 8) {
            camX = 8;
        }
    }

    private void moveRight(int pixels) {
        nextX = camX + pixels;
        nextY = camY;
        if (nextX >= world.mapView.mapCols * 16 - 16) {
            nextX = world.mapView.mapCols * 16 - 16;
        }
        // Mirrors moveLeft with the probe 7 pixels right: a blocked cell at nextX puts the hero 7
        // pixels before it, otherwise it goes 9 pixels into its own cell, so camX 40 with a step
        // of 7 gives 41.
        if (isClearRight()) {
            camX = nextX;
            camY = nextY;
        } else if (world.mapView.cells[nextY / 16][nextX / 16][1] != 0) {
            // Blocking tile: stop 7px before its left edge
            camX = (nextX - nextX % 16) - 7;
        } else {
            camX = (nextX - nextX % 16) + 16 - 7;
        }
        if (camX >= world.mapView.mapCols * 16 - 8) {
            camX = world.mapView.mapCols * 16 - 8;
        }
    }

    /**
     * Runs once per step, so the timer counts steps taken on flagged stages.
     */
    private void advanceFrame() {
        frameIndex++;
        if (world.stageFlags[world.stage]) {
            world.encounterTimer++;
        }
        if (frameIndex > frameSequences[facing].length - 1) {
            frameIndex = 0;
        }
    }

    public final void draw(Graphics graphics) {
        drawAnimation(graphics, heroImage, spriteRects, frameParts, frameSequences, facing, frameIndex, camX + world.mapView.camX, camY + world.mapView.camY);
    }

    /**
     * sequence is the row of frameSequences (draw passes facing). After the parts, the red hitbox
     * outline is drawn and its clip stays set on return.
     */
    public final void drawAnimation(Graphics graphics, Image animImage, int[][] spriteRects, int[][][] frameParts, int[][] frameSequences, int sequence, int frame, int drawX, int drawY) {
        drawFrames(graphics, animImage, spriteRects, frameParts, frameSequences[sequence][frame], drawX, drawY);
        graphics.setClip(drawX + hitBoxes[frame][0], drawY + hitBoxes[frame][1], hitBoxes[frame][2], hitBoxes[frame][3]);
        graphics.setColor(0xFF0000);
        graphics.drawRect(drawX + hitBoxes[frame][0], drawY + hitBoxes[frame][1], hitBoxes[frame][2], hitBoxes[frame][3]);
    }

    private void drawFrames(Graphics graphics, Image animImage, int[][] spriteRects, int[][][] frameParts, int index, int drawX, int drawY) {
        for (int partIndex = 0; partIndex < frameParts[index].length; partIndex++) {
            drawPiece(graphics, animImage, drawX, drawY, spriteRects, frameParts[index][partIndex]);
        }
    }

    private void drawPiece(Graphics graphics, Image animImage, int drawX, int drawY, int[][] spriteRects, int[] partData) {
        // Saved so the clip can be reset at the end, at origin 0,0 rather than its old position.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int srcX = spriteRects[partData[0]][0];
        int srcY = spriteRects[partData[0]][1];
        int width = spriteRects[partData[0]][2];
        int height = spriteRects[partData[0]][3];

        // The whole sheet is drawn shifted by the source position and the clip exposes the
        // rectangle: rect {31, 0, 30, 36} at offsetX 100 draws the sheet at 69 and shows its
        // columns 31 to 60.
        if (partData[3] == 1) {
            int offsetX = drawX + partData[1];
            int offsetY = drawY + partData[2];
            switch (drawMode) {
                case 0:
                    graphics.setClip(offsetX, offsetY, width, height);
                    graphics.drawRegion(animImage, srcX, srcY, width, height, Sprite.TRANS_NONE, offsetX, offsetY, 0);
                    break;
                case 1:
                    graphics.setClip(offsetX, offsetY, width, height);
                    graphics.drawImage(animImage, offsetX - srcX, offsetY - srcY, 0);
                    break;
            }
        } else if (partData[3] == -1) {
            int offsetX = drawX + partData[1] - width;
            int offsetY = drawY + partData[2];
            switch (drawMode) {
                case 0:
                    graphics.setClip(offsetX, offsetY, width, height);
                    graphics.drawRegion(animImage, srcX, srcY, width, height, Sprite.TRANS_MIRROR, offsetX, offsetY, 0);
                    break;
                case 1:
                    graphics.setClip(offsetX, offsetY, width, height);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    // In the horizontally flipped sheet the rectangle begins at sheet width minus
                    // srcX minus width, so that amount is subtracted.
                    directGraphics.drawImage(animImage, offsetX - (animImage.getWidth() - srcX - width), offsetY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                    break;
            }
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }
}
