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

	public static void waitFor(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void waitForMenu(final int menu)
	{
		waitFor("menu " + menu, new Condition() { public boolean holds() { return Game.gameState == Game.STATE_MENU && MenuController.menu == menu && MenuController.pendingMenu == 0; } });
		sleep(120);
	}

	/** Presses and releases a key, leaving the game a few frames to take it. */
	public static void press(int keyCode)
	{
		Game.game.keyPressed(keyCode);
		sleep(100);
		Game.game.keyReleased(keyCode);
		sleep(100);
	}

	public static void hold(int keyCode, long millis)
	{
		Game.game.keyPressed(keyCode);
		sleep(millis);
		Game.game.keyReleased(keyCode);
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
