/*
 * Builds a tutorial menu from four page images and a single next button, and stores it in the
 * static menu field that the button reads. Each activation asks the menu for the next page. When
 * next returns false, the button detaches the menu, clears the field and calls
 * Debug.showFrontMenu.
 */
package game12.gb;

import game12.grid.Grid;
import game12.menus.TutorialMenu;

import sengine.animation.Animation;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.UIElement;

public class GBTutorialMenu {
    public static TutorialMenu menu;

    public static TutorialMenu createMenu() {
        Sprite[] tutorials = new Sprite[] {
                Sprite.load("tutorials/1.png"),
                Sprite.load("tutorials/2.png"),
                Sprite.load("tutorials/3.png"),
                Sprite.load("tutorials/4.png")
        };

        float s = 0.15f, p = 0.5f;
        Sprite buttonTex = Sprite.load("mainui/buttons/yes.png");
        // The same sprite is used for both the up and down states, so the button's look when
        // pressed comes only from the pressed and released animations.
        Clickable<?> nextButton = new NextTutorialButton(null, new UIElement.Metrics(-p, 0, s, p, -p, p),
                buttonTex, buttonTex,
                GBFrontMenu.startScaleAnim, GBFrontMenu.idleMoveAnim, GBFrontMenu.pressedAnim,
                GBFrontMenu.releasedAnim, GBFrontMenu.endScaleAnim
        );

        menu = new TutorialMenu(tutorials, nextButton);

        return menu;
    }

    static class NextTutorialButton extends Clickable<Grid> {
        public NextTutorialButton(UIElement<?> viewport, Metrics metrics, Sprite buttonUp, Sprite buttonDown,
                                  Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim)
        {
            super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
        }

        @Override
        public boolean activated(Grid engine) {
            // A false result from next is taken as the end of the tutorial.
            if (!menu.next(engine)) {
                menu.detach();
                // After the field is cleared, createMenu must run again before this button can be
                // activated, since activated dereferences menu.
                menu = null;
                Debug.showFrontMenu();
            }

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
