/*
 * Covers the static helpers: timers, fixed-point trigonometry, the shared character buffer and its
 * string functions, and sorting, searching and random numbers over masked int keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UtilitiesTest
{
	@Test
	public void timersFireOnceOrRepeatCarryingTheOvershoot()
	{
		TimerBank.start(0, 100);
		// Of 100, 60 leaves 40. The next 60 fires the timer, and a one-shot timer stays off after
		// that, so 500 returns false.
		assertFalse(TimerBank.tick(0, 60));
		assertTrue(TimerBank.tick(0, 60));
		assertFalse(TimerBank.tick(0, 500));
		TimerBank.startRepeating(2, 100);
		// A repeating timer carries the 20 overshoot into its next period, so 79 leaves 1 and the
		// next 1 fires.
		assertTrue(TimerBank.tick(2, 120));
		assertFalse(TimerBank.tick(2, 79));
		assertTrue(TimerBank.tick(2, 1));
	}

	@Test
	public void trigonometryIsScaledTo1024()
	{
		// Results are scaled so that 1024 stands for 1.0, which makes sin 30 equal 0.5 * 1024 =
		// 512. Negative angles and angles above 180 give the negative half, and cos 720 equals cos
		// 0.
		assertEquals(512, TrigTables.sin(30));
		assertEquals(-512, TrigTables.sin(-30));
		assertEquals(-512, TrigTables.sin(210));
		assertEquals(1024, TrigTables.sin(90));
		assertEquals(1024, TrigTables.cos(720));
		assertEquals(60, TrigTables.arcCos(512));
		assertEquals(180, TrigTables.arcCos(-1024));
		assertEquals(90, TrigTables.arcCos(0));
		assertEquals(12, TrigTables.sqrt(144));
		// For a negative input, sqrt returns 65535.
		assertEquals(65535, TrigTables.sqrt(-1));
	}

	@Test
	public void textBuffersNumbersAndFormats()
	{
		StringUtil.reset();
		StringUtil.appendString("Score ");
		StringUtil.appendInt(-205);
		StringUtil.appendChar('!');
		// The buffer is read up to charsLength.
		assertEquals("Score -205!", new String(StringUtil.buffer, 0, StringUtil.charsLength(StringUtil.buffer)));
		assertEquals("0", new String(StringUtil.intToChars(0), 0, 1));
		// The search stops at the '\0', so the 'c' after it is not found.
		assertEquals(-1, StringUtil.indexOfChar("ab\0c".toCharArray(), 'c', 0));
		assertEquals(3, StringUtil.charsLength(new char[] { 'a', 'b', 'c' }));
		// %0s and %1s pick arguments by index, and the bare %s is output as just "s".
		assertEquals("2 of 3, s", StringUtil.formatArgs("%0s of %1s, %s", new String[] { "2", "3" }));
		assertEquals("a-b-c", StringUtil.replaceAll("a b c", " ", "-"));
		// The result holds 'A' (0x41) in its high 16 bits and 'B' (0x42) in its low 16 bits.
		assertEquals(0x00410042, StringUtil.readIntAt("\0\0AB", 1));
		assertEquals("5", StringUtil.concat("", 5));
		assertTrue(StringUtil.parseBool(" TRUE".trim()));
		assertFalse(StringUtil.parseBool(null));
	}

	@Test
	public void maskedSortAndSearch()
	{
		int[] values = { 0x300, 0x105, 0x201, 0x104, 0x002 };
		// Only the bits under the mask order the values, so 0x105 and 0x104 may end in either
		// order.
		Utils.sortMasked(values, 0, values.length - 1, 0xFF00);
		for (int i = 1; i < values.length; i++)
		{
			assertTrue((values[i - 1] & 0xFF00) <= (values[i] & 0xFF00));
		}
		assertEquals(0x300, values[Utils.findMasked(values, 0x3AB, 0xFF00, -1)]);
		assertEquals(-1, Utils.findMasked(values, 0x400, 0xFF00, -1));
		// With the last argument -1 the key 0x300 is found at index 4, but with 2 it is not found.
		assertEquals(-1, Utils.findMasked(values, 0x300, 0xFF00, 2));
		// a mask with its top bit set is kept, as sortMasked keeps it
		int[] high = { 0x81000001, 0x02000000, 0x81000002, 0x03000000 };
		Utils.sortMasked(high, 0, high.length - 1, 0xFF000000);
		assertEquals(0x81000000, high[Utils.findMasked(high, 0x810000FF, 0xFF000000, -1)] & 0xFF000000);
		for (int i = 0; i < 200; i++)
		{
			// The larger bound comes first, and both bounds can be returned.
			int value = Utils.randomRange(5, 2);
			assertTrue(value >= 2 && value <= 5);
		}
	}
}
