/*
 * Plays MIDI resources through the MMAPI and keeps one Player reference in player. createPlayer
 * opens a resource stream as a Player. playTitle replaces any current player, while playBackground
 * reuses one if present, and both apply the shared static volume through VolumeControl before
 * starting. stopSound releases the player so that the next play call creates a fresh one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements GameData {
	public static int volume = 100;
	public int defaultLevel = 12;
	public Player player;
	public static VolumeControl volumeControl;
	public String lastError = "";

	public void setVolume(int vol)
	{
		volume = vol;
	}
	
	/**
	 * Steps by 20 and clamps, so 90 becomes 100; volumeDown mirrors this and turns 10 into 0.
	 */
	public void volumeUp()
	{
		System.out.println("is here 0000");
		volume += 20;
		if (volume > 100) {
			volume = 100;
		}
		setVolume(volume);
	}
	public void volumeDown()
	{
		System.out.println("is here 1111");
		volume -= 20;
		if (volume < 0) {
			volume = 0;
		}
		setVolume(volume);
	}
	public void startPlayer(Player player) {
		try {
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			if(volumeControl != null) volumeControl.setLevel(volume);
			player.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Silent only in soundMode 2, while playBackground also needs mode 0. Any existing player is
	 * stopped and closed before it is replaced.
	 */
	public void playTitle()
	{
		if(GameCanvas.soundMode == 2) return;
		try
		{
			stopSound();
			// If the resource is missing, createPlayer returns null and the next call throws; the
			// empty catch then leaves nothing playing.
			player = createPlayer("title.mid", "audio/midi");
			if(player.getState() == Player.STARTED) return;
			player.realize();
			startPlayer(player);
		}
		catch (Exception ex)
		{
		}
	}
	
	public void stopSound()
	{
		try{
			if(player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				System.gc();
			}
		}
		catch(Exception ex){
                System.out.println("STOP SOUND  "+ex);
                lastError = " SP "+ex;
		}
	}
	
	public void onLevel(int level)
	{
	}
	
	public void playBackground(int level)
	{
		if(GameCanvas.soundMode != 0) return;
		try
		{
			// A volume of 0 skips creating a player, so background music stays off; for level 2
			// the resource loaded is bg2.mid.
			if(player == null && volume !=0)
			{
				player = createPlayer("bg"+level+".mid", "audio/midi");
			}
			if(player != null)
			{
				player.realize();
				// A loop count of -1 repeats the music until it is stopped.
				player.setLoopCount(-1);
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
				if(volumeControl != null) volumeControl.setLevel(volume);
				player.start();
			}
		}
		catch (Exception ex)
		{
		        lastError = " PBG "+ex;
		}
	}
	
	public Player createPlayer(String file, String type) {
			InputStream is = null;
			try
			{
				is = getClass().getResourceAsStream(file);
				return Manager.createPlayer(is, type);
			}catch(Exception ex){
			try { is.close(); } catch(Exception e) {}
			return null;
		}
	}
	
	public void stop()
	{
		stopSound();
	}
}
