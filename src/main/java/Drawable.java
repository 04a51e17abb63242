/*
 * Models the one active piece on a GameBoard: its type, rotation and position, with column posX
 * counted from the left and row posY counted upward from row 0 at the bottom. Static tables built
 * once by initTables give each type's cell offsets, neighbor-bit masks and wall-kick offsets, and
 * anything that reads them needs that call to have run first. Sideways moves and rotations test
 * the candidate placement with fits, falling uses canFall, and both change posX, posY or rotation
 * only when the test passes. landAt copies the cells into board rows, the draw methods map rows to
 * screen pixels with row 0 at the bottom, and writeState and readState pack type, color flag and
 * per-cell data into five bytes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// falling piece: shape tables, rotation with wall kicks, collision checks and drawing
public final class Drawable {
    /**
     * Indexes every static table; landAt and hardDrop treat type 7 as a single cell and every
     * other type as four cells.
     */
    public byte pieceType = 0;
    /**
     * Quarter turns from the table shape; cellOffsetX and cellOffsetY handle 0..3 and return
     * offset 0 for any other value, and getCellNibble uses it as a shift amount.
     */
    public int rotation;
    /**
     * Board column of the piece origin; cell columns are posX plus the rotated x offsets.
     */
    public int posX;
    /**
     * Board row of the piece origin, counted upward, so falling decrements it.
     */
    public int posY;
    /**
     * Row where the piece would come to rest; only refreshed while showGhost is true.
     */
    public int ghostY;
    /**
     * When false, updateGhost returns at once and drawPiece draws no ghost.
     */
    public boolean showGhost;
    /**
     * Chooses per-cell colors and edges over the type's shared color and shape mask.
     */
    public boolean colored;

    // per-cell data when piece is colored
    public byte[] cellColors;  // color index per cell
    public byte[] cellEdges;   // same-color neighbor bits per cell (up/right/down/left), repeated in both nibbles

    /**
     * Shared by refreshCells and hardDrop, each of which resets it to -1 before use.
     */
    public byte[][] grid;  // scratch 7x7 cell grid used during edge computation

    // geometry tables
    public static int[][] cellX;
    /**
     * Cell offsets from the piece origin at rotation 0, indexed [type][cell]; for types 0..6 x
     * spans -1..2 and y spans 0..1.
     */
    public static int[][] cellY;
    public static byte[][] cellEdgeMasks;  // neighbor bits per cell, repeated in both nibbles
    /**
     * tryRotateTo shifts by the source rotation's entry minus the target's, so only differences
     * between entries matter; entries never set stay 0.
     */
    public static byte[][][] kickX;         // [type][rotation][kickIdx]
    public static byte[][][] kickY;
    public static int[][] pivotX;
    public static int[][] pivotY;
    /**
     * Highest rotation index per type: 3 for the turning shapes, 0 for the square and the single
     * cell, which therefore stay at rotation 0 under rotateRight and rotateLeft.
     */
    public static int[] rotationCount;

    // rng for color gen
    private static Random rng;

    /**
     * Owner given to the constructor; collision queries, landing writes and notifyOwner all go to
     * it.
     */
    public GameBoard board;

    /**
     * Because showGhost is still false, the ghost update inside resetPosition returns at once, so
     * no shape table is read while constructing.
     */
    Drawable(GameBoard owner) {
        board = owner;
        rotation = 0;
        showGhost = false;
        colored = false;
        cellColors = new byte[4];
        cellEdges = new byte[4];
        grid = new byte[7][7];
        resetPosition();
    }

    // new piece enters play
    public final void spawn(byte type, boolean withGhost, boolean color) {
        pieceType = type;
        rotation = 0;
        showGhost = withGhost;
        colored = color;
        resetPosition();
        if (color) refreshCells();
    }

    // random color assignment + per-cell edge computation
    public final void refreshCells() {
        // Rolls a color for each cell, then recomputes cellEdges from those colors for rotation 0;
        // getCellNibble turns them later.
        int i, r, gx, gy;
        byte c;

        // clear edge grid
        for (gx = 0; gx < 7; gx++)
            for (int j = 0; j < 7; j++) grid[gx][j] = -1;

        // random colors -- 80% base, scraps for the other 20%
        for (i = 0; i < 4; i++) {
            // nextInt() & 0xFF is uniform over 0..255: 204 values (about 80%) keep the type's own
            // color, 40 shift it by one, 8 by two and 4 by three, each taken mod 7.
            r = rng.nextInt() & 0xFF;
            if (r < 204) cellColors[i] = pieceType;
            else if (r < 244) cellColors[i] = (byte)((pieceType + 1) % 7);
            else if (r < 252) cellColors[i] = (byte)((pieceType + 2) % 7);
            else cellColors[i] = (byte)((pieceType + 3) % 7);
            // Offsets span -1..2, so +3 puts every cell in grid slots 2..5 and every neighbor
            // probe at plus or minus one stays inside the 7x7 grid; empty slots keep -1, which
            // matches no color.
            grid[cellX[pieceType][i] + 3][cellY[pieceType][i] + 3] = cellColors[i];
        }

        // compute edges vs same-colored neighbors
        for (i = 0; i < 4; i++) {
            gx = cellX[pieceType][i] + 3;
            gy = cellY[pieceType][i] + 3;
            c = cellColors[i];
            r = 0;
            // Bits go into both nibbles: 0x88 above (y+1), 0x44 right, 0x22 below, 0x11 left, and
            // only a same-color neighbor counts. A T whose center and top share a color but whose
            // side cells differ gives the center 0x88 alone.
            if (grid[gx][gy + 1] == c) r = (byte)0x88;
            if (grid[gx + 1][gy] == c) r |= 0x44;
            if (grid[gx][gy - 1] == c) r |= 0x22;
            if (grid[gx - 1][gy] == c) r |= 0x11;
            cellEdges[i] = (byte)r;
        }
    }

    public final boolean land() {
        return landAt(posX, posY, rotation);
    }

    // write piece cells onto the board -- returns true if no cell ended up below row 20
    public final boolean landAt(int px, int py, int rot) {
        // Starts true and is cleared by the first cell written below row 20; cells written in rows
        // 20..26 leave it set.
        boolean topout = true;
        // Type 7 writes only cell 0; every other type writes all four table cells.
        int count = pieceType != 7 ? 4 : 1;

        for (int i = 0; i < count; i++) {
            int cx = px + cellOffsetX(i, rot);
            int cy = py + cellOffsetY(i, rot);
            // Edge bits come from the per-cell data when colored, otherwise from the type mask,
            // already turned to rot.
            byte edge = getCellNibble(i, rot, false);
            byte color = colored ? cellColors[i] : pieceType;

            // Only rows 0..26 are written to the board; the mode handling below still runs for
            // cells outside that range.
            if (cy >= 0 && cy < 27) {
                board.getRow(cy).set(cx, color, edge);
                if (cy < 20) topout = false;
            }

            // In mode 1 every landed cell is joined to its neighbors. In mode 2 only cells of
            // color 7 are marked, and a successful mark sets atomPending.
            if (Board.instance.gameState.mode == 1)
                board.linkCell(cx, cy, (byte)0xF);
            else if (Board.instance.gameState.mode == 2 && color == 7)
                if (board.spreadBomb(cx, cy, 0xF, false))
                    PieceGame.instance.board.atomPending = true;
        }

        // Runs once, after every cell and link of the piece has been written.
        board.notifyOwner();
        return topout;
    }

    /**
     * Sets the rotation without a fits check, unlike tryRotateTo, so the caller must make sure the
     * placement is legal.
     */
    public final void setRotation(int rot) {
        rotation = rot;
        updateGhost();
    }

    // rotate cell coordinates 90deg
    public final int cellOffsetX(int idx, int rot) {
        // Rotation 1 maps (x, y) to (y, -x), a quarter turn clockwise with y pointing up; 2 maps
        // to (-x, -y) and 3 to (-y, x). J cell 3 at (-1, 1) becomes (1, 1) at rot 1, (1, -1) at
        // rot 2 and (-1, -1) at rot 3.
        switch (rot) {
            case 0: return cellX[pieceType][idx];
            case 1: return cellY[pieceType][idx];
            case 2: return -cellX[pieceType][idx];
            case 3: return -cellY[pieceType][idx];
        }
        return 0;
    }

    /**
     * fits and canFall hard-code the cells this pair of formulas produces, so a change to the
     * tables or formulas needs matching changes in both switches.
     */
    public final int cellOffsetY(int idx, int rot) {
        switch (rot) {
            case 0: return cellY[pieceType][idx];
            case 1: return -cellX[pieceType][idx];
            case 2: return -cellY[pieceType][idx];
            case 3: return cellX[pieceType][idx];
        }
        return 0;
    }

    // xy collision -- returns true if placing piece here is ok
    public final boolean fits(int px, int py, int rot) {
        // Each case bounds px by its leftmost and rightmost cell offsets so every cell stays in
        // columns 0..9, and bounds py by its lowest cell so no cell goes below row 0. No upper row
        // limit is checked. Cells that sit side by side in one row are tested together through an
        // hasAnyBlock column mask, and lone cells through hasBlock.
        switch (pieceType) {
            // Cells sit at px..px+1 in rows py..py+1, hence px 0..8, and mask 3 << px covers both
            // columns; px 4 gives 0x30, bits 4 and 5.
            case 0:  // 2x2 square
                if (px < 0) return false;
                if (px > 8) return false;
                if (py < 0) return false;
                if (board.hasAnyBlock(3 << px, py + 1)) return false;
                if (board.hasAnyBlock(3 << px, py)) return false;
                return true;

            case 1:  // straight (4 in a row)
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 7) return false;
                        if (py < 0) return false;
                        // Shift binds looser than minus, so this is 15 << (px - 1): bits
                        // px-1..px+2, the four columns of the flat bar; px 1 gives 0xF.
                        if (board.hasAnyBlock(15 << px - 1, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 9) return false;
                        // The rot 1 bar spans rows py-2..py+1, so py must be at least 2 to keep
                        // its lowest cell on row 0 or above.
                        if (py < 2) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                    case 2:
                        if (px < 2) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasAnyBlock(15 << px - 2, py)) return false;
                        return true;
                    case 3:
                        if (px < 0) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 2)) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                }
                break;

            case 2:  // S block
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasAnyBlock(3 << px, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px, py)) return false;
                        if (board.hasBlock(px + 1, py - 1)) return false;
                        return true;
                    case 2:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(3 << px, py)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py - 1)) return false;
                        return true;
                    case 3:
                        if (px < 1) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px - 1, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                }
                break;

            case 3:  // J block
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasBlock(px - 1, py + 1)) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(3 << px, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                    case 2:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        if (board.hasBlock(px + 1, py - 1)) return false;
                        return true;
                    case 3:
                        if (px < 1) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py - 1)) return false;
                        return true;
                }
                break;

            case 4:  // T block
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                    case 2:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                    case 3:
                        if (px < 1) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                }
                break;

            case 5:  // L block
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasBlock(px + 1, py + 1)) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasAnyBlock(3 << px, py - 1)) return false;
                        return true;
                    case 2:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py)) return false;
                        if (board.hasBlock(px - 1, py - 1)) return false;
                        return true;
                    case 3:
                        if (px < 1) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(3 << px - 1, py + 1)) return false;
                        if (board.hasBlock(px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                }
                break;

            case 6:  // Z block
                switch (rot) {
                    case 0:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 0) return false;
                        if (board.hasAnyBlock(3 << px - 1, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px, py)) return false;
                        return true;
                    case 1:
                        if (px < 0) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px + 1, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px, py)) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        return true;
                    case 2:
                        if (px < 1) return false;
                        if (px > 8) return false;
                        if (py < 1) return false;
                        if (board.hasAnyBlock(3 << px - 1, py)) return false;
                        if (board.hasAnyBlock(3 << px, py - 1)) return false;
                        return true;
                    case 3:
                        if (px < 1) return false;
                        if (px > 9) return false;
                        if (py < 1) return false;
                        if (board.hasBlock(px, py + 1)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py)) return false;
                        if (board.hasBlock(px - 1, py - 1)) return false;
                        return true;
                }
                break;

            case 7:  // single cell
                if (px < 0) return false;
                if (px > 9) return false;
                if (py < 0) return false;
                if (board.hasBlock(px, py)) return false;
                return true;
        }
        // A type with no case here, or a rotation outside 0..3, falls through and reports a fit.
        return true;
    }

    // gravity check -- can this piece at (px,py) drop one more row?
    // checks the cells just below the lowest cells of the piece
    public final boolean canFall(int px, int py, int rot) {
        // Assumes the piece already fits at (px, py): for each column it probes only the square
        // just under that column's lowest cell, and the py bound stops the lowest cell passing row
        // 0. For S at rot 0 the lowest cells are (px-1, py), (px, py) and (px+1, py+1), so it
        // probes row py-1 for the first two and (px+1, py) for the third. No column range is
        // checked.
        switch (pieceType) {
            case 0:  // 2x2 square
                if (py <= 0) return false;
                if (board.hasAnyBlock(3 << px, py - 1)) return false;
                return true;

            case 1:  // straight
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasAnyBlock(15 << px - 1, py - 1)) return false;
                        return true;
                    case 1:
                        // The rot 1 bar's lowest cell is py-2, so it can fall only while py-3 is
                        // still row 0 or higher.
                        if (py <= 2) return false;
                        if (board.hasBlock(px, py - 3)) return false;
                        return true;
                    case 2:
                        if (py <= 0) return false;
                        if (board.hasAnyBlock(15 << px - 2, py - 1)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                }
                break;

            case 2:  // S
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasBlock(px + 1, py)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py - 1)) return false;
                        return true;
                    case 1:
                        if (py <= 1) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        if (board.hasBlock(px + 1, py - 2)) return false;
                        return true;
                    case 2:
                        if (py <= 1) return false;
                        if (board.hasBlock(px + 1, py - 1)) return false;
                        if (board.hasAnyBlock(3 << px - 1, py - 2)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasBlock(px - 1, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                }
                break;

            case 3:  // J
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        return true;
                    case 1:
                        if (py <= 1) return false;
                        if (board.hasBlock(px + 1, py)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                    case 2:
                        if (py <= 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        if (board.hasBlock(px + 1, py - 2)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasAnyBlock(3 << px - 1, py - 2)) return false;
                        return true;
                }
                break;

            case 4:  // T
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        return true;
                    case 1:
                        if (py <= 1) return false;
                        if (board.hasBlock(px + 1, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                    case 2:
                        if (py <= 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasBlock(px - 1, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                }
                break;

            case 5:  // L
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        return true;
                    case 1:
                        if (py <= 1) return false;
                        if (board.hasAnyBlock(3 << px, py - 2)) return false;
                        return true;
                    case 2:
                        if (py <= 1) return false;
                        if (board.hasAnyBlock(7 << px - 1, py - 1)) return false;
                        if (board.hasBlock(px - 1, py - 2)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasBlock(px - 1, py)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                }
                break;

            case 6:  // Z
                switch (rot) {
                    case 0:
                        if (py <= 0) return false;
                        if (board.hasBlock(px - 1, py)) return false;
                        if (board.hasAnyBlock(3 << px, py - 1)) return false;
                        return true;
                    case 1:
                        if (py <= 1) return false;
                        if (board.hasBlock(px + 1, py - 1)) return false;
                        if (board.hasBlock(px, py - 2)) return false;
                        return true;
                    case 2:
                        if (py <= 1) return false;
                        if (board.hasBlock(px - 1, py - 1)) return false;
                        if (board.hasAnyBlock(3 << px, py - 2)) return false;
                        return true;
                    case 3:
                        if (py <= 1) return false;
                        if (board.hasBlock(px, py - 1)) return false;
                        if (board.hasBlock(px - 1, py - 2)) return false;
                        return true;
                }
                break;

            case 7:  // single cell
                if (py <= 0) return false;
                if (board.hasBlock(px, py - 1)) return false;
                return true;
        }
        // A type or rotation with no case here falls through and reports that the piece can fall.
        return true;
    }

    public final void resetPosition() {
        // Every new or restored piece starts at column 4, row 20; the draw methods skip rows 20
        // and above, so its cells appear only once it falls into view.
        posX = 4;
        posY = 20;
        updateGhost();
    }

    public final boolean rotateRight() {
        // The colored square stays at rotation 0 because its rotationCount is 0, so turning it
        // moves its cell colors and edges instead; position never changes and the call always
        // reports success.
        if (colored && pieceType == 0) {
            rotateCellData(true);
            return true;
        }
        // With rotationCount 3 the cycle is 0, 1, 2, 3, 0; with 0 the target stays 0, so an
        // uncolored square only re-tests its current spot through tryRotateTo.
        int target = rotation >= rotationCount[pieceType] ? 0 : rotation + 1;
        return tryRotateTo(target);
    }

    public final boolean rotateLeft() {
        if (colored && pieceType == 0) {
            rotateCellData(false);
            return true;
        }
        // Counter-clockwise: 0 wraps to rotationCount, giving 0, 3, 2, 1, 0 for the turning
        // shapes.
        int target = rotation <= 0 ? rotationCount[pieceType] : rotation - 1;
        return tryRotateTo(target);
    }

    // wall kick -- tries each offset until one fits
    public final boolean tryRotateTo(int target) {
        // Attempt k shifts the piece by the source entry minus the target entry. For S turning 0
        // to 1, rot 0 is all zero and rot 1 holds (0,0), (1,0), (1,-1), (0,2), (1,2), so the tries
        // are (0,0), (-1,0), (-1,1), (0,-2), (-1,-2), and the first that fits is kept.
        for (int k = 0; k < 5; k++) {
            int fromX = kickDx(k, rotation);
            int fromY = kickDy(k, rotation);
            int toX = kickDx(k, target);
            int toY = kickDy(k, target);
            int dx = fromX - toX;
            int dy = fromY - toY;
            if (canMove(dx, dy, target)) {
                rotation = target;
                posX += dx;
                posY += dy;
                updateGhost();
                return true;
            }
        }
        // All five attempts failed; rotation and position are left as they were.
        return false;
    }

    // rotate per-cell colors+edges in data space (colored square only)
    public final void rotateCellData(boolean cw) {
        // Square cells are 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right. Clockwise, each
        // slot takes the data of the cell turning into it: bottom-left from bottom-right,
        // bottom-right from top-right, top-right from top-left, top-left from bottom-left, and
        // each edge set turns one step too.
        if (cw) {
            // 0,1,3,2 -> 1,3,2,0
            byte t = cellColors[0];
            cellColors[0] = cellColors[1];
            cellColors[1] = cellColors[3];
            cellColors[3] = cellColors[2];
            cellColors[2] = t;
            byte e = rotateEdgeBits(true, cellEdges[0]);
            cellEdges[0] = rotateEdgeBits(true, cellEdges[1]);
            cellEdges[1] = rotateEdgeBits(true, cellEdges[3]);
            cellEdges[3] = rotateEdgeBits(true, cellEdges[2]);
            cellEdges[2] = e;
        } else {
            // 0,2,3,1 -> 2,0,1,3
            byte t = cellColors[0];
            // Counter-clockwise is the reverse cycle: bottom-left from top-left, top-left from
            // top-right, top-right from bottom-right, bottom-right from bottom-left.
            cellColors[0] = cellColors[2];
            cellColors[2] = cellColors[3];
            cellColors[3] = cellColors[1];
            cellColors[1] = t;
            byte e = rotateEdgeBits(false, cellEdges[0]);
            cellEdges[0] = rotateEdgeBits(false, cellEdges[2]);
            cellEdges[2] = rotateEdgeBits(false, cellEdges[3]);
            cellEdges[3] = rotateEdgeBits(false, cellEdges[1]);
            cellEdges[1] = e;
        }
    }

    // rotate a 4-bit nibble pattern by 1 step using doubled trick
    private byte rotateEdgeBits(boolean cw, byte v) {
        // Copying the low nibble into the high one makes a one-bit shift wrap around. Clockwise,
        // >> 1 moves up to right, right to down, down to left, and pulls the left bit back in as
        // up; counter-clockwise shifts the other way and brings up round to left. Example: 0x6
        // (right, down) becomes 0x3 (down, left) clockwise and 0xC (up, right) counter-clockwise.
        v = (byte)(v | v << 4);
        if (cw)
            v = (byte)(v >> 1);
        else
            v = (byte)(v << 1 | (v & 0xF) >> 3);
        // Only the low nibble is returned, so a turned colored square holds single-nibble edges;
        // that matches what getCellNibble needs at rot 0, where the colored square stays.
        return (byte)(v & 0xF);
    }

    // soft drop -- returns true if piece moved
    public final boolean stepDown(boolean softDrop) {
        // posY moves but the ghost needs no recompute, since its row depends only on column,
        // rotation and the board.
        if (!canFall(posX, posY, rotation)) return false;
        posY--;
        return true;
    }

    // hard drop -- moves the piece down as far as it goes, then writes trail entries
    // (x, y, length) above the top cell of each column the piece covers.
    // returns false (and clears the trail) if the piece fell 2 rows or less
    public final boolean hardDrop() {
        int i, j, dist;

        j = 0;
        // Lowers the piece until canFall refuses; j counts the rows fallen.
        while (canFall(posX, posY, rotation)) {
            posY--;
            j++;
        }

        // Trail length dist: falls of 3..6 rows give 2..5 and longer falls are capped at 5; a
        // 4-row fall gives dist 3.
        if (j > 6) dist = 5;
        else if (j <= 2) {
            // Falls of 0..2 rows clear the effect list and return false, yet posY has already
            // moved to the landing row.
            PieceGame.instance.well.effectCount = 0;
            return false;
        } else dist = j - 1;

        short[] buf = PieceGame.instance.well.effects;
        short pos = 0;
        int px, py;

        // clear grid
        for (i = 0; i < 7; i++)
            for (int k = 0; k < 7; k++) grid[i][k] = -1;

        // Marks the occupied cells of the current rotation in the 7x7 grid, offset +3 as in
        // refreshCells; type 7 marks only cell 0.
        int n = pieceType == 7 ? 1 : 4;
        for (i = 0; i < n; i++)
            grid[cellOffsetX(i, rotation) + 3][cellOffsetY(i, rotation) + 3] = 1;

        // for each column, start the trail at its topmost filled cell
        for (i = 0; i < 7; i++) {
            // Scans each grid column from the top down and stops at its first filled cell, so each
            // column gets one trail that starts at its highest cell.
            for (int row = 6; row >= 0; row--) {
                if (grid[i][row] == -1) continue;
                px = posX + (i - 3);
                py = posY + (row - 3);
                // Entry layout: x in bits 9..13, y in bits 4..8, length in bits 0..3, each masked
                // to its width. For x 4, y 2, dist 3: 4 << 9 | 2 << 4 | 3 = 2083.
                buf[pos++] = (short)((px & 0x1F) << 9 | (py & 0x1F) << 4 | dist & 0xF);
                py++;
                // dist more entries follow in the rows above with lengths counting down to 1, so a
                // column gets dist+1 entries; dist 3 writes lengths 3, 3, 2, 1 at rows y..y+3.
                for (j = dist; j > 0; j--) {
                    buf[pos++] = (short)((px & 0x1F) << 9 | (py & 0x1F) << 4 | j & 0xF);
                    py++;
                }
                break;
            }
        }
        // effectCount is the number of shorts written, at most 4 columns times 6 entries.
        PieceGame.instance.well.effectCount = pos;
        return true;
    }

    // returns true if piece could move left
    public final boolean moveLeft() {
        // Moves one column only if fits accepts the new column, and the ghost follows the piece.
        if (canMove(-1, 0, rotation)) {
            posX--;
            updateGhost();
            return true;
        }
        return false;
    }

    // returns true if piece could move right
    public final boolean moveRight() {
        if (canMove(1, 0, rotation)) {
            posX++;
            updateGhost();
            return true;
        }
        return false;
    }

    public final boolean canMove(int dx, int dy, int newRot) {
        // -1 stands for the current rotation.
        if (newRot == -1) newRot = rotation;
        return fits(posX + dx, posY + dy, newRot);
    }

    /**
     * Starts at the piece row and lowers ghostY while canFall allows, giving the resting row; with
     * the ghost off it leaves ghostY unchanged.
     */
    public final void updateGhost() {
        if (!showGhost) return;
        ghostY = posY;
        while (canFall(posX, ghostY, rotation))
            ghostY--;
    }

    // kick table lookups
    private int kickDx(int attempt, int rot) {
        return kickX[pieceType][rot][attempt];
    }

    private int kickDy(int attempt, int rot) {
        return kickY[pieceType][rot][attempt];
    }

    // rendering
    public final void drawPiece(Graphics g, boolean ghost) {
        int i, x, y;
        byte t;
        // marginX and marginY place the well on screen; each cell is 13 pixels square.
        int px = GameBoard.marginX;
        int py = GameBoard.marginY;

        // The ghost is drawn first so the piece draws over it where the two overlap.
        if (showGhost) drawGhost(g);

        // Always makes four passes; for type 7 the unset table slots are zero, so every pass draws
        // at the same cell.
        for (i = 0; i < 4; i++) {
            x = px + (posX + cellOffsetX(i, rotation)) * 13;
            t = getCellNibble(i, rotation, false);
            byte colorType = colored ? cellColors[i] : pieceType;
            y = posY + cellOffsetY(i, rotation);
            if (y >= 0 && y < 20) {
                // Row 0 is at the bottom: screen y = marginY + (19 - row) * 13, so row 19 draws at
                // marginY and row 0 at marginY + 247; rows outside 0..19 are skipped.
                y = py + (20 - (y + 1)) * 13;
                PieceGame.instance.sprites.drawBlock(g, x, y, colorType, t, ghost);
            }
        }
    }

    /**
     * Draws outlines at ghostY with the same column and rotation mapping as drawPiece.
     */
    public final void drawGhost(Graphics g) {
        int i, x, y;
        int px = GameBoard.marginX;
        int py = GameBoard.marginY;

        for (i = 0; i < 4; i++) {
            x = px + (posX + cellOffsetX(i, rotation)) * 13;
            y = ghostY + cellOffsetY(i, rotation);
            if (y >= 0 && y < 20) {
                y = py + (20 - (y + 1)) * 13;
                // keepColor true takes the type's shape mask even for a colored piece, so the
                // outline follows the whole shape rather than same-color groups.
                byte ghostEdge = getCellNibble(i, rotation, true);
                PieceGame.instance.sprites.drawCell(g, x, y, ghostEdge);
            }
        }
    }

    public final void drawPreview(Graphics g, int px, int py) {
        int i, x, y;
        byte t;

        int offsetX = 0;
        // Types 0 and 1 move 4 pixels left, about half a 9-pixel preview cell.
        switch (pieceType) {
            case 1:
                offsetX = -4;
                break;
            case 0:
                offsetX = -4;
                break;
        }

        for (i = 0; i < 4; i++) {
            x = px + cellOffsetX(i, rotation) * 9 + offsetX;
            // Preview cells are 9 pixels; the y offset is subtracted because rows count upward
            // while screen y grows downward.
            y = py - cellOffsetY(i, rotation) * 9;
            t = getCellNibble(i, rotation, false);
            byte colorType = colored ? cellColors[i] : pieceType;
            PieceGame.instance.sprites.drawPiece(g, x, y, colorType, t);
        }
    }

    // pack row occupancy into bit mask
    public final int getRowMask() {
        // Bit n of the result stands for board row n. Offsets run -2..2, so +2 puts them in bits
        // 0..4, and shifting by posY-2 moves them to absolute rows. For T at rot 0 and posY 5,
        // offsets 0, 1, 0, 0 set bits 2 and 3, and a shift of 3 gives bits 5 and 6; a negative
        // shift drops rows below 0.
        int n, mask, m;
        int shift;
        if (pieceType != 7) {
            mask = 0;
            for (n = 0; n < 4; n++)
                mask |= 1 << cellOffsetY(n, rotation) + 2;
            shift = posY - 2;
            if (shift < 0) m = mask >> -shift;
            else m = mask << shift;
        } else {
            // The single cell occupies only its own row.
            m = 1 << posY;
        }
        return m;
    }

    // neighbor bits of a cell for the given rotation
    public final byte getCellNibble(int c, int rot, boolean keepColor) {
        byte v;
        // Edge bytes carry the same four bits in both nibbles, so shifting right by rot and
        // keeping the low nibble turns them rot quarter turns. T center mask 0xDD (up, right,
        // left) at rot 1 leaves 0xE: up, right and down.
        if (colored && !keepColor) v = (byte)(cellEdges[c] >> rot & 0xF);
        else v = (byte)(cellEdgeMasks[pieceType][c] >> rot & 0xF);
        return v;
    }

    // init all shape and kick tables
    public static final void initTables() {
        // Must run before anything reads the shape tables or rng. Eleven type slots are allocated,
        // but the switch in initShape fills only types 0..7; the other slots keep zeros.
        cellX = new int[11][4];
        cellY = new int[11][4];
        cellEdgeMasks = new byte[11][4];
        kickX = new byte[11][4][5];     // [type][rotation][kick_attempt]
        kickY = new byte[11][4][5];
        pivotX = new int[11][4];
        pivotY = new int[11][4];
        rotationCount = new int[11];

        for (int i = 0; i < 11; i++)
            initShape(i);

        // rng is created only here, so refreshCells depends on this call.
        rng = new Random();
    }

    private static void fill4(int[] a, int v0, int v1, int v2, int v3) {
        a[0] = v0; a[1] = v1; a[2] = v2; a[3] = v3;
    }

    /**
     * Fills one type's offsets, rotationCount and kicks, then derives its shape masks from the
     * offsets.
     */
    private static void initShape(int type) {
        int i, gx, gy;
        byte r;

        switch (type) {
            case 0: // 2x2 square
                fill4(pivotX[type], -2, -2, -2, -2);
                fill4(pivotY[type], 0, 0, 0, 0);
                cellX[type][0] = 0; cellY[type][0] = 0;
                cellX[type][1] = 1; cellY[type][1] = 0;
                cellX[type][2] = 0; cellY[type][2] = 1;
                cellX[type][3] = 1; cellY[type][3] = 1;
                // rotationCount 0 keeps the square at rotation 0 through rotateRight and
                // rotateLeft.
                rotationCount[type] = 0;
                break;

            case 1: // straight
                fill4(pivotX[type], -2, -1, 0, -1);
                fill4(pivotY[type], 1, 2, 0, 0);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = 1;  cellY[type][1] = 0;
                cellX[type][2] = 2;  cellY[type][2] = 0;
                cellX[type][3] = -1; cellY[type][3] = 0;
                rotationCount[type] = 3;

                // kick table set 2
                initKickSet2(type);
                break;

            case 2: // S
                fill4(pivotX[type], -1, -2, -1, 0);
                fill4(pivotY[type], 0, 1, 2, 1);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = 0;  cellY[type][1] = 1;
                cellX[type][2] = -1; cellY[type][2] = 0;
                cellX[type][3] = 1;  cellY[type][3] = 1;
                rotationCount[type] = 3;

                // kick table set 1
                initKickSet1(type);
                break;

            case 3: // J
                fill4(pivotX[type], -1, -2, -1, 0);
                fill4(pivotY[type], 0, 0, 2, 1);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = -1; cellY[type][1] = 0;
                cellX[type][2] = 1;  cellY[type][2] = 0;
                cellX[type][3] = -1; cellY[type][3] = 1;
                rotationCount[type] = 3;

                initKickSet1(type);
                break;

            case 4: // T
                fill4(pivotX[type], -1, -2, -1, 0);
                fill4(pivotY[type], 0, 1, 2, 1);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = 0;  cellY[type][1] = 1;
                cellX[type][2] = -1; cellY[type][2] = 0;
                cellX[type][3] = 1;  cellY[type][3] = 0;
                rotationCount[type] = 3;

                initKickSet1(type);
                break;

            case 5: // L
                fill4(pivotX[type], -1, -2, -1, 0);
                fill4(pivotY[type], 0, 1, 2, 1);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = 1;  cellY[type][1] = 0;
                cellX[type][2] = -1; cellY[type][2] = 0;
                cellX[type][3] = 1;  cellY[type][3] = 1;
                rotationCount[type] = 3;

                initKickSet1(type);
                break;

            case 6: // Z
                fill4(pivotX[type], -1, -2, -1, 0);
                fill4(pivotY[type], 0, 1, 2, 1);
                cellX[type][0] = 0;  cellY[type][0] = 0;
                cellX[type][1] = 0;  cellY[type][1] = 1;
                cellX[type][2] = 1;  cellY[type][2] = 0;
                cellX[type][3] = -1; cellY[type][3] = 1;
                rotationCount[type] = 3;

                initKickSet1(type);
                break;

            case 7: // single cell
                fill4(pivotX[type], 0, 0, 0, 0);
                fill4(pivotY[type], 0, 0, 0, 0);
                cellX[type][0] = 0; cellY[type][0] = 0;
                // Only cell 0 is set; cells 1..3 keep offset (0, 0).
                rotationCount[type] = 0;
                break;
        }

        // compute edge masks via 7x7 grid
        boolean[][] cells = new boolean[7][7];
        // Marks occupancy with the same +3 centering as refreshCells and derives each cell's
        // neighbor bits in the same doubled layout, but from shape alone; a cell with no neighbor,
        // as in type 7, gets 0.
        for (i = 0; i < 4; i++)
            cells[cellX[type][i] + 3][cellY[type][i] + 3] = true;
        for (i = 0; i < 4; i++) {
            gx = cellX[type][i] + 3;
            gy = cellY[type][i] + 3;
            r = 0;
            if (cells[gx][gy + 1]) r = (byte)0x88;
            if (cells[gx + 1][gy]) r |= 0x44;
            if (cells[gx][gy - 1]) r |= 0x22;
            if (cells[gx - 1][gy]) r |= 0x11;
            cellEdgeMasks[type][i] = r;
        }
    }

    // S, J, T, L, Z
    private static void initKickSet1(int pt) {
        // Only rotations 1 and 3 get offsets while 0 and 2 stay zero, so for a one-step turn the
        // kicks are these values, negated when turning into 1 or 3.
        kickX[pt][1][0] = 0;  kickY[pt][1][0] = 0;
        kickX[pt][1][1] = 1;  kickY[pt][1][1] = 0;
        kickX[pt][1][2] = 1;  kickY[pt][1][2] = -1;
        kickX[pt][1][3] = 0;  kickY[pt][1][3] = 2;
        kickX[pt][1][4] = 1;  kickY[pt][1][4] = 2;
        kickX[pt][3][0] = 0;  kickY[pt][3][0] = 0;
        kickX[pt][3][1] = -1; kickY[pt][3][1] = 0;
        kickX[pt][3][2] = -1; kickY[pt][3][2] = -1;
        kickX[pt][3][3] = 0;  kickY[pt][3][3] = 2;
        kickX[pt][3][4] = -1; kickY[pt][3][4] = 2;
    }

    // straight
    private static void initKickSet2(int pt) {
        int r;

        // The loop gives every rotation the pattern (0,0), (-1,0), (2,0), (-1,0), (2,0), but
        // rotations 1..3 are overwritten below, so it only settles rotation 0.
        for (r = 0; r < 4; r++) {
            kickX[pt][r][0] = 0;
            kickY[pt][r][0] = 0;
            kickX[pt][r][1] = -1;
            kickY[pt][r][1] = 0;
            kickX[pt][r][2] = 2;
            kickY[pt][r][2] = 0;
            kickX[pt][r][3] = -1;
            kickY[pt][r][3] = 0;
            kickX[pt][r][4] = 2;
            kickY[pt][r][4] = 0;
        }
        // Turning 0 to 1 then tries (1,0), (-1,0), (2,0), (-1,-1), (2,2), each the rot 0 entry
        // minus the rot 1 entry.
        kickX[pt][1][0] = -1; kickY[pt][1][0] = 0;
        kickX[pt][1][1] = 0;  kickY[pt][1][1] = 0;
        kickX[pt][1][2] = 0;  kickY[pt][1][2] = 0;
        kickX[pt][1][3] = 0;  kickY[pt][1][3] = 1;
        kickX[pt][1][4] = 0;  kickY[pt][1][4] = -2;
        kickX[pt][2][0] = -1; kickY[pt][2][0] = 1;
        kickX[pt][2][1] = 1;  kickY[pt][2][1] = 1;
        kickX[pt][2][2] = -2; kickY[pt][2][2] = 1;
        kickX[pt][2][3] = 1;  kickY[pt][2][3] = 0;
        kickX[pt][2][4] = -2; kickY[pt][2][4] = 0;
        kickX[pt][3][0] = 0;  kickY[pt][3][0] = 1;
        kickX[pt][3][1] = 0;  kickY[pt][3][1] = 1;
        kickX[pt][3][2] = 0;  kickY[pt][3][2] = 1;
        kickX[pt][3][3] = 0;  kickY[pt][3][3] = -1;
        kickX[pt][3][4] = 0;  kickY[pt][3][4] = 2;
    }

    // save state (4-bit colors + 4-bit edges packed into 4 bytes)
    // 1 flag byte (type+colored) + 4 bytes (color|edge per cell) = 5 bytes
    public final void writeState(byte[] buf, int off) {
        // Writes exactly five bytes from off: byte 0 holds pieceType in bits 0..3 and colored in
        // bit 4; each next byte holds a cell color in the low nibble and its edge nibble in the
        // high one, or 0 when uncolored. A colored T (type 4) starts with 0x14. Rotation and
        // position are not saved.
        int p = off;
        // p advances only in the second statement, so both writes go to the same byte.
        buf[p] = (byte)(pieceType & 0xF); buf[p++] |= (colored ? 1 : 0) << 4;
        if (colored) {
            for (int i = 0; i < 4; i++) {
                buf[p] = (byte)(cellColors[i] & 0xF); buf[p++] |= (byte)((cellEdges[i] & 0xF) << 4);
            }
        } else {
            for (int i = 0; i < 4; i++) buf[p++] = 0;
        }
    }

    public final void readState(byte[] buf, int off) {
        int p = off;
        // Reads the layout writeState produces; pieceType keeps only its low four bits.
        pieceType = (byte)(buf[p] & 0xF); colored = (buf[p++] & 0x10) != 0;
        if (colored) {
            for (int i = 0; i < 4; i++) {
                cellColors[i] = (byte)(buf[p] & 0xF);
                // Copies the saved edge nibble into both nibbles, restoring the doubled form that
                // getCellNibble shifts by rotation.
                cellEdges[i] = (byte)((buf[p] & 0xF0) >> 4 | buf[p] & 0xF0); p++;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                cellColors[i] = 0; cellEdges[i] = 0;
            }
        }
        // Rotation and position are not stored, so the piece restarts at rotation 0, column 4, row
        // 20; resetPosition runs before showGhost is cleared.
        rotation = 0;
        resetPosition();
        showGhost = false;
    }
}
