/**
 * Three parallel arrays, sized together by allocate and indexed alike.
 */
public final class SlotBuffers {
	public byte[] values = null;

	public short[] keys = null;

	public short[] ids = null;

	public final void allocate(byte n) {
		values = new byte[n];
		keys = new short[n];
		ids = new short[n];
	}
}
