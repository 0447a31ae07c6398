import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu opened with the right soft key on the map, continued from a save the game writes
 * late in the story (three heroes, gear, potions, quest notes). Also holds the helpers the shop and
 * save tests share.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameDriver driver;
   static MainCanvas game;
   // level 1, level 5 (hurt), level 16 (the top level a companion joins at)
   static int[][] heroes = {{0, 10, 8, 8, 6, 6, 25, 25, 20, 20, 1, 0, -1, -1, -1, -1, -1},
         {0, 12, 9, 5, 5, 4, 10, 28, 5, 20, 5, 250, -1, -1, -1, -1, -1},
         {0, 13, 8, 6, 6, 5, 27, 27, 20, 20, 16, 2750, -1, -1, -1, -1, -1}};

   @BeforeClass
   public static void start() throws Exception {
      driver = GameDriver.start();
      game = driver.game;
      // weapons of each hero and hero 1's special one, armour, shoes, helmet, two accessories, potions,
      // a status item, a quest item
      int[] items = {0, 1, 5, 1, 3, 1, 44, 1, 8, 1, 11, 1, 14, 1, 17, 1, 26, 1, 28, 2, 35, 1, 36, 1, 47, 3};
      continueFrom(record(1, 160, 200, 300, heroes, new int[]{0, 1, 4, 5}, items, new int[0], new int[]{0, 14}));
   }

   /** Record 1 of "game1" in MainCanvas.saveGame's layout; flags listed are 1, items and chests are {index, value} pairs. */
   static byte[] record(int stage, int x, int y, int money, int[][] stats, int[] flags, int[] items, int[] chests, int[] quests)
         throws Exception {
      byte[] flagBytes = new byte[250];
      for(int i = 0; i < flags.length; ++i) {
         flagBytes[flags[i]] = 1;
      }
      int[] counts = new int[61];
      for(int i = 0; i < items.length; i += 2) {
         counts[items[i]] = items[i + 1];
      }
      byte[] spawned = GameDriver.noChests();
      for(int i = 0; i < chests.length; i += 2) {
         spawned[chests[i]] = (byte)chests[i + 1];
      }
      return GameDriver.saveRecord(stage, x, y, money, stats, flagBytes, counts, spawned, quests);
   }

   /** Reads (data null) or writes record 1 of "game1" on the event thread. */
   static byte[] saveRecord(final byte[] data) throws Exception {
      final Object[] result = new Object[1];
      final CountDownLatch done = new CountDownLatch(1);
      GameDriver.display().callSerially(new Runnable() {
         public void run() {
            try {
               RecordStore store = RecordStore.openRecordStore("game1", true);
               if(data == null) {
                  result[0] = store.getNumRecords() == 0 ? null : store.getRecord(1);
               } else if(store.getNumRecords() == 0) {
                  store.addRecord(data, 0, data.length);
               } else {
                  store.setRecord(1, data, 0, data.length);
               }
               store.closeRecordStore();
            } catch(Exception e) {
               result[0] = e;
            }
            done.countDown();
         }
      });
      done.await();
      if(result[0] instanceof Exception) {
         throw (Exception)result[0];
      }
      return (byte[])result[0];
   }

   /**
    * Puts the record in the store and continues it: from the start (the first time) or from the
    * in-game settings' "back to main menu".
    */
   static void continueFrom(byte[] data) throws Exception {
      if(game.screenState == 4) {
         saveRecord(data);
         openMenu();
         tab(3);
         driver.press(GameDriver.DOWN, 3);
         driver.press(GameDriver.FIRE);
      } else {
         driver.waitFor("music prompt", 20000, new GameDriver.Condition() {
            public boolean holds(MainCanvas g) {
               return g.screenState == 6;
            }
         });
         saveRecord(data);
         driver.toMainMenu(false);
      }
      assertEquals(2, game.screenState);
      assertTrue(game.hasSave);
      for(int i = 0; i < 6 && game.menuPage != 1; ++i) {
         driver.press(GameDriver.RIGHT);
      }
      assertEquals(1, game.menuPage);
      driver.press(GameDriver.FIRE);
      mapReady();
   }

   static void mapReady() throws Exception {
      driver.waitFor("the map", 20000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.screenState == 4 && g.sceneState == 1 && !g.fadingOut;
         }
      });
   }

   static void openMenu() throws Exception {
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, game.sceneState);
      assertEquals(1, game.gameMenu.mode);
      driver.waitFor("the menu bar", 5000, new GameDriver.Condition() {
         public boolean holds(MainCanvas g) {
            return g.gameMenu.menuBarState == 2 && g.gameMenu.panelX[0] == g.gameMenu.tabX[0];
         }
      });
   }

   /** From the menu bar opens tab 0 status, 1 quests, 2 items or 3 settings. */
   static void tab(int index) throws Exception {
      for(int i = 0; i < 4 && game.gameMenu.menuCursor != index; ++i) {
         driver.press(GameDriver.RIGHT);
      }
      assertEquals(index, game.gameMenu.menuCursor);
      driver.press(GameDriver.FIRE);
   }

   /** Right soft key until the menu has closed back to the map. */
   static void closeMenu() throws Exception {
      for(int i = 0; i < 6 && game.sceneState == 4; ++i) {
         driver.press(GameDriver.SOFT_RIGHT);
         Thread.sleep(300);
      }
      mapReady();
   }

   static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static int[] stats(int hero) {
      return game.heroes[hero].stats;
   }

   /** Paints the screen (as render() does) and returns the texts drawn, one a line. */
   static String texts() {
      driver.render();
      final StringBuffer out = new StringBuffer();
      game.paint(new Graphics() {
         public void drawString(String text, int x, int y, int anchor) {
            out.append(text).append('\n');
         }

         public void drawImage(Image image, int x, int y, int anchor) {
         }

         public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
         }

         public void setClip(int x, int y, int w, int h) {
         }

         public void clipRect(int x, int y, int w, int h) {
         }

         public void setColor(int rgb) {
         }

         public void setColor(int r, int g, int b) {
         }

         public void setFont(Font font) {
         }

         public void fillRect(int x, int y, int w, int h) {
         }

         public void drawRect(int x, int y, int w, int h) {
         }
      });
      return out.toString();
   }

   static boolean shows(String text) {
      return shows(texts(), text);
   }

   static boolean shows(String screen, String text) {
      return ("\n" + screen).indexOf("\n" + text + "\n") >= 0;
   }

   @Test
   public void a_rightSoftKeyOpensAndClosesTheMenuBar() throws Exception {
      openMenu();
      driver.render();
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(3, game.gameMenu.menuBarState);
      mapReady();
      assertEquals(240, game.gameMenu.panelX[0]);
      driver.render();
   }

   /** The skill board lists one line per five levels: levels 1, 5 and 16 show 1, 2 and 4. */
   static void assertStatusOf(int hero) {
      String shown = texts();
      int lines = stats(hero)[10] / 5 + 1;
      for(int k = 0; k < GameData.heroDescriptions[hero].length; ++k) {
         assertEquals(hero + " line " + k, k < lines, shows(shown, GameData.heroDescriptions[hero][k]));
      }
   }

   @Test
   public void b_statusShowsEachHeroAndTheSkillsOfItsLevel() throws Exception {
      openMenu();
      tab(0);
      for(int hero = 0; hero < 3; ++hero) {
         assertStatusOf(hero);
         driver.press(GameDriver.DOWN);
      }
      assertStatusOf(0);
      driver.press(GameDriver.DOWN);
      assertStatusOf(1);
      // back to the bar and in again: the page starts at the first hero, and down shows the second
      driver.press(GameDriver.SOFT_RIGHT);
      tab(0);
      assertStatusOf(0);
      driver.press(GameDriver.DOWN);
      assertStatusOf(1);
      closeMenu();
   }

   /** The id under the cursor of the item list, or -1 without a list. */
   static int selectedItem() throws Exception {
      int[][] list = (int[][])field(game.gameMenu, "itemList");
      return list == null ? -1 : list[(Integer)field(game.gameMenu, "itemScroll") + (Integer)field(game.gameMenu, "itemCursor")][2];
   }

   /** Moves the item list's cursor down to the item. */
   static void selectItem(int id) throws Exception {
      for(int i = 0; i < 20 && selectedItem() != id; ++i) {
         driver.press(GameDriver.DOWN);
      }
      assertEquals(id, selectedItem());
   }

   @Test
   public void c_bagListsOwnedItemsWithCountsAndQuestItemsOnlyShow() throws Exception {
      openMenu();
      tab(2);
      driver.press(GameDriver.RIGHT, 3);
      driver.press(GameDriver.FIRE);
      int[][] list = (int[][])field(game.gameMenu, "itemList");
      int row = 0;
      for(int id = 0; id < 61; ++id) {
         if(game.itemCounts[id] > 0) {
            assertEquals(id, list[row][2]);
            assertEquals(game.itemCounts[id], list[row++][1]);
         }
      }
      assertEquals(row, list.length);
      String shown = texts();
      for(int i = 0; i < 5; ++i) {
         assertTrue(shows(shown, GameData.itemNames[list[i][2]]));
      }
      selectItem(47);
      assertTrue(shows("\u4efb\u52a1\u7269\u54c1!"));
      driver.press(GameDriver.FIRE);
      assertEquals(3, game.itemCounts[47]);
      closeMenu();
   }

   /** Opens "use" for the hero in the given party slot. */
   static void useFor(int slot) throws Exception {
      for(int i = 0; i < 3 && game.gameMenu.heroCursor != slot; ++i) {
         driver.press(GameDriver.DOWN);
      }
      assertEquals(slot, game.gameMenu.heroCursor);
      driver.press(GameDriver.FIRE);
   }

   @Test
   public void d_potionsHealTheChosenHeroAndAreUsedUp() throws Exception {
      openMenu();
      tab(2);
      driver.render();
      driver.press(GameDriver.RIGHT, 2);
      driver.press(GameDriver.FIRE);
      driver.render();
      useFor(1);
      selectItem(28);
      driver.press(GameDriver.FIRE);
      driver.render();
      driver.press(GameDriver.FIRE);
      assertEquals(10 + GameData.hpPotions[0][1], stats(1)[6]);
      assertEquals(1, game.itemCounts[28]);
      assertEquals(25, stats(0)[6]);
      // the last HP potion leaves the list and uses up nothing else
      useFor(0);
      selectItem(28);
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.FIRE);
      assertEquals(0, game.itemCounts[28]);
      assertEquals(1, game.itemCounts[35]);
      // MP potion 35 fills the MP and, the last one, leaves the list
      useFor(1);
      selectItem(35);
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.FIRE);
      assertEquals(20, stats(1)[8]);
      assertEquals(0, game.itemCounts[35]);
      // the status item and the quest item are listed but not used here
      useFor(1);
      for(int[] row : (int[][])field(game.gameMenu, "itemList")) {
         assertTrue(row[2] != 35);
      }
      selectItem(36);
      driver.press(GameDriver.FIRE);
      assertFalse((Boolean)field(game.gameMenu, "confirmUse"));
      selectItem(47);
      driver.press(GameDriver.FIRE);
      assertFalse((Boolean)field(game.gameMenu, "confirmUse"));
      closeMenu();
   }

   static void slot(int slot) throws Exception {
      for(int i = 0; i < 5 && (Integer)field(game.gameMenu, "equipSlot") != slot; ++i) {
         driver.press(GameDriver.DOWN);
      }
      assertEquals(slot, field(game.gameMenu, "equipSlot"));
   }

   /** In the equip panel: picks the slot (0 weapon, 1 armour, 2 shoes, 3 helmet, 4 accessory) and equips the listed item. */
   static void equip(int slot, int item) throws Exception {
      slot(slot);
      driver.press(GameDriver.FIRE);
      int[][] list = (int[][])field(game.gameMenu, "equipList");
      int row = 0;
      while(list[row][2] != item) {
         ++row;
      }
      driver.press(GameDriver.DOWN, row);
      texts();
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.FIRE);
   }

   @Test
   public void e_eachHeroEquipsItsOwnWeaponsAndGearByTheTables() throws Exception {
      openMenu();
      tab(2);
      driver.press(GameDriver.FIRE);
      int[] weapons = {0, 5, 3};
      int[] attack = new int[3];
      for(int hero = 0; hero < 3; ++hero) {
         assertEquals(hero, game.gameMenu.heroCursor);
         attack[hero] = stats(hero)[1];
         int agility = stats(hero)[5];
         equip(0, weapons[hero]);
         int[] row = GameData.weapons[hero][0];
         assertEquals(weapons[hero], stats(hero)[12]);
         assertEquals(0, game.itemCounts[weapons[hero]]);
         assertEquals(attack[hero] + row[1], stats(hero)[1]);
         assertEquals(agility + row[2], stats(hero)[5]);
         texts();
         driver.press(GameDriver.RIGHT);
      }
      // hero 1's special weapon 44 (attack +30, defence -10) in place of weapon 5
      driver.press(GameDriver.RIGHT);
      equip(0, 44);
      assertEquals(44, stats(1)[12]);
      assertEquals(1, game.itemCounts[5]);
      assertEquals(attack[1] + 30, stats(1)[1]);
      assertEquals(heroes[1][2] - 10, stats(1)[2]);
      driver.press(GameDriver.LEFT);
      int[] before = (int[])stats(0).clone();
      equip(1, 8);
      equip(2, 14);
      equip(3, 11);
      assertEquals(before[4] + GameData.armors[0][1], stats(0)[4]);
      assertEquals(before[2] + GameData.shoes[0][1] + GameData.helmets[0][1], stats(0)[2]);
      assertEquals(8, stats(0)[13]);
      assertEquals(14, stats(0)[14]);
      assertEquals(11, stats(0)[15]);
      // accessory 17 gives attack +3; putting on 26 instead takes it back and gives max HP +10
      equip(4, 17);
      assertEquals(before[1] + 3, stats(0)[1]);
      equip(4, 26);
      assertEquals(before[1], stats(0)[1]);
      assertEquals(before[7] + 10, stats(0)[7]);
      assertEquals(1, game.itemCounts[17]);
      assertEquals(26, stats(0)[16]);
      closeMenu();
   }

   @Test
   public void f_unequippingReturnsTheItemAndTakesItsBonusBack() throws Exception {
      int[] bare = {stats(0)[1] - GameData.weapons[0][0][1], stats(0)[2] - GameData.shoes[0][1] - GameData.helmets[0][1],
            stats(0)[4] - GameData.armors[0][1], stats(0)[5] - GameData.weapons[0][0][2], stats(0)[7] - 10};
      openMenu();
      tab(2);
      driver.press(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      int[] items = {0, 8, 14, 11, 26};
      for(int slot = 0; slot < 5; ++slot) {
         slot(slot);
         driver.press(GameDriver.FIRE);
         texts();
         driver.press(GameDriver.FIRE);
         assertEquals(-1, stats(0)[12 + slot]);
         assertEquals(1, game.itemCounts[items[slot]]);
      }
      assertEquals(bare[0], stats(0)[1]);
      assertEquals(bare[1], stats(0)[2]);
      assertEquals(bare[2], stats(0)[4]);
      assertEquals(bare[3], stats(0)[5]);
      assertEquals(bare[4], stats(0)[7]);
      driver.press(GameDriver.RIGHT);
      slot(0);
      driver.press(GameDriver.FIRE, 2);
      assertEquals(heroes[1][1], stats(1)[1]);
      assertEquals(heroes[1][2], stats(1)[2]);
      // worn again, the weapon gives its bonus once
      driver.press(GameDriver.SOFT_RIGHT);
      driver.press(GameDriver.LEFT);
      driver.press(GameDriver.FIRE);
      equip(0, 0);
      assertEquals(bare[0] + GameData.weapons[0][0][1], stats(0)[1]);
      closeMenu();
   }

   @Test
   public void g_questsAreListedWithTitlesAndCounters() throws Exception {
      openMenu();
      tab(1);
      assertTrue(shows(GameData.questNames[0]));
      assertTrue(shows("\u5df2\u5b8c\u6210: 3/5"));
      driver.press(GameDriver.RIGHT);
      assertTrue(shows(GameData.questNames[14]));
      assertTrue(shows("\u5df2\u5b8c\u6210: 0/5"));
      driver.press(GameDriver.RIGHT);
      assertTrue(shows(GameData.questNames[0]));
      closeMenu();
   }

   @Test
   public void h_settingsTurnMusicOnAndOffAndGoBackToTheMainMenu() throws Exception {
      openMenu();
      tab(3);
      driver.press(GameDriver.DOWN, 2);
      assertTrue(shows("\u97f3\u4e50: \u5173"));
      driver.press(GameDriver.FIRE);
      assertTrue(GameMenu.musicOn);
      assertTrue(shows("\u97f3\u4e50: \u5f00"));
      driver.press(GameDriver.FIRE);
      assertFalse(GameMenu.musicOn);
      driver.press(GameDriver.DOWN);
      driver.press(GameDriver.FIRE);
      assertEquals(2, game.screenState);
      driver.render();
   }
}
