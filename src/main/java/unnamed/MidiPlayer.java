package unnamed;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource through javax.microedition.media. Made with the resource path (such as
 * "/x_main.mid") and a loop count (-1 loops for ever, 1 plays once). Where there is no sound
 * device, or the resource is missing, every call fails quietly and the game goes on without music.
 * A stopped player is closed; the canvas makes a new one to play again.
 */
public class MidiPlayer {
	private Player player;
	private int volume = 100;

	public MidiPlayer(String name, int loops) {
		InputStream in = null;
		try {
			in = "".getClass().getResourceAsStream(name);
			if (in == null) {
				System.out.println("MidiPlayer: no resource " + name);
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops == 0 ? 1 : loops);
		} catch (Throwable e) {
			System.out.println("MidiPlayer: no music: " + e);
			close();
		}
	}

	/**
	 * level is 0..100, as in the canvas's musicVolumeLevels. It is kept and applied again by play.
	 */
	public void setVolume(int level) {
		volume = level < 0 ? 0 : (level > 100 ? 100 : level);
		if (player == null) {
			return;
		}
		try {
			Control control = player.getControl("VolumeControl");
			if (control != null) {
				((VolumeControl) control).setLevel(volume);
			}
		} catch (Throwable e) {
			// Volume is optional; the track still plays at the device's level.
		}
	}

	public void play() {
		if (player == null) {
			return;
		}
		try {
			player.prefetch();
			setVolume(volume);
			player.start();
		} catch (Throwable e) {
			System.out.println("MidiPlayer: cannot play: " + e);
			close();
		}
	}

	/**
	 * Stops the track and frees the device. Safe to call more than once.
	 */
	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Throwable e) {
			// Already stopped or never started.
		}
		close();
	}

	private void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				// Nothing more to free.
			}
			player = null;
		}
	}
}
