/*
 * Drives the game's menu screens. setScreen picks a numbered screen, fills the two soft-key slots
 * and the key-to-action table, and restores the cursor remembered for that screen. Each call to
 * handleInput moves cursor and subCursor according to the current screen, then sends the action of
 * the first pressed mapped key to DisplayMetrics.enqueueAction. render draws the current screen
 * from images fetched by id. tick advances the two SpriteAnimator instances and the frameCounter
 * and animTicks counters, which the draw methods read for their slide, fill and reveal steps. Call
 * setScreen before the other methods, because entryActions stays null until screen 3 or 13 is set.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * exitMessage, visibleRows, visibleCount and animTicks are static, so every instance shares them.
 * The remaining fields belong to each instance.
 */
public final class MainMenu {

    /**
     * Text shown by screen 12. setScreen loads it into scrollList and wraps it to the screen width
     * minus 10.
     */
    private static String exitMessage = "是否退出游戏，\n访问更多精彩游戏频道？";
   /**
    * Only the length of this array is read in this class. Its values are never indexed.
    */
   private static final int[] segmentIndices = new int[] { 0, 1, 2, 3, 4, 5, 6};
    /**
     * Action ids for the main-menu entries. On screen 3 entryActions points here, and
     * applyKeyAction enqueues menuPages[cursor] when a soft key's action is -1. For example,
     * cursor 2 enqueues 12.
     */
    private static final int[] menuPages = new int[] { 10, 4, 12, 5, 6, 7, 8};
    /**
     * Only the length (5) is read. It sets the pause menu's wrap range, the number of bands images
     * 66 and 67 are cut into, and the button layout in drawPauseMenu.
     */
    private static final int[] dialogItems = new int[] { 16, 17, 3, 4, 18};
    /**
     * Actions for the pause-menu entries, picked by cursor through entryActions. Entry 0 enqueues
     * 5003, which is also the action setScreen gives the right soft key on screen 13.
     */
    private static final int[] pauseActions = new int[] { 5003, 14, 16, 17, 15};
    public boolean active;
    /**
     * entryActions aliases menuPages or pauseActions and keeps whichever of screens 3 and 13 was
     * set last. slotActions and slotLabels each hold one entry per soft-key slot: index 0 is left
     * and index 1 is right.
     */
    private int[] entryActions,
            slotActions,
            slotLabels;
    /**
     * keyActions maps a key code, stored as a string, to an action id, also a string, and
     * handleInput parses both back to ints. Only reset clears it. setScreen overwrites keys 1 and
     * 2 each time, so keys 4 and 8192 keep the mapping from the last screen that set them.
     * cursorByScreen maps a screen number to the cursor last used there.
     */
    private Hashtable keyActions = new Hashtable(),
            cursorByScreen = new Hashtable();

    /**
     * cursor is the main selection, and its meaning depends on the screen: menu entry, high-score
     * table 0..2, settings row, first visible text line, wheel level 0..7, number of revealed
     * result rows 0..6, or pause item. subCursor is the second index: table scroll offset,
     * settings column (0 on, 1 off), or difficulty 0..2 in the wheel overlay.
     */
    public int cursor,
            subCursor,
            screen;
    /**
     * Slot 0 is the animated figure on screen 3, with its animIndex gating menu input. Screen 11
     * also uses slot 0 with sheet 3. Slot 1 is the banner at the top of screen 3.
     */
    private SpriteAnimator animators[] = new SpriteAnimator[2];
    /**
     * Holds the wrapped text for screens 6, 7, 12, 14, 15 and 17. setScreen loads and wraps it,
     * and the draw methods paint the line window chosen by cursor and visibleCount.
     */
    private ColoredText scrollList= new ColoredText();
    /**
     * True while the detail overlay on screen 10 is open. drawWheel draws the overlay and
     * handleInput switches to difficulty selection. setScreen always clears it.
     */
    private boolean expanded;
    /**
     * drawHighScores recomputes this on every frame, and handleInput reads it to clamp subCursor.
     * Input therefore uses the value from the most recent draw, which is 0 before the first one.
     */
    private static int visibleRows;
    /**
     * frameCounter scrolls the background stripes and moves the high-score arrows back and forth.
     * slideX and animOffset are the x position and counter used by drawResults.
     */
    private int frameCounter,
    		animOffset,slideX;
    /**
     * Number of text lines shown at once. It starts at 4, and screens 6, 7 and 17 overwrite it.
     * Because it is static, screens 12, 14 and 15 use whatever value was stored last.
     */
    private static int visibleCount = 4;
    /**
     * Frames since the last resetTimers or selection change. drawHighScores and drawWheel stage
     * their reveal on it.
     */
    private static int animTicks;

    /**
     * slotLabels starts as zeros rather than -1, so applyKeyAction treats both slots as labelled
     * until reset or setScreen runs.
     */
    public MainMenu() {
        slotActions = new int[2];
        slotLabels = new int[2];
        for (int i = 0; i < 2; ++i) this.animators[i] = new SpriteAnimator();
    }

    /**
     * Clears both soft-key slots to -1 and empties keyActions. cursorByScreen is left alone, so
     * remembered cursors survive a reset.
     */
    public final void reset() {
        for (int i = 0; i < 2; ++i) this.animators[i].reset();
        for (int i = 0; i < 2; ++i) clearItem(i);
        this.keyActions.clear();
    }

    /**
     * Only queues ids through DisplayMetrics. Several ids here also appear in
     * loadPauseResources, so calling both queues those ids twice.
     */
    public static void loadMenuResources() {
        DisplayMetrics.queueResource(327680, 37);
        DisplayMetrics.queueResource(327680, 38);
        DisplayMetrics.queueResource(327680, 9);
        DisplayMetrics.queueResource(327680, 11);
        DisplayMetrics.queueResource(327680, 13);
        DisplayMetrics.queueResource(327680, 14);
        DisplayMetrics.queueResource(327680, 34);
        DisplayMetrics.queueResource(327680, 36);
        DisplayMetrics.queueResource(327680, 39);
        DisplayMetrics.queueResource(327680, 40);
        DisplayMetrics.queueResource(327680, 8);
        DisplayMetrics.queueResource(327680, 54);
        DisplayMetrics.queueResource(327680, 48);
        DisplayMetrics.queueResource(327680, 49);
        DisplayMetrics.queueResource(327680, 52);
        DisplayMetrics.queueResource(327680, 53);
        DisplayMetrics.queueResource(327680, 65);
        DisplayMetrics.queueResource(327680, 46);
        DisplayMetrics.queueResource(327680, 47);
        DisplayMetrics.queueResource(327680, 58);
        DisplayMetrics.queueResource(327680, 63);
        DisplayMetrics.queueResource(327680, 45);
        DisplayMetrics.queueResource(327680, 12);
        DisplayMetrics.queueResource(327680, 41);
        DisplayMetrics.queueResource(327680, 59);
        DisplayMetrics.queueResource(327680, 61);
        DisplayMetrics.queueResource(65536, 0);
        DisplayMetrics.queueResource(327680, 50);
        DisplayMetrics.queueResource(327680, 1);
        DisplayMetrics.queueResource(327680, 10);
        DisplayMetrics.queueResource(327680, 57);
        DisplayMetrics.queueResource(327680, 62);
        DisplayMetrics.queueResource(327680, 64);
        DisplayMetrics.queueResource(327680, 22);
        DisplayMetrics.queueResource(327680, 23);
        DisplayMetrics.queueResource(327680, 43);
        DisplayMetrics.queueResource(327680, 44);
        DisplayMetrics.queueResource(327680, 16);
        DisplayMetrics.queueResource(327680, 17);
        DisplayMetrics.queueResource(327680, 42);
        DisplayMetrics.queueResource(65536, 2);
        DisplayMetrics.queueResource(196608, 9);
    }

    public static void loadPauseResources() {
        DisplayMetrics.queueResource(327680, 22);
        DisplayMetrics.queueResource(327680, 3);
        DisplayMetrics.queueResource(327680, 44);
        DisplayMetrics.queueResource(327680, 51);
        DisplayMetrics.queueResource(327680, 60);
        DisplayMetrics.queueResource(327680, 65);
        DisplayMetrics.queueResource(327680, 46);
        DisplayMetrics.queueResource(327680, 47);
        DisplayMetrics.queueResource(327680, 58);
        DisplayMetrics.queueResource(327680, 66);
        DisplayMetrics.queueResource(327680, 67);
    }

