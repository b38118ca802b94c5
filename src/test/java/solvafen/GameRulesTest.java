/*
 * Checks individual rules by calling canvas methods directly: level loading, move reach, attack
 * ranges, modifiers, battles, end rules, enemy targeting and pathing. Each test builds a small
 * board with board() and place(), writing units as 7-byte records (state, type, x, y, strength, a
 * flag byte, mobility) into units. Slot s starts at byte s * 7, and slots 21 to 41 (bytes 147 to
 * 293) belong to the enemy. Tests that start the frame loop set state and screenMode inside
 * Phone.run and then wait with Phone.await.
 */
package solvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static solvafen.Phone.await;
import static solvafen.Phone.run;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game's canvas. While the menu shows, neither
 * the frame loop nor paint touches the map, so the test thread may call the rules directly.
 */
public class GameRulesTest {

    /**
     * Canvas of the MIDlet that start launches fresh before every test.
     */
    GameCanvas game;

    @Before
    public void start() throws Exception {
        game = Phone.start();
    }

    /** An empty board of plain terrain but for the given cells. */
    void board(int width, int height, int... cellAndTerrain) {
        game.mapWidth = width;
        game.mapHeight = height;
        game.levelMap = Phone.terrain(width, height, cellAndTerrain);
        // unitMap holds a slot number per cell, with -1 for empty; markMap starts all zero.
        game.unitMap = new byte[width * height];
        Arrays.fill(game.unitMap, (byte) -1);
        game.markMap = new byte[width * height];
        // Zeroing the whole roster marks every slot absent, so only units placed afterwards take
        // part.
        Arrays.fill(game.units, (byte) 0);
    }

    /** A ready, mobile unit of strength 10; slots 21 and up are the enemy's. */
    void place(int slot, int type, int x, int y) {
        // Record bytes: state 1 (ready), type, x, y, strength 10, 0, and 1 (mobile).
        byte[] unit = {1, (byte) type, (byte) x, (byte) y, 10, 0, 1};
        System.arraycopy(unit, 0, game.units, slot * 7, 7);
        // Map cells index row by row: cell (x, y) is y * mapWidth + x.
        game.unitMap[y * game.mapWidth + x] = (byte) slot;
    }

    @Test
    public void levelStringPlacesUnitsGoalAndFlag() {
        // Level 3 fills enemy slots 21 and 22 and player slot 1 on a 15-wide map, puts the flag
        // mark -3 at (1,2), and gives the flag to 'R'.
        game.level = 3;
        game.loadLevel();
        assertArrayEquals(new byte[] {1, 2, 1, 0, 10, 0, 0, 1, 2, 2, 2, 10, 0, 0},
                Arrays.copyOfRange(game.units, 147, 161));
        assertArrayEquals("player, type 0, mobile, at (B,2)", new byte[] {1, 0, 11, 2, 10, 0, 1},
                Arrays.copyOfRange(game.units, 7, 14));
        assertEquals(1, game.unitMap[2 * 15 + 11]);
        assertEquals(-3, game.unitMap[2 * 15 + 1]);
        assertEquals('R', game.flagOwner);
        assertEquals(12, game.playerUnitCount);
        assertEquals(11, game.enemyUnitCount);
        game.level = 1;
        game.loadLevel();
        // Level 1's goal is cell (10,5), that is 5 * 15 + 10 = 85.
        assertEquals(5 * 15 + 10, game.goalCell);
    }

    int reach(int type, int terrain) {
        // A 1x8 strip: the unit stands on plain cell 0 and cells 1 to 7 take the given terrain;
        // the result is the count of cells it can reach.
        board(8, 1, 1, terrain, 2, terrain, 3, terrain, 4, terrain, 5, terrain, 6, terrain, 7, terrain);
        place(0, type, 0, 0);
        return game.computeReachable(game.markMap, 0, true);
    }

    @Test
    public void moveCostsPerTypeAndTerrain() {
        // Rows are types and columns terrains: type 0 reaches 3 cells on terrain 0 and 1 on
        // terrain 3; no type crosses terrain 4.
        int[][] cells = {{3, 2, 4, 1, 0, 3, 3}, {4, 3, 5, 0, 0, 4, 4}, {3, 1, 4, 0, 0, 3, 3}};
        for (int type = 0; type < 3; type++) {
            for (int terrain = 0; terrain < 7; terrain++) {
                assertEquals("type " + type + " on " + terrain, cells[type][terrain], reach(type, terrain));
            }
        }
    }

