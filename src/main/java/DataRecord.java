/**
 * Plain field holder; type starts at -1, others at defaults.
 */
public final class DataRecord {
    int value;

    short level;

    byte type = (byte) -1;

    String name;

    byte slot;

    byte flag;
}
