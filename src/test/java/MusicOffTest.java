/*
 * Checks that answering no to the music prompt leaves GameMenu.musicOn off with no MIDI player
 * started, until a menu key sequence sets the flag and starts playback.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music prompt answered "no": no tune plays until the player turns music on. */
public class MusicOffTest {
   @Test
   public void noTuneUntilMusicSettingsTurnItOn() throws Exception {
      GameDriver driver = GameDriver.start();
      driver.toMainMenu(false);
      assertFalse(GameMenu.musicOn);
      // The player may not exist yet, so null counts as silent.
      assertFalse(MidiPlayer.player != null && MidiPlayer.player.getState() == Player.STARTED);
      driver.press(GameDriver.LEFT, 2);
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.DOWN);
      assertTrue(GameMenu.musicOn);
      assertTrue(MidiPlayer.player.getState() == Player.STARTED);
   }
}
