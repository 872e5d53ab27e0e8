/*
 * Tests the splash menu of the minefield MIDlet: its start sequence, each command it offers, and
 * the screens those commands lead to and back from. Each test starts a fresh emulator and keeps
 * the first splash shown, so it can check whether Back returns that same object or a new splash is
 * made.
 */
package com.jalvinex.j2me.games.minefield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private Phone phone;

    private Splash splash;

    @Before
    public void start() {
        phone = Phone.start();
        splash = phone.await(Splash.class);
    }

    @Test
    public void startShowsTheLogoThenTheSplashWithItsCommands() {
        // The splash starts in its logo state and moves to its menu state by itself.
        assertEquals(Splash.LOGO, splash.status);
        Phone.await(() -> splash.status == Splash.SPLASH);
        assertEquals(Arrays.asList("Start Game", "Difficulty Level", "High Scores", "Help", "About",
                "Quit"), phone.commands());
    }

    @Test
    public void aDifficultyChoiceSetsTheLevelAndStartsItsGame() {
        assertEquals("Intermediate", splash.difficultyList.getString(1));
        MineCanvas canvas = phone.chooseLevel(2);
        assertEquals(2, phone.midlet.difficultyLevel);
        // Level 2 is a 30 by 16 board with 99 mines.
        assertEquals(30, canvas.curNumCellsX);
        assertEquals(16, canvas.curNumCellsY);
        assertEquals(99, Phone.count(Phone.mines(canvas), MineCanvas.MINE));
    }

    @Test
    public void highScoresShowTheTableAndBackReturns() {
        phone.command("High Scores");
        assertSame(phone.midlet.highScore, phone.await(HighScore.class));
        phone.command("Back");
        assertSame(splash, phone.await(Splash.class));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() {
        phone.command("Help");
        assertTrue(text(phone.await(Form.class)).contains("number 9 key to flag"));
        phone.command("Back");
        assertSame(splash, phone.await(Splash.class));
        phone.command("About");
        assertTrue(text(phone.await(Form.class)).startsWith("Minefield version 1.0.0 "));
        phone.command("Back");
        assertSame(splash, phone.await(Splash.class));
    }

    @Test
    public void menuStopsTheGameAndShowsTheSplashAgain() {
        phone.startGame();
        phone.command("Menu");
        Splash menu = phone.await(Splash.class);
        // Menu from a game builds a new splash, already in its menu state, and clears the midlet's
        // timer.
        assertNotSame(splash, menu);
        assertEquals(Splash.SPLASH, menu.status);
        assertNull(phone.midlet.timer);
        assertTrue(phone.commands().contains("Start Game"));
    }

    @Test
    public void quitDestroysTheMidlet() {
        phone.command("Quit");
        // After Quit the emulator no longer runs this MIDlet, and its static instance field is
        // cleared.
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof MinefieldMidlet));
        assertNull(Phone.read(phone.midlet, "instance"));
    }

    private static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }
}
