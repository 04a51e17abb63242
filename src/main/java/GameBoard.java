/*
 * Keeps a 27-row by 10-column grid of Row objects, with row 0 at the bottom and rows 0 to 19
 * painted, and runs the block rules on it: clearing full rows, finding and dropping unsupported
 * cells, labelling linked groups and spreading color-10 cells. It also handles level setup, save
 * and load, and the fill, rise and row-clear animations. Each Row holds bit masks for occupied and
 * marked cells plus per-cell color, link and group arrays; link bits are 1 left, 2 below, 4 right
 * and 8 above, and are kept on both cells of a pair. Several rules depend on
 * Board.instance.gameState.mode: mode 1 relinks same-colored neighbors and mode 2 spreads bombs.
 * Calls come in pairs: findFalling before dropFalling, labelGroups before markLargeGroups,
 * markLargeGroups before flashMarked, an init*Animation before stepAnimation, and startFill or
 * startRise before their step methods.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods that change cells end with notifyOwner; painting arrives through handleMessage.
 */
public final class GameBoard extends Widget {

	// ===== Board colors =====
	public static int colorEdge   = 6250335;
	public static int colorFrame  = 3815481;
	public static int colorShadow = 8238773;
	public static int colorWall   = 4620672;
	public static int colorMark   = 210763774;    // mark-left/mark-right line color

	// [style][0] = cell highlight, [style][1] = cell outline
	public static final int[][] tileColors = {
		{3420263, 2104896},   // style 0
		{4600165, 2826047},   // style 1
		{6379581, 4143400},   // style 2
		{6372673, 4139051}    // style 3
	};

	/**
	 * Pixel inset of the cell grid inside the widget; every cell is placed at margin plus index
	 * times the 13-pixel cell pitch.
	 */
	public static int marginX = 3;
	public static int marginY = 2;

	/**
	 * Shared by all boards and replaced each time a board is constructed.
	 */
	public static Random random;

	// ===== Instance fields =====
	boolean highlightSpecial;  // draw special (10) cells without links
	Row[] rows;                // board rows (27), row 0 at the bottom
	Drawable activePiece;      // currently active drawable
	int scrollOffset;          // vertical scroll offset in pixels
	int fallingCount;          // number of entries in falling
	short[] falling;           // falling cells: row | col << 5 | 0x400
	/**
	 * A bit per column marks cells already reached in one support search, so it must be zeroed
	 * before every top-level checkSupport call.
	 */
	short[] visited;           // per-row visited bits for support checks
	short groupCount;          // number of labelled groups
	int[] groupInfo;           // per group: color << 9 | cell count
	int flashTimer;            // remaining flash steps of marked cells
	int bombCount = 0;         // number of cells with color 10
	boolean specialCleared;    // a row with special cells was removed
	boolean showEffects;       // paint the effect overlay
	boolean pieceFlash;        // passed to the active piece when painting
	short[] effects;           // effect entries: col << 9 | row << 4 | frame
	short effectCount;         // number of effect entries in use
	int fillSeed;              // color seed of the fill animation, -1 = blank out
	int fillRow;               // next row of the fill animation
	Vector cellPool;           // pool of cell flags used to build random rows
	Boolean[] cellPattern;     // row pattern booleans
	BitmapFont font;           // menu font
	int animRowCount;          // number of animated rows
	int[] animRows;            // animated row indices
	int[][] animCells;         // animated cell images per row, -1 = none
	int animStep;              // animation step

	public GameBoard(int style) {
		// Ten columns and twenty visible rows of 13-pixel cells plus both margins: 130 + 6 = 136
		// wide and 260 + 4 = 264 high.
		int w = 10 * 13 + 2 * marginX;
		int h = 20 * 13 + 2 * marginY;
		// Shift binds looser than minus, so this is (screenWidth - w) / 2, which centers the
		// board.
		int x = kor.screenWidth() - w >> 1;
		setSize(w, h);
		setPosition(x, 30);
		random = new Random();
		// Must follow setSize, because the background image is sized from getWidth and getHeight.
		buildBackground(style);

		this.font = BitmapFont.find("menuselectfont");
		// Create 27 board rows of 10 cells
		rows = new Row[27];
		for (int i = 0; i < 27; ++i) {
			rows[i] = new Row();
		}
		// One slot per cell on the board, enough room for every cell to be falling at once.
		falling = new short[270];  // 27 rows * 10 cols
		groupInfo = new int[270];
		visited = new short[27];
		highlightSpecial = false;
		showEffects = false;
		effects = new short[24];
		effectCount = 0;
		activePiece = null;
		specialCleared = false;
		notifyOwner();
	}

	public final void resetBoard() {
		// Clear all existing rows
		rows = new Row[27];
		for (int i = 0; i < 27; ++i) {
			rows[i] = new Row();
		}

		this.falling = new short[270];  // 27 rows * 10 cols
		this.groupInfo = new int[270];
		this.visited = new short[27];
		this.highlightSpecial = false;
		this.showEffects = false;
		this.effects = new short[24];
		this.effectCount = 0;
		this.activePiece = null;
		this.specialCleared = false;

		notifyOwner();
	}

