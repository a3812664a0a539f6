/*
 * With "ms-upSell: 1" the main menu gains a "More Games" item (action 1102), which opens dialog
 * 102 with its text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpsellTextTest
{
	@Test
	public void upsellOneAddsAnItemThatShowsItsText() throws Exception
	{
		GameHarness.toMainMenu("ms-upSell: 1");
		int index = GameHarness.indexOf(1102);
		assertEquals("More Games", GameHarness.item(index));
		GameHarness.choose(1102);
		GameHarness.waitForMenu(102);
		assertTrue(GameHarness.dialogText().startsWith("Find more games"));
	}
}
