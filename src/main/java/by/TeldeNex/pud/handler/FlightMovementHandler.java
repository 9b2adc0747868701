/*
 * Runs a server-side flight boost for players whose dragon species is plutonium_dragon.
 * triggerBoost opens a 60-tick window in BOOST_TICKS. On each Pre tick while the player is
 * airborne, onPlayerTickPre doubles the Dragon Survival flight speed and vanilla flying speed base
 * values, adds a fading push along the look direction, and counts the window down. On the first
 * airborne tick after the count reaches 0, the base values saved when the window began are put
 * back. The three maps are static, keyed by player UUID and shared by all players.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 钚龙双击W加速系统。
 *
 * 实现方式：
 * 1. 双击W触发60 tick加速窗口
 * 2. 在 PlayerTickEvent.Pre（LOW 优先级）中，玩家在空中时：
 * - 将DS FLIGHT_SPEED与原版FLYING_SPEED基础值设为原始值的2倍
 * - 额外施加沿视线方向的速度脉冲，强度随剩余时间递减
 * 3. 窗口结束后恢复原值
 *
 * 仅服务端执行。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class FlightMovementHandler {

    /** 加速窗口剩余TICK。>0表示正在加速中。 */
    private static final Map<UUID, Integer> BOOST_TICKS = new ConcurrentHashMap<>();

    /**
     * Vanilla FLYING_SPEED base value captured on the first boosted tick; while a value is present
     * here, the attribute is doubled.
     */
    private static final Map<UUID, Double> ORIGINAL_FLYING_SPEED = new ConcurrentHashMap<>();

    /** DS的原始 flight speed 基础值（用于恢复）。 */
    private static final Map<UUID, Double> ORIGINAL_DS_FLIGHT_SPEED = new ConcurrentHashMap<>();

    private FlightMovementHandler() {}

    /**
     * 每tick处理空中加速，加速结束后恢复属性。
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!isPlutoniumDragonServer(player)) return;
        // These early returns also stop the countdown and the restore. On the ground the remaining
        // ticks are kept, and after the window ends the doubled values stay until the player is
        // airborne again.
        if (player.onGround() || !player.isAlive()) return;

        UUID uuid = player.getUUID();
        int boostLeft = BOOST_TICKS.getOrDefault(uuid, 0);

        if (boostLeft > 0) {
            // DS flight speed - DS原版的飞行速度，双击W加速时2倍
            AttributeInstance dsAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (dsAttr != null) {
                // The base is saved only once per window, so doubling always starts from the
                // original: a base of 0.1 stays at 0.2 on every tick instead of growing to 0.4,
                // 0.8 and so on.
                if (!ORIGINAL_DS_FLIGHT_SPEED.containsKey(uuid)) {
                    ORIGINAL_DS_FLIGHT_SPEED.put(uuid, dsAttr.getBaseValue());
                }
                double original = ORIGINAL_DS_FLIGHT_SPEED.get(uuid);
                dsAttr.setBaseValue(original * 2.0);
            }

            // vanilla flying speed - 同样翻倍
            AttributeInstance attr = player.getAttribute(Attributes.FLYING_SPEED);
            if (attr != null) {
                if (!ORIGINAL_FLYING_SPEED.containsKey(uuid)) {
                    ORIGINAL_FLYING_SPEED.put(uuid, attr.getBaseValue());
                }
                double original = ORIGINAL_FLYING_SPEED.get(uuid);
                attr.setBaseValue(original * 2.0);
            }

            // 额外方向脉冲，强度随剩余时间递减
            Vec3 vel = player.getDeltaMovement();
            Vec3 look = player.getLookAngle();
            // The push falls linearly with the ticks left: 60 gives 0.8 horizontal and 0.3 upward,
            // 30 gives 0.4 and 0.15, and 1 gives about 0.013 and 0.005. Only the look vector's x
            // and z are used; the vertical part always points upward.
            double pulseStrength = 0.8 * (boostLeft / 60.0);
            double newVx = vel.x + look.x * pulseStrength;
            double newVz = vel.z + look.z * pulseStrength;
            // Y向微脉冲
            double newVy = vel.y + 0.3 * (boostLeft / 60.0);
            player.setDeltaMovement(newVx, newVy, newVz);
            // Marks the velocity as changed so the new motion is sent to the player's own client.
            player.hasImpulse = true;
            player.hurtMarked = true;

            // When the count reaches 0 the key stays in the map with value 0, which getOrDefault
            // and isBoosted treat the same as a missing entry.
            BOOST_TICKS.put(uuid, boostLeft - 1);
        } else {
            // 加速结束 - 恢复原始 DS flight speed
            Double dsOriginal = ORIGINAL_DS_FLIGHT_SPEED.remove(uuid);
            if (dsOriginal != null) {
                AttributeInstance dsAttr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
                if (dsAttr != null) {
                    dsAttr.setBaseValue(dsOriginal);
                }
            }
            // 恢复原始 flying speed
            Double original = ORIGINAL_FLYING_SPEED.remove(uuid);
            if (original != null) {
                AttributeInstance attr = player.getAttribute(Attributes.FLYING_SPEED);
                if (attr != null) {
                    attr.setBaseValue(original);
                }
            }
        }
    }

    /**
     * 开启60 tick的加速窗口；正在加速时忽略。
     */
    public static void triggerBoost(Player player) {
        UUID uuid = player.getUUID();
        // A window already in progress is neither extended nor restarted. No dragon check is made
        // here; the tick handler applies the boost only to qualifying players.
        if (BOOST_TICKS.getOrDefault(uuid, 0) > 0) return;
        BOOST_TICKS.put(uuid, 60);
        Pu_Dragon.LOGGER.info("[Flight] {} 双击W加速触发！", player.getName().getString());
    }

    public static boolean isBoosted(Player player) {
        // True for the whole window, including ticks when the countdown is paused on the ground.
        return BOOST_TICKS.getOrDefault(player.getUUID(), 0) > 0;
    }

    /** 获取剩余加速 tick 数。 */
    public static int getBoostTicks(Player player) {
        return BOOST_TICKS.getOrDefault(player.getUUID(), 0);
    }

    /**
     * True only for a dragon whose species key equals Pu_Dragon.res("plutonium_dragon"); a missing
     * capability, no species or any exception gives false.
     */
    private static boolean isPlutoniumDragonServer(Player player) {
        try {
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            return opt
                    .filter(h -> h.isDragon() && h.species() != null &&
                            h.species().unwrapKey()
                                    .map(k -> Pu_Dragon.res("plutonium_dragon").equals(k.identifier()))
                                    .orElse(false))
                    .isPresent();
        } catch (Exception e) {
            return false;
        }
    }
}
