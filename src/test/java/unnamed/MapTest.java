/*
 * Loads map 1 with the canvas's own loadMap once the game sits at state 6, then checks the result.
 * It covers tile passability, camera clamping and what paintBack draws at the clamped origin. It
 * also checks that walking onto a tile runs that tile's script, and how loadMap treats a page
 * opened just before it. Helpers set MAP and level before loadMap, install a Hero as
 * canvas.player, and call private no-argument GameCanvas methods by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

/**
 * The map (/map/1.m) as loadMap (script code 34) makes it. The game idles at the music prompt
 * meanwhile; the tests call the canvas's own map, camera and walking code. The hero is a
 * stand-in (a model under src/test/resources) so that no game data is needed.
 */
@RunWith(MidletRunner.class)
public class MapTest {
	private static GameCanvas canvas() throws Exception {
		// Polls up to 100 times at 50 ms (about five seconds) for the display to have a current
		// screen before the canvas is read.
		for (int i = 0; i < 100 && (DoMidlet.display == null || DoMidlet.display.getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		GameCanvas canvas = DoMidlet.instance.canvas;
		MidletRunner.await(canvas, "state", new Byte((byte) 6));
		return canvas;
	}

	/** What a script does before code 34: MAP and level, then loadMap. */
	private static FadeEffect loadMap(GameCanvas canvas, int mapId) {
		Registry.setVariable("MAP", new IntVariable(mapId));
		Registry.setVariable("level", new IntVariable(1));
		canvas.loadMap();
		// Returns whatever canvas.map holds afterwards, which
		// loadMapKeepsAPageAScriptOpenedBeforeIt shows need not be a new map.
		return canvas.map;
	}

	private static Hero hero(GameCanvas canvas, int x, int y) {
		UnitDef def = new UnitDef();
		def.iconPath = "maptest_hero";
		def.optionNames = new String[] { "maptest_hero" };
		Hero hero = new Hero((byte) 0, def);
		hero.posX = x;
		hero.posY = y;
		canvas.player = hero;
		return hero;
	}

	private static void call(GameCanvas canvas, String name) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		m.invoke(canvas, new Object[0]);
	}

	@Test
	public void map1IsWalledAndClosedOffTheMap() throws Exception {
		FadeEffect map = loadMap(canvas(), 1);
		// 30 columns × 16-pixel tiles = 480 pixels, both across and down.
		assertEquals(16, map.tileWidth);
		assertEquals(30, map.columns);
		assertEquals(30, map.rows);
		assertEquals(480, map.width);
		assertEquals(480, map.height);
		assertTrue("start.s puts the hero here", map.isPassable(7, 10));
		assertTrue("floor in the corner", map.isPassable(1, 1));
		assertTrue("under the front layer", map.isPassable(23, 4));
		assertFalse("crate", map.isPassable(4, 4));
		assertFalse("top left wall", map.isPassable(0, 0));
		assertFalse("right wall", map.isPassable(29, 10));
		assertFalse("bottom wall", map.isPassable(10, 29));
		// Coordinates off the grid (−1 or 30 on either axis) count as impassable.
		assertFalse(map.isPassable(-1, 10));
		assertFalse(map.isPassable(30, 10));
		assertFalse(map.isPassable(10, -1));
		assertFalse(map.isPassable(10, 30));
	}

	@Test
	public void cameraStopsAtTheMapEdgesAndTheMapPaintsThere() throws Exception {
		GameCanvas canvas = canvas();
		FadeEffect map = loadMap(canvas, 1);
		Hero hero = hero(canvas, 450, 440);
		call(canvas, "updateCamera");
		// 480 − 240 = 240 and 480 − 320 = 160: the camera stops at the largest origin that keeps a
		// 240×320 screen inside the map.
		assertEquals(240, MidletRunner.get(canvas, "viewX"));
		assertEquals(160, MidletRunner.get(canvas, "viewY"));
		// The right wall (column 29) is at screen x 224..239 at that origin; row 20 at y 160.
		Image screen = Image.createImage(240, 320);
		map.paintBack(screen.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 228, 164, 1, 1);
		// Masking with 0xffffff drops the alpha byte, so only the colour is compared. The second
		// sample, at x 212, falls in column 28 and must differ.
		assertEquals(0x505868, pixel[0] & 0xffffff);
		screen.getRGB(pixel, 0, 1, 212, 164, 1, 1);
		assertTrue(0x505868 != (pixel[0] & 0xffffff));

		hero.posX = 200;
		hero.posY = 250;
		call(canvas, "updateCamera");
		// Away from the edges the hero is centred on the screen: 200 − 120 = 80 and 250 − 160 =
		// 90.
		assertEquals(80, MidletRunner.get(canvas, "viewX"));
		assertEquals(90, MidletRunner.get(canvas, "viewY"));

		hero.posX = 20;
		hero.posY = 30;
		call(canvas, "updateCamera");
		// 20 − 120 and 30 − 160 are negative, so both origins clamp to 0.
		assertEquals(0, MidletRunner.get(canvas, "viewX"));
		assertEquals(0, MidletRunner.get(canvas, "viewY"));
	}

	@Test
	public void steppingOntoATileRunsItsScript() throws Exception {
		GameCanvas canvas = canvas();
		loadMap(canvas, 1);
		canvas.setMapScript(9, 10, "maptest_tile.s");
		// The hero's centre starts on tile (7, 10) and walks right, 4 pixels a step.
		Hero hero = hero(canvas, 100, 150);
		hero.velX = 4;
		hero.velY = 0;
		// Seven updates of 4 pixels move posX from 100 to 128.
		for (int i = 0; i < 7; i++) {
			call(canvas, "updateWorld");
		}
		assertEquals(128, hero.posX);
		// Gives any script that tile 8 might have started time to run before maptile is checked.
		Thread.sleep(300);
		assertEquals("tile (8, 10) has no script", 0, Registry.getVariable("maptile").getValue());
		call(canvas, "updateWorld");
		// Scripts finish on their own time, so this polls up to ten seconds for the tile script to
		// set maptile to 1.
		for (int i = 0; i < 200 && Registry.getVariable("maptile").getValue() != 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, Registry.getVariable("maptile").getValue());
	}

	@Test
	public void loadMapKeepsAPageAScriptOpenedBeforeIt() throws Exception {
		GameCanvas canvas = canvas();
		// Installs a Registry as the canvas listener only when none is set.
		if (MidletRunner.get(canvas, "listener") == null) {
			MidletRunner.set(canvas, "listener", new Registry(canvas));
		}
		canvas.showPage("page");
		FadeEffect page = canvas.map;
		// The first loadMap after showPage keeps the 240×320 page. The second replaces it with the
		// 480-pixel map, so the page survives exactly one loadMap.
		assertSame(page, loadMap(canvas, 1));
		assertEquals(240, page.width);
		assertEquals(320, page.height);
		assertNotSame(page, loadMap(canvas, 1));
		assertEquals(480, canvas.map.width);
	}
}
