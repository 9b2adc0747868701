// Stand-in for Dragon Survival's DragonSpecies: a data-driven species and the abilities it has (entries of the dragonsurvival:dragon_species registry).
package by.dragonsurvivalteam.dragonsurvival.registry.dragon;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record DragonSpecies(List<Holder<DragonAbility>> abilities) {
    public static final ResourceKey<Registry<DragonSpecies>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("dragonsurvival", "dragon_species"));
}
