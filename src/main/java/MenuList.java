/*
 * Builds and drives one on-screen menu whose rows depend on the type passed to the constructor:
 * top-level entries (0), four setting toggles plus one more row (2), mode starts with an optional
 * resume row (4 and 5) or language names (6). The constructor loads button images once into static
 * fields, fills the items Vector and precomputes row positions. handleMessage turns key events
 * into selection moves or activate, and paint events into paintItems, which draws each row by its
 * drawMode through paintItem. scrollDown and scrollUp step rows through drawMode values one call
 * at a time, while activate and changeValue act on item codes by pushing screens or flipping
 * global settings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuList extends Widget
{
  /**
   * Count of rows added, kept equal to items.size(); the selection wrap in handleMessage relies on
   * it.
   */
  int itemCount;
  Vector items;
  /**
   * Row index, not item code, of the highlighted row; starts at 0.
   */
  int selected;
  int menuType;
  /**
   * Lowest row index that paintItems draws. It goes negative once scrollUp has passed row 0, and
   * equals the row count once scrollDown has finished.
   */
  int scrollStart;
  /**
   * Static, so every MenuList shares one copy, loaded by the first constructor that finds it null.
   */
  static Image tabTransImage;
  static Image blueButton;
  static Image blueButtonEdge;
  static Image greenButton;
  static Image greenButtonEdge;
  static Image headerImage;
  static Image arrowImage;
  /**
   * Full button width, split evenly around the horizontal centre in paintItem.
   */
  public static int itemWidth = 202;
  /**
   * Reset by each constructor to the blue button height plus one; drawDashedLine also uses it as
   * the tile clip height.
   */
  public static int rowHeight = 0;

  /**
   * rowCenters[i] is topY + i * (rowHeight / 2), the anchor for arrows and dashed lines;
   * rowTops[i] is topY + i * rowHeight, the top of row i's button.
   */
  public int[] rowCenters = null;
  public int[] rowTops = null;

  public int topY = 0;

  public static String onLabel;
  public static String offLabel;
  int lastPageStep;
  int pageStep;
  String separator;

  public MenuList(int _menuType, int _topY)
  {
    setSize(kor.screenWidth(), kor.usableHeight());
    setPosition(0, 0);
    this.topY = _topY;

    if (greenButton == null)
    {
      greenButton = new ResourceFile("butg1.png").createImage();
      // A 10-pixel-wide image that receives the button drawn top-left at x = -9, so it holds
      // columns 9 to 18; paintItem repeats it to stretch the button.
      greenButtonEdge = Image.createImage(10, greenButton.getHeight());
      Graphics g = greenButtonEdge.getGraphics();
      g.drawImage(greenButton, -9, 0, 20);
    }

    if (blueButton == null)
    {
      blueButton = new ResourceFile("butb.png").createImage();
      blueButtonEdge = Image.createImage(10, blueButton.getHeight());
      Graphics g = blueButtonEdge.getGraphics();
      g.drawImage(blueButton, -9, 0, 20);
    }

    if (headerImage == null)
    {
      headerImage = new ResourceFile("butg3.png").createImage();
    }

    if (arrowImage == null)
    {
      arrowImage = new ResourceFile("butg2.png").createImage();
    }

    if (tabTransImage == null)
    {
      tabTransImage = new ResourceFile("tabtrans.png").createImage();
    }

    rowHeight = blueButton.getHeight() + 1;

    setPaint(1, null);

    this.menuType = _menuType;
    this.items = new Vector(10);

    this.itemCount = 0;

    // Refreshed on every construction so the labels follow the current language.
    onLabel = kor.getString(31);
    offLabel = kor.getString(30);

    switch (this.menuType) {
    case 0:
      this.items.addElement(new MenuItem(kor.getString(20), 0));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(7), 1));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(32), 2));
      this.itemCount += 1;

      this.items.addElement(new MenuItem(kor.getString(39), 3));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(17), 4));
      this.itemCount += 1;
      // The code 5 row is added only when moreGamesMode is not 0, so without it codes 6 and 7 sit
      // one row below their code.
      if (MoreGames.moreGamesMode != 0)
      {
        this.items.addElement(new MenuItem(kor.getString(23), 5));
        this.itemCount += 1;
      }

      this.items.addElement(new MenuItem(kor.getString(1), 6));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(37), 7));
      this.itemCount += 1;
      break;
    case 1:
      break;
    case 2:
      String language = kor.getLanguageCode();
      // French gets a space before the colon; the label ends with the separator and the hint holds
      // the on or off word.
      this.separator = language.equals("fr") ? " : " : ": ";
      this.items.addElement(new MenuItem(kor.getString(52) + this.separator, SoundManager.isEnabled() ? onLabel : offLabel, 0));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(15) + this.separator, TetrisMania.showGhost ? onLabel : offLabel, 1));
      this.itemCount += 1;
      // Indices 31 and 30 are the same strings that onLabel and offLabel hold.
      this.items.addElement(new MenuItem(kor.getString(55) + this.separator, TetrisMania.tutorialEnabled ? kor.getString(31) : kor.getString(30), 2));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(70) + this.separator, SoundManager.isVibrateEnabled() ? onLabel : offLabel, 3));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(41), 4));
      this.itemCount += 1;
      break;
    case 3:
      break;
    case 4:
      // With a pending game row 0 carries code 0; codes 1 to 3 start the three modes named in
      // modeNames.
      if (TetrisMania.resumeGame)
      {
        this.items.addElement(new MenuItem(kor.getString(43), 0));
        this.itemCount += 1;
      }
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[0], 1));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[1], 2));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[2], 3));
      this.itemCount += 1;
      break;
    case 5:
      if (TetrisMania.resumeGame)
      {
        this.items.addElement(new MenuItem(kor.getString(43), 0));
        this.itemCount += 1;
      }
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[0], 1));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[1], 2));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(kor.getString(34) + " " + TetrisMania.modeNames[2], 3));
      this.itemCount += 1;
      break;
    case 6:
      // Codes 1 to 5, one per language, in this fixed order.
      this.items.addElement(new MenuItem(LanguageScreen.languageNames[LanguageScreen.indexLanguage], 1));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(LanguageScreen.languageNames[LanguageScreen.indexLangue], 2));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(LanguageScreen.languageNames[LanguageScreen.indexLingua], 3));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(LanguageScreen.languageNames[LanguageScreen.indexSprache], 4));
      this.itemCount += 1;
      this.items.addElement(new MenuItem(LanguageScreen.languageNames[LanguageScreen.indexIdioma], 5));
      this.itemCount += 1;
      break;
    default:
      break;
    }

    // Local copy shadows the field; both equal the row count for every menu type.
    int itemCount = this.items.size();

    // Two slots past the rows hold fixed values, 134 at index itemCount and 83 at itemCount + 1;
    // the loop fills rows 0 to itemCount - 1.
    this.rowTops = new int[itemCount + 2];
    this.rowCenters = new int[itemCount];
    int halfStep = rowHeight >> 1;

    for (int i = 0; i < itemCount; i++)
    {
      this.rowTops[i] = (this.topY + i * rowHeight);
      // With topY 50 and rowHeight 21, halfStep is 10, so rowTops run 50, 71, 92 and rowCenters
      // run 50, 60, 70.
      this.rowCenters[i] = (this.topY + i * halfStep);
    }

    this.rowTops[(itemCount + 1)] = 83;
    this.rowTops[itemCount] = 134;

    this.selected = 0;
  }

  public final boolean handleMessage(int event, int param, Object data)
  {
    switch (event) {
    // Key event: param picks activate, next row or previous row, and both moves wrap, e.g. with 5
    // rows moving on from row 4 gives 0 and back from 0 gives 4. Any other param still notifies
    // the owner and consumes the event.
    case 2048:
      switch (param) {
      case 32:
      case 2048:
      case 1:
        activate(((MenuItem)this.items.elementAt(this.selected)).code);
        break;
      case 4:
      case 16384:
        this.selected = ((this.selected < this.itemCount - 1) ? this.selected + 1 : 0);
        break;
      case 256:
      case 2:
        this.selected = ((this.selected > 0) ? this.selected - 1 : this.itemCount - 1);
        break;
      }
      notifyOwner();
      return true;
    case 8196:
      // data must be the Graphics to paint on.
      paintItems((Graphics)data);
      break;
    case 8194:
      // Puts every row in header mode and starts the scroll at the last row, so scrollUp reveals
      // rows from the bottom. With 5 rows scrollStart is 4 and pageStep is 4 / 3 = 1.
      int nItems = this.items.size();
      for (int i = 0; i < nItems; i++)
      {
        MenuItem tmpItem = (MenuItem)this.items.elementAt(i);
        tmpItem.drawMode = 3;
      }
      this.scrollStart = (nItems - 1);
      this.pageStep = (this.scrollStart / (nItems - 2));
      this.lastPageStep = this.pageStep;
      break;
    }

    return false;
  }

  public final void paintItems(Graphics g) {
    int nItems = this.items.size();

    int centerX = getWidth() >> 1;
    // Walks from the last row down to scrollStart, so rows below scrollStart are not drawn; the i
    // < 0 return stops elementAt(-1) once scrollStart is negative. Only drawMode 0 rows get text
    // plus hint, in selectFont for the selected row.
    for (int i = nItems - 1; i >= this.scrollStart; i--)
    {
      if (i < 0) {
        return;
      }
      MenuItem tmpItem = (MenuItem)this.items.elementAt(i);
      BitmapFont font = MainMenu.menuFont;

      if (i == this.selected) {
        font = MainMenu.selectFont;
      }
      paintItem(g, tmpItem, this.rowTops[i] + 1, i == this.selected);

      if (tmpItem.drawMode != 0) {
        continue;
      }
      font
        .drawAligned(g, centerX, this.rowTops[i] + 1 + 4, tmpItem.text + tmpItem.hint, 1, 1);
    }
  }

  /**
   * drawMode selects the drawing mode: 3 header, 2 arrow with dashed line, 1 dashed line with
   * plain button, 4 plain button, 5 nothing, 0 full labelled button.
   */
  public final void paintItem(Graphics g, MenuItem item, int itemTop, boolean select) {
    int screenWidth = getWidth();
    int centerX = screenWidth >> 1;
    if (item.drawMode == 3)
    {
      // Anchor 17 is top plus horizontal centre, so the header sits centred at topY whichever row
      // is passed.
      g.drawImage(headerImage, centerX, this.topY, 17);
      return;
    }
    else if (item.drawMode == 2)
    {
      try
      {
        // Odd codes put the arrow 14 pixels from the left edge and even codes 14 from the right,
        // so arrows alternate sides.
        int xPos = 14;

        if ((item.code & 0x1) == 0)
        {
          xPos = screenWidth - 14;
        }
        int yPos = item.code;
        // In menus 4 and 5 without a resumable game the code is one more than the row index, so
        // one is subtracted before indexing the row arrays. So it is in the language menu (6), and
        // for codes 6 and 7 of the main menu without its more-games item.
        if (((!TetrisMania.resumeGame) && (
          (this.menuType == 4) || (this.menuType == 5))) || (this.menuType == 6)
          || ((this.menuType == 0) && (MoreGames.moreGamesMode == 0) && (yPos > 5)))
        {
          yPos--;
        }
        // Three tiles run from the arrow anchor toward the header at centerX, topY; the arrow is
        // drawn afterwards, on top of the line start.
        drawDashedLine(g, xPos, this.rowCenters[yPos], centerX, this.topY, 3);

        g.drawImage(arrowImage, xPos, this.rowCenters[yPos], 17);
      }
      catch (Exception e) {
        // Any exception, such as a row index out of range, is logged and the rest of this row is
        // skipped.
        TetrisMania.log("MED");
      }
      return;
    } else if (item.drawMode == 1)
    {
      try
      {
        int xPos = 14;

        if ((item.code & 0x1) == 0)
        {
          xPos = screenWidth - 14;
        }
        int yPos = item.code;
        if (((!TetrisMania.resumeGame) && (
          (this.menuType == 4) || (this.menuType == 5))) || (this.menuType == 6)
          || ((this.menuType == 0) && (MoreGames.moreGamesMode == 0) && (yPos > 5)))
        {
          yPos--;
        }
        // Five tiles from the button top at centerX toward the same side anchor mode 2 uses, then
        // the plain green button.
        drawDashedLine(g, centerX, this.rowTops[yPos], xPos, this.rowCenters[yPos], 5);

        g.drawImage(greenButton, centerX, itemTop, 17);
      }
      catch (Exception e) {
        TetrisMania.log("LaRGE");
      }
      return;
    } else if (item.drawMode == 4)
    {
      g.drawImage(greenButton, centerX, itemTop, 17);
      return;
    }
    else if (item.drawMode == 5)
    {
      return;
    }

    // The selected row first gets /highlight.png tiled across the full screen width, one pixel
    // above the button; the image is loaded on every paint and any failure just skips the strip.
    if (select)
    {
      int x = 0;
      int width = kor.screenWidth();
      try
      {
        Image image = Image.createImage("/highlight.png");
        int partWidth = image.getWidth();

        for (; x < width; x += partWidth)
        {
          g.drawImage(image, x, itemTop - 1, 20);
        }
      }
      catch (Exception e) {
      }
    }

    int xPos = 0;
    Image buttonBg = null;
    Image buttonBgEdge = null;
    if (select)
    {
      buttonBg = blueButton;
      buttonBgEdge = blueButtonEdge;
    }
    else
    {
      buttonBg = greenButton;
      buttonBgEdge = greenButtonEdge;
    }

    // With centerX 120 and a 30-pixel button image, halfWidth is 101, so the left end sits at 19
    // and the right at 191; slices go at 36, 46, up to 196, stopping before xMax 201.
    int halfWidth = itemWidth >> 1;
    int xMin = centerX - halfWidth;
    int xMaxBg = centerX + halfWidth - buttonBg.getWidth();

    g.drawImage(buttonBg, xMin, itemTop, 20);
    g.drawImage(buttonBg, xMaxBg, itemTop, 20);

    // fill the space between both button ends with the edge slice
    int stepCount = 20;
    int xMax = xMaxBg + stepCount / 2;
    for (xPos = xMin + 17; xPos < xMax; xPos += stepCount / 2)
    {
      g.drawImage(buttonBgEdge, xPos, itemTop, 20);
    }
  }

  /**
   * type is the number of tiles to draw, one on every tenth step along the longer axis. Each tile
   * shows frame 5 - draw of tabTransImage, so type 3 shows frames 2, 3, 4 and type 5 frames 0 to
   * 4. Drawing ends after type tiles or at the line end, whichever comes first.
   */
  public final void drawDashedLine(Graphics g, int xA, int yA, int xB, int yB, int type) {
    int skip = 10;
    int draw = type;
    int i = 0;
    boolean swap = false;

    // Bresenham walk along the longer axis, drawing a tile every "skip" steps
    if (abs(yB - yA) > abs(xB - xA))
    {
      // The line is steeper than 45 degrees, so y becomes the stepped major axis and x the minor
      // one.
      swap = true;
    }
    int major = 0;
    int majorHigh = 0;
    int minor = 0;
    int minorHigh = 0;
    if (!swap)
    {
      major = xA;
      minor = yA;
      majorHigh = xB;
      minorHigh = yB;
    }
    else
    {
      major = yA;
      minor = xA;
      majorHigh = yB;
      minorHigh = xB;
    }

    boolean exchange = false;
    if (major > majorHigh)
    {
      // The major coordinate decreases from start to end, so the counting-down loop is used.
      exchange = true;
    }
    int majorLen = abs(majorHigh - major);
    int minorLen = abs(minorHigh - minor);
    int x = 0;
    int yStep = minor;
    // The minor coordinate moves one unit toward minorHigh each time the error term overflows.
    int minorStep = minor < minorHigh ? 1 : -1;
    int j = 1;

    // Each tile narrows the clip, so restoring it at the end keeps later painting from being
    // clipped to the last tile.
    long oldClip = Widget.saveClip(g);

    // When the major coordinate runs backwards the loop counts down; the error term compares
    // against majorLen, which equals majorSpan in the forward loop.
    if (exchange)
    {
      for (i = major; i > majorHigh; i--)
      {
        if (j % skip == 0)
        {
          int frame = 5 - draw;
          int frameWidth = 28;
          int tileX = 0;
          int tileY = 0;
          if (swap)
          {
            tileX = yStep;
            tileY = i;
          }
          else
          {
            tileX = i;
            tileY = yStep;
          }

          // The clip is a 28 by rowHeight window centred on tileX; shifting the image left by 28 *
          // frame puts that frame inside it.
          g.setClip(tileX - frameWidth / 2, tileY, frameWidth, rowHeight);
          g.drawImage(tabTransImage, tileX - frameWidth / 2 - frameWidth * frame, tileY, 20);
          draw--;
          if (draw == 0)
          {
            break;
          }
        }

        // x gains minorLen each step; once 2x passes majorLen the minor coordinate steps and x
        // drops by majorLen. With majorLen 10 and minorLen 3, x goes 3, 6, steps and falls to -4,
        // then -1, 2, 5, 8 and steps again.
        x += minorLen;
        if ((x << 1) > majorLen)
        {
          yStep += minorStep;
          x -= majorLen;
        }
        j++;
      }

    }
    else
    {
      int majorSpan = majorHigh - major;
      for (i = major; i < majorHigh; i++)
      {
        if (j % skip == 0)
        {
          int frame = 5 - draw;

          int tileX = 0;
          int tileY = 0;
          if (swap)
          {
            tileX = yStep;
            tileY = i;
          }
          else
          {
            tileX = i;
            tileY = yStep;
          }

          // draw drops before the tile here, but frame was already taken from the old value, so
          // frames match the backward loop.
          draw--;
          int frameWidth = 28;
          g.setClip(tileX - frameWidth / 2, tileY, frameWidth, rowHeight);
          g.drawImage(tabTransImage, tileX - frameWidth / 2 - frameWidth * frame, tileY, 20);
          if (draw == 0)
          {
            break;
          }
        }

        x += minorLen;
        if ((x << 1) > majorSpan)
        {
          yStep += minorStep;
          x -= majorSpan;
        }
        j++;
      }

    }

    Widget.restoreClip(g, oldClip);
  }

  /**
   * Integer.MIN_VALUE comes back unchanged because its negation overflows.
   */
  public final int abs(int x) {
    return x < 0 ? -x : x;
  }

  /**
   * index is a row index; activate passes the selected row, which in type 2 equals the item code.
   * Type 1 cycles the mode or variant shown in the row hint; type 2 flips one setting and rewrites
   * the hint.
   */
  public final void changeValue(int index, boolean forward) {
    switch (this.menuType) {
    case 1:
      switch (index) {
      case 0:
        // Forward wraps by modulo, backward from -1 to the last name, e.g. with three names 2 goes
        // to 0 forward and 0 goes to 2 backward.
        if (forward) TetrisMania.selectedMode = ((TetrisMania.selectedMode + 1) % TetrisMania.modeNames.length);
        else
        {
          TetrisMania.selectedMode -= 1;
          if (TetrisMania.selectedMode < 0) TetrisMania.selectedMode = (TetrisMania.modeNames.length - 1);
        }
        MenuItem item = (MenuItem)this.items.elementAt(index);
        item.hint = TetrisMania.modeNames[TetrisMania.selectedMode];
        return;
      case 1:
        // Forward wraps modulo 2, while backward wraps to the last variantNames entry.
        if (forward) TetrisMania.selectedVariant = ((TetrisMania.selectedVariant + 1) % 2);
        else
        {
          TetrisMania.selectedVariant -= 1;
          if (TetrisMania.selectedVariant < 0) TetrisMania.selectedVariant = (TetrisMania.variantNames.length - 1);
        }
        item = (MenuItem)this.items.elementAt(index);
        item.hint = TetrisMania.variantNames[TetrisMania.selectedVariant];
      }break;
    case 2:
      MenuItem item = null;

      switch (index) {
      case 0:
        item = (MenuItem)this.items.elementAt(index);
        // The flag flips first, so the checks below read the new state: off closes the player
        // where sound is supported, on plays the title sound.
        SoundManager.setEnabled(!SoundManager.isEnabled());
        if ((!SoundManager.isEnabled()) && (SoundManager.isSupported()))
          SoundManager.closePlayer();
        else if (SoundManager.isEnabled())
          SoundManager.play("title");
        item.hint = (SoundManager.isEnabled() ? onLabel : offLabel);
        return;
      case 1:
        item = (MenuItem)this.items.elementAt(index);
        TetrisMania.showGhost = !TetrisMania.showGhost;
        item.hint = (TetrisMania.showGhost ? onLabel : offLabel);
        return;
      case 2:
        item = (MenuItem)this.items.elementAt(index);
        TetrisMania.tutorialEnabled = !TetrisMania.tutorialEnabled;
        item.hint = (TetrisMania.tutorialEnabled ? onLabel : offLabel);
        return;
      case 3:
        item = (MenuItem)this.items.elementAt(index);
        SoundManager.setVibrateEnabled(!SoundManager.isVibrateEnabled());
        item.hint = (SoundManager.isVibrateEnabled() ? onLabel : offLabel);
        // Vibrates only when just switched on, as feedback.
        if (SoundManager.isVibrateEnabled())
          SoundManager.vibrate(250);
        return;
      }
    }
  }

  /**
   * code is the item's code, not its row, read per menuType; types without a case do nothing.
   */
  public final void activate(int code)
  {
    switch (this.menuType) {
    case 5:
      switch (code) {
      case 0:
        // Code 0 resumes only if a game is pending; otherwise it falls through to the shared start
        // path with selectedMode unchanged.
        if (TetrisMania.resumeGame) {
          TetrisMania.gameReady = true;
          SoundManager.closePlayer();
          System.out.println("from challenge");
          // Returns so the shared start path below does not run.
          kor.pushScreen("tetrispreload", "tetris"); return;
        }
        break;
      case 99:
      case 4:
        // Menu 5 resets to the "menu" screen on these codes, while menu 4 pops one screen.
        kor.resetTo("menu", null); return;
      case 3:
        // Codes 1 to 3 choose mode code - 1.
        TetrisMania.selectedMode = 2; break;
      case 2:
        TetrisMania.selectedMode = 1; break;
      case 1:
        TetrisMania.selectedMode = 0;
      }
      // Menu 5 starts with selectedVariant 1 and menu 4 with 0; these select the game variant.
      TetrisMania.selectedVariant = 1;
      // With a game pending, message screen 2 is pushed instead of starting the new game directly.
      if (TetrisMania.resumeGame) {
        kor.pushScreen("message", new Integer(2));
        return;
      }
      System.out.println("from challenge again");
      kor.pushScreen("tetrispreload", "tetris");
      break;
    case 4:
      switch (code) {
      case 0:
        if (TetrisMania.resumeGame) {
          TetrisMania.gameReady = true;
          System.out.println("from resume game");
          kor.pushScreen("tetrispreload", "tetris"); return;
        }
        break;
      case 99:
      case 4:
        kor.popScreen(); return;
      case 3:
        TetrisMania.selectedMode = 2; break;
      case 2:
        TetrisMania.selectedMode = 1; break;
      case 1:
        TetrisMania.selectedMode = 0;
      }
      TetrisMania.selectedVariant = 0;
      if (TetrisMania.resumeGame) {
        kor.pushScreen("message", new Integer(2));
        return;
      }
      System.out.println("from ./.... mania");
      kor.pushScreen("tetrispreload", "tetris");
      break;
    case 0:
      switch (code) {
      case 0:
        // Codes 0 and 1 open the setup screen with variant 0 or 1 preset.
        TetrisMania.selectedVariant = 0;
        kor.pushScreen("setup", null); break;
      case 1:
        TetrisMania.selectedVariant = 1;
        kor.pushScreen("setup", null);
        break;
      case 7:
      case 99:
        MoreGames.moreGamesEnabled = false;
        kor.pushScreen("message", new Integer(0)); break;
      case 2:
        sendEvent(1073741825, 2, null);
        break;
      case 6:
        kor.pushScreen("textdisplay", new Integer(0));
        break;
      case 3:
        kor.pushScreen("records", null);
        break;
      case 4:
        kor.pushScreen("textdisplay", new Integer(2));
        break;
      case 5:
        System.err.println(MoreGames.moreGamesMode);
        // Mode 2 sets moreGamesEnabled and shows message 0; any other mode shows text screen 1.
        if (MoreGames.moreGamesMode == 2) {
          MoreGames.moreGamesEnabled = true;
          kor.pushScreen("message", new Integer(0));
        }
        else {
          kor.pushScreen("textdisplay", new Integer(1));
        }
        break;
      }
      break;
    case 2:
      switch (code)
      {
      case 0:
      case 1:
      case 2:
      case 3:
        // The toggle acts on the selected row, then the settings are saved at once.
        changeValue(this.selected, true);
        TetrisMania.saveGame(true, false, false);
        break;
      case 4:
        kor.pushScreen("message", new Integer(1));
        break;
      case 99:
        // Selection returns to the first row before the event goes out.
        this.selected = 0;
        sendEvent(1073741826, 2, null);
        break;
      }
      break;
    case 6:
      // The row's code is not read here; every row loads a language the same way.
      kor.loadLanguage();
      // During the startup flow a new splash scene is registered and pushed; otherwise the main
      // menu opens.
      if (SplashScene.languageMenuPending) {
        kor.register("KORSTARTUP", new SplashScene());
        kor.pushScreen("KORSTARTUP", null);
      }
      else {
        LanguageScreen.menuRequested = true;
        TetrisMania.saveGame(true, false, false);
        kor.pushScreen("menu", null);
      }
      break;
    default:
      return;
    }
  }

  /**
   * Reverses the scroll one step per call: the row at scrollStart loses one drawMode level until
   * 0, then scrollStart moves up a row and pageStep is recomputed. From the header state each row
   * takes four calls (3 to 2, 2 to 1, 1 to 0, then the move). Returns true only once scrollStart
   * is negative.
   */
  public final boolean scrollUp() {
    boolean end = true;
    if (this.scrollStart >= 0)
    {
      MenuItem item = (MenuItem)this.items.elementAt(this.scrollStart);
      if (item.drawMode > 0)
      {
        item.drawMode -= 1;
      }
      else
      {
        this.scrollStart -= 1;
        this.pageStep = (this.scrollStart / (this.items.size() - 2));
      }
      if (this.scrollStart >= 0)
      {
        end = false;
      }
      this.lastPageStep = this.pageStep;
    }
    return end;
  }

  /**
   * A row at scrollStart not in mode 4 is set to 4 (plain button); one already in 4 becomes 5 (not
   * drawn) and scrollStart moves on, so a list takes two calls per row. Returns true once
   * scrollStart reaches the row count, and notifies the owner on every call.
   */
  public final boolean scrollDown()
  {
    boolean end = false;
    int nItems = this.items.size();
    if (this.scrollStart < nItems)
    {
      MenuItem item = (MenuItem)this.items.elementAt(this.scrollStart);
      if (item.drawMode == 4)
      {
        item.drawMode = 5;
        this.scrollStart += 1;
      }
      else
      {
        item.drawMode = 4;
      }
    }
    if (this.scrollStart == nItems)
    {
      end = true;
    }
    notifyOwner();
    return end;
  }
}
