package z.playw.planet51;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import z.playw.engine.io.ResourceStore;
import z.playw.engine.io.TextData;
import z.playw.ui.text.BitmapFont;

/**
 * The game itself: the menu, the level, the view, the input and the loop that runs them in 50 ms
 * steps. The map is 8 rows of 32 pixel tiles at the top of the screen; the numbers below it.
 */
public final class GameState extends Canvas implements Runnable {
  // Time and loop
  static long animTime, frameTime, lastFrameTime, frameAccum;
  static boolean gameRunning = true, repaintNeeded, debug, gameOver;
  private static int debugLeft, debugRight, debugTop, debugBottom;

  // Level
  static int level, levelCount, zone;
  static int[] levelGoals, levelKinds, zoneTypes;
  static byte[] tileMap, tileTypes;
  static int mapColumns, levelWidth, bottomLimit, rightLimit;
  static boolean tileChanged;
  static int screenState;
  private static int endSteps;
  private static byte[] loadedData;
  private static int[] loadedParams;
  private static int startColumn;

  // View
  static int cameraX, cameraY = 0, screenOffsetX = 0, viewportX = 0, viewportY = 0;
  static int viewportHeight = 256, viewWidth = 360, screenHeight = 640, topMargin = 296;

  // Input
  static boolean keyLeft, keyRight, keyRightAlt, keyUp, keyDown, keyJump, jumpPressed, jumpHeld, keyFire, keyRun;
  static KeyQueue keys = new KeyQueue();

  // Score and pickups
  static int score, coinCount, flagsTaken, bonusCount, hitCount;
  static int[] highScores = new int[5];
  static long markTime;
  static int markY;
  static boolean bounceOn;
  static int bounceX, bounceScale, bounceVelX, bounceVelY;

  // Pages
  static BitmapFont font, fontRenderer;
  static TextPager activePager;
  static int boxX1, boxY1, boxX2, boxY2;
  static int baseOffset = 160;
  TextPager pager;
  MIDlet midlet;
  private final ItemListReader menu = new ItemListReader();
  private int selected;
  private boolean menuShown;
  boolean pointerDown;
  int pointerPhase, pointerX = -1, pointerY = -1, prevPointerY = -1;

  public GameState() {
    setFullScreenMode(true);
    font = fontRenderer = new BitmapFont();
    while (ResourceStore.instance().load("level" + levelCount + ".txt") != null)
      levelCount++;
    levelGoals = new int[levelCount];
    levelKinds = new int[levelCount];
    zoneTypes = new int[levelCount];
    loadLevel(0);
    menu.readItems(new DataInputStream(new ByteArrayInputStream(ResourceStore.instance().load("menu.dat"))));
  }

  /** The menu, and what its entries open, until the game is left. */
  public void run() {
    while (gameRunning) {
      switch (menuChoice()) {
        case 0:
          newGame();
          play();
          if (gameOver)
            showGameOver();
          break;
        case 1:
          TextPager.show(0, 1, HELP.toCharArray(), "Help".toCharArray(), fontRenderer, this, 5);
          break;
        case 2:
          TextPager.show(4, 4, new char[0], "High scores".toCharArray(), fontRenderer, this, 1);
          break;
        case 3:
          if (TextPager.show(1, 1, "Leave the game?".toCharArray(), null, fontRenderer, this, 5) == 1) {
            gameRunning = false;
            if (midlet != null)
              midlet.notifyDestroyed();
          }
          break;
      }
    }
  }