    @Test
    public void enemyAndFlagBlockAMoveOwnUnitsDoNot() {
        reach(0, 0);
        place(1, 0, 1, 0);
        // An own unit at cell 1 can be passed through but is not marked, so reach falls from 3 to
        // 2.
        assertEquals(2, game.computeReachable(game.markMap, 0, true));
        assertEquals(0, game.markMap[1]);
        place(21, 0, 2, 0);
        // Adding an enemy at cell 2 stops the move entirely, and the flag mark -3 at cell 1 does
        // the same.
        assertEquals(0, game.computeReachable(game.markMap, 0, true));
        reach(0, 0);
        game.unitMap[1] = -3;
        assertEquals(0, game.computeReachable(game.markMap, 0, true));
    }

    @Test
    public void attackRangesAreAdjacentOrTheDiamondOfType2() {
        board(8, 8);
        place(0, 0, 3, 3);
        place(1, 0, 2, 3);
        place(21, 0, 3, 2);
        place(22, 0, 4, 3);
        place(23, 0, 4, 4);
        place(24, 0, 3, 5);
        // A type 0 unit hits only the orthogonal neighbours holding enemies, (3,2) and (4,3); the
        // diagonal (4,4), the enemy two away and the own unit are left out.
        assertEquals(2, game.markTargets(0, 3, 3, true));
        assertEquals(-2, game.markMap[2 * 8 + 3]);
        assertEquals(0, game.markMap[4 * 8 + 4]);
        assertEquals("an enemy targets the player's units only", 1, game.markTargets(22, 4, 3, true));

        board(8, 8);
        place(0, 2, 3, 3);
        int[][] inRange = {{3, 0}, {5, 2}, {6, 3}, {3, 6}, {2, 5}};
        int[][] outOfRange = {{5, 1}, {1, 5}, {6, 4}};
        int slot = 21;
        for (int[] cell : inRange) {
            place(slot++, 0, cell[0], cell[1]);
        }
        for (int[] cell : outOfRange) {
            place(slot++, 0, cell[0], cell[1]);
        }
        // Type 2 marks the five enemies at Manhattan distance 3 and skips the three at distance 4.
        assertEquals(5, game.markTargets(0, 3, 3, true));
        for (int[] cell : inRange) {
            assertEquals(-2, game.markMap[cell[1] * 8 + cell[0]]);
        }
    }

    @Test
    public void attackModifiersByTypeAndRange() {
        board(8, 8);
        // Cells are offsets on the 8-wide board: 0 and 1 are adjacent, 8 and 9 adjacent, 8 and 10
        // two apart, 0 and 16 two rows apart.
        assertEquals(100, game.attackModifier(0, 0, 0, 1));
        assertEquals(75, game.attackModifier(0, 0, 1, 1));
        assertEquals(125, game.attackModifier(1, 0, 0, 1));
        assertEquals(125, game.attackModifier(2, 0, 0, 1));
        assertEquals("type 2 defender adjacent", 75, game.attackModifier(0, 8, 2, 9));
        assertEquals("type 2 defender at range", 1, game.attackModifier(0, 8, 2, 10));
        assertEquals(1, game.attackModifier(1, 0, 2, 16));
        // At distance two, type 2 attacking type 2 gets 100, while type 1 gets only 1.
        assertEquals(100, game.attackModifier(2, 0, 2, 16));
    }

    @Test
    public void battleLossesFollowThePowerOfEachSide() {
        board(8, 8);
        place(0, 0, 1, 1);
        place(21, 0, 2, 1);
        // A strength-1 defender loses 1 and inflicts nothing.
        game.units[147 + 4] = 1;
        game.startBattle(0, 21, false);
        assertEquals(10, game.state);
        assertEquals(1, game.enemyLosses);
        assertEquals("a weak defender hurts no one", 0, game.playerLosses);

        game.units[147 + 4] = 10;
        game.startBattle(0, 21, false);
        // At equal strength 10, the enemy loses 4 to 7, and the attacker loses no more than the
        // enemy and at most one fewer.
        assertTrue(game.enemyLosses >= 4 && game.enemyLosses <= 7);
        assertTrue("attacker's bonus", game.enemyLosses - game.playerLosses <= 1 && game.playerLosses <= game.enemyLosses);

        game.units[147 + 1] = 1;
        game.startBattle(0, 21, false);
        assertTrue(game.playerLosses >= 4 && game.playerLosses <= 6);
        // With the defender retyped to 1, enemy losses are player losses * 3 / 5; for example, 5
        // player losses give 3.
        assertEquals("75 against 125", game.playerLosses * 3 / 5, game.enemyLosses);
    }

