/*
 * Tests the high score table of the minefield MIDlet: reaching it by clearing a board, ranking
 * times per level, storing them in the MinesHighScore record store and handling names. Each test
 * starts a fresh emulator, whose record store Phone.start keeps in memory, and waits for the
 * splash. Scores come either from play or from calling processNewScore directly; a name is then
 * typed into the form's first item and OK is chosen.
 */
package com.jalvinex.j2me.games.minefield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest {

    private Phone phone;

    @Before
    public void start() {
        phone = Phone.start();
        phone.await(Splash.class);
    }

    @Test
    public void aClearedBoardAsksForTheNameAndStoresTheTime() throws Exception {
        MineCanvas canvas = phone.startGame();
        // Leaving no cell out, every safe cell is opened, which clears the board.
        phone.tapSafeCells(canvas, (x, y) -> false);
        assertEquals(MineCanvas.COMPLETED, canvas.currentMode);
        enterName("Alice");
        assertSame(phone.midlet.highScore, phone.await(HighScore.class));
        // Record 1 holds the name's bytes and record 2 the time as a big-endian int, as score
        // reads it.
        RecordStore store = RecordStore.openRecordStore("MinesHighScore", false);
        assertEquals("Alice", new String(store.getRecord(1)));
        assertEquals(canvas.timeElapsed, score(store, 2));
        store.closeRecordStore();
    }

    @Test
    public void theTimesOfALevelAreRankedAndReadBackAfterARestart() {
        MineCanvas canvas = phone.chooseLevel(1);
        // Level 1's three times go into its part of the table in arrival order 50, 30, 40.
        newScore(50, "A", canvas);
        newScore(30, "B", canvas);
        newScore(40, "C", canvas);
        // Back, Menu and Quit end the MIDlet so the restart below must read the table from the
        // store.
        phone.command("Back");
        phone.await(MineCanvas.class);
        phone.command("Menu");
        phone.await(Splash.class);
        phone.command("Quit");

        // Restarting in the same emulator keeps the in-memory store.
        phone.startAgain();
        phone.await(Splash.class);
        HighScore table = phone.midlet.highScore;
        // Twelve slots, four per level in level order, with Empty. and 999 for unused ones; level
        // 1 owns slots 4 to 7, ranked fastest first: 30, 40, 50.
        assertArrayEquals(new String[] {"Empty.", "Empty.", "Empty.", "Empty.", "B", "C", "A",
                "Empty.", "Empty.", "Empty.", "Empty.", "Empty."}, table.highScoreNames);
        assertArrayEquals(new int[] {999, 999, 999, 999, 30, 40, 50, 999, 999, 999, 999, 999},
                table.highScores);
    }

    @Test
    public void anEmptyNameIsKeptAsOneSpace() {
        // With no game started the splash is passed as the screen, and the time takes level 0's
        // first slot.
        newScore(7, "", phone.current());
        assertEquals(" ", phone.midlet.highScore.highScoreNames[0]);
    }

    @Test
    public void aTimeNotBetterThanTheLevelsFourKeepsTheBoard() {
        MineCanvas canvas = phone.startGame();
        phone.midlet.highScore.processNewScore(999, canvas);
        phone.settle();
        assertSame(canvas, phone.current());
        // 999 does not beat an empty slot's 999, so no name form appears and the canvas stays
        // current.
        assertEquals(999, phone.midlet.highScore.highScores[3]);
    }

    private void newScore(int time, String name, Displayable shown) {
        phone.midlet.highScore.processNewScore(time, shown);
        enterName(name);
        phone.await(HighScore.class);
    }

    private void enterName(String name) {
        ((TextField) phone.await(Form.class).get(0)).setString(name);
        phone.command("OK");
    }

    private static int score(RecordStore store, int id) throws RecordStoreException, IOException {
        // Reads the record's bytes as one big-endian int.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt();
    }
}
