/*
 * Checks the rules behind the jobs by calling the game's static methods, many of them private
 * through reflection, on one game started in this JVM. The game is held paused at its sound prompt
 * so its loop does not touch the statics. startAndPause loads map 0 and resets RhythmGame so its
 * note arrays exist before any test runs. The helpers judge, scoreFor, rank, menuKey and frame
 * each set the statics a rule reads and then call it, so each test sets up its own inputs. The
 * tests cover hit windows, energy, scoring, ranks, chart and resource parsing, records, text, the
 * debug log, key state, the resource queue, saved scores, sprites and the menu cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on. The game is started and then held paused at its sound prompt, so
 * its loop leaves the statics that these tests set alone.
 */
public class RulesTest extends GameHarness {

    /**
     * Parameter type lists for finding private methods that take one int or two ints.
     */
    private static final Class[] INT = { int.class };
    private static final Class[] INT2 = { int.class, int.class };

    @BeforeClass
    public static void startAndPause() throws Exception {
        startGame();
        waitSoundPrompt();
        // hideNotify pauses the loop, and the 300 ms sleep gives the loop time to reach the pause
        // before the statics are changed.
        canvas.hideNotify();
        Thread.sleep(300);
        // Map 0 is loaded, and then stage 0, level 0 is set and reset, so spawnNotes has a loaded
        // chart and cleared play state to work on.
        call(DisplayMetrics.class, "loadMapData", INT, new Object[] { new Integer(0) });
        RhythmGame.setStage(0, 0);
        RhythmGame.reset();
    }

    // RhythmGame

    /** One tap (hold 0) or hold segment (hold 1) due at 1000 ms in column 0, judged at 1000 + diff. */
    private static byte judge(int hold, long diff, boolean keyDown) throws Exception {
        set(RhythmGame.class, "noteData", new int[] { 0, 0, 1000, 500, hold });
        set(RhythmGame.class, "noteState", new byte[1]);
        set(RhythmGame.class, "elapsed", new Long(1000 + diff));
        // spawnNotes turns the single noteData row into an on-screen note. Since elapsed is 1000 +
        // diff, diff is how many ms late the judgement happens.
        call(RhythmGame.class, "spawnNotes", new Class[0], new Object[0]);
        // 4096 is the key bit this helper uses for a key down. A tap reads it from prevPressedBits
        // and a hold segment from prevHeldBits, so each kind sees only its own input.
        int bits = keyDown ? 4096 : 0;
        set(DisplayMetrics.class, "prevPressedBits", new Integer(hold == 0 ? bits : 0));
        set(DisplayMetrics.class, "prevHeldBits", new Integer(hold == 1 ? bits : 0));
        call(RhythmGame.class, "checkHits", new Class[0], new Object[0]);
        // In these tests, 1, 2 and 3 are perfect, good and ok, 4 is a miss, and 0 means the note
        // is still waiting.
        return ((byte[]) get(RhythmGame.class, "noteState"))[0];
    }

    private static int energy() throws Exception {
        return ((Integer) get(RhythmGame.class, "energy")).intValue();
    }

    @Test
    public void tapWindowsJudgePerfectGoodOkAndMiss() throws Exception {
        // From these cases: up to 59 ms early or late is perfect, 60 is good and 110 is ok. At 180
        // ms the key no longer hits and the note stays waiting, and at 0 ms with no key it also
        // waits.
        assertEquals(1, judge(0, 59, true));
        assertEquals(1, judge(0, -59, true));
        assertEquals(2, judge(0, 60, true));
        assertEquals(3, judge(0, 110, true));
        assertEquals(0, judge(0, 180, true));
        assertEquals(0, judge(0, 0, false));
        set(RhythmGame.class, "energy", new Integer(5000));
        // A missed tap costs 500 energy, so 5000 becomes 4500, and a perfect tap then adds 50,
        // giving 4550.
        assertEquals(4, judge(0, 181, false));
        assertEquals(4500, energy());
        assertEquals(1, judge(0, 0, true));
        assertEquals(4550, energy());
    }

