/*
 * Shared helpers: random numbers from a time-seeded generator, a binary search and a quicksort
 * that compare only the bits a mask keeps, trimmed application properties, and a sleep that
 * ignores interruption.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Utils
{
	public static Random random = new Random(System.currentTimeMillis());

	public static int randomRange(int a, int b)
	{
		// Inclusive at both ends and in either order: randomRange(7, 3) is 3 + randomBelow(5), so
		// 3 to 7.
		return Math.min(a, b) + randomBelow(1 + Math.abs(b - a));
	}

	public static int randomBelow(int bound)
	{
		// The remainder is taken before abs, so Integer.MIN_VALUE from nextInt gives no negative.
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Binary search over an array ordered by masked value, compared as signed ints; a negative
	 * last searches the whole array. Returns a matching index or -1.
	 */
	public static int findMasked(int[] array, int value, int mask, int last)
	{
		// A zero mask compares the whole values.
		if(mask == 0)
		{
			mask = -1;
		}
		if(last < 0)
		{
			last = array.length - 1;
		}
		int i = 0;
		value &= mask;
		while(i <= last)
		{
			int mid = i + last >> 1;
			int midValue;
			if((midValue = array[mid] & mask) == value)
			{
				return mid;
			}
			if(value < midValue)
			{
				last = mid - 1;
			}
			else if(value > midValue)
			{
				i = mid + 1;
			}
		}
		return -1;
	}

	public static String getTrimmedProperty(MIDlet midlet, String property)
	{
		String value;
		if((value = midlet.getAppProperty(property)) != null)
		{
			value = value.trim();
		}
		return value;
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
		}
	}

	// quicksort ordered by the masked values
	public static void sortMasked(int[] array, int firstIndex, int lastIndex, int mask)
	{
		// The first element is the pivot. midIndex scans right over values not above it, last
		// scans left over larger ones, and mismatched pairs swap until the two meet.
		if(lastIndex - firstIndex >= 1)
		{
			int midIndex = firstIndex;
			int last = lastIndex;
			int midValue = array[firstIndex] & mask;
			while(last > midIndex)
			{
				while((array[midIndex] & mask) <= midValue && midIndex <= lastIndex && last > midIndex)
				{
					midIndex++;
				}

				while((array[last] & mask) > midValue && last >= firstIndex && last >= midIndex)
				{
					last--;
				}

				if(last > midIndex)
				{
					int temp = array[midIndex];
					array[midIndex] = array[last];
					array[last] = temp;
				}
			}
			// The pivot moves to last, its final place, and each side is then sorted on its own.
			int temp = array[firstIndex];
			array[firstIndex] = array[last];
			array[last] = temp;
			sortMasked(array, firstIndex, last - 1, mask);
			sortMasked(array, last + 1, lastIndex, mask);
		}
	}
}
