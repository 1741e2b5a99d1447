package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {

	private static int volume = 50;
	private int clipCount = 12;
	private VolumeControl volumeControl;

	static int heavyHitClip = 9, introClip = 11, blockClip = 10, roundVoice = 6, fightVoice = 7, roundEndVoice = 3, winVoice = 4, loseVoice = 5, slotI = 0;
	private static int currentIndex = 0;

	// Sound effect clips
	Player[] clips = new Player[clipCount];
	private Player backgroundPlayer;
	/**
	 * Built once with the object; null if title.mid is missing or fails to realize, and every
	 * later call on it then throws inside a catch and does nothing.
	 */
	private Player musicPlayer = createPlayer("title.mid", "audio/midi");

	public final void startIntro() {
		if (GameState.soundMode != 0) return;
		try{
			// This only starts the intro when the clip is not already playing.
			if (clips[0].getState() != Player.STARTED) new PlayerListener(this, 0);
		}catch(Exception e){
			return;
		}	
	}

	/**
	 * Plays the looping title music.
	 */
	public final void playMusic() {
		if (GameState.soundMode == 2) return;
		try{
			if (musicPlayer.getState() != Player.STARTED) {
				musicPlayer.setLoopCount(-1);
				// Volume is a per-player control, so the shared level is applied again to each
				// player before it starts.
				volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
				musicPlayer.start();
			}
		}catch(Exception e){}
	}

	/**
	 * Stops the title music or voice player.
	 */
	public final void stopMusic() {
		try{
			if (musicPlayer.getState() == Player.STARTED)
				musicPlayer.stop();
		}catch(Exception e){}
	}

	/**
	 * Loads the background music with the given number.
	 * 
	 * @param id
	 */
	public final void loadBackground(int id) {
		stopBackground();
		try{ backgroundPlayer.close(); }catch(Exception e){}
		backgroundPlayer = createPlayer("bg" + id + ".mid", "audio/midi");
	}

	/**
	 * Stops currently playing background.
	 */
	public final void stopBackground() {
		try{
			if(backgroundPlayer.getState() == Player.STARTED) backgroundPlayer.stop();
		}catch(Exception e){}
	}

	public final void playBackground(){
		// Background music plays only in sound mode 1.
		if (GameState.soundMode != 1){
			return;
		}
		try{
			if(backgroundPlayer.getState() != Player.STARTED) {
				volumeControl = (VolumeControl)backgroundPlayer.getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
				backgroundPlayer.start();
			}
		}catch(Exception e){}

	}

	/**
	 * Creates and realizes a player for a resource; null on failure.
	 */
	private Player createPlayer(String path, String type) {
		InputStream input = null;
		try {
			input = getClass().getResourceAsStream(path);
			// A missing resource gives a null stream, which makes this call throw, so the method
			// returns null.
			Player p = Manager.createPlayer(input, type);
			p.realize();
			return p;

		} catch (Exception e) {
			try{ input.close(); }catch(Exception ignored){}
			return null;
		}
	}
	public final void loadClips(){
		for (int i = 0; i < clipCount; i++) {
			clips[i] = createPlayer(i + ".amr", "audio/amr");
		}	
	}

	public final void playVoice(int id){

		if (GameState.soundMode == 2) return;
		// Replaces the title player, so stopMusic afterwards stops this voice instead of the title
		// music.
		stopMusic();
		try{ musicPlayer.close(); }catch(Exception e){}
		musicPlayer = createPlayer("voice"+id+".amr", "audio/amr");
		try{
			if (musicPlayer.getState() != Player.STARTED) {
				volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
				musicPlayer.start();
			}
		}catch(Exception e){}
	}
	/**
	 * Stops the current clip.
	 */

	public final void stopClip() {
		try{
			clips[currentIndex].stop();
		}catch(Exception e){}
	}

	/**
	 * Plays specified sound
	 */
	public final void playClip(int id) {

		// Clip introClip starts directly, skipping stopClip and leaving currentIndex unchanged. It is
		// allowed in any sound mode except 2; all other clips play only in mode 0.
		if (id == introClip){
			if (GameState.soundMode == 2) return;
			try{
				volumeControl = (VolumeControl)clips[id].getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
				clips[id].start();
				return;
			}catch(Exception e){}
		}else if (GameState.soundMode != 0){
			return;
		}

		// Out-of-range ids pick a clip at random
		if (id > clipCount - 1) id = GameState.random() % clipCount;

		stopClip();

		try{
			if (clips[id].getState() != Player.STARTED) {
				new PlayerListener(this, 1);
				// Recorded so that the next stopClip stops this clip.
				currentIndex = id;
			}
		}catch(Exception e){
			return;
		}


	}


	/**
	 * Stop All that is playing
	 * Stops music or voice from playing.
	 */
	public final void stopAll() {
		stopClip();
		stopBackground();
		stopMusic();
	}
}
