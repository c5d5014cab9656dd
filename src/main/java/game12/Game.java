/*
 * Glue between the engine base class and the hosting platform. The constructor publishes the
 * instance in the static game field. created() reads whitespace-separated startup commands from
 * commandlines.txt and then starts Debug. destroyed() clears that field and, on desktop, saves the
 * file system cache that load() reads back. The high score is kept in a field and as one int in a
 * local save file; updateHighScore reads the file lazily, writes any strictly higher score and
 * passes it to the platform.
 */
package game12;

import bsh.Interpreter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import game12.gb.Debug;
import game12.grid.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import sengine.File;
import sengine.Sys;

public class Game extends Sys {
	static final String TAG = "Game";
	public static Game game = null;
	public static Interpreter mainScript = null;
	public final static String CACHED_FS_PATH = "cached.fs";
	public final static String LOCAL_SAVE_FILE = "save.sav";
	
	/**
	 * Callbacks supplied by the hosting platform, to which Game forwards quit, leaderboard and
	 * score requests.
	 */
	public static interface MainActivity {
		public void destroyed();
		public String getModPath();
		public void openLeaderboards();
		public void submitScore(int score, int level);
	}
	
	final MainActivity activity;
	/**
	 * Best score known so far; 0 also means it has not been read from the save file yet, see
	 * updateHighScore.
	 */
	int highScore = 0;
	
	public Game(MainActivity activity) {
		this.activity = activity;
		Game.game = this;
	}
	
	/**
	 * Applies tokens in order. Commands that take arguments pre-increment c to consume them, so
	 * the loop resumes after them. Example: "-optimizedDirectory temp cache" reads location temp
	 * and path cache, sets a temporary directory and skips both tokens.
	 */
	static void parseCommandLines(String[] commands, String modPath) {
		for (int c = 0; c < commands.length; c++) {
			String command = commands[c];
			
			if (command.contentEquals("-overrideBigFile")) {
				debug(TAG, "Command line: Override enabled");
				File.externalOverridePath = modPath;
				File.allowExternalOverride = true;
			} else if (command.contentEquals("-debug")) {
				debug(TAG, "Command line: Debug logging enabled");
				Gdx.app.setLogLevel(Application.LOG_DEBUG);
			} else if (command.contentEquals("-console")) {
				debug(TAG, "Command line: Console enabled");
			} else if (command.contentEquals("-optimizedDirectory")) {
				String location = commands[++c];
				String path = commands[++c];
				if (location.contentEquals("external")) {
					debug(TAG, "Command line: Using external optimized directory: " + path);
					File.optimizedCacheDir = Gdx.files.external(modPath + path);
				} else if (location.contentEquals("temp")) {
					debug(TAG, "Command line: Using temporary optimized directory: " + path);
					File.optimizedCacheDir = FileHandle.tempDirectory(path);
				} else {
					debug(TAG, "Command line: Unknown optimized directory command: " + location + " " + path);
				}
			} else if (command.contentEquals("-run")) {
				final String path = commands[++c];
				debug(TAG, "Command line: Executing script: " + path);
				File.run(path);
			} else if (command.contentEquals("-loadFS")) {
				final String path = commands[++c];
				debug(TAG, "Command line: Loading FS: " + path);
				File.loadFS(path);
			} else {
				debug(TAG, "Command line: Unknown command: " + command);
			}
		}
	}
	
	/**
	 * Debug.load() uses the grid created in Debug.run(), so this only works once created() has
	 * run.
	 */
	public static void load(final Grid grid) {
		// Desktop loads the cache only if an earlier shutdown saved it; other platforms always
		// load it.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			if (File.existsFS(CACHED_FS_PATH))
				File.loadFS(CACHED_FS_PATH);
		}
		else {
			File.loadFS(CACHED_FS_PATH);
		}
		
		Debug.load();
	}
	
	@Override
	protected void created() {
		// Reading load command lines:
		FileHandle commandLines = Gdx.files.external(activity.getModPath() + "commandlines.txt");
		// The external file wins whenever it exists or external override is already on; otherwise
		// the bundled internal copy is read. Splitting on whitespace runs means leading whitespace
		// yields an empty first token, which is logged as unknown.
		if (!File.allowExternalOverride && !commandLines.exists())
			parseCommandLines(Gdx.files.internal("commandlines.txt").readString().split("\\s+"), activity.getModPath());
		else
			parseCommandLines(commandLines.readString().split("\\s+"), activity.getModPath());  // Commands from external overrule.
		
		Debug.run();
	}
	
	public void quit() {
		this.activity.destroyed();
	}
	
	@Override
	protected void destroyed() {
		Game.game = null;
	
		// Writes the cache that load() reads back on the next desktop start.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			File.expandAllFS();
			File.saveFS(CACHED_FS_PATH);
		}
	}
	
	public void openLeaderboards() {
		this.activity.openLeaderboards();
	}
	
	/**
	 * Reads one int from the local save file into the field and returns the field.
	 */
	public int getHighScore() {
		try {
			final FileHandle f = Gdx.files.local(LOCAL_SAVE_FILE);
			try (final DataInputStream s = new DataInputStream(f.read())) {
				// The field changes only on a successful read; a missing or short file leaves the
				// previous value, which is 0 at first.
				highScore = s.readInt();
			}
		}
		catch (Exception e) {
			debug(TAG, "Failed to read high score: " + LOCAL_SAVE_FILE);
		}
		
		return highScore;
	}
	
	public void updateHighScore(int score, int level) {
		// Lazy read that repeats while the known best is 0, so a saved 0 is read again on every
		// call.
		if (this.highScore == 0)
			this.getHighScore();
		
		// Only strictly higher scores count. Example: best 120 and score 150 writes 150 and
		// submits; score 120 changes nothing.
		if (score > this.highScore) {
			this.highScore = score;
			
			try {
				final FileHandle f = Gdx.files.local(LOCAL_SAVE_FILE);
				// false makes the write replace the file, which holds a single int.
				try (final DataOutputStream s = new DataOutputStream(f.write(false))) {
					s.writeInt(this.highScore);
				}
			}
			catch (Exception e) {
				debug(TAG, "Failed to write high score: " + LOCAL_SAVE_FILE);
			}
			
			// Submission happens even when saving failed, because the catch only logs.
			this.activity.submitScore(score, level);
		}
	}
}
