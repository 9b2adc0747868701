// Stand-in for Dragon Survival's AbilityTargeting: what an ability action does to its caster's surroundings when it runs.
package by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.targeting;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface AbilityTargeting {
    void apply(ServerPlayer dragon, DragonAbilityInstance ability);
}
