/*
 * Shows tutorial images one at a time, each stretched to the viewport height, with a next button
 * attached on recreate. Texture loading stays one image ahead: recreate loads the first image and
 * adds the second to grid.textureLoader, and each next() removes the newly current image's texture
 * name and adds the one after it.
 */
package game12.menus;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;

import game12.grid.Grid;

import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.Menu;

public class TutorialMenu extends Menu<Grid> {
	
	int progress = 0;
	final Sprite[] tutorials;
	final Clickable<?> nextButton;
	
	public TutorialMenu(Sprite[] tutorials, Clickable<?> nextButton) {
		this.tutorials = tutorials;
		this.nextButton = nextButton;
		processEnabled = false;
		destroyed = true;
	}
	
	/**
	 * 
	 * @return true if there was a next, false if there isn't one anymore
	 */
	public boolean next(Grid grid) {
		// At the last image progress stays put and false is returned, e.g. with 3 images next()
		// moves 0 to 1, then 1 to 2, then returns false.
		if(progress >= tutorials.length - 1) return false;
		progress++;
		

		grid.textureLoader.remove(tutorials[progress].getTexture().filename);
		
		if(progress < tutorials.length - 1) {
			grid.textureLoader.add(tutorials[progress + 1].getTexture().filename);
		}
		
		return true;
	}

	@Override
	protected boolean recreate(Grid grid) {
		// Starting again from the first image, so a reopened menu replays the whole sequence.
		progress = 0;
		nextButton.setViewport(viewport);
		nextButton.attach();
		tutorials[0].ensureLoaded();
		
		if(progress < tutorials.length - 1) {
			grid.textureLoader.add(tutorials[progress + 1].getTexture().filename);
		}

		return true;
	}

	@Override
	protected void process(Grid grid, float renderTime) { }

	@Override
	protected void render(Grid grid, float r, float renderTime) {
		Matrix4 m = Matrices.modelView;
		Camera camera = grid.getCamera();
		m.translate(0.5f, camera.viewportHeight / 2f, 0);
		m.scale(1, camera.viewportHeight / tutorials[progress].length, 1);
		tutorials[progress].render();
	}

	@Override protected void release(Grid grid) { }
	@Override public void detachWithAnim() { detach(); }
}
