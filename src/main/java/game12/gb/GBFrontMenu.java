/*
 * Builds the front menu: a logo, a start button flanked by two player-choice panels, a prompt
 * sprite, trophy, help and quit buttons, and rotating shafts with sounds, all handed to one
 * FrontMenu. createMenu stores the new menu in the static field menu, and the start, help and quit
 * buttons use that field when pressed. Each of them registers itself as the menu's handler and
 * starts the animated detach. Its own action runs only from onDoneDetached, once the exit
 * animation has finished. The back key on the start button and the quit button both end in quit(),
 * which defers the game's quit to the render thread.
 */
package game12.gb;

import com.badlogic.gdx.Gdx;

import game12.Game;
import game12.grid.Grid;
import game12.menus.FrontMenu;

import sengine.animation.Animation;
import sengine.animation.MoveAnim;
import sengine.animation.RotateAnim;
import sengine.animation.ScaleAnim;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SetSelector;
import sengine.calc.SineGraph;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.Menu;
import sengine.ui.StaticSprite;
import sengine.ui.UIElement;

public class GBFrontMenu  {
	
	/*
	 * Front Menu
	 */
	
	public static FrontMenu menu;
	
	/**
	 * These animation instances are shared by every element the menu creates. The two idle moves
	 * differ only in the constant handed to the sine graph, 0.05 against 0.02, so the logo and
	 * prompt sway less than the buttons.
	 */
	public static final Animation
		startScaleAnim = GBWobbleAnims.normalShort,
		idleMoveAnim = new MoveAnim(8f, new ConstantGraph(0, 1), new SineGraph(1, 1, 0, new ConstantGraph(0.05f, 1), null, null)),
		idleMoveLightAnim = new MoveAnim(8f, new ConstantGraph(0, 1), new SineGraph(1, 1, 0, new ConstantGraph(0.02f, 1), null, null)),
		endScaleAnim = new ScaleAnim(0.3f, new QuadraticGraph(1, 0, 1, 0, false)),
		pressedAnim = new ScaleAnim(0.5f, new QuadraticGraph(1, 0.7f, 1, 0, true)),
		releasedAnim = new ScaleAnim(0.7f, new CompoundGraph(
				new Graph[]{
					new LinearGraph(0.7f, 1, 0.2f),
					new SineGraph(0.8f, 3, 0, new LinearGraph(0.1f, 0, 1), new ConstantGraph(1, 1), null)
				}, false),
				new CompoundGraph(
				new Graph[]{
					new LinearGraph(0.6f, 1, 0.2f),
					new SineGraph(0.8f, 3, 0.5f, new LinearGraph(0.1f, 0, 1), new ConstantGraph(1, 1), null)
				}, false));
	
	@SuppressWarnings("serial")
	public static class StartButton extends Clickable<Grid> implements Menu.MenuHandler<Grid, FrontMenu> {
		public StartButton(UIElement<?> viewport, UIElement.Metrics metrics, Sprite buttonUp, Sprite buttonDown, Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
			super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
		}
		/**
		 * Setting the handler before detaching makes this button receive the menu's detach
		 * callbacks, so the map starts only after the exit animation completes.
		 */
		public boolean activated(Grid v) {
			menu.setHandler(this);
			menu.detachWithAnim();
			return false;
		}
		public void touchPressed(Grid v) {}
		public void touchReleased(Grid v) {}
		public void onDoneAttached(FrontMenu t, Grid v) {}
		/**
		 * Passes on the player mats held by the menu, so the map gets the player chosen on the
		 * panels.
		 */
		public void onDoneDetached(FrontMenu t, Grid v) {
			Debug.startBralevioMap(menu.getPlayerMats());
		}
		/**
		 * Back on the front menu leaves the game rather than going to another screen.
		 */
		@Override public boolean onBackPressed(Grid v) {
			quit();
			return true;
		}
	}
	
