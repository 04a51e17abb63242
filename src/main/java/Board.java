/*
 * Runs one game session as a timer-driven state machine over 15 action slots, advanced by
 * processTimers with the milliseconds that have passed. Slots 8 to 14 are the game states: next
 * piece, falling, lock delay, landing, drop pass, a wait state and game over. changeState and
 * setState clear the other state slots before scheduling the new one, while slots 0 to 7 run
 * held-key repeat and animations beside the current state. A turn runs 8, 9, 10, 11, loops between
 * 11 and 12 while rows clear or cells drop, and then returns to 8. State 13 holds the machine
 * until an animation clears transitioning, then resumes resumeState. Input methods act on the
 * GameBoard's active piece, and updateElapsed keeps the game clock.
 */
import javax.microedition.lcdui.Graphics;

public final class Board {

    /**
     * Set by the constructor, so it refers to the most recently built Board.
     */
    public static Board instance;

    /**
     * True from initGame or beginGame until showRecords switches to the records screen.
     */
    public boolean active;

    private GameBoard board;
    private LevelGoalPanel goalPanel;
    private TimeScorePanel scorePanel;
    private SpritePanel holdSlot;
    private PieceQueue pieceQueue;
    /**
     * The two held flags cancel each other: while right is held, moveLeft does nothing, and the
     * reverse.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Passed to the piece's stepDown on each fall step, and cleared for every new piece.
     */
    public boolean softDropping;

    /**
     * Set by handleHardDrop and cleared in handleNextPiece; while set, moves, rotations and hold
     * are ignored.
     */
    public boolean blocked;
    /**
     * Milliseconds between fall steps; 25 while soft dropping.
     */
    public int dropInterval;
    public ScoreRecord gameState;
    /**
     * Set only when time runs out or a final goal is met; a piece that does not fit reaches state
     * 14 with this false, which selects the vibration path and leaves levelFinished unset.
     */
    public boolean gameOver;
    /**
     * Index of the current state slot, written by changeState, setState and scheduleAction; read
     * here only by resumeTimer.
     */
    private int state;
    public boolean fillDone;
    /**
     * Stays 0 until resumeTimer runs, which makes the first updateElapsed difference exceed 1500
     * and count as 0.
     */
    private long lastTickTime;
    /**
     * Sums every delta, including time when the game clock is paused.
     */
    long elapsedTime;
    /**
     * Only reported by isPaused; the game clock itself is stopped through timerPaused.
     */
    private boolean paused;
    private boolean timerPaused;
    private long lastRefreshTime;

    // Per-slot phase (0 = idle, 1 = enter, 2 = update) and countdown in ms; -1 means not scheduled.
    public int[] actionStates;
    /**
     * Slots 0 to 7 hold side actions (held-key repeat, animations, blink, flashing) that run
     * beside the state, and slots 8 to 14 are the states themselves, so a state's number is its
     * slot index.
     */
    public long[] actionTimers;

    /**
     * True during the first, filling stage of the slot 6 animation.
     */
    public boolean levelFillRunning;
    /**
     * When true, resolveLanding sends the turn through state 12 once more instead of ending it;
     * mode 1 sets it on every lock and whenever removeMarked removes cells.
     */
    public boolean pendingLevelUp;
    /**
     * Marks a freshly locked piece so a landing with no full rows plays the lock sound; every
     * landing pass clears it.
     */
    public boolean locked;
    /**
     * When set, landing plays the atom sound and notifies the goal panel in place of the clear or
     * lock sound; each landing pass resets it.
     */
    public boolean atomPending;
    /**
     * Whether the danger style is currently drawn; drawBoard repaints only when isNearTop differs
     * from it.
     */
    public boolean dangerShown;
    /**
     * Defers the end sound from handleGameOver to the first showRecords call on the vibration
     * path.
     */
    public boolean endPlayed;

    /**
     * When set, handleNextPiece restarts the record and board, and landings in modes 1 and 2 skip
     * goal handling and go straight to state 8.
     */
    public static boolean tutorialFinished;

    /**
     * State entered by resumeFromPause once state 13 is released; -1 until first set.
     */
    int resumeState = -1;
    /**
     * While true, state 13 keeps polling every 1 ms; each animation sets it false when it
     * finishes.
     */
    boolean transitioning = false;

    /**
     * True resumes through changeState, running the state's enter phase; false resumes through
     * setState, going straight to the update phase.
     */
    boolean specialResume = false;

