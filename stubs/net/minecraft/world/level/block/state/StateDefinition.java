// Stand-in for Minecraft's StateDefinition: every combination of an owner's property values, one shared state object per combination.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<S> states;

    private StateDefinition(List<S> states) { this.states = List.copyOf(states); }

    public S any() { return states.get(0); }
    public List<S> getPossibleStates() { return states; }

    /** Builds one state from its values; the table maps every value combination to its state (filled once all exist). */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, S> table);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * A repeated property is skipped here, while the game throws on a duplicate property name.
         */
        public Builder<O, S> add(Property<?>... ps) {
            for (Property<?> p : ps) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            // Properties combine in the order added, so the first state has every property at its
            // first value; the game sorts properties by name, so any() and the state order can
            // differ.
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos)
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
            List<S> states = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(c);
                S s = factory.create(owner, values, table);
                table.put(values, s);
                states.add(s);
            }
            return new StateDefinition<>(states);
        }
    }
}