    String end(int level, Runnable setup) {
        // Loads the level, then empties every slot and map cell, sets both counts to 1 and the
        // turn to 1, applies setup, and classifies checkMissionEnd's outcome.
        game.level = level;
        game.loadLevel();
        for (int i = 0; i < 294; i += 7) {
            game.units[i] = 0;
        }
        Arrays.fill(game.unitMap, (byte) -1);
        game.playerUnitCount = 1;
        game.enemyUnitCount = 1;
        game.turn = 1;
        setup.run();
        if (!game.checkMissionEnd()) {
            return "on";
        }
        if (game.state == 7 && "МИССИЯ ВЫПОЛНЕНА".equals(game.messageText)) {
            return "won";
        }
        // A finished mission that matches neither the win message nor the loss dialog is reported
        // as "?".
        return game.state == 6 && "МИССИЯ ПРОВАЛЕНА".equals(game.dialogTitle) ? "lost" : "?";
    }

    @Test
    public void eachLevelsEndRule() {
        assertEquals("on", end(0, () -> { }));
        assertEquals("lost", end(0, () -> game.playerUnitCount = 0));
        assertEquals("won", end(0, () -> game.enemyUnitCount = 0));
        // On level 0, the enemy count reaching zero wins even when the player count is zero as
        // well.
        assertEquals("won", end(0, () -> game.playerUnitCount = game.enemyUnitCount = 0));
        // Level 1 is won by a player unit on (3,4), not on (3,5).
        assertEquals("won", end(1, () -> place(0, 0, 3, 4)));
        assertEquals("on", end(1, () -> place(0, 0, 3, 5)));
        // Level 2 is won at turn 7 unless an enemy stands on (3,3).
        assertEquals("won", end(2, () -> game.turn = 7));
        assertEquals("lost", end(2, () -> { place(21, 0, 3, 3); game.turn = 7; }));
        assertEquals("on", end(2, () -> place(21, 0, 3, 3)));
        assertEquals("won", end(3, () -> place(0, 0, 2, 2)));
        assertEquals("on", end(3, () -> place(0, 0, 2, 3)));
        // Level 4 is won when a type 0 enemy is on (3,3), but a type 1 enemy there is not enough.
        assertEquals("won", end(4, () -> place(21, 0, 3, 3)));
        assertEquals("on", end(4, () -> place(21, 1, 3, 3)));
        assertEquals("lost", end(4, () -> game.playerUnitCount = 0));
        // Level 5 is won at turn 9 and lost by an enemy on (4,8), which leaves the flag with 'R'.
        assertEquals("won", end(5, () -> game.turn = 9));
        assertEquals("lost", end(5, () -> place(21, 0, 4, 8)));
        assertEquals('R', game.flagOwner);
        // Level 6 needs money of at least 100.
        assertEquals("won", end(6, () -> game.money = 100));
        assertEquals("on", end(6, () -> game.money = 99));
        assertEquals("lost", end(7, () -> place(21, 0, 3, 4)));
        assertEquals("on", end(7, () -> place(21, 0, 3, 5)));
        assertEquals("won", end(8, () -> game.turn = 8));
        // On level 9 a player unit on (16,2) takes the flag for 'B' without ending the mission.
        assertEquals("on", end(9, () -> place(0, 0, 16, 2)));
        assertEquals("the base is taken", 'B', game.flagOwner);
        // At turn 12, level 9 is won if 'B' holds the flag and lost if 'R' does; an enemy on
        // (16,2) loses it while 'B' holds the flag.
        assertEquals("won", end(9, () -> { game.flagOwner = 'B'; game.turn = 12; }));
        assertEquals("lost", end(9, () -> { game.flagOwner = 'R'; game.turn = 12; }));
        assertEquals("lost", end(9, () -> { game.flagOwner = 'B'; place(21, 0, 16, 2); }));
        assertEquals("on", end(9, () -> place(21, 0, 16, 2)));
    }

    @Test
    public void enemyChoosesBestTargetItCanReach() {
        board(8, 6);
        place(21, 1, 0, 0);
        place(0, 0, 3, 0);
        place(1, 1, 0, 3);
        game.selectedUnit = 21;
        // The type 1 enemy at (0,0) picks cell (3,1), beside the type 0 unit at (3,0), and records
        // slot 0 as attackTarget.
        assertEquals("highest cell beside the infantry", 1 * 8 + 3, game.findBestTarget());
        assertEquals(0, game.attackTarget);
        game.units[7 * 21 + 1] = 0;
        game.units[7 * 21 + 4] = 2;
        // The record's x, y and the unitMap entry are moved together to (7,5) so that both agree;
        // as type 0 with strength 2, it reaches neither player unit.
        game.unitMap[0] = -1;
        game.unitMap[5 * 8 + 7] = 21;
        game.units[7 * 21 + 2] = 7;
        game.units[7 * 21 + 3] = 5;
        assertEquals("nothing in reach", -1, game.findBestTarget());
    }

