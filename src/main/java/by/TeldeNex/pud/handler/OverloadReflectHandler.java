/*
 * Reflects part of the damage that a player under Overload receives back onto a living attacker,
 * and reports each such attack to OverloadShareHandler as hostility. Reflection is skipped when
 * the attacker also has Overload or is protected, and it is limited by a per-attacker cooldown in
 * LAST_REFLECT_TICK. TrueDamage.deal applies a hit scaled by REFLECT_RATIO, and an extra
 * EXTRA_RATIO of the incoming damage is added for sources that are not true damage. Particles,
 * sound and a network trigger follow only when the true-damage hit landed.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Отражение урона атакующему, пока цель под Перегрузкой (~30% как true damage).
 */

@EventBusSubscriber(modid = "pu_dragon")
public class OverloadReflectHandler {

    private static final float REFLECT_RATIO = 0.3F;
    private static final float EXTRA_RATIO = 0.4F;
    /**
     * Measured in game ticks: after a reflection at tick 100, the same attacker cannot be
     * reflected again until tick 110.
     */
    private static final long REFLECT_COOLDOWN_TICKS = 10;

    /**
     * Keyed by attacker UUID rather than victim, so the cooldown is shared across every Overload
     * victim that the attacker hits.
     */
    private static final Map<UUID, Long> LAST_REFLECT_TICK = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_REFLECT_TICK.remove(event.getEntity().getUUID());
    }

    private OverloadReflectHandler() {}

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!victim.hasEffect(ModEffects.overloadHolder())) return;

        Entity src = event.getSource().getEntity();
        if (!(src instanceof LivingEntity attacker)) return;
        if (attacker == victim || !attacker.isAlive()) return;
        if (TargetFilter.isProtectedPlayer(attacker)) return;

        // Logged before the attacker's own Overload check, so an attack counts as hostile for ally
        // sharing even when nothing is reflected.
        OverloadShareHandler.recordAttack(victim, attacker.getUUID());

        if (attacker.hasEffect(ModEffects.overloadHolder())) return;

        long now = victim.level().getGameTime();
        Long last = LAST_REFLECT_TICK.get(attacker.getUUID());
        if (last != null && now - last < REFLECT_COOLDOWN_TICKS) return;

        // The cooldown starts before damage is dealt, so it applies even if the true-damage hit
        // fails.
        LAST_REFLECT_TICK.put(attacker.getUUID(), now);

        // 1) True damage (30%)
        boolean dealt = TrueDamage.deal(attacker, REFLECT_RATIO, victim);

        // 2) Дополнительный урон 40% от входящего, если входящий урон не true damage
        float incoming = event.getNewDamage();
        // Example: 10 incoming damage that is not true damage adds 4 extra. Clearing
        // invulnerableTime first keeps the attacker's hurt cooldown from swallowing this hit. This
        // extra hit does not depend on whether the true-damage hit landed.
        boolean isPercentDamage = TrueDamage.isTrueDamage(event.getSource());
        if (!isPercentDamage && incoming > 0) {
            attacker.invulnerableTime = 0;
            attacker.hurt(TrueDamage.source(victim.level(), victim), incoming * EXTRA_RATIO);
        }

        // Effects follow only a landed true-damage hit. Particles are further gated by the reflect
        // FX config, while the sound and the client trigger always play.
        if (!dealt) return;

        ServerLevel sl = (ServerLevel) victim.level();
        if (ModConfig.effectReflectFx) {
            sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_BURST.get(),
                    attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.5, attacker.getZ(),
                    12, 0.35, 0.35, 0.35, 0.05);
        }
        sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f, 1.2f);
        ModNetwork.broadcastParticleTrigger(victim, "overload_reflect",
                attacker.getX(), attacker.getY() + 1, attacker.getZ(), 48.0);
    }
}
