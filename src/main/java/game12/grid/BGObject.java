/*
 * A background decoration entity, drawn at a fixed position and scale, that plays an entry
 * animation, an optional looping idle animation, and a combo animation chosen by combo level.
 * increaseCombo advances the level and starts that level's animation, with its length scaled by a
 * random factor from startAnimTime. endCombo resets only the level, so a combo animation already
 * running plays to its end. render applies the idle animation each frame, then the entry animation
 * while it is active; only after the entry animation finishes does it apply the combo animation,
 * which it drops once updateAndApply returns false. recreate takes a fresh sprite instance and
 * resets the combo state and the entry animation, and release frees that sprite.
 */
package game12.grid;

import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.animation.Animation;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class BGObject extends Entity<Grid> {
    Sprite mat;
    public final float x, y, scale;
    final Animation.Instance entryAnim;
    final Animation.Loop idleAnim;
    public final Animation[] comboInitiateAnims;
    public final Range startAnimTime;
    Animation.Instance comboAnim;
    /**
     * A value of -1 means no combo, so the first increaseCombo call moves to index 0.
     */
    int comboLevel = -1;

    public BGObject(Sprite mat, float x, float y, float scale, Animation entryAnim, Animation idleAnim,
                    Animation[] comboInitiateAnims, Range startAnimTime)
    {
        this.mat = mat;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.entryAnim = entryAnim.start();
        if (idleAnim != null) {
            this.idleAnim = idleAnim.loop();
            this.idleAnim.reset();
            // Starting at a random point in the loop keeps objects that share an idle animation
            // from pulsing in unison.
            this.idleAnim.setProgress((float) Math.random());
        } else {
            this.idleAnim = null;
        }
        this.comboInitiateAnims = comboInitiateAnims;
        this.startAnimTime = startAnimTime;

        // The entity starts with processing off (process is empty anyway) and flagged as
        // destroyed.
        processEnabled = false;
        destroyed = true;
    }

    public void increaseCombo() {
        // Once the last index is reached, further calls do nothing until endCombo runs. With three
        // anims, for example, the levels go 0, 1, 2 and a fourth call is ignored. A null entry
        // still raises the level but leaves the current comboAnim playing.
        if (comboLevel + 1 < comboInitiateAnims.length) {
            comboLevel++;
            if (comboInitiateAnims[comboLevel] != null) {
                Animation.Instance startAnim = comboInitiateAnims[comboLevel].start();
                startAnim.reset();
                // The stored length is scaled by a random factor: an animation of length 0.5 with
                // a generated factor of 1.5 runs for 0.75.
                startAnim.setLength(startAnim.anim.length * startAnimTime.generate());
                comboAnim = startAnim;
            }
        }
    }

    public void endCombo() {
        comboLevel = -1;
    }

    @Override
    protected boolean recreate(Grid engine) {
        // mat is reassigned, so each recreate instantiates from the sprite held at that moment.
        mat = mat.instantiate(true);

        comboLevel = -1;
        comboAnim = null;
        entryAnim.reset();

        return true;
    }

    @Override
    protected void process(Grid engine, float renderTime) {
    }

    @Override
    protected void render(Grid engine, float interpolation, float renderTime) {
        // Translates and scales the shared Matrices.c before the sprite renders.
        Matrix4 matrix = Matrices.c;
        matrix.translate(x, y, 0);
        matrix.scale(scale, scale, scale);

        if (idleAnim != null)
            idleAnim.updateAndApply(mat, getRenderDeltaTime());
        // The entry animation takes priority: combo animations wait until it is no longer active.
        if (entryAnim.isActive())
            entryAnim.updateAndApply(mat, getRenderDeltaTime());
        else if (comboAnim != null)
            if (!comboAnim.updateAndApply(mat, getRenderDeltaTime()))
                comboAnim = null;

        mat.render();
    }

    @Override
    protected void release(Grid engine) {
        mat.release();
    }
}
