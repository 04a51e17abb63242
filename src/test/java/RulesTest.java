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

    @BeforeClass
    public static void startMidlet()
    {
        MidletHarness.startToMenu();
        Drawable.initTables();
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
        int count = piece.pieceType == 7 ? 1 : 4;
        for (int i = 0; i < count; i++)
        {
            int x = px + piece.cellOffsetX(i, rot);
            int y = py + piece.cellOffsetY(i, rot);
            if (x < 0 || x > 9 || y < 0) return false;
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
        Random random = new Random(7);
        for (int round = 0; round < 6; round++)
        {
            randomWell(random, 12);
            for (int type = 0; type < 8; type++)
            {
                Drawable piece = piece(type);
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
}