	@SuppressWarnings("serial")
	public static class QuitButton extends Clickable<Grid> implements Menu.MenuHandler<Grid, FrontMenu> {
		public QuitButton(UIElement<?> viewport, UIElement.Metrics metrics, Sprite buttonUp, Sprite buttonDown, Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
			super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
		}
		public boolean activated(Grid v) {
			menu.setHandler(this);
			menu.detachWithAnim();
			return false;
		}
		public void touchPressed(Grid v) {}
		public void touchReleased(Grid v) {}
		public void onDoneAttached(FrontMenu t, Grid v) {}
		/**
		 * Unlike StartButton, quitting waits for the menu's exit animation to finish.
		 */
		public void onDoneDetached(FrontMenu t, Grid v) {
			quit();
		}
	}
	
	/**
	 * Gdx.app.postRunnable runs the quit on the libGDX render thread at the start of the next
	 * frame, not inside the current input or animation callback.
	 */
	public static void quit() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Game.game.quit();
			}
		});
	}
	
	@SuppressWarnings("serial")
	public static class HelpButton extends Clickable<Grid> implements Menu.MenuHandler<Grid, FrontMenu> {
		public HelpButton(UIElement<?> viewport, UIElement.Metrics metrics, Sprite buttonUp, Sprite buttonDown, Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
			super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
		}
		public boolean activated(Grid v) {
			menu.setHandler(this);
			menu.detachWithAnim();
			return false;
		}
		public void touchPressed(Grid v) {}
		public void touchReleased(Grid v) {}
		public void onDoneAttached(FrontMenu t, Grid v) {}
		public void onDoneDetached(FrontMenu t, Grid v) {
			Debug.showTutorials();
		}
	}
	
	public static FrontMenu createMenu() {
		// A menu still on screen is detached at once, with no animation, before the static field
		// is replaced, so two front menus are never attached at the same time.
		if (menu != null && menu.isEffectivelyAttached())
			menu.detach();
		
		/*
		 * Basic stuff
		 */
		
		Sprite bg = Sprite.load("mainui/menu-bg.png");
		UIElement<?> root = new UIElement.Bridge();
		
		/*
		 * Logo
		 */
		
		float logoY = 0.25f;
		UIElement.Metrics logoMetrics = new UIElement.Metrics(0, 0, 0.7f, 0, logoY, 0);
		StaticSprite logoElm = new StaticSprite(root, logoMetrics, Sprite.load("mainui/logo.png"),
				startScaleAnim, idleMoveLightAnim, endScaleAnim);
		
		/*
		 * Start button
		 */
		
		float buttonsY = -0.1f;
		float startButtonSize = 0.3f;
		Sprite startButtonTex = Sprite.load("mainui/buttons/play.png");
		
		UIElement.Metrics startMetrics = new UIElement.Metrics(0, 0, startButtonSize, 0, buttonsY, 0);
		Clickable<Grid> startButton = new StartButton(root, startMetrics, startButtonTex, startButtonTex,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim);
		
		/*
		 * Player choice
		 */
		
		float tAttachInterval = 0.3f;
		float tDetachInterval = 0.15f;
		
		final Sprite[] playerSelected = new Sprite[]{
			Sprite.load("mainui/players/male-selected.png"),
			Sprite.load("mainui/players/female-selected.png")
		};
		final Sprite[] playerUnselected = new Sprite[]{
			Sprite.load("mainui/players/male-unselected.png"),
			Sprite.load("mainui/players/female-unselected.png")
		};
		
		float playerButtonSize = 0.18f;
		float padding = 0.05f;
		
		// The panels mirror each other around the start button: anchors -0.5 and 0.5, offsets
		// -(0.3/2) - 0.05 = -0.2 and +0.2, with no sprites of their own; FrontMenu receives the
		// selected and unselected sprites separately.
		UIElement.Metrics maleMetrics = new UIElement.Metrics(-0.5f, 0, playerButtonSize, 0, buttonsY, 0 - startButtonSize / 2 - padding);
		Clickable.Interfaced<Grid> maleButton = new Clickable.Interfaced<Grid>(root, maleMetrics, null, null,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim, null);
		
		UIElement.Metrics femaleMetrics = new UIElement.Metrics(0.5f, 0, playerButtonSize, 0, buttonsY, 0 + startButtonSize / 2 + padding);
		Clickable.Interfaced<Grid> femaleButton = new Clickable.Interfaced<Grid>(root, femaleMetrics, null, null,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim, null);
		
		// Index 0 is male and 1 is female, the same order as playerSelected, playerUnselected and
		// the rows of createPlayerMats, so one index picks matching entries in all four.
		@SuppressWarnings("unchecked") final Clickable.Interfaced<Grid>[] panels = new Clickable.Interfaced[]{maleButton, femaleButton};
		
		UIElement.Metrics selectMetrics = new UIElement.Metrics(0, 0, 0.45f, 0, -0.36f, 0);
		StaticSprite selectElm = new StaticSprite(root, selectMetrics, Sprite.load("mainui/choose-player-text.png"),
				startScaleAnim, idleMoveLightAnim, endScaleAnim);
		
		final Sprite[][] playerMats = GBIngameUI.createPlayerMats();
		
		/*
		 * aux buttons
		 */
		
		buttonsY = -0.4f;
		padding = 0.01f;
		float auxButtonSize = 0.12f;
		
		Sprite trophyTex = Sprite.load("mainui/buttons/trophy.png");
		
		UIElement.Metrics trophyMetrics = new UIElement.Metrics(0.5f, 0, auxButtonSize, 0, buttonsY, -0.5f + padding);
		// Opens the leaderboards straight away without detaching the menu, so it never becomes the
		// menu's handler.
		Clickable<Grid> trophyButton = new Clickable<Grid>(root, trophyMetrics, trophyTex, trophyTex,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim) {
			public boolean activated(Grid v) {
				Game.game.openLeaderboards();
				return false;
			}
			public void touchPressed(Grid v) {}
			public void touchReleased(Grid v) {}
		};
		
		Sprite helpTex = Sprite.load("mainui/buttons/help.png");
		
		UIElement.Metrics helpMetrics = new UIElement.Metrics(-0.5f, 0, auxButtonSize, 0, buttonsY, 0.5f - padding);
		Clickable<Grid> helpButton = new HelpButton(root, helpMetrics, helpTex, helpTex,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim);
		
		/*
		 * quit button
		 */
		
		buttonsY = 0.5f - padding;
		
		Sprite quitTex = Sprite.load("mainui/buttons/no.png");
		
		auxButtonSize = 0.09f;
		
		UIElement.Metrics quitMetrics = new UIElement.Metrics(0.5f, -0.5f, auxButtonSize, 0, buttonsY, -0.5f + padding);
		Clickable<Grid> quitButton = new QuitButton(root, quitMetrics, quitTex, quitTex,
				startScaleAnim, idleMoveAnim, pressedAnim, releasedAnim, endScaleAnim);
		
		/*
		 * shafts
		 */
		
		float shaftX = 0.35f, shaftY = 0.43f;
		float shaftSize = 0.2f, shaftAngle = 30;
		
		// A four-vertex sprite in translucent black (alpha 0.25); the x of vertices 0 and 1 is set
		// to 0 before upload so the change takes effect on the uploaded copy.
		Sprite shaftTex = new Sprite(4, false);
		shaftTex.colorBase(0, 0, 0, 0.25f);
		shaftTex.vertices[shaftTex.indexX(0)] = shaftTex.vertices[shaftTex.indexX(1)] = 0;
		shaftTex.upload();
		
		// One full 0-to-360 turn, with the same first argument, 8, as the idle move animations.
		RotateAnim shaftsIdleAnim = new RotateAnim(8, new LinearGraph(0, 360, 1));
		
		/*
		 * sounds
		 */
		
		SetSelector<Audio.Sound> popSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[]{Sound.load("sounds/whoosh.ogg")}
			);
		Range popSoundPitch = new Range(1, 0.2f);
		
		SetSelector<Audio.Sound> selectSound = new SetRandomizedSelector<Audio.Sound>(
				new Audio.Sound[]{Sound.load("sounds/ball-scored.ogg")}
			);
		
		/*
		 * Instance
		 */
		
		UIElement<?>[] uiElements = new UIElement<?>[]{
				logoElm, startButton, maleButton, femaleButton, selectElm, trophyButton, helpButton, quitButton
		};
		
		menu = new FrontMenu(root, uiElements, tAttachInterval, tDetachInterval,
				popSound, popSoundPitch, bg, shaftTex, shaftX, shaftY, shaftSize, shaftAngle,
				shaftsIdleAnim, playerSelected, playerUnselected, panels, playerMats, selectSound);
		
		return menu;
	}
}
