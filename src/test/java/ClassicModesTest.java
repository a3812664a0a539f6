/*
 * Checks that action 1011 is missing from the main menu until maxLevel reaches the start of row 5.
 * It then picks the third entry of menu 11, which sets difficulty 2, and starts mode 1 from menu
 * 12 with a 20-pixel twin paddle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ClassicModesTest
{
	@Test
	public void modesShowOnceTheCampaignIsBeatenAndAModeStarts() throws Exception
	{
		GameHarness.toMainMenu();
		assertEquals(-1, GameHarness.indexOf(1011));
		Progress.maxLevel = LevelDecoder.rowStart(5);
		GameHarness.rebuildMainMenu();

		GameHarness.choose(1011);
		GameHarness.waitForMenu(11);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(12);
		assertEquals(2, LevelData.difficulty);
		GameHarness.choose(10);
		GameHarness.waitForPlay();
		assertEquals(1, LevelData.mode);
		assertEquals(20, LevelData.paddleWidth);
		assertTrue(LevelData.twinPaddle);
		// With the twin paddle, one FIRE launches two balls.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, LevelData.ballCount);
	}
}
