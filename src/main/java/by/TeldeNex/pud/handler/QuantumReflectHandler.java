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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Damage reflection while the victim is Quantumized, built like OverloadReflectHandler. A
 * quantumized dragon is invulnerable, so most hits stop at the invulnerability check; both that
 * check and hits that do land are reflected, at most once per cooldown per attacker.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class QuantumReflectHandler {

    /** True damage as a share of the attacker's max health, and the share of a landed hit. */
    private static final float REFLECT_RATIO = 0.2F;
    private static final float EXTRA_RATIO = 0.5F;
    private static final long REFLECT_COOLDOWN_TICKS = 10;

    /** Last reflect game tick, keyed by attacker UUID; cleared when that player logs out. */
    private static final Map<UUID, Long> LAST_REFLECT_TICK = new ConcurrentHashMap<>();

    private QuantumReflectHandler() {}

    public static void cleanup(UUID playerId) {
        LAST_REFLECT_TICK.remove(playerId);
    }

    @SubscribeEvent
    public static void onInvulnerabilityCheck(EntityInvulnerabilityCheckEvent event) {
        // Only blocked hits; a hit that goes through is reflected from LivingDamageEvent.Pre.
        if (event.isInvulnerable() && event.getEntity() instanceof ServerPlayer victim) {
            // Blocked hits have no landed damage, so only the max-health share is reflected.
            reflect(victim, event.getSource(), 0f);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer victim) {
            reflect(victim, event.getSource(), event.getNewDamage());
        }
    }

    private static void reflect(ServerPlayer victim, DamageSource source, float incoming) {
        if (!victim.hasEffect(ModEffects.quantumizedHolder())) return;
        if (!(source.getEntity() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage and dead attackers are not reflected.
        if (attacker == victim || !attacker.isAlive()) return;
        if (TargetFilter.isProtectedPlayer(attacker)) return;
        // Reflected true damage must not be reflected again, and two quantumized players do not
        // reflect back and forth.
        if (TrueDamage.isTrueDamage(source) || attacker.hasEffect(ModEffects.quantumizedHolder())) return;

        long now = victim.level().getGameTime();
        Long last = LAST_REFLECT_TICK.get(attacker.getUUID());
        // The cooldown is 10 ticks, half a second. It is keyed by attacker, so it is shared across
        // every quantumized victim that attacker hits.
        if (last != null && now - last < REFLECT_COOLDOWN_TICKS) return;
        // The tick is stored before any damage, so even a reflect that deals nothing starts the
        // cooldown.
        LAST_REFLECT_TICK.put(attacker.getUUID(), now);

        // With REFLECT_RATIO 0.2, an attacker with 40 max health takes 8.
        boolean dealt = TrueDamage.deal(attacker, REFLECT_RATIO, victim);
        if (incoming > 0) {
            // Cleared so the extra hit is not absorbed by invulnerability frames the true-damage
            // hit above may have started.
            attacker.invulnerableTime = 0;
            // A landed hit of 10 sends another 5 back to the attacker.
            attacker.hurt(TrueDamage.source(victim.level(), victim), incoming * EXTRA_RATIO);
            dealt = true;
        }
        // No particles, sound or network trigger unless some damage was sent back.
        if (!dealt) return;

        // The victim is a ServerPlayer, so its level is a ServerLevel.
        ServerLevel sl = (ServerLevel) victim.level();
        if (ModConfig.effectReflectFx) {
            sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(),
                    attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.5, attacker.getZ(),
                    12, 0.35, 0.35, 0.35, 0.05);
        }
        sl.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        ModNetwork.broadcastParticleTrigger(victim, "quantum_reflect",
                attacker.getX(), attacker.getY() + 1, attacker.getZ(), 48.0);
    }
}
