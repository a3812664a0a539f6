import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;

/**
 * Starts Game_BREAKOUT in MicroEmulator's headless host, in this JVM with RMS in memory, and drives
 * its canvas with key codes. Every test class runs in a JVM of its own (see the pom), so the game's
 * static state starts fresh.
 */
public final class GameHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -11;

	public interface Condition
	{
		boolean holds();
	}

	/** Starts the MIDlet with the JAD's properties plus the given "key: value" lines. */
	public static void start(String... extraProperties) throws IOException
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/Game_BREAKOUT.jad").toPath()), "UTF-8"));
		for (String property : extraProperties)
		{
			out.write(property + "\n");
		}
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Game_BREAKOUT" });
		waitFor("the game to start", new Condition() { public boolean holds() { return Game.gameState == Game.STATE_MENU && MenuController.menu != 0; } });
	}

	/** Starts the MIDlet, answers the sound prompt with No, skips the intro and the title. */
	public static void toMainMenu(String... extraProperties) throws IOException
	{
		start(extraProperties);
		waitForMenu(106);
		press(FIRE);
		waitForMenu(105);
		press(FIRE);
		waitForMenu(104);
		press(FIRE);
		waitForMenu(103);
		press(FIRE);
		waitForMenu(1);
	}

	/** Opens help and goes back, so that the main menu builds its items again from the progress. */
	public static void rebuildMainMenu()
	{
		choose(1017);
		waitForMenu(17);
		press(BACK);
		waitForMenu(1);
	}

	/** Moves the selection of the current menu onto the item with the given action and fires it. */
	public static void choose(int action)
	{
		int index = indexOf(action);
		if (index < 0)
		{
			throw new AssertionError("menu " + MenuController.menu + " has no item " + action);
		}
		while (MenuController.selection != index)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	public static int indexOf(int action)
	{
		for (int i = 0; i < MenuController.itemCount; i++)
		{
			if (MenuController.itemActions[i] == action)
			{
				return i;
			}
		}
		return -1;
	}

	public static String item(int index)
	{
		return new String(MenuController.itemTexts[index], 0, StringUtil.charsLength(MenuController.itemTexts[index]));
	}

	/** The text the open dialog shows, its lines joined by spaces. */
	public static String dialogText()
	{
		return new String(DialogScreen.lineBuffer, 0, StringUtil.charsLength(DialogScreen.lineBuffer)).replace('\n', ' ');
	}

	/** Starts level 1 of world 1 from the main menu and waits until the ball rests on the paddle. */
	public static void startFirstLevel()
	{
		choose(1013);
		waitForMenu(13);
		press(FIRE);
		waitForMenu(14);
		press(FIRE);
		waitForPlay();
	}

	/** Waits for the level intro, closes it and waits for play (state 9). */
	public static void waitForPlay()
	{
		waitFor("the level intro", new Condition() { public boolean holds() { return Game.gameState == Game.STATE_GAME && LevelData.state == 4 && DialogScreen.active; } });
		press(FIRE);
		waitForState(9);
	}

	public static void waitForState(final int state)
	{
		waitFor("play state " + state, new Condition() { public boolean holds() { return Game.gameState == Game.STATE_GAME && LevelData.state == state; } });
	}

	public static void waitFor(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (game state " + Game.gameState + ", menu " + MenuController.menu + ", play state " + LevelData.state + ", dialog " + DialogScreen.active + ")");
			}
			sleep(20);
		}
		// lets the frame that got there end, so that a key pressed next is not cleared with it
		sleep(100);
	}

	public static void waitForMenu(final int menu)
	{
		waitFor("menu " + menu, new Condition() { public boolean holds() { return Game.gameState == Game.STATE_MENU && MenuController.menu == menu && MenuController.pendingMenu == 0; } });
	}

	/** Presses and releases a key, leaving the game a few frames to take it. */
	public static void press(int keyCode)
	{
		Game.canvas.keyPressed(keyCode);
		sleep(100);
		Game.canvas.keyReleased(keyCode);
		sleep(100);
	}

	public static void hold(int keyCode, long millis)
	{
		Game.canvas.keyPressed(keyCode);
		sleep(millis);
		Game.canvas.keyReleased(keyCode);
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
