/*
 * Defines the base of named, cached textures that load lazily and can show a small placeholder
 * image until the real pixels arrive. load() returns the cached texture for a name, or resolves
 * its Hints (explicit, or built from the nearest parent directory's hints file) and builds it
 * through the hints' Provider or an IndependentTexture. Either way the Texture constructor
 * registers the texture in the static cache. Hints hold blending, GC time, crop data and a
 * downscaled lodZero pixmap that bindLODZero and transitionLODZero use before and while the real
 * texture appears. performGC unloads textures idle longer than their tGarbageTime, and the Kryo
 * serializers store hints and pixmaps in full but textures by name only.
 */
package sengine.graphics2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import sengine.Cache;
import sengine.File;
import sengine.Sys;

/**
 * Subclasses supply loading, binding, filtering and UV mapping; the base keeps the name, the
 * shared hints, the last-use time and the lodZero GL texture.
 */
public abstract class Texture implements Streamable
{
    static final String TAG = "Texture";

    /** Loading and rendering hints for a texture */
    public static class Hints
    {
        /**
         * Passed to TextureUtils.textureValidateDimensions when lodZero is prepared; kept here for
         * serialization.
         */
        public final float size;
        public final boolean pma;
        /**
         * When non-null, load() asks it to build the texture instead of constructing an
         * IndependentTexture.
         */
        public final Provider provider;
        public final int width, height;
        /**
         * Aspect ratio height/width, e.g. 512x256 gives 0.5.
         */
        public final float length;
        public final int srcBlendFunc, destBlendFunc;
        public final boolean useMipMapping;
        /**
         * Seconds after tLastUsed beyond which performGC unloads the texture.
         */
        public final float tGarbageTime;
        public final Pixmap lodZero;
        /**
         * Derived from the same crop whose result became lodZero, so the cropped image can be
         * mapped back onto the uncropped size.
         */
        public final TextureUtils.CropTransform cropTransform;
        
        /**
         * Converts the pixmap to an optimized bit format, validates its dimensions and halves it
         * up to lodZeroMinification times while it stays above lodZeroMinSize.
         * @return optimized pixmap
         */
        public static Pixmap prepareLodZero(Pixmap lodZero, float size, int lodZeroMinification, int lodZeroMinSize, boolean pma)
        {
            lodZero = TextureUtils.textureOptimizeBitformat(lodZero, pma, 255);
            
            lodZero = TextureUtils.textureValidateDimensions(lodZero, size, true);
            // Halving only starts when both sides exceed lodZeroMinSize and stops once either side
            // reaches it. Assuming a validated 256x128 pixmap, min size 8 and minification 5, it
            // goes 128x64, 64x32, 32x16, 16x8, then breaks after four halvings.
            if( lodZero.getWidth() > lodZeroMinSize && lodZero.getHeight() > lodZeroMinSize )
                for( int i=0; i < lodZeroMinification; ++i )
                {
                    // Reads the static lodZeroDefaultGamma at call time rather than taking a
                    // parameter.
                    lodZero = TextureUtils.textureResizeHalf(lodZero, lodZeroDefaultGamma);
                    if( lodZero.getWidth() <= lodZeroMinSize || lodZero.getHeight() <= lodZeroMinSize )
                        break;
                }
            return lodZero;
        }

        public static Pixmap prepareLodZero(String src, float size, int lodZeroMinification, int lodZeroMinSize, boolean pma)
        {
            // The pixmap is read from the named file through File.open.
            return prepareLodZero(new Pixmap(File.open(src)), size, lodZeroMinification, lodZeroMinSize, pma);
        }
        
        /** Uses the current script file as the source image. */
        public static Pixmap prepareLodZero(float size, int lodZeroMinification, int lodZeroMinSize, boolean pma)
        {
            return prepareLodZero(File.getCurrentScript(), size, lodZeroMinification, lodZeroMinSize, pma);
        }
        
