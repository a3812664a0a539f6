import java.io.DataInputStream;
import java.io.IOException;

// Loads images, the shared tile bank and per-level data, and creates tile sprites on demand.
public final class LevelLoader
{
	/**
	 * Base resource ids for the six chunks. A tile id is the chunk base plus an unsigned offset
	 * byte, so chunk 2 with offset 10 gives chunkStarts[2] + 10.
	 */
	public static int[] chunkStarts = null;

	// Parts: the tiles of each part and their offsets
	public static short[][][] partTiles;
	public static short[][][] partTileX;
	public static short[][][] partTileY;
	
	// Frames: the parts of each frame and their offsets
	public static short[][][] frameParts;
	public static short[][][] framePartX;
	public static short[][][] framePartY;
	
	// Animations: the frames of each animation and their durations
	public static short[][][] frameIds;
	public static int[][][] frameDurations;
	
	// Variants: the tiles each one needs and its swap list, -1 for none
	public static int[][][] cellMasks;
	public static byte[][] tileSwaps;
	
	// Swap lists: the tiles swapped, sorted, their replacements and shifts
	public static short[][] swapFrom;
	public static short[][] swapTo;
	public static short[][] swapX;
	public static short[][] swapY;
	
	// Palettes that tiles apply to their images
	public static byte[][] palettes;
	
	// Tile bank, one entry a tile in each array
	public static int[] tileIds;
	public static short[] tileWidths;
	public static short[] tileHeights;
	public static byte[] tilePalettes;
	public static byte[] tileTransforms;
	public static byte[] tileSpanInfo;
	
	public static Sprite[] tileImages;
	
	
	/**
	 * The stream order is fixed: 63 length-prefixed palettes, 1655 tile records, 53
	 * records with an explicit id and size, then 42 swap lists. The per-level arrays are only
	 * sized here and are filled by loadLevel.
	 */
	public static void loadAll() throws IOException
	{
		clearAll();
		
		DataInputStream tileDataStream = new DataInputStream(ResourceManager.openStream(50332163));
		
		// read all header chunk into an array
		chunkStarts = new int[6];
		for (int i = 0; i < 6; i++)
		{
			chunkStarts[i] = ResourceManager.getInts(622003085 + i)[0];
			ResourceManager.release(622003085 + i);
		}
		
		// init dynamic arrays based on 'number of levels'
		partTiles = new short[6][][];
		partTileX = new short[6][][];
		partTileY = new short[6][][];
		frameParts = new short[6][][];
		framePartX = new short[6][][];
		framePartY = new short[6][][];
		frameIds = new short[6][][];
		frameDurations = new int[6][][];
		cellMasks = new int[6][][];
		tileSwaps = new byte[6][];
		
		// read tile data
		palettes = new byte[63][];
		for (int i = 0; i < 63; i++)
		{
			palettes[i] = new byte[tileDataStream.readShort()];
			tileDataStream.readFully(palettes[i]);
		}
		
		// read tile bank
		tileIds = new int[1708];
		tileWidths = new short[1708];
		tileHeights = new short[1708];
		tilePalettes = new byte[1655];
		tileTransforms = new byte[1655];
		tileSpanInfo = new byte[1655];
		tileImages = new Sprite[1655];
		for (int i = 0; i < 1655; i++)
		{
			tileIds[i] = chunkStarts[tileDataStream.readByte()] + tileDataStream.readUnsignedByte();
			tilePalettes[i] = tileDataStream.readByte();
			tileTransforms[i] = tileDataStream.readByte();
			tileSpanInfo[i] = tileDataStream.readByte();
		}
		for (int i = 1655; i < 1708; i++)
		{
			tileIds[i] = tileDataStream.readInt();
			tileWidths[i] = tileDataStream.readShort();
			tileHeights[i] = tileDataStream.readShort();
		}
		
		// read swap lists
		swapFrom = new short[42][];
		swapTo = new short[42][];
		swapX = new short[42][];
		swapY = new short[42][];
		for (int i = 0; i < 42; i++)
		{
			short count = tileDataStream.readShort();
			swapFrom[i] = new short[count];
			swapTo[i] = new short[count];
			swapX[i] = new short[count];
			swapY[i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				swapFrom[i][j] = tileDataStream.readShort();
				swapTo[i][j] = tileDataStream.readShort();
				// One byte per swap entry is read and discarded.
				tileDataStream.readByte();
				swapX[i][j] = tileDataStream.readShort();
				swapY[i][j] = tileDataStream.readShort();
			}
		}
		
		tileDataStream.close();
	}
	
