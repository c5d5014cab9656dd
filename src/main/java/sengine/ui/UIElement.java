package sengine.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;

import sengine.Entity;
import sengine.Universe;
import sengine.graphics2d.Animatable2D;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Streamable;

/**
 * Element of a menu, placed in the window of its viewport, the element it attaches to.
 * 
 * A window is a centre (childX, childY) in world units, a rotation, and the world size of one
 * unit across (childScaleX) and up (childLength). The element itself is 1 unit wide and length
 * units tall, so it covers childScaleX by length * childLength. Render computes the window with
 * calculateWindow, lets animations change it, and then applyMatrix takes it into modelView.
 */
public abstract class UIElement<T extends Universe> extends Entity<T> implements Animatable2D, Streamable {

	/**
	 * Placement in the viewport's window. Width is a share of the viewport's width. The centre is
	 * x viewport widths right and y viewport heights up from the viewport's centre, then moved by
	 * anchorX own widths right, and up by anchorY own widths plus anchorLength own heights. An
	 * anchor of 0.5 puts the left (or bottom) edge on the position, -0.5 the right (or top) edge.
	 */
	public static class Metrics {
		public final float anchorX, anchorY, width, anchorLength, y, x;

		public Metrics(float anchorX, float anchorY, float width, float anchorLength, float y, float x) {
			this.anchorX = anchorX;
			this.anchorY = anchorY;
			this.width = width;
			this.anchorLength = anchorLength;
			this.y = y;
			this.x = x;
		}

		/**
		 * For Kryo's field serializer.
		 */
		Metrics() {
			this(0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Window spanning the camera's view, 1 unit being the view's width. A menu attaches one to
	 * itself; its elements are placed in it.
	 */
	public static class Viewport extends UIElement<Universe> {
		public Viewport() {
			super(null);
		}

		@Override
		protected boolean recreate(Universe universe) {
			return true;
		}

		@Override
		protected void process(Universe universe, float renderTime) {
		}

		@Override
		protected void render(Universe universe, float r, float renderTime) {
			Camera camera = universe.getCamera();
			if (camera == null)
				return;
			childX = camera.position.x;
			childY = camera.position.y;
			childRotation = 0;
			childScaleX = camera.viewportWidth;
			childLength = camera.viewportWidth;
			length = camera.viewportHeight / camera.viewportWidth;
		}

		@Override
		protected void release(Universe universe) {
		}

		@Override
		public Color color() {
			return null;
		}

		@Override
		public void load() {
		}

		@Override
		public boolean isLoaded() {
			return true;
		}

		@Override
		public void ensureLoaded() {
		}
	}

	/**
	 * Passes its viewport's window on unchanged, to group elements under one parent.
	 */
	public static class Bridge extends Viewport {
		@Override
		protected void render(Universe universe, float r, float renderTime) {
			length = viewport.length;
			calculateWindow();
		}
	}

	protected UIElement<?> viewport;
	/**
	 * Null fills the viewport's window.
	 */
	protected Metrics metrics = null;
	/**
	 * Height of the element in its widths.
	 */
	protected float length = 1;

	protected float childX = 0, childY = 0, childScaleX = 0, childLength = 0;
	/**
	 * Degrees, turning the same way as Matrices.model.rotate.
	 */
	protected float childRotation = 0;

	protected UIElement(UIElement<?> viewport) {
		this.viewport = viewport;
	}

	public void setViewport(UIElement<?> viewport) {
		this.viewport = viewport;
	}

	/**
	 * Attaches to the viewport.
	 */
	public void attach() {
		attach(viewport);
	}

	public void detachWithAnim() {
		detach();
	}

	/**
	 * Sets the window from the viewport's current window and the metrics.
	 */
	protected void calculateWindow() {
		UIElement<?> v = viewport;
		childRotation = v.childRotation;
		if (metrics == null) {
			childX = v.childX;
			childY = v.childY;
			childScaleX = v.childScaleX;
			childLength = v.childLength;
			return;
		}
		// Offset from the viewport's centre, in the viewport's units.
		float w = metrics.width;
		float dx = metrics.x + metrics.anchorX * w;
		float dy = metrics.y * v.length + metrics.anchorY * w + metrics.anchorLength * w * length;
		childX = v.childX;
		childY = v.childY;
		childScaleX = v.childScaleX;
		childLength = v.childLength;
		translate(dx, dy);
		childScaleX *= w;
		childLength *= w;
	}

	/**
	 * Moves modelView into the window, where the element is drawn 1 unit wide and centred.
	 */
	protected void applyMatrix() {
		Matrices.modelView.translate(childX, childY, 0);
		Matrices.modelView.rotate(0, 0, -1, childRotation);
		Matrices.modelView.scale(childScaleX, childLength, 1);
	}

	/**
	 * Moves the window by units of itself.
	 */
	@Override
	public void translate(float dx, float dy) {
		dx *= childScaleX;
		dy *= childLength;
		if (childRotation != 0) {
			double a = Math.toRadians(childRotation);
			float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
			float rx = dx * cos + dy * sin;
			dy = dy * cos - dx * sin;
			dx = rx;
		}
		childX += dx;
		childY += dy;
	}

	@Override
	public void rotate(float angle) {
		childRotation += angle;
	}

	@Override
	public void scale(float x, float y) {
		childScaleX *= x;
		childLength *= y;
	}

	@Override
	public float getLength() {
		return length;
	}
}
