/*
 * Models a bomb on the map that flies with a trail and a looping animation. Touching, aiming or
 * throwing it starts one ShaftExplosion and freezes its physics. Once that explosion entity is no
 * longer attached, process calls exploded, which ends the game and removes the bomb. Falling to
 * the ground or going over the net just detaches it, and the net bounces it as it does a ball, but
 * without points.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.animation.Animation;
import sengine.audio.Audio;
import sengine.calc.Graph;
import sengine.calc.Range;
import sengine.calc.SetSelector;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Bomb extends MapObject {
	public final Type type;
	/**
	 * Fixed spin, drawn once from the type's range; unlike a ball, a bomb does not turn to face
	 * its motion.
	 */
	final float angle;
	Sprite mat;
	TrailRenderer trail;
	final float visualScale;
	final Animation.Loop lifeAnim;
	ShaftExplosion explosion = null;

	float netYSpeedBoost = 0.016f;
	float netXMultiplier = 0.5f;

	public Bomb(Bomb.Type type, float x, float y, float xSpeed, float ySpeed) {
		this.type = type;

		x1 = x2 = x;
		y1 = y2 = y;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;

		this.radius = type.radius.generate();
		this.angle = type.rotate.generate();
		this.visualScale = radius * type.radiusVisualMultiplier;
		// Touch radius equals the visual scale, half as wide as a ball's.
		touchRadius = visualScale;

		// The loop is reset here and advanced in render by the frame's delta time.
		lifeAnim = type.lifeAnim.loop();
		lifeAnim.reset();

		this.processEnabled = true;
	}

	@Override
	protected boolean recreate(Grid u) {
		super.recreate(u);
		// Each recreate makes a fresh sprite instance and trail and plays a start sound; release
		// frees both.
		mat = type.mat.instantiate();
		trail = new TrailRenderer(type.trailSections, type.trailSectionDistance, type.trailWidthGraph);
		trail.setColors(type.trailColorR, type.trailColorG, type.trailColorB, type.trailColorA);

		type.startSounds.select().play(1, type.soundsPitch.generate());
		return true;
	}

	@Override
	protected void process(Grid u, float renderTime) {
		trail.add(x1, y1);

		// Waits for the explosion started by explode to detach; its detachment triggers game over.
		if (explosion != null) {
			if (!explosion.isAttached()) {
				exploded(u);
			}
		}
	}

	@Override
	@SuppressWarnings("unused")
	protected void render(Grid u, float r, float renderTime) {
		Matrix4 matrix = Matrices.modelView;

		float x = getPositionX(u);
		float y = getPositionY(u);

		trail.render(x, y);

		matrix.translate(x, y, 0);

		matrix.scale(visualScale, visualScale, visualScale);
		matrix.rotate(0, 0, -1, angle);
		lifeAnim.updateAndApply(mat, getRenderDeltaTime());
		mat.render();
	}

	@Override
	protected void release(Grid u) {
		super.release(u);
		mat.release();
		mat = null;
		trail.release();
		trail = null;
	}

	@Override
	public void hitsGround(Grid u) {
		detach();
	}

	@Override
	public void hitsNet(Grid u) {
		// Same bounce as a ball: only when xSpeed is at or below 0, reflected at half speed with
		// an upward boost.
		if (xSpeed > 0)
			return;
		xSpeed = -xSpeed * netXMultiplier;
		ySpeed += netYSpeedBoost;
		u.map.net.hit();
	}

	@Override
	public void hitsOverNet(Grid u) {
		detach();
	}

	public void explode(Grid u) {
		// The null check makes explode take effect once; later touches, aims or throws do nothing.
		// With physics off, the bomb stays where it burst.
		if (explosion == null) {
			explosion = new ShaftExplosion(type.explosionType, x1, y1);
			explosion.attach(u.map.overlayLayer);
			physicsEnabled = false;
			type.explodeSounds.select().play(1, type.soundsPitch.generate());
		}
	}

	void exploded(Grid u) {
		// Game over is raised before the bomb detaches itself.
		u.map.gameOver(u);
		detach();
	}

	@Override
	public void touched(Grid u) {
		explode(u);
	}

	@Override
	public void aimed(Grid u, float angle) {
		explode(u);
	}

	@Override
	public void thrown(Grid u) {
		explode(u);
	}

	public static class Type implements MapObjectSpawner.Spawner {
		public Type(Sprite mat, Range radius, float radiusVisualMultiplier, Range rotate, Animation lifeAnim, int trailSections, float trailSectionDistance,
				Graph trailWidthGraph, Graph trailColorR, Graph trailColorG, Graph trailColorB, Graph trailColorA, ShaftExplosion.Type explosionType,
				SetSelector<Audio.Sound> startSounds, SetSelector<Audio.Sound> explodeSounds, Range soundsPitch) {
			this.mat = mat;
			this.radius = radius;
			this.radiusVisualMultiplier = radiusVisualMultiplier;
			this.rotate = rotate;
			this.lifeAnim = lifeAnim;
			this.trailSections = trailSections;
			this.trailSectionDistance = trailSectionDistance;
			this.trailWidthGraph = trailWidthGraph;
			this.trailColorR = trailColorR;
			this.trailColorG = trailColorG;
			this.trailColorB = trailColorB;
			this.trailColorA = trailColorA;
			this.explosionType = explosionType;
			this.startSounds = startSounds;
			this.explodeSounds = explodeSounds;
			this.soundsPitch = soundsPitch;
		}

		@Override
		public void spawn(Grid u, GridMap map, float x, float y, float xSpeed, float ySpeed) {
			Bomb b = new Bomb(this, x, y, xSpeed, ySpeed);
			b.attach(map.mapLayer);
		}

		public final Sprite mat;
		public final Range radius;
		public final float radiusVisualMultiplier;
		public final Range rotate;
		public final Animation lifeAnim;
		public final int trailSections;
		public final float trailSectionDistance;
		public final Graph trailWidthGraph;
		public final Graph trailColorR;
		public final Graph trailColorG;
		public final Graph trailColorB;
		public final Graph trailColorA;
		public final ShaftExplosion.Type explosionType;

		public final SetSelector<Audio.Sound> startSounds;
		public final SetSelector<Audio.Sound> explodeSounds;
		public final Range soundsPitch;
	}
}
