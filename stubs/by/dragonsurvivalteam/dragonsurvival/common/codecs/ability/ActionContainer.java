// Stand-in for Dragon Survival's ActionContainer: one action of an ability and the point of the cast at which it runs.
package by.dragonsurvivalteam.dragonsurvival.common.codecs.ability;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.targeting.AbilityTargeting;

public record ActionContainer(AbilityTargeting effect, TriggerPoint triggerPoint) {
    public enum TriggerPoint { DEFAULT, CHARGING }
}
