/*
 * Acts as the game's root universe, stepping at a fixed 25 steps per second and holding the
 * current map and a texture precacher. On resize it builds an orthographic camera one unit wide.
 * Each render it loads the camera into Matrices and, on a GL10 context, also into the
 * fixed-function matrices.
 */
package game12.grid;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.GLCommon;
import com.badlogic.gdx.graphics.OrthographicCamera;

import sengine.Sys;
import sengine.Universe;
import sengine.graphics2d.Matrices;
import sengine.utils.TexturePrecacher;

public class Grid extends Universe {
	static final String TAG = "Grid";

	/**
	 * One step is 0.04 seconds.
	 */
	public static final float TIMESTEP = 1f/25f;
	public GridMap map;
	public Camera camera = null;
	public final TexturePrecacher textureLoader = new TexturePrecacher();
	public final float lengthHint;

	public Grid(float lengthHint) {
		super(TIMESTEP, 4);
		this.lengthHint = lengthHint;

		textureLoader.attach(this);
		wrapEnabled = true;
	}

	@Override
	public void pause() { }

	@Override
	public float resize(int width, int height) {
		GLCommon gl = Gdx.gl;
		// A lengthHint of -1 means the height comes from the aspect ratio: 720 by 1280 gives
		// 1.778.
		final float len = (lengthHint != -1) ? lengthHint : (float) height / width;

		this.camera = new OrthographicCamera(1, len);
		// Centring the camera here makes the view span x from 0 to 1 and y from 0 to len.
		camera.position.set(0.5f, len / 2, 0);

		gl.glViewport(0, 0, width, height);
		gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D);
		gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
		Sys.sb.enableBlending();

		return len;
	}

	@Override
	public void resume() {
	}

	@Override
	public void stopped() {
	}

	@Override
	protected boolean recreate(Universe u) {
		return false;
	}

	@Override
	protected void process(Universe u, float renderTime) {
	}

	@Override
	protected void render(Universe u, float r, float renderTime) {
		camera.update();
		Matrices.loadCamera(camera);

		// The fixed-function projection and modelview matrices are loaded only when a GL10 context
		// exists.
		if(Gdx.gl10 != null) {
			Gdx.gl10.glMatrixMode(GL10.GL_PROJECTION);
			Gdx.gl10.glLoadMatrixf(Matrices.projection.val, 0);
			Gdx.gl10.glMatrixMode(GL10.GL_MODELVIEW);
			Gdx.gl10.glLoadMatrixf(Matrices.modelView.val, 0);
		}
	}

	@Override
	public Camera getCamera() {
		return camera;
	}
}
