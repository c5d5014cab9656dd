package game12.menus;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GLCommon;

import game12.grid.Grid;

import sengine.ui.Menu;
import sengine.ui.StaticSprite;

/**
 * A menu that covers the whole screen using a {@link StaticSprite}, loads a handler,
 * and unloads the handler after a certain time
 */
public class SplashScreen extends Menu<Grid> {
	
	public static interface Handler {
		void load(Grid grid);
		/**
		 * Called only after load() has run.
		 */
		void done(Grid grid); //will only be called if load() was called
	}
	
	boolean firstFrame = true;
	boolean loaded = false;
	public final Handler handler;
	public final Color bgColor;
	final float tEndScheduled;
	public SplashScreen(Handler handler, Color bgColor, float tSplashTime, StaticSprite splash) {
		this.handler = handler;
		this.bgColor = bgColor;
		splash.setViewport(viewport);
		splash.attach();
		// This is compared directly with renderTime, so it is an absolute render time and is not
		// counted from load.
		this.tEndScheduled = tSplashTime;
		processEnabled = false;
	}
	
	/**
	 * No exit animation; the splash detaches at once.
	 */
	@Override
	public void detachWithAnim() {
		detach();
	}

	@Override
	protected boolean recreate(Grid grid) {
		return false;
	}

	@Override
	protected void process(Grid grid, float renderTime) { }

	@Override
	protected void render(Grid grid, float r, float renderTime) {
		GLCommon gl = Gdx.gl;
		gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, 0);
		gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
		
		// load() runs on the second frame, after one frame has been cleared to bgColor.
		if(firstFrame) {
			firstFrame = false; //first frame don't do anything else
		
		} else if(!loaded) {
			handler.load(grid);
			loaded = true;
			
		} else if(renderTime >= tEndScheduled) {
			handler.done(grid);
			detach();
		}
	}

	@Override
	protected void release(Grid grid) { }
}
