/*
 * Reads one node of a ResourcePack from a stream and links it to other nodes by key. readFrom
 * fills a numeric-string name, kind, flag, four bounds and a list of keys. linkChildren looks each
 * key up in the tree and adds this entry to that entry's children. It must therefore run after the
 * named entries are in the tree and before clear drops the keys.
 */
import java.io.InputStream;
import java.util.Vector;

public final class ResourceEntry {

	public String name;

	public String label = "Thiên thư";

	public short scale = 1;

	public byte kind = 0;

	public byte flag = 0;

	public byte level = 1;

	public short count;

	// Icon id of a skill-tree node (GameContext.readSkillTree).
	public short id;

	public short[] bounds = null;

	public String[] childKeys = null;

	public Vector children = null;

	public ResourcePack tree;

	public ResourceEntry(ResourcePack tree) {
		this.tree = tree;
	}

	public final void clear() {
		this.bounds = null;
		this.childKeys = null;
		this.name = null;
	}

	private final void addChild(ResourceEntry entry) {
		if (this.children == null) {
			this.children = new Vector();
		}

		this.children.addElement(entry);
	}

	public final void linkChildren() {
		if (this.childKeys == null) {
			return;
		}

		ResourceEntry child;
		for (int i = 0; i < this.childKeys.length; i++) {
			// Keys that resolve to null are skipped with no error.
			if ((child = this.tree.getEntry(this.childKeys[i])) != null) {
				child.addChild(this);
			}
		}
	}

	public final void readFrom(InputStream stream) throws Exception {

		this.name = String.valueOf(DataReader.readShort(stream));

		this.kind = (byte) stream.read();

		this.flag = (byte) stream.read();

		this.bounds = new short[4];
		for (int i = 0; i < 4; i++) {
			this.bounds[i] = DataReader.readShort(stream);
		}

		// The count is a single byte, so an entry holds 0 to 255 keys.
		int childCount = stream.read();
		this.childKeys = new String[childCount];

		for (int i = 0; i < childCount; i++) {
			this.childKeys[i] = String.valueOf(DataReader.readShort(stream));
		}
	}
}
