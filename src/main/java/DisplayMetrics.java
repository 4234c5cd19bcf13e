/*
 * Runs the whole game on its own thread: controlGame(1) creates the canvas and starts it, and run
 * then initialises and loops every 50 ms, passing queued events to the scene, handling queued
 * releases, loads and actions, drawing, and then giving the scene one input-and-update tick. Key
 * and touch callbacks arrive on the UI thread and only set bit fields; updateScene copies them
 * into a per-frame snapshot that the scene reads. Each resource is keyed by an Integer holding its
 * type in the high bits and its index in the low 16 bits, and loadedResources keeps track of which
 * keys are loaded. Pause and resume go through stateLock, and the loading screen is drawn by a
 * second thread on loadLock.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布，负责主循环、按键输入、绘图以及资源的装载与释放。
 */
public final class DisplayMetrics extends Canvas implements Runnable {
   /**
    * 屏幕宽度
    */
   public static int screenWidth = 240;

   /**
    * Computed once from the default width; checkSize recomputes it whenever the canvas size
    * changes, e.g. 240 >> 1 = 120.
    */
   public static int halfScreenWidth = screenWidth >> 1;

   /**
    * 屏幕的高度
    */
   public static int screenHeight = 320;

   /**
    * Same rule as the half width: 320 >> 1 = 160 until checkSize sees a different height.
    */
   public static int halfScreenHeight = screenHeight >> 1;

   /**
    * 当前绘图对象，只能在 <code>paint</code> 函数中赋值和使用。
    */
   private static Graphics currentGraphics = null;

   /**
    * 当前渲染模式，传给场景的绘图函数。值为 0 时，表示不需要渲染。
    */
   private static int repaintMode = 0;

   /**
    * 游戏是否启动的标志。当该值为 <code>true</code> 时，表示游戏正在运行过程中了。
    */
   private static boolean started = false;

   /**
    * 退出游戏的标志。当该值被修改为 <code>true</code> 时，表示游戏即将停止。
    */
   private static boolean stopped = false;

   /**
    * 是否正在装载资源标志。当该值为 <code>true</code> 时，表示游戏暂停并正在装载资源中。
    */
   private static boolean loading = false;

   /**
    * 事件队列。
    */
   private static int[] eventQueue;

   /**
    * 当前事件队列中的事件数。
    */
   private static int eventQueueSize;

   /**
    * 是否暂停标志。当游戏在运行过程中，收到来电或其他程序并行运行时，该值为 <code>true</code>。
    */
   private static boolean paused = false;

   /**
    * 暂停等待标志。收到来电或其他并行程序发生了暂停事件时，该值为 <code>true</code>。
    * 请注意，该标志与 <code>paused</code> 并不相同。
    */
   private static boolean pausePending = false;

   /**
    * 装载资源同步对象。
    */
   private static Object loadLock = new Object();

   /**
    * 过程状态修改同步对象。
    */
   private static Object stateLock = new Object();

   /**
    * 动作队列。
    */
   private static int[] actionQueue;

   /**
    * 当前动作队列中的事件数。
    */
   private static int actionQueueSize;

   /**
    * 按键状态位，每一位表示一个按键，如果该位为 1 表示按下该按钮，0 为松开。 <br>
    * 判断按键时请尽量使用 <code>isKeyPressed(int testKeyBit), isKeyHeld(int testKeyBit)</code> 函数。
    */
   private static int keyPressedBits = 0, keyHeldBits = 0, prevPressedBits = 0, prevHeldBits = 0, releasedBits = 0,
         prevReleasedBits = 0, lastPressedBits = 0;

   /**
    * 按键帧计数，任意按键按下时清零，每帧增加 1。
    */
   private static int frameCounter = 0;
   /**
    * 按键重复计数，每帧增加 1，接受新的按键时清零。与上一次相同的按键在计数小于 6 时被过滤掉。
    */
   private static int repeatCounter = 0;
   /**
    * 本帧 saveKeyState 读到的按下位，commitKeyState 只清除这些位。
    */
   private static int seenPressedBits = 0;

   /**
    * 触控屏上按下事件的 X 坐标。
    */
   private static int pointerX = -1;

   /**
    * 触控屏上按下事件的 Y 坐标。
    */
   private static int pointerY = -1;

   /**
    * 禁止按键标志。即在暂停和恢复等特殊状态下按键操作无法生效，该标志被设为 <code>true</code>。
    */
   private static boolean inputBlocked;

   /**
    * 屏幕使用的字体对象。
    */
   public static Font font;

   /**
    * 屏幕上字体的高度。
    */
   private static int fontHeight;

   /**
    * 多线程读取时，待读队列。是一个 <code>Integer</code> 型的变量数组。
    */
   private static Vector loadQueue;

   /**
    * 需要移除的数据队列。当多线程读取时，读取过程完成前将加入需要移除的队列中，等读取完成后一并删除。
    */
   private static Vector releaseQueue;

   /**
    * 每次循环起始的毫秒数，用于计算每帧的延时。
    */
   private static long frameStartTime;

   /**
    * 动画数据，按下标按需加载。
    */
   private static AnimationData[] animations = null;

