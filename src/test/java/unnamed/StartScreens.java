package unnamed;

import javax.microedition.rms.RecordStore;

import com.fenroto.client.DoMidlet;

/**
 * Steps through the start screens as a player does, with the key codes MicroEmulator's device
 * sends (org.microemu.device.impl.ButtonDetaultDeviceKeyCodes; on the PC keyboard F1, F2, Return
 * and the arrows).
 */
class StartScreens {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

	static GameCanvas canvas() throws Exception {
		for (int i = 0; i < 100 && (DoMidlet.display == null || DoMidlet.display.getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		return DoMidlet.instance.canvas;
	}

	/** Presses a key, gives the game loop up to a second to take it, then lets it go. */
	static void press(GameCanvas canvas, int code) throws Exception {
		canvas.keyPressed(code);
		for (int i = 0; i < 50 && InputUtil.pressedAction != -1; i++) {
			Thread.sleep(20);
		}
		canvas.keyReleased(code);
		Thread.sleep(60);
	}

	/** From the start (or the menu already reached), answers the music prompt with answer and waits until the menu is ready. */
	static GameCanvas toMenu(int answer) throws Exception {
		GameCanvas canvas = canvas();
		if (!Boolean.TRUE.equals(MidletRunner.get(canvas, "mainMenuReady"))) {
			MidletRunner.await(canvas, "state", new Byte((byte) 6));
			press(canvas, answer);
			MidletRunner.await(canvas, "state", new Byte((byte) 10));
			MidletRunner.await(canvas, "mainMenuReady", Boolean.TRUE);
		}
		return canvas;
	}

	/** Moves the menu cursor right to entry (0 new game .. 5 exit) and presses fire. */
	static void pick(GameCanvas canvas, int entry) throws Exception {
		for (int i = 0; i < 6 && ((Number) MidletRunner.get(canvas, "mainMenuOption")).intValue() != entry; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, FIRE);
	}

	/** The first byte of record store "GameSet" (the music level saveSettings keeps). */
	static int storedMusic() throws Exception {
		RecordStore store = RecordStore.openRecordStore("GameSet", true);
		try {
			return store.getRecord(1)[0];
		} finally {
			store.closeRecordStore();
		}
	}
}
