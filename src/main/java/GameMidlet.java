import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one MainCanvas the first time it starts and the same canvas again after a
 * pause. MainCanvas quits through midlet.notifyDestroyed().
 */
public class GameMidlet extends MIDlet {
   public static GameMidlet midlet;
   private MainCanvas canvas;

   public GameMidlet() {
      midlet = this;
   }

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new MainCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      MidiPlayer.stop();
   }
}
