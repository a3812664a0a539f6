/*
 * Types four-key codes on the main menu and checks that each known code toggles one bit of
 * cheatFlags while an unknown code changes nothing. With bit 1 left set, the first level starts
 * with paddle width 28.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
	private static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			GameHarness.press(keys.charAt(i));
		}
	}

	@Test
	public void aCodeTypedOnTheMainMenuTogglesItsFlag() throws Exception
	{
		GameHarness.toMainMenu();
		type("*3971");
		assertEquals(2, LevelData.cheatFlags);
		type("*1379");
		assertEquals(3, LevelData.cheatFlags);
		type("*3971");
		assertEquals(1, LevelData.cheatFlags);
		type("*1111");
		assertEquals(1, LevelData.cheatFlags);
		GameHarness.startFirstLevel();
		assertEquals(28, LevelData.paddleWidth);
	}
}