    /**
     * The steps must run in this order. saveCursor runs while screen still holds the old value, so
     * the cursor is stored under the screen being left. Per-screen setup comes next, then the new
     * screen's cursor is loaded, the slots and keys 1 and 2 are mapped, some screens are forced
     * back to the top, and finally the timers restart.
     */
    public final void setScreen(int screen) {
        this.saveCursor();
        this.screen = screen;
        this.expanded = false;
        // Scene state 3 is treated as in-game. On screens 5 and 16 this sends the right soft key
        // to action 13 instead of 3.
        boolean inGame = DisplayMetrics.getScene().state == 3;
        // -1 is the default for both values. An item id of -1 leaves the slot unlabelled, so
        // applyKeyAction ignores its key. An action of -1 on a labelled slot means "use
        // entryActions[cursor]". Screen 3, for example, gets left label 11 with action -1 and no
        // right item.
        int leftItemId = -1, rightItemId = -1, leftAction = -1, rightAction = -1;
        switch(screen){
    	case 16:
        case 5: {
            rightItemId = 12;
            rightAction = inGame ? 13 : 3;
            break;
        }
        case 0: {
            leftItemId = 13;
            rightItemId = 14;
            leftAction = 1000;
            rightAction = 1001;
            break;
        }
        case 4: {
            rightItemId = 12;
            rightAction = 3;
            break;

        }
        case 1: {
            leftItemId = 13;
            rightItemId = 14;
            leftAction = 1002;
            rightAction = 1003;
            break;
        }
        case 15: {
            // drawFrame draws image 51 and then a second copy starting at the screen centre, so
            // the frame is twice the image width. The text is wrapped 10 px narrower than the
            // frame.
            int frameWidth = DisplayMetrics.getImageWidth(51) * 2;
            leftItemId = 13;
            leftAction = 1004;
            rightItemId = 14;
            rightAction = 13;
            this.scrollList.setText(DisplayMetrics.getString(20));
            this.scrollList.wrapToWidth(frameWidth - 10);
            // visibleCount is not recomputed here, so these dialogs show as many lines as the last
            // screen that set it.
            this.scrollList.setLineRange(0, this.visibleCount);
            break;
        }
        case 14: {
            int frameWidth = DisplayMetrics.getImageWidth(51) * 2;
            leftItemId = 13;
            leftAction = 5008;
            rightItemId = 14;
            rightAction = 13;
            this.scrollList.setText(DisplayMetrics.getString(19));
            this.scrollList.wrapToWidth(frameWidth - 10);
            this.scrollList.setLineRange(0, this.visibleCount);
            break;
        }

        case 2: {
            // Screen 2 returns before the shared setup. The cursor is not loaded, the soft-key
            // slots and keys 1 and 2 keep their old values, and the timers are not reset. Only key
            // -1 is mapped, to the page that GameScreen.getLastPage reports.
            this.keyActions.put(String.valueOf(-1), String.valueOf(GameScreen.getLastPage()));
            return;
        }
        case 3: {
            // Keys 4 and 8192 are mapped to -1 with left label 11, so either key enqueues
            // menuPages[cursor]. Animator 0 loops animation 2 centred 60 px above the bottom.
            // render and handleInput treat animation 2 as the state in which the menu accepts
            // input.
            this.entryActions = menuPages;
            leftItemId = 11;
            this.animators[0].sheetId = 0;
            this.animators[0].setAnimation(2, true);
            this.animators[0].setPosition(DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getScreenHeight() - 60);
            this.animators[1].sheetId = 2;
            this.animators[1].setAnimation(0, true);
            this.animators[1].setPosition(DisplayMetrics.getHalfScreenWidth(), 0);
            this.keyActions.put(String.valueOf(4), String.valueOf(-1));
            this.keyActions.put(String.valueOf(8192), String.valueOf(-1));
            break;
        }
        case 9: {
            leftItemId = 13;
            leftAction = 5007;
            rightItemId = 14;
            rightAction = 5004;
            break;
        }
        case 8: {
            leftItemId = 13;
            leftAction = 9;
            rightItemId = 14;
            rightAction = 3;

            break;
        }
        case 10: {
            // Keys 4 and 8192 map to 5005, the same action as the left soft key.
            leftItemId = 11;
            leftAction = 5005;
            rightItemId = 12;
            rightAction = 3;
            this.keyActions.put(String.valueOf(4), String.valueOf(5005));
            this.keyActions.put(String.valueOf(8192), String.valueOf(5005));
            break;
        }
        case 11: {
        	 leftItemId = 11;
             leftAction = 10;
              rightItemId = 12;
            rightAction = 3;
            // drawResults draws this animator at (animOffset, screen height - 60) once all six
            // rows are revealed.
            this.animators[0].sheetId = 3;
            this.animators[0].setAnimation(0, true);
            break;

        }
        case 6: {
            rightItemId = 12;
            rightAction = 3;
            this.scrollList.setText(DisplayMetrics.getString(7));
            this.scrollList.wrapToWidth(DisplayMetrics.getScreenWidth() - 40);
            // The 70 px matches the text top used by drawHelp and drawAbout, and 35 px is reserved
            // below. With a 320 px screen and 20 px lines, (320 - 70 - 35) / 20 gives 10 lines,
            // because integer division drops the remainder.
            this.visibleCount = (DisplayMetrics.getScreenHeight() - 70 - 35) / DisplayMetrics.getLineHeight();
            this.scrollList.setLineRange(0, this.visibleCount);
            break;

        }
        case 7: {
            rightItemId = 12;
            rightAction = 3;
            this.scrollList.setText(DisplayMetrics.getString(8));
            this.scrollList.wrapToWidth(DisplayMetrics.getScreenWidth() - 40);
            this.visibleCount = (DisplayMetrics.getScreenHeight() - 70 - 35) / DisplayMetrics.getLineHeight();
            this.scrollList.setLineRange(0, this.visibleCount);
            break;
        }
        //退出游戏
        case 12: {
            leftItemId = 13;
            leftAction = 5006;
            rightItemId = 14;
            rightAction = 3;
            this.scrollList.setText(exitMessage);
            // The text is painted from x 0 at half the screen height, so it is wrapped to nearly
            // the full width.
            this.scrollList.wrapToWidth(DisplayMetrics.getScreenWidth() - 10);
            this.scrollList.setLineRange(0, this.visibleCount);
            break;
        }
        case 17: {
            int frameWidth = DisplayMetrics.getImageWidth(51) * 2, frameHeight = DisplayMetrics.getImageHeight(51);
            rightItemId = 12;
            rightAction = 13;
            this.scrollList.setText(DisplayMetrics.getString(7));
            this.scrollList.wrapToWidth(frameWidth - 10 - 10);
            // The line count comes from the frame height rather than the screen. For example, a
            // 120 px frame with 16 px lines gives (120 - 10) / 16 = 6 lines.
            this.visibleCount = (frameHeight - 10) / DisplayMetrics.getLineHeight();
            this.scrollList.setLineRange(0, this.visibleCount);
            break;
        }
        case 13: {
            // Keys 4 and 8192 map to -1 and slot 0 has label 11, so either key enqueues
            // pauseActions[cursor].
            this.entryActions = pauseActions;
            leftItemId = 11;
            rightItemId = 12;
            rightAction = 5003;
            this.keyActions.put(String.valueOf(4), String.valueOf(-1));
            this.keyActions.put(String.valueOf(8192), String.valueOf(-1));
            break;
        }
    }
    	// loadCursor returns 0 when the screen has no stored cursor.
    	this.cursor = this.loadCursor();
        this.setItem(0, leftItemId, leftAction);
        this.setItem(1, rightItemId, rightAction);
        // Keys 1 and 2 always follow the two slots. Other keys keep whatever earlier screens put
        // in keyActions.
        this.keyActions.put(String.valueOf(1), String.valueOf(leftAction));
        this.keyActions.put(String.valueOf(2), String.valueOf(rightAction));
        // some screens always start at the top instead of the remembered cursor
        switch (this.screen) {
        case 4:
        case 6:
        case 7:
        case 11:
        case 13:
        case 17:
              this.cursor = 0;
            this.subCursor = 0;
            break;
        case 5:
        case 16:
            this.cursor = 0;
            // Settings screens open on the sound row, with the column matching the current sound
            // setting: 0 when enabled, 1 when disabled.
            this.subCursor = DisplayMetrics.isSoundEnabled() ? 0 : 1;
            break;
        // the level overlay starts at the first level
        case 10:
            // cursor is kept here, so the wheel reopens on the level that was last selected.
            this.subCursor = 0;
            break;
        }
        // Runs last so the slide-in, counters and stripe offsets of the new screen start from
        // zero.
        this.resetTimers();
    }

