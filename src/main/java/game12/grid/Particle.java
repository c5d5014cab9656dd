/*
 * A particle that flies from its spawn point toward a random target offset over a random lifetime.
 * Its path eases along separate x and y approach graphs, and it detaches once its lifetime is
 * over. Type holds the shared ranges, and its spawn method creates and attaches a given number of
 * particles to a parent.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.calc.Graph;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Particle extends Entity<Grid>{

	public static class Type{
		
		public final SetRandomizedSelector<Sprite> baseTex;
		public final Range baseScale;
		public final Range xTarget;
		public final Range yTarget;
		public final Graph xApproachGraph;
		public final Graph yApproachGraph;
		public final Range tLifeTime;
		public final Animation lifeAnim;
		
		public Type(SetRandomizedSelector<Sprite> baseTex, Range baseScale, Range xTarget, Range yTarget, Graph xApproachGraph, Graph yApproachGraph, Range tLifeTime, Animation lifeAnim){
			this.baseTex = baseTex;
			this.baseScale = baseScale;
			this.xTarget = xTarget;
			this.yTarget = yTarget;
			this.xApproachGraph = xApproachGraph;
			this.yApproachGraph = yApproachGraph;
			this.tLifeTime = tLifeTime;
			this.lifeAnim = lifeAnim;
		}
		
		public void spawn(Entity<?> parent, int count, float x, float y){
			for(int i = 0;i<count;i++){
				Particle part = new Particle(this, x, y);
				part.attach(parent);
			}
		}
	}
	
	final Type base;
	final Sprite baseTex;
	final float scale;
	final float xSource, ySource;
	final float xTarget, yTarget;
	final float tLifeTime;
	final float tStarted;

	public Particle(Type base, float x, float y){
		this.base = base;
		// One sprite is picked at random from the set and instantiated for this particle; release
		// frees it.
		this.baseTex = base.baseTex.select().instantiate();
		this.scale = base.baseScale.generate();
		this.xSource = x;
		this.ySource = y;
		// Target is a random offset from the spawn point, not an absolute position.
		this.xTarget = base.xTarget.generate()+x;
		this.yTarget = base.yTarget.generate()+y;
		this.tLifeTime = base.tLifeTime.generate();
		// Start time is taken when the particle is constructed, so its progress counts from that
		// moment.
		this.tStarted = getRenderTime();
	}

	@Override
	protected void process(Grid entity, float referenceTime) {
	}

	@Override
	protected boolean recreate(Grid entity){
		return false;
	}

	@Override
	protected void render(Grid entity, float r,
			float renderTime) {
		Matrix4 m = Matrices.modelView;
		
		//PARTICLE BASE
		float progress = (renderTime-tStarted)/tLifeTime;
		// Past its lifetime the particle detaches and draws nothing more.
		if(progress>1){
			detach();
		} else {
			// Each axis moves by its own graph's fraction of the distance; e.g. from 0 to 10 with
			// a graph value of 0.75 gives 7.5.
			float ix = xSource+(xTarget-xSource)*base.xApproachGraph.generate(progress);
			float iy = ySource+(yTarget-ySource)*base.yApproachGraph.generate(progress);
			m.translate(ix, iy, 0);
			m.scale(scale, scale, scale);
			// The life animation is sampled by time and progress directly rather than stepped by a
			// frame delta.
			base.lifeAnim.apply(renderTime, progress, baseTex);
			baseTex.render();
		}
	}

	@Override
	protected void release(Grid entity) {
		baseTex.release();
	}
}
