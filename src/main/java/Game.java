import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Central game controller for this J2ME MIDlet.
 * Manages the game lifecycle, state machine, main game loop,
 * input handling and rendering pipeline.
 *
 * State flow: STATE_NONE -> STATE_MENU <-> STATE_GAME
 * Settings persisted to RMS via SaveStore.
 */
public final class Game
{
	public static final int STATE_NONE = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_GAME = 2;
	public static final int STATE_EXIT = 3;

	public static GameScreen canvas;
	
	/**
	 * Current game state
	 * 
	 */
	public static int gameState = 0;
	
	/**
	 * 0 means no transition is pending, so STATE_NONE can never be requested this way.
	 */
	public static int pendingState = 0;
	
	/**
	 * This is in milliseconds. While it is positive, ticks only count it down and skip updates.
	 * Any value of 0 or less lets updates run again.
	 */
	public static int idleCountdown;
	
	public static boolean repaintNeeded = true;
	
	public static Game_BREAKOUT midlet;
	
	/**
	 * A value of 0 disables idle checks.
	 */
	public static int idleThreshold = 0;
	
	/**
	 * flag that indicates if game is paused or not
	 * 
	 */
	public static boolean paused;
	
	public static boolean suspended = false;
	
	public static Display display;
	public static Displayable nextDisplayable;
	
	public static int screenHeight;
	public static int screenWidth;
	
	public static Image backBuffer = null;
	
	private static long frameStartTime;
	private static long lastPaintTime;
	
	public static Thread gameThread;
	public static Thread loopThread;
	
	/**
	 * DEMO Properties read from manifest
	 * 
	 */
	public static boolean demoEnabled = false;
	public static int demoMode = 0;
	
	public static char[] onlineTitle;
	public static char[] onlineQuestion;
	public static char[] onlineMessage;
	public static char[] onlineUrl;
	public static char[] buyTitle;
	public static char[] buyText;
	public static char[] trialText;
	public static char[] remainingFormat;
	public static char[] leftSoftKey;
	public static char[] rightSoftKey;
	
	public static int demoTimeLimit;
	public static int demoTimeCounter = 0;
	public static int demoGameLimit;
	public static int demoGameCount;
	
	public static String upsellUrl = "";
	public static String demoUrl = "";
	public static char[] upsellChars;
	public static int upsellType;
	public static int upsellTypeNone = 0;
	public static int upsellTypeBasic = 1;
	public static int upsellTypeUrl = 2;
	
	public static boolean initialized = false;
	public static boolean skipNextPaint = true;
	public static boolean settingsDisabled = false;
	public static boolean useDoubleBuffer = false;
	
	public static int canvasVariance;
	public static String version;
	
	// input flags
	public static int keyFlags;
	public static int commandFlags;
	
	private static Command plusCommand;
	private static Command minusCommand;
	
	public static int leftSide;
	public static int rightSide;
	public static int plusPriority;
	public static int minusPriority;
	
	/**
	 * Manifest/JAD properties used as settings
	 * 
	 */
	public static boolean ignoreNotify = false;
	
	public static int leftKeyCode;
	public static int rightKeyCode;
	public static int backKeyCode;
	
	// timing
	public static long frameIntervalMs = 33L;
	
	// loading indicator animation
	private static int animFrame;
	private static int animIndex = 0;
	
	public static boolean multiLang;
	public static int language;
	public static int tickCount;
	
	public static int demoPlaysLeft = 0;
	public static int demoPlayLimit;
	
	/**
	 * readManifest must run first. initCommands reads GameScreen.softKeysSwapped, which comes from
	 * ms-skPos, and the screen height includes canvasVariance. midlet must already be set, because
	 * every manifest read goes through it.
	 */
	public static GameScreen createGame()
	{
		canvas = new GameScreen();

		paused = true;

		readManifest();

		initCommands();

		SaveStore.openSlots(3);

		// Set screen dimensions
		setScreenSize(canvas.getWidth(), canvas.getHeight() + canvasVariance);

		return canvas;
	}

	public static void setPendingState(int state)
	{
		pendingState = state;
	}
	
