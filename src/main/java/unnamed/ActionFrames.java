/*
 * Stores one action's frames as parallel arrays indexed by frame, each sized by the constructor's
 * count: image part index, x and y offset, and two flags.
 */
package unnamed;

// 一个动作的帧序列
public class ActionFrames {
    public short frameCount;
    public short[] imageIndices;
    public short[] offsetX;
    public short[] offsetY;
    public boolean[] visibleFlags;
    public boolean[] mirrorFlags;
    public boolean dirty;

    public ActionFrames(short num) {
        frameCount = num;
        imageIndices = new short[num];
        offsetX = new short[num];
        offsetY = new short[num];
        visibleFlags = new boolean[num];
        mirrorFlags = new boolean[num];
        dirty = false;
    }
}
