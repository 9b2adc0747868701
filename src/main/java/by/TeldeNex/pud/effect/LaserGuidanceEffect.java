/*
 * Turns this status effect on a server player into a delayed laser strike. On a tick that passes a
 * per-player throttle, it resolves a target point, spawns a magic circle at the player's feet and
 * broadcasts darkening triggers at the target. It then removes the effect. When the circle
 * expires, its callback spawns a LaserGuidanceEntity locked on that point and plays the activation
 * burst. Two static maps keyed by player UUID are shared by every instance: one holds the last
 * trigger game time, the other holds the current guidance entity's UUID so the next cast can
 * discard it.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.entity.LaserGuidanceEntity;
import by.TeldeNex.pud.entity.MagicCircleEntity;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.handler.AbilityEffectHandler;
import by.TeldeNex.pud.handler.StrikeTargeting;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.util.BlastPhysics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 激光制导效果
 *
 * 效果：玩家脚下展开法阵，法阵结束后生成锁定落点的激光制导实体
 */
public class LaserGuidanceEffect extends MobEffect {

    // 存储玩家发动的制导实体 UUID
    private static final ConcurrentHashMap<UUID, UUID> ACTIVE_GUIDANCE = new ConcurrentHashMap<>();

    // 触发节流
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();
    /**
     * 240 ticks at 20 per second is 12 seconds. A throttled call returns before removeEffect, so
     * the effect stays active and fires on the first tick after the window if it has not expired
     * by then.
     */
    private static final long TRIGGER_MIN_INTERVAL_TICKS = 240; // 12 秒冷却

