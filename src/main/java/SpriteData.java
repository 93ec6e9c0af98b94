/**
 * Item-slot record with numeric defaults, an owner actor and two optional id lists. splitNibbles
 * stores the arithmetically shifted high part and the low four bits of a byte: 0x5A gives 5 and
 * 10, and a negative byte gives a negative high part. matchesAllowed and passesExclusion each
 * return true when their list is null or contains the given id, and false otherwise.
 */
public final class SpriteData extends ItemSlot {
	public int level2 = 10;
	public int rank = 3;
	public int count = 4;
	public int limit = 5;
	public byte typeId = 0;
	public byte flagA = 0;
	public boolean enabled = false;
	public byte rowIndex2 = (byte) 0;
	public byte slot = (byte) -1;
	public int cost = 10;
	public byte group = (byte) 0;
	public short power = (short) 0;
	public short speed = (short) 0;
	public short range = (short) 0;
	public byte kind2 = (byte) 0;
	public byte tier = (byte) 0;
	public short bonus = (short) 0;
	public byte mode = (byte) 0;
	public short damage = (short) 0;
	public byte stance = (byte) 0;
	public byte variant = (byte) 0;
	public byte phase = (byte) 0;
	public short[] frames = null;
	public short duration = (short) 0;
	public byte highNibble = 0;
	public byte lowNibble = 0;
	Actor owner = null;
	public byte[] matchIds = null;
	public byte[] excludeIds = null;


	public final void splitNibbles(byte packed) {
		this.highNibble = (byte)(packed >> 4);
		this.lowNibble = (byte)(packed & 15);
	}

	public final boolean matchesAllowed(byte mode) {
		if (this.matchIds != null) {
			for (byte i = 0; i < this.matchIds.length; i++) {
				if (mode == this.matchIds[i]) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	public final boolean passesExclusion(byte mode) {
		if (this.excludeIds != null) {
			for (byte i = 0; i < this.excludeIds.length; i++) {
				if (mode == this.excludeIds[i]) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}
}