	// Check if any of the rows 15-25 have content
	public final boolean isNearTop() {
		boolean flag = false;
		// Checks rows 15 to 25 inclusive; row 26 is not part of the scan.
		for (int row = 15; row < 26; ++row) {
			flag |= (rows[row].filled != 0);
		}
		return flag;
	}

	// Test if the row has a block at col
	public final boolean hasBlock(int col, int row) {
		// A row outside 0 to 26 answers false, so callers can look above or below the board
		// without their own checks; the column is not range-checked.
		if (row >= 0 && row < 27) {
			return rows[row].has(col);
		}
		return false;
	}

	// Test if the row has a block at any position of the bit mask
	public final boolean hasAnyBlock(int mask, int row) {
		if (row >= 0 && row < 27) {
			return rows[row].hasAny(mask);
		}
		return false;
	}

	public final Row getRow(int row) {
		return (row >= 0 && row < 27) ? rows[row] : null;
	}

	public final void removeRow(int row) {
		// Colors 7 and 10 only count as special in mode 2; allSpecial starts true and the first
		// ordinary cell clears it, while any special cell sets specialCleared.
		int mode = Board.instance.gameState.mode;
		boolean hasSpecial = false, allSpecial = false;

		if (mode == 2) {
			allSpecial = true;
			for (int col = 0; col < 10; ++col) {
				byte color = rows[row].getColor(col);
				if (color != 7 && color != 10) {
					allSpecial = false;
				} else {
					this.specialCleared = true;
					hasSpecial = true;
				}
			}
		}

		// Row made only of special cells: freeze it and spread bombs
		if (allSpecial) {
			// isFull returns false for a frozen row, so later scans skip it; 15 asks each cell to
			// spread bombs in all four directions.
			rows[row].frozen = true;
			for (int col = 0; col < 10; ++col) {
				if (spreadBomb(col, row, 15, false)) {
					Board.instance.atomPending = true;
				}
			}
			return;
		}

		// A mixed row loses only its ordinary cells, and the links that pointed into them are
		// dropped from the row above (bit 2) and the row below (bit 8).
		if (mode == 2 && hasSpecial) {
			// Remove only the ordinary cells
			for (short col = 0; col < 10; ++col) {
				byte color = rows[row].getColor(col);
				if (color != 7 && color != 10) {
					rows[row].remove(col);
					if (row < 26) rows[row + 1].links[col] &= ~2;
					if (row > 0) rows[row - 1].links[col] &= ~8;
				}
			}
		} else {
			// Normal row drop: shift all above rows down
			for (int r = row; r < 26; ++r) rows[r].copyFrom(rows[r + 1]);
			rows[26].clear();
			// The row now at this index came from above, so its down links pointed into the
			// removed row; the row below loses its up links for the same reason.
			rows[row].clearLinks((byte) 2);

			if (row > 0) {
				rows[row - 1].clearLinks((byte) 8);
				// Across the new seam, mode 1 links moved-down cells to same-colored cells below
				// them and mode 2 lets bombs spread downward only.
				if (mode == 1) {
					for (int col = 0; col < 10; ++col) {
						if (rows[row].has(col)) linkCell(col, row, (byte) 2);
					}
				} else if (mode == 2) {
					for (int col = 0; col < 10; ++col) {
						if (spreadBomb(col, row, 2, false)) {
							Board.instance.atomPending = true;
						}
					}
				}
			}
		}
		notifyOwner();
	}

	// Count full rows
	public final int countFullRows() {
		int n = 0;
		for (int row = 26; row >= 0; --row) {
			if (rows[row].isFull()) {
				++n;
			}
		}
		return n;
	}

	// Remove all full rows
	public final int clearFullRows() {
		this.specialCleared = false;
		int n = 0;
		// Scanning from the top down means each removal shifts only rows that were already
		// checked, so no full row is skipped.
		for (int row = 26; row >= 0; --row) {
			if (rows[row].isFull()) {
				removeRow(row);
				++n;
			}
		}
		return n;
	}

	// Returns array of full row indices (descending)
	public final int[] getFullRows(int n) {
		// n is expected to be the result of countFullRows; rows are listed top first, so full rows
		// 2 and 5 give {5, 2}.
		int[] result = new int[n];
		int j = 0;
		for (int row = 26; row >= 0; --row) {
			if (rows[row].isFull()) {
				result[j++] = row;
			}
		}
		return result;
	}

	// Remove all marked cells
	public final int removeMarked() {
		// Cells are removed where they are and nothing above them drops; the return value is the
		// number of cells removed.
		int n = 0;
		for (short row = 26; row >= 0; --row) {
			short marked = rows[row].marked;
			if (marked > 0) {
				for (short col = 0; col < 10; ++col) {
					if ((1 << col & marked) != 0) {
						rows[row].remove(col);
						++n;
					}
				}
			}
		}
		notifyOwner();
		return n;
	}

	public final void clearBoard() {
		for (int row = 0; row < 27; ++row) {
			rows[row].clear();
		}
		notifyOwner();
	}

