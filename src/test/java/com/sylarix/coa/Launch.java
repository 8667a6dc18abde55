package com.sylarix.coa;

import static com.sylarix.coa.LauncherActivityTest.hostDownloadService;
import static com.sylarix.coa.LauncherActivityTest.placeExpansionFile;
import static com.sylarix.coa.LauncherActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as Android would make it, with Robolectric as Android: the launcher intent of
 * the manifest, a first launch that downloads and a second one that plays. Run by the README's
 * start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		// the host's part: no network (the publisher's site can't be had), the download service
		// exists, and binding to it hands its binder over
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ServiceController<GameDownloaderService> service = hostDownloadService(app);

		System.out.println("== First launch, fresh install: " + main.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("== Service started: " + started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Screen: " + text(launcher, R.id.textdownload) + " | "
				+ text(launcher, R.id.textprogress) + " | button "
				+ text(launcher, R.id.statebutton));

		System.out.println("== The store delivers both expansion files; second launch");
		placeExpansionFile(true, 12, 55208824L);
		placeExpansionFile(false, 19, 6720076L);
		launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
		Intent game = shadowOf(launcher).getNextStartedActivityForResult().intent;
		System.out.println("== Launcher starts " + game.getComponent().getClassName());
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, game).setup().get();

		System.out.println("== GL host: surface created, 1280x720, one frame");
		GlHost.surface(activity, "GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc", 1280, 720);
		GlHost.settle(activity);
		System.out.println("== PVRTC " + EngineProxy.isPvrtcSupported() + ", DXT "
				+ EngineProxy.isDxtSupported());
	}
}
