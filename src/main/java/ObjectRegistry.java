import java.util.Enumeration;
import java.util.Hashtable;

public final class ObjectRegistry {

    public Hashtable objects;

    public ObjectRegistry() {
        objects = new Hashtable();
        new Hashtable();
    }

    public final void register(Entity entity) {
        objects.put(String.valueOf(entity.id), entity);
    }

    public final void removeById(String key) {
        if ((Entity) objects.get(key) != null) {
            ((Entity) objects.get(key)).dispose();
            objects.remove(key);
        }
    }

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
            ((Entity) enumeration.nextElement()).dispose();
        }
        objects.clear();
    }
}
