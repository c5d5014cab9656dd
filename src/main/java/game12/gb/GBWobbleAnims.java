/*
 * Holds shared static scale animations whose x and y graphs are sine-based. In each x/y pair, the
 * y graph differs from the x graph in its second and third arguments (for example 4.0 and 0
 * against 4.5 and 0.5), so the two axes do not move in step. The long and short sets differ in
 * their sine arguments and in the first argument to ScaleAnim.
 */
package game12.gb;

import sengine.animation.Animation;
import sengine.animation.ScaleAnim;
import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.SineGraph;

public class GBWobbleAnims {
    public static Graph xScaleLong = new SineGraph(1, 4.f, 0, new LinearGraph(0.25f, 0, 1),
            new ConstantGraph(1, 1), null);
    public static Graph yScaleLong = new SineGraph(1, 4.5f, 0.5f, new LinearGraph(0.25f, 0, 1),
            new ConstantGraph(1, 1), null);

    public static Graph xScaleShort = new SineGraph(1, 3.f, 0, new LinearGraph(0.15f, 0, 1),
            new ConstantGraph(1, 1), null);
    public static Graph yScaleShort = new SineGraph(1, 3.5f, 0.5f, new LinearGraph(0.15f, 0, 1),
            new ConstantGraph(1, 1), null);

    /**
     * These fields are declared after the graphs they use because static fields initialize from
     * top to bottom; placing them earlier would pass null graphs into ScaleAnim.
     */
    public static Animation normalLong = new ScaleAnim(1.2f, xScaleLong, yScaleLong);
    public static Animation normalShort = new ScaleAnim(0.7f, xScaleShort, yScaleShort);

    /**
     * Each axis is a CompoundGraph: a linear segment from 0 to 1 comes first, followed by a sine
     * graph built like the short wobble except that its first argument is 0.6. The result is a
     * rise that then settles into a wobble.
     */
    public static Animation scaleInShort = new ScaleAnim(0.7f,
            new CompoundGraph(
                    new Graph[] {
                            new LinearGraph(0, 1, 0.4f),
                            new SineGraph(0.6f, 3.f, 0, new LinearGraph(0.15f, 0, 1),
                                    new ConstantGraph(1, 1), null),
                    }, false
            ),
            new CompoundGraph(
                    new Graph[] {
                            new LinearGraph(0, 1, 0.4f),
                            new SineGraph(0.6f, 3.5f, 0.5f, new LinearGraph(0.15f, 0, 1),
                                    new ConstantGraph(1, 1), null),
                    }, false
            )
    );
}
