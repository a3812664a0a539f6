/*
 * Uses SaveStore slots directly, along with the settings record and the trial-play counter that
 * Game keeps in them. The game is started once and paused before the tests run. All tests share
 * the same record stores, so each one first resets or writes the slot it checks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreAndRecordTest
{
	@BeforeClass
	public static void startThenHold() throws Exception
	{
		GameHarness.start();
		Game.pause();
	}

	@Test
	public void slotsAreSeparateStores()
	{
		assertFalse(SaveStore.hasRecords(2));
		assertNull(SaveStore.readRecord(2, 1));
		assertTrue(SaveStore.writeRecord(2, 1, new byte[] { 1, 2 }));
		// A second write to record 1 replaces its contents, so the read returns only { 3 }.
		assertTrue(SaveStore.writeRecord(2, 1, new byte[] { 3 }));
		assertArrayEquals(new byte[] { 3 }, SaveStore.readRecord(2, 1));
		assertFalse(SaveStore.hasRecords(1));
		// Resetting empties only slot 2, and record 1 can be written again afterwards.
		SaveStore.resetSlot(2);
		assertFalse(SaveStore.hasRecords(2));
		assertTrue(SaveStore.writeRecord(2, 1, new byte[] { 4 }));
		assertArrayEquals(new byte[] { 4 }, SaveStore.readRecord(2, 1));
	}

	@Test
	public void settingsRecordIsMarkedPaddedAndCheckedOnLoad()
	{
		Settings.vibrationEnabled = false;
		Progress.resetProgress();
		Progress.maxLevel = 9;
		Game.saveSettings();
		byte[] record = SaveStore.readRecord(0, 1);
		// The settings record is padded to 256 bytes, with the marker 17 in its first byte.
		assertEquals(256, record.length);
		assertEquals(17, record[0]);
		assertEquals(0, record[1]);
		assertEquals(0, record[255]);

		Settings.vibrationEnabled = true;
		Progress.maxLevel = 0;
		Game.loadSettings();
		// Both values come back from the record saved above.
		assertFalse(Settings.vibrationEnabled);
		assertEquals(9, Progress.maxLevel);

		// another marker keeps the defaults
		record[0] = 16;
		SaveStore.writeRecord(0, 1, record);
		Game.loadSettings();
		assertTrue(Settings.vibrationEnabled);
		assertEquals(0, Progress.maxLevel);

		// a short record wipes the slot
		SaveStore.writeRecord(0, 1, new byte[] { 17, 0, 1 });
		try
		{
			Game.loadSettings();
			fail();
		}
		catch (RuntimeException expected)
		{
		}
		assertFalse(SaveStore.hasRecords(0));
	}

	@Test
	public void trialPlaysAreCountedInTheirSlot()
	{
		// A limit of 2 allows two plays, and the count is kept in slot 1, which is reset first.
		Game.demoPlayLimit = 2;
		SaveStore.resetSlot(1);
		assertTrue(Game.canPlayDemo());
		Game.consumeDemoPlay();
		assertTrue(Game.canPlayDemo());
		assertEquals(1, Game.demoPlaysLeft);
		Game.consumeDemoPlay();
		assertFalse(Game.canPlayDemo());
		// A limit of 0 lets play go on whatever the count is.
		Game.demoPlayLimit = 0;
		assertTrue(Game.canPlayDemo());
	}
}