	// Collect unsupported cells that have to fall
	public final boolean findFalling() {
		fallingCount = 0;
		// Row 0 is skipped because checkSupport treats the bottom row as supported.
		for (int row = 1; row < 27; ++row) {
			if (rows[row].hasBlocks()) {
				for (int col = 0; col < 10; ++col) {
					if (rows[row].has(col)) {
						// The visited bits are reset for each cell, because one search's marks
						// would otherwise cut off the next.
						for (int k = 0; k < 27; ++k) visited[k] = 0;
						if (checkSupport(col, row) == 2) {
							// Row sits in bits 0 to 4, column in bits 5 to 9, and 0x400 flags a
							// cell still falling; row 3, column 4 gives 3 | 128 | 1024 = 1155.
							falling[fallingCount++] = (short) (row | col << 5 | 0x400);
						}
					}
				}
			}
		}
		return fallingCount > 0;
	}

	// Drop pass: shift falling cells one row down
	public final boolean dropFalling() {
		int n = 0;
		int mode = Board.instance.gameState.mode;
		// First pass: any entry that has found support again is zeroed, then linked in mode 1 (7 =
		// left, below and right) or allowed to spread bombs in mode 2.
		for (int i = 0; i < fallingCount; ++i) {
			if ((falling[i] & 0x400) != 1024) continue;
			int row = falling[i] & 0x1F;
			int col = falling[i] >>> 5 & 0x1F;
			for (int v = 0; v < 27; ++v) visited[v] = 0;
			if (checkSupport(col, row) == 2) continue;

			// supported again — stop falling
			falling[i] = 0;
			if (mode == 1) {
				linkCell(col, row, (byte) 7);
			} else if (mode == 2 && spreadBomb(col, row, 15, false)) {
				Board.instance.atomPending = true;
			}
		}

		// Only shift cells that still have bit 0x400 set
		for (int i = 0; i < fallingCount; ++i) {
			if ((falling[i] & 0x400) != 1024) continue;
			int row = falling[i] & 0x1F;
			int col = falling[i] >>> 5 & 0x1F;
			rows[row - 1].moveCellFrom(rows[row], col);
			// Lowering the short by one lowers only its row field, for example 1155 becomes 1154,
			// which is row 2.
			--falling[i];  // the row sits in the low bits
			++n;
			notifyOwner();
		}
		if (n > 0) return true;
		return false;
	}

	// Cell support: 1 = empty or already visited, 2 = unsupported, 3 = supported
	public final byte checkSupport(int col, int row) {
		// Result 1 means "no support found here": the cell is empty or the current search already
		// reached it, so a loop of cells cannot hold itself up.
		if (!rows[row].has(col)) {
			return 1;
		}
		// A color 8 cell counts as supported wherever it is.
		if (rows[row].getColor(col) == 8) {
			return 3;
		}
		short bit = (short) (1 << col);
		if ((visited[row] & bit) != 0) return 1;
		visited[row] |= bit;
		if (row <= 0) return 3;
		// Any occupied cell directly below gives support whether it is linked or not; neighbors to
		// the left, right and above help only through a link.
		if (checkSupport(col, row - 1) == 3) return 3;
		byte dirs = rows[row].getLinks(col);
		if (col > 0 && (dirs & 1) != 0 && checkSupport(col - 1, row) == 3) return 3;
		if (col < 9 && (dirs & 4) != 0 && checkSupport(col + 1, row) == 3) return 3;
		if (row < 26 && (dirs & 8) != 0 && checkSupport(col, row + 1) == 3) return 3;
		return 2;
	}

	// Flood-fill label cells (groups by links)
	public final void labelGroups() {
		this.groupCount = 0;
		// Every cell gets a label, empty ones too; an empty cell has no links, so it forms its own
		// group of size 1.
		for (int row = 0; row < 27; ++row) {
			for (int col = 0; col < 10; ++col) rows[row].groups[col] = 0;
		}
		for (int row = 0; row < 27; ++row) {
			for (int col = 0; col < 10; ++col) {
				if (rows[row].groups[col] != 0) continue;
				// Labels start at 1 so that 0 can mean "not yet labelled"; group g keeps its info
				// in groupInfo[g - 1].
				groupCount++;
				byte color = rows[row].getColor(col);
				groupInfo[groupCount - 1] = color << 9;
				fillGroup(col, row);
			}
		}
	}

	// Recursive flood-fill along the cell links
	public final void fillGroup(int col, int row) {
		if (rows[row].groups[col] != 0) return;
		// Each visited cell adds one to the count in the low 9 bits; three linked cells of color 3
		// end at 3 << 9 | 3 = 1539.
		groupInfo[groupCount - 1]++;
		rows[row].groups[col] = groupCount;
		byte dirs = rows[row].getLinks(col);

		// Follow the 4 linked neighbors
		if (row < 26 && (dirs & 8) != 0) fillGroup(col, row + 1);
		if (col < 9  && (dirs & 4) != 0) fillGroup(col + 1, row);
		if (row > 0  && (dirs & 2) != 0) fillGroup(col, row - 1);
		if (col > 0  && (dirs & 1) != 0) fillGroup(col - 1, row);
	}

