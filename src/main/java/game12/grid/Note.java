/*
 * An overlay with text. It draws the overlay sprite, then the text at the same position and scale,
 * and the text follows the same life animation.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.animation.Animation;
import sengine.graphics2d.Font;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Note extends Overlay{

	public static class Type extends Overlay.Type{
		
		public final Font textFont;
		public final Font.Style textStyle;
		
		public Type(Sprite mat, float scale, Animation lifeAnim, Font textFont, Font.Style textStyle){
			super(mat, scale, lifeAnim);
			this.textFont = textFont;
			this.textStyle = textStyle;
		}
	}
	
	final Type type;
	final Font textFont;
	final String text;
	
	public Note(Type type, float x, float y, String text){
		super(type, x, y);
		this.type = type;
		// A per-note font copy, so the animation applied to it is not set on the type's shared
		// font.
		this.textFont = type.textFont.instantiate();
		this.text = text;
	}

	@Override
	protected void render(Grid entity, float r, float renderTime){
		// Push and pop keep the sprite's transforms from carrying over to the text.
		Matrices.push();
		super.render(entity, r, renderTime);
		Matrices.pop();
		
		Matrix4 m = Matrices.modelView;
		
		m.translate(x, y, 0);
		m.scale(type.scale, type.scale, type.scale);
		// Apply without update, since the sprite's render has already advanced lifeAnim this
		// frame.
		lifeAnim.apply(textFont);
		textFont.render(text, type.textStyle);
	}
}
