import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
	public static boolean suspended;

	public GameScreen()
	{
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
		// Screen switches made by the game itself also hide the canvas; the transitioning flag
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

	public final void keyPressed(int jMEKeyCode)
	{
		if(Game.handleKey(jMEKeyCode))
		{
			return;
		}
		// Only the mapped code is passed on, and the same value is both pressed and held.
		Game.addKeyFlag(jMEKeyCode = mapKeyCode(jMEKeyCode));
		Game.addCommandFlag(jMEKeyCode);
	}

	public final void keyReleased(int jMEKeyCode)
	{
		jMEKeyCode = mapKeyCode(jMEKeyCode);
		// Only the released key stops being held.
		Game.commandFlags &= ~jMEKeyCode;
	}

	private int mapKeyCode(int jMEKeyCode)
	{
		// The fire key is checked first, so it wins even if it equals a digit key code.
		if(jMEKeyCode == Game.backKeyCode)
		{
			return 35651584;
		}
		switch(jMEKeyCode)
		{
			// Digit and star/hash keys are compared by their character codes before falling back
			// to game actions.
			case 48:
				return 1048576;
			case 49:
				return 524288;
			case 50:
				return 262400;
			case 51:
				return 131072;
			case 52:
				return 65600;
			case 53:
				return 32784;
			case 54:
				return 16416;
			case 55:
				return 8192;
			case 56:
				return 4224;
			case 57:
				return 2048;
			case 42:
				return 512;
			case 35:
				return 1024;
			default:
				int gameAction = 0;
				// getGameAction may throw on codes the device does not know; the key then maps to
				// 0.
				try
				{
					gameAction = getGameAction(jMEKeyCode);
				}
				catch(Exception e)
				{
				}
				switch(gameAction)
				{
					case 2:
						return 64;
					case 5:
						return 32;
					case 8:
						return 16;
					case 6:
						return 128;
					case 12:
						return 1;
					case 9:
						return 8;
					case 10:
						return 4;
					case 11:
						return 2;
					case 1:
						return 256;
					default:
						return 0;
				}
		}
	}

	public static void setSuspended(boolean suspended)
	{
		GameScreen.suspended = suspended;
	}

	public static void checkDeadline(long msSinceEpoch)
	{
		if(msSinceEpoch > Game.idleThreshold)
		{
			Game.pause();
		}
	}

	public static void openUrl(MIDlet midlet, String url)
	{
		try
		{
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
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable screen)
	{
		Game.handleCommand(command);
	}

	public final void sizeChanged(int width, int height)
	{
		// Below the minimum height, full screen mode is asked for again and the game size is left
		// alone.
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
