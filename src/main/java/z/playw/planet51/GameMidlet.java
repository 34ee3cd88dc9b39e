package z.playw.planet51;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows GameState and runs its loop on a thread of its own.
 */
public final class GameMidlet extends MIDlet {
  private GameState game;

  protected void startApp() {
    // startApp runs again after each pause; the game and its thread are made only once.
    if (game == null) {
      game = new GameState();
      game.midlet = this;
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // The loop thread checks this flag and ends.
    GameState.gameRunning = false;
  }
}
