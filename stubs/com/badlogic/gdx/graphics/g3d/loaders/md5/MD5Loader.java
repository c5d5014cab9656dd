/*
 * A small stand-in written for this project: no served libGDX release holds the
 * com.badlogic.gdx.graphics.g3d.loaders.md5 package that sengine.graphics2d.Model uses. MD5Loader
 * parses the public .md5mesh and .md5anim (version 10) text formats into only the members Model
 * reads.
 */
package com.badlogic.gdx.graphics.g3d.loaders.md5;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/** Reads .md5mesh and .md5anim files; a malformed file throws a RuntimeException. */
public class MD5Loader
{
	static final int FLOATS_PER_JOINT = 8;
	static final int FLOATS_PER_WEIGHT = 5;

	/**
	 * @param allocateNormals whether each vertex gets room for a normal (3 floats, left 0) after
	 *        its u, v, first weight and weight count
	 */
	public static MD5Model loadModel(InputStream in, boolean allocateNormals)
	{
		Tokens t = new Tokens(in);
		MD5Model model = new MD5Model();
		int numJoints = -1, loadedMeshes = 0;
		while( t.hasNext() )
		{
			String key = t.next();
			if( key.equals("MD5Version") )
				checkVersion(t);
			else if( key.equals("commandline") )
				t.next();
			else if( key.equals("numJoints") )
				numJoints = t.nextInt();
			else if( key.equals("numMeshes") )
				model.meshes = new MD5Mesh[t.nextInt()];
			else if( key.equals("joints") && numJoints >= 0 )
				model.baseSkeleton = readJoints(t, numJoints);
			else if( key.equals("mesh") && model.meshes != null && loadedMeshes < model.meshes.length )
				model.meshes[loadedMeshes++] = readMesh(t, allocateNormals);
			else
				throw new RuntimeException("Unexpected in md5mesh: " + key);
		}
		if( model.baseSkeleton == null || model.meshes == null || loadedMeshes != model.meshes.length )
			throw new RuntimeException("Incomplete md5mesh: " + loadedMeshes + " meshes, joints " + (model.baseSkeleton != null));
		return model;
	}

	public static MD5Animation loadAnimation(InputStream in)
	{
		Tokens t = new Tokens(in);
		int numFrames = -1, numJoints = -1, numComponents = -1;
		float frameRate = 0;
		int[] parents = null, flags = null, starts = null;
		float[] baseFrame = null;
		MD5Joints[] frames = null;
		int loadedFrames = 0;
		while( t.hasNext() )
		{
			String key = t.next();
			if( key.equals("MD5Version") )
				checkVersion(t);
			else if( key.equals("commandline") )
				t.next();
			else if( key.equals("numFrames") )
				frames = new MD5Joints[numFrames = t.nextInt()];
			else if( key.equals("numJoints") )
				numJoints = t.nextInt();
			else if( key.equals("frameRate") )
				frameRate = t.nextFloat();
			else if( key.equals("numAnimatedComponents") )
				numComponents = t.nextInt();
			else if( key.equals("hierarchy") && numJoints >= 0 )
			{
				// "name" parent flags startIndex
				parents = new int[numJoints];
				flags = new int[numJoints];
				starts = new int[numJoints];
				t.expect("{");
				for( int j=0; j < numJoints; j++ )
				{
					t.next();
					parents[j] = t.nextInt();
					flags[j] = t.nextInt();
					starts[j] = t.nextInt();
				}
				t.expect("}");
			}
			else if( key.equals("bounds") )
			{
				// Per-frame bounding boxes; Model computes its own.
				t.expect("{");
				while( !t.next().equals("}") ) {}
			}
			else if( key.equals("baseframe") && numJoints >= 0 )
			{
				// ( px py pz ) ( qx qy qz ) per joint, relative to the parent
				baseFrame = new float[numJoints * 6];
				t.expect("{");
				for( int j=0; j < numJoints; j++ )
				{
					t.readVector(baseFrame, j * 6);
					t.readVector(baseFrame, j * 6 + 3);
				}
				t.expect("}");
			}
			else if( key.equals("frame") && frames != null && parents != null && baseFrame != null && numComponents >= 0 )
			{
				int index = t.nextInt();
				if( index < 0 || index >= numFrames || frames[index] != null )
					throw new RuntimeException("Bad frame index in md5anim: " + index);
				float[] components = new float[numComponents];
				t.expect("{");
				for( int i=0; i < numComponents; i++ )
					components[i] = t.nextFloat();
				t.expect("}");
				frames[index] = buildFrame(parents, flags, starts, baseFrame, components);
				loadedFrames++;
			}
			else
				throw new RuntimeException("Unexpected in md5anim: " + key);
		}
		if( frames == null || loadedFrames != numFrames || frameRate <= 0 )
			throw new RuntimeException("Incomplete md5anim: " + loadedFrames + " of " + numFrames + " frames, frameRate " + frameRate);
		MD5Animation animation = new MD5Animation();
		animation.frames = frames;
		animation.secondsPerFrame = 1 / frameRate;
		return animation;
	}

