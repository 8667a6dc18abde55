package com.sylarix.coa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the game view that Robolectric leaves out (a GL surface and its GL), and the
 * engine stand-in's log lines.
 */
public final class GlHost {

	private GlHost() {
	}

	public static List<String> engineLines() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	public static boolean logged(String tag, String prefix) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Runs task on the game view's GL thread and waits for it. */
	public static void onGlThread(com.sylarix.lcoa.GameActivity game, final Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		game.getView().queueEvent(new Runnable() {
			@Override
			public void run() {
				task.run();
				done.countDown();
			}
		});
		try {
			assertTrue("GL thread", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and the GL thread run what they hold. */
	public static void settle(com.sylarix.lcoa.GameActivity game) {
		shadowOf(Looper.getMainLooper()).idle();
		onGlThread(game, new Runnable() {
			@Override
			public void run() {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until a line that starts with prefix is logged under tag; background work may come in between. */
	public static void awaitLog(com.sylarix.lcoa.GameActivity game, String tag, String prefix) {
		for (int i = 0; i < 200 && !logged(tag, prefix); i++) {
			settle(game);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		settle(game);
		assertTrue("never logged under " + tag + ": " + prefix, logged(tag, prefix));
	}

	/**
	 * Creates the view's surface with a GL whose extension string is extensions, sizes it and
	 * draws a frame, on the GL thread, through the renderer the app gave the view.
	 */
	public static void surface(com.sylarix.lcoa.GameActivity game, final String extensions,
			final int width, final int height) {
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(game.getView(),
				"mRenderer");
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("glGetString")
								&& ((Integer) args[0]) == GL10.GL_EXTENSIONS) {
							return extensions;
						}
						return null;
					}
				});
		onGlThread(game, new Runnable() {
			@Override
			public void run() {
				renderer.onSurfaceCreated(gl, null);
				renderer.onSurfaceChanged(gl, width, height);
				renderer.onDrawFrame(gl);
			}
		});
	}
}
