// Stand-in for Minecraft's AttributeMap: attribute -> instance; an instance is made (at the attribute's default) when first asked for.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (attribute == null) return null;
        // Any attribute gets an instance, unlike the game, which gives null for attributes the
        // entity does not have.
        return instances.computeIfAbsent(attribute.value(), a -> new AttributeInstance(attribute));
    }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
}
