import static org.junit.Assert.*;

import org.junit.Test;

public class SoftKeysTest
{
	@Test
	public void skPosSwapsTheSoftKeysOfTheJadKeyCodes() throws Exception
	{
		GameHarness.toMainMenu("ms-skPos: true", "Glu-Left-Key-Code: 21", "Glu-Right-Key-Code: 22");
		assertTrue(GameScreen.softKeysSwapped);
		// the right key is "+", which acts as OK
		GameHarness.press(22);
		GameHarness.waitForMenu(13);
		// the left key is "-", which goes back; its negation is the same key
		GameHarness.press(-21);
		GameHarness.waitForMenu(1);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(1, MenuController.menu);
	}
}