    public LaserGuidanceEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFFFF4444);
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        // Only server players cast; other entities keep the effect and nothing happens.
        if (!(entity instanceof ServerPlayer player)) return true;

        ServerLevel level = player.level();

        long now = level.getGameTime();
        Long last = LAST_TRIGGER_TICK.get(player.getUUID());
        // Example: last trigger at game time 1000 gives a skip at 1100 (100 < 240) and a cast at
        // 1240. The new time is stored before the cast starts.
        if (last != null && (now - last) < TRIGGER_MIN_INTERVAL_TICKS) return true;
        LAST_TRIGGER_TICK.put(player.getUUID(), now);

        // 清理旧的制导
        UUID oldGuidance = ACTIVE_GUIDANCE.remove(player.getUUID());
        // The old entity is discarded only if level.getEntity still finds it in this level;
        // otherwise only the map entry is dropped.
        if (oldGuidance != null) {
            Entity oldEntity = level.getEntity(oldGuidance);
            if (oldEntity != null) {
                oldEntity.discard();
            }
        }

        // Target priority: a resolved entity's position at cast time (a snapshot, not tracked
        // later), then the surface point at the given x/z coordinates, then the player's own
        // position with no lock message.
        StrikeTargeting.Resolution res = StrikeTargeting.resolve(player);
        Vec3 targetPos;
        Component lockMsg = null;
        if (res.hasEntity()) {
            targetPos = res.entity().position();
            lockMsg = Component.translatable(
                "message.pud.laser_guidance.lock_target", res.entity().getName().getString());
        } else if (res.hasCoords()) {
            double[] c = res.coords();
            targetPos = StrikeTargeting.surfacePos(player, c[0], c[1]);
            lockMsg = Component.translatable(
                "message.pud.laser_guidance.lock_coords",
                (int) Math.floor(c[0]), (int) Math.floor(c[1]));
        } else {
            targetPos = player.position();
        }

        // The circle lives 80 ticks before the guidance appears; the sky dim lasts 80 + 140 = 220
        // ticks, covering the delay and the strike.
        final int LASER_CAST_DELAY = 80;
        final int LASER_SKY_DIM_TICKS = LASER_CAST_DELAY + 140;
        // Effectively final copies so the expiry lambda can capture them.
        final Vec3 finalTarget = targetPos;
        final int finalAmp = amplifier;
        // Example: amplifier 0 gives radius 36, amplifier 2 gives 52. For non-negative amplifiers
        // the 2.0 floor below never binds.
        float laserRadius = (float) (36.0 + amplifier * 8.0);

        MagicCircleEntity mc = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        mc.setPos(new Vec3(player.getX(), player.getY() + 0.03, player.getZ()));
        mc.setRadius(Math.max(2.0f, laserRadius));
        mc.setColor(0.45f, 0.72f, 1.0f, 1.0f);
        mc.setPatternType(0);
        mc.setBaseRotationSpeed(0.95f);
        mc.setRotationSpeed(0.95f);
        mc.setMaxLife(LASER_CAST_DELAY);
        // Runs when the circle reaches its max life. The guidance spawns at the player's position
        // at that moment, not at cast time, and is skipped if the player has left or died
        // meanwhile.
        mc.setOnExpire(() -> {
            if (player.isRemoved() || !player.isAlive()) return;

            LaserGuidanceEntity guidance = new LaserGuidanceEntity(ModEntities.LASER_GUIDANCE.get(), level);
            guidance.setPos(player.getX(), player.getY() + 0.5, player.getZ());
            guidance.setOwner(player);
            guidance.setLockPosition(finalTarget);
            guidance.setAmplifier(finalAmp);
            level.addFreshEntity(guidance);
            // Recorded so the next cast can discard this entity.
            ACTIVE_GUIDANCE.put(player.getUUID(), guidance.getUUID());

            // The release burst sits 1.2 blocks above the target with 80% of the laser radius,
            // e.g. 28.8 at amplifier 0.
            AbilityEffectHandler.spawnLaserReleaseEffect(level, new Vec3(finalTarget.x, finalTarget.y + 1.2, finalTarget.z), laserRadius * 0.8f);
            spawnActivationEffects(level, finalTarget, player);
        });
        level.addFreshEntity(mc);
        // The broadcast range is max(160, 3 × radius): 160 at amplifier 0 (3 × 36 = 108) and 180
        // at amplifier 3 (radius 60). The dark domain radius is 1.18 × laser radius.
        ModNetwork.broadcastParticleTrigger(player, "laser_dark_domain",
            finalTarget.x, finalTarget.y, finalTarget.z
            , Math.max(160.0D, laserRadius * 3.0D), laserRadius * 1.18f);
        ModNetwork.broadcastParticleTrigger(player, "laser_sky_dim",
            finalTarget.x, finalTarget.y, finalTarget.z
            , Math.max(160.0D, laserRadius * 3.0D), LASER_SKY_DIM_TICKS);

        // 移除效果
        player.removeEffect(ModEffects.laserGuidanceHolder());

        Pu_Dragon.LOGGER.info("激光制导已激活: 玩家={}, 落点=({}, {}, {})",
            player.getName().getString(), targetPos.x, targetPos.y, targetPos.z);

        // A message is sent only when an entity or coordinates were resolved, not in the
        // self-target fallback.
        if (lockMsg != null) player.sendSystemMessage(lockMsg);

        return true;
    }

    /**
     * Only particles depend on ModConfig.effectProjectileFx; the sounds, shockwave, camera shake
     * and client trigger always run. The sky burst is capped at the level's max Y. The ground ring
     * is 16 END_ROD points at a random 2 to 4 block radius.
     */
    private void spawnActivationEffects(ServerLevel level, Vec3 pos, ServerPlayer player) {
        if (ModConfig.effectProjectileFx) {
            // 激活爆炸效果
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, pos.x, pos.y + 1.0, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                pos.x, pos.y + 1.0, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            double skyY = Math.min(pos.y + 20.0, level.getMaxY());
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, pos.x, skyY, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            for (int i = 0; i < 16; i++) {
                double angle = (2 * Math.PI * i) / 16.0;
                double radius = 2.0 + level.getRandom().nextDouble() * 2.0;
                level.sendParticles(ParticleTypes.END_ROD, pos.x + Math.cos(angle) * radius, pos.y + 0.5, pos.z + Math.sin(angle) * radius, 2, 0.1D, 0.2D, 0.1D, 0.05D);
            }
            // 玩家周围的能量聚集效果
            Vec3 playerPos = player.position();
            for (int i = 0; i < 8; i++) {
                double angle = (2 * Math.PI * i) / 8.0;
                level.sendParticles(ParticleTypes.END_ROD,
                    playerPos.x + Math.cos(angle) * 0.5, playerPos.y + 1.0, playerPos.z + Math.sin(angle) * 0.5,
                    1, 0.0D, 0.3D, 0.0D, 0.02D);
            }
        }

        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0f, 0.8f);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 2.0f, 0.6f);
        BlastPhysics.applyShockwave(level, pos, 14.0D, 1.1D);
        ModNetwork.sendAreaCameraShake(level, pos.x, pos.y + 1.0, pos.z, 40.0D, 6.0f, 30);
        ModNetwork.broadcastParticleTrigger(player, "laser_guidance", pos.x, pos.y, pos.z, 128.0D);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    /**
     * 清理玩家的制导追踪（供外部调用）
     */
    public static void cleanupPlayer(UUID playerId) {
        // Forgets only the tracked guidance UUID; the entity itself and the throttle timestamp are
        // left untouched.
        ACTIVE_GUIDANCE.remove(playerId);
    }
}