   /**
    * 图象数据，按下标按需加载。如果数组中的引用为 <code>null</code> 时就需要重新加载图象了。
    */
   private static Image[] images;

   /**
    * 字符串数组，由字符串资源载入。
    */
   private static String[] strings = null;

   /**
    * 地图数据对象。在场景类中可以直接使用 <code>getMapData()</code> 函数得到。
    */
   private static NoteChart mapData = null;

   /**
    * 当前场景。
    */
   private static GameScreen scene;
   /**
    * 整个应用程序的 MIDlet 引用对象。
    */
   public static MIDlet midlet;
   /**
    * 应用程序全局唯一对象。
    */
   private static DisplayMetrics instance = null;

   /**
    * 当前需要显示的提示文字数组。
    */
   private static String[] pendingTexts;
   /**
    * 实际显示的提示文字数组，在调用多线程读取资源数据时，不作修改。
    */
   private static String[] displayedTexts;

   /**
    * Integer keys (type bits | index) of every resource that is currently loaded; the two flush
    * methods and the getAnimation/getImage paths keep it in step with the arrays, and
    * releaseAllLoaded copies it into the release queue.
    */
   private static Vector loadedResources = new Vector();

   /**
    * Saved together with the sound switch by saveSettings and restored by loadSettings; vibrate
    * does nothing while it is false.
    */
   private static boolean vibrationEnabled = true;

   public static Font getFont() {
      return font;
   }

   public static int getFontHeight() {
      return fontHeight;
   }

   /**
    * 得到指定字符串在当前字体下的宽度，单位为像素。
    * 
    * @param str
    *           字符串
    * @return 字符串宽度
    */
   public static int textWidth(String str) {
      // Depends on the font set in initGame, so it can only be used once the game thread has
      // started.
      return font.stringWidth(str);
   }

   /**
    * Adds two pixels of spacing to the font height.
    */
   public static int getLineHeight() {
      return fontHeight + 2;
   }

   /**
    * 控制游戏状态：1 启动，2 暂停，3 继续。
    */
   public static void controlGame(int action) {
      // All three actions hold stateLock, so a pause from hideNotify or a resume from showNotify
      // cannot interleave with waitForResume, which checks the same flags and waits on this lock.
      synchronized (stateLock) {

         // Every call clears and blocks input, so keys held across a start or pause are dropped;
         // updateScene unblocks input at the next tick.
         resetInput();

         if (action == 1) {
            // The first run of this Runnable sees started as false and becomes the main loop.
            instance = new DisplayMetrics();
            Thread gameThread = new Thread(instance);
            gameThread.start();
            return;
         }
         // Pause and resume are ignored until initGame has created the scene.
         if (instance == null || scene == null) {
            return;
         }
         if (action == 2) {
            // 暂停游戏
            if (!paused) {
               // paused records the pause; pausePending makes the main loop enter waitForResume at
               // its next check. The !paused guard stops repeated hide notifications from halting
               // audio twice.
               paused = true;
               pausePending = true;
               // Which audio is halted depends on the scene state: in state 2 all sounds stop, and
               // in state 3 the rhythm game is paused.
               if (scene.state == 2) {
                  stopSound();
               } else if (scene.state == 3) {
                  RhythmGame.pause();
               }
            }
            return;
         }
         if (action == 3) {
            // 游戏继续
            if (paused) {
               // Wakes the main thread, which is blocked in waitForResume on stateLock.
               paused = false;
               stateLock.notifyAll();
            }
            return;
         }
      }
   }

