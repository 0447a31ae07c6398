import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 22's event battle (S06, one strong monster) lost by refusing to fight: the party wipe
 * shows the revive prompt, which the unpaid billing stand-in never passes (tests run in name
 * order on one game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReviveTest {
   static GameDriver d;

   @BeforeClass
   public static void reachTheEventBattle() throws Exception {
      d = continueOnStage22();
   }

   /**
    * Stage 22 once its first event is done (flag 0xb3): the next event starts battle S06 at once.
    * Heroes 0 and 1 at level 15 wield their best weapons (ids 2 and 7).
    */
   static GameDriver continueOnStage22() throws Exception {
      byte[] flags = new byte[250];
      flags[0xb3] = 1;
      int[][] heroes = {BattleTest.hero(0, 15), BattleTest.hero(1, 15), null};
      for(int i = 0; i < 2; ++i) {
         int[] weapon = GameData.weapons[i][2];
         heroes[i][1] += weapon[1];
         heroes[i][5] += weapon[2];
         heroes[i][12] = weapon[0];
      }
      GameDriver driver = BattleTest.continueSave(22, 328, 328, heroes, flags, new int[61]);
      driver.waitFor("event battle", 10000, g -> g.sceneState == 6);
      BattleTest.heroTurn(driver);
      return driver;
   }

   @Test
   public void a_aPartyWipeShowsTheRevivePromptOverTheBattle() throws Exception {
      BattleTest.escapeUntilWiped(d);
      BattleScene b = d.game.fightScene;
      assertEquals(50, b.state);
      assertEquals(1, b.resultType);
      assertEquals(0, b.units[0].hp);
      assertEquals(0, b.units[1].hp);
      assertEquals(4, d.game.screenState);
      assertEquals(6, d.game.sceneState);
      assertEquals(1, BattleTest.payState(d));
      d.render();
   }

   @Test
   public void b_reviveIsRefusedUnpaid() throws Exception {
      d.press(GameDriver.FIRE);
      d.waitFor("failure screen", 10000, g -> BattleTest.payState(d) == 27);
      assertArrayEquals(SmsPayment.failureReasons, (String[])BattleTest.field(MainCanvas.class, "payLines").get(d.game));
      d.render();
      d.press(GameDriver.FIRE);
      d.waitFor("retry", 10000, g -> BattleTest.payState(d) == 27);
      d.press(GameDriver.SOFT_RIGHT);
      assertEquals(1, BattleTest.payState(d));
      Thread.sleep(500);
      // The battle waits behind the prompt with the party still down.
      assertTrue(MainCanvas.inBattle);
      assertEquals(50, d.game.fightScene.state);
      assertEquals(0, d.game.fightScene.units[0].hp + d.game.fightScene.units[1].hp);
      d.render();
   }
}
