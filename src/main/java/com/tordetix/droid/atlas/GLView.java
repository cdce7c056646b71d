/*
 * Embeds GL rendering in a SurfaceView by handing the surface lifecycle to a GLThread: setRenderer
 * fills in a default config chooser, context factory and surface factory, then starts the thread,
 * and the holder callbacks and pause, resume, requestRender and start all forward to it. Those
 * calls need setRenderer first, since they dereference renderThread.
 */
package com.tordetix.droid.atlas;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class GLView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * One manager shared by every GLView in the process.
	 */
	static final GLThreadManager threadManager = new GLThreadManager((byte) 0);
	
	protected int debugFlags;

	protected int eglContextClientVersion;
	
	public final void requestRender(){
		renderThread.requestRender();
	}
	
	public final void pause(){
		renderThread.onPause();
	}
	
	public GLView(Context context){
		super(context);
		
		// We want an RGB565 GPU surface.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGB_565);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}
	
	public final void start(){
		renderThread.setRenderModeWhenDirty();
	}

	/**
	 * The real thread.
	 */
	GLThread renderThread;
	
	public final void setRenderer(Renderer r){
		// A second call throws, so each view keeps a single render thread.
		if (renderThread != null){
			throw new IllegalStateException("setRenderer has already " +
					"been called for this instance.");
		}
		
		// Create a config chooser, surface factory and context factory.
		if (configChooser == null){
			// Defaults are built only for factories left null, so any set in the package
			// beforehand are kept.
			configChooser = new DefaultConfigChooser(this);
		}
		
		if (contextFactory == null){
			contextFactory = new DefaultContextFactory(this);
		}
		
		if (surfaceFactory == null){
			surfaceFactory = new WindowSurfaceFactory();
		}
		
		// Render.
		renderThread = new GLThread(this, r);
		renderThread.start();
	}
	
	public final void resume(){
		renderThread.onResume();
	}
	
	@Override
	final protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		
		// Stops the render thread and waits for it once the view leaves its window.
		renderThread.requestExitAndWait();
	}
	
	ConfigChooser configChooser;
	
	ContextFactory contextFactory;
	
	SurfaceFactory surfaceFactory;
	
	/**
	 * When set, supplies the GL used in place of the context's own.
	 */
	GLWrapper glWrapper;
	
	boolean sizeChanged = true;

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		renderThread.setSize(width, height);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		renderThread.onSurfaceCreated();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		renderThread.onSurfaceDestroyed();
	}
}