  /** Shows the menu until an entry is opened, by the keys or by a tap, and returns its value. */
  int menuChoice() {
    menuShown = true;
    keys.reset();
    consumePointer();
    int choice = -1;
    int count = menu.items.size();
    while (choice < 0 && gameRunning) {
      if (isLandscape(getWidth(), getHeight()))
        suspend();
      while (keys.hasPending) {
        char key = keys.nextChar();
        if (keys.state != 0)
          continue;
        if (key == '\u0005' || key == '2')
          selected = (selected + count - 1) % count;
        else if (key == '\u0006' || key == '8')
          selected = (selected + 1) % count;
        else if (key == '\0' || key == '\u0002' || key == '5')
          choice = item(selected).value;
      }
      if (pointerDown && pointerPhase == 2) {
        if (pointerY > 609 && pointerX < 180)
          choice = item(selected).value;
        for (int i = 0; i < count; i++) {
          ItemRecord box = item(i);
          if (pointerX >= box.x && pointerX < box.right && pointerY >= box.y && pointerY < box.bottom) {
            selected = i;
            choice = box.value;
          }
        }
        consumePointer();
      }
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }
    menuShown = false;
    return choice;
  }

  private ItemRecord item(int index) {
    return (ItemRecord) menu.items.elementAt(index);
  }

  /** The frameless message with the score, then the high-score table with the score in it. */
  void showGameOver() {
    String text = (PlayerController.lives > 0 ? "All levels done" : "Game over") + "\n\nScore " + PlayerController.totalScore;
    TextPager.show(2, 0, text.toCharArray(), null, fontRenderer, this, 0);
    addHighScore(PlayerController.totalScore);
    TextPager.show(4, 4, new char[0], "High scores".toCharArray(), fontRenderer, this, 1);
  }

  /** Puts the score in its place among the best scores, highest first, if it is one of them. */
  static void addHighScore(int points) {
    for (int i = 0; i < highScores.length; i++) {
      if (points > highScores[i]) {
        System.arraycopy(highScores, i, highScores, i + 1, highScores.length - i - 1);
        highScores[i] = points;
        return;
      }
    }
  }

