/*
 * Packs one or more images into a single file of fixed-size RGBA8888 tiles, then streams them back
 * into textures or pixmaps one tile per call. save cuts each image into size×size tiles, smaller
 * along the right and bottom edges. It then writes an uncompressed header, a tile order chosen by
 * FragmentsOptimizer, and all tile bytes deflated in that order. The file constructor reads the
 * same layout and uses the stored order to put each tile back at its layer and section. Callers
 * make destination surfaces with createTextures or createPixmaps, then call loadFragment
 * repeatedly or loadFully; these share the progress/layer cursor and dispose each tile once drawn.
 * The String constructors first build the file in the cache from source images when File.open
 * returns null.
 */
package sengine.graphics2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import sengine.File;
import sengine.Sys;
import sengine.utils.FragmentsOptimizer;

public class TextureJET {
    /**
     * The same string is passed to File.writeFourCC when saving and to File.enforceFourCC when
     * loading, so both sides must agree on it.
     */
    private static final String VERSION = "TextureJET20130109-1208";

    static final String TAG = "TextureJET";
    static final String extension = ".jet";

    static final int copyBufferSize = 4096;
    /**
     * Each thread gets its own scratch array, so loads on different threads never share it; the
     * constructor copies inflated tile bytes through it in chunks of at most 4096 bytes.
     */
    public static final ThreadLocal<byte[]> copyBuffer = new ThreadLocal<byte[]>() {
        @Override protected byte[] initialValue() {
            return new byte[copyBufferSize];
        }
    };

    /**
     * These set the width of each stored tile index: under 256 tiles an unsigned byte, under 65536
     * an unsigned short, otherwise an int. save and the constructor must pick the same width from
     * the same tile count.
     */
    static final int BYTE_CAPACITY = 256;
    static final int SHORT_CAPACITY = 65536;

    /**
     * Upload cursor shared by both loadFragment overloads: layer is the layer being filled and
     * progress is the next section in it. release moves layer past the end.
     */
    int progress=0, layer=0;

    public final int size;
    public final int layers;
    /**
     * fragments[layer][section] holds tiles in row-major order, with section = row*columns+col; an
     * entry becomes null once it has been drawn or released.
     */
    public final Pixmap fragments[][];
    public final int width[],  height[];
    public final int columns[], rows[];



