/**
 * Prints the game's messages; getTrace gives the message logged before.
 */
public final class Logger
{
	private static String trace = "";

	public static void log(String message, boolean error)
	{
		if(error)
		{
			System.err.println(message);
		}
		else
		{
			System.out.println(message);
		}
		trace = message;
	}

	public static String getTrace()
	{
		return trace;
	}
}
