/*
 * Plays one MIDI resource at a time through the MIDP media API. play fixes the MIME type and, only
 * while the static enabled switch is on, hands the path to playResource. playResource tears down
 * any previous player and stream with release, records the new path, then calls startPlayback.
 * startPlayback opens the resource as a stream, builds and realizes a player, sets volume 80 and
 * the loop count given at construction, and starts it. stop simply releases.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	// 是否启用播放
	static boolean enabled = true;

	String resourcePath = null;

	String mimeType;

	int loopCount;

	Player player = null;

	InputStream stream = null;

	public static int playCount = 0;

	public MidiPlayer(int loopCount) {
		this.loopCount = loopCount;
	}

	public final void play(String resource) {
		mimeType = "audio/midi";
		if (enabled) {
			playResource(resource);
		}
	}

	/**
	 * Synchronized on the instance, so release, path update and start from two callers cannot
	 * interleave on the shared player and stream fields.
	 */
	protected final synchronized void playResource(String resourcePath) {
		release();
		this.resourcePath = resourcePath;
		startPlayback();
	}

	protected final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
		resourcePath = null;
	}

	public final void stop() {
		release();
	}

	public final void startPlayback() {
		player = null;
		// Without a recorded path nothing is opened and player stays null.
		if (resourcePath == null) {
			return;
		} else {
			try {
				stream = getClass().getResourceAsStream(resourcePath);
				player = Manager.createPlayer(stream, mimeType);
				// Realizing first is needed because the media API only hands out controls such as
				// VolumeControl once the player is past the unrealized state.
				player.realize();
				VolumeControl control;
				(control = (VolumeControl) ((Controllable) player)
						.getControl("VolumeControl")).setLevel(80);
				player.setLoopCount(loopCount);
				player.start();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (MediaException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