  /**
   * Runs fixed 50 ms steps until the game is over, or the player leaves it with the back key.
   */
  void play() {
    lastFrameTime = System.currentTimeMillis();
    frameAccum = 0;
    while (gameRunning && !gameOver) {
      if (isLandscape(getWidth(), getHeight()))
        suspend();
      while (keys.hasPending) {
        if (keys.nextChar() == '\u0001' && keys.state == 0) {
          if (TextPager.show(1, 3, "Leave this game?".toCharArray(), null, fontRenderer, this, 5) == 1)
            return;
          lastFrameTime = System.currentTimeMillis();
          frameAccum = 0;
        }
      }
      frameAccum += elapsedTime();
      while (frameAccum > 50 && gameRunning && !gameOver) {
        step();
        frameAccum -= 50;
        repaintNeeded = true;
      }
      if (repaintNeeded) {
        repaintNeeded = false;
        repaint();
        serviceRepaints();
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }
  }

  static void step() {
    animTime = frameTime = System.currentTimeMillis();
    if (PlayerController.freezeTimer > 0)
      PlayerController.freezeTimer--;
    PlayerController.update();
    EntityManager.updateEntities();
    EntityManager.updateLevelTimer();
    updateCamera();
    jumpPressed = false;
    // The level is won: 4 seconds on, the next level starts, or after the last one the game ends.
    if (screenState == 5 && ++endSteps >= 80) {
      if (level + 1 < levelCount)
        loadLevel(level + 1);
      else
        gameOver = true;
    } else if (PlayerController.lives <= 0) {
      gameOver = true;
    }
  }

  /** Starts a new game on level 0. */
  static void newGame() {
    gameOver = false;
    score = 0;
    coinCount = bonusCount = hitCount = 0;
    PlayerController.lives = 3;
    PlayerController.ammo = 0;
    PlayerController.totalScore = 0;
    PlayerController.shieldUp = PlayerController.shieldPending = false;
    PlayerController.shieldTimer = 0;
    loadLevel(0);
  }

  /** Milliseconds since the last call. */
  static long elapsedTime() {
    long now = System.currentTimeMillis();
    long elapsed = now - lastFrameTime;
    lastFrameTime = now;
    return elapsed;
  }

  /**
   * Reads a level file into the map, its types and entities, and records its kind, zone type and
   * goal. See the README for the format.
   */
  static void readLevel(int index) {
    TextData in = new TextData(ResourceStore.instance().load("level" + index + ".txt"));
    mapColumns = in.nextInt();
    levelKinds[index] = in.nextInt();
    zoneTypes[index] = in.nextInt();
    levelGoals[index] = in.nextInt();
    EntityManager.timeLimit = in.nextInt();
    startColumn = in.nextInt();
    tileTypes = new byte[in.nextInt()];
    for (int i = 0; i < tileTypes.length; i++)
      tileTypes[i] = (byte) in.nextInt();
    tileMap = new byte[8 * mapColumns];
    for (int row = 0; row < 8; row++) {
      String line = in.next();
      for (int col = 0; col < mapColumns; col++) {
        char c = line.charAt(col);
        tileMap[col + row * mapColumns] = (byte) (c == '.' ? 0 : c - '0');
      }
    }
    int count = in.nextInt();
    byte[] data = new byte[count * 4];
    int[] params = new int[4096];
    int used = 0;
    for (int i = 0; i < count; i++) {
      data[i * 4] = (byte) in.nextInt();
      data[i * 4 + 1] = (byte) (in.nextInt() << 5 | used >> 8);
      data[i * 4 + 2] = (byte) in.nextInt();
      data[i * 4 + 3] = (byte) used;
      for (int n = in.nextInt(); n > 0; n--)
        params[used++] = (byte) in.nextInt();
    }
    loadedData = data;
    // Spare bytes at the end: an entity with fewer bytes than its type reads reads past its own.
    loadedParams = new int[used + 16];
    System.arraycopy(params, 0, loadedParams, 0, used);
  }

  /** Loads a level and puts the player at its start. */
  static void loadLevel(int index) {
    level = index;
    zone = index;
    readLevel(index);
    levelWidth = mapColumns * 32;
    rightLimit = levelWidth;
    bottomLimit = 8 * 32;
    screenState = 0;
    endSteps = 0;
    PlayerController.startX = startColumn * 32 + 16 << 8;
    PlayerController.chooseSprite();
    EntityManager.loadLevelSprites(index);
    // respawn() takes a life; starting a level does not.
    PlayerController.lives++;
    PlayerController.respawn();
  }

  static int kindOfLevel(int index) {
    return levelKinds[index];
  }

  /** Each level is a zone of its own. */
  static int zoneType(int index) {
    return zoneTypes[index];
  }

  /** Puts the level's entities back as they were loaded. */
  static void resetObjects() {
    EntityManager.entityData = new byte[loadedData.length];
    System.arraycopy(loadedData, 0, EntityManager.entityData, 0, loadedData.length);
    EntityManager.entityParams = new int[loadedParams.length];
    System.arraycopy(loadedParams, 0, EntityManager.entityParams, 0, loadedParams.length);
    EntityManager.entityCount = loadedData.length / 4;
    EntityManager.firstVisible = 0;
    EntityManager.lastVisible = 0;
  }

  /** Restarts what the level counts: flags, bonus time and the switch. */
  static void restartLevel() {
    flagsTaken = 0;
    EntityManager.bonusTime = 0;
    EntityManager.holdTimer = 0;
    markTime = 0;
  }

  /** Tiles are drawn afresh every frame, so a changed tile needs nothing more. */
  static void markTile(int col, int row0, int row1) {
  }

  /** Keeps the player in the middle of the view, within the level. */
  static void updateCamera() {
    cameraX = PlayerController.x - (viewWidth >> 1);
    if (cameraX > levelWidth - viewWidth)
      cameraX = levelWidth - viewWidth;
    if (cameraX < 0)
      cameraX = 0;
  }

  protected void paint(Graphics g) {
    if (activePager != null) {
      activePager.paint(g);
      return;
    }
    if (pager != null) {
      pager.paint(g);
      return;
    }
    if (menuShown) {
      drawBackdrop(g);
      for (int i = 0; i < menu.items.size(); i++) {
        ItemRecord box = item(i);
        fontRenderer.setStyle(i == selected ? 2 : 0);
        fontRenderer.draw(g, box.name, (box.x + box.right) / 2, (box.y + box.bottom) / 2, Graphics.BASELINE | Graphics.HCENTER);
        if (i == selected)
          g.drawRect(box.x, box.y, box.right - box.x, box.bottom - box.y);
      }
      fontRenderer.setStyle(0);
      drawFrame(g, 1);
      return;
    }
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0x203040);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setClip(0, viewportY, viewWidth, viewportHeight);
    g.setColor(0x80C0F0);
    g.fillRect(0, viewportY, viewWidth, viewportHeight);
    for (int col = cameraX / 32; col <= (cameraX + viewWidth) / 32 && col < mapColumns; col++) {
      for (int row = 0; row < 8; row++) {
        int type = tileTypes[tileMap[col + row * mapColumns] & 0x7F];
        if (type > 0) {
          g.setColor(TILE_COLOURS[type % TILE_COLOURS.length]);
          g.fillRect(col * 32 - cameraX + viewportX, row * 32 + viewportY, 32, 32);
          g.setColor(0x302010);
          g.drawRect(col * 32 - cameraX + viewportX, row * 32 + viewportY, 31, 31);
        }
      }
    }
    EntityManager.paintEntities(g);
    EntityManager.paintNearEntities(g);
    PlayerController.render(g);
    EntityManager.paintOverlayEntities(g);
    EntityManager.paintPopups(g);
    g.setClip(0, 0, getWidth(), getHeight());
    String seconds = "" + EntityManager.remainingSeconds;
    font.draw(g, "Score " + score, 8, viewportHeight + 8, Graphics.TOP | Graphics.LEFT);
    font.draw(g, "Lives " + PlayerController.lives, 352, viewportHeight + 8, Graphics.TOP | Graphics.RIGHT);
    font.draw(g, "Time " + EntityManager.remainingMinutes + ":" + (seconds.length() < 2 ? "0" : "") + seconds, 8, viewportHeight + 32, Graphics.TOP | Graphics.LEFT);
    font.draw(g, "Ammo " + PlayerController.ammo, 352, viewportHeight + 32, Graphics.TOP | Graphics.RIGHT);
  }

