/*
 * Draws from each range and selector N times and checks bounds and rough shares, not exact values.
 */
package sengine.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeAndSelectorTest {
	/**
	 * With this many draws, the 10 to 15 percent tolerance bands below hold with room to spare.
	 */
	static final int N = 10000;

	@Test
	public void rangeStaysInItsSpan() {
		Range pitch = new Range(1, 0.2f);
		Range speed = new Range(-0.016f, -0.016f);
		// Given the true flag, the value's size lies in 0.1..0.16 and its sign is random, so about
		// half the draws are negative.
		Range spread = new Range(0.1f, 0.06f, true);
		float min = 1, max = 1;
		int negative = 0;
		int[] counts = new int[5];
		for (int i = 0; i < N; i++) {
			float p = pitch.generate();
			min = Math.min(min, p);
			max = Math.max(max, p);
			float s = speed.generate();
			assertTrue(s <= -0.016f && s > -0.032f);
			float t = spread.generate();
			assertTrue(Math.abs(t) >= 0.1f && Math.abs(t) < 0.16f);
			if (t < 0)
				negative++;
			counts[new Range(2, 2).generateInt()]++;
		}
		// A span of 0.2 from 1 must get within 0.01 of each end.
		assertTrue(min >= 1 && min < 1.01f && max < 1.2f && max > 1.19f);
		assertTrue(negative > N * 0.4f && negative < N * 0.6f);
		// 2 to 4 with the fraction dropped: only 2 and 3, about evenly.
		assertEquals(N, counts[2] + counts[3]);
		assertTrue(counts[2] > N * 0.4f && counts[3] > N * 0.4f);
		assertEquals(14, new Range(14, 0).generateInt());
	}

	@Test
	public void randomizedSelectorPicksEveryMemberEvenly() {
		String[] sounds = {"cheer1", "cheer2", "cheer3"};
		SetSelector<String> selector = new SetRandomizedSelector<String>(sounds);
		assertTrue(selector.set == sounds);
		int[] counts = new int[3];
		for (int i = 0; i < N; i++)
			counts[Integer.parseInt(selector.select().substring(5)) - 1]++;
		for (int count : counts)
			assertTrue(count > N / 3 * 0.85f && count < N / 3 * 1.15f);
		assertEquals("only", new SetRandomizedSelector<String>("only").select());
	}

	@Test
	public void distributedSelectorFollowsWeights() {
		Integer[] spawners = {0, 1, 2, 3};
		// The weights total 8, so the expected shares are 1/8, 0, 3/8 and 1/2. The zero weight is
		// never chosen.
		SetSelector<Integer> selector = new SetDistributedSelector<Integer>(spawners, new float[] {1, 0, 3, 4});
		int[] counts = new int[4];
		for (int i = 0; i < N; i++)
			counts[selector.select()]++;
		assertEquals(0, counts[1]);
		assertEquals(N / 8f, counts[0], N * 0.02f);
		assertEquals(N * 3 / 8f, counts[2], N * 0.03f);
		assertEquals(N / 2f, counts[3], N * 0.03f);
	}
}
