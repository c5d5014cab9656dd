package sengine.graphics2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.SharedLibraryLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sengine.utils.FragmentsOptimizer;

/** Pixmaps need only libGDX's native library, no GL. */
public class TextureUtilsTest
{
	static Application app;
	static Files files;
	static Graphics graphics;

	@BeforeClass
	public static void setUp()
	{
		new SharedLibraryLoader().load("gdx");
		app = Gdx.app;
		files = Gdx.files;
		graphics = Gdx.graphics;
		Gdx.app = null;		// meshes without GL register under whatever app is set
		Gdx.files = new LwjglFiles();
		// Texture's statics read the screen width; no window is needed for that.
		Gdx.graphics = (Graphics)Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] { Graphics.class },
				new InvocationHandler()
				{
					@Override
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						return 100;		// only getWidth() is asked
					}
				});
		Texture.reset();
	}

	@AfterClass
	public static void tearDown()
	{
		Gdx.app = app;
		Gdx.files = files;
		Gdx.graphics = graphics;
	}

	static Pixmap image(int width, int height, int rgba)
	{
		Pixmap p = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		p.setColor(rgba);
		p.fill();
		return p;
	}

	@Test
	public void cropKeepsATransparentMarginAndMapsUVsOntoIt()
	{
		Pixmap p = image(10, 8, 0);
		p.setColor(0xff000080);
		p.fillRectangle(3, 2, 3, 3);		// x 3..5, y 2..4
		p.drawPixel(4, 3, 0x00ff00ff);
		TextureUtils.Crop crop = TextureUtils.calculateCrop(p);
		TextureUtils.CropTransform transform = TextureUtils.calculateCropTransform(p, crop);
		Pixmap cropped = crop.apply(p);
		assertEquals(5, cropped.getWidth());
		assertEquals(5, cropped.getHeight());
		assertEquals(0x00ff00ff, cropped.getPixel(2, 2));
		assertEquals(0, cropped.getPixel(0, 0));

		// The quad's corners fall outside the crop; the centre of pixel 4, 3 lands on the centre of
		// the cropped pixel 2, 2.
		Mesh mesh = new Mesh(2, GL10.GL_TRIANGLE_STRIP, true);
		mesh.u[0] = 0;
		mesh.v[0] = 1;
		mesh.u[1] = 4.5f / 10;
		mesh.v[1] = 3.5f / 8;
		transform.apply(mesh);
		assertEquals(-0.4f, mesh.vertices[mesh.indexU(0)], 1e-6f);
		assertEquals(1.4f, mesh.vertices[mesh.indexV(0)], 1e-6f);
		assertEquals(2.5f / 5, mesh.vertices[mesh.indexU(1)], 1e-6f);
		assertEquals(2.5f / 5, mesh.vertices[mesh.indexV(1)], 1e-6f);
		assertEquals(0, mesh.u[0], 0);

		// content up to the edges: nothing to crop
		Pixmap opaque = image(4, 3, 0x102030ff);
		TextureUtils.Crop none = TextureUtils.calculateCrop(opaque);
		assertNull(TextureUtils.calculateCropTransform(opaque, none));
		assertSame(opaque, none.apply(opaque));
		// nothing visible at all
		assertEquals(1, TextureUtils.calculateCrop(image(4, 3, 0)).apply(image(4, 3, 0)).getWidth());
	}

	@Test
	public void validateDimensionsScalesToScreenSizeWithinLimits()
	{
		// 0.5 of a 100 pixel screen: 200x100 becomes 50x25
		Pixmap p = TextureUtils.textureValidateDimensions(image(200, 100, 0xffffffff), 0.5f, true);
		assertEquals(50, p.getWidth());
		assertEquals(25, p.getHeight());
		// 80 of 100 pixels wide saves only 36% of the pixels: below the gain threshold, kept
		Pixmap small = image(100, 50, 0xffffffff);
		assertSame(small, TextureUtils.textureValidateDimensions(small, 0.8f, true));
		// never scaled up
		assertSame(small, TextureUtils.textureValidateDimensions(small, 3, true));
		// the size limit holds even where the screen size alone would keep more
		int max = Texture.maxTextureSize;
		Texture.maxTextureSize = 64;
		try
		{
			p = TextureUtils.textureValidateDimensions(image(200, 100, 0xffffffff), 1, true);
			assertEquals(64, p.getWidth());
			assertEquals(32, p.getHeight());
		}
		finally
		{
			Texture.maxTextureSize = max;
		}

		// A transparent outer ring stays fully transparent, so UVs clamped to the edge show
		// nothing.
		Pixmap ringed = image(40, 40, 0);
		ringed.setColor(0xff0000ff);
		ringed.fillRectangle(1, 1, 38, 38);
		p = TextureUtils.textureValidateDimensions(ringed, 0.25f, true);
		assertEquals(25, p.getWidth());
		for( int i=0; i < 25; i++ )
		{
			assertEquals(0, p.getPixel(i, 0) & 0xff);
			assertEquals(0, p.getPixel(i, 24) & 0xff);
			assertEquals(0, p.getPixel(0, i) & 0xff);
			assertEquals(0, p.getPixel(24, i) & 0xff);
		}
		assertEquals(0xff0000ff, p.getPixel(12, 12));
	}

	@Test
	public void optimizeBitformatPremultipliesAndQuantizes()
	{
		Pixmap rgb = new Pixmap(2, 1, Pixmap.Format.RGB888);
		rgb.drawPixel(0, 0, 0x6433ccff);		// 100, 51, 204
		Pixmap p = TextureUtils.textureOptimizeBitformat(rgb, false, 15);
		assertEquals(Pixmap.Format.RGBA8888, p.getFormat());
		// 16 levels, multiples of 17: 100 rounds to 102, 51 and 204 stay
		assertEquals(0x6633ccff, p.getPixel(0, 0));

		Pixmap translucent = image(1, 1, 0xff803333);		// alpha 51 = 0.2
		assertEquals(0x331a0a33, TextureUtils.textureOptimizeBitformat(translucent, true, 255).getPixel(0, 0));
		translucent = image(1, 1, 0xff803333);
		assertEquals(0x33221133, TextureUtils.textureOptimizeBitformat(translucent, true, 15).getPixel(0, 0));
	}

	@Test
	public void resizeHalfAveragesBlocksWithGamma()
	{
		Pixmap p = image(5, 3, 0x000000ff);
		p.drawPixel(0, 0, 0xff0000ff);
		p.drawPixel(1, 0, 0xff0000ff);
		p.drawPixel(2, 0, 0xffffff00);
		Pixmap half = TextureUtils.textureResizeHalf(p, 1);
		assertEquals(2, half.getWidth());
		assertEquals(1, half.getHeight());
		assertEquals(0x800000ff, half.getPixel(0, 0));		// two of four red
		assertEquals(0x404040bf, half.getPixel(1, 0));		// one white of alpha 0

		p = image(2, 2, 0x000000ff);
		p.drawPixel(0, 0, 0xffffffff);
		p.drawPixel(1, 1, 0xffffffff);
		// gamma 2: sqrt((1 + 1) / 4) = 0.707
		assertEquals(0xb4b4b4ff, TextureUtils.textureResizeHalf(p, 2).getPixel(0, 0));
	}

	@Test
	public void jetRoundTripOfLayersNotDividingIntoFragments() throws Exception
	{
		int[][] sizes = { { 150, 70 }, { 30, 20 } };		// 3x2 fragments of 64 (last 22x6), then 1
		Pixmap[] layers = new Pixmap[sizes.length];
		for( int l=0; l < layers.length; l++ )
		{
			// the second layer in a smaller format, read back as RGBA8888 all the same
			layers[l] = new Pixmap(sizes[l][0], sizes[l][1], l == 0 ? Pixmap.Format.RGBA8888 : Pixmap.Format.RGB888);
			for( int y=0; y < sizes[l][1]; y++ )
				for( int x=0; x < sizes[l][0]; x++ )
					layers[l].drawPixel(x, y, (x << 24) | (y << 16) | (l << 8) | (x * y & 0xff));
		}
		java.io.File file = java.io.File.createTempFile("roundtrip", ".jet");
		file.deleteOnExit();
		TextureJET.save(new FileHandle(file), layers, 64);

		TextureJET jet = new TextureJET(new FileHandle(file));
		Pixmap[] read = jet.createPixmaps();
		jet.loadFully(read);
		assertEquals(2, read.length);
		for( int l=0; l < layers.length; l++ )
		{
			assertEquals(sizes[l][0], read[l].getWidth());
			assertEquals(sizes[l][1], read[l].getHeight());
			for( int y=0; y < sizes[l][1]; y++ )
				for( int x=0; x < sizes[l][0]; x++ )
					assertEquals("layer " + l + " at " + x + "," + y, layers[l].getPixel(x, y), read[l].getPixel(x, y));
		}
	}

	@Test
	public void optimizerStoresAlikeFragmentsTogether()
	{
		byte[] dark = new byte[16], bright = new byte[16], darkish = new byte[16], brightish = new byte[8];
		java.util.Arrays.fill(bright, (byte)250);
		java.util.Arrays.fill(darkish, (byte)10);
		java.util.Arrays.fill(brightish, (byte)240);
		assertArrayEquals(new int[] { 0, 2, 3, 1 }, FragmentsOptimizer.optimize(new byte[][] { dark, bright, darkish, brightish }));
		assertEquals(0, FragmentsOptimizer.optimize(new byte[0][]).length);
	}
}
