/*
 * A full-screen canvas that hands input, painting, lifecycle and command events to static methods
 * on Game. A key press that Game.handleKey does not consume becomes a bit mask added to Game's key
 * and command flags, and a release clears those bits again, so commandFlags tracks the keys held
 * down. Hiding the canvas saves settings and pauses, and showing it resumes, unless
 * Game.ignoreNotify is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
	public static boolean softKeysSwapped;

	public GameScreen()
	{
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
		// Screen switches made by the game itself also hide the canvas; ignoreNotify
		// keeps them from pausing it.
		if(!Game.ignoreNotify)
		{
			Game.saveSettings();
			Game.pause();
		}
	}

	public final void showNotify()
	{
		if(!Game.ignoreNotify)
		{
			Game.resume();
		}
	}

	public final void keyPressed(int keyCode)
	{
		if(Game.handleKey(keyCode))
		{
			return;
		}
		// The mapped mask is stored back in keyCode and fed to both flag sets; an unmapped key
		// adds 0.
		Game.addKeyFlag(keyCode = mapKeyCode(keyCode));
		Game.addCommandFlag(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keyCode = mapKeyCode(keyCode);
		// Only the released key stops being held.
		Game.commandFlags &= ~keyCode;
	}

	private int mapKeyCode(int keyCode)
	{
		// The back key is checked first, so it wins even if it equals a digit key code.
		if(keyCode == Game.backKeyCode)
		{
			return 35651584;
		}
		// Digits 2, 4, 5, 6 and 8 also carry the UP (256), LEFT (64), FIRE (16), RIGHT (32) and
		// DOWN (128) bits, so they act like those game actions; for example 262400 is 262144 +
		// 256.
		switch(keyCode)
		{
			case KEY_NUM0:
				return 1048576;
			case KEY_NUM1:
				return 524288;
			case KEY_NUM2:
				return 262400;
			case KEY_NUM3:
				return 131072;
			case KEY_NUM4:
				return 65600;
			case KEY_NUM5:
				return 32784;
			case KEY_NUM6:
				return 16416;
			case KEY_NUM7:
				return 8192;
			case KEY_NUM8:
				return 4224;
			case KEY_NUM9:
				return 2048;
			case KEY_STAR:
				return 512;
			case KEY_POUND:
				return 1024;
			default:
				int gameAction = 0;
				try
				{
					// getGameAction can throw for a code that is not a valid key; the catch leaves
					// gameAction at 0, which maps to no bits.
					gameAction = getGameAction(keyCode);
				}
				catch(Exception e)
				{
				}
				switch(gameAction)
				{
					case LEFT:
						return 64;
					case RIGHT:
						return 32;
					case FIRE:
						return 16;
					case DOWN:
						return 128;
					case GAME_D:
						return 1;
					case GAME_A:
						return 8;
					case GAME_B:
						return 4;
					case GAME_C:
						return 2;
					case UP:
						return 256;
					default:
						return 0;
				}
		}
	}

	public static void setSoftKeysSwapped(boolean softKeysSwapped)
	{
		GameScreen.softKeysSwapped = softKeysSwapped;
	}

	public static void checkDeadline(long elapsedMs)
	{
		// Pauses only when the elapsed time is strictly greater than Game.idleThreshold.
		if(elapsedMs > Game.idleThreshold)
		{
			Game.pause();
		}
	}

	public static void openUrl(MIDlet midlet, String url)
	{
		try
		{
			// A failed platformRequest is swallowed, so a bad or unsupported URL does nothing.
			midlet.platformRequest(url);
		}
		catch(Exception e)
		{
		}
	}

	public final void run()
	{
		Game.runLoop();
	}

	public final void paint(Graphics g)
	{
		try
		{
			Game.paint(g);
		}
		catch(Exception e)
		{
			// Paint errors are printed and not rethrown, so they do not leave the paint callback.
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable screen)
	{
		Game.handleCommand(command);
	}

	public final void sizeChanged(int width, int height)
	{
		// A height below Game.screenHeight requests full-screen mode again instead of resizing;
		// any other size is passed to Game.
		if(height < Game.screenHeight)
		{
			setFullScreenMode(true);
		}
		else
		{
			Game.setScreenSize(width, height);
		}
	}
}