   /**
    * 线程主过程。实现了游戏的主循环，以及游戏的开始、暂停、恢复等过程。每个循环周期为 50 毫秒。
    * 该循环首先处理事件和资源装载，接着进行屏幕的刷新，然后再进行按键和场景的运算。
    * 如果游戏已经启动，则该过程作为装载资源时的画面刷新线程运行。
    */
   public final void run() {
      int delay;

      // When the game has already started, this run is the loader thread from loadQueuedResources:
      // it only repaints while loading is true and then ends.
      if (started) {
         // 装载资源过程
         synchronized (loadLock) {
            try {
               // 等待主过程设置读取完成
               loadLock.wait(500);
               while (loading) {
                  checkSize();
                  // Render mode 2 is the loading-time repaint, drawn once every 50 ms while
                  // loading stays true.
                  renderFrame(2);
                  loadLock.wait(50);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         return;
      } else {
         // started is set before initGame, so every later run of this instance takes the loader
         // branch.
         started = true;
         initGame();
      }

      // Each pass aims at 50 ms, measured from frameStartTime, and passes repeat until stopGame
      // sets stopped.
      while (!(stopped)) {
         try {
            // 得到该循环开始时间
            frameStartTime = System.currentTimeMillis();

            // 设置屏幕尺寸
            checkSize();

            // 事件处理开始
            if (eventQueueSize > 0) {
               // Events go to the scene in arrival order, and the slots are cleared and the count
               // reset under the queue's lock.
               synchronized (eventQueue) {
                  for (int i = 0; i < eventQueueSize; i++) {
                     scene.onEvent(eventQueue[i]);
                     eventQueue[i] = 0;
                  }
                  eventQueueSize = 0;
               }
               // 事件处理结束
            }

            // 载入资源状态
            if (hasPendingLoads()) {
               // drawDisplayText draws only non-null slots, so clearing the displayed texts hides
               // both buttons during the loading frames.
               for (int i = 0; i < pendingTexts.length; ++i) {
                  displayedTexts[i] = null;
               }
               loadQueuedResources();
            }

            // The pause flag is checked after loading, after rendering and after the update, so a
            // pause is honoured before the next step; continue starts the frame over once
            // waitForResume returns.
            if (pausePending) {
               waitForResume();
               continue;
            }
            // Copies pending texts into the displayed slots. When the two strings are equal but
            // are different objects, pending takes the displayed reference so the identity test
            // passes next frame; e.g. a fresh "OK" equal to the displayed "OK" changes nothing on
            // screen.
            for (int i = 0; i < pendingTexts.length; ++i) {
               if (displayedTexts[i] != pendingTexts[i]) {
                  if (displayedTexts[i] != null && displayedTexts[i].equals(pendingTexts[i])) {
                     pendingTexts[i] = displayedTexts[i];
                  } else {
                     displayedTexts[i] = pendingTexts[i];
                  }
               }
            }
            // 渲染
            renderFrame(1);
            if (pausePending) {
               waitForResume();
               continue;
            }

            // Input and logic run after drawing, so the frame on screen shows the state from the
            // end of the previous tick.
            updateScene();
            // A stopGame call during the tick leaves the loop at once and skips the sleep.
            if (stopped) {
               break;
            }

            // 待决事件状态
            if (pausePending) {
               waitForResume();
               continue;
            }

            // Time left in the 50 ms frame: with a start at 1000 and a current time of 1030 the
            // thread sleeps 20 ms; a frame that runs longer gets no sleep and no catch-up.
            delay = (int) ((frameStartTime + 50L) - System.currentTimeMillis());

            // 延时
            if (delay > 0) {
               Thread.sleep(delay);
            }
         } catch (Throwable e) {
            // Any Throwable is logged and the loop goes on, so one failing frame does not end the
            // game.
            DebugLog.logLevel(3, "主线程", e);
         }
      }
      // 停止程序
      scene = null;
      stopSound();
      releaseAllLoaded();
      flushReleaseQueue();
      midlet.notifyDestroyed();
   }

   /**
    * 游戏初始化。包括变量的初始化，资源载入，以及场景的首次启动。由子线程中调用。
    */
   private void initGame() {
      // 初始化
      eventQueue = new int[20];
      // The capacities of 20 events and 40 actions must match the limits tested in enqueueEvent
      // and enqueueAction.
      eventQueueSize = 0;

      actionQueue = new int[40];
      actionQueueSize = 0;

      // Two text slots, index 0 and index 1, which drawDisplayText draws as buttons.
      pendingTexts = new String[2];
      displayedTexts = new String[2];

      // 关联MIDlet对象
      Display.getDisplay(midlet).setCurrent(this);
      // Full-screen mode is set before checkSize, so getWidth and getHeight report the full-screen
      // canvas.
      setFullScreenMode(true);

      // 设置画面大小
      checkSize();

      // 设置画面
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = font.getHeight();

      // 其他初始化
      images = new Image[68];
      animations = new AnimationData[8];
      strings = new String[24];
      loadQueue = new Vector();
      releaseQueue = new Vector();
      // 初始场景
      scene = new GameScreen();

      // resetScene queues string table 0, which the first loop pass loads through
      // loadQueuedResources.
      RhythmGame.init();
      resetScene();

      // 发送初始事件
      enqueueEvent(1);
      // 清除按键动作
      resetInput();
   }

   /**
    * 向事件队列添加一个事件，该事件将在主循环中按顺序交给当前场景处理。
    * 如果队列已满，则记录日志并忽略该事件。
    * 
    * @param action
    *           所需执行的事件
    */
   private static void enqueueEvent(int action) {
      // When the queue is full the event is logged and dropped instead of throwing.
      if (eventQueueSize == 20) {
         DebugLog.logMessage("增加事件[ " + action + "]越界！解决方案：增加事件池大小。");
         return;
      }
      eventQueue[eventQueueSize++] = action;
   }

   /**
    * 添加一个动作到待决队列中。
    */
   public static void enqueueAction(int action) {
      // Like enqueueEvent, but with the 40-slot action queue that loadQueuedResources drains.
      if (actionQueueSize == 40) {
         DebugLog.logMessage("增加动作[ " + action + "]越界！解决方案：增加动作池大小。");
         return;
      }
      actionQueue[actionQueueSize++] = action;
   }

   /**
    * 将实际返回的键值转换为按键状态位。
    */
   private int keyToKeyBit(int keyCode) {
      // Maps each key to a single bit, all of them distinct powers of two, e.g. KEY_NUM0 gives 256
      // (bit 8) and KEY_POUND gives 524288 (bit 19); 0 means unmapped, and updateKeyState ignores
      // it.
      int gameAction;

      // 软左
      if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
         // Three raw codes (-6, -21, 21) map to the same soft-left bit, and -7, -22, 22 map to
         // soft-right.
         return softLeftAction();
         // 软右
      } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
         return softRightAction();
         // 返回
      } else if (keyCode == -8) {
         return 8;
      } else if (keyCode == KEY_POUND) {
         return 524288;
      } else if (keyCode == KEY_STAR) {
         return 262144;
      } else if (keyCode == KEY_NUM0) {
         return 256;
      } else if (keyCode == KEY_NUM1) {
         return 512;
      } else if (keyCode == KEY_NUM2) {
         return 1024;
      } else if (keyCode == KEY_NUM3) {
         return 2048;
      } else if (keyCode == KEY_NUM4) {
         return 4096;
      } else if (keyCode == KEY_NUM5) {
         return 8192;
      } else if (keyCode == KEY_NUM6) {
         return 16384;
      } else if (keyCode == KEY_NUM7) {
         return 32768;
      } else if (keyCode == KEY_NUM8) {
         return 65536;
      } else if (keyCode == KEY_NUM9) {
         return 131072;
      } else {
         try {
            // getGameAction throws IllegalArgumentException for a value that is not a valid key
            // code; such keys map to 0.
            gameAction = getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            return 0;
         }
         // 方向键与确认键
         if (gameAction == UP) {
            return 64;
         } else if (gameAction == LEFT) {
            return 16;
         } else if (gameAction == RIGHT) {
            return 32;
         } else if (gameAction == DOWN) {
            return 128;
         } else if (gameAction == FIRE) {
            return 4;
         } else {
            return 0;
         }
      }
   }

   /**
    * 获得软功能（左）对应的按键逻辑值。
    * 
    * @return 软左功能的按键逻辑值。
    */
   private final static int softLeftAction() {
      return 1;
   }

   /**
    * 获得软功能（右）对应的按键逻辑值。
    * 
    * @return 软右功能的按键逻辑值。
    */
   private final static int softRightAction() {
      return 2;
   }

   /**
    * 根据按压某一个按钮修改 keyPressedBits、keyHeldBits 等变量。
    */
   private static synchronized void updateKeyState(int bitValue, int eventKind) {
      // 如果禁止标志被打开，则不进行按键标志设置
      if (inputBlocked) {
         // From resetInput until the next updateScene, presses and releases are dropped entirely.
         return;
      }
      if ((eventKind & 1) == 1) {
         if (bitValue != 0) {
            // A press sets the held bit and the one-shot pressed bit, and resets frameCounter so
            // the hold-repeat in isKeyTapped starts again.
            keyHeldBits |= bitValue;
            keyPressedBits |= bitValue;
            // 按键按下，帧数变为0
            frameCounter = 0;
         }
      } else if ((eventKind & 2) == 2) {
         if (bitValue != 0) {
            // A release clears only the held bit; the pressed bit stays until commitKeyState, so a
            // press and release inside one frame still counts as a press.
            releasedBits |= bitValue;
            keyHeldBits &= ~bitValue;
         }
      }
   }

   /**
    * 记录当前帧的按键状态到 prevPressedBits、prevHeldBits、prevReleasedBits，并过滤短时间内重复的按键。
    */
   private static void saveKeyState() {
      // Game logic reads only these snapshots, so UI-thread input that arrives during the tick
      // does not change what the scene sees in this frame.
      prevPressedBits = keyPressedBits;
      // Stores the raw pressed bits before the repeat filter, so clearKeyBits also clears a press
      // that the filter hid.
      seenPressedBits = prevPressedBits;
      prevHeldBits = keyHeldBits;
      prevReleasedBits = releasedBits;

      // 按键计数器增加1
      frameCounter++;
      repeatCounter++;

      if (keyPressedBits != 0) {
         // An identical press within 6 frames of the last accepted one is hidden from this frame,
         // and lastPressedBits is reset, so the next identical press is accepted. E.g. A is
         // accepted, counter 0; A again at counter 3 is hidden; A at counter 4 passes.
         if (repeatCounter < 6 && keyPressedBits == lastPressedBits) {
            prevPressedBits = 0;
            lastPressedBits = 0;
            return;
         }
         repeatCounter = 0;
         lastPressedBits = keyPressedBits;
      }
   }

   /**
    * 每一个按键逻辑循环后调用，清除本帧已读取的按下和松开的标志；帧中途到达的按键留给下一帧。
    */
   private static void commitKeyState() {
      // Goes through the synchronized clearKeyBits, so the clear cannot interleave with
      // updateKeyState on the UI thread.
      clearKeyBits();
   }

   /**
    * 清除按键位信息。
    */
   private static synchronized void clearKeyBits() {
      // Clears only the bits that were read this frame: with seen = 4 and keyPressedBits = 4 | 64,
      // the 64 remains for the next frame.
      keyPressedBits &= ~seenPressedBits;
      releasedBits &= ~prevReleasedBits;
   }

   /**
    * 检测是否有按键按下，即在按键动作时被点击，或已被按下。
    */
   public static boolean hasInput() {
      // Returns true when the snapshot has any pressed, held or released bit, or when both pointer
      // coordinates differ from -1.
      if (prevPressedBits == 0 && prevHeldBits == 0 && prevReleasedBits == 0
            && (pointerX == -1 || pointerY == -1)) {
         return false;
      }
      return true;
   }

   /**
    * 清除全部按键动作，按键状态，指针位置，并在后续恢复按键之前，设置按键为锁定状态。
    */
   public static void resetInput() {
      // 清除按键状态
      clearInputState();
      // 释放指针
      resetPointer();
      // 设置按键锁定
      inputBlocked = true;
   }

   /**
    * 清除事件及按键状态。
    */
   private static void clearInputState() {
      // 变量清零
      keyPressedBits = keyHeldBits = prevPressedBits = prevHeldBits = prevReleasedBits = releasedBits = frameCounter = repeatCounter = 0;
   }

   /**
    * 复位指针信息。
    */
   private static void resetPointer() {
      // -1 marks that no pointer position is set, which hasInput tests.
      pointerX = pointerY = -1;
   }

   public final void keyPressed(int keyCode) {
      int keyBit = keyToKeyBit(keyCode);

      // # 键打开调试日志
      if (keyBit == 524288) {
         // Each press of # creates a new DebugLog, and the press is still recorded as bit 524288.
         new DebugLog();
      }

      updateKeyState(keyBit, 1);
   }

   public final void keyReleased(int keyCode) {
      int keyBit = keyToKeyBit(keyCode);

      updateKeyState(keyBit, 2);
   }

   /**
    * 按扭是否按下事件，即 <code>keyPressed(int)</code> 之后的一个循环中，其他循环下为 <code>false</code>。
    * 
    * @param testKeyBit
    *           测试的按钮键位
    * @return 如果所测的按扭键为按下后第一次循环则为 true，否则为 false
    */
   public static boolean isKeyPressed(int testKeyBit) {
      // True only in the frame whose snapshot holds the bit, and only if the repeat filter let it
      // through.
      return (prevPressedBits & testKeyBit) != 0;
   }

   /**
    * 判断相应编号的按扭当前是否已按下。
    * 
    * @param testKeyBit
    *           测试的按钮键位
    * @return 如果所测的按扭键已按下则为 true，否则为 false
    */
   public static boolean isKeyHeld(int testKeyBit) {
      // Stays true in every frame from the snapshot after the press until a snapshot after the
      // release.
      return (prevHeldBits & testKeyBit) != 0;
   }

   /**
    * Tests if the specified keys are pressed in this frame, or have been held down for more than 8 frames.
    * <p>
    * The code like follows can show how to use this method:
    * 
    * <pre>
    * if (isKeyTapped(UP)) {
    * 	activate(item);
    * }
    * </pre>
    * 
    * @param testKeyBit
    *           the keys to be tested
    * @return if the keys should be treated tapped, return <code>true</code>
    */
   public static boolean isKeyTapped(int testKeyBit) {
      // frameCounter resets on any press and rises once per snapshot, so a held key reads as
      // tapped from the ninth frame after the latest press (counter 9 > 8), about 450 ms at 50 ms
      // per frame.
      return (isKeyPressed(testKeyBit) || (isKeyHeld(testKeyBit) && (frameCounter > 8)));
   }

   public final void pointerPressed(int x, int y) {
      if (inputBlocked) {
         return;
      }

      // Touches act only inside the two 40×30 corners at the bottom of the screen, and they set
      // the same bits as the physical soft keys.
      if (isSoftLeftHit(x, y)) {
         updateKeyState(softLeftAction(), 1);
      } else if (isSoftRightHit(x, y)) {
         updateKeyState(softRightAction(), 1);
      }
   }

   public final void pointerReleased(int x, int y) {
      // Lifting the pointer clears every key bit and the pointer, and blocks input until the next
      // updateScene.
      resetInput();
   }

   public final void pointerDragged(int x, int y) {
      if (inputBlocked) {
         return;
      }
   }

   private static boolean isSoftLeftHit(int x, int y) {
      // The area is 40 wide and 30 high in the bottom-left corner; on a 240×320 screen it starts
      // at (0, 290).
      return ResourceLoader.isPointInRect(x, y, 0, screenHeight - 30, 40, 30);
   }

   private static boolean isSoftRightHit(int x, int y) {
      // The bottom-right corner; on a 240-wide screen it starts at x = 200.
      return ResourceLoader.isPointInRect(x, y, screenWidth - 40, screenHeight - 30, 40, 30);
   }

   public final void showNotify() {
      // Showing the canvas resumes the game through action 3, and hiding it pauses through action
      // 2.
      controlGame(3);
   }

   public final void hideNotify() {
      controlGame(2);
   }

   public final void paint(Graphics g) {
      // Repaints that do not come from renderFrame find mode 0 and draw nothing.
      if (repaintMode == 0) {
         return;
      }

      // 设置共用对象
      currentGraphics = g;
      // Scene code can reach g through getGraphics only while this paint call runs.
      g.setFont(font);

      g.setClip(0, 0, screenWidth, screenHeight);

      if (scene == null) {
         GraphicsUtil.fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xffffff);
      } else {
         // 重复调用当前场景的绘图函数，直到返回 0。
         int step = 0;
         // Multi-pass protocol, also used by onTick and handleAction: each call gets the step
         // returned by the previous one, and a return of 0 ends the pass.
         do {
            step = scene.render(step, repaintMode);
         } while (step != 0);
      }

      // 取消对象引用
      currentGraphics = null;
   }

