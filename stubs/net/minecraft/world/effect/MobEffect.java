// Stand-in for Minecraft's MobEffect: category, attribute modifiers applied while active, and the tick hooks LivingEntity calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    /** The colour only matters to drawing, which is not rebuilt, so it is not kept. */
    protected MobEffect(MobEffectCategory category, int color) { this.category = category; }

    /** Called when shouldApplyEffectTickThisTick says so; returning false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) { }

    /** Amount per level: the modifier amount is multiplied by amplifier + 1. */
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attr, mod) -> {
            AttributeInstance inst = map.getInstance(attr);
            inst.removeModifier(mod.id());
            inst.addTransientModifier(new AttributeModifier(mod.id(), mod.amount() * (amplifier + 1), mod.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        attributeModifiers.forEach((attr, mod) -> map.getInstance(attr).removeModifier(mod.id()));
    }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
}
