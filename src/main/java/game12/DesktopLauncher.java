/*
 * Starts the game on the desktop in a 1000 by 600 LWJGL window and supplies its platform hooks:
 * exiting, the mod folder, and showing and submitting scores through a single Leaderboard.
 */
package game12;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import leaderboard.Leaderboard;

public class DesktopLauncher implements Game.MainActivity {
	final Leaderboard leaderboard = new Leaderboard();

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "game12";
		config.useGL20 = true;
		config.width = 1000;
		config.height = 600;
		// The launcher is passed to Game as its MainActivity, so Game's platform requests come
		// back to the methods below.
		new LwjglApplication(new Game(new DesktopLauncher()), config);
	}

	@Override
	public void destroyed() {
		Gdx.app.exit();		// Game.destroyed() runs on dispose
	}

	@Override
	public String getModPath() {
		return "game12/";		// under the user's home, Gdx.files.external's root on the desktop
	}

	@Override
	public void openLeaderboards() {
		leaderboard.show();
	}

	@Override
	public void submitScore(int score, int level) {
		leaderboard.submit(score, level);
	}
}
