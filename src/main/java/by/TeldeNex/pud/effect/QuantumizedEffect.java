/*
 * While active on a server player who counts as a plutonium dragon, forces flight on and makes the
 * player pass through blocks, invisible, invulnerable and silent, with armor lowered by 20.
 * applyEffectTick reasserts all of this every tick. The armor modifier is added once and taken off
 * again in removeAttributeModifiers when the effect's modifiers are cleared.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.PlutoniumDragonEvents;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class QuantumizedEffect extends MobEffect {
    /**
     * Fixed id, so the armor penalty can be detected as already present and found again for
     * removal.
     */
    private static final Identifier QUANTUM_ARMOR_MODIFIER =
            Identifier.fromNamespaceAndPath("pu_dragon", "quantum_armor_removal");

    public QuantumizedEffect() {
        super(MobEffectCategory.BENEFICIAL, -7820545);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (!(entity instanceof ServerPlayer)) return true;
        if (entity instanceof ServerPlayer player) {
            if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return true;
            // Abilities are changed only when off, then onUpdateAbilities sends them to the
            // client. Flying speed grows by 0.05 per amplifier, so amplifier 2 gives 0.25.
            if (!player.getAbilities().mayfly) player.getAbilities().mayfly = true;
            if (!player.getAbilities().flying) player.getAbilities().flying = true;
            player.getAbilities().setFlyingSpeed(0.15f + amplifier * 0.05f);
            player.onUpdateAbilities();
            player.noPhysics = true;
            player.setInvisible(true);
            player.setInvulnerable(true);
            AttributeInstance armorAttr = player.getAttribute(Attributes.ARMOR);
            // Checking for the modifier first keeps the -20 armor from being added again on later
            // ticks.
            if (armorAttr != null && armorAttr.getModifier(QUANTUM_ARMOR_MODIFIER) == null) {
                armorAttr.addTransientModifier(new AttributeModifier(
                        QUANTUM_ARMOR_MODIFIER, -20.0, AttributeModifier.Operation.ADD_VALUE));
            }
            player.setSilent(true);
        } else {
            entity.setInvisible(true);
            entity.noPhysics = true;
            entity.setSilent(true);
        }
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        super.removeAttributeModifiers(attributeMap);
        // Any throwable while removing the armor modifier is caught and ignored, so the rest of
        // the effect's removal carries on.
        try {
            AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
            if (armor != null) {
                armor.removeModifier(QUANTUM_ARMOR_MODIFIER);
            }
        } catch (Throwable ignored) {
        }
    }
}
