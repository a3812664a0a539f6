/*
 * Walks the help menu, 17, through its pages 18, 20 and 19, checking each page's text and that
 * BACK returns to 17. BACK then leads to the main menu, where menu 8 is checked for the version
 * line.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpPagesPowerUpListAndAboutWithVersion() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.choose(1017);
		GameHarness.waitForMenu(17);
		GameHarness.choose(1018);
		GameHarness.waitForMenu(18);
		assertTrue(GameHarness.dialogText().startsWith("Move the paddle"));
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(17);
		GameHarness.choose(1020);
		GameHarness.waitForMenu(20);
		String powerUps = GameHarness.dialogText();
		assertTrue(powerUps.contains("Wide Paddle"));
		assertTrue(powerUps.contains("Cannon"));
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(17);
		GameHarness.choose(1019);
		GameHarness.waitForMenu(19);
		assertTrue(GameHarness.dialogText().contains("FIRE or 5"));
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(17);
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(1);
		GameHarness.choose(1008);
		GameHarness.waitForMenu(8);
		assertTrue(GameHarness.dialogText().contains("Version 1.0.0"));
	}
}
