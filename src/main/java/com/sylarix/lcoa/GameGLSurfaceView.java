/*
 * The game's GL view, found in layout main. Touches, pausing, resuming and the surface going away
 * for good reach the engine on the GL thread through queueEvent; the engine calls swapBuffers on
 * that thread.
 */
package com.sylarix.lcoa;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sylarix.coa.EngineProxy;
import com.sylarix.coa.Utils;

import java.util.concurrent.CountDownLatch;

public class GameGLSurfaceView extends GLSurfaceView {

	/** The engine's side of the GL thread's calls. */
	public interface Renderer {
		void surfaceCreated();

		void sizeChanged(int w, int h);

		void drawFrame();

		void shutdown();
	}

	public GameGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Swaps the current EGL surface; called on the GL thread. */
	public void swapBuffers() {
		EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(),
				EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					EngineProxy.getInstance().touchStart(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					EngineProxy.getInstance().touch(x, y);
					break;
				case MotionEvent.ACTION_UP:
					EngineProxy.getInstance().touchEnd(x, y);
					break;
				}
			}
		});
		return true;
	}

	@Override
	public void onPause() {
		// The GPU resources go with the GL context.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				EngineProxy.getInstance().pause();
				EngineProxy.getInstance().Stop();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				EngineProxy.getInstance().resume();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The GL thread ends in super, and drops what is still queued: wait for the engine first.
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				EngineProxy.getInstance().shutdown();
				EngineProxy.getInstance().destroy();
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Utils.log(e.toString());
		}
		super.onDetachedFromWindow();
	}
}
