/*
 * A button UI element that draws one of two sprites, depending on whether a touch is held on it,
 * and runs optional start, idle, pressed, released and end animations. Touch events arrive through
 * touchDown, touchMove and touchUp. Only the pointer that went down inside the element's rectangle
 * can later move or release it, and the subclass hooks touchPressed, touchReleased and activated
 * decide what a press means. recreate instantiates the sprites and registers the element as a
 * touchable at touchableDepth, and release frees them and unregisters it. Params bundles the
 * construction arguments, Interfaced forwards the hooks to a Handler, and BSHHandler routes them
 * to script methods.
 */
package sengine.ui;

import bsh.This;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.Touchable;
import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.Sprite;
import sengine.utils.BSHHandlerBase;

public abstract class Clickable<T extends Universe> extends UIElement<T> implements Touchable<T> {
	static final String TAG = "Clickable";

	public static class Params {
		public final Sprite buttonDownTex, buttonUpTex;
		public final Animation startAnim;
		public final Animation idleAnim;
		public final Animation pressedAnim;
		public final Animation releasedAnim;
		public final Animation endAnim;
		public final Metrics metrics;

		/**
		 * Reads a Params or null through whatever serializer Kryo holds for Params; write is its
		 * mirror and must be used with it.
		 */
		public static Params read(Kryo kryo, Input input) {
			return kryo.readObjectOrNull(input, Params.class);
		}

		public static void write(Kryo kryo, Output output, Params obj) {
			kryo.writeObjectOrNull(output, obj, Params.class);
		}

		public Params(Sprite buttonDownTex,
					  Sprite buttonUpTex,
					  Animation startAnim,
					  Animation idleAnim,
					  Animation pressedAnim,
					  Animation releasedAnim,
					  Animation endAnim,
					  Metrics metrics) {
			this.buttonDownTex = buttonDownTex;
			this.buttonUpTex = buttonUpTex;
			this.startAnim = startAnim;
			this.idleAnim = idleAnim;
			this.pressedAnim = pressedAnim;
			this.releasedAnim = releasedAnim;
			this.endAnim = endAnim;
			this.metrics = metrics;
		}

		public Params(Sprite buttonDownTex,
					  Sprite buttonUpTex,
					  Animation startAnim,
					  Animation idleAnim,
					  Animation pressedAnim,
					  Animation releasedAnim,
					  Animation endAnim) {
			this(buttonDownTex, buttonUpTex, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim, null);
		}

		public static class KryoSerializer extends Serializer<Clickable.Params> {
			@Override
			public Clickable.Params read(Kryo kryo, Input input, java.lang.Class<Clickable.Params> type) {
				// The id from referenceObjectInCreation is taken before any field is read and is
				// handed back with the finished Params to finishObjectInCreation.
				int id = File.referenceObjectInCreation(kryo);
				// The read order must match write exactly: down sprite, up sprite, then start,
				// idle, pressed, released and end animations, then metrics. Metrics is written
				// without class information because its type is fixed.
				Sprite buttonDownTex = (Sprite) kryo.readClassAndObject(input);
				Sprite buttonUpTex = (Sprite) kryo.readClassAndObject(input);
				Animation startAnim = (Animation) kryo.readClassAndObject(input);
				Animation idleAnim = (Animation) kryo.readClassAndObject(input);
				Animation pressedAnim = (Animation) kryo.readClassAndObject(input);
				Animation releasedAnim = (Animation) kryo.readClassAndObject(input);
				Animation endAnim = (Animation) kryo.readClassAndObject(input);
				Metrics metrics = kryo.readObjectOrNull(input, Metrics.class);
				return File.finishObjectInCreation(kryo, id, new Params(buttonDownTex,
						buttonUpTex,
						startAnim,
						idleAnim,
						pressedAnim,
						releasedAnim,
						endAnim,
						metrics));
			}

			@Override
			public void write(Kryo kryo, Output output, Clickable.Params object) {
				kryo.writeClassAndObject(output, object.buttonDownTex);
				kryo.writeClassAndObject(output, object.buttonUpTex);
				kryo.writeClassAndObject(output, object.startAnim);
				kryo.writeClassAndObject(output, object.idleAnim);
				kryo.writeClassAndObject(output, object.pressedAnim);
				kryo.writeClassAndObject(output, object.releasedAnim);
				kryo.writeClassAndObject(output, object.endAnim);
				kryo.writeObjectOrNull(output, object.metrics, Metrics.class);
			}
		}
	}

