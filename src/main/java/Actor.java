/*
 * Animates and draws one map actor whose position is kept in map pixels and whose presence is
 * mirrored in layer 1 of the map's cell grid. update cycles the current animation and, in state 2,
 * steps the actor 7 pixels per call toward the target given to setTarget, carrying its cell value
 * along as it crosses 16-pixel cell edges and decrementing MainCanvas.eventCount on arrival. draw
 * builds the frame from frameTable parts relative to the view camera and, while idle, overlays a
 * hint cut from world.dialogBox.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

    public MainCanvas world;

    public int group;
    public int pixelX, pixelY;
    public int frameIndex;
    public int state;
    public int actorId;
    public boolean hintEnabled = false;
    /**
     * True until the hint has been drawn once since hintEnabled last became true; it picks which
     * of two hint placements draw uses.
     */
    public boolean hintPending = true;
    public int targetX, targetY;
    /**
     * Position for this update; update copies it into pixelX/pixelY at the end, so both pairs are
     * equal between calls.
     */
    public int moveX, moveY;
    public int animIndex;

    public Actor(MainCanvas world, int group, int pixelX, int pixelY, int animIndex, int actorId) {
        this.world = world;
        this.group = group;
        this.pixelX = pixelX;
        this.moveX = pixelX;
        this.pixelY = pixelY;
        this.moveY = pixelY;
        this.animIndex = animIndex;
        this.actorId = actorId;
    }

    public final void update() {
        frameIndex++;
        if (frameIndex > world.mapView.animSets[group][animIndex].length - 1) {
            frameIndex = 0;
        }
        
        switch(state) {
            // State 2 moves only for animIndex 1, 3, 5 or 7; on arrival the actor switches to the
            // animation one below, restarts its frame and returns to state 0.
            case 2:
            switch(animIndex) {
                // Move down
                case 1:
                    // A step is at most 7 pixels and never passes the target: from 32 toward 48
                    // it goes 39, 46, 48 and stops at 48.
                    if (pixelY < targetY) {
                        moveY += Math.min(7, targetY - pixelY);
                    } else {
                        state = 0;
                        animIndex--;
                        frameIndex = 0;
                        MainCanvas.eventCount--;
                    }
                    break;
                // Move up
                case 3:
                    if (pixelY > targetY) {
                        moveY -= Math.min(7, pixelY - targetY);
                    } else {
                        state = 0;
                        animIndex--;
                        frameIndex = 0;
                        MainCanvas.eventCount--;
                    }
                    break;
                // Move left
                case 5:
                    if (pixelX > targetX) {
                        moveX -= Math.min(7, pixelX - targetX);
                    } else {
                        state = 0;
                        animIndex--;
                        frameIndex = 0;
                        MainCanvas.eventCount--;
                    }
                    break;
                // Move right
                case 7:
                    if (pixelX < targetX) {
                        moveX += Math.min(7, targetX - pixelX);
                    } else {
                        state = 0;
                        animIndex--;
                        frameIndex = 0;
                        MainCanvas.eventCount--;
                    }
                    break;
            }   
            // On entering another 16-pixel cell, move the old cell's layer-1 value to the new cell
            // and clear the old one; this reads pixelX/pixelY before they are overwritten below.
            if (moveX / 16 != pixelX / 16 || moveY / 16 != pixelY / 16) {
                world.setTile(moveX / 16, moveY / 16, world.mapView.cells[pixelY / 16][pixelX / 16][1]);
                world.setTile(pixelX / 16, pixelY / 16, (short)0);
                world.setTile(pixelX / 16, pixelY / 16, (short)0);
            }
            break;
        }
        pixelX = moveX;
        pixelY = moveY;
    }

    public final void draw(Graphics graphics) {
        // Each frame is a flat list of triples: frameTable row, x offset, y offset; a frameTable
        // row holds sheet, source x, source y, width, height and an optional flip.
        for (int partIndex = 0; partIndex < world.mapView.animSets[group][animIndex][frameIndex].length / 3; partIndex++) {
            // Adding 8 and subtracting half the part size centres the part on the 16-pixel cell; a
            // 20-wide part at offset 0 starts 2 pixels left of pixelX.
            int drawX = pixelX + world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3 + 1] + 8 - world.mapView.frameTable[world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3]][3] / 2;
            int drawY = pixelY + world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3 + 2] + 8 - world.mapView.frameTable[world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3]][4] / 2;
            short partWidth = world.mapView.frameTable[world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3]][3];
            short partHeight = world.mapView.frameTable[world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3]][4];
            if (world.mapView.isOnScreen(drawX, drawY, partWidth, partHeight)) {
                drawPart(graphics, drawX + world.mapView.camX, drawY + world.mapView.camY, world.mapView.frameTable[world.mapView.animSets[group][animIndex][frameIndex][partIndex * 3]], TileMap.sheets);
            }
        }
        // Turning the hint off rearms hintPending, so the next time it is on the first placement
        // is shown once.
        if (!hintEnabled) {
            hintPending = true;
        }
        if (hintEnabled && state == 0) {
            if (hintPending) {
                graphics.setClip(pixelX + world.mapView.camX, pixelY + world.mapView.camY - 30, 14, 16);
                graphics.drawImage(world.dialogBox, pixelX + world.mapView.camX - 16, pixelY + world.mapView.camY - 30, 0);
                hintPending = false;
            } else {
                graphics.setClip(pixelX + world.mapView.camX, pixelY + world.mapView.camY - 32, 17, 16);
                graphics.drawImage(world.dialogBox, pixelX + world.mapView.camX, pixelY + world.mapView.camY - 32, 0);
            }
        }
    }

    private void drawPart(Graphics graphics, int drawX, int drawY, short[] partInfo, Image[] imageSheets) {
        // Index 3 draws from the hero's image instead of TileMap.sheets.
        Image sheet = imageSheets[partInfo[0]];
        if (partInfo[0] == 3) {
            sheet = world.hero.heroImage;
        }
        short srcX = partInfo[1];
        short srcY = partInfo[2];
        short width = partInfo[3];
        short height = partInfo[4];
        graphics.setClip(drawX, drawY, width, height);
        short flip = 0;
        if (partInfo.length > 5) {
            flip = partInfo[5];
        }
        MainCanvas.drawImageClipped(graphics, sheet, srcX, srcY, width, height, drawX, drawY, 0, flip);
    }

    /**
     * Only stores the target; movement starts once update sees state 2 with a move animation.
     */
    public final void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }
}
