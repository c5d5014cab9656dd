/*
 * Builds the one ball type used on this map and the spawners that launch it. createStandardBall
 * gathers sprites, trail colour graphs, combo overlays with their point values and boxes, score
 * notes and hit sounds, and passes them all to a single Ball.Type constructor. createSpawners
 * calls it once and shares that instance among four MapObjectSpawner objects, which differ only in
 * start position, speed and spawn timing. A SetDistributedSelector then holds the four spawners
 * with equal weights. Each call repeats every Sprite.load, Sound.load and Font construction, so
 * nothing is reused between calls.
 */
package game12.gb;

import com.badlogic.gdx.math.collision.BoundingBox;

import game12.grid.Ball;
import game12.grid.MapObjectSpawner;
import game12.grid.Note;
import game12.grid.Overlay;
import game12.grid.Particle;

import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.FadeAnim;
import sengine.animation.MoveAnim;
import sengine.animation.NullAnim;
import sengine.animation.ScaleAnim;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.Range;
import sengine.calc.SetDistributedSelector;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SetSelector;
import sengine.calc.SineGraph;
import sengine.graphics2d.Font;
import sengine.graphics2d.Sprite;

public class GBBalls {
	
	/**
	 * Every value is a local that goes straight into the Ball.Type constructor, so the argument
	 * order at the end must follow that constructor. Many neighbours share a type (int points,
	 * Range particles, Overlay.Type overlays), so swapping two of them would still compile.
	 */
	public static Ball.Type createStandardBall() {
		final Range radius = new Range(0.055f, 0.01f);
		final float radiusVisualMultiplier = 1.2f;
		// The four state animations are separate NullAnim instances of length 1 rather than one
		// shared object.
		final Animation entryAnim = new NullAnim(1.f);
		final Animation touchedAnim = new NullAnim(1.f);
		final Animation thrownAnim = new NullAnim(1.f);
		final Animation netHitAnim = new NullAnim(1.f);
		// The three-entry arrays line up by index: thresholds, mat, each trail colour array and
		// scoredNotes. Index 2 holds threshold 40, gold.png and goldNote.
		final int[] scoreThresholds = new int[] {0, 1, 40};
		final Sprite[] mat = new Sprite[] {
				Sprite.load("maps/bralevio1/balls/new.png"),
				Sprite.load("maps/bralevio1/balls/valued.png"),
				Sprite.load("maps/bralevio1/balls/gold.png")
			};
		final int trailSections = 15;
		final float trailSectionDistance = 0.02f;
		final Graph trailWidthGraph = new LinearGraph(0.f, 0.015f, 1.f);
		// Read per index across the R, G and B arrays: index 0 keeps all three channels at
		// constant 1, index 1 ramps only red from 0 to 1, and index 2 ramps only blue.
		final Graph[] trailColorR = new Graph[] {
				new ConstantGraph(1.f, 1.f),
				new LinearGraph(0.f, 1.f, 1.f),
				new ConstantGraph(1.f, 1.f)
			};
		final Graph[] trailColorG = new Graph[] {
				new ConstantGraph(1.f, 1.f),
				new ConstantGraph(1.f, 1.f),
				new ConstantGraph(1.f, 1.f)
			};
		final Graph[] trailColorB = new Graph[] {
				new ConstantGraph(1.f, 1.f),
				new ConstantGraph(1.f, 1.f),
				new LinearGraph(0.f, 1.f, 1.f)
			};
		// Alpha is the same quadratic graph at all three indexes, so only the colour channels tell
		// the levels apart.
		final Graph[] trailColorA = new Graph[] {
				new QuadraticGraph(0.f, 1.f, 1.f, 0.f, true),
				new QuadraticGraph(0.f, 1.f, 1.f, 0.f, true),
				new QuadraticGraph(0.f, 1.f, 1.f, 0.f, true)
			};
		// The fade segments last 0.15 + 0.7 + 0.15 = 1.0. One instance of this animation is passed
		// to all seven combo overlays below.
		final Animation lifeAnim =
				new CompoundAnim(new Animation[] {
						new MoveAnim(0.75f, new ConstantGraph(0.f, 1.f), new LinearGraph(0.f, 1.f, 1.f)),
						new FadeAnim(0.75f,
								new CompoundGraph(new Graph[] {
										new LinearGraph(0.f,  1.f,  0.15f),
										new ConstantGraph(1.f, 0.7f),
										new LinearGraph(1.f,  0.f,  0.15f)
									}, false
								)
							)
					}, new float[] {1.f, 1.f});
		final float scale = 0.15f;
		final Overlay.Type bounceOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/bounce10.png"), scale, lifeAnim);
		final int bouncePoints = 10;
		final Overlay.Type juggleOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/juggle15.png"), scale, lifeAnim);
		final int jugglePoints = 15;
		// far and long boxes share the first and third arguments (0.7 and 1) and meet at 0.3 (0.6
		// to 0.3, then 0.3 to 0). smash and low use 0 and 1 for those arguments.
		final BoundingBox farBBox = Debug.createBoundingBox(0.7f, 0.6f, 1.f, 0.3f);
		final Overlay.Type farOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/far15.png"), scale, lifeAnim);
		final int farPoints = 15;
		final BoundingBox longBBox = Debug.createBoundingBox(0.7f, 0.3f, 1.f, 0.f);
		final Overlay.Type longOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/far25.png"), scale, lifeAnim);
		final int longPoints = 25;
		final BoundingBox smashBBox = Debug.createBoundingBox(0.f, 0.6f, 1.f, 0.45000002f);
		final Overlay.Type smashOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/smash25.png"), scale, lifeAnim);
		final int smashPoints = 25;
		final BoundingBox lowBBox = Debug.createBoundingBox(0.f, 0.120000005f, 1.f, 0.f);
		final Overlay.Type lowOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/low20.png"), scale, lifeAnim);
		final int lowPoints = 20;
		// The hold combo takes a time (1) where the region combos take a BoundingBox.
		final float tHoldTime = 1.f;
		final Overlay.Type holdOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/hold15.png"), scale, lifeAnim);
		final int holdPoints = 15;
		// Every combo emits the same particle range.
		final Range bounceParticles = new Range(2, 2);
		final Range juggleParticles = new Range(2, 2);
		final Range farParticles = new Range(2, 2);
		final Range longParticles = new Range(2, 2);
		final Range smashParticles = new Range(2, 2);
		final Range lowParticles = new Range(2, 2);
		final Range holdParticles = new Range(2, 2);
		// This has the same fade shape as lifeAnim, but stretched over 1.5 and without the move.
		// The scored and death overlays both use it and differ only in sprite and scale (0.1 vs
		// 0.2).
		final Animation scoredLifeAnim =
				new FadeAnim(1.5f,
						new CompoundGraph(new Graph[] {
								new LinearGraph(0.f,  1.f,  0.15f),
								new ConstantGraph(1.f, 0.7f),
								new LinearGraph(1.f,  0.f,  0.15f)
							}, false
						)
					);
		final Overlay.Type scoredOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/scored.png"), 0.1f, scoredLifeAnim);
		final Overlay.Type deathOverlay = new Overlay.Type(Sprite.load("maps/bralevio1/combos/missed.png"), 0.2f, scoredLifeAnim);
		// One particle type serves every combo. Its sprite selector holds a single sprite, so
		// every particle draws particle.png.
		final Particle.Type particle = new Particle.Type(
				new SetRandomizedSelector<Sprite>(
						Sprite.load("maps/bralevio1/combos/particle.png")
					),
				new Range(0.1f, 0.05f),
				new Range(0.1f, 0.06f, true), new Range(0.1f, 0.06f, true),
				new QuadraticGraph(0.f, 1.f,  1.f, 0.f, true),
				new QuadraticGraph(0.f, 1.f, 1.f, 0.f, true),
				new Range(0.5f, 0.2f),
				new ScaleAnim(1.f, new LinearGraph(1.f, 0.f, 1.f))
			);
		Sprite noteMat = Sprite.load("mainui/scored-note.png");
		final float noteScale = 0.02f;
		final float idleTimePortion = 0.8f;
		// Segment lengths are (1 - 0.8) / 2 = 0.1 ramp in, 0.8 sine wobble and 0.1 ramp out,
		// totalling 1.0 inside a 2-long animation anchored at the left.
		final Animation noteLifeAnim = new ScaleAnim(2.f, ScaleAnim.Location.LEFT,
					new CompoundGraph(new Graph[] {
							new LinearGraph(0.f, 1.f, (1.f - idleTimePortion) / 2.f),
							new SineGraph(idleTimePortion, 5.f, 0.f, new LinearGraph(0.15f, 0.f, 1.f), new ConstantGraph(1.f, 1.f), null),
							new LinearGraph(1.f, 0.f, (1.f - idleTimePortion) / 2.f)
						}, false
					),
					new ConstantGraph(1.f, 1.f)
				);
		Font textFont = new Font("mainui/bunny");
		final float textWidth = 4.f;
		// Layout derives from the sprite: the second argument is noteMat.length / 2 and the fourth
		// is noteMat.length / 4. The style is computed before noteMat is reassigned, so both notes
		// get values from the first sprite.
		final Font.Style textStyle = new Font.Style(1.f, noteMat.length / 2.f, textWidth, noteMat.length / textWidth, Font.Alignment.LEFT);
		final Note.Type normalNote = new Note.Type(noteMat, noteScale, noteLifeAnim, textFont, textStyle);
		// The gold note takes the instantiate() results with base colour (1, 1, 0, 1). normalNote
		// was built earlier from the first noteMat and textFont references. textStyle and
		// noteLifeAnim are passed to both notes.
		noteMat = noteMat.instantiate(true);
		noteMat.colorBase(1.f, 1.f, 0.f, 1.f);
		textFont = textFont.instantiate();
		textFont.colorBase(1.f, 1.f, 0.f, 1.f);
		final Note.Type goldNote = new Note.Type(noteMat, noteScale, noteLifeAnim, textFont, textStyle);
		// normalNote fills indexes 0 and 1, so only index 2 (threshold 40) gets the recoloured
		// note.
		final Note.Type[] scoredNotes = new Note.Type[] {
				normalNote,
				normalNote,
				goldNote
			};
		// This is the same array object as scoreThresholds, so changing an entry changes both.
		final int[] scoredNoteScores = scoreThresholds;
		// Normal and power hits each hold two clips, and hitSoundsPitch is the one pitch range
		// given for both.
		final SetSelector<Audio.Sound> normalHitSounds = new SetRandomizedSelector<Audio.Sound>(
				Sound.load("sounds/hit1.ogg"),
				Sound.load("sounds/hit2.ogg")
			);
		final SetSelector<Audio.Sound> powerHitSounds = new SetRandomizedSelector<Audio.Sound>(
				Sound.load("sounds/power-hit1.ogg"),
				Sound.load("sounds/power-hit2.ogg")
			);
		final Range hitSoundsPitch = new Range(1.f, 0.2f);
		
		return new Ball.Type(
				radius, radiusVisualMultiplier,
				entryAnim, touchedAnim, thrownAnim, netHitAnim, scoreThresholds, mat,
				trailSections, trailSectionDistance, trailWidthGraph, trailColorR, trailColorG, trailColorB, trailColorA,
				bounceOverlay, bouncePoints, bounceParticles,
				juggleOverlay, jugglePoints, juggleParticles,
				farBBox, farOverlay, farPoints, farParticles,
				longBBox, longOverlay, longPoints, longParticles,
				smashBBox, smashOverlay, smashPoints, smashParticles,
				lowBBox, lowOverlay, lowPoints, lowParticles,
				tHoldTime, holdOverlay, holdPoints, holdParticles,
				scoredOverlay, deathOverlay, particle,
				scoredNotes, scoredNoteScores,
				normalHitSounds, powerHitSounds, hitSoundsPitch
			);
	}
	