	/**
	 * Templates until recreate runs, then instances owned by this element; the up sprite is drawn
	 * while not pressed and the down sprite while pressed.
	 */
	Sprite buttonUpTex = null, buttonDownTex = null;
	/**
	 * True while the tracked pointer is held inside the rectangle; it selects the sprite and
	 * drives pressedAnim in render.
	 */
	boolean pressed = false;
	/**
	 * Pointer id that started the current press, or -1 when none; touchMove and touchUp ignore
	 * every other pointer.
	 */
	int touchedPointer = -1;
	/**
	 * Layer passed to universe.attachTouchable, both on recreate and when the layer changes while
	 * live.
	 */
	int touchableDepth = 0;

	/**
	 * When attached, the current instances are released and replaced by fresh instances; otherwise
	 * the templates are stored for recreate to instantiate. Height always follows the up sprite's
	 * length.
	 */
	public void setVisuals(Sprite buttonUpTex, Sprite buttonDownTex) {
		if (isEffectivelyAttached()) {
			this.buttonUpTex.release();
			this.buttonDownTex.release();
			this.buttonUpTex = buttonUpTex.instantiate();
			this.buttonDownTex = buttonDownTex.instantiate();
		} else {
			this.buttonUpTex = buttonUpTex;
			this.buttonDownTex = buttonDownTex;
		}
		this.length = buttonUpTex.length;
	}

	/**
	 * Asked after a release inside the element; returning true starts detachWithAnim.
	 */
	public abstract boolean activated(T universe);

	/**
	 * Called only when touchDown starts a press, not when touchMove slides the pointer back
	 * inside.
	 */
	public abstract void touchPressed(T universe);

	/**
	 * Called from touchUp only when the release lands inside while pressed.
	 */
	public abstract void touchReleased(T universe);

	/**
	 * Animation instances are built once in the constructor and reused on every attach; recreate
	 * restarts startAnim and stops endAnim.
	 */
	final Animation.Instance startAnim;
	final Animation.Loop idleAnim;
	final Animation.Instance pressedAnim;
	final Animation.Instance releasedAnim;
	final Animation.Instance endAnim;

	public Clickable(UIElement<?> viewport,
					 Metrics metrics,
					 Sprite buttonUp,
					 Sprite buttonDown,
					 Animation startAnim,
					 Animation idleAnim,
					 Animation pressedAnim,
					 Animation releasedAnim,
					 Animation endAnim) {
		super(viewport);
		this.metrics = metrics;
		this.startAnim = startAnim != null ? startAnim.start() : null;
		this.idleAnim = idleAnim != null ? idleAnim.loop() : null;
		// Only the idle loop is reset here; the other instances are reset only when their event
		// happens.
		if (this.idleAnim != null)
			this.idleAnim.reset();
		this.pressedAnim = pressedAnim != null ? pressedAnim.start() : null;
		this.releasedAnim = releasedAnim != null ? releasedAnim.start() : null;
		this.endAnim = endAnim != null ? endAnim.start() : null;
		this.buttonUpTex = buttonUp;
		this.buttonDownTex = buttonDown;
		// With no up sprite, length keeps its inherited value.
		if (buttonUp != null)
			this.length = buttonUp.length;
		// Marks the element as not yet created, so setTouchableLayer only stores the depth until
		// recreate registers it.
		this.destroyed = true;
	}

	/**
	 * Arguments are passed by name, because Params takes the down sprite first while this
	 * constructor takes the up sprite first.
	 */
	public Clickable(UIElement<?> viewport, Params params) {
		this(viewport,
				params.metrics,
				params.buttonUpTex,
				params.buttonDownTex,
				params.startAnim,
				params.idleAnim,
				params.pressedAnim,
				params.releasedAnim,
				params.endAnim);
	}

