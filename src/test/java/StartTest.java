/*
 * Starts the game and walks the start screens from menu 106 through 105, 104 and 103 to the main
 * menu, pressing FIRE at 106 and 103.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundPromptIntroLogoTitleLoadingThenMainMenu() throws Exception
	{
		GameHarness.start();
		GameHarness.waitForMenu(106);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(105);
		GameHarness.waitForMenu(104);
		GameHarness.waitForMenu(103);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(1);
		assertEquals(1644101899, MenuController.titleId);
	}
}
