package sengine.graphics2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.Cache;
import sengine.File;

public class Sprite extends Mesh{
	static final String TAG = "Sprite";
	


	/**
	 * Used for transferring a sprite for kryo serialization.
	 *
	 */
	public static class KryoSerializer extends Serializer<Sprite>{
		@Override
		public Sprite read(Kryo kryo, Input input, Class<Sprite> type) {
			// Fields are read in the order write() writes them, before the mesh data.
			final int id = File.referenceObjectInCreation(kryo);
			String filename = input.readString();
			float length = input.readFloat();
			boolean modifiable = input.readBoolean();
			final Sprite sprite = new Sprite(filename, length, modifiable, true);
			Mesh.KryoSerializer.readMeshData(sprite, kryo, input);
			// Only named sprites are cached; modifiable sprites never carry a filename.
			if(filename != null) cache.remember(sprite, filename);
			return File.finishObjectInCreation(kryo, id, sprite);
		}
		@Override
		public void write(Kryo kryo, Output output, Sprite sprite) {
			output.writeString(sprite.filename);
			output.writeFloat(sprite.length);
			output.writeBoolean(sprite.modifiable);
			Mesh.KryoSerializer.writeMeshData(sprite, kryo, output);
		}
	}
	
	static final Cache<Sprite> cache = new Cache<Sprite>(Sprite.class){
		@Override
		protected void cacheReleased() {
			for(Sprite a: list()) a.release(true);
			clear();
		}
		@Override
		protected void cacheRecreated() {
			cacheReleased();
		}
	};
	
	public final float length;
	final String filename;
	final boolean textureManaged;

	public static Mesh read(Kryo kryo, Input input){
		return readSprite(kryo, input);
	}
	public static Sprite readSprite(Kryo kryo, Input input){
		return kryo.readObjectOrNull(input, Sprite.class);
	}
	public static void write(Kryo kryo, Output output, Sprite sprite){
		kryo.writeObjectOrNull(output, sprite, Sprite.class);
	}
	
	/**
	 * Load a non-modifiable sprite. If already loaded will return pointer to previously loaded object.
	 * @param filename filename of sprite texture
	 * @return read only Sprite
	 */
	public static Sprite load(String filename){
		Sprite sprite = Sprite.cache.get(filename);
		if(sprite == null){
			// The texture loaded here is owned by the sprite and released with it.
			sprite = new Sprite(filename, Texture.load(filename), false, true);
			Sprite.cache.remember(sprite, filename);
		}
		return sprite;
	}
	
	/**
	 * Load a modifiable sprite. Should be released once finished with to not hog needed memory.
	 * @param filename filename of sprite texture
	 * @return modifiable Sprite
	 */
	public static Sprite create(String filename){
		// Not cached, so each call makes a separate sprite the caller must release.
		return new Sprite(filename, Texture.load(filename), true, true);
	}
	
	/**
	 * Create a sprite from a previously created texture.
	 * @param texture texture of the sprite
	 * @param modifiable whether the sprite can be modified
	 */
	public Sprite(Texture texture, boolean modifiable){
		this(null, texture, modifiable, false);
	}
	
	/**
	 * Create a sprite without a texture.
	 * @param length length of the sprite relative to its width
	 * @param modifiable whether the sprite can be modified
	 */
	public Sprite(float length, boolean modifiable){
		this(null, length, modifiable, false);
	}
	
	private Sprite(String filename, Texture texture, boolean modifiable, boolean textureManaged){
		this(filename, texture.hints.length, modifiable, textureManaged);
		setTexture(texture);
	}

	public Sprite instantiate(){
		return instantiate(false);
	}
	public Sprite instantiate(boolean modifiable){
		Sprite sprite;
		// A non-modifiable request for a named sprite returns the shared cached sprite, not a
		// copy.
		if(!modifiable && filename != null) {
			sprite = cache.get(filename);
			if(sprite != null) return sprite;
		}
		final Texture texture = getTexture();
		if(texture != null) sprite = new Sprite(texture, modifiable);
		else sprite = new Sprite(length, modifiable);
		// Copies carry no filename, so they are not cached and do not release the texture.
		System.arraycopy(vertices,0, sprite.vertices,0, vertices.length);
		System.arraycopy(u,0, sprite.u,0, u.length);
		System.arraycopy(v,0, sprite.v,0, v.length);
		sprite.colorBase(baseColor);
		sprite.destBlendFunc = destBlendFunc;
		sprite.srcBlendFunc = srcBlendFunc;
		return sprite;
	}
	
	private Sprite(String filename, float length, boolean modifiable, boolean textureManaged){
		// The quad is 1 wide and length tall, centered; each corner holds x, y, z, u, v and packed
		// white, with v 1 at the bottom. Length 2 spans y from -1 to 1.
		super(4, GL10.GL_TRIANGLE_STRIP, modifiable);
		this.length = length;
		// Modifiable sprites keep no filename, so they are never cached or shared.
		this.filename = filename == null || modifiable ? null : filename;
		// Only textures this sprite loaded itself are released with it.
		this.textureManaged = textureManaged;
		// create a simple quad mesh
		replace(
			new float[]{
				-0.5f,	-length/2,	0,	0,	1,	Color.toFloatBits(255, 255, 255, 255),
				 0.5f, 	-length/2,	0,	1,	1,	Color.toFloatBits(255, 255, 255, 255),
				-0.5f,	 length/2,	0,	0,	0,	Color.toFloatBits(255, 255, 255, 255),
				 0.5f,	 length/2, 	0,	1,	0,	Color.toFloatBits(255, 255, 255, 255)
			}
		);
	}
	
	/**
	 * Releases this sprite. A cached sprite is only released once it is no longer referenced, unless forced.
	 */
	public void release(boolean forced){
		// Named sprites are freed only when the cache drops the last reference, or when forced.
		if(filename != null && !cache.release(filename)) {
			if(forced) cache.forget(filename);
			else return;
		}
		if(textureManaged && getTexture() != null) getTexture().release();
		super.release();
	}
	@Override
	public void release(){
		release(false);
	}
}
