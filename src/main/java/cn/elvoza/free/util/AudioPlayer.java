/*
 * Plays a list of audio sources one after another through a single MediaPlayer held by a
 * process-wide singleton. play() stores the sources and starts the first. Each MediaPlayer
 * completion comes back to onCompletion, which starts the next until the list is used up, then
 * calls the caller's listener and releases the player. A failure while starting a source releases
 * the player and resets the state, so isPlaying() turns false and a new play() can start.
 */
package cn.elvoza.free.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.IOException;

public class AudioPlayer implements OnCompletionListener {
	
	private static AudioPlayer instance;
	private MediaPlayer player;
	/**
	 * Each entry is either a path String or an AssetFileDescriptor; other types fail the cast in
	 * playNext.
	 */
	private Object [] files;
	/**
	 * Index of the next source to play; -1 means idle and is set again by clean().
	 */
	private int count = -1;
	/**
	 * Listener for the whole run; clean() clears it, so callers set it before each play().
	 */
	private OnCompletionListener allComplete;
	
	private AudioPlayer() {
		
	}
	
	public static synchronized AudioPlayer getInstance() {
		if (AudioPlayer.instance == null) {
			AudioPlayer.instance = new AudioPlayer();
		}
		return AudioPlayer.instance;
	}
	
	/**
	 * Creates a fresh MediaPlayer per call; files must be non-empty, as playNext reads the first
	 * entry at once.
	 */
	public void play(Object ... files) throws IOException {
		this.files = files;
		this.count = 0;
		this.player = new MediaPlayer();
		this.playNext();
	}
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.allComplete = listener;
	}
	
	/**
	 * count moves past a source only after it has started; if starting throws, clean() has already
	 * set count to -1.
	 */
	private void playNext() throws IOException {
		if (this.files[this.count] instanceof AssetFileDescriptor) {
			this.playFromAssetFileDescriptor((AssetFileDescriptor)this.files[this.count]);
		} else {
			this.playFromString((String)this.files[this.count]);
		}
		this.count ++;
	}
	
	private void playFromString (String file) throws IOException {
		// reset() returns the reused player to its idle state so a new data source can be set.
		player.reset();
		try {
			player.setDataSource(file);
		} catch (IllegalArgumentException e) {
			this.clean();
			throw e;
		} catch (SecurityException e) {
			this.clean();
			throw e;
		} catch (IllegalStateException e) {
			this.clean();
			throw e;
		} catch (IOException e) {
			this.clean();
			throw e;
		}
		player.setOnCompletionListener(this);
		player.setVolume(1.0f, 1.0f);
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			this.clean();
			throw e;
		} catch (IOException e) {
			this.clean();
			throw e;
		}
		player.start();
	}
	
	private void playFromAssetFileDescriptor (AssetFileDescriptor file) throws IOException {
		player.reset();
		try {
			player.setDataSource(file.getFileDescriptor(), 
					file.getStartOffset(), file.getLength());
		} catch (IllegalArgumentException e) {
			this.clean();
			throw e;
		} catch (IllegalStateException e) {
			this.clean();
			throw e;
		} catch (IOException e) {
			this.clean();
			throw e;
		}
		player.setOnCompletionListener(this);
		player.setVolume(1.0f, 1.0f);
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			this.clean();
			throw e;
		} catch (IOException e) {
			this.clean();
			throw e;
		}
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Moves on to the next source. When none remain or the next one fails, the listener for
		// this run is called once; a failed source has already cleaned up and dropped it, so it is
		// kept here first.
		if (this.count < this.files.length) {
			OnCompletionListener listener = this.allComplete;
			try {
				this.playNext();
			} catch (IOException e) {
				// A source that fails has already run clean(), so this check skips a second
				// release.
				if (this.player != null) {
					this.clean();
				}
				if (listener != null) {
					listener.onCompletion(player);
				}
			}
		} else {
			// For play(path, afd) this branch runs on the second completion, when count equals 2;
			// the listener gets the still-live player, which is released right after.
			if (this.allComplete != null) {
				this.allComplete.onCompletion(player);
			}
			if (this.player != null) {
				this.clean();
			}
		}
	}
	
	/**
	 * True from play() until clean(); both the null player and count -1 mark the idle state.
	 */
	public boolean isPlaying() {
		return (this.player != null) && (this.count != -1);
	}
	
	/**
	 * Releases the native player and returns every field except files to the idle state.
	 */
	private void clean () {
		this.player.release();
		this.player = null;
		this.count = -1;
		this.allComplete = null;
	}
}
