import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One scripted battle played through, step by step (the tests run in name order on one game):
 * stage 8's event (S01) against monsters 2, 4, 2 with hero 0 (level 9) and hero 2 (level 15).
 * While both heroes live, hero turns alternate 0, 2, 0, ... from the start. Also holds the
 * helpers the other battle and payment tests use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
   static final int POTION = 28;
   static GameDriver d;

   @BeforeClass
   public static void reachScriptedBattle() throws Exception {
      int[] hero0 = hero(0, 9);
      hero0[6] = hero0[7] - 10;
      hero0[8] = 15;
      hero0[11] = GameData.levelExp[8] - 20;
      int[] hero2 = hero(2, 15);
      hero2[8] = 25;
      int[] items = new int[61];
      items[POTION] = 12;
      // Stage 8: the event spawns monster-group actor 0 at tile (4, 17); talking to it starts S01.
      d = continueSave(8, 72, 200, new int[][]{hero0, null, hero2}, new byte[250], items);
      d.hold(GameDriver.DOWN, 1500);
      d.waitFor("hero in front of the actor", 10000, g -> g.hero.camY > 256);
      // The event's key test reads the held key in a map frame.
      for(int i = 0; i < 5 && d.game.sceneState != 6; ++i) {
         d.hold(GameDriver.FIRE, 300);
      }
      assertEquals(6, d.game.sceneState);
      heroTurn(d);
   }

   @Test
   public void a_attackHitsTheMonsterChosenWithTheArrowsAndKillsIt() throws Exception {
      BattleScene b = d.game.fightScene;
      assertEquals(6, b.units.length);
      int[] hp = {b.units[3].hp, b.units[4].hp, b.units[5].hp};
      assertEquals(1, command(d, 0));
      key(d, GameDriver.RIGHT);
      key(d, GameDriver.RIGHT);
      pressUntil(d, GameDriver.FIRE, "attack", g -> g.fightScene.state == 12);
      d.render();
      d.waitFor("the hit", 20000, g -> g.fightScene.state != 12);
      int base = b.units[0].attack - b.units[5].defense / 2;
      int dealt = hp[2] - b.units[5].hp;
      assertTrue("damage " + dealt + " from base " + base, dealt >= base && dealt <= base + base / 4
            || dealt >= 3 * base && dealt <= 3 * (base + base / 4));
      assertTrue(b.units[5].dead);
      assertEquals(hp[0], b.units[3].hp);
      assertEquals(hp[1], b.units[4].hp);
      d.render();
   }

   @Test
   public void b_escapeFailsInAScriptedBattle() throws Exception {
      heroTurn(d);
      int state = command(d, 3);
      // Refused: a monster takes the turn.
      assertTrue("state " + state, state == 13 || state == 14);
      assertEquals(0, d.game.fightScene.resultType);
      heroTurn(d);
      assertEquals(6, d.game.sceneState);
   }

   @Test
   public void c_skillListFollowsLevelAndSkillsCostMp() throws Exception {
      BattleScene b = d.game.fightScene;
      assertEquals(2, b.units[0].skillCount);
      assertEquals(3, b.units[1].skillCount);
      heroTurn(d);
      assertEquals(20, command(d, 1));
      d.render();
      // Row 1 costs 20 mp, hero 0 has 15: refused, the list stays open.
      key(d, GameDriver.DOWN);
      key(d, GameDriver.FIRE);
      assertEquals(20, b.state);
      assertEquals(15, b.units[0].mp);
      key(d, GameDriver.UP);
      pressUntil(d, GameDriver.FIRE, "skill target", g -> g.fightScene.state == 2);
      key(d, GameDriver.RIGHT);
      pressUntil(d, GameDriver.FIRE, "skill", g -> g.fightScene.state == 12);
      d.waitFor("skill done", 20000, g -> g.fightScene.state != 12);
      assertEquals(10, b.units[0].mp);
      assertEquals(b.units[1].maxHp, b.units[1].hp);
   }

   @Test
   public void d_potionHealsAndIsUsedUp() throws Exception {
      BattleScene b = d.game.fightScene;
      heroTurn(d);
      int hp = b.units[0].hp;
      int monster = ((Number)field(BattleScene.class, "monsterTurn").get(b)).intValue();
      usePotion(d);
      assertEquals(11, d.game.itemCounts[POTION]);
      assertEquals(Math.min(b.units[0].maxHp, hp + 10), b.units[0].hp);
      // The turn passes once: of the two living monsters, the other one acts next.
      assertTrue("monster " + monster + " acts again", monster != ((Number)field(BattleScene.class, "monsterTurn").get(b)).intValue());
   }

   @Test
   public void e_monstersTakeTurnsDamageHeroesAndStatusesTickAndEnd() throws Exception {
      BattleScene b = d.game.fightScene;
      heroTurn(d);
      usePotion(d);
      // Hero 2's third skill puts every monster to sleep for three of its turns.
      heroTurn(d);
      assertEquals(20, command(d, 1));
      key(d, GameDriver.DOWN);
      key(d, GameDriver.DOWN);
      pressUntil(d, GameDriver.FIRE, "skill target", g -> g.fightScene.state == 2);
      pressUntil(d, GameDriver.FIRE, "skill", g -> g.fightScene.state == 12);
      d.waitFor("skill done", 20000, g -> g.fightScene.state != 12);
      assertEquals(5, b.units[1].mp);
      int[] turns = new int[6];
      for(int i = 3; i < 5; ++i) {
         assertEquals(3, b.units[i].status);
         turns[i] = b.units[i].statusTurns;
      }
      for(int pass = 0; b.units[3].status != 0 || b.units[4].status != 0; ++pass) {
         assertTrue("monsters still asleep", pass < 8);
         heroTurn(d);
         for(int i = 3; i < 5; ++i) {
            assertTrue(b.units[i].status == 0 || b.units[i].statusTurns <= turns[i]);
            turns[i] = b.units[i].statusTurns;
         }
         d.render();
         usePotion(d);
      }
      // Awake, they hit back: pass turns until a hero loses hp.
      boolean hurt = false;
      for(int pass = 0; !hurt; ++pass) {
         assertTrue("no hero was hurt", pass < 20);
         heroTurn(d);
         int[] hp = {b.units[0].hp, b.units[1].hp};
         command(d, 3);
         heroTurn(d);
         hurt = b.units[0].hp < hp[0] || b.units[1].hp < hp[1];
      }
   }

   @Test
   public void f_victoryGivesDropsGoldExpAndLevelUpThenTheEventGoesOn() throws Exception {
      BattleScene b = d.game.fightScene;
      for(int turn = 0; b.state != 50; ++turn) {
         assertTrue("monsters still standing", turn < 12);
         heroTurn(d);
         if(b.state == 0) {
            assertEquals(1, command(d, 0));
            pressUntil(d, GameDriver.FIRE, "attack", g -> g.fightScene.state == 12);
            d.waitFor("the hit", 20000, g -> g.fightScene.state != 12);
         }
      }
      assertEquals(2, b.resultType);
      int[] items = d.game.itemCounts.clone();
      int money = d.game.money;
      int gold = 0;
      int exp = 0;
      for(int i = 3; i < 6; ++i) {
         if(b.units[i].dropItem >= 0) {
            items[b.units[i].dropItem] += b.units[i].dropCount;
         }
         gold += b.units[i].goldReward;
         exp += b.units[i].expReward;
      }
      assertTrue(items[51] > d.game.itemCounts[51]);
      int[] before = d.game.heroes[0].stats.clone();
      while(b.resultType != 6) {
         final int shown = b.resultType;
         pressUntil(d, GameDriver.FIRE, "next reward", g -> g.fightScene.resultType != shown);
         d.render();
         assertTrue(b.resultType == 4 || b.resultType == 5 && gold > 0 || b.resultType == 6);
      }
      assertEquals(money + gold, d.game.money);
      for(int i = 0; i < 61; ++i) {
         assertEquals("item " + i, items[i], d.game.itemCounts[i]);
      }
      assertEquals(before[11] + exp, d.game.heroes[0].stats[11]);
      pressUntil(d, GameDriver.FIRE, "level up", g -> g.fightScene.resultType == 7);
      d.render();
      pressUntil(d, GameDriver.FIRE, "activation prompt", g -> g.screenState == 20);
      int[] after = d.game.heroes[0].stats;
      int[] growth = GameData.levelGrowth[0];
      assertEquals(before[10] + 1, after[10]);
      assertEquals(before[1] + growth[0], after[1]);
      assertEquals(before[2] + growth[1], after[2]);
      assertEquals(before[3] + growth[2], after[3]);
      assertEquals(before[4] + growth[3], after[4]);
      assertEquals(before[7] + growth[4], after[7]);
      assertEquals(before[9] + growth[5], after[9]);
      assertEquals(after[7], after[6]);
      // The licence gate stands in front of the event, which the battle hands back to.
      assertEquals(5, d.game.sceneState);
      assertFalse(MainCanvas.inBattle);
      d.render();
   }

   // ---- helpers shared by the battle and payment tests

   /** Row of stats of a hero at a level, as the game grows them, with that level's exp. */
   static int[] hero(int id, int level) {
      int[] s = GameData.baseStats[id].clone();
      int[] columns = {1, 2, 3, 4, 7, 9};
      for(int i = 0; i < columns.length; ++i) {
         s[columns[i]] += GameData.levelGrowth[id][i] * (level - 1);
      }
      s[6] = s[7];
      s[8] = s[9];
      s[10] = level;
      s[11] = level > 1 ? GameData.levelExp[level - 2] : 0;
      return s;
   }

   /**
    * Starts the game, writes record 1 of "game1" in the layout MainCanvas.saveGame writes
    * (difficulty 0, 50 money, party slot i holding hero i or -1), and chooses Continue in the
    * main menu.
    */
   static GameDriver continueSave(int stage, int x, int y, int[][] heroes, byte[] flags, int[] items) throws Exception {
      GameDriver driver = GameDriver.start();
      byte[] record = GameDriver.saveRecord(stage, x, y, 50, heroes, flags, items, GameDriver.noChests(), new int[0]);
      RecordStore store = RecordStore.openRecordStore("game1", true);
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      driver.waitFor("music prompt", 20000, g -> g.screenState == 6);
      driver.press(GameDriver.SOFT_RIGHT);
      driver.waitFor("splash", 10000, g -> g.arrowImage != null);
      pressUntil(driver, GameDriver.FIRE, "main menu", g -> g.screenState == 2);
      pressUntil(driver, GameDriver.RIGHT, "continue", g -> g.menuPage == 1);
      pressUntil(driver, GameDriver.FIRE, "loading", g -> g.screenState != 2);
      driver.waitFor("the saved stage", 20000, g -> g.screenState == 4 && g.stage == stage && !g.fadingOut);
      return driver;
   }

   /** Presses key until the condition holds, at most five times (a press may land in a frame that drops it). */
   static void pressUntil(GameDriver driver, int key, String what, GameDriver.Condition condition) throws Exception {
      for(int i = 0; i < 5; ++i) {
         driver.press(key);
         long end = System.currentTimeMillis() + 1500;
         while(System.currentTimeMillis() < end) {
            if(condition.holds(driver.game)) {
               return;
            }
            Thread.sleep(20);
         }
      }
      throw new AssertionError("no " + what);
   }

   /** Presses a key in battle and waits until a battle frame has taken it. */
   static void key(GameDriver driver, int key) throws Exception {
      driver.press(key);
      driver.waitFor("battle frame", 5000, g -> g.fightScene.keyCode == 0);
   }

   /** Waits until the command menu is open for the next hero, or the battle has a result. */
   static void heroTurn(GameDriver driver) throws Exception {
      driver.waitFor("a hero's turn", 60000, g -> g.fightScene.state == 0 || g.fightScene.state == 50);
      driver.render();
   }

   /** Picks command index (0 attack, 1 skill, 2 item, 3 escape), confirms it and returns the state it leads to. */
   static int command(GameDriver driver, int index) throws Exception {
      while(driver.game.fightScene.menuCursor != index) {
         final int cursor = driver.game.fightScene.menuCursor;
         pressUntil(driver, cursor < index ? GameDriver.RIGHT : GameDriver.LEFT, "menu cursor", g -> g.fightScene.menuCursor != cursor);
      }
      pressUntil(driver, GameDriver.FIRE, "command " + index, g -> g.fightScene.state != 0);
      return driver.game.fightScene.state;
   }

   /** The acting hero gives the first potion in the bag to the first living hero. */
   static void usePotion(GameDriver driver) throws Exception {
      assertEquals(21, command(driver, 2));
      pressUntil(driver, GameDriver.FIRE, "potion target", g -> g.fightScene.state == 3);
      pressUntil(driver, GameDriver.FIRE, "potion", g -> g.fightScene.state == 12);
      driver.waitFor("potion done", 20000, g -> g.fightScene.state != 12);
   }

   /** MainCanvas's private payment screen state: 1 prompt, 0 sending, 27 failure list, 30 paid. */
   static int payState(GameDriver driver) {
      try {
         return ((Number)field(MainCanvas.class, "payState").get(driver.game)).intValue();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static Field field(Class type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Test-only billing put in MainCanvas's private payHandler. */
   static void billing(GameDriver driver, SmsPayment billing) throws Exception {
      field(MainCanvas.class, "payHandler").set(driver.game, billing);
   }

   /** Test-only billing that answers paid. */
   static class PaidBilling extends SmsPayment {
      public byte sendWithRetry(byte code) {
         return 0;
      }

      public byte sendCode(byte code) {
         return 0;
      }
   }

   /** Escapes (always refused in a scripted battle) until the monsters have wiped out the party. */
   static void escapeUntilWiped(GameDriver driver) throws Exception {
      for(int pass = 0; !MainCanvas.inBattle; ++pass) {
         assertTrue("party still standing", pass < 30);
         command(driver, 3);
         driver.waitFor("a hero's turn or a wipe", 60000, g -> g.fightScene.state == 0 || MainCanvas.inBattle);
      }
   }
}
