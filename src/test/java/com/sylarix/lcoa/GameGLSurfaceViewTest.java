/*
 * Robolectric tests that drive the game activity and check, through the engine call log returned
 * by engineLines, which engine calls it makes and in what order. Before each test a local HTTP
 * server starts on a free loopback port and serves a fixed more-games XML, while counting requests
 * and answering with the status held in a field. The activity is then built through setup, and its
 * appSettings is replaced so that the XML URL points at that server. The helpers online and
 * mainFile set up the two conditions the XML fetch depends on: a connected network and an existing
 * main expansion file. After each test the server is stopped.
 */
package com.sylarix.lcoa;

import static com.sylarix.coa.GlHost.awaitLog;
import static com.sylarix.coa.GlHost.engineLines;
import static com.sylarix.coa.GlHost.logged;
import static com.sylarix.coa.GlHost.onGlThread;
import static com.sylarix.coa.GlHost.settle;
import static com.sylarix.coa.GlHost.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylarix.coa.AppSettings;
import com.sylarix.coa.EngineProxy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameGLSurfaceViewTest {

	private static final String XML = "<games><game>Next</game></games>";

	private ActivityController<com.sylarix.coa.GameActivity> controller;
	private GameActivity game;
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Read by the handler on every request, so a test that sets it before triggering a fetch (404
	 * in failedXmlReadHandsNothingOn) controls the reply.
	 */
	private int status = 200;

	@Before
	public void startGame() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mpg.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Counted before answering, so tests can assert whether a fetch happened at all,
				// even a failed one.
				requests.incrementAndGet();
				byte[] body = XML.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();

		controller = Robolectric.buildActivity(com.sylarix.coa.GameActivity.class).setup();
		game = controller.get();
		final String xmlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/mpg.xml";
		// Replaced after setup, so only fetches started later, by the tests' surface calls, use
		// the local URL.
		game.appSettings = new AppSettings(game) {
			@Override
			public String getUriMpgUrlXml() {
				return xmlUrl;
			}
		};
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void online() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the shadowed ConnectivityManager report a connected Wi-Fi network;
		// noXmlOfflineOrWhenInitFails later sets it to null to go offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private String mainFile() throws IOException {
		// Creates an empty file at the main expansion path, with its parent directories; an
		// existing file is left as it is, and the path is returned for comparison.
		File main = new File(game.getAppSettings().getMainFilePath());
		main.getParentFile().mkdirs();
		main.createNewFile();
		return main.getPath();
	}

	@Test
	public void engineStartsOnALandscapeSurface() throws IOException {
		String main = mainFile();
		online();
		// The surface is 800x480, wider than high, and its extension string lists PVRTC but not
		// S3TC.
		surface(game, "GL_OES_rgb8_rgba8 GL_IMG_texture_compression_pvrtc", 800, 480);
		awaitLog(game, "engine", "nativeMpgXmlLoaded " + XML);

		String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.sylarix.coa/";
		// The main file is expected to be version 12 under Android/obb/com.sylarix.coa; the patch
		// file in nativeInit is expected to be version 19.
		assertEquals(obb + "main.12.com.sylarix.coa.obb", main);
		List<String> start = Arrays.asList("nativeResize 800 480", "nativeUploadGPUResources",
				"nativeResume", "nativeInit " + main + " " + obb + "patch.19.com.sylarix.coa.obb "
						+ game.getFilesDir().getAbsolutePath(), "nativeRender",
				"nativeMpgXmlLoaded " + XML);
		List<String> lines = engineLines();
		// The first nativeResize anchors the slice, and the six calls must follow it consecutively
		// in this order; if that line is missing, at is -1 and subList throws.
		int at = lines.indexOf(start.get(0));
		assertEquals(start, lines.subList(at, at + start.size()));
		assertEquals(1, EngineProxy.isPvrtcSupported());
		assertEquals(0, EngineProxy.isDxtSupported());

		// Passes as long as swapBuffers run on the GL thread throws nothing.
		onGlThread(game, new Runnable() {
			@Override
			public void run() {
				EngineProxy.swapBuffers();
			}
		});
	}

	@Test
	public void portraitOrEmptySizeStartsNothing() {
		// A portrait 480x800 surface and a 0x0 surface are both expected to start nothing. The
		// capability flags then follow the last extension string given, with S3TC and no PVRTC.
		surface(game, "GL_OES_rgb8_rgba8", 480, 800);
		surface(game, "GL_EXT_texture_compression_s3tc", 0, 0);
		assertFalse(engineLines().contains("nativeResize 480 800"));
		assertFalse(engineLines().contains("nativeResize 0 0"));
		assertEquals(0, EngineProxy.isPvrtcSupported());
		assertEquals(1, EngineProxy.isDxtSupported());
	}

	@Test
	public void noXmlOfflineOrWhenInitFails() throws IOException {
		online();
		surface(game, "", 800, 480);
		settle(game);
		mainFile();
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		surface(game, "", 800, 480);
		settle(game);
		assertFalse(logged("SylarixEngine", "loadxml"));
		assertEquals(0, requests.get());
	}

	@Test
	public void failedXmlReadHandsNothingOn() throws IOException {
		// With a 404 reply the server is hit exactly once, the error is logged, and no XML reaches
		// the engine.
		status = 404;
		mainFile();
		online();
		surface(game, "", 800, 480);
		awaitLog(game, "SylarixEngine", "Can't load the more-games XML");
		assertEquals(1, requests.get());
		assertFalse(logged("engine", "nativeMpgXmlLoaded"));
	}

	@Test
	public void touchesBackPauseAndResumeReachTheEngine() {
		long now = SystemClock.uptimeMillis();
		// A down at (10,20) followed by a move and an up at (30,40).
		game.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
		game.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
		// onKeyDown must report the back key as handled.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle(game);
		List<String> lines = engineLines();
		// The last four log lines must be the three touches and the back press, in dispatch order.
		assertEquals(Arrays.asList("nativeTouchStart 10 20", "nativeTouch 30 40", "nativeTouchEnd 30 40",
				"nativeBackPressed"), lines.subList(lines.size() - 4, lines.size()));

		controller.pause();
		settle(game);
		lines = engineLines();
		// Pausing must pause the engine before unloading GPU resources.
		assertEquals(Arrays.asList("nativePause", "nativeUnloadGPUResources"),
				lines.subList(lines.size() - 2, lines.size()));
		controller.resume();
		settle(game);
		lines = engineLines();
		assertEquals("nativeResume", lines.get(lines.size() - 1));

		// No settle is done here; nativeDestroy must already be the last line once destroy
		// returns.
		controller.pause().stop().destroy();
		lines = engineLines();
		assertEquals("nativeDestroy", lines.get(lines.size() - 1));
	}
}
