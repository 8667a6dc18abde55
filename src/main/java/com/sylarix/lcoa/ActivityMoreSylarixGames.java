/*
 * The more-games page: shows the page whose URL arrives in the extra named by
 * R.string.IntentExtraMpgUrlName. Leaving it returns to GameActivity, which tells the engine.
 */
package com.sylarix.lcoa;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ActivityMoreSylarixGames extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView page = new WebView(this);
		setContentView(page);
		page.loadUrl(getIntent().getStringExtra(getString(R.string.IntentExtraMpgUrlName)));
	}
}
