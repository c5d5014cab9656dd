/*
 * Plays sounds and music through sengine's audio classes while libGDX's Audio and Application are
 * replaced by proxies that log each call into calls. Loading goes through those proxies, so the
 * sound files can be empty. The shared list lives across tests, so each test clears it before the
 * steps it checks.
 */
package sengine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

import sengine.File;

/**
 * Sounds and music against a recording stand-in for libGDX's audio, with sound files from a
 * temporary folder (File finds them through optimizedCacheDir).
 */
public class AudioTest {
	/** Every call on the stand-ins, as "name method args". */
	static final List<String> calls = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	static <T> T recorder(final Class<T> type, final String name) {
		// Builds a JDK dynamic proxy for the given interface. newSound and newMusic log the file's
		// name and hand back a further proxy named after that file, so a later play is logged as
		// "a.ogg play [...]".
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("newSound") || m.getName().equals("newMusic")) {
					String path = ((FileHandle) args[0]).name();
					calls.add(name + " " + m.getName() + " " + path);
					return recorder(m.getReturnType(), path);
				}
				// getType answers Desktop without adding a log entry.
				if (m.getName().equals("getType"))
					return Application.ApplicationType.Desktop;
				calls.add(name + " " + m.getName() + (args == null ? "" : " " + Arrays.toString(args)));
				Class<?> r = m.getReturnType();
				// A long result gets the current log size, so it is non-zero. A boolean result
				// gets false, and any other type gets null.
				return r == long.class ? Long.valueOf(calls.size()) : r == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@BeforeClass
	public static void setUpAudio() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("audiotest").toFile();
		for (String name : new String[] { "a.ogg", "b.ogg", "c.ogg", "d.ogg", "music.ogg" })
			new java.io.File(dir, name).createNewFile();
		dir.deleteOnExit();
		File.optimizedCacheDir = new FileHandle(dir);
		Gdx.audio = recorder(com.badlogic.gdx.Audio.class, "audio");
		Gdx.app = recorder(Application.class, "app");
	}

	@Test
	public void soundLoadsOncePlaysWithCallersVolumeAndPitchAndDoesNotStack() throws Exception {
		calls.clear();
		Sound a = Sound.load("a.ogg");
		// The second load returns the cached object, so newSound is logged only once.
		assertSame(a, Sound.load("a.ogg"));
		assertEquals(Arrays.asList("audio newSound a.ogg"), calls);
		// No stored hints: the default exclusive time.
		assertEquals(Audio.defaultExclusiveTime, a.exclusiveTime, 0);

		calls.clear();
		// The third argument, 0.0, is the pan that libGDX's play takes after volume and pitch.
		assertNotNull(a.play(0.5f, 1.2f));
		// Played again within the exclusive time: nothing more reaches libGDX.
		assertNull(a.play());
		assertEquals(Arrays.asList("a.ogg play [0.5, 1.2, 0.0]"), calls);

		// Sleeping 50 ms past the exclusive time lets the sound through again. Its play is logged
		// at index 1, after the first play, with the default volume and pitch of 1.
		Thread.sleep((long) (Audio.defaultExclusiveTime * 1000) + 50);
		a.play();
		assertEquals("a.ogg play [1.0, 1.0, 0.0]", calls.get(1));
	}

	@Test
	public void storedHintsRaiseTheExclusiveTime() {
		Audio.Hints hints = new Audio.Hints();
		hints.exclusiveTime = Audio.defaultExclusiveTime + 1;
		// No other test in this class loads b.ogg, so the hints saved here are the ones its load
		// reads.
		File.saveHints("b.ogg", hints);
		assertEquals(hints.exclusiveTime, Sound.load("b.ogg").exclusiveTime, 0);
	}

	@Test
	public void soundsSetPicksAmongItsMembers() {
		Sound c = Sound.load("c.ogg"), d = Sound.load("d.ogg");
		// An exclusive time of 0 keeps back-to-back plays from being dropped, so all 40 plays are
		// logged.
		c.exclusiveTime = d.exclusiveTime = 0;
		SoundsSet set = new SoundsSet(new Audio.Sound[] { c, d });
		calls.clear();
		for (int i = 0; i < 40; i++)
			set.play(1, 1);
		assertEquals(40, calls.size());
		assertTrue(calls.contains("c.ogg play [1.0, 1.0, 0.0]"));
		assertTrue(calls.contains("d.ogg play [1.0, 1.0, 0.0]"));
	}

	@Test
	public void musicLoopsAtMusicVolumeAndPausesAndResumes() {
		calls.clear();
		Audio.musicVolume = 0.25f;
		// The logged order is looping, then the volume from musicVolume, then play. Resuming shows
		// up as a second play.
		Audio.playMusic("music.ogg", true);
		Audio.pauseMusic();
		Audio.resumeMusic();
		assertEquals(Arrays.asList("audio newMusic music.ogg", "music.ogg setLooping [true]",
				"music.ogg setVolume [0.25]", "music.ogg play", "music.ogg pause", "music.ogg play"), calls);
	}
}