	/**
	 * The back buffer is recreated only when the size changes. While backBuffer is null, paint
	 * draws straight to the canvas.
	 */
	public static void setScreenSize(int width, int height)
	{
		if (useDoubleBuffer && (height != screenHeight || width != screenWidth))
		{
			backBuffer = Image.createImage(width, height);
		}
		screenWidth = width;
		screenHeight = height;
	}
	
	private static void startGameThread()
	{
		frameStartTime = System.currentTimeMillis();
		gameThread = new Thread(canvas);
		gameThread.start();
	}

	/**
	 * handleCommand tells "+" and "-" apart by priority rather than by label, so the two
	 * priorities must differ. When the soft keys are swapped, so are the priorities, and "+" gets
	 * priority 2.
	 */
	private static void initCommands()
	{
		if (GameScreen.softKeysSwapped)
		{
			plusPriority = 2;
			minusPriority = 1;
		}
		else
		{
			plusPriority = 1;
			minusPriority = 2;
		}

		plusCommand = new Command("+", Command.SCREEN, plusPriority);
		minusCommand = new Command("-", Command.SCREEN, minusPriority);
	}
	
	private static void readManifest()
	{
		version = Utils.getTrimmedProperty(midlet, "MIDlet-Version");
		if (version == null)
		{
			version = "0.0.0";
		}

		GameScreen.setSoftKeysSwapped(StringUtil.parseBool(Utils.getTrimmedProperty(midlet, "ms-skPos")));
		ignoreNotify = StringUtil.parseBool(Utils.getTrimmedProperty(midlet, "Glu-Ignore-Notify"));

		// decode demo mode
		String value;
		if ((value = Utils.getTrimmedProperty(midlet, "ms-demoMode")) != null)
		{
			try
			{
				demoMode = Integer.parseInt(value);
				// Only modes 1 and 2 enable the demo. A non-numeric value is ignored, and
				// demoEnabled stays false.
				if ((demoMode == 1) || (demoMode == 2))
				{
					demoEnabled = true;
					if (demoMode == 2)
					{
						demoUrl = Utils.getTrimmedProperty(midlet, "ms-demoUrl");
					}
				}
			}
			catch (NumberFormatException ex)
			{
			}
		}

		// read demo limits
		if (demoEnabled)
		{
			// A missing limit reads as 0. canPlayDemo treats a play limit of 0 or less as no
			// limit. A non-numeric value throws out of readManifest.
			demoTimeLimit = ((value = Utils.getTrimmedProperty(midlet, "Glu-Demo-Time-Limit")) == null) ? 0
					: Integer.parseInt(value);
			demoGameLimit = ((value = Utils.getTrimmedProperty(midlet, "Glu-Demo-Game-Limit")) == null) ? 0
					: Integer.parseInt(value);
			demoPlayLimit = ((value = Utils.getTrimmedProperty(midlet, "Glu-Demo-Play-Limit")) == null) ? 0
					: Integer.parseInt(value);
		}

		// read "Canvas Size/Variance" MANIFEST variable
		canvasVariance = ((value = Utils.getTrimmedProperty(midlet, "Glu-Canvas-Variance")) == null) ? 0
				: Integer.parseInt(value);

		// decode upsell type
		try
		{
			// If ms-upSell is missing, parseInt receives null and throws NumberFormatException.
			// The catch below then turns upsell off.
			upsellType = Integer.parseInt(Utils.getTrimmedProperty(midlet, "ms-upSell"));
			if (upsellType == 0)
			{
				upsellChars = null;
			}
			else
			{
				if (upsellType == upsellTypeUrl)
				{
					// URL
					upsellUrl = Utils.getTrimmedProperty(midlet, "ms-upSellUrl");
				}
				// upsellUrl starts as "", so type 1 is kept. Type 2 falls back to 0 when
				// ms-upSellUrl is missing.
				if (upsellUrl == null)
				{
					upsellType = 0;
				}
			}
		}
		catch (Exception ex)
		{
			upsellChars = null;
			upsellType = 0;
			upsellUrl = null;
		}

		// read extra settings
		settingsDisabled = StringUtil.parseBool(Utils.getTrimmedProperty(midlet, "Glu-No-Settings"));
		useDoubleBuffer = StringUtil.parseBool(Utils.getTrimmedProperty(midlet, "Glu-Use-Double-Buffer"));

		useDoubleBuffer = false;

		// read key constants from MANIFEST
		leftKeyCode = ((value = Utils.getTrimmedProperty(midlet, "Glu-Left-Key-Code")) == null) ? 0xFFFFFFFA : Integer.parseInt(value);
		rightKeyCode = ((value = Utils.getTrimmedProperty(midlet, "Glu-Right-Key-Code")) == null) ? 0xFFFFFFF9 : Integer.parseInt(value);
		backKeyCode = ((value = Utils.getTrimmedProperty(midlet, "Glu-Back-Key-Code")) == null) ? 0xFFFFFFF5 : Integer.parseInt(value);

		// read automatic pause-behavior delay
		if ((value = Utils.getTrimmedProperty(midlet, "Glu-Idle-Threshold")) != null)
		{
			idleThreshold = Integer.parseInt(value);
		}

		// read sound mode (not handled here)
		Utils.getTrimmedProperty(midlet, "Glu-Sound-Type");

		// read languages
		if ((value = Utils.getTrimmedProperty(midlet, "ms-multiLang")) == null)
		{
			value = "en";
		}

		// Only the exact value "1" enables multiLang. The default "en" leaves it off.
		if (value.equals("1"))
		{
			multiLang = true;
		}

		language = 0;

		// read game mode (parsed but not stored)
		if ((value = Utils.getTrimmedProperty(midlet, "Glu-Game")) == null)
		{
			return;
		}
		
		Integer.parseInt(value);
	}
	
