/*
 * Tracks which players recently attacked each player and uses that to spread the Overload ally
 * effect to nearby players who are not hostile. HOSTILE_LOG is filled by recordAttack, which
 * OverloadReflectHandler calls, and read by isHostile, which treats an attacker as hostile for
 * HOSTILE_WINDOW_TICKS after their last hit. shareToAllies gives the ally effect to up to
 * MAX_SHARED players within SHARE_RADIUS. A periodic player tick removes the ally effect's
 * modifiers once the effect has ended, and logout or clearAll prune the log.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.effect.OverloadAllyEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Распространение эффекта Перегрузки на ближайших союзников.
 */

@EventBusSubscriber(modid = "pu_dragon")
public class OverloadShareHandler {

    private static final int MAX_SHARED = 10;
    private static final double SHARE_RADIUS = 12.0;
    /**
     * 6000 ticks is five minutes at the normal 20 ticks per second.
     */
    private static final long HOSTILE_WINDOW_TICKS = 6000;
    /**
     * 120 ticks is six seconds, so allies lose the effect unless shareToAllies is called again.
     */
    private static final int ALLY_EFFECT_DURATION = 120;


    /**
     * Maps a victim UUID to a map of attacker UUID to the game tick of that attacker's latest hit.
     * The inner maps are concurrent as well.
     */
    private static final Map<UUID, Map<UUID, Long>> HOSTILE_LOG = new ConcurrentHashMap<>();

    private OverloadShareHandler() {}

    // ========================================================================
    // Record hostile interactions
    // ========================================================================

    /**
     * Records that the given attacker hurt the victim.
     */
    public static void recordAttack(ServerPlayer victim, UUID attackerId) {
        if (victim == null || attackerId == null) return;
        long now = victim.level().getGameTime();
        // A repeat attack overwrites the earlier tick, which restarts the hostility window.
        HOSTILE_LOG.computeIfAbsent(victim.getUUID(), k -> new ConcurrentHashMap<>())
                .put(attackerId, now);
    }

    public static boolean isHostile(ServerPlayer caster, UUID otherId) {
        if (otherId == null) return false;
        Map<UUID, Long> m = HOSTILE_LOG.get(caster.getUUID());
        if (m == null) return false;
        Long t = m.get(otherId);
        if (t == null) return false;
        // The bound is inclusive: an attack at tick 1000 still counts at tick 7000 and expires at
        // tick 7001.
        long now = caster.level().getGameTime();
        return (now - t) <= HOSTILE_WINDOW_TICKS;
    }

    /**
     * Gives the Overload ally effect to eligible allies within radius, up to MAX_SHARED.
     */
    public static void shareToAllies(ServerPlayer caster, int level) {
        if (caster == null || level <= 0) return;
        ServerLevel sl = (ServerLevel) caster.level();
        if (sl == null) return;

        List<ServerPlayer> allies = new ArrayList<>();

        // Players are taken in the level's list order, so when more than MAX_SHARED qualify, the
        // first ten found get the effect and the rest are skipped.
        for (ServerPlayer other : sl.players()) {
            if (other == caster) continue;
            if (!other.isAlive()) continue;
            if (caster.distanceTo(other) > SHARE_RADIUS) continue;
            if (isHostile(caster, other.getUUID())) continue;
            allies.add(other);
            if (allies.size() >= MAX_SHARED) break;
        }

        // Effect amplifiers start at 0, so level 1 maps to amplifier 0. The flags make the effect
        // not ambient, with particles and icon shown.
        int amp = Math.max(0, level - 1);
        for (ServerPlayer ally : allies) {
            ally.addEffect(new MobEffectInstance(
                    ModEffects.overloadAllyHolder(),
                    ALLY_EFFECT_DURATION, amp, false, true, true));
        }
    }

    // ========================================================================
    // Cleanup
    // ========================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The check runs every 40 ticks, so leftover modifiers can persist for up to that long
        // after the effect ends.
        if (p.tickCount % 40 != 0) return;  // once per 2 seconds
        if (!p.hasEffect(ModEffects.overloadAllyHolder())) {
            OverloadAllyEffect.removeModifiers(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // The leaving player is removed both as a victim key and as an attacker inside every other
        // player's map.
        HOSTILE_LOG.remove(id);
        // also remove from other players' hostile map
        for (Map<UUID, Long> m : HOSTILE_LOG.values()) {
            m.remove(id);
        }
    }

    /**
     * Empties all hostility records for every player at once.
     */
    public static void clearAll() {
        HOSTILE_LOG.clear();
    }
}
