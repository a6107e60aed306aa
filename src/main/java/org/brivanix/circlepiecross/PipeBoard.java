/*
 * Keeps the state of a grid puzzle in which pairs of same-typed endpoints are joined by lines
 * drawn cell by cell. Every cell is packed into one int of bit fields, and crossing cells carry a
 * second layer in cellOverrides. A game is set up with startGame, connectPair and fixCell; each
 * turn then runs through clickCell, which picks an endpoint or a point on a line, and repeated
 * dragTo calls, which extend, trim or cross lines, and ends with finishTurn followed by
 * countCompleted. Cells touched in a turn get MARK_TURN, and finishTurn clears those that also
 * carry MARK_COMMITTED and commits the rest. Lines crossed by the one being drawn are flagged
 * through markConnected and saved in pendingCells, so flushPending can put them back if the new
 * line is cut back off them.
 */
package org.brivanix.circlepiecross;

import java.util.HashMap;

/**
 * Pipe-connection puzzle board logic.
 */
public final class PipeBoard {
    /**
     * Checked in connectPair before placed is incremented, so up to MAX_PLACED + 1 pairs, typed 1
     * to 33, can be added.
     */
    private final int MAX_PLACED = 32;

    // bitmasks
    public final int MASK_TYPE = 255;
    public final int MASK_TYPE_HIGH = 65280;
    /**
     * Bits 8 to 11: the links from a cell to its neighbours on the same line; each link bit is set
     * together with the opposite bit on the neighbour.
     */
    public final int MASK_DIRECTIONS = 3840;
    /**
     * Links to the cell at col - 1 in the same row, as connectCursor and the path walks use it.
     */
    public final int DIR_UP = 256;
    /**
     * Links to the cell at col + 1 in the same row.
     */
    public final int DIR_DOWN = 512;
    /**
     * Links to the cell at row - 1 in the same column.
     */
    public final int DIR_LEFT = 1024;
    /**
     * Links to the cell at row + 1 in the same column.
     */
    public final int DIR_RIGHT = 2048;
    /**
     * Marks one of the two fixed cells of a pair; clearing code keeps type, partner and this flag
     * on such cells, so a pair can be redrawn.
     */
    public final int ENDPOINT_FLAG = 4096;
    /**
     * Set on cells of lines kept by an earlier finishTurn; together with MARK_TURN it makes
     * finishTurn clear the cell.
     */
    public final int MARK_COMMITTED = 8192;
    /**
     * Set on cells drawn or flagged during the current turn; finishTurn turns it into
     * MARK_COMMITTED, or clears the cell if both marks are set.
     */
    public final int MARK_TURN = 16384;
    /**
     * Type, links and endpoint flag together; masking with it drops both marks and the lock bit.
     */
    public final int MASK_LOW13 = 8191;
    public final int MASK_LOW14 = 16383;
    /**
     * Marks a crossing cell: one line's value stays in cells and a second line's value lives in
     * cellOverrides under row << 8 | col.
     */
    public final int LOCKED_FLAG = 32768;
    /**
     * Every bit below LOCKED_FLAG, both marks included.
     */
    public final int MASK_NO_LOCK = 32767;
    /**
     * Bits 16 to 23 of an endpoint hold its partner's position, written by connectPair.
     */
    private final int MASK_PARTNER = 16711680;
    /**
     * Row in bits 20 to 23 and column in bits 16 to 19, four bits each, so partner positions must
     * lie in 0 to 15.
     */
    private final int MASK_ROW = 15728640;
    private final int MASK_COL = 983040;

    /**
     * Width and height of the square board; isOutOfBounds checks both coordinates against it.
     */
    private int size = 0;
    /**
     * One packed int per cell, indexed [row][col]; reallocated by startGame only when the size
     * changes.
     */
    public int[][] cells;
    /**
     * Per-type tally of committed endpoints, indexed by type; finishTurn adds to it and
     * countCompleted reads and zeros it.
     */
    private int[] pieceCounts;
    /**
     * Number of pairs added by connectPair, which is also the type given to the latest pair.
     */
    private int placed = 0;

    /**
     * Full packed value of the cursor cell, links included, not only its type; dragTo reads its
     * link bits to keep lines straight through crossings. -1 means no cursor.
     */
    private int currentType = 0;
    /**
     * Position of the current line tip; -1 means no line is being drawn, which makes dragTo return
     * at once.
     */
    private int cursorRow = -1;
    private int cursorCol = -1;
    /**
     * Set by selectCell to the endpoint value or the type written into the last selected cell.
     */
    private int lastValue = 0;
    private int lastRow = -1;
    private int lastCol = -1;
    /**
     * Cursor value at the end of the previous clickCell, compared by type to count moves.
     */
    private int previousType = 0;

    /**
     * Set when a drag reaches a pair's second endpoint; while true, dragTo ignores drags until
     * resetCursor clears it.
     */
    private boolean complete = false;
    /**
     * Copy of a completion that survives resetCursor until consumeCompletedFlag reads it.
     */
    private boolean completedFlag = false;
    /**
     * Whether the latest dragTo was refused; reported through isBlocked.
     */
    private boolean blocked = false;

    // pending state for current turn
    private HashMap pendingCells = new HashMap();
    /**
     * Same keys, holding only the saved type, so flushPending can tell whether any cell of a type
     * is still displaced.
     */
    private HashMap pendingTypes = new HashMap();
    /**
     * Second layer of each crossing, keyed row << 8 | col; fixCell creates the entry and the
     * unboxing casts elsewhere assume it exists.
     */
    private HashMap cellOverrides = new HashMap();

    /**
     * Counted by clickCell each time the selected type changes.
     */
    private int moves = 0;

    /**
     * Saves the value a crossed cell had before the current line overwrites it, so flushPending
     * can put it back. Callers run it before writing the cell, since it reads the cell's lock bit.
     */
    private void setPending(int value, int row, int col) {
        // Four bits per coordinate, so this key decodes correctly only for rows and columns 0 to
        // 15.
        int key = (row << 4) | col;
        // Keeps type and links, drops endpoint and partner bits, copies the cell's current lock
        // bit and sets both marks.
        int pendingValue = value & MASK_TYPE | value & MASK_DIRECTIONS | this.cells[row][col] & LOCKED_FLAG | MARK_COMMITTED | MARK_TURN;
        // An earlier save of the same cell is dropped first, so the latest value wins and each key
        // appears once in both maps.
        if (this.pendingCells.containsKey(key)) {
            this.pendingCells.remove(key);
            this.pendingTypes.remove(key);
        }

        this.pendingCells.put(key, pendingValue);
        this.pendingTypes.put(key, value & MASK_TYPE);
    }

    /**
     * Writes value plus MARK_COMMITTED either as the whole override entry or into cells, where
     * only the lock bit of the old value survives.
     */
    private void setMark(int value, int row, int col, boolean useOverride) {
        if (useOverride) {
            this.cellOverrides.put(row << 8 | col, value | MARK_COMMITTED);
        } else {
            this.cells[row][col] = this.cells[row][col] & LOCKED_FLAG | value | MARK_COMMITTED;
        }

    }

    /**
     * Used for rows and columns alike because the board is square.
     */
    private boolean isOutOfBounds(int index) {
        return index < 0 || index >= this.size;
    }