	public final boolean hasBombCount(int count) {
		return bombCount >= count;
	}

	// No color 9 cell in the bottom row?
	public final boolean isBaseCleared() {
		for (int col = 0; col < 10; ++col) {
			if (rows[0].getColor(col) == 9) return false;
		}
		return true;
	}

	// Mark every group of 10 or more cells
	public final int markLargeGroups() {
		int count = 0;
		// The scan stops at the first empty row; empty cells are groups of size 1 and are never
		// marked.
		for (int row = 0; row < 27 && rows[row].hasBlocks(); ++row) {
			for (int col = 0; col < 10; ++col) {
				short group = rows[row].groups[col];
				if ((groupInfo[group - 1] & 0x1ff) >= 10) {
					rows[row].marked |= 1 << col;
					// Marked cells lose their own links, but their neighbors keep their links back
					// to them.
					rows[row].links[col] = 0;
					++count;
				}
			}
		}
		// Gives 15 calls of flashMarked.
		if (count > 0) flashTimer = 15;
		return count;
	}

	// Cycle the colors of marked cells; true while the flash timer runs
	public final boolean flashMarked() {
		// The remainder of a negative int is negative, so the sign is removed to get a start color
		// from 0 to 6.
		int value = random.nextInt() % 7;
		int color = value < 0 ? -value : value;
		for (int row = 0; row < 27; ++row) {
			for (int col = 0; col < 10; ++col) {
				if ((1 << col & rows[row].marked) == 0) continue;
				// Each marked cell is shifted by a color that advances by one per cell, and the
				// mod by 7 keeps the result in colors 0 to 6.
				rows[row].colors[col] += color;
				rows[row].colors[col] %= 7;
				color = color == 6 ? 0 : color + 1;
			}
		}
		notifyOwner();
		flashTimer--;
		// With flashTimer set to 15, the first 14 calls return true and the 15th returns false.
		if (flashTimer > 0) return true;
		return false;
	}

	// Link the cell to same-colored neighbors in the given directions
	public final void linkCell(int col, int row, byte dirs) {
		byte color = rows[row].getColor(col);
		byte links = rows[row].getLinks(col);
		// A link is added only when its direction is requested, it is not already set, the
		// neighbor exists and has the same color; both cells get the matching bit.
		if (row < 26 && (dirs & 8) != 0 && (links & 8) == 0 && hasBlock(col, row + 1) && color == rows[row + 1].getColor(col)) {
			rows[row].links[col] |= 8;
			rows[row + 1].links[col] |= 2;
		}
		if (col < 9 && (dirs & 4) != 0 && (links & 4) == 0 && hasBlock(col + 1, row) && color == rows[row].getColor(col + 1)) {
			rows[row].links[col] |= 4;
			rows[row].links[col + 1] |= 1;
		}
		if (row > 0 && (dirs & 2) != 0 && (links & 2) == 0 && hasBlock(col, row - 1) && color == rows[row - 1].getColor(col)) {
			rows[row].links[col] |= 2;
			rows[row - 1].links[col] |= 8;
		}
		if (col > 0 && (dirs & 1) != 0 && (links & 1) == 0 && hasBlock(col - 1, row) && color == rows[row].getColor(col - 1)) {
			rows[row].links[col] |= 1;
			rows[row].links[col - 1] |= 4;
		}
	}

	// Turn a color 7 cell into a bomb (10) and spread to touching color 7 cells
	public final boolean spreadBomb(int col, int row, int dirs, boolean force) {
		// Cells still listed as falling are skipped, so a bomb cannot spread into a cell that is
		// moving.
		if (isFalling(col, row)) return false;
		boolean isBomb = false;
		byte color = rows[row].getColor(col);
		if (color == 10) {
			isBomb = true;
		} else if (color != 7) {
			return false;
		}
		// Only a cell that changes in this call returns true; a cell that was already a bomb
		// returns false but still spreads.
		boolean converted = false;

		// Without force, a color 7 cell becomes a bomb if a neighbor in one of the requested
		// directions is a bomb; converted makes sure bombCount rises only once.
		if (!force && !isBomb) {
			if (row < 26 && (dirs & 8) != 0 && rows[row + 1].getColor(col) == 10) {
				rows[row].colors[col] = 10;
				++bombCount;
				converted = true;
				isBomb = true;
			}
			if (col < 9 && (dirs & 4) != 0 && !converted && rows[row].getColor(col + 1) == 10) {
				rows[row].colors[col] = 10;
				++bombCount;
				converted = true;
				isBomb = true;
			}
			if (row > 0 && (dirs & 2) != 0 && !converted && rows[row - 1].getColor(col) == 10) {
				rows[row].colors[col] = 10;
				++bombCount;
				converted = true;
				isBomb = true;
			}
			if (col > 0 && (dirs & 1) != 0 && !converted && rows[row].getColor(col - 1) == 10) {
				rows[row].colors[col] = 10;
				++bombCount;
				converted = true;
				isBomb = true;
			}
		} else if (force) {
			rows[row].colors[col] = 10;
			++bombCount;
			converted = true;
			isBomb = true;
		}
		// Spreading forces only color 7 neighbors, and each one turns into 10 before it recurses,
		// so the recursion ends when no color 7 cell touches the group.
		if (isBomb) {
			if (row < 26 && rows[row + 1].getColor(col) == 7) spreadBomb(col, row + 1, 15, true);
			if (col < 9 && rows[row].getColor(col + 1) == 7) spreadBomb(col + 1, row, 15, true);
			if (row > 0 && rows[row - 1].getColor(col) == 7) spreadBomb(col, row - 1, 15, true);
			if (col > 0 && rows[row].getColor(col - 1) == 7) spreadBomb(col - 1, row, 15, true);
		}
		return converted;
	}

