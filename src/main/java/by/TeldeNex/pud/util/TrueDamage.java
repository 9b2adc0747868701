/*
 * Deals damage sized as a fraction of the target's maximum health, using the mod's true_damage
 * damage type. deal checks the target, resets its invulnerability timer, and hurts it with a
 * source built by source. dealAll applies deal to each entry of a list and counts the hits, and
 * isTrueDamage tells whether a given source has this type. If the type cannot be resolved from the
 * registry, source falls back to the level's generic damage source.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * 真伤害：使用本模组注册的 {@code true_damage} 伤害类型，按目标最大生命值比例造成伤害。
 *
 * 本类的 API：
 * - {@link #deal(LivingEntity, float, Entity)}：单体伤害（按最大生命比例）；
 * - {@link #dealAll(List, float, Entity)}：批量伤害；
 * - {@link #source(Level, Entity)}：构造该伤害源。
 */
public final class TrueDamage {
    /**
     * Resolved in source and matched in isTrueDamage.
     */
    public static final ResourceKey<DamageType> TRUE_DAMAGE_KEY = ResourceKey.create(
            Registries.DAMAGE_TYPE, Pu_Dragon.res("true_damage"));

    private TrueDamage() {}

    /**
     * 构造一个真伤害 DamageSource。attacker 非 null 时作为伤害来源实体。
     */
    public static DamageSource source(Level level, Entity attacker) {
        try {
            // Throws if the damage-type registry or this key is missing; the catch then supplies
            // the generic source instead.
            Holder<DamageType> holder = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(TRUE_DAMAGE_KEY).orElseThrow();
            return attacker != null ? new DamageSource(holder, attacker) : new DamageSource(holder);
        } catch (Throwable ignored) {
            // 查找失败时回退到原版 generic 伤害源
            return level.damageSources().generic();
        }
    }

    /** 该 DamageSource 是否就是我们注册的真伤害。 */
    public static boolean isTrueDamage(DamageSource source) {
        try {
            // Compares the damage type's key, so any source built on this type matches, with or
            // without an attacker.
            return source.is(TRUE_DAMAGE_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 对 target 造成最大生命值 ratio 的真伤害。attacker 用于设置伤害来源实体，可为 null。
     * ratio ≤ 0 时直接返回 false。
     */
    public static boolean deal(LivingEntity target, float ratio, Entity attacker) {
        if (target == null || ratio <= 0f) return false;
        // Only the server side applies damage; client calls count as misses.
        if (target.level().isClientSide()) return false;
        if (TargetFilter.isProtectedPlayer(target)) return false;
        if (!target.isAlive() || target.isRemoved()) return false;
        // Example: 20 max health and ratio 0.25 give 5 damage. A ratio above 1 deals more than the
        // target's maximum health.
        float amount = target.getMaxHealth() * ratio;
        if (amount <= 0f) return false;
        // 重置无敌帧，确保连续命中都能生效
        target.invulnerableTime = 0;
        // The boolean result of hurtOrSimulate is returned as is, and dealAll counts it as a hit.
        return target.hurtOrSimulate(source(target.level(), attacker), amount);
    }

    /**
     * 批量对 {@code targets} 施加真伤害。
     * 跳过创造/旁观者、已死/已移除的目标（由 {@link #deal} 内部处理）。返回成功命中数。
     */
    public static int dealAll(List<? extends LivingEntity> targets, float ratio, Entity attacker) {
        if (targets == null || targets.isEmpty()) return 0;
        int dealt = 0;
        for (LivingEntity target : targets) {
            // Null entries and filtered targets return false in deal and are not counted.
            if (deal(target, ratio, attacker)) dealt++;
        }
        return dealt;
    }
}
