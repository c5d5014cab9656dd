/*
 * Draws decorative flashes on the overlay layer. Type.populate attaches maxInstances flashes. Each
 * flash picks a random position, size, animation length and start delay, stays hidden until the
 * delay passes, plays its animation, then rerolls and waits again. All of the work happens in
 * render, because process is empty.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.calc.Graph;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class FlashEffect extends Entity<Grid> {
	public final Type type;
	float x, y;
	float scale;
	Sprite mat;
	float tStartScheduled = -1f;

	final Animation.Instance lifeAnim;

	public FlashEffect(FlashEffect.Type type) {
		this.type = type;
		this.mat = type.mat;

		lifeAnim = type.lifeAnim.start();

		this.processEnabled = false;
		this.destroyed = true;
	}

	void reset(Grid u) {
		final float length = u.getCamera().viewportHeight;
		// One random value drives the x, y and y-range graphs together; a second random value
		// spreads y by up to the range either way.
		float zeroToOne = (float) Math.random();
		x = type.spawnX.generate(zeroToOne);
		// The spawnY graph is scaled by the viewport height, so it yields a fraction of the
		// screen.
		y = type.spawnY.generate(zeroToOne) * length;
		y += type.spawnYRange.generate(zeroToOne) * ((float) Math.random() - 0.5f) * 2;
		scale = type.size.generate();
		lifeAnim.reset();
		// The base animation length is multiplied by a random factor: base 0.5 times 2 gives 1.0.
		lifeAnim.setLength(lifeAnim.anim.length * type.lifeAnimTime.generate());
		// The next appearance starts after a uniform delay in [0, tFlashInterval).
		tStartScheduled = getRenderTime() + u.map.tFlashInterval * (float) Math.random();
	}

	@Override
	protected boolean recreate(Grid u) {
		// Each flash gets its own sprite instance, so animating one does not change the others.
		mat = mat.instantiate(true);
		reset(u);
		return true;
	}

	@Override
	protected void process(Grid u, float renderTime) {
	}

	@Override
	@SuppressWarnings("unused")
	protected void render(Grid u, float r, float renderTime) {
		if (renderTime < tStartScheduled)
			return;

		Matrix4 matrix = Matrices.modelView;
		matrix.translate(x, y, 0);
		matrix.scale(scale, scale, scale);
		// When the animation reports it has finished, the flash is rerolled and nothing is drawn
		// that frame.
		if (!lifeAnim.updateAndApply(mat, getRenderDeltaTime()))
			reset(u);
		else
			mat.render();
	}

	@Override
	protected void release(Grid u) {
		mat.release();
	}

	public static class Type {
		public Type(Sprite mat, Graph spawnX, Graph spawnY, Graph spawnYRange, Range size, int maxInstances, Animation lifeAnim, Range lifeAnimTime) {
			this.mat = mat;
			this.spawnX = spawnX;
			this.spawnY = spawnY;
			this.spawnYRange = spawnYRange;
			this.size = size;
			this.maxInstances = maxInstances;
			this.lifeAnim = lifeAnim;
			this.lifeAnimTime = lifeAnimTime;
		}

		public void populate(GridMap m) {
			for (int i = 0; i < maxInstances; i++) {
				FlashEffect fe = new FlashEffect(this);
				fe.attach(m.overlayLayer);
			}
		}

		public final Sprite mat;
		public final Graph spawnX;
		public final Graph spawnY;
		public final Graph spawnYRange;
		public final Range size;
		public final int maxInstances;
		public final Animation lifeAnim;
		public final Range lifeAnimTime;
	}
}
