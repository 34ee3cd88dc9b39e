package z.playw.planet51;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.engine.graphics.Animation;
import z.playw.ui.text.BitmapFont;

/** The rules under the jobs: animations ending, line wrapping, keys reaching play and pages. */
public class RulesTest {
  @Test
  public void nonLoopingAnimationEndsAndLoopingOneWraps() {
    Device.game();
    Graphics g = Image.createImage(100, 100).getGraphics();
    // two modes of one animation: 3 frames of 50 ms, then 2 frames of 100 ms
    Animation a = new Animation("2 1\n10 20 5 20 3 50 0xFF0000\n8 8 0 0 2 100 0x00FF00".getBytes(), 0, false);
    assertEquals(10, a.width(0));
    assertEquals(1, a.draw(g, 0, 60, 0, 0, (byte) 0, false));
    assertEquals(2, a.draw(g, 0, 149, 0, 0, (byte) 0, false));
    assertEquals(-1, a.draw(g, 0, 150, 0, 0, (byte) 0, false));
    assertEquals(0, a.draw(g, 0, 150, 0, 0, (byte) 0));
    assertEquals(0, a.draw(g, 0, -1000, 0, 0, (byte) 0, false));
    a.setMode(1);
    assertEquals(8, a.height(0));
    assertEquals(100, a.frameTimes[0]);
    assertEquals(2, a.frameCounts[0]);
  }

  @Test
  public void wrapBreaksAtSpacesLineFeedsAndInsideLongWords() {
    Device.game();
    BitmapFont font = new BitmapFont();
    char[] text = "aaaa bbbb\ncc".toCharArray();
    short[][] wide = font.wrapLines(text, 1000);
    assertEquals(2, wide.length);
    assertArrayEquals(new short[] { 0, 9 }, wide[0]);
    assertArrayEquals(new short[] { 10, 12 }, wide[1]);
    Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    short[][] narrow = font.wrapLines("aaaa bbbb".toCharArray(), plain.stringWidth("aaaa b") - 1);
    assertArrayEquals(new short[] { 0, 4 }, narrow[0]);
    assertArrayEquals(new short[] { 5, 9 }, narrow[1]);
    short[][] word = font.wrapLines("aaaaaaaa".toCharArray(), plain.stringWidth("aaaa"));
    assertArrayEquals(new short[] { 0, 4 }, word[0]);
    assertArrayEquals(new short[] { 4, 8 }, word[1]);
  }

  @Test
  public void keysSetPlayFlagsAndQueueForPages() {
    GameState game = Device.game();
    GameState.keys.reset();
    int fire = game.getKeyCode(Canvas.FIRE);
    game.keyPressed(fire);
    assertTrue(GameState.keyJump && GameState.jumpHeld && GameState.jumpPressed);
    game.keyPressed(game.getKeyCode(Canvas.LEFT));
    assertTrue(GameState.keyLeft);
    game.keyReleased(fire);
    game.keyPressed(-7);
    assertFalse(GameState.keyJump);
    assertEquals('\u0002', GameState.keys.nextChar());
    assertEquals(0, GameState.keys.state);
    GameState.keys.nextChar();
    assertEquals('\u0002', GameState.keys.nextChar());
    assertEquals(1, GameState.keys.state);
    assertEquals('\u0001', GameState.keys.nextChar());
    assertFalse(GameState.keys.hasPending);
    game.keyReleased(game.getKeyCode(Canvas.LEFT));
    GameState.jumpPressed = false;
  }
}
