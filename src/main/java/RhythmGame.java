/*
 * Runs one round of a three-column rhythm game. setStage picks the stage and layout. reset expands
 * the chart into flat note entries, with holds cut into 100 ms segments, and places the three
 * target points. Each frame, tick advances a clock that starts after a lead-in and rebuilds a pool
 * of visible notes with screen positions. handleInput then judges key presses against that pool,
 * and setNoteState turns each judgement into score, streak and energy changes. The round ends when
 * energy runs out or the clock passes the deadline, and paint draws the field, HUD and text panel.
 * init must run once before reset, and setStage must run before reset.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmGame {
    /**
     * Stage index. It also selects the music in advance, the chart index and the background image.
     */
    private static int stage;
    public static final int[][] lanePatterns = {
        { 2, 5, 8 }, { 3, 6, 9 }, { 4, 8, 9 },
        { 1, 4, 8 }, { 3, 6, 7 }, { 3, 6, 8 },
        { 4, 7, 9 }, { 2, 6, 7 }
    };
    /**
     * Layout 0, 1 or 2. It chooses where reset places the targets and which way addNote moves
     * notes towards them.
     */
    private static int layout;
    private static int chartIndex;
    private static int backgroundImage;
    /**
     * False during the lead-in. It becomes true once the music starts, and from then on elapsed is
     * measured.
     */
    private static boolean started;
    /**
     * Origin of the clock. It is set at load, reset at music start, and pushed forward by resume
     * so paused time is not counted.
     */
    private static long startTime;
    private static long leadIn;
    /**
     * Map length plus 3000 ms. The round ends once elapsed exceeds it, and drawHud uses it as the
     * denominator of the time bar.
     */
    private static long deadline;
    private static long elapsed;
    /**
     * Life from 0 to 10000. Hits raise it up to the cap and misses lower it, and the round ends
     * when it reaches 0 or below.
     */
    private static int energy;
    /**
     * Displayed copy of energy, eased towards it each frame so the gauge slides rather than jumps.
     */
    private static int gauge;
    /**
     * Target point of each column, filled by reset according to layout. Index 0 to 2 is the
     * column.
     */
    private static int[] columnX = new int[3];
    private static int[] columnY = new int[3];
    /**
     * Distance in pixels a note covers over its full lead time, so it starts far enough out to
     * enter from beyond the screen edge.
     */
    private static int maxSpan;
    /** Five ints per note entry, parallel to noteState. */
    private static int[] noteData;
    /**
     * Per-entry judgement: 0 pending, 1 to 3 hit tiers, 4 missed. Only entries at 0 are spawned or
     * drawn.
     */
    private static byte[] noteState;
    /**
     * Fixed pool of 60, refilled from index 0 by spawnNotes every frame. Only the first noteCount
     * are current.
     */
    private static Note[] notes = new Note[60];
    private static int noteCount;
    private static int score;
    /**
     * Displayed score, eased towards score each frame.
     */
    private static int progress;
    private static int streak;
    private static int maxStreak;
    private static int perfectCount;
    private static int goodCount;
    private static int okCount;
    private static int missCount;
    private static SpriteAnimator[] laneSprites = new SpriteAnimator[3];
    private static SpriteAnimator[] effectSprites = new SpriteAnimator[3];
    private static SpriteAnimator bannerSprite;
    private static SpriteAnimator barSprite;
    /**
     * 0 means no pause is recorded, so only the first pause() call of a pause takes effect.
     */
    private static long pauseStart;
    /**
     * Music position captured at pause, handed back to the sound timer on resume.
     */
    private static long pausedElapsed;
    private static boolean paused = false;
    /**
     * Key that clears the paused flag in handleInput.
     */
    private static int keyCode;
    /**
     * While true, tick does not advance the round and any input pages through scrollPanel.
     */
    private static boolean menuOpen = false;
    private static boolean showHud = false;
    /**
     * Count of advanced frames, used to cycle the tiled backdrop frame.
     */
    private static int frame;
    private static long waitTime;
    /**
     * Key masks per column, the same values isLaneKeyActive maps columns 0 to 2 to.
     */
    public static final int[] laneKeyBits = { 4112, 8196, 16416 };
    /**
     * First panel line shown. It steps by 4 because the panel shows 4 lines at a time.
     */
    private static int scrollOffset = 0;
    private static int panelHeight;
    private static ColoredText scrollPanel = new ColoredText();

    /**
     * Allocates the sprites and the 60 pooled notes once. reset and advance use these objects
     * without creating them.
     */
    public static void init() {
        for (int i = 0; i < 3; ++i) {
            laneSprites[i] = new SpriteAnimator();
            effectSprites[i] = new SpriteAnimator();
        }
        for (int i = 0; i < 60; ++i)
            notes[i] = new Note();
        bannerSprite = new SpriteAnimator();
        barSprite = new SpriteAnimator();
    }

    /**
     * Queues each image id this class draws, including the stage background, along with entries
     * keyed by stage and chartIndex.
     */
    public static void loadResources() {
        DisplayMetrics.queueResource(327680, 1);
        DisplayMetrics.queueResource(327680, 2);
        DisplayMetrics.queueResource(327680, 3);
        DisplayMetrics.queueResource(327680, 4);
        DisplayMetrics.queueResource(327680, 5);
        DisplayMetrics.queueResource(327680, 6);
        DisplayMetrics.queueResource(327680, 7);
        DisplayMetrics.queueResource(327680, 0);
        DisplayMetrics.queueResource(327680, 56);
        DisplayMetrics.queueResource(327680, 57);
        DisplayMetrics.queueResource(327680, backgroundImage);
        DisplayMetrics.queueResource(196608, stage);
        DisplayMetrics.queueResource(131072, chartIndex);
        DisplayMetrics.queueResource(65536, 1);
        DisplayMetrics.queueResource(65536, 4);
    }

    /**
     * Starts a round: it clears the overlays, rebuilds the note entries, places the targets and
     * refills energy and the counters. The layout switch derives the targets from screen size. On
     * a 240x320 screen columnX is 60, 120 and 180, and 60*320/240 gives an offset of 80.
     */
    public static void reset() {
        setMenuOpen(false);
        setPaused(false);
        setShowHud(false);
        loadNotes();
        switch (layout) {
        default:
            break;
        // All three targets share one row near the bottom, at y 240 on 240x320.
        case 0:
            columnX[0] = DisplayMetrics.getScreenWidth() / 4;
            columnX[1] = DisplayMetrics.getHalfScreenWidth();
            columnX[2] = DisplayMetrics.getScreenWidth() * 3 / 4;
            columnY[2] = DisplayMetrics.getScreenHeight() - (columnX[0] * DisplayMetrics.getScreenHeight()) / DisplayMetrics.getScreenWidth();
            columnY[1] = columnY[2];
            columnY[0] = columnY[2];
            break;
        // Columns 0 and 2 sit near the top at y 80, and column 1 sits near the bottom at y 240.
        case 1:
            columnX[0] = DisplayMetrics.getScreenWidth() / 4;
            columnX[1] = DisplayMetrics.getHalfScreenWidth();
            columnX[2] = DisplayMetrics.getScreenWidth() * 3 / 4;
            columnY[2] = (columnX[0] * DisplayMetrics.getScreenHeight()) / DisplayMetrics.getScreenWidth();
            columnY[1] = DisplayMetrics.getScreenHeight() - (columnX[0] * DisplayMetrics.getScreenHeight()) / DisplayMetrics.getScreenWidth();
            columnY[0] = columnY[2];
            break;
        // A diagonal: column 2 at y 80, column 1 at mid-height 160, column 0 at 240 on 240x320.
        case 2:
            columnX[0] = DisplayMetrics.getScreenWidth() / 4;
            columnX[1] = DisplayMetrics.getHalfScreenWidth();
            columnX[2] = DisplayMetrics.getScreenWidth() * 3 / 4;
            columnY[2] = (columnX[0] * DisplayMetrics.getScreenHeight()) / DisplayMetrics.getScreenWidth();
            columnY[1] = DisplayMetrics.getHalfScreenHeight();
            columnY[0] = DisplayMetrics.getScreenHeight() - columnY[2];
            break;
        }
        // Uses the largest gap from column 0 to the top, right or bottom edge. For layout 0 on
        // 240x320 that is max(240, 180, 80), which is 240.
        maxSpan = Math.max(columnY[0], DisplayMetrics.getScreenWidth() - columnX[0]);
        maxSpan = Math.max(maxSpan, DisplayMetrics.getScreenHeight() - columnY[0]);
        for (int i = 0; i < 3; ++i) {
            laneSprites[i].sheetId = 1;
            laneSprites[i].setAnimation(2, true);
            laneSprites[i].setPosition(columnX[i], columnY[i]);
            effectSprites[i].sheetId = 5;
            effectSprites[i].setAnimation(0, true);
            effectSprites[i].setPosition(columnX[i], columnY[i]);
        }
        bannerSprite.sheetId = 4;
        bannerSprite.setAnimation(0, true);
        bannerSprite.setPosition(0, 0);
        barSprite.sheetId = 7;
        barSprite.setAnimation(1, true);
        // Empties the pool so nothing from the previous round is judged or drawn before the first
        // spawn.
        noteCount = 0;
        energy = 10000;
        gauge = 10000;
        score = 0;
        progress = 0;
        streak = 0;
        maxStreak = 0;
        perfectCount = 0;
        goodCount = 0;
        okCount = 0;
        missCount = 0;
        // Lets the next pause() record a start time again.
        pauseStart = 0L;
    }

    /**
     * Reads the chart through DisplayMetrics.getMapData. It first counts entries, then fills
     * noteData with five ints per entry: column, lane, time, lead time and hold flag. Until the
     * music starts, startTime measures the lead-in.
     */
    private static void loadNotes() {
        started = false;
        elapsed = 0L;
        startTime = System.currentTimeMillis();
        leadIn = DisplayMetrics.getMapData().leadIn;
        deadline = DisplayMetrics.getMapData().length + 3000;
        int totalLen = 0;
        short noteCnt = DisplayMetrics.getMapData().noteCount;
        for (int i = 0; i < noteCnt; ++i) {
            int hitTime = DisplayMetrics.getMapData().getNoteHitTime(i);
            int endTime = DisplayMetrics.getMapData().getNoteEndTime(i);
            boolean hold = DisplayMetrics.getMapData().isHold(i);
            if (hold)
                totalLen += (endTime - hitTime) / 100;
            else
                ++totalLen;
        }
        // The counting loop above and the filling loop below must derive the same number of
        // segments, or idx will not end at totalLen. A hold shorter than 100 yields no entries at
        // all. A hold spanning 350 yields 3 entries, at hitTime, hitTime + 100 and hitTime + 200.
        noteData = new int[5 * totalLen];
        noteState = new byte[totalLen];
        for (int i = 0; i < totalLen; ++i)
            noteState[i] = 0;
        int idx = 0;
        for (int i = 0; i < noteCnt; ++i) {
            int column = DisplayMetrics.getMapData().getNoteColumn(i);
            int lane = DisplayMetrics.getMapData().getNoteLane(i);
            int hitTime = DisplayMetrics.getMapData().getNoteHitTime(i);
            int endTime = DisplayMetrics.getMapData().getNoteEndTime(i);
            int leadTime = DisplayMetrics.getMapData().getNoteLeadTime(i);
            boolean isHold = DisplayMetrics.getMapData().isHold(i);
            int holdFlag;
            if (isHold) {
                holdFlag = 1;
                int segments = (endTime - hitTime) / 100;
                for (int segment = 0; segment < segments; ++segment) {
                    noteData[idx * 5 + 0] = column;
                    noteData[idx * 5 + 1] = lane;
                    noteData[idx * 5 + 2] = hitTime;
                    noteData[idx * 5 + 3] = leadTime;
                    noteData[idx * 5 + 4] = holdFlag;
                    // Each hold segment is due 100 ms after the previous one, so holding the key
                    // earns one judgement per segment.
                    hitTime += 100;
                    ++idx;
                }
            } else {
                holdFlag = 0;
                noteData[idx * 5 + 0] = column;
                noteData[idx * 5 + 1] = lane;
                noteData[idx * 5 + 2] = hitTime;
                noteData[idx * 5 + 3] = leadTime;
                noteData[idx * 5 + 4] = holdFlag;
                ++idx;
            }
        }
    }

    /**
     * Sets stage and layout and derives the chart and background from them. Stage 2 with layout 1
     * gives chartIndex 7.
     */
    public static void setStage(int stage, int layoutIndex) {
        RhythmGame.stage = stage;
        layout = layoutIndex;
        chartIndex = stage * 3 + layoutIndex;
        // The playfield background image drawn in drawPlayfield, in the range 18 to 21. It is
        // queued in loadResources.
        backgroundImage = 18 + stage % 4;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * Freezes the clock and, once the music has started, pauses the sounds and remembers the music
     * position.
     */
    public static void pause() {
        if (pauseStart == 0L) {
            pauseStart = System.currentTimeMillis();
            if (started) {
                pausedElapsed = System.currentTimeMillis() - startTime;
                DisplayMetrics.pauseAllSounds();
            }
        }
    }

    /**
     * Adds the time spent paused to startTime so elapsed resumes where it stopped. A 2000 ms pause
     * shifts startTime by 2000. It relies on pause() having set pauseStart first.
     */
    public static void resume() {
        startTime += System.currentTimeMillis() - pauseStart;
        pauseStart = 0L;
        if (started)
            DisplayMetrics.updateSoundTimer(pausedElapsed);
    }

    public static int getLayout() {
        return layout;
    }

    private static void setPaused(boolean b) {
        paused = b;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static void setMenuOpen(boolean b) {
        menuOpen = b;
    }

    private static boolean isMenuOpen() {
        return menuOpen;
    }

    private static void setShowHud(boolean b) {
        showHud = b;
    }

    /**
     * While the panel is open, input first reveals the rest of the current text. Once that text is
     * fully shown, input turns to the next 4 lines, or closes the panel when none remain. With 10
     * lines, offsets go 0, 4, 8 and then close. Hit checking runs every call regardless of menu or
     * pause.
     */
    public static void handleInput() {
        if (isMenuOpen() && DisplayMetrics.hasInput()) {
            if (scrollPanel.isAtEnd()) {
                int newOffset = scrollOffset + 4;
                if (newOffset < scrollPanel.lineCount) {
                    scrollOffset += 4;
                    scrollPanel.setLineRange(scrollOffset, scrollOffset + 4);
                } else {
                    setMenuOpen(false);
                }
            } else {
                scrollPanel.moveToEnd();
            }
        }
        if (isPaused() && DisplayMetrics.isKeyPressed(keyCode))
            setPaused(false);
        checkHits();
    }

    /**
     * Judges against the pool built by the last spawnNotes. A tap is graded by its distance from
     * its time: under 60 ms gives state 1, under 110 ms state 2, under 180 ms state 3. For
     * example, elapsed 1075 against a time of 1000 gives state 2. A hold segment only ever gets
     * state 1, within 180 ms while the key is held. Outside 180 ms a note is left for spawnNotes
     * to mark as missed.
     */
    private static void checkHits() {
        for (int i = noteCount - 1; i >= 0; --i) {
            int col = notes[i].column;
            int holdFlag = notes[i].hold;
            if (isLaneKeyActive(col, holdFlag)) {
                int hitTime = notes[i].hitTime;
                long diff = Math.abs(elapsed - hitTime);
                if (holdFlag == 1) {
                    if (diff < 180L)
                        setNoteState(col, holdFlag, notes[i].dataIndex, (byte) 1);
                } else if (diff < 60L) {
                    setNoteState(col, holdFlag, notes[i].dataIndex, (byte) 1);
                } else if (diff >= 60L && diff < 110L) {
                    setNoteState(col, holdFlag, notes[i].dataIndex, (byte) 2);
                } else if (diff >= 110L && diff < 180L) {
                    setNoteState(col, holdFlag, notes[i].dataIndex, (byte) 3);
                }
            }
        }
    }

    /**
     * Taps need a fresh press and holds accept a held key. A column outside 0 to 2 tests key mask
     * 0.
     */
    private static boolean isLaneKeyActive(int col, int hold) {
        int keyCode = 0;
        switch (col) {
        case 0:
            keyCode = 4112;
            break;
        case 1:
            keyCode = 8196;
            break;
        case 2:
            keyCode = 16416;
            break;
        }
        return (hold == 0) ? DisplayMetrics.isKeyPressed(keyCode) : DisplayMetrics.isKeyHeld(keyCode);
    }

    /**
     * The text panel keeps revealing characters even while the round is paused or the panel is
     * open.
     */
    public static int tick() {
        scrollPanel.nextChar();
        if (!isPaused() && !isMenuOpen())
            advance();
        return 0;
    }

    /**
     * Steps the animations, then waits out the lead-in. After that it eases the gauge, updates
     * elapsed, and either ends the round or eases the score display and respawns notes.
     */
    private static void advance() {
        ++frame;
        for (int i = 0; i < 3; ++i) {
            laneSprites[i].advance();
            effectSprites[i].advance();
        }
        bannerSprite.advance();
        barSprite.advance();
        if (!started) {
            waitTime = System.currentTimeMillis() - startTime;
            if (waitTime > leadIn) {
                DisplayMetrics.playSound(stage, 1);
                // The clock restarts when the music starts, so elapsed and the note times are
                // measured from music start. The lead-in waited out before this point is
                // leadIn.
                startTime = System.currentTimeMillis();
                started = true;
            } else {
                return;
            }
        }
        gauge = ResourceLoader.moveTowards(gauge, energy, 3, 5, 100);
        elapsed = System.currentTimeMillis() - startTime;
        // Ends on empty energy or after the deadline. Leftover energy adds five points per unit,
        // so 4000 energy adds 20000. The score and rank are then recorded and action 1005 is
        // queued.
        if (energy <= 0 || elapsed > deadline) {
            DisplayMetrics.stopSound();
            if (energy > 0)
                score += energy * 5;
            GameScreen.recordScore(stage, layout, score, getRank());
            DisplayMetrics.enqueueAction(1005);
        } else {
            progress = ResourceLoader.moveTowards(progress, score, 2, 167, 377);
            spawnNotes();
        }
    }

    /**
     * Rebuilds the pool from scratch each frame by scanning every entry, so entries judged since
     * the last frame drop out on their own.
     */
    private static void spawnNotes() {
        noteCount = 0;
        int totalNotes = noteData.length / 5;
        for (int i = 0; i < totalNotes; ++i) {
            if (noteState[i] == 0) {
                int column = noteData[i * 5 + 0];
                int lane = noteData[i * 5 + 1];
                int hitTime = noteData[i * 5 + 2];
                int leadTime = noteData[i * 5 + 3];
                int holdFlag = noteData[i * 5 + 4];
                // An entry becomes visible leadTime ms before its time and stays pending until
                // judged or missed.
                if (elapsed + leadTime >= hitTime) {
                    int startPos;
                    int travel;
                    // An entry still pending 180 ms after its time (field 2) is a miss. In the
                    // else branch elapsed - 180 <= hitTime holds, so startPos always equals
                    // hitTime there.
                    if (elapsed - 180L > hitTime) {
                        setNoteState(column, holdFlag, i, (byte) 4);
                    } else {
                        startPos = Math.max(hitTime, (int) elapsed - 180);
                        // Field 3 is the lead time in ms and must not be 0. travel is negative
                        // while the note is early and reaches 0 at its time: with leadTime 1000 and
                        // maxSpan 240, 500 ms early gives -500 * 240 / 1000 = -120 px.
                        travel = (int) ((elapsed - startPos) * maxSpan / leadTime);
                        addNote(column, lane, i, holdFlag, startPos, travel);
                    }
                }
            }
        }
    }

    /**
     * Records the judgement, then applies its effects. A miss resets the streak and costs 500
     * energy for a tap or 200 for a hold segment. A hit adds points, extends the streak, counts
     * its tier and restores 50 or 20 energy up to the 10000 cap. The effect sprite replays at the
     * column either way.
     */
    private static void setNoteState(int col, int hold, int index, byte state) {
        noteState[index] = state;
        switch (state) {
        case 4:
            streak = 0;
            ++missCount;
            effectSprites[col].setAnimation(state, true);
            energy -= (hold == 0) ? 500 : 200;
            break;
        case 1:
        case 2:
        case 3:
            laneSprites[col].setAnimation(hold, true);
            score += scoreFor(hold, state);
            ++streak;
            maxStreak = Math.max(maxStreak, streak);
            if (state == 1)
                ++perfectCount;
            else if (state == 2)
                ++goodCount;
            else if (state == 3)
                ++okCount;
            effectSprites[col].setAnimation(state, true);
            // Past a streak of 60, each hit also vibrates.
            if (streak > 60)
                DisplayMetrics.vibrate(20);
            energy += (hold == 0) ? 50 : 20;
            energy = Math.min(energy, 10000);
            break;
        }
        effectSprites[col].setPosition(columnX[col], columnY[col]);
    }

    /**
     * Turns travel, which is negative before the note is due, into a screen position on the note's
     * approach path. travel is 0 exactly at the target.
     */
    private static void addNote(int col, int lane, int index, int hold, int hitTime, int travel) {
        int x = 0;
        int y = 0;
        switch (layout) {
        // Column 1 approaches from above, while columns 0 and 2 approach from below because travel
        // is negated for them.
        case 1:
            x = columnX[col];
            y = columnY[col] + ((col == 1) ? travel : -travel);
            break;
        // Every column approaches its target from above.
        case 0:
            x = columnX[col];
            y = columnY[col] + travel;
            break;
        // Column 0 comes from above and column 2 from the left. Column 1 comes from the left when
        // lane is 0, and from above otherwise.
        case 2:
            switch (col) {
            case 0:
                x = columnX[0];
                y = columnY[0] + travel;
                break;
            case 1:
                if (lane == 0) {
                    x = columnX[1] + travel;
                    y = columnY[1];
                } else {
                    x = columnX[1];
                    y = columnY[1] + travel;
                }
                break;
            case 2:
                x = columnX[2] + travel;
                y = columnY[2];
                break;
            }
            break;
        }
        notes[noteCount].column = col;
        notes[noteCount].hold = hold;
        notes[noteCount].x = x;
        notes[noteCount].y = y;
        notes[noteCount].hitTime = hitTime;
        notes[noteCount].dataIndex = index;
        ++noteCount;
    }

    /**
     * Adds the streak bonus to a base of 100, 75 or 55 for tap tiers 1 to 3, or 100 for any hold
     * segment, then scales by 459/100. The streak is read before this hit is counted. A tier-1 tap
     * on a streak of 10 gives 150 * 459 / 100, which is 688. Other states score 0.
     */
    private static int scoreFor(int hold, int state) {
        int base = 100;
        int mult = 459;
        int val = 0;
        if (hold == 0) {
            switch (state) {
            case 1:
                base = 100 + comboBonus();
                val = base * mult / 100;
                break;
            case 2:
                base = 75 + comboBonus();
                val = base * mult / 100;
                break;
            case 3:
                base = 55 + comboBonus();
                val = base * mult / 100;
                break;
            }
        } else if (hold == 1) {
            base = 100 + comboBonus();
            val = base * mult / 100;
        }
        return val;
    }

    /**
     * Bands: a streak of 0 to 5 gives 0, 6 to 49 gives 50, 50 to 99 gives 100, 100 to 149 gives
     * 150, and anything else gives 200.
     */
    private static int comboBonus() {
        if (streak >= 0 && streak <= 5)
            return 0;
        if (streak > 5 && streak <= 49)
            return 50;
        if (streak > 49 && streak <= 99)
            return 100;
        if (streak > 99 && streak <= 149)
            return 150;
        return 200;
    }

    public static int getColumnX(int col) {
        return columnX[col];
    }

    public static int getColumnY(int col) {
        return columnY[col];
    }

    /**
     * Draws the playfield first and the panel overlay last, so the panel covers everything else.
     */
    public static int paint() {
        Graphics g = DisplayMetrics.getGraphics();
        drawPlayfield(g);
        Backdrop.drawRects(g);
        drawMenu(g);
        return 0;
    }

    /**
     * Draws the background, then for each held key the image 6 frame for that column twice at its
     * target, with top and bottom anchors, plus the image 7 row for that column. After that come
     * the target frames from image 0, the streak effects, the pending notes, the sprites and the
     * HUD.
     */
    private static void drawPlayfield(Graphics g) {
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(backgroundImage), g, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
        int laneWidth = DisplayMetrics.getImageWidth(6) / 3;
        int laneHeight = DisplayMetrics.getImageHeight(6);
        int effectWidth = DisplayMetrics.getImageWidth(7);
        int effectHeight = DisplayMetrics.getImageHeight(7) / 3;
        for (int i = 0; i < 3; ++i) {
            if (DisplayMetrics.isKeyHeld(laneKeyBits[i])) {
                GraphicsUtil.drawImageRegion(columnX[i], columnY[i], laneWidth, laneHeight, i * laneWidth, 0, DisplayMetrics.getImage(6), g, 0, Graphics.BOTTOM | Graphics.HCENTER);
                GraphicsUtil.drawImageRegion(columnX[i], columnY[i], laneWidth, laneHeight, i * laneWidth, 0, DisplayMetrics.getImage(6), g, 2, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawImageRegion(columnX[i], columnY[i], effectWidth, effectHeight, 0, i * effectHeight, DisplayMetrics.getImage(7), g, 0, 5);
                GraphicsUtil.drawImageRegion(columnX[i], columnY[i], effectWidth, effectHeight, 0, i * effectHeight, DisplayMetrics.getImage(7), g, 1, 9);
            }
        }
        int gridWidth = DisplayMetrics.getImageWidth(0) / 3;
        int gridHeight = DisplayMetrics.getImageHeight(0);
        for (int j = 0; j < 3; ++j)
            GraphicsUtil.drawImageRegion(columnX[j] - gridWidth / 2, columnY[j] - gridHeight / 2, gridWidth, gridHeight, j * gridWidth, 0, DisplayMetrics.getImage(0), g, 0);
        // A streak of 30 or more adds the tiled backdrop, animated by frame. At 60 or more the
        // banner is also drawn at both screen edges, once flipped.
        if (streak >= 30)
            Backdrop.drawTiled(g, frame % 3, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
        if (streak >= 60) {
            bannerSprite.draw(g);
            bannerSprite.drawAtFlipped(g, DisplayMetrics.getScreenWidth(), 0, true, false);
        }
        // Skips notes judged by checkHits earlier this frame, since the pool still holds them
        // until the next spawn.
        for (int j = noteCount - 1; j >= 0; --j)
            if (noteState[notes[j].dataIndex] == 0)
                notes[j].draw(g);
        for (int j = 0; j < 3; ++j) {
            laneSprites[j].draw(g);
            effectSprites[j].draw(g);
        }
        drawHud(g);
    }

    /**
     * Draws a top bar as image 2 and a transformed copy meeting at the screen centre, then blacks
     * out the lost part of a 98 px energy gauge. For gauge 7500, remainW is 98 - 73, which is 25,
     * and the black strip covers the rightmost 25 px. The time bar and the digits follow.
     */
    private static void drawHud(Graphics g) {
        int imgWidth = DisplayMetrics.getImageWidth(2);
        int imgHeight = DisplayMetrics.getImageHeight(2);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(2), g, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), 0, imgWidth, imgHeight, 0, 0, DisplayMetrics.getImage(2), g, 1, Graphics.TOP | Graphics.RIGHT);
        int remainW = 98 - gauge * 98 / 10000;
        g.setClip(0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
        if (remainW > 0) {
            int gx = DisplayMetrics.getHalfScreenWidth() - 49 + 98 - remainW;
            GraphicsUtil.fillRectColor(g, gx, 28, remainW, 4, 0);
            GraphicsUtil.drawLineColor(g, gx, 29, DisplayMetrics.getHalfScreenWidth() + 49, 29, 16777215);
            // While the gauge is still sliding towards energy, the bar animation switches to 0.
            if (gauge != energy)
                barSprite.setAnimation(0, false);
            barSprite.drawAt(g, gx, 28);
        }
        int barW = DisplayMetrics.getImageWidth(3);
        int barH = DisplayMetrics.getImageHeight(3);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(3), g, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtil.drawImageRegion(0, DisplayMetrics.getScreenHeight(), barW, barH, 0, 0, DisplayMetrics.getImage(3), g, 1, Graphics.BOTTOM | Graphics.LEFT);
        int progressBarW = DisplayMetrics.getScreenWidth() - 60;
        // Remaining fraction of the round, in pixels. With width 240, deadline 60000 and elapsed
        // 15000 it gives 45000 * 180 / 60000, which is 135. During the lead-in elapsed is 0, so
        // the bar is full.
        int drawW = (int) ((deadline - elapsed) * progressBarW / deadline);
        int stepW = DisplayMetrics.getImageWidth(4);
        int stepH = DisplayMetrics.getImageHeight(4);
        int baseY = DisplayMetrics.getScreenHeight() - barH / 2 - stepH / 2;
        int segs = drawW / stepW + 1;
        // Tiles image 4 from x 30 and trims the last tile to fit. With stepW 16 and drawW 135
        // there are 9 tiles, and the last one at x 158 is 7 px wide.
        for (int i = 0; i < segs; ++i) {
            int startX = 30 + i * stepW;
            int thisW = Math.min(stepW, 30 + drawW - startX);
            if (thisW <= 0)
                break;
            GraphicsUtil.drawImageRegion(startX, baseY, thisW, stepH, 0, 0, DisplayMetrics.getImage(4), g, 0);
        }
        GraphicsUtil.drawDigits(g, DisplayMetrics.getImage(1), progress, DisplayMetrics.getHalfScreenWidth(), 11, 2, Graphics.TOP | Graphics.HCENTER);
        if (streak > 0)
            GraphicsUtil.drawDigits(g, DisplayMetrics.getImage(56), streak, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getScreenHeight() - DisplayMetrics.getImageHeight(3), 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Dims the screen with tile frame 3 and places the panel above the button row. Its 4 visible
     * lines are centred vertically inside panelHeight, starting at x 10 in white.
     */
    private static void drawMenu(Graphics g) {
        if (!isMenuOpen())
            return;
        Backdrop.drawTiled(g, 3, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
        int panelY = DisplayMetrics.getScreenHeight() - panelHeight - GameScreen.getButtonHeight();
        int textY = (panelHeight - 4 * DisplayMetrics.getLineHeight()) / 2;
        scrollPanel.paint(g, 10, textY + panelY, scrollOffset, scrollOffset + 4, 16777215, true);
    }

    /**
     * Returns 0 (best) to 5. Ranks 0 to 3 need both a longest streak and a tier-1 share above
     * thresholds, measured against all entries, each hold segment included. With 200 entries, rank
     * 0 needs a streak of at least 110 and at least 70 percent tier-1 hits. Otherwise the rank is
     * 4 if energy remains and 5 if it ran out.
     */
    public static int getRank() {
        if (maxStreak >= noteState.length * 55 / 100 && perfectPercent() >= 70)
            return 0;
        if (maxStreak >= noteState.length * 45 / 100 && perfectPercent() >= 60)
            return 1;
        if (maxStreak >= noteState.length * 40 / 100 && perfectPercent() >= 50)
            return 2;
        if (maxStreak >= noteState.length * 35 / 100 && perfectPercent() >= 40)
            return 3;
        if (energy > 0)
            return 4;
        return 5;
    }

    /**
     * Integer percent of entries judged tier 1, rounded down.
     */
    private static int perfectPercent() {
        return perfectCount * 100 / noteState.length;
    }

    public static int getScore() {
        return score;
    }

    public static int getMaxStreak() {
        return maxStreak;
    }

    public static int getPerfectCount() {
        return perfectCount;
    }

    public static int getGoodCount() {
        return goodCount;
    }

    public static int getOkCount() {
        return okCount;
    }

    public static int getMissCount() {
        return missCount;
    }
}
