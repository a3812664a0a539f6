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
	public static char[][] nBuffer;
	/** Action value of each item of the current menu. */
	public static int[] nBufferMI;
	public static int menu;
	public static int selection;
	public static int pendingMenu;
	public static int pendingSelection;
	public static int pendingScroll;
	public static int titleId;
	public static int maxItemWidth;
	public static int visibleItems;
	public static int titleY;
	public static int listTop;
	public static int listBottom;
	public static int scrollOffset;
	/** Time since the selection last changed. */
	public static int elapsed;
	public static boolean painted;
	/** Action used when OK is pressed without a selectable item. */
	public static int nextOK;
	/** Action used when back is pressed. */
	public static int nextCancel;
	public static int aMenuItems;
	public static int stackDepth;
	/** Whether left/right change the selected item. */
	public static boolean hasToggles;
	/** Digits typed for a cheat code, -1 when not listening. */
	public static int cheatInput;
	public static String sessionSummary;
	public static boolean flagged;
	public static String[] languageNames;
	public static boolean summaryShown;

	static
	{
		int[] titleIds = { 1644101965, 1644101966, 1644101967, 1644101968 };
		stackMenus = new int[ 5 ];
		stackSelections = new int[ 5 ];
		stackScrolls = new int[ 5 ];
		menu = 0;
		pendingMenu = 0;
		sessionSummary = "";
		flagged = false;
		init_ReferencedArrays();
		languageNames = new String[]{ "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS" };
		int[] languageIds = { 0, 1, 2, 3, 4, 5 };
		summaryShown = false;
	}

	private static void init_ReferencedArrays()
	{
		nBuffer = new char[ 13 ][ 30 ];
		nBufferMI = new int[ 13 ];
	}

	private static void menu_writeTextItem( char[] str, int length, char[] rightAlignedSection, int actionValue )
	{
		// Determine length
		if( length == -1 )
		{
			length = TextBuilder.length( str );
		}

		// Copy string into buffer
		char[] s = nBuffer[ aMenuItems ];
		// Copies only the text; the terminating zero is written separately, so a text item needs
		// length + 1 of the 30 chars in its buffer row.
		System.arraycopy( str, 0, s, 0, length );

		// End buffer with terminating character
		s[ length ] = 0;

		// Right aligned segment?
		if( rightAlignedSection != null )
		{
			// Determine remaining length
			int rAligned_length = TextBuilder.length( rightAlignedSection );

			// Write tags
			s[ length++ ] = ' ';
			s[ length++ ] = ' ';
			s[ length++ ] = '<';
			s[ length++ ] = ' ';
			//
			System.arraycopy( rightAlignedSection, 0, s, length, rAligned_length );
			//
			length += rAligned_length;
			s[ length++ ] = ' ';
			s[ length++ ] = '>';
			s[ length ] = 0;
		}

		// aMenuItems counts rows and advances here, so a menu can add at most 13 items before
		// nBuffer and nBufferMI overflow.
		nBufferMI[ aMenuItems++ ] = actionValue;
	}

	private static void addItem( int textId, int action )
	{
		// Passing -1 makes menu_writeTextItem measure the text itself.
		menu_writeTextItem( Texts.get( textId ), -1, null, action );
	}

	private static void addItem( int textId, char[] value, int action )
	{
		menu_writeTextItem( Texts.get( textId ), -1, value, action );
	}

	private static void addItem( char[] text, int action )
	{
		menu_writeTextItem( text, -1, null, action );
	}

	/**
	 * Applies a pending change first, so the menu saved on the stack is the one really on screen.
	 * The stack holds 5 entries, so nesting is limited to 5 levels.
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
		// A pending pause menu also counts, so a frame drawn before initMenu runs still shows the
		// game behind it.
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
	 * Leaves one saved entry and pops it, which makes the bottom of the stack pending. Nothing
	 * happens when the stack is already empty.
	 */
	private static void popToRoot()
	{
		if( stackDepth > 0 )
		{
			stackDepth = 1;
			popMenu();
		}
	}

	private static void popMenus( int count )
	{
		// Drops count - 1 entries and pops one more, so count menus close in total; with count 2
		// the menu two levels down becomes pending.
		stackDepth -= count - 1;
		popMenu();
	}

	private static void popMenu()
	{
		// A pending menu is made current before its parent is restored, so a push/pop pair in one
		// frame leaves the stack balanced.
		applyPending();
		stackDepth--;
		// The change is only pending; update() applies it and rebuilds the items at the start of
		// the next frame.
		setPending( stackMenus[ stackDepth ], stackSelections[ stackDepth ], stackScrolls[ stackDepth ] );
	}

	public static void setMenu( int newMenu )
	{
		// A new menu always starts at its first item with no scroll.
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
		Popup.visible = false;
		Game.menuShown = true;
		painted = false;
		aMenuItems = 0;
		elapsed = 0;
		titleId = 0;
		hasToggles = false;
		// Action 1 goes back one level, or opens the quit prompt at the root, so this is the
		// default for OK and back.
		nextOK = 1;
		nextCancel = 1;
		TextBuilder.clear();
		// Soft key layout passed to GameCanvas.setSoftKeys; cases change it for popups and
		// full-screen menus.
		int softKeys = 3;
		switch( menu )
		{
			case 1:
			{
				cheatInput = -1;
				titleId = 1644101899;
				if( GameCanvas.trialMode )
				{
					addItem( 1644102028, GameCanvas.purchaseType == 1 ? 1107 : 42 );
					addItem( 1644102029, 1108 );
				}
				// The promo item is added here while the trial buttons exist, otherwise further
				// down. The second check at the end of the list only runs when this one did not.
				boolean promoAdded = false;
				if( GameCanvas.promoTitle != null )
				{
					promoAdded = true;
					// With no URL the item opens menu 102 (1102 - 1000); with a URL it uses action
					// -3, which opens the URL and exits.
					if( GameCanvas.promoUrl.equals( "" ) )
					{
						addItem( GameCanvas.promoTitle, 1102 );
					}
					else
					{
						addItem( GameCanvas.promoTitle, -3 );
					}
				}
				if( !GameCanvas.trialMode )
				{
					// A saved game opens menu 10 to ask continue or new game; without one, menu 13
					// (world list) opens directly.
					if( Progress.savedGame )
					{
						addItem( 1644101902, 1010 );
					}
					else
					{
						addItem( 1644101902, 1013 );
					}
					if( Progress.isModeSelectUnlocked() )
					{
						addItem( 1644101915, 1011 );
					}
				}
				if( GameCanvas.promoTitle != null && !promoAdded )
				{
					if( GameCanvas.promoUrl.equals( "" ) )
					{
						addItem( GameCanvas.promoTitle, 1102 );
					}
					else
					{
						addItem( GameCanvas.promoTitle, -3 );
					}
				}
				if( !GameCanvas.settingsHidden )
				{
					addItem( 1644101903, 1004 );
				}
				addItem( 1644101904, 1017 );
				addItem( 1644101913, 1008 );
				addItem( 1644101905, 1 );
				break;
			}
			case 2:
				Popup.show( Texts.get( 1644101905 ), Texts.get( 1644101937 ), 2 );
				nextOK = 2;
				break;
			case 3:
				titleId = 1644101906;
				addItem( 1644101907, 6 );
				if( !GameCanvas.settingsHidden )
				{
					addItem( 1644101903, 1009 );
				}
				addItem( 1644101904, 1017 );
				addItem( 1644101899, 1005 );
				nextCancel = 6;
				break;
			// 4 is the settings menu from the main menu and 9 the one from the pause menu; only 4
			// offers the reset item.
			case 4:
			case 9:
				titleId = 1644101903;
				hasToggles = true;
				// The value shows on the right; left and right re-run action 7 or 8 through
				// hasToggles to flip it.
				addItem( 1644101909, Texts.get( Options.musicEnabled ? 1644101897 : 1644101898 ), 7 );
				if( !GameCanvas.vibrationUnsupported )
				{
					addItem( 1644101910, Texts.get( Options.vibrationEnabled ? 1644101897 : 1644101898 ), 8 );
				}
				// Reset is only offered outside the game, so progress cannot be wiped during a
				// level.
				if( menu == 4 )
				{
					addItem( 1644101911, 1006 );
				}
				hasToggles = true;
				break;
			case 5:
				Popup.show( Texts.get( 1644101912 ), Texts.get( 1644101938 ), 2 );
				nextOK = 3;
				break;
			case 6:
				Popup.show( Texts.get( 1644101911 ), Texts.get( 1644101940 ), 2 );
				nextOK = 5;
				break;
			case 7:
				Popup.show( Texts.get( 1644101895 ), Texts.get( 1644101941 ), 1 );
				break;
			case 8:
				TextBuilder.append( "Super Breakout" );
				TextBuilder.append( '\n' );
				TextBuilder.appendText( 1644101969 );
				TextBuilder.append( ' ' );
				TextBuilder.append( GameCanvas.version );
				TextBuilder.append( '\n' );
				TextBuilder.appendText( 1644101970 );
				Popup.show( Texts.get( 1644101913 ), TextBuilder.buffer, 0 );
				softKeys = 2;
				break;
			case 10:
				titleId = 1644101902;
				addItem( 1644101900, GameCanvas.trialMode ? 1042 : 4 );
				addItem( 1644101901, GameCanvas.trialMode ? 16 : 1021 );
				break;
			case 11:
				titleId = 1644101915;
				if( GameCanvas.trialMode )
				{
					trialOrigin = 2;
				}
				addItem( 1644101916, 15 );
				addItem( 1644101917, GameCanvas.trialMode ? 1042 : 15 );
				addItem( 1644101918, GameCanvas.trialMode ? 1042 : 15 );
				break;
			case 12:
				titleId = 1644101915;
				addItem( 1644101919, GameCanvas.trialMode ? 1043 : 9 );
				addItem( 1644101920, GameCanvas.trialMode ? 1042 : 10 );
				addItem( 1644101921, GameCanvas.trialMode ? 1042 : 11 );
				addItem( 1644101922, GameCanvas.trialMode ? 1042 : 12 );
				break;
			case 13:
				titleId = 1644101923;
				// Always 5 worlds, matching the 5 world names and icons that paint() uses.
				for( int world = 0; world < 5; world++ )
				{
					TextBuilder.clear();
					TextBuilder.appendText( 1644101925 );
					TextBuilder.append( ' ' );
					TextBuilder.appendNumber( world + 1 );
					if( Progress.isWorldUnlocked( world ) )
					{
						addItem( TextBuilder.buffer, 14 );
						// Leaves the last unlocked world selected, unless every world is unlocked,
						// in which case the selection stays as given.
						if( !Progress.allUnlocked() )
						{
							selection = world;
						}
					}
					else
					{
						addItem( TextBuilder.buffer, 17 );
					}
				}
				break;
			case 14:
			{
				if( GameCanvas.trialMode )
				{
					trialOrigin = 1;
				}
				titleId = 1644101924;
				// List every level of the current world
				int level = Game.level;
				int world = Levels.worldOf( level );
				int end = Levels.firstLevelOf( world + 1 );
				for( ; level < end; level++ )
				{
					int levelType = Levels.levelType( level );
					TextBuilder.clear();
					switch( levelType )
					{
						case 0:
							TextBuilder.appendText( 1644101926 );
							TextBuilder.append( ' ' );
							TextBuilder.appendNumber( Levels.levelNumber( level ) + 1 );
							break;
						case 2:
						case 3:
						case 4:
							TextBuilder.appendText( 1644101929 );
							TextBuilder.append( ' ' );
							// Types 2 to 4 are numbered 1 to 3 by their type.
							TextBuilder.appendNumber( levelType - 2 + 1 );
							break;
						default:
							break;
					}
					// Type 1 levels get no row; levelAtIndex skips the same levels to turn a row
					// back into a level.
					if( levelType != 1 )
					{
						boolean unlocked = Progress.isLevelUnlocked( level );
						// In trial mode only the first two levels can be played.
						if( GameCanvas.trialMode && level > 1 )
						{
							unlocked = false;
						}
						if( unlocked && !Progress.allUnlocked() )
						{
							selection = aMenuItems;
						}
						// Trial levels go to prompt 43 first, which then starts them with action
						// 13 because trialOrigin is 1.
						addItem( TextBuilder.buffer, unlocked ? GameCanvas.trialMode ? 1043 : 13 : 17 );
					}
				}
				break;
			}
			case 16:
				// Falls into case 15 on purpose so both get the same soft keys.
				selection = Game.getMenuSelection();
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
				Popup.show( Texts.get( 1644101987 ), Texts.get( 1644101988 ), 0 );
				softKeys = 2;
				break;
			case 19:
				Popup.show( Texts.get( 1644101989 ), Texts.get( 1644101990 ), 0 );
				softKeys = 2;
				break;
			case 20:
			{
				boolean first = true;
				TextBuilder.clear();
				for( int i = 0; i < Game.hintTexts.length; i++ )
				{
					if( Game.hintTexts[ i ] != 0 )
					{
						if( !first )
						{
							TextBuilder.append( "\n\n" );
						}
						TextBuilder.appendText( Game.hintTexts[ i ] );
						first = false;
					}
				}
				Popup.show( Texts.get( 1644101986 ), TextBuilder.buffer, 0 );
				softKeys = 2;
				break;
			}
			case 21:
				Popup.show( Texts.get( 1644101901 ), Texts.get( 1644101939 ), 2 );
				nextOK = 16;
				break;
			case 22:
				Popup.show( null, Texts.get( 1644101933 ), 1 );
				break;
			case 23:
				Popup.show( null, Texts.get( 1644101934 ), 1 );
				break;
			case 24:
				Popup.show( null, Texts.get( 1644101935 ), 1 );
				break;
			case 25:
				Popup.show( null, Texts.get( 1644101936 ), 1 );
				break;
			case 40:
				nextOK = 40;
				Popup.show( GameCanvas.onlineTitle, GameCanvas.onlineQuestion, 2 );
				break;
			case 41:
				nextCancel = 41;
				Popup.show( GameCanvas.onlineTitle, GameCanvas.onlineMessage, 0 );
				softKeys = 2;
				break;
			case 42:
				GameCanvas.trialText = Texts.get( 1644102033 );
				Popup.show( null, GameCanvas.trialText, 0 );
				softKeys = 2;
				break;
			case 43:
				// With no plays left the prompt turns into a buy prompt; OK opens the store (1041
				// pushes menu 41) or the online page (40).
				if( GameCanvas.trialRemaining <= 0 && GameCanvas.trialState != 0 )
				{
					nextOK = GameCanvas.promoUrl.equals( "" ) ? 1041 : 40;
					nextCancel = 41;
					Popup.show( GameCanvas.buyTitle, GameCanvas.buyText, 2 );
					break;
				}
				// OK starts either the selected level (13) or the first mode (9), depending on
				// which list opened the prompt.
				if( trialOrigin == 1 )
				{
					nextOK = 13;
				}
				else
				{
					nextOK = 9;
				}
				Popup.show( null, TextBuilder.format( String.valueOf( GameCanvas.remainingFormat ), new String[]{ Integer.toString( GameCanvas.trialRemaining ) } ).toCharArray(), 2 );
				break;
			case 45:
			{
				softKeys = 0;
				Texts.get( 1644102036 );
				GameCanvas.buyTitle = Texts.get( 1644102040 );
				summaryShown = true;
				if( GameCanvas.purchaseType == 1 )
				{
					GameCanvas.buyText = Texts.get( 1644102032 );
					Popup.show( GameCanvas.buyTitle, GameCanvas.buyText, 0 );
				}
				if( GameCanvas.purchaseType == 2 )
				{
					nextOK = -3;
					GameCanvas.buyText = Texts.get( 1644102033 );
					Popup.show( GameCanvas.buyTitle, GameCanvas.buyText, 0 );
					Texts.get( 1644102038 );
				}
				break;
			}
			case 100:
				Popup.show( Texts.get( 1644102022 ), Texts.get( 1644102021 ), 0 );
				Popup.waiting = true;
				nextOK = 0;
				nextCancel = 0;
				softKeys = 0;
				break;
			case 101:
				Popup.show( GameCanvas.promoTitle, Texts.get( 0 ), 2 );
				nextOK = -3;
				break;
			case 102:
				Popup.show( GameCanvas.promoTitle, Texts.get( 570360068 ), 0 );
				softKeys = 2;
				break;
			case 103:
				softKeys = 0;
				break;
			case 104:
				softKeys = 0;
				break;
			case 105:
				Resources.playSound( 721814010 );
				Resources.preload();
				Intro.start();
				softKeys = 0;
				break;
			case 106:
				Popup.show( Texts.get( 1644102026 ), Texts.get( 1644102027 ), 2 );
				nextCancel = -2;
				nextOK = -1;
				softKeys = 1;
				break;
			case 107:
			{
				char[] text = GameCanvas.purchaseType == 1 ? Texts.get( 1644102032 ) : Texts.get( 1644102033 );
				Popup.show( Texts.get( 1644102028 ), text, 0 );
				softKeys = 2;
				break;
			}
			case 108:
			{
				softKeys = 0;
				GameCanvas.leftSoftKey = Texts.get( 1644102039 );
				GameCanvas.rightSoftKey = Texts.get( 1644102037 );
				String timeText = TextBuilder.replace( String.valueOf( Texts.get( 1644102034 ) ), "%0s", String.valueOf( GameCanvas.playTime / 1000 ) );
				String scoreText = TextBuilder.replace( String.valueOf( Texts.get( 1644102035 ) ), "%0s", String.valueOf( GameCanvas.sessionScore ) );
				sessionSummary = new StringBuffer().append( timeText ).append( scoreText ).toString();
				summaryShown = true;
				Popup.show( Texts.get( 1644102030 ), sessionSummary.toCharArray(), 0 );
				break;
			}
			case 110:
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
		// World rows are as wide as the world icon, not their text; the 8 in the other branch is
		// padding.
		if( menu == 13 )
		{
			maxItemWidth = Math.max( maxItemWidth, Resources.worldIcons[ 0 ].width );
		}
		else
		{
			for( int i = 0; i < aMenuItems; i++ )
			{
				maxItemWidth = Math.max( maxItemWidth, TextRenderer.stringWidth( nBuffer[ i ] ) + 8 );
			}
		}
		if( menu == 14 )
		{
			// Room for the lock and completion icons on both sides
			maxItemWidth += ( Resources.lockIcon.width + 4 ) * 2;
		}
		if( titleId != 0 )
		{
			maxItemWidth = Math.max( maxItemWidth, TextRenderer.stringWidth( Texts.get( titleId ) ) + 8 );
		}
		titleY = GameCanvas.height / 3;
		if( menu == 110 )
		{
			titleY = 0;
		}
		// The list starts under the title line, a 2 pixel gap and the up arrow, and ends above the
		// down arrow.
		listTop = titleY + TextRenderer.lineHeight() + 2 + Resources.arrowUp.height;
		listBottom = GameCanvas.height - Resources.arrowDown.height;
		// Whole rows only; e.g. 200 pixels with 34 pixel rows gives 5 visible rows.
		visibleItems = ( listBottom - listTop ) / itemHeight();
		updateScroll();
		GameCanvas.setSoftKeys( softKeys );
	}

	/** Makes the pending menu current, if there is one. */
	public static boolean applyPending()
	{
		// Menu id 0 means nothing is pending, so no menu can use id 0.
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
		int level = Levels.firstLevelOf( Levels.worldOf( Game.level ) );
		// Each step moves to the next level and then past any type-1 levels, matching the rows
		// built for menu 14.
		for( ; index > 0; index-- )
		{
			level++;
			for( ; Levels.levelType( level ) == 1; level++ )
			{
			}
		}
		return level;
	}

	private static void startFirstLevel()
	{
		if( GameCanvas.trialMode )
		{
			Popup.visible = false;
			GameCanvas.resetTrial();
			// In trial mode this call comes from the trial prompt; popping it and taking its saved
			// selection restores the level list row.
			popMenu();
			selection = pendingSelection;
		}
		Game.level = levelAtIndex( 0 );
		popToRoot();
		Game.start( 4 );
		GameCanvas.setState( 2 );
	}

	public static void update( int delta ) throws IOException
	{
		int action = 0;
		int direction = 0;
		elapsed += delta;
		// Applied at the start of the frame so a menu change made in the previous frame's action
		// is built before input is read.
		if( applyPending() )
		{
			initMenu();
		}
		if( Popup.visible )
		{
			Popup.update( delta );
		}
		switch( menu )
		{
			case 1:
			{
				// This key starts a cheat code; the digits typed after it make up a number.
				if( ( GameCanvas.keysPressed & 0x200 ) != 0 )
				{
					cheatInput = 0;
					break;
				}
				int digitKey;
				if( cheatInput != -1 && ( digitKey = GameCanvas.keysPressed & 0x1ff800 ) != 0 )
				{
					// Each digit shifts the code one decimal place.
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
					// The code is checked once it has four digits; a match toggles that cheat's
					// bit, and listening stops either way.
					if( cheatInput >= 1000 )
					{
						for( int i = 0; i < Game.cheatCodes.length; i++ )
						{
							if( cheatInput == Game.cheatCodes[ i ] )
							{
								Game.cheatFlags ^= 1 << i;
								Resources.playSound( ( Game.cheatFlags & 1 << i ) != 0 ? 721814014 : 721814016 );
							}
						}
						cheatInput = -1;
					}
				}
				break;
			}
			case 15:
			case 16:
				// These menus handle no input here.
				return;
			case 45:
				if( ( GameCanvas.keysPressed & 0x400000 ) != 0 )
				{
					GameCanvas.openUrl( GameCanvas.buyUrl );
					GameCanvas.setState( 3 );
				}
				if( ( GameCanvas.keysPressed & 0x200000 ) != 0 )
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
					Resources.loadGraphics();
					Resources.loadFonts();
					Texts.load();
					Resources.loadMenuGraphics();
					Texts.prepare();
					GameCanvas.init();
					if( GameCanvas.trialMode )
					{
						GameCanvas.initTrial();
					}
					Resources.playSound( 721814017 );
					setMenu( 1 );
					return;
				}
				return;
			case 103:
				if( GameCanvas.keysPressed != 0 )
				{
					setMenu( 100 );
					return;
				}
				return;
			case 104:
				// The logo stays for 2500 ms unless a key is pressed.
				if( elapsed < 2500 && GameCanvas.keysPressed == 0 )
				{
					return;
				}
				setMenu( 103 );
				return;
			case 105:
			{
				Intro.update( delta );
				if( Intro.isFinished() )
				{
					setMenu( 104 );
				}
				return;
			}
			case 108:
				if( ( GameCanvas.keysPressed & 0x400000 ) == 0 && ( GameCanvas.keysPressed & 0x10 ) == 0 )
				{
					if( ( GameCanvas.keysPressed & 0x2200000 ) != 0 )
					{
						GameCanvas.setState( 3 );
						return;
					}
					return;
				}
				startFirstLevel();
				return;
			default:
				break;
		}
		if( ( GameCanvas.keysPressed & 0x100 ) != 0 )
		{
			if( !Popup.visible && aMenuItems > 0 )
			{
				// Adding aMenuItems - 1 moves up with wrap-around and never gives a negative
				// index.
				selection = ( selection + aMenuItems - 1 ) % aMenuItems;
				elapsed = 0;
			}
		}
		else if( ( GameCanvas.keysPressed & 0x80 ) != 0 )
		{
			if( !Popup.visible && aMenuItems > 0 )
			{
				selection = ( selection + 1 ) % aMenuItems;
				elapsed = 0;
			}
		}
		else if( ( GameCanvas.keysPressed & 0x400010 ) != 0 && GameCanvas.lastKeyCode != -1 )
		{
			if( aMenuItems > 0 && !Popup.visible )
			{
				action = nBufferMI[ selection ];
			}
			else
			{
				action = nextOK;
				// In a two-button popup the second button acts as cancel.
				if( Popup.buttons == 2 && Popup.selected == 1 )
				{
					action = nextCancel;
				}
			}
		}
		else if( ( GameCanvas.keysPressed & 0x40 ) != 0 && hasToggles )
		{
			direction = -1;
			action = nBufferMI[ selection ];
		}
		else if( ( GameCanvas.keysPressed & 0x20 ) != 0 && hasToggles )
		{
			direction = 1;
			action = nBufferMI[ selection ];
		}
		else if( ( GameCanvas.keysPressed & 0x2200000 ) != 0 && menu != 106 )
		{
			action = nextCancel;
		}
		// Runs after the selection moves so the selected row stays on screen.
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
				GameCanvas.openUrl( GameCanvas.promoUrl );
				GameCanvas.exit();
				return;
			case -2:
				Options.enableSound( false );
				setMenu( 105 );
				return;
			case -1:
				Options.enableSound( true );
				setMenu( 105 );
				return;
			case 1:
				// Back at the root opens the quit prompt instead of popping an empty stack.
				if( stackDepth == 0 )
				{
					pushMenu( 2 );
					return;
				}
				popMenu();
				return;
			case 2:
				GameCanvas.setState( 3 );
				return;
			case 3:
				if( Game.state == 4 )
				{
					Game.finish( true );
				}
				// Closes the confirmation and the pause menu together.
				popMenus( 2 );
				Resources.unloadGame();
				if( GameCanvas.trialMode )
				{
					pushMenu( 45 );
					return;
				}
				break;
			case 4:
				popToRoot();
				Game.continueGame();
				GameCanvas.setState( 2 );
				return;
			case 5:
				if( Progress.isModeSelectUnlocked() )
				{
					// The prompt sits two levels above the main menu, and the selection there
					// moves up by one item to match the list after the reset.
					stackSelections[ stackDepth - 2 ]--;
				}
				GameCanvas.resetProgress();
				GameCanvas.save();
				setMenu( 7 );
				return;
			case 6:
				popMenu();
				Game.restart();
				GameCanvas.setState( 2 );
				return;
			case 7:
				Options.musicEnabled = !Options.musicEnabled;
				if( Options.musicEnabled )
				{
					Resources.playSound( 721814016 );
				}
				else
				{
					Resources.stopMusic();
				}
				refreshMenu();
				GameCanvas.save();
				return;
			case 8:
				Options.vibrationEnabled = !Options.vibrationEnabled;
				if( Options.vibrationEnabled )
				{
					Options.stopVibration();
					Options.vibrate( 200 );
				}
				else
				{
					Options.stopVibration();
				}
				refreshMenu();
				GameCanvas.save();
				return;
			case 9:
				if( GameCanvas.trialMode )
				{
					Popup.visible = false;
					GameCanvas.resetTrial();
				}
				popToRoot();
				Game.start( 0 );
				GameCanvas.setState( 2 );
				return;
			case 10:
				popToRoot();
				Game.start( 1 );
				GameCanvas.setState( 2 );
				return;
			case 11:
				popToRoot();
				Game.start( 2 );
				GameCanvas.setState( 2 );
				return;
			case 12:
				popToRoot();
				Game.start( 3 );
				GameCanvas.setState( 2 );
				return;
			case 13:
				if( GameCanvas.trialMode )
				{
					Popup.visible = false;
					GameCanvas.resetTrial();
					popMenu();
					selection = pendingSelection;
				}
				Game.level = levelAtIndex( selection );
				popToRoot();
				Game.start( 4 );
				GameCanvas.setState( 2 );
				return;
			case 14:
				// In the world list the row index is the world number.
				Game.level = Levels.firstLevelOf( selection );
				pushMenu( 14 );
				return;
			case 15:
				// In the mode list the row index is the difficulty.
				Game.difficulty = selection;
				pushMenu( 12 );
				return;
			case 16:
				// The continue/new game prompt is replaced by the world list instead of being
				// stacked under it.
				popMenu();
				pushMenu( 13 );
				return;
			case 17:
				switch( menu )
				{
					case 13:
						// Row 4 is the last world, which has its own locked message.
						if( selection == 4 )
						{
							pushMenu( 23 );
							return;
						}
						pushMenu( 22 );
						return;
					case 14:
						// Locked rows from index 10 use the second message.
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
				GameCanvas.openUrl( new String( GameCanvas.onlineUrl ) );
				return;
			case 41:
				popToRoot();
				pushMenu( 1 );
				return;
			case 42:
				GameCanvas.openUrl( GameCanvas.buyUrl );
				GameCanvas.exit();
				return;
			case 100:
				// A language change drops loaded texts and fonts so they load again in the new
				// language before the sound prompt.
				GameCanvas.language = 0;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
				popToRoot();
				setMenu( 106 );
				return;
			case 101:
				GameCanvas.language = 1;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
				popToRoot();
				setMenu( 106 );
				return;
			case 102:
				GameCanvas.language = 2;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
				popToRoot();
				setMenu( 106 );
				return;
			case 103:
				GameCanvas.language = 3;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
				popToRoot();
				setMenu( 106 );
				return;
			case 104:
				GameCanvas.language = 4;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
				popToRoot();
				setMenu( 106 );
				return;
			case 105:
				GameCanvas.language = 5;
				Resources.textsLoaded = false;
				Resources.fontsLoaded = false;
				Resources.reset();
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
		if( selection < scrollOffset )
		{
			scrollOffset = selection;
		}
		if( selection >= scrollOffset + visibleItems )
		{
			scrollOffset = selection - visibleItems + 1;
		}
		// Scrolling never goes past the last full page, and is 0 when every item fits.
		scrollOffset = Math.min( scrollOffset, Math.max( 0, aMenuItems - visibleItems ) );
	}

	private static int itemHeight()
	{
		int height = TextRenderer.fontHeight() + 2;
		if( menu == 13 )
		{
			height = Resources.worldIcons[ 0 ].height;
		}
		// 14 pixels of box padding (7 above and below) plus 2 between rows.
		return height + 14 + 2;
	}

	/** Draws a triangle of horizontal lines growing by one pixel each side per row; negative steps draw upwards. */
	public static void drawTriangle( Graphics graphics, int x, int y, int steps, int color )
	{
		int halfWidth = 0;
		graphics.setColor( color );
		// steps is the row count; its sign picks down (+) or up (-), and 0 draws nothing.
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

	public static void paint( Graphics graphics )
	{
		// Tells update() the loading screen has been drawn at least once.
		painted = true;
		boolean gameBehind = false;
		switch( menu )
		{
			case 0:
				return;
			case 45:
				Resources.drawBackground( graphics );
				TextRenderer.drawString( graphics, Resources.font, Texts.get( 1644102036 ), Device.softKeysSwapped ? 0 : GameCanvas.width, GameCanvas.height, Device.softKeysSwapped ? 36 : 40 );
				if( GameCanvas.purchaseType == 2 )
				{
					TextRenderer.drawString( graphics, Resources.font, Texts.get( 1644102038 ), Device.softKeysSwapped ? GameCanvas.width : 0, GameCanvas.height, Device.softKeysSwapped ? 40 : 36 );
				}
				break;
			case 100:
				Resources.drawBackground( graphics );
				return;
			case 103:
				Resources.drawTitle( graphics );
				if( GameCanvas.trialMode )
				{
					TextRenderer.drawString( graphics, Resources.font, Texts.get( 1644102030 ), GameCanvas.width >> 1, GameCanvas.height - TextRenderer.lineHeight() >> 1, 17 );
				}
				// Blinking "press a key" text, wrapped at spaces when too wide
				if( GameCanvas.frameCounter % 16 <= 8 )
				{
					char[] prompt;
					if( TextRenderer.stringWidth( prompt = Texts.get( 1644102031 ) ) <= GameCanvas.width )
					{
						TextRenderer.drawString( graphics, Resources.font, prompt, GameCanvas.width >> 1, GameCanvas.height * 3 / 4, 17 );
						return;
					}
					try
					{
						Vector lines = new Vector();
						String text = new String( prompt );
						int lastSpace = 0;
						int lineStart = 0;
						while( true )
						{
							int space;
							// No space left: the rest of the text becomes the last line, split
							// once at the last space if it is still too wide.
							if( ( space = text.indexOf( " ", lastSpace + 1 ) ) < 0 )
							{
								char[] rest;
								if( TextRenderer.stringWidth( rest = text.substring( lineStart ).trim().toCharArray() ) > GameCanvas.width && lastSpace != lineStart )
								{
									lines.addElement( text.substring( lineStart, lastSpace ).trim().toCharArray() );
									lines.addElement( text.substring( lastSpace ).trim().toCharArray() );
								}
								else
								{
									lines.addElement( rest );
								}
								lines.size();
								// Starts at three quarters of the height, moved up so every line
								// fits above the bottom.
								int y = Math.min( GameCanvas.height * 3 / 4, GameCanvas.height - TextRenderer.lineHeight() * lines.size() - 2 );
								int line = 0;
								while( line < lines.size() )
								{
									char[] lineText = (char[]) lines.elementAt( line );
									TextRenderer.drawString( graphics, Resources.font, lineText, GameCanvas.width >> 1, y, 17 );
									line++;
									y += TextRenderer.lineHeight();
								}
								lines.removeAllElements();
								return;
							}
							char[] part;
							if( TextRenderer.stringWidth( part = text.substring( lineStart, space ).trim().toCharArray() ) >= GameCanvas.width )
							{
								// One word wider than the screen goes on a line of its own.
								if( lastSpace <= lineStart )
								{
									lines.addElement( part );
									lastSpace = space;
									lineStart = space;
									continue;
								}
								// Breaks at the last space that still fit; the same space is tried
								// again against the new line start.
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
				Backdrop.fill( graphics, 16777215 );
				Resources.logo.draw( graphics, GameCanvas.width / 2, GameCanvas.height / 2, 3 );
				return;
			case 105:
				Intro.paint( graphics );
				return;
			case 106:
			case 110:
				Backdrop.fill( graphics, 0 );
				break;
			case 107:
				Resources.drawBackground( graphics );
				break;
			case 108:
				Resources.drawBackground( graphics );
				TextRenderer.drawString( graphics, Resources.font, GameCanvas.leftSoftKey, Device.softKeysSwapped ? GameCanvas.width : 0, GameCanvas.height, Device.softKeysSwapped ? 40 : 36 );
				TextRenderer.drawString( graphics, Resources.font, GameCanvas.rightSoftKey, Device.softKeysSwapped ? 0 : GameCanvas.width, GameCanvas.height, Device.softKeysSwapped ? 36 : 40 );
				break;
			default:
				if( isInGame() )
				{
					Game.paint( graphics );
					gameBehind = true;
					break;
				}
				Resources.drawBackground( graphics );
				break;
		}
		int rowHeight = itemHeight();
		if( titleId != 0 )
		{
			if( gameBehind )
			{
				int boxWidth = maxItemWidth + 14;
				Resources.drawBox( graphics, ( GameCanvas.width - boxWidth ) / 2, titleY - 7 - 1, boxWidth, rowHeight - 2, false, -1, 2633109 );
			}
			TextRenderer.drawString( graphics, Resources.font, Texts.get( titleId ), GameCanvas.width / 2, titleY, 17 );
		}
		GameCanvas.drawSoftKeys( graphics, Resources.softKeyImage, 0 );
		if( menu != 15 )
		{
			if( menu == 16 )
			{
				return;
			}
			int rows = Math.min( visibleItems, aMenuItems );
			// The shown rows are centred between listTop and listBottom.
			int y = ( listTop + listBottom - rowHeight * rows ) / 2;
			if( aMenuItems > 0 )
			{
				Resources.arrowUp.draw( graphics, GameCanvas.width / 2, y - 2, 33 );
				Resources.arrowDown.draw( graphics, GameCanvas.width / 2, y + rowHeight * rows, 17 );
				int boxWidth = maxItemWidth + 14;
				int boxX = ( GameCanvas.width - boxWidth ) / 2;
				// Changes every 200 ms; refreshMenu sets elapsed to 500 to keep the blink steady
				// after a toggle.
				int blink = elapsed / 200;
				for( int row = 0; row < rows; row++ )
				{
					// The modulo keeps the index inside the list; scrollOffset + row stays below
					// aMenuItems anyway.
					int index = ( scrollOffset + row ) % aMenuItems;
					int color = index == selection ? 15484444 : 4475588;
					if( menu == 13 )
					{
						color = -1;
					}
					// Promo items that are not selected get their own colour.
					if( GameCanvas.promoTitle != null && menu == 1 && index != selection && ( nBufferMI[ index ] == -3 || nBufferMI[ index ] == 1102 ) )
					{
						color = 15218487;
					}
					Resources.drawBox( graphics, boxX, y, boxWidth, rowHeight - 2, index == selection, blink, color );
					if( menu == 13 )
					{
						Resources.worldIcons[ index ].draw( graphics, boxX + 7, y + 7 );
						if( nBufferMI[ index ] == 17 )
						{
							Resources.lockedOverlay.draw( graphics, boxX + boxWidth / 2, y + ( rowHeight - 2 ) / 2, 3 );
						}
						String[] worldNames;
						( worldNames = new String[ 5 ] )[ 0 ] = new String( Texts.get( 1644101992 ) );
						worldNames[ 1 ] = new String( Texts.get( 1644101993 ) );
						worldNames[ 2 ] = new String( Texts.get( 1644101994 ) );
						worldNames[ 3 ] = new String( Texts.get( 1644101995 ) );
						worldNames[ 4 ] = new String( Texts.get( 1644101996 ) );
						TextRenderer.drawString( graphics, Resources.font, worldNames[ index ], ( GameCanvas.width - Resources.worldIcons[ index ].width ) / 2 + 5, y + ( rowHeight - 2 ) - 8, 36 );
					}
					else
					{
						// Promo items blink
						if( nBufferMI[ index ] != 1102 && nBufferMI[ index ] != -3 || GameCanvas.frameCounter % 14 < 7 )
						{
							TextRenderer.drawString( graphics, Resources.font, nBuffer[ index ], GameCanvas.width / 2, y + 7 + 1, 17 );
						}
						switch( nBufferMI[ index ] )
						{
							case 13:
								// Level rows map back to levels through levelAtIndex, so they must
								// stay in the order initMenu built them.
								if( Progress.isLevelCompleted( levelAtIndex( index ) ) )
								{
									Resources.completedIcon.draw( graphics, boxX + boxWidth - 4, y + ( rowHeight - 2 ) / 2, 10 );
								}
								break;
							case 17:
								Resources.lockIcon.draw( graphics, boxX + 7 + 4, y + ( rowHeight - 2 ) / 2, 6 );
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

	private static void refreshMenu()
	{
		// Rebuilds the labels after a toggle while keeping the selection, since initMenu does not
		// reset it.
		initMenu();
		elapsed = 500;
	}
}
