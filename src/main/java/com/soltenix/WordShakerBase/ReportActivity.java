/*
 * Renders an end-of-game report as HTML in a WebView and can share it as a PDF. onCreate wires the
 * back and share buttons, then loads the output of buildHtml. buildHtml reads the static
 * WordShakerActivity.logic and returns a short error page unless gameState is 3 and there are
 * words to count. Otherwise it writes a header and calls appendBoard once per board. Share draws
 * the WebView onto one letter-size PDF page, writes it under files/pdfs and sends it with
 * ACTION_SEND through a FileProvider content URI.
 */
package com.soltenix.WordShakerBase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.game.AppUtil;
import app.game.Logger;

import app.ui.Colors;
import res.LayoutIds;
import res.StringIds;
import app.ui.Tile;
import res.ViewIds;

public class ReportActivity extends Activity {
	private WebView webView;

	/**
	 * No chooser is built; the receiving app reads the file through the content URI made in
	 * exportPdf.
	 */
	private void sharePdf(Uri uri) {
		// Share the PDF with another app
		Intent shareIntent = new Intent();
		    shareIntent.setAction(Intent.ACTION_SEND);
		    shareIntent.setType("application/pdf");

		        // Provide the CONTENT_URI from the FileProvider instead of a local file path
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here is a PDF from PdfSend");
		    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		    startActivity(shareIntent);
		}

	void appendBoard(BoardState board, StringBuffer sb) {
		if (board == null) {
			sb.append("Error empty board");
			return;
		}
		int nFound = board.foundWords.size();
		int nTotal = board.allWords.size();
		// Integer percentage with a zero guard: 7 found of 30 gives 700/30 = 23.
		int nPercent = nTotal == 0 ? 0 : (nFound * 100) / nTotal;
		sb.append(String.format("<div class='info-text'>" +
				                getString(StringIds.wordsFoundFormat) + "</div>\n", nFound, nTotal, nPercent));
		if (board.bestWord != null) {
			sb.append(String.format("<div class='info-text'>"
					                + getString(StringIds.specialWordFormat) + "</div>\n",
					                board.bestWord, board.bestWordScore));
		}

		sb.append("<br><center><table class='board'>\n");
		for (int y = 0; y < board.logic.boardHeight; y++) {
			sb.append("<tr>");
			for (int x = 0; x < board.logic.boardWidth; x++) {
				Tile cell = board.cellAt(x, y);
				String letter = cell.getLetter();
				// A "QU" tile is shown as a smaller "Qu" so the two letters fit one cell.
				if (letter.equals("QU")) {
					letter = "<div style='font-size: 16pt'>Qu</div>";
				}
				sb.append(String.format("<td class='cell'>%s</td>", letter));
			}
			sb.append("</tr>");
		}
		sb.append("</table></center><br><br>\n");

		// Sort totalWordList and process it word by word printing total/found
		List<String> totalWordList = new ArrayList<String>(board.allWords);
		// Sorting here makes each length group below print in alphabetical order.
		Collections.sort(totalWordList);
		List<String> foundWordList = board.foundWords;
		List<String> wordsOfLength = new ArrayList<String>();
		Set<String> foundSet = new HashSet<String>();

		// For all lengths from 15 letter words down to 3...
		for (int length = 15; length >= 3; length--) {
			// Print all words of "length", marking found words
			wordsOfLength.clear();
			foundSet.clear();

			for (String word : totalWordList) {
				if (word.length() == length) {
					wordsOfLength.add(word);
				}
			}

			if (wordsOfLength.size() == 0) {
				continue;
			}

			for (String word : foundWordList) {
				if (word.length() == length) {
					// Found words and allWords entries are both upper case, so they compare unchanged.
					foundSet.add(word);
				}
			}
			// The format receives length, found count and total count, in that order.
			sb.append(String.format("<div class='words-title'>"
					+ getString(StringIds.wordsByLengthFormat)
					+ "</div>\n", length, foundSet.size(), wordsOfLength.size()));
			sb.append("<div class='words-list'>\n");
			for (String word : wordsOfLength) {
				if (foundSet.contains(word)) {
					sb.append("<span class='word-found'>" + word + "</span>");
				} else {
					sb.append("<span class='word-notfound'>" + word + "</span>");
				}
				sb.append(" ");
			}
			sb.append("</div>");
			sb.append("<br>");
		}

		sb.append("<br>");
	}

	/**
	 * Only the part of the WebView that fits a single letter-size page at its current state is
	 * drawn, because exactly one page is started.
	 */
	void exportPdf() {
		PrintAttributes attr = new PrintAttributes.Builder()
			    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
			    .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
			    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			    .build();		
		PrintedPdfDocument document = new PrintedPdfDocument(this, attr);
		PdfDocument.Page page = document.startPage(0);
		webView.draw(page.getCanvas());
		document.finishPage(page);

		try {
			File dir = new File(this.getFilesDir(), "pdfs");
			dir.mkdirs();
			File file = new File(dir, "pdfsend.pdf");
			// The authority must match a FileProvider declared by the app whose paths cover
			// files/pdfs, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(this, "com.soltenix.AndroidWordShaker.fileprovider", file);
			FileOutputStream fout = new FileOutputStream(file);
			try {
				document.writeTo(fout);
				document.close();
			} finally {
			    fout.close();
			}
			sharePdf(uri);
		} catch (IOException ex) {
			// A write failure is rethrown unchecked, which ends the activity rather than showing
			// an error.
			throw new RuntimeException("Error generating file", ex);
		}
		document.close();
		return;
	}

