/*
 * With "ms-upSell: 2" the URL is read into Game.upsellUrl, and no 1102 item is added. Action -3
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpsellUrlTest
{
	@Test
	public void upsellTwoOpensItsUrlAndExits() throws Exception
	{
		GameHarness.toMainMenu("ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
		assertEquals("http://localhost/more", Game.upsellUrl);
		assertEquals(-1, GameHarness.indexOf(1102));
		GameHarness.choose(-3);
		// The MIDlet has ended once the current MIDlet is no longer a Game_BREAKOUT.
		GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() { public boolean holds() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Game_BREAKOUT); } });
	}
}
