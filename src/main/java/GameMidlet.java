import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameCanvas and runs its loop on a thread of its own. The loop calls exitGame
 * once the player chooses Exit.
 */
public class GameMidlet extends MIDlet {
  protected void startApp() {
    GameCanvas canvas = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    // The loop runs on a thread of its own so that startApp can return to the host at once.
    new Thread(canvas).start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public void exitGame() {
    notifyDestroyed();
  }
}
