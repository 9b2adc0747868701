// Stand-in for Minecraft's Property: a named block-state property with its finite list of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Compared by identity here; Minecraft's properties are equal by name and type.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public abstract List<T> getPossibleValues();

    @Override public String toString() { return name; }
}
