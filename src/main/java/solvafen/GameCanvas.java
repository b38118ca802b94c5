/*
 * Runs a turn-based war game on a 128 x 96 screen, from the cover menu and briefings through the
 * map turns to the animated battles. A worker thread calls tick, advances the clock and requests a
 * repaint, then waits until paint notifies it, so the game moves one step per painted frame. paint
 * dispatches on screenMode (14 for the map game, 15 for menus and text screens) and on the byte
 * state. For the enemy turn, movement and battle states it also advances game logic, not only
 * drawing. Units live in one byte array of seven-byte records mirrored by cell in unitMap, while
 * markMap and overlayMap carry move and attack marks shared by the search, the enemy AI and
 * drawing. Levels come from encoded strings plus packed map resources, and mission goals are
 * checked at the end of each enemy turn.
 */
package solvafen;

import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Canvas that runs the whole game: menu, briefings, the map turn loop and the battle animation.
 * paint, tick, keyPressed, keyReleased and setState synchronize on the canvas, so rendering and
 * input never interleave.
 */
public final class GameCanvas extends FullCn implements Runnable {
    /**
     * drawHud redraws the bottom bar only while this is true and then clears it. handleGameInput
     * sets it on every gated call in the cursor states, and each battle frame sets it too.
     */
    boolean hudDirty = true;
    /**
     * seven bytes per unit: status, type, x, y, strength, experience, mobile flag;
     * the player's 21 units come first, the enemy's 21 units start at 147
     */
    byte[] units = new byte[294];
    /**
     * unit index per map cell, -1 for an empty cell, -3 for the flag
     */
    byte[] unitMap = null;
    /**
     * Per-cell marks, sized mapWidth * mapHeight by loadLevel. It holds 1 for reachable empty
     * cells (computeReachable), -2 for attackable units (markTargets), and distance numbers during
     * computePath. The player's menus and the enemy AI share it, so each user refills it before
     * reading.
     */
    byte[] markMap = null;
    /**
     * Built by openShop as the union of the reach of every ready player unit. A cell with 1 is
     * where a bought unit may be placed in state 3.
     */
    byte[] placementMap = null;
    /**
     * Path filled by startMove: x coordinates in the first half and y in the second. The start
     * cell is left out and the destination is last.
     */
    byte[] movePath = null;

    /**
     * width of the level map
     */
    int mapWidth = 0;
    /**
     * height of the level map
     */
    int mapHeight = 0;
    /**
     * Icon codes of the unit command menu, used as indices into commandIcons. In state 4 only the
     * first commandCount entries count: 4 moves, 1 attacks, and 3 closes the menu.
     */
    byte[] commands = new byte[3];
    String[] menuItems;
    int menuIndex;
    int commandCount = 1;
    int commandIndex = 0;
    /**
     * 14 selects the map game in paint and keyPressed. Any other value, set to 15 by setState and
     * init, shows the menu and text screens.
     */
    byte screenMode;
    /**
     * Values used: 0 map cursor, 1 pick attack target, 2 pick move target, 3 place bought unit, 4
     * unit menu, 5 shop, 6 two-choice dialog, 7 message, 8 enemy turn, 9 move animation, 10
     * battle, 16 cover menu, 17 briefing, 18 debriefing, 19 loading, 20 about, 21 help, 23 enemy
     * attack delay. Values 11, 12 and 22 are only used as dialog targets.
     */
    byte state;
    /**
     * State taken when the lower dialog choice is confirmed. The value 22 is treated specially and
     * returns to the cover menu.
     */
    byte cancelState = 0;
    /**
     * State taken when a message is confirmed or when the upper dialog choice is picked.
     */
    byte nextState = 0;
    /**
     * State saved by openShop, restored when the shop is left or a bought unit has been placed.
     */
    byte shopReturnState = 0;
    /**
     * openShop refuses to sell when playerUnitCount equals this. loadLevel sets it to 21, the size
     * of the player half of units.
     */
    int maxUnits = 0;
    int playerUnitCount;
    int enemyUnitCount;
    boolean canBuy = false;
    String messageText = null;
    String dialogTitle = null;
    String dialogYes;
    String dialogNo;
    /**
     * Frame per unit type, shown in the shop rows and as the player's soldiers in battle.
     */
    static byte[] unitIcons = {18, 14, 15};
    /**
     * Price per unit type, indexed by shopIndex and compared with money. It is also subtracted
     * from money when a unit is placed.
     */
    static byte[] unitPrices = {20, 35, 40};
    /**
     * The mark array that drawMap tints, or null for none. It points at markMap or placementMap,
     * so writes to those arrays show at once.
     */
    static byte[] overlayMap = null;
    int shopIndex;
    boolean shopDirty;
    boolean messageDirty;
    boolean dialogDirty;
    int dialogChoice;
    boolean mapDirty = false;
    int money;
    int turn;
    byte selectedUnit = 0;
    /**
     * Animation tick within one cell step, from 0 to 3. When it reaches 4 the move advances to the
     * next path cell.
     */
    static byte moveStep;
    /**
     * Index of the current path cell. startMove sets -2 so the first tick lands on -1, which means
     * the unit still stands on its own cell.
     */
    static byte pathIndex;
    /**
     * Counts 100 ms ticks in state 23. At 6 the enemy attack starts.
     */
    static int attackDelay;
    /**
     * Flipped by paint every 100 ms of gameTime. drawMap uses it to bob the selected unit.
     */
    static boolean blink;
    int moveDx;
    int moveDy;
    public long lastBattleFrame = 0L;
    int playerUnit;
    int enemyUnit;
    int playerLosses;
    int enemyLosses;
    boolean enemyAttacks;
    /**
     * Shuffled drawing positions of the player's soldiers in battle. The first strength entries
     * are the ones still standing.
     */
    static byte[] playerSlots = new byte[10];
    static byte[] enemySlots = new byte[10];
    int battlePhase;
    int battleFrame;
    int phaseLosses;
    /**
     * Frame count of each battle phase: 0 and 1 are firing, 2 and 3 are losses, and 4 is the final
     * pause. drawBattle rewrites entries 2 and 3 for every battle, three frames per lost soldier.
     */
    static int[] phaseLengths = {8, 8, 0, 0, 16};
    /**
     * Cell index the enemy AI walks toward in computePath. On level 1 its row is the line the
     * player must cross.
     */
    int goalCell;
    /**
     * Holds the character code read after the flag coordinates in the level string. drawMap shows
     * sprite 117 only when it is 82, and checkMissionEnd sets it to 82 or 66.
     */
    int flagOwner;
    /**
     * Index of the player unit that findBestTarget picked, attacked once the enemy's move ends.
     */
    int attackTarget;
    /**
     * Moved by UP and DOWN on the cover menu within 0 to 9.
     */
    int menuCounter = 0;
    /**
     * Set when a player unit has moved and may still attack. Cancelling or attacking then marks
     * the unit as done.
     */
    boolean hasMoved = false;
    /**
     * Set when an enemy unit moves toward a planned attack, so the move's arrival starts the
     * battle with attackTarget.
     */
    boolean attackAfterMove = false;
    /**
     * Multiplier per terrain type, used in both the battle power and the AI score formulas.
     */
    static int[] terrainDefence = {100, 120, 90, 150, 0, 200, 120};
    static int charWidth = 6;
    static int fontHeight = 6;
    static SpriteFrame[] frames;
    static Image ingameImage;
    static Image digitsImage;
    int helpScroll;
    int briefingScroll;
    /**
     * Worker thread running run. It is volatile so that other threads read the current reference.
     */
    public volatile Thread thread = null;
    public boolean running;
    /**
     * Milliseconds since startThread, kept by updateClock. It drives every timed step: the blink,
     * the input gate, the animation and the battle frames.
     */
    public static long gameTime = 0L;
    public static long startTime;
    /**
     * gameTime at the last setState. keyPressed ignores briefing keys for 1000 ms after it.
     */
    private long stateTime;
    /**
     * Prerendered ground of the level, filled by renderer.loadChunk and drawn by drawMap.
     * clearImageCache drops its images.
     */
    private MapChunk background = new MapChunk();
    /**
     * Terrain type per map cell, read through pixelAt.
     */
    PackedBitmap levelMap = null;
    public static long lastElapsed;
    public Hashtable imageCache;
    public Random random = new Random(System.currentTimeMillis());
    public int screenWidth = 128;
    /**
     * Height of the drawn area: 84 while the map view is drawn, 96 otherwise.
     */
    public int viewHeight = 96;
    int level = 0;
    /**
     * Map cell shown at the top left of the 6 x 4 cell view.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Cursor cell within the view, 0 to 5 across and 0 to 3 down. The map cell is the camera plus
     * the cursor.
     */
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Key code for the map game: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 8
     * down-right and 9 fire. handleGameInput also reads 7 as down-left.
     */
    public byte inputKey = 0;
    /**
     * gameTime of the last accepted map input, used by the 150 ms gate. keyReleased resets it to 0
     * so a released key acts at once.
     */
    public long lastInputTime = 0L;
    public long lastAnimTime = 0L;
    public long lastBlinkTime = 0L;
    private static String[] aboutText;
    private static String[] helpText;
    private static String[][] briefings;
    /**
     * One encoded level per entry, indexed by level and parsed by loadLevel. Its first character
     * names the map resource.
     */
    private static String[] levelData = {"1_09385_152_6D1G1E2D3_X", "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X", "3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X", "2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X", "1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X", "4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X", "3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X", "2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X", "4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X", "3_0D4G5_2G3D308_37281_4011221324143061826_5345565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"};
    /**
     * Maps an image path to a Hashtable of frame id to SpriteFrame, filled by loadSpriteData and
     * read by getFrame.
     */
    public Hashtable spriteTables;
    MapRenderer renderer = new MapRenderer();

    public final void init() {
        // The renderer reaches back to this canvas, so the link is set before any loading. The
        // caches are created before loadSpriteData fills spriteTables.
        MapRenderer.game = this;
        imageCache = new Hashtable();
        spriteTables = new Hashtable();
        loadSpriteData("/gfx.obj");
        frames = new SpriteFrame[128];
        renderer.loadFrames("/ingame.png", frames);
        ingameImage = getCachedImage("/ingame.png");
        digitsImage = getCachedImage("/digits.png");
        // The game starts on the cover menu, and buildMenu picks the items from the saved level.
        screenMode = 15;
        state = 16;
        initStrings();
        buildMenu();
    }

    private final void updateClock() {
        // Advances gameTime by the wall-clock time passed since the last call, measured from
        // startTime. After startThread, gameTime therefore tracks the real elapsed time, including
        // loading pauses.
        long elapsed = System.currentTimeMillis() - startTime;
        if (lastElapsed != elapsed) {
            long delta = elapsed - lastElapsed;
            gameTime += delta;
            lastElapsed = elapsed;
        }
    }

    public final void run() {
        // One pass per frame: input, clock, then repaint. wait blocks until paint calls notify, so
        // logic never runs ahead of drawing.
        while (running) {
            tick();
            updateClock();
            synchronized (this) {
                repaint();
                try {
                    wait();
                } catch (Throwable e) {
                }
            }
        }
    }

    public final synchronized void tick() {
        // Only the map game polls input here. With inputKey normally 0 this mostly refreshes the
        // HUD flag, while real key presses arrive through keyReleased.
        if (screenMode == 14) {
            handleGameInput();
        }
    }

