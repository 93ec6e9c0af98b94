// String collection helpers.
public final class StringData
{
	public String lines[];
	public byte kind;
	public byte mode;
	public boolean visible;
	public int count;
	public static int state;
	public static int level;
	public static int timeoutMs;
	public static short[] frames;
	public static int[] scores;
	public static String[] names;

	/**
	 * Joins the elements with a newline between each pair and none after the last, so {"a", "b"}
	 * gives "a\nb" and an empty array gives an empty string.
	 */
	public static final String join(String[] lines)
	{
		String result = "";
		for (int i = 0; i < lines.length; i++)
		{
			if (i == lines.length - 1)
			{
				result = result + lines[i];
			}
			else
			{
				result = result + lines[i] + "\n";
			}
		}

		return result;
	}

	static
	{
		timeoutMs = 3500;
		state = 0;
		level = 1;
	}
}