    /**
     * Flags with MARK_TURN every cell of the line running through (row, col), in both directions,
     * so finishTurn clears that line if it was committed. Each link in value leads to a neighbour
     * of the same type, preferring a crossing neighbour's override layer when its type matches;
     * the DIR_RIGHT step loops instead of recursing, the others recurse. The walk stops at an
     * endpoint or at a value with no links left.
     */
    private void markConnected(int value, int row, int col) {
        while (true) {
            boolean matchesOverride = false;
            int overrideValue = 0;
            if ((this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                // The unboxing cast relies on fixCell having created an entry for every locked
                // cell.
                overrideValue = (Integer) this.cellOverrides.get(row << 8 | col);
                matchesOverride = (overrideValue & MASK_TYPE) == (value & MASK_TYPE);
            }

            // On a crossing the override layer is flagged only when it carries value's type;
            // otherwise the main layer is.
            if (matchesOverride) {
                this.cellOverrides.put(row << 8 | col, overrideValue | MARK_TURN);
            } else {
                this.cells[row][col] |= MARK_TURN;
            }

            // An endpoint ends the line; a value with no links left means the walk arrived from
            // its only neighbour.
            if ((value & ENDPOINT_FLAG) == ENDPOINT_FLAG || (value & MASK_DIRECTIONS) == 0) {
                return;
            }

            // Each neighbour is passed with the bit pointing back here masked off: 65023 clears
            // DIR_DOWN, 65279 DIR_UP, 63487 DIR_RIGHT and 64511 DIR_LEFT, and all four also drop
            // bits 16 and up. No bounds check is made; links are only set between adjacent
            // in-bounds cells.
            if ((value & DIR_UP) == DIR_UP) {
                // A crossing neighbour whose override type differs falls back to its main layer,
                // which is followed only if its type matches.
                if ((this.cells[row][col - 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col - 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(neighborValue & 65023, row, col - 1);
                    } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(this.cells[row][col - 1] & 65023, row, col - 1);
                    }
                } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markConnected(this.cells[row][col - 1] & 65023, row, col - 1);
                }
            }

            if ((value & DIR_DOWN) == DIR_DOWN) {
                if ((this.cells[row][col + 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col + 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(neighborValue & 65279, row, col + 1);
                    } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(this.cells[row][col + 1] & 65279, row, col + 1);
                    }
                } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markConnected(this.cells[row][col + 1] & 65279, row, col + 1);
                }
            }

            if ((value & DIR_LEFT) == DIR_LEFT) {
                if ((this.cells[row - 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row - 1 << 8 | col);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(neighborValue & 63487, row - 1, col);
                    } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markConnected(this.cells[row - 1][col] & 63487, row - 1, col);
                    }
                } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markConnected(this.cells[row - 1][col] & 63487, row - 1, col);
                }
            }

            // The DIR_RIGHT step moves on to the next cell by continuing the loop rather than
            // recursing.
            if ((value & DIR_RIGHT) != DIR_RIGHT) {
                return;
            }

            if ((this.cells[row + 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                // Same override-then-main choice as the other directions, but the next value and
                // row feed the next loop pass.
                int neighborValue = (Integer) this.cellOverrides.get(row + 1 << 8 | col);
                if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = neighborValue & 64511;
                    ++row;
                    continue;
                }

                if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = this.cells[row + 1][col] & 64511;
                    ++row;
                    continue;
                }
            } else if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                value = this.cells[row + 1][col] & 64511;
                ++row;
                continue;
            }

            return;
        }
    }

    /**
     * Cuts the line at (row, col) when the cursor lands on a cell of its own type, and turns what
     * remains into the line being drawn. With two links, countPathLength measures both branches,
     * removeTile clears one branch together with this cell, and setMark rebuilds the cell with the
     * kept link. The remaining line is then walked and set to MARK_TURN without MARK_COMMITTED,
     * and the cursor moves here. A value with no links changes nothing.
     */
    private void placeTile(int value, int row, int col) {
        int directions = value & MASK_DIRECTIONS;
        int firstDir = 0;
        int secondDir = 0;
        // Links are taken in the order UP, DOWN, LEFT, RIGHT, so firstDir is the earlier of the
        // two bits and secondDir the later.
        if ((directions & DIR_UP) == DIR_UP) {
            firstDir = DIR_UP;
        }

        if ((directions & DIR_DOWN) == DIR_DOWN) {
            if (firstDir == 0) {
                firstDir = DIR_DOWN;
            } else {
                secondDir = DIR_DOWN;
            }
        }

        if ((directions & DIR_LEFT) == DIR_LEFT) {
            if (firstDir == 0) {
                firstDir = DIR_LEFT;
            } else {
                secondDir = DIR_LEFT;
            }
        }

        if ((directions & DIR_RIGHT) == DIR_RIGHT) {
            if (firstDir == 0) {
                firstDir = DIR_RIGHT;
            } else {
                secondDir = DIR_RIGHT;
            }
        }

        if (firstDir != 0) {
            // countPathLength returns -1 for a branch that does not end on an endpoint, such as
            // the open tip of the line being drawn.
            int firstLength = this.countPathLength(value & MASK_TYPE | value & firstDir, row, col);
            if (secondDir != 0) {
                boolean useOverride = false;
                // Decided before removeTile runs, because removeTile zeroes a matching override
                // and the layer to rebuild could no longer be told.
                if ((this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                    useOverride = ((Integer) this.cellOverrides.get(row << 8 | col) & MASK_TYPE) == (value & MASK_TYPE);
                }

                // keep the shorter branch, drop the other one
                if (firstLength < this.countPathLength(value & MASK_TYPE | value & secondDir, row, col)) {
                    // When the first branch counts less, the first branch is removed and the
                    // second kept; ties remove the second. Example: first = -1 for the open tip
                    // and second = 3 for the path to the endpoint removes the tip side and keeps
                    // the 3-step path.
                    this.removeTile(value & MASK_TYPE | firstDir & value, row, col);
                    // removeTile has just emptied this cell, so setMark rebuilds it with only the
                    // kept link plus MARK_COMMITTED, preserving the lock bit.
                    this.setMark(value & MASK_TYPE | secondDir, row, col, useOverride);
                } else {
                    this.removeTile(value & MASK_TYPE | secondDir & value, row, col);
                    this.setMark(value & MASK_TYPE | firstDir, row, col, useOverride);
                }
            }

            // Re-read after trimming, from the override layer when that now holds this type.
            int current = this.cells[row][col];
            if ((this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                current = (Integer) this.cellOverrides.get(row << 8 | col);
                if ((current & MASK_TYPE) != (value & MASK_TYPE)) {
                    current = this.cells[row][col];
                }
            }

            // Dropping MARK_COMMITTED here and along the walk below keeps finishTurn from clearing
            // the line: a cell with MARK_TURN alone is committed instead.
            boolean currentInOverride = (this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG
                    && ((Integer) this.cellOverrides.get(row << 8 | col) & MASK_TYPE) == (current & MASK_TYPE);
            if (currentInOverride) {
                int overrideValue = (Integer) this.cellOverrides.get(row << 8 | col);
                this.cellOverrides.put(row << 8 | col, overrideValue & MASK_PARTNER | overrideValue & MASK_LOW13 | MARK_TURN);
            } else {
                this.cells[row][col] = this.cells[row][col] & MASK_LOW13 | this.cells[row][col] & MASK_PARTNER | MARK_TURN | this.cells[row][col] & LOCKED_FLAG;
            }

            // walk along the remaining path and flag every segment
            int direction = current & MASK_DIRECTIONS;
            // The walk starts from the cell's single remaining link; each step masks off the link
            // pointing back (3328 drops DIR_DOWN, 3584 DIR_UP, 1792 DIR_RIGHT, 2816 DIR_LEFT) and
            // ends where no onward link remains.
            int walkCol = col;
            int walkRow = row;
            while (direction != 0) {
                int overrideValue = 0;
                boolean useOverride = false;
                if (direction == DIR_UP) {
                    walkCol--;
                    // On a crossing, the layer holding this line's type is followed; the other
                    // layer belongs to a different line.
                    if ((this.cells[walkRow][walkCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        overrideValue = (Integer) this.cellOverrides.get(walkRow << 8 | walkCol);
                        if ((overrideValue & MASK_TYPE) == (current & MASK_TYPE)) {
                            useOverride = true;
                            direction = overrideValue & 3328;
                        } else {
                            direction = this.cells[walkRow][walkCol] & 3328;
                        }
                    } else {
                        direction = this.cells[walkRow][walkCol] & 3328;
                    }
                } else if (direction == DIR_DOWN) {
                    walkCol++;
                    if ((this.cells[walkRow][walkCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        overrideValue = (Integer) this.cellOverrides.get(walkRow << 8 | walkCol);
                        if ((overrideValue & MASK_TYPE) == (current & MASK_TYPE)) {
                            useOverride = true;
                            direction = overrideValue & 3584;
                        } else {
                            direction = this.cells[walkRow][walkCol] & 3584;
                        }
                    } else {
                        direction = this.cells[walkRow][walkCol] & 3584;
                    }
                } else if (direction == DIR_LEFT) {
                    walkRow--;
                    if ((this.cells[walkRow][walkCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        overrideValue = (Integer) this.cellOverrides.get(walkRow << 8 | walkCol);
                        if ((overrideValue & MASK_TYPE) == (current & MASK_TYPE)) {
                            useOverride = true;
                            direction = overrideValue & 1792;
                        } else {
                            direction = this.cells[walkRow][walkCol] & 1792;
                        }
                    } else {
                        direction = this.cells[walkRow][walkCol] & 1792;
                    }
                } else if (direction == DIR_RIGHT) {
                    walkRow++;
                    if ((this.cells[walkRow][walkCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        overrideValue = (Integer) this.cellOverrides.get(walkRow << 8 | walkCol);
                        if ((overrideValue & MASK_TYPE) == (current & MASK_TYPE)) {
                            useOverride = true;
                            direction = overrideValue & 2816;
                        } else {
                            direction = this.cells[walkRow][walkCol] & 2816;
                        }
                    } else {
                        direction = this.cells[walkRow][walkCol] & 2816;
                    }
                }

                // The override layer gets the same rewrite as the main layer below, without the
                // lock bit, which only cells carries.
                if (useOverride) {
                    this.cellOverrides.put(walkRow << 8 | walkCol, overrideValue & MASK_PARTNER | overrideValue & MASK_LOW13 | MARK_TURN);
                    continue;
                }

                this.cells[walkRow][walkCol] = this.cells[walkRow][walkCol] & MASK_LOW13 | this.cells[walkRow][walkCol] & MASK_PARTNER | MARK_TURN | this.cells[walkRow][walkCol] & LOCKED_FLAG;
            }

            // The cursor takes the trimmed value, whose only link points back along the line.
            this.setCursor(current, row, col);
            return;
        }
    }

    /**
     * Clears the line through (row, col) following the links in value, with the same neighbour
     * choice and back-link masking as markConnected. Endpoints keep type, partner and endpoint
     * flag; other cells become 0, or just LOCKED_FLAG on a crossing, and a crossing's override
     * becomes 0 when it holds this type. The walk does not stop at an endpoint, but an endpoint
     * reached from its neighbour has no links left once its back link is masked.
     */
    private void removeTile(int value, int row, int col) {
        while (true) {
            boolean locked = (this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG;
            boolean matchesOverride = false;
            if (locked) {
                matchesOverride = ((Integer) this.cellOverrides.get(row << 8 | col) & MASK_TYPE) == (value & MASK_TYPE);
            }

            if ((value & ENDPOINT_FLAG) == ENDPOINT_FLAG) {
                this.cells[row][col] = this.cells[row][col] & MASK_TYPE | this.cells[row][col] & MASK_PARTNER | ENDPOINT_FLAG;
            } else if (locked) {
                if (matchesOverride) {
                    this.cellOverrides.put(row << 8 | col, 0);
                } else {
                    // Only the lock bit survives in cells, and the override layer, which holds
                    // another line, is left untouched.
                    this.cells[row][col] = LOCKED_FLAG;
                }
            } else {
                this.cells[row][col] = 0;
            }

            // Links come from value, and the neighbours are read before they are cleared, so their
            // type and links still describe the old line.
            int directions = value & MASK_DIRECTIONS;
            if (directions == 0) {
                return;
            }

            if ((directions & DIR_UP) == DIR_UP) {
                if ((this.cells[row][col - 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col - 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(neighborValue & 65023, row, col - 1);
                    } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(this.cells[row][col - 1] & 65023, row, col - 1);
                    }
                } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.removeTile(this.cells[row][col - 1] & 65023, row, col - 1);
                }
            }

            if ((directions & DIR_DOWN) == DIR_DOWN) {
                if ((this.cells[row][col + 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col + 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(neighborValue & 65279, row, col + 1);
                    } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(this.cells[row][col + 1] & 65279, row, col + 1);
                    }
                } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.removeTile(this.cells[row][col + 1] & 65279, row, col + 1);
                }
            }

            if ((directions & DIR_LEFT) == DIR_LEFT) {
                if ((this.cells[row - 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row - 1 << 8 | col);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(neighborValue & 63487, row - 1, col);
                    } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.removeTile(this.cells[row - 1][col] & 63487, row - 1, col);
                    }
                } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.removeTile(this.cells[row - 1][col] & 63487, row - 1, col);
                }
            }

            if ((directions & DIR_RIGHT) != DIR_RIGHT) {
                return;
            }

            if ((this.cells[row + 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                int neighborValue = (Integer) this.cellOverrides.get(row + 1 << 8 | col);
                if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = neighborValue & 64511;
                    ++row;
                    continue;
                }

                if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = this.cells[row + 1][col] & 64511;
                    ++row;
                    continue;
                }
            } else if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                value = this.cells[row + 1][col] & 64511;
                ++row;
                continue;
            }

            return;
        }
    }

    /**
     * Returns 0 when no entry exists, so it can be used on cells that fixCell never locked.
     */
    private int getOverrideValue(int row, int col) {
        Integer key = row << 8 | col;
        return (Integer)(this.cellOverrides.containsKey(key) ? this.cellOverrides.get(key) : 0);
    }

    /**
     * Counts the steps from (row, col) along the single link in value until a cell with no onward
     * link, returning the count when that last cell is an endpoint and -1 otherwise. On a crossing
     * it reads the override layer when the main layer's type differs from value's. Example: a
     * DIR_DOWN link to a cell linked on to col + 2, where an endpoint links only back, takes 2
     * steps and returns 2.
     */
    private int countPathLength(int value, int row, int col) {
        int length = 0;
        int direction = value & MASK_DIRECTIONS;
        int current = value;

        int walkRow;
        // length grows after each step, so it equals the number of cells visited beyond the start;
        // with no link in value, no step is taken.
        for (walkRow = row; direction != 0; ++length) {
            if (direction == DIR_UP) {
                current = this.cells[walkRow][--col];
                if ((current & LOCKED_FLAG) == LOCKED_FLAG && (current & MASK_TYPE) != (value & MASK_TYPE)) {
                    current = this.getOverrideValue(walkRow, col);
                }

                direction = current & 3328;
            } else if (direction == DIR_DOWN) {
                current = this.cells[walkRow][++col];
                if ((current & LOCKED_FLAG) == LOCKED_FLAG && (current & MASK_TYPE) != (value & MASK_TYPE)) {
                    current = this.getOverrideValue(walkRow, col);
                }

                direction = current & 3584;
            } else if (direction == DIR_LEFT) {
                current = this.cells[--walkRow][col];
                if ((current & LOCKED_FLAG) == LOCKED_FLAG && (current & MASK_TYPE) != (value & MASK_TYPE)) {
                    current = this.getOverrideValue(walkRow, col);
                }

                direction = current & 1792;
            } else if (direction == DIR_RIGHT) {
                current = this.cells[++walkRow][col];
                if ((current & LOCKED_FLAG) == LOCKED_FLAG && (current & MASK_TYPE) != (value & MASK_TYPE)) {
                    current = this.getOverrideValue(walkRow, col);
                }

                direction = current & 2816;
            }
        }

        // Example: a branch ending on the open tip of the line being drawn has no endpoint flag
        // there and returns -1.
        return (current & ENDPOINT_FLAG) == ENDPOINT_FLAG ? length : -1;
    }

    /**
     * For a crossing, returns the override layer when it holds a line and the main layer
     * otherwise; a result with type 0 means both layers are empty.
     */
    private int getCellValue(int row, int col) {
        int value;
        if ((this.cells[row][col] & LOCKED_FLAG) != LOCKED_FLAG) {
            value = this.cells[row][col];
        } else {
            value = this.getOverrideValue(row, col);
            // Type 0 in the override means that layer is empty, as fixCell and finishTurn leave
            // it.
            if ((value & MASK_TYPE) == 0) {
                value = this.cells[row][col];
            }
        }

        return value;
    }

    /**
     * Recommits the line through (row, col): each cell keeps type, links, endpoint flag, partner
     * and lock, loses MARK_TURN and gains MARK_COMMITTED, so finishTurn keeps it. The walk is the
     * same as markConnected's; flushPending calls this once no displaced cell of the line's type
     * is still pending.
     */
    private void markPath(int value, int row, int col) {
        while (true) {
            boolean locked = (this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG;
            boolean matchesOverride = false;
            int overrideValue = 0;
            if (locked) {
                overrideValue = (Integer) this.cellOverrides.get(row << 8 | col);
                matchesOverride = (overrideValue & MASK_TYPE) == (value & MASK_TYPE);
            }

            if (matchesOverride) {
                this.cellOverrides.put(row << 8 | col, overrideValue & MASK_PARTNER | overrideValue & MASK_LOW13 | MARK_COMMITTED);
            } else {
                this.cells[row][col] = this.cells[row][col] & MASK_LOW13 | this.cells[row][col] & MASK_PARTNER | this.cells[row][col] & LOCKED_FLAG | MARK_COMMITTED;
            }

            if ((value & ENDPOINT_FLAG) == ENDPOINT_FLAG || (value & MASK_DIRECTIONS) == 0) {
                return;
            }

            if ((value & DIR_UP) == DIR_UP) {
                if ((this.cells[row][col - 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col - 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(neighborValue & 65023, row, col - 1);
                    } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(this.cells[row][col - 1] & 65023, row, col - 1);
                    }
                } else if ((this.cells[row][col - 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markPath(this.cells[row][col - 1] & 65023, row, col - 1);
                }
            }

            if ((value & DIR_DOWN) == DIR_DOWN) {
                if ((this.cells[row][col + 1] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row << 8 | col + 1);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(neighborValue & 65279, row, col + 1);
                    } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(this.cells[row][col + 1] & 65279, row, col + 1);
                    }
                } else if ((this.cells[row][col + 1] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markPath(this.cells[row][col + 1] & 65279, row, col + 1);
                }
            }

            if ((value & DIR_LEFT) == DIR_LEFT) {
                if ((this.cells[row - 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                    int neighborValue = (Integer) this.cellOverrides.get(row - 1 << 8 | col);
                    if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(neighborValue & 63487, row - 1, col);
                    } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                        this.markPath(this.cells[row - 1][col] & 63487, row - 1, col);
                    }
                } else if ((this.cells[row - 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    this.markPath(this.cells[row - 1][col] & 63487, row - 1, col);
                }
            }

            if ((value & DIR_RIGHT) != DIR_RIGHT) {
                return;
            }

            if ((this.cells[row + 1][col] & LOCKED_FLAG) == LOCKED_FLAG) {
                int neighborValue = (Integer) this.cellOverrides.get(row + 1 << 8 | col);
                if ((neighborValue & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = neighborValue & 64511;
                    ++row;
                    continue;
                }

                if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                    value = this.cells[row + 1][col] & 64511;
                    ++row;
                    continue;
                }
            } else if ((this.cells[row + 1][col] & MASK_TYPE) == (value & MASK_TYPE)) {
                value = this.cells[row + 1][col] & 64511;
                ++row;
                continue;
            }

            return;
        }
    }

    /**
     * Manhattan distance, so 1 means an orthogonal neighbour; a diagonal neighbour gives 2.
     */
    private int distanceFromCursor(int row, int col) {
        int distance = 0;
        distance += Math.abs(row - this.cursorRow);
        distance += Math.abs(col - this.cursorCol);
        return distance;
    }

    /**
     * Every caller passes the full packed value as type, links included.
     */
    private void setCursor(int type, int row, int col) {
        this.currentType = type;
        this.cursorRow = row;
        this.cursorCol = col;
    }

    /**
     * An endpoint is left as it is and only its identity goes to lastValue; any other cell is
     * rewritten to the cursor's type plus its old lock bit, dropping its links and marks before
     * connectCursor adds the new link.
     */
    private void selectCell(int row, int col) {
        if ((this.cells[row][col] & ENDPOINT_FLAG) == ENDPOINT_FLAG) {
            this.lastValue = this.cells[row][col] & MASK_TYPE | this.cells[row][col] & MASK_PARTNER | ENDPOINT_FLAG;
        } else {
            this.lastValue = this.currentType & MASK_TYPE;
            this.cells[row][col] &= LOCKED_FLAG;
            this.cells[row][col] |= this.lastValue;
        }

        this.lastRow = row;
        this.lastCol = col;
    }

    /**
     * Sets the matching pair of links between (row, col) and the cursor cell in the main layer.
     * Example: cursor at column 2 and target at column 3 give the target DIR_UP and the cursor
     * DIR_DOWN. Callers pass adjacent cells, so only one of the two tests sets anything.
     */
    private void connectCursor(int row, int col) {
        if (this.cursorCol < col) {
            this.cells[row][col] |= DIR_UP;
            this.cells[this.cursorRow][this.cursorCol] |= DIR_DOWN;
        } else if (this.cursorCol > col) {
            this.cells[row][col] |= DIR_DOWN;
            this.cells[this.cursorRow][this.cursorCol] |= DIR_UP;
        }

        if (this.cursorRow < row) {
            this.cells[row][col] |= DIR_LEFT;
            this.cells[this.cursorRow][this.cursorCol] |= DIR_RIGHT;
        } else if (this.cursorRow > row) {
            this.cells[row][col] |= DIR_RIGHT;
            this.cells[this.cursorRow][this.cursorCol] |= DIR_LEFT;
        }

    }

    /**
     * Restores saved cells that the current line has since left empty (type 0), each into the
     * layer it came from: a line that crossed a locked cell along its row (256 or 512) was saved
     * from cellOverrides, any other from cells. Keys are copied first because entries are removed
     * inside the loop. Once no saved cell of a type remains, that type's line is recommitted with
     * markPath.
     */
    private void flushPending() {
        if (this.pendingCells.size() > 0) {
            Object[] keys = this.pendingCells.keySet().toArray();

            for (int index = 0; index < keys.length; ++index) {
                int key = (Integer) keys[index];
                // Reverses setPending's row << 4 | col key.
                int row = (key & 240) >> 4;
                int col = key & 15;
                int saved = (Integer) this.pendingCells.get(key);
                boolean useOverride = (this.cells[row][col] & LOCKED_FLAG) == LOCKED_FLAG && (saved & 768) != 0;
                int current = useOverride ? this.getOverrideValue(row, col) : this.cells[row][col];
                if ((current & MASK_TYPE) == 0) {
                    // MASK_NO_LOCK strips the saved lock bit; setMark keeps the cell's own lock
                    // bit instead.
                    this.setMark(saved & MASK_NO_LOCK, row, col, useOverride);
                    this.pendingCells.remove(key);
                    this.pendingTypes.remove(key);
                    // containsValue compares boxed Integers with equals, so any other pending cell
                    // of the same type delays recommitting the line.
                    if (!this.pendingTypes.containsValue(saved & MASK_TYPE)) {
                        this.markPath(saved, row, col);
                    }
                }
            }

        }
    }

    /**
     * Drops every saved value without restoring it, so nothing saved before this call can be
     * brought back by flushPending.
     */
    private void clearPending() {
        if (this.pendingCells.size() > 0) {
            this.pendingCells.clear();
            this.pendingTypes.clear();
        }

    }

    /**
     * -1 is the no-cursor sentinel; with the positions at -1, dragTo returns at once. Clearing
     * complete lets drags work again after a finished line.
     */
    private void resetCursor() {
        this.currentType = -1;
        this.lastValue = -1;
        this.cursorRow = -1;
        this.lastRow = -1;
        this.cursorCol = -1;
        this.lastCol = -1;
        this.complete = false;
    }

    /**
     * Ends a turn in two passes, first over cellOverrides and then over every cell: a value with
     * both MARK_TURN and MARK_COMMITTED belonged to a committed line that was cut or crossed and
     * is cleared, while one with MARK_TURN alone is committed. Each committed endpoint then adds 1
     * to pieceCounts for its type, so a pair with both endpoints committed scores 2. pieceCounts
     * is not zeroed here, so countCompleted must run after each finishTurn for the totals to read
     * as 2.
     */
    public final void finishTurn() {
        int count = this.cellOverrides.size();
        // Keys are copied to an array; the loop only replaces values of existing keys.
        Object[] keys = this.cellOverrides.keySet().toArray();

        for (int index = 0; index < count; ++index) {
            // A value of 0 carries neither mark and is left alone.
            int value = (Integer) this.cellOverrides.get(keys[index]);
            if ((value & MARK_TURN) == MARK_TURN && (value & MARK_COMMITTED) == MARK_COMMITTED) {
                // A cleared override becomes 0 rather than being removed, so the crossing keeps
                // the entry the casts expect.
                this.cellOverrides.put((Integer) keys[index], 0);
            } else if ((value & MARK_TURN) == MARK_TURN) {
                this.cellOverrides.put((Integer) keys[index], value & MASK_PARTNER | value & MASK_LOW13 | MARK_COMMITTED);
            }
        }

        for (int row = 0; row < this.size; ++row) {
            for (int col = 0; col < this.size; ++col) {
                if ((this.cells[row][col] & MARK_TURN) == MARK_TURN && (this.cells[row][col] & MARK_COMMITTED) == MARK_COMMITTED) {
                    if ((this.cells[row][col] & ENDPOINT_FLAG) == ENDPOINT_FLAG) {
                        this.cells[row][col] = this.cells[row][col] & MASK_TYPE | this.cells[row][col] & MASK_PARTNER | ENDPOINT_FLAG;
                    } else {
                        // A plain cell keeps only its lock bit; its override layer was handled in
                        // the first pass.
                        this.cells[row][col] &= LOCKED_FLAG;
                    }
                } else if ((this.cells[row][col] & MARK_TURN) == MARK_TURN) {
                    // MARK_TURN alone: the cell is committed, keeping type, links, endpoint flag,
                    // partner and lock.
                    this.cells[row][col] = this.cells[row][col] & MASK_LOW13 | this.cells[row][col] & MASK_PARTNER | MARK_COMMITTED | this.cells[row][col] & LOCKED_FLAG;
                }

                // Checked after the rewrite above, so an endpoint cleared this turn no longer
                // carries MARK_COMMITTED and is not counted.
                if ((this.cells[row][col] & ENDPOINT_FLAG) == ENDPOINT_FLAG && (this.cells[row][col] & MARK_COMMITTED) == MARK_COMMITTED) {
                    ++this.pieceCounts[this.cells[row][col] & MASK_TYPE];
                }
            }
        }

        // After this the cursor is gone and values saved during the turn can no longer be
        // restored.
        this.resetCursor();
        this.clearPending();
    }

    /**
     * Resets all state for a new game of boardSize by boardSize cells. Pairs and crossings must be
     * added afterwards with connectPair and fixCell, since the cells and overrides are cleared
     * here.
     */
    public final void startGame(int boardSize, int pairCount) {
        if (this.size != boardSize) {
            this.size = boardSize;
            this.cells = new int[boardSize][boardSize];
        }

        // Compared with the previous game's pair count, read before placed is reset below; when
        // they match, the old array is reused and zeroed.
        if (this.placed != pairCount) {
            this.pieceCounts = new int[pairCount + 1];
        }

        // Overrides are cleared along with the cells, so every crossing has to be locked again
        // with fixCell.
        if (!this.cellOverrides.isEmpty()) {
            this.cellOverrides.clear();
        }

        this.placed = 0;
        this.complete = false;
        this.previousType = 0;
        this.resetCursor();
        this.clearPending();
        // moves counts type changes across the whole game, so it restarts only here.
        this.moves = 0;

        for (int row = 0; row < this.size; ++row) {
            for (int col = 0; col < this.size; ++col) {
                this.cells[row][col] = 0;
            }
        }

        // Index 0 is skipped because types start at 1.
        for (int type = 1; type < this.pieceCounts.length; ++type) {
            this.pieceCounts[type] = 0;
        }

    }

    /**
     * Adds a pair of endpoints with the next type number and stores each one's partner position in
     * bits 16 to 23. Returns false, changing nothing, once placed exceeds MAX_PLACED. Both cells
     * are overwritten whole, lock bit included. Example: a third pair at (1, 2) and (4, 0) stores
     * 3 | ENDPOINT_FLAG | 4 << 20 | 0 << 16 at (1, 2).
     */
    public final boolean connectPair(int row1, int col1, int row2, int col2) {
        if (this.placed > MAX_PLACED) {
            return false;
        } else {
            // The new count is also the pair's type, so types run 1, 2, 3 in the order pairs are
            // added.
            ++this.placed;
            this.cells[row1][col1] = this.placed | ENDPOINT_FLAG;
            this.cells[row2][col2] = this.placed | ENDPOINT_FLAG;
            // each endpoint stores the position of its partner
            this.cells[row1][col1] |= row2 << 20 | col2 << 16;
            this.cells[row2][col2] |= row1 << 20 | col1 << 16;
            return true;
        }
    }

    /**
     * Returns how many types have exactly 2 committed endpoints and zeros every count on the way,
     * so a second call without a finishTurn in between returns 0.
     */
    public final int countCompleted() {
        int completed = 0;

        for (int type = 1; type < this.pieceCounts.length; ++type) {
            if (this.pieceCounts[type] == 2) {
                ++completed;
            }

            this.pieceCounts[type] = 0;
        }

        return completed;
    }

    /**
     * Turns (r, c) into a crossing: an empty override entry is created and the lock bit is ORed
     * in, so the cell's main value stays. Returns true in every case.
     */
    public final boolean fixCell(int r, int c) {
        this.cellOverrides.put(r << 8 | c, 0);
        this.cells[r][c] |= LOCKED_FLAG;
        return true;
    }

    public final int getMoves() {
        return this.moves;
    }

    /**
     * Starts or resumes drawing from (r, c). Clicking an endpoint clears any line of that pair
     * from both ends and puts the cursor there; clicking a cell on a line cuts it there with
     * placeTile; clicking an empty cell drops the cursor. A click whose type differs from the
     * previous click's adds one move.
     */
    public final void clickCell(int r, int c) {
        // Out-of-range clicks are ignored without touching the cursor.
        if (this.isOutOfBounds(r) || this.isOutOfBounds(c)) return;
        int value = getCellValue(r, c);
        // An empty cell, in both layers on a crossing, drops the cursor and counts no move.
        if ((value & MASK_TYPE) == 0) {
            resetCursor();
            return;
        }
        // Endpoints are recognised in the main layer, where connectPair writes them.
        if ((cells[r][c] & ENDPOINT_FLAG) == ENDPOINT_FLAG) {
            if ((cells[r][c] & MARK_COMMITTED) == MARK_COMMITTED) {
                // A committed line is cleared starting from this end; the endpoint keeps its
                // identity.
                removeTile(cells[r][c], r, c);
            }

            // Set just before the test below, so that test always passes and the partner is always
            // checked.
            cells[r][c] |= MARK_TURN;
            int cellVal = cells[r][c];
            if ((cellVal & MARK_TURN) == MARK_TURN || (cellVal & MARK_COMMITTED) == MARK_COMMITTED) {
                int otherRow = (cellVal & MASK_ROW) >> 20;
                int otherCol = (cellVal & MASK_COL) >> 16;
                int otherVal = cells[otherRow][otherCol];
                // otherVal was read before the partner is stripped to type, links, endpoint and
                // partner, so removeTile still follows its links and clears the line from that end
                // too.
                if ((otherVal & MARK_COMMITTED) == MARK_COMMITTED || (otherVal & MARK_TURN) == MARK_TURN) {
                    cells[otherRow][otherCol] = cells[otherRow][otherCol] & MASK_LOW13 | cells[otherRow][otherCol] & MASK_PARTNER;
                    removeTile(otherVal, otherRow, otherCol);
                }
            }
            setCursor(cells[r][c], r, c);
        } else {
            // A crossing uses its override layer when that holds a line, else its main layer.
            if ((cells[r][c] & LOCKED_FLAG) == LOCKED_FLAG) {
                value = (Integer) cellOverrides.get((r << 8) | c);
                if ((value & MASK_TYPE) == 0) {
                    value = cells[r][c];
                }
            } else {
                value = cells[r][c];
            }
            placeTile(value, r, c);

            // Replaces the cursor placeTile set, so the cursor keeps value as read before
            // trimming, both links included.
            setCursor(value, r, c);
        }

        // Example: clicks on type 3, then 3 again, then 5 add 1, 0 and 1 moves, starting from
        // previousType 0 after startGame.
        if ((previousType & MASK_TYPE) != (currentType & MASK_TYPE)) {
            moves++;
        }
        previousType = currentType;
    }


    public final int getPlacedCount() {
        return this.placed;
    }

    /**
     * Moves the line tip to (r, c), which must be an orthogonal neighbour of the cursor, or sets
     * blocked. An endpoint of the cursor's type ends the line, or clears it when that endpoint is
     * already marked this turn; an empty cell extends the line; a cell of the same line trims it
     * with placeTile; a cell of another line is crossed, flagged by markConnected and saved by
     * setPending. On crossings, column steps store the line in the override layer and row steps in
     * the main layer, and a crossing cursor only lets the line leave in the way it entered.
     */
    public final void dragTo(int r, int c) {
        // A finished line, a missing cursor or a drag onto the cursor cell itself is ignored.
        if (cursorRow == r && cursorCol == c || cursorRow == -1 || cursorCol == -1 || complete || isOutOfBounds(r) || isOutOfBounds(c)) {
            return;
        }
        if ((cells[r][c] & ENDPOINT_FLAG) == ENDPOINT_FLAG) {
            blocked = false;
            // Example: cursor (2, 2) and target (3, 3) are 2 apart, so the move is refused.
            if (distanceFromCursor(r, c) != 1) {
                blocked = true;
            } else if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) == LOCKED_FLAG
                    && ((currentType & (DIR_UP | DIR_DOWN)) != 0 ? cursorRow != r : cursorCol != c)) {
                // a locked cursor cell only allows moves along its existing direction
                blocked = true;
            } else {
                selectCell(r, c);
                // An endpoint of another type is not entered; only lastValue and the last position
                // change.
                if ((cells[r][c] & MASK_TYPE) == (currentType & MASK_TYPE)) {

                    // MARK_TURN here means the endpoint was marked this turn, as clickCell marks
                    // the starting one; the drawn line is cleared from it and drawing restarts
                    // there.
                    if ((cells[r][c] & MARK_TURN) == MARK_TURN) {
                        removeTile(cells[r][c], r, c);
                        setCursor(cells[r][c], r, c);
                        cells[r][c] |= MARK_TURN;
                    } else {
                        cells[r][c] |= MARK_TURN;

                        // When the crossing cursor carries this type in its override layer, the
                        // cursor side of the link goes there; otherwise connectCursor links both
                        // main layers.
                        if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                            int cursorCellValue = (Integer) cellOverrides.get((cursorRow << 8) | cursorCol);
                            if ((cursorCellValue & MASK_TYPE) == (cells[r][c] & MASK_TYPE)) {
                                if (cursorCol < c) {
                                    cells[r][c] |= DIR_UP;
                                    cursorCellValue |= DIR_DOWN;
                                } else if (cursorCol > c) {
                                    cells[r][c] |= DIR_DOWN;
                                    cursorCellValue |= DIR_UP;
                                }
                                if (cursorRow < r) {
                                    cells[r][c] |= DIR_LEFT;
                                    cursorCellValue |= DIR_RIGHT;
                                } else if (cursorRow > r) {
                                    cells[r][c] |= DIR_RIGHT;
                                    cursorCellValue |= DIR_LEFT;
                                }
                                cellOverrides.put((cursorRow << 8) | cursorCol, cursorCellValue);
                            } else {
                                connectCursor(r, c);
                            }
                        } else {
                            connectCursor(r, c);
                        }

                        setCursor(cells[r][c], r, c);
                    }
                    // Restores crossed cells the line no longer covers before completion is
                    // checked.
                    flushPending();

                    // the line is complete once both endpoints of the pair are marked
                    int cellVal = cells[r][c];
                    boolean result = false;
                    // This endpoint has just been marked, so the result depends on the partner,
                    // found through bits 16 to 23.
                    if ((cellVal & MARK_TURN) == MARK_TURN || (cellVal & MARK_COMMITTED) == MARK_COMMITTED) {
                        int pairRow = (cellVal & MASK_ROW) >> 20;
                        int pairCol = (cellVal & MASK_COL) >> 16;
                        int pairVal = cells[pairRow][pairCol];
                        if ((pairVal & MARK_TURN) == MARK_TURN || (pairVal & MARK_COMMITTED) == MARK_COMMITTED) {
                            result = true;
                        }
                    }
                    complete = result;
                    if (complete) {
                        completedFlag = true;
                    }
                }
            }
        } else {
            // A type of 0 means the target holds no line in either layer.
            int value = getCellValue(r, c);
            if ((value & MASK_TYPE) == 0) {
                if (currentType == -1) {
                    return;
                }

                blocked = false;
                if (distanceFromCursor(r, c) == 1) {
                    // markVal starts as the cursor's type plus MARK_TURN; the branches below add
                    // one link and, for a row step onto a crossing, the lock bit.
                    int baseVal = currentType & MASK_TYPE;
                    lastRow = r;
                    lastCol = c;
                    int markVal = baseVal | MARK_TURN;
                    int typeFlags = currentType & MASK_DIRECTIONS;

                    // Onto a crossing: the new segment goes into the override layer for a column
                    // step and into the main layer, lock bit kept, for a row step.
                    if ((cells[r][c] & LOCKED_FLAG) == LOCKED_FLAG) {
                        // Both cells are crossings, so the step must continue the cursor's
                        // direction: an UP or DOWN link on the cursor demands the same row.
                        if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                            if ((typeFlags & DIR_UP) == DIR_UP || (typeFlags & DIR_DOWN) == DIR_DOWN) {
                                if (Math.abs(cursorRow - r) > 0) {
                                    blocked = true;
                                    return;
                                }

                                int tileFlag;
                                int cursorFlag;
                                if (cursorCol < c) {
                                    tileFlag = DIR_UP;
                                    cursorFlag = DIR_DOWN;
                                } else {
                                    tileFlag = DIR_DOWN;
                                    cursorFlag = DIR_UP;
                                }

                                markVal |= tileFlag;
                                // For a column step the cursor's link is added to its override
                                // layer, where column-step segments of a crossing are stored.
                                int updated = (Integer) cellOverrides.get((cursorRow << 8) | cursorCol) | cursorFlag;
                                cellOverrides.put((cursorRow << 8) | cursorCol, updated);
                                cellOverrides.put((r << 8) | c, markVal);
                                setCursor(markVal, r, c);
                                return;
                            }

                            if ((typeFlags & DIR_LEFT) == DIR_LEFT || (typeFlags & DIR_RIGHT) == DIR_RIGHT) {
                                if (Math.abs(cursorCol - c) > 0) {
                                    blocked = true;
                                    return;
                                }

                                int tileFlag;
                                int cursorFlag;
                                if (cursorRow < r) {
                                    tileFlag = DIR_LEFT;
                                    cursorFlag = DIR_RIGHT;
                                } else {
                                    tileFlag = DIR_RIGHT;
                                    cursorFlag = DIR_LEFT;
                                }

                                markVal |= tileFlag;
                                // For a row step the cursor's link goes into its main layer.
                                cells[cursorRow][cursorCol] |= cursorFlag;
                                markVal |= LOCKED_FLAG;
                                cells[r][c] = markVal;
                                setCursor(markVal, r, c);
                                return;
                            }
                        }

                        // From a plain cursor, a column step writes the new segment into the
                        // target's override layer and the cursor's link into the cursor's main
                        // layer.
                        if (cursorCol != c) {
                            if (cursorCol < c) {
                                markVal |= DIR_UP;
                                cells[cursorRow][cursorCol] |= DIR_DOWN;
                                cellOverrides.put((r << 8) | c, markVal);
                                setCursor(markVal, r, c);
                                return;
                            }

                            markVal |= DIR_DOWN;
                            cells[cursorRow][cursorCol] |= DIR_UP;
                            cellOverrides.put((r << 8) | c, markVal);
                            setCursor(markVal, r, c);
                            return;
                        }

                        if (cursorRow != r) {
                            if (cursorRow < r) {
                                cells[cursorRow][cursorCol] |= DIR_RIGHT;
                                markVal |= DIR_LEFT | LOCKED_FLAG;
                                // ORed in, so the target's lock bit stays set.
                                cells[r][c] |= markVal;
                                setCursor(markVal, r, c);
                                return;
                            }

                            cells[cursorRow][cursorCol] |= DIR_LEFT;
                            markVal |= DIR_RIGHT | LOCKED_FLAG;
                            cells[r][c] |= markVal;
                            setCursor(markVal, r, c);
                            return;
                        }
                    }

                    // The target is a plain cell here, since every path through the crossing
                    // branch above returns.
                    if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        // A crossing cursor again forces a straight move; its side of the link
                        // goes to its override layer for column steps and its main layer for row
                        // steps.
                        if ((typeFlags & DIR_UP) == DIR_UP || (typeFlags & DIR_DOWN) == DIR_DOWN) {
                            if (cursorRow - r != 0) {
                                blocked = true;
                                return;
                            }

                            int tileFlag = DIR_UP;
                            int cursorFlag = DIR_DOWN;
                            if (cursorCol >= c) {
                                tileFlag = DIR_DOWN;
                                cursorFlag = DIR_UP;
                            }

                            markVal |= tileFlag;
                            int cursorKey = (cursorRow << 8) | cursorCol;
                            int updated = (Integer) cellOverrides.get(cursorKey) | cursorFlag;
                            cellOverrides.put(cursorKey, updated);
                            cells[r][c] = markVal;
                            setCursor(markVal, r, c);
                            return;
                        }

                        if ((typeFlags & DIR_LEFT) == DIR_LEFT || (typeFlags & DIR_RIGHT) == DIR_RIGHT) {
                            if (cursorCol - c != 0) {
                                blocked = true;
                                return;
                            }

                            int tileFlag;
                            int cursorFlag;
                            if (cursorRow < r) {
                                tileFlag = DIR_LEFT;
                                cursorFlag = DIR_RIGHT;
                            } else {
                                tileFlag = DIR_RIGHT;
                                cursorFlag = DIR_LEFT;
                            }

                            markVal |= tileFlag;
                            cells[cursorRow][cursorCol] |= cursorFlag;
                            cells[r][c] = markVal;
                            setCursor(markVal, r, c);
                            return;
                        }
                    }

                    // Otherwise the target is rewritten to the cursor's type, marked for this turn
                    // and linked in the main layers.
                    selectCell(r, c);
                    cells[r][c] |= MARK_TURN;
                    connectCursor(r, c);
                    setCursor(cells[r][c], r, c);
                } else {
                    // Not adjacent: the move is refused.
                    blocked = true;
                }
            } else {
                // The target holds a line in at least one layer.
                blocked = false;
                if (distanceFromCursor(r, c) == 1) {
                    // A crossing cursor allows only a step that continues its direction.
                    int typeFlags = currentType & MASK_DIRECTIONS;
                    // a locked cursor cell only allows moves along its existing direction
                    if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) == LOCKED_FLAG) {
                        if ((typeFlags & DIR_UP) == DIR_UP || (typeFlags & DIR_DOWN) == DIR_DOWN) {
                            if (cursorRow - r != 0) {
                                blocked = true;
                                return;
                            }
                        } else if ((typeFlags & DIR_LEFT) == DIR_LEFT || (typeFlags & DIR_RIGHT) == DIR_RIGHT) {
                            if (cursorCol - c != 0) {
                                blocked = true;
                                return;
                            }
                        }
                    }

                    // Plain target of the cursor's own type: the line runs back onto itself and is
                    // trimmed there, then flushPending restores crossed cells the removed part had
                    // covered.
                    if ((cells[r][c] & LOCKED_FLAG) != LOCKED_FLAG) {
                        if ((cells[r][c] & MASK_TYPE) == (currentType & MASK_TYPE)) {
                            placeTile(cells[r][c], r, c);
                            setCursor(cells[r][c], r, c);
                            flushPending();
                            return;
                        }

                        // Another line is crossed: markConnected and setPending must read the
                        // target before selectCell overwrites it with the cursor's type.
                        if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) != LOCKED_FLAG) {
                            markConnected(cells[r][c], r, c);
                            setPending(cells[r][c], r, c);
                            selectCell(r, c);
                            cells[r][c] |= MARK_TURN;
                            connectCursor(r, c);
                            setCursor(cells[r][c], r, c);
                            return;
                        }

                        if ((typeFlags & DIR_UP) == DIR_UP || (typeFlags & DIR_DOWN) == DIR_DOWN) {
                            int markVal1 = currentType & MASK_TYPE | MARK_TURN;
                            int tileFlag = DIR_UP;
                            int cursorFlag = DIR_DOWN;
                            if (cursorCol >= c) {
                                tileFlag = DIR_DOWN;
                                cursorFlag = DIR_UP;
                            }

                            // The cursor's override entry is replaced by currentType plus the new
                            // link rather than ORed into the stored value.
                            cellOverrides.put(cursorRow << 8 | cursorCol, cursorFlag | currentType);
                            markConnected(cells[r][c], r, c);
                            setPending(cells[r][c], r, c);
                            markVal1 |= tileFlag;
                            cells[r][c] = markVal1;
                            setCursor(markVal1, r, c);
                            return;
                        }

                        if ((typeFlags & DIR_LEFT) == DIR_LEFT || (typeFlags & DIR_RIGHT) == DIR_RIGHT) {
                            int markVal1 = currentType & MASK_TYPE | MARK_TURN;
                            int tileFlag;
                            int cursorFlag;
                            if (cursorRow < r) {
                                tileFlag = DIR_LEFT;
                                cursorFlag = DIR_RIGHT;
                            } else {
                                tileFlag = DIR_RIGHT;
                                cursorFlag = DIR_LEFT;
                            }

                            // For a row step the cursor's link goes into its main layer before the
                            // target is overwritten.
                            cells[cursorRow][cursorCol] |= cursorFlag;
                            markConnected(cells[r][c], r, c);
                            setPending(cells[r][c], r, c);
                            markVal1 |= tileFlag;
                            cells[r][c] = markVal1;
                            setCursor(markVal1, r, c);
                            return;
                        }
                    }

                    // Crossing target with a plain cursor; overrideValue is the target's second
                    // layer.
                    if ((cells[cursorRow][cursorCol] & LOCKED_FLAG) != LOCKED_FLAG) {
                        int overrideValue = (Integer) cellOverrides.get((r << 8) | c);

                        // If either layer already holds the cursor's type, the line is trimmed at
                        // this cell using that layer.
                        if ((cells[r][c] & MASK_TYPE) == (currentType & MASK_TYPE)) {
                            placeTile(cells[r][c], r, c);
                            setCursor(cells[r][c], r, c);
                            flushPending();
                        } else if ((overrideValue & MASK_TYPE) == (currentType & MASK_TYPE)) {
                            placeTile(overrideValue, r, c);
                            setCursor(overrideValue, r, c);
                            flushPending();
                        } else {
                            // A row step works on the main layer, crossing its line if it has one;
                            // the lock bit survives selectCell.
                            if (cursorRow != r) {
                                if ((cells[r][c] & MASK_TYPE) != 0) {
                                    markConnected(cells[r][c], r, c);
                                    setPending(cells[r][c], r, c);
                                    selectCell(r, c);
                                    cells[r][c] |= MARK_TURN;
                                    connectCursor(r, c);
                                    setCursor(cells[r][c], r, c);
                                    return;
                                }
                                // An empty main layer is simply filled, with nothing to save.
                                if (currentType != -1) {
                                    blocked = false;
                                    if (distanceFromCursor(r, c) == 1) {
                                        selectCell(r, c);
                                        cells[r][c] |= MARK_TURN;
                                        connectCursor(r, c);
                                        setCursor(cells[r][c], r, c);
                                        return;
                                    }
                                    blocked = true;
                                    return;
                                }
                            }

                            // A column step works on the override layer: an empty one is filled,
                            // an occupied one is flagged and saved before it is replaced.
                            if (cursorCol != c) {
                                if ((overrideValue & MASK_TYPE) == 0) {
                                    if (currentType != -1) {
                                        blocked = false;
                                        if (distanceFromCursor(r, c) == 1) {
                                            int tileFlag = DIR_UP;
                                            int cursorFlag = DIR_DOWN;
                                            if (cursorCol >= c) {
                                                tileFlag = DIR_DOWN;
                                                cursorFlag = DIR_UP;
                                            }
                                            // The new override replaces the entry whole and
                                            // carries no lock bit, which lives only in cells.
                                            value = currentType & MASK_TYPE | tileFlag | MARK_TURN;
                                            cellOverrides.put((r << 8) | c, value);
                                            cells[cursorRow][cursorCol] |= cursorFlag;
                                            setCursor(value, r, c);
                                        } else {
                                            blocked = true;
                                        }
                                    }
                                } else {
                                    markConnected(overrideValue, r, c);
                                    setPending(overrideValue, r, c);
                                    int tileFlag = DIR_UP;
                                    int cursorFlag = DIR_DOWN;
                                    if (cursorCol >= c) {
                                        cursorFlag = DIR_UP;
                                        tileFlag = DIR_DOWN;
                                    }
                                    value = currentType & MASK_TYPE | tileFlag | MARK_TURN;
                                    cellOverrides.put((r << 8) | c, value);
                                    cells[cursorRow][cursorCol] |= cursorFlag;
                                    setCursor(value, r, c);
                                }
                            }
                        }
                    }
                } else {
                    // Not adjacent: the move is refused.
                    blocked = true;
                }
            }
        }
    }

    /**
     * Returns the live map, keyed row << 4 | col, so changes made through it affect flushPending.
     */
    public final HashMap getPendingMap() {
        return this.pendingCells;
    }

    /**
     * Only the type bits of the cursor value; after resetCursor, -1 & 255 gives 255.
     */
    public final int getCursorType() {
        return this.currentType & MASK_TYPE;
    }

    /**
     * Cleared on read, so it returns true once per completion until dragTo completes another line.
     */
    public final boolean consumeCompletedFlag() {
        boolean result = this.completedFlag;
        if (this.completedFlag) {
            this.completedFlag = false;
        }

        return result;
    }

    /**
     * True while a completed line awaits resetCursor, or after the latest dragTo was refused.
     */
    public final boolean isBlocked() {
        return this.complete || this.blocked;
    }


    /**
     * Returns the live map keyed row << 8 | col, so changes made through it change the board.
     */
    public final HashMap getCellOverrides() {
        return this.cellOverrides;
    }
}
