/*
 * Drives the whole game through Host at 480x800. Touches, back keys and dialog presses go in, and
 * the tests read GamePanel's fields by reflection, its database through dbHelper, and pixel counts
 * of captured frames. Each test gets a fresh Host, which launches MainActivity and raises the
 * surface, and the host is ended afterwards. Helpers turn level numbers and board cells into
 * screen points, and solve replays a PuzzleLoader level's own paths as one drag per pair. The
 * asserted state numbers, such as 0, 201, 301 and 1, are the screenState values of the screens
 * reached.
 */
package org.brivanix.circlepiecross;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the game at 480x800, played by touches and keys through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = Host.ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	// where the screens put their buttons at 480x800
	static final int NORMAL = 262, TRIAL = 337, SETTINGS = 437, HELP = 512;
	/**
	 * Points on the play screen's bottom row for the previous level, replay and next level
	 * buttons.
	 */
	static final int PLAY_ROW = 669, BACK_X = 120, REPLAY_X = 240, FORWARD_X = 360;
	/**
	 * OK_Y accepts a result and moves on; QUIT_Y leaves a time trial once its time is up.
	 */
	static final int OK_Y = 433, QUIT_Y = 521;
	/**
	 * Pixel counts compare exact ARGB values, so only pixels of precisely these colours are
	 * counted.
	 */
	static final int ORANGE = 0xffffa000, STAR = 0xffffd600;

	Host host;

	@Before
	public void start() throws InterruptedException {
		host = new Host();
	}

	@After
	public void end() throws InterruptedException {
		host.end();
	}

	<T> T get(String field) {
		// The result type is inferred from the assignment, so a wrong target type fails with a
		// ClassCastException at the call site.
		return ReflectionHelpers.getField(host.panel, field);
	}

	int state() {
		return get("screenState");
	}

	int query(String sql) {
		try (Cursor cursor = host.panel.dbHelper.getReadableDatabase().rawQuery(sql, null)) {
			// Gives the first column of the first row, or -1 when there is no row, so a missing
			// record does not read as 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		}
	}

	/** Pixels of a colour in a part of the frame. */
	static int count(Bitmap frame, int color, int left, int top, int right, int bottom) {
		// The box is half-open: left and top are included, and right and bottom are excluded.
		int found = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				found += frame.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return found;
	}

	/** Opens a level of a normal mode (1..5) in the first group from the start menu. */
	void open(int mode, int level) throws InterruptedException {
		host.tap(240, NORMAL);
		host.tap(240, 100 + 100 * mode);
		tapLevel(level);
	}

	void tapLevel(int level) throws InterruptedException {
		// Levels sit five to a row on a 75-pixel grid starting at (90, 180); for example, level 7
		// is column 1, row 1, tapped at (165, 255).
		host.tap(90 + 75 * ((level - 1) % 5), 180 + 75 * ((level - 1) / 5));
	}

	boolean lockOnLevel(int level) throws InterruptedException {
		// Checks the 60x60 button box whose centre tapLevel hits; more than 100 orange pixels
		// there counts as a lock.
		int left = 60 + 75 * ((level - 1) % 5), top = 150 + 75 * ((level - 1) / 5);
		return count(host.frame(), ORANGE, left, top, left + 60, top + 60) > 100;
	}

	static PuzzleLoader level(int mode, int group, int level) {
		PuzzleLoader puzzle = new PuzzleLoader(org.robolectric.RuntimeEnvironment.getApplication().getAssets());
		puzzle.mode = mode;
		puzzle.load(group, level);
		return puzzle;
	}

	/** The screen points of board cells (index y * size + x), each at dx from its cell's left edge. */
	static int[] points(int size, int dx, int... cells) {
		// Cells are 480 / size pixels wide, the leftover pixels are split evenly as a left margin,
		// and the board's top is at y 160; for example, size 13 gives 36-pixel cells and a 6-pixel
		// margin.
		int cell = 480 / size, left = (480 - size * cell) / 2;
		int[] points = new int[cells.length * 2];
		for (int i = 0; i < cells.length; i++) {
			points[2 * i] = left + cells[i] % size * cell + dx;
			// Each point is centred vertically in its cell; only x is shifted by dx.
			points[2 * i + 1] = 160 + cells[i] / size * cell + cell / 2;
		}
		return points;
	}

	void draw(int size, int... cells) throws InterruptedException {
		// A dx of half a cell puts every point at its cell's centre.
		host.drag(points(size, 480 / size / 2, cells));
	}

	/** Draws the level's solution a line a drag, in as many moves as pairs. */
	void solve(PuzzleLoader puzzle) throws InterruptedException {
		// Each path runs from one dot to the other, so one drag per pair joins every pair in
		// exactly pairCount moves.
		for (int[] path : puzzle.getPaths()) {
			draw(puzzle.size, path);
		}
	}

	@Test
	public void startMenuIsDrawnWithItsMusicAndTheDatabaseIsMade() throws InterruptedException {
		Bitmap frame = host.frame();
		assertTrue(count(frame, 0xffcc0000, 100, 120, 380, 220) > 100);
		assertTrue(count(frame, 0xffffffff, 120, 225, 360, 550) > 500);
		// The first launch leaves two rows in settings.
		assertEquals(2, query("SELECT COUNT(*) FROM settings"));
		MediaPlayer music = get("music");
		assertTrue(music.isPlaying());
		// Closing the app must also stop the music.
		host.end();
		assertFalse(music.isPlaying());
	}

	@Test
	public void helpShowsTheRulesAndCloses() throws InterruptedException {
		host.tap(240, HELP);
		assertEquals("帮助", shadowOf(Host.dialog()).getTitle());
		assertEquals("取消", Host.dialog().getButton(BUTTON_NEGATIVE).getText());
		host.press(BUTTON_NEGATIVE);
		assertNull(Host.dialog());
	}

	@Test
	public void modeMenuShowsProgressAndLocks() throws InterruptedException {
		host.tap(240, NORMAL);
		Bitmap frame = host.frame();
		// With no progress yet, both the 8x8 row (y 400) and the 9x9 row (y 500) of the mode menu
		// carry a lock.
		assertTrue(count(frame, ORANGE, 370, 350, 420, 400) > 500);
		assertTrue(count(frame, ORANGE, 370, 450, 420, 500) > 500);
		// 困难 done unlocks 8x8; 9x9 wants 8x8 done too
		host.panel.dbHelper.getWritableDatabase().execSQL("UPDATE settings SET item1 = 150 WHERE _id = 200");
		// The restart makes the panel read the changed settings row again.
		host.restart();
		host.tap(240, NORMAL);
		frame = host.frame();
		assertEquals(0, count(frame, ORANGE, 370, 350, 420, 400));
		assertTrue(count(frame, ORANGE, 370, 450, 420, 500) > 500);
		// item1 of row 200 feeds groupProgress[1]; 150 covers all 5 groups of 30 levels.
		assertEquals(150, host.panel.groupProgress[1]);
	}

	@Test
	public void levelSelectSwipesGroupsAndRefusesLockedLevels() throws InterruptedException {
		host.tap(240, NORMAL);
		host.tap(240, 200);
		// A leftward swipe of 100 pixels moves to the next group.
		host.drag(300, 320, 200, 320);
		assertEquals(1, (int) get("groupIndex"));
		host.drag(200, 320, 300, 320);
		assertEquals(0, (int) get("groupIndex"));
		// a swipe with no group before it changes nothing and opens no level
		host.drag(200, 320, 300, 320);
		assertEquals(0, (int) get("groupIndex"));
		// The level select screen's state is 200 + mode, which is 201 for 简单.
		assertEquals(201, state());
		host.back();
		// 困难 opens its levels in order, 8x8 not at all yet
		host.tap(240, 300);
		assertTrue(lockOnLevel(2));
		tapLevel(2);
		// A locked level leaves the player on its mode's select screen.
		assertEquals(202, state());
		host.back();
		host.tap(240, 400);
		tapLevel(1);
		// 203 is the 8x8 select screen; its first level is locked as well.
		assertEquals(203, state());
		host.back();
		host.tap(240, 300);
		tapLevel(1);
		// The play state is 1, and levelIndex counts from 1.
		assertEquals(1, state());
		assertEquals(1, (int) get("levelIndex"));
	}

	@Test
	public void levelSolvedAcrossItsBridgeInFewestMovesGivesAStarAndOpensTheNext() throws InterruptedException {
		open(2, 1);
		PuzzleLoader puzzle = level(2, 0, 1);
		// LevelsTest guarantees that this bridge is crossed once along its row and once along its
		// column.
		assertEquals(1, puzzle.fixedCells.length);
		solve(puzzle);
		assertEquals(puzzle.pairCount, (int) get("connectedCount"));
		// After a solve in pairCount moves, pendingResult is 2, against 4 for one move more and 1
		// for a board left unfilled.
		assertEquals(2, (int) get("pendingResult"));
		assertTrue(count(host.frame(), STAR, 30, 220, 450, 580) > 50);
		host.tap(240, OK_Y);
		assertEquals(2, (int) get("levelIndex"));
		assertEquals(1, query("SELECT star0 FROM stars WHERE _id = 202"));
		host.back();
		assertFalse(lockOnLevel(2));
		assertTrue(lockOnLevel(3));
		// Level 1's button now shows the star colour.
		assertTrue(count(host.frame(), STAR, 60, 150, 120, 210) > 500);
	}

	@Test
	public void backOnAResultStoresTheFewestMovesUnderTheModesKeys() throws InterruptedException {
		open(2, 1);
		PuzzleLoader puzzle = level(2, 0, 1);
		int[][] paths = puzzle.getPaths();
		// the first line in two goes, one move more than the pairs
		draw(puzzle.size, paths[0][0], paths[0][1]);
		for (int i = 1; i < paths.length; i++) {
			draw(puzzle.size, paths[i]);
		}
		// Clicking the first line's own second cell continues it from there, and switching back to
		// this line counts as one more move.
		draw(puzzle.size, java.util.Arrays.copyOfRange(paths[0], 1, paths[0].length));
		assertEquals(4, (int) get("pendingResult"));
		host.back();
		assertEquals(202, state());
		assertEquals(1, query("SELECT ok0 FROM completes WHERE _id = 202"));
		// Best move counts are keyed by mode << 8 | level, which is 513 for mode 2, level 1.
		assertEquals(puzzle.pairCount + 1, query("SELECT bestscore FROM scores WHERE _id = " + (2 << 8 | 1)));
		host.restart();
		open(2, 1);
		// The stored best is loaded again when the level opens after a restart.
		assertEquals(puzzle.pairCount + 1, host.panel.bestScore);
		host.back();
		// A level passed without its star still unlocks the next one.
		assertFalse(lockOnLevel(2));
	}

	@Test
	public void playButtonsGoBackReplayAndOnButNotPastTheUnlockFront() throws InterruptedException {
		open(2, 1);
		// On a level not yet passed, forward does nothing.
		host.tap(FORWARD_X, PLAY_ROW);
		assertEquals(1, (int) get("levelIndex"));
		host.back();
		host.back();
		// Two backs return to the mode menu, and y 200 opens 简单, where forward can move on.
		host.tap(240, 200);
		tapLevel(1);
		host.tap(FORWARD_X, PLAY_ROW);
		assertEquals(2, (int) get("levelIndex"));
		host.tap(BACK_X, PLAY_ROW);
		assertEquals(1, (int) get("levelIndex"));
		// The test keeps this object across the replay, so replay must restart this board rather
		// than swap in a new one.
		PipeBoard board = ReflectionHelpers.getStaticField(GamePanel.class, "board");
		draw(5, level(1, 0, 1).getPaths()[0]);
		assertEquals(1, board.getMoves());
		host.tap(REPLAY_X, PLAY_ROW);
		// Replay clears the moves and keeps the same level.
		assertEquals(0, board.getMoves());
		assertEquals(1, (int) get("levelIndex"));
	}

	@Test
	public void trialMenuPicksASizeAndShowsItsBests() throws InterruptedException {
		host.panel.dbHelper.getWritableDatabase().execSQL(
				"INSERT INTO timetrial (_id, win1, win2, win3, win4) VALUES (2, 4, 6, 8, 10)");
		host.tap(240, TRIAL);
		// Before a size is picked, the bests stay zero even though row 2 exists.
		assertArrayEquals(new int[] {0, 0, 0, 0, 0}, get("timeTrialBests"));
		host.tap(240, 200);
		host.tap(240, 400);
		// After the two taps, row 2 is loaded whole with its _id first, so the bests read 2, 4, 6,
		// 8, 10.
		assertArrayEquals(new int[] {2, 4, 6, 8, 10}, get("timeTrialBests"));
	}

	@Test
	public void timeTrialCountsFilledBoardsOnConsecutiveLevelsAndStoresTheBest() throws InterruptedException {
		host.tap(240, TRIAL);
		host.tap(240, 300);
		// 301 is the trial board, and its first level is whatever the panel chose, read back from
		// levelIndex.
		assertEquals(301, state());
		int first = get("levelIndex");
		solve(level(0, 0, first));
		assertEquals(1, (int) get("trialWins"));
		// Each filled board counts one win and moves on to the next level.
		assertEquals(first + 1, (int) get("levelIndex"));
		// level 30 is followed by level 1
		ReflectionHelpers.setStaticField(GamePanel.class, "levelIndex", 30);
		// Clearing playing and waiting a few frames lets the game thread take up the new
		// levelIndex before the drags.
		ReflectionHelpers.setField(host.panel, "playing", false);
		host.settle();
		solve(level(0, 0, 30));
		assertEquals(2, (int) get("trialWins"));
		assertEquals(1, (int) get("levelIndex"));
		// the trial's clock is the real one
		host.waitMs(30000);
		assertTrue(get("timeUp"));
		host.tap(240, QUIT_Y);
		assertEquals(3, state());
		assertEquals(2, query("SELECT win1 FROM timetrial WHERE _id = 0"));
	}

	@Test
	public void settingsSurviveARestartAndResetClearsOnlyTheNormalModes() throws InterruptedException {
		host.tap(240, SETTINGS);
		// On the settings screen, y 175 turns sound off and y 275 turns markers on, as the restart
		// below confirms.
		host.tap(240, 175);
		host.tap(240, 275);
		host.back();
		host.panel.dbHelper.getWritableDatabase().execSQL(
				"INSERT INTO timetrial (_id, win1, win2, win3, win4) VALUES (0, 3, 0, 0, 0)");
		// The trial row inserted just above must survive the reset.
		open(1, 1);
		solve(level(1, 0, 1));
		host.tap(240, OK_Y);
		host.back();
		host.back();
		// item0 of row 200 holds 简单's progress: one level passed.
		assertEquals(1, query("SELECT item0 FROM settings WHERE _id = 200"));
		host.back();
		host.restart();
		assertFalse(get("soundOn"));
		assertTrue(get("markersOn"));
		host.tap(240, SETTINGS);
		// y 375 asks for the reset, and the positive button confirms it; stars is emptied while
		// the timetrial row stays.
		host.tap(240, 375);
		host.press(BUTTON_POSITIVE);
		assertEquals(0, query("SELECT COUNT(*) FROM stars"));
		assertEquals(3, query("SELECT win1 FROM timetrial WHERE _id = 0"));
		host.back();
		host.restart();
		// After the restart, the cleared progress reads back as 0.
		assertEquals(0, host.panel.groupProgress[0]);
	}

	@Test
	public void leavingTheAppFromAScreenStopsTheGameThreadAndComingBackStartsIt() throws InterruptedException {
		host.tap(240, SETTINGS);
		host.tap(240, 175);
		Thread thread = get("gameThread");
		host.hideSurface();
		// hideSurface returns right after surfaceDestroyed, so the panel must have stopped its
		// thread and released db by then.
		assertFalse(thread.isAlive());
		assertNull(get("db"));
		host.showSurface();
		// A new thread picks up on the same settings screen, state 4, with sound still off.
		assertTrue(((Thread) get("gameThread")).isAlive());
		assertEquals(4, state());
		assertFalse(get("soundOn"));
	}

	@Test
	public void backWalksBackAndLeavesFromTheStartMenu() throws InterruptedException {
		open(1, 1);
		host.back();
		assertEquals(201, state());
		host.back();
		assertEquals(2, state());
		host.back();
		// State 0 is the start menu, and back from there finishes the Activity.
		assertEquals(0, state());
		host.back();
		assertTrue(host.controller.get().isFinishing());
		Thread thread = get("gameThread");
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void pressesPlayTheirSoundOnlyWhileSoundIsOn() throws InterruptedException {
		ShadowSoundPool sounds = shadowOf((SoundPool) get("soundPool"));
		host.tap(240, NORMAL);
		// Menu presses play the keypress sound.
		assertTrue(sounds.wasResourcePlayed(R.raw.keypress));
		host.back();
		host.tap(240, SETTINGS);
		host.tap(240, 175);
		// The played record is cleared after the toggle, so only the next press is checked.
		sounds.clearPlayed();
		host.back();
		host.tap(240, NORMAL);
		assertFalse(sounds.wasResourcePlayed(R.raw.keypress));
	}

	@Test
	public void boardTouchesTakeTheBoardsHorizontalOffset() throws InterruptedException {
		host.tap(240, NORMAL);
		// y 600 opens mode 5, and three leftward swipes reach group 3, whose boards are 10 + 3 =
		// 13 cells wide.
		host.tap(240, 600);
		for (int i = 0; i < 3; i++) {
			host.drag(300, 320, 200, 320);
		}
		tapLevel(1);
		PuzzleLoader puzzle = level(5, 3, 1);
		assertEquals(13, puzzle.size);
		// each press 2 px inside its cell's right border
		host.drag(points(13, 480 / 13 - 2, puzzle.getPaths()[0]));
		// Each point lands 6 + 36c + 34 = 40 + 36c pixels from the left; dividing by 36 without
		// first removing the 6-pixel margin would give cell c + 1, so the pair joins only when the
		// panel subtracts the margin.
		assertEquals(1, (int) get("connectedCount"));
	}

	@Test
	public void resultWaitsForTheBoardThatTheLiftedFingerLeaves() throws InterruptedException {
		open(1, 1);
		// all five pairs joined, cells 15 and 20 left empty: 还不错!, then 继续
		draw(5, 9, 4, 3, 2, 1, 0);
		draw(5, 13, 12, 17, 16, 11, 10);
		draw(5, 24, 23, 18, 19, 14);
		draw(5, 5, 6, 7, 8);
		draw(5, 22, 21);
		// 1 means every pair is joined but some cells are still empty.
		assertEquals(1, (int) get("pendingResult"));
		host.tap(240, OK_Y);
		// a new route for the last pair fills the empty cells through the second pair's line
		int[] route = points(5, 48, 22, 17, 16, 15, 20, 21);
		// The finger stays down, so the board must not be judged yet.
		host.hold(route);
		host.settle();
		// The result stays 0 while the finger is held, even though every cell is now covered.
		assertEquals(0, (int) get("pendingResult"));
		host.lift(route[10], route[11]);
		// On lift, the second pair's line, cut by the new route, is erased; four lines remain
		// joined, so no result is shown.
		assertEquals(4, (int) get("connectedCount"));
		assertEquals(0, (int) get("pendingResult"));
	}
}
