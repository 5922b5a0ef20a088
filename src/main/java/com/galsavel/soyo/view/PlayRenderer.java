/*
 * Forwards each GLSurfaceView renderer callback, on the GL thread, to the native object from
 * VideoUtil.getJni: init on surface creation, resize on size change and render for each frame.
 */
package com.galsavel.soyo.view;

import android.opengl.GLSurfaceView;

import com.galsavel.soyo.util.VideoUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayRenderer implements GLSurfaceView.Renderer {


	public void onSurfaceChanged(GL10 gl, int width, int height) {
		VideoUtil.getJni().gLResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		VideoUtil.getJni().gLRender();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		VideoUtil.getJni().gLInit();
	}

}
