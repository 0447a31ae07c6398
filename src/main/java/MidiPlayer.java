import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one MIDI tune at a time from the resource "/" + name + ".mid". play does nothing while
 * music is off (GameMenu.musicOn) or nothing is loaded.
 */
public class MidiPlayer {
   public static Player player;

   public void load(String name) {
      stop();
      try {
         InputStream in = this.getClass().getResourceAsStream("/" + name + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         player.realize();
      } catch (IOException e) {
         player = null;
      } catch (MediaException e) {
         player = null;
      }
   }

   public static void play(int loopCount) {
      if(player == null || !GameMenu.musicOn) {
         return;
      }

      try {
         player.setLoopCount(loopCount);
         player.start();
      } catch (MediaException e) {
      }
   }

   public static void stop() {
      if(player == null) {
         return;
      }

      try {
         player.stop();
      } catch (MediaException e) {
      }

      player.close();
      player = null;
   }
}
