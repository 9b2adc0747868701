// Stand-in for Nuclear Radiation's bindings: the radiation profile bound to an item or block id, kept in maps.
package igentuman.nr.api.binding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class Bindings {
    private static final Map<Identifier, Supplier<?>> ITEMS = new ConcurrentHashMap<>();
    private static final Map<Identifier, Supplier<?>> BLOCKS = new ConcurrentHashMap<>();

    private Bindings() {}

    public static void putItem(Identifier id, Supplier<?> profile) { ITEMS.put(id, profile); }

    public static void putBlock(Identifier id, Supplier<?> profile) { BLOCKS.put(id, profile); }

    /** The profile bound to the item (null when none). */
    public static Object getItem(Identifier id) { Supplier<?> s = ITEMS.get(id); return s == null ? null : s.get(); }

    public static Object getBlock(Identifier id) { Supplier<?> s = BLOCKS.get(id); return s == null ? null : s.get(); }
}
