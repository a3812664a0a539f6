/*
 * Runs a stack-based menu system. initMenu fills itemTexts and itemActions for the current menu
 * id, update reads Game.keyFlags each frame and turns the chosen item's action into a menu change
 * or a game command, and paint draws a dialog, a splash screen or the item list. Menu changes are
 * deferred: setMenu, pushMenu and popMenu only write the pending fields, and the next update calls
 * applyPending and then initMenu. Actions above 1000 push menu (action - 1000); smaller values run
 * commands such as starting a mode, toggling a setting or changing language. The five-slot stack
 * keeps menu, selection and scroll, so going back restores the earlier list position.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Controls the menu screens: builds their items, handles input and draws them. */
public final class MenuController {

	/** Where the trial prompt returns to (1 = level list, otherwise mode list). */
	private static int trialOrigin;
	/** Menu stack: menu ids, selections and scroll offsets. */
	public static int[] stackMenus;
	public static int[] stackSelections;
	public static int[] stackScrolls;
	/** Text of each item of the current menu. */
	public static char[][] itemTexts;
	/** Action value of each item of the current menu. */
	public static int[] itemActions;
	/**
	 * Current menu id; 0 means no menu, and paint then draws nothing.
	 */
	public static int menu;
	public static int selection;
	/**
	 * Menu that the next update switches to; 0 means nothing is pending, so menu 0 cannot be
	 * requested through setMenu.
	 */
	public static int pendingMenu;
	public static int pendingSelection;
	public static int pendingScroll;
	public static int titleId;
	/**
	 * Widest item or title text in pixels plus padding, set by initMenu; paint adds 14 to it to
	 * get the button width.
	 */
	public static int maxItemWidth;
	/**
	 * Number of rows that fit between listTop and listBottom, computed with itemHeight.
	 */
	public static int visibleItems;
	public static int titleY;
	public static int listTop;
	public static int listBottom;
	/**
	 * Index of the first item drawn; updateScroll keeps the selection inside the visible window.
	 */
	public static int scrollOffset;
	/** Time since the selection last changed. */
	public static int elapsed;
	/**
	 * Set by every paint and cleared by initMenu, so update can tell whether the current menu has
	 * been drawn at least once.
	 */
	public static boolean painted;
	/** Action used when OK is pressed without a selectable item. */
	public static int nextOK;
	/** Action used when back is pressed. */
	public static int nextCancel;
	/**
	 * Number of items built by initMenu; it is also the row writeTextItem fills next.
	 */
	public static int itemCount;
	/**
	 * Number of saved stack entries; pushMenu writes at this index, so the arrays allow at most
	 * five nested pushes.
	 */
	public static int stackDepth;
	/** Whether left/right change the selected item. */
	public static boolean hasToggles;
	/** Digits typed for a cheat code, -1 when not listening. */
	public static int cheatInput;
	/**
	 * Built by menu 108 from the time and score texts.
	 */
	public static String sessionSummary;
	public static boolean flagged;
	/**
	 * Listed by menu 110 in this order; the item at index i carries action 100 + i, which sets
	 * Game.language to i.
	 */
	public static String[] languageNames;
	/**
	 * Set to true when menu 45 or menu 108 is built.
	 */
	public static boolean summaryShown;

	/**
	 * Allocates the stack and item buffers before any menu is built; menu and pendingMenu start at
	 * 0, so nothing shows until something calls setMenu.
	 */
	static
	{
		stackMenus = new int[ 5 ];
		stackSelections = new int[ 5 ];
		stackScrolls = new int[ 5 ];
		menu = 0;
		pendingMenu = 0;
		sessionSummary = "";
		flagged = false;
		initItemBuffers();
		languageNames = new String[]{ "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS" };
		summaryShown = false;
	}

	/**
	 * Each row holds one zero-terminated text of up to 30 chars, so the text, any right-aligned
	 * tags and value, and the terminator must all fit in 30.
	 */
	private static void initItemBuffers()
	{
		itemTexts = new char[ 13 ][ 30 ];
		itemActions = new int[ 13 ];
	}

	/**
	 * Copies a text into the next free row, optionally followed by a value framed as "  < value
	 * >", and records the row's action. A length of -1 makes it measure the text with
	 * StringUtil.charsLength. Example: a 5-char text with a 2-char value takes 5 + 4 + 2 + 2 = 13
	 * chars plus the terminator.
	 */
	private static void writeTextItem( char[] str, int length, char[] rightAlignedSection, int actionValue )
	{
		// Determine length
		if( length == -1 )
		{
			length = StringUtil.charsLength( str );
		}

		// Copy string into buffer
		char[] s = itemTexts[ itemCount ];
		System.arraycopy( str, 0, s, 0, length );

		// End buffer with terminating character
		s[ length ] = 0;

		// Right aligned segment?
		if( rightAlignedSection != null )
		{
			// Determine remaining length
			int valueLength = StringUtil.charsLength( rightAlignedSection );

			// Write tags
			s[ length++ ] = ' ';
			s[ length++ ] = ' ';
			s[ length++ ] = '<';
			s[ length++ ] = ' ';
			//
			System.arraycopy( rightAlignedSection, 0, s, length, valueLength );
			//
			length += valueLength;
			s[ length++ ] = ' ';
			s[ length++ ] = '>';
			// The terminator written after the text was overwritten by the first tag character, so
			// a new one is written after the closing tag.
			s[ length ] = 0;
		}

		// itemCount counts rows and advances here, so a menu can add at most 13 items before
		// itemTexts and itemActions overflow.
		itemActions[ itemCount++ ] = actionValue;
	}

	private static void addItem( int textId, int action )
	{
		// Passing -1 makes writeTextItem measure the text itself.
		writeTextItem( ResourceManager.getChars( textId ), -1, null, action );
	}

	/**
	 * Adds a text with a right-aligned value; the settings menus use it to show the current state
	 * of each toggle.
	 */
	private static void addItem( int textId, char[] value, int action )
	{
		writeTextItem( ResourceManager.getChars( textId ), -1, value, action );
	}

	/**
	 * Adds a text that has already been built; because writeTextItem copies it, StringUtil.buffer
	 * can be reset and reused for the next item, as the world and level lists do.
	 */
	private static void addItem( char[] text, int action )
	{
		writeTextItem( text, -1, null, action );
	}