	/**
	 * Takes the base frame, replaces the components the joint's flags select (bits 1 to 32: Tx, Ty,
	 * Tz, Qx, Qy, Qz, read in that order from its start index), and moves each joint from its
	 * parent's space to object space. Parents come before their children in the file.
	 */
	static MD5Joints buildFrame(int[] parents, int[] flags, int[] starts, float[] baseFrame, float[] components)
	{
		final int numJoints = parents.length;
		MD5Joints frame = new MD5Joints();
		frame.numJoints = numJoints;
		frame.joints = new float[numJoints * FLOATS_PER_JOINT];
		float[] local = new float[6];
		for( int j=0; j < numJoints; j++ )
		{
			System.arraycopy(baseFrame, j * 6, local, 0, 6);
			for( int c=0, k = starts[j]; c < 6; c++ )
				if( (flags[j] & (1 << c)) != 0 )
					local[c] = components[k++];
			float qw = computeW(local[3], local[4], local[5]);
			final int o = j * FLOATS_PER_JOINT;
			final int parent = parents[j];
			frame.joints[o] = parent;
			if( parent < 0 )
			{
				frame.joints[o + 1] = local[0];
				frame.joints[o + 2] = local[1];
				frame.joints[o + 3] = local[2];
				frame.joints[o + 4] = local[3];
				frame.joints[o + 5] = local[4];
				frame.joints[o + 6] = local[5];
				frame.joints[o + 7] = qw;
				continue;
			}
			final int p = parent * FLOATS_PER_JOINT;
			final float px = frame.joints[p + 4], py = frame.joints[p + 5], pz = frame.joints[p + 6], pw = frame.joints[p + 7];
			// position: parent orientation applied to the local position, plus the parent position
			float vx = local[0], vy = local[1], vz = local[2];
			float tx = 2 * (py * vz - pz * vy), ty = 2 * (pz * vx - px * vz), tz = 2 * (px * vy - py * vx);
			frame.joints[o + 1] = frame.joints[p + 1] + vx + pw * tx + (py * tz - pz * ty);
			frame.joints[o + 2] = frame.joints[p + 2] + vy + pw * ty + (pz * tx - px * tz);
			frame.joints[o + 3] = frame.joints[p + 3] + vz + pw * tz + (px * ty - py * tx);
			// orientation: parent * local, normalized
			final float lx = local[3], ly = local[4], lz = local[5];
			float x = pw * lx + px * qw + py * lz - pz * ly;
			float y = pw * ly - px * lz + py * qw + pz * lx;
			float z = pw * lz + px * ly - py * lx + pz * qw;
			float w = pw * qw - px * lx - py * ly - pz * lz;
			float length = (float)Math.sqrt(x * x + y * y + z * z + w * w);
			frame.joints[o + 4] = x / length;
			frame.joints[o + 5] = y / length;
			frame.joints[o + 6] = z / length;
			frame.joints[o + 7] = w / length;
		}
		return frame;
	}

	/** The files store x, y, z of unit quaternions; w is the non-positive root, as id's tools write it. */
	static float computeW(float x, float y, float z)
	{
		float t = 1 - x * x - y * y - z * z;
		return t < 0 ? 0 : -(float)Math.sqrt(t);
	}

	static void checkVersion(Tokens t)
	{
		int version = t.nextInt();
		if( version != 10 )
			throw new RuntimeException("Unsupported MD5 version: " + version);
	}

	/** "name" parent ( px py pz ) ( qx qy qz ), already in object space */
	static MD5Joints readJoints(Tokens t, int numJoints)
	{
		MD5Joints joints = new MD5Joints();
		joints.numJoints = numJoints;
		joints.joints = new float[numJoints * FLOATS_PER_JOINT];
		t.expect("{");
		for( int j=0; j < numJoints; j++ )
		{
			final int o = j * FLOATS_PER_JOINT;
			t.next();
			joints.joints[o] = t.nextInt();
			t.readVector(joints.joints, o + 1);
			t.readVector(joints.joints, o + 4);
			joints.joints[o + 7] = computeW(joints.joints[o + 4], joints.joints[o + 5], joints.joints[o + 6]);
		}
		t.expect("}");
		return joints;
	}

