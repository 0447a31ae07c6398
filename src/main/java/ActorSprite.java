/*
 * Plays a named animation in a battle scene: the constructor fetches sequences, frames, rectangles
 * and the image for that name from BattleScene. Callers step the frame each tick, looping with
 * animateIdle or playing once with advanceOnce, which clears playing at the end. paint resolves
 * sequences[action][frame] to a frame and draws each part by clipping to its rectangle over the
 * offset sheet, using DirectGraphics for flipped and rotated parts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorSprite {

    private int[][] sequences;
    private int[][][] frameParts;
    private int[][] rects;

    private Image sheet;

    /**
     * frame is a byte, so a sequence can have at most 127 frames.
     */
    public int action;
    public byte frame;

    public int x, y;

    private byte drawMode;

    /**
     * Cleared by advanceOnce when a one-shot sequence ends; nothing here sets it back.
     */
    public boolean playing = true;

    /**
     * Leaves the tables unset and drawMode at 0.
     */
    public ActorSprite() {
    }

    public ActorSprite(BattleScene battle, String name, int posX, int posY) {
        drawMode = 1;
        this.x = posX;
        this.y = posY;
        loadSprite(battle, name);
    }

    private void loadSprite(BattleScene battle, String name) {
        sequences = battle.getActions(name);
        frameParts = battle.getFrames(name);
        rects = battle.getModules(name);
        sheet = battle.getImage(name);
    }

    public final void advanceOnce() {
        frame++;
        // Wrapping resets the frame and clears playing, so callers see the end after the last frame
        // was shown.
        if (frame >= sequences[action].length) {
            frame = 0;
            playing = false;
        }
    }

    public final void animateIdle() {
        frame++;
        if (frame >= sequences[action].length) {
            frame = 0;
        }
    }

    public final void paint(Graphics graphics) {
        drawSequenceFrame(graphics, sheet, rects, frameParts, sequences, action, frame, x, y);
    }

    private void drawSequenceFrame(Graphics graphics, Image sheet, int[][] rects, int[][][] frameParts, int[][] sequences, int sequence, byte frame, int drawX, int drawY) {
        drawParts(graphics, sheet, rects, frameParts, sequences[sequence][frame], drawX, drawY);
    }

    private void drawParts(Graphics graphics, Image sheet, int[][] rects, int[][][] frameParts, int index, int drawX, int drawY) {
        for (int partIndex = 0; partIndex < frameParts[index].length; partIndex++) {
            drawPart(graphics, sheet, drawX, drawY, rects, frameParts[index][partIndex]);
        }
    }

    /**
     * Saved so the clip can be reset at origin 0,0 with this size afterwards.
     */
    private void drawPart(Graphics graphics, Image sheet, int drawX, int drawY, int[][] rects, int[] partData) {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int srcX = rects[partData[0]][0];
        int srcY = rects[partData[0]][1];
        int width = rects[partData[0]][2];
        int height = rects[partData[0]][3];

        // Parts are {rectangle, x, y, a, b}: -1 in a mirrors horizontally and moves the anchor to
        // the right edge, -1 in b flips vertically and moves it to the bottom edge, and both give
        // a 180 degree rotation.
        if (partData[3] != -1 && partData[4] != -1) {
            int offsetX = drawX + partData[1];
            int offsetY = drawY + partData[2];
            // Only drawMode 1 draws; any other value skips the part but still resets the clip.
            switch (drawMode) {
                case 1:
                    graphics.setClip(offsetX, offsetY, width, height);
                    graphics.drawImage(sheet, offsetX - srcX, offsetY - srcY, 0);
                    break;
            }
        } else if (partData[3] != -1 || partData[4] != -1) {
            if (partData[4] == -1) {
                int offsetX = drawX + partData[1];
                int offsetY = drawY + partData[2] - height;
                switch (drawMode) {
                    case 1:
                        graphics.setClip(offsetX, offsetY, width, height);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        // In the vertically flipped sheet the rectangle starts at sheet height
                        // minus srcY minus height.
                        directGraphics.drawImage(sheet, offsetX - srcX, offsetY - (sheet.getHeight() - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
                        break;
                }
            } else if (partData[3] == -1) {
                int offsetX = drawX + partData[1] - width;
                int offsetY = drawY + partData[2];
                switch (drawMode) {
                    case 1:
                        graphics.setClip(offsetX, offsetY, width, height);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        directGraphics.drawImage(sheet, offsetX - (sheet.getWidth() - srcX - width), offsetY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                }
            }
        } else {
            int offsetX = drawX + partData[1] - width;
            int offsetY = drawY + partData[2] - height;
            switch (drawMode) {
                case 1:
                    graphics.setClip(offsetX, offsetY, width, height);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    // A 180 degree turn flips both axes, so both offsets use the flipped source
                    // position.
                    directGraphics.drawImage(sheet, offsetX - (sheet.getWidth() - srcX - width), offsetY - (sheet.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_180);
                    break;
            }
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }
}
