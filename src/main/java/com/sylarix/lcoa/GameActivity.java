/*
 * Hosts the game's GL view and acts as the bridge between the engine and Android: the engine
 * receives the main Handler in startGame and sends it integer message codes, and the activity
 * turns those codes into browser, store, mail, dialog and screen-flag actions. A GameSettings
 * object from the abstract createAppSettings supplies every per-game value, so onCreate must build
 * it before startGame runs. A countdown of milliseconds in the static ratetime field is loaded
 * from the "settings" preferences, runs only while the activity is resumed, and is saved on pause.
 * Work aimed at the engine goes through view.queueEvent rather than being called directly.
 */
package com.sylarix.lcoa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylarix.coa.EngineProxy;
import com.sylarix.coa.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Subclasses supply only createAppSettings and may override the buyFullVersion and
 * processFlurryEvent hooks; everything else is shared.
 */
public abstract class GameActivity extends Activity {
	public static final int MSG_BROWSER_TWITTER = 0;
	public static final int MSG_BROWSER_FACEBOOK = 1;
	public static final int MSG_BROWSER_RATETHISGAME = 2;
	public static final int MSG_MAIL_NEWS = 3;
	public static final int MSG_MAIL_FRIEND = 5;
	public static final int MSG_FINISH = 6;

	/* Rate messages */
	public static final int MSG_RATE_DONTASK = 7;
	public static final int MSG_RATE_LATER = 8;
	public static final int MSG_RATE_RATE = 9;

	/* Flurry messages */
	public static final int MSG_FLURRY_NAG = 10;
	public static final int MSG_FLURRY_EXTRAS = 11;
	public static final int MSG_FLURRY_EXTRAS_CANCEL = 12;

	/* Other misc flags */
	public static final int MSG_KEEP_SCREEN_ON = 13;
	public static final int MSG_KEEP_SCREEN_OFF = 14;
	public static final int MSG_BUY_FULLVERSION = 15;
	public static final int MSG_SWITCH_WAIT_ON = 16;
	public static final int MSG_SWITCH_WAIT_OFF = 17;
	public static final int MSG_MAIL_GETMORE = 18;
	public static final int MSG_PLAYERNAME = 19;

	public static final int MSG_OPEN_MPG = 20;
	/** Открыть сиквел игры. */
	public static final int MSG_OPEN_SEQUEL = 21;

	/**
	 * Ids accepted by mShowDialog; the message codes above are a separate numbering, so
	 * DLG_PLAYERNAME (3) and MSG_MAIL_NEWS (3) do not clash.
	 */
	public static final int DLG_RATE_GAME = 2;
	public static final int DLG_PLAYERNAME = 3;
	public static final int DLG_EXITCONFIRM = 4;

	/** Remaining time in ms before the rate prompt; -1 disables it. */
	public static long ratetime;

	/**
	 * Holds the current rate countdown; it is replaced, not reused, each time startTimer runs.
	 */
	private CountDownTimer timer;
	/**
	 * Default countdown of 1,800,000 ms (30 minutes), used when no value has been saved yet.
	 */
	private static final int timerlimit = 1800000;
	/**
	 * Shorter countdown of 900,000 ms (15 minutes), set when the player answers "later".
	 */
	private static final int timerlimitlater = 900000;
	private static final int REQUEST_MPG = 0;

	public SharedPreferences prefs;
	GameSettings appSettings;
	public GameGLSurfaceView view;

	/**
	 * Set in onCreate, so getInstance returns null until the first activity has been created.
	 */
	private static GameActivity instance;

	/**
	 * Singletone Activity
	 * 
	 * @return Return GameActivity instance
	 */
	public static GameActivity getInstance() {
		return instance;
	}

	public GameGLSurfaceView getView() {
		return view;
	}

	public GameSettings getAppSettings() {
		return appSettings;
	}

	/**
	 * Does nothing here; MSG_BUY_FULLVERSION has an effect only in a subclass that overrides this.
	 */
	protected void buyFullVersion() {
		return;
	}

	/**
	 * Receives every message code before the switch below handles it, so an override can record
	 * events without changing dispatch.
	 */
	protected void processFlurryEvent(int messageType) {
		return;
	}

	/**
	 * Отправка сообщения на обработку основным Handler'у
	 */
	public void sendMessage(Message message) {
		handler.sendMessage(message);
	}

