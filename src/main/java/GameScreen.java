/*
 * Runs the game's front end as a state machine in `state`: 0 before anything starts, 1 for the
 * start screen and intro, 2 for the menu, 3 for play. `onEvent`, `onTick`, `handleKeys` and
 * `render` are driven from outside. They queue action codes through `DisplayMetrics.enqueueAction`
 * in the same numbering that `handleAction` accepts. Event 1 queues 5000 to load the intro. Its
 * end queues 5001, which loads scores and settings and opens the menu, and 5005 later selects a
 * stage and starts play. Static flags `leaveRequested` and `backPressed` carry requests from
 * events and keys to the next `onTick`. Best scores live in static 8 by 3 arrays saved as a
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单和游戏流程。
 * 显示开场动画、声音设置、主菜单和游戏，
 * 并保存各曲目的最高分。
 */
public final class GameScreen {

    // 标题画面上居中文字的渲染对象。
    private static ColoredText textRenderer;

    // 缓存的文本高度。
    private static int textHeight;

    /**
     * 游戏流程状态：
     * 0: 初始
     * 1: 显示开场动画
     * 2: 菜单
     * 3: 正在游戏
     */
    public int state;

    // 游戏中请求离开游戏的标记
    private static boolean leaveRequested;

    // 菜单中按下返回的标记
    private static boolean backPressed;

    // 离开菜单时所在的页面
    private static int lastPage;

    // 菜单逻辑
    private MainMenu menu = new MainMenu();

    // 开场画面的帧计数器
    private int pageTick;

    // 当前开场动画页面的索引
    public static int pageIndex = 0;

    /**
     * Seventh entry of most `pageTable` rows. It is copied into the rows when a `GameScreen` is
     * built, so changing it afterwards does not alter an existing table.
     */
    public static int baseOffset = 40;

    // 三层图片的 X 坐标
    public int[] layerX = { 35, 88, 140 };

    /**
     * Vertical offsets for ordinary intro layers, copied into `pageTable` at construction;
     * `drawPage` centres the layer at y + offset + 100, so `stepValues[0]` = 16 puts it at y +
     * 116.
     */
    public int[] stepValues = { 16, 14, 5, 1, -3, -2, 2 };

    /**
     * For layer code 5 the offset entry picks a drawing instead of a shift. 18 draws image 32 at y
     * + 73, 15 draws image 29 centred at y + 100, and -2 draws image 33 at y + 72. 0 matches no
     * branch in `drawPage`, so that layer is blank on that page.
     */
    public int[] typeCodes = { 18, 15, -2, 0 };

    /*
     * 开场动画每页的数据：
     * 依次为三层各自的（图片编号，纵向偏移），
     * 图片编号 -1 表示该层不绘制，5 表示特殊图层；
     * 其后为附加数值。
     */
    public int[][] pageTable =
            {{ 2, stepValues[6], 0, stepValues[6],
            1, stepValues[6], 500, },
            { 2, stepValues[2], 0, stepValues[2],
            1, stepValues[2], baseOffset, },
            { 2, stepValues[1], 0, stepValues[1],
            1, stepValues[1], baseOffset, },
            { 2, stepValues[0], 0, stepValues[0],
            1, stepValues[0], baseOffset, 2, },
            { -1, typeCodes[0], -1, typeCodes[0],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[0],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[1],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[2],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[3],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[0],
            -1, typeCodes[0], baseOffset },
            { -1, typeCodes[0], 5, typeCodes[1],
            5, typeCodes[0], baseOffset, 1 },
            { -1, typeCodes[0], 5, typeCodes[2],
            5, typeCodes[1], baseOffset },
            { 5, typeCodes[0], 5, typeCodes[3],
            5, typeCodes[2], baseOffset, },
            { 5, typeCodes[1], 5, typeCodes[0],
            5, typeCodes[3], baseOffset, },
            { 5, typeCodes[2], 5, typeCodes[1],
            5, typeCodes[0], baseOffset, },
            { 5, typeCodes[3], 5, typeCodes[2],
            5, typeCodes[1], baseOffset, },
            { 5, typeCodes[0], 5, typeCodes[3],
            5, typeCodes[2], baseOffset, },
            { 5, typeCodes[1], 5, typeCodes[0],
            5, typeCodes[3], baseOffset, },
            { 5, typeCodes[2], 2, stepValues[0],
            5, typeCodes[0], baseOffset, },
            { 5, typeCodes[3], 2, stepValues[1],
            5, typeCodes[1], baseOffset, },
            { 5, typeCodes[0], 2, stepValues[2],
            5, typeCodes[2], baseOffset, },
            { 5, typeCodes[1], 2, stepValues[3],
            5, typeCodes[3], baseOffset, },
            { 5, typeCodes[2], 2, stepValues[4],
            5, typeCodes[0], baseOffset, },
            { 5, typeCodes[3], 2, stepValues[5],
            5, typeCodes[1], baseOffset, },
            { 3, stepValues[0], 2, stepValues[6],
            5, typeCodes[2], baseOffset, },
            { 3, stepValues[1], 2, stepValues[6],
            5, typeCodes[3], baseOffset, },
            { 3, stepValues[2], 2, stepValues[6],
            5, typeCodes[0], baseOffset, },
            { 3, stepValues[3], 2, stepValues[6],
            5, typeCodes[1], baseOffset, },
            { 3, stepValues[4], 2, stepValues[6],
            5, typeCodes[2], baseOffset, },
            { 3, stepValues[5], 2, stepValues[6],
            5, typeCodes[3], baseOffset, },
            { 4, stepValues[0], 2, stepValues[6],
            3, stepValues[6], baseOffset, },
            { 4, stepValues[1], 2, stepValues[6],
            3, stepValues[6], baseOffset, },
            { 4, stepValues[2], 2, stepValues[6],
            3, stepValues[6], baseOffset, },
            { 4, stepValues[6], 2, stepValues[6],
            3, stepValues[6], 1000, },
            { 4, stepValues[6], 2, stepValues[6],
            3, stepValues[6], 1000, },
            { 4, stepValues[6], 2, stepValues[6],
            3, stepValues[6], 1000, }
    };

