/*
 * Supplies pieces by drawing without replacement from a bag of piece types that is refilled when
 * empty, and keeps four upcoming pieces in preview for painting. Drawables come from a small pool:
 * takePiece removes one from the pool's front and spawns it with a bag type, and returnPiece puts
 * used ones back. begin must run first, since it creates the Random and the bag that takePiece and
 * nextPiece use. The preview can slide upward through startAnimation and tickAnimation.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PieceQueue extends Widget {
  Random random;
  private Vector bag;
  private Vector pieces;
  public Vector preview;
  public boolean animating = false;
  public int previewY = 10;
  private int mode;
  private Byte[] pieceTypes;

  /**
   * Rebuilds the bag and a pool of seven reusable Drawables for the given mode, where
   * 2 means a nine-entry bag.
   */
  public final void reset(int mode) {
    this.mode = mode;
    // Types 0 to 6 plus two entries of type 7; only mode 2 bags the last two, so its bag holds
    // nine.
    pieceTypes = new Byte[9];
    bag = new Vector(9);

    for (int i = 0; i < 7; i++) {
      pieceTypes[i] = new Byte((byte) i);
    }
    pieceTypes[7] = new Byte((byte) 7);
    pieceTypes[8] = new Byte((byte) 7);

    pieces = new Vector(7);
    for (int i = 0; i < 7; i++) {
      // Pool of seven Drawables; needs PieceGame.instance set, and takePiece throws an index
      // exception if the pool runs dry.
      pieces.insertElementAt(new Drawable(PieceGame.instance.well), 0);
    }

    fillBag();
  }

  private void fillBag() {
    int numPieces = (mode == 2) ? 9 : 7;
    for (int j = 0; j < numPieces; j++) {
      bag.addElement(pieceTypes[j]);
    }
  }

  public final Drawable takePiece(int randomIndex) {
    int bagSize;
    if ((bagSize = bag.size()) == 0) {
      fillBag();
      bagSize = bag.size();
    }
    // Random.nextInt can be negative, and Java's % keeps the sign, so the index is made
    // non-negative after it.
    int index = randomIndex % bagSize;
    // Example: randomIndex -17 with 7 types left gives -3, then 3.
    if (index < 0) index = -index;

    Drawable piece = (Drawable)pieces.elementAt(0);
    pieces.removeElementAt(0);
    // The third spawn argument is true only in mode 1.
    piece.spawn(((Byte)bag.elementAt(index)).byteValue(), false, mode == 1);
    bag.removeElementAt(index);
    return piece;
  }

  /**
   * A 45 by 90 widget at the right screen edge, 32 pixels down.
   */
  public PieceQueue() {
    preview = new Vector(4);
    setSize(45, 90);
    setPosition(kor.screenWidth() - 45, 32);
    setPaint(1, null);
  }

  public final void begin(ScoreRecord gameState) {
    random = new Random();
    reset(gameState.mode);

    preview.removeAllElements();
    for (int i = 0; i < 4; i++) {
      preview.addElement(takePiece(random.nextInt()));
    }
    notifyOwner();
  }

  /**
   * Keeps the preview at four by appending a fresh piece for each one taken.
   */
  public final Drawable nextPiece(GameBoard destination) {
    Drawable piece = (Drawable)preview.elementAt(0);
    preview.removeElementAt(0);
    preview.addElement(takePiece(random.nextInt()));

    piece.showGhost = TetrisMania.showGhost;

    return piece;
  }

  public final void returnPiece(Drawable returning) {
    pieces.insertElementAt(returning, 0);
  }

  public final boolean handleMessage(int type, int data, Object source) {
    switch(type) {
      case 8196:
        paintPreview((Graphics)source);
      default:
        return true;
    }
  }

  /**
   * Nothing is drawn while the board is paused; pieces sit at x 20, 24 pixels apart, starting at
   * previewY.
   */
  public final void paintPreview(Graphics destination) {
    if(PieceGame.instance.board.isPaused()) return;
    int drawOffset;
    Drawable drawnPiece = null;
    drawOffset = previewY;

    for(int i = 0; i < preview.size(); i++) {
      // the last slot stays empty while the queue slides up
      if (i == (preview.size() - 1) && animating) {
        drawOffset += 24;
        continue;
      }
      drawnPiece = (Drawable)preview.elementAt(i);
      drawnPiece.drawPreview(destination, 20, drawOffset );
      drawOffset += 24;
    }
  }

  /**
   * Example: after startAnimation, previewY goes 30, 24, 18, 12, then 6 is clamped to 10 and true
   * is returned on the fourth tick.
   */
  public final boolean tickAnimation() {
    previewY -= 6;
    if (previewY <= 10) {
      previewY = 10;
      animating = false;
      return true;
    }
    return false;
  }

  public final void startAnimation() {
    animating = true;
    previewY = 30;
  }
}
