import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shared MIDlet entry point; the canvas is created once here and kept in a static field so
 * setScreen can show it later.
 */
public class Game_BREAKOUT extends MIDlet implements Runnable
{
	public static GameScreen gameCanvas;

	public Game_BREAKOUT()
	{
		try
		{
			Game.midlet = this;
			gameCanvas = Game.createScreen();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorLog.report("Ex in Control.event() [startup] (trace=\"" + ErrorLog.trace() + "\"): " + e.toString(), true);
		}
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void pauseApp()
	{
		Settings.save();
		Game.pauseGame();
	}

	private static Displayable lastScreen;

	public static void setScreen(Displayable screen)
	{
		if(screen == null)
		{
			return;
		}
		// Until the game reports it is ready, the screen is parked in Game.pendingScreen instead
		// of being shown.
		if(!Game.screenReady)
		{
			Game.pendingScreen = screen;
			return;
		}
		// Remembered so startApp can put the same screen back after a pause.
		lastScreen = screen;
		Game.display.setCurrent(screen);
	}

	public void startApp()
	{
		if(Game.display == null) // first start
		{
			Game.display = Display.getDisplay(this);
			setScreen(gameCanvas);
		}
		else // resumed after a pause
		{
			if(lastScreen != null && Game.display.getCurrent() != lastScreen) // restore the screen that was shown before the pause
			{
				setScreen(lastScreen);
			}
		}
		// Runs on every start, first or resumed, after the screen is chosen.
		Game.resumeGame();
	}

	public void run()
	{
		try
		{
			LevelData.playLevel();
		}
		catch(Exception e)
		{
		}
	}
}
