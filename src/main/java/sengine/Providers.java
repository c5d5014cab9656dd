/*
 * Declares four small provider interfaces, each with one getter, and an adapter for each that
 * forwards the call to a BeanShell script object through BSHHandlerBase.invoke with the method's
 * name. Each adapter casts the returned object to the interface's return type.
 */
package sengine;

import bsh.This;

import sengine.utils.BSHHandlerBase;

public class Providers {
	public static class BSHCamera extends BSHHandlerBase implements Camera {
		public BSHCamera(This bsh) {
			super(bsh);
		}

		@Override
		public com.badlogic.gdx.graphics.Camera getCamera() {
			return (com.badlogic.gdx.graphics.Camera) invoke("getCamera");
		}
	}

	public static class BSHPath extends BSHHandlerBase implements Path {
		public BSHPath(This bsh) {
			super(bsh);
		}

		@Override
		public String getPath() {
			return (String) invoke("getPath");
		}
	}

	public static class BSHProgressiveColor extends BSHHandlerBase
			implements ProgressiveColor {
		public BSHProgressiveColor(This bsh) {
			super(bsh);
		}

		@Override
		public float getColor(float progress) {
			// The script's result must be a Float, since it is cast and then unboxed.
			return (Float) invoke("getColor", progress);
		}
	}

	public static class BSHSprite extends BSHHandlerBase implements Sprite {
		public BSHSprite(This bsh) {
			super(bsh);
		}

		@Override
		public sengine.graphics2d.Sprite getSprite() {
			return (sengine.graphics2d.Sprite) invoke("getSprite");
		}
	}

	public interface Camera {
		public com.badlogic.gdx.graphics.Camera getCamera();
	}

	public interface Path {
		public String getPath();
	}

	public interface ProgressiveColor {
		public float getColor(float progress);
	}

	public interface Sprite {
		public sengine.graphics2d.Sprite getSprite();
	}
}
