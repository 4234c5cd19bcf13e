/*
 * Takes one running game through a player's jobs as a series of tests. The NAME_ASCENDING order
 * and the letter prefixes make each test start where the previous one left off, which is mostly
 * main menu page 3. Later tests rely on earlier ones: h picks song 1 at level 1, i plays it and
 * saves the score that j reads back, and z runs last because it ends the game. Input goes through
 * the harness's press and waitPage helpers, plus local helpers that wait for play, wait for a
 * given screen, touch the canvas and fire form commands.
 */
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test a job, run in order on one running game, as a player goes through it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness {

    @Test
    public void a_startAnswersSoundAndVibrationThenShowsMainMenu() throws Exception {
        // As the assertions show, the left soft key on the sound prompt and the right soft key on
        // the vibration prompt leave sound on and vibration off.
        startToMainMenu(SOFT_LEFT, SOFT_RIGHT);
        // Scene state 2 is also the state i and k expect after they return to the menu.
        assertEquals(2, scene().state);
        assertTrue(DisplayMetrics.isSoundEnabled());
        assertFalse(DisplayMetrics.isVibrationEnabled());
    }

    @Test
    public void b_mainMenuEntriesOpenTheirPages() throws Exception {
        // Each pair is a main menu cursor index and the page it opens. For example, entry 0 opens
        // page 10 and entry 2 opens page 12. On every one of these pages the right soft key leads
        // back to page 3.
        int[][] entries = { { 1, 4 }, { 3, 5 }, { 4, 6 }, { 5, 7 }, { 6, 8 }, { 0, 10 }, { 2, 12 } };
        for (int i = 0; i < entries.length; i++) {
            openMenuEntry(entries[i][0], entries[i][1]);
            press(SOFT_RIGHT);
            waitPage(3);
        }
    }

    @Test
    public void c_settingsSwitchSoundAndVibrationAndKeepThem() throws Exception {
        // Entry 3 opens page 5. RIGHT on its first row turns sound off, then DOWN moves to the
        // vibration row and LEFT turns vibration on.
        openMenuEntry(3, 5);
        press(key(Canvas.RIGHT));
        assertFalse(DisplayMetrics.isSoundEnabled());
        press(key(Canvas.DOWN));
        press(key(Canvas.LEFT));
        assertTrue(DisplayMetrics.isVibrationEnabled());

        // What a new start reads back from the record store.
        SoundManager.setEnabled(true);
        set(DisplayMetrics.class, "vibrationEnabled", Boolean.FALSE);
        // The live values are set opposite to the saved ones before loadSettings runs, so the
        // assertions can only pass if the values come from the record store.
        DisplayMetrics.loadSettings();
        assertFalse(DisplayMetrics.isSoundEnabled());
        assertTrue(DisplayMetrics.isVibrationEnabled());

        // Sound is switched back on for the tests that follow.
        press(key(Canvas.UP));
        press(key(Canvas.LEFT));
        assertTrue(DisplayMetrics.isSoundEnabled());
        press(SOFT_RIGHT);
        waitPage(3);
    }

    @Test
    public void d_helpTextScrolls() throws Exception {
        openMenuEntry(4, 6);
        ColoredText text = (ColoredText) get(menu(), "scrollList");
        int visible = ((Integer) get(MainMenu.class, "visibleCount")).intValue();
        // The text must run past the visible lines by more than one, so that one UP from the
        // bottom moves the cursor somewhere observable.
        assertTrue(text.lineCount > visible + 1);
        // Held, the key repeats after 8 frames until the last line is at the bottom.
        waitKeyFrames();
        canvas.keyPressed(key(Canvas.DOWN));
        Thread.sleep(2500);
        canvas.keyReleased(key(Canvas.DOWN));
        // The cursor is the first visible line, so at the bottom it equals lineCount - visible.
        // For example, 20 lines with 8 visible gives 12.
        assertEquals(text.lineCount - visible, menu().cursor);
        press(key(Canvas.UP));
        assertEquals(text.lineCount - visible - 1, menu().cursor);
        press(SOFT_RIGHT);
        waitPage(3);
    }

    @Test
    public void e_platformPauseInMenuReturnsToThePageLeft() throws Exception {
        // Hiding and showing the game in the menu moves it to page 2, and the 0 key returns it to
        // page 3, the page it left.
        waitPage(3);
        hideAndShow();
        waitPage(2);
        press(Canvas.KEY_NUM0);
        waitPage(3);
    }

    @Test
    public void f_debugLogDumpsFilteredLines() throws Exception {
        // The pound key opens the debug log Form. Its listener is read from Displayable's private
        // field so the test can fire commands directly, without going through the host's soft
        // keys.
        press(Canvas.KEY_POUND);
        waitShown(Form.class);
        Form form = (Form) current();
        CommandListener viewer = (CommandListener) field(Displayable.class, "listener").get(form);
        DebugLog.logMessage("alpha one");
        DebugLog.logMessage("beta two");

        viewer.commandAction(command(form, "Dump"), form);
        assertTrue(text(form).indexOf("alpha one") >= 0);
        assertTrue(text(form).indexOf("beta two") >= 0);

        // Set filters shows a TextBox. Its text becomes the filter, so after OK a dump keeps only
        // the "beta" line.
        viewer.commandAction(command(form, "Set filters"), form);
        waitShown(TextBox.class);
        TextBox box = (TextBox) current();
        box.setString("beta");
        viewer.commandAction(command(box, "OK"), box);
        waitShown(Form.class);
        viewer.commandAction(command(form, "Dump"), form);
        assertTrue(text(form).indexOf("beta two") >= 0);
        assertTrue(text(form).indexOf("alpha one") < 0);

        // Clear empties the log. With the filters reset to match everything, a dump without "beta
        // two" shows the line is gone rather than filtered out.
        viewer.commandAction(command(form, "Clear"), form);
        DebugLog.filters = new String[0];
        viewer.commandAction(command(form, "Dump"), form);
        assertTrue(text(form).indexOf("beta two") < 0);

        // Back returns to the canvas on pause page 2, as the platform pause in e does.
        viewer.commandAction(command(form, "Back"), form);
        waitShown(DisplayMetrics.class);
        waitPage(2);
        press(Canvas.KEY_NUM0);
        waitPage(3);
    }

    @Test
    public void g_touchOnBottomCornerActsAsSoftKey() throws Exception {
        openMenuEntry(1, 4);
        // A touch in the middle of the screen leaves page 4, while a touch 5 px inside the
        // bottom-right corner acts as the right soft key.
        touch(120, 160);
        assertEquals(4, page());
        touch(DisplayMetrics.getScreenWidth() - 5, DisplayMetrics.getScreenHeight() - 5);
        waitPage(3);
    }

    @Test
    public void h_songSelectLoadsTheChosenSongAndLevel() throws Exception {
        openMenuEntry(0, 10);
        // On song select, DOWN then FIRE expands the second song, and RIGHT then FIRE picks its
        // second level, so stage and layout are both 1.
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertTrue(((Boolean) get(menu(), "expanded")).booleanValue());
        press(key(Canvas.RIGHT));
        press(key(Canvas.FIRE));
        waitPlay();
        assertEquals(1, RhythmGame.getStage());
        assertEquals(1, RhythmGame.getLayout());
        // The chart is read independently from entry stage*3 + layout of "mdata", here 1*3 + 1 =
        // 4, and compared note by note with what the game loaded.
        DataInputStream in = ResourceLoader.openIndexedStream("mdata", 1 * 3 + 1, false);
        NoteChart expected = new NoteChart();
        expected.load(in);
        NoteChart loaded = DisplayMetrics.getMapData();
        assertEquals(expected.noteCount, loaded.noteCount);
        for (int i = 0; i < expected.noteCount; i++) {
            assertEquals(expected.getNoteColumn(i), loaded.getNoteColumn(i));
            assertEquals(expected.getNoteHitTime(i), loaded.getNoteHitTime(i));
        }
    }

    @Test
    public void i_songPlayedToItsEndScoresAndShowsResults() throws Exception {
        // Indexed by Note.column, so columns 0, 1 and 2 are played with keys 4, 5 and 6.
        int[] keys = { Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6 };
        Set hit = new HashSet();
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when the results menu becomes active, or after 60 s.
        while (!menu().active && System.currentTimeMillis() < end) {
            long elapsed = ((Long) get(RhythmGame.class, "elapsed")).longValue();
            int count = ((Integer) get(RhythmGame.class, "noteCount")).intValue();
            Note[] notes = (Note[]) get(RhythmGame.class, "notes");
            for (int i = 0; i < count; i++) {
                Note note = notes[i];
                long early = note.hitTime - elapsed;
                // The key is pressed once a note is due within 40 ms early to 20 ms late, which
                // keeps it inside the perfect window checked in RulesTest. Hold segments are
                // skipped. The set of dataIndex values stops a note that stays on screen across
                // several passes from being pressed twice.
                if (note.hold == 0 && early <= 40 && early > -20 && hit.add(new Integer(note.dataIndex))) {
                    canvas.keyPressed(keys[note.column]);
                    Thread.sleep(60);
                    canvas.keyReleased(keys[note.column]);
                }
            }
            Thread.sleep(10);
        }
        waitPage(11);
        assertEquals(2, scene().state);
        assertTrue(RhythmGame.getPerfectCount() + RhythmGame.getGoodCount() + RhythmGame.getOkCount() > 0);
        assertTrue(RhythmGame.getScore() > 0);
        // With the in-memory record store, this is the first score for song 1 at level 1 in this
        // JVM, so it becomes the best score.
        assertEquals(RhythmGame.getScore(), GameScreen.getBestScore(1, 1));
        assertEquals(RhythmGame.getRank(), GameScreen.getBestRank(1, 1));
        // "musiclq2" is the record that recordScore writes, as RulesTest also reads it.
        assertNotNull(ResourceLoader.loadRecord("musiclq2"));
        // Each key shows the next figure at once; then left soft goes to song select.
        while (menu().cursor < 6) {
            press(key(Canvas.FIRE));
        }
        // From the results page, the left soft key goes to song select on page 10, and its right
        // soft key goes back to the main menu.
        press(SOFT_LEFT);
        waitPage(10);
        press(SOFT_RIGHT);
        waitPage(3);
    }

    @Test
    public void j_highScoresShowTheSavedScoreKeptAcrossStarts() throws Exception {
        int best = GameScreen.getBestScore(1, 1);
        openMenuEntry(1, 4);
        press(key(Canvas.RIGHT));
        // On the high scores page the cursor picks the level, so RIGHT shows level 1, the level
        // played in i.
        assertEquals(1, menu().cursor);
        assertEquals(best, GameScreen.getBestScore(1, menu().cursor));
        press(key(Canvas.DOWN));
        // A new start reads the scores back from the record store.
        set(GameScreen.class, "bestScores", new int[8][3]);
        // Zeroing the in-memory table before loadScores makes the score that comes back one read
        // from the store, as after a restart.
        call(GameScreen.class, "loadScores", new Class[0], new Object[0]);
        assertEquals(best, GameScreen.getBestScore(1, 1));
        press(SOFT_RIGHT);
        waitPage(3);
    }

    @Test
    public void k_pauseMenuResumesRestartsAndQuits() throws Exception {
        openMenuEntry(0, 10);
        press(key(Canvas.FIRE));
        // As in h, the first FIRE expands song 0 and the second picks its first level.
        press(key(Canvas.FIRE));
        waitPlay();
        // Song select starts at the first level, whatever the high scores page scrolled.
        assertEquals(0, RhythmGame.getLayout());
        waitFor("missed notes", new Callable<Boolean>() {
            public Boolean call() {
                return RhythmGame.getMissCount() > 0;
            }
        });
        // The platform hiding the game opens the pause menu; its first entry resumes.
        hideAndShow();
        waitPage(13);
        press(key(Canvas.FIRE));
        waitPlay();
        // After a resume, pauseStart is back at 0.
        assertEquals(0L, ((Long) get(RhythmGame.class, "pauseStart")).longValue());

        // The left soft key during play also opens pause page 13. Its second entry leads to
        // confirm page 14, whose left soft key restarts the song with misses and score at 0.
        press(SOFT_LEFT);
        waitPage(13);
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        waitPage(14);
        press(SOFT_LEFT);
        waitPlay();
        assertEquals(0, RhythmGame.getMissCount());
        assertEquals(0, RhythmGame.getScore());

        press(SOFT_LEFT);
        waitPage(13);
        // The third entry opens page 16, whose right soft key returns to page 13. Two UPs then
        // reach the entry for page 17, and one more UP reaches page 15, whose left soft key quits
        // to the main menu.
        press(key(Canvas.DOWN));
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        waitPage(16);
        press(SOFT_RIGHT);
        waitPage(13);
        press(key(Canvas.UP));
        press(key(Canvas.UP));
        press(key(Canvas.FIRE));
        waitPage(17);
        press(SOFT_RIGHT);
        waitPage(13);
        press(key(Canvas.UP));
        press(key(Canvas.FIRE));
        waitPage(15);
        press(SOFT_LEFT);
        waitPage(3);
        assertEquals(2, scene().state);
    }

    @Test
    public void z_moreGamesOpensTheAddressAndEndsTheGame() throws Exception {
        // Entry 6 opens page 8, and the left soft key there leads to page 9. A further left soft
        // key ends the game, which is why this test has to sort last.
        openMenuEntry(6, 8);
        press(SOFT_LEFT);
        waitPage(9);
        press(SOFT_LEFT);
        waitGameEnd();
    }

    private static void waitPlay() throws Exception {
        waitFor("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Play means scene state 3 with the menu inactive.
                return scene().state == 3 && !menu().active;
            }
        });
    }

    private static void waitShown(final Class type) throws Exception {
        waitFor(type.getName(), new Callable<Boolean>() {
            public Boolean call() {
                // Checks the type of whatever the display currently shows.
                return type.isInstance(current());
            }
        });
    }

    private static void touch(int x, int y) throws Exception {
        // Waits out the repeat filter as press does, then sends a pointer press and release at one
        // point.
        waitKeyFrames();
        canvas.pointerPressed(x, y);
        Thread.sleep(150);
        canvas.pointerReleased(x, y);
        Thread.sleep(350);
    }

    private static Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection. The first
        // command with a matching label is returned, and the test fails if there is none.
        Method getter = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        getter.setAccessible(true);
        Vector commands = (Vector) getter.invoke(screen, new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static String text(Form form) {
        // A dump writes into the form's first item, and an empty form reads as an empty string.
        return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
    }
}
