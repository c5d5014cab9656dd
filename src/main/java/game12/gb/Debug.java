/*
 * Builds the game's one playable map and its menus from fixed asset paths and tuning numbers, and
 * drives screen flow through the static grid. run() must come first because it creates that grid
 * and attaches the splash screen. After it come load(), which queues the front menu textures and
 * loads everything queued, and start(), which starts music and shows the front menu. createMap
 * assembles net, seat and foreground objects, flashes, sounds, backgrounds and tutorial overlays
 * into one GridMap. startBralevioMap swaps that map onto the grid. StandardHandler sends map pause
 * and game-over events to the quit menu and to Game's high score.
 */
package game12.gb;

import com.badlogic.gdx.math.collision.BoundingBox;

import game12.Game;
import game12.grid.BGObject;
import game12.grid.FlashEffect;
import game12.grid.Grid;
import game12.grid.GridMap;
import game12.grid.GridMapUI;
import game12.grid.MapObjectSpawner;
import game12.grid.Net;
import game12.grid.Note;
import game12.grid.Overlay;
import game12.menus.FrontMenu;
import game12.menus.QuitMenu;
import game12.menus.SplashScreen;
import game12.menus.TutorialMenu;

import sengine.Sys;
import sengine.animation.Animation;
import sengine.animation.FadeAnim;
import sengine.animation.NullAnim;
import sengine.animation.ScaleAnim;
import sengine.animation.SequenceAnim;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SetSelector;
import sengine.calc.SineGraph;
import sengine.graphics2d.Font;
import sengine.graphics2d.Sprite;

public class Debug {
	/**
	 * Map event handler: pausing opens the quit menu, game over offers the score to Game, and the
	 * best score is read from Game's save file.
	 */
	static class StandardHandler implements GridMap.Handler {
		@Override
		public void onPaused(final Grid grid, final GridMap map) {
			Debug.showQuitMenu();
		}

		@Override
		public void onGameOver(final Grid grid, final GridMap map, int score, int level) {
			// Relies on Game.game being set; Game clears it in destroyed().
			Game.game.updateHighScore(score, level);
		}

		@Override
		public int getBestScore(final Grid grid, final GridMap map) {
			return Game.game.getHighScore();
		}
	}
	
	/**
	 * Shared root for every screen here; null until run().
	 */
	public static Grid grid;
	/**
	 * Passed to the Grid in run() and used as the top reference for the background Y in createMap.
	 */
	public static final float length = 0.6f;
	
	/**
	 * Queued for the front menu in load(), showQuitMenu() and showFrontMenu().
	 */
	public final static String frontMenuTextures[] = {
		"mainui/menu-bg.png", "mainui/logo.png",
		"mainui/buttons/play.png", "mainui/players/male-selected.png", "mainui/players/female-selected.png",
		"mainui/players/male-unselected.png", "mainui/players/female-unselected.png",
		"mainui/choose-player-text.png", "mainui/buttons/trophy.png", "mainui/buttons/help.png"
	};	
	
