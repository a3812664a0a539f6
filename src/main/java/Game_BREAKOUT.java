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
			gameCanvas = Game.createGame();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.log("Ex in Control.event() [startup] (trace=\"" + Logger.getTrace() + "\"): " + e.toString(), true);
		}
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void pauseApp()
	{
		Game.saveSettings();
		Game.pause();
	}

	private static Displayable lastScreen;

	public static void setScreen(Displayable screen)
	{
		if(screen == null)
		{
			return;
		}
		// Until the game reports it is ready, the screen is parked in Game.nextDisplayable instead
		// of being shown.
		if(!Game.initialized)
		{
			Game.nextDisplayable = screen;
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
		Game.resume();
	}

	public void run()
	{
		try
		{
			LevelData.startGame();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.log("Ex in run() (trace=\"" + Logger.getTrace() + "\"): " + e.toString(), true);
		}
	}
}
