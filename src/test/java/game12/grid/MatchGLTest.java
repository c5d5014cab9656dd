package game12.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import game12.Game;
import game12.gb.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts the real game in a window (under Xvfb in CI), presses play and plays one match's rules. */
public class MatchGLTest {
	final List<int[]> submitted = new ArrayList<int[]>();
	volatile boolean hostDestroyed = false;

	<T> T onGL(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	void waitFor(Callable<Boolean> condition, Runnable eachTry) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onGL(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (eachTry != null) Gdx.app.postRunnable(eachTry);
			Thread.sleep(200);
		}
	}

	@Test
	public void matchScoresLosesLivesAndKeepsBestScore() throws Exception {
		new java.io.File(Game.LOCAL_SAVE_FILE).delete();
		new java.io.File("optimized/" + Game.CACHED_FS_PATH).delete();
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.useGL20 = true;
		config.width = 1000;
		config.height = 600;
		config.forceExit = false;
		final Game game = new Game(new Game.MainActivity() {
			public void destroyed() { hostDestroyed = true; Gdx.app.exit(); }
			public String getModPath() { return "game12-test-mods/"; }
			public void openLeaderboards() { }
			public void submitScore(int score, int level) { submitted.add(new int[] { score, level }); }
		});
		new LwjglApplication(game, config);
		Thread.sleep(500);

		// Splash, then the front menu: a click on the play button in the middle starts the map.
		waitFor(() -> Debug.grid != null && Debug.grid.map != null, () -> {
			Gdx.input.getInputProcessor().touchDown(500, 300, 0, 0);
			Gdx.input.getInputProcessor().touchUp(500, 300, 0, 0);
		});
		final GridMap map = onGL(() -> Debug.grid.map);
		waitFor(() -> map.getLevel() == 1, null);
		assertEquals(3, (int) onGL(() -> map.life));
		// Decorations draw from copies that their animations may change.
		assertTrue(onGL(() -> map.bgObjects[0].mat.modifiable));

		// 60 points within the first window of 50 raise the multiplier to x2.
		onGL(() -> { map.addPoints(60); return null; });
		assertEquals(60, map.getScore());
		waitFor(() -> map.getMultiplier() == 2, null);

		// Two lost lives, then the third ends the game: the best score is saved and submitted.
		onGL(() -> { map.reduceLife(Debug.grid); map.reduceLife(Debug.grid); return null; });
		assertEquals(1, (int) onGL(() -> map.life));
		onGL(() -> { map.reduceLife(Debug.grid); return null; });
		assertEquals(0, map.getScore());
		assertEquals(3, (int) onGL(() -> map.life));
		assertEquals(1, map.getMultiplier());
		assertEquals(1, submitted.size());
		assertArrayEquals(new int[] { 60, 1 }, submitted.get(0));
		assertEquals(60, (int) onGL(() -> map.bestScore));

		// A lower score in the next game is not saved over the best one.
		onGL(() -> { game.updateHighScore(20, 1); return null; });
		assertEquals(1, submitted.size());
		assertEquals(60, new java.io.DataInputStream(Gdx.files.local(Game.LOCAL_SAVE_FILE).read()).readInt());

		// Quitting ends the application; the hints store is written on the way out.
		onGL(() -> { game.quit(); return null; });
		long end = System.currentTimeMillis() + 20000;
		while (!new java.io.File("optimized/" + Game.CACHED_FS_PATH).exists() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(hostDestroyed);
		assertTrue(new java.io.File("optimized/" + Game.CACHED_FS_PATH).exists());
	}
}
