package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** TextBox's rules, in the game's font on MicroEmulator's device. */
@RunWith(MidletRunner.class)
public class TextBoxTest {
	// Read in each test: JUnit makes an instance outside MicroEmulator too, where no Font can be made.
	Font font;
	int fh;

	private void font() {
		font = InputUtil.smallFont;
		fh = font.getHeight();
	}

	/** Lines break after the last space that fits, inside a run without spaces, and at '\n'. */
	@Test
	public void wrapsAtTheWidthAndAtLineBreaks() {
		font();
		int w = font.stringWidth("aaaa bbbb");
		TextBox box = new TextBox("aaaa bbbb cccc", w, 10, font, fh);
		assertEquals(2 * fh, box.getHeight());
		assertEquals(w, box.getWidth());

		String run = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07\u4e08\u4e09";
		box = new TextBox(run, font.stringWidth(run.substring(0, 4)), 10, font, fh);
		assertEquals(3 * fh, box.getHeight());

		box = new TextBox("ab\ncdef\n\n", 200, 10, font, fh);
		assertEquals(2 * fh, box.getHeight());
		assertEquals(font.stringWidth("cdef"), box.getWidth());
	}

	/** {fc=..,bc=..} picks the text and outline colours of what follows and takes no room. */
	@Test
	public void markupChoosesColoursAndIsNotShown() {
		font();
		TextBox box = new TextBox("{fc=s2,bc=-1}WW{fc=s4,bc=s0}WW", 200, 1, font, fh);
		int split = font.stringWidth("WW");
		assertEquals(2 * split, box.getWidth());

		Image image = Image.createImage(2 * split + 2, fh + 2);
		Graphics g = image.getGraphics();
		g.setColor(0x808080);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		box.paint(g, 1, 1);
		int[] left = colours(image, 0, split);
		int[] right = colours(image, split + 2, image.getWidth());
		assertTrue(has(left, TextBox.PALETTE[2]));
		assertFalse(has(left, TextBox.PALETTE[0]));
		assertFalse(has(left, 0xffffff));
		assertTrue(has(right, TextBox.PALETTE[4]));
		assertTrue(has(right, TextBox.PALETTE[0]));
	}

	/** A page is as many lines as fit the height; update() types it, skip() completes it, advance() turns it. */
	@Test
	public void pagesAreTypedSkippedAndTurned() {
		font();
		int gap = fh / 3;
		TextBox box = new TextBox("ab\ncd\nef", 200, 2 * fh + gap, gap, fh, font);
		assertEquals(2 * fh + gap, box.getHeight());
		assertTrue(box.playing);
		for (int i = 0; i < 3; i++) {
			box.update();
		}
		assertTrue(box.playing);
		box.update();
		assertFalse(box.playing);

		box.advance();
		assertTrue(box.playing);
		box.skip();
		assertFalse(box.playing);
		assertFalse(box.finished);
		box.advance();
		assertTrue(box.finished);
		assertFalse(box.active);
	}

	/** A typed page that is left alone turns by itself; after the last one the box is finished. */
	@Test
	public void pagesTurnByThemselves() {
		font();
		TextBox box = new TextBox("ab\ncd", 200, fh, 0, fh, font);
		for (int i = 0; i < 2 + TextBox.HOLD_TICKS; i++) {
			box.update();
		}
		assertFalse(box.finished);
		assertTrue(box.playing);
		for (int i = 0; i < 2 + TextBox.HOLD_TICKS; i++) {
			box.update();
		}
		assertTrue(box.finished);
	}

	/** The dialog form shows whole pages; each update (a key press) turns one, and past the last the dialog is finished. */
	@Test
	public void eachPressTurnsADialogPageUntilFinished() {
		font();
		TextBox box = new TextBox("one\ntwo\nthree", 210, 2, font, fh, null);
		assertFalse(box.playing);
		box.update();
		assertFalse(box.finished);
		box.update();
		assertTrue(box.finished);
	}

	/**
	 * Help (menu entry 2, state 1) and about (entry 4, state 2) hold their texts in a box 200 wide that
	 * the game's ticks type out; help runs over more than a page, and the page turns by itself.
	 * Fire leaves either screen open; R goes back to the menu with the text gone.
	 */
	@Test
	public void helpAndAboutShowTheirTextsAPageAtATime() throws Exception {
		GameCanvas canvas = StartScreens.toMenu(StartScreens.SOFT_R);
		StartScreens.pick(canvas, 2);
		MidletRunner.await(canvas, "state", new Byte((byte) 1));
		TextBox help = (TextBox) MidletRunner.get(canvas, "infoTextBox");
		assertEquals(MidletRunner.get(canvas, "helpText"), shownText(help));
		assertTrue(help.getWidth() <= 200);
		for (int i = 0; i < 800 && ((Integer) MidletRunner.get(help, "page")).intValue() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(new Integer(1), MidletRunner.get(help, "page"));
		assertTrue(help.playing);
		closesWithR(canvas, 1);

		StartScreens.pick(canvas, 4);
		MidletRunner.await(canvas, "state", new Byte((byte) 2));
		TextBox about = (TextBox) MidletRunner.get(canvas, "infoTextBox");
		assertEquals(MidletRunner.get(canvas, "aboutText"), shownText(about));
		for (int i = 0; i < 200 && ((Integer) MidletRunner.get(about, "shown")).intValue() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(((Integer) MidletRunner.get(about, "shown")).intValue() > 0);
		closesWithR(canvas, 2);
	}

	/** Fire leaves the text screen open; R returns to the menu (state 10) and drops the text. */
	private static void closesWithR(GameCanvas canvas, int state) throws Exception {
		StartScreens.press(canvas, StartScreens.FIRE);
		assertEquals(new Byte((byte) state), MidletRunner.get(canvas, "state"));
		StartScreens.press(canvas, StartScreens.SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		assertNull(MidletRunner.get(canvas, "infoTextBox"));
	}

	/** The characters the box shows, all pages together, with its line breaks. */
	private static String shownText(TextBox box) throws Exception {
		return new String((char[]) MidletRunner.get(box, "chars"), 0, ((Integer) MidletRunner.get(box, "length")).intValue());
	}

	private static int[] colours(Image image, int x0, int x1) {
		int[] rgb = new int[(x1 - x0) * image.getHeight()];
		image.getRGB(rgb, 0, x1 - x0, x0, 0, x1 - x0, image.getHeight());
		return rgb;
	}

	private static boolean has(int[] rgb, int colour) {
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) == colour) {
				return true;
			}
		}
		return false;
	}
}
