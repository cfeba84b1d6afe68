/*
 * Static helpers for the game. They cover a tick counter advanced by tickFrame that drives
 * animation timing, clipped region and grid-cell drawing, text with outlines or from a glyph strip
 * image, rectangle overlap tests, random numbers, string splitting and resource image loading.
 * Both image loaders read a length-prefixed payload stored as reversed 100-byte blocks and rebuild
 * the full byte stream between PNG_HEADER and PNG_TRAILER before calling Image.createImage.
 * loadImageWithPalette then overwrites part of that stream with palette resource bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    public static int defaultStep = 3;
    /**
     * Every drawing call here uses this anchor, so the x and y passed in are top-left corners.
     */
    public static int anchorTopLeft = Graphics.LEFT | Graphics.TOP;
    public static final byte[] PNG_HEADER = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82
    };
    public static final byte[] PNG_TRAILER = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    /**
     * Counts tickFrame calls; tickCount rises on every second call.
     */
    public static int frameCount = 0;
    public static int tickCount = 0;				// 每两帧加一
    /**
     * Holds tickCount as it was before the latest tickFrame, so tickAdvanced can tell whether that
     * call incremented it.
     */
    public static int lastTickCount = 0;
    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    private final static int[] TAN_TABLE ={0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583,
        1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443, 3639, 3838, 4040, 4244, 4452, 
        4663, 4877, 5095, 5317, 5543, 5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097,
        8390, 8692, 9004,9325, 9656, 10000, 10355, 10723, 11106, 11503, 11917, 12348, 12799, 13270,
        13763, 14281, 14825,15398, 16003, 16642, 17320, 18040, 18807, 19626, 20503, 21445,
        22460, 23558, 24750, 26050, 27474, 29042, 30776, 32708, 34874, 37320, 40107, 43314, 47046, 
        51445, 56712, 63137, 71153, 81443, 95143, 114300, 143006, 190811, 286362, 572899
    };
    private final static short[] SIN_TABLE = {0, 174, 349, 524, 698, 872, 1045, 1219, 1392, 1564,
        1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 3420, 3584, 3746, 3907, 4067, 
        4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293, 
        6428,6561,6691,6820,6947,7071,7193,7314,7431,7547,7660,7771,7880,7986,8090,8192,8290,8387,
        8480 ,8572,8660,8746,8829,8910,8988,9063,9135,9205,9272,9336,9397,9455,9511,9563,9612,9659, 
        9703, 9744, 9781, 9816, 9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
    };
    public static int pixelColor;

    static {
        initPixel();
    }

    public GraphicsUtil() {
    }

    public static void initPixel() {
        // Reads the one pixel of a freshly created 1×1 mutable image, giving the default fill
        // colour in the form getRGB returns.
        pixelColor = getPixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
    }

    public static void tickFrame() {
        // Starting from 0, calls one to four leave tickCount at 0, 1, 1 and 2; lastTickCount is
        // copied before the increment.
        frameCount++;
        lastTickCount = tickCount;
        if((frameCount % 2) == 0) {
            tickCount++;
        }
    }

    public static boolean tickAdvanced() {
        // True only right after a tickFrame call that incremented tickCount, which is every second
        // call.
        return(lastTickCount != tickCount);
    }

    public static void drawRotatedRegion(Graphics graphics, Image image, int srcX, int srcY, 
                                         int width, int height, int transform, int destX, int destY) {
        // 变换值小于4时不旋转，否则宽高互换
        if(transform < 4) {
            // Transforms 4 to 7 turn the region by a quarter turn, so its on-screen width and
            // height swap. The clip is not restored afterwards, so later drawing on this Graphics
            // stays clipped until a caller resets the clip.
            graphics.setClip(destX, destY, width, height);
        } else {
            graphics.setClip(destX, destY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform,
                            destX, destY, anchorTopLeft);
    }

    public static int[] getPixels(Image image, int x, int y, int width, int height) {
        int[] colors = new int[width * height];
        // Fills colors row by row with a scan length of width; the region must lie inside the
        // image or getRGB throws.
        image.getRGB(colors, 0, width, x, y, width, height);
        return colors;
    }

    public static void drawGridFrame(Graphics graphics, Image image, int frame, int width, int height,
                                     int transform, int x, int y) {
        // The image is a grid of width×height cells numbered row by row; for example, a 64-wide
        // sheet with 16×16 cells has 4 columns, so frame 6 is at (32,16).
        int columns = image.getWidth() / width;

        drawRotatedRegion(graphics, image, (frame % columns) * width, (frame / columns) * height, width,
                          height, transform, x, y);
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        // Transform 0 draws the whole image without touching the clip; any other transform goes
        // through drawRotatedRegion, which leaves the clip set.
        if(transform == 0) {
            graphics.drawImage(image, x, y, anchorTopLeft);
        } else {
            drawRotatedRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform,
                              x, y);
        }
    }

    public static int randomInt(int min, int max) {
        // The result lies in [min, max), so randomInt(0,100) gives 0 to 99. An empty range returns
        // -1.
        if(max <= min) {
            return -1;
        }
        return min + Math.abs(random.nextInt()%(max - min));
    }

    /**
     * Every separator ends a field, so empty fields are kept: "a,,b" gives a, an empty string and
     * b. A trailing separator adds an empty last field, and text with no separator returns a
     * single element.
     */
    public static String[] split(String str, char separator) {
        int start = 0;
        int index = 0;
        Vector result = new Vector();

        while(true) {
            index = str.indexOf(separator, start);
            if(index == -1) {
                result.addElement(str.substring(start));
                String[] parts = new String[result.size()];
                result.copyInto(parts);
                return(parts);
            }
            result.addElement(str.substring(start, index));
            start = index + 1;
        }
    }

    public static void drawOutlinedString(Graphics graphics, String str, int x, int y, int color,
                                          int shadowColor, byte shadowType) {
        // A negative shadowColor draws no shadow. Type 1 draws four copies shifted one pixel up,
        // down, left and right; type 2 draws one copy shifted up and left; other types draw none.
        // The main text is drawn last, on top, and its colour stays set on the Graphics.
        if(shadowColor >= 0) {
            graphics.setColor(shadowColor);
            if(shadowType == 1) {
                graphics.drawString(str, x, y - 1, anchorTopLeft);
                graphics.drawString(str, x, y + 1, anchorTopLeft);
                graphics.drawString(str, x - 1, y, anchorTopLeft);
                graphics.drawString(str, x + 1, y, anchorTopLeft);
            } else if(shadowType == 2) {
                graphics.drawString(str, x - 1, y - 1, anchorTopLeft);
            }
        }
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchorTopLeft);
    }

    public static void drawString(Graphics graphics, String str, int x, int y, int color,
                                  int shadowColor) {
        // Always uses the four-way outline style.
        drawOutlinedString(graphics, str, x, y, color, shadowColor, (byte) 1);
    }

    public static void drawImageText(Graphics graphics, Image fontImage, String text, int x, int y,
                                     int charSize, int spacing) {
        int xPos = 0;
        int yPos = 0;
        for(int i = 0; i < text.length(); ++i) {
            // A one-character String's hashCode equals that character's code, so cell is the code
            // minus 47. Shifting the strip left by cell×charSize puts that glyph under the clip;
            // for example, code 48 gives cell 1, the strip's second glyph. Each character advances
            // by charSize plus spacing, and the clip is left set.
            int cell = text.substring(i, i + 1).hashCode();
            xPos = i * (charSize + spacing) + x;
            yPos = y;
            cell -= 47;
            graphics.setClip(xPos, yPos, charSize, fontImage.getHeight());
            graphics.drawImage(fontImage, xPos - cell * charSize, yPos, anchorTopLeft);
        }
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
                                       int h2) {
        // The tests are strict, so rectangles that only touch still count as overlapping; for
        // example, x 0 width 10 and x 10 width 5 overlap.
        if((y2 + h2 < y1) || (y2 > y1 + h1) || (x2 + w2 < x1) || (x2 > x1 + w1)) {
            return(false);
        }
        return(true);
    }

    public static boolean boxesOverlap(int x1, int y1, ImageRegion region1, int x2, int y2,
                                      ImageRegion region2) {
        // Each region is an offset and size relative to its own origin.
        return(rectsOverlap(x1 + region1.x, y1 + region1.y, region1.width, region1.height,
                            x2 + region2.x, y2 + region2.y, region2.width, region2.height));
    }

    // 分块读取输入流的全部字节
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int count;
        // Reads until the stream reports -1, then closes both the buffer and the input stream.
        byte[] buffer = new byte[64];

        while((count = is.read(buffer)) != -1) {
            bout.write(buffer, 0, count);
        }
        byte[] data = bout.toByteArray();
        bout.close();
        is.close();
        return(data);
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    // 读取图片
    public static Image loadCompressedImage(String resourcePath) {
        DataInputStream is = null;
        Image resultImage = null;
        try {
            is = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
            byte[] headerBuf = new byte[4];
            is.readFully(headerBuf);
            // The first four bytes give the payload length as a big-endian int.
            int dataSize = ((headerBuf[0] & 0xff) << 24) + ((headerBuf[1] & 0xff) << 16) +
                           ((headerBuf[2] & 0xff) << 8) + (headerBuf[3] & 0xff);
            // The output is header, payload and trailer; the trailer is placed at the end before
            // any payload is read.
            byte[] png = new byte[dataSize + PNG_HEADER.length + PNG_TRAILER.length];
            System.arraycopy(PNG_HEADER, 0, png, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, png, png.length - PNG_TRAILER.length,
                             PNG_TRAILER.length);
            int blockCount = 0;
            int remainder = 0;
            int readPos = PNG_HEADER.length + dataSize;

            // 数据块倒序存放，从末尾向前填充
            blockCount = dataSize / 100;
            remainder = dataSize % 100;
            // The tail fragment is read first, then whole blocks from last to first. For example,
            // with dataSize 250 the first 50 bytes fill payload offsets 200–249, the next 100 fill
            // 100–199 and the last 100 fill 0–99.
            if(remainder != 0) {
                readPos -= remainder;
                is.readFully(png, readPos, remainder);
            }
            for(int i = blockCount - 1; i >= 0; --i) {
                readPos -= 100;
                is.readFully(png, readPos, 100);
            }
            is.close();
            is = null;
            resultImage = Image.createImage(png, 0, png.length);
        } catch(Exception ex) {
            System.out.println("loadPImage Error :" + resourcePath);
            ex.printStackTrace();
        }
        return(resultImage);
    }

    // 载入图片
    public static Image loadImageWithPalette(String imagePath, String palettePath) {
        DataInputStream is = null;
        Image image = null;

        try {
            is = new DataInputStream("".getClass().getResourceAsStream(imagePath));
            byte[] headerBuf = new byte[4];
            is.readFully(headerBuf);
            int dataSize = ((headerBuf[0] & 0xff) << 24) + ((headerBuf[1] & 0xff) << 16) +
                           ((headerBuf[2] & 0xff) << 8) + (headerBuf[3] & 0xff);
            byte[] png = new byte[dataSize + PNG_HEADER.length + PNG_TRAILER.length];

            System.arraycopy(PNG_HEADER, 0, png, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, png, png.length - PNG_TRAILER.length,
                             PNG_TRAILER.length);
            int blockCount = 0;
            int remainder = 0;
            int readPos = PNG_HEADER.length + dataSize;

            blockCount = dataSize / 100;
            remainder = dataSize % 100;
            if(remainder != 0) {
                readPos -= remainder;
                is.readFully(png, readPos, remainder);
            }
            for(int i = blockCount - 1; i >= 0; --i) {
                readPos -= 100;
                is.readFully(png, readPos, 100);
            }
            is.close();
            is = null;

            // readAll also closes the palette stream.
            byte[] palette = readAll("".getClass().getResourceAsStream(palettePath));

            // The palette resource minus its first four bytes overwrites png from offset 41. It
            // must fit inside png or arraycopy throws, which leaves the result null.
            System.arraycopy(palette, 4, png, 41, palette.length - 4);
            image = Image.createImage(png, 0, png.length);
        } catch(Exception ex) {
            System.out.println("loadPtImage Error :" + imagePath);
            ex.printStackTrace();
        }
        return(image);
    }

    // 绘制指定区域
    public static void fillBox(Graphics graphics, int x, int y, int width, int height,
                               int fillColor, int borderColor, boolean solid) {
        // A negative borderColor fills the whole rectangle; otherwise the fill is inset by one
        // pixel and the border is drawn around it.
        if(borderColor < 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            graphics.setColor(borderColor);
            if(solid) {
                // drawRect with width-1 and height-1 covers exactly width×height pixels.
                graphics.drawRect(x, y, width - 1, height - 1);
            } else {
                // Four edge strips that leave the four corner pixels unpainted.
                graphics.fillRect(x + 1, y, width - 2, 1);
                graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
                graphics.fillRect(x, y + 1, 1, height - 2);
                graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
            }
        }
    }
}