	public final boolean isFalling(int col, int row) {
		// Landed entries are zeroed, which reads as row 0, column 0, so row 0 must answer false
		// first or a zeroed entry would match that cell.
		if (row == 0) return false;
		if (fallingCount > 0) {
			for (int i = 0; i < fallingCount; ++i) {
				if ((falling[i] & 0x1F) == row && (falling[i] >>> 5 & 0x1F) == col) {
					return true;
				}
			}
		}
		return false;
	}

	// ===== Game setup / level init =====
	public final void setupLevel(int rowCount, int mode) {
		int filledCount;
		// cellPattern holds filledCount true flags and the rest false.
		if (mode == 2) filledCount = 6;
		else           filledCount = 5;
		if (cellPool == null) cellPool = new Vector();
		cellPattern = new Boolean[10];
		for (int i = 0; i < 10; ++i) {
			cellPattern[i] = new Boolean(i < filledCount);
		}
		if (mode == 2) {
			// One random bit picks the side: a bomb in one corner column and color 8 cells in
			// every second column after it.
			int c = random.nextInt();
			c = c & 1;
			if (c == 1) {
				rows[0].set(0, (byte) 10, (byte) 0);
				rows[0].set(2, (byte) 8, (byte) 0);
				rows[0].set(4, (byte) 8, (byte) 0);
				rows[0].set(6, (byte) 8, (byte) 0);
				rows[0].set(8, (byte) 8, (byte) 0);
			} else {
				rows[0].set(9, (byte) 10, (byte) 0);
				rows[0].set(7, (byte) 8, (byte) 0);
				rows[0].set(5, (byte) 8, (byte) 0);
				rows[0].set(3, (byte) 8, (byte) 0);
				rows[0].set(1, (byte) 8, (byte) 0);
			}
			bombCount = 1;
		} else if (mode == 1) {
			// Mode 1 puts a random row of color 9 at the bottom, the color that isBaseCleared
			// looks for; in mode 0 row 0 is left as it is.
			fillRandomRow(0, (byte) 9);
		}
		for (int i = 1; i < rowCount + 1; ++i) {
			fillRandomRow(i, (byte) 8);
		}
	}

	private void fillRandomRow(int row, byte color) {
		// With the pool empty at the start, ten flags go in and ten are drawn without replacement,
		// so the row ends with exactly filledCount cells.
		for (int i = 0; i < 10; ++i) {
			cellPool.addElement(cellPattern[i]);
		}
		for (short col = 0; col < 10; ++col) {
			int c = random.nextInt();
			if (c < 0) c = -c;
			c = c % cellPool.size();
			if (((Boolean) cellPool.elementAt(c)).booleanValue()) {
				rows[row].set(col, color, (byte) 0);
			} else {
				rows[row].remove(col);
			}
			cellPool.removeElementAt(c);
		}
	}

	// ===== Background image construction =====
	public final void buildBackground(int style) {
		int width = getWidth();
		int height = getHeight();
		Image bg = Image.createImage(width, height);
		Graphics graphics = bg.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);

		int left = marginX;
		int rowY = marginY;
		int highlight = tileColors[style][0];
		int outline = tileColors[style][1];
		graphics.setColor(colorFrame);
		graphics.drawRect(0, 0, width - 1, height - 1);

		// 20 rows of 10 cells each, drawn as grid (outline + highlight)
		for (int y = 0; y < 20; ++y) {
			// Each cell starts one pixel after the previous step and then moves 12 more, a
			// 13-pixel pitch; the first cell is at x = 4 and is outlined 11 pixels wide.
			int cellX = left;
			int top = rowY + 1;
			int top2 = rowY + 2;

			for (int x = 0; x < 10; ++x) {
				cellX++;
				int right = cellX + 10;
				graphics.setColor(outline);
				graphics.drawRect(cellX, top, 10, 10);
				graphics.setColor(highlight);
				graphics.drawLine(cellX, top, right, top);
				graphics.drawLine(cellX, top, cellX, top2);
				graphics.drawLine(right, top, right, top2);
				cellX = cellX + 12;
			}

			// Wall lines sit one pixel outside the grid on both sides, at x = 2 and x = width - 3,
			// with a shadow over the top two pixels.
			int wallLeft = left - 1;
			int wallRight = width - wallLeft - 1;
			int bottom = top + 10;
			graphics.setColor(colorWall);
			graphics.drawLine(wallLeft, top, wallLeft, bottom);
			graphics.drawLine(wallRight, top, wallRight, bottom);
			graphics.setColor(colorShadow);
			graphics.drawLine(wallLeft, top, wallLeft, top2);
			graphics.drawLine(wallRight, top, wallRight, top2);
			graphics.setColor(colorEdge);
			graphics.drawLine(0,         top, 0,         top + 10);
			graphics.drawLine(width - 1, top, width - 1, bottom);
			rowY += 13;
		}

