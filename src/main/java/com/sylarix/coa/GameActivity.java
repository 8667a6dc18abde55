/*
 * Plugs AppSettings into the shared game activity and buys the full version through
 * GetjarPurchase, answered on the activity's handler.
 */
package com.sylarix.coa;

import com.getjar.sdk.GetjarPurchase;
import com.sylarix.lcoa.GameSettings;

public class GameActivity extends com.sylarix.lcoa.GameActivity {

	@Override
	protected GameSettings createAppSettings() {
		return new AppSettings(this);
	}

	@Override
	protected void buyFullVersion() {
		GetjarPurchase.purchase(this, new GetjarReceiver(getHandler()));
	}

}
