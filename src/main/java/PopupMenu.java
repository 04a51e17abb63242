/*
 * Draws a bordered popup panel built from one corner image: the four corners are clipped quadrants
 * of it, and the edges repeat 3-pixel tiles cut from its middle column and row. The static images
 * load once and are shared by every popup. At construction each popup captures the screen backdrop
 * behind it plus the frame into an off-screen buffer. Painting draws that buffer with a title, an
 * optional scroll bar down both sides and optional bottom labels. Messages drive it: one advances
 * an opening animation over four frames, others set scroll bar counts or release the buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu extends Widget {
  private int padX;
  private int padY;
  private int menuHeight;

  private boolean hasItems; // if true, we're drawing a bar showing scroll pos
  private int position;
  /**
   * Scroll bar inputs set by messages 8224, 8225 and 8226; rowCount comes from layoutRows.
   */
  private int filledCount;
  private int emptyCount;
  private int rowCount;

  /**
   * While true, paintPopup draws only a growing empty frame.
   */
  private boolean animatingOpen;
  private int innerWidth;
  private int innerHeight;
  private int animFrame;

  private boolean hasLabels;
  BitmapFont labelFont;
  String rightLabel;
  String leftLabel;
  BitmapFont titleFont;
  String title;

  /* corner image, loaded once */
  private static Image popImage;
  /**
   * Half of the corner image size minus one; each corner quadrant is this wide and tall.
   */
  public static int cornerHalfWidth;
  public static int cornerHalfHeight;

  /* these images are tiles for drawing the sides */
  private static Image topTile;
  private static Image bottomTile;
  private static Image leftTile;
  private static Image rightTile;

  /**
   * Backdrop plus frame, built once per popup and released by message 8193.
   */
  private Image buffer;

  /**
   * Counts 9-pixel rows in the height below afterTitleY, rounded up, and turns on the scroll bar.
   * Example: innerHeight 100 and afterTitleY 20 leave 80, giving 8 rows plus one for the
   * remainder: 9.
   */
  public final void layoutRows(int afterTitleY) {
    hasItems = true;

    int rowsStartY = innerHeight - afterTitleY;

    rowCount = rowsStartY / 9;

    // round up
    rowCount += (rowsStartY % 9 > 0) ? 1 : 0;
  }

  public final void setTitle(String theTitle) {
    title = theTitle;
    if (titleFont == null) titleFont = BitmapFont.find("menufont");
    notifyOwner();
  }

  public final void setLabels(String leftItem, String rightItem) {
    leftLabel = leftItem;
    rightLabel = rightItem;
    notifyOwner();
  }

  /**
   * If /pop.png fails to load, it returns leaving every image null.
   */
  public final static void loadImages() {
    if(popImage == null) {
      try {
        popImage = Image.createImage("/pop.png");
      } catch(Exception e) {
        return;
      }

      // Example: a 21-pixel-wide image gives 10.
      cornerHalfWidth = (popImage.getWidth() - 1) >>> 1;
      cornerHalfHeight = (popImage.getHeight() - 1) >>> 1;

      topTile = Image.createImage(3, 9);
      Graphics tileDest = topTile.getGraphics();
      // Each 1-pixel clip shows the image's column cornerHalfWidth, so the tile is the middle
      // column repeated three times from the top nine rows.
      for(int i = 0; i < 3; i++) {
        tileDest.setClip(i, 0, 1, topTile.getHeight());
        tileDest.drawImage(popImage, -cornerHalfWidth + i, 0, Graphics.TOP|Graphics.LEFT);
      }
      tileDest.setClip(0, 0, topTile.getWidth(), topTile.getHeight());

      rightTile = Image.createImage(6, 3);
      tileDest = rightTile.getGraphics();
      // Each row copies the image's middle row from its rightmost six columns.
      for(int i = 0; i < 3; i++) {
        tileDest.setClip(0, i, 6, 1);
        tileDest.drawImage(popImage, -popImage.getWidth() + 6, -cornerHalfHeight + i, Graphics.TOP|Graphics.LEFT);
      }
      tileDest.setClip(0, 0, rightTile.getWidth(), topTile.getHeight());

      bottomTile = Image.createImage(3, 9);
      tileDest = bottomTile.getGraphics();
      // The same middle column, taken from the image's bottom nine rows.
      for(int i = 0; i < 3; i++) {
        tileDest.setClip(i, 0, 1, 9);
        tileDest.drawImage(popImage, -cornerHalfWidth + i, -popImage.getHeight() + 9, Graphics.TOP|Graphics.LEFT);
      }
      tileDest.setClip(0, 0, rightTile.getWidth(), topTile.getHeight());

      leftTile = Image.createImage(6, 3);
      tileDest = leftTile.getGraphics();
      // The middle row, taken from the image's leftmost columns.
      for(int i = 0; i < 3; i++) {
        tileDest.setClip(0, i, 9, 1);
        tileDest.drawImage(popImage, 0, -cornerHalfHeight + i, Graphics.TOP|Graphics.LEFT);
      }
      tileDest.setClip(0, 0, rightTile.getWidth(), topTile.getHeight());
    }
  }

  /**
   * Needs loadImages to have succeeded. The black fill is inset 3 at the sides, 4 at the top and 5
   * at the bottom.
   */
  public final static void drawFrame(Graphics destination, int frameWidth, int frameHeight, int frameX, int frameY) {
    // just fill in the middle of the pop-up as black.
    destination.setColor(0);
    destination.fillRect(3+frameX, 4+frameY, frameWidth-6, frameHeight-9);

    long clip = Widget.saveClip(destination);

    // draw the corners
    destination.setClip(frameX, frameY, cornerHalfWidth, cornerHalfHeight);
    destination.drawImage(popImage, frameX, frameY, Graphics.TOP|Graphics.LEFT);

    destination.setClip(frameX + frameWidth - cornerHalfWidth, frameY, cornerHalfWidth, cornerHalfHeight);
    destination.drawImage(popImage, frameX + frameWidth, frameY,
                          Graphics.TOP|Graphics.RIGHT);

    destination.setClip(frameX + frameWidth - cornerHalfWidth, frameY + frameHeight - cornerHalfHeight, cornerHalfWidth, cornerHalfHeight);
    destination.drawImage(popImage, frameX + frameWidth, frameY + frameHeight, Graphics.BOTTOM|Graphics.RIGHT);

    destination.setClip(frameX, frameY + frameHeight - cornerHalfHeight, cornerHalfWidth, cornerHalfHeight);
    destination.drawImage(popImage, frameX, frameY + frameHeight, Graphics.BOTTOM|Graphics.LEFT);

    Widget.restoreClip(destination, clip);

    // draw the top and bottom bars by repeating a 3-pixel-wide tile
    for(int i = frameX + cornerHalfWidth; i < frameX + frameWidth - cornerHalfWidth; i += 3) {
      destination.drawImage(topTile, i, frameY, Graphics.TOP|Graphics.LEFT);
      destination.drawImage(bottomTile, i, frameY + frameHeight, Graphics.BOTTOM|Graphics.LEFT);
    }

    // draw the left and right bars similarly
    for(int i = frameY + cornerHalfHeight; i < frameY + frameHeight - cornerHalfHeight; i += 3) {
      destination.drawImage(rightTile, frameX + frameWidth, i, Graphics.TOP|Graphics.RIGHT);
      destination.drawImage(leftTile, frameX, i, Graphics.TOP|Graphics.LEFT);
    }
  }

  public final boolean handleMessage(int message, int data, Object source) {
    switch(message) {
    // Releases the fonts, labels and buffer and clears every display flag, then asks for garbage
    // collection.
    case 8193:
      title = null;
      titleFont = null;
      labelFont = null;
      leftLabel = null;
      rightLabel = null;
      hasItems = false;
      hasLabels = false;
      animatingOpen = false;
      buffer = null;
      System.gc();
      return true;
    case 8196:
      paintPopup((Graphics)source);
      return true;
    // Advances the opening animation, which stops after the fourth frame; a repaint is requested
    // either way.
    case 1073750017:
      if (animatingOpen) {
        animFrame++;
        if (animFrame >= 4) {
          animatingOpen = false;
        }
      }
      notifyOwner();
      return true;
    case 8224:
      filledCount = data;
      notifyOwner();
      return true;
    case 8225:
      emptyCount = data;
      notifyOwner();
      return true;
    case 8226:
      position = data;
      notifyOwner();
      return true;
    // Only unlisted messages report false.
    default:
      return false;
    }
  }

  public final void paintPopup(Graphics destination) {
    int frameWidth, frameHeight;

    frameWidth = getWidth();
    frameHeight = getHeight();

    if (animatingOpen) {
      // the frame grows from 1/5 to 1/2 of the inner size over 4 frames
      frameWidth = 2 * cornerHalfWidth + innerWidth / (5 - animFrame);
      frameHeight = 2 * cornerHalfHeight + innerHeight / (5 - animFrame);
      drawFrame(destination, frameWidth, frameHeight,
                (getWidth() - frameWidth) >>> 1,
                (getHeight() - frameHeight) >>> 1);
      return;
    }

    destination.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);

    if (title != null) {
      titleFont.drawString(destination, frameWidth >>> 1, 22, title, 1);
    }

    // filledCount > 0 keeps parts nonzero unless emptyCount is negative. Example: filled 6, empty
    // 4, position 2 and 10 rows give startAt 2 and barSize 4, so rows 2 to 5 are highlighted.
    if (hasItems && filledCount > 0) {
      int parts = filledCount + emptyCount;
      int startAt = (position * rowCount) / parts;
      int barSize = (emptyCount * rowCount) / parts;
      // Rounds barSize up whenever the division leaves a remainder.
      barSize += (emptyCount * rowCount) % parts != 0 ? 1 : 0;

      int rowY;

      for(int i = 0; i < rowCount; i++) {
        rowY = cornerHalfHeight + 9 * i;
        if (i >= startAt && i < startAt + barSize) {
          destination.setColor(0xFFF05D);
          destination.fillRect(2 + 2, rowY, 2, 8); // the left and right sides
          destination.fillRect(frameWidth - 4 - 2, rowY, 2, 8);
        }
        else {
          // outer edge
          destination.setColor(0x7DB6B5);
          destination.fillRect(4, rowY, 2, 2);
          destination.fillRect(frameWidth - 4 - 2, rowY, 2, 2);

          // inner edge
          destination.setColor(0x468180);
          destination.fillRect(4, rowY + 2, 2, 6);
          destination.fillRect(frameWidth - 4 - 2, rowY + 2, 2, 6);
        }
      }
    }

    if (hasLabels) {
      // With no right label the left one is drawn at mid-width; otherwise each label sits near its
      // own corner.
      if (rightLabel == null) {
        labelFont.drawString(destination, frameWidth >>> 1, frameHeight - 17, leftLabel, 1);
      }
      else {
        labelFont.drawString(destination, cornerHalfWidth - 7, frameHeight - 17, leftLabel, 0);
        labelFont.drawString(destination, frameWidth - cornerHalfWidth + 7, frameHeight - 17, rightLabel, 2);
      }
    }
  }

  /**
   * halfScreenWidth is the inset on both sides, so the width is the screen width minus twice it.
   */
  public PopupMenu(int halfScreenWidth, int top, int height, boolean animate, boolean hasButtons, Image backdrop) {
    padX = halfScreenWidth;
    padY = top;
    menuHeight = height;

    if(popImage == null)
      loadImages(); // only done on first load

    setSize(kor.screenWidth() - (padX << 1), menuHeight);
    setPosition(padX, padY); // just offset from the edge

    buffer = Image.createImage(getWidth(), getHeight());
    Graphics bufferDest = buffer.getGraphics();
    // Offsetting the backdrop by the popup's position copies only the part lying behind it.
    bufferDest.drawImage(backdrop, -getX(), -getY(), Graphics.TOP|Graphics.LEFT);
    drawFrame(bufferDest, getWidth(), getHeight(), 0, 0);

    title = null;

    // Inner sizes exclude one corner half on each side; the opening animation and layoutRows use
    // them.
    innerHeight = getHeight() - (cornerHalfHeight << 1);
    innerWidth = getWidth() - (cornerHalfWidth << 1);

    if (animate) {
      animatingOpen = true;
      animFrame = 0;
    }

    // Labels start as empty strings, not null, so the two-label layout is used until setLabels
    // changes them.
    if (hasButtons) {
      hasLabels = true;
      leftLabel = "";
      rightLabel = "";
      labelFont = BitmapFont.find("menufont");
    }
  }
}
