package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene (the canvas's field map).
 *
 * Map file: the resource "/map/<name>.m", read with DataInputStream, all numbers big-endian:
 *   UTF    tileset image path, such as "/pic/tile0.p" (GraphicsUtil.loadCompressedImage layout);
 *          the tiles are cut from it left to right, then top to bottom
 *   short  tileWidth, tileHeight   tile size in pixels
 *   short  columns, rows           map size in tiles
 *   short  back layer, columns * rows tile indexes, row by row; -1 is an empty cell
 *   short  front layer, the same; it is painted over the objects
 *   byte   walk flags, columns * rows, row by row; 0 blocks the cell, anything else is walkable
 *
 * The canvas keeps its view origin here (setOrigin) and paints the back layer, its objects and the
 * front layer in turn (paintBack, paintFront). start(ticks, amplitude) shakes the whole scene
 * between paintBack and paintFront; update(tileX, tileY, walkable) lets scripts open and close
 * cells.
 */
public class FadeEffect {
	public int width;
	public int height;
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int rows;

	private int viewWidth;
	private int viewHeight;
	private int originX;
	private int originY;
	private Image tiles;
	private int tilesPerRow;
	private short[] back;
	private short[] front;
	private byte[] walkable;

	private int shakeTicks;
	private int shakeAmplitude;
	private int shakeX;
	private int shakeY;

	public FadeEffect(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/**
	 * Reads "/map/<name>.m". withImages false reads only the layout and the walk flags. A missing or
	 * broken file leaves a blank, walkable map the size of the view, so the game goes on.
	 */
	public void open(String name, boolean withImages) {
		String path = "/map/" + name + ".m";
		DataInputStream in = null;
		try {
			InputStream is = "".getClass().getResourceAsStream(path);
			if (is == null) {
				throw new Exception("no map " + path);
			}
			in = new DataInputStream(is);
			String tileset = in.readUTF();
			int tw = in.readShort();
			int th = in.readShort();
			int columnCount = in.readShort();
			int rowCount = in.readShort();
			if (tw <= 0 || th <= 0 || columnCount <= 0 || rowCount <= 0) {
				throw new Exception("bad map header " + path);
			}
			short[] backLayer = new short[columnCount * rowCount];
			short[] frontLayer = new short[columnCount * rowCount];
			byte[] walkFlags = new byte[columnCount * rowCount];
			for (int i = 0; i < backLayer.length; i++) {
				backLayer[i] = in.readShort();
			}
			for (int i = 0; i < frontLayer.length; i++) {
				frontLayer[i] = in.readShort();
			}
			in.readFully(walkFlags);
			setLayout(tw, th, columnCount, rowCount, backLayer, frontLayer, walkFlags);
			tiles = null;
			if (withImages) {
				tiles = GraphicsUtil.loadCompressedImage(tileset);
			}
		} catch (Exception e) {
			System.out.println("FadeEffect: cannot open " + path);
			e.printStackTrace();
			int columnCount = (viewWidth + 15) / 16;
			int rowCount = (viewHeight + 15) / 16;
			byte[] walkFlags = new byte[columnCount * rowCount];
			for (int i = 0; i < walkFlags.length; i++) {
				walkFlags[i] = 1;
			}
			setLayout(16, 16, columnCount, rowCount, new short[columnCount * rowCount], new short[columnCount * rowCount], walkFlags);
			tiles = null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		tilesPerRow = (tiles == null) ? 0 : tiles.getWidth() / tileWidth;
		originX = 0;
		originY = 0;
		shakeTicks = 0;
	}

	private void setLayout(int tw, int th, int columnCount, int rowCount, short[] backLayer, short[] frontLayer, byte[] walkFlags) {
		tileWidth = tw;
		tileHeight = th;
		columns = columnCount;
		rows = rowCount;
		width = columnCount * tw;
		height = rowCount * th;
		back = backLayer;
		front = frontLayer;
		walkable = walkFlags;
	}

	/**
	 * Cells off the map are not passable.
	 */
	public boolean isPassable(int tileX, int tileY) {
		if (tileX < 0 || tileY < 0 || tileX >= columns || tileY >= rows) {
			return false;
		}
		return walkable[tileY * columns + tileX] != 0;
	}

	/**
	 * Sets whether the cell can be walked (script code 43). Cells off the map are ignored.
	 */
	public void update(int tileX, int tileY, boolean passable) {
		if (tileX < 0 || tileY < 0 || tileX >= columns || tileY >= rows) {
			return;
		}
		walkable[tileY * columns + tileX] = (byte) (passable ? 1 : 0);
	}

	/**
	 * The map pixel shown at the view's top-left corner.
	 */
	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/**
	 * Shakes the scene for ticks frames (1000000000 until clear) by up to amplitude pixels.
	 */
	public void start(int ticks, int amplitude) {
		shakeTicks = ticks;
		shakeAmplitude = amplitude;
	}

	public void clear() {
		shakeTicks = 0;
	}

	/**
	 * Paints the back layer at screen position (x, y). While a shake runs it also moves the
	 * origin of g, and paintFront moves it back, so the objects painted between them shake too.
	 */
	public void paintBack(Graphics g, int x, int y) {
		shakeX = 0;
		shakeY = 0;
		if (shakeTicks > 0) {
			shakeTicks--;
			if (shakeAmplitude > 0) {
				shakeX = GraphicsUtil.randomInt(-shakeAmplitude, shakeAmplitude + 1);
				shakeY = GraphicsUtil.randomInt(-shakeAmplitude, shakeAmplitude + 1);
			}
		}
		g.setClip(x, y, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(x, y, viewWidth, viewHeight);
		g.translate(shakeX, shakeY);
		paintLayer(g, back, x, y);
	}

	public void paintFront(Graphics g, int x, int y) {
		// The objects painted since paintBack may have left their own clip.
		g.setClip(x - shakeX, y - shakeY, viewWidth, viewHeight);
		paintLayer(g, front, x, y);
		g.translate(-shakeX, -shakeY);
		shakeX = 0;
		shakeY = 0;
	}

	private void paintLayer(Graphics g, short[] layer, int x, int y) {
		if (tiles == null || layer == null || tilesPerRow <= 0) {
			return;
		}
		int firstCol = originX / tileWidth;
		int firstRow = originY / tileHeight;
		int lastCol = (originX + viewWidth - 1) / tileWidth + 1;
		int lastRow = (originY + viewHeight - 1) / tileHeight + 1;
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastCol > columns - 1) {
			lastCol = columns - 1;
		}
		if (lastRow > rows - 1) {
			lastRow = rows - 1;
		}
		int tileCount = tilesPerRow * (tiles.getHeight() / tileHeight);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int tile = layer[row * columns + col];
				if (tile < 0 || tile >= tileCount) {
					continue;
				}
				g.drawRegion(tiles, (tile % tilesPerRow) * tileWidth, (tile / tilesPerRow) * tileHeight,
						tileWidth, tileHeight, 0,
						x + col * tileWidth - originX, y + row * tileHeight - originY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Drops the tileset image. The layout stays, so passability still answers.
	 */
	public void release() {
		tiles = null;
		tilesPerRow = 0;
	}
}