    /**
     * slideX and animOffset restart the slide-in and the count-up used by the results screen.
     */
    private void resetTimers() {
    	// Starting at the full screen width puts the sliding row's left edge at the right screen
    	// edge, just out of view.
    	slideX = DisplayMetrics.getScreenWidth();
    	animOffset = 0;
        this.frameCounter = 0;
        animTicks = 0;
    }

    /**
     * Screens without a case here draw nothing. Screens 0, 1, 2 and 8 share a layout: black fill,
     * image 16 at top centre, and one string centred on the screen.
     */
    public final void render(Graphics renderer) {
        switch (this.screen) {
            case 0: {
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawAlignedString(DisplayMetrics.getString(22), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 1: {
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawAlignedString(DisplayMetrics.getString(21), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 2: {
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawAlignedString(DisplayMetrics.getString(23), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 3: {
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(17), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getScreenHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                this.animators[0].draw(renderer);
                this.animators[1].draw(renderer);
                // The menu strip is drawn only while animator 0 is idle on animation 2. Image 45
                // is cut into horizontal bands and cursor picks one. For example, with a 140 px
                // image and 7 bands each band is 20 px, and cursor 3 reads from source y 60.
                if (this.animators[0].animIndex == 2) {
                                                
                	GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() - DisplayMetrics.getImageWidth(45) / 2, DisplayMetrics.getScreenHeight() - 68,
                            DisplayMetrics.getImageWidth(45), DisplayMetrics.getImageHeight(45) / this.segmentIndices.length,
                            0, this.cursor * (DisplayMetrics.getImageHeight(45) / this.segmentIndices.length),
                            DisplayMetrics.getImage(45), renderer, 0);

                }
                break;
            }
            case 4: {
                this.drawHighScores(renderer);
                break;
            }
            case 5: {
                this.drawSettingsScreen(renderer);
                break;
            }
            case 6: {
                this.drawHelp(renderer);

                break;
            }
            case 7: {
                this.drawAbout(renderer);
                break;
            }
            case 8:{
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                GraphicsUtil.drawAlignedString(DisplayMetrics.getString(9), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                break;
              }
            //更多精彩游戏
            case 9:{
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                // Image 42 is centred, with three fixed strings one line height apart around the
                // centre.
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(42), renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), Graphics.HCENTER | Graphics.VCENTER);
                GraphicsUtil.drawAlignedString("更多精彩游戏", renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight() -DisplayMetrics.getLineHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                GraphicsUtil.drawAlignedString("尽在游戏频道", renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                GraphicsUtil.drawAlignedString("wap.games.example", renderer, DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight() + DisplayMetrics.getLineHeight(), 0xFFFFFF, Graphics.HCENTER | Graphics.VCENTER);
                break;
              }
            case 10: {
                this.drawWheel(renderer);
                break;
            }
            case 11: {
                this.drawResults(renderer);
                break;
            }
            //退出游戏
            case 12: {
                GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
                GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(16), renderer, DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.HCENTER);
                // The text starts at x 0 and half the screen height.
                this.scrollList.paint(renderer, 0, DisplayMetrics.getHalfScreenHeight(),  0xFFFFFF);
                break;
            }
            case 14:
            case 15: {
                this.drawConfirm(renderer);
                break;
            }
            case 13: {
                this.drawPauseMenu(renderer);
                break;
            }
            case 17: {
                this.drawPauseHelp(renderer);

                break;
            }
            case 16: {
                this.drawPauseSettings(renderer);
                break;
            }
        }
    }

    /**
     * frame picks one of six stacked bands of image 63 for the header: 0 high scores, 1 wheel, 2
     * results, 3 settings, 4 help, 5 about. Image 36 is drawn left of centre and again right of
     * centre with transform 1. Two rows of image 15 are tiled near the bottom and below the
     * header.
     */
    private void drawScrollingBackground(Graphics renderer, int frame) {
        GraphicsUtil.fillRectColor(renderer, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight(), 0);
        int bgWidth = DisplayMetrics.getImageWidth(36), bgHeight = DisplayMetrics.getImageHeight(36);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(36), renderer,
        		DisplayMetrics.getHalfScreenWidth(), 0, Graphics.TOP | Graphics.RIGHT);
        GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), 0,
        		bgWidth, bgHeight,
                0, 0, DisplayMetrics.getImage(36), renderer, 1);
        int labelW = DisplayMetrics.getImageWidth(63),
                labelH = DisplayMetrics.getImageHeight(63) / 6;
        GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), 1,
                labelW, labelH, 0, labelH * frame, DisplayMetrics.getImage(63),
                renderer, 0, Graphics.HCENTER | Graphics.TOP);
        int lineW = DisplayMetrics.getImageWidth(15) / 2, lineH = DisplayMetrics.getImageHeight(15);
        int l1, l2, i, total = DisplayMetrics.getScreenWidth() / lineW + 2;
        for (i = 0; i < total; ++i) {
           // l1 runs from -lineW to -1 as frameCounter grows, so the bottom row moves right, while
           // l2 runs from 0 to -(lineW-1), so the top row moves left. For example, with lineW 16
           // and frameCounter 21, l1 is -11 and l2 is -5. The two extra tiles in total cover the
           // gap left by the negative start.
           l1 = this.frameCounter % lineW - lineW;
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(15), renderer,
                    l1 + i * lineW, DisplayMetrics.getScreenHeight() - GameScreen.getButtonHeight() - 5,
                    Graphics.LEFT|Graphics.BOTTOM);
            l2 = -(this.frameCounter % lineW);
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(15), renderer,    
                    l2 + i * lineW, bgHeight + 5,
                    Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Reveals the table in stages keyed on animTicks. The horizontal bar grows over ticks 0..6,
     * end caps appear after 6 and 7, the table selector after 8 and the arrows after 9. The
     * vertical track grows alongside the bar. Rows slide in from tick 6, and their score plates
     * follow after every row has appeared.
     */
    private void drawHighScores(Graphics renderer) {
        drawScrollingBackground(renderer, 0);
        int labelLines = DisplayMetrics.getImageHeight(36) + DisplayMetrics.getImageHeight(15) + 10;
        int labelHeight = DisplayMetrics.getScreenHeight() - labelLines - GameScreen.getButtonHeight() - DisplayMetrics.getImageHeight(15) - 10;
        int labelW = DisplayMetrics.getImageWidth(14), labelH = DisplayMetrics.getImageHeight(14);
        int slotW = DisplayMetrics.getImageWidth(34), slotH = DisplayMetrics.getImageHeight(34);
        int indicatorW = DisplayMetrics.getImageWidth(39), indicatorH = DisplayMetrics.getImageHeight(39);
        // Rows that fit in the free height, capped at 8 because the table has 8 entries. For
        // example, 200 px of height, a 20 px label and 24 px slots give (200 - 20) / 30 = 6 rows.
        visibleRows = (labelHeight - labelH) / (slotH + 6);
        visibleRows = Math.min(visibleRows, 8);
        int slotY = labelLines + (labelHeight - visibleRows * (slotH + 6) - labelH) / 2,
                slotHeight = visibleRows * (slotH + 6) + labelH,
                listY = slotY + labelH / 2,
                capW = DisplayMetrics.getImageWidth(37),
                capH = DisplayMetrics.getImageHeight(37);
        int i, partIdx, total;   
        
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(37),
                renderer, 10, listY
                , Graphics.LEFT | Graphics.TOP);
   
        int fillW = DisplayMetrics.getImageWidth(40);
        int fillH = DisplayMetrics.getImageHeight(40);
        int fillTotalW = DisplayMetrics.getScreenWidth() - (capW + labelW + 20);
        // The bar fills a sixth of its width per tick and is full from tick 6. For example, a 120
        // px track at tick 3 gives 60 px. With 32 px pieces that is two pieces, and the second is
        // clipped to 60 - 32 = 28 px. The w <= 0 check stops the extra piece when fillAmount is an
        // exact multiple.
        int fillAmount = (Math.min(animTicks, 6) * fillTotalW) / 6;
        total = (fillAmount / fillW) + 1;
        for (i = 0; i < total; ++i) {
            partIdx = 10 + capW + i * fillW;
            int w = Math.min(fillW, 10 + capW + fillAmount - partIdx);
            if (w <= 0) break;
            GraphicsUtil.drawImageRegion(partIdx, listY,
                    w, fillH,
                    0, 0, DisplayMetrics.getImage(40), 
                    renderer, 0, Graphics.LEFT | Graphics.BOTTOM);
        }
       
        if (animTicks > 6) {
            GraphicsUtil.drawImageRegion(10 + capW + fillAmount, listY,
                    labelW / 2, labelH,
                    0, 0, DisplayMetrics.getImage(14), renderer, 0, Graphics.LEFT | Graphics.HCENTER);
        }
        if (animTicks > 7) {
            GraphicsUtil.drawImageRegion(10 + capW + fillAmount + labelW, listY,
                    labelW / 2, labelH,
                    0, 0, DisplayMetrics.getImage(14), renderer, 3, Graphics.RIGHT | Graphics.HCENTER);
        }
        int thumbW = DisplayMetrics.getImageWidth(53),
                thumbHeight = DisplayMetrics.getImageHeight(53) / 3,
                arrowW = DisplayMetrics.getImageWidth(43),
                arrowHeight = DisplayMetrics.getImageHeight(43);   
        // The selector sits at the end of the grown bar. Image 53 has three bands, and cursor
        // (0..2, as wrapped in handleInput case 4) picks which table is named.
        int thumbPos = 10 + capW + fillAmount + labelW / 2;
        if (animTicks > 8) {    
            GraphicsUtil.drawImageRegion(thumbPos, listY,
                    thumbW, thumbHeight,
                    0, this.cursor * thumbHeight, DisplayMetrics.getImage(53),
                    renderer, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        // offset cycles through 5..8 with frameCounter, so the two arrows move back and forth
        // around the selector.
        int offset = (this.frameCounter % 4) + 5;
        if (animTicks > 9) {
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(43), renderer,
                    thumbPos - thumbW / 2 - offset, listY, Graphics.RIGHT | Graphics.HCENTER);
            GraphicsUtil.drawImageRegion(thumbPos + thumbW / 2 + offset,
                    listY - arrowW / 2,
                    arrowW, arrowHeight, 0, 0,
                    DisplayMetrics.getImage(43), renderer, 1);
        }
        int trackW = DisplayMetrics.getImageWidth(38),
                gHeight = DisplayMetrics.getImageHeight(38);
        int trackVLength = slotHeight - capH * 2 - labelH / 2 - slotH / 2;
        // The vertical track grows over the same six ticks as the horizontal bar.
        int progressH = (Math.min(animTicks, 6) * trackVLength) / 6;
        total = progressH / gHeight + 1;
        for (i = 0; i < total; ++i) {
            partIdx = listY + capH + i * gHeight;
            int segH = Math.min(gHeight, listY + capH + progressH - partIdx);
            if (segH <= 0) break;
            GraphicsUtil.drawImageRegion(10, listY + capH + i * gHeight,
                    trackW, segH,
                    0, 0, DisplayMetrics.getImage(38), renderer, 0);
        }
        GraphicsUtil.drawImageRegion(10, listY + capH + progressH,
                capW, capH,
                0, 0, DisplayMetrics.getImage(37), renderer, 2);
        // The rows start only once both bars are complete.
        if (animTicks < 6) return;
        int digitLength = DisplayMetrics.getImageHeight(62) / 8;
        int slotPos = 10 + capW,
                listAreaY = slotY + labelH + 6;
        for (i = 0; i < visibleRows; ++i) {
            // partIdx is the table row shown in visible row i. It offsets by the scroll position
            // and picks both the digit band and the score.
            partIdx = this.subCursor + i;
            total = listAreaY + i * (slotH + 6);  
            // Row i starts at tick 6 + 3i and slides in over three ticks, showing the right-hand
            // part of image 34 first. For example, row 2 starts at tick 12 and is one third drawn
            // at tick 13. Its label appears once fillProgress passes 3.
            int fillProgress = animTicks - 6 - i * 3;
            if (fillProgress < 0) continue;
            int fillW2 = Math.min(fillProgress, 3) * slotW / 3;
            if (fillW2 > 0) {
                GraphicsUtil.drawImageRegion(slotPos, total,
                        fillW2, slotH,
                        slotW - fillW2, 0, DisplayMetrics.getImage(34), renderer, 0);
            }
            // first/last visible row shows a scroll marker when more rows exist
            boolean showMarker = (this.subCursor > 0 && i == 0) || (this.subCursor + visibleRows < 8 && i == visibleRows - 1);
            if (fillProgress > 3) {
                // Marker rows draw image 41 in place of the row number from image 62.
                int indW = DisplayMetrics.getImageWidth(showMarker ? 41 : 62);
                if (showMarker) {
                    GraphicsUtil.drawImageRegion(slotPos + slotW / 2,
                            total + slotH / 2,
                            indW, DisplayMetrics.getImageHeight(41),
                            0, 0, DisplayMetrics.getImage(41), renderer, 0,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    GraphicsUtil.drawImageRegion(slotPos + slotW / 2,
                            total + slotH / 2,
                            indW, digitLength, 0, partIdx * digitLength, DisplayMetrics.getImage(62), renderer, 0,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
          
            // Score plates start after all rows, bottom row first, three ticks apart. With 6 rows,
            // row 5 starts at tick 24 and row 0 at tick 39.
            fillProgress = animTicks - 6 - visibleRows * 3 - (visibleRows - i) * 3 + 3;
            if (fillProgress >= 0) {
                fillW2 = Math.min(fillProgress, 3) * indicatorW / 3;
                if (fillW2 > 0) {
                    GraphicsUtil.drawImageRegion(slotPos + slotW - 4, total + slotH,
                            fillW2, indicatorH,
                            indicatorW - fillW2, 0, DisplayMetrics.getImage(39), renderer, 0,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
                if (fillProgress > 3 && !showMarker) {
                    // The score for row partIdx of table cursor is drawn right-aligned on the
                    // plate. Marker rows show no score.
                    GraphicsUtil.drawDigits(renderer, DisplayMetrics.getImage(1),
                            GameScreen.getBestScore(partIdx, this.cursor),
                            slotPos + slotW - 4 + indicatorW - 13,
                            total + slotH,
                            2, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
    }
    /**
     * 设置
     * @param renderer
     */
    private void drawSettingsScreen(Graphics renderer) {
        // Header frame 3, then the same two-row button grid the in-game settings screen uses.
        drawScrollingBackground(renderer, 3);
        drawDialogButtons(renderer);
    }
    /**
     * 设置矩形框
     * @param renderer
     */
    private void drawPauseSettings(Graphics renderer) {
  
        drawFrame(renderer);
        drawDialogButtons(renderer);
    }

   
    /**
     * Draws a 2x2 grid. The left column holds the two bands of image 65, and each right-hand row
     * holds two halves of image 46 (image 47 where isCursorAt matches) with image 58 between them.
     * w and h are taken once and reused for all four halves, so images 46 and 47 must be the same
     * size. Row 0 is sound and row 1 is vibration. Column 0 matches the state handleInput sets to
     * enabled, column 1 to disabled.
     */
    private void drawDialogButtons(Graphics renderer) {
        int boxWidth = DisplayMetrics.getImageWidth(65),
                boxHeight = DisplayMetrics.getImageHeight(65) / 2;
        int x = DisplayMetrics.getHalfScreenWidth() - 0 - boxWidth,
                y = DisplayMetrics.getHalfScreenHeight() - 0 - boxHeight;   
        GraphicsUtil.drawImageRegion(x, y, boxWidth, boxHeight, 0, 0, DisplayMetrics.getImage(65), renderer, 0);    
        GraphicsUtil.drawImageRegion(x, DisplayMetrics.getHalfScreenHeight() + 0,
                boxWidth, boxHeight, 0, boxHeight, DisplayMetrics.getImage(65), renderer, 0);   
        int x2 = DisplayMetrics.getHalfScreenWidth() + 0,
                w = (DisplayMetrics.getImageWidth(isCursorAt(0, 0) ? 47 : 46) / 2),
                h = DisplayMetrics.getImageHeight(isCursorAt(0, 0) ? 47 : 46);
        GraphicsUtil.drawImageRegion(x2, y, w, h, 0, 0, DisplayMetrics.getImage(isCursorAt(0, 0) ? 47 : 46), renderer, 0);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(58), renderer, x2 + w, y, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawImageRegion(x2+w+10, y, w, h, w, 0, DisplayMetrics.getImage(isCursorAt(0, 1) ? 47 : 46), renderer, 0);
        y = DisplayMetrics.getHalfScreenHeight() + 0;
        GraphicsUtil.drawImageRegion(x2, y, w, h, 0, 0, DisplayMetrics.getImage(isCursorAt(1, 0) ? 47 : 46), renderer, 0);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(58), renderer, x2 + w, y,
                Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawImageRegion(x2+w +10,y, w, h, w, 0, DisplayMetrics.getImage(isCursorAt(1, 1) ? 47 : 46), renderer, 0);
        }
    /**
     * Highlights only the exact (cursor, subCursor) cell.
     */
    private boolean isCursorAt(int row, int col) {
        if (row == this.cursor && col == this.subCursor)
            return true;
        return false;
    }

    /**
     * Paints lines cursor .. cursor+visibleCount from (20, 70). The up arrow appears only when
     * lines are hidden above, and the down arrow only when more remain below. Each arrow uses the
     * right half of image 44 while its scroll key mask is held.
     */
    private void drawHelp(Graphics renderer) {
        drawScrollingBackground(renderer, 4);
        this.scrollList.paint(renderer, 20, 70,  this.cursor, this.cursor + this.visibleCount, 0xFFFFFF, false);
        int arrowW = DisplayMetrics.getImageWidth(44) / 2, arrowHeight = DisplayMetrics.getImageHeight(44);
        if (this.cursor > 0) {
            int src = DisplayMetrics.isKeyHeld(0x440) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() - arrowW - 5,
                    DisplayMetrics.getScreenHeight() - arrowHeight - 13,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 2);
        }
        if (this.cursor + this.visibleCount < this.scrollList.lineCount) {
            int src = DisplayMetrics.isKeyHeld(0x10080) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() + 5,
                    DisplayMetrics.getScreenHeight() - arrowHeight - 13,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 1);
        }
    }

  
    /**
     * Same scrolling view as drawHelp, but placed inside the frame 5 px from its top-left corner,
     * with the arrows 11 px above the frame's bottom edge.
     */
    private void drawPauseHelp(Graphics renderer) {
        drawFrame(renderer);
        int cx = DisplayMetrics.getImageWidth(51),
                cy = DisplayMetrics.getImageHeight(51);
        this.scrollList.paint(renderer, DisplayMetrics.getHalfScreenWidth() - cx + 5,
                DisplayMetrics.getHalfScreenHeight() - cy / 2 + 5,
                this.cursor, this.cursor + this.visibleCount, 0xFFFFFF, false);
        int arrowW = DisplayMetrics.getImageWidth(44) / 2, arrowHeight = DisplayMetrics.getImageHeight(44);
        if (this.cursor > 0) {
            int src = DisplayMetrics.isKeyHeld(0x440) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() - arrowW - 5,
                    DisplayMetrics.getHalfScreenHeight() + cy / 2 - 11,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 2);
        }
        if (this.cursor + this.visibleCount < this.scrollList.lineCount) {
            int src = DisplayMetrics.isKeyHeld(0x10080) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() + 5,
                    DisplayMetrics.getHalfScreenHeight() + cy / 2 - 11,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 1);
        }
    }

    /**
     * Identical to drawHelp except for header frame 5.
     */
    private void drawAbout(Graphics renderer) {
        drawScrollingBackground(renderer, 5);
        this.scrollList.paint(renderer, 20, 70,  this.cursor, this.cursor + this.visibleCount, 0xFFFFFF, false);
        int arrowW = DisplayMetrics.getImageWidth(44) / 2, arrowHeight = DisplayMetrics.getImageHeight(44);
        if (this.cursor > 0) {
            int src = DisplayMetrics.isKeyHeld(0x440) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() - arrowW - 5,
                    DisplayMetrics.getScreenHeight() - arrowHeight - 13,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 2);
        }
        if (this.cursor + this.visibleCount < this.scrollList.lineCount) {
            int src = DisplayMetrics.isKeyHeld(0x10080) ? arrowW : 0;
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() + 5,
                    DisplayMetrics.getScreenHeight() - arrowHeight - 13,
                    arrowW, arrowHeight,
                    src, 0, DisplayMetrics.getImage(44), renderer, 1);
        }
    }

    /**
     * Draws the level wheel: image 11 at the left edge above and below the centre line, image 12
     * tiled across the rest, and five slots centred vertically. When expanded, the detail overlay
     * for the selected level is drawn on top.
     */
    private void drawWheel(Graphics renderer) {
        drawScrollingBackground(renderer, 1);
        int strip_width = DisplayMetrics.getImageWidth(11),
                strip_height = DisplayMetrics.getImageHeight(11);
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(11), renderer, 0, DisplayMetrics.getHalfScreenHeight(),
                Graphics.LEFT|Graphics.BOTTOM);
        GraphicsUtil.drawImageRegion(0, DisplayMetrics.getHalfScreenHeight(),
                strip_width, strip_height,
                0, 0, DisplayMetrics.getImage(11), renderer, 2, Graphics.LEFT | Graphics.TOP);
        int seg_width = DisplayMetrics.getImageWidth(12),
                seg_height = DisplayMetrics.getImageHeight(12);
        int gap_width = DisplayMetrics.getScreenWidth() - strip_width,
                seg_count = gap_width / seg_width + 1;
        for (int i = 0; i < seg_count; ++i) {
            int sx = strip_width + i * seg_width;
            int draw_w = Math.min(seg_width, strip_width + gap_width - sx);
            if (draw_w <= 0) break;
            GraphicsUtil.drawImageRegion(sx, DisplayMetrics.getHalfScreenHeight(),
                    draw_w, seg_height,
                    0, 0, DisplayMetrics.getImage(12), renderer, 0, Graphics.LEFT | Graphics.BOTTOM);
            GraphicsUtil.drawImageRegion(sx, DisplayMetrics.getHalfScreenHeight(),
                    draw_w, seg_height,
                    0, 0, DisplayMetrics.getImage(12), renderer, 2, Graphics.LEFT | Graphics.TOP);
        }
        // Before tick 8 the slots fold in and back out: the factor |4 - animTicks| / 4 is 1 at
        // tick 0, 0 at tick 4 and 1 again at tick 8. For example, slot 0 (x_dif 30) at tick 2 sits
        // at label_x - 15. Until tick 8 only the centre number is drawn.
        boolean spread = animTicks > 8;
        int digit_img_width = DisplayMetrics.getImageWidth(62),
                digit_img_height = DisplayMetrics.getImageHeight(62) / 8,
                width_label2 = DisplayMetrics.getImageWidth(13),
                height_label2 = DisplayMetrics.getImageHeight(13),
                centreW = DisplayMetrics.getImageWidth(14),
                centreH = DisplayMetrics.getImageHeight(14),
                label_x = strip_width + 10,
                num = this.cursor + 8 - 2;
        // Slot i shows level (cursor - 2 + i) mod 8. Adding 8 keeps the value non-negative before
        // %. For example, cursor 0 gives slots 6, 7, 0, 1, 2.
        num = num % 8;
        // five wheel slots, the middle one (i == 2) is the selected entry
        for (int i = 0; i < 5; ++i) {
            // Each step away from the centre slot moves 15 px left and one centre-slot height plus
            // 2 px up or down.
            int x_dif = Math.abs(i - 2) * 15,
                    y_dif = (i - 2) * (centreH + 2);
            int slotX, slotY;
            if (spread) {
                slotX = label_x - x_dif;
                slotY = DisplayMetrics.getHalfScreenHeight() + y_dif;
            } else {
                slotX = label_x - Math.abs(4 - animTicks) * x_dif / 4;
                slotY = DisplayMetrics.getHalfScreenHeight() + Math.abs(4 - animTicks) * y_dif / 4;
            }
            int index = 13, h2 = height_label2, drawWidth3 = width_label2;
            if (2 == i) {
                index = 14;
                h2 = centreH;
                drawWidth3 = centreW;
            }
            int x = slotX + drawWidth3;
            GraphicsUtil.drawImageRegion(x, slotY,
                    drawWidth3, h2,
                    0, 0, DisplayMetrics.getImage(index), renderer, 0, Graphics.RIGHT | Graphics.HCENTER);
            GraphicsUtil.drawImageRegion(x, slotY,
                    drawWidth3, h2,
                    0, 0, DisplayMetrics.getImage(index), renderer, 3, Graphics.LEFT | Graphics.HCENTER);
            if (spread || 2 == i) {
                int img = 62;
                if (2 == i) img = 64;
               GraphicsUtil.drawImageRegion(x, slotY,
                        digit_img_width, digit_img_height,
                        0, ((num + i) % 8) * digit_img_height,
                        DisplayMetrics.getImage(img), renderer, 0, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The caps are placed at the outer slots (i = 0 and 4) once fully spread.
        int x = label_x - Math.abs(-2) * 15;
        int arrowX = x + width_label2;
        int topY = DisplayMetrics.getHalfScreenHeight() + -2 * (centreH + 2) - height_label2 / 2;
        int bottomY = DisplayMetrics.getHalfScreenHeight() + 2 * (centreH + 2) + height_label2 / 2;
        int capW = DisplayMetrics.getImageWidth(9),
                capH = DisplayMetrics.getImageHeight(9);     
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(9), renderer, arrowX, topY,
                Graphics.RIGHT|Graphics.BOTTOM);
        GraphicsUtil.drawImageRegion(arrowX, topY,
        		capW, capH,
                0, 0, DisplayMetrics.getImage(9), renderer, 1, Graphics.LEFT | Graphics.BOTTOM);
        GraphicsUtil.drawImageRegion(arrowX, bottomY,
        		capW, capH,
                0, 0, DisplayMetrics.getImage(9), renderer, 2, Graphics.RIGHT | Graphics.TOP);
        GraphicsUtil.drawImageRegion(arrowX, bottomY,
        		capW, capH,
                0, 0, DisplayMetrics.getImage(9), renderer, 3, Graphics.LEFT | Graphics.TOP);
        int img_width3 = DisplayMetrics.getImageWidth(10) / 2,
                img_height3 = DisplayMetrics.getImageHeight(10);
        // The top indicator uses its pressed frame while 0x10080 is held, and the bottom one while
        // 0x440 is held.
        GraphicsUtil.drawImageRegion(arrowX, topY - 4,
                img_width3, img_height3,
                (DisplayMetrics.isKeyHeld(0x10080) ? 1 : 0) * img_width3, 0, DisplayMetrics.getImage(10), renderer, 0,
                Graphics.HCENTER | Graphics.BOTTOM);
        GraphicsUtil.drawImageRegion(arrowX, bottomY + 4,
                img_width3, img_height3,
                (DisplayMetrics.isKeyHeld(0x440) ? 1 : 0) * img_width3, 0, DisplayMetrics.getImage(10), renderer, 2,
                Graphics.HCENTER | Graphics.TOP);
        // Overlay contents: image 50 in four quadrants around the centre, three difficulty tabs
        // with a highlight at subCursor, nine nodes, and the best score and rank for (cursor,
        // subCursor).
        if (this.expanded) {
            Backdrop.drawTiled(renderer, 3, 0,0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
            int dialogWidth = DisplayMetrics.getImageWidth(50),
                    dialogHeight = DisplayMetrics.getImageHeight(50);
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(50), renderer,
            		DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(),
                    Graphics.RIGHT|Graphics.BOTTOM);
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight() - dialogHeight,
                    dialogWidth, dialogHeight,
                    0, 0, DisplayMetrics.getImage(50), renderer, 1);
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth() -dialogWidth, DisplayMetrics.getHalfScreenHeight(),
                    dialogWidth, dialogHeight,
                    0, 0, DisplayMetrics.getImage(50), renderer, 2);
            GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), DisplayMetrics.getHalfScreenHeight(),
                    dialogWidth, dialogHeight,
                    0, 0, DisplayMetrics.getImage(50), renderer, 3);
            int labelWidth = DisplayMetrics.getImageWidth(48),
                    labelHeight = DisplayMetrics.getImageHeight(48),
                    labelSpacing = (2 * dialogWidth - 3 * labelWidth) / 4,
                    labelStartX = DisplayMetrics.getHalfScreenWidth() -dialogWidth  + labelSpacing,
                    labelStartY = DisplayMetrics.getHalfScreenHeight() -dialogHeight  + 5;
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(48), renderer,
                    labelStartX + this.subCursor *(labelWidth + labelSpacing), labelStartY,
                    Graphics.LEFT | Graphics.TOP);
            int segmentWidth = DisplayMetrics.getImageWidth(52),
                    segmentHeight = DisplayMetrics.getImageHeight(52) / 3;
            for (int i = 0; i < 3; ++i) {
                int img = 52;
                if (this.subCursor == i) img = 53;
                GraphicsUtil.drawImageRegion(labelStartX + i * (labelWidth + labelSpacing) + (labelWidth - segmentWidth) / 2,
                        labelStartY + (labelHeight - segmentHeight) / 2,
                        segmentWidth, segmentHeight,
                        0, i * segmentHeight, DisplayMetrics.getImage(img), renderer, 0);
            }
            labelStartY += (labelHeight + 5);
            int nodeWidth = DisplayMetrics.getImageWidth(59) / 2,
                    nodeHeight = DisplayMetrics.getImageHeight(59);
            int labelStartX2 = (DisplayMetrics.getScreenWidth() - 9 * nodeWidth) / 2,
                    nodeCount = RhythmGame.lanePatterns[this.cursor][this.subCursor];
            for (int i = 0; i < 9; ++i) {
                GraphicsUtil.drawImageRegion(labelStartX2 + i * nodeWidth, labelStartY,
                        nodeWidth, nodeHeight,
                        nodeWidth * ((i < nodeCount)?1:0), 0, DisplayMetrics.getImage(59), renderer, 0);
            }
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(61), renderer, labelStartX + 5,
                    labelStartY + (nodeHeight + 8),
                    Graphics.LEFT|Graphics.TOP);
            labelStartY = DisplayMetrics.getHalfScreenHeight() + dialogHeight - 5;
            int labelWidth2 = DisplayMetrics.getImageWidth(49),
                    labelHeight2 = DisplayMetrics.getImageHeight(49);
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(49), renderer,
                    DisplayMetrics.getHalfScreenWidth(), labelStartY,
                    Graphics.HCENTER|Graphics.BOTTOM);
            int digitWidth = DisplayMetrics.getImageWidth(8) / 6,
                    digitHeight = DisplayMetrics.getImageHeight(8);
            int score = GameScreen.getBestScore(this.cursor, this.subCursor),
                    rank = GameScreen.getBestRank(this.cursor, this.subCursor),
                    digitX = DisplayMetrics.getHalfScreenWidth() + labelWidth2 / 2 - digitWidth,
                    digitY = labelStartY - labelHeight2 / 2;
            // Image 8 is cut into six frames, and rank picks the frame. The frame is drawn only
            // when a score exists.
            if (score > 0)  GraphicsUtil.drawImageRegion(digitX -1, labelStartY - digitHeight -1,
                    digitWidth, digitHeight,
                    rank * digitWidth, 0,
                    DisplayMetrics.getImage(8), renderer, 0);
            // The score digits are drawn even when the score is 0.
            GraphicsUtil.drawDigits(renderer, DisplayMetrics.getImage(57), score, digitX - 4, digitY,
                    1, Graphics.RIGHT | Graphics.HCENTER);
        }
    }

    /**
     * Rows 0..cursor-1 are shown complete, and row cursor is animating. Once cursor reaches 6, the
     * figure and rank badge meet in the middle. labelValues must stay in the order of the six
     * bands of image 55.
     */
    private void drawResults(Graphics renderer) {
        drawScrollingBackground(renderer, 2);
        int labelWidth = DisplayMetrics.getImageWidth(55),
                labelHeight = DisplayMetrics.getImageHeight(55) / 6,
                labelX = 25;
        int[] labelValues = new int[]{
        		RhythmGame.getMaxStreak(),
        		RhythmGame.getPerfectCount(), 
        		RhythmGame.getGoodCount(), 
        		RhythmGame.getOkCount(),
                RhythmGame.getMissCount(), 
                RhythmGame.getScore()};
        for (int i = 0; i < this.cursor; ++i) {
            GraphicsUtil.drawImageRegion(labelX, 70 + i * (labelHeight + 10),
                    labelWidth, labelHeight,
                    0, i * labelHeight, DisplayMetrics.getImage(55), renderer, 0);
            GraphicsUtil.drawDigits(renderer, DisplayMetrics.getImage(57), labelValues[i],DisplayMetrics.getScreenWidth() - labelX,
                    70 + i * (labelHeight + 10),
                    2, Graphics.RIGHT | Graphics.TOP);
        }
        // This method also advances the animation state (slideX, animOffset, cursor). The
        // reveal therefore moves once per rendered frame, not once per tick.
        if (this.cursor < 6) {
            // the current row slides in, then its value counts up
            GraphicsUtil.drawImageRegion(this.slideX, 70 + this.cursor * (labelHeight + 10),
                    labelWidth, labelHeight,
                    0, this.cursor * labelHeight, DisplayMetrics.getImage(55), renderer, 0);
            int targetX = labelX;
			if (this.slideX != targetX) {
                // The value is not drawn until the row has reached labelX, because the early
                // return skips the count-up.
                this.slideX = ResourceLoader.moveTowards(this.slideX, targetX, 3, 2, 59);
                return;
            }
            // The score row (cursor 5) passes a different last argument to moveTowards than rows
            // 0..4.
            int threshold = this.cursor == 5 ? 13679 : 23;
			this.animOffset = ResourceLoader.moveTowards(this.animOffset, labelValues[this.cursor], 3, 2, threshold);
            GraphicsUtil.drawDigits(renderer, DisplayMetrics.getImage(57), this.animOffset,
                    DisplayMetrics.getScreenWidth() - labelX, 70 + this.cursor * (labelHeight + 10),
                    2, Graphics.RIGHT | Graphics.TOP);
            // When the counter reaches the row's value, the next row begins. resetTimers puts
            // slideX back at the screen width and animOffset back at 0.
            if (this.animOffset == labelValues[this.cursor]) {
                // Once cursor reaches 6 the else branch takes over. handleInput case 11 can also
                // advance cursor early on any input.
                ++cursor;
                resetTimers();
                return;
            }
        } else {
            // animOffset, reset to 0, now serves as an x position. The figure moves from the left
            // edge and the badge, drawn at screenWidth - animOffset, from the right edge, both
            // toward the centre. rank picks one of six frames of image 54.
            int animH = DisplayMetrics.getScreenHeight() - 60;
        animators[0].drawAt(renderer, this.animOffset, animH);
            int rank = RhythmGame.getRank(),
                    wR = DisplayMetrics.getImageWidth(54) / 6,
                    hR = DisplayMetrics.getImageHeight(54);
            GraphicsUtil.drawImageRegion(DisplayMetrics.getScreenWidth() - this.animOffset - wR / 2, animH - hR / 2,
                    wR, hR,
                    wR * rank, 0,
                    DisplayMetrics.getImage(54), renderer, 0);
            this.animOffset = ResourceLoader.moveTowards(this.animOffset, DisplayMetrics.getHalfScreenWidth(), 3, 2, 69);
        }
    }

    // horizontal bar with rounded ends, centered vertically on y
    private static void drawSlider(Graphics renderer, int x, int y, int width) {
        int roundW = DisplayMetrics.getImageWidth(60),
                roundH = DisplayMetrics.getImageHeight(60),
                roundWidth2 = roundW / 2;
        // The body is built from the right half of image 60, repeated between two left-half caps,
        // with the right cap drawn using transform 1. For example, width 100 and a 20 px image
        // give 10 px pieces and n = 9, but the ninth piece has w 0, so eight pieces fill x+10 ..
        // x+90.
        int n = (width - roundW) / roundWidth2 + 1;
        for (int i = 0; i < n; ++i) {
            int sx = x + roundWidth2 + i * roundWidth2;
            int w = Math.min(roundWidth2, width + x - sx - roundWidth2);
            if (w <= 0) break;
            GraphicsUtil.drawImageRegion(sx, y - roundH / 2,
                    w, roundH,
                    roundWidth2, 0, DisplayMetrics.getImage(60), renderer, 0);
        }
        GraphicsUtil.drawImageRegion(x, y - roundH / 2,
                roundWidth2, roundH,
                0, 0, DisplayMetrics.getImage(60), renderer, 0);
        GraphicsUtil.drawImageRegion(x + width - roundWidth2, y - roundH / 2,
                roundWidth2, roundH,
                0, 0, DisplayMetrics.getImage(60), renderer, 1);
    }

    /**
     * Stacks one band of image 66 per item, using image 67 for the selected one, with 10 px gaps,
     * centred vertically. For example, a 320 px screen with 30 px bands gives buttonStartY (320 -
     * 200 + 10) / 2 = 65. The slider is drawn after the buttons, across the frame at the selected
     * row.
     */
    private void drawPauseMenu(Graphics renderer) {
        drawFrame(renderer);
        int dialogWidth = DisplayMetrics.getImageWidth(51),
         dialogX = DisplayMetrics.getHalfScreenWidth() - dialogWidth;

        int itemCount = dialogItems.length, buttonWidth = DisplayMetrics.getImageWidth(66),
                buttonHeight = DisplayMetrics.getImageHeight(66) / itemCount,
                buttonX = DisplayMetrics.getHalfScreenWidth() - buttonWidth / 2,
                buttonStartY = (DisplayMetrics.getScreenHeight() - itemCount * (buttonHeight + 10) + 10) / 2;

        for (int i = 0; i < itemCount; ++i) {
            int img = 66;
            if (this.cursor == i) img = 67;
            GraphicsUtil.drawImageRegion(buttonX, buttonStartY + i * (buttonHeight + 10),
                    buttonWidth, buttonHeight,
                    0, i * buttonHeight, DisplayMetrics.getImage(img), renderer, 0);
        }
        drawSlider(renderer, dialogX + 2, buttonStartY + this.cursor * (buttonHeight + 10) + buttonHeight / 2,
                dialogWidth * 2 - 4);
    }
