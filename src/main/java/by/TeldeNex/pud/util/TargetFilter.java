package by.TeldeNex.pud.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 实体目标过滤：对实体造成伤害或效果之前，可先用 {@link #canAffect} 过滤掉：
 *
 * - 自身；
 * - 创造/旁观者玩家；
 * - 已移除或已死亡的实体。
 */
public final class TargetFilter {
    private TargetFilter() {}

    /** 是否为创造/旁观者玩家。 */
    public static boolean isProtectedPlayer(Entity entity) {
        // Any other entity, including non-player ones, is never protected.
        return entity instanceof Player p && (p.isCreative() || p.isSpectator());
    }

    /**
     * 判定 {@code target} 是否可以被 {@code source} 影响；以下情况返回 false：
     * - {@code target} 为 null 或 {@code target == source}
     * - 已被删除的实体
     * - 已死亡的 {@link LivingEntity}
     * - 创造/旁观者玩家
     *
     * @param source 造成效果的实体
     * @param target 正在被考察的目标
     */
    public static boolean canAffect(Entity source, Entity target) {
        // A null source never equals a non-null target, so with no source only the remaining
        // checks apply.
        if (target == null || target == source) return false;
        if (target.isRemoved()) return false;
        // Non-living entities have no alive check here; only removal filters them.
        if (target instanceof LivingEntity le && !le.isAlive()) return false;
        return !isProtectedPlayer(target);
    }
}
