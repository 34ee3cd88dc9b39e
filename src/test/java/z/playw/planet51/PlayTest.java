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
    GameState.keyLeft = GameState.keyRight = GameState.keyJump = GameState.jumpHeld = false;
  }

  private static Graphics screen;

  /** Runs the game's steps, each followed by its frame, as the loop does. */
  static void steps(int count) {
    if (screen == null)
      screen = Image.createImage(360, 640).getGraphics();
    for (int i = 0; i < count; i++) {
      GameState.step();
      Device.game().paint(screen);
    }
  }

  @Test
  public void levelLoadSetsMapEntitiesAndStart() {
    assertEquals(40 * 32, GameState.levelWidth);
    assertEquals(2, PlayerController.tileAt(0, 7));
    assertEquals(3, PlayerController.tileAt(9, 5));
    assertEquals(0, PlayerController.mode);
    assertEquals(32, PlayerController.throwOffset);
    assertEquals(3, PlayerController.lives);
    // the goal: column 37, row 6, type 33, its parameters at index 0
    assertArrayEquals(new byte[] { 37, (byte) (6 << 5), 33, 0 }, EntityManager.entityData);
    assertEquals(1, PlayerController.state);
    assertEquals(7 * 32, PlayerController.y);
    assertEquals(48, PlayerController.x);
  }

  @Test
  public void walkingMovesAndTurnsThePlayerAndTheViewFollows() {
    GameState.keyRight = true;
    steps(40);
    GameState.keyRight = false;
    int x = PlayerController.x;
    assertTrue(x > 200);
    assertFalse(PlayerController.facingLeft);
    assertEquals(x - 180, GameState.cameraX);
    GameState.keyLeft = true;
    steps(10);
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

  @Test
  public void wallStopsTheWalk() {
    GameState.keyRight = true;
    steps(60);
    // the block at column 8 stands on the ground in front of the player
    assertTrue(PlayerController.x < 8 * 32);
    assertTrue(PlayerController.x > 7 * 32);
  }

  @Test
  public void jumpClearsTheWall() {
    GameState.keyRight = true;
    steps(60);
    GameState.keyJump = true;
    steps(20);
    assertTrue(PlayerController.x > 10 * 32);
  }

  @Test
  public void clockCountsDownFromTheLimit() {
    EntityManager.startTime = GameState.animTime - 30 * 1024;
    steps(1);
    assertEquals(1, EntityManager.remainingMinutes);
    assertEquals(0, EntityManager.remainingSeconds);
  }
}
