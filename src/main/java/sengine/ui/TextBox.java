/*
 * A UI element that draws text with a font. The text is wrapped once, in setText, to the given
 * length, and render draws it with the stored alignments at that length. recreate instantiates the
 * font and release frees it. There is nothing to load, so it always reports loaded.
 */
package sengine.ui;

import com.badlogic.gdx.graphics.Color;

import sengine.Universe;
import sengine.graphics2d.Font;

public class TextBox extends UIElement<Universe> {
	Font font = null;
	public Font.Alignment align = null;
	public Font.HAlignment verticalAlign = null;
	String text = null;

	public TextBox(UIElement<?> viewport,
				   Metrics metrics,
				   Font font,
				   Font.Alignment align,
				   Font.HAlignment verticalAlign,
				   String text,
				   float length) {
		super(viewport);
		this.metrics = metrics;
		this.font = font;
		this.align = align;
		this.verticalAlign = verticalAlign;
		// font must be assigned before this call, since setText wraps with it.
		setText(text, length);
	}

	public void setText(String text, float length) {
		// The length is kept as the element's length, which render reuses as the box length.
		this.length = length;
		// Wrapping here means render draws the stored lines without re-wrapping each frame.
		this.text = font.wrap(text, length);
	}

	@Override
	protected boolean recreate(Universe universe) {
		font = font.instantiate();
		return true;
	}

	@Override
	protected void release(Universe universe) {
		font.release();
	}

	@Override
	protected void process(Universe universe, float renderTime) {

	}

	@Override
	protected void render(Universe universe, float alpha, float renderTime) {
		calculateWindow();
		applyMatrix();
		font.render(text, align, verticalAlign, length);
	}

	@Override
	public Color color() {
		return font.color();
	}

	@Override
	public void load() {

	}

	/**
	 * The font is instantiated by recreate, so load and ensureLoaded have nothing to do.
	 */
	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void ensureLoaded() {

	}
}