	/**
	 * Получение основного Handler'у
	 * 
	 * @return основной Handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Отправка задачи в основной handler
	 */
	public void PostTask(Runnable r) {
		handler.post(r);
	}

	/** Handles messages sent to the activity. */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			GameSettings appSettings = getAppSettings();

			// Any answer to the rate prompt stops the running countdown first; without this,
			// MSG_RATE_LATER would start a second timer while the old one kept overwriting
			// ratetime.
			if ((msg.what == MSG_RATE_LATER) || (msg.what == MSG_RATE_DONTASK)
					|| (msg.what == MSG_RATE_RATE)) {
				if (timer != null) {
					timer.cancel();
				}
			}

			// Called before dispatch, even for codes the switch ignores.
			processFlurryEvent(msg.what);

			switch (msg.what) {
			case MSG_BROWSER_TWITTER:
				startActivity(appSettings.getIntentTwitter());
				break;
			case MSG_BROWSER_FACEBOOK:
				startActivity(appSettings.getIntentFacebook());
				break;
			case MSG_BROWSER_RATETHISGAME:
				try {
					startActivity(appSettings.getIntentStore());
				} catch (Exception e) {
					Utils.log("Can't launch intent RateThisGame");
				}
				break;
			case MSG_MAIL_NEWS:
				sendMail(MSG_MAIL_NEWS);
				break;
			case MSG_MAIL_FRIEND:
				sendMail(MSG_MAIL_FRIEND);
				break;
			case MSG_FINISH:
				// With the default settings the dialog is shown, and only its "yes" button ends
				// the process; otherwise the process is killed at once.
				if (appSettings.showExitConfirm()) {
					mShowDialog(DLG_EXITCONFIRM);
				} else {
					Process.killProcess(Process.myPid());
				}
				break;
			case MSG_KEEP_SCREEN_ON:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case MSG_KEEP_SCREEN_OFF:
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case MSG_BUY_FULLVERSION:
				buyFullVersion();
				break;

			case MSG_SWITCH_WAIT_ON:
				break;
			case MSG_SWITCH_WAIT_OFF:
				break;
			case MSG_MAIL_GETMORE:
				sendMail(MSG_MAIL_GETMORE);
				break;
			case MSG_PLAYERNAME:
				mShowDialog(DLG_PLAYERNAME);
				break;
			case MSG_RATE_DONTASK:
				// -1 turns the prompt off for good: onResume starts a timer only when ratetime >
				// 0, and the value is written to preferences right away so it survives a restart.
				ratetime = -1;
				SharedPreferences.Editor ed = getPrefs().edit();
				ed.putLong("ratetime", ratetime);
				ed.commit();
				break;
			case MSG_RATE_LATER:
				// Not saved here; onPause persists whatever remains of these 15 minutes.
				ratetime = timerlimitlater;
				startTimer();
				break;
			case MSG_RATE_RATE:
				ratetime = -1;
				SharedPreferences.Editor edd = getPrefs().edit();
				edd.putLong("ratetime", ratetime);
				edd.commit();
				try {
					startActivity(appSettings.getIntentStore());
				} catch (ActivityNotFoundException e) {
					Utils.log("Can't launch intent RateThisGame");
				}
				break;
			case MSG_OPEN_MPG:
				// The URL travels in the message's data bundle under "mpgurl" and is passed on
				// under an extra name taken from a string resource. Starting for result with
				// REQUEST_MPG makes onActivityResult notify the engine when that screen closes.
				String mpg_name = getString(R.string.IntentExtraMpgUrlName);
				String mpgurl = msg.getData().getString("mpgurl");
				Intent intent = new Intent(GameActivity.this,
						ActivityMoreSylarixGames.class);
				intent.putExtra(mpg_name, mpgurl);
				startActivityForResult(intent, REQUEST_MPG);
				break;
			case MSG_OPEN_SEQUEL:
				try {
					startActivity(appSettings.getIntentSequel());
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Создание и отправка письма
		 * 
		 * @param msgtype
		 *            Тип сообщения
		 */
		private void sendMail(int msgtype) {
			Utils.log("sendMail: " + String.valueOf(msgtype));
			GameSettings appSettings = getAppSettings();
			// Empty defaults mean "no attachment" unless the friend case sets a file name; unknown
			// codes return before any intent is built.
			String body = "";
			String recipient = "";
			CharSequence subject = "";
			String attachmentFilename = "";
			int attachmentRes = 0;

			switch (msgtype) {
			case MSG_MAIL_NEWS:
				body = appSettings.getMailNewsBody();
				recipient = appSettings.getMailNewsRecipient();
				subject = appSettings.getMailNewsSubject();
				break;
			case MSG_MAIL_FRIEND:
				body = appSettings.getMailTFBody();
				recipient = appSettings.getMailTFRecipient();
				subject = appSettings.getMailTFSubject();
				attachmentFilename = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Android/data/"
						+ getPackageName()
						+ "/files/banner_for_mail.png";
				attachmentRes = R.raw.banner_for_mail;
				break;
			case MSG_MAIL_GETMORE:
				body = appSettings.getMailGMFLBody();
				recipient = appSettings.getMailGMFLRecipient();
				subject = appSettings.getMailGMFLSubject();
				break;
			default:
				return;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			// The settings getters may return null (the default friend recipient does), and each
			// null simply leaves that extra off the intent.
			if (subject != null) {
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						android.text.Html.fromHtml(body));
			}
			if (recipient != null) {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { recipient });
			}
			intent.setType("message/rfc822");

			// If copying the banner fails, the error is logged and the mail is still sent without
			// an attachment.
			if (!attachmentFilename.equals("")) {
				try {
					saveRawresToFile(attachmentRes, attachmentFilename);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + attachmentFilename));
				} catch (Exception e) {
					Utils.log(e.toString());
				}
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Utils.log("Can't launch intent SendMail");
			}
		}

		/**
		 * Сохранение исходного файла ресурсов в файл
		 */
		void saveRawresToFile(int frawres, String fname) throws IOException {
			InputStream is = getResources().openRawResource(frawres);
			try {
				// Creates any missing parent directories so that opening the output stream does not
				// fail on a fresh install.
				File dirname = new File(fname).getParentFile();
				if (dirname != null) {
					dirname.mkdirs();
				}
				FileOutputStream fstream = new FileOutputStream(fname);
				try {
					int size = is.available();
					byte[] buff = new byte[size];
					is.read(buff);
					is.close();

					fstream.write(buff);
					fstream.flush();
				} finally {
					fstream.close();
				}
			} finally {
				is.close();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.log("*** onCreate");
		// Published before anything else so getInstance works for code that runs during startGame.
		instance = this;

		appSettings = createAppSettings();
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The rate countdown applies only when a store intent exists; without one, ratetime is -1
		// and no timer ever starts.
		if (getAppSettings().getIntentStore() != null) {
			ratetime = getPrefs().getLong("ratetime", timerlimit);
		} else {
			ratetime = -1;
		}

		startGame();
	}

	public void startGame() {
		// Set the main layout and find the game view
		setContentView(R.layout.main);
		view = (GameGLSurfaceView) findViewById(R.id.gameview);

		// Pass the file paths and the handler to the engine
		EngineProxy.getInstance().setParams(
				getAppSettings().getMainFilePath(),
				getAppSettings().getPatchFilePath(),
				getAppSettings().getWorkingDirectory(), handler);

		// Focus goes to the game view so it receives key input; the renderer is attached last,
		// after the engine has its paths and handler.
		view.requestFocus();
		// give the GLSurfaceView a reference to our renderer
		view.setRenderer(new GameRenderer());
	}

	/** Create and return player dialog or change player dialog. */
	Dialog createPlayerDialog() {
		final Dialog dialog;
		// Chooses between the custom theme and the default dialog theme from settings.
		if (getAppSettings().customDialogTheme()) {
			dialog = new Dialog(this, R.style.CustomDialogTheme);
		} else {
			dialog = new Dialog(this);
		}
		dialog.setContentView(R.layout.playername);

		final EditText player = (EditText) dialog.findViewById(R.id.playeredit);
		final Button ok = (Button) dialog.findViewById(R.id.playerok);
		final TextView hint = (TextView) dialog.findViewById(R.id.playerhint);

		dialog.setTitle(EngineProxy.getString("RenameUser"));

		Display display = getWindowManager().getDefaultDisplay();

		// Text sizes scale with screen height against a 480-pixel base using integer math: a
		// height of 800 gives 800*19/480 = 31 for the name field and 800*12/480 = 20 for the hint.
		player.setTextSize(display.getHeight() * 19 / 480);
		hint.setTextSize(display.getHeight() * 12 / 480);
		ok.setText(getText(R.string.ok));
		hint.setText(EngineProxy.getString("RenameHint"));

		player.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Hardware Enter (IME_NULL with a key-down event) or the keyboard's Done action
				// both behave like pressing OK.
				if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					ok.performClick();
					return true;
				}
				return false;
			}
		});

		// Max 10 characters; input containing non-ASCII characters is rejected
		player.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10),
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						// Returning null keeps the typed text and returning "" drops the whole
						// insertion, so pasting "Zoë" adds nothing, while "Anna" passes. The
						// length filter runs first, capping the field at 10.
						boolean keepOriginal = true;
						for (int i = start; i < end; i++) {
							if (source.charAt(i) > 127) {
								keepOriginal = false;
								break;
							}
						}
						if (keepOriginal) {
							return null;
						}
						return "";
					}
				} });

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read and passed to the engine inside the queued task, and the dialog
				// is dismissed right after queuing.
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						String name = player.getText().toString();
						EngineProxy.setPlayerName(name);
					}
				});
				dialog.dismiss();
			}
		});
		// Not cancelable, so only OK or the back key below can close it, and each path tells the
		// engine something: the typed name or null.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					view.queueEvent(new Runnable() {
						@Override
						public void run() {
							EngineProxy.setPlayerName(null);
						}
					});
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	/**
	 * Only DLG_PLAYERNAME and DLG_EXITCONFIRM build a dialog; the exit dialog's "no" button just
	 * closes it.
	 */
	public void mShowDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		/* Player name dialog. */
		case DLG_PLAYERNAME:
			dialog = createPlayerDialog();
			break;
		case DLG_EXITCONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.dlg_exitconfirm))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Process.killProcess(Process.myPid());
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			dialog = builder.create();
			break;
		}
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		Utils.log("*** onPause");

		// Saves the remaining countdown so it resumes next time; a value of 0 is saved too, and
		// onResume then starts no timer. Example: resumed at 1,800,000, paused after 10 minutes,
		// about 1,200,000 is stored.
		if (timer != null && ratetime != -1) {
			SharedPreferences.Editor ed = getPrefs().edit();
			ed.putLong("ratetime", ratetime);
			ed.commit();
			timer.cancel();
		}

		if (view != null) {
			view.onPause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		Utils.log("onKeyDown");

		boolean result = false;

		if (view != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is always consumed and forwarded to the engine, which decides what it
				// means; other keys go to the default handling.
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						EngineProxy.getInstance().backPressed();
					}
				});
				result = true;
			}
		}

		return result ? result : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Utils.log("*** onWindowFocusChanged = " + String.valueOf(hasFocus));

		if (view != null) {
			view.onWindowFocusChanged(hasFocus);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.log("*** onActivityResult");

		switch (requestCode) {
		case REQUEST_MPG:
			// Runs for any result code, so the engine is notified whenever the more-games screen
			// returns.
			view.queueEvent(new Runnable() {

				@Override
				public void run() {
					EngineProxy.getInstance().onSuccessfullMpgPageOpened();
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Utils.log("*** onResume");

		if (view != null) {
			// Restarts the countdown from the saved remainder; 0 (finished) and -1 (disabled) both
			// skip it.
			if (ratetime > 0) {
				startTimer();
			}
			view.onResume();
		}
	}

	private void startTimer() {
		// Ticks every 1000 ms, writing the time left into ratetime so onPause can save it.
		timer = new CountDownTimer(ratetime, 1000) {
			public void onTick(long millisUntilFinished) {
				ratetime = millisUntilFinished;
			}

			public void onFinish() {
				// 0 marks the countdown as elapsed; it stays there until a rate answer changes it.
				ratetime = 0;
			}
		};
		timer.start();
	}

	/** Creates the game settings. */
	protected abstract GameSettings createAppSettings();

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/** Whether the active network is connected. */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the more-games XML at the settings' getUriMpgUrlXml and hands it to the engine on the
	 * GL thread; a failed read is logged and hands nothing on.
	 */
	public static class LoadMpgXmlTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				InputStream is = new URL(getInstance().getAppSettings()
						.getUriMpgUrlXml()).openStream();
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int n;
				while ((n = is.read(buff)) != -1) {
					xml.write(buff, 0, n);
				}
				is.close();
				return xml.toString("UTF-8");
			} catch (IOException e) {
				Utils.log("Can't load the more-games XML: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String xml) {
			if (xml != null) {
				getInstance().getView().queueEvent(new Runnable() {
					@Override
					public void run() {
						EngineProxy.getInstance().mpgXmlLoaded(xml);
					}
				});
			}
		}
	}
}
