package sengine.graphics2d;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The image steps of the texture pipeline: cropping transparent borders, scaling to the on-screen
 * size, reducing the bit depth and halving for lodZero. They run on loader threads and touch no GL.
 * Every function may dispose the pixmap it is given when it returns another one; callers always
 * continue with the returned pixmap. Scaling and copying go through Pixmap.drawPixmap and so use the
 * Pixmap-wide blending and filter that Texture.reset() sets (None, BiLinear).
 */
public class TextureUtils
{
	/**
	 * A rectangle of an image, in pixels from its top-left corner: the part that is not
	 * transparent, with one pixel of transparent margin where the image has room for it.
	 */
	public static class Crop
	{
		public final int x, y, width, height;

		Crop(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/** @return the cropped image, or p itself when the crop keeps all of it */
		public Pixmap apply(Pixmap p)
		{
			if( x == 0 && y == 0 && width == p.getWidth() && height == p.getHeight() )
				return p;
			Pixmap cropped = new Pixmap(width, height, p.getFormat());
			cropped.drawPixmap(p, x, y, width, height, 0, 0, width, height);
			p.dispose();
			return cropped;
		}
	}

	/**
	 * Maps the UVs of a mesh made for the whole image onto the cropped image:
	 * u' = u * scaleU + offsetU, v' = v * scaleV + offsetV. Parts of the mesh outside the crop get
	 * UVs outside 0..1, which clamp to the transparent margin the crop keeps.
	 */
	public static class CropTransform
	{
		float scaleU, offsetU, scaleV, offsetV;

		/** For Kryo's FieldSerializer */
		CropTransform()
		{
		}

		CropTransform(float scaleU, float offsetU, float scaleV, float offsetV)
		{
			this.scaleU = scaleU;
			this.offsetU = offsetU;
			this.scaleV = scaleV;
			this.offsetV = offsetV;
		}

		/** Writes the mesh's vertex UVs from its u and v, which stay as they are. */
		public void apply(Mesh mesh)
		{
			for( int i=0; i < mesh.numVertices; i++ )
			{
				mesh.vertices[mesh.indexU(i)] = mesh.u[i] * scaleU + offsetU;
				mesh.vertices[mesh.indexV(i)] = mesh.v[i] * scaleV + offsetV;
			}
		}
	}

	/**
	 * Finds the smallest rectangle holding every pixel with alpha above 0, widened by one pixel on
	 * each side that has room, so the crop's outer ring is transparent. A fully transparent image
	 * crops to its top-left pixel. The result depends only on the image.
	 */
	public static Crop calculateCrop(Pixmap p)
	{
		final int w = p.getWidth(), h = p.getHeight();
		int top = 0;
		while( top < h && isRowTransparent(p, top) )
			top++;
		if( top == h )
			return new Crop(0, 0, 1, 1);
		int bottom = h - 1;
		while( isRowTransparent(p, bottom) )
			bottom--;
		int left = 0;
		while( isColumnTransparent(p, left, top, bottom) )
			left++;
		int right = w - 1;
		while( isColumnTransparent(p, right, top, bottom) )
			right--;
		left = Math.max(0, left - 1);
		top = Math.max(0, top - 1);
		right = Math.min(w - 1, right + 1);
		bottom = Math.min(h - 1, bottom + 1);
		return new Crop(left, top, right - left + 1, bottom - top + 1);
	}

	/** @return null when the crop keeps the whole image, so meshes use their UVs as they are */
	public static CropTransform calculateCropTransform(Pixmap original, Crop crop)
	{
		final int w = original.getWidth(), h = original.getHeight();
		if( crop.x == 0 && crop.y == 0 && crop.width == w && crop.height == h )
			return null;
		return new CropTransform(
				(float)w / crop.width, -(float)crop.x / crop.width,
				(float)h / crop.height, -(float)crop.y / crop.height
				);
	}