    @Test
    public void holdSegmentsNeedTheKeyHeldAndCostLessEnergy() throws Exception {
        set(RhythmGame.class, "energy", new Integer(5000));
        // A held segment 179 ms late is still perfect and adds 20, so 5000 becomes 5020. Missing a
        // segment costs 200, so 5020 becomes 4820.
        assertEquals(1, judge(1, 179, true));
        assertEquals(5020, energy());
        assertEquals(0, judge(1, 0, false));
        assertEquals(4, judge(1, 181, false));
        assertEquals(4820, energy());
        set(RhythmGame.class, "energy", new Integer(9990));
        judge(0, 0, true);
        // Energy is capped: 9990 plus 50 would be 10040, but it stops at 10000.
        assertEquals(10000, energy());
    }

    private static int scoreFor(int streak, int hold, int state) throws Exception {
        set(RhythmGame.class, "streak", new Integer(streak));
        // The streak is set first because the combo band is chosen from it.
        return ((Integer) call(RhythmGame.class, "scoreFor", INT2,
                new Object[] { new Integer(hold), new Integer(state) })).intValue();
    }

    @Test
    public void scoreForAddsTheComboBandAndScales() throws Exception {
        // Perfect starts at 100 and the band grows with streak: 0 to 5 gives 100, 6 to 49 gives
        // 150, 50 to 99 gives 200, 100 to 149 gives 250 and 150 gives 300. The result is then
        // scaled by 459/100 in integer maths, so 150 becomes 688.
        assertEquals(100 * 459 / 100, scoreFor(0, 0, 1));
        assertEquals(100 * 459 / 100, scoreFor(5, 0, 1));
        assertEquals(150 * 459 / 100, scoreFor(6, 0, 1));
        assertEquals(150 * 459 / 100, scoreFor(49, 0, 1));
        assertEquals(200 * 459 / 100, scoreFor(50, 0, 1));
        assertEquals(200 * 459 / 100, scoreFor(99, 0, 1));
        assertEquals(250 * 459 / 100, scoreFor(100, 0, 1));
        assertEquals(250 * 459 / 100, scoreFor(149, 0, 1));
        assertEquals(300 * 459 / 100, scoreFor(150, 0, 1));
        // At streak 1, good gives 75 and ok gives 55, and a perfect hold segment scores the same
        // 100 as a tap.
        assertEquals(75 * 459 / 100, scoreFor(1, 0, 2));
        assertEquals(55 * 459 / 100, scoreFor(1, 0, 3));
        assertEquals(100 * 459 / 100, scoreFor(1, 1, 1));
    }

    private static int rank(int maxStreak, int perfects, int energy) throws Exception {
        set(RhythmGame.class, "noteState", new byte[100]);
        set(RhythmGame.class, "maxStreak", new Integer(maxStreak));
        set(RhythmGame.class, "perfectCount", new Integer(perfects));
        set(RhythmGame.class, "energy", new Integer(energy));
        // The rank is taken from the note count, here a 100-entry noteState, together with the max
        // streak, perfect count and energy set just above.
        return RhythmGame.getRank();
    }

    @Test
    public void rankThresholds() throws Exception {
        // Rank 0 takes a max streak of 55 with 70 perfects, and a streak of 54 drops it to 1.
        // Perfects of 59 with streak 45 give 2, 35 and 40 give 3, and a streak of 34 gives 4. The
        // same values with energy 0 give 5.
        assertEquals(0, rank(55, 70, 1));
        assertEquals(1, rank(54, 70, 1));
        assertEquals(1, rank(45, 60, 1));
        assertEquals(2, rank(45, 59, 1));
        assertEquals(2, rank(40, 50, 1));
        assertEquals(3, rank(35, 40, 1));
        assertEquals(4, rank(34, 40, 1));
        assertEquals(5, rank(34, 40, 0));
    }

    // NoteChart

