/*
 * Describes one animation part: per-box arrays sized by the constructor (image, index, transform,
 * x and y offset) plus three rectangles; hitBox is the one CharacterSprite.collidesWith tests.
 */
package unnamed;

public class FrameBoxes {
	public short count;
    public byte[] boxImages;
    public short[] boxIndices;
    public byte[] boxTransforms;
    public short[] boxOffsetX;
    public short[] boxOffsetY;
    public ImageRegion bodyBox;
    public ImageRegion attackBox;
    public ImageRegion hitBox;

    public FrameBoxes(short num) {
        count = num;
        boxImages = new byte[num];
        boxIndices = new short[num];
        boxTransforms = new byte[num];
        boxOffsetX = new short[num];
        boxOffsetY = new short[num];
        bodyBox = new ImageRegion();
        attackBox = new ImageRegion();
        hitBox = new ImageRegion();
    }
}
