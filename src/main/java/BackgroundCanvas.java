/*
 * Sorts the screen width into a size class, loads a background JPEG chosen by Midlet.gnum and
 * stretches it to fill the screen. It also builds barFillStrip: the centre pixel of that image
 * stretched to one font line by screen width. ProgressTextCanvas reads both static images when it
 * paints, and its colour theme is set at the end of the constructor. If the image fails to load,
 * both images stay null and the other canvas falls back to flat colours. This canvas's own paint
 * draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundCanvas extends Canvas {
  private static String PATH_PREFIX="/";
  private static String IMAGE_SUFFIX=".jpg";
  public static Image background;
  public static Image barFillStrip;
  /**
   * 0 when the width is not positive, 1 for widths 1–128, 2 for 129–176, 3 above 176;
   * ProgressTextCanvas treats any value above 1 as a larger screen.
   */
  public static int sizeClass=0;
  private static int screenWidth;
  private static int screenHeight;
  private static Font font;
  private static int fontHeight;
  
  public BackgroundCanvas() {
    screenWidth=this.getWidth();
    screenHeight=this.getHeight();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    fontHeight = font.getHeight();
    try {
      if (screenWidth>0 && screenWidth<129) {
        sizeClass=1;
      }
      else if (screenWidth>128 && screenWidth<177) {
        sizeClass=2;
      }
      else if (screenWidth>176) {
        sizeClass=3;
      }
    }
    catch(Exception ex) {
    }
    // Old images are dropped and collected before the new load, so two full-screen images never
    // need to be held at once.
    background=null;
    barFillStrip=null;
    System.gc();
    try {
      // With gnum 3 the resource is "/ui_background3.jpg"; any failure leaves background null.
      background=Image.createImage(PATH_PREFIX+"ui_background"+Midlet.gnum+IMAGE_SUFFIX);
    } catch(Throwable t) {
    }
    if(background != null) {
      background=scaleImage(background,screenWidth,screenHeight);
      // Scaling to 1x1 samples only the centre pixel, because each axis starts half a source span
      // in, so the strip is one solid colour.
      barFillStrip=scaleImage(scaleImage(background,1,1),screenWidth,fontHeight);
    }
    ProgressTextCanvas.applyTheme();
    System.gc();
  }

  // Nearest-neighbour scaling: stretch columns first, then rows.
  private static Image scaleImage(Image src, int targetWidth, int targetHeight) {
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();
    if(src != null) {
      Image stretched=Image.createImage(targetWidth, srcHeight);
      Graphics stretchedGraphics = stretched.getGraphics();
      // The ratio is 16.16 fixed point. Width 100 to 200 gives xRatio 32768 and sx starting at
      // 16384, so target columns 0, 1, 2 read source columns 0, 0, 1. A zero target size divides
      // by zero.
      int xRatio = (srcWidth << 16) / targetWidth;
      int sx = xRatio / 2;
      for(int x=0; x<targetWidth; ++x) {
        stretchedGraphics.setClip(x, 0, 1, srcHeight);
        // Offsetting the image places source column sx>>16 under the one-pixel clip.
        stretchedGraphics.drawImage(src, x - (sx >> 16), 0, Graphics.TOP|Graphics.LEFT);
        sx += xRatio;
      }
      Image scaled=Image.createImage(targetWidth, targetHeight);
      Graphics scaledGraphics = scaled.getGraphics();
      int yRatio = (srcHeight << 16) / targetHeight;
      int sy = yRatio / 2;
      for(int y=0; y<targetHeight; ++y) {
        scaledGraphics.setClip(0, y, targetWidth, 1);
        scaledGraphics.drawImage(stretched, 0, y - (sy >> 16), Graphics.TOP|Graphics.LEFT);
        sy += yRatio;
      }
      System.gc();
      return scaled;
    }
    return null;
  }

  /**
   * The clip is reset but nothing is drawn; visible output comes from ProgressTextCanvas.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, this.getWidth(), this.getHeight());
    
  }
}
