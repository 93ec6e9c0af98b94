/**
 * Holds a count and an array of names; has no methods.
 */
public final class NamedList {
    public int total;
    public String[] names;
}
