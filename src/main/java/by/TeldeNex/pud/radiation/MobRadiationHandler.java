/*
 * Builds up and drains a per-mob radiation count on the server, turning it into damage and
 * weakness, with the count kept in each entity's persistent data. onLevelTick runs once per
 * INTERVAL game ticks for each server level, collects living entities, skips players and passes a
 * bounded number of them to tickMob. tickMob raises the count from the chunk reading, or lowers it
 * when the chunk reads zero, then writes it back. It then applies getRadiationDamage at most once
 * per INTERVAL and adds weakness at 60 or above. getRadiation exposes the same stored count to
 * other code.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.util.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * 怪物辐射系统处理器。
 * <p>
 * 功能：
 * <ul>
 *   <li>怪物从辐射区块吸收辐射，累积到 0 ~ MAX_RADIATION 点</li>
 *   <li>高辐射时施加虚弱</li>
 *   <li>随辐射层数受到伤害</li>
 *   <li>辐射状态存储在怪物 NBT 中，持久化不丢失</li>
 *   <li>特定辐射免疫怪物不吸收辐射</li>
 *   <li>处于水中时，辐射减少更快</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class MobRadiationHandler {

    private MobRadiationHandler() {}

    /** NBT 中存储辐射层数的标签。 */
    private static final String TAG_RADIATION = "pu_dragon_mob_radiation";
    /** NBT 中存储上次辐射伤害 tick 的标签。 */
    private static final String TAG_LAST_DAMAGE = "pu_dragon_mob_rad_dmg_tick";

    /** 最大辐射层数。 */
    private static final int MAX_RADIATION = 100;

    /** 辐射吸收间隔（tick）。 */
    private static final int INTERVAL = 100;

    /** 水中辐射排出倍率。 */
    private static final float WATER_DECAY_MULTIPLIER = 2.5F;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        var level = event.getLevel();
        if (level.isClientSide()) return;
        if (!(level instanceof ServerLevel sl)) return;
        if (!ModConfig.radiationDamageEnabled) return;

        long time = sl.getGameTime();
        // With INTERVAL at 100, only game ticks 0, 100, 200 and so on do any work.
        if (time % INTERVAL != 0) return;

        // 收集所有需要计算的生物（先收集，避免并发修改）
        List<LivingEntity> candidates = new ArrayList<>();
        for (var entity : sl.getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive()) {
                candidates.add(living);
            }
        }

        // 限制每 tick 处理数量避免卡顿
        int processed = 0;
        for (var entity : candidates) {
            if (entity instanceof Player) continue; // 玩家不走这里
            // The check runs before the increment, so counts 0 through 128 pass and up to 129
            // non-player mobs are handled each run. Mobs beyond that limit are skipped for this
            // interval.
            if (processed++ > 128) break; // 每 tick 最多处理约 128 个生物

            tickMob(entity, sl);
        }
    }

    private static void tickMob(LivingEntity entity, ServerLevel level) {
        // 钚龙不计入辐射
        if (entity instanceof Player p) {
            if (PlutoniumDragonEvents.isPlutoniumDragon(p)) return;
        }

        // 特定辐射免疫怪物不吸收辐射
        var entityType = entity.getType();
        if (PlutoniumDragonEvents.isEntityRadiationImmune(entityType)) return;

        // A mob without the tag starts from 0.
        int current = entity.getPersistentData().getIntOr(TAG_RADIATION, 0);

        // 检查所在区块辐射等级
        int chunkRad = RadiationChunkHandler.getChunkRadiationAt(entity, entity.blockPosition());

        // 根据辐射抗性修正获得速率
        if (chunkRad > 0) {
            float entityResist = PlutoniumDragonEvents.getEntityRadiationResistance(entityType);
            // Example: chunkRad 50 and resistance 0.2 give 50 × 0.08 × 0.8 = 3.2, which rounds to
            // 3. Math.max guarantees a gain of at least 1 even at full resistance, and the total
            // is then capped at MAX_RADIATION.
            int acquired = Math.max(1, Math.round(chunkRad * 0.08f * (1.0f - entityResist)));
            current = Math.min(MAX_RADIATION, current + acquired);
        } else if (current > 0) {
            // 离开高辐射区域后缓慢排出，受抗辐射能力影响
            float entityResist = PlutoniumDragonEvents.getEntityRadiationResistance(entityType);
            // Example: resistance 0.5 gives 3 + 1 = 4 per interval, or 4 × 2.5 = 10 in water.
            // Higher resistance therefore drains faster.
            float baseDecay = 3.0f + (entityResist * 2.0f);
            if (entity.isInWater()) {
                baseDecay *= WATER_DECAY_MULTIPLIER;
            }
            int decay = Math.round(baseDecay);
            current = Math.max(0, current - decay);
        }

        entity.getPersistentData().putInt(TAG_RADIATION, current);

        // Removing both tags at zero keeps empty entries out of NBT. On the next exposure the
        // missing damage tick reads as 0, so the damage check can pass at once.
        if (current <= 0) {
            entity.getPersistentData().remove(TAG_RADIATION);
            entity.getPersistentData().remove(TAG_LAST_DAMAGE);
            return;
        }

        // 按辐射层造成伤害
        float damage = getRadiationDamage(current);
        if (damage > 0.0F) {
            long now = level.getGameTime();
            long lastDmg = entity.getPersistentData().getLongOr(TAG_LAST_DAMAGE, 0L);
            // This spaces hits at least INTERVAL ticks apart. The tick is stored before resistance
            // is applied, so a run where all damage is resisted still restarts the wait.
            if (now - lastDmg >= INTERVAL) {
                entity.getPersistentData().putLong(TAG_LAST_DAMAGE, now);
                // 应用辐射抗性减免
                float entityResist = PlutoniumDragonEvents.getEntityRadiationResistance(entityType);
                damage *= (1.0f - entityResist);
                // A resistance of 1.0 reduces damage to 0, and this threshold then skips the hurt
                // call.
                if (damage > 0.01f) {
                    entity.hurt(ModDamageTypes.radiation(level), damage);
                }
            }
        }

        // 高辐射施加虚弱
        if (current >= 60) {
            // Every count that reaches this branch is at least 60, so current / 30 is at least 2
            // and the amplifier is always 2. The 40-tick duration is shorter than the 100-tick
            // interval, so the effect lapses for part of each cycle.
            entity.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS, 40, Math.min(2, current / 30)));
        }
    }

    /** 根据辐射层数返回每间隔伤害。 */
    public static float getRadiationDamage(int radiation) {
        // Steps are checked from the top down, so 85 returns 1.5 and anything below 40 returns 0.
        // The count is capped at MAX_RADIATION, which makes 100 the highest reachable step.
        if (radiation >= 100) return 5.0f;  // 致命
        if (radiation >= 90) return 2.5f;   // 重度
        if (radiation >= 80) return 1.5f;   // 中度
        if (radiation >= 60) return 1.0f;   // 轻度
        if (radiation >= 40) return 0.5f;   // 接触
        return 0.0f;
    }

    /** 查询怪物当前辐射层数。 */
    public static int getRadiation(LivingEntity entity) {
        // Both a null entity and a mob without the tag report 0.
        if (entity == null) return 0;
        return entity.getPersistentData().getIntOr(TAG_RADIATION, 0);
    }
}