    // 最高分及其评级，按 [8][3] 存放，保存在记录 "musiclq2" 中。
    private static int[][] bestScores = new int[8][3];
    /**
     * Parallel to `bestScores` with the same [song][level] shape. `loadScores`, `saveScores` and
     * `clearScores` loop over `bestScores`' dimensions and index both arrays, so the two must keep
     * the same shape.
     */
    private static int[][] bestRanks = new int[8][3];

    /** 唯一构造函数。 */
    public GameScreen() {
        // The `menu` field initializer has already run when this body starts, so the menu exists
        // before the text renderer is built.
        initTextRenderer();
    }

    /**
     * 创建标题画面使用的文字渲染对象。
    */
    private static void initTextRenderer() {
        // The renderer and its cached height are static, so they are shared by every instance, and
        // each constructor call replaces them.
        textRenderer = new ColoredText();
        textRenderer.setItem(6, 0, 0, false);
        // 按屏幕宽度换行
        textRenderer.wrapToWidth(DisplayMetrics.getScreenWidth());
        // 仅测量一次文本高度并缓存，用于居中
        textHeight = textRenderer.getHeight();
    }

    /**
     * 激活指定的菜单页面。
     *
     * @param command - 页面编号
     * @return 始终为 0
     */
    private int activatePage(final int command) throws Exception {
        // 重置菜单逻辑并切换到指定页面
        menu.reset();
        // The page is set after `reset`, and soft keys are refreshed from the page just set.
        menu.setScreen(command);

        // 更新软键标签
        menu.updateSoftKeys();

        // While `active` is true, `onTick` routes to `updateMenu`, `handleKeys` to the menu, and
        // `render` mode 1 paints the menu.
        menu.active = true;

        // 页面 3 和 10 播放音乐
        if (command == 3 || command == 10) {
            // Other pages leave whatever sound is playing untouched.
            DisplayMetrics.playSound(9, -1);
        }

        // Because this is always 0, `handleAction` returns 0 for every page code, including when
        // this method throws.
        return 0;
    }

    /** 进入游戏。 */
    private void startGame() {
        // 停用菜单逻辑
        menu.active = false;

        // 清空显示文字并显示提示
        DisplayMetrics.clearDisplayText();
        // The text is painted last in `render` mode 1, over the game's own frame.
        DisplayMetrics.setDisplayText(0,
            DisplayMetrics.getString(15));

        // Input is reset before `state` becomes 3, the point from which `handleKeys` sends keys to
        // `handleGameKeys`.
        DisplayMetrics.resetInput();

        // 切换到游戏状态
        state = 3;
    }

    /** 加入开场动画所需的资源。 */
    private static void loadIntroResources() {
        // 图片资源
        DisplayMetrics.queueResource(327680, 24);
        // The queued image ids cover what the intro draws. 31 and 26 appear on the start screen,
        // 30 is the page backdrop, 24 plus a layer code (24 to 29) is used for layers, and 32 and
        // 33 for code-5 layers.
        DisplayMetrics.queueResource(327680, 25);
        DisplayMetrics.queueResource(327680, 26);
        DisplayMetrics.queueResource(327680, 27);
        DisplayMetrics.queueResource(327680, 28);
        DisplayMetrics.queueResource(327680, 29);
        DisplayMetrics.queueResource(327680, 32);
        DisplayMetrics.queueResource(327680, 33);
        DisplayMetrics.queueResource(327680, 30);
        DisplayMetrics.queueResource(327680, 31);
        DisplayMetrics.queueResource(327680, 35);

        // 声音资源
        DisplayMetrics.queueResource(196608, 8);
    }

