/*
 * Keeps one tracked target per player in PLAYER_TARGETS: the target's UUID with a highlight colour
 * and a scan range. The target is resolved to a live entity on demand. Lookups and the per-player
 * tick both discard entries whose entity is missing, dead or not found in the player's current
 * level, and any entry is dropped when the player joins a level. While a target is held, a player
 * with the gravity compression effect is pulled toward it each tick. Login also sends the player's
 * strike coordinate state through StrikeTargeting.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.effect.ModEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 目标跟踪处理类。
 * <p>
 * 维护每个玩家的锁定目标，锁定可携带高亮颜色与扫描范围。
 */
@EventBusSubscriber(modid = "pu_dragon")
public class TargetTrackingHandler {

    /**
     * 目标数据记录。
     *
     * @param targetId       目标实体 UUID
     * @param highlightColor 高亮颜色
     * @param scanRange      扫描范围
     */
    public record TargetData(UUID targetId, int highlightColor, double scanRange) {}

    /** 玩家UUID -> 目标数据 */
    private static final Map<UUID, TargetData> PLAYER_TARGETS = new ConcurrentHashMap<>();

    /**
     * 设置玩家目标。
     *
     * @param player         玩家
     * @param targetId       目标UUID
     * @param highlightColor 高亮颜色
     * @param scanRange      扫描范围
     */
    public static void setTarget(ServerPlayer player, UUID targetId, int highlightColor, double scanRange) {
        // Replaces any previous target; nothing here checks that the UUID names a living entity.
        PLAYER_TARGETS.put(player.getUUID(), new TargetData(targetId, highlightColor, scanRange));
        Pu_Dragon.LOGGER.debug("玩家 {} 锁定目标: {}", player.getName().getString(), targetId);
    }

    /**
     * 获取玩家当前目标实体。
     *
     * @param player 玩家
     * @return 目标实体，如果不存在或已死亡返回 null
     */
    public static LivingEntity getTargetEntity(ServerPlayer player) {
        TargetData data = PLAYER_TARGETS.get(player.getUUID());
        if (data == null) return null;

        if (player.level() instanceof ServerLevel serverLevel) {
            // The UUID is looked up only in the player's current level, so a target in another
            // dimension resolves to null and its entry is dropped.
            Entity entity = serverLevel.getEntity(data.targetId());
            if (entity instanceof LivingEntity living && living.isAlive()) {
                return living;
            }
            // This getter has a side effect: a stale entry is removed here, so a later
            // getTargetData returns null as well.
            PLAYER_TARGETS.remove(player.getUUID());
        }

        return null;
    }

    /**
     * 获取玩家目标数据。
     */
    public static TargetData getTargetData(ServerPlayer player) {
        // Returns the raw record without checking whether the target still exists.
        return PLAYER_TARGETS.get(player.getUUID());
    }

    /**
     * 清除玩家目标。
     */
    public static void clearTarget(ServerPlayer player) {
        PLAYER_TARGETS.remove(player.getUUID());
    }

    /**
     * 判断玩家是否有锁定目标。
     */
    public static boolean hasTarget(ServerPlayer player) {
        // containsKey is a quick exit; getTargetEntity decides the result and removes the entry if
        // the target is gone.
        return PLAYER_TARGETS.containsKey(player.getUUID()) && getTargetEntity(player) != null;
    }

    /**
     * 玩家TICK事件 - 每tick执行跟踪逻辑。
     * <p>
     * 目标失效或玩家死亡时清除锁定；带引力压缩效果时把玩家拉向目标。
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UUID puid = player.getUUID();

        // ── 目标跟踪（仅引力拉扯） ──
        TargetData data = PLAYER_TARGETS.get(puid);
        if (data == null) {
            return;
        }

        LivingEntity target = getTargetEntity(player);
        if (target == null) {
            PLAYER_TARGETS.remove(puid);
            return;
        }

        // A dead player's lock is dropped even while the target itself is still valid.
        if (!player.isAlive()) {
            PLAYER_TARGETS.remove(puid);
            return;
        }

        // 引力压缩效果 → 引力拉扯
        if (player.hasEffect(ModEffects.gravityCompressionHolder())) {
            applyGravityPull(player, target);
        }
    }

    /**
     * 把玩家朝目标方向拉扯。
     */
    private static void applyGravityPull(ServerPlayer player, LivingEntity target) {
        double dist = player.distanceTo(target);
        // The pull applies only between 2 and 64 blocks, both bounds exclusive.
        if (dist > 2 && dist < 64) {
            Vec3 dir = target.position().subtract(player.position()).normalize();
            // Strength grows with distance: at 32 blocks it is 0.05 + 0.5 * 0.1 = 0.1 per tick,
            // and at 60 blocks about 0.144. Below 64 blocks it stays under the 0.15 ceiling.
            double strength = Math.min(0.15, 0.05 + dist / 64.0 * 0.1);
            player.setDeltaMovement(player.getDeltaMovement().add(dir.scale(strength)));
            // Setting hurtMarked makes the server send the changed velocity to the player's
            // client, which otherwise would not apply the pull.
            player.hurtMarked = true;
        }
    }

    /**
     * 实体加入世界事件 - 玩家（重新）加入世界时清除残留目标。
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This event also fires on respawn and dimension change, so any of these clears the
            // lock.
            PLAYER_TARGETS.remove(player.getUUID());
        }
    }

    /**
     * 玩家登录事件 - 推送一次坐标指向同步给客户端。
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // On login, the client learns whether a stored coordinate point is valid in the
            // player's current dimension.
            StrikeTargeting.sendSync(sp);
        }
    }

    /**
     * 清除所有目标数据。
     */
    public static void clearAll() {
        // Clears every player's target at once, unlike clearTarget.
        PLAYER_TARGETS.clear();
    }
}