	@Override
	public void detachWithAnim() {
		// Does nothing when already detached or while the end animation plays, so repeated calls
		// don't restart it. Stopping startAnim is needed because render only advances endAnim once
		// startAnim is inactive. With no end animation the element detaches at once; otherwise
		// render detaches it when the animation completes.
		if (isAttached() && (endAnim == null || !endAnim.isActive())) {
			if (startAnim != null) {
				startAnim.stop();
			}
			if (endAnim != null) {
				endAnim.reset();
			} else {
				detach();
			}
		}
	}

	/**
	 * Touch coordinates are shifted by the camera position, then tested strictly inside a
	 * rectangle centred on childX, childY, childScaleX wide and length*childLength tall. Example:
	 * childX 0.5, childScaleX 0.2, length 0.5, childLength 0.4 accepts x in (0.4, 0.6) and y
	 * within 0.1 of childY; points on an edge miss.
	 */
	boolean checkTouched(T universe, float xt, float yt) {
		Camera camera = universe.getCamera();
		if (camera != null) {
			xt += camera.position.x;
			yt += camera.position.y;
		}
		return xt > childX - childScaleX / 2 && xt < childX + childScaleX / 2
				&& yt > childY - length * childLength / 2 && yt < childY + length * childLength / 2;
	}

	/**
	 * Stores the depth and returns true only when the element isn't created yet or the depth is
	 * unchanged. It returns false for a live element asked to change layer, since re-registering
	 * needs the universe overload.
	 */
	public boolean setTouchableLayer(int touchableDepth) {
		if (destroyed || this.touchableDepth == touchableDepth) {
			this.touchableDepth = touchableDepth;
			return true;
		}
		return false;
	}

	/**
	 * Re-registers at the new depth only when live and the depth changes; the depth is stored in
	 * every case.
	 */
	public void setTouchableLayer(T universe, int touchableDepth) {
		if (!destroyed && this.touchableDepth != touchableDepth) {
			universe.attachTouchable(this, touchableDepth);
		}
		this.touchableDepth = touchableDepth;
	}

	@Override
	protected boolean recreate(T universe) {
		buttonDownTex = buttonDownTex.instantiate();
		buttonUpTex = buttonUpTex.instantiate();
		if (startAnim != null)
			startAnim.reset();
		if (endAnim != null)
			endAnim.stop();
		pressed = false;
		touchedPointer = -1;
		universe.attachTouchable(this, touchableDepth);
		return true;
	}

	@Override
	protected void process(T universe, float renderTime) {

	}

	@Override
	protected void render(T universe, float alpha, float renderTime) {
		// The sprite is chosen before any animation runs. startAnim runs on its own; idle and end
		// run only after it, and the element detaches once endAnim.updateAndApply returns false.
		// pressedAnim plays every frame while pressed, otherwise releasedAnim plays while active.
		// applyMatrix comes after all animations so their changes reach the draw.
		calculateWindow();
		Sprite tex;
		if (pressed) {
			tex = buttonDownTex;
		} else {
			tex = buttonUpTex;
		}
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
		if (pressedAnim != null && pressed) {
			pressedAnim.updateAndApply(this, getRenderDeltaTime());
		} else if (releasedAnim != null && releasedAnim.isActive()) {
			releasedAnim.updateAndApply(this, getRenderDeltaTime());
		}
		applyMatrix();
		tex.render();
	}

