/*
 * Tests a beginner game of the minefield MIDlet through Phone, which drives the emulator with
 * keys, taps and commands and reads the canvas's private fields by reflection. Each test gets a
 * fresh emulator and game from startGame. mines and flags are the grid arrays read once at setup,
 * so later asserts see changes the game makes inside those same arrays. Cells are picked by tests
 * on the mine grid with Phone.find, so each test adapts to whatever board was dealt rather than a
 * fixed layout.
 */
package com.jalvinex.j2me.games.minefield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    private Phone phone;

    private MineCanvas canvas;

    /**
     * The canvas's mine grid, indexed [x][y]; a cell equal to MineCanvas.MINE holds a mine.
     */
    private byte[][] mines;

    /**
     * The canvas's cell-state grid, indexed [x][y]: UNKNOWN while covered, FLAGGED when flagged,
     * UNCOVERED for mines shown after a loss, otherwise the opened cell's neighbour-mine count, as
     * the asserts compare it with minesAround.
     */
    private byte[][] flags;

    @Before
    public void startGame() {
        phone = Phone.start();
        // Start Game is a splash command, and Phone.command only finds commands of the current
        // screen, so the splash must be showing first.
        phone.await(Splash.class);
        canvas = phone.startGame();
        mines = Phone.mines(canvas);
        flags = Phone.flags(canvas);
    }

    @Test
    public void startGameOpensABeginnerBoard() throws Exception {
        assertEquals(9, canvas.curNumCellsX);
        assertEquals(9, canvas.curNumCellsY);
        assertEquals(10, Phone.bombsLeft(canvas));
        assertEquals(0, canvas.timeElapsed);
        // Ten mines on 81 cells, and no cell opened or flagged yet.
        assertEquals(10, Phone.count(mines, MineCanvas.MINE));
        assertEquals(81, Phone.count(flags, MineCanvas.UNKNOWN));
        // Minimising and restoring the emulator's window pauses and resumes the MIDlet
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        // settle lets the resume run on the display thread before the screen is checked; the same
        // canvas must come back, not the splash.
        phone.settle();
        assertSame(canvas, phone.current());
    }

    @Test
    public void keysMoveTheBlinkingSelectionAndItStopsAtTheEdges() {
        // The selection starts at (0, 0), so left and up would leave the board and the selection
        // stays put.
        phone.key(Phone.LEFT);
        phone.key(Phone.UP);
        assertSelection(0, 0);
        // Keys 6 and 8 move right and down like the arrows, and 2 and 4 move down and left, back
        // to (0, 0).
        phone.key(Canvas.KEY_NUM6);
        phone.key(Canvas.KEY_NUM8);
        assertSelection(1, 1);
        phone.key(Canvas.KEY_NUM2);
        phone.key(Canvas.KEY_NUM4);
        assertSelection(0, 0);
        phone.moveTo(canvas, 8, 8);
        phone.key(Phone.RIGHT);
        phone.key(Phone.DOWN);
        assertSelection(8, 8);
        // The box's visibility flips by itself over time; waiting for it to change shows the
        // selection blinks.
        boolean shown = canvas.drawSelectionBox;
        Phone.await(() -> canvas.drawSelectionBox != shown);
    }

    @Test
    public void aBoardLargerThanTheScreenScrollsWithTheSelection() {
        // Menu returns to the splash so a level can be chosen; index 1 gives the 16 by 16 board
        // the counts below use.
        phone.command("Menu");
        phone.await(Splash.class);
        MineCanvas large = phone.chooseLevel(1);
        // The HUD covers the board below the view, and a tap on it opens no cell
        phone.tap(8, (Short) Phone.read(large, "hudStartY") + 1);
        // All 256 cells are still covered after the tap on the HUD.
        assertEquals(256, Phone.count(Phone.flags(large), MineCanvas.UNKNOWN));
        phone.moveTo(large, 15, 15);
        // Cells are 16 pixels, so the board spans 256 pixels each way; at (15, 15) it must scroll
        // until its far edge fits, e.g. boardStartX at most the width minus 256.
        Phone.await(() -> start(large, "X") + 16 * 16 <= large.getWidth()
                && start(large, "Y") + 16 * 16 <= (Short) Phone.read(large, "viewHeight"));
        phone.moveTo(large, 0, 0);
        Phone.await(() -> start(large, "X") == 0 && start(large, "Y") == 0);
    }

    /**
     * Reads boardStartX or boardStartY, the board's pixel offset on that axis, stored as a short.
     */
    private static short start(MineCanvas canvas, String axis) {
        return (Short) Phone.read(canvas, "boardStart" + axis);
    }

    @Test
    public void keyOneUncoversTheSelectedCellWithItsCount() {
        // A safe cell with at least one mine around it, so its flag value after opening must equal
        // that count.
        int[] cell = Phone.find(canvas, (x, y) -> mines[x][y] != MineCanvas.MINE
                && Phone.minesAround(canvas, x, y) > 0);
        phone.moveTo(canvas, cell[0], cell[1]);
        phone.key(Canvas.KEY_NUM1);
        assertEquals(Phone.minesAround(canvas, cell[0], cell[1]), flags[cell[0]][cell[1]]);
        assertEquals(MineCanvas.PLAYING, canvas.currentMode);
    }

    @Test
    public void aTappedZeroOpensItsNeighboursWithTheirCounts() {
        int[] zero = Phone.find(canvas, this::isZero);
        // The test fails rather than skipping if the dealt board has no zero.
        assertNotNull(zero);
        // The border's last pixel column and row lie outside every cell
        phone.tap((Short) Phone.read(canvas, "boardEndX") - 1,
                (Short) Phone.read(canvas, "boardEndY") - 1);
        // Opening a zero must open every neighbour; the loops after check that every opened cell,
        // whether tapped or opened by spreading, is safe and shows its true count.
        phone.tapCell(canvas, zero[0], zero[1]);
        for (int[] c : Phone.neighbours(canvas, zero[0], zero[1])) {
            assertTrue(flags[c[0]][c[1]] != MineCanvas.UNKNOWN);
        }
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (flags[x][y] != MineCanvas.UNKNOWN) {
                    assertFalse(mines[x][y] == MineCanvas.MINE);
                    assertEquals(Phone.minesAround(canvas, x, y), flags[x][y]);
                }
            }
        }
    }

    @Test
    public void steppingOnAMineEndsTheGameShowingAllMines() {
        int[] mine = Phone.find(canvas, (x, y) -> mines[x][y] == MineCanvas.MINE);
        phone.moveTo(canvas, mine[0], mine[1]);
        // FIRE opens the selected cell, here a mine, which loses the game.
        phone.key(Phone.FIRE);
        assertEquals(MineCanvas.GAMEOVER, canvas.currentMode);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (mines[x][y] == MineCanvas.MINE) {
                    assertEquals(MineCanvas.UNCOVERED, flags[x][y]);
                }
            }
        }
        assertTrue(phone.commands().contains("Restart"));
    }

    @Test
    public void keyNineFlagsAndUnflagsACoveredCell() {
        phone.key(Canvas.KEY_NUM9);
        assertEquals(MineCanvas.FLAGGED, flags[0][0]);
        assertEquals(9, Phone.bombsLeft(canvas));
        phone.key(Canvas.KEY_NUM9);
        assertEquals(MineCanvas.UNKNOWN, flags[0][0]);
        assertEquals(10, Phone.bombsLeft(canvas));
    }

    @Test
    public void keySevenOnAFullyFlaggedCountOpensTheNeighbours() {
        int[] count = countWithCoveredNeighbours();
        // The count is nonzero, so the tap opens only that cell, as the refused-chord test's 80
        // covered cells also relies on.
        phone.tapCell(canvas, count[0], count[1]);
        chordWithItsMinesFlagged(count);
        // After the chord every neighbour is either a mine or no longer covered.
        for (int[] c : Phone.neighbours(canvas, count[0], count[1])) {
            assertTrue(mines[c[0]][c[1]] == MineCanvas.MINE
                    || flags[c[0]][c[1]] != MineCanvas.UNKNOWN);
        }
    }

    @Test
    public void aChordIsRefusedWhileFlagsAreFewerThanMines() {
        int[] count = countWithCoveredNeighbours();
        phone.tapCell(canvas, count[0], count[1]);
        // With no flags placed, key 7 opens nothing: 80 of 81 cells stay covered, only the tapped
        // count being open.
        phone.key(Canvas.KEY_NUM7);
        assertEquals(80, Phone.count(flags, MineCanvas.UNKNOWN));
    }

    @Test
    public void aChordNextToAMisplacedFlagSetsOffTheMine() {
        // The count needs at least as many safe neighbours as mines so every flag can go on a safe
        // cell; e.g. a count of 2 needs 4 or more neighbours.
        int[] count = Phone.find(canvas, (x, y) -> mines[x][y] != MineCanvas.MINE
                && Phone.minesAround(canvas, x, y) > 0
                && 2 * Phone.minesAround(canvas, x, y) <= Phone.neighbours(canvas, x, y).size());
        phone.tapCell(canvas, count[0], count[1]);
        int misplaced = Phone.minesAround(canvas, count[0], count[1]);
        for (int[] c : Phone.neighbours(canvas, count[0], count[1])) {
            // The && short circuit decrements misplaced only for safe cells, so flags stop once
            // there are as many as the count's mines.
            if (mines[c[0]][c[1]] != MineCanvas.MINE && misplaced-- > 0) {
                phone.moveTo(canvas, c[0], c[1]);
                phone.key(Canvas.KEY_NUM9);
            }
        }
        phone.moveTo(canvas, count[0], count[1]);
        phone.key(Canvas.KEY_NUM7);
        // With a full set of flags all on safe cells, the chord opens the real mines and the game
        // is lost.
        assertEquals(MineCanvas.GAMEOVER, canvas.currentMode);
    }

    @Test
    public void aChordThatOpensTheLastSafeCellClearsTheBoard() {
        // A safe cell with no zero around it stays covered until the chord next to it opens it
        int[] last = Phone.find(canvas, (x, y) -> mines[x][y] != MineCanvas.MINE
                && Phone.neighbours(canvas, x, y).stream().noneMatch(c -> isZero(c[0], c[1]))
                && Phone.minesAround(canvas, x, y) < Phone.neighbours(canvas, x, y).size());
        // The first safe neighbour of last serves as the count to chord; since no neighbour of
        // last is a zero, it is a nonzero count.
        int[] count = Phone.neighbours(canvas, last[0], last[1]).stream()
                .filter(c -> mines[c[0]][c[1]] != MineCanvas.MINE).findFirst().get();
        // Opens every other safe cell; spreading from zeros cannot reach last because none of its
        // neighbours is a zero, so last alone stays covered.
        phone.tapSafeCells(canvas, (x, y) -> x == last[0] && y == last[1]);
        chordWithItsMinesFlagged(count);
        assertEquals(MineCanvas.COMPLETED, canvas.currentMode);
    }

    /** Flags the mines around the count, then chords it with key 7. */
    private void chordWithItsMinesFlagged(int[] count) {
        for (int[] c : Phone.neighbours(canvas, count[0], count[1])) {
            if (mines[c[0]][c[1]] == MineCanvas.MINE) {
                phone.moveTo(canvas, c[0], c[1]);
                phone.key(Canvas.KEY_NUM9);
            }
        }
        // Flagging moved the selection, so it must be brought back onto the count before key 7
        // chords it.
        phone.moveTo(canvas, count[0], count[1]);
        phone.key(Canvas.KEY_NUM7);
    }

    /**
     * A safe cell with no mine around it, whose opening spreads to its neighbours.
     */
    private boolean isZero(int x, int y) {
        return mines[x][y] != MineCanvas.MINE && Phone.minesAround(canvas, x, y) == 0;
    }

    @Test
    public void theTimeCountsWhilePlayingAndStopsAtTheEnd() {
        // Waiting for a first tick separates a stopped clock from one that has not started yet.
        Phone.await(() -> canvas.timeElapsed >= 1);
        int[] mine = Phone.find(canvas, (x, y) -> mines[x][y] == MineCanvas.MINE);
        phone.tapCell(canvas, mine[0], mine[1]);
        int time = canvas.timeElapsed;
        try {
            // Sleeps rather than awaiting, because the test needs the value to stay the same for
            // 1200 milliseconds, not to change.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(time, canvas.timeElapsed);
    }

    @Test
    public void restartDealsANewBoardAndResetsTheCounters() {
        // A flag and a loss first give Restart a lower bombsLeft, a flagged cell and an ended game
        // to reset.
        phone.key(Canvas.KEY_NUM9);
        int[] mine = Phone.find(canvas, (x, y) -> mines[x][y] == MineCanvas.MINE);
        phone.tapCell(canvas, mine[0], mine[1]);
        phone.command("Restart");
        assertEquals(MineCanvas.PLAYING, canvas.currentMode);
        assertEquals(10, Phone.bombsLeft(canvas));
        assertEquals(0, canvas.timeElapsed);
        // flags was read at setup, so this holds only if restart resets that same array in place.
        assertEquals(81, Phone.count(flags, MineCanvas.UNKNOWN));
        assertSelection(0, 0);
        assertFalse(phone.commands().contains("Restart"));
    }

    /** A count with a neighbour that is no mine, for a chord to open. */
    private int[] countWithCoveredNeighbours() {
        // A nonzero count with fewer mines than neighbours, so at least one neighbour is safe.
        return Phone.find(canvas, (x, y) -> mines[x][y] != MineCanvas.MINE
                && Phone.minesAround(canvas, x, y) > 0
                && Phone.minesAround(canvas, x, y) < Phone.neighbours(canvas, x, y).size());
    }

    private void assertSelection(int x, int y) {
        // selectionX and selectionY are byte fields, read boxed as Byte and unboxed before
        // comparing with the int.
        assertEquals(x, (byte) (Byte) Phone.read(canvas, "selectionX"));
        assertEquals(y, (byte) (Byte) Phone.read(canvas, "selectionY"));
    }
}
