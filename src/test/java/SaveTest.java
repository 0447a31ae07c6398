import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the in-game settings, Continue from the main menu and loading from the settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   static GameDriver driver;
   static MainCanvas game;
   static int[][] heroes = {{0, 16, 13, 11, 13, 8, 30, 37, 26, 26, 4, 150, 1, 9, 14, -1, 17},
         {0, 20, 16, 9, 8, 7, 33, 40, 29, 32, 4, 160, 6, -1, -1, 12, -1},
         {0, 28, 12, 8, 8, 6, 20, 35, 20, 26, 4, 170, 3, -1, 15, -1, 26}};
   // on stage 1, a step above the way down to stage 3; chest 0 of the stage opened; notes 3 and 0
   static byte[] save;

   @BeforeClass
   public static void start() throws Exception {
      driver = MenuTest.driver = GameDriver.start();
      game = MenuTest.game = driver.game;
      save = MenuTest.record(1, 232, 312, 777, heroes, new int[]{0, 1, 4, 5, 6, 7, 100},
            new int[]{0, 1, 5, 2, 28, 7, 35, 1, 47, 4, 60, 1}, new int[]{0, 0}, new int[]{3, 0});
   }

   /** Opens the settings from the map and picks entry 0 save, 1 load or 3 back to the main menu. */
   static void settings(int entry) throws Exception {
      MenuTest.openMenu();
      MenuTest.tab(3);
      driver.press(GameDriver.DOWN, entry);
      driver.press(GameDriver.FIRE);
   }

   @Test
   public void a_continueIsOfferedOnceTheGameIsSavedFromTheSettings() throws Exception {
      driver.toMainMenu(false);
      assertFalse(game.hasSave);
      driver.press(GameDriver.RIGHT);
      assertEquals(2, game.menuPage);
      driver.press(GameDriver.LEFT);
      assertEquals(0, game.menuPage);
      driver.press(GameDriver.FIRE);
      // the story, read with the select key, until the hero walks free on a map for two seconds
      long free = 0;
      for(long end = System.currentTimeMillis() + 120000; free < 2000 && System.currentTimeMillis() < end; ) {
         if(game.screenState == 4 && (game.sceneState == 0 || game.sceneState == 7 || game.sceneState == 9)) {
            driver.press(GameDriver.FIRE);
         }
         Thread.sleep(100);
         free = game.screenState == 4 && game.sceneState == 1 && !game.fadingOut ? free + 100 : 0;
      }
      int stage = game.stage;
      int x = game.hero.camX;
      int y = game.hero.camY;
      Vector notes = (Vector)game.quests.clone();
      settings(0);
      assertTrue(game.gameMenu.saveDone);
      driver.render();
      assertNotNull(MenuTest.saveRecord(null));
      driver.press(GameDriver.SOFT_RIGHT);
      driver.press(GameDriver.DOWN, 3);
      driver.press(GameDriver.FIRE);
      assertEquals(2, game.screenState);
      assertTrue(game.hasSave);
      driver.press(GameDriver.RIGHT);
      assertEquals(1, game.menuPage);
      driver.render();
      driver.press(GameDriver.FIRE);
      MenuTest.mapReady();
      assertEquals(stage, game.stage);
      assertEquals(x, game.hero.camX);
      assertEquals(y, game.hero.camY);
      assertEquals(notes, game.quests);
   }

   /** The game as the save holds it, and saved again it writes the same record back. */
   static void assertSaved() throws Exception {
      assertEquals(1, game.stage);
      assertEquals(34, game.mapView.mapCols);
      assertEquals(232, game.hero.camX);
      assertEquals(312, game.hero.camY);
      assertArrayEquals(new int[]{0, 1, 2}, game.party);
      for(int hero = 0; hero < 3; ++hero) {
         assertArrayEquals(heroes[hero], game.heroes[hero].stats);
      }
      assertEquals(777, game.money);
      assertEquals(7, game.itemCounts[28]);
      assertEquals(1, ((byte[])MenuTest.field(game, "flagBytes"))[100]);
      assertEquals(0, game.openedChestIds[0]);
      for(int i = 0; i < game.actors.size(); ++i) {
         Actor actor = (Actor)game.actors.elementAt(i);
         if(actor.group == 0) {
            assertEquals(actor.actorId == 0 ? 1 : 0, actor.animIndex);
         }
      }
      Vector notes = new Vector();
      notes.addElement(GameData.storyLines[3]);
      notes.addElement(GameData.storyLines[0]);
      assertEquals(notes, game.quests);
      driver.render();
      settings(0);
      assertArrayEquals(save, MenuTest.saveRecord(null));
      MenuTest.closeMenu();
   }

   @Test
   public void b_continueBringsBackEveryPartOfTheSave() throws Exception {
      MenuTest.continueFrom(save);
      assertSaved();
   }

   @Test
   public void c_loadFromTheSettingsBringsTheSaveBackOnAnotherStage() throws Exception {
      // down to stage 3, where a potion is drunk, then load
      GameDriver.access().keyPressed(GameDriver.DOWN);
      driver.waitFor("stage 3", 10000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.stage == 3;
         }
      });
      GameDriver.access().keyReleased(GameDriver.DOWN);
      MenuTest.mapReady();
      MenuTest.openMenu();
      MenuTest.tab(2);
      driver.press(GameDriver.RIGHT, 2);
      driver.press(GameDriver.FIRE, 4);
      assertEquals(6, game.itemCounts[28]);
      MenuTest.closeMenu();
      settings(1);
      MenuTest.mapReady();
      assertSaved();
      // and the game goes on from there
      driver.hold(GameDriver.LEFT, 500);
      assertTrue(game.hero.camX < 232);
   }
}
