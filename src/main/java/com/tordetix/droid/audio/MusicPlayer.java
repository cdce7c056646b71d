package com.tordetix.droid.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.droid.GameActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.game.app.Display;

public final class MusicPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

	/**
	 * This registry holds every player that play() has started preparing. The bulk pause, stop and
	 * resume calls act on it, and all access is synchronized on the Vector.
	 */
	public static Vector players = new Vector();
	public static boolean pausedAll, stoppedAll, loopingAll = false;

	/**
	 * Returns the local file for path, writing the game data for it first if
	 * the file does not exist yet. Returns null if there is no data or it
	 * cannot be written.
	 */
	private static File resolveFile(String path) {
		// Resources are extracted once into the files dir and reused on later calls.
		File file = new File(GameActivity.dataDir, path);

		if (!file.exists()) {
			byte[] data = null;

			BufferedOutputStream outputStream = null;
			FileOutputStream fileStream = null;

			try {
				file.createNewFile();

				fileStream = Display.context.openFileOutput(path, Context.MODE_PRIVATE);
				outputStream = new BufferedOutputStream(fileStream);

				data = GameActivity.instance.readAssetBytes(path);

				if (data != null) {
					outputStream.write(data, 0, data.length);
					outputStream.flush();
				} else {
					// With no data, the empty file is deleted, so a later call loads it again.
					file.delete();
					file = null;
				}
			} catch (Exception e) {
				file.delete();
				file = null;
			} finally {
				/*
				 * Ensure the streams are closed.
				 */

				try {
					if (outputStream != null)
						outputStream.close();
					if (fileStream != null)
						fileStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return file;
	}

	public static void pauseAll() {
		synchronized (players) {
			for (int i = 0, length = players.size(); i < length; i++) {
				((MusicPlayer) players.elementAt(i)).pause();
			}
		}
	}

	public static void stopAll() {
		synchronized (players) {
			for (int i = 0, length = players.size(); i < length; i++) {
				((MusicPlayer) players.elementAt(i)).stop();
			}
		}
	}

	public static void resumeAll() {
		synchronized (players) {
			for (int i = 0, length = players.size(); i < length; i++) {
				((MusicPlayer) players.elementAt(i)).start();
			}
		}
	}

	public static int getVolumePercent() {
		// Example: stream volume 7 with maxVolume 15 gives 700 / 15 = 46 (integer division).
		return (GameActivity.audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / GameActivity.maxVolume);
	}

	public MediaPlayer player;

	/**
	 * If the file cannot be resolved or opened, the failure is printed and player stays null. play
	 * then throws; the other methods do nothing, or answer false or 0.
	 */
	public MusicPlayer(String path) {
		File file = resolveFile(path);

		try {
			FileInputStream fis = new FileInputStream(file);

			player = new MediaPlayer();
			player.setDataSource(fis.getFD());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			if (player != null)
				player.release();
			player = null;
		}
	}

	public final void seekTo(int pos) {
		if (player != null) {
			player.seekTo(pos);
		}
	}

	public int touchX, touchY;

	/**
	 * Sets the music volume to currentVolume percent, lowered by half the
	 * distance between (x, y) and the player's position.
	 */
	public final void adjustVolume(int currentVolume, int x, int y) {
		touchX = x;
		touchY = y;

		int dx = (GameActivity.instance.getSafeAreaX() - touchX);
		int dy = (GameActivity.instance.getSafeAreaY() - touchY);

		// Example: player (240, 160) and touch (300, 240) are 100 apart, so 50 is taken off; 80
		// becomes 30, then scaled by maxVolume / 100.
		currentVolume = currentVolume - ((int) Math.sqrt(dx * dx + dy * dy) >> 1);

		int volume = currentVolume * GameActivity.maxVolume
				/ 100;
		GameActivity.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, volume, 0);
	}

	public final void play(boolean looping) {
		synchronized (players) {
			player.setLooping(looping);
			// Playback begins in onPrepared once asynchronous preparation ends, not here.
			player.prepareAsync();

			// A player played again is kept in the registry once.
			if (!players.contains(this))
				players.add(this);
		}
	}

	public final void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public final void stop() {
		if (player != null) {
			player.stop();
		}
	}

	public final void start() {
		if (player != null) {
			player.start();
		}
	}

	public final boolean isLooping() {
		return player != null && player.isLooping();
	}

	public final boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public final void reset() {
		if (player != null) {
			player.reset();
		}
	}

	public final int getPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	public final int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public final void release() {
		synchronized (players) {
			// Removal happens under the same lock the bulk operations use, so they never reach a
			// released player.
			if (player != null) {
				try {
					player.stop();
				} catch (IllegalStateException e) {
					// Never prepared, or still preparing: there is nothing to stop yet.
				}
				player.release();
			}

			players.remove(this);
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		/*
		 * Intentionally left blank.
		 */
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		/*
		 * Intentionally left blank.
		 */
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		/*
		 * Intentionally left blank
		 */
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer player) {
		// This starts through the field, which refers to the MediaPlayer these listeners were
		// registered on.
		this.player.start();
	}
}
