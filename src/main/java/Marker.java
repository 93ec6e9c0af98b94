/**
 * Record of type 3 whose pendingId starts at -1.
 */
public final class Marker extends BaseRecord  {

    public int pendingId = -1;

    public Marker() {
        type = 3;
    }

}
