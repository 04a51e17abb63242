/*
 * Runs the MIDlet and checks the first screen and the main menu it reaches. The MIDlet starts only
 * once per run, so the first test accepts the splash, the language menu or the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void midletStartsWithItsFirstScreen()
    {
        MidletHarness.start();
        assertNotNull(kor.game);
        assertTrue(kor.currentScreen() instanceof SplashScene || kor.isTopScreen("languagemenu")
            || kor.getHandler("menu") != null);
    }

    @Test
    public void startUpReachesTheMainMenu()
    {
        MidletHarness.startToMenu();
        assertTrue(kor.isTopScreen("menu"));
        assertNotNull(InfoBar.getInstance());
        assertEquals("CLASSIC", kor.getString(24));
    }
}
