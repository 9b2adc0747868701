// Stand-in for Dragon Survival's DSAttributes: its player attributes, registered under dragonsurvival: ids.
package by.dragonsurvivalteam.dragonsurvival.registry;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DSAttributes {
    public static final Holder<Attribute> FLIGHT_SPEED = register("flight_speed", 0.1, 0, 100);
    public static final Holder<Attribute> MANA = register("mana", 20, 0, 1000);
    public static final Holder<Attribute> MANA_REGENERATION = register("mana_regeneration", 1, 0, 1000);
    public static final Holder<Attribute> LAVA_SWIM_SPEED = register("lava_swim_speed", 0, 0, 1);
    public static final Holder<Attribute> DRAGON_ABILITY_DAMAGE = register("dragon_ability_damage", 1, 0, 1000);
    public static final Holder<Attribute> PENALTY_RESISTANCE_TIME = register("penalty_resistance_time", 0, 0, 1000000);

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Attributes.register(Identifier.fromNamespaceAndPath("dragonsurvival", name), defaultValue, min, max);
    }
}
