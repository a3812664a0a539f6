/*
 * Tests LevelData's rules by calling its private methods through reflection on a level that has
 * been started and then paused, so the game loop leaves the fields alone. Bricks are placed in
 * cellFlags by hand.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest
{
	@BeforeClass
	public static void startALevelThenHold() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.startFirstLevel();
		Game.pause();
		GameHarness.sleep(200);
	}

	@Before
	public void campaign()
	{
		// Each test starts in campaign mode 4 with the score, its multiplier and the multiplier
		// counter reset.
		LevelData.mode = 4;
		LevelData.scoreAccum = 0;
		LevelData.scoreMul = 1;
		LevelData.mulCounter = 0;
	}

	/**
	 * Picks the LevelData method by name and argument count only; invoke unboxes the boxed
	 * arguments.
	 */
	private static Object call(String name, Object... args) throws Exception
	{
		for (Method method : LevelData.class.getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
			{
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void place(int cell, int type)
	{
		// A brick takes two cells: its type in the first and -2 in the second.
		LevelDecoder.cellFlags[cell] = (byte) type;
		LevelDecoder.cellFlags[cell + 1] = -2;
	}

	@Test
	public void breakingBricksScoresAndRaisesTheMultiplier() throws Exception
	{
		int open = LevelData.openCells;
		for (int i = 0; i < 6; i++)
		{
			place(400 + i * 2, 3);
			call("setCell", 400 + i * 2, -1);
		}
		assertEquals(-1, LevelDecoder.cellFlags[400]);
		// The six breaks add 120 at multiplier 1, and the sixth raises the multiplier to 2, so the
		// next brick scores 20 × 2 = 40.
		assertEquals(20 * 5 + 20 * 1, LevelData.scoreAccum);
		assertEquals(2, LevelData.scoreMul);
		// Each break lowers openCells by one.
		assertEquals(open - 6, LevelData.openCells);
		place(412, 3);
		call("setCell", 412, -1);
		assertEquals(120 + 40, LevelData.scoreAccum);

		// classic modes score by colour
		LevelData.mode = 0;
		LevelData.scoreMul = 1;
		LevelData.scoreAccum = 0;
		place(420, 0);
		call("setCell", 420, -1);
		// In mode 0 a type-0 brick scores 7, by its colour, instead of the campaign's 20.
		assertEquals(7, LevelData.scoreAccum);
	}

	@Test
	public void hitsFollowTheBrickTypes() throws Exception
	{
		LevelData.ballType[0] = 0;
		place(440, 6);
		// Ball type 0 turns a type-6 brick into type 2 and scores 10 instead of breaking it.
		call("applyCellAction", 0, 90, 440);
		assertEquals(2, LevelDecoder.cellFlags[440]);
		assertEquals(10, LevelData.scoreAccum);

		place(444, 14);
		// Type 14 takes no damage from ball type 0 and is not breakable, yet ball type 2 removes
		// it.
		call("applyCellAction", 0, 90, 444);
		assertEquals(14, LevelDecoder.cellFlags[444]);
		assertFalse((Boolean) call("isBreakable", 444));
		LevelData.ballType[0] = 2;
		call("applyCellAction", 0, 90, 444);
		assertEquals(-1, LevelDecoder.cellFlags[444]);

		// a coloured ball bounces off bricks of other colours
		LevelData.ballType[0] = 4;
		place(448, 3);
		call("applyCellAction", 0, 90, 448);
		assertEquals(3, LevelDecoder.cellFlags[448]);
		place(452, 1);
		call("applyCellAction", 0, 90, 452);
		assertEquals(-1, LevelDecoder.cellFlags[452]);
		LevelData.ballType[0] = 0;

		place(456, 22);
		// Type 22 counts as breakable only while its cell value is non-zero.
		LevelDecoder.cellValues[456] = 0x100;
		assertTrue((Boolean) call("isBreakable", 456));
		LevelDecoder.cellValues[456] = 0;
		assertFalse((Boolean) call("isBreakable", 456));
	}

	@Test
	public void powerUpsActOnThePaddleBallsAndLives() throws Exception
	{
		int lives = LevelData.lives;
		call("applyPowerUp", 11);
		assertEquals(lives + 1, LevelData.lives);
		call("setPaddleWidth", 24);
		// From width 24, power-up 1 shrinks the paddle to 20, and a second use leaves it at 20.
		call("applyPowerUp", 1);
		assertEquals(20, LevelData.paddleWidth);
		call("applyPowerUp", 1);
		assertEquals(20, LevelData.paddleWidth);
		// Three uses of power-up 10 stop at barrier level 2.
		call("applyPowerUp", 10);
		call("applyPowerUp", 10);
		call("applyPowerUp", 10);
		assertEquals(2, LevelData.barrierLevel);
		int balls = LevelData.ballCount;
		// Power-up 5 adds two balls, and power-up 12 sets gotBonus.
		call("applyPowerUp", 5);
		assertEquals(balls + 2, LevelData.ballCount);
		call("applyPowerUp", 12);
		assertTrue(LevelData.gotBonus);
		// a message that comes while another shows waits for it
		assertEquals(1644102011, LevelData.messageSaved);
	}
}
