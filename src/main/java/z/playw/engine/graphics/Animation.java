package z.playw.engine.graphics;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.io.TextData;

/**
 * A sheet of animations. The art of the sheets is missing, so every frame is a blank placeholder
 * of its size: a box in the animation's colour, with a darker edge on the side it faces.
 *
 * The sheet data is text: the number of modes and of animations, then for each mode and each
 * animation its width, height, origin x and y (the point that draw places at x, y), frame count,
 * frame time in milliseconds and colour. setMode picks which mode's animations are drawn.
 */
public final class Animation {
  private final int[][][] modes;
  private int[][] anims;
  /** Frame count and frame time of each animation in the current mode. */
  public int[] frameCounts;
  public int[] frameTimes;

  /**
   * The second and third arguments are the options of the original sheets; the placeholder frames
   * need neither.
   */
  public Animation(byte[] data, int option, boolean preload) {
    TextData in = new TextData(data);
    int modeCount = in.nextInt();
    int animCount = in.nextInt();
    // Each animation holds 7 numbers in sheet order: width, height, origin x, origin y, frame
    // count, frame time and colour.
    modes = new int[modeCount][animCount][7];
    for (int m = 0; m < modeCount; m++)
      for (int a = 0; a < animCount; a++)
        for (int i = 0; i < 7; i++)
          modes[m][a][i] = in.nextInt();
    setMode(0);
  }

  public void setMode(int mode) {
    // An index outside the sheet's modes throws. frameCounts and frameTimes become new arrays, so
    // earlier references to them keep the old mode's values.
    anims = modes[mode];
    frameCounts = new int[anims.length];
    frameTimes = new int[anims.length];
    for (int a = 0; a < anims.length; a++) {
      frameCounts[a] = anims[a][4];
      frameTimes[a] = anims[a][5];
    }
  }

  public int width(int anim) {
    return anims[anim][0];
  }

  public int height(int anim) {
    return anims[anim][1];
  }

  /** Draws the first frame. */
  public int draw(Graphics g, int anim, int x, int y, byte flip) {
    return draw(g, anim, 0, x, y, flip, true);
  }

  /** Draws the frame for the given time, looping. */
  public int draw(Graphics g, int anim, long time, int x, int y, byte flip) {
    return draw(g, anim, time, x, y, flip, true);
  }

  /**
   * Draws the frame shown at the given time; flip 1 mirrors it. Returns the frame drawn, or -1
   * once a non-looping animation has played to its end, when its last frame stays.
   */
  public int draw(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
    int[] a = anims[anim];
    int w = a[0], h = a[1], count = a[4];
    int frame = 0;
    int result;
    // A zero or negative time, or a frame time of 0, shows frame 0. This also keeps the division
    // away from zero.
    if (time > 0 && a[5] > 0)
      frame = (int) (time / a[5]);
    // With frame time 100, 4 frames and time 450, frame is 4. Non-looping, this holds frame 3 and
    // returns -1; looping, it shows frame 0.
    if (!loop && frame >= count) {
      frame = count - 1;
      result = -1;
    } else {
      frame %= count;
      result = frame;
    }
    // Flip mirrors the origin across the box: width 20 and origin x 5 put left at x - 15 instead
    // of x - 5.
    int left = flip == 1 ? x - (w - a[2]) : x - a[2];
    int top = y - a[3];
    g.setColor(a[6]);
    g.fillRect(left, top, w, h);
    // Halves each channel; the mask clears the bit each channel takes from the one above it.
    // 0xFF8040 becomes 0x7F4020.
    g.setColor((a[6] >> 1) & 0x7F7F7F);
    g.fillRect(flip == 1 ? left : left + w - 3, top, 3, h);
    return result;
  }
}
