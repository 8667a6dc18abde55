/*
 * Abstract per-game configuration that GameActivity creates through createAppSettings and reads
 * from then on: engine file paths, store and social intents, mail texts and a few behaviour flags.
 * Mail subjects and bodies are built from string resources formatted with the game name, the
 * language code or the store link, and subclasses supply those inputs. Defaults mean no sequel, no
 * friend recipient, exit confirmation on and the standard dialog theme.
 */
package com.sylarix.lcoa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sylarix.coa.EngineProxy;

public abstract class GameSettings {

	protected Context ctx;

	public GameSettings(Context context) {
		ctx = context;
	}

	public abstract String getMainFilePath();

	public abstract String getPatchFilePath();

	public abstract String getWorkingDirectory();

	/**
	 * A null return makes GameActivity set ratetime to -1, which turns the rate countdown off.
	 */
	public abstract Intent getIntentStore();

	public abstract String getStoreHTTPLink();

	public abstract String getMailNewsRecipient();

	public String getMailNewsSubject() {
		return ctx.getResources().getString(R.string.mail_news_subject);
	}

	/**
	 * The body resource receives the game name, then the language code, as its format arguments.
	 */
	public String getMailNewsBody() {
		return String.format(ctx.getString(R.string.mail_news_body),
				getGameName(), EngineProxy.getLocaleLang());
	}

	public String getVersion() {
		return null;
	}

	public boolean continueTrialEnabledByDefault() {
		return false;
	}

	public abstract String getGameName();

	/**
	 * Null means the friend mail opens with no prefilled recipient.
	 */
	public String getMailTFRecipient() {
		return null;
	}

	public String getMailTFSubject() {
		return String.format(ctx.getString(R.string.mail_tf_subject),
				getGameName());
	}

	public String getMailTFBody() {
		return String.format(ctx.getString(R.string.mail_tf_body),
				getGameName(), getStoreHTTPLink());
	}

	public abstract String getMailGMFLRecipient();

	/**
	 * Reuses the news subject resource, so both mails share one subject.
	 */
	public String getMailGMFLSubject() {
		return ctx.getResources().getString(R.string.mail_news_subject);
	}

	public String getMailGMFLBody() {
		return String.format(ctx.getString(R.string.mail_getmore_body),
				getGameName(), EngineProxy.getLocaleLang());
	}

	public Intent getIntentFacebook() {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.facebook.com/examplegames"));
	}

	public Intent getIntentTwitter() {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://twitter.com/examplegames"));
	}

	/**
	 * With null, the handler's MSG_OPEN_SEQUEL launch sits inside a try block that does nothing on
	 * failure.
	 */
	public Intent getIntentSequel() {
		return null;
	}

	public String getSequelGamename() {
		return null;
	}

	/**
	 * True makes MSG_FINISH show the yes/no dialog instead of killing the process at once.
	 */
	public boolean showExitConfirm() {
		return true;
	}

	public abstract Boolean isPremiumAppEdition();

	public abstract String getUriMarketingXml();

	/** Whether to use custom Dialog theme. */
	public boolean customDialogTheme() {
		return false;
	}

	public abstract String getUriMpgUrlXml();
}
