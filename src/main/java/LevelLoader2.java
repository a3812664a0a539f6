import java.io.DataInputStream;
import java.io.IOException;

// Loads the shared tile bank and per-level data, and creates tile sprites on demand.
public final class LevelLoader2
{
	/**
	 * Base resource ids for the six chunks. A tile id is the chunk base plus an unsigned offset
	 * byte, so chunk 2 with offset 10 gives chunkStarts[2] + 10.
	 */
	public static int[] chunkStarts = null;

	// ==================== HELPER DATA: pathX/Y/Z ====================
	public static short[][][] pathX;
	public static short[][][] pathY;
	public static short[][][] pathZ;
	
	// ==================== HELPER DATA: linkX/Y/Z ====================
	public static short[][][] linkX;
	public static short[][][] linkY;
	public static short[][][] linkZ;
	
	// ==================== HELPER DATA: edgeIndex/edgeWeights ====================
	public static short[][][] edgeIndex;
	public static int[][][] edgeWeights;
	
	// ==================== HELPER DATA: cellMasks/levelFlags ====================
	public static int[][][] cellMasks;
	public static byte[][] levelFlags;
	
	public static short[][] shapeX;
	public static short[][] shapeY;
	public static short[][] shapeW;
	public static short[][] shapeH;
	
	// ==================== HELPER DATA: tileData ====================
	public static byte[][] tileData;
	
	// ==================== HELPER DATA: Tile Bank SOA ====================
	
	public static int[] tileIds;
	public static short[] tileStartX;
	public static short[] tileStartY;
	public static byte[] tileGroups;
	public static byte[] tileLayer;
	public static byte[] tileSpanInfo;
	
