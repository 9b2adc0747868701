/*
 * Defines six damage-type registry keys and turns them into DamageSource objects by looking the
 * key up in the level's registries at call time. Every named helper goes through of, which falls
 * back to the vanilla magic source whenever the lookup throws.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * 模组自定义伤害类型工厂：输出 Holder&lt;DamageType&gt; 包装的 DamageSource，
 * 使死亡消息区分"辐射/核爆/激光/衰变/重力/裂变"，而非统一走 MAGIC。
 *
 * <p>构造 DamageSource 时通过 RegistryAccess 按 key 解析 Holder。
 */
public final class ModDamageTypes {
    private ModDamageTypes() {}

    public static final ResourceKey<DamageType> RADIATION =
            key("radiation");
    public static final ResourceKey<DamageType> NUCLEAR_BLAST =
            key("nuclear_blast");
    public static final ResourceKey<DamageType> LASER =
            key("laser");
    public static final ResourceKey<DamageType> DECAY =
            key("decay");
    public static final ResourceKey<DamageType> GRAVITY =
            key("gravity");
    public static final ResourceKey<DamageType> FISSION =
            key("fission");

    private static ResourceKey<DamageType> key(String name) {
        // Keys live in the DAMAGE_TYPE registry under the id that Pu_Dragon.res builds. Each needs
        // a matching entry in the level's damage type registry for the lookup in of to succeed.
        return ResourceKey.create(Registries.DAMAGE_TYPE, Pu_Dragon.res(name));
    }

    public static DamageSource of(Level level, ResourceKey<DamageType> type, Entity attacker) {
        try {
            // A missing registry and a missing key both throw here and are caught below.
            Holder<DamageType> holder = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .get(type)
                    .orElseThrow();
            // A null attacker builds a source with no entity attached.
            return attacker != null ? new DamageSource(holder, attacker) : new DamageSource(holder);
        } catch (Throwable ignored) {
            // 未注册时降级为原生 MAGIC，避免解析失败导致崩溃
            return level.damageSources().magic();
        }
    }

    /**
     * Only radiation has an overload without an attacker; the others pass a null attacker through
     * to of.
     */
    public static DamageSource radiation(Level level) { return of(level, RADIATION, null); }
    public static DamageSource radiation(Level level, Entity attacker) { return of(level, RADIATION, attacker); }
    public static DamageSource nuclearBlast(Level level, Entity attacker) { return of(level, NUCLEAR_BLAST, attacker); }
    public static DamageSource laser(Level level, Entity attacker) { return of(level, LASER, attacker); }
    public static DamageSource decay(Level level, Entity attacker) { return of(level, DECAY, attacker); }
    public static DamageSource gravity(Level level, Entity attacker) { return of(level, GRAVITY, attacker); }
    public static DamageSource fission(Level level, Entity attacker) { return of(level, FISSION, attacker); }
}
