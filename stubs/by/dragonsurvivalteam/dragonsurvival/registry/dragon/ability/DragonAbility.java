// Stand-in for Dragon Survival's DragonAbility: a data-driven ability (activation, maximum level, actions); entries of dragonsurvival:dragon_ability.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record DragonAbility(Activation activation, int maxLevel, List<ActionContainer> actions) {
    public static final ResourceKey<Registry<DragonAbility>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("dragonsurvival", "dragon_ability"));

    public int getMaxLevel() { return maxLevel; }
}
