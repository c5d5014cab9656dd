package sengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bsh.BshMethod;
import bsh.NameSpace;
import bsh.This;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sengine.animation.Animation;
import sengine.animation.NullAnim;
import sengine.animation.ScaleAnim;
import sengine.animation.SequenceAnim;
import sengine.audio.Audio;
import sengine.audio.SoundsSet;
import sengine.calc.ConstantGraph;
import sengine.graphics2d.Texture;
import sengine.utils.Compiler;

/**
 * Lookup order, paths, the FS round trip and scripts, without GL. The override root is a fresh
 * folder in external storage (the home folder), the optimized folder a fresh temporary one.
 */
public class FileTest {
	FileHandle root;
	Files files;
	Graphics graphics;
	FileHandle cacheDir;

	/** A sound that records which one played, so a decoded set shows its members. */
	public static class Beep extends Audio.Sound {
		static int played = 0;
		public int id;

		public Beep() {
		}

		public Beep(int id) {
			this.id = id;
		}

		@Override
		protected Stream createStream(boolean loop, float volume, float pitch, float pan) {
			played = id;
			return null;
		}
	}

	/** Hints that hold each other: the pair is a cycle. */
	public static class Node {
		public Node next;
	}

	@Before
	public void setUp() throws Exception {
		files = Gdx.files;
		graphics = Gdx.graphics;
		Gdx.files = new LwjglFiles();
		// Every FS names the texture classes, and Texture's initializer reads the screen width
		// and sets Pixmap options: a screen stand-in and the natives, no GL.
		GdxNativesLoader.load();
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
				new Class<?>[] { Graphics.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return 512;
					}
				});
		Path home = Paths.get(System.getProperty("user.home"));
		String name = home.relativize(java.nio.file.Files.createTempDirectory(home, "filetest")).toString();
		root = Gdx.files.external(name);
		File.externalOverridePath = name + "/";
		File.allowExternalOverride = false;
		cacheDir = File.optimizedCacheDir;
		File.optimizedCacheDir = FileHandle.tempDirectory("filetest");
		File.lookups.clear();
		File.flushFS();
	}

	@After
	public void tearDown() {
		root.deleteDirectory();
		File.optimizedCacheDir.deleteDirectory();
		File.optimizedCacheDir = cacheDir;
		File.externalOverridePath = "";
		File.allowExternalOverride = false;
		File.lookups.clear();
		File.flushFS();
		Gdx.files = files;
		Gdx.graphics = graphics;
	}

	@Test
	public void lookupOrderAndPaths() {
		String path = "filetest/a.txt";
		assertEquals("internal", File.open(path).readString());
		assertNull(File.open("filetest/missing.txt", false));
		try {
			File.open("/filetest/missing.txt");
			fail("A missing file must throw");
		} catch (RuntimeException e) {
		}

		File.openCache("/" + path).writeString("cache", false);
		// Remembered until forgotten, under either form of the path.
		assertEquals("internal", File.open(path).readString());
		File.forget("/" + path);
		assertEquals("cache", File.open("/" + path).readString());

		root.child(path).writeString("override", false);
		File.forget(path);
		assertEquals("cache", File.open(path).readString());
		File.allowExternalOverride = true;
		File.forget(path);
		assertEquals("override", File.open(path).readString());

		assertEquals("ogg", File.getExtension("sounds/a.b/hit.ogg"));
		assertEquals("", File.getExtension("sounds/a.b/hit"));
		assertEquals("sounds/a.b/hit.mp3", File.changeExtension("sounds/a.b/hit.ogg", ".mp3"));
	}

	@Test
	public void fsRoundTrip() {
		File.saveHints("/anims/seq", new SequenceAnim(new Animation[] {
				new NullAnim(1f), new ScaleAnim(3f, new ConstantGraph(2f, 1f)) }));
		File.saveHints("anims/seq", new Texture.Hints(0.5f, true, null, 64, 32,
				GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA, false, 5f, null, null));
		File.saveHints("sounds/set", new SoundsSet(new Audio.Sound[] { new Beep(7) }));
		Node node = new Node();
		node.next = new Node();
		node.next.next = node;
		File.saveHints("nodes/cycle", node);
		File.saveFS("/test.fs");

		File.flushFS();
		assertNull(File.getHints("anims/seq", SequenceAnim.class, false));
		assertTrue(File.existsFS("test.fs"));
		Texture.Hints kept = new Texture.Hints(1f, false, null, 8, 8, 0, 0, false, 1f, null, null);
		File.saveHints("anims/seq", kept);
		File.loadFS("test.fs");

		// The sequence is built from its decoded animations, so their lengths add up.
		assertEquals(4f, File.getHints("anims/seq", SequenceAnim.class).length, 0f);
		// Hints in memory win over the file's.
		assertSame(kept, File.getHints("/anims/seq", Texture.Hints.class));

		// As at exit and the next start: "sounds/set" was never asked for before the save.
		File.expandAllFS();
		File.saveFS("test.fs");
		File.flushFS();
		File.loadFS("test.fs");
		assertEquals(8, File.getHints("anims/seq", Texture.Hints.class).width);
		node = File.getHints("nodes/cycle", Node.class);
		assertSame(node, node.next.next);
		File.getHints("sounds/set", SoundsSet.class).play();
		assertEquals(7, Beep.played);
		try {
			File.getHints("sounds/none", SoundsSet.class);
			fail("Missing hints must throw");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void scriptsRun() {
		// A classpath script about filetest/a.txt reads it through getCurrentScript.
		assertEquals("internal", File.run("/filetest/a.txt.bsh"));
		assertNull(File.getCurrentScript());
		assertNull(File.getHints("filetest/a.txt", String.class, false));
		File.run("filetest/a.txt.bsh", true, false);
		assertEquals("internal", File.getHints("filetest/a.txt", String.class));

		File.openCache("bad.bsh").writeString("throw new Exception(\"bad\");", false);
		try {
			File.run("bad.bsh");
			fail("A failing script must throw");
		} catch (RuntimeException e) {
		}
		assertNull(File.getCurrentScript());

		// A scripted object without an interpreter of its own (as one decoded) answers through
		// the default one: the assignment needs an interpreter.
		NameSpace ns = new NameSpace(File.defaultInterpreter.getNameSpace(), "path");
		try {
			File.defaultInterpreter.eval("getPath() { p = \"menus/front\"; return p; }", ns);
		} catch (bsh.EvalError e) {
			throw new RuntimeException(e);
		}
		assertEquals("menus/front", new Providers.BSHPath(ns.getThis(null)).getPath());
	}

	@Test
	public void compilerWritesAnFsThatLoads() {
		root.child("c/defaultTextureHints.hints").writeString("import sengine.graphics2d.Texture;\n"
				+ "new Texture.Hints(0.25f, false, null, 4, 4, 1, 771, false, 5f, null, null);", false);
		root.child("c/b.txt").writeString("b", false);
		root.child("c/b.txt.bsh").writeString("\"hint of \" + sengine.File.getCurrentScript();", false);
		root.child("c/menu.bsh").writeString("getPath() { return \"menus/quit\"; }\nreturn this;", false);
		root.child("c/drafts/d.txt").writeString("d", false);
		File.allowExternalOverride = true;
		// An override path written without its last slash.
		File.externalOverridePath = root.path();

		Compiler compiler = new Compiler();
		compiler.handlers.put(".hints", new Compiler.HintsHandler());
		compiler.handlers.put(".bsh", new Compiler.ScriptHandler());
		compiler.forbidden.add("c/drafts");
		compiler.compile("/c", "compiled.fs", true);
		assertEquals("b", File.optimizedCacheDir.child("c/b.txt").readString());
		assertFalse(File.optimizedCacheDir.child("c/drafts/d.txt").exists());

		// Loaded without the sources, as a shipped game does.
		File.allowExternalOverride = false;
		File.flushFS();
		File.lookups.clear();
		File.loadFS("compiled.fs");
		assertEquals(0.25f, File.getHints("/c/defaultTextureHints", Texture.Hints.class).size, 0f);
		assertEquals("hint of c/b.txt", File.getHints("c/b.txt", String.class));
		// The script about c/b.txt was inlined as its hints and does not ship; menu.bsh does.
		assertNull(File.getHints("c/b.txt.bsh", BshMethod.class, false));
		This menu = (This) File.run("c/menu.bsh");
		assertEquals("menus/quit", new Providers.BSHPath(menu).getPath());
	}
}