    /**
     * Prepares a new or saved game but starts nothing: state becomes 8 without slot 8 being
     * scheduled, so play waits for beginGame.
     */
    public final void initGame(int mode, int variant) {
        this.leftHeld = false;
        this.rightHeld = false;
        this.softDropping = false;
        this.blocked = false;
        this.gameState = new ScoreRecord(mode, variant);
        // Taken from the fresh record's level; handleLevelUp and setSoftDrop(false) recompute it
        // later.
        this.dropInterval = this.computeDropInterval();

        Drawable.initTables();
        this.state = 8;
        this.lastTickTime = 0L;
        this.elapsedTime = 0L;
        this.paused = true;
        this.actionStates = new int[15];
        this.actionTimers = new long[15];
        // Each timer starts at -1 so no slot fires until scheduled; a 0 would become due on the
        // very first processTimers call, since 0 minus any positive elapsed is at or below 0.
        for (int slot = 14; slot >= 0; --slot) {
            this.actionTimers[slot] = -1L;
        }

        this.pendingLevelUp = false;
        this.locked = false;
        this.atomPending = false;
        // With a saved game ready, loadGame restores it into PieceGame.instance instead, and the
        // flag is consumed.
        if (!TetrisMania.gameReady) {
            this.pieceQueue.begin(this.gameState);
            this.gameState.advanceLevel();
            // Modes 1 and 2 build a level layout, and variant 1 jumps to level 10 first; mode 0
            // builds no layout here.
            if (this.gameState.mode == 2 || this.gameState.mode == 1) {
                if (this.gameState.variant == 1 && this.gameState.mode != 0) {
                    this.gameState.advanceTo(10);
                }
                this.board.setupLevel(this.gameState.level, this.gameState.mode);
            }
        } else {
            TetrisMania.loadGame(PieceGame.instance);
            TetrisMania.gameReady = false;
        }

        this.gameOver = false;
        this.fillDone = false;
        this.active = true;
        // Seeds dangerShown from the board so the first drawBoard repaints only if the state
        // actually changes.
        this.dangerShown = this.board.isNearTop();
    }

    /**
     * Keeps the views and publishes itself as instance. initGame must run before processTimers or
     * any input method, since it creates the slot arrays.
     */
    public Board(GameBoard boardView, SpritePanel holdSlot, PieceQueue pieceQueue, LevelGoalPanel goalPanel, TimeScorePanel scorePanel) {
        this.board = boardView;
        this.goalPanel = goalPanel;
        this.scorePanel = scorePanel;
        this.holdSlot = holdSlot;
        this.pieceQueue = pieceQueue;
        instance = this;
    }



    /**
     * State 8, enter phase. Resets per-piece input flags, re-enables hold through
     * holdSlot.visible, and schedules spawnPiece 500 ms later unless time is up.
     */
    public final boolean handleNextPiece() {
        this.softDropping = false;
        this.holdSlot.visible = true;
        this.blocked = false;
        System.gc();
        this.locked = false;
        this.atomPending = false;
        // Besides clearing soft drop, this restores dropInterval from the current level.
        this.setSoftDrop(false);
        // After the tutorial, the game restarts with the same setup as initGame, behind a message
        // screen, with the game paused.
        if (tutorialFinished) {
            kor.pushScreen("message", new Integer(4));
            this.gameState = new ScoreRecord(this.gameState.mode, this.gameState.variant);
            this.pieceQueue.begin(this.gameState);
            this.pause();
            this.lastRefreshTime = 0L;
            TetrisMania.debug("tutOver baby");
            this.board.clearBoard();
            tutorialFinished = false;
            this.gameState.advanceLevel();
            if (this.gameState.mode == 2 || this.gameState.mode == 1) {
                if (this.gameState.variant == 1 && this.gameState.mode != 0) {
                    this.gameState.advanceTo(10);
                }
                this.board.setupLevel(this.gameState.level, this.gameState.mode);
            }
        }

        // Checked before spawning: gameOver is set so state 14 takes the non-vibrating path and
        // the records mark the level finished.
        if (this.gameState.isTimeUp()) {
            this.gameOver = true;
            this.changeState(14);
        } else {
            this.setAction(8, 2, 500L);
            // Progress is saved at the start of each piece outside the tutorial; the first save of
            // a session also sets resumeGame.
            if (!PieceGame.tutorialActive && !tutorialFinished) {
                if (TetrisMania.resumeGame) {
                    TetrisMania.saveGame(false, false, true);
                } else {
                    TetrisMania.resumeGame = true;
                    TetrisMania.saveGame(true, false, true);
                }
            }
        }

        return true;
    }

    /**
     * State 8, phase 2. A new piece that does not fit at its spawn position ends the game. A
     * piece already in play is the one a resumed game brought back, and it falls before the queue's.
     */
    public final boolean spawnPiece() {
        if (this.board.activePiece == null) {
            this.board.activePiece = this.pieceQueue.nextPiece(this.board);
            // The queue's slide animation, slot 3, starts 100 ms later, but only when a piece was
            // taken from the queue.
            this.setAction(3, 1, 100L);
        }

        Drawable piece = this.board.activePiece;
        piece.showGhost = TetrisMania.showGhost;
        piece.updateGhost();
        this.setAction(8, 0, -1L);
        // The fit is tested at the piece's own spawn position and rotation; failure goes to state
        // 14 with gameOver still false.
        if (!this.board.activePiece.fits(piece.posX, piece.posY, piece.rotation)) {
            this.changeState(14);
        } else {
            this.changeState(9);
        }

        this.board.notifyOwner();
        return true;
    }

    /**
     * State 9, enter phase: the first fall step comes one full dropInterval later, for example 700
     * ms at level 3.
     */
    public final boolean waitForFall() {
        this.setAction(9, 2, this.dropInterval);
        return false;
    }

