package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.util.ModDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Radiation sickness (amplifier 0-4), applied by RadiationManager, RadiationHelper.irradiate and
 * the foods, and lowered by RadiationDecayHandler. Players suffer through their radiation level in
 * RadiationManager; every other living entity takes radiation damage from the effect itself.
 */
public class RadiationEffect extends MobEffect {

    public RadiationEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF55FF33);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs only when the remaining duration is a multiple of 20, once a second.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active. Players take their harm through RadiationManager
        // instead.
        if (entity instanceof Player) return true;
        if (PlutoniumDragonEvents.isEntityRadiationImmune(entity.getType())) return true;
        // Once a second: 1 plus the amplifier, scaled by the config and the entity type's settings.
        float damage = (1.0f + amplifier) * ModConfig.radiationDamageMul
                * PlutoniumDragonEvents.getEntityRadiationDamageMultiplier(entity.getType())
                * (1.0f - PlutoniumDragonEvents.getEntityRadiationResistance(entity.getType()));
        // With amplifier 2, a multiplier product of 1 and resistance 0.25, the damage is 3 × 0.75
        // = 2.25. Full resistance gives 0, and nothing is dealt.
        if (damage > 0.01f) {
            entity.hurtServer(level, ModDamageTypes.radiation(level), damage);
        }
        return true;
    }
}
