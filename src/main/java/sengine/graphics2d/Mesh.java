/*
 * Wraps a libGDX mesh with a CPU-side interleaved vertex array of six floats per vertex (x, y, z,
 * u, v, packed colour) and pushes it to the GPU lazily at draw time. Colour setters and UV changes
 * only flip dirty flags; colorCommit or renderVertices later rewrite every vertex colour, reapply
 * UVs and re-send the array. render binds the texture and, while a level is fading in, draws twice
 * with split alpha against LOD-0. The nested Kryo serializer writes a header and then the vertex,
 * UV, blend and colour data, and reads them back in the same order.
 */
package sengine.graphics2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.Sys;

public class Mesh implements Animatable2D, Streamable
{
	static final String TAG = "Mesh";

	/**
	 * GPU-side mesh, created static when modifiable is false; it only receives data through
	 * setVertices in renderVertices.
	 */
	public final com.badlogic.gdx.graphics.Mesh mesh;

	public final int numVertices;

	public final float[] 	vertices;

	/**
	 * Per-vertex texture coordinates kept apart from vertices; defaultUploadUV copies them into
	 * the array when no texture supplies UVs, and the serializer stores them separately.
	 */
	public final float[] 	u;
	public final float[] 	v;

	public int srcBlendFunc = GL10.GL_SRC_ALPHA;
	public int destBlendFunc = GL10.GL_ONE_MINUS_SRC_ALPHA;

	public ShaderProgram shader = null;

	/**
	 * color is the working colour handed out by color(), while baseColor is what color is reset to
	 * after each commit or draw.
	 */
	final Color color = new Color(1, 1, 1, 1);
	final Color baseColor = new Color(1, 1, 1, 1);

	/**
	 * usingAnimColor means color() was handed out since the last commit; usingBaseColor false
	 * means baseColor changed and the vertex colours are stale.
	 */
	boolean usingAnimColor = false;
	boolean usingBaseColor = true;

	final int primitiveType;

	/**
	 * meshUploaded false forces setVertices on the next draw; uvUploaded false forces UVs to be
	 * rewritten into vertices before that upload.
	 */
	boolean meshUploaded = false;
	boolean uvUploaded = false;

	public final boolean modifiable;

	Texture texture = null;

	public static Mesh read(Kryo kryo, Input input)
	{
		return kryo.readObjectOrNull(input, Mesh.class);
	}

	public static void write(Kryo kryo, Output output, Mesh mesh)
	{
		kryo.writeObjectOrNull(output, mesh, Mesh.class);
	}