	// ==================== HELPER DATA: images ====================
	public static Sprite[] tileImages;
	
	
	/**
	 * The stream order is fixed: 63 length-prefixed tile data blocks, 1655 tile records, 53
	 * records with an explicit id and size, then 42 shape lists. The per-level arrays are only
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
		pathX = new short[6][][];
		pathY = new short[6][][];
		pathZ = new short[6][][];
		linkX = new short[6][][];
		linkY = new short[6][][];
		linkZ = new short[6][][];
		edgeIndex = new short[6][][];
		edgeWeights = new int[6][][];
		cellMasks = new int[6][][];
		levelFlags = new byte[6][];
		
		// read tile data
		tileData = new byte[63][];
		for (int i = 0; i < 63; i++)
		{
			tileData[i] = new byte[tileDataStream.readShort()];
			tileDataStream.readFully(tileData[i]);
		}
		
		// read tile bank SOA
		tileIds = new int[1708];
		tileStartX = new short[1708];
		tileStartY = new short[1708];
		tileGroups = new byte[1655];
		tileLayer = new byte[1655];
		tileSpanInfo = new byte[1655];
		tileImages = new Sprite[1655];
		for (int i = 0; i < 1655; i++)
		{
			tileIds[i] = chunkStarts[tileDataStream.readByte()] + tileDataStream.readUnsignedByte();
			tileGroups[i] = tileDataStream.readByte();
			tileLayer[i] = tileDataStream.readByte();
			tileSpanInfo[i] = tileDataStream.readByte();
		}
		for (int i = 1655; i < 1708; i++)
		{
			tileIds[i] = tileDataStream.readInt();
			tileStartX[i] = tileDataStream.readShort();
			tileStartY[i] = tileDataStream.readShort();
		}
		
		// read shape data
		shapeX = new short[42][];
		shapeY = new short[42][];
		shapeW = new short[42][];
		shapeH = new short[42][];
		for (int i = 0; i < 42; i++)
		{
			short count = tileDataStream.readShort();
			shapeX[i] = new short[count];
			shapeY[i] = new short[count];
			shapeW[i] = new short[count];
			shapeH[i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				shapeX[i][j] = tileDataStream.readShort();
				shapeY[i][j] = tileDataStream.readShort();
				// One byte per shape entry is read and discarded.
				tileDataStream.readByte();
				shapeW[i][j] = tileDataStream.readShort();
				shapeH[i][j] = tileDataStream.readShort();
			}
		}
		
		tileDataStream.close();
	}
	
	// This method frees all memory allocated to this class
	private static void clearAll()
	{
		chunkStarts = null;
		
		pathX = null;
		pathY = null;
		pathZ = null;
		linkX = null;
		linkY = null;
		linkZ = null;
		edgeIndex = null;
		edgeWeights = null;
		cellMasks = null;
		levelFlags = null;
		shapeX = null;
		shapeY = null;
		shapeW = null;
		shapeH = null;
		tileData = null;
		tileGroups = null;
		tileIds = null;
		tileStartX = null;
		tileStartY = null;
		tileLayer = null;
		tileSpanInfo = null;
		tileImages = null;
	}
	
	public static void loadLevel(int levelNumber) throws IOException
	{
		DataInputStream levelDataStream = new DataInputStream(ResourceManager.openStream(50332164 + levelNumber));
		
		short pathCount = levelDataStream.readShort();
		pathX[levelNumber] = new short[pathCount][];
		pathY[levelNumber] = new short[pathCount][];
		pathZ[levelNumber] = new short[pathCount][];
		for (int i = 0; i < pathCount; i++)
		{
			byte count = levelDataStream.readByte();
			pathX[levelNumber][i] = new short[count];
			pathY[levelNumber][i] = new short[count];
			pathZ[levelNumber][i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				pathX[levelNumber][i][j] = levelDataStream.readShort();
				pathY[levelNumber][i][j] = levelDataStream.readShort();
				pathZ[levelNumber][i][j] = levelDataStream.readShort();
			}
		}
		
		short orderCount = levelDataStream.readShort();
		linkX[levelNumber] = new short[orderCount][];
		linkY[levelNumber] = new short[orderCount][];
		linkZ[levelNumber] = new short[orderCount][];
		for (int i = 0; i < orderCount; i++)
		{
			byte count = levelDataStream.readByte();
			linkX[levelNumber][i] = new short[count];
			linkY[levelNumber][i] = new short[count];
			linkZ[levelNumber][i] = new short[count];
			for (int j = 0; j < count; j++)
			{
				linkX[levelNumber][i][j] = levelDataStream.readShort();
				linkY[levelNumber][i][j] = levelDataStream.readShort();
				linkZ[levelNumber][i][j] = levelDataStream.readShort();
			}
		}
		
		short graphCount = levelDataStream.readShort();
		edgeIndex[levelNumber] = new short[graphCount][];
		edgeWeights[levelNumber] = new int[graphCount][];
		for (int i = 0; i < graphCount; i++)
		{
			byte count = levelDataStream.readByte();
			edgeIndex[levelNumber][i] = new short[count];
			edgeWeights[levelNumber][i] = new int[count];
			for (int j = 0; j < count; j++)
			{
				edgeIndex[levelNumber][i][j] = levelDataStream.readShort();
				// Weights are stored divided by 10, so a stored 7 becomes 70.
				edgeWeights[levelNumber][i][j] = 10 * levelDataStream.readShort();
			}
		}
		
		byte cellCount = levelDataStream.readByte();
		cellMasks[levelNumber] = new int[cellCount][];
		levelFlags[levelNumber] = new byte[cellCount];
		for (int i = 0; i < cellCount; i++)
		{
			// 52 ints are read, which is 1664 bits and covers all 1655 tiles.
			int[] tileBits = BitArray.newBits(1655);
			for (int j = 0; j < 52; j++)
			{
				tileBits[j] = levelDataStream.readInt();
			}
			cellMasks[levelNumber][i] = tileBits;
			levelFlags[levelNumber][i] = levelDataStream.readByte();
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
							byte[] paletteData = ResourceManager.getBytes(tileBankIndex);
							if (tileGroups[j] != -1)
							{
								// A group of -1 uses the raw bytes. Any other value applies that
								// tileData block as a palette.
								Palette.apply(paletteData, tileData[tileGroups[j]]);
							}
							image = new Sprite(paletteData);
						}
					}

					if (image != null)
					{
						tileImages[j] = image;
						// When layer bit 4 is set, width and height are stored swapped.
						tileStartX[j] = (short)((tileLayer[j] & 4) != 0 ? image.height : image.width);
						tileStartY[j] = (short)((tileLayer[j] & 4) != 0 ? image.width : image.height);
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
	 * returns the first loaded sprite. Any other imageIndex returns the sprite whose layer matches
	 * it, which may be null.
	 */
	private static Sprite findImage(int tileBankIndex, int imageIndex)
	{
		Sprite tileImagesByRef = null;
		byte spanInfo = tileSpanInfo[tileBankIndex];
		int span = spanInfo >> 4 & 0xf;
		int start = tileBankIndex - (spanInfo & 0xf);
		for (int i = start; i < start + span; i++)
		{
			tileImagesByRef = tileImages[i];
			if (imageIndex == -1)
			{
				if (tileImagesByRef != null)
				{
					return tileImagesByRef;
				}
			}
			else if (tileLayer[i] == imageIndex)
			{
				return tileImagesByRef;
			}
		}
		return null;
	}

}
