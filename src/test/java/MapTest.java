import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played by keys from the start: story, the scripted intro on stage 0, stages 1 to 4 with
 * walking, talking, a chest, a yes/no choice and a random battle. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
   static GameDriver driver;
   static MainCanvas game;

   @BeforeClass
   public static void start() throws Exception {
      driver = GameDriver.start();
      game = driver.game;
      driver.toMainMenu(false);
   }

   static boolean inControl() {
      return game.screenState == 4 && game.sceneState == 1 && !game.inputBlocked && MainCanvas.eventCount == 0;
   }

   /** Confirms dialogs and choices until the player walks freely again; returns the scene states seen. */
   static Set<Integer> toControl() throws Exception {
      Set<Integer> seen = new HashSet<Integer>();
      long end = System.currentTimeMillis() + 90000;
      int calm = 0;
      while(calm < 10) {
         int scene = game.sceneState;
         seen.add(scene);
         if(scene == 9 || scene == 13 || scene == 15 || scene == 17 || scene == 18) {
            driver.render();
         }
         if(scene == 7 || scene == 14) {
            driver.render();
            driver.press(GameDriver.FIRE);
         }
         calm = inControl() ? calm + 1 : 0;
         assertTrue("stuck in scene " + game.sceneState, System.currentTimeMillis() < end);
         Thread.sleep(30);
      }
      driver.render();
      return seen;
   }

   /** Holds a key for exactly one frame of movement. */
   static void step(int key) throws Exception {
      int x = game.hero.camX;
      int y = game.hero.camY;
      int facing = game.hero.facing;
      GameDriver.access().keyPressed(key);
      long end = System.currentTimeMillis() + 2000;
      while(game.hero.camX == x && game.hero.camY == y && game.hero.facing == facing && System.currentTimeMillis() < end) {
         Thread.sleep(1);
      }
      GameDriver.access().keyReleased(key);
      driver.sync();
   }

   /** Steps along one axis until the hero is within 3 pixels of target or the scene changes. */
   static void walk(int key, boolean xAxis, int target) throws Exception {
      for(int i = 0; i < 150 && game.sceneState == 1; ++i) {
         int pos = xAxis ? game.hero.camX : game.hero.camY;
         if(Math.abs(pos - target) <= 3) {
            return;
         }
         step(key);
         if(pos == (xAxis ? game.hero.camX : game.hero.camY)) {
            return;
         }
      }
   }

   static Actor actor(int id) {
      for(int i = 0; i < game.actors.size(); ++i) {
         Actor actor = (Actor)game.actors.elementAt(i);
         if(actor.actorId == id) {
            return actor;
         }
      }
      return null;
   }

   static void waitStage(final int stage) throws Exception {
      driver.waitFor("stage " + stage, 30000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.stage == stage && g.sceneState != 12;
         }
      });
      toControl();
   }

   static int wealth() {
      int sum = game.money;
      for(int i = 0; i < game.itemCounts.length; ++i) {
         sum += game.itemCounts[i];
      }
      return sum;
   }

   @Test
   public void a_newGameShowsTitleStoryThenFirstMapWithHero() throws Exception {
      driver.press(GameDriver.FIRE);
      assertEquals(3, game.screenState);
      driver.render();
      driver.waitFor("story", 20000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.screenState == 4 && g.sceneState == 0 && g.scrollY > 30;
         }
      });
      driver.render();
      for(int i = 0; i < TileMap.sheets.length; ++i) {
         assertNotNull("sheet " + i, TileMap.sheets[i]);
      }
      // stage 0's intro hides the hero, then places him at tile (3, 1) and shows him
      long end = System.currentTimeMillis() + 60000;
      while(!(game.stage == 0 && game.sceneState == 5 && game.heroVisible && game.hero.camX == 56)) {
         if(game.sceneState == 7) {
            driver.render();
            driver.press(GameDriver.FIRE);
         }
         assertTrue("stage 0 intro stuck", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      assertEquals(15, game.mapView.mapCols);
      assertEquals(2, game.actors.size());
      // M0103085 walked actor 1 left from tile (4, 8) to the centre of tile 3, and no further
      assertEquals(3 * 16 + 8, actor(1).pixelX);
      driver.render();
   }

   @Test
   public void b_scriptedEventsRunThroughStage0To1To2() throws Exception {
      Set<Integer> seen = toControl();
      // stage 0's intro ends in R to stage 1, whose first event runs on arrival
      assertEquals(1, game.stage);
      assertEquals(34, game.mapView.mapCols);
      assertTrue("dialog, camera pan and wipe seen: " + seen, seen.containsAll(Arrays.asList(7, 15, 17)));
      assertTrue(game.heroVisible);
      assertEquals(GameData.storyLines[0], game.quests.elementAt(0));
      Actor guide = actor(2);
      assertEquals(0x1a * 16, guide.pixelX);
      assertEquals(0x13 * 16, guide.pixelY);
      assertEquals(game.hero.camX, game.cameraX);
      // stage 1's exit at tile (0x1d, 8) leads to stage 2 with its own script and dialog chapter
      walk(GameDriver.UP, false, 136);
      walk(GameDriver.RIGHT, true, 0x1d * 16 + 8);
      waitStage(2);
      assertEquals(16, game.mapView.mapCols);
      assertEquals(1, game.dialogEntries.length);
      assertEquals(0xa * 16 + 8, game.hero.camX);
      assertEquals(0x12 * 16 + 8, game.hero.camY);
   }

   @Test
   public void c_keysWalkDiagonalsCameraFollowsActorsBlock() throws Exception {
      int x = game.hero.camX;
      int y = game.hero.camY;
      int[][] moves = {{49, -5, -5}, {57, 5, 5}, {51, 5, -5}, {55, -5, 5}, {GameDriver.UP, 0, -7}, {GameDriver.DOWN, 0, 7},
            {GameDriver.LEFT, -7, 0}, {GameDriver.RIGHT, 7, 0}, {50, 0, -7}, {56, 0, 7}, {52, -7, 0}, {54, 7, 0}};
      for(int i = 0; i < moves.length; ++i) {
         step(moves[i][0]);
         x += moves[i][1];
         y += moves[i][2];
         assertEquals("key " + moves[i][0], x, game.hero.camX);
         assertEquals("key " + moves[i][0], y, game.hero.camY);
      }
      driver.render();
      int viewY = game.mapView.camY;
      walk(GameDriver.UP, false, 200);
      driver.render();
      assertEquals(game.hero.camY, game.cameraY);
      assertEquals(160 - game.hero.camY, game.mapView.camY);
      assertTrue(viewY != game.mapView.camY);
      // the shop keeper's cell stops the hero walking down onto it
      Actor keeper = actor(0);
      walk(GameDriver.LEFT, true, keeper.pixelX + 8);
      walk(GameDriver.DOWN, false, keeper.pixelY + 8);
      assertEquals(keeper.pixelY - 1, game.hero.camY);
      step(GameDriver.DOWN);
      assertEquals(keeper.pixelY - 1, game.hero.camY);
      driver.render();
   }

   @Test
   public void d_confirmBesideActorOpensDialogKeysPageAndClose() throws Exception {
      // U: confirm inside the counter row 0xa of stage 2 talks to the shop keeper, who opens the shop
      walk(GameDriver.UP, false, 0xa * 16 + 8);
      driver.hold(GameDriver.FIRE, 300);
      assertEquals(7, game.sceneState);
      assertEquals(0, game.dialogIndex);
      driver.render();
      driver.press(GameDriver.FIRE);
      driver.waitFor("the shop", 10000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.sceneState == 4;
         }
      });
      driver.render();
      driver.press(GameDriver.SOFT_RIGHT);
      toControl();
      // back to stage 1 through the exit row 0x13; N: the guide in front of the hero
      walk(GameDriver.RIGHT, true, 168);
      walk(GameDriver.DOWN, false, 0x13 * 16 + 8);
      waitStage(1);
      Actor guide = actor(2);
      walk(GameDriver.DOWN, false, guide.pixelY + 24);
      walk(GameDriver.LEFT, true, guide.pixelX + 8);
      step(GameDriver.UP);
      assertEquals(0, game.hero.facing);
      driver.hold(GameDriver.FIRE, 300);
      assertEquals(7, game.sceneState);
      assertEquals(5, game.dialogIndex);
      assertEquals(2, game.words.length);
      assertTrue(game.pageCount >= 2);
      driver.render();
      for(int page = 1; page < game.pageCount; ++page) {
         driver.press(page % 2 == 1 ? GameDriver.DOWN : 53);
         assertEquals(page, game.pageIndex);
         driver.render();
      }
      driver.press(GameDriver.FIRE);
      assertEquals(1, game.side);
      assertEquals(7, game.sceneState);
      driver.render();
      driver.press(GameDriver.FIRE);
      toControl();
      assertEquals(4, guide.animIndex);
   }

   @Test
   public void e_chestOpensOnceRewardsAndStaysOpen() throws Exception {
      Actor chest = actor(0);
      assertEquals(0, chest.group);
      walk(GameDriver.DOWN, false, chest.pixelY - 8);
      walk(GameDriver.LEFT, true, chest.pixelX + 8);
      step(GameDriver.DOWN);
      assertEquals(0, game.encounterTimer);
      int before = wealth();
      driver.hold(GameDriver.FIRE, 300);
      assertEquals(1, chest.animIndex);
      assertTrue(wealth() > before);
      assertEquals(0, game.openedChestIds[0]);
      driver.render();
      toControl();
      before = wealth();
      driver.hold(GameDriver.FIRE, 300);
      assertEquals(before, wealth());
      assertEquals(1, game.sceneState);
      // out to stage 3 by its exit at (0xe, 0x15) and back: the chest stays open
      walk(GameDriver.UP, false, 0x15 * 16 + 8);
      walk(GameDriver.RIGHT, true, 0xe * 16 + 8);
      waitStage(3);
      walk(GameDriver.DOWN, false, 0x13 * 16 + 8);
      waitStage(1);
      assertEquals(1, actor(0).animIndex);
      assertEquals(0, actor(1).animIndex);
   }

   @Test
   public void f_yesNoChoiceIsRecordedThenWalkingMeetsBattle() throws Exception {
      walk(GameDriver.UP, false, 0x12 * 16 + 8);
      walk(GameDriver.LEFT, true, 0);
      waitStage(4);
      Actor elder = actor(2);
      walk(GameDriver.LEFT, true, elder.pixelX + 26);
      walk(GameDriver.UP, false, elder.pixelY + 8);
      step(GameDriver.LEFT);
      assertEquals(2, game.hero.facing);
      // "No" (choice 1) brings dialog 1 and clears the line's flag, so the question comes again
      talkAndAnswer(1);
      assertEquals(1, game.dialogIndex);
      toControl();
      talkAndAnswer(0);
      assertEquals(3, game.dialogIndex);
      toControl();
      assertTrue(game.quests.contains(GameData.storyLines[4]));
      // stage 4 is flagged in stageFlags: walking on starts a battle
      for(int i = 0; i < 80 && game.sceneState == 1; ++i) {
         step(i / 8 % 2 == 0 ? GameDriver.RIGHT : GameDriver.LEFT);
      }
      assertEquals(6, game.sceneState);
      assertNotNull(game.fightScene);
      assertTrue(game.enemyIds.length >= 1 && game.enemyIds.length <= 3);
      Thread.sleep(500);
      driver.render();
   }

   /** Talks to the actor in front and answers its yes/no question; returns at the next dialog. */
   static void talkAndAnswer(int answer) throws Exception {
      driver.hold(GameDriver.FIRE, 300);
      long end = System.currentTimeMillis() + 20000;
      while(game.sceneState != 14) {
         if(game.sceneState == 7) {
            driver.press(GameDriver.FIRE);
         }
         assertTrue("no question", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      int first = game.choice;
      driver.press(GameDriver.RIGHT);
      assertEquals(1 - first, game.choice);
      driver.render();
      if(game.choice != answer) {
         driver.press(GameDriver.LEFT);
      }
      assertEquals(answer, game.choice);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the answer's dialog", 10000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.sceneState == 7;
         }
      });
      assertFalse(game.dialogIndex == 6);
   }
}
