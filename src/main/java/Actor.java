/**
 * The game's constant tables, shared by GameCanvas and Monster.
 */
public interface Actor {
  /** One title per level, shown on the level screens 8 and 56. */
  String[] levelTitles = {"Level 1 Tian Mountain", "Level 2 Dark Forest", "Level 3 River Road", "Level 4 Old Town",
      "Level 5 West Pass", "Level 6 Dinosaur Cave", "Level 7 Desert", "Level 8 Viper Palace"};

  /** The script of each bossStage 0..21. Every line is "Speaker: text". */
  String[][] dialogScripts = {
      {"Bruce Lee: A monster on the mountain path. My sword is ready."},
      {"Leader: Young knight, evils wait on the road below.", "Bruce Lee: Then I will clear it. Open the way."},
      {"Bruce Lee: The forest is dark. Something watches me."},
      {"Bruce Lee: More of them. Stand back!"},
      {"West Viper: Who dares enter my forest?", "Bruce Lee: A knight who will pass."},
      {"West Viper: You are stronger than you look. We meet again!", "Bruce Lee: The way is open."},
      {"Bruce Lee: A river road. The water is cold and fast."},
      {"Bruce Lee: They guard the bridge too."},
      {"Bruce Lee: An old town, empty and quiet."},
      {"Bruce Lee: Even the streets are full of evils."},
      {"The Princess: Knight, help me! They took me from the palace.", "Bruce Lee: Follow the road. I will guard you."},
      {"Bruce Lee: The west pass. The wind smells of snakes."},
      {"West Viper: Not here, knight. Catch me if you can!"},
      {"The Princess: The palace lies beyond this pass.", "Bruce Lee: Then we go on."},
      {"Bruce Lee: A cave. The ground shakes under my feet."},
      {"Dinosaur monster: Grr! No one passes my cave!"},
      {"Dinosaur monster: Grr... your sword bites. I go!"},
      {"The Princess: Light! The way out of the cave.", "Bruce Lee: Stay close."},
      {"Bruce Lee: Sand as far as I can see."},
      {"Bruce Lee: The Viper Palace. This ends today."},
      {"West Viper: This is the end of your road, knight.", "Bruce Lee: Only one of us leaves."},
      {"West Viper: No... my palace...", "Bruce Lee: The Knights world is calm again."}};

  /** The list of main-menu option 4 (screen 54). */
  String[] characterNames = {"Bruce Lee: the knight", "The Princess: lost", "Leader: the mountain",
      "West Viper: the enemy", "Dinosaur monster: foe"};

  /** Help page 2 (screen 51): the keys. */
  String[] roleNames = {"2 / Up: walk up", "8 / Down: walk down", "4 / Left: walk left", "6 / Right: walk right",
      "5 / Select: sword", "1 3 7 9: skills"};

  /** For each map and monster kind 1..6, the 1-based row of its stat table. */
  int[][] monsterLevels = {{1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {4, 4, 4, 4, 4, 4},
      {5, 5, 5, 5, 5, 5}, {6, 6, 6, 6, 6, 6}, {7, 7, 7, 7, 7, 7}, {8, 8, 8, 8, 8, 8}};

  /** Rows health x10, damage x10 and reward, for kind 1. */
  int[][] monsterStatsA = {{2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500}, {200, 250, 300, 350, 400, 450, 500, 550},
      {100, 120, 140, 160, 180, 200, 220, 240}};

  /** The same rows for kind 2. */
  int[][] monsterStatsB = {{1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000}, {150, 200, 250, 300, 350, 400, 450, 500},
      {120, 140, 160, 180, 200, 220, 240, 260}};

  /** The same rows for kinds 3 and 4. */
  int[][] monsterStatsC = {{2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000}, {250, 300, 350, 400, 450, 500, 550, 600},
      {150, 170, 190, 210, 230, 250, 270, 290}};

  /** The same rows for kinds 5 and 6. */
  int[][] monsterStatsD = {{3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500}, {300, 350, 400, 450, 500, 550, 600, 650},
      {180, 200, 220, 240, 260, 280, 300, 320}};

  /** The visited flags of a new game: no story trigger flags levels 2 and 6. */
  boolean[] startLevelVisited = {false, false, true, false, false, false, true, false};
}
