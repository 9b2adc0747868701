/*
 * Keeps a per-player radiation value on the server, from 0 to 100, and updates it once every 20
 * ticks of each player's own counter. Sources are the radiation dimension's base level, nearby
 * blocks, the inventory and Mekanism ambient radiation, scaled by config and reduced by
 * protection. Fractional change builds up in a second map until it moves the whole number. For
 * ordinary players the value drives debuffs and damage, while plutonium dragons get buffs and
 * cannot have their value reset or lowered. The same tick handler spaces out chunk radiation decay
 * per dimension, and logout, respawn, reset and set clear the level, timer and fraction maps.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.MekanismCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.OverloadStackManager;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModDimensions;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The annotation subscribes the static handlers to the event bus, so all state here is static,
 * keyed by UUID and shared by every player on the server.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class RadiationManager {

    // 存储玩家的辐射值
    private static final Map<UUID, Integer> RADIATION_LEVELS = new ConcurrentHashMap<>();
    // 存储玩家辐射的小数部分累积
    private static final Map<UUID, Float> RADIATION_FRACTION = new ConcurrentHashMap<>();
    // 存储玩家独立的 tick 计时器
    private static final Map<UUID, Integer> RADIATION_TIMERS = new ConcurrentHashMap<>();

    /**
     * Both the tick update and setRadiationLevel clamp into [0, MAX_RADIATION], and the buff
     * method clamps its input the same way.
     */
    private static final int MAX_RADIATION = 100;
    // 更新间隔：固定为 20 tick（1秒）
    private static final int TICK_INTERVAL = 20;

    // 区块辐射衰减：每个维度上次执行衰减的游戏时间
    private static final Map<ResourceKey<Level>, Long> LAST_CHUNK_DECAY_TICK = new ConcurrentHashMap<>();

    // 每 tick 的基础衰减速率
    private static final float BASE_DECAY_PER_TICK = 0.05f;
    // 当有效辐射输入（方块/物品/维度/Mekanism 总和）<= 此阈值 → 开始自然衰减
    private static final int DECAY_THRESHOLD = 5;

    // 防护缓存清理周期（每 2 秒一次）
    private static final int CACHE_REFRESH_INTERVAL = 40;

    // 衰减参数
    // 水中辐射衰减速率倍率
    private static final float WATER_DECAY_MULTIPLIER = 2.0f;
    // 辐射累积最大速率：每1秒（TICK_INTERVAL=20），玩家辐射值最多累积+1
    private static final float MAX_GROWTH_PER_INTERVAL = 1.0f;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();

        // 仅处理服务端
        if (player.level().isClientSide()) return;
        // A ServerPlayer is needed for network sync and effect handling, so any other Player is
        // skipped.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();

        // 若全局辐射伤害已关闭，直接清除数据并跳过
        if (!ModConfig.radiationDamageEnabled) {
            // remove returns non-null only when a level was stored, so effects are cleared and a
            // zero sync is sent once, not on every tick while the feature is off.
            if (RADIATION_LEVELS.remove(playerId) != null) {
                clearRadiationEffects(serverPlayer);
                // 同步到客户端以更新 HUD
                ModNetwork.sendRadiationSync(serverPlayer, 0);
            }
            RADIATION_TIMERS.remove(playerId);
            RADIATION_FRACTION.remove(playerId);
            return;
        }
        // 若对玩家生效开关被关闭且玩家不是钚龙，则直接清理并跳过
        if (!ModConfig.radiationAffectsPlayers && !PlutoniumDragonEvents.isPlutoniumDragon(serverPlayer)) {
            // Plutonium dragons skip this branch and keep accumulating even when radiation is
            // switched off for players.
            if (RADIATION_LEVELS.remove(playerId) != null) {
                clearRadiationEffects(serverPlayer);
                ModNetwork.sendRadiationSync(serverPlayer, 0);
            }
            RADIATION_TIMERS.remove(playerId);
            RADIATION_FRACTION.remove(playerId);
            return;
        }

        // 1. 获取当前辐射值
        int currentRadiation = RADIATION_LEVELS.getOrDefault(playerId, 0);

        // 2. 管理计时器
        int timer = RADIATION_TIMERS.getOrDefault(playerId, 0);
        // The timer is per player, so each player updates on their own 20-tick cycle rather than
        // on global game time: counts 1 to 19 do nothing, and the 20th resets to 0 and computes.
        timer++;

        if (timer >= TICK_INTERVAL) {
            timer = 0;

            float changeAmount = calculateRadiationDeltaFloat(serverPlayer, currentRadiation);
            float currentFraction = RADIATION_FRACTION.getOrDefault(playerId, 0.0f);
            currentFraction += changeAmount;

            // The int cast truncates toward zero, so the leftover keeps its sign. For example 0.4
            // + 0.8 = 1.2 gives +1 and keeps 0.2, and -0.3 - 1.0 = -1.3 gives -1 and keeps -0.3.
            int intChange = (int) currentFraction;
            currentFraction -= intChange;

            RADIATION_FRACTION.put(playerId, currentFraction);

            currentRadiation = Math.max(0, Math.min(MAX_RADIATION, currentRadiation + intChange));

            // A zero level is removed instead of stored, so getOrDefault still reads 0 and the
            // removal result tells whether there were effects to clear.
            if (currentRadiation <= 0) {
                if (RADIATION_LEVELS.remove(playerId) != null) {
                    clearRadiationEffects(serverPlayer);
                }
            } else {
                RADIATION_LEVELS.put(playerId, currentRadiation);
                applyRadiationEffects(serverPlayer, currentRadiation);
            }

            // 刷新 HUD（区块辐射 + 玩家累计辐射值）
            int chunkRad = RadiationChunkHandler.getChunkRadiationForPlayer(serverPlayer);

            // 同步数据到客户端
            ModNetwork.sendRadiationSync(serverPlayer, currentRadiation);

            // Besides the network packet, the values are written to the static HUD fields that the
            // client getters read.
            syncClientData(currentRadiation, chunkRad);
        }
        // Stored on every tick, including the reset to 0 after an update.
        RADIATION_TIMERS.put(playerId, timer);

        // 3. 区块辐射衰减（每 RadiationJsonConfig.chunkDecayInterval() tick 执行一次）
        // Decay is tracked per dimension by game time, so it runs once per configured interval in
        // each dimension that has a player, regardless of how many players are online.
        ResourceKey<Level> decayDim = serverPlayer.level().dimension();
        long gameTime = serverPlayer.level().getGameTime();
        // The first player seen in a dimension only seeds the timestamp, so the first decay comes
        // a full interval later. With an interval of 200 seeded at time 1000, decay first runs at
        // a tick of 1200 or later, and only the player who reaches it first triggers it.
        Long lastDecay = LAST_CHUNK_DECAY_TICK.putIfAbsent(decayDim, gameTime);
        if (lastDecay != null && gameTime - lastDecay >= RadiationJsonConfig.chunkDecayInterval()) {
            LAST_CHUNK_DECAY_TICK.put(decayDim, gameTime);
            // The player is used only to reach its level's saved chunk data.
            decayChunkRadiation(serverPlayer);
        }

        // 4. 定期清理防护缓存（每 2 秒执行一次）
        if (serverPlayer.tickCount % CACHE_REFRESH_INTERVAL == 0) {
            // Uses the player's own tickCount, so each player's cache entry is cleared every 40 of
            // that player's ticks.
            PlutoniumDragonEvents.clearProtectionCache(serverPlayer.getUUID());
        }
    }

    /**
     * 区块辐射衰减：将所有受辐射区块的辐射值乘以衰减率（向下取整），降到 0 的区块被移除。
     */
    private static void decayChunkRadiation(ServerPlayer player) {
        // Reads and writes the chunk radiation saved on the player's current ServerLevel.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // 辐射系统总开关关闭时跳过区块衰减
        if (!ModConfig.radiationDamageEnabled) return;

        RadiationWorldData data = RadiationWorldData.get(serverLevel);
        Map<Long, Integer> allChunks = data.getAllChunkData();
        if (allChunks.isEmpty()) return;

        boolean anyChanged = false;
        double decayRate = RadiationJsonConfig.chunkDecayRate();
        for (Map.Entry<Long, Integer> entry : allChunks.entrySet()) {
            long packed = entry.getKey();
            int current = entry.getValue();
            // At rate 0.9 a value of 10 becomes floor(9.0) = 9 and a value of 1 becomes 0 and is
            // removed. With any rate below 1, flooring lowers every value by at least 1 per pass.
            int newVal = (int)Math.floor(current * decayRate);
            if (newVal <= 0) {
                data.removeChunkRadiationByKey(packed);
                anyChanged = true;
            } else if (newVal != current) {
                data.setChunkRadiationByKey(packed, newVal);
                anyChanged = true;
            }
        }
        if (anyChanged) {
            // Logs only when at least one chunk was changed or removed.
            Pu_Dragon.LOGGER.debug("区块辐射衰减完成，剩余 {} 个辐射区块", allChunks.size());
        }
    }

    /**
     * 核心逻辑：计算玩家当前辐射值的变化量。
     * 返回正数表示增加，负数表示减少，0表示不变。
     */
    private static float calculateRadiationDeltaFloat(ServerPlayer player, int currentRadiation) {
        // The result is in radiation units per 20-tick update, and the caller adds it to the
        // stored fraction.
        Level level = player.level();

        // 钚龙特殊处理：环境有辐射时累积，否则缓慢衰减
        if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            // 获取实际的辐射源值（考虑区块、方块、物品）
            int chunkRad = RadiationChunkHandler.getChunkRadiationForPlayer(player);
            int blockRadP = Math.max(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(player));
            int itemRadP = Math.max(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));

            // 实际辐射源 = 区块/方块/物品中最大的，以及当前辐射值
            int actualRadSource = Math.max(chunkRad, Math.max(blockRadP, itemRadP));
            // Dragons take the largest single source rather than a sum. Chunk 12, block 30 and
            // item 0 give a source of 30, and buffs use the higher of that and the current level.
            int effectiveLevel = Math.max(currentRadiation, actualRadSource);

            if (effectiveLevel > 0) {
                // Buffs are applied here, before the caller stores the new level, and protection,
                // growth multiplier and growth cap do not apply to dragons.
                applyPlutoniumBuffEffects(player, effectiveLevel);
            }

            // 如果当前环境有辐射，累积；否则缓慢衰减
            if (actualRadSource > 0) {
                // A source of 30 gives max(1, 2.4) = 2.4 per update, and any source at or below
                // 12.5 gives the minimum of 1.
                return Math.max(1f, actualRadSource * 0.08f);
            }

            // 如果当前值为0，保持0
            if (currentRadiation > 0) {
                // 自然衰减速度大幅减慢
                return -Math.max(1f, currentRadiation * 0.01f);
            }
            // Reached only with no source and a zero level. With no source, a level of 50 loses
            // max(1, 0.5) = 1 per update, so it takes about 50 seconds to clear.
            return 0f;
        }

        // --- 0. 全局开关检查（已由主方法 onPlayerTick 统一处理） ---

        // --- 1. 收集环境辐射数据 ---

        // 基础维度辐射（仅限辐射维度）
        int base = 0;
        // Only the mod's radiation dimension has a base level, and a negative config value counts
        // as 0.
        if (level.dimension() == ModDimensions.RADIATION_LEVEL) {
            base = Math.max(0, ModConfig.radiationBaseEnv);
        }
        // 检查方块/物品
        int blockRad = Math.max(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(player));
        int itemRad = Math.max(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player));

        // Mekanism环境辐射（如果存在）
        int mekRad = 0;
        // Any Throwable from the compat call is swallowed, which leaves mekRad at 0.
        try {
            double mekAmbient = MekanismCompat.readAmbientRadiation(player.level(), player.blockPosition());
            if (mekAmbient > 0.0) {
                // Ambient radiation is scaled by 40, capped at 20 and rounded: 0.1 gives 4, and
                // 0.5 or more gives 20.
                mekRad = (int) Math.round(Math.min(20.0, mekAmbient * 40.0));
            }
        } catch (Throwable ignored) {}

        // Ordinary players sum every source, unlike the dragon path that takes the maximum.
        float rawEnvRad = base + blockRad + itemRad + mekRad;

        // 【统一辐射放大】对总辐射进行全局乘算（Mekanism / 物品 / 方块 / 维度）
        rawEnvRad *= ModConfig.radiationGrowthMul;

        // --- 2. 防护计算 ---
        float protection = PlutoniumDragonEvents.getRadiationProtection(player);
        // 全局辐射防护倍率：> 1 提升防护，< 1 降低防护
        protection = Math.min(1.0f, Math.max(0.0f, protection * ModConfig.radiationProtectionMul));

        // 过载免疫 → 完全辐射防护
        if (OverloadStackManager.isOverloadImmune(player)) {
            // Overload immunity overrides any computed protection with full protection.
            protection = 1.0f;
        }

        // 若完全防护（100%），则阻断所有输入，但允许自然衰减
        if (protection >= 1.0f) {
            // 即便完全防护，也进行自然衰减
            if (currentRadiation > 0) {
                // With protection at 1, each update removes 0.05 × (1 + boost) × 2 × 20 = 2 × (1 +
                // boost), capped at the current level. The water multiplier is not used on this
                // path.
                float decayBoost = PlutoniumDragonEvents.getRadiationDecayBoost(player);
                float baseDecay = BASE_DECAY_PER_TICK * (1.0f + decayBoost) * (1.0f + protection);
                float decayAmount = baseDecay * TICK_INTERVAL;
                return -Math.min(decayAmount, currentRadiation);
            }
            return 0f; // 完全防护且无辐射值可衰减
        }

        // 防护减成后的有效速率 = 环境辐射(rawEnvRad) × (1 - 防护率)
        float effectiveGrowthPerSecond = Math.max(0, rawEnvRad * (1.0f - protection));

        // 倍率类 buff（成长减速、衰变增益、水中倍率）
        float decayBoost = PlutoniumDragonEvents.getRadiationDecayBoost(player);
        // Used only in growth mode, where it scales the protected rate by (1 - growthReduction).
        float growthReduction = PlutoniumDragonEvents.getRadiationGrowthReduction(player);

        // 水中衰减倍率
        float waterMultiplier = player.isInWater() ? WATER_DECAY_MULTIPLIER : 1.0f;

        // 【判定模式】基于防护后的有效速率来决定进入累积还是衰减模式。
        if (effectiveGrowthPerSecond <= DECAY_THRESHOLD && currentRadiation > 0) {
            // --- 自然衰减模式 ---
            // 效率：基础衰减 * (1+防护) * (1+衰变加成) * 水中倍率
            float baseDecay = BASE_DECAY_PER_TICK * (1.0f + protection) * (1.0f + decayBoost) * waterMultiplier;
            // Protection 0.5, no decay boost, in water: 0.05 × 1.5 × 1 × 2 = 0.15 per tick, or 3
            // per update. At a level of 0 any positive input grows instead, and once the level is
            // above 0, inputs up to 5 decay.
            float decayAmount = baseDecay * TICK_INTERVAL;
            return -Math.min(decayAmount, currentRadiation);
        } else if (effectiveGrowthPerSecond > 0) {
            // --- 辐射累积模式 ---
            // 有效速率 = 扣除防护后的环境速率 × (1 - 成长减速)
            float effectiveGrowth = effectiveGrowthPerSecond * (1.0f - growthReduction);
            // 每次更新的累积量，封顶 MAX_GROWTH_PER_INTERVAL，最少 0.1
            float multiplier = effectiveGrowth * 20.0f / 20.0f;
            // Raw input 8 with protection 0.25 gives 6, and a growth reduction of 0.5 gives 3,
            // which is capped to 1. A tiny positive rate such as 0.05 is raised to the 0.1 floor.
            multiplier = Math.min(multiplier, MAX_GROWTH_PER_INTERVAL);
            return Math.max(0.1f, multiplier);
        }

        // Reached when the level is 0 and the protected input is 0.
        return 0f;
    }

    /**
     * Called after each update with the new level, and directly from setRadiationLevel.
     */
    private static void applyRadiationEffects(ServerPlayer player, int level) {
        if (level <= 0) {
            clearRadiationEffects(player);
            return;
        }

        // 钚龙对辐射免疫：永不受辐射负面效果与伤害影响
        if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            // A plutonium dragon gets no radiation debuffs or damage, and any it has are removed.
            clearRadiationEffects(player);
            return;
        }

        // 过载免疫 → 完全免疫负面辐射效果
        if (OverloadStackManager.isOverloadImmune(player)) {
            // Returns without clearing, so effects already applied stay until their duration runs
            // out.
            return; // 不再施加任何辐射debuff
        }
        // 若辐射效果被配置关闭，只保留基于辐射值的伤害（每次更新至多2点）
        if (!ModConfig.radiationEffectsEnabled) {
            if (level > 80) {
                // Damage starts above 80. Level 95 deals min(2, 1.5) = 1.5 and level 100 deals 2,
                // each times the damage multiplier.
                float customHealth = Math.min(2.0F, (level - 80) / 10.0F);
                if (!TargetFilter.isProtectedPlayer(player)) {
                    player.hurt(ModDamageTypes.radiation(player.level()), customHealth * ModConfig.radiationDamageMul);
                }
            }
            clearRadiationEffects(player);
            return;
        }

        // 持续时间：100 Ticks (5秒)。
        // 必须大于更新间隔(20 Ticks)，这样效果才能持续。
        int duration = 100;


        // 1. 放射病 (0-100): 基础等级随辐射值增加 (0,1,2,3,4)
        int baseAmp = Math.min(4, level / 20);
        // The 100-tick duration is longer than the 20-tick update, so effects are renewed before
        // they expire while the level holds. Level 45 gives amplifier 2, and 80 or more is capped
        // at 4.
        player.addEffect(new MobEffectInstance(ModEffects.radiationHolder(), duration, baseAmp, false, true));

        // 2. 恶心 (20-100)
        if (level > 20) {
            // Levels 21 to 39 give amplifier 0, and 40 or more give 1.
            int amp = Math.min(1, (level - 20) / 20);
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, duration, amp));
        }

        // 3. 缓慢 / 虚弱 (40-100)
        if (level > 40) {
            // Level 60 gives amplifier 1, and levels above 80 are reapplied at a fixed 2 below.
            int amp = Math.min(2, (level - 40) / 20);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, amp));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amp));
        }

        // 4. 挖掘疲劳 (60-100)
        if (level > 60) {
            // Levels 61 to 79 give amplifier 0, and 80 or more give 1.
            int amp = Math.min(1, (level - 60) / 20);
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, duration, amp));
        }

        // 5. 辐射伤害 / 强烈辐射 (80-100)
        if (level > 80) {
            float customHealth = Math.min(2.0F, (level - 80) / 10.0F);
            if (!TargetFilter.isProtectedPlayer(player)) {
                // Players accepted by TargetFilter.isProtectedPlayer get the debuffs but no
                // damage.
                player.hurt(ModDamageTypes.radiation(player.level()), customHealth * ModConfig.radiationDamageMul);
            }

            // 强化恶心/虚弱/缓慢参数为固定 Tier 2
            int amp2 = 2;
            // 重新应用更强烈的恶心/虚弱/缓慢（覆盖之前的）
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, duration, amp2));
            // Reapplied at amplifier 2 for levels above 80, replacing the lower tiers set above.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, amp2));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amp2));
            // 重新应用更强烈的挖掘疲劳（固定 Tier 2）
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, duration, amp2));
            // 施加失明效果 (100 Tick, 等级 0)
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, duration, 0));
        }

        // 应用来自自定义配置的效果（在伤害之后执行）
        PlutoniumDragonEvents.applyCustomEffects(player, level);
    }

    /**
     * Removes effects by type, so instances from any source are removed, including poison, which
     * this method list covers even though the effects above never add it.
     */
    private static void clearRadiationEffects(ServerPlayer player) {
        player.removeEffect(ModEffects.radiationHolder());
        player.removeEffect(MobEffects.NAUSEA);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.SLOWNESS);
        player.removeEffect(MobEffects.BLINDNESS);
        player.removeEffect(MobEffects.MINING_FATIGUE);
        player.removeEffect(MobEffects.POISON);
    }

    // 清理数据
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the level, timer, fraction and the chunk handler's state for that UUID.
        UUID id = event.getEntity().getUUID();
        RADIATION_LEVELS.remove(id);
        RADIATION_TIMERS.remove(id);
        RADIATION_FRACTION.remove(id);
        RadiationChunkHandler.resetPlayerState(id);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn clears the level even for plutonium dragons, unlike resetRadiation.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            UUID id = serverPlayer.getUUID();
            RADIATION_LEVELS.remove(id);
            RADIATION_TIMERS.remove(id);
            RADIATION_FRACTION.remove(id);
            clearRadiationEffects(serverPlayer);
            RadiationChunkHandler.resetPlayerState(id);
        }
    }

    // 外部获取辐射值的方法
    public static int getRadiationLevel(Player player) {
        // Returns 0 for players with no stored entry.
        return RADIATION_LEVELS.getOrDefault(player.getUUID(), 0);
    }

    // 获取 LivingEntity 的辐射等级
    public static int getRadiationLevel(LivingEntity entity) {
        // Null returns 0, and entities whose UUID was never stored also read 0.
        if (entity == null) return 0;
        return RADIATION_LEVELS.getOrDefault(entity.getUUID(), 0);
    }

    // ================= 客户端 HUD 数据同步 =================
    private static volatile int clientRadiationLevel = 0;
    /**
     * These volatile fields hold the HUD copy, and syncClientData leaves clientInRadiationChunk
     * unchanged.
     */
    private static volatile int clientChunkRadiation = 0;
    private static volatile boolean clientInRadiationChunk = false;

    public static void syncClientData(int radiationLevel, int chunkRadiation) {
        clientRadiationLevel = radiationLevel;
        clientChunkRadiation = chunkRadiation;
    }

    /**
     * Unlike syncClientData, this also sets the in-chunk flag.
     */
    public static void updateClientData(int radiationLevel, int chunkRadiation, boolean inRadiationChunk) {
        clientRadiationLevel = radiationLevel;
        clientChunkRadiation = chunkRadiation;
        clientInRadiationChunk = inRadiationChunk;
    }

    public static int getClientRadiationLevel() {
        return clientRadiationLevel;
    }

    public static int getClientChunkRadiation() {
        return clientChunkRadiation;
    }

    public static boolean isClientInRadiationChunk() {
        return clientInRadiationChunk;
    }

    // ================= 解毒/重置逻辑 =================

    /**
     * 重置玩家的所有辐射状态（钚龙除外）。
     * 包括：辐射等级、累积小数、计时器、区块追踪状态以及相关的负面Buff。
     */
    public static void resetRadiation(Player player) {
        UUID playerId = player.getUUID();
        // 钚龙辐射值不可被重置
        if (player != null && PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            // A dragon keeps its level, and the current value is re-sent so the HUD matches the
            // unchanged state.
            int keep = RADIATION_LEVELS.getOrDefault(playerId, 0);
            if (player instanceof ServerPlayer sp) {
                ModNetwork.sendRadiationSync(sp, keep);
            }
            Pu_Dragon.LOGGER.debug("钚龙辐射值不可被重置（保护）: {} 保持={}", player.getName().getString(), keep);
            return;
        }
        RADIATION_LEVELS.remove(playerId);
        RADIATION_TIMERS.remove(playerId);
        RADIATION_FRACTION.remove(playerId);

        // 重置区块追踪状态
        RadiationChunkHandler.resetPlayerState(playerId);

        // 如果是服务端玩家，立刻移除负面状态效果
        if (player instanceof ServerPlayer serverPlayer) {
            clearRadiationEffects(serverPlayer);
        }
    }

    /**
     * 将玩家辐射值设置为指定等级（钚龙的辐射值不可被降低）。
     */
    public static void setRadiationLevel(ServerPlayer player, int level) {
        UUID playerId = player.getUUID();
        // 钚龙辐射值不可被降低
        if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            int current = RADIATION_LEVELS.getOrDefault(playerId, 0);
            // Dragons reject only decreases, while equal or higher values go through.
            if (level < current) {
                ModNetwork.sendRadiationSync(player, current);
                Pu_Dragon.LOGGER.debug("钚龙辐射值不可被降低（保护）: {} 当前={} 请求={}", player.getName().getString(), current, level);
                return;
            }
        }
        // A request of 150 stores 100, and -5 clears the player.
        int clamped = Math.max(0, Math.min(MAX_RADIATION, level));

        if (clamped <= 0) {
            RADIATION_LEVELS.remove(playerId);
            RADIATION_FRACTION.remove(playerId);
            clearRadiationEffects(player);
        } else {
            RADIATION_LEVELS.put(playerId, clamped);
            // Resetting the fraction drops partial progress. The timer is left alone, so the next
            // update follows the existing cycle.
            RADIATION_FRACTION.put(playerId, 0f);
            // Effects, including any damage above 80, apply at once rather than at the next
            // update.
            applyRadiationEffects(player, clamped);
        }

        // 同步到客户端以更新 HUD
        ModNetwork.sendRadiationSync(player, clamped);
        Pu_Dragon.LOGGER.debug("辐射值已设置为 {} (玩家: {})", clamped, player.getName().getString());
    }
    private static void applyPlutoniumBuffEffects(ServerPlayer player, int radiation) {
        if (OverloadStackManager.isOverloadImmune(player)) return;

        int r = Math.max(0, Math.min(MAX_RADIATION, radiation));
        // r = 50 gives a duration of 80 + 110 = 190 ticks and tier 2. r = 100 gives 300 ticks and
        // tier 5, which each effect caps.
        int duration = 80 + Math.round(r * 2.2F);
        int tier = r / 20;

        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, duration, Math.min(3, tier)));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, Math.min(2, tier)));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, Math.min(2, tier)));

        if (r > 15) {
            // r from 16 to 34 gives amplifier 0, and 35 or more gives 1.
            int amp = Math.min(1, (r - 15) / 20);
            player.addEffect(new MobEffectInstance(MobEffects.HASTE, duration, amp));
        }

        if (r > 20) {
            int amp = Math.min(1, (r - 20) / 25);
            player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, duration, amp));
        }

        if (r > 30) {
            int amp = Math.min(2, (r - 30) / 30);
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration, amp));
        }

        if (r > 40) {
            int amp = Math.min(2, (r - 40) / 20);
            // Absorption lasts twice as long as the other buffs.
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration * 2, amp));
        }

        if (r > 50) {
            int amp = Math.min(1, (r - 50) / 25);
            player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, duration, amp));
        }

        if (r > 70) {
            player.addEffect(new MobEffectInstance(MobEffects.SATURATION, duration, 0));
        }

        // 辐射值达到 60 时授予辐射免疫进度
        if (r >= 60) {
            // Reached on every update while r stays at 60 or more, so the grant call repeats.
            net.minecraft.resources.Identifier ADV_RADIATION_IMMUNITY = Pu_Dragon.res("radiation_immunity");
            RadiationChunkHandler.grantAdvancement(player, ADV_RADIATION_IMMUNITY);
        }
    }
}