   /**
    * serviceRepaints blocks until paint has run, so the mode is still set during paint and is
    * reset to 0 only afterwards.
    */
   private void renderFrame(int mode) {
      repaintMode = mode;
      repaint();
      serviceRepaints();
      repaintMode = 0;
   }

   /**
    * 绘图句柄。
    */
   public static Graphics getGraphics() {
      return currentGraphics;
   }

   public static GameScreen getScene() {
      return scene;
   }

   public static void stopGame() {
      stopped = true;
   }

   private static boolean hasPendingLoads() {
      return loadQueue.size() > 0 || releaseQueue.size() > 0 || actionQueueSize > 0;
   }

   /**
    * 处理资源释放队列、装载队列以及动作队列，直到全部完成。期间另起线程刷新画面。
    */
   private void loadQueuedResources() {
      // loading must be true before the thread starts, so its while loop in run sees it; because
      // started is already true, the thread takes the loader branch.
      loading = true;
      Thread thread = new Thread(instance);
      thread.start();
      int step = 0;
      int action = 0;

      // Runs until every action is used up and both queues are empty, releasing before loading
      // with a gc after each step; an action may queue more resources, which later passes handle.
      // A nonzero step from handleAction calls the same action again with that step.
      for (; (action < actionQueueSize) || !loadQueue.isEmpty() || !releaseQueue.isEmpty();) {
         if (!releaseQueue.isEmpty()) {
            flushReleaseQueue();
            System.gc();
         }
         if (!loadQueue.isEmpty()) {
            flushLoadQueue();
            System.gc();
         }
         if (action < actionQueueSize) {
            step = scene.handleAction(actionQueue[action], step);
            if (step == 0) {
               action++;
            }
         }
      }

      // Clears the flag and notifies under loadLock, so the loader thread wakes from its wait and
      // leaves its loop.
      synchronized (loadLock) {
         loading = false;
         loadLock.notify();
      }
      // Every queued action has been handled by now; resetInput drops keys pressed during loading.
      actionQueueSize = 0;
      resetInput();
   }

