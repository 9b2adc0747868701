/*
 * Fires a nuclear blast once per application on a server player, with at most one trigger per 100
 * ticks per player. It broadcasts a client trigger, strips two fusion tags, calls
 * NuclearBlastHandler, then removes the effect.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.handler.NuclearBlastHandler;
import by.TeldeNex.pud.network.ModNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class NuclearBlastEffect extends MobEffect {
    // 触发节流
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();
    /**
     * 100 ticks is 5 seconds; a throttled tick leaves the effect active so it fires once the
     * window passes.
     */
    private static final long TRIGGER_MIN_INTERVAL_TICKS = 100; // 5秒冷却

    public NuclearBlastEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFF3399FF);
    }

    /**
     * Both tags are removed before the blast runs; any error while doing so is swallowed so the
     * blast still fires.
     */
    private static void clearFusionTags(ServerPlayer player) {
        try {
            if (player.entityTags().contains("pu_dragon_fusion_fx")) {
                player.removeTag("pu_dragon_fusion_fx");
            }
            if (player.entityTags().contains("pu_dragon_nuclear_blast")) {
                player.removeTag("pu_dragon_nuclear_blast");
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (entity instanceof ServerPlayer player) {
            long now = player.level().getGameTime();
            Long last = LAST_TRIGGER_TICK.get(player.getUUID());
            // Example: a trigger at 500 blocks anything until 600.
            if (last != null && (now - last) < TRIGGER_MIN_INTERVAL_TICKS) {
                return true;
            }
            LAST_TRIGGER_TICK.put(player.getUUID(), now);

        // 广播核爆效果
        ModNetwork.broadcastParticleTrigger(player, "nuclear_blast",
            player.getX(), player.getY() + 1.0, player.getZ(), 128.0D);

        // 清除融合标签后触发核爆
        clearFusionTags(player);
        // Runs after the tags are cleared, so the handler never sees them on the player.
        NuclearBlastHandler.triggerNuclearBlast(player);

            // 移除效果
            player.removeEffect(ModEffects.nuclearBlastHolder());

            Pu_Dragon.LOGGER.info("核爆效果触发: {}", player.getName().getString());
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // 每 tick 都检查，触发后效果即被移除
        return true;
    }

    /**
     * Drops the stored timestamp so the player's next application is not throttled.
     */
    public static void cleanup(UUID id) {
        LAST_TRIGGER_TICK.remove(id);
    }
}
