/*
 * Builds the in-game UI assets: the two players' sprite sets, the combo multiplier badges and the
 * GridMapUI layout that uses them. createUI places the player, best-score label and score text
 * from fixed fractions measured from the right edge and from Debug.length at the top, then adds
 * the multipliers from createMultipliers.
 */
package game12.gb;

import game12.grid.GridMapUI;

import sengine.animation.Animation;
import sengine.animation.FadeAnim;
import sengine.animation.ScaleAnim;
import sengine.animation.SequenceAnim;
import sengine.calc.LinearGraph;
import sengine.graphics2d.Font;
import sengine.graphics2d.Sprite;

public class GBIngameUI {
	
	/**
	 * Row 0 is male and row 1 female, each with three frames; GBFrontMenu relies on this order to
	 * match its player panels.
	 */
	public static Sprite[][] createPlayerMats() {
		Sprite[] playerMale = {
			Sprite.load("players/male/1.png"),
			Sprite.load("players/male/2.png"),
			Sprite.load("players/male/3.png"),
		};
		Sprite[] playerFemale = {
			Sprite.load("players/female/1.png"),
			Sprite.load("players/female/2.png"),
			Sprite.load("players/female/3.png"),
		};
		
		return new Sprite[][]{playerMale, playerFemale};
	}
	
	/**
	 * Each badge is 1.2 times the one before: sizes 0.12, 0.144, 0.1728, 0.20736. Its x is 1 -
	 * 0.04 - size/2, giving 0.9, 0.888, 0.8736, 0.85632, so every badge keeps its right edge at
	 * 0.96 while growing leftward. The start and end animations are single instances shared by all
	 * four badges.
	 */
	public static GridMapUI.Multiplier[] createMultipliers() {
		float multiplierY = 0.4f, padding = 0.04f;
		float size = 0.12f, sizeMultiplier = 1.2f;
		Animation startAnim = new SequenceAnim(new Animation[] {
				new ScaleAnim(0.3f, new LinearGraph(1.3f, 1, 1)),
				GBWobbleAnims.normalLong
				});
		Animation endAnim = new FadeAnim(1, new LinearGraph(1, 0, 1));
		
		GridMapUI.Multiplier x2 = new GridMapUI.Multiplier(Sprite.load("maps/bralevio1/combos/x2.png"), 1 - padding - size / 2, multiplierY, size, startAnim, endAnim);
		size *= sizeMultiplier;
		GridMapUI.Multiplier x3 = new GridMapUI.Multiplier(Sprite.load("maps/bralevio1/combos/x3.png"), 1 - padding - size / 2, multiplierY, size, startAnim, endAnim);
		size *= sizeMultiplier;
		GridMapUI.Multiplier x4 = new GridMapUI.Multiplier(Sprite.load("maps/bralevio1/combos/x4.png"), 1 - padding - size / 2, multiplierY, size, startAnim, endAnim);
		size *= sizeMultiplier;
		GridMapUI.Multiplier x5 = new GridMapUI.Multiplier(Sprite.load("maps/bralevio1/combos/x5.png"), 1 - padding - size / 2, multiplierY, size, startAnim, endAnim);
		
		return new GridMapUI.Multiplier[] {x2, x3, x4, x5};
	}
	
	public static GridMapUI createUI() {
		float playerMatLength = 1f;
		float padding = 0.03f;
		
		Animation lostLifeAnim = GBWobbleAnims.normalLong;
		
		float playerSize = 0.19f;
		// playerX works out to 1 - 0.03 - 0.095 + 0.02 = 0.895; playerY is measured down from
		// Debug.length.
		float playerX = 1 - padding - playerSize / 2 + 0.02f, playerY = Debug.length - padding - playerMatLength * playerSize / 2 + 0.035f;
		
		Font bestTextFont = new Font("mainui/bunny");
		float bestTextFontSize = 0.2f;
		// Chosen so that size times length is 0.02, the best-score text's extent: 0.2 × 0.1.
		float bestTextFontLength = 0.020f / bestTextFontSize;
		// padding is reassigned here, so both text styles use 0.005 while the player position
		// above used 0.03.
		padding = 0.005f;
		float topPadding = 0.035f;
		float rightPadding = 0.02f;
		Font.Style bestTextStyle = new Font.Style(playerX - playerSize / 2 - padding - bestTextFontSize + rightPadding,
				Debug.length - topPadding - bestTextFontSize * bestTextFontLength / 2,
				bestTextFontSize, bestTextFontLength, Font.Alignment.RIGHT);
		Sprite bestTextTex = Sprite.load("mainui/best-text.png");
		float bestTextPadding = 0.015f;
		// Scales the label texture so its extent matches the 0.02 of the best-score text, divided
		// by the texture's own length.
		float bestTextSize = bestTextFontLength * bestTextFontSize / bestTextTex.length;
		
		Font scoreTextFont = bestTextFont;
		float scoreTextFontSize = 0.2f;
		float scoreTextFontLength = 0.050f / scoreTextFontSize;
		// Placed below the best-score line: from the top it drops the best text's full 0.02, then
		// half of its own 0.05 (0.25 × 0.2), raised by 0.005.
		Font.Style scoreTextStyle = new Font.Style(playerX - playerSize / 2 - padding - scoreTextFontSize + rightPadding,
				Debug.length - topPadding - bestTextFontSize * bestTextFontLength - scoreTextFontSize * scoreTextFontLength / 2 + 0.005f,
				scoreTextFontSize, scoreTextFontLength, Font.Alignment.RIGHT);
		Animation scoredAnim = GBWobbleAnims.normalShort;
		
		GridMapUI.Multiplier[] multis = createMultipliers();
		
		return new GridMapUI(
				lostLifeAnim,
				playerX, playerY, playerSize,
				bestTextFont, bestTextStyle, bestTextTex,
				bestTextPadding, bestTextSize,
				scoreTextFont, scoreTextStyle,
				scoredAnim, multis
				);
	}
}
