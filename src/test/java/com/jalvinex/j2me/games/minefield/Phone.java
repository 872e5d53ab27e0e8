package com.jalvinex.j2me.games.minefield;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and works it as a user would: by commands,
 * keys and taps. Private state is only read, by reflection.
 */
class Phone {

    /** MicroEmulator's key codes of the navigation keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    MinefieldMidlet midlet;

    static Phone start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/midlet/MANIFEST.MF", MinefieldMidlet.class.getName()});
        Phone phone = new Phone();
        phone.midlet = (MinefieldMidlet) MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    /** Starts the MIDlet once more in the same emulator, as a user does after quitting. */
    void startAgain() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (MinefieldMidlet) MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    <T> T await(Class<T> type) {
        await(() -> type.isInstance(current()));
        return type.cast(current());
    }

    List<String> commands() {
        List<String> labels = new ArrayList<String>();
        Vector<?> commands = access().getCurrentUI().getCommandsUI();
        for (Object c : commands) {
            labels.add(((CommandUI) c).getCommand().getLabel());
        }
        return labels;
    }

    /** Chooses a command of the current screen, as from the soft key menu. */
    void command(String label) {
        for (Object c : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) c).getCommand();
            if (command.getLabel().equals(label)) {
                access().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label + " in " + commands());
    }

    MineCanvas startGame() {
        command("Start Game");
        return await(MineCanvas.class);
    }

    /** Chooses the level at this index of the Difficulty Level list, which starts its game. */
    MineCanvas chooseLevel(int index) {
        command("Difficulty Level");
        await(javax.microedition.lcdui.List.class);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
        return await(MineCanvas.class);
    }

    /** Presses a key and waits until the game's next tick has taken it. */
    void key(int keyCode) {
        access().keyPressed(keyCode);
        settle();
    }

    void tap(int x, int y) {
        access().pointerPressed(x, y);
        settle();
    }

    /** Waits until the screen changes and the key or tap events already queued have run. */
    void settle() {
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            assertTrue(handled.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (current() instanceof MineCanvas) {
            MineCanvas canvas = (MineCanvas) current();
            await(() -> canvas.inputBuffer == -1);
        }
    }

    /** Taps the centre of cell (x, y) of the board. */
    void tapCell(MineCanvas canvas, int x, int y) {
        tap(((Short) read(canvas, "boardStartX")) + x * 16 + 8,
                ((Short) read(canvas, "boardStartY")) + y * 16 + 8);
    }

    /** Taps covered cells with no mine, but for those left out, until none is left. */
    void tapSafeCells(MineCanvas canvas, CellTest leftOut) {
        byte[][] mines = mines(canvas);
        byte[][] flags = flags(canvas);
        int[] cell;
        while ((cell = find(canvas, (x, y) -> mines[x][y] != MineCanvas.MINE
                && flags[x][y] == MineCanvas.UNKNOWN && !leftOut.holds(x, y))) != null) {
            tapCell(canvas, cell[0], cell[1]);
        }
    }

    /** Moves the selection with the arrow keys. */
    void moveTo(MineCanvas canvas, int x, int y) {
        while ((Byte) read(canvas, "selectionX") < x) {
            key(RIGHT);
        }
        while ((Byte) read(canvas, "selectionX") > x) {
            key(LEFT);
        }
        while ((Byte) read(canvas, "selectionY") < y) {
            key(DOWN);
        }
        while ((Byte) read(canvas, "selectionY") > y) {
            key(UP);
        }
    }

    static byte[][] mines(MineCanvas canvas) {
        return (byte[][]) read(canvas, "minePosition");
    }

    static byte[][] flags(MineCanvas canvas) {
        return (byte[][]) read(canvas, "flagPosition");
    }

    static int bombsLeft(MineCanvas canvas) {
        return (Byte) read(canvas, "bombsLeft");
    }

    static int count(byte[][] grid, byte value) {
        int n = 0;
        for (byte[] column : grid) {
            for (byte cell : column) {
                n += cell == value ? 1 : 0;
            }
        }
        return n;
    }

    /** The first cell, column first, for which the test holds. */
    static int[] find(MineCanvas canvas, CellTest test) {
        for (int x = 0; x < canvas.curNumCellsX; x++) {
            for (int y = 0; y < canvas.curNumCellsY; y++) {
                if (test.holds(x, y)) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    interface CellTest {
        boolean holds(int x, int y);
    }

    /** The cells around (x, y) that lie on the board. */
    static List<int[]> neighbours(MineCanvas canvas, int x, int y) {
        List<int[]> cells = new ArrayList<int[]>();
        for (int cx = x - 1; cx <= x + 1; cx++) {
            for (int cy = y - 1; cy <= y + 1; cy++) {
                if ((cx != x || cy != y) && cx >= 0 && cy >= 0 && cx < canvas.curNumCellsX
                        && cy < canvas.curNumCellsY) {
                    cells.add(new int[] {cx, cy});
                }
            }
        }
        return cells;
    }

    /** Neighbouring mines of (x, y), counted from the mine grid. */
    static int minesAround(MineCanvas canvas, int x, int y) {
        byte[][] mines = mines(canvas);
        int n = 0;
        for (int[] c : neighbours(canvas, x, y)) {
            n += mines[c[0]][c[1]] == MineCanvas.MINE ? 1 : 0;
        }
        return n;
    }

    static Object read(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
