/*
 * Gives the local plutonium dragon a temporary flight speed boost when forward is double-tapped in
 * flight. The post-tick handler detects the double tap, starts a 100-tick countdown and sends a
 * payload to the server. The pre-tick handler then sets the base flight speed to twice a cached
 * original each tick, and writes the original back once the countdown ends or the player stops
 * qualifying. Both handlers share the static countdown and the per-UUID cache of originals.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.network.BoostPayload;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.server.handlers.ServerFlightHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class DoubleTapBoostHandler {

    private DoubleTapBoostHandler() {}

    /** Длительность буста в тиках (5 секунд) */
    private static final int BOOST_DURATION_TICKS = 100;

    /** Множитель скорости (2.0 = в 2 раза быстрее) */
    private static final double BOOST_MULTIPLIER = 2.0;

    /** Максимальный интервал между нажатиями для двойного тапа (мс) */
    private static final long DOUBLE_TAP_WINDOW_MS = 500;

    // === Client-only state ===
    private static int boostTicksLeft = 0;
    /**
     * Wall-clock time of the last fresh forward press. A value of 0 means there has been none yet,
     * which the double-tap check rejects.
     */
    private static long lastWPressed = 0;
    /**
     * Forward key state from the previous post tick, used to catch only the press edge, so holding
     * the key counts as one press.
     */
    private static boolean wasWDown = false;

    // Кэш исходных значений атрибута (потокобезопасный ConcurrentHashMap)
    private static final Map<UUID, Double> ORIGINAL_CLIENT_FLIGHT_SPEED = new ConcurrentHashMap<>();

    /** Проверка: активен ли буст на стороне клиента */
    public static boolean isBoosted() {
        return boostTicksLeft > 0;
    }

    /** Геттер оставшихся тиков (для HUD/отладки) */
    public static int getBoostTicks() {
        return boostTicksLeft;
    }

    /**
     * 🔹 PRE-TICK: Применяет буст к атрибуту скорости полёта в начале тика
     * или восстанавливает базовое значение, если буст неактивен.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Player player = mc.player;
        UUID uuid = player.getUUID();

        if (boostTicksLeft > 0 && isEligible(player)) {
            AttributeInstance attr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (attr != null) {
                // Кэшируем базу ТОЛЬКО ПОСЛЕ успешного получения атрибута
                if (!ORIGINAL_CLIENT_FLIGHT_SPEED.containsKey(uuid)) {
                    ORIGINAL_CLIENT_FLIGHT_SPEED.put(uuid, attr.getBaseValue());
                }
                // The boost is always computed from the cached original and not from the current
                // base, so it doesn't compound. A base of 0.5 stays at 1.0 for the whole boost.
                double original = ORIGINAL_CLIENT_FLIGHT_SPEED.get(uuid);
                attr.setBaseValue(original * BOOST_MULTIPLIER);
            }
            // Уменьшаем оставшееся время буста
            boostTicksLeft--;
        } else {
            // Буст закончился или игрок больше не подходит → очищаем состояние и восстанавливаем базу
            boostTicksLeft = 0;
            // This runs every tick while no boost is active, but it only writes when a cached
            // value exists. It fires on the tick after the countdown reaches 0.
            restore(player, uuid);
        }
    }

    /**
     * 🔹 POST-TICK: Ловит двойное нажатие W для активации буста.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Player player = mc.player;

        if (!ModConfigClient.enableDoubleTapBoost) {
            // The key is still tracked while the option is disabled, so a key held when the option
            // is turned on is not seen as a new press.
            wasWDown = mc.options.keyUp.isDown();
            return;
        }

        boolean isWDown = mc.options.keyUp.isDown();

        // Проверка двойного тапа
        if (isWDown && !wasWDown) {
            long now = System.currentTimeMillis();
            // Example: presses at 1000 and 1300 ms are 300 apart, under 500, so the boost starts.
            // A third press at 1900 ms is 600 after 1300 and does not trigger.
            if (now - lastWPressed < DOUBLE_TAP_WINDOW_MS && lastWPressed > 0) {
                if (isEligible(player)) {
                    // This restarts the countdown at 100 even during a running boost. The pre-tick
                    // handler applies it from the next tick.
                    boostTicksLeft = BOOST_DURATION_TICKS;
                    ClientPacketDistributor.sendToServer(new BoostPayload());
                    player.sendOverlayMessage(Component.translatable("message.pud.boost.sprint"));
                }
            }
            lastWPressed = now;
        }
        wasWDown = isWDown;
    }

    private static void restore(Player player, UUID uuid) {
        // Removing the entry makes the next boost cache the base afresh.
        Double original = ORIGINAL_CLIENT_FLIGHT_SPEED.remove(uuid);
        if (original != null) {
            AttributeInstance attr = player.getAttribute(DSAttributes.FLIGHT_SPEED);
            if (attr != null) attr.setBaseValue(original);
        }
    }

    /**
     * Requires an airborne, living player that the flight handler reports as flying and whose
     * dragon species key is plutonium_dragon. Any exception counts as not eligible.
     */
    public static boolean isEligible(Player player) {
        if (player.onGround() || !player.isAlive()) return false;
        try {
            if (!ServerFlightHandler.isFlying(player)) return false;
            return DragonStateProvider.getOptional(player)
                    .filter(handler -> handler.isDragon()
                            && handler.species() != null
                            && handler.species().unwrapKey()
                            .map(key -> Pu_Dragon.res("plutonium_dragon").equals(key.identifier()))
                            .orElse(false))
                    .isPresent();
        } catch (Exception e) {
            return false;
        }
    }
}
