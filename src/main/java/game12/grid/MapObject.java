/*
 * Base class for moving objects on the grid map. Each object registers with level.map when
 * recreated and is removed on release. Its position is blended between two stored points.
 * Subclasses implement the throw, aim, touch and collision callbacks.
 */
package game12.grid;

import sengine.Entity;
import sengine.graphics2d.Matrices;

public abstract class MapObject extends Entity<Grid>{

	/**
	 * Drawn position blends x2 to x1 by the map's render-time ratio; e.g. x2=0, x1=4, ratio 0.25
	 * gives 1.
	 */
	public float x1, y1, x2, y2;
	public float xSpeed, ySpeed;
	public float radius, touchRadius;

	boolean physicsEnabled = true;

	public MapObject(){
		destroyed = true;
	}

	public float getPositionX(Grid level){
		return x2+(x1-x2)*level.map.getRenderTimeR();
	}

	public float getPositionY(Grid level){
		return y2+(y1-y2)*level.map.getRenderTimeR();
	}

	public void positionMatrix(Grid level){
		Matrices.modelView.translate(getPositionX(level), getPositionY(level), 0);
	}

	@Override
	protected boolean recreate(Grid level) {
		level.map.addMapObject(level, this);
		return true;
	}

	@Override
	public void detach(){
		super.detach();
		// Physics is turned off as soon as the object is detached, before the map removes it in
		// release.
		physicsEnabled = false;
	}

	@Override
	protected void release(Grid level) {
		level.map.removeMapObject(level, this);
	}

	public abstract void thrown(Grid level);

	public abstract void hitsGround(Grid level);

	public abstract void hitsNet(Grid level);

	public abstract void hitsOverNet(Grid level);

	public abstract void aimed(Grid level, float angle);

	public abstract void touched(Grid level);
}
