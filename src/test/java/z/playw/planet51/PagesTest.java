/*
 * Drives the menu and the text pages the way a running phone would: each one runs on its own
 * thread while the test thread feeds key and pointer events into the shared GameState, sleeping
 * between events. The shared fields carry the page's return value and its thread. Pages are
 * inspected through private fields read by reflection. open must come before any input, and closed
 * then joins the thread; a thread still running when a test ends is stopped in the after-method.
 */
package z.playw.planet51;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import z.playw.engine.io.ResourceStore;

/** The menu and the pages, each run on a thread of its own with keys fed in as the phone does. */
public class PagesTest {
  private GameState game;
  private int result;
  private Thread thread;

  @Before
  public void start() {
    game = Device.game();
    GameState.keys.reset();
    game.consumePointer();
  }

  @After
  public void stop() throws Exception {
    if (thread != null && thread.isAlive()) {
      // A thread still alive after a test gets gameRunning cleared and up to 2 seconds to finish;
      // the flag is set back to true either way, so the next test starts in a running state.
      GameState.gameRunning = false;
      thread.join(2000);
    }
    GameState.gameRunning = true;
  }

  /** Runs a page or the menu on its own thread; its result lands in result. */
  private void open(final Runnable page) throws Exception {
    // Starting at -1 means a thread that never assigns a result leaves -1 behind.
    result = -1;
    thread = new Thread(page);
    thread.start();
    // Polls up to 100 times at 10 ms, about one second, until a pager appears or the thread ends;
    // the extra 50 ms gives the page time to settle before input arrives.
    for (int i = 0; i < 100 && game.pager == null && thread.isAlive(); i++)
      Thread.sleep(10);
    Thread.sleep(50);
  }

  private void press(int gameAction) throws Exception {
    // The 30 ms pauses let the page thread see the press and the release as separate events.
    game.keyPressed(game.getKeyCode(gameAction));
    Thread.sleep(30);
    game.keyReleased(game.getKeyCode(gameAction));
    Thread.sleep(30);
  }

  /**
   * Takes a raw key code such as -7, which these tests use as the back soft key.
   */
  private void softKey(int keyCode) throws Exception {
    game.keyPressed(keyCode);
    Thread.sleep(30);
    game.keyReleased(keyCode);
    Thread.sleep(30);
  }

  private void drag(int fromY, int toY) throws Exception {
    // x = 180 is the middle of the 360-wide screen.
    game.pointerPressed(180, fromY);
    game.pointerDragged(180, toY);
    Thread.sleep(60);
    game.pointerReleased(180, toY);
    Thread.sleep(30);
  }

  private void closed() throws Exception {
    thread.join(2000);
    assertFalse(thread.isAlive());
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared on the owner's own class, not on its
    // superclasses.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private void showPage(final int mode, final int type, final String text, final int flags) throws Exception {
    open(new Runnable() {
      public void run() {
        result = TextPager.show(mode, type, text.toCharArray(), "Title".toCharArray(), GameState.fontRenderer, game, flags);
      }
    });
  }

  @Test
  public void menuListIsReadAndScaledFromItsFile() {
    ItemListReader reader = new ItemListReader();
    reader.readItems(new DataInputStream(new ByteArrayInputStream(ResourceStore.instance().load("menu.dat"))));
    assertEquals(4, reader.items.size());
    ItemRecord play = (ItemRecord) reader.items.elementAt(0);
    assertEquals("Play", play.name);
    assertEquals(60, play.x);
    assertEquals(300, play.right);
    // The file's top of 68 is moved up by 48 and then down by baseOffset.
    assertEquals(68 - 48 + GameState.baseOffset, play.y);
    assertEquals(104 - 48 + GameState.baseOffset, play.bottom);
    assertEquals(3, ((ItemRecord) reader.items.elementAt(3)).value);
  }

