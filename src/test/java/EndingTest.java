import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The ending: stage 5's last event (E10) shows the closing screen, which returns to the main menu. */
public class EndingTest {
   /**
    * The record saveGame writes on stage 5 once line 3 (the two scripted battles, flag 0x32) is done:
    * line 4, the ending, starts as soon as the map runs.
    */
   static byte[] saveBeforeEnding() throws Exception {
      byte[] flags = new byte[250];
      flags[0x30] = 1; // stage 5 line 1, the first visit's battle
      flags[0x31] = 1; // line 2 placed actor 3
      flags[0x32] = 1; // line 3 done
      flags[0xd5] = 1; // stage 23 line 13, which opens the way back to stage 5
      // hero below where actor 3 stood at tile (12, 9), alone in the party, 50 money
      return GameDriver.saveRecord(5, 12 * 16 + 8, 10 * 16 + 8, 50, new int[][]{GameData.baseStats[0], null, null}, flags,
            new int[61], GameDriver.noChests(), new int[0]);
   }

   @Test
   public void endingShowsClosingScreenThenMainMenu() throws Exception {
      GameDriver driver = GameDriver.start();
      MainCanvas game = driver.game;
      RecordStore store = RecordStore.openRecordStore("game1", true);
      byte[] record = saveBeforeEnding();
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      driver.toMainMenu(false);
      assertTrue(game.hasSave);
      driver.press(GameDriver.RIGHT);
      assertEquals(1, game.menuPage);
      driver.press(GameDriver.FIRE);
      boolean dialog = false;
      boolean wipe = false;
      long end = System.currentTimeMillis() + 60000;
      while(!(game.screenState == 4 && game.sceneState == 16)) {
         if(game.screenState == 4 && game.sceneState == 7) {
            dialog = true;
            driver.render();
            driver.press(GameDriver.FIRE);
         }
         wipe |= game.screenState == 4 && game.sceneState == 17;
         assertTrue("no ending: scene " + game.sceneState, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      assertEquals(5, game.stage);
      assertEquals(20, game.mapView.mapCols);
      assertTrue(dialog && wipe);
      driver.render();
      driver.waitFor("main menu", 20000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.screenState == 2;
         }
      });
      driver.render();
   }
}
