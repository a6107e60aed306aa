/*
 * Runs a puzzle game in which coloured pairs are joined by pipes on a square board: a game thread
 * loops at about 30 frames per second, and each pass handles pending state changes and then draws
 * the current screen. Touch and key handlers on the UI thread only change shared fields such as
 * screenState, previousState, playing, pendingAction, groupIndex and levelIndex. The loop notices
 * each change on its next pass and does the work it needs: loading and saving progress in SQLite,
 * building a level through the puzzle loader and board objects, recording a result or saving
 * time-trial bests. Normal-mode progress is kept per mode as five 30-bit masks, one for starred
 * levels and one for levels passed without a star. surfaceCreated starts the loop, and
 * surfaceDestroyed stops it, saves the settings and closes the database.
 */
package org.brivanix.circlepiecross;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.HashMap;
import java.util.Random;

/**
 * Each screen has a Ready flag with its own position fields. Its layout is computed from the
 * screen size on the first draw and then reused, while the per-frame drawing reads only those
 * cached rectangles and points.
 */
public class GamePanel extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Runnable {

	private final String logTag = "GamePanel";

	private SurfaceHolder surfaceHolder;
    private Context context;
    /**
     * Field initialisers run after the SurfaceView constructor, so getResources already works
     * here. initLevel hands this asset manager to the puzzle loader.
     */
    private AssetManager assets = getResources().getAssets();
    
    /**
     * Every layout derives from these sizes. The constructor's computeTitleSizes reads
     * screenWidth, so it must be set before the panel is built; with 0 every width target is 0,
     * and all three text sizes settle on 10.
     */
    public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * previousState also marks transitions: run compares it with screenState to spot a newly
	 * entered screen, does that screen's one-time work, then copies screenState into previousState
	 * so the work is not repeated.
	 */
	private int screenState = 0;
	private int previousState = 0;
	
	/**
	 * Codes 201 to 205 are the level-select screens of the five normal modes, and the code modulo
	 * 200 gives the mode number 1 to 5. Codes 301 to 304 are the timed play screens, and the code
	 * modulo 300 indexes trialMenuLabels and timeTrialBests.
	 */
	private final int stateInit = 0, statePlay = 1, stateModeMenu = 2;
	private final int stateTrialMenu = 3, stateSettings = 4;
	/**
	 * Only goBack refers to these two codes; like the other menus they lead back to the main menu.
	 */
	private final int stateReserved5 = 5, stateReserved6 = 6;
	// 定义五组关卡
	private final int stateGroupBase = 200, stateGroup1 = 201, stateGroup2 = 202, stateGroup3 = 203, stateGroup4 = 204, stateGroup5 = 205;
	// 定义四个竞速模式界面
	private final int stateTrialBase = 300, stateTrial1 = 301, stateTrial2 = 302, stateTrial3 = 303, stateTrial4 = 304;
	
	private MediaPlayer music;
	/**
	 * Up to nine effects can overlap on the music stream. The effect ids stay 0 until run loads
	 * the four clips on the game thread.
	 */
	private SoundPool soundPool;
	private int soundKeyPress = 0;
	int soundBubble = 0;
	
	/**
	 * Colour numbers from the board are taken modulo palette.length (17), so any number maps to an
	 * entry. Menus index it by row and the level screen by group.
	 */
	private final static int palette[] = {0xffcc0000, 0xffff8800, 0xff669900, 0xff9933cc, 0xff0099cc, 0xff444444, 0xff0000ff,
											0xffff00ff, 0xffcc0000, 0xff00ff00, 0xff888888, 0xff0066ff, 0xffaa66cc, 0xff66ff99,
											0xffffbb33, 0xffff4444, 0xffffff00};
	
	DbHelper dbHelper = null;
	/**
	 * Static, so these outlive a panel instance. initLevel creates each one lazily and reuses it
	 * for every later level.
	 */
	private static PipeBoard board = null;
	private static PuzzleLoader puzzle = null;
	private int boardSize = 0;
	/**
	 * Bit set of results the player has closed. The result dialog shows only while pendingResult &
	 * dismissedMask is 0. Closing result 1 leaves mask 1, so a later result 2 still shows because
	 * 2 & 1 = 0. initLevel resets the mask to 0.
	 */
	private static int dismissedMask = 0;
	/**
	 * 1 means all pairs are joined but some cell is empty, 2 means solved in the minimum number of
	 * moves (a star), 4 means solved with extra moves. The play HUD sets it every frame, and
	 * recordResult consumes it.
	 */
	private static int pendingResult = 0;
	
	private int soundDrop = 0;
	private int soundDrop2 = 0;
	
	/**
	 * False asks for the level to be set up again. run calls initLevel on its next pass whenever a
	 * play or trial screen is shown with playing false, so touch code clears this flag to request
	 * a replay or a level change.
	 */
	private boolean playing = false;
	
	// 当前模式编号, 普通模式为 1 ~ 5, 竞速模式为 0
	private int modeIndex = 0;
	
	/**
	 * 各组中已获得星级的关卡, 每组 30 关各占一位
	 */
	static int starBits[] = new int[5];
	
	/**
	 * 表示还没获得星级但是已经通过的关卡 
	 */
	static int completeBits[] = new int[5];
	
	// 正在运行标志
	private boolean running = false;
	// 帧率统计
	private float fps = 0.0f;

	// 缓冲画布和图片
	private Bitmap bufferBitmap = null;
	/**
	 * run draws the menu, level-select and settings screens into this canvas and then copies
	 * bufferBitmap to the surface. The play and trial screens draw straight onto the locked
	 * surface canvas.
	 */
	private Canvas bufferCanvas = null;
	
	/**
	 * Indexed [column][row] in board coordinates and rebuilt by initLevel for each board size. The
	 * play HUD reads cellRects[0][0].top as the board's top edge.
	 */
	private static Rect[][] cellRects = null;
	private float halfCell;
	/**
	 * Set together with halfCell in initLevel; drawBoard uses it for the outer endpoint circle.
	 */
	private float dotRadius;
	private int boardOffsetX;
	private int boardOffsetY;
	/**
	 * Only toGridPoint reads this field, and it divides by it, so touch mapping is valid only
	 * after initLevel has run for the current board.
	 */
	private int cellSize;
	
	/**
	 * 绘制线程
	 */
	private Thread gameThread = null;
	
	/**
	 * On level select this holds the screen point of ACTION_DOWN, used to measure swipe distance.
	 * On the play screens it holds the board cell of ACTION_DOWN.
	 */
	private Point touchDown = new Point(-1, -1);
	/**
	 * The last cell passed to dragTo, so that MOVE events inside the same cell are not forwarded
	 * again. ACTION_UP resets it to (-1, -1), so the first cell of the next drag always counts.
	 */
	private Point lastDrag = new Point(-1, -1);
	/**
	 * Latest touch point for any screen. drawBoard also reads it on the game thread to place the
	 * drag indicator under the finger.
	 */
	private Point touchPos = new Point();
	/**
	 * Set once a horizontal drag on the level grid passes 20 px. The ACTION_UP that ends the swipe
	 * then clears it instead of opening a level.
	 */
	private boolean swipeConsumed = false;
	
	/**
	 * computeTitleSizes sets each size to the first step whose glyph 'b' reaches 1/12, 1/24 or
	 * 1/48 of the screen width. The matching widths act as a rough per-character width when text
	 * is placed.
	 */
	private int titleTextSize = 0;
	private int bodyTextSize = 0;
	private int smallTextSize = 0;
	private int titleTextWidth = 0;
	private int bodyTextWidth = 0;
	private int smallTextWidth = 0;
	/**
	 * Scratch rectangle that measureText and every font-fitting loop overwrite, so read it right
	 * after the call that filled it.
	 */
	private Rect textBounds = new Rect();
	
	/**
	 * Recomputed by computeCellTextSize for the current board size, but only when markers are on;
	 * drawBoard uses them to centre the hex number in an endpoint.
	 */
	private int cellTextSize = 0;
	private int cellTextWidth = 0;
	private int cellTextHeight = 0;
	
	/**
	 * Filled once by fitMarkerText for the sample marker on the settings screen; the
	 * markerTextSize == 0 guard stops any recomputation.
	 */
	private int markerTextSize = 0;
	private int markerTextWidth = 0;
	private int markerTextHeight = 0;
	
	/**
	 * Both dialogs create these lazily and then keep them. The time-up and result dialogs build
	 * them from the same box geometry, so whichever is drawn first fixes the rectangles that
	 * onTouch tests.
	 */
	private Rect okButton = null;
	private Rect quitButton = null;
	
	/**
	 * Set by onTouch and handled once by run: 1 for the first button or, on 240x320, a tap outside
	 * both buttons; 2 for the replay button; 3 for any other tap, which closes the dialog. run
	 * sets it back to 0 after handling.
	 */
	private int pendingAction = 0;
	/**
	 * Indexed by the shown result divided by 2, so results 1, 2 and 4 pick entries 0, 1 and 2.
	 */
	private String[] resultMessages = {"还不错!", "完美!", "干的不错!"};
	/**
	 * Entry 0 labels the button for result 1, entry 2 a solved last level, and entry 1 every other
	 * solve.
	 */
	private String[] resultButtons = {"继续", "下一关", "完成"};
	
	/**
	 * Guards the one-time layout of the play screen's title and button rectangles. run computes
	 * them from icon sizes, so it needs the icons to be decoded first.
	 */
	private boolean hudReady = false;
	private Point hudTitlePos = null;
	/**
	 * A tap inside this rectangle on the play screen does nothing and does not reach the board.
	 */
	private Rect undoRect = null;
	private Rect backRect = null;
	private Rect replayRect = null;
	private Rect forwardRect = null;
	private Rect helpRect = null;
	/**
	 * Refreshed from the board after each ACTION_UP and reset by initLevel. The HUD and the result
	 * checks read these cached values instead of asking the board every frame.
	 */
	private int connectedCount = 0;
	private int moveCount = 0;
	
	/**
	 * levelIndex is 1 to 30 within a group, and groupIndex is 0 to 4. groupIndex * 30 + levelIndex
	 * numbers the level from 1 to 150 and is compared with maxUnlocked. A tap that misses the
	 * level grid stores -1 here.
	 */
	private static int levelIndex = 0;
	private static int groupIndex = 0;
	
	// 开始菜单
	private boolean mainMenuReady = false;
	private Point titlePos = null;
	private Rect[] mainMenuRects = null;
	/**
	 * onTouch maps row i to state 2 + i, so the order must match stateModeMenu, stateTrialMenu and
	 * stateSettings; the fourth row opens the help dialog instead.
	 */
	private final String mainMenuLabels[] = {"普通模式", "竞速模式", "设置", "帮助",};
	
	// 普通模式
	private boolean normalMenuReady = false;
	private Point normalTitlePos = null;
	private Rect[] normalMenuRects = null;
	/**
	 * Row i enters state 201 + i and uses palette[i] and groupProgress[i]. drawLevelScreen picks
	 * its title with (screenState % 200) - 1.
	 */
	private String normalMenuLabels[] = {"简单", "困难", "8x8 方阵", "9x9 方阵", "挑战"};
	private String normalMenuHints[] = {"5x5 至 9x9 方阵", "5x5 至 9x9 方阵", "8x8 方阵", "9x9 方阵", "10x10 至 14x14 方阵"};
	
	// 关卡选择界面
	private boolean levelGridReady = false;
	private Point levelTitlePos = null;
	private Point levelSubtitlePos = null;
	/**
	 * The level grid is 5 columns by 6 rows of gridCell squares with gridGap between them, and
	 * cellAt and drawLevelScreen both use this layout. At 480 px wide the origin x is 60, the cell
	 * 60 and the gap 15, so column 4 spans x 360 to 420.
	 */
	private int gridOriginX = 0;
	private int gridOriginY = 0;
	private int gridGap = 0;
	private int gridCell = 0;
	/**
	 * Subtitles for each group in modes 1, 2 and 5 (large labels); modes 3 and 4 show a page count
	 * instead.
	 */
	private String smallGroupLabels[] = {"5x5 - 简单", "6x6", "7x7 - 普通", "8x8", "9x9 - 困难"};
	private String largeGroupLabels[] = {"10x10 - 困难", "11x11", "12x12 - 疯狂", "13x13", "14x14 - 自虐"};
	
	/**
	 * Number of passed levels counted in group order, rebuilt by recountUnlocked and advanced by
	 * recordResult. In modes 2 to 4, level n (groupIndex * 30 + levelIndex) can be opened only
	 * when n <= maxUnlocked + 1.
	 */
	private int maxUnlocked = 0;
	
	// 竞速模式
	private boolean trialMenuReady = false;
	private Point trialTitlePos = null;
	private Rect[] trialMenuRects = null;
	/**
	 * Row 0 opens the size picker. Rows 1 to 4 match states 301 to 304 and timeTrialBests[1] to
	 * [4].
	 */
	private String trialMenuLabels[] = {"方阵大小", "30 秒", "1 分钟", "3 分钟", "5 分钟"};
	private String trialSizeLabels[] = {"5x5", "6x6", "7x7", "8x8", "9x9"};
	// 为 stateTrialBase 时显示方阵大小列表
	private static int trialStage = 0;
	// 竞速模式方阵索引, 初始为特殊值
	private int trialGroup = 0, lastTrialGroup = -1;
	private boolean timerReady = false;
	private Point timerPos = null;
	/**
	 * Whole seconds. The time left is trialLimitSec minus the seconds since trialStartSec; when it
	 * goes below 0 it is clamped to 0 and timeUp is set.
	 */
	private long trialStartSec = 0, trialLimitSec = 0;
	/**
	 * Boards completed in the current timed run; it is zeroed each time the clock restarts.
	 */
	private int trialWins = 0;
	private boolean timeUp = false;
	/**
	 * Cleared when a trial starts or replay is pressed. The next frame with playing true then
	 * restarts the clock and the win count.
	 */
	private boolean timerStarted = false;
	
	// 设置
	private boolean settingsReady = false;
	private Point settingsTitlePos = null;
	private Rect[] settingsRects = null;
	/**
	 * Row i matches settingsRects[i]. For row 0 entry 0 shows while sound is on; for row 1 entry 1
	 * shows while markers are on.
	 */
	private String settingsLabels[][] = {
			{"音效 开", "音效 关"}, 
			{"标记 关", "标记 开"}, 
			{"重置游戏"}};
	
	/**
	 * Loaded by run from settings row _id 0 (item0 and item1) and written back by saveSettings(0,
	 * 0).
	 */
	private boolean soundOn = true;
	private boolean markersOn = false;
	