    /**
     * State 9, update phase. A piece that cannot move down enters the lock delay of state 10;
     * otherwise this reschedules itself. Tutorial ticks count fall steps and reset on landing, and
     * time-up is checked only after a successful step.
     */
    public final boolean stepDown() {
        if (!this.board.activePiece.stepDown(this.softDropping)) {
            if (TetrisMania.tutorialEnabled && PieceGame.tutorialActive) {
                PieceGame.ticks = 0;
            }

            this.changeState(10);
        } else if (this.gameState.isTimeUp()) {
            this.gameOver = true;
            this.changeState(14);
        } else {
            this.setAction(9, 2, this.dropInterval);
            if (TetrisMania.tutorialEnabled && PieceGame.tutorialActive) {
                ++PieceGame.ticks;
            }
        }

        this.board.notifyOwner();
        return true;
    }

    /**
     * State 10, enter phase: a 500 ms lock delay, during which a successful move or rotation calls
     * scheduleAction(10, 9) and returns the piece to falling.
     */
    public final boolean waitForLock() {
        this.setAction(10, 2, 500L);
        return false;
    }

    /**
     * State 10, phase 2. If land reports a top-out the game ends; otherwise the turn starts and
     * landing is resolved in state 11.
     */
    public final boolean lockPiece() {
        int count = 0;
        int nextState;
        if (this.board.activePiece.land()) {
            nextState = 14;
        } else {
            this.gameState.startTurn();
            this.locked = true;
            nextState = 11;
            // In mode 1 this makes the first landing pass always go through the drop pass of state
            // 12.
            if (this.gameState.mode == 1) {
                this.pendingLevelUp = true;
            }
        }

        // The piece goes back to the queue and the board's slot is emptied on both paths, so state
        // 8 draws a new one.
        if (this.board.activePiece != null) {
            this.pieceQueue.returnPiece(this.board.activePiece);
            this.board.activePiece = null;
        }

        this.changeState(nextState);
        this.board.notifyOwner();
        return true;
    }

    /**
     * State 11, enter phase. Full rows start the slot 2 clear animation under state 13, which
     * resumes with setState(11) straight into resolveLanding; in mode 1 without full rows, large
     * groups flash in slot 7 the same way. Otherwise resolveLanding runs 1 ms later.
     */
    public final boolean handleLineClear() {
        int rows;
        if ((rows = this.board.countFullRows()) > 0) {
            this.changeState(13);
            this.resumeState = 11;
            this.transitioning = true;
            this.setAction(2, 1, 1L);
            if (this.atomPending) {
                this.goalPanel.notifyOwner();
                SoundManager.play("atom");
            } else {
                // playClearSound picks the sound from the row count or the combo, depending on
                // mode.
                this.playClearSound(rows, this.gameState.combo);
            }

            // Cleared here so the resolveLanding that follows the animation plays neither the lock
            // nor the atom sound again.
            this.locked = false;
            this.atomPending = false;
        } else {
            if (this.gameState.mode == 1) {
                this.board.labelGroups();
                if (this.board.markLargeGroups() > 0) {
                    this.changeState(13);
                    SoundManager.play("critical");
                    this.resumeState = 11;
                    this.transitioning = true;
                    this.setAction(7, 2, 1L);
                    return false;
                }
            }

            this.setAction(11, 2, 1L);
        }

        return false;
    }

    /**
     * State 11, update phase. Rows still full at this point are removed and scored here. Each mode
     * then either ends the turn into state 8, sends it through the drop pass of state 12 (which
     * returns to state 11's enter phase), starts the level-up animation, or ends the game.
     */
    public final boolean resolveLanding() {
        int rows;
        if ((rows = this.board.countFullRows()) <= 0) {
            if (this.atomPending) {
                this.goalPanel.notifyOwner();
                SoundManager.play("atom");
            } else if (this.locked) {
                SoundManager.play("lock");
            }

            this.locked = false;
            this.atomPending = false;
            // Removing marked groups leaves gaps, so pendingLevelUp sends the next step through
            // the drop pass.
            if (this.gameState.mode == 1 && this.board.removeMarked() > 0) {
                this.pendingLevelUp = true;
            }
        } else {
            if (this.atomPending) {
                this.goalPanel.notifyOwner();
                SoundManager.play("atom");
            }

            this.atomPending = false;
            this.board.clearFullRows();
            this.gameState.scoreClears(rows);
            this.goalPanel.notifyOwner();
        }

        switch (this.gameState.mode) {
            case 0:
                if (this.isLevelGoalReached()) {
                    this.handleLevelUp();
                }

                // Mode 0 ends a turn only here, so combo drops by one for each turn that ends this
                // way; for example, combo 2 becomes 1.
                if (rows <= 0 && !this.pendingLevelUp) {
                    if (this.gameState.combo > 0) {
                        --this.gameState.combo;
                    }

                    this.gameState.endTurn();
                    this.changeState(8);
                    this.drawBoard();
                } else {
                    // Cleared before the drop pass so the next landing pass ends the turn unless
                    // new rows clear.
                    this.pendingLevelUp = false;
                    this.changeState(12);
                }
                break;
            case 1:
                // The final goal is tested before the level goal, since in variant 1 both are true
                // together.
                if (this.isFinalGoalReached()) {
                    if (tutorialFinished) {
                        this.changeState(8);
                    } else {
                        this.gameState.endTurn();
                        this.gameOver = true;
                        this.changeState(14);
                    }
                } else if (this.isLevelGoalReached()) {
                    if (tutorialFinished) {
                        this.changeState(8);
                    } else {
                        this.gameState.endTurn();
                        // Goes to state 13 with the slot 6 animation; specialResume makes the
                        // resume use changeState(8), so handleNextPiece runs after it.
                        this.changeState(13);
                        this.resumeState = 8;
                        this.transitioning = true;
                        this.specialResume = true;
                        this.setAction(6, 1, 1L);
                    }
                } else if (rows <= 0 && !this.pendingLevelUp) {
                    this.gameState.endTurn();
                    this.changeState(8);
                    this.drawBoard();
                } else {
                    this.pendingLevelUp = false;
                    this.changeState(12);
                }
                break;
            case 2:
                if (this.isFinalGoalReached()) {
                    this.gameState.endTurn();
                    this.gameOver = true;
                    this.changeState(14);
                } else if (this.isLevelGoalReached()) {
                    if (tutorialFinished) {
                        this.changeState(8);
                    } else {
                        this.gameState.endTurn();
                        this.changeState(13);
                        this.resumeState = 8;
                        this.transitioning = true;
                        this.specialResume = true;
                        this.setAction(6, 1, 1L);
                    }
                } else if (rows > 0 && this.board.specialCleared) {
                    this.board.specialCleared = false;
                    this.changeState(12);
                } else {
                    this.gameState.endTurn();
                    this.changeState(8);
                    this.drawBoard();
                }
        }

        return true;
    }

