/**
 * Five countdown timers, indexed 0 to 4, advanced by tick calls that pass the elapsed time. A
 * one-shot timer stops at zero, while a repeating timer reloads its period and keeps running.
 */
public final class TimerBank
{
	private static boolean[] active = new boolean[5];

	private static int[] remaining = new int[5];

	private static int[] period = new int[5];

	public static void start(int timerId, int delay)
	{
		period[timerId] = 0;
		remaining[timerId] = delay;
		active[timerId] = true;
	}

	public static void startRepeating(int timerId, int periodMillis)
	{
		start(timerId, periodMillis);
		period[timerId] = periodMillis;
	}

	public static boolean tick(int timerId, int delta)
	{
		boolean expired = false;
		if(active[timerId])
		{
			remaining[timerId] -= delta;
			if(remaining[timerId] <= 0)
			{
				if(period[timerId] > 0)
				{
					// Overshoot carries over: period 100, remaining 30 and delta 50 give -20, then
					// 80. Each tick reports at most one expiry.
					remaining[timerId] += period[timerId];
				}
				else
				{
					active[timerId] = false;
				}
				expired = true;
			}
		}
		return expired;
	}
}
