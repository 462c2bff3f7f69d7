/*
 * Shows body and header text over the shared background, adding either a percentage bar in list
 * mode or a scrollbar in scroll mode. In scroll mode the view can be moved with the up and down
 * keys. Colours are static and stay 0 until applyTheme runs. The constructor starts a thread that
 * repaints every 250 ms, so a changed Midlet.nowproc shows up without a call. setHeader and
 * setBody wrap text into line vectors and call updateLayout, which resets scrolling and
 * re-estimates content and thumb heights. Keys move scrollY by lineGap within the range
 * clampScroll allows.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressTextCanvas extends Canvas implements Runnable {
  public static int MODE_LIST=1;
  /**
   * Compared against Midlet.mode: paint treats any mode above MODE_LIST as scrollable, and
   * MODE_FULL left-aligns header lines.
   */
  public static int MODE_FULL=2;
  private static int bgColor;
  private static int textColor;
  private static int altTextColor;
  private static int frameColor;
  private static int percentColor;
  private static int percentOnFillColor;
  private static int scrollTrackColor;
  private static int scrollThumbColor;
  private static int lineGap;
  private int unusedLeft=0;
  private int leftMargin = 3;
  private int sidePadding = 5;
  private int topOffset;
  /**
   * Content offset in pixels, kept between -(contentHeight-canvasHeight) and 0; negative values
   * move text up.
   */
  private int scrollY = 0;
  private int thumbHeight = 0;
  /**
   * Estimated total text height from updateLayout, used for scroll limits and thumb size.
   */
  private int contentHeight = 0;
  private static int screenWidth;
  private static int screenHeight;
  private static int canvasHeight;
  private static int lineHeight;
  private int edgeMargin;
  private int barHeight;
  private Font normalFont;
  private Font boldFont;
  private String headerText;
  private String bodyText;
  private Vector bodyLines;
  private Vector headerLines;
  private boolean running=true;
  private Thread refreshThread;
  private int scrollPercent=0;
  private int thumbY=0;
  
  /**
   * Picks a colour set by Midlet.gnum; values outside 0–10 get the default black-on-white set. The
   * fields are static, so the theme is shared by every instance.
   */
  public static void applyTheme() {
    switch(Midlet.gnum) {
      case 0:
        bgColor=0xFAFAFA;
        textColor=0x1C2431;
        altTextColor=0x1C2431;
        frameColor=0x1C2431;
        percentColor=0x1C2431;
        percentOnFillColor=0x1C2431;
        scrollTrackColor=0xD3D8D4;
        scrollThumbColor=0xB2BBCA;
        return;
      case 1:
        bgColor=0xA6DEF3;
        textColor=0x004968;
        altTextColor=0x004968;
        frameColor=0x004968;
        percentColor=0x004968;
        percentOnFillColor=0x004968;
        scrollTrackColor=0x73C7E9;
        scrollThumbColor=0x004968;
        return;
      case 2:
        bgColor=0x79933C;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x7A8567;
        scrollThumbColor=0xE7E8E2;
        return;
      case 3:
        bgColor=0x1572B7;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0x1572B7;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x9EC0DB;
        scrollThumbColor=0x45A1D2;
        return;
      case 4:
        bgColor=0x5D6768;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0x080808;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x080808;
        scrollThumbColor=0x5D6768;
        return;
      case 5:
        bgColor=0x003D53;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x003D53;
        scrollThumbColor=0x979996;
        return;
      case 6:
        bgColor=0x5D6768;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x080808;
        scrollThumbColor=0x5D6768;
        return;
      case 7:
        bgColor=0x000095;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x000095;
        scrollThumbColor=0x0109E8;
        return;
      case 8:
        bgColor=0x024902;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x04AB06;
        scrollThumbColor=0x007900;
        return;
      case 9:
        bgColor=0x024902;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x04AB06;
        scrollThumbColor=0x007900;
        return;
      case 10:
        bgColor=0x393939;
        textColor=0xFFFFFF;
        altTextColor=0xFFFFFF;
        frameColor=0xFFFFFF;
        percentColor=0xFFFFFF;
        percentOnFillColor=0xFFFFFF;
        scrollTrackColor=0x393939;
        scrollThumbColor=0xFFFFFF;
        return;
      default:
        bgColor=0xFFFFFF;
        textColor=0x000000;
        altTextColor=0x000000;
        frameColor=0x000000;
        percentColor=0x000000;
        percentOnFillColor=0x000000;
        scrollTrackColor=0xFFFFFF;
        scrollThumbColor=0xD3D3D3;
    }
  }
  
  public ProgressTextCanvas() {
    super();
    normalFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    screenWidth=this.getWidth();
    screenHeight=this.getHeight();

    canvasHeight = this.getHeight();
    // With a font height of 12 this gives lineHeight 14, topOffset 7, lineGap 12 and barHeight 14.
    lineHeight = this.normalFont.getHeight() + 2;
    this.topOffset = lineHeight/2;
    lineGap = lineHeight - 2;
    // A width of 176 gives an edge margin of 11 on each side of the progress bar.
    this.edgeMargin = screenWidth/16;
    this.barHeight = lineHeight;
    // The static lineHeight is zeroed here after use; paint sets it again on every frame.
    lineHeight = 0;
    bodyText = null;
    bodyLines = new Vector();
    headerText = null;
    headerLines = new Vector();
    // The thread starts from the constructor and loops while running is true. Nothing sets
    // running to false.
    refreshThread=new Thread(this);
    refreshThread.start();
  }

  public final void run() {
    while(running) {
      // Holding the lock across the sleep makes code synchronizing on this canvas wait up to 250
      // ms. A swallowed interrupt just continues the loop.
      synchronized(this) {
        this.repaint();
        try {
          Thread.sleep(250);
        }
        catch(Exception ex) {}
      }
    }
  }
  
  /**
   * Adds topOffset plus 3, body lines at bold height, header lines at normal height, and one
   * normal line. Scroll mode adds three more normal lines, then a quarter of a bold line.
   * Scrolling returns to the top.
   */
  private void updateLayout() {
    scrollY=0;
    int y = this.topOffset;
    y+=3;
    y+=bodyLines.size()*boldFont.getHeight();
    y+=headerLines.size() * normalFont.getHeight();
    y+=normalFont.getHeight();
    if (Midlet.mode != MODE_LIST) {
      y+=normalFont.getHeight()*3;
    }
    y+=boldFont.getHeight()>>2;
    contentHeight=y;
    try {
      // The thumb gets the visible share of the track. A 160 px track with 320 px content gives a
      // ratio of 200, so the thumb is 80. Content shorter than the track is capped at the full
      // track. A zero ratio throws and falls back to half the screen.
      thumbHeight=(screenHeight-2) * 100 / (contentHeight * 100 / (screenHeight-2));
      if(thumbHeight > screenHeight-2) thumbHeight=screenHeight-2;
    } catch(Exception ex) {
      thumbHeight=screenHeight>>1;
    }
    this.repaint();
  }

  /**
   * Null clears the lines but keeps the previous headerText. Lines are wrapped in the normal font
   * to the width minus leftMargin and are drawn below the body.
   */
  public final void setHeader(String text) {
    if(text == null) {
      headerLines= new Vector();
    }
    else {
      headerText=text.trim();
      String wrapped = wrapText(headerText, screenWidth-leftMargin, normalFont);
      headerLines=splitLines(wrapped);
    }
    updateLayout();
  }

  /**
   * Body lines use the bold font, wrapped to the width less 10 px of padding, and are drawn
   * centred.
   */
  public final void setBody(String text) {
    if(text == null) {
      bodyLines= new Vector();
    }
    else {
      bodyText=text.trim();
      String wrapped = wrapText(bodyText, screenWidth-(sidePadding<<1), boldFont);
      bodyLines=splitLines(wrapped);
    }
    updateLayout();
  }

  /**
   * The image argument is ignored; only the layout is recomputed.
   */
  public final void onImageLoaded(Image img) {
    updateLayout();
  }

  public final void paint(Graphics g) {
    screenWidth=this.getWidth();
    canvasHeight = this.getHeight();
    lineHeight = this.normalFont.getHeight() + 2;
    screenHeight=canvasHeight;
    try {
      g.setClip(0,0,this.getWidth(),this.getHeight());
      g.setColor(bgColor);
      g.fillRect(0,0,this.getWidth(),this.getHeight());
      // Scroll position and thumb are recomputed only in scroll mode, and only while scrolled
      // down.
      if (Midlet.mode>MODE_LIST) {
        scrollPercent = 0;
        thumbY = 0;
        if (scrollY < 0) {
          try {
            // scrollPercent is the percentage scrolled, using integer steps that keep precision.
            // Example: 100000/(320-160) = 625, times 80 = 50000, divided by 1000 gives 50%. The
            // catch covers a zero denominator when the content exactly fits.
            scrollPercent = 100000 / (contentHeight - screenHeight) * Math.abs(scrollY) / 1000;
            // A 160 px screen with an 80 px thumb at 50% gives 80*10000/100 = 8000, times 50 over
            // 10000, so thumbY is 40.
            thumbY = (screenHeight-thumbHeight) * 10000 / 100 * scrollPercent / 10000;
          }
          catch (Exception ex) {
            scrollPercent = 0;
            thumbY = 0;
          }
          if (scrollPercent>98) {
            thumbY = screenHeight - thumbHeight - 2;
          }
          // Once the thumb reaches the bottom edge, scrollY snaps to the full scroll distance.
          if (thumbY + thumbHeight >= screenHeight - 3) {
            scrollY=-(contentHeight-screenHeight);
            thumbY = screenHeight - thumbHeight - 2;
          }
        }
      }
      g.setClip(0,0,screenWidth,canvasHeight);

      int y = this.topOffset + this.scrollY;
      if (BackgroundCanvas.background != null) {
        g.drawImage(BackgroundCanvas.background, screenWidth >> 1, 0, Graphics.TOP|Graphics.HCENTER);
      } else {
        g.setColor(bgColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      // The scrollbar is drawn only when the thumb is shorter than the screen. The track is 4 px
      // at the right edge, with a 2 px thumb inset by 1.
      if (this.thumbHeight + 2 < screenHeight) {
        g.setColor(scrollTrackColor);
        g.fillRect(screenWidth - 4, 0, 4, screenHeight);
        g.setColor(scrollThumbColor);
        g.fillRect(screenWidth - 4 + 1, this.thumbY + 1, 2, this.thumbHeight);
      }

      if (this.bodyLines.size() > 0) {
        g.setFont(this.boldFont);
        Enumeration enumeration = this.bodyLines.elements();
        while (enumeration.hasMoreElements()) {
          String s = (String) enumeration.nextElement();
          // Lines fully off-screen are not drawn, but y still advances so later lines keep their
          // positions.
          if (y + this.boldFont.getHeight() > 0 && y < this.getHeight()) {
            g.setColor(bgColor);
            // A copy in bgColor offset 1 px down-right is drawn first as a shadow under the
            // coloured text.
            g.drawString(s, (this.getWidth() >> 1) + 1, y+1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(textColor);
            g.drawString(s, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
          }
          y += this.boldFont.getHeight();
        }
      }

      if (Midlet.mode == MODE_LIST) {
        // Larger screens leave a gap of one eighth of the canvas plus a line; the smallest class
        // leaves half a line.
        if (BackgroundCanvas.sizeClass>1) {
          y+=canvasHeight/8+this.normalFont.getHeight();
        } else {
          y+=this.normalFont.getHeight()>>1;
        }
      }

      if (this.headerLines.size() > 0) {
        g.setFont(this.normalFont);
        Enumeration enumeration = this.headerLines.elements();
        while (enumeration.hasMoreElements()) {
          String s = (String) enumeration.nextElement();
          if (y + this.normalFont.getHeight() > 0 && y < canvasHeight) {
            if (Midlet.mode == MODE_FULL) {
              g.setColor(bgColor);
              g.drawString(s, this.leftMargin + 1, y + 1, Graphics.TOP | Graphics.LEFT);
              g.setColor(altTextColor);
              g.drawString(s, this.leftMargin, y, Graphics.TOP | Graphics.LEFT);
            } else {
              g.setColor(bgColor);
              g.drawString(s, (this.getWidth() >> 1) + 1, y+1, Graphics.TOP | Graphics.HCENTER);
              g.setColor(altTextColor);
              g.drawString(s, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
          }
          y += this.normalFont.getHeight();
        }
      }

      if (Midlet.mode == MODE_LIST) {
        if (BackgroundCanvas.sizeClass>1) {
          y+=this.normalFont.getHeight();
        } else {
          y+=this.normalFont.getHeight()>>1;
        }
        g.setFont(this.boldFont);
        // The clip covers the bar and its frame margin, and the background is drawn again only
        // inside it.
        g.setClip(this.edgeMargin -2,y-2,this.screenWidth -(this.edgeMargin <<1) +3,this.barHeight +3);
        if (BackgroundCanvas.background != null) {
          g.drawImage(BackgroundCanvas.background, this.getWidth() >> 1, y, Graphics.TOP|Graphics.HCENTER);
        }
        g.setColor(percentColor);
        g.drawString(""+Midlet.nowproc+"%", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        // Narrowing the clip to the filled share limits the fill and the second label to that
        // part. Width 176 and nowproc 50 give (176-22)*50/100+2 = 79 px from x 9, so the label
        // changes colour where the fill covers it.
        g.setClip(this.edgeMargin -2,y,(this.screenWidth -(this.edgeMargin <<1)) *Midlet.nowproc /100+2,this.barHeight +1);
        if (BackgroundCanvas.barFillStrip != null) {
          g.drawImage(BackgroundCanvas.barFillStrip, this.getWidth() >> 1, y, Graphics.TOP|Graphics.HCENTER);
        } else {
          // Without the strip, the clipped filled part is painted in scrollThumbColor.
          g.setColor(scrollThumbColor);
          g.fillRect(0,0,screenWidth,canvasHeight);
        }
        g.setColor(percentOnFillColor);
        g.drawString(""+Midlet.nowproc+"%", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(frameColor);
        g.setClip(0,0,screenWidth,canvasHeight);
        // The frame is drawn after the clip is reset, so it encloses the whole bar.
        g.drawRect(this.edgeMargin -2,y -1,this.screenWidth -(this.edgeMargin <<1)+2,this.barHeight +2);
      }
    } catch (Throwable t) {

    }
  }

  protected final void keyPressed(int keyCode) {
    this.handleKey(keyCode);
  }

  /**
   * Repeats go through the same handler, so holding a key keeps scrolling.
   */
  protected final void keyRepeated(int keyCode) {
    this.handleKey(keyCode);
  }

  /**
   * First splits the text into words and "\n" tokens. "ab cd\nef gh" gives ab, cd, \n, ef, gh.
   * Text after the last space becomes one token even if it holds newlines. The loop runs at most
   * once per character. A greedy pass then fills lines measured with textFont.
   */
  private static String wrapText(String text, int lineWidth, Font textFont) {
    int paraLen = text.trim().length();
    Vector tokens=new Vector();
    for(int i=0; i<paraLen; ++i) {
      int spaceIdx = text.indexOf(" ");
      int breakIdx = text.indexOf("\n");
      if(spaceIdx < 0) {
        tokens.addElement(text);
        break;
      }
      if(breakIdx >= 0 && breakIdx < spaceIdx) {
        tokens.addElement(text.substring(0, breakIdx));
        tokens.addElement("\n");
        text = text.substring(breakIdx+1, text.length());
      }
      else {
        tokens.addElement(text.substring(0, spaceIdx));
        text = text.substring(spaceIdx+1, text.length());
      }
    }
    Enumeration tokenEnum = tokens.elements();
    StringBuffer result = new StringBuffer("");
    StringBuffer current = new StringBuffer("");
    while(tokenEnum.hasMoreElements()) {
      String word = (String)tokenEnum.nextElement();
      if (word.equals("\n")) {
        // An explicit break flushes the current line even when it is empty, which keeps blank
        // lines.
        result.append(current.toString().trim());
        result.append('\n');
        current.delete(0, current.length());
      }
      else if(current.length() > 0 && textFont.stringWidth(current.toString() + ' ' + word) > lineWidth) {
        result.append(current.toString().trim());
        result.append('\n');
        current.delete(0, current.length());
        current.append(word);
        current.append(' ');
      }
      else {
        current.append(word);
        current.append(' ');
      }
    }
    // The last line gets no trailing newline.
    result.append(current.toString().trim());
    return result.toString();
  }

  /**
   * Splits on "\n", so "a\nb" gives [a, b]. Text that is empty or only whitespace yields an empty
   * vector because the loop never runs.
   */
  private static Vector splitLines(String text) {
    Vector lines = new Vector();
    int totalLen = text.trim().length();
    for(int i=0; i<totalLen; ++i) {
      int brkPos;
      if((brkPos = text.indexOf("\n")) < 0) {
        lines.addElement(text);
        break;
      }
      lines.addElement(text.substring(0, brkPos));
      text = text.substring(brkPos+1, text.length());
    }
    return lines;
  }

  /**
   * DOWN lowers scrollY, moving content up, and UP raises it. Other keys are ignored.
   * getGameAction throws IllegalArgumentException for invalid key codes, which the catch absorbs.
   */
  private void handleKey(int keyCode) {
    try {
      if(getGameAction(keyCode) == DOWN) {
        scrollY -= lineGap;
        clampScroll();
        this.repaint();
        return;
      }
      if(getGameAction(keyCode) == UP) {
        scrollY += lineGap;
        clampScroll();
        this.repaint();
        return;
      }
    } catch(Throwable t) {
    }
  }

  /**
   * Content 320 on a 160 px canvas allows scrollY from -160 to 0; content that fits always stays
   * at 0.
   */
  private void clampScroll() {
    if(contentHeight <= canvasHeight) {
      scrollY = 0;
      return;
    }
    if(scrollY > 0) {
      scrollY = 0;
    }
    if(Math.abs(scrollY) > Math.abs(contentHeight-canvasHeight)) {
      scrollY = -(contentHeight-canvasHeight);
    }
  }
}
