/*
 * Tests the behaviour of the shipped levels by running the game's fixed steps and reading its
 * static state directly. Each test starts from a new game on level 0. It places the player with
 * drop, presses keys by setting GameState's static key flags, and checks fields of
 * PlayerController, GameState and EntityManager. The helpers decode the four bytes each entity has
 * in entityData: byte 0 is the column (-1 once the entity is gone), byte 1 holds the row in its
 * top three bits and the high five bits of the parameter index, byte 2 is the type, and byte 3 is
 * the low byte of the index.
 */
package z.playw.planet51;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The entities of the shipped levels, met through the game's own step. */
public class EntitiesTest {
  /**
   * Device.game() builds the shared game only on the first call. newGame then resets lives, score
   * and level, and 30 steps of 50 ms run before each test.
   */
  @Before
  public void start() {
    Device.game();
    GameState.newGame();
    PlayTest.steps(30);
  }

  /**
   * The game is shared, so a key left down here would still be held in the next test.
   */
  @After
  public void releaseKeys() {
    GameState.keyLeft = GameState.keyRight = GameState.keyJump = GameState.jumpHeld = GameState.keyFire = false;
  }

  static void steps(int count) {
    PlayTest.steps(count);
  }

  /** Drops the player in at a pixel position, falling as if from the air above. */
  static void drop(int x, int y) {
    // Positions are fixed point with 8 fraction bits, so x 144 becomes xFixed 36864. The single
    // step lets a pickup under the drop point be taken before the caller checks.
    PlayerController.tileType = 0;
    PlayerController.xFixed = x << 8;
    PlayerController.yFixed = y << 8;
    PlayerController.state = 0;
    PlayerController.action = 1;
    PlayerController.velX = PlayerController.velY = 0;
    steps(1);
  }

  /** The slot of the first entity of the type, or -1. */
  static int slot(int type) {
    // Slots whose byte 0 is -1 are skipped, so a taken or destroyed entity is not found.
    for (int i = 0; i < EntityManager.entityCount; i++)
      if ((EntityManager.entityData[i * 4 + 2] & 0xFF) == type && EntityManager.entityData[i * 4] != -1)
        return i;
    return -1;
  }

  static int paramIndex(int type) {
    int s = slot(type);
    // The parameter index joins byte 3 with the low five bits of byte 1: byte 3 0x2A with low bits
    // 1 gives 0x12A, which is 298.
    return EntityManager.entityData[s * 4 + 3] & 0xFF | (EntityManager.entityData[s * 4 + 1] & 31) << 8;
  }

  static int column(int type) {
    return EntityManager.entityData[slot(type) * 4] & 0xFF;
  }

  /** Drops the player onto the platform of the type and checks it is carried along. */
  static void ridePlatform(int type) {
    int p = paramIndex(type);
    // The platform's top is its row times 32 plus parameter byte 2. The player drops 20 px into
    // the platform and 4 px above it.
    int x = worldX(type), y = (EntityManager.entityData[slot(type) * 4 + 1] >>> 5 & 7) * 32 + (EntityManager.entityParams[p + 2] & 0xFF);
    drop(x + 20, y - 4);
    steps(2);
    assertEquals(2, PlayerController.state);
    assertEquals(p, PlayerController.platformIndex);
    int start = PlayerController.x;
    steps(20);
    assertEquals(2, PlayerController.state);
    assertTrue(PlayerController.x != start);
    // The player must stay 20 px into the platform, within 3 px, while it moves.
    assertEquals(PlayerController.x - 20, worldX(type), 3);
  }

  @Test
  public void movingPlatformsCarryThePlayer() {
    ridePlatform(0);
    GameState.loadLevel(1);
    ridePlatform(10);
    ridePlatform(11);
  }

  @Test
  public void fallingPlatformDropsAfterTheTouchAndComesBack() {
    int param = paramIndex(21);
    drop(37 * 32 + 20, 220);
    steps(2);
    assertEquals(2, PlayerController.state);
    steps(60);
    // Parameter 8 is expected to become nonzero once the platform starts to fall.
    assertTrue(EntityManager.entityParams[param + 8] > 0);
    steps(10);
    assertTrue(PlayerController.y > 224);
    steps(120);
    assertEquals(0, EntityManager.entityParams[param + 8]);
    // Once it is back, the platform's row bits read 7 again and its parameter 8 is cleared.
    assertEquals(7, EntityManager.entityData[slot(21) * 4 + 1] >>> 5 & 7);
  }