	// This method frees all memory allocated to this class
	private static void clearAll()
	{
		chunkStarts = null;
		
		partTiles = null;
		partTileX = null;
		partTileY = null;
		frameParts = null;
		framePartX = null;
		framePartY = null;
		frameIds = null;
		frameDurations = null;
		cellMasks = null;
		tileSwaps = null;
		swapFrom = null;
		swapTo = null;
		swapX = null;
		swapY = null;
		palettes = null;
		tilePalettes = null;
		tileIds = null;
		tileWidths = null;
		tileHeights = null;
		tileTransforms = null;
		tileSpanInfo = null;
		tileImages = null;
	}
	
	public static void loadLevel(int levelNumber) throws IOException
	{
		DataInputStream levelDataStream = new DataInputStream(ResourceManager.openStream(50332164 + levelNumber));
		
		short partCount = levelDataStream.readShort();
		partTiles[levelNumber] = new short[partCount][];
		partTileX[levelNumber] = new short[partCount][];
		partTileY[levelNumber] = new short[partCount][];
		for (int i = 0; i < partCount; i++)
		{
			byte count = levelDataStream.readByte();
			partTiles[levelNumber][i] = new short[count];
			partTileX[levelNumber][i] = new short[count];
			partTileY[levelNumber][i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				partTiles[levelNumber][i][j] = levelDataStream.readShort();
				partTileX[levelNumber][i][j] = levelDataStream.readShort();
				partTileY[levelNumber][i][j] = levelDataStream.readShort();
			}
		}
		
		short frameCount = levelDataStream.readShort();
		frameParts[levelNumber] = new short[frameCount][];
		framePartX[levelNumber] = new short[frameCount][];
		framePartY[levelNumber] = new short[frameCount][];
		for (int i = 0; i < frameCount; i++)
		{
			byte count = levelDataStream.readByte();
			frameParts[levelNumber][i] = new short[count];
			framePartX[levelNumber][i] = new short[count];
			framePartY[levelNumber][i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				frameParts[levelNumber][i][j] = levelDataStream.readShort();
				framePartX[levelNumber][i][j] = levelDataStream.readShort();
				framePartY[levelNumber][i][j] = levelDataStream.readShort();
			}
		}
		
		short animCount = levelDataStream.readShort();
		frameIds[levelNumber] = new short[animCount][];
		frameDurations[levelNumber] = new int[animCount][];
		for (int i = 0; i < animCount; i++)
		{
			byte count = levelDataStream.readByte();
			frameIds[levelNumber][i] = new short[count];
			frameDurations[levelNumber][i] = new int[count];
			for (int j = 0; j < count; j++)
			{
				frameIds[levelNumber][i][j] = levelDataStream.readShort();
				// Weights are stored divided by 10, so a stored 7 becomes 70.
				frameDurations[levelNumber][i][j] = 10 * levelDataStream.readShort();
			}
		}
		
		byte cellCount = levelDataStream.readByte();
		cellMasks[levelNumber] = new int[cellCount][];
		tileSwaps[levelNumber] = new byte[cellCount];
		for (int i = 0; i < cellCount; i++)
		{
			// 52 ints are read, which is 1664 bits and covers all 1655 tiles.
			int[] tileBits = BitArray.newBits(1655);
			for (int j = 0; j < 52; j++)
			{
				tileBits[j] = levelDataStream.readInt();
			}
			cellMasks[levelNumber][i] = tileBits;
			tileSwaps[levelNumber][i] = levelDataStream.readByte();
		}
		
		levelDataStream.close();
	}
	
