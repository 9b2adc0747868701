/*
 * Runs the server-side life cycle of the overload effect for each player, driven by player ticks
 * and living-entity events. Each tick compares whether the effect is present now with the state
 * stored in PREV_ACTIVE, so activation and expiry are each handled once, on the tick where the
 * state flips. A fresh crouch press while overloaded cancels the effect early through
 * cancelOverload. OVERLOAD_IMMUNE is filled on activation and read by the fall handler and
 * isOverloadImmune. While a player is overloaded, pu_dragon effects they apply get longer
 * durations. The static sets and maps are keyed by player UUID and cleared on logout.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.DragonSurvivalCompatHelper;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.effect.OverloadEffect;
import by.TeldeNex.pud.network.ModNetwork;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 超载管理器 - 服务器端
 *
 * 此处的职责：
 * 1. 监听玩家tick，根据效果存在状态管理OVERLOAD_IMMUNE集合（免摔伤）
 * 2. 在超载激活时同步状态到客户端
 * 3. 潜行取消
 */
@EventBusSubscriber(modid = "pu_dragon")
public class OverloadStackManager {

    private static final Set<UUID> OVERLOAD_IMMUNE = ConcurrentHashMap.newKeySet();
    // 追踪玩家上一 tick 是否潜行，用于检测"按下"而非"持续按住"
    private static final Set<UUID> WAS_CROUCHING = ConcurrentHashMap.newKeySet();
    // 追踪上一 tick 超载是否激活，用于首次激活时特效+动画
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Boolean> PREV_ACTIVE = new java.util.concurrent.ConcurrentHashMap<>();

    // 玩家tick检查 + 状态管理
    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Only server players are tracked, so client-side ticks never touch the shared sets.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        boolean isActive = player.hasEffect(ModEffects.overloadHolder());

        // 检测首次激活 —— 超载状态从 OFF → ON 时播放特效+施法动画并给视野同步信号
        Boolean prev = PREV_ACTIVE.getOrDefault(id, false);

