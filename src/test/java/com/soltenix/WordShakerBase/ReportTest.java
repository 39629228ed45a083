/*
 * Opens the game report from the main menu and checks both the HTML it shows and the PDF its Share
 * button sends. ShadowPdfDocument, registered through @Config, replaces PdfDocument's native calls
 * so a PDF can be written on the JVM. The test plays a seeded 4x4 game from SettingsTest, checks
 * that the report shows only an empty message while the game runs and the full record once it has
 * ended, then follows the share intent to the file it wrote.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.StringIds;
import res.ViewIds;

/** Job 11: the report of the game, and its PDF shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportTest.ShadowPdfDocument.class)
public class ReportTest {
	/** Robolectric has no PDF natives: this stands in for them, writing a bare PDF. */
	@Implements(PdfDocument.class)
	public static class ShadowPdfDocument {
		@Implementation
		protected long nativeCreateDocument() {
			// A fixed handle; the other shadow methods ignore it.
			return 1;
		}

		@Implementation
		protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
			// The page size and margins are ignored; the page gets its canvas handle from
			// Canvas.nInitRaster, so the report's drawing has a canvas to go to.
			return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
		}

		@Implementation
		protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
			// Whatever was drawn, the file holds only these bytes, which is enough for the test's
			// %PDF check; the chunk buffer is unused.
			out.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
	}

	WordShakerFreeActivity main;
	ReportActivity report;

	/** Opens the report from the main menu and returns the HTML it shows. */
	String openReport() {
		shadowOf(main).clickMenuItem(ViewIds.menuReport);
		// The report activity is built from the intent the menu item started, so it gets the same
		// extras the app passes.
		report = Robolectric.buildActivity(ReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = report.findViewById(ViewIds.reportWebView);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void reportShowsTheGameAndSharesItAsPdf() throws Exception {
		main = SettingsTest.startMain();
		GameLogic logic = SettingsTest.newGame(main);
		assertEquals(0, logic.tryWord(0, "QUEEN"));
		assertEquals(0, logic.tryWord(0, "CORE"));
		// One shake gives the report's "Shakes: 1" and a second board, linked as #board2.
		main.shakePressed(main.findViewById(ViewIds.shakeButton));
		GameLogicTest.solve(logic);
		// While the game is still playing, the report shows only the empty-report text.
		assertTrue(openReport().contains(report.getString(StringIds.emptyReport)));
		logic.endGame();

		String html = openReport();
		// The Qu tile is written in a smaller font than a single letter such as E.
		for (String s : new String[] { "Score: " + logic.getScore(), "Time: " + logic.getElapsedString(),
				"<b>Board size: 4x4</b>", "Words found: 2 of " + logic.getTotalWordCount(),
				"Best word: QUEEN (" + logic.getBestWordScore() + ")", "Shakes: 1",
				"href='#board2'",
				"<td class='cell'>E</td><td class='cell'><div style='font-size: 16pt'>Qu</div></td>",
				"5 letters: 1 of ", "<span class='word-found'>QUEEN</span>",
				"<span class='word-found'>CORE</span>", "<span class='word-notfound'>QUEER</span>" }) {
			assertTrue(s, html.contains(s));
		}

		report.findViewById(ViewIds.shareButton).performClick();
		Intent send = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.soltenix.AndroidWordShaker.fileprovider/pdfs/pdfsend.pdf", uri.toString());
		// The content URI's pdfs path maps to this file under the app's files directory.
		File pdf = new File(report.getFilesDir(), "pdfs/pdfsend.pdf");
		assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
	}
}
