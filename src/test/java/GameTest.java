/*
 * Plays games through the running MIDlet by pressing its keys, after one start to the main menu
 * for the whole class. The tests cover moves, rotation, hold, drops, line clears, the level goals
 * of all three modes, challenge endings on the records screen and the pause menu. Several tests
 * set game state directly, such as the goal, the play time or the well's rows, to reach a level or
 * an ending quickly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games played through the running MIDlet with its keys, in each mode. */
public class GameTest
{
    @BeforeClass
    public static void startMidlet()
    {
        MidletHarness.startToMenu();
    }

    /** fills row 0 except where the falling piece will land in it */
    static void fillRowUnderPiece(Drawable piece)
    {
        GameBoard well = MidletHarness.well();
        // Row 0 is the bottom row, since a soft drop lowers posY. Every cell is set, then the
        // cells the piece's ghost will take in that row are emptied, so the hard drop completes
        // the row.
        for (int col = 0; col < 10; col++)
            well.getRow(0).set(col, (byte) 8, (byte) 0);
        for (int i = 0; i < 4; i++)
            if (piece.ghostY + piece.cellOffsetY(i, piece.rotation) == 0)
                well.getRow(0).remove((short) (piece.posX + piece.cellOffsetX(i, piece.rotation)));
    }

    static void assertLanded(Drawable piece, int x, int y, int rot)
    {
        GameBoard well = MidletHarness.well();
        // The piece has landed once the well holds a different active piece and turnOpen is false.
        MidletHarness.waitFor("the piece to land", () -> well.activePiece != piece && Board.instance.gameState.turnOpen == false);
        for (int i = 0; i < 4; i++)
            assertTrue("cell " + i, well.hasBlock(x + piece.cellOffsetX(i, rot), y + piece.cellOffsetY(i, rot)));
    }

    @Test
    public void pieceMovedRotatedHeldAndDroppedLandsWhereTheRulesPutIt()
    {
        MidletHarness.startGame(0, 0);
        GameBoard well = MidletHarness.well();
        Drawable piece = well.activePiece;
        int x = piece.posX;
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals(x - 1, piece.posX);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(x + 1, piece.posX);
        MidletHarness.press(MidletHarness.UP);
        // A piece whose rotationCount is 0 does not rotate, so its rotation stays 0.
        assertEquals(Drawable.rotationCount[piece.pieceType] == 0 ? 0 : 1, piece.rotation);
        MidletHarness.press(MidletHarness.KEY_0);
        // KEY_0 brings the rotation back to 0 in either case.
        assertEquals(0, piece.rotation);

        MidletHarness.press(MidletHarness.KEY_1);
        assertSame(piece, PieceGame.instance.holdPanel.piece);
        Drawable next = well.activePiece;
        assertNotSame(piece, next);
        // a second hold for the same piece is refused
        MidletHarness.press(MidletHarness.KEY_1);
        assertSame(next, well.activePiece);

        // held keys repeat: left to the wall, then a soft drop
        kor.canvas.keyPressed(MidletHarness.LEFT);
        // The key is pressed without a release, so it repeats until the piece cannot move one more
        // column left.
        MidletHarness.waitFor("the wall", () -> !next.fits(next.posX - 1, next.posY, next.rotation));
        kor.canvas.keyReleased(MidletHarness.LEFT);
        int top = next.posY;
        kor.canvas.keyPressed(MidletHarness.DOWN);
        // posY falls as the piece drops, so four rows down means top - 4.
        MidletHarness.waitFor("the soft drop", () -> next.posY <= top - 4);
        kor.canvas.keyReleased(MidletHarness.DOWN);
        MidletHarness.sleep(100);

        int landX = next.posX, landY = next.ghostY, rot = next.rotation;
        // The ghost must lie below the piece, so the hard drop on FIRE has room to fall and lands
        // on the ghost's row.
        assertTrue(landY < next.posY);
        MidletHarness.press(MidletHarness.FIRE);
        assertLanded(next, landX, landY, rot);
    }

    @Test
    public void fullRowClearsAndScores()
    {
        Board board = MidletHarness.startGame(0, 0);
        Drawable piece = MidletHarness.well().activePiece;
        fillRowUnderPiece(piece);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the row to clear", () -> board.gameState.score > 0);
        assertFalse(MidletHarness.well().getRow(0).isFull());
        assertEquals(1, board.gameState.totalLines);
    }

    @Test
    public void classicGoalAdvancesTheLevel()
    {
        Board board = MidletHarness.startGame(0, 0);
        // With one line left in the goal, a single cleared row ends level 1.
        board.gameState.goal = 1;
        fillRowUnderPiece(MidletHarness.well().activePiece);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the next level", () -> board.gameState.level == 2);
        // Level 2 brings a goal of 10 lines and a drop interval of 800.
        assertEquals(10, board.gameState.goal);
        MidletHarness.waitFor("the faster fall", () -> board.dropInterval == 800);
    }