	@Override
	protected void release(T universe) {
		buttonDownTex.release();
		buttonUpTex.release();
		universe.detachTouchable(this);
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, T universe) {
		boolean result = true;
		if (!isAttached() || (endAnim != null && endAnim.isActive())) {
			result = false;
		} else if (checkTouched(universe, x, y)) {
			touchedPointer = pointer;
			if (!pressed) {
				pressed = true;
				touchPressed(universe);
			}
			if (pressedAnim != null) {
				pressedAnim.reset();
			}
			if (releasedAnim != null) {
				releasedAnim.stop();
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean touchMove(float x, float y, int pointer, T universe) {
		boolean result = true;
		if (isAttached() && (endAnim == null || !endAnim.isActive()) && touchedPointer == pointer) {
			if (checkTouched(universe, x, y)) {
				if (!pressed) {
					pressed = true;
					if (pressedAnim != null) {
						pressedAnim.reset();
					}
					if (releasedAnim != null) {
						releasedAnim.stop();
					}
				}
			} else {
				if (pressed) {
					pressed = false;
					if (releasedAnim != null) {
						releasedAnim.reset();
					}
					if (pressedAnim != null) {
						pressedAnim.stop();
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean touchUp(float x, float y, int pointer, T universe) {
		boolean result = false;
		if (isAttached() && (endAnim == null || !endAnim.isActive()) && touchedPointer == pointer) {
			touchedPointer = -1;
			if (checkTouched(universe, x, y)) {
				if (pressed) {
					touchReleased(universe);
				}
				if (releasedAnim != null) {
					releasedAnim.reset();
				}
				if (pressedAnim != null) {
					pressedAnim.stop();
				}
				if (activated(universe)) {
					detachWithAnim();
				}
			}
			pressed = false;
			result = true;
		}
		return result;
	}

	@Override
	public boolean onBackPressed(T universe) {
		return false;
	}


	/**
	 * Every hook forwards to handler. With a null handler, activated returns false and the other
	 * hooks do nothing.
	 */
	public static class Interfaced<T extends Universe> extends Clickable<T> {
		public static interface Handler<T extends Universe> {
			/**
			 * Return true to have the element detach with its end animation after a release
			 * inside.
			 */
			boolean onActivated(Clickable.Interfaced<T> obj, T universe);

			void onTouchPressed(Clickable.Interfaced<T> obj, T universe);

			void onTouchReleased(Clickable.Interfaced<T> obj, T universe);

			/**
			 * Called from release, after the sprites are freed and the element is unregistered.
			 */
			void onDetached(Clickable.Interfaced<T> obj, T universe);
		}

		public Handler<T> handler;

		public Interfaced(UIElement<?> viewport,
						  Metrics metrics,
						  Sprite buttonUp,
						  Sprite buttonDown,
						  Animation startAnim,
						  Animation idleAnim,
						  Animation pressedAnim,
						  Animation releasedAnim,
						  Animation endAnim,
						  Handler<T> handler) {
			super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
			this.handler = handler;
		}

		/**
		 * Each callback is forwarded by method name to BSHHandlerBase.invoke with the element
		 * only, not the universe.
		 */
		public static class BSHHandler<T extends Universe> extends BSHHandlerBase implements Handler<T> {
			public BSHHandler(This obj) {
				super(obj);
			}

			public BSHHandler() {
				super();
			}

			@Override
			public boolean onActivated(Interfaced<T> obj, T universe) {
				// The script's onActivated must return a boolean, because the result is cast and
				// unboxed.
				return (Boolean) invoke("onActivated", obj);
			}

			@Override
			public void onTouchPressed(Interfaced<T> obj, T universe) {
				invoke("onTouchPressed", obj);
			}

			@Override
			public void onTouchReleased(Interfaced<T> obj, T universe) {
				invoke("onTouchReleased", obj);
			}

			@Override
			public void onDetached(Interfaced<T> obj, T universe) {
				invoke("onDetached", obj);
			}
		}

		public Interfaced(UIElement<?> viewport,
						  Clickable.Params params,
						  Handler<T> handler) {
			super(viewport, params);
			this.handler = handler;
		}

		@Override
		public boolean activated(T universe) {
			return handler != null ? handler.onActivated(this, universe) : false;
		}

		@Override
		public void touchPressed(T universe) {
			if (handler != null)
				handler.onTouchPressed(this, universe);
		}

		@Override
		public void touchReleased(T universe) {
			if (handler != null)
				handler.onTouchReleased(this, universe);
		}

		@Override
		public void release(T universe) {
			super.release(universe);
			if (handler != null) {
				handler.onDetached(this, universe);
			}
		}
	}

	@Override
	public Color color() {
		return (pressed ? buttonDownTex : buttonUpTex).color();
	}

	@Override
	public void load() {
		this.buttonUpTex.load();
		this.buttonDownTex.load();
	}

	@Override
	public boolean isLoaded() {
		return this.buttonUpTex.isLoaded() && this.buttonDownTex.isLoaded();
	}

	@Override
	public void ensureLoaded() {
		this.buttonUpTex.ensureLoaded();
		this.buttonDownTex.ensureLoaded();
	}
}
