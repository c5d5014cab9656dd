package sengine;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import sengine.graphics2d.Texture;

/**
 * The application: sets up the shared services, runs the active universe's frames and passes it
 * the surface changes and input.
 */
public abstract class Sys implements ApplicationListener
{
	/** Thread stack of highStackProcessor, for deeply nested decoding. */
	static final int HIGH_STACK_SIZE = 64 * 1024 * 1024;
	/** Seconds of processor work given each frame. */
	static final float PROCESSOR_TIME = 1f / 120f;
	/** Seconds between texture garbage collections. */
	static final float GC_INTERVAL = 1f;

	static final long tStarted = System.nanoTime();

	public static Sys system = null;
	public static SpriteBatch sb = null;
	public static Processor processor = null;
	public static Processor highStackProcessor = null;

	/**
	 * @return seconds since the engine was loaded
	 */
	public static float getTime()
	{
		return (float) ((System.nanoTime() - tStarted) / 1000000000d);
	}

	/**
	 * Shown when the log level is Application.LOG_DEBUG.
	 */
	public static void debug(String tag, String msg)
	{
		if(Gdx.app != null)
			Gdx.app.debug(tag, msg);
	}

	Universe universe = null;
	int width = 0, height = 0;
	/** World height of the active universe, from its resize. */
	float length = 1f;
	float tLastGC = 0f;

	/**
	 * Touches are converted to world units relative to the camera position: the world is 1 wide
	 * and length high, y pointing up, (0, 0) at the screen centre.
	 */
	final InputAdapter input = new InputAdapter()
	{
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button)
		{
			return universe != null && universe.touchDown(worldX(screenX), worldY(screenY), pointer);
		}

		@Override
		public boolean touchDragged(int screenX, int screenY, int pointer)
		{
			return universe != null && universe.touchMove(worldX(screenX), worldY(screenY), pointer);
		}

		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button)
		{
			return universe != null && universe.touchUp(worldX(screenX), worldY(screenY), pointer);
		}

		@Override
		public boolean keyDown(int keycode)
		{
			// Escape is the desktop's back key.
			if(keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE)
				return universe != null && universe.backPressed();
			return false;
		}
	};

	public Sys()
	{
		system = this;
	}

	float worldX(int screenX)
	{
		return (float) screenX / width - 0.5f;
	}

	float worldY(int screenY)
	{
		return (0.5f - (float) screenY / height) * length;
	}

	/**
	 * Makes u the universe that gets frames, surface changes and input. The previous one is
	 * stopped.
	 */
	public void activate(Universe u)
	{
		if(universe == u)
			return;
		if(universe != null)
			universe.stopped();
		universe = u;
		if(u != null && width > 0)
			length = u.resize(width, height);
	}

	/** Called at the end of create, once the services are up. */
	protected void created() { }

	/** Called first in dispose. */
	protected void destroyed() { }

	@Override
	public void create()
	{
		system = this;
		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();
		sb = new SpriteBatch();
		processor = new Processor();
		highStackProcessor = new Processor(1, "HighStackProcessor", Thread.NORM_PRIORITY, HIGH_STACK_SIZE);
		Gdx.input.setInputProcessor(input);
		Gdx.input.setCatchBackKey(true);
		// Caches kept from an earlier context drop what belonged to it.
		Cache.recreateAll();
		created();
	}

	@Override
	public void resize(int width, int height)
	{
		this.width = width;
		this.height = height;
		if(universe != null)
			length = universe.resize(width, height);
	}

	@Override
	public void render()
	{
		if(universe != null)
			universe.iterate(Gdx.graphics.getDeltaTime());
		// Streams textures in: their GL uploads run here, on the GL thread.
		processor.update(PROCESSOR_TIME);
		float time = getTime();
		if(time - tLastGC > GC_INTERVAL)
		{
			tLastGC = time;
			Texture.performGC();
		}
	}

	@Override
	public void pause()
	{
		if(universe != null)
			universe.pause();
	}

	@Override
	public void resume()
	{
		if(universe != null)
			universe.resume();
	}

	@Override
	public void dispose()
	{
		destroyed();
		activate(null);
		// GL is still valid here.
		Cache.releaseAll();
		processor.release();
		highStackProcessor.release();
		sb.dispose();
	}
}
