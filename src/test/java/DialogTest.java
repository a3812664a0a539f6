/*
 * Checks DialogScreen after the game is started and paused, with the test thread calling setup and
 * handleInput directly. It covers word wrapping, paging and scrolling of long text, which dialogs
 * close on OK, and the name entry's character cycle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest
{
	@BeforeClass
	public static void startThenHold() throws Exception
	{
		GameHarness.start();
		// Pausing holds the game loop, so it does not take the keyFlags set by the tests.
		Game.pause();
	}

	private static String lines()
	{
		// lineBuffer holds the wrapped lines split by '\n', and charsLength bounds its used part.
		return new String(DialogScreen.lineBuffer, 0, StringUtil.charsLength(DialogScreen.lineBuffer));
	}

	@Test
	public void textWrapsAtSpacesAndBreaksLongWords()
	{
		DialogScreen.setup(null, "aaa bbb\nccc".toCharArray(), 0);
		assertEquals("aaa bbb\nccc", lines());
		assertEquals(2, DialogScreen.lineCount);
		// Words are added until the text just overflows boxWidth - 5, so wrapping at spaces must
		// give exactly two lines.
		int width = DialogScreen.boxWidth - 5;
		StringBuffer words = new StringBuffer();
		while (TextRenderer.measureText(words.toString().toCharArray()) <= width)
		{
			words.append("word ");
		}
		DialogScreen.setup(null, words.toString().trim().toCharArray(), 0);
		assertEquals(2, DialogScreen.lineCount);
		for (String line : lines().split("\n"))
		{
			assertTrue(TextRenderer.measureText(line.toCharArray()) <= width);
			assertFalse(line.startsWith(" "));
		}
		// One word wider than two lines has no space to break at, so it is cut into three lines.
		StringBuffer word = new StringBuffer();
		while (TextRenderer.measureText(word.toString().toCharArray()) <= width * 2)
		{
			word.append('m');
		}
		DialogScreen.setup(null, word.toString().toCharArray(), 0);
		assertEquals(3, DialogScreen.lineCount);
	}

	@Test
	public void longTextPagesAndScrollsWithTheKeys()
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
		{
			text.append("line\n");
		}
		DialogScreen.setup("title".toCharArray(), text.toString().toCharArray(), 1);
		assertTrue(DialogScreen.linesPerPage > 0);
		assertTrue(DialogScreen.maxScroll > 0);
		assertEquals((DialogScreen.lineCount - 1) / DialogScreen.linesPerPage, DialogScreen.maxScroll);
		// keyFlags 128 moves the scroll one step down and 256 one step up; two up steps from 1
		// stop at 0.
		Game.keyFlags = 128;
		DialogScreen.handleInput(10);
		assertEquals(1, DialogScreen.scrollPos);
		Game.keyFlags = 256;
		DialogScreen.handleInput(10);
		DialogScreen.handleInput(10);
		assertEquals(0, DialogScreen.scrollPos);
		// a menu's dialog stays open; the game's closes on OK
		Game.keyFlags = 16;
		DialogScreen.handleInput(10);
		assertTrue(DialogScreen.active);
		// show opens the dialog as the game's, unlike setup, so the same key 16 closes it.
		DialogScreen.show(null, "x".toCharArray(), 1);
		DialogScreen.handleInput(10);
		assertFalse(DialogScreen.active);
		Game.keyFlags = 0;
	}

	@Test
	public void nameEntryCyclesThroughTheCharacterSet()
	{
		DialogScreen.setup(null, "name".toCharArray(), 3);
		// 256 steps the first character forward to 'B'; two 128 steps go back past the start of
		// the set and wrap to '9'; 32 moves the cursor right.
		Game.keyFlags = 256;
		DialogScreen.handleInput(10);
		assertEquals('B', DialogScreen.nameChars[0]);
		Game.keyFlags = 128;
		DialogScreen.handleInput(10);
		DialogScreen.handleInput(10);
		assertEquals('9', DialogScreen.nameChars[0]);
		Game.keyFlags = 32;
		DialogScreen.handleInput(10);
		assertEquals(1, DialogScreen.cursor);
		Game.keyFlags = 0;
	}
}