  @Test
  public void touchingAnEnemyKnocksBackThenRespawnsWithALifeLess() {
    GameState.keyRight = true;
    // The player walks right for at most 60 steps, until the action becomes 6 or 17 on touching
    // the first enemy.
    for (int i = 0; i < 60 && PlayerController.action != 6 && PlayerController.action != 17; i++)
      steps(1);
    GameState.keyRight = false;
    assertTrue(PlayerController.action == 6 || PlayerController.action == 17);
    int lives = PlayerController.lives;
    steps(100);
    assertEquals(lives - 1, PlayerController.lives);
    // After the respawn, the player is back within the first three columns.
    assertTrue(PlayerController.x < 3 * 32);
  }

  /** Steps until the score changes, at most count steps. */
  static void stepsUntilScored(int count) {
    int score = GameState.score;
    for (int i = 0; i < count && GameState.score == score; i++)
      steps(1);
  }

  @Test
  public void entitiesFarBehindThePlayerRestThenWakeOnTheWayBack() {
    // a level whose only entities are its first four, up to column 8
    byte[] first = new byte[16];
    // Only the first four entities are kept; entityCount must match the shortened array.
    System.arraycopy(EntityManager.entityData, 0, first, 0, 16);
    EntityManager.entityData = first;
    EntityManager.entityCount = 4;
    EntityManager.firstVisible = EntityManager.lastVisible = 0;
    drop(22 * 32, 224);
    steps(2);
    // Far to the right, all four entities lie behind the visible range, so firstVisible moves past
    // them.
    assertEquals(4, EntityManager.firstVisible);
    int lives = PlayerController.lives;
    // Column 4 holds the extra life, so gaining it shows the entities became active again on the
    // way back.
    drop(4 * 32 + 16, 224);
    assertEquals(lives + 1, PlayerController.lives);
  }

  @Test
  public void stompingDestroysAndCombosScoreMore() {
    drop(10 * 32 + 20, 160);
    stepsUntilScored(10);
    // The first stomp scores 5, and the player bounces upward.
    assertEquals(5, GameState.score);
    assertEquals(5, PlayerController.totalScore);
    assertTrue(PlayerController.velY < 0);
    drop(12 * 32 + 20, 160);
    stepsUntilScored(10);
    // The second stomp, made soon after, adds 10, which makes 15; no type 1 entity is left and no
    // life was lost.
    assertEquals(15, GameState.score);
    assertEquals(-1, slot(1));
    assertEquals(3, PlayerController.lives);
  }

  @Test
  public void pickupsDisappearAndChangeWhatTheySay() {
    int lives = PlayerController.lives;
    drop(4 * 32 + 16, 224);
    assertEquals(lives + 1, PlayerController.lives);
    drop(6 * 32 + 16, 224);
    assertEquals(5, PlayerController.ammo);
    drop(8 * 32 + 16, 224);
    assertEquals(100, GameState.score);
    assertEquals(1, GameState.bonusCount);
    drop(50 * 32 + 16, 224);
    assertTrue(PlayerController.shieldUp);
    drop(69 * 32 + 16, 224);
    assertEquals(15000, EntityManager.bonusTime);
    drop(71 * 32 + 16, 224);
    assertTrue(PlayerController.protectionOn);
    // Each type listed here must be gone once its pickup is taken.
    int[] taken = { 3, 4, 6, 8, 25, 32 };
    for (int i = 0; i < taken.length; i++)
      assertEquals(-1, slot(taken[i]));
  }

  @Test
  public void throwInMode0UsesAmmoAndDestroysAnEnemy() {
    drop(6 * 32 + 16, 224);
    steps(25); // idle for more than a second
    GameState.keyFire = true;
    // The column 6 pickup gave 5 ammo. Fire is held for up to 20 steps, until a shot appears.
    for (int i = 0; i < 20 && EntityManager.shotX < 0; i++)
      steps(1);
    GameState.keyFire = false;
    assertTrue(EntityManager.shotX >= 0);
    assertEquals(4, PlayerController.ammo);
    stepsUntilScored(20);
    assertEquals(5, GameState.score);
    assertEquals(-1, EntityManager.shotX);
    // The first type 1 entity left is now at column 12, so the shot destroyed the one before it.
    assertEquals(12, column(1));
  }

