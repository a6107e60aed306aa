/*
 * Loads every level of modes 0 to 5, groups 0 to 4 and levels 1 to 30, and checks each against the
 * file's rules and a PipeBoard. Every set of paths must be unique, have the size its mode expects,
 * step only to neighbouring cells, and cover each cell once, with any bridge passed straight
 * through once in each direction. Replayed as drags, the paths must join every pair and leave the
 * 8192 bit set in every cell. A final pass checks that mode 2 has fewer pairs than mode 1 at the
 * same group and level.
 */
package org.brivanix.circlepiecross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every level of every mode, loaded through PuzzleLoader and solved on a PipeBoard. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

	@Test
	public void everyLevelIsARealPuzzle() {
		PuzzleLoader puzzle = new PuzzleLoader(RuntimeEnvironment.getApplication().getAssets());
		PipeBoard board = new PipeBoard();
		Set<String> seen = new HashSet<String>();
		for (int mode = 0; mode <= 5; mode++) {
			puzzle.mode = mode;
			for (int group = 0; group < 5; group++) {
				for (int level = 1; level <= 30; level++) {
					String name = "mode " + mode + " group " + group + " level " + level;
					puzzle.load(group, level);
					int size = puzzle.size;
					// Sizes by mode: mode 3 is 8x8, mode 4 is 9x9, mode 5 grows from 10 with the
					// group, and the other modes grow from 5, so group 2 of mode 1 is 7x7.
					assertEquals(name, mode == 3 ? 8 : mode == 4 ? 9 : mode == 5 ? 10 + group : 5 + group, size);
					assertTrue(name, puzzle.pairCount >= 2 && puzzle.pairCount <= 16);
					assertTrue(name, seen.add(Arrays.deepToString(puzzle.getPaths())));
					boolean bridged = mode == 2 || mode == 5;
					assertEquals(name, bridged ? 1 : 0, puzzle.fixedCells.length);
					int[] uses = new int[size * size];
					int across = 0, down = 0;
					board.startGame(size, puzzle.pairCount);
					for (int bridge : puzzle.fixedCells) {
						int x = bridge % size, y = bridge / size;
						assertTrue(name, x > 0 && y > 0 && x < size - 1 && y < size - 1);
						// Starting the bridge cell at -1 lets one check require exactly 1
						// everywhere, because the bridge is entered by two paths and ends at 1.
						uses[bridge]--;
					}
					for (int[] path : puzzle.getPaths()) {
						board.connectPair(path[0] % size, path[0] / size,
								path[path.length - 1] % size, path[path.length - 1] / size);
						for (int i = 0; i < path.length; i++) {
							uses[path[i]]++;
							if (i > 0) {
								int step = Math.abs(path[i] - path[i - 1]);
								assertTrue(name, step == size || step == 1 && path[i] / size == path[i - 1] / size);
							}
							if (bridged && path[i] == puzzle.fixedCells[0]) {
								assertTrue(name, i > 0 && i < path.length - 1);
								int before = path[i - 1] - path[i], after = path[i + 1] - path[i];
								// before == -after means the path goes straight through the cell;
								// a step of 1 counts a crossing along the row, and a step of size
								// counts one along the column.
								across += before == -after && Math.abs(after) == 1 ? 1 : 0;
								down += before == -after && Math.abs(after) == size ? 1 : 0;
							}
						}
					}
					for (int bridge : puzzle.fixedCells) {
						board.fixCell(bridge % size, bridge / size);
					}
					assertEquals(name, bridged ? 1 : 0, across);
					assertEquals(name, bridged ? 1 : 0, down);
					for (int use : uses) {
						assertEquals(name, 1, use);
					}
					// the solution, drawn a path a turn, joins every pair and fills every cell
					int joined = 0;
					for (int[] path : puzzle.getPaths()) {
						board.clickCell(path[0] % size, path[0] / size);
						for (int i = 1; i < path.length; i++) {
							board.dragTo(path[i] % size, path[i] / size);
						}
						joined = PipeBoardTest.lift(board);
					}
					assertEquals(name, puzzle.pairCount, joined);
					for (int[] column : board.cells) {
						for (int cell : column) {
							assertEquals(name, 8192, cell & 8192);
						}
					}
				}
			}
		}
		// 困难 has fewer, longer paths than 简单 at the same size
		for (int group = 0; group < 5; group++) {
			for (int level = 1; level <= 30; level++) {
				puzzle.mode = 1;
				puzzle.load(group, level);
				int easy = puzzle.pairCount;
				puzzle.mode = 2;
				puzzle.load(group, level);
				assertTrue(puzzle.pairCount < easy);
			}
		}
	}
}
