/*
 * Checks that digits held while New game is chosen work as cheats. 2468 makes all four skill keys
 * work without the skills being learned. 1379 keeps health at zero so that play goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Skills and the cheats (shared/JOBS.md 10 and 18). */
public class CheatTest extends GameTest {
  @Test
  public void holding2468MakesEverySkillUsableAndEachHits() throws Exception {
    startNewGameHolding("2468");
    int[] keys = {'1', '3', '7', '9'};
    int[] states = {1, 3, 7, 9};
    for (int skill = 0; skill < 4; skill++) {
      // skillReady stays false, so each key works only through the cheat. The canvas state after
      // the press equals the skill's digit.
      assertFalse(canvas.skillReady[skill]);
      Monster monster = monster(skill + 1);
      int health = monster.health;
      moveBesidePlayer(monster, 20);
      if (skill == 0) {
        readDialog();
      }
      press(keys[skill]);
      assertEquals(states[skill], canvas.state);
      waitUntil("the skill to end", () -> canvas.state == 0);
      assertTrue(monster.health < health);
    }
  }

  @Test
  public void holding1379KeepsHealthFromGoingBelowZero() throws Exception {
    startNewGameHolding("1379");
    betweenFrames(() -> canvas.playerHealth = 10);
    moveBesidePlayer(monster(1), 12);
    readDialog();
    // Two hits on 10 health would end the game. Instead health stops at 0 and the screen stays on
    // play.
    waitUntil("two hits", () -> monster(1).hitsLanded >= 2);
    assertEquals(0, canvas.playerHealth);
    assertEquals(34, canvas.screenState);
  }
}