    /**
     * State 12, enter phase: findFalling prepares the cells to drop, and the first step follows 1
     * ms later.
     */
    public final boolean startCandidateDrop() {
        this.board.findFalling();
        this.setAction(12, 2, 1L);
        return false;
    }

    /**
     * State 12, update phase. Steps every 200 ms while dropFalling reports movement, then
     * re-enters state 11 to count rows again, so cascades repeat until a pass clears nothing.
     */
    public final boolean stepCandidateDrop() {
        if (!this.board.dropFalling()) {
            this.changeState(11);
        } else {
            this.setAction(12, 2, 200L);
        }

        return true;
    }

    /**
     * State 14, enter phase. Stops the game clock, plays the ending, starts the board fill that
     * showRecords steps, and removes the active piece.
     */
    public final boolean handleGameOver() {
        this.pauseTimer();
        // The vibration path is taken only when vibration is on and the game did not end through
        // gameOver. Then the end sound is deferred to showRecords through endPlayed.
        if (!SoundManager.isVibrateEnabled() || this.gameOver) {
            this.setAction(14, 2, 150L);
            if (this.gameState.variant == 1 && this.gameState.mode == 2) {
                try {
                    // This blocks the calling thread for 1.5 s before the end sound in mode 2,
                    // variant 1.
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            SoundManager.play("end");
            this.endPlayed = false;
        } else {
            this.setAction(14, 2, 1000L);
            SoundManager.vibrate(1000);
            this.endPlayed = true;
        }

        // showRecords advances this fill one step per call.
        this.board.startFill(this.gameOver);
        if (this.board.activePiece != null) {
            this.board.activePiece.showGhost = false;
            this.pieceQueue.returnPiece(this.board.activePiece);
            this.board.activePiece = null;
        }

        return false;
    }

    /**
     * State 14, update phase, in three stages: a fill step every 50 ms until stepFill returns
     * true, then a 1000 ms wait, then the switch to the records screen with the game record.
     */
    public final boolean showRecords() {
        if (this.endPlayed) {
            this.endPlayed = false;
            SoundManager.play("end");
        }

        if (this.fillDone) {
            // active is cleared and the screen switched while holding the monitor of the handler
            // named "tetris", so code synchronized on that object sees both changes together.
            synchronized(kor.getHandler("tetris")) {
                this.active = false;
                if (this.gameOver) {
                    this.gameState.levelFinished = true;
                }

                kor.resetTo("records", this.gameState);
            }
        } else if (this.board.stepFill()) {
            this.fillDone = true;
            this.setAction(14, 2, 1000L);
        } else {
            this.setAction(14, 2, 50L);
        }

        return true;
    }

    /**
     * State 13, enter phase: polling starts 1 ms later.
     */
    public final boolean waitForPause() {
        this.setAction(13, 2, 1L);
        return false;
    }

    /**
     * State 13, update phase. Polls every 1 ms until transitioning is false, then enters
     * resumeState through the entry that specialResume selects.
     */
    public final boolean resumeFromPause() {
        if (!this.transitioning) {
            if (this.specialResume) {
                this.changeState(this.resumeState);
            } else {
                this.setState(this.resumeState);
            }

            this.specialResume = false;
            this.setAction(13, 0, -1L);
        } else {
            this.setAction(13, 2, 1L);
        }

        return false;
    }

    /**
     * Slot 2, enter phase: sets up the clear animation and steps it 1 ms later.
     */
    public final boolean startClearAnimation() {
        this.board.initClearAnimation();
        this.setAction(2, 2, 1L);
        return false;
    }

    /**
     * Slot 2, update phase: steps every 50 ms until stepAnimation returns true, which releases
     * state 13.
     */
    public final boolean stepClearAnimation() {
        if (this.board.stepAnimation()) {
            this.transitioning = false;
        } else {
            this.setAction(2, 2, 50L);
        }

        return true;
    }

    /**
     * Slot 3, enter phase: schedules the first step before starting the animation, then steps
     * every 100 ms.
     */
    public final boolean startQueueAnimation() {
        this.setAction(3, 2, 1L);
        this.pieceQueue.startAnimation();
        return false;
    }

    /**
     * The queue panel is repainted on every step; the slot is disarmed once tickAnimation reports
     * it is done.
     */
    public final boolean stepQueueAnimation() {
        boolean done = this.pieceQueue.tickAnimation();
        this.pieceQueue.notifyOwner();
        if (done) {
            this.clearAction(3);
        } else {
            this.setAction(3, 2, 100L);
        }

        return true;
    }

    /**
     * Slot 4, enter phase: the first toggle, which turns the highlight on, comes 500 ms later.
     */
    public final boolean startBlink() {
        this.setAction(4, 2, 500L);
        return false;
    }

    /**
     * Slot 4 blink: highlightSpecial stays on for 500 ms and off for 2500 ms, repeating.
     */
    public final boolean toggleBlink() {
        this.board.highlightSpecial = !this.board.highlightSpecial;
        if (this.board.highlightSpecial) {
            this.setAction(4, 2, 500L);
        } else {
            this.setAction(4, 2, 2500L);
        }

        this.board.notifyOwner();
        return true;
    }

    /**
     * Slot 5, enter phase: shows the effects and the piece flash, then steps every 50 ms.
     */
    public final boolean startDropTrail() {
        this.board.showEffects = true;
        this.board.pieceFlash = true;
        this.board.notifyOwner();
        this.setAction(5, 2, 50L);
        return false;
    }

    /**
     * Slot 5, update phase: when updateEffects reports 0, the effects are hidden and state 13 is
     * released, which resumes into lockPiece because handleHardDrop set resumeState to 10.
     */
    public final boolean stepDropTrail() {
        int remaining;
        if ((remaining = this.board.updateEffects()) == 0) {
            this.board.showEffects = false;
            this.transitioning = false;
            this.clearAction(5);
        } else {
            this.setAction(5, 2, 50L);
        }

        return true;
    }

    /**
     * Slot 6, enter phase: starts the first, filling stage.
     */
    public final boolean startLevelUpAnimation() {
        this.levelFillRunning = true;
        this.board.initRowAnimation();
        this.setAction(6, 2, 1L);
        return false;
    }

    /**
     * Slot 6 update, in two stages. First the fill runs every 50 ms, then the level-up happens.
     * After that the board scrolls every 20 ms until stepRise returns false, which releases state
     * 13.
     */
    public final boolean stepLevelUpAnimation() {
        if (this.levelFillRunning) {
            this.levelFillRunning = !this.board.stepAnimation();
            this.setAction(6, 2, 50L);
            if (!this.levelFillRunning) {
                this.handleLevelUp();
                this.board.startRise();
            }
        } else if (this.board.stepRise()) {
            this.setAction(6, 2, 20L);
        } else {
            this.transitioning = false;
            this.clearAction(6);
        }

        return true;
    }

    /**
     * Slot 7 runs this whatever its phase, every 50 ms until flashMarked returns false.
     */
    public final boolean flashMarkedGroups() {
        if (this.board.flashMarked()) {
            this.setAction(7, 2, 50L);
        } else {
            this.transitioning = false;
            this.clearAction(7);
        }

        return true;
    }

    /**
     * Adds wall-clock time since the last call to the game clock while the timer runs. The score
     * panel refreshes once per 500 ms of game time. Example: playTime 1240 with lastRefreshTime 700
     * reaches 1200, so it refreshes and lastRefreshTime becomes 1240.
     */
    public final long updateElapsed() {
        long now;
        // Gaps longer than 1.5 s (e.g. after a pause) are not counted.
        long delta = (now = System.currentTimeMillis()) - this.lastTickTime > 1500L ? 0L : now - this.lastTickTime;
        if (!this.timerPaused) {
            this.gameState.playTime += delta;
            if (this.gameState.playTime >= this.lastRefreshTime + 500L) {
                this.lastRefreshTime = this.gameState.playTime;
                this.scorePanel.notifyOwner();
            }
        }

        // Counted even when the timer is paused, unlike playTime.
        this.elapsedTime += delta;
        this.lastTickTime = now;
        return delta;
    }

    /**
     * Starts scheduled play: state 8's enter phase runs 1 ms later, and the clock restarts from
     * now.
     */
    public final void beginGame() {
        this.active = true;
        this.paused = false;
        this.changeState(8);
        // A selectedMode of 2 starts the slot 4 blink.
        if (TetrisMania.selectedMode == 2) {
            this.setAction(4, 1, 1L);
        }

        // With lastRefreshTime at 0, the score panel refreshes once playTime reaches 500, or on
        // the first update if a loaded playTime is already past that.
        this.lastRefreshTime = 0L;
        SoundManager.play("gamestart");
        this.resumeTimer();
    }

    /**
     * Unlike pauseTimer, this also sets the paused flag, which resume clears.
     */
    public final void pause() {
        this.paused = true;
        this.pauseTimer();
    }

    /**
     * Does nothing in state 14, so the clock stays stopped after the game ends; resetting
     * lastTickTime keeps the paused gap out of the next delta.
     */
    public final void resumeTimer() {
        if (this.state != 14) {
            this.timerPaused = false;
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    public final void pauseTimer() {
        this.timerPaused = true;
    }

    /**
     * Repaints the queue and hold panels along with restarting the clock.
     */
    public final void resume() {
        this.paused = false;
        this.pieceQueue.notifyOwner();
        this.holdSlot.notifyOwner();
        this.resumeTimer();
    }

    public final boolean isPaused() {
        return this.paused;
    }

    // Counts down every scheduled slot and runs the handler of each slot whose timer expired.
    public final boolean processTimers(long elapsed) {
        // Due slots are collected before any handler runs, so rescheduling during dispatch cannot
        // make a slot run twice in one call.
        int dueMask = 0;

        for (int slot = 14; slot >= 0; --slot) {
            // A timer of -1 is unscheduled and skipped. Example: a timer of 30 with elapsed 50
            // becomes -20 and is due.
            if (this.actionTimers[slot] >= 0L) {
                this.actionTimers[slot] -= elapsed;
                if (this.actionTimers[slot] <= 0L) {
                    dueMask |= 1 << slot;
                }
            }
        }

        if (dueMask == 0) {
            return false;
        } else {
            // Dispatch goes from 14 down to 0, so the state handler runs before any side action
            // due in the same call.
            for (int slot = 14; slot >= 0; --slot) {
                int bit;
                if (((bit = 1 << slot) & dueMask) > 0) {
                    switch (slot) {
                        case 0:
                            // Held-key slots act only in phase 2, and rearm for a 50 ms repeat.
                            if (this.actionStates[slot] == 2) {
                                this.moveLeft();
                                this.actionTimers[slot] = 50L;
                            }
                            break;
                        case 1:
                            if (this.actionStates[slot] == 2) {
                                this.moveRight();
                                this.actionTimers[slot] = 50L;
                            }
                            break;
                        case 2:
                            if (this.actionStates[slot] == 1) {
                                this.startClearAnimation();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepClearAnimation();
                            }
                            break;
                        case 3:
                            if (this.actionStates[slot] == 1) {
                                this.startQueueAnimation();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepQueueAnimation();
                            }
                            break;
                        case 4:
                            if (this.actionStates[slot] == 1) {
                                this.startBlink();
                            } else if (this.actionStates[slot] == 2) {
                                this.toggleBlink();
                            }
                            break;
                        case 5:
                            if (this.actionStates[slot] == 1) {
                                this.startDropTrail();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepDropTrail();
                            }
                            break;
                        case 6:
                            if (this.actionStates[slot] == 1) {
                                this.startLevelUpAnimation();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepLevelUpAnimation();
                            }
                            break;
                        case 7:
                            this.flashMarkedGroups();
                            break;
                        case 8:
                            if (this.actionStates[slot] == 1) {
                                this.handleNextPiece();
                            } else if (this.actionStates[slot] == 2) {
                                this.spawnPiece();
                            }
                            break;
                        case 9:
                            if (this.actionStates[slot] == 1) {
                                this.waitForFall();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepDown();
                            }
                            break;
                        case 10:
                            if (this.actionStates[slot] == 1) {
                                this.waitForLock();
                            } else if (this.actionStates[slot] == 2) {
                                this.lockPiece();
                            }
                            break;
                        case 11:
                            if (this.actionStates[slot] == 1) {
                                this.handleLineClear();
                            } else if (this.actionStates[slot] == 2) {
                                this.resolveLanding();
                            }
                            break;
                        case 12:
                            if (this.actionStates[slot] == 1) {
                                this.startCandidateDrop();
                            } else if (this.actionStates[slot] == 2) {
                                this.stepCandidateDrop();
                            }
                            break;
                        case 13:
                            if (this.actionStates[slot] == 1) {
                                this.waitForPause();
                            } else if (this.actionStates[slot] == 2) {
                                this.resumeFromPause();
                            }
                            break;
                        case 14:
                            if (this.actionStates[slot] == 1) {
                                this.handleGameOver();
                            } else if (this.actionStates[slot] == 2) {
                                this.showRecords();
                            }
                    }
                }
            }

            // Returns false only when no slot was due.
            return true;
        }
    }

    /**
     * Arms a slot with a phase and a delay in ms, and -1 disarms it. A delay of 1 fires on the
     * next call whose elapsed time is at least 1.
     */
    public final void setAction(int slot, int phase, long delay) {
        this.actionStates[slot] = phase;
        this.actionTimers[slot] = delay;
    }

    public final void clearAction(int slot) {
        this.setAction(slot, 0, -1L);
    }

    /**
     * Enters a state: every state slot with a phase or a timer is cleared, then newState's enter
     * phase is scheduled for 1 ms later.
     */
    public final void changeState(int newState) {
        this.state = newState;

        for (int slot = 8; slot < 15; ++slot) {
            if (this.actionStates[slot] != 0 || this.actionTimers[slot] >= 0L) {
                this.clearAction(slot);
            }
        }

        this.setAction(newState, 1, 1L);
    }

    /**
     * Like changeState but schedules the update phase, skipping the enter handler. For example,
     * setState(9) runs stepDown next instead of waitForFall, so the piece falls at once.
     */
    public final void setState(int newState) {
        this.state = newState;

        for (int slot = 8; slot < 15; ++slot) {
            if (this.actionStates[slot] != 0) {
                this.clearAction(slot);
            }
        }

        this.setAction(newState, 2, 1L);
    }

    /**
     * Acts only while slot from is active. For example, scheduleAction(10, 9) during the lock
     * delay returns to state 9, whose enter phase then waits a full dropInterval; outside the lock
     * delay nothing happens.
     */
    public final void scheduleAction(int from, int to) {
        if (this.actionStates[from] != 0) {
            this.clearAction(from);
            this.setAction(to, 1, 1L);
            if (to >= 8) {
                this.state = to;
            }
        }

    }

    /**
     * Active means a phase above 0; an index outside the 15 slots reports false.
     */
    public final boolean isActionActive(int slot) {
        try {
            return this.actionStates[slot] > 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Pressing arms slot 0 in phase 2 with the first repeat 300 ms later, after which
     * processTimers repeats moveLeft every 50 ms; releasing disarms it.
     */
    public final void setLeftHeld(boolean held) {
        try {
            this.actionTimers[0] = held ? 300L : -1L;
            this.actionStates[0] = held ? 2 : 0;
            this.leftHeld = held;
        } catch (Exception e) {
        }
    }

    public final void setRightHeld(boolean held) {
        try {
            this.actionTimers[1] = held ? 300L : -1L;
            this.actionStates[1] = held ? 2 : 0;
            this.rightHeld = held;
        } catch (Exception e) {
        }
    }

    /**
     * Returns true whenever input is accepted, even if the opposite key is held or the piece could
     * not move.
     */
    public final boolean moveLeft() {
        try {
            if (this.board.activePiece != null && !this.isActionActive(13) && !this.blocked) {
                if (!this.rightHeld && this.board.activePiece.moveLeft()) {
                    this.scheduleAction(10, 9);
                }

                this.board.notifyOwner();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean moveRight() {
        try {
            if (this.board.activePiece != null && !this.isActionActive(13) && !this.blocked) {
                if (!this.leftHeld && this.board.activePiece.moveRight()) {
                    this.scheduleAction(10, 9);
                }

                this.board.notifyOwner();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A successful rotation during the lock delay sends the piece back to falling.
     */
    public final void rotate() {
        try {
            if (this.board.activePiece != null && !this.isActionActive(13) && !this.blocked) {
                if (this.board.activePiece.rotateRight()) {
                    this.scheduleAction(10, 9);
                }

                this.board.notifyOwner();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls rotateLeft on the current piece, with the same lock-delay rule as rotate.
     */
    public final void rotateBack() {
        try {
            if (this.board.activePiece != null && !this.isActionActive(13) && !this.blocked) {
                if (this.board.activePiece.rotateLeft()) {
                    this.scheduleAction(10, 9);
                }

                this.board.notifyOwner();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Blocks further input for this piece and delays held-key repeat by 500 ms. When hardDrop
     * returns true, the slot 5 animation plays under pause state 13, which resumes into lockPiece.
     * Otherwise the piece locks at once.
     */
    public final void handleHardDrop() {
        try {
            if (this.board.activePiece != null && !this.isActionActive(13)) {
                this.blocked = true;
                if (this.actionStates[0] == 2) {
                    this.actionTimers[0] += 500L;
                }

                if (this.actionStates[1] == 2) {
                    this.actionTimers[1] += 500L;
                }

                // Both branches leave the piece for lockPiece: through the animation and state 13,
                // or directly.
                if (this.board.activePiece.hardDrop()) {
                    this.setAction(5, 1, 50L);
                    this.transitioning = true;
                    this.resumeState = 10;
                    if (TetrisMania.tutorialEnabled && PieceGame.tutorialActive) {
                        PieceGame.ticks = 0;
                    }

                    this.changeState(13);
                } else {
                    // setState goes straight to the update phase of state 10, so lockPiece runs 1
                    // ms later without the 500 ms delay.
                    this.setState(10);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Enabling works only while state 9 is scheduled and state 13 is not active; setState(9) then
     * runs stepDown 1 ms later and repeats it every 25 ms. Disabling restores the interval from
     * the level.
     */
    public final void setSoftDrop(boolean enabled) {
        try {
            if (enabled) {
                if (!this.isActionActive(13) && this.board.activePiece != null && this.actionStates[9] != 0) {
                    this.softDropping = true;
                    this.dropInterval = 25;
                    this.setState(9);
                }
            } else {
                this.softDropping = false;
                this.dropInterval = this.computeDropInterval();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Milliseconds per fall step. Level 3 gives 1000 - 300 = 700; level 12 gives 100 - 2 * 15 =
     * 70; level 15 and above give 25; the tutorial uses level 8, giving 200. Modes 1 and 2 in
     * variant 1 always use 500.
     */
    public final int computeDropInterval() {
        int level = PieceGame.tutorialActive ? 8 : this.gameState.level;
        int interval = 1000 - level * 100;
        if (level > 9) {
            if (level >= 15) {
                interval = 25;
            } else {
                interval = 100 - (level - 10) * 15;
            }
        }

        if (this.gameState.mode != 0 && this.gameState.variant == 1) {
            interval = 500;
        }

        return interval;
    }

    /**
     * Holding is allowed once per piece: holdSlot.visible is cleared here and set again in
     * handleNextPiece. The stored piece is reset to rotation 0, and changeState(9) restarts the
     * fall wait for the piece brought in.
     */
    public final void swapPiece() {
        if (this.board.activePiece != null && !this.isActionActive(13) && !this.blocked) {
            if (!this.holdSlot.visible) {
                return;
            }

            this.holdSlot.visible = false;
            Drawable held = this.holdSlot.piece;
            this.holdSlot.piece = this.board.activePiece;
            this.holdSlot.piece.setRotation(0);
            if (held == null) {
                this.board.activePiece = this.pieceQueue.nextPiece(this.board);
                // With an empty hold, the next piece comes from the queue, which triggers the
                // queue animation as in spawnPiece.
                this.setAction(3, 1, 100L);
            } else {
                this.board.activePiece = held;
            }

            this.board.activePiece.showGhost = TetrisMania.showGhost;
            this.board.activePiece.resetPosition();
            this.board.activePiece.updateGhost();
            this.holdSlot.notifyOwner();
            this.board.notifyOwner();
            this.changeState(9);
        }

    }

    /**
     * Mode 0 is met when goal drops below 1, mode 1 when isBaseCleared holds, and mode 2 when
     * hasBombCount accepts goal; any other mode is never met.
     */
    public final boolean isLevelGoalReached() {
        switch (this.gameState.mode) {
            case 0:
                if (this.gameState.goal < 1) {
                    return true;
                }
                break;
            case 1:
                if (this.board.isBaseCleared()) {
                    return true;
                }
                break;
            case 2:
                if (this.board.hasBombCount(this.gameState.goal)) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Variant 1 finishes on the first level goal it meets, while variant 0 finishes only on a
     * level goal met at level 15. Mode 0 never finishes here.
     */
    public final boolean isFinalGoalReached() {
        boolean reached;
        switch (this.gameState.mode) {
            case 0:
                return false;
            case 1:
                reached = this.board.isBaseCleared();
                if (this.gameState.variant == 1 && reached) {
                    return true;
                }

                if (this.gameState.variant == 0 && this.gameState.level == 15 && reached) {
                    return true;
                }

                return false;
            case 2:
                reached = this.board.hasBombCount(this.gameState.goal);
                if (this.gameState.variant == 1 && reached) {
                    return true;
                }

                if (this.gameState.variant == 0 && this.gameState.level == 15 && reached) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Plays the level-up sound, advances the level for each mode's rule, and repaints the goal,
     * score and board panels.
     */
    public final void handleLevelUp() {
        SoundManager.play("levelup");
        this.dropInterval = this.computeDropInterval();
        switch (this.gameState.mode) {
            case 0:
                // Loops until gameState.goal is at least 1, so it relies on advanceLevel raising
                // it. Several levels may pass at once.
                while (this.gameState.goal < 1) {
                    this.gameState.advanceLevel();
                }
                break;
            case 1:
            case 2:
                // Only variant 0 advances, rebuilding the board for levels up to 15; variant 1
                // keeps its level.
                if (this.gameState.variant == 0) {
                    this.gameState.advanceLevel();
                    if (this.gameState.level <= 15) {
                        this.board.resetBoard();
                        this.board.setupLevel(this.gameState.level, this.gameState.mode);
                    }
                }

                this.drawBoard();
        }

        this.goalPanel.notifyOwner();
        this.scorePanel.notifyOwner();
        this.board.notifyOwner();
    }

    /**
     * Mode 0 chooses by combo, modes 1 and 2 by lines. For example, mode 0 with combo 5 plays
     * "tetris", and mode 1 with 2 lines plays "clear2".
     */
    public final void playClearSound(int lines, int combo) {
        switch (this.gameState.mode) {
            case 0:
                if (combo <= 1) {
                    SoundManager.play("clear1");
                } else if (combo == 2) {
                    SoundManager.play("clear2");
                } else if (combo == 3) {
                    SoundManager.play("clear3");
                } else {
                    SoundManager.play("tetris");
                }
                break;
            case 1:
            case 2:
                if (lines <= 1) {
                    SoundManager.play("clear1");
                } else if (lines == 2) {
                    SoundManager.play("clear2");
                } else if (lines == 3) {
                    SoundManager.play("clear3");
                } else {
                    SoundManager.play("tetris");
                }
        }

        System.gc();
    }

    /**
     * Repaints the header and background only when isNearTop changes. Style 3 is used while it
     * is true, and the styles of the game mode and selectedMode are restored when it turns false.
     */
    public final void drawBoard() {
        Graphics graphics;
        if (this.board.isNearTop()) {
            graphics = PieceGame.instance.getBackBuffer().getGraphics();
            PieceGame.instance.sprites.drawHeader(graphics, 3, false);
            PieceGame.instance.requestRepaint();
            this.board.buildBackground(3);
            this.dangerShown = true;
        } else if (this.dangerShown) {
            graphics = PieceGame.instance.getBackBuffer().getGraphics();
            PieceGame.instance.sprites.drawHeader(graphics, TetrisMania.selectedMode, false);
            PieceGame.instance.requestRepaint();
            this.board.buildBackground(this.gameState.mode);
            this.dangerShown = false;
        }

    }
}
