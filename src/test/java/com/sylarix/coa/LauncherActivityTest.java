/*
 * Tests LauncherActivity under Robolectric. With both expansion files at their exact sizes, it
 * starts GameActivity for a result and finishes once that result returns. Otherwise it starts
 * GameDownloaderService, and its button, bar and texts follow the download states and progress it
 * is told. Before each test the service is built and registered for binding, and
 * placeExpansionFile writes files where AppSettings looks for them.
 */
package com.sylarix.coa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	private Application app;
	private ServiceController<GameDownloaderService> service;

	/** The host's part: the service exists, and binding to it hands its binder over. */
	static ServiceController<GameDownloaderService> hostDownloadService(Application app) {
		ServiceController<GameDownloaderService> service = Robolectric.buildService(GameDownloaderService.class).create();
		// Robolectric hands this binder to any bindService call for the component, so the
		// launcher's bind reaches the service created here.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GameDownloaderService.class), service.get().onBind(null));
		return service;
	}

	@Before
	public void hostTheDownloadService() {
		app = RuntimeEnvironment.getApplication();
		service = hostDownloadService(app);
	}

	static void placeExpansionFile(boolean main, int version, long size) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// These are the same calls AppSettings makes for these versions, so the launcher finds the
		// file.
		File file = new File(Helpers.getExpansionFilePath(app,
				Helpers.getExpansionAPKFileName(app, main, version)));
		file.getParentFile().mkdirs();
		RandomAccessFile data = new RandomAccessFile(file, "rw");
		// setLength makes the file exactly size bytes long without writing data, and it cuts or
		// grows an existing file to that length, which expansionFileCheck relies on.
		data.setLength(size);
		data.close();
	}

	private LauncherActivity launch() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Runs the work that starting posted to the main looper, so the screen has settled before
		// the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchWithBothFilesStartsTheGame() throws IOException {
		placeExpansionFile(true, 12, 55208824L);
		placeExpansionFile(false, 19, 6720076L);
		LauncherActivity launcher = launch();
		// The game is started for a result, so the launcher stays open until that result arrives.
		ShadowActivity.IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
		assertFalse(launcher.isFinishing());
		shadowOf(launcher).receiveResult(game.intent, Activity.RESULT_OK, null);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void launchWithAFileMissingShowsTheDownload() {
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity launcher = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GameDownloaderService.class.getName(), started.getComponent().getClassName());
		// The service is given a pending intent back to the launcher, which the downloader library
		// needs to bring its client back.
		assertTrue(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT) instanceof PendingIntent);
		// Delivers that start as Android would, with flags 0 and start id 1.
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// the licence check is refused
		assertEquals("Downloading game data", text(launcher, R.id.textdownload));
		Button button = (Button) launcher.findViewById(R.id.statebutton);
		assertEquals("Resume", button.getText().toString());

		// continuing asks the service again
		button.performClick();
		// The label changes at once on click, before the service answers.
		assertEquals("Pause", button.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper runs, the service answers and the button returns to Resume.
		assertEquals("Resume", button.getText().toString());

		// pausing a running download
		launcher.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		// A downloading state turns the button to Pause, so the next click is a pause request.
		assertEquals("Pause", button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Resume", button.getText().toString());

		// leaving and coming back keeps the download screen
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(launcher.isFinishing());
	}

	@Test
	public void progressAndCompletion() {
		LauncherActivity launcher = launch();
		ProgressBar bar = (ProgressBar) launcher.findViewById(R.id.progressbar);
		launcher.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		// 13802206 of 55208824 bytes is exactly a quarter, so the bar reads 25.
		launcher.onDownloadProgress(new DownloadProgressInfo(55208824L, 13802206L));
		assertEquals(25, bar.getProgress());
		// Sizes show in MB of 1048576 bytes with two decimals: 13802206 gives 13.16 and 55208824
		// gives 52.65.
		assertEquals("13.16MB / 52.65MB", text(launcher, R.id.textprogress));

		launcher.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals("Download complete", text(launcher, R.id.textprogress));
		assertEquals(100, bar.getProgress());
		Button button = (Button) launcher.findViewById(R.id.statebutton);
		assertEquals("Start game", button.getText().toString());
		// Once the download is complete, the state button starts the game the same way a launch
		// with both files does.
		button.performClick();
		assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivityForResult()
				.intent.getComponent().getClassName());
	}

	@Test
	public void downloadStatesSetTheButtonAndTheBar() {
		LauncherActivity launcher = launch();
		ProgressBar bar = (ProgressBar) launcher.findViewById(R.id.progressbar);
		Button button = (Button) launcher.findViewById(R.id.statebutton);
		// States, labels and indeterminate flags are read together by index; -1 is no known state
		// and shows the fallback, Resume with an indeterminate bar.
		int[] states = { IDownloaderClient.STATE_CONNECTING, IDownloaderClient.STATE_DOWNLOADING,
				IDownloaderClient.STATE_PAUSED_BY_REQUEST, -1 };
		String[] buttons = { "Pause", "Pause", "Resume", "Resume" };
		boolean[] indeterminate = { true, false, false, true };
		for (int i = 0; i < states.length; i++) {
			launcher.onDownloadStateChanged(states[i]);
			assertEquals(buttons[i], button.getText().toString());
			assertEquals(indeterminate[i], bar.isIndeterminate());
		}
	}

	@Test
	public void expansionFileCheck() throws IOException {
		LauncherActivity launcher = launch();
		assertFalse(launcher.expansionFilesDelivered());
		placeExpansionFile(true, 12, 55208824L);
		// The patch is one byte short of 6720076, so the check still fails: it compares sizes, not
		// only whether the files exist.
		placeExpansionFile(false, 19, 6720075L);
		assertFalse(launcher.expansionFilesDelivered());
		// Setting the right length on the same file makes both files count as delivered.
		placeExpansionFile(false, 19, 6720076L);
		assertTrue(launcher.expansionFilesDelivered());
	}

	@Test
	public void alarmStartsTheDownloadServiceAgain() {
		PendingIntent client = PendingIntent.getActivity(app, 0, new Intent(app, LauncherActivity.class), 0);
		Intent alarm = new Intent(app, DownloaderAlarmReceiver.class);
		alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, client);
		// The receiver is called directly, as the alarm's broadcast would call it.
		new DownloaderAlarmReceiver().onReceive(app, alarm);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GameDownloaderService.class.getName(), started.getComponent().getClassName());
		assertEquals(client, started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
	}
}
