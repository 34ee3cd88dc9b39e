package z.playw.ui.text;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and wraps text. The glyph art is missing, so the letters come from the device font; the
 * line breaking is the font's own. Anchors are the Graphics constants.
 */
public final class BitmapFont {
  private static final int[] COLOURS = { 0xFFFFFF, 0xFFE070, 0xFF8040 };
  private final Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private final Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private Font font = plain;
  private int style = 0;
  /**
   * Measured from the plain font, for bold lines as well.
   */
  public int lineHeight = plain.getHeight();
  public int lineGap = 2;

  /** 0 normal, 1 title, 2 highlight. */
  public void setStyle(int style) {
    this.style = style;
    // Any style other than 0 is bold.
    font = style == 0 ? plain : bold;
  }

  /**
   * Breaks the text into lines no wider than width, at spaces and at line feeds. Each line is
   * {start, end} in the text.
   */
  public short[][] wrapLines(char[] text, int width) {
    // Each line takes at least one character or line feed, so there are never more lines than
    // characters, plus one.
    short[][] lines = new short[text.length + 1][];
    int count = 0;
    int start = 0;
    while (start < text.length) {
      int end = start;
      int lastSpace = -1;
      while (end < text.length && text[end] != '\n') {
        if (text[end] == ' ')
          lastSpace = end;
        // end > start keeps at least one character on every line, even one wider than width, so
        // wrapping always advances.
        if (font.charsWidth(text, start, end - start + 1) > width && end > start) {
          // The break falls at the last space after the line start. Without one, the word is cut
          // before the character that overflows.
          if (lastSpace > start)
            end = lastSpace;
          break;
        }
        end++;
      }
      lines[count++] = new short[] { (short) start, (short) end };
      // Skips the line feed or space the line ended on, so the next line does not start with it.
      start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
    }
    short[][] result = new short[count][];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  /**
   * Draws count lines from firstLine on, the first at y, each placed across x to x + width by
   * the horizontal part of the anchor.
   */
  public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int firstLine, int count) {
    g.setFont(font);
    g.setColor(COLOURS[style]);
    for (int i = firstLine; i < lines.length && i < firstLine + count; i++) {
      // Lines before 0 are not drawn, but they still move y down.
      if (i >= 0) {
        int length = lines[i][1] - lines[i][0];
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0)
          lineX = x + (width - font.charsWidth(text, lines[i][0], length)) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
          lineX = x + width - font.charsWidth(text, lines[i][0], length);
        g.drawChars(text, lines[i][0], length, lineX, y, Graphics.TOP | Graphics.LEFT);
      }
      y += lineHeight + lineGap;
    }
  }

  /** Wraps the text to w and places the block in the box by the anchor. */
  public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
    short[][] lines = wrapLines(text, w);
    // The gap after the last line is not counted: 3 lines of height 16 with gap 2 make 52.
    int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
    if ((anchor & Graphics.VCENTER) != 0)
      y += (h - blockHeight) / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y += h - blockHeight;
    drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
  }

  public void drawWrappedString(Graphics g, String text, int x, int y, int w, int h, int anchor) {
    drawWrapped(g, text.toCharArray(), x, y, w, h, anchor);
  }

  /** Draws one line at the anchor point. */
  public void draw(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(font);
    g.setColor(COLOURS[style]);
    g.drawString(text, x, y, anchor);
  }
}