	/**
	 * Converts to RGBA8888 (the format TextureJET reads back), premultiplies the colour by alpha if
	 * pma, and reduces every channel to quality + 1 evenly spaced levels, so 15 keeps 4 bits of
	 * each and 255 keeps everything. Fewer levels make the deflated file smaller.
	 */
	public static Pixmap textureOptimizeBitformat(Pixmap p, boolean pma, int quality)
	{
		p = toRGBA8888(p);
		if( !pma && quality >= 255 )
			return p;
		byte[] pixels = getBytes(p);
		for( int i=0; i < pixels.length; i += 4 )
		{
			int a = pixels[i + 3] & 0xff;
			for( int c=0; c < 4; c++ )
			{
				int value = pixels[i + c] & 0xff;
				if( pma && c < 3 )
					value = (value * a + 127) / 255;
				if( quality < 255 )
				{
					int level = (value * quality + 127) / 255;
					value = (level * 255 + quality / 2) / quality;
				}
				pixels[i + c] = (byte)value;
			}
		}
		putBytes(p, pixels);
		return p;
	}

	/**
	 * Scales the whole image down (keeping its aspect) so that no side exceeds the smaller of
	 * Texture.maxTextureSize and Texture.hardwareMaxTextureSize. If downsample, it is also scaled
	 * down to its on-screen width, size * Texture.screenWidth, when that saves at least
	 * Texture.resolutionDownsamplingGainThreshold of its pixels. The width compared is that of the
	 * image given, so a cropped image keeps at least the resolution it would have uncropped. Images
	 * are never scaled up. A side that was fully transparent stays so, so UVs clamped to the edge
	 * show nothing. A scaled image is RGBA8888.
	 */
	public static Pixmap textureValidateDimensions(Pixmap p, float size, boolean downsample)
	{
		final int w = p.getWidth(), h = p.getHeight();
		final int maxSize = Math.min(Texture.maxTextureSize, Texture.hardwareMaxTextureSize);
		float scale = 1;
		if( downsample )
		{
			float screenScale = size * Texture.screenWidth / w;
			if( screenScale < 1 && 1 - screenScale * screenScale >= Texture.resolutionDownsamplingGainThreshold )
				scale = screenScale;
		}
		float limit = (float)maxSize / Math.max(w, h);
		if( limit < scale )
			scale = limit;
		if( scale >= 1 )
			return p;
		final int tw = Math.max(1, Math.min(maxSize, Math.round(w * scale)));
		final int th = Math.max(1, Math.min(maxSize, Math.round(h * scale)));
		if( tw == w && th == h )
			return p;

		final boolean clearLeft = isColumnTransparent(p, 0, 0, h - 1);
		final boolean clearRight = isColumnTransparent(p, w - 1, 0, h - 1);
		final boolean clearTop = isRowTransparent(p, 0);
		final boolean clearBottom = isRowTransparent(p, h - 1);

		// Bilinear sampling only looks at 2x2 source pixels, so large reductions are halved with
		// a box filter first.
		while( p.getWidth() / 2 >= tw && p.getHeight() / 2 >= th )
			p = textureResizeHalf(p, 1);
		if( p.getWidth() != tw || p.getHeight() != th )
		{
			Pixmap scaled = new Pixmap(tw, th, Pixmap.Format.RGBA8888);
			scaled.drawPixmap(p, 0, 0, p.getWidth(), p.getHeight(), 0, 0, tw, th);
			p.dispose();
			p = scaled;
		}

		byte[] pixels = getBytes(p);
		for( int y=0; y < th; y++ )
			for( int x=0; x < tw; x++ )
				if( (clearLeft && x == 0) || (clearRight && x == tw - 1) || (clearTop && y == 0) || (clearBottom && y == th - 1) )
					for( int c=0; c < 4; c++ )
						pixels[(y * tw + x) * 4 + c] = 0;
		putBytes(p, pixels);
		return p;
	}

