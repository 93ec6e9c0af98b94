/**
 * Script/dialog data object.
 * Carries script command bytes (payload) and a display string (label).
 */
public final class ScriptData extends GameObject {

    /** Raw script bytes */
    public byte[] payload = null;

    public short width;

    public short height;

    /** Bytes in use: a one-byte copy of the first value or the whole payload */
    public byte[] cachedData = null;

    public byte encoding = 3;

    public byte flags3 = 0;

    /** Display string/label */
    public String label;

    /** Key of the actor (type 2) or troop (type 3) this entry stands for */
    public String id;

    public byte type;

    public ScriptData() {
        this.flags = 12;
    }

    /**
     * Set payload and rebuild cachedData from it.
     *
     * @param data New payload bytes
     */
    public final void setPayload(byte[] data) {
        this.payload = data;
        this.cachedData = null;

        if (this.payload != null) {
            // A first byte of at most 4 is kept alone
            if (this.payload[0] <= 4) {
                this.cachedData = new byte[1];
                this.cachedData[0] = this.payload[0];
                return;
            }
            this.cachedData = this.payload;
        }
    }

    /**
     * Release script data, clearing cachedData and payload.
     */
    public final void update() {
        this.cachedData = null;
        this.payload = null;
    }

}
