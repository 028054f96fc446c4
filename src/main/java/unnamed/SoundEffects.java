/*
 * Loads twelve AMR clips into MIDP Players and plays them one at a time when the player profile
 * has sound on. loadSounds must run before playSound. A slot whose load fails stays null.
 * playSound skips the request while any player is STARTED, deallocates the last played player when
 * a different index is requested, then starts the new one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import calrarel.CalraRel;

public final class SoundEffects {

	/**
	 * Array positions match the players slots, so these indexes are what playSound expects.
	 */
	private String[] soundPaths={
			"/title.amr",
			"/flop.amr",
			"/turn.amr",
			"/river.amr",
			"/popup.amr",
			"/call.amr",
			"/bet.amr",
			"/raise.amr",
			"/allin.amr",
			"/fold.amr",
			"/chat.amr",
			"/select.amr",
	};
	public Player[] players = new Player[12];
	/**
	 * -1 means nothing has played yet, so nothing gets deallocated.
	 */
	public int currentIndex=-1;

	static {
		CalraRel.classLoaded("q");
	}
	
	public final void loadSounds(){
		for (int i = 0; i < players.length; i++) {
			try {
				InputStream inp=CalraRel.getResourceAsStream(getClass(), soundPaths[i],"q");
				players[i] = Manager.createPlayer(inp,"audio/amr");
			} catch (Exception e) {
				CalraRel.out.println("Failed to load SFX");
				e.printStackTrace();
			}
		}
	}
	

	public final void playSound(int soundIndex){
		if(!PlayerProfile.getInstance().soundOn)return;
		
		// Do not interrupt a sound that is still playing
		for (int i = 0; i < players.length; i++) {
			if(players[i]!=null){
				if(players[i].getState()==Player.STARTED)return;
			}
		}

		try{
			// Repeating the same index skips deallocation and restarts the already loaded player.
			if(soundIndex!=currentIndex && currentIndex!=-1){
				players[currentIndex].deallocate();
			}
		}catch(Exception e){

		}
		try {
			players[soundIndex].start();
		}catch(Exception e){
		}
		currentIndex=soundIndex;

	}
	
	/**
	 * Rewinding to zero makes the next start play from the beginning.
	 */
	private void stopSound(int i){
		if(players[i]!=null){
			try {
				players[i].stop();
				players[i].setMediaTime(0);
			}catch(Exception e){}
		}
	}

	public final void stopAll(){
		for (int i = 0; i < players.length; i++) {
			stopSound(i);
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("q");
	}

	public static void staticSuperCleaningRoutine() {}

}