  @Test
  public void swingCatchesSwingsAndLetsGo() {
    drop(60 * 32 + 4, 180);
    steps(1);
    assertEquals(5, PlayerController.state);
    assertEquals(8, PlayerController.action);
    GameState.keyRight = true;
    steps(10);
    GameState.keyRight = false;
    assertTrue(PlayerController.x != 60 * 32 + 4);
    // step clears jumpPressed after each player update, so this acts only in the first of the ten
    // steps.
    GameState.jumpPressed = true;
    steps(10);
    assertEquals(0, PlayerController.state);
  }

  @Test
  public void switchMovesTheRespawnPoint() {
    drop(25 * 32 + 40, 224);
    steps(1);
    // The switch puts the respawn point at the start of its column: 25 * 32 << 8, which is 204800.
    assertEquals(25 * 32 << 8, PlayerController.startX);
    // pressed, it holds for 2 s, then springs back to its row
    int p = paramIndex(23);
    assertEquals(1, EntityManager.entityParams[p + 3]);
    // 45 steps is 2.25 s, just past the 2 s hold.
    steps(45);
    assertEquals(0, EntityManager.entityParams[p + 3]);
    PlayerController.respawn();
    assertEquals(25 * 32, PlayerController.xFixed >> 8);
  }

  @Test
  public void clockRunsOutIntoRespawnAndTimePickupAddsTime() {
    int lives = PlayerController.lives;
    // Moving startTime back by the limit plus 1000 ms puts the clock past its end; the player is
    // expected to freeze for 40 steps (2 s) before a life is taken.
    EntityManager.startTime = GameState.animTime - EntityManager.timeLimit - 1000;
    steps(1);
    assertEquals(40, PlayerController.freezeTimer);
    assertEquals(lives, PlayerController.lives);
    EntityManager.startTime = GameState.animTime - EntityManager.timeLimit - 5000;
    steps(1);
    assertEquals(lives - 1, PlayerController.lives);
    steps(1);
    // After the respawn, the clock is expected to restart close to the full limit.
    assertTrue(EntityManager.remainingTime > EntityManager.timeLimit - 1000);
    // in mode 2 the level ends instead
    GameState.loadLevel(2);
    steps(2);
    EntityManager.startTime = GameState.animTime - EntityManager.timeLimit - 5000;
    steps(1);
    assertEquals(5, GameState.screenState);
    // loadLevel adds a life and its respawn takes one away, so the count is still lives - 1.
    assertEquals(lives - 1, PlayerController.lives);
  }

  @Test
  public void goalEndsTheLevelAndTheNextOneStartsWithItsCharacter() {
    drop(77 * 32 + 4, 160);
    steps(2);
    assertEquals(5, GameState.screenState);
    // These 80 steps are the 4 s count that step runs after screenState 5, and it then loads level
    // 1.
    steps(80);
    assertEquals(1, GameState.level);
    assertEquals(1, PlayerController.mode);
    assertEquals(21, PlayerController.bodyWidth);
    assertEquals(0, GameState.screenState);
  }

  @Test
  public void flagsEndTheLastLevelAndWithItTheGame() {
    GameState.loadLevel(2);
    steps(30);
    assertEquals(2, PlayerController.mode);
    // Columns 5, 15, 25, 35 and 45 give the five flags.
    for (int c = 5; c <= 45; c += 10)
      drop(c * 32 + 8, 224);
    assertEquals(5, GameState.flagsTaken);
    steps(2);
    assertEquals(5, GameState.screenState);
    // The test expects no level after 2, so step sets gameOver after 80 steps at screenState 5: 70
    // steps fall short, and 10 more reach the count.
    steps(70);
    assertFalse(GameState.gameOver);
    steps(10);
    assertTrue(GameState.gameOver);
  }

  @Test
  public void losingTheLastLifeEndsTheGame() {
    PlayerController.lives = 1;
    // respawn takes the only life. gameOver is set by the next step, not by respawn.
    PlayerController.respawn();
    assertFalse(GameState.gameOver);
    steps(1);
    assertTrue(GameState.gameOver);
    GameState.newGame();
    assertFalse(GameState.gameOver);
    assertEquals(3, PlayerController.lives);
    assertEquals(0, GameState.score);
  }

