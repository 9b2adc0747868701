/*
 * Works out where a tactical strike should aim for a server player. An entity lock comes first,
 * then a stored x/z point, then nothing. The point lives in four keys of the player's persistent
 * data. setCoords writes all four together and clearCoords removes all four together. The point
 * counts only while the player is in the dimension recorded with it. resolve feeds describe and
 * the strike handlers, surfacePos turns the stored point into a ground-level landing spot at fire
 * time, and sendSync pushes the current point, or its absence, to the client.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.util.Lang;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 战术目标协调器 —— 为战术核弹提供统一的指向解析接口。
 *
 * <h2>指向优先级（从高到低）</h2>
 * <ol>
 *   <li><b>实体目标</b>：{@link LivingEntity}
 *       （由 {@link ProjectileLockManager} / {@link TargetTrackingHandler} 维护）。</li>
 *   <li><b>坐标指向</b>：记录在玩家持久数据中的 x/z 坐标（仅当前维度有效）。</li>
 *   <li><b>无指向</b>：两者均为空。</li>
 * </ol>
 */
public final class StrikeTargeting {

    private StrikeTargeting() {}

    /**
     * These four keys form one record: KEY_SET marks it present, and KEY_DIM holds the string form
     * of the dimension identifier it was set in.
     */
    private static final String KEY_SET   = "pud_strike_coord_set";
    private static final String KEY_X     = "pud_strike_coord_x";
    private static final String KEY_Z     = "pud_strike_coord_z";
    private static final String KEY_DIM   = "pud_strike_coord_dim";

    // ======================================================================
    // 坐标指向
    // ======================================================================

    public static void setCoords(ServerPlayer player, double x, double z) {
        // The current dimension is stored next to x/z so that hasCoords can drop the point once
        // the player changes dimension; a second call simply overwrites all four values.
        CompoundTag tag = player.getPersistentData();
        tag.putBoolean(KEY_SET, true);
        tag.putDouble(KEY_X, x);
        tag.putDouble(KEY_Z, z);
        tag.putString(KEY_DIM, player.level().dimension().identifier().toString());
    }

    public static void clearCoords(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        tag.remove(KEY_SET);
        tag.remove(KEY_X);
        tag.remove(KEY_Z);
        tag.remove(KEY_DIM);
    }

    /** 是否存在当前维度下的坐标指向 */
    public static boolean hasCoords(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // An absent flag reads as false, so a player who never set coordinates, or who had them
        // cleared, has none.
        if (!tag.getBooleanOr(KEY_SET, false)) return false;
        // 跨维度失效
        return tag.getStringOr(KEY_DIM, "")
                .equals(player.level().dimension().identifier().toString());
    }

    /** 读取已记录的坐标 [x, z]；不存在返回 null */
    public static double[] getCoords(ServerPlayer player) {
        if (!hasCoords(player)) return null;
        CompoundTag tag = player.getPersistentData();
        // hasCoords has already confirmed the flag, so the 0 defaults apply only if an x or z key
        // is missing while the flag is set.
        return new double[]{tag.getDoubleOr(KEY_X, 0), tag.getDoubleOr(KEY_Z, 0)};
    }

    // ======================================================================
    // 统一解析入口
    // ======================================================================

    /** 解析结果 */
    public record Resolution(LivingEntity entity, double[] coords) {
        public boolean hasEntity()  { return entity != null; }
        public boolean hasCoords()  { return coords != null; }
        /**
         * Shared empty result; both hasEntity and hasCoords report false on it.
         */
        public static final Resolution NONE = new Resolution(null, null);
    }

    /**
     * 解析当前玩家的战术指向目标。
     * <p>实体优先——它可以跟随移动；否则回退到坐标指向。</p>
     */
    public static Resolution resolve(ServerPlayer player) {
        // 1) 实体层（动态跟随）
        LivingEntity entity = resolveEntity(player);
        // The returned record fills at most one field, so callers can test hasEntity and then
        // hasCoords without ambiguity.
        if (entity != null) return new Resolution(entity, null);

        // 2) 坐标层（静态留标）
        double[] coords = getCoords(player);
        if (coords != null) return new Resolution(null, coords);

        return Resolution.NONE;
    }

    /**
     * 实体层优先级：ProjectileLock 的主红色目标 →
     * TargetTracking 的跟踪目标 → null。
     */
    public static LivingEntity resolveEntity(ServerPlayer player) {
        // A lock from ProjectileLockManager wins over the tracked target; getTargetEntity may also
        // discard a stale tracking entry as a side effect.
        LivingEntity red = ProjectileLockManager.getPrimaryRedTarget(player);
        if (red != null) return red;
        return TargetTrackingHandler.getTargetEntity(player);
    }

    /** 射击时最终使用的精确落点：把坐标拉到地表 */
    public static Vec3 surfacePos(ServerPlayer player, double x, double z) {
        // Flooring rather than int truncation keeps negative coordinates in the right block: x =
        // -3.2 gives block -4, centred at -3.5.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The MOTION_BLOCKING heightmap gives the first free Y above the top motion-blocking block
        // in that column, so the point sits just above the surface, centred in that block.
        int by = player.level().getHeight(
                Heightmap.Types.MOTION_BLOCKING, bx, bz);
        return new Vec3(bx + 0.5, by + 0.5, bz + 0.5);
    }

    // ======================================================================
    // 同步（通知客户端当前坐标指向）
    // ======================================================================

    public static void sendSync(ServerPlayer player) {
        double[] coords = getCoords(player);
        if (coords != null) {
            ModNetwork.sendStrikeCoordSync(player, true, coords[0], coords[1]);
        } else {
            // With no valid point (never set, cleared, or set in another dimension), a false flag
            // is sent with zeros so the client can drop its marker.
            ModNetwork.sendStrikeCoordSync(player, false, 0, 0);
        }
    }

    // ======================================================================
    // 状态描述
    // ======================================================================

    public static String describe(ServerPlayer player) {
        Resolution r = resolve(player);
        if (r.hasEntity()) {
            return Lang.tr("pud.target.entity") + r.entity().getName().getString();
        }
        // The coordinates are formatted to one decimal place and passed as translation arguments,
        // so 12.34 becomes "12.3"; an entity name is instead appended after the translated prefix.
        if (r.hasCoords()) {
            return Lang.tr("pud.target.coords",
                    String.format("%.1f", r.coords()[0]),
                    String.format("%.1f", r.coords()[1]));
        }
        return Lang.tr("pud.target.none");
    }
}
