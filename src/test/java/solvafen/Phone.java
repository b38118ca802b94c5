/*
 * Runs Solvafen in headless MicroEmulator and drives it the way a phone would. start launches a
 * fresh MIDlet and stores it and its canvas in the static fields, which every other helper uses,
 * so start must come first. run executes code on the event thread and waits for it; key and await
 * are built on run, and the job helpers chain key and await to reach common screens. psm and
 * terrain build packed map bytes for PackedBitmap.
 */
package solvafen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts Solvafen in MicroEmulator's headless mode, as a phone would, and hands keys to its
 * canvas on the emulator's event thread.
 */
final class Phone {

    /**
     * Standard MIDP key codes for digit 5, the star key and digit 7.
     */
    static final int FIRE = 53, STAR = 42, QUIT = 55;

    /**
     * Set by start; await compares it with the current instance to know whether the event thread
     * belongs to this MIDlet.
     */
    static Solvafen midlet;
    static GameCanvas game;

    /** A fresh MIDlet with an empty record store, showing its menu. */
    static GameCanvas start() throws Exception {
        // The earlier instance is kept so that the wait below accepts only the newly started one.
        Solvafen previous = Solvafen.getInstance();
        // Uses an in-memory record store, so each start begins with empty saved data.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "solvafen.Solvafen"});
        await("the MIDlet", () -> Solvafen.getInstance() != previous
                && Display.getDisplay(Solvafen.getInstance()).getCurrent() instanceof GameCanvas);
        midlet = Solvafen.getInstance();
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        await("the menu", () -> game.state == 16);
        return game;
    }

    /** Runs on the event thread, serialized with paint, and waits for it. */
    static void run(Runnable action) throws Exception {
        // A failure caught on the event thread is carried out through the array and rethrown on
        // the test thread, so the test fails where it called; the wait is capped at 30 seconds.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        assertTrue("event thread", done.await(30, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases each key; a name such as "LEFT" stands for that game action. */
    static void key(Object... keys) throws Exception {
        for (Object k : keys) {
            // An Integer is a raw key code; a String names a Canvas game-action field such as
            // LEFT, which getKeyCode turns into this canvas's key code.
            int code = k instanceof Integer ? (Integer) k : game.getKeyCode(Canvas.class.getField((String) k).getInt(null));
            // Holding the canvas lock over both keeps the frame loop out between press and
            // release, so each key is whole.
            run(() -> {
                synchronized (game) {
                    game.keyPressed(code);
                    game.keyReleased(code);
                }
            });
        }
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            boolean[] met = new boolean[1];
            // Before start has set midlet, or after this MIDlet has ended, there is no event
            // thread of its own to use, so the condition is checked on the test thread.
            if (midlet == null || Solvafen.getInstance() != midlet) {
                met[0] = condition.getAsBoolean();
            } else {
                run(() -> met[0] = condition.getAsBoolean());
            }
            if (met[0]) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Fire on a briefing, once its first second has passed. */
    static void fireAfterSecond() throws Exception {
        // 1200 ms exceeds the one second in which a fresh page ignores fire.
        Thread.sleep(1200);
        key(FIRE);
    }

    /** "Новая игра" from the menu, then level 0 started from its briefing. */
    static void newGame() throws Exception {
        key(FIRE);
        await("the briefing", () -> game.state == 17);
        fireAfterSecond();
        await("the map", () -> game.screenMode == 14);
    }

    /** Closes the command menu that the release of the briefing's fire opens over unit 0. */
    static void closeCommandMenu() throws Exception {
        await("the command menu", () -> game.state == 4);
        // Digit key 8 steps down the commands until command 3 is highlighted; FIRE then closes the
        // menu.
        while (game.commands[game.commandIndex] != 3) {
            key(56);
        }
        key(FIRE);
        await("the map", () -> game.state == 0);
    }

    static void moveCursorTo(int x, int y) throws Exception {
        // Each axis gets at most 40 presses: digit keys 6 and 4 move x, 8 and 2 move y, and the
        // assert reports a cell that was not reached.
        for (int i = 0; i < 40 && game.cameraX + game.cursorX != x; i++) {
            key(game.cameraX + game.cursorX < x ? 54 : 52);
        }
        for (int i = 0; i < 40 && game.cameraY + game.cursorY != y; i++) {
            key(game.cameraY + game.cursorY < y ? 56 : 50);
        }
        assertTrue("cursor on " + x + "," + y, game.cameraX + game.cursorX == x && game.cameraY + game.cursorY == y);
    }

    /** Removes a side's units from the roster and the map. */
    static void clearSide(boolean enemy) throws Exception {
        run(() -> {
            for (int slot = 0; slot < 21; slot++) {
                // Each side has 21 slots; the enemy's start at byte 147.
                int i = (enemy ? 147 : 0) + slot * 7;
                if (game.units[i] != 0) {
                    game.units[i] = 0;
                    // Bytes 3 and 2 of the record give y and x, which locate the map cell to
                    // clear.
                    game.unitMap[game.units[i + 3] * game.mapWidth + game.units[i + 2]] = -1;
                }
            }
            if (enemy) {
                game.enemyUnitCount = 0;
            } else {
                game.playerUnitCount = 0;
            }
        });
    }

    /** Fire on an empty cell, then yes: the enemy turn runs. */
    static void endTurn() throws Exception {
        // Walks the cursor over cells in row order until it stands on an empty cell, because FIRE
        // there brings up the end-of-turn question.
        for (int cell = 0; game.unitMap[game.getCursorOffset()] != -1; cell++) {
            moveCursorTo(cell % game.mapWidth, cell / game.mapWidth);
        }
        key(FIRE);
        await("the end-of-turn question", () -> game.state == 6 && "ЗАКОНЧИТЬ ХОД?".equals(game.dialogTitle));
        key(FIRE);
    }

    /** A level map of plain terrain but for the given cells, as PackedBitmap reads it. */
    static PackedBitmap terrain(int width, int height, int... cellAndTerrain) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < cellAndTerrain.length; i += 2) {
            pixels[cellAndTerrain[i]] = cellAndTerrain[i + 1];
        }
        // At 3 bits per pixel, terrain values must stay below 8.
        return PackedBitmap.load(new ByteArrayInputStream(psm(width, height, 3, pixels)));
    }

    /** The bytes of a psm file: header, no name, pixels packed from the high bit down. */
    static byte[] psm(int width, int height, int bits, int[] pixels) {
        // A 9-byte header plus the pixel bits rounded up to whole bytes; a 5x3 map at 3 bits takes
        // 45 bits, so 6 bytes, 15 in all.
        byte[] file = new byte[9 + (width * height * bits + 7) / 8];
        // The signature, then width, height and bits per pixel as single bytes, so each must be
        // 255 or less.
        byte[] header = {'p', 's', 'm', 0, (byte) width, (byte) height, (byte) bits, 0, 0};
        System.arraycopy(header, 0, file, 0, 9);
        for (int p = 0; p < pixels.length; p++) {
            for (int b = 0; b < bits; b++) {
                int bit = p * bits + b;
                // Pixel p's bits start at bit p * bits, highest bit first; with 3 bits, pixel 1
                // holding 5 sets masks 0x10 and 0x04 in byte 9.
                if ((pixels[p] >> (bits - 1 - b) & 1) != 0) {
                    file[9 + bit / 8] |= 0x80 >> (bit % 8);
                }
            }
        }
        return file;
    }

    private Phone() { }
}
