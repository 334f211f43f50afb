/*
 * Models one enemy or story figure: its position, its patrol territory around the spawn point, a
 * per-kind state machine, combat with the player, and its sprites. Each tick updateAi runs
 * checkTriggers for world.currentLevel. While phase is 0 it then dispatches on kind to an update
 * method that calls takeHitFromPlayer, sets state and facing, moves through tryMove, and either
 * hurts the player or fills world.effects slots. At zero health phase becomes 3 and rollAction
 * picks a drop. Some draw methods advance or reset counters and states that the update methods
 * read, so attack cycles need both calls each frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster implements Actor {
	/**
	 * Extra state codes beside 1 (walking), 2 (attack) and 4 (pause or cooldown), which the code
	 * uses as bare numbers. A method reacts only to the codes its own kind sets, so a new code
	 * needs matching cases in both the update and the draw method of that kind.
	 */
	private static final int STATE_WINDUP = 22;
	private static final int STATE_PREPARE = 26;
	private static final int STATE_DASH = 23;
	private static final int STATE_RETREAT = 24;
	private static final int STATE_STUNNED = 25;

	/**
	 * Distance bands for kinds 2 and 4 when lined up with the player on a row or column. Beyond 72
	 * px they close in, from 41 to 72 px they wind up a shot, and kind 2 backs off at 40 px or
	 * less. Example: 60 px apart gives a windup.
	 */
	private static final int FAR_DISTANCE = 72;
	private static final int NEAR_DISTANCE = 40;

	private static final int ALERT_RANGE = 21;
	/**
	 * Ticks spent in STATE_WINDUP before a projectile fires (30), and for kind 4 also the state-4
	 * cooldown count. It is reset to 0 when either ends.
	 */
	private int stateCounter;
	int rangeX;

	int rangeY;
	/**
	 * Attack animation counter for melee and STATE_PREPARE. The update methods increment it and
	 * strike at a fixed count (6, or 20 for kind 4). Only the draw methods reset it, once it
	 * passes 8 or 20.
	 */
	int frameCounter;

	/**
	 * Direction of the current attack, 0 to 3 like facing. The draw methods use it to pick the
	 * attack sprite row and the 8 or 16 px offset toward the target.
	 */
	int attackType;

	/**
	 * Kind 7 only: 0 on level 1, otherwise 1. It chooses the projectile pattern in updateBoss.
	 */
	int variant;

	int health;

	/**
	 * Kind 7 timer. It counts walking steps in state 1 and ticks in state 2, where ticks 29 to 80
	 * drive the projectiles, the strike and the return to walking.
	 */
	int phaseTimer;

	GameCanvas world;

	int damage;

	/**
	 * Counts ticks after death (phase 3). Up to 8 the flash plays; at 8 the kill is counted and
	 * the drop is rolled once; it then keeps rising while the drop is drawn.
	 */
	int deathTimer;

	int bumpCount;

	/**
	 * Direction code. In this file 0 faces larger y, 3 smaller y, 1 smaller x and 2 larger x, so 3
	 * - facing is always the reverse direction.
	 */
	int facing;

	/**
	 * Counts strikes that started the player's hit reaction, that is, those landing while
	 * world.state was 0.
	 */
	int hitsLanded;
	/**
	 * Slash regions {srcX, srcY, width, height} in the kind 1 or kind 3 slash image, indexed by
	 * attackDir in drawAttackEffect.
	 */
	private static final int[][] FRAME_RECTS = { { 0, 0, 45, 39 }, { 45, 0, 47, 39 }, { 0, 48, 46, 40 },
			{ 52, 40, 40, 48 } };
	private static final int[][] EMPTY_FRAMES = { new int[0], new int[0], new int[0], new int[0] };

	int idleTicks;

	int stepCount;

	int pauseTicks;

	int maxHealth;

	boolean wasHit;
	boolean chasing;

	int cooldown;

	int waitTicks;

	boolean alive;

	int moveTicks;

	/**
	 * Identifier written to world.struckMonster when a melee swing lands. Only the monster with
	 * this id shows the hit flash and freezes, so monsters that share an id share that mark.
	 */
	int groupId;

	int knockTicks;

	int lastAttack;

	/**
	 * Spawn point. It is the centre of the territory tested by isClearOfWalls and of the ±96 px
	 * window that decides how updateRusher, updateLurker and updateShooter reposition.
	 */
	int spawnX;

	int spawnY;

	static final Random random = new Random();

	int rewardValue;

	int chaseTicks;

	/**
	 * Has two roles: reach / 16 is both the step size in pixels passed to resolveMove and the
	 * tolerance for counting as lined up with the player. Example: reach 32 means 2 px steps, and
	 * |dy| < 2 counts as the same row.
	 */
	int reach;

	int frameHeight;
	int kind;
	int frameWidth;

	int posX;
	int posY;

	/**
	 * 0 while alive, 3 while dying and showing the drop. updateAi and draw both switch on it.
	 */
	int phase;

	int state;
	/**
	 * Drop index chosen by rollAction. draw uses it to pick a 24 px column of potionImage.
	 */
	int roll;
	/**
	 * Walk cycle index, 0 to 2 for most kinds and 0 to 1 for kinds 4 and 5. It is added to facing
	 * * 3 to pick a frame.
	 */
	int animFrame;

	int spareA;
	int spareB;

	int spareC;

	int spareD;
	/**
	 * Half the territory size in 16 px tiles: 6 by default, 4 for kind 7.
	 */
	int tileRangeX;
	int tileRangeY;
	int animTick;
	boolean jumped = false;

	int spareE;

	/**
	 * Clamp box for tryMove, spawn ± tileRange * 16. The monster's top-left stays within
	 * [boundMinX, boundMaxX - 17] and [boundMinY, boundMaxY - 33].
	 */
	int boundMaxX;

	int boundMinX;

	int boundMaxY;

	int boundMinY;

	/**
	 * Places the monster at (x, y), which also becomes its spawn point. Health starts at maxHp,
	 * and groupId is taken from the argument after being zeroed. The kind selects reach and,
	 * through applyTypeSize, the frame size. Kinds outside 1 to 8 keep reach and frame size at 0.
	 */
	public Monster(GameCanvas owner, int kind, int x, int y, int dir, int maxHp, int dmg, int gold, int groupId) {
		this.rangeX = 96;
		this.rangeY = 96;
		this.deathTimer = 0;
		this.groupId = 0;
		this.hitsLanded = 0;
		this.idleTicks = 0;
		this.bumpCount = 0;
		this.stepCount = 0;
		this.phaseTimer = 0;
		this.chaseTicks = 0;
		this.cooldown = 0;
		this.variant = 0;
		this.phase = 0;
		this.state = 1;
		this.attackType = 0;
		this.lastAttack = 0;
		this.chasing = false;
		this.animTick = 0;
		this.wasHit = false;
		this.alive = true;
		this.stateCounter = 0;

		this.world = owner;
		this.kind = kind;
		this.posX = x;
		this.posY = y;
		this.spawnX = x;
		this.spawnY = y;
		this.facing = dir;
		this.tileRangeX = 6;
		this.tileRangeY = 6;
		// Territory of 6 tiles each way. Example: x = 200 gives boundMinX 104 and boundMaxX 296.
		this.boundMaxX = x + this.tileRangeX * 16;
		this.boundMinX = x - this.tileRangeX * 16;
		this.boundMaxY = y + this.tileRangeY * 16;
		this.boundMinY = y - this.tileRangeY * 16;

		this.health = maxHp;
		this.damage = dmg;
		this.rewardValue = gold;
		this.groupId = groupId;
		switch (kind) {
		case 1:
			this.reach = 32;
			applyTypeSize(kind);
			break;
		case 2:
			this.reach = 64;
			applyTypeSize(kind);
			break;
		case 3:
			this.reach = 32;
			applyTypeSize(kind);
			break;
		case 4:
			this.reach = 16;
			applyTypeSize(kind);
			break;
		case 5:
			this.reach = 32;
			this.facing = 1;
			applyTypeSize(kind);
			break;
		case 6:
			this.reach = 32;
			applyTypeSize(kind);
			break;
		// Kind 7 gets a tighter 4-tile box (64 px). It is recomputed here because the default box
		// was already set above.
		case 7:
			this.reach = 32;
			this.facing = 2;
			this.tileRangeX = 4;
			this.tileRangeY = 4;
			this.boundMaxX = x + this.tileRangeX * 16;
			this.boundMinX = x - this.tileRangeX * 16;
			this.boundMaxY = y + this.tileRangeY * 16;
			this.boundMinY = y - this.tileRangeY * 16;
			// The variant depends on world.currentLevel at construction time, so the world's level
			// must be set before kind 7 monsters are built.
			if (world.currentLevel == 1) {
				this.variant = 0;
			} else {
				this.variant = 1;
			}
			applyTypeSize(kind);
			break;
		case 8:
			this.reach = 32;
			applyTypeSize(kind);
			break;
		default:
			break;
		}
		// maxHealth keeps the starting health and sets the full width of the health bar.
		this.maxHealth = maxHp;
	}

	private int abs(int v) {
		if (v < 0) {
			return -v;
		}
		return v;
	}

	/**
	 * Kind 2 behaviour. With the player outside its territory it just walks on. On contact it
	 * blocks the player's move toward it and winds up; when lined up on a row or column it picks a
	 * distance band. It then acts on its state: walk or dash, count the windup and fire, or
	 * retreat for 9 ticks and turn back.
	 */
	public void updateChase(int px, int py) {
		takeHitFromPlayer();
		// The player is outside the territory, so keep walking the current direction. tryMove with
		// checkCollision true picks a random new direction when blocked.
		if (!isClearOfWalls(px, py)) {
			animFrame = (animFrame == 2 ? 0 : animFrame + 1);
			tryMove(facing, true);
			state = 1;
			return;
		}

		// Contact with the player's 16x32 box. The canMove flag pointing at this monster is
		// cleared so the player cannot walk into it, and facing turns toward the player.
		// STATE_WINDUP is entered only once, so a running windup keeps its count.
		if (overlaps(px, py, 16, 32)) {
			if (this.posY < py - 16) {
				GameCanvas.canMoveUp = false;
				if (state != STATE_WINDUP) {
					facing = 0;
					state = STATE_WINDUP;
				}
			} else if (py < this.posY - 16) {
				GameCanvas.canMoveDown = false;
				if (state != STATE_WINDUP) {
					facing = 3;
					state = STATE_WINDUP;
				}
			} else if (this.posX < px) {
				GameCanvas.canMoveLeft = false;
				if (state != STATE_WINDUP) {
					facing = 2;
					state = STATE_WINDUP;
				}
			} else if (px < this.posX) {
				GameCanvas.canMoveRight = false;
				if (state != STATE_WINDUP) {
					facing = 1;
					state = STATE_WINDUP;
				}
			}
		} else if (abs(this.posY - py) < this.reach / 16 && state != STATE_WINDUP) {
			// Lined up on a row (|dy| below reach / 16, which is 4 px for kind 2). Example: |dx|
			// 100 dashes toward the player, 60 winds up facing the player, 30 retreats facing
			// away. The state != STATE_WINDUP test keeps a running windup from being restarted.
			int d = abs(px - this.posX);
			if (d > FAR_DISTANCE) {
				if (this.posX <= px) {
					facing = 2;
				} else {
					facing = 1;
				}
				state = STATE_DASH;
			} else if (d > NEAR_DISTANCE) {
				animFrame = 0;
				if (this.posX <= px) {
					facing = 2;
				} else {
					facing = 1;
				}
				state = STATE_WINDUP;
			} else {
				state = STATE_RETREAT;
				if (this.posX <= px) {
					facing = 1;
				} else {
					facing = 2;
				}
			}
		} else if (abs(this.posX - px) < this.reach / 16 && state != STATE_WINDUP) {
			// The same three bands, applied along a column.
			int d = abs(py - this.posY);
			if (d > FAR_DISTANCE) {
				if (this.posY <= py) {
					facing = 0;
				} else {
					facing = 3;
				}
				state = STATE_DASH;
			} else if (d > NEAR_DISTANCE) {
				animFrame = 0;
				if (this.posY <= py) {
					facing = 0;
				} else {
					facing = 3;
				}
				state = STATE_WINDUP;
			} else {
				state = STATE_RETREAT;
				if (this.posY <= py) {
					facing = 3;
				} else {
					facing = 0;
				}
			}
		}
		// STATE_DASH and walking share the same movement; the dash state differs only in how it
		// was chosen.
		if (state == STATE_DASH || state == 1) {
			animFrame = (animFrame == 2 ? 0 : animFrame + 1);
			tryMove(facing, true);
		} else if (state == STATE_WINDUP) {
			// After 30 ticks of windup a projectile is released and the monster goes back to
			// walking. If all 50 effects slots are taken, no projectile appears but the windup
			// still ends.
			stateCounter++;
			if (stateCounter >= 30) {
				stateCounter = 0;
				state = 1;
				// spawn a projectile in the first free effect slot
				for (int i = 0; i < 50; i++) {
					if (world.effects[i] == null) {
						// Effect record: [0] and [1] are the start position, offset by facing so
						// it starts near the sprite edge; [2] is the direction; [3] starts at 0;
						// [4] is effect type 0 for this kind.
						world.effects[i] = new int[5];
						world.effects[i][2] = facing;
						world.effects[i][4] = 0;
						switch (facing) {
						case 0:
							world.effects[i][0] = this.posX + 8;
							world.effects[i][1] = this.posY + 4;
							break;
						case 1:
							world.effects[i][0] = this.posX - 4;
							world.effects[i][1] = this.posY + 8;
							break;
						case 2:
							world.effects[i][0] = this.posX + 4;
							world.effects[i][1] = this.posY + 8;
							break;
						case 3:
							world.effects[i][0] = this.posX + 8;
							world.effects[i][1] = this.posY - 8;
							break;
						}
						world.effects[i][3] = 0;
						break;
					}
				}
			} else {
				state = STATE_WINDUP;
			}
		} else if (state == STATE_RETREAT) {
			// The retreat lasts 9 ticks. Then the monster winds up again facing the reverse way,
			// back toward the player it moved away from.
			stepCount++;

			if (stepCount > 8) {
				stepCount = 0;
				state = STATE_WINDUP;
				facing = 3 - facing;
			}

			animFrame = (animFrame == 2 ? 0 : animFrame + 1);

			tryMove(facing, true);
		}
	}

	// Applies damage when the player's current attack reaches this monster.
	private void takeHitFromPlayer() {
		// Decides whether the player's current action covers this monster. world.state selects the
		// action, and (GameCanvas.animFrame - 1) / 3 gives the swing direction in the same 0 to 3
		// codes as facing. Only the state-5 swing uses the struckMonster mark. The attacks of
		// states 1, 3, 7 and 9 test only overlap, so they hit every covered monster on every call
		// while their conditions hold.
		boolean inReach = false;
		boolean hit = false;
		boolean sides = false;
		// Swing reach is a 16x33 box moved 8 px from the player toward the swing direction.
		if (world.state == 5) {
			switch ((GameCanvas.animFrame - 1) / 3) {
			case 0:
				if (overlaps(world.playerX, world.playerY + 8, 16, 33)) {
					inReach = true;
				}

				break;
			case 1:
				if (overlaps(world.playerX - 8, world.playerY, 16, 33)) {
					inReach = true;
				}

				break;
			case 2:
				if (overlaps(world.playerX + 8, world.playerY, 16, 33)) {
					inReach = true;
				}

				break;
			case 3:
				if (overlaps(world.playerX, world.playerY - 8, 16, 33)) {
					inReach = true;
				}

				break;
			}

			if (inReach) {
				// The melee swing lands only on stateFrame 3, and only when no monster is marked
				// yet. Setting struckMonster to this groupId then blocks other monsters from taking
				// the same swing. drawHitEffect clears the mark after the hit animation.
				if (world.stateFrame == 3 && world.struckMonster == -1) {
					sides = false;
					// The monster must also lie on the swing side of the player; for direction 1,
					// its x must be smaller than the player's. This keeps a swing from landing
					// behind the player.
					switch ((GameCanvas.animFrame - 1) / 3) {
					case 0:
						if (this.posY > world.playerY) {
							sides = true;
						}
						break;
					case 1:
						if (this.posX < world.playerX) {
							sides = true;
						}
						break;
					case 2:
						if (this.posX > world.playerX) {
							sides = true;
						}
						break;
					case 3:
						if (this.posY < world.playerY) {
							sides = true;
						}
						break;
					}
					if (sides) {
						world.hitFlashCount++;
						world.struckMonster = groupId;
						hit = true;
					}
				}
			}
		} else if (world.state == 1) {
			// A strip 20 px wide and 64 px long on the swing side of the player.
			switch ((GameCanvas.animFrame - 1) / 3) {
			case 0:
				if (overlaps(world.playerX - 10, world.playerY + 16, 20, 64)) {
					hit = true;
				}

				break;
			case 1:
				if (overlaps(world.playerX - 64, world.playerY - 10, 64, 20)) {
					hit = true;
				}

				break;
			case 2:
				if (overlaps(world.playerX, world.playerY - 10, 64, 20)) {
					hit = true;
				}

				break;
			case 3:
				if (overlaps(world.playerX - 10, world.playerY - 80, 20, 64)) {
					hit = true;
				}
			}
		} else if (world.state == 3) {
			// An 80x96 area around the player, extending 32 px beyond the player's top-left.
			if (overlaps(world.playerX - 32, world.playerY - 32, 80, 96)) {
				hit = true;
			}
		} else if (world.state == 7) {
			// After stateFrame 20, a 144x160 area reaching 64 px past every side of the player's
			// 16x32 box.
			if (world.stateFrame > 20
					&& overlaps(world.playerX - 64, world.playerY - 64, 64 * 2 + 16, 64 * 2 + 32)) {
				hit = true;
			}
		} else if (world.state == 9) {
			// Three 50x180 columns side by side, starting 20 px right of playerX - screenX. Any
			// one overlapping sets the hit.
			for (int i = 0; i < 3; i++) {
				if (overlaps(world.playerX - world.screenX + i * 50 + 20, world.playerY - world.screenY + 10, 50,
						180)) {
					hit = true;
				}
			}
		}

		// Kind 7 takes damage only while world.hasCheckpoint is set. Off map 7 it loses
		// attackDamage per hit only while health is above 2 * attackDamage, so it cannot be pushed
		// below attackDamage there. On map 7 every hit counts and health may go negative, which
		// checkTriggers watches for.
		if (hit) {
			if (kind == 7) {
				if (world.hasCheckpoint) {
					if (GameCanvas.currentMap != 7) {
						if (health > 2 * world.attackDamage) {
							health -= world.attackDamage;
							if (health < 0) {
								health = 100;
							}
							return;
						}
					}
				}

				if (world.hasCheckpoint) {
					if (GameCanvas.currentMap == 7) {
						health -= world.attackDamage;
					}
				}
			} else {
				health -= world.attackDamage;
			}
		}
	}

	/**
	 * Kind 7 behaviour. While world.hasCheckpoint is set (a fight started by checkTriggers),
	 * contact or horizontal alignment starts an attack; otherwise it turns toward the player and
	 * walks. State 1 walks with one step every third tick. State 2 is an 80-tick attack with
	 * projectiles from tick 29 and a strike at tick 30.
	 */
	private void updateBoss(int px, int py) {
		takeHitFromPlayer();

		if (world.hasCheckpoint) {
			if (overlaps(px, py, 16, 32)) {
				if (this.posY < py - 16) {
					GameCanvas.canMoveUp = false;
					state = 2;
				} else if (this.posX < px) {
					GameCanvas.canMoveLeft = false;
					state = 2;
				} else if (px < this.posX) {
					GameCanvas.canMoveRight = false;
					state = 2;
				}
			} else if (abs(this.posX - px) < this.reach / 16) {
				state = 2;
			} else if (state != 2) {
				if (isClearOfWalls(px, py)) {
					if (this.posX < px) {
						facing = 2;
					} else {
						facing = 1;
					}
				}

				state = 1;
				phaseTimer = 0;
			}
		}

		// animFrame cycles 0, 1, 2, so phaseTimer and the step advance once per three ticks, and a
		// blocked step reverses direction. Reaching 15 steps during a fight starts an attack. The
		// branch above resets phaseTimer to 0 whenever the boss is neither touching nor lined up
		// with the player.
		if (state == 1) {
			animFrame = (animFrame == 2 ? 0 : animFrame + 1);
			if (animFrame == 0) {
				phaseTimer++;
				if (!tryMove(facing, false)) {
					facing = 3 - facing;
				}

				if (phaseTimer == 15 && world.hasCheckpoint) {
					state = 2;
					phaseTimer = 0;
				}
			}
		} else if (state == 2) {
			phaseTimer++;
			if (phaseTimer == 30) {
				// Tick 30 lowers playerHealth by damage. The hit reaction below starts only when
				// world.state is 0.
				world.playerHealth -= damage;
				if (world.state == 0) {
					world.state = 6;
					// The reaction depends on position. Within 32 px vertically it uses
					// attackState 71, with hitEffectType 2 or 1 by side. Otherwise, within 2 *
					// frameHeight vertically and about one frame width of the boss's centre, it
					// uses 71 with type 0. Failing both, it uses attackState 0 with the boss's
					// facing.
					if (abs(this.posY - py) < 32) {
						world.attackState = 71;
						if (this.posX < px) {
							world.hitEffectType = 2;
						} else {
							world.hitEffectType = 1;
						}

					} else if (abs(this.posY - py) < 2 * this.frameHeight
							&& abs(this.posX + this.frameWidth / 2 - px) < this.frameWidth) {
						world.attackState = 71;
						world.hitEffectType = 0;
					} else {
						world.attackState = 0;
						world.hitEffectType = facing;
					}
					hitsLanded++;
				}
			}

			// Variant 0 releases three projectiles at once at tick 29 and returns to walking at
			// tick 80.
			if (variant == 0) {
				if (phaseTimer == 29) {
					int idx = 0;
					for (int i = 0; i < 50; i++) {
						if (world.effects[i] == null) {
							world.effects[i] = new int[6];
							world.effects[i][2] = 0;
							world.effects[i][4] = 2;
							world.effects[i][0] = this.posX + 32 * idx;
							// Projectiles sit 32 px apart, with the middle one lower. Example: idx
							// 0, 1, 2 give x offsets 0, 32, 64 and y offsets 4, 8, 4. idx advances
							// only when a slot is filled, so fewer free slots give fewer
							// projectiles.
							world.effects[i][1] = this.posY + 4 * (2 - abs(idx - 1));
							world.effects[i][3] = 0;
							world.effects[i][5] = 0;
							if (++idx > 2)
								break;
						}
					}
				}

				if (phaseTimer == 80) {
					state = 1;
					phaseTimer = 0;
				}
			} else {
				// Variant 1 fires one type-3 projectile every 5 ticks from tick 29 to tick 49,
				// five in all when slots are free, each 60 px to the left of the boss.
				if (phaseTimer == 29 || phaseTimer == 34 || phaseTimer == 39 || phaseTimer == 44 || phaseTimer == 49) {
					for (int i = 0; i < 50; i++) {
						if (world.effects[i] == null) {
							world.effects[i] = new int[6];
							world.effects[i][2] = 0;
							world.effects[i][4] = 3;
							world.effects[i][0] = this.posX - 60;
							world.effects[i][1] = this.posY + 8;
							world.effects[i][3] = 0;
							world.effects[i][5] = 0;
							break;
						}
					}
				}

				if (phaseTimer == 80) {
					phaseTimer = 0;
					state = 1;
				}

			}
		}

	}

	/**
	 * Turns a quarter step (see pickDirection) and tries to move. If blocked it reverses and moves
	 * again, and a second block picks a random direction through tryMove.
	 */
	public void turnAround() {
		this.facing = pickDirection(this.facing, false);
		if (!tryMove(this.facing, false)) {
			this.facing = 3 - this.facing;
			tryMove(this.facing, true);
		}
	}

	/**
	 * Axis-aligned box test of (x, y, width, height) against this monster's frame box at its
	 * position. Shared edges do not count: with posX 100 and width 16, x = 84 ends exactly at 100
	 * and returns false.
	 */
	public boolean overlaps(int x, int y, int width, int height) {

		if (x + width <= this.posX) {
			return false;
		}
		if (x >= this.posX + this.frameWidth) {
			return false;
		}
		if (y + height <= this.posY) {
			return false;
		}
		if (y >= this.posY + this.frameHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Kind 5 behaviour. On contact it blocks the player's move toward it and winds up; otherwise
	 * it walks back and forth, reversing when blocked. In windup, frameCounter reaching 6 strikes
	 * once, and drawSpitter resets the counter past 8 to restart the cycle.
	 */
	public void updateGuard(int px, int py) {
		takeHitFromPlayer();

		if (overlaps(px, py, 16, 32)) {
			if (this.posY < py - 16) {
				GameCanvas.canMoveUp = false;
				if (state != STATE_WINDUP) {

					state = STATE_WINDUP;
				}
			} else if (this.posX < px) {
				GameCanvas.canMoveLeft = false;
				if (state != STATE_WINDUP) {
					facing = 2;
					state = STATE_WINDUP;
				}
			} else if (px < this.posX) {
				GameCanvas.canMoveRight = false;
				if (state != STATE_WINDUP) {
					facing = 1;
					state = STATE_WINDUP;
				}
			}
		} else {
			// Losing contact drops any windup, but frameCounter keeps its value, so a later windup
			// resumes counting from it.
			state = 1;
			if (!tryMove(facing, false)) {
				facing = 3 - facing;
			}
		}
		if (state == STATE_WINDUP) {
			frameCounter++;

			if (frameCounter == 6) {
				world.playerHealth -= damage;
				if (world.state == 0) {
					world.state = 6;
					world.attackState = 0;
					world.hitEffectType = facing;
					hitsLanded++;
				}

			}
		}
	}

	/**
	 * Kind 4 behaviour. Contact while lined up starts STATE_PREPARE, a close attack that strikes
	 * when frameCounter reaches 20; contact while not lined up repositions. Alignment on a row or
	 * column within its territory chooses between closing in and a STATE_WINDUP projectile. State
	 * 4 is a cooldown set by drawCaster after the close attack, and none of the entry tests apply
	 * during it.
	 */
	private void updateShooter(int px, int py) {
		takeHitFromPlayer();
		boolean sides = false;
		if (overlaps(px, py, 24, 32) && isClearOfWalls(px, py) && state != 4) {
			if (this.posY < py - 16) {
				if (abs(this.posX - px) < this.reach / 16) {
					if (state != STATE_PREPARE) {
						facing = 0;
						state = STATE_PREPARE;
						attackType = 0;
					}
				} else {
					// If the player's x lies outside spawnX ± 96 (less the 16 px player width on
					// the right), the monster moves vertically instead of sideways. Sideways
					// movement would run into the default clamp box, which spans the same ±96 px.
					if (px < spawnX - 96 || px > spawnX + 96 - 16) {
						facing = 0;
					} else {
						if (this.posX < px) {
							facing = 2;
						} else {
							facing = 1;
						}
					}
					state = 1;
				}
				GameCanvas.canMoveUp = false;
				sides = true;
			} else if (py < this.posY - 16) {
				if (abs(this.posX - px) < this.reach / 16) {
					if (state != STATE_PREPARE) {
						facing = 3;
						attackType = 3;
						state = STATE_PREPARE;
					}
				} else {
					if (px < spawnX - 96 || px > spawnX + 96 - 16) {
						facing = 3;
					} else {
						if (this.posX < px) {
							facing = 2;
						} else {
							facing = 1;
						}
					}
					state = 1;
				}
				GameCanvas.canMoveDown = false;
				sides = true;
			} else if (this.posX < px) {
				if (abs(this.posY - py) < this.reach / 16) {
					if (state != STATE_PREPARE) {
						facing = 2;
						attackType = 2;
						state = STATE_PREPARE;
					}
				} else {
					if (this.posY < py) {
						facing = 0;
					} else {
						facing = 3;
					}
					state = 1;
				}
				GameCanvas.canMoveLeft = false;
				sides = true;
			} else if (px < this.posX) {
				if (abs(this.posY - py) < this.reach / 16) {
					if (state != STATE_PREPARE) {
						facing = 1;
						attackType = 1;
						state = STATE_PREPARE;
					}
				} else {
					if (this.posY < py) {
						facing = 0;
					} else {
						facing = 3;
					}
					state = 1;
				}
				GameCanvas.canMoveRight = false;
				sides = true;
			}
			sides = true;
		} else if (abs(this.posY - py) < this.reach / 16 && isClearOfWalls(px, py) && state != 4) {
			// Lined up on a row without contact. Beyond 72 px it walks toward the player; from 41
			// to 72 px it winds up a shot; at 40 px or less the state is left as it was.
			int d = abs(px - this.posX);
			if (d > FAR_DISTANCE) {
				if (this.posX <= px) {
					facing = 2;
				} else {
					facing = 1;
				}
				state = 1;
			} else if (d > NEAR_DISTANCE) {
				animFrame = 0;
				if (this.posX <= px) {
					facing = 2;
				} else {
					facing = 1;
				}
				state = STATE_WINDUP;
			}
			sides = true;
		} else if (abs(this.posX - px) < this.reach / 16 && isClearOfWalls(px, py) && state != 4) {
			int d = abs(py - this.posY);
			if (d > FAR_DISTANCE) {
				if (this.posY <= py) {
					facing = 0;
				} else {
					facing = 3;
				}
				state = 1;
			} else if (d > NEAR_DISTANCE) {
				animFrame = 0;
				if (this.posY <= py) {
					facing = 0;
				} else {
					facing = 3;
				}
				state = STATE_WINDUP;
			}
			sides = true;
		}
		// sides records that one of the branches above engaged the player this tick. Only then are
		// walking, windup and prepare acted on.
		if (sides) {
			if (state == 1) {
				tryMove(facing, true);
			} else if (state == STATE_WINDUP) {
				stateCounter++;
				if (stateCounter >= 30) {
					stateCounter = 0;
					state = 1;
					for (int i = 0; i < 50; i++) {
						if (world.effects[i] == null) {
							world.effects[i] = new int[5];
							world.effects[i][2] = facing;
							// Same record layout as the kind 2 projectile, with effect type 1.
							world.effects[i][4] = 1;
							switch (facing) {
							case 0:
								world.effects[i][0] = this.posX + 8;
								world.effects[i][1] = this.posY + 4;
								break;
							case 1:
								world.effects[i][0] = this.posX - 4;
								world.effects[i][1] = this.posY + 8;
								break;
							case 2:
								world.effects[i][0] = this.posX + 4;
								world.effects[i][1] = this.posY + 8;
								break;
							case 3:
								world.effects[i][0] = this.posX + 8;
								world.effects[i][1] = this.posY - 8;
								break;
							}
							world.effects[i][3] = 0;
							break;
						}
					}
				} else {
					state = STATE_WINDUP;
				}
			} else if (state == STATE_PREPARE) {
				// Close attack: strikes at frameCounter 20 with attackState 42. drawCaster then
				// moves to state 4 once the counter passes 20.
				frameCounter++;

				if (frameCounter == 20) {
					world.playerHealth -= damage;
					if (world.state == 0) {
						world.state = 6;
						world.attackState = 42;
						world.hitEffectType = facing;
						hitsLanded++;
					}

				}
			}
		} else if (state == 4) {
			// Cooldown of 9 ticks after the close attack before walking again.
			stateCounter++;
			if (stateCounter > 8) {
				stateCounter = 0;
				state = 1;
			}
		} else {
			// No engagement, so walk; tryMove picks a random direction when blocked.
			state = 1;
			tryMove(facing, true);
		}

	}

	/**
	 * Draws a kind 1 or kind 3 melee attack: direction selects the sheet (1 or 3) and attackDir
	 * the row. A frameCounter below 3 shows the standing frame, 3 to 7 shows the slash region from
	 * FRAME_RECTS at a per-direction offset, and 8 shows the standing frame again.
	 */
	public void drawAttackEffect(Graphics g, int attackDir, int direction) {
		Image src = null;

		if (direction == 1) {
			src = world.kind1Slash;
		} else if (direction == 3) {
			src = world.kind3Slash;
		}

		if (frameCounter < 3) {
			if (direction == 1) {

				drawFrame(g, world.kind1Frames, this.posX, this.posY, attackDir * 3);
			} else if (direction == 3) {

				drawFrame(g, world.kind3Frames, this.posX, this.posY, attackDir * 3);
			}
		} else if (frameCounter < 8) {
			if (attackDir == 0) {
				drawRegion(g, src, this.posX - 8 - world.cameraX, this.posY - world.cameraY, FRAME_RECTS[0]);
			} else if (attackDir == 3) {
				drawRegion(g, src, this.posX - 1 - world.cameraX, this.posY - 11 - world.cameraY, FRAME_RECTS[3]);
			} else if (attackDir == 1) {
				drawRegion(g, src, this.posX - 6 - world.cameraX, this.posY - 6 - world.cameraY, FRAME_RECTS[1]);
			} else if (attackDir == 2) {
				drawRegion(g, src, this.posX - 1 - world.cameraX, this.posY - 5 - world.cameraY, FRAME_RECTS[2]);
			}
		} else {
			if (direction == 1) {
				drawFrame(g, world.kind1Frames, this.posX, this.posY, attackDir * 3);
			} else if (direction == 3) {
				drawFrame(g, world.kind3Frames, this.posX, this.posY, attackDir * 3);
			}

			// This is the only reset of frameCounter for this attack. At 9 it returns to 0, so the
			// update's strike at count 6 can repeat; without this draw the counter would keep
			// growing and no further strike would land.
			if (frameCounter > 8) {
				frameCounter = 0;
			}
		}
	}

	/**
	 * Draws a 26x4 white bar 9 px above the sprite top, with a 24 px red fill scaled by health /
	 * maxHealth. Example: health 30 of 120 gives a 6 px fill. The clip is first reset to a 176x208
	 * area at world.clipX, world.clipY, because drawFrame had clipped to a single frame.
	 */
	public void drawHealthBar(Graphics g, int x, int y) {

		g.setClip(world.clipX, world.clipY, 176, 208);

		g.setColor(0xffffff);
		// The bar's left edge is at 14 * frameWidth / 24 - 13 relative to x. With frameWidth 24 it
		// starts 1 px right of the sprite's left edge.
		g.fillRect(x - world.cameraX + 14 * this.frameWidth / 24 - 13, y - world.cameraY - 5 - 4, 26, 4);
		g.setColor(0xff0000);
		g.fillRect(x - world.cameraX + 14 * this.frameWidth / 24 - 12, y - world.cameraY - 5 - 4 + 1, 24 * health / maxHealth, 2);
		g.setColor(0xffffff);
	}

	/**
	 * Kind 7 sprites come from world.bossFrames in 48x55 cells. In state 2, the first 30 ticks
	 * show cells at x 48 and then x 96 (switching at tick 15), and later ticks show the cell at x
	 * 0. Walking uses row 0, with x = (2 - facing) * 96, plus 48 on odd phaseTimer.
	 */
	private void drawBoss(Graphics g) {
		if (state == 2) {
			if (phaseTimer < 30) {
				drawSubImage(g, world.bossFrames, this.posX - world.cameraX, this.posY - world.cameraY,
						phaseTimer / 15 * 48 + 2 * 24, 60, 48, 55, 20);
			} else {
				if (variant == 0) {
					drawSubImage(g, world.bossFrames, this.posX - world.cameraX, this.posY - world.cameraY, 0, 60, 48, 55,
							20);
				} else {
					drawSubImage(g, world.bossFrames, this.posX - world.cameraX, this.posY - world.cameraY, 0, 60, 48, 55,
							20);
				}
			}
		} else {
			// Example: facing 1 gives x 96 or 144.
			drawSubImage(g, world.bossFrames, this.posX - world.cameraX, this.posY - world.cameraY,
					(2 - facing) * 4 * 24 + 2 * 24 * (phaseTimer % 2), 0, 48, 55, 20);
		}
	}

	/**
	 * Draws cell idx of a sheet laid out in rows of frameWidth x frameHeight cells. The clip is
	 * set to the frame's screen rectangle and the sheet is shifted so the cell lands in it.
	 * Example: frameWidth 31 on a 93 px wide sheet gives 3 columns, so idx 4 is column 1, row 1.
	 * The health bar is drawn after each frame.
	 */
	public void drawFrame(Graphics g, Image src, int x, int y, int idx) {

		g.setClip(x - world.cameraX, y - world.cameraY, this.frameWidth, this.frameHeight);

		int cols = src.getWidth() / this.frameWidth;

		g.drawImage(src, x - (idx % cols) * this.frameWidth - world.cameraX,
				y - (idx / cols) * this.frameHeight - world.cameraY, Graphics.LEFT | Graphics.TOP);

		drawHealthBar(g, x, y);
	}

	/**
	 * Draws a {srcX, srcY, width, height} region, such as a FRAME_RECTS row, at (x, y).
	 */
	public void drawRegion(Graphics g, Image src, int x, int y, int[] region) {
		drawSubImage(g, src, x, y, region[0], region[1], region[2], region[3], Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Shows only the w x h region at (srcX, srcY) of src: it clips to the target rectangle and
	 * draws the whole image shifted back by the source offset. The clip is then restored to the
	 * full 176x208 screen so later drawing is not cut. The anchor 20 that callers pass is
	 * Graphics.TOP | Graphics.LEFT.
	 */
	public void drawSubImage(Graphics g, Image src, int x, int y, int srcX, int srcY, int w, int h, int anchor) {

		g.setClip(x, y, w, h);
		g.drawImage(src, x - srcX, y - srcY, anchor);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Kind 5 sprites use 34x46 cells in row (2 - facing) * 46, so facing 1 uses row 46 and facing
	 * 2 uses row 0. In windup, column 0 shows below count 3, column 2 from 3 to 7, then column 0
	 * again. Resetting frameCounter past 8 restarts the strike cycle in updateGuard.
	 */
	private void drawSpitter(Graphics g) {
		if (state == STATE_WINDUP) {
			if (frameCounter < 3) {
				drawSubImage(g, world.kind5Frames, this.posX - world.cameraX, this.posY - world.cameraY, 0,
						(2 - facing) * (25 + 21), 34, 46, 20);
			} else if (frameCounter < 8) {
				drawSubImage(g, world.kind5Frames, this.posX - world.cameraX, this.posY - world.cameraY, 2 * 34,
						(2 - facing) * (25 + 21), 34, 46, 20);
			} else {
				drawSubImage(g, world.kind5Frames, this.posX - world.cameraX, this.posY - world.cameraY, 0,
						(2 - facing) * (25 + 21), 34, 46, 20);

				if (frameCounter > 8) {
					frameCounter = 0;
				}
			}
		} else {
			// Walking: animFrame toggles between columns 0 and 1 once every 3 draws.
			animTick = (animTick + 1) % 3;
			if (animTick == 0) {
				animFrame = (animFrame + 1) % 2;
			}

			drawSubImage(g, world.kind5Frames, this.posX - world.cameraX, this.posY - world.cameraY, animFrame * 34,
					(2 - facing) * (25 + 21), 34, 46, 20);
		}
	}

	/**
	 * Kind 4 sprites go through drawFrame, using frames facing * 3 + 1 + animFrame. Windup shows
	 * the walk frames for its first 10 ticks, then frame facing * 3. STATE_PREPARE shows walk
	 * frames until count 16, then a 24x32 attack cell from column x 48 and row attackType * 32 for
	 * counts 16 to 19, then walk frames again.
	 */
	private void drawCaster(Graphics g) {
		if (state == STATE_WINDUP) {
			if (stateCounter < 10) {
				drawFrame(g, world.kind4Frames, this.posX, this.posY, facing * 3 + 1 + animFrame);
			} else {
				drawFrame(g, world.kind4Frames, this.posX, this.posY, facing * 3);
			}
		} else if (state == STATE_PREPARE) {
			if (frameCounter < 16) {
				drawFrame(g, world.kind4Frames, this.posX, this.posY, facing * 3 + 1 + animFrame);
			} else if (frameCounter < 20) {
				// The attack cell is drawn 16 px toward the attack direction; attackType 1 is
				// shifted 16 px left.
				switch (attackType) {
				case 0:
					drawSubImage(g, world.kind4Frames, this.posX - world.cameraX, this.posY - world.cameraY + 16, 48,
							attackType * 32, 24, 32, 20);
					break;
				case 1:
					drawSubImage(g, world.kind4Frames, this.posX - world.cameraX - 16, this.posY - world.cameraY, 48,
							attackType * 32, 24, 32, 20);
					break;
				case 2:
					drawSubImage(g, world.kind4Frames, this.posX - world.cameraX + 16, this.posY - world.cameraY, 48,
							attackType * 32, 24, 32, 20);
					break;
				case 3:
					drawSubImage(g, world.kind4Frames, this.posX - world.cameraX, this.posY - world.cameraY - 16, 48,
							attackType * 32, 24, 32, 20);
					break;
				}
			} else {
				drawFrame(g, world.kind4Frames, this.posX, this.posY, facing * 3 + 1 + animFrame);

				// Ends the close attack. Once frameCounter passes 20 (after the strike at 20) it
				// is reset and the state becomes 4, the cooldown counted in updateShooter.
				if (frameCounter > 20) {
					frameCounter = 0;
					state = 4;
				}
			}
		} else {
			// Other states: animFrame toggles once every 2 draws.
			animTick = (animTick + 1) % 2;
			if (animTick == 0) {
				animFrame = (animFrame + 1) % 2;
			}

			drawFrame(g, world.kind4Frames, this.posX, this.posY, facing * 3 + 1 + animFrame);
		}
	}

	/**
	 * Kind 6 sprites. Walking, pause and retreat use frames facing * 3 + animFrame. State 2 uses
	 * 19x27 cells in row attackType * 27: column 0, or for counts 3 to 7, column 38 shifted 8 px
	 * toward the target.
	 */
	private void drawCharger(Graphics g) {
		switch (state) {
		case 1:
		case 4:
		case STATE_RETREAT:
			drawFrame(g, world.kind6Frames, this.posX, this.posY, facing * 3 + animFrame);
			break;
		case 2:
			if (frameCounter < 3) {
				drawSubImage(g, world.kind6Frames, this.posX - world.cameraX, this.posY - world.cameraY, 0,
						attackType * (21 + 6), 19, 27, 20);
			} else if (frameCounter < 8) {
				switch (attackType) {
				case 0:
					drawSubImage(g, world.kind6Frames, this.posX - world.cameraX, this.posY - world.cameraY + 8, 2 * 19,
							attackType * (21 + 6), 19, 27, 20);
					break;
				case 1:
					drawSubImage(g, world.kind6Frames, this.posX - world.cameraX - 8, this.posY - world.cameraY, 2 * 19,
							attackType * (21 + 6), 19, 27, 20);
					break;
				case 2:
					drawSubImage(g, world.kind6Frames, this.posX - world.cameraX + 8, this.posY - world.cameraY, 2 * 19,
							attackType * (21 + 6), 19, 27, 20);
					break;
				case 3:
					drawSubImage(g, world.kind6Frames, this.posX - world.cameraX, this.posY - world.cameraY - 8, 2 * 19,
							attackType * (21 + 6), 19, 27, 20);
					break;
				}
			} else {
				drawSubImage(g, world.kind6Frames, this.posX - world.cameraX, this.posY - world.cameraY, 0,
						attackType * (21 + 6), 19, 27, 20);

				// When the attack animation passes count 8, the monster turns around and retreats
				// with reach 96, which means 6 px steps. updateLurker later restores reach 32, and
				// drawHitEffect ends the retreat if the monster is struck.
				if (frameCounter > 8) {
					frameCounter = 0;
					state = 2;
					facing = 3 - facing;
					state = STATE_RETREAT;
					reach = 96;
				}
			}
			break;
		}
	}

	private void drawHitEffect(Graphics g) {
		// The hit flash advances one frame per draw and lasts three draws. On the last frame it
		// releases struckMonster so another monster can be struck. Kind 6 is also turned to face
		// the attacker.
		if (world.hitFlashCount != 0 && world.struckMonster == groupId) {
			// The 30x33 flash is centred on the monster as if it were 32 px wide. With frameWidth
			// 24 it starts 4 px left of the sprite.
			drawSubImage(g, world.hitFlashImage, this.posX - world.cameraX - (32 - this.frameWidth) / 2,
					this.posY - world.cameraY, world.hitFlashFrame * 30, 0, 30, 33, 20);
			world.hitFlashFrame++;
			if (world.hitFlashFrame > 2) {
				world.hitFlashFrame = 0;
				world.hitFlashCount--;
				world.struckMonster = -1;
				world.menuState = 0;
				if (kind == 6) {
					if (state == STATE_RETREAT) {
						state = 1;
					}
					// Kind 6 faces the reverse of the player's swing direction, which points it
					// toward the player.
					facing = 3 - (GameCanvas.animFrame - 1) / 3;
				}
			}
		}
	}

	/**
	 * Kind 3 sprites: walk frames in states 1 and 4, and the kind 3 slash in state 2.
	 */
	private void drawGrunt(Graphics g) {
		switch (state) {
		case 1:
		case 4:
			drawFrame(g, world.kind3Frames, this.posX, this.posY, facing * 3 + animFrame);
			break;
		case 2:
			drawAttackEffect(g, attackType, 3);
			break;
		}
	}

	/**
	 * Per-tick entry point. checkTriggers runs first for every monster, including dying ones.
	 * While alive, health at or below 0 moves the monster to phase 3, except kind 8, which never
	 * dies. Kind 8 has no behaviour branch here, so only its triggers act.
	 */
	public void updateAi(int px, int py) {
		checkTriggers(world.currentLevel);
		switch (phase) {
		case 0:
			if (health <= 0 && kind != 8) {
				phase = 3;
			} else if (kind == 1) {
				updateRusher(px, py);
			} else if (kind == 2) {
				updateChase(px, py);
			} else if (kind == 5) {
				updateGuard(px, py);
			} else if (kind == 4) {
				updateShooter(px, py);
			} else if (kind == 3) {
				updateRusher(px, py);
			} else if (kind == 6) {
				updateLurker(px, py);
			} else if (kind == 7) {
				updateBoss(px, py);
			}
			break;
		case 3:
			deathTimer++;
			// At deathTimer 8 the shared hit mark is cleared, the kill is counted and the drop is
			// rolled. The extra increment moves deathTimer to 9 at once, so this block runs only
			// once while updateAi keeps counting.
			if (deathTimer == 8) {
				world.hitFlashFrame = 0;
				world.struckMonster = -1;
				world.kills++;
				rollAction();
				deathTimer++;
			}
		}
	}

	/**
	 * Behaviour for kinds 1 and 3. Contact while lined up attacks in the player's direction;
	 * contact otherwise repositions. Alignment on a row or column within the territory either
	 * approaches tile by tile or attacks. It then walks, with fallbacks when blocked, or counts
	 * frameCounter and strikes at 6. Otherwise it wanders and pauses 11 ticks in state 4 when a
	 * step is blocked.
	 */
	private void updateRusher(int px, int py) {
		takeHitFromPlayer();
		boolean sides = false;
		// The monster freezes while its own hit animation plays, i.e. while hitFlashCount is set
		// and struckMonster is this groupId.
		if (world.hitFlashCount == 0 || world.struckMonster != groupId) {
			if (overlaps(px, py, 16, 32) && isClearOfWalls(px, py)) {
				if (this.posY < py - 16) {
					if (abs(this.posX - px) < this.reach / 16) {
						facing = 0;
						attackType = 0;
						state = 2;
					} else {
						if (px < spawnX - 96 || px > spawnX + 96 - 16) {
							facing = 0;
						} else {
							if (this.posX < px) {
								facing = 2;
							} else {
								facing = 1;
							}
						}

						state = 1;
					}
					GameCanvas.canMoveUp = false;
					sides = true;
				} else if (py < this.posY - 16) {
					if (abs(this.posX - px) < this.reach / 16) {
						facing = 3;
						attackType = 3;
						state = 2;
					} else {
						if (px < spawnX - 96 || px > spawnX + 96 - 16) {
							facing = 3;
						} else {
							if (this.posX < px) {
								facing = 2;
							} else {
								facing = 1;
							}
						}

						state = 1;
					}
					GameCanvas.canMoveDown = false;
					sides = true;
				} else if (this.posX < px) {
					if (abs(this.posY - py) < this.reach / 16) {
						facing = 2;
						attackType = 2;
						state = 2;
					} else {
						if (this.posY < py) {
							facing = 0;
						} else {
							facing = 3;
						}
						state = 1;
					}
					GameCanvas.canMoveLeft = false;
					sides = true;
				} else if (px < this.posX) {
					if (abs(this.posY - py) < this.reach / 16) {
						facing = 1;
						attackType = 1;
						state = 2;
					} else {
						if (this.posY < py) {
							facing = 0;
						} else {
							facing = 3;
						}
						state = 1;
					}
					GameCanvas.canMoveRight = false;
					sides = true;
				}
			} else if (abs(this.posY - py) < this.reach / 16 && isClearOfWalls(px, py)) {

				if (this.posX <= px) {
					// Tile test on 16 px tiles. Toward larger x it approaches only with at least a
					// 2-tile gap: posX 32 (tile 2) and px 60 (tile 3) give 2 < 2, which is false,
					// so it attacks. Toward smaller x, one tile of difference is enough to
					// approach.
					if (this.posX / 16 < px / 16 - 1) {
						facing = 2;
						jumped = true;
						state = 1;
					} else {
						state = 2;
						attackType = 2;
						GameCanvas.canMoveLeft = false;
					}
				} else if (this.posX / 16 > px / 16) {
					facing = 1;
					jumped = true;
					state = 1;
				} else {
					state = 2;
					attackType = 1;
					GameCanvas.canMoveRight = false;
				}
				sides = true;
			} else if (abs(this.posX - px) < this.reach / 16 && isClearOfWalls(px, py)) {

				if (this.posY > py) {
					// Vertical tile tests: toward smaller y it approaches when more than one tile
					// away, and toward larger y when more than two tiles away. Otherwise it
					// attacks and blocks the player's move toward it.
					if (this.posY / 16 > py / 16 + 1) {
						facing = 3;
						jumped = true;
						state = 1;
					} else {
						state = 2;
						attackType = 3;
						GameCanvas.canMoveDown = false;
					}
				} else if (this.posY / 16 < py / 16 - 2) {
					facing = 0;
					jumped = true;
					state = 1;
				} else {
					state = 2;
					attackType = 0;
					GameCanvas.canMoveUp = false;
				}
				sides = true;
			}

			// Walking: a blocked step first tries a quarter turn, then the reverse, with tryMove's
			// random choice on a further block.
			if (sides) {
				if (state == 1) {
					animFrame = (animFrame == 2 ? 0 : animFrame + 1);
					if (!tryMove(facing, false)) {
						facing = pickDirection(facing, false);
						if (!tryMove(facing, false)) {
							facing = 3 - facing;
							tryMove(facing, true);
						}
					}
				} else if (state == 2) {
					// frameCounter is reset by drawAttackEffect, so a strike lands each time the
					// count reaches 6 again.
					frameCounter++;

					if (frameCounter == 6) {
						world.playerHealth -= damage;
						if (world.state == 0) {
							world.state = 6;
							world.attackState = 0;
							world.hitEffectType = facing;
							hitsLanded++;
						}
					}
				}
			} else if (state == 4) {
				// Pause after a blocked wander step, 11 ticks counted in animTick.
				animTick++;

				if (animTick > 10) {
					animTick = 0;
					state = 1;
				}
			} else {
				// Wandering: tryMove with checkCollision true both picks a random new facing and
				// signals the block that starts the pause.
				state = 1;
				animTick = (animTick + 1) % 2;
				animFrame = (animFrame == 2 ? 0 : animFrame + 1);

				if (!tryMove(facing, true)) {
					state = 4;
				}
			}
		}
	}

	/**
	 * Sets the collision box and sprite cell size for a kind; overlaps, drawFrame and the health
	 * bar all use it. Kinds outside 1 to 8 leave the size unchanged.
	 */
	public void applyTypeSize(int kind) {
		switch (kind) {
		case 1:
				this.frameWidth = 31;
				this.frameHeight = 33;
			break;
		case 2:
				this.frameWidth = 24;

				this.frameHeight = 27;
			break;
		case 3:
			this.frameWidth = 31;
			this.frameHeight = 33;
			break;
		case 4:
			this.frameWidth = 24;
			this.frameHeight = 32;
			break;
		case 5:
			this.frameWidth = 23;
			this.frameHeight = 46;
			break;
		case 6:
			this.frameWidth = 19;
			this.frameHeight = 27;
			break;
		case 7:
			this.frameWidth = 47;
			this.frameHeight = 51;
			break;
		case 8:
			this.frameWidth = 16;
			this.frameHeight = 32;
			break;
		}
	}

	/**
	 * Quarter turn: 0→1, 1→3, 2→0, 3→2. With randomize, half the time the opposite quarter turn (3
	 * - newDir) is returned instead, so dir 0 yields 1 or 2. Values outside 0 to 3 give 0, or 3
	 * when randomized.
	 */
	public int pickDirection(int dir, boolean randomize) {
		int newDir = 0;
		switch (dir) {
		case 0:
			newDir = 1;
			break;
		case 1:
			newDir = 3;
			break;
		case 2:
			newDir = 0;
			break;
		case 3:
			newDir = 2;
			break;
		}

		if (randomize) {

			// nextInt() >>> 1 drops the sign bit, so the remainder is 0 or 1 and never negative.
			if ((random.nextInt() >>> 1) % 2 == 1) {
				return 3 - newDir;
			}
		}
		return newDir;
	}

	/**
	 * True when pos lies within 15 px of target on either side; target 100 accepts 85 to 115.
	 */
	private boolean isNear(int pos, int target) {
		if (pos <= target - 16 || pos >= target + 16) {
			return false;
		}
		return true;
	}

	// Whether the point lies inside this monster's territory around its spawn point.
	private boolean isClearOfWalls(int px, int py) {

		// The point is the player's top-left. With R = tileRange * 16 (96 by default), it must lie
		// strictly inside x in (spawnX - R - 16, spawnX + R) and y in (spawnY - R - 32, spawnY +
		// R). The extra 16 and 32 px let a 16x32 player box that straddles the left or top edge
		// still count.
		if (px <= spawnX - this.tileRangeX * 16 - 16) {
			return false;
		}
		if (px >= spawnX + this.tileRangeX * 16) {
			return false;
		}
		if (py <= spawnY - this.tileRangeY * 16 - 32) {
			return false;
		}
		if (py >= spawnY + this.tileRangeY * 16) {
			return false;
		}
		// The four corner zones are excluded, so a player who reaches the territory only at a
		// corner is treated as outside.
		if (px < spawnX - this.tileRangeX * 16 && py < spawnY - this.tileRangeY * 16) {
			return false;
		}
		if (px < spawnX - this.tileRangeX * 16 && py > spawnY + this.tileRangeY * 16 - 32) {
			return false;
		}
		if (px > spawnX + this.tileRangeX * 16 - 16 && py < spawnY - this.tileRangeY * 16) {
			return false;
		}
		if (px > spawnX + this.tileRangeX * 16 - 16 && py > spawnY + this.tileRangeY * 16 - 32) {
			return false;
		}

		return true;
	}

	/**
	 * True when the point lies in a 128x160 window starting at the camera position; camera (0, 0)
	 * accepts x 0 to 127 and y 0 to 159.
	 */
	public boolean inPlayArea(int px, int py) {

		if (px < world.cameraX) {
			return false;
		}
		if (py < world.cameraY) {
			return false;
		}
		if (px >= world.cameraX + 128) {
			return false;
		}
		if (py >= world.cameraY + 160) {
			return false;
		}
		return true;
	}

	/**
	 * Kind 6 behaviour, like updateRusher but with a retreat. After each attack drawCharger sets
	 * STATE_RETREAT with reach 96. None of the engagement branches run during the retreat, and
	 * blocked steps choose a random quarter turn.
	 */
	private void updateLurker(int px, int py) {
		takeHitFromPlayer();
		boolean sides = false;
		if (world.hitFlashCount == 0 || world.struckMonster != groupId) {
			if (overlaps(px, py, 16, 32) && isClearOfWalls(px, py) && state != STATE_RETREAT) {
				if (this.posY < py - 16) {
					if (abs(this.posX - px) < this.reach / 16) {
						facing = 0;
						attackType = 0;
						state = 2;
					} else {
						if (px < spawnX - 96 || px > spawnX + 96 - 16) {
							facing = 0;
						} else {
							if (this.posX < px) {
								facing = 2;
							} else {
								facing = 1;
							}
						}
						state = 1;
					}
					GameCanvas.canMoveUp = false;
					sides = true;
				} else if (py < this.posY - 16) {
					if (abs(this.posX - px) < this.reach / 16) {
						facing = 3;
						attackType = 3;
						state = 2;
					} else {
						if (px < spawnX - 96 || px > spawnX + 96 - 16) {
							facing = 3;
						} else {
							if (this.posX < px) {
								facing = 2;
							} else {
								facing = 1;
							}
						}

						state = 1;
					}
					GameCanvas.canMoveDown = false;
					sides = true;
				} else if (this.posX < px) {
					if (abs(this.posY - py) < this.reach / 16) {
						facing = 2;
						attackType = 2;
						state = 2;
					} else {
						if (this.posY < py) {
							facing = 0;
						} else {
							facing = 3;
						}
						state = 1;
					}
					GameCanvas.canMoveLeft = false;
					sides = true;
				} else if (px < this.posX) {
					if (abs(this.posY - py) < this.reach / 16) {
						facing = 1;
						attackType = 1;
						state = 2;
					} else {
						if (this.posY < py) {
							facing = 0;
						} else {
							facing = 3;
						}
						state = 1;
					}
					GameCanvas.canMoveRight = false;
					sides = true;
				}
			} else if (abs(this.posY - py) < this.reach / 16 && isClearOfWalls(px, py) && state != STATE_RETREAT) {
				if (this.posX <= px) {
					if (this.posX / 16 < px / 16 - 1) {
						facing = 2;
						jumped = true;
						state = 1;
					} else {
						state = 2;
						attackType = 2;
						GameCanvas.canMoveLeft = false;
					}
				} else if (this.posX / 16 > px / 16) {
					facing = 1;
					jumped = true;
					state = 1;
				} else {
					state = 2;
					attackType = 1;
					GameCanvas.canMoveRight = false;
				}
				sides = true;
			} else if (abs(this.posX - px) < this.reach / 16 && isClearOfWalls(px, py) && state != STATE_RETREAT) {
				if (this.posY > py) {
					if (this.posY / 16 > py / 16 + 1) {
						facing = 3;
						jumped = true;
						state = 1;
					} else {
						state = 2;
						attackType = 3;
						GameCanvas.canMoveDown = false;
					}
				} else if (this.posY / 16 < py / 16 - 2) {
					facing = 0;
					jumped = true;
					state = 1;
				} else {
					state = 2;
					attackType = 0;
					GameCanvas.canMoveUp = false;
				}
				sides = true;
			}

			if (sides) {
				if (state == 1) {
					animFrame = (animFrame == 2 ? 0 : animFrame + 1);
					if (!tryMove(facing, false)) {
						facing = pickDirection(facing, true);
						if (!tryMove(facing, false)) {
							facing = 3 - facing;
							tryMove(facing, true);
						}
					}
				} else if (state == 2) {
					frameCounter++;

					if (frameCounter == 6) {
						world.playerHealth -= damage;
						if (world.state == 0) {
							world.state = 6;
							world.attackState = 0;
							world.hitEffectType = facing;
							hitsLanded++;
						}

					}
				}
			} else if (state == 4) {
				animTick++;

				if (animTick > 10) {
					animTick = 0;
					state = 1;
				}
			} else {
				animTick = (animTick + 1) % 2;
				animFrame = (animFrame == 2 ? 0 : animFrame + 1);

				// The retreat walks away. The distance check runs only after a blocked step; once
				// the Manhattan distance to the player exceeds 48 px, the monster walks normally
				// again with reach back at 32.
				if (state == STATE_RETREAT) {
					if (!tryMove(facing, false)) {
						facing = pickDirection(facing, true);
						if (!tryMove(facing, false)) {
							facing = 3 - facing;
							tryMove(facing, true);
						}
						if (abs(this.posX - px) + abs(this.posY - py) > 48) {
							state = 1;
							reach = 32;
						}
					}

				} else {
					state = 1;
					if (!tryMove(facing, true)) {
						state = 4;
					}
				}
			}
		}
	}

	/**
	 * Story triggers keyed by the level index passed in. Each story flag is set once, so
	 * each cutscene (bossStage) starts at most once. Setting inGame false hands control to the
	 * cutscene.
	 */
	public void checkTriggers(int monsterType) {
		// monsterType holds the level index, since updateAi passes world.currentLevel. Every
		// monster on the level runs these checks, so the plain overlap triggers fire for whichever
		// monster the player's 32x48 box touches first. Each level is an else-if chain: at most
		// one trigger fires per call, and a later flag can be set while an earlier one is still
		// clear.
		if (monsterType == 0) {
			if (!world.storyFlags[0][0] && overlaps(world.playerX, world.playerY, 32, 48)) {
				// screenState 36 blocks this trigger without setting its flag, so it can still
				// fire later.
				if (world.screenState != 36) {
					world.storyFlags[0][0] = true;
					world.bossStage = 0;
					world.inGame = false;
				}
			} else if (!world.storyFlags[0][1] && kind == 8 && overlaps(world.playerX, world.playerY, 32, 48)) {
				world.storyFlags[0][1] = true;
				world.bossStage = 1;
				world.inGame = false;
				world.figurePresent[0] = false;
				world.levelVisited[0] = true;
			}
		} else if (monsterType == 1) {
			// Entering the level's zone (world.isInZone for the current map) starts stage 2, but
			// only while world.inGame is set.
			if (!world.storyFlags[1][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				if (world.inGame) {
					world.storyFlags[1][0] = true;
					world.bossStage = 2;
					world.inGame = false;
					world.figurePresent[1] = false;
				}
			} else if (!world.storyFlags[1][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
				if (world.inGame) {
					world.storyFlags[1][1] = true;
					world.bossStage = 3;
					world.inGame = false;
				}
			} else if (!world.storyFlags[1][2] && kind == 7 && inPlayArea(this.posX, this.posY) && state == 1) {
				world.storyFlags[1][2] = true;
				world.bossStage = 4;
				world.inGame = false;
				world.hasCheckpoint = true;
				phaseTimer = 10;
			} else if (!world.storyFlags[1][3] && kind == 7 && inPlayArea(this.posX, this.posY)
					&& health <= 2 * world.attackDamage && state == 1) {
				// Ends the fight once health is at or below 2 * attackDamage, the same floor that
				// takeHitFromPlayer holds off map 7.
				world.storyFlags[1][3] = true;
				world.bossStage = 5;
				world.inGame = false;
				world.bossPresent[1] = false;
				world.levelVisited[1] = true;
				world.cutsceneOver = true;
				world.hasCheckpoint = false;
			}
		} else if (monsterType == 2) {
			if (!world.storyFlags[2][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				if (world.inGame) {
					world.storyFlags[2][0] = true;
					world.bossStage = 6;
					world.inGame = false;
				}
			} else if (!world.storyFlags[2][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
				if (world.inGame) {
					world.storyFlags[2][1] = true;
					world.bossStage = 7;
					world.inGame = false;
				}
			}
		} else if (monsterType == 3) {
			if (!world.storyFlags[3][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				if (world.inGame) {
					world.storyFlags[3][0] = true;
					world.bossStage = 8;
					world.inGame = false;
				}
			} else if (!world.storyFlags[3][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
				if (world.inGame) {
					world.storyFlags[3][1] = true;
					world.bossStage = 9;
					world.inGame = false;
				}
			}
		} else if (monsterType == 4) {
			if (!world.storyFlags[4][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				if (world.inGame) {
					world.storyFlags[4][0] = true;
					world.bossStage = 11;
					world.inGame = false;
				}
			} else if (!world.storyFlags[4][1] && overlaps(world.playerX, world.playerY, 32, 48)) {
				if (world.inGame) {
					world.storyFlags[4][1] = true;
					world.bossStage = 12;
					world.inGame = false;
					// Level 4 ends its boss by touch alone: bossPresent[4] is cleared and the
					// fight flag is dropped.
					world.bossPresent[4] = false;
					world.cutsceneOver = true;
					world.hasCheckpoint = false;
				}
			}
		} else if (monsterType == 5) {
			if (!world.storyFlags[5][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				world.storyFlags[5][0] = true;
				world.bossStage = 14;
				world.inGame = false;
			} else if (!world.storyFlags[5][1] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48)
					&& state == 1) {
				// On level 5 the fight starts when the player touches a walking kind 7, not when
				// it comes into view.
				world.storyFlags[5][1] = true;
				world.bossStage = 15;
				world.inGame = false;
				world.hasCheckpoint = true;
				phaseTimer = 10;
			} else if (!world.storyFlags[5][2] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48)
					&& health <= 2 * world.attackDamage && state == 1) {
				world.storyFlags[5][2] = true;
				world.bossStage = 16;
				world.inGame = false;
				world.bossPresent[5] = false;
				world.cutsceneOver = true;
				world.hasCheckpoint = false;
			}
		} else if (monsterType == 6) {
			if (!world.storyFlags[6][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				world.storyFlags[6][0] = true;
				world.bossStage = 18;
				world.inGame = false;
			}
		} else if (monsterType == 7) {
			if (!world.storyFlags[7][0] && world.isInZone(world.playerX, world.playerY, GameCanvas.currentMap)) {
				world.storyFlags[7][0] = true;
				world.bossStage = 19;
				world.inGame = false;
			} else if (!world.storyFlags[7][1] && kind == 7 && overlaps(world.playerX, world.playerY, 32, 48)
					&& state == 1) {
				world.storyFlags[7][1] = true;
				world.bossStage = 20;
				world.inGame = false;
				world.hasCheckpoint = true;
				phaseTimer = 10;
			} else if (!world.storyFlags[7][2] && kind == 7 && health < 0) {
				world.storyFlags[7][2] = true;
				world.bossStage = 21;
				world.inGame = false;
			}
		}
	}

	// Moves one step, clamped to the patrol bounds; returns false when blocked.
	public boolean tryMove(int dir, boolean checkCollision) {

		// resolveMove receives the position, the direction and a reach / 16 step, and returns the
		// new x, y and a block flag in [2]. The clamp below reuses that flag, so leaving the
		// territory box counts as a block.
		int[] moved = world.resolveMove(this.posX, this.posY, dir, this.reach / 16);
		this.posX = moved[0];
		this.posY = moved[1];

		// Example: boundMaxX 296 keeps posX at or below 279, so the right edge of a 16 px box
		// stays inside.
		if (this.posX < boundMinX) {
			this.posX = boundMinX;

			moved[2] = 1;
		} else if (this.posX >= boundMaxX - 16) {
			this.posX = boundMaxX - 16 - 1;
			moved[2] = 1;
		}

		if (this.posY < boundMinY) {
			this.posY = boundMinY;
			moved[2] = 1;
		} else if (this.posY >= boundMaxY - 32) {
			this.posY = boundMaxY - 32 - 1;
			moved[2] = 1;
		}

		// With checkCollision, a block also sets a random facing from 0 to 3, possibly the same
		// one. Either way the caller sees false.
		if (checkCollision && moved[2] == 1) {
			facing = (random.nextInt() >>> 1) % 4;
			return false;
		} else if (moved[2] == 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The scan methods step 16 px at a time from the current position and return the first step
	 * count at which world.canMoveDir allows dir. They return -1 once the probe leaves the spawn ±
	 * 96 window or nears the map edge.
	 */
	private int scanDown(int dir) {
		int i = 0;
		int result = -1;
		while (true) {
			i++;
			if (this.posY + i * 16 >= spawnY + 96
					|| this.posY + i * 16 >= GameCanvas.mapHeights[GameCanvas.currentMap]
							* 16 - this.reach / 16)
				return -1;
			if (world.canMoveDir(this.posX, this.posY + i * 16, dir, this.reach / 16))
				return i;
		}
	}

	private int scanLeft(int dir) {
		int i = 0;
		int result = -1;
		while (true) {
			i++;
			if (this.posX - i * 16 <= spawnX - 96
					|| this.posX - i * 16 <= 16)
				return -1;
			if (world.canMoveDir(this.posX - i * 16, this.posY, dir, this.reach / 16))
				return i;
		}
	}

	private int scanRight(int dir) {
		int i = 0;
		int result = -1;
		while (true) {
			i++;
			if (this.posX + i * 16 >= spawnX + 96
					|| this.posX + i * 16 >= GameCanvas.mapWidths[GameCanvas.currentMap]
							* 16 - this.reach / 16)
				return -1;
			if (world.canMoveDir(this.posX + i * 16, this.posY, dir, this.reach / 16))
				return i;
		}
	}

	private int scanUp(int dir) {
		int i = 0;
		int result = -1;
		while (true) {
			i++;
			if (this.posY - i * 16 < spawnY - 96 - 32
					|| this.posY - i * 16 <= 16)
				return -1;
			if (world.canMoveDir(this.posX, this.posY - i * 16, dir, this.reach / 16))
				return i;
		}
	}

	/**
	 * Draws by phase: in phase 0, the kind's sprite for its state and then the hit flash; in phase
	 * 3, the death flash and then the drop. Several per-kind draw methods also advance animation
	 * and end attack states.
	 */
	public void draw(Graphics g) {

		switch (phase) {
		case 0:

			switch (kind) {
			case 1:
				switch (state) {
				case 1:
				case 4:
					drawFrame(g, world.kind1Frames, this.posX, this.posY, facing * 3 + animFrame);
					break;
				case 2:
					drawAttackEffect(g, attackType, 1);
					break;
				}
				break;
			case 2:
				if (state == STATE_WINDUP) {

					// Kind 2 windup uses a 21x25 cell from kind2Windup, in row facing * 25.
					drawSubImage(g, world.kind2Windup, this.posX - world.cameraX, this.posY - world.cameraY, 0,
							facing * 25, 21, 25, 20);
				} else {
					drawFrame(g, world.kind2Frames, this.posX, this.posY, facing * 3 + animFrame);
				}
				break;
			case 3:
				drawGrunt(g);
				break;
			case 4:
				drawCaster(g);
				break;
			case 5:
				drawSpitter(g);
				break;
			case 6:
				drawCharger(g);
				break;
			case 7:
				drawBoss(g);
				break;
			case 8:

				// Kind 8 is a static image with no health bar.
				g.drawImage(world.figureImage, this.posX - world.cameraX, this.posY - world.cameraY, 20);
				break;
			}
			drawHitEffect(g);
			break;
		case 3:

			// Death flash uses frame deathTimer / 2, so ticks 0 to 8 show columns 0 to 4 of
			// hitFlashImage, 30 px apart.
			if (deathTimer <= 8) {
				int xx = this.posX - world.cameraX;
				int yy = this.posY - world.cameraY;
				drawSubImage(g, world.hitFlashImage, xx, yy, deathTimer / 2 * 30, 0, 30, 33, 20);
			} else {
				int xx = this.posX - world.cameraX + 8;
				int yy = this.posY - world.cameraY + 16;
				// On map 7 a dead kind 7 leaves a 45x26 region of bossFrames instead of a drop.
				if (kind == 7 && GameCanvas.currentMap == 7) {
					drawSubImage(g, world.bossFrames, xx, yy, 187 - 44, 5 * 16, 45, 26, 20);
					break;
				}
				// Rolls 0 to 2 always show; rolls 3 and 5 show only while world.state is 0. The
				// drop sits 8 px right of and 16 px below the monster's top-left.
				if (roll < 3) {
					drawSubImage(g, world.potionImage, xx, yy, roll * 24, 0, 24, 18, 20);
				} else if (world.state == 0) {
					drawSubImage(g, world.potionImage, xx, yy, roll * 24, 0, 24, 18, 20);
				}
			}
			break;
		}
	}

	/**
	 * Steers toward the player one axis at a time. Nothing happens unless the player's 16x32 box
	 * comes within 54 px of the spawn point. When within 15 px on one axis, it walks along the
	 * other axis while more than 40 px away, and otherwise stops in state 4. When on neither axis,
	 * it moves along the axis with the smaller gap to line up first.
	 */
	private void chasePlayer(int pX, int pY) {
		takeHitFromPlayer();
		if (spawnX + 54 <= pX || spawnX - 54 >= pX + 16 || spawnY + 54 <= pY || spawnY - 54 >= pY + 32)
			return;

		if (isNear(this.posX, pX) || isNear(this.posY, pY)) {
			if (isNear(this.posY, pY)) {

				if (abs(pX - this.posX) > 40) {

					if (this.posX <= pX) {
						facing = 2;
					} else {
						facing = 1;
					}
					state = 1;
				} else {
					state = 4;
				}
			} else if (abs(pY - this.posY) > 40) {

				if (this.posY <= pY) {
					facing = 0;
				} else {
					facing = 3;
				}
				state = 1;
			} else {
				state = 4;
			}
		} else {
			if (abs(this.posX - pX) - abs(this.posY - pY) > 0) {

				if (this.posY > pY) {
					facing = 3;
				} else {
					facing = 0;
				}
			} else {

				if (this.posX > pX) {
					facing = 1;
				} else {
					facing = 2;
				}
			}
			state = 1;
		}
		// chaseTicks wraps to 0 after passing 30 walking ticks.
		if (state == 1) {
			chaseTicks++;
			tryMove(facing, true);

			if (chaseTicks > 30) {
				chaseTicks = 0;
			}
		}
	}

	private void rollAction() {
		// While world.skillPickups < 4 and the player's level exceeds 3 × (skillPickups + 1), the
		// first kill gives roll 3 and sets world.collected. Later kills give 5 until collected is
		// cleared.
		if (world.skillPickups < 4 && world.playerLevel > 3 * (world.skillPickups + 1)) {
			if (!world.collected) {
				roll = 3;
				world.collected = true;
			} else {
				roll = 5;
			}
		} else {
			// A nonnegative value mod 800, divided by 100, gives 0 to 7. Any result above 2, and
			// any result while world.effectKind is nonzero, becomes 2 when playerHealth is below a
			// tenth of maxHealth and 5 otherwise. Example: 450 gives 4, which becomes 5, or 2 at
			// low health.
			roll = ((random.nextInt() >>> 1) % 800) / 100;
			if (roll > 2 || world.effectKind != 0) {
				if (world.playerHealth < world.maxHealth / 10) {
					roll = 2;
				} else {
					roll = 5;
				}
			}
		}
	}
}