    /**
     * Tile size must be positive. The caller keeps ownership of textures and disposes them; only
     * the temporary tile pixmaps are disposed here.
     */
    public static void save(FileHandle output, Pixmap[] textures, int size) {
        byte serializedFragments[][][] = new byte[textures.length][][];
        int rawTextureWidth[] = new int[textures.length];
        int rawTextureHeight[] = new int[textures.length];
        // Cut the textures into smaller chunks
        for(int i=0; i<textures.length; i++) {
            Pixmap texture = textures[i];
            int texWidth = rawTextureWidth[i] = texture.getWidth();
            int texHeight = rawTextureHeight[i] = texture.getHeight();
            // For example, width 300 with size 128 gives columns 2+1 = 3 and endingWidth 44, so
            // the tiles are 128, 128 and 44 wide; width 256 gives 2 columns, both 128 wide.
            int endingWidth = (texWidth%size == 0) ? size : texWidth%size;
            int endingHeight = (texHeight%size == 0) ? size : texHeight%size;
            int rows = (texHeight/size)+((texHeight%size==0)?0:1);
            int columns = (texWidth/size)+((texWidth%size==0)?0:1);

            // Newly save it to small chunks
            byte[][] serialized = new byte[columns*rows][];
            for(int j=0; j<serialized.length; j++) {
                // Sections run row-major: with 3 columns and size 128, j=4 is col 1, row 1, and
                // its origin is (128,128).
                int col = j%columns;
                int row = j/columns;

                int x = col*size;
                int y = row*size;

                int fragmentWidth = (col == columns-1) ? endingWidth : size;
                int fragmentHeight = (row == rows-1) ? endingHeight : size;

                // `size` must be positive. Fragments are stored as RGBA8888, the format the reader
                // rebuilds, whatever the format of the saved pixmaps.
                Pixmap fragment = new Pixmap(fragmentWidth, fragmentHeight, Pixmap.Format.RGBA8888);
                fragment.drawPixmap(texture, x, y, fragmentWidth, fragmentHeight, 0, 0, fragmentWidth, fragmentHeight); // Draw the relevant section of the texture

                ByteBuffer pixels = fragment.getPixels();
                pixels.position(0);
                // The whole buffer is copied. The reader fills an equally sized RGBA8888 pixmap
                // with the same number of bytes, which keeps tile boundaries in the stream
                // aligned.
                int fragmentCapacity = pixels.capacity();
                pixels.limit(fragmentCapacity);
                serialized[j] = new byte[fragmentCapacity];
                pixels.get(serialized[j]);

                fragment.dispose();
            }

            serializedFragments[i] = serialized;
        }

        // Linearize data for optimization (and store mapping)
        int count = 0;
        // linear concatenates layers in order, so a tile's linear index is its section plus the
        // tile counts of all earlier layers; the reader undoes this with its subtraction loop.
        for(int i=0; i<serializedFragments.length; i++) count += serializedFragments[i].length;
        byte[][] linear = new byte[count][];
        for(int i=0, pos=0; i<serializedFragments.length; i++) {
            for(int j=0; j<serializedFragments[i].length; j++)
                linear[pos++] = serializedFragments[i][j];
        }

        // Optimize fragment storage ordering
        int mapping[] = FragmentsOptimizer.optimize(linear);

        // Write out the result file
        DataOutputStream dos = new DataOutputStream(output.write(false));
        try {
            File.writeFourCC(dos, VERSION);

            // Header layout, as big-endian ints: tile size, layer count, then width and height for
            // each layer. It stays uncompressed so the reader can size its arrays before
            // inflating.
            dos.writeInt(size);
            dos.writeInt(serializedFragments.length);
            for(int i=0; i<serializedFragments.length; i++) {
                dos.writeInt(rawTextureWidth[i]);
                dos.writeInt(rawTextureHeight[i]);
            }
            // count is the total tile count, which the reader recomputes from the header to choose
            // the same index width.
            if(count < BYTE_CAPACITY) {
                for(int i=0; i<mapping.length; i++)
                    dos.writeByte(mapping[i]);
            } else if(count < SHORT_CAPACITY) {
                for(int i=0; i<mapping.length; i++)
                    dos.writeShort(mapping[i]);
            } else {
                for(int i=0; i<mapping.length; i++)
                    dos.writeInt(mapping[i]);
            }

            // Only tile bytes pass through the deflater, and it wraps dos, so the compressed data
            // follows the index table directly in the same file.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DataOutputStream dos_deflate = new DataOutputStream(new DeflaterOutputStream(dos, deflater));
            // Tiles are written in mapping order rather than layer order, so the reader looks up
            // each tile's destination from the index table.
            for(int i=0; i<mapping.length; i++)
                dos_deflate.write(linear[mapping[i]]);
            // Closing finishes the deflate stream and also closes the file stream underneath. A
            // deflater given to the stream is not ended by it.
            dos_deflate.close();
            // Ending the deflater releases its native zlib memory, which the stream's close leaves
            // in place.
            deflater.end();
        } catch(IOException e){
            throw new RuntimeException("Failed to write JET: "+output.name(), e);
        }
    }