	/**
	 * drawBoard adds one for every cell drawn with a pipe shape, and the caller resets it after
	 * use, so it counts the filled cells of a single frame. The HUD turns it into a percentage,
	 * and the trial screen compares it with boardSize squared.
	 */
	private int connectedPoints = 0;
	
	/**
	 * One Paint shared by all drawing. Every helper resets it first, so a caller sets again any
	 * attribute it needs after calling a helper.
	 */
	private Paint paint = new Paint();
	
	/**
	 * Decoded in run before the loop starts; the drawing code expects all of them to be non-null.
	 */
	private Bitmap forwardIcon = null;
	private Bitmap backIcon = null;
	private Bitmap replayIcon = null;
	private Bitmap helpIcon = null;
	private Bitmap lockIcon = null;
	private Bitmap soundOffIcon = null;
	private Bitmap soundOnIcon = null;
	private Bitmap notStaredIcon = null;
	private Bitmap staredIcon = null;
	private Bitmap timeIcon = null;
	private Bitmap undoIcon = null;
	private Bitmap winIcon = null;
	private Bitmap removeRecIcon = null;
	
	/**
	 * 记录竞速模式至今最佳的成绩, 第一项标记方阵大小<p>
	 * [0]  方阵索引<br>
	 * [1]  30秒最大连线数<br>
	 * [2] 1分钟最大连线数 <br>
	 * [3] 3分钟最大连线数 <br>
	 * [4] 5分钟最大连线数 <br>
	 */
	private int[] timeTrialBests = new int[5];
	
	/**
	 * 当前关卡的最少步数记录
	 */
	int bestScore = 0;
	
	/**
	 * Thirty levels fit one int mask in bits 0 to 29, so a fully passed group is 0x3fffffff.
	 */
	private final int levelsPerGroup = 30;
	
	/**
	 * Opened lazily by whichever method needs it first, on either thread. surfaceDestroyed closes
	 * it and sets it to null, so the next use reopens it.
	 */
	SQLiteDatabase db = null;
	
	/**
	 * 普通模式各组的通关进度
	 */
	int groupProgress[] = new int[5];
	
	/**
	 * Used by both the help dialog and the reset confirmation built in onTouch.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogClickListener(this);
	
	/**
	 * Text sizes are computed first, from the static screen size current at this point. The holder
	 * callback and the touch listener are both this object. The game thread is not started here
	 * but in surfaceCreated.
	 */
	public GamePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		computeTitleSizes();
		
		this.context = context;
		surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setOnTouchListener(this);
        setLongClickable(true);
        requestFocus();
        setFocusableInTouchMode(true);
        
		music = MediaPlayer.create(this.context, R.raw.match);
        
        soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        
        if (this.dbHelper == null) {
        	dbHelper = new DbHelper(this, context, "cpcross");
        }
        
