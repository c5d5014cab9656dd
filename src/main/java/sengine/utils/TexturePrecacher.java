/*
 * Entity that loads a list of textures one after another across process ticks. add and remove edit
 * the path list and switch processing on or off; process keeps every started texture loading and
 * starts the next path only once the last one has loaded. textures holds the started textures at
 * the same indices as the start of texturePaths.
 */
package sengine.utils;

import java.util.ArrayList;

import sengine.Entity;
import sengine.Sys;
import sengine.Universe;
import sengine.graphics2d.Texture;

public class TexturePrecacher extends Entity<Universe> {

	final ArrayList<String> texturePaths = new ArrayList<String>();
	final ArrayList<Texture> textures = new ArrayList<Texture>();
	
	public TexturePrecacher() {
		processEnabled = false;
		renderingEnabled = false;
	}
	
	/**
	 * Checks only the last started texture, since process starts each one only after the one
	 * before it reported loaded.
	 */
	public boolean isLoadedAll() {
		if(textures.size() >= texturePaths.size()) {
			int count = textures.size();
			return
					(count==0) ? true : 
					textures.get(count-1).isLoaded();
		}
		return false;
	}
	
	public void add(String path) {
		if(!texturePaths.contains(path)) {
			texturePaths.add(path);
			processEnabled = true;
		}
	}
	public void add(String[] paths) {
		for(int i=0; i<paths.length; i++)
			add(paths[i]);
	}
	public void remove(String path) {
		int index = texturePaths.indexOf(path);
		// Removing the same index from both lists keeps textures aligned with the start of
		// texturePaths.
		if(index != -1) {
			if(textures.size() > index)
				textures.remove(index);
			texturePaths.remove(index);
			if(texturePaths.size() == 0)
				processEnabled = false;
		}
	}
	public void remove(String[] paths) {
		for(int i=0; i<paths.length; i++)
			remove(paths[i]);
	}
	public void clear() {
		processEnabled = false;
		texturePaths.clear();
		textures.clear();
	}
	
	public void ensureLoaded(String[] paths) {
		for(int i=0; i<paths.length; i++) {
			Texture texture = Texture.load(paths[i]);
			texture.ensureLoaded();
		}
	}
	public void ensureLoadedAll() {
		for(int i=textures.size(); i<texturePaths.size(); i++)
			textures.add(Texture.load(texturePaths.get(i)));
		for(int i=0; i<textures.size(); i++)
			textures.get(i).ensureLoaded();
	}
	
	@Override
	protected boolean recreate(Universe universe) {
		return true;
	}

	/**
	 * Calls load and stamps tLastUsed on every started texture each tick; texture ends as the last
	 * one started, so with none started the first path begins at once.
	 */
	@Override
	protected void process(Universe universe, float renderTime) {
		int count = textures.size();
		Texture texture = null;
		float time = Sys.getTime();
		for(int i=0; i<count; i++) {
			texture = textures.get(i);
			texture.load();
			texture.tLastUsed = time;
		}
		if((texture == null || texture.isLoaded()) && texturePaths.size() > count) {
			texture = Texture.load(texturePaths.get(count));
			texture.load();
			texture.tLastUsed = time;
			textures.add(texture);
		}
	}

	@Override
	protected void render(Universe universe, float r, float renderTime) {
	}

	@Override
	protected void release(Universe universe) {
		clear();
	}

}
