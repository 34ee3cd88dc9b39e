package z.playw.planet51;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 0 played through the game's own step: walk, jump and land, walls, the clock. */
public class PlayTest {
  @Before
  public void start() {
    Device.game();
    GameState.loadLevel(0);
    steps(30); // falls from the start height onto the ground
  }

  @After
  public void releaseKeys() {
    // Keys still held would carry into the next test's steps.
    GameState.keyLeft = GameState.keyRight = GameState.keyJump = GameState.jumpHeld = false;
  }

  private static Graphics screen;

  /** Runs the game's steps, each followed by its frame, as the loop does. */
  static void steps(int count) {
    // One 360 × 640 drawing surface, made once and shared by every test.
    if (screen == null)
      screen = Image.createImage(360, 640).getGraphics();
    for (int i = 0; i < count; i++) {
      GameState.step();
      Device.game().paint(screen);
    }
  }

  @Test
  public void levelLoadSetsMapEntitiesAndStart() {
    assertEquals(80 * 32, GameState.levelWidth);
    assertEquals(2, PlayerController.tileAt(0, 7));
    assertEquals(3, PlayerController.tileAt(16, 5));
    assertEquals(0, PlayerController.tileAt(28, 7));
    assertEquals(0, PlayerController.mode);
    assertEquals(32, PlayerController.bodyWidth);
    assertEquals(3, PlayerController.lives);
    // the first entity, a hint arrow: column 2, row 6, type 34, its one parameter at index 0
    assertEquals(2, EntityManager.entityData[0]);
    // The row sits above the low 5 bits: 6 << 5 = 192, read from the low byte.
    assertEquals(6 << 5, EntityManager.entityData[1] & 0xFF);
    assertEquals(34, EntityManager.entityData[2]);
    assertEquals(6, EntityManager.entityParams[0]);
    // the second one, a life with no parameters, points at index 1
    assertEquals(3, EntityManager.entityData[6]);
    assertEquals(1, EntityManager.entityData[7]);
    assertEquals(1, PlayerController.state);
    // 7 × 32 = 224, the top of the ground row.
    assertEquals(7 * 32, PlayerController.y);
    assertEquals(48, PlayerController.x);
  }

  @Test
  public void walkingMovesAndTurnsThePlayerAndTheViewFollows() {
    GameState.keyRight = true;
    steps(25);
    GameState.keyRight = false;
    int x = PlayerController.x;
    assertTrue(x > 200 && x < 11 * 32);
    assertFalse(PlayerController.facingLeft);
    // The view keeps the player 180 px from its left edge, half the screen width.
    assertEquals(x - 180, GameState.cameraX);
    GameState.keyLeft = true;
    steps(20);
    assertTrue(PlayerController.facingLeft);
    assertTrue(PlayerController.x < x);
  }

  @Test
  public void jumpRisesAndLandsOnTheGround() {
    GameState.keyJump = true;
    steps(5);
    GameState.keyJump = false;
    assertEquals(0, PlayerController.state);
    int top = PlayerController.y;
    for (int i = 0; i < 40 && PlayerController.state == 0; i++) {
      steps(1);
      top = Math.min(top, PlayerController.y);
    }
    assertTrue(top < 7 * 32 - 40);
    assertEquals(1, PlayerController.state);
    assertEquals(7 * 32, PlayerController.y);
  }

  /** Puts the player on the ground at the left edge of a column, past the enemies before it. */
  static void placeAt(int column) {
    // x is fixed-point with 8 fraction bits. Column 14 gives 448 px, or 114688, since * binds
    // before <<.
    PlayerController.xFixed = column * 32 << 8;
    steps(2);
  }

  @Test
  public void wallStopsTheWalk() {
    placeAt(14);
    GameState.keyRight = true;
    steps(20);
    // the block at column 15 stands on the ground in front of the player
    assertTrue(PlayerController.x < 15 * 32);
    assertTrue(PlayerController.x > 14 * 32);
  }

  @Test
  public void jumpLandsOnTopOfTheWall() {
    placeAt(14);
    GameState.keyRight = true;
    GameState.keyJump = true;
    steps(5);
    assertEquals(0, PlayerController.state);
    for (int i = 0; i < 30 && PlayerController.state == 0; i++)
      steps(1);
    assertEquals(1, PlayerController.state);
    // The wall's top is row 5, at 160.
    assertEquals(5 * 32, PlayerController.y);
  }

  @Test
  public void clockCountsDownFromTheLimit() {
    // Moves the start 30 × 1024 time units back, 1024 of which make a second here.
    EntityManager.startTime = GameState.animTime - 30 * 1024;
    steps(1);
    // The subtraction runs before >> 10. A 120 × 1024 limit would leave 90 s, shown as 1 min 30 s.
    int left = EntityManager.timeLimit - 30 * 1024 >> 10;
    assertEquals(left / 60, EntityManager.remainingMinutes);
    assertEquals(left % 60, EntityManager.remainingSeconds);
  }
}
