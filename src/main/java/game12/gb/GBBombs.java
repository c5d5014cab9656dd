/*
 * Configures this map's bomb: its sprite, trail, sounds and red shaft explosion, plus the spawner
 * that launches it. createBombSpawner calls createStandardBomb, which calls createLightExplosion,
 * so each spawner built gets its own bomb and explosion objects. The spawner's position and speed
 * ranges match the values of the bottom ball spawners in GBBalls, so bombs enter from the same
 * area with the same motion.
 */
package game12.gb;

import game12.grid.Bomb;
import game12.grid.MapObjectSpawner;
import game12.grid.ShaftExplosion;

import sengine.animation.Animation;
import sengine.animation.FadeAnim;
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
import sengine.graphics2d.Sprite;

public class GBBombs {

	public static ShaftExplosion.Type createLightExplosion() {
		// The shaft sprite is built in code rather than loaded. It gets base colour (1, 0, 0, 1),
		// the x of vertices 0 and 1 is set to 0, and upload() is called only after those edits.
		final Sprite shaftMat = new Sprite(20, false);
		shaftMat.colorBase(1.f, 0.f, 0.f, 1.f);
		shaftMat.vertices[shaftMat.indexX(0)] = 0.f;
		shaftMat.vertices[shaftMat.indexX(1)] = 0.f;
		shaftMat.upload();
		final Range shaftSize = new Range(0.05f, 0.15f);
		final Range numShafts = new Range(14.f, 0.f);
		// Shaft intervals follow a quadratic from 0.18 down to 0.02 over length 1, and the shaft
		// count range has zero variance at 14.
		final Graph tShaftInterval = new QuadraticGraph(0.18f, 0.02f, 1.f, 0.f, false);
		final Range tShaftIntervalRandomness = new Range(0.7f, 0.3f);
		final Animation shaftLifeAnim = new ScaleAnim(0.2f, new LinearGraph(0.f, 1.f, 1.f), new ConstantGraph(1.f, 1.f));
		final Sprite explosionMat = new Sprite(1, false);
		explosionMat.colorBase(1.f, 0.f, 0.f, 1.f);
		final Range explosionSize = new Range(2.f, 0.f);
		// The fade segments last 0.4 + 0.6 = 1.0 within a 3-long animation. There is no fade-out
		// segment.
		final Animation explosionLifeAnim = new FadeAnim(3.f, new CompoundGraph(new Graph[] {new LinearGraph(0.f, 1.f, 0.4f), new ConstantGraph(1.f, 0.6f)}, false));
		return new ShaftExplosion.Type(
				shaftMat,
				numShafts,
				shaftSize,
				tShaftInterval,
				tShaftIntervalRandomness,
				shaftLifeAnim,
				explosionMat,
				explosionSize,
				explosionLifeAnim
			);
	}
	
	public static Bomb.Type createStandardBomb() {
		final Sprite mat = Sprite.load("maps/bralevio1/bombs/bomb.png");
		final Range radius = new Range(0.062f, 0.01f);
		final float radiusVisualMultiplier = 1.2f;
		final Range rotate = new Range(0.f, 360.f);
		final Animation lifeAnim = new RotateAnim(6.f, new LinearGraph(0.f, 360.f, 1.f));
		final int trailSections = 15;
		final float trailSectionDistance = 0.02f;
		final Graph trailWidthGraph = new LinearGraph(0.f, 0.015f, 1.f);
		// Unlike the ball's per-level arrays, the bomb trail uses single graphs: constant colour
		// (1, 0, 0) with the same quadratic alpha.
		final Graph trailColorR = new ConstantGraph(1.f, 1.f);
		final Graph trailColorG = new ConstantGraph(0.f, 1.f);
		final Graph trailColorB = new ConstantGraph(0.f, 1.f);
		final Graph trailColorA = new QuadraticGraph(0.f, 1.f, 1.f, 0.f, true);
		final ShaftExplosion.Type explosionType = createLightExplosion();
		final SetSelector<Audio.Sound> startSounds = new SetRandomizedSelector<Audio.Sound>(
				Sound.load("sounds/bomb-fuse1.ogg"),
				Sound.load("sounds/bomb-fuse2.ogg")
			);
		final SetSelector<Audio.Sound> explodeSounds = new SetRandomizedSelector<Audio.Sound>(
				Sound.load("sounds/bomb-explode.ogg")
			);
		final Range soundsPitch = new Range(1.f, 0.2f);
		return new Bomb.Type(
				mat,
				radius,
				radiusVisualMultiplier,
				rotate,
				lifeAnim,
				trailSections,
				trailSectionDistance,
				trailWidthGraph,
				trailColorR,
				trailColorG,
				trailColorB,
				trailColorA,
				explosionType,
				startSounds,
				explodeSounds,
				soundsPitch
			);
	}
	
	public static MapObjectSpawner createBombSpawner() {
		final Bomb.Type[] type = {createStandardBomb()};
		final Graph typeLevelGraph = new LinearGraph(0.f, 0.f, 10.f);
		final Graph tStartInterval = new LinearGraph(3.f, 0.5f, 10.f);
		// The spawn interval falls from 9 to 3 over length 10, slower than the balls' 3 to 0.5.
		final Graph tSpawnInterval = new LinearGraph(9.f, 3.f, 10.f);
		final Graph tSpawnIntervalRandomness = new LinearGraph(1.f, 1.f, 10.f);
		// maxSpawned starts at 0 and climbs to 5 over the first length 1, then to 10 over the next
		// 10, so no bombs are allowed at the very start.
		final Graph maxSpawned = new CompoundGraph(new Graph[] {
				new LinearGraph(0.f, 5.f, 1.f),
				new LinearGraph(5.f, 10.f, 10.f)
			}, false);
		final Range x = new Range(0.4f, 0.6f);
		final Range y = new Range(0.f, 0.f);
		final Range speedX = new Range(-0.008f, -0.004f);
		final Range speedY = new Range(0.010f, 0.006f);
		final Graph speedXMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		final Graph speedYMultiplier = new LinearGraph(1.f, 2.f, 10.f);
		return new MapObjectSpawner(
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
	}
	
}
