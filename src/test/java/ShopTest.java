/*
 * Takes one game through shop screens opened at counters: the potion shop on stage 3 in tests a to
 * c, then two gear shops on stage 2 in d and e, each continued from a new save. openShop talks at
 * the counter until sceneState 4 shows the shop, then checks GameMenu.mode. rows reads the private
 * shopItems table, whose columns the tests use as 1 chosen count, 2 price and 3 item id. Tests a
 * to c share one shop visit and its money, so they rely on name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops the scripts open with J: the potion shop (J05) on stage 3 and the gear shops (J02, J03,
 * J04) on stage 2, each at its counter (actor 0's row) with the select key. Continued from saves
 * standing at the counters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
   static GameDriver driver;
   static MainCanvas game;

   @BeforeClass
   public static void start() throws Exception {
      driver = MenuTest.driver = GameDriver.start();
      game = MenuTest.game = driver.game;
      // The save pairs items as id then count: two of item 29 and one of item 33, with 1000 money.
      MenuTest.continueFrom(MenuTest.record(3, 100, 168, 1000, new int[][]{GameData.baseStats[0], null, null},
            new int[]{0, 1, 4, 5}, new int[]{29, 2, 33, 1}, new int[0], new int[0]));
   }

   /** Holds select at the counter, reads the shopkeeper's line, and waits for the shop of that mode. */
   static void openShop(int mode) throws Exception {
      driver.hold(GameDriver.FIRE, 400);
      // Presses select through any dialog (sceneState 7) until the shop is up, for at most about
      // two seconds.
      for(int i = 0; i < 20 && game.sceneState != 4; ++i) {
         if(game.sceneState == 7) {
            driver.press(GameDriver.FIRE);
         }
         Thread.sleep(100);
      }
      assertEquals(4, game.sceneState);
      assertEquals(mode, game.gameMenu.mode);
      driver.render();
   }

   static int[][] rows() throws Exception {
      return (int[][])MenuTest.field(game.gameMenu, "shopItems");
   }

   @Test
   public void a_potionShopSellsForMoneyUpToNinetyNineAtATime() throws Exception {
      openShop(5);
      driver.press(GameDriver.FIRE);
      int[] ids = {28, 29, 30, 32, 33, 34, 37, 38, 39};
      assertEquals(ids.length, rows().length);
      for(int i = 0; i < ids.length; ++i) {
         assertEquals(ids[i], rows()[i][3]);
      }
      assertEquals(GameData.hpPotions[0][2], rows()[0][2]);
      // The 101 presses go past the cap, so the count stops at 99. A total of 990 then means a
      // price of 10 each, which leaves 10 of the 1000 after buying.
      driver.press(GameDriver.RIGHT, 101);
      assertEquals(99, rows()[0][1]);
      assertEquals(990, MenuTest.field(game.gameMenu, "shopTotal"));
      driver.render();
      // 15 more would pass the 1000 held
      driver.press(GameDriver.DOWN, 3);
      driver.press(GameDriver.RIGHT);
      // The count stays 0 and the shortage message shows.
      assertEquals(0, rows()[3][1]);
      assertTrue(MenuTest.shows("\u91d1\u94b1\u4e0d\u591f"));
      driver.press(GameDriver.FIRE);
      assertEquals(10, game.money);
      assertEquals(99, game.itemCounts[28]);
      assertEquals(0, game.itemCounts[32]);
      driver.press(GameDriver.SOFT_RIGHT);
   }

   @Test
   public void b_sellingPaysHalfThePriceForAtMostTheOwnedCount() throws Exception {
      // Right moves to the sell list, which holds only owned items: 28, 29 and 33.
      driver.press(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      int[] ids = {28, 29, 33};
      for(int i = 0; i < ids.length; ++i) {
         assertEquals(ids[i], rows()[i][3]);
      }
      assertEquals(GameData.hpPotions[1][2] / 2, rows()[1][2]);
      driver.press(GameDriver.DOWN);
      // Five presses stop at the two owned, and two sold at half price bring in hpPotions[1][2].
      driver.press(GameDriver.RIGHT, 5);
      assertEquals(2, rows()[1][1]);
      driver.render();
      driver.press(GameDriver.FIRE);
      assertEquals(10 + GameData.hpPotions[1][2], game.money);
      assertEquals(0, game.itemCounts[29]);
      // Selling all of item 29 drops its row.
      assertEquals(2, rows().length);
      // the first row's line shows its sell price
      assertTrue(MenuTest.texts().indexOf("\u4ef7\u683c:" + GameData.hpPotions[0][2] / 2 + "\u4e24") >= 0);
      driver.press(GameDriver.SOFT_RIGHT);
   }

   @Test
   public void c_leavingTheShopGoesOnWithTheEvent() throws Exception {
      // Right then select leaves the shop and the map comes back. Opening the shop again and
      // leaving with soft-right returns to the map as well.
      driver.press(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      MenuTest.mapReady();
      openShop(5);
      driver.press(GameDriver.SOFT_RIGHT);
      MenuTest.mapReady();
   }

   /** Continues a save at the gear shop's counter on stage 2, with the story flags that pick the shop. */
   static void gearShop(int[] flags, int mode) throws Exception {
      // One each of items 3, 4 and 7, all weapons, for the sell list of test e.
      int[] items = {3, 1, 4, 1, 7, 1};
      MenuTest.continueFrom(MenuTest.record(2, 100, 168, 1000, new int[][]{GameData.baseStats[0], null, null}, flags, items,
            new int[0], new int[0]));
      openShop(mode);
      driver.press(GameDriver.FIRE);
   }

   static void assertRow(int row, int[] table) throws Exception {
      assertEquals(table[0], rows()[row][3]);
      // A gear table's first entry is the item id and its last entry is the buy price shown in the
      // row.
      assertEquals(table[table.length - 1], rows()[row][2]);
   }

   @Test
   public void d_firstGearShopListsEachHerosWeaponAndTheGear() throws Exception {
      gearShop(new int[]{0, 1, 4, 5}, 2);
      // Six rows: one weapon per hero, then armor, helmet and shoes.
      assertEquals(6, rows().length);
      for(int hero = 0; hero < 3; ++hero) {
         assertRow(hero, GameData.weapons[hero][0]);
      }
      assertRow(3, GameData.armors[0]);
      assertRow(4, GameData.helmets[0]);
      assertRow(5, GameData.shoes[0]);
      driver.press(GameDriver.DOWN, 6);
      driver.render();
      driver.press(GameDriver.SOFT_RIGHT, 2);
      MenuTest.mapReady();
   }

   @Test
   public void e_lastGearShopSellsHeroOnesBestWeaponAndBuysWeaponsAtHalfPrice() throws Exception {
      // Adding flags 7 and 0x79 to the first shop's flags makes the script open mode 4.
      gearShop(new int[]{0, 1, 4, 5, 7, 0x79}, 4);
      assertEquals(5, rows().length);
      assertRow(0, GameData.weapons[0][2]);
      assertRow(1, GameData.weapons[1][2]);
      assertRow(2, GameData.armors[2]);
      driver.press(GameDriver.DOWN);
      driver.press(GameDriver.RIGHT);
      // Buys one of row 1, hero 1's best weapon (item 7), which raises its count from 1 to 2.
      driver.press(GameDriver.FIRE);
      assertEquals(1000 - GameData.weapons[1][2][3], game.money);
      assertEquals(2, game.itemCounts[7]);
      driver.press(GameDriver.SOFT_RIGHT);
      driver.press(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      // weapons 3 and 4 are hero 2's, 7 hero 1's
      int[][] weapons = {GameData.weapons[2][0], GameData.weapons[2][1], GameData.weapons[1][2]};
      int paid = 0;
      for(int i = 0; i < weapons.length; ++i) {
         assertEquals(weapons[i][0], rows()[i][3]);
         assertEquals(weapons[i][3] / 2, rows()[i][2]);
         paid += weapons[i][3] / 2;
         // Right sets this row's count to 1 and Down moves on, so the final select sells one of
         // each.
         driver.press(GameDriver.RIGHT);
         driver.press(GameDriver.DOWN);
      }
      driver.render();
      driver.press(GameDriver.FIRE);
      // Money rises by the sum of the half prices, item 7 falls back to 1 and item 3 drops to 0.
      assertEquals(1000 - GameData.weapons[1][2][3] + paid, game.money);
      assertEquals(1, game.itemCounts[7]);
      assertEquals(0, game.itemCounts[3]);
   }
}
