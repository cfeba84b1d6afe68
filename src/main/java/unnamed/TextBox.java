package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text broken into lines that fit a width in a font, shown a page (a window of lines)
 * at a time.
 *
 * Markup: '\n' breaks a line; {fc=C,bc=C} sets the text colour (fc) and the outline colour (bc)
 * of the characters after it, where C is sN (colour N of PALETTE), -1 (no outline) or a number
 * (decimal, or hex after 0x). Either key may be left out. The markup itself is not shown. Text
 * without markup is white with a black outline.
 *
 * Three forms:
 * - (text, width, height, lineGap, lineHeight, font): as many lines as fit in height pixels make a
 *   page. update() (once a frame) types the page out a character at a time, holds it HOLD_TICKS
 *   updates and turns to the next page; after the last page finished is set. skip() completes
 *   the typing at once, advance() turns the page at once.
 * - (text, width, rows, font, lineHeight): rows lines a page, shown whole (the HUD slots).
 * - (text, width, rows, font, lineHeight, cursor): the dialog: rows lines a page, shown whole;
 *   each update() is a reader's key press: it turns the page, and after the last page it sets
 *   finished. cursor (may be null) is drawn, blinking, at the page's end while more pages follow
 *   (its current actionId, an animation of its model, from its owner); without it, or when the
 *   model has no such animation, a blinking mark shows instead.
 */
public class TextBox {
	/** s0..s6 */
	static final int[] PALETTE = { 0xff3c3c, 0xff9900, 0xffff00, 0x66ff33, 0x33ccff, 0xaaaaaa, 0xffffff };
	static final int DEFAULT_COLOR = 0xffffff;
	static final int DEFAULT_OUTLINE = 0x000000;
	/** Updates a typed page stays before the next one is shown. */
	static final int HOLD_TICKS = 60;

	/** All pages have been shown (the last one typed and held, or turned past). */
	public boolean finished;
	/** The box still has typing or pages to show: update() has work to do. */
	public boolean active;
	/** The current page is still being typed out. */
	public boolean playing;
	/**
	 * How far left of the x given to paint the text starts. setText sets it to the text's width, so
	 * a HUD slot can slide the text in from off the left edge.
	 */
	public int offsetX;

	private Font font;
	private int width;
	private int rows;
	private int lineGap;
	private int lineHeight;
	private boolean typing;
	private boolean stepped;
	private ActionDrawer cursor;

	private char[] chars;
	private int[] colors;
	private int[] outlines;
	private int length;
	private int[] lineStart;
	private int[] lineEnd;
	private int lineCount;
	private int textWidth;

	private int page;
	private int shown;
	private int hold;

	public TextBox(String text, int width, int height, int lineGap, int lineHeight, Font font) {
		this.lineGap = lineGap;
		this.lineHeight = lineHeight;
		this.rows = (height + lineGap) / (lineHeight + lineGap);
		this.typing = true;
		layout(text, width, font);
	}

	public TextBox(String text, int width, int rows, Font font, int lineHeight) {
		this.rows = rows;
		this.lineHeight = lineHeight;
		layout(text, width, font);
	}

	public TextBox(String text, int width, int rows, Font font, int lineHeight, ActionDrawer cursor) {
		this.rows = rows;
		this.lineHeight = lineHeight;
		this.stepped = true;
		this.cursor = cursor;
		layout(text, width, font);
	}

	/**
	 * Lays out new text for a width and font and shows its first page. offsetX becomes the text's
	 * width, so the text starts just off the left of the x given to paint.
	 */
	public void setText(String text, int width, Font font) {
		layout(text, width, font);
		offsetX = textWidth;
	}

	private void layout(String text, int width, Font font) {
		this.width = width;
		this.font = font;
		if (rows < 1) {
			rows = 1;
		}
		parse(text == null ? "" : text);
		breakLines();
		page = 0;
		finished = false;
		active = true;
		startPage();
	}

	public void update() {
		if (finished) {
			return;
		}
		if (stepped) {
			// The key that turned the page must not turn the next one too.
			InputUtil.clearPressed();
			advance();
			return;
		}
		if (playing) {
			shown++;
			if (shown >= pageLength(page)) {
				skip();
			}
			return;
		}
		hold++;
		if (hold >= HOLD_TICKS) {
			advance();
		}
	}

	/**
	 * Completes the typing of the current page.
	 */
	public void skip() {
		shown = pageLength(page);
		playing = false;
		hold = 0;
	}

	/**
	 * Turns to the next page; past the last page the box is finished.
	 */
	public void advance() {
		if (page < pageCount() - 1) {
			page++;
			startPage();
		} else {
			skip();
			finished = true;
			active = false;
		}
	}

	/**
	 * Shows every page whole from now on, with no typing.
	 */
	public void prepare() {
		typing = false;
		skip();
	}

	/**
	 * The widest line in pixels.
	 */
	public int getWidth() {
		return textWidth;
	}

	/**
	 * The height in pixels of a page: the lines shown at once, without a gap below the last.
	 */
	public int getHeight() {
		int n = lineCount < rows ? lineCount : rows;
		if (n < 1) {
			n = 1;
		}
		return n * lineHeight + (n - 1) * lineGap;
	}

