// Stand-in for Minecraft's SynchedEntityData: a real map accessor id -> value; one process, so nothing is sent.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /** Ids continue after the ids of the superclasses, as the game numbers them. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // No cap here; the game rejects ids over 254.
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> c) {
        Integer n = NEXT_ID.get(c);
        if (n != null) return n;
        return c.getSuperclass() == null ? 0 : nextId(c.getSuperclass());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synched data key " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synched data key " + key.id());
        // Only stores; the game tells the entity of changes too.
        values.put(key.id(), value);
    }

    /**
     * Fills the data it belongs to. An inner (not static) class here, unlike the game, so that the mod's
     * `@NonNull SynchedEntityData.Builder` parameter compiles (a type annotation may sit on an enclosing type).
     */
    public class Builder {
        public Builder(Object owner) {
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate synched data id " + key.id());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return SynchedEntityData.this;
        }
    }
}
