/**
 * Integer trigonometry in whole degrees, with 1024 standing for 1. sin folds any angle into 0 to
 * 90 and reads a table that is built on first use. cos calls sin with the angle shifted by 90,
 * arcCos reads a 51-entry table, and sqrt uses Newton's method.
 */
public final class TrigTables
{
	public static byte[] sineTable;

	public static int[] arcTable;

	private static void initSineTable()
	{
		sineTable = new byte[] { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92,
				-89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3,
				-2, -2, -1, -1, -1, -1, -1, -1 };
	}

	private static void initArcTable()
	{
		arcTable = new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73,
				78, 90 };
	}

	private static int toUnsigned(byte signed)
	{
		// Table bytes above 127 are stored as negatives; adding 256 brings them back into 0 to
		// 255.
		int i = signed;
		if(signed < 0)
		{
			i += 256;
		}
		return i;
	}

	private static int clamp(int value)
	{
		if(value < -1024)
		{
			value = -1024;
		}
		else if(value > 1024)
		{
			value = 1024;
		}
		return value;
	}

	public static final int sin(int angle)
	{
		int mirrored = 0;
		int negate = 0;
		if(angle < 0)
		{
			negate = 1;
			angle = -angle;
		}
		// Removes whole turns. Example sin(-200): negate to 200, fold 200 to 160, then to 20, and
		// the two sign flips cancel, giving table[20] * 4.
		for(; angle >= 360; angle -= 360)
		{
		}
		if(angle > 180)
		{
			mirrored = 1;
			angle = 360 - angle;
		}
		if(angle > 90 && angle <= 180)
		{
			angle = 180 - angle;
		}
		int sin;
		if(angle < 90)
		{
			if(sineTable == null)
			{
				initSineTable();
			}

			sin = toUnsigned(sineTable[angle]);
		}
		else
		{
			// Exactly 90 degrees gives 256, which no byte can hold, so it skips the table; the
			// final shift turns it into 1024.
			sin = 256;
		}
		if(mirrored != 0)
		{
			sin *= -1;
		}
		if(negate != 0)
		{
			sin *= -1;
		}
		return sin << 2;
	}

	public static final int cos(int angle)
	{
		return sin(angle + 90);
	}

	private static int arcSin(int angle)
	{
		int negate = 0;
		angle = clamp(angle);
		if(angle < 0)
		{
			negate = 1;
			angle *= -1;
		}
		if(arcTable == null)
		{
			initArcTable();
		}
		// The clamped input from 0 to 1024 maps to indexes 0 to 50; 512 gives 512 * 50 >> 10 = 25.
		int i = angle * (arcTable.length - 1) >> 10;
		int j = arcTable[i];
		if(negate != 0)
		{
			j *= -1;
		}
		return j;
	}

	public static final int arcCos(int angle)
	{
		return 90 - arcSin(angle);
	}

	public static final int sqrt(int x)
	{
		if(x < 0)
		{
			return 65535;
		}
		if(x == 0)
		{
			return 0;
		}
		// Works on 4x and halves the root at the end. Example x = 9: 36, 18, 10, 6, 6, then 6 >>>
		// 1 = 3. Negative input returns 65535.
		int scaled = x << 2;
		int step = scaled;
		while(true)
		{
			int n = (step + scaled / step) / 2;
			if(step <= n)
			{
				return n >>> 1;
			}
			step = n;
		}
	}
}
