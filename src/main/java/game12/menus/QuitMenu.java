/*
 * Pause overlay built on PoppingMenu: while shown it zeroes the map's time multiplier, registers
 * itself as a touchable and pauses music, and release() undoes each of these after the base class
 * detaches its elements.
 */
package game12.menus;

import game12.grid.Grid;

import sengine.Touchable;
import sengine.audio.Audio;
import sengine.calc.Range;
import sengine.calc.SetSelector;
import sengine.ui.UIElement;

public class QuitMenu extends PoppingMenu implements Touchable<Grid> {

	public QuitMenu(UIElement<?> root, UIElement<?>[] uiElements, float tAttachInterval, float tDetachInterval, SetSelector<Audio.Sound> popSound, Range popSoundPitch) {
		super(root, uiElements, tAttachInterval, tDetachInterval, popSound, popSoundPitch);
	}

	@Override
	protected boolean recreate(Grid grid) {
		if(grid.map != null) grid.map.timeMultiplier = 0f;
		grid.attachTouchable(this, 1);
		Audio.pauseMusic();
		return super.recreate(grid);
	}

	@Override
	protected void render(Grid grid, float r, float renderTime) { }

	/**
	 * Each touch callback returns true, reporting every touch as handled.
	 */
	@Override
	public boolean touchDown(float x, float y, int pointer, Grid grid) { return true; }
	@Override
	public boolean touchMove(float x, float y, int pointer, Grid grid) { return true; }
	@Override
	public boolean touchUp(float x, float y, int pointer, Grid grid) { return true; }

	/**
	 * The back button starts the staged pop-out instead of closing at once.
	 */
	@Override
	public boolean onBackPressed(Grid grid) {
		detachWithAnim();
		return true;
	}

	@Override
	public void release(Grid grid) {
		super.release(grid);
		// The multiplier goes back to 1 whatever it was before the menu opened.
		if(grid.map != null) grid.map.timeMultiplier = 1f;
		grid.detachTouchable(this);
		Audio.resumeMusic();
	}
}