	static MD5Mesh readMesh(Tokens t, boolean allocateNormals)
	{
		MD5Mesh mesh = new MD5Mesh();
		mesh.floatsPerVertex = allocateNormals ? 7 : 4;
		mesh.floatsPerWeight = FLOATS_PER_WEIGHT;
		t.expect("{");
		String key;
		while( !(key = t.next()).equals("}") )
		{
			if( key.equals("shader") )
				mesh.shader = t.next();
			else if( key.equals("numverts") )
				mesh.vertices = new float[t.nextInt() * mesh.floatsPerVertex];
			else if( key.equals("vert") && mesh.vertices != null )
			{
				// vert index ( s t ) startWeight countWeight
				final int o = t.nextInt() * mesh.floatsPerVertex;
				t.expect("(");
				mesh.vertices[o] = t.nextFloat();
				mesh.vertices[o + 1] = t.nextFloat();
				t.expect(")");
				mesh.vertices[o + 2] = t.nextInt();
				mesh.vertices[o + 3] = t.nextInt();
			}
			else if( key.equals("numtris") )
				mesh.indices = new short[t.nextInt() * 3];
			else if( key.equals("tri") && mesh.indices != null )
			{
				final int o = t.nextInt() * 3;
				mesh.indices[o] = (short)t.nextInt();
				mesh.indices[o + 1] = (short)t.nextInt();
				mesh.indices[o + 2] = (short)t.nextInt();
			}
			else if( key.equals("numweights") )
				mesh.weights = new float[t.nextInt() * FLOATS_PER_WEIGHT];
			else if( key.equals("weight") && mesh.weights != null )
			{
				// weight index joint bias ( x y z )
				final int o = t.nextInt() * FLOATS_PER_WEIGHT;
				mesh.weights[o] = t.nextInt();
				mesh.weights[o + 1] = t.nextFloat();
				t.readVector(mesh.weights, o + 2);
			}
			else
				throw new RuntimeException("Unexpected in md5mesh mesh: " + key);
		}
		if( mesh.shader == null || mesh.vertices == null || mesh.indices == null || mesh.weights == null )
			throw new RuntimeException("Incomplete md5mesh mesh: " + mesh.shader);
		return mesh;
	}

	/** The words of an MD5 file: quoted strings (quotes removed), brackets, and other words; // comments skipped. */
	static class Tokens
	{
		final ArrayList<String> tokens = new ArrayList<String>();
		int position = 0;

		Tokens(InputStream in)
		{
			StringBuilder text = new StringBuilder();
			try
			{
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[4096];
				int read;
				while( (read = reader.read(buffer)) != -1 )
					text.append(buffer, 0, read);
				reader.close();
			}
			catch( IOException e )
			{
				throw new RuntimeException("Failed to read MD5 file", e);
			}
			final int length = text.length();
			for( int i=0; i < length; )
			{
				char c = text.charAt(i);
				if( Character.isWhitespace(c) )
					i++;
				else if( c == '/' && i + 1 < length && text.charAt(i + 1) == '/' )
				{
					while( i < length && text.charAt(i) != '\n' )
						i++;
				}
				else if( c == '"' )
				{
					int end = text.indexOf("\"", i + 1);
					if( end < 0 )
						throw new RuntimeException("Unterminated string in MD5 file");
					tokens.add(text.substring(i + 1, end));
					i = end + 1;
				}
				else if( c == '{' || c == '}' || c == '(' || c == ')' )
				{
					tokens.add(String.valueOf(c));
					i++;
				}
				else
				{
					int start = i;
					while( i < length && !Character.isWhitespace(c = text.charAt(i)) && c != '{' && c != '}' && c != '(' && c != ')' && c != '"' )
						i++;
					tokens.add(text.substring(start, i));
				}
			}
		}

		boolean hasNext()
		{
			return position < tokens.size();
		}

		String next()
		{
			if( position >= tokens.size() )
				throw new RuntimeException("Unexpected end of MD5 file");
			return tokens.get(position++);
		}

		void expect(String token)
		{
			String found = next();
			if( !found.equals(token) )
				throw new RuntimeException("Expected " + token + " in MD5 file, found: " + found);
		}

		int nextInt()
		{
			String token = next();
			try
			{
				return Integer.parseInt(token);
			}
			catch( NumberFormatException e )
			{
				throw new RuntimeException("Expected an integer in MD5 file, found: " + token);
			}
		}

		float nextFloat()
		{
			String token = next();
			try
			{
				return Float.parseFloat(token);
			}
			catch( NumberFormatException e )
			{
				throw new RuntimeException("Expected a number in MD5 file, found: " + token);
			}
		}

		/** ( x y z ) into out[offset..offset+2] */
		void readVector(float[] out, int offset)
		{
			expect("(");
			out[offset] = nextFloat();
			out[offset + 1] = nextFloat();
			out[offset + 2] = nextFloat();
			expect(")");
		}
	}
}
