/*
 * Tests that a full-version purchase ends in the engine's buyFullVersionCallback. A purchase that
 * never succeeds reports false. A response bundle carrying a PurchaseSucceededResponse reports
 * true, sets the engine's full flag and stores it. awaitLog keeps settling the game until the line
 * appears.
 */
package com.sylarix.coa;

import static com.sylarix.coa.GlHost.awaitLog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.getjar.sdk.response.PurchaseSucceededResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private GameActivity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void buyFullVersionComesBackUnpaid() {
		EngineProxy.buyFullVersion();
		awaitLog(game, "engine", "buyFullVersionCallback false");
		assertFalse(EngineProxy.isFullVersion());
	}

	@Test
	public void onlyAPurchaseSucceededResponseSetsFull() {
		Bundle paid = new Bundle();
		paid.putSerializable("response", new PurchaseSucceededResponse());
		// Sends the bundle to the receiver directly, with result code 0.
		new GetjarReceiver(game.getHandler()).send(0, paid);
		awaitLog(game, "engine", "buyFullVersionCallback true");
		assertTrue(EngineProxy.isFullVersion());
		// The flag is kept in the game's preferences under the key full.
		assertTrue(game.getPrefs().getBoolean("full", false));
	}
}
