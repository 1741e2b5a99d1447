/*
 * Plays and stops four kinds of audio through the MMAPI Manager: a one-shot effect, looping
 * background and title MIDI, and a voice clip, each held in its own Player field. Every play
 * method first reads static GameCanvas flags such as gameState, soundMuted and ttsMode, and
 * returns quietly when they forbid sound. Starting goes create, realize, optional setLoopCount,
 * start; stopping goes stop-if-started, deallocate, close, null, so the next play builds a fresh
 * Player. Failures are either dropped or appended to errorLog. The interleaved System.gc and
 * Thread.sleep calls block the calling thread.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements GameConstants {

    static int volumeLimit = 100;
    final int titleTrackIndex = 12;
    final int bgTrackLimit = 8;

    // =========================================================================
    // SOUND STATE
    // =========================================================================

    Player effectPlayer = null;
    Player bgPlayer = null;
    Player titlePlayer = null;
    Player voicePlayer = null;
    public static int pendingState = 0;
    int bgTrack = 0;
    int effectTrack = 0;
    static int sequenceIndex = 0;
    /**
     * Each logged failure is appended after a short label such as "BG " or "stopTitle "; nothing
     * here clears it, so it grows for the life of the process.
     */
    public static String errorLog = "";
    /**
     * Progress marker for playBackgroundMusic; if realize() fails it is still 61, so the log reads
     * "BG 61" followed by the exception.
     */
    public static int stage = 0;
    GameCanvas game;
    public static boolean bgFailed = false;

    // =========================================================================
    // SOUND
    // =========================================================================
    public void playComboSound() {
        if (GameCanvas.gameState != 0) return;
        if (GameCanvas.soundMuted) return;
        try {
            stopEffect();
            // The class has no package, so "/0.amr" names the same resource that playEffect(0)
            // opens as "0.amr".
            effectPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/0.amr"), "audio/amr");
            effectPlayer.realize();
            System.gc();
            Thread.sleep(100);
            effectPlayer.start();
        } catch (Exception e) {
            errorLog = errorLog + "playComboSound" + e;
        }
    }
    public boolean loaded      = false;

    /**
     * Set only in playVoice's catch, to the index of the clip that failed to start.
     */
    static int pendingVoice = 0;

    /**
     * Builds its own GameCanvas, read here only for its soundOff field; it is a different object
     * from the canvas that Midlet displays.
     */
    public SoundPlayer()
    {
        game=new GameCanvas();
    }
    public void playTitleMusic() {
        if (GameCanvas.gameState == 2) return;
        try {
            // A title track that is already started is left alone, so repeated calls never restart
            // it.
            if (titlePlayer != null && titlePlayer.getState() == Player.STARTED)
                return;
            stopTitleMusic();
            titlePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"),
                    "audio/midi");
            titlePlayer.realize();
            // A loop count of -1 repeats the track until it is stopped.
            titlePlayer.setLoopCount(-1);
            System.gc();
            Thread.sleep(1000);
            titlePlayer.start();
        } catch (Exception e) {
           errorLog=errorLog+"playTitle "+e;

        }
    }
    /**
     * Clearing the field lets playTitleMusic create a new Player; the one-second sleep happens
     * only when a player existed.
     */
    public void stopTitleMusic() {
        try {
            if(titlePlayer!= null)
            {
            if (titlePlayer.getState() == Player.STARTED)
                titlePlayer.stop();
            titlePlayer.deallocate();
            titlePlayer.close();
            titlePlayer=null;
            System.gc();

            Thread.sleep(1000);
            }
        } catch (Exception e) {
            errorLog=errorLog+"stopTitle "+e;
        }

    }
    public void stopBackgroundMusic() {
        try {

            // With a player present, the three sleeps add up to 1.2 seconds.
            if(bgPlayer!= null)
            {
            if (bgPlayer.getState() == Player.STARTED)
                bgPlayer.stop();
            bgPlayer.deallocate();
            System.gc();

            Thread.sleep(100);
            bgPlayer.close();
            System.gc();
            
           Thread.sleep(100);
          bgPlayer=null;
            System.gc();
            Thread.sleep(1000);
            }
        } catch (Exception e) {
             errorLog=errorLog+"STOPBG "+e;
        }
    }

    public void playBackgroundMusic(int bgIndex) {
        // Checks soundOff on this class's own canvas, then requires a ttsMode other than 1 and
        // gameState 1; a return at the gameState test leaves stage at 1.
        if(game.soundOff)return;

        if (GameCanvas.ttsMode == 1) return;
        stage=1;
        if (GameCanvas.gameState != 1) return;
        stage =2;

        try {
            stage=3;
            if (bgPlayer != null && bgPlayer.getState() == Player.STARTED)
                return;
            stage=4;
            stopBackgroundMusic();
            stage=5;
            
            // The resource is resolved relative to the class, so bgIndex 3 opens "bg3.mid"; a
            // missing file gives a null stream, createPlayer throws, and the catch logs stage 5.
            bgPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("bg" + bgIndex + ".mid"),"audio/midi");
          
           
           
            System.gc();
            Thread.sleep(100);
stage=6;
stage=61;
            bgPlayer.realize();
          System.gc();
           
            Thread.sleep(100);
             stage=9;

           System.gc();
            Thread.sleep(100);

            bgPlayer.setLoopCount(-1);
            stage=10;

System.gc();
            Thread.sleep(100);

             bgPlayer.start();
             System.gc();
           Thread.sleep(100);
           stage=11;
        } catch (Exception e) {
        
            // Releases the partly built player, sets bgFailed and logs the last stage reached.
            stopBackgroundMusic();
            bgFailed=true;
            errorLog=errorLog+"BG "+stage+"  "+e;

        }
    }
    public final void stopVoice(){
    try {
        // A null field means nothing is playing; any error raised while releasing is ignored.
        if(voicePlayer == null)return;
        if (voicePlayer != null && voicePlayer.getState() == Player.STARTED)
                        voicePlayer.stop();
        voicePlayer.deallocate();
        voicePlayer.close();
        voicePlayer = null;
        System.gc();
        Thread.sleep(10);
         } catch (Exception e) {}
    }
    
    public final void reset(){

     }
    public void playVoice(int voiceIndex) 
    {
        if (GameCanvas.ttsMode == 1){
        return;
        }
        if(GameCanvas.gameState == 2)
        return;
    if (GameCanvas.soundMuted) return;
        try {
            // Stops the effect, any earlier voice and the background music before the clip starts;
            // this method never restarts the background music.
            stopEffectAndVoice();
            stopBackgroundMusic();

            voicePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("voice" + voiceIndex + ".amr"), "audio/amr");
             voicePlayer.realize();
            voicePlayer.start();
            
        
        } catch (Exception e) {
           pendingVoice = voiceIndex; 
        }
    }
    /**
     * Each released player adds a one-second sleep, so clearing both blocks for about two seconds.
     */
    public void stopEffectAndVoice(){
    try {
         if(effectPlayer!= null)
            {
            if (effectPlayer.getState() == Player.STARTED)
                effectPlayer.stop();
            effectPlayer.deallocate();
            effectPlayer.close();
            effectPlayer=null;
            System.gc();

            Thread.sleep(1000);
            }
            if(voicePlayer!=null)
            {
            if (voicePlayer.getState() == Player.STARTED)
                voicePlayer.stop();
            voicePlayer.deallocate();
            voicePlayer.close();
            voicePlayer=null;
            System.gc();

            Thread.sleep(1000);
            }
        } catch (Exception e) {}
    }
    public void playEffect(int effectIndex) 
    {
        try {
    if (GameCanvas.soundMuted) return;
                
                
   
                
        // Effect 11 may play in any state except 2, but every other index needs gameState 0; for
        // example, playEffect(5) during gameState 1 returns silently.
        if (effectIndex == 11){
    if(GameCanvas.gameState==2) return;}
        else
        if (GameCanvas.gameState != 0) return;
            
            
        // A pending voice is cut off and its flag cleared before the effect starts.
        if (GameCanvas.voicePending) {
        GameCanvas.voicePending = false;
        stopVoice();  }
               

            stopEffect();

            effectPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(effectIndex + ".amr"), "audio/amr");
            effectPlayer.realize();
            effectPlayer.start();
            // exceptions silently ignored
        } catch (Exception e) {}
    }
    public void stopAllSounds(){
    stopEffectAndVoice();
    stopBackgroundMusic();
    // Title music is stopped only when screenCode is -3; otherwise it keeps playing.
    if(GameCanvas.screenCode== -3){stopTitleMusic();}

    }
    /**
     * Unlike stopEffectAndVoice, it does not sleep after releasing the effect, and it stops the
     * voice even when no effect player exists.
     */
    public void stopEffect() {
         try {
            if(effectPlayer!= null)
            {
            if (effectPlayer.getState() == Player.STARTED)
                effectPlayer.stop();
            effectPlayer.deallocate();
            effectPlayer.close();
            effectPlayer=null;
            System.gc();

                          }
                               stopVoice();

        } catch (Exception e) {}
    }

}
