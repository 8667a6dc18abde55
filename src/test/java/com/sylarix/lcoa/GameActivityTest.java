/*
 * Tests the shared game activity, built as the app's GameActivity under Robolectric. Each test
 * calls EngineProxy's static entry points, then checks what the activity did in response: started
 * intents, dialogs, window flags, preferences, and the lines the engine logs under the tag engine.
 * Most checks call settle first, so that work posted to the main looper and the GL thread has run.
 * The rate countdown moves with main-looper time, so idleFor advances it in ten-second steps.
 */
package com.sylarix.lcoa;

import static com.sylarix.coa.GlHost.awaitLog;
import static com.sylarix.coa.GlHost.engineLines;
import static com.sylarix.coa.GlHost.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sylarix.coa.AppSettings;
import com.sylarix.coa.EngineProxy;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private ActivityController<com.sylarix.coa.GameActivity> controller;
	/**
	 * Held as the shared base type, so tests can reach its members such as getPrefs, appSettings
	 * and sendMessage.
	 */
	private GameActivity game;

	@Before
	public void startGame() {
		// setup runs create, start and resume, so each test begins with a resumed game.
		controller = Robolectric.buildActivity(com.sylarix.coa.GameActivity.class).setup();
		game = controller.get();
	}

	private Intent nextStarted() {
		// Settles first so queued work has run; returns null when nothing was started.
		settle(game);
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void gameScreenStarts() {
		assertTrue(game.getAppSettings() instanceof AppSettings);
		// The preferences are the private file named settings.
		assertSame(game.getSharedPreferences("settings", 0), game.getPrefs());
		// The countdown starts at 1800000 ms, which is 30 minutes, give or take 1000 ms for the
		// time the start takes.
		assertEquals(1800000, EngineProxy.checkRateGame(), 1000);
		assertSame(game.findViewById(R.id.gameview), game.getView());
	}

	@Test
	public void browserMessagesOpenTheirPages() {
		EngineProxy.openBrowser(0);
		assertEquals(Uri.parse("http://twitter.com/examplegames"), nextStarted().getData());
		EngineProxy.openBrowser(1);
		assertEquals(Uri.parse("http://www.facebook.com/examplegames"), nextStarted().getData());
		EngineProxy.openBrowser(2);
		// Index 2 opens the market URI that AppSettings builds from the package name.
		assertEquals(Uri.parse("market://details?id=com.sylarix.coa"), nextStarted().getData());
	}

	@Test
	public void mailsAreFormattedFromResourcesAndSettings() throws Exception {
		// The mail text ends with the device's language code, so the expected text reads that code
		// too.
		String lang = Locale.getDefault().getLanguage();

		EngineProxy.sendMail(0);
		Intent news = nextStarted();
		assertEquals(Intent.ACTION_SEND, news.getAction());
		assertEquals("message/rfc822", news.getType());
		assertEquals("News about our games", news.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please send me news about Game and your next games.\nLanguage: " + lang,
				news.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertArrayEquals(new String[] { "news@examplegames.com" },
				news.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNull(news.getParcelableExtra(Intent.EXTRA_STREAM));

		// the friend mail has no recipient and carries the banner, copied out of the resources
		EngineProxy.sendMail(2);
		Intent friend = nextStarted();
		assertEquals("Play Game with me", friend.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am playing Game. Get it here: "
				+ "http://play.google.com/store/apps/details?id=com.sylarix.coa",
				friend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertFalse(friend.hasExtra(Intent.EXTRA_EMAIL));
		Uri banner = friend.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", banner.getScheme());
		InputStream raw = game.getResources().openRawResource(R.raw.banner_for_mail);
		byte[] expected = new byte[raw.available()];
		raw.read(expected);
		assertArrayEquals(expected, Files.readAllBytes(new File(banner.getPath()).toPath()));

		EngineProxy.sendMail(3);
		Intent more = nextStarted();
		assertEquals("News about our games", more.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please tell me about more games like Game.\nLanguage: " + lang,
				more.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Index 3 goes to the other recipient, the one from getMailGMFLRecipient.
		assertArrayEquals(new String[] { "games@examplegames.com" },
				more.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// with no mail app, the game keeps running
		shadowOf(game.getApplication()).checkActivities(true);
		// checkActivities makes Robolectric refuse intents that nothing resolves; nothing starts
		// and the test carries on, so the game handles the refusal.
		EngineProxy.sendMail(0);
		assertNull(nextStarted());
	}

	@Test
	public void rateAnswersAndTheCountdown() {
		Looper main = Looper.getMainLooper();

		// later: 15 minutes, counting down while the game runs
		EngineProxy.rateGameButtonPress(2);
		settle(game);
		assertEquals(900000, EngineProxy.checkRateGame());
		shadowOf(main).idleFor(Duration.ofSeconds(10));
		// Ten seconds of main-looper time take 10000 ms off, leaving about 890000.
		assertEquals(890000, EngineProxy.checkRateGame(), 1000);

		// pausing saves what remains and stops the countdown; resuming starts it again
		controller.pause();
		long saved = game.getPrefs().getLong("ratetime", 0);
		assertEquals(EngineProxy.checkRateGame(), saved);
		shadowOf(main).idleFor(Duration.ofSeconds(10));
		assertEquals(saved, EngineProxy.checkRateGame());
		controller.resume();
		shadowOf(main).idleFor(Duration.ofSeconds(10));
		// Once resumed, it counts down from the saved value, reaching saved minus 10000 after ten
		// seconds.
		assertEquals(saved - 10000, EngineProxy.checkRateGame(), 1000);

		// don't ask: off for good, and saved
		EngineProxy.rateGameButtonPress(1);
		settle(game);
		// -1 marks the countdown as off, both in memory and in the ratetime preference.
		assertEquals(-1, EngineProxy.checkRateGame());
		assertEquals(-1, game.getPrefs().getLong("ratetime", 0));
		shadowOf(main).idleFor(Duration.ofSeconds(10));
		assertEquals(-1, EngineProxy.checkRateGame());

		// rate: off for good, and the store opens
		EngineProxy.rateGameButtonPress(2);
		// Later comes first, to show that rating still ends the countdown after it was set again.
		EngineProxy.rateGameButtonPress(3);
		assertEquals(Uri.parse("market://details?id=com.sylarix.coa"), nextStarted().getData());
		assertEquals(-1, EngineProxy.checkRateGame());
		assertEquals(-1, game.getPrefs().getLong("ratetime", 0));

		// with no store app, rating leaves the game running
		shadowOf(game.getApplication()).checkActivities(true);
		EngineProxy.rateGameButtonPress(3);
		assertNull(nextStarted());
	}

	@Test
	public void noStoreIntentTurnsTheCountdownOff() {
		Robolectric.buildActivity(NoStoreGame.class).setup();
		assertEquals(-1, EngineProxy.checkRateGame());
	}

	/**
	 * Public and static so that Robolectric can create it as an activity; it differs from the
	 * app's activity only in returning a null store intent.
	 */
	public static class NoStoreGame extends com.sylarix.coa.GameActivity {
		@Override
		protected GameSettings createAppSettings() {
			return new AppSettings(this) {
				@Override
				public Intent getIntentStore() {
					return null;
				}
			};
		}
	}

	@Test
	public void screenAndKeyboard() {
		EngineProxy.keepScreenWake(1);
		settle(game);
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The mask isolates the keep-on bit from the other window flags.
		assertEquals(keepOn, game.getWindow().getAttributes().flags & keepOn);
		EngineProxy.keepScreenWake(0);
		settle(game);
		assertEquals(0, game.getWindow().getAttributes().flags & keepOn);

		InputMethodManager imm = (InputMethodManager) game.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(game.getView(), 0);
		EngineProxy.hideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void exitConfirmation() {
		EngineProxy.finishActivity();
		settle(game);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the game?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(game);
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		EngineProxy.finishActivity();
		settle(game);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(game);
		// Confirming ends the game by killing the app's own process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitWithoutConfirmationEndsAtOnce() {
		// Replaces the settings field directly after start, to switch the confirmation off.
		game.appSettings = new AppSettings(game) {
			@Override
			public boolean showExitConfirm() {
				return false;
			}
		};
		EngineProxy.finishActivity();
		settle(game);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Without confirmation, no dialog is made at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void playerNameDialog() {
		// showKeyboard opens the player-name dialog here, not the bare soft keyboard.
		EngineProxy.showKeyboard();
		settle(game);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("RenameUser", shadowOf(dialog).getTitle());
		assertEquals("RenameHint", ((TextView) dialog.findViewById(R.id.playerhint)).getText().toString());
		assertEquals("OK", ((TextView) dialog.findViewById(R.id.playerok)).getText().toString());

		// ten ASCII characters at most; an insertion with any other character is dropped
		EditText name = (EditText) dialog.findViewById(R.id.playeredit);
		name.setText("Zo\u00eb");
		// The whole insertion is dropped, so the field stays empty.
		assertEquals("", name.getText().toString());
		name.setText("Anna");
		assertEquals("Anna", name.getText().toString());
		name.setText("Player12345");
		// Eleven characters are cut down to the first ten.
		assertEquals("Player1234", name.getText().toString());

		dialog.findViewById(R.id.playerok).performClick();
		settle(game);
		assertFalse(dialog.isShowing());
		// OK hands the text to the engine, which logs setPlayerName with the name.
		assertTrue(engineLines().contains("setPlayerName Player1234"));

		EngineProxy.showKeyboard();
		settle(game);
		Dialog again = ShadowDialog.getLatestDialog();
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(game);
		assertFalse(again.isShowing());
		// Back cancels the dialog, and the engine is given null instead of a name.
		assertTrue(engineLines().contains("setPlayerName null"));
	}

	@Test
	public void moreGamesPageTellsTheEngineWhenItCloses() {
		String url = "http://www.examplegames.com/more.html";
		Message message = Message.obtain();
		// MSG_OPEN_MPG takes the page URL from the message data, under the key mpgurl.
		message.what = GameActivity.MSG_OPEN_MPG;
		Bundle data = new Bundle();
		data.putString("mpgurl", url);
		message.setData(data);
		game.sendMessage(message);
		settle(game);
		// The page is started for a result, so its closing comes back to the game.
		Intent page = shadowOf(game).getNextStartedActivityForResult().intent;

		ActivityMoreSylarixGames more = Robolectric.buildActivity(ActivityMoreSylarixGames.class, page)
				.setup().get();
		ViewGroup content = (ViewGroup) more.findViewById(android.R.id.content);
		// The page's content is the single WebView it set, and that view loaded the URL from the
		// intent.
		assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

		// Leaving the page gives RESULT_CANCELED, which is Android's default result.
		shadowOf(game).receiveResult(page, Activity.RESULT_CANCELED, null);
		// awaitLog settles repeatedly, since the engine's answer may take more than one pass.
		awaitLog(game, "engine", "nativeMpgPageOpened");
	}

	@Test
	public void noSequelByDefault() {
		game.sendMessage(Message.obtain(null, GameActivity.MSG_OPEN_SEQUEL));
		assertNull(nextStarted());
	}
}
