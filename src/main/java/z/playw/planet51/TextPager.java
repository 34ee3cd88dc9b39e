package z.playw.planet51;

import javax.microedition.lcdui.Graphics;

import z.playw.ui.text.BitmapFont;

public final class TextPager {
  private GameState host;
  private int mode = 0, type = 0, result = 0;
  private BitmapFont font;
  private char[] text = new char[0], title = new char[0];
  private short[][] lines;
  private int top = 0, headerHeight = 0, width = 0, height = 0,
      innerTop = 0, innerBottom = 0, arrowWidth = 0, arrowHeight = 0, padX = 0, textTop = 0, textWidth = 0, textHeight = 0, footerY = 0;
  private int flags;
  private int scrollDirection = -1;
  private boolean scrollable = false, running;
  private int scrollOffset = 0;
  private int linesPerPage = 0;
  // Input buffer for mode 3
  private StringBuffer input = new StringBuffer();

  public final void paint(Graphics g) {
    g.setClip(0, 0, 360, 640);
    if (type == 0) {
      g.setColor(0xFF000000);
      if (mode == 5) {
        g.setClip(0, 0, host.getWidth(), host.getHeight());
        g.fillRect(0, 0, host.getWidth(), host.getHeight());
      } else
        g.fillRect(0, 0, 360, 640);
    } else if (type == 3)
      GameState.drawBackdrop(g);
    else if (type == 4)
      GameState.drawPanel(g, true);
    else
      GameState.drawPanel(g, false);
    if (title != null && title.length > 0) {
      GameState.fontRenderer.setStyle(1);
      GameState.fontRenderer.drawWrapped(g, title, 0, 4, 360, 20, Graphics.HCENTER | Graphics.VCENTER);
      GameState.fontRenderer.setStyle(0);
    }
    g.setClip(padX, textTop, textWidth, textHeight);
    if (mode == 1)
      font.setStyle(1);
    switch (mode) {
      case 0:
      case 1:
      case 2:
        if (scrollable)
          font.drawLines(g, text, lines, padX, textTop - scrollOffset % (font.lineHeight + font.lineGap), textWidth, Graphics.HCENTER, scrollOffset / (font.lineHeight + font.lineGap), linesPerPage + 1);
        else
          font.drawWrapped(g, text, padX, textTop, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
        font.drawWrapped(g, text, padX, textTop, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);
        break;
      case 4:
        int y = 270;
        GameState.fontRenderer.setStyle(1);
        for (int i = 0; i < GameState.highScores.length; i++) {
          // Highlight the current score
          if (PlayerController.totalScore == GameState.highScores[i])
            GameState.fontRenderer.setStyle(2);
          GameState.fontRenderer.draw(g, (i + 1) + ".", 17, y, Graphics.TOP | Graphics.LEFT);
          GameState.fontRenderer.draw(g, "" + GameState.highScores[i], 343, y, Graphics.TOP | Graphics.RIGHT);
          y += 25;
          if (PlayerController.totalScore == GameState.highScores[i])
            GameState.fontRenderer.setStyle(1);
        }
        GameState.fontRenderer.setStyle(0);
        break;
      case 5:
        g.setClip(0, 0, host.getWidth(), host.getHeight());
        font.drawLines(g, text, lines, padX, textTop + 2 - scrollOffset % (font.lineHeight + font.lineGap), host.getWidth(), Graphics.HCENTER, scrollOffset / (font.lineHeight + font.lineGap), linesPerPage + 2);
        break;
    }
    if (mode == 1)
      font.setStyle(0);
    g.setClip(0, 0, 360, 640);
    switch (mode) {
      case 3:
        g.drawRect(4, footerY, 351, 15);
        font.drawWrappedString(g, input.toString(), 4, footerY, 352, 16, Graphics.HCENTER | Graphics.VCENTER);
        break;
    }

    // Scroll arrows above and below the text
    if (scrollable) {
      g.setColor(0xFF000000);
      for (int i = 0; i < arrowHeight; i++) {
        int w = arrowWidth - (i << 1);
        int x = (360 - w) >> 1;
        if (scrollOffset > 0)
          g.drawLine(x, innerTop + arrowHeight - 1 - i, x + w - 1, innerTop + arrowHeight - 1 - i);
        if (scrollOffset < (lines.length - linesPerPage) * (font.lineHeight + font.lineGap))
          g.drawLine(x, innerBottom - arrowHeight + i, x + w - 1, innerBottom - arrowHeight + i);
      }
    }
    if ((mode != 2) && (mode != 5))
      GameState.drawFrame(g, flags);
  }

  private TextPager(int mode, int type, char[] text, char[] title, BitmapFont f, GameState host, int flags) {
    this.mode = mode;
    this.type = type;
    this.text = text;
    this.title = title;
    this.flags = flags;
    this.font = f;
    this.host = host;

    switch (type) {
      case 0:
        headerHeight = 0;
        top = 0;
        width = 360;
        height = 640 - top - 20;
        break;
      case 1:
      case 2:
        headerHeight = 0;
        top = 24;
        break;
      case 3:
        headerHeight = 0;
        top = GameState.topMargin;
        break;
      case 4:
        headerHeight = 0;
        top = 24;
        if (mode == 4) {
          GameState.boxX1 = 114;
          GameState.boxY1 = 245;
          GameState.boxX2 = 114;
          GameState.boxY2 = 395;
        }
        break;
    }
    width = 360;
    height = 640 - top - 20;
    if (type == 3)
      height = GameState.screenHeight - GameState.topMargin;
    innerTop = top + 2;
    innerBottom = top + height - 2;
    arrowHeight = 5;
    arrowWidth = arrowHeight << 1;
    padX = 2;
    textTop = innerTop + arrowHeight + 2;
    textWidth = width - 4;
    textHeight = height - 4 - (arrowHeight << 1) - 4;

    lines = font.wrapLines(text, textWidth);
    int contentHeight = lines.length * (font.lineHeight + font.lineGap) - font.lineGap;
    scrollDirection = -1;
    if (contentHeight > textHeight) {
      scrollable = true;
    }
    linesPerPage = textHeight / (font.lineHeight + font.lineGap);
    switch (type) {
      case 2:
        textTop += (textHeight - contentHeight - 16 - 8) >> 1;
        footerY = textTop + contentHeight + 8;
        break;
    }
  }

  public static int show(int mode, int type, char[] text, char[] title, BitmapFont f, GameState host, int flags) {
    host.pager = new TextPager(mode, type, text, title, f, host, flags);
    host.pager.runLoop();
    int result = host.pager.result;
    host.pager = null;
    System.gc();
    return result;
  }

  /* Full-screen pager in mode 5; only text, font and host are used */
  public static int showTransient(int mode, int type, char[] text, char[] title, BitmapFont f, GameState host, int flags) {
    GameState.activePager = new TextPager(5, 0, text, null, f, host, 0);
    GameState.activePager.runLoop();
    int result = GameState.activePager.result;
    GameState.activePager = null;
    System.gc();
    return result;
  }

  private void removeLast() {
    if (input.length() > 0) {
      input.deleteCharAt(input.length() - 1);
      return;
    }
    running = false;
  }

  private void scrollDown() {
    scrollOffset += 2;
    if (scrollOffset >= (lines.length - linesPerPage) * (font.lineHeight + font.lineGap))
      scrollOffset = (lines.length - linesPerPage) * (font.lineHeight + font.lineGap);
  }

  private void scrollUp() {
    scrollOffset -= 2;
    if (scrollOffset < 0)
      scrollOffset = 0;
  }

  private void runLoop() {
    /* Reset input handler */
    GameState.keys.reset();
    GameState.lastFrameTime = System.currentTimeMillis();
    GameState.frameAccum = 0;

    running = true;
    while (running && GameState.gameRunning) {
      GameState.repaintNeeded = false;

      GameState.frameAccum += GameState.elapsedTime();
      // Fixed 50 ms update steps
      while (GameState.frameAccum > 50 && running) {
        GameState.repaintNeeded = true;

        if (!GameState.isLandscape(host.getWidth(), host.getHeight()) && mode == 5)
          running = false;
        else if (GameState.isLandscape(host.getWidth(), host.getHeight()) && mode != 5) {
          host.suspend();
          GameState.frameAccum -= 50;
          continue;
        }

        if (scrollable) {
          if (scrollDirection == 1)
            scrollUp();
          else if (scrollDirection == 2)
            scrollDown();
        }

        switch (mode) {
          case 3:
            if (input.length() == 0)
              flags = 4;
            else if (input.length() < 3)
              flags = 8;
            else if (input.length() >= 3)
              flags = 9;
            break;
        }

        GameState.frameAccum -= 50;
      }

      if (GameState.repaintNeeded) {
        host.repaint();
        host.serviceRepaints();
      }

      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (host.pointerDown) {
        // Soft-key row at the bottom of the screen
        if (host.pointerY > 609) {
          if (host.pointerPhase == 2) {
            if (host.pointerX < 180) {
              switch (mode) {
                case 0:
                case 3:
                  if ((flags & 1) == 1)
                    running = false;
                  break;
                case 1:
                case 2:
                case 4:
                case 5:
                  result = 1;
                  running = false;
                  break;
              }
            } else {
              switch (mode) {
                case 0:
                  if ((flags & 4) == 4)
                    running = false;
                  break;
                case 1:
                  result = 2;
                  running = false;
                  break;
                case 3:
                  removeLast();
                  break;
              }
            }
            host.consumePointer();
          }
        } else {
          // Drag to scroll
          if (host.prevPointerY >= 0 && host.pointerY >= 0) {
            scrollOffset += (host.prevPointerY - host.pointerY);
            host.prevPointerY = host.pointerY;
            if (scrollOffset < 0)
              scrollOffset = 0;
            if (scrollOffset >= (lines.length - linesPerPage) * (font.lineHeight + font.lineGap))
              scrollOffset = Math.max(0, (lines.length - linesPerPage) * (font.lineHeight + font.lineGap));
          }
        }
      }
      if (GameState.keys != null) {
        while (GameState.keys.hasPending) {
          scrollDirection = -1;
          char key = GameState.keys.nextChar();
          switch (GameState.keys.state) {
            case 0:
              switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                  switch (mode) {
                    case 0:
                    case 3:
                    case 4:
                      if ((flags & 1) == 1)
                        running = false;
                      break;
                    case 1:
                      result = 1;
                      running = false;
                      break;
                  }
                  break;
                case '\u0001':
                  switch (mode) {
                    case 0:
                      if ((flags & 4) == 4)
                        running = false;
                      break;
                    case 1:
                      result = 2;
                      running = false;
                      break;
                    case 3:
                      removeLast();
                      break;
                  }
                  break;
                case '\u0005':
                case '2':
                  if (scrollable) {
                    scrollDirection = 1;
                    scrollUp();
                  }
                  break;
                case '\u0006':
                case '8':
                  if (scrollable) {
                    scrollDirection = 2;
                    scrollDown();
                  }
                  break;
                case '\t':
                  if (mode == 3)
                    removeLast();
                  break;
              }
              break;
            case 1:
              scrollDirection = -1;
              break;
          }
        }
        GameState.keys.state = -100;
      }
    }
    GameState.keys.reset();
  }
}
