/*
 * Checks the options menu (menu 4): each toggle shows its value, a changed value is written to the
 * record store, and the reset prompt (menu 6) clears progress only once confirmed.
 * Game.loadSettings is called after changing the fields in memory, to show what the store holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void togglesShowTheirValueVibrationIsSavedAndResetClearsProgress() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.choose(1004);
		GameHarness.waitForMenu(4);
		assertEquals("Sound  < Off >", GameHarness.item(0));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Settings.soundEnabled);
		// The item text is rebuilt at once from the new value.
		assertEquals("Sound  < On >", GameHarness.item(0));

		assertEquals("Vibration  < On >", GameHarness.item(1));
		// DOWN selects the vibration item, and RIGHT changes its value.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		assertFalse(Settings.vibrationEnabled);
		assertEquals("Vibration  < Off >", GameHarness.item(1));
		// what the next start reads back from the record store
		Settings.vibrationEnabled = true;
		Game.loadSettings();
		assertFalse(Settings.vibrationEnabled);

		Progress.maxLevel = 20;
		Progress.worldStars[1] = 5;
		GameHarness.choose(1006);
		GameHarness.waitForMenu(6);
		// FIRE on the reset prompt's default returns to menu 4 and leaves progress as it was.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(4);
		assertEquals(20, Progress.maxLevel);
		GameHarness.choose(1006);
		GameHarness.waitForMenu(6);
		// LEFT moves to the other choice, so FIRE confirms the reset and opens menu 7.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(7);
		assertEquals(0, Progress.maxLevel);
		assertEquals(0, Progress.worldStars[1]);
		// Progress is set back to 20 so that the zero after loading must come from the store.
		Progress.maxLevel = 20;
		Game.loadSettings();
		assertEquals(0, Progress.maxLevel);
	}

	@Test
	public void aSoundThatCannotBeLoadedIsSkipped()
	{
		// The test passes if preload and play throw nothing for this id.
		Settings.soundEnabled = true;
		Settings.preload(721814099);
		Settings.play(721814099, 1);
	}
}
