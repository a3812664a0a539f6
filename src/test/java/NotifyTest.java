/*
 * Checks that pauseApp pauses the game and writes store 0, while startApp resumes it. In play,
 * hideNotify freezes the ball until showNotify, which opens pause menu 3. The vibration setting
 * switched off before the pause survives loadSettings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NotifyTest
{
	@Test
	public void hideNotifyPausesShowNotifyResumesAndPauseAppSaves() throws Exception
	{
		GameHarness.toMainMenu();
		assertFalse(SaveStore.hasRecords(0));
		Settings.vibrationEnabled = false;
		Game.midlet.pauseApp();
		assertTrue(Game.paused);
		assertTrue(SaveStore.hasRecords(0));
		Game.midlet.startApp();
		assertFalse(Game.paused);

		GameHarness.startFirstLevel();
		GameHarness.press(GameHarness.FIRE);
		Game.canvas.hideNotify();
		assertTrue(Game.paused);
		final int y = LevelData.ballSprites[0].y;
		GameHarness.sleep(300);
		assertEquals(y, LevelData.ballSprites[0].y);
		Game.canvas.showNotify();
		assertFalse(Game.paused);
		GameHarness.waitForMenu(3);
		Settings.vibrationEnabled = true;
		Game.loadSettings();
		assertFalse(Settings.vibrationEnabled);
	}
}