   private static void updateScene() {
      int step;
      // Input blocked by resetInput is accepted again from this tick on.
      inputBlocked = false;
      // 储存当前的按键信息
      saveKeyState();
      // 根据当前按键进行动作处理
      scene.handleKeys();
      step = 0;
      do {
         step = scene.onTick(step);
      } while (step != 0);
      // 复原按键状态
      commitKeyState();
   }

   private static void waitForResume() {
      // Only when no loads, releases or actions remain is pausePending cleared and event 3 queued;
      // otherwise the loop handles them first and comes back here. The thread then blocks until
      // controlGame(3) calls notifyAll.
      synchronized (stateLock) {
         // 如果资源读取完成，则修改状态为取消暂停。
         if (!hasPendingLoads()) {
            pausePending = false;
            // 加入事件到待决队列
            enqueueEvent(3);
         }
         // 等待修改暂停状态
         if (paused) {
            try {
               stateLock.wait();
            } catch (InterruptedException e) {
            }
         }
      }
      // Input is cleared after each wait, so keys pressed during a pause are dropped.
      resetInput();
   }

   /**
    * 得到当前屏幕的宽度。
    */
   public static int getScreenWidth() {
      return screenWidth;
   }

   /**
    * 得到当前屏幕宽度的一半。它等同于 <code>return screenWidth / 2</code>.
    */
   public static int getHalfScreenWidth() {
      return halfScreenWidth;
   }

