package sengine.animation;

import sengine.graphics2d.Animatable2D;

/**
 * A motion over length seconds, applied to a target by progress from 0 (start) to 1 (end). An
 * animation holds no playback state, so one animation can be shared; each player keeps its own
 * Instance or Loop.
 */
public abstract class Animation {
	public final float length;

	protected Animation(float length) {
		this.length = length;
	}

	/**
	 * Changes the target as it is at progress, from 0 to 1. renderTime is the time into the
	 * animation, passed along for animations that want it.
	 */
	public abstract void apply(float renderTime, float progress, Animatable2D target);

	/**
	 * A new player that runs once. It is inactive until reset() is called.
	 */
	public Instance start() {
		return new Instance(this);
	}

	/**
	 * A new player that repeats for ever.
	 */
	public Loop loop() {
		return new Loop(this);
	}

	/**
	 * Plays its animation once, from progress 0 to 1 over the length.
	 */
	public static class Instance {
		public final Animation anim;
		float length;
		float progress = 0;
		boolean active = false;

		Instance(Animation anim) {
			this.anim = anim;
			this.length = anim.length;
		}

		/**
		 * Starts again from progress 0.
		 */
		public void reset() {
			progress = 0;
			active = true;
		}

		/**
		 * Ends playback where it is; the progress is kept.
		 */
		public void stop() {
			active = false;
		}

		public boolean isActive() {
			return active;
		}

		public float getProgress() {
			return progress;
		}

		/**
		 * Plays over this many seconds instead of the animation's own length.
		 */
		public void setLength(float length) {
			this.length = length;
		}

		/**
		 * Advances by delta seconds. Returns false when not active, and on the call that reaches
		 * the end, which leaves the progress at 1 and the instance inactive.
		 */
		public boolean update(float delta) {
			if (!active)
				return false;
			progress += delta / length;
			if (progress >= 1) {
				progress = 1;
				active = false;
				return false;
			}
			return true;
		}

		/**
		 * Applies the current progress without advancing.
		 */
		public void apply(Animatable2D target) {
			anim.apply(progress * length, progress, target);
		}

		/**
		 * Advances, then applies the progress reached, also on the call that ends it, so the
		 * target shows its end state on that frame. Returns what update() returns.
		 */
		public boolean updateAndApply(Animatable2D target, float delta) {
			boolean playing = update(delta);
			apply(target);
			return playing;
		}
	}

	/**
	 * Plays its animation over and over: past progress 1 it carries on from 0. It never ends, and
	 * runs whether reset or not.
	 */
	public static class Loop extends Instance {

		Loop(Animation anim) {
			super(anim);
		}

		public void setProgress(float progress) {
			this.progress = progress;
		}

		/**
		 * Advances by delta seconds, wrapping past the end; always returns true.
		 */
		@Override
		public boolean update(float delta) {
			progress += delta / length;
			progress -= (float) Math.floor(progress);
			return true;
		}
	}
}