	/**
	 * Queued by showFrontMenu() so the map's images can load before play starts.
	 */
	public final static String bralevioMapTextures[] = {
		"maps/bralevio1/stadium/day.png", "maps/bralevio1/bg/seats-left.png", "maps/bralevio1/bg/seats-right.png", "maps/bralevio1/fg.png",
		"maps/bralevio1/combos/level-up.png", "maps/bralevio1/net-post.png", "maps/bralevio1/net.png"
	};
	
	
	/**
	 * The net post and net sprites are also listed in bralevioMapTextures.
	 */
	public static Net createNet() {
		final Sprite postTex = Sprite.load("maps/bralevio1/net-post.png");
		final Sprite netTex = Sprite.load("maps/bralevio1/net.png");
		final float postSize = 0.06f, postX = 0.19f;
		// Half the post's scaled length. Example: a length of 10 gives 10 * 0.06 / 2 = 0.3.
		final float postY = postTex.length * postSize / 2f;
		final float netX = -1.7f, netY = 1.3f;
		final float netSize = 3.5f;
		// Collision spans horizontally from 0 to the post's X of 0.19, with its Y and height given
		// as graphs.
		final float collisionX1 = 0f, collisionX2 = postX;
		final Graph collisionY = new LinearGraph(0.35f, 0.1f, 1f);
		final Graph collisionYHeight = new LinearGraph(0.1f, 0.05f, 1f);
		
		final Animation postEntryAnim = GBBgObjects.createEntryAnim(1.2f, -13f, 0.1f);
		final Animation netIdleAnim = new NullAnim(1f);
		
		final float hit1Wave = 0.1f;
		// One hit animation for the net and one null entry for the post, so each hit array has one
		// element.
		final Animation netHitAnims[] = {
			new ScaleAnim(
					1f,
					ScaleAnim.Location.RIGHT,
					new SineGraph(1f, 3f, 0f, new LinearGraph(hit1Wave, 0f, 1f), new ConstantGraph(1f, 1f), null),
					new ConstantGraph(1f, 1f)
				)
		};
		
		final Animation postHitAnims[] = {
			null
		};
		
		// One entry each; these two arrays are passed together to Net.
		final float[] tHitLevelTimes = {8f};
		final int hitLevelAmounts[] = {4};
		
		return new Net(
				postTex, netTex,
				postX, postY, postSize,
				netX, netY, netSize,
				collisionX1, collisionX2, collisionY, collisionYHeight,
				postEntryAnim, netIdleAnim, netHitAnims, postHitAnims,
				tHitLevelTimes, hitLevelAmounts
			);
	}
	
	
	/**
	 * Maps screen-style edges onto min/max with top as max.y, so y grows upward and top should
	 * exceed bottom. Example: (0, 0.6, 1, 0) gives min (0, 0) and max (1, 0.6); z stays at the
	 * BoundingBox default.
	 */
	public static BoundingBox createBoundingBox(float left, float top, float right, float bottom) {
		final BoundingBox bb = new BoundingBox();
		bb.min.x = left;
		bb.min.y = bottom;
		bb.max.x = right;
		bb.max.y = top;
		return bb;
	}
	
	
	/**
	 * Needs an existing map, so createMap calls it only after the GridMap is built.
	 */
	public static void addFlashes(final GridMap map) {
		final Sprite mat = Sprite.load("maps/bralevio1/effects/flash.png");
		final Animation lifeAnim = new ScaleAnim(0.2f, new SineGraph(1f, 0.5f, 0f, null, null, null));
		final Range lifeAnimTime = new Range(0.8f, 0.4f);
		// Both flash types share the sprite, life animation and life time, and differ only in
		// their graph and range values; each is given 16.
		final FlashEffect.Type left = new FlashEffect.Type(
				mat,
				new LinearGraph(0f, 0.5f, 1f), new LinearGraph(0.3f, 0.4f, 1f), new ConstantGraph(0.05f, 1f),
				new Range(0.04f, 0.02f), 16,
				lifeAnim, lifeAnimTime
			);
		final FlashEffect.Type right = new FlashEffect.Type(
				mat,
				new LinearGraph(0.5f, 1f, 1f), new LinearGraph(0.6f, 0.8f, 1f), new ConstantGraph(0.1f, 1f),
				new Range(0.07f, 0.03f), 16,
				lifeAnim, lifeAnimTime
			);
		
		left.populate(map);
		right.populate(map);
	}
	
	
	public static BGObject addRightSeats() {
		final Sprite mat = Sprite.load("maps/bralevio1/bg/seats-right.png");
		final float scale = 0.59125f;
		// The X is offset from 1 by half the scale: 1 - 0.59125 / 2 = 0.704375.
		final float x = 1f - scale / 2f;
		final float y = 0.37f;
		
		final Animation entryAnim = GBBgObjects.createEntryAnim(0.8f, -1f, 0.1f);
		final Animation idleAnim = GBBgObjects.idleMoveAnim;
		// Four combo animations, combo2 to combo5, shared with the left seats.
		final Animation comboInitiateAnims[] = {GBBgObjects.combo2Anim, GBBgObjects.combo3Anim, GBBgObjects.combo4Anim, GBBgObjects.combo5Anim};
		final Range startAnimTime = new Range(1.2f, 0.4f); 
		
		return new BGObject(mat, x, y, scale, entryAnim, idleAnim, comboInitiateAnims, startAnimTime);
	}
	
	
	public static BGObject addLeftSeats() {
		final Sprite mat = Sprite.load("maps/bralevio1/bg/seats-left.png");
		final float scale = 0.546875f;
		// The X is half the scale: 0.546875 / 2 = 0.2734375.
		final float x = scale / 2f;
		final float y = 0.21f;
		
		final Animation entryAnim = GBBgObjects.createEntryAnim(0.4f, -1f, 0.1f);
		final Animation idleAnim = GBBgObjects.idleMoveAnim;
		final Animation comboInitiateAnims[] = {GBBgObjects.combo2Anim, GBBgObjects.combo3Anim, GBBgObjects.combo4Anim, GBBgObjects.combo5Anim};
		final Range startAnimTime = new Range(1.2f, 0.4f);
		
		return new BGObject(mat, x, y, scale, entryAnim, idleAnim, comboInitiateAnims, startAnimTime);
	}
	
	
	public static BGObject addBralevioGlow() {
		final Sprite mat = Sprite.load("maps/bralevio1/effects/bralevio-glow.png");
		// Sets the base alpha of the loaded glow sprite to 0.25 before it is wrapped.
		mat.colorBaseA(0.25f);
		final float x = 0.346875f;
		final float y = 0.27f;
		final float scale = 0.5f;
		
		final Animation entryAnim = GBBgObjects.createEntryAnim(0f, -1f, 0.1f);
		final Animation idleAnim = new ScaleAnim(1f, new SineGraph(1f, 1f, 0f, new ConstantGraph(0.1f, 1f), new ConstantGraph(0.9f, 1f), null));
		
		// Empty combo array, unlike the seats and foreground.
		final Animation comboInitiateAnims[] = {};
		final Range startAnimTime = new Range(1.2f, 0.4f); 
		
		return new BGObject(mat, x, y, scale, entryAnim, idleAnim, comboInitiateAnims, startAnimTime);
	}
	
	
	public static BGObject addFg() {
		final Sprite mat = Sprite.load("maps/bralevio1/fg.png");
		final float scale = 1f;
		final float x = 0.5f;
		// The Y is half the sprite's length, so it follows the image's proportions instead of
		// being fixed.
		final float y = mat.length / 2f;
		
		final Animation entryAnim = GBBgObjects.createEntryAnim(0f, -1f, 0.1f);
		// The first two combo slots are null; the last two both use combo4Anim.
		final Animation comboInitiateAnims[] = {null, null, GBBgObjects.combo4Anim, GBBgObjects.combo4Anim};
		final Range startAnimTime = new Range(1.2f, 0.4f);
		
		return new BGObject(mat, x, y, scale, entryAnim, new NullAnim(1f), comboInitiateAnims, startAnimTime);
	}
	
	
	/**
	 * Assembles the map from local tuning values; the order of the GridMap constructor arguments
	 * below must match these names.
	 */
	public static GridMap createMap(final Sprite[] playerMats) {
		final GridMap.Handler handler = new StandardHandler();
		final float yGravity = 0.0004f;
		// X resistance equals gravity, 0.0004, and the threshold is four times that, 0.0016.
		final float xResistance = yGravity * 1f;
		final float xResistanceThreshold = xResistance * 4f;
		final Net net = createNet();
		final float tLevelInterval = 25f;
		
		final Animation lifeAnim = new SequenceAnim(new Animation[] {
			new ScaleAnim(0.6f, new QuadraticGraph(1.4f, 1f, 1f, 0f, false)),
			GBWobbleAnims.normalLong,
			new NullAnim(2f),
			new FadeAnim(1f, new LinearGraph(1f, 0f, 1f))
		});
		final float noteTextSize = 1f;
		// Text length is 0.4 divided by text size, so size 1 gives 0.4; the style centres text
		// with an X offset of minus half the size.
		final float noteTextLength = 0.4f / noteTextSize;
		
		final Note.Type levelNoteType = new Note.Type(
				Sprite.load("maps/bralevio1/combos/level-up.png"), 0.25f, lifeAnim, 
				new Font("mainui/bunny"), new Font.Style(
						-noteTextSize / 2f, -0.07f,
						noteTextSize, noteTextLength, Font.Alignment.CENTER
					)
			);
		
		final Overlay.Type gameOverNoteType = new Overlay.Type(
				Sprite.load("maps/bralevio1/combos/game-over.png"), 0.3f, lifeAnim
			);
		final Overlay.Type bestScoreNoteType = new Overlay.Type(
				Sprite.load("maps/bralevio1/combos/new-highscore.png"), 0.3f, lifeAnim
			);
		
		// The spawner selectors are later passed in this order: balls first, then bombs.
		final SetSelector<MapObjectSpawner> ballSpawners = GBBalls.createSpawners();
		final SetSelector<MapObjectSpawner> bombSpawners = new SetRandomizedSelector<MapObjectSpawner>(new MapObjectSpawner[] {
			GBBombs.createBombSpawner()
		});
		
		final BGObject bgObjects[] = {
			addLeftSeats(), addRightSeats(), addFg(), addBralevioGlow()
		};
		
		// Four score thresholds, each paired by index with a time, e.g. 50 with 10 and 500 with 4.
		final int[] scoreAssess = {50, 100, 300, 500};
		final float[] tScoreAssessTimes = {10f, 8f, 6f, 4f};
		
		final GridMapUI ui = GBIngameUI.createUI();
		final SetSelector<Audio.Sound> scoredSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/ball-scored.ogg")
				}
			);
		final SetSelector<Audio.Sound> comboSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/cheer1.ogg"),
						Sound.load("sounds/cheer2.ogg"),
						Sound.load("sounds/cheer3.ogg")
				}
			);
		final SetSelector<Audio.Sound> lifeLostSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/ball-missed.ogg")
				}
			);
		final Range effectSoundPitch = new Range(1f, 0.2f);
		final SetSelector<Audio.Sound> readySound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/vo-ready.ogg")
				}
			);
		final SetSelector<Audio.Sound> levelUpSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/vo-level-up.ogg")
				}
			);
		final SetSelector<Audio.Sound> gameOverSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[] {
						Sound.load("sounds/vo-game-over.ogg")
				}
			);
		
		final Sprite bgSet[] = {
			Sprite.load("maps/bralevio1/stadium/day.png"),
			Sprite.load("maps/bralevio1/stadium/evening.png"),
			Sprite.load("maps/bralevio1/stadium/night.png")
		};
		// Three entries per array, one for each background image; every colour and position is the
		// same across the set.
		final float bgR[] = {0.30980393f, 0.30980393f, 0.30980393f};
		final float bgG[] = {0.3019608f, 0.3019608f, 0.3019608f};
		final float bgB[] = {0.29803923f, 0.29803923f, 0.29803923f};
		final float bgSizeAll = 0.7f;
		final float bgX[] = {bgSizeAll / 2f, bgSizeAll / 2f, bgSizeAll / 2f};
		// Uses only the day image's length, so all three backgrounds share that Y: 0.6 minus
		// length * 0.35.
		final float bgYAll = length - bgSet[0].length * bgSizeAll / 2f;
		final float bgY[] = {bgYAll, bgYAll, bgYAll};
		final float bgSize[] = {bgSizeAll, bgSizeAll, bgSizeAll};
		// Background switching is given as every 2 levels, with a 4-second fade.
		final int bgLevelInterval = 2;
		final Animation bgTransitionAnim = new FadeAnim(4f, new LinearGraph(0f, 1f, 1f));
		
		final float normalNoteY = 0.45000002f;
		final float tutorialNoteY = 0.15f;
		final float tutorialSize = 0.4f;
		final Animation tutorialNoteAnim = new SequenceAnim(new Animation[] {
				new FadeAnim(0.5f, new LinearGraph(0f, 1f, 1f)),
				new NullAnim(5f),
				new FadeAnim(3f, new LinearGraph(1f, 0f, 1f)),
			});
		// Tutorial selectors for the first three levels; the third picks randomly among six
		// images, the others have one choice each.
		final SetRandomizedSelector[] levelTutorialNotes = {
				new SetRandomizedSelector<Overlay.Type>(new Overlay.Type[] {
						new Overlay.Type(Sprite.load("tutorials/ingame/1.png"), tutorialSize, tutorialNoteAnim)
					}),
				new SetRandomizedSelector<Overlay.Type>(new Overlay.Type[] {
						new Overlay.Type(Sprite.load("tutorials/ingame/2.png"), tutorialSize, tutorialNoteAnim)
					}),
				new SetRandomizedSelector<Overlay.Type>(new Overlay.Type[] {
						new Overlay.Type(Sprite.load("tutorials/ingame/31.png"), tutorialSize, tutorialNoteAnim),
						new Overlay.Type(Sprite.load("tutorials/ingame/32.png"), tutorialSize, tutorialNoteAnim),
						new Overlay.Type(Sprite.load("tutorials/ingame/33.png"), tutorialSize, tutorialNoteAnim),
						new Overlay.Type(Sprite.load("tutorials/ingame/34.png"), tutorialSize, tutorialNoteAnim),
						new Overlay.Type(Sprite.load("tutorials/ingame/35.png"), tutorialSize, tutorialNoteAnim),
						new Overlay.Type(Sprite.load("tutorials/ingame/36.png"), tutorialSize, tutorialNoteAnim)
					})
			};
		final Overlay.Type ballLossTutorialNote = new Overlay.Type(
				Sprite.load("tutorials/ingame/ball-loss.png"), tutorialSize, tutorialNoteAnim
			);
		
		final GridMap map = new GridMap(
				handler, bgSet, bgR, bgG, bgB, bgX, bgY, bgSize, bgLevelInterval, bgTransitionAnim,
				yGravity, xResistance, xResistanceThreshold, net, bgObjects,
				normalNoteY, tutorialNoteY,
				tLevelInterval, levelNoteType, levelTutorialNotes, ballLossTutorialNote,
				gameOverNoteType, bestScoreNoteType, new SetSelector[] {
						ballSpawners, bombSpawners
					},
				scoreAssess, tScoreAssessTimes,
				ui, playerMats, scoredSound, comboSound, lifeLostSound, effectSoundPitch,
				readySound, levelUpSound, gameOverSound
			);
		
		// Flashes are added to the finished map, which is then returned unattached.
		addFlashes(map);
		
		return map;
	}
	
	/**
	 * Requires run() to have set grid.
	 */
	public static void startBralevioMap(final Sprite[] playerMats) {
		// Detaches an existing map before replacing it, but only if it is still attached.
		if (grid.map != null && grid.map.isAttached())
			grid.map.detach();
		grid.map = createMap(playerMats);
		grid.map.attach(grid);
		// The first level is scheduled 2 seconds after attaching.
		grid.map.scheduleNextLevel(2f);
		
		// Clears the texture queue once the map is built, then plays one random cheer from the
		// combo set.
		grid.textureLoader.clear();
		grid.map.comboSound.select().play();
	}
	
	/**
	 * Detaches without checking isAttached and leaves grid.map set.
	 */
	public static void stopBralevioMap() {
		if (grid.map != null)
			grid.map.detach();
	}
	
	public static void showQuitMenu() {
		final QuitMenu menu = GBQuitMenu.createMenu();
		menu.attach(grid);
		// Replaces the texture queue with the front menu images so they are ready when leaving the
		// map.
		grid.textureLoader.clear();
		grid.textureLoader.add(frontMenuTextures);
	}
	
	public static void showFrontMenu() {
		final FrontMenu menu = GBFrontMenu.createMenu();
		menu.attach(grid);
		// Makes sure the menu's own textures are loaded, then queues the map textures ahead of
		// play.
		grid.textureLoader.ensureLoaded(frontMenuTextures);
		grid.textureLoader.add(bralevioMapTextures);
	}
	
	public static void showTutorials() {
		final TutorialMenu menu = GBTutorialMenu.createMenu();
		menu.attach(grid);
	}
	
	
	/**
	 * Creates and activates the grid before anything attaches to it; every other method here
	 * depends on it.
	 */
	public static void run() {
		grid = new Grid(length);
		Sys.system.activate(grid);
		
		final SplashScreen s = GBSplash.createSplash();
		s.attach(grid);
	}
	
	
	/**
	 * Called from Game.load after the engine file system is loaded; needs grid from run().
	 */
	public static void load() {
		grid.textureLoader.add(frontMenuTextures);
		grid.textureLoader.ensureLoadedAll();
	}
	
	
	public static void start() {
		// Sets music volume to 0.25 before starting the jingle, then opens the front menu.
		Audio.musicVolume = 0.25f;
		Audio.playMusic("sounds/bralevio-jingle.ogg", true);
		showFrontMenu();
	}
}
