/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context and attaches a PlayRenderer. The version
 * must be set before setRenderer, as both constructors do.
 */
package com.galsavel.soyo.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class VideoView extends GLSurfaceView {
	private PlayRenderer playRenderer;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setEGLContextClientVersion(2);
		playRenderer = new PlayRenderer();
		this.setRenderer(playRenderer);
	}
	
	public VideoView(Context context) {
		super(context);
		this.setEGLContextClientVersion(2);
		playRenderer = new PlayRenderer();
		this.setRenderer(playRenderer);
	}

}
