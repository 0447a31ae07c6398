import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet headless in MicroEmulator and drives it with key presses, as a user would. */
public final class GameDriver {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   public final MainCanvas game;

   private GameDriver(MainCanvas game) {
      this.game = game;
   }

   /** Starts the MIDlet with in-memory record stores. */
   public static GameDriver start() throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"});
      long end = System.currentTimeMillis() + 20000;
      while(!(display().getCurrent() instanceof MainCanvas)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("MainCanvas never shown");
         }
         Thread.sleep(50);
      }
      return new GameDriver((MainCanvas)display().getCurrent());
   }

   static Display display() {
      return Display.getDisplay(GameMidlet.midlet);
   }

   static DisplayAccess access() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key, then waits until the event queue has handled it. */
   public void press(int key) throws Exception {
      access().keyPressed(key);
      access().keyReleased(key);
      sync();
   }

   public void press(int key, int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         this.press(key);
      }
   }

   /** Holds a key down for some frames of the game loop. */
   public void hold(int key, long millis) throws Exception {
      access().keyPressed(key);
      sync();
      Thread.sleep(millis);
      access().keyReleased(key);
      sync();
   }

   public void sync() throws Exception {
      final CountDownLatch done = new CountDownLatch(1);
      display().callSerially(new Runnable() {
         public void run() {
            done.countDown();
         }
      });
      if(!done.await(10, TimeUnit.SECONDS)) {
         throw new AssertionError("event queue stuck");
      }
   }

   /** Waits (at most timeout ms) until the condition holds. */
   public void waitFor(String what, long timeout, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + timeout;
      while(!condition.holds(this.game)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Paints the current screen into an off-screen 240x320 image. */
   public Image render() {
      Image off = Image.createImage(240, 320);
      access().paint(off.getGraphics());
      return off;
   }

   /** From the start: answers the music prompt (music off unless asked) and leaves the splash. */
   public void toMainMenu(boolean music) throws Exception {
      this.waitFor("music prompt", 20000, new Condition() {
         public boolean holds(MainCanvas g) {
            return g.screenState == 6;
         }
      });
      this.press(music ? SOFT_LEFT : SOFT_RIGHT);
      this.waitFor("splash images", 10000, new Condition() {
         public boolean holds(MainCanvas g) {
            return g.arrowImage != null;
         }
      });
      while(this.game.screenState != 2) {
         this.press(FIRE);
         Thread.sleep(100);
      }
   }

   /**
    * Record 1 of "game1" in MainCanvas.saveGame's layout (difficulty 0): party slot i holds hero i
    * when stats[i] is set, else -1; flags (250), item counts (61) and chest ids (35) as the game
    * keeps them.
    */
   public static byte[] saveRecord(int stage, int x, int y, int money, int[][] stats, byte[] flags, int[] counts,
         byte[] chests, int[] quests) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(0);
      out.writeInt(money);
      out.writeInt(stage);
      out.writeInt(x);
      out.writeInt(y);
      for(int i = 0; i < 3; ++i) {
         out.writeInt(stats[i] == null ? -1 : i);
      }
      for(int i = 0; i < 3; ++i) {
         for(int j = 0; stats[i] != null && j < 17; ++j) {
            out.writeInt(stats[i][j]);
         }
      }
      out.write(flags);
      for(int i = 0; i < 61; ++i) {
         out.writeInt(counts[i]);
      }
      out.write(chests);
      out.writeInt(quests.length);
      for(int i = 0; i < quests.length; ++i) {
         out.writeInt(quests[i]);
      }
      return bytes.toByteArray();
   }

   /** Chest ids as a new game has them: none opened. */
   public static byte[] noChests() {
      byte[] chests = new byte[35];
      java.util.Arrays.fill(chests, (byte)-1);
      return chests;
   }

   public interface Condition {
      boolean holds(MainCanvas game);
   }
}
