/*
 * A base entity for menus that owns a root viewport, attached to the menu at construction, for UI
 * elements to build on. A MenuHandler can be stored for attach and detach completion callbacks.
 */
package sengine.ui;

import sengine.Entity;
import sengine.Universe;

public abstract class Menu<V extends Universe> extends Entity<V> {
	public interface MenuHandler<V extends Universe, T extends Menu<V>> {
		void onDoneAttached(T menu, V universe);

		void onDoneDetached(T menu, V universe);
	}

	protected MenuHandler<V, Menu<V>> handler;
	public final UIElement.Viewport viewport = new UIElement.Viewport();

	public Menu() {
		viewport.attach(this);
	}

	/**
	 * The raw type lets any MenuHandler be stored without a generic check.
	 */
	@SuppressWarnings("unchecked")
	public void setHandler(MenuHandler handler) {
		this.handler = handler;
	}

	public abstract void detachWithAnim();
}
