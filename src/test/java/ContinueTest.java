/*
 * Writes a saved campaign through saveSettings and reads it back with loadSettings. It then checks
 * that menu 10 offers Continue first, which resumes level 3 with two lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void aSavedCampaignOffersContinueWhichResumesTheSavedLevel() throws Exception
	{
		GameHarness.toMainMenu();
		assertEquals(1013, MenuController.itemActions[0]);
		Progress.savedGame = true;
		Progress.currentLevel = 3;
		Progress.lives = 2;
		Progress.maxLevel = 3;
		Game.saveSettings();
		// Zeroing currentLevel before loadSettings proves that the 3 comes back from the stored
		// record.
		Progress.currentLevel = 0;
		Game.loadSettings();
		GameHarness.rebuildMainMenu();

		GameHarness.choose(1010);
		GameHarness.waitForMenu(10);
		assertEquals("Continue", GameHarness.item(0));
		assertEquals("New Game", GameHarness.item(1));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForPlay();
		assertEquals(4, LevelData.mode);
		assertEquals(3, LevelData.selectedIndex);
		assertEquals(2, LevelData.lives);
	}
}
