/*
 * A small stand-in written for this project: no served libGDX release holds the
 * com.badlogic.gdx.graphics.g3d.loaders.md5 package that sengine.graphics2d.Model uses. MD5Loader
 * parses the public .md5mesh and .md5anim (version 10) text formats into only the members Model
 * reads.
 */
package com.badlogic.gdx.graphics.g3d.loaders.md5;

/**
 * A pose: 8 floats per joint, in object space: parent index, position x, y, z and orientation
 * quaternion x, y, z, w (unit length).
 */
public class MD5Joints
{
	public int numJoints;
	public float[] joints;
}
