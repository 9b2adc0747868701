// Stand-in for Minecraft's ItemEnchantments: enchantment holder -> level of one stack (immutable; Mutable builds changes).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>());

    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = Collections.unmodifiableMap(enchantments); }

    /**
     * Falls back to matching by resource key, so a different holder object for the same
     * enchantment still finds its entry; the game's map looks holders up by equality alone.
     */
    private static Holder<Enchantment> find(Map<Holder<Enchantment>, Integer> map, Holder<Enchantment> holder) {
        if (map.containsKey(holder)) return holder;
        if (holder.unwrapKey().isEmpty()) return null;
        for (Holder<Enchantment> h : map.keySet()) if (h.unwrapKey().equals(holder.unwrapKey())) return h;
        return null;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        Holder<Enchantment> h = find(enchantments, enchantment);
        return h == null ? 0 : enchantments.get(h);
    }

    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

    /**
     * Gives boxed Map.Entry pairs here, unlike the game's Object2IntMap entries.
     */
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return enchantments.entrySet(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && enchantments.equals(e.enchantments); }

    @Override public int hashCode() { return enchantments.hashCode(); }

    @Override public String toString() { return "ItemEnchantments" + enchantments; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments;

        public Mutable(ItemEnchantments from) { this.enchantments = new LinkedHashMap<>(from.enchantments); }

        public void set(Holder<Enchantment> enchantment, int level) {
            Holder<Enchantment> h = find(enchantments, enchantment);
            if (h != null) enchantments.remove(h);
            if (level > 0) enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) set(enchantment, Math.max(getLevel(enchantment), level));
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            Holder<Enchantment> h = find(enchantments, enchantment);
            return h == null ? 0 : enchantments.get(h);
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new LinkedHashMap<>(enchantments)); }
    }
}