	/**
	 * The first pass only prefetches, so no sprite is stored then. The second pass decodes the
	 * data and creates the sprites. In that pass, a tile can reuse a sprite created earlier in the
	 * same pass for another tile of its span.
	 */
	public static void loadCells(int levelNumber, int cellNumber) throws IOException
	{
		// first pass prefetches the resources, second pass creates the sprites
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 1655; j++)
			{
				if (BitArray.getBit(cellMasks[levelNumber][cellNumber], j) && tileImages[j] == null)
				{
					Sprite image;
					
					// reuse a sprite already loaded for a tile of the same span
					if ((image = findImage(j, -1)) == null)
					{
						int tileBankIndex = tileIds[j];
						if (i == 0)
						{
							ResourceManager.request(tileBankIndex);
						}
						else
						{
							byte[] imageData = ResourceManager.getBytes(tileBankIndex);
							if (tilePalettes[j] != -1)
							{
								// A palette of -1 uses the raw bytes. Any other value applies that
								// palette.
								Palette.apply(imageData, palettes[tilePalettes[j]]);
							}
							image = new Sprite(imageData);
						}
					}

					if (image != null)
					{
						tileImages[j] = image;
						// When transform bit 4 is set, width and height are stored swapped.
						tileWidths[j] = (short)((tileTransforms[j] & 4) != 0 ? image.height : image.width);
						tileHeights[j] = (short)((tileTransforms[j] & 4) != 0 ? image.width : image.height);
					}
				}
			}
			
			if (i == 0)
			{
				ResourceManager.loadRequested();
			}
		}
		
		ResourceManager.finishLoading();
	}
	
	/**
	 * The high nibble of spanInfo is the span length and the low nibble is this tile's offset in
	 * the span. For example, 0x32 at index 100 searches indices 98 to 100. An imageIndex of -1
	 * returns the first loaded sprite. Any other imageIndex returns the sprite whose transform
	 * matches it, which may be null.
	 */
	private static Sprite findImage(int tileBankIndex, int imageIndex)
	{
		Sprite image = null;
		byte spanInfo = tileSpanInfo[tileBankIndex];
		int span = spanInfo >> 4 & 0xf;
		int start = tileBankIndex - (spanInfo & 0xf);
		for (int i = start; i < start + span; i++)
		{
			image = tileImages[i];
			if (imageIndex == -1)
			{
				if (image != null)
				{
					return image;
				}
			}
			else if (tileTransforms[i] == imageIndex)
			{
				return image;
			}
		}
		return null;
	}

	private static Sprite wrapData(byte[] data)
	{
		return new Sprite(data);
	}

	// Temporarily copies overlay into base at offset 41, builds the resource, then restores base.
	private static Sprite wrapWithOverlay(byte[] base, byte[] overlay)
	{
		// Base must be at least 41 plus overlay.length bytes long, or the copies throw.
		int headerLen = 41;
		int overlayLength = overlay.length;
		byte[] backup = new byte[overlayLength];
		System.arraycopy(base, headerLen, backup, 0, overlayLength);
		System.arraycopy(overlay, 0, base, headerLen, overlayLength);
		// Base is restored straight after this call, so whatever Sprite needs from the
		// overlaid bytes has to be taken during construction.
		Sprite result = wrapData(base);
		System.arraycopy(backup, 0, base, headerLen, overlayLength);
		return result;
	}

	public static Sprite loadImage(int index)
	{
		// Entries of this type hold a pair of indices, base then overlay, read as consecutive
		// 32-bit values.
		if (ResourceManager.getType(index) == 100663296)
		{
			int subIdx = ResourceManager.getIndex(index);
			byte[] base = ResourceManager.getBytes(StringUtil.readIntAt("\0\0", subIdx));
			byte[] overlay = ResourceManager.getBytes(StringUtil.readIntAt("\0\0", subIdx + 1));
			return wrapWithOverlay(base, overlay);
		}
		return wrapData(ResourceManager.getBytes(index));
	}

	public static Sprite loadPair(int baseIdx, int overlayIdx)
	{
		return wrapWithOverlay(ResourceManager.getBytes(baseIdx), ResourceManager.getBytes(overlayIdx));
	}
}