	public Mesh(int numVertices, int primitiveType, boolean modifiable)
	{
		this.primitiveType = primitiveType;
		this.modifiable = modifiable;
		this.numVertices = numVertices;

		// Both the vertex and index capacities equal numVertices, since indices are the identity
		// 0..n-1 and draw order follows vertex order.
		mesh = new com.badlogic.gdx.graphics.Mesh(!modifiable, numVertices, numVertices,
				new VertexAttribute(Usage.Position, 3, "a_position"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"),
				new VertexAttribute(Usage.ColorPacked, 4, "a_color"));

		// Each vertex: x, y, z, u, v, packed color
		vertices = new float[numVertices * 6];
		u = new float[numVertices];
		v = new float[numVertices];

		short[] indices = new short[numVertices];

		for (short i = 0; i < numVertices; i++)
		{
			indices[i] = i;
			// Every vertex starts opaque white so an untouched mesh draws with no tint.
			vertices[indexColor(i)] = Color.toFloatBits(255, 255, 255, 255);
		}
		mesh.setIndices(indices);
	}

	/**
	 * Layout offsets into vertices; for vertex 2, X is at 12 and the colour at 17.
	 */
	public final int indexX(int vertex)
	{
		return vertex * 6 + 0;
	}

	public final int indexY(int vertex)
	{
		return vertex * 6 + 1;
	}

	public final int indexZ(int vertex)
	{
		return vertex * 6 + 2;
	}

	public final int indexU(int vertex)
	{
		return vertex * 6 + 3;
	}

	public final int indexV(int vertex)
	{
		return vertex * 6 + 4;
	}

	public final int indexColor(int vertex)
	{
		return vertex * 6 + 5;
	}

	@Override
	public void translate(float x, float y)
	{
		// Acts on the shared model-view matrix, not on vertex data, so it affects whatever is
		// drawn next with that matrix.
		Matrices.modelView.translate(x, y, 0);
	}

	@Override
	public void rotate(float rotate)
	{
		Matrices.modelView.rotate(0, 0, -1, rotate);
	}

	@Override
	public void scale(float x, float y)
	{
		Matrices.modelView.scale(x, y, 1);
	}

	@Override
	public Color color()
	{
		// Marks the animation colour in use, so the next commit or draw writes color to every
		// vertex and then resets it to baseColor; edits made through the returned object last one
		// draw.
		usingAnimColor = true;
		return color;
	}

	public void colorBase(Color color)
	{
		this.color.r = this.baseColor.r = color.r;
		this.color.g = this.baseColor.g = color.g;
		this.color.b = this.baseColor.b = color.b;
		this.color.a = this.baseColor.a = color.a;
		// Clearing usingBaseColor makes the next commit or draw rewrite all vertex colours from
		// baseColor.
		usingBaseColor = false;
	}

	public void colorBase(float r, float g, float b, float a)
	{
		color.r = baseColor.r = r;
		color.g = baseColor.g = g;
		color.b = baseColor.b = b;
		color.a = baseColor.a = a;
		usingBaseColor = false;
	}

	/**
	 * Same colour step as renderVertices, usable without drawing. Animation colour wins; because
	 * it then clears usingBaseColor, a later call with no color() in between rewrites the vertices
	 * back to baseColor.
	 */
	public void colorCommit()
	{
		if (usingAnimColor)
		{
			// Set all colors to animation color.
			float fColor = this.color.toFloatBits();

			for (int i = 0; i < numVertices; i++)
			{
				vertices[indexColor(i)] = fColor;
			}
			meshUploaded = false;

			usingAnimColor = false;
			usingBaseColor = false;

			// Return color object back to base color.
			this.color.r = baseColor.r;
			this.color.g = baseColor.g;
			this.color.b = baseColor.b;
			this.color.a = baseColor.a;
		}
		else if (!usingBaseColor)
		{
			// Set all colors to base color.
			float fColor = this.baseColor.toFloatBits();

			for (int i = 0; i < numVertices; i++)
			{
				vertices[indexColor(i)] = fColor;
			}
			meshUploaded = false;
			usingBaseColor = true;
		}
	}

	public void colorBaseA(float a)
	{
		color.a = baseColor.a = a;
		usingBaseColor = false;
	}

	/**
	 * Unlike color(), this does not mark the animation colour as in use.
	 */
	public Color getColor()
	{
		return this.color;
	}

	public Color getBaseColor()
	{
		return this.baseColor;
	}

	/**
	 * Takes a full array in the same six-float layout, pulls u and v out of it, and marks UVs and
	 * mesh for upload; a length mismatch only logs and changes nothing.
	 */
	public void replace(float[] vertices)
	{
		if (this.vertices.length == vertices.length)
		{
			System.arraycopy(vertices, 0, this.vertices, 0, vertices.length);

			for (int i = 0; i < numVertices; i++)
			{
				u[i] = vertices[indexU(i)];
				v[i] = vertices[indexV(i)];
			}
			uploadUV();
		}
		else
		{
			Sys.debug(TAG, "New vertices array size does not match existing vertices array size, vertices not copied!");
		}
	}

	public void setTexture(Texture texture)
	{
		this.texture = texture;

		if (texture != null)
		{
			// UVs are applied now and also marked dirty so renderVertices reapplies them before
			// the next upload; blend functions come from the texture hints, and a null texture
			// keeps the current ones.
			texture.applyUV(this);
			uploadUV();

			srcBlendFunc = texture.hints.srcBlendFunc;
			destBlendFunc = texture.hints.destBlendFunc;
		}
	}

	public Texture getTexture()
	{
		return texture;
	}

	public void upload()
	{
		// Only marks the data dirty; the actual transfer happens in renderVertices.
		meshUploaded = false;
	}

	public void uploadUV()
	{
		meshUploaded = false;
		uvUploaded = false;
	}

	public void defaultUploadUV()
	{
		// Copy the stored u and v values into the vertex array.
		for (int i = 0; i < numVertices; i++)
		{
			this.vertices[indexU(i)] = u[i];
			this.vertices[indexV(i)] = v[i];
		}
	}

	public void render()
	{
		render(numVertices);
	}

	public void render(int numVertices)
	{
		Texture texture = this.texture;

		if (texture == null)
		{
			renderVertices(numVertices);
		}
		else
		{
			// Stamps the texture's last use time before binding.
			texture.tLastUsed = Sys.getTime();
			if (!texture.bind())
			{
				// Not bound yet, load and bind LOD-0.
				texture.load();
				texture.bindLODZero();

				renderVertices(numVertices);
			}
			else
			{
				// A transition of 1 means the bound level has fully faded in.
				float transition = texture.transitionLODZero();

				if (transition == 1)
				{
					// Render as usual.
					renderVertices(numVertices);
				}
				else
				{
					// The colour is saved because renderVertices resets color to baseColor after
					// the first pass. With alpha 0.8 and transition 0.25, the bound level draws at
					// 0.2 and LOD-0 at 0.6.
					float r = color.r;
					float g = color.g;
					float b = color.b;
					float a = color.a;

					// Render currently bound texture faded by transition.
					color.a = a * transition;
					// Forces the animation path so the faded alpha is written even if the caller
					// never called color().
					usingAnimColor = true;
					renderVertices(numVertices);

					// Render LOD-0 with the remaining alpha.
					texture.bindLODZero();

					color.r = r;
					color.g = g;
					color.b = b;
					color.a = a * (1 - transition);
					usingAnimColor = true;
					renderVertices(numVertices);

					// renderVertices() automatically resets color.
				}
			}
		}
	}

	/**
	 * Runs three steps in order: write pending colours, rewrite UVs and upload if dirty, then draw
	 * with GL20 shaders or GL10 fixed-function state.
	 */
	private void renderVertices(int numVertices)
	{
		if (usingAnimColor)
		{
			// Set all colors to animation color.
			float fColor = this.color.toFloatBits();

			for (int i = 0; i < numVertices; i++)
			{
				this.vertices[indexColor(i)] = fColor;
			}
			this.meshUploaded = false;

			this.usingAnimColor = false;
			this.usingBaseColor = false;

			// Return color object back to base color.
			this.color.r = this.baseColor.r;
			this.color.g = this.baseColor.g;
			this.color.b = this.baseColor.b;
			this.color.a = this.baseColor.a;
		}
		else if (!this.usingBaseColor)
		{
			// Set all colors to base color.
			float fColor = this.baseColor.toFloatBits();

			for (int i = 0; i < numVertices; i++)
			{
				this.vertices[indexColor(i)] = fColor;
			}
			this.meshUploaded = false;

			this.usingBaseColor = true;
		}

		if (!meshUploaded)
		{
			// UVs go into vertices before setVertices so the upload carries them, from the texture
			// when set or else from u and v.
			if (!uvUploaded)
			{
				if (texture != null)
				{
					texture.applyUV(this);
				}
				else
				{
					defaultUploadUV();
				}
				uvUploaded = true;
			}

			mesh.setVertices(this.vertices);
			meshUploaded = true;
		}

		if (Gdx.gl20 != null)
		{
			Matrix4 m = Matrices.combined();

			Gdx.gl.glBlendFunc(srcBlendFunc, destBlendFunc);

			// A custom shader is used only for textured meshes; untextured ones always use the
			// default polygon shader.
			if (texture != null)
				Shaders.use(shader != null ? shader : Shaders.defaultTexturedShader);
			else
				Shaders.use(Shaders.defaultPolygonShader);

			Shaders.currentShader.setUniformMatrix("u_projTrans", m);

			mesh.render(Shaders.currentShader, primitiveType, 0, numVertices);
		}
		else
		{
			// Only the model-view matrix is loaded on this path.
			Gdx.gl10.glLoadMatrixf(Matrices.modelView.val, 0);

			Gdx.gl.glBlendFunc(srcBlendFunc, destBlendFunc);

			if (texture != null)
			{
				// Using bound texture state.
				mesh.render(primitiveType, 0, numVertices);
			}
			else
			{
				// Texturing is switched off just for the untextured draw and switched back on
				// afterwards.
				Gdx.gl.glDisable(GL10.GL_TEXTURE_2D);

				mesh.render(primitiveType, 0, numVertices);
				Gdx.gl.glEnable(GL10.GL_TEXTURE_2D);
			}
		}
	}

	@Override
	public void load()
	{
		if (texture != null) texture.load();
	}

	@Override
	public boolean isLoaded()
	{
		// With no texture there is nothing to load, so the mesh counts as loaded.
		return texture != null ? texture.isLoaded() : true;
	}

	@Override
	public void ensureLoaded()
	{
		if (texture != null) texture.ensureLoaded();
	}

	public void release()
	{
		// Disposes only the GPU mesh; the texture is left as is.
		mesh.dispose();
	}

	@Override
	public final float getLength()
	{
		return (texture != null ? texture.hints.length : 1);
	}

	public static class KryoSerializer extends Serializer<Mesh>
	{
		public static void writeMeshData(Mesh mesh, Kryo kryo, Output output)
		{
			// Committing first makes the stored vertex colours match the current colour state. Raw
			// int bits keep each packed colour's exact bit pattern.
			mesh.colorCommit();

			kryo.writeObjectOrNull(output, mesh.texture, Texture.class);

			int i;

			// Vertex data
			for (i = 0; i < mesh.numVertices; i++)
			{
				output.writeFloat(mesh.vertices[mesh.indexX(i)]);
				output.writeFloat(mesh.vertices[mesh.indexY(i)]);
				output.writeFloat(mesh.vertices[mesh.indexZ(i)]);
				output.writeInt(Float.floatToRawIntBits(mesh.vertices[mesh.indexColor(i)]));
			}

			// The u and v slots in vertices are not written; they are rebuilt from these arrays on
			// the next draw.
			for (i = 0; i < mesh.u.length; i++)
			{
				output.writeFloat(mesh.u[i]);
			}

			for (i = 0; i < mesh.v.length; i++)
			{
				output.writeFloat(mesh.v[i]);
			}

			output.writeInt(mesh.srcBlendFunc);
			output.writeInt(mesh.destBlendFunc);

			output.writeFloat(mesh.baseColor.r);
			output.writeFloat(mesh.baseColor.g);
			output.writeFloat(mesh.baseColor.b);
			output.writeFloat(mesh.baseColor.a);
		}

		/**
		 * Must read in exactly the order writeMeshData writes, into a mesh built with the same
		 * numVertices. The texture is assigned directly, so blend functions come from the stream
		 * rather than texture hints.
		 */
		public static void readMeshData(Mesh mesh, Kryo kryo, Input input)
		{
			mesh.texture = kryo.readObjectOrNull(input, Texture.class);

			int i;

			// Restore vertex data
			for (i = 0; i < mesh.numVertices; i++)
			{
				mesh.vertices[mesh.indexX(i)] = input.readFloat();
				mesh.vertices[mesh.indexY(i)] = input.readFloat();
				mesh.vertices[mesh.indexZ(i)] = input.readFloat();
				mesh.vertices[mesh.indexColor(i)] = Float.intBitsToFloat(input.readInt());
			}

			for (i = 0; i < mesh.u.length; i++)
			{
				mesh.u[i] = input.readFloat();
			}

			for (i = 0; i < mesh.v.length; i++)
			{
				mesh.v[i] = input.readFloat();
			}

			mesh.srcBlendFunc = input.readInt();
			mesh.destBlendFunc = input.readInt();

			mesh.color.r = mesh.baseColor.r = input.readFloat();
			mesh.color.g = mesh.baseColor.g = input.readFloat();
			mesh.color.b = mesh.baseColor.b = input.readFloat();
			mesh.color.a = mesh.baseColor.a = input.readFloat();

			// Marks UVs and mesh dirty so the restored data reaches the GPU on the next draw.
			mesh.uploadUV();
		}

		@Override
		public Mesh read(Kryo kryo, Input input, Class<Mesh> type)
		{
			// The id is returned to File.finishObjectInCreation once the mesh is fully read; the
			// header fields must match write's order.
			int id = File.referenceObjectInCreation(kryo);

			int numVertices = input.readInt();
			int primitiveType = input.readInt();
			boolean modifiable = input.readBoolean();

			Mesh mesh = new Mesh(numVertices, primitiveType, modifiable);

			readMeshData(mesh, kryo, input);

			return File.finishObjectInCreation(kryo, id, mesh);
		}

		@Override
		public void write(Kryo kryo, Output output, Mesh mesh)
		{
			// Header order numVertices, primitiveType, modifiable is what read expects before
			// calling the constructor.
			output.writeInt(mesh.numVertices);
			output.writeInt(mesh.primitiveType);
			output.writeBoolean(mesh.modifiable);

			writeMeshData(mesh, kryo, output);
		}
	}
}
