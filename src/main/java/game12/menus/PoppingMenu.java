package game12.menus;

import game12.grid.Grid;

import sengine.audio.Audio;
import sengine.calc.Range;
import sengine.calc.SetSelector;
import sengine.ui.Menu;
import sengine.ui.UIElement;

/**
 * A menu whose UI elements pop in and out
 * one by one
 */
public abstract class PoppingMenu extends Menu<Grid> {

	/**
	 * -1 means nothing is scheduled; checkAttach does nothing until recreate or detachWithAnim
	 * sets a time.
	 */
	protected float tAttachScheduled = -1f;
	protected int attachProgress = 0;
	protected boolean detaching = false;
	public final UIElement<?> root; //the root on which the UI elements are attached
	public final UIElement<?>[] uiElements;
	public final float tAttachInterval; //time between popping in uiElements
	public final float tDetachInterval; //time between popping out uiElements
	public final SetSelector<Audio.Sound> popSound;
	public final Range popSoundPitch;
	
	public PoppingMenu(UIElement<?> root, UIElement<?>[] uiElements, float tAttachInterval, float tDetachInterval, SetSelector<Audio.Sound> popSound, Range popSoundPitch) {
		this.root = root;
		this.uiElements = uiElements;
		this.tAttachInterval = tAttachInterval;
		this.tDetachInterval = tDetachInterval;
		this.popSound = popSound;
		this.popSoundPitch = popSoundPitch;
		root.setViewport(viewport);
		root.attach();
		
		destroyed = true;
		processEnabled = true; //make sure process() is called for checkAttach()
	}
	
	@Override
	protected boolean recreate(Grid grid) {
		tAttachScheduled = 0f;
		attachProgress = 0;
		detaching = false;
		return true;
	}
	
	protected void checkAttach(Grid grid, float renderTime) {
		if(tAttachScheduled == -1f || renderTime < tAttachScheduled) return;
		
		if(!detaching) { //attaching
			
			popSound.select().play(1f, popSoundPitch.generate());
			
			// Elements attach in array order, one per interval. Each next element is loaded one
			// interval before its attach.
			uiElements[attachProgress].attach();
			attachProgress++;
			
			if(attachProgress < uiElements.length) {
				uiElements[attachProgress].load();
				tAttachScheduled = tAttachInterval + renderTime;
				
			} else {
				tAttachScheduled = -1f;
				// The handler is told once, after the last element attaches.
				if(handler != null) handler.onDoneAttached(this, grid);
			}
			
		} else { //detaching
			
			// attachProgress reaches -1 once every element has started popping out.
			if(attachProgress == -1) { //all elements are popping out
				
				// Element 0 started popping out last, so only it is rechecked, every
				// tDetachInterval.
				if(uiElements[0].isAttached()) { //wait until fully popped out
					tAttachScheduled = tDetachInterval + renderTime;
					return;
				}
				
				detach(); //finalize
				return;
			}
			
			// Elements pop out in reverse order.
			uiElements[attachProgress].detachWithAnim();
			attachProgress--;
			tAttachScheduled = tDetachInterval + renderTime;
		}
	}

	@Override
	protected void process(Grid grid, float renderTime) { checkAttach(grid, renderTime); }

	@Override
	public void detachWithAnim() {
		// Repeated calls while a detach is scheduled are ignored.
		if(tAttachScheduled != -1f && detaching) return; //already detaching
		tAttachScheduled = 0f;
		attachProgress = uiElements.length - 1;
		detaching = true;
	}

	@Override
	protected void release(Grid grid) {
		// Every element is detached at once, whatever the pop progress.
		for(int c=0; c<uiElements.length; c++) uiElements[c].detach();
		if(handler != null) handler.onDoneDetached(this, grid);
	}
}
