package sengine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.graphics.OrthographicCamera;

import game12.grid.Grid;

/**
 * Window arithmetic and hit boxes of menu elements, without GL: a Grid(0.6) camera set up as
 * Grid.resize does, and the metrics the game's menus use.
 */
public class UIElementTest {
	static final float E = 1e-5f;

	Grid grid;
	UIElement.Viewport viewport;
	UIElement.Bridge root;

	static class Button extends Clickable<Grid> {
		Button(UIElement<?> viewport, Metrics metrics, float length) {
			super(viewport, metrics, null, null, null, null, null, null, null);
			this.length = length;
		}

		public boolean activated(Grid universe) { return false; }
		public void touchPressed(Grid universe) { }
		public void touchReleased(Grid universe) { }
	}

	@Before
	public void setUp() {
		grid = new Grid(0.6f);
		// What Grid.resize sets up, without the matrix update, which needs the gdx natives.
		grid.camera = new OrthographicCamera();
		grid.camera.viewportWidth = 1;
		grid.camera.viewportHeight = 0.6f;
		grid.camera.position.set(0.5f, 0.3f, 0);
		viewport = new UIElement.Viewport();
		root = new UIElement.Bridge();
		root.setViewport(viewport);
		// Parents render before their children.
		viewport.render(grid, 1, 0);
		root.render(grid, 1, 0);
	}

	/** left, right, bottom, top of the element's box in world units. */
	static void assertBox(UIElement<?> e, float l, float r, float b, float t) {
		float hw = e.childScaleX / 2, hh = e.length * e.childLength / 2;
		assertEquals("left", l, e.childX - hw, E);
		assertEquals("right", r, e.childX + hw, E);
		assertEquals("bottom", b, e.childY - hh, E);
		assertEquals("top", t, e.childY + hh, E);
	}

	/** A world point against the hit box, given as touches are: relative to the camera. */
	boolean hits(Button b, float x, float y) {
		return b.checkTouched(grid, x - 0.5f, y - 0.3f);
	}

	@Test
	public void viewportAndBridgeSpanTheCameraView() {
		assertBox(viewport, 0, 1, 0, 0.6f);
		assertBox(root, 0, 1, 0, 0.6f);
	}

	@Test
	public void frontMenuButtonsLandWhereTheBuilderPlacesThem() {
		// GBFrontMenu: quit in the top-left corner, padding 0.01.
		Button quit = new Button(root, new UIElement.Metrics(0.5f, -0.5f, 0.09f, 0, 0.49f, -0.49f), 1);
		quit.calculateWindow();
		assertBox(quit, 0.01f, 0.1f, 0.6f - 0.006f - 0.09f, 0.6f - 0.006f);
		// Male button: its right edge at -0.2 from the centre, at buttonsY -0.1 of the height.
		Button male = new Button(root, new UIElement.Metrics(-0.5f, 0, 0.18f, 0, -0.1f, -0.2f), 1);
		male.calculateWindow();
		assertBox(male, 0.12f, 0.3f, 0.24f - 0.09f, 0.24f + 0.09f);
		// GBTutorialMenu: the next button sits in the bottom-right corner whatever its length.
		Button next = new Button(root, new UIElement.Metrics(-0.5f, 0, 0.15f, 0.5f, -0.5f, 0.5f), 0.5f);
		next.calculateWindow();
		assertBox(next, 0.85f, 1, 0, 0.075f);
	}

	@Test
	public void nestedWindowFollowsItsParentAndItsAnimations() {
		// GBQuitMenu: the background, then the yes button placed in the background's window.
		StaticSprite bg = new StaticSprite(root, new UIElement.Metrics(0, 0, 0.5f, 0, 0, 0), null, null, null, null);
		Button yes = new Button(bg, new UIElement.Metrics(-0.5f, 0, 0.24f, 0, -0.26f, -0.065f), 1);
		bg.calculateWindow();
		// A StaticSprite keeps the default length 1 until setVisuals.
		assertBox(bg, 0.25f, 0.75f, 0.05f, 0.55f);
		yes.calculateWindow();
		assertBox(yes, 0.5f - 0.0325f - 0.12f, 0.5f - 0.0325f, 0.3f - 0.13f - 0.06f, 0.3f - 0.13f + 0.06f);

		// An animation on the background (as render applies it before applyMatrix) carries the
		// child along: half the size and moved up by 0.2 of its own width.
		bg.calculateWindow();
		bg.translate(0, 0.2f);
		bg.scale(0.5f, 0.5f);
		assertBox(bg, 0.375f, 0.625f, 0.275f, 0.525f);
		yes.calculateWindow();
		assertBox(yes, 0.5f - 0.01625f - 0.06f, 0.5f - 0.01625f, 0.4f - 0.065f - 0.03f, 0.4f - 0.065f + 0.03f);
	}

	@Test
	public void hitBoxIsTheWindowWithoutItsEdges() {
		Button play = new Button(root, new UIElement.Metrics(0, 0, 0.25f, 0, 0, 0), 0.5f);
		play.calculateWindow();
		// x 0.375..0.625, y 0.2375..0.3625
		assertTrue(hits(play, 0.5f, 0.3f));
		assertTrue(hits(play, 0.38f, 0.36f));
		assertFalse(hits(play, 0.37f, 0.3f));
		assertFalse(hits(play, 0.63f, 0.3f));
		assertFalse(hits(play, 0.5f, 0.365f));
		assertFalse(hits(play, 0.5f, 0.235f));
		// Edges do not count.
		assertFalse(hits(play, 0.625f, 0.3f));

		// The press animation scales the window, and the hit box with it: x 0.4375..0.5625.
		play.scale(0.5f, 0.5f);
		assertTrue(hits(play, 0.44f, 0.3f));
		assertFalse(hits(play, 0.43f, 0.3f));
		assertFalse(hits(play, 0.5f, 0.34f));
	}
}
