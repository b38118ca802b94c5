/*
 * Drives whole jobs of the game through the running MIDlet, the way a player would. Each test
 * starts a fresh MIDlet with Phone.start, presses keys through Phone.key, and waits with
 * Phone.await while the frame loop animates. It then reads the canvas fields: state and
 * screenMode, the 7-byte unit records in units, and the unitMap, markMap and overlayMap grids.
 * Helpers here and in Phone chain the steps that most jobs need, such as starting level 0 and
 * closing the command menu that opens over unit 0.
 */
package solvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.FIRE;
import static solvafen.Phone.await;
import static solvafen.Phone.key;
import static solvafen.Phone.run;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through Solvafen as MicroEmulator runs it. */
public class GameJobsTest {

    /**
     * Canvas of the MIDlet that start launches fresh before every test.
     */
    GameCanvas game;

    @Before
    public void start() throws Exception {
        game = Phone.start();
    }

    String menuItem() {
        // The currently highlighted entry of the cover menu.
        return game.menuItems[game.menuIndex];
    }

    @Test
    public void startShowsCoverWithMenu() {
        assertEquals(15, game.screenMode);
        assertArrayEquals(new String[] {"Новая игра", "Помощь", "Об игре", "Выход"}, game.menuItems);
        assertEquals("Новая игра", menuItem());
    }

    @Test
    public void leftAndRightCycleTheMenuRound() throws Exception {
        // LEFT on the first entry wraps to the last one, and RIGHT wraps back.
        key("LEFT");
        assertEquals("Выход", menuItem());
        key("RIGHT");
        assertEquals("Новая игра", menuItem());
        key("RIGHT");
        assertEquals("Помощь", menuItem());
    }

    @Test
    public void helpAndAboutOpenAndCloseWithFire() throws Exception {
        // FIRE on entry 1 opens state 21 and FIRE returns to the menu (state 16); entry 2 opens
        // state 20 the same way.
        key("RIGHT", FIRE);
        assertEquals(21, game.state);
        key(FIRE);
        assertEquals(16, game.state);
        key("RIGHT", "RIGHT", FIRE);
        assertEquals(20, game.state);
        key(FIRE);
        assertEquals(16, game.state);
    }

