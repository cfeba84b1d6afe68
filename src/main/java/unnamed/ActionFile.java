package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Binary layout: action count, then a region table per image, then parts, two flag bytes and
 * animations. Each action index is also an image index.
 */
public class ActionFile {
    public byte actionCount;

    public short[] frameCounts;

    public ImageRegion frames[][];

    public short partCount;

    public FrameBoxes parts[];

    public int spriteWidth, spriteHeight;
    public short animCount;

    public ActionFrames animations[];

    public Image images[];

    /**
     * The data is decompressed before parsing. Any failure is printed and gives null, so callers
     * must check the result.
     */
    public static ActionFile load(byte data[], Image images[]) {
        try {
            return parse(new ByteArrayInputStream(Decompressor.decompress(data)), images);
        } catch (Exception e) {
            GraphicsUtil.printError(e);
            return null;
        }
    }

    /**
     * Resources are parsed as stored, without the decompression step used by load.
     */
    public static ActionFile loadFromResource(String resource, Image images[]) {
        try {
            System.out.println((new StringBuffer()).append("loading actionFile = ").append(resource).toString());
            return parse(new ByteArrayInputStream(GraphicsUtil.readAll("".getClass().getResourceAsStream(resource))), images);
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
        return null;
    }

    private static ActionFile parse(InputStream input, Image images[]) throws Exception {
        ActionFile actionfile = new ActionFile();
        DataInputStream datainputstream = new DataInputStream(input);
        actionfile.actionCount = datainputstream.readByte();
        // Each action draws from one image, so a count mismatch aborts the parse.
        if (actionfile.actionCount != images.length) {
            throw new Exception("Action Image Num Error");
        }
        actionfile.frameCounts = new short[actionfile.actionCount];
        actionfile.frames = new ImageRegion[actionfile.actionCount][];
        for (int i = 0; i < actionfile.actionCount; i++) {
            actionfile.frameCounts[i] = datainputstream.readShort();
            actionfile.frames[i] = new ImageRegion[actionfile.frameCounts[i]];
            for (int j = 0; j < actionfile.frameCounts[i]; j++) {
                actionfile.frames[i][j] = new ImageRegion();
                actionfile.frames[i][j].srcX = datainputstream.readShort();
                actionfile.frames[i][j].srcY = datainputstream.readShort();
                // Width and height are unsigned bytes from 0 to 255. The source coordinates are
                // signed shorts.
                actionfile.frames[i][j].width = datainputstream.readByte() & 0xff;
                actionfile.frames[i][j].height = datainputstream.readByte() & 0xff;
            }
        }
        actionfile.partCount = datainputstream.readShort();
        actionfile.parts = new FrameBoxes[actionfile.partCount];
        for (int k = 0; k < actionfile.partCount; k++) {
            // The box count is read unsigned, so one part holds at most 255 boxes.
            short boxCount = (short) (datainputstream.readByte() & 0xff);
            actionfile.parts[k] = new FrameBoxes(boxCount);
            FrameBoxes part = actionfile.parts[k];
            for (int i = 0; i < part.count; i++) {
                part.boxTypes[i] = datainputstream.readByte();
                part.boxIndices[i] = datainputstream.readShort();
                part.boxFlags[i] = datainputstream.readByte();
                part.boxOffsetX[i] = datainputstream.readShort();
                part.boxOffsetY[i] = datainputstream.readShort();
            }
            // Body and attack boxes are optional and keep their constructed values when absent.
            // The hit box is always present.
            if (datainputstream.readBoolean()) {
                part.bodyBox.x = datainputstream.readShort();
                part.bodyBox.y = datainputstream.readShort();
                part.bodyBox.width = datainputstream.readShort();
                part.bodyBox.height = datainputstream.readShort();
            }
            if (datainputstream.readBoolean()) {
                part.attackBox.x = datainputstream.readShort();
                part.attackBox.y = datainputstream.readShort();
                part.attackBox.width = datainputstream.readShort();
                part.attackBox.height = datainputstream.readShort();
            }
            part.hitBox.x = datainputstream.readShort();
            part.hitBox.y = datainputstream.readShort();
            part.hitBox.width = datainputstream.readShort();
            part.hitBox.height = datainputstream.readShort();
        }
        actionfile.spriteWidth = datainputstream.readByte() & 0xff;
        actionfile.spriteHeight = datainputstream.readByte() & 0xff;
        actionfile.animCount = datainputstream.readShort();
        actionfile.animations = new ActionFrames[actionfile.animCount];
        for (int l = 0; l < actionfile.animCount; l++) {
            short animFrameCount = (short) (datainputstream.readByte() & 0xff);
            actionfile.animations[l] = new ActionFrames(animFrameCount);
            ActionFrames actionframes = actionfile.animations[l];
            for (int j = 0; j < actionframes.frameCount; j++) {
                actionframes.imageIndices[j] = datainputstream.readShort();
                actionframes.offsetX[j] = datainputstream.readShort();
                actionframes.offsetY[j] = datainputstream.readShort();
                actionframes.visibleFlags[j] = datainputstream.readBoolean();
                actionframes.mirrorFlags[j] = datainputstream.readBoolean();
            }
            actionframes.dirty = datainputstream.readBoolean();
        }
        datainputstream.close();
        input.close();
        actionfile.images = images;
        return actionfile;
    }

    public void paintAction(Graphics g, int actionIndex, int x, int y) {
        paintPart(g, parts[actionIndex], x, y);
    }

    /**
     * boxTypes chooses the image and region table. A region index past that image's count is
     * skipped instead of drawn.
     */
    public void paintPart(Graphics g, FrameBoxes part, int cameraX, int cameraY) {
        if (part == null) {
            return;
        }
        for (int i = 0; i < part.count; i++) {
            byte c = part.boxTypes[i];
            short frameIndex = part.boxIndices[i];
            if (frameIndex < frameCounts[c]) {
                ImageRegion frame = frames[c][frameIndex];
                GraphicsUtil.drawRotatedRegion(g, images[c], frame.srcX, frame.srcY, frame.width, frame.height, part.boxFlags[i], cameraX + part.boxOffsetX[i], cameraY + part.boxOffsetY[i]);
            }
        }
    }
    public void paintAnim(Graphics g, int animId, int frameIndex, int screenX, int screenY) {
        if (animId < 0) {
            animId = 0;
        } else if (animId >= animations.length) {
            animId = animations.length - 1;
        }
        // The animation id is clamped and the frame wraps, so frame 7 of a three-frame animation
        // draws frame 1.
        frameIndex = Math.abs(frameIndex) % (animations[animId].imageIndices).length;
        paintPart(g, parts[(animations[animId].imageIndices)[frameIndex]], screenX, screenY);
    }
}
