/*
 * Draws a timed burst at a fixed point: shafts appear one after another at random angles with
 * randomised gaps between them, and once the last shaft is showing, an explosion sprite plays at
 * the centre until its animation ends and the entity detaches itself. Type holds the shared
 * settings, which each instance samples once in its constructor into per-shaft arrays of sprite
 * copies, sizes, angles and animation instances. All timing and drawing happen in render(),
 * process() does nothing, and release() frees the sprite copies made at construction.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.calc.Graph;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class ShaftExplosion extends Entity<Grid>{

	public static class Type {
		
		public final Sprite shaftMat;
		public final Range numShafts;
		public final Range shaftSize;
		public final Graph tShaftInterval;
		public final Range tShaftIntervalRandomness;
		public final Animation shaftLifeAnim;
	
		public final Sprite explosionMat;
		public final Range explosionSize;
		public final Animation explosionLifeAnim;
		
		public Type(Sprite shaftMat, Range numShafts, Range shaftSize,
				Graph tShaftInterval, Range tShaftIntervalRandomness, Animation shaftLifeAnim,
				Sprite explosionMat, Range explosionSize, Animation explosionLifeAnim) {
			this.shaftMat = shaftMat;
			this.numShafts = numShafts;
			this.shaftSize = shaftSize;
			this.tShaftInterval = tShaftInterval;
			this.tShaftIntervalRandomness = tShaftIntervalRandomness;
			this.shaftLifeAnim = shaftLifeAnim;
			this.explosionMat = explosionMat;
			this.explosionSize = explosionSize;
			this.explosionLifeAnim = explosionLifeAnim;
		}
	}
	
	final ShaftExplosion.Type type;
	final float x, y;
	final Sprite explosionMat;
	final Animation.Instance explosionLifeAnim;
	final float explosionSize;
	final Sprite[] shaftMats;
	final float[] shaftSize;
	final float[] shaftRotate;
	final Animation.Instance[] shaftLifeAnims;
	/**
	 * Count of shafts revealed so far; render() draws only the first currentShafts entries of the
	 * per-shaft arrays.
	 */
	int currentShafts = 0;
	/**
	 * Render time at which the next shaft appears; -1 makes the first render reveal a shaft at
	 * once, and Float.MAX_VALUE stops further reveals after the last one.
	 */
	float tShaftScheduled = -1;
	
	public ShaftExplosion(ShaftExplosion.Type type, float x, float y) {
		this.type = type;
		
		shaftMats = new Sprite[type.numShafts.generateInt()];
		shaftSize = new float[shaftMats.length];
		shaftRotate = new float[shaftMats.length];
		shaftLifeAnims = new Animation.Instance[shaftMats.length];
		for(int c=0; c<shaftMats.length; c++) {
			shaftMats[c] = type.shaftMat.instantiate(true);
			shaftSize[c] = type.shaftSize.generate();
			shaftRotate[c] = ((float) Math.random()) * 360f;
			shaftLifeAnims[c] = type.shaftLifeAnim.start();
			shaftLifeAnims[c].reset();
		}
		
		explosionMat = type.explosionMat.instantiate(true);
		explosionLifeAnim = type.explosionLifeAnim.start();
		explosionLifeAnim.reset();
		explosionSize = type.explosionSize.generate();
		
		this.x = x;
		this.y = y;
	}

	@Override
	protected boolean recreate(Grid grid) {
		return false;
	}

	@Override
	protected void process(Grid grid, float renderTime) {
		
	}

	@Override
	protected void render(Grid grid, float r, float renderTime) {
		
		Matrix4 m = Matrices.modelView;
		m.translate(x, y, 0);
		
		if(renderTime > tShaftScheduled) {
			currentShafts++;
			
			if(currentShafts == shaftMats.length) {
				tShaftScheduled = Float.MAX_VALUE;
			} else {
				// The gap is sampled at the revealed fraction and then jittered, e.g. with 4
				// shafts after the first reveal the graph is read at 0.25; a value of 0.2 times a
				// randomness of 1.5 puts the next shaft 0.3 after now.
				tShaftScheduled = type.tShaftInterval.generate(((float) currentShafts) / shaftMats.length);
				tShaftScheduled *= type.tShaftIntervalRandomness.generate();
				tShaftScheduled += renderTime;
			}
		}
		
		for(int c=0; c<currentShafts; c++) {
			
			Matrices.push();
			m.rotate(0, 0, -1, shaftRotate[c]);
			m.scale(shaftSize[c], shaftSize[c], shaftSize[c]);
			m.translate(0, shaftMats[c].length/2, 0); //align the bottom of the texture
			// Each shaft's animation advances only while that shaft is drawn, so it plays from the
			// moment the shaft first appears.
			shaftLifeAnims[c].updateAndApply(shaftMats[c], getRenderDeltaTime());
			shaftMats[c].render();
			Matrices.pop();
		}
		
		if(currentShafts == shaftMats.length) {
			m.scale(explosionSize, explosionSize, explosionSize);
			// The explosion animation only starts once every shaft is visible; when updateAndApply
			// returns false the entity detaches, though this frame is still drawn.
			if(!explosionLifeAnim.updateAndApply(explosionMat, getRenderDeltaTime())) detach();
			explosionMat.render();
		}
	}

	@Override
	protected void release(Grid grid) {
		for(int c=0; c<shaftMats.length; c++) shaftMats[c].release();
		explosionMat.release();
	}
	
}
