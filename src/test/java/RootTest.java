/*
 * Drives the running MIDlet through menus and games, then calls the start-up load again to show
 * what was saved comes back. Each test starts from a rebuilt main menu, and the games reached
 * through MidletHarness and the records they leave are shared by all of them. resume and
 * nextPieces help the resume checks; the frozen row test works on two wells of its own.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The root class through the running MIDlet: what it saves in the record store comes back when
 * the start-up load (message 32770) runs again, as after a restart on the same store.
 */
public class RootTest
{
    @BeforeClass
    public static void startMidlet()
    {
        MidletHarness.startToMenu();
    }

    static void restart()
    {
        // Only the load runs again; the MIDlet keeps its screens and threads.
        kor.game.handleMessage(32770, 0, null);
    }

    @Test
    public void optionChangedInTheMenuIsStillSetAfterARestart()
    {
        MidletHarness.toMenu();
        boolean ghost = TetrisMania.showGhost;
        // DOWN, DOWN, FIRE opens a submenu, and after its scroll DOWN, FIRE toggles the ghost
        // option.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForMenuScroll();
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(!ghost, TetrisMania.showGhost);

        // The static goes back to its old value before the load, so the flipped value seen
        // afterwards can only come from what was saved.
        TetrisMania.showGhost = ghost;
        restart();
        assertEquals(!ghost, TetrisMania.showGhost);
    }

    @Test
    public void finishedGameThatBeatsTheTableReplacesItsEntryAndIsThereAfterARestart()
    {
        Board board = MidletHarness.startGame(0, 1);
        // In mode 0 variant 1 the game runs out of time at 180000 ms, so 300 ms short of that the
        // game ends almost at once and the records screen follows.
        board.gameState.score = 4321;
        board.gameState.playTime = 180000L - 300;
        MidletHarness.waitFor("the records screen", () -> kor.isTopScreen("records"));
        assertSame(board.gameState, TetrisMania.highScores[0][1]);

        // resetRecords runs before the reload, so the entry checked afterwards has to match the
        // finished game's score, mode and variant.
        TetrisMania.resetRecords(false);
        restart();
        assertEquals(4321, TetrisMania.highScores[0][1].score);
        assertEquals(0, TetrisMania.highScores[0][1].mode);
        assertEquals(1, TetrisMania.highScores[0][1].variant);
    }

    @Test
    public void gameLeftFromThePauseMenuResumesWhereItWas()
    {
        Board board = MidletHarness.startGame(1, 0);
        MidletHarness.press(MidletHarness.KEY_1);
        MidletHarness.press(MidletHarness.FIRE);
        // The score and level are set only after the next piece is in play and the board is not
        // blocked.
        MidletHarness.waitFor("the next piece", () -> MidletHarness.well().activePiece != null && !board.blocked);
        // 77 and 3 are marker values that a fresh game would not have.
        board.gameState.score = 77;
        board.gameState.level = 3;
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the pause menu", () -> kor.isTopScreen("pausemenu"));

        // The well is snapshot into a 274-byte buffer before leaving, and compared byte for byte
        // with a second snapshot after the resume.
        byte[] well = new byte[274];
        MidletHarness.well().save(well, 0);
        int hold = PieceGame.instance.holdPanel.piece.pieceType;
        int falling = MidletHarness.well().activePiece.pieceType;
        String next = nextPieces();
        // quit, and yes
        for (int i = 0; i < 5; i++) MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitFor("the main menu", () -> kor.isTopScreen("menu"));
        assertTrue(TetrisMania.resumeGame);

        Board resumed = resume();

        assertEquals(1, resumed.gameState.mode);
        assertEquals(77, resumed.gameState.score);
        assertEquals(3, resumed.gameState.level);
        assertEquals(hold, PieceGame.instance.holdPanel.piece.pieceType);
        assertEquals(falling, MidletHarness.well().activePiece.pieceType);
        assertEquals(next, nextPieces());
        byte[] again = new byte[274];
        MidletHarness.well().save(again, 0);
        assertArrayEquals(well, again);
    }

    @Test
    public void gameSavedBetweenPiecesResumesWithTheNextPieceFirst()
    {
        // the autosave before the first piece holds no piece in play
        MidletHarness.startGame(0, 0);
        int falling = MidletHarness.well().activePiece.pieceType;
        String next = nextPieces();
        MidletHarness.toMenu();

        resume();
        assertEquals(falling, MidletHarness.well().activePiece.pieceType);
        // Only the first three types of the preview have to match.
        assertEquals(next.substring(0, 3), nextPieces().substring(0, 3));
    }

    @Test
    public void frozenRowOfSpecialCellsIsStillFrozenInTheLoadedWell()
    {
        GameBoard saved = new GameBoard(0), loaded = new GameBoard(0);
        for (int col = 0; col < 10; col++)
            saved.getRow(0).set(col, (byte) 7, (byte) 0);
        // A row full of cells of colour 7, marked frozen.
        saved.getRow(0).frozen = true;
        byte[] data = new byte[274];
        saved.save(data, 0);
        loaded.load(data, 0);
        assertTrue(loaded.getRow(0).frozen);
        // The loaded row keeps the frozen flag, and isFull still reports false for it.
        assertFalse(loaded.getRow(0).isFull());
    }

    /** restarts, then resumes the saved game from the main menu */
    static Board resume()
    {
        // Clearing the flag first shows that the load itself sets it again.
        TetrisMania.resumeGame = false;
        restart();
        assertTrue(TetrisMania.resumeGame);
        MidletHarness.waitForMenuScroll();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.openSetup();
        MidletHarness.press(MidletHarness.FIRE);
        return MidletHarness.waitForPlay();
    }

    /** the types of the pieces in the next panel, the first to fall first */
    static String nextPieces()
    {
        String types = "";
        java.util.Vector preview = PieceGame.instance.nextQueue.preview;
        for (int i = 0; i < preview.size(); i++)
            types += ((Drawable) preview.elementAt(i)).pieceType;
        return types;
    }
}
