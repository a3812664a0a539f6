/*
 * Plays the campaign path through the harness. From the main menu it opens menu 13, tries the
 * second world and gets the locked dialog, menu 22, then enters menu 14 and tries a locked level.
 * It then starts the first level, forces a clear, and checks the saved progress and that the next
 * level starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignTest
{
	@Test
	public void lockedWorldsAndLevelsThenALevelIsClearedSavedAndTheNextOneOpens() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.choose(1013);
		GameHarness.waitForMenu(13);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(22);
		assertTrue(GameHarness.dialogText().startsWith("This world is locked"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(13);
		// Closing the locked dialog brings back menu 13 with the selection on its first entry, not
		// on the locked world picked before.
		assertEquals(0, MenuController.selection);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(14);
		assertEquals(13, MenuController.itemCount);
		assertEquals(17, MenuController.itemActions[1]);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(24);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(14);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForPlay();
		assertEquals(4, LevelData.mode);
		assertEquals(0, LevelData.selectedIndex);

		// the last brick breaks
		LevelData.openCells = 0;
		// The game thread notices that openCells is zero and moves on its own to state 11, with
		// the bonus dialog open.
		GameHarness.waitFor("the bonus screen", new GameHarness.Condition() { public boolean holds() { return LevelData.state == 11 && DialogScreen.active; } });
		assertTrue(GameHarness.dialogText().contains("Clear bonus: 500"));
		// The clear is recorded when the bonus shows: maxLevel and currentLevel both move to 1 and
		// a record is written to store 0.
		assertEquals(1, Progress.maxLevel);
		assertEquals(1, Progress.currentLevel);
		assertTrue(Progress.savedGame);
		assertTrue(SaveStore.hasRecords(0));
		GameHarness.press(GameHarness.FIRE);
		// State 12 follows the bonus dialog on this first clear; closing it leads straight into
		// the intro of level index 1.
		GameHarness.waitFor("the first-clear message", new GameHarness.Condition() { public boolean holds() { return LevelData.state == 12 && DialogScreen.active; } });
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForPlay();
		assertEquals(1, LevelData.selectedIndex);
	}
}
