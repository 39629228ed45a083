/*
 * Drives the main screen's help menu and word list under Robolectric. Help must load the asset
 * page for the default locale, draw on black, and offer a mail button whose subject comes from
 * AppUtil.buildSubject. Tapping a found word must open a definition page with JavaScript off,
 * whose address follows the Language preference.
 */
package com.soltenix.AFKLib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.game.AppUtil;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import com.soltenix.WordShakerBase.SettingsTest;
import res.ViewIds;

/** Jobs 17 (help and support mail) and 9 (a found word's definition), from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpWebTest {
	WordShakerFreeActivity main;

	@Before
	public void setUp() throws Exception {
		main = SettingsTest.startMain();
	}

	@Test
	public void helpFollowsTheDeviceLanguageAndSupportSendsMail() throws Exception {
		Locale locale = Locale.getDefault();
		HelpActivity help = null;
		try {
			// Each pass sets the default locale, opens help again and builds HelpActivity from the
			// started intent. English uses help.html and the others help_<lang>.html, so "fr"
			// expects help/help_fr.html.
			for (String lang : new String[] { "en", "nl", "fr" }) {
				Locale.setDefault(new Locale(lang));
				shadowOf(main).clickMenuItem(ViewIds.menuHelp);
				help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
				String page = "help/help" + ("en".equals(lang) ? "" : "_" + lang) + ".html";
				// Opening the asset first makes a missing page file fail the test with an
				// IOException, not only a wrong URL.
				help.getAssets().open(page).close();
				assertEquals("file:///android_asset/" + page,
						shadowOf((WebView) help.findViewById(ViewIds.webView)).getLastLoadedUrl());
			}
		} finally {
			// Restores the locale even when an assertion fails, so later tests keep their
			// language.
			Locale.setDefault(locale);
		}
		// help is the activity from the last pass, the French one.
		assertEquals(Color.BLACK, shadowOf((WebView) help.findViewById(ViewIds.webView)).getBackgroundColor());
		((ViewGroup) help.findViewById(ViewIds.closeButton).getParent()).getChildAt(1).performClick();
		Intent mail = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(AppUtil.buildSubject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Taps the first found word (row 0 is the header) and opens the page it asks for. */
	WebView tapFirstWord() {
		// Only valid after QUEEN has been found, because the title is checked against that word.
		shadowOf((ListView) main.findViewById(ViewIds.wordList)).performItemClick(1);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Definition of QUEEN", ((TextView) web.findViewById(ViewIds.titleText)).getText().toString());
		return web.findViewById(ViewIds.webView);
	}

	@Test
	public void tappingAFoundWordOpensItsDefinition() throws Exception {
		// tryWord returns 0 for an accepted word, so the board that SettingsTest.newGame gives
		// must hold QUEEN.
		assertEquals(0, SettingsTest.newGame(main).tryWord(0, "QUEEN"));
		// Runs posted main-thread work so the word list has its new row before it is tapped.
		ShadowLooper.idleMainLooper();
		WebView page = tapFirstWord();
		assertFalse(page.getSettings().getJavaScriptEnabled());
		assertEquals("https://en.wiktionary.org/wiki/queen#English", shadowOf(page).getLastLoadedUrl());
		// commit writes the preference at once, so the second tap already builds the address of
		// the Dutch dictionary page.
		AppUtil.prefs.edit().putString("Language", "nl").commit();
		assertTrue(shadowOf(tapFirstWord()).getLastLoadedUrl().startsWith("https://www.woorden.org/woord/queen"));
	}
}
