/*
 * Parses a binary sprite description into per-image region tables, composed parts and animations,
 * and draws them using the image array passed in at load time. load decompresses a byte array and
 * loadFromResource reads a resource's bytes directly. Both hand a stream to parse, and on any
 * error they print it and return null. A part places image regions with a transform and an offset.
 * An animation lists part indices per frame, and paintAnim resolves an animation frame to a part
 * that paintPart then draws region by region.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Binary layout: action count, then a region table per image, then parts, two size bytes and
 * animations. Each action index is also an image index.
 */
public class ActionFile {
    /**
     * Read as a signed byte, and parse rejects the data unless it equals the length of the image
     * array.
     */
    public byte actionCount;

    /**
     * Region count per image, kept beside frames so paintPart can bound region indices.
     */
    public short[] frameCounts;

    /**
     * frames[image][region] holds source rectangles cut from images[image].
     */
    public ImageRegion frames[][];

    public short partCount;

    /**
     * Composite frames, each placing a list of image regions and carrying body, attack and hit
     * boxes.
     */
    public FrameBoxes parts[];

    /**
     * Read as unsigned bytes, so each is in 0..255.
     */
    public int spriteWidth, spriteHeight;
    public short animCount;

    /**
     * Each animation lists, per frame, an index into parts, offsets and two flags.
     */
    public ActionFrames animations[];

    /**
     * The array given to load, attached after a successful parse; index i pairs with frames[i].
     */
    public Image images[];

    public static ActionFile load(byte data[], Image images[]) {
        try {
            // Only this path decompresses; loadFromResource parses the resource bytes as they are.
            return parse(new ByteArrayInputStream(Decompressor.decompress(data)), images);
        } catch (Exception e) {
            GraphicsUtil.printError(e);
            return null;
        }
    }

    public static ActionFile loadFromResource(String resource, Image images[]) {
        try {
            System.out.println((new StringBuffer()).append("loading actionFile = ").append(resource).toString());
            // Class.getResourceAsStream resolves a name without a leading slash relative to the
            // String class's package.
            return parse(new ByteArrayInputStream(GraphicsUtil.readAll("".getClass().getResourceAsStream(resource))), images);
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
        return null;
    }

    private static ActionFile parse(InputStream input, Image images[]) throws Exception {
        ActionFile file = new ActionFile();
        DataInputStream in = new DataInputStream(input);
        // A mismatch throws, which load and loadFromResource turn into a printed error and a null
        // result.
        file.actionCount = in.readByte();
        if (file.actionCount != images.length) {
            throw new Exception("Action Image Num Error");
        }
        file.frameCounts = new short[file.actionCount];
        file.frames = new ImageRegion[file.actionCount][];
        for (int i = 0; i < file.actionCount; i++) {
            file.frameCounts[i] = in.readShort();
            file.frames[i] = new ImageRegion[file.frameCounts[i]];
            for (int j = 0; j < file.frameCounts[i]; j++) {
                file.frames[i][j] = new ImageRegion();
                file.frames[i][j].srcX = in.readShort();
                file.frames[i][j].srcY = in.readShort();
                // Coordinates are signed shorts, but width and height are unsigned bytes, so one
                // region is at most 255 by 255 pixels.
                file.frames[i][j].width = in.readByte() & 0xff;
                file.frames[i][j].height = in.readByte() & 0xff;
            }
        }
        file.partCount = in.readShort();
        file.parts = new FrameBoxes[file.partCount];
        for (int p = 0; p < file.partCount; p++) {
            // Box count is an unsigned byte, so 0..255 boxes per part.
            short boxCount = (short) (in.readByte() & 0xff);
            file.parts[p] = new FrameBoxes(boxCount);
            FrameBoxes part = file.parts[p];
            for (int i = 0; i < part.count; i++) {
                // Each box reads an image index byte, a region index short, a transform byte, then
                // x and y offsets as shorts.
                part.boxImages[i] = in.readByte();
                part.boxIndices[i] = in.readShort();
                part.boxTransforms[i] = in.readByte();
                part.boxOffsetX[i] = in.readShort();
                part.boxOffsetY[i] = in.readShort();
            }
            // Body and attack boxes are each preceded by a presence flag and are left unread when
            // it is false; the hit box always follows.
            if (in.readBoolean()) {
                part.bodyBox.x = in.readShort();
                part.bodyBox.y = in.readShort();
                part.bodyBox.width = in.readShort();
                part.bodyBox.height = in.readShort();
            }
            if (in.readBoolean()) {
                part.attackBox.x = in.readShort();
                part.attackBox.y = in.readShort();
                part.attackBox.width = in.readShort();
                part.attackBox.height = in.readShort();
            }
            part.hitBox.x = in.readShort();
            part.hitBox.y = in.readShort();
            part.hitBox.width = in.readShort();
            part.hitBox.height = in.readShort();
        }
        file.spriteWidth = in.readByte() & 0xff;
        file.spriteHeight = in.readByte() & 0xff;
        file.animCount = in.readShort();
        file.animations = new ActionFrames[file.animCount];
        for (int a = 0; a < file.animCount; a++) {
            // Frame count is an unsigned byte; each frame reads a part index, two offsets and two
            // flags.
            short animFrameCount = (short) (in.readByte() & 0xff);
            file.animations[a] = new ActionFrames(animFrameCount);
            ActionFrames anim = file.animations[a];
            for (int j = 0; j < anim.frameCount; j++) {
                anim.imageIndices[j] = in.readShort();
                anim.offsetX[j] = in.readShort();
                anim.offsetY[j] = in.readShort();
                anim.visibleFlags[j] = in.readBoolean();
                anim.mirrorFlags[j] = in.readBoolean();
            }
            // One trailing flag per animation, read after all its frames.
            anim.dirty = in.readBoolean();
        }
        in.close();
        input.close();
        file.images = images;
        return file;
    }

    /**
     * partIndex must lie in 0..partCount-1.
     */
    public void paintAction(Graphics g, int partIndex, int x, int y) {
        paintPart(g, parts[partIndex], x, y);
    }

    /**
     * boxImages chooses the image and region table. A region index past that image's count is
     * skipped instead of drawn.
     */
    public void paintPart(Graphics g, FrameBoxes part, int x, int y) {
        if (part == null) {
            return;
        }
        for (int i = 0; i < part.count; i++) {
            byte imageIndex = part.boxImages[i];
            short regionIndex = part.boxIndices[i];
            if (regionIndex < frameCounts[imageIndex]) {
                ImageRegion region = frames[imageIndex][regionIndex];
                // The box offset is added to the caller's anchor, and the transform byte goes
                // unchanged to drawRotatedRegion.
                GraphicsUtil.drawRotatedRegion(g, images[imageIndex], region.srcX, region.srcY, region.width, region.height, part.boxTransforms[i], x + part.boxOffsetX[i], y + part.boxOffsetY[i]);
            }
        }
    }
    /**
     * animId is clamped, so -3 becomes 0 and 40 with 10 animations becomes 9, and frameIndex
     * wraps, so -7 over 5 frames gives 7 % 5 = 2.
     */
    public void paintAnim(Graphics g, int animId, int frameIndex, int screenX, int screenY) {
        if (animId < 0) {
            animId = 0;
        } else if (animId >= animations.length) {
            animId = animations.length - 1;
        }
        frameIndex = Math.abs(frameIndex) % (animations[animId].imageIndices).length;
        // The frame's entry is used as a part index; the animation frame's offsets and flags are
        // not applied here.
        paintPart(g, parts[(animations[animId].imageIndices)[frameIndex]], screenX, screenY);
    }
}