    /**
     * Reads and decodes every tile into its own Pixmap at once; nothing is drawn to a destination
     * until loadFragment runs.
     */
    public TextureJET(FileHandle input) {
        Sys.debug(TAG,"Loading JET: "+input.path());

        // Parse header (not compressed)
        BufferedInputStream dis_raw = new BufferedInputStream(input.read());
        DataInputStream dis = new DataInputStream(dis_raw);
        try {
            File.enforceFourCC(dis, VERSION);

            size = dis.readInt();
            layers = dis.readInt();
            fragments = new Pixmap[layers][];
            width = new int[fragments.length];
            height = new int[fragments.length];

            int[] endingWidth = new int[fragments.length];
            int[] endingHeight = new int[fragments.length];
            columns = new int[fragments.length];
            rows = new int[fragments.length];
            int total = 0;
            for(int i=0; i<fragments.length; i++) {
                // Read size for layer
                width[i] = dis.readInt();
                height[i] = dis.readInt();

                // Compute layer properties
                endingWidth[i] = (width[i]%size == 0) ? size : width[i]%size;
                endingHeight[i] = (height[i]%size == 0) ? size : height[i]%size;
                columns[i] = (width[i]/size)+((width[i]%size==0)?0:1);
                rows[i] = (height[i]/size)+((height[i]%size==0)?0:1);
                fragments[i] = new Pixmap[columns[i]*rows[i]];
                total += fragments[i].length;
            }

            // Read linearized fragment mappings
            int[] linear = new int[total];
            // With an unchanged header, total equals save's count, so this branch picks the same
            // index width that was written.
            if(total < BYTE_CAPACITY) {
                for(int i=0; i<linear.length; i++)
                    linear[i] = dis.readUnsignedByte();
            } else if(total < SHORT_CAPACITY) {
                for(int i=0; i<linear.length; i++)
                    linear[i] = dis.readUnsignedShort();
            } else {
                for(int i=0; i<linear.length; i++)
                    linear[i] = dis.readInt();
            }

            // Recast input stream (decompression is applied here)
            dis = new DataInputStream(new InflaterInputStream(dis_raw));

            // Read texture fragments (sequentially following interleaved storage ordering)
            for(int pos=0; pos < total; pos++) {
                // Map linear (written) ordering to layer/section
                int layer = 0, section = linear[pos];
                while(section >= fragments[layer].length) {
                    section -= fragments[layer].length;
                    layer++;
                }

                // Decode layer/section to column/row and appropriate sizes
                int col = section%columns[layer];
                int row = section/columns[layer];
                int fragmentWidth = (col == columns[layer]-1) ? endingWidth[layer] : size;
                int fragmentHeight = (row == rows[layer]-1) ? endingHeight[layer] : size;

                // Read in (RGBA8888 32bit-per-pixel data)
                fragments[layer][section] = new Pixmap(fragmentWidth, fragmentHeight, Pixmap.Format.RGBA8888);
                ByteBuffer pixels = fragments[layer][section].getPixels();
                pixels.position(0);
                int fragmentCapacity = pixels.capacity();

                byte[] copyBuffer = TextureJET.copyBuffer.get();
                // readFully throws EOFException if the stream ends early; the catch below turns it
                // into a RuntimeException.
                for(int read=0; read<fragmentCapacity; ) {
                    int toread = fragmentCapacity - read;
                    if(toread > copyBuffer.length) toread = copyBuffer.length;
                    dis.readFully(copyBuffer, 0, toread);
                    pixels.put(copyBuffer, 0, toread);
                    read += toread;
                }
                // Rewinding lets later drawing read the pixel buffer from its start.
                pixels.position(0);
            }

            // Closing dis also closes the inflater stream and dis_raw. The finally block still
            // closes dis_raw when an exception skips this line.
            dis.close();
        } catch(IOException e) {
            throw new RuntimeException("Failed to read JET: "+input.path(), e);
        } finally {
            StreamUtils.closeQuietly(dis_raw);
        }
    }

