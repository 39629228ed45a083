/*
 * Runs the real start path under Robolectric. The test touches the splash activity, waits for the
 * intent it starts, and checks that the main activity built from that intent shows a board and a
 * word list. It then writes the screen's visible texts and a 480×800 drawing to target/start.
 * Other tests use launch and pointAtStandIn as entry points, and pointAtStandIn must run before
 * any activity that reaches a server.
 */
package com.soltenix.WordShakerAndroidFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.game.AppConfig;
import com.soltenix.WordShakerBase.BoardView;
import com.soltenix.WordShakerBase.ShakerSplashActivity;
import res.ViewIds;
import server.GameServerStandIn;

/**
 * The start, as the app's users see it: the launcher's splash hands over to the main activity that
 * the manifest's meta-data names. Writes what the main screen shows to target/start/.
 * Run alone with: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Starts the stand-in server on loopback, if it isn't running, and points the app at it. */
	public static void pointAtStandIn() throws Exception {
		// The port from start is written into all three AppConfig addresses, which share the
		// loopback host and differ only in path.
		int port = GameServerStandIn.start(0);
		AppConfig.matchServer = "http://127.0.0.1:" + port + "/match/";
		AppConfig.scoreServer = "http://127.0.0.1:" + port;
		AppConfig.registerServer = "http://127.0.0.1:" + port + "/srv/reg";
	}

	/** Starts the launcher and returns the intent that the splash starts. */
	public static Intent launch() throws Exception {
		pointAtStandIn();

		ShakerSplashActivity splash = Robolectric.buildActivity(ShakerSplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent next = null;
		// Polls for up to 200 × 10 ms = 2 s and stops at the first started intent; a null after
		// that makes callers fail when they read it.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(10);
			next = shadowOf(app).getNextStartedActivity();
		}
		// The splash must finish itself when handing over.
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void launcherOpensTheMainScreen() throws Exception {
		Intent next = launch();
		assertEquals(WordShakerFreeActivity.class.getName(), next.getComponent().getClassName());

		WordShakerFreeActivity main = Robolectric.buildActivity(WordShakerFreeActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(ViewIds.board) instanceof BoardView);
		assertTrue(main.findViewById(ViewIds.wordList) instanceof ListView);
		assertEquals(View.VISIBLE, main.findViewById(ViewIds.board).getVisibility());

		View root = main.getWindow().getDecorView();
		File dir = new File("target/start");
		dir.mkdirs();
		// screen.txt gets every visible, non-empty text in depth-first child order.
		try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"))) {
			writeTexts(root, out);
		}
		// Measures and lays out the decor view at exactly 480×800 so the drawing matches the
		// bitmap's size. The NATIVE graphics mode makes the drawing produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	@Test
	public void splashLeftWithBackStartsNothing() throws Exception {
		// Back is pressed and the splash is taken through pause, stop and destroy before the
		// touch. The two sleeps give any pending start 700 ms in all to appear, and none may.
		ActivityController<ShakerSplashActivity> splash = Robolectric.buildActivity(ShakerSplashActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		Thread.sleep(200);
		long now = SystemClock.uptimeMillis();
		splash.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	static void writeTexts(View view, PrintWriter out) {
		// A view that is not VISIBLE is skipped together with its whole subtree; views with zero
		// alpha or off screen are still walked.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank labels add no empty lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
