/*
 * Checks that the main menu's selection wraps both ways and that action 1 opens the exit question,
 * menu 2, which BACK cancels. It also checks that LEFT then FIRE on that menu ends the MIDlet in
 * the emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void navigationWrapsAndExitAsksThenDestroys() throws Exception
	{
		GameHarness.toMainMenu();
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Game_BREAKOUT);
		assertEquals(0, MenuController.selection);
		GameHarness.press(GameHarness.UP);
		assertEquals(MenuController.itemCount - 1, MenuController.selection);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, MenuController.selection);
		assertEquals("Play", GameHarness.item(0));

		GameHarness.choose(1);
		GameHarness.waitForMenu(2);
		assertTrue(GameHarness.dialogText().contains("exit"));
		GameHarness.press(GameHarness.BACK);
		GameHarness.waitForMenu(1);

		GameHarness.choose(1);
		GameHarness.waitForMenu(2);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() { public boolean holds() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Game_BREAKOUT); } });
	}
}
