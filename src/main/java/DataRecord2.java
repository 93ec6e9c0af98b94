/**
 * Record of type 0x04 holding a code, a dirty flag and byte payload.
 */
public final class DataRecord2 extends BaseRecord
{
    public short code = -1;
    public boolean dirty = false;
    public byte[] payload = null;

    public DataRecord2()
    {
        type = 0x04;
    }
}