    final void drawMap(Graphics g) {
        // The map view covers the top 84 pixels: 6 x 4 cells of 20 pixels over the background at
        // the camera's pixel offset.
        viewHeight = 84;
        renderer.drawChunk(background, cameraX * 20, cameraY * 20, 0, 0, 128, 84, g);
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 6; k++) {
                // Any nonzero mark gets the frame 31 tint, whether it is a reach mark, a target or
                // a step number.
                if (null != overlayMap && 0 != overlayMap[(cameraY + j) * mapWidth + cameraX + k]) {
                    drawFrameCentered(g, 31, k * 20, j * 20, 20, 20);
                }
                byte unit = unitMap[(cameraY + j) * mapWidth + cameraX + k];
                if (-1 != unit) {
                    int bob = 0;
                    // The selected unit drops one pixel on every other blink while it is in the
                    // menu, target, move or enemy attack state.
                    if (unit == selectedUnit && (state == 23 || state == 2 || state == 1 || state == 4) && blink) {
                        bob++;
                    }
                    int unitOffset = unit * 7;
                    int sprite = 117;
                    // The flag cell holds no unit record, so it is drawn here and skipped.
                    if (-3 == unit) {
                        if (82 != flagOwner) {
                            sprite = 116;
                        }
                        drawFrameCentered(g, sprite, k * 20, j * 20 + bob, 20, 20);
                        continue;
                    }
                    // A unit is drawn as ready unless its status is 2, and as an enemy when its
                    // index is 21 or higher.
                    drawUnit(g, getUnitSprite(units[unitOffset + 1], units[unitOffset + 0] != 2, unit >= 21), k * 20, j * 20 + bob, 20, 20, units[unitOffset + 4], unit >= 21);
                }
            }

        }

        // The cursor is hidden while units move, while the command menu is open and during the
        // enemy turn. Target picking uses frame 125.
        if (state != 9 && state != 4 && state != 8) {
            int cursor = 30;
            if (state == 1) {
                cursor = 125;
            }
            drawFrameCentered(g, cursor, cursorX * 20, cursorY * 20, 20, 20);
        }
        drawCommandMenu(g);
    }

    public final synchronized void paint(Graphics g) {
        // Every frame starts with the full screen as clip, because drawFrame narrows the clip and
        // restores it.
        g.setClip(0, 0, 128, 96);
        if (gameTime - lastBlinkTime >= 100L) {
            lastBlinkTime = gameTime;
            blink = !blink;
        }
        if (screenMode != 14) {
            viewHeight = 96;
            if (state == 18 || state == 17) {
                drawBriefing(g);
            } else if (state == 16) {
                drawCover(g);
            } else if (state == 19) {
                drawLoading(g);
            } else if (state == 20) {
                drawTextPanel(g, aboutText, 0);
            } else if (state == 21) {
                drawTextPanel(g, helpText, helpScroll);
            }
        } else {
            // A full map redraw only happens on request. Overlay states such as the shop and
            // dialogs paint over whatever is already on screen.
            if (mapDirty) {
                mapDirty = false;
                drawMap(g);
                viewHeight = 96;
            }
            if (state == 8) {
                // In the enemy turn each painted frame handles one enemy unit: it attacks, moves
                // or is marked done (status 2). The next frame then picks the next ready one.
                selectedUnit = findNextEnemy();
                if (-1 == selectedUnit) {
                    // the enemy has moved all its units: start a new turn and let units on special terrain recover
                    for (int n = 0; n < 294; n += 7) {
                        if (units[n] != 0) {
                            units[n] = 1;
                            if (n < 147) {
                                int terrain = levelMap.pixelAt(units[n + 2], units[n + 3]);
                                byte strength = units[n + 4];
                                if (terrain == 5) {
                                    if (1 == strength) {
                                        strength++;
                                    } else {
                                        strength += (strength >> 1);
                                    }
                                }
                                if (terrain == 6) {
                                    if (strength < 4) {
                                        strength++;
                                    } else {
                                        strength += (strength >> 2);
                                    }
                                }
                                if (10 < strength) {
                                    strength = 10;
                                }
                                units[n + 4] = strength;
                            }
                        }
                    }

                    turn++;
                    // checkMissionEnd shows its own win or loss screen. Otherwise a turn message
                    // is shown and confirming it returns to state 0.
                    if (!checkMissionEnd()) {
                        mapDirty = true;
                        clampCamera();
                        setMessage((byte) 0, "ХОД " + turn);
                    }
                } else {
                    int m = selectedUnit * 7;
                    byte unitX = units[m + 2];
                    byte unitY = units[m + 3];
                    // A target already in range means the unit attacks in place: it is shown for
                    // six 100 ms ticks in state 23, then fights the weakest marked player unit.
                    if (0 != markTargets(selectedUnit, unitX, unitY, true)) {
                        attackDelay = -1;
                        state = 23;
                        centerCamera(unitX, unitY);
                    } else {
                        // Otherwise findBestTarget looks for a reachable cell to attack from. If
                        // one exists the unit moves there and the arrival starts the battle.
                        int target = findBestTarget();
                        if (-1 != target) {
                            startMove(selectedUnit, target % mapWidth, target / mapWidth);
                            attackAfterMove = true;
                        } else if (0 == units[m + 6]) {
                            units[m + 0] = 2;
                        } else if (!computePath(unitX, unitY)) {
                            units[m + 0] = 2;
                        }
                    }
                }
            } else if (state == 10) {
                // Battle frames run at most every 50 ms, and each one repaints the whole battle
                // scene.
                if (gameTime - lastBattleFrame >= 50L) {
                    lastBattleFrame = gameTime;
                    drawBattle(g);
                    hudDirty = true;
                }
            } else if (state == 23) {
                // State 23 redraws the map every 100 ms so the attacker visibly bobs. After six
                // ticks the attack starts.
                if (gameTime - lastAnimTime >= 100L) {
                    lastAnimTime = gameTime;
                    attackDelay++;
                    drawMap(g);
                    if (attackDelay == 6) {
                        startBattle(findWeakestUnit(), selectedUnit, true);
                    }
                }
            } else if (state == 9) {
                // Moving costs 4 ticks of 100 ms per cell. The drawn position slides 5 pixels per
                // tick from the current cell toward movePath[pathIndex + 1].
                if (gameTime - lastAnimTime >= 100L) {
                    lastAnimTime = gameTime;
                    moveStep++;
                    int m = selectedUnit * 7;
                    byte unitX = units[m + 2];
                    byte unitY = units[m + 3];
                    // Before the first path cell is reached the position comes from the unit
                    // record, because pathIndex is still -1.
                    if (pathIndex >= 0) {
                        unitX = movePath[pathIndex];
                        unitY = movePath[pathIndex + (movePath.length >> 1)];
                    }
                    if (4 == moveStep) {
                        moveStep = 0;
                        pathIndex++;
                        if (-1 != pathIndex) {
                            unitX = movePath[pathIndex];
                            unitY = movePath[pathIndex + (movePath.length >> 1)];
                        }
                        // The destination is the last path entry. Only now is the unit written
                        // back into unitMap and its record, because startMove cleared its old
                        // cell.
                        if (pathIndex == (movePath.length >> 1) - 1) {
                            unitMap[unitY * mapWidth + unitX] = selectedUnit;
                            units[m + 2] = unitX;
                            units[m + 3] = unitY;
                            // A player unit that ends next to an enemy gets a menu with attack and
                            // cancel. hasMoved makes either choice mark the unit done; without a
                            // target the unit is done at once.
                            if (m < 147) {
                                if (0 != markTargets(selectedUnit, unitX, unitY, true)) {
                                    commands[0] = 1;
                                    commands[1] = 3;
                                    setCommandCount(2);
                                    overlayMap = markMap;
                                    mapDirty = true;
                                    hasMoved = true;
                                    state = 4;
                                } else {
                                    units[m + 0] = 2;
                                    state = 0;
                                }
                            } else {
                                // An enemy unit either fights the target planned by findBestTarget
                                // or is marked done and hands control back to the enemy turn.
                                if (attackAfterMove) {
                                    attackAfterMove = false;
                                    startBattle(attackTarget, selectedUnit, true);
                                } else {
                                    state = 8;
                                    units[m + 0] = 2;
                                }
                            }
                        } else {
                            // Work out the direction of the next cell for the slide, and scroll
                            // the camera one cell when that cell leaves the view.
                            byte nextX = movePath[pathIndex + 1];
                            byte nextY = movePath[pathIndex + 1 + (movePath.length >> 1)];
                            moveDx = nextX - unitX;
                            moveDy = nextY - unitY;
                            if (nextX < cameraX) {
                                cameraX--;
                            }
                            if (nextY < cameraY) {
                                cameraY--;
                            }
                            if (nextX >= cameraX + 6) {
                                cameraX++;
                            }
                            if (nextY >= cameraY + 4) {
                                cameraY++;
                            }
                        }
                    }
                    drawMap(g);
                    // Worked: after 2 ticks of a step to the right, the unit is drawn at the
                    // cell's x plus 2 * 20 / 4 = 10 pixels.
                    drawUnit(g, getUnitSprite(units[m + 1], true, m >= 147), (unitX - cameraX) * 20 + moveDx * (moveStep * 20 / 4), (unitY - cameraY) * 20 + moveDy * (moveStep * 20 / 4), 20, 20, units[m + 4], m >= 147);
                }
            } else if (state != 0 && state != 2 && state != 1 && state != 3) {
                if (state == 5) {
                    drawShop(g);
                } else if (state == 6) {
                    drawDialog(g);
                } else if (state == 7) {
                    drawOkDialog(g);
                } else if (state == 4) {
                    drawMap(g);
                    drawCommandMenu(g);
                }
            } else {
                drawMap(g);
            }
            viewHeight = 96;
            drawHud(g);
        }
        // Releases the worker thread blocked in run.
        notify();
    }

    final synchronized void startThread() {
        // running must be true before the thread starts or run exits at once. The clock fields are
        // reset so updateClock counts from now.
        running = true;
        thread = new Thread(this);
        thread.start();
        startTime = System.currentTimeMillis();
        gameTime = 0L;
        lastElapsed = 0L;
    }

    public final Image getCachedImage(String fileName) {
        Image image;
        // Each image is loaded once per path and then served from the cache. clearImageCache
        // removes the large ones so they are reloaded when next needed.
        if ((image = (Image) imageCache.get(fileName)) == null) {
            try {
                image = Image.createImage(fileName);
            } catch (IOException e) {
            }
            imageCache.put(fileName, image);
            return image;
        }
        return image;
    }

    public final void loadSpriteData(String fileName) {
        InputStream stream = getClass().getResourceAsStream(fileName);
        try {
            // The stream starts with a string that is read and dropped, then the number of tables.
            // Each table has a name, a frame count, and five little-endian ints per frame (id, x,
            // y, width, height).
            spriteTables.clear();
            DataInputStream in = new DataInputStream(stream);
            renderer.readByteString(in);
            int tableCount = renderer.readLittleEndianInt(in);
            for (int i = 0; i != tableCount; i++) {
                Hashtable table = new Hashtable();
                String name = renderer.readByteString(in);
                int frameCount = renderer.readLittleEndianInt(in);
                for (int k = 0; k != frameCount; k++) {
                    int frameId = renderer.readLittleEndianInt(in);
                    int srcX = renderer.readLittleEndianInt(in);
                    int srcY = renderer.readLittleEndianInt(in);
                    int width = renderer.readLittleEndianInt(in);
                    int height = renderer.readLittleEndianInt(in);
                    table.put(new Integer(frameId), new SpriteFrame(srcX, srcY, width, height));
                }

                // The table is stored under its name with the last four characters replaced by
                // ".png". Worked: a name "unit.abc" is stored as "/unit.png".
                String imageName = "/" + name.substring(0, name.length() - 4) + ".png";
                spriteTables.put(imageName, table);
            }

        } catch (IOException ioexception) {
            System.err.println(ioexception.toString());
            return;
        } finally {
            try {
                stream.close();
            } catch (IOException ioexception) {
            }
        }
    }

    public final SpriteFrame getFrame(String imageName, int id) {
        // A zero-sized frame is returned for an unknown image or id, so callers never receive
        // null.
        SpriteFrame emptyFrame = new SpriteFrame(0, 0, 0, 0);
        Hashtable table = (Hashtable) spriteTables.get(imageName);
        if (table == null) {
            return emptyFrame;
        }
        SpriteFrame frame = (SpriteFrame) table.get(new Integer(id));
        if (frame == null) {
            return emptyFrame;
        }
        return frame;
    }

    final boolean isFireKey(int keyCode, int gameAction) {
        // Raw codes 10 and 9, the FIRE game action and the 5 key all count as fire.
        if (keyCode != 10 && keyCode != 9 && gameAction != FIRE && keyCode != KEY_NUM5) {
            return false;
        }
        return true;
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Milliseconds since the last setState, used to ignore briefing keys for the first second.
        int sinceState = (int) Math.abs(gameTime - stateTime);
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException illegalArgumentException) {
            System.err.println(illegalArgumentException.toString());
        }
        if (screenMode == 14) {
            // The star key asks for the shop in any map state, and openShop itself decides whether
            // that state allows it.
            if (keyCode == KEY_STAR) {
                openShop();
            }
            // The 7 key opens the leave dialog only from the cursor states. The upper choice
            // resumes the same state and the lower one, through cancel 22, returns to the cover
            // menu.
            if (keyCode == KEY_NUM7 && (0 == state || 2 == state || 1 == state || 3 == state)) {
                showDialog((byte) 22, state, "ВЫ желаете:", "ВЕРНУТЬСЯ В ИГРУ", "Выйти в меню");
                mapDirty = true;
                return;
            }
        } else if (state == 20) {
            if (isFireKey(keyCode, gameAction)) {
                setState((byte) 16);
                return;
            }
        } else if (state == 21) {
            if (isFireKey(keyCode, gameAction)) {
                setState((byte) 16);
                return;
            }
            if (gameAction == UP && 0 != helpScroll) {
                helpScroll--;
            }
            // The help text scrolls down only until the scroll reaches helpText.length - 6.
            if (gameAction == DOWN && helpScroll != helpText.length - 7 + 1) {
                helpScroll++;
                return;
            }
        } else if (((state == 17) || (state == 18)) && sinceState > 1000) {
            if (gameAction == UP && 0 != briefingScroll) {
                briefingScroll--;
            }
            if (gameAction == DOWN) {
                briefingScroll++;
            }
            // Fire on a briefing loads the level and switches to the map game at state 0. The
            // briefing image is dropped from the cache to save memory.
            if (isFireKey(keyCode, gameAction) && state == 17) {
                loadLevel();
                if (imageCache.containsKey("/briefing.png")) {
                    imageCache.remove("/briefing.png");
                }
                screenMode = 14;
                state = 0;
                return;
            }
            if (isFireKey(keyCode, gameAction) && state == 18) {
                // After the debriefing of level 9 the campaign ends and the cover menu returns.
                // Any other debriefing leads to the next level's briefing.
                if (9 == level) {
                    clearImageCache();
                    showLoading();
                    setState((byte) 16);
                    return;
                } else {
                    level++;
                    setState((byte) 17);
                    return;
                }
            }
        } else if (state == 16) {
            // LEFT and RIGHT cycle through the menu items and wrap at both ends.
            if (LEFT == gameAction) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            } else if (RIGHT == gameAction) {
                menuIndex++;
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
            } else if (DOWN == gameAction) {
                if (9 != menuCounter) {
                    menuCounter++;
                }
            } else if (UP == gameAction && 0 != menuCounter) {
                menuCounter--;
            }
            if (isFireKey(keyCode, gameAction)) {
                // Items are matched by their label text, so these strings must equal the ones in
                // buildMenu.
                if (menuItems[menuIndex].equals("Новая игра")) {
                    level = 0;
                    clearImageCache();
                    showLoadingClear();
                    state = 17;
                    return;
                } else if (menuItems[menuIndex].equals("Продолжить")) {
                    // Continue starts at the highest level reached, as stored by loadLevel.
                    level = SettingsStore.loadByte();
                    clearImageCache();
                    showLoadingClear();
                    state = 17;
                    return;
                } else if (menuItems[menuIndex].equals("Об игре")) {
                    setState((byte) 20);
                    return;
                } else if (menuItems[menuIndex].equals("Помощь")) {
                    setState((byte) 21);
                    return;
                } else if (menuItems[menuIndex].equals("Выход")) {
                    try {
                        Solvafen.getInstance().destroyApp(true);
                        Solvafen.getInstance().notifyDestroyed();
                        return;
                    } catch (MIDletStateChangeException midletstatechangeexception) {
                        return;
                    }
                }
            }
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException illegalArgumentException) {
            System.err.println(illegalArgumentException.toString());
        }
        if (screenMode == 14) {
            // Map keys act on release. Game actions are mapped first, numeric keys override them,
            // and fire overrides both.
            switch (gameAction) {
                case RIGHT:
                    inputKey = 4;
                    break;
                case DOWN:
                    inputKey = 2;
                    break;
                case LEFT:
                    inputKey = 3;
                    break;
                case UP:
                    inputKey = 1;
                    break;
            }
            switch (keyCode) {
                case KEY_NUM6:
                    inputKey = 4;
                    break;
                case KEY_NUM8:
                    inputKey = 2;
                    break;
                case KEY_NUM4:
                    inputKey = 3;
                    break;
                case KEY_NUM2:
                    inputKey = 1;
                    break;
                case KEY_NUM9:
                    inputKey = 8;
                    break;
                case KEY_NUM3:
                    inputKey = 6;
                    break;
                case KEY_NUM1:
                    inputKey = 5;
                    break;
            }
            if (isFireKey(keyCode, gameAction)) {
                inputKey = 9;
            }
            // Resetting lastInputTime lets the 150 ms gate pass, so this release is handled at
            // once.
            lastInputTime = 0L;
            handleGameInput();
        }
        // Clearing the key afterwards keeps the next tick from repeating the same move.
        inputKey = 0;
    }

    final void buildMenu() {
        // A nonzero saved level adds Continue as the first item.
        if (SettingsStore.loadByte() != 0) {
            menuItems = new String[]{"Продолжить", "Новая игра", "Помощь", "Об игре", "Выход"};
        } else {
            menuItems = new String[]{"Новая игра", "Помощь", "Об игре", "Выход"};
        }
        menuIndex = 0;
    }

    final synchronized void setState(byte newState) {
        // Every state change made through here leaves the map game and restarts the briefing
        // scroll and the key guard time.
        stateTime = gameTime;
        if (newState == 16) {
            buildMenu();
        }
        screenMode = 15;
        briefingScroll = 0;
        state = newState;
    }

    final void drawCover(Graphics g) {
        g.drawImage(getCachedImage("/cover.png"), 0, 0, 0);
        // Only the selected item is shown, centred in the strip below the cover picture.
        drawCenteredText(g, menuItems[menuIndex], 0, 84, 128, fontHeight);
    }

    private final synchronized void clearImageCache() {
        // Frees the large screen images and the level background, then asks for garbage
        // collection. getCachedImage and loadChunk reload them when next needed.
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }
        if (imageCache.containsKey("/set.png")) {
            imageCache.remove("/set.png");
        }
        if (imageCache.containsKey("/briefing.png")) {
            imageCache.remove("/briefing.png");
        }
        background.sourceImage = null;
        background.frames = null;
        background.groundTiles = null;
        Runtime.getRuntime().gc();
    }

    private final void showLoading() {
        // Switches to the loading screen for one painted frame. serviceRepaints makes it appear
        // before the 1000 ms sleep, and then the caller's state comes back.
        byte previousState = state;
        state = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) {
        }
        // The cover image is loaded during the pause so the menu can draw it straight away.
        getCachedImage("/cover.png");
        updateClock();
        state = previousState;
    }

    private final void showLoadingClear() {
        // Same loading pause as showLoading, but it frees the cached images instead of preloading
        // the cover.
        byte previousState = state;
        state = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) {
        }
        clearImageCache();
        updateClock();
        state = previousState;
    }

    static final int parseDigit(int c) {
        // Turns one character into a number: '0' to '9' give 0 to 9, and 'A' upward gives 10
        // upward. Worked: 'C' (67) gives 67 - 65 + 10 = 12.
        if (c < 65) {
            return c - 48;
        }
        return c - 65 + 10;
    }

    final void loadLevel() {
        // Progress is saved on entering a level, and only if it is higher than the stored level.
        if (level > SettingsStore.loadByte()) {
            SettingsStore.saveByte((byte) level);
        }
        updateClock();
        // Both halves of units are emptied by status alone, so addUnit can refill slots from the
        // start.
        for (int i = 0; i < 21; i++) {
            units[i * 7] = 0;
            units[147 + i * 7] = 0;
        }

        String string = levelData[level];
        levelMap = PackedBitmap.load(getClass().getResourceAsStream("/" + string.charAt(0) + ".psm"));
        renderer.loadChunk("/" + levelMap.name, background);
        mapWidth = levelMap.width;
        mapHeight = levelMap.height;
        unitMap = new byte[mapWidth * mapHeight];
        // -1 marks an empty cell. The unit loop below and the flag entry fill in the rest.
        for (int i = 0; i < unitMap.length; i++) {
            unitMap[i] = -1;
        }

        // level string: unit groups ("<kind><xy>..._"), goal cell ('9'), flag ('F') and end marker ('X')
        int pos = 2;
        // Parsing starts at index 2, after the map character and its separator, and stops at the
        // character 'X' (88).
        int code = 0;
        while (88 != code) {
            // A digit kind below '9' gives type = kind % 3. Kinds below 6 are enemies, and kinds
            // below 3 are not mobile. Worked: kind '4' gives type 1, an enemy, mobile. Its
            // coordinate pairs follow until a pair starts with '_'.
            if ((code = string.charAt(pos++)) < 57) {
                code -= 48;
                int type = code % 3;
                int isEnemy = (code < 6) ? 1 : 0;
                int mobile = (code < 3) ? 0 : 1;
                char cx = string.charAt(pos++);
                char cy = string.charAt(pos++);
                for (;;) {
                    addUnit(1, type, parseDigit(cx), parseDigit(cy), mobile, isEnemy);
                    cx = string.charAt(pos++);
                    cy = string.charAt(pos++);
                    if ('_' == cx) {
                        // The step back makes the character after '_' the next code read by the
                        // outer loop.
                        pos--;
                        break;
                    }
                }
            } else if (57 == code) {
                char cx = string.charAt(pos++);
                char cy = string.charAt(pos++);
                int x = parseDigit(cx);
                goalCell = parseDigit(cy) * mapWidth + x;
            } else if (70 == code) {
                char cx = string.charAt(pos++);
                char cy = string.charAt(pos++);
                // The flag is placed directly in unitMap as -3 and has no record in units.
                flagOwner = string.charAt(pos++);
                int x = parseDigit(cx);
                int y = parseDigit(cy);
                unitMap[y * mapWidth + x] = -3;
            }
        }

        maxUnits = 21;
        canBuy = true;
        markMap = new byte[mapWidth * mapHeight];
        playerUnitCount = 0;
        enemyUnitCount = 0;
        // unitMap mirrors units: player slot b is stored as b and enemy slot b as b + 21. From
        // here on, values 0 to 20 are player units and 21 to 41 are enemy units.
        for (int b = 0; b < 21; b++) {
            int i = b * 7;
            if (units[i] != 0) {
                unitMap[units[i + 3] * mapWidth + units[i + 2]] = (byte) b;
                playerUnitCount++;
            }
            int enemyOffset = i + 147;
            if (units[enemyOffset] != 0) {
                unitMap[units[enemyOffset + 3] * mapWidth + units[enemyOffset + 2]] = (byte) (b + 21);
                enemyUnitCount++;
            }
        }

        byte startX = units[2];
        byte startY = units[3];
        cameraX = 0;
        cameraY = 0;
        // The camera starts on player slot 0. The cursor is then placed on that unit and moved off
        // the view edges by clampCamera.
        centerCamera(startX, startY);
        cursorX = startX - cameraX;
        cursorY = startY - cameraY;
        clampCamera();
        money = 0;
        turn = 0;
        overlayMap = null;
    }

    final boolean checkMissionEnd() {
        // result -1 means play on, 0 means the mission is lost and 1 means it is won. With no
        // units left on both sides the later won check prevails.
        int result = -1;
        if (0 == playerUnitCount) {
            result = 0;
        }
        if (0 == enemyUnitCount) {
            result = 1;
        }
        // Level 1 is won when a living player unit stands on a row above the row of goalCell.
        if (1 == level) {
            for (int i = 0; i < 147; i += 7) {
                if (units[i + 3] < goalCell / mapWidth && units[i] != 0) {
                    result = 1;
                }
            }
        } else if (2 == level) {
            result = 1;
            for (int i = 147; i < 294; i += 7) {
                if (units[i] != 0) {
                    result = 0;
                }
            }
            if (7 != turn && 0 == result) {
                result = -1;
            }
        } else if (3 == level) {
            for (int i = 0; i < 147; i += 7) {
                if (units[i + 3] == 2 && units[i + 2] == 2 && units[i + 0] != 0) {
                    result = 1;
                }
            }
        } else if (4 == level && 0 != result) {
            result = 1;
            for (int i = 147; i < 294; i += 7) {
                if (units[i + 1] == 1 && units[i] != 0) {
                    result = -1;
                }
            }
        } else if (5 == level) {
            if (9 == turn) {
                result = 1;
            }
            for (int i = 147; i < 294; i += 7) {
                if (units[i + 3] == 8 && units[i + 2] == 4) {
                    result = 0;
                    flagOwner = 82;
                }
            }
        } else if (6 == level) {
            if (100 <= money) {
                result = 1;
            }
        } else if (7 == level) {
            for (int i = 147; i < 294; i += 7) {
                if (units[i + 3] <= 4 && units[i] != 0) {
                    result = 0;
                }
            }
        } else if (8 == level) {
            if (8 <= turn) {
                result = 1;
            }
        } else if (9 == level) {
            if (12 <= turn) {
                if (flagOwner == 66) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            byte baseUnit;
            if ((baseUnit = unitMap[52]) >= 0 && baseUnit < 21) {
                flagOwner = 66;
            } else if (baseUnit >= 21 && flagOwner == 66) {
                result = 0;
            }
        }
        if (-1 != result) {
            // A win shows a message that leads to state 11 and the debriefing. A loss offers
            // replay (12, the briefing again) or the cover menu (22).
            if (1 == result) {
                setMessage((byte) 11, "МИССИЯ ВЫПОЛНЕНА");
            } else {
                showDialog((byte) 22, (byte) 12, "МИССИЯ ПРОВАЛЕНА", "Играть заново", "Выйти в меню");
            }
            mapDirty = true;
            return true;
        }
        return false;
    }

    private final void drawBriefing(Graphics g) {
        // Briefings come in pairs per level: level * 2 is the briefing and the next entry is the
        // debriefing.
        int i = level << 1;
        if (state == 18) {
            i++;
        }
        // The scroll is capped at lines - 7, then raised to 0, so texts of 7 lines or fewer stay
        // at the top. Worked: 17 lines allow a scroll of 0 to 10.
        if (briefingScroll > briefings[i].length - 7) {
            briefingScroll = briefings[i].length - 7;
        }
        if (briefingScroll < 0) {
            briefingScroll = 0;
        }
        drawTextPanel(g, briefings[i], briefingScroll);
    }

    private final void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 96);
        drawCenteredText(g, "Загрузка", 0, 0, 128, 96);
    }

    private final void drawTextPanel(Graphics g, String[] lines, int scroll) {
        g.setColor(8342067);
        // A 23 pixel header band with the briefing picture sits above a boxed body showing 7
        // lines, 9 pixels apart, from the scroll position.
        g.fillRect(0, 0, 128, 23);
        SpriteFrame sprite = getFrame("/briefing.png", 0);
        renderer.drawClipped(g, getCachedImage("/briefing.png"), 0, 1, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);
        g.setColor(8342067);
        g.fillRect(0, 23, 128, 73);
        drawBox(g, 0, 23, 128, 73, true, true, true);
        for (int j = 0; j < 7; j++) {
            if (j + scroll < lines.length) {
                renderer.drawText(g, ingameImage, 4, 30 + j * 9, frames, lines[j + scroll]);
            }
        }

    }

    final void initStrings() {
        helpText = new String[]{"        Помощь:", "6-Вправо 4-влево", "2-Вверх  8-вниз", "5-выбор", "*-Магазин", "7-выход."};
        aboutText = new String[]{"     Об игре:", "ТОТАЛЬНОЕ РАЗРУШЕНИЕ", "Разработчик:", "Северная Студия", "Южная Студия", "Издатель:", "Издательство Пример"};
        // Entries pair up per level as briefing then debriefing, matching the level * 2 index in
        // drawBriefing.
        briefings = new String[][]{{"Генерал! для Вас и", "Вашей армии", "наступает пора", "тяжелых испытаний.", "Коалиция Красных", "объявила нам войну,", "ее войска уже", "вторглись на", "территорию", "Содружества. Ваша", "задача - дать отпор", "захватчикам и", "уничтожить все", "вражеские части,", "пересекшие границу.", "Действуйте", "решительно. Удачи!"}, {"Поздравляю Вас,", "генерал! Вражеские", "войска полностью", "разгромлены!", "Готовьтесь к новым", "боям!"}, {"Генерал, войска", "коалиции продолжают", "вторгаться в глубь", "нашей территории.", "Ваша следующая цель", "-перейти захваченный", "противником мост, и", "тем самым создать", "проход для попавшей", "в окружение соседней", "армии. Действуйте", "без промедления,", "в Ваших руках жизни", "многих тысяч солдат."}, {"Благодаря Вашим", "действиям, генерал,", "соседняя армия вышла", "из окружения и вновь", "вступила в бой", "с захватчиками!", "Отлично!"}, {"Генерал, новое", "ответственное", "задание ожидает Вас", "и Ваших солдат!", "Вам необходимо в", "кратчайшие сроки: за", "6 ходов, уничтожить", "десантировавшийся", "в нашем тылу", "вражеский отряд.", "Цель отряда", "противника - ", "обнаружить и ", "сообщить по рации", "расположение наших", "стратегических", "складов боеприпасов.", "Допустить это нельзя!", "Помните, в Вашем", "распоряжение мало", "времени!"}, {"Отлично, генерал,", "вражеский десант", "уничтожен вовремя!", "Благодарим за службу"}, {"Генерал, в рамках", "генерального", "наступления,", "планируемого нашим", "штабом, Вам", "ставится следующая", "задача: перейти в", "район карпатских", "гор и занять", "расположенную там", "ракетную базу", "противника. Имейте", "в виду, база хорошо", "укреплена, и", "противник не отдаст", "ее без ожесточенных", "боев! Удачи!"}, {"Это большая победа,", "генерал! Вы блестяще", "выполнили свою", "задачу и внесли", "значительный вклад", "в общее наступление", "наших войск!"}, {"Генерал, крупная", "бронетанковая группа", "войск противника", "предприняла", "стремительный", "правофланговый обход", "наших частей! Вы", "должны уничтожить", "всю бронетехнику", "противника. Иначе", "наши войска окажутся", "в окружение.", "Уничтожать всю", "пехоту противника", "вашим подразделениям", "не обязательно,", "оставшись без танков,", "они сами сдадутся", "в плен."}, {"Операция проведена", "отлично!", "Танки противника", "уничтожены, пехота", "сдалась в плен!", "Поздравляем Вас,", "генерал! "}, {"Генерал, Ваши войска", "мужественно", "обороняют свою базу,", "тем самым", "останавливая", "передвижение", "превосходящих сил", "противника.", "Необходимо", "продержаться еще", "9 ходов, и подмога", "придет Вам на помощь", "Удачи!"}, {"Генерал, благодарим", "Вас и Ваших солдат", "за мужество и", "стойкость! Вы не", "сдались врагу,", "и база осталась", "в наших руках, это", "пример настоящего", "героизма!"}, {"Генерал, в ходе", "последних боев наши", "войска понесли", "крупные потери в", "технике", "и боеприпасах.", "Постарайтесь", "восполнить их за", "счет противника, для", "полного", "восстановления", "материальной части", "Вам необходимо", "заработать 100", "единиц. Желаем удачи"}, {"Генерал, Вы отлично", "потрудились - запас", "техники", "и боеприпасов", "полностью", "восстановлен. Войска", "готовы к новым боям!"}, {"Генерал,в результате", "стремительного", "наступления", "отдельные вражеские", "части оказались", "в опасной близи от", "наших крупных", "коммуникационных", "центров. Ваша задача", "-любой ценой не дать", "войскам противника", "перейти мост в", "районе Десны! Мы", "возлагаем на Вас все", "наши надежды, удачи!"}, {"Генерал,", "Ваши действия", "заслуживывают высших", "похвал! Поздравляем,", "Вы будете", "представлены", "к правительственной", "награде!"}, {"Генерал, судьба", "важнейшей операции", "в Ваших руках! Вы", "должны во чтобы то", "ни стало удержать", "захваченный Вами", "плацдарм и не быть", "уничтоженными", "в течении 8 ходов!", "Нам крайне важно", "сохранить плацдарм", "для высадки десанта!", "Держитесь!"}, {"Генерал, за героизм", "и умелое ведение", "боевых действий Вы", "представлены к", "очередному воинскому", "званию! Поздравляем!"}, {"Генерал, война", "вступила в финальную", "стадию! Вам", "необходимо захватить", "вражескую базу и", "удерживать ее в", "течении 12-ти ходов,", "до подхода наших", "основных войск!", "Успеха!"}, {"Генерал, кампания", "выиграна, войска", "коалиции полностью", "разгромлены!", "Благодарим за службу"}};
    }

    final void drawUnit(Graphics g, int frame, int x, int y, int w, int h, int strength, boolean isEnemy) {
        SpriteFrame sprite = frames[frame];
        // The sprite is centred in the w x h cell. The strength digits then go to the lower right
        // for player units and to the lower left for enemy units.
        drawFrame(g, frame, x + (w - sprite.width >> 1), y + (h - sprite.height >> 1));
        if (!isEnemy) {
            if (strength < 10) {
                x += 13;
            } else {
                x += 8;
            }
        } else if (strength < 10) {
            x += 2;
        } else {
            x++;
        }

        y += 11;
        // Strength 10 is drawn as the glyph at x 5 followed by the glyph at x 0. digitsImage holds
        // glyphs 5 pixels apart, so strength 7 reads source x 35.
        if (strength == 10) {
            renderer.drawClipped(g, digitsImage, x, y, 5, 0, 5, 7);
            x += 5;
        }
        renderer.drawClipped(g, digitsImage, x, y, 5 * (strength % 10), 0, 5, 7);
    }

    final void drawHud(Graphics g) {
        // The bar shows the terrain icon under the cursor and the experience of any unit there. It
        // also shows money and the turn, all redrawn only when hudDirty is set.
        int terrain = levelMap.pixelAt(cameraX + cursorX, cameraY + cursorY);
        if (hudDirty) {
            hudDirty = false;
            drawFrame(g, 0, 0, 84);
            // Maps terrain types 0 to 6 to their HUD icon frames.
            drawFrame(g, (new byte[]{5, 3, 7, 4, 6, 2, 2})[terrain], 66, 87);
            byte unit;
            if ((unit = unitMap[getCursorOffset()]) >= 0) {
                drawNumber(units[unit * 7 + 5], 20, 89, g);
            }
            drawNumber(money, 45, 89, g);
            drawNumber(turn, 108, 89, g);
        }

    }

    private final void handleGameInput() {
        // Map input is accepted at most once per 150 ms of gameTime. keyReleased bypasses this by
        // zeroing lastInputTime.
        if (gameTime - lastInputTime >= 150L) {
            lastInputTime = gameTime;
            if (0 != state && 2 != state && 1 != state && 3 != state) {
                if (4 == state) {
                    // Up-type keys move the menu highlight up and down-type keys move it down,
                    // clamped to the first and last entry.
                    if ((inputKey == 1 || inputKey == 5 || inputKey == 6) && 0 != commandIndex) {
                        commandIndex--;
                    }
                    if ((inputKey == 2 || inputKey == 7 || inputKey == 8) && commandCount - 1 != commandIndex) {
                        commandIndex++;
                    }
                    if (inputKey == 9) {
                        byte command = commands[commandIndex];
                        // Cancel closes the menu. After a move it also marks the unit done, so it
                        // cannot move again this turn.
                        if (command == 3) {
                            state = 0;
                            overlayMap = null;
                            if (hasMoved) {
                                hasMoved = false;
                                units[selectedUnit * 7 + 0] = 2;
                            }
                        } else if (command == 4) {
                            // Move recomputes the reach into markMap, which is also the overlay,
                            // and waits for a destination.
                            computeReachable(markMap, selectedUnit, true);
                            mapDirty = true;
                            state = 2;
                        } else if (command == 1) {
                            // Attack puts the cursor on the strongest marked target, then refills
                            // markMap with target marks only, so the reach marks disappear.
                            byte target = findStrongestUnit();
                            byte targetX = units[target * 7 + 2];
                            byte targetY = units[target * 7 + 3];
                            centerCamera(targetX, targetY);
                            cursorX = targetX - cameraX;
                            cursorY = targetY - cameraY;
                            clampCamera();
                            markTargets(selectedUnit, units[selectedUnit * 7 + 2], units[selectedUnit * 7 + 3], true);
                            state = 1;
                        }
                        return;
                    }
                } else if (5 == state) {
                    // The shop has three unit rows (0 to 2) and an exit row (3).
                    if (inputKey == 1 || inputKey == 5 || inputKey == 6) {
                        if (0 != shopIndex) {
                            shopIndex--;
                        }
                        shopDirty = true;
                    }
                    if (inputKey == 2 || inputKey == 7 || inputKey == 8) {
                        if (3 != shopIndex) {
                            shopIndex++;
                        }
                        shopDirty = true;
                    }
                    // Buying asks for confirmation. The upper choice goes to state 3 with
                    // placementMap as overlay, and the lower one returns to the shop (5).
                    if (inputKey == 9) {
                        if (3 == shopIndex) {
                            state = shopReturnState;
                            return;
                        } else if (money < unitPrices[shopIndex]) {
                            setMessage((byte) 5, "НЕ ДОСТАТОЧНО $");
                            return;
                        } else {
                            showDialog((byte) 5, (byte) 3, "ВЫ УВЕРЕНЫ?", null, null);
                            return;
                        }
                    }
                } else if (7 == state) {
                    if (inputKey == 9) {
                        // Going back to the shop needs a full redraw of the map and the shop.
                        // Mission won (11) frees the images and shows the debriefing.
                        if (nextState == 5) {
                            shopDirty = true;
                            mapDirty = true;
                        } else if (nextState == 11) {
                            clearImageCache();
                            setState((byte) 18);
                            return;
                        }
                        state = nextState;
                        return;
                    }
                } else if (6 == state) {
                    if (inputKey == 1 || inputKey == 5 || inputKey == 6) {
                        dialogChoice = 0;
                        dialogDirty = true;
                        return;
                    } else if (inputKey == 2 || inputKey == 7 || inputKey == 8) {
                        dialogChoice = 1;
                        dialogDirty = true;
                        return;
                    } else if (inputKey == 9) {
                        // The upper choice goes to nextState, with placement and replay handled on
                        // the way. The lower choice goes to cancelState, where 22 means the cover
                        // menu.
                        if (0 == dialogChoice) {
                            if (nextState == 3) {
                                overlayMap = placementMap;
                            } else if (nextState == 12) {
                                clearImageCache();
                                setState((byte) 17);
                                return;
                            }
                            state = nextState;
                            return;
                        } else if (cancelState == 22) {
                            clearImageCache();
                            setState((byte) 16);
                            return;
                        } else {
                            state = cancelState;
                            shopDirty = true;
                            mapDirty = true;
                        }
                    }
                }
            } else {
                // While the camera can scroll, the cursor keeps one cell from the view edge and
                // the camera moves instead. Worked: cursorY 1 with cameraY 3 moves the camera to
                // 2. The cursor reaches the edge row only at the map edge.
                if (inputKey == 1 || inputKey == 5 || inputKey == 6) {
                    if (cursorY > 1) {
                        cursorY--;
                    } else if (cursorY == 1 && cameraY != 0) {
                        cameraY--;
                    } else {
                        cursorY = 0;
                    }
                }
                if (inputKey == 2 || inputKey == 7 || inputKey == 8) {
                    if (cursorY < 2) {
                        cursorY++;
                    } else if (cursorY == 2 && cameraY + 4 != mapHeight) {
                        cameraY++;
                    } else {
                        cursorY = 3;
                    }
                }
                if (inputKey == 3 || inputKey == 7 || inputKey == 5) {
                    if (cursorX > 1) {
                        cursorX--;
                    } else if (cursorX == 1 && cameraX != 0) {
                        cameraX--;
                    } else {
                        cursorX = 0;
                    }
                }
                if (inputKey == 4 || inputKey == 8 || inputKey == 6) {
                    if (cursorX < 4) {
                        cursorX++;
                    } else if (cursorX == 4 && cameraX + 6 != mapWidth) {
                        cameraX++;
                    } else {
                        cursorX = 5;
                    }
                }
                // Set on every gated call, key or not, so the HUD follows the cursor about every
                // 150 ms.
                hudDirty = true;
                if (inputKey == 9) {
                    if (state == 3) {
                        // Placement only succeeds on cells marked 1. Other cells leave the state
                        // unchanged.
                        if (1 == overlayMap[getCursorOffset()]) {
                            money -= unitPrices[shopIndex];
                            // addUnit returns the slot within the player half, which equals the
                            // unitMap value for player units.
                            unitMap[getCursorOffset()] = addUnit(3, shopIndex, cameraX + cursorX, cameraY + cursorY, 0, 0);
                            overlayMap = null;
                            state = shopReturnState;
                            playerUnitCount++;
                            return;
                        }
                    } else {
                        if (state == 0) {
                            byte unit;
                            // Fire on an empty cell or on a unit that is done asks whether to end
                            // the turn. The upper choice starts the enemy turn (8), the lower one
                            // returns to state 0.
                            if ((unit = getUnitAtCursor()) == -1) {
                                showDialog((byte) 0, (byte) 8, "ЗАКОНЧИТЬ ХОД?", null, null);
                            } else {
                                selectedUnit = unit;
                                int i = 0;
                                // The menu gets move if any empty cell is reachable and attack if
                                // any enemy is in range, and always ends with cancel. markTargets
                                // adds to the reach marks so the overlay shows both.
                                if (0 != computeReachable(markMap, unit, true)) {
                                    commands[i++] = 4;
                                }
                                if (0 != markTargets(unit, units[unit * 7 + 2], units[unit * 7 + 3], false)) {
                                    commands[i++] = 1;
                                }
                                commands[i++] = 3;
                                setCommandCount(i);
                                overlayMap = markMap;
                                mapDirty = true;
                                state = 4;
                            }
                            return;
                        }
                        if (2 == state) {
                            int offset = getCursorOffset();
                            // Fire on an unmarked cell cancels the move. A marked cell starts the
                            // walk there.
                            if (0 == overlayMap[offset]) {
                                state = 0;
                                overlayMap = null;
                            } else {
                                startMove(selectedUnit, cameraX + cursorX, cameraY + cursorY);
                            }
                            return;
                        }
                        if (1 == state) {
                            if (hasMoved) {
                                hasMoved = false;
                                units[selectedUnit * 7 + 0] = 2;
                            }
                            byte target;
                            // Only an enemy unit (21 and up) marked as in range starts a
                            // battle; the player's unit is passed first.
                            if ((target = unitMap[getCursorOffset()]) >= 21 && -2 == overlayMap[getCursorOffset()]) {
                                startBattle(selectedUnit, target, false);
                            } else {
                                state = 0;
                            }
                            overlayMap = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    final void setCommandCount(int count) {
        // A new command list always starts with its first entry highlighted.
        commandCount = count;
        commandIndex = 0;
    }

    final void drawCommandMenu(Graphics g) {
        // Outside the unit menu a single hint icon follows the cursor. In state 0 it shows 0 on an
        // own ready unit and 2 elsewhere; in state 2 it shows 4 on a reachable cell, and in state
        // 1 it shows 1 on a target. In other states nothing is drawn.
        if (4 != state) {
            commands[0] = 3;
            commandCount = 1;
            int offset = getCursorOffset();
            byte unit = unitMap[offset];
            if (state == 0) {
                if (unit >= 0 && unit < 21 && units[unit * 7 + 0] != 2) {
                    commands[0] = 0;
                } else {
                    commands[0] = 2;
                }
            } else if (state == 2) {
                if (1 == markMap[offset]) {
                    commands[0] = 4;
                }
            } else {
                if (state != 1) {
                    return;
                }
                if (-2 == markMap[offset]) {
                    commands[0] = 1;
                }
            }
        }
        SpriteFrame sprite = frames[1];
        byte[] commandIcons = {9, 10, 11, 12, 13};
        // The list is stacked up from the bottom right of the view. It is raised by one cell when
        // the cursor is in the two bottom-right cells so it does not cover them.
        int top = 84 - sprite.height * commandCount;
        if (cursorY == 3 && cursorX > 3) {
            top -= 20;
        }
        int left = 128 - sprite.width;
        for (int i = 0; i < commandCount; i++) {
            int y = top + i * sprite.height;
            drawFrame(g, 1, left, y);
            drawFrameCentered(g, commandIcons[commands[i]], left, y + 0, sprite.width, sprite.height);
        }

        // The highlight frame is drawn only when there is a choice to make.
        if (1 != commandCount) {
            drawFrame(g, 8, left + 1, top + sprite.height * commandIndex + 1);
        }
    }

    final int getCursorOffset() {
        // Map cell index under the cursor, row-major with mapWidth cells per row.
        return (cameraY + cursorY) * mapWidth + cameraX + cursorX;
    }

    private final int getUnitSprite(int type, boolean isReady, boolean isEnemy) {
        // Twelve frames: player ready, player done, enemy ready and enemy done, three types each.
        // Worked: a done enemy of type 1 gives 1 + 6 + 3 = 10, which is frame 119.
        byte[] sprites = {115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120};
        if (isEnemy) {
            type += 6;
        }
        if (!isReady) {
            type += 3;
        }
        return sprites[type];
    }

    final void drawNumber(int num, int L, int T, Graphics g) {
        int h;
        // Two digits only, with the tens capped at 9. Worked: 45 draws 4 then 5, and 123 draws 9
        // then 3.
        if ((h = num / 10) > 9) {
            h = 9;
        }
        int next = L + drawDigit(g, h, L, T);
        drawDigit(g, num % 10, next + 1, T);
    }

    private final int drawDigit(Graphics g, int num, int L, int T) {
        return drawFrame(g, (new byte[]{99, 90, 91, 92, 93, 94, 95, 96, 97, 98})[num], L, T);
    }

    final int drawSmallNumber(Graphics g, int num, int L, int T) {
        int h;
        // A leading zero is left out, and the returned x is past the last digit so a following
        // frame can be chained.
        if ((h = num / 10) != 0) {
            L += drawSmallDigit(g, h, L, T);
        }
        L += drawSmallDigit(g, num % 10, L + 1, T);
        return L;
    }

    final int drawSmallDigit(Graphics g, int num, int L, int T) {
        byte[] smallDigits = {89, 80, 81, 82, 83, 84, 85, 86, 87, 88};
        SpriteFrame sprite = frames[smallDigits[num]];
        drawFrame(g, smallDigits[num], L, T);
        return sprite.width;
    }

    private final void drawShop(Graphics g) {
        if (shopDirty) {
            shopDirty = false;
            // Three unit rows of 21 pixels and a 17 pixel exit row, each filled with the highlight
            // colour when selected. Everything is drawn only when shopDirty is set.
            for (int i = 0; i < 3; i++) {
                g.setColor(8342067);
                if (i == shopIndex) {
                    g.setColor(14847064);
                }
                g.fillRect(5, 0 + i * 21, 80, 21);
            }
            g.setColor(8342067);
            if (3 == shopIndex) {
                g.setColor(14847064);
            }
            g.fillRect(5, 63, 80, 17);
            for (int j = 0; j < 3; j++) {
                int padding = 0;
                // Lower rows start 2 pixels higher so their boxes overlap the row above instead of
                // leaving a gap.
                if (0 != j) {
                    padding = 2;
                }
                drawBox(g, 5, 0 + j * 21 - padding, 50, 21 + padding, false, true, true);
                drawBox(g, 53, 0 + j * 21 - padding, 32, 21 + padding, false, true, true);
                drawFrameCentered(g, unitIcons[j], 5, 0 + j * 21, 50, 21);
                SpriteFrame digit = frames[81];
                // The price and the frame 101 after it are centred in the 30 pixel price column,
                // using the width of two digits as the estimate.
                int priceWidth = digit.width + digit.width + 2;
                int priceHeight = digit.height;
                int x = 55 + (30 - (priceWidth + frames[101].width) >> 1);
                int y = 0 + j * 21 + (21 - priceHeight >> 1);
                drawFrame(g, 101, drawSmallNumber(g, unitPrices[j], x, y) + 4, y);
            }

            drawBox(g, 5, 61, 80, 19, false, true, true);
            drawFrameCentered(g, 100, 5, 63, 80, 17);
            drawBox(g, 5, 0, 80, 80, true, false, false);
        }
    }

    /**
     * outer draws the outer rectangle in black, highlight one inset by 1 px in the highlight
     * colour, inner one inset by 2 px in black.
     */
    final void drawBox(Graphics g, int x, int y, int w, int h, boolean outer, boolean highlight, boolean inner) {
        g.setColor(14847064);
        if (highlight) {
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        }
        g.setColor(0);
        if (outer) {
            g.drawRect(x, y, w, h);
        }
        if (inner) {
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
    }

    final void drawBevelLines(Graphics g, int x1, int y1, int x2, int y2, boolean shadowAbove, boolean highlight, boolean shadowBelow) {
        // Draws a highlight line, with optional black lines one pixel above and below it.
        g.setColor(14847064);
        if (highlight) {
            g.drawLine(x1, y1, x2, y2);
        }
        g.setColor(0);
        if (shadowAbove) {
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
        }
        if (shadowBelow) {
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
    }

    final void drawCenteredText(Graphics g, String string, int x, int y, int w, int h) {
        // Text is centred in the box using the renderer's text width and the fixed fontHeight.
        renderer.drawText(g, ingameImage, x + (w - renderer.textWidth(string) >> 1), y + (h - fontHeight >> 1), frames, string);
    }

    final void drawFrameCentered(Graphics g, int frame, int x, int y, int w, int h) {
        // Centres a frame in the w x h box by halving the leftover space on each axis.
        SpriteFrame sprite = frames[frame];
        drawFrame(g, frame, x + (w - sprite.width >> 1), y + (h - sprite.height >> 1));
    }

    /**
     * The clip limits drawClipped to this frame, then the full 128 x 96 screen is restored. Returns
     * the width so digits can be chained.
     */
    final int drawFrame(Graphics g, int frame, int x, int y) {
        SpriteFrame sprite = frames[frame];
        g.setClip(x, y, sprite.width, sprite.height);
        renderer.drawClipped(g, ingameImage, x, y, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);
        g.setClip(0, 0, 128, 96);
        return sprite.width;
    }

    /**
     * The upper choice leads to next (nextState), the lower to cancel (cancelState). Null labels
     * become "ДА" and "НЕТ".
     */
    final void showDialog(byte cancel, byte next, String title, String yes, String no) {
        if (null == yes) {
            yes = "ДА";
        }
        if (null == no) {
            no = "НЕТ";
        }
        cancelState = cancel;
        nextState = next;
        dialogTitle = title;
        dialogYes = yes;
        dialogNo = no;
        dialogDirty = true;
        dialogChoice = 0;
        state = 6;
    }

    private final void drawDialog(Graphics g) {
        // The dialog is as wide as its widest text plus 8. It shows the title row at 24 and
        // choices at 40 and 56, with the highlight band behind the chosen one.
        if (dialogDirty) {
            dialogDirty = false;
            int width = renderer.textWidth(dialogTitle);
            int yesWidth = renderer.textWidth(dialogYes);
            int noWidth = renderer.textWidth(dialogNo);
            if (width < yesWidth) {
                width = yesWidth;
            }
            if (width < noWidth) {
                width = noWidth;
            }
            width += 8;
            int left = 128 - width >> 1;
            g.setColor(8342067);
            g.fillRect(left, 24, width, 48);
            int y = 40;
            if (0 != dialogChoice) {
                y += 16;
            }

            g.setColor(14847064);
            g.fillRect(left, y, width, 16);
            drawBox(g, left, 24, width, 16, true, true, true);
            drawBox(g, left, 38, width, 18, true, true, true);
            drawBox(g, left, 54, width, 18, true, true, true);
            drawBox(g, left, 24, width, 48, true, true, false);
            drawCenteredText(g, dialogTitle, left, 24, width, 16);
            drawCenteredText(g, dialogYes, left, 40, width, 16);
            drawCenteredText(g, dialogNo, left, 56, width, 16);
        }
    }

    /**
     * Confirming the message moves to state next.
     */
    final void setMessage(byte next, String text) {
        nextState = next;
        messageText = text;
        messageDirty = true;
        state = 7;
    }

    private final void drawOkDialog(Graphics g) {
        // A one-line message box with an OK row, sized to the text plus 8 and drawn only when
        // messageDirty is set.
        if (messageDirty) {
            messageDirty = false;
            int width = renderer.textWidth(messageText) + 8;
            int left = 128 - width >> 1;
            g.setColor(8342067);
            g.fillRect(left, 34, width, 14);
            g.setColor(14847064);
            g.fillRect(left, 48, width, 14);
            drawBox(g, left, 34, width, 14, false, true, true);
            drawBox(g, left, 46, width, 16, false, false, true);
            drawBox(g, left, 34, width, 28, true, false, false);
            drawCenteredText(g, messageText, left, 34, width, 14);
            drawCenteredText(g, "ОК", 128 - width >> 1, 48, width, 14);
        }
    }

    /**
     * Enqueues neighbour (x, y) when the unit can enter it. costs holds the movement points left,
     * and the cell gets the most points found among its neighbours minus the terrain cost. The
     * flag, terrain 4, already reached cells and cells of opposing units are refused; own units
     * are passed through.
     */
    final boolean tryExpandReach(int x, int y, int unitType, byte[] costs, byte[] queue, byte step, int index, boolean isEnemy) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int offset = y * mapWidth + x;
            if (unitMap[offset] == -3) {
                return false;
            }
            int terrain;
            if ((terrain = levelMap.pixelAt(x, y)) != 4 && 0 == costs[offset]) {
                // Terrains 5 and 6 cost the same as terrain 0, so moveCosts needs only four
                // columns per type.
                if (terrain == 5 || terrain == 6) {
                    terrain = 0;
                }
                if (!isEnemy && unitMap[offset] >= 21) {
                    return false;
                }
                if (isEnemy && unitMap[offset] < 21 && unitMap[offset] >= 0) {
                    return false;
                }
                byte best = 0;
                if (y > 0 && costs[offset - mapWidth] > 0) {
                    best = costs[offset - mapWidth];
                }
                if (x != mapWidth - 1 && costs[offset + 1] > best) {
                    best = costs[offset + 1];
                }
                if (y != mapHeight - 1 && costs[offset + mapWidth] > best) {
                    best = costs[offset + mapWidth];
                }
                if (x > 0 && costs[offset - 1] > best) {
                    best = costs[offset - 1];
                }
                // movement cost per unit type and terrain
                byte[] moveCosts = {20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65};
                byte cost;
                // Worked: type 1 entering terrain 2 uses index 6, cost 12, so a neighbour holding
                // 61 points leaves 49 here. A cost above the points available refuses the cell.
                if ((cost = moveCosts[unitType * 4 + terrain]) > best) {
                    return false;
                }
                costs[offset] = (byte) (best - cost);
                // The queue stride of 60 comes from computeReachable: x at i, y at i + 60 and the
                // BFS step at i + 120.
                queue[index] = (byte) x;
                queue[index + 60] = (byte) y;
                queue[index + 120] = step;
                return true;
            }
            return false;
        }
        return false;
    }

    final void clearBytes(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            bytes[i] = 0;
            i++;
        }
    }

    /**
     * Marks with -2 the cells holding units of the other side within attack range of (xPosition,
     * yPosition) and returns their count. clear true clears markMap first, false adds to the
     * current marks. The range is the four adjacent cells, or the diamond below for type 2.
     */
    final int markTargets(int unitIndex, int xPosition, int yPosition, boolean clear) {
        // Player units target indices 21 to 41 and enemy units target 0 to 20. Empty cells (-1)
        // and the flag (-3) fall outside both ranges.
        int minUnitPos = 21;
        int maxUnitPos = 42;
        if (unitIndex >= 21) {
            minUnitPos = 0;
            maxUnitPos = 21;
        }
        if (clear) {
            clearBytes(markMap);
        }

        int markedCount = 0;
        int cell = yPosition * mapWidth + xPosition;
        if (units[unitIndex * 7 + 1] == 2) {
            // long-range units reach a diamond of radius 3
            int radius = 0;
            int row;
            for (row = yPosition - 3; row != yPosition; row++) {
                for (int col = xPosition - radius; col < xPosition + radius + 1; col++) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && unitMap[row * mapWidth + col] >= minUnitPos && unitMap[row * mapWidth + col] < maxUnitPos) {
                        markMap[row * mapWidth + col] = -2;
                        markedCount++;
                    }
                }

                radius++;
            }

            for (; row < yPosition + 3 + 1; row++) {
                for (int col = xPosition - radius; col < xPosition + radius + 1; col++) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && unitMap[row * mapWidth + col] >= minUnitPos && unitMap[row * mapWidth + col] < maxUnitPos) {
                        markMap[row * mapWidth + col] = -2;
                        markedCount++;
                    }
                }

                radius--;
            }

            return markedCount;
        }
        // Other types check only the four neighbours, with the edge tests keeping the index on the
        // map.
        if (yPosition > 0 && unitMap[cell - mapWidth] >= minUnitPos && unitMap[cell - mapWidth] < maxUnitPos) {
            markMap[cell - mapWidth] = -2;
            markedCount++;
        }
        if (xPosition != mapWidth - 1 && unitMap[cell + 1] >= minUnitPos && unitMap[cell + 1] < maxUnitPos) {
            markMap[cell + 1] = -2;
            markedCount++;
        }
        if (yPosition != mapHeight - 1 && unitMap[cell + mapWidth] >= minUnitPos && unitMap[cell + mapWidth] < maxUnitPos) {
            markMap[cell + mapWidth] = -2;
            markedCount++;
        }
        if (xPosition > 0 && unitMap[cell - 1] >= minUnitPos && unitMap[cell - 1] < maxUnitPos) {
            markMap[cell - 1] = -2;
            markedCount++;
        }
        return markedCount;
    }

    final int findBestTarget() {
        int bestScore = -1;
        int bestCell = -1;
        // No reachable empty cell means no planned attack. The scan below also leaves markMap
        // holding only reach marks.
        if (0 == computeReachable(markMap, selectedUnit, true)) {
            return -1;
        }
        int offset = selectedUnit * 7;
        byte strength = units[offset + 4];
        byte experience = units[offset + 5];
        byte unitType = units[offset + 1];
        for (int i = mapWidth * mapHeight - 1; i >= 0; i--) {
            // For each cell the unit can reach, mark the player units it could hit from there and
            // score each one.
            if (1 == markMap[i]) {
                int attackerTerrain = terrainDefence[levelMap.pixelAt(i % mapWidth, i / mapWidth)];
                if (0 != markTargets(selectedUnit, i % mapWidth, i / mapWidth, false)) {
                    for (int j = mapWidth * mapHeight - 1; j >= 0; j--) {
                        if (-2 == markMap[j]) {
                            // The mark is cleared once scored, so the next standing cell starts
                            // without old target marks.
                            markMap[j] = 0;
                            int defender = unitMap[j] * 7;
                            byte defenderType = units[defender + 1];
                            byte defenderStrength = units[defender + 4];
                            byte defenderExperience = units[defender + 5];
                            int defenderTerrain = terrainDefence[levelMap.pixelAt(j % mapWidth, j / mapWidth)];
                            // Attack over defence times 1000. Worked: strength 10, modifier 100,
                            // terrain 100 gives 100000 against 5 * 125 * 120 = 75000, a score of
                            // 1333. The first cell found keeps a tie, and the scan runs from the
                            // highest index down.
                            int attackPower = strength * attackModifier(unitType, i, defenderType, j) * attackerTerrain + experience * 10000;
                            int defencePower = defenderStrength * attackModifier(defenderType, j, unitType, i) * defenderTerrain + defenderExperience * 10000;
                            int score = attackPower * 1000 / defencePower;
                            if (bestScore < score) {
                                bestScore = score;
                                bestCell = i;
                                attackTarget = unitMap[j];
                            }
                        }
                    }
                }
            }
        }
        return bestCell;
    }

    final int attackModifier(int attackerType, int attackerPosition, int defenderType, int defenderPosition) {
        // Four entries per attacker type, indexed by defender type. A type 2 defender hit from a
        // non-adjacent cell uses the next entry. Worked: type 0 against an adjacent type 2 gets
        // 75, but from range it gets index 3, which holds 1.
        byte[] modifiers = {100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100};
        int index = attackerType * 4 + defenderType;
        if (defenderType == 2 && attackerPosition != defenderPosition - mapWidth && attackerPosition != defenderPosition + 1 && attackerPosition != defenderPosition + mapWidth && attackerPosition != defenderPosition - 1) {
            index++;
        }
        return modifiers[index];
    }

    /**
     * Breadth-first move search from the unit. With markEmpty true, costs ends with 1 on each
     * reachable empty cell and 0 elsewhere, and their count is returned; with false, each reached
     * cell holds its step number (origin 1) for startMove and 0 is returned. A null costs is
     * replaced by a local array, so only the count reaches the caller.
     */
    final int computeReachable(byte[] costs, int unitIndex, boolean markEmpty) {
        if (null == costs) {
            costs = new byte[mapWidth * mapHeight];
        }
        clearBytes(costs);
        int offset = unitIndex * 7;
        byte unitType = units[offset + 1];
        boolean isEnemy = unitIndex >= 21;
        byte unitX = units[offset + 2];
        byte unitY = units[offset + 3];
        // The start gets 61 movement points, the largest budget a step can draw from.
        costs[unitY * mapWidth + unitX] = 61;
        // breadth-first queue: x at 0, y at 60, step at 120
        byte[] queue = new byte[180];
        queue[0] = unitX;
        queue[60] = unitY;
        queue[120] = 1;
        byte step = 2;
        int start = 0;
        int end = 1;
        int prevEnd = 0;
        // Each pass expands the cells added in the previous pass and numbers them with the next
        // step. The search ends when a pass adds nothing.
        while (prevEnd != end) {
            prevEnd = end;
            for (int i = start; i < prevEnd; i++) {
                byte x = queue[i];
                byte y = queue[60 + i];
                if (tryExpandReach(x, y - 1, unitType, costs, queue, step, end, isEnemy)) {
                    end++;
                }
                if (tryExpandReach(x + 1, y, unitType, costs, queue, step, end, isEnemy)) {
                    end++;
                }
                if (tryExpandReach(x, y + 1, unitType, costs, queue, step, end, isEnemy)) {
                    end++;
                }
                if (tryExpandReach(x - 1, y, unitType, costs, queue, step, end, isEnemy)) {
                    end++;
                }
            }
            start = prevEnd;
            step++;
        }
        // The count starts with every reached cell, including the start. Occupied cells, the start
        // among them since the unit stands there, are then subtracted and left at 0.
        int markedCount = end;
        if (!markEmpty) {
            for (int j = 0; j < end; j++) {
                costs[queue[60 + j] * mapWidth + queue[j]] = queue[120 + j];
            }
            return 0;
        }
        for (int i = 0; i < end; i++) {
            int cell = queue[60 + i] * mapWidth + queue[i];
            if (unitMap[cell] == -1) {
                costs[cell] = 1;
            } else {
                costs[cell] = 0;
                markedCount--;
            }
        }
        return markedCount;
    }

    final void openShop() {
        // The shop opens only from the cursor, target and move states. Every refusal shows a
        // message that returns to the same state.
        if (state == 0 || state == 2 || state == 1) {
            nextState = state;
            messageDirty = true;
            if (maxUnits == playerUnitCount) {
                setMessage(state, "МНОГО ЮНИТОВ");
                return;
            } else if (!canBuy) {
                setMessage(state, "НЕЛЬЗЯ ПОКУПАТЬ");
                return;
            } else {
                int total = 0;
                placementMap = new byte[mapWidth * mapHeight];
                byte[] reach = new byte[mapWidth * mapHeight];
                // Bought units may appear wherever any ready player unit could move this turn.
                // total counts those cells and may count a cell more than once.
                for (int i = 0; i < 21; i++) {
                    if (units[i * 7 + 0] == 1) {
                        int count = computeReachable(reach, i, true);
                        if (0 != count) {
                            for (int j = 0; j < placementMap.length; j++) {
                                placementMap[j] |= reach[j];
                            }

                            total += count;
                        }
                    }
                }

                if (0 == total) {
                    setMessage(state, "НЕКУДА СТАВИТЬ");
                    return;
                } else {
                    shopReturnState = state;
                    state = 5;
                    shopIndex = 0;
                    shopDirty = true;
                    return;
                }
            }
        }
    }

    final byte getUnitAtCursor() {
        byte unit;
        // Returns the player unit under the cursor if it is not done, otherwise -1. Enemy units
        // and the flag are ignored.
        if ((unit = unitMap[getCursorOffset()]) != -1 && unit != -3 && unit < 21) {
            if (units[unit * 7 + 0] == 2) {
                return -1;
            }
            return unit;
        }
        return -1;
    }

    final int nextRandom() {
        // Returns the magnitude of the next random int, used with % to pick small random counts.
        int i = random.nextInt();
        if (0 < i) {
            return i;
        }
        return -i;
    }

    /**
     * playerIndex is always the player's unit and enemyIndex the enemy's; enemyAttacks true means
     * the enemy attacks. Losses are fixed here, and drawBattle plays them out and reduces strength.
     */
    final void startBattle(int playerIndex, int enemyIndex, boolean enemyAttacks) {
        playerUnit = playerIndex;
        enemyUnit = enemyIndex;
        this.enemyAttacks = enemyAttacks;
        battlePhase = 0;
        battleFrame = 0;
        // Soldier positions are shuffled per battle, so losses remove figures from random places
        // in the formation.
        for (byte i = 0; i < 10; i++) {
            playerSlots[i] = i;
            enemySlots[i] = i;
        }

        for (byte i = 0; i < 10; i++) {
            byte k = (byte) (nextRandom() % 10);
            byte swap = playerSlots[k];
            playerSlots[k] = playerSlots[i];
            playerSlots[i] = swap;
            k = (byte) (nextRandom() % 10);
            swap = enemySlots[k];
            enemySlots[k] = enemySlots[i];
            enemySlots[i] = swap;
        }

        int p = playerIndex * 7;
        byte playerType = units[p + 1];
        byte playerStrength = units[p + 4];
        byte playerX = units[p + 2];
        byte playerY = units[p + 3];
        byte playerExperience = units[p + 5];
        int e = enemyIndex * 7;
        byte enemyType = units[e + 1];
        byte enemyStrength = units[e + 4];
        byte enemyX = units[e + 2];
        byte enemyY = units[e + 3];
        byte enemyExperience = units[e + 5];
        int playerTerrain = terrainDefence[levelMap.pixelAt(playerX, playerY)];
        int enemyTerrain = terrainDefence[levelMap.pixelAt(enemyX, enemyY)];
        int enemyModifier = attackModifier(enemyType, enemyX + enemyY * mapWidth, playerType, playerX + playerY * mapWidth);
        int playerModifier = attackModifier(playerType, playerX + playerY * mapWidth, enemyType, enemyX + enemyY * mapWidth);
        // Power is strength times type modifier times terrain defence, plus 10000 per experience
        // point.
        int enemyPower = enemyStrength * enemyModifier * enemyTerrain + enemyExperience * 10000;
        int playerPower = playerStrength * playerModifier * playerTerrain + playerExperience * 10000;
        // The weaker side loses a third of the stronger side's strength (rounded up) plus 0 to 2,
        // capped at its own strength. The stronger side loses in proportion to power. Worked:
        // enemy power 150000 against 100000 with enemy strength 10 gives player losses of 4 to 6,
        // and 4 losses give enemy losses of 4 * 100000 / 150000 = 2.
        if (enemyPower > playerPower) {
            playerLosses = (enemyStrength + 2) / 3 + nextRandom() % 3;
            if (playerLosses > playerStrength) {
                playerLosses = playerStrength;
            }
            enemyLosses = playerLosses * playerPower / enemyPower;
            // A defender that lost the power contest loses up to one extra soldier.
            if (enemyAttacks) {
                playerLosses += nextRandom() % 2;
                if (playerLosses > playerStrength) {
                    playerLosses = playerStrength;
                }
            }

            if (enemyLosses > enemyStrength) {
                enemyLosses = enemyStrength;
            }
        } else {
            enemyLosses = (playerStrength + 2) / 3 + nextRandom() % 3;
            if (enemyLosses > enemyStrength) {
                enemyLosses = enemyStrength;
            }
            playerLosses = enemyLosses * enemyPower / playerPower;
            if (!enemyAttacks) {
                enemyLosses += nextRandom() % 2;
                if (enemyLosses > enemyStrength) {
                    enemyLosses = enemyStrength;
                }
            }

            if (playerLosses > playerStrength) {
                playerLosses = playerStrength;
            }
        }

        state = 10;
    }

    final void startMove(byte unit, int x, int y) {
        // Steps from the unit are numbered from 1 at its own cell, so a destination with step 4
        // lies 3 cells away. The path holds those 3 cells.
        byte[] steps = new byte[mapWidth * mapHeight];
        computeReachable(steps, unit, false);
        byte length = (byte) (steps[y * mapWidth + x] - 1);
        movePath = new byte[length * 2];
        // walk back from the destination along decreasing step numbers
        for (int i = length - 1; i >= 0; i--) {
            movePath[i] = (byte) x;
            movePath[i + length] = (byte) y;
            int offset = y * mapWidth + x;
            if (y > 0 && steps[offset - mapWidth] == i + 1) {
                y--;
            } else if (x != mapWidth - 1 && steps[offset + 1] == i + 1) {
                x++;
            } else if (y != mapHeight - 1 && steps[offset + mapWidth] == i + 1) {
                y++;
            } else if (x > 0 && steps[offset - 1] == i + 1) {
                x--;
            }
        }

        // These values make the first animation tick wrap moveStep to 0 and move pathIndex to -1
        // at once.
        moveStep = 3;
        pathIndex = -2;
        byte unitX = units[unit * 7 + 2];
        byte unitY = units[unit * 7 + 3];
        centerCamera(unitX, unitY);
        // The unit leaves unitMap for the walk and is written back on arrival.
        unitMap[unitY * mapWidth + unitX] = -1;
        overlayMap = null;
        state = 9;
    }

    final void clampCamera() {
        // A cursor on a view edge while the map continues beyond it moves the camera one cell that
        // way. The cursor steps back, so the same map cell stays selected.
        if (cursorX == 5 && mapWidth != cameraX + 6) {
            cursorX--;
            cameraX++;
        }

        if (cursorX == 0 && 0 != cameraX) {
            cursorX++;
            cameraX--;
        }

        if (cursorY == 3 && mapHeight != cameraY + 4) {
            cursorY--;
            cameraY++;
        }

        if (cursorY == 0 && 0 != cameraY) {
            cursorY++;
            cameraY--;
        }

    }

    /**
     * Acts only when (x, y) is outside the view: puts it at view column 3, row 2, clamped to the
     * map. Worked: cell (10,1) on a map 12 wide gives cameraX 6, cameraY 0. The clamp needs maps
     * of at least 6 x 4 cells.
     */
    final void centerCamera(int x, int y) {
        // The target goes to view column 3, row 2, then is clamped so the view stays on the map.
        // Worked: cell (10, 1) on a map 12 wide gives x 7, clamped to 6, and y -1, clamped to 0.
        if (x < cameraX || y < cameraY || y >= cameraY + 4 || x >= cameraX + 6) {
            x -= 3;
            y -= 2;
            if (x < 0) {
                x = 0;
            } else if (x > mapWidth - 6) {
                x = mapWidth - 6;
            }

            if (y < 0) {
                y = 0;
            } else if (y > mapHeight - 4) {
                y = mapHeight - 4;
            }

            cameraX = x;
            cameraY = y;
        }

    }

    final byte findWeakestUnit() {
        // Among cells marked -2, picks the lowest type and then the lowest strength. The <= lets a
        // tie go to the lowest cell index because the scan runs downward. Returns -1 when nothing
        // is marked.
        int i = markMap.length - 1;
        byte weakest = -1;
        byte bestType = 3;
        byte bestStrength = 11;
        while (i >= 0) {
            if (-2 == markMap[i]) {
                byte unit = unitMap[i];
                byte type = units[unit * 7 + 1];
                byte strength = units[unit * 7 + 4];
                if (type < bestType || type == bestType && strength <= bestStrength) {
                    bestType = type;
                    bestStrength = strength;
                    weakest = unit;
                }
            }
            i--;
        }

        return weakest;
    }

    final byte findStrongestUnit() {
        // Among cells marked -2, picks the highest type and then the highest strength, with ties
        // going to the lowest cell index. Returns 0 when nothing is marked.
        byte bestType = -1;
        byte bestStrength = 0;
        byte strongest = 0;
        int i = markMap.length - 1;
        while (i >= 0) {
            if (-2 == markMap[i]) {
                byte unit = unitMap[i];
                byte type = units[unit * 7 + 1];
                byte strength = units[unit * 7 + 4];
                if (type > bestType || type == bestType && strength >= bestStrength) {
                    bestType = type;
                    bestStrength = strength;
                    strongest = unit;
                }
            }
            i--;
        }

        return strongest;
    }

    final byte findNextEnemy() {
        // Picks the ready enemy (status 1) with the highest type, then strength, then experience.
        // Ties go to the later slot. -1 means every enemy has acted.
        byte bestType = -1;
        byte bestStrength = 0;
        byte bestExperience = 0;
        byte best = -1;
        int i = 147;
        while (i < 294) {
            if (units[i + 0] == 1) {
                byte type = units[i + 1];
                byte strength = units[i + 4];
                byte experience = units[i + 5];
                if (type > bestType || type == bestType && (strength > bestStrength || strength == bestStrength && experience >= bestExperience)) {
                    bestType = type;
                    bestStrength = strength;
                    bestExperience = experience;
                    best = (byte) (i / 7);
                }
            }
            i += 7;
        }

        return best;
    }

    final byte addUnit(int status, int type, int x, int y, int mobile, int isEnemy) {
        // Fills the first free slot (status 0) of the chosen half with full strength 10 and no
        // experience. Returns the slot within that half, or -1 when all 21 are taken.
        int offset = 0;
        if (1 == isEnemy) {
            offset = 147;
        }
        byte index = 0;
        while (index < 21) {
            if (units[offset + 0] == 0) {
                units[offset + 0] = (byte) status;
                units[offset + 1] = (byte) type;
                units[offset + 2] = (byte) x;
                units[offset + 3] = (byte) y;
                units[offset + 4] = 10;
                units[offset + 5] = 0;
                units[offset + 6] = (byte) mobile;
                return index;
            }
            index++;
            offset += 7;
        }
        return -1;
    }

    final void drawBattle(Graphics g) {
        // Ground tiles for terrain types 0 to 6, followed by the diagonal border tiles at index
        // terrain + 7.
        byte[] terrainTiles = {21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27};
        int p = playerUnit * 7;
        int e = enemyUnit * 7;
        byte playerType = units[p + 1];
        byte enemyType = units[e + 1];
        byte playerStrength = units[p + 4];
        byte enemyStrength = units[e + 4];
        byte playerX = units[p + 2];
        byte enemyX = units[e + 2];
        byte playerY = units[p + 3];
        byte enemyY = units[e + 3];
        int playerTerrain = levelMap.pixelAt(playerX, playerY);
        int enemyTerrain = levelMap.pixelAt(enemyX, enemyY);
        int row = 0;
        int y = -22;
        // The screen is split on a diagonal: cells below it show the player's terrain, the rest
        // the enemy's. The border tile is drawn on the diagonal itself.
        while (y < 84) {
            int col = 0;
            int x = 0;
            while (x < 128) {
                int terrain = enemyTerrain;
                if (col < row) {
                    terrain = playerTerrain;
                }
                drawFrame(g, terrainTiles[terrain], x, y);
                if (col == row) {
                    drawFrame(g, terrainTiles[playerTerrain + 7], x, y);
                }
                x += 16;
                col++;
            }
            y += 16;
            row++;
        }
        g.fillRect(14, 0, 30, 12);
        drawBox(g, 14, 0, 30, 12, true, true, true);
        g.fillRect(14, 0, 30, 12);
        drawBox(g, 14, 0, 30, 12, true, true, true);
        drawBevelLines(g, 22, 0, 106, 84, true, true, true);
        byte[] fireFrames = {107, 106, 105, 110, 109, 108};
        byte[] fireOffsetX = {9, 14, 15, -2, -1, 2};
        byte[] fireOffsetY = {-1, -3, -4, 7, 7, 3};
        byte[] enemyIcons = {19, 17, 16};
        // Only the first strength slots are drawn. Slots 0 to 5 run down one diagonal and slots 6
        // to 9 down a second one further right.
        for (int k = 0; k < enemyStrength; k++) {
            byte slot = enemySlots[k];
            int slotX = 46 + slot * 10;
            int slotY = 5 + slot * 10;
            if (slot >= 6) {
                slotX = 79 + (slot - 6) * 10;
                slotY = 5 + (slot - 6) * 10;
            }
            drawFrame(g, enemyIcons[enemyType], slotX, slotY);
        }
        for (int k = 0; k < playerStrength; k++) {
            byte slot = playerSlots[k];
            int slotX = 16 + slot * 10;
            int slotY = 16 + slot * 10;
            if (slot >= 6) {
                slotX = 4 + (slot - 6) * 10;
                slotY = 36 + (slot - 6) * 10;
            }
            drawFrame(g, unitIcons[playerType], slotX, slotY);
        }
        // Phase 0 is the attacker's volley and phase 1 the defender's reply. Each soldier flashes
        // with a 1 in 4 chance per frame.
        if (battlePhase == 0 && enemyAttacks || battlePhase == 1 && !enemyAttacks) {
            for (int k = 0; k < enemyStrength; k++) {
                byte slot = enemySlots[k];
                int slotX = 46 + slot * 10;
                int slotY = 5 + slot * 10;
                if (slot >= 6) {
                    slotX = 79 + (slot - 6) * 10;
                    slotY = 5 + (slot - 6) * 10;
                }
                if (0 == (nextRandom() & 3)) {
                    drawFrame(g, fireFrames[enemyType + 3], slotX + fireOffsetX[enemyType + 3], slotY + fireOffsetY[enemyType + 3]);
                }
            }

        }
        if (battlePhase == 0 && !enemyAttacks || battlePhase == 1 && enemyAttacks) {
            for (int k = 0; k < playerStrength; k++) {
                byte slot = playerSlots[k];
                int slotX = 16 + slot * 10;
                int slotY = 16 + slot * 10;
                if (slot >= 6) {
                    slotX = 4 + (slot - 6) * 10;
                    slotY = 36 + (slot - 6) * 10;
                }
                if (0 == (nextRandom() & 3)) {
                    drawFrame(g, fireFrames[playerType], slotX + fireOffsetX[playerType], slotY + fireOffsetY[playerType]);
                }
            }

        }
        if (2 == battlePhase || 3 == battlePhase) {
            byte[] explosionFrames = {104, 102, 103};
            // Phase 2 shows the defender's losses and phase 3 the attacker's. The last standing
            // soldier explodes over three frames and strength drops on the third, so a phase of
            // losses * 3 frames removes exactly the losses.
            if (2 == battlePhase && !enemyAttacks || 3 == battlePhase && enemyAttacks) {
                if (0 != enemyStrength) {
                    byte slot = enemySlots[enemyStrength - 1];
                    int slotX = 46 + slot * 10;
                    int slotY = 5 + slot * 10;
                    if (slot >= 6) {
                        slotX = 79 + (slot - 6) * 10;
                        slotY = 5 + (slot - 6) * 10;
                    }
                    drawFrame(g, explosionFrames[battleFrame % 3], slotX, slotY);
                    if (2 == battleFrame % 3) {
                        units[e + 4]--;
                    }
                }
            } else if (0 != playerStrength) {
                byte slot = playerSlots[playerStrength - 1];
                int slotX = 16 + slot * 10;
                int slotY = 16 + slot * 10;
                if (slot >= 6) {
                    slotX = 4 + (slot - 6) * 10;
                    slotY = 36 + (slot - 6) * 10;
                }
                drawFrame(g, explosionFrames[battleFrame % 3], slotX, slotY);
                if (2 == battleFrame % 3) {
                    units[p + 4]--;
                }
            }
        }
        // The soldier counts sit in the box at the top, shifted 2 pixels right for one-digit
        // numbers.
        int playerCountX = 16;
        if (playerStrength < 10) {
            playerCountX += 2;
        }
        drawSmallNumber(g, playerStrength, playerCountX, 4);
        int enemyCountX = 33;
        if (enemyStrength < 10) {
            enemyCountX += 2;
        }
        drawSmallNumber(g, enemyStrength, enemyCountX, 4);
        drawBox(g, 0, 0, 128, 84, true, true, true);
        if (++battleFrame == phaseLengths[battlePhase]) {
            battleFrame = 0;
            // End of the pause: both units gain experience, destroyed ones are removed, money
            // rises by the enemy's losses, and a surviving attacker is marked done; an enemy
            // attack resumes the enemy turn (8), a player attack returns to state 0.
            if (phaseLengths.length - 1 == battlePhase) {
                units[p + 5]++;
                units[e + 5]++;
                if (0 == playerStrength) {
                    units[p + 0] = 0;
                    unitMap[playerY * mapWidth + playerX] = -1;
                    playerUnitCount--;
                }
                if (0 == enemyStrength) {
                    units[e + 0] = 0;
                    unitMap[enemyY * mapWidth + enemyX] = -1;
                    enemyUnitCount--;
                }
                money += enemyLosses;
                if (enemyAttacks) {
                    if (0 != enemyStrength) {
                        units[e + 0] = 2;
                    }
                    state = 8;
                    return;
                }
                if (0 != playerStrength) {
                    units[p + 0] = 2;
                }
                state = 0;
                return;
            }
            // Firing phases and phase 3 simply advance. Ending phase 1 or 2 sets the next phase's
            // length from the losses it shows, and a phase with no losses is skipped.
            if (1 != battlePhase && 2 != battlePhase) {
                if (0 == battlePhase || 3 == battlePhase) {
                    battlePhase++;
                }
            } else {
                if (enemyAttacks && 1 == battlePhase || !enemyAttacks && 2 == battlePhase) {
                    phaseLosses = playerLosses;
                } else {
                    phaseLosses = enemyLosses;
                }
                battlePhase++;
                phaseLengths[battlePhase] = phaseLosses * 3;
                if (0 == phaseLosses) {
                    battlePhase++;
                    // Skipping an empty phase 2 lands on phase 3, whose length must then come from
                    // the attacker's losses before it runs.
                    if (3 == battlePhase) {
                        if (enemyAttacks) {
                            phaseLosses = enemyLosses;
                        } else {
                            phaseLosses = playerLosses;
                        }
                        phaseLengths[battlePhase] = phaseLosses * 3;
                        return;
                    }
                }
            }
        }
    }

    final boolean tryExpandPath(int x, int y, int unitType, byte[] costs, byte[] queue, byte step, int index) {
        // Plain distance search for the enemy's route. Units do not block it; only the flag and
        // terrain 4 do, and terrain 3 is open to type 0 only. The queue keeps y at an offset of
        // one map size.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int offset = y * mapWidth + x;
            if (unitMap[offset] == -3) {
                return false;
            }
            int terrain;
            if ((terrain = levelMap.pixelAt(x, y)) != 4 && 0 == costs[offset]) {
                if (terrain == 3 && unitType != 0) {
                    return false;
                }
                costs[offset] = step;
                queue[index] = (byte) x;
                queue[index + mapWidth * mapHeight] = (byte) y;
                return true;
            }
            return false;
        }
        return false;
    }

    final boolean computePath(byte xPosition, byte yPosition) {
        clearBytes(markMap);
        byte unitType = units[selectedUnit * 7 + 1];
        int cellCount = mapWidth * mapHeight;
        // breadth-first search from the goal cell until the unit's own cell is reached, or until
        // a layer adds no cell when terrain keeps the goal from it
        byte[] queue = new byte[cellCount * 2];
        // The search runs outward from goalCell. markMap ends up holding distance + 1 from the
        // goal for every cell it reached.
        queue[0] = (byte) (goalCell % mapWidth);
        queue[cellCount] = (byte) (goalCell / mapWidth);
        byte step = 1;
        int unitCell = yPosition * mapWidth + xPosition;
        markMap[goalCell] = 1;
        int end = 1;
        int prevEnd = 0;
        boolean found = false;
        while (!found && prevEnd != end) {
            int start = prevEnd;
            prevEnd = end;
            step++;
            for (int i = start; i < prevEnd; i++) {
                byte x = queue[i];
                byte y = queue[cellCount + i];
                if (tryExpandPath(x, y - 1, unitType, markMap, queue, step, end)) {
                    end++;
                }

                if (tryExpandPath(x + 1, y, unitType, markMap, queue, step, end)) {
                    end++;
                }

                if (tryExpandPath(x, y + 1, unitType, markMap, queue, step, end)) {
                    end++;
                }

                if (tryExpandPath(x - 1, y, unitType, markMap, queue, step, end)) {
                    end++;
                }

                if (0 != markMap[unitCell]) {
                    found = true;
                    break;
                }
            }

        }
        // Uses its own array, so the distance marks in markMap survive.
        byte[] reachable = new byte[cellCount];
        computeReachable(reachable, selectedUnit, true);
        // Among the cells the unit can reach this turn, picks the one marked closest to the goal,
        // with ties going to the highest cell index. bestStep starts at the last layer number, so
        // only cells strictly nearer than that layer qualify.
        byte bestStep = step;
        int bestCell = -1;
        int i = cellCount - 1;
        while (i >= 0) {
            if (1 == reachable[i] && markMap[i] != 0 && bestStep > markMap[i]) {
                bestStep = markMap[i];
                bestCell = i;
            }
            i--;
        }
        // false means no reachable cell brings the unit closer, and the caller marks the unit
        // done.
        if (-1 == bestCell) {
            return false;
        }
        startMove(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
        return true;
    }
}
