/*
 * A UI element that draws one sprite with optional start, idle and end animations. It is
 * constructed as not created and holds a template sprite. recreate instantiates the sprite and
 * restarts the start animation. render plays the start animation alone, then idle plus end, and
 * detaches when end finishes. release frees the instance. Params bundles the constructor
 * arguments.
 */
package sengine.ui;

import com.badlogic.gdx.graphics.Color;

import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.Sprite;

public class StaticSprite extends UIElement<Universe> {
	public static class Params {
		public final Sprite mat;
		public final Animation startAnim;
		public final Animation idleAnim;
		public final Animation endAnim;
		public final Metrics metrics;

		public Params(Sprite mat,
					  Animation startAnim,
					  Animation idleAnim,
					  Animation endAnim,
					  Metrics metrics) {
			this.mat = mat;
			this.startAnim = startAnim;
			this.idleAnim = idleAnim;
			this.endAnim = endAnim;
			this.metrics = metrics;
		}
	}

	Sprite mat = null;
	public final Animation.Instance startAnim;
	public final Animation.Loop idleAnim;
	public final Animation.Instance endAnim;

	public StaticSprite(UIElement<?> viewport,
						Metrics metrics,
						Sprite mat,
						Animation startAnim,
						Animation idleAnim,
						Animation endAnim) {
		super(viewport);
		this.metrics = metrics;
		this.mat = mat;
		this.startAnim = startAnim != null ? startAnim.start() : null;
		this.idleAnim = idleAnim != null ? idleAnim.loop() : null;
		if (this.idleAnim != null)
			this.idleAnim.reset();
		this.endAnim = endAnim != null ? endAnim.start() : null;
		// Marks the element as not yet created, so setVisuals stores templates until recreate
		// instantiates them.
		this.destroyed = true;
	}

	/**
	 * A live element releases its instance and takes a fresh one; otherwise the template is
	 * stored. Height follows the new sprite.
	 */
	public void setVisuals(Sprite mat) {
		if (!destroyed) {
			this.mat.release();
			this.mat = mat.instantiate();
		} else {
			this.mat = mat;
		}
		length = mat.length;
	}

	public StaticSprite(UIElement<?> viewport, Params params) {
		this(viewport, params.metrics, params.mat, params.startAnim, params.idleAnim, params.endAnim);
	}

	/**
	 * Restarts the start animation and stops any end animation left from a previous detach.
	 */
	@Override
	protected boolean recreate(Universe universe) {
		mat = mat.instantiate();
		if (startAnim != null)
			startAnim.reset();
		if (endAnim != null)
			endAnim.stop();
		return true;
	}

	@Override
	protected void process(Universe universe, float renderTime) {
	}

	@Override
	protected void render(Universe universe, float alpha, float renderTime) {
		calculateWindow();
		// endAnim advances only after startAnim finishes, and the element detaches once
		// endAnim.updateAndApply returns false.
		if (startAnim != null && startAnim.isActive()) {
			startAnim.updateAndApply(this, getRenderDeltaTime());
		} else {
			if (idleAnim != null) {
				idleAnim.updateAndApply(this, getRenderDeltaTime());
			}
			if (endAnim != null && endAnim.isActive()) {
				if (!endAnim.updateAndApply(this, getRenderDeltaTime())) {
					detach();
				}
			}
		}
		applyMatrix();
		mat.render();
	}

	@Override
	public void detachWithAnim() {
		if (endAnim != null) {
			if (!endAnim.isActive())
				endAnim.reset();
		} else {
			detach();
		}
	}

	@Override
	protected void release(Universe universe) {
		mat.release();
	}

	@Override
	public Color color() {
		return mat.color();
	}

	@Override
	public void load() {
		this.mat.load();
	}

	@Override
	public boolean isLoaded() {
		// A null sprite counts as loaded.
		return mat != null ? mat.isLoaded() : true;
	}

	@Override
	public void ensureLoaded() {
		this.mat.ensureLoaded();
	}
}