    @Test
    public void classicChallengeEndsAfterThreeMinutesOnTheRecordsScreen()
    {
        Board board = MidletHarness.startGame(0, 1);
        // The play time is set 300 ms short of 180000 ms (three minutes), so the challenge ends on
        // its own moments later.
        board.gameState.playTime = 180000L - 300;
        MidletHarness.waitFor("the records screen", () -> kor.isTopScreen("records"));
        ResultScreen result = (ResultScreen) kor.getHandler("records");
        assertSame(board.gameState, result.board.state);
        MidletHarness.waitFor("the result to show", () -> result.board.isActive());
        MidletHarness.press(MidletHarness.KEY_5);
        MidletHarness.waitFor("the main menu", () -> kor.isTopScreen("menu"));
    }

    @Test
    public void cascadeClearingTheBaseAdvancesTheLevelWithNewRows()
    {
        Board board = MidletHarness.startGame(1, 0);
        GameBoard well = MidletHarness.well();
        assertFalse(well.isBaseCleared());
        // Rows 1 to 26 are emptied, and row 0 is completed under the piece with its other blocks
        // set to 9. Clearing that row is expected to leave the base cleared and start level 2,
        // which then adds new rows.
        for (int row = 1; row < 27; row++)
            well.getRow(row).clear();
        fillRowUnderPiece(well.activePiece);
        for (int col = 0; col < 10; col++)
            if (well.hasBlock(col, 0)) well.getRow(0).set(col, (byte) 9, (byte) 0);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the next level", () -> board.gameState.level == 2);
        MidletHarness.waitFor("the new rows", () -> !well.isBaseCleared() && well.getRow(2).hasBlocks());
    }

    @Test
    public void bombsReachingTheCountAdvanceTheLevel()
    {
        Board board = MidletHarness.startGame(2, 0);
        GameBoard well = MidletHarness.well();
        // Bomb mode starts with one bomb and a goal of 3. The goal is cut to 1 once the special
        // cells blink, so one dropped piece finishes level 1, and level 2 brings a goal of 5.
        assertEquals(1, well.bombCount);
        assertEquals(3, board.gameState.goal);
        MidletHarness.waitFor("the special cells to blink", () -> well.highlightSpecial);
        board.gameState.goal = 1;
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the next level", () -> board.gameState.level == 2);
        assertEquals(5, board.gameState.goal);
    }

    @Test
    public void bombsChallengeEndsWhenItsGoalIsReached()
    {
        Board board = MidletHarness.startGame(2, 1);
        // The bomb challenge starts at level 10, and reaching its goal ends the game with
        // levelFinished set instead of advancing.
        assertEquals(10, board.gameState.level);
        board.gameState.goal = 1;
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the records screen", () -> kor.isTopScreen("records"));
        assertTrue(board.gameState.levelFinished);
        assertSame(board.gameState, ((ResultScreen) kor.getHandler("records")).board.state);
    }

    @Test
    public void gameWithNoRoomEndsOnTheRecordsScreenWithItsResult()
    {
        Board board = MidletHarness.startGame(0, 0);
        while (!kor.isTopScreen("records"))
        {
            // Hard drops every 300 ms stack pieces until there is no room. An elapsedTime of
            // 120000 or more fails the test instead of looping forever.
            assertTrue("the game ends", board.elapsedTime < 120000);
            MidletHarness.press(MidletHarness.FIRE);
            MidletHarness.sleep(300);
        }
        ResultScreen result = (ResultScreen) kor.getHandler("records");
        assertSame(board.gameState, result.board.state);
        assertFalse(TetrisMania.resumeGame);
        // a show message that reaches the game screen after its loop has ended
        MidletHarness.waitFor("the game loop to end", () -> PieceGame.instance.board == null);
        // This call must return without error once board is null.
        PieceGame.instance.handleMessage(4098, 0, null);
    }

    @Test
    public void listMenuStartsBeforeItHasItems()
    {
        // A ListMenu with no items must handle 8192 without throwing.
        new ListMenu().handleMessage(8192, 0, null);
    }

    @Test
    public void pauseMenuOpensOnTheSoftKeyAndWhenHiddenAndResumes()
    {
        Board board = MidletHarness.startGame(0, 0);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the pause menu", () -> kor.isTopScreen("pausemenu"));
        assertTrue(board.isPaused());
        boolean sound = SoundManager.isEnabled(), vibration = SoundManager.isVibrateEnabled();
        boolean ghost = TetrisMania.showGhost;
        // Down then FIRE, three times over, toggles the three entries below the first. The asserts
        // expect these to be sound, vibration and the ghost, and the ghost setting also reaches
        // the falling piece.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(!sound, SoundManager.isEnabled());
        assertEquals(!vibration, SoundManager.isVibrateEnabled());
        assertEquals(!ghost, TetrisMania.showGhost);
        assertEquals(!ghost, MidletHarness.well().activePiece.showGhost);
        // Three presses up return to the first entry, whose FIRE resumes play.
        for (int i = 0; i < 3; i++) MidletHarness.press(MidletHarness.UP);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForPlay();

        // Hiding and then showing the canvas brings back the pause menu with the board paused.
        kor.canvas.hideNotify();
        MidletHarness.sleep(300);
        kor.canvas.showNotify();
        MidletHarness.waitFor("the pause menu", () -> kor.isTopScreen("pausemenu"));
        assertTrue(board.isPaused());
    }
}
