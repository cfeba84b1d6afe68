package unnamed;

/**
 * Unpacks data stored the way the game packs its resources (see GraphicsUtil.loadCompressedImage):
 * a big-endian four-byte length, then the body in 100-byte blocks stored last block first, with
 * the short remainder before them.
 */
public class Decompressor {

    public static byte[] decompress(byte data[]) {
        int size = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8)
                + (data[3] & 0xff);
        byte out[] = new byte[size];
        int readPos = 4;
        int writePos = size;
        int rest = size % 100;
        if (rest != 0) {
            writePos -= rest;
            System.arraycopy(data, readPos, out, writePos, rest);
            readPos += rest;
        }
        while (writePos > 0) {
            writePos -= 100;
            System.arraycopy(data, readPos, out, writePos, 100);
            readPos += 100;
        }
        return out;
    }
}
