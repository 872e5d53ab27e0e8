package com.jalvinex.j2me.games.minefield;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The static instance lets quit and restart reach the running MIDlet.
 */
public class MinefieldMidlet extends MIDlet {

    /**
     * Indexed by difficultyLevel, in the same order as the MineCanvas size tables.
     */
    public static final String[] DIFFICULTY_STRINGS = {"Beginner", "Intermediate", "Expert"};

    public static String VERSION = "";

    // Midlet instance
    private static MinefieldMidlet instance = null;

    // Game canvas
    MineCanvas mineCanvas;

    // Animation thread
    MinesAnimator animator;

    // HighScore object
    public HighScore highScore;

    // Standard Timer
    Timer timer = null;

    // Game difficulty level
    int difficultyLevel = 0;

    /**
     * Constructor. Stores the instance and creates the high score object.
     */
    public MinefieldMidlet() {
        instance = this;
        highScore = new HighScore(this);
    }

    /**
     * Startup every new MinefieldMidlet. A resume after pauseApp keeps the screen that was shown.
     */
    protected void startApp() {

        // Read application properties
        VERSION = getAppProperty("MIDlet-Version");

        // Startup splash screen
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(new Splash(this, Splash.LOGO));
        }
    }

    /**
     * Cleanup MIDlet before destroy.
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Maybe any cleanup before pausing MIDlet.
     */
    protected void pauseApp() {
    }

    /**
     * Quits the midlet.
     */
    public static void quit() {
        // The timer is cancelled before destroying so no animator tick runs afterwards.
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Stops the running game and returns to the splash screen.
     */
    public static void restart() {
        // Cancelling the timer stops the old animator. startMineCanvas builds a fresh canvas,
        // animator and timer.
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.mineCanvas = null;
        instance.animator = null;
        System.gc();
        Display.getDisplay(instance).setCurrent(new Splash(instance, Splash.SPLASH));
    }

    /**
     * Starts minefield game.
     */
    public void startMineCanvas() {

        // Start
        try {
            // The canvas must exist before the animator, whose constructor writes lastEventTime.
            // The animator starts disabled until showNotify.
            mineCanvas = new MineCanvas(this);
            animator = new MinesAnimator(mineCanvas);
            timer = new Timer();
            timer.schedule(animator, 50, 50); // beat every 50 ms
            Display.getDisplay(this).setCurrent(mineCanvas);
        } catch (Exception e) {
            Alert alert = new Alert("Exception:", e.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert,
                    new Splash(this, Splash.SPLASH));
        }
    }
}
