// Stand-in for Dragon Survival's DragonAbilities: makes ability keys.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DragonAbilities {
    public static ResourceKey<DragonAbility> key(Identifier id) { return ResourceKey.create(DragonAbility.REGISTRY, id); }
}
