/*
 * A small stand-in written for this project: no served libGDX release holds the
 * com.badlogic.gdx.graphics.g3d.loaders.md5 package that sengine.graphics2d.Model uses. MD5Loader
 * parses the public .md5mesh and .md5anim (version 10) text formats into only the members Model
 * reads.
 */
package com.badlogic.gdx.graphics.g3d.loaders.md5;

public class MD5Mesh
{
	/** The mesh's shader (texture) name, without its quotes */
	public String shader;
	/** floatsPerVertex floats per vertex: u, v, first weight, weight count (then room for a normal if allocated) */
	public float[] vertices;
	/** Three vertex indices per triangle */
	public short[] indices;
	/** floatsPerWeight floats per weight: joint, bias, position x, y, z in the joint's space */
	public float[] weights;
	public int floatsPerVertex;
	public int floatsPerWeight;
}
