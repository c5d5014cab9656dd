/*
 * A small stand-in written for this project: no served libGDX release holds the
 * com.badlogic.gdx.graphics.g3d.loaders.md5 package that sengine.graphics2d.Model uses. MD5Loader
 * parses the public .md5mesh and .md5anim (version 10) text formats into only the members Model
 * reads.
 */
package com.badlogic.gdx.graphics.g3d.loaders.md5;

public class MD5Animation
{
	/** Every frame as a complete object-space pose */
	public MD5Joints[] frames;
	public float secondsPerFrame;

	/**
	 * Writes into out the pose a fraction t (0 to 1) of the way from a to b: positions move in a
	 * straight line, orientations turn along the shorter arc. Covers a.numJoints joints; the
	 * parent slots are copied from a.
	 */
	public static void interpolate(MD5Joints a, MD5Joints b, MD5Joints out, float t)
	{
		final float[] ja = a.joints, jb = b.joints, jo = out.joints;
		for( int j=0, o=0; j < a.numJoints; j++, o += 8 )
		{
			jo[o] = ja[o];
			jo[o + 1] = ja[o + 1] + (jb[o + 1] - ja[o + 1]) * t;
			jo[o + 2] = ja[o + 2] + (jb[o + 2] - ja[o + 2]) * t;
			jo[o + 3] = ja[o + 3] + (jb[o + 3] - ja[o + 3]) * t;

			float ax = ja[o + 4], ay = ja[o + 5], az = ja[o + 6], aw = ja[o + 7];
			float bx = jb[o + 4], by = jb[o + 5], bz = jb[o + 6], bw = jb[o + 7];
			float dot = ax * bx + ay * by + az * bz + aw * bw;
			if( dot < 0 )
			{
				bx = -bx;
				by = -by;
				bz = -bz;
				bw = -bw;
				dot = -dot;
			}
			float sa, sb;
			if( dot > 0.9995f )
			{
				// Nearly the same orientation: a straight blend, normalized below.
				sa = 1 - t;
				sb = t;
			}
			else
			{
				double theta = Math.acos(dot), sin = Math.sin(theta);
				sa = (float)(Math.sin((1 - t) * theta) / sin);
				sb = (float)(Math.sin(t * theta) / sin);
			}
			float x = ax * sa + bx * sb, y = ay * sa + by * sb, z = az * sa + bz * sb, w = aw * sa + bw * sb;
			float length = (float)Math.sqrt(x * x + y * y + z * z + w * w);
			jo[o + 4] = x / length;
			jo[o + 5] = y / length;
			jo[o + 6] = z / length;
			jo[o + 7] = w / length;
		}
	}
}
