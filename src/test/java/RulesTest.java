/*
 * Checks the well's rules against the game's own classes while the MIDlet runs, with the game
 * paused so it does not touch the tests' well. All tests share one static GameBoard, so each test
 * clears it before building its layout. Row 0 is the bottom of the well: a piece falls by lowering
 * y, and set takes a column on a row got by row index. The fit test compares the Drawable's
 * answers with a check built only from its cell offsets, over seeded random wells, so any failure
 * can be repeated.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, checked on a well of the running MIDlet: fit and fall checks of
 * every piece in every rotation, wall kicks, cell support and falling, linking and bomb spread.
 */
public class RulesTest
{
    static GameBoard well;

    /** starts a game, pauses it and takes a well of its own */
    @BeforeClass
    public static void startMidlet()
    {
        // Rules such as falling read the running game's state, so a game must exist; the pause
        // keeps its own well still.
        MidletHarness.startGame(1, 0);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        MidletHarness.waitFor("the pause menu", () -> kor.isTopScreen("pausemenu"));
        well = new GameBoard(0);
    }

    static Drawable piece(int type)
    {
        Drawable piece = new Drawable(well);
        piece.spawn((byte) type, false, false);
        return piece;
    }

    /** a fit worked out from the piece's own cell offsets */
    static boolean cellsFree(Drawable piece, int px, int py, int rot)
    {
        // Type 7 has a single cell; every other type has four.
        int count = piece.pieceType == 7 ? 1 : 4;
        for (int i = 0; i < count; i++)
        {
            int x = px + piece.cellOffsetX(i, rot);
            int y = py + piece.cellOffsetY(i, rot);
            // Columns run 0 to 9 and y may not go below 0, but there is no upper limit on y.
            if (x < 0 || x > 9 || y < 0) return false;
            // Only rows below 27 are checked for blocks, so cells higher up always count as free.
            if (y < 27 && well.hasBlock(x, y)) return false;
        }
        return true;
    }

