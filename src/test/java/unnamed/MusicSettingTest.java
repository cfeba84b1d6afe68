package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicSettingTest {
	/** The level the last start kept in "GameSet" survives the prompt's yes; the menu's music entry switches it off and on. */
	@Test
	public void a_promptKeepsStoredLevelAndMusicEntrySwitchesIt() throws Exception {
		GameCanvas canvas = StartScreens.canvas();
		MidletRunner.await(canvas, "state", new Byte((byte) 6));
		// Passing true creates the store if it is absent. MidletRunner starts MicroEmulator with
		// in-memory record stores, so this record lives only in this JVM.
		RecordStore store = RecordStore.openRecordStore("GameSet", true);
		store.addRecord(new byte[] { 3 }, 0, 1);
		store.closeRecordStore();

		StartScreens.toMenu(StartScreens.FIRE);
		assertEquals(3, GameCanvas.musicFlag);
		assertEquals(3, StartScreens.storedMusic());
		// Reads the wrapper's private player field; STARTED means the stored level 3 is actually
		// playing.
		assertEquals(Player.STARTED, ((Player) MidletRunner.get(GameCanvas.bgmPlayer, "player")).getState());

		StartScreens.pick(canvas, 3);
		MidletRunner.await(canvas, "state", new Byte((byte) 3));
		StartScreens.press(canvas, StartScreens.SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		assertEquals(0, GameCanvas.musicFlag);
		assertEquals(0, StartScreens.storedMusic());
		assertNull(GameCanvas.bgmPlayer);

		StartScreens.pick(canvas, 3);
		MidletRunner.await(canvas, "state", new Byte((byte) 3));
		StartScreens.press(canvas, StartScreens.SOFT_L);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		// L turns music on at level 2, not at the earlier stored 3, and writes 2 back to the
		// store.
		assertEquals(2, GameCanvas.musicFlag);
		assertEquals(2, StartScreens.storedMusic());
		assertNotNull(GameCanvas.bgmPlayer);
	}

	/** A script's stopMusic leaves music on without a player: the music entry's R and a pause must still work. */
	@Test
	public void b_stoppedTrackStillSwitchesOffAndPauses() throws Exception {
		GameCanvas canvas = StartScreens.toMenu(StartScreens.FIRE);
		canvas.stopMusic();
		// Simulates the canvas being hidden, which moves to the paused state 102 even though no
		// track is playing.
		canvas.hideNotify();
		assertEquals(new Byte((byte) 102), MidletRunner.get(canvas, "state"));
		StartScreens.press(canvas, StartScreens.SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		// R resumes from the pause and leaves a player in place again.
		assertNotNull(GameCanvas.bgmPlayer);

		canvas.stopMusic();
		StartScreens.pick(canvas, 3);
		MidletRunner.await(canvas, "state", new Byte((byte) 3));
		StartScreens.press(canvas, StartScreens.SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		// R in the music entry still clears musicFlag after stopMusic has removed the track.
		assertEquals(0, GameCanvas.musicFlag);
	}
}