	/**
	 * Halves the image to exactly (width / 2) x (height / 2), RGBA8888, each pixel the average of
	 * a 2x2 block. Colour is averaged as value^gamma and converted back, alpha linearly; gamma 1 is
	 * a plain average. With an odd side the last row or column is dropped.
	 */
	public static Pixmap textureResizeHalf(Pixmap p, float gamma)
	{
		p = toRGBA8888(p);
		final int sw = p.getWidth(), w = sw / 2, h = p.getHeight() / 2;
		final byte[] src = getBytes(p);
		final byte[] dst = new byte[w * h * 4];
		final float[] decode = new float[256];
		for( int i=0; i < 256; i++ )
			decode[i] = (float)Math.pow(i / 255.0, gamma);
		for( int y=0; y < h; y++ )
			for( int x=0; x < w; x++ )
			{
				final int s0 = ((2 * y) * sw + 2 * x) * 4, s1 = s0 + sw * 4, d = (y * w + x) * 4;
				for( int c=0; c < 3; c++ )
				{
					float sum = decode[src[s0 + c] & 0xff] + decode[src[s0 + 4 + c] & 0xff]
							+ decode[src[s1 + c] & 0xff] + decode[src[s1 + 4 + c] & 0xff];
					dst[d + c] = (byte)Math.round(Math.pow(sum / 4, 1.0 / gamma) * 255);
				}
				int alpha = (src[s0 + 3] & 0xff) + (src[s0 + 7] & 0xff) + (src[s1 + 3] & 0xff) + (src[s1 + 7] & 0xff);
				dst[d + 3] = (byte)((alpha + 2) / 4);
			}
		p.dispose();
		Pixmap half = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		putBytes(half, dst);
		return half;
	}

	/**
	 * Texture data for an empty texture whose storage is reserved and filled afterwards
	 * (TextureJET draws it fragment by fragment). Unmanaged, so it can be drawn to; nothing is
	 * uploaded when the texture is made. One instance serves every such texture.
	 */
	public static final TextureData manualTextureData = new TextureData()
	{
		@Override
		public TextureDataType getType()
		{
			return TextureDataType.Compressed;
		}

		@Override
		public boolean isPrepared()
		{
			return true;
		}

		@Override
		public void prepare()
		{
		}

		@Override
		public Pixmap consumePixmap()
		{
			throw new UnsupportedOperationException("Manual texture data holds no pixmap");
		}

		@Override
		public boolean disposePixmap()
		{
			return false;
		}

		@Override
		public void consumeCompressedData(int target)
		{
			// The storage is reserved by the creator with glTexImage2D.
		}

		@Override
		public int getWidth()
		{
			return 1;
		}

		@Override
		public int getHeight()
		{
			return 1;
		}

		@Override
		public Pixmap.Format getFormat()
		{
			return Pixmap.Format.RGBA8888;
		}

		@Override
		public boolean useMipMaps()
		{
			return false;
		}

		@Override
		public boolean isManaged()
		{
			return false;
		}
	};

	static boolean isRowTransparent(Pixmap p, int y)
	{
		for( int x=0, w = p.getWidth(); x < w; x++ )
			if( (p.getPixel(x, y) & 0xff) != 0 )
				return false;
		return true;
	}

	static boolean isColumnTransparent(Pixmap p, int x, int top, int bottom)
	{
		for( int y=top; y <= bottom; y++ )
			if( (p.getPixel(x, y) & 0xff) != 0 )
				return false;
		return true;
	}

	static Pixmap toRGBA8888(Pixmap p)
	{
		if( p.getFormat() == Pixmap.Format.RGBA8888 )
			return p;
		Pixmap converted = new Pixmap(p.getWidth(), p.getHeight(), Pixmap.Format.RGBA8888);
		converted.drawPixmap(p, 0, 0, p.getWidth(), p.getHeight(), 0, 0, p.getWidth(), p.getHeight());
		p.dispose();
		return converted;
	}

	static byte[] getBytes(Pixmap p)
	{
		ByteBuffer buffer = p.getPixels();
		((Buffer) buffer).clear();
		byte[] bytes = new byte[buffer.capacity()];
		buffer.get(bytes);
		((Buffer) buffer).position(0);
		return bytes;
	}

	static void putBytes(Pixmap p, byte[] bytes)
	{
		ByteBuffer buffer = p.getPixels();
		((Buffer) buffer).clear();
		buffer.put(bytes);
		((Buffer) buffer).position(0);
	}
}