    static void randomWell(Random random, int rows)
    {
        well.clearBoard();
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 10; col++)
                if (random.nextInt(3) == 0) well.getRow(row).set(col, (byte) 2, (byte) 0);
    }

    @Test
    public void fitAndFallChecksMatchTheCellsOfEveryPieceAndRotation()
    {
        // A fixed seed makes the wells the same in every run.
        Random random = new Random(7);
        for (int round = 0; round < 6; round++)
        {
            randomWell(random, 12);
            for (int type = 0; type < 8; type++)
            {
                Drawable piece = piece(type);
                // The loop runs up to and including rotationCount[type].
                for (int rot = 0; rot <= Drawable.rotationCount[type]; rot++)
                    for (int px = -2; px < 12; px++)
                        for (int py = -2; py < 21; py++)
                        {
                            String where = "type " + type + " rot " + rot + " at " + px + "," + py;
                            assertEquals("fits, " + where, cellsFree(piece, px, py, rot), piece.fits(px, py, rot));
                            if (cellsFree(piece, px, py, rot))
                                assertEquals("canFall, " + where, cellsFree(piece, px, py - 1, rot), piece.canFall(px, py, rot));
                        }
            }
        }
    }

    @Test
    public void rotationKicksOffTheWallAndIsRefusedWhenNoKickFits()
    {
        well.clearBoard();
        Drawable t = piece(4);
        t.posX = 0;
        t.posY = 10;
        t.rotation = 1;
        // From column 0 the turn does not fit in place, so it succeeds by moving the piece one
        // column right.
        assertTrue(t.rotateRight());
        assertEquals(2, t.rotation);
        assertEquals(1, t.posX);

        for (int row = 0; row < 27; row++)
            for (int col = 0; col < 10; col++)
                well.getRow(row).set(col, (byte) 2, (byte) 0);
        // Every cell of the well is filled except the piece's own four cells in rotation 2 at
        // column 1, row 10, so it fits where it is but no kick can fit the next rotation.
        for (int i = 0; i < 4; i++)
            well.getRow(10 + t.cellOffsetY(i, 2)).remove((short) (1 + t.cellOffsetX(i, 2)));
        assertTrue(t.fits(1, 10, 2));
        assertFalse(t.rotateRight());
        assertEquals(2, t.rotation);
        assertEquals(1, t.posX);
    }

    @Test
    public void looseCellsFallUntilSupportedWhileLinkedCellsHold()
    {
        // Falling depends on the mode, so the running game is set to mode 1.
        Board.instance.gameState.mode = 1;
        well.clearBoard();
        well.getRow(0).set(0, (byte) 3, (byte) 0);
        well.getRow(1).set(0, (byte) 3, (byte) 0);
        well.getRow(1).set(1, (byte) 3, (byte) 0);
        well.getRow(1).set(2, (byte) 4, (byte) 0);
        // Linking joins same-coloured neighbours only: cells 0 and 1 of row 1 get link bits 4 and
        // 1, while the colour 4 cell at column 2 stays unlinked.
        well.linkCell(1, 1, (byte) 0xF);
        well.linkCell(2, 1, (byte) 0xF);
        assertEquals(4, well.getRow(1).getLinks(0));
        assertEquals(1, well.getRow(1).getLinks(1));
        assertEquals(0, well.getRow(1).getLinks(2));

        assertTrue(well.findFalling());
        int passes = 0;
        while (well.dropFalling()) passes++;
        // Only the unlinked cell at column 2 lacks support, so it drops one row in a single pass,
        // while cell 1 holds through its link to cell 0 above a filled cell.
        assertEquals(1, passes);
        assertTrue(well.hasBlock(2, 0));
        assertFalse(well.hasBlock(2, 1));
        assertTrue(well.hasBlock(1, 1));
        assertFalse(well.findFalling());
    }

    @Test
    public void bombSpreadsThroughTouchingSpecialCellsOnly()
    {
        well.clearBoard();
        well.bombCount = 1;
        // A colour 10 bomb touches two colour 7 cells; a colour 8 cell and a colour 7 cell two
        // columns away stand apart.
        well.getRow(0).set(0, (byte) 10, (byte) 0);
        well.getRow(0).set(1, (byte) 7, (byte) 0);
        well.getRow(1).set(1, (byte) 7, (byte) 0);
        well.getRow(0).set(2, (byte) 8, (byte) 0);
        well.getRow(0).set(4, (byte) 7, (byte) 0);
        assertTrue(well.spreadBomb(1, 0, 0xF, false));
        assertEquals(10, well.getRow(0).getColor(1));
        assertEquals(10, well.getRow(1).getColor(1));
        assertEquals(8, well.getRow(0).getColor(2));
        assertEquals(7, well.getRow(0).getColor(4));
        // Each changed cell adds one, so the count goes from 1 to 3.
        assertEquals(3, well.bombCount);
        assertTrue(well.hasBombCount(3));
        // The colour 7 cell at column 4 touches no bomb, so spreading from it does nothing.
        assertFalse(well.spreadBomb(4, 0, 0xF, false));
    }

    @Test
    public void linkedGroupsOfTenOrMoreCellsAreMarkedAndRemoved()
    {
        well.clearBoard();
        for (int col = 0; col < 10; col++)
            well.getRow(0).set(col, (byte) 5, (byte) 0);
        well.getRow(1).set(0, (byte) 5, (byte) 0);
        well.getRow(1).set(5, (byte) 3, (byte) 0);
        for (int col = 0; col < 10; col++)
            well.linkCell(col, 0, (byte) 0xF);
        well.linkCell(5, 1, (byte) 0xF);
        well.labelGroups();
        // The group is the ten linked cells of row 0 plus the colour 5 cell above column 0; the
        // colour 3 cell above column 5 is not in it.
        assertEquals(11, well.markLargeGroups());
        // The flashing runs until flashMarked returns false; only then are the marked cells
        // removed.
        while (well.flashMarked()) { }
        assertEquals(11, well.removeMarked());
        assertTrue(well.hasBlock(5, 1));
        assertFalse(well.getRow(0).hasBlocks());
    }
}
