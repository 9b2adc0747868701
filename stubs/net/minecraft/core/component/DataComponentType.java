// Stand-in for Minecraft's DataComponentType: the identity of one kind of item component (registered in DATA_COMPONENT_TYPE).
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

public class DataComponentType<T> {
    @Override public String toString() {
        var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id != null ? id.toString() : "DataComponentType";
    }
}
