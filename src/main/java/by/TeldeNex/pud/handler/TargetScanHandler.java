/*
 * Answers a client's target scan request with a list of nearby living entities. Requests are
 * accepted only from players passing PlutoniumDragonEvents.isPlutoniumDragon, and at most once per
 * 5 game ticks per player. That rate is tracked in LAST_REQUEST_TICK, which cleanup clears. The
 * requested radius is clamped, matches are ordered by category and then distance, and the first 64
 * are packed into one TargetScanResultPayload sent back to the requester.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.network.TargetScanResultPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * 目标扫描请求的服务端处理 —— 枚举周围可点选目标并回包 {@link TargetScanResultPayload}。
 *
 * <h2>准入</h2>
 * <p>仅对钚龙玩家（见 {@link PlutoniumDragonEvents#isPlutoniumDragon}）开放；
 * 非钚龙玩家发起扫描直接丢弃请求。</p>
 *
 * <h2>过滤与排序</h2>
 * <ul>
 *   <li>范围：服务端强制 clamp 到 {@code [MIN_RANGE, MAX_RANGE]}，防滥用大封包。</li>
 *   <li>排除：自己、不存活、非 {@link LivingEntity}（掉落物/弓箭等）。</li>
 *   <li>排序：玩家优先 → 敌对生物次之 → 中立/被动；同类内按距离升序。</li>
 *   <li>上限：{@link #MAX_ENTRIES} 条，超出截断。</li>
 * </ul>
 */
public final class TargetScanHandler {

    private TargetScanHandler() {}

    /** 最小扫描半径 8 格 */
    private static final double MIN_RANGE = 8.0;
    /** 最大扫描半径 512 格（服务端 clamp，即使客户端绕过 HUD 也不会拖超大包） */
    private static final double MAX_RANGE = 512.0;
    /** 单批最多返回目标数 */
    private static final int MAX_ENTRIES = 64;

    /** 每玩家最后一次扫描请求服务端 tick（用于限流） */
    private static final Map<UUID, Long> LAST_REQUEST_TICK =
            new ConcurrentHashMap<>();

    /** 清空该玩家的限流记录，防泄露 */
    public static void cleanup(UUID id) {
        // This is the only removal path for LAST_REQUEST_TICK in this class.
        LAST_REQUEST_TICK.remove(id);
    }

    /**
     * Rejected or throttled requests get no reply at all; only accepted ones send a payload, which
     * may be empty.
     */
    public static void handle(ServerPlayer player, double rangeRaw) {
        ServerLevel level = player.level();
        long now = level.getGameTime();

        // 准入：非钚龙玩家拒绝扫描
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            Pu_Dragon.LOGGER.debug("非钚龙玩家 {} 尝试目标扫描，已拒绝",
                    player.getName().getString());
            return;
        }

        // 服务端限流：同一玩家 5 tick (0.25s) 内只接受一次扫描请求
        // 防止客户端 bug / 外挂循环 C2S 包造成服务端复杂查询雪崩
        Long last = LAST_REQUEST_TICK.get(player.getUUID());
        // Within 5 ticks of the last accepted request, nothing is sent back. Example: after one
        // accepted at 300, requests at 301–304 are dropped and 305 is accepted. Only accepted
        // requests refresh the stamp.
        if (last != null && (now - last) < 5) return;
        LAST_REQUEST_TICK.put(player.getUUID(), now);

        // Clamp examples: 4 becomes 8, 1000 becomes 512, 64 stays 64.
        double range = Math.max(MIN_RANGE, Math.min(MAX_RANGE, rangeRaw));
        // The search area is a box, not a sphere, so entities near its corners can be farther away
        // than range; each entry reports the true distance.
        AABB box = player.getBoundingBox().inflate(range);
        List<LivingEntity> found = level.getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e != player && e.isAlive() && !e.isRemoved());

        // 排序：玩家 > 敌对 > 其它；同优先级内按距离升序
        found.sort(Comparator
                .comparingInt((LivingEntity e) -> (e instanceof ServerPlayer) ? 0
                        : (e instanceof Enemy) ? 1 : 2)
                .thenComparingDouble(player::distanceToSqr));

        List<TargetScanResultPayload.Entry> entries = new ArrayList<>();
        for (LivingEntity e : found) {
            // The cut happens after sorting, so with more than 64 matches the lowest-ranked ones
            // are dropped: passive before hostile, farther before nearer within a category.
            if (entries.size() >= MAX_ENTRIES) break;

            Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            // An entity type with no registry key gets a fixed fallback id instead of null.
            String typeId = key != null ? key.toString() : "minecraft:unknown";
            boolean isPlayer = e instanceof ServerPlayer;
            // 玩家优先取 scoreboard name（纯字符串，安全），其它目标取自定义名
            String name = "";
            if (e instanceof ServerPlayer sp) {
                name = sp.getScoreboardName();
            } else if (e.hasCustomName() && e.getCustomName() != null) {
                name = e.getCustomName().getString();
            }
            boolean hostile = e instanceof Enemy;

            // Each entry carries only x and z, plus the straight distanceTo value rather than the
            // squared distance used for sorting.
            entries.add(new TargetScanResultPayload.Entry(
                    e.getUUID(), typeId, name, player.distanceTo(e),
                    e.getX(), e.getZ(), isPlayer, hostile));
        }

        ModNetwork.sendTargetScanResult(player, new TargetScanResultPayload(entries));
        Pu_Dragon.LOGGER.debug("目标扫描: 玩家={} 范围={} 命中={}",
                player.getName().getString(), (int) range, entries.size());
    }
}
