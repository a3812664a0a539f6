import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The resource archive. Each resource is the jar file /res/<id in decimal>; the texts of a
 * language pack are the UTF-8 file /res/<pack>, one "id=text" line each, "\n" for a line break.
 * Requested resources are read into a cache by loadRequested and dropped by release or
 * finishLoading; the getters use the cache and otherwise read the file.
 */
public final class ResourceManager
{
	private static String pack;

	private static Hashtable texts;

	private static Vector requested = new Vector();

	private static Hashtable cache = new Hashtable();

	public static void open(String name)
	{
		pack = name;
		texts = null;
	}

	public static void loadStrings()
	{
		if(texts != null)
		{
			return;
		}
		texts = new Hashtable();
		try
		{
			InputStreamReader reader = new InputStreamReader(ResourceManager.class.getResourceAsStream("/res/" + pack), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				if(c != -1 && c != '\n')
				{
					if(c != '\r')
					{
						line.append((char)c);
					}
					continue;
				}
				String text = line.toString();
				int split = text.indexOf('=');
				if(split > 0)
				{
					texts.put(new Integer(Integer.parseInt(text.substring(0, split))), StringUtil.replaceAll(text.substring(split + 1), "\\n", "\n").toCharArray());
				}
				line.setLength(0);
			}
			while(c != -1);
			reader.close();
		}
		catch(IOException e)
		{
			Logger.log("texts of pack " + pack + ": " + e, true);
		}
	}

	public static char[] getChars(int id)
	{
		loadStrings();
		return (char[])texts.get(new Integer(id));
	}

	public static String getString(int id)
	{
		return new String(getChars(id));
	}

	public static byte[] getBytes(int id)
	{
		byte[] data = (byte[])cache.get(new Integer(id));
		return data != null ? data : read(id);
	}

	public static InputStream openStream(int id)
	{
		return new ByteArrayInputStream(getBytes(id));
	}

	public static int[] getInts(int id)
	{
		byte[] data = getBytes(id);
		int[] ints = new int[data.length / 4];
		for(int i = 0; i < ints.length; i++)
		{
			ints[i] = (data[i * 4] & 255) << 24 | (data[i * 4 + 1] & 255) << 16 | (data[i * 4 + 2] & 255) << 8 | data[i * 4 + 3] & 255;
		}
		return ints;
	}

	public static int getType(int id)
	{
		return id & 0x1F000000;
	}

	public static int getIndex(int id)
	{
		return id & 0xFFFF;
	}

	public static void request(int id)
	{
		requested.addElement(new Integer(id));
	}

	public static void loadRequested()
	{
		for(int i = 0; i < requested.size(); i++)
		{
			Integer id = (Integer)requested.elementAt(i);
			byte[] data = read(id.intValue());
			if(data != null)
			{
				cache.put(id, data);
			}
		}
	}

	public static void release(int id)
	{
		cache.remove(new Integer(id));
	}

	public static void finishLoading()
	{
		requested.removeAllElements();
		cache.clear();
	}

	// Pausing stops the sound that plays; resuming starts none.
	public static void setPaused(boolean paused)
	{
		if(paused)
		{
			Settings.stop();
		}
	}

	// Null when the jar holds no such resource.
	private static byte[] read(int id)
	{
		InputStream in = ResourceManager.class.getResourceAsStream("/res/" + id);
		if(in == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] chunk = new byte[1024];
			for(int n; (n = in.read(chunk)) > 0; )
			{
				out.write(chunk, 0, n);
			}
			in.close();
		}
		catch(IOException e)
		{
			Logger.log("resource " + id + ": " + e, true);
		}
		return out.toByteArray();
	}
}