  /** The world x in pixels of the first entity of the type that keeps its position in bytes 0-1. */
  static int worldX(int type) {
    int p = paramIndex(type);
    // For column 12 with parameter byte 0 equal to 20, this gives 12 * 32 + 20 = 404.
    return column(type) * 32 + (EntityManager.entityParams[p] & 0xFF);
  }

  /** Turns the entities of the type into type 24, which does nothing. */
  static void remove(int type) {
    // Each pass changes the first match, and the loop runs until no entity of the type is left.
    while (slot(type) >= 0)
      EntityManager.entityData[slot(type) * 4 + 2] = 24;
  }

  @Test
  public void fireInMode1ThrowsBackATurretShot() {
    GameState.loadLevel(1);
    remove(14);
    remove(29);
    drop(4 * 32 + 16, 224);
    assertTrue(PlayerController.hasFire);
    drop(47 * 32, 224);
    steps(5);
    GameState.keyFire = true;
    steps(2);
    GameState.keyFire = false;
    assertEquals(15, PlayerController.action);
    int score = GameState.score;
    // The test waits up to 80 steps for the returned shot to remove the type 17 entity.
    for (int i = 0; i < 80 && slot(17) >= 0; i++)
      steps(1);
    assertEquals(-1, slot(17));
    assertTrue(GameState.score > score);
  }

  @Test
  public void enemiesOfLevel0MoveShootAndLeap() {
    drop(16 * 32, 224);
    int walker = worldX(2);
    steps(5);
    assertTrue(worldX(2) != walker);
    drop(46 * 32, 224);
    int shot = 0, turretShot = 0;
    for (int i = 0; i < 45; i++) {
      steps(1);
      // The highest value seen over 45 steps shows whether each shooter fired at least once.
      shot = Math.max(shot, EntityManager.entityParams[paramIndex(13) + 1]);
      turretShot = Math.max(turretShot, EntityManager.entityParams[paramIndex(17)]);
    }
    assertTrue(shot > 0);
    assertTrue(turretShot > 0);
    drop(64 * 32 + 16, 224);
    int inAir = 0;
    for (int i = 0; i < 40; i++) {
      steps(1);
      // Row bits below 7 mean the leaper is off the bottom row, that is, in the air.
      if ((EntityManager.entityData[slot(16) * 4 + 1] >>> 5 & 7) < 7)
        inAir++;
    }
    assertTrue(inAir > 0);
  }

  @Test
  public void releaserStartsTheWaitingCrawlerAndWindPushes() {
    GameState.loadLevel(1);
    drop(14 * 32, 224);
    int crawler = worldX(15);
    steps(10);
    // Before it is released, the crawler must not move.
    assertEquals(crawler, worldX(15));
    drop(25 * 32, 224);
    steps(3);
    assertTrue(EntityManager.released);
    steps(5);
    assertTrue(worldX(15) != crawler);
    // 50 steps after it starts, the releaser moves off to the right
    int releaser = worldX(35);
    steps(60);
    assertTrue(worldX(35) > releaser + 32);
    drop(42 * 32, 224);
    steps(1);
    int velX = PlayerController.velX;
    steps(1);
    // Wind must lower velX from one step to the next, or leave it below zero.
    assertTrue(PlayerController.velX < velX || PlayerController.velX < 0);
  }

  @Test
  public void boltHoldsThePlayerThenLeaves() {
    GameState.loadLevel(1);
    remove(17);
    int bolt = paramIndex(36);
    drop(56 * 32, 224);
    for (int i = 0; i < 100 && PlayerController.freezeTimer == 0; i++)
      steps(1);
    assertTrue(PlayerController.freezeTimer > 0);
    // The test waits up to 200 steps for the bolt's parameter 5 to reach 5.
    for (int i = 0; i < 200 && EntityManager.entityParams[bolt + 5] < 5; i++)
      steps(1);
    assertEquals(5, EntityManager.entityParams[bolt + 5]);
  }

  @Test
  public void pushBlockMovesWithThePlayer() {
    int block = worldX(7);
    drop(46 * 32, 224);
    GameState.keyRight = true;
    steps(40);
    // Holding right against the block for 40 steps gives action 7, and the block moves right.
    assertEquals(7, PlayerController.action);
    assertTrue(worldX(7) > block);
  }
}
