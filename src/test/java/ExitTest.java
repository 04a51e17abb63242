/*
 * Checks that the left soft key on the main menu asks before exiting. The left soft key on that
 * question returns to the menu with appState 1, and the right soft key exits with appState 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksAndThenExits()
    {
        MidletHarness.toMenu();
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the exit question", () -> kor.isTopScreen("message"));
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the main menu", () -> kor.isTopScreen("menu"));
        assertEquals(1, kor.appState);

        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the exit question", () -> kor.isTopScreen("message"));
        MidletHarness.press(MidletHarness.RIGHT_SOFT);
        MidletHarness.waitFor("the exit", () -> kor.appState == 3);
    }
}