	/**
	 * Creates one ball type and shares it through the same type array across all four spawners.
	 * Right and bottom pairs differ in position and speed ranges; each barrage differs from its
	 * regular partner only in spawn interval, randomness and max count.
	 */
	public static SetDistributedSelector<MapObjectSpawner> createSpawners() {
		// The array is declared as the Spawner supertype but created as Ball.Type[], so storing
		// any other Spawner in it would throw ArrayStoreException.
		final MapObjectSpawner.Spawner[] type = new Ball.Type[] {
			createStandardBall()
		};
		// These graphs all span length 10. typeLevelGraph stays at 0, start and spawn intervals
		// fall from 3 to 0.5, and maxSpawned rises from 5 to 10.
		final Graph typeLevelGraph = new LinearGraph(0.f, 0.f, 10.f);
		final Graph tStartInterval = new LinearGraph(3.f, 0.5f, 10.f);
		final Graph tSpawnInterval = new LinearGraph(3.f, 0.5f, 10.f);
		final Graph tSpawnIntervalRandomness = new LinearGraph(1.f, 1.f, 10.f);
		final Graph maxSpawned = new LinearGraph(5.f, 10.f, 10.f);
		// The right spawner pairs x range (1.2, 0) with a negative x speed and zero y speed, so
		// its balls move toward lower x without vertical launch speed.
		final Range x = new Range(1.2f, 0.f);
		final Range y = new Range(0.3f, 0.3f);
		final Range speedX = new Range(-0.016f, -0.016f);
		final Range speedY = new Range(0.f, 0.f);
		final Graph speedXMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		final Graph speedYMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		final MapObjectSpawner rightSpawner = new MapObjectSpawner(
				type,
				typeLevelGraph,
				tStartInterval,
				tSpawnInterval,
				tSpawnIntervalRandomness,
				maxSpawned,
				x,
				y,
				speedX,
				speedY,
				speedXMultiplier,
				speedYMultiplier
			);
		// Barrage spawners use a spawn interval and randomness of 0. Their max count goes from 1
		// to 2 over length 1, then from 2 to 5 over 9, so the compound spans 10 like the regular
		// graphs.
		final Graph rightBarrageTSpawnInterval = new ConstantGraph(0.f, 1.f);
		final Graph rightBarrageTSpawnIntervalRandomness = new ConstantGraph(0.f, 1.f);
		final Graph rightBarrageMaxSpawned = new CompoundGraph(new Graph[] {
				new LinearGraph(1.f, 2.f, 1.f),
				new LinearGraph(2.f, 5.f, 9.f)
			}, false);
		final MapObjectSpawner rightBarrageSpawner = new MapObjectSpawner(
				type,
				typeLevelGraph,
				tStartInterval,
				rightBarrageTSpawnInterval,
				rightBarrageTSpawnIntervalRandomness,
				rightBarrageMaxSpawned,
				x,
				y,
				speedX,
				speedY,
				speedXMultiplier,
				speedYMultiplier
			);
		// These bottom graphs repeat the right spawner's numbers as separate instances. Only the
		// position and speed ranges below differ.
		final Graph bottomTSpawnInterval = new LinearGraph(3.f, 0.5f, 10.f);
		final Graph bottomTSpawnIntervalRandomness = new LinearGraph(1.f, 1.f, 10.f);
		final Graph bottomMaxSpawned = new LinearGraph(5.f, 10.f, 10.f);
		// Balls start at y 0 with a positive y speed and a negative x speed, so bottom balls move
		// upward and toward lower x at once.
		final Range bottomX = new Range(0.4f, 0.6f);
		final Range bottomY = new Range(0.f, 0.f);
		final Range bottomSpeedX = new Range(-0.008f, -0.004f);
		final Range bottomSpeedY = new Range(0.010f, 0.006f);
		final Graph bottomSpeedXMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		final Graph bottomSpeedYMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		final MapObjectSpawner bottomSpawner = new MapObjectSpawner(
				type,
				typeLevelGraph,
				tStartInterval,
				bottomTSpawnInterval,
				bottomTSpawnIntervalRandomness,
				bottomMaxSpawned,
				bottomX,
				bottomY,
				bottomSpeedX,
				bottomSpeedY,
				bottomSpeedXMultiplier,
				bottomSpeedYMultiplier
			);
		final Graph bottomBarrageTSpawnInterval = new ConstantGraph(0.f, 1.f);
		final Graph bottomBarrageTSpawnIntervalRandomness = new ConstantGraph(0.f, 1.f);
		final Graph bottomBarrageMaxSpawned = new CompoundGraph(new Graph[] {
				new LinearGraph(1.f, 2.f, 1.f),
				new LinearGraph(2.f, 5.f, 9.f)
			}, false);
		final MapObjectSpawner bottomBarrageSpawner = new MapObjectSpawner(
				type,
				typeLevelGraph,
				tStartInterval,
				bottomBarrageTSpawnInterval,
				bottomBarrageTSpawnIntervalRandomness,
				bottomBarrageMaxSpawned,
				bottomX,
				bottomY,
				bottomSpeedX,
				bottomSpeedY,
				bottomSpeedXMultiplier,
				bottomSpeedYMultiplier
			);	
		
		// Weights follow the array order, one per spawner, and all equal 1.
		return new SetDistributedSelector<MapObjectSpawner>(
				new MapObjectSpawner[] {
						rightSpawner, rightBarrageSpawner,
						bottomSpawner, bottomBarrageSpawner
					},
				new float[] {
						1.f, 1.f,
						1.f, 1.f
					}
			);
	}
	
}
