/*
 * Builds the quit-confirmation menu and stores it in the static menu field. A background sprite
 * holds a confirmation text and two buttons, and these are handed to a QuitMenu together with
 * attach and detach timings and a pop sound. Both buttons reach the menu through that static
 * field, so createMenu must run before either button can be activated. The quit button registers
 * itself as the menu's handler and starts the detach animation. When that detach finishes, it
 * reports game over for any current map and calls Debug.showFrontMenu and Debug.stopBralevioMap.
 * The resume button clears the engine's texture loader and detaches the menu without registering a
 * handler.
 */
package game12.gb;

import game12.grid.Grid;
import game12.menus.QuitMenu;

import sengine.animation.Animation;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SetSelector;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.Menu;
import sengine.ui.StaticSprite;
import sengine.ui.UIElement;

public class GBQuitMenu {
    static QuitMenu menu;

    public static QuitMenu createMenu() {
        // A previous quit menu that is still attached is detached before the static field is
        // replaced, so two quit menus are never shown at once.
        if (menu != null && menu.isEffectivelyAttached())
            menu.detach();

        UIElement<?> root = new UIElement.Bridge();
        StaticSprite bgElm = new StaticSprite(root, new UIElement.Metrics(0.f, 0.f, 0.5f, 0, 0, 0),
                Sprite.load("mainui/quit-bg.png"),
                GBFrontMenu.startScaleAnim, GBFrontMenu.idleMoveLightAnim, GBFrontMenu.endScaleAnim
        );

        StaticSprite confirmTextElm = new StaticSprite(bgElm,
                new UIElement.Metrics(0, 0, 0.57f, 0, 0.12f, 0),
                Sprite.load("mainui/quit-confirm-text.png"),
                GBFrontMenu.startScaleAnim, GBFrontMenu.idleMoveLightAnim, GBFrontMenu.endScaleAnim
        );

        // The two buttons share one size and one vertical offset. The first and last Metrics
        // arguments are mirrored between them: quit gets -0.5 and -0.065, resume gets 0.5 and
        // 0.065, so the buttons sit symmetrically on either side.
        float buttonSize = 0.24f, buttonsY = -0.26f, buttonsX = 0.065f;
        Sprite quitButtonTex = Sprite.load("mainui/buttons/yes.png");
        QuitButton quitButton = new QuitButton(bgElm,
                new UIElement.Metrics(-0.5f, 0, buttonSize, 0, buttonsY, -buttonsX),
                quitButtonTex, quitButtonTex,
                GBFrontMenu.startScaleAnim, GBFrontMenu.idleMoveAnim, GBFrontMenu.pressedAnim,
                GBFrontMenu.releasedAnim, GBFrontMenu.endScaleAnim
        );
        quitButton.setTouchableLayer(2);

        Sprite resumeButtonTex = Sprite.load("mainui/buttons/no.png");
        ResumeButton resumeButton = new ResumeButton(bgElm,
                new UIElement.Metrics(0.5f, 0, buttonSize, 0, buttonsY, buttonsX),
                resumeButtonTex, resumeButtonTex,
                GBFrontMenu.startScaleAnim, GBFrontMenu.idleMoveAnim, GBFrontMenu.pressedAnim,
                GBFrontMenu.releasedAnim, GBFrontMenu.endScaleAnim
        );
        resumeButton.setTouchableLayer(2);

        // These elements are passed to QuitMenu in this order, while the bare root goes in
        // separately as its first argument.
        UIElement<?>[] uiElements = new UIElement[] { bgElm, confirmTextElm, quitButton, resumeButton };

        // Detaching takes half as long as attaching: 0.2 for attach and 0.1 for detach.
        float tAttachInterval = 0.2f, tDetachInterval = tAttachInterval * 0.5f;

        // The randomized selector has only one entry, so every pick returns the whoosh sound.
        SetSelector<Audio.Sound> popSound = new SetRandomizedSelector<>(new Audio.Sound[] { Sound.load("sounds/whoosh.ogg") });
        Range popSoundPitch = new Range(1.f, 0.2f);

        menu = new QuitMenu(root, uiElements, tAttachInterval, tDetachInterval, popSound, popSoundPitch);

        return menu;
    }

    static class QuitButton extends Clickable<Grid> implements Menu.MenuHandler<Grid, QuitMenu> {
        public QuitButton(UIElement<?> viewport, Metrics metrics, Sprite buttonUp, Sprite buttonDown,
                          Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim)
        {
            super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
        }

        @Override
        public void onDoneAttached(QuitMenu menu, Grid engine) {
        }

        @Override
        public void onDoneDetached(QuitMenu menu, Grid engine) {
            // If no map is loaded, the game-over report is skipped, but the front-menu and stop
            // calls still run.
            if (engine.map != null)
                engine.map.handler.onGameOver(engine, engine.map, engine.map.getScore(), engine.map.getLevel());

            Debug.showFrontMenu();
            Debug.stopBralevioMap();
        }

        @Override
        public boolean activated(Grid engine) {
            // Setting this button as handler before starting the detach routes the end of the
            // detach animation to onDoneDetached above, so the quit actions happen only after the
            // menu has animated out.
            GBQuitMenu.menu.setHandler(this);
            GBQuitMenu.menu.detachWithAnim();

            return false;
        }

        @Override
        public void touchPressed(Grid engine) {
        }

        @Override
        public void touchReleased(Grid engine) {
        }
    }

    static class ResumeButton extends Clickable<Grid> {
        public ResumeButton(UIElement<?> viewport, Metrics metrics, Sprite buttonUp, Sprite buttonDown,
                            Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim)
        {
            super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
        }

        @Override
        public boolean activated(Grid engine) {
            // Resuming clears the texture loader and closes the menu, and does nothing else.
            engine.textureLoader.clear();
            GBQuitMenu.menu.detachWithAnim();

            return false;
        }

        @Override
        public void touchPressed(Grid engine) {
        }

        @Override
        public void touchReleased(Grid engine) {
        }
    }
}
