package unnamed;

/**
 * Extends ItemInfo. extraBytesK and extraBytesL are the only arrays allocated up front, four
 * entries each.
 */
public class UnitDef extends ItemInfo {
    public int frameCount;
    public int extraB, extraC;

    public short extraShortA;
    public byte extraByteA;
    public short extraShortB;
    public byte extraByteB;
    public byte extraByteC;

    public byte[] extraBytesA, extraBytesB, extraBytesC, extraBytesD;

    public byte extraByteD;
    public boolean extraFlag;
    public byte[] extraBytesE, extraBytesF, extraBytesG, extraBytesH, extraBytesI, extraBytesJ;
    public byte extraByteE, extraByteF;
    public byte[] extraBytesK = new byte[4];
    public byte[] extraBytesL = new byte[4];
}
