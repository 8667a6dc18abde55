/*
 * Hands the GL thread's calls to the engine's renderer, EngineProxy. On surface creation it first
 * tells the engine which compressed texture formats the GL supports.
 */
package com.sylarix.lcoa;

import android.opengl.GLSurfaceView;

import com.sylarix.coa.EngineProxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		EngineProxy engine = EngineProxy.getInstance();
		engine.setSupportInfo(extensions.contains("GL_IMG_texture_compression_pvrtc"),
				extensions.contains("GL_EXT_texture_compression_s3tc")
						|| extensions.contains("GL_EXT_texture_compression_dxt1"));
		engine.surfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		EngineProxy.getInstance().sizeChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		EngineProxy.getInstance().drawFrame();
	}
}
