package unnamed;

/**
 * A rectangle read from an action file: the source area of a frame image (srcX, srcY, width,
 * height) or a collision box (x, y offsets from the position, width, height).
 */
public class ImageRegion {
    public int srcX, srcY;
    public int x, y;
    public int width, height;
}
