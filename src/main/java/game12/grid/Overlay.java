/*
 * A short-lived sprite at a fixed point, configured by a shared Type. It plays its life animation
 * once and detaches itself when the animation ends.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Overlay extends Entity<Grid>{

	public static class Type{
		public final Sprite mat;
		public final float scale;
		public final Animation lifeAnim;

		public Type(Sprite mat, float scale, Animation lifeAnim){
			this.mat = mat;
			this.scale = scale;
			this.lifeAnim = lifeAnim;
		}
	}
	
	public final Type type;
	final Sprite mat;
	final float x, y;
	protected final Animation.Instance lifeAnim;

	public Overlay(Type type, float x, float y){
		this.type = type;
		this.mat = type.mat.instantiate();
		this.x = x;
		this.y = y;
		this.lifeAnim = type.lifeAnim.start();
		// Started and reset here so the animation runs from its beginning on the first render.
		this.lifeAnim.reset();

		this.processEnabled = false;
	}

	@Override
	protected boolean recreate(Grid entity) {
		return false;
	}

	@Override
	protected void process(Grid entity, float referenceTime) {
	}

	@Override
	protected void render(Grid entity, float r, float renderTime) {
		Matrix4 m = Matrices.modelView;
		
		m.translate(x, y, 0);
		m.scale(type.scale, type.scale, type.scale);
		// Detaches when the animation ends, but the sprite is still drawn on that frame.
		if(!lifeAnim.updateAndApply(mat, getRenderDeltaTime())){
			detach();
		}
		mat.render();
	}

	@Override
	protected void release(Grid entity) {
		mat.release();
	}
}
