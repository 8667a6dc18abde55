/*
 * Supplies this app's values to GameSettings: the expansion file paths, the working directory, the
 * store links, the mail recipients, the game name and edition, and two XML addresses. Every getter
 * reads ctx, the context the constructor passes up.
 */
package com.sylarix.coa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;
import com.sylarix.lcoa.GameSettings;

public class AppSettings extends GameSettings {

	// the expansion files LauncherActivity checks
	static final int MAIN_VERSION = 12;
	static final int PATCH_VERSION = 19;

	public AppSettings(Context context) {
		super(context);
	}

	@Override
	public String getMainFilePath() {
		// Helpers builds the main file's name from version 12 and the package name, then places it
		// in the expansion directory; the tests place files through the same calls.
		return Helpers.getExpansionFilePath(ctx, Helpers.getExpansionAPKFileName(ctx, true, MAIN_VERSION));
	}

	@Override
	public String getPatchFilePath() {
		return Helpers.getExpansionFilePath(ctx, Helpers.getExpansionAPKFileName(ctx, false, PATCH_VERSION));
	}

	@Override
	public String getWorkingDirectory() {
		return ctx.getFilesDir().getAbsolutePath();
	}

	@Override
	public Intent getIntentStore() {
		// A market URI opens the store app; a subclass that returns null here turns the rate
		// countdown off.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
	}

	@Override
	public String getStoreHTTPLink() {
		return "http://play.google.com/store/apps/details?id=" + ctx.getPackageName();
	}

	@Override
	public String getMailNewsRecipient() {
		return "news@examplegames.com";
	}

	@Override
	public String getMailGMFLRecipient() {
		return "games@examplegames.com";
	}

	@Override
	public String getGameName() {
		return ctx.getString(R.string.app_name);
	}

	@Override
	public Boolean isPremiumAppEdition() {
		return false;
	}

	@Override
	public String getUriMarketingXml() {
		return "http://www.examplegames.com/marketing.xml";
	}

	@Override
	public String getUriMpgUrlXml() {
		return "http://www.examplegames.com/mpg.xml";
	}

}
