package com.jalvinex.j2me.games.minefield;

import java.util.TimerTask;

/**
 * Runs on the Timer thread every 50 ms and advances the game only while enabled and PLAYING.
 */
public class MinesAnimator extends TimerTask {

    private MineCanvas mineCanvas;
    private boolean enabled;

    public MinesAnimator(MineCanvas aMineCanvas) {
        mineCanvas = aMineCanvas;
        enabled = false;
        mineCanvas.lastEventTime = System.currentTimeMillis();
    }

    /**
     * Update MineField animations and keyboard events while enabled and the
     * game is being played.
     */
    public void run() {
        if (enabled && mineCanvas.currentMode == MineCanvas.PLAYING) {
            mineCanvas.updateWorld();
        }
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