        screenState = stateInit;
	}
	
	/**
	 * Measures the tight glyph bounds of text, not its advance width, so side bearings are left
	 * out.
	 */
	private int measureText(Paint paint, String text, boolean width) {
		paint.getTextBounds(text, 0, text.length(), textBounds);
		if (width) {
			return textBounds.width();
		} else {
			return textBounds.height();
		}
	}

	/**
	 * 根据点击的坐标位置确定关卡编号
	 * @param touch 点击在屏幕上的坐标位置
	 * @return 关卡编号 (1 ~ 30), 点不在任何关卡格子中时返回 -1
	 */
	private int cellAt(Point touch) {
		// Scans row by row, so the level is row * 5 + column + 1. With the 480x800 layout (origin
		// 60, 150, cell 60, gap 15) a tap at (370, 200) is in row 0, column 4, so level 5; a tap
		// in a gap returns -1.
		int level = 1;
		Rect target = new Rect();
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				target.left = gridOriginX + (gridCell + gridGap) * j;
				target.top = gridOriginY + (gridCell + gridGap) * i;
				target.right = target.left + gridCell;
				target.bottom = target.top + gridCell;
				if (target.contains(touch.x, touch.y)) {
					return level;
				}
				level++;
			}
		}
		return -1;
	}
	
	/**
	 * Back on the main menu only clears running, which ends the loop, and returns false so the
	 * system still handles the key. On any other screen goBack runs and the key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (screenState == stateInit) {
				// 退出游戏
				running = false;
			} else {
				this.goBack();
				consumed = true;
			}
		}
		return consumed;
	}
	
	/**
	 * 根据触摸点的坐标位置得到棋盘坐标位置, 超过边界时返回null
	 * @param x 触摸点X坐标
	 * @param y 触摸点Y坐标
	 * @return 对应的棋盘坐标
	 */
	private Point toGridPoint(int x, int y) {
		Point grid = null;
		// Returns null above or below the board square. Example: cellSize 68 and offsets 2 and 160
		// map touch (100, 300) to cell (1, 2).
		if (y < boardOffsetY || y > boardOffsetY + screenWidth) {
			// nothing
		} else {
			// Only y is range-checked. Integer division truncates toward zero, so x from offsetX
			// up to offsetX + cellSize - 1 maps to column 0.
			grid = new Point((x - boardOffsetX) / cellSize, (y - boardOffsetY) / cellSize);
		}
		return grid;
	}
	
	/**
	 * 根据关卡参数初始化关卡
	 * 如果要重玩当前关卡需要设置playing为false来重新初始化该关卡
	 */
	private void initLevel() {
		if (puzzle == null) {
			puzzle = new PuzzleLoader(assets);
		}
		// The loader object is shared by all modes, so its mode is set again before every load.
		puzzle.mode = modeIndex;
		puzzle.load(groupIndex, levelIndex);
		// 取出关卡尺寸，并据此计算方格尺寸
		boardSize = puzzle.size;
		// cellSize is the whole-pixel side that fits the screen width, and the leftover pixels are
		// split as offsetX. The board is a screenWidth square centred vertically. Example: 480x800
		// at size 7 gives cellSize 68, offsetX 2 and offsetY 160.
		// 计算方格大小, 即边长
		int cellSize = screenWidth / boardSize;
		// 以屏幕宽度为准,即水平居中
		int offsetX = (screenWidth - boardSize * cellSize) / 2;
		int offsetY = (screenHeight - screenWidth) / 2;
		// toGridPoint subtracts each offset from its own coordinate.
		boardOffsetX = offsetX;
		boardOffsetY = offsetY;
		this.cellSize = cellSize;
		
		// halfCell centres the endpoint circles. The dot radius below is three eighths of the cell
		// with the eighth truncated first: cellSize 68 gives 68 >> 3 = 8, so a radius of 24.
		halfCell = cellSize / 2.0f;
		// 点半径
		dotRadius = (cellSize >> 3) * 3;
		// The outer index i sets left, so the first index is the column and cellRects[x][y]
		// matches the (x, y) from toGridPoint.
		cellRects = new Rect[boardSize][boardSize];
		for (int i = 0; i < boardSize; i++) {
			for (int j = 0; j < boardSize; j++) {
				int left = i * cellSize + offsetX;
				int top = j * cellSize + offsetY;
				cellRects[i][j] = new Rect(left, top, left + cellSize, top + cellSize);
			}
		}
		
		if (board == null) {
			board = new PipeBoard();
		}
		// The board is reset to the new size and pair count before connectPair and fixCell place
		// anything on it.
		board.startGame(boardSize, puzzle.pairCount);
		// 取出每组点的预设路径的两个端点
		int[][] paths = puzzle.getPaths();
		for (int i = 0; i < puzzle.pairCount; i++) {
			// Path cells are stored as row * size + column, and only the two ends of each path are
			// passed on. With size 7, cell 23 is column 2, row 3.
			int x1 = paths[i][0] % boardSize, y1 = paths[i][0] / boardSize;
			int x2 = paths[i][paths[i].length - 1] % boardSize, y2 = paths[i][paths[i].length - 1] / boardSize;
			board.connectPair(x1, y1, x2, y2);
		}
		
		// 将所有固定点设置为锁定状态
		for (int i = 0; i < puzzle.fixedCells.length; i++) {
			int x = puzzle.fixedCells[i] % boardSize, y = puzzle.fixedCells[i] / boardSize;
			board.fixCell(x, y);
		}
		
		// 查询最佳记录
		bestScore = 0;
		// Bit levelIndex - 1 of the group masks. The saved best is read only for a level passed
		// without a star: a starred level shows the star, and a new level has no record.
		int bit = 1 << (levelIndex - 1);
		if ((starBits[groupIndex] & bit) == 0 
				&& (completeBits[groupIndex] & bit) == bit) {
			bestScore = 0;
			if (db == null) {
				db = dbHelper.getWritableDatabase();
			}
			// 检查是否有该关卡的记录
			String sql = "SELECT bestscore FROM scores WHERE _id = " + encodeLevelKey(previousState);
			// The key comes from encodeLevelKey(previousState). On the play screen previousState
			// is the level-select state, so the key includes the mode.
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() == 0) {
				bestScore = 0;
			} else {
				cursor.moveToFirst();
				bestScore = cursor.getInt(0);
			}
			cursor.close();
		}
		
		// Cleared before playing is set, so the first frame of the new level starts with no
		// result, no dismissals and zero counters.
		pendingResult = 0;
		dismissedMask = 0;
		moveCount = 0;
		connectedCount = 0;
		
		playing = true;
	}
	
	/**
	 * Used for forward moves; goBack sets both fields itself. Keeping the old state lets run
	 * detect the change on its next pass.
	 */
	private void changeState(int newState) {
		previousState = screenState;
		screenState = newState;
	}
	
	/**
	 * 在音效开启时播放音效
	 * @param soundId
	 * @param volume
	 */
	private void playSound(int soundId, float volume) {
		// All sound effects go through here, so the sound setting silences every one of them; the
		// background music is started and paused elsewhere.
		if (!soundOn) {
			return;
		}
		soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
	}
	
	/**
	 * 清空普通模式的全部记录
	 */
	static void resetProgress(GamePanel panel) {
		// After the tables are emptied, each group's zero is written to settings row 200 through
		// saveSettings, then the masks and the cached best score are cleared.
		if (panel.db == null) {
			panel.db = panel.dbHelper.getWritableDatabase();
		}
		// Only normal-mode tables and the progress row of settings are cleared and timetrial is
		// left intact, as the dialog states. The in-memory masks and progress are zeroed to match.
		String[] sqls = {"DELETE FROM stars", "DELETE FROM completes", "DELETE FROM scores"};
		for (int i = 0; i < sqls.length; i++) {
			panel.db.execSQL(sqls[i]);
		}
		panel.groupProgress[0] = panel.groupProgress[1] = panel.groupProgress[2] 
				= panel.groupProgress[3] = panel.groupProgress[4] = 0;
		for (int i = 0; i < panel.groupProgress.length; i++) {
			panel.saveSettings(panel.stateGroupBase, i);
		}
		starBits[0] = starBits[1] = starBits[2] = starBits[3] = starBits[4] = 0;
		completeBits[0] = completeBits[1] = completeBits[2] = completeBits[3] = completeBits[4] = 0;
		panel.bestScore = 0;
	}
	
	/**
	 * Plays at volume 0.9 through playSound, so the sound setting applies.
	 */
	static void playDialogSound(GamePanel panel, int soundId) {
		panel.playSound(soundId, 0.9f);
	}
	
	/**
	 * 绘制主菜单
	 * @param c
	 */
	private void drawMainMenu(Canvas c) {
		paint.reset();
		paint.setAntiAlias(true);
		
		if (!mainMenuReady) {
			// 计算区域大小
			int eighth = screenWidth / 8;
			// The screen is split into eighths across and 32 rows down. At 800 px high a row is 25
			// px and the title baseline sits at y 200.
			int row = screenHeight / 32;
			// 计算LOGO文字的位子
			if (titlePos == null) {
				titlePos = new Point();
			}
			paint.setTextSize(titleTextSize);
			int width = measureText(paint, "cross1", true);
			titlePos.set((screenWidth - width) / 2, row * 8);
			
			if (mainMenuRects == null) {
				mainMenuRects = new Rect[mainMenuLabels.length];
			}
			int lastRow = 9;
			for (int i = 0; i < mainMenuRects.length; i++) {
				if (mainMenuRects[i] == null) {
					mainMenuRects[i] = new Rect();
				}
				
				mainMenuRects[i].left = eighth * 2;
				mainMenuRects[i].right = eighth * 6;
				// One empty row goes before item 2. At 800 px high the four items cover rows 9 to
				// 12, 12 to 15, 16 to 19 and 19 to 22, that is y 225 to 550.
				if (i == 2 || i == 4) {
					lastRow++;
				}
				mainMenuRects[i].top = row * lastRow;
				mainMenuRects[i].bottom = mainMenuRects[i].top + row * 3;
				lastRow += 3;
			}
			
			mainMenuReady = true;
		}
		
		// 绘制标题
		paint.setTextSize(titleTextSize);
		
		// Each letter of the title gets its own colour, and its x is moved right by the measured
		// width of the letters before it.
		paint.setColor(palette[0]);
		c.drawText("c", titlePos.x, titlePos.y, paint);
		paint.setColor(palette[1]);
		c.drawText("r", titlePos.x + measureText(paint, "c", true), titlePos.y, paint);
		paint.setColor(palette[2]);
		c.drawText("o", titlePos.x + measureText(paint, "cr", true), titlePos.y, paint);
		paint.setColor(palette[3]);
		c.drawText("s", titlePos.x + measureText(paint, "cro", true), titlePos.y, paint);
		paint.setColor(palette[4]);
		c.drawText("s", titlePos.x + measureText(paint, "cros", true), titlePos.y, paint);
		paint.setColor(palette[0]);
		c.drawText("!", titlePos.x + measureText(paint, "cross", true), titlePos.y, paint);
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(bodyTextSize);
		for (int i = 0; i < mainMenuRects.length; i++) {
			// Labels start half a title glyph right of the title's x, with the baseline a quarter
			// of the button height above its bottom.
			c.drawText(mainMenuLabels[i], titlePos.x + titleTextWidth / 2, 
					mainMenuRects[i].bottom - mainMenuRects[i].height() / 4, paint);
		}
		
		// 从设置界面返回时保存设置
		if (previousState == stateSettings) {
			// goBack from settings leaves previousState at stateSettings. Saving here and then
			// setting previousState to screenState makes the save happen once per return.
			saveSettings(0, 0);
			previousState = screenState;
		}
	}
	
	/**
	 * 绘制一个格子里的管道和连接处的小圆
	 * @param canvas 画布
	 * @param src 格子的状态值
	 * @param cell 当前单元
	 * @param directions 和当前格子连接的方位
	 * @param paint 绘图设置 
	 */
	private static void drawCellShape(Canvas canvas, int src, Rect cell, int directions, Paint paint) {
		// Bits 0x0100, 0x0200, 0x0400 and 0x0800 draw the upper, lower, left and right half-arm.
		// Exactly up plus down, or left plus right, is drawn as one straight bar; other mixes draw
		// arms from the centre plus a joint circle, unless src has 0x1000. A 64 px cell gives a
		// gap of 20, a bar 24 wide and a joint radius of 12.
		float gap = cell.width() / 16.0f * 5, radius = cell.width() / 16.0f * 3;
		if (directions == 0x0300) {
			// 上下贯通
			canvas.drawRect(cell.left + gap, cell.top, cell.right - gap, cell.bottom, paint);
		} else if (directions == 0x0c00) {
			// 左右贯通
			canvas.drawRect(cell.left, cell.top + gap, cell.right, cell.bottom - gap, paint);
		} else {
			if ((directions & 0x0100) == 0x0100) {
				canvas.drawRect(cell.left + gap, cell.top, cell.right - gap, cell.centerY(), paint);
			}
			if ((directions & 0x0200) == 0x0200) {
				canvas.drawRect(cell.left + gap, cell.centerY(), cell.right - gap, cell.bottom, paint);
			}
			if ((directions & 0x0400) == 0x0400) {
				canvas.drawRect(cell.left, cell.top + gap, cell.centerX(), cell.bottom - gap, paint);
			}
			if ((directions & 0x0800) == 0x0800) {
				canvas.drawRect(cell.centerX(), cell.top + gap, cell.right, cell.bottom - gap, paint);
			}
			if ((src & 0x1000) != 0x1000) {
				canvas.drawCircle(cell.centerX(), cell.centerY(), radius, paint);
			}
		}
	}
	
	/**
	 * 切换到上一关或下一关
	 * @return 切换成功与否
	 */
	private boolean changeLevel(boolean back) {
		// Steps one level across the 5 groups of 30, wrapping into the next or previous group. It
		// returns false at level 1 of group 0 going back, or at level 30 of group 4 going forward,
		// without changing anything. Callers set playing = !changed, so a successful move triggers
		// initLevel.
		boolean changed = true;
		if (back) {
			if (levelIndex != 1) {
				levelIndex--;
				playSound(soundDrop, 0.8f);
			} else if (groupIndex > 0) {
				groupIndex--;
				levelIndex = levelsPerGroup;
				playSound(soundDrop, 0.8f);
			} else {
				changed = false;
			}
		} else {
			if (levelIndex != levelsPerGroup) {
				levelIndex++;
				playSound(soundDrop2, 0.8f);
			} else if (groupIndex < 4) {
				groupIndex++;
				levelIndex = 1;
				playSound(soundDrop2, 0.8f);
			} else {
				changed = false;
			}
		}
		return changed;
	}
	
	/**
	 * 记录当前关卡胜利情况
	 */
	private void recordResult() {
		// Only results 2 and 4 do anything. Both first advance maxUnlocked when this level is
		// exactly the next one to unlock, capped at 150.
		int bit = 1 << (levelIndex - 1);
		if (pendingResult == 2) {
			if (groupIndex * levelsPerGroup + levelIndex == maxUnlocked + 1 
					&& maxUnlocked < 5 * levelsPerGroup) {
				maxUnlocked++;
			}
			// 第一次拿到星级
			if ((starBits[groupIndex] & bit) == 0) {
				// saveProgress is keyed by previousState, which run sets to the level-select state
				// before it calls here.
				starBits[groupIndex] |= bit;
				saveProgress(previousState);
			}
		} else if (pendingResult == 4) {
			// A starred level skips both the completion mark and the score record.
			if (groupIndex * levelsPerGroup + levelIndex == maxUnlocked + 1 
					&& maxUnlocked < 5 * levelsPerGroup) {
				maxUnlocked++;
			}
			// 先判断是否已获得星级
			if ((starBits[groupIndex] & bit) == 0) {
				// 判断是否是第一次通过
				if ((completeBits[groupIndex] & bit) == 0) {
					// 第一次通过,保存记录
					completeBits[groupIndex] |= bit;
					saveProgress(previousState);
				}
				if (db == null) {
					db = dbHelper.getWritableDatabase();
				}
				int encoded = encodeLevelKey(previousState);
				// 查询该关卡的最少步数
				String sql = "SELECT bestscore FROM scores WHERE _id = " + encoded;
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor.getCount() == 0) {
					sql = "INSERT INTO scores (_id, bestScore) VALUES (" 
							+ encoded + ", " + board.getMoves() + ")";
					// 第一次插入数据
					db.execSQL(sql);
				} else {
					cursor.moveToFirst();
					// The count stored comes from board.getMoves; a new row is always inserted,
					// and an existing row is replaced only when its value is larger than
					// moveCount.
					if (cursor.getInt(0) > moveCount) {
						sql = "UPDATE scores SET bestscore = " + board.getMoves() + " WHERE _id = " + encoded;
						db.execSQL(sql);
					}
				}
				// 关闭游标
				cursor.close();
			}
		}
	}
	
	/**
	 * 计算设置界面中标记示例文字的字号
	 * @param height 标记圆的直径
	 */
	private void fitMarkerText(int height) {
		// Tries sizes 10 to 398 in steps of 2 and takes the first whose 'a' is at least 5/8 of the
		// marker diameter tall. A diameter of 56 gives a target of 35 px.
		if (markerTextSize == 0) {
			height = height / 8 * 5; 
			paint.reset();
			for (int i = 10; i < 400; i+=2) {
				paint.setTextSize(i);
				// 只考虑高度
				paint.getTextBounds("a", 0, 1, textBounds);
				if (height <= textBounds.height()) {
					markerTextSize = i;
					markerTextWidth = textBounds.width();
					markerTextHeight = textBounds.height();
					break;
				}
			}
		}
	}
	
	/**
	 * 保存设置项
	 * 编号为零表示保存设置, 编号为 200 表示保存对应组的进度
	 * @param code 
	 * @param index
	 */
	private void saveSettings(int code, int index) {
		// Settings row _id 0 holds the sound and marker flags in item0 and item1. Row 200 holds
		// groupProgress, with group i in column item<i>. Any other code runs the lookup and writes
		// nothing.
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		String sql = "SELECT item0, item1, item2, item3, item4 FROM settings WHERE _id = " 
				+ code;
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		if (code == 0) {
			if (count == 0) {
				sql = "INSERT INTO settings (_id, item0, item1) VALUES (0 , ?, ?)";
				db.execSQL(sql, new Object[]{soundOn ? 1 : 0, markersOn ? 1 : 0});
			} else {
				sql = "UPDATE settings SET item0 = ?, item1 = ?  WHERE _id = 0";
				db.execSQL(sql, new Object[]{soundOn ? 1 : 0, markersOn ? 1 : 0});
			}
		} else if (code == stateGroupBase) {
			if (count == 0) {
				// The insert sets only item<index>; after that the row exists and each later call
				// updates one column.
				sql = "INSERT INTO settings" 
						+ "(_id, item" + index + ") VALUES(" + stateGroupBase + ", " 
						+ groupProgress[index] + ")";
				db.execSQL(sql);
			} else {
				sql = "UPDATE settings SET item" + index + " = " 
						+ groupProgress[index] + " WHERE _id = " + stateGroupBase;
				db.execSQL(sql);
			}
		}
	}
	
	/**
	 * 绘制普通模式菜单
	 * @param c
	 */
	private void drawNormalMenu(Canvas c) {
		paint.reset();
		paint.setAntiAlias(true);
		
		if (!normalMenuReady) {
			// Rows are two sixteenths of the height tall, starting at the third. At 800 px high
			// the five rows span y 150 to 250, 250 to 350, up to 550 to 650.
			int eight = screenWidth / 8;
			int sixteenth = screenHeight / 16;
			// 计算标题位置
			if (normalTitlePos == null) {
				normalTitlePos = new Point();
			}
			normalTitlePos.set(eight, sixteenth * 2);
			
			if (normalMenuRects == null) {
				normalMenuRects = new Rect[normalMenuLabels.length];
			}
			
			int lastRow = 3;
			for (int i = 0; i < normalMenuRects.length; i++) {
				if (normalMenuRects[i] == null) {
					normalMenuRects[i] = new Rect();
				}
				normalMenuRects[i].set(eight, sixteenth * lastRow, 
						screenWidth - eight, (lastRow + 2) * sixteenth);
				lastRow += 2;
			}
			
			normalMenuReady = true;
		}
		
		// 页眉区域
		paint.setColor(Color.WHITE);
		paint.setTextSize(titleTextSize);
		c.drawText("普通模式", normalTitlePos.x, normalTitlePos.y, paint);
		int height = screenHeight / 16;
		for (int i = 0; i < normalMenuRects.length; i++) {
			// 绘图模式标题
			paint.setColor(palette[i]);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(bodyTextSize);
			c.drawText(normalMenuLabels[i], normalMenuRects[i].left, 
					normalMenuRects[i].centerY(), paint);
			
			// 未解锁的模式绘制锁头
			if ((i == 2 && isMediumLocked()) ||
					(i == 3 && isHardLocked())) {
				// The lock is scaled into a square half the row height wide at the row's upper
				// right.
				c.drawBitmap(lockIcon, 
						new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), 
						new Rect(normalMenuRects[i].right - normalMenuRects[i].height() / 2, 
								normalMenuRects[i].centerY() - normalMenuRects[i].height() / 2, 
								normalMenuRects[i].right, 
								normalMenuRects[i].centerY()), 
								new Paint(Paint.FILTER_BITMAP_FLAG));
			}
			// 绘制提示信息
			paint.setTextSize(smallTextSize);
			paint.setColor(Color.GRAY);
			c.drawText(normalMenuHints[i], normalMenuRects[i].left, 
					normalMenuRects[i].bottom - height / 4, paint);
			
			// 绘制进度
			paint.setColor(Color.WHITE);
			// Right-aligns "n/150" by moving left one small-glyph width per character: 5 for
			// "9/150", 6 for "42/150", 7 for "150/150".
			int column = groupProgress[i] < 10 ? 5 : (groupProgress[i] < 100 ? 6 : 7);
			c.drawText(groupProgress[i] + "/150", 
					normalMenuRects[i].right - column * smallTextWidth, 
					normalMenuRects[i].bottom - height / 4, paint);
			
			// 绘制底边框
			paint.setColor(Color.CYAN);
			paint.setAlpha(150);
			c.drawLine(normalMenuRects[i].left, normalMenuRects[i].bottom, 
					normalMenuRects[i].right, normalMenuRects[i].bottom, paint);
		}
	}
	
	/**
	 * 将模式编码和关卡索引编码成单个编号索引
	 * @return
	 */
	private static int encodeLevelKey(int modeState) {
		// The low 8 bits hold the level number 1 to 150, and bits 8 and up hold the mode taken
		// from the state code modulo 200. State 203, group 1, level 4 gives 34 | (3 << 8) = 802.
		return (groupIndex * 30 + levelIndex) | ((modeState % 200) << 8);
	}
	
	/**
	 * Leaving play clears playing so that coming back builds a fresh board. previousState becomes
	 * statePlay, which is how run knows to record the result on return. Leaving a trial sets
	 * previousState to that trial state, which makes run save the bests.
	 */
	private void goBack() {
		if (screenState == statePlay) {
			if (playing) {
				playing = false;
			}
			screenState = previousState;
			previousState = statePlay;
		} else if (screenState >= stateGroup1 
				&& screenState <= stateGroup5) {
			previousState = screenState;
			// 返回模式界面
			screenState = stateModeMenu;
		} else if (screenState >= stateTrial1 
				&& screenState <= stateTrial4) {
			playing = false;
			previousState = screenState;
			screenState = stateTrialMenu;
		} else if (screenState == stateModeMenu || screenState == stateTrialMenu 
				|| screenState == stateSettings 
				|| screenState == stateReserved5 || screenState == stateReserved6) {
			previousState = screenState;
			screenState = stateInit;
		}
	}
	
	/**
	 * 绘制关卡选择画面, 当前组由 {@link #groupIndex} 决定
	 * @param c
	 */
	private void drawLevelScreen(Canvas c) {
		paint.reset();
		paint.setAntiAlias(true);
		
		Point barExtent = null;
		if (!levelGridReady) {
			int widthSixteenth = screenWidth / 16;
			int sixteenth = screenHeight / 16;
			
			if (levelTitlePos == null) {
				levelTitlePos = new Point();
			}
			levelTitlePos.set(widthSixteenth * 2, sixteenth);
			
			if (levelSubtitlePos == null) {
				levelSubtitlePos = new Point();
			}
			levelSubtitlePos.set(widthSixteenth * 2, sixteenth * 2 + sixteenth / 2);
			
			gridOriginX = widthSixteenth * 2;
			gridOriginY = sixteenth * 3;
			gridCell = widthSixteenth * 2;
			gridGap = widthSixteenth / 2;
			
			levelGridReady = true;
		}
		
		// 绘制标题
		paint.setColor(palette[(screenState % stateGroupBase) - 1]);
		paint.setTextSize(bodyTextSize);
		c.drawText(normalMenuLabels[(screenState % stateGroupBase) - 1], 
				levelTitlePos.x, levelTitlePos.y, paint);
		// 绘制副标题
		paint.setColor(Color.LTGRAY);
		paint.setTextSize(bodyTextSize / 4.0f * 3.0f);
		String label = "";
		switch (screenState) {
		case stateGroup1:
		case stateGroup2:
			label = smallGroupLabels[groupIndex];
			break;
		case stateGroup3:
		case stateGroup4:
			label = "关卡 - " + (groupIndex + 1) + "/5";
			break;
		case stateGroup5:
			label = largeGroupLabels[groupIndex];
			break;
		}
		c.drawText(label, 
				levelSubtitlePos.x, levelSubtitlePos.y, paint);
		paint.setStyle(Paint.Style.STROKE);
		// 绘制方阵
		Rect rect = new Rect();
		// 关卡编号尺寸
		int numberWidth = measureText(paint, "8", true);
		int numberHeight = measureText(paint, "8", false);
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				paint.setColor(palette[groupIndex]);
				rect.left = gridOriginX + (gridCell + gridGap) * j;
				rect.top = gridOriginY + (gridCell + gridGap) * i;
				rect.right = rect.left + gridCell;
				rect.bottom = rect.top + gridCell;
				
				c.drawRect(rect, paint);
				
				// Bit i * 5 + j is level i * 5 + j + 1, the same numbering cellAt uses.
				int index = i * 5 + j;
				int bit = 1 << index;
				int level = index + 1;
				// A starred level shows only the star, with no lock and no number. A level passed
				// without a star gets the plain icon and still goes through the lock check.
				if ((starBits[groupIndex] & bit) == bit) {
					c.drawBitmap(staredIcon, 
							new Rect(0, 0, staredIcon.getWidth(), staredIcon.getHeight()), 
							rect, new Paint(Paint.FILTER_BITMAP_FLAG));
					continue;
				} else {
					if ((completeBits[groupIndex] & bit) == bit) {
						c.drawBitmap(notStaredIcon, 
								new Rect(0, 0, notStaredIcon.getWidth(), notStaredIcon.getHeight()), 
								rect, new Paint(Paint.FILTER_BITMAP_FLAG));
					}
				}
				// 未解锁的关卡绘制锁头, 否则显示关卡编号
				if (screenState == stateGroup2) {
					// Index groupIndex * 30 + i * 5 + j is the level number minus one. With
					// maxUnlocked 7 in group 0, level 8 (index 7) is open and level 9 (index 8) is
					// locked.
					if (groupIndex * levelsPerGroup + i * 5 + j > maxUnlocked) {
						// 绘制锁头
						c.drawBitmap(lockIcon, 
								new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), 
								rect, new Paint(Paint.FILTER_BITMAP_FLAG));
						continue;
					}
				} else if (screenState == stateGroup3) {
					// Mode 3 locks the whole grid until mode 2 has all 150 levels passed, and mode
					// 4 also needs mode 3; once unlocked they use the same per-level rule as mode
					// 2.
					if (isMediumLocked()) {
						// 绘制锁头
						c.drawBitmap(lockIcon, 
								new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), 
								rect, new Paint(Paint.FILTER_BITMAP_FLAG));
						continue;
					} else {
						if (groupIndex * levelsPerGroup + i * 5 + j > maxUnlocked) {
							// 绘制锁头
							c.drawBitmap(lockIcon, 
									new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), 
									rect, new Paint(Paint.FILTER_BITMAP_FLAG));
							continue;
						}
					}
				} else if (screenState == stateGroup4) {
					if (isHardLocked()) {
						// 绘制锁头
						c.drawBitmap(lockIcon, 
								new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), 
								rect, new Paint(Paint.FILTER_BITMAP_FLAG));
						continue;
					} else {
						if (groupIndex * levelsPerGroup + i * 5 + j > maxUnlocked) {
							// 绘制锁头
							c.drawBitmap(lockIcon, 
									new Rect(0, 0, lockIcon.getWidth(), lockIcon.getHeight()), rect, 
									new Paint(Paint.FILTER_BITMAP_FLAG));
							continue;
						}
					}
				}
				paint.setColor(Color.WHITE);
				// Two-digit numbers move left by one more glyph width to stay roughly centred.
				if (level < 10) {
					c.drawText("" + level, rect.left + (rect.width() - numberWidth) / 2, 
							rect.bottom - (rect.height() - numberHeight) / 2, paint);
				} else {
					c.drawText("" + level, rect.left + (rect.width() - 2 * numberWidth) / 2, 
							rect.bottom - (rect.height() - numberHeight) / 2, paint);
				}
			}
		}
		
		// 绘制底部的组指示条
		int row = rect.bottom + gridGap + 3;
		// rect still holds the last square drawn, in the bottom row, so the bar sits just under
		// the grid. On 240x320 it is thinner and closer.
		if (screenWidth == 240 && screenHeight == 320) {
			row = rect.bottom + 4;
			barExtent = new Point(2, 2);
		} else {
			barExtent = new Point(3, 3);
		}
		// 指示条分成5份, 每份对应一组
		int width = (screenWidth - levelSubtitlePos.x * 2) / 5;
		// The line between the subtitle margins is cut into five equal slots, and slot groupIndex
		// is filled. At 480 px wide the margins are 60 and a slot is 72, so group 2 covers x 204
		// to 276.
		paint.setColor(Color.WHITE);
		c.drawLine(levelSubtitlePos.x, row, 
				screenWidth - levelSubtitlePos.x, row, paint);
		
		paint.setColor(palette[groupIndex]);
		paint.setStyle(Paint.Style.FILL);
		// 高亮当前组
		c.drawRect(levelSubtitlePos.x + width * groupIndex, row - barExtent.x, 
				levelSubtitlePos.x + width * (groupIndex + 1), row + barExtent.y, paint);
	}
	
	/**
	 * 根据屏幕宽度计算标题、正文和小字的字号
	 */
	private void computeTitleSizes() {
		// Tries sizes 10, 12, and so on up to 398, keeping for each target the first where 'b' is
		// at least that wide. At 480 px the targets are 40, 20 and 10. A size already found is
		// never replaced, and one never reached stays 0.
		int titleTarget = screenWidth / 12, bodyTarget = screenWidth / 24;
		int smallTarget = screenWidth / 48;
		paint.reset();
		for (int i = 10; i < 400; i+=2) {
			paint.setTextSize(i);
			// 只考虑宽度
			paint.getTextBounds("b", 0, 1, textBounds);
			if (titleTarget <= textBounds.width() && titleTextSize == 0) {
				titleTextSize = i;
				titleTextWidth = textBounds.width();
			}
			if (bodyTarget <= textBounds.width() && bodyTextSize == 0) {
				bodyTextSize = i;
				bodyTextWidth = textBounds.width();
			}
			if (smallTarget <= textBounds.width() && smallTextSize == 0) {
				smallTextSize = i;
				smallTextWidth = textBounds.width();
			}
			if (titleTextSize != 0 && bodyTextSize != 0 && smallTextSize != 0) {
				// no need to do more
				break;
			}
		}
	}
	
	/**
	 * 保存当前模式的关卡进度至数据库中,执行更新或添加记录
	 * @param state
	 */
	private void saveProgress(int state) {
		// One row per mode, keyed by its level-select state, holds all five groups' masks. Only
		// the stars count decides between insert and update, so the stars and completes tables
		// gain their rows together, as here and in loadProgress.
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		
		String sql1 = "SELECT star0, star1, star2, star3, star4 FROM stars WHERE _id = " + state;
		String sql2 = "SELECT ok0, ok1, ok2, ok3, ok4 FROM completes WHERE _id = " + state;
		Cursor cursor = db.rawQuery(sql1, null);
		Cursor cursor2 = db.rawQuery(sql2, null);
		int count = cursor.getCount();
		cursor.close();
		cursor2.close();
		if (count == 0) {
			sql1 = "INSERT INTO stars (_id, star0, star1, star2, star3, star4) VALUES (?, ?, ?, ?, ?, ?)";
			db.execSQL(sql1, new Object[] {state, starBits[0], starBits[1], starBits[2], starBits[3], starBits[4]});
			sql2 = "INSERT INTO completes (_id, ok0, ok1, ok2, ok3, ok4) VALUES (?, ?, ?, ?, ?, ?)";
			db.execSQL(sql2, new Object[] {state, completeBits[0], completeBits[1], completeBits[2], completeBits[3], completeBits[4]});
		} else {
			// Before the completes row is written, the completion bits of starred levels are
			// cleared in memory, so each level is in at most one of the two masks. The insert
			// branch writes the masks as they are.
			sql1 = "UPDATE stars SET star0 = ?, star1 = ?, star2 = ?, star3 = ?, star4 = ? WHERE _id = " + state;
			db.execSQL(sql1, new Object[]{starBits[0], starBits[1], starBits[2], starBits[3], starBits[4]});
			// 更新已通过状态列表
			completeBits[0] &= (~starBits[0]);
			completeBits[1] &= (~starBits[1]);
			completeBits[2] &= (~starBits[2]);
			completeBits[3] &= (~starBits[3]);
			completeBits[4] &= (~starBits[4]);
			sql2 = "UPDATE completes SET ok0 = ?, ok1 = ?, ok2 = ?, ok3 = ?, ok4 = ? WHERE _id = " + state;
			db.execSQL(sql2, new Object[]{completeBits[0], completeBits[1], completeBits[2], completeBits[3], completeBits[4]});
		}
	}

	private void drawTrialMenu(Canvas c) {
		paint.reset();
		paint.setAntiAlias(true);
		
		if (!trialMenuReady) {
			// Same row layout as the normal-mode menu: two sixteenths per row from the third
			// sixteenth.
			int eight = screenWidth / 8;
			int sixteenth = screenHeight / 16;
			// 计算标题位置
			if (trialTitlePos == null) {
				trialTitlePos = new Point();
			}
			trialTitlePos.set(eight, sixteenth * 2);
			
			if (trialMenuRects == null) {
				trialMenuRects = new Rect[trialMenuLabels.length];
			}
			
			// 计算各部分区域
			int lastRow = 3;
			for (int i = 0; i < trialMenuRects.length; i++) {
				if (trialMenuRects[i] == null) {
					trialMenuRects[i] = new Rect();
				}
				trialMenuRects[i].set(eight, sixteenth * lastRow, 
						screenWidth - eight, (lastRow + 2) * sixteenth);
				lastRow += 2;
			}
			
			trialMenuReady = true;
		}
		
		// 标题
		paint.setColor(Color.WHITE);
		paint.setTextSize(titleTextSize);
		c.drawText("竞速模式", trialTitlePos.x, trialTitlePos.y, paint);
		// 菜单区域
		int sixteenth = screenHeight / 16;
		for (int i = 0; i < trialMenuLabels.length; i++) {
			paint.setColor(palette[i]);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(bodyTextSize);
			c.drawText(trialMenuLabels[i], trialMenuRects[i].left, 
					trialMenuRects[i].bottom - sixteenth / 4, paint);
			if (i == 0) {
				// 首个的字号要稍微大一点
				paint.setTextSize(titleTextSize);
			} else {
				paint.setTextSize(bodyTextSize);
			}
			paint.setColor(Color.LTGRAY);
			if (trialStage == stateTrialBase) {
				// 绘制方阵大小列表
				for (int j = 0; j < trialSizeLabels.length; j++) {
					// In the size-picker stage the five sizes are listed one row apart in the
					// right half, each over the row rectangle that onTouch will test. The outer
					// loop then breaks, so only label 0 of the menu is drawn.
					paint.setColor(palette[j]);
					c.drawText(trialSizeLabels[j], trialMenuRects[0].centerX(), 
							trialMenuRects[0].bottom - sixteenth / 4 + trialMenuRects[0].height() * j, paint);
					paint.setColor(Color.CYAN);
					paint.setAlpha(150);
					c.drawLine(trialMenuRects[0].centerX(), 
							trialMenuRects[0].bottom + trialMenuRects[0].height() * j, 
							trialMenuRects[0].right, 
							trialMenuRects[0].bottom + trialMenuRects[0].height() * j, paint);
				}
				break;
			}
			if (i == 0) {
				// Row 0 shows the chosen size name, indexed by timeTrialBests[0]. Rows 1 to 4 show
				// their best count left of the win icon.
				c.drawText(trialSizeLabels[timeTrialBests[0]], 
						trialMenuRects[i].centerX(), 
						trialMenuRects[i].bottom - sixteenth / 4, paint);
			} else {
				c.drawText("" + timeTrialBests[i], 
						trialMenuRects[i].right - winIcon.getWidth() - bodyTextWidth * 3, 
						trialMenuRects[i].bottom - sixteenth / 4, paint);
			}
			if (i != 0) {
				c.drawBitmap(winIcon, 
						trialMenuRects[i].right - winIcon.getWidth(), 
						trialMenuRects[i].bottom - winIcon.getHeight(), paint);
			}
			// 绘制底边框
			paint.setColor(Color.CYAN);
			paint.setAlpha(150);
			c.drawLine(trialMenuRects[i].left, trialMenuRects[i].bottom, 
					trialMenuRects[i].right, trialMenuRects[i].bottom, paint);
		}
	}
	
	/**
	 * 高效计算参数的二进制表示中1的个数
	 * @param in 整形数
	 * @return 参数的二进制表示中1的个数
	 */
	private static int countBits(int in) {
		// Parallel bit count: it adds neighbouring bits, then 2-, 4-, 8- and 16-bit fields. For 11
		// (0b1011) the first step gives 0b0110, fields 1 and 2, and the next gives 3.
		int tmp;
		tmp = (in & 0x55555555) + (in >> 1 & 0x55555555);
		tmp = (tmp & 0x33333333) + (tmp >> 2 & 0x33333333);
		tmp = (tmp & 0x0f0f0f0f) + (tmp >> 4 & 0x0f0f0f0f);
		tmp = (tmp & 0x00ff00ff) + (tmp >> 8 & 0x00ff00ff);
		return (tmp & 0x0000ffff) + (tmp >> 16 & 0x0000ffff);
	}
	
	/**
	 * 计算棋盘格子中标记文字的字号,每次初始化关卡且标记开启时重新计算
	 */
	private void computeCellTextSize() {
		// The target height is 3/8 of a cell. At 480 px wide and size 7: 480 / 7 = 68, 68 / 8 = 8,
		// times 3 = 24 px for the glyph '8'.
		int height = screenWidth / boardSize  / 8 * 3;
		paint.reset();
		for (int i = 10; i < 400; i+=2) {
			paint.setTextSize(i);
			// 只考虑高度
			paint.getTextBounds("8", 0, 1, textBounds);
			if (height <= textBounds.height()) {
				cellTextSize = i;
				cellTextWidth = textBounds.width();
				cellTextHeight = textBounds.height();
				break;
			}
		}
	}
	
	/**
	 * 绘制当前盘面上的图形
	 * 
	 * @param c
	 */
	private void drawBoard(Canvas c) {
		// Nothing is drawn until initLevel has built the current level.
		if (!playing) {
			return;
		}
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		
		// 绘制盘面上的各个格子
		int[][] layout = board.cells;
		for (int x = 0; x < boardSize; x++) {
			for (int y = 0; y < boardSize; y++) {
				// Cell values hold the colour number in the low byte and direction bits in 0x0f00;
				// 0x1000 marks an endpoint. Flags 0x2000 and 0x4000 choose the drawing: with both,
				// only a faded fill; with 0x2000 alone, a faded fill plus the shape; with 0x4000
				// alone, the shape.
				if (layout[x][y] != 0) {
					// 根据配置选择颜色
					paint.setColor(palette[(layout[x][y] & 0x00ff) % palette.length]);
					if ((layout[x][y] & 0x4000) == 0x4000 
							&& (layout[x][y] & 0x2000) == 0x2000) {
						// 只绘制半透明的底色. 被切断的连线在本回合结束时擦除, 不算作已填充的格子
						int alpha = paint.getAlpha();
						paint.setAlpha(100);
						c.drawRect(cellRects[x][y], paint);
						// 将透明度复位
						paint.setAlpha(alpha);
					} else if ((layout[x][y] & 0x2000) == 0x2000) {
						// 半透明的底色加上连接图形
						int alpha = paint.getAlpha();
						paint.setAlpha(100);
						c.drawRect(cellRects[x][y], paint);
						// 将透明度复位
						paint.setAlpha(alpha);
						// 绘制连接图形
						drawCellShape(c, layout[x][y], cellRects[x][y], layout[x][y] & 0x0f00, paint);
						// Each shaped cell adds one per frame; the caller reads the total and
						// resets it after this frame.
						connectedPoints++;
					} else if ((layout[x][y] & 0x4000) == 0x4000) {
						// 只绘制连接图形
						drawCellShape(c, layout[x][y], cellRects[x][y], layout[x][y] & 0x0f00, paint);
						connectedPoints++;
					}
					// 再绘制端点
					if ((layout[x][y] & 0x1000) == 0x1000) {
						// 首先绘制外边球
						c.drawCircle(cellRects[x][y].left + halfCell, 
								cellRects[x][y].top + halfCell, dotRadius, paint);
						// 再绘制内部小球
						paint.setColor(Color.BLACK);
						// dotRadius is a float, so 5/8 of it is not truncated: 24 gives an inner
						// dot of 15.
						c.drawCircle(cellRects[x][y].left + halfCell, 
								cellRects[x][y].top + halfCell, dotRadius / 8 * 5, paint);
						// 以十六进制形式绘制内部小球代表的数字
						if (markersOn) {
							paint.setTextSize(cellTextSize);
							paint.setColor(Color.LTGRAY);
							// Colour numbers up to 15 print one hex digit; larger ones print two
							// and move left by one more glyph width.
							if ((layout[x][y] & 0x00ff) <= 0xf) {
								c.drawText(Integer.toHexString(
										layout[x][y] & 0x00ff).toLowerCase(), 
										cellRects[x][y].left + (cellRects[x][y].width() - cellTextWidth) / 2, 
										cellRects[x][y].bottom - (cellRects[x][y].height() - cellTextHeight) / 2, 
										paint);
							} else {
								c.drawText(Integer.toHexString(
										layout[x][y] & 0x00ff).toLowerCase(), 
										cellRects[x][y].left + (cellRects[x][y].width() - 2 * cellTextWidth) / 2, 
										cellRects[x][y].bottom - (cellRects[x][y].height() - cellTextHeight) / 2, 
										paint);
							}
						}
					}
				}
			}
		}
		
		// 绘制立交桥格子
		HashMap<Integer, Integer> map = board.getCellOverrides();
		// The keys are copied to an array before the loop, and each value is fetched inside it.
		Object[] keys = map.keySet().toArray();
		for (Object key : keys) {
			int index = (Integer) key;
			// Override keys hold the column in bits 8 to 15 and the row in bits 0 to 7, so key
			// 0x0304 is column 3, row 4. Each entry draws a bridge: grey piers, a yellow split
			// line, then any pipe in the value under the same flag rules as ordinary cells.
			int x = (index & 0xff00) >> 8, y = index & 0x00ff;
			int value = map.get(index);
			paint.setColor(Color.GRAY);
			// Piers are a quarter of the cell; after the halving below, the split line stops an
			// eighth of the cell from the top, the centre and the bottom.
			int gap = cellRects[x][y].width() / 4;
			// 绘制桥墩
			c.drawRect(cellRects[x][y].left + 1, cellRects[x][y].top + 1, 
					cellRects[x][y].left + gap, cellRects[x][y].top + gap, paint);
			c.drawRect(cellRects[x][y].left + 1, cellRects[x][y].bottom - gap, 
					cellRects[x][y].left + gap, cellRects[x][y].bottom - 1, paint);
			c.drawRect(cellRects[x][y].left + gap - 2, cellRects[x][y].top + 1, 
					cellRects[x][y].left + gap + 2, cellRects[x][y].bottom - 1, paint);
			c.drawRect(cellRects[x][y].right - gap, cellRects[x][y].top + 1, 
					cellRects[x][y].right, cellRects[x][y].top + gap, paint);
			c.drawRect(cellRects[x][y].right - gap, cellRects[x][y].bottom - gap, 
					cellRects[x][y].right, cellRects[x][y].bottom - 1, paint);
			c.drawRect(cellRects[x][y].right - gap - 2, cellRects[x][y].top + 1, 
					cellRects[x][y].right - gap + 4, cellRects[x][y].bottom - 1, paint);
			// 绘制中间分割线
			gap /= 2;
			paint.setColor(Color.YELLOW);
			c.drawLine(cellRects[x][y].centerX(), 
					cellRects[x][y].top + gap, cellRects[x][y].centerX(), cellRects[x][y].centerY() - gap, paint);
			c.drawLine(cellRects[x][y].centerX(), cellRects[x][y].centerY() + gap, 
					cellRects[x][y].centerX(), cellRects[x][y].bottom - gap, paint);
			// A value of 0 draws the bridge with no pipe over it.
			if (value == 0) {
				continue;
			}
			paint.setColor(palette[(value & 0x00ff) % palette.length]);
			if ((value & 0x4000) == 0x4000 
					&& (value & 0x2000) == 0x2000) {
				// 只绘制半透明的底色
				int alpha = paint.getAlpha();
				paint.setAlpha(100);
				c.drawRect(cellRects[x][y], paint);
				// 将透明度复位
				paint.setAlpha(alpha);
			} else if ((value & 0x2000) == 0x2000) {
				// 半透明的底色加上连接图形
				int alpha = paint.getAlpha();
				paint.setAlpha(100);
				c.drawRect(cellRects[x][y], paint);
				// 将透明度复位
				paint.setAlpha(alpha);
				// 绘制连接图形
				drawCellShape(c, value, cellRects[x][y], value & 0x0f00, paint);
			} else if ((value & 0x4000) == 0x4000) {
				// 只绘制连接图形
				drawCellShape(c, value, cellRects[x][y], value & 0x0f00, paint);
			}
		}
		
		// 一条连线完成时播放音效
		if (board.consumeCompletedFlag()) {
			// When board.consumeCompletedFlag returns true, the bubble sound plays and this frame
			// skips the drag indicator.
			playSound(soundBubble, 0.9f);
			return;
		}
		
		// A type of 0 after the modulo draws no indicator. Otherwise a ring in the current colour,
		// a ninth of the screen width in radius, follows the finger, fainter while board.isBlocked
		// returns true.
		int turnType = board.getCursorType();
		turnType = turnType % palette.length;
		// 在触摸点绘制当前连线的颜色
		if (turnType > 0) {
			paint.setColor(palette[turnType]);
			// 没有合适的半透明颜色，只好指定alpha值
			if (board.isBlocked()) {
				// 目前的移动不可行
				paint.setAlpha(60);
			} else {
				// 目前的移动可行
				paint.setAlpha(150);
			}
			c.drawCircle(touchPos.x, touchPos.y, screenWidth / 9, paint);
			paint.setColor(Color.BLACK);
			paint.setAlpha(150);
			c.drawCircle(touchPos.x, touchPos.y, screenWidth / 16, paint);
		}
	}
	
	/**
	 * 绘制正在拖动的连线经过的格子
	 * @param c
	 */
	private void drawCrossPoints(Canvas c) {
		// Paints a faded square for every cell in the board's pending map. Both callers then draw
		// the board on top.
		paint.reset();
		paint.setAntiAlias(true);
		if (board == null) {
			return;
		}
		// An exception in this loop is logged and the frame goes on; the pending map is read here
		// on the game thread while touch events drive the board on the UI thread.
		try {
			HashMap<Integer, Integer> map = board.getPendingMap();
			Object[] keys = map.keySet().toArray();
			for (Object key : keys) {
				int index = (Integer) key;
				// Pending keys hold the column in bits 4 to 7 and the row in bits 0 to 3, a
				// different layout from the override map: key 0x35 is column 3, row 5.
				int x = (index & 0x00f0) >> 4, y = index & 0x000f;
				Integer value = map.get(index);
				if (value != null) {
					paint.setColor(palette[(value & 0x00ff) % palette.length]);
					int alpha = paint.getAlpha();
					paint.setAlpha(100);
					c.drawRect(cellRects[x][y], paint);
					paint.setAlpha(alpha);
				}
			}
		} catch (Exception e) {
			Log.d(logTag, "drawCrossPoints");
		}
	}
	
	/**
	 * Mode 3 opens only when mode 2 (index 1) has all 150 levels passed.
	 */
	private boolean isMediumLocked() {
		return groupProgress[1] != 150;
	}
	
	/**
	 * Mode 4 needs both mode 2 and mode 3 at 150.
	 */
	private boolean isHardLocked() {
		return groupProgress[1] != 150 
				|| groupProgress[2] != 150;
	}
	
	private void drawGrid(Canvas c) {
		paint.reset();
		paint.setColor(0xffaaaa00);
		// boardSize is 0 until the first level is loaded. After that the cell size and offsets are
		// worked out as in initLevel, so the lines match cellRects.
		if (boardSize == 0) {
			return;
		}
		// 计算方格大小
		int cellSize = screenWidth / boardSize;
		// 以屏幕宽度为准，水平居中
		int offsetX = (screenWidth - boardSize * cellSize) / 2;
		int offsetY = (screenHeight - screenWidth) / 2;
		int offsetXL = offsetX + boardSize * cellSize - 1;
		int offsetYL = offsetY + boardSize * cellSize;
		for (int k = 0; k <= boardSize; k++) {
			// 水平网格线从 offsetX 一直绘制到 offsetX + boardSize * cellSize - 1 止
			c.drawLine(offsetX, offsetY + k * cellSize, offsetXL, offsetY + k * cellSize, paint);
			// 垂直网格线从 offsetY 一直绘制到 offsetY + boardSize * cellSize 止
			if (k == boardSize && offsetX == 0) {
				// 最右一条竖线在屏幕边缘时左移两个像素
				c.drawLine(offsetX + k * cellSize - 2, offsetY, offsetX + k * cellSize - 
						2, offsetYL, paint);
			} else {
				c.drawLine(offsetX + k * cellSize, offsetY, offsetX + k * cellSize, offsetYL, paint);
			}
		}
	}
	
	/**
	 * Adds 30 for each fully passed group in order and stops at the first group that is empty or
	 * partly passed, adding that group's set bits. Group 0 full and 5 levels passed in group 1
	 * gives 35.
	 */
	private void recountUnlocked() {
		// 按组顺序累计已通过的关卡数
		maxUnlocked = 0;
		for (int k = 0; k < starBits.length; k++) {
			int value = starBits[k] | completeBits[k];
			// 0x3fffffff has all 30 level bits set.
			if (value == 0x3fffffff) {
				// 该组全部通过
				maxUnlocked += levelsPerGroup;
			} else if (value == 0) {
				// 该组全部未通过，后续的数据可以不用验证
				break;
			} else {
				maxUnlocked += countBits(value);
				break;
			}
		}
	}
	
	/**
	 * 从数据库加载当前模式各组的进度 <br>
	 */
	private void loadProgress() {
		// Keyed by screenState, so it must run while screenState is the level-select state being
		// entered. A missing row gets zero rows in both tables, so later saveProgress calls take
		// the update branch.
		starBits[0] = starBits[1] = starBits[2] = starBits[3] = starBits[4] = 0;
		completeBits[0] = completeBits[1] = completeBits[2] = completeBits[3] = completeBits[4] = 0;
		
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		String sql1 = "SELECT star0, star1, star2, star3, star4 FROM stars WHERE _id = " + screenState;
		String sql2 = "SELECT ok0, ok1, ok2, ok3, ok4 FROM completes WHERE _id = " + screenState;
		Cursor cursor1 = db.rawQuery(sql1, null);
		Cursor cursor2 = db.rawQuery(sql2, null);
		// Only the stars cursor is counted; the completes row is assumed present whenever the
		// stars row is.
		if (cursor1.getCount() == 0) {
			sql1 = "INSERT INTO stars (_id, star0, star1, star2, star3, star4) VALUES (?, 0, 0, 0, 0, 0)";
			db.execSQL(sql1, new Object[] {screenState});
			sql2 = "INSERT INTO completes (_id, ok0, ok1, ok2, ok3, ok4) VALUES (?, 0, 0, 0, 0, 0)";
			db.execSQL(sql2, new Object[] {screenState});
		} else {
			// 从数据库中载入该模式信息
			cursor1.moveToFirst();
			cursor2.moveToFirst();
			for (int i = 0; i < starBits.length; i++) {
				starBits[i] = cursor1.getInt(i);
				completeBits[i] = cursor2.getInt(i);
				// 清除已得到星级的关卡信息
				completeBits[i] &= ~starBits[i];
			}
		}
		cursor1.close();
		cursor2.close();
	}

	/**
	 * 处理触摸事件
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Runs on the UI thread and changes only fields that run reads on its next pass. It
		// returns true only where a branch sets consumed.
		boolean consumed = false;
		touchPos.set((int) event.getX(), (int) event.getY());
		if (screenState == stateInit) {
			// 开始菜单
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int newState = stateModeMenu;
				for (int i = 0; i < mainMenuRects.length; i++, newState++) {
					if (mainMenuRects[i].contains(touchPos.x, touchPos.y)) {
						playSound(soundKeyPress, 0.9f);
						// Help opens a dialog and leaves the screen state as it is.
						if (i == 3) {
							// 帮助
							playSound(soundKeyPress, 0.9f);
							new AlertDialog.Builder(context)
							.setTitle("帮助")
							.setMessage("方阵中会随机出现一些不同颜色的点，但是它们都是成对出现的，" 
									+ "用手指在相同的点之间画线，连接的线条不能交叉且要布满整个棋盘(除非利用“立交桥”)，" 
									+ "如果所有的点被连接，则成功过关。")
							.setNegativeButton("取消", dialogListener)
							.show();
							break;
						} else {
							changeState(newState);
						}
						break;
					}
				}
				break;
			}
		} else if (screenState == stateModeMenu) {
			// 模式菜单
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Row i enters state 201 + i and starts on group 0. modeIndex becomes 1 to 5 for
				// the puzzle loader, and levelIndex 0 makes any tapped level count as a change.
				int newState = stateGroup1;
				for (int i = 0; i < normalMenuRects.length; i++, newState++) {
					if (normalMenuRects[i].contains(touchPos.x, touchPos.y)) {
						playSound(soundKeyPress, 0.9f);
						changeState(newState);
						groupIndex = 0;
						levelIndex = 0;
						modeIndex = newState % stateGroupBase;
						break;
					}
				}
				break;
			}
		} else if (screenState >= stateGroup1 && screenState <= stateGroup5) {
			// 关卡选择菜单
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown.set(touchPos.x, touchPos.y);
				break;
			case MotionEvent.ACTION_UP:
				// This UP ends a swipe, so it does not open a level.
				if (swipeConsumed) {
					swipeConsumed = false;
					break;
				}
				int previous = screenState;
				// In a locked mode every tap only clicks.
				if ((screenState == stateGroup3 && isMediumLocked()) 
						|| screenState == stateGroup4 && isHardLocked()) {
					playSound(soundKeyPress, 0.9f);
					consumed = true;
					break;
				}
				// In modes 2 to 4 a level past maxUnlocked + 1 only clicks; a miss (-1) never
				// exceeds that bound and falls through.
				int level = cellAt(touchPos);
				// 关卡尚未解锁时只播放按键声
				if (((screenState == stateGroup2) 
						|| (screenState == stateGroup3 && !isMediumLocked()) 
						|| (screenState == stateGroup4 && !isHardLocked())) 
						&& groupIndex * levelsPerGroup + level > maxUnlocked + 1) {
					playSound(soundKeyPress, 0.9f);
					consumed = true;
					break;
				}
				if (level != -1) {
					// 找到了一个关卡，给出响应音效
					playSound(soundBubble, 0.9f);
				}
				// Choosing a different level clears playing so run builds it. Tapping the level
				// already loaded keeps its board as it was left.
				if (levelIndex != level) {
					levelIndex = level;
					playing = false;
				}
				// A miss stores -1 in levelIndex and leaves the screen unchanged.
				if (levelIndex != -1) {
					// 成功进入关卡，切至下一界面
					changeState(statePlay);
				} 
				break;
			// A drag of more than 20 px right goes to the previous group and more than 20 px left
			// to the next, within groups 0 to 4. swipeConsumed stays set until ACTION_UP, so a
			// swipe changes the group at most once.
			case MotionEvent.ACTION_MOVE:
				// 开始右滑, 滑动即使没有换组也不再作为点击
				if ((touchPos.x - touchDown.x) > 20 && !swipeConsumed) {
					if (groupIndex > 0 && groupIndex < smallGroupLabels.length) { 
						playSound(soundKeyPress, 0.9f);
						groupIndex--;
					}
					swipeConsumed = true;
					break;
				}
				// 开始左滑
				if ((touchPos.x - touchDown.x) < -20 && !swipeConsumed) {
					if (groupIndex >= 0 && groupIndex < smallGroupLabels.length - 1) {
						playSound(soundKeyPress, 0.9f);
						groupIndex++; 
					}
					swipeConsumed = true;
					break;
				}
			}
		} else if (screenState == stateTrialMenu) {
			// 竞速模式
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The trial menu reacts on ACTION_DOWN, and every event is consumed.
				for (int i = 0; i < trialMenuRects.length; i++) {
					if (trialMenuRects[i].contains(touchPos.x, touchPos.y)) {
						// In the picker stage a tapped row i chooses size i and goes back to the
						// menu. trialGroup then differs from lastTrialGroup, so run loads that
						// size's bests.
						if (trialStage == stateTrialBase) {
							playSound(soundKeyPress, 0.9f);
							lastTrialGroup = trialGroup;
							trialGroup = i;
							timeTrialBests[0] = i;
							trialStage = 0;
							consumed = true;
							break;
						}
						// Row 0 opens the size picker. Rows 1 to 4 start trials 301 to 304 on a
						// random level of the chosen size group, with modeIndex 0 for the loader.
						if (i == 0) {
							playSound(soundKeyPress, 0.9f);
							trialStage = stateTrialBase;
						} else {
							playSound(soundBubble, 0.9f);
							changeState(stateTrialBase + i);
							groupIndex = trialGroup;
							Random r = new Random();
							// nextInt gives 0 to 29, and 0 is replaced by 15 so the index stays
							// within the 1-based range.
							levelIndex = r.nextInt(levelsPerGroup);
							if (levelIndex == 0) {
								levelIndex = 15;
							}
							modeIndex = 0;
							timerStarted = false;
							playing = false;
						}
						consumed = true;
						break;
					}
				}
				consumed = true;
				break;
			default:
				consumed = true;
			}
		} else if (screenState >= stateTrial1 && screenState <= stateTrial4) {
			// 竞速模式游戏画面
			if (!playing) {
				consumed = true;
			} else {
				Point grid = toGridPoint(touchPos.x, touchPos.y);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 处理按钮点击事件
					if (okButton != null && timeUp && okButton.contains(touchPos.x, touchPos.y)) {
						// Replay after time-up: clearing timerStarted and playing makes run build
						// a new board and restart the clock.
						playSound(soundKeyPress, 0.9f);
						timeUp = false;
						// 清空定时器标记
						timerStarted = false;
						playing = false;
						consumed = true;
						break;
					} else if (quitButton != null 
							&& timeUp && quitButton.contains(touchPos.x, touchPos.y)) {
						// Quit goes back to the trial menu, which makes run save the bests.
						timeUp = false;
						goBack();
						consumed = true;
						break;
					}
					// Board input stops once time is up.
					if (grid != null && !timeUp) {
						board.clickCell(grid.x, grid.y);
						touchDown.set(grid.x, grid.y);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Only a move into a new cell reaches dragTo.
					if (grid != null && (!timeUp) && !grid.equals(lastDrag.x, lastDrag.y)) {
						board.dragTo(grid.x, grid.y);
						lastDrag.set(grid.x, grid.y);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!timeUp) {
						// The counters shown by the HUD and tested for a finished board are
						// refreshed here, after the turn ends.
						board.finishTurn();
						touchDown.set(-1, -1);
						lastDrag.set(-1, -1);
						connectedCount = board.countCompleted();
						moveCount = board.getMoves();
					}
					break;
				}
			}
		} else if (screenState == stateSettings) {
			// 设置选择菜单
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Toggles change only the fields in memory; they are saved on the return to the
				// main menu or in surfaceDestroyed.
				if (settingsRects[0].contains(touchPos.x, touchPos.y)) {
					playSound(soundKeyPress, 0.9f);
					soundOn = !soundOn;
				} else if (settingsRects[1].contains(touchPos.x, touchPos.y)) {
					playSound(soundKeyPress, 0.9f);
					markersOn = !markersOn;
				} else if (settingsRects[2].contains(touchPos.x, touchPos.y)) {
					// 重置数据
					playSound(soundKeyPress, 0.9f);
					new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("是否确定重置游戏？普通模式数据将被清除，竞速模式不受影响！")
					.setNegativeButton("取消", dialogListener)
					.setPositiveButton("确定", dialogListener)
					.show();
				}
				break;
			}
		} else if (screenState == statePlay) {
			Point grid = null;
			if (!playing) {
				consumed = true;
			} else {
				grid = toGridPoint(touchPos.x, touchPos.y);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 结果对话框显示时处理其按钮点击事件
					if ((pendingResult & dismissedMask) == 0 && pendingResult > 0) {
						// While a result dialog is up, every tap goes to it and none reaches the
						// board or the bottom buttons.
						if (okButton.contains(touchPos.x, touchPos.y)) {
							pendingAction = 1;
						} else if (quitButton.contains(touchPos.x, touchPos.y)) {
							playSound(soundBubble, 0.9f);
							pendingAction = 2;
						} else {
							if (screenWidth == 240 && screenHeight == 320) {
								pendingAction = 1;
							} else {
								playSound(soundKeyPress, 0.9f);
								pendingAction = 3;
							}
						}
						consumed = true;
						break;
					} else if (undoRect.contains(touchPos.x, touchPos.y)) {
						// 撤销区域不做处理
					} else if (backRect.contains(touchPos.x, touchPos.y)) {
						// playing becomes false only when the level really changed, so initLevel
						// runs for the new one.
						playing = !changeLevel(true);
					} else if (replayRect.contains(touchPos.x, touchPos.y)) {
						playSound(soundBubble, 0.9f);
						// replay
						playing = false;
					} else if (forwardRect.contains(touchPos.x, touchPos.y)) {
						// In modes 2 to 4, forward is refused while the current level number is
						// above maxUnlocked, that is while the current level has not been passed
						// yet.
						if (groupIndex * levelsPerGroup + levelIndex > maxUnlocked 
								&& (previousState == stateGroup2 
								|| previousState == stateGroup3 || previousState == stateGroup4)) {
							playSound(soundKeyPress, 0.9f);
						} else {
							playing = !changeLevel(false);
						}
					} else if (grid != null) {
						board.clickCell(grid.x, grid.y);
						touchDown.set(grid.x, grid.y);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (grid != null && !grid.equals(lastDrag.x, lastDrag.y)) {
						board.dragTo(grid.x, grid.y);
						lastDrag.set(grid.x, grid.y);
					}
					break;
				case MotionEvent.ACTION_UP:
					// The turn ends on every UP, and the counters are refreshed for the next
					// frame's result check.
					board.finishTurn();
					touchDown.set(-1, -1);
					lastDrag.set(-1, -1);
					connectedCount = board.countCompleted();
					moveCount = board.getMoves();
					break;
				}
			}
		}
		return consumed;
	}

	/**
	 * 主工作线程 , 游戏的画面在这里绘制
	 */
	@Override
	public void run() {
		// Each time the thread starts it creates the buffer at the static screen size, decodes the
		// icons, loads the effects and reads the settings before entering the loop.
		long startTime;

		// 创建缓冲画布
		bufferBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		
		bufferCanvas = new Canvas(bufferBitmap);
		
		Resources rsrc = getResources();
		forwardIcon = BitmapFactory.decodeResource(rsrc, R.drawable.forward);
		backIcon = BitmapFactory.decodeResource(rsrc, R.drawable.back);
		replayIcon = BitmapFactory.decodeResource(rsrc, R.drawable.replay);
		helpIcon = BitmapFactory.decodeResource(rsrc, R.drawable.help);
		lockIcon = BitmapFactory.decodeResource(rsrc, R.drawable.lock);
		soundOffIcon = BitmapFactory.decodeResource(rsrc, R.drawable.sound_off);
		soundOnIcon = BitmapFactory.decodeResource(rsrc, R.drawable.sound_on);
		notStaredIcon = BitmapFactory.decodeResource(rsrc, R.drawable.not_stared);
		staredIcon = BitmapFactory.decodeResource(rsrc, R.drawable.stared);
		timeIcon = BitmapFactory.decodeResource(rsrc, R.drawable.time);
		undoIcon = BitmapFactory.decodeResource(rsrc, R.drawable.undo);
		winIcon = BitmapFactory.decodeResource(rsrc, R.drawable.win);
		removeRecIcon = BitmapFactory.decodeResource(rsrc, R.drawable.remove_rec);
		
		soundKeyPress = soundPool.load(context, R.raw.keypress, 1);
		soundBubble = soundPool.load(context, R.raw.bubble, 1);
		soundDrop = soundPool.load(context, R.raw.drop, 1);
		soundDrop2 = soundPool.load(context, R.raw.drop2, 1);
		
		// 初始化数据库访问
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		
		// 加载设置项目
		String sql = "SELECT item0, item1, item2, item3, item4 FROM settings ORDER BY _id ASC";
		// Rows come back by _id, so row 0 (flags) comes before row 200 (group progress). An empty
		// table gets both rows created with defaults.
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() == 0) {
			// 初始设置,执行插入语句
			soundOn = true;
			markersOn = false;
			sql = "INSERT INTO settings (_id, item0, item1) VALUES (0, 1, 0)";
			db.execSQL(sql);
			sql = "INSERT INTO settings(_id, item0, item1, item2, item3, item4) VALUES(200, 0, 0, 0, 0, 0)";
			db.execSQL(sql);
		} else {
			if (cursor.moveToFirst()) {
				soundOn = cursor.getInt(0) > 0;
				markersOn = cursor.getInt(1) > 0;
			}
			// 第二行为各组进度
			if (cursor.moveToNext()) {
				// The second row, when present, restores the passed counts shown on the mode menu.
				groupProgress[0] = cursor.getInt(0);
				groupProgress[1] = cursor.getInt(1);
				groupProgress[2] = cursor.getInt(2);
				groupProgress[3] = cursor.getInt(3);
				groupProgress[4] = cursor.getInt(4);
			}
		}
		cursor.close();
		
		// 游戏循环，直至running = false
		while (running) {
			startTime = System.currentTimeMillis();
			
			// 监视普通模式方阵进度
			if (screenState == stateModeMenu 
					&& previousState > stateGroupBase 
					&& previousState <= stateGroup5 
					&& previousState != screenState) {
				// 从关卡选择界面退回至模式界面
				saveProgress(previousState);
				// (previousState - 1) % 200 turns 201 to 205 into 0 to 4. The progress is the
				// number of passed levels over all five groups, for example 30 + 12 = 42 with one
				// full group and 12 in the next.
				int index = (previousState - 1) % stateGroupBase;
				int value, progress = 0;
				for (int i = 0; i < starBits.length; i++) {
					value = starBits[i] | completeBits[i];
					if (value == 0) {
						continue;
					}
					progress += countBits(starBits[i] | completeBits[i]);
				}
				// The settings row is written only when the total changed; setting previousState
				// afterwards marks the return as handled.
				if (groupProgress[index] != progress) {
					groupProgress[index] = progress;
					saveSettings(stateGroupBase, index);
				}
				previousState = screenState;
			}
			
			// 切换至关卡选择界面
			if (screenState > stateGroupBase 
					&& screenState <= stateGroup5 && screenState != previousState) {
				// Returning from play with a result records it under the level-select state.
				// Otherwise the mode's masks are loaded fresh from the database.
				if (pendingResult != 0 && previousState == statePlay) {
					// 更新最后通过的关卡信息至数据库. recordResult stores under previousState, which
					// must be this level-select state again, not statePlay.
					previousState = screenState;
					recordResult();
				} else {
					// 从存档中加载进度数据
					loadProgress();
				}
				// Modes 2 to 4, once reachable, recount maxUnlocked so the grid's locks match the
				// latest masks.
				if (screenState == stateGroup2 
						|| (screenState == stateGroup3 && !isMediumLocked()) 
						|| (screenState == stateGroup4 && !isHardLocked())) {
					// 重新计算最大关卡值
					recountUnlocked();
				}
				previousState = screenState;
			}
			
			// 退出竞速模式画面,保存成绩
			if (screenState == stateTrialMenu 
					&& previousState >= stateTrial1 && previousState <= stateTrial4 
					&& previousState != screenState) {
				// Bests are written only when at least one of the four is nonzero.
				if (timeTrialBests[1] != 0 || timeTrialBests[2] != 0 
						|| timeTrialBests[3] != 0 || timeTrialBests[4] != 0) {
					if (db == null) {
						db = dbHelper.getWritableDatabase();
					}
					String sql0 = "SELECT * FROM timetrial WHERE _id = " + trialGroup;
					Cursor cursor0 = db.rawQuery(sql0, null);
					int count = cursor0.getCount();
					cursor0.close();
					// The insert keys the row by timeTrialBests[0], which the size picker sets to
					// the same index as trialGroup.
					if (count == 0) {
						sql0 = "INSERT INTO timetrial (_id, win1, win2, win3, win4) VALUES (?, ?, ?, ?, ?)";
						db.execSQL(sql0, new Object[] {
								timeTrialBests[0], timeTrialBests[1], timeTrialBests[2], 
								timeTrialBests[3], timeTrialBests[4]
						});
					} else {
						sql0 = "UPDATE timetrial SET win1 = ?, win2 = ?, win3 = ?, win4 = ? WHERE _id = " + trialGroup;
						db.execSQL(sql0, new Object[] {
								timeTrialBests[1], timeTrialBests[2], 
								timeTrialBests[3], timeTrialBests[4]});
					}
				}
				previousState = screenState;
			} else if (screenState == stateTrialMenu && 
				trialGroup != lastTrialGroup) {
				// 更换方阵大小
				timeTrialBests[1] = timeTrialBests[2] = timeTrialBests[3] 
						= timeTrialBests[4] = 0;
				// After a size change the bests are cleared and refilled from that size's row if
				// there is one. lastTrialGroup starts at -1, so the first visit also loads.
				if (db == null) {
					db = dbHelper.getWritableDatabase();
				}
				// 尝试从数据库中取出数据
				String sql0 = "SELECT win1, win2, win3, win4 FROM timetrial WHERE _id = " 
								+ trialGroup;
				Cursor cursor0 = db.rawQuery(sql0, null);
				if (cursor0.getCount() != 0) {
					cursor0.moveToFirst();
					timeTrialBests[0] = trialGroup;
					timeTrialBests[1] = cursor0.getInt(0);
					timeTrialBests[2] = cursor0.getInt(1);
					timeTrialBests[3] = cursor0.getInt(2);
					timeTrialBests[4] = cursor0.getInt(3);
				}
				cursor0.close();
				lastTrialGroup = trialGroup;
			}
			
			// 开始游戏
			if (screenState >= stateTrial1 && screenState <= stateTrial4 && !playing) {
				// Trial screens rebuild the board whenever playing is false: on entry, after each
				// completed board and after replay.
				initLevel();
				if (markersOn) {
					computeCellTextSize();
				}
				System.gc();
			}
			
			// 处理结果对话框的按钮后 更新数据状态
			if (screenState == statePlay) {
				// At most one dialog action is handled per pass.
				if (pendingAction > 0) {
					// 一次循环里最多处理一次按钮事件
					if (pendingAction == 1) {
						// The first button on result 1 only dismisses it, and play goes on.
						if (pendingResult == 1) {
							dismissedMask |= pendingResult;
							pendingResult = 0;
						} else {
							// The first button on a solved level records it and moves forward.
							// Mask 0x0007 hides every result until initLevel clears it; on the
							// last level changeLevel fails and the solved board stays, still
							// hidden.
							recordResult();
							playing = !changeLevel(false);
							pendingResult = 0;
							dismissedMask = 0x0007;
						}
					} else if (pendingAction == 2) {
						// Replay records the result first, so a solve is not lost.
						recordResult();
						// 重玩当前关卡
						playing = false;
						pendingResult = 0;
						dismissedMask = 0x0007;
					} else if (pendingAction == 3) {
						// Closing records the result but stays on the level. Adding the shown
						// result to the mask keeps it hidden, and a dismissed 2 or 4 also blocks
						// later results through the 0x0006 check.
						recordResult();
						dismissedMask |= pendingResult;
						pendingResult = 0;
					}
					pendingAction = 0;
				}
				
				// 重新初始化关卡
				if (!playing) {
					// Covers a level change or replay from the dialog or the back, forward and
					// replay buttons.
					initLevel();
					if (markersOn) {
						computeCellTextSize();
					}
					System.gc();
				}
			}
			
			if (isShown()) { // 如果所在View可见
			    Canvas c = null;
				
				try {
					// lockCanvas can return null; drawing is then skipped, and the finally block
					// posts only a canvas that was locked.
					c = surfaceHolder.lockCanvas();
					synchronized(surfaceHolder) {
						if (c != null) {
							c.drawColor(Color.BLACK);
							if (screenState == stateInit) {
								// 开始菜单
								bufferCanvas.drawColor(Color.BLACK);
								drawMainMenu(bufferCanvas);
								c.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
							} else if (screenState == stateModeMenu) {
								// 模式菜单
								bufferCanvas.drawColor(Color.BLACK);
								drawNormalMenu(bufferCanvas);
								c.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
							} else if (screenState == stateTrialMenu) {
								// 竞速模式界面
								bufferCanvas.drawColor(Color.BLACK);
								drawTrialMenu(bufferCanvas);
								c.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
							} else if (screenState >= stateTrial1 && screenState <= stateTrial4) {
								// 绘制当前界面的连接点,绘制在主缓冲之外
								drawCrossPoints(c);
								if (playing) {
									paint.reset();
									paint.setAntiAlias(true);
									// 计算标题位置
									if (!timerReady) {
										int row = screenHeight / 16;
										if (timerPos == null) {
											timerPos = new Point();
										}
										timerPos.set(5, row);
										timerReady = true;
									}
									// Runs on the first frame after a trial starts or restarts:
									// the clock and win count begin, and the limit is chosen from
									// the trial state.
									if (!timerStarted) {
										timeUp = false;
										trialStartSec = System.currentTimeMillis() / 1000;
										if (screenState == stateTrial1) {
											// 30 秒模式
											trialLimitSec = 30;
										} else if (screenState == stateTrial2) {
											// 1分钟模式
											trialLimitSec = 60;
										} else if (screenState == stateTrial3) {
											// 3分钟模式
											trialLimitSec = 180;
										} else if (screenState == stateTrial4) {
											// 5分钟模式
											trialLimitSec = 300;
										} else {
											// 默认为30秒
											trialLimitSec = 30;
										}
										trialWins = 0;
										timerStarted = true;
									}
									// 绘制竞速模式标题
									paint.setColor(palette[screenState % stateTrialBase % palette.length]);
									// screenState % 300 is 1 to 4 here and picks both the colour
									// and the time label.
									paint.setTextSize(bodyTextSize);
									c.drawText(trialMenuLabels[screenState % stateTrialBase], 
											timerPos.x, timerPos.y, paint);
									// 绘制成就和剩余时间标志
									int eight = screenWidth / 8;
									// The icons sit a quarter of the vertical margin down: at
									// 480x800 the margin is 320, so y is 80.
									int quarterMargin = (screenHeight - screenWidth) / 4;
									paint.setTextSize(smallTextSize);
									paint.setColor(Color.WHITE);
									c.drawBitmap(timeIcon, eight, quarterMargin, paint);
									c.drawBitmap(winIcon, eight * 4, quarterMargin, paint);
									// 根据当前时间同起始时间计算剩余时间
									long limit = trialLimitSec, current = System.currentTimeMillis() / 1000;
									long passed = current - trialStartSec;
									long left = limit - passed;
									// Once the time goes below zero, timeUp stays set and the
									// input code blocks the board.
									if (left < 0) {
										left = 0;
										timeUp = true;
									}
									// 75 seconds left shows 1:15, and 5 shows 0:05.
									long minute = left / 60, second = left % 60;
									// On screens 320 px or shorter the text sits lower, at twice
									// the quarter margin minus 5.
									if (screenHeight > 320) {
										c.drawText(" " + trialWins, eight * 4 + winIcon.getWidth(), 
												quarterMargin + winIcon.getHeight(), paint);
										if (left < 5) {
											paint.setColor(Color.RED);
										}
										c.drawText(" " + minute + ":" + (second < 10 ? "0" + second : second + ""), 
												eight + timeIcon.getWidth(), 
												quarterMargin + timeIcon.getHeight(), paint);
									} else {
										// QVGA 屏幕
										c.drawText(" " + trialWins, eight * 4 + winIcon.getWidth(), 
												quarterMargin * 2 - 5, paint);
										if (left < 5) {
											paint.setColor(Color.RED);
										}
										c.drawText(" " + minute + ":" + (second < 10 ? "0" + second : second + ""), 
												eight + timeIcon.getWidth(), 
												quarterMargin * 2 - 5, paint);
									}
									// 绘制背景
									drawGrid(c);
									// 绘制方块
									drawBoard(c);
									// 完成方阵
									if (connectedCount == board.getPlacedCount() && connectedPoints == (boardSize * boardSize)) {
										// 所有点已连接且布满棋盘
										++trialWins;
										// The best for this time limit rises at once, so leaving
										// in the middle of a run keeps it.
										if (trialWins > timeTrialBests[screenState % stateTrialBase]) {
											timeTrialBests[screenState % stateTrialBase] = trialWins;
										}
										// The next level is levelIndex % 30 + 1 in the same group:
										// 30 gives 1 and 7 gives 8. Clearing playing makes run
										// build it next pass.
										playSound(soundDrop2, 0.9f);
										// 切换关卡
										levelIndex = levelIndex % levelsPerGroup + 1;
										playing = false;
									}
									// 重置完成格子的数量
									connectedPoints = 0;
									// 时间到绘制
									if (timeUp) {
										paint.reset();
										paint.setAntiAlias(true);
										// The box is inset half an eighth at the sides and an
										// eighth inside the board square. At 480x800 the top is
										// 160 and the box runs from (30, 220) to (450, 580).
										int margin = screenWidth / 8, upper = screenHeight;
										int top = (upper - screenWidth) / 2;
										paint.setColor(Color.DKGRAY);
										int oldAlpha = paint.getAlpha();
										paint.setAlpha(150);
										Rect dlg = new Rect(margin / 2, top + margin, screenWidth - margin / 2, upper - margin - top);
										c.drawRect(0, top, screenWidth, upper - top, paint);
										paint.setAlpha(oldAlpha);
										paint.setStyle(Paint.Style.STROKE);
										paint.setColor(Color.WHITE);
										// 绘制对话边框		
										c.drawRect(dlg, paint);
										int widthEighth = dlg.width() / 8;
										int heightSixteenth = dlg.height() / 16;
										paint.setTextSize(bodyTextSize);
										String title = "时间已到!";
										int strWidth = measureText(paint, title, true);
										int strHeight = measureText(paint, title, false);
										c.drawText(title, 
												dlg.left + (dlg.width() - strWidth) / 2, 
												strHeight + dlg.top + heightSixteenth, paint);
										paint.setTextSize(smallTextSize);
										String statistics = "您本局完成 " + trialWins + " 对连线";
										int statisticsWidth = measureText(paint, statistics, true);
										// 目标是填满对话框的 3 / 4
										paint.setTextScaleX(((float) dlg.width() / statisticsWidth) / 4 * 3);
										c.drawText(statistics, 
												dlg.left + widthEighth, 
												dlg.top + heightSixteenth * 6, paint);
										// These rectangles are also the ones the result dialog
										// draws, so once created they stay in use for both.
										if (okButton == null) {
											okButton = new Rect();
											okButton.set(dlg.left + widthEighth, dlg.centerY(), 
													dlg.right - widthEighth, dlg.centerY() + heightSixteenth * 3);
										}
										c.drawRect(okButton, paint);
										paint.setTextScaleX(1.0f);
										paint.setTextSize(bodyTextSize);
										String okStr = "重玩";
										int okWidth = measureText(paint, okStr, true);
										int okHeight = measureText(paint, okStr, false);
										c.drawText(okStr, 
												okButton.left + (okButton.width() - okWidth) / 2, 
												okButton.bottom - (okButton.height() - okHeight) / 2, paint);
										if (quitButton == null) {
											quitButton = new Rect();
											quitButton.set(okButton.left, okButton.bottom + heightSixteenth, 
													okButton.right, okButton.bottom + heightSixteenth * 4);
										}
										c.drawRect(quitButton, paint);
										paint.setTextScaleX(1.0f);
										paint.setTextSize(bodyTextSize);
										String quitStr = "退出";
										int quitWidth = measureText(paint, quitStr, true);
										int quitHeight = measureText(paint, quitStr, false);
										c.drawText(quitStr, 
												quitButton.left + (quitButton.width() - quitWidth) / 2, 
												quitButton.bottom - (quitButton.height() - quitHeight) / 2, paint);
									}
								}
							}
							if (screenState == stateSettings) {
								// 设置画面
								bufferCanvas.drawColor(Color.BLACK);
								Canvas canvas = bufferCanvas;
								paint.reset();
								paint.setAntiAlias(true);
								// Three settings rows, each one sixteenth tall, at sixteenths 3, 5
								// and 7.
								if (!settingsReady) {
									int eight = screenWidth / 8;
									int sixteenth = screenHeight / 16;
									if (settingsTitlePos == null) {
										settingsTitlePos = new Point();
									}
									settingsTitlePos.set(eight, sixteenth * 2);
									
									if (settingsRects == null) {
										settingsRects = new Rect[3];
									}
									settingsRects[0] = new Rect(eight, sixteenth * 3, 
											screenWidth - eight, sixteenth * 4);
									settingsRects[1] = new Rect(eight, sixteenth * 5, 
											screenWidth - eight, sixteenth * 6);
									settingsRects[2] = new Rect(eight, sixteenth * 7, 
											screenWidth - eight, sixteenth * 8);
									
									settingsReady = true;
								}
								// 绘制标题
								paint.setColor(Color.WHITE);
								paint.setTextSize(titleTextSize);
								canvas.drawText("设置", 
										settingsTitlePos.x, settingsTitlePos.y, paint);
								// 绘制选项
								paint.setTextSize(bodyTextSize);
								paint.setStyle(Paint.Style.STROKE);
								paint.setColor(palette[0]);
								int left = settingsRects[0].left;
								// Icons sit on the row's bottom edge, the same line as the label
								// baselines.
								int top = settingsRects[0].bottom - soundOnIcon.getHeight();
								if (soundOn) {
									canvas.drawBitmap(soundOnIcon, left, top, paint);
									canvas.drawText(settingsLabels[0][0], 
											left + 1.5f * soundOnIcon.getWidth(), 
											settingsRects[0].bottom, paint);
								} else {
									paint.setColor(Color.GRAY);
									canvas.drawBitmap(soundOffIcon, left, top, paint);
									canvas.drawText(settingsLabels[0][1], 
											left + 1.5f * soundOnIcon.getWidth(), 
											settingsRects[0].bottom, paint);
								}
								// The sample marker is sized from the sound icon: outer radius
								// 7/16 of its width and inner circle 10/16 of that radius.
								float markerSize = soundOnIcon.getWidth() / 16.0f * 7.0f;
								int offset = soundOnIcon.getWidth() / 2;
								int centerX = settingsRects[1].left + offset;
								int centerY = settingsRects[1].bottom - soundOnIcon.getHeight() + offset;
								paint.setStyle(Paint.Style.FILL);
								paint.setColor(Color.LTGRAY);
								canvas.drawCircle(centerX, centerY, markerSize, paint);
								paint.setColor(Color.BLACK);
								canvas.drawCircle(centerX, centerY, markerSize / 16.0f * 10.0f, paint);
								if (markersOn) {
									paint.setColor(palette[1]);
									canvas.drawText(settingsLabels[1][1], 
											centerX + soundOnIcon.getWidth(), 
											settingsRects[1].bottom, paint);
									// The diameter passed is twice the outer radius; only the
									// first call sets the size.
									fitMarkerText((int) (markerSize * 2));
									paint.setTextSize(markerTextSize);
									canvas.drawText("a", 
											centerX - markerTextWidth / 2, 
											centerY + markerTextHeight / 2, paint);
								} else {
									paint.setColor(Color.GRAY);
									canvas.drawText(settingsLabels[1][0], 
											centerX + soundOnIcon.getWidth(), 
											settingsRects[1].bottom, paint);
								}
								paint.setColor(Color.LTGRAY);
								paint.setTextSize(bodyTextSize);
								canvas.drawBitmap(removeRecIcon, 
										settingsRects[2].left, 
										settingsRects[2].bottom - removeRecIcon.getHeight(), paint);
								canvas.drawText(settingsLabels[2][0], 
										centerX + removeRecIcon.getWidth(), 
										settingsRects[2].bottom, paint);
								c.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
							} else if (screenState >= stateGroup1 && screenState <= stateGroup5) {
								// 绘制关卡选择画面
								bufferCanvas.drawColor(Color.BLACK);
								drawLevelScreen(bufferCanvas);
								c.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
							} else if (screenState == statePlay && playing) {
								// 绘制游戏画面
								paint.reset();
								paint.setAntiAlias(true);
								// 计算区域大小
								if (!hudReady) {
									// The HUD layout is computed once and needs the icons decoded
									// earlier in run.
									int row = screenHeight / 16;
									if (hudTitlePos == null) {
										hudTitlePos = new Point();
									}
									hudTitlePos.set(5, row);
									if (helpRect == null) {
										helpRect = new Rect();
									}
									helpRect.set(
											screenWidth - helpIcon.getWidth() - 5, 5, 
											screenWidth, helpIcon.getHeight() + 5);
									// Back, replay and forward are centred at one, two and three
									// quarters of the width, each as wide as backIcon.
									int quarter = screenWidth / 4;
									int gap = 5;
									// On a 600x1024 screen the buttons move down by one more icon
									// height.
									if (screenWidth == 600 && screenHeight == 1024) {
										gap = backIcon.getHeight() + 5;
									}
									// The buttons start just below the board square, whose bottom
									// is (screenHeight - screenWidth) / 2 + screenWidth: at
									// 480x800 that is 640, so the top is 645.
									int buttonTop = gap + (screenWidth + (screenHeight - screenWidth) / 2);
									if (undoRect == null) {
										undoRect = new Rect();
									}
									undoRect.set(
											0, buttonTop, 
											undoIcon.getWidth(), undoIcon.getHeight() + buttonTop);
									// 按钮宽度以backIcon为准
									int halfButton = backIcon.getWidth() / 2;
									if (backRect == null) {
										backRect = new Rect();
									}
									backRect.set(
											quarter - halfButton, buttonTop, 
											quarter + halfButton, forwardIcon.getHeight() + buttonTop);
									if (replayRect == null) {
										replayRect = new Rect();
									}
									replayRect.set(
											quarter * 2 - halfButton, buttonTop, 
											quarter * 2 + halfButton, replayIcon.getHeight() + buttonTop);
									if (forwardRect == null) {
										forwardRect = new Rect();
									}
									forwardRect.set(
											quarter * 3 - halfButton, buttonTop, 
											quarter * 3 + halfButton, forwardIcon.getHeight() + buttonTop);
									
									hudReady = true;
								}
								// 绘制界面标题
								paint.setColor(palette[((previousState % 20) - 1) % palette.length]);
								paint.setTextSize(bodyTextSize);
								// previousState % 20 - 1 gives 0 to 4 for states 201 to 205, so
								// the title takes the mode's menu colour.
								c.drawText("关卡 " + levelIndex, hudTitlePos.x, hudTitlePos.y, paint);
								
								// 绘制关卡大小
								int levelTitleWidth = measureText(paint, "关卡 " + levelIndex, true);
								paint.setColor(Color.DKGRAY);
								c.drawText("  " + boardSize + "x" + boardSize, 
										levelTitleWidth + hudTitlePos.x, hudTitlePos.y, paint);
								
								if (cellRects != null) {
									int quarterWidth = screenWidth / 4;
									// 状态信息
									paint.setColor(Color.LTGRAY);
									paint.setTextSize(smallTextSize);
									Paint.FontMetrics metrics = paint.getFontMetrics();
									// The line height from the font metrics centres the status
									// baseline between the title and the board.
									int dimension = (int) Math.ceil(metrics.descent - metrics.ascent);
									// 在标题和棋盘之间居中的基线坐标
									int baseline = hudTitlePos.y + dimension + 
											((cellRects[0][0].top - hudTitlePos.y - dimension) / 2);
									int placed = board.getPlacedCount();
									c.drawText("连线: " + connectedCount + "/" + placed, 
											0, baseline, paint);
									c.drawText("步数: " + moveCount, quarterWidth, baseline, paint);
									// connectedPoints 表示已填充的格子数目
									int connectedRate = 100 * connectedPoints / boardSize / boardSize;
									// The rate is a whole percent: 48 of 49 cells gives 4800 / 7 /
									// 7 = 97.
									c.drawText("完成率: " + connectedRate + "% ", 
											quarterWidth * 2, baseline, paint);
									// 重置完成格子的数量
									connectedPoints = 0;
									// This runs every frame, so the result holds while the board
									// stays in that state. Result 1 is blocked once any result was
									// dismissed; results 2 and 4 only by a dismissed 2 or 4. The
									// star needs exactly one move per pair.
									if (connectedCount == placed && connectedCount != 0 
											&& connectedRate != 100 
											&& (dismissedMask & 0x0007) == 0) {
										// 所有点已连接但未布满棋盘
										pendingResult = 1;
									} else if (connectedCount == placed && connectedRate == 100 
											&& (dismissedMask & 0x0006) == 0) {
										// 已解决
										if (moveCount == placed) {
											// 步数最少, 获得星级
											pendingResult = 2;
										} else if (moveCount > placed) {
											// A bestScore not above the pair count means no real
											// record, so any solve replaces it; otherwise only an
											// equal or lower move count does.
											pendingResult = 4;
											if (bestScore <= placed 
													|| bestScore >= moveCount) {
												bestScore = moveCount;
											}
										}
									}
									// 绘制星级或者最佳成绩
									int bit = 1 << (levelIndex - 1);
									// A starred level, or one just solved for a star, shows the
									// star. Otherwise the best count shows, or '-' while it is
									// below the pair count.
									if ((starBits[groupIndex] & bit) == bit 
											|| pendingResult == 2) {
										c.drawBitmap(staredIcon, 
												screenWidth - staredIcon.getWidth() - 2, 
												baseline - staredIcon.getHeight(), 
												paint);
									} else {
										// 绘制最佳成绩
										paint.setColor(Color.RED);
										String bestStr = "最少: " 
												+ (bestScore < placed ? "-" : (bestScore + ""));
										int infoWidth = measureText(paint, bestStr, true);
										c.drawText(bestStr, 
												screenWidth - 5 - infoWidth, baseline, paint);
									}
									// 在QVGA分辨率下不绘制底部按钮
									if (!(screenHeight == 320 && screenWidth == 240)) {
										// 绘制图标
										if (groupIndex == 0 && levelIndex == 1) {
											// 第一关
											paint.setAlpha(30);
										}
										c.drawBitmap(backIcon, backRect.left, backRect.top, paint);
										paint.setAlpha(255);
										c.drawBitmap(replayIcon, replayRect.left, replayRect.top, paint);
										// Forward is dimmed while the current level is the next
										// one to unlock in modes 2 to 4, and fainter still on the
										// very last level.
										if (groupIndex * levelsPerGroup + levelIndex == maxUnlocked + 1 
												&& (previousState == stateGroup2 
												|| previousState == stateGroup3 || previousState == stateGroup4)) {
											// 下一关待解锁
											paint.setAlpha(100);
										} else if (groupIndex == 4 
												&& levelIndex == levelsPerGroup) {
											// 最后一关
											paint.setAlpha(30);
										}
										c.drawBitmap(forwardIcon, forwardRect.left, forwardRect.top, paint);
									}
								}
								// 绘制背景
								drawGrid(c);
								// 先绘制连接点又绘制方格,这样就不会让连接点覆盖方格
								drawCrossPoints(c);
								// 绘制方块
								drawBoard(c);
								// 绘制结果对话框
								if ((pendingResult & dismissedMask) == 0 && pendingResult > 0 
										// 确认有落子才弹出对话框
										&& moveCount != 0) {
									// Same box geometry as the time-up dialog, so the shared
									// button rectangles line up with it.
									paint.reset();
									paint.setAntiAlias(true);
									int eight = screenWidth / 8, upper = screenHeight;
									int top = (upper - screenWidth) / 2;
									paint.setColor(Color.DKGRAY);
									int oldAlpha = paint.getAlpha();
									paint.setAlpha(150);
									Rect dlg = new Rect(eight / 2, top + eight, screenWidth - eight / 2, upper - eight - top);
									c.drawRect(0, top, screenWidth, upper - top, paint);
									paint.setAlpha(oldAlpha);
									paint.setStyle(Paint.Style.STROKE);
									paint.setColor(Color.WHITE);
									// 绘制对话边框		
									c.drawRect(dlg, paint);
									int widthEighth = dlg.width() / 8;
									int heightSixteenth = dlg.height() / 16;
									paint.setTextSize(bodyTextSize);
									// Only the part of the result not yet dismissed is shown, and
									// halving maps results 1, 2 and 4 to messages 0, 1 and 2.
									int shownResult = pendingResult & ~dismissedMask;
									int idx = shownResult / 2, strWidth = measureText(paint, resultMessages[idx], true);
									int strHeight = measureText(paint, resultMessages[idx], false);
									c.drawText(resultMessages[idx], 
											dlg.left + (dlg.width() - strWidth) / 2, 
											dlg.top + strHeight + heightSixteenth, paint);
									if (idx == 1) {
										// 获得星级
										c.drawBitmap(staredIcon, 
												new Rect(0, 0, staredIcon.getWidth(), staredIcon.getHeight()), 
												new Rect(dlg.right - widthEighth - strHeight, 
														dlg.top + heightSixteenth * 6 - strHeight, 
														dlg.right - widthEighth, 
														dlg.top + heightSixteenth * 6), 
												new Paint(Paint.FILTER_BITMAP_FLAG));
									}
									paint.setTextSize(smallTextSize);
									c.drawText("您的步数 : " + moveCount, 
											dlg.left + widthEighth, 
											dlg.top + heightSixteenth * 6, paint);
									if (okButton == null) {
										okButton = new Rect();
										okButton.set(dlg.left + widthEighth, dlg.centerY(), 
												dlg.right - widthEighth, dlg.centerY() + heightSixteenth * 3);
									}
									c.drawRect(okButton, paint);
									paint.setTextSize(bodyTextSize);
									String resultStr;
									// The last level of group 4, once solved, shows the finish
									// label; result 1 shows the continue label.
									if (groupIndex == 4 && 
											levelIndex == levelsPerGroup 
											&& (pendingResult == 2 || pendingResult == 4)) {
										resultStr = resultButtons[2];
									} else if (pendingResult == 1) {
										resultStr = resultButtons[0];
									} else {
										resultStr = resultButtons[1];
									}
									int width = measureText(paint, resultStr, true);
									int height = measureText(paint, resultStr, false);
									c.drawText(resultStr, 
											okButton.left + (okButton.width() - width) / 2, 
											okButton.bottom - (okButton.height() - height) / 2, paint);
									if (quitButton == null) {
										quitButton = new Rect();
										quitButton.set(okButton.left, okButton.bottom + heightSixteenth, 
												okButton.right, okButton.bottom + heightSixteenth * 4);
									}
									c.drawRect(quitButton, paint);
									paint.setTextScaleX(1.0f);
									paint.setTextSize(bodyTextSize);
									// The second button replays the level, matching pendingAction
									// 2.
									String quitStr = "重玩";
									int quitWidth = measureText(paint, quitStr, true);
									int quitHeight = measureText(paint, quitStr, false);
									c.drawText(quitStr, 
											quitButton.left + (quitButton.width() - quitWidth) / 2, 
											quitButton.bottom - (quitButton.height() - quitHeight) / 2, paint);
								}
							}
						}
					}
				} finally {
					// Posting happens even if drawing threw, so the surface is never left locked.
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
			// 控制帧率，使得帧频为30
			long elapsed = System.currentTimeMillis() - startTime;
			// Sleeps for the rest of a 33 ms frame, since 1000 / 30 is 33 in integer maths: a 20
			// ms frame sleeps 13 ms. A frame measured at 0 ms sleeps the full 33, and slower
			// frames do not sleep.
			if (elapsed <= 0) {
				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (elapsed < 1000.0f / 30){
				try {
					Thread.sleep(1000 / 30 - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 统计帧频
			fps = fps * 0.9f + 1000.0f / (System.currentTimeMillis() - startTime) * 0.1f;
		}
	}
	
	/**
	 * 视图随 Activity 销毁时释放背景音乐和音效
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Releases both audio objects that the constructor created.
		super.onDetachedFromWindow();
		music.release();
		soundPool.release();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 播放背景音乐, 在 surfaceDestroyed 中暂停
		music.start();
		// 启动工作线程
		if (!running) {
			// 设为真,这句必须放在线程启动之前否则可能导致run中的loop不运行
			running = true;
			// running is already true when the thread starts, so its loop runs at least once.
			gameThread = new Thread(this);
			gameThread.start(); // 启动工作线程
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 背景音乐可能还在播放
		if (music.isPlaying()) {
			music.pause();
		}
		
		// 停止工作线程, surfaceCreated 会重新启动它. 线程结束后才关闭数据库; 新线程启动时重新读取设置,
		// 所以先保存设置页面上尚未保存的设置
		running = false;
		try {
			// join blocks the UI thread until the current frame, with any database work in it, has
			// finished.
			gameThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs after join, so the loop thread no longer uses db when it is closed just below.
		saveSettings(0, 0);
		
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}
}
