/*
 * Every 20 server ticks, walks the players of every level and lowers each player's radiation
 * effect by one step through RadiationHelper once no dose has been recorded for at least 100
 * ticks. After each step it records the current time again, so later steps also come at least 100
 * ticks apart. This handler visits players only.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.effect.ModEffects;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 辐射层数衰减处理器。每 20 tick 检查一次，
 * 5 秒（100 tick）内未受新辐射时，辐射层数减 1。
 * 纯衰减逻辑，不施加辐射伤害。
 */
@EventBusSubscriber(modid = "pu_dragon")
public class RadiationDecayHandler {

    private RadiationDecayHandler() {}

    /** 未受新辐射后触发衰减的间隔（tick）。 */
    private static final long DECAY_DELAY_TICKS = 100L;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) return;

        // 遍历所有维度的玩家
        for (var level : event.getServer().getAllLevels()) {
            for (var player : level.players()) {
                applyDecay(player);
            }
        }
    }

    /** 对实体进行辐射层数衰减。 */
    private static void applyDecay(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (!target.hasEffect(ModEffects.radiationHolder())) return;

        // 没有施加记录时不触发衰减
        long lastApply = RadiationHelper.getLastApplyTick(target);
        // A missing record reads as 0 and blocks decay entirely.
        if (lastApply <= 0) return;

        long gameTime = target.level().getGameTime();
        if (gameTime - lastApply >= DECAY_DELAY_TICKS) {
            RadiationHelper.decayOneLayer(target);
            RadiationHelper.markLastApply(target);
        }
    }
}