    /**
     * Allocates one full-size GL texture per layer with no pixel data (null), to be filled by
     * loadFragment. Like all GL calls, this must run on the GL thread.
     */
    public com.badlogic.gdx.graphics.Texture[] createTextures() {
        com.badlogic.gdx.graphics.Texture[] result = new com.badlogic.gdx.graphics.Texture[fragments.length];
        for(int i=0; i<result.length; i++) {
            // Create a texture instance (surface allocation)
            com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(TextureUtils.manualTextureData);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
            Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, width[i], height[i], 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, null);
            // Re-applies the texture's current wrap modes to the newly bound GL object.
            texture.setWrap(texture.getUWrap(), texture.getVWrap());
            result[i] = texture;
        }
        // Un-bind for invalidation
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        return result;
    }

    /**
     * Full-size empty targets, one per layer; the caller owns and disposes them.
     */
    public Pixmap[] createPixmaps() {
        Pixmap[] result = new Pixmap[fragments.length];
        for(int i=0; i<result.length; i++) {
            // Allocate pixmap for all texture pieces
            result[i] = new Pixmap(width[i], height[i], Pixmap.Format.RGBA8888);
        }
        return result;
    }

    /**
     * Loops until loadFragment reports the last layer done. The array needs one entry per layer,
     * indexed by layer.
     */
    public void loadFully(com.badlogic.gdx.graphics.Texture[] textures) {
        while(!loadFragment(textures)) {}
    }

    public void loadFully(Pixmap[] pixmap) {
        while(!loadFragment(pixmap)) {}
    }

    /**
     * Disposes tiles not yet drawn. Setting layer to fragments.length makes any later loadFragment
     * log and return true instead of touching the removed tiles.
     */
    public void release() {
        for(int i=0; i<fragments.length; i++) {
            Pixmap[] layer = fragments[i];
            if(layer != null) {
                for(int j=0; j<layer.length; j++) {
                    if(layer[j] != null) {
                        layer[j].dispose();
                        layer[j] = null;
                    }
                }
                fragments[i] = null;
            }
        }
        layer = fragments.length;
    }

    /**
     * Draws one tile per call so the work can be spread over frames. Returns true once the last
     * tile of the last layer is drawn.
     */
    public boolean loadFragment(com.badlogic.gdx.graphics.Texture[] textures) {
        if(layer >= fragments.length) {
            Sys.debug(TAG,"Unexpected texture upload, fragments exhausted!");
            return true;
        }

        // Example: with 3 columns and size 128, progress 4 is drawn at x 128, y 128.
        int x = (progress%columns[layer])*size; // Translate position to texture coordinate
        int y = (progress/columns[layer])*size;

        textures[layer].draw(fragments[layer][progress], x, y); // Send fragment to texture surface
        fragments[layer][progress].dispose(); // Immediately release on-device resources
        fragments[layer][progress] = null; // Immediately release memory resources

        // Increment progress
        progress++;
        // After a layer's last section, the cursor moves to section 0 of the next layer.
        if(progress == fragments[layer].length) {
            progress = 0;
            layer++;
        }

        // If all layers have been loaded
        return (layer == fragments.length);
    }

    /**
     * Uses the same cursor as the texture overload, so mixing both on one instance continues from
     * the shared position.
     */
    public boolean loadFragment(Pixmap[] pixmaps) {
        if(layer >= fragments.length) {
            Sys.debug(TAG,"Unexpected texture upload, fragments exhausted!");
            return true;
        }

        int x = (progress%columns[layer])*size; // Translate position to texture coordinate
        int y = (progress/columns[layer])*size;

        // Edge tiles can be smaller than size, so the copy uses the tile's own dimensions.
        int fragWidth = fragments[layer][progress].getWidth();
        int fragHeight = fragments[layer][progress].getHeight();
        // Send fragment to texture surface
        pixmaps[layer].drawPixmap(
                fragments[layer][progress],
                0, 0,
                fragWidth, fragHeight,
                x, y,
                fragWidth, fragHeight
        );

        fragments[layer][progress].dispose();
        fragments[layer][progress] = null;

        // Increment progress
        progress++;
        if(progress == fragments[layer].length) {
            progress = 0;
            layer++;
        }

        // If all layers have been loaded
        return (layer == fragments.length);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    // Automation helpers                                                            //
    ///////////////////////////////////////////////////////////////////////////////////

    static FileHandle openOrConvertIfUnavailable(String imageId, String[] images, float onScreenSize, boolean premultipliedAlpha, int streamingBandwidth, int bitReductionQuality) {
        // A null result from File.open starts conversion; otherwise the existing file is returned
        // unchanged.
        FileHandle jet = File.open(imageId+extension, false);
        if(jet == null) {
            Pixmap[] pixmaps = new Pixmap[images.length];
            for(int i=0; i<pixmaps.length; i++) {
                Sys.debug(TAG,"Converting texture: "+images[i]);
                // Load the pixmap
                pixmaps[i] = new Pixmap(File.open(images[i]));

                // Crop out excess background
                TextureUtils.Crop crop = TextureUtils.calculateCrop(pixmaps[i]);
                pixmaps[i] = crop.apply(pixmaps[i]);

                // Scale in the bitmap for screen size
                pixmaps[i] = TextureUtils.textureValidateDimensions(pixmaps[i], onScreenSize, true);
                // And optimize bit format for memory
                pixmaps[i] = TextureUtils.textureOptimizeBitformat(pixmaps[i], premultipliedAlpha, bitReductionQuality);
            }
            // streamingBandwidth serves as the tile size, so it sets how many bytes each
            // loadFragment call moves.
            TextureJET.save(File.openCache(imageId+extension), pixmaps, streamingBandwidth);
            for(int i=0; i<pixmaps.length; i++) pixmaps[i].dispose();
            File.forget(imageId+extension); // Flush caches
            // Opened after forget, so the lookup finds the cache file just written.
            jet = File.open(imageId+extension);
        }
        return jet;
    }

    /**
     * Uses Texture's default tile size and bit-reduction quality, with the id itself as the only
     * source image.
     */
    public TextureJET(String imageId, float onScreenSize, boolean premultipliedAlpha) {
        this(imageId, new String[] {imageId}, onScreenSize, premultipliedAlpha, Texture.textureStreamingBandwidth, Texture.textureBitReductionQuality);
    }

    public TextureJET(String imageId, String[] images, float onScreenSize, boolean premultipliedAlpha) {
        this(imageId, images, onScreenSize, premultipliedAlpha, Texture.textureStreamingBandwidth, Texture.textureBitReductionQuality);
    }

    public TextureJET(String imageId, String[] images, float onScreenSize, boolean premultipliedAlpha, int streamingBandwidth, int bitReductionQuality) {
        this(openOrConvertIfUnavailable(imageId, images, onScreenSize, premultipliedAlpha, streamingBandwidth, bitReductionQuality));
    }
}
