package org.brivanix.circlepiecross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PipeBoard's rules, cells given as (row, col) = GamePanel's (x, y). */
public class PipeBoardTest {

	/**
	 * Clicks the first cell and drags through the others; if asked, ends the turn and returns the
	 * joined lines, as GamePanel does when the finger lifts.
	 */
	static int draw(PipeBoard board, boolean finish, int... cells) {
		board.clickCell(cells[0], cells[1]);
		for (int i = 2; i < cells.length; i += 2) {
			board.dragTo(cells[i], cells[i + 1]);
		}
		return finish ? lift(board) : -1;
	}

	static int lift(PipeBoard board) {
		board.finishTurn();
		return board.countCompleted();
	}

	/** Two pairs: A from (0,1) down to (4,1), B from (2,0) across to (2,4). */
	static PipeBoard crossingPairs() {
		PipeBoard board = new PipeBoard();
		board.startGame(5, 2);
		board.connectPair(0, 1, 4, 1);
		board.connectPair(2, 0, 2, 4);
		return board;
	}

	@Test
	public void lineFromDotToDotCompletesAndMovesCountChangesOfLine() {
		PipeBoard board = crossingPairs();
		draw(board, false, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1);
		assertTrue(board.consumeCompletedFlag());
		assertFalse(board.consumeCompletedFlag());
		// a completed line ignores further drags
		board.dragTo(4, 2);
		assertEquals(0, board.cells[4][2]);
		assertEquals(1, lift(board));
		assertEquals(1, board.getMoves());
		// clicking the same line again is no new move, another line is
		draw(board, true, 2, 1);
		assertEquals(1, board.getMoves());
		draw(board, false, 2, 0);
		assertEquals(2, board.getMoves());
		// a cell that is not next to the cursor is refused
		board.dragTo(2, 2);
		assertTrue(board.isBlocked());
		assertEquals(0, board.cells[2][2] & 255);
	}

	@Test
	public void cuttingAnotherLineErasesItAtTheEndOfTheTurnOrRestoresItOnBackingOff() {
		PipeBoard board = crossingPairs();
		draw(board, true, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1);
		draw(board, false, 2, 0, 2, 1);
		assertEquals(2, board.cells[2][1] & 255);
		// backing off onto the own dot gives A back its cell
		board.dragTo(2, 0);
		assertEquals(1, lift(board));
		assertEquals(1, board.cells[2][1] & 255);
		// crossing A for good erases it when the turn ends
		draw(board, false, 2, 0, 2, 1, 2, 2, 2, 3, 2, 4);
		assertEquals(1, board.cells[1][1] & 255);
		assertEquals(1, lift(board));
		assertEquals(0, board.cells[1][1]);
		assertEquals(0, board.cells[3][1]);
		assertEquals(2, board.cells[2][1] & 255);
	}

	@Test
	public void ownLineIsCutBackOrRestartedFromADot() {
		PipeBoard board = crossingPairs();
		// dragging back over the own line cuts it back
		draw(board, false, 0, 1, 1, 1, 2, 1, 3, 1);
		board.dragTo(2, 1);
		assertEquals(0, board.cells[3][1]);
		board.dragTo(3, 1);
		board.dragTo(4, 1);
		assertEquals(1, lift(board));
		// clicking a path cell cuts the shorter branch off and goes on from there
		assertEquals(0, draw(board, true, 3, 1));
		assertEquals(1, board.cells[3][1] & 255);
		assertEquals(0, board.cells[4][1] & 8192);
		// clicking a dot erases its line and starts it again
		assertEquals(1, draw(board, true, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1));
		assertEquals(0, draw(board, true, 4, 1));
		assertEquals(0, board.cells[1][1]);
		assertEquals(0, board.cells[2][1]);
	}

	@Test
	public void bridgeIsCrossedStraightBothWaysAndRefusesATurn() {
		for (boolean acrossFirst : new boolean[] {true, false}) {
			PipeBoard board = crossingPairs();
			board.fixCell(2, 1);
			int[] down = {0, 1, 1, 1, 2, 1, 3, 1, 4, 1};
			int[] across = {2, 0, 2, 1, 2, 2, 2, 3, 2, 4};
			assertEquals(1, draw(board, true, acrossFirst ? across : down));
			assertEquals(2, draw(board, true, acrossFirst ? down : across));
		}
		// a line that enters the bridge along its row may not turn inside it
		PipeBoard board = crossingPairs();
		board.fixCell(2, 1);
		draw(board, false, 2, 0, 2, 1);
		board.dragTo(3, 1);
		assertTrue(board.isBlocked());
		assertEquals(0, board.cells[3][1]);
		// not even into its own dot
		board = new PipeBoard();
		board.startGame(5, 1);
		board.connectPair(0, 2, 2, 1);
		board.fixCell(2, 2);
		draw(board, false, 0, 2, 1, 2, 2, 2, 2, 1);
		assertTrue(board.isBlocked());
		assertFalse(board.consumeCompletedFlag());
		assertEquals(0, board.cells[2][1] & 0x0f00);
		assertEquals(0, lift(board));
	}

	@Test
	public void lineCutInsideABridgeComesBackInItsOwnLayer() {
		for (boolean horizontalFirst : new boolean[] {false, true}) {
			PipeBoard board = new PipeBoard();
			board.startGame(5, 3);
			board.connectPair(2, 0, 2, 4);
			board.connectPair(0, 1, 4, 4);
			board.connectPair(0, 2, 4, 2);
			board.fixCell(2, 2);
			int[] horizontal = {0, 2, 1, 2, 2, 2, 3, 2, 4, 2};
			if (horizontalFirst) {
				draw(board, true, horizontal);
			}
			draw(board, true, 2, 0, 2, 1, 2, 2, 2, 3, 2, 4);
			// the second pair cuts the first inside the bridge, then backs off to its dot
			int joined = draw(board, true, 0, 1, 1, 1, 2, 1, 2, 2, 2, 1, 1, 1, 0, 1);
			if (!horizontalFirst) {
				joined = draw(board, true, horizontal);
			}
			assertEquals(2, joined);
		}
	}
}