/**
 * Tiles the backdrop over the whole screen, then draws image 51 left of centre and a transform-1
 * copy right of centre, centred vertically. The final setClip restores a full-screen clip for
 * whatever is drawn next.
 */
private static void drawFrame(Graphics renderer) {
     Backdrop.drawTiled(renderer, 3, 0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
    int dialogWidth = DisplayMetrics.getImageWidth(51),
            dialogHeight = DisplayMetrics.getImageHeight(51),
            dialogX = DisplayMetrics.getHalfScreenWidth() - dialogWidth,
            dialogY = DisplayMetrics.getHalfScreenHeight() - dialogHeight / 2;
    GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(51),
            renderer, dialogX, dialogY,
            Graphics.LEFT|Graphics.TOP);
    GraphicsUtil.drawImageRegion(DisplayMetrics.getHalfScreenWidth(), dialogY,
    		dialogWidth, dialogHeight,
            0, 0, DisplayMetrics.getImage(51), renderer, 1);
    renderer.setClip(0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
}

    /**
     * Paints the text 5 px inside the frame's left edge, starting 10 px above the screen centre.
     */
    private void drawConfirm(Graphics renderer) {
        drawFrame(renderer);
        int textX = DisplayMetrics.getHalfScreenWidth() - DisplayMetrics.getImageWidth(51) + 5 ;
        this.scrollList.paint(renderer, textX, DisplayMetrics.getHalfScreenHeight() - 10 ,  0xFFFFFF);
    }
    /**
     * Per-screen navigation runs first, then at most one mapped key action per call. The early
     * returns for screen 3 while animating, for opening or closing the wheel overlay, and for
     * skipping on the results screen also skip the key mapping for that call.
     */
    public final void handleInput() {
        boolean inGame = DisplayMetrics.getScene().state == 3;
        switch (this.screen) {
            case 2: {
                // Any input turns sound on and starts sound 9 when SoundManager.enabled is set.
                // Leaving the screen is handled by the key -1 mapping below.
                if (DisplayMetrics.hasInput()) {
                    if (SoundManager.enabled) { 
                        DisplayMetrics.setSoundEnabled(true);
                        DisplayMetrics.playSound(9, -1);
                    }
                }
                break;
            }     
            case 3: {
                // Returning here blocks navigation and soft keys until animator 0 is back on
                // animation 2. Moving back plays animation 1 and moving forward plays animation 0.
                if (this.animators[0].animIndex != 2) return;
                if (DisplayMetrics.isKeyTapped(0x1010)) {
                    this.animators[0].setAnimation(1, true);
                    // The cursor wraps over the 7 entries of segmentIndices and indexes menuPages
                    // on selection, so both must stay the same length. Image 45 is cut into the
                    // same number of frames.
                    this.cursor = this.cursor == 0 ? this.segmentIndices.length - 1 : this.cursor - 1;
                } else if (DisplayMetrics.isKeyTapped(0x4020)) {
                    this.animators[0].setAnimation(0, true);
                    this.cursor = this.cursor == this.segmentIndices.length - 1 ? 0 : this.cursor + 1;
                }
             break;
            }
            case 4: {
                // Switching tables resets animTicks so the reveal replays. subCursor is clamped to
                // 0 .. 8 - visibleRows. For example, with 6 visible rows it can reach 2, showing
                // rows 2..7.
                if (DisplayMetrics.isKeyPressed(0x1010)) {
                    this.cursor = this.cursor == 0 ? 2 : this.cursor - 1;
                    animTicks = 0;
                } else if (DisplayMetrics.isKeyPressed(0x4020)) {
                    this.cursor = this.cursor == 2 ? 0 : this.cursor + 1;
                    animTicks = 0;
                } else if (DisplayMetrics.isKeyTapped(0x440)) {
                    this.subCursor = Math.max(0, this.subCursor - 1);
                } else if (DisplayMetrics.isKeyTapped(0x10080)) 
                    this.subCursor = Math.min(8 - this.visibleRows , this.subCursor + 1);
               
                break;
            }
            //是否开启音乐震动
            case 5:
            case 16: {
                // The left and right key masks take effect immediately on the current row. On the
                // sound row, enabling also plays sound 9, but only outside the game. On the
                // vibration row, enabling calls vibrate(50). The up and down masks switch rows and
                // set subCursor to that row's current state.
                if (DisplayMetrics.isKeyPressed(0x1010)) {
                    this.subCursor = 0;
                    if (this.cursor == 0) {
                        DisplayMetrics.setSoundEnabled(true);
                        if (!inGame) DisplayMetrics.playSound(9, -1);
                    } else {
                        DisplayMetrics.setVibrationEnabled(true);
                      DisplayMetrics.vibrate(50);
                    }
                } else if (DisplayMetrics.isKeyPressed(0x4020)) {
                    this.subCursor = 1;
                    if (this.cursor == 0) {
                        DisplayMetrics.setSoundEnabled(false);
                    } else {
                        DisplayMetrics.setVibrationEnabled(false);
                    }
                } else if (DisplayMetrics.isKeyPressed(0x440)) {
                    this.cursor = 0;
                    this.subCursor = DisplayMetrics.isSoundEnabled() ? 0 : 1;
                } else if (DisplayMetrics.isKeyPressed(0x10080)) {
                    this.cursor = 1;
                    this.subCursor = DisplayMetrics.isVibrationEnabled() ? 0 : 1;
                }
                break;
            }
            case 6:
            case 7:
            case 17: {
                // Scrolls one line and keeps scrollList's line range in step with cursor. Down
                // stops when the last line is already visible.
                if (DisplayMetrics.isKeyTapped(0x440)) {
                    if (this.cursor > 0) {
                        this.cursor--;
                        this.scrollList.setLineRange(this.cursor, this.cursor + this.visibleCount);
                    }
                } else if ((DisplayMetrics.isKeyTapped(0x10080)) &&
                        (this.cursor + this.visibleCount < this.scrollList.lineCount)) {
                    this.cursor++;
                    this.scrollList.setLineRange(this.cursor, this.cursor + this.visibleCount);
                }
                break;
            }
            case 10: {
                if (!this.expanded) {
                    // Opening the overlay swaps the slot 0 label to 10, and closing it restores
                    // 11. While closed, taps cycle levels 0..7 and reset animTicks so the wheel
                    // animation replays. While open, taps cycle subCursor over the difficulties
                    // 0..2.
                    if (DisplayMetrics.isKeyPressed(8197)) {
                        this.expanded = true;              
                        this.slotLabels[0] = 10;
                        return;
                    }    
                    if (DisplayMetrics.isKeyTapped(5200)) {
                        this.cursor = this.cursor == 0 ? 7 : this.cursor - 1;
                        animTicks = 0;
                    } else if (DisplayMetrics.isKeyTapped(82080)) {
                        this.cursor = this.cursor == 7 ? 0 : this.cursor + 1;
                        animTicks = 0;
                    }
                } else if (DisplayMetrics.isKeyPressed(0x2)) {
                    this.expanded = false;
                    this.slotLabels[0] = 11;
                    return;
                } else if (DisplayMetrics.isKeyTapped(5200)) {
                    this.subCursor = this.subCursor == 0 ? 2 : this.subCursor - 1;
                } else if (DisplayMetrics.isKeyTapped(82080)) {
                    this.subCursor = this.subCursor == 2 ? 0 : this.subCursor + 1;
                }
                break;
            }
            case 11: {
                // Any input reveals the next result row at once until all six rows are shown.
                if (this.cursor != 6 && DisplayMetrics.hasInput()) {
                    this.cursor++;
                    this.resetTimers();
                    return;
                }
                break;
            }
            case 13: {
                if (DisplayMetrics.isKeyTapped(0x440)) {
                    // The cursor ranges over dialogItems but indexes pauseActions when an item is
                    // chosen, so both arrays must keep the same length.
                    this.cursor = this.cursor == 0 ? this.dialogItems.length - 1 : this.cursor - 1;
                } else if (DisplayMetrics.isKeyTapped(0x10080)) {
                    this.cursor = this.cursor == this.dialogItems.length - 1 ? 0 : this.cursor + 1;
                }
                break;
            }
        }
        // Hashtable enumeration order is unspecified. If several mapped keys are pressed together,
        // only one of them acts, and which one is not defined.
        Enumeration keys = this.keyActions.keys();
        while (keys.hasMoreElements()) {
            int key = Integer.parseInt((String) keys.nextElement());
            if (DisplayMetrics.isKeyPressed(key)) {
                applyKeyAction(key, getKeyValue(key));
                return;
            }
        }
    }

    /**
     * Keys 1, 2, 4, 8 and 8192 act only when their slot has a label. For example, on screen 3 key
     * 2 does nothing because slot 1 is -1. Any other key, such as -1 on screen 2, enqueues its
     * mapped value directly.
     */
    private void applyKeyAction(int key, int action) {
        switch (key) {
            case 4 :
            case 8 :
            case 1 :
            case 2 :
            case 8192 :   
                 // Soft-key style keys act only when their slot has a label: slot 0 for keys 4,
                 // 1 and 8192, slot 1 for keys 8 and 2. A slot cleared to -1 makes these keys do
                 // nothing, even if keyActions still maps them.
                 if (slotLabels[keyToSlot(key)] != -1) {
                    // -1 means the action comes from the currently selected item
                    if (action == -1) {              
                        DisplayMetrics.enqueueAction(this.entryActions[this.cursor]);    
                        return;   
                    }
                    DisplayMetrics.enqueueAction(action);
                    return;
                }
                break;
            default :
            { 
                DisplayMetrics.enqueueAction(action);
                break;
            }
        }
        return;
    }

    /**
     * Keys 4, 1 and 8192 map to slot 0, and every other key maps to slot 1.
     */
    private static int keyToSlot(int keyId) {
        return (keyId == 4 || keyId == 1 || keyId == 8192) ? 0 : 1;
    }

    /**
     * An unmapped key and a key mapped to -1 both return -1, so callers cannot tell them apart.
     */
    private int getKeyValue(int keyId) {
        String value;
        return (value = (String) this.keyActions.get(String.valueOf(keyId))) == null ? -1 : Integer.parseInt(value);
    }

    /**
     * Animators advance only while isActive reports true. frameCounter belongs to this instance,
     * but animTicks is static and shared.
     */
    public final void tick() {
        for (int i = 0; i < 2; ++i)
            if (this.animators[i].isActive()) this.animators[i].advance();
        ++this.frameCounter;
        ++animTicks;
    }

    /**
     * slotActions holds the action and slotLabels holds the string id used as the soft-key label.
     * slotLabels is also what applyKeyAction checks for -1.
     */
    private void setItem(final int slot, final int itemId, final int action) {
        this.slotActions[slot] = action;
        this.slotLabels[slot] = itemId;
    }

    private void clearItem(final int slot) {
        this.slotActions[slot] = -1;
        this.slotLabels[slot] = -1;
    }

    /**
     * A slot's label is shown when key 1 or 2 maps to a real action, or when the selection is
     * ready. On screen 3, left label 11 (action -1) therefore appears only while animator 0 is
     * idle on animation 2. Otherwise the text is set to null.
     */
    public final void updateSoftKeys() {
        for (int i = 0; i < 2; ++i) {
            boolean noAction = getKeyValue(i == 0 ? 1 : 2) == -1;
            if (!noAction || isSelectionReady())
            	DisplayMetrics.setDisplayText(i, DisplayMetrics.getString(this.slotLabels[i]));
            else
            	DisplayMetrics.setDisplayText(i, null);
        }
    }

    private boolean isSelectionReady() {
        switch (this.screen) {

            case 3: {
                return this.animators[0].animIndex == 2;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Stores one entry per screen, replacing any earlier value for that screen.
     */
    private void saveCursor() {
        this.cursorByScreen.put(String.valueOf(this.screen), String.valueOf(this.cursor));
    }

    /**
     * A screen never visited gives a null string, which Integer.parseInt rejects with
     * NumberFormatException. The catch turns that into 0.
     */
    private int loadCursor() {
        String value = (String) this.cursorByScreen.get(String.valueOf(this.screen));
        int result;
        try {
            result = Integer.parseInt(value);
        }
        catch(Exception e) {
            result = 0;
        }
        return result;
    }
}
