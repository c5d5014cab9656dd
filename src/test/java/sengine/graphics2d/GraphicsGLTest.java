package sengine.graphics2d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sengine.File;
import sengine.Processor;
import sengine.Sys;
import sengine.ui.TextBox;

/** Fonts, text boxes and grouped textures in a real GL window (under Xvfb in CI), without the game. */
public class GraphicsGLTest
{
	@Test
	public void fontsTextBoxesAndGroupedTextures() throws Exception
	{
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.useGL20 = true;
		config.width = 200;
		config.height = 100;
		config.forceExit = false;
		new LwjglApplication(new ApplicationAdapter() { }, config);
		FutureTask<Void> checks = new FutureTask<Void>(() -> {
			// A forced release of a default font lets the next one load afresh.
			Font released = new Font();
			released.release(true);
			assertNotSame(released.font, new Font().font);

			// The widest line is shortened first, whichever line it is.
			Font font = new Font("mainui/bunny");
			assertFalse(font.wrap("a b\nccc ddd eee fff", 100).contains("ccc ddd eee fff"));

			TextBox box = new TextBox(null, null, font, Font.Alignment.RIGHT, Font.HAlignment.TOP, "text", 0.5f);
			assertSame(Font.Alignment.RIGHT, box.align);
			assertSame(Font.HAlignment.TOP, box.verticalAlign);

			// A packed file of two layers for a group of one source, with no LOD zero at all.
			Sys.processor = new Processor();
			File.saveHints("grouped/a.png", new Texture.Hints(1, false, null, 4, 4, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false, 5, null, null));
			Pixmap layer = new Pixmap(4, 4, Pixmap.Format.RGBA8888);
			TextureJET.save(File.openCache("grouped.jet"), new Pixmap[] { layer, layer }, 64);
			Texture texture = GroupedTextures.load("grouped.jet", new String[] { "grouped/a.png" }, null, null).create("grouped/a.png", null);
			texture.bindLODZero();
			assertTrue(texture.isLoaded());
			texture.unload();
			assertFalse(texture.isLoaded());
			return null;
		});
		Gdx.app.postRunnable(checks);
		try
		{
			checks.get(30, TimeUnit.SECONDS);
		}
		finally
		{
			Gdx.app.exit();
		}
	}
}