	/**
	 * Paints the current page with its top-left corner at (x - offsetX, y). It clips to the box and
	 * gives the caller's clip and font back afterwards.
	 */
	public void paint(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		Font oldFont = g.getFont();
		int left = x - offsetX;
		int h = getHeight();
		g.setClip(left - 1, y - 1, width + 2, h + 2);
		g.setFont(font);
		int remaining = shown;
		int lineY = y;
		int first = page * rows;
		for (int line = first; line < first + rows && line < lineCount && remaining > 0; line++) {
			int n = lineEnd[line] - lineStart[line];
			if (n > remaining) {
				n = remaining;
			}
			paintLine(g, lineStart[line], n, left, lineY);
			remaining -= n;
			lineY += lineHeight + lineGap;
		}
		if (stepped && page < pageCount() - 1) {
			if (cursor != null && cursor.animation != null && cursor.actionId < cursor.animation.animCount) {
				// The drawer's own action (the owner sets actionId), blinking like the mark below.
				if ((GraphicsUtil.tickCount & 4) == 0) {
					cursor.drawFrame(g, left + width - 4, y + h - 4);
				}
			} else if ((GraphicsUtil.tickCount & 4) == 0) {
				int cx = left + width - 8;
				int cy = y + h - lineHeight / 2 - 3;
				g.setColor(DEFAULT_COLOR);
				g.fillTriangle(cx, cy, cx + 7, cy, cx + 3, cy + 5);
			}
		}
		g.setFont(oldFont);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void paintLine(Graphics g, int start, int count, int x, int y) {
		int end = start + count;
		int i = start;
		while (i < end) {
			int j = i + 1;
			while (j < end && colors[j] == colors[i] && outlines[j] == outlines[i]) {
				j++;
			}
			GraphicsUtil.drawOutlinedString(g, new String(chars, i, j - i), x, y, colors[i], outlines[i], (byte) 1);
			x += font.charsWidth(chars, i, j - i);
			i = j;
		}
	}

	private void startPage() {
		hold = 0;
		if (typing) {
			shown = 0;
			playing = pageLength(page) > 0;
		} else {
			shown = pageLength(page);
			playing = false;
		}
	}

	private int pageCount() {
		int n = (lineCount + rows - 1) / rows;
		return n < 1 ? 1 : n;
	}

	private int pageLength(int p) {
		int n = 0;
		for (int line = p * rows; line < (p + 1) * rows && line < lineCount; line++) {
			n += lineEnd[line] - lineStart[line];
		}
		return n;
	}

	/**
	 * Takes the markup out of text, keeping each shown character with its colours.
	 */
	private void parse(String text) {
		int n = text.length();
		chars = new char[n];
		colors = new int[n];
		outlines = new int[n];
		length = 0;
		int color = DEFAULT_COLOR;
		int outline = DEFAULT_OUTLINE;
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '{') {
				int close = text.indexOf('}', i);
				if (close > i) {
					String[] parts = GraphicsUtil.split(text.substring(i + 1, close), ',');
					boolean markup = false;
					for (int k = 0; k < parts.length; k++) {
						int eq = parts[k].indexOf('=');
						if (eq < 0) {
							continue;
						}
						String key = parts[k].substring(0, eq).trim();
						String value = parts[k].substring(eq + 1).trim();
						if (key.equals("fc")) {
							color = parseColor(value, color);
							markup = true;
						} else if (key.equals("bc")) {
							outline = parseColor(value, outline);
							markup = true;
						}
					}
					if (markup) {
						i = close;
						continue;
					}
				}
			}
			if (c == '\r') {
				continue;
			}
			chars[length] = c;
			colors[length] = color;
			outlines[length] = outline;
			length++;
		}
	}

	private static int parseColor(String value, int fallback) {
		try {
			if (value.startsWith("s")) {
				int k = Integer.parseInt(value.substring(1));
				return (k >= 0 && k < PALETTE.length) ? PALETTE[k] : fallback;
			}
			if (value.startsWith("0x") || value.startsWith("0X")) {
				return Integer.parseInt(value.substring(2), 16);
			}
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Breaks the characters into lines no wider than width, at '\n', else after the last space on
	 * the line, else before the character that does not fit. Empty lines at the end are dropped.
	 */
	private void breakLines() {
		lineStart = new int[8];
		lineEnd = new int[8];
		lineCount = 0;
		textWidth = 0;
		int start = 0;
		int lineWidth = 0;
		int space = -1;
		int i = 0;
		while (i < length) {
			char c = chars[i];
			if (c == '\n') {
				addLine(start, i);
				i++;
				start = i;
				lineWidth = 0;
				space = -1;
				continue;
			}
			int w = font.charWidth(c);
			if (c == ' ' && lineWidth + w > width) {
				// The line ends right before a space that does not fit: break there.
				space = i;
			}
			if (lineWidth + w > width && i > start) {
				if (space > start) {
					addLine(start, space);
					start = space + 1;
				} else {
					addLine(start, i);
					start = i;
				}
				if (start > i) {
					i = start;
				}
				lineWidth = font.charsWidth(chars, start, i - start);
				space = -1;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
			lineWidth += w;
			i++;
		}
		if (start < length) {
			addLine(start, length);
		}
		while (lineCount > 0 && lineEnd[lineCount - 1] == lineStart[lineCount - 1]) {
			lineCount--;
		}
	}

	private void addLine(int start, int end) {
		if (lineCount == lineStart.length) {
			int[] grownStart = new int[lineCount * 2];
			int[] grownEnd = new int[lineCount * 2];
			System.arraycopy(lineStart, 0, grownStart, 0, lineCount);
			System.arraycopy(lineEnd, 0, grownEnd, 0, lineCount);
			lineStart = grownStart;
			lineEnd = grownEnd;
		}
		lineStart[lineCount] = start;
		lineEnd[lineCount] = end;
		lineCount++;
		int lineWidth = font.charsWidth(chars, start, end - start);
		if (lineWidth > textWidth) {
			textWidth = lineWidth;
		}
	}
}
