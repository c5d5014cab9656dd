/*
 * Builds the startup splash screen: one sprite on a fully transparent white background, shown for
 * 2 seconds. The handler's load step calls Game.load on the engine, and its done step calls
 * Debug.start.
 */
package game12.gb;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

import game12.Game;
import game12.grid.Grid;
import game12.menus.SplashScreen;

import sengine.graphics2d.IndependentTexture;
import sengine.graphics2d.Sprite;
import sengine.graphics2d.Texture;
import sengine.ui.StaticSprite;
import sengine.ui.UIElement;

public class GBSplash {
    public static SplashScreen createSplash() {
        SplashScreen.Handler handler = new SplashScreen.Handler() {
            @Override
            public void load(Grid engine) {
                Game.load(engine);
            }

            @Override
            public void done(Grid engine) {
                Debug.start();
            }
        };

        Color bgColor = new Color(1, 1, 1, 0);
        float tSplashTime = 2.f;

        float size = 0.3f;
        // The same size, 0.3, goes into both the texture hints and the sprite's metrics, so
        // changing it once keeps the two in step.
        Texture tex = new IndependentTexture("splash.png",
                new Texture.Hints(size, false, null, 686, 520, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, false, Texture.tDefaultGCTime, null, null));
        Sprite splashTex = new Sprite(tex, false);
        // The sprite has no parent and no animations; it is passed straight to the SplashScreen,
        // which shows it.
        StaticSprite splash = new StaticSprite(null,
                new UIElement.Metrics(0, 0, size, 0, 0, 0),
                splashTex, null, null, null);

        return new SplashScreen(handler, bgColor, tSplashTime, splash);
    }
}
