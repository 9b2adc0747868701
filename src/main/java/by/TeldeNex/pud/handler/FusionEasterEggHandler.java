/*
 * Turns a fusion cast into a random borrowed ability. After recording achievement progress, at
 * most once per 200 game ticks per caster, it finds the nearest other living dragon player in the
 * level. It then draws one non-passive ability from that player's species and applies its
 * default-trigger actions as the caster at a capped maximum level. For this mod's own abilities, a
 * persistent-data level key is raised, and the change is queued in LEVEL_OVERRIDES. The old value
 * is only put back when tickRestore is later called for that player. Meanwhile onLivingDamage
 * zeroes damage the caster deals to themself for 80 ticks after a trigger.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "pu_dragon")
public final class FusionEasterEggHandler {

    private FusionEasterEggHandler() {}

    private static final long EGG_COOLDOWN_TICKS = 200L;
    /**
     * Game time of each caster's last successful trigger, checked against EGG_COOLDOWN_TICKS.
     */
    private static final Map<UUID, Long> LAST_EGG_TICK = new ConcurrentHashMap<>();

    private static final long SELF_PROTECT_TICKS = 80L;
    /**
     * Game time up to which a caster's self-inflicted damage is cancelled.
     */
    private static final Map<UUID, Long> SELF_PROTECT_UNTIL = new ConcurrentHashMap<>();

    private static final long OVERRIDE_TICKS = 100L;

    /**
     * One pending restore: which player, which persistent-data key, the value it had before, and
     * the game time at which to put it back.
     */
    private record LevelOverride(UUID playerId, String key, int oldValue, long restoreAt) {}
    /**
     * A copy-on-write list lets tickRestore remove entries while iterating, since its iterator
     * walks a snapshot.
     */
    private static final CopyOnWriteArrayList<LevelOverride> LEVEL_OVERRIDES
        = new CopyOnWriteArrayList<>();
    
    @SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().getUUID();
        LAST_EGG_TICK.remove(id);
        SELF_PROTECT_UNTIL.remove(id);
    }
    /**
     * Upper bound on the level the borrowed ability is cast at, whatever its own maximum.
     */
    private static final int MAX_SAFE_LEVEL = 10;
    
    public static void onFusionCast(ServerPlayer caster) {
        if (caster == null) return;
        // Any Throwable from the achievement hook or the trigger is discarded, so the caller never
        // sees an exception from here.
        try {
            PuDragonAchievementHandler.onFusionProc(caster);
            doTrigger(caster);
        } catch (Throwable t) { }
    }
    
    private static void doTrigger(ServerPlayer caster) {
        ServerLevel level = caster.level();
        long now = level.getGameTime();
        
        Long last = LAST_EGG_TICK.get(caster.getUUID());
        // Example: last trigger at 1000 and now 1150 differ by 150, below 200, so nothing happens;
        // at 1200 it proceeds. The timestamp is stored before the target search, so a call that
        // finds no target still uses up the cooldown.
        if (last != null && now - last < EGG_COOLDOWN_TICKS) return;
        LAST_EGG_TICK.put(caster.getUUID(), now);
        
        // Pick the nearest other living dragon player
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        // Compares squared distances across every player in the caster's level, with no range
        // limit; non-dragons and players without a species are skipped.
        for (ServerPlayer other : level.players()) {
            if (other == caster) continue;
            if (!other.isAlive()) continue;
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(other);
            if (opt.isEmpty() || !opt.get().isDragon() || opt.get().species() == null) continue;
            double d = other.distanceToSqr(caster);
            if (d < best) { best = d; nearest = other; }
        }
        if (nearest == null) return;

        DragonStateHandler handler = DragonStateProvider.getOptional(nearest).orElse(null);
        if (handler == null || handler.species() == null) return;

        // The pool excludes abilities without a registry key, any whose path starts with "test_",
        // fusion itself, and passive or activation-less abilities; a failure while inspecting one
        // ability only drops that ability.
        List<Holder<DragonAbility>> pool = new ArrayList<>();
        for (Holder<DragonAbility> holder : handler.species().value().abilities()) {
            try {
                Identifier id = holder.unwrapKey().map(k -> k.identifier()).orElse(null);
                if (id == null) continue;
                if (id.getPath().startsWith("test_")) continue;
                if (Pu_Dragon.res("fusion").equals(id)) continue;
                Activation a = holder.value().activation();
                if (a == null || a.type() == Activation.Type.PASSIVE) continue;
                pool.add(holder);
            } catch (Throwable ignored) {}
        }
        if (pool.isEmpty()) return;

        Holder<DragonAbility> chosen = pool.get(caster.getRandom().nextInt(pool.size()));
        Identifier chosenId = chosen.unwrapKey().map(k -> k.identifier()).orElse(null);
        DragonAbility ability = chosen.value();
        
        // Example: a reported max of 0 becomes 1, and a max of 15 is capped to 10.
        int maxLevel = Math.max(1, ability.getMaxLevel());
        if (maxLevel > MAX_SAFE_LEVEL) maxLevel = MAX_SAFE_LEVEL;

        // Temporarily raise the caster's stored level for own abilities; restored by tickRestore
        if (chosenId != null && "pu_dragon".equals(chosenId.getNamespace())) {
            String key = "pu_dragon_ability_level_" + chosenId.getPath();
            CompoundTag data = caster.getPersistentData();
            // A missing key reads as 0, and tickRestore treats 0 as absent and removes the key
            // instead of writing 0 back.
            int old = data.getIntOr(key, 0);
            data.putInt(key, maxLevel);
            // Restore becomes due 100 ticks after the trigger, once tickRestore runs at or after
            // that game time.
            LEVEL_OVERRIDES.add(new LevelOverride(caster.getUUID(), key, old, now + OVERRIDE_TICKS));
        }

        // Protection is set before the actions are applied, so damage the borrowed ability deals
        // back to the caster is already covered.
        SELF_PROTECT_UNTIL.put(caster.getUUID(), now + SELF_PROTECT_TICKS);

        DragonAbilityInstance inst = new DragonAbilityInstance(chosen, maxLevel);
        for (ActionContainer action : ability.actions()) {
            try {
                // Only DEFAULT trigger-point actions fire, each in its own try, so one failing
                // effect does not stop the rest.
                if (action.triggerPoint() == ActionContainer.TriggerPoint.DEFAULT) {
                    action.effect().apply(caster, inst);
                }
            } catch (Throwable ignored) {}
        }
        
        try {
            level.sendParticles(ParticleTypes.END_ROD,caster.getX(), caster.getY() + 1.0, caster.getZ(),12, 0.4, 0.6, 0.4, 0.02);
        } catch (Throwable ignored) {}
        
        Pu_Dragon.LOGGER.debug("[彩蛋] 核聚变抽取到 {} 的技能 {}（Lv{}）并立即释放",nearest.getName().getString(), chosenId, maxLevel);
    }
    
    public static void tickRestore(ServerPlayer player) {
        if (LEVEL_OVERRIDES.isEmpty()) return;
        long now = player.level().getGameTime();
        for (LevelOverride ov : LEVEL_OVERRIDES) {
            if (!ov.playerId().equals(player.getUUID())) continue;
            // Entries that are not yet due, or that belong to other players, stay queued for a
            // later call.
            if (now < ov.restoreAt()) continue;
            CompoundTag data = player.getPersistentData();
            if (ov.oldValue() == 0) data.remove(ov.key());
            else                    data.putInt(ov.key(), ov.oldValue());
            LEVEL_OVERRIDES.remove(ov);
        }
    }
    
    // Cancels damage the caster deals to themselves during the protection window
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        Long until = SELF_PROTECT_UNTIL.get(victim.getUUID());
        if (until == null) return;
        long now = victim.level().getGameTime();
        // The window is inclusive: with until = now + 80, damage at exactly that tick is still
        // cancelled; an expired entry is only removed when the player next takes damage.
        if (now > until) {
            SELF_PROTECT_UNTIL.remove(victim.getUUID());
            return;
        }
        
        Entity src = event.getSource().getEntity();
        // Only damage whose attributed entity is the victim itself is zeroed; damage from others
        // passes through unchanged.
        if (src != victim) return;
        
        event.setNewDamage(0.0F);
    }
}
