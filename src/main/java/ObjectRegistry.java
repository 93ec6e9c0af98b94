/*
 * Holds actors keyed by the decimal string of their entity id. Removal and disposal call each
 * actor's update() before dropping it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ObjectRegistry {

    public Hashtable objects;

    public ObjectRegistry() {
        objects = new Hashtable();
        new Hashtable();
    }

    /**
     * A second actor with the same id replaces the first.
     */
    public final void register(Actor entity) {
        objects.put(String.valueOf(entity.entityId), entity);
    }

    public final void removeById(String key) {
        if ((Actor) objects.get(key) != null) {
            ((Actor) objects.get(key)).update();
            objects.remove(key);
        }
    }

    /**
     * Uses the same string key as register, so int id 7 matches key "7".
     */
    public final boolean contains(int id) {
        if (objects.containsKey(String.valueOf(id))) {
            return true;
        } else {
            return false;
        }
    }

    public final void disposeAll() {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor) enumeration.nextElement()).update();
        }
        objects.clear();
    }
}
