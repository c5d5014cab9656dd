/*
 * Front menu that pops its UI in and out through PoppingMenu, draws a full-height background and a
 * fan of shafts turned by a looping idle animation, and lets the user pick a player. Each player
 * button gets a handler bound to its index; activating it calls selectPlayer(), which swaps the
 * button sprites and records the index that getPlayerMats() uses to return that player's sprite
 * set.
 */
package game12.menus;

import com.badlogic.gdx.math.Matrix4;

import game12.grid.Grid;

import sengine.animation.Animation;
import sengine.audio.Audio;
import sengine.calc.Range;
import sengine.calc.SetSelector;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.UIElement;

public class FrontMenu extends PoppingMenu {
	
	final Sprite bg;
	final Sprite shaftTex;
	final float shaftX, shaftY, shaftSize, shaftAngle;
	final int numShafts;
	final Animation.Loop shaftsIdleAnim;
	
	final Sprite[] playerSelected;
	final Sprite[] playerUnselected;
	final Clickable.Interfaced<Grid>[] playerButtons;
	public final SetSelector<Audio.Sound> selectSound;
	final Sprite[][] playerMats;
	int selectedPlayer = 0;

	public FrontMenu(UIElement<?> root, UIElement<?>[] uiElements, float tAttachInterval, float tDetachInterval, SetSelector<Audio.Sound> popSound, Range popSoundPitch, Sprite bg, Sprite shaftTex, float shaftX, float shaftY, float shaftSize, float shaftAngle, Animation shaftsIdleAnim, Sprite[] playerSelected, Sprite[] playerUnselected, Clickable.Interfaced<Grid>[] playerButtons, Sprite[][] playerMats, SetSelector<Audio.Sound> selectSound) {
		super(root, uiElements, tAttachInterval, tDetachInterval, popSound, popSoundPitch);
		this.bg = bg;
		this.shaftTex = shaftTex;
		this.shaftX = shaftX;
		this.shaftY = shaftY;
		this.shaftSize = shaftSize;
		this.shaftAngle = shaftAngle;
		// Truncated count of shafts around the circle, e.g. 30 degrees gives 12 and 50 degrees
		// gives 7.
		numShafts = (int) (360f / shaftAngle);
		this.shaftsIdleAnim = shaftsIdleAnim.loop();
		this.shaftsIdleAnim.reset();
		this.playerSelected = playerSelected;
		this.playerUnselected = playerUnselected;
		this.playerButtons = playerButtons;
		for(int c=0; c<playerButtons.length; c++) playerButtons[c].handler = new PlayerButtonHandler(c);
		// Random starting player: with 3 players random values below 0.25 give 0, up to 0.75 give
		// 1 and the rest give 2; the clamp keeps the result below the button count.
		selectedPlayer = (int) Math.round(Math.random() * (playerButtons.length - 1f));
		if(selectedPlayer >= playerButtons.length) selectedPlayer = playerButtons.length - 1;
		selectPlayer(selectedPlayer);
		this.selectSound = selectSound;
		this.playerMats = playerMats;
	}
	
	public Sprite[] getPlayerMats() { return playerMats[selectedPlayer]; }
	
	/**
	 * Gives the button at index the selected sprite and all others the unselected one, passing the
	 * same sprite for both visuals; playerSelected and playerUnselected must be at least as long
	 * as playerButtons.
	 */
	public void selectPlayer(int index) {
		for(int c=0; c<playerButtons.length; c++) {
			if(c == index) {
				playerButtons[c].setVisuals(playerSelected[c], playerSelected[c]);
			} else {
				playerButtons[c].setVisuals(playerUnselected[c], playerUnselected[c]);
			}
		}
		
		selectedPlayer = index;
	}

	@Override
	protected void render(Grid grid, float r, float renderTime) {
		
		Matrix4 m = Matrices.modelView;
		Matrices.push();
		m.translate(0.5f, grid.getCamera().viewportHeight / 2f, 0);
		// Scaling y by viewportHeight over the sprite length stretches the background to fill the
		// viewport height.
		m.scale(1, grid.getCamera().viewportHeight / bg.length, 1);
		bg.render();
		Matrices.pop();
		
		// This translation is not wrapped in push/pop, so the idle animation and every shaft share
		// the centre at (shaftX, shaftY).
		m.translate(shaftX, shaftY, 0);
		shaftsIdleAnim.updateAndApply(Matrices.model, getRenderDeltaTime());
		
		float angle = 0f;
		for(int c=0; c<numShafts; c++) {
			Matrices.push();
			m.rotate(0, 0, -1, angle);
			m.scale(shaftSize, shaftSize, 1f);
			m.translate(0f, shaftTex.length / 2f, 0f); //translate up to align the bottom of the .png
			shaftTex.render();
			Matrices.pop();
			angle += shaftAngle;
		}
	}
	
	/**
	 * Routes a button's activation to selectPlayer() with the index fixed at construction and
	 * plays the select sound at full volume with a pitch from popSoundPitch.
	 */
	private class PlayerButtonHandler implements Clickable.Interfaced.Handler<Grid> {

		final int index;
		
		public PlayerButtonHandler(int index) {
			this.index = index;
		}
		
		@Override public void onTouchPressed(Clickable.Interfaced<Grid> clickable, Grid grid) { }
		@Override public void onTouchReleased(Clickable.Interfaced<Grid> clickable, Grid grid) {	}

		@Override
		public boolean onActivated(Clickable.Interfaced<Grid> clickable, Grid grid) {
			selectPlayer(index);
			selectSound.select().play(1f, popSoundPitch.generate());
			return false;
		}

		@Override public void onDetached(Clickable.Interfaced<Grid> clickable, Grid grid) { }
	}
}
