/*
 * Tests three pieces of drawing and menu plumbing without the canvas. It covers DirtyRenderer's
 * rectangle list, SpriteAnimation's frame timing on loaded level data, and MenuController's stack
 * of pending menus, whose private pops are reached by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class DrawingRulesTest
{
	@Test
	public void dirtyRectsAreClippedMergedAndCappedThenMarkTheirCells()
	{
		DirtyRenderer.width = 104;
		DirtyRenderer.height = 100;
		DirtyRenderer.dirtyCount = 0;
		// On a 104 by 100 screen the rect is clipped: -4 + 10 gives x 0 and width 6, and 90 + 20
		// gives height 10.
		DirtyRenderer.addDirtyRect(-4, 90, 10, 20);
		assertEquals(1, DirtyRenderer.dirtyCount);
		assertArrayEquals(new int[] { 0, 90, 6, 10 }, rect(0));
		// A rect wholly off screen adds nothing.
		DirtyRenderer.addDirtyRect(200, 0, 10, 10);
		assertEquals(1, DirtyRenderer.dirtyCount);
		// a large overlap merges, a corner touch does not
		DirtyRenderer.addDirtyRect(2, 88, 10, 10);
		assertEquals(1, DirtyRenderer.dirtyCount);
		// The merge is the bounding box: x 0 to 12 and y 88 to 100.
		assertArrayEquals(new int[] { 0, 88, 12, 12 }, rect(0));
		DirtyRenderer.addDirtyRect(11, 0, 20, 89);
		assertEquals(2, DirtyRenderer.dirtyCount);

		DirtyRenderer.markDirtyCells();
		// With 26 cells to a row, each cell is 104 / 26 = 4 pixels wide, so column 2 lies inside
		// the merged rect and column 8, at x 32, lies outside both rects.
		assertTrue(DirtyRenderer.dirtyCells[22 * 26 + 2]);
		assertFalse(DirtyRenderer.dirtyCells[22 * 26 + 8]);

		for (int i = 0; i < 28; i++)
		{
			DirtyRenderer.addDirtyRect(i * 3, 40, 1, 1);
		}
		// Points 3 pixels apart never merge; 28 more raise the list to 30, its cap.
		assertEquals(30, DirtyRenderer.dirtyCount);
		// One rect past the cap collapses the list into a single full-screen rect.
		DirtyRenderer.addDirtyRect(50, 50, 1, 1);
		assertEquals(1, DirtyRenderer.dirtyCount);
		assertArrayEquals(new int[] { 0, 0, 104, 100 }, rect(0));
	}

	private static int[] rect(int i)
	{
		int[] r = new int[4];
		System.arraycopy(DirtyRenderer.dirtyRects, i * 4, r, 0, 4);
		return r;
	}

	@Test
	public void animationsAdvanceLoopEndAndMeasureTheirTiles() throws Exception
	{
		// The animations read their frames from the loaded level data, so the levels are loaded
		// before any play call.
		LevelLoader.loadAll();
		LevelLoader.loadLevel(5);
		LevelLoader.loadLevel(0);
		Resources.level = 0;
		Resources.stage = 0;
		SpriteAnimation sprite = new SpriteAnimation();

		sprite.play(70);
		// Animation 70 is 24 pixels wide and starts at -12, centring its tiles on the sprite's x.
		assertEquals(24, sprite.getWidth());
		assertEquals(-12, sprite.minX);

		// two 150 ms frames that loop
		sprite.play(307);
		// 200 ms into 150 ms frames gives frame 1 with 50 left. Adding 260 makes 310, which runs
		// past frame 1 (160 left) and frame 0 (10 left), so it ends 10 ms into frame 1.
		sprite.advance(200);
		assertEquals(1, sprite.frameIndex);
		assertEquals(50, sprite.frameTime);
		sprite.advance(260);
		assertEquals(1, sprite.frameIndex);
		assertEquals(10, sprite.frameTime);

		// a blast plays its two frames once, then ends
		sprite.setAnimation(117, -1);
		// 150 ms ends frame 0 exactly, and another 60 runs out the last frame of the blast.
		sprite.advance(150);
		assertEquals(1, sprite.frameIndex);
		sprite.advance(60);
		assertFalse(sprite.isActive());

		// a paddle hit plays once, then goes on with the paddle
		sprite.setAnimation(68, 66);
		// When the hit ends, animation 66 takes over from time 0 rather than carrying the leftover
		// time.
		sprite.advance(100);
		assertEquals(66, sprite.curAnim);
		assertEquals(0, sprite.frameTime);

		// an animation with no frames falls back to the loop one
		sprite.setAnimation(108, 179);
		// Animation 108 has no frames, so setAnimation moves straight on to 179.
		assertEquals(179, sprite.curAnim);
	}

	@Test
	public void menuStackKeepsSelectionsAndKnowsThePauseMenu() throws Exception
	{
		// Each push keeps the current selection, so popping two levels sets menu 1 and its
		// selection 2 as pending.
		MenuController.setMenu(1);
		MenuController.applyPending();
		MenuController.selection = 2;
		MenuController.pushMenu(13);
		MenuController.applyPending();
		MenuController.selection = 1;
		MenuController.pushMenu(14);
		assertEquals(14, MenuController.pendingMenu);
		assertFalse(MenuController.isInGame());
		Method popMenus = MenuController.class.getDeclaredMethod("popMenus", int.class);
		popMenus.setAccessible(true);
		popMenus.invoke(null, 2);
		assertEquals(0, MenuController.stackDepth);
		assertEquals(1, MenuController.pendingMenu);
		assertEquals(2, MenuController.pendingSelection);

		MenuController.applyPending();
		MenuController.pushMenu(3);
		// Pushing menu 3 makes isInGame true even before it is applied, and it stays true under
		// menu 5.
		assertTrue(MenuController.isInGame());
		MenuController.applyPending();
		MenuController.pushMenu(5);
		MenuController.applyPending();
		assertTrue(MenuController.isInGame());
		Method popToRoot = MenuController.class.getDeclaredMethod("popToRoot");
		popToRoot.setAccessible(true);
		// popToRoot returns to menu 1 from two pushes deep.
		popToRoot.invoke(null);
		assertEquals(1, MenuController.pendingMenu);
		assertEquals(0, MenuController.stackDepth);
	}
}
