import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real game in MicroEmulator's headless host, in this JVM, and presses keys on its
 * canvas. The game starts once per JVM, so each test class that uses it runs in a fork of its own.
 */
public abstract class GameHarness {

    protected static final int SOFT_LEFT = -6;
    protected static final int SOFT_RIGHT = -7;

    protected static DisplayMetrics canvas;

    protected static void startGame() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the game's classes the same ones whose statics the
                // tests read. The record store lives in memory, so each run starts without saved
                // data.
                Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "CMIDlet" });
            }
        });
        // Daemon, so the host thread does not keep the JVM alive once the tests finish.
        host.setDaemon(true);
        host.start();
        waitFor("the game scene", new Callable<Boolean>() {
            public Boolean call() {
                return DisplayMetrics.midlet != null && DisplayMetrics.getScene() != null;
            }
        });
        canvas = (DisplayMetrics) get(DisplayMetrics.class, "instance");
        // In-process, the host at times drops the game's first setCurrent, made while it is still
        // starting the MIDlet; the game is then running but not shown.
        Thread.sleep(1000);
        if (current() != canvas) {
            Display.getDisplay(DisplayMetrics.midlet).setCurrent(canvas);
        }
    }

    /** Starts the game and answers the sound and vibration prompts until the main menu shows. */
    protected static void startToMainMenu(final int soundKey, final int vibrationKey) throws Exception {
        startGame();
        waitSoundPrompt();
        press(soundKey);
        // Page 1 is the vibration prompt; page 3 is the main menu.
        waitPage(1);
        press(vibrationKey);
        waitPage(3);
    }

    protected static void waitSoundPrompt() throws Exception {
        waitFor("the sound prompt", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scene().state == 1 && ((Integer) get(scene(), "pageTick")).intValue() == 24;
            }
        });
    }

    protected static void waitGameEnd() throws Exception {
        waitFor("the game to end", new Callable<Boolean>() {
            public Boolean call() {
                return DisplayMetrics.getScene() == null;
            }
        });
    }

    /** The platform hides the game, then shows it again. */
    protected static void hideAndShow() throws Exception {
        // Called directly on the canvas, as the platform would.
        canvas.hideNotify();
        Thread.sleep(200);
        canvas.showNotify();
    }

    protected static Displayable current() {
        return Display.getDisplay(DisplayMetrics.midlet).getCurrent();
    }

    protected static GameScreen scene() {
        return DisplayMetrics.getScene();
    }

    protected static MainMenu menu() throws Exception {
        return (MainMenu) get(scene(), "menu");
    }

    protected static int page() throws Exception {
        return menu().screen;
    }

    protected static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Presses and releases a key, leaving the game time to read it. The game drops the same key
     * pressed again within 6 frames of its last press or of a page change, so this waits them out.
     */
    protected static void press(int keyCode) throws Exception {
        waitKeyFrames();
        canvas.keyPressed(keyCode);
        // The pauses let the game run frames between the press and the release, so both are read.
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    protected static void waitKeyFrames() throws Exception {
        waitFor("6 frames since the last key", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get(DisplayMetrics.class, "repeatCounter")).intValue() > 6;
            }
        });
    }

    protected static void waitPage(final int page) throws Exception {
        waitFor("menu page " + page, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return menu().active && page() == page;
            }
        });
    }

    /** Opens the main menu entry at the given index and waits for its page. */
    protected static void openMenuEntry(int index, int page) throws Exception {
        waitPage(3);
        // Eight presses cover every entry of a wrapping menu of up to eight entries. If the index
        // is never reached, waitPage below fails.
        for (int i = 0; i < 8 && menu().cursor != index; i++) {
            // A right press is ignored until the menu dancer is on sequence 2, so each press waits
            // for it.
            waitDancerIdle();
            press(key(Canvas.RIGHT));
        }
        waitDancerIdle();
        press(key(Canvas.FIRE));
        waitPage(page);
    }

    protected static void waitDancerIdle() throws Exception {
        waitFor("the menu dancer's idle sequence", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((SpriteAnimator[]) get(menu(), "animators"))[0].animIndex == 2;
            }
        });
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each wait gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + " (shown " + current() + ", state " + scene().state + ", page " + page()
                + ", paused " + get(DisplayMetrics.class, "paused") + ")");
    }

    protected static Field field(Class type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that class itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field, static when target is a Class. */
    protected static Object get(Object target, String name) throws Exception {
        if (target instanceof Class) {
            return field((Class) target, name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof Class) {
            field((Class) target, name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /** Calls a private method, static when target is a Class. */
    protected static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        // A Class target means a static method, invoked with a null receiver.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }
}
