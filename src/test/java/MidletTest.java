/*
 * Drives Midlet end to end, then checks ProgressTextCanvas output pixel by pixel. startMidlet
 * writes a JAD with gnum 3 and mode 2, starts the headless host once for the whole class, waits
 * for nowproc to reach 100, and records what startup produced. Each test then sets the theme,
 * builds a fresh canvas, paints it into an off-screen image and compares RGB values. The theme,
 * sizeClass and nowproc are static, so they carry over between tests; the image-theme test puts
 * theme 0 back, and the sizeClass test puts 2 back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Midlet from a JAD in MicroEmulator's headless host, then paints canvases into images and
 * reads their pixels. The default device is 176 px wide.
 */
public class MidletTest {
  /**
   * The same text goes into the JAD and into the expected canvas, so a pixel match shows that
   * MIDlet-Description reached the header.
   */
  private static final String DESCRIPTION="Working, please wait.";
  private static ProgressTextCanvas shown;
  /**
   * These are copied right after startup because later tests overwrite Midlet's statics.
   */
  private static int startGnum;
  private static int startMode;
  private static int startProc;

  @BeforeClass
  public static void startMidlet() throws Exception {
    File jad=File.createTempFile("test", ".jad");
    jad.deleteOnExit();
    FileWriter out=new FileWriter(jad);
    out.write("MIDlet-Name: ProgressText\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Test\n"
        + "MIDlet-1: ProgressText, , Midlet\nMIDlet-Description: " + DESCRIPTION + "\ngnum: 3\nmode: 2\n");
    out.close();
    // The JAD's MIDlet-1 entry names Midlet, so the host runs its startApp, which reads gnum and
    // mode and starts the counting thread.
    Headless.main(new String[] {"--appclassloader", "system", "Midlet", "--propertiesjad", jad.getPath()});
    startGnum=Midlet.gnum;
    startMode=Midlet.mode;
    // The counter needs about 100 steps of 100 ms, roughly 10 s; 300 waits of 100 ms cap the wait
    // at 30 s.
    for(int i=0; i<300 && Midlet.nowproc<100; ++i) {
      Thread.sleep(100);
    }
    startProc=Midlet.nowproc;
    // The cast holds because startApp makes its ProgressTextCanvas the current displayable.
    shown=(ProgressTextCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  // Sets the theme and mode the way Midlet does: BackgroundCanvas loads the art and the colours.
  private static void theme(int gnum, int mode) {
    Midlet.gnum=gnum;
    Midlet.mode=mode;
    new BackgroundCanvas();
  }

  private static ProgressTextCanvas canvas(String body, String header) {
    ProgressTextCanvas canvas=new ProgressTextCanvas();
    canvas.setBody(body);
    canvas.setHeader(header);
    return canvas;
  }

  /**
   * Returns pixels row by row, index y*w+x, with alpha masked off so they compare to plain
   * 0xRRGGBB literals.
   */
  private static int[] paint(ProgressTextCanvas canvas) {
    int w=canvas.getWidth();
    int h=canvas.getHeight();
    Image image=Image.createImage(w, h);
    canvas.paint(image.getGraphics());
    int[] rgb=new int[w*h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for(int i=0; i<rgb.length; ++i) {
      rgb[i]&=0xFFFFFF;
    }
    return rgb;
  }

  // First row of the bar frame's left edge, which is drawn at x = width/16 - 2.
  private static int barTop(int[] px, int w) {
    // px[0] is the top-left background colour; the scan walks down the frame column until the
    // colour changes. With w=176 that column is 176/16-2 = 9. If the column never changes colour,
    // the scan runs past the array.
    int y=0;
    while(px[y*w+w/16-2] == px[0]) {
      ++y;
    }
    return y;
  }

  /**
   * For example, words(3) is "word0 word1 word2".
   */
  private static String words(int count) {
    StringBuffer text=new StringBuffer("word0");
    for(int i=1; i<count; ++i) {
      text.append(" word").append(i);
    }
    return text.toString();
  }

  @Test
  public void startReadsJadShowsNameAndDescriptionAndCountsTo100() {
    assertEquals(3, startGnum);
    assertEquals(2, startMode);
    assertEquals(100, startProc);
    assertArrayEquals(paint(canvas("ProgressText", DESCRIPTION)), paint(shown));
    // A different header must change the pixels, so the match above is not just an empty screen.
    assertFalse(Arrays.equals(paint(canvas("ProgressText", "Other")), paint(shown)));
  }

  @Test
  public void themeNumberPicksColoursOthersGiveBlackOnWhite() {
    theme(7, ProgressTextCanvas.MODE_FULL);
    // Theme 7 loads no art, so the bottom-left pixel shows the theme's own colour.
    assertNull(BackgroundCanvas.background);
    ProgressTextCanvas canvas=canvas("A", null);
    int[] px=paint(canvas);
    int corner=(canvas.getHeight()-1)*canvas.getWidth();
    assertEquals(0x000095, px[corner]);
    theme(11, ProgressTextCanvas.MODE_FULL);
    px=paint(canvas);
    assertEquals(0xFFFFFF, px[corner]);
    // Theme 11 falls back to a white background, and the " 0," match shows that at least one pixel
    // is pure black.
    assertTrue(Arrays.toString(px).contains(" 0,"));
  }

  @Test
  public void themeImageIsScaledToScreenWithOneFontHighStrip() {
    theme(5, ProgressTextCanvas.MODE_LIST);
    ProgressTextCanvas canvas=canvas(null, null);
    int w=canvas.getWidth();
    int h=canvas.getHeight();
    try {
      assertEquals(w, BackgroundCanvas.background.getWidth());
      assertEquals(h, BackgroundCanvas.background.getHeight());
      assertEquals(w, BackgroundCanvas.barFillStrip.getWidth());
      assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(),
          BackgroundCanvas.barFillStrip.getHeight());
      // The test art is red on its left half and blue on its right half.
      int[] px=paint(canvas);
      // Bottom row at x=2 must be mostly red, and at x=w-3 mostly blue, which shows the art was
      // stretched over the full width.
      assertTrue(px[(h-1)*w+2] > 0xC00000 && (px[(h-1)*w+2] & 0xFF) < 0x40);
      assertTrue(px[h*w-3] < 0x400000 && (px[h*w-3] & 0xFF) > 0xC0);
    } finally {
      theme(0, ProgressTextCanvas.MODE_LIST);
    }
  }

  @Test
  public void sizeClassFromWidthSetsProgressSpacing() {
    theme(1, ProgressTextCanvas.MODE_LIST);
    // The default 176 px width puts the device in size class 2.
    assertEquals(2, BackgroundCanvas.sizeClass);
    ProgressTextCanvas canvas=canvas("A", "B");
    int wide=barTop(paint(canvas), canvas.getWidth());
    BackgroundCanvas.sizeClass=1;
    int narrow=barTop(paint(canvas), canvas.getWidth());
    BackgroundCanvas.sizeClass=2;
    int lineHeight=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    // Moving from class 2 to class 1 raises the bar by h/8 plus the gap between two full lines and
    // two half lines; for example, a 13 px line gives 26-12 = 14 extra.
    assertEquals(canvas.getHeight()/8 + 2*lineHeight - 2*(lineHeight>>1), wide-narrow);
  }

  @Test
  public void barFillFollowsNowproc() {
    theme(0, ProgressTextCanvas.MODE_LIST);
    ProgressTextCanvas canvas=canvas("A", "B");
    int w=canvas.getWidth();
    for(int proc=25; proc<100; proc+=50) {
      Midlet.nowproc=proc;
      int[] px=paint(canvas);
      // Two rows below the frame top lies inside the fill.
      int row=(barTop(px, w)+2)*w;
      int end=w-1;
      while(px[row+end] != 0xB2BBCA) {
        --end;
      }
      // With w=176 and proc=25: 11*2 = 22 px margin, 154*25/100 = 38, so the last fill pixel is at
      // 9+38+1 = 48.
      assertEquals(w/16-2 + (w-(w/16<<1))*proc/100+1, end);
    }
  }

  // The text of lower sits one line gap higher than in upper; the scrollbar column is left out.
  private static void assertShifted(int[] upper, int[] lower, int w, int lineGap) {
    // Row y of lower must equal row y+lineGap of upper.
    for(int i=0; i<lower.length-lineGap*w; ++i) {
      if(i%w < w-4) {
        assertEquals(upper[i+lineGap*w], lower[i]);
      }
    }
  }

  @Test
  public void fullTextScrollsByLineClampedAtBothEnds() {
    theme(0, ProgressTextCanvas.MODE_FULL);
    ProgressTextCanvas canvas=canvas("A", words(150));
    int w=canvas.getWidth();
    int h=canvas.getHeight();
    int lineGap=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    int[] top=paint(canvas);
    // The scrollbar track colour appears only when the text overflows; short text leaves that
    // column at 0xFAFAFA.
    assertEquals(0xD3D8D4, top[w-4]);
    assertEquals(0xFAFAFA, paint(canvas("A", "B"))[w-4]);
    int down=canvas.getKeyCode(Canvas.DOWN);
    canvas.keyPressed(down);
    assertShifted(top, paint(canvas), w, lineGap);
    // 100 presses exceed the line count, so scrolling must stop at the last line.
    for(int i=0; i<100; ++i) {
      canvas.keyPressed(down);
    }
    int up=canvas.getKeyCode(Canvas.UP);
    // One step up and back down still shifts by one line, so the bottom stop is exact and not
    // overshot.
    canvas.keyPressed(up);
    int[] back=paint(canvas);
    canvas.keyPressed(down);
    int[] end=paint(canvas);
    assertShifted(back, end, w, lineGap);
    // The thumb sits at the bottom of the track.
    assertEquals(0xB2BBCA, end[(h-2)*w+w-3]);
    canvas.keyPressed(down);
    assertArrayEquals(end, paint(canvas));
    for(int i=0; i<100; ++i) {
      canvas.keyPressed(up);
    }
    assertArrayEquals(top, paint(canvas));
    canvas.keyPressed(down);
    canvas.onImageLoaded(null);
    // After one step down, onImageLoaded(null) must give the top view again, so it resets the
    // scroll.
    assertArrayEquals(top, paint(canvas));
  }

  private static Vector lines(ProgressTextCanvas canvas, String name) throws Exception {
    Field field=ProgressTextCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return (Vector) field.get(canvas);
  }

  @Test
  public void textWrapsToWidthBreaksAtNewlinesAndClearsOnNull() throws Exception {
    ProgressTextCanvas canvas=canvas(null, null);
    Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    canvas.setHeader(words(40));
    Vector lines=lines(canvas, "headerLines");
    StringBuffer joined=new StringBuffer();
    for(int i=0; i<lines.size(); ++i) {
      String line=(String) lines.elementAt(i);
      // Each wrapped line fits within the width less 3 px.
      assertTrue(font.stringWidth(line) <= canvas.getWidth()-3);
      joined.append(i>0 ? " " : "").append(line);
    }
    assertTrue(lines.size() > 1);
    assertEquals(words(40), joined.toString());
    String wide="x"+words(10).replace(' ', 'x');
    canvas.setHeader(wide+" a\nb c");
    // A word wider than the screen stays whole on its own line, and each \n starts a new line.
    assertEquals(Arrays.asList(wide, "a", "b c"), lines(canvas, "headerLines"));
    canvas.setHeader(null);
    assertEquals(0, lines(canvas, "headerLines").size());
    canvas.setBody("a\nb");
    assertEquals(Arrays.asList("a", "b"), lines(canvas, "bodyLines"));
    canvas.setBody(null);
    assertEquals(0, lines(canvas, "bodyLines").size());
  }
}
