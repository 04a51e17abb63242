/*
 * Plays each mode's tutorial from the mode menu: a start dialog with the mode's hint, the scripted
 * moves to the end, an end dialog, then a new game of that mode from score 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial of each mode plays its script to the end, then the real game starts. */
public class TutorialTest
{
    @BeforeClass
    public static void startMidlet()
    {
        MidletHarness.startToMenu();
    }

    static void playTutorial(int mode, int hintId)
    {
        MidletHarness.toMenu();
        TetrisMania.resumeGame = false;
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.openSetup();
        // The tutorial flag is set only after the mode menu is open and before the mode is chosen.
        TetrisMania.tutorialEnabled = true;
        for (int i = 0; i < mode; i++) MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);

        ConfirmDialog start = MenuTest.waitForDialog();
        assertEquals(3, start.mode);
        assertEquals(kor.getString(56), MenuTest.text(start.textLabel));
        assertEquals(kor.getString(hintId), MenuTest.text(start.hintLabel));
        assertTrue(PieceGame.tutorialActive);
        // RIGHT_SOFT accepts the start dialog and the script begins to play itself.
        MidletHarness.press(MidletHarness.RIGHT_SOFT);

        PieceGame game = PieceGame.instance;
        MidletHarness.waitFor("the script to play through", () -> !PieceGame.tutorialActive);
        // The index must have passed every script step, so a script that stopped early fails here.
        assertEquals(game.scriptOps.length, game.scriptIndex);
        ConfirmDialog end = MenuTest.waitForDialog();
        assertEquals(4, end.mode);
        assertEquals(kor.getString(57), MenuTest.text(end.textLabel));
        MidletHarness.press(MidletHarness.RIGHT_SOFT);
        Board board = MidletHarness.waitForPlay();
        // After the second dialog the flag is cleared again and the real game starts at score 0.
        assertFalse(Board.tutorialFinished);
        assertEquals(mode, board.gameState.mode);
        assertEquals(0, board.gameState.score);
    }

    @Test
    public void classicTutorialPlaysToTheEndAndStartsTheGame()
    {
        playTutorial(0, 62);
    }

    @Test
    public void cascadeTutorialPlaysToTheEndAndStartsTheGame()
    {
        playTutorial(1, 64);
    }

    @Test
    public void bombsTutorialPlaysToTheEndAndStartsTheGame()
    {
        playTutorial(2, 63);
    }
}