    /**
     * The timeout stops the test if the path search never ends.
     */
    @Test(timeout = 10000)
    public void enemyMovesTowardTheGoalUnlessBlocked() {
        board(8, 6);
        place(21, 0, 0, 5);
        game.selectedUnit = 21;
        game.goalCell = 7;
        // The enemy at (0,5) heads for goalCell 7, that is (7,0), taking three steps right along
        // row 5: xs 1, 2, 3 and ys 5, 5, 5.
        assertTrue(game.computePath((byte) 0, (byte) 5));
        assertEquals(9, game.state);
        assertArrayEquals(new byte[] {1, 2, 3, 5, 5, 5}, game.movePath);

        board(8, 6);
        place(21, 0, 0, 5);
        place(0, 0, 1, 5);
        place(1, 0, 0, 4);
        game.state = 0;
        // Player units on both neighbours, (1,5) and (0,4), leave no first step, so it returns
        // false and state stays 0.
        assertFalse(game.computePath((byte) 0, (byte) 5));
        assertEquals(0, game.state);

        // Terrain 4 at cells 6 and 15, (6,0) and (7,1), encloses the goal at (7,0).
        board(8, 6, 6, 4, 15, 4);
        place(21, 0, 0, 5);
        assertFalse("the goal walled off by terrain 4", game.computePath((byte) 0, (byte) 5));
    }

    @Test
    public void startMoveBuildsPathFromStepNumbers() {
        board(8, 6);
        place(0, 0, 2, 2);
        // From (2,2) to (4,3), the path runs x first, then y: steps (3,2), (4,2), (4,3), stored as
        // xs 3, 4, 4 then ys 2, 2, 3.
        game.startMove((byte) 0, 4, 3);
        assertArrayEquals(new byte[] {3, 4, 4, 2, 2, 3}, game.movePath);
        assertEquals(-1, game.unitMap[2 * 8 + 2]);
        assertEquals(9, game.state);
    }

    /** Level 0 loaded, for its map background, under a board of the test's own. */
    void boardOnMap() {
        // loadLevel runs with the current level, 0, before board replaces the grids and the
        // roster.
        game.loadLevel();
        board(8, 6);
    }

    @Test
    public void enemyInRangeAttacksTheWeakestWithoutMoving() throws Exception {
        // Runs on the event thread, since setting screenMode 14 and state 8 hands the board to the
        // frame loop, which runs the enemy turn.
        run(() -> {
            boardOnMap();
            place(21, 0, 3, 3);
            place(0, 1, 3, 2);
            // The enemy at (3,3) has two neighbours; slot 1 at (4,3), cut to strength 5, is the
            // one it attacks, and it stays on its cell.
            place(1, 0, 4, 3);
            game.units[7 + 4] = 5;
            game.playerUnitCount = 2;
            game.enemyUnitCount = 1;
            game.screenMode = 14;
            game.state = 8;
        });
        await("the battle", () -> game.state == 10);
        assertEquals(1, game.playerUnit);
        assertEquals(21, game.enemyUnit);
        assertEquals(21, game.unitMap[3 * 8 + 3]);
    }

    @Test
    public void attackerDestroyedInItsOwnAttackLeavesTheRoster() throws Exception {
        run(() -> {
            boardOnMap();
            place(0, 0, 1, 1);
            place(1, 0, 5, 5);
            place(21, 1, 2, 1);
            place(22, 0, 6, 5);
            // Player slot 0 attacks at strength 1 and dies; both enemy records get 0 in byte 6,
            // the mobility byte.
            game.units[4] = 1;
            game.units[147 + 6] = 0;
            game.units[154 + 4] = 1;
            game.units[154 + 6] = 0;
            game.playerUnitCount = 2;
            game.enemyUnitCount = 2;
            game.screenMode = 14;
            game.startBattle(0, 21, false);
        });
        await("the end of the battle", () -> game.state == 0);
        assertEquals(0, game.units[0]);
        assertEquals(-1, game.unitMap[1 * 8 + 1]);
        // The destroyed attacker's record is emptied, its cell cleared and the player count
        // reduced.
        assertEquals(1, game.playerUnitCount);
        run(() -> game.startBattle(1, 22, false));
        await("the end of the battle", () -> game.state == 0);
        assertEquals("a surviving attacker is spent", 2, game.units[7]);
        // State 8 runs the enemy turn up to the next-turn message (state 7); the dead slot stays
        // absent, and slot 1 is ready again.
        run(() -> game.state = 8);
        await("the next turn", () -> game.state == 7);
        assertEquals(0, game.units[0]);
        assertEquals(1, game.units[7]);
    }
}
