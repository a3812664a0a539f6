/*
 * Plays one first-level game through GameHarness, reading and poking the static state in LevelData
 * and DialogScreen as it goes. It moves the paddle, serves a ball, waits for a brick to break,
 * drops a power-up through reflection, and then loses balls until the game ends twice. The first
 * game over answers "Play again" and the second leaves for menu 1. Each step relies on the state
 * the step before it left, so the order of the calls matters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void paddleBallBricksScorePowerUpLifeAndGameOver() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.startFirstLevel();
		// A new game on the first level starts with 5 lives.
		assertEquals(5, LevelData.lives);
		int x = LevelData.paddleSprite.x;
		GameHarness.hold(GameHarness.RIGHT, 300);
		assertTrue(LevelData.paddleSprite.x > x);
		x = LevelData.paddleSprite.x;
		GameHarness.hold(GameHarness.LEFT, 300);
		assertTrue(LevelData.paddleSprite.x < x);

		// The ball speed stays 0 until FIRE serves the ball.
		assertEquals(0, LevelData.ballSpeeds[0]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(LevelData.ballSpeeds[0] > 0);
		// Copied into a final local so the anonymous Condition can read the count taken before any
		// brick breaks.
		final int bricks = LevelData.openCells;
		GameHarness.waitFor("a brick to break", new GameHarness.Condition() { public boolean holds() { return LevelData.openCells < bricks; } });
		assertTrue(LevelData.scoreAccum > 0);

		// a wide-paddle power-up falls from the cell above the paddle
		Method drop = LevelData.class.getDeclaredMethod("dropPowerUp", int.class, int.class);
		// dropPowerUp is private, so setAccessible is needed before invoke.
		drop.setAccessible(true);
		final int width = LevelData.paddleWidth;
		// The cell index is 20 * 26 plus a column taken from the paddle's x. For example, a paddle
		// at x 104 gives 520 + (104 - 4) / 4 = 545.
		drop.invoke(null, 20 * 26 + (LevelData.paddleSprite.x - 4) / 4, 0);
		GameHarness.waitFor("the first-time hint", new GameHarness.Condition() { public boolean holds() { return DialogScreen.active; } });
		// The first pickup of this power-up opens a hint dialog, and FIRE closes it before the
		// paddle grows.
		assertTrue(GameHarness.dialogText().startsWith("Wide Paddle"));
		GameHarness.press(GameHarness.FIRE);
		// The wide paddle adds 4 to paddleWidth, so the test waits for exactly width + 4.
		GameHarness.waitFor("the paddle to grow", new GameHarness.Condition() { public boolean holds() { return LevelData.paddleWidth == width + 4; } });

		// every ball leaves the field
		for (int ball = 0; ball < LevelData.ballCount; ball++)
		{
			// Each ball is put at the bottom edge with an angle of 90, so the next updates carry
			// it out of the field.
			LevelData.ballSprites[ball].y = LevelData.viewHeight;
			LevelData.ballAngle[ball] = 90;
		}
		GameHarness.waitFor("a life to go", new GameHarness.Condition() { public boolean holds() { return LevelData.lives == 4; } });
		// The game must reach state 9 after the lost life before FIRE serves again.
		GameHarness.waitForState(9);

		// With one life left, the next lost ball ends the game and puts the game in state 16 with
		// its dialog.
		LevelData.lives = 1;
		GameHarness.press(GameHarness.FIRE);
		LevelData.ballSprites[0].y = LevelData.viewHeight;
		LevelData.ballAngle[0] = 90;
		GameHarness.waitFor("game over", new GameHarness.Condition() { public boolean holds() { return LevelData.state == 16 && DialogScreen.active; } });
		assertTrue(GameHarness.dialogText().endsWith("Play again?"));
		// FIRE takes the dialog's default, which is to play again, and this starts a fresh game
		// with 5 lives.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForPlay();
		assertEquals(5, LevelData.lives);

		LevelData.lives = 1;
		GameHarness.press(GameHarness.FIRE);
		LevelData.ballSprites[0].y = LevelData.viewHeight;
		LevelData.ballAngle[0] = 90;
		GameHarness.waitFor("game over", new GameHarness.Condition() { public boolean holds() { return LevelData.state == 16 && DialogScreen.active; } });
		// RIGHT moves the dialog choice off the default, so FIRE leaves for menu 1 instead of
		// replaying.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(1);
	}
}
