/*
 * Drives the four boss encounters through the running game loop. Each test starts a new game and
 * jumps to a level by setting the same canvas fields a door sets. It then walks or swings until a
 * boss stage, a screen or the boss's slot changes. GameTest's helpers apply every change between
 * frames, so the loop never acts on half of one. The asserted bossStage values pick entries of
 * Actor.dialogScripts, so they follow that table's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bosses of maps 1, 4, 5 and 7 (shared/JOBS.md 16). */
public class BossTest extends GameTest {
  /** Goes on to the level as a visited level's door does (checkDoors), then reads its arrival dialog. */
  static void arriveOnLevel(int level) throws InterruptedException {
    // Screen 7 with firstLoad set makes the loop load currentLevel as an arrival. All three fields
    // change while the loop is idle, so it never sees only some of them.
    betweenFrames(() -> {
      canvas.currentLevel = level;
      canvas.firstLoad = true;
      canvas.screenState = 7;
    });
    waitForScreen(34);
    readDialog();
    assertEquals(level, GameCanvas.currentMap);
  }

  /**
   * Keeps the boss dx pixels right of the player, in reach of the sword, and swings, reading the
   * dialogs that open, until the check holds.
   */
  static void fightUntil(Monster boss, int dx, String what, Check check) throws InterruptedException {
    // The fight gets 40 seconds, twice waitUntil's limit, because it can take many swings. The
    // closing waitUntil then allows 20 more seconds and fails with the what text.
    long end = System.currentTimeMillis() + 40000;
    while (!check.ok() && System.currentTimeMillis() < end) {
      assertEquals("the screen of play", 34, canvas.screenState);
      // On screen 34, inGame false means a dialog is open. It is read before any further sword key
      // is sent.
      if (!canvas.inGame) {
        readDialog();
      } else if (!boss.overlaps(canvas.playerX - 8, canvas.playerY, 32, 33)) {
        // The boss is outside the 32x33 box that starts 8 pixels left of the player. It is put
        // back dx pixels away, patrol box included, before the next swing.
        moveBesidePlayer(boss, dx);
      } else {
        // Pressing, waiting one frame and releasing gives a single swing per pass of the loop.
        canvas.keyPressed('5');
        frames(1);
        canvas.keyReleased('5');
      }
    }
    waitUntil(what, check);
  }

  /** Walks up to the boss's row, then left until it is met. */
  static void walkUpAndLeftTo(Monster boss) throws InterruptedException {
    // UP is held until the player is level with or above the boss. LEFT is then held until meeting
    // the boss opens its dialog and stops play.
    hold(UP, "the boss's row", () -> canvas.playerY <= boss.posY);
    hold(LEFT, "the boss", () -> !canvas.inGame);
  }

  @Test
  public void theMapOneBossTalksWhenSeenThenFightsAndLeavesWhenLow() throws Exception {
    startNewGame();
    arriveOnLevel(1);
    Monster boss = monster(7);
    assertFalse(canvas.hasCheckpoint);
    // Walking right until the boss is in view opens the stage-4 dialog.
    hold(RIGHT, "the boss in view", () -> !canvas.inGame);
    assertEquals(4, canvas.bossStage);
    readDialog();
    // The checkpoint flag is set by the time the first dialog has been read, and before the second
    // one is read.
    assertTrue(canvas.hasCheckpoint);
    readDialog();
    assertEquals(3, canvas.bossStage);
    // The check expects health to start at 500. One boss strike brings it to 500 minus the boss's
    // damage or lower.
    waitUntil("the boss's attack", () -> canvas.playerHealth <= 500 - boss.damage);
    betweenFrames(() -> boss.health = 400);
    // With health set to 400, the boss is expected to leave with exactly 200 left, half the set
    // value. Its slot then empties.
    fightUntil(boss, 12, "the boss to leave", () -> monster(7) == null);
    assertEquals(200, boss.health);
    assertEquals(5, canvas.bossStage);
    // Leaving marks level 1 visited and clears its boss flag.
    assertTrue(canvas.levelVisited[1]);
    assertFalse(canvas.bossPresent[1]);
  }

  @Test
  public void theMapFourBossLeavesWithTheSecondDialog() throws Exception {
    startNewGame();
    arriveOnLevel(4);
    assertEquals(11, canvas.bossStage);
    // Moving kind 5 beside the player opens the stage-11 dialog. Reading it moves the boss to
    // stage 12, and kind 7 then leaves without a fight.
    moveBesidePlayer(monster(5), 12);
    readDialog();
    assertEquals(12, canvas.bossStage);
    waitUntil("the boss to leave", () -> monster(7) == null);
    assertFalse(canvas.bossPresent[4]);
  }

  @Test
  public void theMapFiveBossLeavesWhenLowAtLevelTwo() throws Exception {
    startNewGame();
    // A score of 1001 raises the player to level 2. That shows as attackDamage 105, so the fight
    // uses level-2 sword hits.
    betweenFrames(() -> canvas.playerScore = 1001);
    waitUntil("level 2", () -> canvas.attackDamage == 105);
    arriveOnLevel(5);
    Monster boss = monster(7);
    walkUpAndLeftTo(boss);
    assertEquals(15, canvas.bossStage);
    readDialog();
    betweenFrames(() -> boss.health = 4 * 105);
    // Walking up and left ends with the boss to the player's left, so it is kept 40 pixels left of
    // the player.
    fightUntil(boss, -40, "the boss to leave", () -> monster(7) == null);
    // Health set to four level-2 hits (420) leaves exactly two hits' worth (210) when the boss
    // goes.
    assertEquals(2 * 105, boss.health);
    assertEquals(16, canvas.bossStage);
    assertFalse(canvas.bossPresent[5]);
  }

  @Test
  public void theMapSevenBossFightsAndItsDeathWinsTheGame() throws Exception {
    startNewGame();
    arriveOnLevel(7);
    Monster boss = monster(7);
    walkUpAndLeftTo(boss);
    assertEquals(20, canvas.bossStage);
    readDialog();
    // At 150 health the map-7 boss dies instead of leaving. That sets stage 21, leaves the boss in
    // phase 3 (the phase FightTest.drop uses to force a death) and shows screen 35.
    betweenFrames(() -> boss.health = 150);
    fightUntil(boss, -40, "Game Win", () -> canvas.screenState == 35);
    assertEquals(21, canvas.bossStage);
    assertEquals(3, boss.phase);
    // After the win screen the game returns to the main menu with option 0 selected.
    waitForScreen(46);
    assertEquals(0, canvas.menuSelection);
  }
}
