package org.brivanix.circlepiecross;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part of the start under Robolectric, shared by the start command (Start) and the
 * tests: it launches MainActivity, gives GamePanel's SurfaceView a surface over a Bitmap and calls
 * its callbacks, registers the raw sounds for MediaPlayer, and delivers touches, keys and dialog
 * presses as a player would.
 */
public class Host {

	/** SurfaceView's shadow: its holder is a Screen. */
	@Implements(SurfaceView.class)
	public static class ShadowScreen extends ShadowSurfaceView {
		final Screen screen = new Screen();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return screen;
		}
	}

	/** A surface that draws into a Bitmap and counts the frames posted. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		Bitmap bitmap;
		Bitmap copy;
		boolean wanted;
		int frames;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (wanted) {
				copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				wanted = false;
			}
			frames++;
			notifyAll();
		}

		synchronized void await(int count) throws InterruptedException {
			long until = System.nanoTime() + 5_000_000_000L;
			for (int end = frames + count; frames < end && System.nanoTime() < until; ) {
				wait(100);
			}
		}
	}

	static final int[] SOUNDS = {R.raw.match, R.raw.keypress, R.raw.bubble, R.raw.drop, R.raw.drop2};

	/** The first exception that a game thread threw. */
	static volatile Throwable crash;
	ActivityController<MainActivity> controller;
	GamePanel panel;
	Screen screen;
	boolean ended;

	Host() throws InterruptedException {
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			if (crash == null) {
				crash = e;
			}
		});
		for (int id : SOUNDS) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
					"android.resource://org.brivanix.circlepiecross/" + id), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		start();
	}

	void start() throws InterruptedException {
		ended = false;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		panel = (GamePanel) content.getChildAt(0);
		screen = ((ShadowScreen) Shadow.extract(panel)).screen;
		screen.bitmap = Bitmap.createBitmap(GamePanel.screenWidth, GamePanel.screenHeight, Bitmap.Config.ARGB_8888);
		showSurface();
	}

	/** The surface comes, as when the app is opened or brought back to the front. */
	void showSurface() throws InterruptedException {
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceCreated(screen);
			callback.surfaceChanged(screen, PixelFormat.RGBA_8888, GamePanel.screenWidth, GamePanel.screenHeight);
		}
		settle();
	}

	/** The surface goes, as when the app is left. */
	void hideSurface() {
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceDestroyed(screen);
		}
	}

	/** Ends the Activity as a phone does when the app is closed: the surface, then the Activity. */
	void end() throws InterruptedException {
		if (ended) {
			return;
		}
		ended = true;
		hideSurface();
		controller.pause().stop().destroy();
	}

	void restart() throws InterruptedException {
		end();
		start();
	}

	/** Waits until the game thread has drawn a few whole frames after what was sent. */
	void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		screen.await(3);
		shadowOf(Looper.getMainLooper()).idle();
		if (crash != null) {
			throw new AssertionError("the game thread threw", crash);
		}
	}

	/** Lets real time and the app's clock run on together. */
	void waitMs(long ms) throws InterruptedException {
		for (long left = ms; left > 0; left -= 100) {
			Thread.sleep(Math.min(100, left));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
		}
		settle();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		panel.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(int x, int y) throws InterruptedException {
		drag(x, y);
	}

	/** Down at the first point, a move to each next point, up at the last. */
	void drag(int... points) throws InterruptedException {
		hold(points);
		lift(points[points.length - 2], points[points.length - 1]);
	}

	/** A drag whose finger stays down. */
	void hold(int... points) {
		touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
		for (int i = 2; i < points.length; i += 2) {
			touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
		}
	}

	void lift(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	void back() throws InterruptedException {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The dialog now showing, or null. */
	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	void press(int which) throws InterruptedException {
		dialog().getButton(which).performClick();
		settle();
	}

	/** The next whole frame. */
	Bitmap frame() throws InterruptedException {
		synchronized (screen) {
			screen.wanted = true;
			screen.await(1);
			return screen.copy;
		}
	}

	void shot(String name) throws Exception {
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
