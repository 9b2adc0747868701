/*
 * A one-shot mob effect: on its first server tick for a player it broadcasts a nova trigger,
 * optionally sends a burst of particles, spawns a lasting decay zone at the player and then
 * removes itself. A static per-player map of the last trigger time keeps bursts at least 240 game
 * ticks apart. Other entities holding the effect are ignored.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.handler.AbilityEffectHandler;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModParticles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class DecayNovaEffect extends MobEffect {

    /** 上次触发时间追踪（防重复触发） */
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();
    /**
     * 240 ticks is twelve seconds at the normal 20 ticks per second.
     */
    private static final long TRIGGER_MIN_INTERVAL_TICKS = 240;

    public DecayNovaEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFF33FF66); // 绿色
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        // Non-players are skipped, and returning true leaves the effect in place.
        if (!(entity instanceof ServerPlayer player)) return true;

        long now = player.level().getGameTime();
        Long last = LAST_TRIGGER_TICK.get(player.getUUID());
        // Inside the cooldown the effect is kept and retried every tick, so one reapplied 100
        // ticks after a trigger at time 1000 fires at game time 1240 if it still lasts then.
        if (last != null && now - last < TRIGGER_MIN_INTERVAL_TICKS) {
            return true;
        }
        // The time is stored before any other work, so a failure further down still counts as a
        // trigger.
        LAST_TRIGGER_TICK.put(player.getUUID(), now);

        ServerLevel level = (ServerLevel) player.level();

        // 广播特效到客户端
        ModNetwork.broadcastParticleTrigger(player, "decay_nova", player.getX(), player.getY() + 0.5, player.getZ(), 128);

        // The network trigger above is sent whatever this flag is; only the server-side particles
        // below depend on it.
        if (ModConfig.effectDecayFx) {
            // === 粒子特效（全部受配置控制）===
            for (int i = 0; i < 60; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double radius = 1 + level.getRandom().nextDouble() * 4;
                level.sendParticles(ParticleTypes.END_ROD,
                        player.getX() + Math.cos(angle) * radius,
                        player.getY() + level.getRandom().nextDouble() * 3,
                        player.getZ() + Math.sin(angle) * radius,
                        1, 0, 0.08, 0, 0.005);
            }
            for (int i = 0; i < 30; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double radius = 2 + level.getRandom().nextDouble() * 5;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        player.getX() + Math.cos(angle) * radius,
                        player.getY() + 0.5 + level.getRandom().nextDouble() * 2,
                        player.getZ() + Math.sin(angle) * radius,
                        1, 0, 0.03, 0, 0.002);
            }
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    player.getX(), player.getY() + 1, player.getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY() + 0.5, player.getZ(), 1, 0, 0, 0, 0);
            for (int i = 0; i < 40; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double radius = level.getRandom().nextDouble() * 6;
                // Smoke fills a disk of radius up to 6 around the feet, with its offsets pointing
                // away from the player along the same angle.
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        player.getX() + Math.cos(angle) * radius,
                        player.getY() + 0.3 + level.getRandom().nextDouble() * 0.5,
                        player.getZ() + Math.sin(angle) * radius,
                        1, Math.cos(angle) * 0.2, 0.08, Math.sin(angle) * 0.2, 0);
            }
            for (int i = 0; i < 20; i++) {
                // Twenty glow particles are spread through a 6 by 3 by 6 box centred horizontally
                // on the player.
                level.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(),
                        player.getX() + (level.getRandom().nextDouble() - 0.5) * 6,
                        player.getY() + level.getRandom().nextDouble() * 3,
                        player.getZ() + (level.getRandom().nextDouble() - 0.5) * 6,
                        1, 0, 0.05, 0, 0.002);
            }
        }

        // === 持续区域效果 ===
        AbilityEffectHandler.spawnDecayZone(level, player.position(), amplifier + 1, player.getUUID());

        // The zone and the log both use amplifier + 1, so amplifier 0 is level 1.
        Pu_Dragon.LOGGER.info("辐射新星特效触发: {} (等级{})", player.getName().getString(), amplifier + 1);
        // Removing the effect here makes each application fire at most once.
        player.removeEffect(ModEffects.decayNovaHolder());
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The check runs every tick, so a pending application fires as soon as the cooldown ends.
        return true;
    }

    /**
     * Entries in the trigger map are removed only here.
     */
    public static void cleanup(UUID id) {
        LAST_TRIGGER_TICK.remove(id);
    }
}
