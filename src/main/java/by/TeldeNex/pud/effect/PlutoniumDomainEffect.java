/*
 * Spawns a plutonium domain entity for a server player during the opening ticks of this effect,
 * keeping at most one live domain per owner in range. The effect ticks only when the remaining
 * duration is a multiple of 20. Each tick works out elapsed time against a full duration that it
 * recomputes from the player's ability level.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.PlutoniumDomainEntity;
import by.TeldeNex.pud.handler.SkillEffectHandler;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class PlutoniumDomainEffect extends MobEffect {
    public PlutoniumDomainEffect() {
        super(MobEffectCategory.BENEFICIAL, -10027213);
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide()) return true;
        if (!(entity instanceof ServerPlayer sp)) return true;

        MobEffectInstance inst = sp.getEffect(ModEffects.plutoniumDomainHolder());
        if (inst == null) return true;
        int lv = Math.max(1, SkillEffectHandler
                .getAbilityLevel(sp, "plutonium_domain"));
        // Assumes the effect was given for this computed length. Level 3 gives 300 + 200 = 500, so
        // 480 remaining means 20 elapsed; any other starting duration pushes elapsed outside the
        // window.
        int total = 300 + 100 * (lv - 1);
        int elapsed = total - inst.getDuration();
        // Only spawn the domain during the first 40 ticks of the effect
        if (elapsed < 0 || elapsed > 40) return true;

        UUID ownerId = sp.getUUID();
        // Looks for a live domain owned by this player in a box reaching 256 blocks around them,
        // so repeated ticks in the window spawn at most one.
        boolean hasDomain = !sp.level()
                .getEntitiesOfClass(PlutoniumDomainEntity.class,
                        new AABB(sp.blockPosition()).inflate(256),
                        e -> e.isAlive() && ownerId.equals(e.getOwnerUuid()))
                .isEmpty();
        if (!hasDomain) {
            PlutoniumDomainEntity domain = new PlutoniumDomainEntity(
                    ModEntities.PLUTONIUM_DOMAIN.get(), sp.level());
            domain.setOwner(sp);
            domain.initFromLevel(lv);
            domain.setPos(sp.getX(), sp.getY() + 0.5, sp.getZ());
            sp.level().addFreshEntity(domain);
            Pu_Dragon.LOGGER.info("钚龙领域生成: {} 等级 {} 半径 {}",
                    sp.getName().getString(), lv, domain.getRadius());
        }

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Total is always a multiple of 100, so these ticks land at elapsed 0, 20 and 40, giving
        // up to three spawn checks.
        return duration % 20 == 0;
    }
}
