import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Exit from the main menu, in a game of its own, since it ends the game. */
public class ExitTest extends GameHarness {

    @Test
    public void exitConfirmedEndsTheGame() throws Exception {
        // Soft right answers no to the sound prompt, as the assertion below checks.
        startToMainMenu(SOFT_RIGHT, SOFT_LEFT);
        assertFalse(DisplayMetrics.isSoundEnabled());
        openMenuEntry(2, 12);
        press(SOFT_LEFT);
        waitGameEnd();
    }
}