    @Test
    public void noteChartLoadsHeaderAndNotesAndFindsHolds() throws Exception {
        // Builds bytes in the order load reads them: three UTF strings, leadIn, length, a short
        // note count, then five ints per note.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("title");
        out.writeUTF("artist");
        out.writeUTF("");
        out.writeInt(1500);
        out.writeInt(20000);
        out.writeShort(2);
        // Each note is column, lane, hit time, end time and lead time. In these two cases, an end
        // 150 ms after the hit is not a hold and 151 ms is one.
        int[] notes = { 2, 1, 1000, 1150, 800, 0, 0, 2000, 2151, 900 };
        for (int i = 0; i < notes.length; i++) {
            out.writeInt(notes[i]);
        }
        NoteChart chart = new NoteChart();
        chart.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1500, chart.leadIn);
        assertEquals(20000, chart.length);
        assertEquals(2, chart.noteCount);
        assertEquals(2, chart.getNoteColumn(0));
        assertEquals(1, chart.getNoteLane(0));
        assertEquals(2000, chart.getNoteHitTime(1));
        assertEquals(2151, chart.getNoteEndTime(1));
        assertEquals(900, chart.getNoteLeadTime(1));
        assertFalse(chart.isHold(0));
        assertTrue(chart.isHold(1));
        chart.clear();
        assertEquals(0, chart.noteCount);
    }

    // ResourceLoader

    @Test
    public void indexedFilesFindEachEntryAndItsLength() throws Exception {
        // With the flag true, one file holds several entries. As the assertions show, entries 0, 1
        // and 2 are 2, 3 and 4 bytes long, and each stream starts at its own entry.
        DataInputStream in = ResourceLoader.openIndexedStream("multi", 1, true);
        assertEquals(3, ResourceLoader.getEntryLength(1, true));
        assertEquals(2, ResourceLoader.getEntryLength(0, true));
        assertEquals('c', in.readByte());
        ResourceLoader.closeStream(in);
        in = ResourceLoader.openIndexedStream("multi", 2, true);
        assertEquals(4, ResourceLoader.getEntryLength(2, true));
        assertEquals('f', in.readByte());
        ResourceLoader.closeStream(in);

        // An entry past what the stream has buffered: 9000 bytes, then "xyz".
        File big = new File(new File(ResourceLoader.class.getResource("/multi.bin").toURI()).getParentFile(), "big.bin");
        // The table is a short count followed by end offsets, 9000 and 9003. The file is written
        // next to multi.bin so openIndexedStream finds it by name.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(big));
        out.writeShort(2);
        out.writeInt(9000);
        out.writeInt(9003);
        out.write(new byte[9000]);
        out.writeBytes("xyz");
        out.close();
        in = ResourceLoader.openIndexedStream("big", 1, true);
        assertEquals('x', in.readByte());
        ResourceLoader.closeStream(in);

        // One file per index: sound3.bin holds its MIDI file as entry 0.
        in = ResourceLoader.openIndexedStream("sound", 3, false);
        int length = ResourceLoader.getEntryLength(3, false);
        byte[] head = new byte[4];
        in.readFully(head);
        assertEquals("MThd", new String(head, "ISO-8859-1"));
        // After the 4-byte header, skip returns only length - 4, so the stream ends where the
        // entry ends.
        assertEquals(length - 4, in.skip(length));
        ResourceLoader.closeStream(in);
    }

    @Test
    public void pngDataGetsItsHeaderAndEndBack() throws Exception {
        Image image = ResourceLoader.loadPngData("i5.i");
        // Note.draw splits image 5 into three frames, which here gives frames 30 by 30. A file
        // that is not there gives null.
        assertEquals(90, image.getWidth());
        assertEquals(30, image.getHeight());
        assertNull(ResourceLoader.loadPngData("missing.i"));
    }

    @Test
    public void recordsAreSavedAndReplaced() throws Exception {
        // The host runs with an in-memory record store, so "rules" starts out absent, and a second
        // save replaces the first rather than appending.
        assertNull(ResourceLoader.loadRecord("rules"));
        ResourceLoader.saveRecord("rules", new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, ResourceLoader.loadRecord("rules"));
        ResourceLoader.saveRecord("rules", new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, ResourceLoader.loadRecord("rules"));
    }

    @Test
    public void moveTowardsClampsItsStepAndSnaps() {
        // The step is held between the last two arguments: 0 toward 100 moves 10 with a maximum of
        // 10, and 30 with a minimum of 30. A step past the target snaps to it, so 98 becomes 100.
        assertEquals(10, ResourceLoader.moveTowards(0, 100, 4, 1, 10));
        assertEquals(-10, ResourceLoader.moveTowards(0, -100, 4, 1, 10));
        assertEquals(30, ResourceLoader.moveTowards(0, 100, 4, 30, 50));
        assertEquals(100, ResourceLoader.moveTowards(98, 100, 4, 5, 10));
        assertEquals(7, ResourceLoader.moveTowards(7, 100, 1, 5, 10));
    }

    @Test
    public void pointInRectIncludesItsEdges() {
        // Edges count as inside: (0, 290) and (40, 320) are the corners of the 40 by 30 rectangle,
        // while 41 and 289 are one past it.
        assertTrue(ResourceLoader.isPointInRect(0, 290, 0, 290, 40, 30));
        assertTrue(ResourceLoader.isPointInRect(40, 320, 0, 290, 40, 30));
        assertFalse(ResourceLoader.isPointInRect(41, 300, 0, 290, 40, 30));
        assertFalse(ResourceLoader.isPointInRect(20, 289, 0, 290, 40, 30));
    }

    // ColoredText

    private static int colorAt(ColoredText text, int index) throws Exception {
        // Returns an index into colors, or -1 for plain text, at a position in the stripped text.
        return ((Integer) call(text, "colorIndexAt", INT, new Object[] { new Integer(index) })).intValue();
    }

    @Test
    public void colourTagsAreStrippedAndColourTheirRange() throws Exception {
        ColoredText text = new ColoredText();
        // After stripping, "cd" sits at positions 2 and 3 and takes colour 0, which holds
        // 0xFF0000.
        text.setText("ab<c 0xFF0000>cd</c>ef");
        assertEquals("abcdef", get(text, "text"));
        assertEquals(-1, colorAt(text, 1));
        assertEquals(0, colorAt(text, 2));
        assertEquals(0, colorAt(text, 3));
        assertEquals(-1, colorAt(text, 4));
        assertEquals(0xFF0000, ((int[]) get(text, "colors"))[0]);
        text.setText("plain");
        assertEquals(-1, colorAt(text, 2));
        // An open tag with no close tag stays plain text.
        text.setText("abcd<c 0xFF0000>ef");
        assertEquals("abcd<c 0xFF0000>ef", get(text, "text"));
        assertEquals(-1, colorAt(text, 5));
    }

    @Test(timeout = 20000)
    public void wrappingBreaksAtDelimitersAndAtTheWidth() throws Exception {
        ColoredText text = new ColoredText();
        // Both '|' and '\n' break lines, and each line adds one line height.
        text.setText("one|two\nthree");
        text.wrapToWidth(200);
        assertEquals(3, text.lineCount);
        assertEquals(3 * DisplayMetrics.getLineHeight(), text.getHeight());

        String line = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // Each piece must be non-empty and narrower than a third of the full width. The last end
        // bound equals the string length, so no characters are dropped. bounds holds start and end
        // pairs.
        int width = DisplayMetrics.textWidth(line) / 3;
        text.setText(line);
        text.wrapToWidth(width);
        assertTrue(text.lineCount >= 3);
        int[] bounds = (int[]) get(text, "lineBounds");
        for (int i = 0; i < text.lineCount; i++) {
            String part = line.substring(bounds[i * 2], bounds[i * 2 + 1]);
            assertTrue(part.length() > 0);
            assertTrue(DisplayMetrics.textWidth(part) < width);
        }
        assertEquals(line.length(), bounds[text.lineCount * 2 - 1]);

        // A character wider than the line takes a line of its own.
        text.setText("WW");
        // With width 1, each W takes a line of its own, and the timeout fails the test if wrapping
        // never moves forward.
        text.wrapToWidth(1);
        assertEquals(2, text.lineCount);
    }

    // GraphicsUtil

    @Test
    public void textAnchorsShiftByTheTextWidth() {
        // The game's own anchor values: 5 left and 9 right, both vertically centred; 3 centred.
        int width = DisplayMetrics.textWidth("abc");
        // For a text 21 px wide, anchor 9 gives -21 and anchor 3 gives -10 through integer
        // division.
        assertEquals(0, GraphicsUtil.getStringAnchorOffsetX("abc", 5));
        assertEquals(-width, GraphicsUtil.getStringAnchorOffsetX("abc", 9));
        assertEquals(-width / 2, GraphicsUtil.getStringAnchorOffsetX("abc", 3));
    }

    @Test
    public void transformSixDrawsTheRegionRotated() {
        Image source = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
        Image target = Image.createImage(1, 2);
        // A 2 by 1 source drawn with transform 6 must fill a 1 by 2 target. ORing the two pixels
        // checks that both colours land without fixing which one comes first.
        GraphicsUtil.drawImageRegion(0, 0, 2, 1, 0, 0, source, target.getGraphics(), 6, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[2];
        target.getRGB(pixels, 0, 1, 0, 0, 1, 2);
        assertEquals(0xFF0000FF | 0xFFFF0000, pixels[0] | pixels[1]);
    }

    // DebugLog

    private static boolean matches(String[] filters, String text) throws Exception {
        // The filters are static and are set before the private matchesFilter is called.
        DebugLog.filters = filters;
        return ((Boolean) call(DebugLog.class, "matchesFilter", new Class[] { String.class },
                new Object[] { text })).booleanValue();
    }

    @Test
    public void debugLogFilters() throws Exception {
        // An empty list matches everything. A plain filter must match from the start, so "ui net"
        // fails. A filter starting with - excludes, and a list of only exclusions lets other text
        // through. The two mixed cases show that the first filter to match decides.
        assertTrue(matches(new String[0], "anything"));
        assertTrue(matches(new String[] { "net" }, "network"));
        assertFalse(matches(new String[] { "net" }, "ui net"));
        assertTrue(matches(new String[] { "?work" }, "network"));
        assertFalse(matches(new String[] { "-net" }, "network"));
        assertTrue(matches(new String[] { "-net" }, "ui"));
        assertFalse(matches(new String[] { "-net", "network" }, "network"));
        assertTrue(matches(new String[] { "net", "-network" }, "network"));
        // An empty list is restored so that log lines from other tests are not filtered.
        DebugLog.filters = new String[0];
    }

    @Test
    public void debugLogStampsSecondsToHundredths() throws Exception {
        // 1234567890 ms is 1234567.89 s, and the stamp here keeps 4567.89.
        assertEquals("4567.89", call(DebugLog.class, "formatTime", new Class[] { long.class },
                new Object[] { new Long(1234567890L) }));
    }

    // DisplayMetrics

    private static void key(int bit, int kind) throws Exception {
        // From the test, kind 1 presses the bit and kind 2 releases it.
        call(DisplayMetrics.class, "updateKeyState", INT2, new Object[] { new Integer(bit), new Integer(kind) });
    }

    private static void frame() throws Exception {
        // One frame() is a save followed by a commit.
        call(DisplayMetrics.class, "saveKeyState", new Class[0], new Object[0]);
        call(DisplayMetrics.class, "commitKeyState", new Class[0], new Object[0]);
    }

    @Test
    public void keysArePressedHeldTappedAndFilteredWhenRepeated() throws Exception {
        DisplayMetrics.resetInput();
        // After resetInput, input is blocked, so this press is not seen until inputBlocked is
        // cleared.
        key(16, 1);
        assertFalse(DisplayMetrics.isKeyPressed(16));
        set(DisplayMetrics.class, "inputBlocked", Boolean.FALSE);
        key(16, 1);
        frame();
        assertTrue(DisplayMetrics.isKeyPressed(16));
        assertTrue(DisplayMetrics.isKeyHeld(16));
        // A press shows for one frame only. After eight frames held the key is still not tapped,
        // and on the ninth it reports a tap, which is the repeat the help scrolling relies on.
        for (int i = 0; i < 7; i++) {
            frame();
        }
        assertFalse(DisplayMetrics.isKeyPressed(16));
        assertFalse(DisplayMetrics.isKeyTapped(16));
        frame();
        assertTrue(DisplayMetrics.isKeyTapped(16));
        key(16, 2);
        frame();
        assertFalse(DisplayMetrics.isKeyHeld(16));

        // The same key again within 6 frames of its last press is dropped once.
        key(32, 1);
        frame();
        assertTrue(DisplayMetrics.isKeyPressed(32));
        key(32, 1);
        frame();
        assertFalse(DisplayMetrics.isKeyPressed(32));
        key(32, 1);
        frame();
        assertTrue(DisplayMetrics.isKeyPressed(32));

        // A key pressed while the scene runs its frame is seen in the next frame.
        call(DisplayMetrics.class, "saveKeyState", new Class[0], new Object[0]);
        key(64, 1);
        call(DisplayMetrics.class, "commitKeyState", new Class[0], new Object[0]);
        frame();
        assertTrue(DisplayMetrics.isKeyPressed(64));
        // The input is cleared so key bits set here do not carry over into the menu tests.
        DisplayMetrics.resetInput();
    }

    @Test
    public void resourceQueueKeepsOneOfEachAndALoadCancelsARelease() throws Exception {
        Vector loads = (Vector) get(DisplayMetrics.class, "loadQueue");
        Vector releases = (Vector) get(DisplayMetrics.class, "releaseQueue");
        int before = loads.size();
        // A second queueing of the same value is ignored, and -1 adds nothing. A load of 61
        // removes a release already queued for the same ORed value.
        DisplayMetrics.queueResource(327680, 60);
        DisplayMetrics.queueResource(327680, 60);
        DisplayMetrics.queueResource(327680, -1);
        assertEquals(before + 1, loads.size());
        releases.addElement(new Integer(327680 | 61));
        DisplayMetrics.queueResource(327680, 61);
        assertFalse(releases.contains(new Integer(327680 | 61)));
        assertTrue(loads.contains(new Integer(327680 | 61)));
    }

    // GameScreen

    @Test
    public void recordScoreKeepsOnlyAHigherScore() throws Exception {
        // An equal score keeps the older rank, and only a higher one replaces it. The saved record
        // holds score and rank ints at (song*3 + level)*8, here (7*3 + 2)*8 = 184.
        GameScreen.recordScore(7, 2, 500, 3);
        GameScreen.recordScore(7, 2, 400, 1);
        GameScreen.recordScore(7, 2, 500, 1);
        assertEquals(500, GameScreen.getBestScore(7, 2));
        assertEquals(3, GameScreen.getBestRank(7, 2));
        GameScreen.recordScore(7, 2, 600, 2);
        assertEquals(600, GameScreen.getBestScore(7, 2));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadRecord("musiclq2")));
        saved.skip((7 * 3 + 2) * 8);
        assertEquals(600, saved.readInt());
        assertEquals(2, saved.readInt());
    }

    // SpriteAnimator

    @Test
    public void aNewSpriteLoadsItsFirstSequence() throws Exception {
        SpriteAnimator sprite = new SpriteAnimator();
        sprite.sheetId = 0;
        // On a new sprite the first call returns false and leaves nextAnim at 2, and the second
        // call returns true.
        assertFalse(sprite.setAnimation(0, false));
        assertEquals(2, ((Integer) get(sprite, "nextAnim")).intValue());
        assertTrue(sprite.setAnimation(0, false));
    }

    // MainMenu

    private static void menuKey(MainMenu menu, int bit) throws Exception {
        set(DisplayMetrics.class, "prevPressedBits", new Integer(bit));
        set(DisplayMetrics.class, "prevHeldBits", new Integer(0));
        // The bit is pressed for just this one handleInput call and cleared afterwards, so it does
        // not carry into the next call.
        menu.handleInput();
        set(DisplayMetrics.class, "prevPressedBits", new Integer(0));
    }

    @Test
    public void menuCursorWrapsAndIsRememberedPerPage() throws Exception {
        MainMenu menu = new MainMenu();
        SpriteAnimator dancer = ((SpriteAnimator[]) get(menu, "animators"))[0];
        menu.setScreen(3);
        // Page 3 has entries 0 to 6. Bit 16 moves the cursor back and wraps from 0 to 6. Bit 32 is
        // ignored until the dancer is in sequence 2, and then it moves forward and wraps from 6 to
        // 0.
        menuKey(menu, 16);
        assertEquals(6, menu.cursor);
        menuKey(menu, 32);
        assertEquals(6, menu.cursor);
        dancer.setAnimation(2, true);
        menuKey(menu, 32);
        assertEquals(0, menu.cursor);

        menu.cursor = 4;
        // The cursor is kept per page: page 10 starts at 0, returning to page 3 restores 4, page
        // 10 restores 2, and page 4 starts at 0.
        menu.setScreen(10);
        assertEquals(0, menu.cursor);
        menu.cursor = 2;
        menu.setScreen(3);
        assertEquals(4, menu.cursor);
        menu.setScreen(10);
        assertEquals(2, menu.cursor);
        menu.setScreen(4);
        assertEquals(0, menu.cursor);
    }
}
