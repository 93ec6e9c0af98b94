/**
 * BaseRecord subclass whose only change is starting with enabled true.
 */
public final class ConfigState extends BaseRecord {
    public ConfigState() {
        enabled = true;
    }
}
