/*
 * Supplies animations for background objects: a factory for entry animations plus shared combo and
 * idle animations. createEntryAnim builds new objects on each call. The static fields are single
 * instances seen by every user, and they are public and non-final, so any code can replace them.
 */
package game12.gb;

import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.MoveAnim;
import sengine.animation.ScaleAnim;
import sengine.animation.SequenceAnim;
import sengine.animation.VibrateAnim;
import sengine.calc.ConstantGraph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.SineGraph;

public class GBBgObjects {
	
	static final float idleMoveY = 0.03f;
	
	/**
	 * Holds at entryStartY for tStartDelay, then moves from entryStartY to 0 over 0.6. A 1.5
	 * bottom-anchored vertical sine wobble follows, with its amplitude graph running from
	 * entryScaleY to 0.
	 */
	public static Animation createEntryAnim(final float tStartDelay, final float entryStartY, final float entryScaleY) {
		return new SequenceAnim(new Animation[] {
					new MoveAnim(tStartDelay, new ConstantGraph(0.f, 1.f), new ConstantGraph(entryStartY, 1.f)),
					new SequenceAnim(new Animation[] {
							new MoveAnim(0.6f, new ConstantGraph(0.f, 1.f), new QuadraticGraph(entryStartY, 0.f, 1.f, 0.f, true)),
							new ScaleAnim(1.5f, ScaleAnim.Location.BOTTOM, new ConstantGraph(1.f, 1.f), new SineGraph(1.f, 3.f, 0.f, new LinearGraph(entryScaleY, 0.f, 1.f), new ConstantGraph(1.f, 1.f), null))
						})
				});
	}

	public static Animation combo2Anim = new ScaleAnim(1.f, ScaleAnim.Location.BOTTOM, new ConstantGraph(1.f, 1.f), new SineGraph(1.f, 3.f, 0.f, new LinearGraph(0.05f, 0.f, 1.f), new ConstantGraph(1.f, 1.f), null));
	public static Animation combo3Anim = new ScaleAnim(2.f, ScaleAnim.Location.BOTTOM, new ConstantGraph(1.f, 1.f), new SineGraph(1.f, 5.f, 0.f, new LinearGraph(0.07f, 0.f, 1.f), new ConstantGraph(1.f, 1.f), null));
	public static Animation combo4Anim = new VibrateAnim(2.f, new LinearGraph(0.02f, 0.f, 1.f), new ConstantGraph(0.f, 1.f));
	/**
	 * Uses the same parameters as the scale wobble of combo3Anim and the vibration of combo4Anim,
	 * both 2 long, but as new instances.
	 */
	public static Animation combo5Anim = new CompoundAnim(
			new Animation[] {
					new ScaleAnim(2.f, ScaleAnim.Location.BOTTOM, new ConstantGraph(1.f, 1.f), new SineGraph(1.f, 5.f, 0.f, new LinearGraph(0.07f, 0.f, 1.f), new ConstantGraph(1.f, 1.f), null)),
					new VibrateAnim(2.f, new LinearGraph(0.02f, 0.f, 1.f), new ConstantGraph(0.f, 1.f))
				},
			new float[] {1.f, 1.f}
		);
	public static Animation idleMoveAnim = new MoveAnim(15.f, new ConstantGraph(0.f, 1.f), new SineGraph(1.f, 1.f, 0.f, new ConstantGraph(idleMoveY, 1.f), null, null));
	
}
