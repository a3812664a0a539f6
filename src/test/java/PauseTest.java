/*
 * Checks that BACK in play opens pause menu 3 and freezes the ball. Resume, action 6, runs a
 * countdown in state 8 above 2000 before play goes on, and quitting through menu 5 keeps a saved
 * game at level 0, so the main menu's first action becomes 1010.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void backOpensThePauseMenuResumeCountsDownQuitKeepsProgress() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.startFirstLevel();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(3);
		assertTrue(MenuController.isInGame());
		final int y = LevelData.ballSprites[0].y;
		GameHarness.sleep(300);
		assertEquals(y, LevelData.ballSprites[0].y);

		GameHarness.choose(6);
		GameHarness.waitForState(8);
		assertTrue(LevelData.animProgress > 2000);
		GameHarness.waitForState(9);

		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(3);
		GameHarness.choose(1005);
		GameHarness.waitForMenu(5);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(1);
		assertTrue(Progress.savedGame);
		assertEquals(0, Progress.currentLevel);
		assertEquals(1010, MenuController.itemActions[0]);
	}
}
