/*
 * Draws the in-game HUD: the current player life sprite, the best score with an icon beside it,
 * the current score, and a score-multiplier badge. Lives are kept as an index into playerMats, so
 * setPlayer must run before the entity is attached, because recreate throws otherwise. Each attach
 * restores full lives, a score of zero and no multiplier. The multiplier behaves as a small state
 * machine. increaseMultiplier starts a tier's entry animation, and cancelMultiplier switches to
 * its exit animation. render clears the state once that exit animation finishes.
 */
package game12.grid;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.graphics2d.Font;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class GridMapUI extends Entity<Grid>{

	/**
	 * One multiplier tier's badge: the sprite, its position and size, the animation played when
	 * the tier is reached and the one played when it is cancelled.
	 */
	public static class Multiplier{
		public final Sprite mat;
		public final float x, y, size;
		public final Animation startAnim, endAnim;

		public Multiplier(Sprite mat, float x, float y, float size, Animation startAnim, Animation endAnim) {
			this.mat = mat;
			this.x = x;
			this.y = y;
			this.size = size;
			this.startAnim = startAnim;
			this.endAnim = endAnim;
		}
	}

	/**
	 * Index into playerMats of the sprite to draw, i.e. remaining lives minus one.
	 */
	int life = 0;
	String bestScore = "0";
	/**
	 * Left position of the best-score icon; it is computed by setBestScore and is -1 until then.
	 */
	float bestTextX = -1;
	String cScoreText = "0";
	/**
	 * -1 means no badge is shown; otherwise it is the index into multis of the active tier.
	 */
	int cMultiplier = -1;
	Sprite cMultiplierTex = null;
	Animation.Instance cMultiplierAnim = null;
	/**
	 * True while the current tier's exit animation plays; increaseMultiplier then restarts from
	 * the first tier.
	 */
	boolean isMultiplierEnding = false;
	Sprite[] playerMats;

	final Animation.Instance lostLifeAnim;
	final float playerX, playerY, playerSize;
	final Font bestTextFont;
	final Font.Style bestTextStyle;
	final Sprite bestTextTex;
	final float bestTextPadding, bestTextSize;
	final Font scoreTextFont;
	final Font.Style scoreTextStyle;
	final Animation.Instance scoredAnim;
	final Multiplier[] multis;

	public GridMapUI(Animation lostLifeAnim, float playerX, float playerY, float playerSize, Font bestTextFont, Font.Style bestTextStyle, Sprite bestTextTex, float bestTextPadding, float bestTextSize, Font scoreTextFont, Font.Style scoreTextStyle, Animation scoredAnim, Multiplier[] multis){
		// Animations are started once here and later reset to replay them, instead of being
		// started again.
		this.lostLifeAnim = lostLifeAnim.start();
		this.playerX = playerX;
		this.playerY = playerY;
		this.playerSize = playerSize;
		this.bestTextFont = bestTextFont;
		this.bestTextStyle = bestTextStyle;
		this.bestTextTex = bestTextTex;
		this.bestTextPadding = bestTextPadding;
		this.bestTextSize = bestTextSize;
		this.scoreTextFont = scoreTextFont;
		this.scoreTextStyle = scoreTextStyle;
		this.scoredAnim = scoredAnim.start();
		this.multis = multis;
		this.processEnabled = false;
		this.destroyed = true;
	}

	public boolean checkTouchedPlayer(float x, float y){
		// Box hit test centred on the player: half-width playerSize/2, half-height
		// playerMats[0].length*playerSize/2; e.g. size 0.2 and length 1.5 give a half-height of
		// 0.15.
		return Math.abs(playerX-x)<playerSize/2 && Math.abs(playerY-y)<(playerMats[0].length*playerSize)/2;
	}

	@Override
	protected boolean recreate(Grid level) {
		if(playerMats == null) throw new RuntimeException("setPlayer() not called before attachment!");
		// Full lives: with 3 player sprites, setLife(3) stores index 2.
		setLife(playerMats.length);
		setScore(0);
		resetMultiplier();
		return true;
	}

	@Override
	protected void process(Grid entity, float referenceTime) {
	}

	public void setScore(int score){
		cScoreText = Integer.toString(score);
		// Restarts the score pop animation on every change, including the reset to 0.
		scoredAnim.reset();
	}

	public Sprite[] getPlayer() {
		return playerMats;
	}

	public void setPlayer(Sprite[] mats) {
		clearPlayer();
		playerMats = new Sprite[mats.length];
		// Each sprite is an instantiated copy owned here, released again by clearPlayer.
		for(int i = 0;i<mats.length;i++) playerMats[i] = mats[i].instantiate(true);
	}

	public void clearPlayer() {
		if(playerMats != null) {
			for(int i = 0;i<playerMats.length;i++) playerMats[i].release();
			playerMats = null;
		}
	}

	public boolean setLife(int life) {
		boolean result = true;
		// Only 1..playerMats.length is accepted; any other value returns false and leaves life and
		// the animation untouched.
		if(life >= 1 && life <= playerMats.length) {
			this.life = life-1;
			lostLifeAnim.reset();
		} else {
			result = false;
		}
		return result;
	}

	public void setBestScore(int score){
		bestScore = Integer.toString(score);

		BitmapFont.TextBounds bnds = bestTextFont.getTextBounds(bestScore, bestTextStyle.length);
		// Example with style x 0.5, size 0.05, text width 3, padding 0.01 and icon size 0.04:
		// 0.5+0.05-0.15-0.01-0.02 = 0.37.
		bestTextX = bestTextStyle.x+bestTextStyle.size-bnds.width*bestTextStyle.size-bestTextPadding-bestTextSize/2;
	}

	public boolean cancelMultiplier(){
		boolean result = true;
		
		// Returns false only when no tier is active; a repeat cancel during the exit animation
		// returns true without restarting it.
		if(cMultiplier == -1){
			result = false;
		}else if(!isMultiplierEnding){
			cMultiplierAnim = multis[cMultiplier].endAnim.start();
			cMultiplierAnim.reset();
			isMultiplierEnding = true;
		}

		return result;
	}

	public boolean increaseMultiplier(){
		boolean result = true;
		
		// The next tier follows the current one, but counting restarts at 0 while an exit plays;
		// e.g. tier 1 gives 2, tier 1 while ending gives 0, none (-1) gives 0.
		int index = isMultiplierEnding?-1:cMultiplier;
		index++;
		// At the last tier, it returns false and keeps the current badge.
		if(index >= multis.length){
			result = false;
		}else{
			// Releases the previous badge texture before a new copy is instantiated.
			resetMultiplier();

			cMultiplier = index;
			cMultiplierTex = multis[index].mat.instantiate(true);
			cMultiplierAnim = multis[index].startAnim.start();
			cMultiplierAnim.reset();
		}

		return result;
	}

	public void resetMultiplier(){
		if(cMultiplierTex != null){
			cMultiplierTex.release();
		}

		cMultiplierTex = null;
		cMultiplierAnim = null;
		cMultiplier = -1;
		isMultiplierEnding = false;
	}

	@Override
	protected void render(Grid entity, float r, float renderTime) {
		Matrix4 m = Matrices.modelView;

		Matrices.push();

		m.translate(playerX, playerY, 0);
		m.scale(playerSize, playerSize, playerSize);
		// The life animation only runs after setLife has reset it.
		if(lostLifeAnim.isActive()) lostLifeAnim.updateAndApply(playerMats[life], getRenderDeltaTime());
		playerMats[life].render();

		Matrices.pop();
		Matrices.push();

		bestTextFont.render(bestScore, bestTextStyle);
		// Icon is placed at bestTextX, vertically at style.y lowered by half of size*length.
		m.translate(bestTextX, bestTextStyle.y-bestTextStyle.size*bestTextStyle.length/2, 0);
		m.scale(bestTextSize, bestTextSize, bestTextSize);
		bestTextTex.render();

		Matrices.pop();
		Matrices.push();

		m.translate(scoreTextStyle.x, scoreTextStyle.y, 0);
		m.scale(scoreTextStyle.size, scoreTextStyle.size, scoreTextStyle.size);
		if(scoredAnim.isActive()) scoredAnim.updateAndApply(scoreTextFont, getRenderDeltaTime());
		scoreTextFont.render(cScoreText, scoreTextStyle.alignment, scoreTextStyle.hAlignment, scoreTextStyle.length);

		Matrices.pop();

		if(cMultiplier != -1){
			m.translate(multis[cMultiplier].x, multis[cMultiplier].y, 0);
			m.scale(multis[cMultiplier].size, multis[cMultiplier].size, multis[cMultiplier].size);
			if(cMultiplierAnim != null){
				// updateAndApply returns false once the animation ends. An exit clears the tier
				// and skips drawing this frame. An entry just drops the animation and leaves the
				// badge static.
				if(!cMultiplierAnim.updateAndApply(cMultiplierTex, getRenderDeltaTime())){
					if(isMultiplierEnding){
						resetMultiplier();
						return;
					}else{
						cMultiplierAnim = null;
					}
				}
			}
			cMultiplierTex.render();
		}
	}

	@Override
	protected void release(Grid entity) {
		// Only the badge texture is released here; the player sprites stay until clearPlayer.
		resetMultiplier();
	}
}
