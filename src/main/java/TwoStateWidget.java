/**
 * Record whose state is set to 2 when constructed.
 */
public final class TwoStateWidget extends BaseRecord {
    public TwoStateWidget() {
        state = 2;
    }
}
