/*
 * Forwards the MIDlet lifecycle to DisplayMetrics: the first startApp stores this instance and
 * calls controlGame(1), later starts call controlGame(3), pause calls controlGame(2), and destroy
 * stops the game.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {

  public void startApp() throws MIDletStateChangeException {
    if (DisplayMetrics.midlet == null) {
      DisplayMetrics.midlet = this;
      DisplayMetrics.controlGame(1);
    }
    else {
      DisplayMetrics.controlGame(3);
    }
  }

  public void pauseApp() {
    DisplayMetrics.controlGame(2);
    notifyPaused();
  }
  
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    DisplayMetrics.stopGame();
  }
  
}
