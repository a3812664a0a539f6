/**
 * Packs boolean flags into ints, 32 per int, least significant bit first.
 */
public final class BitArray
{
	public static int[] newBits(int numBits)
	{
		return new int[(numBits + 31) / 32];
	}

	public static boolean getBit(int[] array, int index)
	{
		return (array[index / 32] & 1 << index % 32) != 0;
	}
}
