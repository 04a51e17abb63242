/*
 * Runs a falling-piece game screen: startGame builds the well, its five widgets and the Board that
 * drives them, and can load a scripted tutorial from resources. Key messages reaching
 * handleMessage are packed into longs and queued, and run() loops while board.active. Each pass
 * takes one queued event (or one tutorial step) through dispatchEvent, advances Board's timers and
 * repaints when either reports a change. postEvent, dispatchEvent and pauseGame synchronize on the
 * instance, the same monitor run() holds around beginGame. When the loop ends, board is cleared so
 * the next startGame rebuilds everything.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PieceGame extends Screen {
  public GameBoard well;
  public SpritePanel holdPanel;
  public PieceQueue nextQueue;
  public LevelGoalPanel goalPanel;
  public TimeScorePanel scorePanel;
  public Board board;
  public BlockSprites sprites;

  /**
   * Queue of packed key events, oldest first: the high 32 bits hold the message code and the low
   * 32 bits the key data.
   */
  Vector pendingEvents;

  /**
   * Set by startGame before the widgets are created; PieceQueue reaches the well through it.
   */
  public static PieceGame instance;

  /**
   * Default buffers; the tutorial loaders replace them only when a resource reads without an
   * exception, otherwise the previous contents stay.
   */
  public byte[] wellData = new byte[274];
  public byte[] nextData = new byte[44];
  public byte[] scriptOps = new byte[50];
  public int[] scriptTimes = new int[50];
  /**
   * Cursor into scriptOps and scriptTimes; reset to 0 by startTutorial.
   */
  int scriptIndex;

  /**
   * Compared against scriptTimes to decide when the next tutorial step fires; reset by
   * startTutorial.
   */
  static int ticks;
  static boolean tutorialActive;
  /**
   * run() pauses the game whenever this is false and no tutorial is playing, then sets it true
   * again.
   */
  static boolean running;

  /**
   * board.elapsedTime at the last resume; key messages arriving less than 500 after it are
   * dropped.
   */
  public long lastResumeTime = 0L;

  /**
   * Does its work only when board is null; a call while a game exists, such as from message 4101,
   * only sets running.
   */
  public final void startGame(int mode, int unused) {
    running = true;
    if(board == null) { // means we are starting a new game
      instance = this;
      setSize(kor.screenWidth(), kor.screenHeight());
      kor.post(null, 1073745921, 2, null);
      sprites = new BlockSprites(getWidth(), getHeight());
      try {
        Thread.sleep(2);
      } catch (Exception E) {
      }
      kor.post(null, 1073745921, 12, null);
      createBackBuffer();
      Graphics destPreload = getBackBuffer().getGraphics();
      System.out.println("destPreload");
      sprites.drawHeader(destPreload, mode, true);
      try {
            Thread.sleep(2);
      } catch (Exception E) {
      }
      kor.post(null, 1073745921, 18, null);
      well = new GameBoard(mode);
      holdPanel = new SpritePanel();
      nextQueue = new PieceQueue();
      kor.post(null, 1073745921, 16, null);
      goalPanel = new LevelGoalPanel();
      scorePanel = new TimeScorePanel();
      kor.post(null, 1073745921, 5, null);
      // Read before the Board is built; a tutorial starts only when this was false.
      boolean loading = TetrisMania.gameReady;
      board = new Board(well, holdPanel, nextQueue, goalPanel, scorePanel);

      board.initGame(mode, TetrisMania.selectedVariant);

      kor.post(null, 1073745921, 12, null);
      addChild(well, "well");
      addChild(holdPanel, "hold");
      addChild(nextQueue, "next");
      addChild(goalPanel, "statsleft");
      addChild(scorePanel, "statsright");
      pendingEvents = new Vector(5);
      setTitle(kor.getString(0x21));
      kor.post(null, 1073745921, 3, null);
      try  {
        Thread.sleep(2);
      } catch (Exception e) {
      }
      kor.post(null, 1073745921, 10, null);
      // Tutorial setup replaces the random preview with four scripted pieces of five bytes each
      // from nextData (offsets 0, 5, 10, 15), then loads the scripted well contents.
      if(TetrisMania.tutorialEnabled && !loading) {
        startTutorial(TetrisMania.selectedMode);
        destPreload = null;
        nextQueue.preview.removeAllElements();
        int offset = 0;
        for(int i = 0; i < 4; i++) {
          Drawable piece = new Drawable(well);
          piece.readState(nextData, offset);
          nextQueue.preview.addElement(piece);
          offset += 5; // 4*5 = 20
        }
        well.load(wellData, 0);
        tutorialActive = true;
      } else {
        tutorialActive = false;
      }
      kor.post(null, 1073745921, 5, null);
    }
  }


  /**
   * Asks each of the five widgets to notify its owner; triggered by message 4096.
   */
  public final void repaintWidgets() {
    holdPanel.notifyOwner();
    nextQueue.notifyOwner();
    well.notifyOwner();
    goalPanel.notifyOwner();
    scorePanel.notifyOwner();
  }

  /**
   * Resets the script cursor and tick count, then loads this mode's preview pieces, well and
   * script.
   */
  public final void startTutorial(int mode) {
    scriptIndex = 0;
    ticks = 0;
    loadTutorialNext(mode);
    loadTutorialWell(mode);
    loadTutorialScript(mode);
  }

  /**
   * Resource layout: an int count n, then n op bytes, then n time bytes. Times are signed bytes,
   * so widening keeps stored values above 127 negative: a stored 200 becomes -56.
   */
  public final void loadTutorialScript(int mode) {
    try {
      InputStream _is = ResourceLoader.openResource("tutscript"+mode);
      DataInputStream dis = new DataInputStream(_is);
      int length = dis.readInt();
      byte[] ops = new byte[length];
      byte[] times = new byte[length];
      dis.read(ops, 0, length);
      dis.read(times, 0, length);
      dis.close();
      _is.close();
      scriptOps = ops;
      scriptTimes = new int[length];
      for(int i = 0; i < length; i++)
        scriptTimes[i] = times[i];
    } catch (Exception F) {
    }
  }

  /**
   * Resource layout: an int count followed by that many bytes, kept whole as nextData.
   */
  public final void loadTutorialNext(int mode) {
    try {
      InputStream _is = ResourceLoader.openResource("tutnext"+mode);
      DataInputStream dis = new DataInputStream(_is);
      int length;
      byte[] data = new byte[(length = dis.readInt())];
      dis.read(data);
      dis.close();
      _is.close();
      nextData = data;
    } catch (Exception F) {
    }
  }

  /**
   * The buffer is pre-filled with -1 and the resource bytes land from index 4, so the first four
   * entries and anything past the data stay -1.
   */
  public final void loadTutorialWell(int mode) {
    try {
            InputStream _is = ResourceLoader.openResource("tutwell"+mode);
            DataInputStream dis = new DataInputStream(_is);
            int length = dis.readInt();
            byte[] data = new byte[274];
            for(int i = 0; i < 274; i++)
              data[i] = -1;
            dis.read(data, 4, length);
            dis.close();
            _is.close();
            wellData = data;
    } catch (Exception E) {
    }
  }

  public final void clearTutorialFinished() {
    Board.tutorialFinished = false;
  }

  public final void run() {
    // Same monitor as postEvent, dispatchEvent and pauseGame, so those wait until beginGame
    // finishes.
    synchronized(this) {
      board.beginGame();
    }
    int missedFrames = 0;
    // A tutorial starts with the board paused and a message screen pushed; running is set true so
    // the pause check below stays quiet.
    if(tutorialActive) {
      board.pause();
      kor.pushScreen("message",new Integer(3));
      running = true;
    }
    while(board.active) {
      // Any exception in a pass is swallowed so the loop keeps going until board.active turns
      // false.
      try {
        // & evaluates both sides; no pause is forced while a tutorial plays.
        if(!running&!tutorialActive) {
          pauseGame();
          running = true;
        }
        if(board.isPaused()) {
          // do nothing while paused
        } else {
          // At most one queued event or one script step is handled per pass.
          boolean dispatched = dispatchEvent();
          long now = board.updateElapsed();
          boolean needsPaint;
          // The non-short-circuit | makes processTimers run on every pass, even when the event
          // already asked for a paint.
          needsPaint = dispatched | board.processTimers(now);
          if(needsPaint)
            kor.repaintNow();
        }
        try {
          Thread.sleep(1);
        } catch (InterruptedException F) {
          // sleep is optional
        }
      } catch (Exception F) {
        // catch and ignore
      }
    }
    // Clearing board makes the next startGame take its full setup path.
    clearTutorialFinished();
    board = null;
  }

  /** returns whether the event demands a repaint */
  public final synchronized boolean dispatchEvent() {
    // In tutorial mode queued key events are ignored; a step fires once ticks exceeds its time.
    // Example: scriptTimes[0] = 5 fires op 0 (moveLeft) when ticks reaches 6.
    if(tutorialActive) {
      // Past the last step the tutorial ends, leftover events are discarded and
      // Board.tutorialFinished is raised.
      if(scriptIndex>=scriptOps.length) {
        tutorialActive = false;
        pendingEvents.removeAllElements();
        Board.tutorialFinished = true;
        return false;
      }
      if(ticks > scriptTimes[scriptIndex]) {
        // Op codes outside 0 to 4 do nothing but still advance the cursor.
        switch(scriptOps[scriptIndex]) {
          case 0:
            board.moveLeft();
            break;
          case 1:
            board.moveRight();
            break;
          case 2:
            board.rotate();
            break;
          case 3:
            board.handleHardDrop();
            break;
          case 4:
            board.swapPiece();
            break;
        }
        scriptIndex++;
        return true;
      }
      return false;
    }
    boolean repaint = false;
    if(pendingEvents.size() > 0) {
      int type, code;
      // Example: a key-down (message 2048) with data 8 is queued as 0x0000080000000008, giving
      // type 0x800 and code 8: moveLeft plus left held.
      long event = ((Long)pendingEvents.elementAt(0)).longValue();
      pendingEvents.removeElementAt(0);
      code = (int)(((1L<<32)-1)&event);
      type = (int)(event>>32);
      // Key down: paired codes trigger the same action, and every key-down asks for a repaint,
      // even an unmapped code.
      if(type == 0x800) {
        switch(code) {
          case 0x0002:
          case 0x0100:
            board.rotate();
            break;
          case 0x0004:
          case 0x4000:
            board.setSoftDrop(true);
            break;
          case 0x0008:
          case 0x0400:
            board.moveLeft();
            board.setLeftHeld(true);
            break;
          case 0x0010:
          case 0x1000:
            board.moveRight();
            board.setRightHeld(true);
            break;
          case 0x0020:
          case 0x0200:
          case 0x0800:
          case 0x2000:
          case 0x20000:
            board.handleHardDrop();
            break;
          case 0x0040:
            board.rotateBack();
            break;
          case 0x0080:
          case 0x8000:
          case 0x10000:
            board.swapPiece();
            break;
          default:
            break;
        }
        repaint = true;
      }
      // Key up: only releasing soft drop, left or right clears a held state and repaints.
      if(type == 0x801) {
        switch(code) {
          case 0x0004:
          case 0x4000:
            board.setSoftDrop(false);
            repaint = true;
            break;
          case 0x0008:
          case 0x0400:
            board.setLeftHeld(false);
            repaint = true;
            break;
          case 0x0010:
          case 0x1000:
            board.setRightHeld(false);
            repaint = true;
            break;
          default:
        }
      }
    }
    return repaint;
  }

  /**
   * Synchronized with dispatchEvent so the queue is not changed while an event is being taken off
   * it.
   */
  public final synchronized void postEvent(long event) {
    pendingEvents.addElement(new Long(event));
  }

  /**
   * Always returns true, whatever the message.
   */
  public final boolean handleMessage(int message, int data, Object source) {
    switch(message) {
      case 256:
        if(board!=null&&isBuffered()) {
          pauseGame();
        }
        break;
      case 2048: // key down
      case 2049: // key up
        // Key messages arriving less than 500 after the last resume are dropped.
        if(board.elapsedTime-lastResumeTime<500L)
          break;
        postEvent(((long)message<<32)|data);
        break;
      // Falls through to the empty 2051 case after pausing.
      case 2050:
        pauseGame();
      case 2051:
        break;
      case 4096:
        repaintWidgets();
        break;
      // Drops queued input and releases every held state.
      case 4097:
        pendingEvents.removeAllElements();
        board.setRightHeld(false);
        board.setLeftHeld(false);
        board.setSoftDrop(false);
        break;
      // Resumes only a paused board and stamps lastResumeTime for the key filter above.
      case 4098:
        if(board!=null&&board.isPaused()) {
          board.resume();
        }
        if(board!=null)
          lastResumeTime = board.elapsedTime;
        break;
      case 4101:
        startGame(TetrisMania.selectedMode, TetrisMania.counter);
        break;
      // Ends run()'s loop at its next check.
      case 4100:
        board.active = false;
        break;
      case 4104:
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Returns early if already paused, so the pause menu is pushed once; held inputs and queued
   * events are cleared so nothing stays pressed after resume.
   */
  public final synchronized void pauseGame() {
    if(board.isPaused()) {
      return;
    }
    board.pause();
    board.setLeftHeld(false);
    board.setRightHeld(false);
    board.setSoftDrop(false);
    pendingEvents.removeAllElements();
    kor.pushScreen("pausemenu", null);
  }
}
