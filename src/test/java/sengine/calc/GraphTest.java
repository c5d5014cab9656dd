package sengine.calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game12.gb.GBWobbleAnims;

public class GraphTest {
	static final float E = 1e-5f;

	@Test
	public void linearAndConstantAtEndsAndMiddle() {
		Graph interval = new LinearGraph(3, 0.5f, 10);
		assertEquals(3, interval.generate(0), E);
		assertEquals(1.75f, interval.generate(5), E);
		assertEquals(0.5f, interval.generate(10), E);
		assertEquals(0.5f, interval.getEnd(), E);
		assertEquals(10, interval.getLength(), E);
		// The spawner's count at level 3 of 5..10 is 6.5, taken as 6.
		assertEquals(6, new LinearGraph(5, 10, 10).generateInt(3));

		Graph still = new ConstantGraph(-1, 1);
		assertEquals(-1, still.generate(0), E);
		assertEquals(-1, still.generate(1), E);
		// A zero-length hold in a sequence is read at 0 / 0.
		assertEquals(-1, still.generate(Float.NaN), E);
		assertEquals(-1, still.getEndInt());
	}

	@Test
	public void quadraticEasesInAndOut() {
		Graph in = new QuadraticGraph(1.4f, 1, 1, 0, false);
		assertEquals(1.4f, in.generate(0), E);
		assertEquals(1.3f, in.generate(0.5f), E);
		assertEquals(1, in.generate(1), E);
		Graph out = new QuadraticGraph(1, 0.7f, 1, 0, true);
		assertEquals(1, out.generate(0), E);
		assertEquals(0.775f, out.generate(0.5f), E);
		assertEquals(0.7f, out.generate(1), E);
		assertEquals(0.7f, out.getEnd(), E);
		// Over a length of 2, halfway is x = 1.
		assertEquals(0.25f, new QuadraticGraph(0, 1, 2, 0, false).generate(1), E);
	}

	@Test
	public void sineCountsCyclesAndPhaseInWaves() {
		// Half a wave: a hump from 0 up to 1 and back.
		Graph hump = new SineGraph(1, 0.5f, 0, null, null, null);
		assertEquals(0, hump.generate(0), E);
		assertEquals(1, hump.generate(0.5f), E);
		assertEquals(0, hump.generate(1), E);
		// 0.9 +- 0.1 over a length of 2: a quarter wave in is the top.
		Graph glow = new SineGraph(2, 1, 0, new ConstantGraph(0.1f, 1), new ConstantGraph(0.9f, 1), null);
		assertEquals(1, glow.generate(0.5f), E);
		assertEquals(0.8f, glow.generate(1.5f), E);
		// Phase 0.5 starts the wave going down.
		assertEquals(-1, new SineGraph(1, 1, 0.5f, null, null, null).generate(0.25f), E);
		// The decaying amplitude graph is read across the sine's length.
		Graph decay = new SineGraph(0.5f, 1, 0, new LinearGraph(1, 0, 1), null, null);
		assertEquals(0.75f, decay.generate(0.125f), E);

		// The wobbles start and end at scale 1 and move the two axes in opposite ways.
		assertEquals(1, GBWobbleAnims.xScaleLong.generate(0), E);
		assertEquals(1, GBWobbleAnims.xScaleLong.getEnd(), E);
		assertEquals(1, GBWobbleAnims.yScaleLong.generate(0), E);
		assertEquals(1, GBWobbleAnims.yScaleLong.generate(1), E);
		float x = GBWobbleAnims.xScaleLong.generate(0.05f) - 1;
		float y = GBWobbleAnims.yScaleLong.generate(0.05f) - 1;
		assertEquals(true, x > 0.1f && y < -0.05f);
	}

	@Test
	public void compoundReadsEachPartFromItsOwnStart() {
		// The bomb spawner's count: 0 to 5 over level 0..1, then 5 to 10 over 10 more.
		Graph max = new CompoundGraph(new Graph[] {
				new LinearGraph(0, 5, 1),
				new LinearGraph(5, 10, 10)
			}, false);
		assertEquals(11, max.getLength(), E);
		assertEquals(0, max.generate(0), E);
		assertEquals(2.5f, max.generate(0.5f), E);
		assertEquals(5, max.generate(1), E);
		assertEquals(7, max.generateInt(6));
		assertEquals(10, max.generate(11), E);
		assertEquals(10, max.getEndInt());
		// Fade in 0.15, hold 0.7, fade out 0.15.
		Graph fade = new CompoundGraph(new Graph[] {
				new LinearGraph(0, 1, 0.15f),
				new ConstantGraph(1, 0.7f),
				new LinearGraph(1, 0, 0.15f)
			}, false);
		assertEquals(1, fade.getLength(), E);
		assertEquals(0.5f, fade.generate(0.075f), E);
		assertEquals(1, fade.generate(0.5f), E);
		assertEquals(0.5f, fade.generate(0.925f), E);
		assertEquals(0, fade.generate(1), E);
		assertEquals(0, fade.getEnd(), E);
		// Repeating wraps x back to the start.
		Graph saw = new CompoundGraph(new Graph[] {new LinearGraph(0, 1, 1), new LinearGraph(1, 0, 1)}, true);
		assertEquals(0.5f, saw.generate(2.5f), E);
	}
}