		setPaint(3, bg);

		// Create checkerboard background pattern (13x13 tile)
		Image tile = Image.createImage(13, 13);
		Graphics g2 = tile.getGraphics();
		g2.drawImage(bg, -marginX, -marginY, 20);
		g2.setColor(0x666666);
		boolean flag = true;

		for (int y = 0; y < tile.getWidth(); ++y) {
			for (int z = 0; z < tile.getHeight(); ++z) {
				if (flag && (z & 1) == 0) {
					// A rectangle of width and height 0 draws a single pixel.
					g2.drawRect(z, y, 0, 0);
				} else if (!flag && (z & 1) == 1) {
					g2.drawRect(z, y, 0, 0);
				}
			}

			flag = !flag;
		}

		BlockSprites.background = tile;
	}

	public final boolean handleMessage(int message, int param, Object obj) {
		// Only message 8196 is handled, and it expects a Graphics in obj; the method always
		// returns false.
		switch (message) {
			default:
				break;
			case 8196:
				paintBoard((Graphics) obj);
				break;
		}
		return false;
	}

	// ===== Render the board cells =====
	public final void paintBoard(Graphics graphics) {
		BlockSprites sprites = PieceGame.instance.sprites;
		// The clip is limited to the widget while painting and restored afterwards.
		long clip = Widget.saveClip(graphics);
		graphics.setClip(0, 0, getWidth(), getHeight());
		if (!Board.instance.isPaused()) {
			// Draw normal cells (from top down)
			for (int row = 19; row >= 0; --row) {
				Row line = rows[row];
				// Row 19 is drawn at the top (y = 2) and row 0 at y = 249; scrollOffset pushes
				// every row down during the rise animation.
				int cellY = marginY + (20 - row - 1) * 13 + scrollOffset;
				for (int col = 0; col < 10; ++col) {
					if (!line.has(col)) continue;
					int x = marginX + col * 13;
					byte color = line.getColor(col);
					byte links = line.getLinks(col);
					// With highlightSpecial set, bombs are drawn with link value 1 in place of
					// their own links.
					if (highlightSpecial && color == 10) links = 1;
					sprites.drawBlock(graphics, x, cellY, color, links, false);
				}
			}
			// Draw animated pieces (row animation overlay)
			if (animCells != null) {
				for (int i = 0; i < animRows.length; ++i) {
					int row = animRows[i];
					for (int col = 0; col < 10; ++col) {
						if (animCells[i][col] < 0) continue;
						drawCellImage(graphics, col, row,
							BlockSprites.bigBlocks[animCells[i][col]][0]);
					}
				}
				// Combo display
				ScoreRecord stats = Board.instance.gameState;
				if (stats.mode == 0 && animRows.length > 0 && stats.combo > 0) {
					// The combo text starts just above the first animated row and rises by
					// animStep; for row 5 it starts at 15 * 13 + 2 - 6 = 191.
					int textBase = (20 - animRows[0] - 0) * 13 + marginY - 6;
					int textY = textBase - animStep;
					// Odd combos are drawn right-aligned near the right edge and even combos near
					// the left, using the font's alignment argument.
					if ((stats.combo & 1) > 0) {
						font.drawString(graphics, marginX + 130 - 20, textY, "X " + stats.combo, 2);
					} else {
						font.drawString(graphics, marginX + 20, textY, "X " + stats.combo, 0);
					}
				}
			}
			if (showEffects) paintEffects(graphics);
			if (activePiece != null) {
				activePiece.drawPiece(graphics, pieceFlash);
				int mask = activePiece.getRowMask();
				int lineY = marginY;
				for (int row = 19; row >= 0; --row) {
					// For each row the piece covers, short marker lines are drawn just outside the
					// grid on both sides; lineY starts at row 19 and moves down 13 pixels per row.
					if ((mask & (1 << row)) > 0) {
						graphics.setColor(colorMark);
						graphics.drawLine(marginX - 1,
							lineY + 1, marginX - 1, lineY + 13 - 2);
						graphics.drawLine(getWidth() - marginX,
							lineY + 1, getWidth() - marginX, lineY + 13 - 2);
					}
					lineY += 13;
				}
			}
		}
		Widget.restoreClip(graphics, clip);
	}

	// Start the fill animation; without colors the cells are blanked out
	public final void startFill(boolean flag) {
		if (flag) {
			// Gives a seed from 0 to 6; -1 tells fillRow to blank out the cells instead.
			fillSeed = random.nextInt();
			fillSeed = fillSeed >= 0 ? fillSeed : -fillSeed;
			fillSeed %= 7;
		} else {
			fillSeed = -1;
		}
		fillRow = 0;
	}

	public final boolean stepFill() {
		// Fills the current row and then moves on; it returns true after row 19, the 20th call.
		fillRow(fillRow++, fillSeed == -1, fillSeed);
		return fillRow == 20;   // 20 rows
	}

	// Fill a row with cycling colors, or turn its cells into color 11
	public final void fillRow(int row, boolean blank, int seed) {
		// Colors rise by one per column and per row; seed 3 on row 2 starts at 5 and goes 6, 0, 1
		// and on.
		int color = (row + seed) % 7;
		for (int col = 0; col < 10; ++col) {
			if (blank) {
				// Blanking recolors only occupied cells to 11 and leaves empty cells empty;
				// coloring fills every cell with no links.
				if (rows[row].has(col)) rows[row].colors[col] = 11;
			} else {
				rows[row].set(col, (byte) color, (byte) 0);
				color = (color + 1) % 7;
			}
		}
		notifyOwner();
	}

	// Scroll the board down by the height of its filled rows
	public final void startRise() {
		int row;
		// Counts the non-empty rows from the bottom up to the first empty one.
		for (row = 0; rows[row].hasBlocks(); ++row) ;
		scrollOffset = row * 13;
	}

	public final boolean stepRise() {
		if (scrollOffset == 0) return false;
		// Moves up 2 pixels per step and stops at 0; 3 rows give 39 pixels, which take 20 steps
		// that return true before a call returns false.
		scrollOffset -= 2;
		scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
		notifyOwner();
		return true;
	}

	public final void drawCellImage(Graphics graphics, int col, int row, Image image) {
		// Anchor 20 is Graphics.TOP | LEFT, and the y formula matches the one used for cells.
		graphics.drawImage(image, marginX + col * 13, (20 - row - 1) * 13 + marginY, 20);
	}

	// Count non-empty rows from bottom and record indices
	public final void initRowAnimation() {
		animRowCount = 0;
		// Animates the rows from the bottom up to the first empty row; animStep is not reset here.
		for (int row = 0; row < 27 && rows[row].hasBlocks(); ++row) ++animRowCount;
		animCells = new int[animRowCount][10];
		animRows = new int[animRowCount];
		for (int i = 0; i < animRowCount; ++i) animRows[i] = i;
		for (int i = 0; i < animRowCount; ++i) {
			for (int col = 0; col < 10; ++col) animCells[i][col] = -1;
		}
	}

	// For full rows: build cell values array
	public final void initClearAnimation() {
		animRowCount = countFullRows();
		animCells = new int[animRowCount][10];
		// Full rows come top first, and -1 in animCells means nothing is drawn yet.
		animRows = getFullRows(animRowCount);
		animStep = 0;
		for (int i = 0; i < animRowCount; ++i) {
			for (int col = 0; col < 10; ++col) animCells[i][col] = -1;
		}
	}

	public final boolean stepAnimation() {
		notifyOwner();
		if (advanceAnimation()) {
			// Once the animation ends, the arrays are dropped so paintBoard stops drawing the
			// overlay; an init*Animation call must come first because advanceAnimation reads
			// animRows.
			animCells = null;
			animRows = null;
			animStep = 0;
			return true;
		}
		return false;
	}

	// Fill the animated cells from both sides towards the middle
	public final boolean advanceAnimation() {
		boolean flag = false;
		for (int i = 0; i < animRows.length; ++i) {
			if (animStep < 16) {
				// At step s, columns s - 6 to s are refreshed from the left and mirrored from the
				// right; step 0 touches columns 0 and 9, and step 15 is the last that reaches
				// column 9.
				for (int lag = 6; lag >= 0; --lag) {
					int col = animStep - lag;
					if (col < 0 || col >= 10) continue;
					if (Board.instance.dangerShown) {
						// When the danger flag is shown, new values come from the cell at index
						// lag plus an offset that depends on the row, mod 7.
						animCells[i][col] =
							(animCells[i][lag] + 1 + i) % 7;
						animCells[i][9 - col] =
							(animCells[i][9 - lag] +
								2 + i) % 7;
					} else {
						int palette = 0;
						switch (Board.instance.gameState.mode) {
							case 0:
								palette = 0x36;
								break;
							case 1:
								palette = 0x540;
								break;
							case 2:
								palette = 0x423;
								break;
							default:
								break;
						}
						// One of three 4-bit parts of the palette is chosen (shift 0, 4 or 8);
						// mode 1's 0x540 gives 0, 4 or 5, and any other mode gives 0.
						int shift = random.nextInt() & 0xffff;
						shift = shift % 3;
						shift *= 4;
						animCells[i][col] = palette >> shift & 0xf;
						shift = random.nextInt() & 0xffff;
						shift = shift % 3;
						shift *= 4;
						animCells[i][9 - col] = palette >> shift & 0xf;
					}
				}
			}
		}
		++animStep;
		// Returns true on the 16th step.
		if (animStep == 16) flag = true;
		return flag;
	}

	public final int updateEffects() {
		int active = 0;
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i] == 0) continue;
			// The low 4 bits are the frame; each update lowers it by 2 and clears an entry once it
			// would reach 0 or below, and the return value counts the entries still running.
			if ((effects[i] & 0xf) - 2 <= 0) {
				effects[i] = 0;
			} else {
				effects[i] -= 2;
				++active;
			}
		}
		// pieceFlash lasts for one effects update.
		if (pieceFlash) pieceFlash = false;
		notifyOwner();
		return active;
	}

	public final void paintEffects(Graphics graphics) {
		BlockSprites sprites = PieceGame.instance.sprites;
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i] == 0) continue;
			int col = (effects[i] >> 9) & 0x1f;
			int x = marginX + col * 13;
			int row = (effects[i] >> 4) & 0x1f;
			int y = marginY + (20 - (row + 1)) * 13;
			// Rows above 19 get a y at or below 0 and are skipped; row 19 sits at y = 2.
			if (y <= 0) continue;
			sprites.drawTrail(graphics, x, y,
				(short) (effects[i] & 0xf));
		}
	}

	// Each cell is stored as color | links << 4, -1 when empty
	public final void save(byte[] data, int offset) {
		// Layout from offset: a 4-byte mask with a bit per frozen row, then 270 bytes in row
		// order, 274 bytes in total; marks and group labels are not stored.
		int frozenBits = 0;
		int pos = offset;
		pos += 4;
		for (int row = 0; row < 27; ++row) {
			if (rows[row].frozen) frozenBits |= 1 << row;
			for (int col = 0; col < 10; ++col) {
				byte value;
				if (rows[row].has(col)) {
					value = (byte) ((rows[row].getColor(col) & 0xf) | rows[row].getLinks(col) << 4);
				} else {
					value = -1;
				}
				data[pos++] = value;
			}
		}
		// The mask is written last because it is only known after all rows have been scanned.
		ByteUtil.writeInt(data, offset, frozenBits);
	}

	public final void load(byte[] data, int offset) {
		int frozenBits = ByteUtil.readInt(data, offset);
		int pos = offset;
		bombCount = 0;
		pos += 4;
		for (int row = 0; row < 27; ++row) {
			for (int col = 0; col < 10; ++col) {
				byte value = data[pos++];
				// An empty cell is saved as -1, whose low 4 bits are 15, so a cell of color 15
				// would come back empty.
				if ((value & 0xf) != 15) {
					rows[row].set((short) col, (byte) (value & 0xf), (byte) (value >> 4 & 0xf));
					// bombCount is counted again from the color 10 cells that are loaded.
					if ((value & 0xf) == 10) ++bombCount;
				} else {
					rows[row].remove((short) col);
				}
			}
			if ((frozenBits >> row & 1) != 0) rows[row].frozen = true;
		}
	}

	// One board row of 10 cells
	public static final class Row {
		short filled;                       // bit per occupied cell
		short marked;                       // bit per cell marked for removal
		byte[] colors = new byte[10];
		byte[] links = new byte[10];        // 1 = left, 2 = below, 4 = right, 8 = above
		short[] groups = new short[10];     // group label per cell
		boolean frozen;

		{
			clear();
		}

		public final boolean isFull() {
			if (frozen) {
				return false;
			}
			// 1023 has all ten column bits set.
			if (filled == 1023) {
				return true;
			}
			return false;
		}

		public final void set(int col, byte color, byte link) {
			colors[col] = color;
			links[col] = link;
			filled |= 1 << col;
		}

		/**
		 * The marked bit moves with the cell, and both rows lose their frozen state.
		 */
		public final void moveCellFrom(Row other, int col) {
			colors[col] = other.colors[col];
			links[col] = other.links[col];
			filled |= 1 << col;
			marked |= 1 << col & other.marked;
			other.colors[col] = 0;
			other.links[col] = 0;
			other.filled &= ~(1 << col);
			other.marked &= ~(1 << col);
			frozen = false;
			other.frozen = false;
		}

		public final boolean has(int col) {
			if ((filled & 1 << col) != 0) {
				return true;
			}
			return false;
		}

		public final boolean hasAny(int mask) {
			if ((filled & mask) != 0) {
				return true;
			}
			return false;
		}

		public final byte getColor(int col) {
			return colors[col];
		}

		public final byte getLinks(int col) {
			return links[col];
		}

		public final void clearLinks(byte mask) {
			byte keep = (byte) ~mask;
			for (int i = 0; i < 10; i++) {
				links[i] &= keep;
			}
		}

		public final void clear() {
			filled = 0;
			marked = 0;
			frozen = false;
			for (int i = 0; i < 10; i++) {
				colors[i] = 0;
				links[i] = 0;
			}
		}

		public final void remove(short col) {
			filled &= ~(1 << col);
			marked &= ~(1 << col);
			colors[col] = 0;
			links[col] = 0;
			frozen = false;
		}

		/**
		 * Copies cells, links and marks but not group labels; both rows lose their frozen state.
		 */
		public final void copyFrom(Row other) {
			filled = other.filled;
			marked = other.marked;
			frozen = false;
			other.frozen = false;
			for (int i = 0; i < 10; i++) {
				colors[i] = other.colors[i];
				links[i] = other.links[i];
			}
		}

		public final boolean hasBlocks() {
			if (filled != 0) {
				return true;
			}
			return false;
		}
	}
}
