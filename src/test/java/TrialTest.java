/*
 * Starts the game in trial mode through JAD-style properties with a 1500 time limit. The main menu
 * then leads with items 1107 and 1108 and has no item 1013. Item 1108 shows the play time and
 * starts play, and once the time counter passes 1500 the game opens menu 45.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest
{
	@Test
	public void trialMenuBuyTextAndTheTimeLimitLeadsToTheBuyScreen() throws Exception
	{
		GameHarness.toMainMenu("ms-demoMode: 1", "Glu-Demo-Time-Limit: 1500");
		assertEquals(1107, MenuController.itemActions[0]);
		assertEquals(1108, MenuController.itemActions[1]);
		assertEquals(-1, GameHarness.indexOf(1013));
		GameHarness.choose(1107);
		GameHarness.waitForMenu(107);
		assertTrue(GameHarness.dialogText().startsWith("Thank you for playing the trial"));
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(1);

		GameHarness.choose(1108);
		GameHarness.waitForMenu(108);
		assertTrue(GameHarness.dialogText().startsWith("Time played: 0 s"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForPlay();
		assertEquals(0, LevelData.selectedIndex);
		GameHarness.waitForMenu(45);
		assertTrue(Game.demoTimeCounter > 1500);
		// SOFT_RIGHT on menu 45 returns to the main menu.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForMenu(1);
	}
}
