import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With test-only billing that answers paid: the revive prompt after a party wipe restores the
 * party and the battle goes on; after the victory the activation prompt lets play resume (tests
 * run in name order on one game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidBillingTest {
   static GameDriver d;

   @BeforeClass
   public static void reachTheEventBattle() throws Exception {
      d = ReviveTest.continueOnStage22();
      BattleTest.billing(d, new BattleTest.PaidBilling());
   }

   @Test
   public void a_paidReviveRestoresThePartyAndTheBattleGoesOn() throws Exception {
      BattleTest.escapeUntilWiped(d);
      d.press(GameDriver.FIRE);
      d.waitFor("paid", 10000, g -> BattleTest.payState(d) == 30);
      d.render();
      d.press(GameDriver.SOFT_RIGHT);
      assertFalse(MainCanvas.inBattle);
      BattleScene b = d.game.fightScene;
      for(int i = 0; i < b.partySize; ++i) {
         int[] stats = d.game.heroes[i].stats;
         assertEquals(stats[7], b.units[i].hp);
         assertEquals(stats[7], stats[6]);
         assertEquals(stats[9], b.units[i].mp);
         assertFalse(b.units[i].dead);
         assertEquals(0, b.units[i].actionState);
         assertEquals(0, b.units[i].portraitFrame);
         assertEquals(0, b.heroSprites[b.units[i].slot].action);
      }
      d.render();
      // One blow of a restored hero ends the monster.
      BattleTest.heroTurn(d);
      assertEquals(1, BattleTest.command(d, 0));
      BattleTest.pressUntil(d, GameDriver.FIRE, "attack", g -> g.fightScene.state == 12);
      d.waitFor("victory", 20000, g -> g.fightScene.state == 50);
      assertEquals(2, b.resultType);
      assertTrue(b.units[3].dead);
   }

   @Test
   public void b_paidActivationResumesPlay() throws Exception {
      for(int step = 0; d.game.screenState != 20; ++step) {
         assertTrue("rewards never ended", step < 8);
         final int shown = d.game.fightScene.resultType;
         BattleTest.pressUntil(d, GameDriver.FIRE, "next reward", g -> g.fightScene.resultType != shown || g.screenState == 20);
      }
      assertEquals(1, BattleTest.payState(d));
      d.press(GameDriver.FIRE);
      d.waitFor("paid", 10000, g -> BattleTest.payState(d) == 30);
      d.render();
      d.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, d.game.screenState);
      // The event that started the battle finishes, then the hero walks again.
      d.waitFor("map", 10000, g -> g.sceneState == 1);
      int x = d.game.hero.camX;
      d.hold(GameDriver.RIGHT, 800);
      assertTrue(d.game.hero.camX > x);
      d.render();
   }
}
