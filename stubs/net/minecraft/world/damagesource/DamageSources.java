// Stand-in for Minecraft's DamageSources: builds sources from the level's damage-type registry; vanilla types missing there get a built-in holder with their vanilla tags.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> BUILT_IN = new HashMap<>();
    private final Registry<DamageType> registry;

    public DamageSources(RegistryAccess access) {
        Optional<Registry<DamageType>> r = access == null ? Optional.empty() : access.lookup(Registries.DAMAGE_TYPE);
        this.registry = r.orElse(null);
    }

    /**
     * A type missing from the level's registry gets a built-in holder, one per key, shared by
     * every instance; the game's DamageSources throws on a missing type instead.
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (registry != null) {
            Optional<Holder.Reference<DamageType>> h = registry.get(key);
            if (h.isPresent()) return h.get();
        }
        synchronized (BUILT_IN) {
            return BUILT_IN.computeIfAbsent(key, DamageSources::builtIn);
        }
    }

    private static Holder.Reference<DamageType> builtIn(ResourceKey<DamageType> key) {
        String path = key.identifier().getPath();
        // The message id is the key's path, and exhaustion is 0.1 only for fire paths and lava;
        // the game's data differs, using onFire with 0 exhaustion and mob with 0.1 for mob_attack.
        Holder.Reference<DamageType> ref = new Holder.Reference<>(key, new DamageType(path, path.contains("fire") || path.equals("lava") ? 0.1F : 0.0F));
        switch (path) {
            case "mob_projectile" -> ref.bindTag(DamageTypeTags.IS_PROJECTILE);
            case "in_fire", "on_fire", "lava" -> ref.bindTag(DamageTypeTags.IS_FIRE);
            default -> { }
        }
        if (path.equals("on_fire") || path.equals("generic") || path.equals("magic")
                || path.equals("wither") || path.equals("starve")) ref.bindTag(DamageTypeTags.BYPASSES_ARMOR);
        return ref;
    }

    private DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    private DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource mobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker); }
}