	String buildHtml() {
		GameLogic logic = WordShakerActivity.logic;
		StringBuffer sb = new StringBuffer();

		// The full report is built only for gameState 3 with a nonzero total word count.
		if ((logic == null) ||
			(logic.gameState != 3) ||
			(logic.getTotalWordCount() == 0)) {
			// Error - empty report
			return ("<!DOCTYPE html><html>" +
			        "<body style='color:white;background:black;'>" +
			        getString(StringIds.emptyReport) +
			        "</body></html>");
		}

		// Process the board
		int nTotal = logic.getTotalWordCount();
		int nFound = logic.getFoundWordCount();
		// nTotal cannot be zero here because of the check above; 12 of 40 gives 30.
		int nPercent = (nFound == 0) ? 0 : (nFound * 100 / nTotal);

		sb.append("<!DOCTYPE html>\n");
		sb.append("<html>\n");
		// The stylesheet from the report.css asset is inlined inside an HTML comment in a style
		// block.
		sb.append("<head><style type=\"text/css\">\n<!--\n" + AppUtil.readAsset(this.getAssets(), "report.css") + "\n-->\n</style></head>\n");
		sb.append("<body>\n");

		// report header
		sb.append("<div class='header'><br>\n");
		if (logic.getScore() > 0) {
			// Show score if non-zero
			sb.append(String.format("<div class='words-title'>"
					+ getString(StringIds.scoreFormat)
					+ "</div><br>\n", logic.getScore()));
		}
		sb.append(String.format("<b>%s: %s</b><br>\n", getString(StringIds.elapsedLabel), logic.getElapsedString()));
		sb.append(String.format("<b>" + getString(StringIds.boardSizeLabel) + ": %dx%d</b><br>\n", logic.boardWidth, logic.boardHeight));
		sb.append(String.format("<b>" + getString(StringIds.wordsFoundFormat) + "</b><br>\n", nFound, nTotal, nPercent));
		if (logic.getBestWord() != null) {
			sb.append(String.format("<b>" + getString(StringIds.bestWordFormat) + "</b><br>\n", logic.getBestWord().toUpperCase(), logic.getBestWordScore()));
		}
		if (logic.getShakes() > 0) {
			sb.append(String.format("<b>" + getString(StringIds.shakesFormat) + "</b><br>\n", logic.getShakes()));
		}
		sb.append(String.format("<div class='dimmed'>ID: %s</div><br>\n", logic.getGameId()));

		// Jump links appear only with more than one board, and their #boardN targets match the ids
		// written below.
		if (logic.getBoardCount() > 1) {
			for (int boardIndex = 0; boardIndex < logic.getBoardCount(); boardIndex++) {
				sb.append(String.format("<b><a class='link' href='#board%d'>", boardIndex+1));
				sb.append(String.format(getString(StringIds.boardLinkFormat), (boardIndex + 1)));
				sb.append("</a></b><br>\n");
			}
		}
	    sb.append("<br></div>\n");

		// Go through all
		for (int boardIndex = 0; boardIndex < logic.getBoardCount(); boardIndex++) {
			BoardState board = logic.getBoard(boardIndex);

			// A single board gets the plain title without a number, but it still carries id
			// board1.
			if (logic.getBoardCount() > 1) {
				String boardText = getString(StringIds.boardTitle);
				sb.append(String.format("<br><div id='board%d' class='board-title'>" +
						String.format("%s %d", boardText, (boardIndex + 1)) +
						"</div>\n", (boardIndex + 1)));
			} else {
				String boardText = getString(StringIds.boardTitle);
				sb.append(String.format("<br><div id='board%d' class='board-title'>" +
						String.format("%s", boardText) +
						"</div>\n", (boardIndex + 1)));
			}
			sb.append("<div class='board-screen'><br>");
			appendBoard(board, sb);
			sb.append("</div><br>");
		}

		// Feedback form link
		sb.append("<br><center><a href=\"https://forms.example/report\">Report missing/invalid words</a></center>");
		sb.append("</body></html>\n");
		// The whole page is logged, followed by its length.
		Logger.log(sb.toString());
		Logger.log("html size " + sb.toString().length() + "\n");
		return sb.toString();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(LayoutIds.report);
 
	    findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportActivity.this.finish();
			}
	    });

	    findViewById(ViewIds.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportPdf();
			}
	    });

	    webView = (WebView) findViewById(ViewIds.reportWebView);
	    webView.setBackgroundColor(Colors.background);
	    webView.getSettings().setJavaScriptEnabled(true);
	    // The page loads with an empty base URL, so it can rely only on the inlined CSS.
	    webView.loadDataWithBaseURL("", buildHtml(), "text/html", "UTF-8", "");
    }
}