    @Test
    public void newGameLoadsBriefingThenLevelZero() throws Exception {
        // The press is posted without waiting, so the loop below can poll from the test thread
        // every 5 ms, for up to 1000 tries, and catch the passing state 19 before the briefing
        // (state 17) replaces it.
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            game.keyPressed(FIRE);
            game.keyReleased(FIRE);
        });
        boolean loading = false;
        for (int i = 0; i < 1000 && !loading; i++) {
            loading = game.state == 19;
            Thread.sleep(5);
        }
        assertTrue("loading page shown", loading);
        await("the briefing", () -> game.state == 17 && game.level == 0);
        // DOWN twice then UP leaves the briefing scrolled by one.
        key("DOWN", "DOWN", "UP");
        assertEquals(1, game.briefingScroll);
        // Level 0 opens on a 17x10 map with 4 player units and 3 enemy units.
        Phone.fireAfterSecond();
        assertEquals(14, game.screenMode);
        assertEquals(17, game.mapWidth);
        assertEquals(10, game.mapHeight);
        assertEquals(4, game.playerUnitCount);
        assertEquals(3, game.enemyUnitCount);
    }

    int[] cursorCell() {
        // The cursor is kept relative to the camera, so the cell under it is the camera offset
        // plus the cursor offset.
        return new int[] {game.cameraX + game.cursorX, game.cameraY + game.cursorY};
    }

    @Test
    public void cursorMovesAndCameraScrollsAtTheEdges() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        // Level 0 starts with the cursor on (13,1) and the camera at x 10.
        assertArrayEquals(new int[] {13, 1}, cursorCell());
        assertEquals(10, game.cameraX);
        // Digit key 6 and RIGHT each move one cell right, 13 to 15, and the camera follows by one
        // once the cursor reaches the edge of the view.
        key(54, "RIGHT");
        assertArrayEquals(new int[] {15, 1}, cursorCell());
        assertEquals("camera scrolled right", 11, game.cameraX);
        // Digit key 9 moves diagonally down-right; 1 then 3 go up-left to (15,1) and up-right to
        // (16,0).
        key(57);
        assertArrayEquals(new int[] {16, 2}, cursorCell());
        key(49, 51);
        assertArrayEquals(new int[] {16, 0}, cursorCell());
        // Digit key 8 and DOWN twice go from row 0 to row 3, which scrolls the camera down by one.
        key(56, "DOWN", "DOWN");
        assertArrayEquals(new int[] {16, 3}, cursorCell());
        assertEquals("camera scrolled down", 1, game.cameraY);
        key(52, "LEFT", "UP", 50);
        assertArrayEquals(new int[] {14, 1}, cursorCell());
    }

    @Test
    public void moveTakesUnitAlongPathAndSpendsIt() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        // FIRE on the unit at (13,1) opens the command menu (state 4), and a second FIRE picks its
        // first command, which marks the cells the unit can reach (state 2).
        key(FIRE);
        assertEquals(4, game.state);
        assertEquals(4, game.commands[0]);
        key(FIRE);
        assertEquals(2, game.state);
        // Marks fall with distance: the cell three steps left holds 1, and the cell four steps
        // left holds 0, meaning out of reach.
        assertEquals(1, game.markMap[1 * 17 + 10]);
        assertEquals("four cells away", 0, game.markMap[1 * 17 + 9]);
        Phone.moveCursorTo(11, 1);
        key(FIRE);
        // State 9 runs while the unit animates along its path, and state 0 returns once it stops.
        assertEquals(9, game.state);
        await("the end of the move", () -> game.state == 0);
        // The path stores all step x coordinates, then all step y coordinates, without the start
        // cell: steps (12,1) and (11,1).
        assertArrayEquals(new byte[] {12, 11, 1, 1}, game.movePath);
        // Slot 0 now occupies (11,1), its old cell is empty (-1), and its first record byte reads
        // 2, the spent state.
        assertEquals(0, game.unitMap[1 * 17 + 11]);
        assertEquals(-1, game.unitMap[1 * 17 + 13]);
        assertEquals("spent", 2, game.units[0]);
    }

    /** The unit at (13,3) moves beside the enemy at (9,3) and chooses to attack. */
    void moveBesideEnemyAndAttack() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        Phone.moveCursorTo(13, 3);
        // FIRE twice opens the unit's menu and picks the move.
        key(FIRE, FIRE);
        Phone.moveCursorTo(10, 3);
        key(FIRE);
        // Ending a move beside an enemy reopens the command menu, now with command 1 first.
        await("the attack menu", () -> game.state == 4);
        assertEquals(1, game.commands[0]);
        key(FIRE);
        assertEquals(1, game.state);
        // Picking the attack marks the enemy's cell (9,3) with -2, the target mark.
        assertEquals(-2, game.markMap[3 * 17 + 9]);
    }

    @Test
    public void attackFightsBattleAndDestroyedUnitLeavesTheMap() throws Exception {
        moveBesideEnemyAndAttack();
        // Enemy slot 21 starts at byte 147; its strength byte (offset 4) drops to 1, so the battle
        // is sure to destroy it.
        run(() -> game.units[147 + 4] = 1);
        key(FIRE);
        assertEquals(10, game.state);
        await("the end of the battle", () -> game.state == 0);
        // The attacker's slot is read from its cell (10,3) and multiplied by 7 to reach the start
        // of its record.
        int attacker = game.unitMap[3 * 17 + 10] * 7;
        assertEquals(0, game.units[147]);
        assertEquals(-1, game.unitMap[3 * 17 + 9]);
        assertEquals(2, game.enemyUnitCount);
        // Destroying the enemy leaves 2 enemies and adds 1 to money; the attacker keeps strength
        // 10, its byte 5 becomes 1, and it is spent.
        assertEquals(1, game.money);
        assertEquals(10, game.units[attacker + 4]);
        assertEquals(1, game.units[attacker + 5]);
        assertEquals(2, game.units[attacker]);
    }

    @Test
    public void fireOnEnemyOutOfRangeStartsNoBattle() throws Exception {
        moveBesideEnemyAndAttack();
        // (8,5) is outside the attack marks, so FIRE there drops back to state 0 without a battle.
        Phone.moveCursorTo(8, 5);
        key(FIRE);
        assertEquals(0, game.state);
        assertEquals(3, game.enemyUnitCount);
        assertEquals("the move spent the unit", 2, game.units[game.unitMap[3 * 17 + 10] * 7]);
    }

    @Test
    public void endOfTurnRunsEnemyTurnAndReadiesUnits() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        run(() -> {
            // Cells (16,1) and (14,2) get terrains 5 and 6; slots 1 and 2 have their strengths
            // lowered to 4 and 3 before the turn ends.
            game.levelMap = Phone.terrain(17, 10, 1 * 17 + 16, 5, 2 * 17 + 14, 6);
            game.units[7 + 4] = 4;
            game.units[14 + 4] = 3;
        });
        Phone.endTurn();
        await("the new turn", () -> game.state == 7);
        // The enemy at (9,3) walks to (12,3) and fights, setting byte 5 on both itself and player
        // slot 3; slot 1's strength rises from 4 to 6 and slot 2's from 3 to 4.
        assertEquals("ХОД 1", game.messageText);
        assertArrayEquals("the enemy at (9,3) moved beside (13,3) and fought", new byte[] {12, 3, 1},
                new byte[] {game.units[147 + 2], game.units[147 + 3], game.units[147 + 5]});
        assertEquals(1, game.units[3 * 7 + 5]);
        assertEquals(6, game.units[7 + 4]);
        assertEquals(4, game.units[14 + 4]);
        key(FIRE);
        assertEquals(0, game.state);
        // All 42 slots (294 bytes) must be absent (0) or ready (1) after the new turn starts.
        for (int i = 0; i < 294; i += 7) {
            assertTrue("ready again", game.units[i] == 0 || game.units[i] == 1);
        }
    }

    @Test
    public void shopSellsUnitPlacedOnMarkedCell() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        // The star key opens the shop (state 5); with no money, FIRE shows a message and a second
        // FIRE returns to the shop.
        key(Phone.STAR);
        assertEquals(5, game.state);
        key(FIRE);
        assertEquals("НЕ ДОСТАТОЧНО $", game.messageText);
        key(FIRE);
        assertEquals(5, game.state);
        run(() -> game.money = 50);
        // Digit key 8 moves to the second item, and FIRE asks for confirmation.
        key(56, FIRE);
        assertEquals("ВЫ УВЕРЕНЫ?", game.dialogTitle);
        key(FIRE);
        // Confirming enters placement (state 3); overlayMap marks (12,1) as a free cell with 1,
        // while the cursor's own cell (13,1) holds 0.
        assertEquals(3, game.state);
        assertEquals(0, game.overlayMap[1 * 17 + 13]);
        key(52);
        assertEquals(1, game.overlayMap[1 * 17 + 12]);
        key(FIRE);
        assertEquals(0, game.state);
        // The purchase costs 35 (50 to 15) and adds a unit in state 3, of type 1, at (12,1), with
        // strength 10.
        assertEquals(15, game.money);
        assertEquals(5, game.playerUnitCount);
        int unit = game.unitMap[1 * 17 + 12] * 7;
        assertArrayEquals(new byte[] {3, 1, 12, 1, 10}, java.util.Arrays.copyOfRange(game.units, unit, unit + 5));
        run(() -> {
            // Every present player unit is marked spent, so no ready unit remains to offer a cell
            // for placement.
            for (int i = 0; i < 147; i += 7) {
                game.units[i] = (byte) (game.units[i] == 0 ? 0 : 2);
            }
        });
        key(Phone.STAR);
        assertEquals("no ready unit reaches a cell", "НЕКУДА СТАВИТЬ", game.messageText);
        key(FIRE);
        assertEquals(0, game.state);
    }

    @Test
    public void quitDialogReturnsToGameOrMenu() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        // Key 7 opens the leave dialog; its first answer resumes the map, and its second (digit 8,
        // then FIRE) returns to the menu.
        key(Phone.QUIT);
        assertEquals("ВЫ желаете:", game.dialogTitle);
        key(FIRE);
        assertEquals(0, game.state);
        assertEquals(14, game.screenMode);
        key(Phone.QUIT, 56, FIRE);
        assertEquals(16, game.state);
        assertEquals(15, game.screenMode);
    }

    /** Ends the turn with no enemy left: the mission is won; OK opens the debriefing. */
    void winMission() throws Exception {
        Phone.closeCommandMenu();
        // With the enemy side emptied, ending the turn wins the mission; FIRE on the message opens
        // the debriefing (state 18).
        Phone.clearSide(true);
        Phone.endTurn();
        await("the win", () -> game.state == 7);
        assertEquals("МИССИЯ ВЫПОЛНЕНА", game.messageText);
        key(FIRE);
        assertEquals(18, game.state);
    }

    @Test
    public void wonMissionLeadsToDebriefingAndNextBriefing() throws Exception {
        Phone.newGame();
        winMission();
        key(FIRE);
        // FIRE pressed immediately after the debriefing appears is ignored.
        assertEquals("a fresh page ignores fire for a second", 18, game.state);
        Phone.fireAfterSecond();
        assertEquals(17, game.state);
        assertEquals(1, game.level);
        // Jumping to level 9 from level 1's briefing shows that FIRE on level 9's debriefing leads
        // to the menu rather than another briefing.
        run(() -> game.level = 9);
        Phone.fireAfterSecond();
        winMission();
        Phone.fireAfterSecond();
        await("the menu", () -> game.state == 16);
    }

    @Test
    public void lostMissionOffersRestartOrMenu() throws Exception {
        Phone.newGame();
        Phone.closeCommandMenu();
        Phone.clearSide(false);
        Phone.endTurn();
        // Losing every player unit ends the turn in the loss dialog, whose first answer reopens
        // level 0's briefing.
        await("the loss", () -> game.state == 6 && "МИССИЯ ПРОВАЛЕНА".equals(game.dialogTitle));
        assertEquals("Играть заново", game.dialogYes);
        key(FIRE);
        assertEquals(17, game.state);
        assertEquals(0, game.level);
        Phone.fireAfterSecond();
        Phone.closeCommandMenu();
        Phone.clearSide(false);
        Phone.endTurn();
        await("the loss", () -> game.state == 6);
        // The dialog's second answer returns to the menu instead.
        key(56, FIRE);
        assertEquals(16, game.state);
    }

    @Test
    public void levelBeyondSavedOneIsStoredAndContinued() throws Exception {
        Phone.newGame();
        // The store still holds 0 at the start; reaching level 1 writes 1.
        assertEquals(0, SettingsStore.loadByte());
        winMission();
        Phone.fireAfterSecond(); // debriefing: on to level 1's briefing
        Phone.fireAfterSecond(); // briefing: level 1 starts
        assertEquals(1, SettingsStore.loadByte());
        Phone.closeCommandMenu();
        key(Phone.QUIT, 56, FIRE);
        // Once a later level is stored, the first menu entry changes, and choosing it loads the
        // stored level even after level is reset to 0 in memory.
        assertEquals("Продолжить", game.menuItems[0]);
        run(() -> game.level = 0);
        key(FIRE);
        await("the briefing", () -> game.state == 17);
        assertEquals(1, game.level);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // LEFT wraps to the last menu entry, and FIRE there ends the MIDlet, so the emulator no
        // longer reports this instance.
        key("LEFT", FIRE);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
