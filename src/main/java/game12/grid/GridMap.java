/*
 * Runs one round of the game on a Grid: each process tick advances the level timer and the combo
 * multiplier window, steps the physics of every tracked MapObject against the net, the side walls,
 * the ground and the ceiling, and lets the spawners add objects once a level has started. render
 * clears to the current background colour and draws the background sprite, fading to the next one
 * during a transition. Touch handling grabs a MapObject, aims it by the drag direction and throws
 * it on release. A tap on the player UI, or the back key, pauses. reset() and gameOver() return
 * score, life, level and background to the state before level 1.
 */
package game12.grid;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GLCommon;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import sengine.Entity;
import sengine.Sys;
import sengine.Touchable;
import sengine.animation.Animation;
import sengine.audio.Audio;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SetSelector;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class GridMap extends Entity<Grid> implements Touchable<Grid> {
	static final String TAG = "GridMap";
	
	/**
	 * Callbacks to the owner. getBestScore is read on every reset, and onGameOver receives the
	 * 1-based level.
	 */
	public static interface Handler {
		public void onPaused(Grid grid, GridMap sender);
		public void onGameOver(Grid grid, GridMap sender, int score, int level);
		public int getBestScore(Grid grid, GridMap sender);
	}
	
	public Handler handler;
	
	public GridMap(Handler handler, Sprite[] bgSet, float[] bgR, float[] bgG, float[] bgB,
			float[] bgX, float[] bgY, float[] bgSize, int bgLevelInterval, Animation bgTransitionAnim,
			float yGravity, float xResistance, float xResistanceThreshold, Net net, BGObject[] bgObjects, 
			float normalNoteY, float tutorialNoteY, 
			float tLevelInterval, Note.Type levelNoteType, SetRandomizedSelector<Overlay.Type>[] levelTutorialNotes,
			Overlay.Type ballLossTutorialNote, Overlay.Type gameOverNoteType, Overlay.Type bestScoreNoteType, 
			SetSelector<MapObjectSpawner>[] spawners, 
			int[] scoreAssess, float[] tScoreAssessTimes, GridMapUI ui, Sprite[] playerMats,
			SetSelector<Audio.Sound> scoredSound, SetSelector<Audio.Sound> comboSound,
			SetSelector<Audio.Sound> lifeLostSound, Range effectSoundPitch, SetSelector<Audio.Sound> readySound,
			SetSelector<Audio.Sound> levelUpSound, SetSelector<Audio.Sound> gameOverSound) {
		
		this.handler = handler;
		
		this.bgSet = bgSet;
		this.bgR = bgR;
		this.bgG = bgG;
		this.bgB = bgB;
		this.bgX = bgX;
		this.bgY = bgY;
		this.bgSize = bgSize;
		this.bgLevelInterval = bgLevelInterval;
		// The running instance is stopped again by reset(), so no background fade plays until
		// setBackgroundLevel restarts it.
		this.bgTransitionAnim = bgTransitionAnim.start();
		
		this.yGravity = yGravity;
		this.xResistance = xResistance;
		this.xResistanceThreshold = xResistanceThreshold;
		
		this.net = net;
		this.bgObjects = bgObjects;
		
		this.normalNoteY = normalNoteY;
		this.tutorialNoteY = tutorialNoteY;
		this.tLevelInterval = tLevelInterval;
		this.levelNoteType = levelNoteType;
		this.levelTutorialNotes = levelTutorialNotes;
		this.ballLossTutorialNote = ballLossTutorialNote;
		this.gameOverNoteType = gameOverNoteType;
		this.bestScoreNoteType = bestScoreNoteType;
		
		this.spawners = spawners;
		// There is one spawner slot per selector, and each slot is filled at once so spawnObjects
		// never sees a null entry.
		currentSpawners = new MapObjectSpawner.Instance[spawners.length];
		for (int i = 0; i < currentSpawners.length; i++) {
			currentSpawners[i] = spawners[i].select().instantiate(this);
		}
		
		this.scoreAssess = scoreAssess;
		this.tScoreAssessTimes = tScoreAssessTimes;
		
		this.scoredSound = scoredSound;
		this.comboSound = comboSound;
		this.lifeLostSound = lifeLostSound;
		this.effectSoundPitch = effectSoundPitch;
		this.readySound = readySound;
		this.levelUpSound = levelUpSound;
		this.gameOverSound = gameOverSound;
		
		bgLayer.attach(this);
		fgLayer.attach(this);
		// The net lives inside the foreground group, not directly under this entity.
		net.attach(fgLayer);
		
		this.ui = ui;
		setPlayer(playerMats);
		ui.attach(this);
		
		mapLayer.attach(this);
		overlayLayer.attach(this);
		
		for (int i = 0; i < bgObjects.length; i++) {
			bgObjects[i].attach(bgLayer);
		}
		
		processEnabled = true;
		destroyed = true;
	}
	
	public int getScore() {
		return score;
	}
	
	public int getLevel() {
		// Reports a 1-based level, so it returns 0 before the first level has begun.
		return cLevel+1;
	}
	
	public final Group bgLayer = new Group(), fgLayer = new Group(),
			mapLayer = new Group(), overlayLayer = new Group();
	
	final ArrayList<MapObject> mapObjects = new ArrayList<MapObject>();
	
	/**
	 * MAX_VALUE means no level is pending. cLevel -1 means no level has started, and that gates
	 * both spawning in process and gameOver.
	 */
	float tLevelScheduled = Float.MAX_VALUE;
	int cLevel = -1;
	Overlay cNote = null;
	
	/**
	 * Returns to the pre-game state but schedules no level, so play only resumes after
	 * scheduleNextLevel is called. Old background sprites are released before the first one is
	 * instantiated again.
	 */
	public void reset(Grid grid) {
		cNote = null;
		cLevel = -1;
		tLevelScheduled = Float.MAX_VALUE;
		
		cTutorialNote = null;
		
		bgIndex = 0;
		if (bg != null) bg.release();
		bg = bgSet[0].instantiate();
		if (bgNext != null) bgNext.release();
		bgNext = null;
		bgIndexNext = 0;
		bgTransitionAnim.stop();
		
		scoreAssessLevel = 0;
		score = 0;
		scoreAssessed = 0;
		tScoreAssessScheduled = 0;
		
		life = ui.getPlayer().length;
		ui.setLife(life);
		
		bestScore = handler.getBestScore(grid, this);
		// With no stored best (0) the best-score note is suppressed. With a best of 120, reaching
		// 121 shows it once per game.
		bestScoreTriggered = (bestScore == 0);
		ui.setBestScore(bestScore);
		ui.setScore(0);
	}
	
	/**
	 * Only detaches each object. The list loses entries only through removeMapObject.
	 */
	public void clearMapObjects() {
		for (int i = 0; i < mapObjects.size(); i++) {
			mapObjects.get(i).detach();
		}
	}
	
	public void scheduleNextLevel(float t) {
		tLevelScheduled = t;
	}
	
	/**
	 * Does nothing while no level is running, so repeated calls after a reset are harmless. The
	 * score and level are reported before reset() zeroes them.
	 */
	public void gameOver(Grid grid) {
		if (cLevel != -1) {
			if (cNote != null) cNote.detach();
			cNote = new Overlay(gameOverNoteType, 0.5f, normalNoteY);
			cNote.attach(fgLayer);
			
			handler.onGameOver(grid, this, score, cLevel + 1);
			
			clearMapObjects();
			reset(grid);
			
			// This must follow reset(), which sets the schedule back to MAX_VALUE. The next game
			// then starts once the game-over note has finished.
			scheduleNextLevel(getRenderTime() + gameOverNoteType.lifeAnim.length);
			
			gameOverSound.select().play();
		}
	}
	
	Overlay cTutorialNote;
	
	/**
	 * Only one tutorial note is shown at a time. The previous one is detached only if it is still
	 * attached.
	 */
	public void showTutorialNote(Overlay.Type tutorialNoteType) {
		if (cTutorialNote != null && cTutorialNote.isAttached()) cTutorialNote.detach();
		cTutorialNote = new Overlay(tutorialNoteType, 0.5f, tutorialNoteY);
		cTutorialNote.attach(fgLayer);
	}
	
	public void increaseLevel() {
		cLevel++;
		
		if (cNote != null) cNote.detach();
		cNote = new Note(levelNoteType, 0.5f, normalNoteY,
					Integer.toString(cLevel+1));
		cNote.attach(fgLayer);
		
		SetRandomizedSelector<Overlay.Type> t;
		// Levels past the end of the table reuse the last entry. For example, with 3 entries,
		// cLevel 5 uses index 2.
		if (cLevel >= levelTutorialNotes.length) t = levelTutorialNotes[levelTutorialNotes.length - 1];
		else t = levelTutorialNotes[cLevel];
		
		showTutorialNote(t.select());
		
		for (int i = 0; i < currentSpawners.length; i++) {
			currentSpawners[i] = spawners[i].select().instantiate(this);
			// Fresh spawners wait half the level banner's length before producing anything.
			currentSpawners[i].delaySpawnTime(levelNoteType.lifeAnim.length / 2);
		}
		
		// The combo window is extended by the banner's length so it does not expire while the
		// banner plays.
		tScoreAssessScheduled += levelNoteType.lifeAnim.length;
		
		tLevelScheduled = getRenderTime() + tLevelInterval + levelNoteType.lifeAnim.length;
		
		if (cLevel == 0) readySound.select().play();
		else levelUpSound.select().play();
		
		// For example, with an interval of 3 the background advances at cLevel 3, 6, 9 and so on,
		// but never on the first level.
		if (cLevel > 0 && cLevel % bgLevelInterval == 0) increaseBackgroundLevel();
	}
	
	int score = 0, bestScore = 0;
	
	boolean bestScoreTriggered = false;
	
	/**
	 * A zero amount does nothing at all, not even the sound. Points also count toward the current
	 * combo window through scoreAssessed.
	 */
	public void addPoints(int points) {
		if (points == 0) return;
		score += points;
		scoreAssessed += points;
		ui.setScore(score);
		
		if (score > bestScore && !bestScoreTriggered) {
			if (cNote != null) cNote.detach();
			cNote = new Overlay(bestScoreNoteType, 0.5f, normalNoteY);
			cNote.attach(fgLayer);
			
			bestScoreTriggered = true;
			comboSound.select().play(1, effectSoundPitch.generate());
		} 
		
		scoredSound.select().play(1, effectSoundPitch.generate());
	}
	
	/**
	 * scoreAssessLevel indexes both the point thresholds in scoreAssess and the window lengths in
	 * tScoreAssessTimes. The multiplier shown is that level plus 1.
	 */
	int scoreAssessLevel = 0, scoreAssessed = 0;
	float tScoreAssessScheduled = 0;
	final int[] scoreAssess;
	final float[] tScoreAssessTimes;
	
	float tFlashInterval = 3.5f;
	
	public int getMultiplier() {
		return scoreAssessLevel + 1;
	}
	
	public void setPlayer(Sprite[] playerMats) {
		ui.setPlayer(playerMats);
		// Life equals the number of player sprites.
		life = playerMats.length;
	}
	
	/**
	 * Life never drops to 0 here: the call that would do so ends the game instead. With 3 sprites,
	 * the first loss (3 to 2) shows the ball-loss tutorial, 2 goes to 1, and the next call ends
	 * the game.
	 */
	public void reduceLife(Grid grid) {
		if (life == 1) {
			gameOver(grid);
		} else {
			if (life == ui.getPlayer().length) {
				showTutorialNote(ballLossTutorialNote);
			}
			life--;
			ui.setLife(life);
			lifeLostSound.select().play(1, effectSoundPitch.generate());
		}
	}
	
	public final GridMapUI ui;
	
	int life;
	
	final SetSelector<MapObjectSpawner>[] spawners;
	final MapObjectSpawner.Instance[] currentSpawners;
	
	public final SetSelector<Audio.Sound> scoredSound, comboSound,
						lifeLostSound, readySound, levelUpSound, gameOverSound;
	public final Range effectSoundPitch;
	
	@Override
	protected boolean recreate(Grid grid) {
		// The game registers for touch at index 0 before resetting state.
		grid.attachTouchable(this, 0);
		reset(grid);
		return true;
	}
	
	void spawnObjects(Grid grid, float renderTime) {
		for (int i = 0; i < currentSpawners.length; i++) {
			MapObjectSpawner.Instance spawner = currentSpawners[i];
			// A spawner that reports false is replaced by a new selection from the same slot's
			// selector.
			if (!spawner.spawn(grid, this, renderTime)) {
				currentSpawners[i] = spawners[i].select().instantiate(this);
			}
		}
	}
	
	public void addMapObject(Grid grid, final MapObject mapObject) {
		// The change is deferred to the grid's message queue, so the loops over mapObjects in
		// process and touchDown do not see the list change mid-iteration. Duplicate adds are
		// ignored.
		grid.postMessage(new Runnable() {
			public void run() {
				if (!mapObjects.contains(mapObject)) mapObjects.add(mapObject);
			}
		});
	}
	
	public void removeMapObject(Grid grid, final MapObject mapObject) {
		grid.postMessage(new Runnable() {
			public void run() {
				mapObjects.remove(mapObject);
			}
		});
	}
	
	protected void process(Grid grid, float renderTime) {
		// The comparison is strict, so a level fires on the first tick after the scheduled time.
		if (renderTime > tLevelScheduled) {
			increaseLevel();
		}
		
		// The window has expired, so the combo drops back to level 0 and a new window opens.
		// Because tScoreAssessScheduled starts at 0, this branch runs on the first tick.
		if (!(renderTime < tScoreAssessScheduled)) {
			for (int i = 0; i < bgObjects.length; i++) bgObjects[i].endCombo();
			scoreAssessed = 0;
			scoreAssessLevel = 0;
			ui.cancelMultiplier();
			tScoreAssessScheduled = tScoreAssessTimes[scoreAssessLevel] + renderTime;
		} else if (scoreAssessed >= scoreAssess[scoreAssessLevel]) {
			for (int i = 0; i < bgObjects.length; i++) bgObjects[i].increaseCombo();
			if (scoreAssessLevel < scoreAssess.length-1) {
				scoreAssessed = 0;
				// The level advances only if the UI accepted the step. The new window length then
				// uses whichever level resulted.
				if (ui.increaseMultiplier()) scoreAssessLevel++;
				else Sys.debug(TAG, "GridMapUI failed to increase multiplier: " + (scoreAssessLevel+1));
				tScoreAssessScheduled = tScoreAssessTimes[scoreAssessLevel] + renderTime;
				comboSound.select().play(1, effectSoundPitch.generate());
			}
		}
		
		for (int i = 0; i < mapObjects.size(); i++) {
			MapObject mapObject = mapObjects.get(i);
			
			// Keeps the position from before this step.
			mapObject.x2 = mapObject.x1;
			mapObject.y2 = mapObject.y1;
			
			if (mapObject.physicsEnabled) {
				
				// Gravity and resistance are fixed amounts per tick, not scaled by time. A
				// horizontal speed within the threshold is left unchanged.
				mapObject.ySpeed -= yGravity;
				if (mapObject.xSpeed > xResistanceThreshold) mapObject.xSpeed -= xResistance;
				else if (mapObject.xSpeed < -xResistanceThreshold) mapObject.xSpeed += xResistance;
				
				mapObject.x1 += mapObject.xSpeed;
				mapObject.y1 += mapObject.ySpeed;
				
				if (net.isColliding(mapObject.x1, mapObject.y1)) {
					mapObject.hitsNet(grid);
				}
				
				// Past the left edge, an object above lengthHint bounces off the wall, while one
				// at or below it has gone over the net. The sign checks stop the speed flipping
				// again on the next tick while the object is still outside.
				if (mapObject.x1 < 0) {
					if (mapObject.y1 > grid.lengthHint) {
						if (mapObject.xSpeed < 0) mapObject.xSpeed = -mapObject.xSpeed;
					} else {
						mapObject.hitsOverNet(grid);
					}
				} else if (mapObject.x1 > 1) {
					if (mapObject.xSpeed > 0) mapObject.xSpeed = -mapObject.xSpeed;
				}
				
				if (mapObject.y1 < 0) mapObject.hitsGround(grid);
				// Above lengthHint plus 0.2, upward speed is cancelled, but falling continues.
				if (mapObject.y1 > grid.lengthHint + 0.2f) {
					if (mapObject.ySpeed > 0) mapObject.ySpeed = 0;
				}
			}
		}
		
		if (cLevel != -1) spawnObjects(grid, renderTime);
	}
	
	float yGravity, xResistance, xResistanceThreshold;
	
	public final Net net;
	public final BGObject[] bgObjects;
	
	public final float normalNoteY;
	public final float tutorialNoteY;
	public final float tLevelInterval;
	public final Note.Type levelNoteType;
	public final SetRandomizedSelector<Overlay.Type>[] levelTutorialNotes;
	public final Overlay.Type ballLossTutorialNote, gameOverNoteType, bestScoreNoteType;
	
	public final Sprite[] bgSet;
	public final float[] bgR, bgG, bgB, bgX, bgY, bgSize;
	public final int bgLevelInterval;
	public final Animation.Instance bgTransitionAnim;
	
	int bgIndex, bgIndexNext;
	Sprite bg, bgNext;
	
	public void increaseBackgroundLevel() {
		// setBackgroundLevel subtracts one, so this targets bgIndex+1. For example, with 3
		// backgrounds and bgIndex 2, it passes 4, which becomes 3, and 3 mod 3 gives 0.
		setBackgroundLevel(bgIndex+2);
	}
	
	public void setBackgroundLevel(int bgLevel) {
		bgLevel--;
		// Levels are 1-based. Level 0 becomes -1, and its absolute value gives index 1.
		bgIndexNext = ((bgLevel < 0)?-bgLevel:bgLevel) % bgSet.length;
		// If a fade is still pending, its target becomes the current sprite at once and the
		// unfinished fade is dropped.
		if (bgNext != null) {
			bg.release();
			bg = bgNext;
		}
		bgNext = bgSet[bgIndexNext].instantiate();
		bgTransitionAnim.reset();
	}

	protected void render(Grid grid, float interpolation, float renderTime) {
		GLCommon gl = Gdx.gl;
		Matrix4 modelView = Matrices.modelView;
		
		if (bgTransitionAnim.isActive()) {
			// A false result marks the end of the fade: the next sprite becomes current and is
			// drawn statically below.
			if (bgTransitionAnim.update(getRenderDeltaTime())) {
				float progress = bgTransitionAnim.getProgress();
				// The clear colour blends linearly. At progress 0.25 it is 75% of the current
				// colour plus 25% of the next.
				float r = (1-progress)*bgR[bgIndex] + progress * bgR[bgIndexNext];
				float g = (1-progress)*bgG[bgIndex] + progress * bgG[bgIndexNext];
				float b = (1-progress)*bgB[bgIndex] + progress * bgB[bgIndexNext];
				gl.glClearColor(r, g, b, 0);
				gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);	
				
				// The push/pop keeps the old sprite's translate and scale from affecting the
				// incoming sprite.
				Matrices.push();
				modelView.translate(bgX[bgIndex], bgY[bgIndex], 0);
				modelView.scale(bgSize[bgIndex], bgSize[bgIndex], bgSize[bgIndex]);
				bg.render();
				Matrices.pop();
				
				modelView.translate(bgX[bgIndexNext], bgY[bgIndexNext], 0);
				modelView.scale(bgSize[bgIndexNext], bgSize[bgIndexNext], bgSize[bgIndexNext]);
				bgTransitionAnim.apply(bgNext);
				bgNext.render();
				
				// Skips the static draw while the fade is active.
				return;
			} else {
				bgIndex = bgIndexNext;
				bg.release();
				bg = bgNext;
				bgNext = null;
			}
		}
		gl.glClearColor(bgR[bgIndex], bgG[bgIndex], bgB[bgIndex], 0);
		gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
		
		modelView.translate(bgX[bgIndex], bgY[bgIndex], 0);
		modelView.scale(bgSize[bgIndex], bgSize[bgIndex], bgSize[bgIndex]);
		bg.render();
	}
	
	@Override
	protected void release(Grid grid) {
		if (bg != null) {
			bg.release();
			bg = null;
		}
		
		if (bgNext != null) {
			bgNext.release();
			bgNext = null;
		}
		
		grid.detachTouchable(this);
	}
	
	/**
	 * The world position where the grab started, used as the origin of the aim direction.
	 */
	float touchedX, touchedY;
	
	MapObject touchedObj = null;
	
	@Override
	public boolean touchDown(float x, float y, int pointer, Grid grid) {
		Camera camera = grid.getCamera();
		x += camera.position.x;
		y += camera.position.y;
		touchedX = x;
		touchedY = y;
		
		for (int i = 0; i < mapObjects.size(); i++) {
			MapObject mapObject = mapObjects.get(i);
			
			float dx = Math.abs(x - mapObject.x1), dy = Math.abs(y - mapObject.y1);
			
			if (dx > mapObject.touchRadius || dy > mapObject.touchRadius) continue;
			
			touchedObj = mapObject;
			touchedObj.touched(grid);
			return true;
		}
		
		return false;
	}
	
	void applyTouchAngle(Grid grid, float x, float y) {
		Camera camera = grid.getCamera();
		x += camera.position.x;
		y += camera.position.y;
		float dx = x-touchedX, dy = y-touchedY;
		// A drag with no vertical component leaves the previous aim, because atan(dx/dy) needs dy
		// non-zero. The result is in degrees: dx=1, dy=1 gives 45, and dx=1, dy=-1 gives
		// -45+180=135.
		if (dy != 0) {
			float angle = (float)(Math.atan(dx / dy)/(Math.PI/2) * 90);
			if (dy < 0) angle += 180;
			touchedObj.aimed(grid, angle);
		}
	}

	@Override
	public boolean touchMove(float x, float y, int pointer, Grid grid) {
		if (touchedObj != null) {
			applyTouchAngle(grid, x, y);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean touchUp(float x, float y, int pointer, Grid grid) {
		// With nothing grabbed, the release is checked against the player sprites in the UI and
		// pauses on a hit.
		if (touchedObj == null) {
			Camera camera = grid.getCamera();
			x += camera.position.x;
			y += camera.position.y;
			
			if (ui.checkTouchedPlayer(x, y)) {
				handler.onPaused(grid, this);
				return true;
			}
			
			return false;
		}
		
		// The release point sets the final aim before the throw, and the grab is then cleared.
		applyTouchAngle(grid, x, y);
		
		touchedObj.thrown(grid);
		touchedObj = null;
		
		return true;
	}

	@Override
	public boolean onBackPressed(Grid grid) {
		// The back key always pauses and is always consumed.
		handler.onPaused(grid, this);
		return true;
	}
}
