package sengine.graphics2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Animation;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Joints;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Loader;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Mesh;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Model;
import com.badlogic.gdx.math.collision.BoundingBox;

import com.badlogic.gdx.graphics.GL20;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sengine.File;

/**
 * md5/arm.md5mesh: joint "root" at the origin, "arm" at (1, 0, 0); one triangle with a vertex on
 * each joint and one split between them. md5/arm.md5anim: the root moves along x (0, 2, 4) while the
 * arm turns -90 degrees about z in frame 1.
 */
public class ModelMd5Test
{
	static final float EPSILON = 1e-4f;

	@BeforeClass
	public static void setUp()
	{
		TextureUtilsTest.setUp();
	}

	@AfterClass
	public static void tearDown()
	{
		TextureUtilsTest.tearDown();
	}

	@Test
	public void modelLoadsAndAnimates()
	{
		File.saveHints("md5/arm.png", new Texture.Hints(1, false, null, 2, 2, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false, 5, null, null));
		Model model = Model.load("md5/arm.md5mesh");
		Model.Animation anim = Model.loadAnimation("md5/arm.md5anim");
		assertEquals(0.2f, anim.getLength(), 1e-6f);
		Model.Instance instance = new Model.Instance(model)
		{
			@Override
			protected void nextAnimation()
			{
			}
		};
		assertEquals(1, instance.getJointX(1), 0);
		Mesh mesh = instance.meshes[0];
		assertEquals(1, mesh.vertices[mesh.indexY(1)], 0);

		instance.overrideAnimation(anim, 0);
		instance.update(0.05f);
		instance.updateMeshes(false);
		// halfway to frame 1: the arm at x 2, turned -45 degrees, so its vertex (0, 1) in the arm's
		// space is at (2.71, 0.71)
		assertEquals(2, instance.getJointX(1), EPSILON);
		assertEquals(2.7071068f, mesh.vertices[mesh.indexX(1)], EPSILON);
		assertEquals(0.7071068f, mesh.vertices[mesh.indexY(1)], EPSILON);
		instance.update(0.1f);
		instance.updateMeshes(false);
		assertEquals(3, instance.getJointX(0), EPSILON);		// halfway from frame 1 to 2

		// Released while its instance lives, the model keeps its texture until the instance goes.
		Texture texture = model.textures[0];
		model.release();
		assertTrue(Arrays.asList(Texture.cache.list()).contains(texture));
		instance.release();
		assertFalse(Arrays.asList(Texture.cache.list()).contains(texture));
	}

	static MD5Model loadModel()
	{
		return MD5Loader.loadModel(ModelMd5Test.class.getResourceAsStream("/md5/arm.md5mesh"), false);
	}

	static MD5Animation loadAnimation()
	{
		return MD5Loader.loadAnimation(ModelMd5Test.class.getResourceAsStream("/md5/arm.md5anim"));
	}

	/** Skins the mesh as Model.Instance does and returns x, y, z of each source vertex. */
	static float[] skin(MD5Joints skeleton, MD5Mesh mesh)
	{
		int count = mesh.vertices.length / mesh.floatsPerVertex;
		float[] verts = new float[count * 6];
		Model.Instance.calculateVertices(skeleton, mesh.weights, mesh.vertices, verts, mesh.floatsPerVertex, mesh.floatsPerWeight, new BoundingBox());
		float[] xyz = new float[count * 3];
		for( int i=0; i < count; i++ )
			System.arraycopy(verts, i * 6, xyz, i * 3, 3);
		return xyz;
	}

	@Test
	public void meshParsesIntoTheLayoutModelSkins()
	{
		MD5Model model = loadModel();
		assertEquals(1, model.meshes.length);
		MD5Mesh mesh = model.meshes[0];
		assertEquals("md5/arm.png", mesh.shader);
		assertArrayEquals(new short[] { 0, 2, 1 }, mesh.indices);
		// u, v read by Model at vertex * 4
		assertEquals(0.5f, mesh.vertices[2 * 4], 0);
		assertEquals(1f, mesh.vertices[2 * 4 + 1], 0);
		assertEquals(2, model.baseSkeleton.numJoints);
		assertEquals(16, model.baseSkeleton.joints.length);
		assertEquals(0f, model.baseSkeleton.joints[8], 0);		// arm's parent
		assertEquals(1f, model.baseSkeleton.joints[9], 0);		// arm's x

		assertArrayEquals(new float[] { 0, 0, 0, 1, 1, 0, 2, 0, 0 }, skin(model.baseSkeleton, mesh), EPSILON);
	}

