import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A random battle on stage 4 (flagged), left by escaping, then the activation prompt the unpaid
 * billing stand-in keeps in front of the map (tests run in name order on one game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RandomBattleTest {
   static GameDriver d;
   /**
    * Map position when the encounter began; test b expects the hero back at exactly this spot.
    */
   static int heroX;
   static int heroY;

   @BeforeClass
   public static void continueOnStage4() throws Exception {
      // Stage 4 at 168,168 with only hero 0 at level 5, no story flags and a zeroed int block.
      d = BattleTest.continueSave(4, 168, 168, new int[][]{BattleTest.hero(0, 5), null, null}, new byte[250], new int[61]);
   }

   @Test
   public void a_walkingOnAFlaggedStageStartsARandomBattle() throws Exception {
      assertTrue(d.game.stageFlags[d.game.stage]);
      int key = GameDriver.RIGHT;
      // Walks back and forth in 1.5 s holds until sceneState 6, the battle scene, and gives up
      // after 20 walks.
      for(int walk = 0; d.game.sceneState != 6; ++walk) {
         assertTrue("no encounter", walk < 20);
         d.hold(key, 1500);
         key = key == GameDriver.RIGHT ? GameDriver.LEFT : GameDriver.RIGHT;
      }
      heroX = d.game.hero.camX;
      heroY = d.game.hero.camY;
      BattleTest.heroTurn(d);
      BattleScene b = d.game.fightScene;
      assertEquals(1, b.partySize);
      assertEquals(d.game.heroes[0].stats[6], b.units[0].hp);
      // units holds three party slots before the monsters, so one to three monsters gives a length
      // of 4 to 6.
      int monsters = b.units.length - 3;
      assertTrue(monsters >= 1 && monsters <= 3);
      for(int i = 3; i < b.units.length; ++i) {
         assertTrue(b.units[i].hp > 0);
         assertNotNull(b.units[i].name);
      }
      d.render();
   }

   @Test
   public void b_escapeMaySucceedAndReturnsToTheMap() throws Exception {
      BattleScene b = d.game.fightScene;
      // Each round picks command 3 on a hero's turn and waits for either the next turn (state 0)
      // or the end of the battle (state 50). An escape can fail, so up to 15 rounds are allowed.
      for(int tries = 0; b.state != 50; ++tries) {
         assertTrue("never escaped", tries < 15);
         BattleTest.heroTurn(d);
         BattleTest.command(d, 3);
         d.waitFor("escape or a hero's turn", 60000, g -> g.fightScene.state == 0 || g.fightScene.state == 50);
      }
      assertEquals(3, b.resultType);
      d.render();
      // Read before the rewards are passed, because stats[6] on the map is compared with it
      // afterwards.
      int hp = b.units[0].hp;
      BattleTest.pressUntil(d, GameDriver.FIRE, "end of battle", g -> g.screenState == 20);
      assertEquals(1, d.game.sceneState);
      assertEquals(heroX, d.game.hero.camX);
      assertEquals(heroY, d.game.hero.camY);
      // A hero left at 0 HP comes back with 1: hp 0 gives 1, and hp 12 stays 12.
      assertEquals(Math.max(hp, 1), d.game.heroes[0].stats[6]);
   }

   @Test
   public void c_unpaidActivationShowsTheFailureReasonsAndRetries() throws Exception {
      CountingBilling billing = new CountingBilling();
      // Installed before the prompt's first send, so that both sends are counted.
      BattleTest.billing(d, billing);
      assertEquals(20, d.game.screenState);
      assertEquals(1, BattleTest.payState(d));
      TextRecorder prompt = new TextRecorder();
      d.game.paint(prompt);
      // The drawn message must equal the first prompt text, as joined from the lines TextRecorder
      // keeps.
      assertEquals(((String[])BattleTest.field(MainCanvas.class, "promptTexts").get(d.game))[0], prompt.message.toString());
      d.press(GameDriver.FIRE);
      d.waitFor("failure screen", 10000, g -> billing.calls == 1 && BattleTest.payState(d) == 27);
      assertArrayEquals(SmsPayment.failureReasons, (String[])BattleTest.field(MainCanvas.class, "payLines").get(d.game));
      // The send must not run on the display's event thread.
      assertNotSame(eventThread(), billing.thread);
      d.render();
      d.press(GameDriver.FIRE);
      d.waitFor("retry", 10000, g -> billing.calls == 2 && BattleTest.payState(d) == 27);
      d.press(GameDriver.SOFT_RIGHT);
      assertEquals(1, BattleTest.payState(d));
      assertEquals(20, d.game.screenState);
      assertTrue(MainCanvas.savedMoney < 4);
      d.render();
   }

   @Test
   public void d_exitOnThePromptEndsTheMidlet() throws Exception {
      // No sync after this press: the display of a destroyed MIDlet serves no more calls.
      DisplayAccess display = GameDriver.access();
      display.keyPressed(GameDriver.SOFT_RIGHT);
      display.keyReleased(GameDriver.SOFT_RIGHT);
      d.waitFor("midlet destroyed", 10000, g -> destroyed());
   }

   static boolean destroyed() {
      try {
         // Reads MIDlet's private destroyed flag by reflection. A reflection failure is rethrown
         // unchecked so the method can be used inside a waitFor condition.
         return ((Boolean)BattleTest.field(MIDlet.class, "destroyed").get(GameMidlet.midlet)).booleanValue();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static Thread eventThread() throws Exception {
      final Thread[] thread = new Thread[1];
      final CountDownLatch done = new CountDownLatch(1);
      // callSerially runs the Runnable on the display's event thread, and the latch blocks the
      // caller until that thread has been recorded.
      GameDriver.display().callSerially(new Runnable() {
         public void run() {
            thread[0] = Thread.currentThread();
            done.countDown();
         }
      });
      done.await();
      return thread[0];
   }

   /** Joins the prompt's message lines (drawn at x 0), each checked to fit the screen in its font. */
   static class TextRecorder extends Graphics {
      final StringBuffer message = new StringBuffer();
      Font font = Font.getDefaultFont();

      public void setClip(int x, int y, int width, int height) {
      }

      public void setColor(int rgb) {
      }

      public void fillRect(int x, int y, int width, int height) {
      }

      public void setFont(Font font) {
         this.font = font;
      }

      public void drawString(String text, int x, int y, int anchor) {
         // Only strings drawn at x 0 count as message lines, and each must be at most 240 pixels
         // wide in the font last set.
         if(x == 0) {
            assertTrue("wider than the screen: " + text, font.stringWidth(text) <= 240);
            message.append(text);
         }
      }
   }

   /** The billing stand-in's own (unpaid) answers, with a count of sends and the sending thread. */
   static class CountingBilling extends SmsPayment {
      /**
       * Marked volatile because the send writes these on its own thread while the test thread
       * polls them.
       */
      volatile int calls;
      volatile Thread thread;

      public byte sendWithRetry(byte code) {
         thread = Thread.currentThread();
         ++calls;
         return super.sendWithRetry(code);
      }
   }
}