  private static final int[] TILE_COLOURS = { 0, 0xC09060, 0x806040, 0x605850, 0xB0E0F0, 0x70A040 };

  static void setDebugBox(int left, int right, int top, int bottom) {
    debugLeft = left;
    debugRight = right;
    debugTop = top;
    debugBottom = bottom;
  }

  /** Outlines the player's box from setDebugBox. */
  static void drawDebug(Graphics g) {
    int x = PlayerController.x - cameraX + viewportX;
    int y = PlayerController.y + viewportY;
    g.setColor(0xFF0000);
    g.drawRect(x + debugLeft, y + debugBottom, debugRight - debugLeft, debugTop - debugBottom);
  }

  /** Plays effect animation kind from start on, shifted up by offset. */
  static void drawEffect(Graphics g, int kind, long time, int offset, long start, int x, int y) {
    EntityManager.effectSprites.draw(g, kind, time - start, x, y + offset, (byte) 0, false);
  }

  private static final String HELP = ""
      + "Run to the end of each level and jump onto the goal before the time runs out. Some levels end when all their flags are taken.\n"
      + "\n"
      + "Keys\n"
      + "Left and right (4, 6): walk and turn.\n"
      + "Fire key (5): jump. Up (2) in a jump: rise a little more.\n"
      + "Down (8): duck.\n"
      + "0: fire, when there is something to fire.\n"
      + "Back: leave the game.\n"
      + "\n"
      + "The three characters\n"
      + "The first throws: pick up ammo first, then stand still a moment before firing. Falling onto an enemy stomps it, and stomps in quick turn score more.\n"
      + "The second takes a fire pickup, then 0 holds a stance that throws a shot back at the turret that fired it.\n"
      + "The third is small and jumps low; it has to take every flag in time.\n"
      + "\n"
      + "Pickups\n"
      + "A life; ammo or fire; a flag; a bonus of 100 points; a shield that takes one hit; protection that breaks every enemy it touches for ten seconds; extra time.\n"
      + "\n"
      + "On the way\n"
      + "Platforms carry you; some fall soon after you stand on them, and come back. Swings catch you in a jump: left and right swing them, the fire key lets go. Blocks can be pushed. A switch is where you come back after a life is lost. Wind pushes you back.\n"
      + "\n"
      + "An enemy that touches you costs a life, unless a shield or protection is up. So does a fall into a pit, or the time running out.";