	@Test
	public void animationFramesAreInObjectSpace()
	{
		MD5Animation anim = loadAnimation();
		assertEquals(3, anim.frames.length);
		assertEquals(0.1f, anim.secondsPerFrame, 1e-6f);

		// frame 1: root at x 2, so the arm sits at x 3, turned -90 degrees about z
		float[] arm = new float[8];
		System.arraycopy(anim.frames[1].joints, 8, arm, 0, 8);
		float[] expected = { 0, 3, 0, 0, 0, 0, -0.70710677f, 0.70710677f };
		assertQuaternionJoint(expected, arm);

		// The arm's vertex (0, 1, 0) turns to (1, 0, 0) and follows the root.
		float[] xyz = skin(anim.frames[1], loadModel().meshes[0]);
		assertArrayEquals(new float[] { 2, 0, 0, 4, 0, 0, 3.5f, -0.5f, 0 }, xyz, EPSILON);
	}

	@Test
	public void interpolateLerpsPositionsAndSlerpsOrientations()
	{
		MD5Animation anim = loadAnimation();
		MD5Joints out = new MD5Joints();
		out.joints = new float[16];

		MD5Animation.interpolate(anim.frames[0], anim.frames[1], out, 0.5f);
		float[] arm = new float[8];
		System.arraycopy(out.joints, 8, arm, 0, 8);
		// halfway: x 2, turned -45 degrees
		assertQuaternionJoint(new float[] { 0, 2, 0, 0, 0, 0, -0.38268343f, 0.92387953f }, arm);

		// The files' w sign makes a -90 degree turn come as (0, 0, 0.71, -0.71); from identity the
		// short arc is still taken, so halfway is -45 degrees, not 135 the long way round.
		MD5Joints a = new MD5Joints(), b = new MD5Joints();
		a.numJoints = b.numJoints = 1;
		a.joints = new float[] { -1, 0, 0, 0, 0, 0, 0, 1 };
		b.joints = new float[] { -1, 4, 0, 0, 0, 0, 0.70710677f, -0.70710677f };
		MD5Animation.interpolate(a, b, out, 0.5f);
		System.arraycopy(out.joints, 0, arm, 0, 8);
		assertQuaternionJoint(new float[] { -1, 2, 0, 0, 0, 0, -0.38268343f, 0.92387953f }, arm);
	}

	@Test
	public void malformedFilesThrow()
	{
		String[] broken = {
				"MD5Version 10\nnumJoints 1\nnumMeshes 1\njoints {\n\"root\" -1 ( 0 0 0 ) ( 0 0 0 )\n}\n",	// mesh missing
				"MD5Version 10\nnumJoints 1\nnumMeshes 0\njoints {\n\"root\" -1 ( 0 zero 0 ) ( 0 0 0 )\n}\n",
				"MD5Version 9\n",
		};
		for( String text : broken )
		{
			try
			{
				MD5Loader.loadModel(new ByteArrayInputStream(text.getBytes()), false);
				fail("accepted: " + text);
			}
			catch( RuntimeException expected )
			{
			}
		}
	}

	/** Compares parent, position and orientation; q and -q are the same orientation. */
	static void assertQuaternionJoint(float[] expected, float[] actual)
	{
		float dot = 0;
		for( int i=4; i < 8; i++ )
			dot += expected[i] * actual[i];
		float sign = dot < 0 ? -1 : 1;
		for( int i=0; i < 8; i++ )
			assertEquals("slot " + i, expected[i], i < 4 ? actual[i] : sign * actual[i], EPSILON);
	}
}
