import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. Reads the theme number and screen mode from the JAD, builds the
 * theme and shows the progress-and-text screen, while its own thread counts nowproc to 100.
 */
public final class Midlet extends MIDlet implements Runnable {
  public static int gnum=0;
  public static int mode=ProgressTextCanvas.MODE_LIST;
  public static int nowproc=0;
  private ProgressTextCanvas canvas;

  public void startApp() {
    // startApp runs again after every resume; the guard keeps one canvas and one counting thread,
    // and reads the JAD once.
    if(canvas == null) {
      gnum=readInt("gnum", gnum);
      mode=readInt("mode", mode);
      // BackgroundCanvas sets the theme colours, so it comes before the first paint.
      new BackgroundCanvas();
      canvas=new ProgressTextCanvas();
      canvas.setBody(getAppProperty("MIDlet-Name"));
      canvas.setHeader(getAppProperty("MIDlet-Description"));
      new Thread(this).start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  /**
   * Stands for the work whose progress the bar shows: one percent every 100 ms. The canvas's own
   * refresh thread shows each step.
   */
  public void run() {
    // nowproc is static and shared with the canvas; the loop leaves it at exactly 100, the value
    // the test waits for.
    for(nowproc=0; nowproc<100; ++nowproc) {
      try {
        Thread.sleep(100);
      }
      catch(Exception ex) {}
    }
  }

  // A missing or non-numeric property keeps the default.
  private int readInt(String key, int value) {
    try {
      return Integer.parseInt(getAppProperty(key).trim());
    }
    catch(Exception ex) {
      return value;
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }
}
