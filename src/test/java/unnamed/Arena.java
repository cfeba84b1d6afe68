package unnamed;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import com.fenroto.client.DoMidlet;

/**
 * Brings the running game onto map 403 (the arena of /script/403.s) with a new game's hero: from the
 * start screens it picks "new game" in the menu, and while the intro shows it makes the game as
 * initGame does but queues /script/playtest_arena.s instead of start.s (whose story changes).
 * Called again, it only runs the arena script anew (full hp, hero 0, fresh enemies).
 */
class Arena {
	static GameCanvas enter() throws Exception {
		GameCanvas canvas = StartScreens.canvas();
		byte state = ((Byte) MidletRunner.get(canvas, "state")).byteValue();
		if (canvas.player == null || state != 30) {
			canvas = StartScreens.toMenu(StartScreens.SOFT_R);
			StartScreens.pick(canvas, 0);
			MidletRunner.await(canvas, "state", new Byte((byte) 5));
			// the loop only sleeps while the run flag is 1
			canvas.setRunFlag((byte) 1);
			Thread.sleep(200);
			call(canvas, "clearStartBackground");
			call(canvas, "initGame");
		} else {
			canvas.setRunFlag((byte) 1);
			Thread.sleep(200);
		}
		MidletRunner.set(canvas, "loadName", null);
		canvas.setText("playtest_arena.s");
		canvas.setRunFlag((byte) 0);
		MidletRunner.await(canvas, "loadName", "403.s");
		// 403.s shows its caption (state 20, then the stripes of 21) before the map plays
		for (int i = 0; i < 200 && ((Byte) MidletRunner.get(canvas, "state")).byteValue() == 30; i++) {
			Thread.sleep(10);
		}
		settle(canvas);
		return canvas;
	}

	/** Waits until the map plays (state 30) with no script running or queued. */
	static void settle(GameCanvas canvas) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (((Byte) MidletRunner.get(canvas, "state")).byteValue() == 30 && canvas.getRunFlag() == 0
					&& MidletRunner.get(canvas, "currentScript") == null) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("the map did not settle: state " + MidletRunner.get(canvas, "state"));
	}

	/**
	 * Calls a private no-argument method of the canvas. Through a MethodHandle: after some calls
	 * Method.invoke makes an accessor class that the MIDlet's class loader cannot load.
	 */
	static void call(Object target, String name) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		try {
			MethodHandles.lookup().unreflect(m).invoke(target);
		} catch (Throwable t) {
			throw GameCanvas.sneakyThrow(t);
		}
	}

	static GameObject entity(GameCanvas canvas, int id) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod("findEntity", new Class[] { int.class });
		m.setAccessible(true);
		try {
			return (GameObject) MethodHandles.lookup().unreflect(m).invoke(canvas, id);
		} catch (Throwable t) {
			throw GameCanvas.sneakyThrow(t);
		}
	}

	/** Holds a key down for ms milliseconds (walking), then lets it go. */
	static void hold(GameCanvas canvas, int code, int ms) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(ms);
		canvas.keyReleased(code);
		Thread.sleep(100);
	}

	/**
	 * Stops the game loop (it sleeps while the run flag is 1) and leaves the arena map with only the
	 * hero, idle at full hp, so that a test can step the world itself (updateWorld, rebuildLists).
	 */
	static GameCanvas quiet() throws Exception {
		GameCanvas canvas = enter();
		canvas.setRunFlag((byte) 1);
		Thread.sleep(200);
		queue(canvas).removeAllElements();
		canvas.addSprite(canvas.player);
		canvas.player.reset();
		canvas.player.hp = canvas.player.maxHp;
		canvas.player.invulnTicks = 0;
		canvas.rebuildLists();
		return canvas;
	}

	static java.util.Vector queue(GameCanvas canvas) throws Exception {
		return (java.util.Vector) MidletRunner.get(canvas, "actionQueue");
	}

	/** Runs n frames of play as the loop does in state 30 (updateState every other frame, updateWorld every frame). */
	static void frames(GameCanvas canvas, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			GraphicsUtil.tickFrame();
			if (GraphicsUtil.tickAdvanced()) {
				canvas.updateState();
			}
			call(canvas, "updateWorld");
		}
	}

	static GameCanvas canvas() {
		return DoMidlet.instance.canvas;
	}
}