	/**
	 * Saves the current menu, selection and scroll at stackDepth and requests newMenu starting at
	 * item 0. applyPending runs first so that a menu requested earlier in the same frame is the
	 * one saved; action 16 relies on this when it pops and then pushes.
	 */
	public static void pushMenu( int newMenu )
	{
		applyPending();
		stackMenus[ stackDepth ] = menu;
		stackSelections[ stackDepth ] = selection;
		stackScrolls[ stackDepth ] = scrollOffset;
		stackDepth++;
		setMenu( newMenu );
	}

	/** Whether the pause menu is current, pending or on the stack. */
	public static boolean isInGame()
	{
		// Checks the current, pending and every stacked menu, so dialogs opened above the pause
		// menu also count and paint keeps the game drawn behind them.
		if( menu != 3 && pendingMenu != 3 )
		{
			for( int i = 0; i < stackDepth; i++ )
			{
				if( stackMenus[ i ] == 3 )
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Cutting the depth to 1 and popping once restores the bottom entry, which is the menu that
	 * was current when the first push happened; with an empty stack nothing changes.
	 */
	private static void popToRoot()
	{
		if( stackDepth > 0 )
		{
			stackDepth = 1;
			popMenu();
		}
	}

	/**
	 * Drops count - 1 entries and then pops one more. Example: depth 3 with count 2 sets depth to
	 * 2, and popMenu then restores entry 1 and leaves depth 1.
	 */
	private static void popMenus( int count )
	{
		stackDepth -= count - 1;
		popMenu();
	}

	/**
	 * Needs stackDepth > 0. The restored menu, selection and scroll become pending and only show
	 * after the next update applies them.
	 */
	private static void popMenu()
	{
		applyPending();
		stackDepth--;
		setPending( stackMenus[ stackDepth ], stackSelections[ stackDepth ], stackScrolls[ stackDepth ] );
	}

	/**
	 * Replaces the current menu without saving it on the stack, starting at the first item with no
	 * scroll.
	 */
	public static void setMenu( int newMenu )
	{
		setPending( newMenu, 0, 0 );
	}

	private static void setPending( int newMenu, int newSelection, int newScroll )
	{
		pendingMenu = newMenu;
		pendingSelection = newSelection;
		pendingScroll = newScroll;
	}

	/** Builds the items and layout of the current menu. */
	public static void initMenu()
	{
		// Resets all per-menu state before the switch. nextOK and nextCancel default to action 1,
		// which goes back one menu or, at the root, opens the exit prompt (menu 2).
		DialogScreen.active = false;
		LevelData.needsRedraw = true;
		painted = false;
		itemCount = 0;
		elapsed = 0;
		titleId = 0;
		hasToggles = false;
		nextOK = 1;
		nextCancel = 1;
		StringUtil.reset();
		// Soft key layout passed to Game.setSoftKeyIndices; cases change it for popups and
		// full-screen menus.
		int softKeys = 3;
		switch( menu )
		{
			// Main menu. cheatInput is set to -1 so digit keys are ignored until the key tested
			// with 0x200 in update starts a new code.
			case 1:
			{
				cheatInput = -1;
				titleId = 1644101899;
				if( Game.demoEnabled )
				{
					// Demo builds show two extra entries; in demo mode 1 the first opens menu 107,
					// otherwise it runs action 42, which opens Game.demoUrl and exits.
					addItem( 1644102028, Game.demoMode == 1 ? 1107 : 42 );
					addItem( 1644102029, 1108 );
				}
				// promoAdded becomes true whenever upsellChars is set, so the second promo block
				// below never adds the item a second time. Action -3 opens upsellUrl and exits;
				// with an empty URL, action 1102 opens menu 102 instead.
				boolean promoAdded = false;
				if( Game.upsellChars != null )
				{
					promoAdded = true;
					if( Game.upsellUrl.equals( "" ) )
					{
						addItem( Game.upsellChars, 1102 );
					}
					else
					{
						addItem( Game.upsellChars, -3 );
					}
				}
				if( !Game.demoEnabled )
				{
					// With a saved game the play entry opens menu 10, the continue choice;
					// otherwise it opens menu 13, the world list.
					if( Progress.savedGame )
					{
						addItem( 1644101902, 1010 );
					}
					else
					{
						addItem( 1644101902, 1013 );
					}
					if( Progress.isFinalStage() )
					{
						addItem( 1644101915, 1011 );
					}
				}
				if( Game.upsellChars != null && !promoAdded )
				{
					if( Game.upsellUrl.equals( "" ) )
					{
						addItem( Game.upsellChars, 1102 );
					}
					else
					{
						addItem( Game.upsellChars, -3 );
					}
				}
				if( !Game.settingsDisabled )
				{
					addItem( 1644101903, 1004 );
				}
				addItem( 1644101904, 1017 );
				addItem( 1644101913, 1008 );
				// At the root, action 1 opens menu 2, the exit confirmation.
				addItem( 1644101905, 1 );
				break;
			}
			// Two-option confirmation; OK runs action 2, which requests STATE_EXIT, and the other
			// option keeps the default action 1.
			case 2:
				DialogScreen.setup( ResourceManager.getChars( 1644101905 ), ResourceManager.getChars( 1644101937 ), 2 );
				nextOK = 2;
				break;
			// Pause menu; back runs action 6, the same as its first item, which pops the menu and
			// resumes the game.
			case 3:
				titleId = 1644101906;
				addItem( 1644101907, 6 );
				if( !Game.settingsDisabled )
				{
					addItem( 1644101903, 1009 );
				}
				addItem( 1644101904, 1017 );
				addItem( 1644101899, 1005 );
				nextCancel = 6;
				break;
			// Menu 4 is opened from the main menu and menu 9 from the pause menu; only 4 offers
			// the reset entry (menu 6). With hasToggles set, left and right run the selected
			// item's action, so actions 7 and 8 flip sound and vibration.
			case 4:
			case 9:
				titleId = 1644101903;
				hasToggles = true;
				addItem( 1644101909, ResourceManager.getChars( Settings.soundEnabled ? 1644101897 : 1644101898 ), 7 );
				if( !Game.settingsDisabled )
				{
					addItem( 1644101910, ResourceManager.getChars( Settings.vibrationEnabled ? 1644101897 : 1644101898 ), 8 );
				}
				if( menu == 4 )
				{
					addItem( 1644101911, 1006 );
				}
				hasToggles = true;
				break;
			// OK runs action 3, which may save progress, unwinds two stack entries and leaves the
			// game.
			case 5:
				DialogScreen.setup( ResourceManager.getChars( 1644101912 ), ResourceManager.getChars( 1644101938 ), 2 );
				nextOK = 3;
				break;
			// OK runs action 5, which resets and saves the settings and then replaces this dialog
			// with menu 7.
			case 6:
				DialogScreen.setup( ResourceManager.getChars( 1644101911 ), ResourceManager.getChars( 1644101940 ), 2 );
				nextOK = 5;
				break;
			case 7:
				DialogScreen.setup( ResourceManager.getChars( 1644101895 ), ResourceManager.getChars( 1644101941 ), 1 );
				break;
			// Builds the about text in StringUtil.buffer, adding Game.version between two resource
			// texts.
			case 8:
				StringUtil.appendString( "Super Breakout" );
				StringUtil.appendChar( '\n' );
				StringUtil.appendResource( 1644101969 );
				StringUtil.appendChar( ' ' );
				StringUtil.appendString( Game.version );
				StringUtil.appendChar( '\n' );
				StringUtil.appendResource( 1644101970 );
				DialogScreen.setup( ResourceManager.getChars( 1644101913 ), StringUtil.buffer, 0 );
				softKeys = 2;
				break;
			// Shown when a saved game exists. Outside demo builds the first item continues through
			// action 4, and the second opens menu 21, whose OK runs action 16 to replace it with
			// the world list.
			case 10:
				titleId = 1644101902;
				addItem( 1644101900, Game.demoEnabled ? 1042 : 4 );
				addItem( 1644101901, Game.demoEnabled ? 16 : 1021 );
				break;
			// Each item runs action 15, which stores the selected index as LevelData.difficulty
			// and opens menu 12. In demo builds only the first item is playable, and trialOrigin =
			// 2 makes the trial prompt lead to action 9.
			case 11:
				titleId = 1644101915;
				if( Game.demoEnabled )
				{
					trialOrigin = 2;
				}
				addItem( 1644101916, 15 );
				addItem( 1644101917, Game.demoEnabled ? 1042 : 15 );
				addItem( 1644101918, Game.demoEnabled ? 1042 : 15 );
				break;
			// Mode list; outside demo builds items 0 to 3 start modes 0 to 3 through actions 9 to
			// 12, and in demo builds the first opens the trial prompt (menu 43).
			case 12:
				titleId = 1644101915;
				addItem( 1644101919, Game.demoEnabled ? 1043 : 9 );
				addItem( 1644101920, Game.demoEnabled ? 1042 : 10 );
				addItem( 1644101921, Game.demoEnabled ? 1042 : 11 );
				addItem( 1644101922, Game.demoEnabled ? 1042 : 12 );
				break;
			// World list of five rows; unlocked worlds run action 14, locked ones action 17.
			// Unless in the final stage, the selection ends on the last unlocked world because
			// later matches overwrite it, and this overrides the 0 that pushMenu requested since
			// applyPending ran before initMenu.
			case 13:
				titleId = 1644101923;
				for( int world = 0; world < 5; world++ )
				{
					// The buffer is reset for each world, which is fine because addItem copies it.
					StringUtil.reset();
					StringUtil.appendResource( 1644101925 );
					StringUtil.appendChar( ' ' );
					StringUtil.appendInt( world + 1 );
					if( Progress.isWorldUnlocked( world ) )
					{
						addItem( StringUtil.buffer, 14 );
						if( !Progress.isFinalStage() )
						{
							selection = world;
						}
					}
					else
					{
						addItem( StringUtil.buffer, 17 );
					}
				}
				break;
			case 14:
			{
				if( Game.demoEnabled )
				{
					trialOrigin = 1;
				}
				titleId = 1644101924;
				// List every level of the current world
				int level = LevelData.selectedIndex;
				// The list runs from selectedIndex, which action 14 sets to the world's first
				// level, up to the first level of the next world.
				int world = LevelDecoder.rowOf( level );
				int end = LevelDecoder.rowStart( world + 1 );
				for( ; level < end; level++ )
				{
					int levelType = LevelDecoder.kindOf( level );
					StringUtil.reset();
					switch( levelType )
					{
						case 0:
							StringUtil.appendResource( 1644101926 );
							StringUtil.appendChar( ' ' );
							// Kind-0 levels are numbered by countEmptyBefore + 1, and kinds 2, 3
							// and 4 are numbered 1, 2 and 3 under a separate label.
							StringUtil.appendInt( LevelDecoder.countEmptyBefore( level ) + 1 );
							break;
						case 2:
						case 3:
						case 4:
							StringUtil.appendResource( 1644101929 );
							StringUtil.appendChar( ' ' );
							StringUtil.appendInt( levelType - 2 + 1 );
							break;
						default:
							break;
					}
					// Kind-1 levels get no item; levelAtIndex skips the same kind, so list
					// positions map back to the right levels.
					if( levelType != 1 )
					{
						boolean unlocked = Progress.isLevelOpen( level );
						// Demo builds lock every level index above 1.
						if( Game.demoEnabled && level > 1 )
						{
							unlocked = false;
						}
						if( unlocked && !Progress.isFinalStage() )
						{
							selection = itemCount;
						}
						// Open levels run action 13, or 1043 (the trial prompt) in demo builds;
						// closed levels run 17.
						addItem( StringUtil.buffer, unlocked ? Game.demoEnabled ? 1043 : 13 : 17 );
					}
				}
				break;
			}
			// Menu 16 preselects the current difficulty and then falls through to 15's soft key
			// layout; update returns early for both menus, and paint draws no list for them.
			case 16:
				selection = LevelData.getDifficulty();
			case 15:
				softKeys = 2;
				break;
			case 17:
				titleId = 1644101904;
				addItem( 1644101987, 1018 );
				addItem( 1644101986, 1020 );
				addItem( 1644101989, 1019 );
				break;
			case 18:
				DialogScreen.setup( ResourceManager.getChars( 1644101987 ), ResourceManager.getChars( 1644101988 ), 0 );
				softKeys = 2;
				break;
			case 19:
				DialogScreen.setup( ResourceManager.getChars( 1644101989 ), ResourceManager.getChars( 1644101990 ), 0 );
				softKeys = 2;
				break;
			case 20:
			{
				// Joins every non-zero entry of LevelData.messageIds with a blank line between
				// them; first keeps a separator from starting the text.
				boolean first = true;
				StringUtil.reset();
				for( int i = 0; i < LevelData.messageIds.length; i++ )
				{
					if( LevelData.messageIds[ i ] != 0 )
					{
						if( !first )
						{
							StringUtil.appendString( "\n\n" );
						}
						StringUtil.appendResource( LevelData.messageIds[ i ] );
						first = false;
					}
				}
				DialogScreen.setup( ResourceManager.getChars( 1644101986 ), StringUtil.buffer, 0 );
				softKeys = 2;
				break;
			}
			case 21:
				DialogScreen.setup( ResourceManager.getChars( 1644101901 ), ResourceManager.getChars( 1644101939 ), 2 );
				nextOK = 16;
				break;
			// Menus 22 to 25 are the notices action 17 opens for locked worlds and levels.
			case 22:
				DialogScreen.setup( null, ResourceManager.getChars( 1644101933 ), 1 );
				break;
			case 23:
				DialogScreen.setup( null, ResourceManager.getChars( 1644101934 ), 1 );
				break;
			case 24:
				DialogScreen.setup( null, ResourceManager.getChars( 1644101935 ), 1 );
				break;
			case 25:
				DialogScreen.setup( null, ResourceManager.getChars( 1644101936 ), 1 );
				break;
			// OK runs action 40, which opens Game.onlineUrl; menu 41 uses back (action 41) to
			// return to the root and then push the main menu.
			case 40:
				nextOK = 40;
				DialogScreen.setup( Game.onlineTitle, Game.onlineQuestion, 2 );
				break;
			case 41:
				nextCancel = 41;
				DialogScreen.setup( Game.onlineTitle, Game.onlineMessage, 0 );
				softKeys = 2;
				break;
			case 42:
				Game.trialText = ResourceManager.getChars( 1644102033 );
				DialogScreen.setup( null, Game.trialText, 0 );
				softKeys = 2;
				break;
			case 43:
				// With a non-zero play limit and no plays left this becomes a buy prompt;
				// otherwise OK starts play through action 13 or 9 depending on trialOrigin, and
				// the text fills the remaining play count into Game.remainingFormat.
				if( Game.demoPlaysLeft <= 0 && Game.demoPlayLimit != 0 )
				{
					nextOK = Game.upsellUrl.equals( "" ) ? 1041 : 40;
					nextCancel = 41;
					DialogScreen.setup( Game.buyTitle, Game.buyText, 2 );
					break;
				}
				if( trialOrigin == 1 )
				{
					nextOK = 13;
				}
				else
				{
					nextOK = 9;
				}
				DialogScreen.setup( null, StringUtil.formatArgs( String.valueOf( Game.remainingFormat ), new String[]{ Integer.toString( Game.demoPlaysLeft ) } ).toCharArray(), 2 );
				break;
			// End-of-demo screen; update reads its keys directly and returns before the generic
			// input code.
			case 45:
			{
				softKeys = 0;
				ResourceManager.getChars( 1644102036 );
				Game.buyTitle = ResourceManager.getChars( 1644102040 );
				summaryShown = true;
				if( Game.demoMode == 1 )
				{
					Game.buyText = ResourceManager.getChars( 1644102032 );
					DialogScreen.setup( Game.buyTitle, Game.buyText, 0 );
				}
				if( Game.demoMode == 2 )
				{
					nextOK = -3;
					Game.buyText = ResourceManager.getChars( 1644102033 );
					DialogScreen.setup( Game.buyTitle, Game.buyText, 0 );
					ResourceManager.getChars( 1644102038 );
				}
				break;
			}
			// Loading screen with no soft keys; update waits for painted before loading.
			case 100:
				DialogScreen.setup( ResourceManager.getChars( 1644102022 ), ResourceManager.getChars( 1644102021 ), 0 );
				DialogScreen.centered = true;
				nextOK = 0;
				nextCancel = 0;
				softKeys = 0;
				break;
			case 101:
				DialogScreen.setup( Game.upsellChars, ResourceManager.getChars( 0 ), 2 );
				nextOK = -3;
				break;
			case 102:
				DialogScreen.setup( Game.upsellChars, ResourceManager.getChars( 570360068 ), 0 );
				softKeys = 2;
				break;
			// Title and intro screens without soft keys; update moves 104 to 103 after 2500 ms or
			// a key, and 103 to 100 on any key.
			case 103:
				softKeys = 0;
				break;
			case 104:
				softKeys = 0;
				break;
			// Queues a sound, loads game assets and starts the Transition frames, which update
			// runs until finished before showing menu 104.
			case 105:
				Resources.queueSound( 721814010 );
				Resources.loadGameAssets();
				Transition.initFrames();
				softKeys = 0;
				break;
			// Sound prompt shown after choosing a language; OK (-1) turns sound on and cancel (-2)
			// turns it off, and both lead to menu 105.
			case 106:
				DialogScreen.setup( ResourceManager.getChars( 1644102026 ), ResourceManager.getChars( 1644102027 ), 2 );
				nextCancel = -2;
				nextOK = -1;
				softKeys = 1;
				break;
			case 107:
			{
				char[] text = Game.demoMode == 1 ? ResourceManager.getChars( 1644102032 ) : ResourceManager.getChars( 1644102033 );
				DialogScreen.setup( ResourceManager.getChars( 1644102028 ), text, 0 );
				softKeys = 2;
				break;
			}
			case 108:
			{
				softKeys = 0;
				Game.leftSoftKey = ResourceManager.getChars( 1644102039 );
				Game.rightSoftKey = ResourceManager.getChars( 1644102037 );
				// Fills %0s with seconds played and with the total score. Example: a
				// demoTimeCounter of 95000 becomes 95.
				String timeText = StringUtil.replaceAll( String.valueOf( ResourceManager.getChars( 1644102034 ) ), "%0s", String.valueOf( Game.demoTimeCounter / 1000 ) );
				String scoreText = StringUtil.replaceAll( String.valueOf( ResourceManager.getChars( 1644102035 ) ), "%0s", String.valueOf( LevelData.totalScore ) );
				sessionSummary = new StringBuffer().append( timeText ).append( scoreText ).toString();
				summaryShown = true;
				DialogScreen.setup( ResourceManager.getChars( 1644102030 ), sessionSummary.toCharArray(), 0 );
				break;
			}
			case 110:
				// Each item's action is 100 plus its index, matching the language value set in
				// update.
				addItem( languageNames[ 0 ].toCharArray(), 100 );
				addItem( languageNames[ 1 ].toCharArray(), 101 );
				addItem( languageNames[ 2 ].toCharArray(), 102 );
				addItem( languageNames[ 3 ].toCharArray(), 103 );
				addItem( languageNames[ 4 ].toCharArray(), 104 );
				addItem( languageNames[ 5 ].toCharArray(), 105 );
				softKeys = 1;
				break;
			default:
				break;
		}
		maxItemWidth = 0;
		// World rows are sized by the first world image, other rows by their widest text plus 8
		// pixels.
		if( menu == 13 )
		{
			maxItemWidth = Math.max( maxItemWidth, Resources.worldImages[ 0 ].width );
		}
		else
		{
			for( int i = 0; i < itemCount; i++ )
			{
				maxItemWidth = Math.max( maxItemWidth, TextRenderer.measureText( itemTexts[ i ] ) + 8 );
			}
		}
		if( menu == 14 )
		{
			// Room for the lock and completion icons on both sides
			maxItemWidth += ( Resources.lockImage.width + 4 ) * 2;
		}
		if( titleId != 0 )
		{
			maxItemWidth = Math.max( maxItemWidth, TextRenderer.measureText( ResourceManager.getChars( titleId ) ) + 8 );
		}
		// The title sits a third of the way down, or at the top for the language list. Example: a
		// 320-pixel screen, 16-pixel font and 8-pixel arrows give titleY 106, listTop 132 and
		// listBottom 312.
		titleY = Game.screenHeight / 3;
		if( menu == 110 )
		{
			titleY = 0;
		}
		listTop = titleY + TextRenderer.getHeight() + 2 + Resources.upArrow.height;
		listBottom = Game.screenHeight - Resources.downArrow.height;
		// Continuing the example: itemHeight is 16 + 2 + 16 = 34, so (312 - 132) / 34 = 5 rows
		// fit.
		visibleItems = ( listBottom - listTop ) / itemHeight();
		updateScroll();
		Game.setSoftKeyIndices( softKeys );
	}

	/** Makes the pending menu current, if there is one. */
	public static boolean applyPending()
	{
		// Returns true when a switch happened, so update knows to rebuild the items with initMenu.
		if( pendingMenu != 0 )
		{
			menu = pendingMenu;
			selection = pendingSelection;
			scrollOffset = pendingScroll;
			pendingMenu = 0;
			return true;
		}
		return false;
	}

	/** Level of the current world at the given list index, skipping type-1 entries. */
	private static int levelAtIndex( int index )
	{
		// Starts at the world's first level and steps once per index, then past any kind-1 levels,
		// the same levels initMenu left out of the list. Example: a world starting at level 10
		// with level 11 of kind 1 maps index 1 to level 12.
		int level = LevelDecoder.rowStart( LevelDecoder.rowOf( LevelData.selectedIndex ) );
		for( ; index > 0; index-- )
		{
			level++;
			for( ; LevelDecoder.kindOf( level ) == 1; level++ )
			{
			}
		}
		return level;
	}

	/**
	 * Starts the first level of the selected world in mode 4; menu 108 calls it. In demo builds it
	 * uses up a play and pops a menu first, copying the restored selection into selection.
	 */
	private static void startFirstLevel()
	{
		if( Game.demoEnabled )
		{
			DialogScreen.active = false;
			Game.consumeDemoPlay();
			popMenu();
			selection = pendingSelection;
		}
		LevelData.selectedIndex = levelAtIndex( 0 );
		popToRoot();
		LevelData.enterMode( 4 );
		Game.setPendingState( Game.STATE_GAME );
	}

	/**
	 * Runs once per frame with the elapsed time. It applies and rebuilds any pending menu, lets an
	 * active dialog take its input, handles screens with their own key logic, then maps the keys
	 * to one action. Only one key branch runs per frame, tested in the order up, down, OK, left,
	 * right, back.
	 */
	public static void update( int delta ) throws IOException
	{
		int action = 0;
		int direction = 0;
		elapsed += delta;
		if( applyPending() )
		{
			initMenu();
		}
		if( DialogScreen.active )
		{
			DialogScreen.handleInput( delta );
		}
		switch( menu )
		{
			case 1:
			{
				if( ( Game.keyFlags & 0x200 ) != 0 )
				{
					cheatInput = 0;
					break;
				}
				int digitKey;
				// The mask covers the nine digit key bits; a value with more than one of them
				// matches no case and adds nothing.
				if( cheatInput != -1 && ( digitKey = Game.keyFlags & 0x1ff800 ) != 0 )
				{
					cheatInput *= 10;
					// Each digit key falls through, adding its digit value
					switch( digitKey )
					{
						case 2048:
							cheatInput++;
						case 4096:
							cheatInput++;
						case 8192:
							cheatInput++;
						case 16384:
							cheatInput++;
						case 32768:
							cheatInput++;
						case 65536:
							cheatInput++;
						case 131072:
							cheatInput++;
						case 262144:
							cheatInput++;
						case 524288:
							cheatInput++;
							break;
						default:
							break;
					}
					// Four digits reach 1000 unless the code starts with zeros. Example: 1, 2, 3,
					// 4 gives 1234. Each matching code flips bit i of cheatFlags, the sound
					// depends on the bit's new state, and input then stops until the start key is
					// pressed again.
					if( cheatInput >= 1000 )
					{
						for( int i = 0; i < LevelData.cheatCodes.length; i++ )
						{
							if( cheatInput == LevelData.cheatCodes[ i ] )
							{
								LevelData.cheatFlags ^= 1 << i;
								Resources.queueSound( ( LevelData.cheatFlags & 1 << i ) != 0 ? 721814014 : 721814016 );
							}
						}
						cheatInput = -1;
					}
				}
				break;
			}
			case 15:
			case 16:
				return;
			case 45:
				// One key bit opens the demo URL and exits; the other returns to the main menu.
				if( ( Game.keyFlags & 0x400000 ) != 0 )
				{
					Game.openUrl( Game.demoUrl );
					Game.setPendingState( Game.STATE_EXIT );
				}
				if( ( Game.keyFlags & 0x200000 ) != 0 )
				{
					setMenu( 1 );
					popMenu();
					return;
				}
				return;
			case 100:
				// Load once the loading screen has been drawn
				if( painted )
				{
					Resources.ensureMenuLoaded();
					Resources.ensureMenuLoaded();
					ResourceManager.loadStrings();
					Resources.ensureMenuLoaded();
					ResourceManager.loadStrings();
					// Settings load after the strings; demo builds then check whether a play is
					// allowed, and the main menu follows.
					Game.loadSettings();
					if( Game.demoEnabled )
					{
						Game.canPlayDemo();
					}
					Resources.queueSound( 721814017 );
					setMenu( 1 );
					return;
				}
				return;
			case 103:
				if( Game.keyFlags != 0 )
				{
					setMenu( 100 );
					return;
				}
				return;
			case 104:
				// The intro stays for 2500 ms unless a key is pressed first.
				if( elapsed < 2500 && Game.keyFlags == 0 )
				{
					return;
				}
				setMenu( 103 );
				return;
			case 105:
			{
				Transition.update( delta );
				if( Transition.isFinished() )
				{
					setMenu( 104 );
				}
				return;
			}
			case 108:
				// The 0x400000 and 0x10 bits, the same ones the generic OK branch tests, start
				// play; the 0x2200000 bits, used as back elsewhere, exit.
				if( ( Game.keyFlags & 0x400000 ) == 0 && ( Game.keyFlags & 0x10 ) == 0 )
				{
					if( ( Game.keyFlags & 0x2200000 ) != 0 )
					{
						Game.setPendingState( Game.STATE_EXIT );
						return;
					}
					return;
				}
				startFirstLevel();
				return;
			default:
				break;
		}
		if( ( Game.keyFlags & 0x100 ) != 0 )
		{
			if( !DialogScreen.active && itemCount > 0 )
			{
				// Adding itemCount - 1 moves up with wrap-around and never gives a negative
				// index.
				selection = ( selection + itemCount - 1 ) % itemCount;
				elapsed = 0;
			}
		}
		else if( ( Game.keyFlags & 0x80 ) != 0 )
		{
			if( !DialogScreen.active && itemCount > 0 )
			{
				selection = ( selection + 1 ) % itemCount;
				elapsed = 0;
			}
		}
		else if( ( Game.keyFlags & 0x400010 ) != 0 && Game.leftSide != -1 )
		{
			if( itemCount > 0 && !DialogScreen.active )
			{
				action = itemActions[ selection ];
			}
			else
			{
				action = nextOK;
				if( DialogScreen.mode == 2 && DialogScreen.optionIndex == 1 )
				{
					action = nextCancel;
				}
			}
		}
		else if( ( Game.keyFlags & 0x40 ) != 0 && hasToggles )
		{
			// A non-zero direction keeps the push check below from firing, so left or right on the
			// reset entry (action 1006) does nothing.
			direction = -1;
			action = itemActions[ selection ];
		}
		else if( ( Game.keyFlags & 0x20 ) != 0 && hasToggles )
		{
			direction = 1;
			action = itemActions[ selection ];
		}
		else if( ( Game.keyFlags & 0x2200000 ) != 0 && menu != 106 )
		{
			action = nextCancel;
		}
		updateScroll();
		// Actions above 1000 open the menu (action - 1000)
		if( action > 1000 && direction == 0 )
		{
			pushMenu( action - 1000 );
			return;
		}
		switch( action )
		{
			case -3:
				Game.openUrl( Game.upsellUrl );
				Game.exitApp();
				return;
			case -2:
				Settings.setSoundEnabled( false );
				setMenu( 105 );
				return;
			case -1:
				Settings.setSoundEnabled( true );
				setMenu( 105 );
				return;
			// Back or exit entry: at the root it opens the exit prompt, otherwise it returns one
			// menu.
			case 1:
				if( stackDepth == 0 )
				{
					pushMenu( 2 );
					return;
				}
				popMenu();
				return;
			case 2:
				Game.setPendingState( Game.STATE_EXIT );
				return;
			case 3:
				// Leaving a level-list game saves progress; popMenus(2) then unwinds two stack
				// entries instead of one.
				if( LevelData.mode == 4 )
				{
					LevelData.saveProgress( true );
				}
				popMenus( 2 );
				Resources.unloadGameAssets();
				// Leaving from the pause menu changes no state, so the menu graphics load here.
				Resources.ensureMenuLoaded();
				if( Game.demoEnabled )
				{
					pushMenu( 45 );
					return;
				}
				break;
			case 4:
				popToRoot();
				LevelData.enterHome();
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 5:
				if( Progress.isFinalStage() )
				{
					stackSelections[ stackDepth - 2 ]--;
				}
				Game.resetSettings();
				Game.saveSettings();
				setMenu( 7 );
				return;
			case 6:
				popMenu();
				LevelData.pause();
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 7:
				// refreshMenu rebuilds the items so the toggle's value text shows the new state.
				Settings.soundEnabled = !Settings.soundEnabled;
				if( Settings.soundEnabled )
				{
					Resources.queueSound( 721814016 );
				}
				else
				{
					Resources.stopSound();
				}
				refreshMenu();
				Game.saveSettings();
				return;
			case 8:
				Settings.vibrationEnabled = !Settings.vibrationEnabled;
				if( Settings.vibrationEnabled )
				{
					// Stopping first means the 200 ms pulse always starts fresh as feedback.
					Settings.stopVibration();
					Settings.vibrate( 200 );
				}
				else
				{
					Settings.stopVibration();
				}
				refreshMenu();
				Game.saveSettings();
				return;
			case 9:
				if( Game.demoEnabled )
				{
					DialogScreen.active = false;
					Game.consumeDemoPlay();
				}
				popToRoot();
				LevelData.enterMode( 0 );
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 10:
				popToRoot();
				LevelData.enterMode( 1 );
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 11:
				popToRoot();
				LevelData.enterMode( 2 );
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 12:
				popToRoot();
				LevelData.enterMode( 3 );
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 13:
				// Demo builds get here from the trial prompt (menu 43), so that menu is popped and
				// the level list's restored selection picks the level.
				if( Game.demoEnabled )
				{
					DialogScreen.active = false;
					Game.consumeDemoPlay();
					popMenu();
					selection = pendingSelection;
				}
				LevelData.selectedIndex = levelAtIndex( selection );
				popToRoot();
				LevelData.enterMode( 4 );
				Game.setPendingState( Game.STATE_GAME );
				return;
			case 14:
				// The world index becomes its first level through rowStart, which initMenu's case
				// 14 uses as the start of the level list.
				LevelData.selectedIndex = LevelDecoder.rowStart( selection );
				pushMenu( 14 );
				return;
			case 15:
				LevelData.difficulty = selection;
				pushMenu( 12 );
				return;
			case 16:
				// Replaces the confirmation with the world list: the pop makes the menu below
				// pending, and pushMenu applies it, saves it and opens menu 13.
				popMenu();
				pushMenu( 13 );
				return;
			case 17:
				// In the world list the fifth world gets menu 23 and others menu 22; in the level
				// list positions from 10 up get menu 25 and the rest menu 24.
				switch( menu )
				{
					case 13:
						if( selection == 4 )
						{
							pushMenu( 23 );
							return;
						}
						pushMenu( 22 );
						return;
					case 14:
						if( selection >= 10 )
						{
							pushMenu( 25 );
							return;
						}
						pushMenu( 24 );
						break;
					default:
						break;
				}
				return;
			case 40:
				Game.openUrl( new String( Game.onlineUrl ) );
				return;
			case 41:
				popToRoot();
				pushMenu( 1 );
				return;
			case 42:
				Game.openUrl( Game.demoUrl );
				Game.exitApp();
				return;
			case 100:
				// Each language entry sets Game.language, clears both load flags before loadAssets
				// runs, and goes on from the root to the sound prompt (menu 106).
				Game.language = 0;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				return;
			case 101:
				Game.language = 1;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				return;
			case 102:
				Game.language = 2;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				return;
			case 103:
				Game.language = 3;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				return;
			case 104:
				Game.language = 4;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				return;
			case 105:
				Game.language = 5;
				Resources.loaded = false;
				Resources.initialized = false;
				Resources.loadAssets();
				popToRoot();
				setMenu( 106 );
				break;
			case 110:
				return;
			default:
				break;
		}
	}

	/** Keeps the selection inside the visible rows. */
	private static void updateScroll()
	{
		// Example: 8 items, 5 visible and selection 6 with offset 0 give offset 2, showing items 2
		// to 6. The final clamp keeps the last page full and gives 0 when all items fit.
		if( selection < scrollOffset )
		{
			scrollOffset = selection;
		}
		if( selection >= scrollOffset + visibleItems )
		{
			scrollOffset = selection - visibleItems + 1;
		}
		scrollOffset = Math.min( scrollOffset, Math.max( 0, itemCount - visibleItems ) );
	}

	/**
	 * Text height plus 2, or the world image height in the world list, plus 16 pixels of padding;
	 * paint draws each button 2 pixels shorter to leave a gap.
	 */
	private static int itemHeight()
	{
		int height = TextRenderer.getHeight() + 2;
		if( menu == 13 )
		{
			height = Resources.worldImages[ 0 ].height;
		}
		return height + 14 + 2;
	}

	/** Draws a triangle of horizontal lines growing by one pixel each side per row; negative steps draw upwards. */
	public static void drawTriangle( Graphics graphics, int x, int y, int steps, int color )
	{
		// Example: steps 3 draws widths 1, 3 and 5 on rows y, y+1 and y+2, with the apex at y;
		// steps -3 draws the same widths on y, y-1 and y-2; steps 0 draws nothing.
		int halfWidth = 0;
		graphics.setColor( color );
		while( steps != 0 )
		{
			graphics.fillRect( x - halfWidth, y, halfWidth * 2 + 1, 1 );
			halfWidth++;
			if( steps > 0 )
			{
				steps--;
				y++;
				continue;
			}
			steps++;
			y--;
		}
	}

	/**
	 * Special screens draw their own content and return. Other menus draw a background (the game
	 * if paused, else the header), then the title, soft keys and visible rows with scroll arrows.
	 */
	public static void paint( Graphics graphics )
	{
		painted = true;
		boolean gameBehind = false;
		switch( menu )
		{
			case 0:
				return;
			case 45:
				Resources.drawHeader( graphics );
				// The soft key labels swap corners when GameScreen.softKeysSwapped is set.
				TextRenderer.drawText( graphics, Resources.white, ResourceManager.getChars( 1644102036 ), GameScreen.softKeysSwapped ? 0 : Game.screenWidth, Game.screenHeight, GameScreen.softKeysSwapped ? 36 : 40 );
				if( Game.demoMode == 2 )
				{
					TextRenderer.drawText( graphics, Resources.white, ResourceManager.getChars( 1644102038 ), GameScreen.softKeysSwapped ? Game.screenWidth : 0, Game.screenHeight, GameScreen.softKeysSwapped ? 40 : 36 );
				}
				break;
			case 100:
				Resources.drawHeader( graphics );
				return;
			case 103:
				Resources.drawTitle( graphics );
				if( Game.demoEnabled )
				{
					TextRenderer.drawText( graphics, Resources.white, ResourceManager.getChars( 1644102030 ), Game.screenWidth >> 1, Game.screenHeight - TextRenderer.getHeight() >> 1, 17 );
				}
				// Blinking "press a key" text, wrapped at spaces when too wide
				if( Game.tickCount % 16 <= 8 )
				{
					char[] prompt;
					if( TextRenderer.measureText( prompt = ResourceManager.getChars( 1644102031 ) ) <= Game.screenWidth )
					{
						TextRenderer.drawText( graphics, Resources.white, prompt, Game.screenWidth >> 1, Game.screenHeight * 3 / 4, 17 );
						return;
					}
					try
					{
						Vector lines = new Vector();
						String text = new String( prompt );
						int lastSpace = 0;
						int lineStart = 0;
						// Greedy wrap: lastSpace is the last space at which the line still fit and
						// lineStart is where the current line begins. When the text up to the next
						// space is too wide the line ends at lastSpace; a single word that is too
						// wide becomes its own line.
						while( true )
						{
							int space;
							if( ( space = text.indexOf( " ", lastSpace + 1 ) ) < 0 )
							{
								char[] rest;
								// After the last space, the rest is split once more at lastSpace
								// if it is still too wide.
								if( TextRenderer.measureText( rest = text.substring( lineStart ).trim().toCharArray() ) > Game.screenWidth && lastSpace != lineStart )
								{
									lines.addElement( text.substring( lineStart, lastSpace ).trim().toCharArray() );
									lines.addElement( text.substring( lastSpace ).trim().toCharArray() );
								}
								else
								{
									lines.addElement( rest );
								}
								// Lines start three quarters of the way down, moved up as needed
								// so every line ends above the bottom edge.
								int y = Math.min( Game.screenHeight * 3 / 4, Game.screenHeight - TextRenderer.getHeight() * lines.size() - 2 );
								int line = 0;
								while( line < lines.size() )
								{
									char[] lineText = (char[]) lines.elementAt( line );
									TextRenderer.drawText( graphics, Resources.white, lineText, Game.screenWidth >> 1, y, 17 );
									line++;
									y += TextRenderer.getHeight();
								}
								lines.removeAllElements();
								return;
							}
							char[] part;
							if( TextRenderer.measureText( part = text.substring( lineStart, space ).trim().toCharArray() ) >= Game.screenWidth )
							{
								if( lastSpace <= lineStart )
								{
									lines.addElement( part );
									lastSpace = space;
									lineStart = space;
									continue;
								}
								lines.addElement( text.substring( lineStart, lastSpace ).trim().toCharArray() );
								lineStart = lastSpace;
								continue;
							}
							lastSpace = space;
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
						return;
					}
				}
				return;
			case 104:
				ScreenFill.fillScreen( graphics, 16777215 );
				Resources.introImage.drawAnchored( graphics, Game.screenWidth / 2, Game.screenHeight / 2, 3 );
				return;
			case 105:
				Transition.render( graphics );
				return;
			case 106:
			case 110:
				ScreenFill.fillScreen( graphics, 0 );
				break;
			case 107:
				Resources.drawHeader( graphics );
				break;
			case 108:
				Resources.drawHeader( graphics );
				TextRenderer.drawText( graphics, Resources.white, Game.leftSoftKey, GameScreen.softKeysSwapped ? Game.screenWidth : 0, Game.screenHeight, GameScreen.softKeysSwapped ? 40 : 36 );
				TextRenderer.drawText( graphics, Resources.white, Game.rightSoftKey, GameScreen.softKeysSwapped ? 0 : Game.screenWidth, Game.screenHeight, GameScreen.softKeysSwapped ? 36 : 40 );
				break;
			default:
				// Menus opened from the pause menu draw the level behind them, and the title then
				// gets a box.
				if( isInGame() )
				{
					LevelData.paint( graphics );
					gameBehind = true;
					break;
				}
				Resources.drawHeader( graphics );
				break;
		}
		int rowHeight = itemHeight();
		if( titleId != 0 )
		{
			if( gameBehind )
			{
				int boxWidth = maxItemWidth + 14;
				Resources.drawButton( graphics, ( Game.screenWidth - boxWidth ) / 2, titleY - 7 - 1, boxWidth, rowHeight - 2, false, -1, 2633109 );
			}
			TextRenderer.drawText( graphics, Resources.white, ResourceManager.getChars( titleId ), Game.screenWidth / 2, titleY, 17 );
		}
		Game.drawSoftKeyLabels( graphics, Resources.softKeyImage, 0 );
		if( menu != 15 )
		{
			if( menu == 16 )
			{
				return;
			}
			// Rows are centered in the list area. Example: listTop 132, listBottom 312, rowHeight
			// 34 and 3 rows give y = (444 - 102) / 2 = 171.
			int rows = Math.min( visibleItems, itemCount );
			int y = ( listTop + listBottom - rowHeight * rows ) / 2;
			if( itemCount > 0 )
			{
				Resources.upArrow.drawAnchored( graphics, Game.screenWidth / 2, y - 2, 33 );
				Resources.downArrow.drawAnchored( graphics, Game.screenWidth / 2, y + rowHeight * rows, 17 );
				int boxWidth = maxItemWidth + 14;
				int boxX = ( Game.screenWidth - boxWidth ) / 2;
				// The blink phase advances every 200 ms after the selection changes, because
				// elapsed is reset on each move.
				int blink = elapsed / 200;
				for( int row = 0; row < rows; row++ )
				{
					// The modulo keeps the index inside the list; scrollOffset + row stays below
					// itemCount anyway.
					int index = ( scrollOffset + row ) % itemCount;
					// World rows pass -1 as their colour; promo items that are not selected get
					// their own colour.
					int color = index == selection ? 15484444 : 4475588;
					if( menu == 13 )
					{
						color = -1;
					}
					if( Game.upsellChars != null && menu == 1 && index != selection && ( itemActions[ index ] == -3 || itemActions[ index ] == 1102 ) )
					{
						color = 15218487;
					}
					Resources.drawButton( graphics, boxX, y, boxWidth, rowHeight - 2, index == selection, blink, color );
					if( menu == 13 )
					{
						Resources.worldImages[ index ].draw( graphics, boxX + 7, y + 7 );
						if( itemActions[ index ] == 17 )
						{
							Resources.worldLockImage.drawAnchored( graphics, boxX + boxWidth / 2, y + ( rowHeight - 2 ) / 2, 3 );
						}
						// Names for the five worlds, indexed like the rows initMenu built.
						String[] worldNames = new String[ 5 ];
						worldNames[ 0 ] = new String( ResourceManager.getChars( 1644101992 ) );
						worldNames[ 1 ] = new String( ResourceManager.getChars( 1644101993 ) );
						worldNames[ 2 ] = new String( ResourceManager.getChars( 1644101994 ) );
						worldNames[ 3 ] = new String( ResourceManager.getChars( 1644101995 ) );
						worldNames[ 4 ] = new String( ResourceManager.getChars( 1644101996 ) );
						TextRenderer.drawString( graphics, Resources.white, worldNames[ index ], ( Game.screenWidth - Resources.worldImages[ index ].width ) / 2 + 5, y + ( rowHeight - 2 ) - 8, 36 );
					}
					else
					{
						// Promo items blink
						if( itemActions[ index ] != 1102 && itemActions[ index ] != -3 || Game.tickCount % 14 < 7 )
						{
							TextRenderer.drawText( graphics, Resources.white, itemTexts[ index ], Game.screenWidth / 2, y + 7 + 1, 17 );
						}
						switch( itemActions[ index ] )
						{
							// Level rows with action 13 map back to a level through levelAtIndex
							// for the completion mark; locked rows get a lock on the left, for
							// which initMenu added width.
							case 13:
								if( Progress.hasStar( levelAtIndex( index ) ) )
								{
									Resources.completedImage.drawAnchored( graphics, boxX + boxWidth - 4, y + ( rowHeight - 2 ) / 2, 10 );
								}
								break;
							case 17:
								Resources.lockImage.drawAnchored( graphics, boxX + 7 + 4, y + ( rowHeight - 2 ) / 2, 6 );
								break;
							default:
								break;
						}
					}
					y += rowHeight;
				}
			}
		}
	}

	/**
	 * Rebuilds the items after a toggle while keeping the selection, since initMenu leaves it
	 * alone for these menus; elapsed becomes 500, so the blink phase starts at 2 instead of 0.
	 */
	private static void refreshMenu()
	{
		initMenu();
		elapsed = 500;
	}
}
