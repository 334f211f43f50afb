/*
 * Exercises combat on map 0 with the real loop running. Monsters are moved beside the player, then
 * each test waits for health, shots, drops or levels to change in the canvas fields. drop forces a
 * monster's death with a chosen roll, so each drop kind can be checked in turn. shot scans the
 * canvas effects for a projectile of one type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighting on map 0: the monsters' AI and what a kill gives (shared/JOBS.md 9). */
public class FightTest extends GameTest {
  @Test
  public void everyKindHitsAPlayerBesideIt() throws Exception {
    startNewGame();
    for (int kind = 1; kind <= 6; kind++) {
      Monster monster = monster(kind);
      int health = canvas.playerHealth;
      // At 12 pixels right the monster is in striking reach. Kind 1's first approach also opens a
      // dialog, which must be read before play resumes.
      moveBesidePlayer(monster, 12);
      if (kind == 1) {
        readDialog();
      }
      waitUntil("a hit from kind " + kind, () -> canvas.playerHealth < health);
      // kind 2 only shoots: its bomb takes 6; the others strike for their damage
      assertTrue(health - canvas.playerHealth >= (kind == 2 ? 6 : monster.damage));
      // At 200 pixels away the monster can no longer hit, so the next kind's damage is measured
      // alone.
      moveBesidePlayer(monster, 200);
      waitUntil("the hit to pass", () -> canvas.state == 0);
    }
  }

  @Test
  public void shootersFireAlongTheirLine() throws Exception {
    startNewGame();
    int[] kinds = {2, 4};
    int[] types = {0, 1};
    for (int k = 0; k < 2; k++) {
      Monster monster = monster(kinds[k]);
      // At 60 pixels the monster is out of striking reach but on the player's row, so only a shot
      // can reach the player.
      moveBesidePlayer(monster, 60);
      int type = types[k];
      waitUntil("a shot of kind " + kinds[k], () -> shot(type) != null);
      assertEquals(1, shot(type)[2]);
      moveBesidePlayer(monster, 200);
    }
  }

  /**
   * Returns the first effect, in array order, whose element 4 equals type. Empty slots are null
   * and are skipped, and the method returns null when nothing matches.
   */
  static int[] shot(int type) {
    for (int index = 0; index < canvas.effects.length; index++) {
      int[] effect = canvas.effects[index];
      if (effect != null && effect[4] == type) {
        return effect;
      }
    }
    return null;
  }

  /** Resolves the monster's death with the drop roll given, as Monster.rollAction would set it. */
  static void drop(int kind, int roll) throws InterruptedException {
    Monster monster = monster(kind);
    // Phase 3 with deathTimer 9 lets the next frames finish the death, and roll picks the drop.
    // The wait ends once the slot holds another monster or none.
    betweenFrames(() -> {
      monster.phase = 3;
      monster.deathTimer = 9;
      monster.roll = roll;
    });
    waitUntil("the drop", () -> monster(kind) != monster);
  }

  @Test
  public void dropsApplyTheirEffectAndScoreRaisesTheLevel() throws Exception {
    startNewGame();
    int reward = monster(1).rewardValue;
    // Roll 1 gives effect 1, which raises moveSpeed from 4 to 6 until effectKind falls back to 0.
    // The kill adds the monster's reward to a score that starts at 0.
    drop(1, 1);
    assertEquals(reward, canvas.playerScore);
    assertEquals(1, canvas.effectKind);
    assertEquals(6, canvas.moveSpeed);
    waitUntil("the speed to wear off", () -> canvas.effectKind == 0);
    assertEquals(4, canvas.moveSpeed);
    // Roll 0 gives effect 2, which sets attackDamage to 150.
    drop(2, 0);
    assertEquals(2, canvas.effectKind);
    assertEquals(150, canvas.attackDamage);

    betweenFrames(() -> canvas.playerHealth = 100);
    // Roll 2 heals. From 100 the player reaches 250, a gain of 150.
    drop(3, 2);
    waitUntil("the heal", () -> canvas.state == 0);
    assertEquals(250, canvas.playerHealth);

    // Roll 3 gives skill 1. State 1 lasts while the pickup travels to the HUD, then skillReady[0]
    // is set and skillPickups counts it.
    drop(4, 3);
    assertEquals(1, canvas.state);
    waitUntil("the skill to reach the HUD", () -> canvas.state == 0);
    assertTrue(canvas.skillReady[0]);
    assertEquals(1, canvas.skillPickups);
    // A skill not learned does nothing; the learned one runs on its key once, then charges.
    press('3');
    assertEquals(0, canvas.state);
    press('1');
    assertEquals(1, canvas.state);
    waitUntil("the skill to end", () -> canvas.state == 0);
    assertFalse(canvas.skillReady[0]);
    assertTrue(canvas.skillCharging[0]);

    betweenFrames(() -> canvas.playerScore = canvas.levelUpScore);
    // The score starts at exactly levelUpScore, and the kind-5 kill adds its reward, so the player
    // reaches level 2.
    drop(5, 5);
    waitUntil("the next level", () -> canvas.playerLevel == 2);
    assertLevel2();
    // A level a frame up to the tables' last level, 30, where the loop goes on.
    betweenFrames(() -> canvas.playerScore = 100000);
    waitUntil("level 30", () -> canvas.playerLevel == 30);
    // Three more frames at level 30 show the climb stopped there, with attackDamage at 620.
    frames(3);
    assertEquals(30, canvas.playerLevel);
    assertEquals(620, canvas.attackDamage);
  }

  @Test
  public void monstersPatrolWhileThePlayerIsFar() throws Exception {
    startNewGame();
    int[] startX = new int[7];
    int[] startY = new int[7];
    for (int kind = 1; kind <= 6; kind++) {
      startX[kind] = monster(kind).posX;
      startY[kind] = monster(kind).posY;
    }
    // Twenty waits of 60 ms give every kind time to leave its start point. Each must stay within
    // 96 pixels of spawnX, the half-width of the patrol box.
    frames(20);
    for (int kind = 1; kind <= 6; kind++) {
      Monster monster = monster(kind);
      assertTrue("kind " + kind, monster.posX != startX[kind] || monster.posY != startY[kind]);
      assertTrue("kind " + kind, Math.abs(monster.posX - monster.spawnX) <= 96);
    }
  }
}