   /**
    * 得到当前屏幕的高度。
    */
   public static int getScreenHeight() {
      return screenHeight;
   }

   public static int getHalfScreenHeight() {
      return halfScreenHeight;
   }

   private void checkSize() {
      // Event 2 is queued only once a scene exists, so the call in initGame before the scene is
      // created queues nothing.
      int w = getWidth();
      int h = getHeight();
      if (screenWidth != w || screenHeight != h) {
         screenWidth = w;
         screenHeight = h;
         halfScreenWidth = (screenWidth >> 1);
         halfScreenHeight = (screenHeight >> 1);

         if (scene != null) {
            // 向当前场景发送屏幕尺寸改变事件
            enqueueEvent(2);
         }
      }
   }

   // 由游戏场景调用
   public static void setDisplayText(int index, String text) {
      // Only the pending slot changes; the run loop copies it to the displayed slot before the
      // next render.
      pendingTexts[index] = text;
   }

   public static void clearDisplayText() {
      setDisplayText(0, null);
      setDisplayText(1, null);
   }

   /**
    * 显示提示文字。
    */
   public final static void drawDisplayText(Graphics g) {
      // Resets the clip to the full screen before drawing, so the texts show even if the scene
      // left a narrower clip.
      g.setClip(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < 2; ++i) {
         String tmp = displayedTexts[i];
         if (null != tmp) {
            GameScreen.drawButton(g, i, tmp);
         }
      }
   }

