/*
 * Starts with the multi-language property set, so the first menu, 110, offers six languages.
 * Picking action 102 selects language 2, and the sound prompt and the main menu's items and title
 * then show German text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void theChosenLanguagesTextsShowFromTheSoundPromptOn() throws Exception
	{
		GameHarness.start("ms-multiLang: 1");
		GameHarness.waitForMenu(110);
		assertEquals(6, MenuController.itemCount);
		assertEquals("FRAN\u00c7AIS", GameHarness.item(1));
		GameHarness.choose(102);
		GameHarness.waitForMenu(106);
		assertEquals(2, Game.language);
		assertEquals("Ton einschalten?", GameHarness.dialogText());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(105);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(104);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(103);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMenu(1);
		assertEquals("Spielen", GameHarness.item(0));
		assertEquals("Hauptmen\u00fc", new String(ResourceManager.getChars(MenuController.titleId)));
	}
}