        public Hints(
                float size
                )
        {
            // The short constructors fill in straight-alpha blending, no provider, no mipmapping
            // and the current static defaults. They chain to a form that opens
            // File.getCurrentScript() as an image, so they only work where that names a readable
            // image. Width and height of 0 are later replaced by that image's size.
            this(size, false, null, 0, 0, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false,
                    tDefaultGCTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }

        public Hints(
                float size, float tGarbageTime
                )
        {
            this(size, false, null, 0, 0, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false,
                    tGarbageTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }
        
        public Hints(
                float size,
                boolean pma,
                int srcBlendFunc,
                int destBlendFunc
                )
        {
            this(size, pma, null, 0, 0, srcBlendFunc, destBlendFunc, false,
                    Texture.tDefaultGCTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }
        
        public Hints(
                float size,
                boolean pma,
                Provider provider,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime
                )
        {
            this(size, pma, provider, 0, 0, srcBlendFunc, destBlendFunc, useMipMapping,
                    tGarbageTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }

        /**
         * Width and height are passed as 0 so the final dimensions come from the current script's
         * image.
         */
        public Hints(
                float size,
                boolean pma,
                Provider provider,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime,
                int lodZeroMinification,
                int lodZeroMinSize
                )
        {
            this(
                    new Pixmap(File.open(File.getCurrentScript())),
                    size, pma, provider, 0, 0, srcBlendFunc, destBlendFunc, useMipMapping,
                    tGarbageTime,
                    lodZeroMinification, lodZeroMinSize
                    );
        }

        public Hints(
                float size,
                int width, int height
                )
        {
            this(size, false, null, width, height, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false,
                    tDefaultGCTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }

        public Hints(
                float size,
                int width, int height,
                float tGarbageTime
                )
        {
            this(size, false, null, width, height, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false,
                    tGarbageTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }
        
        public Hints(
                float size,
                boolean pma,
                int width, int height,
                int srcBlendFunc,
                int destBlendFunc
                )
        {
            this(size, pma, null, width, height, srcBlendFunc, destBlendFunc, false,
                    tDefaultGCTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }
        
        public Hints(
                float size,
                boolean pma,
                Provider provider,
                int width, int height,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime
                )
        {
            this(size, pma, provider, width, height, srcBlendFunc, destBlendFunc, useMipMapping,
                    tGarbageTime,
                    lodZeroDefaultMinification, lodZeroDefaultMinSize
                    );
        }

        /**
         * Like the constructor above but keeps explicit width and height; it still reads the
         * current script's image for the crop and lodZero.
         */
        public Hints(
                float size,
                boolean pma,
                Provider provider,
                int width, int height,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime,
                int lodZeroMinification,
                int lodZeroMinSize
                )
        {
            this(
                    new Pixmap(File.open(File.getCurrentScript())),
                    size, pma, provider, width, height, srcBlendFunc, destBlendFunc, useMipMapping,
                    tGarbageTime,
                    lodZeroMinification, lodZeroMinSize
                    );
        }
        
        /** Crops the pixmap and prepares its lodZero; width and height default to the pixmap's size when zero. */
        public Hints(
                Pixmap pixmap,
                float size,
                boolean pma,
                Provider provider,
                int width, int height,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime,
                int lodZeroMinification,
                int lodZeroMinSize
                )
        {
            // If either side is 0, both come from the pixmap; width 0 with height 300 still takes
            // both from the pixmap.
            if( width == 0 || height == 0 )
            {
                width = pixmap.getWidth();
                height = pixmap.getHeight();
            }
            // Crop and transform are computed on the uncropped pixmap, but lodZero is built from
            // the cropped pixels, so empty borders don't waste lodZero resolution.
            TextureUtils.Crop crop = TextureUtils.calculateCrop(pixmap);
            TextureUtils.CropTransform cropTransform = TextureUtils.calculateCropTransform(pixmap, crop);
            Pixmap lodZero = prepareLodZero(crop.apply(pixmap), size, lodZeroMinification, lodZeroMinSize, pma);
            this.size = size;
            this.pma = pma;
            this.provider = provider;
            this.width = width;
            this.height = height;
            // Float division, so 300x200 gives 0.6667 rather than 0.
            this.length = (float)height / width;
            this.srcBlendFunc = srcBlendFunc;
            this.destBlendFunc = destBlendFunc;
            this.useMipMapping = useMipMapping;
            this.tGarbageTime = tGarbageTime;
            
            this.lodZero = lodZero;
            this.cropTransform = cropTransform;
        }
        
        /**
         * Stores values as given, with no crop or lodZero preparation; the deserializer uses it so
         * stored data is not processed again. Width 0 makes length Infinity, or NaN when height is
         * also 0, rather than throwing.
         */
        public Hints(
                float size,
                boolean pma,
                Provider provider,
                int width, int height,
                int srcBlendFunc,
                int destBlendFunc,
                boolean useMipMapping,
                float tGarbageTime,
                Pixmap lodZero,
                TextureUtils.CropTransform cropTransform
                )
        {
            this.size = size;
            this.pma = pma;
            this.provider = provider;
            this.width = width;
            this.height = height;
            this.length = (float)height / width;
            this.srcBlendFunc = srcBlendFunc;
            this.destBlendFunc = destBlendFunc;
            this.useMipMapping = useMipMapping;
            this.tGarbageTime = tGarbageTime;
            
            this.lodZero = lodZero;
            this.cropTransform = cropTransform;
        }

        
        /**
         * File format:
         * size (float)
         * pma (boolean)
         * provider (object/class)
         * width (int.nf)
         * height (int.nf)
         * srcBlendFunc (int.nf)
         * destBlendFunc (int.nf)
         * useMipMapping (boolean)
         * tGarbageTime (float)
         * lodZero (Pixmap or null)
         * cropTransform (CropTransform or null)
         */
        public static class KryoSerializer extends Serializer<Hints>
        {
            @Override
            public Hints read(Kryo kryo, Input input, Class<Hints> type)
            {
                // An id is reserved before nested objects are read, and the finished Hints is
                // handed to File.finishObjectInCreation with that id; the two calls must bracket
                // the whole read.
                final int id = File.referenceObjectInCreation(kryo);
                final float size = input.readFloat();
                final boolean pma = input.readBoolean();
                final Provider provider = (Provider) kryo.readClassAndObject(input);
                // Read order must match write() exactly. These are Kryo variable-length ints tuned
                // for non-negative values, so negatives still work but take more bytes.
                final int width = input.readInt(true), height = input.readInt(true), srcBlendFunc = input.readInt(true), destBlendFunc = input.readInt(true);
                final boolean useMipMapping = input.readBoolean();
                final float tGarbageTime = input.readFloat();
                // Both trailing objects may be null, matching writeObjectOrNull in write().
                Pixmap lodZero = kryo.readObjectOrNull(input, Pixmap.class);
                TextureUtils.CropTransform cropTransform = kryo.readObjectOrNull(input, TextureUtils.CropTransform.class);
                
                return File.finishObjectInCreation(kryo, id, 
                        new Hints(size, pma, provider, width, height, srcBlendFunc, destBlendFunc, useMipMapping, tGarbageTime, lodZero, cropTransform));
            }

            @Override
            public void write(Kryo kryo, Output output, Hints hints)
            {
                output.writeFloat(hints.size);
                output.writeBoolean(hints.pma);
                // The class is written along with the object so any Provider implementation, or
                // null, can be restored.
                kryo.writeClassAndObject(output, hints.provider);
                output.writeInt(hints.width, true);
                output.writeInt(hints.height, true);
                output.writeInt(hints.srcBlendFunc, true);
                output.writeInt(hints.destBlendFunc, true);
                output.writeBoolean(hints.useMipMapping);
                output.writeFloat(hints.tGarbageTime);
                kryo.writeObjectOrNull(output, hints.lodZero, Pixmap.class);
                kryo.writeObjectOrNull(output, hints.cropTransform, TextureUtils.CropTransform.class);
            }
        }
    }

    /**
     * Factory used by load() when a Hints names a provider; the texture it returns is cached by
     * the Texture constructor, since every subclass must go through it.
     */
    public interface Provider
    {
        public Texture create(String name, Hints hints);
    }
    
    /** Default minification filter */
    static public com.badlogic.gdx.graphics.Texture.TextureFilter defaultMinFilter = com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;

    /** Default magnification filter */
    static public com.badlogic.gdx.graphics.Texture.TextureFilter defaultMagFilter = com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;

    /** Width of the screen for texture calculations */
    static public int screenWidth = 512;

    /** Quality used for texture bit reduction */
    static public int textureBitReductionQuality = 15;
    
    /** Maximum texture size supported by the hardware */
    static public int hardwareMaxTextureSize = 1024;
    
    /** Maximum texture size */
    static public int maxTextureSize = 1024;
    
    /** Gain threshold for resolution downsampling */
    static public float resolutionDownsamplingGainThreshold = 0.5f;
    
    /** Amount of time to wait before texture flushing */
    static public float tDefaultGCTime = 5.0f;
    
    /** Texture streaming bandwidth */
    static public int textureStreamingBandwidth = 64;
    
    /** Number of times to shrink down lodZero before storing */
    static public int lodZeroDefaultMinification = 5;
    
    /** Standard minimum resolution to optimize for lodZero before active texture loading */
    static public int lodZeroDefaultMinSize = 8;
    
    /** Gamma to add when down sampling the lodZero texture */
    static public float lodZeroDefaultGamma = 1.0f;
    
    /** How much time it takes to transition from lodZero to real texture */
    static public float tLodZeroTransition = 0.1f;

    /** Name of the hints file looked up in parent directories when a texture has no hints of its own */
    static public String inferredHintsFile = "defaultTextureHints";

    /** Sets Texture's static properties to their defaults. */
    static void reset()
    {
        // Field initializers run before the static block calls this method, so these values (and
        // screenWidth from Gdx) replace the initial ones at class load. hardwareMaxTextureSize and
        // maxTextureSize are not touched here.
        defaultMinFilter = com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
        defaultMagFilter = com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
        
        // Class initialization therefore needs Gdx.graphics to be set.
        screenWidth = Gdx.graphics.getWidth();
        
        textureBitReductionQuality = 15;
        
        resolutionDownsamplingGainThreshold = 0.5f;
        
        // Changes global Pixmap state, affecting every later pixmap draw, including the halving
        // done for lodZero.
        Pixmap.setBlending(Pixmap.Blending.None);
        Pixmap.setFilter(Pixmap.Filter.BiLinear);
        
        tDefaultGCTime = 5.0f;
        
        textureStreamingBandwidth = 64;
        
        lodZeroDefaultMinification = 5;
        
        lodZeroDefaultMinSize = 8;
        
        tLodZeroTransition = 0.1f;
        
        lodZeroDefaultGamma = 1.0f;
        
        inferredHintsFile = "defaultTextureHints";
    }

    /**
     * Unloads all cached textures and their LODZero. Call this if the client's GL context may have become invalidated (context switches on desktop, etc).
     */
    public static void invalidateTextures()
    {
        // Textures stay in the cache after this, so a later ensureLoaded() or bindLODZero()
        // rebuilds their GL objects.
        Texture[] textures = cache.list();
        for( Texture texture : textures )
        {
            texture.unload();
            texture.releaseLODZero();
        }
    }

    /**
     * Determines which textures are no longer needed and discards them.
     */
    public static void performGC()
    {
        Texture[] textures = cache.list();
        float now = Sys.getTime();
        for( Texture texture : textures )
        {
            // Textures that are not loaded are skipped, so unload() only runs on loaded ones.
            if( !texture.isLoaded() )
                continue;
            // With tGarbageTime 5, last use at 10.0 and now at 15.5, the interval 5.5 exceeds 5
            // and the texture unloads; exactly 5.0 would not. An unused texture's tLastUsed of -1
            // makes the interval large.
            float interval = now - texture.tLastUsed;
            if( interval > texture.hints.tGarbageTime )
                texture.unload();
        }
    }
    
    /**
     * Returns the texture's own hints if present; otherwise searches parent directories, nearest
     * first, for inferredHintsFile. It returns null only when neither exists.
     */
    public static Hints getHints(String src)
    {
        Hints hints = File.getHints(src, Hints.class, false);
        if( hints == null )
        {
            // infer hints from the nearest parent directory that has default hints
            if( !src.startsWith("/") )
                src = "/" + src;
            String[] s = src.split("/");

            // For "textures/ui/button.png" the parts are "", "textures", "ui", "button.png". i
            // runs 2, 1, 0, giving "/textures/ui/defaultTextureHints", then
            // "/textures/defaultTextureHints", then "/defaultTextureHints".
            for( int i=s.length-2; i >= 0; --i )
            {
                String hintPath = s[0];
                for( int j=1; j <= i; ++j )
                    hintPath += "/" + s[j];
                hintPath += "/" + inferredHintsFile;


                Hints subDirHints = File.getHints(hintPath, Hints.class, false);
                if( subDirHints != null )
                {
                    Pixmap pixmap = new Pixmap(File.open(src));
                    // Inherits blending, pma, mipmapping and GC time from the directory hints.
                    // Provider is null and lodZero settings come from the current defaults, while
                    // the size comes from this image.
                    hints = new Hints(pixmap, subDirHints.size, subDirHints.pma, null, pixmap.getWidth(), pixmap.getHeight(), subDirHints.srcBlendFunc, subDirHints.destBlendFunc, subDirHints.useMipMapping
                            , subDirHints.tGarbageTime, lodZeroDefaultMinification, lodZeroDefaultMinSize);
                    // The inferred hints are saved under src, so the directory search and image
                    // processing are done once per texture.
                    File.saveHints(src, hints);
                    return hints;
                }
            }
            
            return null;
        }
        else
            return hints;
    }
    
    /** Caches textures */
    final static Cache<Texture> cache;

    static
    {
        reset();
        // Anonymous subclass hooking cache lifecycle events: on release every texture is
        // force-released and the cache cleared; on recreation the same happens and static defaults
        // are reset.
        cache = new Cache<Texture>(Texture.class)
        {
            @SuppressWarnings("synthetic-access")
            @Override
            protected void cacheReleased()
            {
                for( Texture texture : list() )
                    texture.release(true);
                clear();
            }
            
            @SuppressWarnings("synthetic-access")
            @Override
            protected void cacheRecreated()
            {
                cacheReleased();
                Texture.reset();
            }
        };
    }

    /**
     * Returns the cached texture with the given name, or creates it from its hints.
     * @param name the name of the texture (used to cache and reuse textures)
     */
    public static Texture load(String name)
    {
        // A cache hit is returned as is; neither path loads pixels or updates tLastUsed, which is
        // left to ensureLoaded(), bind() and subclasses.
        Texture t = cache.get(name);
        if( t == null )
        {
            Hints hints = getHints(name);
            // Fails loudly rather than returning null when no hints exist or can be inferred.
            if( hints == null )
                throw new RuntimeException("Texture hints not found and could not be inferred: " + name);
            
            if( hints.provider != null )
                t = hints.provider.create(name, hints);
            else
                t = new IndependentTexture(name, hints);
        }

        return t;
    }

    /**
     * GL texture built lazily from hints.lodZero by bindLODZero and disposed by releaseLODZero.
     */
    protected com.badlogic.gdx.graphics.Texture lodZeroTexture = null;
    
    /**
     * -1 means no transition is running; otherwise it holds the Sys.getTime() when the first
     * transitionLODZero call happened.
     */
    float tTransitionStarted = -1;
    
    /**
     * Returns the blend factor from LODZero to the real texture. The first call starts the transition;
     * once it has completed, LODZero is released.
     */
    public float transitionLODZero()
    {
        // Without a lodZero texture the real texture is shown fully, so alpha stays 1.
        float alpha = 1.0f;
        if( lodZeroTexture != null )
        {
            if( tTransitionStarted == -1 )
            {
                tTransitionStarted = Sys.getTime();
                // The first call returns 0 so the frame shows only lodZero.
                alpha = 0;
            }else
            {
                float tDelta = Sys.getTime() - tTransitionStarted;
                // Progress only advances when the method is called again. With tLodZeroTransition
                // 0.1, a call 0.05s after the start returns 0.5. Past 0.1s, lodZero is released
                // and 1 is returned.
                if( tDelta > tLodZeroTransition )
                {
                    // clean up
                    tTransitionStarted = -1;
                    releaseLODZero();
                }
                else
                    alpha = tDelta / tLodZeroTransition;
            }
        }
        return alpha;
    }
    
    /**
     * Binds LODZero, or the real texture if no LODZero is available
     */
    public void bindLODZero()
    {
        if( lodZeroTexture == null )
        {
            // With no lodZero pixmap the real texture is loaded synchronously and bound, and no
            // lodZeroTexture is created.
            if( hints.lodZero == null )
            {
                ensureLoaded();
                bind();
                return;
            }
            lodZeroTexture = new com.badlogic.gdx.graphics.Texture(hints.lodZero);
            // Uses the default filters current at first bind; later changes to the defaults do not
            // affect it.
            lodZeroTexture.setFilter(defaultMinFilter, defaultMagFilter);
        }
        lodZeroTexture.bind();
    }
    
    /**
     * Cleans up LODZero
     */
    public void releaseLODZero()
    {
        // Only the GL texture is disposed; hints.lodZero stays so bindLODZero can upload it again.
        if( lodZeroTexture != null )
        {
            lodZeroTexture.dispose();
            lodZeroTexture = null;
        }
    }
    
    /**
     * Shared with the cache lookup and provider; never reassigned.
     */
    public final Hints hints;

    /** Name of the Texture, used as its cache key */
    public final String filename;

    /** Time of last use in seconds (see Sys.getTime()) */
    public float tLastUsed = -1.0f;

    public abstract void setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter minFilter, com.badlogic.gdx.graphics.Texture.TextureFilter magFilter);

    /**
     * A null name leaves the texture uncached, so release() skips the cache and always unloads.
     */
    protected Texture(String name, Hints hints)
    {
        this.filename = name;
        this.hints = hints;
        if( name != null )
            cache.remember(this, name);
    }

    public abstract void applyUV(Mesh mesh);
    
    public void release(boolean force)
    {
        // When cache.release reports false, a forced release removes the entry and continues,
        // while a normal release returns without unloading anything.
        if( filename != null )
            if( !cache.release(filename) )
                if( force )
                    cache.forget(filename);
                else
                    return;
        releaseLODZero();
        unload();
    }
    
    public void release()
    {
        release(false);
    }

    /**
     * Binds the texture.
     * @return true if the texture can be bound
     */
    public abstract boolean bind();

    @Override
    public abstract boolean isLoaded();

    @Override
    public abstract void ensureLoaded();

     /** Load the texture */
    @Override
    public abstract void load();

    public abstract void unload();

    /**
     * Format: width, height and the Pixmap.Format ordinal as varints, then the raw pixel bytes.
     * The ordinal ties stored data to the enum's declaration order.
     */
    public static class PixmapKryoSerializer extends Serializer<Pixmap>
	{
		@Override
		public Pixmap read(Kryo kryo, Input input, Class<Pixmap> type)
		{
			// Creating a pixmap of the same size and format makes its buffer capacity match the
			// byte count written.
			Pixmap p = new Pixmap(input.readInt(true), input.readInt(true), Pixmap.Format.values()[input.readInt(true)]);
			ByteBuffer buffer = p.getPixels();
			((Buffer) buffer).position(0);
			int bytesToRead = buffer.capacity();
			byte[] copyBuffer = TextureJET.copyBuffer.get();
			// Copies through the shared copy buffer in chunks; with a 10000-byte image and a
			// 4096-byte buffer it reads 4096, 4096, then 1808.
			for( int i=0; i < bytesToRead; )
			{
				int write = bytesToRead - i;
				if( write > copyBuffer.length )
					write = copyBuffer.length;
				input.readBytes(copyBuffer, 0, write);
				buffer.put(copyBuffer, 0, write);
				i += write;
			}
			((Buffer) buffer).position(0);
			return p;
		}

		@Override
		public void write(Kryo kryo, Output output, Pixmap p)
		{
			output.writeInt(p.getWidth(), true);
			output.writeInt(p.getHeight(), true);
			output.writeInt(p.getFormat().ordinal(), true);
			ByteBuffer buffer = p.getPixels();
			((Buffer) buffer).position(0);
			int bytesToWrite = buffer.capacity();
			((Buffer) buffer).limit(bytesToWrite);
			// Allocates a full copy of the pixels on each write.
			byte[] arr = new byte[bytesToWrite];
			buffer.get(arr);
			output.writeBytes(arr, 0, bytesToWrite);
			((Buffer) buffer).position(0);
		}
	}

    /**
     * File format:
     * filename (string)
     */
    public static class KryoSerializer<T extends Texture> extends Serializer<T>
    {
        /**
         * Only the filename is stored, so reading goes through Texture.load and yields the cached
         * instance or a new one built from the current hints, not the serialized state.
         */
        @Override
        public T read(Kryo kryo, Input input, Class<T> type)
        {
            String filename = input.readString();
            return (T) Texture.load(filename);
        }

        @Override
        public void write(Kryo kryo, Output output, T t)
        {
            output.writeString(t.filename);
        }
    }
}