        if (isActive) {
            // 潜行取消检测：按下潜行（从非潜行→潜行）才触发，持续按住不重复触发
            boolean crouching = player.isCrouching();
            boolean wasCrouching = WAS_CROUCHING.contains(id);
            if (crouching && !wasCrouching) {
                // cancelOverload clears WAS_CROUCHING, and the next line re-adds the player so the
                // held crouch is not counted as another press.
                cancelOverload(player);
                WAS_CROUCHING.add(id);
                PREV_ACTIVE.put(id, false);
                // Returning skips the final PREV_ACTIVE write, which would store the isActive
                // value read before the effect was removed.
                return;
            }
            // 跟踪潜行状态
            if (crouching) {
                WAS_CROUCHING.add(id);
            } else {
                WAS_CROUCHING.remove(id);
            }

            // ====== 首次激活检测 ======
            // 从 OFF → ON 的状态边沿触发特效、动画、视野同步
            if (!prev) {
                // 首次激活：入免疫集 + 清负面 + 成就 + 施法动画 + 视野特效同步
                OVERLOAD_IMMUNE.add(id);
                // Called only on the OFF→ON edge, so negative effects applied later during the
                // same overload are not cleared by this handler.
                clearNegativeEffects(player);
                by.TeldeNex.pud.handler.PuDragonAchievementHandler.onOverloadFirstActivated(player);
                DragonSurvivalCompatHelper.triggerCastAnimation(player, Pu_Dragon.res("overload"), 5);
                // 广播给视野内其他玩家（64 格半径）
                ModNetwork.broadcastParticleTrigger(player, "overload_activate",
                        player.getX(), player.getY(), player.getZ(), 64.0);
                // 同步到本人客户端
                syncToClient(player, true);
                Pu_Dragon.LOGGER.debug("超载激活(管理): {}", player.getName().getString());
            }

            // 常规同步（每秒一次，防止客户端状态丢失）
            if (player.tickCount % 20 == 0) {
                // Uses the player's own tickCount, so this resync fires on every 20th tick of that
                // player, about once per second.
                syncToClient(player, true);
            }
        } else {
            // 超载不活跃时也跟踪潜行状态，激活时已按住潜行不会被视为新的按下
            if (player.isCrouching()) {
                // Crouch state is tracked even while inactive, so a crouch already held when
                // overload starts does not count as a press.
                WAS_CROUCHING.add(id);
            } else {
                WAS_CROUCHING.remove(id);
            }

            // ====== 超载结束时（ON → OFF）给视野发停用信号 ======
            if (prev) {
                // Runs once on the ON→OFF edge, for example when the effect expires. Cancellation
                // already writes false to PREV_ACTIVE, so this block does not run again
                // afterwards.
                OverloadEffect.removeAll(player);
                OVERLOAD_IMMUNE.remove(id);
                // 广播给视野内其他玩家（64 格半径）
                ModNetwork.broadcastParticleTrigger(player, "overload_deactivate",
                        player.getX(), player.getY(), player.getZ(), 64.0);
                syncToClient(player, false);
                Pu_Dragon.LOGGER.debug("超载结束: {}", player.getName().getString());
            }
        }
        // Stored after both branches so that the next tick compares against this tick's state.
        PREV_ACTIVE.put(id, isActive);
    }

    /**
     * 取消超载 - 移除所有超载效果并同步客户端
     */
    public static void cancelOverload(ServerPlayer player) {
        // Can be called from outside the tick handler. It resets every tracking entry for the
        // player, so the next tick does not see an ON→OFF edge and repeat the deactivation steps.
        UUID id = player.getUUID();
        player.removeEffect(ModEffects.overloadHolder());
        OverloadEffect.removeAll(player);
        OVERLOAD_IMMUNE.remove(id);
        PREV_ACTIVE.put(id, false);
        WAS_CROUCHING.remove(id);
        player.sendOverlayMessage(Component.translatable("hud.pud.overload.cancelled"));
        // 取消时广播停用信号给视野内观众
        ModNetwork.broadcastParticleTrigger(player, "overload_deactivate",
                player.getX(), player.getY(), player.getZ(), 64.0);
        syncToClient(player, false);
        Pu_Dragon.LOGGER.info("超载已取消还原: {}", player.getName().getString());
    }

    private static void syncToClient(ServerPlayer player, boolean active) {
        // Sends the remaining time in whole seconds. For example, 250 ticks left becomes 12 by
        // integer division. The value is 0 when the effect is already gone.
        int duration = 0;
        MobEffectInstance effect = player.getEffect(ModEffects.overloadHolder());
        if (effect != null) {
            duration = effect.getDuration() / 20;
        }
        ModNetwork.sendOverloadSync(player, active,
                0, // 护盾充能信息不同步
                duration);
    }

    /**
     * 清除负面药水效果 — 超载激活时调用
     */
    private static void clearNegativeEffects(ServerPlayer player) {
        // Potions that are not in this set, such as slow falling or harmful effects from other
        // mods, are left in place.
        var NEGATIVE = java.util.Set.of(
                net.minecraft.world.effect.MobEffects.WEAKNESS,
                net.minecraft.world.effect.MobEffects.SLOWNESS,
                net.minecraft.world.effect.MobEffects.POISON,
                net.minecraft.world.effect.MobEffects.WITHER,
                net.minecraft.world.effect.MobEffects.BLINDNESS,
                net.minecraft.world.effect.MobEffects.MINING_FATIGUE,
                net.minecraft.world.effect.MobEffects.NAUSEA,
                net.minecraft.world.effect.MobEffects.HUNGER
        );
        // Matching effects are gathered first, so removal does not change the collection that is
        // being iterated.
        var toRemove = new java.util.ArrayList<net.minecraft.world.effect.MobEffectInstance>();
        for (var e : player.getActiveEffects()) {
            if (NEGATIVE.contains(e.getEffect())) {
                toRemove.add(e);
            }
        }
        for (var e : toRemove) {
            player.removeEffect(e.getEffect());
        }
    }

    // 超载期间免疫摔落伤害
    @SubscribeEvent
    public static void onLivingFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        // Cancelling the fall event removes both the damage and the fall handling for players in
        // the immunity set.
        if (event.getEntity() instanceof ServerPlayer p && OVERLOAD_IMMUNE.contains(p.getUUID())) {
            event.setCanceled(true);
        }
    }

    // 玩家登出时清理所有内存追踪集合
    @SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        OVERLOAD_IMMUNE.remove(id);
        PREV_ACTIVE.remove(id);
        WAS_CROUCHING.remove(id);
        try {
            // 同时清理本玩家在 DURATION_BOOSTED 中的 key（防泄漏）
            String prefix = id + "|";
            // Keys have the form "uuid|namespace:path", so the prefix match drops all boost
            // timestamps for this player.
            DURATION_BOOSTED.keySet().removeIf(k -> k.startsWith(prefix));
        } catch (Throwable ignored) {}
    }

    // 供其他类查询
    public static boolean isOverloadImmune(net.minecraft.world.entity.player.Player player) {
        // A null player returns false.
        return player != null && OVERLOAD_IMMUNE.contains(player.getUUID());
    }

    // ====== 超载期间 pu_dragon 效果持续时间 +35% ======
    // 通过监听 pu_dragon 命名空间效果添加事件实现
    // 排除 overload 自身（不双重延长）及 DURATION_EXCLUDED 中的其余效果
    private static final java.util.Map<String, Long> DURATION_BOOSTED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Measured in game-time ticks against the timestamp stored per key in DURATION_BOOSTED.
     */
    private static final long DURATION_BOOST_WINDOW = 100L; // 5秒内不重复应用
    private static final java.util.Set<String> DURATION_EXCLUDED = java.util.Set.of(
            "overload", "overload_ally", "nuclear_blast", "tactical_nuke");

    @SubscribeEvent
    public static void onEffectAdded(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added event) {
        // Boosts only effects whose target is a server player.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer target)) return;
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        // 仅处理 pu_dragon 命名空间的效果
        net.minecraft.resources.Identifier rl = inst.getEffect().unwrapKey()
                .map(k -> k.identifier()).orElse(null);
        if (rl == null || !"pu_dragon".equals(rl.getNamespace())) return;
        // Matches on the path only, so any pu_dragon effect whose name is in the excluded set
        // keeps its normal duration.
        if (DURATION_EXCLUDED.contains(rl.getPath())) return;
        // 确定效果来源（必须是超载玩家的效果才延长）
        net.minecraft.world.entity.Entity source = event.getEffectSource();
        ServerPlayer caster = null;
        // A player source counts as the caster. Without one, the target itself qualifies only if
        // it is overloaded. An overloaded player applying an effect to an ally therefore boosts
        // the ally's effect.
        if (source instanceof ServerPlayer sp) {
            caster = sp;
        } else if (target.hasEffect(ModEffects.overloadHolder())) {
            caster = target;
        }
        if (caster == null || !caster.hasEffect(ModEffects.overloadHolder())) return;
        // 防重复：同一目标+同一效果，5秒内只应用一次
        String key = target.getUUID() + "|" + rl;
        long now = target.level().getGameTime();
        Long last = DURATION_BOOSTED.get(key);
        // Any re-add of the same effect on the same target within 100 ticks returns here,
        // including the boosted copy re-added by the task below.
        if (last != null && now - last < DURATION_BOOST_WINDOW) return;
        DURATION_BOOSTED.put(key, now);
        // 应用持续时间 +35%（延迟替换，避免在事件回调中直接修改实例）
        int newDuration = (int) (inst.getDuration() * 1.35) + 20;
        var boosted = new MobEffectInstance(
                inst.getEffect(),
                newDuration,
                inst.getAmplifier(),
                inst.isAmbient(),
                inst.isVisible(),
                inst.showIcon()
        );
        // The swap is queued on the server scheduler and runs after the current event has
        // finished, not inside the Added callback.
        target.level().getServer().schedule(new TickTask(target.level().getServer().getTickCount(), () -> {
            target.removeEffect(inst.getEffect());
            target.addEffect(boosted);
        }));
    }
}