   /**
    * The key is type | idx, with the type above bit 16 (e.g. 262144 | 0); a negative idx is
    * ignored. A key is queued only once, and any pending release of it is cancelled, so in one
    * batch the load wins.
    */
   public static void queueResource(int type, int idx) {
      if (idx < 0) {
         return;
      }
      Integer val = new Integer(type | idx);
      if (!loadQueue.contains(val)) {
         loadQueue.addElement(val);
      }
      releaseQueue.removeElement(val);
   }

   public static void releaseAllLoaded() {
      // 将所有已加载的资源加入释放队列
      for (int epos = 0; epos < loadedResources.size(); ++epos) {
         // Only copies the keys; the resources are freed when flushReleaseQueue next runs.
         releaseQueue.addElement(loadedResources.elementAt(epos));
      }
   }

   private void flushLoadQueue() {
      // 全部装入
      int epos, value;
      // Keys that are already loaded are skipped; each new key is recorded in loadedResources, and
      // the queue is emptied at the end.
      for (epos = 0; epos < loadQueue.size(); ++epos) {
         Integer toload = (Integer) loadQueue.elementAt(epos);
         if (!loadedResources.contains(toload)) {
            value = toload.intValue();
            try {
               loadResource(value);
            } catch (Exception e) {
               DebugLog.logException(e, "flushLoadQueue has error: " + value);
            }
            loadedResources.addElement(toload);
         }
      }
      loadQueue.removeAllElements();
   }

   private void flushReleaseQueue() {
      // 全部释放
      int epos, value;
      // Only keys recorded as loaded are released and removed from loadedResources.
      for (epos = 0; epos < releaseQueue.size(); ++epos) {
         Integer toload = (Integer) releaseQueue.elementAt(epos);
         if (loadedResources.contains(toload)) {
            value = toload.intValue();
            try {
               releaseResource(value);
            } catch (Exception e) {
               DebugLog.logException(e, "flushReleaseQueue has error: " + value);
            }
            loadedResources.removeElement(toload);
         }
      }
      releaseQueue.removeAllElements();
   }

   private void loadResource(int toload) throws Exception {
      // Splits the key: 327680 | 5 gives type 327680 (0x50000, the same bits getImage uses) and
      // index 5, which calls loadImage(5).
      int type = toload & ~0xffff;
      toload &= 0xffff;

      switch (type) {
         case 65536:
            loadAnimation(toload);
            break;
         case 327680:
            loadImage(toload);
            break;
         case 131072:
            loadMapData(toload);
            break;
         case 262144:
            loadStrings(toload);
            break;
         case 196608:
            loadSound(toload);
            break;
      }
   }

   private void releaseResource(int toload) throws Exception {
      int type = toload & ~0xffff;
      toload &= 0xffff;

      switch (type) {
         case 65536:
            releaseAnimation(toload);
            break;
         case 327680:
            releaseImage(toload);
            break;
         case 131072:
            releaseMapData();
            break;
         case 262144:
            // Strings have no release step, so the array keeps its contents.
            break;
         case 196608:
            releaseSound(toload);
            break;
      }
   }

   // 加载声音文件
   private static void loadSound(int index) throws Exception {
      DataInputStream input = ResourceLoader.openIndexedStream("sound", index, false);
      byte[] tmp;
      int j;
      // The entry length comes from the resource index, and that many bytes are read one at a
      // time.
      tmp = new byte[j = ResourceLoader.getEntryLength(index, false)];
      for (int i = 0; i < j; ++i)
         tmp[i] = input.readByte();
      ResourceLoader.closeStream(input);

      SoundManager.loadData(index, tmp);
   }

   private static void releaseSound(int index) throws Exception {
      SoundManager.releaseData(index);
   }

   public static void playSound(int index, int loops) {
      synchronized (stateLock) {
         try {
            // Runs under stateLock, and a play request is ignored while a pause is pending, so no
            // sound starts during a pause.
            if (pausePending) {
               return;
            }
            // 加载数据
            if (SoundManager.needsLoad(index)) {
               loadSound(index);
            }
            // 播放
            SoundManager.play(index, loops);
         } catch (Exception e) {
            DebugLog.logMessage("playSound has error: " + e);
         }
      }
   }

   public static void stopSound() {
      synchronized (stateLock) {
         SoundManager.stopAll();
      }
   }

   public static void pauseAllSounds() {
      synchronized (stateLock) {
         SoundManager.pauseAll();
      }
   }

   public static void updateSoundTimer(long currentMillis) {
      synchronized (stateLock) {
         SoundManager.update(currentMillis);
      }
   }

   public static void setSoundEnabled(boolean enabled) {
      SoundManager.setEnabled(enabled);
      saveSettings();
   }

   public static boolean isSoundEnabled() {
      return SoundManager.isEnabled();
   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
      saveSettings();
   }

