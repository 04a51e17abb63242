/*
 * Drives the main menu, its options list, the records browser, the text screens, the dialogs and
 * the language menu by key presses on the running MIDlet, started once to the menu for the class.
 * Helpers pick list entries by position from the cursor, wait until screens and dialogs take keys,
 * and read a text box back as one string with its wrapped lines joined by spaces. Some tests put
 * back a value they change, such as moreGamesMode and resumeGame.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its options, the text screens and the dialogs, through the running MIDlet. */
public class MenuTest
{
    @BeforeClass
    public static void startMidlet()
    {
        MidletHarness.startToMenu();
    }

    static void pick(int position)
    {
        // The cursor moves down from wherever it is, so pick(0) fires the entry already selected.
        for (int i = 0; i < position; i++) MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
    }

    static MainMenu menu()
    {
        return (MainMenu) kor.getHandler("menu");
    }

    /** the text of a text box, its wrapped lines joined again */
    static String text(TextBox box)
    {
        String text = "";
        for (int i = 0; i < box.lines.length; i++)
            text += (i > 0 ? " " : "") + new String(box.lines[i]);
        return text;
    }

    static ConfirmDialog waitForDialog()
    {
        MidletHarness.waitFor("the dialog", () -> kor.isTopScreen("message"));
        // keys pressed before the push has resumed the canvas are dropped
        MidletHarness.waitFor("the dialog to take keys", () -> kor.canvas.pauseDepth == 0 && kor.canvas.busyDepth == 0);
        return (ConfirmDialog) kor.getHandler("message");
    }

    static TextDisplay waitForText()
    {
        MidletHarness.waitFor("the text screen", () -> kor.isTopScreen("textdisplay"));
        return (TextDisplay) kor.getHandler("textdisplay");
    }

    static void back(String to)
    {
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor(to, () -> kor.isTopScreen(to) && kor.canvas.pauseDepth == 0 && kor.canvas.busyDepth == 0);
        // the main menu scrolls in again and ignores keys until it is done
        if (to.equals("menu")) MidletHarness.waitForMenuScroll();
    }

    @Test
    public void gameGroupsOpenTheModeMenuWithTheirVariant()
    {
        MidletHarness.toMenu();
        pick(0);
        MidletHarness.openSetup();
        assertEquals(0, TetrisMania.selectedVariant);
        back("menu");
        pick(1);
        MidletHarness.openSetup();
        assertEquals(1, TetrisMania.selectedVariant);
    }

    @Test
    public void optionsToggleAndSaveEachSettingAndBackReturnsToTheMainList()
    {
        MidletHarness.toMenu();
        pick(2);
        // The options list replaces the main list as shown, and the title becomes string 3.
        assertSame(menu().optionsList, menu().shown);
        assertEquals(kor.getString(3), menu().getTitle());
        // The options list scrolls in first and ignores keys until the scroll is done.
        MidletHarness.waitForMenuScroll();
        boolean sound = SoundManager.isEnabled(), ghost = TetrisMania.showGhost;
        boolean tutorial = TetrisMania.tutorialEnabled, vibration = SoundManager.isVibrateEnabled();
        // Each pick after the first moves one entry further down, toggling the first four options
        // in turn.
        pick(0);
        pick(1);
        pick(1);
        pick(1);
        assertEquals(!sound, SoundManager.isEnabled());
        assertEquals(!ghost, TetrisMania.showGhost);
        assertEquals(!tutorial, TetrisMania.tutorialEnabled);
        assertEquals(!vibration, SoundManager.isVibrateEnabled());
        // Two values are put back in memory, then the settings load is rerun (32770 calls
        // loadSettings). It brings back the toggled values, which shows each toggle was saved.
        TetrisMania.showGhost = ghost;
        SoundManager.setEnabled(sound);
        kor.game.handleMessage(32770, 0, null);
        assertEquals(!ghost, TetrisMania.showGhost);
        assertEquals(!sound, SoundManager.isEnabled());

        back("menu");
        assertSame(menu().mainList, menu().shown);
        assertEquals(kor.getString(37), menu().getTitle());
    }

    @Test
    public void resetRecordsAsksFirst()
    {
        MidletHarness.toMenu();
        TetrisMania.highScores[0][0].score = 55;
        pick(2);
        MidletHarness.waitForMenuScroll();
        // The fifth options entry asks with string 40 before resetting.
        pick(4);
        ConfirmDialog dialog = waitForDialog();
        assertEquals(kor.getString(40), text(dialog.textLabel));
        // Going back declines the reset, so the score stays 55.
        back("menu");
        assertEquals(55, TetrisMania.highScores[0][0].score);
        // The cursor still rests on the reset entry, so FIRE asks again, and the right soft key
        // confirms and resets the table.
        pick(0);
        waitForDialog();
        MidletHarness.press(MidletHarness.RIGHT_SOFT);
        MidletHarness.waitFor("the menu", () -> kor.isTopScreen("menu"));
        assertEquals(0, TetrisMania.highScores[0][0].score);
    }

    @Test
    public void recordsBrowserStepsThroughTheTable()
    {
        MidletHarness.toMenu();
        pick(3);
        MidletHarness.waitFor("the records", () -> kor.isTopScreen("records"));
        ResultScreen records = (ResultScreen) kor.getHandler("records");
        MidletHarness.waitFor("the table", () -> records.board.isActive());
        ScoreRecord shown = records.board.state;
        // Right steps to another record, and left returns to the same one.
        MidletHarness.press(MidletHarness.RIGHT);
        assertNotSame(shown, records.board.state);
        MidletHarness.press(MidletHarness.LEFT);
        assertSame(shown, records.board.state);
        back("menu");
    }

