/*
 * Keeps a single static instance, shows the splash canvas on construction and forwards a few calls
 * to a ScreenManager created by normalStart. normalStart must run before ReturnBack,
 * setConnectType or RepairGame, since all three use that manager. The identity, proxy and purchase
 * methods are empty or return null, and the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
  protected final void destroyApp(boolean flag)
    throws MIDletStateChangeException {}

  protected final void pauseApp() {}

  public void startApp()
    throws MIDletStateChangeException {}

  /**
   * Flushes pending records before closing the stores, then tells the platform the MIDlet is
   * finished.
   */
  protected final void exitApp() {
    try {
        RecordCache.flushPending();
        RecordCache.closeAll();
        notifyDestroyed();
    } catch (MIDletStateChangeException midletstatechangeexception) {}
  }

  public GameMIDlet() {
    // Set before the canvas is built, so getInstance already returns this object during splash
    // setup.
    instance = this;
    initCanvas();
  }

  private void initCanvas() {
    gameCanvas = new SplashCanvas(this, gameData);
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  public void normalStart() {
    gameData = new ScreenManager();
  }

  public void getSessionID() {}

  public void ReturnBack(String s) {
    gameData.notifyTimeout(s);
  }

  public void setConnectType(byte connectType) {
    gameData.forwardKey(connectType);
  }

  public byte RepairGame() {
    return gameData.takePendingState();
  }

  public static GameMIDlet getInstance() {
    return instance;
  }

  public static String getUid() {
    return null;
  }

  public static String getSid() {
    return null;
  }

  public static void qbBuyGoods(Displayable displayable, String s, short word0, int i) {
  }

  public static void shenZhouFuBuyGoods(Displayable displayable, String s, short word0) {
  }

  public static void smsBuyGoods(Displayable displayable, String s, short word0) {
  }

  public static String getProxyServer() {
    return null;
  }

  private static GameMIDlet instance;
  private SplashCanvas gameCanvas;
  private ScreenManager gameData;
}