   /**
    * 从记录中读取声音和振动开关；没有记录时保留当前值。
    */
   public static void loadSettings() {
      // Record layout: byte 0 is the sound switch and byte 1 the vibration switch, where nonzero
      // means on; saveSettings writes this layout.
      byte[] data = ResourceLoader.loadRecord("settings");
      if (data != null) {
         SoundManager.setEnabled(data[0] != 0);
         vibrationEnabled = data[1] != 0;
      }
   }

   /**
    * 将声音和振动开关写入记录。
    */
   private static void saveSettings() {
      ResourceLoader.saveRecord("settings",
            new byte[] { (byte) (isSoundEnabled() ? 1 : 0), (byte) (vibrationEnabled ? 1 : 0) });
   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   public static void vibrate(int i) {
      if (vibrationEnabled) {
         // The value is passed to Display.vibrate as a duration in milliseconds.
         Display.getDisplay(midlet).vibrate(i);
      }
   }

   public static void resetScene() {
      // Backdrop images load at once, while string table 0 is only queued and loads on the next
      // loop pass.
      Backdrop.loadImages();

      // 加载字符串资源
      queueResource(262144, 0);
   }

   /**
    * 动画数据对象。
    */
   public static AnimationData getAnimation(int id) {
      // A synchronous load outside the queue; the key id | 0x10000 (65536, the animation type) is
      // recorded so releaseAllLoaded frees it. If loading throws, the slot stays null and null is
      // returned.
      if (animations[id] == null) {
         try {
            loadAnimation(id);
            Integer key = new Integer(id | 0x10000);
            // 加入引用池
            if (!loadedResources.contains(key)) {
               loadedResources.addElement(key);
            }
         } catch (Exception e) {
         }
      }
      return animations[id];
   }

   /**
    * 装载游戏动画对象
    */
   private static void loadAnimation(int id) throws Exception {
      // Does nothing if the animation is already loaded, so a queued load after getAnimation does
      // not read it again.
      if (animations[id] != null) {
         return;
      }
      DataInputStream dataStream = ResourceLoader.openIndexedStream("anim", id, false);
      AnimationData data = new AnimationData();
      data.load(dataStream);
      animations[id] = data;
      ResourceLoader.closeStream(dataStream);
   }

   private static void releaseAnimation(int id) throws Exception {
      animations[id].release();
      animations[id] = null;
   }

   // 加载图象数据
   private static void loadImage(int id) {
      if (images[id] != null) {
         return;
      }
      // The file name comes from the id, e.g. id 7 gives "i7.i".
      String imageFileName = "i" + id + ".i";
      images[id] = ResourceLoader.loadPngData(imageFileName);
   }

   public static Image getImage(int id) {
      if (images[id] == null) {
         loadImage(id);
         Integer key = new Integer(id | 0x50000);
         // 加入引用池
         if (!loadedResources.contains(key)) {
            loadedResources.addElement(key);
         }
      }
      return images[id];
   }

   /**
    * 图象的宽度。如果图片尚未加载，则将读入到内存中。
    */
   public static int getImageWidth(int id) {
      return getImage(id).getWidth();
   }

   public static int getImageHeight(int id) {
      return getImage(id).getHeight();
   }

   private static void releaseImage(int id) {
      // Ids beyond the 68 slots are ignored.
      if (id >= images.length) {
         return;
      }
      if (images[id] != null) {
         images[id] = null;
      }
   }

   /**
    * 装载游戏地图对象
    */
   private static void loadMapData(int id) throws Exception {
      // There is one map slot: loading replaces any earlier chart, the id only picks the file, and
      // releaseMapData ignores the index.
      DataInputStream dataStream = ResourceLoader.openIndexedStream("mdata", id, false);
      mapData = new NoteChart();
      mapData.load(dataStream);
      ResourceLoader.closeStream(dataStream);
   }

   private static void releaseMapData() throws Exception {
      mapData.clear();
      mapData = null;
   }

   /**
    * 地图数据对象。
    */
   public static NoteChart getMapData() {
      return mapData;
   }

   /**
    * 读取字符串。字符串资源使用 UTF 字符集。
    */
   private static void loadStrings(int id) throws Exception {
      // Reads exactly 24 UTF strings in order into the fixed array.
      DataInputStream dataStream = ResourceLoader.openIndexedStream("str", id, true);
      // 读字符串
      for (int i = 0; i < 24; ++i) {
         strings[i] = dataStream.readUTF();
      }
      ResourceLoader.closeStream(dataStream);
   }

   /**
    * 得到指定条目的字符串。
    * 
    * @param id
    *           字符串编号
    * @return 该编号对应的字符串，如果编号不属于数组边界，则返回一个空字符串。
    */
   public static String getString(int id) {
      // Ids out of range give an empty string; an in-range id read before the table is loaded
      // returns null.
      return (id >= 0 && id < 24) ? strings[id] : "";
   }

   public static void openUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet must exit before the request can be
         // served, so the game is stopped in that case.
         if (midlet.platformRequest(url)) {
            stopGame();
         }
      } catch (Exception e) {
      }
   }
}
