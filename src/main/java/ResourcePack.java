/*
 * Reads a pack of named entries from a stream whose first byte is the entry count. Each entry is
 * read in turn, stored by position and by name, and once all are loaded a second pass links
 * children, so a link may point to any entry in the pack. update releases everything.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourcePack extends Resource {
	public ResourceEntry[] items;
	public Hashtable entries = null;

	public final ResourceEntry getEntry(String name) {
		return (ResourceEntry) entries.get(name);
	}

	/**
	 * Releases every entry and drops both indexes, and the pack is no longer loaded; getEntry
	 * cannot be used after this.
	 */
	public final void update() {
		super.update();
		int len = items.length;

		for (int i = 0; i < len; i++) {
			items[i].clear();
			items[i] = null;
		}

		items = null;
		entries.clear();
		entries = null;
	}

	public final boolean readFrom(InputStream stream) {
		try {
			// The count is one byte, 0 to 255. End of stream yields -1, the array size fails, and
			// the catch returns false; a repeated name keeps the later entry in entries.
			int count = stream.read();
			items = new ResourceEntry[count];
			entries = new Hashtable();

			int i;
			ResourceEntry item;
			for (i = 0; i < count; i++) {
				item = new ResourceEntry(this);
				item.readFrom(stream);
				items[i] = item;
				entries.put(item.name, item);
			}

			for (i = 0; i < count; i++) {
				item = items[i];
				item.linkChildren();
			}

			stream.close();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}
}
