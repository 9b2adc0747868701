// Stand-in for Dragon Survival's Activation: how an ability is used (type), its mana cost, cast time and cooldown (same at every level here).
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation;

public record Activation(Type type, float initialManaCost, int castTime, int cooldown) {
    public enum Type { PASSIVE, SIMPLE, CHANNELED }

    public float getInitialManaCost(int level) { return initialManaCost; }

    public int getCastTime(int level) { return castTime; }

    public int getCooldown(int level) { return cooldown; }
}