	public static void resetSettings()
	{
		Settings.vibrationEnabled = true;
		Progress.resetProgress();
	}
	
	public static void loadSettings()
	{
		loadSettingsRecord();
	}
	
	/**
	 * The record layout is marker byte 17, the vibration flag, then Progress data. Any other
	 * marker keeps the defaults. An IOException wipes slot 0 and is rethrown unchecked.
	 */
	private static void loadSettingsRecord()
	{
		int loaded = 0;
		if (SaveStore.hasRecords(0))
		{
			try
			{
				byte[] data = SaveStore.readRecord(0, 1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream dataStream = new DataInputStream(byteStream);
				if (dataStream.readByte() == 17)
				{
					Settings.vibrationEnabled = dataStream.readBoolean();
					System.out.println("Language: " + language);
					System.out.println("Sound: " + Settings.soundEnabled);
					System.out.println("Vibration: " + Settings.vibrationEnabled);
					Progress.load(dataStream);
					loaded = 1;
				}
				byteStream.close();
				dataStream.close();
			}
			catch (IOException ex)
			{
				SaveStore.resetSlot(0);
				throw new RuntimeException();
			}
		}
		if (loaded == 0)
		{
			resetSettings();
		}
	}
	
	/**
	 * The record is padded with zeros up to 256 bytes. For example, 1 + 1 + 40 bytes of Progress
	 * data gets 214 zero bytes. If the content is longer than 256 bytes, nothing is added.
	 */
	private static void saveSettingsRecord()
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(256);
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeByte(17);
			dataStream.writeBoolean(Settings.vibrationEnabled);
			Progress.save(dataStream);
			// pad the record to 256 bytes
			int padding = 256 - byteStream.size();
			while (padding > 0)
			{
				byteStream.write(0);
				padding--;
			}
			SaveStore.writeRecord(0, 1, byteStream.toByteArray());
			byteStream.close();
			dataStream.close();
		}
		catch (IOException ex)
		{
			throw new RuntimeException();
		}
	}
	
	public static void saveSettings()
	{
		saveSettingsRecord();
	}
	
	/**
	 * This runs after gameState has been set to the new state. Loading for the game state blocks
	 * until ensureLoaded reports done. Resetting lastPaintTime keeps the loading time out of the
	 * next tick's elapsed time. Input is cleared so key presses made before the switch don't carry
	 * over.
	 */
	private static void changeState() throws IOException
	{
		switch (gameState)
		{
			case STATE_MENU:
				if (!MenuController.isInGame())
				{
					Resources.ensureMenuLoaded();
				}
				MenuController.applyPending();
				MenuController.initMenu();
				break;
			case STATE_GAME:
		
				while (!Resources.ensureLoaded());
				
				LevelData.needsRedraw = true;

				lastPaintTime = System.currentTimeMillis();

				break;
			case STATE_EXIT:
				gameThread = null;
				exitApp();
				break;
			case STATE_NONE:
			default:
		}
		System.gc();
		commandFlags = 0;
		keyFlags = 0;
	}
	
	/**
	 * Only one loop runs at a time. A newer thread polls every 100 ms until the older loop clears
	 * loopThread, and it gives up if gameThread has moved on. The loop keeps running while
	 * gameThread is this thread, so pause(), exit or an exception ends it by changing gameThread.
	 */
	public static void runLoop()
	{
		Thread current = Thread.currentThread();
		while (loopThread != null)
		{
			Utils.sleep(100L);
			if (gameThread != current)
			{
				return;
			}
		}
		loopThread = current;
		while (gameThread == loopThread)
			try
			{
				long now = System.currentTimeMillis();
				long elapsed = now - frameStartTime;
				if (elapsed >= frameIntervalMs)
				{
					frameStartTime = now;
					if (nextDisplayable != null)
					{
						display.setCurrent(nextDisplayable);
						nextDisplayable = null;
					}
					repaintNeeded = true;
					canvas.repaint();
					canvas.serviceRepaints();
				}
				// With the 33 ms interval, a check 10 ms into the frame sleeps 23 ms. Once 33 ms
				// or more have passed, the delay is 0 and no sleep happens.
				long delay = Math.max(frameIntervalMs - elapsed, 0L);
				if (delay > 0L)
				{
					Utils.sleep(delay);
				}
			}
			catch (Exception ex)
			{
				gameThread = null;
			}
		loopThread = null;
	}
	
	/**
	 * @param elapsedMs elapsed ms since last frame
	 */
	private static void tick(int elapsedMs) throws IOException
	{
		// Skip the very first tick
		if (skipNextPaint)
		{
			skipNextPaint = false;
			return;
		}

		// Idle detection (if enabled)
		if (idleThreshold > 0)
		{
			boolean wasPaused = paused;
			GameScreen.checkDeadline(elapsedMs);
			if (!wasPaused && paused)
			{
				resume();
				return;
			}
		}

		if (paused)
		{
			Utils.sleep(50L);
		}
		else if (idleCountdown > 0)
		{
			idleCountdown -= elapsedMs;
		}
		else
		{
			Resources.playQueuedSound();

			// Pending state transition
			if (pendingState != 0)
			{
				gameState = pendingState;
				pendingState = 0;
				changeState();
			}

			// Dialog screen
			if (DialogScreen.active && DialogScreen.finished)
			{
				DialogScreen.handleInput(elapsedMs);
			}
			else
			{
				// State-specific updates
				switch (gameState)
				{
				// This runs once, then hands over to the menu. With multiLang set, strings are
				// loaded first and a different start screen is chosen.
				case STATE_NONE:
					Resources.loadAssets();
					if (!multiLang)
					{
						MenuController.setMenu(106);
					}
					else
					{
						ResourceManager.loadStrings();
						MenuController.setMenu(110);
					}
					setPendingState(STATE_MENU);
					break;
				case STATE_MENU:
					MenuController.update(elapsedMs);
					break;
				case STATE_GAME:
					LevelData.updateFrame(elapsedMs);
					break;
				default:
					break;
				}
			}

			// Key flags last for a single update.
			clearKeyFlags();
		}
		
		// This also counts paused and idle ticks.
		tickCount++;
	}

	/**
	 * Opens the given URL in the platform browser.
	 *
	 * @param url target URL string
	 */
	public static void openUrl(String url)
	{
		Settings.stop();
		GameScreen.openUrl(midlet, url);
	}

	/**
	 * Notifies the MIDlet platform to destroy the app.
	 */
	public static void exitApp()
	{
		midlet.notifyDestroyed();
	}

	/**
	 * A key code or its negation both match, so a manifest code works with either sign. When
	 * the soft keys are swapped, the left key sends "-" instead of "+". Other keys return false
	 * and are left to the caller.
	 */
	public static boolean handleKey(int keyCode)
	{
		Command command = null;
		if (keyCode == leftKeyCode || keyCode == -leftKeyCode)
		{
			command = GameScreen.softKeysSwapped ? minusCommand : plusCommand;
		}
		else if (keyCode == rightKeyCode || keyCode == -rightKeyCode)
		{
			command = GameScreen.softKeysSwapped ? plusCommand : minusCommand;
		}
		if (command == null)
		{
			return false;
		}
		handleCommand(command);
		return true;
	}
	
	/**
	 * Every repaint that gets past the repaintNeeded guard runs one game tick before drawing.
	 * repaintNeeded is set only by runLoop, so repaints the platform triggers on its own are
	 * skipped. The elapsed time is clamped to at least 1 ms.
	 */
	public static void paint(Graphics graphics)
	{
		if (!repaintNeeded)
		{
			return;
		}

		try
		{
			// Render elapsed time
			long now = System.currentTimeMillis();
			int elapsed = Math.max((int)(now - lastPaintTime), 1);
			lastPaintTime = now;

			// Advance tick
			tick(elapsed);

			// Paused: early exit
			if (paused)
			{
				return;
			}

			// Render target
			Graphics target = backBuffer != null ? backBuffer.getGraphics() : graphics;

			if (!suspended && ((pendingState == 0 || pendingState == STATE_EXIT)
					&& (MenuController.pendingMenu != 1 || MenuController.menu != 103)
					&& (gameState != STATE_GAME || LevelData.state != 0) || gameState == STATE_NONE
					|| MenuController.pendingMenu == 3 || MenuController.summaryShown))
			{
				if (paused)
				{
					ScreenFill.fillScreen(target, 0);
					TextRenderer.drawString(target, Resources.white, ResourceManager.getString(1644102019), screenWidth / 2, 0, 17);
				}
				else
				{
					switch (gameState)
					{
					case STATE_NONE:
						target.setColor(0);
						target.fillRect(0, 0, screenWidth, screenHeight);
						target.setColor(16777215);
						target.drawString("...", screenWidth >> 1, screenHeight >> 1, 17);
						break;
					case STATE_MENU:
						MenuController.paint(target);
						break;
					case STATE_GAME:
						LevelData.paint(target);
						break;
					default:
						break;
					}
					
					if (DialogScreen.active)
					{
						DialogScreen.draw(target);
					}
				}
			}
			else
			{
				// Loading screen with an animated row of dots
				setSoftKeyIndices(0);
				ScreenFill.fillScreen(target, 0);
				int textY = (screenHeight - TextRenderer.getHeight()) / 2;
				TextRenderer.drawString(target, Resources.white, ResourceManager.getString(1644102021), screenWidth / 2, textY - TextRenderer.getHeight() - 2, 17);
				// The shift binds after the subtractions, giving (screenWidth - 65) / 2. Five 5 px
				// dots placed 15 px apart span 4 * 15 + 5 = 65 px. For example, a width of 240
				// gives dotsX = 87.
				int dotsX = screenWidth - 25 - 40 >> 1;
				for (int dot = 0; dot < 5; dot++)
				{
					if (animFrame == dot)
					{
						target.setColor(Resources.borderColors[animIndex++ % Resources.borderColors.length]);
					}
					else
					{
						target.setColor(16777215);
					}
					target.drawRect(dotsX + dot * 15, textY + 5, 5, 5);
				}
				animFrame = (animFrame + 1) % 5;
			}

			// Back buffer blit
			if (backBuffer != null)
			{
				graphics.drawImage(backBuffer, 0, 0, 0);
			}

			// The flag is cleared only after a full paint. An exception instead stops the loop by
			// clearing gameThread.
			repaintNeeded = false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.log("Ex in Control.paint() (trace=\"" + Logger.getTrace() + "\"): " + ex.toString(), true);
			gameThread = null;
		}
	}
	
	public static void repaintNow()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void pause()
	{
		MenuController.painted = true;
		LevelData.needsRedraw = true;
		if (paused)
		{
			return;
		}
		paused = true;
		if (gameState == STATE_GAME && !DialogScreen.active && LevelData.state != 0)
		{
			// Updates are held off for 500 ms while the in-game pause is handled.
			idleCountdown = 500;
			LevelData.restartFlag = true;
		}
		ResourceManager.setPaused(true);
		clearCommandFlags();
		// Clearing gameThread ends runLoop. resume() then starts a fresh thread.
		gameThread = null;
	}

	public static void resume()
	{
		if (!paused)
		{
			return;
		}
		ResourceManager.setPaused(false);
		paused = false;
		LevelData.needsRedraw = true;
		startGameThread();
	}

	public static void addKeyFlag(int flag)
	{
		keyFlags |= flag;
	}

	public static void clearKeyFlags()
	{
		keyFlags = 0;
	}

	/**
	 * The "+" and "-" bits (1 << 22 and 1 << 21) are never stored as command flags. They reach the
	 * game only as key flags through handleCommand.
	 */
	public static void addCommandFlag(int flag)
	{
		if (flag == 4194304 || flag == 2097152)
		{
			return;
		}
		commandFlags |= flag;
	}

	public static void clearCommandFlags()
	{
		commandFlags = 0;
	}
	
	/**
	 * Updates keyFlags based on the priority of the pressed command.
	 *
	 * @param cmd the pressed Command, or null
	 */
	public static void handleCommand(Command cmd)
	{
		if (cmd == null || cmd.getLabel().trim().equals(""))
		{
			return;
		}

		int priority = cmd.getPriority();

		if (priority == plusPriority)
		{
			addKeyFlag(4194304);
		}
		else if (priority == minusPriority)
		{
			addKeyFlag(2097152);
		}
	}
	
	/**
	 * The soft-key sprite holds three equal frames side by side, and leftSide/rightSide pick the
	 * frame. Anchor 36 is BOTTOM | LEFT. For example, a sprite 90 px wide gives 30 px frames, and
	 * on a 240 px screen the right label starts at x = 209. When the soft keys are swapped, the two
	 * labels swap sides.
	 */
	public static void drawSoftKeyLabels(Graphics graphics, Sprite sprite, int offsetY)
	{
		int frameWidth = Resources.softKeyImage.width / 3;
		int frameHeight = Resources.softKeyImage.height;
		int rightX = screenWidth - 1 - frameWidth;
		if (leftSide != -1)
		{
			sprite.drawRegion(graphics, leftSide * frameWidth, 0, frameWidth, frameHeight, GameScreen.softKeysSwapped ? rightX : 1, screenHeight - 2 + offsetY, 36);
		}
		if (rightSide != -1)
		{
			sprite.drawRegion(graphics, rightSide * frameWidth, 0, frameWidth, frameHeight, GameScreen.softKeysSwapped ? 1 : rightX, screenHeight - 2 + offsetY, 36);
		}
	}
	
	/**
	 * A left bit selects frame 1. The right label uses frame 0 only when RIGHT alone is set and
	 * frame 2 only when BACK alone is set. If both bits are set, or neither, the right label is
	 * hidden (-1).
	 */
	public static void setSoftKeyIndices(int mask)
	{
		final int KEY_LEFT = 1;
		final int KEY_RIGHT = 2;
		final int KEY_BACK = 4;

		rightSide = -1;
		leftSide = -1;

		switch (mask & KEY_LEFT)
		{
		case KEY_LEFT:
			leftSide = 1;
			break;
		}

		switch (mask & (KEY_RIGHT | KEY_BACK))
		{
		case KEY_RIGHT:
			rightSide = 0;
			break;
		case KEY_BACK:
			rightSide = 2;
			break;
		}
	}
	
	/**
	 * Play limit: true when there is no limit or demo plays are left.
	 */
	public static boolean canPlayDemo()
	{
		if (demoPlayLimit <= 0)
		{
			return true;
		}
		if (SaveStore.hasRecords(1))
		{
			byte[] data = SaveStore.readRecord(1, 1);
			demoPlaysLeft = data[0];
		}
		else
		{
			demoPlaysLeft = demoPlayLimit;
		}
		if (demoPlaysLeft > 0)
		{
			return true;
		}
		return false;
	}
	
	public static void consumeDemoPlay()
	{
		if (demoPlayLimit <= 0)
		{
			return;
		}
		// This relies on demoPlaysLeft having been read by canPlayDemo. It stores the count back
		// as a single byte.
		demoPlaysLeft--;
		SaveStore.writeRecord(1, 1, new byte[]{(byte) demoPlaysLeft});
	}
}
