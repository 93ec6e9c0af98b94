/**
 * Public fields only: a name, a count, a kind byte, start x and y, and a level.
 */
public final class ItemRecord {
	public String name;

	public int count;

	public byte kind;

	public int startX;

	public int startY;

	public byte level;
}
