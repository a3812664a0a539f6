/*
 * Unit-tests the level decoder and the progress rules without driving the canvas. It covers decode
 * on a hand-built board, the row arithmetic of the campaign, level and world unlocks through
 * cleared levels and stars, and a save and load round trip of the progress record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class DecoderAndProgressTest
{
	/**
	 * Copies the key bytes and pads them with 40 bytes of 56, so the decoder finds data past the
	 * last key.
	 */
	private static byte[] board(int... keys)
	{
		byte[] data = new byte[keys.length + 40];
		for (int i = 0; i < keys.length; i++)
		{
			data[i] = (byte) keys[i];
		}
		for (int i = keys.length; i < data.length; i++)
		{
			data[i] = 56;
		}
		return data;
	}

	@Test
	public void decodeReadsTheHeaderTypesValuesRepeatsAndSkips()
	{
		// special, palette 1, one 4-byte entry; a type-13 brick and a repeat of it, each with its
		// value; a skip of 2 cells, a key that repeats nothing, a type-21 brick with its byte
		LevelDecoder.decode(board(3, 1, 9, 9, 9, 9, 13, 0x12, 0x34, 65, 0x00, 0x08, 32, 60, 21, 7, 3, 66));
		assertTrue(LevelDecoder.isSpecial);
		assertEquals(1, LevelDecoder.palette);
		assertEquals(13, LevelDecoder.cellFlags[0]);
		// Cell 1 holds -2, the second cell of the two-cell brick whose type and value sit in cell
		// 0.
		assertEquals(-2, LevelDecoder.cellFlags[1]);
		assertEquals(0x1234, LevelDecoder.cellValues[0]);
		assertEquals(13, LevelDecoder.cellFlags[2]);
		assertEquals(8, LevelDecoder.cellValues[2]);
		// The skip after the repeated brick at cells 2 and 3 leaves cells 4 and 5 empty, -1.
		assertEquals(-1, LevelDecoder.cellFlags[4]);
		assertEquals(-1, LevelDecoder.cellFlags[5]);
		assertEquals(21, LevelDecoder.cellFlags[6]);
		assertEquals(7, LevelDecoder.cellValues[6]);
		// The last two keys leave type 3 in cells 8, 10 and 12 and nothing at cell 14, so every
		// filled cell lies in row 0 and lastRow is 0.
		assertEquals(3, LevelDecoder.cellFlags[8]);
		assertEquals(3, LevelDecoder.cellFlags[10]);
		assertEquals(3, LevelDecoder.cellFlags[12]);
		assertEquals(-1, LevelDecoder.cellFlags[14]);
		assertEquals(0, LevelDecoder.lastRow());
	}

	@Test
	public void rowsOfTheCampaign()
	{
		assertEquals(0, LevelDecoder.rowOf(0));
		assertEquals(0, LevelDecoder.rowOf(14));
		assertEquals(1, LevelDecoder.rowOf(15));
		// Row 0 holds the 15 levels 0 to 14, but row 1 holds only 14, since row 2 starts at 29.
		assertEquals(29, LevelDecoder.rowStart(2));
		assertEquals(71, LevelDecoder.rowStart(5));
		assertEquals(1, LevelDecoder.kindOf(2));
		assertEquals(4, LevelDecoder.kindOf(14));
		assertEquals(0, LevelDecoder.kindOf(71));
		// level 8 of world 1 has the bonus levels 2 and 7 before it
		assertEquals(6, LevelDecoder.countEmptyBefore(8));
	}

	@Test
	public void unlocksFollowClearedLevelsAndStars()
	{
		// After resetProgress only level 0 is open, and updateMaxLevel(n) opens the level after n.
		Progress.resetProgress();
		assertTrue(Progress.isLevelOpen(0));
		assertFalse(Progress.isLevelOpen(1));
		Progress.updateMaxLevel(0);
		assertTrue(Progress.isLevelOpen(1));
		// clearing level 11 reaches over the three secret levels
		Progress.updateMaxLevel(11);
		// Clearing 11 sets maxLevel to 15, the first level of row 1, which unlocks world 1 while
		// level 12 still needs a star.
		assertEquals(15, Progress.maxLevel);
		assertTrue(Progress.isWorldUnlocked(1));
		assertFalse(Progress.isLevelOpen(12));
		// collectStar(0) is true once and false on a repeat; star 1 gives false, while star 3
		// opens level 13.
		assertTrue(Progress.collectStar(0));
		assertFalse(Progress.collectStar(0));
		assertTrue(Progress.isLevelOpen(12));
		assertFalse(Progress.isLevelOpen(13));
		assertFalse(Progress.collectStar(1));
		assertTrue(Progress.collectStar(3));
		assertTrue(Progress.isLevelOpen(13));
		assertTrue(Progress.hasStar(3));
		assertFalse(Progress.hasStar(4));

		Progress.maxLevel = LevelDecoder.rowStart(4);
		assertFalse(Progress.isWorldUnlocked(4));
		// Filling worldStars[2] with 20 set bits unlocks world 4 at row 4's start; isFinalStage
		// turns true only when maxLevel reaches row 5.
		Progress.worldStars[2] = 0xFFFFF;
		assertTrue(Progress.isWorldUnlocked(4));
		assertFalse(Progress.isFinalStage());
		Progress.maxLevel = LevelDecoder.rowStart(5);
		assertTrue(Progress.isFinalStage());

		// claimStarBit answers like collectStar: true the first time for a bit, false after.
		assertTrue(Progress.claimStarBit(5));
		assertFalse(Progress.claimStarBit(5));
	}

	@Test
	public void progressRecordReadsBackWhatItWrote() throws Exception
	{
		Progress.resetProgress();
		Progress.firstClearShown = true;
		Progress.currentLevel = 300;
		Progress.lives = 3;
		Progress.score = 123456;
		Progress.savedGame = true;
		Progress.starBits = 5;
		Progress.maxLevel = 40;
		Progress.worldStars[4] = 7;
		Progress.extras[11] = -2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Progress.save(new DataOutputStream(bytes));
		// The record written is 85 bytes long.
		assertEquals(85, bytes.size());
		Progress.resetProgress();
		Progress.currentLevel = 0;
		Progress.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(Progress.firstClearShown);
		// currentLevel comes back as 44, not 300, since only its low byte survives: 300 - 256 =
		// 44.
		assertEquals(44, Progress.currentLevel);
		assertEquals(3, Progress.lives);
		assertEquals(123456, Progress.score);
		assertTrue(Progress.savedGame);
		assertEquals(5, Progress.starBits);
		assertEquals(40, Progress.maxLevel);
		assertEquals(7, Progress.worldStars[4]);
		assertEquals(-2, Progress.extras[11]);
	}
}