  @Test
  public void listReadingKeepsAPartItemAndReadsNothingForNoCount() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Declares two items but supplies one name and one x, then ends; the reader keeps that partial
    // item.
    out.writeInt(2);
    out.writeUTF("cut");
    out.writeInt(80);
    ItemListReader reader = new ItemListReader();
    reader.readItems(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(1, reader.items.size());
    assertEquals("cut", ((ItemRecord) reader.items.elementAt(0)).name);
    assertEquals(80, ((ItemRecord) reader.items.elementAt(0)).x);
    reader = new ItemListReader();
    // Four 0xFF bytes read as the int -1, a count that yields no items.
    reader.readItems(new DataInputStream(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1 })));
    assertEquals(0, reader.items.size());
  }

  @Test
  public void menuMovesWithUpAndDownAndOpensOnSelectOrTap() throws Exception {
    Field selected = GameState.class.getDeclaredField("selected");
    selected.setAccessible(true);
    selected.setInt(game, 0);
    open(new Runnable() {
      public void run() {
        result = game.menuChoice();
      }
    });
    // Starting from 0, up and then down twice lands on 1, whether up at the top stays put or wraps
    // around the four entries.
    press(Canvas.UP);
    press(Canvas.DOWN);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    closed();
    int chosen = result;
    open(new Runnable() {
      public void run() {
        result = game.menuChoice();
      }
    });
    // a tap inside the last entry's box: 360 * 40 / 240 to 300 wide, from 48 + 20 + 3 * 48
    game.pointerPressed(180, 20 + 3 * 48 + GameState.baseOffset + 10);
    game.pointerReleased(180, 20 + 3 * 48 + GameState.baseOffset + 10);
    closed();
    assertEquals(1, chosen);
    assertEquals(3, result);
  }

  private static String longText() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 80; i++)
      text.append("line ").append(i).append('\n');
    return text.toString();
  }

  @Test
  public void helpScrollsWithinItsBoundsAndBackClosesIt() throws Exception {
    showPage(0, 1, longText(), 5);
    TextPager page = game.pager;
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    // Holding down for 300 ms scrolls the page; the reading 100 ms after release shows that
    // scrolling stops once the key is released.
    Thread.sleep(300);
    game.keyReleased(game.getKeyCode(Canvas.DOWN));
    int scrolled = ((Integer) field(page, "scrollOffset")).intValue();
    assertTrue(scrolled > 0);
    Thread.sleep(100);
    assertEquals(scrolled, ((Integer) field(page, "scrollOffset")).intValue());
    short[][] lines = (short[][]) field(page, "lines");
    int perPage = ((Integer) field(page, "linesPerPage")).intValue();
    // The greatest scroll offset: lines past the first page, each line height plus gap pixels
    // tall.
    int bottom = (lines.length - perPage) * (GameState.fontRenderer.lineHeight + GameState.fontRenderer.lineGap);
    // drags up past the end stop at the last page, drags down past the start at the top
    for (int i = 0; i < 2; i++)
      drag(600, 0);
    assertEquals(bottom, ((Integer) field(page, "scrollOffset")).intValue());
    for (int i = 0; i < 2; i++)
      drag(0, 600);
    assertEquals(0, ((Integer) field(page, "scrollOffset")).intValue());
    softKey(-7);
    closed();
    // a page shorter than the screen stays at its top
    showPage(0, 1, "Short", 5);
    drag(600, 0);
    assertEquals(0, ((Integer) field(game.pager, "scrollOffset")).intValue());
    softKey(-7);
    closed();
  }

  @Test
  public void questionAnswersYesWithSelectAndNoWithBack() throws Exception {
    // Mode 1 asks a question: back returns 2 and select returns 1.
    showPage(1, 1, "Leave the game?", 5);
    softKey(-7);
    closed();
    assertEquals(2, result);
    showPage(1, 1, "Leave the game?", 5);
    press(Canvas.FIRE);
    closed();
    assertEquals(1, result);
  }

  @Test
  public void textEntryPageRunsUntilBackFindsNothingToDelete() throws Exception {
    showPage(3, 2, "Your name?", 0);
    // With nothing typed, the page is still open after 100 ms, and a single back ends it.
    Thread.sleep(100);
    assertTrue(thread.isAlive());
    softKey(-7);
    closed();
  }

  @Test
  public void gameOverMessageClosesOnlyOnATapOfTheSoftKeyRow() throws Exception {
    showPage(2, 0, "Game over", 0);
    // Neither select nor back closes this message; the tap at (20, 630) near the bottom of the
    // 640-high screen closes it.
    press(Canvas.FIRE);
    softKey(-7);
    assertTrue(thread.isAlive());
    game.pointerPressed(20, 630);
    game.pointerReleased(20, 630);
    closed();
    assertEquals(1, result);
    assertFalse(game.pointerDown);
  }

  @Test
  public void highScoresTakeTheScoreInOrderAndTheTableClosesOnSelect() throws Exception {
    int[] saved = GameState.highScores;
    GameState.highScores = new int[] { 500, 300, 100, 0, 0 };
    // 300 goes in beside the existing 300 and pushes the last 0 out; 900 goes to the front; 50 is
    // below all five and is dropped.
    GameState.addHighScore(300);
    assertArrayEquals(new int[] { 500, 300, 300, 100, 0 }, GameState.highScores);
    GameState.addHighScore(900);
    assertArrayEquals(new int[] { 900, 500, 300, 300, 100 }, GameState.highScores);
    GameState.addHighScore(50);
    assertArrayEquals(new int[] { 900, 500, 300, 300, 100 }, GameState.highScores);
    showPage(4, 4, "", 1);
    press(Canvas.FIRE);
    closed();
    // Restores the real table so that later tests see it unchanged.
    GameState.highScores = saved;
  }

  @Test
  public void rotateNoticeShowsOnlyWhileTheScreenIsWide() throws Exception {
    // 640 by 360 counts as landscape, 360 by 640 does not.
    assertTrue(GameState.isLandscape(640, 360));
    assertFalse(GameState.isLandscape(360, 640));
    // upright, the notice goes away at once
    open(new Runnable() {
      public void run() {
        game.suspend();
      }
    });
    closed();
    assertNull(GameState.activePager);
  }

  @Test
  public void backInPlayAsksAndYesLeavesTheGame() throws Exception {
    GameState.newGame();
    open(new Runnable() {
      public void run() {
        game.play();
      }
    });
    // The first back opens the leave question, the second answers no and play continues, and the
    // third asks again; select then answers yes, which ends play without setting gameOver.
    softKey(-7);
    for (int i = 0; i < 100 && game.pager == null; i++)
      Thread.sleep(10);
    assertNotNull(game.pager);
    softKey(-7);
    Thread.sleep(100);
    assertTrue(thread.isAlive());
    softKey(-7);
    for (int i = 0; i < 100 && game.pager == null; i++)
      Thread.sleep(10);
    press(Canvas.FIRE);
    closed();
    assertFalse(GameState.gameOver);
  }
}
