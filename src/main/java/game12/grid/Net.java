/*
 * Draws the net on its post and reacts to hits with animations. Hits that arrive in quick
 * succession escalate to stronger reaction levels. isColliding tests a point against a band whose
 * centre and height vary along x by two graphs. The entity works on sprite copies made in recreate
 * and freed in release.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.calc.Graph;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Net extends Entity<Grid>{

	Sprite postTex, netTex;
	Animation.Instance cNetAnim, cPostAnim;
	/**
	 * Time until which another hit counts toward escalation; -1 makes the first hit start at level
	 * 0.
	 */
	float tHitLevelScheduled = -1;
	int cHitLevelAmount = 0;
	int hitLevel = 0;

	public final float postX, postY, postSize;
	public final float netX, netY, netSize;
	public final float collisionX1, collisionX2;
	public final Graph collisionY;
	public final Graph collisionYHeight;

	public final Animation.Instance postEntryAnim;
	public final Animation.Loop netIdleAnim;
	public final Animation.Instance[] netHitAnims, postHitAnims;
	public final float[] tHitLevelTimes;
	public final int[] hitLevelAmounts;

	public Net(
			Sprite postTex, Sprite netTex,
			float postX, float postY, float postSize,
			float netX, float netY, float netSize,
			float collisionX1, float collisionX2, Graph collisionY, Graph collisionYHeight,
			Animation postEntryAnim, Animation netIdleAnim, 
			Animation[] netHitAnims, Animation[] postHitAnims, 
			float[] tHitLevelTimes, int[] hitLevelAmounts){

		this.postTex = postTex;
		this.netTex = netTex;
		this.postX = postX;
		this.postY = postY;
		this.postSize = postSize;
		this.netX = netX;
		this.netY = netY;
		this.netSize = netSize;
		this.collisionX1 = collisionX1;
		this.collisionX2 = collisionX2;
		this.collisionY = collisionY;
		this.collisionYHeight = collisionYHeight;
		
		
		this.postEntryAnim = postEntryAnim.start();

		this.netIdleAnim = netIdleAnim.loop();
		// Null entries are kept, meaning no animation plays at that hit level.
		this.netHitAnims = new Animation.Instance[netHitAnims.length];
		for(int i = 0;i<netHitAnims.length;i++) {
			if(netHitAnims[i] != null) {
				this.netHitAnims[i] = netHitAnims[i].start();
			}
		}
		this.postHitAnims = new Animation.Instance[postHitAnims.length];
		for(int i = 0;i<postHitAnims.length;i++) {
			if(postHitAnims[i] != null) {
				this.postHitAnims[i] = postHitAnims[i].start();
			}
		}

		this.tHitLevelTimes = tHitLevelTimes;
		this.hitLevelAmounts = hitLevelAmounts;

		processEnabled = false;
		destroyed = true;
	}

	public boolean isColliding(float x, float y){
		boolean result = false;
		if(x<collisionX1 || x>collisionX2){
			result = false;
		} else {
			// Progress runs 0..1 across the span; e.g. X1=2, X2=6, x=3 gives 0.25. Centre and full
			// height are sampled there, and y must lie within centre ± height/2.
			float progress = (x-collisionX1)/(collisionX2-collisionX1);

			float centerY = collisionY.generate(progress);
			float height = collisionYHeight.generate(progress)/2;
			float y1 = centerY-height;
			float y2 = centerY+height;

			result = y>=y1 && y<=y2;
		}
		return result;
	}

	@Override
	protected void process(Grid entity, float referenceTime) {
	}

	@Override
	protected void render(Grid entity, float r, float renderTime) {
		Matrix4 m = Matrices.modelView;

		m.translate(postX, postY, 0);
		m.scale(postSize, postSize, postSize);
		// The entry animation takes priority; a post hit animation waits until it has finished.
		if(postEntryAnim.isActive()){
			postEntryAnim.updateAndApply(postTex, getRenderDeltaTime());
		} else if(cPostAnim != null){
			if(!cPostAnim.updateAndApply(postTex, getRenderDeltaTime())) {
				cPostAnim = null;
			}
		}
		postTex.render();

		// Net transforms are applied on top of the post's, so the net position and size are
		// relative to the post.
		m.translate(netX, netY, 0);
		m.scale(netSize, netSize, netSize);
		if(cNetAnim != null) {
			if(!cNetAnim.updateAndApply(netTex, getRenderDeltaTime())) {
				cNetAnim = null;
			}
		}
		// The idle loop is applied every frame after any hit animation.
		netIdleAnim.updateAndApply(netTex, getRenderDeltaTime());
		netTex.render();
	}

	public void hit(){
		// A hit inside the window adds to the count, and reaching hitLevelAmounts[hitLevel] moves
		// up a level, capped at the last netHitAnims entry. A late hit resets to level 0; e.g.
		// with amounts {2,…} two quick hits reach level 1.
		if(getRenderTime()<tHitLevelScheduled){
			cHitLevelAmount++;
			if(cHitLevelAmount>=hitLevelAmounts[hitLevel] && hitLevel+1<netHitAnims.length){
				hitLevel++;
				cHitLevelAmount = 0;
			}
		} else {
			hitLevel = 0;
			cHitLevelAmount = 0;
		}
		// Each hit reopens the window for the current level's time.
		tHitLevelScheduled = getRenderTime()+tHitLevelTimes[hitLevel];

		// An animation that is already running is not interrupted by a new hit.
		if(cNetAnim == null && netHitAnims[hitLevel] != null) {
			cNetAnim = netHitAnims[hitLevel];
			cNetAnim.reset();
		}
		if(cPostAnim == null && postHitAnims[hitLevel] != null) {
			cPostAnim = postHitAnims[hitLevel];
			cPostAnim.reset();
		}
	}

	@Override
	protected boolean recreate(Grid entity) {
		// Works on fresh sprite copies, which release frees.
		postTex = postTex.instantiate(true);
		netTex = netTex.instantiate(true);
		tHitLevelScheduled = -1;
		cHitLevelAmount = 0;
		hitLevel = 0;
		cNetAnim = null;
		cPostAnim = null;
		// Replays the post entry animation on each attach.
		postEntryAnim.reset();
		return true;
	}

	@Override
	protected void release(Grid entity) {
		postTex.release();
		netTex.release();
	}
}
