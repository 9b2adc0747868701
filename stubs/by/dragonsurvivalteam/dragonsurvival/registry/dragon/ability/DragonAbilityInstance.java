// Stand-in for Dragon Survival's DragonAbilityInstance: a player's copy of an ability with its level, cooldown and cast progress.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DragonAbilityInstance {
    private final Holder<DragonAbility> ability;
    private int level;
    private int cooldown;
    private int currentTick;

    public DragonAbilityInstance(Holder<DragonAbility> ability, int level) {
        this.ability = ability;
        this.level = level;
    }

    public Holder<DragonAbility> ability() { return ability; }

    public DragonAbility value() { return ability.value(); }

    public ResourceKey<DragonAbility> key() { return ability.unwrapKey().orElse(null); }

    public Identifier identifier() { return ability.unwrapKey().map(ResourceKey::identifier).orElse(null); }

    public String id() { return String.valueOf(identifier()); }

    public int level() { return level; }

    public void setLevel(int level) { this.level = level; }

    public int cooldown() { return cooldown; }

    public void setCooldown(int cooldown) { this.cooldown = Math.max(0, cooldown); }

    public int getCurrentTick() { return currentTick; }

    public boolean isPassive() { return value().activation().type() == Activation.Type.PASSIVE; }

    public void setCurrentTick(int tick) { this.currentTick = tick; }

    @Override public String toString() { return "DragonAbilityInstance[" + id() + " lv" + level + " cd" + cooldown + "]"; }
}
