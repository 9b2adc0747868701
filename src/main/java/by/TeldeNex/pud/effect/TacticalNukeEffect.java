/*
 * Fires the tactical nuke handler once for a server player holding this effect, then removes the
 * effect. Players carrying the tag are skipped. A per-UUID game-time record keeps repeat firings
 * at least 100 ticks apart, and cleanup drops that record.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.handler.TacticalNukeHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TacticalNukeEffect extends MobEffect {
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();
    private static final long TRIGGER_MIN_INTERVAL_TICKS = 100L;
    private static final String TAG = "pu_dragon_tactical_nuke";

    /**
     * Clears the throttle entry so the next trigger for that UUID is not delayed.
     */
    public static void cleanup(UUID id) {
        LAST_TRIGGER_TICK.remove(id);
    }

    public TacticalNukeEffect() {
        super(MobEffectCategory.NEUTRAL, -47872);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (!(entity instanceof ServerPlayer player)) return true;

        if (player.entityTags().contains(TAG)) {
            return true;
        }

        // Throttle so the nuke cannot fire again within the minimum interval
        long now = player.level().getGameTime();
        Long last = LAST_TRIGGER_TICK.get(player.getUUID());
        // Example: after firing at game time 1000, an effect applied at 1050 is ignored (50 < 100)
        // and keeps ticking; it fires at 1100 if it still lasts.
        if (last != null && (now - last) < TRIGGER_MIN_INTERVAL_TICKS) {
            return true;
        }
        LAST_TRIGGER_TICK.put(player.getUUID(), now);

        TacticalNukeHandler.onSkillCast(player);

        // Removing the effect right after firing makes each application trigger the handler at
        // most once.
        player.removeEffect(ModEffects.tacticalNukeHolder());

        Pu_Dragon.LOGGER.info("战术核弹（potion兜底）触发: {}", player.getName().getString());
        return true;
    }
}
