/*
 * Drives one emulated game through its main menu by key presses, checking the menu page, scroll
 * positions, pause flag and MIDI player state after each step. A single driver and canvas are set
 * up once before all tests, and the tests run in name order on that shared state. Most tests begin
 * from the page the previous one left selected, so renaming or reordering them changes what they
 * see. The exit test's name sorts last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Intro, music prompt (music on), main menu pages, pause and exit, by key presses from the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
   /**
    * Static so every test drives the same running game; it is set once in start.
    */
   static GameDriver driver;
   static MainCanvas game;

   @BeforeClass
   public static void start() throws Exception {
      // start passes true to toMainMenu, which the first test expects to leave music on at the
      // main menu.
      driver = GameDriver.start();
      game = driver.game;
      driver.toMainMenu(true);
   }

   static boolean playing() {
      // The null check comes first because the player is cleared on exit.
      return MidiPlayer.player != null && MidiPlayer.player.getState() == Player.STARTED;
   }

   /**
    * Reads a private int of the canvas by reflection; a renamed field in MainCanvas throws
    * NoSuchFieldException here.
    */
   static int privateInt(String name) throws Exception {
      Field field = MainCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(game);
   }

   /** Moves the strip right until the given page is selected. */
   static void select(int page) throws Exception {
      // Capped at six presses, so an unreachable page fails the assert below instead of looping
      // forever.
      for(int i = 0; i < 6 && game.menuPage != page; ++i) {
         driver.press(GameDriver.RIGHT);
      }
      assertEquals(page, game.menuPage);
   }

   @Test
   public void a_musicPromptYesPlaysMenuTune() {
      assertEquals(2, game.screenState);
      assertTrue(GameMenu.musicOn);
      assertTrue(playing());
   }

   @Test
   public void b_arrowsCycleEntriesAndSkipContinueWithoutSave() throws Exception {
      assertFalse(game.hasSave);
      // Expected page after each right press: the strip wraps from 5 to 0, and the left presses
      // below wrap back from 0 to 5.
      int[] right = {2, 3, 4, 5, 0};
      for(int i = 0; i < right.length; ++i) {
         driver.press(GameDriver.RIGHT);
         assertEquals(right[i], game.menuPage);
         driver.render();
      }
      driver.press(GameDriver.LEFT);
      assertEquals(5, game.menuPage);
      driver.press(GameDriver.LEFT);
      assertEquals(4, game.menuPage);
   }

   @Test
   public void c_helpScrollsWithinBoundsAndReturns() throws Exception {
      select(2);
      driver.press(GameDriver.FIRE);
      assertEquals(11, game.menuPage);
      // The highest scroll position, e.g. 20 lines with 8 visible gives 12; the three extra
      // presses check that scrolling stops there and at 0.
      int last = privateInt("lineCount") - privateInt("visibleLines");
      assertTrue(last > 0);
      driver.press(GameDriver.DOWN, last + 3);
      assertEquals(last, privateInt("scrollTop"));
      driver.render();
      driver.press(GameDriver.UP, last + 3);
      assertEquals(0, privateInt("scrollTop"));
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(2, game.menuPage);
   }

   @Test
   public void d_aboutScrollsByItselfWrapsAndReturns() throws Exception {
      select(3);
      driver.press(GameDriver.FIRE);
      assertEquals(10, game.menuPage);
      // No key is pressed, so text moving past 40 shows it scrolls by itself, and falling below 10
      // shows it started over.
      driver.waitFor("about text scrolling", 5000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.scrollY > 40;
         }
      });
      driver.render();
      driver.waitFor("about text starting over", 60000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.scrollY < 10;
         }
      });
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(3, game.menuPage);
   }

   @Test
   public void e_musicSettingsToggleTheTune() throws Exception {
      select(4);
      driver.press(GameDriver.FIRE);
      assertEquals(12, game.menuPage);
      driver.render();
      // Left turns music off here and up turns it back on, both taking effect at once on the
      // player.
      driver.press(GameDriver.LEFT);
      assertFalse(GameMenu.musicOn);
      assertFalse(playing());
      driver.press(GameDriver.UP);
      assertTrue(GameMenu.musicOn);
      assertTrue(playing());
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, game.menuPage);
   }

   @Test
   public void f_pauseStopsMusicAndSelectResumes() throws Exception {
      // Showing another screen hides the canvas, which pauses the game and stops the tune.
      GameDriver.display().setCurrent(new Form("call"));
      driver.waitFor("pause", 5000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.paused;
         }
      });
      assertFalse(playing());
      GameDriver.display().setCurrent(game);
      driver.sync();
      driver.render();
      // While paused, a right press leaves the page unchanged; only fire resumes play and music.
      driver.press(GameDriver.RIGHT);
      assertTrue(game.paused);
      assertEquals(4, game.menuPage);
      driver.press(GameDriver.FIRE);
      assertFalse(game.paused);
      assertTrue(playing());
   }

   @Test
   public void z_exitStopsMusicAndEndsTheMidlet() throws Exception {
      select(5);
      driver.press(GameDriver.FIRE);
      assertNull(MidiPlayer.player);
      // Kept before waiting, since the current MIDlet changes once it is destroyed.
      final Object midlet = GameMidlet.midlet;
      driver.waitFor("MIDlet destroyed", 5000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return MIDletBridge.getCurrentMIDlet() != midlet;
         }
      });
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
