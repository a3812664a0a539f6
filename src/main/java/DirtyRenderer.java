/*
 * Tracks which parts of the screen need repainting and redraws them. Changed areas are held as up
 * to 30 clipped rectangles, and a new one merges into an existing one when they overlap enough.
 * markDirtyCells turns the rectangles into flags on a 26 by 26 grid of 4-pixel cells, and
 * paintCells redraws the flagged cells, with shadows, into a Graphics. paintDirty copies each
 * rectangle from the off-screen buffer to the target. createBuffer must run first, because a zero
 * width or height makes addDirtyRect ignore every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirtyRenderer
{
	/**
	 * Set by createBuffer; while it is zero, addDirtyRect drops every rectangle.
	 */
	public static int width;

	public static int height;

	public static int dirtyCount;

	/**
	 * Four ints per rectangle (x, y, w, h), with room for 30; only the first dirtyCount slots are
	 * live.
	 */
	public static int[] dirtyRects = new int[120];

	/**
	 * Baseline that clearDirty and the end of paintCells copy over dirtyCells; one flag per cell,
	 * row-major.
	 */
	public static boolean[] pendingDirty = new boolean[676];

	/**
	 * Cells that paintCells should redraw, indexed row * 26 + col, each cell 4 pixels square.
	 */
	public static boolean[] dirtyCells = new boolean[676];

	public static Image buffer;

	public static Graphics bufferGraphics;

	public static void createBuffer(int width, int height)
	{
		DirtyRenderer.width = width;
		DirtyRenderer.height = height;
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
	}

	public static void clearDirty()
	{
		dirtyCount = 0;

		System.arraycopy(pendingDirty, 0, dirtyCells, 0, dirtyCells.length);
		// Queues the whole buffer area, so the next paintDirty copies the full screen.
		addDirtyRect(0, 0, width, height);
	}

	public static void addDirtyRect(int x, int y, int w, int h)
	{
		if(width == 0 || height == 0)
		{
			return;
		}
		// At the 30-rectangle limit the list is dropped and replaced by one full-screen rectangle,
		// which keeps writes within the 120 slots.
		if(dirtyCount == 30)
		{
			dirtyCount = 0;
			x = 0;
			y = 0;
			w = width;
			h = height;
		}
		// Clips to the buffer: for example (-3, 5, 10, 4) on a 100-wide buffer becomes (0, 5, 7,
		// 4).
		int ex = x + w;
		int ey = y + h;
		x = Math.max(0, x);
		y = Math.max(0, y);
		ex = Math.min(ex, width);
		ey = Math.min(ey, height);
		w = ex - x;
		h = ey - y;
		// A rectangle that is fully off-screen or empty adds nothing.
		if(x >= ex || y >= ey)
		{
			return;
		}
		// By default the rectangle goes in a new slot at the end; a merge below redirects the
		// write into the matched slot.
		int rectIndex = dirtyCount;

		for(int i = 0; i < dirtyCount; i++)
		{
			int rx = dirtyRects[i * 4 + 0];
			int ry = dirtyRects[i * 4 + 1];
			int rw = dirtyRects[i * 4 + 2];
			int rh = dirtyRects[i * 4 + 3];
			int rex = rx + rw;
			int rey = ry + rh;
			int overlapWidth = Math.min(ex, rex) - Math.max(x, rx);
			int overlapHeight = Math.min(ey, rey) - Math.max(y, ry);
			if(overlapWidth > 0 && overlapHeight > 0)
			{
				// Merge when the overlap's width plus height is at least a quarter of both rects' summed sides
				if(overlapWidth + overlapHeight >= (rw + rh + w + h) / 4)
				{
					// Example: existing (0, 0, 10, 10) and new (5, 5, 10, 10) overlap 5 by 5, and
					// 5 + 5 is at least (10 + 10 + 10 + 10) / 4 = 10, so slot i becomes the union
					// (0, 0, 15, 15). Only the first qualifying slot is merged, and the union is
					// not checked again against the others.
					rectIndex = i;

					x = Math.min(x, rx);
					y = Math.min(y, ry);
					w = Math.max(ex, rex) - x;
					h = Math.max(ey, rey) - y;
					break;
				}
			}
		}
		dirtyRects[rectIndex * 4 + 0] = x;
		dirtyRects[rectIndex * 4 + 1] = y;
		dirtyRects[rectIndex * 4 + 2] = w;
		dirtyRects[rectIndex * 4 + 3] = h;
		// Only an unmerged rectangle raises the count.
		if(rectIndex == dirtyCount)
		{
			dirtyCount++;
		}
	}

	public static void markDirtyCells()
	{
		for(int i = 0; i < dirtyCount; i++)
		{
			int sx = dirtyRects[i * 4 + 0];
			int sy = dirtyRects[i * 4 + 1];
			int ex = sx + dirtyRects[i * 4 + 2];
			int ey = sy + dirtyRects[i * 4 + 3];
			// Pixel bounds become cells by dividing by 4, using the last covered pixel for the
			// end, and rows stop at pixel 104. Example: (5, 6, 10, 3) marks columns 1 to 3 in rows
			// 1 and 2.
			int scol = sx / 4;
			int srow = sy / 4;
			int ecol = (ex - 1) / 4;
			int erow = (Math.min(ey, 104) - 1) / 4;
			for(int row = srow; row <= erow; row++)
			{
				// index starts at the row's first marked cell and advances together with col.
				for(int col = scol, index = row * 26 + col; col <= ecol; col++, index++)
				{
					dirtyCells[index] = true;
				}
			}
		}
	}

	public static void paintDirty(Graphics g)
	{
		for(int i = 0, rectOffset = 0; i < dirtyCount; i++, rectOffset += 4)
		{
			// With Resources.level nonzero, each rectangle is copied from the buffer to the same
			// position on g; at level 0 it is filled black.
			if(Resources.level != 0)
			{
				g.drawRegion(buffer, dirtyRects[rectOffset + 0], dirtyRects[rectOffset + 1], dirtyRects[rectOffset + 2], dirtyRects[rectOffset + 3], 0, dirtyRects[rectOffset + 0], dirtyRects[rectOffset + 1], 0);
			}
			else
			{
				g.setColor(0);
				g.fillRect(dirtyRects[rectOffset + 0], dirtyRects[rectOffset + 1], dirtyRects[rectOffset + 2], dirtyRects[rectOffset + 3]);
			}
		}
		// Painting uses up the rectangles, so the next frame starts with an empty list.
		dirtyCount = 0;
	}

	private static boolean isWall(int index)
	{
		byte cellFlags;
		// A -2 cell takes the flags of the cell on its left.
		if((cellFlags = LevelDecoder.cellFlags[index]) == -2)
		{
			cellFlags = LevelDecoder.cellFlags[index - 1];
		}
		// Flags -1 and 24 count as open; every other value counts as a wall.
		switch(cellFlags)
		{
			case -1:
				//$FALL-THROUGH$
			case 24:
				return false;
		}
		return true;
	}

	/**
	 * Redraws each flagged cell into g within the row window that LevelData.state selects, then
	 * resets the flags from pendingDirty.
	 */
	public static void paintCells(Graphics g)
	{
		int i;
		int firstRow = 0;
		int lastRow = 26;
		switch(LevelData.state)
		{
			case 1:
				// Rows are 40 scroll units each; state 1 hides rows above animProgress/40, state 2 rows
				// below it.
				firstRow = Math.max(0, LevelData.animProgress / 40);
				break;
			case 2:
			{
				lastRow = Math.min(26, LevelData.animProgress / 40);
				break;
			}
			case 0:
			default:
				break;
		}
		// Each sprite target cell and the cell to its right are unflagged so their tiles are not
		// painted over; targets above the first visible row keep their flags.
		for(i = 0; i < 30; i++)
		{
			int cell;
			if((cell = LevelData.getSpriteTarget(i)) != -1 && cell >= firstRow * 26)
			{
				dirtyCells[cell] = dirtyCells[cell + 1] = false;
			}
		}
		for(i = 0; i < dirtyCells.length; i++)
		{
			if(dirtyCells[i])
			{
				// row comes from the flagged cell, and col from the left cell once a -2 is
				// resolved.
				int index = i;

				byte cellFlags = LevelDecoder.cellFlags[index];

				int row = index / 26;

				if(cellFlags == -2)
				{
					index--;
					cellFlags = LevelDecoder.cellFlags[index];
				}
				int col = index % 26;
				g.setColor(0);
				if(row >= firstRow)
				{
					// An open cell gets 2-by-2 black patches on the sides where a wall lies to the
					// west, northwest or north.
					if(cellFlags == -1)
					{
						if(LevelData.drawShadows)
						{
							if(col > 0 && isWall(index - 1)) // west
							{
								g.fillRect(col * 4, row * 4 + 2, 2, 2);
							}
							if(col > 0 && row > 0 && isWall(index - 26 - 1)) // northwest
							{
								g.fillRect(col * 4, row * 4, 2, 2);
							}
							if(row > 0 && isWall(index - 26)) // north
							{
								g.fillRect(col * 4 + 2, row * 4, 2, 2);
							}
						}
					}
					else if(LevelData.state != 1 && row < lastRow)
					{
						// A wall puts patches on open cells east of its two-cell span and below
						// it; on row lastRow - 1 the south patches are drawn whatever the cell
						// below holds.
						if(LevelData.drawShadows && isWall(index))
						{
							if(col < 24 && LevelDecoder.cellFlags[index + 2] == -1) // 2 east
							{
								g.fillRect((col + 2) * 4, row * 4 + 2, 2, 2);
							}
							if(row < 25 && (row == lastRow - 1 || LevelDecoder.cellFlags[index + 26] == -1)) // south
							{
								g.fillRect(col * 4 + 2, (row + 1) * 4, 2, 2);
							}
							if((col < 25 && row < 25) && (row == lastRow - 1 || LevelDecoder.cellFlags[index + 26 + 1] == -1)) // southeast
							{
								g.fillRect((col) * 4 + 4, (row + 1) * 4, 4, 2);
							}
							if((col < 24 && row < 25) && (row == lastRow - 1 || LevelDecoder.cellFlags[index + 26 + 2] == -1)) // south 2 east
							{
								g.fillRect((col + 2) * 4, (row + 1) * 4, 2, 2);
							}
						}
						// Tile frames start at 136 and are offset by the cell's flag value.
						SpriteAnimation.drawFrame(g, 136 + cellFlags, col * 4, row * 4, 0);
					}
					else
					{
						// Rows at or past lastRow, and every tile while state is 1, use frame 306
						// instead.
						SpriteAnimation.drawFrame(g, 306, col * 4, row * 4, 0);
					}
					if(cellFlags != -1)
					{
						// After a tile the loop resumes at index + 2 (this assignment, then i++),
						// which skips the tile's right cell.
						i = index + 1;
					}
				}
			}
		}
		// The flags go back to the pendingDirty baseline for the next frame.
		System.arraycopy(pendingDirty, 0, dirtyCells, 0, dirtyCells.length);
	}

	public static void paintOverlay()
	{
		// Draws frame 0 into the off-screen buffer, shifted left by the scroll offset and up by 18
		// pixels; nothing is drawn at level 0 or below.
		if(Resources.level > 0)
		{
			SpriteAnimation.drawFrame(bufferGraphics, 0, -LevelData.offsetX, -18, 0);
		}
	}
}
