import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void startReachesMainMenu() throws Exception {
      GameDriver driver = GameDriver.start();
      driver.toMainMenu(false);
      assertEquals(2, driver.game.screenState);
      driver.render();
   }
}