    /** 
     * 绘制开场动画的当前页。
     */
    private void drawPage(final Graphics g) {
        // 将起始位置放在中央
        int x = (DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getImageWidth(30) >> 1);
        // Subtraction binds tighter than `>>`, so this halves the spare space: a 240-pixel height
        // with a 200-pixel image gives y = 20. Every layer is placed relative to this origin.
        int y = (DisplayMetrics.getScreenHeight()
                - DisplayMetrics.getImageHeight(30) >> 1);

        // 黑色背景和背景图
        GraphicsUtil.fillRectColor(g, 0, 0, DisplayMetrics.getScreenWidth(),
                DisplayMetrics.getScreenHeight(), 0);
        // The backdrop goes on first, and the three layers below are drawn in slot order 0, 1, 2,
        // so later slots cover earlier ones.
        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(30),
                g, x, y, Graphics.TOP | Graphics.LEFT);

        // 依次绘制三层
        for (int i = 0; i < 3; i++) {
            // 仅当该层需要绘制时
            if (pageTable[pageIndex][i * 2] != -1) {
                // 使用列表中的 X 坐标
                int tempX = layerX[i];

                // 图片 3 和 4 使用固定列
                if (pageTable[pageIndex][i * 2] == 3) {
                    // Codes 3 and 4 ignore their slot. In rows like {4, …, 2, …, 3, …}, image 28
                    // in slot 0 lands at column 140 and image 27 in slot 2 at column 35, swapping
                    // sides.
                    tempX = layerX[0];
                } else if (pageTable[pageIndex][i * 2] == 4) {
                    tempX = layerX[2];
                }

                // 特殊图层：根据偏移值选择图片
                if (pageTable[pageIndex][i * 2] == 5) {
                    // 各列的 X 微调
                    int[] xAdjust = {0, -1, -1};

                    // Only images 32 and 33 take the per-slot `xAdjust` shift and top-centre
                    // anchoring; image 29 is centred like an ordinary layer.
                    if (pageTable[pageIndex][i * 2 + 1] == typeCodes[0]) {
                        GraphicsUtil.drawAlignedImage(
                                DisplayMetrics.getImage(32), g,
                                x + tempX + xAdjust[i], y
                                + 73, Graphics.TOP | Graphics.HCENTER);
                    } else if (pageTable[pageIndex][i * 2 + 1] == typeCodes[1]) {
                        // The code here is always 5, so this draws image 29.
                        GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(24
                                + pageTable[pageIndex][i * 2]), g, x + tempX, y
                                + 100, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (pageTable[pageIndex][i * 2 + 1] == typeCodes[2]) {
                        // Drawn one pixel higher than image 32 (y + 72 against y + 73).
                        GraphicsUtil.drawAlignedImage(
                                DisplayMetrics.getImage(33), g,
                                x + tempX + xAdjust[i], y
                                + 72, Graphics.TOP | Graphics.HCENTER);
                    }
                // 普通图层
                } else {
                    // 按该层的纵向偏移绘制
                    GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(24
                            + pageTable[pageIndex][i * 2]), g, x + tempX, y
                            + pageTable[pageIndex][i * 2 + 1] + 100,
                            Graphics.VCENTER 
                            | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 在屏幕底部左右两角绘制软键标签。
    */
    private static void drawSoftKeys(
            final Graphics g, final String leftKey, final String rightKey) {
        // 如果左键存在，则显示它
        if (leftKey != null) {
            // 外框
            GraphicsUtil.fillRoundRectColor(g, 0,
                DisplayMetrics.getScreenHeight()
                - DisplayMetrics.getFontHeight() - 6, DisplayMetrics.getFontHeight() + 6,
                DisplayMetrics.getFontHeight() + 6, 2, 2, 12176844);

            // 内框
            GraphicsUtil.fillRoundRectColor(g, 1,
                DisplayMetrics.getScreenHeight()
                - DisplayMetrics.getFontHeight() - 5, DisplayMetrics.getFontHeight() + 4,
                DisplayMetrics.getFontHeight() + 4, 1, 1, 942992);

            // 底色
            GraphicsUtil.fillRectColor(g, 2,
                DisplayMetrics.getScreenHeight()
                - DisplayMetrics.getFontHeight() - 4, DisplayMetrics.getFontHeight() + 2,
                DisplayMetrics.getFontHeight() + 2, 1192779);

            // 绘制左键文字
            GraphicsUtil.resetClip(g);
            // The left box is a square of side fontHeight + 6 in the bottom-left corner. The inner
            // round rect is inset by 1 and the fill by 2, and the text starts at x = 3. With
            // fontHeight 12 on a 320-pixel screen, the outer box spans y 302 to 319.
            GraphicsUtil.drawAlignedString(leftKey, g, 3,
                DisplayMetrics.getScreenHeight() - DisplayMetrics.getFontHeight()
                - 3, 16777215, Graphics.TOP | Graphics.LEFT);
        }

        // 如果右键存在，则显示它
        if (rightKey != null) {
            // 同样的样式，位于右下角
            GraphicsUtil.fillRoundRectColor(g,
                DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getFontHeight() - 6,
                DisplayMetrics.getScreenHeight() - DisplayMetrics.getFontHeight() - 6,
                DisplayMetrics.getFontHeight() + 6, DisplayMetrics.getFontHeight() + 6,
                2, 2, 12176844);
            // Mirror of the left outer box, starting fontHeight + 6 pixels in from the right edge.
            GraphicsUtil.fillRoundRectColor(g,
                DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getFontHeight() - 5,
                DisplayMetrics.getScreenHeight() - DisplayMetrics.getFontHeight() - 5,
                DisplayMetrics.getFontHeight() + 4,
                DisplayMetrics.getFontHeight() + 4, 1, 1, 942992);
            // Innermost fill, inset 2 pixels from the outer box as on the left.
            GraphicsUtil.fillRectColor(g,
                DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getFontHeight() - 4,
                DisplayMetrics.getScreenHeight() - DisplayMetrics.getFontHeight() - 4,
                DisplayMetrics.getFontHeight() + 2,
                DisplayMetrics.getFontHeight() + 2, 1192779);
            // The clip is reset before the text here as well, matching the left key.
            GraphicsUtil.resetClip(g);
            // The text starts at screenWidth − fontHeight − 2, inside the fill box that begins two
            // pixels to its left.
            GraphicsUtil.drawAlignedString(rightKey, g,
                DisplayMetrics.getScreenWidth() - DisplayMetrics.getFontHeight() - 2,
                DisplayMetrics.getScreenHeight() - DisplayMetrics.getFontHeight() - 3,
                16777215, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制开场画面；第 24 帧时显示声音设置询问，
     * 之后播放开场动画。
     */
    private void drawStartScreen(final Graphics g) {
        // `pageTick` counts start-screen frames. It rises once per render until it reaches 24,
        // holds there until `handleKeys` moves it to 25, and the intro pages follow.
        if (pageTick < 25) {
            // 填入黑色背景
            GraphicsUtil.fillRectColor(g, 0, 0,
                DisplayMetrics.getScreenWidth(),
                DisplayMetrics.getScreenHeight(), 0);

            // 居中绘制两张图片
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(31),
                g, (DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getImageWidth(31) >> 1),
                DisplayMetrics.getScreenHeight() / 2
                - DisplayMetrics.getImageHeight(31) - 10,
                Graphics.TOP | Graphics.LEFT);
            // Image 31 sits 10 pixels above the vertical centre and image 26 starts at the centre,
            // so the pair is stacked around the middle of the screen.
            GraphicsUtil.drawAlignedImage(DisplayMetrics.getImage(26),
                g, (DisplayMetrics.getScreenWidth()
                - DisplayMetrics.getImageWidth(26) >> 1),
                DisplayMetrics.getScreenHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

            // 停在第 24 帧等待声音设置
            if (pageTick == 24) {
                // 声音设置文字显示坐标
                int y = DisplayMetrics.getScreenHeight()
                    - 2 * DisplayMetrics.getFontHeight() - 15;
                // 绘制声音设置文字，白色，左上角对齐
                GraphicsUtil.drawAlignedString(
                    "\u662f\u5426\u5f00\u542f\u97f3\u6548", g, 
                    (DisplayMetrics.getScreenWidth()
                            - DisplayMetrics.textWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50") >> 1)
                    , y, 16777215, Graphics.TOP | Graphics.LEFT);

                // 底部边框：
                y += DisplayMetrics.getFontHeight() + 5;
                // Four one-pixel lines form a 4-pixel band just below the question text. Its top
                // is at screenHeight − fontHeight − 10, so with fontHeight 12 on a 320-pixel
                // screen it covers rows 298 to 301, just above the soft-key boxes at 302.
                GraphicsUtil.drawLineColor(g, 0, y, 
                        DisplayMetrics.getScreenWidth(), y, 12176845);
                GraphicsUtil.drawLineColor(g, 0, y + 1, 
                        DisplayMetrics.getScreenWidth(), y + 1, 362688);
                GraphicsUtil.drawLineColor(g, 0, y + 2, 
                        DisplayMetrics.getScreenWidth(), y + 2, 1130591);
                GraphicsUtil.drawLineColor(g, 0, y + 3, 
                        DisplayMetrics.getScreenWidth(), y + 3, 729651);

                // 软键：是 / 否
                drawSoftKeys(g, "\u662f", "\u5426");
                // Returning before the increment keeps `pageTick` at 24, so this prompt is redrawn
                // each frame until a key is taken.
                return;
            }

            // Runs only for ticks 0 to 23, giving 24 frames of the two images before the prompt.
            pageTick++;
        } else {
            // 播放开场动画，最后一页之后结束
            drawPage(g);
            // Each pageTable row is shown for exactly one draw call; after the last row,
            // endIntro runs.
            if (++pageIndex >= pageTable.length) {
                // `pageIndex` is static and is not reset here.
                endIntro();
            }
        }
    }

    /** 开场动画结束。 */
    private static void endIntro() {
        // Drops the resources queued by loadIntroResources before the menu is opened.
        DisplayMetrics.releaseAllLoaded();
        // `handleAction` takes 5001 in two steps: step 0 loads scores, settings and menu resources
        // and sets state 2, and the next step opens page 1.
        DisplayMetrics.enqueueAction(5001);
    }

    /**
     * 处理菜单的按键。
    */
    private void handleMenuKeys() {
        // All menu keys go to `MainMenu`; this class only decides when.
        menu.handleInput();
    }

    /**
     * 游戏中的按键处理：按下按键 1 时暂停，否则更新游戏。
    */
    private static void handleGameKeys() {
        // The leave request is not acted on here; the next onTick sees leaveRequested and queues
        // 5002.
        if (DisplayMetrics.isKeyPressed(1)) {
            // Setting the flag also makes `onTick` skip `updateMenu` until `pollAction` clears it.
            leaveRequested = true;
            // Pausing happens immediately on the key, while the queued 5002 follows on the next
            // tick.
            RhythmGame.pause();
        } else {
            // Key 1 is taken by the pause path, so `RhythmGame` sees input only on frames without
            // it.
            RhythmGame.handleInput();
        }
    }

    /**
     * 更新菜单；若按下了返回，则在需要时离开菜单。
    */
    private void updateMenu() {
        // Set by `onEvent(3)` in state 2, and consumed on the first menu tick after.
        if (backPressed) {
            // 页面 0、1、2 上返回无效
            final int s;
            // On pages 0, 1 and 2 back does nothing, but the flag is still cleared below, so a
            // back press there is dropped rather than kept.
            if ((s = menu.screen) != 2
                    && s != 0
                    && s != 1) {
                // 记录离开时的页面
                lastPage = menu.screen;
                // Values below 1000 return through handleAction as menu pages, so back from any
                // other page opens page 2; lastPage keeps the page that was left.
                DisplayMetrics.enqueueAction(2);

                // Input and sound are reset together with the page change, so no key or track from
                // the left page carries over.
                DisplayMetrics.resetInput();

                DisplayMetrics.stopSound();
            }

            // Cleared on every path, so one event produces at most one page change.
            backPressed = false;
        } else {
            // 更新软键
            menu.updateSoftKeys();

            // 更新菜单逻辑
            menu.tick();
        }
    }

    /** @return 离开菜单时所在的页面。 */
    public static int getLastPage() {
        // Holds the page left by the most recent back press; it is 0 until one happens.
        return lastPage;
    }

    /** 游戏中的每帧处理。 */
    private static int pollAction(final int step) {
        // `step` is not used. A leave request turns this tick into queuing 5002 and returns 0;
        // otherwise the game's own tick result is passed up through `onTick`.
        if (leaveRequested) {
            DisplayMetrics.enqueueAction(5002);

            DisplayMetrics.resetInput();

            leaveRequested = false;
       } else {
           // The game is not ticked on the frame that handles a leave request.
           return RhythmGame.tick();
       }

        return 0;
    }

    /**
     * 将指令加入队列。
    */
    private static void sendCommand(final int command) {
        // Sends a menu page code (1, 3, 11 or 13 here) back through the action queue instead of
        // opening it directly.
        DisplayMetrics.enqueueAction(command);
    }

    /**
     * 打开主菜单。
    */
    private static void openMenu() {
        // Releasing first means only menu resources stay loaded after the intro or a game.
        DisplayMetrics.releaseAllLoaded();
        MainMenu.loadMenuResources();
    }

    /**
     * 关闭菜单。
    */
    private static void closeMenu() {
        // Unlike `openMenu`, nothing is released first, so pause resources are added to what the
        // game has loaded.
        MainMenu.loadPauseResources();
    }

    /** 打开选关页面。 */
    private static void loadPlayResources() {
        // Called after `RhythmGame.setStage` in action 5005, so the game loads its resources with
        // the stage already chosen.
        DisplayMetrics.releaseAllLoaded();
        RhythmGame.loadResources();
    }

    /**
     * 通知指定事件。
     *
     * @param eventId - 事件编号（1、2、3）
    */
    public final void onEvent(final int eventId) {
        // Event 2 is accepted and ignored, like any unknown id.
        switch (eventId) {
        case 1:
            // Starting the intro goes through the queue as action 5000.
            DisplayMetrics.enqueueAction(5000);
            break;
        case 2:
            break;
        // 返回：菜单中标记返回，游戏中标记离开游戏
        case 3:
            // Back means different things by state: a menu back in state 2, a leave request in
            // state 3, and nothing in states 0 and 1.
            if (state == 2) {
                backPressed = true;
                return;
            }
            if (state == 3) {
                leaveRequested = true;
            }
                break;
            default:
                break;
        }
    }

    /**
     * 每帧的逻辑更新。
     *
     * @return 游戏返回的指令，或 0
    */
    public final int onTick(final int step) {
        // 默认成功代码
        int result = 0;

        // The menu has priority, except while a leave is pending; in play with no menu active the
        // game is polled.
        if (menu.active && !leaveRequested) {
            updateMenu();
        } else if (state == 3) {
            result = pollAction(step);
        }

        return result;
    }

    /**
     * 按状态处理按键。
    */
    public final void handleKeys() {
        // Keys go to the first matching owner: the active menu, then play, then the sound prompt
        // of the intro.
        if (menu.active) {
            handleMenuKeys();

        } else if (state == 3) {
            handleGameKeys();
        }

        // 开场画面的声音设置
        else if (state == 1) {
            // Only the prompt frame takes keys in state 1. Key 1 answers with the left soft key's
            // label and key 2 with the right one, and either answer moves `pageTick` to 25 to
            // start the intro pages.
            if (pageTick == 24) {
                if (DisplayMetrics.isKeyPressed(1)) {
                    // 音效开启
                    DisplayMetrics.setSoundEnabled(true);
                    // Sound 8 is the sound resource queued by `loadIntroResources`, played only
                    // when sound is turned on.
                    DisplayMetrics.playSound(8, 1);
                    pageTick++;
                } else if (DisplayMetrics.isKeyPressed(2)) {
                    // 音效关闭
                    DisplayMetrics.setSoundEnabled(false);
                    pageTick++;
                }
            }
        }
    }

    /**
     * 按状态绘制画面。
     *
     * @return 游戏返回的指令，或 0
    */
    public final int render(final int step, final int mode) {
        // Mode 1 paints the normal frame, and mode 2 paints the title text once the intro is over.
        final Graphics g = DisplayMetrics.getGraphics();

        // In state 1 only the start screen is drawn, and the display text is skipped.
        if (mode == 1) {
            switch (state) {
            // 开场画面
            case 1:
                drawStartScreen(g);
                return 0;
            // 游戏中
            case 3:
            {
                // A nonzero result from the game is returned at once, so the menu and display text
                // are not drawn that frame.
                final int r = RhythmGame.paint();
                if (r != 0) { return r; }
            }
            break;
            default:
                break;
            }

            // 绘制菜单
            if (menu.active) {
                // The menu is drawn after the game's frame and before the display text, so it
                // covers the game and the text covers both.
                menu.render(g);
            }

            // 最后绘制文字
            DisplayMetrics.drawDisplayText(g);
        } else if (mode == 2) {
            // Covers states 2 and 3; states 0 and 1 get nothing in mode 2.
            if (state != 0 && state != 1) {
                drawTitle(g);
            }
        }

        // 默认成功代码
        return 0;
    }

    /**
     * 执行指令。
     *
     * @param action - 命令代码，小于 1000 时为菜单页面
     * @param step - 状态
     * @return 0 或 1
    */
    public final int handleAction(final int action, final int step) {
        // 菜单页面
        if (action < 1000) {
            // Exceptions from opening a page are printed and swallowed, so the caller always gets
            // 0 for page codes.
            int r = 0;
            try {
                r = activatePage(action);
            } catch (Exception e) {
                System.out.println("activatePage has error:" + e);
            }
            return r;
        }

        // Codes from 1000 up are commands rather than pages.
        switch (action) {

        // 声音开 / 关
        case 1000:
        case 1001:
            // 1000 turns sound on and 1001 off, and both reopen page 1.
            DisplayMetrics.setSoundEnabled(action == 1000);
            sendCommand(1);
            break;

        case 1002:
        case 1003:
            // 1002 turns vibration on and 1003 off, and both reopen page 3.
            DisplayMetrics.setVibrationEnabled(action == 1002);
            sendCommand(3);
            break;

        // For 1004, 1005, 5001, 5002 and 5005, step 0 runs a preparation step and returns 1. Any
        // other step runs the second step and returns 0.
        case 1004:
            // Step 0 swaps resources to the menu set, and the second step opens page 3 in state 2.
            if (step == 0) {
                openMenu();
                return 1;
            }
            sendCommand(3);
            state = 2;
            break;

        case 1005:
            // Same as 1004, but the second step opens page 11.
            if (step == 0) {
                openMenu();
                return 1;
            }
            sendCommand(11);
            state = 2;
            break;

        // 开始开场动画
        case 5000:
            loadIntroResources();
            // The intro's start screen shows from the next render; `pageTick` and `pageIndex` keep
            // whatever values they hold.
            state = 1;
            break;

        // 开场动画结束
        case 5001:
            if (step == 0) {
                // Scores are read before the menu opens, so the menu can show records already
                // loaded.
                loadScores();
                DisplayMetrics.loadSettings();
                openMenu();
                // State becomes 2 at step 0, before page 1 is opened at the next step.
                state = 2;
                return 1;
            }
            sendCommand(1);
            break;

        case 5002:
            // Step 0 adds pause resources, and the second step opens page 13.
            if (step == 0) {
                closeMenu();
                return 1;
            }
            sendCommand(13);
            break;

        case 5003:
            // Resumes the game and restarts play without resetting it or loading resources.
            RhythmGame.resume();
            startGame();
            break;

        case 5004:
            // Stops the game through `DisplayMetrics`.
            DisplayMetrics.stopGame();
            break;

        case 5005:
            if (step == 0) {
                // Step 0 stops menu sound, stores the chosen stage from the menu's two cursors,
                // then replaces the loaded resources with the game's own.
                DisplayMetrics.stopSound();

                // 记住所选的关卡
                RhythmGame.setStage(menu.cursor, menu.subCursor);

                // The stage is stored before settings are applied in loadPlayResources.
                loadPlayResources();
                return 1;
            }
            // The second step resets the game and starts it in state 3.
            RhythmGame.reset();
            startGame();
            break;

        // 5006 and 5007 act the same: open an address, then stop the game.
        case 5006:
            DisplayMetrics.openUrl("http://games.example/gamecms/go/jpgd");
            DisplayMetrics.stopGame();
            break;

        case 5007:
            DisplayMetrics.openUrl("http://games.example/gamecms/go/jpgd");
            DisplayMetrics.stopGame();
            break;

        case 5008:
            // Unlike 5005 this resets and starts play with the stage and resources already in
            // place.
            RhythmGame.reset();
            startGame();
            break;

        default:
            // Unknown codes are logged and still return 0.
            DebugLog.logMessage("未实现的动作[" + action + "]");
            break;
        }

        // 默认成功代码
        return 0;
    }

    /** 绘制标题文字画面。 */
    private static void drawTitle(final Graphics g) {
        // 黑色背景
        GraphicsUtil.fillRectColor(g, 0, 0,
                DisplayMetrics.getScreenWidth(),
            DisplayMetrics.getScreenHeight(), 0);

        // Called once per title frame, before painting.
        textRenderer.nextChar();

        // 垂直居中绘制文字
        textRenderer.paint(g,
            0, (DisplayMetrics.getScreenHeight() - textHeight >> 1),
            16777215);
    }

    /** @return 按钮图像的高度，像素。 */
    public static int getButtonHeight() {
        // The height of image 23, the same image `drawButton` uses for the button background.
        return DisplayMetrics.getImageHeight(23);
    }

    /**
     * 将标签文字映射为图标行号。
     * @param label 标签
     * @return 图标行号；未知标签为 -1
     */
    private static int labelToIndex(final String label) {
        // Strings 11 and 13 both map to row 0, and the rows do not follow string order. String 15,
        // the text set by `startGame`, maps to row 3.
        if (label.equals(DisplayMetrics.getString(10))) {
            return 1;
        } else if (label.equals(DisplayMetrics.getString(11))) {
            return 0;
        } else if (label.equals(DisplayMetrics.getString(12))) {
            return 4;
        } else if (label.equals(DisplayMetrics.getString(13))) {
            return 0;
        } else if (label.equals(DisplayMetrics.getString(14))) {
            return 2;
        } else if (label.equals(DisplayMetrics.getString(15))) {
            return 3;
        }

        // An unmatched label makes `drawButton` draw nothing at all.
        return -1;
    }

    /**
     * 在屏幕底部左侧（side 为 0）或右侧绘制按钮及其图标。
     */
    public static void drawButton(final Graphics g, final int side, final String label) {
        final int iconIdx;
        // No background or icon is drawn for a label without an icon row.
        if ((iconIdx = labelToIndex(label)) == -1) {
            return;
        }

        // 按钮的位置和尺寸
        final int width = DisplayMetrics.getImageWidth(23);
        final int height = DisplayMetrics.getImageHeight(23);
        // Any side other than 0 is treated as right.
        final int x = (side == 0 ? 0 : DisplayMetrics.getScreenWidth() - width);
        final int y = DisplayMetrics.getScreenHeight() - height;
        // Passed straight to `drawImageRegion` with the background: 0 for the left side and 1
        // otherwise.
        final int align = (side == 0 ? 0 : 1);

        // 按钮背景
        GraphicsUtil.drawImageRegion(x, y, width,
                height, 0, 0, DisplayMetrics.getImage(23), g, align);

        // 图标尺寸：图片为 2 列 5 行
        final int iconWidth = DisplayMetrics.getImageWidth(22) / 2;
        // Image 22 is split into 2 columns by 5 rows of icons; a 40 by 100 sheet gives 20 by 20
        // cells, and rows 0 to 4 cover every index `labelToIndex` returns.
        final int iconHeight = DisplayMetrics.getImageHeight(22) / 5;

        // The icon sits 7 pixels from the left edge, or 6 pixels from the right edge.
        final int left = (side == 0
                ? 7
                : DisplayMetrics.getScreenWidth() - iconWidth - 6);
        // Centred vertically in the button: with height 30 and icon height 20, top = y + 5.
        final int top = (y + (height - iconHeight) / 2);
        // 按键按下时使用第二列
        final int iconX = (DisplayMetrics.isKeyPressed(side == 0
                ? 1 : 2) ? iconWidth : 0);

        // The source row is `iconHeight × iconIdx`, so row 3 with 20-pixel icons starts at y = 60
        // in the sheet.
        GraphicsUtil.drawImageRegion(left, top, iconWidth,
                iconHeight, iconX, iconHeight * iconIdx,
                DisplayMetrics.getImage(22), g, 0);
    }

    /**
     * 若分数高于记录，则更新最高分和评级并保存。
     * @param song   - 第一维索引
     * @param level  - 第二维索引
     * @param score  - 分数
     * @param rank   - 评级
    */
    public static void recordScore(final int song, final int level,
            final int score, final int rank) {
        // Only a strictly higher score replaces the record; a tie keeps the old rank. song must
        // be 0 to 7 and level 0 to 2, or indexing throws. A save happens only on improvement.
        if (bestScores[song][level] < score) {
            // Score and rank are replaced together, so a rank always belongs to the recorded
            // score.
            bestScores[song][level] = score;
            bestRanks[song][level] = rank;

            // The whole table is rewritten on each improvement.
            saveScores();
        }
    }

    /**
     * @param song  - 第一维索引
     * @param level - 第二维索引
     * @return 最高分
    */
    public static int getBestScore(final int song, final int level) {
        // Zero when there is no record or after `clearScores`; indexes outside 8 by 3 throw.
        return bestScores[song][level];
    }

    /**
     * @param song - 第一维索引
     * @param level - 第二维索引
     * @return 最高分对应的评级
    */
    public static int getBestRank(final int song, final int level) {
        // Indexed like `getBestScore` and paired with that score.
        return bestRanks[song][level];
    }

    /** 删除最高分和评级。 */
    private static void clearScores() {
        // Resets both arrays in memory only; nothing is saved here.
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                bestScores[i][j] = 0;
                bestRanks[i][j] = 0;
            }
        }
    }

    /** 从记录中读取最高分；没有记录时清零。 */
    private static void loadScores() {
        // Called only from action 5001, so scores are in memory from the end of the intro on.
        byte[] data = null;
        // With no stored record, every score and rank is zero.
        if ((data = ResourceLoader.loadRecord("musiclq2")) == null) {
            clearScores();
            return;
        }

        // Reads pairs of (score, rank) row by row, in the same order saveScores writes them: 24
        // pairs, 192 bytes. A shorter record throws partway, and the error is logged. Entries
        // already read are kept, and later ones keep their previous values.
        try {
            final DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(data));
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    bestScores[i][j] = input.readInt();
                    bestRanks[i][j] = input.readInt();
                }
            }
        } catch (Exception ex) {
            DebugLog.logMessage("loadRms has error: " + ex);
        }
    }

    /** 将最高分写入记录。 */
    private static void saveScores() {
        try {
            // Written as big-endian ints in the same row-by-row (score, rank) order that
            // `loadScores` reads: 24 pairs, 192 bytes.
            final ByteArrayOutputStream output = new ByteArrayOutputStream();

            final DataOutputStream saver = new DataOutputStream(output);
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    saver.writeInt(bestScores[i][j]);
                    saver.writeInt(bestRanks[i][j]);
                }
            }

            // Any exception while writing or saving is logged and not rethrown, so the in-memory
            // record stays updated either way.
            ResourceLoader.saveRecord("musiclq2", output.toByteArray());
        } catch (Exception ex) {
            DebugLog.logMessage("saveRms has error: " + ex);
        }
    }
}
