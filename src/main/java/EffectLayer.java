/**
 * Object of RecordCache's pool 6; it holds no state of its own yet, so clearing it does nothing.
 */
public final class EffectLayer extends GameObject {
    public EffectLayer() {
        flags = 6;
    }

    public final void update() {
    }
}
