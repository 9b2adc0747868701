/*
 * Gives a plutonium-dragon player a timed flight boost on the server. triggerBoost arms a
 * per-player tick counter and records the current horizontal speed. While the counter runs and the
 * player is airborne, each pre-tick doubles both flight-speed attributes and raises horizontal
 * velocity to a floor. The original attribute base values are saved the first time they are
 * changed. restore writes them back when the counter runs out, when the player lands, dies or no
 * longer qualifies, or on logout. All state lives in UUID-keyed concurrent maps, and isBoosted and
 * getBoostTicks expose the counter to other code.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.registry.ModParticles;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "pu_dragon")
public final class DoubleTapBoostHandler {

    private DoubleTapBoostHandler() {}

    /**
     * At the standard 20 ticks per second, 100 ticks is five seconds of boost.
     */
    private static final int BOOST_DURATION_TICKS = 100;

    private static final double BOOST_MULTIPLIER = 2.0;

    /**
     * Remaining boost ticks per player; an absent entry means not boosted, because finished boosts
     * are removed rather than stored as zero.
     */
    private static final Map<UUID, Integer> BOOST_TICKS = new ConcurrentHashMap<>();

    /**
     * Horizontal speed captured at trigger time, used as the base for the velocity floor.
     */
    private static final Map<UUID, Double> BOOST_BASE_SPEED = new ConcurrentHashMap<>();

    /**
     * Base values captured before the first doubling, so every boosted tick multiplies the
     * original and never compounds.
     */
    private static final Map<UUID, Double> ORIGINAL_FLYING_SPEED = new ConcurrentHashMap<>();

    private static final Map<UUID, Double> ORIGINAL_DS_FLIGHT_SPEED = new ConcurrentHashMap<>();


    /**
     * LOW priority makes this run after normal-priority handlers of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;

        UUID id = player.getUUID();
        int remaining = BOOST_TICKS.getOrDefault(id, 0);
        // restore runs on every unboosted tick, but it only writes attributes when a saved
        // original still exists, so idle players cost a few map lookups.
        if (remaining <= 0) {
            restore(player, id);
            return;
        }

        boolean isPd = isPlutoniumDragonServer(player);

        if (isPd && !player.onGround() && player.isAlive()) {
            AttributeInstance dsAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (dsAttr != null) {
                // putIfAbsent keeps the first saved value; with base 0.1 every tick sets 0.2
                // rather than 0.2, 0.4, 0.8 and so on.
                ORIGINAL_DS_FLIGHT_SPEED.putIfAbsent(id, dsAttr.getBaseValue());
                double dsBase = ORIGINAL_DS_FLIGHT_SPEED.get(id);
                dsAttr.setBaseValue(dsBase * BOOST_MULTIPLIER);
            }
            AttributeInstance attr = player.getAttribute(Attributes.FLYING_SPEED);
            if (attr != null) {
                ORIGINAL_FLYING_SPEED.putIfAbsent(id, attr.getBaseValue());
                double orig = ORIGINAL_FLYING_SPEED.get(id);
                attr.setBaseValue(orig * BOOST_MULTIPLIER);
            }

            // Keep horizontal speed at no less than the boosted start speed
            Double baseSpeed = BOOST_BASE_SPEED.get(id);
            // A start speed at or below 0.02 (near standstill) gets no velocity floor, only the
            // attribute boost.
            if (baseSpeed != null && baseSpeed > 0.02) {
                Vec3 mv = player.getDeltaMovement();
                double horiz = Math.sqrt(mv.x * mv.x + mv.z * mv.z);
                double target = baseSpeed * BOOST_MULTIPLIER;
                // Example: base 0.5 gives target 1.0; a horiz of 0.8 gives ratio 1.25, scaling x
                // and z while y is untouched. The 1.0E-4 lower bound avoids dividing by a
                // near-zero speed.
                if (horiz > 1.0E-4 && horiz < target) {
                    double ratio = target / horiz;
                    player.setDeltaMovement(mv.x * ratio, mv.y, mv.z * ratio);
                    // Marks the entity so the changed motion is sent to the client.
                    player.hurtMarked = true;
                }
            }

            // Counting down from 100, the entry is removed on the hundredth boosted tick, and the
            // following tick's restore puts the attributes back.
            if (remaining <= 1) {
                BOOST_TICKS.remove(id);
            } else {
                BOOST_TICKS.put(id, remaining - 1);
            }
            return;
        }

        // Landing, dying or not being a plutonium dragon ends the boost at once instead of pausing
        // it.
        BOOST_TICKS.remove(id);
        restore(player, id);
    }

    public static void triggerBoost(Player player) {
        UUID id = player.getUUID();
        // A trigger during an active boost is ignored; it neither restarts nor extends the
        // counter.
        if (BOOST_TICKS.getOrDefault(id, 0) > 0) {
            return;
        }

        BOOST_TICKS.put(id, BOOST_DURATION_TICKS);
        Vec3 v = player.getDeltaMovement();
        BOOST_BASE_SPEED.put(id, Math.sqrt(v.x * v.x + v.z * v.z));

        // Particles are sent only when the player is in a server level and the passive-effects
        // config flag is on.
        if (player.level() instanceof ServerLevel sl && ModConfig.effectPassiveFx) {
            sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(),
                player.getX(), player.getY() + 0.5, player.getZ(),
                10, 0.35, 0.35, 0.35, 0.05);
            sl.sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY() + 0.2, player.getZ(),
                8, 0.3, 0.15, 0.3, 0.05);
        }

        Pu_Dragon.LOGGER.debug("[DoubleTapBoost] {} 双击W加速触发", player.getName().getString());
    }

    public static boolean isBoosted(Player player) {
        return BOOST_TICKS.getOrDefault(player.getUUID(), 0) > 0;
    }

    public static int getBoostTicks(Player player) {
        return BOOST_TICKS.getOrDefault(player.getUUID(), 0);
    }

    /**
     * True only when the dragon capability reports a dragon whose species key equals this mod's
     * plutonium_dragon id; any exception during the lookup yields false.
     */
    private static boolean isPlutoniumDragonServer(Player player) {
        try {
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            return opt.filter(h -> h.isDragon()
                    && h.species() != null
                    && h.species().unwrapKey()
                            .map(k -> Pu_Dragon.res("plutonium_dragon").equals(k.identifier()))
                            .orElse(false))
                    .isPresent();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Every saved entry is removed as it is read, so a second call does nothing and cannot reapply
     * stale values.
     */
    private static void restore(Player player, UUID id) {
        BOOST_BASE_SPEED.remove(id);
        Double dsOriginal = ORIGINAL_DS_FLIGHT_SPEED.remove(id);
        if (dsOriginal != null) {
            AttributeInstance dsAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (dsAttr != null) dsAttr.setBaseValue(dsOriginal);
        }
        Double original = ORIGINAL_FLYING_SPEED.remove(id);
        if (original != null) {
            AttributeInstance attr = player.getAttribute(Attributes.FLYING_SPEED);
            if (attr != null) attr.setBaseValue(original);
        }
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the counter and restores attributes, so no doubled base value stays on the
        // player.
        if ((Object) event.getEntity() instanceof Player p) {
            UUID id = p.getUUID();
            BOOST_TICKS.remove(id);
            restore(p, id);
        }
    }
}