  // Key codes of the soft keys and the clear key on the emulated phone
  private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

  protected void keyPressed(int keyCode) {
    setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    setKey(keyCode, false);
  }

  /** Sets the play keys, and queues the key for the pages. */
  private void setKey(int keyCode, boolean down) {
    char key = (char) keyCode;
    int action = 0;
    if (keyCode == SOFT_LEFT)
      key = '\0';
    else if (keyCode == SOFT_RIGHT)
      key = '\u0001';
    else if (keyCode == CLEAR)
      key = '\t';
    else if (keyCode == KEY_NUM6)
      keyRightAlt = down;
    else if (keyCode == KEY_NUM0)
      keyFire = down;
    else if (keyCode == KEY_POUND)
      keyRun = down;
    else if (keyCode < 0 || keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
      action = getGameAction(keyCode);
    switch (action) {
      case LEFT:
        keyLeft = down;
        break;
      case RIGHT:
        keyRight = down;
        break;
      case UP:
        keyUp = down;
        key = '\u0005';
        break;
      case DOWN:
        keyDown = down;
        key = '\u0006';
        break;
      case FIRE:
        if (down && !keyJump)
          jumpPressed = true;
        keyJump = jumpHeld = down;
        key = '\u0002';
        break;
    }
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      key = (char) keyCode;
    keys.add(key, down ? 0 : 1);
  }

  protected void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;
    prevPointerY = y;
    pointerPhase = 0;
    pointerDown = true;
  }

  protected void pointerDragged(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerPhase = 1;
  }

  protected void pointerReleased(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerPhase = 2;
  }

  void consumePointer() {
    pointerDown = false;
    pointerPhase = 0;
    pointerX = pointerY = prevPointerY = -1;
  }

  /** True while the screen is wider than high, when the game asks to be turned upright. */
  static boolean isLandscape(int width, int height) {
    return width > height;
  }

  /** Shows the rotate notice until the screen is upright again. */
  void suspend() {
    TextPager.showTransient(5, 0, "Turn the phone upright to go on.".toCharArray(), null, fontRenderer, this, 0);
    lastFrameTime = System.currentTimeMillis();
    frameAccum = 0;
  }

  static void drawBackdrop(Graphics g) {
    g.setColor(0x203040);
    g.fillRect(0, 0, 360, 640);
  }

  /** A framed panel also draws the line from (boxX1, boxY1) to (boxX2, boxY2). */
  static void drawPanel(Graphics g, boolean framed) {
    g.setColor(0x6080B0);
    g.fillRect(0, 0, 360, 640);
    if (framed) {
      g.setColor(0xFFFFFF);
      g.drawLine(boxX1, boxY1, boxX2, boxY2);
    }
  }

  /** The soft-key row: select on the left when flags has 1, back on the right when it has 4. */
  static void drawFrame(Graphics g, int flags) {
    g.setColor(0x101820);
    g.fillRect(0, 620, 360, 20);
    if ((flags & 1) != 0)
      fontRenderer.draw(g, "Select", 8, 638, Graphics.BASELINE | Graphics.LEFT);
    if ((flags & 4) != 0)
      fontRenderer.draw(g, "Back", 352, 638, Graphics.BASELINE | Graphics.RIGHT);
  }
}
