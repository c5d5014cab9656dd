/*
 * Models one ball on the grid map. A ball can be grabbed, aimed and thrown, and it banks points
 * from combo events in its own score. That score is paid into the map, times the map multiplier,
 * when the ball goes over the net. The nested Type holds the settings shared by every ball of a
 * kind and spawns balls onto the map layer. recreate must run before process or render, because
 * updateVisuals creates the sprite and trail there, and every score change reruns updateVisuals to
 * pick the sprite and trail colours for the new level.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import sengine.animation.Animation;
import sengine.audio.Audio;
import sengine.calc.Graph;
import sengine.calc.Range;
import sengine.calc.SetSelector;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Ball extends MapObject {
	public final Type type;
	TrailRenderer trail;
	Sprite mat;
	/**
	 * Sprite scale derived from the random radius; touchRadius is twice this value.
	 */
	float visualScale;

	/**
	 * Set by aimed() and cleared by touched(); thrown() uses it to choose between a plain toss and
	 * combo classification.
	 */
	boolean aimed = false;
	int score = 0;
	/**
	 * Speed magnitude given by aimed(); an angle of 0 gives xSpeed 0 and ySpeed 0.052.
	 */
	float throwSpeed = 0.051999997f;
	float netYSpeedBoost = 0.016f;
	float netXMultiplier = 0.5f;

	/**
	 * Float.MAX_VALUE means no hold bonus is pending, since renderTime cannot exceed it.
	 */
	float tHoldPointsScheduled = Float.MAX_VALUE;

	public Ball(Ball.Type type, float x, float y, float xSpeed, float ySpeed) {
		this.type = type;

		x1 = x2 = x;
		y1 = y2 = y;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;

		// Radius is drawn from the type's range for each ball, so balls of one type can differ in
		// size.
		this.radius = type.radius.generate();
		this.visualScale = radius * type.radiusVisualMultiplier;
		touchRadius = visualScale * 2f;

		this.processEnabled = true;
	}

	/**
	 * Level is one less than the index of the first threshold the score does not exceed, floored
	 * at 0. With thresholds {0,10,50}: score 10 stops at index 1, giving level 0; score 11 stops
	 * at 2, giving 1; score 100 runs off the end at 3, giving 2. mat and the trail colour arrays
	 * are indexed by this level.
	 */
	void updateVisuals() {
		int level;
		for (level = 0; level < type.scoreThresholds.length; level++) {
			if (score <= type.scoreThresholds[level])
				break;
		}
		level--;
		if (level < 0)
			level = 0;

		// The previous sprite instance is released before a new one is instantiated, so each call
		// holds only one.
		if (mat != null)
			mat.release();
		mat = type.mat[level].instantiate();

		// The trail is built once and kept, so its recorded points survive level changes; only its
		// colours are replaced.
		if (trail == null)
			trail = new TrailRenderer(type.trailSections, type.trailSectionDistance, type.trailWidthGraph);
		trail.setColors(type.trailColorR[level], type.trailColorG[level], type.trailColorB[level], type.trailColorA[level]);
	}

	@Override
	protected boolean recreate(Grid u) {
		super.recreate(u);
		updateVisuals();
		return true;
	}

	/**
	 * Heading in degrees: angle1 is this step's value and angle2 the previous one, which render
	 * blends between.
	 */
	float angle1, angle2;

	@Override
	protected void process(Grid u, float renderTime) {
		trail.add(x1, y1);

		angle2 = angle1;
		if (ySpeed != 0) {
			// atan in radians divided by pi/2 and multiplied by 90 gives degrees measured from +y
			// toward +x, so equal speeds give 45. Adding 180 covers downward motion. When ySpeed
			// is 0 the heading is left unchanged.
			angle1 = (float) (Math.atan(xSpeed / ySpeed) / (Math.PI / 2) * 90);
			if (ySpeed < 0)
				angle1 += 180;
			// Unwraps the previous angle so the blend takes the short way: angle2 260 and angle1
			// -80 give a delta of -340, so angle2 becomes -100.
			float delta = angle1 - angle2;
			if (delta >= 180)
				angle2 += 360;
			else if (delta <= -180)
				angle2 -= 360;
		}

		// While the ball is held, a hold combo fires every tHoldTime after the touch. Advancing
		// the schedule, rather than resetting it from now, keeps the cadence steady.
		if (renderTime > tHoldPointsScheduled) {
			addCombo(u, type.holdOverlay, type.holdParticles.generateInt(), type.holdPoints);
			tHoldPointsScheduled += type.tHoldTime;
		}
	}

	@Override
	@SuppressWarnings("unused")
	protected void render(Grid u, float r, float renderTime) {
		Matrix4 matrix = Matrices.modelView;

		float x = getPositionX(u);
		float y = getPositionY(u);

		// The trail is drawn before the matrix is translated and scaled, so it is not affected by
		// the ball's transform.
		trail.render(x, y);

		matrix.translate(x, y, 0);
		// r blends the previous heading into the current one between physics steps.
		float angle = angle2 + (angle1 - angle2) * r;

		matrix.scale(visualScale, visualScale, visualScale);
		// Rotating about -z turns positive angles clockwise, matching a heading measured from +y
		// toward +x.
		matrix.rotate(0, 0, -1, angle);
		mat.render();
	}

	@Override
	protected void release(Grid u) {
		super.release(u);
		// Both visuals are nulled; the next recreate rebuilds them through updateVisuals, which
		// recreates the trail because it is null.
		mat.release();
		mat = null;
		trail.release();
		trail = null;
	}

	@Override
	public void touched(Grid u) {
		// Physics stops while the ball is held, and aimed is cleared so a release without aiming
		// counts as a plain toss.
		physicsEnabled = false;
		aimed = false;
		tHoldPointsScheduled = getRenderTime() + type.tHoldTime;
	}

	@Override
	public void aimed(Grid u, float angle) {
		// Degrees are converted to radians; sin feeds x and cos feeds y, so 0 points up and 90
		// gives xSpeed 0.052 with ySpeed near 0.
		angle = angle / 180 * (float) Math.PI;
		xSpeed = (float) (Math.sin(angle) * throwSpeed);
		ySpeed = (float) (Math.cos(angle) * throwSpeed);
		aimed = true;
	}

	@Override
	public void thrown(Grid u) {
		physicsEnabled = true;
		tHoldPointsScheduled = Float.MAX_VALUE;

		// A plain toss only flips a falling ball upward and plays a normal hit sound; a rising
		// ball keeps its speed and makes no sound.
		if (!aimed) {
			if (ySpeed < 0) {
				ySpeed = -ySpeed;
				type.normalHitSounds.select().play(1, type.hitSoundsPitch.generate());
			}
		} else {
			// The position is copied into the shared vector for the box tests. Check order sets
			// priority: far, then long, low and smash, then juggle when vertical speed exceeds
			// horizontal; otherwise only a normal hit sound plays and no points are given.
			vector.x = x1;
			vector.y = y1;

			if (type.farBBox.contains(vector))
				addCombo(u, type.farOverlay, type.farParticles.generateInt(), type.farPoints);
			else if (type.longBBox.contains(vector)) {
				addCombo(u, type.longOverlay, type.longParticles.generateInt(), type.longPoints);
			} else if (type.lowBBox.contains(vector)) {
				addCombo(u, type.lowOverlay, type.lowParticles.generateInt(), type.lowPoints);
			} else if (type.smashBBox.contains(vector)) {
				addCombo(u, type.smashOverlay, type.smashParticles.generateInt(), type.smashPoints);
			} else if (Math.abs(ySpeed) > Math.abs(xSpeed)) {
				addCombo(u, type.juggleOverlay, type.juggleParticles.generateInt(), type.jugglePoints);
			} else {
				type.normalHitSounds.select().play(1, type.hitSoundsPitch.generate());
			}
		}
	}

	@Override
	public void hitsGround(Grid u) {
		detach();
		// The overlay's x follows the ball, but its y comes from the overlay type's mat length and
		// scale, halved, not from the ball.
		Overlay o = new Overlay(type.deathOverlay, x1, type.deathOverlay.mat.length * type.deathOverlay.scale / 2f);
		o.attach(u.map.fgLayer);
		u.map.reduceLife(u);
	}

	/**
	 * Points go into the ball's own running score, not the map's; they reach the map only in
	 * hitsOverNet. updateVisuals runs right after, so the sprite and trail colours can step up a
	 * level.
	 */
	void addCombo(Grid u, Overlay.Type overlay, int numParticles, int score) {
		type.particle.spawn(u.map.fgLayer, numParticles, x1, y1);
		Overlay o = new Overlay(overlay, x1, y1);
		o.attach(u.map.fgLayer);

		this.score += score;
		updateVisuals();

		type.powerHitSounds.select().play(1, type.hitSoundsPitch.generate());
	}

	@Override
	public void hitsNet(Grid u) {
		// Only balls with xSpeed at or below 0 bounce. xSpeed -0.04 becomes 0.02, and ySpeed gains
		// 0.016.
		if (xSpeed > 0)
			return;
		xSpeed = -xSpeed * netXMultiplier;
		ySpeed += netYSpeedBoost;

		u.map.net.hit();
		addCombo(u, type.bounceOverlay, type.bounceParticles.generateInt(), type.bouncePoints);
	}

	@Override
	public void hitsOverNet(Grid u) {
		detach();

		// The overlay is placed at half its scale on x, at the ball's height.
		Overlay o = new Overlay(type.scoredOverlay, type.scoredOverlay.scale / 2f, y1);
		o.attach(u.map.fgLayer);

		// Banked score times the map multiplier: 30 with a multiplier of 2 adds 60.
		final int score = this.score * u.map.getMultiplier();
		u.map.addPoints(score);

		// Picks the last scoredNoteScores entry not above the score. With {0,50,200}, score 60
		// stops at 2 and gives 1; 300 gives 2; a score below the first entry stays at 0.
		// scoredNotes is indexed in parallel.
		int noteLevel;
		for (noteLevel = 0; noteLevel < type.scoredNoteScores.length; noteLevel++) {
			if (score < type.scoredNoteScores[noteLevel])
				break;
		}
		if (noteLevel > 0)
			noteLevel--;

		Note.Type noteType = type.scoredNotes[noteLevel];
		Note note = new Note(noteType, noteType.scale, y1, Integer.toString(score));
		note.attach(u.map.fgLayer);
	}

	/**
	 * Static scratch vector written by every ball in thrown(); its contents matter only right
	 * after they are set.
	 */
	public static final Vector3 vector = new Vector3();

	/**
	 * Immutable settings shared by all balls of one kind; as a spawner it creates a ball and
	 * attaches it to the map layer.
	 */
	public static class Type implements MapObjectSpawner.Spawner {
		public Type(Range radius, float radiusVisualMultiplier, Animation entryAnim, Animation touchedAnim, Animation thrownAnim, Animation netHitAnim, int[] scoreThresholds,
				Sprite[] mat, int trailSections, float trailSectionDistance, Graph trailWidthGraph, Graph[] trailColorR, Graph[] trailColorG, Graph[] trailColorB, Graph[] trailColorA,
				Overlay.Type bounceOverlay, int bouncePoints, Range bounceParticles, Overlay.Type juggleOverlay, int jugglePoints, Range juggleParticles, BoundingBox farBBox,
				Overlay.Type farOverlay, int farPoints, Range farParticles, BoundingBox longBBox, Overlay.Type longOverlay, int longPoints, Range longParticles,
				BoundingBox smashBBox, Overlay.Type smashOverlay, int smashPoints, Range smashParticles, BoundingBox lowBBox, Overlay.Type lowOverlay, int lowPoints,
				Range lowParticles, float tHoldTime, Overlay.Type holdOverlay, int holdPoints, Range holdParticles, Overlay.Type scoredOverlay, Overlay.Type deathOverlay,
				Particle.Type particle, Note.Type[] scoredNotes, int[] scoredNoteScores, SetSelector<Audio.Sound> normalHitSounds, SetSelector<Audio.Sound> powerHitSounds, Range hitSoundsPitch) {
			this.radius = radius;
			this.radiusVisualMultiplier = radiusVisualMultiplier;
			this.entryAnim = entryAnim;
			this.touchedAnim = touchedAnim;
			this.thrownAnim = thrownAnim;
			this.netHitAnim = netHitAnim;
			this.scoreThresholds = scoreThresholds;
			this.mat = mat;
			this.trailSections = trailSections;
			this.trailSectionDistance = trailSectionDistance;
			this.trailWidthGraph = trailWidthGraph;
			this.trailColorR = trailColorR;
			this.trailColorG = trailColorG;
			this.trailColorB = trailColorB;
			this.trailColorA = trailColorA;
			this.bounceOverlay = bounceOverlay;
			this.bouncePoints = bouncePoints;
			this.bounceParticles = bounceParticles;
			this.juggleOverlay = juggleOverlay;
			this.jugglePoints = jugglePoints;
			this.juggleParticles = juggleParticles;
			this.farBBox = farBBox;
			this.farOverlay = farOverlay;
			this.farPoints = farPoints;
			this.farParticles = farParticles;
			this.longBBox = longBBox;
			this.longOverlay = longOverlay;
			this.longPoints = longPoints;
			this.longParticles = longParticles;
			this.smashBBox = smashBBox;
			this.smashOverlay = smashOverlay;
			this.smashPoints = smashPoints;
			this.smashParticles = smashParticles;
			this.lowBBox = lowBBox;
			this.lowOverlay = lowOverlay;
			this.lowPoints = lowPoints;
			this.lowParticles = lowParticles;
			this.tHoldTime = tHoldTime;
			this.holdOverlay = holdOverlay;
			this.holdPoints = holdPoints;
			this.holdParticles = holdParticles;
			this.scoredOverlay = scoredOverlay;
			this.deathOverlay = deathOverlay;
			this.particle = particle;
			this.scoredNotes = scoredNotes;
			this.scoredNoteScores = scoredNoteScores;
			this.normalHitSounds = normalHitSounds;
			this.powerHitSounds = powerHitSounds;
			this.hitSoundsPitch = hitSoundsPitch;
		}

		@Override
		public void spawn(Grid u, GridMap map, float x, float y, float xSpeed, float ySpeed) {
			Ball an = new Ball(this, x, y, xSpeed, ySpeed);
			an.attach(map.mapLayer);
		}

		public final Range radius;
		public final float radiusVisualMultiplier;
		public final Animation entryAnim;
		public final Animation touchedAnim;
		public final Animation thrownAnim;
		public final Animation netHitAnim;
		/**
		 * Compared against the ball's score in updateVisuals; the resulting level indexes mat and
		 * the four trail colour arrays.
		 */
		public final int[] scoreThresholds;
		public final Sprite[] mat;
		public final int trailSections;
		public final float trailSectionDistance;
		public final Graph trailWidthGraph;
		public final Graph[] trailColorR;
		public final Graph[] trailColorG;
		public final Graph[] trailColorB;
		public final Graph[] trailColorA;

		public final Overlay.Type bounceOverlay;
		public final int bouncePoints;
		public final Range bounceParticles;

		public final Overlay.Type juggleOverlay;
		public final int jugglePoints;
		public final Range juggleParticles;

		/**
		 * Tested against the ball's position when an aimed ball is thrown.
		 */
		public final BoundingBox farBBox;
		public final Overlay.Type farOverlay;
		public final int farPoints;
		public final Range farParticles;

		public final BoundingBox longBBox;
		public final Overlay.Type longOverlay;
		public final int longPoints;
		public final Range longParticles;

		public final BoundingBox smashBBox;
		public final Overlay.Type smashOverlay;
		public final int smashPoints;
		public final Range smashParticles;

		public final BoundingBox lowBBox;
		public final Overlay.Type lowOverlay;
		public final int lowPoints;
		public final Range lowParticles;

		/**
		 * Delay after a touch before the first hold combo, and the interval between later ones.
		 */
		public final float tHoldTime;
		public final Overlay.Type holdOverlay;
		public final int holdPoints;
		public final Range holdParticles;

		public final Overlay.Type scoredOverlay;

		public final Overlay.Type deathOverlay;

		public final Particle.Type particle;
		/**
		 * Note types chosen by the paid score, in parallel with scoredNoteScores.
		 */
		public final Note.Type[] scoredNotes;
		public final int[] scoredNoteScores;

		public final SetSelector<Audio.Sound> normalHitSounds;
		public final SetSelector<Audio.Sound> powerHitSounds;
		public final Range hitSoundsPitch;
	}
}
