import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless mode, in this class loader so
 * that tests see kor's statics, and drives it through kor's canvas.
 */
final class MidletHarness
{
    /** MicroEmulator's key codes */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;

    interface Condition
    {
        boolean holds();
    }

    private static boolean started;

    /** starts the MIDlet and waits for its first screen */
    static synchronized void start()
    {
        // Only the first call starts the emulator. synchronized keeps two test classes from
        // starting it twice.
        if (started) return;
        started = true;
        // --usesystemclassloader loads kor in the tests' class loader, so the statics the tests
        // read are the MIDlet's own. The record store lives in memory, not on disk.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "kor"});
        waitFor("the first screen", () -> kor.getScreenStack() != null && kor.currentScreen() != null);
    }

    /** starts the MIDlet and takes it through the language choice to the main menu */
    static synchronized void startToMenu()
    {
        start();
        // Skips the language choice when an earlier test class has already reached a finished main
        // menu.
        if (kor.getHandler("menu") != null && MainMenu.titleDone) return;
        waitFor("the language menu", () -> kor.isTopScreen("languagemenu"));
        waitFor("the language menu to take keys", () -> System.currentTimeMillis() - LanguageScreen.lastInputTime > 2100);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> kor.isTopScreen("menu"));
        waitForMenuScroll();
    }

    /** goes back to a freshly built main menu from wherever the MIDlet is */
    static void toMenu()
    {
        startToMenu();
        MainMenu menu = (MainMenu) kor.getHandler("menu");
        MenuList before = menu.mainList;
        kor.resetTo("menu", null);
        // The old menu would already pass isTopScreen. Comparing mainList with the old one waits
        // for the rebuild.
        waitFor("a new main menu", () -> kor.isTopScreen("menu") && menu.mainList != before);
        waitForMenuScroll();
    }

    static void waitForMenuScroll()
    {
        MainMenu menu = (MainMenu) kor.getHandler("menu");
        // scrollStart below zero with no scroll timer means the scroll-in is over. Keys sent
        // before then are ignored.
        waitFor("the menu to scroll in", () -> menu.shown.scrollStart < 0 && menu.scrollTimerId == -1);
    }

    /**
     * starts a new game of a mode (0-2) and variant (0-1) from the main menu, with the tutorial
     * off, and waits until its first piece can be moved
     */
    static Board startGame(int mode, int variant)
    {
        toMenu();
        TetrisMania.tutorialEnabled = false;
        TetrisMania.resumeGame = false;
        // The first main-menu item opens variant 0, the second variant 1.
        if (variant == 1) press(DOWN);
        press(FIRE);
        openSetup();
        for (int i = 0; i < mode; i++) press(DOWN);
        press(FIRE);
        return waitForPlay();
    }

    static void openSetup()
    {
        waitFor("the mode menu", () -> kor.isTopScreen("setup"));
        MenuScreen setup = (MenuScreen) kor.getHandler("setup");
        waitFor("the mode menu to scroll in", () -> setup.buttons.scrollStart < 0 && setup.dropTimerId == -1);
    }

    /** waits for a game on top with a piece in play, past the moment that drops keys */
    static Board waitForPlay()
    {
        waitFor("the game", () -> kor.isTopScreen("tetris") && Board.instance != null && Board.instance.active
            && !Board.instance.isPaused() && well().activePiece != null);
        Board board = Board.instance;
        // Keys are dropped until more than 600 ms of game time have passed since the last resume.
        waitFor("keys to reach the game", () -> board.elapsedTime - PieceGame.instance.lastResumeTime > 600);
        return board;
    }

    static GameBoard well()
    {
        return PieceGame.instance.well;
    }

    static void waitFor(String what, Condition condition)
    {
        // Gives up after 20 s, polling every 20 ms. The error lists the screen stack and every
        // thread's top 8 frames.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + diagnosis());
            sleep(20);
        }
    }

    /** the screens on the stack, and where the MIDlet's threads are */
    static String diagnosis()
    {
        String text = "; screens:";
        for (int i = 0; i < kor.getScreenStack().size(); i++)
            text += " " + ((Screen) kor.getScreenStack().elementAt(i)).getName();
        java.util.Map traces = Thread.getAllStackTraces();
        for (java.util.Iterator it = traces.keySet().iterator(); it.hasNext();)
        {
            Thread thread = (Thread) it.next();
            StackTraceElement[] trace = (StackTraceElement[]) traces.get(thread);
            text += "\n" + thread.getName() + " " + thread.getState();
            for (int i = 0; i < trace.length && i < 8; i++)
                text += "\n    " + trace[i];
        }
        return text;
    }

    /** a key press and release, then time for the event loop to handle them */
    static void press(int key)
    {
        kor.canvas.keyPressed(key);
        sleep(30);
        kor.canvas.keyReleased(key);
        // Leaves time for the event loop to handle the release before the next key.
        sleep(120);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