    @Test
    public void helpScrollsThroughItsTextFromTheMenuAndFromThePauseMenu()
    {
        MidletHarness.toMenu();
        pick(4);
        TextDisplay help = waitForText();
        assertEquals(kor.getString(17), help.frame.title);
        assertEquals(kor.getString(5), text(help.text));
        assertEquals(0, help.text.firstLine);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        // Each key press scrolls the help by one line.
        assertEquals(2, help.text.firstLine);
        MidletHarness.press(MidletHarness.UP);
        assertEquals(1, help.text.firstLine);
        back("menu");

        MidletHarness.startGame(0, 0);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the pause menu", () -> kor.isTopScreen("pausemenu"));
        // The help is also the fifth entry of the pause menu.
        pick(4);
        help = waitForText();
        assertEquals(kor.getString(5), text(help.text));
        back("pausemenu");
    }

    @Test
    public void aboutAndMoreGamesOpenTheirText()
    {
        MidletHarness.toMenu();
        pick(5);
        assertEquals(kor.getString(2), text(waitForText().text));
        back("menu");

        // With moreGamesMode at 1, the about entry shows the more-games text, string 4 instead of
        // 2. The mode is put back to 0 for later tests.
        MoreGames.moreGamesMode = 1;
        MidletHarness.toMenu();
        pick(5);
        assertEquals(kor.getString(4), text(waitForText().text));
        back("menu");
        MoreGames.moreGamesMode = 0;
    }

    @Test
    public void dialogsShowTheirText()
    {
        MidletHarness.toMenu();
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        // The exit question uses string 38.
        assertEquals(kor.getString(38), text(waitForDialog().textLabel));
        back("menu");

        // With a saved game marked, the second setup entry asks first. The dialog's lines are
        // joined by spaces, so the line breaks in string 11 become spaces for the comparison.
        TetrisMania.resumeGame = true;
        pick(0);
        MidletHarness.openSetup();
        pick(1);
        assertEquals(kor.getString(11).replace('\n', ' '), text(waitForDialog().textLabel));
        back("setup");
        TetrisMania.resumeGame = false;
    }

    static String[] wrap(String text, String fitting)
    {
        BitmapFont font = BitmapFont.find("menufont");
        // Lines are wrapped to the menufont width measured for fitting.
        char[][] lines = font.wrap(text, font.measure(fitting.toCharArray(), 0, fitting.length() - 1));
        String[] wrapped = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            wrapped[i] = new String(lines[i]);
        return wrapped;
    }

    @Test
    public void textWrapsAtSpacesKeepsLongWordsWholeAndStartsAfreshAfterALineBreak()
    {
        // A line takes words while they fit: "AB CD" fits, but adding "EF" does not. A word wider
        // than the line gets a line of its own. After a line break the next line starts afresh,
        // and the trailing space stays.
        assertArrayEquals(new String[] {"AB CD", "EF"}, wrap("AB CD EF", "AB CD"));
        assertArrayEquals(new String[] {"AB", "CCCCCCCCCCCC", "D"}, wrap("AB CCCCCCCCCCCC D", "AB CD"));
        assertArrayEquals(new String[] {"AB ", "CD EF"}, wrap("AB \nCD EF", "CD EF"));
    }

    @Test
    public void languageMenuClosesEachTimeItIsAsked()
    {
        long before = LanguageScreen.lastInputTime;
        kor.resetTo("languagemenu", null);
        MidletHarness.waitFor("the language menu", () -> kor.isTopScreen("languagemenu") && LanguageScreen.lastInputTime != before);
        LanguageScreen screen = (LanguageScreen) kor.getHandler("languagemenu");
        // The drop-in is done when the menu's scrollStart is negative and no drop timer is
        // running.
        MidletHarness.waitFor("the menu to drop in", () -> LanguageScreen.menu.scrollStart < 0 && screen.dropTimerId == -1);
        for (int i = 0; i < 2; i++)
        {
            // Each close message starts and ends a close timer and leaves scrollStart equal to the
            // number of language names, the second time as well as the first.
            kor.post("languagemenu", 1073741827, 0, null);
            MidletHarness.waitFor("the close to start", () -> screen.closeTimerId != -1);
            MidletHarness.waitFor("the close to end", () -> screen.closeTimerId == -1);
            assertEquals(LanguageScreen.languageNames.length, LanguageScreen.menu.scrollStart);
        }
    }

    @Test
    public void everyLanguageCanBeChosenAndItsStringsShow()
    {
        // Each entry is string 24 as it reads in each language, in menu order.
        String[] modes = {"CLASSIC", "CLASSIQUE", "CLASSICO", "KLASSISCH", "CL\u00c1SICO"};
        for (int language = 0; language < modes.length; language++)
        {
            long before = LanguageScreen.lastInputTime;
            kor.resetTo("languagemenu", null);
            MidletHarness.waitFor("the language menu", () -> kor.isTopScreen("languagemenu") && LanguageScreen.lastInputTime != before);
            // The test waits out 2100 ms from lastInputTime before pressing, then moves down to
            // the language and chooses it with the right soft key.
            MidletHarness.waitFor("the keys", () -> System.currentTimeMillis() - LanguageScreen.lastInputTime > 2100);
            for (int i = 0; i < language; i++) MidletHarness.press(MidletHarness.DOWN);
            MidletHarness.press(MidletHarness.RIGHT_SOFT);
            MidletHarness.waitFor("the main menu", () -> kor.isTopScreen("menu"));
            assertEquals("language " + language + " chosen " + LanguageScreen.pendingLanguage, modes[language], kor.getString(24));
            // After the choice, the main menu title is string 37 in the new language.
            assertEquals(kor.getString(37), menu().getTitle());
        }
    }
}
