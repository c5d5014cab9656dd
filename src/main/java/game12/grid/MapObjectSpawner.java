/*
 * Schedules level-dependent spawning of map objects. A MapObjectSpawner holds graphs keyed by the
 * map's current level, and instantiate creates an Instance that tracks the spawn count and next
 * due time. Instance.spawn is called with the render time and catches up on every spawn that fell
 * due. Each spawn calls MapObjectSpawner.spawn, which picks a Spawner, randomises position and
 * speed, and returns the interval to the next spawn. Any level at or past a graph's length uses
 * that graph's end value.
 */
package game12.grid;

import sengine.calc.Graph;
import sengine.calc.Range;

public class MapObjectSpawner{

	public static interface Spawner{
		public void spawn(Grid level, GridMap map, float x, float y, float speedX, float speedY);
	}

	public static class Instance{

		public final MapObjectSpawner type;

		public final int max;
		int spawned = 0;
		
		/**
		 * Render time at which the next spawn is due; advanced by each spawn's returned interval.
		 */
		float tSpawnScheduled = 0;

		public Instance(MapObjectSpawner type, GridMap map){
			this.type = type;
			this.max = type.getMaxSpawnable(map);

			int cLevel = map.cLevel;
			// Delay before the first spawn, from the level's start-interval graph.
			float startInterval = cLevel>=type.tStartInterval.getLength()
					?type.tStartInterval.getEnd():type.tStartInterval.generate(cLevel);
			tSpawnScheduled = map.getRenderTime()+startInterval;
		}

		public void delaySpawnTime(float delay){
			tSpawnScheduled += delay;
		}

		public boolean spawn(Grid level, GridMap map, float renderTime){
			boolean result = true;
			
			// Catches up on every spawn that fell due. E.g. with spawns due at 5 and an interval
			// of 1, a render time of 7.5 spawns at 5, 6 and 7, leaving 8 scheduled.
			while(renderTime>tSpawnScheduled){
				// Stops with false once max is reached; the schedule is not advanced further.
				if(spawned >= max){
					result = false;
					break;
				}
				
				float nextTime = type.spawn(level, map);
				tSpawnScheduled += nextTime;
				spawned++;
			}
			
			return result;
		}
	}

	public final Spawner[] type;
	public final Graph typeLevelGraph;
	public final Graph tStartInterval;
	public final Graph tSpawnInterval;
	public final Graph tSpawnIntervalRandomness;
	public final Graph maxSpawned;
	public final Range x, y;
	public final Range speedX, speedY;
	public final Graph speedXMultiplier;
	public final Graph speedYMultiplier;

	public MapObjectSpawner(Spawner[] type, Graph typeLevelGraph, Graph tStartInterval, Graph tSpawnInterval, Graph tSpawnIntervalRandomness, Graph maxSpawned, Range x, Range y, Range speedX, Range speedY, Graph speedXMultiplier, Graph speedYMultiplier){
		this.type = type;
		this.typeLevelGraph = typeLevelGraph;
		this.tStartInterval = tStartInterval;
		this.tSpawnInterval = tSpawnInterval;
		this.tSpawnIntervalRandomness = tSpawnIntervalRandomness;
		this.maxSpawned = maxSpawned;
		this.x = x;
		this.y = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.speedXMultiplier = speedXMultiplier;
		this.speedYMultiplier = speedYMultiplier;
	}

	public int getMaxSpawnable(GridMap map) {
		return map.cLevel>=maxSpawned.getLength()?maxSpawned.getEndInt():maxSpawned.generateInt(map.cLevel);
	}

	public float calculateNextSpawnTime(int cLevel){
		float t = cLevel>=tSpawnInterval.getLength()?tSpawnInterval.getEnd():tSpawnInterval.generate(cLevel);
		// Base interval scaled by a randomness factor; e.g. 2 * 0.8 gives 1.6.
		return t*(cLevel>=tSpawnIntervalRandomness.getLength()?tSpawnIntervalRandomness.getEnd():tSpawnIntervalRandomness.generate(cLevel));
	}

	/**
	 * @param level
	 * @param map
	 * @return next spawn time
	 */
	public float spawn(Grid level, GridMap map){
		int cLevel = map.cLevel;
		int typeIndex = cLevel>=typeLevelGraph.getLength()?typeLevelGraph.getEndInt():typeLevelGraph.generateInt(cLevel);
		// A graph value past the last spawner is clamped to the last one.
		if(typeIndex >= this.type.length) typeIndex = this.type.length-1;
		Spawner type = this.type[typeIndex];

		float x = this.x.generate();
		float y = this.y.generate();

		float xSpeed = speedX.generate();
		float ySpeed = speedY.generate();

		// Random speeds are scaled by the level's multipliers, e.g. 3 * 1.5 gives 4.5.
		xSpeed *= cLevel>=speedXMultiplier.getLength()?speedXMultiplier.getEnd():speedXMultiplier.generate(cLevel);
		ySpeed *= cLevel>=speedYMultiplier.getLength()?speedYMultiplier.getEnd():speedYMultiplier.generate(cLevel);

		type.spawn(level, map, x, y, xSpeed, ySpeed);

		return calculateNextSpawnTime(cLevel);
	}

	public Instance instantiate(GridMap map){
		return new Instance(this, map);
	}
}
